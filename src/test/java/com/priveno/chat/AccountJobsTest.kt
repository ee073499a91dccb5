/*
 * Robolectric UI tests that drive MainActivity through Compose semantics matchers and check
 * results on both sides. On the server they check through JSON commands posted by command(). In
 * the app they check through the ReForceClient taken from the Hilt component. Every test begins on
 * the Login screen. Users are made directly on the server with addUser under fresh e-mail
 * addresses, so no test depends on another's accounts.
 */
package com.priveno.chat

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.priveno.chat.data.api.ReForceClient
import com.priveno.chat.service.ServiceRestartReceiver
import com.priveno.chat.service.ServiceRestartReceiver_GeneratedInjector
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/**
 * Account tasks, each run from MainActivity against the stand-in server: register, log in (empty field
 * and wrong password errors), reset the password by the e-mailed code, silent re-login when the
 * server rejects the stored session, session expiry back to Login, log out from Profile.
 */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * The empty rule attaches to whatever Compose content the Robolectric-built activity sets,
     * rather than setting content itself.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private lateinit var activity: ActivityController<MainActivity>
    private val server get() = StandIns.server

    @Before fun start() {
        // Evaluated only for its effect: StandIns.server is read before MainActivity is built.
        server
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Waiting for the Forgot password? link means Login is showing before the first test step.
        waitFor(hasText("Forgot password?"))
    }

    @Test fun register() {
        val email = newEmail()
        compose.onNodeWithText("Create an account").performClick()
        waitFor(hasText("Register"))
        compose.onNodeWithText("Display name").performTextInput("Reg User")
        compose.onNodeWithText("E-mail").performTextInput(email)
        compose.onNodeWithText("Password").performTextInput("secret-1")
        compose.onNodeWithText("Confirm password").performTextInput("secret-1")
        compose.onNodeWithText("Register").performClick()
        waitFor(CHATS)
        // Checked on both sides: the password chosen at registration signs in on the server, and
        // the app's client stores the registered e-mail.
        assertTrue(serverLogin(email, "secret-1"))
        assertEquals(email, runBlocking { appClient().getCurrentEmail() })
        // The name chosen is the profile's
        compose.onNodeWithText("Profile").performClick()
        waitFor(hasText("Reg User"))
    }

    @Test fun logInWithErrors() {
        val email = newUser("right-pw")
        // The first Log in tap has both fields empty and the second has only the e-mail, so each
        // missing-field message is seen in turn before the wrong-password one.
        compose.onNodeWithText("Log in").performClick()
        waitFor(hasText("Enter email"))
        compose.onNodeWithText("E-mail").performTextInput(email)
        compose.onNodeWithText("Log in").performClick()
        waitFor(hasText("Enter password"))
        compose.onNodeWithText("Password").performTextInput("wrong-pw")
        compose.onNodeWithText("Log in").performClick()
        waitFor(hasText("Wrong email or password"))
        // The field still holds the wrong password, so it is cleared first; otherwise the two
        // inputs would be joined.
        compose.onNodeWithText("Password").performTextClearance()
        compose.onNodeWithText("Password").performTextInput("right-pw")
        compose.onNodeWithText("Log in").performClick()
        waitFor(CHATS)
    }

    @Test fun resetPasswordByMailedCode() {
        val email = newUser("old-pw")
        compose.onNodeWithText("Forgot password?").performClick()
        waitFor(hasText("Send code"))
        compose.onNodeWithText("E-mail").performTextInput(email)
        compose.onNodeWithText("Send code").performClick()
        waitFor(hasText("Verify"))
        // The code is read from the outbox the way a person reads the mail.
        val mail = server.outboxFile.readText().substringAfterLast("To: $email")
        // The latest mail to this address is the text after its last To: line. The first six
        // digits after code: are taken, and !! fails the test if none are found.
        val code = Regex("code: (\\d{6})").find(mail)!!.groupValues[1]
        compose.onNodeWithText("Code").performTextInput(code)
        compose.onNodeWithText("Verify").performClick()
        waitFor(hasText("Set password"))
        compose.onNodeWithText("New password").performTextInput("new-pw-1")
        compose.onNodeWithText("Confirm password").performTextInput("new-pw-1")
        compose.onNodeWithText("Set password").performClick()
        waitFor(CHATS)
        assertTrue(serverLogin(email, "new-pw-1"))
        assertFalse(serverLogin(email, "old-pw"))
    }

    @Test fun silentReloginWhenSessionRejected() {
        logIn(newUser("pw-123456"), "pw-123456")
        val client = appClient()
        // expireSession makes the server reject the stored session, and the activity is then
        // paused and resumed.
        val old = runBlocking { client.session() }!!
        server.expireSession(old)
        activity.pause().resume()
        // Passes once the client holds a session other than old. cmdGetSessionUser must then
        // accept the new one, and the chat list must still be showing.
        compose.eventually { runBlocking { client.session() } != old }
        val renewed = runBlocking { client.session() }!!
        assertNotEquals(old, renewed)
        assertTrue(command("cmdGetSessionUser", "session" to renewed).optBoolean("result"))
        compose.waitForIdle()
        assertTrue(exists(CHATS))
    }

    @Test fun sessionExpiryGoesBackToLogin() {
        val email = newUser("pw-123456")
        logIn(email, "pw-123456")
        val client = appClient()
        // Changed elsewhere: the stored password no longer signs in, so the silent re-login fails.
        command("changePassword", "path" to "users", "user" to email, "password" to "changed-elsewhere")
        // The session is expired only after the password change, so re-login with the stored
        // password fails and the app returns to Login without a session.
        server.expireSession(runBlocking { client.session() }!!)
        activity.pause().resume()
        waitFor(hasText("Forgot password?"))
        assertNull(runBlocking { client.session() })
    }

    @Test fun logOutFromProfile() {
        logIn(newUser("pw-123456"), "pw-123456")
        compose.onNodeWithText("Profile").performClick()
        waitFor(hasText("Log out"))
        compose.onNodeWithText("Log out").performClick()
        waitFor(hasText("Forgot password?"))
        val client = appClient()
        // Log-out clears both the session and the stored e-mail.
        assertNull(runBlocking { client.session() })
        assertNull(runBlocking { client.getCurrentEmail() })
    }

    private fun logIn(email: String, password: String) {
        compose.onNodeWithText("E-mail").performTextInput(email)
        compose.onNodeWithText("Password").performTextInput(password)
        compose.onNodeWithText("Log in").performClick()
        waitFor(CHATS)
    }

    /**
     * Throws if the matcher finds nothing within TIMEOUT (20 s).
     */
    private fun waitFor(matcher: SemanticsMatcher) = compose.waitUntil(TIMEOUT) { exists(matcher) }

    /**
     * Searching the unmerged tree finds text inside merged nodes such as buttons and list rows.
     */
    private fun exists(matcher: SemanticsMatcher) =
        compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** The app's one ReForceClient, taken from its singleton component. */
    private fun appClient(): ReForceClient {
        val app = ApplicationProvider.getApplicationContext<PrivenoApp>()
        // A spare ServiceRestartReceiver is filled through the generated Hilt injector only to
        // read its client field.
        val receiver = ServiceRestartReceiver()
        (app.generatedComponent() as ServiceRestartReceiver_GeneratedInjector).injectServiceRestartReceiver(receiver)
        return receiver.client
    }

    /**
     * The counter keeps addresses distinct within a run, and the nanosecond time keeps them
     * distinct across runs against the same server data.
     */
    private fun newEmail() = "acct${serial.incrementAndGet()}-${System.nanoTime()}@test.example"

    private fun newUser(password: String): String = newEmail().also {
        // Fails the test at once unless the server answers with result true.
        assertTrue(command("addUser", "path" to "users", "user" to it, "password" to password).optBoolean("result"))
    }

    private fun serverLogin(email: String, password: String) =
        command("verifyPassword", "path" to "users", "user" to email, "password" to password).optBoolean("result")

    private fun command(name: String, vararg fields: Pair<String, String>): JSONObject {
        // The command name goes under the key .command and every field as a string property, e.g.
        // verifyPassword with path users, user and password.
        val body = JSONObject().put(".command", name).apply { fields.forEach { (k, v) -> put(k, v) } }
        val request = Request.Builder().url("${server.baseUrl}/reforce.example/api")
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        // The whole reply is parsed as JSON, and use closes the response. A missing result later
        // reads as false through optBoolean.
        return http.newCall(request).execute().use { JSONObject(it.body!!.string()) }
    }

    private companion object {
        const val TIMEOUT = 20_000L
        /**
         * The New chat button's content description marks the chat list screen.
         */
        val CHATS = hasContentDescription("New chat")
        val serial = AtomicInteger()
        val http = OkHttpClient()
    }
}
