@file:JvmName("UpdateHeadsetFirmwareUseCaseKt")

package com.obvidor.immerse.immerse.usecases.firmware

/**
 * The check message of UpdateHeadsetFirmwareUseCaseImpl when no newer version exists.
 */
internal const val VERSION_IS_ACTUAL_MESS = "You have actual version!"
