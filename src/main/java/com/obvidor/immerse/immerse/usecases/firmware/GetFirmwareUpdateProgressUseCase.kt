/*
 * Contract that exposes firmware update progress as a Flow of Update values.
 */
package com.obvidor.immerse.immerse.usecases.firmware

import kotlinx.coroutines.flow.Flow

interface GetFirmwareUpdateProgressUseCase {
    operator fun invoke(): Flow<Update>
}
