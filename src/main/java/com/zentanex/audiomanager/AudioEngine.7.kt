package com.zentanex.audiomanager

import android.bluetooth.BluetoothDevice
import android.util.Log
import java.util.Date

val currentPresets = HashMap<Dest, Array<AudioPreset>>()

// Engine ----------------------------------------------------------

data class commandElement (val opcode: String, val op: Action, val args: Array<Any>) {
    override fun toString() : String {
        return "($opcode,$op,$args)"
    }
}

/**
 * Runs queued sequences and operations against the accessory one command at a time. It moves to
 * the next command on each reply and to the next operation on each task-buffer-ready event.
 */
class AudioEngine : SessionManager.SessionMgrDelegate {

    data class sequenceBankElement (
        var sequences: HashMap<Sequences, Array<Operations>>,
        var operations: HashMap<Operations, Array<commandElement>>)

    var delegate: EngineDelegate? = null

    interface EngineDelegate {
        // delegate for informing about async presentation actions of accessory
        fun engineAdminEvent (event: adminEvent1, destination: Dest)
        fun engineStatus (name: FrmWrkStatusEvent, value: Any)
        fun engineResponse (action: Action, command: String, values: ArrayList<responseResult>, status: Status)

        // delegate for reporting async information
        fun engineDeviceArrived(device: BluetoothDevice)
        fun engineDeviceVanished(device: BluetoothDevice)
        fun engineDeviceUnpaired(device: BluetoothDevice)

        // delegate for pushing async information
        fun enginePushNotification(action: Action, command: String, values: ArrayList<responseResult>,  status: Status)
    }

    var operations = HashMap<Operations, Array<commandElement>>()
    var sequences =  HashMap<Sequences, Array<Operations>>()

    // 3: Interface to Application -- for commands/reqs from application
    fun sendCommand (opcode: String, op: Action, input: Array<Any>, addr: Int): Status {

        when (opcode) {
            "Run2App" -> {
                Log("v", "--", "Run2App Called")
                if (currentAccessory.fwTech == FWTech.Single) {
                    load(SequenceEntry.SequenceElement(Sequences.RunToAppSafe))
                } else {
                    if (currentAccessory.execMode == ExecMode.Btl) {
                        Log("v", "--", "Starting firmware")
                        load(SequenceEntry.SequenceElement(Sequences.StartFirmware))
                    } else {
                        load(
                            SequenceEntry.SequenceElement(Sequences.StartFirmware)
                        )
                    }
                }
                // Execution is kicked off only when this entry is the sole one in the buffer.
                // Otherwise a run is already in progress, and it will reach this entry when it
                // drains the buffer.
                if (sequenceBuffer.size == 1) executeSequenceBuffer()
                return  Status.Success
            }
            "SelectImageSet" -> {
                if (currentAccessory.fwTech == FWTech.Dual) {
                    // The image-set number is narrowed to a byte; values outside -128..127 wrap.
                    val sets = input[0] as Int
                    state.fwRunSet = sets.toByte()
                    load (SequenceEntry.SequenceElement(Sequences.SwitchFirmware))
                    if (sequenceBuffer.size == 1) executeSequenceBuffer()
                    return  Status.Success
                }
                else return  Status.NotSupported
            }

            "Jump" -> {
                // Jump, UpdateImage and Authenticate discard all queued work first, so they start
                // at once and are not queued behind pending entries.
                currentOperations.clear()
                sequenceBuffer.clear()
                val seq: Sequences =
                    if (state.btldrType == ChipType.AV345X) Sequences.JumpToBootloader else Sequences.SDHMJump2Bootloader
                load(SequenceEntry.SequenceElement(seq))
                // Started unconditionally, because the buffer was cleared and holds only this
                // entry.
                executeSequenceBuffer()
                return Status.Success
            }
            "UpdateImage" -> {
                currentOperations.clear()
                sequenceBuffer.clear()
                return Status.Success
            }

            "AccFWVersion" -> {
                // input[0] must be an Int. Any other type, or an empty array, throws before
                // anything is loaded.
                val value = (input[0] as Int)
                setDirectvalue("AV35xxBtLdr", "AccFWVersion", value)
                load(SequenceEntry.SequenceElement(Sequences.BundleVersion))
                executeSequenceBuffer()
                return Status.Success
            }

            "Authenticate" -> {
                currentOperations.clear()
                sequenceBuffer.clear()
                val operation =
                    if (currentAccessory.execMode == ExecMode.Btl) Operations.AuthenticateBtlMode else Operations.AuthenticateAppMode
                load(SequenceEntry.OperationElement(operation))
                executeSequenceBuffer()
                return Status.Success
            }

            "FWInfo" -> {
                if (connectedAccessory.fwTech == FWTech.Dual) {
                    load(SequenceEntry.OperationElement(Operations.ReadFWInfo))
                    if (sequenceBuffer.size == 1) executeSequenceBuffer()
                    return Status.Success
                } else {
                    getSingleFWInfo()
                    return Status.Success
                }
            }
            "ExecMode" -> {
                load(SequenceEntry.SequenceElement(Sequences.tester))
                if (sequenceBuffer.size == 1) executeSequenceBuffer()
                return  Status.Success
            }
        }

        // Do NOT wait for send to finish, the result comes back and make it to your output based on that
        // the sessions' send UNLESS it fails
        // if it fails for any reason returns -- Status.<some-value>
        return sessionMgr.send(opcode, op, input, addr.toByte(), this :: parseResponse)
    }

    /**
     * Single-image firmware needs no accessory round trip; the reply is built locally and sent to
     * the delegate at once.
     */
    fun getSingleFWInfo() {
        val values = ArrayList<responseResult>()
        val fwTech = connectedAccessory.fwTech
        values.add(responseResult("FWTech", fwTech as Any))
        delegate?.engineResponse(Action.None, "FWInfo", values, Status.Success)
    }

    /**
     * Like Jump, this discards queued work before starting the ReuseImage sequence.
     */
    fun reuseImage(type: ImageType) {
        currentOperations.clear()
        sequenceBuffer.clear()
        load(
            SequenceEntry.SequenceElement(Sequences.ReuseImage)
        )
        executeSequenceBuffer()
    }

    override fun sessionAdminEvent(adminEvent: adminEvent1) {
        Log("e", "Engine: ", "Received Admin event from Session Controller $adminEvent")
        when (adminEvent) {
            adminEvent1.AccessoryDisconnected -> {
                // state.of is written only while holding state.access, so readers on other threads
                // see a consistent stack state.
                state.access.lock()
                state.of = Stack.Down
                state.access.unlock()
                Log("e", "Engine: ", "Accessory Disconnected")
                // During a jump to the bootloader the link drops on purpose, so the queues are
                // kept and work can resume on reconnect.
                if (!checkJumping(false)) {
                    currentOperations.clear()
                    sequenceBuffer.clear()
                }
                currentAccessory.connected = false
                currentAccessory.ready = adminEvent1.AccessoryNotReady
                connectedAccessory.connected = false
                connectedAccessory.ready = false
                delegate?.engineAdminEvent(adminEvent1.AccessoryDisconnected, Dest.Framework)
            }
            adminEvent1.AccessoryReady -> {
                state.access.lock()
                state.of = Stack.Initialized
                state.access.unlock()
                delegate?.engineAdminEvent(adminEvent1.AccessoryReady, Dest.Framework)
                currentAccessory.connected = true
                connectedAccessory.connected = true
                Log("e", "--", "---------- acc. ready event received, executing operations buffer ------")
                // On a normal ready event the headset info and readiness checks are queued behind
                // any resumed work.
                if (!checkJumping(true)) {
                    load(SequenceEntry.OperationElement(Operations.HeadsetInfo))
                    load(SequenceEntry.OperationElement(Operations.CheckAccReadiness))
                } else {
                    Log("v", "Eng:", "....Jumping...")
                }
                // If nothing is in flight, the buffer is drained to start work. Otherwise the
                // operation already at the head is resumed.
                if (currentOperations.isEmpty()) {
                    executeSequenceBuffer()
                } else {
                    executeOperation()
                }
            }
            adminEvent1.ExecutionPaused -> {
                state.access.lock()
                state.of = Stack.Paused
                state.access.unlock()
            }
            adminEvent1.TaskBufferReady -> {
                Log("e", "Engine: ", "\u2600\ufe0f----- taskbuffer ready event received -------")
                // TaskBufferReady means the head operation finished, so it is popped before the
                // next one is sent.
                if (currentOperations.isNotEmpty()) {
                    currentOperations.removeAt(0)
                }
                executeOperation()
            }
            adminEvent1.PlaceHolder -> {
                Log("e", "--", "Taskbuffer Empty Event")
            }
            adminEvent1.AccessoryConnected -> {
                Log("e", "Engine: ", "Engine: Accessory Connected")
                currentAccessory.connected = true
                connectedAccessory.connected = true
                delegate?.engineStatus(FrmWrkStatusEvent.Message, "=== $currentAccessory.firmwareRev ===")
                checkJumping(true)
            }
            adminEvent1.TimeOut -> {
                delegate?.engineAdminEvent(adminEvent1.TimeOut, Dest.App)
            }
            adminEvent1.Resetting -> {
                Log("e", "--", " ---- Accessory Resetting ---")
                currentOperations.clear()
                sequenceBuffer.clear()
                delegate?.engineAdminEvent(adminEvent1.Resetting, Dest.Framework)
            }
            adminEvent1.ResetDone -> {
                Log("e", "Engine: ", " ---- Accessory Reset Completed ---")
                // Resumes the head operation, which the reset did not remove from the queue.
                executeOperation()
            }
            adminEvent1.ResetFailed -> {
                Log("e", "Engine: ", " ---- Accessory Reset Failed ---")
                currentOperations.clear()
                sequenceBuffer.clear()
            }
            else -> {
                Log("e", "Engine: ", "AccessoryHandler: AdminEvent - support in the works")
            }
        }
    }

    override fun sessionStatusEvent(name: FrmWrkStatusEvent, value: Any) {
        when (name) {
            FrmWrkStatusEvent.CyclePlugin -> {
                // Each plugin cycle consumes one buffered image. This throws if the buffer is
                // already empty.
                imageUpdateBuffer.removeAt(0)
            }
            FrmWrkStatusEvent.CommitConfig -> {
                if (sequenceBuffer.isNotEmpty()) {
                    val entry = sequenceBuffer.first()
                    Log("e", "Engine: ", "-------  current sequence is ---- $entry")
                    if (entry is SequenceEntry.SequenceElement) {
                        if (entry.sequence == Sequences.UpdateImage || entry.sequence == Sequences.UpdateImageApp) {
                            Log("e", "Engine: ", "NO Run App after updating Image, remove entry")
                            imageUpdateBuffer.removeAt(0)
                        } else if (entry.sequence == Sequences.UpdateImageAndRunApp) {
                            Log("e", "Engine: ", "Run App after updating Image, don't remove entry")
                        }
                    } else {
                        Log("e", "", "nothing")
                    }
                }
            }
            // Any image-write abort drops all queued and buffered work. These events reach the
            // delegate both here and again at the end of the function.
            FrmWrkStatusEvent.AbortUpdateImageErase,
            FrmWrkStatusEvent.AbortUpdateImageCRC,
            FrmWrkStatusEvent.AbortUpdateImageWrite -> {
                currentOperations.clear()
                sequenceBuffer.clear()
                imageUpdateBuffer.clear()
                delegate?.engineStatus(name, value)
            }
            FrmWrkStatusEvent.ImageUpdateInterrupted -> {
                println("")
            }
            else -> {
            }
        }
        // Every status event is forwarded, whether or not it was handled above.
        delegate?.engineStatus(name, value)
    }

    override fun sessionDeviceArrived(device: BluetoothDevice) {
        delegate?.engineDeviceArrived(device)
    }

    override fun sessionDeviceVanished(device: BluetoothDevice) {
        delegate?.engineDeviceVanished(device)
    }

    override fun sessionDeviceUnpaired(device: BluetoothDevice) {
        delegate?.engineDeviceUnpaired(device)
    }

    // Returns true when the pending operation is a jump to the bootloader; otherwise drops all pending work
    fun checkJumping(removeJump: Boolean): Boolean {
        // An empty queue returns false early, skipping the clearing and the auto-update handling
        // below.
        if (currentOperations.isEmpty()) return false
        val operation = currentOperations.first()
        val bankOperations = sequenceBank[state.activeBtldr]?.operations
        var jumping = true
        if (bankOperations != null && bankOperations[operation]?.first()?.opcode == "JumpToBootloader") {
            if (removeJump) {
                Log("v", "Engine: ", "Reconnected after jumping ... removing Jump inst.")
                currentOperations.removeAt(0)
            } else {
                Log("v", "Engine: ", "Reconnected after jumping ...")
            }
        } else {
            jumping = false
        }
        if (!jumping) {
            currentOperations.clear()
            sequenceBuffer.clear()
            if (connectedAccessory.reConnected) {
                handleAutoUpdate()
            } else {
                imageUpdateBuffer.clear()
            }
        }
        return jumping
    }

    fun handleAutoUpdate(): Boolean {
        if (imageUpdateBuffer.isNotEmpty()) {
            delegate?.engineStatus(FrmWrkStatusEvent.IncompleteImageUpdate, 0)
            // A restart is reported only when auto-update is enabled and the reconnect counts as
            // in time. The incomplete-update status is sent either way.
            if (state.autoImageUpdate && reconnectedInTime()) {
                delegate?.engineStatus(FrmWrkStatusEvent.Message, "\ud83d\udd04 Restarting Image Update")
                return true
            }
        }
        return false
    }

    fun setUsbVendors(vid: IntArray) {
        sessionMgr.setUsbVendors(vid)
    }

    /**
     * Called with the reply to the command at position state.index of the operation at the head of
     * currentOperations. The index is read and then advanced in one step, so the next reply lines
     * up with the next command of the same operation.
     */
    fun parseResponse (response: ByteArray, status: Status) {
        // received response to the command set the corresponding "Index" value
        // and run operations buffer.

        lateinit var commandElement: commandElement

        // A reply can arrive after a disconnect, reset or abort has emptied the queue. With no
        // operation in flight there is nothing to match it against, so it is dropped.
        if (currentOperations.size == 0) return // somehow previous operations have been cleared, ignore command
        val opcode = operations[currentOperations.first()]
        if (opcode == null) {
            Log("e", "Engine: ", "invalid operation, response not expected")
        } else {
            // Post-increment: the current element is taken at the old index, and state.index then
            // points at the command whose reply is expected next.
            commandElement = opcode[state.index++]
            Log("e", "Engine: ", "current command -- $commandElement")
        }

        val pre : (ByteArray) -> ByteArray = this :: pre
        val post : (ByteArray) -> ByteArray = this :: noop


        when (commandElement.opcode) {
            "DeviceInfo" -> return
            "Temp" -> {setDirectvalue("AV35xxBtLdr", "CurrentTemp", getI8 (response, 0))}
            "VoutStaus"-> {}
            "BatteryStatus"-> {}
            "AppInfo"-> parseAppInfo (response, status)
            "ImageInfo"-> {}
            "ActiveImageInfo" -> {
                val activeImage: ImageType = ImageType.Unknown
                // ---  active image set values below ---
                setDirectvalue("AV5XXXMonitor", "ActiveImage", activeImage)
            }
            "AuthChallenge" -> {}
            "AuthResponse" -> {}
            "BundleVersion" -> {}
            "ChguiVersion" -> {
                val rawdata = noop(response)
                var cguiVersion = getSingle (rawdata, UInt.SIZE_BITS)
                if (currentSettings.axpConfiguredParams.containsKey("BundleVersion")) {
                    // The containsKey check just above keeps this !! from failing on a missing
                    // key. The cast still requires the stored value to be an Int.
                    val hvalue = currentSettings.axpConfiguredParams ["BundleVersion"]!! as Int
                    // A chgui version above 2, together with a positive host BundleVersion, is
                    // flagged by setting bit 31. For example, version 3 is stored as 0x80000003.
                    if (cguiVersion > 2u && hvalue > 0) {
                        Log("e", "Engine: ", "chguiVersion ($cguiVersion) > 2, hostVersion ($hvalue) > 0. Setting chguiHostLimrei is chgui")
                        cguiVersion =  cguiVersion or 0x80000000uL
                    }
                }
                setDirectvalue("AV35xxBtLdr", "ChguiVersion", cguiVersion)
            }

            "CfgIntWrite1" -> {
                val value: Int = commandElement.args[0] as Int
                return pesControlled (Operations.WriteConfig,
                    response,
                    commandElement,
                    Pair("CurrentFile", value),
                    post)
            }

            "@WriteOffsetFile" -> {
                return pesControlled (Operations.WriteOffsetFile,
                    response,
                    commandElement,
                    Pair("CurrentFile", ""),
                    post)
            }

            "@WriteFileData" -> {
                return argControlled (Operations.WriteFileData,
                                        response,
                                        commandElement,
                                        Pair("last buffer", false),
                                        pre,
                                        post)
            }

            "@CalculateCRC" -> {}

            "CalculateCRC" -> {
                return pesControlled (Operations.CalculateCRC,
                    response,
                    commandElement,
                    null,
                    ::setAccessoryVerifyResult)
             }

            "@FinishFileData" -> {
                return pesControlled (Operations.FinishFileData,
                    response,
                    commandElement,
                    null,
                    post)
            }

            "@RemoveImage" -> {
                return argControlled (Operations.RemoveImage,
                    response,
                    commandElement,
                    Pair("RecompleteImage", ImageType.Unknown),
                    pre,
                    post)
            }

            "@CommitConfig" -> {
                return pesControlled (Operations.CommmitConfig,
                    response,
                    commandElement,
                    null,
                    post )
            }

            "CommitConfig" -> {
                val rawdata = noop(response)
                val status:  Int = getSingle (rawdata , Int.SIZE_BITS).toInt()
                Log ("e", "Engine: ", "CommitConfig resp status = $status\n")
                return
            }

            "@CopyImage" -> {
               return argControlled (Operations.CopyImage,
                    response,
                    commandElement,
                    Pair("CopyImage", ImageType.Unknown),
                    pre,
                    post )
            }

            "@CreateImageFile" -> {
                return pesControlled (Operations.CreateImageFile,
                    response,
                    commandElement,
                    Pair("ImageType", ImageType.Unknown),
                    post
                    )
            }

            "@WriteImageHeader" -> {
                return pesControlled (Operations.WriteImageHeader,
                    response,
                    commandElement,
                    Pair("ImageType", ImageType.Unknown),
                    post
                    )
            }

            "@FinalizeImage" -> {
                return pesControlled (Operations.FinalizeImage,
                    response,
                    commandElement,
                    null,
                    post
                    )
            }

            "@CreateImageAndSetup" -> {
                return argControlled (Operations.CreateImageAndSetup,
                    response,
                    commandElement,
                    null,
                    pre,
                    post)
            }

            "@ConfigWriteInt" -> {
                return argControlled (Operations.ConfigWriteInt,
                    response,
                    commandElement,
                    Pair("$", -500),
                    pre,
                    post)
            }

            "@SetActiveImage" -> {
                return argControlled (
                    Operations.SetActiveImage,
                    response,
                    commandElement,
                    Pair("$", -500),
                    pre,
                    post
                )
            }

            "@ReuseImage" -> {
            }

            "@ReadFWInfo" -> {
                return argControlled (Operations.ReadFWInfo,
                        response,
                        commandElement,
                        Pair ("$", -500),
                        pre,
                        post )
            }

            "@ReadFileData" -> {
                return argControlled (Operations.ReadFileData,
                    response,
                    commandElement,
                    Pair ("$", -500),
                    pre,
                    post )
            }

            "@CodeSignChallenge" -> {
                return pesControlled (Operations.SignCodeSignChallenge,
                                        response,
                                        commandElement,
                                        null,
                                        post)
            }

            "@CodeSignResponse" -> {
                return pesControlled (Operations.SignCodeSignResponse,
                    response,
                    commandElement,
                    null,
                    post)
            }

            "BattStatusChng" -> {}
            "UnpackAVRcpResp" -> {}
            "GetRemLMKey" -> {}
            "UnlockImgSet" -> {
                val rawdata = noop (response)
                val status = getSingle (rawdata, Int.SIZE_BITS).toInt()
                Log("e", "Engine: ", "UnlockImgSet resp status = $status\n")
                return
            }
            "SetRemLMKey" -> {}
            "GetLinkStatus" -> {}
            "GetSubState" -> {}
            "RemToken2Msg" -> {}
        }

    }

    /**
     * Reads only the first two bytes as a little-endian value; the bits argument is not used. For
     * example, bytes [0x34, 0x12, ...] give 0x1234. The input must hold at least two bytes.
     */
    fun getSingle (input: ByteArray, bits: Int): ULong {
        return  (0u + input[0].toUInt() + (input[1].toUInt() shl 8)).toULong()
    }

    fun handleFrameworkResponse (cmd: GenericCommands.CommandFormat, result: ArrayList<responseResult>, status: Status) {

    }

    fun noop(response: ByteArray): ByteArray {
        return response
    }

    fun pre(inp: ByteArray): ByteArray {
        return inp
    }

    fun preprocessImageUpdate() {

    }

    fun handleRunApp(error: Status): String? {return String()}

    fun postprocessImageUpdate() {

    }

    fun setImageUpdateCompletionStatus (status:  CompletionStatus) {

    }

    fun reconnectedInTime() : Boolean {
        return false
    }

    fun checkForIncompleleImageFiles() {}

    fun setAccessoryRunMode (commandData: ByteArray, status: Status) {}
    fun setAccessoryAppInfo (commandData: ByteArray, status: Status) {}
    fun setAccessoryConfigured (commandData: ByteArray, status: Status) {}
    fun endImageSetUnlock (commandData: ByteArray, status: Status) {}
    fun startImageUpdate (commandData: ByteArray, status: Status) {}
    fun markIncompleteUpdateForErasure () {}
    fun markImageForErasure (type: ImageType) {}
    fun continueMarkingIncompleteUpdateForErasure () {}
    fun normalizeFileName( fileName: String, type: ImageType ) : String { return String()}
    fun purgeStaleTokens (prefix: String) {}

    fun setAccessoryFWInfo (commandData: ByteArray, status: Status) {}
    fun setAccessoryImageInfo (commandData: ByteArray, status: Status) {}
    fun setAccessoryVerifyResult (commandData: ByteArray, status: Status) {}
    fun setAccessoryField (response: ByteArray, status: Status) {}

    fun isImageValidForAccessory (imageInfo: ImageInfo): Boolean {return true}
    fun isTestImageValidForAccessory (imageInfo: ImageInfo): Boolean {return true}
    fun isCodeSignKeyCompatible (imageInfo: ImageInfo): Boolean {return true}


    fun cacheBtldrDataIfNeeded (cmd: GenericCommands.CommandFormat, result: ArrayList<responseResult>, status: Status) {}
    fun getCurrentBtldrPubKeyAsData (): ByteArray? { return null }


    fun handlePushNotification (id: UInt) {}
    fun handlePushingVoltage (value: Float) {}

    fun readRecoveryData () {}

    var index : Int = -1

    // queue of operations; the first one is the one being executed
    var currentOperations = ArrayList<Operations>()

    // -----------------------------------------------------------

    //////   ----------- Buffer of Sequnce Entries ------
    // Compound (Sequence) and Non-Compound (Operation) buffer which shall contain the operations to be executed.
    // Each entry can be a sequence, operation, or a command.

    sealed class SequenceEntry {
        class  SequenceElement (val sequence: Sequences) : SequenceEntry()
        class  OperationElement (val operation: Operations) : SequenceEntry()
        class  CommandElement (val func: fff) : SequenceEntry()
    }

    private val sessionMgr = SessionManager()

    /**
     * The load overloads differ in where they put work. Sequences and commands are appended to
     * sequenceBuffer, operation entries are appended to currentOperations, and load(Operations)
     * replaces currentOperations outright.
     */
    fun load (sequence: SequenceEntry.SequenceElement) {
        sequenceBuffer.add(sequence)
    }

    fun load (operations: Operations) {
        // This replaces the whole queue rather than appending, so any operation still queued is
        // discarded.
        currentOperations = ArrayList(operations.toList())
    }

    fun load (operation: SequenceEntry.OperationElement) {
        currentOperations.add(operation.operation)
    }

    fun load (command: SequenceEntry.CommandElement) {
        sequenceBuffer.add(command)
    }

    private var sequenceBuffer = ArrayList<SequenceEntry>()
    private var imageUpdateBuffer = ArrayList<ImageMetadata>()
    private var sequenceBank = HashMap<String, sequenceBankElement>()

    /**
     * Drains sequenceBuffer from the front. Plain command entries are reported and removed inline,
     * and the loop moves on to the next entry. The first sequence or operation entry is expanded
     * into currentOperations and stops the loop, so at most one such entry is started per call.
     * executeOperation then sends its first command.
     */
    fun executeSequenceBuffer() {

        var commandElement: SequenceEntry

        do {
            index = -1
            // This runs on every pass, so any pending image-update metadata is dropped whenever
            // the buffer is walked.
            imageUpdateBuffer.clear() // reusing sequenceBuffer needs this

            if (sequenceBuffer.size == 0) break
            commandElement = sequenceBuffer[0]

            when (commandElement) {
                is SequenceEntry.SequenceElement -> {
                    Log ("v", "--","Running Sequence -- ${commandElement.sequence}")
                    load (commandElement.sequence)
                    sequenceBuffer.removeAt(0)
                    break
                }
                is SequenceEntry.OperationElement -> {
                    Log ("v", "--","Running Operation -- ${commandElement.operation}")
                    load(commandElement.operation)
                    sequenceBuffer.removeAt(0)
                    break
                }
                is SequenceEntry.CommandElement -> {
                    Log ("v", "--","Running Op = $commandElement.func.first, Args = ${commandElement.func.second}")
                    val pair = commandElement.func
                    val opcode = pair.first.first
                    val op = pair.first.second
                    val args = pair.second
                    var cmd = opcode
                    // PES commands are stored with an "@" prefix. The bare name is what gets
                    // reported to the delegate.
                    if (commandData.get(opcode)!!.hasPES) cmd = cmd.replace ("@", "")
                    var originalArgsCount = 0
                    if (commandData.get(opcode)!!.hasArgs) originalArgsCount = args.size
                    // For a PES command, one supplied argument is the PES value itself. It is not
                    // counted against the argument list in commandData, so a PES command with two
                    // args matches a definition of one.
                    if (commandData.get (opcode)!!.hasPES) originalArgsCount--
                    if (originalArgsCount != commandData.get (opcode)!!.args!!.size) {
                        Log ("e", "--", "number of args is different from those in command data")
                        // On a count mismatch the function returns at once. The entry stays at the
                        // head of the buffer, and neither the final "executed commands" report nor
                        // executeOperation runs.
                        return
                    }

                    delegate?.engineResponse(Action.None, "generic", arrayListOf(responseResult(cmd, true)), Status.Success)
                    sequenceBuffer.removeAt(0)
                }
            }
        } while (true)

        delegate?.engineResponse(Action.None, "generic", arrayListOf(responseResult("executed commands", deviceAddr.Operation)), Status.Success)
        executeOperation()
    }

    // get the first operation in the converted commands of an operation
    // and send that command.
    fun executeOperation() {

        // With no operation queued, control passes to the image-update flow: a minimum update,
        // then the next buffered image, and finally a completion status when nothing is left.
        if (currentOperations.size == 0) {

            if (checkMinimumUpdate()) return  // if the input images are set and being processed
                                          // for a minimum update then, we will come out of that flow

            val image =  getImageFromUpdateBuffer()
            if (image == null) {
                delegate?.engineStatus(FrmWrkStatusEvent.ImageSetUpdateCompleted, Any())
                if (currentAccessory.count > 0) {
                    checkForIncompleleImageFiles()
                }
                return
            }
            // Factory and Install images use the sequence that also runs the app afterwards. Every
            // other image type is only written.
            load(SequenceEntry.SequenceElement( when (image.imageType) {
                                                    ImageType.Factory.imageType,
                                                    ImageType.Install.imageType -> Sequences.UpdateImageAndRunApp
                                                    else -> Sequences.UpdateImageApp
                                                }))
            executeSequenceBuffer()
            return
        }

        val currentOp = currentOperations.first()
        index = 0

        // An operation with no command list, or an empty one, is logged and left at the head of
        // the queue. Nothing is sent, so the queue stalls until it is cleared.
        if (operations[currentOp] == null) {
            Log ("e", "--- Error: ", "Operation = $currentOp, cant find index 0")
            Log ("e", "--- Error: ", "--- operations = $operations")
            return
        }

        if (operations[currentOp]!!.size == 0) {
            Log ("ee", "--- Error: ", "Size of operation = $currentOp is 0.")
            return
        }

        var commandElement: commandElement? = null

        Log ("v", "-- Executing Operation --", "$currentOp")
        Log ("v", "-- Executing Command --", "$commandElement")

        commandElement = operations[currentOp]!![index]

        processImageMetadata(commandElement)

        commandElement = operations[currentOp]!![index]!!
        val result = commandElement

        Log ("v", "Running Op = $currentOp, ${result.opcode}", "${result.args}")
        sessionMgr.send(result.opcode, result.op, result.args, 0x0.toByte(), this::parseResponse)

    }

    fun updateImage (hdr: ByteArray, filename: String) {

    }


    fun checkMinimumUpdate () : Boolean { return false }
    fun getImageFromUpdateBuffer(): ImageMetadata? {return null }
    fun preprocessImageMetadata() {

    }
    fun processImageMetadata( result: commandElement) {

    }

    // --------------- handling updateimage Sequence ---------------

    var rawdata = byteArrayOf()

    fun dataFromCommand (commandImageData: commandImageData) : ByteArray {
        // A missing payload yields an empty array, never null.
        return commandImageData.second ?: ByteArray(0)
    }

    fun readTokenDataAndDecryptIfNeeded(value: ByteArray, n: NameData): ByteArray? { return null}
    fun readTokenDataAndDecryptIfNeededSingle(value: ByteArray, n: NameData): ByteArray? { return null}

    fun savePendingArgs() {

    }

    fun removeArgSetVariant (name: String) {

    }


    fun purgeAllStaleTokens () {
    }

    fun writeFileData (input: ByteArray) : Status? {
        return null
    }

    fun loadMinimalTokens(tokenName: ArrayList<String>) {
    }

    fun loadBlackListFile() {
    }

    fun startMinimumUpdate () {
    }

    fun getConfigTokenArgs(token: String, item: String) : Any? {
        return 0
    }

    fun cacheTokenValue (value: ByteArray, name: NameData)  {
    }

    fun getTokenValue (name: NameData) : ByteArray? {
        return ByteArray(0)
    }

    fun getTokenInfo (imageType: ImageType, ordinal: Int, size: Int) : Array<responseResult> {
        return arrayOf()
    }

    fun purgeAllTokensOfLowOrHighSet(high: Boolean) {
    }

    fun resetTokenCache() {}

    fun purgeAllStaleImages() { }

    fun synchronizeDataSets() { }

    fun logConfigurationTokens(filter: String) {
    }

    fun readCurrentImageInfo (type: ImageType) { }

    fun setImageUpdateCompleteCB (cb: () -> Void) {

    }

    fun validateInputImages(imageNames: Array<String>) : Boolean { return false }

    fun setAccessoryAuthenticated (commandData: ByteArray, status: Status) { }

    fun updateTokenCache (commandData: ByteArray, n: NameData) { }

    fun checkAccessoryReadiness(commandData: ByteArray, status: Status) { }

    fun recoverImageUpdate () {
    }

    fun prepareFirmwareUpdate (tokenNames: List<String> ) {

    }

    fun prepareAccessoryConfiguration (operation: Operations, tokenNames: Array<String>): Status { return Status.InvalidInput }

    fun reconcileLocalConfiguration ( subStates: HashMap<Int, ByteArray>) : Status { return Status.InvalidInput }

    fun loadTokenCache() : Status { return Status.InvalidInput }

    fun checkLocalSets(): Boolean { return false }

    fun removeImageTypeFromBuffer(type: ImageType) { }

    fun checkForImageSetUnlock(current: Sequences, next: Sequences) { }

    fun getNameArg (key: String, token: String): String {return String()}

    fun getFileSize (filePath: String): Int? { return null }

    fun getConfigData (filePath: String): ByteArray? {
        return null
    }

    fun forceAccPlaylistRelUpdate(list: String) : Status { return Status.InvalidInput }

    fun isImageNeeded (v1: NameData) : Boolean { return false }
    fun isImageActive (v1: NameData): Boolean { return false}
    fun imageToEnable (set1: String) : ImageType { return ImageType.Unknown }
    fun imageFromImageList (t: NameData): ImageType { return ImageType.Unknown}
    fun imageToDelete (set1: String): ImageType { return ImageType.Unknown}
    fun imageFromStaleImageList (t: NameData): ImageType { return  ImageType.Unknown }

    fun getSleepPeriod (): UInt { return 0u }

    fun setAccessoryHFPPort (commandData: ByteArray, status: Status) { }

    fun checkForHFPPortAvailability (commandData: ByteArray, status: Status) { }

    fun checkForPairMode (commandData: ByteArray, status: Status) { }

    fun checkForClassicBondedState(commandData: ByteArray, status: Status) { }

    fun switchPlaylistByCarousel (commandData: ByteArray, status: Status) { }
    fun getMergedKey (): String { return String() }
    fun getRemainingLMSchTime (): Int { return 0 }

    fun setCPUSchedule (date: Date) {

    }

    fun checkForAnyCategoryReadiness(commandData: ByteArray, status: Status) { }
    fun checkForAncReadiness(commandData: ByteArray, status: Status) { }
    fun checkForSNRReadiness(commandData: ByteArray, status: Status) { }
    fun checkForPhantomPowerReadiness(commandData: ByteArray, status: Status) { }
    fun checkForLibEngAnswerphoneLoaded(commandData: ByteArray, status: Status) { }
    fun checkForLibCaptureLoaded(commandData: ByteArray, status: Status) { }

    fun getUserAudioSettings(commandData: ByteArray, status: Status) { }
    fun setUserAudioSettings(commandData: ByteArray, status: Status) { }

    var ipAddressCount = 0


    fun processHeadsetHostVerIP (commandData: ByteArray, status: Status) { }

    fun validateSoundSetName(name: String) : Boolean { return false }

    fun loadActivePlaylistBanks(commandData: ByteArray, status: Status) {
    }

    fun handleBtldrVersion(): Boolean { return false }

    fun useVersionCheckForCharging() : Boolean { return false }

    fun getCurrentBtldrVersionAsData () : ByteArray { return ByteArray(0) }


    fun handle1WireLogIndex(logIndex: Int) { }

    fun initDebugFileWrite(filename: String): Int { return -1 }

    /**
     * Tags are prefixed with the calling thread, so interleaved engine and session logs can be
     * told apart. A level other than d, i, w, e or v logs nothing.
     */
    fun Log(c: String, s1: String, s2: String) {

        val d = "[" + Thread.currentThread() + "] "
        when (c) {
            "d" -> Log.d("$d$s1", s2)
            "i" -> Log.i("$d$s1", s2)
            "w" -> Log.w("$d$s1", s2)
            "e" -> Log.e("$d$s1", s2)
            "v" -> Log.v("$d$s1", s2)
        }
    }

    fun Log.e(s1: String, s2: String) {
    }

}


typealias  commandImageData = Pair<NameData, ByteArray?>

fun AudioEngine.executeOperation2 () {
    //// implement the logic to correctly update and execute
}

fun AudioEngine.perform(command: fff) {}
inline fun  <T : Any> AudioEngine.perform (command: ClvCommandAction<T>, argument1: T, argument2: T? = null) : ControllerResp {
    return ControllerResp.cmdUnkown
}
