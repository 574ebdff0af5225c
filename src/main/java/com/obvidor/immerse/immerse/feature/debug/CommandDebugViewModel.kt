package com.obvidor.immerse.immerse.feature.debug

import android.app.Activity

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData

import com.zentanex.audiomanager.Action
import com.obvidor.immerse.immerse.zentanex.firmware.convertVersionToHex
import com.obvidor.immerse.immerse.zentanex.headset.HeadsetManager
import com.obvidor.immerse.immerse.feature.base.BaseViewModel
import com.obvidor.immerse.immerse.usecases.battery.GetPhoneBatteryLevelUseCase
import com.obvidor.immerse.immerse.usecases.firmware.UpdateHeadsetFirmwareUseCase
import com.obvidor.immerse.immerse.usecases.headset.GetHeadSetReportsUseCase
import com.obvidor.immerse.immerse.usecases.headset.GetHeadsetErrorsUseCase
import com.obvidor.immerse.immerse.usecases.headset.GetHeadsetStatusUseCase
import com.obvidor.immerse.immerse.usecases.headset.ResetHeadsetConnectionUseCase
import com.obvidor.immerse.immerse.usecases.headset.SendCommandHeadsetUseCase
import com.obvidor.immerse.immerse.usecases.headset.StopHeadsetInfoPollingUseCase

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class CommandDebugViewModel(
    getHeadSetReports: GetHeadSetReportsUseCase,
    getHeadsetErrorsUseCase: GetHeadsetErrorsUseCase,
    private val headsetManager: HeadsetManager,
    private val sendCommandToHeadset: SendCommandHeadsetUseCase,
    private val stopInfoPolling: StopHeadsetInfoPollingUseCase,
    private val getHeadsetStatus: GetHeadsetStatusUseCase,
    private val resetHeadsetConnection: ResetHeadsetConnectionUseCase,
    private val updateHeadset: UpdateHeadsetFirmwareUseCase,
    private val phoneBatteryLevel: GetPhoneBatteryLevelUseCase
) : BaseViewModel() {

    private val _errors = MutableLiveData<String>()
    private val _messages = MutableLiveData<String>()

    /**
    Get the errors coming from the headset and from the local use cases, plus the info messages.
     */
    val toasts: LiveData<String> by lazy {
        MediatorLiveData<String>().apply {
            // Headset errors, local errors and info messages all feed one stream, and only the
            // latest value is kept, so a message may be missed if several arrive before it is
            // observed.
            addSource(getHeadsetErrorsUseCase().asLiveData()) {
                value = "ERROR: $it"
            }
            addSource(_errors) {
                value = "ERROR: $it"
            }
            addSource(_messages) {
                value = it
            }
        }
    }

    val ldMessages: LiveData<String> by lazy {
        getHeadSetReports().asLiveData()
    }

    /**
    Check for update procedure on Treble
     */
    fun update(context: Activity) = launch {
        try {
            updateHeadset.invoke(context)
        } catch (e: Exception) {
            // Failures are reported as toasts instead of crashing the coroutine; an exception
            // without a message posts null, which shows as "ERROR: null".
            _errors.postValue(e.message)
        }
    }

    fun updateFromFolder(version: String) = launch {
        try {
            // The version string is converted to hex before it is passed to the manager; a
            // conversion failure is caught and reported like an update failure.
            headsetManager.updateFirmwareFromFolder(convertVersionToHex(version))
        } catch (e: Exception) {
            _errors.postValue(e.message)
        }
    }

    /**
    Get the manager to send the command
     */
    fun sendCommand(action: Action, vararg commands: Any) = launch {
        // The values are copied into one array, which the use case spreads again as the command's
        // arguments.
        sendCommandToHeadset(action, arrayOf(*commands))
    }

    /**
     * Request the headset status
     */
    fun getStatus() {
        getHeadsetStatus.invoke()
    }

    /**
     * Stop polling the headset info
     */
    fun infoSourceOff() {
        stopInfoPolling.invoke()
    }

    /**
     * Reset the phone headset connection, in case the headset is not able to connect.
     */
    fun retryConnection(activity: Activity) {
        resetHeadsetConnection.invoke(activity)
    }

    fun commitVersion(version: String) {
        headsetManager.commitVersion(version)
    }

    /**
     * Post the phone's battery level to the info messages
     */
    fun getBatteryLevel() {
        logs(phoneBatteryLevel())
    }

    /**
     * Add info messages to the toasts livedata
     */
    private fun logs(message: Int) {
        // postValue lets this be called from any thread; it shows the raw number with no label.
        _messages.postValue(message.toString())
    }

    fun clearLogs(){
        headsetManager.clearLogs()
    }

}
