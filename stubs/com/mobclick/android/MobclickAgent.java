package com.mobclick.android;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the analytics SDK's agent (the real SDK phones home). Nothing leaves the app: the
 * files it is handed are kept in files.
 */
public final class MobclickAgent {
    public static final List<File> files = new ArrayList<File>();

    public static void a(final Context context, final File file) {
        MobclickAgent.files.add(file);
    }
}
