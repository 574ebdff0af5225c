/*
 * Holds mutable identity and connection-status fields for one accessory, each starting at a
 * default until other code assigns it.
 */
package com.zentanex.audiomanager

class AccessoryInfo
{
    var connected = false
    var reConnected = false
    var ready = false
    // Stays null until a USB device is assigned.
    var usbDevice : ConnectedUsbDevice?= null
    var name : String = ""
    var manufacturer: String = ""
    var modelNumber : String = ""
    var firmwareRev : String = ""
    var hardwareRev : String = ""
    var serialNumber: String = ""
    var accProtocol: String = ""
    var imageMap0 = ImageMap()
    var imageMap1 = ImageMap()
    var chipGen = ChipType.AV345X
    var fwTech = FWTech.Single
    var frameworkVersion : String = "0.0"
}
