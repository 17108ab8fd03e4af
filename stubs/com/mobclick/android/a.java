package com.mobclick.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the analytics SDK's client. F() (send the report) only adds the client to reports;
 * the update state is kept in state and the update flag in updateFlag.
 */
public final class a {
    public static final List<a> reports = new ArrayList<a>();
    public final String appKey;
    public final String channel;
    public int state;
    public boolean updateFlag;

    public a(final Context context, final String appKey, final String deviceId, final String model, final String extra, final String channel) {
        this.appKey = appKey;
        this.channel = channel;
    }

    public void F() {
        a.reports.add(this);
    }

    public static int d(final a client) {
        return client.state;
    }

    public static boolean e(final a client) {
        return client.updateFlag;
    }

    public static void b(final a client, final boolean updateFlag) {
        client.updateFlag = updateFlag;
    }
}
