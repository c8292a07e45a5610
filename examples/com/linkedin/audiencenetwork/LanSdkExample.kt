/*
 * Runs the Session test through JUnitCore so that Robolectric supplies an Android application,
 * then exits with the test's result. Session drives the SDK in a fixed order: start the server and
 * publish its URL, initialize, read the version and bidder token, schedule the worker, shut down,
 * then stop the server. Each SDK step reports through a callback or a flow into a local nullable
 * variable, and awaitMain pumps the main looper until that variable is set. The URL property must
 * be set before initialize, because HttpRequestGenerator reads it each time it builds a request.
 */
package com.linkedin.audiencenetwork

import android.content.Context
import android.os.Looper
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.linkedin.audiencenetwork.core.CoreServiceProvider
import com.linkedin.audiencenetwork.core.internal.networking.HttpRequestGenerator
import com.linkedin.audiencenetwork.core.work.CustomizedWorker
import com.linkedin.audiencenetwork.core.work.LinkedInAudienceNetworkWorker
import com.linkedin.audiencenetwork.core.work.LinkedInAudienceNetworkWorker.Companion.scheduleWork
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.LanSdkServer

/**
 * Example: under Robolectric, the host here, initialises the LANSDK against the LANSDK server
 * stand-in, prints whether it succeeded, the version and the bidder token, schedules one-time work
 * of a small module worker and prints its state, then shuts down.
 */
object LanSdkExample {
    @JvmStatic
    fun main(args: Array<String>) {
        // Set before runClasses, so the property is already in place when the Robolectric runner
        // is created.
        System.setProperty("robolectric.usePreinstrumentedJars", "false")
        val result = JUnitCore.runClasses(Session::class.java)
        result.failures.forEach { it.exception.printStackTrace() }
        // Exits with 0 only when no test failed. exitProcess also ends the IO coroutine that is
        // still collecting work info.
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    /** Runs the main looper, and what other threads post to it, until the condition holds. */
    fun awaitMain(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        // awaitMain never throws on timeout. After about timeoutMillis (10 s by default) it simply
        // returns, and the caller prints whatever value it has, possibly null.
        val end = System.currentTimeMillis() + timeoutMillis
        // The condition is checked first, so a condition that already holds returns without idling
        // the looper.
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // The pause gives other threads time to post to the looper before the next idle.
            Thread.sleep(10)
        }
    }

    /** A module's work: says hello. */
    class GreetingWorker(appContext: Context, workerParams: WorkerParameters) :
        CustomizedWorker<LanSdkExample>(appContext, workerParams) {
        override suspend fun doWork(): ListenableWorker.Result {
            println("GreetingWorker: hello from the LANSDK's background work")
            return ListenableWorker.Result.success()
        }
    }

    @RunWith(RobolectricTestRunner::class)
    class Session {
        @Test
        fun run() {
            val server = LanSdkServer.start("example-secret")
            System.setProperty(HttpRequestGenerator.SERVER_URL_PROPERTY, server.url())
            val context = RuntimeEnvironment.getApplication()
            var initialized: Boolean? = null
            LinkedInAudienceNetwork.initialize(context, "1.0.0", "example-secret") { initialized = it }
            awaitMain { initialized != null }
            println("initialized: $initialized")
            println("version: ${LinkedInAudienceNetwork.getVersion()}")
            println("bidder token: ${LinkedInAudienceNetwork.bidderToken}")

            val component = CoreServiceProvider.component!!
            val workManager = dagger.Lazy { WorkManager.getInstance(context) }
            var state: WorkInfo.State? = null
            val workInfo = workManager.scheduleWork<GreetingWorker>(
                OneTimeWorkRequest.Builder(LinkedInAudienceNetworkWorker::class.java),
                ExistingWorkPolicy.REPLACE,
                component.logcatLogger(),
                component.liUncaughtExceptionHandler()
            )
            // collect never completes on its own. state is written on an IO thread and read by
            // awaitMain on the test thread. A null flow leaves state null until awaitMain times
            // out.
            CoroutineScope(Dispatchers.IO).launch { workInfo?.collect { state = it?.state } }
            awaitMain { state?.isFinished == true }
            println("work state: $state")

            var shutDown: Boolean? = null
            LinkedInAudienceNetwork.shutdown(context) { shutDown = it }
            awaitMain { shutDown != null }
            println("shut down: $shutDown")
            server.stop()
        }
    }
}
