/*
 * Equalizer contract for a headset: it observes the current preset as a StateFlow, reads the
 * preset id and bands, and edits bands or presets.
 */
package com.obvidor.immerse.immerse.zentanex.equalizer

import com.obvidor.immerse.immerse.zentanex.equalizer.entity.GainedValue
import kotlinx.coroutines.flow.StateFlow

interface HeadsetEqualizer {

    val currentPresetState: StateFlow<Int>

    suspend fun getCurrentPresetId() : Int

    suspend fun getCurrentPresetBands(): List<GainedValue>

    fun updateBand(gainedValue: GainedValue)

    suspend fun setPreset(preset: Int)

    suspend fun resetCurrentPreset()
}
