@file:JvmName("UpdateHeadsetFirmwareUseCaseKt")

package com.obvidor.immerse.immerse.usecases.firmware

/**
 * Same text as the check message in UpdateHeadsetFirmwareUseCaseImpl.
 */
private const val VERSION_IS_ACTUAL_MESS = "You have actual version!"
