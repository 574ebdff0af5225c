/*
 * Polls the headset's battery level on a background coroutine and publishes it as a state flow.
 * Calling subscribe restarts polling: after one second, it asks the controls manager every five
 * seconds, but only while the headset is connected. Calling unsubscribe stops polling and resets
 * the level to -1.
 */
package com.obvidor.immerse.immerse.zentanex.controls

import com.zentanex.audiomanager.Status
import com.obvidor.immerse.immerse.zentanex.headset.HeadsetManager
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

private const val DELAY_ON_START: Long = 1000
private const val DELAY_UPDATE: Long = 5000

class HeadsetBatteryInfoSourceImpl(
    private val headsetControlsManager: HeadsetControlsManager,
    private val headsetManager: HeadsetManager,
) : HeadsetBatteryInfoSource, CoroutineScope by CoroutineScope(Dispatchers.Default + SupervisorJob()) {

    /**
     * Holds -1 until a successful reading arrives, and again after each unsubscribe.
     */
    private val _batteryLevel = MutableStateFlow(-1)
    override val batteryLevel: StateFlow<Int>
        get() = _batteryLevel

    override fun subscribe() {
        // Throws IllegalStateException if a firmware update is running, so callers must not
        // subscribe during one.
        check(!headsetControlsManager.isFirmwareUpdating)
        // Cancels any earlier polling loop, so repeated subscribe calls leave only one loop
        // running.
        unsubscribe()
        launch {
            delay(DELAY_ON_START)
            try {
                while (isActive) {
                    if (headsetManager.connectedState.value == HeadsetManager.State.CONNECTED) {
                        // get data from headset only when connected.
                        headsetControlsManager.getBatteryLevel { _, value, status ->
                            if (status == Status.Success) {
                                // Only successful replies change the level; failed ones keep the
                                // last published value.
                                _batteryLevel.value = value[0].value as Int
                            }
                        }
                    }
                    delay(DELAY_UPDATE)
                }
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }

    override fun unsubscribe() {
        _batteryLevel.value = -1
        // Cancels only the child coroutines, so the scope's SupervisorJob stays alive and a later
        // subscribe can launch again.
        coroutineContext.cancelChildren()
    }
}
