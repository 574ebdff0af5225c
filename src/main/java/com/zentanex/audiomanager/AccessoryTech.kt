/*
 * Tells whether an accessory runs single or dual firmware.
 */
package com.zentanex.audiomanager

enum class AccessoryTech
{
    SingleFirmware,
    DualFirmware
}
