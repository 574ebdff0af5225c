/*
 * Adapts SessionManager.commitConfigResponse to a (ByteArray, Status) -> Unit function value,
 * forwarding both arguments unchanged.
 */
package com.zentanex.audiomanager

class CommitConfigResponseReference(
    private val manager : SessionManager
)

: (ByteArray, Status) -> Unit
{
    override operator fun invoke(bytes: ByteArray, status: Status)  {
        return manager.commitConfigResponse(bytes,status)
    }
}
