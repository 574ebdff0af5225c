/*
 * Bundles four optional string arguments into one comparable, copyable value.
 */
package com.obvidor.immerse.immerse.feature.debug

data class CommandPreset(
    val arg1: String = "",
    val arg2: String = "",
    val arg3: String = "",
    val arg4: String = ""
)
