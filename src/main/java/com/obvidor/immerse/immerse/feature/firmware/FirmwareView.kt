package com.obvidor.immerse.immerse.feature.firmware

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import com.obvidor.immerse.immerse.R
import kotlinx.android.synthetic.main.firmware_update_view.view.*

class FirmwareView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ConstraintLayout(context, attrs, defStyleAttr) {

    // Setting progress updates the bar and the label together; a value of 42 shows "42%". The
    // value is not clamped to the bar's range.
    var progress = 0
        set(value) {
            firmwareProgressBar.progress = value
            progressText.text = "$value%"
            field = value
        }

    // The layout is inflated into this view so the synthetic view references used by progress
    // resolve to its children.
    init {
        inflate(context, R.layout.firmware_update_view, this)
    }
}
