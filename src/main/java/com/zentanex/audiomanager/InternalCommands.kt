/*
 * Registers named device commands with an AudioEngine. initInternalCommands stores the engine, and
 * defineInternalCommands and defineDualFWCommands then register through it. Each define call
 * passes a command name, a command number, the bank string, a module id, a CommandType, a flag,
 * and one or two formatDefinition layouts. Within the bank every command number is distinct.
 * ImageSetSelect is registered only through the dual-firmware path, never by
 * defineInternalCommands.
 */
package com.zentanex.audiomanager

class InternalCommands {
    /**
     * Null until initInternalCommands runs. While it is null, both no-argument define methods skip
     * all work.
     */
    var engine: AudioEngine? = null

    /**
     * Can be called again, and later define calls then go to the newest engine.
     */
    fun initInternalCommands(engine: AudioEngine) {
        this.engine = engine
    }

    /**
     * Registers the AV35xx set and then the SDHM set, which adds nothing. If no engine is stored,
     * the call quietly registers nothing and raises no error.
     */
    fun defineInternalCommands() {
        engine?.let {
            defineAV35xxCommands(it)
            defineSDHMCommands(it)
        }

    }

    /**
     * Kept apart from defineInternalCommands, so ImageSetSelect exists only when a caller asks for
     * it explicitly.
     */
    fun defineDualFWCommands() {
        engine?.let { addDualFWCommands(it) }
    }

    // the following are unique FW commands used to support OTA operations
    fun addDualFWCommands(eng: AudioEngine) {
        // The literal 65 equals 0x41, the default module id of the AV35xx set. Number 123 falls in
        // a gap of that set (121 and 126 are its neighbours), so this command reuses none of its
        // numbers.
        eng.define(
                "ImageSetSelect",
                0.toByte(),
                123.toByte(),
                "AV35xxBtLdr",
                65.toByte(),
                CommandType.Direct,
                false,
                formatDefinition(arrayOf(ParamType.UInt32), arrayOf("HWVersion"), arrayOf(ParamType.UInt32)),
                formatDefinition(arrayOf(), arrayOf("HWVersion"), arrayOf(ParamType.UInt32))
        )
    }

    // the following are unique commands, supported by the AV35xx DSP
    fun defineAV35xxCommands(eng: AudioEngine) {
        // The shared string key for every command here and for the setDirectValue lookups below.
        var bank: String = "AV35xxBtLdr"
        // 0x41 is the default module id for this bank. Commands that pass 0x40 instead
        // (ExecMode, the AppAuth commands, JumpToBootloader and ImageInfo) drop the low bit.
        var moduleId  = 0x41.toByte()

        // Passes two layouts: the first with a UInt32 in its leading array, the second with an
        // empty one. In both, the name array pairs one-to-one with the trailing type array, so
        // keep them the same length.
        eng.define(
                "HWVersion",
                0,
                1,
                bank,
                moduleId,
                CommandType.Direct,
                false,
                formatDefinition(arrayOf(ParamType.UInt32), arrayOf("HWVersion"), arrayOf(ParamType.UInt32)),
                formatDefinition(arrayOf(), arrayOf("HWVersion"), arrayOf(ParamType.UInt32))
        )

        eng.define(
                "BootloaderVersion",
                0,
                2,
                bank,
                moduleId,
                CommandType.Direct,
                false,
                formatDefinition(arrayOf(ParamType.UInt32), arrayOf("BootloaderVersion"), arrayOf(ParamType.UInt32)),
                formatDefinition(arrayOf(), arrayOf("BootloaderVersion"), arrayOf(ParamType.UInt32))
        )

        // Every Direct command in this file uses a UInt32 layout. Buffered carries all the ByteN
        // and String layouts and also some UInt32 ones, such as ExecMode and FlashVerify.
        eng.define(
                "SerialNumber",
                0,
                3,
                bank,
                moduleId,
                CommandType.Buffered,
                false,
                formatDefinition(arrayOf(ParamType.Byte64), arrayOf("SerialNumber"), arrayOf(ParamType.Byte64)),
                formatDefinition(arrayOf(), arrayOf("SerialNumber"), arrayOf(ParamType.Byte64))
        )

        // Passes a single layout with an empty leading array; it is the only String-typed layout
        // in the file.
        eng.define(
                "ModelName", 0, 4, bank, moduleId, CommandType.Buffered, false,
                formatDefinition(arrayOf(), arrayOf("ModelName"), arrayOf(ParamType.String))
        )

        // Numbers 17 to 22 form a consecutive block of Acc and App fields, and each passes a
        // single layout.
        eng.define(
                "AccHWVersion",
                0,
                17,
                bank,
                moduleId,
                CommandType.Direct,
                false,
                formatDefinition(arrayOf(ParamType.UInt32), arrayOf("AccHWVersion"), arrayOf(ParamType.UInt32))
        )

        // The field name AccFirmwareVersion differs from the command name AccFWVersion. Every
        // other single-field command in this method uses its own command name. The positional
        // layout may follow the named arguments because those sit in their own positions.
        eng.define(
            "AccFWVersion",
                0,
                18,
                bank,
                moduleId,
                type = CommandType.Direct,
                valRequest = false,
                formatDefinition(arrayOf(ParamType.UInt32), arrayOf("AccFirmwareVersion"), arrayOf(ParamType.UInt32))
        )

        eng.define(
                "AccManufacturer", 0, 19, bank, moduleId, CommandType.Buffered, false,
                formatDefinition(arrayOf(ParamType.Byte32), arrayOf("AccManufacturer"), arrayOf(ParamType.Byte32))
        )

        eng.define(
            "AccProductName", 0, 20, bank, moduleId, CommandType.Buffered, false,
                formatDefinition(arrayOf(ParamType.Byte64), arrayOf("AccProductName"), arrayOf(ParamType.Byte64))
        )

        eng.define(
            "AccModelName", 0, 21, bank, moduleId, CommandType.Buffered, false,
                formatDefinition(arrayOf(ParamType.Byte64), arrayOf("AccModelName"), arrayOf(ParamType.Byte64))
        )

        eng.define(
            "AppSerialNumber", 0, 22, bank, moduleId, CommandType.Buffered, false,
                formatDefinition(arrayOf(ParamType.Byte64), arrayOf("AppSerialNumber"), arrayOf(ParamType.Byte64))
        )

        // Triggers parameter commit flash operation.
        eng.define(
                "CommitConfigParams",
                0,
                31,
                bank,
                moduleId,
                CommandType.Direct,
                false,
                formatDefinition(arrayOf(ParamType.UInt32), arrayOf("CommitConfigParams"), arrayOf(ParamType.UInt32))
        )
        // Marks CommitConfigParams as a direct-value command right after it is defined. The
        // setDirectValue lookup uses the bank and name, so it must match the define call exactly.
        setDirectValue(bank, "CommitConfigParams", true)

        eng.define(
                "ExecMode", 0, 32, bank, (0x40).toByte(), CommandType.Buffered, false,
                formatDefinition(arrayOf(), arrayOf("ExecMode"), arrayOf(ParamType.UInt32))
        )

        // Numbers 34 to 36 form a status, challenge and response trio on module 0x40. FlashAccess
        // at 114 to 116 repeats that trio on 0x41 with the same UInt32 and Byte16 layouts.
        eng.define(
                "AppAuthStatus",
                0,
                34,
                bank,
                (0x40).toByte(),
                CommandType.Direct,
                false,
                formatDefinition(arrayOf(ParamType.UInt32), arrayOf("AppAuthStatus"), arrayOf(ParamType.UInt32))
        )

        eng.define(
                "AppAuthChallenge", 0, 35, bank, (0x40).toByte(), CommandType.Buffered, false,
                formatDefinition(arrayOf(ParamType.Byte16), arrayOf("AppAuthChallenge"), arrayOf(ParamType.Byte16))
        )

        eng.define(
                "AppAuthResponse", 0, 36, bank, (0x40).toByte(), CommandType.Buffered, false,
                formatDefinition(arrayOf(ParamType.Byte16), arrayOf("AppAuthResponse"), arrayOf(ParamType.Byte16))
        )

        eng.define(
                "JumpToBootloader", 0, 37, bank, (0x40).toByte(), CommandType.Buffered, false,
                formatDefinition(arrayOf(ParamType.UInt32), arrayOf("JumpToBootloader"), arrayOf(ParamType.UInt32))
        )

        // Five names pair by position with five types: addr and size take Byte4 each, and rev, min
        // and maj take one Byte each. The same layout reappears word for word as FlashCommit's
        // second layout.
        eng.define(
                "ImageInfo", 0, 41, bank, (0x40).toByte(), CommandType.Buffered, false,
                formatDefinition(
                        arrayOf(ParamType.Byte4),
                        arrayOf("addr", "size", "rev", "min", "maj"),
                        arrayOf(ParamType.Byte4, ParamType.Byte4, ParamType.Byte, ParamType.Byte, ParamType.Byte)
                )
        )

        eng.define(
                "FlashAccessStatus", 0, 114, bank, moduleId, CommandType.Direct, false,
                formatDefinition(arrayOf(ParamType.UInt32), arrayOf("FlashAccessStatus"), arrayOf(ParamType.UInt32))
        )

        eng.define(
                "FlashAccessChallenge", 0, 115, bank, moduleId, CommandType.Buffered, false,
                formatDefinition(arrayOf(ParamType.Byte16), arrayOf("FlashAccessChallenge"), arrayOf(ParamType.Byte16))
        )

        eng.define(
                "FlashAccessResponse", 0, 116, bank, moduleId, CommandType.Buffered, false,
                formatDefinition(arrayOf(ParamType.Byte16), arrayOf("FlashAccessResponse"), arrayOf(ParamType.Byte16))
        )

        // The flash commands take consecutive numbers 118 to 121; this method uses no 117.
        eng.define(
                "FlashErase", 0, 118, bank, moduleId, CommandType.Direct, false,
                formatDefinition(arrayOf(ParamType.UInt32), arrayOf("FlashErase"), arrayOf(ParamType.UInt32))
        )

        eng.define(
                "FlashWrite", 0, 119, bank, moduleId, CommandType.Buffered, false,
                formatDefinition(arrayOf(ParamType.Byte128), arrayOf("FlashWrite"), arrayOf(ParamType.Byte128))
        )

        eng.define(
                "FlashVerify", 0, 120, bank, moduleId, CommandType.Buffered, false,
                formatDefinition(arrayOf(ParamType.UInt32), arrayOf("FlashVerify"), arrayOf(ParamType.UInt32))
        )

        // The first layout names five single-Byte fields whose last two are spelled minor and
        // major, while the second layout, shared with ImageInfo, spells them min and maj.
        eng.define(
                "FlashCommit", 0, 121, bank, moduleId, CommandType.Buffered, false,
                formatDefinition(
                    arrayOf(ParamType.Byte, ParamType.Byte, ParamType.Byte, ParamType.Byte, ParamType.Byte),
                    arrayOf("type", "size", "rev", "minor", "major"),
                    arrayOf(ParamType.Byte, ParamType.Byte, ParamType.Byte, ParamType.Byte, ParamType.Byte)
            ),
            formatDefinition(
                    arrayOf(ParamType.Byte4),
                    arrayOf("addr", "size", "rev", "min", "maj"),
                    arrayOf(ParamType.Byte4, ParamType.Byte4, ParamType.Byte, ParamType.Byte, ParamType.Byte)
            )
        )

        eng.define(
                "BootControl",
                0,
                126,
                bank,
                moduleId,
                CommandType.Direct,
                false,
                formatDefinition(arrayOf(ParamType.UInt32), arrayOf("BootControl"), arrayOf(ParamType.UInt32))
        )
        // Only CommitConfigParams, BootControl and Reset receive this marking. Other Direct
        // commands, such as HWVersion and FlashErase, stay unmarked.
        setDirectValue(bank, "BootControl", true)

        eng.define(
                "Reset",
                0,
                127,
                bank,
                moduleId,
                CommandType.Direct,
                false,
                formatDefinition(arrayOf(ParamType.UInt32), arrayOf("Reset"), arrayOf(ParamType.UInt32))
        )
        // As with the two earlier markings, this call names a command already defined above it
        // under the same bank.
        setDirectValue(bank, "Reset", true)

        // 255 lies outside Byte's -128..127 range, so unlike the other command numbers it needs
        // toByte(), which stores it as -1.
        eng.define(
            "FlashZero",
            0,
            255.toByte(),
            bank,
            moduleId,
            CommandType.Buffered,
            false,
            formatDefinition(arrayOf(ParamType.UInt32), arrayOf("FlashZero"), arrayOf(ParamType.UInt32))
        )
    }

    /**
     * Left empty, so the second step of defineInternalCommands adds nothing. Commands placed here
     * would be registered after the AV35xx set.
     */
    fun defineSDHMCommands(eng: AudioEngine) {
        // no internal commands to be defined here at present
    }

    /**
     * Neither defineInternalCommands nor defineDualFWCommands calls this, so code added here runs
     * only if a caller invokes it directly.
     */
    fun defineUsbCommand(eng: AudioEngine) {
        // no USB commands to be defined here at present
    }
}
