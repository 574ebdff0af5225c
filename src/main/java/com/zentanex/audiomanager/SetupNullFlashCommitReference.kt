/*
 * Wraps SessionManager.setupNullFlashCommit as a (ByteArray) -> ByteArray function, whose result
 * is declared never null.
 */
package com.zentanex.audiomanager

class SetupNullFlashCommitReference(
    private val manager : SessionManager
)

: (ByteArray) -> ByteArray
{
    override operator fun invoke(bytes: ByteArray): ByteArray {
        return manager.setupNullFlashCommit(bytes)
    }
}
