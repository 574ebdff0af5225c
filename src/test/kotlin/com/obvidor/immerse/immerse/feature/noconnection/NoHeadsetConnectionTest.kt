/*
 * Checks that losing the headset sends navigation to the no-connection screen. It also checks that
 * the retry button, once the headset is back, returns to the control screen. The battery level is
 * changed while the headset is away, so the later percentage tells a fresh read from the earlier
 * one.
 */
package com.obvidor.immerse.immerse.feature.noconnection

import android.view.View
import androidx.navigation.findNavController
import com.obvidor.immerse.immerse.R
import com.obvidor.immerse.immerse.StandIns
import com.obvidor.immerse.immerse.idleUntil
import com.obvidor.immerse.immerse.text
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NoHeadsetConnectionTest {

    @Test
    fun withTheHeadsetGoneTheAppLandsHereAndRetryReconnectsOnceItIsBack() = StandIns().use { apps ->
        val (activity, headset) = apps.activity to apps.headset
        val navigation = activity.findNavController(R.id.navHostContainer)
        headset.goAway()
        idleUntil { navigation.currentDestination?.id == R.id.noBlConnectFragment }

        headset.comeBack()
        // 40 differs from the level shown before the loss, so the final wait passes only after a
        // new read.
        headset.firmware.batteryLevel = 40
        activity.findViewById<View>(R.id.b_retry_connection).performClick()
        idleUntil { navigation.currentDestination?.id == R.id.controlFragment }
        idleUntil { activity.text(R.id.batteryLevelIndicatorText) == "40%" } // read from the headset again
    }
}
