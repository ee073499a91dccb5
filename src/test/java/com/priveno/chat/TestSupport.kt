package com.priveno.chat

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput

/** True while a node matching [matcher] is on screen (any window, unmerged tree). */
fun ComposeTestRule.exists(matcher: SemanticsMatcher) =
    onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.waitFor(matcher: SemanticsMatcher, timeoutMs: Long = 20_000) = waitUntil(timeoutMs) { exists(matcher) }

/** Signs in on MainActivity's login screen and waits for the chats list. */
fun ComposeTestRule.signIn(email: String, password: String) {
    waitFor(hasText("Forgot password?"))
    onNodeWithText("E-mail").performTextInput(email)
    onNodeWithText("Password").performTextInput(password)
    onNodeWithText("Log in").performClick()
    waitFor(hasContentDescription("New chat"))
}
