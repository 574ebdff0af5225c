package com.obvidor.immerse.stubs

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Random
import java.util.zip.CRC32
import org.json.JSONObject

/**
 * Stand-in for the headset's firmware (used by the tests and the start command; not app code). It
 * keeps the headset's state and computes the reply to each command the SDK sends from that state,
 * in the wire format the SDK's code fixes (shared/gaps/sdk.md §5): the command's 12-byte header
 * echoed with result 0 in byte 3, the data in bytes 8..11 for a direct command, or from byte 12 on
 * for a buffered one, whose bytes 8..11 then give the data's length.
 *
 * - App module (commands.json, read from the same file): each command has a value that Set stores
 *   and Get returns; the equalizer keeps ten gains per preset (GrEqSetGain writes one,
 *   GrEqBandGains reads them); BatteryLevel, which the app defines itself (direct, group 0, id
 *   0xFF), reads [batteryLevel].
 * - SDK modules 0x40/0x41: device info, exec mode (app running, two firmware sets), the image info
 *   of both sets, the image-set select, app and flash authentication by challenge, the bundle
 *   version and its commit, boot control and reset ([onReset]).
 * - Firmware update (sdk.md §5g): flash erase of a 4 KiB page, write (bits only cleared, as on NOR
 *   flash), verify of a 4 KiB block by its CRC, commit of an image into its set (invalidate, then
 *   size and version). Flash of the running set's images is refused; so is booting an invalid set.
 * - Anything else gets result 4 (not supported).
 */
class HeadsetFirmware(commandsJson: String, private val productName: String) {

    /** A command of commands.json, with the parameter types of its formats. */
    private class AppCommand(
        val name: String,
        val setIn: List<String>,
        val setOut: List<String>,
        val getIn: List<String>,
        val getOut: List<String>
    )

    /**
     * One image of a firmware set; the version is major shl 16 or minor shl 8 or patch. It is
     * invalid from its invalidating commit until its final one.
     */
    class Image(val address: Int, var size: Int, var version: Int, var valid: Boolean = true)

    private val appModule: Int
    private val appCommands = HashMap<Int, AppCommand>()
    private val values = HashMap<String, List<Any>>()

    var batteryLevel = 75

    /** Gains in dB of the ten bands, per preset. */
    private val eqGains = arrayOf(
        IntArray(BANDS),
        intArrayOf(6, 5, 3, 1, 0, 0, 0, 0, 0, 0),
        intArrayOf(-2, -1, 0, 2, 4, 4, 2, 0, -1, -2),
        intArrayOf(0, 0, 0, 0, 0, 1, 3, 5, 6, 6)
    )
    private val bandFrequencies = intArrayOf(32, 64, 125, 250, 500, 1000, 2000, 4000, 8000, 16000)

    val hardwareVersion = version(1, 0, 0)
    val bootloaderVersion = version(1, 2, 0)
    val manufacturer = "Stand-in Audio"
    val modelName = "HS-1"
    val serialNumber = "SA0001"
    var appRunning = true

    /** Params (1), firmware (2) and data (3) of firmware set 0 and set 1. */
    val sets = arrayOf(
        mapOf(1 to Image(0x38000, 0x8000, version(2, 3, 1)), 2 to Image(0x48000, 0x60000, version(2, 3, 1)),
            3 to Image(0x10C000, 0x40000, version(2, 3, 1))),
        mapOf(1 to Image(0x21C000, 0x8000, version(2, 2, 0)), 2 to Image(0x22C000, 0x60000, version(2, 2, 0)),
            3 to Image(0x300000, 0x40000, version(2, 2, 0)))
    )
    var currentSet = 0
    var nextSet = 0
    var bundleVersion = sets[0].getValue(2).version
    var committedBundleVersion = bundleVersion
    var bootControl = 0

    /** Flash pages of 4 KiB by page number (address shr 12); an absent page reads as erased. */
    val flash = HashMap<Int, ByteArray>()

    /** Called on the headset's Reset command, after it has switched to the next set. */
    var onReset: (() -> Unit)? = null

    var appAuthorized = false
    var flashAuthorized = false
    private var appChallenge: ByteArray? = null
    private var flashChallenge: ByteArray? = null
    private val random = Random()

    init {
        val json = JSONObject(commandsJson)
        appModule = json.getString("ModuleId").toInt(16)
        val list = json.getJSONObject("ALL_COMMANDS").getJSONArray("COMMAND_LIST")
        for (i in 0 until list.length()) {
            val c = list.getJSONObject(i)
            fun types(format: String, part: String): List<String> {
                val a = c.optJSONObject(format)?.optJSONArray(part) ?: return emptyList()
                return (0 until a.length()).map { a.getJSONObject(it).getString("Type") }
            }
            val command = AppCommand(c.getString("CmdName"), types("setFormat", "input"),
                types("setFormat", "output"), types("getFormat", "input"), types("getFormat", "output"))
            appCommands[c.getString("id").toInt(16)] = command
            values[command.name] = INITIAL[command.name] ?: command.getOut.ifEmpty { command.setIn }.map { zero(it) }
        }
    }

    /** The value(s) the headset holds for an app command, in the order of its outputs. */
    @Synchronized
    fun values(command: String): List<Any> = values.getValue(command)

    /** Changes an app command's value on the headset itself, as its own buttons would. */
    @Synchronized
    fun setValues(command: String, vararg value: Any) {
        values[command] = value.toList()
    }

    /** The gains of one preset's ten bands. */
    @Synchronized
    fun eqGains(preset: Int): IntArray = eqGains[preset].copyOf()

    /** The reply to one command (the bytes between the frame's header and checksum), or null for none. */
    @Synchronized
    fun answer(command: ByteArray): ByteArray? {
        if (command.size < 12) return null
        val buffered = command[2].toInt() and 0x80 != 0
        val write = (command[2].toInt() and 0x07) in intArrayOf(SET, DIRECT_SET)
        return try {
            when (command[1].toInt() and 0xFF) {
                appModule -> appAnswer(command, buffered, write)
                0x40, 0x41 -> sdkAnswer(command, buffered, write)
                else -> refuse(command, NOT_SUPPORTED)
            }
        } catch (e: RuntimeException) {
            // too few parameter bytes for the command's format
            refuse(command, FAILED)
        }
    }

    private fun appAnswer(c: ByteArray, buffered: Boolean, write: Boolean): ByteArray {
        // group and id are in bytes 6 and 7 for direct commands too (the SDK swaps them on the wire)
        val key = ((c[6].toInt() and 0xFF) shl 8) or (c[7].toInt() and 0xFF)
        if (key == BATTERY_LEVEL && !buffered) {
            return if (write) refuse(c, NOT_SUPPORTED) else direct(c, batteryLevel)
        }
        val command = appCommands[key] ?: return refuse(c, NOT_SUPPORTED)
        val name = command.name
        if (!buffered) {
            if (write) values[name] = listOf(u32(c, 8))
            return direct(c, values.getValue(name)[0] as Int)
        }
        if (write) {
            val input = decode(command.setIn, c)
            if (name == "GrEqSetGain") {
                val (preset, band, gain) = input.map { it as Int }
                if (preset !in eqGains.indices || band !in 0 until BANDS) return refuse(c, EXCEEDING_LIMITS)
                eqGains[preset][band] = gain
                return buffered(c, encode(command.setOut, input))
            }
            values[name] = input
            return buffered(c, encode(command.setOut, input))
        }
        val output = when (name) {
            "GrEqBandGains", "GrEqBandFrequencies" -> {
                val input = decode(command.getIn, c)
                val preset = input[0] as Int
                if (preset !in eqGains.indices) return refuse(c, EXCEEDING_LIMITS)
                val bands = if (input.size > 1) minOf(input[1] as Int, BANDS) else BANDS
                val data = if (name == "GrEqBandGains") eqGains[preset] else bandFrequencies
                listOf<Any>(preset, bands) + data.toList()
            }
            else -> values.getValue(name)
        }
        return buffered(c, encode(command.getOut, output))
    }

    private fun sdkAnswer(c: ByteArray, buffered: Boolean, write: Boolean): ByteArray? {
        if (!buffered) {
            return when (c[4].toInt() and 0xFF) {
                0x01 -> if (write) refuse(c, NOT_SUPPORTED) else direct(c, hardwareVersion) // HWVersion
                0x02 -> if (write) refuse(c, NOT_SUPPORTED) else direct(c, bootloaderVersion) // BootloaderVersion
                0x11 -> if (write) refuse(c, NOT_SUPPORTED) else direct(c, hardwareVersion) // AccHWVersion
                0x12 -> { // AccFWVersion: the bundle version, set by the app after an update
                    if (write) bundleVersion = u32(c, 8)
                    direct(c, bundleVersion)
                }
                0x1F -> { // CommitConfigParams
                    if (!write) return refuse(c, NOT_SUPPORTED)
                    committedBundleVersion = bundleVersion
                    direct(c, u32(c, 8))
                }
                0x22 -> if (write) refuse(c, NOT_SUPPORTED) else direct(c, if (appAuthorized) 1 else 0) // AppAuthStatus
                0x72 -> if (write) refuse(c, NOT_SUPPORTED) else direct(c, if (flashAuthorized) 1 else 0) // FlashAccessStatus
                0x7B -> { // ImageSetSelect: the set to boot next; the reply gives validity, current and next set
                    if (write) {
                        if (!valid(c[8].toInt() and 1)) return refuse(c, FAILED)
                        nextSet = c[8].toInt() and 1
                    }
                    direct(c, setFlags())
                }
                0x76 -> { // FlashErase: one 4 KiB page, by page number
                    if (!write) return refuse(c, NOT_SUPPORTED)
                    val page = u32(c, 8)
                    if (!authorized() || running(page shl 12, PAGE)) return refuse(c, FAILED)
                    flash.remove(page)
                    direct(c, page)
                }
                0x7E -> { // BootControl
                    if (!write) return refuse(c, NOT_SUPPORTED)
                    bootControl = u32(c, 8)
                    direct(c, bootControl)
                }
                0x7F -> { // Reset: restarts into the next set, without a reply
                    currentSet = nextSet
                    bundleVersion = committedBundleVersion
                    appAuthorized = false
                    flashAuthorized = false
                    onReset?.invoke()
                    null
                }
                else -> refuse(c, NOT_SUPPORTED)
            }
        }
        val id = c[7].toInt() and 0xFF
        if (write) {
            return when (id) {
                0x24 -> { // AppAuthResponse
                    appAuthorized = verify(appChallenge, c)
                    buffered(c, ByteArray(0))
                }
                0x74 -> { // FlashAccessResponse
                    flashAuthorized = verify(flashChallenge, c)
                    buffered(c, ByteArray(0))
                }
                0x25 -> null // JumpToBootloader: this headset's sets run their own update, no bootloader mode
                0x77 -> { // FlashWrite at the address of bytes 4..6; without data it only clears the write buffer
                    val length = u32(c, 8)
                    if (length > 0 && !write(address(c), c.copyOfRange(12, 12 + length))) return refuse(c, FAILED)
                    buffered(c, ByteArray(0))
                }
                0x78 -> { // FlashVerify: the CRC of the 4 KiB block at the address of bytes 4..6
                    if (!authorized() || crc(read(address(c), PAGE)) != u32(c, 12)) return refuse(c, FAILED)
                    buffered(c, ByteArray(0))
                }
                0x79 -> commit(c)
                else -> refuse(c, NOT_SUPPORTED)
            }
        }
        return when (id) {
            0x03, 0x16 -> buffered(c, text(serialNumber)) // SerialNumber, AppSerialNumber
            0x04, 0x15 -> buffered(c, text(modelName)) // ModelName, AccModelName
            0x13 -> buffered(c, text(manufacturer)) // AccManufacturer
            0x14 -> buffered(c, text(productName)) // AccProductName
            // ExecMode: bit 0 app running, bit 1 two firmware sets, bit 4 image-set commands
            0x20 -> buffered(c, int(if (appRunning) 0x13 else 0x12))
            0x23 -> buffered(c, ByteArray(16).also { random.nextBytes(it); appChallenge = it }) // AppAuthChallenge
            0x73 -> buffered(c, ByteArray(16).also { random.nextBytes(it); flashChallenge = it }) // FlashAccessChallenge
            0x29, 0x79 -> { // ImageInfo, FlashCommit: byte 6 = image type, set in the high nibble
                val image = sets[(c[6].toInt() shr 4) and 1][c[6].toInt() and 0x0F] ?: return refuse(c, NOT_SUPPORTED)
                buffered(c, int(image.address) + int(image.size) + int(image.version).copyOf(3))
            }
            else -> refuse(c, NOT_SUPPORTED)
        }
    }

    private fun setFlags(): Int =
        (if (valid(0)) 0x08 else 0) or (if (valid(1)) 0x10 else 0) or (currentSet shl 1) or nextSet

    private fun valid(set: Int) = sets[set].values.all { it.valid }

    /** Whether [size] bytes from [address] touch an image of the running set. */
    private fun running(address: Int, size: Int) =
        sets[currentSet].values.any { address < it.address + it.size && it.address < address + size }

    /** [size] bytes of flash from [address]. */
    @Synchronized
    fun read(address: Int, size: Int): ByteArray = ByteArray(size) { i ->
        flash[(address + i) shr 12]?.get((address + i) and (PAGE - 1)) ?: 0xFF.toByte()
    }

    /** Flash may be changed after either authentication (the app's, or the flash access's). */
    private fun authorized() = appAuthorized || flashAuthorized

    /** Writes [data] at [address]; refused without authentication or into the running set. */
    private fun write(address: Int, data: ByteArray): Boolean {
        if (!authorized() || running(address, data.size)) return false
        data.forEachIndexed { i, b ->
            val page = flash.getOrPut((address + i) shr 12) { ByteArray(PAGE) { 0xFF.toByte() } }
            val at = (address + i) and (PAGE - 1)
            page[at] = (page[at].toInt() and b.toInt()).toByte()
        }
        return true
    }

    /**
     * FlashCommit Set: bytes 4..6 the image's address; byte 12 its type with the set in the high
     * nibble, byte 13 its size in 4 KiB pages (0 invalidates it), bytes 14..16 major, minor, patch.
     */
    private fun commit(c: ByteArray): ByteArray {
        val set = (c[12].toInt() shr 4) and 1
        val image = sets[set][c[12].toInt() and 0x0F] ?: return refuse(c, NOT_SUPPORTED)
        if (!authorized() || set == currentSet || image.address != address(c)) return refuse(c, FAILED)
        val pages = c[13].toInt() and 0xFF
        image.valid = pages > 0
        if (image.valid) {
            image.size = pages shl 12
            image.version = version(c[14].toInt() and 0xFF, c[15].toInt() and 0xFF, c[16].toInt() and 0xFF)
        }
        return buffered(c, ByteArray(0))
    }

    private fun address(c: ByteArray): Int = u32(c, 4) and 0xFFFFFF

    /** CRC-32 (reflected, polynomial 0xEDB88320, initial all ones, no final XOR), as the SDK's Crc32. */
    private fun crc(data: ByteArray): Int = CRC32().apply { update(data) }.value.toInt().inv()

    /** The answer to a challenge: each byte XOR the byte sum of the serial number. */
    private fun verify(challenge: ByteArray?, c: ByteArray): Boolean {
        if (challenge == null || c.size < 28) return false
        val key = serialNumber.toByteArray().sumOf { it.toInt() } and 0xFF
        return challenge.indices.all { (challenge[it].toInt() xor key).toByte() == c[12 + it] }
    }

    private fun header(c: ByteArray, result: Int): ByteArray = c.copyOf(12).also { it[3] = result.toByte() }

    private fun direct(c: ByteArray, value: Int): ByteArray = header(c, OK).also { int(value).copyInto(it, 8) }

    private fun buffered(c: ByteArray, data: ByteArray): ByteArray =
        header(c, OK).also { int(data.size).copyInto(it, 8) } + data

    private fun refuse(c: ByteArray, result: Int): ByteArray = header(c, result)

    private fun u32(c: ByteArray, at: Int): Int = ByteBuffer.wrap(c, at, 4).order(ByteOrder.LITTLE_ENDIAN).int

    private fun int(value: Int): ByteArray = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array()

    private fun text(s: String): ByteArray = s.toByteArray() + 0

    /** Parameters packed from byte 12 the way the SDK's setInputParameters packs them. */
    private fun decode(types: List<String>, c: ByteArray): List<Any> {
        val b = ByteBuffer.wrap(c, 12, c.size - 12).order(ByteOrder.LITTLE_ENDIAN)
        return types.map {
            when (it) {
                "Bool" -> b.get().toInt() != 0
                "Byte", "UInt8" -> b.get().toInt() and 0xFF
                "Byte2", "UInt16" -> b.short.toInt() and 0xFFFF
                "Int16" -> b.short.toInt()
                "Float" -> b.float
                "Double" -> b.double
                else -> b.int
            }
        }
    }

    /** Values in the byte layout of their types, little-endian. */
    private fun encode(types: List<String>, vals: List<Any>): ByteArray =
        types.indices.fold(ByteArray(0)) { out, i ->
            val v = vals.getOrElse(i) { zero(types[i]) }
            val b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
            when (types[i]) {
                "Bool" -> b.put((if (v == true || (v is Number && v.toInt() != 0)) 1 else 0).toByte())
                "Byte", "UInt8" -> b.put((v as Number).toByte())
                "Byte2", "UInt16", "Int16" -> b.putShort((v as Number).toShort())
                "Float" -> b.putFloat((v as Number).toFloat())
                "Double" -> b.putDouble((v as Number).toDouble())
                "String" -> return@fold out + text(v.toString())
                else -> b.putInt((v as Number).toInt())
            }
            out + b.array().copyOf(b.position())
        }

    private fun zero(type: String): Any = when (type) {
        "Bool" -> false
        "Float" -> 0f
        "Double" -> 0.0
        "String" -> ""
        else -> 0
    }

    companion object {
        const val BANDS = 10
        const val PAGE = 0x1000
        /** (group shl 8) or id of the battery level, which the app defines in code. */
        const val BATTERY_LEVEL = 0x00FF
        private const val SET = 2
        private const val DIRECT_SET = 3
        private const val OK = 0
        private const val FAILED = 1
        private const val NOT_SUPPORTED = 4
        private const val EXCEEDING_LIMITS = 5

        fun version(major: Int, minor: Int, patch: Int) = (major shl 16) or (minor shl 8) or patch

        /** The values of a headset as it leaves the factory, where they are not 0. */
        private val INITIAL: Map<String, List<Any>> = mapOf(
            "AutoShutdownMinutes" to listOf(30),
            "GameChatLevel" to listOf(50),
            "WirelessBtMix" to listOf(8),
            "SystemPower" to listOf(1),
            "SideToneLevel" to listOf(3),
            "MicGainDefaultIndex" to listOf(5),
            "MicGainTableSize" to listOf(11),
            "GraphicEqLimits" to listOf(-12, 12)
        )
    }
}
