// Stand-in for Play services' Preconditions, which can't be had here: the null check the app calls.
package com.google.android.gms.common.internal;

public final class Preconditions {

    /** Returns the reference, or throws NullPointerException when it is null. */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }
}
