/*
 * A single display that routes painting and input to the current screen. show either swaps the
 * static current Displayable and hands it to DisplayManager, or, for alerts, builds an Android
 * dialog on the App handler and may schedule its dismissal. paint draws a canvas through the
 * current MIDPDevice graphics; when it cannot draw now, it posts one 44036 message, which
 * handleMessage turns back into a paint of the current canvas. Input reaches the screen only while
 * the MIDlet is in RUN, and the transitioning flag set by show drops pointer presses, drags and
 * key releases until a pointer release or key press.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import javax.microedition.midlet.MIDlet;

import org.briviro.plugin.device.MIDPDevice;

public final class Display implements MessageBus.MessageListener {
    public static final int ALERT = 3;
    public static final int CHOICE_GROUP_ELEMENT = 2;
    public static final int COLOR_BACKGROUND = 0;
    public static final int COLOR_BORDER = 4;
    public static final int COLOR_FOREGROUND = 1;
    public static final int COLOR_HIGHLIGHTED_BACKGROUND = 2;
    public static final int COLOR_HIGHLIGHTED_BORDER = 5;
    public static final int COLOR_HIGHLIGHTED_FOREGROUND = 3;
    public static final int LIST_ELEMENT = 1;
    public static final String LOG_TAG = "Display";
    public static final Display INSTANCE;
    /**
     * Only getInstance with a non-null argument sets this. isMidletActive dereferences it, so a
     * MIDlet must be passed in before any paint or input.
     */
    private static MIDlet midlet;
    private static Displayable current;
    private MIDPDevice device;
    private Message paintMessage;
    /**
     * True while a 44036 repaint message is pending, so a run of paints that cannot draw posts
     * only one message.
     */
    private boolean paintQueued;
    /**
     * Cleared while a paint runs and restored after it, so a paint that arrives meanwhile is
     * queued instead of drawn.
     */
    private boolean ready;
    /**
     * Set by show when a non-alert screen becomes current, and cleared by the next pointer release
     * or key press.
     */
    private boolean transitioning;

    static {
        Display.current = null;
        INSTANCE = new Display();
    }

    private Display() {
        this.ready = true;
        this.paintMessage = MessageBus.obtainMessage(44035, null, 0, -13295);
        // Registering here means the static INSTANCE gets MessageBus messages as soon as the class
        // loads.
        MessageBus.register(this);
    }

    public static void yieldCpu() {
        Thread.yield();
    }

    private static boolean isMidletActive() {
        // RUN is taken as the active state; painting and input stop in any other state.
        return Display.midlet.getState() == MIDlet.RUN;
    }

    public static Display getInstance(final MIDlet midlet) {
        if (midlet != null) {
            Display.midlet = midlet;
        }
        return Display.INSTANCE;
    }

    public static void processCommand(final Command cmd) {
        if (Display.current != null) {
            final Menu menu = Display.current.menu;
            final Displayable displayable = Display.current;
        }
    }

    public static void onKeyEvent(final int eventType, final int keyCode) {
        if (Display.current != null) {
            final Displayable displayable = Display.current;
        }
    }

    /**
     * Draws only when no other paint is running and the MIDlet is in RUN; otherwise the request
     * becomes a queued message. Example: a paint that arrives while paused sets paintQueued and
     * posts 44036 once, and later calls add nothing until handleMessage clears the flag.
     */
    public final void paint(final BaseCanvas baseCanvas) {
        if (this.ready && isMidletActive()) {
            this.ready = false;
            // The device is looked up from DeviceManager on first use and then cached.
            if (this.device == null) {
                this.device = (MIDPDevice) DeviceManager.currentDevice;
            }
            try {
                baseCanvas.paint(this.device.getGraphics());
            }
            catch (Exception e) {
                Log.w("Display", "Exception in paint!" + e);
                e.printStackTrace();
            }
            // The state is checked again because the MIDlet may have left RUN during the paint,
            // and in that case the flush is skipped.
            if (isMidletActive()) {
                if (this.device == null) {
                    this.device = (MIDPDevice) DeviceManager.currentDevice;
                }
                this.device.flushGraphics();
            }
            this.ready = true;
        }
        else if (!this.paintQueued) {
            this.paintQueued = true;
            MessageBus.sendEmpty(44036);
        }
    }

    /**
     * Returns true only for message 44036 and false for any other code.
     */
    @Override
    public final boolean handleMessage(final Message message) {
        boolean result = false;
        boolean handled;
        // Only canvas screens are repainted; the pending flag is cleared either way so
        // later paints can queue again.
        if (message.what == 44036) {
            if (Display.current != null && Display.current.getType() == Displayable.CANVAS) {
                this.paint((BaseCanvas) Display.current);
            }
            this.paintQueued = false;
            handled = true;
        }
        else {
            handled = false;
        }
        if (handled) {
            result = true;
        }
        return result;
    }

    /**
     * A null screen, or the screen that is already current, changes nothing. A non-alert screen
     * replaces current: the old screen loses its display link only if it is active, and
     * DisplayManager is told about the new one.
     */
    public final void show(final Displayable current) {
        if (current != Display.current && current != null) {
            if (current.getType() != Displayable.ALERT) {
                if (Display.current != null && Display.current.active) {
                    Display.current.display = null;
                }
                Display.current = current;
                Display.current.display = this;
                // Makes the next pointer press, drag and key release be ignored until a pointer
                // release or key press clears the flag.
                this.transitioning = true;
                DisplayManager.setCurrent(Display.current);
            }
            else {
                final AlertPanel alertPanel = (AlertPanel) current;
                final Activity activity = App.getActivity();
                final View view = alertPanel.getView();
                final String title = alertPanel.title;
                final AlertType alertType = alertPanel.getAlertType();
                final int timeout = alertPanel.getTimeout();
                final AlertDialog dialog = new AlertDialog.Builder(activity).create();
                // The dialog's title and view are set, and the dialog shown, on the App handler,
                // and only when the alert has a title; without one the dialog is created but never
                // shown.
                App.getHandler().post(new Runnable() {
                    @Override
                    public final void run() {
                        if (title != null) {
                            dialog.setTitle(title);
                            dialog.setView(view);
                            dialog.show();
                        }
                    }
                });
                // FOREVER never posts a dismiss. For WARNING, CONFIRMATION and INFO, timeout
                // 0 also skips it.
                if (timeout != AlertPanel.FOREVER) {
                    if (alertType == AlertType.WARNING || alertType == AlertType.CONFIRMATION || alertType == AlertType.INFO) {
                        if (alertPanel.getTimeout() != 0) {
                            final Handler handler = App.getHandler();
                            final Runnable runnable = new Runnable() {
                                @Override
                                public final void run() {
                                    dialog.dismiss();
                                }
                            };
                            long delay;
                            // The dismiss delay is the larger of the timeout and 2000 ms: a
                            // timeout of 500 waits 2000, and a timeout of 5000 waits 5000.
                            if (alertPanel.getTimeout() > AlertPanel.getDefaultTimeout()) {
                                delay = alertPanel.getTimeout();
                            }
                            else {
                                delay = AlertPanel.getDefaultTimeout();
                            }
                            handler.postDelayed(runnable, delay);
                        }
                    }
                    else {
                        // Other alert types, including a null type, always get a dismiss, so a
                        // timeout of 0 here waits the 2000 ms default.
                        final Handler handler = App.getHandler();
                        final Runnable runnable = new Runnable() {
                            @Override
                            public final void run() {
                                dialog.dismiss();
                            }
                        };
                        long delay;
                        if (alertPanel.getTimeout() > AlertPanel.getDefaultTimeout()) {
                            delay = alertPanel.getTimeout();
                        }
                        else {
                            delay = AlertPanel.getDefaultTimeout();
                        }
                        handler.postDelayed(runnable, delay);
                    }
                }
            }
        }
    }

    /**
     * Synchronized with the other pointer handlers. Exceptions from the screen are swallowed so
     * that input keeps being delivered.
     */
    public final synchronized void pointerPressed(final int x, final int y) {
        if (!this.transitioning && Display.current != null && isMidletActive()) {
            try {
                Display.current.pointerPressed(x, y);
            }
            catch (Exception ex) {}
        }
    }

    /**
     * A release ends the transition and is still forwarded, so the release that follows a press
     * dropped after show reaches the screen.
     */
    public final synchronized void pointerReleased(final int x, final int y) {
        if (this.transitioning) {
            this.transitioning = false;
        }
        if (Display.current != null && isMidletActive()) {
            try {
                Display.current.pointerReleased(x, y);
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Soft key 1 fires the first command, and soft key 2 fires the second only when at least two
     * commands exist. The key then goes to the screen whatever it matched. Example: with commands
     * [A, B], soft key 2 picks B; with only [A], soft key 2 goes just to the screen.
     */
    public final void keyPressed(final int keyCode) {
        if (this.transitioning) {
            this.transitioning = false;
        }
        if (Display.current != null && isMidletActive()) {
            if (!Display.current.commands.isEmpty()) {
                if (keyCode == MIDPDevice.getSoftKeyCode(1)) {
                    processCommand((Command) Display.current.commands.get(0));
                }
                else if (Display.current.commands.size() > 1) {
                    if (keyCode == MIDPDevice.getSoftKeyCode(2)) {
                        processCommand((Command) Display.current.commands.get(1));
                    }
                }
            }
            // Game canvases also get the key as a raw event, 0 for press.
            if (Display.current.getType() == Displayable.GAMECANVAS) {
                ((GameCanvas) Display.current).onKeyEvent(0, keyCode);
            }
            Display.current.keyPressed(keyCode);
        }
    }

    /**
     * Dropped while transitioning. Game canvases get a raw event with 1 for release before the
     * screen's own handler runs.
     */
    public final void keyReleased(final int keyCode) {
        if (!this.transitioning && Display.current != null && isMidletActive()) {
            if (Display.current.getType() == Displayable.GAMECANVAS) {
                ((GameCanvas) Display.current).onKeyEvent(1, keyCode);
            }
            Display.current.keyReleased(keyCode);
        }
    }

    public final synchronized void pointerDragged(final int x, final int y) {
        if (!this.transitioning && Display.current != null && isMidletActive()) {
            try {
                final Displayable displayable = Display.current;
            }
            catch (Exception ex) {}
        }
    }

    public final void keyRepeated(final int keyCode) {
        if (!this.transitioning && Display.current != null && isMidletActive()) {
            final Displayable displayable = Display.current;
        }
    }
}
