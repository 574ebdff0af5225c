/*
 * Holds a named command group, active by default, tagged with its bank and module ids.
 */
package com.zentanex.audiomanager

class CommandBank(bankId: Byte, moduleId: Byte) {

    var name: String = ""
    var active: Boolean = true
    var commands: GenericCommands = GenericCommands()
    var bankId: Byte = bankId
    var moduleId: Byte = moduleId
}
