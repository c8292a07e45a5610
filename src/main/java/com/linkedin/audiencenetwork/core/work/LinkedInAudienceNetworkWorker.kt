package com.linkedin.audiencenetwork.core.work

import android.annotation.SuppressLint
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import dagger.Lazy
import kotlin.reflect.KClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

class LinkedInAudienceNetworkWorker(
  private val appContext: Context,
  private val workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {
  /**
   * A missing argument gives an empty name rather than null.
   */
  private val workerClassName = workerParams.inputData.getString(ARGUMENT_CLASS_NAME).orEmpty()

  /**
   * Creates a worker from [workerClassName] and executes it.
   *
   * @return [ListenableWorker.Result.failure] if the worker can't be created
   */
  override suspend fun doWork(): Result = withContext(Dispatchers.Default) {
    // If no worker can be created for the name, the result is failure, so WorkManager does not
    // retry it.
    LiWorkerFactory.createWorker(
      appContext,
      workerClassName,
      workerParams
    )?.doWork() ?: Result.failure()
  }

  companion object {
    private const val ARGUMENT_CLASS_NAME = "ARGUMENT_CLASS_NAME"

    /**
     * Schedule periodic work for [worker].
     * Returns null if the [WorkManager] is not available or the request doesn't target
     * [LinkedInAudienceNetworkWorker].
     *
     *  @param [workRequest] The work request to be scheduled.
     *  @param [workPolicy] The existing work policy of a given work.
     *  @param [logger] The SDK's default logger.
     *  @param [exceptionHandler] The SDK's default exception handler.
     *  @param [dataBuilder] Optional builder for the input data.
     */
    @SuppressLint("RestrictedApi")
    inline fun <reified worker : CustomizedWorker<*>> Lazy<WorkManager>.scheduleWork(
      workRequest: PeriodicWorkRequest.Builder,
      workPolicy: ExistingPeriodicWorkPolicy,
      logger: Logger,
      exceptionHandler: LiUncaughtExceptionHandler,
      dataBuilder: Data.Builder? = null,
    ): Flow<List<WorkInfo>>? {
      // The worker's JVM class name serves as the unique work name, the tag and the
      // ARGUMENT_CLASS_NAME value. Renaming or moving the class stops it from matching work
      // already enqueued under the old name.
      val workName = getUniqueWorkName(worker::class)

      logger.debug(
        "LinkedIn...Worker"
      , { "schedulePeriodicWork($workName) called > workRequest: $workRequest, workPolicy: $workPolicy" })
      return this.get()?.let { workManager ->
        val request = workRequest
          .setInputData(getInputDataFor(workName, dataBuilder))
          .addTag(workName)
          .build()
        // The dispatcher must be the class WorkManager instantiates, so that doWork can recreate
        // the real worker from ARGUMENT_CLASS_NAME. Reading workSpec is the restricted API behind
        // the SuppressLint, and the check runs after build() but before anything is enqueued.
        if (LinkedInAudienceNetworkWorker::class.java.name != request.workSpec.workerClassName) {
          exceptionHandler.reportNonFatalAndThrowInDebug(
            "LinkedIn...Worker"
          , { "Cannot schedule work for '$workName' > '${workRequest::class.simpleName}' must be of type '${LinkedInAudienceNetworkWorker::class.simpleName}'" })
          // A non-local return from the inline let, so the "not available" warning below is
          // skipped.
          return null
        }
        workManager.enqueueUniquePeriodicWork(
          workName,
          workPolicy,
          request
        )
        // A unique name can hold several WorkInfo entries, hence a list.
        workManager.getWorkInfosForUniqueWorkFlow(workName)
      } ?: run {
        logger.warn(
          "LinkedIn...Worker"
        , { "schedulePeriodicWork($workName) failed > WorkManager is not available" })
        null
      }
    }

    /**
     * Schedule one-time work for [worker].
     * Returns null if the [WorkManager] is not available or the request doesn't target
     * [LinkedInAudienceNetworkWorker].
     *
     *  @param [workRequest] The work request to be scheduled.
     *  @param [workPolicy] The existing work policy of a given work.
     *  @param [logger] The SDK's default logger.
     *  @param [exceptionHandler] The SDK's default exception handler.
     *  @param [dataBuilder] Optional builder for the input data.
     */
    @SuppressLint("RestrictedApi")
    inline fun <reified worker : CustomizedWorker<*>> Lazy<WorkManager>.scheduleWork(
      workRequest: OneTimeWorkRequest.Builder,
      workPolicy: ExistingWorkPolicy,
      logger: Logger,
      exceptionHandler: LiUncaughtExceptionHandler,
      dataBuilder: Data.Builder? = null
    ): Flow<WorkInfo?>? {
      val workName = getUniqueWorkName(worker::class)

      logger.debug(
        "LinkedIn...Worker"
      , { "scheduleOneTimeWork($workName) called > workRequest: $workRequest, workPolicy: $workPolicy" })
      return this.get()?.let { workManager ->
        val request = workRequest
          .setInputData(getInputDataFor(workName, dataBuilder))
          .addTag(workName)
          .build()
        if (LinkedInAudienceNetworkWorker::class.java.name != request.workSpec.workerClassName) {
          exceptionHandler.reportNonFatalAndThrowInDebug(
            "LinkedIn...Worker"
          , { "Cannot schedule work for '$workName' > '${workRequest::class.simpleName}' must be of type '${LinkedInAudienceNetworkWorker::class.simpleName}'" })
          return null
        } else {
          logger.debug(
            "LinkedIn...Worker"
          , { "scheduleOneTimeWork($workName) > enqueueing unique work" })
          workManager.enqueueUniqueWork(
            workName,
            workPolicy,
            request
          )
          // Tracks only this request's id. If the policy keeps existing work, this id is never
          // enqueued and the flow can emit null.
          workManager.getWorkInfoByIdFlow(request.id)
        }
      } ?: run {
        logger.warn(
          "LinkedIn...Worker"
        , { "scheduleOneTimeWork($workName) failed > WorkManager is not available" })
        null
      }
    }

    /**
     * Cancel a worker if it's already in the work queue.
     */
    inline fun <reified worker : CustomizedWorker<*>> Lazy<WorkManager>.cancelWork(
      logger: Logger
    ) {
      val workName = getUniqueWorkName(worker::class)
      logger.debug(
        "LinkedIn...Worker"
      , { "cancelWork($workName) called" })
      this.get()?.apply {
        try {
          // Cancels every request under this name. Failures are logged and not rethrown.
          cancelUniqueWork(workName)
        } catch (e: Exception) {
          logger.error("LinkedIn...Worker", throwable = e)
        }
      } ?: logger.warn("LinkedIn...Worker", { "cancelWork($workName) failed > WorkManager is not available" })
    }

    /**
     * Create the input [Data] carrying the given [uniqueWorkerName].
     *
     * @param uniqueWorkerName The class name of the worker to run.
     * @param dataBuilder Optional builder to add the worker name to.
     */
    fun getInputDataFor(uniqueWorkerName: String, dataBuilder: Data.Builder?): Data {
      val builder = dataBuilder ?: Data.Builder()
      // Written after any caller data, so it overrides a value under the same key. The caller's
      // builder is mutated.
      builder.putString(ARGUMENT_CLASS_NAME, uniqueWorkerName)

      return builder.build()
    }

    /**
     * Creates a unique worker name based on any given [CustomizedWorker]'s class name.
     *
     * @param worker Any implementation of [CustomizedWorker].
     */
    fun getUniqueWorkName(worker: KClass<out CustomizedWorker<*>>): String = worker.java.name
  }
}
