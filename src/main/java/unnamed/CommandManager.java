package unnamed;

import java.util.LinkedHashSet;

/**
 * The commands of the screen on display.
 */
public final class CommandManager {
    private static final LinkedHashSet commands = new LinkedHashSet();

    static void addCommand(final Commandable command) {
        CommandManager.commands.add(command);
    }

    static void removeCommand(final Commandable command) {
        CommandManager.commands.remove(command);
    }

    public interface Commandable {
        String getLabel();

        void fire();

        int getId();
    }
}
