/*
 * Draws a two-sided switch face. The bordered background is stretched over the canvas clip area,
 * then each half gets either an icon bitmap or, if there is none, centred white text. Icons are
 * turned into 18×10 dp bitmaps once in init. Text is centred at one quarter and three quarters of
 * the width, on a shared baseline computed from the measured text height so the text sits on the
 * horizontal middle line.
 */
package com.obvidor.immerse.immerse.custom

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.TypedValue
import androidx.core.graphics.drawable.toBitmap
import com.obvidor.immerse.immerse.R

class SwitchDrawableTextAndIcon(
  private val context: Context,
  private val leftText: String? = null,
  private val rightText: String? = null,
  leftDrawableId: Int? = null,
  rightDrawableId: Int? = null
) : Drawable() {

  private val textPaint: Paint
  private val background: Drawable
  private val leftDrawable: Bitmap?
  private val rightDrawable: Bitmap?
  private val padding: Float

  /**
   * Colour, text size and the background drawable come from resources, so every draw reuses these
   * objects instead of loading them again.
   */
  init {
    textPaint = Paint().apply {
      color = context.resources.getColor(android.R.color.white)
      isAntiAlias = true
      style = Paint.Style.FILL
      textSize = context.resources.getDimensionPixelSize(R.dimen.switch_text).toFloat()
      textAlign = Paint.Align.CENTER
    }
    background = context.resources.getDrawable(R.drawable.border_switch, null)
    leftDrawable = leftDrawableId?.let {
      context.resources.getDrawable(it, null).toBitmap(dpToPx(18), dpToPx(10))
    }
    rightDrawable = rightDrawableId?.let {
      context.resources.getDrawable(it, null).toBitmap(dpToPx(18), dpToPx(10))
    }
    padding = dpToPx(8).toFloat()
  }

  /**
   * Converts dp to pixels with the display density and truncates toward zero; for example, 18 dp
   * at density 2.5 gives 45 px.
   */
  private fun dpToPx(dp: Int): Int {
    return TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_DIP,
      dp.toFloat(),
      context.resources.displayMetrics
    ).toInt()
  }

  override fun draw(canvas: Canvas) {
    // The background's bounds are reset from the clip on every draw, so it follows whatever area
    // the drawable is given.
    background.bounds = canvas.clipBounds
    background.draw(canvas)

    val bounds = Rect()
    (leftText ?: rightText)?.let {
      textPaint.getTextBounds(it, 0, it.length, bounds)
    }

    val hLine = canvas.clipBounds.height() / 2f
    val wLine = canvas.clipBounds.width().toFloat()
    // Baseline is the vertical middle plus half the text height; for example, a clip height of 40
    // and a text height of 12 give 20 + 6 = 26.
    val strLen = bounds.height() / 2f + hLine
    // Text centre x for the left half; the right text uses three times this value, so a width of
    // 200 gives 50 and 150.
    val leftPart = wLine / 4

    // An icon takes priority over text on each side; it is vertically centred and inset from the
    // left edge by padding.
    leftDrawable?.let {
      canvas.drawBitmap(it, padding, hLine - it.height / 2F, null)
    } ?: leftText?.let {
      canvas.drawText(it, 0, it.length, leftPart, strLen, textPaint)
    }

    rightDrawable?.let {
      // The right icon is placed so its right edge sits padding away from the canvas's right edge.
      canvas.drawBitmap(it, wLine - it.width - padding, hLine - rightDrawable.height / 2f, null)
    } ?: rightText?.let {
      canvas.drawText(it, 0, it.length, leftPart * 3, strLen, textPaint)
    }
  }

  override fun setAlpha(alpha: Int) {}

  override fun setColorFilter(cf: ColorFilter?) {}

  override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
