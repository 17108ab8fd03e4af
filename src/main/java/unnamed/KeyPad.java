/*
 * Draws an on-screen keypad and turns touches on it into bits in GameMain.keyFlags.
 * GameMain.screenId selects one of three layouts, numbered 1, 2 and 4; menuOpen, showingPrompt and
 * ScriptRunner.updateText act as extra conditions. drawKeyPad and handleTouch use the same
 * screen-to-layout mapping. drawLayout paints the buttons from the currentSprites sheet, and
 * drawPressedKeys overlays a pressed sprite for a set flag. hitTestRegions ORs in the flag of the
 * first region that contains the touch. All coordinates assume a 360x640 screen.
 */
package unnamed;

public final class KeyPad {
	public static String keyPadName = "keyPad";
	/**
	 * Sprite sheet that every draw call reads from; it must be set before drawKeyPad runs.
	 */
	public static Image currentSprites;
    /**
     * Hit areas for layout 4, used on screen 8. The five main buttons sit within a pixel of where
     * drawLayout(4) draws them, and the two corner rows at y 600 follow.
     */
    private static final int[][] menuButtonRegions = {
    	new int[]{8256, 231, 495, 54, 54},
    	new int[]{4112,81,495,54,54},
    	new int[]{16388,154,441,54,54},
    	new int[]{33024,154,549,54,54},
    	new int[]{65568,147,501,68,44},
    	new int[]{131072,0,600,68,40},
    	new int[]{262144,292,600,68,40},
    };
    /**
     * Hit areas for layout 2, within a pixel of drawLayout(2)'s buttons, plus the same two corner
     * areas at y 600.
     */
    private static final int[][] pauseButtonRegions = {
    	new int[]{8256, 231, 530, 54,54},
    	new int[]{4112,81,530,54,54},
    	new int[]{16388,154,476,54,54},
		new int[]{33024,154,584,54,54},
		new int[]{65568,147,536,68,44},
		new int[]{131072,0,600,68,40},
		new int[]{262144,292,600,68,40},
    };
    /**
     * Hit areas for layout 1, within two pixels of drawLayout(1). This table includes the two
     * 40x40 buttons at y 600, which only this layout draws.
     */
    private static final int[][] normalButtonRegions = {
    	new int[]{512, 250,600,40,40},
    	new int[]{1,70,600,40,40},
    	new int[]{131072,0,600,68,40},
    	new int[]{262144,292,600,68,40},
    	new int[]{33024,154,538,54,54},
    	new int[]{8256, 231, 484, 54,54},
    	new int[]{16388,154,430,54,54},
    	new int[]{4112,81,484,54,54},
    	new int[]{65568,147,490,68,44},
    };
    /**
     * Tested after each screen's own table. The two corner areas come first and the whole 360x640
     * screen comes last, so an on-screen touch sets either a corner flag or 2048, never both.
     */
    private static final int[][] overlayRegions = {
    	new int[]{131072,0,600,68,40},
    	new int[]{262144,292,600,68,40},
    	new int[]{2048, 0, 0, 360, 640},
    };
    /**
     * A value of -1 in either coordinate means no touch, and handleTouch then tests nothing.
     */
    public static int touchX = -1;
    public static int touchY = -1;
    
    private static boolean hitTestRegions(int[][] buttonRegions) {
    	// The byte index limits a table to 127 rows.
    	for(byte i = 0; i < buttonRegions.length; i++) {
    		// Edges are inclusive, so a 54-wide area at x 154 accepts touchX from 154 to 208. For
    		// example, touch (170, 500) lies in the third row of pauseButtonRegions (x 154-208, y
    		// 476-530).
    		final boolean bHit = touchX-buttonRegions[i][1] >= 0 && touchX-buttonRegions[i][1] <= buttonRegions[i][3] && touchY-buttonRegions[i][2] >= 0 && touchY-buttonRegions[i][2] <= buttonRegions[i][4];
    		//int[0]:hitMask, int[1]:X, int[2]:Y, int[3]:Width, int[4]:Height
    		if(bHit) {
    			// Bits are only added here; nothing in KeyPad clears keyFlags.
    			GameMain.keyFlags |= buttonRegions[i][0];
    			// Only the first containing row counts, so row order decides which flag a touch
    			// sets.
    			return true;
    		}
    	}
    	return false;
    }
    
    // highlights the first pressed button of the given layout
    private static void drawPressedKeys(Graphics graphics, byte layout) {
    	// Each layout highlights at most one button, at the same position drawLayout uses for it.
    	// The first set flag in the chain wins: with both 16388 and 4112 set, only the 16388
    	// button is drawn pressed.
    	switch(layout) {
    	case 1:
    		if (GameMain.hasFlag(16388)) {
        		HudRenderer.drawImageRegion(graphics, currentSprites, 55, 74, 53, 53, 0, 154, 430);
        	} else if (GameMain.hasFlag(33024)) {
        		HudRenderer.drawImageRegion(graphics, currentSprites, 55, 74, 53, 53, 0, 154, 540);
        	} else if (GameMain.hasFlag(4112)) {
        		HudRenderer.drawImageRegion(graphics, currentSprites, 55, 74, 53, 53, 0, 80, 485);
        	} else if (GameMain.hasFlag(8256)) {
        		HudRenderer.drawImageRegion(graphics, currentSprites, 55, 74, 53, 53, 0, 230, 485);
        	} else if (GameMain.hasFlag(65568)) {
        		HudRenderer.drawImageRegion(graphics, currentSprites, 113, 82, 67, 40, 0, 147, 492);
        	} else if (GameMain.hasFlag(131072)) {
        		HudRenderer.drawImageRegion(graphics, currentSprites, 113, 82, 67, 40, 0, 0, 600);
        	} else if (GameMain.hasFlag(262144)) {
        		HudRenderer.drawImageRegion(graphics, currentSprites, 113, 82, 67, 40, 0, 293, 600);
        	} else if (!GameMain.hasFlag(2) && !GameMain.hasFlag(8) && !GameMain.hasFlag(128)) {
        		if (GameMain.hasFlag(512)) {
            		HudRenderer.drawImageRegion(graphics, currentSprites, 109, 32, 40, 40, 0, 250, 600);
            	} else if (GameMain.hasFlag(1)) {
            		HudRenderer.drawImageRegion(graphics, currentSprites, 109, 32, 40, 40, 0, 70, 600);
            	} else {
            		return;
            	}
        	}
        	return;
    	case 2:
    	    if (GameMain.hasFlag(16388)) {
    	    	HudRenderer.drawImageRegion(graphics, currentSprites, 55, 74, 53, 53, 0, 154, 475);
    	    } else if (GameMain.hasFlag(33024)) {
    	    	HudRenderer.drawImageRegion(graphics, currentSprites, 55, 74, 53, 53, 0, 154, 585);
    	    } else if (GameMain.hasFlag(4112)) {
    	    	HudRenderer.drawImageRegion(graphics, currentSprites, 55, 74, 53, 53, 0, 80, 530);
    	    } else if (GameMain.hasFlag(8256)) {
    	    	HudRenderer.drawImageRegion(graphics, currentSprites, 55, 74, 53, 53, 0, 230, 530);
    	    } else if (GameMain.hasFlag(65568)) {
    	    	HudRenderer.drawImageRegion(graphics, currentSprites, 113, 82, 67, 40, 0, 147, 537);
    	    }
    		return;
    	case 4:
    		if (GameMain.hasFlag(16388)) {
        		HudRenderer.drawImageRegion(graphics, currentSprites, 55, 74, 53, 53, 0, 154, 440);
        	} else if (GameMain.hasFlag(33024)) {
        		HudRenderer.drawImageRegion(graphics, currentSprites, 55, 74, 53, 53, 0, 154, 550);
        	} else if (GameMain.hasFlag(4112)) {
        		HudRenderer.drawImageRegion(graphics, currentSprites, 55, 74, 53, 53, 0, 80, 495);
        	} else if (GameMain.hasFlag(8256)) {
        		HudRenderer.drawImageRegion(graphics, currentSprites, 55, 74, 53, 53, 0, 230, 495);
        	} else if (GameMain.hasFlag(65568)) {
        		HudRenderer.drawImageRegion(graphics, currentSprites, 113, 82, 67, 40, 0, 147, 502);
        	}
    		return;
    	default:
    		return;
    	}
    }
    
    private static void drawLayout(Graphics graphics, byte layout) {
    	// The clip is first reset to the whole 360x640 screen, so an earlier clip does not cut off
    	// the keypad.
    	graphics.setClip(0, 0, 360, 640);
    	// Layouts 2 and 4 are layout 1's five main buttons shifted down by 45 and 10 pixels,
    	// without the bottom row. For example, the button at 154,430 moves to 154,475 and 154,440.
    	switch(layout) {
    	case 1:
    		HudRenderer.drawImageRegion(graphics, currentSprites, 156, 46, 35, 30, 0, 163, 440);
    		HudRenderer.drawImageRegion(graphics, currentSprites, 0, 74, 53, 53, 0, 154, 430);
    		HudRenderer.drawImageRegion(graphics, currentSprites, 156, 46, 35, 30, 1, 163, 555);
    		HudRenderer.drawImageRegion(graphics, currentSprites, 0, 74, 53, 53, 0, 154, 540);
    		HudRenderer.drawImageRegion(graphics, currentSprites, 172, 2, 30, 35, 0, 240, 495);
    		HudRenderer.drawImageRegion(graphics, currentSprites, 0, 74, 53, 53, 0, 230, 485);
    		HudRenderer.drawImageRegion(graphics, currentSprites, 172, 2, 30, 35, 2, 90, 495);
    		HudRenderer.drawImageRegion(graphics, currentSprites, 0, 74, 53, 53, 0, 80, 485);
    		HudRenderer.drawImageRegion(graphics, currentSprites, 183, 90, 43, 30, 0, 159, 496);
    		HudRenderer.drawImageRegion(graphics, currentSprites, 0, 32, 67, 40, 0, 147, 492);
    		// Only layout 1 draws the bottom row: two 67x40 corner buttons and two 40x40 buttons
    		// at y 600.
    		HudRenderer.drawImageRegion(graphics, currentSprites, 0, 4, 40, 22, 0, 13, 611);
    		HudRenderer.drawImageRegion(graphics, currentSprites, 0, 32, 67, 40, 0, 0, 600);
    		HudRenderer.drawImageRegion(graphics, currentSprites, 42, 4, 40, 22, 0, 306, 611);
    		HudRenderer.drawImageRegion(graphics, currentSprites, 0, 32, 67, 40, 0, 293, 600);
    		HudRenderer.drawImageRegion(graphics, currentSprites, 135, 2, 16, 25, 0, 262, 610);
    		HudRenderer.drawImageRegion(graphics, currentSprites, 68, 32, 40, 40, 0, 250, 600);
    		HudRenderer.drawImageRegion(graphics, currentSprites, 154, 2, 16, 25, 0, 82, 610);
    		HudRenderer.drawImageRegion(graphics, currentSprites, 68, 32, 40, 40, 0, 70, 600);
    		return;
    	case 2:
    		HudRenderer.drawImageRegion(graphics, currentSprites, 156, 46, 35, 30, 0, 163, 485);
    		HudRenderer.drawImageRegion(graphics, currentSprites, 0, 74, 53, 53, 0, 154, 475);
    		HudRenderer.drawImageRegion(graphics, currentSprites, 156, 46, 35, 30, 1, 163, 600);
    		HudRenderer.drawImageRegion(graphics, currentSprites, 0, 74, 53, 53, 0, 154, 585);
    		HudRenderer.drawImageRegion(graphics, currentSprites, 172, 2, 30, 35, 0, 240, 540);
    		HudRenderer.drawImageRegion(graphics, currentSprites, 0, 74, 53, 53, 0, 230, 530);
    		HudRenderer.drawImageRegion(graphics, currentSprites, 172, 2, 30, 35, 2, 90, 540);
    		HudRenderer.drawImageRegion(graphics, currentSprites, 0, 74, 53, 53, 0, 80, 530);
    		HudRenderer.drawImageRegion(graphics, currentSprites, 183, 90, 43, 30, 0, 159, 541);
    		HudRenderer.drawImageRegion(graphics, currentSprites, 0, 32, 67, 40, 0, 147, 537);
    		return;
    	case 4:
    		HudRenderer.drawImageRegion(graphics, currentSprites, 156, 46, 35, 30, 0, 163, 450);
    		HudRenderer.drawImageRegion(graphics, currentSprites, 0, 74, 53, 53, 0, 154, 440);
    		HudRenderer.drawImageRegion(graphics, currentSprites, 156, 46, 35, 30, 1, 163, 565);
    		HudRenderer.drawImageRegion(graphics, currentSprites, 0, 74, 53, 53, 0, 154, 550);
    		HudRenderer.drawImageRegion(graphics, currentSprites, 172, 2, 30, 35, 0, 240, 505);
    		HudRenderer.drawImageRegion(graphics, currentSprites, 0, 74, 53, 53, 0, 230, 495);
    		HudRenderer.drawImageRegion(graphics, currentSprites, 172, 2, 30, 35, 2, 90, 505);
    		HudRenderer.drawImageRegion(graphics, currentSprites, 0, 74, 53, 53, 0, 80, 495);
    		HudRenderer.drawImageRegion(graphics, currentSprites, 183, 90, 43, 30, 0, 159, 506);
    		HudRenderer.drawImageRegion(graphics, currentSprites, 0, 32, 67, 40, 0, 147, 502);
    		return;
    	default:
    		return;
    	}
    }
    
    public static void drawKeyPad(Graphics graphics) {
    	// Nothing is drawn while GameMain.msgShown is set.
    	if(!GameMain.msgShown) {
    		// Screens that are not listed draw no keypad.
    		switch(GameMain.screenId) {
    	    case -3:
    	    case 5:
    	    case 11:
    	    case 13:
    	    case 15:
    	    case 16:
    	    	drawLayout(graphics, (byte) 2);
    	    	drawPressedKeys(graphics, (byte) 2);
    	    	return;
    	    case -2:
    	    	// Screen -2 shows the keypad only while the menu is open.
    	    	if(!GameMain.menuOpen) return;
    	    	drawLayout(graphics, (byte) 2);
    	    	drawPressedKeys(graphics, (byte) 2);
    	    	return;
    	    case 3:
    	    case 4:
    	    	if(!GameMain.showingPrompt) {
    	    		drawLayout(graphics, (byte) 2);
    	    		drawPressedKeys(graphics, (byte) 2);
    	    		return;
    	    	}
    	    	return;
    	    case 8:
    	    	drawLayout(graphics, (byte) 4);
    	    	drawPressedKeys(graphics, (byte) 4);
    	    	return;
    	    case 10:
    	    	// Screen 10 draws the full layout only when updateText returns false, and the same
    	    	// call gates hit testing in handleTouch.
    	    	if(!ScriptRunner.updateText()) {
    	    		drawLayout(graphics, (byte) 1);
    	    		drawPressedKeys(graphics, (byte) 1);
    	    		return;
    	    	}
    	    	return;
			default:
				return;
    	    }
    	}
    }
    
    /**
     * Stores the touch, tests it against the current screen's table, then always tests it against
     * overlayRegions, so one touch can set two flags. On screen 5, touch (170, 500) sets 16388
     * from pauseButtonRegions and 2048 from the overlay.
     */
    public static void handleTouch(int x, int y) {
    	touchX = x;
        touchY = y;
    	if(touchX != -1 && touchY != -1) {
    		switch(GameMain.screenId) {
            case 3:
            case 4:
            	if(!GameMain.showingPrompt) {
            		hitTestRegions(pauseButtonRegions);
            	}
    	    	break;
            case 8:
            	hitTestRegions(menuButtonRegions);
            	break;
            case -3:
    	    case 5:
    	    case 11:
    	    case 13:
    	    case 15:
    	    case 16:
    	    	hitTestRegions(pauseButtonRegions);
    	    	break;
    	    case -2:
    	    	if(!GameMain.menuOpen) break;
    	    	hitTestRegions(pauseButtonRegions);
    	    	break;
    	    case 10:
    	    	if(!ScriptRunner.updateText()) {
    	    		hitTestRegions(normalButtonRegions);
    	    		break;
    	    	}
    	    	break;
			default:
				break;
            }
    		hitTestRegions(overlayRegions);
    	}
    }
    
    /**
     * Restores the -1 sentinel, for which isTouchValid returns false.
     */
    public static void resetTouch() {
    	touchX = -1;
        touchY = -1;
    }
    
    public static boolean isTouchValid() {
    	// Bounds are exclusive: (0, 100) and (-1, -1) return false, while (1, 1) returns true.
    	return touchX > 0 && touchY > 0 && touchX < 360 && touchY < 640;
    }
}
