package com.zentanex.audiomanager

/**
 * Operating state kept by the engine and the session manager.
 */
enum class OperatingState {
    /**
     * The only constant, so every OperatingState value is NotInitialized.
     */
    NotInitialized
}
