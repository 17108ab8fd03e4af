/*
 * Animates and places one map object. loadState unpacks its position, flag bits and per-kind
 * bytes. render picks a frame from the current action, refreshes the hit and body boxes from that
 * frame, and draws each frame part relative to the TileMap scroll. Actions hold frame indices into
 * frameDefs, and each frame part names a clip in clips cut from the shared image. The box getters
 * add the position to whatever boxes the latest render or loadState stored, and spawner objects
 * patrol with updateMovement and return to their loaded start through reset.
 */
package unnamed;

public final class MapSprite
{
    /**
     * Start position, set only when loadState reads a spawner; reset moves the sprite back here.
     */
    int startX;
    int startY;
    /**
     * Counts cycles for isDue; setAction clears it.
     */
    private int tickCounter;
    public int respawnDelay;
    /**
     * Steps taken since the last turn on each axis, counted by updateMovement and cleared by
     * reset.
     */
    private byte stepCountX;
    public byte enemyLevel;
    private byte speedX;
    private byte speedY;
    private byte rangeX;
    private byte rangeY;
    /**
     * Speeds as read by loadState, kept so that reset can undo the sign flips made by
     * updateMovement.
     */
    private byte initSpeedX;
    private byte initSpeedY;
    private byte stepCountY;
    public int state;
    /**
     * Half-frame step in the current action: each frame index is shown for two render calls, so
     * this runs from 0 to twice the action length minus one.
     */
    public byte now_P = 0;
    public short posX = 0;
    public short posY = 0;
    /**
     * Index of the current action in actions.
     */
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
    /**
     * -127 marks a value that was not read; getTag and getItemId also return -127 when their kind
     * does not apply.
     */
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
    /**
     * View bounds relative to the position decide visibility in updateInView; loadState overwrites
     * them from data bytes 2 to 5.
     */
    private short viewBottom = 0;
    private short viewLeft = -20;
    private short viewRight = 13;
    private short viewTop = -30;
    /**
     * Hit box relative to the position; render replaces it with entry 0 of the current frame
     * definition.
     */
    private short hitBottom = 0;
    private short hitLeft = -6;
    private short hitRight = 6;
    private short hitTop = -5;
    /**
     * Body box relative to the position; render replaces it with entry 1 of the frame, or with a
     * fixed box for the hero sprites.
     */
    private short boxBottom = 2;
    private short boxLeft = -7;
    private short boxRight = 7;
    private short boxTop = -7;
    /**
     * Flip mode of the last frame part that render drew.
     */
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
    
    /**
     * Starts at the first step of action 0 at the origin; the arrays are stored as given, not
     * copied.
     */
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
    
    /**
     * The copy shares the source's image and animation arrays but takes none of its position,
     * action or flags.
     */
    public static MapSprite copy(final MapSprite mapSprite) {
        return new MapSprite(mapSprite.image, mapSprite.clips, mapSprite.frameDefs, mapSprite.actions);
    }
    
    /**
     * Restarting the step also clears the isDue counter, so a new action starts its cycle count at
     * zero.
     */
    public final void setAction(final byte action) {
        this.now_P = 0;
        this.tickCounter = 0;
        this.now_A = action;
    }
    
    public final void setPositionAndAnim(final int x, final int y, final byte action) {
        this.posX = (short)x;
        this.posY = (short)y;
        this.setAction(action);
    }
    
    public final void render(final Graphics graphics) {
        // While the sprite is hidden or off screen, nothing is drawn and the step does not
        // advance.
        if (this.updateInView()) {
            if (this.now_A >= this.actions.length) {
                System.out.println("now_A = " + this.now_A);
                System.out.println("ALength = " + this.actions.length);
                System.out.println("画画数组越界了。。。。");
            }
            // Halving the step makes each frame index last for two consecutive render calls.
            final short n = MathUtils.toUnsignedShort(this.actions[this.now_A][this.now_P >> 1]);
            this.hitBottom = (short)this.frameDefs[n][0][0];
            this.hitLeft = (short)this.frameDefs[n][0][1];
            this.hitRight = (short)this.frameDefs[n][0][2];
            this.hitTop = (short)this.frameDefs[n][0][3];
            this.boxBottom = (short)this.frameDefs[n][1][0];
            this.boxLeft = (short)this.frameDefs[n][1][1];
            this.boxRight = (short)this.frameDefs[n][1][2];
            this.boxTop = (short)this.frameDefs[n][1][3];
            // The three hero sprites use one fixed body box instead of the frame's.
            if (this == ImageLoader.heroes[0] || this == ImageLoader.heroes[1] || this == ImageLoader.heroes[2]) {
                this.boxBottom = 3;
                this.boxLeft = -11;
                this.boxRight = 15;
                this.boxTop = -8;
            }
            // Entries from index 2 on are the drawn parts, each holding a clip index, a flip mode,
            // an x offset and a y offset.
            for (int i = 2; i < this.frameDefs[n].length; ++i) {
                int x = this.posX + this.frameDefs[n][i][2] - TileMap.getScrollX();
                int y = this.posY + this.frameDefs[n][i][3] - TileMap.getScrollY();
                // Modes 1 and 3 shift the part up by clip entry 0, and modes 2 and 3 shift it left
                // by clip entry 1; any other mode leaves flipMode at its previous value.
                switch (this.frameDefs[n][i][1]) {
                    case 0: {
                        this.flipMode = 0;
                        break;
                    }
                    case 1: {
                        this.flipMode = 1;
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
                // Forcing mode 2 changes only the transform; the position shift already chosen
                // from the part's own mode stays.
                if (this.forceFlip) {
                    this.flipMode = 2;
                }
                HudRenderer.drawImageClipped(graphics, this.image, MathUtils.toUnsignedShort(this.clips[this.frameDefs[n][i][0]][2]), MathUtils.toUnsignedShort(this.clips[this.frameDefs[n][i][0]][3]), MathUtils.toUnsignedShort(this.clips[this.frameDefs[n][i][0]][1]), MathUtils.toUnsignedShort(this.clips[this.frameDefs[n][i][0]][0]), this.flipMode, x, y);
            }
            // Example: an action of 3 frames steps through 0 to 5, showing frames 0, 0, 1, 1, 2,
            // 2, and then wraps to 0.
            ++this.now_P;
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
    public final void loadState(final short[] position, final byte[] data) {
        this.posX = position[0];
        this.posY = position[1];
        this.now_A = data[0];
        // Bit 0 is hidden, 1 no event, 2 spawner, 3 NPC, 4 script-only, 5 chest, 6 trigger zone
        // and 7 pickup; the byte is read unsigned so that bit 7 can be tested.
        final short flags = MathUtils.toUnsignedShort(data[1]);
        this.hidden = ((flags & 0x1) != 0x0);
        this.noEvent = ((flags & 0x2) != 0x0);
        this.isSpawner = ((flags & 0x4) != 0x0);
        this.isNpc = ((flags & 0x8) != 0x0);
        this.isScriptOnly = ((flags & 0x10) != 0x0);
        this.isChest = ((flags & 0x20) != 0x0);
        this.isTriggerZone = ((flags & 0x40) != 0x0);
        this.isPickup = ((flags & 0x80) != 0x0);
        if (!this.isTriggerZone) {
            this.viewBottom = data[2];
            this.viewLeft = data[3];
            this.viewRight = data[4];
            this.viewTop = data[5];
        }
        // A trigger zone is always hidden, has zero view bounds, and gets its hit box from byte
        // pairs 2 to 9.
        if (this.isTriggerZone) {
            this.viewBottom = 0;
            this.viewLeft = 0;
            this.viewRight = 0;
            this.viewTop = 0;
            this.hidden = true;
            // These hit bounds persist because render, which would overwrite them, only runs while
            // the sprite is not hidden.
            this.hitBottom = (short)MathUtils.combineBytes(data[2], data[3]);
            this.hitLeft = (short)MathUtils.combineBytes(data[4], data[5]);
            this.hitRight = (short)MathUtils.combineBytes(data[6], data[7]);
            this.hitTop = (short)MathUtils.combineBytes(data[8], data[9]);
            // Bytes 10 to 12 give the target values; other kinds leave them at their defaults.
            this.targetX = data[10];
            this.targetY = data[11];
            this.targetType = data[12];
        }
        else if (!this.isScriptOnly && !this.isNpc) {
            if (this.isSpawner) {
                // The loaded position becomes the patrol origin used by reset.
                this.startX = position[0];
                this.startY = position[1];
                this.enemyLevel = data[6];
                this.initSpeedX = (this.speedX = data[7]);
                this.initSpeedY = (this.speedY = data[8]);
                this.rangeX = data[9];
                this.rangeY = data[10];
                this.state = 0;
                this.respawnDelay = 24;
            }
            else if (this.isChest) {
                this.ID = (short)MathUtils.combineBytes(data[6], data[7]);
                // For IDs of 500 or more, bytes 8 and 9 fill MH then ML and byte 10 fills MML;
                // below 500, byte 8 is ML, byte 9 is MH and MML is not read.
                if (this.ID >= 500) {
                    this.MH = data[8];
                    this.ML = data[9];
                }
                else {
                    this.ML = data[8];
                    this.MH = data[9];
                }
                if (this.ID >= 500) {
                    this.MML = data[10];
                }
                // A chest that is already taken loads hidden.
                if (GameMain.isTaken(this.ID)) {
                    this.hidden = true;
                }
            }
            else if (this.isPickup) {
                this.ID = (short)MathUtils.combineBytes(data[6], data[7]);
                // An ID of -1 is never hidden by this check.
                if (GameMain.isPickupTaken(this.ID) && this.ID != -1) {
                    this.hidden = true;
                }
            }
        }
        else {
            this.tag = data[6];
        }
    }
    
    // Counts completed animation cycles while visible; true once the given count is reached.
    public final boolean isDue(final int cycles) {
        // A call counts only while the sprite is on screen and its step is 0; with cycles 3, the
        // third counting call returns true and clears the count.
        if (this.onScreen && this.now_P == 0) {
            ++this.tickCounter;
            if (this.tickCounter >= cycles) {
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
        return 1 == this.now_A;
    }
    
    /**
     * Returns a spawner to its loaded state: visible, at its start, with its original speeds and
     * cleared step counts.
     */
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
        if (this.speedX != 0) {
            ++this.stepCountX;
            this.moveX(this.speedX);
            // The turn comes only when the count exceeds the range, so each leg is range + 1
            // steps; example: range 3 and speed 2 move 4 steps of 2, that is 8 pixels, then 8
            // back.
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
    
    public final void moveX(final int dx) {
        this.posX += dx;
    }
    
    public final void moveY(final int dy) {
        this.posY += dy;
    }
    
    public final boolean updateInView() {
        // Visible when not hidden and the view bounds around the position overlap the 360 by 640
        // screen window at the current scroll; isDue reads the stored result.
        this.onScreen = !this.hidden && (this.viewRight + this.posX >= TileMap.getScrollX() && this.viewLeft + this.posX <= TileMap.getScrollX() + 360 && this.viewBottom + this.posY >= TileMap.getScrollY() && this.viewTop + this.posY <= TileMap.getScrollY() + 640);
        return this.onScreen;
    }
    
    public final int getBodyRight() {
        // The body and hit getters turn the stored relative boxes into map coordinates, matching
        // the frame from the latest render.
        return this.posX + this.boxRight;
    }
    
    public final int getBodyBottom() {
        return this.posY + this.boxBottom;
    }
    
    public final int getHitLeft() {
        return this.posX + this.hitLeft;
    }
    
    public final int getHitTop() {
        return this.posY + this.hitTop;
    }
    
    public final int getHitRight() {
        return this.posX + this.hitRight;
    }
    
    public final int getHitBottom() {
        return this.posY + this.hitBottom;
    }
    
    public final int getBodyLeft() {
        return this.posX + this.boxLeft;
    }
    
    public final int getBodyTop() {
        return this.posY + this.boxTop;
    }
    
    public final int getTag() {
        // Only script-only and NPC objects carry a tag.
        if (!this.isScriptOnly && !this.isNpc) {
            return -127;
        }
        return (int)this.tag;
    }
    
    public final short getItemId() {
        // Pickups also hold an ID, but only chests report it here.
        if (this.isChest) {
            return this.ID;
        }
        return -127;
    }
}
