package ru.zenrezo.mobile

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import ru.zenrezo.mobile.stubs.ZediServerStandIn
import ru.zenrezo.mobile.ui.MainActivity

/**
 * The start example, not part of the test suite: does the launcher's part under Robolectric. It
 * starts the ZEDI server stand-in on loopback, points the app at it (`zedi.server`), starts
 * MainActivity through the launcher intent, waits for the server check and saves the main screen
 * as target/zedi-main-screen.png.
 *
 *     mvn -B test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    @Test
    fun start() {
        ShadowEnvironment.addExternalDir("emulated0")
        ZediServerStandIn(Files.createTempDirectory("zedi-server").toFile()).start().use { server ->
            System.setProperty("zedi.server", server.baseUrl)
            val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
            val deadline = System.currentTimeMillis() + 20_000
            while (!activity.serverBadgeTv.text.contains("онлайн") && System.currentTimeMillis() < deadline) {
                Thread.sleep(100)
                ShadowLooper.idleMainLooper()
            }
            repeat(30) { Thread.sleep(50); ShadowLooper.idleMainLooper() }
            println("Server badge: ${activity.serverBadgeTv.text}")
            val root = activity.window.decorView
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 2400)
            val bitmap = Bitmap.createBitmap(1080, 2400, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val png = File("target/zedi-main-screen.png").absoluteFile
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Main screen saved to $png")
            assertTrue(activity.serverBadgeTv.text.contains("онлайн"))
            System.clearProperty("zedi.server")
        }
    }
}
