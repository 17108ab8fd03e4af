package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Screen shown as a dialog; Display treats type ALERT specially instead of making it current.
 */
public final class AlertPanel extends Screen {
    /**
     * Timeout value meaning the dialog is never dismissed automatically.
     */
    public static final int FOREVER = -2;
    public static final Command DEFAULT_COMMAND;
    protected static Context appContext;
    private int timeout;
    private AlertType alertType;
    private LinearLayout layout = new LinearLayout(App.getActivity());

    static {
        DEFAULT_COMMAND = new Command("", Command.OK, 0);
        AlertPanel.appContext = null;
    }

    /**
     * Also the minimum auto-dismiss delay: shorter positive timeouts are raised to 2000 ms.
     */
    public static int getDefaultTimeout() {
        return 2000;
    }

    public final AlertType getAlertType() {
        return this.alertType;
    }

    public final int getTimeout() {
        return this.timeout;
    }

    @Override
    public final int getType() {
        // ALERT routes this panel to the dialog path in Display.show.
        return Displayable.ALERT;
    }

    @Override
    public final View getView() {
        return this.layout;
    }
}
