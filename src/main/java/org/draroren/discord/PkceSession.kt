package org.draroren.discord

/** One sign-in attempt: the authorize URL to open, and the state and verifier its callback needs. */
data class PkceSession(val url: String, val state: String, val verifier: String)
