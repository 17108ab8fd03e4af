/*
 * Base for the screens that Display shows. It holds each screen's commands, title, menu and flags.
 * show and hide add or remove those commands with CommandManager around the onShow and onHide
 * hooks. The active flag makes both calls do nothing when repeated: a second show without a hide
 * has no effect.
 */
package unnamed;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class Displayable implements DisplayManager.Lifecycle {
    public static final int ALERT = 5;
    public static final int CANVAS = 0;
    public static final int FORM = 2;
    public static final int GAMECANVAS = 1;
    public static final int LIST = 3;
    public static final int TEXTBOX = 4;
    /**
     * Set by show and cleared by hide. Display.show clears the old screen's display link only when
     * this is true.
     */
    boolean active;
    /**
     * Holds Command objects; Display.keyPressed maps the first two of them to the soft keys.
     */
    ArrayList commands;
    protected Display display;
    private int height;
    Menu menu;
    String title;
    private int width;
    public boolean visible;

    Displayable() {
        this.display = null;
        this.menu = null;
        this.width = -1;
        this.height = -1;
        this.visible = false;
        this.commands = new ArrayList();
    }

    @Override
    public void show() {
        if (!this.active) {
            final Iterator<Command> iterator = this.commands.iterator();
            while (iterator.hasNext()) {
                CommandManager.addCommand(iterator.next());
            }
            // If onShow fails, the error is logged and the screen is still marked active, so a
            // later hide will remove its commands.
            try {
                this.onShow();
            }
            catch (Exception ex) {
                Log.w("Displayable", ex);
            }
            this.active = true;
        }
    }

    @Override
    public boolean hasMenu() {
        return false;
    }

    protected void onHide() {
    }

    protected void onShow() {
    }

    @Override
    public void hide() {
        if (this.active) {
            final Iterator<Command> iterator = this.commands.iterator();
            while (iterator.hasNext()) {
                CommandManager.removeCommand(iterator.next());
            }
            try {
                this.onHide();
            }
            catch (Exception ex) {
                Log.w("Displayable", ex);
            }
            this.active = false;
        }
    }

    protected void keyPressed(final int keyCode) {
    }

    protected void keyReleased(final int keyCode) {
    }

    protected void pointerPressed(final int x, final int y) {
    }

    protected void pointerReleased(final int x, final int y) {
    }

    public abstract int getType();

    /**
     * Width and height are read together from the current device on the first call, with -1
     * marking not yet read. Later calls return the cached width even if the device changes.
     */
    public final int getWidth() {
        if (this.width == -1) {
            this.width = DeviceManager.currentDevice.getWidth();
            this.height = DeviceManager.currentDevice.getHeight();
        }
        return this.width;
    }
}
