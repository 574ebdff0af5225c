/*
 * A ConstraintLayout that inflates layout_background_update into itself; every constructor leads
 * to the three-argument one. setBackground puts a bitmap into the backgroundImg view, and passing
 * null clears the image.
 */
package com.obvidor.immerse.immerse.custom

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.obvidor.immerse.immerse.R

class UpdateBackgroundButton : ConstraintLayout {
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context)
            .inflate(R.layout.layout_background_update, this, true)
    }

    /**
     * This overload takes a Bitmap and changes only the inner ImageView, not this view's own
     * background.
     */
    fun setBackground(bitmap: Bitmap?) {
        findViewById<ImageView>(R.id.backgroundImg).setImageBitmap(bitmap)
    }
}
