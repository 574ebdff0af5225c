package com.zentanex.audiomanager

import android.util.Log
import java.util.concurrent.locks.ReentrantLock

class Utils {

    /**
     * public Data members: Globals
     */
    class Globals {
        /**
         * Starts at zero until a firmware value is assigned.
         */
        var currentFirmware: Int = 0
        var matchProtocolStr: Boolean = false
        var nextRunFirmware: Int = 0
        var fwSet0Valid: Boolean = false
        var fwSet1Valid: Boolean = false
        var fwRunSet: Byte = 0
        var version: Double = 0.0
        var forceApp: Boolean = false
        var reuseImage: Int = 0
        /**
         * Lock meant to guard access to these shared settings; callers must acquire and release it
         * themselves.
         */
        var access = ReentrantLock()
        var stack = Stack.NotInitialized
        var transport = Transport.Bluetooth
        var protocolString = ""
        var frmWrkVersion = "0.0"
        var status = OperatingState.NotInitialized
        var accessoryTech: AccessoryTech = AccessoryTech.SingleFirmware
        var btldrType: ChipType = ChipType.AV345X
        var deviceId: Int = 0
        var activeBtldr: String = "AV35xxBtLdr"
        var dockType = DockType.All
        var vendorId: Int = 5901
        var chunkSize = MemoryLayout.size128B
        var cmdBank: ArrayList<CommandBank> = arrayListOf<CommandBank>()
        var reuseSection = ImageType.None
        var autoImageUpdate: Boolean = false
        var debug: Boolean = false
    }

    // Reads the first four bytes as a little-endian value and tells whether it is non-zero
    fun data2Bool(data: ByteArray): Any {
        // Each byte sign-extends, but any non-zero byte among the first four still makes the
        // result non-zero, so this is true exactly when one of them is non-zero. Fewer than four
        // bytes throws an index exception.
        val result = ((data[0].toInt()) or (data[1].toInt() shl 8)
                or (data[2].toInt() shl 16) or (data[3].toInt() shl 24))

        if (result != 0) return true
        return false
    }

    /** ---------------------------------------------------------------------------
     * Function: resetting
     * Topic: Command property for resetting interface
     * Description:
     * Usage: resetting(bytes)
     *
    Inputs: arg      Description
    ---      -------------
    bytes     array representing the output of a command
    Outputs: arg     Description
    ---      -------------
    N/A
    Returns: arg   Description
    ---      -------------
    Bool     returns if command was a reset command
     */
    fun resetting(buffer: ByteArray): Boolean {
        // Byte 4 must hold the Reset opcode and byte 2 the DirectSet action; both must match.
        // Buffers shorter than five bytes throw instead of returning false.
        if (buffer[4] != AV35xxBtldrCommands["Reset"]
            || buffer[2] != Action.DirectSet.act
        ) return false

        return true
    }

    fun Log(level: String, tag: String, message: String) {
        // Nothing is logged unless the debug flag is on, whatever the level.
        if (state.debug) {
            // Only the single-letter levels w, e, i, d and v are written; any other level string
            // drops the message without notice.
            when (level) {
                "w" -> Log.w(tag, message)
                "e" -> Log.e(tag, message)
                "i" -> Log.i(tag, message)
                "d" -> Log.d(tag, message)
                "v" -> Log.v(tag, message)
            }
        }
    }

}
