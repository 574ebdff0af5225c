/*
 * Drives one headset through the audio-manager library. It connects over the Bluetooth headset
 * profile, tracks the connection state and the active app set, relays commands, and writes
 * firmware images. Library callbacks (admin events, status events, responses and push
 * notifications) arrive on the delegate methods and update the state flows or the current image
 * listener. A firmware update writes Persist, Parameters, Data and Firmware, in that order, into
 * the slot that is not running. Each image goes through sendUpdate, which suspends in awaitUpdate
 * until status events finalize or fail it. Afterwards the manager switches the app set. While
 * _isUpdating is set, stop and initAudioMgr refuse to run, and clearing the flag ends sendUpdate's
 * retry loop.
 */
package com.obvidor.immerse.immerse.zentanex.headset

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.Context
import com.zentanex.audiomanager.Action
import com.zentanex.audiomanager.AdminEvent
import com.zentanex.audiomanager.CommandType
import com.zentanex.audiomanager.ImageType
import com.zentanex.audiomanager.ParamType
import com.zentanex.audiomanager.Settings
import com.zentanex.audiomanager.Status
import com.zentanex.audiomanager.StatusEvent
import com.zentanex.audiomanager.Transport
import com.zentanex.audiomanager.audioManager
import com.zentanex.audiomanager.formatDefinition
import com.zentanex.audiomanager.responseResult
import com.obvidor.immerse.immerse.zentanex.firmware.convertVersionToHex
import com.obvidor.immerse.immerse.utils.FileDataSourceHelper
import com.obvidor.immerse.immerse.utils.getAssetsFileByte
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BroadcastChannel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.update
import timber.log.Timber

/**
 * Marks the app set as unknown until an FWInfo reply arrives; updateFirmwareSuspend refuses to run
 * while it holds.
 */
private const val NO_APP_SET = -1
private const val APP_SET_1 = 1
private const val APP_SET_0 = 0
/**
 * Position of the app set value in an FWInfo reply's parameter list, read by updateFWInfo.
 */
private const val APP_SET_INDEX = 3
private const val FW_INFO_COMMAND = "FWInfo"
private const val UPDATE_IMAGE_COMMAND = "UpdateImage"
private const val FIRMWARE_SET_0 = 0x48000
/**
 * Each params address sits 0x10000 below the firmware address of the same set.
 */
private const val PARAMS_SET_0 = FIRMWARE_SET_0 - 0x10000
private const val DATA_SET_0 = 0x10C000
private const val FIRMWARE_SET_1 = 0x22C000
private const val PARAMS_SET_1 = FIRMWARE_SET_1 - 0x10000
private const val DATA_SET_1 = 0x300000
/**
 * Number of images in an update; the sum of four 0–100 runs divided by this gives an overall
 * 0–100.
 */
private const val ALL_FILES_NUMBER = 4.0
private const val PERSIST = 0x28000
private const val AUTO_SHUT_DOWN_MIN = "AutoShutdownMinutes"
/**
 * Sent as AutoShutdownMinutes before any image is written.
 */
private const val NEVER_AUTO_SHUT_DOWN = 0
/**
 * Message of the IllegalStateException that stop and initAudioMgr throw while an update runs.
 */
private const val YOU_MUST_NOT_TOUCH_MANAGER_WHILE_UPDATE="Yo mustn't turn audio manager until update process is't finished!"
/**
 * Only a connected headset-profile device whose name equals this exactly is connected to.
 */
private const val DEVICE_NAME = "Audeze Penrose"

/**
 * The class's own scope runs on Dispatchers.Default with a SupervisorJob and is used only by logs,
 * so one failing log coroutine does not cancel the others.
 */
class HeadsetManagerImpl(private val appContext: Context, private val fileHelper: FileDataSourceHelper) :
    audioManager.AudioDeviceDelegate, HeadsetManager, CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default) {
    private val messageMutableState: MutableStateFlow<String> = MutableStateFlow("")
    override val messageState = messageMutableState
    /**
     * Set after initAudioMgr succeeds in connectBluetooth, and cleared by every
     * disconnectedStatus.
     */
    private var _isConnectionStarted = false

    /**
     * Starts as CONNECTING; connectedStatus and disconnectedStatus move it to CONNECTED or
     * FAILED_CONNECTION, and updateFirmwareSuspend requires CONNECTED.
     */
    private val connectedMutableState = MutableStateFlow(HeadsetManager.State.CONNECTING)
    override val connectedState: StateFlow<HeadsetManager.State> = connectedMutableState
    /**
     * Created on first use and kept for the life of this object; stop deinitialises it and
     * initAudioMgr reinitialises the same instance.
     */
    private val audioMgr: audioManager by lazy {
        audioManager().apply {
            setEnv(Settings.Show, true)
            setUsbVendors(intArrayOf(0x170D))
        }
    }

    // Replaced once an update has ended, see updateFirmwareSuspend.
    private var _fwProgress: BroadcastChannel<Int> = BroadcastChannel(1)
    /**
     * Each collection subscribes to whichever channel is current at that moment. A collector
     * started before an update ends therefore completes when that channel is closed, and must
     * collect again to follow the next update.
     */
    override val fwProgress: Flow<Int>
        get() = flow { emitAll(_fwProgress.openSubscription()) }
    override val isConnectionStarted
        get() = _isConnectionStarted

    /**
     * Never replaced or closed; each collector gets only the messages sent after it subscribes.
     */
    private val _errorMess: BroadcastChannel<String> = BroadcastChannel(1)
    override val errorMess: Flow<String>
        get() = flow { emitAll(_errorMess.openSubscription()) }


    private var _currentAppSet: Int = NO_APP_SET

    /**
     * Read and written from the update coroutine, the library callbacks and the Bluetooth
     * listener.
     */
    private val _isUpdating = AtomicBoolean(false)
    override val isUpdating: Boolean
        get() = _isUpdating.get()

    /**
     * Computed at construction, so a null result from getExternalFilesDir throws when the object
     * is created.
     */
    private val firmwareFilesDirectoryPath =
        appContext.getExternalFilesDir(null)!!.path + File.separator + AUDEZE_FIRMWARE_FOLDER


    override val sourceVersion: String
        get() {
            return audioMgr.accessoryStatus.firmwareRev
        }

    override val currentAppSet: Int
        get() = _currentAppSet

    /**
     * AccessoryAppeared here and DeviceList in receivedStatus both lead to the same Bluetooth
     * profile lookup.
     */
    override fun receivedAdminEvent(event: AdminEvent, parameters: Any?) {
        logs(" <receivedAdminEvent>  $event $parameters ")

        when (event) {
            AdminEvent.AccessoryAppeared -> {
                connectBluetoothAdapter()
            }
            AdminEvent.AccessoryReady -> {
                // The value read is discarded; the app set comes from the FWInfo reply handled in
                // receivedResponse or receivedPushNotification.
                audioMgr.FWInfo
            }
            AdminEvent.AccessoryDisconnected -> {
                // Clears any running update and cancels firmwareJob before reporting
                // FAILED_CONNECTION.
                forceFinishUpdateProcessing()
                disconnectedStatus()
            }
            else -> {
            }
        }
    }

    override fun receivedStatus(name: StatusEvent, value: Any) {
        // Progress events are not logged here; awaitUpdate's listener logs them selectively.
        if (name != StatusEvent.UpdateProgress) logs(" <receivedStatus>  $name $value")
        when (name) {
            StatusEvent.DeviceList -> {
                connectBluetoothAdapter()
            }
            StatusEvent.UpdateProgress -> {
                // Forwarded only while awaitUpdate has a listener installed; values that are not
                // Int are dropped.
                if (value is Int) imageUpdateListener?.onProgress(value)
            }
            StatusEvent.ImageUpdateFinalize -> {
                // A finalize that is not Success is reported under the ImageWriteError name, as
                // are the error events below, so the listener cannot tell these cases apart.
                if (value == Status.Success) imageUpdateListener?.onImageFinalize() else imageUpdateListener?.onImageUpdateFailed(
                    StatusEvent.ImageWriteError.name
                )
            }
            StatusEvent.ImageUpdateError, StatusEvent.PrepImageError, StatusEvent.ImageWriteError, StatusEvent.ImageUpdateInterrupted,
            StatusEvent.ImageVerifyError,
            -> {
                imageUpdateListener?.onImageUpdateFailed(StatusEvent.ImageWriteError.name)
            }
            else -> {}
        }
    }

    override fun receivedResponse(
        command: String,
        values: ArrayList<responseResult>,
        status: Status,
    ) {
        logs(" <receivedResponse>  <$command> $status \n{\n ${values.joinToString()} \n}\n")
        // Only FWInfo replies change state; every other response is just logged field by field.
        if (command == FW_INFO_COMMAND) {
            updateFWInfo(values)
        } else {
            for (value in values) logs("${value.name}:${value.value}")
        }
    }

    private fun updateFWInfo(values: ArrayList<responseResult>) {
        logs("<updateFWInfo> currentAppSet = ${values[APP_SET_INDEX].value as Int}")
        // Needs at least APP_SET_INDEX + 1 values with an Int at that index, or the indexing or
        // the cast throws. For example, a value of 0 makes later updates target the set 1
        // addresses.
        _currentAppSet = values[APP_SET_INDEX].value as Int
    }

    private fun initAudioMgr(activity: Activity, transportType: Transport) {
        // Throws IllegalStateException while an update runs, before any state changes.
        if (_isUpdating.get()) error(YOU_MUST_NOT_TOUCH_MANAGER_WHILE_UPDATE)
        connectedMutableState.value = HeadsetManager.State.CONNECTING
        // Ends any previous session before the same instance is configured again; stop's own
        // update check has already passed above.
        stop()
        audioMgr.apply {
            set(transportType)
            initManager(
                appContext = activity.applicationContext,
                activity = activity,
                delegate = this@HeadsetManagerImpl,
                commandDefinitions = activity.applicationContext.getAssetsFileByte("commands.json")
            )
            // BatteryLevel is defined only after initManager, once per (re)initialisation.
            batteryLevelDefine(this)
        }
    }

    override fun stop() {
        if (_isUpdating.get()) error(YOU_MUST_NOT_TOUCH_MANAGER_WHILE_UPDATE)
        logs(" <stop> ")
        try {
            // A failed deinit is logged and swallowed, so callers such as initAudioMgr carry on.
            audioMgr.deinitManager()
        } catch (e: Exception) {
            Timber.e("can't Stop Manager")
        }
    }

    /**
     * Registers a direct BatteryLevel command with one UInt32 parameter, both sent and returned,
     * for builds from versionMinBuild 0x15 on.
     */
    private fun batteryLevelDefine(audioMgr: audioManager): Boolean {
        return audioMgr.define(
            name = "BatteryLevel",
            code = 0x00,
            type = 0xFF.toByte(),
            cmd = CommandType.Direct,
            sendParams = formatDefinition(arrayOf(), arrayOf("BatteryLevel"), arrayOf(ParamType.UInt32)),
            responseParams = formatDefinition(arrayOf(), arrayOf("BatteryLevel"), arrayOf(ParamType.UInt32)),
            versionMinBuild = 0x15
        )
    }

    @SuppressLint("MissingPermission")
    private fun connectBluetoothAdapter() {
        logs("connectBluetoothAdapter")
        // The proxy arrives asynchronously through the listener; nothing further happens until
        // onServiceConnected runs.
        BluetoothAdapter.getDefaultAdapter().getProfileProxy(appContext,
            object : BluetoothProfile.ServiceListener {
                override fun onServiceConnected(profile: Int, btProfile: BluetoothProfile?) {
                    // While an update runs, the callback does nothing and the connection state is
                    // left as it is.
                    if (!_isUpdating.get()) {
                        val connectedDevices = btProfile?.connectedDevices
                        // Takes the first connected device with the exact name. The return below
                        // leaves onServiceConnected, so the not-found branch runs only when no
                        // device matched.
                        connectedDevices?.firstOrNull { it.name == DEVICE_NAME }?.let { device ->
                            try {
                                val status = audioMgr.connectDevice(device.address)
                                // A status other than Success is turned into an exception, so it
                                // ends up in the same disconnected path as thrown errors.
                                if (status != Status.Success) error("connectDevice status is $status")
                                connectedStatus("Connect to ${device.name} status: $status")
                            } catch (e: Exception) {
                                disconnectedStatus()
                                logs("Failed connect to ${device.name} ${e.message}")
                            }
                            return
                        }
                        disconnectedStatus()
                        logs("Cant find Audeze Penrose device for connection!")
                    }
                }

                override fun onServiceDisconnected(profile: Int) {
                    disconnectedStatus()
                }
            },
            BluetoothProfile.HEADSET
        )
    }

    /**
     * Placeholder until the first folder update. Only updates started by updateFirmwareFromFolder
     * run in this job, which forceFinishUpdateProcessing cancels.
     */
    private var firmwareJob: Job = Job()

    override fun updateFirmwareFromFolder(version: Int) {
        // Cancels the previous folder update before starting a new one on Dispatchers.IO, outside
        // the class's own scope.
        firmwareJob.cancel()
        firmwareJob = CoroutineScope(Dispatchers.IO).launch {
            updateFirmwareSuspend(
                version,
                HeadsetManager.FileSource.FOLDER
            )
        }
    }

    override suspend fun updateFirmwareSuspend(
        hexVersion: Int,
        fileSource: HeadsetManager.FileSource,
        files: HashMap<ImageType, ByteArray>?,
    ) {
        // Any exception, including a failed precondition below, is caught and logged, clears
        // _isUpdating and is sent to errorMess instead of being thrown to the caller.
        try {
            if (_isUpdating.get()) error("Update is performing")
            check(connectedState.value == HeadsetManager.State.CONNECTED) { "Please connect headset to bluetooth" }
            if (currentAppSet == NO_APP_SET) {
                Timber.e("Current app set is unknown")
                error("Current app set is unknown")
            }
            // Progress counters are reset here so that calculateAllProgress starts from zero for
            // this update.
            totalProgressSum = 0
            lastProgress = 0
            _isUpdating.set(true)
            logs("curr ap set = $currentAppSet ")
            // Suspends until the library answers the AutoShutdownMinutes set command.
            setAutoShutDownOff()

            logs("Update Persist")
            // Images go in this fixed order; each sendUpdate returns only after its image is
            // finalized, or throws once its attempts run out.
            sendUpdate(
                ImageType.Persist,
                hexVersion,
                fileSource,
                files?.get(ImageType.Persist),
            )
            logs("Update Parameters")
            sendUpdate(
                ImageType.Parameters,
                hexVersion,
                fileSource,
                files?.get(ImageType.Parameters),
            )
            logs("Update Data")
            sendUpdate(
                ImageType.Data,
                hexVersion,
                fileSource,
                files?.get(ImageType.Data),
            )
            logs("Update Firmware")
            sendUpdate(
                ImageType.Firmware,
                hexVersion,
                fileSource,
                files?.get(ImageType.Firmware),
            )
            // Throws if the flag was cleared, for example by forceFinishUpdateProcessing, while
            // the images were being written.
            check(_isUpdating.get())
            audioMgr.setBundle(hexVersion)
            // Switches to the set whose slot was just written: 0 goes to 1, and any other value
            // goes to 0.
            audioMgr.startFirmware(if (currentAppSet == APP_SET_0) APP_SET_1 else APP_SET_0)
            // Ends this update's progress flow while it still reports updating; later subscribers
            // get a new channel.
            _fwProgress.close()
            _fwProgress = BroadcastChannel(1)
            delay(200)
            _isUpdating.set(false)
        } catch (e: Exception) {
            Timber.e("Update error ${e.message}")
            logError(e.message ?: "Update img error")
            _isUpdating.set(false)
            // Reaches only the errorMess collectors subscribed at this moment.
            _errorMess.trySend(e.message ?: "")
        }
    }

    override fun commitVersion(version: String) {
        // Records a bundle version converted by convertVersionToHex, without writing any image.
        audioMgr.setBundle(convertVersionToHex(version))
    }

    override fun clearLogs() {
        messageMutableState.value = ""
    }

    /**
     * Set by awaitUpdate for the image in progress, and receivedStatus forwards events to it. It
     * is cleared only on failure, so after a success it stays in place until the next awaitUpdate
     * replaces it.
     */
    internal var imageUpdateListener: HeadsetManager.ImageUpdateListener? = null


    /**
     * @param firmwareType - [ImageType] "Persist, Parameters, Data, Firmware"
     * @param fwVersion - [Int] new firmware version
     * @param fileSource - [HeadsetManager.FileSource] FOLDER = firmware folder (debug only); FILES_ARRAY = [HashMap<ImageType,ByteArray>] containing files
     * @param updateFile is [ByteArray] data
     */
    internal suspend fun sendUpdate(
        firmwareType: ImageType,
        fwVersion: Int,
        fileSource: HeadsetManager.FileSource,
        updateFile: ByteArray?,
    ) {
        // The address depends on the app set at call time; see getAddress.
        val address = getAddress(firmwareType, currentAppSet)

        val image = when (fileSource) {
            HeadsetManager.FileSource.FOLDER -> getImageBytesFromFolder(firmwareType)
            HeadsetManager.FileSource.FILES_ARRAY -> {
                // In FILES_ARRAY mode the map must hold this image type; otherwise the
                // IllegalStateException ends the whole update.
                checkNotNull(updateFile)
                logs("Call update firmType = $firmwareType on currApSet = $currentAppSet $address   ")
                updateFile
            }
        }

        // Up to six attempts, each one preceded by a 4 s pause
        var isUpdated = false
        for (i in 0..5) {
            if (isUpdated) return
            // The pause also comes before the first attempt, so each image waits at least 4 s
            // before it is written.
            delay(4000)
            try {
                val status =
                    audioMgr.sendCommand(
                        UPDATE_IMAGE_COMMAND,
                        address,
                        image,
                        fwVersion,
                        firmwareType,
                        if (currentAppSet == APP_SET_0) APP_SET_1.toByte() else APP_SET_0.toByte()
                    )
                logs(" Status of call = $status")
                if (status == Status.Success) {
                    awaitUpdate(firmwareType)
                } else {
                    // A rejected command throws HeadsetNeedReloadException, which this loop does
                    // not catch, so the whole update stops without a retry.
                    throw HeadsetNeedReloadException()
                }
                isUpdated = true
            } catch (e: ImageUpdateException) {
                Timber.e(e.str)
                logError(e.str)
                _errorMess.trySend(e.str)
                isUpdated = false
            }
            // After each attempt, a cleared update flag ends the loop with IllegalStateException.
            check(_isUpdating.get())
        }
        // Reached only when none of the attempts finalized the image.
        if (!isUpdated) error("couldn't write ${firmwareType.name}")
    }


    /**
     * Folder mode reads fixed file names inside firmwareFilesDirectoryPath; any other image type
     * throws.
     */
    private fun getImageBytesFromFolder(firmwareType: ImageType) =
        when (firmwareType) {
            ImageType.Persist -> fileHelper.getArrayData(firmwareFilesDirectoryPath + File.separator + "AmberX.persist.cfs.bin")
            ImageType.Parameters -> fileHelper.getArrayData(firmwareFilesDirectoryPath + File.separator + "AmberX.params.cfs.bin")
            ImageType.Data -> fileHelper.getArrayData(firmwareFilesDirectoryPath + File.separator + "AmberX.data.cfs.bin")
            ImageType.Firmware -> fileHelper.getArrayData(firmwareFilesDirectoryPath + File.separator + "av3595_baker_app_fwb1.cfs.bin")
            else -> throw RuntimeException("Unrecognized type $firmwareType")
        }

    /**
     * Writes always target the slot that is not running. A current set of 0 picks the set 1
     * address, any other value picks set 0, and Persist uses one address for both. For example,
     * Data with currAppSet 1 gives DATA_SET_0.
     */
    private fun getAddress(imageType: ImageType, currAppSet: Int) =
        when (imageType) {
            ImageType.Persist -> PERSIST
            ImageType.Parameters -> {
                if (currAppSet == APP_SET_0) {
                    PARAMS_SET_1
                } else {
                    PARAMS_SET_0
                }
            }
            ImageType.Data -> {
                if (currAppSet == APP_SET_0) {
                    DATA_SET_1
                } else {
                    DATA_SET_0
                }
            }
            ImageType.Firmware -> {
                if (currAppSet == APP_SET_0) {
                    FIRMWARE_SET_1
                } else {
                    FIRMWARE_SET_0
                }
            }
            else -> throw RuntimeException("Unrecognized type $imageType")
        }

    /**
     * Turns the callback form of sendCommand into a suspend call that resumes with the reply's
     * status.
     */
    internal suspend fun setAutoShutDownOff() = suspendCoroutine<Status> { continuation ->
        sendCommand({ _, _, status ->
            continuation.resume(status)
        }, Action.Set, AUTO_SHUT_DOWN_MIN, NEVER_AUTO_SHUT_DOWN)
    }

    /**
     * Suspends until receivedStatus reports the image finalized (resuming with true) or failed
     * (resuming with an ImageUpdateException, which sendUpdate catches to retry).
     */
    internal suspend fun awaitUpdate(firmwareType: ImageType) = suspendCoroutine<Boolean> { continuation ->
        imageUpdateListener = object : HeadsetManager.ImageUpdateListener {
            override fun onProgress(progress: Int) {
                // Logs only multiples of 5 and the value 99.
                if (progress % 5 == 0 || progress == 99) logs("on progress $progress% of ${firmwareType.name} ")
                // Each image's own 0–100 progress is folded into the overall value before it
                // reaches fwProgress.
                _fwProgress.trySend(calculateAllProgress(progress))
            }

            override fun onImageFinalize() {
                continuation.resume(true)
            }

            override fun onImageUpdateFailed(name: String) {
                imageUpdateListener = null
                continuation.resumeWithException(ImageUpdateException("Image update was failed  with error: $name"))
            }
        }
    }

    private var lastProgress = 0
    private var totalProgressSum = 0
    /**
     * Adds per-image progress into one running sum, and a drop in the value is taken as the start
     * of a new image, so the new value itself is added. For example, starting from zero: 50 adds
     * 50 (sum 50, result 13), 100 adds 50 (sum 100, result 25), then 3 on the next image adds 3
     * (sum 103, result 26).
     */
    internal fun calculateAllProgress(newProgress: Int): Int {
        // A repeated value adds nothing and returns the current total.
        if (newProgress == lastProgress) {
            return get100Progress(totalProgressSum)
        }
        val difference = if (newProgress > lastProgress) {
            newProgress - lastProgress
        } else newProgress

        totalProgressSum += difference
        lastProgress = newProgress
        return get100Progress(totalProgressSum)
    }

    private fun get100Progress(totalProgress: Int): Int {
        // For example, a sum of 250 / 4.0 = 62.5 rounds to 63; sums above 400 are capped at 100.
        val newProgress = (totalProgress / ALL_FILES_NUMBER).roundToInt()
        return if (newProgress > 100) 100 else newProgress
    }

    /**
     * Logs the request parameters with each reply before passing it on, and returns the library's
     * status for the send itself.
     */
    override fun sendCommand(callback: (String, ArrayList<responseResult>, Status) -> Unit, action: Action, vararg commands: Any?) =
        audioMgr.sendCommand({ command, values, status ->
            logs("${commands.joinToString()} $action $status ${values.joinToString()}")
            callback(command, values, status)
        }, action, *commands)

    /**
     * Delivers the reply to the listener as a ListAnswer; the command name is dropped.
     */
    override fun sendCommand(action: Action, listener: HeadsetManager.HeadsetAnswerListener, vararg command: Any?) {
        audioMgr.sendCommand(
            command = action,
            commandParams = *command,
            callback = { _, values, status ->
                listener.headsetAnswer(HeadsetManager.ListAnswer(status = status, parameters = values))
            })
    }

    /**
     * Only one answer is ever sent into this channel, and the channel is not closed.
     */
    override fun sendCommand(action: Action, vararg command: Any?): Channel<HeadsetManager.ListAnswer> {
        // One-slot buffer: the answer is kept if the callback fires before the caller receives.
        val channel: Channel<HeadsetManager.ListAnswer> = Channel(1)
        audioMgr.sendCommand(
            command = action,
            commandParams = *command,
            callback = { _, values, status ->
                Timber.i(" on result $status $values")
                channel.trySend(HeadsetManager.ListAnswer(status = status, parameters = values))
            })
        return channel
    }

    override fun connectBluetooth(activity: Activity) {
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // A disabled adapter is reported as FAILED_CONNECTION and then thrown to the caller.
        if (!bluetoothAdapter.isEnabled) {
            disconnectedStatus()
            throw RuntimeException("Bl is not enabled!")
        }
        // Errors from initAudioMgr, including the update check, are only logged, and
        // _isConnectionStarted then keeps its previous value.
        try {
            initAudioMgr(activity, Transport.Bluetooth)
            _isConnectionStarted = true
            logs(" <on connectBluetooth> ")
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    private fun connectedStatus(msg: String = "") {
        connectedMutableState.value = HeadsetManager.State.CONNECTED
        logs(" <connectedStatus> $msg")
    }


    private fun disconnectedStatus(msg: String = "") {
        _isConnectionStarted = false
        connectedMutableState.value = HeadsetManager.State.FAILED_CONNECTION
        logs(" <disconnectedStatus> $msg posted to UI")
    }

    override fun receivedPushNotification(
        action: Action,
        command: String,
        values: ArrayList<responseResult>,
        status: Status,
    ) {
        logs("receivedPushNotification $action $command $status ${values.joinToString()}")
        // Push FWInfo notifications keep the app set current, the same way receivedResponse does.
        if (command == FW_INFO_COMMAND) {
            updateFWInfo(values)
        }
    }

    /**
     * Does nothing unless an update runs. Clearing the flag makes sendUpdate's and
     * updateFirmwareSuspend's checks fail, and cancelling the job stops a folder update.
     */
    override fun forceFinishUpdateProcessing() {
        if (_isUpdating.get()) {
            _isUpdating.set(false)
            firmwareJob.cancel()
        }
    }


    /**
     * Logs a snapshot of the library's accessory status, then reads FWInfo again.
     */
    override fun showStatus() {
        val msg: String = audioMgr.accessoryStatus.run {
            """
                accProtocol: $accProtocol
                chipGen: $chipGen
                connected: $connected
                firmwareRev: $firmwareRev
                frameworkVersion: $frameworkVersion
                fwTech: $fwTech
                hardwareRev: $hardwareRev
                imageMap0: ${imageMap0.dataVersion}
                imageMap0: ${imageMap0.firmwareVersion}
                imageMap0: ${imageMap0.paramsVersion}
                imageMap1: ${imageMap1.dataVersion}
                imageMap1: ${imageMap1.firmwareVersion}
                imageMap1: ${imageMap1.paramsVersion}
                manufacturer: $manufacturer
                modelNumber: $modelNumber
                name: $name
                reConnected: $reConnected
                ready: $ready
                serialNumber: $serialNumber
                usbDevice: $usbDevice
            """.trimIndent()
        }
        logs(msg)
        audioMgr.FWInfo
    }

    internal fun logs(msg: String) {
        // Every log is appended to messageState on the default dispatcher, so the text only grows
        // until something clears it, and lines may arrive out of order; update appends atomically,
        // so lines logged at the same time are all kept.
        launch {
            Timber.d(msg)
            messageMutableState.update { it + "\n $msg" }
        }
    }

    private fun logError(mess: String) {
        logs("==========================")
        logs("ERROR!! $mess")
        logs("==========================")
    }

    /**
     * Feeds four 0–100 runs into calculateAllProgress and fwProgress, with per-step delays of 50,
     * 50, 100 and 300 ms, while _isUpdating is set. Unlike updateFirmwareSuspend, it does not
     * reset the progress counters, so it continues from whatever sum a previous run left behind.
     */
    internal suspend fun emulateFirmware() {
        val arr = arrayOf(
            "Persist" to 50L,
            "Params" to 50L,
            "Data" to 100L,
            "Firmware" to 300L
        )

        _isUpdating.set(true)

        arr.forEach { pair ->
            for (i in 0..100) {
                logs("Updating ${pair.first}  $i")
                _fwProgress.trySend(calculateAllProgress(i))
                delay(pair.second)
            }
        }
        delay(200)
        _isUpdating.set(false)
    }

    override val batteryLevel: Int
        get() = 95

}
