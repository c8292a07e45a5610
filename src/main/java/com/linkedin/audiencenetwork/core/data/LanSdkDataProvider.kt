/*
 * CoreModule binds this to LanSdkDataProviderImpl. BidderTokenProvider parses the string from
 * getLanSdkClientInJSONFormat as a JSON object.
 */
package com.linkedin.audiencenetwork.core.data

/**
 * Provides the device, publisher and SDK client details.
 */
interface LanSdkDataProvider {
    fun getLanSdkDevice(): LanSdkDevice

    fun getMobilePublisher(): MobilePublisher

    fun getLanSdkPublisher(): LanSdkPublisher

    fun getLanSdkClient(): LanSdkClient

    fun getLanSdkClientInJSONFormat(): String
}
