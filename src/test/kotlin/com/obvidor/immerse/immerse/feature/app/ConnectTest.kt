/*
 * Runs with StandIns and waits until the battery percentage is visible. It then checks that the
 * percentage equals the headset firmware's batteryLevel followed by a percent sign, that the
 * battery icon is visible, and that navigation sits on the control screen.
 */
package com.obvidor.immerse.immerse.feature.app

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.navigation.findNavController
import com.obvidor.immerse.immerse.R
import com.obvidor.immerse.immerse.StandIns
import com.obvidor.immerse.immerse.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConnectTest {

    @Test
    fun connectsAndShowsTheControlScreenWithTheHeadsetBattery() = StandIns().use { apps ->
        val activity = apps.activity
        val percentage = activity.findViewById<TextView>(R.id.batteryLevelIndicatorText)
        // Waiting for visibility keeps the assertions from reading the views before they are
        // filled.
        idleUntil { percentage.visibility == View.VISIBLE }

        assertEquals("${apps.headset.firmware.batteryLevel}%", percentage.text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<ImageView>(R.id.headsetBatteryImg).visibility)
        assertEquals(R.id.controlFragment, activity.findNavController(R.id.navHostContainer).currentDestination?.id)
    }
}
