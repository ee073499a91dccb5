/*
 * In-memory log buffer kept beside Logcat. d, w and e each write to android.util.Log and append
 * one formatted entry to a bounded deque, which getAll returns as text.
 */
package com.priveno.chat.util

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Logs through android.util.Log and keeps the last [MAX_LINES] lines in memory for "Share logs". */
object Logger {
    private const val MAX_LINES = 2000

    private val lines = ArrayDeque<String>()
    private val timeFormat = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)

    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
        keep("D", tag, msg)
    }

    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
        keep("W", tag, msg)
    }

    fun e(tag: String, msg: String, t: Throwable? = null) {
        Log.e(tag, msg, t)
        // With a Throwable, the stack trace follows the message after a newline, so one kept entry
        // can span several text lines.
        keep("E", tag, if (t == null) msg else "$msg\n${Log.getStackTraceString(t)}")
    }

    /** Every kept line, oldest first. */
    fun getAll(): String = synchronized(lines) { lines.joinToString("\n") }

    private fun keep(level: String, tag: String, msg: String) {
        // The lock also covers timeFormat, since SimpleDateFormat is not safe for concurrent use.
        // One add followed by at most one removeFirst keeps the size at MAX_LINES.
        synchronized(lines) {
            lines.addLast("${timeFormat.format(Date())} $level/$tag: $msg")
            if (lines.size > MAX_LINES) lines.removeFirst()
        }
    }
}
