/*
 * Reads and patches fields of command byte frames and keeps the shared accessory state. A frame is
 * either direct or buffered, which isDirect decides from the command byte at offset 2, and pidLoc,
 * getGrpId and getGrid pick their offsets from that. The set helpers find a command template by
 * bank name in state.cmdBank and write a value or module id into its bytes; if the bank or command
 * is not found they do nothing. setAccessoryInfo copies currentAccessory into connectedAccessory,
 * resetAccessoryInfo clears it, and Log only writes when state.debug is on.
 */
package com.zentanex.audiomanager

import android.util.Log

/**
 * Byte offsets into a command frame. Buffered frames share offset 7 for the parameter id and the
 * length, and offset 12 for the value and the data.
 */
val moduleIdLoc = 1
val cmdLoc = 2
val gridLocBuffered = 6
val gridLocDirect = 5
val directValueLoc = 7
val directPidLoc = 4
val directDataLoc = 8
val bufferedPidLoc = 7
val bufferedLengthLoc = 7
val bufferedValueLoc = 12
val bufferedDataLoc = 12
val addressLoc = 6
val buffSizeLoc = 8
val paramLengthLoc = 8

val bufferedBit = 0x80

/**
 * Byte width of each parameter type. String is fixed at 64 bytes and Data at 128, so both are
 * fixed-size fields.
 */
val sizeMap = hashMapOf(
    ParamType.Byte to 1,
    ParamType.Byte2 to 2,
    ParamType.Byte4 to 4,
    ParamType.Byte16 to 16,
    ParamType.Byte32 to 32,
    ParamType.Byte64 to 64,
    ParamType.Byte100 to 100,
    ParamType.Byte128 to 128,
    ParamType.UInt32 to 4,
    ParamType.Bool to 4,
    ParamType.Int16 to 2,
    ParamType.Int32 to 4,
    ParamType.Byte8 to 8,
    ParamType.Float to 4,
    ParamType.Double to 8,
    ParamType.String to 64,
    ParamType.Data to 128
)

/**
 * Command name to one-byte code. Every code is below 0x80, so toByte keeps each one positive.
 */
val AV35xxBtldrCommands = hashMapOf(
                                    "Loopback"                  to 0x00.toByte(),
                                    "HardwareVersion"           to 0x01.toByte(),
                                    "BootloaderVersion"         to 0x02.toByte(),
                                    "SerialNumber"              to 0x03.toByte(),
                                    "ModelName"                 to 0x04.toByte(),
                                    "FlashStatus"               to 0x05.toByte(),
                                    "FlashDI"                   to 0x06.toByte(),
                                    "FlashDO"                   to 0x07.toByte(),
                                    "AccHWVersion"              to 0x11.toByte(),
                                    "AccFWVersion"              to 0x12.toByte(),
                                    "AccManufacturer"           to 0x13.toByte(),
                                    "AccProductName"            to 0x14.toByte(),
                                    "AccModelName"              to 0x15.toByte(),
                                    "AccSerialNumber"           to 0x16.toByte(),
                                    "AccEAProtocolName"         to 0x17.toByte(),
                                    "AccAppBundleId"            to 0x18.toByte(),
                                    "AccRequestAppLaunch"       to 0x19.toByte(),
                                    "CommitConfigParams"        to 0x1f.toByte(),
                                    "ExecMode"                  to 0x20.toByte(),
                                    "AppAuthStatus"             to 0x22.toByte(),
                                    "AppAuthChallenge"          to 0x23.toByte(),
                                    "AppAuthResponse"           to 0x24.toByte(),
                                    "JumpToBootloader"          to 0x25.toByte(),
                                    "ImageInfo"                 to 0x29.toByte(),
                                    "JumpToApp"                 to 0x2A.toByte(),
                                    "DiagDVMChannel"            to 0x31.toByte(),
                                    "DiagDVMRead"               to 0x32.toByte(),
                                    "DiagGPIOSelect"            to 0x33.toByte(),
                                    "DiagGPIOPinCfg"            to 0x34.toByte(),
                                    "DiagGPIOValue"             to 0x35.toByte(),
                                    "DiagEnableClockOutput"     to 0x36.toByte(),
                                    "DiagI2CClockRate"          to 0x37.toByte(),
                                    "DiagI2CSetSlaveAddress"    to 0x38.toByte(),
                                    "DiagI2CRead"               to 0x39.toByte(),
                                    "DiagI2CWrite"              to 0x3a.toByte(),
                                    "DiagMBXCVRForce"           to 0x3b.toByte(),
                                    "DiagVDDAuxAdj"             to 0x3c.toByte(),
                                    "DiagJtagOverride"          to 0x3d.toByte(),
                                    "DiagMBCMState"             to 0x3e.toByte(),
                                    "DiagHWConfig"              to 0x3f.toByte(),
                                    "DiagHPVolume"              to 0x4E.toByte(),
                                    "FlashAccessStatus"         to 0x72.toByte(),
                                    "FlashAccessChallenge"      to 0x73.toByte(),
                                    "FlashAccessResponse"       to 0x74.toByte(),
                                    "FlashRead"                 to 0x75.toByte(),
                                    "FlashErase"                to 0x76.toByte(),
                                    "FlashWrite"                to 0x77.toByte(),
                                    "FlashVerify"               to 0x78.toByte(),
                                    "FlashCommit"               to 0x79.toByte(),
                                    "FlashLock"                 to 0x7a.toByte(),
                                    "FlashControl"              to 0x7D.toByte(),
                                    "BootControl"               to 0x7E.toByte(),
                                    "Reset"                     to 0x7F.toByte())

/**
 * Only the low nibble counts, and values 3 to 15 are direct. For example, 0x84 gives 4, which is
 * direct, and 0x82 gives 2, which is buffered.
 */
fun isDirect(cmd: ByteArray) : Boolean {
    return (cmd[cmdLoc].toInt() and 0xf)>2
}

/**
 * The parameter id is at offset 4 in a direct frame and at offset 7 in a buffered one.
 */
fun pidLoc(cmd: ByteArray) : Int {
    return if (isDirect(cmd)) directPidLoc else bufferedPidLoc
}

/**
 * Shared singletons. currentAccessory is the source that setAccessoryInfo copies into
 * connectedAccessory, and state holds cmdBank, transport and debug, which the helpers below read.
 */
val currentAccessory = CurrentAccessory()

val connectedAccessory = AccessoryInfo()
val state = Utils.Globals()
val jutils = JUtils()

/**
 * Linear scan in which the first bank with a matching name wins. Returns null when none matches.
 */
fun getCommandSet(forBank: String) : GenericCommands? {
    for (bank in state.cmdBank) {
        if (bank.name == forBank) {
            return bank.commands
        }
    }
    return null
}

fun getCommand(cmd: ByteArray) : Int {
    // The 0xff mask gives the id as 0..255, so byte 0xFF reads as 255, not -1.
    return cmd[pidLoc(cmd)].toInt() and 0xff
}

/**
 * Returns the offset itself (5 or 6) as a byte, not the group byte stored there, which getGrpId
 * reads.
 */
fun getGridLoc(cmd: ByteArray) : Byte {
    return (if (isDirect(cmd)) gridLocDirect else gridLocBuffered).toByte()
}

fun getGrpId(cmd: ByteArray) : Byte {
    val gridLoc = if (isDirect(cmd)) gridLocDirect else gridLocBuffered
    return cmd[(gridLoc)]
}
/**
 * Group id forms the high byte and parameter id the low byte, e.g. group 0x12 with id 0x05 gives
 * 0x1205, and with id 0xFF gives 0x12FF (getCommand gives the id as 0..255).
 */
fun getGrid(cmd: ByteArray) : Short {
    // A group byte of 0x80 or more sign-extends in toInt, but toShort keeps only the low 16 bits.
    // So group 0x92 with id 0x05 still gives 0x9205 as a short.
    return ((getGrpId(cmd).toInt() shl 8) or getCommand(cmd)).toShort()
}

fun getParameterLength(cmd: ByteArray) : Int {
    // Takes the four bytes at offsets 8 to 11. copyOfRange throws if the frame is shorter than 12
    // bytes.
    return JUtils().data2UInt32(cmd.copyOfRange(paramLengthLoc, paramLengthLoc+4))
}

fun getDirectData(cmd: ByteArray) : Int {
    return JUtils().data2UInt32(cmd.copyOfRange(directDataLoc, directDataLoc+4))
}

fun getBufferedData(cmd: ByteArray) : Int {
    return JUtils().data2UInt32(cmd.copyOfRange(bufferedDataLoc, bufferedDataLoc+4))
}

/**
 * Reads the parameter length's count of bytes from offset 16.
 */
fun getKeyData(cmd: ByteArray) : Int {
    // Offset 16 is where setBufferedValue writes its flag byte.
    return JUtils().data2UInt32(cmd.copyOfRange(11+5, 11+5+getParameterLength(cmd)))
}

/**
 * Builds a new array; it does not change the original. Bytes from..to-1 are replaced by sub, so
 * the size changes when sub's length differs from to-from. For example, size 12, a 4-byte sub and
 * 8..12 give 8+4+0, which is 12. It throws if to exceeds the size or from exceeds to. A warning is
 * logged on every call.
 */
fun replaceSubRange(original: ByteArray, sub: ByteArray, from: Int, to: Int) : ByteArray {
    val firstPart = original.copyOfRange(0, from)
    Log.w("Utils: ","lastIndex: " + original.lastIndex + " size: " + original.size)
    val lastPart = original.copyOfRange(to, original.size)
    return firstPart + sub + lastPart
}

fun getAction(cmd: ByteArray) : Action {
    // Uses the low three bits. For example, 0x82 gives 2, which is Set, while 0, 5, 6 and 7 give
    // None.
    return when (cmd[cmdLoc].toInt() and 0x07) {
        1 -> Action.Get
        2 -> Action.Set
        3 -> Action.DirectSet
        4 -> Action.DirectGet
        else -> Action.None
    }
}

/**
 * The same offset that setModuleId writes.
 */
fun getModuleId(cmd: ByteArray) = cmd[moduleIdLoc]

fun toArrayList(from: Array<Operations>) : ArrayList<Operations> {
    val result = ArrayList<Operations>()
    for (item in from) {
        result.add(item)
    }
    return result
}

/**
 * The same elements, in an array of the same size.
 */
fun toAnyArray(from: Array<Any>) : Array<Any?> {

    val array = arrayOfNulls<Any>(from.size)
    for (i in 0..from.size-1) {
        array[i] =  from[i]
    }
    return array
}

/**
 * The same elements as non-null values; a null element throws IllegalArgumentException.
 */
@JvmName("toNonNullArray")
fun Array<Any?>.toAnyArray() : Array<Any> {
    return requireNoNulls()
}

fun isWrite(cmd: ByteArray) : Boolean {
    // Tests bit 1 of the command byte. Of the actions getAction maps, Set (2) and DirectSet (3)
    // count as writes, and Get (1) and DirectGet (4) do not.
    return cmd[cmdLoc].toInt() and 0x02 == 0x02
}

/**
 * Writes 0x01 or 0x00 at offset 8, which is directDataLoc, into the array that genFormat.command
 * returns.
 */
fun setDirectValue(bank: String, cmd: String, enable: Boolean) {
    val commands = getCommandSet(bank)
    val genFormat = commands?.getGenFormat(cmd)
    if (genFormat!=null) {
        val command = genFormat.command
        command[directValueLoc+1] = if (enable) 0x01.toByte() else 0x00.toByte()
    }
}

fun setDirectValue(bank: String, cmd: String, value: Int) {
    val commands = getCommandSet(bank)
    val genFormat = commands?.getGenFormat(cmd)
    if (genFormat!=null) {
        // The four bytes at directDataLoc are replaced and the result is assigned back to command.
        // The frame keeps its length only if v has four bytes.
        val v = jutils.int2ByteArray(value)
        genFormat.command = replaceSubRange(genFormat.command, v, directDataLoc, directDataLoc+4)
    }
}

/**
 * The flag goes at offset 16, four bytes past bufferedValueLoc. That is the same start that
 * getKeyData reads from.
 */
fun setBufferedValue(bank: String, cmd: String, enable: Boolean) {
    val commands = getCommandSet(bank)
    val genFormat = commands?.getGenFormat(cmd)
    if (genFormat!=null) {
        val command = genFormat.command
        command[bufferedValueLoc+4] = if (enable) 0x01.toByte() else 0x00.toByte()
    }
}

fun setModuleId(bank: String, cmd: String, id: Byte) {
    val commands = getCommandSet(bank)
    val genFormat = commands?.getGenFormat(cmd)
    if (genFormat!=null) {
        val command = genFormat.command
        command[moduleIdLoc] = id
    }
}

/**
 * Returns the first index holding b, or -1 when b is absent or the array is empty.
 */
fun getIndexOf(b: Byte, array: ByteArray) : Int {
    for (i in 0..array.size-1) {
        if (array[i] == b) {
            return i
        }
    }
    return -1
}

fun setAccessoryInfo() {
    // ready becomes true only when the current accessory's ready value equals the AccessoryReady
    // event.
    connectedAccessory.ready = currentAccessory.ready==InternalAdminEvent.AccessoryReady
    connectedAccessory.connected = currentAccessory.connected
    connectedAccessory.reConnected = currentAccessory.reConnected
    connectedAccessory.name = currentAccessory.name
    connectedAccessory.manufacturer = currentAccessory.manufacturer
    connectedAccessory.modelNumber = currentAccessory.modelNumber
    connectedAccessory.accProtocol = currentAccessory.accProtocol
    connectedAccessory.firmwareRev = currentAccessory.firmwareRev
    connectedAccessory.hardwareRev = currentAccessory.hardwareRev
    connectedAccessory.serialNumber = currentAccessory.serialNumber
    connectedAccessory.accProtocol = currentAccessory.accProtocol

    // For USB, a fresh ConnectedUsbDevice is created on each call with the vendor and device ids.
    // For any other transport, usbDevice keeps whatever it held before.
    if (state.transport == Transport.Usb) {
        connectedAccessory.usbDevice = ConnectedUsbDevice()
        connectedAccessory.usbDevice?.vendorId = currentAccessory.usbDevice.vendorId
        connectedAccessory.usbDevice?.deviceId = currentAccessory.usbDevice.deviceId

    }
}

fun setAccessory() {
}

fun resetAccessoryInfo() {
    // Only connected and the text fields are cleared. ready, reConnected and usbDevice keep their
    // values.
    connectedAccessory.connected = false
    connectedAccessory.name = ""
    connectedAccessory.manufacturer = ""
    connectedAccessory.modelNumber = ""
    connectedAccessory.accProtocol = ""
    connectedAccessory.firmwareRev = ""
    connectedAccessory.hardwareRev = ""
    connectedAccessory.serialNumber = ""
}

fun Log(c: String, s1: String, s2: String) {
    // When debug is off nothing is logged, and a level letter other than v, i, d, w or e is
    // silently dropped.
    if (state.debug) {
        when (c) {
            "v" -> Log.v(s1, s2)
            "i" -> Log.i(s1, s2)
            "d" -> Log.d(s1, s2)
            "w" -> Log.w(s1, s2)
            "e" -> Log.e(s1, s2)
        }
    }
}
