/*
 * Checks the two background buttons on AppActivity: picking an image into each, choosing between
 * them, and removing one with a long click. The controller and activity are built once per test
 * instance. pick() writes a PNG of the given size into the cache, clicks the button, answers the
 * GET_CONTENT request, then resumes and idles the looper. Image widths tell the pictures apart:
 * 300 by 100 for the first button and 100 by 300 for the second.
 */
package com.obvidor.immerse.immerse.feature.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.widget.ImageView
import com.obvidor.immerse.immerse.R
import com.obvidor.immerse.immerse.custom.UpdateBackgroundButton
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BackgroundImagesTest {

    private val controller: ActivityController<AppActivity> =
        Robolectric.buildActivity(AppActivity::class.java).setup()
    private val activity = controller.get()

    /**
     * Null when the view has no drawable or one that is not a BitmapDrawable.
     */
    private fun ImageView.bitmap(): Bitmap? = (drawable as? BitmapDrawable)?.bitmap

    private fun screenBitmap() = activity.findViewById<ImageView>(R.id.backgroundImg).bitmap()

    /**
     * A tap on a button without an image opens the picker; the image comes back while our
     * activity is stopped, as with a real picker.
     */
    private fun pick(button: UpdateBackgroundButton, width: Int, height: Int) {
        val image = File(activity.cacheDir, "picked.png")
        image.outputStream().use {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        button.performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // The result is delivered between stop and restart, so the code under test must handle a
        // result that lands before onResume.
        controller.pause().stop()
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        controller.restart().resume()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun buttonsPickSelectAndRemoveImages() {
        val first = activity.findViewById<UpdateBackgroundButton>(R.id.updateBackgroundBtnFirst)
        val second = activity.findViewById<UpdateBackgroundButton>(R.id.updateBackgroundBtnSecond)

        pick(first, 300, 100)
        // The button's own thumbnail and the screen background differ: 200 wide on the button, the
        // full 300 on the screen.
        assertEquals(200, first.findViewById<ImageView>(R.id.backgroundImg).bitmap()!!.width)
        assertEquals(300, screenBitmap()!!.width)

        pick(second, 100, 300)
        assertEquals(100, screenBitmap()!!.width)

        // A plain click on a button that already holds an image selects it as the background
        // instead of opening the picker again, so the width returns to 300.
        first.performClick()
        assertEquals(300, screenBitmap()!!.width)

        first.performLongClick()
        assertNull(screenBitmap())
        assertNull(first.findViewById<ImageView>(R.id.backgroundImg).bitmap())
        // The stored copy in filesDir, named after the button's id, must not exist after the long
        // click.
        assertFalse(File(activity.filesDir, "updateBackgroundBtnFirst.png").exists())
    }
}
