/*
 * Delegates directly to the firmware repository's suspending getFirmwareInfo, passing its result
 * or exception through unchanged.
 */
package com.obvidor.immerse.immerse.usecases.firmware

import com.obvidor.immerse.immerse.repo.FirmwareRepository
import com.obvidor.immerse.immerse.usecases.entities.FirmwareInfo

class GetFirmwareInfoUseCaseImpl constructor(
    private val firmwareRepository: FirmwareRepository
) : GetFirmwareInfoUseCase {

    override suspend fun invoke(): FirmwareInfo =
        firmwareRepository.getFirmwareInfo()
}
