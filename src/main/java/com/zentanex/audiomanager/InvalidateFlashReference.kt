package com.zentanex.audiomanager

/**
 * Wraps SessionManager.invalidateFlash as a (ByteArray) -> ByteArray? value, so it can be stored
 * and passed where a function type is expected.
 */
class InvalidateFlashReference(
    private val manager : SessionManager
)

: (ByteArray) -> ByteArray?
{
    override operator fun invoke(bytes: ByteArray): ByteArray? {
        return manager.invalidateFlash(bytes)
    }
}
