/*
 * Exposes JUtils.data2Bool as a (ByteArray) -> Boolean? function, passing its nullable result
 * straight through.
 */
package com.zentanex.audiomanager

class Data2BoolReference(
    private val utils : JUtils
)

: (ByteArray) -> Boolean?
{
    override operator fun invoke(bytes: ByteArray): Boolean? {
        return utils.data2Bool(bytes)
    }
}
