/*
 * Suspending contract that yields a FirmwareInfo.
 */
package com.obvidor.immerse.immerse.usecases.firmware

import com.obvidor.immerse.immerse.usecases.entities.FirmwareInfo

interface GetFirmwareInfoUseCase {
    suspend operator fun invoke(): FirmwareInfo
}
