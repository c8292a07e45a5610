/*
 * Checks a permission against the application context given at construction. The result is true
 * only for PERMISSION_GRANTED and false for a denied permission.
 */
package com.linkedin.audiencenetwork.core

import android.content.Context
import android.content.pm.PackageManager

/**
 * Tells what the app may do on this device.
 */
class CapabilitiesHelper(private val appContext: Context) {
    fun isPermissionGranted(permission: String): Boolean? =
        appContext.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}
