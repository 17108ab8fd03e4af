/*
 * A button with a fixed label whose click exits the app through App.exit.
 */
package org.briviro.plugin.vd;

import unnamed.App;

public final class ExitButton extends SimpleButton {
    @Override
    public final void onClick() {
        App.exit();
    }

    @Override
    protected String label() {
        return "退出";
    }
}
