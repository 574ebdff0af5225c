/*
 * Names one command and its optional get and set presets.
 */
package com.obvidor.immerse.immerse.feature.debug

data class Elem(
    val name: String,
    val get: CommandPreset? = null,
    val set: CommandPreset? = null
)
