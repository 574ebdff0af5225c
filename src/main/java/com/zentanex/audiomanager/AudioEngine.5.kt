package com.zentanex.audiomanager

import android.bluetooth.BluetoothDevice

class AudioEngine : SessionManager.SessionMgrDelegate {
    var delegate: EngineDelegate? = null
    private val sessionMgr = SessionManager()
    private val internalCommands = InternalCommands()

    private var reuseSection: Byte = 0
    private var currentOperations = ArrayList<Operations>() // the current set of execution ops

    //  Image update buffer is used to update the header info after the run command is appended to a
    //  sequence of up/streaming firmware or data objects following a start operation.
    private var imageUpdateBuffer = ArrayList<ImageMetadata>()

    interface EngineDelegate {
        fun engineDeviceArrived(device: BluetoothDevice)
        fun engineDeviceUnpaired(device: BluetoothDevice)
        fun engineDeviceVanished(device: BluetoothDevice)
        fun engineStatus(name: FrmWrkStatusEvent, value: Any?)
        fun enginePushNotification(
            action: Action,
            command: String,
            values: ArrayList<responseResult>,
            status: Status
        )

        fun engineResponse(
            action: Action, command: String, values: ArrayList<responseResult>, status: Status
        )

        fun engineAdminEvent(event: adminEvent1, destination: Dest)
    }

    //  Copy the reuse image set to the other image set of the current accessory, then update the
    //  connected accessory's image map for that other set.
    fun updateReuseImageMap(response: ByteArray, status: Status) {
        // The reuse image set is copied onto the other set first, so the image map update that
        // follows reads the copied values.
        updateCurrAccImageMap(state.reuseImage, state.reuseSection)
        // The image map is updated for the opposite set, the one that was just overwritten.
        updateImageMap(if (state.reuseImage == 0) 1 else 0, state.reuseSection)
    }

    //  copy one image set of the current accessory to the other (set 0 -> set 1, or set 1 -> set 0)
    fun updateCurrAccImageMap(set: Int, type: ImageType) {
        var fromImage = currentAccessory.type0Image
        var toImage = currentAccessory.type1Image

        // Any set other than 1 copies set 0 onto set 1.
        if (set == 1) {
            fromImage = currentAccessory.type1Image
            toImage = currentAccessory.type0Image
        }

        when (type) {
            ImageType.Firmware -> {
                toImage.firmwareAddress = fromImage.firmwareAddress
                toImage.firmwareSize = fromImage.firmwareSize
                toImage.firmwareVersion = fromImage.firmwareVersion
            }

            ImageType.Parameters -> {
                toImage.paramsAddress = fromImage.paramsAddress
                toImage.paramsSize = fromImage.paramsSize
                toImage.paramsVersion = fromImage.paramsVersion
            }

            ImageType.Data -> {
                toImage.dataAddress = fromImage.dataAddress
                toImage.dataSize = fromImage.dataSize
                toImage.dataVersion = fromImage.dataVersion
            }

            else -> {

            }
        }
    }

    fun updateImageMap(set: Int, type: ImageType) {
        val iinfo = connectedAccessory
        // Any set other than 0 is treated as set 1.
        val mappings = if (set == 0) iinfo.imageMap0 else iinfo.imageMap1
        val image = if (set == 0) currentAccessory.type0Image else currentAccessory.type1Image
        when (type) {
            ImageType.Firmware -> {
                mappings.firmwareAddress = image.firmwareAddress
                mappings.firmwareSize = image.firmwareSize
                mappings.firmwareVersion = image.firmwareVersion
            }

            ImageType.Parameters -> {
                mappings.paramsAddress = image.paramsAddress
                mappings.paramsSize = image.paramsSize
                mappings.paramsVersion = image.paramsVersion
            }

            ImageType.Data -> {
                mappings.dataAddress = image.dataAddress
                mappings.dataSize = image.dataSize
                mappings.dataVersion = image.dataVersion
            }

            else -> {

            }
        }
    }

    // Save the image address, size and version reported in a response
    fun saveImageInfo(response: ByteArray) {
        // Reads a little-endian block address from bytes 12..15 and a length from bytes 16..19 of
        // the response, so a response shorter than 23 bytes throws here or when the version is
        // read.
        val block = jutils.data2UInt32(response.copyOfRange(12, 16))
        val length = jutils.data2UInt32(response.copyOfRange(16, 20))
        // Joins bytes 20..22 low byte first, e.g. 0x03,0x02,0x01 gives 0x010203. Each byte is
        // widened with its sign, so a byte of 0x80 or more spreads ones into the higher bits.
        val version =
            (response[20].toInt() or (response[21].toInt() shl 8)) or (response[22].toInt() shl 16)

        // Find the block to use
        val imageSet = if ((response[6].toInt() and 0x10) == 0) {
            currentAccessory.type0Image
        } else {
            currentAccessory.type1Image
        }

        // Find the Image type and fill in the appropriate data
        when (response[6].toInt() and 0x03) {
            1 -> {
                imageSet.paramsAddress = block
                imageSet.paramsSize = length
                imageSet.paramsVersion = version
            }

            2 -> {
                imageSet.firmwareAddress = block
                imageSet.firmwareSize = length
                imageSet.firmwareVersion = version
            }

            3 -> {
                imageSet.dataAddress = block
                imageSet.dataSize = length
                imageSet.dataVersion = version
            }
        }

    }

    fun saveVersions() {
        // Accessory info is set before the image maps are copied from both image sets.
        setAccessoryInfo()

        with(currentAccessory) {
            connectedAccessory.imageMap0.paramsAddress = type0Image.paramsAddress
            connectedAccessory.imageMap0.paramsSize = type0Image.paramsSize
            connectedAccessory.imageMap0.paramsVersion = type0Image.paramsVersion
            connectedAccessory.imageMap0.firmwareAddress = type0Image.firmwareAddress
            connectedAccessory.imageMap0.firmwareSize = type0Image.firmwareSize
            connectedAccessory.imageMap0.firmwareVersion = type0Image.firmwareVersion
            connectedAccessory.imageMap0.dataAddress = type0Image.dataAddress
            connectedAccessory.imageMap0.dataSize = type0Image.dataSize
            connectedAccessory.imageMap0.dataVersion = type0Image.dataVersion
            connectedAccessory.imageMap1.paramsAddress = type1Image.paramsAddress
            connectedAccessory.imageMap1.paramsSize = type1Image.paramsSize
            connectedAccessory.imageMap1.paramsVersion = type1Image.paramsVersion
            connectedAccessory.imageMap1.firmwareAddress = type1Image.firmwareAddress
            connectedAccessory.imageMap1.firmwareSize = type1Image.firmwareSize
            connectedAccessory.imageMap1.firmwareVersion = type1Image.firmwareVersion
            connectedAccessory.imageMap1.dataAddress = type1Image.dataAddress
            connectedAccessory.imageMap1.dataSize = type1Image.dataSize
            connectedAccessory.imageMap1.dataVersion = type1Image.dataVersion
        }
    }

    fun clearVersions() {
        connectedAccessory.ready = false
        currentAccessory.ready = adminEvent1.AccessoryNotReady
        connectedAccessory.connected = false
        currentAccessory.connected = false
        connectedAccessory.reConnected = false
        currentAccessory.reConnected = false
        connectedAccessory.name = ""
        currentAccessory.name = ""
        connectedAccessory.manufacturer = ""
        currentAccessory.manufacturer = ""
        connectedAccessory.modelNumber = ""
        currentAccessory.modelNumber = ""
        connectedAccessory.accProtocol = ""
        currentAccessory.accProtocol = ""
        connectedAccessory.firmwareRev = ""
        currentAccessory.firmwareRev = ""
        connectedAccessory.hardwareRev = ""
        currentAccessory.hardwareRev = ""
        connectedAccessory.serialNumber = ""
        currentAccessory.serialNumber = ""
        connectedAccessory.accProtocol = ""
        currentAccessory.accProtocol = ""

        // Image map Data
        connectedAccessory.imageMap0.paramsAddress = 0
        currentAccessory.type0Image.paramsAddress = 0
        connectedAccessory.imageMap0.paramsSize = 0
        currentAccessory.type0Image.paramsSize = 0
        connectedAccessory.imageMap0.paramsVersion = 0
        currentAccessory.type0Image.paramsVersion = 0
        connectedAccessory.imageMap0.firmwareAddress = 0
        currentAccessory.type0Image.firmwareAddress = 0
        connectedAccessory.imageMap0.firmwareSize = 0
        currentAccessory.type0Image.firmwareSize = 0
        connectedAccessory.imageMap0.firmwareVersion = 0
        currentAccessory.type0Image.firmwareVersion = 0
        connectedAccessory.imageMap0.dataAddress = 0
        currentAccessory.type0Image.dataAddress = 0
        connectedAccessory.imageMap0.dataSize = 0
        currentAccessory.type0Image.dataSize = 0
        connectedAccessory.imageMap0.dataVersion = 0
        currentAccessory.type0Image.dataVersion = 0
        connectedAccessory.imageMap1.paramsAddress = 0
        currentAccessory.type1Image.paramsAddress = 0
        connectedAccessory.imageMap1.paramsSize = 0
        currentAccessory.type1Image.paramsSize = 0
        connectedAccessory.imageMap1.paramsVersion = 0
        currentAccessory.type1Image.paramsVersion = 0
        connectedAccessory.imageMap1.firmwareAddress = 0
        currentAccessory.type1Image.firmwareAddress = 0
        connectedAccessory.imageMap1.firmwareSize = 0
        currentAccessory.type1Image.firmwareSize = 0
        connectedAccessory.imageMap1.firmwareVersion = 0
        currentAccessory.type1Image.firmwareVersion = 0
        connectedAccessory.imageMap1.dataAddress = 0
        currentAccessory.type1Image.dataAddress = 0
        connectedAccessory.imageMap1.dataSize = 0
        currentAccessory.type1Image.dataSize = 0
        connectedAccessory.imageMap1.dataVersion = 0
        currentAccessory.type1Image.dataVersion = 0
    }

    // Process results of Run2App call
    // If there are items in the imageUpdateBuffer, then the run is attached to a set of firmware or data calls
    //  and the image data must be updated.
    fun processRun2AppCommand(response: ByteArray, status: Status) {
        var runStatus = Status.Success
        // A direct data value other than 1 marks the run as failed. The delegate still receives
        // the incoming status, not runStatus.
        if (getDirectData(response) != 1) {
            runStatus = Status.Failed
        }

        // Only the head of the buffer is applied and then removed, so each run response consumes
        // one buffered image entry in order.
        if (imageUpdateBuffer.isNotEmpty()) {
            updateImageInfo()
            imageUpdateBuffer.removeAt(0)
        }
        delegate?.engineStatus(FrmWrkStatusEvent.CyclePlugin, status)
    }


    // update the image information in the API state mixed with the current data from the engine
    fun updateImageInfo() {
        if (imageUpdateBuffer.isEmpty()) return
        // The image set that was run is chosen by fwRunSet: 0 means set 0, and any other value
        // means set 1.
        val image = if (state.fwRunSet.toInt() == 0) {
            currentAccessory.type0Image
        } else {
            currentAccessory.type1Image
        }
        val toupdate = imageUpdateBuffer[0]

        when (toupdate.imageType) {
            ImageType.Firmware -> {
                image.firmwareAddress = toupdate.address
                // Size is stored in 4096-byte units and truncated, e.g. 10000 bytes gives 2. The
                // image must be non-null or this throws.
                image.firmwareSize = toupdate.image!!.count()/4096
                image.firmwareVersion = toupdate.version
            }

            ImageType.Data -> {
                image.dataAddress = toupdate.address
                image.dataSize = toupdate.image!!.count()/4096
                image.dataVersion = toupdate.version
            }

            ImageType.Parameters -> {
                image.paramsAddress = toupdate.address
                image.paramsSize = toupdate.image!!.count()/4096
                image.paramsVersion = toupdate.version
            }
            else -> {}
        }
        // Runs after the image set is written, so the image map copies the new values.
        updateImageMap(state.fwRunSet.toInt(), toupdate.imageType)
    }

    // log the result of a reset
    fun resetResponse(response: ByteArray, status: Status) {
        Log("e", "--", "-- Reset Response:$status, resp: $response")
    }

    //  parse results of the acc ready call and start new execution sequence
    fun accReadyResponse(response: ByteArray, status: Status) {
        var results = 0
        results = getBufferedData1(response)
        // Bit 0x01 of the result means the app is running, bit 0x02 means dual firmware, and bit
        // 0x10 switches to dual FW commands.
        var appRunning = results and 0x01

        // Forcing app mode marks the accessory as running the app
        if (state.forceApp) {
            currentAccessory.execMode = ExecMode.App
            appRunning = 1
        }

        val dualFw = (results and 0x02) shr 1
        val accState = if (appRunning == 1) {
            adminEvent1.AccessoryReady
        } else {
            adminEvent1.AccessoryNotReady
        }

        // override default FW setting
        if (dualFw == 1) {
            state.accessoryTech = AccessoryTech.DualFirmware
        }

        // Establish dual fw where FW communication changes
        if ((results and 0x10) == 0x10) {
            currentAccessory.fwTech = FWTech.Dual
            // The dual FW commands are defined before the version sequence below is loaded and
            // executed.
            internalCommands.defineDualFWCommands()
        } else {
            currentAccessory.fwTech = FWTech.Single
        }

        currentAccessory.execMode = if (appRunning == 1) ExecMode.App else ExecMode.Btl
        currentAccessory.ready = accState

        Log("e", "--", " \ufffd--- accReadyResponse: $accState, count= ${currentOperations.size}")

        // When not ready, an AV345X bootloader loads the bootloader version sequence. Every other
        // case loads the app version sequence.
        if (accState == adminEvent1.AccessoryNotReady) {
            if (state.btldrType == ChipType.AV345X) {
                load(SequenceEntry.SequenceElement(Sequences.GetVersionsBtl))
            } else {
                load(SequenceEntry.SequenceElement(Sequences.GetVersionsApp))
            }
            executeSequenceBuffer()
        } else {
            load(SequenceEntry.SequenceElement(Sequences.GetVersionsApp))
            executeSequenceBuffer()
        }
    }

    fun handleFlashAccessStatus(response: ByteArray, status: Status) {
        Log("e", "--", " --- Flash Access Status CALLBACK ---")
        Log("e", "--", "Engine:parseDirectResponse: Result Value = " + getDirectData(response));
    }


    fun handleExecModeRun2App(response: ByteArray, status: Status) {
        if (getBufferedData1(response) == 1) {

            currentAccessory.execMode = ExecMode.App
            // When the accessory is already in app mode, the pending operations are dropped.
            currentOperations.clear()
            Log("e", "", "----Already in App Mode---")

        } else {
            currentAccessory.execMode = ExecMode.Btl
        }
    }

    //  Fill in the image set, section, size and flash write address of the reuse image
    //  into the command.
    fun setReuseImageInfo(cmd: ByteArray): ByteArray {
        // The image set bit is the inverse of reuseImage: 16 (bit 0x10) when reuseImage is 0, else
        // 0. This matches the bit read in saveImageInfo.
        val imageSet = if (state.reuseImage == 0) 16 else 0
        val shb = (imageSet or state.reuseSection.v).toByte()
        // The FlashWrite command byte goes into the top 8 bits. The image address is OR'd into the
        // low bits, so an address of 2^24 or above would overlap it. The lookup throws if the key
        // is absent.
        var address = AV35xxBtldrCommands["FlashWrite"]!!.toByte().toInt() shl 24
        var length = 0
        var rawCmd = cmd

        val image = if (state.reuseImage == 0) {
            currentAccessory.type0Image
        } else {
            currentAccessory.type1Image
        }

        when (state.reuseSection) {
            ImageType.Parameters -> {
                address = address or image.paramsAddress
                length = image.paramsSize
            }

            ImageType.Data -> {
                address = address or image.dataAddress
                length = image.dataSize
            }

            ImageType.Firmware -> {
                address = address or image.firmwareAddress
                length = image.firmwareSize
            }

            else -> {
                Log("e", "", "=== Error: setReuseImageInfo; reuseSection is ${reuseSection.toInt()}")
            }
        }

        // copy data into cmd buffer
        rawCmd =
            replaceSubRange(rawCmd, byteArrayOf(shb, length.toByte(), 10, 11, 12), 12, 17)
        // 12 is offset
        reuseSection = 0.toByte()
        // fill in command with address
        rawCmd = sessionMgr.setupImageInfo(rawCmd, address)
        return rawCmd
    }

    //  Extract data from the buffered data packet that has been received at byte location 20-22
    fun extractValue(response: ByteArray): Int {
        // Uses the same byte 20..22 little-endian layout as the version in saveImageInfo, with the
        // same sign widening of each byte.
        return (response[22].toInt() shl 16) or
                (response[20].toInt() or (response[21].toInt() shl 8))
    }

}
