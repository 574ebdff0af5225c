/*
 * Polls the headset through the manager and republishes mic gain, mic mute, side tone, game/chat
 * level and wireless BT mix as read-only state flows. subscribe starts one polling coroutine in
 * the class's own supervisor scope. The coroutine sends five requests spaced by short delays, then
 * waits before repeating. Reply lambdas write into the private mutable flows behind the public
 * ones. unsubscribe cancels that coroutine, so calling subscribe again replaces the loop instead
 * of adding a second one.
 */
package com.obvidor.immerse.immerse.zentanex.controls

import com.zentanex.audiomanager.Status
import com.zentanex.audiomanager.responseResult
import com.obvidor.immerse.immerse.feature.control.convertIndexValueTo100
import com.obvidor.immerse.immerse.feature.control.readUInt8
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import timber.log.Timber

private const val DELAY_ON_START = 1000L // 1 second
/**
 * One cycle waits 4 × 350 ms between its five requests plus the 1000 ms update delay, so results
 * refresh about every 2400 ms.
 */
private const val DELAY_BETWEEN_SEND = 350L // 350 ms
private const val DELAY_UPDATE = 1000L // 1 second

class HeadsetControlsInfoSourceImpl(
    private val headsetControlsManager: HeadsetControlsManager
) : HeadsetControlsInfoSource, CoroutineScope by CoroutineScope(Dispatchers.Default + SupervisorJob()) {

    private val _sideTone = MutableStateFlow(false)
    override val sideToneState: StateFlow<Boolean> = _sideTone

    private val _micMute = MutableStateFlow(false)
    override val micMuteState: StateFlow<Boolean> = _micMute

    private val _micProgress100 = MutableStateFlow(0)
    override val micProgress100: StateFlow<Int> = _micProgress100

    /**
     * -1 stays visible until the first successful reply, unlike the boolean flows, which start at
     * false.
     */
    private val _gameChatLevel = MutableStateFlow(-1)
    override val gameChatLevel: StateFlow<Int> = _gameChatLevel

    private val _wirelessBtMix = MutableStateFlow(-1)
    override val wirelessBtMix: StateFlow<Int> = _wirelessBtMix

    override fun subscribe() {
        // Throws IllegalStateException before the old loop is cancelled, so an earlier
        // subscription keeps running.
        check(!headsetControlsManager.isFirmwareUpdating)
        /**
         * Cancel previous subscriptions if any.
         */
        unsubscribe()
        launch {
            delay(DELAY_ON_START)
            while (true) {
                try {
                    if (!isActive) {
                        return@launch
                    }
                    val maxValue = headsetControlsManager.getMicMaxValue()
                    headsetControlsManager.getMicGainIndex { _, data, status ->
                        if (status == Status.Success) {
                            // The maximum is fetched again on every cycle before the gain index is
                            // rescaled.
                            _micProgress100.value = convertIndexValueTo100(data[0].readUInt8(), maxValue)
                        }
                    }
                    delay(DELAY_BETWEEN_SEND)
                    headsetControlsManager.getMicMute { _, data, status ->
                        _micMute.value = getBooleanValue(data, status)
                    }
                    delay(DELAY_BETWEEN_SEND)
                    headsetControlsManager.getSideTone { _, data, status ->
                        _sideTone.value = getBooleanValue(data, status)
                    }
                    delay(DELAY_BETWEEN_SEND)
                    headsetControlsManager.getGameChatLevel { _, data, status ->
                        if (status == Status.Success) {
                            _gameChatLevel.value = data[0].value as Int
                        }
                    }
                    delay(DELAY_BETWEEN_SEND)
                    headsetControlsManager.getWirelessBtMix { _, data, status ->
                        if (status == Status.Success) {
                            _wirelessBtMix.value = data[0].value as Int
                        }
                    }
                    delay(DELAY_UPDATE)
                } catch (e: Exception) {
                    Timber.e(e)
                    break
                }
            }
        }
    }

    /**
     * Returns false for a failed status or a non-Boolean payload, so a failed read shows as off.
     */
    private fun getBooleanValue(data: ArrayList<responseResult>, status: Status): Boolean {
        val value = data[0].value
        var booleanValue = false
        if (status == Status.Success && value is Boolean) {
            booleanValue = value
        }
        return booleanValue
    }

    override fun unsubscribe() {
        // Only the children are cancelled, so the scope's SupervisorJob stays active and later
        // launches still run.
        coroutineContext.cancelChildren()
    }

}
