/*
 * Polls the condition, draining the main looper and sleeping 20 ms between checks; if it still
 * fails after 30 seconds, the assertion fails the test.
 */
package com.draritra.toolboxchile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper until a condition holds: replies from the stand-ins arrive on other threads. */
public final class Await {
    private Await() {
    }

    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for the stand-ins", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt restores the flag and returns without failing.
                Thread.currentThread().interrupt();
                return;
            }
        }
        // A final drain runs whatever the satisfying step posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
