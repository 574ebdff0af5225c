package com.zentanex.audiomanager

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.util.Log
import org.json.JSONException

/// The main SDK interface class.
class AudioEngine: SessionManager.SessionMgrDelegate {

    /// The sequence operation dictionary.
    internal var operations: HashMap<Operations, Array<commandElement>> = HashMap<com.zentanex.audiomanager.Operations, Array<com.zentanex.audiomanager.commandElement>>()


    /// The high-level command map.
    internal var sequences: HashMap<Sequences, Array<Operations>> = HashMap<Sequences, Array<com.zentanex.audiomanager.Operations>>()

    /// Current sequence operations.
    internal var currentOperations: ArrayList<Operations> = ArrayList()

    internal val sessionMgr = SessionManager()

    /// Definition list of registered commands
    internal var cmdBank: Array<CommandBank> = emptyArray()

    val internalCommands = InternalCommands()


    /// Sequence command handling variables
    var sequenceBuffer = ArrayList<SequenceEntry>()

    var serialNumber: ByteArray = byteArrayOf()

    var imageUpdateBuffer = ArrayList<ImageMetadata>()



    /// Public state exposure
    var operatingState: OperatingState = OperatingState.NotInitialized


    // / @property sequenceBank - Used to track available sequence definitions
    var sequenceBank: HashMap<String, sequenceBankElement> = HashMap<String, sequenceBankElement>()

    var reuseDestination: Byte = 0

    var reuseSection: Byte = 0

    // / Default firmware metadata: header version and size
    var fwMetadata = ImageMetadata(0, 229376, ImageType.Firmware)

    // / Default parameters metadata: header version and size
    var paramsMetadata = ImageMetadata(0, 262144, ImageType.Parameters)

    // / Default data metadata: header version and size
    var dataMetadata = ImageMetadata(0, 524288, ImageType.Data)

    // / Default persist metadata: header version and size
    var persistMetadata = ImageMetadata(0, 163840, ImageType.Persist)



    var context : Context? = null
    var activity: Activity? = null
    var delegate: EngineDelegate? = null

    /// Data size and raw-data converter for each parameter type
    private val sizeMap = hashMapOf<ParamType, rawToParams>(
            ParamType.Bool      to rawToParams(1, JUtils()::rawToBool),
            ParamType.Byte      to rawToParams(1, JUtils()::rawToByte),
            ParamType.Byte2     to rawToParams(2, JUtils()::rawToByte2),
            ParamType.Byte4     to rawToParams(4, JUtils()::rawToByte4),
            ParamType.UInt8     to rawToParams(1, JUtils()::rawToUInt8),
            ParamType.UInt16    to rawToParams(2, JUtils()::rawToUInt16),
            ParamType.UInt32    to rawToParams(4, JUtils()::rawToUInt32),
            ParamType.Int16     to rawToParams(2, JUtils()::rawToInt16),
            ParamType.Int32     to rawToParams(4, JUtils()::rawToInt32),
            ParamType.Float     to rawToParams(1, JUtils()::rawToFloat),
            ParamType.Double    to rawToParams(1, JUtils()::rawToDouble),
            ParamType.String    to rawToParams(1, JUtils()::rawToString)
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

        val lfn:String = "--"
        Log("e", lfn, "Initializing Audio Engine")
        val parser = CommandParser()

        // Context, activity and delegate are held until deinitEngine sets them back to null.
        this.context = context
        this.activity = activity
        this.delegate = delegate


        // Commands must be parsed first; JSONException from the parser leaves the engine without
        // operations, sequences or a session.
        parser.readCommands(engine= this, jfn = commandFile, jdata = commandData)
        // Operations are defined before sequences, since each sequence lists operations by key.
        defineAVNOperations()
        defineAVNSequences()
        // The bank entry holds the same map objects as this engine, not copies, so later edits to
        // sequences or operations also show under this key.
        sequenceBank.put("AV35xxBtLdr", sequenceBankElement(sequences, operations))
        internalCommands.initInternalCommands(this)
        internalCommands.defineInternalCommands()
        // State is set to Ready under its lock before the session manager starts, so nothing
        // started by the session manager can observe the old state.
        state.access.lock()
        state.of = Stack.Ready
        state.access.unlock()
        // The returned flag reflects only session manager startup; command parsing failures
        // surface as exceptions instead.
        val sessMgrInitStat = sessionMgr.initSessionManager(context, activity, this)
        // The push handler is attached after the session manager is initialised, so push responses
        // go to parsePushResponse from then on.
        sessionMgr.setPushhandler(::parsePushResponse)

        Log("e", "ENTRY", "UpdateImageSequence: ${Sequences.UpdateImage}")
        return sessMgrInitStat
    }

    /**
     * Parsed commands, operations, sequences and the sequence bank are kept, so a later initEngine
     * parses and defines them again on top of the existing entries.
     */
    fun deinitEngine() {
        this.sessionMgr.deinitSessionManager()
        this.context = null
        this.activity = null
        this.delegate = null
        // Pending operations and buffered sequence entries are dropped, so nothing queued before
        // deinit runs after a later initEngine.
        this.currentOperations.clear()
        this.sequenceBuffer.clear()
        this.clearVersions()
    }
    fun cl1(inp: ByteArray, stat: Status) {
        Log.e("...", "here")
    }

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

        fun engineAdminEvent(event: adminEvent1, destination: Dest)

    }




    data class sendLoophaseAlgorithm(var algoType: Int = 0, var algoInitString: Any = 0)


    data class commandsEntryCmdOp(var name: String, var classValue: Int = 0, var functionValue: Int = 0, var param: Int = 0)

    /// Sequence item with initialization parameter dictionary
    abstract class SequenceEntry()
    {
        var name: String = ""
        var params: Map<String, Any> = mapOf()
    }


    /// Sequence and operation definitions stored in the sequence bank
    class sequenceBankElement()
    {
        var sequences: HashMap<Sequences, Array<Operations>> = HashMap<Sequences, Array<com.zentanex.audiomanager.Operations>>()
        var operations: HashMap<Operations, Array<commandElement>> = HashMap<com.zentanex.audiomanager.Operations, Array<com.zentanex.audiomanager.commandElement>>()

        /**
         * The given maps are stored by reference; changes made through either the caller or this
         * element affect both.
         */
        constructor(seqs: HashMap<Sequences, Array<Operations>>, oper: HashMap<Operations, Array<commandElement>>) : this()
        {
            sequences = seqs
            operations = oper
        }
    }

}
