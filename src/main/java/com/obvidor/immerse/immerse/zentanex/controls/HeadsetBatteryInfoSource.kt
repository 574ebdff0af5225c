/*
 * Declares a battery-level state flow with subscribe and unsubscribe calls.
 */
package com.obvidor.immerse.immerse.zentanex.controls

import kotlinx.coroutines.flow.StateFlow

interface HeadsetBatteryInfoSource {
    val batteryLevel: StateFlow<Int>
    fun subscribe()
    fun unsubscribe()
}
