/*
 * Maps the headset manager's fwProgress stream to Update values, emitting UPDATING with each
 * progress value. After that stream completes, it emits one FINISH_UPDATE if isUpdating is still
 * true.
 */
package com.obvidor.immerse.immerse.usecases.firmware

import com.obvidor.immerse.immerse.zentanex.headset.HeadsetManager
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow

class GetFirmwareUpdateProgressUseCaseImpl constructor(
    val headsetManager: HeadsetManager
) : GetFirmwareUpdateProgressUseCase {

    override fun invoke(): Flow<Update> =
        flow {
            headsetManager.fwProgress.collect { progress ->
                emit(
                    Update(
                        status = Status.UPDATING,
                        progress = progress
                    )
                )
            }

            // This line is reached only after fwProgress completes, so a stream that never ends
            // never produces FINISH_UPDATE.
            if (headsetManager.isUpdating) {
                emit(
                    Update(
                        status = Status.FINISH_UPDATE
                    )
                )
            }
        }
}
