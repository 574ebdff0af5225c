/*
 * Declares the controls for a headset. Each read or write is asynchronous and reports back through
 * a callback that receives a command id, a list of responseResult values and a Status. The mic
 * maximum is the one value awaited as a suspend call instead. Most callbacks default to a lambda
 * that ignores all three arguments, so a caller can send a setting without handling the reply.
 */
package com.obvidor.immerse.immerse.zentanex.controls

import com.zentanex.audiomanager.Action
import com.zentanex.audiomanager.Status
import com.zentanex.audiomanager.responseResult

import java.util.ArrayList

interface HeadsetControlsManager {
    /**
     * Unlike most members, the battery and auto shut-down calls have no default callback, so every
     * caller must pass one.
     */
    fun getBatteryLevel(callback: (commandId: String, results: ArrayList<responseResult>, status: Status) -> Unit)
    /**
     * Suspends until the headset reports its maximum.
     */
    suspend fun getMicMaxValue(): Int
    fun setGameChatLevel(
        value: Int,
        callback: (commandId: String, results: ArrayList<responseResult>, status: Status) -> Unit = { _, _, _ -> }
    )

    fun getGameChatLevel(callback: (commandId: String, results: ArrayList<responseResult>, status: Status) -> Unit = { _, _, _ -> })
    fun setSideTone(
        state: Boolean,
        callback: (commandId: String, results: ArrayList<responseResult>, status: Status) -> Unit = { _, _, _ -> }
    )

    fun setMicGainIndex(
        value: Int,
        callback: (commandId: String, results: ArrayList<responseResult>, status: Status) -> Unit = { _, _, _ -> }
    )

    fun setWirelessBtMix(
        value: Int,
        callback: (commandId: String, results: ArrayList<responseResult>, status: Status) -> Unit = { _, _, _ -> }
    )

    fun getMicGainIndex(callback: (commandId: String, results: ArrayList<responseResult>, status: Status) -> Unit = { _, _, _ -> })
    fun getMicMute(callback: (commandId: String, results: ArrayList<responseResult>, status: Status) -> Unit = { _, _, _ -> })
    fun getWirelessBtMix(callback: (commandId: String, results: ArrayList<responseResult>, status: Status) -> Unit = { _, _, _ -> })
    fun getSideTone(callback: (commandId: String, results: ArrayList<responseResult>, status: Status) -> Unit = { _, _, _ -> })
    fun getAutoShutDown(callback: (commandId: String, results: ArrayList<responseResult>, status: Status) -> Unit)
    fun setAutoShutDown(
        value: Int,
        callback: (commandId: String, results: ArrayList<responseResult>, status: Status) -> Unit
    )

    /**
     * Generic entry point taking an Action and an untyped argument array; this signature does not
     * check the array's element types.
     */
    fun sendCommand(
        action: Action,
        commands: Array<Any>,
        callback: (commandId: String, results: ArrayList<responseResult>, status: Status) -> Unit = { _, _, _ -> })

    /**
     * Declared with only a getter, so callers can read this flag but not set it.
     */
    val isFirmwareUpdating:Boolean

}
