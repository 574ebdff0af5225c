/*
 * Each extension writes one typed value to SharedPreferences via editSync, which opens an editor,
 * runs the put on it, then commits synchronously before returning.
 */
package com.obvidor.immerse.immerse.utils

import android.annotation.SuppressLint
import android.content.SharedPreferences

/**
 * Saves data to [SharedPreferences]
 */

@SuppressLint("ApplySharedPref")
fun SharedPreferences.putString(name: String, value: String) =
    editSync { putString(name, value) }

@SuppressLint("ApplySharedPref")
fun SharedPreferences.putBoolean(name: String, value: Boolean) =
    editSync { putBoolean(name, value) }

@SuppressLint("ApplySharedPref")
fun SharedPreferences.putLong(name: String, value: Long) =
    editSync { putLong(name, value) }

@SuppressLint("ApplySharedPref")
fun SharedPreferences.putInt(name: String, value: Int) =
    editSync { putInt(name, value) }

private fun SharedPreferences.editSync(task: SharedPreferences.Editor.() -> Unit) {
    val editor = edit()
    task(editor)
    // commit blocks until written; its boolean success result is dropped, so callers cannot detect
    // a failed write.
    editor.commit()
}
