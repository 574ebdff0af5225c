package com.zentanex.audiomanager

//The current Accessory is the one to which the phone is connected.
class CurrentAccessory {
    /**
     * Starts disconnected and not ready, and stays that way until the connection state is updated.
     */
    var connected = false
    var reConnected = false
    var ready: InternalAdminEvent = InternalAdminEvent.AccessoryNotReady
    /**
     * Numeric and string fields keep 0 or empty when the accessory does not report them.
     */
    var appModuleId = 0                   //The App's moduleId, if available
    var name: String = ""               //The App's name if available
    var manufacturer = ""               //The App's manufacturer name if available
    var modelNumber = ""                //The App's model number if available
    var firmwareRev = ""                //The App's firmwareRev if available
    var hardwareRev = ""                //The App's hardwareRev if available
    var serialNumber = ""               //The App's serialNumber if available
    var dataVersion = 0              //The App's dataVersion if available
    var firmwareVersion = 0           //The Firmware's firmwareVersion if available
    var paramsVersion = 0             //The Firmware's paramsVersion if available
    var accProtocol = ""                //The App's Protocol name if specified
    var execMode = ExecMode.Undefined   //The current execution environment of the App
    /**
     * Image maps for the two image types, each starting empty.
     */
    var type0Image: ImageMap = ImageMap()  //The current Type 0 images
    var type1Image: ImageMap = ImageMap()  //The current Type 1 images
    /**
     * Defaults to AV345X until another chip generation is set.
     */
    var chipGeneration = ChipType.AV345X
    // The following are attributes of the Firmware
    var fwTech = FWTech.Single
    val usbDevice = ConnectedUsbDevice()
}
