/*
 * Contract for starting a headset firmware update from an Android Activity.
 */
package com.obvidor.immerse.immerse.usecases.firmware

import android.app.Activity

interface UpdateHeadsetFirmwareUseCase {
  suspend operator fun invoke(activity: Activity)
}
