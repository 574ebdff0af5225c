/*
 * Exposes headset connection, control and volume state to a screen as LiveData and sends the
 * user's changes back to the headset. While the view is started, a collector watches the
 * connection state: on CONNECTED it reads the mic maximum and subscribes the info source, and on
 * any other state it unsubscribes. viewOnStop cancels that collector and unsubscribes. The
 * game/chat mix, wireless/Bluetooth mix and mic gain go through debouncers, while side tone and
 * volume are set directly. The volume repo runs only between viewOnResume and viewOnPause.
 */
package com.obvidor.immerse.immerse.feature.control

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import com.obvidor.immerse.immerse.zentanex.controls.HeadsetControlsInfoSource
import com.obvidor.immerse.immerse.zentanex.controls.HeadsetControlsManager
import com.obvidor.immerse.immerse.zentanex.headset.HeadsetManager
import com.obvidor.immerse.immerse.feature.base.BaseViewModel
import com.obvidor.immerse.immerse.repo.local.SharedDataRepo
import com.obvidor.immerse.immerse.repo.local.VolumeRepo
import com.obvidor.immerse.immerse.utils.debounce
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Delay shared by the three debouncers below.
 */
const private val CHANGE_VALUE_DEBOUNCE: Long = 150

class ControlViewModel(
    private val headsetControlsManager: HeadsetControlsManager,
    private val volumeRepo: VolumeRepo,
    private val headsetManager: HeadsetManager,
    private val headsetControlsInfoSource: HeadsetControlsInfoSource,
    private val sharedDataRepo: SharedDataRepo
) : BaseViewModel() {

    val connectedLiveData =
        headsetManager.connectedState.asLiveData()

    val sideToneLiveData =
        headsetControlsInfoSource.sideToneState.asLiveData()

    val micMuteLiveData =
        headsetControlsInfoSource.micMuteState.asLiveData()

    val micProgress100LiveData =
        headsetControlsInfoSource.micProgress100.asLiveData()

    val volumeWithMax =
        volumeRepo.volumeWithMax.asLiveData()

    val gameChatLevelLiveData =
        headsetControlsInfoSource.gameChatLevel.asLiveData()

    val wirelessBtMixLiveData =
        headsetControlsInfoSource.wirelessBtMix.asLiveData()

    /**
     * Unlike the flow-backed fields, this one is owned here. It starts false, init loads the
     * persisted choice, and setOnSourceSwitchChecked updates it.
     */
    val sourceMixLiveData: MutableLiveData<Boolean> =
        MutableLiveData(false)

    /**
     * Stays 0 until the collector reads it from a connected headset, and the mic debouncer scales
     * with it.
     */
    private var maxMicIndex = 0

    private var connectionJob: Job? = null

    init {
        sourceMixLiveData.postValue(sharedDataRepo.selectedSourceMix)
    }

    override fun viewOnStart() {
        super.viewOnStart()
        // This collection lives in viewModelScope until viewOnStop cancels it.
        connectionJob = this.viewModelScope.launch {
            try {
                headsetManager.connectedState.collect { state ->
                    if (state != HeadsetManager.State.CONNECTED) {
                        headsetControlsInfoSource.unsubscribe()
                        return@collect
                    }
                    try {
                        // Read before subscribing so mic gain changes made after connect have the
                        // right scale.
                        maxMicIndex = headsetControlsManager.getMicMaxValue()
                        // A failed read or subscribe is logged here so the outer collect keeps
                        // running and can retry on the next state change.
                        headsetControlsInfoSource.subscribe()
                    } catch (e: Exception) {
                        Timber.e(e)
                    }
                }
            } catch (e: Exception) {
                Timber.e(e)
            }

        }
    }

    override fun viewOnStop() {
        super.viewOnStop()
        connectionJob?.cancel()
        // Unsubscribes here as well, since the cancelled collector may have last seen CONNECTED.
        headsetControlsInfoSource.unsubscribe()
    }

    private val setChatGameMixDebounce =
        debounce<Int>(CHANGE_VALUE_DEBOUNCE, CoroutineScope(coroutineContext)) {
            try {
                // A failed write is logged and dropped; nothing retries it.
                headsetControlsManager.setGameChatLevel(it)
            } catch (e: Exception) {
                Timber.e(e)
            }
        }

    private val setWirelessBtMixDebounce =
        debounce<Int>(CHANGE_VALUE_DEBOUNCE, CoroutineScope(coroutineContext)) {
            try {
                headsetControlsManager.setWirelessBtMix(it)
            } catch (e: Exception) {
                Timber.e(e)
            }
        }

    private val micChangeDebounce =
        debounce<Int>(CHANGE_VALUE_DEBOUNCE, CoroutineScope(coroutineContext)) {
            try {
                // Converts 0..100 progress to a gain index. For example, 50 with maxMicIndex 11
                // gives 0.5 * 10 = 5.0, which rounds to index 5.
                headsetControlsManager.setMicGainIndex(convertIndexValueFrom100(it, maxMicIndex))
            } catch (e: Exception) {
                Timber.e(e)
            }
        }

    fun onMicChanged(value: Int) {
        micChangeDebounce(value)
    }

    fun setSideTone(value: Boolean) {
        // Skips the write when the last observed side tone already matches. A null value (nothing
        // emitted yet) never matches, so the write goes through.
        if (sideToneLiveData.value != value) {
            try {
                headsetControlsManager.setSideTone(value)
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }

    fun setVolume(value: Int) {
        volumeRepo.volume = value
    }

    fun setChatMix(value: Int) {
        setChatGameMixDebounce(value)
    }

    /**
     * Worked values: 0 gives 16, 10 gives 16 - 1 = 15 because toInt truncates 1.6, 50 gives 8, and
     * 100 gives 0.
     */
    fun setWirelessBtMix(value: Int) {
        // Maps 0..100 progress onto the inverted 16..0 mix scale
        setWirelessBtMixDebounce(16 - (value / 6.25).toInt())
    }

    fun setOnSourceSwitchChecked(isChecked: Boolean) {
        sourceMixLiveData.postValue(isChecked)
        // Persisted so the init block can restore the choice when a new ViewModel is created.
        sharedDataRepo.selectedSourceMix = isChecked
    }

    override fun viewOnResume() {
        super.viewOnResume()
        // Volume tracking follows the resumed window only; viewOnPause stops it again.
        volumeRepo.start()
    }

    override fun viewOnPause() {
        super.viewOnPause()
        volumeRepo.stop()
    }
}
