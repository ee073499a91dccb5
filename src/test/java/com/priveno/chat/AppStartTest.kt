/*
 * Checks the first screen of a signed-out start: MainActivity must show the Login link within ten
 * seconds.
 */
package com.priveno.chat

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Start: signed out, MainActivity opens Login. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Reads StandIns.server before the activity starts; the value itself is not used.
     */
    @Before fun server() { StandIns.server }

    @Test fun signedOutOpensLogin() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Matches on the merged tree, and waitUntil throws if nothing matches in time.
        compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("Forgot password?")).fetchSemanticsNodes().isNotEmpty() }
    }
}
