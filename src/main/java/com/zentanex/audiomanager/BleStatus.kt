/*
 * Lists the link states that BleController forwards to its channel.
 */
package com.zentanex.audiomanager

enum class BleStatus {
    Connected, Disconnected, Ready
}
