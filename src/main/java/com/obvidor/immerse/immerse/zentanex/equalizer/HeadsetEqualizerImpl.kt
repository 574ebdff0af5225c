/*
 * Reads and writes the headset's equalizer presets and band gains by sending named commands
 * through HeadsetManager, and keeps the active preset id in a StateFlow that collectors can
 * observe. The suspend methods send a command, wait for its reply with receive(), then pass the
 * reply through parseResponse, which throws unless the status is Success. updateBand does not
 * suspend: it sends a set-gain command with a listener that only logs the reply status. The preset
 * state changes in resetCurrentPreset, setPreset and getCurrentPresetBands, but not in
 * getCurrentPresetId.
 */
package com.obvidor.immerse.immerse.zentanex.equalizer

import com.zentanex.audiomanager.Action
import com.zentanex.audiomanager.Status
import com.obvidor.immerse.immerse.zentanex.equalizer.entity.GainedValue
import com.obvidor.immerse.immerse.zentanex.headset.HeadsetManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import timber.log.Timber

class HeadsetEqualizerImpl(private val headset: HeadsetManager) : HeadsetEqualizer {
    /**
     * Holds 0 until a read or a set replaces it.
     */
    private val currentPresetMutableState = MutableStateFlow(0)
    override val currentPresetState: StateFlow<Int> = currentPresetMutableState
    /**
     * check throws IllegalStateException on any non-Success status, so callers never see
     * parameters from a failed reply.
     */
    private val parseResponse = { answer: HeadsetManager.ListAnswer ->
        check(answer.status == Status.Success)
        answer.parameters
    }

    private inner class ExecuteCommandListener : HeadsetManager.HeadsetAnswerListener {
        override fun headsetAnswer(answer: HeadsetManager.ListAnswer) {
            Timber.i(" received answer ${answer.status}")
        }
    }

    override suspend fun resetCurrentPreset() {
        // The preset is read first so that the zeroing below targets the active preset; its id is
        // the first parameter of the reply.
        val currentPreset = parseResponse(headset.sendCommand(Action.Get, EQ_CURRENT_PRESET).receive())[ZERO_VALUE].intValue
        currentPresetMutableState.value = currentPreset
        // All ten bands are set to gain 0 one at a time, and each reply is awaited before the next
        // command is sent.
        for (band in 0 until HS_BANDS_COUNT) {
            headset.sendCommand(Action.Set,
                EQ_SET_GAIN_VALUE, currentPreset, band, ZERO_VALUE
            ).receive()
        }
    }

    override suspend fun setPreset(preset: Int) {
        headset.sendCommand(Action.Set, EQ_CURRENT_PRESET, preset).receive()
        // The state changes only after the reply has arrived.
        currentPresetMutableState.value = preset
    }

    override suspend fun getCurrentPresetId(): Int {
        return parseResponse(headset.sendCommand(Action.Get, EQ_CURRENT_PRESET)
            .receive())[ZERO_VALUE].intValue
    }

    override suspend fun getCurrentPresetBands(): List<GainedValue> {
        val currentPreset = parseResponse(headset.sendCommand(Action.Get, EQ_CURRENT_PRESET)
            .receive())[ZERO_VALUE].intValue
        currentPresetMutableState.value = currentPreset
        Timber.i("Current preset is $currentPreset ")
        val list = parseResponse(headset.sendCommand(Action.Get,
            EQ_BAND_GAINS, currentPreset, HS_BANDS_COUNT).receive())
        // The reply must carry the NumBands entry at index 1, otherwise check throws.
        check(list[NUM_BANDS_INDEX].name == NUM_BANDS_NAME)
        val numBands = list[NUM_BANDS_INDEX].intValue
        val listIntValues = ArrayList<Int>()
        // The band gains follow the NumBands entry in the response
        for (band in NUM_BANDS_INDEX + 1 until numBands + NUM_BANDS_INDEX + 1) {
            listIntValues.add(list[band].intValue)
        }
        // Gain index i takes the frequency of entry i in EAR_CONFIG_DEFAULT, so more than ten
        // gains would throw IndexOutOfBoundsException.
        return listIntValues.mapIndexed { index, value -> GainedValue(currentPreset,
            EAR_CONFIG_DEFAULT.frequenciesList[index].frequency, value) }
    }

    /**
     * The !! throws NullPointerException for a frequency that is not a key of indexFrequencyMap,
     * for example 100.
     */
    override fun updateBand(gainedValue: GainedValue) {
        headset.sendCommand(
            Action.Set, ExecuteCommandListener(), EQ_SET_GAIN_VALUE,
            gainedValue.preset, indexFrequencyMap[gainedValue.frequency]!!, gainedValue.value
        )
    }
}
