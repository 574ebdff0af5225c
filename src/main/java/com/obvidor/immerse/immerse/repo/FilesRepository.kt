package com.obvidor.immerse.immerse.repo

import com.obvidor.immerse.immerse.usecases.entities.FirmwareInfo
import java.util.EnumMap

interface FilesRepository {

    /**
     * Load all firmware files according to firmware info.
     * @return the file contents as byte arrays
     */
    suspend fun loadFiles(firmwareInfo: FirmwareInfo): EnumMap<FilesType, ByteArray>

    /**
     * One kind per downloaded file; an EnumMap keyed by these iterates in this declaration order.
     */
    enum class FilesType { FIRMWARE, PERSIST, DATA, PARAMS }
}
