/*
 * Pairs a size with a function mapping a ByteArray to any value.
 */
package com.zentanex.audiomanager

data class rawToParams(
    var size: Int,
    var func: (ByteArray) -> Any
)
