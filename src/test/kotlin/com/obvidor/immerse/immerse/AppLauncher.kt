package com.obvidor.immerse.immerse

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.navigation.findNavController
import com.obvidor.immerse.immerse.feature.app.AppActivity
import com.obvidor.immerse.stubs.FirmwareServer
import com.obvidor.immerse.stubs.HeadsetStandIn
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README "Start"), not a test: starts the app under Robolectric with the
 * headset stand-in and the firmware server stand-in (serving version 2.4.0 from
 * target/firmware-server/), lets it connect, opens each screen through the navigation panel, switches the
 * headset off and on again (Retry), and writes a screenshot of each screen to target/screenshots/.
 * It is left out of the normal test run.
 *   mvn -q test-compile exec:exec@launch   (main() below, via JUnitCore, forked JVM)
 *   mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppLauncher {

    private lateinit var activity: Activity

    private fun destination() = activity.findNavController(R.id.navHostContainer).currentDestination?.id

    @Test
    fun run() {
        val headset = HeadsetStandIn()
        val server = FirmwareServer(FirmwareServer.writeFirmware(File("target/firmware-server"), "2.4.0"))
        GlobalContext.get().setProperty("firmware_base_url", server.baseUrl)
        println("[launcher] firmware server at ${server.baseUrl}")
        val controller = Robolectric.buildActivity(AppActivity::class.java).setup()
        activity = controller.get()
        // The battery text turns visible only after the headset is connected, so it serves as the
        // connection signal.
        idleUntil { activity.findViewById<View>(R.id.batteryLevelIndicatorText).visibility == View.VISIBLE }
        println("[launcher] connected, headset battery " +
            activity.findViewById<TextView>(R.id.batteryLevelIndicatorText).text)
        settle(1500)
        screenshot("1-control")

        // The null name returns to the control screen without a screenshot, so the disconnect step
        // starts from there.
        listOf(R.id.equalizerTxt to "2-equalizer", R.id.settingTxt to "3-settings", R.id.debugTxt to "4-debug",
            R.id.controlsTxt to null).forEach { (entry, name) ->
            activity.findViewById<View>(R.id.toolbarBtn).performClick()
            settle(600)
            activity.findViewById<View>(entry).performClick()
            settle(1500)
            if (name != null) screenshot(name)
        }

        // Losing the headset should bring the app to the no-connection screen.
        headset.goAway()
        idleUntil { destination() == R.id.noBlConnectFragment }
        settle(600)
        screenshot("5-no-connection")

        // The headset comes back before Retry, so the retry finds it.
        headset.comeBack()
        settle(600)
        activity.findViewById<View>(R.id.b_retry_connection).performClick()
        idleUntil { destination() == R.id.controlFragment }
        settle(1500)
        screenshot("6-control-after-retry")

        // The activity is torn down before the server closes, so no request is left waiting on a
        // closed server.
        controller.pause().stop().destroy()
        server.close()
        println("[launcher] done")
    }

    /**
     * Lets the app run for [millis] of real time, drawing frames: MotionLayout animates inside
     * draw(), timed by System.nanoTime, and only on a full-size canvas.
     */
    private fun settle(millis: Long) {
        val root = activity.window.decorView
        // The decor view must already be laid out, since createBitmap throws on a zero width or
        // height.
        val frame = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // For example, 1500 ms gives 75 frames, and under 20 ms gives none.
        repeat((millis / 20).toInt()) {
            Thread.sleep(20)
            // The looper clock advances by the same 20 ms as the real sleep, keeping both clocks
            // in step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            root.draw(Canvas(frame))
        }
    }

    private fun screenshot(name: String) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screenshots/launch-$name.png")
        // Creates target/screenshots/ if it does not exist yet.
        file.parentFile!!.mkdirs()
        // PNG is lossless, so the quality of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[launcher] screenshot: ${file.absolutePath}")
    }
}

/**
 * Runs the class through JUnitCore, so a plain exec goal can start it outside the test phase.
 */
fun main() {
    val result = JUnitCore.runClasses(AppLauncher::class.java)
    result.failures.forEach { println(it.trace) }
    println("launcher: ${result.runCount} run, ${result.failureCount} failed")
    // Robolectric leaves non-daemon threads behind: exit explicitly
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
