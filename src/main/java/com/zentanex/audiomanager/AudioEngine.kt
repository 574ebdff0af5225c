/*
 * Runs firmware and information exchanges with an accessory by chaining named sequences of
 * operations. Each operation is an ordered array of commands, and each command has a pre-send step
 * and a reply handler. Work is queued in sequenceBuffer; executeSequenceBuffer expands the head
 * entry into currentOperations, and executeOperation hands the head operation's commands to the
 * SessionManager. Each TaskBufferReady event removes the finished operation and sends the next
 * one, and when currentOperations is empty the head sequence is dropped and the following one
 * starts. Reply handlers update the shared accessory records and state, and may insert or clear
 * operations. initEngine must run first.
 */
package com.zentanex.audiomanager

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.util.Log
import org.json.JSONException
import java.util.Date

/*
 @Description AudioEngine keeps the framework's sequences and image buffers and talks to the accessory through the SessionManager.
 */
/// The main SDK interface class.
/**
 * Holds the table that maps each operation to its ordered list of commands, and is the delegate
 * for the session manager it creates.
 *
 * Runs queued sequences and operations against the accessory one command at a time. It moves to
 * the next command on each reply and to the next operation on each task-buffer-ready event.
 */
@SuppressLint("UseSparseArrays")
class AudioEngine: SessionManager.SessionMgrDelegate {

    /// The sequence operation dictionary.
    internal var operations: HashMap<Operations, Array<commandElement>> = HashMap<com.zentanex.audiomanager.Operations, Array<com.zentanex.audiomanager.commandElement>>()


    /// The high-level command map.
    internal var sequences: HashMap<Sequences, Array<Operations>> = HashMap<Sequences, Array<com.zentanex.audiomanager.Operations>>()

    /// Current sequence operations.
    // queue of operations; the first one is the one being executed
    internal var currentOperations: ArrayList<Operations> = ArrayList()

    /**
     * Every command goes through this session manager. initEngine starts it with this engine as
     * its delegate and installs parsePushResponse as its push handler. Several pre-send steps and
     * handlers in the operation table also belong to it.
     */
    internal val sessionMgr = SessionManager()

    /// Definition list of registered commands
    internal var cmdBank: Array<CommandBank> = emptyArray()

    /**
     * initEngine binds it to this engine and has it define the internal commands. accReadyResponse
     * asks it for the dual-firmware command set when bit 4 of the readiness reply is set.
     */
    val internalCommands = InternalCommands()


    /// Sequence command handling variables
    var sequenceBuffer = ArrayList<SequenceEntry>()

    /**
     * Filled by getSerialNumber during either authentication operation and read by
     * applyChallengeKey. Both operations request the serial before the challenge, so the answer is
     * derived from the serial read in the same run.
     */
    var serialNumber: ByteArray = byteArrayOf()

    //  Image update buffer is used to update the header info after the run command is appended to a
    //  sequence of up/streaming firmware or data objects following a start operation.
    var imageUpdateBuffer = ArrayList<ImageMetadata>()



    /// Public state exposure
    var operatingState: OperatingState = OperatingState.NotInitialized


    // / @property sequenceBank - Used to track available sequence definitions
    var sequenceBank: HashMap<String, sequenceBankElement> = HashMap<String, sequenceBankElement>()

    /**
     * Set only by reuseImageSection: 16 when the upper four bits of reply byte 10 are zero, and 0
     * otherwise. For example, 0x02 gives 16 and 0x12 gives 0.
     */
    var reuseDestination: Byte = 0

    /**
     * Holds the section selected last. setParamImage, setFwImage and setDataImage set it to 1, 2
     * or 3, setImageSection copies state.reuseSection into it, and setReuseImageInfo sets it back
     * to 0 once its command is built.
     */
    var reuseSection: Byte = 0

    // / Default firmware metadata: header version and size
    var fwMetadata = ImageMetadata(0, 229376, ImageType.Firmware)

    // / Default parameters metadata: header version and size
    var paramsMetadata = ImageMetadata(0, 262144, ImageType.Parameters)

    // / Default data metadata: header version and size
    var dataMetadata = ImageMetadata(0, 524288, ImageType.Data)

    // / Default persist metadata: header version and size
    var persistMetadata = ImageMetadata(0, 163840, ImageType.Persist)



    /**
     * Set by initEngine and set back to null by deinitEngine, like activity and delegate below.
     */
    var context : Context? = null
    var activity: Activity? = null
    /**
     * Every report to the application is a null-checked call on this field, so events that arrive
     * after deinitEngine are dropped without error.
     */
    var delegate: EngineDelegate? = null

    /// Data size and raw-data converter for each parameter type
    private val sizeMap = hashMapOf<ParamType, rawToParams>(
            ParamType.Bool      to rawToParams(1, JUtils()::data2Bool),
            ParamType.Byte      to rawToParams(1, JUtils()::data2UInt8),
            ParamType.Byte2     to rawToParams(2, JUtils()::data2UInt16),
            ParamType.Byte4     to rawToParams(4, JUtils()::data2UInt32),
            ParamType.UInt8     to rawToParams(1, JUtils()::data2UInt8),
            ParamType.UInt16    to rawToParams(2, JUtils()::data2UInt16),
            ParamType.UInt32    to rawToParams(4, JUtils()::data2UInt32),
            ParamType.Int16     to rawToParams(2, JUtils()::data2UInt16),
            ParamType.Int32     to rawToParams(4, JUtils()::data2Int32),
            ParamType.Float     to rawToParams(4, JUtils()::data2Float),
            ParamType.Double    to rawToParams(1, JUtils()::data2Double),
            ParamType.String    to rawToParams(1, JUtils()::data2String)
    )


    /// pragma MARK: - Public methods

    /// Initializes the AudioEngine library
    ///
    /// - Parameters:
    ///   - commandFile: The name of a JSON file defining a new or updated set of commands
    ///   - commandData: JSON data defining a new or updated set of commands
    /// - Note: If no file or data is supplied, the default JSON file built into the framework will be used.
    @Throws(JSONException::class)
    fun initEngine(context: Context, activity: Activity, delegate: EngineDelegate, commandFile: String = "", commandData: ByteArray? = null): Boolean {

        // The steps run in a fixed order. Command definitions are read into this engine, the
        // operation and sequence tables are built and registered, internal commands are defined
        // and the stack is marked Ready. Only then is the session manager started, so the tables
        // are in place before it runs.
        Log("e", "--", "Initializing Audio Engine")
        val parser = CommandParser()

        this.context = context
        this.activity = activity
        this.delegate = delegate


        parser.readCommands(engine= this, cmdFile = commandFile, cmdData = commandData)
        defineAVNOperations()
        defineAVNSequences()
        // The bank entry holds the same two maps, not copies, so later puts show through.
        // executeSequenceBuffer and executeOperation look tables up with
        // sequenceBank[state.activeBtldr], and this is the only key registered here.
        sequenceBank.put("AV35xxBtLdr", sequenceBankElement(sequences, operations))
        internalCommands.initInternalCommands(this)
        internalCommands.defineInternalCommands()
        // The stack is written under state.access. executeOperation sends nothing while the stack
        // is anything other than Ready.
        state.access.lock()
        state.stack = Stack.Ready
        state.access.unlock()
        val sessMgrInitStat = sessionMgr.initSessionManager(context, activity, this)
        // parsePushResponse carries its isPush flag through to parseGenericResponse, which reports
        // through enginePushNotification instead of engineResponse when the flag is true.
        sessionMgr.setPushhandler(::parsePushResponse)

        Log("e", "ENTRY", "UpdateImageSequence: ${Sequences.UpdateImage}")
        return sessMgrInitStat
    }

    /**
     * Stops the session manager before dropping the app references, so nothing it reports
     * afterwards reaches a delegate. Both work queues are emptied and clearVersions resets the
     * accessory records, while imageUpdateBuffer and the command tables are kept.
     */
    fun deinitEngine() {
        this.sessionMgr.deinitSessionManager()
        this.context = null
        this.activity = null
        this.delegate = null
        this.currentOperations.clear()
        this.sequenceBuffer.clear()
        this.clearVersions()
    }
    fun logResponse(inp: ByteArray, stat: Status) {
        Log.e("...", "here")
    }

    /**
     * Callbacks toward the application. engineResponse carries decoded command replies and
     * enginePushNotification unsolicited ones. engineStatus carries progress and error events,
     * engineAdminEvent carries connection and readiness changes, and the three device callbacks
     * pass on the session manager's Bluetooth device events unchanged.
     */
    interface EngineDelegate
    {
        /**
         * The AudioEngine returns the status of the operation.
         * @param name: Status event
         * @param value: Value returned
         */
        fun engineStatus(name: FrmWrkStatusEvent, value: Any)

        fun engineDeviceArrived(device: BluetoothDevice)

        /**
         * The AudioEngine returns the response data
         * @param command: Commands sent
         * @param values: Results of those commands
         */
        fun engineResponse( action: Action, command: String, values: ArrayList<responseResult>, status: Status)

        /**
         * The AudioEngine returns the push notification data
         * @param command: Commands sent
         * @param values: Results of those commands
         */
        fun enginePushNotification( action: Action, command: String, values: ArrayList<responseResult>, status: Status)


        fun engineDeviceUnpaired(device: BluetoothDevice)

        fun engineDeviceVanished(device: BluetoothDevice)

        // Events passed on from the session manager (disconnected, ready, resetting) go with
        // Dest.Framework. Readiness and connection results decided by the engine itself, and
        // time-outs, go with Dest.App.
        fun engineAdminEvent(event: InternalAdminEvent, destination: Dest)

    }




    data class sendLoophaseAlgorithm(var algoType: Int = 0, var algoInitString: Any = 0)


    data class commandsEntryCmdOp(var name: String, var classValue: Int = 0, var functionValue: Int = 0, var param: Int = 0)

    // -----------------------------------------------------------

    //////   ----------- Buffer of Sequnce Entries ------
    // Compound (Sequence) and Non-Compound (Operation) buffer which shall contain the operations to be executed.
    // Each entry can be a sequence, operation, or a command.

    /// Sequence item with initialization parameter dictionary
    sealed class SequenceEntry
    {
        var name: String = ""
        var params: Map<String, Any> = mapOf()
        // executeSequenceBuffer treats the three kinds differently. A sequence is looked up in the
        // sequence bank and its operations become the queue, an operation becomes a one-item
        // queue, and a command is only logged.
        class  SequenceElement (val sequence: Sequences) : SequenceEntry()
        class  OperationElement (val operation: Operations) : SequenceEntry()
        class  CommandElement (val func: CommandAction) : SequenceEntry()
    }


    /// Sequence and operation definitions stored in the sequence bank
    class sequenceBankElement()
    {
        var sequences: HashMap<Sequences, Array<Operations>> = HashMap<Sequences, Array<com.zentanex.audiomanager.Operations>>()
        var operations: HashMap<Operations, Array<commandElement>> = HashMap<com.zentanex.audiomanager.Operations, Array<com.zentanex.audiomanager.commandElement>>()

        /**
         * Keeps the given maps by reference, so the element reflects any later change made to
         * them.
         */
        constructor(seqs: HashMap<Sequences, Array<Operations>>, oper: HashMap<Operations, Array<commandElement>>) : this()
        {
            sequences = seqs
            operations = oper
        }
    }


    /**
     * Each commandElement gives an action, an opcode, a pre-send step and a reply handler. The
     * pre-send step receives the encoded command bytes and returns the bytes to send; the handler
     * receives the reply and its status. executeOperation passes an operation's whole array to
     * sessionMgr.send in one call. HashMap.put replaces an earlier value for the same key, so when
     * one operation is defined twice only the later entry stays.
     */
    fun defineAVNOperations() {

        // Six reads fill the version, manufacturer, product, model and serial fields of
        // currentAccessory. On a failed reply every handler calls setAccessoryInfo and reports
        // AccessoryConnected to the app; the first four also purge the session manager's task
        // buffer first.
        operations.put(Operations.HeadsetInfo, arrayOf(
                commandElement(Action.Get, "AccHWVersion", ::noop, ::accHWVersionResponse),
                commandElement(Action.Get, "AccFWVersion", ::noop, ::accFWVersionResponse),
                commandElement(Action.Get, "AccManufacturer", ::noop, ::accManfResponse),
                commandElement(Action.Get, "AccProductName", ::noop, ::accProductResponse),
                commandElement(Action.Get, "AccModelName", ::noop, ::accModelResponse),
                commandElement(Action.Get, "AppSerialNumber", ::noop, ::accSerialNumResponse)
        ))

        // clearBuffer sends only the first 12 bytes of the encoded command, with byte 7 set to
        // 0x77 and byte 8 set to 0. checkResponse only logs a failure.
        operations.put(Operations.ClearBuffer, arrayOf(
                commandElement(Action.Set, "FlashZero", ::clearBuffer, ::checkResponse)
        ))

        // ReadFWInfo, ReadFWSet and ReadImageSet send the same read and differ only in how status
        // byte 8 is used. processFWInfo reports the bits to the app, processFWSet stores them in
        // state, and processImageSet checks that the chosen run set is valid.
        operations.put(Operations.ReadFWInfo, arrayOf(
                commandElement(Action.Get, "ImageSetSelect", ::pre, ::processFWInfo)
        ))

        operations.put(Operations.ReadFWSet, arrayOf(
            commandElement(Action.Get, "ImageSetSelect", ::pre, ::processFWSet)
        ))

        operations.put(Operations.ReadImageSet, arrayOf(
        commandElement(Action.Get, "ImageSetSelect", ::pre, ::processImageSet)
        ))

        // imageSet writes state.fwRunSet into byte 8. processImageSet returns at once on this
        // write's reply, so the validity check runs only on reads.
        operations.put(Operations.SetImageSet, arrayOf(
        commandElement(Action.Set, "ImageSetSelect", ::imageSet, ::processImageSet)
        ))

        // This entry is replaced by the ImageType put further down, so logResponse is not the handler left
        // in the map.
        operations.put(Operations.ImageType, arrayOf(
                commandElement(Action.Get, "ExecMode", ::pre, ::logResponse)
        ))

        // enableRun2App sets byte 8 of the BootControl write to 1, and a reset command follows.
        // processRun2AppCommand records the head buffered image and reports CyclePlugin.
        operations.put(Operations.Run2AppMode, arrayOf(
                commandElement(Action.Set, "BootControl", ::enableRun2App, ::processRun2AppCommand),
                commandElement(Action.Set, "Reset", ::noop, ::resetResponse)
        ))

        operations.put(Operations.ResetAccessory, arrayOf(
                commandElement(Action.Set, "Reset", ::noop, ::resetResponse)
        ))

        // Overwrites the ImageType entry made above, so replies now go to parseResponse and reach
        // the app as ordinary responses.
        operations.put(Operations.ImageType, arrayOf(
            commandElement(Action.Get, "ExecMode", ::noop, ::parseResponse)
        ))

        // The ExecMode reads from here on all send the same command. Each handler reads the
        // reported mode and then decides whether the rest of currentOperations runs, is cleared,
        // or gets an authentication or jump operation inserted.
        operations.put(Operations.ImageTypeForRun2App, arrayOf(
                commandElement(Action.Get, "ExecMode", ::noop,  ::handleExecModeRun2App	)
        ))

        operations.put(Operations.CheckAccReadiness, arrayOf(
                commandElement(Action.Get, "ExecMode", ::noop, ::accReadyResponse)
        ))

        operations.put(Operations.AuthImageType, arrayOf(
                commandElement(Action.Get, "ExecMode", ::noop, ::authImageType)
        ))

        operations.put(Operations.CheckExecMode, arrayOf(
            commandElement(Action.Get, "ExecMode", ::noop,  ::confirmBtlMode)
        ))

        operations.put(Operations.ImageUpdatePrecondition, arrayOf(
                commandElement(Action.Get, "ExecMode", ::noop , ::getReadyForUpdate)
        ))

        operations.put(Operations.ImageSwitchPrecondition, arrayOf(
                commandElement(Action.Get, "ExecMode", ::noop,  ::getReadyForSwitch )
        ))


        // The order matters. checkAuthorization purges the task buffer when the accessory already
        // reports authorized. The serial number is read before the challenge because
        // applyChallengeKey derives its answer from serialNumber. The answer write has a noop
        // pre-send step, and applyChallengeKey passes the computed key to sessionMgr.updateTask.
        // The final status read closes the operation.
        operations.put(Operations.AuthenticateAppMode, arrayOf(
                commandElement(Action.Get, "AppAuthStatus", ::noop , ::checkAuthorization),
                commandElement(Action.Get, "AppSerialNumber", ::noop, ::getSerialNumber),
                commandElement(Action.Get, "AppAuthChallenge", ::noop , ::applyChallengeKey),
                commandElement(Action.Set, "AppAuthResponse", ::noop,  ::parseResponse),
                commandElement(Action.Get, "AppAuthStatus", ::noop,  ::processAuthorizationSequence)
        ))

        // Same five steps against the bootloader's flash-access commands. handleAccessResponse
        // only logs a failed answer write.
        operations.put(Operations.AuthenticateBtlMode, arrayOf(
                commandElement(Action.Get, "FlashAccessStatus", ::noop , ::checkAuthorization),
                commandElement(Action.Get, "SerialNumber", ::noop, ::getSerialNumber),
                commandElement(Action.Get, "FlashAccessChallenge", ::noop , ::applyChallengeKey),
                commandElement(Action.Set, "FlashAccessResponse", ::noop,  ::handleAccessResponse),
                commandElement(Action.Get, "FlashAccessStatus", ::noop,  ::processAuthorizationSequence)
        ))

        // The erase reply reaches the app through parseResponse. Erase completion is also reported
        // through eraseDone, which executeImageUpdateBuffer registers with sessionMgr.setup.
        operations.put(Operations.EraseImage, arrayOf(
                commandElement(Action.Set, "FlashErase", ::noop , ::parseResponse)
        ))

        // writeDone is both this handler and the write callback given to sessionMgr.setup. Each
        // call releases the session manager's image data and reports progress 100.
        operations.put(Operations.WriteImage, arrayOf(
                commandElement(Action.Set, "FlashWrite", ::noop , ::writeDone)
        ))



        // Used by UpdatePersistImage. imageUpdateComplete removes the head of imageUpdateBuffer
        // and reports CommitConfig.
        operations.put(Operations.WriteImageAndComplete, arrayOf(
            commandElement(Action.Set, "FlashWrite", ::noop , ::imageUpdateComplete)
        ))


        operations.put(Operations.ValidateImage, arrayOf(
                commandElement(Action.Set, "FlashCommit", ::noop ,  ::parseResponse)
        ))


        // The pre-send step comes from the session manager. On failure processInvalidateFlash
        // clears currentOperations, drops the head of sequenceBuffer and reports ImageUpdateError
        // with 1; on success the sequence goes on.
        operations.put(Operations.InvalidateFlash , arrayOf(
                commandElement(Action.Set, "FlashCommit", sessionMgr::invalidateFlash,  ::processInvalidateFlash)
        ))

        // The image-info reads differ only in the pre-send step. It writes a section selector into
        // byte addressLoc (params 1, firmware 2, data 3, with state.reuseImage in bits 4 to 7) and
        // writes 11 into buffSizeLoc. storeVersion saves the reply.
        operations.put(Operations.ParamsImageInfoBtl, arrayOf(
                commandElement(Action.Get, "FlashCommit", ::setParamImage,  ::storeVersion)
        ))

        operations.put(Operations.FwImageInfoBtl, arrayOf(
                commandElement(Action.Get, "FlashCommit", ::setFwImage,  ::storeVersion)
        ))

        operations.put(Operations.DataImageInfoBtl, arrayOf(
                commandElement(Action.Get, "FlashCommit", ::setDataImage,  ::storeVersion)
        ))

        // The fixed selectors 17, 18 and 19 are the params, firmware and data selectors 1, 2 and 3
        // with bit 4 set. That is what the set-0 builders produce when state.reuseImage is 1; for
        // example, 1 or (1 shl 4) is 17.
        operations.put(Operations.Type1ParamsImageInfo, arrayOf(
            commandElement(Action.Get, "FlashCommit", ::setType1ParamImage,  ::storeVersion)
        ))

        operations.put(Operations.Type1FwImageInfo, arrayOf(
            commandElement(Action.Get, "FlashCommit", ::setType1FwImage,  ::storeVersion)
        ))

        operations.put(Operations.Type1DataImageInfo, arrayOf(
            commandElement(Action.Get, "FlashCommit", ::setType1DataImage,  ::storeVersion)
        ))
        // The app-mode reads use the ImageInfo command instead of FlashCommit, with the same
        // selectors and the same storeVersion handler.
        operations.put(Operations.ParamsImageInfoApp, arrayOf(
                commandElement(Action.Get, "ImageInfo", ::setParamImage, ::storeVersion)
        ))

        operations.put(Operations.FwImageInfoApp, arrayOf(
                commandElement(Action.Get, "ImageInfo", ::setFwImage, ::storeVersion)
        ))

        operations.put(Operations.DataImageInfoApp, arrayOf(
                commandElement(Action.Get, "ImageInfo", ::setDataImage, ::storeVersion)
        ))


        // checkJumping recognises this operation by its first opcode, JumpToBootloader, when the
        // accessory drops the link and reconnects.
        operations.put(Operations.Jump2Bootloader, arrayOf(
                commandElement(Action.Set, "JumpToBootloader", ::noop, ::parseResponse)
        ))

        operations.put(Operations.tester, arrayOf(
            commandElement(Action.Get, "ImageType", ::noop , ::parseResponse),
            commandElement(Action.Get, "AccSerialNumber", ::noop , ::parseResponse),
            commandElement(Action.Get, "AppAuthStatus", ::noop, ::parseResponse)
        ))


        // setFwImage selects the firmware section. checkRun2AppValidity reads a flag from bytes 20
        // to 22 and only logs the result, leaving the queue as it is.
        operations.put(Operations.Run2AppValidy, arrayOf(
                commandElement(Action.Get, "FlashCommit", ::setFwImage,  ::checkRun2AppValidity)
        ))

        // Both the pre-send steps and the handlers belong to the session manager. The null variant
        // below uses its own pair.
        operations.put(Operations.FinalizeUpdate, arrayOf(
                commandElement(Action.Set, "FlashCommit", sessionMgr::setupFlashCommit, sessionMgr::flashCommitResponse),
                commandElement(Action.Set, "CommitConfigParams", ::noop, sessionMgr::commitConfigResponse)
        ))

        operations.put(Operations.FinalizeDummyUpdate, arrayOf(
                commandElement(Action.Set, "FlashCommit", sessionMgr::setupNullFlashCommit, sessionMgr::flashNullCommitResponse)
        ))

        // The version value is stored beforehand by sendCommand's AccFWVersion branch through
        // setDirectValue. A failed write clears currentOperations, and the commit handler reports
        // success or failure as a message.
        operations.put(Operations.BundleVersion, arrayOf(
                commandElement(Action.Set, "AccFWVersion", ::noop, ::handleAccFWVersion),
                commandElement(Action.Set, "CommitConfigParams", ::noop, ::handleAccFWVersionCommit)
        ))


        //reuse image
        operations.put(Operations.ReuseParametersImage, arrayOf(
            commandElement(Action.Get, "FlashCommit", ::setParamImage, ::reuseImageSection),
            commandElement(Action.Set, "FlashCommit", ::setReuseImageInfo, ::parseResponse)
        ))

        // The reuse operations first read the section's info, which lets reuseImageSection pick
        // reuseDestination and save the reported address, size and version. They then write
        // FlashCommit with a selector from their pre-send step.
        operations.put(Operations.ReuseFirmwareImage, arrayOf(
                commandElement(Action.Get, "FlashCommit", ::setFwImage, ::reuseImageSection),
                commandElement(Action.Set, "FlashCommit", ::setFwImage, ::parseResponse)
        ))

        operations.put(Operations.ReuseDataImage, arrayOf(
                commandElement(Action.Get, "FlashCommit", ::setDataImage, ::reuseImageSection),
                commandElement(Action.Set, "FlashCommit", ::setDataImage, ::parseResponse)
        ))

        // The command is built entirely by setReuseImageInfo from state.reuseImage and
        // state.reuseSection. On the reply, updateReuseImageMap copies the section's info to the
        // other set.
        operations.put(Operations.ReUseImage, arrayOf(
                               commandElement(Action.Set, "FlashCommit", ::setReuseImageInfo, ::updateReuseImageMap)
        ))

    }

/*
 @Description   This method defines the operation lists of the framework's sequences.
 */
  fun defineAVNSequences() {
    // A handler runs while its operation is still at index 0 of currentOperations, so checks that
    // open a sequence insert follow-up operations at index 1. Take a single-firmware accessory in
    // app mode: getReadyForUpdate turns [ImageUpdatePrecondition, CheckExecMode, ...] into
    // [ImageUpdatePrecondition, AuthenticateAppMode, Jump2Bootloader, CheckExecMode, ...].
    // confirmBtlMode then aborts if the accessory still reports app mode.
    sequences[Sequences.UpdateImage]           = arrayOf(Operations.ImageUpdatePrecondition, Operations.CheckExecMode, Operations.FwImageInfoBtl, Operations.AuthenticateBtlMode,
                                          Operations.ClearBuffer, Operations.InvalidateFlash, Operations.WriteImage, Operations.FinalizeUpdate)
    sequences[Sequences.UpdatePersistImage]    = arrayOf(Operations.ImageUpdatePrecondition, Operations.CheckExecMode, Operations.FwImageInfoBtl, Operations.AuthenticateBtlMode,
                                         Operations.WriteImageAndComplete)
    // Like UpdateImage without the CheckExecMode, ClearBuffer and InvalidateFlash steps, and
    // ending with Run2AppMode. sessionStatusEvent keeps the head image on CommitConfig for this
    // sequence so processRun2AppCommand can record it.
    sequences[Sequences.UpdateImageAndRunApp]  = arrayOf(Operations.ImageUpdatePrecondition, Operations.FwImageInfoBtl, Operations.AuthenticateBtlMode, Operations.WriteImage,
                                         Operations.FinalizeUpdate, Operations.Run2AppMode)
    sequences[Sequences.UpdateImageBtlMode]    = arrayOf(Operations.AuthenticateBtlMode, Operations.ClearBuffer, Operations.InvalidateFlash, Operations.EraseImage, Operations.WriteImage, Operations.ValidateImage, Operations.SetRunAppOnStart)
    sequences[Sequences.UpdateImageAppMode]    = arrayOf(Operations.AuthenticateAppMode, Operations.Jump2Bootloader, Operations.ClearBuffer, Operations.InvalidateFlash, Operations.EraseImage, Operations.WriteImage, Operations.ValidateImage, Operations.SetRunAppOnStart)
    // Used for dual-firmware accessories. ReadFWSet first fills state.currentFirmware, which
    // getReadyForUpdate compares with state.fwRunSet to refuse overwriting the running set.
    sequences[Sequences.UpdateImageApp]        = arrayOf(Operations.ReadFWSet, Operations.ImageUpdatePrecondition, Operations.ClearBuffer, Operations.InvalidateFlash, Operations.WriteImage,  Operations.FinalizeUpdate)
    // The accessory leaves the link during Jump2Bootloader. checkJumping keeps the queue on the
    // disconnect and removes the jump on reconnection, so ImageType and AuthenticateBtlMode follow
    // in bootloader mode.
    sequences[Sequences.JumpToBootloader]      = arrayOf(Operations.AuthenticateAppMode, Operations.Jump2Bootloader,  Operations.ImageType, Operations.AuthenticateBtlMode)
    sequences[Sequences.RunToAppMode]          = arrayOf(Operations.AuthenticateBtlMode, Operations.Run2AppMode)
    sequences[Sequences.ResetAccessory]        = arrayOf(Operations.AuthenticateAppMode, Operations.ResetAccessory)
    // handleExecModeRun2App clears currentOperations when the accessory already runs the app, so
    // the remaining three operations are skipped.
    sequences[Sequences.RunToAppSafe]          = arrayOf(Operations.ImageTypeForRun2App, Operations.Run2AppValidy, Operations.AuthenticateBtlMode, Operations.Run2AppMode)
    sequences[Sequences.BundleVersion]         = arrayOf(Operations.BundleVersion)
    // Loaded by storeVersion when a set-0 data-section reply arrives and currentAccessory's
    // firmware technology is not Single.
    sequences[Sequences.GetType1Versions]      = arrayOf(Operations.Type1ParamsImageInfo, Operations.Type1FwImageInfo, Operations.Type1DataImageInfo)
    sequences[Sequences.GetVersionsBtl]        = arrayOf(Operations.ParamsImageInfoBtl, Operations.FwImageInfoBtl, Operations.DataImageInfoBtl)
    sequences[Sequences.GetVersionsApp]        = arrayOf(Operations.ParamsImageInfoApp, Operations.FwImageInfoApp, Operations.DataImageInfoApp)
    sequences[Sequences.HeadsetInfo]           = arrayOf(Operations.ImageType, Operations.HeadsetInfo)
    sequences[Sequences.tester]                = arrayOf(Operations.ImageType, Operations.ParamsImageInfoApp)
    // ReadImageSet checks that state.fwRunSet holds a valid image before SetImageSet selects it.
    // An invalid set clears the queue and reports InvalidImage.
    sequences[Sequences.StartFirmware]         = arrayOf(Operations.ReadImageSet, Operations.AuthenticateBtlMode, Operations.SetImageSet, Operations.Run2AppMode)
    // ReadFWSet stores the running set. getReadyForSwitch compares it with the requested set and
    // can insert app-mode authentication before the write, and the accessory is reset last.
    sequences[Sequences.SwitchFirmware]        = arrayOf(Operations.ReadFWSet, Operations.ReadImageSet, Operations.ImageSwitchPrecondition, Operations.SetImageSet, Operations.ResetAccessory)
    sequences[Sequences.ReuseImage]            = arrayOf(Operations.AuthenticateAppMode, Operations.ReUseImage)
  }
  /*
   @Description   The Define method: defines a command in the given bank (see addToCommand).
   */
  fun define( command: String, group: Byte = 0x00, id: Byte, bank: String? = "AppBank",
              moduleId: Byte = 0, type: CommandType, valRequest: Boolean = false,
              setFormat: formatDefinition? = null, getFormat: formatDefinition? = null ): Boolean {
    
    // A null bank name falls back to AppBank, and valRequest becomes the preempt flag of
    // addToCommand.
    return  addToCommand(bank ?: "AppBank", command, group, id, moduleId, type, valRequest, setFormat, getFormat)
  }
  
  fun addToCommand( bank: String, command: String, group: Byte = 0x00, cmdId: Byte,
                    moduleId: Byte = 0, type: CommandType, preempt: Boolean, setFormat: formatDefinition? = null,  getFormat: formatDefinition? = null ): Boolean {
    // A module id of 0 means the accessory's app module id. If that is also 0, the command cannot
    // be placed and false is returned. _storeVersion, for example, sets the app module id to 0x40
    // or 0x43.
    val mId = if (moduleId == 0.toByte()) currentAccessory.appModuleId.toByte() else moduleId
    
    if (mId == 0.toByte()) {
      Log("e","--","addToCommand: Module Id not defined")
      return false
    }
    
    // The first bank with this name receives the definition. When none exists, a new bank is
    // created, named and appended, so each name maps to one bank.
    for (bnk in state.cmdBank) {
      if ( bnk.name == bank ) { return bnk.commands.define(command, group, cmdId, mId, type, preempt, setFormat, getFormat) }
    }
    val b = CommandBank(moduleId, moduleId)
    b.name = bank
    if (!(state.cmdBank.indices.contains(state.cmdBank.size))) {
      
    }
    state.cmdBank.add(b)
    return b.commands.define(command, group, cmdId, mId, type, preempt, setFormat, getFormat)
  }
  
  fun connectDevice(device: String, scan: Boolean ): Status {
    return sessionMgr.connectDevice(device, scan)
  }
  
  /*
   @Description   - Queues the persist image at the given address and starts the image update.
   */
  fun updatePersistData(address: Int, data: ByteArray): Status {
    
    // The persist image keeps its own caller-supplied address. data.size/100 is integer division,
    // so 40960 bytes give 409 before the chunk size divides it; leastCount is based on the
    // unpadded length.
    persistMetadata.address      = address
    persistMetadata.image        = addPadding(data)
    persistMetadata.leastCount   = (data.size/100)/( state.chunkSize.d)
    
    imageUpdateBuffer.add(persistMetadata)  //appending in persist memory layout  in buffer
    // Passing false means no run-to-app sequence. executeImageUpdateBuffer starts the update, or
    // queues it behind running work.
    executeImageUpdateBuffer(false)
    
    return Status.Success
  }

  fun updateImage(address: Int, fw: ByteArray? = null, fwVersion: Int = 0x00,
                  params: ByteArray? = null, paramsVersion: Int = 0x00,
                  data: ByteArray? = null, dataVersion: Int = 0x00, runApp: Boolean = false): Status {
    // Addresses below persistMetadata.address are refused before anything is buffered, so a
    // firmware, params or data image cannot be placed below the persist image's address.
    if (address < persistMetadata.address) {
      return Status.InvalidAddress
    }
    // Each supplied image becomes its own buffer entry, queued as params, data, firmware in that
    // order. All of them use the same address and are tagged with state.fwRunSet; a null array is
    // skipped.
    if (params != null) {
      paramsMetadata.imageSet      = state.fwRunSet
      paramsMetadata.address       = address
      paramsMetadata.version       = paramsVersion
      
      paramsMetadata.image         = addPadding(params)
      paramsMetadata.leastCount    = (params.size/100)/(state.chunkSize.d)
      imageUpdateBuffer.add(paramsMetadata)
    }
    if (data != null) {
      dataMetadata.imageSet         = state.fwRunSet
      dataMetadata.address          = address
      dataMetadata.version          = dataVersion
      dataMetadata.image            = addPadding(data)
      dataMetadata.leastCount       = (data.size/100)/(state.chunkSize.d)
      imageUpdateBuffer.add(dataMetadata)
    }
    
    if (fw != null) {
      fwMetadata.imageSet           = state.fwRunSet
      fwMetadata.address            = address
      fwMetadata.version            = fwVersion
      fwMetadata.image              = addPadding(fw)
      fwMetadata.leastCount         = (fw.size/100)/(state.chunkSize.d)
      imageUpdateBuffer.add(fwMetadata)
    }
    if (state.debug) { delegate?.engineStatus(FrmWrkStatusEvent.Message, "===IMAGE UPDATE Command received ===") }
    // runApp chooses the sequence only for single-firmware accessories; executeImageUpdateBuffer
    // ignores it for dual ones.
    executeImageUpdateBuffer(runApp)
    return Status.Success
  }
  
  /*
   @Description      For each buffered image: hands it to the session manager with the erase/write callbacks,
   loads the update sequence that fits the accessory's firmware technology and the image type, and runs the sequence buffer.
   */
  fun executeImageUpdateBuffer( runApp: Boolean) {
    // Walks the whole buffer, including images left over from earlier calls, and loads one
    // sequence per image. executeSequenceBuffer starts work only when currentOperations is empty.
    // So after the first image, the later sequences wait in sequenceBuffer and start one by one as
    // each finishes.
    for (bfr in imageUpdateBuffer) {
      this.sessionMgr.setup(    bfr, ::eraseDone, ::writeDone )
    
      
      Log("w", "ENG: ", "Starting Image Update")
      // The choice depends on connectedAccessory.fwTech. Single with Persist gives
      // UpdatePersistImage, and Single with any other image gives UpdateImageAndRunApp or
      // UpdateImage depending on runApp. Dual with Persist gives UpdatePersistImage, and Dual with
      // any other image gives UpdateImageApp.
      if (connectedAccessory.fwTech == FWTech.Single) {
        if (bfr.imageType == ImageType.Persist) {
          load(SequenceEntry.SequenceElement(Sequences.UpdatePersistImage))
        } else {
          val s: Sequences = if (runApp) Sequences.UpdateImageAndRunApp else Sequences.UpdateImage
          
          load(SequenceEntry.SequenceElement(s))
        }
      }
      else {
        if (bfr.imageType == ImageType.Persist) {
          load(SequenceEntry.SequenceElement(Sequences.UpdatePersistImage))
        }
        else {
          load(SequenceEntry.SequenceElement(Sequences.UpdateImageApp))
        }
      }
      this.delegate?.engineStatus(FrmWrkStatusEvent.ImageUpdatePreparing, 0)
      if (state.debug) { this.delegate?.engineStatus(FrmWrkStatusEvent.Message, "--> calling Sequence Buffer Execution ---" ) }
      executeSequenceBuffer()
    }
  }
  
  /*
   @Description        addPadding method pads the image with 0xFF up to the next 4K boundary.
   */
  fun addPadding( image: ByteArray): ByteArray {
    // Rebinding the parameter lets += build a new array, so the caller's array is not changed.
    var image = image   //making the mutable copy
    // Pads to a whole number of size4K.d blocks. With size4K.d at 4096, a 5000-byte image has 904
    // extra bytes, so 3192 bytes of 0xFF are added for a total of 8192. An image already on a
    // boundary, or an empty one, comes back unchanged.
    val extra: Int = image.size %  MemoryLayout.size4K.d
    if (extra != 0) {
      val padding = MemoryLayout.size4K.d - extra
      val fillin = ByteArray(padding)
      var i = 0
      while ( i < padding ) {
        fillin[i] = 0xFF.toByte()      //255
        i += 1
      }
      image += fillin
    }
    return image
  }
  
  /*
   @Description    sendCommand: looks up the opcode in the banks "AV35xxBtLdr", "AppBank" and "SdhmBtLdr" in that order
   and sends it through the session manager with the first bank that defines it; the response goes to parseResponse.
   */
  fun sendCommand( opcode: String, op: Action, address: Int = 0, parameters: Array<Any>  ): Status {
    
    // Banks are tried in this order, and the first one whose format table knows the opcode sends
    // it. If no bank knows it, NotFound is returned and nothing is sent.
    val banks = arrayOf("AV35xxBtLdr", "AppBank", "SdhmBtLdr")
    var commands: GenericCommands?
    var sts: Status = Status.NotFound
    var f: GenericCommands.CommandFormat?
    for (bank in banks) {
      commands = getCommandSet(bank)
      f = commands?.getGenFormat(opcode)
      if (f != null) {
        sts = sessionMgr.send(f, bank, op, address, parameters, ::parseResponse )
        break
      }
    }
    return sts
  }

  /*
   @Description    parsePushResponse routes a response to parseDirectResponse or parseGenericResponse, passing the push flag on.
   */
  fun parsePushResponse(response: ByteArray, status: Status, isPush: Boolean = false) {
    Log("e", "--", "ParseResponse called")

    // isDirect decides which decoder applies; a direct reply is decoded without the push flag.
    if ( isDirect(response ) ) {
      parseDirectResponse(response, status )
    }
    else {
      parseGenericResponse(response, status, isPush)
    }
  }
  
  /*
   @Description    parseResponse routes a response to parseDirectResponse or parseGenericResponse.
   */
  fun parseResponse(response: ByteArray, status: Status) {
    Log("e", "--", "ParseResponse called")
    
    if ( isDirect(response ) ) {
      parseDirectResponse(response, status )
    }
    else {
      parseGenericResponse(response, status)
    }
  }
  /*
   @Description    parseDirectResponse maps the command id in the response to its command name.
   Unknown ids are handed to parseGenericResponse; known ones report the value from bytes 8 to 11 to the delegate.
   */
  fun parseDirectResponse( response: ByteArray, status: Status  ) {
    // The value is read from bytes 8 to 11, so anything shorter than 12 bytes is ignored.
    if (response.size < 12) {
      Log("e", "--", "parseDirectResponse: response too short")
      return
    }
    // The command id is the single byte at offset 4, as 0..255, widened to Short for the idMap lookup.
    val id: Short = (response[4].toInt() and 0xff).toShort()
    var setName = "AppBank"
    // A byte 1 value of 64 or 65 selects the bootloader bank for the id lookup; all other values
    // use AppBank.
    if ( response[1] == 64.toByte() || response[1] == 65.toByte() ) {
      setName = "AV35xxBtldr"
    }
    val commands = getCommandSet(setName)
    var result: ArrayList<responseResult>
    // getCommandSet must find a bank here, since !! throws on null. An id the bank does not know
    // goes to the generic decoder, which may still report it by its format.
    val commandString = commands!!.idMap[id]
    if (commandString == null) {
      parseGenericResponse(response, status)
      return
    }
    getCommandSet(setName)?.getGenFormat(commandString)
    
    val utils = JUtils()
    val dirValue = { bytes: ByteArray -> utils.data2UInt32(bytes) }
    // The whole value is one unsigned 32-bit field converted by data2UInt32. It is reported with
    // an empty name and Action.None.
    result = arrayListOf( responseResult("", dirValue(response.copyOfRange(8, 12))))
    
    if (status == Status.Success) {
    }
    else {
    }
  
    
    this.delegate?.engineResponse(Action.None, commandString, result, status)
    
  }

    /////////////////// *********************** parser for generic responses starts here ****************************************

    fun parseGenericResponse(response: ByteArray, status: Status, isPush: Boolean = false) {
        // Decoding starts after the direct or the buffered header. The command id comes from
        // getCommand, except that replies from module 67 carry their own grid id, which replaces
        // it.
        val result = ArrayList<responseResult>()
        var paramStartIdx = if (isDirect(response)) directDataLoc else bufferedDataLoc
        val grid = getCommand(response)
        getGrpId(response)
        var gridId = grid.toShort()
        // application module responses carry their own grid id
        if(getModuleId(response) == 67.toByte()) {
            gridId = getGrid(response)
        }
        val act = getAction(response)

        // Runs on every path, so the app gets a reply even when nothing was decoded, for example a
        // failed status with an empty list. The names table is AppBank's when byte 1 is 67 and the
        // active bootloader's otherwise; a grid id unknown there is only logged.
        fun log(){
            val names = getCommandSet((if (response[1] == 67.toByte()) "AppBank" else state.activeBtldr))!!.idMap
            val gridName = names[gridId]
            if(gridName != null){
                if (!isPush) {
                    delegate?.engineResponse(act, gridName, result, status)
                } else {
                    delegate?.enginePushNotification(act, gridName, result, status)
                }
            }else{
                Log("e", "--", "--- Unknown GRID, dropping ... ${gridId.toInt()}")
            }
        }
        // Parameters are decoded only for a successful reply that has bytes past the header.
        // getCommandFormat supplies the types and names together; if they are missing, the
        // parameters are dropped but the reply is still reported.
        if (paramStartIdx < response.size && status == Status.Success) {
            val fmts = getCommandFormat(act, gridId)
            val format: Array<ParamType>? = fmts.first
            val names: Array<String>? = fmts.second
            if(format == null  || names == null) {
                Log("e", "--", "--- Unknown Command Id = ${grid}, dropping ...")
                log()
                return
            }
            var pos = paramStartIdx
            // Parameters are taken back to back. With output types [UInt8, UInt32] and decoding
            // starting at byte 12, the first value is byte 12 and the second is bytes 13 to 16. A
            // type missing from sizeMap takes every byte to the end, and a reply shorter than the
            // format makes copyOfRange throw.
            for (idx in format.indices) {
                val t = format[idx]
                val rawItem: (ByteArray) -> Any?
                var len = response.size
                val item0 = sizeMap[t]
                if(item0 != null){
                    // a size of 0 means the parameter takes the rest of the response
                    if (item0.size != 0) len = pos + item0.size
                    rawItem = item0.func
                }else{
                    rawItem = JUtils()::data2data
                }
                val ri = response.copyOfRange(pos, len)
                // A converter that returns null makes the cast to Any throw.
                val dataItem = rawItem(ri) as Any
                result.add(responseResult(names[idx], dataItem))
                pos = len
            }
        }
        log()
    }

    data class formats(val first: Array<ParamType>?, val second: Array<String>?)
    /**
     * The active bootloader bank is searched first with module 0, then AppBank with module 67. If
     * both return null, the result is a pair of nulls.
     */
    fun getCommandFormat(action: Action, id: Short): formats{
        val item = getCommandSet((state.activeBtldr))?.getFormat(action, 0.toByte(), id) ?:
                getCommandSet("AppBank")?.getFormat(action, 67.toByte(), id)
        return if(item == null)
            formats(null, null) else {formats(item.outputFormat, item.outputNames)}
    }
    /////////////////// *********************** parser for generic responses ends ... FW operations starts here ****************************************

    fun enableRun2App(item:ByteArray):ByteArray{
        // Edits the encoded command in place and returns the same array.
        item[8]=1
        return item
    }

    fun setParamImage(item:ByteArray):ByteArray {
        // The selector keeps the section in bits 0 to 3 and state.reuseImage in bits 4 to 7, so
        // section 1 with reuseImage 1 gives 0x11, which is 17. The data and firmware builders
        // below follow the same pattern with 3 and 2, and each also records its section in
        // reuseSection.
        reuseSection = 1
        item[addressLoc] = (1 or (state.reuseImage shl 4)).toByte()
        item[buffSizeLoc] = 11
        return item
    }
    fun setDataImage(item:ByteArray):ByteArray {
        reuseSection = 3
        item[addressLoc] = (3 or (state.reuseImage shl 4)).toByte()
        item[buffSizeLoc] = 11
        return item
    }
    fun setFwImage(item:ByteArray):ByteArray {
        reuseSection = 2
        item[addressLoc] =(2 or (state.reuseImage shl 4)).toByte()
        item[buffSizeLoc] = 11
        return item
    }
    fun setType1ParamImage(item:ByteArray):ByteArray {
        item[addressLoc] = 17
        item[buffSizeLoc] = 11
        return item
    }
    fun setType1DataImage(item:ByteArray):ByteArray {
        item[addressLoc] = 19
        item[buffSizeLoc] = 11
        return item
    }
    fun setType1FwImage(item:ByteArray):ByteArray {
        item[addressLoc] = 18
        item[buffSizeLoc] = 11
        return item
    }
    fun clearBuffer(cmd:ByteArray):ByteArray {
        // Works on a 12-byte copy, so the encoded command itself is untouched. A command shorter
        // than 12 bytes makes copyOfRange throw.
        val modCmd = cmd.copyOfRange(0,12)
        modCmd[7]= 0x77.toByte()
        modCmd[8] = 0x00
        return modCmd
    }
    fun checkResponse(r:ByteArray, s: Status) {
        if(s != Status.Success)
            Log("e", "--", "CheckResponse failed")
    }

    /**
     * In status byte 8, bits 3 and 4 say whether set 0 and set 1 hold valid firmware, bit 1 is the
     * current set and bit 0 the next set. For 0x1A both sets are valid, CurrentFWSet is 1 and
     * NextFWSet is 0. A failed read still reports, with an empty list and the failing status.
     */
    fun processFWInfo(r:ByteArray, s: Status) {
        val result = ArrayList<responseResult>()
        if(s == Status.Success) {
            val fwTech = connectedAccessory.fwTech
            result.add(responseResult("FWTech", fwTech))

            val status = r[8]
            result.add(responseResult("SetZeroValid", status.toInt() and 8 != 0))
            result.add(responseResult("SetOneValid", status.toInt() and 16 != 0))

            result.add(responseResult("CurrentFWSet",(status.toInt() and 2) shr 1)) //CurrentFWSet
            result.add(responseResult("NextFWSet",status.toInt() and 1))   //NextFWSet
            result.add(responseResult("AppActive", currentAccessory.execMode == ExecMode.App))
        }
        delegate?.engineResponse(Action.None, "FWInfo", result, s)
    }
    /**
     * Reads the same bits as processFWInfo and stores them in state for getReadyForUpdate and
     * getReadyForSwitch. A failed read leaves state as it was.
     */
    fun processFWSet(r: ByteArray, s: Status) {
        if(s == Status.Success){
            val status = r[8]
            state.fwSet0Valid = true
            if((status.toInt() and 0x08) == 0)   //SetZeroValid
                state.fwSet0Valid = false
            state.fwSet1Valid = true
            if((status.toInt() and 0x10) == 0) //SetOneValid
                state.fwSet1Valid = false

            state.currentFirmware = (status.toInt() and 0x02) shr 1  //CurrentFWSet
            state.nextRunFirmware = status.toInt() and 0x01 //NextFWSet
        }
    }
    private fun processImageSet(r: ByteArray, s: Status) {
        if (s == Status.Success) {
            if(isWrite(r)) return

            // Run set 0 is checked against bit 3 and run set 1 against bit 4, the validity bits
            // read by processFWInfo. A clear bit empties currentOperations, so the rest of the
            // sequence is skipped, and reports InvalidImage with the set number.
            val minbit = state.fwRunSet + 3 //validity bit of the run set
            val bit = ((r[8].toInt() shr minbit) and 1)
            if (bit == 0) {
                currentOperations.clear()
                delegate?.engineStatus(FrmWrkStatusEvent.InvalidImage, state.fwRunSet)
            }
        }else{
            Log("i", "", "== ProcessReadImageSet: ${s}")
        }
    }
    /**
     * Writes the requested run set into byte 8 of the SetImageSet write.
     */
    private fun imageSet(item:ByteArray): ByteArray {
        item[8] = state.fwRunSet
        return item
    }

    fun setImageSection(item:ByteArray): ByteArray {
        reuseSection = state.reuseSection.v
        item[10] = (reuseSection.toInt() or (state.reuseImage shl 4)).toByte()
        item[12] = 11
        return item
    }
    /**
     * The version bytes are taken from bytes 8 to 11 and printed most significant first, so bytes
     * 03 02 01 00 give 1.2.3.
     */
    fun accHWVersionResponse(b:ByteArray, s: Status) {
        if(s == Status.Success) {
            val r = b.copyOfRange(8, 12)
            Log("w", "--", "ver: ${r}")
            currentAccessory.hardwareRev = r[2].toString() + "." + r[1].toString() + "." + r[0].toString()
        }else{
            // A failed read purges the task buffer, calls setAccessoryInfo with whatever has been
            // read so far, and tells the app the accessory is connected.
            sessionMgr.purgeTaskBuffer()
            setAccessoryInfo()
            delegate?.engineAdminEvent(InternalAdminEvent.AccessoryConnected, Dest.App)
        }
    }

    fun accFWVersionResponse(b:ByteArray, s: Status) {
        if(s == Status.Success) {
            val r = b.copyOfRange(8, 12)
            Log("w", "--", "ver: ${r}")
            currentAccessory.firmwareRev = r[2].toString() + "." + r[1].toString() + "." + r[0].toString()
        }else{
            sessionMgr.purgeTaskBuffer()
            setAccessoryInfo()
            delegate?.engineAdminEvent(InternalAdminEvent.AccessoryConnected, Dest.App)
        }
    }
    /**
     * The text starts at byte 12 and runs to the first zero byte; if there is none, the last byte
     * of the slice is left out. The product, model and serial handlers use the same rule.
     */
    fun accManfResponse(b:ByteArray, s: Status) {
        if(s == Status.Success) {
            val r = b.copyOfRange(12, b.size)
            val end = getIndexOf(0, r)
            val ep = if(end == -1) r.size - 1 else end
            currentAccessory.manufacturer = jutils.data2String(r.copyOfRange(0, ep))
        }else{
            sessionMgr.purgeTaskBuffer()
            setAccessoryInfo()
            delegate?.engineAdminEvent(InternalAdminEvent.AccessoryConnected, Dest.App)
        }
    }
    fun accProductResponse(b:ByteArray, s: Status) {
        if(s == Status.Success) {
            val r = b.copyOfRange(12, b.size)
            val end = getIndexOf(0, r)
            val ep = if(end == -1) r.size - 1 else end
            currentAccessory.name = jutils.data2String(r.copyOfRange(0, ep))
        }else{
            sessionMgr.purgeTaskBuffer()
            setAccessoryInfo()
            delegate?.engineAdminEvent(InternalAdminEvent.AccessoryConnected, Dest.App)
        }
    }
    /**
     * Unlike the handlers above, a failed model or serial read does not purge the task buffer.
     */
    fun accModelResponse(b:ByteArray, s: Status) {
        if(s == Status.Success) {
            val r = b.copyOfRange(12, b.size)
            val end = getIndexOf(0, r)
            val ep = if(end == -1) r.size - 1 else end
            currentAccessory.modelNumber = jutils.data2String(r.copyOfRange(0, ep))
        }else{
            setAccessoryInfo()
            delegate?.engineAdminEvent(InternalAdminEvent.AccessoryConnected, Dest.App)
        }
    }
    fun accSerialNumResponse(b:ByteArray, s: Status) {
        if(s == Status.Success) {
            val r = b.copyOfRange(12, b.size)
            val end = getIndexOf(0, r)
            val ep = if(end == -1) r.size - 1 else end
            currentAccessory.serialNumber = jutils.data2String(r.copyOfRange(0, ep))
        }else{
            setAccessoryInfo()
            delegate?.engineAdminEvent(InternalAdminEvent.AccessoryConnected, Dest.App)
        }
    }
    /**
     * A failed version write clears currentOperations, so no later operation of the sequence runs,
     * and a message is reported.
     */
    fun handleAccFWVersion(r: ByteArray, s: Status){
        if(s != Status.Success){
            Log("e", "--", "Setting Bundle FW Version failed")
            currentOperations.clear()
            delegate?.engineStatus(FrmWrkStatusEvent.Message, "Setting Bundle FW Version failed")
        }
    }
    fun handleAccFWVersionCommit(r: ByteArray, s: Status){
        if(s != Status.Success){
            Log("e", "", "Setting Bundle FW Version Commit failed")
            delegate?.engineStatus(FrmWrkStatusEvent.Message, "Setting Bundle FW Version Commit failed")
        }else{
            delegate?.engineStatus(FrmWrkStatusEvent.Message, "Bundle FW Version - Success")
        }
    }
    /**
     * If the upper four bits of byte 10 are clear the result is 16, otherwise 0. The reported
     * address, size and version are then stored by saveImageInfo.
     */
    fun reuseImageSection(res: ByteArray, status: Status) {
        reuseDestination = if ((res[10].toInt() and 0xF0) == 0) 16.toByte()
                            else 0.toByte()
        saveImageInfo(res)
    }



    //  Copy the reuse image set to the other image set of the current accessory, then update the
    //  connected accessory's image map for that other set.
    fun updateReuseImageMap(response: ByteArray, status: Status) {
        // First the section is copied within currentAccessory from the reuse set to the other set,
        // then the other set's values are mirrored into connectedAccessory. With reuseImage 0 and
        // Firmware, type0's firmware fields go to type1 and then to imageMap1.
        updateCurrAccImageMap(state.reuseImage, state.reuseSection)
        updateImageMap(if (state.reuseImage == 0) 1 else 0, state.reuseSection)
    }

    //  copy one image set of the current accessory to the other (set 0 -> set 1, or set 1 -> set 0)
    fun updateCurrAccImageMap(set: Int, type: ImageType) {
        // Set 0 copies type0 to type1, and set 1 does the reverse. The fields are written through
        // the references, so currentAccessory's image objects change in place. Sections other than
        // firmware, params and data are left alone.
        var fromImage = currentAccessory.type0Image
        var toImage = currentAccessory.type1Image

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

    /**
     * Mirrors one section of currentAccessory's set into connectedAccessory's map for that set.
     * Any set value other than 0 means set 1.
     */
    fun updateImageMap(set: Int, type: ImageType) {
        val iinfo = connectedAccessory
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
        // The address is in bytes 12 to 15, the size in 16 to 19 and the version in 20 to 22,
        // least significant first, so 05 02 01 gives 0x010205. Bit 4 of byte 6 picks set 1 over
        // set 0, and its low two bits pick the section: 1 params, 2 firmware, 3 data. A value of 0
        // stores nothing.
        val block = jutils.data2UInt32(response.copyOfRange(12, 16))
        val length = jutils.data2UInt32(response.copyOfRange(16, 20))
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

    /**
     * Copies all three sections of both sets from currentAccessory into connectedAccessory after
     * setAccessoryInfo, so the two records agree once the version reads finish.
     */
    fun saveVersions() {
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
        // Resets both records together: text fields become empty and every image map and set field
        // becomes 0, so nothing from a previous accessory survives.
        connectedAccessory.ready = false
        currentAccessory.ready = InternalAdminEvent.AccessoryNotReady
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
        // The head buffered image is recorded in the run set and removed before CyclePlugin is
        // reported. The report goes straight to the delegate, not through sessionStatusEvent, so
        // the CyclePlugin removal in that method does not run for this call.
        if (getDirectData(response) != 1) {
            runStatus = Status.Failed
        }

        if (imageUpdateBuffer.isNotEmpty()) {
            updateImageInfo()
            imageUpdateBuffer.removeAt(0)
        }
        delegate?.engineStatus(FrmWrkStatusEvent.CyclePlugin, status)
    }


    // update the image information in the API state mixed with the current data from the engine
    fun updateImageInfo() {
        // The target set follows state.fwRunSet. The size is stored as the number of 4K blocks in
        // the padded image, so an 8192-byte image gives 2 with size4K.d at 4096. The head entry is
        // read, not removed.
        if (imageUpdateBuffer.isEmpty()) return
        val image = if (state.fwRunSet.toInt() == 0) {
            currentAccessory.type0Image
        } else {
            currentAccessory.type1Image
        }
        val toupdate = imageUpdateBuffer[0]

        when (toupdate.imageType) {
            ImageType.Firmware -> {
                image.firmwareAddress = toupdate.address
                image.firmwareSize = toupdate.image!!.count()/MemoryLayout.size4K.d
                image.firmwareVersion = toupdate.version
            }

            ImageType.Data -> {
                image.dataAddress = toupdate.address
                image.dataSize = toupdate.image!!.count()/MemoryLayout.size4K.d
                image.dataVersion = toupdate.version
            }

            ImageType.Parameters -> {
                image.paramsAddress = toupdate.address
                image.paramsSize = toupdate.image!!.count()/MemoryLayout.size4K.d
                image.paramsVersion = toupdate.version
            }
            else -> {}
        }
        updateImageMap(state.fwRunSet.toInt(), toupdate.imageType)
    }

    // log the result of a reset
    fun resetResponse(response: ByteArray, status: Status) {
        Log("e", "--", "-- Reset Response:$status, resp: $response")
    }

    //  parse results of the acc ready call and start new execution sequence
    fun accReadyResponse(response: ByteArray, status: Status) {
        // In the readiness word, bit 0 means the app is running, bit 1 dual firmware and bit 4
        // dual firmware technology. For 0x13 the accessory is ready, accessoryTech becomes
        // DualFirmware, and fwTech becomes Dual with the dual commands defined. forceApp makes the
        // accessory count as running the app whatever bit 0 says.
        val results = getBufferedData(response)
        var appRunning = results and 0x01

        // Forcing app mode marks the accessory as running the app
        if (state.forceApp) {
            currentAccessory.execMode = ExecMode.App
            appRunning = 1
        }

        val dualFw = (results and 0x02) shr 1
        val accState = if (appRunning == 1) {
            InternalAdminEvent.AccessoryReady
        } else {
            InternalAdminEvent.AccessoryNotReady
        }

        // override default FW setting
        if (dualFw == 1) {
            state.accessoryTech = AccessoryTech.DualFirmware
        }

        // Establish dual fw where FW communication changes
        if ((results and 0x10) == 0x10) {
            currentAccessory.fwTech = FWTech.Dual
            internalCommands.defineDualFWCommands()
        } else {
            currentAccessory.fwTech = FWTech.Single
        }

        currentAccessory.execMode = if (appRunning == 1) ExecMode.App else ExecMode.Btl
        currentAccessory.ready = accState

        Log("e", "--", " \ufffd--- accReadyResponse: $accState, count= ${currentOperations.size}")

        // The version sequence is only queued here, because CheckAccReadiness still sits in
        // currentOperations and executeSequenceBuffer waits. It starts after the next
        // TaskBufferReady. Bootloader mode on an AV345X chip reads the versions through
        // FlashCommit; every other case reads them through ImageInfo.
        if (accState == InternalAdminEvent.AccessoryNotReady) {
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
        // A value of 1 means the app already runs, and clearing currentOperations then skips the
        // rest of RunToAppSafe.
        if (getBufferedData(response) == 1) {

            currentAccessory.execMode = ExecMode.App
            currentOperations.clear()
            Log("e", "", "----Already in App Mode---")

        } else {
            currentAccessory.execMode = ExecMode.Btl
        }
    }

    //  Fill in the image set, section, size and flash write address of the reuse image
    //  into the command.
    fun setReuseImageInfo(cmd: ByteArray): ByteArray {
        // The destination is the other set: reuseImage 0 gives 16 (bit 4, set 1) and otherwise 0,
        // combined with the section's value. The FlashWrite code from AV35xxBtldrCommands fills
        // the top byte of the address and the image address fills the rest. The !! throws if
        // FlashWrite is missing.
        val imageSet = if (state.reuseImage == 0) 16 else 0
        val shb = (imageSet or state.reuseSection.v.toInt()).toByte()
        var address = AV35xxBtldrCommands["FlashWrite"]!!.toInt() shl 24
        var length = 0
        var rawCmd = cmd

        val image = if (state.reuseImage == 0) {
            currentAccessory.type0Image
        } else {
            currentAccessory.type1Image
        }

        // The section decides which address and size are used. Any other section logs an error and
        // keeps the bare opcode address with a length of 0.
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
        // The command now carries the set-and-section byte, the low byte of the size (300 is sent
        // as 44) and three fixed bytes starting at offset 12, plus the address filled in by
        // setupImageInfo.
        return rawCmd
    }

    //  Extract data from the buffered data packet that has been received at byte location 20-22
    fun extractValue(response: ByteArray): Int {
        // Reads three bytes, least significant first: 0x34, 0x12, 0x01 at bytes 20 to 22 give
        // 0x011234.
        return (response[22].toInt() shl 16) or
                (response[20].toInt() or (response[21].toInt() shl 8))
    }


    fun processInvalidateFlash(data: ByteArray, status: Status) {
        // Only reset the state and reset image upload with error.
        if (status != Status.Success) {
            // Only a failure changes anything. The 1 in ImageUpdateError tells this case apart
            // from the 0 sent by confirmBtlMode.
            currentOperations.clear()
            sequenceBuffer.removeAt(0)
            delegate?.engineStatus(FrmWrkStatusEvent.ImageUpdateError, 1)
        }
    }

    fun checkRun2AppValidity(response: ByteArray, status: Status) {
        // Byte 10 must match the firmware type value before the flag in bytes 20 to 22 is checked.
        // Either outcome is only logged.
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

    /**
     * Records the reported mode and puts the matching authentication operation at the front of
     * currentOperations.
     */
    fun authImageType(response: ByteArray, status: Status) {
        val execMode = getBufferedData(response)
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
        if (getBufferedData(response) == 1) {
            // Accessory still running App: abort the image update
            currentAccessory.execMode = ExecMode.App
            // Both queues are emptied, but imageUpdateBuffer is kept.
            currentOperations.clear()
            sequenceBuffer.clear()
            delegate?.engineStatus(FrmWrkStatusEvent.ImageUpdateError, 0)
        } else {
            currentAccessory.execMode = ExecMode.Btl
        }
    }

    fun getReadyForUpdate(response: ByteArray, status: Status) {
        // Low two bits of zero mean bootloader mode. Index 1 is used because index 0 still holds
        // this operation, which TaskBufferReady removes next. A single-firmware accessory in app
        // mode gets Jump2Bootloader and then AuthenticateAppMode ahead of it; a dual one gets only
        // the authentication, after the overwrite check.
        if ((getBufferedData(response) and 0x00000003) == 0) {
            currentAccessory.execMode = ExecMode.Btl
            if (currentAccessory.fwTech == FWTech.Dual) {
                insert(Operations.AuthenticateBtlMode, 1)
            }
        }
        else {        // Running App Mode, checking accessory state to do appropriate recovery
            Log("e", "--", "Accessory is running App")
            currentAccessory.execMode = ExecMode.App
            if (currentAccessory.fwTech == FWTech.Single) {
                insert(Operations.Jump2Bootloader, 1)
            }
            else {
                // Dual Tech Accessory: the firmware set that is running must not be overwritten
                if (imageUpdateBuffer.isNotEmpty() && imageUpdateBuffer.first().imageType != ImageType.Persist && (state.fwRunSet == state.currentFirmware.toByte())) {
                    // Refused when the first buffered image is not persist data and its target set
                    // is the running set recorded by ReadFWSet. The queue is cleared and
                    // AbortActiveFWOverwrite is reported.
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
        // A direct value of 1 means the accessory already reports authorized, and the session
        // manager's task buffer is purged. Any other value leaves the remaining steps in place.
        if (getDirectData(response) == 1) {
            Log("e", "--", "\u2705 Authorized !!")
            sessionMgr.purgeTaskBuffer()
        } else {
            Log("e", "--", "\u274cNot Authorized -- continue !!")
        }
    }

    fun getReadyForSwitch(response: ByteArray, status: Status) {
        // Only dual-firmware accessories switch; for single ones the queue is cleared. In app
        // mode, a switch to the set already running clears the queue; otherwise
        // AuthenticateAppMode is inserted at index 1, ahead of SetImageSet. In bootloader mode
        // nothing is inserted and the sequence goes on.
        if (currentAccessory.fwTech != FWTech.Single) {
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
            currentOperations.clear()
        }
    }

    fun getSerialNumber(response: ByteArray, status: Status) {
        var firstZeroIndex = -1

        // The length field counts the serial's bytes from byte 12, as for the challenge below. The
        // end index is capped at the response size so a reported length larger than the buffer
        // cannot overrun it; a reply of 12 bytes or fewer gives an empty serial number.
        val snEnd = (12 + getParameterLength(response)).coerceAtMost(response.size)
        var snRsp = if (snEnd > 12) response.copyOfRange(12, snEnd) else ByteArray(0)

        // Find the index of the first 0x00
        for (i in snRsp.indices) {
            // A zero byte ends the serial, so 0x31 0x32 0x00 0x00 keeps the first two bytes.
            if (snRsp[i].toInt() == 0x00) {
                firstZeroIndex = i
                break
            }
        }

        if (firstZeroIndex != -1) {
            snRsp = snRsp.copyOfRange(0, firstZeroIndex)
        } else {
            snRsp = snRsp.copyOfRange(0, getParameterLength(snRsp).coerceIn(0, snRsp.size))
        }
        // Stored for applyChallengeKey, which runs two commands later in the same authentication
        // operation.
        serialNumber = snRsp
        Log("e", "--", "serial number: $serialNumber")
    }

    fun applyChallengeKey(response: ByteArray, status: Status) {
        // 12 is the end of the header & command action
        val length = getParameterLength(response)
        Log("e", "--", "length = $length")
        // The challenge must fit after the 12-byte header, so a length of 16 needs at least 28
        // bytes. Otherwise nothing is answered.
        if (length < 0 || response.size < 12 || length > response.size - 12) {
            Log("e", "--", "applyChallengeKey: invalid challenge key length")
            return
        }
        val challengeKey = response.copyOfRange(12, length + 12)
        val calculatedKey = computeChallengeKey(serialNumber, challengeKey)
        Log("e", "--", "apply challenge key: $calculatedKey")
        // The answer is handed to the session manager for the pending answer write, whose own
        // pre-send step is noop.
        sessionMgr.updateTask(calculatedKey, true)
    }

    /**
     * Adds the serial bytes up to the first zero and keeps the low 8 bits, then XORs each
     * challenge byte with that sum into a 16-byte result. Challenge bytes past 16 are ignored, and
     * a shorter challenge leaves zeros. Signed addition gives the same low byte as unsigned:
     * serial 0xFF, 0x02 sums to 1 either way, and challenge byte 0x10 becomes 0x11.
     */
    fun computeChallengeKey(serialNumber: ByteArray, challengeKey: ByteArray): ByteArray {
        var key = 0x00
        var totalKey = ByteArray(16)

        for (i in serialNumber.indices) {
            if (serialNumber[i].toInt() == 0x00) {
                break
            }

            key += serialNumber[i]
        }
        key = key and 0xff
        for (i in 0 until minOf(challengeKey.size, totalKey.size)) {
            totalKey[i] = (challengeKey[i].toInt() xor key).toByte()
        }

        return totalKey
    }

    /**
     * The last step of both authentication operations. The outcome is only logged, and an empty
     * sequenceBuffer ends the handler right after logging.
     */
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

        if (sequenceBuffer.first() == (SequenceEntry.OperationElement(Operations.AuthenticateAppMode))) {
            sequenceBuffer.removeAt(0)
            executeSequenceBuffer()
        } else {
            Log("e", "", "Unknown sequence being executed! $sequenceBuffer.first!")
        }

    }
    /**
     * Callback registered through sessionMgr.setup; it reports PrepImageUpdate to the app.
     */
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
    /**
     * Removes the finished image from the head of the buffer and reports CommitConfig straight to
     * the delegate.
     */
    fun imageUpdateComplete(response: ByteArray, status: Status) {
        if (imageUpdateBuffer.isNotEmpty()) {
            imageUpdateBuffer.removeAt(0)
        }
        delegate?.engineStatus(FrmWrkStatusEvent.CommitConfig, Status.Success)
    }
    fun handleAccessResponse(response: ByteArray, status: Status) {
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
                    state.stack = Stack.Ready
                    state.access.unlock()

                    delegate?.engineAdminEvent(currentAccessory.ready, Dest.App)
                }
                else -> print("")
            }

        }
    }

    /**
     * Handler for every image-info read. A failed read with byte 10 equal to 3 sets btldrType to
     * SDHM and activeBtldr to SdhmBtLdr. On success saveImageInfo stores the section first. By its
     * reading of byte 6, 0x13 is set 1's data section, which marks dual technology, and 0x03 is
     * set 0's data section. Only these values lead to saveVersions, stack Ready and an admin event
     * carrying currentAccessory.ready.
     */
    fun storeVersion(response: ByteArray, status: Status) {
        if (getAction(response) == Action.Get) {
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
                    if (currentAccessory.fwTech != FWTech.Single) {
                        // When the technology is not Single, the set-1 reads follow. They are only
                        // queued here, since this operation is still running.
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
                state.stack = Stack.Ready
                state.access.unlock()

                delegate?.engineAdminEvent(currentAccessory.ready, Dest.App)
            }
        }
    }

    // ---------------------------------------------------
    //          SEQUENCE BUFFER FUNCTIONS
    // ---------------------------------------------------
    fun load(sequence: SequenceEntry.SequenceElement) {
        // Sequence and operation entries go to sequenceBuffer. load(Operations) instead appends
        // straight to currentOperations and joins the sequence that is running.
        sequenceBuffer.add(sequence)
        Log("e", "", "Sequence Added: $sequence")
    }

    fun load(operations: Operations) {
        currentOperations.add(operations)
        Log("e", "", "operation appended")
    }

    fun insert(operation: Operations, at: Int=0) {
        // at must be between 0 and the list size, or add throws; index 1 on an empty list, for
        // example, throws.
        currentOperations.add(at, operation)
        Log("e", "", "operation inserted")
    }

    fun replace(operation: Operations, at: Int) {
        // Replaces the operation in place; at must be an existing index.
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
     * Looks only at the head of sequenceBuffer and starts it only when currentOperations is empty.
     * Otherwise the head waits until executeOperation drains the queue and moves on. The head
     * stays in the buffer while its operations run.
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
                    val bank = sequenceBank[state.activeBtldr]
                    val buff = bank?.sequences
                    // A sequence missing from the active bank's table starts nothing, and the
                    // entry stays at the head.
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
     * The stack must be Ready, checked under state.access. Otherwise nothing is sent or removed,
     * so a later call from TaskBufferReady, AccessoryReady or ResetDone starts again from the same
     * operation.
     */
    fun executeOperation() {
        // Check if Accessory stack is ready
        state.access.lock()
        if (state.stack != Stack.Ready) {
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
            // An operation missing from the active bank's table sends nothing and stays at index
            // 0.
            val commands = buff?.get(command)
            if (commands!=null) {
                Log("e", "--", "-->${commands}")
                sessionMgr.send(commands)
            }

            if (state.debug)
            {
            }

        } else {
            // An empty queue means the head sequence is finished, so it is removed and the next
            // entry starts. This step, together with TaskBufferReady removing each finished
            // operation, is what moves the chain forward.
            Log("e", "--", "Current Operations empty -- no more operations to execute")
            if (sequenceBuffer.isNotEmpty()) {
                sequenceBuffer.removeAt(0)
                executeSequenceBuffer()
            }
        }

    }


    // 3: Interface to Application -- for commands/reqs from application
    fun sendCommand (opcode: String, op: Action, input: Array<Any>, addr: Int = 0): Status {

        // The named opcodes below queue sequences or operations instead of sending one command.
        // Any other opcode is sent directly, with the address cut to one byte (300 becomes 44),
        // and its reply is decoded by parseResponse. The sequenceBuffer.size == 1 checks start the
        // new entry only when nothing was queued before it.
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
                if (sequenceBuffer.size == 1) executeSequenceBuffer()
                return  Status.Success
            }
            "SelectImageSet" -> {
                if (currentAccessory.fwTech == FWTech.Dual) {
                    // input[0] must be an Int. The set number goes into state.fwRunSet, which
                    // ReadImageSet, getReadyForSwitch and SetImageSet read.
                    val sets = input[0] as Int
                    state.fwRunSet = sets.toByte()
                    load (SequenceEntry.SequenceElement(Sequences.SwitchFirmware))
                    if (sequenceBuffer.size == 1) executeSequenceBuffer()
                    return  Status.Success
                }
                else return  Status.NotSupported
            }

            "Jump" -> {
                // Clears all pending work first so the jump runs alone. AV345X chips use
                // JumpToBootloader; all others use SDHMJump2Bootloader.
                currentOperations.clear()
                sequenceBuffer.clear()
                val seq: Sequences =
                    if (state.btldrType == ChipType.AV345X) Sequences.JumpToBootloader else Sequences.SDHMJump2Bootloader
                load(SequenceEntry.SequenceElement(seq))
                executeSequenceBuffer()
                return Status.Success
            }
            "UpdateImage" -> {
                // Only drops pending work; image data comes in through updateImage.
                currentOperations.clear()
                sequenceBuffer.clear()
                return Status.Success
            }

            "AccFWVersion" -> {
                val value = (input[0] as Int)
                // The value is set on the command definition before BundleVersion writes it.
                setDirectValue("AV35xxBtLdr", "AccFWVersion", value)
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
                // Dual-firmware accessories are asked with ReadFWInfo; single ones get an
                // immediate reply that holds only FWTech.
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

    fun getSingleFWInfo() {
        val values = ArrayList<responseResult>()
        val fwTech = connectedAccessory.fwTech
        values.add(responseResult("FWTech", fwTech))
        delegate?.engineResponse(Action.None, "FWInfo", values, Status.Success)
    }

    fun reuseImage(type: ImageType) {
        // The ReuseImage sequence takes its set and section from state.reuseImage and
        // state.reuseSection through setReuseImageInfo. Pending work is dropped first.
        currentOperations.clear()
        sequenceBuffer.clear()
        load(
            SequenceEntry.SequenceElement(Sequences.ReuseImage)
        )
        executeSequenceBuffer()
    }

    override fun sessionAdminEvent(adminEvent: InternalAdminEvent) {
        Log("e", "Engine: ", "Received Admin event from Session Controller $adminEvent")
        when (adminEvent) {
            InternalAdminEvent.AccessoryDisconnected -> {
                // state.stack is written only while holding state.access, so readers on other threads
                // see a consistent stack state.
                state.access.lock()
                state.stack = Stack.Down
                state.access.unlock()
                Log("e", "Engine: ", "Accessory Disconnected")
                // When the head operation is the bootloader jump, the queue is kept so the jump
                // sequence can resume. In every other case checkJumping has already emptied it,
                // and these clears also cover an empty queue.
                if (!checkJumping(false)) {
                    currentOperations.clear()
                    sequenceBuffer.clear()
                }
                currentAccessory.connected = false
                currentAccessory.ready = InternalAdminEvent.AccessoryNotReady
                connectedAccessory.connected = false
                connectedAccessory.ready = false
                delegate?.engineAdminEvent(InternalAdminEvent.AccessoryDisconnected, Dest.Framework)
            }
            InternalAdminEvent.AccessoryReady -> {
                // The stack becomes Initialized here, not Ready. Without a pending jump,
                // HeadsetInfo and CheckAccReadiness are queued. After a jump, checkJumping(true)
                // has removed Jump2Bootloader from [Jump2Bootloader, ImageType,
                // AuthenticateBtlMode], so the sequence continues with ImageType.
                state.access.lock()
                state.stack = Stack.Initialized
                state.access.unlock()
                delegate?.engineAdminEvent(InternalAdminEvent.AccessoryReady, Dest.Framework)
                currentAccessory.connected = true
                connectedAccessory.connected = true
                Log("e", "--", "---------- acc. ready event received, executing operations buffer ------")
                if (!checkJumping(true)) {
                    load(SequenceEntry.OperationElement(Operations.HeadsetInfo))
                    load(SequenceEntry.OperationElement(Operations.CheckAccReadiness))
                } else {
                    Log("v", "Eng:", "....Jumping...")
                }
                if (currentOperations.isEmpty()) {
                    executeSequenceBuffer()
                } else {
                    executeOperation()
                }
            }
            InternalAdminEvent.ExecutionPaused -> {
                state.access.lock()
                state.stack = Stack.Paused
                state.access.unlock()
            }
            // Marks the head operation finished. For example, with CheckAccReadiness running and a
            // version sequence queued behind it, this removes CheckAccReadiness. executeOperation
            // then finds the queue empty, drops the CheckAccReadiness entry from sequenceBuffer
            // and starts the version sequence.
            InternalAdminEvent.TaskBufferReady -> {
                Log("e", "Engine: ", "\u2600\ufe0f----- taskbuffer ready event received -------")
                if (currentOperations.isNotEmpty()) {
                    currentOperations.removeAt(0)
                }
                executeOperation()
            }
            InternalAdminEvent.PlaceHolder -> {
                Log("e", "--", "Taskbuffer Empty Event")
            }
            InternalAdminEvent.AccessoryConnected -> {
                Log("e", "Engine: ", "Engine: Accessory Connected")
                currentAccessory.connected = true
                connectedAccessory.connected = true
                delegate?.engineStatus(FrmWrkStatusEvent.Message, "=== $currentAccessory.firmwareRev ===")
                // The result is not used. The call removes a pending jump or clears the pending
                // work.
                checkJumping(true)
            }
            InternalAdminEvent.TimeOut -> {
                delegate?.engineAdminEvent(InternalAdminEvent.TimeOut, Dest.App)
            }
            InternalAdminEvent.Resetting -> {
                // A reset drops all queued work. ResetDone then calls executeOperation, which
                // continues only if work has been queued again.
                Log("e", "--", " ---- Accessory Resetting ---")
                currentOperations.clear()
                sequenceBuffer.clear()
                delegate?.engineAdminEvent(InternalAdminEvent.Resetting, Dest.Framework)
            }
            InternalAdminEvent.ResetDone -> {
                Log("e", "Engine: ", " ---- Accessory Reset Completed ---")
                executeOperation()
            }
            InternalAdminEvent.ResetFailed -> {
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
        // A few events get bookkeeping here first. Every event, handled here or not, is then
        // forwarded to the delegate.
        when (name) {
            FrmWrkStatusEvent.CyclePlugin -> {
                // Drops the head of imageUpdateBuffer.
                imageUpdateBuffer.removeAt(0)
            }
            FrmWrkStatusEvent.CommitConfig -> {
                // After a commit, the head image is done when the running sequence is UpdateImage
                // or UpdateImageApp. For UpdateImageAndRunApp it stays so processRun2AppCommand
                // can record and remove it.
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
            // Any of the three abort events empties all three queues.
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
        // An empty queue returns false without clearing anything. The head is a jump when its
        // first command in the active bank's table has opcode JumpToBootloader, and removeJump
        // drops it. In every other case both queues are cleared; buffered images are kept only on
        // a reconnection, where handleAutoUpdate reports them.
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
        // Reports IncompleteImageUpdate when images are still buffered. It returns true only when
        // automatic updates are enabled and reconnectedInTime agrees.
        if (imageUpdateBuffer.isNotEmpty()) {
            delegate?.engineStatus(FrmWrkStatusEvent.IncompleteImageUpdate, 0)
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
     * Combines bytes 0 and 1 little-endian, so 0x34, 0x12 gives 0x1234.
     */
    fun getSingle (input: ByteArray, bits: Int): ULong {
        return  (0u + input[0].toUInt() + (input[1].toUInt() shl 8)).toULong()
    }

    fun handleFrameworkResponse (cmd: GenericCommands.CommandFormat, result: ArrayList<responseResult>, status: Status) {

    }

    /**
     * Pre-send step that leaves the encoded command as it is; pre below does the same.
     */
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

    fun reconnectedInTime() : Boolean {
        return false
    }

    fun checkForIncompleteImageFiles() {}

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



    fun cacheBtldrDataIfNeeded (cmd: GenericCommands.CommandFormat, result: ArrayList<responseResult>, status: Status) {}
    fun getCurrentBtldrPubKeyAsData (): ByteArray? { return null }


    fun handlePushNotification (id: UInt) {}
    fun handlePushingVoltage (value: Float) {}

    fun readRecoveryData () {}

    var index : Int = -1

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
     * Prefixes the tag with the calling thread. c chooses the Android log level, and any letter
     * other than d, i, w, e or v drops the message.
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

fun AudioEngine.executeOperation2 () {
    //// implement the logic to correctly update and execute
}

fun AudioEngine.perform(command: CommandAction) {}
