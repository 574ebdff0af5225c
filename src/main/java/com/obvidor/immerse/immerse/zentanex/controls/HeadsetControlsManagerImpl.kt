/*
 * Turns reads and writes of headset settings into keyed commands and forwards them to
 * HeadsetManager. Getters send Action.Get with only the setting key, and setters send Action.Set
 * with the key followed by the value. Results reach the caller through the callback it passed in.
 * getMicMaxValue is the one exception: it wraps that callback in a coroutine and either returns a
 * number or throws. The class holds no state of its own, and isFirmwareUpdating reads through to
 * the headset manager.
 */
package com.obvidor.immerse.immerse.zentanex.controls

import com.zentanex.audiomanager.Action
import com.zentanex.audiomanager.Status
import com.zentanex.audiomanager.responseResult
import com.obvidor.immerse.immerse.zentanex.headset.HeadsetManager
import com.obvidor.immerse.immerse.feature.control.readUInt8
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Keys that name each setting; they go first in every command's argument list, ahead of any value.
 */
private const val MIC_GAIN_INDEX = "MicGainDefaultIndex"
private const val MIC_GAIN_TABLE_SIZE = "MicGainTableSize"
private const val AUTO_SHUT_DOWN_MIN = "AutoShutdownMinutes"
private const val BATTERY_LEVEL = "BatteryLevel"
private const val GAME_CHAT_LEVEL = "GameChatLevel"
private const val SIDE_TONE = "SideTone"
private const val MIC_MUTE = "MicMute"
private const val WIRELESS_BT_MIX = "WirelessBtMix"

class HeadsetControlsManagerImpl(
    private val headsetManager: HeadsetManager
) : HeadsetControlsManager {

    override val isFirmwareUpdating: Boolean
        get() = headsetManager.isUpdating

    override fun setMicGainIndex(value: Int, callback: (String, ArrayList<responseResult>, Status) -> Unit) {
        // Unlike the other setters, the mic gain value is narrowed with toByte, which keeps only
        // the low 8 bits, so 300 is sent as 44 and 200 as -56.
        sendCommand(Action.Set, arrayOf(MIC_GAIN_INDEX, value.toByte()), callback)
    }

    override fun getMicGainIndex(callback: (String, ArrayList<responseResult>, Status) -> Unit) {
        sendCommand(Action.Get, arrayOf(MIC_GAIN_INDEX), callback)
    }

    override fun setAutoShutDown(value: Int, callback: (String, ArrayList<responseResult>, Status) -> Unit) {
        sendCommand(Action.Set, arrayOf(AUTO_SHUT_DOWN_MIN, value), callback)
    }

    override fun getAutoShutDown(callback: (String, ArrayList<responseResult>, Status) -> Unit) {
        sendCommand(Action.Get, arrayOf(AUTO_SHUT_DOWN_MIN), callback)
    }

    override fun getBatteryLevel(callback: (String, ArrayList<responseResult>, Status) -> Unit) {
        sendCommand(Action.Get, arrayOf(BATTERY_LEVEL), callback)
    }

    override fun getGameChatLevel(callback: (String, ArrayList<responseResult>, Status) -> Unit) {
        sendCommand(Action.Get, arrayOf(GAME_CHAT_LEVEL), callback)
    }

    override fun setGameChatLevel(value: Int, callback: (String, ArrayList<responseResult>, Status) -> Unit) {
        sendCommand(Action.Set, arrayOf(GAME_CHAT_LEVEL, value), callback)
    }

    override fun getSideTone(callback: (String, ArrayList<responseResult>, Status) -> Unit) {
        sendCommand(Action.Get, arrayOf(SIDE_TONE), callback)
    }

    override fun setSideTone(state: Boolean, callback: (String, ArrayList<responseResult>, Status) -> Unit) {
        // The Boolean goes through unchanged, so the headset manager must handle a Boolean
        // argument for this key.
        sendCommand(Action.Set, arrayOf(SIDE_TONE, state), callback)
    }

    override fun getMicMute(callback: (String, ArrayList<responseResult>, Status) -> Unit) {
        sendCommand(Action.Get, arrayOf(MIC_MUTE), callback)
    }

    override fun getWirelessBtMix(callback: (String, ArrayList<responseResult>, Status) -> Unit) {
        sendCommand(Action.Get, arrayOf(WIRELESS_BT_MIX), callback)
    }

    override fun setWirelessBtMix(value: Int, callback: (String, ArrayList<responseResult>, Status) -> Unit) {
        sendCommand(Action.Set, arrayOf(WIRELESS_BT_MIX, value), callback)
    }

    /**
     * Suspends until the headset manager calls back once. The coroutine resumes with a value on
     * Status.Success and with a RuntimeException on any other status.
     */
    override suspend fun getMicMaxValue(): Int = suspendCoroutine { continuation ->
        headsetManager.sendCommand(
            { _, responses, status ->
                if (status == Status.Success) {
                    // Only the first response entry is read, through readUInt8.
                    continuation.resume(responses[0].readUInt8())
                } else {
                    continuation.resumeWithException(RuntimeException("Failed to get mic max"))
                }
            },
            Action.Get,
            MIC_GAIN_TABLE_SIZE
        )
    }

    /**
     * The spread operator expands commands into separate vararg arguments after action, so Set
     * sends key then value. The callback goes first because of HeadsetManager's parameter order.
     */
    override fun sendCommand(action: Action, commands: Array<Any>, callback: (String, ArrayList<responseResult>, Status) -> Unit) {
        headsetManager.sendCommand(callback, action, *commands)
    }
}
