/*
 * Lists the link kinds, Bluetooth or USB, over which a connection is made.
 */
package com.zentanex.audiomanager

enum class ConnectionType {
    Bluetooth,
    Usb
}
