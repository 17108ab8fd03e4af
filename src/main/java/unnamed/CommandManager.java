package unnamed;

/**
 * The commands of the screen on display; no screen has commands (Displayable.commands stays
 * empty), so nothing is kept.
 */
public final class CommandManager {
    /**
     * Both methods accept any argument, null included, and do nothing.
     */
    static void addCommand(final Commandable command) {
    }

    static void removeCommand(final Commandable command) {
    }

    public interface Commandable {
        String getLabel();

        void fire();

        int getId();
    }
}
