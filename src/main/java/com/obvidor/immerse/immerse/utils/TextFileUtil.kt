package com.obvidor.immerse.immerse.utils

import android.content.Context
import android.widget.Toast
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import timber.log.Timber

/**
 * Saves note as a text file in the "Notes" folder under [path]
 */
fun generateNoteOnSD(context: Context?, sFileName: String, sBody: String, path: String) {
    try {
        val root = File(path, "Notes")
        if (!root.exists()) {
            // The result of mkdirs is ignored. If the folder cannot be made, the FileWriter throws
            // IOException, which is caught below.
            root.mkdirs()
        }
        val gpxFile = File(root, sFileName)
        // FileWriter replaces any existing file of the same name rather than appending to it.
        FileWriter(gpxFile).use { writer ->
            writer.append(sBody)
            writer.flush()
        }
        // The toast appears only when every write step succeeds; failures are only logged.
        Toast.makeText(context, "Saved", Toast.LENGTH_SHORT).show()
    } catch (exception: IOException) {
        // Only the exception's string is logged, without its stack trace.
        Timber.e(exception.toString())
    }
}

/**
 * Current local date and time, in a form that can stand in a file name, e.g. "2024-05-17_14-03-22".
 */
fun getDate(): String = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(Date())
