/*
 * Carries the access token, refresh token and lifetime that one token exchange returns.
 */
package org.draroren.discord

data class DiscordTokens(val accessToken: String, val refreshToken: String, val expiresIn: Long)
