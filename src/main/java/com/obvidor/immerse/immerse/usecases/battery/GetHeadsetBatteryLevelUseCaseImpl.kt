/*
 * Turns the callback-based battery query on the headset controls manager into a suspending call.
 * The call resumes with the first reported value when the status is Success, and throws
 * RuntimeException for any other status.
 */
package com.obvidor.immerse.immerse.usecases.battery

import com.zentanex.audiomanager.Status
import com.obvidor.immerse.immerse.zentanex.controls.HeadsetControlsManager
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class GetHeadsetBatteryLevelUseCaseImpl constructor(
    private val headsetControlsManager: HeadsetControlsManager
) : GetHeadsetBatteryLevelUseCase {

    override suspend fun invoke(): Int =
        suspendCoroutine { continuation ->
            headsetControlsManager.getBatteryLevel { _, values, status ->
                if (status == Status.Success) {
                    // Only the first entry of values is read, and it is cast to Int.
                    continuation.resume(values[0].value as Int)
                } else {
                    continuation.resumeWithException(
                        RuntimeException("Failed to get battery level")
                    )
                }
            }
        }
}
