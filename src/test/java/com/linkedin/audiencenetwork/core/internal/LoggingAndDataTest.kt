/*
 * Unit checks of three internal pieces that do not need the network path: LogcatLogger's level
 * filter and lazy messages, LiUncaughtExceptionHandlerImpl's choice of which crashes to claim, and
 * LanSdkDataProviderImpl's device name, SDK version and client JSON. Each test builds its object
 * directly instead of going through initialize, but still runs with the server and recording
 * logger from LanSdkTestBase.
 */
package com.linkedin.audiencenetwork.core.internal

import com.linkedin.audiencenetwork.LanSdkTestBase
import com.linkedin.audiencenetwork.core.internal.auth.LanSdkDataProviderImpl
import com.linkedin.audiencenetwork.core.internal.exceptionhandler.LiUncaughtExceptionHandlerImpl
import com.linkedin.audiencenetwork.core.internal.logging.LogcatLogger
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.auth.AuthenticationService
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog

class LoggingAndDataTest : LanSdkTestBase() {

    @Test
    fun logcatLoggerLogsItsLevelAndTheMoreSevereOnes() {
        // Dispatchers.Unconfined logs on the calling thread, so the lines are in ShadowLog before
        // the asserts read them.
        val warnings = LogcatLogger(context, Dispatchers.Unconfined, "P", "M", LogcatLoggingLevel.WARN)
        // Counts message lambdas that actually ran; debug and info are below WARN, so both must
        // stay unbuilt, which the assert on 0 checks.
        var built = 0
        warnings.debug("C", { built++; "debug" })
        warnings.info("C", { built++; "info" })
        warnings.warn("C", { "warn" })
        // A null message with a throwable still logs; the line carries the throwable's class and
        // message after the tag.
        warnings.error("C", null, IllegalStateException("boom"))
        // DISABLED drops even errors, which is why two lines are expected, not three.
        LogcatLogger(context, Dispatchers.Unconfined, "P", "M", LogcatLoggingLevel.DISABLED).error("C", { "never" })
        // The log tag joins the first two strings with a hyphen: "P" and "M" give "P-M".
        val lines = ShadowLog.getLogsForTag("P-M").map { it.msg }
        assertEquals(0, built)
        assertEquals(2, lines.size)
        assertTrue(lines[0].endsWith(" C: warn"))
        assertTrue(lines[1].contains("C: java.lang.IllegalStateException: boom"))
    }

    @Test
    fun exceptionHandlerClaimsOnlySdkExceptionsAndReportsThem() {
        val unclaimed = mutableListOf<Throwable>()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // The recorder is installed before the SDK handler is built; the asserts show the SDK
        // handler takes the default slot and passes unclaimed throwables on to it.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> unclaimed.add(e) }
        try {
            val handler = LiUncaughtExceptionHandlerImpl(context, logger, true)
            val sdkError = IllegalStateException("sdk")
            // The claim turns on stack frames: this error's only frame is in the SDK's package,
            // and the app error's frame is not.
            sdkError.stackTrace = arrayOf(StackTraceElement("com.linkedin.audiencenetwork.X", "run", "X.kt", 1))
            val appError = IllegalStateException("app")
            appError.stackTrace = arrayOf(StackTraceElement("com.example.App", "run", "App.kt", 1))
            // Calls whatever is now the default handler, which is the SDK's.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), sdkError)
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), appError)
            assertTrue(handler.shouldHandle(Thread.currentThread(), sdkError))
            assertFalse(handler.shouldHandle(Thread.currentThread(), appError))
            // Only the app error reached the recorder; the SDK error was kept.
            assertEquals(listOf(appError), unclaimed)
            // The claimed error produced one error line through the shared logger; a report
            // through reportNonFatalAndThrowInDebug would have recorded as REPORT instead.
            assertEquals(listOf("E LiUncaughtExceptionHandlerImpl: Reporting non-fatal error"), logged)
        } finally {
            // Restores the earlier default so the SDK handler does not outlive this test.
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }

    @Test
    fun deviceNameNamesTheBrandOnce() {
        // A stub service whose session UUID is "session", the value expected at the start of the
        // client JSON.
        val provider = LanSdkDataProviderImpl("app.id", "2.0", "0.0.6-beta", object : AuthenticationService {
            override fun initialize(complete: (success: Boolean) -> Unit) = Unit
            override fun isInitialized() = true
            override fun getClientSessionUUID() = "session"
            override fun getAccessToken() = null
            override fun revokeAccessToken() = true
            override suspend fun fetchAccessToken() = null
            override fun shutdown() = Unit
        })
        ShadowBuild.setBrand("google")
        ShadowBuild.setModel("Pixel 7")
        // The brand is missing from the model, so it is put in front and capitalised: "google" and
        // "Pixel 7" give "Google Pixel 7".
        assertEquals("Google Pixel 7", provider.getLanSdkDevice().deviceModel)
        ShadowBuild.setBrand("xiaomi")
        ShadowBuild.setModel("Xiaomi 13")
        // The model already begins with the brand, ignoring case, so it is left as it is.
        assertEquals("Xiaomi 13", provider.getLanSdkDevice().deviceModel)
        ShadowBuild.setModel("UNKNOWN")
        // "UNKNOWN" becomes "unknown", with no brand in front.
        assertEquals("unknown", provider.getLanSdkDevice().deviceModel)
        // The "-beta" suffix of the third constructor argument is dropped: "0.0.6-beta" gives
        // "0.0.6".
        assertEquals("0.0.6", provider.getMobilePublisher().publisherSdkVersion)
        assertTrue(provider.getLanSdkClientInJSONFormat().startsWith("""{"uuid":"session","device":{"sdkVersion":"""))
    }
}
