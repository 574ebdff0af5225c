/*
 * Turns the callback-based controls manager into a suspend call, resuming with the first returned
 * value on success and failing with a RuntimeException on any other status.
 */
package com.obvidor.immerse.immerse.usecases.headset

import com.zentanex.audiomanager.Status
import com.obvidor.immerse.immerse.zentanex.controls.HeadsetControlsManager

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class GetAutoShutDownUseCaseImpl(
  private val headsetControlsManager: HeadsetControlsManager
):GetAutoShutDownUseCase {
  override suspend fun invoke(): Int = suspendCoroutine { continuation ->
    headsetControlsManager.getAutoShutDown { _, values, status ->
      if (status == Status.Success) {
        // Expects at least one value and that its value is an Int; otherwise the index or cast
        // throws inside the callback.
        continuation.resume(values[0].value as Int)

      } else {
        continuation.resumeWithException(
          RuntimeException("Failed to get auto shut down")
        )
      }
    }
  }
}
