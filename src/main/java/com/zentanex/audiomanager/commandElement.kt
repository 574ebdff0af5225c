/*
 * Groups an Action and opcode with pre and post byte-array callbacks; pre may return null.
 */
package com.zentanex.audiomanager

data class commandElement(
    var action: Action,
    var opcode: String,
    var pre: (ByteArray) -> ByteArray?,
    var post: (ByteArray, Status) -> Unit
)
