/*
 * Holds the ids and protocol string of the attached USB device.
 */
package com.zentanex.audiomanager

class ConnectedUsbDevice {
    var deviceId: Int = 0
    var vendorId : Int = 0
    var protocolString : String = ""
}
