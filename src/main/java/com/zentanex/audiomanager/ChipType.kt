/*
 * Enumerates the two chip kinds the program distinguishes.
 */
package com.zentanex.audiomanager

enum class ChipType {
   SDHM, AV345X
}
