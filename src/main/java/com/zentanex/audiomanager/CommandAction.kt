/*
 * Pairs a mutable command string with the Action to perform.
 */
package com.zentanex.audiomanager

data class CommandAction(var command: String, var action: Action)
