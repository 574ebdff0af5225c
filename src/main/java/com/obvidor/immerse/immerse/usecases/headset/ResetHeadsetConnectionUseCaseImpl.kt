/*
 * Resets the headset link: ends any update handling, stops the firmware service and the manager,
 * then reconnects over Bluetooth.
 */
package com.obvidor.immerse.immerse.usecases.headset

import android.app.Activity

import com.obvidor.immerse.immerse.zentanex.firmware.FirmwareService
import com.obvidor.immerse.immerse.zentanex.headset.HeadsetManager

import timber.log.Timber

class ResetHeadsetConnectionUseCaseImpl(
  private val headsetManager: HeadsetManager
) : ResetHeadsetConnectionUseCase {
  override fun invoke(activity: Activity) {
    // A RuntimeException from any step is logged and swallowed, which skips the remaining steps,
    // and the caller sees no failure.
    try {
      headsetManager.forceFinishUpdateProcessing()
      FirmwareService.stopService(activity)
      headsetManager.stop()
      headsetManager.connectBluetooth(activity)
    } catch (exception: RuntimeException) {
      Timber.e(exception)
    }
  }
}
