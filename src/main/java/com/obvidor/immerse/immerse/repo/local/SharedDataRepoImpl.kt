package com.obvidor.immerse.immerse.repo.local

import android.content.Context
import android.content.SharedPreferences
import com.obvidor.immerse.immerse.utils.putBoolean
import com.obvidor.immerse.immerse.utils.putInt
import com.obvidor.immerse.immerse.utils.putString

/**
 * Backs each SharedDataRepo property with one key in the private "immerse_shared" preferences
 * file. Because the class delegates SharedPreferences to that file, it exposes the full
 * SharedPreferences interface, and the getters call getString, getInt and getBoolean directly.
 * Missing keys read as an empty string, 0 or false, and ?: "" turns a null string into an empty
 * one. Writes go through the putString, putInt and putBoolean helpers from the utils package.
 */
class SharedDataRepoImpl(context: Context) : SharedDataRepo, SharedPreferences by context.getSharedPreferences(
    SHARED_NAME,
    Context.MODE_PRIVATE
) {
    override var userEmail: String
        get() = getString(USER_EMAIL, "") ?: ""
        set(value) = putString(USER_EMAIL, value)

    override var selectedBackgroundPath: String
        get() = getString(SELECTED_BACKGROUND, "") ?: ""
        set(value) = putString(SELECTED_BACKGROUND, value)

    override var batteryLevel: Int
        get() = getInt(BATTERY_LEVEL, 0)
        set(value) = putInt(BATTERY_LEVEL, value)

    override var selectedSourceMix: Boolean
        get() = getBoolean(SELECTED_SOURCE_MIX, false)
        set(value) = putBoolean(SELECTED_SOURCE_MIX, value)
}
