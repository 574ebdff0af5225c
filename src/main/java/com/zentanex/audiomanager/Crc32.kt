/*
 * Computes CRC-32 with the reflected polynomial 0xEDB88320, four bits per table step. setup must
 * run first, because byte_ and buffer index crc32Table, which setup fills from crc32Compute.
 */
package com.zentanex.audiomanager

class Crc32 {
    var crc32Table = LongArray(16)
    val CRC32_POLYNOMIAL = 0xEDB88320

    fun setup() {
        var i = 0
        while(i <= 15) {
            crc32Table[i] = crc32Compute(i.toLong())
            i++
        }
    }

    fun crc32Phase(x: Long): Long {
        // One bit step: shift right, and XOR in the polynomial when the dropped bit was 1.
        return if ((x and 1L) == 1L) (x shr 1) xor CRC32_POLYNOMIAL else x shr 1
    }

    fun crc32Compute(value: Long): Long {
        return crc32Phase(crc32Phase(crc32Phase(crc32Phase(value))))
    }

    // The data byte is folded into the seed, then two nibble steps, as in buffer
    fun byte_(inSeed: Long, value: Byte): Long {
        var t: Long = inSeed xor (value.toLong() and 0xff)
        var rtn = (t shr 4) xor crc32Table[(t and 0x0f).toInt()]
        rtn = (rtn shr 4) xor crc32Table[(rtn and 0x0f).toInt()]
        return rtn
    }

    fun buffer(inSeed: Long, buf: ByteArray, bufLen: Long): Long {
        // Starts from 0xFFFFFFFF, runs over all of buf and returns the register without a final
        // XOR.
        var rtn = 0xffffffffL

        for(i in buf) {
            rtn = rtn xor (i.toLong() and 0xff)
            rtn = (rtn shr 4) xor crc32Table[(rtn and 0x0f).toInt()]
            rtn = (rtn shr 4) xor crc32Table[(rtn and 0x0f).toInt()]
        }
        return rtn
    }
}
