package com.zentanex.audiomanager

import org.junit.Assert.assertEquals
import org.junit.Test

class Crc32Test {

    @Test
    fun checkBlockGivesTheUninvertedCrc32() {
        val crc = Crc32()
        // The seed -1 and the fold's 0xFFFFFFFF must give the same result, as both asserts
        // require.
        crc.setup()
        val data = "123456789".toByteArray()
        // reflected 0xEDB88320, seed 0xFFFFFFFF, no final XOR: zlib's 0xCBF43926 inverted
        assertEquals(0x340BC6D9L, crc.buffer(-1, data, data.size.toLong()))
        // byte by byte gives the same
        assertEquals(0x340BC6D9L, data.fold(0xFFFFFFFFL) { seed, b -> crc.byte_(seed, b) })
    }
}
