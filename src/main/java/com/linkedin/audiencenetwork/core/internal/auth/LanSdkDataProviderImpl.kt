package com.linkedin.audiencenetwork.core.internal.auth

import android.os.Build
import com.linkedin.audiencenetwork.core.SdkProperty
import com.linkedin.audiencenetwork.core.auth.AuthenticationService
import com.linkedin.audiencenetwork.core.data.LanSdkClient
import com.linkedin.audiencenetwork.core.data.LanSdkDataProvider
import com.linkedin.audiencenetwork.core.data.LanSdkDevice
import com.linkedin.audiencenetwork.core.data.LanSdkPublisher
import com.linkedin.audiencenetwork.core.data.MobilePublisher
import kotlinx.serialization.json.Json

/**
 * Data provider class responsible for providing the device, publisher, sdk client details
 */
class LanSdkDataProviderImpl(
    @SdkProperty("CLIENT_APPLICATION_ID") private val clientAppId: String,
    @SdkProperty("CLIENT_VERSION") private val clientVersion: String,
    @SdkProperty("LAN_SDK_VERSION") private val lanSdkVersion: String,
    private val authenticationService: AuthenticationService
) : LanSdkDataProvider {
    /**
     * Get device details which the application is running on
     */
    @Suppress("DEPRECATION")
    override fun getLanSdkDevice(): LanSdkDevice {
        val model = Build.MODEL
        val brand = Build.BRAND
        // If either field is the platform's unknown placeholder, in any case, the model is reported as
        // "unknown".
        val device = if (!model.equals(Build.UNKNOWN, ignoreCase = true) && !brand.equals(Build.UNKNOWN, ignoreCase = true)) {
            // Prevents duplicate brand info in device model
            if (model.startsWith(brand, ignoreCase = true)) {
                // The brand prefix is checked case-insensitively. Brand "xiaomi" with model
                // "Xiaomi 13" gives "Xiaomi 13". Brand "google" with model "Pixel 7" gives "Google
                // Pixel 7".
                model
            } else {
                "${brand.replaceFirstChar { it.titlecase() }} $model"
            }
        } else {
            "unknown"
        }
        // This is the API level, sent as a string: 34 becomes "34". osVersion is always the fixed
        // text "Android OS", so the level is the only version detail in the result.
        val sdkVersion = Build.VERSION.SDK_INT

        return LanSdkDevice(
            sdkVersion = sdkVersion.toString(),
            osType = "ANDROID",
            osVersion = "Android OS",
            deviceModel = device
        )
    }

    /**
     * Get mobile publisher details
     */
    override fun getMobilePublisher() = MobilePublisher(
        appBundleIdentifier = clientAppId,
        appBundleVersion = clientVersion,
        publisherSdkVersion = lanSdkVersion.split("-")[0]
    )

    /**
     * Get publisher details
     */
    override fun getLanSdkPublisher() = LanSdkPublisher(mobilePublisher = getMobilePublisher())

    /**
     * Get LanSdkClient for the client session
     */
    override fun getLanSdkClient() = LanSdkClient(
        uuid = authenticationService.getClientSessionUUID(),
        device = getLanSdkDevice(),
        publisher = getLanSdkPublisher()
    )

    /**
     * Get LanSdkClient for the client session in json format
     */
    override fun getLanSdkClientInJSONFormat() =
        Json.encodeToString(LanSdkClient.serializer(), getLanSdkClient())
}
