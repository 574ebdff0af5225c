package com.obvidor.immerse.immerse.feature.firmware

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.obvidor.immerse.immerse.R

class FirmwareView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ConstraintLayout(context, attrs, defStyleAttr) {

    // Setting progress updates the bar and the label together; a value of 42 shows "42%". The
    // value is not clamped to the bar's range.
    var progress = 0
        set(value) {
            findViewById<ProgressBar>(R.id.firmwareProgressBar).progress = value
            findViewById<TextView>(R.id.progressText).text = "$value%"
            field = value
        }

    // The layout is inflated into this view so the findViewById lookups in progress resolve to its
    // children.
    init {
        inflate(context, R.layout.firmware_update_view, this)
    }
}
