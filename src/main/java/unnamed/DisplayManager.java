package unnamed;

import android.view.View;

/**
 * Tracks the active screen: setCurrent hides the old one, shows the new one and puts its view (or
 * the surface view, for canvases) on screen with input bound to it.
 */
public final class DisplayManager {
    static boolean keyListenerBlocked;
    private static Lifecycle active;

    public static Lifecycle getActive() {
        return DisplayManager.active;
    }

    public static void setCurrent(final Lifecycle current) {
        final Lifecycle previous = DisplayManager.active;
        // active is updated before hide and show, so their callbacks already see the new screen.
        DisplayManager.active = current;
        if (previous != null) {
            previous.hide();
        }
        // current must not be null. show() runs on the caller's thread, before the view change is
        // posted.
        current.show();
        // Screens can be shown from game threads; views change on the UI thread.
        App.getHandler().post(new Runnable() {
            @Override
            public final void run() {
                final View view = current.getView();
                if (view != null) {
                    // Unbinding stops touch on the hidden surface view from reaching the game.
                    InputManager.unbindView(GraphicsManager.surfaceView);
                    App.getActivity().setContentView(view);
                }
                else {
                    // The surface view is only set again when it is not attached, so a
                    // canvas-to-canvas switch keeps it in place.
                    if (GraphicsManager.surfaceView.getParent() == null) {
                        App.getActivity().setContentView(GraphicsManager.surfaceView);
                    }
                    // While paused input stays unbound; resume binds it again.
                    if (!GraphicsManager.paused) {
                        InputManager.bindView(GraphicsManager.surfaceView);
                    }
                    GraphicsManager.surfaceView.requestFocus();
                }
            }
        });
    }

    public interface Lifecycle {
        void show();

        void hide();

        boolean hasMenu();

        View getView();
    }
}
