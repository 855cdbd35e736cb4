/*
 * Each round drains the due main-looper tasks, tests done and sleeps 20 ms; after the timeout,
 * done is tested once more, so false means it never held.
 */
package kg.onlinetaxi

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds: background work posts its results there. */
fun idleUntil(timeoutMs: Long = 10000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(20)
    }
    return done()
}
