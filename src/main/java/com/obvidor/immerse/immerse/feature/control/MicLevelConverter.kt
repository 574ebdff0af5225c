package com.obvidor.immerse.immerse.feature.control

import com.zentanex.audiomanager.responseResult
import kotlin.math.roundToInt

/**
 * The cast needs value to be a Byte, read as unsigned: 0..255.
 */
fun responseResult.readUInt8(): Int = (value as Byte).toInt() and 0xFF

fun convertIndexValueTo100(currentIndex: Int, maxIndex: Int): Int {
    // Indices run 0..maxIndex-1. For example, index 5 with maxIndex 11 gives 50.
    val prc = (currentIndex / (maxIndex.toFloat() - 1)) * 100
    // toInt truncates, so index 1 of maxIndex 4 gives 33, not 33.3.
    return prc.toInt()
}

/**
 * Rounds to the nearest index. For example, 50 with maxIndex 11 gives 5.
 */
fun convertIndexValueFrom100(currentValue100: Int, maxIndex: Int): Int {
    val index = (currentValue100 / 100.0) * (maxIndex - 1)
    return index.roundToInt()
}
