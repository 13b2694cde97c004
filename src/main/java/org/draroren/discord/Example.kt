/*
 * Runs one sign-in by hand: it prints the authorize URL, reads the pasted callback address, trades
 * it for tokens and then refreshes once, printing any AuthException with its needsNewSignIn flag.
 */
package org.draroren.discord

import kotlinx.coroutines.runBlocking
import kotlin.system.exitProcess

fun main() {
    runBlocking {
        val attempt = DiscordOAuth.createAuthRequest()
        println("Open: ${attempt.url}")
        print("Callback address: ")
        try {
            val tokens = DiscordOAuth.handleCallback(readln(), attempt)
            println("Tokens: $tokens")
            println("Refreshed: ${DiscordOAuth.refreshToken(tokens.refreshToken)}")
        } catch (e: AuthException) {
            println("${e.message} (needsNewSignIn=${e.needsNewSignIn})")
        }
    }
    // Idle OkHttp threads would keep the JVM up for a minute.
    exitProcess(0)
}
