package com.priveno.chat.util

/** Every outside host the app names goes through here; the JVM/system property `priveno.hosts`
 *  (e.g. http://127.0.0.1:8077) points them all at the stand-in on this machine. */
object Hosts {
    fun url(given: String): String =
        System.getProperty("priveno.hosts")?.let { given.replace(Regex("^https?://"), "$it/") } ?: given
}
