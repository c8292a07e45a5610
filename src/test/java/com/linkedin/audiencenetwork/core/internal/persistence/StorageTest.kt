/*
 * Exercises the key-value store and the two storages beneath it against the app's files directory
 * on a test context. Each test builds its store over a directory name of its own, then checks both
 * the returned flags and the files left on disk. KeyValueStoreImpl keeps small values in one
 * backing and writes large ones to a file named after the key, with an extension that follows the
 * value kind. A later small write under the same key must therefore delete that file. FileStorage
 * and SharedPreferencesStorage are also driven directly, to show how they match keys and report
 * failures.
 */
package com.linkedin.audiencenetwork.core.internal.persistence

import com.google.gson.Gson
import com.linkedin.audiencenetwork.LanSdkTestBase
import com.linkedin.audiencenetwork.core.auth.AccessToken
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StorageTest : LanSdkTestBase() {

    /**
     * The store's directory appears asynchronously, so awaitMain waits until it exists before any
     * put in the test can run.
     */
    private fun store() = KeyValueStoreImpl(context, "test", logger, Dispatchers.IO, exceptionHandler, Mutex(), Gson())
        .also { awaitMain { File(context.filesDir, "test").isDirectory } }

    @Test
    fun keyValueStoreKeepsEachValueKind() = runBlocking {
        val store = store()
        // Only this first put has its flag checked; the other writes are proven by reading each
        // value back below.
        assertTrue(store.put("s", "text"))
        store.put("b", true)
        store.put("i", 7)
        store.put("l", 5_000_000_000L)
        store.put("f", 1.5f)
        // A set is stored with its element class, and reading it back asks with the same class.
        store.put("set", setOf("a", "b"), String::class)
        store.put("json", JSONObject("""{"k":1}"""))
        store.put("bytes", byteArrayOf(1, 2, 3))
        store.put("stream", "streamed".byteInputStream())
        store.put("model", AccessToken("t", 60, 1))
        assertEquals("text", store.getString("s"))
        assertEquals(true, store.getBoolean("b"))
        assertEquals(7, store.getInt("i"))
        assertEquals(5_000_000_000L, store.getLong("l"))
        assertEquals(1.5f, store.getFloat("f"))
        assertEquals(setOf("a", "b"), store.getSet("set", String::class))
        assertEquals(1, store.getJSONObject("json")!!.getInt("k"))
        assertArrayEquals(byteArrayOf(1, 2, 3), store.getByteArray("bytes"))
        assertEquals("streamed", store.getInputStream("stream")!!.reader().readText())
        assertEquals(AccessToken("t", 60, 1), store.getDataModel("model", AccessToken::class))
        // A key that was never stored reads as null rather than failing.
        assertNull(store.getString("missing"))
        // A value is read only as the kind it is: a Long that does not fit an Int reads as none.
        assertNull(store.getInt("l"))
    }

    @Test
    fun largeDataGoesToFilesAndRemoveAndClearDropValues() = runBlocking {
        val store = store()
        // 2 * 1024 * 1024 is 2,097,152 characters, enough that the store writes this value to
        // test/large.json instead of keeping it inline.
        val large = JSONObject().put("text", "x".repeat(2 * 1024 * 1024))
        assertTrue(store.put("large", large))
        assertTrue(File(context.filesDir, "test/large.json").isFile)
        assertEquals(large.getString("text"), store.getJSONObject("large")!!.getString("text"))
        // Overwriting with a small string moves the key back out of files, so the old large.json
        // has to go or it would sit there stale.
        store.put("large", "small now")
        assertFalse(File(context.filesDir, "test/large.json").exists())
        assertEquals("small now", store.getString("large"))
        // 500,000 lines of "line\n" make 2,500,000 bytes, plus 3 for "end", so this byte array
        // also goes to a file, this time with a .txt extension.
        val text = ("line\n".repeat(500_000) + "end").toByteArray()
        assertTrue(store.put("text", text))
        assertTrue(File(context.filesDir, "test/text.txt").isFile)
        assertArrayEquals(text, store.getByteArray("text"))

        // remove returns true only when something was there, so a second remove of the same key
        // gives false.
        assertTrue(store.remove("large"))
        assertFalse(store.contains("large"))
        assertFalse(store.remove("large"))
        store.put("kept", "value")
        // clear drops values in every backing, including the small one just put.
        assertTrue(store.clear())
        assertNull(store.getString("kept"))
    }

    @Test
    fun fileStorageMatchesKeysWithoutExtensionsAndReportsMissingOnes() = runBlocking {
        // Used without the key-value wrapper, FileStorage needs initializeAll first to set up its
        // directory.
        val files = FileStorage(context, "files", logger, Dispatchers.IO, exceptionHandler)
        assertTrue(files.initializeAll())
        assertTrue(files.put("config", JSONObject("""{"a":2}""")))
        assertTrue(File(context.filesDir, "files/config.json").isFile)
        // The key is written as config.json but read and checked as "config": files are matched by
        // name without their extension.
        assertEquals(2, files.get("config", JSONObject::class)!!.getInt("a"))
        assertTrue(files.contains("config"))
        // A missing file yields null and a REPORT log line, not an exception.
        assertNull(files.get("absent", ByteArray::class))
        assertTrue(logged.any { it.startsWith("REPORT FileStorage: Unable to open an input stream for absent") })
        assertTrue(files.remove("config"))
        assertFalse(files.contains("config"))
        // A file stream has no mark to rewind to; it is copied as it stands.
        val source = File(context.filesDir, "source.txt").apply { writeText("from a file") }
        assertTrue(files.put("copy", source.inputStream()))
        assertEquals("from a file", files.get("copy", String::class))
        assertTrue(files.put("blob", byteArrayOf(9)))
        assertTrue(files.clearAll())
        assertFalse(files.contains("blob"))
    }

    @Test
    fun sharedPreferencesStorageReadsTextAsTheAskedKind() = runBlocking {
        // This storage keeps text and converts it at read time to the kind asked for.
        val preferences = SharedPreferencesStorage(context, "prefs", logger, Dispatchers.IO, exceptionHandler, Gson())
        preferences.put("flag", "TRUE")
        // "TRUE" reads as true, so case is ignored, while "yes" is no boolean and reads as null.
        assertEquals(true, preferences.get("flag", Boolean::class))
        preferences.put("word", "yes")
        assertNull(preferences.get("word", Boolean::class))
        preferences.put("json", "{broken")
        // Malformed JSON gives null and a warning instead of throwing.
        assertNull(preferences.get("json", JSONObject::class))
        assertTrue(logged.any { it.startsWith("W SharedPreferencesStorage: Invalid JSON") })
        // A set of Ints and an arbitrary object are both refused with false.
        assertFalse(preferences.putSet("ints", setOf(1, 2), Int::class))
        assertFalse(preferences.put("other", Any()))
        // Removing a key that was never stored still returns true.
        assertTrue(preferences.remove("never-stored"))
        assertTrue(preferences.put("stream", "buffered".byteInputStream().buffered()))
        assertEquals("buffered", preferences.get("stream", String::class))
    }
}
