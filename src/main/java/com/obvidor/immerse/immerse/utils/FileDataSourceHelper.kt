/*
 * Contract for reading the whole file at a path into a byte array.
 */
package com.obvidor.immerse.immerse.utils

import java.io.IOException

interface FileDataSourceHelper {
    @Throws(IOException::class)
    fun getArrayData(filePath: String): ByteArray
}
