/*
 * A module subclass does its work in the suspend doWork and returns the WorkManager result.
 * LiWorkerFactory finds the (Context, WorkerParameters) constructor by reflection, which is why
 * that constructor's shape is fixed.
 */
package com.linkedin.audiencenetwork.core.work

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

/**
 * The work an SDK module schedules through [LinkedInAudienceNetworkWorker]: a module extends it,
 * with a public (Context, WorkerParameters) constructor, and [T] the module it works for.
 */
abstract class CustomizedWorker<T>(
    protected val appContext: Context,
    protected val workerParams: WorkerParameters
) {
    abstract suspend fun doWork(): ListenableWorker.Result
}
