package com.obvidor.immerse.immerse.utils

import android.content.Context
import android.widget.Toast
import androidx.fragment.app.Fragment
import java.io.IOException
import timber.log.Timber

/**
 * Shows a toast if the fragment is attached to a context
 */
fun Fragment.toast(text: String, duration: Int = Toast.LENGTH_LONG) = context?.toast(text, duration)

/**
 * Duration 1 equals Toast.LENGTH_LONG; any other value falls back to a short toast.
 */
fun Context.toast(text: String, duration: Int = Toast.LENGTH_LONG) =
    Toast.makeText(this, text, duration).show()


/**
 * Returns [ByteArray] from a specified asset file
 * @param assetsFileName is the asset file name
 */
fun Context.getAssetsFileByte(assetsFileName: String): ByteArray {
    return try {
        // use closes the asset stream even when reading throws.
        assets.open(assetsFileName).use { it.readBytes() }
    } catch (exception: IOException) {
        Timber.e(exception.toString())
        // A missing or unreadable asset yields an empty array, so callers must check for zero
        // length rather than catch.
        ByteArray(0)
    }
}
