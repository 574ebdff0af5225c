package com.obvidor.immerse.immerse.zentanex.firmware

/**
 * As a const val it is inlined into every use at compile time, so callers must be recompiled after
 * it changes.
 */
const val isEmulateAccessoryMode = false

// Packs "major.minor.patch" into a single int as 0xMMmm + patch
fun convertVersionToHex(version: String): Int {
  // The version needs at least three dot-separated parts; extra parts are ignored. Fewer parts
  // throw, and so do non-numeric parts.
  val (majorVer, minorVer, maintenanceVer) = version.split(".")
  // For example, "1.2.3" gives 0x010203, which is 66051. The patch is not masked, so 256 carries
  // into the minor byte.
  return ((majorVer.toInt() and 0xFF) shl 16) + ((minorVer.toInt() and 0xFF) shl 8) + maintenanceVer.toInt()
}
