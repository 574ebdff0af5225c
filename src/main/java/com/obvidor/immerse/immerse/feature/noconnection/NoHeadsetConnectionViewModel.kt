/*
 * Turns the headset manager's connection-state flow into source subscriptions and LiveData
 * updates. From construction, a coroutine in viewModelScope collects each state. It subscribes the
 * controls and battery sources on CONNECTED, unsubscribes them on any other state, and then
 * forwards the state to connectedLiveData. The collection stops when viewModelScope is cancelled
 * as the view model is cleared.
 */
package com.obvidor.immerse.immerse.feature.noconnection

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.obvidor.immerse.immerse.zentanex.controls.HeadsetBatteryInfoSource
import com.obvidor.immerse.immerse.zentanex.controls.HeadsetControlsInfoSource
import com.obvidor.immerse.immerse.zentanex.headset.HeadsetManager
import com.obvidor.immerse.immerse.feature.base.BaseViewModel
import com.obvidor.immerse.immerse.usecases.headset.ResetHeadsetConnectionUseCase
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import timber.log.Timber

class NoHeadsetConnectionViewModel(
    private val headsetManager: HeadsetManager,
    private val headsetControlsInfoSource: HeadsetControlsInfoSource,
    private val batteryInfoSource: HeadsetBatteryInfoSource,
    private val resetHeadsetConnection: ResetHeadsetConnectionUseCase
) : BaseViewModel() {
    val connectedLiveData: MutableLiveData<HeadsetManager.State> = MutableLiveData()

    init {
        viewModelScope.launch {
            // Keep the info sources subscribed only while the headset is connected
            headsetManager.connectedState.collect {
                if (it == HeadsetManager.State.CONNECTED) {
                    // An exception from either subscribe call is logged and swallowed, so
                    // collection goes on with the next state.
                    try {
                        headsetControlsInfoSource.subscribe()
                        batteryInfoSource.subscribe()
                    } catch (error: Exception) {
                        Timber.e(error)
                    }
                } else {
                    batteryInfoSource.unsubscribe()
                    headsetControlsInfoSource.unsubscribe()
                }
                // States are forwarded only once a connection has been started. postValue can be
                // called off the main thread, and it delivers only the latest of several values
                // posted before dispatch.
                if (headsetManager.isConnectionStarted) {
                    connectedLiveData.postValue(it)
                }
            }
        }
    }

    fun retryConnection(activity: Activity) {
        resetHeadsetConnection.invoke(activity)
    }
}
