package com.mobclick.android;

import android.content.Context;

/**
 * STAND-IN for the analytics SDK's device information: fixed values, nothing is read from the
 * device.
 */
public final class n {
    public static String A(final Context context) {
        return "device";
    }

    public static String B(final Context context) {
        return "model";
    }
}
