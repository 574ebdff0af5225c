/*
 * Declared order is not by magnitude: HIGH's ordinal precedes MEDIUM's.
 */
package com.obvidor.immerse.immerse.feature.app

enum class BatteryLevel {
    LOW,
    HIGH,
    MEDIUM
}
