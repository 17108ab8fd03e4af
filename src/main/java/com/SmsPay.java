package com;

import unnamed.BaseCanvas;

/**
 * The canvas PayCanvas returns to: it is told the result (1 paid, 0 cancelled or failed) and then
 * shown again.
 */
public abstract class SmsPay extends BaseCanvas {
    /**
     * Called from the pay screen's thread. GameMain checks the value each frame: 1 grants the
     * purchase, any other non-negative value ends the pay screen without it, and a negative value
     * keeps it waiting.
     */
    public abstract void setPayResult(int result);
}
