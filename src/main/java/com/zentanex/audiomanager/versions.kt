/*
 * Destructuring yields rev, min, maj in that order, not major first.
 */
package com.zentanex.audiomanager

data class versions(
    var rev: Byte,
    var min: Byte,
    var maj: Byte
)
