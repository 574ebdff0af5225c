/*
 * Decides whether a firmware update is required by comparing the server's hex version against the
 * headset's current version converted to hex.
 */
package com.obvidor.immerse.immerse.usecases.firmware

import com.obvidor.immerse.immerse.zentanex.firmware.convertVersionToHex

class GetIfUpdateRequiredUseCaseImpl(
  private val getFirmwareInfoUseCase: GetFirmwareInfoUseCase,
  private val getHeadsetCurrentVersion: GetHeadsetCurrentVersionUseCase
) : GetIfUpdateRequiredUseCase {
  override suspend fun invoke(): Boolean {
    val currentVersion = getHeadsetCurrentVersion()
    // Throws IllegalStateException when the headset reports an empty version, before any server
    // lookup.
    check(currentVersion.isNotEmpty())
    val serverInfo = getFirmwareInfoUseCase()
    return serverInfo.versionHex > convertVersionToHex(currentVersion)
  }
}
