/*
 * Backs the equalizer screen: it mirrors the headset's connection state, the selected preset and
 * that preset's frequency bands into LiveData for the view. When the view resumes, it starts
 * watching the connection, and each CONNECTED state launches a job that loads the bands and then
 * polls the headset every two seconds for a preset change. Preset taps, slider moves, resets and
 * file imports write to the headset through the equalizer, and the bands are then reloaded or
 * updated locally. The button list and the band items are mutable objects that are changed in
 * place and then re-posted.
 */
package com.obvidor.immerse.immerse.feature.equalizer

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData

import com.obvidor.immerse.immerse.R
import com.obvidor.immerse.immerse.zentanex.equalizer.HeadsetEqualizer
import com.obvidor.immerse.immerse.zentanex.equalizer.entity.GainedValue
import com.obvidor.immerse.immerse.zentanex.headset.HeadsetManager
import com.obvidor.immerse.immerse.feature.base.BaseViewModel
import com.obvidor.immerse.immerse.feature.equalizer.entity.GainedValueUI
import com.obvidor.immerse.immerse.feature.equalizer.entity.PresetButtonsUI
import com.obvidor.immerse.immerse.utils.Resource

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

import timber.log.Timber

class EqualizerViewModel(
    val headsetManager: HeadsetManager,
    private val equalizer: HeadsetEqualizer
) : BaseViewModel() {

    /**
     * Preset id last reported by the equalizer's preset flow; the polling loop compares it with
     * the headset's current id to detect changes made elsewhere.
     */
    var lastPresetId: Int = 0
    var onConnectedJob: Job? = null

    /**
     * The screen's preset buttons, one for each of the headset's presets.
     */
    val presetsButtonsUI = listOf(
        PresetButtonsUI(0, R.id.presetFirstBtn, false),
        PresetButtonsUI(1, R.id.presetSecondBtn, false),
        PresetButtonsUI(2, R.id.presetThirdBtn, false),
        PresetButtonsUI(3, R.id.presetFourthBtn, false)
    )

    val presetsLiveData = MediatorLiveData<List<PresetButtonsUI>>()
    val connectedLiveData = MediatorLiveData<HeadsetManager.State>()

    val freqInfoLiveData = MutableLiveData<List<GainedValueUI>>()
    val loaderLiveData = MutableLiveData<Resource<Any?>>()

    val connectedState: LiveData<HeadsetManager.State> = headsetManager.connectedState.asLiveData()

    override fun viewOnResume() {
        super.viewOnResume()
        // The source is added on every resume and removed on pause, so connection events only
        // drive band loading while the screen is visible.
        connectedLiveData.addSource(connectedState) {
            connectedLiveData.postValue(it)
            if (it == HeadsetManager.State.CONNECTED) {
                onConnectedJob = onConnected()
            } else {
                onConnectedJob?.cancel()
            }
        }
    }

    override fun viewOnPause() {
        super.viewOnPause()
        connectedLiveData.removeSource(connectedState)
        onConnectedJob?.cancel()
    }

    // Loads the preset once, then polls the headset every 2 s and reloads when its preset changed
    private fun onConnected() = launch {
        loadCurrentPreset()
        if (!isActive) return@launch
        delay(2000)
        while (true) {
            // The band list is reloaded only when the headset is still connected and reports a
            // preset other than the last one seen.
            if (connectedLiveData.value == HeadsetManager.State.CONNECTED
                && lastPresetId != equalizer.getCurrentPresetId()
            ) {
                loadCurrentPreset()
            }
            if (!isActive) break
            delay(2000)
        }
    }

    init {
        // Runs for the whole life of the view model: every preset id the equalizer emits marks
        // exactly the matching button as selected.
        presetsLiveData.addSource(equalizer.currentPresetState.asLiveData()) {
            lastPresetId = it
            presetsButtonsUI.forEach {
                it.selected = it.presetId == lastPresetId
            }
            presetsLiveData.value = presetsButtonsUI
        }
    }

    private suspend fun loadCurrentPreset() {
        try {
            freqInfoLiveData.postValue(
                equalizer.getCurrentPresetBands().map {
                    GainedValueUI(
                        it.preset,
                        it.frequency,
                        incoded100UI(it.value),
                        it.value
                    )
                }
            )
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Same mapping as loadCurrentPreset, but failures propagate, so updateFromFile's catch can
     * post them as a loader error.
     */
    private suspend fun loadCurrentPresetWithoutTryCatch() {
        freqInfoLiveData.postValue(
            equalizer.getCurrentPresetBands().map {
                GainedValueUI(
                    it.preset,
                    it.frequency,
                    incoded100UI(it.value),
                    it.value
                )
            }
        )
    }

    /**
     * The id is a view id, matched against presetUIId rather than presetId. The buttons are
     * re-marked immediately, before the headset confirms the change.
     */
    fun onPresetClick(id: Int) {
        presetsButtonsUI.forEach {
            val select = it.presetUIId == id
            if (select) {
                launch {
                    try {
                        equalizer.setPreset(it.presetId)
                        loadCurrentPreset()
                    } catch (e: Exception) {
                        Timber.e(e)
                    }
                }
            }
            it.selected = select
        }
        presetsLiveData.value = presetsButtonsUI
    }

    fun onUpdateBand(gainedValueUI: GainedValueUI) {
        // The local list is updated before the band is sent, so the UI reflects the new gain even
        // if the send fails.
        updateBeforeSend(gainedValueUI)
        try {
            equalizer.updateBand(
                GainedValue(
                    gainedValueUI.preset,
                    gainedValueUI.freqValue,
                    decoded100UI(gainedValueUI.gainedUI100Value)
                )
            )
        } catch (e: Exception) {
            Timber.e("Failed to update preset. ${e.message}")
        }
    }

    fun resetCurrentPreset() {
        launch {
            try {
                equalizer.resetCurrentPreset()
                loadCurrentPreset()
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }

    private fun updateBeforeSend(gainedValueUI: GainedValueUI) {
        // Nothing happens until a band list has been loaded. toMutableList copies only the list,
        // so the items changed below are the same objects already held by freqInfoLiveData.
        val listInfo = freqInfoLiveData.value?.toMutableList() ?: return
        listInfo.forEach {
            // Bands are matched by frequency, so every item sharing that frequency takes the new
            // gain.
            if (it.freqValue == gainedValueUI.freqValue) {
                it.gainedValue = gainedValueUI.gainedValue
                it.gainedUI100Value = incoded100UI(gainedValueUI.gainedValue)
            }
        }
        freqInfoLiveData.postValue(listInfo)
    }

    fun updateFromFile(byteArray: ByteArray) {
        val listInfo = freqInfoLiveData.value
        // The import runs only when there is one byte per loaded band; otherwise it is silently
        // ignored and no loader state is posted.
        if (listInfo != null && listInfo.size == byteArray.size) {
            launch {
                // All sends must fit in 6 s. For example, 10 bands take 11 pauses of 350 ms (3850
                // ms), plus the time of each headset call.
                withTimeout(6000) {
                    try {
                        loaderLiveData.postValue(Resource.loading())
                        // pause before and between band updates sent to the headset
                        delay(350)
                        listInfo.forEachIndexed { index, gainedValueUI ->
                            gainedValueUI.apply {
                                // Each byte becomes a signed gain from -128 to 127, written into
                                // the shared band item before it is sent.
                                gainedValue = byteArray[index].toInt()
                            }
                            equalizer.updateBand(
                                GainedValue(
                                    gainedValueUI.preset,
                                    gainedValueUI.freqValue,
                                    gainedValueUI.gainedValue
                                )
                            )
                            delay(350)
                        }
                        // Reloads the bands from the headset so the screen shows what the headset
                        // actually stored.
                        loadCurrentPresetWithoutTryCatch()
                        loaderLiveData.postValue(Resource.success(true))
                    } catch (e: Exception) {
                        loaderLiveData.postValue(Resource.error(e.toString(), e))
                    }
                }
            }
        }
    }
}
