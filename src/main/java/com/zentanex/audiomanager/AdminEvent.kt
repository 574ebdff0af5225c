/*
 * Lists accessory lifecycle events, mostly as opposite pairs, plus Unpaired and TimeOut.
 */
package com.zentanex.audiomanager

enum class AdminEvent
{
    AccessoryConnected,
    AccessoryDisconnected,
    AccessoryReady,
    AccessoryNotReady,
    AccessoryAppeared,
    AccessoryVanished,
    AccessoryUnpaired,
    TimeOut
}
