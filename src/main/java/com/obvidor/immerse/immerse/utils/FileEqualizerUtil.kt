/*
 * Saves and loads equalizer gain files through a content resolver, storing one byte per band.
 */
package com.obvidor.immerse.immerse.utils

import android.content.Context
import android.net.Uri

import com.obvidor.immerse.immerse.feature.equalizer.entity.GainedValueUI
import com.obvidor.immerse.immerse.zentanex.equalizer.HS_BANDS_COUNT

import java.io.IOException

const val FILE_EXTENSION = "pnreq"

/**
 * Maps each gain value to a single byte, keeping the list's band order.
 */
fun List<GainedValueUI>.toHexString(): ByteArray {
    return map { it.gainedValue.toByte() }.toByteArray()
}

/**
 * IOExceptions are printed and swallowed, so callers get no signal that the write failed.
 */
fun writeInFile(context: Context, uri: Uri, byteArray: ByteArray) {
    try {
        val stream = context.contentResolver.openOutputStream(uri)
        stream!!.use {
            it.write(byteArray)
            it.flush()
        }
    } catch (e: IOException) {
        e.printStackTrace()
    }
}

@Throws(IOException::class)
fun readFromFile(context: Context, uri: Uri): ByteArray {
    // Succeeds only if the content is exactly HS_BANDS_COUNT bytes; a null stream or any other
    // size throws Exception("Invalid size").
    return context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        ?.takeIf { it.size == HS_BANDS_COUNT } ?: throw Exception("Invalid size")
}
