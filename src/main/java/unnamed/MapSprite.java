package unnamed;

/**
 * Animated map object with a position and a current action; its visibility box, hit box and box
 * bounds come from the current frame or from loaded state.
 */
public final class MapSprite
{
    int startX;
    int startY;
    private int tickCounter;
    public int respawnDelay;
    private byte stepCountX;
    public byte enemyLevel;
    private byte speedX;
    private byte speedY;
    private byte rangeX;
    private byte rangeY;
    private byte initSpeedX;
    private byte initSpeedY;
    private byte stepCountY;
    public int state;
    public byte now_P = 0;
    public short posX = 0;
    public short posY = 0;
    public byte now_A = 0;
    public boolean onScreen = false;
    public boolean hidden = false;
    public boolean noEvent = false;
    public boolean isSpawner = false;
    public boolean isNpc = false;
    public boolean isScriptOnly = false;
    public boolean isChest = false;
    public boolean isTriggerZone = false;
    public boolean isPickup = false;
    private byte tag = -127;
    short ID = -127;
    public byte ML = -100;
    public byte MH = -100;
    public byte MML = -100;
    public byte targetX = -100;
    public byte targetY = -100;
    public byte targetType = -1;
    public byte patrolState = 0;
    public byte direction = -1;
    private short viewBottom = 0;
    private short viewLeft = -20;
    private short viewRight = 13;
    private short viewTop = -30;
    private short hitBottom = 0;
    private short hitLeft = -6;
    private short hitRight = 6;
    private short hitTop = -5;
    private short boxBottom = 2;
    private short boxLeft = -7;
    private short boxRight = 7;
    private short boxTop = -7;
    public int flipMode = 0;
    public boolean forceFlip = false;
    // Battle state: OptionsMenu skips the hit and status actions of a mirrored unit and sets playMode 1
    // with the hit action.
    public boolean mirrored = false;
    public byte playMode = 0;
    private Image image;
    private byte[][] clips;
    private byte[][][] frameDefs;
    private byte[][] actions;
    
    public MapSprite(final Image image, final byte[][] clips, final byte[][][] frameDefs, final byte[][] actions) {
        this.now_P = 0;
        this.posX = 0;
        this.posY = 0;
        this.now_A = 0;
        this.image = image;
        this.clips = clips;
        this.frameDefs = frameDefs;
        this.actions = actions;
    }
    
    public static MapSprite copy(final MapSprite mapSprite) {
        // Shares the art and animation tables with the source but not its position or state.
        return new MapSprite(mapSprite.image, mapSprite.clips, mapSprite.frameDefs, mapSprite.actions);
    }
    
    public final void setAction(final byte b) {
        this.now_P = 0;
        this.tickCounter = 0;
        this.now_A = b;
    }
    
    public final void setPositionAndAnim(final int x, final int y, final byte b) {
        this.posX = (short)x;
        this.posY = (short)y;
        this.setAction(b);
    }
    
    public final void render(final Graphics graphics) {
        if (this.updateInView()) {
            if (this.now_A >= this.actions.length) {
                System.out.println("now_A = " + this.now_A);
                System.out.println("ALength = " + this.actions.length);
                System.out.println("画画数组越界了。。。。");
            }
            // Each frame is shown for two draw calls, hence now_P >> 1.
            final short n = MathUtils.toUnsignedShort(this.actions[this.now_A][this.now_P >> 1]);
            this.hitBottom = (short)this.frameDefs[n][0][0];
            this.hitLeft = (short)this.frameDefs[n][0][1];
            this.hitRight = (short)this.frameDefs[n][0][2];
            this.hitTop = (short)this.frameDefs[n][0][3];
            this.boxBottom = (short)this.frameDefs[n][1][0];
            this.boxLeft = (short)this.frameDefs[n][1][1];
            this.boxRight = (short)this.frameDefs[n][1][2];
            this.boxTop = (short)this.frameDefs[n][1][3];
            // The three hero sprites keep a fixed box, whatever the frame data says.
            if (this == ImageLoader.heroes[0] || this == ImageLoader.heroes[1] || this == ImageLoader.heroes[2]) {
                this.boxBottom = 3;
                this.boxLeft = -11;
                this.boxRight = 15;
                this.boxTop = -8;
            }
            // Entries 0 and 1 of a frame hold the box data; the parts to draw start at entry 2.
            for (int i = 2; i < this.frameDefs[n].length; ++i) {
                int x = this.posX + this.frameDefs[n][i][2] - TileMap.getScrollX();
                int y = this.posY + this.frameDefs[n][i][3] - TileMap.getScrollY();
                switch (this.frameDefs[n][i][1]) {
                    case 0: {
                        this.flipMode = 0;
                        break;
                    }
                    case 1: {
                        this.flipMode = 1;
                        // When flipped, the part is shifted by its clip size so it stays anchored
                        // at the same corner.
                        y -= MathUtils.toUnsignedShort(this.clips[this.frameDefs[n][i][0]][0]);
                        break;
                    }
                    case 2: {
                        this.flipMode = 2;
                        x -= MathUtils.toUnsignedShort(this.clips[this.frameDefs[n][i][0]][1]);
                        break;
                    }
                    case 3: {
                        this.flipMode = 3;
                        x -= MathUtils.toUnsignedShort(this.clips[this.frameDefs[n][i][0]][1]);
                        y -= MathUtils.toUnsignedShort(this.clips[this.frameDefs[n][i][0]][0]);
                        break;
                    }
                }
                if (this.forceFlip) {
                    this.flipMode = 2;
                }
                HudRenderer.drawImageClipped(graphics, this.image, MathUtils.toUnsignedShort(this.clips[this.frameDefs[n][i][0]][2]), MathUtils.toUnsignedShort(this.clips[this.frameDefs[n][i][0]][3]), MathUtils.toUnsignedShort(this.clips[this.frameDefs[n][i][0]][1]), MathUtils.toUnsignedShort(this.clips[this.frameDefs[n][i][0]][0]), this.flipMode, x, y);
            }
            ++this.now_P;
            // The counter runs to twice the action length because each frame lasts two ticks.
            if (this.now_P >= this.actions[this.now_A].length << 1) {
                this.now_P = 0;
            }
        }
    }
    
    public final void setActive(final boolean active) {
        this.hidden = !active;
    }
    
    public final boolean isActive() {
        return !this.hidden;
    }
    
    /**
     * Restores position, action and flag bits from packed arrays; which later bytes are read
     * depends on the flags, with the trigger-zone flag taking precedence.
     */
    public final void loadState(final short[] array, final byte[] array2) {
        this.posX = array[0];
        this.posY = array[1];
        this.now_A = array2[0];
        final short unsignedShort = MathUtils.toUnsignedShort(array2[1]);
        this.hidden = ((unsignedShort & 0x1) != 0x0);
        this.noEvent = ((unsignedShort & 0x2) != 0x0);
        this.isSpawner = ((unsignedShort & 0x4) != 0x0);
        this.isNpc = ((unsignedShort & 0x8) != 0x0);
        this.isScriptOnly = ((unsignedShort & 0x10) != 0x0);
        this.isChest = ((unsignedShort & 0x20) != 0x0);
        this.isTriggerZone = ((unsignedShort & 0x40) != 0x0);
        this.isPickup = ((unsignedShort & 0x80) != 0x0);
        if (!this.isTriggerZone) {
            this.viewBottom = array2[2];
            this.viewLeft = array2[3];
            this.viewRight = array2[4];
            this.viewTop = array2[5];
        }
        // A trigger zone is always hidden, has zero view bounds, and gets its hit box from byte
        // pairs 2 to 9.
        if (this.isTriggerZone) {
            this.viewBottom = 0;
            this.viewLeft = 0;
            this.viewRight = 0;
            this.viewTop = 0;
            this.hidden = true;
            this.hitBottom = (short)MathUtils.combineBytes(array2[2], array2[3]);
            this.hitLeft = (short)MathUtils.combineBytes(array2[4], array2[5]);
            this.hitRight = (short)MathUtils.combineBytes(array2[6], array2[7]);
            this.hitTop = (short)MathUtils.combineBytes(array2[8], array2[9]);
            this.targetX = array2[10];
            this.targetY = array2[11];
            this.targetType = array2[12];
        }
        else if (!this.isScriptOnly && !this.isNpc) {
            if (this.isSpawner) {
                this.startX = array[0];
                this.startY = array[1];
                this.enemyLevel = array2[6];
                this.initSpeedX = (this.speedX = array2[7]);
                this.initSpeedY = (this.speedY = array2[8]);
                this.rangeX = array2[9];
                this.rangeY = array2[10];
                this.state = 0;
                this.respawnDelay = 24;
            }
            else if (this.isChest) {
                this.ID = (short)MathUtils.combineBytes(array2[6], array2[7]);
                // IDs of 500 and up store ML and MH in the reverse order and carry an extra MML
                // byte.
                if (this.ID >= 500) {
                    this.MH = array2[8];
                    this.ML = array2[9];
                }
                else {
                    this.ML = array2[8];
                    this.MH = array2[9];
                }
                if (this.ID >= 500) {
                    this.MML = array2[10];
                }
                if (GameMain.isUnlocked(this.ID)) {
                    this.hidden = true;
                }
            }
            else if (this.isPickup) {
                this.ID = (short)MathUtils.combineBytes(array2[6], array2[7]);
                if (GameMain.isBitSet(this.ID) && this.ID != -1) {
                    this.hidden = true;
                }
            }
        }
        else {
            this.tag = array2[6];
        }
    }
    
    // Counts completed animation cycles while visible; true once the given count is reached.
    public final boolean isDue(final int n) {
        // Only counts at the start of a cycle while on screen, so a cycle off screen does not
        // count.
        if (this.onScreen && this.now_P == 0) {
            ++this.tickCounter;
            if (this.tickCounter >= n) {
                this.tickCounter = 0;
                return true;
            }
        }
        return false;
    }
    
    public final boolean isDirection(final byte direction) {
        return this.direction == direction;
    }
    
    public final boolean isAction(final byte b) {
        // Compares with action 1 whatever argument is given.
        return 1 == this.now_A;
    }
    
    void reset() {
        this.state = 0;
        this.hidden = false;
        this.patrolState = 0;
        this.posX = (short)this.startX;
        this.posY = (short)this.startY;
        this.speedX = this.initSpeedX;
        this.speedY = this.initSpeedY;
        this.stepCountX = 0;
        this.stepCountY = 0;
    }
    
    // Moves back and forth, reversing direction after the configured number of steps.
    public final void updateMovement() {
        // A sprite with speed 0 never moves on that axis; otherwise it turns back after rangeX + 1
        // steps.
        if (this.speedX != 0) {
            ++this.stepCountX;
            this.moveX(this.speedX);
            if (this.stepCountX > this.rangeX) {
                this.stepCountX = 0;
                this.speedX = (byte)(-this.speedX);
            }
        }
        if (this.speedY != 0) {
            ++this.stepCountY;
            this.moveY(this.speedY);
            if (this.stepCountY > this.rangeY) {
                this.stepCountY = 0;
                this.speedY = (byte)(-this.speedY);
            }
        }
    }
    
    public final void moveX(final int n) {
        this.posX += n;
    }
    
    public final void moveY(final int n) {
        this.posY += n;
    }
    
    public final boolean updateInView() {
        // Visible when not hidden and its bounds overlap the 360x640 view at the current scroll.
        this.onScreen = !this.hidden && (this.viewRight + this.posX >= TileMap.getScrollX() && this.viewLeft + this.posX <= TileMap.getScrollX() + 360 && this.viewBottom + this.posY >= TileMap.getScrollY() && this.viewTop + this.posY <= TileMap.getScrollY() + 640);
        return this.onScreen;
    }
    
    public final int getBox2Right() {
        return this.posX + this.boxRight;
    }
    
    public final int getBox2Top() {
        return this.posY + this.boxBottom;
    }
    
    public final int getBox1Left() {
        return this.posX + this.hitLeft;
    }
    
    public final int getBox1Bottom() {
        return this.posY + this.hitTop;
    }
    
    public final int getBox1Right() {
        return this.posX + this.hitRight;
    }
    
    public final int getBox1Top() {
        return this.posY + this.hitBottom;
    }
    
    public final int getBox2Left() {
        return this.posX + this.boxLeft;
    }
    
    public final int getBox2Bottom() {
        return this.posY + this.boxTop;
    }
    
    public final int getTag() {
        if (!this.isScriptOnly && !this.isNpc) {
            return -127;
        }
        return (int)this.tag;
    }
    
    public final short getItemId() {
        if (this.isChest) {
            return this.ID;
        }
        return -127;
    }
}
