/*
 * Checks the auto shut-down setting. 90 minutes on the headset shows as "1.5h", and sliding the
 * bar to its end writes 0 to the headset, which the screen shows as "Never".
 */
package com.obvidor.immerse.immerse.feature.settings

import android.widget.SeekBar
import com.obvidor.immerse.immerse.R
import com.obvidor.immerse.immerse.StandIns
import com.obvidor.immerse.immerse.idleUntil
import com.obvidor.immerse.immerse.slideToEnd
import com.obvidor.immerse.immerse.text
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @Test
    fun autoShutDownIsReadFromTheHeadsetAndChangedOnIt() = StandIns().use { apps ->
        val (activity, headset) = apps.activity to apps.headset
        // The value is set before the screen opens, so the screen's first read finds 90.
        headset.firmware.setValues("AutoShutdownMinutes", 90)
        apps.open(R.id.settingTxt)
        idleUntil { activity.text(R.id.autoShutDownTxt) == "1.5h" }

        activity.findViewById<SeekBar>(R.id.autoShutDownBar).slideToEnd()
        idleUntil { headset.firmware.values("AutoShutdownMinutes") == listOf(0) }
        idleUntil { activity.text(R.id.autoShutDownTxt) == "Never" }
    }
}
