/*
 * Declares a binder interface under the "IObjectWrapper" descriptor. Its nested stub's static
 * method turns an IBinder into an a_2: null stays null, a local implementation is returned
 * directly, and any other binder is wrapped in the proxy b.
 */
package com.google.android.gms.a;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.internal.common.zzb;

public interface a_2 extends IInterface {

    public static class a_3 extends zzb implements a_2 {

        public a_3() {
            super("com.google.android.gms.dynamic.IObjectWrapper");
            attachInterface(this, "com.google.android.gms.dynamic.IObjectWrapper");
        }

        public static a_2 a(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            if (queryLocalInterface instanceof a_2) {
                return (a_2) queryLocalInterface;
            }
            // No local object was found, so calls go through the binder proxy.
            return new b(iBinder);
        }
    }
}
