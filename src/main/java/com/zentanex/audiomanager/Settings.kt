package com.zentanex.audiomanager

/**
 * Switches of the SDK's environment, set with audioManager.setEnv.
 */
enum class Settings {
    /**
     * Ordinals follow declaration order, so adding switches at the end keeps existing ordinals.
     */
    AutoImageUpdate,
    Show,
    ForceApp,
    MatchProtocolString
}
