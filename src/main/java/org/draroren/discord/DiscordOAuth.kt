/*
 * Runs a PKCE authorization-code login against Discord and refreshes the resulting tokens.
 * createAuthRequest builds the authorize URL and returns a PkceSession holding a random state and
 * verifier. The caller must keep that session and pass it to handleCallback along with the
 * redirect URL, which checks the state and trades the code plus verifier for tokens. That exchange
 * and refreshToken both go through requestToken, which posts a form to the token endpoint and
 * turns failures into AuthException, using one lazily built shared HttpClient.
 */
package org.draroren.discord

import com.maxrave.network.HttpEngineProvider
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Parameters
import io.ktor.http.URLBuilder
import io.ktor.http.isSuccess
import io.ktor.http.parameters
import io.ktor.http.parseQueryString
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okio.ByteString.Companion.encodeUtf8
import okio.ByteString.Companion.toByteString
import kotlin.uuid.Uuid

object DiscordOAuth {
    private val json = Json { ignoreUnknownKeys = true }
    private val client by lazy {
        HttpClient(HttpEngineProvider.engine()) {
            install(HttpTimeout) { requestTimeoutMillis = 15_000 }
            // With this off, non-2xx responses return normally, so requestToken can read the error
            // body itself instead of catching an exception.
            expectSuccess = false
        }
    }

    fun createAuthRequest(): PkceSession {
        val verifier = generateVerifier()
        // The state is generated separately from the verifier, so matching a callback to this
        // attempt never exposes the verifier in a URL.
        val state = generateVerifier()
        val url = URLBuilder("https://discord.com/oauth2/authorize").apply {
            parameters.append("client_id", DiscordConfig.clientId())
            parameters.append("response_type", "code")
            parameters.append("redirect_uri", "draroren://discord-auth")
            parameters.append("scope", "openid sdk.social_layer_presence")
            parameters.append("state", state)
            parameters.append("code_challenge_method", "S256")
            // Only the SHA-256 challenge travels in the URL; the raw verifier is sent later by
            // exchangeCode, tying the code to this session.
            parameters.append("code_challenge", codeChallenge(verifier))
        }.buildString()
        return PkceSession(url, state, verifier)
    }

    /**
     * Validates a callback URL and exchanges the code. Only the query part of the
     * callback is read, so any host is accepted; the `state` comparison below
     * rejects a callback from another attempt.
     */
    suspend fun handleCallback(callback: String, attempt: PkceSession): DiscordTokens {
        // A callback with no '?' gives an empty query, so code is null and the check below throws.
        val query = parseQueryString(callback.trim().substringAfter('?', ""))
        query["error"]?.let { throw AuthException(true, "Authorization refused: $it") }
        val code = query["code"]
        if (code.isNullOrEmpty() || query["state"] != attempt.state) {
            throw AuthException(true, "Callback without a code, or for another attempt")
        }
        return exchangeCode(code, attempt)
    }

    suspend fun refreshToken(refreshToken: String): DiscordTokens = requestToken(
        parameters {
            append("grant_type", "refresh_token")
            append("refresh_token", refreshToken)
        },
    )

    private suspend fun exchangeCode(code: String, attempt: PkceSession): DiscordTokens = requestToken(
        parameters {
            append("grant_type", "authorization_code")
            append("code", code)
            // This must equal the redirect_uri sent in the authorize URL.
            append("redirect_uri", "draroren://discord-auth")
            append("code_verifier", attempt.verifier)
        },
    )

    private suspend fun requestToken(form: Parameters): DiscordTokens {
        val response = client.submitForm(
            "https://discord.com/api/v10/oauth2/token",
            parameters {
                append("client_id", DiscordConfig.clientId())
                appendAll(form)
            },
        )
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) {
            // A body that is not JSON leaves error null, so the message ends with nothing and the
            // first AuthException argument is false; it is true only for invalid_grant.
            val error = runCatching { json.decodeFromString<ErrorResponse>(body).error }.getOrNull()
            throw AuthException(
                error == "invalid_grant",
                "Token request failed: HTTP ${response.status.value} ${error.orEmpty()}",
            )
        }
        // Extra fields are ignored, but a missing field throws a serialization exception rather
        // than AuthException.
        val token = json.decodeFromString<TokenResponse>(body)
        return DiscordTokens(token.accessToken, token.refreshToken, token.expiresIn)
    }

    private fun codeChallenge(verifier: String): String =
        verifier.encodeUtf8().sha256().base64Url().trimEnd('=')

    /**
     * Two 16-byte UUIDs give 32 bytes, which is 43 base64url characters once the trailing '=' is
     * trimmed.
     */
    private fun generateVerifier(): String =
        (Uuid.random().toByteArray() + Uuid.random().toByteArray())
            .toByteString().base64Url().trimEnd('=')

    @Serializable
    private data class TokenResponse(
        @SerialName("access_token") val accessToken: String,
        @SerialName("refresh_token") val refreshToken: String,
        @SerialName("expires_in") val expiresIn: Long,
    )

    @Serializable
    private data class ErrorResponse(val error: String? = null)
}
