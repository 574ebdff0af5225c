/*
 * Adapts SessionManager.flashNullCommitResponse to a (ByteArray, Status) -> Unit function value,
 * forwarding both arguments unchanged.
 */
package com.zentanex.audiomanager

class FlashNullCommitResponseReference(
    private val manager : SessionManager
)

: (ByteArray, Status) -> Unit
{
    override operator fun invoke(bytes: ByteArray, status: Status)  {
        return manager.flashNullCommitResponse(bytes,status)
    }
}
