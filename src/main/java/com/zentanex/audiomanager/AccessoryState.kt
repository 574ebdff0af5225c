/*
 * Holds mutable session state, starting unauthenticated with an Undefined execution mode.
 */
package com.zentanex.audiomanager

class AccessoryState
{
    var authenticated = false
    var mode = ExecMode.Undefined
}
