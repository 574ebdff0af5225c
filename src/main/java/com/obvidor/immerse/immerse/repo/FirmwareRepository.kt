/*
 * Contract for obtaining firmware metadata and the file contents it describes, both through
 * suspending calls.
 */
package com.obvidor.immerse.immerse.repo

import com.obvidor.immerse.immerse.repo.FilesRepository.FilesType
import com.obvidor.immerse.immerse.usecases.entities.FirmwareInfo
import java.util.EnumMap

interface FirmwareRepository {
    suspend fun loadFirmwareFiles(): EnumMap<FilesType, ByteArray>
    suspend fun getFirmwareInfo(): FirmwareInfo
}
