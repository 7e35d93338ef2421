/*
 * Example: what one of the app's screens does with JarvisApi, against the backend that the
 * system property jarvis.base names (see README). Arguments: user password message wav-file.
 */
package example

import com.brimelix.nativeapp.JarvisApi
import org.json.JSONObject
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    val (user, pw, message, wavPath) = args
    if (!JarvisApi.login(user, pw)) {
        val loc = mutableListOf<String>()
        JarvisApi.postForm("/login", mapOf("user" to user, "pw" to pw), loc)
        println("Anmeldung fehlgeschlagen: " + JarvisApi.parseLocMsg(loc.firstOrNull()).first)
        exitProcess(1)
    }
    println("Benutzer: " + JSONObject(String(JarvisApi.get("/api/me").second)).getString("user"))
    val json = JSONObject().put("message", message).toString()
    println("Antwort: " + JSONObject(String(JarvisApi.postJson("/api/chat", json).second)).getString("reply"))
    print("Stream:")
    val end = CountDownLatch(1)
    JarvisApi.postJsonStream("/api/chat/stream", json, { print(" " + JSONObject(it).getString("delta")) },
        { println(); end.countDown() }, { println(" Fehler: $it"); end.countDown() })
    end.await()
    println("Sprache: " + String(JarvisApi.postWav("/api/voice", File(wavPath).readBytes()).second))
    JarvisApi.clearSession()
}
