/*
 * Exposes JUtils.data2Float as a (ByteArray) -> Float function by direct delegation of each call.
 */
package com.zentanex.audiomanager

class Data2FloatReference(
    private val utils : JUtils
)

: (ByteArray) -> Float
{
    override operator fun invoke(bytes: ByteArray): Float {
        return utils.data2Float(bytes)
    }
}
