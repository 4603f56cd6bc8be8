package com.ralrarix.noticiencia

import android.os.Looper
import com.squareup.picasso.PicassoProvider
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host's part that Robolectric leaves undone, and waiting for the app's threads. */
object Host {
    fun prepare() {
        // Robolectric creates manifest providers only on first ContentResolver use.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.ralrarix.noticiencia.com.squareup.picasso")
        // A device without Chrome: Robolectric would bind any intent, with a null ComponentName.
        shadowOf(RuntimeEnvironment.getApplication())
            .declareActionUnbindable("android.support.customtabs.action.CustomTabsService")
    }

    /** Runs the main looper, 50 ms of its clock at a time, while the IO coroutines deliver. */
    fun idleUntil(timeoutMs: Long = 5000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }
}
