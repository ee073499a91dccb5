/*
 * Defines navigation destinations as a sealed set of route strings, and destinations with
 * arguments expose createRoute to fill their placeholders.
 */
package com.priveno.chat.ui.navigation

import android.net.Uri

sealed class Screen(val route: String) {
    data object Login : Screen("login")
    data object Register : Screen("register")
    data object ForgotPassword : Screen("forgot_password")
    data object ChatsList : Screen("chats_list")
    data object Chat : Screen("chat/{chatId}") {
        fun createRoute(chatId: String) = "chat/$chatId"
    }
    /**
     * Both values are URL-encoded, so slashes, ampersands or question marks inside the url cannot
     * break the query string.
     */
    data object AttachmentPreview : Screen("attachment_preview?url={url}&type={type}") {
        fun createRoute(url: String, type: String) =
            "attachment_preview?url=${Uri.encode(url)}&type=${Uri.encode(type)}"
    }

    data object Settings : Screen("settings")
    data object Profile : Screen("profile")
}
