/*
 * Contract for resetting the headset connection using an Android Activity.
 */
package com.obvidor.immerse.immerse.usecases.headset

import android.app.Activity

interface ResetHeadsetConnectionUseCase {
  operator fun invoke(activity: Activity)
}
