package com.obvidor.immerse.immerse.feature.equalizer

import kotlin.math.roundToInt

/**
 * Device band gains run from MIN_GAIN to MAX_GAIN dB; the sliders show them on a 0..100 scale.
 */
private const val MIN_GAIN = -12
/**
 * The range spans 24 dB, so one slider step is 0.24 dB, and neighbouring steps can round to the
 * same gain.
 */
private const val MAX_GAIN = 12

/**
 * Gain to slider value, e.g. -12 gives 0, 0 gives 50 and 12 gives 100.
 */
fun incoded100UI(gain: Int): Int =
    ((gain - MIN_GAIN) * 100.0 / (MAX_GAIN - MIN_GAIN)).roundToInt()

/**
 * Slider value back to the nearest gain, e.g. 54 gives 1.
 */
fun decoded100UI(value100: Int): Int =
    (value100 * (MAX_GAIN - MIN_GAIN) / 100.0 + MIN_GAIN).roundToInt()
