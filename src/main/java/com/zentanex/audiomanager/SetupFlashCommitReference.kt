/*
 * Wraps SessionManager.setupFlashCommit as a (ByteArray) -> ByteArray? function, returning its
 * possibly null result directly.
 */
package com.zentanex.audiomanager

class SetupFlashCommitReference(
    private val manager : SessionManager
)

: (ByteArray) -> ByteArray?
{
    override operator fun invoke(bytes: ByteArray): ByteArray? {
        return manager.setupFlashCommit(bytes)
    }
}
