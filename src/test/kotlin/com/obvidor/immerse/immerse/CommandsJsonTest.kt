/*
 * Loads the app's commands.json asset through CommandParser into a new AudioEngine. It then checks
 * that the AppBank command set defines each listed command name.
 */
package com.obvidor.immerse.immerse

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.zentanex.audiomanager.AudioEngine
import com.zentanex.audiomanager.CommandParser
import com.zentanex.audiomanager.getCommandSet
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CommandsJsonTest {

    @Test
    fun theAppsCommandsJsonDefinesEveryCommandItSends() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val json = context.assets.open("commands.json").use { it.readBytes() }
        CommandParser().readCommands(AudioEngine(), cmdData = json)
        // The !! fails the test outright when no AppBank set was read.
        val bank = getCommandSet("AppBank")!!
        // The name is passed as assertNotNull's message, so a failure names the missing command.
        listOf(
            "MicGainDefaultIndex", "MicGainTableSize", "AutoShutdownMinutes", "GameChatLevel", "SideTone",
            "MicMute", "WirelessBtMix", "GrEqCurrentPreset", "GrEqBandGains", "GrEqSetGain",
            "GraphicEqLimits", "GrEqBandFrequencies", "SystemPower", "SideToneLevel", "MicCompensationGain"
        ).forEach { assertNotNull(it, bank.getGenFormat(it)) }
    }
}
