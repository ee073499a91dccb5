/*
 * Stand-in for the ReForce command server behind the app's ReForceClient (POST of a JSON command,
 * JSON answer), which cannot be had here: users with salted password hashes, sessions that expire,
 * groups with admins/members/observers and the requester's rights, files (kept under
 * <dataDir>/files), variables, call signalling, pushes queued for the members' FCM tokens, relay
 * submissions, server-side image resize (javax.imageio), speech-to-text handed on to Debian's ffmpeg
 * and pocketsphinx, and e-mail written to <dataDir>/outbox.txt.
 */
package com.priveno.stub.server

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers JSON commands from in-memory users, sessions, groups, variables and calls, with stored
 * files kept under the files root on disk. handle routes each command through dispatch. A few
 * commands run without a session; every other command reaches authenticated only when its session
 * token is known and not expired, and otherwise gets status unauthorized. Any exception becomes an
 * error answer. Call and notify commands update the group's call and queue push data for each
 * other member whose token file exists, and takePushes hands that data out and removes it. Every
 * public method except file is synchronized on the instance.
 */
internal class ReForceCommands(dataDir: File) {
    val outboxFile = File(dataDir, "outbox.txt")
    private val filesDir = File(dataDir, "files").canonicalFile
    var sessionTtlMs = 30L * 24 * 3600 * 1000

    private class User(var salt: ByteArray, var hash: ByteArray)
    private class Session(val user: String, var expiresAt: Long)
    private class Group(var name: String, var description: String, val creator: String) {
        val roles = linkedMapOf("admins" to LinkedHashSet<String>(), "members" to LinkedHashSet(), "observers" to LinkedHashSet())
        val all: Set<String> get() = roles.values.flatten().toSet()
    }
    private class Call(
        val groupId: String, val callId: String, val roomId: String, val from: String, val mode: String,
        val ts: String, val tsSec: Long, var state: String, val declined: MutableSet<String> = mutableSetOf()
    )

    private val random = SecureRandom()
    private val tokenKey = ByteArray(32).also { random.nextBytes(it) }
    private val users = HashMap<String, User>()
    private val sessions = HashMap<String, Session>()
    private val groups = LinkedHashMap<String, Group>()
    private val variables = HashMap<String, JSONObject>()
    private val calls = LinkedHashMap<String, Call>()
    private val pushes = HashMap<String, MutableList<Map<String, String>>>()
    val relaySubmissions: MutableList<Map<String, Any?>> = mutableListOf()

    @Synchronized
    fun handle(cmd: JSONObject): JSONObject = try {
        dispatch(cmd)
    } catch (e: Exception) {
        err(e.toString())
    }

    @Synchronized
    fun expireSession(token: String) { sessions[token]?.expiresAt = 0 }

    @Synchronized
    fun expireSessions() = sessions.values.forEach { it.expiresAt = 0 }

    @Synchronized
    fun takePushes(token: String): List<Map<String, String>> = pushes.remove(token) ?: emptyList()

    private fun ok() = JSONObject().put(".status", "ok")
    private fun err(reason: String) = JSONObject().put(".status", "error").put(".reason", reason)
    private fun JSONObject.user(key: String = "user") = optString(key).trim().lowercase()

    private fun dispatch(cmd: JSONObject): JSONObject {
        when (cmd.optString(".command")) {
            "addUser" -> {
                val user = cmd.user()
                val password = cmd.optString("password")
                if (user.isEmpty() || password.isEmpty()) return err("user and password are required")
                if (user in users) return err("User already exists")
                users[user] = User(ByteArray(0), ByteArray(0)).also { setPassword(it, password) }
                return ok().put("result", true).put("session", newSession(user))
            }
            "verifyPassword" -> {
                val user = cmd.user()
                val known = users[user]
                val good = known != null && MessageDigest.isEqual(known.hash, hash(cmd.optString("password"), known.salt))
                return if (good) ok().put("result", true).put("session", newSession(user)) else ok().put("result", false)
            }
            // Sent without a session by the app's forgot-password flow (its code is checked on the phone).
            "changePassword" -> {
                val known = users[cmd.user()] ?: return err("No such user")
                if (cmd.optString("password").isEmpty()) return err("password is required")
                setPassword(known, cmd.optString("password"))
                return ok()
            }
            "cmdGetSessionUser" -> {
                val user = sessionUser(cmd.optString("session")) ?: return ok().put("result", false)
                return ok().put("result", true).put("user", user)
            }
            "sendEmail" -> {
                val to = cmd.optString("to").trim()
                if (!to.contains("@")) return err("bad address")
                outboxFile.parentFile?.mkdirs()
                outboxFile.appendText(
                    "From: no-reply@reforce.example\nTo: $to\n" +
                        "Date: ${DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now())}\n" +
                        "Subject: ${cmd.optString("subject")}\n\n${cmd.optString("text")}\n\n" + "-".repeat(60) + "\n\n"
                )
                return ok()
            }
        }
        val me = sessionUser(cmd.optString("session")) ?: return JSONObject().put(".status", "unauthorized")
        return authenticated(me, cmd)
    }

    private fun authenticated(me: String, cmd: JSONObject): JSONObject {
        val groupId = cmd.optString("group_id").ifEmpty { cmd.optString("groupId") }
        val group = groups[groupId]
        return when (val name = cmd.optString(".command")) {
            "getUserGroups" -> {
                if (cmd.user().ifEmpty { me } != me) return err("forbidden")
                val list = JSONArray()
                groups.filter { me in it.value.all }.forEach { (id, g) ->
                    list.put(JSONObject().put("group_id", id).put("meta", JSONObject().put("name", g.name)))
                }
                ok().put("groups", list)
            }
            "getGroup" -> when {
                group == null -> err("Group not found")
                me !in group.all -> err("forbidden")
                else -> ok().put("group", JSONObject().apply {
                    put("meta", JSONObject().put("name", group.name).put("description", group.description).put("creator", group.creator))
                    group.roles.forEach { (role, people) -> put(role, JSONArray(people.toList())) }
                })
            }
            "createGroup" -> {
                if (groupId.isEmpty()) return err("group_id is required")
                if (group != null) return err("Group already exists")
                groups[groupId] = Group(cmd.optString("name"), cmd.optString("description"), me)
                ok()
            }
            "addGroupMember" -> {
                val user = cmd.user()
                val role = cmd.optString("role", "members")
                when {
                    group == null -> err("Group not found")
                    user.isEmpty() || role !in group.roles -> err("bad user or role")
                    // admins manage the group; its creator sets it up; anyone may join as a plain member
                    me !in group.roles.getValue("admins") && !(me == group.creator && group.roles.getValue("admins").isEmpty()) &&
                        !(user == me && role != "admins") -> err("forbidden")
                    else -> {
                        group.roles.values.forEach { it.remove(user) }
                        group.roles.getValue(role).add(user)
                        ok()
                    }
                }
            }
            "removeGroupMember" -> {
                val user = cmd.user()
                when {
                    group == null -> err("Group not found")
                    me !in group.roles.getValue("admins") && user != me -> err("forbidden")
                    group.roles.values.none { it.remove(user) } -> err("not a member")
                    else -> ok()
                }
            }
            "updateGroupMeta" -> when {
                group == null -> err("Group not found")
                me !in group.roles.getValue("admins") -> err("forbidden")
                else -> {
                    if (cmd.has("name")) group.name = cmd.optString("name")
                    if (cmd.has("description")) group.description = cmd.optString("description")
                    ok()
                }
            }
            "deleteGroup" -> when {
                group == null -> err("Group not found")
                me !in group.roles.getValue("admins") -> err("forbidden")
                else -> {
                    groups.remove(groupId)
                    calls.remove(groupId)
                    ok()
                }
            }
            "read" -> {
                val file = file(cmd.optString("path")) ?: return err("bad path")
                if (!file.isFile) err("not found") else ok().put("content", b64(file.readBytes()))
            }
            "write" -> {
                val file = file(cmd.optString("path")) ?: return err("bad path")
                file.parentFile.mkdirs()
                file.writeBytes(unb64(cmd.optString("content")))
                ok()
            }
            "concat" -> {
                val file = file(cmd.optString("path")) ?: return err("bad path")
                val arr = cmd.optJSONArray("parts") ?: return err("parts are required")
                val parts = (0 until arr.length()).map { file(arr.getString(it)) }
                if (parts.any { it == null || !it.isFile }) return err("missing part")
                file.parentFile.mkdirs()
                file.outputStream().use { out -> parts.forEach { p -> p!!.inputStream().use { it.copyTo(out) } } }
                ok()
            }
            "delete" -> {
                val file = file(cmd.optString("path")) ?: return err("bad path")
                if (file.isFile && file.delete()) ok() else err("not found")
            }
            "resizeImage" -> {
                val image = resizeJpeg(unb64(cmd.optString("image")), cmd.optInt("width"), cmd.optInt("height"))
                    ?: return err("not an image")
                ok().put("image", b64(image))
            }
            "getAllVariables" -> ok().put(".value", variables[cmd.optString("path")] ?: JSONObject())
            "setVariable" -> {
                val path = cmd.optString("path")
                if (!path.contains('/')) return err("path must be <namespace>/<key>")
                variables.getOrPut(path.substringBeforeLast('/')) { JSONObject() }.put(path.substringAfterLast('/'), cmd.opt("value"))
                ok()
            }
            "setAllVariables" -> {
                val value = cmd.optJSONObject("value") ?: return err("value must be an object")
                val ns = variables.getOrPut(cmd.optString("path")) { JSONObject() }
                value.keys().forEach { ns.put(it, value.get(it)) }
                ok()
            }
            "speechToText" -> speechToText(unb64(cmd.optString("audio")), cmd.optString("format"))
            "relay:submit" -> {
                relaySubmissions += listOf("destinationId", "msgUuid", "ttl", "ts", "payload").associateWith { cmd.opt(it) } + ("from" to me)
                ok()
            }
            "chat:notify", "chat:call", "chat:call_cancel", "chat:call_accept", "chat:call_decline", "chat:call_end" -> {
                if (group == null || me !in group.all) return err("not a member of this group")
                callSignal(me, name, groupId, group, cmd)
            }
            "chat:calls" -> {
                if (cmd.user().ifEmpty { me } != me) return err("forbidden")
                val list = JSONArray()
                calls.values.filter { it.state != "ended" && me in (groups[it.groupId]?.all ?: emptySet()) }.forEach {
                    list.put(JSONObject().put("groupId", it.groupId).put("from", it.from).put("roomId", it.roomId)
                        .put("mode", it.mode).put("ts", it.tsSec).put("callId", it.callId).put("state", it.state))
                }
                ok().put("calls", list)
            }
            "chat:call_state" -> {
                val call = calls[groupId] ?: return ok().put("state", "none")
                ok().put("state", call.state).put("callId", call.callId).put("roomId", call.roomId)
            }
            "chat:room_active" -> ok().put("result", calls.values.any { it.roomId == cmd.optString("roomId") && it.state != "ended" })
            "chat:call_token" -> {
                val room = cmd.optString("roomId")
                if (room.isEmpty()) return err("roomId is required")
                val exp = System.currentTimeMillis() / 1000 + 6 * 3600
                val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(tokenKey, "HmacSHA256")) }
                val sig = hex(mac.doFinal("$room|$me|$exp".toByteArray()))
                val claims = JSONObject().put("room", room).put("identity", me).put("exp", exp).put("sig", sig)
                ok().put("url", "livekit://stub").put("token", b64(claims.toString().toByteArray()))
            }
            else -> err("unknown command: $name")
        }
    }

    /** Call state per group and the pushes to the other members, as the push sender would send them. */
    private fun callSignal(me: String, command: String, groupId: String, group: Group, cmd: JSONObject): JSONObject {
        val type = if (command == "chat:notify") "message" else command.removePrefix("chat:")
        val callId = cmd.optString("callId")
        val current = calls[groupId]?.takeIf { it.state != "ended" && (callId.isEmpty() || it.callId == callId) }
        when (command) {
            "chat:call" -> calls[groupId] = Call(groupId, callId, cmd.optString("roomId"), me, cmd.optString("mode"),
                cmd.optString("ts"), System.currentTimeMillis() / 1000, "ringing")
            "chat:call_accept" -> current?.state = "active"
            "chat:call_cancel", "chat:call_end" -> current?.state = "ended"
            "chat:call_decline" -> current?.let { call ->
                call.declined += me
                if (call.state == "ringing" && (group.all - call.from).all { it in call.declined }) call.state = "ended"
            }
        }
        val call = calls[groupId]
        val data = linkedMapOf("type" to type, "groupId" to groupId, "chatName" to cmd.optString("chatName").ifEmpty { group.name }, "from" to me)
        if (command == "chat:notify") data["text"] = cmd.optString("text")
        else if (call != null) {
            data["roomId"] = call.roomId; data["mode"] = call.mode; data["ts"] = call.ts; data["callId"] = call.callId
        }
        for (member in group.all - me) {
            val tokenFile = file("users/${hex(MessageDigest.getInstance("MD5").digest(member.toByteArray())).lowercase()}/fcm_token.json")
            val token = tokenFile?.takeIf { it.isFile }?.let { JSONObject(it.readText()).optString("token") } ?: continue
            if (token.isNotEmpty()) pushes.getOrPut(token) { mutableListOf() } += HashMap(data)
        }
        return ok()
    }

    private fun sessionUser(token: String): String? {
        val session = sessions[token] ?: return null
        if (session.expiresAt > System.currentTimeMillis()) return session.user
        sessions.remove(token)
        return null
    }

    private fun newSession(user: String): String {
        val token = hex(ByteArray(24).also { random.nextBytes(it) })
        sessions[token] = Session(user, System.currentTimeMillis() + sessionTtlMs)
        return token
    }

    private fun setPassword(user: User, password: String) {
        user.salt = ByteArray(16).also { random.nextBytes(it) }
        user.hash = hash(password, user.salt)
    }

    private fun hash(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(password.toCharArray(), salt, 20_000, 256)).encoded

    /** A stored file under the files root; null for a path that leaves it. */
    fun file(path: String): File? {
        val file = File(filesDir, path.trimStart('/')).canonicalFile
        return file.takeIf { path.isNotBlank() && it.path.startsWith(filesDir.path + File.separator) }
    }

    /** Scales the image to fit in width×height (never up) and encodes it as JPEG. */
    private fun resizeJpeg(bytes: ByteArray, width: Int, height: Int): ByteArray? {
        val src = ImageIO.read(ByteArrayInputStream(bytes)) ?: return null
        if (width <= 0 || height <= 0) return null
        val scale = minOf(width.toDouble() / src.width, height.toDouble() / src.height, 1.0)
        val w = maxOf(1, Math.round(src.width * scale).toInt())
        val h = maxOf(1, Math.round(src.height * scale).toInt())
        val out = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        out.createGraphics().apply {
            setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            color = java.awt.Color.WHITE
            fillRect(0, 0, w, h)
            drawImage(src, 0, 0, w, h, null)
            dispose()
        }
        return ByteArrayOutputStream().also { ImageIO.write(out, "jpg", it) }.toByteArray()
    }

    /** ffmpeg makes 16 kHz mono WAV of the audio (its container named by [format]); pocketsphinx's words for it. */
    private fun speechToText(audio: ByteArray, format: String): JSONObject {
        val input = File.createTempFile("speech", ".$format")
        val wav = File.createTempFile("speech", ".wav")
        try {
            input.writeBytes(audio)
            if (run("ffmpeg", "-nostdin", "-loglevel", "error", "-y", "-i", input.path, "-ar", "16000", "-ac", "1", wav.path) == null) {
                return err("the audio could not be decoded")
            }
            val heard = run("pocketsphinx_continuous", "-infile", wav.path, "-logfn", "/dev/null") ?: return err("speech-to-text failed")
            return ok().put("text", heard.lines().filter { it.isNotBlank() }.joinToString(" ") { it.trim() })
        } finally {
            input.delete()
            wav.delete()
        }
    }

    /** What [command] printed, or null when it failed. */
    private fun run(vararg command: String): String? {
        val process = ProcessBuilder(*command).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val out = process.inputStream.bufferedReader().readText()
        return out.takeIf { process.waitFor() == 0 }
    }

    private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)
    private fun unb64(text: String) = Base64.getMimeDecoder().decode(text)
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
}
