package com.zentanex.audiomanager

import android.app.Application
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CommandParserTest {

    private val json = """
        { "ModuleId": "43",
          "ALL_COMMANDS": { "COMMAND_LIST": [
            { "CmdName": "ParserTone", "buffered": true, "id": "0211",
              "setFormat": { "input": [{"Type":"Bool"}, {"Type":"UInt32"}], "output": [{"Name":"Tone","Type":"Bool"}] },
              "getFormat": { "input": [], "output": [{"Name":"Tone","Type":"Bool"}, {"Name":"Level","Type":"UInt16"}] } },
            { "CmdName": "ParserBad", "buffered": false, "id": "0212",
              "getFormat": { "input": [], "output": [{"Name":"Bad","Type":"Int16"}] } },
            { "CmdName": "ParserNone", "buffered": false, "id": "0213" },
            { "CmdName": "ParserLast", "buffered": false, "id": "0214",
              "getFormat": { "input": [], "output": [{"Name":"Last","Type":"UInt32"}] } }
          ] } }
    """

    @Test
    fun commandDefinitionsGoIntoTheAppBank() {
        // Definitions passed as cmdData land in the shared "AppBank" set, which later code reads
        // by that name.
        CommandParser().readCommands(AudioEngine(), cmdData = json.toByteArray())
        val bank = getCommandSet("AppBank")!!

        val tone = bank.getGenFormat("ParserTone")!!
        assertEquals(CommandType.Buffered, tone.cmdType)
        // module 0x43, buffered bit, group 2 at byte 6, pid 0x11 at byte 7, then the input room
        // (Bool 4 + UInt32 4 by the size table) as length and as payload
        assertArrayEquals(
            byteArrayOf(0, 0x43, 0x80.toByte(), 0, 0, 0, 2, 0x11, 8, 0, 0, 0) + ByteArray(8),
            tone.command)
        // The idMap key is group shl 8 or id, here 0x0211.
        assertEquals("ParserTone", bank.idMap[0x0211.toShort()])
        val get = bank.getFormat(Action.Get, 0x43, 0x0211.toShort())!!
        assertArrayEquals(arrayOf("Tone", "Level"), get.outputNames)
        // UInt16 comes back as ParamType.Byte2.
        assertArrayEquals(arrayOf(ParamType.Bool, ParamType.Byte2), get.outputFormat)

        // Int16 is no JSON type: that entry is skipped
        assertNull(bank.getGenFormat("ParserBad"))
        // an entry with no format at all is skipped too, and the next one still loads
        assertNull(bank.getGenFormat("ParserNone"))
        // A non-buffered entry is Direct. It loads even after two skipped entries.
        assertEquals(CommandType.Direct, bank.getGenFormat("ParserLast")!!.cmdType)
    }
}
