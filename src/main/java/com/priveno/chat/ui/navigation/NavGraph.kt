/*
 * Declares every route in one NavHost and maps each screen's callbacks onto navigation. Forward
 * moves push a route and back pops the stack. Sign-in and logout go up to the caller through
 * onRefreshSession and onSessionExpired instead of navigating. The same function serves both the
 * signed-out and signed-in graphs, which differ only by startDestination. startDestination also
 * decides whether pendingChatId opens.
 */
package com.priveno.chat.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.priveno.chat.ui.attachment.AttachmentPreviewScreen
import com.priveno.chat.ui.chat.AttachType
import com.priveno.chat.ui.chat.ChatScreen
import com.priveno.chat.ui.chats.ChatsListScreen
import com.priveno.chat.ui.login.ForgotPasswordScreen
import com.priveno.chat.ui.login.LoginScreen
import com.priveno.chat.ui.profile.ProfileScreen
import com.priveno.chat.ui.register.RegisterScreen
import com.priveno.chat.ui.settings.SettingsScreen

/**
 * The app's screens. Signing in (login, register, password reset) calls [onRefreshSession], which
 * switches MainActivity to the signed-in graph; logging out calls [onSessionExpired].
 */
@Composable
fun NavGraph(
    startDestination: String,
    onSessionExpired: () -> Unit,
    pendingChatId: String?,
    onPendingChatIdConsumed: () -> Unit,
    onInstallUpdate: () -> Unit = {},
    onRefreshSession: () -> Unit = {},
) {
    // The controller is remembered for this composition, so a new NavGraph composition starts with
    // a fresh back stack.
    val navController = rememberNavController()
    // Shared by every screen with a back arrow; each call pops one entry.
    val back: () -> Unit = { navController.popBackStack() }
    // Routes come from Screen.Chat.createRoute, so the chatId argument declared below is filled
    // from the id passed here.
    val openChat: (String) -> Unit = { navController.navigate(Screen.Chat.createRoute(it)) }

    NavHost(navController = navController, startDestination = startDestination) {
        composable(Screen.Login.route) {
            LoginScreen(
                onLoggedIn = onRefreshSession,
                onRegisterClick = { navController.navigate(Screen.Register.route) },
                onForgotPasswordClick = { navController.navigate(Screen.ForgotPassword.route) },
            )
        }
        composable(Screen.Register.route) {
            RegisterScreen(onRegistered = onRefreshSession, onBack = back)
        }
        composable(Screen.ForgotPassword.route) {
            ForgotPasswordScreen(onDone = onRefreshSession, onBack = back)
        }
        composable(Screen.ChatsList.route) {
            ChatsListScreen(
                onChatClick = openChat,
                onSettingsClick = { navController.navigate(Screen.Settings.route) },
                onProfileClick = { navController.navigate(Screen.Profile.route) },
                onInstallUpdate = onInstallUpdate,
            )
        }
        // A missing arguments bundle or chatId gives an empty string, so ChatScreen always
        // receives a String. Attachment taps pass the type as its enum name in lower case.
        composable(
            Screen.Chat.route,
            arguments = listOf(navArgument("chatId") { type = NavType.StringType }),
        ) { entry ->
            ChatScreen(
                chatId = entry.arguments?.getString("chatId") ?: "",
                onBack = back,
                onOpenChat = openChat,
                onAttachmentClick = { type: AttachType, url ->
                    navController.navigate(Screen.AttachmentPreview.createRoute(url, type.name.lowercase()))
                },
            )
        }
        // Both arguments are optional and default to null. The preview screen receives neither of
        // them directly, only onBack.
        composable(
            Screen.AttachmentPreview.route,
            arguments = listOf(
                navArgument("url") { type = NavType.StringType; nullable = true; defaultValue = null },
                navArgument("type") { type = NavType.StringType; nullable = true; defaultValue = null },
            ),
        ) {
            AttachmentPreviewScreen(onBack = back)
        }
        composable(Screen.Settings.route) {
            SettingsScreen(onBack = back, onInstallUpdate = onInstallUpdate)
        }
        composable(Screen.Profile.route) {
            ProfileScreen(onBack = back, onLoggedOut = onSessionExpired)
        }
    }

    // A chat asked for from outside (notification) opens once signed in; the signed-out graph
    // leaves it pending for the signed-in one.
    LaunchedEffect(pendingChatId) {
        // With the Login start this does nothing and leaves the id unconsumed. Because the effect
        // is keyed only on pendingChatId, it runs again when the id changes or NavGraph is
        // composed anew.
        if (pendingChatId != null && startDestination != Screen.Login.route) {
            openChat(pendingChatId)
            onPendingChatIdConsumed()
        }
    }
}
