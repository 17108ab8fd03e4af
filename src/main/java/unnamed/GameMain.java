/*
 * Runs the game on its own thread: run() calls init() and then ticks every 50 ms while Midlet.loop
 * refers to this object, each tick taking an input snapshot, calling update() for the current
 * screenId, repainting and clearing keys that were released. Key and touch callbacks set bits in
 * keyFlags, and screen logic takes them with consumeKey. Screens change either through startFade,
 * which fades out and then calls doTransition, or through startScreenFade, which switches at once
 * and fades in. Negative screen ids show a pay canvas and return to payReturn once setPayResult
 * reports. Record 1 of the "save" store keeps summaries and purchases; records 2 and 3 are the two
 * save slots.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import com.PayCanvas;

/**
 * 主循环：按键与触摸、界面切换与淡入淡出、标题、地图与剧本、弹窗、战斗、菜单与商店、存档、计费界面。
 * 除 battle 外全部为静态成员（各游戏文件以 GameMain.x 访问）。
 */
public class GameMain extends com.SmsPay implements Runnable {
    // 按键掩码（方向键或对应数字键）
    static final int K_UP = 16388, K_DOWN = 33024, K_LEFT = 4112, K_RIGHT = 8256, K_FIRE = 65568,
            K_LSK = 131072, K_RSK = 262144, K_OK = 196640, K_TAP = 2048;
    /**
     * run sleeps out the rest of each 50 ms period, about 20 frames a second, and at least 1 ms
     * when a frame overran.
     */
    private static final int FRAME_MS = 50; // 帧周期
    /**
     * At 20 frames a second a step of 4 moves the leader 80 px per second.
     */
    private static final int STEP = 4; // 自由行走步长（大于 5 会穿过墙角判定）

    /**
     * Reused for every fight; enterBattle starts one and releaseSprites ends it.
     */
    public OptionsMenu battle = new OptionsMenu(); // 战斗

    // ---- 输入 ----
    public static int keyFlags; // 按下且未被消耗的键位
    /**
     * Releases wait in releasedKeys until endFrameInput; touchKeys remembers which bits the
     * current touch added so pointerReleased can queue exactly those; seenKeys is the keyFlags
     * snapshot taken when a frame starts.
     */
    private static int releasedKeys, touchKeys, seenKeys; // 待清除的松开键位、触摸加入的键位、帧开始时的键位
    /**
     * touchReleased marks a finished touch and is copied to touchSeen at frame start, so KeyPad's
     * touch is reset only after a whole frame has seen the release.
     */
    private static boolean touchReleased, touchSeen;

    // ---- 界面 ----
    public static int screenId = 13;
    /**
     * Fades step alpha by 51, so going between 0 and 255 takes five frames.
     */
    public static int fadeAlpha, waitFrames;
    public static boolean transitionDone;
    /**
     * fadeTarget is the doTransition target run when a fade-out reaches 255; state 3 is not
     * stepped by update, so the alpha stays where it is.
     */
    private static int fadeState, fadeTarget; // 1 淡出 2 淡入 3 保持黑屏
    /**
     * payReturn is the screen a payment returns to; battleReturn is the screen a battle fades back
     * to, 10 until a battle records its own.
     */
    private static int payReturn, battleReturn = 10;
    public static boolean encounterPending, scriptedBattlePending, scriptedBattle;
    public static int mapId = 1;
    public static boolean msgShown, menuOpen, showingPrompt, scrollLocked, scriptWaiting;
    public static byte alignMode, optionIndex;
    public static int cursorIndex, eventKey, scrollOffset;
    public static Image backImage;
    /**
     * One 360-pixel row of the fade colour; drawRGB with scan length 0 repeats it down all 640
     * rows.
     */
    private static final int[] FADE_ROW = new int[360];

    // ---- 剧本弹窗 ----
    private static String[] msgLines; // 对话框文字
    private static String[] listItems; // 选择列表
    /**
     * dlgStep and popupStep count the opening frames from 0 to 4; text appears only at 4, and only
     * then can the box be dismissed.
     */
    private static int dlgStep, popupKind, popupStep; // popupKind 1 显示
    private static String popupTitle, popupText;

    // ---- 开关与位集 ----
    public static int capacity = 128;
    /**
     * State per index: 0 unused, 1 accepted, -1 done (see setQuestState); loading a slot replaces
     * the array with one of the saved length.
     */
    public static byte[] slotFlags = new byte[capacity];
    public static long specialBits;
    /**
     * Each array has 20 longs, 1280 flags; flag n lives in word n >> 6 at bit n & 63.
     */
    public static long[] eventBits = new long[20], takenBits = new long[20], lockedBits = new long[20];

    // ---- 菜单、商店、存档、计费 ----
    public static boolean shopOpen, swordGuardOn, useHeroMode;
    public static boolean payEnabled = true, soundOn = true; // 计费入口开关（soundOn 并非声音）
    public static int[] subMenuIds = {0, 110, 111}; // 110 购买 111 出售
    public static int subMenuIndex, saveSlotIndex, pageCount;
    public static String[] textLines;
    /**
     * Per slot: first member's level, map, party size, points, and 1 once saved.
     */
    public static int[][] saveInfo = {{0, 0, 0, 0, -1}, {0, 0, 0, 0, -1}}; // [4]==-1 空档
    public static boolean hasSave, isNewGame, active;
    private static int lastSlot, payStep, permId;
    /**
     * Bit n is set once script permission n has been bought; kept in record 1.
     */
    static long paidBits; // 已购买的剧本权限
    /**
     * volatile so a result written by setPayResult outside the game thread is seen by the loop; -1
     * means no result yet.
     */
    private static volatile int payResult = -1;

    // ---- 标题 ----
    private static int titleMode, titleCursor, textTop, loadFrames;
    private static boolean loadContinue;
    private static String loadTip;
    /**
     * Indexes into TITLE_TEXT; entry 1, continue, is left out when neither slot is used.
     */
    private static int[] titleItems;
    private static final String[] TITLE_TEXT = {"新游戏", "继续游戏", "帮助", "关于", "退出"};
    private static int shopCursor;

    public GameMain() {
    }

    // ======== 输入 ========

    public static boolean hasFlag(int mask) {
        return (keyFlags & mask) != 0;
    }

    /**
     * Clears every bit of mask when any one is set, so taking K_OK clears the left soft key, fire
     * and '5' together; it shares the class lock with the input callbacks.
     */
    public static synchronized boolean consumeKey(int mask) {
        if ((keyFlags & mask) != 0) {
            keyFlags &= ~mask;
            return true;
        }
        return false;
    }

    public static boolean isAnyKeyPressed() {
        return keyFlags != 0;
    }

    /**
     * Forgets held and queued keys so a press that triggered a screen change is not read again by
     * the next screen.
     */
    public static synchronized void resetKeys() {
        keyFlags = 0;
        releasedKeys = 0;
        touchKeys = 0;
        KeyPad.resetTouch();
    }

    // MIDP 键值 -> 键位（数字先于方向判定）
    private static int keyBit(int keyCode) {
        // Digits are tested before game actions, so '2' yields bit 1 << 2 = 4 although
        // getGameAction calls it UP; the K_ masks join both forms, e.g. K_UP = 16384 | 4 and K_OK
        // = K_LSK | K_FIRE, and K_TAP shares the '#' bit 2048.
        if (keyCode >= '0' && keyCode <= '9') {
            return 1 << (keyCode - '0');
        }
        if (keyCode == '*') {
            return 1024;
        }
        if (keyCode == '#') {
            return 2048;
        }
        // Codes -6 and -21 set the left soft key bit, -7 and -22 the right one.
        if (keyCode == -6 || keyCode == -21 || keyCode == org.briviro.plugin.device.MIDPDevice.getSoftKeyCode(1)) {
            return K_LSK;
        }
        if (keyCode == -7 || keyCode == -22 || keyCode == org.briviro.plugin.device.MIDPDevice.getSoftKeyCode(2)) {
            return K_RSK;
        }
        // Arrow codes -1 to -5 give 16384, 32768, 4096, 8192 and 65536; codes with no game action
        // give 0 and set nothing.
        switch (getGameAction(keyCode)) {
            case UP:
                return 16384;
            case DOWN:
                return 32768;
            case LEFT:
                return 4096;
            case RIGHT:
                return 8192;
            case FIRE:
                return 65536;
            default:
                return 0;
        }
    }

    protected void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        synchronized (GameMain.class) {
            keyFlags |= bit;
            // A fresh press cancels a queued release of the same bit, so press, release, press
            // between two frames leaves the key held.
            releasedKeys &= ~bit;
        }
    }

    protected void keyReleased(int keyCode) {
        int bit = keyBit(keyCode);
        synchronized (GameMain.class) {
            // A release is only queued here; endFrameInput clears it after a frame has seen the
            // key.
            releasedKeys |= bit;
        }
    }

    protected void pointerPressed(int x, int y) {
        synchronized (GameMain.class) {
            // The bits handleTouch turned on are those set now but not before; they are recorded
            // as touch keys and taken out of the queued releases.
            int before = keyFlags;
            KeyPad.handleTouch(x, y);
            touchKeys |= keyFlags & ~before;
            releasedKeys &= ~touchKeys;
            touchReleased = touchSeen = false;
        }
    }

    protected void pointerReleased(int x, int y) {
        synchronized (GameMain.class) {
            // Touch bits are queued for release like key releases, so a tap stays visible for at
            // least one frame.
            releasedKeys |= touchKeys;
            touchKeys = 0;
            touchReleased = true;
        }
    }

    // 帧末只清除本帧开始时已存在的松开键位，两帧之间的按下再松开不会丢失
    private static synchronized void endFrameInput() {
        // Only bits already pressed at frame start and then released are cleared. A key pressed
        // and released after the snapshot is not in seenKeys, so it survives into the next frame
        // and update still sees the tap.
        keyFlags &= ~(releasedKeys & seenKeys);
        // Releases for bits no longer set are dropped; the rest stay queued.
        releasedKeys &= keyFlags;
        if (touchSeen) {
            KeyPad.resetTouch();
            touchReleased = touchSeen = false;
        }
    }

    // ======== 主循环 ========

    public void run() {
        init();
        // The loop ends once Midlet.loop refers to another object or to null.
        while (Midlet.loop == this) {
            // While payStep is 1 and no result has arrived, the pay canvas is shown and the whole
            // frame is skipped, input included; only the sleep runs.
            long start = System.currentTimeMillis();
            // 计费界面为当前界面时不更新也不绘制
            if (display != null && (payStep != 1 || payResult >= 0)) {
                synchronized (GameMain.class) {
                    // Snapshot taken under the same lock the callbacks use.
                    seenKeys = keyFlags;
                    touchSeen = touchReleased;
                }
                try {
                    update();
                    // Checked again because update may have just shown the pay canvas and set
                    // payStep to 1.
                    if (display != null && payStep != 1) {
                        repaint();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Input is cleared even after a failed frame; the exception is only printed, so
                // the loop keeps running.
                endFrameInput();
            }
            // A frame that took 12 ms sleeps 38 ms; one that took 60 ms sleeps 1 ms.
            long wait = FRAME_MS - (System.currentTimeMillis() - start);
            sleepMs(wait > 0 ? (int) wait : 1);
        }
    }

    public static void sleepMs(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /**
     * loadAuxData must run before toTitle, which reads saveInfo to decide whether continue is
     * offered.
     */
    private void init() {
        ImageLoader.init();
        KeyPad.currentSprites = ImageLoader.loadImage("/u/" + KeyPad.keyPadName);
        loadAuxData();
        ImageLoader.playTune(0);
        toTitle();
    }

    private void update() {
        // During a fade-out screen logic is frozen: five frames of +51 reach 255, and only then
        // does doTransition switch screens under the black.
        if (fadeState == 1) {
            fadeAlpha += 51;
            if (fadeAlpha >= 255) {
                fadeAlpha = 255;
                fadeState = 0;
                doTransition(fadeTarget);
            }
            return;
        }
        // A fade-in runs alongside the new screen's logic.
        if (fadeState == 2) {
            fadeAlpha -= 51;
            if (fadeAlpha <= 0) {
                fadeAlpha = 0;
                fadeState = 0;
            }
        }
        switch (screenId) {
            case 8:
                battle.update();
                break;
            case 9:
            case 10:
            case 18:
                updateMap();
                break;
            case 11:
                GameMenu.update();
                break;
            case 1:
                updateShop();
                break;
            case 12:
                // Set to 2 by the title, so the loading screen is painted before startGame does
                // its blocking loads.
                if (--loadFrames == 0) {
                    startGame(loadContinue);
                }
                break;
            case 13:
                updateTitle();
                break;
            case 15:
                if (consumeKey(K_OK | K_TAP)) {
                    startFade(13);
                }
                break;
            default:
                // Negative ids are payment screens.
                if (screenId < 0) {
                    updatePay();
                }
                break;
        }
    }

    protected void paint(Graphics g) {
        switch (screenId) {
            case 8:
                battle.paint(g);
                break;
            case 11:
                // The menu draws over the battle or the map, whichever it was opened from.
                if (GameMenu.returnScreen == 8) {
                    battle.paint(g);
                } else {
                    paintMap(g);
                }
                GameMenu.paint(g);
                break;
            case 12:
                HudRenderer.fillScreen(g, 0);
                HudRenderer.drawText(g, "载入中…", 180, 300, 17, 16777215);
                HudRenderer.drawOutlinedText(g, loadTip, 180, 632, 65, 0, 16777215);
                break;
            case 13:
                paintTitle(g);
                break;
            case 1:
                paintMap(g);
                HudRenderer.drawFrame(g, 100, 260, 160, 120, 0);
                HudRenderer.fillRectColor(g, 110, 278 + shopCursor * 40, 140, 34, 4212864);
                HudRenderer.drawText(g, "购买", 180, 284, 17, 16777215);
                HudRenderer.drawText(g, "出售", 180, 324, 17, 16777215);
                break;
            default:
                if (screenId < 0 && payReturn == 8) {
                    battle.paint(g);
                } else {
                    paintMap(g);
                }
                break;
        }
        HudRenderer.updateMessage(g);
        HudRenderer.updateDialog(g);
        if (fadeAlpha > 0) {
            HudRenderer.resetClip(g);
            // Black with fadeAlpha in the top byte; processAlpha true keeps that alpha, so the
            // scene shows through until 255.
            for (int i = 0; i < 360; i++) {
                FADE_ROW[i] = fadeAlpha << 24;
            }
            g.drawRGB(FADE_ROW, 0, 0, 0, 0, 360, 640, true);
        }
        // Drawn last, the keypad stays visible over fades and popups.
        KeyPad.drawKeyPad(g);
    }

    // ======== 界面切换 ========

    public static void changeScreen(int id) {
        screenId = id;
    }

    /** 进入界面 id；remember 时记下当前界面，计费结束后返回。 */
    public static void enterScreen(int id, boolean remember) {
        // For payment ids, payStep 0 makes the next updatePay show a new pay canvas; without
        // remember, payReturn keeps its previous value.
        if (id < 0) {
            if (remember) {
                payReturn = screenId;
            }
            payStep = 0;
        }
        if (id == 1) {
            shopCursor = 0;
        }
        screenId = id;
    }

    public static void startFade(int next) {
        fadeTarget = next;
        fadeState = 1;
    }

    public static void startScreenFade(int id) {
        screenId = id;
        fadeAlpha = 255;
        fadeState = 2;
    }

    /**
     * Runs when a fade-out completes: 7 starts a random battle first, else a scripted one, else
     * loads the map; 13 goes to the title; 14 leaves a battle; 18 switches screens with fadeState
     * 3, so the screen stays black.
     */
    private void doTransition(int target) {
        switch (target) {
            case 7:
                if (encounterPending) {
                    encounterPending = false;
                    startBattle(false);
                } else if (scriptedBattlePending) {
                    scriptedBattlePending = false;
                    startBattle(true);
                } else {
                    loadMapScreen();
                }
                break;
            case 13:
                toTitle();
                break;
            case 14:
                // 战斗结束，回到地图；剧本若在等待战斗则继续执行
                battle.releaseSprites();
                inBattle = false;
                scriptedBattle = false;
                popupKind = 0;
                TileMap.needsFullRedraw = true;
                // Fades in on the screen recorded when the battle began.
                startScreenFade(battleReturn);
                break;
            case 18:
                screenId = 18;
                fadeState = 3;
                break;
        }
    }

    /**
     * Lets toTitle release battle sprites still held when the title is reached from a battle.
     */
    private boolean inBattle;

    private void startBattle(boolean scripted) {
        scriptedBattle = scripted;
        if (scripted) {
            // Scripted fights take enemy count and auto-battle from SceneParams; random ones keep
            // whatever OptionsMenu holds.
            OptionsMenu.enemyCount = SceneParams.enemyCount;
            OptionsMenu.autoBattle = SceneParams.sceneArgs[0];
        }
        // A fade-out does not change screenId, so this is the screen the battle was entered from.
        battleReturn = screenId;
        popupKind = 0;
        battle.enterBattle();
        inBattle = true;
        startScreenFade(8);
    }

    private void toTitle() {
        if (inBattle) {
            battle.releaseSprites();
            inBattle = false;
        }
        payStep = 0;
        ScriptRunner.reset();
        ScriptRunner.clearFlags();
        TileMap.unload();
        HudRenderer.showingMessage = HudRenderer.showingDialog = false;
        msgShown = scriptWaiting = useHeroMode = scriptedBattle = encounterPending = scriptedBattlePending = false;
        listItems = null;
        popupKind = 0;
        backImage = null;
        // A slot counts as used when its marker is not -1.
        hasSave = saveInfo[0][4] != -1 || saveInfo[1][4] != -1;
        titleItems = hasSave ? new int[]{0, 1, 2, 3, 4} : new int[]{0, 2, 3, 4};
        titleMode = titleCursor = 0;
        startScreenFade(13);
    }

    // 载入 mapId 号地图、地图物件与章节剧本，然后进入剧本段落或自由行走
    static void loadMapScreen() {
        // The map, its sprites and the chapter script load in this order before the first section
        // runs.
        TileMap.mapId = mapId;
        TileMap.sheetName = "a";
        TileMap.sheetNameB = "b";
        TileMap.loadMap();
        ImageLoader.loadMapSprites(mapId);
        ScriptRunner.clearFlags();
        ScriptRunner.loadChapter();
        Party.refreshParty(true);
        screenId = 7;
        ScriptRunner.runSection(true);
        // runSection may leave screen 7 for another one; only when it stays does the map fade in
        // as free-walk screen 10.
        if (screenId == 7) {
            startScreenFade(10);
        }
    }

    // ======== 标题 ========

    private static void updateTitle() {
        if (titleMode != 0) {
            // 帮助/关于：每页 6 行
            if (consumeKey(K_UP | K_LEFT)) {
                consumeKey(K_TAP);
                // Back one page of 6, stopping at 0; a pending tap is dropped too so it does not
                // also page forward.
                textTop = textTop >= 6 ? textTop - 6 : 0;
            } else if (consumeKey(K_RSK)) {
                titleMode = 0;
            } else if (consumeKey(K_DOWN | K_RIGHT | K_OK | K_TAP)) {
                // With 14 lines textTop goes 0, 6, 12, and the next forward press closes the text
                // because 12 + 6 >= 14.
                if (textTop + 6 >= textLines.length) {
                    titleMode = 0;
                } else {
                    textTop += 6;
                }
            }
            return;
        }
        int n = titleItems.length;
        if (consumeKey(K_UP)) {
            // Wraps both ways: with 4 items, up from 0 gives 3.
            titleCursor = (titleCursor + n - 1) % n;
        } else if (consumeKey(K_DOWN)) {
            titleCursor = (titleCursor + 1) % n;
        } else {
            int row = tappedRow(240, 44, n);
            if (row >= 0) {
                titleCursor = row;
            }
            // The non-short-circuit | makes consumeKey(K_OK) run even when a row was tapped, so an
            // OK pressed in the same frame is cleared too.
            if (row >= 0 | consumeKey(K_OK)) {
                resetKeys();
                switch (titleItems[titleCursor]) {
                    case 0:
                    case 1:
                        loadContinue = titleItems[titleCursor] == 1;
                        loadTip = GameText.getTipText(MathUtils.randomInRange(0, 6));
                        // Two loading frames before startGame runs from screen 12.
                        loadFrames = 2;
                        screenId = 12;
                        break;
                    case 2:
                    case 3:
                        textLines = titleItems[titleCursor] == 2 ? GameText.introLines : GameText.infoLines;
                        pageCount = textLines.length - 6 + 1;
                        textTop = 0;
                        titleMode = 1;
                        break;
                    default:
                        App.exit();
                        break;
                }
            }
        }
    }

    // 点中的行（从 y0 起，每行 h 像素），无则 -1
    private static int tappedRow(int y0, int h, int n) {
        if (hasFlag(K_TAP) && KeyPad.isTouchValid() && KeyPad.touchY >= y0 && KeyPad.touchY < y0 + h * n
                && KeyPad.touchX > 60 && KeyPad.touchX < 300) {
            // Hits count only for x 61 to 299 and y from y0 up to y0 + h * n; with y0 240 and h
            // 44, touchY 300 is row 1. The tap is consumed only on a hit.
            consumeKey(K_TAP);
            return (KeyPad.touchY - y0) / h;
        }
        return -1;
    }

    private static void paintTitle(Graphics g) {
        HudRenderer.fillScreen(g, 1054768);
        HudRenderer.updateSparks(g);
        if (titleMode == 0) {
            HudRenderer.drawText(g, GameText.infoLines[1], 180, 140, 17, 16765056);
            for (int i = 0; i < titleItems.length; i++) {
                if (i == titleCursor) {
                    HudRenderer.fillRectColor(g, 100, 240 + i * 44, 160, 40, 4212864);
                }
                HudRenderer.drawText(g, TITLE_TEXT[titleItems[i]], 180, 248 + i * 44, 17, 16777215);
            }
        } else {
            HudRenderer.drawFrame(g, 50, 230, 260, 170, 0);
            for (int i = 0; i < 6 && textTop + i < textLines.length; i++) {
                HudRenderer.drawText(g, textLines[textTop + i], 180, 240 + i * 24, 17, 12758616);
            }
            // (length + 5) / 6 rounds up: 14 lines make 3 pages.
            HudRenderer.drawText(g, (textTop / 6 + 1) + "/" + ((textLines.length + 5) / 6), 180, 410, 17, 16777215);
        }
    }

    // 新游戏或继续：按固定顺序载入数据，然后载入地图
    static void startGame(boolean cont) {
        OptionsMenu.loadStatTables("st");
        OptionsMenu.loadEnemyTable("en");
        Party.initStats();
        isNewGame = !cont;
        try {
            DataInputStream in = null;
            if (cont) {
                // Continue reads the slot last saved to.
                saveSlotIndex = lastSlot;
                in = new DataInputStream(new ByteArrayInputStream(readRecord(2 + saveSlotIndex)));
                // Levels and experience come first in the record and are read before loadAllData;
                // readSlot reads the rest after it.
                for (int i = 0; i < 3; i++) {
                    Party.levels[i] = in.readByte();
                    Party.expProgress[i] = in.readInt();
                }
            } else {
                // A new game uses slot 1 only when slot 0 is used and slot 1 is empty; otherwise
                // slot 0.
                saveSlotIndex = saveInfo[0][4] == -1 || saveInfo[1][4] != -1 ? 0 : 1;
            }
            Party.loadAllData();
            if (cont) {
                readSlot(in);
            } else {
                mapId = 1;
                // New games start on map 1 at (160, 208).
                Party.targetX = 160;
                Party.targetY = 208;
                Party.mode = 1;
            }
        } catch (Exception e) {
            // A failed load is printed and the game still loads effects, skills and the map with
            // whatever was read.
            e.printStackTrace();
        }
        Party.loadEffects("ef");
        Party.loadSkills("sk");
        loadMapScreen();
    }

    // ======== 地图 ========

    private static void updateMap() {
        // 屏幕内的精灵按 posY 排序绘制，靠下的盖住靠上的
        if (Region.instances == null || Region.instances.length != ImageLoader.spriteCount) {
            // Rebuilt when the sprite count changes; each Region carries its sprite's on-screen
            // flag and posY so sortActiveIndices can order drawing.
            Region.instances = new Region[ImageLoader.spriteCount];
            for (int i = 0; i < ImageLoader.spriteCount; i++) {
                Region.instances[i] = new Region();
            }
        }
        for (int i = 0; i < ImageLoader.spriteCount; i++) {
            Region.instances[i].active = ImageLoader.spriteList[i].onScreen;
            Region.instances[i].order = ImageLoader.spriteList[i].posY;
        }
        MathUtils.sortActiveIndices(ImageLoader.visibleIds);
        // An open dialog, list or popup takes the frame, and no script step or movement runs.
        if (msgShown || listItems != null || popupKind != 0) {
            updateModal();
            return;
        }
        if (HudRenderer.showingMessage || HudRenderer.showingDialog) {
            return;
        }
        if (backImage != null) {
            // 剧情图下移到位后，按键结束
            if (!scrollLocked) {
                // The picture slides 4 px a frame and stops at 135, after 34 frames.
                scrollOffset += 4;
                if (scrollOffset >= 135) {
                    scrollOffset = 135;
                    scrollLocked = true;
                }
            } else if (consumeKey(K_OK | K_TAP)) {
                ScriptRunner.textTimer = 0;
            }
        }
        ScriptRunner.updateCamera();
        ScriptRunner.updateShake();
        ScriptRunner.updateMove();
        ScriptRunner.updateGroupMove();
        ScriptRunner.isSpriteDone();
        ScriptRunner.isDialogDone();
        ScriptRunner.isEffectDone();
        ScriptRunner.updateSlots();
        if (screenId != 10) {
            ScriptRunner.updateText(); // 界面 10 由 KeyPad 调用
        }
        for (int i = 0; i < ScriptRunner.delays.length; i++) {
            // A running delay that reaches 0 hides the sprite in its slot, unless the slot id is
            // 0.
            if (ScriptRunner.delays[i] > 0 && --ScriptRunner.delays[i] == 0 && ScriptRunner.slotIds[i] != 0) {
                ImageLoader.spriteList[ScriptRunner.slotIds[i]].setActive(false);
            }
        }
        ScriptRunner.execute();
        // The player moves only on free-walk screen 10 with no fade and nothing open.
        if (screenId == 10 && fadeState == 0 && !msgShown && listItems == null && popupKind == 0
                && !HudRenderer.showingMessage) {
            updatePlayer();
        }
    }

    private static MapSprite leader() {
        // In hero mode the hero sprite, otherwise the sprite of the first party member.
        return useHeroMode ? ImageLoader.hero : ImageLoader.spriteList[Party.partyIdx[0]];
    }

    private static void updatePlayer() {
        // Keys are checked in order: left soft key menu, right soft key shop, then '0', '9', fire
        // and movement; each of the first four ends the frame.
        if (consumeKey(K_LSK)) {
            GameMenu.enterScreen(0);
            return;
        }
        if (consumeKey(K_RSK)) {
            enterScreen(1, true);
            return;
        }
        // Bit 1 is the '0' key.
        if (consumeKey(1)) {
            // 0 键：任务列表
            GameMenu.enterScreen(0);
            GameMenu.topIndex = 3;
            GameMenu.screenMode = 4;
            GameMenu.itemCursor = 0;
            return;
        }
        // Bit 512 is the '9' key.
        if (consumeKey(512)) {
            // 9 键：人剑合一
            if (useHeroMode) {
                Party.tryMove();
            } else {
                Party.beginMove();
            }
            return;
        }
        MapSprite leader = leader();
        if (consumeKey(K_FIRE)) {
            // 对话或开宝箱：与主角重叠的物件
            for (int i = 3; i < ImageLoader.spriteCount; i++) {
                // Sprites from index 3 onward are tested, and the first talk or chest overlap
                // wins.
                MapSprite s = ImageLoader.spriteList[i];
                int r = CollisionResolver.checkCollision(leader, s);
                if (r == 8) {
                    eventKey = s.getTag();
                    ScriptRunner.jumpOnChoice();
                    return;
                }
                if (r == 32) {
                    // The chest sprite's ID is the item, and marking it taken keeps it from coming
                    // back on reload.
                    gainItem(s.ID, 1);
                    setTaken(s.ID);
                    s.setActive(false);
                    return;
                }
            }
        }
        // The first held direction wins in the order up, down, left, right; hasFlag leaves the key
        // set, so holding it moves every frame.
        int dir = hasFlag(K_UP) ? 0 : hasFlag(K_DOWN) ? 1 : hasFlag(K_LEFT) ? 2 : hasFlag(K_RIGHT) ? 3 : -1;
        if (dir < 0) {
            if (leader.direction != -1) {
                Party.clearDirection(leader);
                // Actions 4 to 7 are the walking forms of 0 to 3, so stopping after walking left
                // (6) drops back to 2.
                if (!useHeroMode && leader.now_A >= 4) {
                    leader.setAction((byte) (leader.now_A - 4));
                }
            }
        } else if (CollisionResolver.canMove(leader)) {
            if (leader.direction != dir) {
                leader.direction = (byte) dir;
                if (!useHeroMode) {
                    leader.setAction((byte) (4 + dir));
                }
            }
            if (dir < 2) {
                leader.moveY(dir == 0 ? -STEP : STEP);
            } else {
                leader.moveX(dir == 2 ? -STEP : STEP);
            }
            CollisionResolver.moveSprite(leader, STEP);
            if (!useHeroMode) {
                // Followers shift only outside hero mode.
                Party.shiftFollowers();
            }
            TileMap.follow(leader);
        }
        // Enemies update only when no fade is running.
        if (fadeState == 0) {
            CollisionResolver.updateEnemies(leader);
        }
    }

    /** 地图物件事件：64 = 区域触发（自动），8/32 在按确定键时处理。 */
    public static void onSpriteEvent(int spriteIndex, int kind) {
        if (kind == 64 && screenId == 10) {
            ScriptRunner.jumpOnEvent(ImageLoader.spriteList[spriteIndex].targetY);
        }
    }

    /** 拾取物：获得 n 个该物品。 */
    public static void collectPickup(int n, MapSprite sprite) {
        gainItem(sprite.ID, n);
    }

    private static void paintMap(Graphics g) {
        TileMap.paint(g, TileMap.getScrollX(), TileMap.getScrollY());
        HudRenderer.renderAll(g);
        if (backImage != null) {
            HudRenderer.fillScreen(g, 0);
            g.drawImage(backImage, (360 - backImage.getWidth()) >> 1, scrollOffset, 20);
        }
        if (msgShown) {
            if (dlgStep < 4) {
                dlgStep++;
            }
            // The box grows 40 px a frame to 160 px; lines are drawn only once it is full, at most
            // 6 of them.
            int h = dlgStep * 40;
            HudRenderer.drawFrame(g, 8, 630 - h, 344, h, 0);
            for (int i = 0; dlgStep == 4 && i < msgLines.length && i < 6; i++) {
                HudRenderer.drawText(g, msgLines[i], 22, 484 + i * GameText.lineHeight, 20, 16777215);
            }
        }
        if (listItems != null) {
            HudRenderer.drawFrame(g, 60, 232, 240, listItems.length * 44 + 16, 0);
            for (int i = 0; i < listItems.length; i++) {
                if (i == cursorIndex) {
                    HudRenderer.fillRectColor(g, 70, 240 + i * 44, 220, 40, 4212864);
                }
                HudRenderer.drawText(g, listItems[i], 180, 248 + i * 44, 17, 16777215);
            }
        }
        paintPopup(g);
    }

    // ======== 剧本弹窗 ========

    private static void updateModal() {
        if (msgShown) {
            // Any key or valid touch dismisses the box, but only once it has fully opened.
            if (dlgStep >= 4 && (isAnyKeyPressed() || KeyPad.isTouchValid())) {
                resetKeys();
                msgShown = false;
                resumeScript();
            }
        } else if (listItems != null) {
            int n = listItems.length;
            int row = tappedRow(240, 44, n);
            if (row >= 0) {
                cursorIndex = row;
            }
            if (consumeKey(K_UP)) {
                cursorIndex = (cursorIndex + n - 1) % n;
            } else if (consumeKey(K_DOWN)) {
                cursorIndex = (cursorIndex + 1) % n;
            } else if (row >= 0 | consumeKey(K_OK)) {
                // Confirming a choice advances the script directly, with cursorIndex still holding
                // the chosen row.
                resetKeys();
                listItems = null;
                ScriptRunner.advance();
            }
        } else if (isPopupDone() && (isAnyKeyPressed() || KeyPad.isTouchValid())) {
            resetKeys();
            popupKind = 0;
            resumeScript();
        }
    }

    private static void resumeScript() {
        // The script advances only if it was waiting on this box.
        if (scriptWaiting) {
            scriptWaiting = false;
            ScriptRunner.advance();
        }
    }

    /** 剧本对话框，按键后继续剧本。 */
    public static void showMessage(String text, int style) {
        // 按字宽折行，每行不超过 316 像素
        java.util.Vector lines = new java.util.Vector();
        // A line breaks when one more character would make it wider than 316 px, and the end of
        // the text flushes the rest; empty text gives no lines.
        int start = 0;
        for (int i = 1; i <= text.length(); i++) {
            if (i == text.length() || GameText.font.stringWidth(text.substring(start, i + 1)) > 316) {
                lines.addElement(text.substring(start, i));
                start = i;
            }
        }
        msgLines = new String[lines.size()];
        lines.copyInto(msgLines);
        dlgStep = 0;
        msgShown = true;
        resetKeys();
    }

    public static void setListItems(String[] items) {
        listItems = items;
        cursorIndex = 0;
        resetKeys();
    }

    /**
     * Shared notice box for events, rewards and quests; paintPopup opens it over four frames.
     */
    private static void popup(String title, String text) {
        popupTitle = title;
        popupText = text;
        popupKind = 1;
        popupStep = 0;
    }

    /** 上层事件（剧本 op 5 子类 0）：三个参数的含义不明，原样显示 */
    public static void showEventNotice(int a, int b, int c) {
        popup("事件", a + " " + b + " " + c);
    }

    /** 剧本战斗的敌人编号（op 51、op 5 子类 5），并提示强敌出现 */
    public static void setBattleEnemies(int a, int b, int c) {
        OptionsMenu.activeUnitIds[0] = (byte) a;
        OptionsMenu.activeUnitIds[1] = (byte) b;
        OptionsMenu.activeUnitIds[2] = (byte) c;
        popup("战斗", "强敌出现！");
    }

    /** 获得金钱 */
    public static void gainMoney(int amount) {
        Party.addPoints(amount);
        popup("获得金钱", "" + amount);
    }

    /** 获得物品 */
    public static void gainItem(int id, int count) {
        if (id < 0) {
            // A negative id is read as unsigned: -56 & 0xFF = 200.
            id &= 0xFF; // 剧本中的物品编号为有符号字节
        }
        Party.addToStack(id, count, Party.itemSlots, 96);
        Party.compactSlots();
        popup("获得物品", id + " x" + count);
    }

    /** 获得经验（升级由 Party.addExp 完成） */
    public static void gainExp(int member, int exp) {
        Party.addExp(member, exp);
        popup(Party.namesA[member], "获得经验 " + exp);
    }

    /** 升级提示（仅显示） */
    public static void showLevelUp(int member, int level) {
        popup(Party.namesA[member], "升级！");
    }

    public static boolean isPopupDone() {
        return popupKind == 0 || popupStep >= 4;
    }

    public static void paintPopup(Graphics g) {
        if (popupKind != 1) {
            return;
        }
        if (popupStep < 4) {
            popupStep++;
        }
        // Grows 24 px a frame around y 320; fully open it spans y 272 to 368.
        HudRenderer.drawFrame(g, 60, 320 - popupStep * 12, 240, popupStep * 24, 0);
        if (popupStep == 4) {
            HudRenderer.drawText(g, popupTitle, 180, 282, 17, 16776960);
            HudRenderer.drawText(g, popupText, 180, 318, 17, 16777215);
        }
    }

    /** 任务状态：0 接受（存 1），1 完成（存 -1），显示提示后继续剧本 */
    public static void setQuestState(int idx, int value) {
        // Value 0 stores 1; any other value stores -1.
        slotFlags[idx] = (byte) (value == 0 ? 1 : -1);
        popup("任务", value == 0 ? "接受任务" : "完成任务");
    }

    public static void setSlotFlag(int idx, int value) {
        slotFlags[idx] = (byte) value;
    }

    /**
     * Returns slotFlags.length when every slot is used.
     */
    public static int firstUnusedSlot() {
        int i = 0;
        while (i < slotFlags.length && slotFlags[i] != 0) {
            i++;
        }
        return i;
    }

    public static int countUsedSlots() {
        int n = 0;
        for (int i = 0; i < slotFlags.length; i++) {
            if (slotFlags[i] != 0) {
                n++;
            }
        }
        return n;
    }

    /** 任务列表第 row 行的提示 */
    public static void showHint(int row) {
        for (int i = 0; i < slotFlags.length; i++) {
            // Row counts used slots only, so row 0 is the first non-zero slot; its hint comes from
            // stringTableA at the slot index, or is empty when the table is missing or too short.
            if (slotFlags[i] != 0 && row-- == 0) {
                String[] t = ScriptRunner.stringTableA;
                HudRenderer.showMessagePair("任务提示", 0, t != null && i < t.length ? t[i] : "", 0);
                return;
            }
        }
    }

    // ======== 位集 ========

    private static boolean bit(long[] bits, int n) {
        // For n = 70: word 1, bit 6.
        return (bits[n >> 6] & (1L << (n & 63))) != 0;
    }

    private static void setBit(long[] bits, int n, boolean on) {
        if (on) {
            bits[n >> 6] |= 1L << (n & 63);
        } else {
            bits[n >> 6] &= ~(1L << (n & 63));
        }
    }

    /**
     * The shift takes n modulo 64, so only 0 to 63 address distinct bits.
     */
    public static void setSpecialBit(int n) {
        specialBits |= 1L << n;
    }

    public static void clearSpecialBit(int n) {
        specialBits &= ~(1L << n);
    }

    public static boolean isSpecialFlagSet(int n) {
        return (specialBits & (1L << n)) != 0;
    }

    public static void setLockedBit(int n) {
        setBit(lockedBits, n, true);
    }

    public static void clearLockedBit(int n) {
        setBit(lockedBits, n, false);
    }

    public static boolean isLockedBitClear(int id) {
        return !bit(lockedBits, id);
    }

    public static void setEventFlag(int n) {
        setBit(eventBits, n, true);
    }

    public static void clearEventFlag(int n) {
        setBit(eventBits, n, false);
    }

    // 拾取物由 setTaken 记录，重新载入地图时不再出现
    public static boolean isPickupTaken(int id) {
        // Reads the same bits as isTaken.
        return bit(takenBits, id);
    }

    public static void setTaken(int id) {
        setBit(takenBits, id, true);
    }

    public static boolean isTaken(int id) {
        return bit(takenBits, id);
    }

    // ======== 商店入口（界面 1） ========

    private static void updateShop() {
        // Rows at y 278 and 318, 40 px apart, match the buy and sell labels.
        int row = tappedRow(278, 40, 2);
        if (row >= 0) {
            shopCursor = row;
        }
        if (consumeKey(K_UP | K_DOWN)) {
            // Two entries, so up and down both toggle between 0 and 1.
            shopCursor ^= 1;
        } else if (row >= 0 | consumeKey(K_OK)) {
            // subMenuIndex 1 buys and 2 sells, indexing subMenuIds.
            subMenuIndex = 1 + shopCursor;
            shopOpen = true;
            OptionsMenu.lastAction = 15;
            GameMenu.enterScreen(1);
        } else if (consumeKey(K_RSK)) {
            OptionsMenu.lastAction = -1;
            // Goes straight back to the map without a fade.
            screenId = 10;
        }
    }

    // ======== 计费 ========

    public void setPayResult(int result) {
        payResult = result;
    }

    /** 剧本权限：已购买时为真，否则打开购买界面并暂停剧本。 */
    public static boolean checkPermission(int id) {
        // Permission id is bit id of paidBits: id 3 tests mask 8.
        if ((paidBits & (1L << id)) != 0) {
            return true;
        }
        permId = id;
        enterScreen(-3, true);
        return false;
    }

    private void updatePay() {
        // Two phases: step 0 builds and shows the pay canvas once, step 1 waits for setPayResult
        // and then applies the outcome.
        if (payStep == 0) {
            payStep = 1;
            payResult = -1;
            int id = screenId;
            PayCanvas pc = new PayCanvas(Midlet.instance, this, "player", "0000", "0000", "pay", 360, 640, false);
            // The second configure argument is 20 + permId for permissions and the negated screen
            // id otherwise, for example 6 for screen -6; the label is picked by id the same way.
            pc.configure(false, id == -3 ? 20 + permId : -id, id == -2 ? "复活" : id == -7 ? "杀" : id == -6 ? "金钱"
                    : id == -12 ? "星辰原力" : "开启剧情", "", 4, 0, 0, '#', "0001", "0001", false, "");
            Display.getInstance(null).show(pc);
            return;
        }
        // -1 means the pay canvas has not reported yet.
        if (payResult < 0) {
            return;
        }
        // 只有付费成功才给予购买内容
        boolean paid = payResult == 1;
        // Reset before the rewards, so the next payment starts from step 0.
        payStep = 0;
        payResult = -1;
        // Each id grants its reward only when paid; for -3 a purchase calls skipOne and a refusal
        // calls advance.
        switch (screenId) {
            case -2:
                if (paid) {
                    battle.exitScreen();
                    battle.setPhase(-1);
                }
                break;
            case -7:
                if (paid) {
                    battle.resetToMenu(OptionsMenu.activeUnit);
                }
                break;
            case -6:
                if (paid) {
                    Party.addPoints(10000);
                }
                break;
            case -12:
                if (paid) {
                    GameMenu.money += 100;
                }
                break;
            case -3:
                if (paid) {
                    paidBits |= 1L << permId;
                    saveAuxData();
                    ScriptRunner.skipOne();
                } else {
                    ScriptRunner.advance();
                }
                break;
        }
        // Back to the screen remembered by enterScreen.
        screenId = payReturn;
        resetKeys();
    }

    // ======== 存档 ========

    private static byte[] readRecord(int id) throws Exception {
        // The store is closed in finally even when reading fails.
        RecordStore rs = RecordStore.openStore("save", true);
        try {
            return rs.getRecord(id);
        } finally {
            rs.close();
        }
    }

    private static void writeRecord(int id, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openStore("save", true);
        // Pads with empty records until the id exists: in a new store whose next id is 1, writing
        // id 3 adds records 1, 2 and 3, then sets 3.
        while (rs.getNextRecordId() <= id) {
            rs.addRecord(new byte[0], 0, 0);
        }
        rs.setRecord(id, data, 0, data.length);
        rs.close();
    }

    /** 非存档位数据：存档摘要、音量、已购买内容 */
    public static void saveAuxData() {
        // Layout: last slot byte, 10 ints of slot summaries, volume byte, paidBits long,
        // swordGuardOn boolean; loadAuxData reads the same order.
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(bo);
            o.writeByte(lastSlot);
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 5; j++) {
                    o.writeInt(saveInfo[i][j]);
                }
            }
            o.writeByte(ImageLoader.volume);
            o.writeLong(paidBits);
            o.writeBoolean(swordGuardOn);
            writeRecord(1, bo.toByteArray());
        } catch (Exception e) {
        }
    }

    /**
     * A missing or short record leaves the defaults, including both slots empty; fields read
     * before the failure keep their new values.
     */
    private static void loadAuxData() {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(readRecord(1)));
            lastSlot = in.readByte();
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 5; j++) {
                    saveInfo[i][j] = in.readInt();
                }
            }
            ImageLoader.volume = in.readByte();
            paidBits = in.readLong();
            swordGuardOn = in.readBoolean();
        } catch (Exception e) {
        }
    }

    /** 保存到 saveSlotIndex 号存档位 */
    public static boolean saveSlot(String s) {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(bo);
            // The slot opens with three level and experience pairs, which startGame reads before
            // Party.loadAllData.
            for (int i = 0; i < 3; i++) {
                o.writeByte(Party.levels[i]);
                o.writeInt(Party.expProgress[i]);
            }
            MapSprite leader = leader();
            o.writeByte(mapId);
            o.writeShort(leader.posX);
            o.writeShort(leader.posY);
            // Walking actions are stored as their standing form, so a reload starts still.
            o.writeByte(useHeroMode || leader.now_A < 4 ? leader.now_A : leader.now_A - 4);
            o.writeBoolean(useHeroMode);
            // Length-prefixed so readSlot can size the array.
            o.writeShort(slotFlags.length);
            o.write(slotFlags);
            o.writeLong(specialBits);
            long[][] bits = {eventBits, takenBits, lockedBits};
            // 60 longs: eventBits, then takenBits, then lockedBits; i / 20 picks the array and i %
            // 20 the word.
            for (int i = 0; i < 60; i++) {
                o.writeLong(bits[i / 20][i % 20]);
            }
            o.writeShort(GameMenu.money);
            short[][] bonus = {GameMenu.luckBonus, GameMenu.agilityBonus, GameMenu.attackBonus, GameMenu.defenseBonus,
                    GameMenu.hpBonus, GameMenu.mpBonus};
            writeTable(o, bonus);
            writeTable(o, Party.itemSlots);
            o.write(Party.partyIdx);
            o.writeByte(Party.partyCount);
            o.writeInt(Party.getPoints());
            for (int i = 0; i < 3; i++) {
                o.writeShort(Party.currentStats[i][2]);
                o.writeShort(Party.currentStats[i][3]);
            }
            writeTable(o, Party.skillSlots);
            writeTable(o, Party.effectSlots);
            o.writeShort(ScriptRunner.waitThreshold);
            o.writeBoolean(GameMenu.summonUnlocked);
            writeRecord(2 + saveSlotIndex, bo.toByteArray());
            // The summary is updated only after the record was written.
            saveInfo[saveSlotIndex] = new int[]{Party.levels[0], mapId, Party.partyCount, Party.getPoints(), 1};
            lastSlot = saveSlotIndex;
            hasSave = true;
            saveAuxData();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // 读取存档位中 Party.loadAllData 之后才能恢复的部分
    private static void readSlot(DataInputStream in) throws IOException {
        // Reads fields in exactly the order saveSlot writes them after the levels and experience.
        mapId = in.readByte();
        Party.targetX = in.readShort();
        Party.targetY = in.readShort();
        Party.mode = in.readByte();
        useHeroMode = in.readBoolean();
        slotFlags = new byte[in.readShort()];
        in.readFully(slotFlags);
        specialBits = in.readLong();
        // New arrays are assigned, so bits from an earlier session are not merged in.
        long[][] bits = {eventBits = new long[20], takenBits = new long[20], lockedBits = new long[20]};
        for (int i = 0; i < 60; i++) {
            bits[i / 20][i % 20] = in.readLong();
        }
        GameMenu.money = in.readShort();
        short[][] bonus = readTable(in);
        // Only the first 3 entries of each saved bonus row are copied into the existing arrays.
        System.arraycopy(bonus[0], 0, GameMenu.luckBonus, 0, 3);
        System.arraycopy(bonus[1], 0, GameMenu.agilityBonus, 0, 3);
        System.arraycopy(bonus[2], 0, GameMenu.attackBonus, 0, 3);
        System.arraycopy(bonus[3], 0, GameMenu.defenseBonus, 0, 3);
        System.arraycopy(bonus[4], 0, GameMenu.hpBonus, 0, 3);
        System.arraycopy(bonus[5], 0, GameMenu.mpBonus, 0, 3);
        Party.itemSlots = readTable(in);
        in.readFully(Party.partyIdx);
        Party.partyCount = in.readByte();
        Party.setPoints(in.readInt());
        // HP and MP are read here but set only after recalcStats runs for each member, so the
        // saved values are the ones kept.
        short[] hpmp = new short[6];
        for (int i = 0; i < 6; i++) {
            hpmp[i] = in.readShort();
        }
        Party.skillSlots = readTable(in);
        Party.effectSlots = readTable(in);
        ScriptRunner.waitThreshold = in.readShort();
        GameMenu.summonUnlocked = in.readBoolean();
        for (int i = 0; i < 3; i++) {
            Party.recalcStats(i);
            Party.currentStats[i][2] = hpmp[i * 2];
            Party.currentStats[i][3] = hpmp[i * 2 + 1];
        }
    }

    /**
     * Format: short row count, then each row's short length and values; readTable reverses it.
     */
    private static void writeTable(DataOutputStream o, short[][] t) throws IOException {
        o.writeShort(t.length);
        for (int i = 0; i < t.length; i++) {
            o.writeShort(t[i].length);
            for (int j = 0; j < t[i].length; j++) {
                o.writeShort(t[i][j]);
            }
        }
    }

    private static short[][] readTable(DataInputStream in) throws IOException {
        short[][] t = new short[in.readShort()][];
        for (int i = 0; i < t.length; i++) {
            t[i] = new short[in.readShort()];
            for (int j = 0; j < t[i].length; j++) {
                t[i][j] = in.readShort();
            }
        }
        return t;
    }
}
