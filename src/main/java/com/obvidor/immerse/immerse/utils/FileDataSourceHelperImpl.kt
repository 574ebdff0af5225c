/*
 * Reads an entire file into memory by path, closing the stream on both success and failure.
 */
package com.obvidor.immerse.immerse.utils

import java.io.File
import java.io.FileInputStream
import java.io.IOException

import timber.log.Timber

class FileDataSourceHelperImpl : FileDataSourceHelper {
    @Throws(IOException::class)
    override fun getArrayData(filePath: String): ByteArray {
        var iStream: FileInputStream? = null
        return try {
            val file = File(filePath)
            iStream = FileInputStream(file)

            val bytes = iStream.readBytes()

            // The stream is closed before the bytes are returned.
            iStream.close()

            bytes
        } catch (e: Exception) {
            Timber.e(e.message.orEmpty())
            // Failures while closing are logged and ignored, so the original failure still
            // propagates.
            try {
                iStream?.close()
            } catch (e: Exception) {
                Timber.e(e.message.orEmpty())
            }
            Timber.e("Couldn't read the file $filePath")
            // Any failure, such as a missing file or a read error, is rethrown as RuntimeException
            // after logging.
            throw RuntimeException("Can't find file $filePath")
        }
    }
}
