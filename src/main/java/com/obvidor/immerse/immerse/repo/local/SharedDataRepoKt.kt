/*
 * Preferences file name and key strings used by SharedDataRepoImpl. Changing any value leaves data
 * stored under the old name unread.
 */
package com.obvidor.immerse.immerse.repo.local

internal const val SHARED_NAME = "immerse_shared"

internal const val USER_EMAIL = "user_email"

internal const val SELECTED_BACKGROUND = "selected_background"

internal const val BATTERY_LEVEL = "battery_level"

internal const val SELECTED_SOURCE_MIX = "selected_source_mix"
