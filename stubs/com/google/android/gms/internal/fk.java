// Stand-in for a Play services internal class under its decompiled name, which the served AAR does
// not hold: a local Binder that is its own IInterface, only so that com/google/android/gms/a compiles.
package com.google.android.gms.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public class fk extends Binder implements IInterface {
    @Override
    public IBinder asBinder() {
        return this;
    }
}
