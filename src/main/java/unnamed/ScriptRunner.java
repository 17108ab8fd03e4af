/*
 * Runs a per-map cutscene script stored as rows of bytes, where byte 0 of each row is an opcode:
 * text, camera and sprite movement, effects, flags, party changes, map switches and timed event
 * tables. loadChapter reads three shared string tables once, then loadScript reads the chapter's
 * rows and strings, and scanTriggers shows or hides map sprites from the opcode 27 and 37 rows.
 * Entry points such as runSection, jumpOnEvent, jumpOnChoice and seekLabel set pc to a row and
 * call advance, which sets running, and execute then works through rows until an opcode pauses it.
 * A pausing opcode starts a wait state, and the matching update or isDone method steps it on each
 * call and calls advance once it ends, so the next execute resumes at the following row. All state
 * is static and shared by every caller.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.enhance.MIDPHelper;

/**
 * Every member is static, so only one script is live at a time and all callers share pc, the row
 * table and the wait flags.
 */
public final class ScriptRunner {
    /**
     * Set from bytes 1 and 2 of an opcode 46 row. updateSlots fires the table rows with this id
     * and then decrements it by one per call. updateShake advances the script only while this is 0
     * or less, so a shake started from the event table leaves advancing to updateSlots.
     */
    public static int eventId = 0; // 事件编号
    /**
     * Written at slotCursor alongside slotIds in updateSlots case 0, holding column 3 of the event
     * row.
     */
    public static int[] delays = new int[10]; // 定时器
    /**
     * Holds spriteList indexes shown by updateSlots. On reset a value of 0 is read as an empty
     * slot, so sprite 0 is never hidden by that reset.
     */
    public static int[] slotIds = new int[10]; // Sprite数组索引
    /**
     * Wraps to 0 when it reaches delays.length (10), so an eleventh stored sprite overwrites the
     * first slot.
     */
    public static int slotCursor = 0; // Sprite数组槽位指针
    public static boolean effectsPending = false; // 有事件启动标志
    /**
     * Replaced either by opcode 44 with values taken from the row, or by updateSlots case 1 with
     * entries looked up in GameText.palette.
     */
    public static int[] selectionList = new int[]{0}; // 选择列表
    public static int scriptFlag = 0; // 中间变量
    /**
     * Set by opcode 43. Opcode 19 skips its experience grant when the leader's level is at least
     * this value and the value is not -1.
     */
    public static short waitThreshold = -1; // 剧本条件等级 -1表示无等级判定
    /**
     * Set by opcode 41 from byte 2 of a row longer than 4 bytes.
     */
    public static byte variant; // 背景图附加参数，-1表示未指定
    public static String[] stringTableA; // N.HY 字符串表1
    public static String[] stringTableC; // N.HY 字符串表3
    /**
     * Starts at -1 so that advance lands on row 0. Callers set pc to the current row and then call
     * advance, which leaves the next execute at the row after it.
     */
    private static int pc = -1; // 程序索引
    /**
     * Set to 1 by jumpOnEvent and by opcode 0 rows, which makes jumpOnChoice do nothing. Opcodes
     * 4, 20 and 32 put it back to 0.
     */
    private static byte opSubtype = -1; // 当前段落类型
    /**
     * Rows have varying lengths of up to 255 bytes, because loadScript reads each length as an
     * unsigned byte.
     */
    private static byte[][] instructions; // 指令集
    /**
     * Points at directionOffsets for formation moves (opcode 16) and at noOffsets otherwise. It is
     * indexed by the party member's sprite index, so that index must be 0 to 3.
     */
    private static byte[][] moveOffsets; // 角色同步移动偏移量
    private static String[] strings; // 字符串表
    public static String[] stringTableB = null; // N.HY 字符串表2
    public static String lastText = ""; // 最后显示的文本
    /**
     * Counts set together with the arrays in loadScript. reset zeroes them, so the scanning loops
     * run zero times until a script is loaded.
     */
    private static int stringCount // 字符串表数
            , instructionCount; // 指令数
    /**
     * Each wait flag is raised by an opcode and cleared by its update or isDone method, or by
     * clearFlags. running alone decides whether execute keeps looping.
     */
    private static boolean running = false // 运行标志
            , waitingDialog = false // 对话气泡标志
            , waitingEffect = false // 剧本特效标志
            , dialogPending = false // 剧本对话延续标志
            , moving = false // 单个角色移动标志
            , waitingSprite = false // 角色动画等待标志
            , shaking = false // 屏幕震动标志
            , movingGroup = false // 队伍移动标志
            , cameraMoving = false // 屏幕移动标志
            , cameraAdvance = false; // 屏幕移动后继续剧本
    /**
     * Each row has 7 ints. Column 0 is the event id compared with eventId, column 1 is the action
     * type (0 show sprite, 1 selection list, 2 shake), and the rest are that action's arguments.
     */
    public static int[][] eventTable; // 事件数据表
    /**
     * savedValue holds the screen id saved by opcode 40 and passed back to startScreenFade.
     * effectTarget is read by updateMove and isSpriteDone; it is set together with moving or
     * waitingSprite, so its initial -100 is never used as an index by them.
     */
    private static int savedValue = 0 // 保存返回事件
            , effectTarget = -100 // 当前特效对象
            , targetX // 位移目标X坐标
            , targetY // 位移目标Y坐标
            , moveDx // X偏移
            , moveDy; // Y偏移
    /**
     * Copied from byte 8 of an opcode 10 row. updateMove scrolls the map onto the sprite on each
     * step only when it is 0.
     */
    private static byte moveFlag = 0; // 为0时镜头跟随移动的角色

    /**
     * Filled from an opcode 44 row or from column 2 of an updateSlots type 1 row, and zeroed by
     * opcode 45.
     */
    public static int selectionValue = 0; // 事件返回选择值
    public static boolean listActive = false; // 事件选择列表打开
    /**
     * Has three entries for party slots 0..partyCount, so partyCount must stay at 2 or below while
     * a group move runs.
     */
    private static boolean[] groupDone = new boolean[3]; // 到达目标
    private static int[] stepX = new int[3], // X偏移
            stepY = new int[3]; // Y偏移
    /**
     * A negative value means each member takes its own entry in defaultDirs on arrival; otherwise
     * every member takes this action.
     */
    private static byte overrideDir = -1; // 剧本固定朝向
    /**
     * Formation offsets per sprite index: 0 sits 14 above the target point, 1 sits 23 to the left,
     * 2 sits 23 to the right and 3 sits 14 below.
     */
    private final static byte[][] directionOffsets = {
            {0, -14}
            , {-23, 0}
            , {23, 0}
            , {0, 14}}
            , noOffsets = {{0, 0}, {0, 0}, {0, 0}, {0, 0}};; // 点移动偏移量
    /**
     * Action applied to sprite indexes 0..3 when a group move or instant placement ends and no
     * fixed direction was given.
     */
    private final static byte[] defaultDirs = {1, 3, 2, 0}; // 点移动默认朝向
    /**
     * The targets are scroll positions, not map points. startShake also reuses cameraTargetX as
     * the X base to shake around.
     */
    private static int cameraStepX = 0 // X方向移动步伐
            , cameraStepY = 0 // Y方向移动步伐
            , cameraTargetX = 0 // 目标X坐标
            , cameraTargetY = 0 // 目标Y坐标
            ;
    /**
     * shakeSteps counts down from twice the amplitude. On odd counts the X scroll is offset by
     * shakeDir, and on even counts it returns to the base.
     */
    private static int shakeSteps = 0 // 震屏步伐
            , shakeDir = 0; // 震屏偏移量

    /**
     * Zeroed when updateText finishes its timer.
     */
    public static int pendingCount = 0;
    /**
     * Raised by opcodes 41 and 6. updateText lowers textTimer by one per call and clears this flag
     * once the timer drops below 0.
     */
    public static boolean textShowing = false;
    public static int textTimer = -1;
    public ScriptRunner() {
    }

    /**
     * Scans every opcode 42 and 8 row for the one whose element 1 equals label. For opcode 8 the
     * condition count is 0, so the fixed fields sit at the same offsets as a 42 row with no
     * conditions.
     */
    public static void seekLabel(byte label) {
        // Scans from row 0 regardless of pc, so the first matching row wins.
        for (int i = 0; i < instructionCount; ++i) {
            if (instructions[i][0] == 42 || instructions[i][0] == 8) {
                // Opcode 8 rows have no condition pairs, which is why their byte 3 is not read as
                // a count here.
                int condCount = 0;
                // 判断出口条件
                if (instructions[i][0] == 42)
                    condCount = instructions[i][3]; // 出口条件数量

                // Each pair is a slot index in GameMain.slotFlags followed by a value.
                byte[][] cond = new byte[condCount][2]; // 出口条件
                // 等级要求判定
                if (instructions[i][1] == label && instructions[i].length == 10 + (condCount << 1)) {
                    // Shows the level-too-low message and stops the script without moving the
                    // party or changing pc.
                    if (Party.getLevel(0) < instructions[i][9 + (condCount << 1)]) {
                        HudRenderer.showMessage("等级不足！", 0xc2ae58);
                        running = false;
                        return;
                    }
                }
                // 读取条件
                for (int j = 0; j < condCount; j++) {
                    cond[j][0] = instructions[i][4 + (j << 1)];
                    cond[j][1] = instructions[i][4 + (j << 1) + 1];
                }
                // Widened to int so the comparison with label below is done on the same signed
                // value.
                int rowLabel = instructions[i][1]; // 保存的标签
                if (rowLabel == label) {
                    // 检测条件是否满足
                    boolean exitOpen = true;
                    // The exit stays open unless some pair matches: a slot whose flag equals the
                    // listed value blocks it. For example, the pair {5, 1} blocks the exit while
                    // slotFlags[5] is 1. This is the opposite test from conditionsMet.
                    for (int j = 0; j < cond.length; j++) {
                        if (GameMain.slotFlags[cond[j][0]] == cond[j][1]) {
                            exitOpen = false;
                            break;
                        }
                    }
                    if (exitOpen) {
                        // 满足条件
                        GameMain.mapId = instructions[i][2]; // 地图编号
                        // Destination fields follow the condition pairs. With condCount = 1, X is
                        // built from bytes 6 and 7, Y from bytes 8 and 9, and the mode is byte 10.
                        Party.targetX = MathUtils.combineBytes(instructions[i][4 + (condCount << 1)], instructions[i][4 + (condCount << 1) + 1]);
                        Party.targetY = MathUtils.combineBytes(instructions[i][6 + (condCount << 1)], instructions[i][6 + (condCount << 1) + 1]);
                        // The map switch itself happens later, once the fade started by
                        // startFade(7) finishes; until then the script stays stopped.
                        Party.mode = instructions[i][8 + (condCount << 1)];
                        GameMain.startFade(7);
                        running = false;
                        return;
                    } else {
                        // 条件不满足
                        pc = i;
                        advance();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Records the current X scroll as the base. For example, amplitude 3 gives 6 steps:
     * updateShake then runs 7 calls (counts 6 down to 0), applies the offset at counts 5, 3 and 1,
     * and restores the base on the seventh call.
     */
    private static void startShake(int dir, int amplitude) {
        shaking = true;
        shakeDir = dir;
        shakeSteps = amplitude << 1;
        cameraTargetX = TileMap.getScrollX();
    }

    /**
     * One effectSprite is shared, so a new effect repositions any effect still playing.
     * isEffectDone clears waitingEffect when its animation ends.
     */
    private static void startEffectAt(int posX, int posY, byte anim) {
        ImageLoader.effectSprite.setPositionAndAnim(posX, posY, anim);
        ImageLoader.effectSprite.setActive(true);
        waitingEffect = true;
    }

    // 遍历开关类地图事件
    private static void setSpriteAnim(int instr, int off, int op) {
        // off is twice the condition count, so the fields after the conditions are the tag at
        // off+2, X at off+3/4, Y at off+5/6 and the animation at off+7. Every sprite with the tag
        // is affected, not just the first.
        for (int s = 0; s < ImageLoader.spriteCount; ++s) {
            if (ImageLoader.spriteList[s].getTag()
                    == instructions[instr][off + 2]) {
                // Opcode 37 shows and places the sprite; any other opcode passed in (27 from
                // scanTriggers) hides it.
                if (op == 37) {
                    ImageLoader.spriteList[s].setActive(true);
                    ImageLoader.spriteList[s].setPositionAndAnim(
                            MathUtils.combineBytes(instructions[instr][off + 3], instructions[instr][off + 4]),
                            MathUtils.combineBytes(instructions[instr][off + 5], instructions[instr][off + 6]),
                            instructions[instr][off + 7]);
                } else {
                    ImageLoader.spriteList[s].setActive(false);
                }
            }
        }

    }

    // 初始化角色移动
    private static void moveSpritesTo(int destX, int destY
            , int amount, byte dirArg, byte camMode, boolean grouped) {
        // The target is kept for updateGroupMove. amount is the pixel step per update call, and 0
        // means place at once and return without raising movingGroup. camMode 0 makes the camera
        // follow, and dirArg sets overrideDir.
        targetX = destX;
        targetY = destY;
        overrideDir = dirArg;
        // In hero mode only sprite 0 moves, always without formation offsets, and the grouped flag
        // is ignored.
        if (GameMain.useHeroMode) {
            moveOffsets = noOffsets;
            if (amount == 0) {
                ImageLoader.spriteList[0].posX = (short) targetX;
                ImageLoader.spriteList[0].posY = (short) targetY;
                ImageLoader.spriteList[0].setActive(true);
                // Scrolls so the destination sits 180 and 320 pixels from the scroll origin, the
                // same offset that moveCameraTo and the other scroll calls use.
                if (camMode == 0) {
                    TileMap.setScroll(destX - 180,
                            destY - 320);
                }
                return;
            } else {
                if (camMode == 0) {
                    // Passes advanceAfter false so that only the end of the sprite move advances
                    // pc, and the row is not advanced twice.
                    moveCameraTo(destX, destY, amount, false);
                }
                groupDone[0] = false;
                int lenX = destX - ImageLoader.spriteList[0].posX;
                int lenY = destY - ImageLoader.spriteList[0].posY;

                // Both branches give each axis the full step, so the sprite moves diagonally until
                // one axis is close enough for updateGroupMove to snap it. For example, from (0,0)
                // to (30,10) with amount 4, Y goes 0, 4, 8, then snaps to 10, while X keeps
                // stepping.
                if (Math.abs(lenX) < Math.abs(lenY)) {

                    if (destX < ImageLoader.spriteList[0].posX) {
                        stepX[0] = -amount;
                    } else {
                        stepX[0] = amount;
                    }

                    if (destY < ImageLoader.spriteList[0].posY) {
                        stepY[0] = -amount;
                    } else {
                        stepY[0] = amount;
                    }

                } else {

                    if (destY < ImageLoader.spriteList[0].posY) {
                        stepY[0] = -amount;
                    } else {
                        stepY[0] = amount;
                    }

                    if (destX < ImageLoader.spriteList[0].posX) {
                        stepX[0] = -amount;
                    } else {
                        stepX[0] = amount;
                    }


                }
            }
        } else {
            if (grouped) {
                moveOffsets = directionOffsets;
            } else {
                moveOffsets = noOffsets;
            }
            if (amount == 0) {
                // partyCount is the index of the last member, so this loop includes it.
                for (int s = 0; s <= Party.partyCount; ++s) {
                    ImageLoader.spriteList[Party.partyIdx[s]].posX = (short) (
                            destX + moveOffsets[Party.partyIdx[s]][0]);
                    ImageLoader.spriteList[Party.partyIdx[s]].posY = (short) (
                            destY + moveOffsets[Party.partyIdx[s]][1]);
                    ImageLoader.spriteList[Party.partyIdx[s]].setActive(true);
                    // Instant placement sets the arrival facing straight away, because
                    // updateGroupMove never runs for it.
                    if (overrideDir >= 0) {
                        ImageLoader.spriteList[Party.partyIdx[s]].setAction(overrideDir);
                    } else {
                        ImageLoader.spriteList[Party.partyIdx[s]].setAction(
                                defaultDirs[Party.partyIdx[s]]);
                    }
                }
                if (camMode == 0) {
                    TileMap.setScroll(destX - 180,
                            destY - 320);
                }
                return;
            } else {
                // Same camera handling as hero mode: the camera glides without advancing, and the
                // group's arrival advances the script.
                if (camMode == 0) {
                    moveCameraTo(destX, destY, amount, false);
                }
                for (int s = 0; s <= Party.partyCount; ++s) {
                    groupDone[s] = false;
                    int lenX = destX + moveOffsets[Party.partyIdx[s]][0]
                            - ImageLoader.spriteList[Party.partyIdx[s]].posX;
                    int lenY = destY + moveOffsets[Party.partyIdx[s]][1]
                            - ImageLoader.spriteList[Party.partyIdx[s]].posY;

                    // The walking action follows the longer axis. When vertical distance
                    // dominates, action 4 is used if the target has the smaller Y and 5 otherwise;
                    // when horizontal distance dominates, action 6 is used if the target has the
                    // smaller X and 7 otherwise.
                    if (Math.abs(lenX) < Math.abs(lenY)) {

                        if (destX + moveOffsets[Party.partyIdx[s]][0]
                                < ImageLoader.spriteList[Party.partyIdx[s]].posX) {
                            stepX[s] = -amount;
                        } else {
                            stepX[s] = amount;
                        }

                        if (destY + moveOffsets[Party.partyIdx[s]][1]
                                < ImageLoader.spriteList[Party.partyIdx[s]].posY) {
                            ImageLoader.spriteList[Party.partyIdx[s]].setAction((byte) 4);
                            stepY[s] = -amount;
                        } else {
                            ImageLoader.spriteList[Party.partyIdx[s]].setAction((byte) 5);
                            stepY[s] = amount;
                        }

                    } else {

                        if (destY + moveOffsets[Party.partyIdx[s]][1]
                                < ImageLoader.spriteList[Party.partyIdx[s]].posY) {
                            stepY[s] = -amount;
                        } else {
                            stepY[s] = amount;
                        }

                        if (destX + moveOffsets[Party.partyIdx[s]][0]
                                < ImageLoader.spriteList[Party.partyIdx[s]].posX) {
                            ImageLoader.spriteList[Party.partyIdx[s]].setAction((byte) 6);
                            stepX[s] = -amount;
                        } else {
                            ImageLoader.spriteList[Party.partyIdx[s]].setAction((byte) 7);
                            stepX[s] = amount;
                        }

                    }
                }
            }
        }
        // Only reached by a stepped move, since both instant branches return earlier.
        movingGroup = true;
    }

    // 初始化屏幕移动
    private static void moveCameraTo(int destX, int destY, int speed
            , boolean advanceAfter) {
        // Converts the map point into a scroll position offset by 180 and 320, clamped by TileMap.
        // The step sign for each axis comes from comparing that target with the current scroll,
        // and both axes use the same speed.
        int camX = TileMap.clampX(destX - 180);
        int camY = TileMap.clampY(destY - 320);

        cameraTargetX = camX;
        cameraTargetY = camY;
        cameraStepX = speed;
        if (cameraTargetX - TileMap.getScrollX() < 0) {
            cameraStepX = -speed;
        }
        cameraStepY = speed;
        if (cameraTargetY - TileMap.getScrollY() < 0) {
            cameraStepY = -speed;
        }
        // Opcode 1 passes true, so updateCamera advances pc on arrival. Camera moves started by
        // moveSpritesTo pass false.
        cameraAdvance = advanceAfter;
        cameraMoving = true;
    }

    /**
     * Places the shared dialogSprite 2 pixels right of and 45 pixels above the sprite. Only when
     * grouped is true does isDialogDone advance the script as the bubble ends.
     */
    public static void showDialog(MapSprite sprite, byte anim, boolean grouped) {
        ImageLoader.dialogSprite.setPositionAndAnim(sprite.posX + 2
                , sprite.posY - 45, anim);
        ImageLoader.dialogSprite.setActive(true);
        waitingDialog = true;
        dialogPending = grouped;
    }

    // 加载剧本
    private static void loadScript(String chapter) {
        // Resets pc and opSubtype before reading, so an entry point can start on the new rows. The
        // stream holds a byte count and that many bytes for Party.codeBytes, an int row count,
        // then for each row an unsigned length byte and its bytes, then an int string count and
        // that many UTF strings.
        textShowing = false;
        pc = -1;
        opSubtype = -1;

        System.out.println("导入脚本===/s/" + chapter + ".hy");
        try {
            DataInputStream in = new DataInputStream(
                    MIDPHelper.getResourceAsStream("/s/" + chapter + ".hy"));
            // The count is stored in Party.selected as well as used for the array size.
            Party.codeBytes = new byte[Party.selected = in.readByte()];
            for (int i = 0; i < Party.selected; i++) {
                Party.codeBytes[i] = in.readByte();
                System.out.println("Hero.enmeyBox[i]===" + Party.codeBytes[i]);
            }
            // instructionCount is set before the rows are read, so if an IOException stops reading
            // partway, later rows stay null while the count still covers them.
            instructions = new byte[instructionCount = in.readInt()][];
            for (int i = 0; i < instructionCount; ++i) {
                int len = in.readUnsignedByte();
                instructions[i] = new byte[len];
                for (int j = 0; j < len; ++j) {
                    instructions[i][j] = in.readByte();
                }
            }
            strings = new String[stringCount = in.readInt()];
            for (int i = 0; i < stringCount; ++i) {
                strings[i] = in.readUTF();
            }
            in.close();
            System.gc();
        } catch (IOException e) {
        }
    }

    /**
     * Scans forward from the row after pc for opcode 0 rows. Subtype 0 ends the scan there, and
     * subtype 1 opens a section when its conditions hold; other rows are passed over. If no row
     * ends the scan, pc falls back to -1.
     */
    public static void runSection(boolean placeParty) {
        for (int i = pc + 1; i < instructionCount; ++i) {

            if (instructions[i][0] == 0) {
                opSubtype = instructions[i][1];
                switch (opSubtype) {
                    case 0: // 进入主界面或结束段落
                        pc = i;
                        // placeParty is passed straight to refreshParty, which is the only use of
                        // the flag here.
                        Party.refreshParty(placeParty);
                        GameMain.startScreenFade(10);
                        running = false;
                        return;
                    case 1: //结束段落并进入游戏
                        // Byte 2 holds the condition count, and the pairs start at byte 3.
                        byte[][] cond = new byte[instructions[i][2]][2];
                        for (int j = 0; j < cond.length; j++) {
                            cond[j][0] = instructions[i][3 + (j << 1)];
                            cond[j][1] = instructions[i][4 + (j << 1)];
                        }
                        if (conditionsMet(cond)) {
                            if (GameMain.useHeroMode) {
                                Party.moveParty();
                            }
                            // With no conditions the scroll is left unchanged here, unlike opcode
                            // 0 subtype 1 in execute, which always scrolls using bytes 3 to 6.
                            if (cond.length != 0) {
                                TileMap.setScroll(
                                        MathUtils.combineBytes(instructions[i][3 + (cond.length << 1)], instructions[i][4 + (cond.length << 1)]) - 180,
                                        MathUtils.combineBytes(instructions[i][5 + (cond.length << 1)], instructions[i][6 + (cond.length << 1)]) - 320);
                            }
                            GameMain.changeScreen(9);
                            GameMain.startScreenFade(9);
                            pc = i;
                            advance();
                            return;
                        } else {
                            // A gate that fails records its row in pc and the scan goes on, so a
                            // later gate can open.
                            pc = i;
                        }
                        break;
                }
            }
        }

        pc = -1;
        return;
    }

    /**
     * Returns true when every pair's slot flag equals its value, and true for an empty array. For
     * example, {{3, 2}} holds only while slotFlags[3] is 2.
     */
    private static boolean conditionsMet(byte[][] conds) {
        boolean met = true;
        if (conds.length != 0) {
            for (int i = 0; i < conds.length; i++) {
                if (GameMain.slotFlags[conds[i][0]] != conds[i][1]) {
                    met = false;
                    break;
                }
            }
        }
        return met;
    }

    /**
     * Picks the first opcode 14 row with this id whose conditions all hold. A row that fails is
     * skipped, so a later row with the same id can act as a fallback. If no row qualifies, no
     * state changes.
     */
    public static void jumpOnEvent(byte id) {
        for (int i = 0; i < instructionCount; ++i) {
            if (instructions[i][0] == 14 && instructions[i][1] == id) {
                byte[][] cond = new byte[instructions[i][2]][2];
                for (int j = 0; j < cond.length; j++) {
                    cond[j][0] = instructions[i][3 + (j << 1)];
                    cond[j][1] = instructions[i][4 + (j << 1)];
                }
                if (cond.length != 0) {
                    boolean met = true;
                    for (int j = 0; j < cond.length; j++) {
                        if (GameMain.slotFlags[cond[j][0]] != cond[j][1]) {
                            met = false;
                            break;
                        }
                    }
                    if (!met) continue;
                }
                // Sets subtype 1, which stops jumpOnChoice from redirecting the script while this
                // event runs.
                opSubtype = 1;
                if (GameMain.useHeroMode) {
                    Party.moveParty();
                }
                // Resets sprite 0 to action 1 and makes the party leader visible with direction -1
                // before the event's rows start.
                ImageLoader.spriteList[0].setAction((byte) 1);
                ImageLoader.spriteList[Party.partyIdx[0]].setActive(true);
                ImageLoader.spriteList[Party.partyIdx[0]].direction = -1;

                GameMain.changeScreen(9);
                pc = i;
                advance();
                return;
            }
        }
    }

    /**
     * Also raises running, so a wait state that ends here lets the next execute call continue from
     * the new pc.
     */
    public static void advance() {
        pc++;
        running = true;
    }

    /**
     * Used by opcode 99 to skip the row after the current one.
     */
    public static void skipOne() {
        pc += 2;
        running = true;
    }

    /**
     * Outside an event (opSubtype not 1), jumps to the first opcode 3 row whose byte 1 equals
     * GameMain.eventKey and whose conditions all hold. Nothing happens if no row qualifies.
     */
    public static void jumpOnChoice()
    {
        if (opSubtype != 1) {
            for (int i = 0; i < instructionCount; ++i) {
                if (instructions[i][0] == 3) {
                    byte[][] cond = new byte[instructions[i][2]][2];
                    for (int j = 0; j < cond.length; j++) {
                        cond[j][0] = instructions[i][3 + (j << 1)];
                        cond[j][1] = instructions[i][4 + (j << 1)];
                    }
                    if (instructions[i][1] == GameMain.eventKey
                            && conditionsMet(cond)) {
                        pc = i;
                        advance();
                        return;
                    }
                }
            }
        }
    }

    // 主动作机：break 执行下一条指令，continue 不前进
    public static void execute() {
        // A return leaves the loop even when running is still true, so the next execute call
        // starts at whatever pc the case left behind.
        while (running) {
            GameMain.sleepMs(10);

            // pc must point at a loaded row. Entry points and advance keep it there, because a
            // script's rows end in an opcode that stops running.
            switch (instructions[pc][0]) {
                case 0: // 段落控制
                    opSubtype = instructions[pc][1];
                    switch (opSubtype) {
                        case 0: // 结束段落并返回
                            Party.refreshParty(false);
                            Party.resetFollowHistory();
                            GameMain.changeScreen(10);
                            running = false;
                            return;
                        case 1: { // 条件满足时进入游戏
                            byte[][] cond = new byte[instructions[pc][2]][2];
                            for (int j = 0; j < cond.length; j++) {
                                cond[j][0] = instructions[pc][3 + (j << 1)];
                                cond[j][1] = instructions[pc][4 + (j << 1)];
                            }
                            // Only a non-empty, unmet condition list redirects. runSection then
                            // searches from the row after pc for the next section.
                            if (!conditionsMet(cond) && cond.length != 0) {
                                runSection(false);
                                return;
                            }
                            // The scroll point follows the condition pairs. With no conditions, X
                            // comes from bytes 3 and 4 and Y from bytes 5 and 6.
                            TileMap.setScroll(
                                    MathUtils.combineBytes(instructions[pc][3 + (cond.length << 1)], instructions[pc][4 + (cond.length << 1)]) - 180,
                                    MathUtils.combineBytes(instructions[pc][5 + (cond.length << 1)], instructions[pc][6 + (cond.length << 1)]) - 320);
                            GameMain.changeScreen(9);
                            advance();
                            return;
                        }
                        case 2: // 设置场景参数并淡出
                            GameMain.scriptedBattlePending = true;
                            // Bytes 2 to 4 are copied into SceneParams before the fade, so they
                            // are in place when the fade ends.
                            SceneParams.enemyCount = instructions[pc][2];
                            SceneParams.sceneArgs[0] = instructions[pc][3];
                            SceneParams.sceneArgs[1] = instructions[pc][4];
                            GameMain.startFade(7);
                            advance();
                            return;
                        default:
                            continue;
                    }
                case 2: // 文本
                    // The string index is built from bytes 2 and 3. The script then waits with
                    // running false until something outside this method calls advance.
                    lastText = strings[MathUtils.combineBytes(instructions[pc][2]
                            , instructions[pc][3])];
                    byte style = instructions[pc][1];
                    if (instructions[pc].length > 4) {
                    }
                    GameMain.showMessage(lastText, style);
                    // Stores the negated style byte, so style 2 gives alignMode -2.
                    GameMain.alignMode = (byte) -instructions[pc][1];
                    GameMain.scriptWaiting = true;
                    running = false;
                    continue;
                case 40: // 淡入淡出
                    if (instructions[pc][1] == 0) {
                        // 返回保存的界面
                        GameMain.startScreenFade(savedValue);
                    } else {
                        // 保存当前界面事件
                        savedValue = GameMain.screenId;
                        GameMain.startFade(18);
                    }
                    advance();
                    continue;
                case 41: // 显示背景图
                    // A 4-byte row has no variant byte. Either way the image is loaded from "/h/"
                    // plus byte 1, and textTimer is set to 1000 update calls before updateText
                    // advances. scrollOffset is 135 minus the image height; a 400-pixel-tall image
                    // gives -265.
                    if (instructions[pc].length == 4) {
                        // 无附加参数
                        variant = -1;
                        GameMain.backImage = ImageLoader.loadImage("/h/"
                                + instructions[pc][1]);
                        textTimer = 1000;
                        textShowing = true;
                        GameMain.scrollLocked = false;
                        GameMain.scrollOffset = 135 - GameMain.backImage.getHeight();
                    } else {
                        variant = instructions[pc][2];
                        GameMain.backImage = ImageLoader.loadImage("/h/"
                                + instructions[pc][1]);
                        textTimer = 1000;
                        textShowing = true;
                        GameMain.scrollLocked = false;
                        GameMain.scrollOffset = 135 - GameMain.backImage.getHeight();
                    }
                    running = false;
                    continue;
                case 1: { // 屏幕移动到指定点或角色处
                    int x = 0, y = 0, speed; // 移动速度
                    // A 3-byte row means "follow the sprite with tag byte 1". If no sprite has
                    // that tag, x and y stay 0. Otherwise the row holds explicit coordinates.
                    if (instructions[pc].length == 3) {
                        // Uses the first sprite whose tag matches and stops searching there.
                        for (byte i = 0; i < ImageLoader.spriteCount; i++) {
                            if (ImageLoader.spriteList[i].getTag()
                                    == instructions[pc][1]) {
                                x = ImageLoader.spriteList[i].posX;
                                y = ImageLoader.spriteList[i].posY;
                                break;
                            }
                        }
                        speed = instructions[pc][2];
                    } else {
                        x = MathUtils.combineBytes(instructions[pc][1], instructions[pc][2]);
                        y = MathUtils.combineBytes(instructions[pc][3], instructions[pc][4]);
                        speed = instructions[pc][5];
                    }
                    // A speed of 0 or less scrolls at once and falls through to the shared
                    // advance. A positive speed pauses the script until updateCamera arrives and
                    // advances.
                    if (speed <= 0) {
                        TileMap.setScroll(x - 180,
                                y - 320);

                    } else {
                        moveCameraTo(x, y, speed, true);
                        running = false;
                        continue;
                    }
                }
                break;
                case 9: // 改变角色动画
                    // Waits on the first sprite with the tag until isSpriteDone sees its animation
                    // end. A negative byte 2 keeps the current action.
                    for (int s = 0; s < ImageLoader.spriteCount; ++s) {
                        if (ImageLoader.spriteList[s].getTag() == instructions[pc][1]) {
                            if (instructions[pc][2] >= 0) {
                                ImageLoader.spriteList[s].setAction(instructions[pc][2]);
                            }
                            ImageLoader.spriteList[s].setActive(true);
                            effectTarget = s;
                            waitingSprite = true;
                            running = false;
                            return;
                        }
                    }
                    continue;
                case 10: { // 角色移动
                    int destX, destY, ivl; // 移动步伐
                    // Handles only the first sprite with the tag. Step signs come from the current
                    // position, and an axis already on target is snapped by updateMove. For
                    // example, moving from (100,50) to (60,50) with a step of 8 gives dx -8 and dy
                    // +8, and Y is snapped on the first update.
                    for (int s = 0; s < ImageLoader.spriteCount; ++s) {
                        if (ImageLoader.spriteList[s].getTag() == instructions[pc][1]) {
                            destX = MathUtils.combineBytes(instructions[pc][2], instructions[pc][3]);
                            destY = MathUtils.combineBytes(instructions[pc][4], instructions[pc][5]);
                            if (instructions[pc][6] >= 0) {
                                ImageLoader.spriteList[s].setAction(instructions[pc][6]);
                            }
                            ivl = instructions[pc][7];
                            // A step of 0 or less teleports the sprite. Byte 8 equal to 0 also
                            // snaps the camera onto it.
                            if (ivl <= 0) {
                                ImageLoader.spriteList[s].posX = (short) destX;
                                ImageLoader.spriteList[s].posY = (short) destY;
                                if (instructions[pc][8] == 0) {
                                    TileMap.setScroll(destX - 180,
                                            destY - 320);
                                }
                                ImageLoader.spriteList[s].setActive(true);
                                advance();
                                return;
                            }
                            int dx = ImageLoader.spriteList[s].posX - destX > 0 ? -ivl : ivl;
                            int dy = ImageLoader.spriteList[s].posY - destY > 0 ? -ivl : ivl;
                            byte flag = instructions[pc][8];
                            effectTarget = s;
                            moveDx = dx;
                            moveDy = dy;
                            targetX = destX;
                            targetY = destY;
                            moveFlag = flag;
                            moving = true;
                            running = false;
                            return;
                        }
                    }
                }
                continue;
                case 12: // 队伍移动到指定点
                case 16: // 队伍按阵型移动
                    // Opcode 16 asks for formation offsets and opcode 12 does not. The point comes
                    // from bytes 1 to 4, the step from byte 5, the facing from byte 6 and the
                    // camera mode from byte 7.
                    moveSpritesTo(MathUtils.combineBytes(instructions[pc][1], instructions[pc][2]),
                            MathUtils.combineBytes(instructions[pc][3], instructions[pc][4]),
                            instructions[pc][5], instructions[pc][6], instructions[pc][7],
                            instructions[pc][0] == 16);
                    // A non-zero step pauses until updateGroupMove advances. A step of 0 already
                    // placed the party, so the shared advance runs.
                    if (instructions[pc][5] != 0) {
                        running = false;
                        return;
                    }
                    break;
                case 4: // 结束剧本并返回主菜单
                    if (opSubtype != 0) {
                        opSubtype = 0;
                    }
                    Party.resetFollowHistory();
                    // Ends the script and leaves pc where it is, so a new entry point must set pc
                    // before it runs again.
                    GameMain.changeScreen(10);
                    GameMain.scriptWaiting = false;
                    running = false;
                    return;
                case 13: // 在角色上方显示对话气泡
                    for (byte s = 0; s < ImageLoader.spriteCount; ++s) {
                        // Passes grouped true, so isDialogDone advances the script when the bubble
                        // finishes.
                        if (ImageLoader.spriteList[s].getTag() == instructions[pc][1]) {
                            showDialog(ImageLoader.spriteList[s], instructions[pc][2], true);
                            running = false;
                            return;
                        }
                    }
                    continue;
                case 5: // 在屏幕上层显示事件
                    GameMain.scriptWaiting = true;
                    // Byte 1 picks the action: 0 shows a notice, 1 adds money built from bytes 2
                    // and 3, 2 adds an item, and 5 sets battle enemies. Any other value only
                    // pauses. In every case the script waits for an advance from outside this
                    // method.
                    if (instructions[pc][1] == 0) {
                        GameMain.showEventNotice(instructions[pc][2], instructions[pc][3], instructions[pc][4]);
                    } else if (instructions[pc][1] == 1) {
                        GameMain.gainMoney(MathUtils.combineBytes(instructions[pc][2], instructions[pc][3]));
                    } else if (instructions[pc][1] == 2) {
                        GameMain.gainItem(instructions[pc][2], instructions[pc][3]);
                    } else if (instructions[pc][1] == 5) {
                        GameMain.setBattleEnemies(instructions[pc][2], instructions[pc][3], instructions[pc][4]);
                    }
                    running = false;
                    return;
                case 7: // 改变开关状态
                    // Values above 1 only set a slot flag and continue. Values 0 and 1 go through
                    // setQuestState and pause the script.
                    if (instructions[pc][2] > 1) {
                        GameMain.setSlotFlag(instructions[pc][1], instructions[pc][2]);
                        break;
                    } else {
                        GameMain.setQuestState(instructions[pc][1], instructions[pc][2]);
                        GameMain.scriptWaiting = true;
                        running = false;
                        return;
                    }
                case 8: // 切换地图
                    // Rows of exactly 10 bytes carry a minimum leader level in byte 9.
                    if (instructions[pc].length == 10
                            && Party.getLevel(0) < instructions[pc][9]) {
                        HudRenderer.showMessage("等级不足！", 0xc2ae58);
                        running = false;
                        return;
                    }
                    // The switch happens only when byte 3 is at most firstUnusedSlot(). Otherwise
                    // the row is passed and the next row runs.
                    if (instructions[pc][3] <= GameMain.firstUnusedSlot()) {
                        GameMain.mapId = instructions[pc][2];
                        Party.targetX = MathUtils.combineBytes(instructions[pc][4], instructions[pc][5]);
                        Party.targetY = MathUtils.combineBytes(instructions[pc][6], instructions[pc][7]);
                        Party.mode = instructions[pc][8];
                        GameMain.startFade(7);
                        running = false;
                        return;
                    }
                    break;
                case 21: { // 在指定点或角色处播放特效
                    // A 6-byte row carries explicit coordinates and advances through break. The
                    // short form targets a sprite by tag. If no sprite matches, the row is left
                    // without advancing.
                    if (instructions[pc].length > 3) {
                        int x = MathUtils.combineBytes(instructions[pc][1], instructions[pc][2]);
                        int y = MathUtils.combineBytes(instructions[pc][3], instructions[pc][4]);
                        startEffectAt(x, y, instructions[pc][5]);
                        break;
                    }
                    for (byte s = 0; s < ImageLoader.spriteCount; ++s) {
                        if (ImageLoader.spriteList[s].getTag()
                                == instructions[pc][1]) {
                            startEffectAt(ImageLoader.spriteList[s].posX
                                    , ImageLoader.spriteList[s].posY, instructions[pc][2]);
                            advance();
                            return;
                        }
                    }
                }
                continue;
                case 6: { // 延时等待
                    // Byte 1 is a signed byte, so the wait is at most 127 update calls. A negative
                    // value ends on the first updateText call.
                    textTimer = instructions[pc][1];
                    textShowing = true;
                    running = false;
                    return;
                }
                case 35: { // 屏幕震动
                    // Pauses without advancing here. updateShake advances on finish because
                    // eventId is 0 or less outside event tables.
                    startShake(instructions[pc][1], instructions[pc][2]);
                }
                running = false;
                return;
                case 50: // 设置角色等级
                    Party.setLevel(instructions[pc][1], instructions[pc][2]);
                    // The stats are copied from the maxStats row of the member set by setLevel,
                    // and experience progress is reset to 0.
                    Party.currentStats[instructions[pc][2]][2] = Party.maxStats[instructions[pc][2]][2];
                    Party.currentStats[instructions[pc][2]][3] = Party.maxStats[instructions[pc][2]][3];
                    Party.expProgress[instructions[pc][2]] = 0;
                    break;
                case 51:
                    // Does the same as opcode 5 with byte 1 equal to 5, but takes its arguments
                    // from bytes 1 to 3.
                    GameMain.setBattleEnemies(instructions[pc][1], instructions[pc][2], instructions[pc][3]);
                    GameMain.scriptWaiting = true;
                    running = false;
                    return;
                case 25:
                    // The party-move call is chosen by mode: beginMove outside hero mode, and
                    // moveParty in hero mode for opcode 26.
                    if (!GameMain.useHeroMode) {
                        Party.beginMove();
                    }
                    advance();
                    continue;
                case 26:
                    if (GameMain.useHeroMode) {
                        Party.moveParty();
                    }
                    advance();
                    continue;
                case 15: // 隐藏角色
                    // Hides only the first sprite with the tag.
                    for (int s = 0; s < ImageLoader.spriteCount; ++s) {
                        if (ImageLoader.spriteList[s].getTag() == instructions[pc][1]) {
                            ImageLoader.spriteList[s].setActive(false);
                            advance();
                            return;
                        }
                    }
                    continue;
                case 17: // 角色加入队伍
                    // Party member ids are stored as -(byte + 1), so byte 0 gives -1 and byte 2
                    // gives -3. Opcodes 18, 19, 52 and 54 use the same encoding.
                    Party.addMember((byte) -(instructions[pc][1] + 1));
                    break;
                case 18: // 角色离开队伍
                    // The second argument is true when byte 2 is 0.
                    Party.removeMember((byte) -(instructions[pc][1] + 1), instructions[pc][2] == 0);
                    break;
                case 19: // 等级达到阈值时跳过
                    // Once a threshold is set and the leader has reached it, the experience grant
                    // is skipped and the next row runs at once.
                    if (Party.getLevel(0) >= waitThreshold && waitThreshold != -1) {
                        advance();
                        continue;
                    }
                    GameMain.gainExp((byte) -(instructions[pc][1] + 1), MathUtils.combineBytes(instructions[pc][2], instructions[pc][3]));
                    GameMain.scriptWaiting = true;
                    running = false;
                    return;
                case 53:
                    GameMenu.summonUnlocked = true;
                    break;
                case 54:
                    Party.upgradeSkill((byte) -(instructions[pc][1] + 1), instructions[pc][2], (short) MathUtils.combineBytes(instructions[pc][3], instructions[pc][4]));
                    break;
                case 20: // 切换界面
                    // Value 1 switches to screen 15 and stops the script; any other value is
                    // stored as the option index and the next row runs.
                    if (instructions[pc][1] == 1) {
                        GameMain.changeScreen(15);
                        opSubtype = 0;
                        running = false;
                        return;
                    } else {
                        GameMain.optionIndex = instructions[pc][1];
                        break;
                    }
                case 100: // start段
                case 27: // 地图开关，由scanTriggers处理
                    break;
                case 11: // jump
                    // The target is built from bytes 1 and 2, and the shared advance then adds
                    // one. For example, a target of 10 makes row 11 run next.
                    pc = MathUtils.combineBytes(instructions[pc][1], instructions[pc][2]);
                    break;
                case 36: // 改变大地图事件的开关
                    if (instructions[pc][2] == 0) {
                        GameMain.setEventFlag(instructions[pc][1]);
                    } else {
                        GameMain.clearEventFlag(instructions[pc][1]);
                    }
                    advance();
                    continue;
                case 38: // 停止剧本并淡出
                    // Stops with pc still on this row. After the fade, something outside this
                    // method must advance.
                    running = false;
                    GameMain.startFade(13);
                    continue;
                case 39: // 暂停剧本
                    running = false;
                    continue;
                case 24: // 锁定/解锁NPC
                    if (instructions[pc][2] == 0) {
                        GameMain.setLockedBit(instructions[pc][1]);
                    } else {
                        GameMain.clearLockedBit(instructions[pc][1]);
                    }
                    advance();
                    continue;
                case 33:
                case 34:
                case 98: {
                    advance();
                }
                continue;
                case 99: // 条件不满足时暂停，满足时跳过下一行
                    // When the permission check fails the script stops on this row; when it
                    // passes, the next row is skipped.
                    if (!GameMain.checkPermission(instructions[pc][1])) {
                        running = false;
                    } else {
                        skipOne();
                    }
                    continue;
                case 28: // 设置/清除特殊判断标志位
                    if (instructions[pc][2] == 0) {
                        GameMain.setSpecialBit(instructions[pc][1]);
                    } else {
                        GameMain.clearSpecialBit(instructions[pc][1]);
                    }
                    advance();
                    continue;
                case 29: { // 显示列表对话框
                    // Reads byte-1 consecutive strings starting at the index in bytes 2 and 3. For
                    // example, a start of 40 with a count of 3 lists strings 40, 41 and 42. The
                    // script pauses until the choice advances it.
                    String[] list = new String[instructions[pc][1]];
                    for (int i = 0; i < instructions[pc][1]; i++) {
                        list[i] = strings[MathUtils.combineBytes(instructions[pc][2], instructions[pc][3]) + i];
                    }
                    GameMain.setListItems(list);
                    running = false;
                    return;
                }
                case 30: // 条件跳转 判断当前标志位
                    // When the flag is clear, byte 2 rows are skipped. From pc 20 with byte 2
                    // equal to 3, row 24 runs next; when the flag is set, row 21 runs next.
                    if (!GameMain.isSpecialFlagSet(instructions[pc][1])) {
                        pc += instructions[pc][2];
                    }
                    advance();
                    continue;
                case 31: // 列表跳转
                    // The offset byte is chosen by the cursor: cursor 0 reads byte 1, cursor 1
                    // reads byte 2, and so on. The shared advance adds one, so from pc 50 with
                    // offset 2, row 53 runs next.
                    pc += instructions[pc][GameMain.cursorIndex + 1];
                    break;
                case 32: // 打开菜单界面并停止剧本执行
                    opSubtype = 0;
                    GameMain.changeScreen(10);
                    GameMenu.enterScreen(3);
                    running = false;
                    return;
                case 43:
                    // 设置等级判定阈值，-1表示不判定
                    waitThreshold = (short) instructions[pc][1];
                    break;
                case 44:
                    // Byte 3 gives the list length, and the entries are byte pairs starting at
                    // byte 4. A non-zero selection value pauses the script; zero runs the next
                    // row.
                    selectionList = new int[instructions[pc][3]];
                    for (int j = 0; j < selectionList.length; j++) {
                        selectionList[j] = MathUtils.combineBytes(instructions[pc][4 + (j << 1)]
                                , instructions[pc][4 + (j << 1) + 1]);
                    }
                    selectionValue = MathUtils.combineBytes(instructions[pc][1]
                            , instructions[pc][2]);
                    listActive = true;
                    if (MathUtils.combineBytes(instructions[pc][1]
                            , instructions[pc][2]) != 0) {
                        running = false;
                        return;
                    }
                    break;
                case 45:
                    selectionValue = 0;
                    listActive = false;
                    break;
                case 46:
                    // 加载事件表，每条事件7个参数
                    eventTable = new int[MathUtils.combineBytes(instructions[pc][3]
                            , instructions[pc][4]) / 7][7];
                    for (int i = 0; i < eventTable.length; i++) {
                        for (int j = 0; j < 7; j++) {
                            // 参数从偏移量5开始
                            eventTable[i][j] = MathUtils.combineBytes(
                                    instructions[pc][5 + ((i * 7 + j) << 1)],
                                    instructions[pc][6 + ((i * 7 + j) << 1)]);
                        }
                    }
                    // The script pauses while updateSlots counts eventId down, and it advances
                    // when eventId reaches 0.
                    eventId = MathUtils.combineBytes(instructions[pc][1]
                            , instructions[pc][2]); // 保存事件编号
                    running = false;
                    return;
                case 52:
                    Party.advanceSkills((byte) -(instructions[pc][1] + 1));
                    break;
                default:
                    continue;
            }
            advance();
        }
    }

    /**
     * Drops the loaded rows and strings. Entry points find nothing until loadChapter runs again.
     */
    public static void reset() {
        pc = -1;
        stringCount = instructionCount = 0;
        strings = null;
        instructions = null;
    }

    // 加载字符串表与章节剧本
    public static void loadChapter() {
        // The three shared tables are read only on the first call. Each count is an unsigned byte,
        // so a table holds at most 255 strings.
        if (stringTableA == null) {
            try {
                DataInputStream in = new DataInputStream(MIDPHelper.getResourceAsStream("/s/n.hy"));
                int num = in.readUnsignedByte();
                stringTableA = new String[num];
                for (int i = 0; i < num; i++) {
                    stringTableA[i] = in.readUTF();
                }
                num = in.readUnsignedByte();
                stringTableB = new String[num];
                for (int i = 0; i < num; i++) {
                    stringTableB[i] = in.readUTF();
                }
                num = in.readUnsignedByte();
                stringTableC = new String[num];
                for (int i = 0; i < num; i++) {
                    stringTableC[i] = in.readUTF();
                }

                in.close();
                System.gc();
            } catch (IOException e) {
            }
        }
        // 打开章节剧本
        loadScript("e" + GameMain.mapId);
        // Runs right after loading, so sprite visibility reflects slotFlags at the moment the
        // map's script is loaded.
        scanTriggers();
    }

    // 开关 对已加载地图的sprite进行判定
    private static void scanTriggers() {
        // For each opcode 27 or 37 row, byte 1 is the condition count and the pairs start at byte
        // 2. A row whose conditions all hold hides (27) or shows and places (37) its sprites, and
        // rows later in the script override earlier ones for the same tag.
        for (int i = 0; i < instructionCount; ++i) {
            if (instructions[i][0] == 27) {
                byte[][] cond = new byte[instructions[i][1]][2];
                for (int j = 0; j < cond.length; j++) {
                    cond[j][0] = instructions[i][2 + (j << 1)];
                    cond[j][1] = instructions[i][3 + (j << 1)];
                }
                boolean c = true;
                if (cond.length != 0) {
                    for (int j = 0; j < cond.length; j++) {
                        if (GameMain.slotFlags[cond[j][0]] != cond[j][1]) {
                            c = false;
                            break;
                        }
                    }
                }
                if (c) {
                    setSpriteAnim(i, cond.length << 1, (int) instructions[i][0]);
                }
            } else if (instructions[i][0] == 37) {
                byte[][] cond = new byte[instructions[i][1]][2];
                for (int j = 0; j < cond.length; j++) {
                    cond[j][0] = instructions[i][2 + (j << 1)];
                    cond[j][1] = instructions[i][3 + (j << 1)];
                }
                boolean c = true;
                if (cond.length != 0) {
                    for (int j = 0; j < cond.length; j++) {
                        if (GameMain.slotFlags[cond[j][0]] != cond[j][1]) {
                            c = false;
                            break;
                        }
                    }
                }
                if (c) {
                    setSpriteAnim(i, cond.length << 1, (int) instructions[i][0]);
                }
            }
        }
    }

    /**
     * Acts only for bubbles started with grouped true. The bubble closes and the script advances
     * when its animation is due or it is no longer in view. Returns true while still waiting.
     */
    public static boolean isDialogDone() {
        if (waitingDialog && dialogPending) {
            if (ImageLoader.dialogSprite.isDue(1) ||
                    !ImageLoader.dialogSprite.updateInView()) {
                ImageLoader.dialogSprite.setActive(false);
                advance();
                waitingDialog = false;
                dialogPending = false;
            }
        }
        return dialogPending;
    }

    /**
     * Hides the bubble and clears both flags without advancing pc.
     */
    public static void closeDialog() {
        if (waitingDialog) {
            ImageLoader.dialogSprite.setActive(false);
            waitingDialog = false;
            dialogPending = false;
        }
    }

    /**
     * Never advances pc, because opcode 21 already moved past its row when it started the effect.
     * Returns true while the effect still plays.
     */
    public static boolean isEffectDone() {
        if (waitingEffect) {
            if (ImageLoader.effectSprite.isDue(1)) {
                ImageLoader.effectSprite.setActive(false);
                waitingEffect = false;
            }
        }
        return waitingEffect;
    }

    /**
     * Each axis snaps to the target once within one step and otherwise moves by the step. Returns
     * true until both axes arrive, and the call that arrives advances the script.
     */
    public static boolean updateMove() {
        if (moving) {
            if (Math.abs(ImageLoader.spriteList[effectTarget].posX - targetX)
                    <= Math.abs(moveDx)) {
                ImageLoader.spriteList[effectTarget].posX = (short) targetX;
            } else {
                ImageLoader.spriteList[effectTarget].moveX(moveDx);
            }
            if (Math.abs(ImageLoader.spriteList[effectTarget].posY - targetY)
                    <= Math.abs(moveDy)) {
                ImageLoader.spriteList[effectTarget].posY = (short) targetY;
            } else {
                ImageLoader.spriteList[effectTarget].moveY(moveDy);
            }
            if (moveFlag == 0) {
                TileMap.setScroll(ImageLoader.spriteList[effectTarget].posX - 180,
                        ImageLoader.spriteList[effectTarget].posY - 320);
            }

            if (ImageLoader.spriteList[effectTarget].posX == targetX
                    && ImageLoader.spriteList[effectTarget].posY == targetY) {
                advance();
                moving = false;
            }
        }

        return moving;
    }

    /**
     * Each call fires every table row whose id equals eventId, then lowers eventId by one, so ids
     * fire in descending order starting from the value opcode 46 set. Starting at 3, rows with id
     * 3 fire on the first call, then id 2, then id 1; ids above the start never fire.
     */
    public static void updateSlots() {
        if (eventId > 0) {
            for (int i = 0; i < eventTable.length; i++) { // 遍历事件
                if (eventTable[i][0] == eventId) { // 如果事件置为触发
                    switch (eventTable[i][1]) { // 判断事件类型
                        case 0: // 显示并定位精灵
                            for (int j = 0; j < ImageLoader.spriteCount; j++) {
                                // The tag to match is looked up through GameText.keyCodes using
                                // column 2.
                                if (ImageLoader.spriteList[j].getTag()
                                        == GameText.keyCodes[eventTable[i][2]]) {
                                    // 用槽位存放锁定
                                    slotIds[slotCursor] = j; // 锁定索引编号
                                    delays[slotCursor] = eventTable[i][3]; // 延时
                                    ImageLoader.spriteList[j].setPositionAndAnim(
                                            eventTable[i][4], eventTable[i][5], (byte) eventTable[i][6]); // 移动Sprite坐标
                                    // 显示Sprite
                                    ImageLoader.spriteList[j].setActive(true);
                                    slotCursor++;
                                    if (slotCursor >= delays.length) {
                                        slotCursor = 0; // 初始化槽位指针
                                    }
                                    effectsPending = true;
                                }
                            }
                            break;
                        case 1: // 弹出选择列表
                            selectionValue = eventTable[i][2];
                            {
                                int listPointer = 0;
                                // Counts how many of columns 3 to 6 are below 100, then takes that
                                // many entries from column 3 onward. For example, the values 4, 7,
                                // 100, 100 give a two-entry list built from palette[4] and
                                // palette[7].
                                for (int j = 3; j < eventTable[i].length; j++) {
                                    if (eventTable[i][j] < 100) {
                                        listPointer++;
                                    }
                                }
                                selectionList = new int[listPointer];
                                for (int j = 0; j < listPointer; j++) {
                                    selectionList[j] = GameText.palette[eventTable[i][j + 3]];
                                }
                                listActive = true;
                            }
                            break;
                        case 2: // 摄像机震动
                            // Column 2 is the shake offset and column 3 the amplitude. Since
                            // eventId is still positive, updateShake does not advance for this
                            // shake.
                            startShake(eventTable[i][2], eventTable[i][3]);
                            break;
                    }
                }
            }
            eventId--;
            // At zero, any running shake is cut off, the stored sprites are hidden and the script
            // advances.
            if (eventId == 0) { // 事件结束后恢复重置
                shaking = false;
                for (int i = 0; i < slotIds.length; i++) { // 遍历槽位数据
                    if (slotIds[i] != 0) {
                        ImageLoader.spriteList[slotIds[i]].setActive(false); // 隐藏精灵
                        slotIds[i] = 0; // 排除槽位索引
                    }
                }
                advance(); // 继续脚本
            }
        }
    }

    /**
     * Waits on the sprite chosen by opcode 9 and advances once its animation is due. Returns true
     * while still waiting.
     */
    public static boolean isSpriteDone() {
        if (waitingSprite) {
            if (ImageLoader.spriteList[effectTarget].isDue(1)) {
                advance();
                waitingSprite = false;
            }
        }
        return waitingSprite;
    }

    /**
     * Outside hero mode, each unfinished member steps toward its own offset target and takes its
     * arrival facing when both axes match. The script advances only after every member from 0 to
     * partyCount has arrived. In hero mode only sprite 0 is stepped. Returns true while any
     * movement remains.
     */
    public static boolean updateGroupMove() {
        if (movingGroup) {
            if (!GameMain.useHeroMode) {
                for (int i = 0; i <= Party.partyCount; ++i) {
                    if (!groupDone[i]) {
                        if (Math.abs(ImageLoader.spriteList[Party.partyIdx[i]].posX
                                - (targetX + moveOffsets[Party.partyIdx[i]][0])) <= Math.abs(stepX[i])) {
                            ImageLoader.spriteList[Party.partyIdx[i]].posX = (short) (
                                    targetX + moveOffsets[Party.partyIdx[i]][0]);
                        } else {
                            ImageLoader.spriteList[Party.partyIdx[i]].moveX(stepX[i]);
                        }
                        if (Math.abs(ImageLoader.spriteList[Party.partyIdx[i]].posY
                                - (targetY + moveOffsets[Party.partyIdx[i]][1])) <= Math.abs(stepY[i])) {
                            ImageLoader.spriteList[Party.partyIdx[i]].posY = (short) (
                                    targetY + moveOffsets[Party.partyIdx[i]][1]);
                        } else {
                            ImageLoader.spriteList[Party.partyIdx[i]].moveY(stepY[i]);
                        }
                        if (ImageLoader.spriteList[Party.partyIdx[i]].posX
                                == targetX + moveOffsets[Party.partyIdx[i]][0]
                                && ImageLoader.spriteList[Party.partyIdx[i]].posY
                                == targetY + moveOffsets[Party.partyIdx[i]][1]) {
                            groupDone[i] = true;
                            if (overrideDir >= 0) {
                                ImageLoader.spriteList[Party.partyIdx[i]]
                                        .setAction(overrideDir);
                            } else {
                                ImageLoader.spriteList[Party.partyIdx[i]].setAction(
                                        defaultDirs[Party.partyIdx[i]]);
                            }
                        }
                    }
                }
                // Checked on every call, so members that arrived earlier keep their done flags
                // while the others catch up.
                boolean b = true;
                for (int i = 0; i <= Party.partyCount; ++i) {
                    if (!groupDone[i]) {
                        b = false;
                        break;
                    }
                }
                if (b) {
                    advance();
                    movingGroup = false;
                }
            } else {
                if (!groupDone[0]) { // 主角单独移动
                    if (Math.abs(ImageLoader.spriteList[0].posX
                            - targetX) <= Math.abs(stepX[0])) {
                        ImageLoader.spriteList[0].posX = (short) targetX;
                    } else {
                        ImageLoader.spriteList[0].moveX(stepX[0]);
                    }
                    if (Math.abs(ImageLoader.spriteList[0].posY
                            - targetY) <= Math.abs(stepY[0])) {
                        ImageLoader.spriteList[0].posY = (short) targetY;
                    } else {
                        ImageLoader.spriteList[0].moveY(stepY[0]);
                    }
                    if (ImageLoader.spriteList[0].posX == targetX
                            && ImageLoader.spriteList[0].posY == targetY) {
                        groupDone[0] = true;
                        advance();
                        movingGroup = false;
                    }
                }
            }
        }

        return movingGroup;
    }

    /**
     * X and Y are stepped and snapped separately, and pc advances on arrival only when the move
     * was started with advanceAfter true. Returns true while the camera is still moving.
     */
    public static boolean updateCamera() {
        if (cameraMoving) {
            if (Math.abs(TileMap.getScrollX() - cameraTargetX)
                    <= Math.abs(cameraStepX)) {
                TileMap.setScrollX(cameraTargetX, true);
            } else {
                TileMap.setScrollX(TileMap.getScrollX() + cameraStepX, true);
            }
            if (Math.abs(TileMap.getScrollY() - cameraTargetY)
                    <= Math.abs(cameraStepY)) {
                TileMap.setScrollY(cameraTargetY);
            } else {
                TileMap.setScrollY(TileMap.getScrollY() + cameraStepY);
            }
            if (TileMap.getScrollX() == cameraTargetX
                    && TileMap.getScrollY() == cameraTargetY) {
                if (cameraAdvance) {
                    advance();
                }
                cameraMoving = false;
            }
        }

        return cameraMoving;
    }

    /**
     * Alternates the X scroll between the base and base plus shakeDir, then restores the base when
     * the count drops below 0. Returns true while shaking.
     */
    public static boolean updateShake() {
        if (shaking) {
            TileMap.setScrollX(
                    cameraTargetX + (shakeDir * (shakeSteps % 2)), false);
            shakeSteps--;
            if (shakeSteps < 0) {
                TileMap.setScrollX(cameraTargetX, true);
                if (eventId <= 0) {
                    advance();
                }
                shaking = false;
            }
        }

        return shaking;
    }

    /**
     * Also steps any running effect while the timer runs. When the timer drops below 0, the
     * background image is cleared, the fade state is reset with a 50-frame wait, and the script
     * advances.
     */
    public static boolean updateText() {
        if (textShowing) {
            isEffectDone();
            textTimer--;
            if (textTimer < 0) {
                textShowing = false;
                GameMain.backImage = null;
                pendingCount = 0;
                GameMain.fadeAlpha = 0;
                GameMain.transitionDone = false;
                GameMain.waitFrames = 50;
                GameMain.scrollLocked = false;
                advance();
            }
        }

        return textShowing;
    }

    /**
     * Clears every wait flag without advancing pc. Unlike closeDialog, it leaves the dialog and
     * effect sprites active.
     */
    public static void clearFlags() {
        // 清除本地相关的标志
        textShowing = false;
        shaking = false;
        cameraMoving = false;
        cameraAdvance = false;
        movingGroup = false;
        moving = false;
        waitingSprite = false;
        waitingDialog = false;
        waitingEffect = false;
        dialogPending = false;
    }
}
