/*
 * Another (ByteArray) -> Int function value that hands each call to JUtils.data2UInt32.
 */
package com.zentanex.audiomanager

class Data2UInt32Reference2(
    private val utils : JUtils
)

: (ByteArray) -> Int
{
    override operator fun invoke(bytes: ByteArray): Int {
        return utils.data2UInt32(bytes)
    }
}
