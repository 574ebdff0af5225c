/*
 * Pairs a charge value with the band AppViewModel derived from it.
 */
package com.obvidor.immerse.immerse.feature.app

class Battery(
    val batteryCharge: Int,
    val level: BatteryLevel
)
