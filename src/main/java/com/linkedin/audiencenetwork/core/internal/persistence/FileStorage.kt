package com.linkedin.audiencenetwork.core.internal.persistence

import android.content.Context
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass
import kotlinx.coroutines.withContext
import org.json.JSONObject

private const val TAG = "FileStorage"

/**
 * A file-based storage that keeps each entry in its own file inside the module's directory.
 *
 * @param appContext The application context.
 * @param moduleName The corresponding module name in which the sdk resides.
 * @param logger [Logger] to log errors.
 * @param ioCoroutineContext Coroutine context for [CoroutineContextType.IO_COROUTINE_CONTEXT].
 */
class FileStorage(
    appContext: Context,
    private val moduleName: String,
    @ModuleType("CORE_MODULE")
    private val logger: Logger,
    @CoroutineContextType("IO_COROUTINE_CONTEXT")
    private val ioCoroutineContext: CoroutineContext,
    // Handler for reporting caught exceptions to the exception monitoring tool.
    internal val liUncaughtExceptionHandler: LiUncaughtExceptionHandler
) {

    private val appContext: Context

    // The root directory of this module.
    internal val moduleDirectory: File

    init {
        this.appContext = appContext
        // Each module gets its own subdirectory of the app's private files directory, so modules'
        // keys don't collide.
        this.moduleDirectory = File(appContext.filesDir, moduleName)
    }

    /**
     * Creates the module's directory if it doesn't exist yet.
     *
     * @return true if the directory exists or was created; false otherwise.
     */
    suspend fun initializeAll(): Boolean {
        return withContext(ioCoroutineContext) {
            if (moduleDirectory.exists() || moduleDirectory.mkdirs()) {
                true
            } else {
                logger.error(TAG, { "Unable to create the module directory" }, null)
                false
            }
        }
    }

    /**
     * Puts a data of type [T] in a file with the supplied [key] and [value]. The data type
     * can be String, JSONObject, ByteArray or InputStream.
     *
     * @param key the name of the file in which data needs to be saved.
     * @param value data of type [T] to be saved in a file.
     * @return true if the data was successfully saved in the file; false otherwise.
     */
    suspend fun <T> put(key: String, value: T): Boolean {
        return withContext(ioCoroutineContext) {
            // This runs on every put, so the directory is recreated after clearAll has deleted it.
            if (!initializeAll()) {
                logger.error(TAG, { "Unable to initialize the storage, cannot put $key" }, null)
                return@withContext false
            }
            putInFile(key, value)
        }
    }

    /**
     * Returns an instance of type [T] from the file with name [key].
     *
     * @param key the name of the file which needs to be fetched.
     * @param valueType the type of the object to be returned. Since json extraction using JSONObject
     * requires execution of JSON constructor that throws exceptions if not valid json. We need to check
     * before reading for how to read data from this file.
     * @return the data read from the file as [T], or null if it can't be read.
     */
    suspend fun <T : Any> get(key: String, valueType: KClass<T>): T? {
        return withContext(ioCoroutineContext) {
            // These names must match getFileNameWithExtension, so a value written by put is read
            // back from the same file. For example, key "config" maps to "config.json" for
            // JSONObject and to "config.txt" for String, InputStream or ByteArray.
            val fileNameWithExtension = when (valueType) {
                JSONObject::class -> {
                    "$key.json"
                }
                String::class, InputStream::class, ByteArray::class -> "$key.txt"
                else -> key
            }
            val file = File(moduleDirectory, fileNameWithExtension)

            // A missing file makes FileInputStream throw, so an absent key is reported here and
            // yields null.
            val fileStream = try {
                FileInputStream(file)
            } catch (exception: Exception) {
                // Report caught exception from file access to backend for monitoring. This is an
                // expected possibility when the file does not exist.
                liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(
                    TAG,
                    { "Unable to open an input stream for $key" },
                    exception
                )
                // Returning here skips the read, so the stream is never opened and needs no
                // closing.
                return@withContext null
            }

            return@withContext try {
                val fileText =
                    fileStream.use { inputStream ->
                        inputStream.bufferedReader().use { reader ->
                            reader.readText()
                        }
                    }

                when (valueType) {
                    // These unchecked casts hold because each branch produces the class that
                    // valueType names.
                    String::class -> fileText as T?
                    JSONObject::class -> JSONObject(fileText) as T?
                    ByteArray::class -> fileText.toByteArray(Charsets.UTF_8) as T?
                    InputStream::class -> fileText.toByteArray(Charsets.UTF_8).inputStream() as T?
                    else -> null
                }
            } catch (exception: Exception) {
                // Report caught exception from file access to backend for monitoring.
                liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(
                    TAG,
                    { "Unable to read the data for $key" },
                    exception
                )
                null
            }
        }
    }

    /**
     * Determines whether the file specified by the [key] exists.
     *
     * @param key the name of the file which needs to be check for existence.
     * @return true if a file with the name specified by [key] is found; false otherwise.
     */
    suspend fun contains(key: String): Boolean {
        return withContext(ioCoroutineContext) {
            // Because matching ignores the extension, this is true if a value of any type was
            // stored under the key.
            val fileFromFileName: File? = getFileFromFileName(key)
            fileFromFileName != null && fileFromFileName.exists()
        }
    }

    /**
     * Removes the file specified by the fileName. If the file can't be found we log error.
     *
     * @return false if deletion fails; true otherwise, including when no such file is found.
     */
    suspend fun remove(fileName: String): Boolean {
        return withContext(ioCoroutineContext) {
            // Only one matching file is deleted. If the key was stored under both extensions, the
            // other file remains.
            val fileFromFileName: File? = getFileFromFileName(fileName)
            if (fileFromFileName != null) {
                fileFromFileName.delete()
            } else {
                logger.error(TAG, { "No file found with the name $fileName" }, null)
                true
            }
        }
    }

    /**
     * Clears all files for this sdk module.
     *
     * @return true if all the files existing in the module's directory are cleared; false otherwise.
     */
    suspend fun clearAll(): Boolean {
        return withContext(ioCoroutineContext) {
            // This also deletes the module directory itself. Later puts recreate it through
            // initializeAll.
            moduleDirectory.deleteRecursively()
        }
    }

    private suspend fun <T> putInFile(fileName: String, data: T): Boolean {
        return withContext(ioCoroutineContext) {
            // The extension is chosen from the runtime type of data, not from T.
            val fileNameWithExtension = getFileNameWithExtension(fileName, data)
            val file = File(moduleDirectory, fileNameWithExtension)

            val fileStream = try {
                // Opening the stream creates or truncates the file before the type of data is
                // checked.
                FileOutputStream(file)
            } catch (exception: Exception) {
                // Report caught exception from file access to backend for monitoring. It is
                // also logged by the logger.
                liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(TAG, throwable = exception)
                logger.error(
                    TAG,
                    { "Unable to open an output stream for $fileName ($fileNameWithExtension)" },
                    exception
                )
                return@withContext false
            }

            return@withContext try {
                fileStream.use {
                    when (data) {
                        is InputStream -> {
                            data.use { inputStream ->
                                // A stream with no mark to go back to is copied from where it stands.
                                runCatching { inputStream.reset() }
                                // copyTo returns the number of bytes copied, so an empty stream
                                // leaves an empty file and returns false.
                                inputStream.copyTo(it) > 0
                            }
                        }
                        else -> {
                            val dataBytes = when (data) {
                                is JSONObject -> {
                                    data.toString().toByteArray(Charsets.UTF_8)
                                }
                                is String -> {
                                    data.toByteArray(Charsets.UTF_8)
                                }
                                is ByteArray -> {
                                    data
                                }
                                else -> {
                                    // do nothing. We handle only the aforementioned types.
                                    null
                                }
                            }

                            // For unsupported types nothing is written and false is returned. The
                            // file opened above is left empty under the bare name.
                            dataBytes?.let { bytes ->
                                it.write(bytes)
                                true
                            } ?: false
                        }
                    }
                }
            } catch (exception: Exception) {
                // Report caught exception from file access to backend for monitoring. It is
                // also logged by the logger.
                liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(TAG, throwable = exception)
                logger.error(
                    TAG,
                    { "Unable to write $fileName to $fileNameWithExtension" },
                    exception
                )
                false
                // We dont need to call file.close() here since, FileOutputStream does that when the
                // FileOutputStream.use{} block is closed.
            }
        }
    }

    private fun <T> getFileNameWithExtension(fileName: String, data: T): String {
        return when (data) {
            is JSONObject -> "$fileName.json"
            is String, is ByteArray, is InputStream -> "$fileName.txt"
            else -> fileName
        }
    }

    /**
     * Matching ignores the extension, so key "config" matches both "config.json" and "config.txt",
     * and also a file named "config" with no dot. Only the first entry returned by listFiles is
     * used, and its order is unspecified.
     */
    private fun getFileFromFileName(fileName: String): File? {
        // we get the fileName excluding the extension to match with the actual filename.
        val fileFromFileName =
            moduleDirectory.listFiles { _, name -> fileName == name.substringBeforeLast(".") }
        return if (fileFromFileName == null || fileFromFileName.isEmpty()) null else fileFromFileName[0]
    }
}
