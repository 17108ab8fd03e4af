/*
 * A command that owns an Android button showing its label. Clicking that button or calling fire
 * posts MessageBus message 44034 with the command as its object. The constructor builds the button
 * on App.getActivity(), so an activity must exist before any command is created.
 */
package unnamed;

import android.view.View;
import android.widget.Button;

public final class Command implements View.OnClickListener, CommandManager.Commandable {
    public static final int BACK = 2;
    public static final int CANCEL = 3;
    public static final int EXIT = 7;
    public static final int HELP = 5;
    public static final int ITEM = 8;
    public static final int OK = 4;
    public static final int SCREEN = 1;
    public static final int STOP = 6;
    private Button button;
    private String label;
    private int priority;
    private int type;

    /**
     * The type and priority arguments are ignored: type is always OK and priority always 0.
     */
    public Command(String label, int cmdType, int priority) {
        this.label = label;
        this.type = OK;
        this.priority = 0;
        this.button = new Button(App.getActivity());
        this.button.setText(label);
        this.button.setOnClickListener(this);
    }

    @Override
    public final String getLabel() {
        return this.label;
    }

    public final Button getButton() {
        return this.button;
    }

    @Override
    public final void fire() {
        MessageBus.send(MessageBus.obtain(44034, this));
    }

    /**
     * Returns the priority field, which the constructor always sets to 0, so every command reports
     * id 0.
     */
    @Override
    public final int getId() {
        return this.priority;
    }

    @Override
    public final void onClick(final View view) {
        MessageBus.send(MessageBus.obtain(44034, this));
    }
}
