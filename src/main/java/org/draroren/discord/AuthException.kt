package org.draroren.discord

/** [needsNewSignIn] is true where the attempt or the grant is spent and only a new sign-in helps. */
class AuthException(val needsNewSignIn: Boolean, message: String) : Exception(message)
