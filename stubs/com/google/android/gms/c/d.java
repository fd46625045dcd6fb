// Stand-in for a Play services internal class under its obfuscated name, which the served AAR does
// not hold: the sink that e hands a result or an Exception to, only so that com/google/android/gms/c
// compiles. It keeps what it is given.
package com.google.android.gms.c;

public class d {
    private Object result;
    private Exception exception;

    public void a(Object result) {
        this.result = result;
    }

    public void a(Exception exception) {
        this.exception = exception;
    }
}
