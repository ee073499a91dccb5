/*
 * Models one chat attachment and converts lists of them to and from a JSON array string. The
 * stored url and thumb may be absolute or relative. fullUrl and thumbUrl prefix relative values
 * with FILES_BASE each time they are read, and thumbUrl falls back to fullUrl. Parsing drops
 * incomplete entries, and writing leaves out absent optional fields.
 */
package com.priveno.chat.data.model

import com.priveno.chat.util.Hosts
import org.json.JSONArray
import org.json.JSONObject

/**
 * This is a getter, so Hosts.url runs again on every access.
 */
private val FILES_BASE: String get() = Hosts.url("https://cdn.example")

data class MessageAttachment(
    val type: String,
    val url: String,          // full URL or path relative to FILES_BASE
    val name: String,         // display filename
    val thumb: String? = null,// thumbnail URL
    val w: Int = 0,
    val h: Int = 0
) {
    /** Full absolute URL — resolves relative paths against FILES_BASE. */
    val fullUrl: String get() = when {
        url.startsWith("http") || url.startsWith("content://") || url.startsWith("file://") -> url
        else -> "$FILES_BASE$url"
    }

    /** Thumbnail URL — falls back to full URL if no thumb set. */
    val thumbUrl: String get() = thumb?.let {
        if (it.startsWith("http") || it.startsWith("content://") || it.startsWith("file://")) it
        else "$FILES_BASE$it"
    } ?: fullUrl

    companion object {
        fun fromJsonArray(json: String?): List<MessageAttachment> {
            if (json.isNullOrBlank()) return emptyList()
            // Any parse exception throws away the whole result, including entries already read,
            // and returns an empty list.
            return runCatching {
                val arr = JSONArray(json)
                buildList {
                    for (i in 0 until arr.length()) {
                        val o = arr.optJSONObject(i) ?: continue
                        // A missing or blank type or url skips this element through continue. A
                        // blank name falls back to the url.
                        add(MessageAttachment(
                            type  = o.optString("type").takeIf { it.isNotBlank() } ?: continue,
                            url   = o.optString("url").takeIf { it.isNotBlank() } ?: continue,
                            name  = o.optString("name").takeIf { it.isNotBlank() } ?: o.optString("url"),
                            thumb = o.optString("thumb").takeIf { it.isNotBlank() },
                            w     = o.optInt("w", 0),
                            h     = o.optInt("h", 0)
                        ))
                    }
                }
            }.getOrDefault(emptyList())
        }

        fun toJsonArray(list: List<MessageAttachment>): String {
            val arr = JSONArray()
            list.forEach { m ->
                arr.put(JSONObject().apply {
                    put("type", m.type)
                    put("url", m.url)
                    put("name", m.name)
                    m.thumb?.let { put("thumb", it) }
                    // Dimensions are written only as a pair when both are positive, so w=100, h=0
                    // reads back as 0, 0.
                    if (m.w > 0 && m.h > 0) { put("w", m.w); put("h", m.h) }
                })
            }
            return arr.toString()
        }
    }
}
