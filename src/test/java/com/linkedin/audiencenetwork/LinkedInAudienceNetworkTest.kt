/*
 * End-to-end checks of the SDK's public entry points against LanSdkTestBase's local server: a full
 * initialize, repeat and shutdown cycle, a refused secret, an unreachable server, and shutdown
 * with nothing initialized. Each test drives the SDK through its callbacks, waits with awaitMain,
 * and then inspects CoreServiceProvider's component and the server's token count. The base class's
 * @After shuts down again after every test, so shutdowns here are always followed by a second one.
 */
package com.linkedin.audiencenetwork

import android.Manifest
import android.app.Application
import android.net.ConnectivityManager
import android.util.Base64
import com.linkedin.audiencenetwork.core.CoreServiceProvider
import com.linkedin.audiencenetwork.core.internal.networking.HttpRequestGenerator
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import kotlinx.coroutines.runBlocking

class LinkedInAudienceNetworkTest : LanSdkTestBase() {

    @Test
    fun initializeFetchesTheTokensRepeatsAnswerTrueAndShutdownTearsDown() {
        assertTrue(initialize())
        assertTrue(LinkedInAudienceNetwork.isInitialized())
        assertEquals("0.0.6", LinkedInAudienceNetwork.getVersion())
        val component = CoreServiceProvider.component!!
        awaitMain { component.authenticationService().isInitialized() }
        // The bidder token is Base64 without line wrapping over a JSON object whose lanSdkClient
        // holds the device and publisher blocks.
        val token = JSONObject(String(Base64.decode(LinkedInAudienceNetwork.bidderToken, Base64.NO_WRAP)))
        val client = token.getJSONObject("lanSdkClient")
        assertEquals("ANDROID", client.getJSONObject("device").getString("osType"))
        assertEquals("com.zallavel.game", client.getJSONObject("publisher").getJSONObject("mobilePublisher").getString("appBundleIdentifier"))
        val session = component.authenticationService().getClientSessionUUID()
        // Waits until the stored CLIENT_SESSION_UUID matches the in-memory session, because the
        // store is written after the getter already answers.
        awaitMain { runBlocking { component.keyValueStore().getString("CLIENT_SESSION_UUID") } == session }

        // A telemetry post that went out before the token arrived fetches one more; a repeat
        // initialize fetches none.
        Thread.sleep(500)
        // Counted after the pause, so the extra fetch is already in the baseline and any fetch by
        // the repeat would show.
        val issued = server.tokensIssued()
        assertTrue(initialize())
        // A repeat initialize answers true and leaves the count unchanged.
        assertEquals(issued, server.tokensIssued())

        var shutDown: Boolean? = null
        LinkedInAudienceNetwork.shutdown(context) { shutDown = it }
        awaitMain { shutDown != null }
        assertTrue(shutDown!!)
        assertFalse(LinkedInAudienceNetwork.isInitialized())
        // Shutdown clears the component, which is why the store is read below through the
        // reference taken earlier.
        assertNull(CoreServiceProvider.component)
        // The store is cleared, and the revoked token's session is replaced by a new one.
        Thread.sleep(200)
        assertNotEquals(session, runBlocking { component.keyValueStore().getString("CLIENT_SESSION_UUID") })
    }

    @Test
    fun aRefusedSecretLeavesTheSdkWithoutAnAccessToken() {
        // Only the core service's result reaches complete; the authentication is what fails.
        assertTrue(initialize("wrong-secret"))
        val authentication = CoreServiceProvider.component!!.authenticationService()
        // With the secret refused, a fetch answers null and authentication stays uninitialized.
        assertNull(runBlocking { authentication.fetchAccessToken() })
        assertFalse(authentication.isInitialized())
        assertNull(authentication.getAccessToken())
        assertEquals(0, server.tokensIssued())
    }

    @Test
    fun anUnreachableServerStillLetsInitializeAndShutdownComplete() {
        // Overrides the server set in startServer before initialize reads it; nothing is expected
        // to listen on port 1, so every request fails.
        System.setProperty(HttpRequestGenerator.SERVER_URL_PROPERTY, "http://localhost:1")
        // Network callbacks need ACCESS_NETWORK_STATE, and the count checked below depends on one
        // being registered.
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        assertTrue(initialize())
        // Initialize answered true above even though no token could be fetched.
        assertNull(CoreServiceProvider.component!!.authenticationService().getAccessToken())
        // A user joins the system network callback that initialize registered.
        val connectivity = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        assertEquals(1, connectivity.networkCallbacks.size)
        CoreServiceProvider.getService()!!.addNetworkCallback(object : ConnectivityManager.NetworkCallback() {})
        // Still one: the added callback does not register a second one with the system.
        assertEquals(1, connectivity.networkCallbacks.size)
        var shutDown: Boolean? = null
        LinkedInAudienceNetwork.shutdown(context) { shutDown = it }
        awaitMain { shutDown != null }
        assertTrue(shutDown!!)
        // Shutdown unregisters the system callback as well.
        assertTrue(connectivity.networkCallbacks.isEmpty())
    }

    @Test
    fun shutdownWithoutInitializeStillShutsDown() {
        var shutDown: Boolean? = null
        LinkedInAudienceNetwork.shutdown(context) { shutDown = it }
        awaitMain { shutDown != null }
        assertTrue(shutDown!!)
        assertFalse(LinkedInAudienceNetwork.isInitialized())
        // The server issued no tokens, since nothing was initialized.
        assertEquals(0, server.tokensIssued())
    }
}
