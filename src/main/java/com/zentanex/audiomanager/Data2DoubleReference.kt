/*
 * Exposes JUtils.data2Double as a (ByteArray) -> Double function by direct delegation of each
 * call.
 */
package com.zentanex.audiomanager

class Data2DoubleReference(
    private val utils : JUtils
)

: (ByteArray) -> Double
{
    override operator fun invoke(bytes: ByteArray): Double {
        return utils.data2Double(bytes)
    }
}
