package com.priveno.chat

import android.app.Application
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.priveno.chat.data.snc.ConnMode
import com.priveno.chat.data.snc.SncStatus
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Proxy mode and the VK login dialog over MainActivity, against the VK stand-in.
 * Robolectric's WebView loads no page, so the test does what the page and the WebView would: it
 * posts the login form to the stand-in, keeps the remixsid cookie it sets in CookieManager for
 * login.vk.com (VK's cookie is set for .vk.com), then loads the page the login redirects to and
 * lets the WebView report it to the dialog's client.
 */
@RunWith(RobolectricTestRunner::class)
class ProxyJobTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val http = OkHttpClient.Builder().followRedirects(false).build()

    @Before fun server() { StandIns.server }

    @Test fun proxyModeWithVkLogin() {
        val me = Peer().signUp()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.signIn(me.email, me.password)
        val proxy = activity.get().sncProxyManager
        val prefs = app.getSharedPreferences("snc", Context.MODE_PRIVATE)

        // The server answers directly: the title has no proxy line.
        proxy.onProbe(true)
        compose.waitForIdle()
        assertFalse(compose.exists(hasText("Proxy", substring = true)))

        // It stops answering: proxy mode needs a VK login, the dialog opens; cancel closes it, no token.
        proxy.onProbe(false)
        compose.waitFor(hasText("Proxy: VK login required"))
        compose.waitFor(CANCEL)
        compose.onNodeWithContentDescription("Cancel VK login").performClick()
        compose.waitUntil(10_000) { !compose.exists(CANCEL) }
        compose.waitFor(hasText("Proxy: error"))
        assertEquals(ConnMode.PROXY, proxy.modeFlow.value)
        assertNull(prefs.getString("vk_web_token", null))

        // Back to direct, then the proxy again: the dialog opens on the stand-in's login page.
        proxy.onProbe(true)
        compose.waitUntil(10_000) { !compose.exists(hasText("Proxy", substring = true)) }
        proxy.onProbe(false)
        compose.waitFor(CANCEL)
        lateinit var web: WebView
        compose.waitUntil(10_000) { ShadowDialog.getLatestDialog()?.window?.decorView?.let(::findWebView)?.also { web = it } != null }
        val loginPage = shadowOf(web).lastLoadedUrl
        assertEquals("${StandIns.server.baseUrl}/vk.com/login", loginPage)

        // The user signs in on that page.
        val form = FormBody.Builder().add("email", "vk-user@example.org").add("password", "vk-secret").build()
        val answer = http.newCall(Request.Builder().url(loginPage).post(form).build()).execute().apply { close() }
        assertEquals(302, answer.code)
        val sid = answer.headers("Set-Cookie").first { it.startsWith("remixsid=") }.substringBefore(';')
        CookieManager.getInstance().setCookie("https://login.vk.com", sid)
        shadowOf(web).performSuccessfulPageLoadClientCallbacks()
        web.loadUrl(StandIns.server.baseUrl + answer.header("Location"))

        // The token the stand-in gives for that session reaches onVkLoginResult; the dialog closes.
        compose.waitFor(hasText("Proxy: connected"))
        compose.waitUntil(10_000) { !compose.exists(CANCEL) }
        assertEquals(SncStatus.CONNECTED, proxy.statusFlow.value)
        val token = http.newCall(
            Request.Builder().url("${StandIns.server.baseUrl}/login.vk.com/?act=web_token").header("Cookie", sid)
                .post("".toRequestBody()).build(),
        ).execute().use { JSONObject(it.body!!.string()) }.getJSONObject("data").getString("access_token")
        assertEquals(token, prefs.getString("vk_web_token", null))
    }

    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }

    private companion object {
        val CANCEL = hasContentDescription("Cancel VK login")
    }
}
