/*
 * Instantiates worker classes by name at run time, so a module can be added without the factory
 * knowing its type.
 */
package com.linkedin.audiencenetwork.core.work

import android.content.Context
import androidx.work.WorkerParameters

/**
 * Creates a [CustomizedWorker] from its class name.
 */
object LiWorkerFactory {
    /**
     * @return null when there is no such class, it is not a CustomizedWorker, or it cannot be made
     */
    fun createWorker(
        appContext: Context,
        workerClassName: String,
        workerParams: WorkerParameters
    ): CustomizedWorker<*>? = try {
        // asSubclass throws ClassCastException for a class that is not a CustomizedWorker, and
        // getConstructor requires a public constructor taking exactly Context and
        // WorkerParameters.
        Class.forName(workerClassName)
            .asSubclass(CustomizedWorker::class.java)
            .getConstructor(Context::class.java, WorkerParameters::class.java)
            .newInstance(appContext, workerParams)
    } catch (exception: ReflectiveOperationException) {
        // This covers ClassNotFoundException, NoSuchMethodException, IllegalAccessException,
        // InstantiationException and InvocationTargetException, so an exception thrown inside the
        // worker's constructor also ends as null.
        null
    } catch (exception: ClassCastException) {
        null
    }
}
