package com.zentanex.audiomanager

/**
 * Destination field sub-field which indicates whether the command is intended for
 * framework or application
 */
enum class Dest {
    /**
     * Selects whether a command goes to the app or the framework.
     */
    App,
    Framework
}
