package com.obvidor.immerse.immerse.repo.remote

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * Retrofit interface of the firmware download server, relative to the base URL set in RepoModule.
 */
interface FirmwareService {
    /**
     * The XML listing the latest firmware version and the links of its files.
     */
    @GET("firmware.xml")
    suspend fun getFirmwareLinksXml(): Response<ResponseBody>

    /**
     * One file by its full link; streamed, so the body is read from the connection as it comes.
     */
    @Streaming
    @GET
    suspend fun loadFile(@Url link: String): ResponseBody
}
