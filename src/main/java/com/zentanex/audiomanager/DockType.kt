/*
 * Names the dock link kinds: USB, Bluetooth, BLE, or all of them.
 */
package com.zentanex.audiomanager

enum class DockType {
    Usb,
    Bt,
    Ble,
    All
}
