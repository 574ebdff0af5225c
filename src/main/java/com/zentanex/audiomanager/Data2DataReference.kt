/*
 * Exposes JUtils.data2data as a (ByteArray) -> ByteArray function, returning whatever array that
 * call produces.
 */
package com.zentanex.audiomanager

class Data2DataReference(
    private val utils : JUtils
)

: (ByteArray) -> ByteArray
{
    override operator fun invoke(bytes: ByteArray): ByteArray {
        return utils.data2data(bytes)
    }
}
