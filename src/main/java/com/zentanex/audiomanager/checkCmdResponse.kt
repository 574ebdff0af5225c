/*
 * Holds a CmdResponse result together with a mutable Boolean ok flag.
 */
package com.zentanex.audiomanager

data class checkCmdResponse(var ok: Boolean, var result: CmdResponse)
