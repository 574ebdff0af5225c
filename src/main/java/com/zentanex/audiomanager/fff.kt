package com.zentanex.audiomanager

/**
 * Pairs a command name with the Action to apply.
 */
data class fff(var command: String, var what: Action)
