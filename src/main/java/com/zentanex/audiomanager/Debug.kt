package com.zentanex.audiomanager

/**
 * Hex dumps of packets for the logs. The count forms stop at the end of the buffer.
 */
object Debug {

    @JvmStatic
    fun hexify(buffer: ByteArray): String {
        return hexify(buffer.size, buffer)
    }

    @JvmStatic
    fun hexify(count: Int, buffer: ByteArray): String {
        // A count past the end stops at the buffer's end, and a negative count throws. For
        // example, bytes 0x0A and 0xFF give "0A FF".
        return buffer.take(count).joinToString(" ") { String.format("%02X", it) }
    }

    /**
     * Two bytes to a group, starting at offset.
     */
    @JvmStatic
    fun hexifyWord(count: Int, buffer: ByteArray, offset: Int): String {
        // An odd count leaves a one-byte last group. For example, three bytes give "0A0B 0C".
        return buffer.drop(offset).take(count).chunked(2)
            .joinToString(" ") { word -> word.joinToString("") { String.format("%02X", it) } }
    }

    @JvmStatic
    fun hexifyWord(buffer: ByteArray, offset: Int): String {
        return hexifyWord(buffer.size, buffer, offset)
    }
}
