// Stand-in for Discord's OAuth2 server on this machine; it is not Discord. It approves every
// authorization at once and keeps its codes and refresh tokens in memory.
package discord

import com.sun.net.httpserver.HttpServer
import io.ktor.http.encodeURLParameter
import io.ktor.http.parseQueryString
import okio.ByteString.Companion.encodeUtf8
import okio.ByteString.Companion.toByteString
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

object DiscordStandIn {
    // "code:<code>" or "refresh:<token>" to what its token request must send: client id, redirect and
    // challenge (null for a refresh). A grant is removed when used.
    private val grants = ConcurrentHashMap<String, List<String?>>()
    private val random = SecureRandom()

    fun start(port: Int): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        // Client id, scope and redirect URI are not checked here, unlike Discord, which rejects a
        // redirect URI the application has not registered; the values are only stored and later
        // matched against the token request.
        createContext("/oauth2/authorize") { exchange ->
            val query = parseQueryString(exchange.requestURI.rawQuery.orEmpty())
            val code = randomToken()
            grants["code:$code"] = listOf(query["client_id"], query["redirect_uri"], query["code_challenge"])
            val state = query["state"].orEmpty().encodeURLParameter()
            exchange.responseHeaders.add("Location", "${query["redirect_uri"]}?code=$code&state=$state")
            exchange.sendResponseHeaders(302, -1)
            exchange.close()
        }
        createContext("/api/v10/oauth2/token") { exchange ->
            val form = parseQueryString(exchange.requestBody.readBytes().decodeToString())
            val key = when (form["grant_type"]) {
                "authorization_code" -> "code:${form["code"]}"
                "refresh_token" -> "refresh:${form["refresh_token"]}"
                else -> ""
            }
            val challenge = form["code_verifier"]?.encodeUtf8()?.sha256()?.base64Url()?.trimEnd('=')
            val sent = listOf(form["client_id"], form["redirect_uri"], challenge)
            val (status, body) = if (!grants.remove(key, sent)) {
                400 to """{"error":"invalid_grant"}"""
            } else {
                val refreshToken = randomToken()
                grants["refresh:$refreshToken"] = listOf(form["client_id"], null, null)
                // This reply has no scope field, which Discord's token response carries.
                200 to """{"access_token":"${randomToken()}","refresh_token":"$refreshToken",""" +
                    """"token_type":"Bearer","expires_in":604800}"""
            }
            val bytes = body.encodeToByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    private fun randomToken(): String =
        ByteArray(32).also(random::nextBytes).toByteString().base64Url().trimEnd('=')
}

fun main(args: Array<String>) {
    DiscordStandIn.start(args.firstOrNull()?.toInt() ?: 8080)
}
