package com.obvidor.immerse.immerse.repo.remote

/**
 * A loaded file is held in memory whole, as one array.
 */
interface FileRemoteSource {
    /**
     * Downloads the whole file at the full link.
     */
    suspend fun loadFile(link: String): ByteArray
}
