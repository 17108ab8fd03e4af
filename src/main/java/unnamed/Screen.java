/*
 * A Displayable backed by an Android view. show and hide first run the base command registration,
 * then post to the App handler to add or remove each command's button in getView(), which must be
 * a ViewGroup. hasMenu opens the activity's options menu and returns true.
 */
package unnamed;

import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class Screen extends Displayable {
    @Override
    public final void show() {
        super.show();
        App.getHandler().post(new Runnable() {
            @Override
            public final void run() {
                for (final Command command : (ArrayList<Command>) Screen.this.commands) {
                    ((ViewGroup) Screen.this.getView()).addView(command.getButton());
                }
            }
        });
    }

    @Override
    public final boolean hasMenu() {
        App.getActivity().openOptionsMenu();
        return true;
    }

    @Override
    public final void hide() {
        super.hide();
        App.getHandler().post(new Runnable() {
            @Override
            public final void run() {
                for (final Command command : (ArrayList<Command>) Screen.this.commands) {
                    ((ViewGroup) Screen.this.getView()).removeView(command.getButton());
                }
            }
        });
    }
}
