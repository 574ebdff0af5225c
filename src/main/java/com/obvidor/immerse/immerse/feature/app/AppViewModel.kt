/*
 * Exposes headset battery status and app background images to the UI as LiveData. In init, charge
 * values from the headset source are sorted into Battery bands. The headset battery subscription
 * follows the connection state between viewOnStart and viewOnStop. Background files are stored
 * through LocalBitmapRepo, and the selected path lives in SharedDataRepo. setAppBackground decodes
 * that path into ldScreenBitmap, while three thumbnail LiveData hold smaller decodes for the
 * background buttons.
 */
package com.obvidor.immerse.immerse.feature.app

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import com.obvidor.immerse.immerse.zentanex.controls.HeadsetBatteryInfoSource
import com.obvidor.immerse.immerse.zentanex.headset.HeadsetManager
import com.obvidor.immerse.immerse.feature.base.BaseViewModel
import com.obvidor.immerse.immerse.repo.local.LocalBitmapRepo
import com.obvidor.immerse.immerse.repo.local.SharedDataRepo
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import timber.log.Timber

class AppViewModel(
    private val sharedDataRepo: SharedDataRepo,
    private val localBitmapRepo: LocalBitmapRepo,
    private val headsetManager: HeadsetManager,
    private val headsetBatteryInfoSource: HeadsetBatteryInfoSource
) : BaseViewModel() {

    /**
     * Full-size decode of the selected background; set to null when that file is removed.
     */
    val ldScreenBitmap = MutableLiveData<Bitmap?>()
    /**
     * These thumbnails are reached only through getBackgroundBitmapObserver.
     */
    private val ldFirstBitmap = MutableLiveData<Bitmap?>()
    private val ldSecondBitmap = MutableLiveData<Bitmap?>()
    private val ldThirdBitmap = MutableLiveData<Bitmap?>()
    val batteryLiveData = MediatorLiveData<Battery>()

    /**
     * Kept so that viewOnStop can cancel the connection-state collection.
     */
    private var connectionJob: Job? = null

    init {
        // Charge outside 0..100 clears the battery indicator
        batteryLiveData.addSource(
            headsetBatteryInfoSource.batteryLevel.asLiveData()
        ) { batteryCharge ->
            when {
                // The ranges share their edges and the first match wins: 20 gives LOW, 80 gives
                // MEDIUM and 81 gives HIGH.
                batteryCharge in 0..20 -> {
                    // postValue hands the value to the main thread asynchronously.
                    batteryLiveData.postValue(
                        Battery(
                            batteryCharge = batteryCharge,
                            level = BatteryLevel.LOW
                        )
                    )
                }
                batteryCharge in 20..80 -> {
                    batteryLiveData.postValue(
                        Battery(
                            batteryCharge = batteryCharge,
                            level = BatteryLevel.MEDIUM
                        )
                    )
                }
                // Values from 0 to 80 matched earlier, so only charges below 0 or above 100 take
                // this branch.
                batteryCharge !in 80..100 -> {
                    batteryLiveData.postValue(null)
                }
                else -> {
                    batteryLiveData.postValue(
                        Battery(
                            batteryCharge = batteryCharge,
                            level = BatteryLevel.HIGH
                        )
                    )
                }
            }
        }
    }

    fun isFirmwareUpdating() = headsetManager.isUpdating

    override fun viewOnStart() {
        super.viewOnStart()
        // Subscription follows the connection state: any state other than CONNECTED, or a running
        // firmware update, unsubscribes. viewOnStop ends the collection.
        connectionJob = viewModelScope.launch {
            try {
                headsetManager.connectedState.collect {
                    if (it == HeadsetManager.State.CONNECTED && !isFirmwareUpdating()) {
                        try {
                            headsetBatteryInfoSource.subscribe()
                        } catch (e: Exception) {
                            Timber.e(e)
                        }
                    } else {
                        headsetBatteryInfoSource.unsubscribe()
                    }
                }
            } catch (e: Exception) {
                // If the collection fails, the job ends and nothing subscribes again until the
                // next viewOnStart.
                Timber.e(e)
            }
        }
    }

    override fun viewOnStop() {
        super.viewOnStop()
        // Cancelling first keeps the collector from subscribing again after the unsubscribe below.
        connectionJob?.cancel()
        headsetBatteryInfoSource.unsubscribe()
    }

    override fun viewOnResume() {
        super.viewOnResume()
        // setAppBackground throws when the decode returns null; here that is only logged and the
        // previous screen bitmap stays.
        try {
            setAppBackground()
        } catch (e: Exception) {
            Timber.w(e)
        }
    }

    fun startHeadsetManager(activity: Activity) {
        try {
            // Stopping first means repeated calls reconnect from a stopped manager; only
            // RuntimeException is caught.
            stopHeadsetManager()
            headsetManager.connectBluetooth(activity)
        } catch (e: RuntimeException) {
            Timber.e(e)
        }
    }

    fun stopHeadsetManager() {
        try {
            headsetManager.stop()
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * The when covers every enum value, so each id maps to exactly one LiveData.
     */
    fun getBackgroundBitmapObserver(id: UpdateBackgroundBtnId) = when (id) {
        UpdateBackgroundBtnId.BUTTON_FIRST -> ldFirstBitmap
        UpdateBackgroundBtnId.BUTTON_SECOND -> ldSecondBitmap
        UpdateBackgroundBtnId.BUTTON_THIRD -> ldThirdBitmap
    }

    fun updateAppBackground(name: String) {
        // Reselecting the current path throws IllegalStateException before anything is stored; a
        // failing decode after the store goes to the caller.
        check(sharedDataRepo.selectedBackgroundPath != name)
        sharedDataRepo.selectedBackgroundPath = name
        setAppBackground()
    }

    fun removeAppBackground(fileName: String, id: UpdateBackgroundBtnId) {
        localBitmapRepo.removeFile(fileName)
        // The stored selected path stays unchanged; only the displayed bitmap is cleared.
        if (sharedDataRepo.selectedBackgroundPath == fileName) {
            ldScreenBitmap.value = null
        }
        getBackgroundBitmapObserver(id).value = null
    }

    private fun setAppBackground() {
        // The !! turns a null decode into a NullPointerException for the caller to handle.
        ldScreenBitmap.value =
            localBitmapRepo.decodeFile(sharedDataRepo.selectedBackgroundPath)!!
    }

    @Throws(IOException::class)
    fun saveBackground(uri: Uri, fileName: String) {
        localBitmapRepo.saveBackground(uri, fileName)
    }

    fun updateButtonBackground(fileName: String, id: UpdateBackgroundBtnId) {
        val bitmap = localBitmapRepo.decodeFile(fileName, 200)
        // A null decode leaves the button's previous thumbnail in place.
        if (bitmap != null) {
            getBackgroundBitmapObserver(id).value = bitmap
        }
    }

    fun postBatteryLevel(level: Int) {
        // This is only stored in SharedDataRepo; batteryLiveData is not updated by it.
        sharedDataRepo.batteryLevel = level
    }
}
