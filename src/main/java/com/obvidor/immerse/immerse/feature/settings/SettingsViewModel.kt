/*
 * Backs the settings screen by exposing headset and firmware state as LiveData for the view to
 * observe. The constructor starts three background loads that fill the update-required flag, the
 * available firmware version and the auto-shutdown minutes. User actions (changing the shutdown
 * time, starting a firmware update) run in coroutines, and their failures are posted into _errors,
 * which errorsLiveData merges with errors reported by the headset. A failed update also fires
 * updateFailedEventLiveData, and openHelp launches an external viewer for the help page.
 */
package com.obvidor.immerse.immerse.feature.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import com.obvidor.immerse.immerse.zentanex.headset.HeadsetManager
import com.obvidor.immerse.immerse.feature.base.BaseViewModel
import com.obvidor.immerse.immerse.usecases.firmware.GetFirmwareInfoUseCase
import com.obvidor.immerse.immerse.usecases.firmware.GetFirmwareUpdateProgressUseCase
import com.obvidor.immerse.immerse.usecases.firmware.GetHeadsetCurrentVersionUseCase
import com.obvidor.immerse.immerse.usecases.firmware.GetIfUpdateRequiredUseCase
import com.obvidor.immerse.immerse.usecases.firmware.UpdateHeadsetFirmwareUseCase
import com.obvidor.immerse.immerse.usecases.headset.GetAutoShutDownUseCase
import com.obvidor.immerse.immerse.usecases.headset.GetHeadsetErrorsUseCase
import com.obvidor.immerse.immerse.usecases.headset.SetAutoShutDownUseCase
import com.obvidor.immerse.immerse.utils.livedata.EventLiveData
import kotlinx.coroutines.launch

/**
 * Used only by openHelp, as the data URI of a view intent.
 */
const val SETTINGS_HELP_LINK = "https://support.example/hc/en-us/articles/user-guide"

class SettingsViewModel(
    getHeadsetErrorsUseCase: GetHeadsetErrorsUseCase,
    private val headsetManager: HeadsetManager,
    private val getUpdateProgressStatus: GetFirmwareUpdateProgressUseCase,
    private val getHeadsetCurrentVersion: GetHeadsetCurrentVersionUseCase,
    private val getFirmwareInfo : GetFirmwareInfoUseCase,
    private val getIfUpdateRequired : GetIfUpdateRequiredUseCase,
    private val updateHeadset : UpdateHeadsetFirmwareUseCase,
    private val getAutoShutDown: GetAutoShutDownUseCase,
    private val setAutoShutdown : SetAutoShutDownUseCase
) : BaseViewModel() {

    /**
     * Converted once at construction, so every observer shares this single LiveData over the
     * headset's connected state.
     */
    val connectedLiveData = headsetManager.connectedState.asLiveData()
    val availableVersionStrLiveData = MutableLiveData<String>()
    val isUpdateRequiredLiveData = MutableLiveData<Boolean>()
    // Merges errors reported by the headset with errors raised by this screen
    val errorsLiveData: LiveData<String> by lazy {
        // Built lazily because _errors is declared further down; property initializers run in
        // declaration order, so building this eagerly would read _errors while it is still null.
        MediatorLiveData<String>().also {
            it.addSource(getHeadsetErrorsUseCase().asLiveData()) { error ->
                it.value = error
            }
            // Both sources write the same value, so observers see whichever error arrived last;
            // the mediator only listens to its sources while it has an active observer.
            it.addSource(_errors) { error ->
                it.value = error
            }
        }
    }
    private val _errors = MutableLiveData<String>()
    val updateFailedEventLiveData = EventLiveData()
    val autoShutDownLiveData = MutableLiveData<Int>()

    /**
     * Each read calls the use case again and wraps a new LiveData, so the view should read this
     * once and keep the result.
     */
    val updateProgressLiveData
        get() = getUpdateProgressStatus().asLiveData()

    /**
     * Not cached: the use case runs again on every read.
     */
    val currentFirmwareVersion
        get() = getHeadsetCurrentVersion()


    val isUpdating
        get() = headsetManager.isUpdating


    init {
        // The three loads run as sibling coroutines, so the firmware info, update flag and
        // shutdown minutes arrive in any order; postValue keeps this safe off the main thread.
        // They are children of this view model's supervisor scope, so one that fails (the
        // firmware server out of reach) does not cancel the others.
        run {

            launch {
                val isNeedUpdate = getIfUpdateRequired()
                isUpdateRequiredLiveData.postValue(isNeedUpdate)
            }

            launch {
                val fwInfo = getFirmwareInfo()
                availableVersionStrLiveData.postValue(fwInfo.firmwareVersion)
            }

            launch {
                val autoShutDownMin = getAutoShutDown()
                autoShutDownLiveData.postValue(autoShutDownMin)
            }

        }
    }

    fun setAutoShutDown(autoShutDownMin: Int) {
        // The new value is not written into autoShutDownLiveData here, so that field keeps the
        // value loaded in init.
        launch {
            try {
                setAutoShutdown(autoShutDownMin)
            } catch (e: Exception) {
                // Every failure from setting the shutdown time reaches the user.
                _errors.postValue(e.message)
            }
        }
    }

    /**
     * Returns the launched Job, so a caller can wait on or cancel the update.
     */
    fun update(context: Activity) = launch {
        try {
            updateHeadset(context)
        }catch(e: Exception){
            // The one-shot event is posted before the message, so the view gets both a failure
            // signal and the text through errorsLiveData.
            updateFailedEventLiveData.post()
            _errors.postValue(e.message)
        }
    }

    fun openHelp(activity: Activity){
        val helpIntent = Intent(Intent.ACTION_VIEW)
        helpIntent.data = Uri.parse(SETTINGS_HELP_LINK)
        activity.startActivity(helpIntent)
    }
}
