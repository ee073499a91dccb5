/*
 * Three fixed authentication states: loading, signed in, or signed out.
 */
package com.priveno.chat.ui

sealed class AuthState {
    object Loading         : AuthState()
    object Authenticated   : AuthState()
    object Unauthenticated : AuthState()
}
