/*
 * Dialog button handler that, on any click, builds a new com.mobclick.android.a from the stored
 * context, app key and channel, two values that com.mobclick.android.n derives from the context,
 * and an empty string, then calls F() on it.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

public final class ReportClickListener implements DialogInterface.OnClickListener {
    private final Context context;
    private final String appKey;
    private final String channel;

    public ReportClickListener(Context context, String appKey, String channel) {
        this.context = context;
        this.appKey = appKey;
        this.channel = channel;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        com.mobclick.android.a agent = new com.mobclick.android.a(this.context, this.appKey, com.mobclick.android.n.A(this.context), com.mobclick.android.n.B(this.context), "", channel);
        agent.F();
    }
}
