/*
 * Turns a JSON command description into engine command definitions. readCommands gets the text
 * from bytes passed in, or from readData, which reads a whole file from a fixed storage directory.
 * It then walks ALL_COMMANDS.COMMAND_LIST. For each entry it checks setFormat, getFormat or, when
 * both are missing, notifyFormat through loadFormat, which resolves type names via the types map.
 * It then hands the name, group, id, command type and two format definitions to engine.define. The
 * small converters turn loadFormat's lists into the arrays that define takes.
 */
package com.zentanex.audiomanager

import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.nio.charset.Charset
import org.json.JSONObject

class CommandParser {

    /**
     * Builds a JsonFormat from a format object: every input entry must map through types, and every
     * output entry needs a Name plus a mapped Type. The first unknown entry returns ok = false
     * with whatever lists were filled so far.
     */
    fun loadFormat(fmt: JSONObject): JsonFormat {
        val input = ArrayList<ParamType>()
        val output = ArrayList<outputTuple>()

        val jsnInput = fmt.getJSONArray("input")
        val jsnOutput = fmt.getJSONArray("output")

        // In org.json, getJSONArray throws JSONException rather than returning null when a key is
        // absent, so a missing array reaches the caller as an exception. readCommands turns that
        // exception into a null result for setFormat and getFormat.
        if(jsnInput == null && jsnOutput == null) {
            Log("i","","Format does not have required input/output")
            return JsonFormat(input, output, false)
        }
        for (i in 0 until jsnInput.length()) {
            val jsnParams = jsnInput.getJSONObject(i)
            val jtype = jsnParams.getString("Type")
            // Lookup is by exact, case-sensitive name, so "uint8" finds nothing and stops the
            // load.
            val pType = if(jtype != null) types[jtype] else null

            if(pType == null){
                Log("i","","Input: Undefined Type")
                return JsonFormat(input, output, false)
            } else {
                input.add(pType)
            }
        }
        for (j in 0 until jsnOutput.length()) {
            val jsnParams = jsnOutput.getJSONObject(j)
            val jname = jsnParams.getString("Name")
            val jtype = jsnParams.getString("Type")
            val pType = if(jname != null && jtype != null)       types[jtype]  else null

            if(jname == null || pType == null){
                Log("i","","Output: Undefined Name/Type")
                return JsonFormat(input, output, false)
            }else{
                output.add(outputTuple(jname,pType))
            }
        }
        return JsonFormat(input, output, true)
    }

    fun readData(file: String?=null): ByteArray? {
        val name = file ?: "commands.json"
        val filePath = "/mnt/user/0/primary/" + file
        val rtnVal:ByteArray
        // When file is null, filePath is not used and the literal commands.json path is opened
        // instead.
        val myfile = if(file == null) {
            File("/mnt/user/0/primary/commands.json")
        }
        else {
            File(filePath)
        }
        // The buffer is sized from the file's length before the file is opened. File.length()
        // gives 0 for a missing file, and the FileInputStream constructor then throws
        // FileNotFoundException, so null is returned.
        rtnVal = ByteArray(myfile.length().toInt())
        try {
            val stream = FileInputStream(myfile)
            try {
                val r = stream.read(rtnVal, 0, myfile.length().toInt())
                Log.e("bytes read: ", "readData: " + r)
            } catch (e: IOException) {
                Log.e("JSON ", "Error in reading file:"+"$name"+"...!!!")
                return null
            } finally {
                // Closing in finally releases the stream whether the read succeeds or throws.
                stream.close()
            }

        } catch (e: FileNotFoundException) {
            Log.e("JSON ", "File Not Found: $name")
            return null
        }
        return rtnVal
    }

    internal fun readCommands(engine: AudioEngine, cmdFile: String? = null, cmdData: ByteArray? = null) {
        // Bytes passed in take priority over cmdFile; when neither yields data, readData's null
        // ends the call with nothing defined.
        val str = if(cmdData != null) {
            String(cmdData, Charset.defaultCharset())
        } else {
            // read from file path
            val d = readData(cmdFile) ?: return
            String(d, Charset.defaultCharset())
        }
        val jObj = JSONObject(str)
        val modId = jObj.getString("ModuleId")
        val jCmds = jObj.getJSONObject("ALL_COMMANDS")
        val sigs = jCmds.getJSONArray("COMMAND_LIST")

        // ModuleId is read as hex and narrowed to its low byte, so "41" gives 0x41 and "141" also
        // gives 0x41.
        val moduleId: Byte = if(modId != null) modId.toInt(16).toByte() else 0x40

        loop@ for (c in 0 until sigs.length()) {
            val sig = sigs.getJSONObject(c)
            val qName: String?
            val buffered: Boolean
            val idStr : String?
            var input: Array<ParamType> = arrayOf()
            var output: Array<outputTuple> = arrayOf()
            var getInput: Array<ParamType> = arrayOf()
            var getOutput: Array<outputTuple> = arrayOf()

            qName = sig.getString("CmdName")
            buffered = sig.getBoolean("buffered")
            idStr = sig.getString("id")

            if (qName == null || idStr == null) {
                Log("i","","Command has missing arguments[CmdName/buffered/id]")
                continue
            }

            // A buffered value of true selects Buffered, whose ct is 8; false selects Direct,
            // whose ct is 0.
            val ct = when {
                buffered -> CommandType.Buffered
                else -> CommandType.Direct
            }

            // A missing setFormat key becomes null through the catch, leaving input and output
            // empty.
            val setFormat = try { sig.getJSONObject("setFormat")} catch (e: Exception) { null }
            if (setFormat != null) {
                // If loadFormat throws, the null result keeps the command with empty set arrays
                // instead of skipping it; only a format that loads with ok false skips the
                // command.
                val jsnSetFormat = try{loadFormat(setFormat)}  catch (e: Exception){ null }

                if (jsnSetFormat != null) {
                    if (!jsnSetFormat.ok) {
                        Log("i","",qName + ": Error in setFormat parameter")
                        continue@loop
                    }
                    try{
                        input = toParamTypeArray(jsnSetFormat.input)
                        output = toOutTupleArray(jsnSetFormat.output)
                    }catch (_: Exception){}
                }

            }

            val getFormat = try { sig.getJSONObject("getFormat")} catch (e: Exception){ null }
            if (getFormat != null) {
                val jsnGetFormat = try { loadFormat(getFormat) } catch (e: Exception) { null }

                if (jsnGetFormat != null) {
                    if (!jsnGetFormat.ok) {
                        Log("i","",qName + ": Error in getFormat parameter")
                        continue@loop
                    }

                    try {
                        getInput = toParamTypeArray(jsnGetFormat.input)
                        getOutput = toOutTupleArray(jsnGetFormat.output)
                    } catch (_: Exception) {}
                }
            }

            // With neither setFormat nor getFormat, a valid notifyFormat is still required, but it
            // is only checked and never passed to define, so both definitions stay empty.
            if(setFormat == null && getFormat == null) {
                val notifyFormat = try { sig.getJSONObject("notifyFormat") } catch (e: Exception) { null }
                if (notifyFormat == null) {
                    Log("i","",qName + "): No format specified")
                    continue@loop
                }
                val ok = loadFormat(notifyFormat)
                if(!ok.ok) {
                    Log("i","",qName + "): Error in notifyFormat parameter")
                    continue@loop
                }
            }

            // The id is hex: bits 8 to 15 form group and bits 0 to 7 form id, so "1A05" gives group 0x1A
            // and id 0x05.
            val v0 = idStr.toLong(16)
            var group = ((v0 and 0xff00) shr 8).toByte()
            // The masks drop anything above bit 15, so "11A05" also yields group 0x1A and id 0x05.
            var id = (v0 and 0xff).toByte()

            // One definition describes set (input plus output names and types), the other get
            // (getInput plus getOutput).
            if (!engine.define(qName, group, id, null, moduleId, ct, false, formatDefinition(input,toStringArray(output), toParamTypeArray(output)), formatDefinition(getInput,toStringArray(getOutput), toParamTypeArray(getOutput)))) {
                // A false return from define only logs, and the loop moves on to the next command.
                Log("i","",qName + ": Could not define command")
            } else {
                // toUByte keeps the logged numbers unsigned, so an id byte of 0xF0 prints 240
                // instead of -16.
                Log("i","JSON Parser: ", "command "+ qName + ":" + ((group) .toUByte().toInt()) + ":" + (id).toUByte().toInt() + " - added")
            }
        }
    }

    /**
     * Maps the Type strings used in format objects to ParamType; UInt8 and UInt16 are aliases that
     * resolve to the same values as Byte and Byte2.
     */
    val types = hashMapOf<String, ParamType>(
        "Bool" to ParamType.Bool,
        "Byte" to ParamType.Byte,
        "Byte2" to ParamType.Byte2,
        "Byte4" to ParamType.Byte4,
        "UInt8" to ParamType.Byte,
        "UInt16" to ParamType.Byte2,
        "UInt32" to ParamType.UInt32,
        "Int32" to ParamType.Int32,
        "Byte8" to ParamType.Byte8,
        "Byte16" to ParamType.Byte16,
        "Byte32" to ParamType.Byte32,
        "Byte64" to ParamType.Byte64,
        "Byte128" to ParamType.Byte128,
        "Float" to ParamType.Float,
        "String" to ParamType.String,
        "Double" to ParamType.Double
    )

    /**
     * toStringArray and the outputTuple overload of toParamTypeArray keep element order, so index
     * i of both arrays describes the same output field.
     */
    fun toStringArray(inp: Array<outputTuple>): Array<String> {
        return inp.mapTo(arrayListOf()) { it.name }.toTypedArray()
    }

    fun toParamTypeArray(inp: Array<outputTuple>): Array<ParamType> {
        return inp.mapTo(arrayListOf()) { it.value }.toTypedArray()
    }

    fun toParamTypeArray(from: ArrayList<ParamType>): Array<ParamType> {
        return from.toTypedArray()
    }

    fun toOutTupleArray(from: ArrayList<outputTuple>): Array<outputTuple> {
        return from.toTypedArray()
    }


}
