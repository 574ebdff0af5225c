package com.obvidor.immerse.immerse.feature.equalizer.entity

/**
 * A preset button: the headset's preset id and the id of the button view that selects it.
 */
data class PresetButtonsUI(
    val presetId: Int,
    val presetUIId: Int,
    var selected: Boolean
)
