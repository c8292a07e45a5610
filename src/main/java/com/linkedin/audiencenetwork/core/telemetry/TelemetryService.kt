/*
 * sendImmediately defaults to false, so a plain call waits for a batch to fill.
 */
package com.linkedin.audiencenetwork.core.telemetry

/**
 * Reports the SDK's telemetry events to the LANSDK server, in batches or at once.
 */
interface TelemetryService {
    fun reportEvent(event: TelemetryEvent, sendImmediately: Boolean = false)

    fun shutdown()
}
