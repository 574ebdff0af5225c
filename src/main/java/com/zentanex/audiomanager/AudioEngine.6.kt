package com.zentanex.audiomanager

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.util.Log
import java.util.ArrayList
import java.util.Arrays
import java.util.HashMap

@SuppressLint("UseSparseArrays")
class AudioEngine : SessionManager.SessionMgrDelegate {

    interface EngineDelegate {
        fun enginePushNotification(action: Action, command:String, values: ArrayList<responseResult>, status: Status)
        fun engineStatus(name: FrmWrkStatusEvent, value: Any)
        fun engineAdminEvent(event: adminEvent1, destination: Dest)
        fun engineResponse(action: Action, command: String, values: ArrayList<responseResult>, status: Status)
        fun engineDeviceArrived(device: BluetoothDevice)
        fun engineDeviceVanished(device: BluetoothDevice)
        fun engineDeviceUnpaired(device: BluetoothDevice)
    }

    private var delegate: EngineDelegate? = null
    private var operations: HashMap<Operations, Array<commandElement>> = HashMap()
    private var sequences: HashMap<Sequences, Array<Operations>> = HashMap()
    private var currentOperations = ArrayList<Operations>()

    private val sessionMgr = SessionManager()
    private var sequenceBuffer: ArrayList<SequenceEntry> = ArrayList()
    private var serialNumber = ByteArray(0)
    private var imageUpdateBuffer = ArrayList<ImageMetadata>()
    private var sequenceBank = HashMap<String, sequenceBankElement>()

    fun processInvalidateFlash(data: ByteArray, status: Status) {
        // Only reset the state and reset image upload with error.
        if (status != Status.Success) {
            currentOperations.clear()
            // Drops the sequence that was running; this throws if the sequence buffer is already
            // empty.
            sequenceBuffer.removeAt(0)
            delegate?.engineStatus(FrmWrkStatusEvent.ImageUpdateError, 1)
        }
    }

    fun checkRun2AppValidity(response: ByteArray, status: Status) {
        val moduleChkB = response[10]
        if (moduleChkB == ImageType.Firmware.v) {
            val flag = extractValue(response)
            if (flag == 0) {
                Log("e", "--", "checkRun2AppValidity: Invalid FW Image, can't run FW App")
                return
            } else {
                Log("e", "--", "checkRun2AppValidity: Image type is valid, ok to continue")
            }
        } else {
            val moduleChkBs = "" + response + "[10]"
            Log("e", "--", "checkRun2AppValidity: Error: module:$moduleChkBs")
        }
    }

    fun authImageType(response: ByteArray, status: Status) {
        val execMode = getBufferedData1(response)
        if (execMode == 1) {           // Accessory running App
            Log("e", "--", "Accessory is running App")
            currentAccessory.execMode = ExecMode.App
            insert(Operations.AuthenticateAppMode, 0)
        } else {       // Accessory running bootloader
            Log("e", "--", "Accessory is in Bootloader Mode")
            currentAccessory.execMode = ExecMode.Btl
            insert(Operations.AuthenticateBtlMode, 0)
        }
    }

    fun confirmBtlMode(response: ByteArray, status: Status) {
        if (getBufferedData1(response) == 1) {
            // Accessory still running App: abort the image update
            currentAccessory.execMode = ExecMode.App
            currentOperations.clear()
            sequenceBuffer.clear()
            delegate?.engineStatus(FrmWrkStatusEvent.ImageUpdateError, 0)
        } else {
            currentAccessory.execMode = ExecMode.Btl
        }
    }

    fun getReadyForUpdate(response: ByteArray, status: Status) {
        // Either of the two low bits set means the App is running; both clear means the
        // bootloader.
        if ((getBufferedData1(response) and 0x00000003) == 0) {
            currentAccessory.execMode = ExecMode.Btl
            if (currentAccessory.fwTech == FWTech.Dual) {
                // Inserted at index 1, so it runs right after the operation now at the head, which
                // is still being processed.
                insert(Operations.AuthenticateBtlMode, 1)
            }
        }
        else {        // Running App Mode, checking accessory state to do appropriate recovery
            Log("e", "--", "Accessory is running App")
            currentAccessory.execMode = ExecMode.App
            if (currentAccessory.fwTech == FWTech.Single) {
                // A single-tech accessory must jump to the bootloader before it can be updated,
                // and authentication then follows at index 1, ahead of the jump.
                insert(Operations.Jump2Bootloader, 1)
            }
            else {
                // Dual Tech Accessory: the firmware set that is running must not be overwritten
                if (imageUpdateBuffer.isNotEmpty() && imageUpdateBuffer.first().imageType != ImageType.Persist && (state.fwRunSet == state.currentFirmware.toByte())) {
                    Log("e", "", "Cannot Overwrite Current Running FW Set")
                    currentOperations.clear()
                    delegate?.engineStatus(FrmWrkStatusEvent.AbortActiveFWOverwrite, 0)
                    return
                }
            }
            insert(Operations.AuthenticateAppMode, 1)
        }
    }

    fun checkAuthorization(response: ByteArray, status: Status) {
        if (getDirectData(response) == 1) {
            Log("e", "--", "\u2705 Authorized !!")
            // Once authorized, the tasks still queued in the session manager are no longer needed
            // and are discarded.
            sessionMgr.purgeTaskBuffer()
        } else {
            Log("e", "--", "\u274cNot Authorized -- continue !!")
        }
    }

    fun getReadyForSwitch(response: ByteArray, status: Status) {
        if (currentAccessory.fwTech != FWTech.Single) {
            // Reads four bytes at bufferedDataLoc; bit 0 set means the accessory is running the
            // App.
            if ((jutils.data2UInt32(response.copyOfRange(bufferedDataLoc, bufferedDataLoc + 4)) and 0x00000001) == 1) {
                Log("e", "", "Accessory is running App")
                currentAccessory.execMode = ExecMode.App

                //Check for fw switch
                if (state.fwRunSet==state.currentFirmware.toByte()) {
                    Log("e", "", "Switch to itself?")
                    currentOperations.clear()
                    return
                }

                // insert authenticate operation
                insert(Operations.AuthenticateAppMode, 1)
            }
        } else {
            // Single-tech accessories have no second firmware set to switch to.
            currentOperations.clear()
        }
    }

    fun getSerialNumber(response: ByteArray, status: Status) {
        var firstZeroIndex = -1

        // The end index is capped at the response size so a reported length larger than the buffer
        // cannot overrun it; a reply of 12 bytes or fewer gives an empty serial number.
        val snEnd = getParameterLength(response).coerceAtMost(response.size)
        var snRsp = if (snEnd > 12) response.copyOfRange(12, snEnd) else ByteArray(0)

        // Find the index of the first 0x00
        for (i in snRsp.indices) {
            if (snRsp[i].toInt() == 0x00) {
                firstZeroIndex = i
                break
            }
        }

        if (firstZeroIndex != -1) {
            snRsp = snRsp.copyOfRange(0, firstZeroIndex)
        } else {
            // No zero terminator found: the response parameter length is applied to the trimmed
            // bytes, clamped to their size so the copy cannot overrun.
            snRsp = snRsp.copyOfRange(0, getParameterLength(snRsp).coerceIn(0, snRsp.size))
        }
        serialNumber = snRsp
        Log("e", "--", "serial number: $serialNumber")
    }

    fun applyChallengeKey(response: ByteArray, status: Status) {
        // 12 is the end of the header & command action
        val length = getParameterLength(response)
        Log("e", "--", "length = $length")
        if (length < 0 || response.size < 12 || length > response.size - 12) {
            Log("e", "--", "applyChallengeKey: invalid challenge key length")
            return
        }
        // Bytes 12 until 12 + length; the check above guarantees this range lies inside the
        // response, so a short or malformed reply is dropped instead of throwing.
        val challengeKey = response.copyOfRange(12, length + 12)
        val calculatedKey = computeChallengeKey(serialNumber, challengeKey)
        Log("e", "--", "apply challenge key: $calculatedKey")
        sessionMgr.updateTask(calculatedKey, true)
    }

    /**
     * The key is the byte sum of the serial number up to its first zero byte, masked to 0..255,
     * XORed into each challenge byte. For serial bytes 0x41, 0x42 the sum is 0x83, so a challenge
     * byte 0x10 becomes 0x93. At most 16 bytes are used; a shorter challenge leaves the remaining
     * bytes zero, and an empty serial number gives key 0, which copies the challenge unchanged.
     */
    fun computeChallengeKey(serialNumber: ByteArray, challengeKey: ByteArray): ByteArray {
        var key = 0x00
        var totalKey = ByteArray(16)

        for (i in serialNumber.indices) {
            if (serialNumber[i].toInt() == 0x00) {
                break
            }

            // Bytes are signed, so values from 0x80 up subtract from the sum; the mask below still
            // yields the low eight bits of the unsigned sum.
            key += serialNumber[i]
        }
        key = key and 0xff
        for (i in 0 until minOf(challengeKey.size, totalKey.size)) {
            totalKey[i] = (challengeKey[i].toInt() xor key).toByte()
        }

        return totalKey
    }

    fun processAuthorizationSequence(response: ByteArray, status: Status) {
        // Check success or failure
        if (getDirectData(response) == 1) {
            Log("e", "--", "\u2705 Authorized !!")
        } else {
            Log("e", "--", "\u274cFailed Authorization !!")
        }
        if (sequenceBuffer.isEmpty()) {
            Log("e", "--", "Something fishy? I am executing commands that are not in sequenceBuffer")
            return
        }

        // This handler only advances the sequence when the head entry is the App-mode
        // authentication; the outcome is logged but does not stop the sequence either way.
        if (sequenceBuffer.first() == (SequenceEntry.OperationElement(Operations.AuthenticateAppMode))) {
            sequenceBuffer.removeAt(0)
            executeSequenceBuffer()
        } else {
            Log("e", "", "Unknown sequence being executed! $sequenceBuffer.first!")
        }

    }
    fun eraseDone(data: ByteArray, status: Status) {
        // Start uploading process
        Log("e", "--", " --- Erase Completed called! ----")
        delegate?.engineStatus(FrmWrkStatusEvent.PrepImageUpdate, Status.Success)
    }
    fun writeDone(data: ByteArray, status: Status) {
        // Release the image data
        Log("e", "--", " --- Write Completed called! Now clear all the image data ----")
        sessionMgr.releaseImageData()
        delegate?.engineStatus(FrmWrkStatusEvent.Progress, 100)
    }
    fun imageUpdateComplete(response: ByteArray, status: Status) {
        if (imageUpdateBuffer.isNotEmpty()) {
            imageUpdateBuffer.removeAt(0)
        }
        delegate?.engineStatus(FrmWrkStatusEvent.CommitConfig, Status.Success)
    }
    fun handleAccessReponse(response: ByteArray, status: Status) {
        if (status != Status.Success) {
            Log("e", "--", "\u274cFlashAccessResponse Failed!!")
        }
    }

    fun _storeVersion(response: ByteArray, status: Status) {

        if (getAction(response) == Action.Get) {
            Log("e", "--", "... Storing Version ...")
            val command = addressLoc
            val subsystemVersion = response
            val sysVal = extractValue(subsystemVersion)

            when (response[command]){
                0x01.toByte()-> currentAccessory.paramsVersion = sysVal
                0x02.toByte() -> currentAccessory.firmwareVersion = sysVal
                0x03.toByte() -> {
                    currentAccessory.dataVersion = sysVal
                    // A failed data version read marks the accessory as SDHM; any other status
                    // marks it as AV35xx, and each gets its own app module id.
                    if (status == Status.Failed) {
                        state.btldrType = ChipType.SDHM
                        state.activeBtldr = "SdhmBtLdr"
                        currentAccessory.appModuleId = 0x40
                        Log("e", "--", "========= \uD83D\uDD34 SDHM Accessory Found ==========")
                    } else {
                        currentAccessory.appModuleId = 0x43
                        Log("e", "--", "========= \uD83D\uDD35 AV35xx Accessory Found ==========")
                    }

                    // state
                    state.access.lock()
                    state.of = Stack.Ready
                    state.access.unlock()

                    delegate?.engineAdminEvent(currentAccessory.ready, Dest.App)
                }
                else -> print("")
            }

        }
    }

    fun storeVersion(response: ByteArray, status: Status) {
        if (getAction(response) == Action.Get) {
            // On failure only the chip byte at offset 10 is checked, to pick the SDHM bootloader;
            // no ready event is sent.
            if (status == Status.Failed) {
                val chipType = response[10]
                when (chipType) {
                    0x3.toByte() -> {
                        state.btldrType = ChipType.SDHM
                        state.activeBtldr = "SdhmBtLdr"
                        Log("w", "Found ", "========= \u26ab\ufe0f SDHM Accessory ==========")
                    }
                }
                return
            }

            // Update fw tech
            var foundImageType: Boolean = false
            saveImageInfo(response)
            val chipType = response[6]
            when (chipType) {
                0x13.toByte() -> {
                    Log("w", "Found ", "========= \ufffd AV35xx DualTech Accessory ==========")
                    connectedAccessory.fwTech = FWTech.Dual
                    foundImageType = true
                }
                0x3.toByte()  -> {
                    // Unless already marked single-tech, the type-1 versions are fetched first and
                    // readiness is reported later; once marked single-tech, it is reported here.
                    if (currentAccessory.fwTech != FWTech.Single) {
                        load(SequenceEntry.SequenceElement(Sequences.GetType1Versions))
                        executeSequenceBuffer()
                    }
                    else {
                        connectedAccessory.fwTech = FWTech.Single
                        Log("w", "Found ", "========= \u26aa\ufe0f AV35xx SingleTech Accessory ==========")
                        foundImageType = true
                    }
                }
            }

            if (foundImageType) {
                // Update accessory
                saveVersions()

                // state
                state.access.lock()
                state.of = Stack.Ready
                state.access.unlock()

                delegate?.engineAdminEvent(currentAccessory.ready, Dest.App)
            }
        }
    }

    // ---------------------------------------------------
    //          SEQUENCE BUFFER FUNCTIONS
    // ---------------------------------------------------
    fun load(sequence: SequenceEntry.SequenceElement) {
        sequenceBuffer.add(sequence)
        Log("e", "", "Sequence Added: $sequence")
    }

    fun load(operations: Operations) {
        currentOperations.add(operations)
        Log("e", "", "operation appended")
    }

    /**
     * Index 0 puts the operation ahead of the one now at the head.
     */
    fun insert(operation: Operations, at: Int=0) {
        currentOperations.add(at, operation)
        Log("e", "", "operation inserted")
    }

    fun replace(operation: Operations, at: Int) {
        currentOperations[at]=operation
        Log("e", "", "operation replaced")
    }

    fun load(operation: SequenceEntry.OperationElement) {
        sequenceBuffer.add(operation)
        Log("e", "", "loaded here")
    }

    fun load(command: SequenceEntry.CommandElement) {
        sequenceBuffer.add(command)
    }

    /**
     * Only the head entry runs; a new operation or sequence is started only when no operations are
     * pending, so a call made while work is in flight does nothing. The head entry is removed once
     * its operations finish in executeOperation.
     */
    fun executeSequenceBuffer() {
        if (sequenceBuffer.isNotEmpty()) {
            Log("e", "--", "\u2733\uFE0F Executing Sequence Buffer")

            for(buff1 in sequenceBuffer)
                Log("e", "--", "-\uD83D\uDD39- $buff1")

            val element = sequenceBuffer.first()

            when (element) {
                is SequenceEntry.CommandElement ->
                    Log("e", "--", "- commands -")
                is SequenceEntry.OperationElement ->{
                    Log("e", "--", "-operations-")
                    if (currentOperations.isEmpty()){
                        currentOperations = arrayListOf(element.operation)
                        executeOperation()
                    }
                }
                is SequenceEntry.SequenceElement -> {
                    // Commands come from the bank for the active bootloader; if the bank or
                    // sequence is missing, nothing is run and the buffer stays stalled on this
                    // entry.
                    val bank = sequenceBank[state.activeBtldr]
                    val buff = bank?.sequences
                    val commands = buff?.get(element.sequence)
                    Log("e", "--", "-\uD83D\uDD39- $commands")
                    if (state.debug)
                    {
                        delegate?.engineStatus(FrmWrkStatusEvent.Message, "\uD83D\uDD37 $commands")
                    }
                    if (currentOperations.isEmpty() && commands!=null){
                        currentOperations = toArrayList(commands)
                        executeOperation()
                    }

                }
            }
        } else {
            Log("e", "--", " === Sequence buffer empty == Done Execution of all sequences")
        }
    }

    /**
     * Sends the commands of the head operation only; the operation stays at the head until a
     * response handler removes it. When no operations remain, the finished sequence entry is
     * removed and the next one starts.
     */
    fun executeOperation() {
        // Check if Accessory stack is ready
        state.access.lock()
        // Nothing is sent until the accessory stack reports Ready; the lock is released on both
        // paths.
        if (state.of != Stack.Ready) {
            state.access.unlock()
            Log("e", "--", "executeOperation: Accessory is not ready")
            return
        }
        state.access.unlock()

        if (currentOperations.isNotEmpty()) {

            Log("e", "--", "\uD83C\uDF00Executing Operations Buffer")
            for (buff1 in currentOperations)
                Log("e", "--", "\t\t-\u27A1\uFE0F- [$buff1] ---")

            val command = currentOperations.first()
            Log("e", "--", "....... sending command from current operations buffer -->")

            val bank = sequenceBank[state.activeBtldr]
            val buff = bank?.operations
            val commands = buff?.get(command)
            // An operation with no commands in the active bank sends nothing and stays at the
            // head.
            if (commands!=null) {
                Log("e", "--", "-->${commands}")
                sessionMgr.send(commands)
            }

            if (state.debug)
            {
            }

        } else {
            Log("e", "--", "Current Operations empty -- no more operations to execute")
            if (sequenceBuffer.isNotEmpty()) {
                sequenceBuffer.removeAt(0)
                executeSequenceBuffer()
            }
        }

    }

}
