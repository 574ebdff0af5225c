/*
 * A third (ByteArray) -> Short wrapper; each call returns JUtils.data2UInt16 of the given bytes.
 */
package com.zentanex.audiomanager

class Data2UInt16Reference3(
    private val utils : JUtils
)

: (ByteArray) -> Short
{
    override operator fun invoke(bytes: ByteArray): Short {
        return utils.data2UInt16(bytes)
    }
}
