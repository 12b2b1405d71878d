package com.garretia.app

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper (advancing its clock by step, if given) until done() holds, while work goes on on IO threads. */
fun idleUntil(what: String, step: Duration = Duration.ZERO, done: () -> Boolean) {
    repeat(600) {
        if (step.isZero) shadowOf(Looper.getMainLooper()).idle() else shadowOf(Looper.getMainLooper()).idleFor(step)
        if (done()) return
        Thread.sleep(20)
    }
    throw AssertionError("timed out waiting for $what")
}
