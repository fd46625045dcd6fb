package com.google.android.gms.a;

import android.os.IBinder;

import com.google.android.gms.internal.fj;

/**
 * Proxy over a binder that passes the descriptor a_3 attaches.
 */
public final class b extends fj implements a_2 {
    b(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.dynamic.IObjectWrapper");
    }
}
