/*
 * Decides from a WebView page's URL and title whether the user has finished logging in, then
 * obtains a web_token by posting the cookies that CookieManager holds for login.vk.com. Callers
 * check isPostLoginUrl first and then call extractTokenNative, which does its network work on a
 * new thread and reports back through a callback on the main thread. A missing cookie, a network
 * error and an unrecognised reply all give the callback null rather than throwing.
 */
package com.priveno.chat.data.snc

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.CookieManager
import com.priveno.chat.util.Hosts
import org.json.JSONException
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * VK session helpers.
 *
 * We extract a web_token by POSTing to login.vk.com with the session cookies
 * held by CookieManager — no JavaScript, no user interaction.
 */
object VKAuth {

    const val DESKTOP_UA =
        "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 " +
        "(KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36"

    // ── Public API ────────────────────────────────────────────────────────────

    /**
     * Returns true when the URL/title suggests the user has just finished logging in.
     */
    fun isPostLoginUrl(url: String, title: String): Boolean {
        val onVkDomain = url == "https://vk.com" || url.startsWith("https://vk.com/")
        val onAuthPage = url.startsWith("https://vk.com/login") ||
            url.startsWith("https://vk.com/join") ||
            url.startsWith("https://vk.com/register")
        // Case-insensitive substring checks catch login pages whose URL alone looks ordinary, e.g.
        // a title "Вход" matches "вход".
        val titleIsLogin = title.contains("login", ignoreCase = true) ||
            title.contains("авторизация", ignoreCase = true) ||
            title.contains("вход", ignoreCase = true) ||
            title.contains("войт", ignoreCase = true) ||
            title.contains("welcome", ignoreCase = true)
        return onVkDomain && !onAuthPage && !titleIsLogin
    }

    /**
     * Fetches a fresh web_token in a background thread using the current CookieManager
     * cookies for .login.vk.com. Calls [onDone] on the main thread with the token or
     * null on failure.
     */
    fun extractTokenNative(onDone: (token: String?) -> Unit) {
        // Flushing first writes out cookies the page has just set, so getCookie below can see
        // them.
        CookieManager.getInstance().flush()
        val cookies = CookieManager.getInstance().getCookie("https://login.vk.com") ?: ""
        if (cookies.isEmpty()) {
            Log.w("VKAuth", "extractTokenNative: no cookies for login.vk.com — not logged in?")
            // Even this early exit posts to the main looper, so onDone never runs synchronously
            // inside this call.
            Handler(Looper.getMainLooper()).post { onDone(null) }
            return
        }
        Thread {
            val token = try {
                // Runs on the worker thread because HttpURLConnection blocks and Android rejects
                // network calls on the main thread.
                val conn = (URL(Hosts.url("https://login.vk.com/?act=web_token")).openConnection()
                    as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    setRequestProperty("Cookie", cookies)
                    setRequestProperty("Origin", "https://vk.com")
                    setRequestProperty("Referer", "https://vk.com/")
                    setRequestProperty("User-Agent", DESKTOP_UA)
                    connectTimeout = 10_000
                    readTimeout = 10_000
                    doOutput = true
                }
                conn.outputStream.use {
                    it.write("version=1&app_id=VK_APP_ID_PLACEHOLDER".toByteArray())
                }
                // An HTTP error status makes inputStream throw, which the catch turns into null.
                val body = conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
                val parsed = parseWebToken(body)
                if (parsed != null) Log.i("VKAuth", "extractTokenNative: web_token acquired (${parsed.length} chars)")
                else Log.w("VKAuth", "extractTokenNative: failed: ${body.take(200)}")
                parsed
            } catch (e: Exception) {
                Log.w("VKAuth", "extractTokenNative: error: $e")
                null
            }
            Handler(Looper.getMainLooper()).post { onDone(token) }
        }.start()
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private fun parseWebToken(json: String): String? {
        return try {
            val response = JSONObject(json)
            // Any reply whose type is not "okay" yields null without an exception.
            if (response.optString("type") != "okay") return null
            // A missing data object throws JSONException, which is caught below; a blank token
            // also maps to null.
            response.getJSONObject("data").optString("access_token").takeIf { it.isNotBlank() }
        } catch (e: JSONException) {
            Log.w("VKAuth", "parseWebToken JSON error: $e | raw=${json.take(100)}")
            null
        }
    }
}
