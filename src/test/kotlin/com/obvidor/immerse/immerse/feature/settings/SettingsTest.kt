package com.obvidor.immerse.immerse.feature.settings

import android.widget.SeekBar
import com.obvidor.immerse.immerse.R
import com.obvidor.immerse.immerse.idleUntil
import com.obvidor.immerse.immerse.open
import com.obvidor.immerse.immerse.slideToEnd
import com.obvidor.immerse.immerse.text
import com.obvidor.immerse.immerse.withConnectedApp
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @Test
    fun autoShutDownIsReadFromTheHeadsetAndChangedOnIt() = withConnectedApp { activity, headset ->
        headset.firmware.setValues("AutoShutdownMinutes", 90)
        activity.open(R.id.settingTxt, R.id.settingFragment)
        idleUntil { activity.text(R.id.autoShutDownTxt) == "1.5h" }

        activity.findViewById<SeekBar>(R.id.autoShutDownBar).slideToEnd()
        idleUntil { headset.firmware.values("AutoShutdownMinutes") == listOf(0) }
        idleUntil { activity.text(R.id.autoShutDownTxt) == "Never" }
    }
}
