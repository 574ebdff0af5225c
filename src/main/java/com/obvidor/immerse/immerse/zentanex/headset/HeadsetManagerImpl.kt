package com.obvidor.immerse.immerse.zentanex.headset

private const val NO_APP_SET = -1
private const val APP_SET_1 = 1
private const val APP_SET_0 = 0
private const val APP_SET_INDEX = 3
private const val FW_INFO_COMMAND = "FWInfo"
private const val UPDATE_IMAGE_COMMAND = "UpdateImage"
private const val FIRMWARE_SET_0 = 0x48000
/**
 * Each parameters area begins 0x10000 below its firmware set, so PARAMS_SET_0 is 0x38000.
 */
private const val PARAMS_SET_0 = FIRMWARE_SET_0 - 0x10000
private const val DATA_SET_0 = 0x10C000
private const val FIRMWARE_SET_1 = 0x22C000
/**
 * Same 0x10000 offset: 0x22C000 - 0x10000 = 0x21C000.
 */
private const val PARAMS_SET_1 = FIRMWARE_SET_1 - 0x10000
private const val DATA_SET_1 = 0x300000
/**
 * Kept as a Double so that progress computed as files done over this count is fractional, e.g. 1 /
 * 4.0 = 0.25.
 */
private const val ALL_FILES_NUMBER = 4.0
private const val PERSIST = 0x28000
private const val AUTO_SHUT_DOWN_MIN = "AutoShutdownMinutes"
private const val NEVER_AUTO_SHUT_DOWN = 0
private const val YOU_MUST_NOT_TOUCH_MANAGER_WHILE_UPDATE="Yo mustn't turn audio manager until update process is't finished!"
private const val DEVICE_NAME = "Audeze Penrose"
