package ru.zenrezo.mobile.service

import android.content.Intent
import android.os.Process
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.security.Permission
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowProcess
import ru.zenrezo.mobile.ZediApplication
import ru.zenrezo.mobile.stubs.ZediServerStandIn
import ru.zenrezo.mobile.ui.CrashSupportActivity
import ru.zenrezo.mobile.util.ZediPrefs

@RunWith(RobolectricTestRunner::class)
class CrashSupportTest {
    @get:Rule val tmp = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication() as ZediApplication
    private val savedHandler = Thread.getDefaultUncaughtExceptionHandler()
    private var server: ZediServerStandIn? = null

    @After
    fun tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(savedHandler)
        server?.stop()
        System.clearProperty("zedi.server")
    }

    /**
     * The handler ends the process with exitProcess(10) after starting the crash screen, which would
     * end this JVM. For the length of one call a security manager (still allowed on Java 17) refuses
     * only the exit: exitProcess then throws, the handler's own catch takes it and falls through to
     * the previous handler, as it does for a failed launch. Everything before the exit runs as is;
     * Robolectric records Process.killProcess instead of sending the signal.
     */
    @Suppress("DEPRECATION")
    private fun crash(handler: Thread.UncaughtExceptionHandler, e: Throwable): List<Int> {
        val exits = mutableListOf<Int>()
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) {
                exits += status
                throw SecurityException("exit $status refused by the test")
            }
        })
        try {
            handler.uncaughtException(Thread.currentThread(), e)
        } finally {
            System.setSecurityManager(null)
        }
        return exits
    }

    @Test
    fun uncaughtExceptionSavesSummaryAndOpensCrashScreenOncePer20s() {
        val passedOn = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, t -> passedOn += t }
        app.onCreate()
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!

        val boom = IllegalStateException("  boom  ")
        assertEquals(listOf(10), crash(handler, boom))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(CrashSupportActivity::class.java.name, started.component!!.className)
        assertEquals("Произошла непредвиденная ошибка: boom", started.getStringExtra(CrashSupportActivity.EXTRA_ERROR_SUMMARY))
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, started.flags)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        assertTrue(System.currentTimeMillis() - ZediPrefs.getLastCrashScreenEpochMs(app) < 5_000)
        // Reached here only because the test refused the exit.
        assertEquals(listOf<Throwable>(boom), passedOn)

        // A second crash within 20 s: the summary is saved, no screen, no exit, the previous handler gets it.
        ShadowProcess.clearKilledProcesses()
        val again = RuntimeException()
        assertEquals(emptyList<Int>(), crash(handler, again))
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(ShadowProcess.wasKilled(Process.myPid()))
        assertEquals(listOf(boom, again), passedOn)
        assertEquals("Произошла непредвиденная ошибка: RuntimeException", ZediPrefs.consumePendingCrashSummary(app))

        // In the crash screen's own process the handler is left as it was.
        org.robolectric.shadows.ShadowApplication.setProcessName("ru.zenrezo.mobile:crash_support")
        app.onCreate()
        assertSame(handler, Thread.getDefaultUncaughtExceptionHandler())
    }

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun crashScreenShowsSummaryAndUploadedCode() {
        ShadowEnvironment.addExternalDir("sdcard")
        val s = ZediServerStandIn(tmp.newFolder("server")).start().also { server = it }
        System.setProperty("zedi.server", s.baseUrl)
        ZediPrefs.savePendingCrashSummary(app, "Произошла непредвиденная ошибка: boom")

        val activity = Robolectric.buildActivity(CrashSupportActivity::class.java).setup().get()
        val view = activity.window.decorView
        assertTrue(texts(view).contains("Произошла непредвиденная ошибка: boom"))
        var shown = ""
        for (i in 0 until 100) {
            ShadowLooper.idleMainLooper()
            shown = texts(view).firstOrNull { it.startsWith("Код диагностики") }.orEmpty()
            if (shown.isNotEmpty()) break
            Thread.sleep(100)
        }
        assertEquals("Код диагностики отправлен: ${s.reportIds().single()}", shown)
        assertEquals("[АВТО-ОТЧЁТ СБОЯ ANDROID] Произошла непредвиденная ошибка: boom", s.logs().single().getString("status"))
        // The stored summary was taken, so the next start has nothing to show and closes.
        val empty = Robolectric.buildActivity(CrashSupportActivity::class.java).setup().get()
        assertTrue(empty.isFinishing)
    }
}
