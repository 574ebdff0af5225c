/*
 * Makes a SeekArc whose track and progress strokes are both dashed, using one shared 10-on, 10-off
 * DashPathEffect set once at construction on both paints.
 */
package com.obvidor.immerse.immerse.custom

import android.content.Context
import android.graphics.DashPathEffect
import android.util.AttributeSet

class SeekArcDotted : SeekArc {

  constructor(context: Context) : this(context, null)
  constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
  constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int
  ) : super(context, attrs, defStyleAttr) {
    // Dash and gap are each 10 units with phase 0; both paints share this single effect instance.
    val dashedPathEffect = DashPathEffect(floatArrayOf(10f, 10f), 0f)
    mArcPaint.pathEffect = dashedPathEffect
    mProgressPaint.pathEffect = dashedPathEffect
  }
}
