/*
 * Holds four mutable byte fields, each starting at zero, set afterwards.
 */
package com.zentanex.audiomanager

class genCommand {
    var opcode: Byte = 0
    var src: Byte = 0
    var dst: Byte = 0
    var status: Byte = 0

}
