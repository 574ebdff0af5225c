package com.zentanex.audiomanager

/**
 * One bank of command definitions: a command template and its formats per command name, and the
 * name per grid id ((group shl 8) or pid, the pid as 0..255, as getGrid builds it).
 */
class GenericCommands {

    /**
     * Input types of a request, and output types and names of its reply, matched by position.
     */
    class ParamFormat(
        var inputFormat: Array<ParamType>?,
        var outputFormat: Array<ParamType>?,
        var outputNames: Array<String>?
    )

    /**
     * The 12-byte command header, followed for a buffered command by room for its largest input.
     * Senders change the template in place.
     */
    class CommandFormat(
        var command: ByteArray,
        var cmdType: CommandType,
        var group: Byte,
        var id: Int,
        var pause: Boolean,
        var preemptible: Boolean,
        var setFormat: ParamFormat?,
        var getFormat: ParamFormat?
    )

    private val commandMap = HashMap<String, CommandFormat>()
    val idMap = HashMap<Short, String>()

    /**
     * A later definition of the same name replaces the earlier one.
     */
    fun define(command: String, group: Byte, id: Byte, moduleId: Byte, type: CommandType, preempt: Boolean,
               setFormat: formatDefinition?, getFormat: formatDefinition?): Boolean {
        val set = setFormat?.let { ParamFormat(it.input, it.outputVals, it.outputStrings) }
        val get = getFormat?.let { ParamFormat(it.input, it.outputVals, it.outputStrings) }
        /**
         * The header starts all zero apart from the fields set below.
         */
        var cmd = ByteArray(bufferedDataLoc)
        cmd[moduleIdLoc] = moduleId
        /**
         * A direct command is the header alone; its pid and group sit at the direct positions.
         */
        if (type == CommandType.Direct) {
            cmd[directPidLoc] = id
            cmd[gridLocDirect] = group
        } else {
            // The payload room is the larger of the set and get input sizes. Types missing from
            // sizeMap count as 0 bytes.
            val size = maxOf(inputSize(set), inputSize(get))
            // += builds a new, longer array, which is why cmd is a var.
            cmd += ByteArray(size)
            cmd[cmdLoc] = bufferedBit.toByte()
            cmd[gridLocBuffered] = group
            cmd[bufferedPidLoc] = id
            // The payload size is also written into the header.
            jutils.int2ByteArray(size).copyInto(cmd, paramLengthLoc)
        }
        /**
         * pause always starts false.
         */
        commandMap[command] = CommandFormat(cmd, type, group, id.toInt(), false, preempt, set, get)
        /**
         * Group in the high byte and id as 0..255 in the low byte. For example, group 2 with id -1
         * gives 0x02FF. A later name with the same key replaces the earlier one here, but both
         * stay in commandMap.
         */
        idMap[((group.toInt() shl 8) or (id.toInt() and 0xff)).toShort()] = command
        /**
         * Always true.
         */
        return true
    }

    private fun inputSize(format: ParamFormat?): Int {
        return format?.inputFormat?.sumOf { sizeMap[it] ?: 0 } ?: 0
    }

    fun getGenFormat(name: String): CommandFormat? {
        return commandMap[name]
    }

    fun getGenFormat(group: Byte, id: Int): CommandFormat? {
        // A linear scan. If several commands share group and id, the first in HashMap order wins.
        return commandMap.values.firstOrNull { it.group == group && it.id == id }
    }

    /**
     * Get and DirectGet use the get format, Set and DirectSet the set format. A moduleId of 0
     * matches any module.
     */
    fun getFormat(action: Action, moduleId: Byte, gridId: Short): ParamFormat? {
        val cmd = idMap[gridId]?.let { commandMap[it] } ?: return null
        // A moduleId of 0 acts as a wildcard.
        if (moduleId != 0.toByte() && cmd.command[moduleIdLoc] != moduleId) return null
        return when (action) {
            Action.Get, Action.DirectGet -> cmd.getFormat
            Action.Set, Action.DirectSet -> cmd.setFormat
            else -> null
        }
    }
}
