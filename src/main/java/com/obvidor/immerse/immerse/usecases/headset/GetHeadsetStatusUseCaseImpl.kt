/*
 * Delegates directly to the headset manager's showStatus, adding no logic and returning nothing.
 */
package com.obvidor.immerse.immerse.usecases.headset

import com.obvidor.immerse.immerse.zentanex.headset.HeadsetManager

class GetHeadsetStatusUseCaseImpl(
  private val headsetManager: HeadsetManager
) : GetHeadsetStatusUseCase {

  override fun invoke() {
    headsetManager.showStatus()
  }
}
