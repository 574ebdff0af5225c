package com.zentanex.audiomanager

/**
 * State of the SDK's stack.
 */
enum class Stack {
    /**
     * Ordinals follow this order, so any ordinal comparison follows it too.
     */
    NotInitialized,
    Initializing,
    Initialized,
    Ready,
    Paused,
    Down
}
