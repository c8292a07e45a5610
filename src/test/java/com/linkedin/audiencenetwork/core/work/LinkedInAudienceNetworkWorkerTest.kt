/*
 * Drives LinkedInAudienceNetworkWorker, the worker WorkManager actually runs, which passes each
 * run to a worker class named in its input data. scheduleWork builds a request for that
 * dispatching worker carrying the target class, enqueues it, and returns a Flow of its state. The
 * flow carries a WorkInfo for one-time work and a list of them for periodic work, or is null when
 * the builder names another worker class. Tests collect the flow in the background through latest
 * and poll it with awaitMain until WorkManager reports the expected state. cancelWork stops the
 * work scheduled for a target class.
 */
package com.linkedin.audiencenetwork.core.work

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.linkedin.audiencenetwork.LanSdkTestBase
import com.linkedin.audiencenetwork.core.work.LinkedInAudienceNetworkWorker.Companion.cancelWork
import com.linkedin.audiencenetwork.core.work.LinkedInAudienceNetworkWorker.Companion.getInputDataFor
import com.linkedin.audiencenetwork.core.work.LinkedInAudienceNetworkWorker.Companion.scheduleWork
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LinkedInAudienceNetworkWorkerTest : LanSdkTestBase() {
    /**
     * dagger.Lazy puts off WorkManager.getInstance until first use, and scheduleWork and
     * cancelWork are called on this holder.
     */
    private val workManager = dagger.Lazy { WorkManager.getInstance(context) }

    /**
     * A module's work: counts its runs. WorkManager outlives a test, so each test schedules a
     * class of its own, under a name of its own.
     */
    open class CountingWorker(appContext: Context, workerParams: WorkerParameters) :
        CustomizedWorker<LinkedInAudienceNetworkWorkerTest>(appContext, workerParams) {
        override suspend fun doWork(): ListenableWorker.Result {
            runs.incrementAndGet()
            return ListenableWorker.Result.success()
        }

        companion object {
            /**
             * Lives in the companion, so PeriodicWorker and DelayedWorker runs add to the same
             * count, and tests set it before scheduling.
             */
            val runs = AtomicInteger()
        }
    }

    class PeriodicWorker(appContext: Context, workerParams: WorkerParameters) : CountingWorker(appContext, workerParams)

    class DelayedWorker(appContext: Context, workerParams: WorkerParameters) : CountingWorker(appContext, workerParams)

    /**
     * Not a CustomizedWorker, and only used to build a request that scheduleWork must refuse.
     */
    class OtherWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {
        override fun doWork() = Result.success()
    }

    /**
     * Starts a collector on the IO dispatcher that keeps the last emitted value, and returns a
     * getter for it, which is null until the first emission.
     */
    private fun <T> latest(flow: Flow<T>?): () -> T? {
        var value: T? = null
        CoroutineScope(Dispatchers.IO).launch { flow!!.collect { value = it } }
        return { value }
    }

    @Test
    fun oneTimeWorkReachesTheNamedWorker() {
        // Reset because the counter is static and keeps its value from earlier tests.
        CountingWorker.runs.set(0)
        val oneTime = latest(workManager.scheduleWork<CountingWorker>(
            OneTimeWorkRequest.Builder(LinkedInAudienceNetworkWorker::class.java), ExistingWorkPolicy.REPLACE, logger, exceptionHandler))
        awaitMain { oneTime()?.state == WorkInfo.State.SUCCEEDED }
        assertEquals(WorkInfo.State.SUCCEEDED, oneTime()?.state)
        assertEquals(1, CountingWorker.runs.get())
    }

    @Test
    fun periodicWorkReachesTheNamedWorker() {
        // Starting from 1, a count of 2 shows exactly one run of the periodic work.
        CountingWorker.runs.set(1)
        val periodic = latest(workManager.scheduleWork<PeriodicWorker>(
            PeriodicWorkRequest.Builder(LinkedInAudienceNetworkWorker::class.java, 15, TimeUnit.MINUTES),
            ExistingPeriodicWorkPolicy.UPDATE, logger, exceptionHandler))
        awaitMain { CountingWorker.runs.get() == 2 }
        assertEquals(2, CountingWorker.runs.get())
        // Periodic work is enqueued again for its next period.
        awaitMain { periodic()?.singleOrNull()?.state == WorkInfo.State.ENQUEUED }
        assertEquals(WorkInfo.State.ENQUEUED, periodic()?.single()?.state)
    }

    @Test
    fun anUnknownWorkerClassFails() {
        // The input data names a class that doesn't exist, so the dispatching worker has nothing
        // to run and the work ends FAILED.
        val request = OneTimeWorkRequest.Builder(LinkedInAudienceNetworkWorker::class.java)
            .setInputData(getInputDataFor("no.such.Worker", null)).build()
        workManager.get().enqueue(request)
        val info = latest(workManager.get().getWorkInfoByIdFlow(request.id))
        // isFinished holds for SUCCEEDED, FAILED and CANCELLED alike, so the wait ends however the
        // work finishes and the assertion then tells them apart.
        awaitMain { info()?.state?.isFinished == true }
        assertEquals(WorkInfo.State.FAILED, info()?.state)
    }

    @Test
    fun aRequestForAnotherWorkerClassIsRefusedAndReported() {
        // The builder is for OtherWorker, not the dispatching worker, so scheduleWork returns null
        // and reports the target class by name.
        assertNull(workManager.scheduleWork<CountingWorker>(
            OneTimeWorkRequest.Builder(OtherWorker::class.java), ExistingWorkPolicy.REPLACE, logger, exceptionHandler))
        assertTrue(logged.any { it.startsWith("REPORT LinkedIn...Worker: Cannot schedule work for '${CountingWorker::class.java.name}'") })
    }

    @Test
    fun cancelStopsScheduledWork() {
        // A one-hour initial delay keeps the work ENQUEUED and unrun when it is cancelled.
        val delayed = latest(workManager.scheduleWork<DelayedWorker>(
            OneTimeWorkRequest.Builder(LinkedInAudienceNetworkWorker::class.java).setInitialDelay(1, TimeUnit.HOURS),
            ExistingWorkPolicy.REPLACE, logger, exceptionHandler))
        awaitMain { delayed()?.state == WorkInfo.State.ENQUEUED }
        // Cancels by target class rather than by request id, and the flow from scheduling then
        // shows CANCELLED.
        workManager.cancelWork<DelayedWorker>(logger)
        awaitMain { delayed()?.state == WorkInfo.State.CANCELLED }
        assertEquals(WorkInfo.State.CANCELLED, delayed()?.state)
    }
}
