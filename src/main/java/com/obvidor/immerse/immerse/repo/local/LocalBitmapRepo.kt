/*
 * Contract for saving a picked image as a file, deleting it, and decoding it back into a bitmap
 * with an optional size cap.
 */
package com.obvidor.immerse.immerse.repo.local

import android.graphics.Bitmap
import android.net.Uri
import java.io.IOException

interface LocalBitmapRepo {
    @Throws(IOException::class)
    fun saveBackground(uri: Uri, fileName: String)
    fun removeFile(fileName: String)
    fun decodeFile(fileName: String, maxSize: Int? = null): Bitmap?
}
