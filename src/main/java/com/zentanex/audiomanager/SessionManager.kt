/*
 * Runs a one-at-a-time command queue to an accessory over USB, classic Bluetooth or BLE, and on
 * top of it a chunked flash erase, write, CRC verify and commit sequence. Commands are built from
 * named formats in state's command banks and patched in place: opcode bits, parameters, address
 * and group. They are queued in taskBuffer under taskQ, and executeTaskBuffer sends only the head,
 * marking it active until a reply arrives. Each transport callback passes replies to
 * accessoryDataReceived, which matches them to an entry, lets cmdSucceeded keep, retry or drop it,
 * calls the entry's completion and sends the next head. A flash update needs setup before a send
 * that names FlashWrite; the erase and write entries stay queued and rewrite themselves chunk by
 * chunk from their handlers, while a background thread relays progress percentages to the
 * delegate.
 */
package com.zentanex.audiomanager

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.util.Log
import java.util.Arrays
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.locks.ReentrantLock
import kotlin.experimental.and
import kotlin.experimental.or

/**
 * Implements the channel callbacks of all three transport controllers, so whichever controller
 * setupAccessory starts reports connection changes and received bytes back into the same queue.
 */
@SuppressLint("MissingPermission")
class SessionManager : BluetoothController.BluetoothChannel, BleController.BleChannel, UsbController.UsbChannel {

    /**
     * Set by initSessionManager and cleared by deinitSessionManager; setupAccessory dereferences
     * both with !!, so it throws if it runs before initialization.
     */
    var context: Context? = null
    var activity: Activity? = null

    var operatingState = OperatingState.NotInitialized
    /**
     * Pending commands in send order; index 0 is the one executeTaskBuffer sends and the one
     * validResponse checks a reply against. Every add, remove and clear of this list is done while
     * holding taskQ.
     */
    var taskBuffer: ArrayList<TaskBufferFormat> = ArrayList()

    val usbController: UsbController = UsbController()
    val bluetoothController: BluetoothController = BluetoothController()
    /**
     * Byte offsets inside a command array: opcLoc is the opcode byte whose low three bits carry
     * the action, and resultLoc is where a reply carries its result code, read by
     * getCmdResponseType.
     */
    val opcLoc: Int = 2
    val resultLoc: Int = 3
    /**
     * addressLoc - 2 through addressLoc + 2 spans offsets 4..7, where the four-byte address word
     * is written.
     */
    val addressLoc: Int = 6
    /**
     * getTaskIndex compares the byte at this offset for direct commands and at bufferedPidLoc for
     * buffered ones.
     */
    val directPidLoc: Int = 4
    val bufferedPidLoc: Int = 7
    /**
     * Direct commands take their first parameter here, and the USB flash path writes the chunk
     * length word here.
     */
    val lengthLoc: Int = 8
    val bufferedSizeLoc: Int = 8
    /**
     * Offset of the group byte: 5 for direct commands, 6 for buffered ones, filled in by the
     * CommandFormat send overload.
     */
    val gridLocDirect: Int = 5
    val gridLocBuffered: Int = 6
    /**
     * Opcode byte with only its top bit set; setupImageInfo ORs it with the Set action to form the
     * whole opcode byte.
     */
    val buffered: Byte = 128.toByte()
    /**
     * Number of acknowledged write chunks between CRC checks: the size4K block divided by the
     * chunk size, computed once when this object is built, from the chunk size then held in state.
     */
    val checkCRC: Int = MemoryLayout.size4K.d / state.chunkSize.d

    /**
     * initSessionManager calls setup on it before computeCRC can use it.
     */
    val calcCrc: Crc32 = Crc32()

    val bleController: BleController = BleController()

    /**
     * Replaced by the USB controller's value when a USB device connects; adjustModuleId does
     * nothing while it is zero.
     */
    var moduleId: Byte = 0x41 // seed
    /**
     * executeTaskBuffer checks the Int returned by getCommand against this set; a match clears the
     * whole queue and starts no reply timer.
     */
    private val noReplyCommands = hashSetOf(0x25, 0x7F)  // commands that get no reply from the accessory

    /**
     * Receiver of every event this manager raises; all call sites go through delegate?, so events
     * are dropped while no delegate is set.
     */
    interface SessionMgrDelegate {
        fun sessionDeviceArrived(device: BluetoothDevice)
        fun sessionDeviceVanished(device: BluetoothDevice)
        fun sessionDeviceUnpaired(device: BluetoothDevice)
        fun sessionAdminEvent(adminEvent: InternalAdminEvent)
        fun sessionStatusEvent(name: FrmWrkStatusEvent, value: Any)
    }

    /**
     * Progress percentages added by handleFlashWrite and removed oldest first by
     * ProgressReportThread, both under progressLock.
     */
    var percentWritten = ArrayList<Int>()
    var progressLock = Object()
    /**
     * Guards taskBuffer. It is reentrant, so helpers such as getNextTaskIndex can lock again while
     * send already holds it.
     */
    var taskQ = ReentrantLock()
    var sequenceNumber = 0


    /**
     * Per-update constants for the write loop, created by setupImageData.
     */
    class Local {
        var done: Int = 0
        /**
         * The FlashWrite opcode shifted into the top byte; handleFlashWrite ORs it with the flash
         * address to rebuild the address word of each write.
         */
        val pid: Int = AV35xxBtldrCommands["FlashWrite"]!!
            .toInt() shl 24
    }

    /**
     * Built by setupEraseData and queued by sendFlashUpdate; the same object stays in taskBuffer
     * across pages and handleFlashErase rewrites it after each reply.
     */
    var flashEraseCmd: TaskBufferFormat? = null
    /**
     * Called by handleFlashErase once the last page is acknowledged, just after the erase entry is
     * removed.
     */
    var flashEraseCompletion: (
        (data: ByteArray,
         status: Status
        ) -> Unit
    )? = null
    /**
     * Count of progress steps in the current write; handleFlashWrite multiplies it by leastCount
     * to get a percentage and resets it to zero when the write ends.
     */
    var flashProgress = 0


    /**
     * Set by setupImageData, then replaced by sendFlashUpdate with the FlashWrite element's post
     * handler; called once after the last chunk is acknowledged.
     */
    var flashWriteCompletion: (
        (data: ByteArray,
         status: Status
        ) -> Unit
    )? = null
    var imageUpdateCmd: TaskBufferFormat? = null
    /**
     * The image last prepared for writing; the commit builders read its address, size and version,
     * and commitConfigResponse clears it.
     */
    var currentImage: ImageMetadata? = null
    var interruptedImage: ImageMetadata? = null

    var delegate: SessionMgrDelegate? = null
    var local: Local? = null

    /**
     * Progress state of a multi-packet flash entry. size counts image bytes not yet placed in a
     * command, while dataPtr and address give the image offset and the flash address of the chunk
     * in the current command. The counters pace CRC checks and progress reports, and an entry
     * carrying this is kept in taskBuffer by cmdSucceeded until its handler removes it.
     */
    class TaskDataFormat {
        var crcCounter: Int = 0
        var currentCount: Int = 0
        var leastCount: Int = 0
        var totalPackets: Int = 0
        var size: Int = 0
        var chunk: Int = 0
        var dataPtr: Int = 0
        var address: Int = 0
        var data: ByteArray? = null
        var imageData: ImageMetadata = ImageMetadata(0.toByte(), 0, ImageType.None)
    }

    /**
     * One queued command with its reply handler. active is true from the moment executeTaskBuffer
     * sends it until a handler or a retry clears it, pause keeps it from being sent, and preempt
     * decides where send places it.
     */
    class TaskBufferFormat {
        var command: ByteArray? = null
        var completion: ((data: ByteArray, status: Status) -> Unit)? = null
        var group: Byte = 0
        var pause: Boolean = false
        var internalReq: Boolean = false
        /**
         * Resends left after a failure; cmdSucceeded and the flash handlers both decrement it.
         */
        var retryCount: Int = 1
        var timeoutmSec: Int = 2000
        var generic: Boolean = false
        var data: TaskDataFormat? = null
        /**
         * While the head is active, executeTaskBuffer sends nothing, so one command at a time is
         * in flight.
         */
        var active: Boolean = false

        /**
         * Preempt entries are appended at the end, and ordinary sends are inserted just before the
         * first of them.
         */
        var preempt: Boolean = false

        constructor(
            completion: (ByteArray, Status) -> Unit,
            cmd: ByteArray,
            pause: Boolean
        ) {
            this.completion = completion
            command = cmd
            this.pause = pause
        }

        constructor(
            cmd: ByteArray
        ) {
            command = cmd
        }
    }

    /**
     * Any classic Bluetooth connection is reported to the delegate as AccessoryReady.
     */
    override fun deviceConnected(type: ConnectionType, device: BluetoothDevice) {
        val map: HashMap<String, String> = HashMap<String, String>()
        map[device.address] = device.name
        delegate?.sessionAdminEvent(InternalAdminEvent.AccessoryReady)
    }

    override fun deviceDisconnected(type: ConnectionType, device: BluetoothDevice) {
        taskQ.lock()
        // Pending tasks are dropped on disconnect without invoking their completions; a flash
        // update's progress thread ends with them.
        taskBuffer.clear()
        taskQ.unlock()
        // Stops the progress thread so it does not keep polling after the update's entries are
        // gone.
        progressThread?.close()
        val map: HashMap<String, String> = HashMap<String, String>()
        map[device.address] = device.name
        delegate?.sessionAdminEvent(InternalAdminEvent.AccessoryDisconnected)
    }

    override fun deviceArrived(type: ConnectionType, device: BluetoothDevice) {
        val map: HashMap<String, String> = HashMap<String, String>()
        map[device.address] = device.name
        delegate?.sessionDeviceArrived(device)
    }

    override fun deviceVanished(type: ConnectionType, device: BluetoothDevice) {
        val map: HashMap<String, String> = HashMap<String, String>()
        map[device.address] = device.name
        delegate?.sessionDeviceVanished(device)

    }

    override fun deviceUnpaired(type: ConnectionType, device: BluetoothDevice) {
        val map: HashMap<String, String> = HashMap<String, String>()
        map[device.address] = device.name
        delegate?.sessionDeviceUnpaired(device)

    }

    /**
     * Bluetooth bytes go to the shared reply path with the controller's own push flag.
     */
    override fun receivedData(data: ByteArray, isPush: Boolean) {
        accessoryDataReceived(data, isPush)
    }

    override fun deviceList(devices: HashMap<String, String>) {
        delegate?.sessionStatusEvent(FrmWrkStatusEvent.DeviceList, devices)
    }

    override fun deviceConnectionTimeout() {
        delegate?.sessionAdminEvent(InternalAdminEvent.TimeOut)
    }

    /**
     * Connected and Ready become delegate events; Disconnected only logs, so taskBuffer is not
     * cleared on this path, and any other status is ignored.
     */
    override fun bleDeviceStatus(status: BleStatus) {
        when (status) {
            BleStatus.Connected -> {
                accessoryConnected()
            }
            BleStatus.Ready -> {
                accessoryReady()
            }
            BleStatus.Disconnected -> {
                accessoryDisconnected()
            }
            else -> {
            }
        }
    }

    /**
     * BLE data always counts as a reply and never as a push, so BLE bytes that match no queued
     * entry are dropped.
     */
    override fun bleReceivedData(data: ByteArray) {
        accessoryDataReceived(data, false)
    }

    /**
     * Records the USB device's identity in currentAccessory before the module id is applied and
     * readiness is reported.
     */
    override fun usbDeviceConnected(usbDevice: ConnectedUsbDevice) {
        currentAccessory.usbDevice.vendorId = usbDevice.vendorId
        currentAccessory.usbDevice.deviceId = usbDevice.deviceId
        currentAccessory.accProtocol = usbDevice.protocolString

        // The module id reported by the USB controller replaces the current one and is applied to
        // the identity commands straight away.
        moduleId = usbController.moduleId
        adjustModuleId()
        delegate?.sessionAdminEvent(InternalAdminEvent.AccessoryReady)
    }

    override fun usbDeviceDisconnected() {
        delegate?.sessionAdminEvent(InternalAdminEvent.AccessoryDisconnected)
    }

    override fun usbReceivedData(data: ByteArray, isPush: Boolean) {
        accessoryDataReceived(data, isPush)
    }

    /**
     * Applies moduleId to six commands of the AV35xxBtLdr bank through setModuleId; a zero id
     * leaves them untouched.
     */
    fun adjustModuleId() {
        if (moduleId != 0x00.toByte()) {
            setModuleId("AV35xxBtLdr", "AccHWVersion", moduleId)
            setModuleId("AV35xxBtLdr", "AccFWVersion", moduleId)
            setModuleId("AV35xxBtLdr", "AccManufacturer", moduleId)
            setModuleId("AV35xxBtLdr", "AccProductName", moduleId)
            setModuleId("AV35xxBtLdr", "AccModelName", moduleId)
            setModuleId("AV35xxBtLdr", "AppSerialNumber", moduleId)
        }
    }


    /*!
    *       @brief      To setup Session Manager class
    *
    *       @param      context - Context class instance
    *       @param      activity - Activity class instance
    *
    *       @return     true if Setup was successful otherwise false
    */
    fun initSessionManager(
        context: Context,
        activity: Activity,
        delegate: SessionMgrDelegate
    ): Boolean {
        var retval = false
        Log("d", "SM:", "==== Initializing SessionManager ====")

        this.context = context
        this.activity = activity
        this.delegate = delegate

        // computeCRC depends on calcCrc, so calcCrc is set up before the transport starts and any
        // flash write can run.
        calcCrc.setup()
        // Only the USB path's initialize result reaches retval; the Bluetooth and BLE paths always
        // leave it true.
        retval = setupAccessory()

        // TaskBufferReady is raised even when setupAccessory returned false.
        delegate.sessionAdminEvent(InternalAdminEvent.TaskBufferReady)
        return retval
    }

    /*!
     *  @brief      To Deinitialize Session Manager
     *
     *  @param      none
     *
     *  @return     none
     */
    fun deinitSessionManager() {
        // Clearing delegate first means every event raised after this point is dropped.
        context = null
        activity = null
        delegate = null

        // Entries drop their TaskDataFormat, and with it the image bytes held by flash entries,
        // before the list itself is cleared.
        for (t in taskBuffer)
            t.data = null
        taskQ.lock()
        taskBuffer.clear()
        taskQ.unlock()
        progressThread?.close()

        bluetoothController.deinit()
    }

    /*!
     *  @brief      To setup accessory
     *
     *  @param      none
     *
     *  @return     true if setup is completed otherwise false for failure case
     */
    fun setupAccessory(): Boolean {
        // Starts the controller chosen by state.transport; any other transport value leaves the
        // stack untouched and returns true.
        var retval: Boolean = true
        when (state.transport) {
            Transport.Usb -> {
                // stack is set to Ready under state.access before the controller starts, because
                // executeTaskBuffer sends nothing while stack holds any other value.
                state.access.lock()
                state.stack = Stack.Ready
                state.access.unlock()

                retval = usbController.initialize(context!!, activity!!, this, state)
            }

            Transport.Bluetooth -> {
                state.access.lock()
                state.stack = Stack.Ready
                state.access.unlock()
                // Initialization, discovery and connection are called one after another, with no
                // wait between them.
                bluetoothController.initialize(context!!, activity!!, this)
                bluetoothController.discoverDevices()
                bluetoothController.connectDevice()
            }

            Transport.Ble -> {
                state.access.lock()
                state.stack = Stack.Ready
                state.access.unlock()
                bleController.initialize(context!!, this)
            }

            else -> {
            }
        }
        return retval
    }

    fun connectDevice(device: String, scan: Boolean): Status {
        return bluetoothController.connectDevice(device, scan)
    }

    fun accessoryConnected() {
        Log("d", "SM:", "==== Accessory Connected ====")
        delegate?.sessionAdminEvent(InternalAdminEvent.AccessoryConnected)
    }

    fun accessoryReady() {
        Log("d", "SM:", "==== Accessory Connected ====")
        delegate?.sessionAdminEvent(InternalAdminEvent.AccessoryReady)
    }

    fun accessoryDisconnected() {
        Log("d", "SM:", "==== Accessory Disconnected ====")
    }

    fun accessoryEventReceived() {

    }

    /**
     * Receives data that accessoryDataReceived treats as push: the flag is set and either no entry
     * matched or the reply failed validResponse.
     */
    var pushHandler: ((ByteArray, Status, Boolean) -> Unit)? = null
    fun setPushhandler(handler: (ByteArray, Status, Boolean) -> Unit) {
        pushHandler = handler
    }

    /**
     * Created by startTimer for each command that expects a reply, and cancelled when non-push
     * data arrives or the transport send fails.
     */
    var cmdTimer: Timer? = null

    fun isPushNotification(cmd: ByteArray): Boolean {
        return true
    }

    /**
     * Returns the very array it is given, so callers that edit the result in place are editing the
     * command format's own array.
     */
    fun setSequenceNumber(command: ByteArray): ByteArray {
        return command
    }


    /**
     * Builds a new array from original[0, from) + sub + original[to, size). The length changes
     * when sub is not to - from long; e.g. 20 bytes with 4 bytes at 8..12 stay 20 bytes.
     */
    fun replaceSubRange(original: ByteArray, sub: ByteArray, from: Int, to: Int): ByteArray {
        val startData = Arrays.copyOfRange(original, 0, from)
        Log("d", "SM: ", "lastIndex: " + original.lastIndex + " size: " + original.size)
        // Arrays.copyOfRange throws IllegalArgumentException when to exceeds original.size.
        val endData = Arrays.copyOfRange(original, to, original.size)
        return startData + sub + endData
    }

    /**
     * Returns the commands of the first bank in state.cmdBank whose name matches, or null when
     * none does.
     */
    fun getCommandSet(forBank: String): GenericCommands? {
        for (b in state.cmdBank) {
            if (b.name == forBank)
                return b.commands
        }
        return null
    }

    /*!
     *  @brief      Adds the command to the TaskBuffer
     *
     *  @param      cmd - ByteArray command that needs to be sent
     *  @param      pause - it tells whether the command to be executed immediately or not
     *  @param      cmpl - it is the callback function of type ((ByteArray, Status) -> Unit) which gets executed when task is completed
     *  @param      exec - it tells whether to execute the taskbuffer immediately or not
     *
     *  @return     none
     */
    fun send(
        cmd: ByteArray,
        group: Byte = 0,
        pause: Boolean,
        preempt: Boolean = false,
        cmpl: (ByteArray, Status) -> Unit,
        exec: Boolean
    ) {

        // The command array is queued as given, not copied, so later in-place edits of the same
        // format also change this queued entry.
        val command = setSequenceNumber(cmd)
        val tb = TaskBufferFormat(cmpl, command, pause)
        tb.preempt = preempt
        var isActive = false
        taskQ.lock()
        // Ordinary commands overtake queued flash entries: with [A, E(preempt), W(preempt)] a new
        // B lands at index 1, while a new preempt entry goes after W.
        if (preempt)
            taskBuffer.add(tb) // stick in the end
        else {
            // isActive describes the head before insertion; while a command is in flight nothing
            // is sent here, and the reply path sends the next entry.
            if (taskBuffer.isNotEmpty())
                isActive = taskBuffer.first().active // get this before adding
            taskBuffer.add(getNextTaskIndex(), tb)
        }
        taskQ.unlock()
        // exec false lets a caller queue a batch and send it with a single executeTaskBuffer call.
        if (exec && !isActive)
            executeTaskBuffer()
    }

    /**
     * Matches on a single byte: the first entry whose byte at the pid offset equals the incoming
     * array's wins, even if every other byte differs. Returns -1 when the buffer is empty or
     * nothing matches.
     */
    fun getTaskIndex(cmd: ByteArray): Int {
        taskQ.lock()
        if (taskBuffer.isEmpty()) {
            taskQ.unlock()
            return -1
        }
        var inx = -1
        var pidLoc = directPidLoc

        // The pid offset is chosen from the buffered bit of the incoming array, not of each queued
        // entry.
        if ((cmd.get(cmdLoc).toInt() and bufferedBit) == bufferedBit)
            pidLoc = bufferedPidLoc

        for (t in taskBuffer) {
            if (t.command!!.get(pidLoc) == cmd.get(pidLoc)) {
                inx = taskBuffer.indexOf(t)
                break
            }
        }
        taskQ.unlock()
        return inx
    }

    fun getNextTaskIndex(): Int {
        var idx: Int = 0 // index of the first preempting command, otherwise the end of the buffer
        taskQ.lock()
        // With [A, B, E(preempt)] the loop stops at 2; with no preempt entries idx ends equal to
        // the size, so add appends.
        for (t in taskBuffer) {
            if (t.preempt) {
                idx = taskBuffer.indexOf(t)
                break
            }
            idx++
        }
        taskQ.unlock()
        Log("d", "*** ", "getNextTaskIndex: " + idx + " ***")
        return idx
    }

    /* Adds the commands to the TaskBuffer
    *  param: cmds - ByteArray commands that need to be sent
    *  param: cmpl - callback functions of type ((ByteArray,Status) -> Unit) which get executed when the tasks are completed
    *  param: pause - it tells whether the commands are paused before execution
    */
    fun send(
        cmds: Array<ByteArray>,
        pause: Boolean,
        cmpl: Array<(ByteArray, Status) -> Unit>
    ) {
        // Entries are appended in order, each paired with the completion at the same index, so
        // cmpl must be at least as long as cmds.
        taskQ.lock()
        for (cmd in 0..(cmds.size - 1))
            taskBuffer.add(TaskBufferFormat(cmpl[cmd], cmds[cmd], pause))
        // Execution starts only when the buffer held nothing before this call, so that its size
        // now equals the batch size; otherwise the new entries wait behind the existing ones.
        if (taskBuffer.size == cmds.size) {
            taskQ.unlock()
            executeTaskBuffer()
        } else
            taskQ.unlock()
    }


    fun send(
        opcode: String, op: Action, input: Array<out Any?>, addr: Byte = 0,
        cmpl: (ByteArray, Status) -> Unit
    ): Status {

        var status = Status.Failed
        val bank = state.activeBtldr
        var cmdSet = getCommandSet(bank)
        if (cmdSet != null) {
            val cmdFormat = cmdSet.getGenFormat(opcode)
            if (cmdFormat != null) {
                status = Status.Success
                // The opcode, parameter and address edits below are stored in the command format
                // object itself. Masking with 0xF8 clears the old action first, so 0x2B becomes
                // 0x28 before the new action is ORed in.
                cmdFormat.command = setSequenceNumber(cmdFormat.command!!)
                // clear the low bits of Operation
                cmdFormat.command!![opcLoc] = cmdFormat.command!![opcLoc] and 0xF8.toByte()
                if (cmdFormat.cmdType == CommandType.Direct) {
                    // add command to perform operation Direct
                    val cmdOp = if (op == Action.Get) Action.DirectGet else Action.DirectSet
                    cmdFormat.command!![opcLoc] = cmdFormat.command!![opcLoc] or cmdOp.act
                } else {
                    // add command to perform operation
                    cmdFormat.command!![opcLoc] =
                        cmdFormat.command!![opcLoc] or op.act
                }

                // Parameters are written only when some are given; too few of them give
                // InputError, and then nothing is queued.
                if (!input.isEmpty())
                    status = setInputParameters(op, bank, cmdFormat, input)
                // A nonzero addr overwrites byte 10; zero leaves whatever byte 10 already holds.
                if (addr != (0).toByte())
                    cmdFormat.command!!.set(10, addr)

                if (status == Status.Success) send(
                    cmdFormat.command!!,
                    0,
                    cmdFormat.pause,
                    false,
                    cmpl,
                    true
                )
            } else
                status = Status.Failed
        }
        return status
    }


    fun send(
        cmd: GenericCommands.CommandFormat, bank: String, op: Action, address: Int = 0,
        params: Array<out Any?>, cmpl: (ByteArray, Status) -> Unit
    ): Status {

        var status = Status.Success
        cmd.command!![opcLoc] =
            cmd.command!![opcLoc] and 0xF8.toByte()

        // Parameters go in before the action bits and group byte; this status alone decides
        // whether the command is queued.
        setInputParameters(op, bank, cmd, params).let{ status = it }

        // Only the low eight bits of address fit in byte 10.
        if (address != 0)
            cmd.command!![10] = address.toByte()

        // Direct commands get DirectGet or DirectSet and their group at offset 5; buffered
        // commands get the action as given and their group at offset 6.
        if (cmd.cmdType == CommandType.Direct) {
            val cmdOp = if (op == Action.Get) Action.DirectGet else Action.DirectSet
            cmd.command!![opcLoc] = cmd.command!![opcLoc] or cmdOp.act
            cmd.command!![gridLocDirect] = cmd.group
        } else {
            cmd.command!![opcLoc] =
                cmd.command!![opcLoc] or op.act
            cmd.command!![gridLocBuffered] = cmd.group
        }
        if (status == Status.Success) {
            send(cmd.command, 0, cmd.pause, false, cmpl, true)
        }
        return status
    }

    fun send(
        cmd: GenericCommands.CommandFormat, op: Action, cmpl: (ByteArray, Status) -> Unit
    ) {
        // The format is looked up in AppBank by group and id rather than in the active bootloader
        // bank; an unknown pair queues nothing and reports nothing.
        val cmdSet = getCommandSet("AppBank")
        val cmdFormat = cmdSet?.getGenFormat(cmd.group, cmd.id)
        if (cmdFormat != null) {
            cmdFormat.command = setSequenceNumber(cmdFormat.command!!)
            cmdFormat.command!![opcLoc] =
                cmdFormat.command!![opcLoc] and 0xF8.toByte()
            // add command to perform operation
            cmdFormat.command!![opcLoc] =
                cmdFormat.command!![opcLoc] or op.act
            send(
                (cmdFormat.command)!!,
                0,
                cmd.pause,
                false,
                cmpl,
                true
            )
        }
    }

    fun setInputParameters(
        action: Action,
        opcode: GenericCommands.CommandFormat,
        params: Array<out Any?>
    ): Status {
        return Status.Success
    }

    fun setInputParameters(
        action: Action, bank: String,
        opcode: GenericCommands.CommandFormat,
        params: Array<out Any?>
    ): Status {

        // The format is fetched again from bank by group and id, and the parameters are written
        // into that fetched format's command array.
        val cmdSet = getCommandSet(bank)
        val cmdFormat = cmdSet?.getGenFormat(opcode.group, opcode.id)
        // A missing format, or a missing get or set parameter format for the action, throws
        // NullPointerException instead of returning a status.
        val pfmt: GenericCommands.ParamFormat? = if (action == Action.Get) {
            cmdFormat?.getFormat
                ?: throw NullPointerException()
        } else {
            cmdFormat?.setFormat
                ?: throw NullPointerException()
        }

        val format = pfmt!!.inputFormat
        // Buffered commands take parameters from offset 12, direct ones from lengthLoc, which is
        // offset 8.
        var inLoc = 12
        if (cmdFormat != null && format != null) {
            if (cmdFormat.cmdType == CommandType.Direct)
                inLoc = lengthLoc
            val paramCount = params.size
            // Extra parameters beyond the format's length are ignored.
            if (paramCount < format.size) {
                Log(
                    "d", "SM:",
                    "input doesn't match required format: input: " + params.size + " reqd: " + format.size
                )
                return Status.InputError
            }
            var shift = 0
            // Each type advances inLoc by its width; e.g. a direct [Byte, UInt32] format fills
            // byte 8, then bytes 9..12. A parameter of the wrong runtime type throws
            // ClassCastException.
            for (ptype in format) {
                shift++
                when (ptype) {
                    ParamType.Bool -> {
                        val p = params[shift - 1]
                        val param = if (p as Boolean) 0x01.toByte() else 0x00.toByte()
                        cmdFormat.command =
                            replaceSubRange(
                                cmdFormat.command!!,
                                byteArrayOf(param),
                                inLoc,
                                inLoc + 1
                            )
                        inLoc++
                    }

                    ParamType.Byte -> {
                        val param = params[shift - 1] as Byte
                        cmdFormat.command =
                            replaceSubRange(cmdFormat.command!!, byteArrayOf(param), inLoc, inLoc + 1)
                        inLoc++
                    }

                    ParamType.Byte2, ParamType.Int16 -> {
                        val param = params[shift - 1] as Short
                        cmdFormat.command =
                            replaceSubRange(
                                cmdFormat.command!!,
                                jutils.short2ByteArray(param),
                                inLoc,
                                inLoc + 2
                            )
                        inLoc += 2
                    }

                    ParamType.Byte4,
                    ParamType.UInt32 -> {
                        val param = params[shift - 1] as Int
                        cmdFormat.command =
                            replaceSubRange(
                                cmdFormat.command!!,
                                jutils.int2ByteArray(param),
                                inLoc,
                                inLoc + 4
                            )
                        inLoc += 4
                    }

                    ParamType.Int32 -> {
                        val param = params[shift - 1] as Int
                        cmdFormat.command =
                            replaceSubRange(
                                cmdFormat.command!!,
                                jutils.int2ByteArray(param),
                                inLoc,
                                inLoc + 4
                            )
                        inLoc += 4
                    }

                    ParamType.Float -> {
                        var param = 0.0f
                        // Double and Float values are accepted; any other value writes 0.0f.
                        if (params[shift - 1] is Double)
                            param = (params[shift - 1] as Double).toFloat()
                        else if (params[shift - 1] is Float)
                            param = (params[shift - 1] as Float)
                        cmdFormat.command =
                            replaceSubRange(
                                cmdFormat.command!!,
                                jutils.float2ByteArray(
                                    param
                                ), inLoc, inLoc + 4
                            )
                        inLoc += 4
                    }
                    else -> {
                    }
                }
            }
            return Status.Success
        }
        return Status.Failed
    }

    fun setUsbVendors(vid: IntArray) {
        usbController.setUsbVendors(vid)
    }

    fun send(opcodes: Array<commandElement>) {
        for (cmd in opcodes) {
            val action = cmd.action

            val command = cmd.opcode
            // An opcode name missing from the active bank makes cmdFormat null and the !! below
            // throw, leaving the elements already queued in place and the rest unsent.
            val cmdSet = getCommandSet(state.activeBtldr)
            val cmdFormat =
                cmdSet?.getGenFormat(command)

            // A FlashWrite element does not become a command of its own; it queues the erase and
            // write entries prepared by setup, with the element's post handler as the final write
            // completion.
            if (command == "FlashWrite") {
                sendFlashUpdate(cmd.post)
                continue
            }

            val direct = (cmdFormat!!.cmdType == CommandType.Direct)
            val preemptible = cmdFormat.preemptible
            val pause = cmdFormat.pause

            // tmpCmd is the format's own array, so the opcode edits land in place.
            var tmpCmd: ByteArray? = setSequenceNumber(cmdFormat.command!!)
            // clear the low bits of Operation
            tmpCmd!![opcLoc] = (tmpCmd!![opcLoc] and 0xF8.toByte())
            if (direct) {
                // add command to perform operation
                val cmdOp = if (action == Action.Get) Action.DirectGet else Action.DirectSet
                tmpCmd[opcLoc] = tmpCmd!![opcLoc] or cmdOp.act
            } else {
                // add command to perform operation
                tmpCmd[opcLoc] = tmpCmd!![opcLoc] or action.act
            }

            // preprocess command like Flash Write to fill in the parameters
            tmpCmd = cmd.pre(tmpCmd)

            // Because the opcode edits went into that same array, the fallback command still
            // carries the action bits.
            if (tmpCmd == null) {
                Log(
                    "d", "SM:",
                    "\u274C Error occured pre-setting command, continuing with old command"
                )
                tmpCmd = cmdFormat!!.command
            }
            // Queued with exec false so the whole batch is in place before the single
            // executeTaskBuffer call after the loop.
            send(
                tmpCmd!!,
                0, pause, preemptible, cmd.post, false
            )
        }

        Log("d", "TaskBuffer: ", " Count: " + taskBuffer.size)
        executeTaskBuffer()
    }

    fun send(
        opcode: String, op: Action,
        input: Array<out Any?>,
        addr: Int = 0,
        cmpl: (ByteArray, Status) -> Unit
    ): Status {

        var status = Status.Failed
        val bank = state.activeBtldr
        var cmdSet = getCommandSet(bank)
        val cmdFormat = cmdSet?.getGenFormat(opcode)
        // An opcode missing from the active bank returns Failed without queuing anything.
        if (cmdFormat != null) {
            status = send(cmdFormat, bank, op, addr, input, cmpl)
        }
        return status
    }

    fun sendFlashUpdate(
        writeCompletion: (ByteArray, Status) -> Unit
    ) {
        // Both entries must have been prepared by setup; otherwise nothing is queued and
        // writeCompletion is not stored.
        if (flashEraseCmd == null || imageUpdateCmd == null) {
            return
        }
        // Erase is appended before write, so the write entry reaches the head only after
        // handleFlashErase removes the erase entry. Nothing is sent here; the caller runs
        // executeTaskBuffer.
        taskQ.lock()
        taskBuffer.add(flashEraseCmd!!)
        taskBuffer.add(imageUpdateCmd!!)
        taskQ.unlock()
        // Replaces the completion stored by setupImageData.
        flashWriteCompletion = writeCompletion

    }

    /**
     * Splits the low 24 bits of currentImage's version into three bytes, highest first; e.g.
     * 0x010203 gives 1, 2, 3. All three stay zero when no image is set.
     */
    fun getVersions(version: Int): versions {
        var small: Byte = 0
        var mid: Byte = 0
        var big: Byte = 0

        if (currentImage != null) {
            big = ((currentImage!!.version and 0xFF0000) shr 16).toByte()
            mid = ((currentImage!!.version and 0x00FF00) shr 8).toByte()
            small = ((currentImage!!.version and 0x0000FF)).toByte()
        }

        return versions(big, mid, small)
    }

    /**
     * Writes address into offsets 4..7 and replaces the whole opcode byte with the top bit plus
     * Set.
     */
    fun setupImageInfo(cmd: ByteArray, address: Int): ByteArray {
        var cmd = cmd
        cmd =
            replaceSubRange(cmd, jutils.int2ByteArray(address), addressLoc - 2, addressLoc + 2)
        cmd[opcLoc] =
            (buffered or Action.Set.act)
        return cmd
    }

    /**
     * Must run before a send that carries a FlashWrite element. Only the AV35xxBtLdr bootloader
     * builds its erase entry through setupEraseData, other banks go to setupSDHMEraseData, and
     * nothing is built when the bank lacks FlashErase or FlashWrite.
     */
    fun setup(
        image: ImageMetadata, eraseCompl: ((ByteArray, Status) -> Unit),
        writeCompl: ((ByteArray, Status) -> Unit)
    ) {
        var cmdSet = getCommandSet(state.activeBtldr)
        var eraseCommand = cmdSet?.getGenFormat("FlashErase")
        var updateCmd = getCommandSet(state.activeBtldr)?.getGenFormat("FlashWrite")


        if (eraseCommand != null && updateCmd != null) {
            if (state.activeBtldr == "AV35xxBtLdr") {
                setupEraseData(eraseCommand, image, eraseCompl)
            } else {
                setupSDHMEraseData(eraseCommand, image, eraseCompl)
            }
            setupImageData(updateCmd, image, writeCompl)
        }

    }

    fun setupSDHMEraseData(
        cmd: GenericCommands.CommandFormat, image: ImageMetadata,
        completion: (ByteArray, Status) -> Unit
    ) {
    }

    /**
     * Started by setupEraseData; closed on write completion, abort, disconnect or deinit.
     */
    private var progressThread: ProgressReportThread? = null

    fun setupEraseData(
        cmd: GenericCommands.CommandFormat, image: ImageMetadata,
        completion: (ByteArray, Status) -> Unit
    ) {

        // This calls android.util.Log directly, so it logs even when state.debug is off.
        Log.v("SESSION", "SetupEarse Data")

        // A null image leaves the previous erase entry and progress thread as they were.
        if (image.image == null) {
            return
        }
        // The progress thread starts here, before any write, and keeps polling until it is closed.
        progressThread = ProgressReportThread()
        progressThread?.start()
        flashEraseCmd = TaskBufferFormat(
            { data, status -> handleFlashErase(data, status) },
            cmd.command!!,
            cmd.pause
        )
        // preempt lets ordinary sends made later go ahead of the erase entry in the queue.
        flashEraseCmd!!.preempt = true

        flashEraseCmd!!.data = TaskDataFormat()
        flashEraseCmd!!.data?.size = image.image!!.size
        flashEraseCmd!!.data?.imageData = image
        //leastCount
        flashEraseCmd!!.data?.leastCount = (flashEraseCmd!!.data?.size!! / 100) / state.chunkSize.d
        // Erase advances in size4K steps whatever the transport's chunk size is.
        flashEraseCmd!!.data?.chunk = MemoryLayout.size4K.d

        // The whole opcode byte is replaced with DirectSet.
        flashEraseCmd!!.command!![opcLoc] = (Action.DirectSet.act)
        // The page is the address shifted right by 12, e.g. 0x20000 gives 0x20; it is written at
        // offsets 8..11.
        val page: Int = (image.address shr 12)
        flashEraseCmd!!.command = replaceSubRange(
            flashEraseCmd!!.command!!,
            jutils.int2ByteArray(page),
            8,
            12
        )
        flashEraseCmd!!.data?.dataPtr = 0
        flashEraseCmd!!.data?.address = image.address
        flashEraseCmd!!.data?.data = image.image
        // size now counts the bytes past the first page; an image of one page or less leaves 0, so
        // the first acknowledgement ends the erase.
        flashEraseCmd!!.data?.size =
                flashEraseCmd!!.data?.size!! - if (flashEraseCmd!!.data?.size!! < flashEraseCmd!!.data?.chunk!!)
                    flashEraseCmd!!.data?.size!! else flashEraseCmd!!.data?.chunk!!
        flashEraseCmd!!.command = setSequenceNumber(flashEraseCmd!!.command!!)

        flashEraseCompletion = { data, status -> completion(data, status) }
        Log("d", "SESS: ", "---- SETUP: FlashErase Cmd - Done ---- ")
    }

    fun setupImageData(
        cmd: GenericCommands.CommandFormat, image: ImageMetadata,
        completion: (ByteArray, Status) -> Unit
    ) {


        // On USB the command gets 128 zero bytes appended, the chunk size in state switches to
        // size256B, and that size is written at offsets 8..11.
        if (state.transport == Transport.Usb) {
            val paddingData = ByteArray(128)
            cmd.command = cmd.command!! + paddingData
            state.chunkSize = MemoryLayout.size256B
            cmd.command =
                replaceSubRange(cmd.command!!, jutils.int2ByteArray(MemoryLayout.size256B.d), lengthLoc, lengthLoc + 4)
        }

        // The entry is built even when the image is null, but its data and offsets are filled in
        // only when an image exists.
        imageUpdateCmd = TaskBufferFormat(
            ({data, status -> handleFlashWrite(data, status) }),
            cmd.command!!,
            cmd.pause
        )
        if (image.image != null && imageUpdateCmd != null) {

            // preempt keeps ordinary commands ahead of the write entry, as for the erase entry.
            imageUpdateCmd!!.preempt = true
            local = Local()
            imageUpdateCmd!!.data = TaskDataFormat()
            imageUpdateCmd!!.data?.size = image.image!!.size
            imageUpdateCmd!!.data?.imageData = image
            // progress every 1% of size bytes, at least every packet
            val leastCount =
                    (imageUpdateCmd!!.data!!.size / 100).toFloat() / state.chunkSize.d + 0.5
            // e.g. 512000 bytes in 256-byte chunks: 5120/256 + 0.5 = 20.5, truncated to 20; 10000
            // bytes give 0.39 + 0.5, truncated to 0 and raised to 1.
            imageUpdateCmd!!.data?.leastCount = (if (leastCount.toInt() == 0) 1.0 else leastCount).toInt()
            // Integer division, so a partial last chunk is not counted: 600 bytes in 256-byte
            // chunks give 2.
            imageUpdateCmd!!.data?.totalPackets = (imageUpdateCmd!!.data!!.size / state.chunkSize.d)

            imageUpdateCmd!!.data?.chunk = state.chunkSize.d
            imageUpdateCmd!!.command!![opcLoc] = (bufferedBit.toByte() or Action.Set.act)
            // The command id takes the top byte and the flash address the bytes below it, written
            // at offsets 4..7.
            var address = (cmd.id shl 24) or image.address
            imageUpdateCmd!!.command = replaceSubRange(
                imageUpdateCmd!!.command!!,
                jutils.int2ByteArray(address),
                4,
                8
            )
            var length = (bufferedDataLoc + imageUpdateCmd!!.data!!.chunk)
            // An image shorter than one chunk is padded with zeros to the chunk.
            val data: ByteArray? = Arrays.copyOfRange(image.image!!, 0, imageUpdateCmd!!.data!!.chunk)
            imageUpdateCmd!!.command = replaceSubRange(
                imageUpdateCmd!!.command!!,
                data!!,
                bufferedDataLoc,
                length
            )
            imageUpdateCmd!!.data?.dataPtr = 0
            imageUpdateCmd!!.data?.address = image.address
            imageUpdateCmd!!.data?.data = image.image
            // size then counts the bytes after the first chunk; e.g. 600 bytes in 256-byte chunks
            // leave 344, and the image goes out as three packets: 0..255, 256..511 and 512..767
            // zero-padded.
            imageUpdateCmd!!.data?.size = imageUpdateCmd!!.data!!.size -
                    if (imageUpdateCmd!!.data?.size!! < imageUpdateCmd!!.data?.chunk!!) imageUpdateCmd!!.data?.size!!
                    else imageUpdateCmd!!.data?.chunk!!
            imageUpdateCmd!!.command = setSequenceNumber(imageUpdateCmd!!.command!!)
            flashWriteCompletion = { data, status -> completion(data, status) }
            // currentImage is what the commit builders read later.
            currentImage = image
            Log("d", "SESS: ", "---- SETUP: FlashImage Update - Done ---)")
        }
    }


    // Flash Erase Handler
    fun handleFlashErase(data: ByteArray, status: Status) {

        // The reply is matched back to its entry by pid byte; a reply matching no entry is
        // ignored.
        var idx: Int = getTaskIndex(data)
        if (idx == -1) {
            Log("d", "FlashErase ", "Index not found")
            return
        }
        val tb = taskBuffer[idx]

        val tdata = tb.data
        try {
            // Clearing active lets the executeTaskBuffer call that follows this completion resend
            // or advance the entry.
            tb.active = false // ok to check new commands,
            if (status != Status.Success) {
                // With retries left the entry is resent unchanged, since cmdSucceeded kept it
                // queued because it carries data.
                if (tb.retryCount != 0) {
                    tb.retryCount--
                    return
                }
                // Removes the head entry, together with any directly following entries of the same
                // nonzero group.
                cancelCurrentCommand()
                // the write entry queued behind must not write onto unerased flash
                taskQ.lock()
                taskBuffer.remove(imageUpdateCmd)
                taskQ.unlock()
                delegate?.sessionStatusEvent(
                    FrmWrkStatusEvent.AbortUpdateImageErase,
                    "Flash Erase Failed")
                progressThread?.close()
                return
            }
            // size reaches zero only after the last page has been sent, so this branch runs on the
            // reply to that last page.
            if (tdata!!.size <= 0) {
                taskQ.lock()
                taskBuffer.removeAt(idx)
                taskQ.unlock()
                Log("d", "SESS: ", "--->>> End Erase, Begin Flash Write")
                delegate?.sessionStatusEvent(
                    FrmWrkStatusEvent.Message,
                    "Done Flash Erase"
                )
                flashEraseCompletion?.let { it(data, Status.Success) }
                return
            }
            // move the command on to the next page
            tdata.address = tdata.address + tdata.chunk
            // page follows the new address shifted right by 12, e.g. 0x21000 gives 0x21.
            val page: Int = tdata.address shr 12
            tb.command = replaceSubRange(
                tb.command!!,
                jutils.int2ByteArray(page),
                8,
                12
            )
            tb.command = setSequenceNumber(tb.command!!)
            // size is clamped at zero, so a short final page still ends the loop on its reply.
            if (tdata.size > tdata.chunk)
                tdata.size = tdata.size - tdata.chunk
            else
                tdata.size = 0

        } catch (e: Exception) {
            // After an exception the progress thread stops, but the erase entry stays in the
            // queue.
            Log("d", "-", "exception on Received Flash Erase: " + e.localizedMessage)
            progressThread?.close()
        }
    }

    // Flash Write
    fun handleFlashWrite(data: ByteArray, status: Status){

        var idx = getTaskIndex(data)
        if(idx == -1){
            Log("d","FlashWrite ", "Index not found")
            return
        }
        val tb = taskBuffer[idx]
        val tdata = tb.data
        // As for erase, clearing active lets the following executeTaskBuffer resend or advance
        // this entry.
        tb.active = false // ok to check new commands,

        if(status != Status.Success) {
            if(tb.retryCount != 0){
                tb.retryCount--
                return
            }
            // Removes the write entry from the head and aborts the update; the erase has already
            // finished by this point.
            cancelCurrentCommand()
            progressThread?.close()
            delegate?.sessionStatusEvent(
                FrmWrkStatusEvent.AbortUpdateImageWrite,
                "Flash Write Failed")
            return
        }
        // size is zero only once the last chunk has been sent, so this branch runs on that chunk's
        // reply.
        if(tdata!!.size <= 0){
            // done processing
            taskQ.lock()
            taskBuffer.removeAt(idx)
            taskQ.unlock()
            Log("d","SESS:", "--->>> End Flash Write")
            progressThread?.close()
            delegate?.sessionStatusEvent(
                FrmWrkStatusEvent.Message,
                "Done Flash Write")
            flashProgress = 0
            flashWriteCompletion?.let { it(data,Status.Success) }
            return
        }
        // Every checkCRC acknowledged chunks a verify command is queued ahead of the next chunk;
        // it runs before dataPtr moves, so it covers the block ending with the chunk just
        // acknowledged.
        tdata.crcCounter += 1
        if(tdata.crcCounter == checkCRC){
            tdata.crcCounter = 0
            verifyCRC(tb)
        }
        // address and dataPtr advance together by one chunk, and the address word is rebuilt with
        // the FlashWrite opcode in its top byte.
        tdata.address = tdata.address + tdata.chunk
        tb.command = replaceSubRange(tb.command!!, jutils.int2ByteArray(local!!.pid or tdata.address), 4, 8)
        tdata.dataPtr = tdata.dataPtr + tdata.chunk
        var length = bufferedDataLoc + tdata.chunk
        // The next chunk is taken after dataPtr advances. When the image size is not a multiple of
        // chunk, the last chunk is padded with zeros.
        val data: ByteArray? = Arrays.copyOfRange(tdata.data!!, tdata.dataPtr, tdata.dataPtr + tdata.chunk )
        tb.command = replaceSubRange(tb.command!!, data!!, bufferedDataLoc, length)
        tb.command = setSequenceNumber(tb.command!!)
        tdata.currentCount += 1
        // A progress step is recorded every leastCount chunks.
        if(tdata.currentCount == tdata.leastCount){
            tdata.currentCount = 0
            val progress = ++flashProgress
            // e.g. totalPackets 2000 and leastCount 20: the first step gives 1 * 20 * 100 / 2000 +
            // 0.5 = 1.5, reported as 1.
            var newProgress = (((progress * tdata.leastCount).toFloat() * 100) / tdata.totalPackets ) + 0.5
            synchronized(progressLock){
                percentWritten.add(newProgress.toInt())
            }
        }
        // Clamped at zero, so a partial last chunk still ends the loop on the next reply.
        if(tdata.size >= tdata.chunk){
            tdata.size = tdata.size - tdata.chunk
        }
        else{
            tdata.size = 0
        }
    }

    /**
     * Queues a FlashVerify command carrying a locally computed CRC of the last full block; without
     * a FlashVerify format in the active bank no check is queued.
     */
    fun verifyCRC(cmd: TaskBufferFormat) {

        val data = cmd.data!!
        // offset is the part of the block before the current chunk: a block of k chunks of size c
        // gives (k - 1)c.
        val offset = MemoryLayout.size4K.d - state.chunkSize.d

        // we have to compute the CRC32 on this end as well for the verify command
        val crc = computeCRC(data.data!!, data.dataPtr - offset, data.dataPtr + state.chunkSize.d)
        val cmdSet = getCommandSet(state.activeBtldr)
        val crcCmd = cmdSet?.getGenFormat("FlashVerify")
        if (crcCmd != null) {
            val taskBufferFormat = TaskBufferFormat(
                ({ data2: ByteArray, status: Status ->
                    handleCRCResponse(data2, status)
                }),
                crcCmd.command!!,
                false
            )

            var address: Int = crcCmd.id shl 24
            // The verify address is the block's start, address minus offset, with the FlashVerify
            // id in the top byte; the CRC goes at offsets 12..15.
            address = address or (data.address - offset)
            taskBufferFormat.command = replaceSubRange(
                taskBufferFormat.command!!,
                jutils.int2ByteArray(address),
                4, 8
            )
            taskBufferFormat.command =
                replaceSubRange(
                    taskBufferFormat.command!!,
                    jutils.int2ByteArray(crc),
                    12, 16
                )
            taskBufferFormat.command!![opcLoc] = taskBufferFormat.command!![opcLoc] or 0x02
            taskBufferFormat.command = setSequenceNumber(taskBufferFormat.command!!)

            taskQ.lock()
            // Index 0 puts the verify ahead of the write entry, so executeTaskBuffer sends it
            // before the next chunk.
            taskBuffer.add(0, taskBufferFormat)
            taskQ.unlock()
        }
    }

    fun handleCRCResponse(result: ByteArray, status: Status) {
        // Only a failure has an effect. By then cmdSucceeded has dropped the verify entry, so the
        // cancel removes the entry now at the head, which is the write entry when the verify was
        // queued at index 0.
        if (status != Status.Success) {
            cancelCurrentCommand()
            progressThread?.close()
            delegate?.sessionStatusEvent(
                FrmWrkStatusEvent.AbortUpdateImageCRC,
                "CRC Check Failed"
            )
        }
    }

    /**
     * CRC over data[start, end), with -1 passed as the first argument to calcCrc.buffer; the Long
     * result is truncated to Int.
     */
    fun computeCRC(data: ByteArray, start: Int, end: Int): Int {
        val composite = data.copyOfRange(start, end)
        val size: Int = composite.size
        return calcCrc.buffer(-1, composite, size.toLong()).toInt()
    }

    fun cancelCurrentCommand() {
        taskQ.lock()
        if (taskBuffer.isNotEmpty()) {
            // Removes the head; when its group is nonzero, following entries of the same group go
            // too, up to the first different group. e.g. groups [3, 3, 3, 0] leave [0].
            val currGroup = taskBuffer.removeAt(0).group
            if (currGroup != (0).toByte()) {
                for (t in 0..(taskBuffer.size - 1)) {
                    if (currGroup == taskBuffer.first().group)
                        taskBuffer.removeAt(0)
                    else
                        break
                }
            }
        }
        taskQ.unlock()
    }


    /**
     * Commit that reports the image's real page count; invalidateFlash builds the same command
     * with a page count of zero.
     */
    fun setupFlashCommit(cmd: ByteArray): ByteArray? {

        return flashCommitSetup(cmd, false)
    }

    fun flashCommitSetup(cmd: ByteArray, invalidate: Boolean): ByteArray? {
        var length: Int? = 0

        // Without an image there is nothing to commit, and null is returned.
        if (currentImage == null) {
            Log("d", "SM:", "---- No Image exists to Commit ----")
            return null
        }
        var cmdData: ByteArray? = null
        // The FlashCommit opcode sits in the top byte and the image address below it, written at
        // offsets 4..7.
        var address =
            (AV35xxBtldrCommands["FlashCommit"]!!.toInt() shl 24) or currentImage!!.address
        cmdData = replaceSubRange(cmd, jutils.int2ByteArray(address), addressLoc - 2, addressLoc + 2)
        cmdData[opcLoc] = (bufferedBit.toByte() or Action.Set.act)

        cmdData = setSequenceNumber(cmdData)

        val version = getVersions(currentImage!!.version)
        // append image type, image size in 4K pages and version
        length = currentImage?.image?.size
        // Without image bytes the trailer is skipped, and offsets 12..16 keep what the command
        // already held.
        if(length != null) {
            val imageType = currentImage!!.imageType.v
            // Image type in the low bits, fwRunSet shifted into the high nibble.
            val imageTypeAndSet = (imageType.toInt() or (state.fwRunSet.toInt() shl 4)).toByte()
            // Size in 4096-byte pages, capped at 0xFF, or 0 when invalidating; e.g. 0x30000 bytes
            // give 0x30 and 0x200000 bytes give 0xFF.
            var imageSize: Int = length!! shr 12
            if (invalidate)
                imageSize = 0
            if(imageSize>0xFF) {
                imageSize = 0xFF

            }
            // Five bytes at offsets 12..16: type and set, page count, then the version bytes from
            // highest to lowest.
            cmdData = replaceSubRange(
                cmdData,
                byteArrayOf(
                    imageTypeAndSet,
                    imageSize.toByte(),
                    version.component1(),
                    version.component2(),
                    version.component3()
                ),12,17
            )
        }
        return cmdData
    }

    fun flashCommitResponse(data: ByteArray, status: Status) {
        delegate?.sessionStatusEvent(
            FrmWrkStatusEvent.ImageCommit,
            status
        )
    }

    /**
     * Clears both image records, so flashCommitSetup returns null until setupImageData runs again.
     */
    fun commitConfigResponse(data: ByteArray, status: Status) {
        currentImage = null
        interruptedImage = null
        Log("d", "SM:", "🔵 --- commit completed, setting currentImage to nil")
        delegate?.sessionStatusEvent(
            FrmWrkStatusEvent.CommitConfig,
            status
        )
    }

    fun invalidateFlash(cmd: ByteArray): ByteArray? {
        return flashCommitSetup(cmd, true)
    }

    /**
     * Commit with only the FlashCommit opcode in the address word and five zero bytes at offsets
     * 12..16; currentImage is not read.
     */
    fun setupNullFlashCommit(cmd: ByteArray): ByteArray {
        val address = (AV35xxBtldrCommands["FlashCommit"]!!.toInt() shl 24)
        var cmdData = replaceSubRange(cmd, jutils.int2ByteArray(address), addressLoc - 2, addressLoc + 2)
        cmdData[opcLoc] = (bufferedBit.toByte() or Action.Set.act)
        cmdData = setSequenceNumber(cmdData)
        cmdData = replaceSubRange(cmdData, byteArrayOf(0,0,0,0,0), 12, 17)
        return cmdData
    }

    /**
     * Reports CommitConfig as Success whatever status the reply carried.
     */
    fun flashNullCommitResponse(data: ByteArray, status: Status) {
        delegate?.sessionStatusEvent(
            FrmWrkStatusEvent.CommitConfig,
            Status.Success
        )
    }

    /**
     * After this, sendFlashUpdate queues nothing until setup runs again; currentImage is kept for
     * the commit.
     */
    fun releaseImageData() {
            imageUpdateCmd = null
            flashEraseCmd = null
            flashWriteCompletion = null
            flashEraseCompletion = null
    }


    /**
     * Checks the reply against the head entry, not the entry getTaskIndex matched: bytes 0..2 and
     * 5..7 must equal the head command's. An empty buffer gives false.
     */
    private fun validResponse(response: ByteArray): Boolean {
        var checkBuffer = false

        taskQ.lock()
        if (taskBuffer.isEmpty()) {
            taskQ.unlock()
            return false
        }

        var cmd = taskBuffer.first().command

        taskQ.unlock()

        var op = Arrays.copyOfRange(response, 0, 3)
        var op2 = Arrays.copyOfRange(cmd, 0, 3)
        var pid = Arrays.copyOfRange(response, 5, 8)
        var pid2 = Arrays.copyOfRange(cmd, 5, 8)

        if (Arrays.equals(
                op,
                op2
            ) && Arrays.equals(pid, pid2)
        )
            checkBuffer = true
        else {
            Log("d", "SM:", "Not a valid response")
        }
        return checkBuffer
    }

    /**
     * Any code outside 0..8 maps to Failed, so cmdSucceeded retries or fails it like an explicit
     * failure.
     */
    fun getCmdResponseType(r: Byte): CmdResponse {
        when (r) {
            0x00.toByte() -> return CmdResponse.Successful
            0x01.toByte() -> return CmdResponse.Failed
            0x02.toByte() -> return CmdResponse.Pending
            0x03.toByte() -> return CmdResponse.NotFound
            0x04.toByte() -> return CmdResponse.NotSupported
            0x05.toByte() -> return CmdResponse.ExceedingLimits
            0x06.toByte() -> return CmdResponse.NotReady
            0x07.toByte() -> return CmdResponse.CommFailure
            0x08.toByte() -> return CmdResponse.Retry
            else -> return CmdResponse.Failed
        }

    }

    private fun cmdSucceeded(response: ByteArray, index: Int): checkCmdResponse {
        var ret = checkCmdResponse(true, CmdResponse.Successful)
        taskQ.lock()
        if (taskBuffer.isNotEmpty()) {
            // remove command from taskBuffer and return data to initiator
            var c = taskBuffer.removeAt(index)
            Log("e","SM:[" + Thread.currentThread() + "]", "Removing Command 1")
            var cmdResult: CmdResponse = getCmdResponseType(response.get(resultLoc))
            // The entry has already been taken out; it is put back only in the cases below, all
            // while taskQ is still held.
            when (cmdResult) {

                CmdResponse.Successful -> {
                    // A flash entry goes back at the same index so its completion can load the
                    // next chunk; its active flag stays set until that completion clears it.
                    if (c.data != null) {
                        taskBuffer.add(
                            index,
                            c
                        ) // added back when some data(subsequent packets) is left
                    }
                }

                CmdResponse.Failed -> {
                    // With retries left the entry is queued again as it was, with active cleared.
                    // ok stays true and the result is Retry, so accessoryDataReceived calls no
                    // completion and only runs executeTaskBuffer.
                    if (c.retryCount > 0) {
                        c.retryCount--
                        c.active = false
                        c.command = setSequenceNumber(c.command!!)
                        taskBuffer.add(index, c)
                        ret.result = CmdResponse.Retry
                    } else {
                        Log("d","SM:", "Command Failed")
                        ret.ok = false
                        ret.result = CmdResponse.Failed
                    }
                }

                // NotSupported keeps ok true; accessoryDataReceived then passes
                // Status.NotSupported to the completion.
                CmdResponse.NotSupported -> {
                    Log("d","SM:", "Command Not Supported")
                    ret.result = CmdResponse.NotSupported
                }

                CmdResponse.Pending, CmdResponse.NotFound, CmdResponse.CommFailure -> {
                    Log("d","SM:", "Command failure: pending/notfound/comm.Fail")
                    ret.ok = false
                    ret.result = cmdResult
                }

                else -> {
                    // ExceedingLimits, NotReady and Retry codes land here and count as failures.
                    ret.ok = false
                    ret.result = cmdResult
                }
            }
            // A flash entry that did not succeed stays for its handler, which retries or aborts
            if (c.data != null && (!ret.ok || ret.result == CmdResponse.NotSupported))
                taskBuffer.add(index, c)
        }
        taskQ.unlock()
        Log("d", "TaskBuffer: ", "Count: " + taskBuffer.size)
        return ret
    }

    fun translateDirectFormat(inData: ByteArray, downstream: Boolean): ByteArray {
        // Applies only when the buffered bit of byte 2 is clear and byte 1 equals 0x43; any other
        // array is returned as the same object.
        if (((inData[2].toInt() and bufferedBit) == 0) && (inData[1] == 0x43.toByte())) {
            // we only need to switch the pid and group for a direct variable
            var data = inData.copyOf(inData.size)
            // this needs to be identical between upstream and downstream
            if (downstream) {
                // Downstream moves bytes 4 and 5 to 7 and 6 and zeros 4 and 5: 4 = 0x11, 5 = 0x22
                // becomes 6 = 0x22, 7 = 0x11. Upstream undoes this, so a round trip restores 4 and
                // 5 but leaves 6 and 7 zero.
                data.set(6, inData[5])
                data.set(7, inData[4])
                data.set(4, 0)
                data.set(5, 0)
            } else {
                data.set(4, inData[7])
                data.set(5, inData[6])
                data.set(6, 0)
                data.set(7, 0)
            }
            return data
        }
        return inData
    }


    fun accessoryDataReceived(inData: ByteArray, isPush: Boolean) {
        // loop through and see if task buffer has a matching index
        Log("d", "SM:", "Response Received: isPush:$isPush")
        // Only non-push data stops the reply timer.
        if (!isPush) {
            cmdTimer?.cancel();
        }

        // The pid is moved back to the direct layout before matching, so getTaskIndex and
        // validResponse compare against the command as it was queued.
        val data: ByteArray = translateDirectFormat(inData, false) // flip the pid

        var tb: TaskBufferFormat?
        try {
            var idx = getTaskIndex(data)

            if (idx != -1) {
                // tb is read before cmdSucceeded removes or re-inserts the entry, so the
                // completion runs on the entry that was matched.
                tb = taskBuffer[idx]
                // A reply whose pid matches an entry but not the head goes to pushHandler when
                // flagged as push; otherwise it is logged and dropped.
                if (validResponse(data)) {
                    val res = cmdSucceeded(data, idx)
                    if (res.ok) {
                        // Completions run after cmdSucceeded has released taskQ, so they may queue
                        // or cancel commands. A Retry result calls no completion, because the
                        // entry is already queued again.
                        if ((res.result == CmdResponse.Successful) ||
                            (res.result == CmdResponse.NotSupported)
                        ) {
                            var status = Status.Success
                            if (res.result == CmdResponse.NotSupported)
                                status = Status.NotSupported
                            tb.completion!!.invoke(data, status)
                        }
                        // fire off next, we may have command even when failed
                        executeTaskBuffer() // could have our next chunk to send
                    } else {
                        Log("d", "SM:", "valid command but result is:" + res.result)
                        // Failures reach the completion as Status.Failed; the flash handlers use
                        // this to retry or abort.
                        tb.completion!!.invoke(data, Status.Failed)
                        // fire off next, we may have command even when failed
                        executeTaskBuffer() // could have our next chunk to send

                    }
                } else if (isPush) {
                    pushHandler?.let { it(data, Status.Success, isPush) }
                } else {
                    Log("d", "SM:", "Not a valid response")
                }
            } else if (isPush) { // idx = -1 because there wasn't a task,therefore it's a push
                pushHandler?.let {
                    it(data, Status.Success, isPush) }
            }

        } catch (e: Exception) {
            // An exception in matching or in a completion still moves the queue on.
            Log("d", "SM", "exception on Received Data Worker thread: " + e.localizedMessage)
            executeTaskBuffer()
        }
    }

    /**
     * Drops all entries without calling their completions; a reply to a command already in flight
     * then finds no matching entry.
     */
    fun purgeTaskBuffer() {
        taskQ.lock()
        taskBuffer.clear()
        taskQ.unlock()
    }

    fun continueExecution() {
        taskQ.lock()
        if (!taskBuffer.isEmpty()) {
            // Only the head is unpaused; paused entries further back stay paused.
            taskBuffer.first().pause = false
            taskQ.unlock()
            executeTaskBuffer()
        }
        // Covers the empty-buffer path, where the lock taken above is still held by this thread.
        if (taskQ.isHeldByCurrentThread) {
            taskQ.unlock()
        }
    }

    /**
     * Replaces bytes 12..27 of the head command with newCmd; a newCmd that is not 16 bytes long
     * changes the command length by the difference. Nothing is sent here, so a later
     * executeTaskBuffer or continueExecution must follow.
     */
    fun updateTask(newCmd: ByteArray, resume: Boolean) {
        taskQ.lock()
        if (taskBuffer.isNotEmpty()) {
            taskBuffer.first().command = replaceSubRange(taskBuffer.first().command!!, newCmd, 12, 28)
            if (resume) {
                taskBuffer.first().pause = false
                Log("d", "SM:", "pause removed")
            }
        }
        taskQ.unlock()
    }

    /**
     * The timer only logs after 10 seconds; it neither resends nor fails the entry, and non-push
     * data cancels it.
     */
    fun startTimer() {
        cmdTimer = Timer()

        cmdTimer?.schedule(object : TimerTask() {
            override fun run() {
                Log(
                    "d",
                    "Timer ",
                    "Command timer hit!"
                )
            }

        }, 10000)

    }

    fun executeTaskBuffer() {
        var send: ByteArray? = null

        // Nothing is sent until setupAccessory has set the stack to Ready.
        state.access.lock()
        if (state.stack != Stack.Ready) {
            state.access.unlock()
            return
        }
        state.access.unlock()

        taskQ.lock()

        if (taskBuffer.isEmpty()) {
            taskQ.unlock()
            Log("d", "TaskBuffer: ", "Empty ... Ready for Commands")
            // An empty buffer reports TaskBufferReady each time this runs, including after every
            // last reply.
            delegate?.sessionAdminEvent(InternalAdminEvent.TaskBufferReady)
            return
        }

        val command = taskBuffer.first()
        // An active head means a reply is still awaited, so nothing more is sent.
        if (command.active) {
            Log("d", "TaskBuffer: ", "Busy")
            taskQ.unlock()
            return
        }
        // A paused head command is never marked active and never sent until continueExecution or
        // updateTask clears pause.
        if (command.pause) {
            taskQ.unlock()
            return
        }

        // Marked active while taskQ is held, so a concurrent call sees the head as busy.
        command.active = true

        send = command.command!!
        // getCommand reads the untranslated command; only the array actually sent is translated.
        var cmd: Int = getCommand(send)
        send = translateDirectFormat(command.command!!, true) // flip the pid
        var reply = true
        // A no-reply command clears the whole queue, the sent entry included, since no reply would
        // ever reach cmdSucceeded to remove it.
        if (noReplyCommands.contains(cmd)) {
            Log("v","SM: TaskBuffer: ", "No reply command, clearing taskbuffer, count:" + taskBuffer.size)
            taskBuffer.clear()
            reply = false
        } else
            startTimer()


        // The lock is released before the transport call, so a reply arriving on another thread
        // can take taskQ.
        taskQ.unlock()
        var s = String.format("0x%X", cmd)
        com.zentanex.audiomanager.Log("v", "SM => ", "Sending Command: $s")

        // When the transport reports failure the reply timer is cancelled.
        if (!send(send, reply)) {
            Log("d", "TaskBuffer: ", "SendCommand Failed")
            cmdTimer?.cancel()
        }
    }

    /**
     * Only the Bluetooth result is passed on; USB and BLE report true.
     */
    fun send(command: ByteArray, reply: Boolean): Boolean {
        when (state.transport) {
            Transport.Bluetooth -> return bluetoothController.send(command)
            Transport.Usb -> {
                // Overwrites byte 0 of the array passed in, which is the queued command itself
                // whenever translateDirectFormat returned it without copying.
                command[0] = 0x08
                usbController.sendCommand(command, reply)
                return true
            }
            Transport.Ble -> bleController.send(command)
            else -> {
            }
        }
        return true
    }

    /**
     * Writes nothing unless state.debug is set; the tag gets the current thread prefixed, and an
     * unknown level letter is ignored.
     */
    fun Log(c: String, s1: String, s2: String) {
        if (state.debug) {
            val prefixedTag = "[" + Thread.currentThread() + "] " + s1
            when (c) {
                "d" -> Log.d(prefixedTag, s2)
                "e" -> Log.e(prefixedTag, s2)
                "v" -> Log.v(prefixedTag, s2)
                "i" -> Log.i(prefixedTag, s2)
                "w" -> Log.w(prefixedTag, s2)
            }
        }
    }

    /**
     * Polls percentWritten without pausing and forwards each percentage to the delegate as a
     * Progress event, oldest first, until close is called; percentages still queued at that point
     * are not reported.
     */
    private inner class ProgressReportThread : Thread() {
        // Volatile, so the busy-wait below sees close() from another thread.
        @Volatile var mDone = false
        fun close() {
            mDone = true
        }
        override fun run() {
            while(!mDone) {
                // Only the removal is done under progressLock, matching the add in
                // handleFlashWrite.
                if(percentWritten.size > 0){
                    val newProg: Int
                    synchronized(progressLock){
                        newProg = percentWritten.removeAt(0)
                    }
                    delegate?.sessionStatusEvent(FrmWrkStatusEvent.Progress, newProg )
                }
            }
        }
    }
}
