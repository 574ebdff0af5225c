/*
 * Exposes JUtils.data2UInt32 as a (ByteArray) -> Int function by direct delegation of each call.
 */
package com.zentanex.audiomanager

class Data2UInt32Reference(
    private val utils : JUtils
)

: (ByteArray) -> Int
{
    override operator fun invoke(bytes: ByteArray): Int {
        return utils.data2UInt32(bytes)
    }
}
