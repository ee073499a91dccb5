/*
 * Full-screen dialog that hosts a WebView opened on the VK login page with VKAuth's desktop user
 * agent. After every page load, VKAuth judges from the address and the page title whether the
 * login is over. VKAuth.extractTokenNative then hands its result to onResult. Dismissing the
 * dialog or tapping the corner button reports null instead.
 */
package com.priveno.chat.ui.snc

import android.annotation.SuppressLint
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.priveno.chat.data.snc.VKAuth
import com.priveno.chat.util.Hosts

/**
 * VK web login for the proxy: once the WebView leaves the login pages, the session cookies give a
 * web token, passed to [onResult]; cancel gives null.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun VKLoginDialog(onResult: (String?) -> Unit) {
    Dialog(
        onDismissRequest = { onResult(null) },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(Modifier.fillMaxSize()) {
            Box {
                AndroidView(
                    factory = { context ->
                        WebView(context).apply {
                            settings.javaScriptEnabled = true
                            settings.domStorageEnabled = true
                            settings.userAgentString = VKAuth.DESKTOP_UA
                            webViewClient = object : WebViewClient() {
                                override fun onPageFinished(view: WebView, url: String) {
                                    if (VKAuth.isPostLoginUrl(url.replace(Hosts.url("https://"), "https://"), view.title ?: "")) {
                                        VKAuth.extractTokenNative { onResult(it) }
                                    }
                                }
                            }
                            // This runs inside factory, which runs once when the view is created,
                            // so recomposition does not reload the login page.
                            loadUrl(Hosts.url("https://vk.com/login"))
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                )
                IconButton(onClick = { onResult(null) }, modifier = Modifier.align(Alignment.TopEnd)) {
                    VkLoginCancelIcon()
                }
            }
        }
    }
}
