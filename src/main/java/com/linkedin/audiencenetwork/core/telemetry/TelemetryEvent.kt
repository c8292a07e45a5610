/*
 * Marks events @Serializable so TelemetryServiceImpl can encode a list of them with
 * ListSerializer.
 */
package com.linkedin.audiencenetwork.core.telemetry

import kotlinx.serialization.Serializable

/**
 * Enum values are encoded by their names, so renaming a constant changes what the server receives.
 */
enum class TelemetryEventType {
    ACCESS_TOKEN_FETCH_FAILED,
    ACCESS_TOKEN_READ_FROM_CACHE_FAILED,
    BIDDER_TOKEN_GENERATION_COMPLETE
}

enum class TelemetryEventSeverity {
    INFO, WARNING, CRITICAL
}

/**
 * One event the SDK reports to the LANSDK server.
 */
@Serializable
data class TelemetryEvent(
    val type: TelemetryEventType,
    val severity: TelemetryEventSeverity,
    val timestampInMillis: Long,
    val message: String
)
