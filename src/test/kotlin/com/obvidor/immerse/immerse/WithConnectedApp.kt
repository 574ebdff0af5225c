package com.obvidor.immerse.immerse

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.navigation.findNavController
import com.obvidor.immerse.immerse.feature.app.AppActivity
import com.obvidor.immerse.stubs.HeadsetStandIn
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Starts AppActivity with the headset stand-in switched on, waits until the app has connected
 * (the headset battery shows), runs [test], and stops the app again (the SDK's
 * audioManager.activeManagers is static, so every test must stop it).
 */
fun withConnectedApp(test: (AppActivity, HeadsetStandIn) -> Unit) {
    val headset = HeadsetStandIn()
    val controller = Robolectric.buildActivity(AppActivity::class.java).setup()
    try {
        val activity = controller.get()
        idleUntil { activity.findViewById<View>(R.id.batteryLevelIndicatorText).visibility == View.VISIBLE }
        test(activity, headset)
    } finally {
        controller.pause().stop().destroy()
    }
}

/** Opens a screen through the navigation panel, as a user does, and waits until it shows. */
fun AppActivity.open(entry: Int, screen: Int) {
    findViewById<View>(R.id.toolbarBtn).performClick()
    findViewById<View>(entry).performClick()
    idleUntil { findNavController(R.id.navHostContainer).currentDestination?.id == screen }
    shadowOf(Looper.getMainLooper()).idle()
}

/** The text a TextView shows. */
fun AppActivity.text(id: Int): String = findViewById<TextView>(id).text.toString()

/** Slides a bar all the way to the right by touch, as a user does: start, track and stop. */
fun SeekBar.slideToEnd() {
    val time = SystemClock.uptimeMillis()
    listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
        val event = MotionEvent.obtain(time, time, it, width.toFloat(), height / 2f, 0)
        dispatchTouchEvent(event)
        event.recycle()
    }
}
