package unnamed;

/**
 * Canvas of type GAMECANVAS: Display also passes it each key as a raw event (0 press, 1 release).
 */
public abstract class GameCanvas extends BaseCanvas {
    @Override
    public int getType() {
        return Displayable.GAMECANVAS;
    }

    /**
     * By default raw key events are ignored; subclasses override this.
     */
    protected void onKeyEvent(final int eventType, final int keyCode) {
    }
}
