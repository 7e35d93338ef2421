/*
 * Tests JarvisApi end to end against the in-memory backend from stubs, run under Robolectric so
 * SharedPreferences work. The companion object starts that backend on a free local port once per
 * class and points the jarvis.base system property at it. JarvisApi keeps its cookie as shared
 * state, so every test starts signed out and then logs in itself where it needs a session. The
 * streaming test stops the shared backend and restarts it on the same port, so the base URL stays
 * valid for the tests that follow.
 */
package com.brimelix.nativeapp

import android.content.Context
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.startBackend
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class JarvisApiTest {
    companion object {
        /**
         * The only credentials the backend accepts, so demo/secret is the single valid login.
         */
        val accounts = mapOf("demo" to "secret")
        /**
         * Port 0 lets the system pick a free port; var because streaming() replaces the server
         * after stopping it.
         */
        var backend = startBackend(0, accounts)
        /**
         * The property is set as a side effect of computing base, once, when the companion is
         * first used.
         */
        val base = "http://127.0.0.1:${backend.address.port}".also { System.setProperty("jarvis.base", it) }
    }

    /**
     * JarvisApi's cookie outlives each test, so it is reset here to keep the tests independent.
     */
    @Before fun signedOut() { JarvisApi.cookie = null }

    /**
     * Simulates an app restart by re-running attach against the stored "jarvis" preferences.
     */
    @Test fun sessionSurvivesRestart() {
        val ctx = RuntimeEnvironment.getApplication()
        val saved = ctx.getSharedPreferences("jarvis", Context.MODE_PRIVATE)
        saved.edit().putString("session_cookie", "session=earlier").commit()
        JarvisApi.attach(ctx)
        assertEquals("session=earlier", JarvisApi.cookie)
        assertTrue(JarvisApi.hasSavedSession())

        // An empty stored value is expected to leave the cookie already held unchanged, not to
        // clear it.
        saved.edit().putString("session_cookie", "").commit()
        JarvisApi.attach(ctx)
        assertEquals("session=earlier", JarvisApi.cookie)

        // A real login must persist its new cookie, which attach then brings back after the
        // in-memory copy is dropped.
        assertTrue(JarvisApi.login("demo", "secret"))
        val issued = JarvisApi.cookie
        JarvisApi.cookie = null
        JarvisApi.attach(ctx)
        assertEquals(issued, JarvisApi.cookie)

        // clearSession must wipe the preference entry as well as the in-memory cookie.
        JarvisApi.clearSession()
        assertNull(JarvisApi.cookie)
        assertNull(saved.getString("session_cookie", null))
        assertFalse(JarvisApi.hasSavedSession())
    }

    @Test fun login() {
        assertTrue(JarvisApi.login("demo", "secret"))
        // The backend issues a UUID token, whose hex digits and hyphens match this pattern.
        assertTrue(JarvisApi.cookie!!.matches(Regex("session=[-0-9a-f]+")))
        // Logging in again must replace only the session pair and keep other cookies such as a=1
        // in place.
        JarvisApi.cookie = "a=1; session=old"
        assertTrue(JarvisApi.login("demo", "secret"))
        assertTrue(JarvisApi.cookie!!.matches(Regex("a=1; session=[-0-9a-f]+")))
        assertFalse(JarvisApi.cookie!!.contains("old"))

        JarvisApi.cookie = null
        assertFalse(JarvisApi.login("demo", "wrong"))
        assertNull(JarvisApi.cookie)
        // A stale session cookie must not turn a rejected login into success.
        JarvisApi.cookie = "session=stale"
        assertFalse(JarvisApi.login("demo", "wrong"))
    }

    @Test fun requests() {
        // Without a cookie the backend answers 401 with a plain-text body.
        assertEquals(401 to "Nicht angemeldet", JarvisApi.get("/api/me").let { it.first to String(it.second) })
        val loc = mutableListOf<String>()
        // A failed login redirects with msg and type in the query; loc should get exactly that one
        // target, which parseLocMsg decodes into a (message, type) pair.
        JarvisApi.postForm("/login", mapOf("user" to "demo", "pw" to "wrong"), loc)
        assertEquals("Falscher Benutzer oder Passwort" to "error", JarvisApi.parseLocMsg(loc.single()))
        assertEquals("" to "", JarvisApi.parseLocMsg(null))

        JarvisApi.login("demo", "secret")
        val (code, me) = JarvisApi.get("/api/me")
        assertEquals(200, code)
        assertEquals("demo", JSONObject(String(me)).getString("user"))
    }

    @Test fun postJson() {
        JarvisApi.login("demo", "secret")
        val (code, body) = JarvisApi.postJson("/api/chat", """{"message":"Hallo Jarvis"}""")
        assertEquals(200, code)
        assertEquals("Echo: Hallo Jarvis", JSONObject(String(body)).getString("reply"))
    }

    /**
     * Blocks until the done or error callback fires, failing after 20 seconds, and returns the
     * deltas received plus any error.
     */
    private fun stream(message: String): Pair<List<String>, String?> {
        val words = mutableListOf<String>()
        var error: String? = null
        val end = CountDownLatch(1)
        JarvisApi.postJsonStream("/api/chat/stream", JSONObject().put("message", message).toString(),
            { words += JSONObject(it).getString("delta") }, { end.countDown() }, { error = it; end.countDown() })
        assertTrue(end.await(20, TimeUnit.SECONDS))
        return words to error
    }

    @Test fun streaming() {
        JarvisApi.login("demo", "secret")
        // The backend splits on runs of whitespace, so the double space still gives three deltas.
        assertEquals(listOf("eins", "zwei", "drei") to null, stream("eins zwei  drei"))
        JarvisApi.cookie = null
        // The JDK's HttpURLConnection gives no error body for a 401 to a streamed POST.
        val (none, error) = stream("eins")
        assertTrue(none.isEmpty() && error!!.startsWith("HTTP 401: "))

        // With the server down the error callback must still fire; finally restarts it on the same
        // port so base stays valid for later tests.
        backend.stop(0)
        try {
            assertNotNull(stream("eins").second)
        } finally {
            backend = startBackend(backend.address.port, accounts)
        }
    }

    @Test fun voice() {
        JarvisApi.login("demo", "secret")
        // A 44-byte header plus 16000 bytes of silent 16-bit mono PCM at 16 kHz: a byte rate of
        // 32000 gives 16000 / 32000 = 0.5 seconds.
        val pcm = 16000
        val wav = ByteBuffer.allocate(44 + pcm).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + pcm).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(16000).putInt(32000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(pcm).array()
        val (code, body) = JarvisApi.postWav("/api/voice", wav)
        assertEquals(200, code)
        val answer = JSONObject(String(body))
        // bytes counts the whole upload including its header: 44 + 16000 = 16044.
        assertEquals(44 + pcm, answer.getInt("bytes"))
        assertEquals(16000, answer.getInt("sampleRate"))
        assertEquals(0.5, answer.getDouble("seconds"), 1e-9)
    }

    @Test fun absolute() {
        // Relative paths get base prepended, and absolute URLs pass through unchanged.
        assertEquals("$base/img/a.png", JarvisApi.absolute("/img/a.png"))
        assertEquals("https://cdn.example/a.png", JarvisApi.absolute("https://cdn.example/a.png"))
    }
}
