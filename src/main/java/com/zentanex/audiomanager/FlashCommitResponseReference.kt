/*
 * Adapts SessionManager.flashCommitResponse to a (ByteArray, Status) -> Unit function value,
 * forwarding both arguments unchanged.
 */
package com.zentanex.audiomanager

class FlashCommitResponseReference(
    private val manager : SessionManager
)

: (ByteArray, Status) -> Unit
{
    override operator fun invoke(bytes: ByteArray, status: Status)  {
        return manager.flashCommitResponse(bytes,status)
    }
}
