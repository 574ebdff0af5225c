package com.obvidor.immerse.immerse.feature.equalizer.entity

/**
 * One band as the screen shows it: the device gain and the same gain on the slider's 0..100 scale.
 */
data class GainedValueUI(
    val preset: Int,
    val freqValue: Int,
    var gainedUI100Value: Int,
    var gainedValue: Int
)
