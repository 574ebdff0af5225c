/*
 * Exposes JUtils.data2UInt16 as a (ByteArray) -> Short function by direct delegation of each call.
 */
package com.zentanex.audiomanager

class Data2UInt16Reference(
    private val utils : JUtils
)

: (ByteArray) -> Short
{
    override operator fun invoke(bytes: ByteArray): Short {
        return utils.data2UInt16(bytes)
    }
}
