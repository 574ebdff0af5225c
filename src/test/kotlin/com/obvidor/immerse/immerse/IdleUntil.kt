package com.obvidor.immerse.immerse

import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper, its clock kept in step with real time, until [done] holds; fails after
 * [seconds]. The headset stand-in answers on its own thread and the SDK hands replies on from its
 * threads, so app state that depends on the headset arrives in real time.
 */
fun idleUntil(seconds: Long = 15, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!done()) {
        // Checked only after done() fails, so a condition met in the last round still passes.
        check(System.currentTimeMillis() < end) { "not reached within $seconds s" }
        // Sleeps real time, then advances the looper clock by the same 20 ms, so delayed
        // main-thread work falls due at the pace it would on a phone.
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }
}
