/*
 * Exposes JUtils.data2UInt8 as a (ByteArray) -> Byte function by direct delegation of each call.
 */
package com.zentanex.audiomanager

class Data2UInt8Reference(
    private val utils : JUtils
)

: (ByteArray) -> Byte
{
    override operator fun invoke(bytes: ByteArray): Byte {
        return utils.data2UInt8(bytes)
    }
}
