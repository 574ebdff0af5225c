/*
 * Turns the callback-based auto shut-down setter into a suspending call that resumes with the
 * first returned value on success and throws on any other status.
 */
package com.obvidor.immerse.immerse.usecases.headset

import com.zentanex.audiomanager.Status
import com.obvidor.immerse.immerse.zentanex.controls.HeadsetControlsManager
import com.obvidor.immerse.immerse.zentanex.headset.HeadsetNeedReloadException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class SetAutoShutDownUseCaseImpl(
    private val headsetControlsManager: HeadsetControlsManager
) : SetAutoShutDownUseCase {

    /**
     * Suspends until the callback resumes it, so the callback must be invoked exactly once; a
     * second resume throws IllegalStateException.
     */
    override suspend fun invoke(autoShutDownMin: Int): Int = suspendCoroutine { continuation ->
        headsetControlsManager.setAutoShutDown(autoShutDownMin) { _, values, status ->
            if (status == Status.Success) {
                continuation.resume(values[0].value as Int)
            } else {
                // Any status other than Success reaches the caller as HeadsetNeedReloadException.
                continuation.resumeWithException(HeadsetNeedReloadException())
            }
        }
    }
}
