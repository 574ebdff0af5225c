/*
 * Starts a headset firmware update in a fixed order: readiness check, version check, stop info
 * polling, then launch the firmware service.
 */
package com.obvidor.immerse.immerse.usecases.firmware

import android.app.Activity

import com.obvidor.immerse.immerse.zentanex.firmware.FirmwareService
import com.obvidor.immerse.immerse.usecases.headset.StopHeadsetInfoPollingUseCase

class UpdateHeadsetFirmwareUseCaseImpl(
  private val checkHeadsetReadyToUpdate: CheckIfUpdateAvailableUseCase,
  private val getIfUpdateRequired: GetIfUpdateRequiredUseCase,
  private val stopHeadsetInfoPolling: StopHeadsetInfoPollingUseCase
) : UpdateHeadsetFirmwareUseCase {
  override suspend fun invoke(activity: Activity) {
    checkHeadsetReadyToUpdate()
    // Throws IllegalStateException with VERSION_IS_ACTUAL_MESS when the headset is already
    // current, so polling is not stopped and the service is not started.
    check(getIfUpdateRequired()) { VERSION_IS_ACTUAL_MESS }
    stopHeadsetInfoPolling()
    FirmwareService.startService(activity)
  }
}
