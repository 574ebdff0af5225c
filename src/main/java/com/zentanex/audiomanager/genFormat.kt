/*
 * One opcode byte plus a three-element address array, all zero-initialised.
 */
package com.zentanex.audiomanager

class genFormat {
    var opcode: Byte = 0
    var address: Array<Byte> = Array(3, init = { 0 })

}
