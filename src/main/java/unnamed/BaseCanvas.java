package unnamed;

import android.view.View;

/**
 * MIDP Canvas: painted by Display into the device screen; it has no Android view of its own.
 */
public abstract class BaseCanvas extends Displayable {
    public static final int UP = 1;
    public static final int DOWN = 6;
    public static final int LEFT = 2;
    public static final int RIGHT = 5;
    /**
     * These match the MIDP Canvas game action values.
     */
    public static final int FIRE = 8;

    protected BaseCanvas() {
    }

    @Override
    public int getType() {
        return Displayable.CANVAS;
    }

    @Override
    public View getView() {
        return null;
    }

    protected abstract void paint(Graphics g);

    /**
     * Paints at once through the display that shows this canvas; a canvas not on display is not
     * painted.
     */
    public void repaint() {
        // display is read once, so the null check and the call use the same value.
        final Display display = this.display;
        if (display != null) {
            // Paints on the caller's thread before returning.
            display.paint(this);
        }
    }

    /**
     * repaint() paints at once, so there is never a pending repaint to wait for.
     */
    public void serviceRepaints() {
    }

    /**
     * Arrow keys (-1 up, -2 down, -3 left, -4 right, -5 fire) and the keypad digits 2, 8, 4, 6, 5;
     * other keys have no game action.
     */
    public static int getGameAction(final int keyCode) {
        // getGameAction returns 0 for any key not listed.
        switch (keyCode) {
            case -1:
            case '2':
                return UP;
            case -2:
            case '8':
                return DOWN;
            case -3:
            case '4':
                return LEFT;
            case -4:
            case '6':
                return RIGHT;
            case -5:
            case '5':
                return FIRE;
            default:
                return 0;
        }
    }
}
