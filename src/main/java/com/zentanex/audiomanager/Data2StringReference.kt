/*
 * Exposes JUtils.data2String as a (ByteArray) -> String function by direct delegation of each
 * call.
 */
package com.zentanex.audiomanager

class Data2StringReference(
    private val utils : JUtils
)

: (ByteArray) -> String
{
    override operator fun invoke(bytes: ByteArray): String {
        return utils.data2String(bytes)
    }
}
