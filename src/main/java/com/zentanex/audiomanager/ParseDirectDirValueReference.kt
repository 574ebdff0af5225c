/*
 * Wraps JUtils.data2UInt32 as a (ByteArray) -> Int function; the bytes are handed over unchanged.
 */
package com.zentanex.audiomanager

class ParseDirectDirValueReference(
    private val utils : JUtils
)

: (ByteArray) -> Int
{
    override operator fun invoke(bytes: ByteArray): Int {
        return utils.data2UInt32(bytes)
    }
}
