package com.zentanex.audiomanager

/**
 * Holds the version, size and flash address the device reports for each of its three image kinds.
 * Every field starts at zero until a device value is stored.
 */
class ImageMap {
    var firmwareVersion = 0x00000000     // 'Firmware' }
    var paramsVersion = 0x00000000       // 'Parameters' } Image Revisions on device
    var dataVersion = 0x00000000         // 'Data' }

    var firmwareSize = 0x00000000        // 'Firmware'
    var paramsSize = 0x00000000          // 'Parameters' } Image sizes in bytes from device
    var dataSize = 0x00000000            // 'Data'

    var firmwareAddress: Int  = 0       // 'Firmware'
    var paramsAddress = 0               // 'Parameters'    } Image locations on device in flash memory
    var dataAddress = 0                 // 'Data'
}
