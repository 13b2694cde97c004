package org.draroren.discord

object DiscordConfig {
    /** The Discord application's client id, from the environment variable DISCORD_CLIENT_ID. */
    fun clientId(): String =
        System.getenv("DISCORD_CLIENT_ID") ?: error("Set the environment variable DISCORD_CLIENT_ID")
}
