/*
 * Holds a firmware version string, its numeric hex form and four link strings.
 */
package com.obvidor.immerse.immerse.usecases.entities

data class FirmwareInfo(
    val firmwareVersion: String,
    val versionHex: Int,
    val firmwareLink: String,
    val paramsLink: String,
    val persistLink: String,
    val dataLink: String
)
