/*
 * Serializable models that nest into one client record: LanSdkClient holds the session UUID, a
 * LanSdkDevice and a LanSdkPublisher, which wraps a MobilePublisher.
 */
package com.linkedin.audiencenetwork.core.data

import kotlinx.serialization.Serializable

/**
 * Holds the SDK version, OS type and version, and device model, all as strings.
 */
@Serializable
data class LanSdkDevice(
    val sdkVersion: String,
    val osType: String,
    val osVersion: String,
    val deviceModel: String
) : DataModel

@Serializable
data class MobilePublisher(
    val appBundleIdentifier: String,
    val appBundleVersion: String,
    val publisherSdkVersion: String
) : DataModel

@Serializable
data class LanSdkPublisher(val mobilePublisher: MobilePublisher) : DataModel

/** The SDK client of one session, as the LANSDK server knows it. */
@Serializable
data class LanSdkClient(
    val uuid: String,
    val device: LanSdkDevice,
    val publisher: LanSdkPublisher
) : DataModel
