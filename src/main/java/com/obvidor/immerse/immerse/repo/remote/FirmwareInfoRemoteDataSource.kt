package com.obvidor.immerse.immerse.repo.remote

import com.obvidor.immerse.immerse.utils.Resource
import okhttp3.ResponseBody

/**
 * The body in a success resource is unread, so whoever takes it must read and close it.
 */
interface FirmwareInfoRemoteDataSource {
    /**
     * The firmware links XML; an unsuccessful response comes back as an error resource.
     */
    suspend fun getFirmwareLinksXml(): Resource<ResponseBody>
}
