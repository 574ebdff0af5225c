/*
 * Holds FirmwareService's notification strings and converts the repository's file map into the
 * ImageType-keyed map that the headset update takes.
 */
@file:JvmName("FirmwareServiceKt")

package com.obvidor.immerse.immerse.zentanex.firmware

import com.zentanex.audiomanager.ImageType
import com.obvidor.immerse.immerse.repo.FilesRepository

import java.util.EnumMap
import java.util.HashMap

internal const val CHANNEL_ID = "Firmware Channel ID"
internal const val CHANNEL_NAME = "Northwind Foreground Service Channel"
internal const val FIRMWARE_RUNNING_MESSAGE = "Northwind headset firmware update running..."

internal fun EnumMap<FilesRepository.FilesType, ByteArray>.mapCollection(): HashMap<ImageType, ByteArray> {
  // All four file types must be present. A missing one makes !! throw, which FirmwareService
  // catches and reports as a lost connection.
  return hashMapOf(
      ImageType.Firmware to this[FilesRepository.FilesType.FIRMWARE]!!,
      ImageType.Data to this[FilesRepository.FilesType.DATA]!!,
      ImageType.Persist to this[FilesRepository.FilesType.PERSIST]!!,
      ImageType.Parameters to this[FilesRepository.FilesType.PARAMS]!!
  )
}
