/*
 * Five fixed alert kinds, held as distinct instances with no data. Callers tell them apart by
 * reference equality, as Display.show does with ==.
 */
package unnamed;

public final class AlertType {
    public static final AlertType ALARM;
    public static final AlertType CONFIRMATION;
    public static final AlertType ERROR;
    public static final AlertType INFO;
    public static final AlertType WARNING;

    static {
        ALARM = new AlertType();
        CONFIRMATION = new AlertType();
        ERROR = new AlertType();
        INFO = new AlertType();
        WARNING = new AlertType();
    }

    protected AlertType() {
        super();
    }
}
