/*
 * Downloads the four files named by a FirmwareInfo through FileRemoteSource and returns their
 * contents keyed by FilesType; FirmwareRepositoryImpl supplies that FirmwareInfo.
 */
package com.obvidor.immerse.immerse.repo

import com.obvidor.immerse.immerse.repo.FilesRepository.FilesType
import com.obvidor.immerse.immerse.repo.remote.FileRemoteSource
import com.obvidor.immerse.immerse.usecases.entities.FirmwareInfo
import java.util.EnumMap

class FilesRepositoryImpl(
    private val fileRemoteSource: FileRemoteSource
) : FilesRepository {

    override suspend fun loadFiles(firmwareInfo: FirmwareInfo): EnumMap<FilesType, ByteArray> {
        // Downloads run one after another, each awaiting the previous one, but iterating the
        // EnumMap still yields enum declaration order (FIRMWARE, PERSIST, DATA, PARAMS), not this
        // insertion order.
        val files = EnumMap<FilesType, ByteArray>(FilesType::class.java)
        files[FilesType.PERSIST] = fileRemoteSource.loadFile(firmwareInfo.persistLink)
        files[FilesType.PARAMS] = fileRemoteSource.loadFile(firmwareInfo.paramsLink)
        files[FilesType.DATA] = fileRemoteSource.loadFile(firmwareInfo.dataLink)
        files[FilesType.FIRMWARE] = fileRemoteSource.loadFile(firmwareInfo.firmwareLink)
        return files
    }

}
