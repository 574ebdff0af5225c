/*
 * Stores bitmaps as files in the app's private files directory. saveBackground decodes the image
 * behind a content Uri and writes it as a PNG, decodeFile reads it back and can scale it to
 * maxSize, and removeFile deletes it. Failures in removing and decoding are logged and swallowed,
 * while saving lets IOException reach the caller.
 */
package com.obvidor.immerse.immerse.repo.local

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import timber.log.Timber

class LocalBitmapRepoImpl(private val context: Context) : LocalBitmapRepo {
    override fun removeFile(fileName: String) {
        try {
            val file = File(context.filesDir, fileName)
            // check throws IllegalStateException when delete returns false, for example for a
            // missing file, so that case ends in the catch and is only logged as a warning.
            check(file.delete()) { "File $fileName couldn't remove" }
        } catch (t: Exception) {
            Timber.w(t)
        }
    }

    override fun decodeFile(fileName: String, maxSize: Int?): Bitmap? {
        return try {
            val file = File(context.filesDir, fileName)
            val bitmap = BitmapFactory.decodeFile(file.absolutePath)
            if (maxSize != null) {
                // Falls back to the full-size bitmap if the resize gives null.
                getResizedBitmap(bitmap, maxSize) ?: bitmap
            } else {
                bitmap
            }
        } catch (e: Exception) {
            Timber.e(e, "Cant decode $fileName")
            null
        }
    }

    // Scales the longer side down to maxSize, keeping the aspect ratio
    private fun getResizedBitmap(image: Bitmap, maxSize: Int): Bitmap? {
        val ratio: Float = image.width.toFloat() / image.height.toFloat()
        var width: Int = maxSize
        var height: Int = maxSize
        // Example: 4000x2000 with maxSize 1000 gives ratio 2.0, so 1000x500; 2000x4000 gives ratio
        // 0.5, so 500x1000. Square images take the else branch and come out maxSize on both sides,
        // and images smaller than maxSize are scaled up.
        if (ratio > 1) {
            width = maxSize
            height = (width / ratio).toInt()
        } else {
            height = maxSize
            width = (height * ratio).toInt()
        }
        return Bitmap.createScaledBitmap(image, width, height, true)
    }

    @Throws(IOException::class)
    override fun saveBackground(uri: Uri, fileName: String) {
        FileOutputStream(File(context.filesDir, fileName)).use {
            // use closes the input stream once decoding is done, before the PNG is written;
            // FileOutputStream truncates any existing file of the same name.
            val bitMap: Bitmap = context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitMap.compress(Bitmap.CompressFormat.PNG, 100, it)
            it.flush()
        }
    }
}
