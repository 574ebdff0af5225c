/*
 * Turns FirmwareService's firmware XML response into a Resource, carrying the body on success and
 * an error message with the HTTP code otherwise.
 */
package com.obvidor.immerse.immerse.repo.remote

import com.obvidor.immerse.immerse.utils.Resource
import okhttp3.ResponseBody

class FirmwareInfoRemoteDataSourceImpl(
    private val firmwareService: FirmwareService
) : FirmwareInfoRemoteDataSource {

    override suspend fun getFirmwareLinksXml(): Resource<ResponseBody> {
        val response = firmwareService.getFirmwareLinksXml()
        val body = response.body()
        // A successful response without a body also becomes an error.
        return if (response.isSuccessful && body != null) {
            Resource.success(body)
        } else {
            Resource(Resource.Status.ERROR, null, "Firmware info request failed: ${response.code()}")
        }
    }
}
