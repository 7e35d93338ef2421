/*
 * Stand-in for the JARVIS backend, a server outside this project: serves only what JarvisApi's
 * calls need, on the JDK's HTTP server. Accounts come from the command line; sessions live in
 * memory; chat replies echo the message (no language model) and voice answers describe the WAV
 * upload (no speech recognition).
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** Usage: port user:pw [user:pw ...]; port 0 takes a free one. */
fun main(args: Array<String>) {
    val accounts = args.drop(1).associate { it.substringBefore(":") to it.substringAfter(":") }
    println("JARVIS backend stand-in on port " + startBackend(args[0].toInt(), accounts).address.port)
}

fun startBackend(port: Int, accounts: Map<String, String>): HttpServer {
    val sessions = ConcurrentHashMap<String, String>()
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/") { ex -> ex.use { handle(it, accounts, sessions) } }
    server.start()
    return server
}

private fun handle(ex: HttpExchange, accounts: Map<String, String>, sessions: MutableMap<String, String>) {
    val body = ex.requestBody.readBytes()
    val path = ex.requestURI.path
    if (ex.requestMethod == "POST" && path == "/login") {
        val form = String(body).split("&").associate {
            val kv = it.split("=", limit = 2).map { s -> URLDecoder.decode(s, "UTF-8") }
            kv[0] to kv.getOrElse(1) { "" }
        }
        val user = form["user"]
        if (user != null && accounts[user] == form["pw"]) {
            val token = UUID.randomUUID().toString()
            sessions[token] = user
            ex.responseHeaders.add("Set-Cookie", "session=$token; Path=/; HttpOnly")
            ex.responseHeaders.add("Location", "/")
        } else {
            val msg = URLEncoder.encode("Falscher Benutzer oder Passwort", "UTF-8")
            ex.responseHeaders.add("Location", "/login?msg=$msg&type=error")
        }
        return send(ex, 302, "")
    }
    val user = ex.requestHeaders.getFirst("Cookie")?.split(";")?.map { it.trim() }
        ?.firstOrNull { it.startsWith("session=") }?.let { sessions[it.substringAfter("=")] }
        ?: return send(ex, 401, "Nicht angemeldet")
    when (path) {
        "/api/me" -> send(ex, 200, JSONObject().put("user", user).toString(), "application/json")
        "/api/chat" -> send(ex, 200, JSONObject().put("reply", "Echo: " + message(body)).toString(), "application/json")
        "/api/chat/stream" -> {
            ex.responseHeaders.add("Content-Type", "text/event-stream")
            ex.sendResponseHeaders(200, 0)
            for (word in message(body).split(Regex("\\s+")).filter { it.isNotEmpty() }) {
                ex.responseBody.write("data: ${JSONObject().put("delta", word)}\n\n".toByteArray())
                ex.responseBody.flush()
            }
            ex.responseBody.write("data: [DONE]\n\n".toByteArray())
        }
        "/api/voice" -> voice(ex, body)
        else -> send(ex, 404, "Nicht gefunden")
    }
}

private fun message(body: ByteArray) = JSONObject(String(body)).getString("message")

/** Finds the multipart part named audio and answers with what its WAV header says. */
private fun voice(ex: HttpExchange, body: ByteArray) {
    val boundary = ex.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")
    val raw = String(body, Charsets.ISO_8859_1)
    val part = if (boundary.isNullOrEmpty()) null else raw.split("--$boundary")
        .firstOrNull { it.substringBefore("\r\n\r\n").contains("name=\"audio\"") }
    if (part == null || !part.contains("\r\n\r\n")) return send(ex, 400, "Kein Teil audio")
    val filename = Regex("filename=\"([^\"]*)\"").find(part.substringBefore("\r\n\r\n"))?.groupValues?.get(1)
    val wav = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
    val le = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
    if (wav.size < 12 || String(wav, 0, 4, Charsets.ISO_8859_1) != "RIFF" ||
        String(wav, 8, 4, Charsets.ISO_8859_1) != "WAVE") return send(ex, 400, "Kein WAV")
    var channels = 0; var rate = 0; var byteRate = 0; var dataBytes = 0
    var pos = 12
    while (pos + 8 <= wav.size) {
        val size = le.getInt(pos + 4)
        when (String(wav, pos, 4, Charsets.ISO_8859_1)) {
            "fmt " -> { channels = le.getShort(pos + 10).toInt(); rate = le.getInt(pos + 12); byteRate = le.getInt(pos + 16) }
            "data" -> dataBytes = minOf(size, wav.size - pos - 8)
        }
        pos += 8 + size + (size and 1)
    }
    if (byteRate <= 0) return send(ex, 400, "Kein fmt-Block")
    val answer = JSONObject().put("filename", filename).put("bytes", wav.size).put("sampleRate", rate)
        .put("channels", channels).put("seconds", dataBytes.toDouble() / byteRate)
    send(ex, 200, answer.toString(), "application/json")
}

private fun send(ex: HttpExchange, code: Int, text: String, type: String = "text/plain; charset=utf-8") {
    val bytes = text.toByteArray()
    ex.responseHeaders.add("Content-Type", type)
    ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    ex.responseBody.write(bytes)
}
