/*
 * Holds the shared equalizer values: ten default bands from frequency 32 to 16000 at zero gain,
 * the matching frequency-to-index map, the command names and reply layout positions, and an
 * accessor that reads a reply value as an Int.
 */
@file:JvmName("HeadsetEqualizerImplKt")

package com.obvidor.immerse.immerse.zentanex.equalizer

import com.zentanex.audiomanager.responseResult
import com.obvidor.immerse.immerse.zentanex.equalizer.entity.EarConfigInfo
import com.obvidor.immerse.immerse.zentanex.equalizer.entity.GainedValue
import kotlin.random.Random

/**
 * Built on first access; entry order defines the band index, and each entry has preset 0 and gain
 * 0.
 */
internal val EAR_CONFIG_DEFAULT by lazy {
    val list = ArrayList<GainedValue>()
    list.add(GainedValue(0, 32, 0))
    list.add(GainedValue(0, 64, 0))
    list.add(GainedValue(0, 125, 0))
    list.add(GainedValue(0, 250, 0))
    list.add(GainedValue(0, 500, 0))
    list.add(GainedValue(0, 1000, 0))
    list.add(GainedValue(0, 2000, 0))
    list.add(GainedValue(0, 4000, 0))
    list.add(GainedValue(0, 8000, 0))
    list.add(GainedValue(0, 16000, 0))

    EarConfigInfo(list)
}

/**
 * Must stay in step with EAR_CONFIG_DEFAULT, for example 1000 maps to 5, the sixth entry.
 */
internal val indexFrequencyMap = hashMapOf(32 to 0, 64 to 1, 125 to 2, 250 to 3, 500 to 4, 1000 to 5,
    2000 to 6, 4000 to 7, 8000 to 8, 16000 to 9)

internal const val EQ_BAND_GAINS = "GrEqBandGains"
internal const val EQ_SET_GAIN_VALUE = "GrEqSetGain"
internal const val EQ_CURRENT_PRESET = "GrEqCurrentPreset"
internal const val HS_BANDS_COUNT = 10
internal const val NUM_BANDS_NAME = "NumBands"
internal const val ZERO_VALUE = 0
/**
 * Position of the NumBands entry in a band-gains reply; the gains start at index 2.
 */
internal const val NUM_BANDS_INDEX = 1
private const val FAKE_DEBUG_PRESET_ID = 0
/**
 * The cast throws ClassCastException when the value is not an Int.
 */
internal val responseResult.intValue: Int
    get() = value as Int

/**
 * Each access builds a new list of ten bands with random gains from -12 to 12 inclusive.
 */
private val FAKE_DEBUG_DATA: ArrayList<GainedValue>
    get() {
        val list = ArrayList<GainedValue>()
        for(index in 0..9){
            list.add(GainedValue(0, EAR_CONFIG_DEFAULT.frequenciesList[index].frequency,
                (-12..12).random(Random)))
        }
        return list
    }
