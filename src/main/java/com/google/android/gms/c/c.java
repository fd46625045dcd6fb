package com.google.android.gms.c;

import java.util.Queue;

/**
 * Drains a queue of b entries, letting only one caller drain at a time.
 */
final class c<TResult> {
    private Queue<b<TResult>> b;
    private boolean c;
    private final Object a = new Object();

    public final void a() {
        synchronized (a) {
            // Returns at once when there is no queue or another call is already draining.
            if (b == null || c) {
                return;
            }
            c = true;
        }
        // Polls the queue until it is empty, taking the lock for each element.
        while (true) {
            synchronized (a) {
                b<TResult> listener = b.poll();
                if (listener == null) {
                    // The flag is cleared under the lock, so a later call can drain entries added
                    // afterwards.
                    c = false;
                    return;
                }
            }
        }
    }
}
