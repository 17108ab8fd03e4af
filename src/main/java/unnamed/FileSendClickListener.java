/*
 * Dialog button handler that passes its stored context and file to MobclickAgent.a on any click;
 * the dialog and the button pressed are ignored.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

import com.mobclick.android.MobclickAgent;

import java.io.File;

public final class FileSendClickListener implements DialogInterface.OnClickListener {
    private final File file;
    private final Context context;

    public FileSendClickListener(Context context, File file) {
        this.context = context;
        this.file = file;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MobclickAgent.a(this.context, this.file);
    }
}
