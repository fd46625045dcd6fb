// Stand-in for a Play services internal class under its decompiled name, which the served AAR does
// not hold: a proxy over a remote IBinder with its interface descriptor, only so that
// com/google/android/gms/a compiles.
package com.google.android.gms.internal;

import android.os.IBinder;
import android.os.IInterface;

public class fj implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    protected fj(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
