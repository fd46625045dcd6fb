/*
 * Proxy a_2 that forwards calls to a remote IBinder under the IObjectWrapper descriptor.
 */
package com.google.android.gms.a;

import android.os.IBinder;

import com.google.android.gms.internal.common.zza;

public final class b extends zza implements a_2 {
    b(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.dynamic.IObjectWrapper");
    }
}
