/*
 * Checks the token side of authentication: how AccessTokenBuilder parses a token and works out its
 * expiry, what an already expired token does to initialization, recovery after the server starts
 * refusing tokens, and how AuthHttpInterceptor holds a request back until a token exists. The
 * first test uses a fixed Clock. The others run the SDK against the local server, whose
 * expiresInSeconds, revokeTokens, tokensIssued and telemetry members steer and observe it.
 */
package com.linkedin.audiencenetwork.core.internal.auth

import com.linkedin.audiencenetwork.LanSdkTestBase
import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.CoreServiceProvider
import com.linkedin.audiencenetwork.core.Timestamp
import com.linkedin.audiencenetwork.core.auth.AccessToken
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventType
import kotlinx.coroutines.Dispatchers
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AuthenticationTest : LanSdkTestBase() {

    @Test
    fun accessTokenBuilderReadsTheTokenAtTheClocksTime() {
        val clock = object : Clock() {
            // A fixed time of 5_000 ms makes the token's issue time known.
            override fun getCurrentTimestamp() = Timestamp(5_000)
        }
        val builder = AccessTokenBuilder(logger, clock)
        val token = builder.build(JSONObject("""{"token":"abc","expiresInSeconds":60}""")) as AccessToken
        assertEquals(AccessToken("abc", 60, 5_000), token)
        // Expiry is the issue time plus the lifetime: 5_000 + 60 × 1_000 = 65_000 ms.
        assertEquals(65_000, token.expirationTimeInMillis())
        assertFalse(token.hasExpired(64_999))
        // A token counts as expired from its expiry millisecond onward: 64_999 is still valid, and
        // 65_000 is not.
        assertTrue(token.hasExpired(65_000))
        assertNull(builder.build(JSONObject("""{"token":"abc"}""")))
        // single() also proves the missing key was logged exactly once, listing the keys that were
        // present.
        assertTrue(logged.single().contains("with keys: token"))
        // A JSON array instead of an object is refused too.
        assertNull(builder.build(JSONArray()))
    }

    @Test
    fun anExpiredTokenLeavesAuthenticationUninitialized() {
        // Tokens are issued already expired.
        server.expiresInSeconds = 0
        initialize()
        val authentication = CoreServiceProvider.component!!.authenticationService()
        awaitMain { authentication.getAccessToken() != null }
        // A token is present, yet authentication stays uninitialized, so being initialized takes
        // an unexpired token.
        assertFalse(authentication.isInitialized())
    }

    @Test
    fun a401RevokesTheTokenAndFetchesANewOne() {
        initialize()
        val component = CoreServiceProvider.component!!
        val authentication = component.authenticationService()
        awaitMain { authentication.isInitialized() }
        // The pause lets the start-up fetches settle before the baseline is counted.
        Thread.sleep(500)
        val issued = server.tokensIssued()
        val session = authentication.getClientSessionUUID()
        // From now on the server refuses the current tokens, so the next authenticated post gets a
        // 401.
        server.revokeTokens()
        // sendImmediately forces a post right away, which draws the 401.
        component.telemetryService().reportEvent(event(), sendImmediately = true)
        awaitMain { server.tokensIssued() == issued + 1 && authentication.isInitialized() }
        assertEquals(issued + 1, server.tokensIssued())
        // The new token comes with a new client session UUID.
        assertNotEquals(session, authentication.getClientSessionUUID())
        component.telemetryService().reportEvent(event(), sendImmediately = true)
        // The batch refused with the 401 was kept, and goes out with the next one.
        awaitMain { testEventsSent() == 2 }
        // testEventsSent adds up over all posts, so it counts both events whether they went out in
        // one post or two.
        assertEquals(2, testEventsSent())
    }

    @Test
    fun theInterceptorHoldsARequestBackWithoutATokenAndFetchesOne() {
        initialize()
        val authentication = CoreServiceProvider.component!!.authenticationService()
        awaitMain { authentication.isInitialized() }
        // Revoking leaves no token for the interceptor to attach.
        authentication.revokeAccessToken()
        val interceptor = AuthHttpInterceptor(logger, { authentication }, Dispatchers.IO)
        val request = HttpRequest(HttpRequest.Method.POST, server.url() + "/lanSdkTelemetryEvents", mutableMapOf(), "{}")
        // With no token, the request is not intercepted and gets no header, yet a token turns up
        // next without the test fetching one.
        assertFalse(interceptor.intercept(request).isIntercepted)
        assertNull(request.headers["Authorization"])
        awaitMain { authentication.getAccessToken() != null }
        // With a token, the same request object is intercepted and gets the header added in place.
        assertTrue(interceptor.intercept(request).isIntercepted)
        assertEquals("Bearer ${authentication.getAccessToken()!!.token}", request.headers["Authorization"])
    }

    /**
     * Each post's "events" field holds a JSON array as a string; only events whose message is
     * "test" are counted, so the SDK's own telemetry is ignored.
     */
    private fun testEventsSent() = server.telemetry.toList().sumOf { post ->
        val events = JSONArray(JSONObject(post).getString("events"))
        (0 until events.length()).count { events.getJSONObject(it).getString("message") == "test" }
    }

    /**
     * The "test" message is the marker that testEventsSent counts.
     */
    private fun event() = TelemetryEvent(TelemetryEventType.BIDDER_TOKEN_GENERATION_COMPLETE, TelemetryEventSeverity.INFO, 1, "test")
}
