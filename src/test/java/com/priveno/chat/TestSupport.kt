package com.priveno.chat

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.platform.ViewRootForTest
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import android.view.View
import android.view.ViewGroup
import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.priveno.chat.ui.MainViewModel
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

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

/**
 * Waits in real time for [condition] while the main looper runs with its clock moving on in 100 ms
 * steps (so work posted there, also with a delay, comes due) and Compose recomposes between steps.
 */
fun ComposeTestRule.eventually(timeoutMs: Long = 20_000, condition: () -> Boolean) =
    waitUntil(timeoutMs) { looperStep(); condition() }

/** Runs the main looper for [ms] of its clock a step at a time, letting Compose and background work follow. */
fun ComposeTestRule.runFor(ms: Long) = repeat((ms / 100).toInt().coerceAtLeast(1)) { looperStep(); waitForIdle() }

private fun looperStep() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    Thread.sleep(10)
}

/** The next activity started that [match]es (those started before it are dropped). */
fun ComposeTestRule.nextStartedActivity(match: (Intent) -> Boolean): Intent {
    val app = shadowOf(ApplicationProvider.getApplicationContext<Application>())
    var found: Intent? = null
    eventually { found = generateSequence { app.nextStartedActivity }.firstOrNull(match); found != null }
    return found!!
}

fun ComposeTestRule.nextStartedActivity(cls: Class<*>) = nextStartedActivity { it.component?.className == cls.name }

/** Notifications posted now, through Robolectric's notification manager. */
fun notifications(): List<Notification> = shadowOf(
    ApplicationProvider.getApplicationContext<Application>().getSystemService(NotificationManager::class.java)
).allNotifications

/**
 * Starts MainActivity and signs [user] in (a Peer that signed up), with notifications, mic and camera
 * granted; returns once the user's keys are set up (before that, closing the app would cancel it).
 */
fun ComposeTestRule.startSignedIn(user: Peer): ActivityController<MainActivity> {
    shadowOf(ApplicationProvider.getApplicationContext<Application>())
        .grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    return Robolectric.buildActivity(MainActivity::class.java).setup().also {
        signIn(user.email, user.password)
        val vm = ViewModelProvider(it.get())[MainViewModel::class.java]
        eventually { vm.keyRepository.keysReady.value }
    }
}

/**
 * Under Robolectric a dialog's window is not laid out again when its Compose content asks for it, so
 * a dialog with a text field waits for a layout forever and Compose never gets idle.
 * Registered with Espresso, which Compose runs whenever it waits for idle, this lays out the Compose
 * roots of the dialogs on screen. Call [install] before opening such a dialog.
 */
object DialogLayouts : IdlingResource {
    fun install() { IdlingRegistry.getInstance().register(this) }

    override fun getName() = "dialog layouts"

    override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {}

    override fun isIdleNow(): Boolean {
        ShadowDialog.getShownDialogs().filter { it.isShowing }
            .forEach { dialog -> dialog.window?.decorView?.let(::composeRoots)?.forEach { it.measureAndLayoutForTest() } }
        return true
    }

    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }
}

/**
 * FileProvider keeps the roots it resolved in a static map, which outlives a test's app (and its
 * cache dir) in the shared sandbox; a test that makes FileProvider uris forgets them before and after.
 */
fun forgetFileProviderRoots() =
    (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
