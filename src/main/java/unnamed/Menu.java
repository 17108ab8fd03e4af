package unnamed;

/**
 * Menu attached to a Displayable.
 */
public class Menu {
}
