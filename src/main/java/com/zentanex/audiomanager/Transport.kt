package com.zentanex.audiomanager

/**
 * The link the SDK talks to the accessory over.
 */
enum class Transport {
    Usb,
    Bluetooth,
    /**
     * Ordinal order is Usb, Bluetooth, Ble; adding constants at the end keeps existing ordinals.
     */
    Ble
}
