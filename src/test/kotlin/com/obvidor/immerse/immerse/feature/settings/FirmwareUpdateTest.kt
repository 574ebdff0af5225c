/*
 * Covers the firmware update on the settings screen, with StandIns built with server version
 * "2.4.0" and a headset reporting 2.3.1. openSettings() opens the screen, waits for the server
 * version text and wraps the views in SettingsScreen. The tests check the version display and a
 * full update written into firmware set 1. They also check the refusals for low batteries or a
 * missing headset, and an update whose downloads fail once the server is closed.
 */
package com.obvidor.immerse.immerse.feature.settings

import android.view.View
import android.widget.TextView
import com.obvidor.immerse.immerse.R
import com.obvidor.immerse.immerse.StandIns
import com.obvidor.immerse.immerse.idleUntil
import com.obvidor.immerse.stubs.HeadsetFirmware
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FirmwareUpdateTest {

    /** Opens the settings screen once it has the server's answer. */
    private fun StandIns.openSettings(): SettingsScreen {
        open(R.id.settingTxt)
        val server = activity.findViewById<TextView>(R.id.serverVersionTxt)
        idleUntil { server.text.isNotEmpty() }
        return SettingsScreen(this)
    }

    /**
     * Its fields are non-null views looked up once, so it must be built after the settings screen
     * is shown.
     */
    private class SettingsScreen(standIns: StandIns) {
        val current: TextView = standIns.activity.findViewById(R.id.currentVersionTxt)
        val server: TextView = standIns.activity.findViewById(R.id.serverVersionTxt)
        val required: View = standIns.activity.findViewById(R.id.updateRequiredTxt)
        val progress: View = standIns.activity.findViewById(R.id.firmwareView)
        val update: View = standIns.activity.findViewById(R.id.updateBtn)
    }

    @Test
    fun settingsShowTheHeadsetsVersionTheServersVersionAndThatAnUpdateIsRequired() = StandIns("2.4.0").use {
        val screen = it.openSettings()
        idleUntil { screen.required.visibility == View.VISIBLE }

        assertEquals("2.3.1", screen.current.text.toString())
        assertEquals("2.4.0", screen.server.text.toString())
    }

    @Test
    fun updateRunsToTheEndAndTheHeadsetThenReportsTheNewVersion() = StandIns("2.4.0").use {
        val screen = it.openSettings()
        screen.update.performClick()
        it.runFirmwareService()
        // Waiting first for the progress view to appear keeps the next wait from passing at once,
        // before the update has begun.
        idleUntil { screen.progress.visibility == View.VISIBLE }
        idleUntil(60) { screen.progress.visibility != View.VISIBLE && screen.update.isEnabled }

        it.reconnect()
        val after = it.openSettings()
        assertEquals("2.4.0", after.current.text.toString())
        // After reconnecting, settings must report 2.4.0 and hide the update-required text.
        assertEquals(View.GONE, after.required.visibility)
        val firmware = it.headset.firmware.sets[1].getValue(2)
        assertEquals(HeadsetFirmware.version(2, 4, 0), firmware.version)
        // The bytes at the set 1 firmware entry's address and size must equal the server's
        // firmware image.
        assertArrayEquals(it.server.image("firmware"), it.headset.firmware.read(firmware.address, firmware.size))
    }

    @Test
    fun updateIsRefusedWithItsMessageOnLowBatteriesOrWithoutTheHeadset() = StandIns("2.4.0").use {
        val screen = it.openSettings()
        fun refusal(): String? {
            // Clearing the toasts first means the wait sees only the toast from this click.
            ShadowToast.reset()
            screen.update.performClick()
            idleUntil { ShadowToast.getTextOfLatestToast() != null }
            return ShadowToast.getTextOfLatestToast()
        }

        // Each limit is tried at its edge: 24% on the phone is refused, and 25% passes on to the
        // headset check. There 49% is refused and 50% passes on to the connection check.
        it.phoneBattery(24)
        assertEquals("You phone's battery must be at least 25% charged", refusal())
        it.phoneBattery(25)
        it.headset.firmware.batteryLevel = 49
        assertEquals("The headset's battery must be at least 50% charged", refusal())
        it.headset.firmware.batteryLevel = 50
        it.headset.goAway()
        idleUntil { !it.connected() }
        assertEquals("Please connect headset to bluetooth", refusal())

        // None of the three refusals may start a service.
        assertNull(shadowOf(it.app).peekNextStartedService())
    }

    @Test
    fun anUpdateWhoseImagesCannotBeDownloadedEndsWithTheConnectionLostMessage() = StandIns("2.4.0").use {
        val screen = it.openSettings()
        // Closing the server makes the image download fail after the update has been started.
        it.server.close()
        screen.update.performClick()
        it.runFirmwareService()

        idleUntil { ShadowToast.getTextOfLatestToast() == it.app.getString(R.string.connection_lost_mess) }
        // Set 1 must keep its earlier version 2.2.0 after the failed download.
        assertEquals(HeadsetFirmware.version(2, 2, 0), it.headset.firmware.sets[1].getValue(2).version)
    }
}
