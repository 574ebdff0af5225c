package com.obvidor.immerse.immerse.feature.debug

/**
 * Builds the argument array for a headset command: the command name, then each non-empty argument
 * converted by its suffix, so "1.5f", "", "3i" give [command, 1.5f, 3].
 */
fun formatCommand(
    command: String,
    arg1: String,
    arg2: String,
    arg3: String,
    arg4: String): Array<Any> {
    val result = mutableListOf<Any>()

    if (command.isNotEmpty()) {
        result.add(command)
    } else {
        throw IllegalStateException("Empty Command")
    }
    formatArg(arg1)?.let{
        result.add(it)
    }
    formatArg(arg2)?.let{
        result.add(it)
    }
    formatArg(arg3)?.let{
        result.add(it)
    }
    formatArg(arg4)?.let{
        result.add(it)
    }
    return result.toTypedArray()
}

private fun formatArg(arg: String): Any? {
    if (arg.isEmpty()) {
        return null
    }
    if (arg == "true") {
        return true
    }
    if (arg == "false") {
        return false
    }
    // The last character picks the type and is stripped: "2.5f" is Float 2.5, "7i" is Int 7, "5b"
    // is Byte 5; any other suffix throws, and a bad number throws NumberFormatException.
    return when (arg.last()) {
        'f' -> arg.substring(0, arg.length - 1).toFloat()
        'i' -> arg.substring(0,arg.length - 1).toInt()
        'b' -> arg.substring(0,arg.length - 1).toByte()
        else -> throw IllegalStateException("Unknown Argument $arg")
    }
}
