/*
 * Adapts a plain callback to the system's memory callbacks. Trim and low-memory events both end in
 * the callback, while configuration changes do nothing.
 */
package com.linkedin.audiencenetwork.core.internal

import android.content.ComponentCallbacks2
import android.content.res.Configuration
import com.linkedin.audiencenetwork.core.logging.Logger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs the callback, on the default context, when the system asks the app to free memory.
 */
internal class AppComponentCallback(
    private val callback: () -> Unit,
    private val logger: Logger,
    private val defaultCoroutineContext: CoroutineContext
) : ComponentCallbacks2 {

    override fun onTrimMemory(level: Int) {
        logger.debug("AppComponentCallback", { "onTrimMemory($level)" })
        // Each event launches a new coroutine without waiting for it, so onTrimMemory returns at
        // once. Every trim level, however mild, runs the callback.
        CoroutineScope(defaultCoroutineContext).launch { callback() }
    }

    @Deprecated("Deprecated in Java")
    override fun onLowMemory() {
        // Forwards as TRIM_MEMORY_COMPLETE, so low memory takes the same path as a trim event.
        onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
    }
}
