/*
 * Declares five state flows of headset control readings, three numeric and two on/off, plus
 * subscribe and unsubscribe calls.
 */
package com.obvidor.immerse.immerse.zentanex.controls

import kotlinx.coroutines.flow.StateFlow

interface HeadsetControlsInfoSource {
    val gameChatLevel: StateFlow<Int>
    val micProgress100: StateFlow<Int>
    val wirelessBtMix: StateFlow<Int>
    val micMuteState: StateFlow<Boolean>
    val sideToneState: StateFlow<Boolean>
    fun subscribe()
    fun unsubscribe()
}
