/*
 * Passes through the headset manager's errorMess flow unchanged, so collection behaviour depends
 * entirely on that flow.
 */
package com.obvidor.immerse.immerse.usecases.headset

import com.obvidor.immerse.immerse.zentanex.headset.HeadsetManager

import kotlinx.coroutines.flow.Flow

class GetHeadsetErrorsUseCaseImpl(
  private val headsetManager: HeadsetManager
) : GetHeadsetErrorsUseCase {
  override fun invoke(): Flow<String> = headsetManager.errorMess
}
