/*
 * Hands out the headset manager's messageState as-is, with no mapping or buffering, so collectors
 * see exactly what it emits.
 */
package com.obvidor.immerse.immerse.usecases.headset

import com.obvidor.immerse.immerse.zentanex.headset.HeadsetManager

import kotlinx.coroutines.flow.StateFlow

class GetHeadSetReportsUseCaseImpl(
  private val headsetManager: HeadsetManager
) : GetHeadSetReportsUseCase {
  override fun invoke(): StateFlow<String> = headsetManager.messageState
}
