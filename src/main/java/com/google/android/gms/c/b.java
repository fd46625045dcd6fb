/*
 * Empty generic interface with no members; c queues instances of it.
 */
package com.google.android.gms.c;

interface b<TResult> {
}
