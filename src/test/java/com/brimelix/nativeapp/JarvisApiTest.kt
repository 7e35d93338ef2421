package com.brimelix.nativeapp

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class JarvisApiTest {
    @Test fun sessionSurvivesRestart() {
        val ctx = RuntimeEnvironment.getApplication()
        val saved = ctx.getSharedPreferences("jarvis", Context.MODE_PRIVATE)
        saved.edit().putString("session_cookie", "session=earlier").commit()
        JarvisApi.attach(ctx)
        assertEquals("session=earlier", JarvisApi.cookie)
        assertTrue(JarvisApi.hasSavedSession())

        saved.edit().putString("session_cookie", "").commit()
        JarvisApi.attach(ctx)
        assertEquals("session=earlier", JarvisApi.cookie)

        saved.edit().putString("session_cookie", "session=earlier").commit()
        JarvisApi.clearSession()
        assertNull(JarvisApi.cookie)
        assertNull(saved.getString("session_cookie", null))
        assertFalse(JarvisApi.hasSavedSession())
    }
}
