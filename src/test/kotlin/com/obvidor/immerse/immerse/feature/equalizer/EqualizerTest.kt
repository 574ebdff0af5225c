/*
 * Walks the equalizer screen through a preset choice, one band slid to its end, a reset, and an
 * export and import of the preset through the file picker. shown() joins the right-hand text of
 * every band row, and dB() formats gains the same way. That lets the screen and the headset's
 * eqGains for preset index 2 be compared as one string. pick() answers the picker each button
 * starts with a file URI.
 */
package com.obvidor.immerse.immerse.feature.equalizer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.obvidor.immerse.immerse.R
import com.obvidor.immerse.immerse.StandIns
import com.obvidor.immerse.immerse.idleUntil
import com.obvidor.immerse.immerse.slideToEnd
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EqualizerTest {

    @Test
    fun choosesAPresetMovesABandResetsItAndExportsAndImportsIt() = StandIns().use { apps ->
        val (activity, headset) = apps.activity to apps.headset
        val eq = headset.firmware
        apps.open(R.id.equalizerTxt)
        val bands = activity.findViewById<LinearLayout>(R.id.bandsLayout)
        fun shown() = (0 until bands.childCount).map { bands.getChildAt(it).findViewById<TextView>(R.id.rightTxt).text }
            .joinToString()
        fun dB(gains: IntArray) = gains.joinToString { "$it dB" }

        activity.findViewById<View>(R.id.presetThirdBtn).performClick()
        // The third preset button selects preset index 2 on the headset, and the screen must then
        // show that preset's gains.
        idleUntil { eq.values("GrEqCurrentPreset") == listOf(2) && shown() == dB(eq.eqGains(2)) }
        assertTrue(activity.findViewById<View>(R.id.presetThirdBtn).isSelected)

        // the 500 Hz band, all the way up
        bands.getChildAt(4).findViewById<SeekBar>(R.id.freqBar).slideToEnd()
        // Sliding to the end must put band 4's gain at 12. The whole gain array is then kept as
        // moved for the checks that follow.
        idleUntil { eq.eqGains(2)[4] == 12 }
        val moved = eq.eqGains(2)
        idleUntil { shown() == dB(moved) }

        val file = File(activity.filesDir, "preset.pnreq")
        activity.findViewById<View>(R.id.exportBtn).performClick()
        pick(activity, file)
        idleUntil { file.exists() }
        // The exported file holds one byte per band gain in band order, so the 10 bands give a
        // 10-byte file.
        assertArrayEquals(moved.map { it.toByte() }.toByteArray(), file.readBytes())

        activity.findViewById<View>(R.id.resetBtn).performClick()
        // Reset must zero every gain of preset 2 and show 0 dB on all 10 bands.
        idleUntil { eq.eqGains(2).all { it == 0 } && shown() == dB(IntArray(10)) }

        activity.findViewById<View>(R.id.importBtn).performClick()
        pick(activity, file)
        idleUntil { eq.eqGains(2).contentEquals(moved) && shown() == dB(moved) }
    }

    /** Answers the file picker the screen started, with [file]. */
    private fun pick(activity: Activity, file: File) {
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }
}
