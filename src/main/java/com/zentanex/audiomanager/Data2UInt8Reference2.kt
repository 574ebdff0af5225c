/*
 * Another (ByteArray) -> Byte function value that hands each call to JUtils.data2UInt8.
 */
package com.zentanex.audiomanager

class Data2UInt8Reference2(
    private val utils : JUtils
)

: (ByteArray) -> Byte
{
    override operator fun invoke(bytes: ByteArray): Byte {
        return utils.data2UInt8(bytes)
    }
}
