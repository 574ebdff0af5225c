/*
 * Draws a full 360° circle with the arc paint before the normal SeekArc drawing, so the track
 * shows as a complete ring and super's arc and progress paint on top.
 */
package com.obvidor.immerse.immerse.custom

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet

class SeekArcWithBackground : SeekArc {
  constructor(context: Context) : this(context, null)
  constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
  constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int
  ) : super(context, attrs, defStyleAttr)

  override fun onDraw(canvas: Canvas) {
    // This must come before super.onDraw, or the ring would cover the progress arc.
    canvas.drawArc(mArcRect, 0f, 360f, false, mArcPaint)
    super.onDraw(canvas)

  }

}
