package com.zentanex.audiomanager

// AV35xx Audio DSP image types used in OTA operation
enum class ImageType (val v: Byte) {
    /**
     * The v byte is the type code used on the wire, for example Firmware is 0x02.
     */
    None       (0x00),
    Parameters (0x01),
    Firmware   (0x02),
    Data       (0x03),
    Persist    (0x04),
}
