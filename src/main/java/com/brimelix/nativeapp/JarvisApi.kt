/*
 * Wraps HTTP calls to a backend that keeps its login state in a session cookie, in the way a
 * browser does. attach loads any saved cookie from SharedPreferences. request then sends that
 * cookie, records Location headers, and takes the session value from each Set-Cookie header back
 * into memory and into storage. The form, JSON and multipart helpers only build bodies for
 * request. postJsonStream reads the shared cookie from its own thread. Without a prior attach,
 * prefs stays null, so saving and clearing only affect memory.
 */
package com.brimelix.nativeapp

import android.content.Context
import android.content.SharedPreferences
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder

/** JARVIS Backend über HTTP(S) mit Session-Cookie (wie der Browser). */
object JarvisApi {
    val BASE: String = System.getProperty("jarvis.base") ?: "https://jarvis-backend.example"
    /**
     * Holds the whole Cookie header value, possibly several "; "-separated pairs. Only the session
     * pair is replaced by request. It is volatile because the streaming thread reads it.
     */
    @Volatile var cookie: String? = null
    /**
     * Stays null until attach. Every use goes through safe calls, so before attach persistence
     * silently does nothing.
     */
    private var prefs: SharedPreferences? = null

    /** Session aus dem Gerätespeicher laden (überlebt App-Neustart). */
    fun attach(ctx: Context) {
        // Only the first Context passed in is kept; later calls reuse the same preferences.
        if (prefs == null) prefs = ctx.getSharedPreferences("jarvis", Context.MODE_PRIVATE)
        val c = prefs?.getString("session_cookie", null)
        // A missing or empty saved value leaves any in-memory cookie unchanged.
        if (!c.isNullOrEmpty()) cookie = c
    }
    /**
     * Checks the stored value, not the in-memory cookie, and is false before attach.
     */
    fun hasSavedSession(): Boolean = !prefs?.getString("session_cookie", null).isNullOrEmpty()
    private fun saveCookie() {
        try { prefs?.edit()?.putString("session_cookie", cookie)?.apply() } catch (_: Exception) {}
    }
    fun clearSession() { cookie = null; try { prefs?.edit()?.remove("session_cookie")?.apply() } catch (_: Exception) {} }

    /** Eine Anfrage; folgt Redirects NICHT, liest Session-Cookie aus Set-Cookie. */
    fun request(method: String, path: String, body: ByteArray?, contentType: String?,
                loc: MutableList<String>? = null): Pair<Int, ByteArray> {
        val conn = URL(BASE + path).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = 15000
        conn.readTimeout = 150000
        // Redirects stay unfollowed so the caller can read Location and this response's
        // Set-Cookie. login depends on this to see 302/303.
        conn.instanceFollowRedirects = false
        cookie?.let { conn.setRequestProperty("Cookie", it) }
        if (contentType != null) conn.setRequestProperty("Content-Type", contentType)
        if (body != null) {
            conn.doOutput = true
            conn.setFixedLengthStreamingMode(body.size)
            conn.outputStream.use { it.write(body) }
        }
        // Reading responseCode sends the request and reads headers, and it throws on connect
        // failure.
        val code = conn.responseCode
        try { // Redirect-Ziel mitnehmen (z. B. Fehlermeldungen in der URL)
            // Every Location value is appended to loc, when loc is given.
            conn.headerFields?.forEach { (k, vs) ->
                if (k != null && k.equals("Location", true)) vs.forEach { loc?.add(it) }
            }
        } catch (_: Exception) {}
        // Session-Cookie aus Set-Cookie übernehmen
        try {
            conn.headerFields?.forEach { (k, vs) ->
                if (k != null && k.equals("Set-Cookie", true)) {
                    vs.forEach { cv ->
                        val part = cv.split(";").map { it.trim() }.firstOrNull()
                        if (part != null && part.startsWith("session=", true)) {
                            // Splits at the first "=", so any later "=" stays in the value.
                            val newSess = part.substringAfter("=")
                            // existierendes Cookie aktualisieren statt reinzuhängen
                            val prev = cookie?.split(";")?.map { it.trim() }?.filter { !it.startsWith("session=", true) } ?: emptyList()
                            cookie = (prev + "session=$newSess").joinToString("; ")
                            saveCookie()
                        }
                    }
                }
            }
        } catch (_: Exception) {}
        // A non-2xx status returns the error body; a missing or unreadable error body gives an empty
        // array. Connect errors and a failed read of a 2xx body throw.
        val bytes = try {
            (if (code in 200..299) conn.inputStream else conn.errorStream)?.readBytes() ?: ByteArray(0)
        } catch (e: Exception) { if (code in 200..299) throw e else ByteArray(0) }
        conn.disconnect()
        return code to bytes
    }

    fun get(path: String) = request("GET", path, null, null)

    fun postForm(path: String, fields: Map<String, String>, loc: MutableList<String>? = null): Pair<Int, ByteArray> {
        // URLEncoder turns a space into "+", so user "a b" gives "user=a+b&pw=...".
        val body = fields.entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }.toByteArray()
        return request("POST", path, body, "application/x-www-form-urlencoded", loc)
    }

    fun postJson(path: String, json: String): Pair<Int, ByteArray> =
        request("POST", path, json.toByteArray(), "application/json")

    /** Streamt eine Antwort (SSE, data:-Zeilen), vereinheitlicht event/done/error. */
    fun postJsonStream(path: String, json: String,
                       onEvent: (String) -> Unit, onDone: () -> Unit, onError: (String) -> Unit) {
        // The callbacks run on this new thread, not on the caller's thread, so UI work in them
        // needs its own hand-off.
        Thread {
            try {
                val conn = URL(BASE + path).openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.connectTimeout = 15000
                // The read timeout is twice that of request (300 s vs 150 s), allowing long pauses
                // between events.
                conn.readTimeout = 300000
                conn.instanceFollowRedirects = false
                // Unlike request, this sends the cookie but never takes a new session from the
                // response.
                cookie?.let { conn.setRequestProperty("Cookie", it) }
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput = true
                val body = json.toByteArray()
                conn.setFixedLengthStreamingMode(body.size)
                conn.outputStream.use { it.write(body) }
                val code = conn.responseCode
                if (code in 200..299) {
                    conn.inputStream.bufferedReader().use { r ->
                        var line: String?
                        while (r.readLine().also { line = it } != null) {
                            // For example, "data: {\"t\":1}" yields "{\"t\":1}". The text after
                            // the first colon is trimmed, and lines without the prefix are
                            // skipped.
                            val l = line!!.trim()
                            if (l.startsWith("data:")) {
                                val d = l.substringAfter(":").trim()
                                if (d == "[DONE]") break  // sofort beenden statt auf Socket-Schließen zu warten
                                if (d.isNotEmpty()) onEvent(d)
                            }
                        }
                    }
                    // Reached both after [DONE] and when the server simply closes the stream.
                    onDone()
                } else {
                    val err = conn.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
                    // Only the first 200 characters of the error body are passed on.
                    onError("HTTP $code: ${err.take(200)}")
                }
            } catch (e: Exception) { onError(e.message ?: "Fehler") }
        }.start()
    }
    fun postWav(path: String, wav: ByteArray): Pair<Int, ByteArray> {
        // The boundary varies with the current time in milliseconds.
        val boundary = "----JarvisNative${System.currentTimeMillis()}"
        val out = ByteArrayOutputStream()
        out.write("--$boundary\r\n".toByteArray())
        out.write("Content-Disposition: form-data; name=\"audio\"; filename=\"voice.wav\"\r\n".toByteArray())
        out.write("Content-Type: audio/wav\r\n\r\n".toByteArray())
        out.write(wav)
        out.write("\r\n--$boundary--\r\n".toByteArray())
        return request("POST", path, out.toByteArray(), "multipart/form-data; boundary=$boundary")
    }

    fun login(user: String, pw: String): Boolean {
        // Kept to compare by reference after the request.
        val before = cookie
        val (code, _) = postForm("/login", mapOf("user" to user, "pw" to pw))
        // Success needs a session cookie set by this response (request() then assigns a new string,
        // so an older session held before does not count) and a status of 200, 302 or 303.
        return cookie !== before && cookie?.contains("session=", true) == true && (code == 302 || code == 303 || code == 200)
    }

    /**
     * "/x" becomes BASE + "/x". Any string starting with "http" is returned unchanged.
     */
    fun absolute(url: String): String =
        if (url.startsWith("http")) url else BASE + url

    /** Liest ?msg= und ?type= aus dem Redirect-Ziel. */
    fun parseLocMsg(loc: String?): Pair<String, String> {
        if (loc == null) return "" to ""
        var msg = ""; var typ = ""
        // For example, "/login?msg=Bad%20pw&type=error" gives ("Bad pw", "error"). Without "?",
        // the single empty part is skipped, and a later duplicate key overwrites an earlier one.
        for (p in loc.substringAfter("?", "").split("&")) {
            val kv = p.split("=", limit = 2)
            if (kv.size == 2) {
                // A value that fails to decode is kept as the raw text.
                val v = try { URLDecoder.decode(kv[1], "UTF-8") } catch (_: Exception) { kv[1] }
                when (kv[0]) { "msg" -> msg = v; "type" -> typ = v }
            }
        }
        return msg to typ
    }
}
