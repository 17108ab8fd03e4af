/*
 * Resolves one map sprite's movement against the other sprites in ImageLoader.spriteList and
 * against the 16-pixel tile grid of TileMap, and it also drives the spawner sprites that chase the
 * player. The public moveSprite runs checkCollision on every sprite from slot 3 up and forwards
 * each event code to GameMain.onSpriteEvent. Outside hero mode it then pushes the mover out of the
 * first overlapping sprite; if no push happens, it snaps the mover against tiles on the side it
 * faces. The static self* and other* fields are shared scratch box edges: the four tile checks
 * read self* rather than the sprite, so each caller fills them first, and nested pushSprites calls
 * overwrite them. updateEnemies runs separately and returns true when a battle starts.
 */
package unnamed;

public final class CollisionResolver {

    /**
     * Box edges of the sprite currently tested as an obstacle, refreshed from its body box on each
     * pushSprites iteration.
     */
    static int otherBottom;
    static int otherRight;
    /**
     * Latest checkCollision code, held only long enough to pass a value other than -1 to
     * GameMain.onSpriteEvent.
     */
    private static int lastResult;
    /**
     * Body edges of the moving sprite; checkCeiling, checkFloor and the wall checks read these
     * instead of the sprite, so they must be set from its current body box before those run.
     */
    static int selfRight;
    static int otherLeft;
    static int otherTop;
    static int selfLeft;
    static int selfTop;
    static int selfBottom;

    /**
     * Returns -1 for no event, 64 for a trigger zone whose slot and flag conditions hold, 8 for
     * an NPC, 32 for a chest. A collected pickup also returns -1 after being
     * deactivated.
     */
    public static int checkCollision(final MapSprite mover, final MapSprite other) {
        // Spawners, noEvent and script-only sprites always end at -1 here; spawners are moved by
        // updateEnemies instead.
        int result;
        // Off-screen sprites are ignored unless a trigger zone, so trigger zones can fire even when
        // not drawn.
        if (!other.onScreen && !other.isTriggerZone) {
            result = -1;
        } else if (!other.isSpawner && !other.noEvent && !other.isScriptOnly) {
            // A zero-width hit box marks a sprite with no hit area; it can never collide.
            if (other.getHitLeft() == other.getHitRight()) {
                result = -1;
            } else if (other.getHitLeft() < mover.getBodyRight() && other.getHitTop() < mover.getBodyBottom() && other
                    .getHitRight() > mover.getBodyLeft() && other.getHitBottom() > mover.getBodyTop()) {
                // Reached only on a strict overlap of the other's hit box with the mover's body
                // box, so boxes that merely share an edge raise no event.
                if (other.isTriggerZone) {
                    // Trigger zones with targetType 0 are disabled while hero mode is on.
                    switch (other.targetType) {
                        case 0:
                            if (GameMain.useHeroMode) {
                                return -1;
                            }
                            break;
                        default:
                            break;
                    }

                    // Example: targetX 3 fires only once firstUnusedSlot returns 3 or more, and
                    // then only if isLockedBitClear accepts targetY; otherwise the result is -1.
                    result = GameMain
                            .firstUnusedSlot() >= other.targetX && GameMain.isLockedBitClear(other.targetY) ? 64 : -1;
                } else {
                    if (other.isPickup && other.isActive()) {
                        // collectPickup receives a value from MathUtils.randomInRange(2, 4)
                        // together with the sprite, before the taken mark is recorded.
                        GameMain.collectPickup(MathUtils.randomInRange(2, 4), other);
                        // The ternary always takes the ID branch here, since isPickup was
                        // already checked true.
                        GameMain.setTaken(other.isPickup ? other.ID : (short) -127);
                        // Deactivation makes the isActive test fail on later calls, so each pickup
                        // is collected once.
                        other.setActive(false);
                    } else {
                        // NPC takes priority over chest when a sprite has both flags.
                        if (other.isNpc) {
                            return 8;
                        }

                        if (other.isChest) {
                            return 32;
                        }
                    }

                    // Inactive pickups, collected pickups and sprites with neither the NPC nor the
                    // chest flag end here with no event.
                    result = -1;
                }
            } else {
                result = -1;
            }
        } else {
            result = -1;
        }

        return result;
    }

    // Moves the sprite out of the first on-screen sprite it overlaps in the given direction.
    private static boolean pushSprites(final MapSprite sprite, final byte direction, final int maxDepth, final boolean dryRun) {
        // Slots below 3 are never tested; each sprite is first checked for an event, then as an
        // obstacle.
        for (int index = 3; index < ImageLoader.spriteCount; index++) {
            // Events are raised in dry runs too, and for sprites that are later skipped as
            // obstacles.
            if ((lastResult = checkCollision(sprite, ImageLoader.spriteList[index])) != -1) {
                GameMain.onSpriteEvent(index, lastResult);
            }

            MapSprite other = ImageLoader.spriteList[index];
            boolean pushed = false;
            // Only on-screen sprites that are neither spawners nor trigger zones can block the
            // mover.
            if (other.onScreen && !other.isSpawner && !other.isTriggerZone) {
                selfLeft = sprite.getBodyLeft();
                selfTop = sprite.getBodyTop();
                selfRight = sprite.getBodyRight();
                selfBottom = sprite.getBodyBottom();
                otherLeft = other.getBodyLeft();
                otherTop = other.getBodyTop();
                otherRight = other.getBodyRight();
                otherBottom = other.getBodyBottom();
                // Sprites with a zero-width body box are skipped as obstacles.
                if (otherLeft != otherRight) {
                    // Direction 0 pushes below the other's bottom, 1 above its top, 2 right of its
                    // right edge, 3 left of its left edge. The matching tile checks stop a
                    // push into a solid tile. The depth test keeps deep overlaps from snapping
                    // through.
                    switch (direction) {
                        // The depth test bounds the gap on the far side rather than the overlap.
                        // With maxDepth 4 and otherBottom 100, a sprite whose top is at 102 still
                        // passes and is moved so its top becomes 101. Any real overlap passes,
                        // because the difference is then negative.
                        case 0:
                            if (!isCeilingTile(TileMap.tileAt(selfLeft / 16, otherBottom / 16))
                                    && !isCeilingTile(TileMap.tileAt(selfRight / 16, otherBottom / 16))
                                    && selfTop - otherBottom < maxDepth && otherLeft < selfRight
                                    && otherTop < selfBottom && otherRight > selfLeft) {
                                // Shifts posY by the gap between box top and the other bottom,
                                // plus 1 to clear the strict overlap test. Example: otherBottom 100,
                                // posY 90, selfTop 85 gives 100 + 5 + 1 = 106.
                                sprite.posY = (short) (otherBottom + (sprite.posY - selfTop) + 1);
                                // Dry runs skip the sideways nudge, so the nested pushSprites
                                // calls made from separateX and separateY go no deeper.
                                if (!dryRun) {
                                    separateX(sprite, other);
                                }

                                pushed = true;
                            }
                            break;
                        case 1:
                            if (!isFloorTile(TileMap.tileAt(selfLeft / 16, otherTop / 16))
                                    && !isFloorTile(TileMap.tileAt(selfRight / 16, otherTop / 16))
                                    && otherTop - selfBottom < maxDepth && otherLeft < selfRight
                                    && otherRight > selfLeft && otherBottom > selfTop) {
                                // Puts the box bottom one pixel above otherTop. Example: otherTop
                                // 50, posY 40, selfBottom 48 gives 50 - 8 - 1 = 41, so the bottom
                                // moves to 49.
                                sprite.posY = (short) (otherTop + (sprite.posY - selfBottom) - 1);
                                if (!dryRun) {
                                    separateX(sprite, other);
                                }

                                pushed = true;
                            }
                            break;
                        case 2:
                            if (!isLeftWallTile(TileMap.tileAt(otherRight / 16, selfTop / 16))
                                    && !isLeftWallTile(TileMap.tileAt(otherRight / 16, selfBottom / 16))
                                    && selfLeft - otherRight < maxDepth && otherLeft < selfRight
                                    && otherTop < selfBottom && otherBottom > selfTop) {
                                // Puts the box left edge one pixel right of otherRight, then
                                // nudges vertically unless this is a dry run.
                                sprite.posX = (short) (otherRight + (sprite.posX - selfLeft) + 1);
                                if (!dryRun) {
                                    separateY(sprite, other);
                                }

                                pushed = true;
                            }
                            break;
                        case 3:
                            if (!isRightWallTile(TileMap.tileAt(otherLeft / 16, selfTop / 16))
                                    && !isRightWallTile(TileMap.tileAt(otherLeft / 16, selfBottom / 16))
                                    && otherLeft - selfRight < maxDepth && otherTop < selfBottom
                                    && otherRight > selfLeft && otherBottom > selfTop) {
                                // Puts the box right edge one pixel left of otherLeft.
                                sprite.posX = (short) (otherLeft + (sprite.posX - selfRight) - 1);
                                if (!dryRun) {
                                    separateY(sprite, other);
                                }

                                pushed = true;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }

            // The scan stops at the first push, so later sprites get neither an event nor an
            // obstacle test in this call.
            if (pushed) {
                return true;
            }
        }

        return false;
    }

    /**
     * In hero mode sprites only raise events and are never pushed; tile checks then run along
     * sprite.direction. Returns true when sprite or tile resolution moved the sprite.
     */
    public static boolean moveSprite(final MapSprite sprite, final int maxDepth) {
        // Hero mode only raises events and never moves the mover out of other sprites.
        if (GameMain.useHeroMode) {
            for (int index = 3; index < ImageLoader.spriteCount; ++index) {
                if ((lastResult = checkCollision(sprite, ImageLoader.spriteList[index])) != -1) {
                    GameMain.onSpriteEvent(index, lastResult);
                }
            }
        } else if (pushSprites(sprite, sprite.direction, maxDepth, false)) {
            // A push by a sprite ends the move, so tile checks are skipped for this call.
            return true;
        }

        // Tile checks run only for an on-screen mover; self* is set here because every tile check
        // reads it.
        if (sprite.onScreen) {
            selfLeft = sprite.getBodyLeft();
            selfTop = sprite.getBodyTop();
            selfRight = sprite.getBodyRight();
            selfBottom = sprite.getBodyBottom();
            // Directions outside 0 to 3 fall to the default and return false.
            switch (sprite.direction) {
                case 0:
                    return checkCeiling(sprite, maxDepth);

                case 1:
                    return checkFloor(sprite, maxDepth);

                case 2:
                    return checkLeftWall(sprite, maxDepth);

                case 3:
                    return checkRightWall(sprite, maxDepth);

                default:
                    break;
            }
        }

        return false;
    }

    /**
     * After a vertical push, slides the sprite 2 px horizontally away from other's posX, unless a
     * dry-run sprite push or the wall check in that direction returns true first.
     */
    private static void separateX(final MapSprite sprite, final MapSprite other) {
        // Refreshed because pushSprites has just changed posY and the wall checks read these
        // fields.
        selfLeft = sprite.getBodyLeft();
        selfTop = sprite.getBodyTop();
        selfRight = sprite.getBodyRight();
        selfBottom = sprite.getBodyBottom();
        // Equal posX takes the else branch and slides left.
        if (sprite.posX > other.posX) {
            if (!pushSprites(sprite, (byte) 3, 2, true) && !checkRightWall(sprite, 2)) {
                sprite.moveX(2);
            }
        } else if (!pushSprites(sprite, (byte) 2, 2, true) && !checkLeftWall(sprite, 2)) {
            sprite.moveX(-2);
        }

    }

    /**
     * True only when now_P is even and the hit box has nonzero width; now_P 4 gives true, while 5
     * or -1 gives false because the remainder is not 0.
     */
    public static boolean canMove(final MapSprite sprite) {
        return sprite.now_P % 2 == 0 && sprite.getHitLeft() != sprite.getHitRight();
    }

    /**
     * Row is the tile the box top is in. Offset snaps the top to one below that tile's top
     * edge. Example: selfTop 37 gives row 2 and offset 32 - 37 + 1 = -4, accepted when maxDepth
     * > 4.
     */
    private static boolean checkCeiling(final MapSprite sprite, final int maxDepth) {
        int row = selfTop / 16;
        // The column comes from posX rather than the box edges, so the tile above posX's column is
        // tested first.
        int column = sprite.posX / 16;
        int offset = row * 16 - selfTop + 1;
        if (offset > -maxDepth) {
            // The tile examined lies directly above the row that holds the box top.
            byte tile = TileMap.tileAt(column, row - 1);
            // Tiles 9 and up snap the sprite and pass their value to ScriptRunner.seekLabel, which
            // ends resolution before any solid test.
            if (isSpecialTile(tile)) {
                sprite.moveY(offset);
                ScriptRunner.seekLabel(tile);
                return true;
            }

            // In hero mode only liquid tiles block; any other tile returns false without moving
            // the sprite or checking the neighbouring column.
            if (GameMain.useHeroMode) {
                if (isLiquidTile(tile)) {
                    sprite.moveY(offset);
                    return true;
                }

                return false;
            }

            if (isCeilingTile(tile)) {
                sprite.moveY(offset);
                // After snapping, the sprite slides 2 px right when the cell to the right is not a
                // right wall and has no ceiling tile above it. Otherwise it tries the same on the
                // left. A successful dry-run sprite push in the slide direction is used instead of
                // the slide.
                if (!isRightWallTile(TileMap.tileAt(column + 1, row)) && !isCeilingTile(TileMap.tileAt(column + 1, row - 1))) {
                    if (!pushSprites(sprite, (byte) 3, 2, true)) {
                        sprite.moveX(2);
                    }
                } else if (!isLeftWallTile(TileMap.tileAt(column - 1, row)) && !isCeilingTile(TileMap.tileAt(column - 1, row - 1))
                        && !pushSprites(sprite, (byte) 2, 2, true)) {
                    sprite.moveX(-2);
                }

                // A ceiling tile counts as resolved even when neither slide happened.
                return true;
            }

            // When the box spans two columns, a solid tile above the other column also blocks it,
            // and the sprite is aligned just inside the column edge.
            int leftColumn = selfLeft / 16;
            if (leftColumn != selfRight / 16) {
                if (column == leftColumn) {
                    if (isCeilingTile(TileMap.tileAt(column + 1, row - 1))) {
                        sprite.moveY(offset);
                        // Aligns the box right edge one pixel left of the column boundary.
                        // Example: column 2, selfRight 50 gives 48 - 50 - 1 = -3, leaving the
                        // right edge at 47.
                        sprite.moveX((column + 1) * 16 - selfRight - 1);
                        // The dry-run push result is ignored; the tile hit is reported as resolved
                        // either way.
                        pushSprites(sprite, (byte) 2, 2, true);
                        return true;
                    }
                } else if (isCeilingTile(TileMap.tileAt(column - 1, row - 1))) {
                    sprite.moveY(offset);
                    // Aligns the box left edge one pixel right of column*16. Example: column 3,
                    // selfLeft 45 gives 48 - 45 + 1 = 4, leaving the left edge at 49.
                    sprite.moveX(column * 16 - selfLeft + 1);
                    pushSprites(sprite, (byte) 3, 2, true);
                    return true;
                }
            }
        }

        // Also reached when the box top sits too far into its row, that is, when offset is at or
        // below -maxDepth.
        return false;
    }

    /**
     * Vertical counterpart of separateX after a horizontal push. It moves the sprite 2 px down
     * when its posY is greater than the other's and 2 px up otherwise, unless the dry-run push or
     * the floor or ceiling check in that direction returns true.
     */
    private static void separateY(final MapSprite sprite, final MapSprite other) {
        selfLeft = sprite.getBodyLeft();
        selfTop = sprite.getBodyTop();
        selfRight = sprite.getBodyRight();
        selfBottom = sprite.getBodyBottom();
        // Equal posY takes the else branch and moves up.
        if (sprite.posY > other.posY) {
            if (!pushSprites(sprite, (byte) 1, 2, true) && !checkFloor(sprite, 2)) {
                sprite.moveY(2);
            }
        } else if (!pushSprites(sprite, (byte) 0, 2, true) && !checkCeiling(sprite, 2)) {
            sprite.moveY(-2);
        }

    }

    /**
     * Spawner sprites chase the player while their hit box overlaps it, and return home otherwise.
     * Inactive spawners count state up to respawnDelay*16 before resetting. Returns true only when a
     * spawner's body box touches the player outside hero mode, which starts a battle.
     */
    public static boolean updateEnemies(final MapSprite player) {
        // Each spawner from slot 3 up takes one branch per call: waiting to respawn, hero-mode
        // movement, chasing, or returning and patrolling.
        for (int index = 3; index < ImageLoader.spriteCount; index++) {
            MapSprite enemy = ImageLoader.spriteList[index];
            boolean caught;
            if (!enemy.isSpawner) {
                caught = false;
            } else if (!enemy.isActive()) {
                // An inactive spawner counts state up on each call until it passes the respawn
                // limit.
                enemy.state++;
                // respawnDelay << 4 is respawnDelay*16 ticks. Example: respawnDelay 3 resets after
                // state passes 48.
                if (enemy.state > enemy.respawnDelay << 4) {
                    enemy.reset();
                }

                caught = false;
            } else if (GameMain.useHeroMode) {
                // In hero mode spawners only run their own movement and never chase or start a
                // battle.
                enemy.updateMovement();
                caught = false;
            } else if (enemy.getHitLeft() < player.getBodyRight() && enemy
                    .getHitTop() < player.getBodyBottom() && enemy.getHitRight() > player
                    .getBodyLeft() && enemy.getHitBottom() > player.getBodyTop()) {
                // Chasing steps 3 px per axis toward the player; an axis whose coordinates are
                // already equal does not move.
                if (enemy.posX > player.posX) {
                    enemy.moveX(-3);
                } else if (enemy.posX < player.posX) {
                    enemy.moveX(3);
                }

                if (enemy.posY > player.posY) {
                    enemy.moveY(-3);
                } else if (enemy.posY < player.posY) {
                    enemy.moveY(3);
                }

                // patrolState -1 marks the spawner as returning to its start once the chase ends.
                enemy.patrolState = -1;
                // The battle test is the reverse pairing, spawner body box against player hit box,
                // and it uses positions after the chase step.
                if (enemy.getBodyLeft() < player.getHitRight() && enemy
                        .getBodyTop() < player.getHitBottom() && enemy
                        .getBodyRight() > player.getHitLeft() && enemy
                        .getBodyBottom() > player.getHitTop()) {
                    if (GameMain.useHeroMode) {
                        enemy.updateMovement();
                        caught = false;
                    } else {
                        // The enemy level is handed over as the battle's base level before the
                        // spawner is deactivated.
                        OptionsMenu.baseLevel = enemy.enemyLevel;
                        // Deactivation sends the spawner to the counting branch on later calls
                        // until it is reset.
                        enemy.setActive(false);
                        GameMain.encounterPending = true;
                        GameMain.startFade(7);
                        caught = true;
                    }
                } else {
                    caught = false;
                }
            } else {
                // Outside a chase, patrolState -1 walks the spawner home 2 px per axis per call, 0
                // runs its normal movement, and any other value leaves it still.
                switch (enemy.patrolState) {
                    case -1:
                        if (enemy.posX > enemy.startX) {
                            enemy.moveX(-2);
                        } else if (enemy.posX < enemy.startX) {
                            enemy.moveX(2);
                        }

                        if (enemy.posY > enemy.startY) {
                            enemy.moveY(-2);
                        } else if (enemy.posY < enemy.startY) {
                            enemy.moveY(2);
                        }

                        // Resets once both axes are within 1 px of start after the step. Example:
                        // posX 103 with startX 100 moves to 101, a gap of 1, which passes if posY
                        // does too.
                        if (Math.abs(enemy.posX - enemy.startX) < 2 && Math
                                .abs(enemy.posY - enemy.startY) < 2) {
                            enemy.reset();
                        }
                        break;

                    case 0:
                        enemy.updateMovement();
                        break;

                    default:
                        break;
                }

                caught = false;
            }

            // The first battle ends the scan, so spawners after it are not updated this call.
            if (caught) {
                return true;
            }
        }

        return false;
    }

    /**
     * Downward counterpart of checkCeiling that snaps the box bottom to 5 px above the next row
     * when a floor tile lies below.
     */
    private static boolean checkFloor(final MapSprite sprite, final int maxDepth) {
        int row = selfBottom / 16;
        int column = sprite.posX / 16;
        // The -5 keeps the box bottom 5 px above the next row. Example: selfBottom 20
        // gives row 1 and offset 32 - 20 - 5 = 7.
        int offset = (row + 1) * 16 - selfBottom - 5;
        // Offset runs from 11, when the bottom is at the top of its row, down to -4 at the row's
        // last pixel. With maxDepth 2, only bottoms at least 10 px into the row are checked.
        if (offset < maxDepth) {
            // Tile below the row holding the box bottom, in posX's column.
            byte tile = TileMap.tileAt(column, row + 1);
            if (isSpecialTile(tile)) {
                sprite.moveY(offset);
                ScriptRunner.seekLabel(tile);
                return true;
            }

            if (GameMain.useHeroMode) {
                if (isLiquidTile(tile)) {
                    sprite.moveY(offset);
                    return true;
                }

                return false;
            }

            if (isFloorTile(tile)) {
                sprite.moveY(offset);
                // Slides right when the right neighbour is not a right wall and has no floor under
                // it; otherwise it tries the left.
                if (!isRightWallTile(TileMap.tileAt(column + 1, row)) && !isFloorTile(TileMap.tileAt(column + 1, row + 1))) {
                    if (!pushSprites(sprite, (byte) 3, 2, true)) {
                        sprite.moveX(2);
                    }
                } else if (!isLeftWallTile(TileMap.tileAt(column - 1, row))) {
                    // row++ makes the next test read the tile under the left neighbour, matching
                    // the row + 1 used on the right side.
                    row++;
                    if (!isFloorTile(TileMap.tileAt(column - 1, row)) && !pushSprites(sprite, (byte) 2, 2, true)) {
                        sprite.moveX(-2);
                    }
                }

                return true;
            }

            // When the box spans two columns, a floor tile under the other column also stops it,
            // with the same edge alignment as checkCeiling.
            int leftColumn = selfLeft / 16;
            if (leftColumn != selfRight / 16) {
                if (column == leftColumn) {
                    if (isFloorTile(TileMap.tileAt(column + 1, row + 1))) {
                        sprite.moveY(offset);
                        sprite.moveX((column + 1) * 16 - selfRight - 1);
                        pushSprites(sprite, (byte) 2, 2, true);
                        return true;
                    }
                } else if (isFloorTile(TileMap.tileAt(column - 1, row + 1))) {
                    sprite.moveY(offset);
                    sprite.moveX(column * 16 - selfLeft + 1);
                    pushSprites(sprite, (byte) 3, 2, true);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Codes 9 and up are handed to ScriptRunner.seekLabel by all four tile checks before any solid
     * test.
     */
    private static boolean isSpecialTile(final byte tile) {
        return tile >= 9;
    }

    /**
     * Snaps the box left edge to 4 px right of its column's left boundary when a left-wall tile
     * lies in the column to the left. Example: selfLeft 35 gives column 2 and offset 32 - 35 + 4 =
     * 1, which is accepted for any maxDepth of 0 or more.
     */
    private static boolean checkLeftWall(final MapSprite sprite, final int maxDepth) {
        int column = selfLeft / 16;
        // The row comes from posY, so the tile beside posY's row is tested first.
        int row = sprite.posY / 16;
        int offset = column * 16 - selfLeft + 4;
        if (offset > -maxDepth) {
            byte tile = TileMap.tileAt(column - 1, row);
            if (isSpecialTile(tile)) {
                sprite.moveX(offset);
                ScriptRunner.seekLabel(tile);
                return true;
            }

            if (GameMain.useHeroMode) {
                if (isLiquidTile(tile)) {
                    sprite.moveX(offset);
                    return true;
                }

                return false;
            }

            if (isLeftWallTile(tile)) {
                sprite.moveX(offset);
                // After snapping, the sprite slides 2 px down when the tile below-left is not a
                // left wall and no floor lies below; otherwise it tries up.
                if (!isLeftWallTile(TileMap.tileAt(column - 1, row + 1)) && !isFloorTile(TileMap.tileAt(column, row + 1))) {
                    if (!pushSprites(sprite, (byte) 1, 2, true)) {
                        sprite.moveY(2);
                    }
                } else if (!isLeftWallTile(TileMap.tileAt(column - 1, row - 1)) && !isCeilingTile(TileMap.tileAt(column, row - 1))
                        && !pushSprites(sprite, (byte) 0, 2, true)) {
                    sprite.moveY(-2);
                }

                return true;
            }

            // For a box spanning two rows, a left wall beside the other row also stops it.
            int topRow = selfTop / 16;
            if (topRow != selfBottom / 16) {
                if (row == topRow) {
                    if (isLeftWallTile(TileMap.tileAt(column - 1, row + 1))) {
                        sprite.moveX(offset);
                        // Aligns the box bottom one pixel above the row boundary.
                        sprite.moveY((row + 1) * 16 - selfBottom - 1);
                        pushSprites(sprite, (byte) 0, 2, true);
                        return true;
                    }
                } else if (isLeftWallTile(TileMap.tileAt(column - 1, row - 1))) {
                    sprite.moveX(offset);
                    // Aligns the box top one pixel below row*16.
                    sprite.moveY(row * 16 - selfTop + 1);
                    pushSprites(sprite, (byte) 1, 2, true);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Covers codes -2 and below; outside hero mode only -2 is solid, since it appears in all four
     * shape sets and lower codes appear in none.
     */
    private static boolean isLiquidTile(final byte tile) {
        return tile <= -2;
    }

    private static boolean checkRightWall(final MapSprite sprite, final int maxDepth) {
        // The column comes from selfRight - 5, so a right edge up to 4 px into the next column
        // still counts as the previous column and is pulled back. Example: selfRight 50 gives
        // column 2 and offset 48 - 50 - 1 = -3, moving the right edge to 47. selfRight 53 gives
        // column 3 and offset 10, which is checked only when maxDepth exceeds 10.
        int column = (selfRight - 5) / 16;
        int row = sprite.posY / 16;
        int offset = (column + 1) * 16 - selfRight - 1;
        if (offset < maxDepth) {
            byte tile = TileMap.tileAt(column + 1, row);
            if (isSpecialTile(tile)) {
                sprite.moveX(offset);
                ScriptRunner.seekLabel(tile);
                return true;
            }

            if (GameMain.useHeroMode) {
                if (isLiquidTile(tile)) {
                    sprite.moveX(offset);
                    return true;
                }

                return false;
            }

            if (isRightWallTile(tile)) {
                sprite.moveX(offset);
                if (!isRightWallTile(TileMap.tileAt(column + 1, row + 1)) && !isFloorTile(TileMap.tileAt(column, row + 1))) {
                    if (!pushSprites(sprite, (byte) 1, 2, true)) {
                        sprite.moveY(2);
                    }
                } else if (!isRightWallTile(TileMap.tileAt(column + 1, row - 1)) && !isCeilingTile(TileMap.tileAt(column, row - 1))
                        && !pushSprites(sprite, (byte) 0, 2, true)) {
                    sprite.moveY(-2);
                }

                return true;
            }

            int topRow = selfTop / 16;
            if (topRow != selfBottom / 16) {
                if (row == topRow) {
                    // column++ only redirects the tile lookup to the neighbour column; the snap
                    // still uses the offset computed from the original column.
                    column++;
                    if (isRightWallTile(TileMap.tileAt(column, row + 1))) {
                        sprite.moveX(offset);
                        sprite.moveY((row + 1) * 16 - selfBottom - 1);
                        pushSprites(sprite, (byte) 0, 2, true);
                        return true;
                    }
                } else {
                    column++;
                    if (isRightWallTile(TileMap.tileAt(column, row - 1))) {
                        sprite.moveX(offset);
                        sprite.moveY(row * 16 - selfTop + 1);
                        pushSprites(sprite, (byte) 1, 2, true);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Codes that stop upward movement, used by checkCeiling and direction 0 pushes; -2 and 0
     * appear in all four shape sets, so they block from every side.
     */
    private static boolean isCeilingTile(final byte tile) {
        boolean result;
        switch (tile) {
            case -2:
            case 0:
            case 3:
            case 6:
            case 7:
                result = true;
                break;

            default:
                result = false;
        }

        return result;
    }

    /**
     * Codes that stop downward movement, used by checkFloor and by direction 1 pushes.
     */
    private static boolean isFloorTile(final byte tile) {
        boolean result;
        switch (tile) {
            case -2:
            case 0:
            case 1:
            case 5:
            case 8:
                result = true;
                break;

            default:
                result = false;
        }

        return result;
    }

    /**
     * Codes that stop leftward movement, used by checkLeftWall and by direction 2 pushes.
     */
    private static boolean isLeftWallTile(final byte tile) {
        boolean result;
        switch (tile) {
            case -2:
            case 0:
            case 4:
            case 7:
            case 8:
                result = true;
                break;

            default:
                result = false;
        }

        return result;
    }

    /**
     * Codes that stop rightward movement, used by checkRightWall and by direction 3 pushes.
     */
    private static boolean isRightWallTile(final byte tile) {
        boolean result;
        switch (tile) {
            case -2:
            case 0:
            case 2:
            case 5:
            case 6:
                result = true;
                break;

            default:
                result = false;
        }

        return result;
    }
}
