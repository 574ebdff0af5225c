/*
 * Downloads a file through FirmwareService and reads the whole body into memory, closing it
 * afterwards.
 */
package com.obvidor.immerse.immerse.repo.remote

class FileRemoteSourceImpl(
    private val firmwareService: FirmwareService
) : FileRemoteSource {

    override suspend fun loadFile(link: String): ByteArray =
        firmwareService.loadFile(link).use { it.bytes() }
}
