/*
 * Draws the HUD and menu chrome onto a 360x640 area: sprite layers, layered panels, progress bars,
 * bitmap-font and image-digit text, a rising spark effect, and two pop-up boxes. Most helpers set
 * the clip before drawing and use resetClip to restore the full 360x640 area, so a clip set by a
 * caller does not survive a call into them. Stat rows combine drawBitmapText for the label,
 * drawSplitBar for the fill, and drawNumber on either side of a slash tile taken from icons[2].
 * The message and dialog boxes share state between their show and update methods. A show method
 * stores the text and zeroes the step counter, and each later update call first grows the frame
 * for four calls, then draws the content until a key or touch closes it.
 */
package unnamed;

public final class HudRenderer {

    public static Image uiImage = null;
    /**
     * Four rows of four colours. drawSlotBox style 4 reads row 1, with index 3 as the outermost
     * layer down to index 0 as the innermost.
     */
    public static int[][] palette = new int[][]{{5622761, 10018801, 11858175, 38588}, {16777215, 15975918, 15310064, 13526527}, {16777215, 12516349, 5763317, 167828}, {16777215, 16776090, 15722309, 12301057}};
    /** 粒子数组：30 个粒子，每个使用字段 [活跃, x, y, 大小, x 速度, y 速度] */
    private static short[][] sparks = new short[30][10];
    /** 一行 ARGB 数据，用于填充半透明矩形 */
    private static int[] scanline = new int[360];
    /**
     * Each entry is indexed by font number and matches the digit strip icons[font]. Entry [0] is
     * the cell width, used both as the clip width and as the step into the strip, [1] is the cell
     * height, and [2] is how far x moves per digit. For example, font 2 draws 6x7 cells that
     * advance 5 px.
     */
    public static final byte[][] digitMetrics = new byte[][]{{40, 22, 0}, {13, 18, 11}, {6, 7, 5}, {15, 23, 15}};
    /**
     * Set by showMessage and showMessageValue, and cleared by updateMessage when a key or touch
     * closes the box.
     */
    public static boolean showingMessage = false;
    private static String messageText = "";
    private static int messageColor = 0;
    /**
     * Printed under the message text only when the text equals "获得经验".
     */
    private static int messageValue = 0;
    /**
     * Counts growth frames from 0 to 4. Below 4, updateMessage draws only the growing frame and no
     * text.
     */
    private static int messageStep = 0;
    /**
     * Selects the growth shape in updateMessage: case 0 grows vertically, case 1 grows
     * horizontally, and any other value grows in both directions.
     */
    private static int messageStyle = 0;
    /**
     * Set by showMessagePair and cleared by updateDialog, in the same way as showingMessage.
     */
    public static boolean showingDialog = false;
    private static String dialogTitle = "";
    private static String dialogText = "";
    private static int dialogTitleColor = 0;
    private static int dialogTextColor = 0;
    /**
     * Counts the dialog's four growth frames, in the same way as messageStep.
     */
    private static int dialogStep = 0;
    private static int dialogStyle = 0;

    /**
     * 将两个标志合成两位编码：第一个为高位，第二个为低位。
     */
    public static int transformFor(boolean high, boolean low) {
        // For example, (true, false) gives 2, (false, true) gives 1, and (true, true) gives 3.
        return high ? (low ? 3 : 2) : (low ? 1 : 0);
    }

    /**
     * 绘制可见精灵（队伍成员最后绘制，位于上层），然后绘制三个覆盖层。
     */
    public static void renderAll(Graphics g) {
        // In hero mode, visible sprites that belong to the party are skipped in the first pass and
        // drawn afterwards. Party sprites are therefore drawn exactly once and end up above all
        // other sprites.
        if (GameMain.useHeroMode) {
            int id;
            int index;
            boolean inParty;
            for (index = 0; index < ImageLoader.spriteCount; ++index) {
                id = ImageLoader.visibleIds[index];
                inParty = false;

                // partyCount is an inclusive last index, so members are partyIdx[0..partyCount]
                // and the array must hold at least partyCount + 1 entries.
                for (int member = 0; member <= Party.partyCount; ++member) {
                    if (Party.partyIdx[member] == id) {
                        inParty = true;
                        break;
                    }
                }

                if (!inParty) {
                    ImageLoader.spriteList[ImageLoader.visibleIds[index]].render(g);
                }
            }

            // Every party member is drawn here, whether or not its id appears in visibleIds.
            for (index = 0; index <= Party.partyCount; ++index) {
                ImageLoader.spriteList[Party.partyIdx[index]].render(g);
            }
        } else {
            // Without hero mode, sprites are drawn in plain visibleIds order, so later entries
            // cover earlier ones.
            for (int index = 0; index < ImageLoader.spriteCount; ++index) {
                ImageLoader.spriteList[ImageLoader.visibleIds[index]].render(g);
            }
        }

        // The three overlays come last, so they cover every sprite.
        ImageLoader.hudTop.render(g);
        ImageLoader.hudMiddle.render(g);
        ImageLoader.hudBottom.render(g);
    }

    /**
     * 填充显示区域为指定颜色。
     */
    public static void fillScreen(Graphics g, int color) {
        // The clip is reset first, because a clip left behind by an earlier region draw would
        // otherwise limit the fill.
        resetClip(g);
        g.setColor(color);
        g.fillRect(0, 0, 360, 640);
    }

    /**
     * 绘制标签、进度条以及“当前值/上限”数字。
     */
    public static void drawExpRow(Graphics g, int x, int y, int index) {
        drawBitmapText(g, ImageLoader.textBitmaps[7], 180, 260, 12758616, 20);
        // A negative index is treated as member 0.
        index = index < 0 ? 0 : index;
        int progress = Party.getProgress(index);
        int max = Party.expForLevel(Party.getLevel(index));
        resetClip(g);
        // The percentage of the level threshold that has been reached. For example, progress 45
        // with max 300 gives 4500 / 300 = 15, so 15 of the 100 px are filled. max must be
        // non-zero. A negative result is drawn as 1 px.
        int percent = progress * 100 / max;
        drawSplitBar(g, 180, 272, GameText.colors[2], percent < 0 ? 1 : percent, 100);
        // The slash tile sits at x 240. The current value uses anchor 24, so it ends just left of
        // 240, and the maximum uses anchor 20, so it starts at 245.
        drawImageRegion(g, ImageLoader.icons[2], 60, 0, 5, 7, 0, 240, 263);
        drawNumber(g, progress, 240, 263, 2, 24);
        drawNumber(g, max, 245, 263, 2, 20);
    }

    /**
     * 绘制三段式平铺面板：左帽(3px) + 拉伸中段 + 右帽。
     */
    public static void drawTrayFrame(Graphics g, int x, int y, int width, int style) {
        // The UI atlas is loaded on first use and then kept in GameMenu.uiSprite. drawBottomBar,
        // drawSideArrows and drawBevelBox do the same.
        if (GameMenu.uiSprite == null) {
            GameMenu.uiSprite = ImageLoader.loadImage("/u/ui");
        }

        // The number of 3-px middle tiles, rounded up to cover the width between the two caps. For
        // width 20: (20 - 6) / 3 = 4 with remainder 2, so 5 tiles span x+3 to x+18. The right cap
        // is drawn afterwards at x+17 and covers the 1-px overshoot.
        int pieces = ((width - 6) / 3 + ((width - 6) % 3 == 0 ? 0 : 1));
        resetClip(g);
        // Only styles 1 and 2 draw anything. Each reuses its left-cap tile with transform 2 for
        // the right cap.
        switch (style) {
            case 1:
                drawImageRegion(g, GameMenu.uiSprite, 123, 99, 3, 21, 0, x, y);

                for (int piece = 0; piece < pieces; ++piece) {
                    drawImageRegion(g, GameMenu.uiSprite, 128, 99, 3, 21, 0, x + 3 + piece * 3, y);
                }

                drawImageRegion(g, GameMenu.uiSprite, 123, 99, 3, 21, 2, x + width - 3, y);
                break;
            case 2:
                drawImageRegion(g, GameMenu.uiSprite, 138, 99, 3, 21, 0, x, y);

                for (int piece = 0; piece < pieces; ++piece) {
                    drawImageRegion(g, GameMenu.uiSprite, 144, 99, 3, 21, 0, x + 3 + piece * 3, y);
                }

                drawImageRegion(g, GameMenu.uiSprite, 138, 99, 3, 21, 2, x + width - 3, y);
        }

    }

    /**
     * 绘制水平进度条：前段为填充色，其余为黑色；填充宽度不大于 0 时按 1px 处理。
     */
    private static void drawSplitBar(Graphics g, int x, int y, int color, int filled, int total) {
        // A fill of zero or less is still drawn 1 px wide.
        if (filled <= 0) {
            filled = 1;
        }

        resetClip(g);
        // The bar spans x+1 to x+total and is 4 px high, starting 1 px below y. With filled 30 of
        // 100, the colour covers 30 px from x+1 and black covers 70 px from x+31.
        fillRectColor(g, x + 1, y + 1, filled, 4, color);
        fillRectColor(g, filled + x + 1, y + 1, total - filled, 4, 0);
    }

    /**
     * 绘制小型槽条：黑色底框 + 指定宽度的彩色填充。
     */
    public static void drawSlot(Graphics g, int x, int y, int width, int color, int fillWidth, int mode) {
        resetClip(g);
        // The outer frame is a fixed 32x5. The coloured fill is 3 px high, inset by 1 px.
        fillRoundRect(g, x, y, 32, 5, 0);
        fillRoundRect(g, x + 1, y + 1, fillWidth, 3, color);
        // fillRoundRect trims the ends of a 3-px-high fill. This 1-px line extends the middle row
        // to the full fillWidth.
        g.setColor(color);
        g.fillRect(x + 1, y + 2, fillWidth, 1);
    }

    /**
     * 绘制竖直滚动条：总数小于 2 时只画空槽，否则画滑块与上下箭头，并在需要时显示“当前/总数”。
     */
    public static void drawScrollBar(Graphics g, int x, int y, int height, int total, int position, int trackColor, int thumbColor) {
        // With fewer than two entries there is nothing to scroll. The method draws four nested
        // rounded rects, each inset 1 px on every side.
        if (total < 2) {
            resetClip(g);
            fillRoundRect(g, x, y, 6, height, 4007228);
            fillRoundRect(g, x + 1, y + 1, 4, height - 2, 7606918);
            fillRoundRect(g, x + 2, y + 2, 2, height - 4, 10517406);
            fillRoundRect(g, x + 3, y + 3, 0, height - 6, 14732264);
        } else if (position >= 0) {
            resetClip(g);
            g.setColor(trackColor);
            g.fillRect(x + 1, y, 6, height);
            // An upward triangle 5 px tall is drawn at the top, and a downward one at the bottom
            // of the track.
            fillTriangle(g, x, y + 5, x + 7, y + 5, x + 4, y, thumbColor);
            fillTriangle(g, x + 1, y - 5 + height, x + 7, y - 5 + height, x + 4, y + height, thumbColor);
            // This maps position onto the track, which excludes 6px at each end for the arrows.
            // For example, height 112, position 3, total 10 gives 100 * 3 / 10 = 30. The product
            // with 100000 is taken in long, so long lists don't overflow it.
            int offset = (int) ((long) (height - 12) * position * 100000 / total / 100000);
            // For example, height 112 with total 10 gives 100 / 10 + 1 = 11 px.
            int thumbHeight = (height - 12) / total + 1;
            g.setColor(thumbColor);
            // The offset is capped at height - 14 - thumbHeight so the thumb stays above the lower
            // arrow. With height 112 and thumb 11 the cap is 87, so offset 30 is drawn at y + 37.
            g.fillRect(x + 2, (offset > height - 14 - thumbHeight ? height - 14 - thumbHeight : offset) + (y + 7), 4, thumbHeight);
            // The counter is hidden when screenMode is 4, or when screenKind is 0, menuIds exists,
            // and the entry at topIndex is 74. The null check must come before the array read.
            if (GameMenu.screenMode != 4 && (GameMenu.screenKind != 0 || GameMenu.menuIds == null || GameMenu.menuIds[GameMenu.topIndex] != 74)) {
                // position is zero-based, so it is shown plus one, with the total after the slash.
                drawNumber(g, position + 1, x, y + height + 3, 2, 24);
                drawImageRegion(g, ImageLoader.icons[2], 60, 0, 5, 7, 0, x, y + height + 3);
                drawNumber(g, total, x + 5, y + height + 3, 2, 20);
            }
        }

    }

    public static void drawImage(Graphics g, Image image, int transform, int x, int y, int anchor) {
        // With no transform, the whole image is drawn directly. Otherwise the full image bounds
        // are passed to drawImageRegion along with the transform.
        if (transform == 0) {
            g.drawImage(image, x, y, anchor);
        } else {
            g.drawImageRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
        }

    }

    /**
     * 将图集中的一块区域绘制到 (x, y)，可带变换；先按目标区域设定绘制范围。
     */
    public static void drawImageRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y) {
        // The clip is set to the destination rectangle and left there on return. Callers that draw
        // fills afterwards call resetClip themselves.
        setClip(g, x, y, width, height);
        if (transform == 0) {
            // Without a transform, the whole atlas is drawn shifted by (-srcX, -srcY), and the
            // clip leaves only the width x height area that was requested.
            g.drawImage(image, x - srcX, y - srcY, 0);
        } else {
            // Any exception from the transformed draw is caught here and is not passed on to the
            // caller.
            try {
                g.drawImageRegion(image, srcX, srcY, width, height, transform, x, y, 0);
            } catch (Exception e) {
            }
        }

    }

    /**
     * 绘制文字；锚点含标志 2 时向下偏移并改用标志 32。
     */
    public static void drawText(Graphics g, String text, int x, int y, int anchor, int color) {
        // For example, anchor 3 becomes 1 | 32 = 33, and the text moves down by halfFontHeight.
        if ((anchor & 2) != 0) {
            y += GameText.halfFontHeight;
            anchor = anchor & -3 | 32;
        }

        g.setFont(GameText.font);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * 在屏幕底部中央绘制白色描边、黑色主体的文字（位置固定，坐标参数未使用）。
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int color, int outlineColor) {
        g.setFont(GameText.font);
        // Eight white copies are drawn around (180, 632), then a black copy on top. The black draw
        // must come last or the outline would cover it.
        g.setColor(16777215);
        g.drawString(text, 180, 631, 65);
        g.drawString(text, 179, 632, 65);
        g.drawString(text, 179, 631, 65);
        g.drawString(text, 179, 633, 65);
        g.drawString(text, 181, 631, 65);
        g.drawString(text, 180, 633, 65);
        g.drawString(text, 181, 632, 65);
        g.drawString(text, 181, 633, 65);
        g.setColor(0);
        g.drawString(text, 180, 632, 65);
    }

    /**
     * 绘制左右两段文字（边缘锚定）。
     */
    public static void drawTwoTexts(Graphics g, String left, String right, int color) {
        // Both texts share baseline y 638. The left one starts 2 px from the left edge, and the
        // right one is anchored 2 px from the right edge of the 360-px width.
        drawText(g, left, 2, 638, 36, color);
        drawText(g, right, 358, 638, 40, color);
    }

    /**
     * 绘制底部按键提示栏：左侧按钮始终显示，右侧按钮可选。
     */
    public static void drawBottomBar(Graphics g, boolean hasLeft, boolean hasRight) {
        resetClip(g);
        if (GameMenu.uiSprite == null) {
            GameMenu.uiSprite = ImageLoader.loadImage("/u/ui");
        }

        // The 39x20 left button sits at x 5. The right one reuses the same tile with transform 2
        // at x 316, so it ends at 355 with the same 5-px margin.
        drawImageRegion(g, GameMenu.uiSprite, 0, 0, 39, 20, 0, 5, 616);
        if (hasRight) {
            drawImageRegion(g, GameMenu.uiSprite, 0, 0, 39, 20, 2, 316, 616);
        }

        // The left label starts at x 10. The right label uses anchor 24, which subtracts its full
        // width, so it ends at x 350.
        drawBitmapText(g, ImageLoader.textBitmaps[28], 10, 622, 12758616, 20);
        if (hasRight) {
            drawBitmapText(g, ImageLoader.textBitmaps[29], 350, 622, 12758616, 24);
        }
    }

    /**
     * 按锚点调整起点后，逐像素绘制点阵字形。
     */
    public static void drawBitmapText(Graphics g, short[] glyphs, int x, int y, int color, int anchor) {
        int length = glyphs.length;
        // Glyph cells are 12x12. Centring subtracts half of length * 12 and right alignment
        // subtracts all of it; vertical centring subtracts 6 and bottom alignment subtracts 12.
        // For example, 4 glyphs with anchor 3 move x left by 24 and y up by 6. Anchors not listed
        // leave the start point unchanged.
        switch (anchor) {
            case 3:
                x -= length * 12 >> 1;
                y -= 6;
                break;
            case 6:
                y -= 6;
                break;
            case 10:
                x -= length * 12;
                y -= 6;
                break;
            case 17:
                x -= length * 12 >> 1;
                break;
            case 24:
                x -= length * 12;
                break;
            case 33:
                x -= length * 12 >> 1;
                y -= 12;
                break;
            case 36:
                y -= 12;
                break;
            case 40:
                x -= length * 12;
                y -= 12;
        }

        g.setColor(color);
        resetClip(g);
        // One 24-byte buffer is reused for every glyph. Each glyph is stored as 12 rows of two
        // bytes.
        byte[] bitmap = new byte[24];

        for (int index = 0; index < length; ++index) {
            // The glyph number times 24 is the byte offset into fontData, so fontData must hold at
            // least 24 * (largest glyph + 1) bytes.
            System.arraycopy(ImageLoader.fontData, glyphs[index] * 24, bitmap, 0, 24);
            // Cells advance by 12 px even though a row holds 16 bits.
            int left = x + index * 12;

            for (int row = 0; row < 12; ++row) {
                for (int half = 0; half < 2; ++half) {
                    for (int bit = 0; bit < 8; ++bit) {
                        // 128 >> bit tests the most significant bit first, so bit 7 of each byte
                        // is the leftmost pixel. Each set bit is drawn as a one-pixel line.
                        if ((bitmap[row * 2 + half] & 128 >> bit) != 0) {
                            g.drawLine(left + half * 8 + bit, y + row, left + half * 8 + bit, y + row);
                        }
                    }
                }
            }
        }

    }

    public static void showMessage(String text, int color) {
        // GameMain.resetKeys is called when the box opens. updateMessage then closes the box on
        // the next key or touch it sees.
        showingMessage = true;
        messageText = text;
        messageColor = color;
        GameMain.resetKeys();
        messageStep = 0;
        // The growth shape is chosen at random for each message.
        messageStyle = MathUtils.randomInRange(0, 2);
    }

    public static void showMessageValue(String text, int color, int value) {
        showingMessage = true;
        messageText = text;
        messageColor = 65280;
        // The value is printed under the text only if the text is exactly "获得经验".
        messageValue = value;
        GameMain.resetKeys();
        messageStep = 0;
        messageStyle = MathUtils.randomInRange(0, 2);
    }

    public static void showMessagePair(String title, int titleColor, String text, int textColor) {
        // This fills the dialog fields that updateDialog reads, not the single-line message
        // fields.
        showingDialog = true;
        dialogTitle = title;
        dialogTitleColor = 16711680;
        dialogText = text;
        dialogTextColor = 65280;
        GameMain.resetKeys();
        dialogStep = 0;
        dialogStyle = MathUtils.randomInRange(0, 2);
    }

    public static void resetClip(Graphics g) {
        // This restores the full 360x640 drawing area. Most helpers here call it before filling.
        g.setClip(0, 0, 360, 640);
    }

    /**
     * 绘制左右方向箭头（两侧各一个）。
     */
    public static void drawSideArrows(Graphics g, int x, int y, int width, int inset) {
        if (GameMenu.uiSprite == null) {
            GameMenu.uiSprite = ImageLoader.loadImage("/u/ui");
        }

        // Both arrows use the same 17x17 tile. The right one uses transform 2 and starts at x +
        // width - inset.
        drawImageRegion(g, GameMenu.uiSprite, 43, 33, 17, 17, 0, x + inset, y);
        drawImageRegion(g, GameMenu.uiSprite, 43, 33, 17, 17, 2, x - inset + width, y);
    }

    /**
     * 绘制面板框（委托到 drawSlotBox）。
     */
    public static void drawFrame(Graphics g, int x, int y, int width, int height, int style) {
        drawSlotBox(g, x, y, width, height, style);
    }

    /**
     * 用半透明 ARGB 行数据（透明度固定为 0x64）填充矩形。
     */
    private static void drawTranslucentRect(Graphics g, int x, int y, int width, int height, int color, int alpha) {
        resetClip(g);
        int pos = 0;

        // The 360-entry scanline is refilled on every call with the colour and a 0x64 alpha byte.
        // width must not exceed 360.
        for (int i = 0; i < 360; ++i) {
            scanline[pos++] = 0x64000000 | color;
        }

        // With a scan length of 0, every row of the rectangle reads from the start of the same
        // scanline, so one buffer covers any height.
        g.drawRGB(scanline, 0, 0, x, y, width, height, true);
    }

    private static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int color) {
        g.setColor(color);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /**
     * 绘制图像区域（带垂直/水平裁剪）。
     */
    public static void drawImageClipped(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y) {
        int clipHeight;
        int clipY;
        // The clip rectangle is trimmed to the screen. For example, y = -10 with height 40 becomes
        // clip y 0 with height 30. y = 600 with height 60 is cut to height 40 by the next check.
        if (y < 0) {
            clipHeight = height + y;
            clipY = 0;
        } else {
            clipHeight = height;
            clipY = y;
        }

        if (clipY + clipHeight > 640) {
            clipHeight = 640 - clipY;
        }

        int clipWidth;
        int clipX;
        if (x < 0) {
            clipWidth = width + x;
            clipX = 0;
        } else {
            clipWidth = width;
            clipX = x;
        }

        // The right edge is trimmed the same way. x 340 with width 40 gives a clip width of 20.
        setClip(g, clipX, clipY, clipX + clipWidth > 360 ? 360 - clipX : clipWidth, clipHeight);
        // The image is still drawn at the unclipped position. Only the rectangle passed to
        // setClip is trimmed.
        if (transform == 0) {
            g.drawImage(image, x - srcX, y - srcY, 0);
        } else {
            g.drawImageRegion(image, srcX, srcY, width, height, transform, x, y, 0);
        }

    }

    /**
     * 绘制居中标题文字（固定坐标 (180, 300)）。
     */
    public static void drawTitleText(Graphics g, String text, int x, int y, int anchor, int color) {
        g.setFont(GameText.font);
        g.setColor(12758616);
        g.drawString(text, 180, 300, 17);
    }

    /**
     * 消息框：先播放 4 帧展开动画，之后显示文字，按键后关闭；金钱或原力不足时转到对应界面。
     */
    public static void updateMessage(Graphics g) {
        if (showingMessage) {
            // Each call below step 4 raises the step, draws the frame at that size and returns
            // without text. The box therefore grows over four calls.
            if (messageStep < 4) {
                ++messageStep;
                switch (messageStyle) {
                    case 0:
                        // At step 4, style 0 reaches y 300 with height 40, centred on y 320. Style
                        // 1 reaches x 104 with width 156, centred on x 180.
                        drawFrame(g, 102, 320 - messageStep * 5, 156, messageStep * 10, 0);
                        return;
                    case 1:
                        drawFrame(g, 180 - messageStep * 19, 300, messageStep * 39, 40, 0);
                        return;
                    default:
                        drawFrame(g, 180 - messageStep * 19, 320 - messageStep * 5, messageStep * 39, messageStep * 10, 0);
                }
            } else {
                // Exact string equality picks the taller 60-px box, with the value drawn 24 px
                // below the text.
                if (messageText.equals("获得经验")) {
                    drawFrame(g, 102, 300, 156, 60, 0);
                    drawText(g, messageText, 180, 320 - GameText.halfFontHeight, 17, messageColor);
                    drawText(g, messageValue + "", 180, 320 - GameText.halfFontHeight + 24, 17, 16776960);
                } else {
                    // Every other message uses a 350x40 box that spans almost the whole width.
                    drawFrame(g, 5, 300, 350, 40, 0);
                    drawText(g, messageText, 180, 320 - GameText.halfFontHeight, 17, messageColor);
                }

                // The box stays on screen until a touch or key press is seen. Keys are then
                // cleared again, so the same press does not reach the next screen.
                if (KeyPad.isTouchValid() || GameMain.isAnyKeyPressed()) {
                    showingMessage = false;
                    GameMain.resetKeys();
                    // Both the payEnabled and soundOn flags are required. A text ending with
                    // "金钱不足" opens screen -6, and one ending with "星辰原力不足" opens screen -12.
                    if (GameMain.payEnabled && GameMain.soundOn) {
                        if (messageText.endsWith("金钱不足")) {
                            GameMain.enterScreen(-6, true);
                        }

                        if (messageText.endsWith("星辰原力不足")) {
                            GameMain.enterScreen(-12, true);
                        }
                    }
                }

            }
        }
    }

    /**
     * 绘制两行属性条：标签、进度条和“当前/上限”数字。
     */
    public static void drawMemberBar(Graphics g, int x, int y, int index, int barWidth) {
        // A negative index is treated as 0, the same as in drawExpRow.
        index = index < 0 ? 0 : index;
        resetClip(g);
        // The two labels sit 18 px apart, matching the row spacing of the loop below.
        drawBitmapText(g, ImageLoader.textBitmaps[5], x, y + 4, 12758616, 0);
        drawBitmapText(g, ImageLoader.textBitmaps[6], x, y + 22, 12758616, 0);

        for (int row = 0; row < 2; ++row) {
            // The fill is currentStats / maxStats scaled to barWidth, so maxStats[index][row + 2]
            // must be non-zero. Rows 0 and 1 read stat columns 2 and 3.
            drawSplitBar(g, x, row * 18 + y + 15 + 1, GameText.colors[row], Party.currentStats[index][row + 2] * barWidth / Party.maxStats[index][row + 2], barWidth);
            // Numbers are centred on the bar. For barWidth 80 and x 10, the current value ends at
            // x 60, the slash sits at 60 and the maximum starts at 65.
            drawNumber(g, Party.currentStats[index][row + 2], (barWidth >> 1) - 2 + (x + 12), row * 18 + (y + 4 + 3), 2, 24);
            drawImageRegion(g, ImageLoader.icons[2], 60, 0, 5, 7, 0, (barWidth >> 1) - 2 + (x + 12), row * 18 + (y + 3 + 4));
            drawNumber(g, Party.maxStats[index][row + 2], x + 12 + ((barWidth >> 1) - 2) + 5, row * 18 + (y + 4 + 3), 2, 20);
        }

    }

    /**
     * 按样式编号（0–16）绘制面板，多数样式为多层圆角矩形。
     */
    public static void drawSlotBox(Graphics g, int x, int y, int width, int height, int style) {
        // The layered styles draw an outer rect, then rects inset by 1 px and 2 px, which leaves
        // 1-px rings of alternating colour. A style outside 0–16 draws nothing.
        resetClip(g);
        switch (style) {
            case 0:
                fillRoundRect(g, x, y, width, height, 1115399);
                fillRoundRect(g, x + 1, y + 1, width - 2, height - 2, 5719853);
                fillRoundRect(g, x + 2, y + 2, width - 4, height - 4, 1115399);
                break;
            case 1:
                fillRoundRect(g, x, y, width, height, 9865324);
                fillRoundRect(g, x + 1, y + 1, width - 2, height - 2, 6178329);
                fillRoundRect(g, x + 2, y + 2, width - 4, height - 4, 9865324);
                break;
            case 2:
                fillRoundRect(g, x, y, width, height, 10325552);
                fillRoundRect(g, x + 1, y + 1, width - 2, height - 2, 68633);
                break;
            case 3:
                fillRoundRect(g, x, y, width, height, 6178329);
                break;
            case 4:
                int outer = palette[1][3];
                int second = palette[1][2];
                int third = palette[1][1];
                int inner = palette[1][0];
                fillRoundRect(g, x, y, width, height, outer);
                fillRoundRect(g, x + 1, y + 1, width - 2, height - 2, second);
                fillRoundRect(g, x + 2, y + 2, width - 4, height - 4, third);
                fillRoundRect(g, x + 3, y + 3, width - 6, height - 6, inner);
                break;
            case 5:
                fillRoundRect(g, x, y, width, height, 1860974);
                break;
            case 6:
                fillRoundRect(g, x, y, width, height, 68633);
                fillRoundRect(g, x + 1, y + 1, width - 2, height - 2, 10325552);
                fillRoundRect(g, x + 2, y + 2, width - 4, height - 4, 68633);
                break;
            case 7:
                // The first rect is offset by 2 px and drawn before the body, so only its
                // lower-right edge stays visible.
                fillRoundRect(g, x + 2, y + 2, width, height, 16187347);
                fillRoundRect(g, x, y, width, height, 10930551);
                break;
            case 8:
                fillRoundRect(g, x, y, width, height, 68633);
                break;
            case 9:
                // Style 9 draws only the 1-px-inset layer.
                fillRoundRect(g, x + 1, y + 1, width - 2, height - 2, 6178329);
                break;
            case 10:
                fillRoundRect(g, x, y, width, height, 16777215);
                break;
            case 11:
                fillRoundRect(g, x, y, width, height, 0);
                break;
            case 12:
                fillRoundRect(g, x, y, width, height, 14530155);
                fillRoundRect(g, x + 1, y + 1, width - 2, height - 2, 11435322);
                fillRoundRect(g, x + 2, y + 2, width - 4, height - 4, 14530155);
                break;
            case 13:
                fillRoundRect(g, x, y, width, height, 11435322);
                fillRoundRect(g, x + 1, y + 1, width - 2, height - 2, 14530155);
                fillRoundRect(g, x + 2, y + 2, width - 4, height - 4, 11435322);
                break;
            case 14:
                fillRoundRect(g, x, y, width, height, 5596281);
                fillRoundRect(g, x + 1, y + 1, width - 2, height - 2, 2634042);
                fillRoundRect(g, x + 2, y + 2, width - 4, height - 4, 5596281);
                break;
            case 15:
                fillRoundRect(g, x, y, width, height, 6641252);
                fillRoundRect(g, x + 1, y + 1, width - 2, height - 2, 8290693);
                fillRoundRect(g, x + 2, y + 2, width - 4, height - 4, 6641252);
                break;
            case 16:
                fillRoundRect(g, x, y, width, height, 8290693);
                fillRoundRect(g, x + 1, y + 1, width - 2, height - 2, 6641252);
                fillRoundRect(g, x + 2, y + 2, width - 4, height - 4, 8290693);
                break;
            default:
                break;
        }

    }

    /**
     * 按样式编号（0–4）绘制带装饰角的半透明边框面板。
     */
    public static void drawBevelBox(Graphics g, int x, int y, int width, int height, int color, int style) {
        if (GameMenu.uiSprite == null) {
            GameMenu.uiSprite = ImageLoader.loadImage("/u/ui");
        }

        // Styles 0 to 2 share a base: a translucent fill, a top line, side lines stopping 10 px
        // above the bottom, a bottom line, dark translucent border strips, four 1-px strips under
        // the top, and corner pieces from (27, 34). The right-hand piece is drawn with transform
        // 2.
        switch (style) {
            case 0:
                drawTranslucentRect(g, x, y, width + 1, height, color, 100);
                resetClip(g);
                g.setColor(11896655);
                g.drawLine(x, y, x + width, y);
                g.drawLine(x, y, x, y + height - 10);
                g.drawLine(x + width, y, x + width, y + height - 10);
                g.setColor(6898452);
                g.drawLine(x + 10, y + height - 2, x + width - 10, y + height - 2);
                drawTranslucentRect(g, x + 1, y + 1, width - 1, 3, 271661, 100);
                drawTranslucentRect(g, x + 1, y + 4, 4, height - 6, 271661, 100);
                drawTranslucentRect(g, x + width - 4, y + 4, 4, height - 6, 271661, 100);
                drawTranslucentRect(g, x + 4, y + height - 5, width - 4, 3, 271661, 100);
                drawTranslucentRect(g, x + 4, y + 4, width - 6, 1, 5543115, 100);
                drawTranslucentRect(g, x + 4, y + 5, width - 6, 1, 5543115, 100);
                drawTranslucentRect(g, x + 4, y + 6, width - 7, 1, 5543115, 100);
                drawTranslucentRect(g, x + 4, y + 7, width - 8, 1, 5543115, 100);
                drawImageRegion(g, GameMenu.uiSprite, 27, 34, 12, 9, 0, x - 1, y + height - 10);
                drawImageRegion(g, GameMenu.uiSprite, 27, 34, 12, 9, 2, x + width - 10, y + height - 10);
                break;
            // Style 1 adds a line under the top band and a vertical divider at x + 96.
            case 1:
                drawTranslucentRect(g, x, y, width + 1, height, color, 100);
                resetClip(g);
                g.setColor(11896655);
                g.drawLine(x, y, x + width, y);
                g.drawLine(x, y, x, y + height - 10);
                g.drawLine(x + width, y, x + width, y + height - 10);
                g.setColor(6898452);
                g.drawLine(x + 10, y + height - 2, x + width - 10, y + height - 2);
                drawTranslucentRect(g, x + 1, y + 1, width - 1, 3, 271661, 100);
                drawTranslucentRect(g, x + 1, y + 4, 4, height - 6, 271661, 100);
                drawTranslucentRect(g, x + width - 4, y + 4, 4, height - 6, 271661, 100);
                drawTranslucentRect(g, x + 4, y + height - 5, width - 4, 3, 271661, 100);
                drawTranslucentRect(g, x + 4, y + 4, width - 6, 1, 5543115, 100);
                drawTranslucentRect(g, x + 4, y + 5, width - 6, 1, 5543115, 100);
                drawTranslucentRect(g, x + 4, y + 6, width - 7, 1, 5543115, 100);
                drawTranslucentRect(g, x + 4, y + 7, width - 8, 1, 5543115, 100);
                resetClip(g);
                g.setColor(11896655);
                g.drawLine(x + 4, y + 8, x + width - 7, y + 8);
                g.drawLine(x + 96, y + 9, x + 96, y + height - 7);
                g.setColor(8216119);
                g.drawLine(x + 11, y + height - 6, x + width - 8, y + height - 6);
                drawImageRegion(g, GameMenu.uiSprite, 27, 34, 12, 9, 0, x - 1, y + height - 10);
                drawImageRegion(g, GameMenu.uiSprite, 27, 34, 12, 9, 2, x + width - 10, y + height - 10);
                break;
            // Style 2 adds a separator at y + 30 with end pieces from (27, 23), and inner side
            // lines from y + 39 down.
            case 2:
                drawTranslucentRect(g, x, y, width + 1, height, color, 100);
                resetClip(g);
                g.setColor(11896655);
                g.drawLine(x, y, x + width, y);
                g.drawLine(x, y, x, y + height - 10);
                g.drawLine(x + width, y, x + width, y + height - 10);
                g.setColor(6898452);
                g.drawLine(x + 10, y + height - 2, x + width - 10, y + height - 2);
                drawTranslucentRect(g, x + 1, y + 1, width - 1, 3, 271661, 100);
                drawTranslucentRect(g, x + 1, y + 4, 4, height - 6, 271661, 100);
                drawTranslucentRect(g, x + width - 4, y + 4, 4, height - 6, 271661, 100);
                drawTranslucentRect(g, x + 4, y + height - 5, width - 4, 3, 271661, 100);
                drawTranslucentRect(g, x + 4, y + 4, width - 6, 1, 5543115, 100);
                drawTranslucentRect(g, x + 4, y + 5, width - 6, 1, 5543115, 100);
                drawTranslucentRect(g, x + 4, y + 6, width - 7, 1, 5543115, 100);
                drawTranslucentRect(g, x + 4, y + 7, width - 8, 1, 5543115, 100);
                resetClip(g);
                g.setColor(11896655);
                g.drawLine(x + 4, y + 8, x + width - 7, y + 8);
                g.drawLine(x + 5, y + 39, x + 5, y + height - 10);
                g.drawLine(x + width - 5, y + 39, x + width - 5, y + height - 10);
                g.drawLine(x + 10, y + 30, x + width - 10, y + 30);
                drawImageRegion(g, GameMenu.uiSprite, 27, 34, 12, 9, 0, x - 1, y + height - 10);
                drawImageRegion(g, GameMenu.uiSprite, 27, 34, 12, 9, 2, x + width - 10, height + y - 10);
                drawImageRegion(g, GameMenu.uiSprite, 27, 23, 12, 9, 0, x + 3, y + 30);
                drawImageRegion(g, GameMenu.uiSprite, 27, 23, 12, 9, 2, x + width - 14, y + 30);
                break;
            // Style 3 puts corner pieces at all four corners. Its top and side lines are shortened
            // to leave room for them.
            case 3:
                drawTranslucentRect(g, x, y, width + 1, height, color, 100);
                drawTranslucentRect(g, x + 1, y + 1, width - 1, 3, 271661, 100);
                drawTranslucentRect(g, x + 1, y + 4, 3, height - 6, 271661, 100);
                drawTranslucentRect(g, x + width - 3, y + 4, 3, height - 6, 271661, 100);
                drawTranslucentRect(g, x + 4, y + height - 5, width - 4, 3, 271661, 100);
                resetClip(g);
                drawImageRegion(g, GameMenu.uiSprite, 27, 34, 12, 9, 0, x - 1, y + height - 10);
                drawImageRegion(g, GameMenu.uiSprite, 27, 34, 12, 9, 2, x + width - 10, y + height - 10);
                drawImageRegion(g, GameMenu.uiSprite, 27, 23, 12, 9, 0, x - 1, y);
                drawImageRegion(g, GameMenu.uiSprite, 27, 23, 12, 9, 2, x + width - 10, y);
                // drawImageRegion leaves the clip at its last tile, so the clip is reset here or
                // the lines that follow would be cut off.
                resetClip(g);
                g.setColor(11896655);
                g.drawLine(x + 10, y, x + width - 10, y);
                g.drawLine(x, y + 9, x, y + height - 10);
                g.drawLine(x + width, y + 9, x + width, y + height - 10);
                g.setColor(6898452);
                g.drawLine(x + 10, y + height - 2, x + width - 10, height + y - 2);
                drawTranslucentRect(g, x + 10, y + 2, width - 16, 3, 5543115, 100);
                break;
            // Style 4 follows style 3 but starts with an opaque fillRoundRect in the given colour,
            // and its top highlight strip is 2 px high instead of 3.
            case 4:
                resetClip(g);
                fillRoundRect(g, x, y, width + 1, height, color);
                drawTranslucentRect(g, x + 1, y + 1, width - 1, 3, 271661, 100);
                drawTranslucentRect(g, x + 1, y + 4, 3, height - 6, 271661, 100);
                drawTranslucentRect(g, x + width - 3, y + 4, 3, height - 6, 271661, 100);
                drawTranslucentRect(g, x + 4, y + height - 5, width - 4, 3, 271661, 100);
                resetClip(g);
                drawImageRegion(g, GameMenu.uiSprite, 27, 34, 12, 9, 0, x - 1, y + height - 10);
                drawImageRegion(g, GameMenu.uiSprite, 27, 34, 12, 9, 2, x + width - 10, y + height - 10);
                drawImageRegion(g, GameMenu.uiSprite, 27, 23, 12, 9, 0, x - 1, y);
                drawImageRegion(g, GameMenu.uiSprite, 27, 23, 12, 9, 2, x + width - 10, y);
                resetClip(g);
                g.setColor(11896655);
                g.drawLine(x + 10, y, x + width - 10, y);
                g.drawLine(x, y + 9, x, y + height - 10);
                g.drawLine(x + width, y + 9, x + width, y + height - 10);
                g.setColor(6898452);
                g.drawLine(x + 10, y + height - 2, x + width - 10, height + y - 2);
                drawTranslucentRect(g, x + 10, y + 2, width - 16, 2, 5543115, 100);
        }

    }

    /**
     * 对话框：先播放 4 帧展开动画，之后显示标题和正文，按键后关闭。
     */
    public static void updateDialog(Graphics g) {
        if (showingDialog) {
            // As in updateMessage, four calls grow the frame before any text appears. At step 4,
            // style 0 reaches (97, 280) with height 80, which matches the final box.
            if (dialogStep < 4) {
                ++dialogStep;
                switch (dialogStyle) {
                    case 0:
                        drawFrame(g, 97, 320 - dialogStep * 10, 166, dialogStep * 20, 0);
                        return;
                    case 1:
                        drawFrame(g, 180 - dialogStep * 20, 280, dialogStep * 41, 80, 0);
                        return;
                    default:
                        drawFrame(g, 180 - dialogStep * 20, 320 - dialogStep * 10, dialogStep * 41, dialogStep * 20, 0);
                }
            } else {
                drawFrame(g, 97, 280, 166, 80, 0);
                // The title at y 318 and the body at y 322 sit on either side of the box's centre
                // line at 320.
                drawText(g, dialogTitle, 180, 318, 33, dialogTitleColor);
                drawText(g, dialogText, 180, 322, 17, dialogTextColor);
                if (KeyPad.isTouchValid() || GameMain.isAnyKeyPressed()) {
                    showingDialog = false;
                    GameMain.resetKeys();
                }

            }
        }
    }

    public static void setClip(Graphics g, int x, int y, int width, int height) {
        // drawImageRegion and drawImageClipped clip through this method.
        g.setClip(x, y, width, height);
    }

    /**
     * 用三个错位矩形填充出圆角矩形（单色）。
     */
    private static void fillRoundRect(Graphics g, int x, int y, int width, int height, int color) {
        // Three overlapping rects cut a 2-px stair from each corner. For a 6x6 rect, the top and
        // bottom rows cover x+2 to x+3, the next rows x+1 to x+4, and the middle two rows the full
        // width. When width or height is 4 or less, the inner rects get zero or negative sizes.
        g.setColor(color);
        g.fillRect(x, y + 2, width, height - 4);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);
        g.fillRect(x + 2, y, width - 4, height);
    }

    /**
     * 绘制一行属性：标签 + 进度条（当前值不超过上限）+ “当前/上限”数字。
     */
    public static void drawStatBar(Graphics g, int x, int y, int value, int max, int color, int row) {
        // The value is capped at max so the fill never goes past 80 px.
        if (value > max) {
            value = max;
        }

        drawBitmapText(g, ImageLoader.textBitmaps[row + 5], 130, row * 18 + 340, 12758616, 0);
        // row << 1 selects colours 0 and 2, whereas drawMemberBar uses colours 0 and 1.
        drawSplitBar(g, 130, row * 18 + 340 + 12, GameText.colors[row << 1], value * 80 / max, 80);
        drawNumber(g, value, 180, row * 18 + 340 + 2, 2, 24);
        drawImageRegion(g, ImageLoader.icons[2], 60, 0, 5, 7, 0, 180, row * 18 + 340 + 2);
        drawNumber(g, max, 185, row * 18 + 340 + 2, 2, 20);
    }

    /**
     * 用数字图片从右往左绘制整数，按锚点调整起点，返回位数。
     */
    public static int drawNumber(Graphics g, int value, int x, int y, int font, int anchor) {
        int digits = 0;
        int rest = value;

        // The do-while counts 0 as one digit. For example, 0 gives 1 and 305 gives 3.
        do {
            ++digits;
            rest /= 10;
        } while (rest != 0);

        // Digits are drawn from right to left, so x is first moved to the right edge. Anchors 0
        // and 20 treat x as the left edge and anchor 24 as the right edge. For example, font 2,
        // value 123, anchor 20 and x 245 give x 260, and the digits land at 255, 250 and 245.
        switch (anchor) {
            case 0:
            case 20:
                x += digitMetrics[font][2] * digits;
                break;
            case 3:
                x += digitMetrics[font][2] * digits >> 1;
                y -= digitMetrics[font][1] >> 1;
                break;
            case 6:
                x += digitMetrics[font][2] * digits;
                y -= digitMetrics[font][1] >> 1;
                break;
            case 10:
                y -= digitMetrics[font][1] >> 1;
                break;
            case 17:
                x += digitMetrics[font][2] * digits >> 1;
                break;
            case 24:
                break;
            case 33:
                x += digitMetrics[font][2] * digits >> 1;
                y -= digitMetrics[font][1];
                break;
            case 36:
                x += digitMetrics[font][2] * digits;
                y -= digitMetrics[font][1];
                break;
            case 40:
                y -= digitMetrics[font][1];
        }

        do {
            x -= digitMetrics[font][2];
            // The clip is set to one cell and the whole digit strip is drawn shifted left by digit
            // * cellWidth, so only that digit shows. The clip is reset after each digit.
            g.setClip(x, y, digitMetrics[font][0], digitMetrics[font][1]);
            g.drawImage(ImageLoader.icons[font], x - value % 10 * digitMetrics[font][0], y, 20);
            resetClip(g);
            value /= 10;
        } while (value != 0);

        // The digit count is returned so callers can lay out whatever follows.
        return digits;
    }

    /**
     * 以固定位置和颜色绘制样式 4 的边框面板。
     */
    public static void drawDefaultPanel(Graphics g) {
        // This draws a fixed 176x204 panel at (92, 220) in style 4.
        drawBevelBox(g, 92, 220, 176, 204, 2634042, 4);
    }

    /**
     * 填充指定颜色的矩形。
     */
    public static void fillRectColor(Graphics g, int x, int y, int width, int height, int color) {
        resetClip(g);
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    public static void updateSparks(Graphics g) {
        // The clip is reset once, so every spark fill covers the whole screen.
        resetClip(g);

        for (byte index = 0; index < sparks.length; ++index) {
            // An inactive spark is respawned in place and not drawn on that call. It starts at x 0
            // to 410 and y 720 to 790, below the 640-px screen, with size 4 to 6.
            if (sparks[index][0] == 0) {
                sparks[index][0] = 1;
                sparks[index][1] = (short) MathUtils.randomInRange(0, 410);
                sparks[index][2] = (short) MathUtils.randomInRange(720, 790);
                sparks[index][3] = (short) MathUtils.randomInRange(4, 6);
                sparks[index][4] = (short) MathUtils.randomInRange(-2, 6);
                sparks[index][5] = (short) MathUtils.randomInRange(1, 6);
            } else {
                // Speeds are subtracted, so sparks rise by 1 to 6 px per call and drift mostly
                // leftward, since the x speed runs from -2 to 6.
                sparks[index][1] -= sparks[index][4];
                sparks[index][2] -= sparks[index][5];
                int size = sparks[index][3];
                int sparkX = sparks[index][1];
                int sparkY = sparks[index][2];
                // Each spark is drawn as three layers of size, size - 2 and size - 4, each inset
                // by 1 px.
                fillRoundRect(g, sparkX, sparkY, size, size, 11139839);
                fillRoundRect(g, sparkX + 1, sparkY + 1, size - 2, size - 2, 7719913);
                fillRoundRect(g, sparkX + 2, sparkY + 2, size - 4, size - 4, 16777215);
                // A spark is deactivated only after it has been drawn at or past the top or left
                // edge. It respawns on the next call.
                if (sparks[index][1] <= 0 || sparks[index][2] <= 0) {
                    sparks[index][0] = 0;
                }
            }
        }

    }
}
