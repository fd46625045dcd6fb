/*
 * Runnable that runs a Callable and passes its outcome to d: the returned value on success, or the
 * thrown Exception otherwise.
 */
package com.google.android.gms.c;

import java.util.concurrent.Callable;

public final class e implements Runnable {
    private d a;
    private Callable b;

    public e(d resultSink, Callable callable) {
        this.a = resultSink;
        this.b = callable;
    }

    @Override
    public final void run() {
        try {
            this.a.a(this.b.call());
        } catch (Exception e) {
            this.a.a(e);
        }
    }
}
