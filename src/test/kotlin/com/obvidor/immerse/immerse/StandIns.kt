package com.obvidor.immerse.immerse

import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.navigation.findNavController
import com.obvidor.immerse.immerse.feature.app.AppActivity
import com.obvidor.immerse.immerse.zentanex.firmware.FirmwareService
import com.obvidor.immerse.immerse.zentanex.headset.HeadsetManager
import com.obvidor.immerse.stubs.FirmwareServer
import com.obvidor.immerse.stubs.HeadsetStandIn
import java.nio.file.Files
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app as the README's start runs it, with both stand-ins: the headset, and the firmware server
 * serving [serverVersion] from a temporary folder, which the app's firmware_base_url points at.
 * The phone's battery is at [phoneBattery] %. Started connected to the headset.
 */
class StandIns(serverVersion: String = "2.4.0", phoneBattery: Int = 80) : AutoCloseable {
    val app = RuntimeEnvironment.getApplication()
    val server = FirmwareServer(FirmwareServer.writeFirmware(Files.createTempDirectory("firmware").toFile(), serverVersion))
    val headset = HeadsetStandIn()
    val headsetManager: HeadsetManager = GlobalContext.get().get()

    /**
     * Init blocks and property initialisers run in declaration order. The server URL and the phone
     * battery are therefore set before the activity is built below, and the app reads them on
     * start.
     */
    init {
        GlobalContext.get().setProperty("firmware_base_url", server.baseUrl)
        // Sent before the activity exists. The broadcast is sticky, so receivers registered later
        // still get this level.
        phoneBattery(phoneBattery)
    }

    val controller = Robolectric.buildActivity(AppActivity::class.java).setup()
    val activity: AppActivity = controller.get()

    /**
     * Runs after the activity is set up, so a StandIns is only returned once connected.
     */
    init {
        idleUntil { connected() }
    }

    /** Connected, and the app knows the headset's running firmware set. */
    fun connected() = headsetManager.connectedState.value == HeadsetManager.State.CONNECTED &&
        headsetManager.currentAppSet == headset.firmware.currentSet

    /**
     * After the headset has restarted into its new firmware set (an update's end), the user
     * reconnects: the control screen sends them to the no-connection screen, where they retry.
     */
    fun reconnect() {
        // The headset's restart must first show up as a lost connection. Navigating before that
        // would leave nothing to retry.
        idleUntil { headsetManager.connectedState.value == HeadsetManager.State.FAILED_CONNECTION }
        open(R.id.controlsTxt)
        val navController = activity.findNavController(R.id.navHostContainer)
        // Retry only once the headset answers again; a retry before that would fail.
        idleUntil { navController.currentDestination?.id == R.id.noBlConnectFragment && headset.present }
        activity.findViewById<View>(R.id.b_retry_connection).performClick()
        idleUntil { connected() }
    }

    fun phoneBattery(percent: Int) {
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, percent))
        // Delivers the broadcast to receivers already registered before returning.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Opens a screen through the navigation panel. */
    fun open(entry: Int) {
        // The panel is opened first; the entry is only reachable inside it.
        activity.findViewById<View>(R.id.toolbarBtn).performClick()
        activity.findViewById<View>(entry).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the firmware service once the app has asked for it, as Android would. */
    fun runFirmwareService() {
        // Robolectric records startService intents without running the service. The test builds
        // the service from that same intent, with flags 0 and start id 1.
        idleUntil { shadowOf(app).peekNextStartedService() != null }
        val intent = shadowOf(app).nextStartedService
        Robolectric.buildService(FirmwareService::class.java, intent).create().startCommand(0, 1)
    }

    override fun close() {
        // The activity is torn down before the server closes, so the app sees no failed downloads
        // while still running.
        controller.pause().stop().destroy()
        server.close()
    }
}

/** The text a TextView shows. */
fun AppActivity.text(id: Int): String = findViewById<TextView>(id).text.toString()

/** Slides a bar all the way to the right by touch, as a user does: start, track and stop. */
fun SeekBar.slideToEnd() {
    // Down and up share one timestamp and are placed at x = width, the bar's right edge, at half
    // its height.
    val time = SystemClock.uptimeMillis()
    listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
        val event = MotionEvent.obtain(time, time, it, width.toFloat(), height / 2f, 0)
        dispatchTouchEvent(event)
        // The event goes back to the pool and must not be touched after this.
        event.recycle()
    }
}
