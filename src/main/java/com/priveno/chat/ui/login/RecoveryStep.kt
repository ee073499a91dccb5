/*
 * Enumerates the password recovery steps, declared as EMAIL, CODE, NEW_PASSWORD.
 */
package com.priveno.chat.ui.login

enum class RecoveryStep { EMAIL, CODE, NEW_PASSWORD }
