package org.draroren.discord

import discord.DiscordStandIn
import io.ktor.http.parseQueryString
import kotlinx.coroutines.runBlocking
import java.net.HttpURLConnection
import java.net.URI
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

// The first test to read it starts the stand-in, at the port of DISCORD_BASE_URL.
private val base = System.getenv("DISCORD_BASE_URL").also { DiscordStandIn.start(URI(it).port) }

class DiscordOAuthTest {
    /** The browser's part: the stand-in approves and the redirect is the callback. */
    private fun approve(url: String): String =
        (URI(url.replace("https://discord.com", base)).toURL().openConnection() as HttpURLConnection)
            .run { instanceFollowRedirects = false; getHeaderField("Location") }

    @Test
    fun authorizeUrl() {
        val attempt = DiscordOAuth.createAuthRequest()
        val query = parseQueryString(attempt.url.substringAfter('?'))
        assertEquals("openid sdk.social_layer_presence", query["scope"])
        assertEquals(attempt.state, query["state"])
        // PKCE needs the verifier kept secret while the state travels in the URL, so the two must
        // differ.
        assertNotEquals(attempt.verifier, attempt.state)
    }

    @Test
    fun signInThenRefresh() = runBlocking {
        val attempt = DiscordOAuth.createAuthRequest()
        val tokens = DiscordOAuth.handleCallback(approve(attempt.url), attempt)
        val renewed = DiscordOAuth.refreshToken(tokens.refreshToken)
        assertNotEquals(tokens.accessToken, renewed.accessToken)
        assertTrue(assertFailsWith<AuthException> { DiscordOAuth.refreshToken(tokens.refreshToken) }.needsNewSignIn)
    }

    @Test
    fun refusedCallbacks() = runBlocking {
        val attempt = DiscordOAuth.createAuthRequest()
        val own = approve(attempt.url)
        // Only the state differs from this attempt's, so any refusal here comes from the state
        // check.
        val otherState = own.replace(attempt.state, DiscordOAuth.createAuthRequest().state)
        for (callback in listOf("$own&error=access_denied", "draroren://discord-auth", otherState)) {
            assertTrue(assertFailsWith<AuthException> { DiscordOAuth.handleCallback(callback, attempt) }.needsNewSignIn)
        }
    }
}
