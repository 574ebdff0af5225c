package com.obvidor.immerse.immerse.custom

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.obvidor.immerse.immerse.R
import kotlin.math.atan2
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The arc starts at the lower left, ARC_START_ANGLE degrees clockwise from three o'clock, and runs
 * ARC_SWEEP_ANGLE degrees clockwise, leaving a gap at the bottom.
 */
private const val ARC_START_ANGLE = 135f
private const val ARC_SWEEP_ANGLE = 270f

/**
 * A circular slider: the track is drawn with [mArcPaint], the part from the start up to [progress]
 * out of [mMax] with [mProgressPaint]. Touching or dragging on the arc sets the progress.
 */
open class SeekArc @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    interface OnSeekArcChangeListener {
        /**
         * fromUser is false when the progress was set from code.
         */
        fun onProgressChanged(seekArc: SeekArc?, value: Int, fromUser: Boolean)
        /**
         * onStartTrackingTouch and onStopTrackingTouch are called only from touch handling, never
         * when progress is set from code.
         */
        fun onStartTrackingTouch(seekArc: SeekArc?)
        fun onStopTrackingTouch(seekArc: SeekArc?)
    }

    private val strokeWidth = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics
    )

    protected val mArcPaint = Paint().apply {
        color = ContextCompat.getColor(context, R.color.colorLightGray)
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeWidth = this@SeekArc.strokeWidth
    }

    protected val mProgressPaint = Paint().apply {
        color = ContextCompat.getColor(context, R.color.colorAccent)
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeWidth = this@SeekArc.strokeWidth
        strokeCap = Paint.Cap.ROUND
    }

    /**
     * The square, centred in the view, that the arc is drawn in.
     */
    protected val mArcRect = RectF()

    var mMax = 100
        set(value) {
            field = value
            // Redraws so the filled part follows the new maximum.
            invalidate()
        }

    /**
     * Setting it from code also reports the change to the listener, with fromUser false.
     */
    var progress: Int
        get() = mProgress
        set(value) {
            updateProgress(value, false)
        }

    private var mProgress = 0

    private var onSeekArcChangeListener: OnSeekArcChangeListener? = null

    fun setOnSeekArcChangeListener(l: OnSeekArcChangeListener?) {
        onSeekArcChangeListener = l
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val contentWidth = w - paddingLeft - paddingRight
        val contentHeight = h - paddingTop - paddingBottom
        // Subtracting the stroke width keeps half the stroke on each side inside the content
        // square. For example, 200 px of content with an 8 px stroke gives a radius of 96.
        val radius = (min(contentWidth, contentHeight) - strokeWidth) / 2f
        val centerX = paddingLeft + contentWidth / 2f
        val centerY = paddingTop + contentHeight / 2f
        mArcRect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawArc(mArcRect, ARC_START_ANGLE, ARC_SWEEP_ANGLE, false, mArcPaint)
        if (mMax > 0) {
            // Skipped when mMax is 0 or less, since the sweep divides by it. For example, progress
            // 50 of 100 sweeps 135 of the 270 degrees.
            canvas.drawArc(mArcRect, ARC_START_ANGLE, ARC_SWEEP_ANGLE * progress / mMax, false, mProgressPaint)
        }
    }

    /**
     * Returning true claims the whole gesture, so MOVE, UP and CANCEL events reach this view.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                onSeekArcChangeListener?.onStartTrackingTouch(this)
                updateOnTouch(event)
            }
            MotionEvent.ACTION_MOVE -> updateOnTouch(event)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // The release point also sets the progress before the listener hears that tracking
                // stopped.
                updateOnTouch(event)
                onSeekArcChangeListener?.onStopTrackingTouch(this)
            }
        }
        return true
    }

    /**
     * Maps the touch angle onto the arc; touches in the gap at the bottom are ignored.
     */
    private fun updateOnTouch(event: MotionEvent) {
        val degrees = Math.toDegrees(
            atan2((event.y - mArcRect.centerY()).toDouble(), (event.x - mArcRect.centerX()).toDouble())
        )
        // atan2 gives -180..180, and with y growing downward the angle runs clockwise, as drawArc
        // does. Adding 720 keeps the remainder non-negative. For example, straight up is -90, and
        // (-90 - 135 + 720) % 360 = 135, the middle of the arc.
        val fromStart = (degrees - ARC_START_ANGLE + 720) % 360
        // Values above 270 fall in the 90-degree gap.
        if (fromStart > ARC_SWEEP_ANGLE) return
        // For example, 135 degrees from the start with mMax 100 gives 50.
        updateProgress((fromStart / ARC_SWEEP_ANGLE * mMax).roundToInt(), true)
    }

    private fun updateProgress(value: Int, fromUser: Boolean) {
        // The listener always gets the clamped value, even when it equals the old one.
        mProgress = value.coerceIn(0, mMax)
        onSeekArcChangeListener?.onProgressChanged(this, mProgress, fromUser)
        invalidate()
    }
}
