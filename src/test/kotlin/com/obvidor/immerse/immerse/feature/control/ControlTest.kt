package com.obvidor.immerse.immerse.feature.control

import android.media.AudioManager
import android.view.View
import android.widget.SeekBar
import androidx.appcompat.widget.SwitchCompat
import com.obvidor.immerse.immerse.R
import com.obvidor.immerse.immerse.StandIns
import com.obvidor.immerse.immerse.custom.SeekArc
import com.obvidor.immerse.immerse.idleUntil
import com.obvidor.immerse.immerse.text
import com.obvidor.immerse.immerse.zentanex.controls.HeadsetControlsInfoSource
import com.obvidor.immerse.immerse.zentanex.headset.HeadsetManager
import com.zentanex.audiomanager.responseResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ControlTest {

    @Test
    fun eachControlChangesItsValueAndTheScreenShowsWhatIsReadBack() = StandIns().use { apps ->
        val (activity, headset) = apps.activity to apps.headset
        val values = headset.firmware
        val sideTone = activity.findViewById<SwitchCompat>(R.id.sideToneSwitch)
        val mic = activity.findViewById<View>(R.id.micLayout).findViewById<SeekBar>(R.id.freqBar)
        val volume = activity.findViewById<SeekArc>(R.id.volumeArc)
        val mix = activity.findViewById<SeekArc>(R.id.mixArc)
        val audio = activity.getSystemService(AudioManager::class.java)
        // Sets the headset's mic index and waits for it on screen, e.g. index 8 shows "80%". Each
        // call also marks one finished poll round.
        fun headsetMic(index: Int) {
            values.setValues("MicGainDefaultIndex", index)
            idleUntil { activity.text(R.id.rightTxt) == "${index * 10}%" }
        }

        // each control: a change on the headset (its own buttons) or phone shows, a change on the screen is sent
        idleUntil { activity.text(R.id.rightTxt) == "50%" && mix.progress == 50 } // first values read back

        // side tone: the switch shows the inverse of the headset's value
        values.setValues("SideTone", true)
        // Headset true shows as unchecked.
        idleUntil { !sideTone.isChecked }
        sideTone.performClick()
        idleUntil { values.values("SideTone") == listOf(false) }

        // mic gain: 0..100 on the screen, an index of the headset's 11 on the headset
        headsetMic(8)
        // 30 on the screen is sent as index 3, i.e. 30 / 10.
        mic.progress = 30
        idleUntil { values.values("MicGainDefaultIndex") == listOf(3) }

        // volume: the phone's music stream, shown as a percentage of its maximum
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0)
        // Integer percentage of the maximum: with a maximum of 15, volume 3 shows 20.
        idleUntil { activity.text(R.id.volumeValTxt) == "${100 * 3 / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)}" }
        // The arc's progress is the stream index itself, set at once: 9 gives volume 9, with no
        // wait needed.
        volume.progress = 9
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC))

        // mix arc on the first source: the game/chat level
        values.setValues("GameChatLevel", 20)
        idleUntil { mix.progress == 20 }
        mix.progress = 70
        idleUntil { values.values("GameChatLevel") == listOf(70) }

        // source switch: the arc now shows and sets the wireless/Bluetooth mix (16..0, inverted), and the
        // game/chat level no longer moves it (each mic index shown marks a later poll round)
        activity.findViewById<SwitchCompat>(R.id.sourceSwitch).performClick()
        // After the switch the arc reads the mix: 16 − 50·16/100 = 8 shows as 50.
        idleUntil { activity.text(R.id.mixTxt) == "Wireless / Bluetooth mix" && mix.progress == 50 }
        assertEquals("Bluetooth" to "Wireless", activity.text(R.id.voiceTxt) to activity.text(R.id.gameTxt))
        // Two mic rounds after the level change mean at least one full poll has passed without
        // moving the arc.
        headsetMic(7)
        values.setValues("GameChatLevel", 40)
        headsetMic(6)
        headsetMic(4)
        assertEquals(50, mix.progress)
        mix.progress = 25
        // 25 on the arc gives 16 − 25·16/100 = 12.
        idleUntil { values.values("WirelessBtMix") == listOf(12) }
    }

    @Test
    fun theControlsAreNotPolledWhileAnotherScreenIsShownAcrossAReconnection() = StandIns().use { apps ->
        val controls: HeadsetControlsInfoSource = GlobalContext.get().get()
        // Waits for the first poll to read the level back.
        idleUntil { controls.gameChatLevel.value == 50 }
        apps.open(R.id.equalizerTxt)
        apps.headset.goAway()
        idleUntil { apps.headsetManager.connectedState.value == HeadsetManager.State.FAILED_CONNECTION }
        apps.headset.comeBack()
        // the app goes to the background and back, and connects again
        apps.controller.pause().stop().restart().resume()
        idleUntil { apps.connected() }

        apps.headset.firmware.setValues("GameChatLevel", 20)
        // Ten seconds of real time with the equalizer shown. The level must stay 50, so it was not
        // polled.
        val end = System.currentTimeMillis() + 10000 // polling rounds and more
        idleUntil { System.currentTimeMillis() > end }
        assertEquals(50, controls.gameChatLevel.value)
    }

    @Test
    fun levelsAreReadAsUnsignedBytes() {
        // 200.toByte() is −56 as a signed byte; read unsigned it must give 200 again.
        assertEquals(200, responseResult("MicGainDefaultIndex", 200.toByte()).readUInt8())
    }
}
