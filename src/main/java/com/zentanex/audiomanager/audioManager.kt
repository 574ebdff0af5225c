package com.zentanex.audiomanager

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.util.Log
import org.json.JSONException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock

/**************************************************************
 * This class is the 'main' class of the framework.
 * The entry point is here for all actions, including
 * scanning for accessories, configuring the framework, etc.
 *
 **************************************************************
 */

class audioManager: AudioEngine.EngineDelegate {

    companion object {
        /**
         * The count is shared across instances, so only the first initManager call while the count
         * is 0 starts the engine.
         */
        var activeManagers = AtomicInteger(0)  // - in case there are multiple instances (should be only one in use at a time)
    }
    var context: Context? = null
    var activity: Activity? = null
    var delegate: audioManager.AudioDeviceDelegate? = null

    private var deviceListAvailable: Any? = null // we only save 1 instance of this (we can't keep adding to this)
    private var inInit: Boolean = false
    var cmdBuffer = ArrayList<CmdBuffer>()
    internal val audioEngine: AudioEngine = AudioEngine()
    private var operatingState: OperatingState = OperatingState.NotInitialized
    var cmdQ = java.util.concurrent.locks.ReentrantLock()

    val complexCmds = hashSetOf<String>(
        "Run2App", "ExecMode", "AccFWVersion", "SelectImageSet", "FWInfo"
    )
    // -----------------------------------------------------------------------------------
    /**************************************************************
     * Interface definition for a callback to be invoked by the audioManager
     * when various events are encountered.
     *
     ****************
     */
    interface AudioDeviceDelegate {

        fun receivedAdminEvent(event: AdminEvent, value: Any? = null)

        fun receivedStatus(name: StatusEvent, value: Any)

        fun receivedResponse(command: String, values: ArrayList<responseResult>, status: Status)

        fun receivedPushNotification(action: Action, command: String,
                                     values: ArrayList<responseResult>, status: Status)
    }


    /**************************************************************
     * An entry of the command buffer: either a command with its input
     * parameters, or an image to be written to the accessory.
     *
     ****************
     */
    class CmdBuffer {
        var aborted: Boolean = false
        var active: Boolean = false
        var preemptible: Boolean = false
        var name: String = ""
        var action: Action = Action.Get
        var type: ImageType = ImageType.None
        var input: Array<Any>? = null
        var addr: Int = 0
        var image: ByteArray? = null
        var version: Int = 0
        var runApp: Boolean = false
        var closureCb: ((String, ArrayList<responseResult>, Status) -> Unit)? = null

        constructor(name: String, address: Int, image: ByteArray, version: Int, type: ImageType, runApp: Boolean) {
            this.name = name
            action = Action.Set
            input = arrayOf()
            addr = address
            this.image = image
            this.type = type
            this.version = version
            this.runApp = runApp
            Log("w", "", "Creating CmdBuffer : name, addr=0, image, version, type, runapp")
        }

        constructor(name: String, action: Action, addr: Int = 0, input: Array<Any>) {
            this.name = name
            this.action = action
            this.input = input
            this.addr = addr
            Log("w", "", "Creating CmdBuffer : name, action, addr=0, input")
        }

        constructor(name: String, action: Action, addr: Int = 0, input: Array<Any>,
                    closure: ((String, ArrayList<responseResult>, Status) -> Unit)) {
            this.name = name
            this.action = action
            this.input = input
            this.addr = addr
            closureCb = closure
            Log("w", "", "Creating CmdBuffer element with cb = " + closureCb)
        }
    }


    /**************************************************************
     * This method is used to initialize and start the Audio Manager..
     *
     * <p> An optional argument can be used to specify the commands
     * file to use with the framework.
     *
     * <p>Parameters:
     * @param appContext, the Activity's context.
     * @param activity, the Activity that's calling (used for scanning discovery, etc.)
     * @param delegate, the Class that implements the various delegates, 'callback' routines
     * @param commandFile, the filename for an app specific command file to be used by the framework (optional)
     * @param commandDefinitions, the data from an app specific command file to be used by the framework (optional)
     *
     * <p>Returns:
     * @return, Boolean to indicate whether the Audio Manager was initialized
     *
     *****************
     **/
    @Throws(JSONException::class)
    fun initManager(appContext: Context, activity: Activity, delegate: audioManager.AudioDeviceDelegate, commandFile: String = "", commandDefinitions: ByteArray? = null): Boolean {
        var status = true
        var managersActive = 0
        // Only the first call while no manager is active does the setup; while the count is 1 or
        // more, later calls return true and change nothing.
        if (audioManager.activeManagers.get() < 1) {
            managersActive = audioManager.activeManagers.incrementAndGet()
            Log.v("---AM---","ActiveMgrs:"+managersActive )
            if (managersActive >= 1) {
                // The state is Initializing while the engine starts, so a device list reported
                // meanwhile is held back in deviceListAvailable.
                state.access.lock()
                state.stack = Stack.Initializing
                state.access.unlock()

                state.frmWrkVersion = "2.2.5"
                Log("w", "", "=======  Initializing Audio Manager ======== Vesrion " + state.frmWrkVersion + " ====")
                this.context = appContext
                this.activity = activity
                this.delegate = delegate

                connectedAccessory.frameworkVersion = state.frmWrkVersion
                status = audioEngine.initEngine(
                    appContext,
                    activity,
                    this,
                    commandFile,
                    commandDefinitions
                )
                Log("w", "", "=======  Initializing Audio Manager ======== Vesrion " + state.frmWrkVersion + " ====")
                state.access.lock()
                state.stack = Stack.Ready
                state.access.unlock()

                // A device list held back during initialization is delivered once the state is
                // Ready and then dropped, so it is reported only once.
                if (deviceListAvailable != null) {
                    delegate.receivedStatus(StatusEvent.DeviceList, deviceListAvailable!!)
                    deviceListAvailable = null
                }
            } else  {
                state.access.lock()
                Log.v("---AM---","Active Managers error: " + audioManager.activeManagers.get())
                state.stack = Stack.Down
                state.access.unlock()
                status = false
            }
        } else  {
            status = true
        }
        return status
    }


    /**************************************************************
     * This method is used to de-init and shutdown the Audio Manager..
     *
     * <p> The engine is shut down, the command buffer is cleared and
     * the count of active managers is decremented.
     *
     *****************
     **/
    fun deinitManager() {

        // The engine is stopped first and the buffer is cleared afterwards, so entries are not
        // sent again once the manager is down.
        audioEngine.deinitEngine()
        state.access.lock()
        state.stack = Stack.NotInitialized
        state.access.unlock()
        cmdQ.lock()
        cmdBuffer.clear()
        cmdQ.unlock()
        var managersActive: Int
        // Clearing runs even when the count is already 0, while the count itself is only
        // decremented from 1 or more.
        if ((audioManager.activeManagers.get()) < 1) {
            Log.w("deInitManager:", " Audio Manager already deinitialized")
        } else {
            managersActive = audioManager.activeManagers.decrementAndGet()
            Log("w","deInitManager:"," Count=" + managersActive )
            if (managersActive < 0) {
                Log("w","deInitManager:"," *** Count ERROR ***")
            }
        }
    }


    /**************************************************************
     * This method inserts a command into the AudioFramework library.
     * This can be used to include (or override) existing commands in
     * the framework.
     *
     * <p> The number of output names and output values of each format
     * must match, otherwise the command is not defined.
     *
     * <p>Parameters:
     * @param name, the name of the command to be used by the library
     * @param code, the command group associated with this command (0-255). The default is general (0)
     * @param type, the command id that is accepted by the accessory
     * @param cmd, the type of command indicating how data formats are determined for the command
     * @param sendParams, the input/output format specifier for the Set command representation
     * @param responseParams, the input/output format specifier for the Get command representation
     * @param versionMinBuild, the lowest firmware build that supports the command (not checked)
     *
     * <p>The command goes to the application module (0x43).
     *
     * @return, Boolean indicating if the call was successful or not
     *
     *****************
     **/
    fun define(name: String, code: Byte = 0, type: Byte, cmd: CommandType, sendParams: formatDefinition? = null, responseParams: formatDefinition? = null, versionMinBuild: Int = 0): Boolean {
        val moduleId: Byte = 0x43
        var status = false
        val setOutputSize = sendParams?.outputStrings?.size
        val setValsSize = sendParams?.outputVals?.size
        // Sizes are null when a format is missing, so a missing format passes this check; a format
        // whose name and value counts differ makes define return false.
        if (setOutputSize == setValsSize) {
            val getOutputSize = responseParams?.outputStrings?.size
            val getValsOutSize = responseParams?.outputVals?.size
            if (getOutputSize == getValsOutSize) {
                // Module ids 0x40 and 0x41 are mapped to "AV35xxBtldr"; every other id, including
                // the default 0x43, is mapped to "AppBank".
                val extmod = when (moduleId) {
                    0x40.toByte() -> "AV35xxBtldr"
                    0x41.toByte() -> "AV35xxBtldr"
                    else -> "AppBank"
                }
                status = audioEngine.define(name, code, type, extmod, moduleId, cmd, setFormat = sendParams, getFormat = responseParams)
            }
        }
        return status
    }


    /**************************************************************
     * This method inserts a command into the AudioFramework library.
     * This can be used to include (or override) existing commands in
     * the framework.
     *
     * <p>Note, the output parameters are given as name/value tuples. These
     * are split into the list of names and the list of types of a
     * formatDefinition before the command is defined.
     *
     * <p>Parameters:
     * @param command, the name of the command to be used by the library
     * @param group, the command group associated with this command (0-255). The default is general (0)
     * @param id, the command id that is accepted by the accessory
     * @param type, the type of command indicating how data formats are determined for the command
     * @param setFormat, the input/output format specifier for the Set command representation
     * @param getFormat, the input/output format specifier for the Get command representation
     * @param moduleId, the module handler to be associated with this command (0-255)
     *
     * @return, Boolean indicating if the call was successful or not
     *
     *****************
     **/
    fun define(
        command: String, group: Byte = 0, id: Byte, type: CommandType,
        setFormat: frmtDefinition? = null, getFormat: frmtDefinition? = null, moduleId: Byte = 0x43
        ): Boolean {
        var status = false
        var outStrings : MutableList<String>
        var outVals : MutableList<ParamType>
        var set : formatDefinition? = null
        var get : formatDefinition? = null

        if (setFormat != null) {
            // Load the output formatting (set)
            outStrings = mutableListOf()
            outVals = mutableListOf()
            // Each name/value tuple is split across two parallel arrays, so index i of the names
            // goes with index i of the types.
            for  (tuple in setFormat.output) {
                outStrings.add(tuple.name)
                outVals.add(tuple.value)
            }
            set = formatDefinition(setFormat.input, outStrings.toTypedArray(), outVals.toTypedArray())
        }
        if (getFormat != null) {
            // Load the output formatting (get)
            outStrings = mutableListOf()
            outVals = mutableListOf()
            for  (tuple in getFormat.output) {
                outStrings.add(tuple.name)
                outVals.add(tuple.value)
            }
            get = formatDefinition(getFormat.input, outStrings.toTypedArray(), outVals.toTypedArray())
        }
        status = audioEngine.define(command, group, id, moduleId = moduleId, type = type, setFormat = set, getFormat = get)

        return status
    }


    /**************************************************************
     * This method starts the connect process for a target device
     *
     * <p> If the state is correct, the request is passed to the engine.
     *
     * <p>Parameters:
     * @param device, a name for the device to connect to
     * @param scan, a flag to indicate if a re-scan is being requested.
     *
     *
     * <p>Returns:
     * @return, Status indicating the connect state status
     *
     *****************
     **/
    fun connectDevice(device: String, scan: Boolean = false): Status {

        // Every public send first checks for Ready under state.access and releases the lock before
        // the engine is called, so the lock is never held during I/O.
        state.access.lock()
        if (state.stack != Stack.Ready) {
            state.access.unlock()
            return Status.Error
        }
        state.access.unlock()
        return audioEngine.connectDevice(device, scan)
    }


    /**************************************************************
     * This method starts the process to move code from 'Run' to 'App'
     *
     * <p> The given type is stored as the run setting and the
     * "Run2App" command is sent.
     *
     *
     * <p>Parameters:
     * @param type, the mode to transition to
     *
     *****************
     **/
    fun startFirmware(type: Int = 0) {

        state.access.lock()
        if (state.stack != Stack.Ready) {
            state.access.unlock()
            return
        }
        state.access.unlock()
        state.fwRunSet = type.toByte()
        val status = audioEngine.sendCommand("Run2App", Action.Set, arrayOf(1))
        if (status != Status.Success) {
            Log("d","","Error in setting Run to App: " + status)
        }
    }


    /**************************************************************
     * This method adds a new command to the command buffer
     *
     * <p> The new command is inserted in front of the first preemptible
     * entry, or appended when there is none. A boolean value
     * is returned to indicate if the command was inserted in front
     * of a preemptible entry.
     *
     * <p>Parameters:
     * @param cmd, the command buffer entry to add
     * @return, a Boolean indicating if the command was inserted before a preemptible entry
     *
     *****************
     **/
    private fun queueNewCommand(cmd: CmdBuffer): Boolean {

        var preempt = false
        state.access.lock()
        if (state.stack != Stack.Ready) {
            state.access.unlock()
            return false
        }
        state.access.unlock()
        Log("w","QueueNewCommand: toAdd: ", cmd.name)
        cmdQ.lock()
        // An empty buffer takes the entry directly; the false result means it was not placed
        // before a preemptible entry.
        if (cmdBuffer.isEmpty()) {
            cmdBuffer.add(0, cmd)
            cmdQ.unlock()
            return false
        }
        // A new entry is placed before the first preemptible entry, so queued commands go ahead of
        // waiting image updates. For example, with [A, Image1, Image2] queued, B becomes [A, B,
        // Image1, Image2].
        for (item in cmdBuffer) {
            if (item.preemptible) {
                // indexOf finds the first entry equal to item, which is this same entry because
                // CmdBuffer keeps reference equality.
                val toInsert = cmdBuffer.indexOf(item)
                cmdBuffer.add(toInsert, cmd)
                preempt = true
                break
            }
        }
        if (preempt == false) {
            cmdBuffer.add(cmd)
            Log("w","","queueNewCommand: Appending")
        }
        cmdQ.unlock()
        return preempt
    }


    /**************************************************************
     * This method is used to send a command with an address to the accessory.
     *
     * <p> The command is added to the command buffer and the buffer
     * is executed.
     *
     * <p>Parameters:
     * @param action: one of the Action (GET or SET) commands for the operation
     * @param command: the name string of the command to be sent to the accessory
     * @param address: the address used with the command
     * @param inParams: the parameters to be sent to the accessory
     *
     * <p>Returns:
     * @return, status - a value indicating the success/failure of action by method
     *
     *****************
     **/
    fun sendCommand(action: Action, command: String, address: Int = 0, inParams: Array<Any>): Status {

        state.access.lock()
        if (state.stack != Stack.Ready) {
            state.access.unlock()
            return Status.Failed
        }
        state.access.unlock()
        queueNewCommand(CmdBuffer(command, action, address, inParams))
        Log("w","","============== "+command+": Command BufferCount = "+cmdBuffer.size)
        return executeCommandBuffer()
    }


    /**************************************************************
     * This method is used to set system parameters for the library
     *
     * <p> This allows setting of various parameters in the library.
     * Accessory Auto Image updating, debugging set to true/false
     *
     * <p>Parameters:
     * @param param: the Setting to be applied
     * @param value: a Boolean value to set the associated parameter
     *
     *****************
     **/
    fun setEnv(param: Settings, value: Boolean) {
        when (param) {
            Settings.AutoImageUpdate -> state.autoImageUpdate = value
            Settings.Show -> state.debug = value
            Settings.ForceApp -> state.forceApp = value
            Settings.MatchProtocolString -> state.matchProtocolStr = value
        }
    }


    /**************************************************************
     * This method is used to set which single bundle is active/in-use
     *
     * <p>Parameters:
     * @param version: the 0-based number used to identify the active bundle
     *
     *****************
     **/
    fun setBundle(version: Int) {
        state.access.lock()
        if (state.stack != Stack.Ready) {
            state.access.unlock()
            return
        }
        state.access.unlock()
        // We are ready to continue, so send the selected bundle to the accessory
        audioEngine.sendCommand("AccFWVersion", Action.Set, arrayOf(version), 0)
    }


    /**************************************************************
     * This method is used to select the Protocol identifier string
     * with the accessory.
     *
     * <p>Parameters:
     * @param protocol: the string identifying the accessory to the running control app
     *
     *
     *****************
     **/
    fun setProtocolString(protocol: String) {
        state.protocolString = protocol
    }


    /**************************************************************
     * This method is used to select the Transport type to be used for
     * communication between the accessory and the host.
     *
     * <p>Parameters:
     * @param transport: the transport type to be used
     *
     *
     *****************
     **/
    fun set(transport: Transport) {
        state.transport = transport
    }


    /**************************************************************
     * This method is used to retrieve the internal accessory representation
     * class variable contents.
     *
     * <p>Parameters:
     * @return the AccessoryInfo containing the current internal accessory info representation
     *
     *****************
     **/
    val accessoryStatus: AccessoryInfo
        get() {
            return connectedAccessory
        }


    /**************************************************************
     * This method is used to send image update commands to the Manager..
     *
     * <p> The image is padded with 0xff to a multiple of 4096 bytes,
     * added to the command buffer as a preemptible entry and the buffer
     * is executed.
     *
     * <p>Parameters:
     * @param command: the name string of the command
     * @param address: the memory address to store the array at
     * @param image: the array that holds the data to store
     * @param version: the version available on the host to be stored to the accessory
     * @param type: the type of data being updated (Firmware, Parameters, Data, Persist)
     * @param set: the code to specify which application to execute after FW Update
     *
     * <p>Returns:
     * @return, status  a value indicating the success/failure of action by method
     *
     *****************
     **/
    fun sendCommand(command: String, address: Int, image: ByteArray, version: Int = 0, type: ImageType, set: Byte = 0x00): Status {

        state.access.lock()
        if (state.stack != Stack.Ready) {
            state.access.unlock()
            return Status.Failed
        }
        state.access.unlock()
        if (image.isEmpty()) {
            return Status.InputError
        }
        // The run setting is stored before the image is queued so it is in place when the update
        // finishes.
        state.fwRunSet = set // use to indicate which app to exec after fw update
        // Images are padded with 0xff up to the next multiple of 4096 bytes. For example, a 5000
        // byte image has 5000 % 4096 = 904 left over, so 3192 bytes are added and the image
        // becomes 8192 bytes.
        val padNeeded = image.size % MemoryLayout.size4K.d
        if (padNeeded == 0) {
            // image size is good
            val cmdBuffer = CmdBuffer(command, address, image, version, type, false)
            // Image entries are preemptible, so commands queued later are placed ahead of them.
            cmdBuffer.preemptible = true
            queueNewCommand(cmdBuffer)
        } else {
            val addPad = MemoryLayout.size4K.d - padNeeded
            var paddingAdded = ByteArray(addPad)
            var it = 0
            while (it <= addPad-1) {
                paddingAdded[it] = 0xff.toByte()
                it++
            }
            Log("w","","... padding ...")
            val imageUpdated = image + paddingAdded
            val cmdBuffer = CmdBuffer(command, address, imageUpdated, version, type, false)
            cmdBuffer.preemptible = true
            queueNewCommand(cmdBuffer)
        }
        Log("w","","============== "+command+": Command BufferCount = "+cmdBuffer.size)
        return executeCommandBuffer()
    }


    /**************************************************************
     * This method is used to send commands to the accessory.
     *
     * <p>The caller specifies which command to send, using the Action
     * parameter (either GET or SET opcode).
     *
     * <p> The first element of command is the name of the accessory-specific
     * command, followed by any additional parameters.
     *
     * <p> The command is added to the command buffer and the buffer is executed.
     * Responses are returned via the delegate.
     *
     * <p>Parameters:
     * @param action: one of the Action (GET or SET) commands for the operation
     * @param command: the name string of the command, followed by the parameters to be sent to the accessory
     *
     * <p>Returns:
     * @return, status - a value indicating the success/failure of action by method
     *
     *****************
     **/
    fun sendCommand(action: Action, vararg command: Any?): Status {

        state.access.lock()
        if (state.stack != Stack.Ready) {
            // can only do this in framework ready state
            state.access.unlock()
            return Status.Failed
        }
        state.access.unlock()
        val apiName: String
        val params: Array<out Any?>
        val arr = ArrayList<Any?>()

        // The first vararg element must be a String command name; any other type makes the cast
        // throw, and an empty call throws on the index.
        apiName = command[0] as String
        // Every element after the name becomes an input parameter, in the given order.
        params = command.copyOfRange(1, command.size)
        for (item in params) {
            arr.add(item)
        }

        // Add the command to the set queue of commands
        queueNewCommand(CmdBuffer(apiName, action,0, arr.toArray()))
        Log("w","","============== "+apiName+": Command BufferCount = "+cmdBuffer.size)
        return executeCommandBuffer()
    }


    /**************************************************************
     * This method is used to request reuse of an image from one section
     * to be copied to another section in the accessory.
     *
     * <p> Only the "ReuseImage" command is supported, and only for
     * accessories whose firmware tech is not Single. Other requests
     * return 'NotSupported'.
     *
     * <p>Parameters:
     * @param command: the name of the command ("ReuseImage")
     * @param from: the section to reuse the image from
     * @param type: the type of data being reused
     *
     * <p>Returns:
     * @return, status - a value indicating the success/failure of action by method
     *
     *****************
     **/
    fun sendCommand(command: String, from: Int, type: ImageType): Status {

        var result: Status = Status.Success
        state.access.lock()
        if (state.stack != Stack.Ready) {
            state.access.unlock()
            return Status.Failed
        }
        state.access.unlock()
        // Reuse needs a firmware tech other than Single and the exact name "ReuseImage"; anything
        // else returns NotSupported without changing any state.
        if ((currentAccessory.fwTech != FWTech.Single) && (command == "ReuseImage")) {
            // we're good to continue here
            state.reuseImage = from
            state.reuseSection = type
            audioEngine.reuseImage(type)
        } else {
            result = Status.NotSupported
        }
        return result
    }


    /**************************************************************
     * This method is used to send commands to the accessory, with the
     * response returned to the given callback.
     *
     * <p>The caller specifies which command to send, using the Action
     * parameter (either GET or SET opcode).
     *
     * <p> The first element of command is the name of the accessory-specific
     * command, followed by any additional parameters.
     *
     * <p>Parameters:
     * @param cb: the callback closure indicating where the parsed response is to be returned to
     * @param action: one of the Action (GET or SET) commands for the operation
     * @param command: the name string of the command, followed by the parameters to be sent to the accessory
     *
     * @return, status - a value indicating the success/failure of action by method
     *
     *****************
     **/
    fun sendCommand(cb: ((String, ArrayList<responseResult>, Status) ->Unit), action: Action, vararg command: Any?): Status {

        state.access.lock()
        if (state.stack != Stack.Ready) {
            state.access.unlock()
            return Status.Failed
        }
        state.access.unlock()
        val apiName: String
        val params: Array<out Any?>
        val arr = ArrayList<Any?>()

        apiName = command[0] as String
        params = command.copyOfRange(1, command.size)
        for (item in params) {
            arr.add(item)
        }

        // Add the command to the set queue of commands
        queueNewCommand(CmdBuffer(apiName, action,0, arr.toArray(), cb))
        Log("w","","============== "+apiName+" : Command BufferCount = "+cmdBuffer.size)
        return executeCommandBuffer()
    }


    /**************************************************************
     * This method is used to send commands to the accessory, with the
     * response returned to the given callback.
     *
     * <p>The caller specifies which command to send, using the Action
     * parameter (either GET or SET opcode).
     *
     * <p> The first element of command is the name of the command, followed
     * by any additional parameters.
     *
     * <p>Parameters:
     * @param command: one of the Action (GET or SET) commands for the operation
     * @param commandParams: the name string of the command, followed by the parameters to be sent to the accessory
     * @param callback: the callback closure indicating where the parsed response is to be returned to
     *
     * @return, status - a value indicating the success/failure of action by method
     *
     *****************
     **/
    fun sendCommand(command: Action, vararg commandParams: Any?, callback: ((String, ArrayList<responseResult>, Status) ->Unit)): Status {

        state.access.lock()
        if (state.stack != Stack.Ready) {
            state.access.unlock()
            return Status.Failed
        }
        state.access.unlock()
        val apiName: String
        val params: Array<out Any?>
        val arr = ArrayList<Any?>()

        // As with the vararg form, element 0 is the command name and the rest are the parameters.
        apiName = commandParams[0] as String
        params = commandParams.copyOfRange(1, commandParams.size)
        for (item in params) {
            arr.add(item)
        }

        // Add the command to the set queue of commands
        queueNewCommand(CmdBuffer(apiName, command, 0, arr.toArray(), callback))
        Log("w","","============== "+apiName+" : Command BufferCount = "+cmdBuffer.size+", CB = "+callback)

        return executeCommandBuffer()
    }

    /**************************************************************
     * This method is used to send commands to the accessory.
     *
     * <p>The caller specifies which command to send, using the Action
     * parameter (either GET or SET opcode), as well as an array of parameter values
     * to be sent to the accessory.
     *
     * <p>The command is added to the command buffer and the buffer
     * is executed.
     *
     * <p>Parameters:
     * @param opcode: the name string of the command to be sent to the accessory
     * @param op: one of the Action (GET or SET) commands for the operation
     * @param input: the parameters to be sent to the accessory
     * @param addr: the address used with the command
     *
     * <p>Returns:
     * @return, status - a value indicating the success/failure of action by method
     *
     *****************
     **/
    fun sendCommand(opcode: String?, op: Action, input: Array<Any?>, addr: Int = 0): Status {

        state.access.lock()
        if (state.stack != Stack.Ready) {
            state.access.unlock()
            return Status.Failed
        }
        state.access.unlock()
        val params = input.toAnyArray()
        // Add the command to the set queue of commands
        queueNewCommand(CmdBuffer(opcode!!, op, addr, params))
        Log("w","","============== "+opcode)
        return executeCommandBuffer()

    }


    /**************************************************************
     * This method is used to instruct the accessory to switch active
     * firmware images to the one specified (dual image accessories only)
     *
     * <p> This command is only valid for accessories that support a dual
     * image capability, others return 'NotSupported'.
     *
     * <p>Parameters:
     * @param set, the image set to be set as the active image
     *
     * <p>Returns:
     * @return, status - a value indicating the success/failure of action by method
     *
     *****************
     **/
    fun switchImageTo(set: Int): Status {

        state.access.lock()
        if (state.stack != Stack.Ready) {
            state.access.unlock()
            return Status.Error
        }
        state.access.unlock()
        // We are ready to continue, select image to boot from
        if (connectedAccessory.fwTech == FWTech.Dual) {
            return audioEngine.sendCommand("SelectImageSet", Action.Set, arrayOf(set))
        } else {
            return Status.NotSupported
        }
    }


    /**************************************************************
     * This method is used to request the Accessory/FW
     * information from the accessory.
     *
     * <p> The "FWInfo" command is added to the command buffer and
     * the buffer is executed.
     */
    fun getFWInfo() {

        queueNewCommand(CmdBuffer("FWInfo", Action.Get, 0, arrayOf(0)))
        executeCommandBuffer()
    }

    /**
     * Reading this property requests the FW information, as getFWInfo does.
     */
    val FWInfo: Unit
        get() = getFWInfo()


    /**************************************************************
     * This method executes the commands in the command buffer,
     * in first-in-first-out order.
     *
     * <p> The status will be returned based on action taken and status
     * of command processing, and can be used to take immediate action.
     *
     * <p>Returns:
     *
     * @return, status - a value indicating the success/failure of action by method
     *
     *****************
     **/
    private fun executeCommandBuffer(): Status {

        var status: Status
        status = Status.Queued
        cmdQ.lock()
        if (cmdBuffer.isEmpty()) {
            cmdQ.unlock()
            Log("w", "", "---Manager: command buffer empty---")
            return Status.Success
        }
        Log("w", "", "---Manager: Executing command buffer ---")
        // Only the head entry is ever sent; when it is already active the call returns Queued and
        // the entry waits for its response.
        val cmdItem = cmdBuffer.first()
        if (cmdItem.active == true) {
            cmdQ.unlock()
            return status
        }

        // copy image, if needed
        if ((cmdItem.image != null) && (cmdItem.name == "UpdateImage")) {
            // The head is marked active before the lock is released, so a concurrent call sees it
            // as in flight and does not send it a second time.
            cmdBuffer[0].active = true
            cmdQ.unlock()
            status = Status.Submitted
            when (cmdItem.type) {
                // Each image type fills a different slot of updateImage and passes null and 0 in
                // the other two, so exactly one image goes out per call.
                ImageType.Firmware -> status = audioEngine.updateImage(cmdItem.addr, cmdItem.image, cmdItem.version, null, 0, null, 0, cmdItem.runApp)
                ImageType.Parameters -> status = audioEngine.updateImage(cmdItem.addr, null, 0, cmdItem.image, cmdItem.version, null, 0, cmdItem.runApp)
                ImageType.Data -> status = audioEngine.updateImage(cmdItem.addr, null, 0, null, 0, cmdItem.image, cmdItem.version, cmdItem.runApp)
                ImageType.Persist -> status = audioEngine.updatePersistData(cmdItem.addr, cmdItem.image!!)
                else -> {}
            }
        } else {
            cmdBuffer[0].active = true
            cmdQ.unlock()
            // FWInfo goes through the engine's named-command path; on success the entry remains
            // until its response removes it.
            if (cmdItem.name == "FWInfo") {
                // send the command to get the FW Info
                status = audioEngine.sendCommand(cmdItem.name, cmdItem.action, cmdItem.input!!)
            } else {
                status = audioEngine.sendCommand(cmdItem.name, cmdItem.action, cmdItem.addr, cmdItem.input!!)
            }
            Log("w", "", cmdItem.name + " : " + status)
            // A failed send removes the head at once, because no response will arrive to remove it
            // and it would otherwise block every later entry.
            if (status != Status.Success) {
                cmdQ.lock()
                cmdBuffer.removeAt(0)
                cmdQ.unlock()
                Log("w", "","============== Removing "+cmdItem.name+": Command BufferCount = "+cmdBuffer.size)
            }
        }
        // ensure we unlock, if this thread still holds the lock
        if (cmdQ.isHeldByCurrentThread) {
            cmdQ.unlock()
        }
        // Check if we have a buffer/address combination issue
        if (status == Status.InvalidAddress) {
            delegate?.receivedStatus(StatusEvent.InputError, "UpdateImage")
        }
        return status
    }


    // ************************************************************************
    // ************************************************************************
    // The interface to the Audio Engine - handling of various callback events from the audio engine
    // ************************************************************************
    // ************************************************************************
    override fun engineAdminEvent(event: InternalAdminEvent, destination: Dest) {

        var result: AdminEvent? = null
        when (destination) {
            Dest.Framework -> {
                when (event) {
                    InternalAdminEvent.Resetting -> {
                        // On reset, queued entries are dropped, so responses from before the reset
                        // have no entry left to match.
                        cmdQ.lock()
                        cmdBuffer.clear()
                        cmdQ.unlock()
                    }
                    InternalAdminEvent.AccessoryReady -> {
                        state.access.lock()
                        state.stack = Stack.Ready
                        state.access.unlock()
                        result = AdminEvent.AccessoryConnected
                    }
                    InternalAdminEvent.AccessoryDisconnected -> {
                        state.access.lock()
                        // After a disconnect the state is Down, so sends fail until AccessoryReady
                        // sets it back to Ready.
                        state.stack = Stack.Down
                        state.access.unlock()
                        cmdQ.lock()
                        cmdBuffer.clear()
                        cmdQ.unlock()
                        result = AdminEvent.AccessoryDisconnected
                    }
                    else -> {
                        Log("e", "", "AccessoryManager: AdminEvent - support in the works")
                    }
                }
            }
            Dest.App -> {
                when (event) {
                    InternalAdminEvent.AccessoryConnected -> result = AdminEvent.AccessoryConnected
                    InternalAdminEvent.AccessoryNotReady -> result = AdminEvent.AccessoryNotReady
                    InternalAdminEvent.AccessoryReady -> result = AdminEvent.AccessoryReady
                    InternalAdminEvent.TimeOut -> result = AdminEvent.TimeOut
                    InternalAdminEvent.AccessoryDisconnected -> result = AdminEvent.AccessoryDisconnected
                    else -> {
                        // no match on enums
                    }
                }
            }
        }
        // Only events that map to an AdminEvent are forwarded, and an exception in the delegate is
        // logged instead of being passed back to the engine.
        if (result != null) {
            try {
                delegate?.receivedAdminEvent(result)
            } catch (e: Exception) {
                Log("e", "", "AccessoryManager: AdminEvent - Error encountered while sending to App")
            }
        }

    }


    /**************************************************************
     * This method is used to report the 'push notifications' from the
     * background to the app layer.
     *
     * <p> This method returns the notification response to the App
     */
    override fun enginePushNotification(action: Action, command: String, values: ArrayList<responseResult>, status: Status) {

        try {
            delegate?.receivedPushNotification(action, command, values, status)
        } catch (e: Exception) {
            Log("e", "", "AccessoryManager: PushNotification1 - Error encountered while sending to App")
        }
    }


    /**************************************************************
     * This method is used to report the 'responses' from the previously
     * executed commands to the app layer. Responses that don't belong
     * to the first command of the buffer are passed on as push notifications.
     *
     * <p> This method returns the status/data parsed response to the App
     */
    override fun engineResponse(action: Action, command: String, values: ArrayList<responseResult>, status: Status) {

        cmdQ.lock()
        if (!cmdBuffer.isEmpty()) {
            // A response that arrives while the head entry is marked aborted is reported as
            // Aborted, whatever status the engine gave.
            val statusIndicator = if (cmdBuffer.first().aborted) { Status.Aborted } else {status}
            Log("w", "","AccessoryManager:Received Responsefrom for command: " + command)
            // Only a response whose name matches the head entry completes it; any other response
            // is passed to the app as a push notification and the buffer is left as it is.
            if (command == cmdBuffer.first().name) {
                // this is the response to our last command
                val cb = cmdBuffer.first().closureCb
                // A Notification status leaves the head entry in place, so the command can receive
                // further responses before it completes.
                if (status != Status.Notification) {
                    if (!cmdBuffer.isEmpty()) {
                        cmdBuffer.removeAt(0)
                        Log("w", "","============== Removing "+command+" : Command BufferCount = "+cmdBuffer.size+", CB:"+cb)
                    }
                }
                // The lock is released before the callback or delegate runs, so app code that
                // sends a new command can queue it without blocking on cmdQ.
                cmdQ.unlock()
                try {
                    if (cb != null) {
                        cb.invoke(command, values, statusIndicator)
                    } else {
                        delegate?.receivedResponse(command, values, statusIndicator)
                    }
                } catch (e: Exception) {
                    Log("e", "", "AccessoryManager: Response - Error encountered while sending to App")
                }
            } else {
                cmdQ.unlock()
                try {
                    delegate?.receivedPushNotification(action, command, values, status)
                } catch (e: Exception) {
                    Log("e", "", "AccessoryManager: PushNotification2 - Error encountered while sending to App")
                }
            }
            // Whatever was delivered, the buffer is driven again so the next queued entry is
            // started once the head has been removed.
            executeCommandBuffer()
        } else {
            cmdQ.unlock()
            Log("w", "","AccessoryManager: " + command)
            try {
                delegate?.receivedPushNotification(action, command, values, status)
            } catch (e: Exception) {
                Log("e", "", "AccessoryManager: PushNotification3 - Error encountered while sending to App")
            }
            executeCommandBuffer()
        }
    }


    /**************************************************************
     * This method is used to report the 'Status' from the
     * background to the app layer. Engine status events are mapped
     * to the app's status events; image update failures and completion
     * remove the pending "UpdateImage" entry from the command buffer.
     *
     * <p> This method returns the notification status to the App
     */
    override fun engineStatus(name: FrmWrkStatusEvent, value: Any) {

        var status = StatusEvent.Error
        when (name) {
            FrmWrkStatusEvent.DeviceList -> {
                status = StatusEvent.DeviceList
                state.access.lock()
                // During initialization the delegate may not be ready for it, so only the latest
                // list is kept and later handed over by initManager.
                if (state.stack == Stack.Initializing) {
                    state.access.unlock()
                    deviceListAvailable = value
                    return
                }
                state.access.unlock()
            }
            FrmWrkStatusEvent.Message -> status = StatusEvent.Message
            FrmWrkStatusEvent.ImageUpdatePreparing -> status = StatusEvent.ImageUpdatePreparing
            FrmWrkStatusEvent.ImageUpdateInterrupted -> {
                status = StatusEvent.ImageUpdateInterrupted
                cmdQ.lock()
                // An interrupted update removes the pending "UpdateImage" head so the buffer can
                // move on.
                if (!cmdBuffer.isEmpty() && (cmdBuffer.first().name == "UpdateImage")) {
                    cmdBuffer.removeAt(0)
                    cmdQ.unlock()
                    Log("w", "","============== X Removing UpdateImage: Command BufferCount = "+cmdBuffer.size)
                }
                // ensure we unlock, if this thread still holds the lock
                if (cmdQ.isHeldByCurrentThread) {
                    cmdQ.unlock()
                }
                try {
                    delegate?.receivedStatus(StatusEvent.Message, "CmdBuffer X: "+ cmdBuffer.size)
                } catch (e: Exception) {
                    Log("e", "", "AccessoryManager: Status1 - Error encountered while sending to App")
                }
            }
            FrmWrkStatusEvent.Progress -> status = StatusEvent.UpdateProgress
            FrmWrkStatusEvent.CyclePlugin -> status = StatusEvent.CyclePlugin
            // Completion is reported as progress; ImageCommit is what produces
            // ImageUpdateComplete.
            FrmWrkStatusEvent.ImageUpdateComplete -> status = StatusEvent.UpdateProgress
            FrmWrkStatusEvent.AbortUpdateImageErase, FrmWrkStatusEvent.AbortUpdateImageCRC -> {
                status = StatusEvent.PrepImageError
                cmdQ.lock()
                if (!cmdBuffer.isEmpty() && (cmdBuffer.first().name == "UpdateImage")) {
                    cmdBuffer.removeAt(0)
                }
                cmdQ.unlock()
            }
            FrmWrkStatusEvent.ImageUpdateError -> {
                status = StatusEvent.ImageUpdateError
            }
            FrmWrkStatusEvent.AbortUpdateImageWrite -> {
                status = StatusEvent.ImageUpdateError
                cmdQ.lock()
                if (!cmdBuffer.isEmpty() && (cmdBuffer.first().name == "UpdateImage")) {
                    cmdBuffer.removeAt(0)
                }
                cmdQ.unlock()
            }
            FrmWrkStatusEvent.IncompleteImageUpdate -> {
                try {
                    delegate?.receivedStatus(StatusEvent.Message, "CmdBuffer x: " + cmdBuffer.size)
                } catch (e: Exception) {
                    Log("e", "", "AccessoryManager: Status2 - Error encountered while sending to App")
                }
                status = StatusEvent.IncompleteImageUpdate
            }
            FrmWrkStatusEvent.ImageCommit -> status = StatusEvent.ImageUpdateComplete
            FrmWrkStatusEvent.PrepImageUpdate -> status = StatusEvent.PrepImageUpdate
            FrmWrkStatusEvent.CommitConfig -> {
                cmdQ.lock()
                if (cmdBuffer.isEmpty()) {
                    cmdQ.unlock()
                    Log("w", "","============== Command Buffer is Empty  !!!!!!!!")
                } else if (cmdBuffer.first().name == "UpdateImage") {
                    cmdBuffer.removeAt(0)
                    cmdQ.unlock()
                    try {
                        delegate?.receivedStatus(StatusEvent.Message, "CmdBuffer: "+ cmdBuffer.size)
                    } catch (e: Exception) {
                        Log("e","","AccessoryManager: Status3 - Error encountered while sending to App")
                    }
                    Log("w", "","============== Removing UpdateImage: Command BufferCount = "+cmdBuffer.size)
                } else {
                    cmdQ.unlock()
                    Log("w", ""," CommitConfig Response, but cmdBuffer entry is: " + cmdBuffer.first().name)
                }
                status = StatusEvent.ImageUpdateFinalize
            }
            // Debug events are forwarded as messages only when state.debug is set; otherwise
            // status stays Error and nothing is sent.
            FrmWrkStatusEvent.Debug ->  {
                if (state.debug) {
                    status = StatusEvent.Message
                }
            }
            else -> {
                status = StatusEvent.Error
            }
        }
        // Error is used as the "do not forward" marker, so events mapped to Error never reach the
        // delegate.
        if (status != StatusEvent.Error) {
            try {
                delegate?.receivedStatus(status, value)
            } catch (e: Exception) {
                Log("e", "", "AccessoryManager: Status - Error encountered while sending to App")
            }
        }
    }

    // ************************************************************************
    //           Device Management Methods - callback low-level methods
    // ************************************************************************
    override fun engineDeviceArrived(device: BluetoothDevice) {
        Log("w","","==============Arrived: "+device)
        val deviceInfo = HashMap<String?, String?>()
        deviceInfo.put(device.address, device.name)
        state.access.lock()
        // An arriving device puts the stack into Ready, which enables sending.
        state.stack = Stack.Ready
        state.access.unlock()
        delegate?.receivedAdminEvent(AdminEvent.AccessoryAppeared, deviceInfo)
    }


    override fun engineDeviceVanished(device: BluetoothDevice) {
        val deviceInfo = HashMap<String?, String?>()
        deviceInfo.put(device.address, device.name)
        Log("w", "", "==============Vanished: " + device)
        delegate?.receivedAdminEvent(AdminEvent.AccessoryVanished, deviceInfo)
    }


    override fun engineDeviceUnpaired(device: BluetoothDevice) {
        Log("w", "", "==============Unpaired: " + device)
        val deviceInfo = HashMap<String?, String?>()
        deviceInfo.put(device.address, device.name)
        delegate?.receivedAdminEvent(AdminEvent.AccessoryUnpaired, deviceInfo)
    }


    /*
    * This routine sets the USB Vendor(s) that the framework will accept.
     */
    fun setUsbVendors(vid: IntArray) {
        audioEngine.setUsbVendors(vid)
    }


    /*
    * This routine is for Logging; c selects the level (w, v, i, e, d), anything else logs "~~~" at verbose level
     */
    fun Log(c: String, s1: String, s2: String) {
        // The current thread is added to the tag so that logs from callbacks and from the caller's
        // thread can be told apart.
        val prefix = "["+Thread.currentThread()+"] "
        when (c) {
            "w" -> Log.w(prefix+s1, s2)
            "v" -> Log.v(prefix+s1, s2)
            "i" -> Log.i(prefix+s1, s2)
            "e" -> Log.e(prefix+s1, s2)
            "d" -> Log.d(prefix+s1, s2)
            else -> Log.v(prefix+s1, "~~~")
        }
    }


    /*
    * This routine returns the low byte of the given value.
     */
    fun lowByte(value: Int): Byte {
        // toByte keeps the low 8 bits. For example, 0x1FF becomes 0xFF, which is -1 as a Byte.
        return value.toByte()
    }
}
