package com.mobclick.android;

/**
 * STAND-IN for the analytics SDK's constants: dj is the update state "up to date".
 */
public final class d {
    public static final int dj = 1;
}
