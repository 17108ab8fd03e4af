/*
 * Plays the game end to end through the launcher Activity with key events and touches, each test
 * starting from a fresh launch at the settled title with both save slots empty. Helpers wrap
 * Launch: press sends a key and runs two frames, holdUntil and touchUntil keep a key or finger
 * down until a condition holds, and waitFor fails after 300 frames. The route helpers newGame,
 * meetTheEnemy and toTheGuardian chain these steps, so later tests rely on their coordinates and
 * move order. The last two tests call GameMain's key and bit-set methods directly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * GameMain's jobs (issues 5 and 6), played through the launcher Activity with keys and taps, and the
 * input and bit-set rules they rest on.
 */
@RunWith(AppTestRunner.class)
public class GameMainTest {
    /**
     * Android key names without KEYCODE_, as Launch.key expects them; LSK and RSK are the two soft
     * keys.
     */
    static final String UP = "DPAD_UP", DOWN = "DPAD_DOWN", LEFT = "DPAD_LEFT", RIGHT = "DPAD_RIGHT",
            FIRE = "DPAD_CENTER", LSK = "SOFT_LEFT", RSK = "SOFT_RIGHT";

    @Before
    public void startApp() {
        // The static save data and paidBits are reset before each launch, so no test continues
        // from another test's save; the -1 in each slot's fifth entry is the value the save test
        // watches change.
        GameMain.saveInfo = new int[][]{{0, 0, 0, 0, -1}, {0, 0, 0, 0, -1}};
        GameMain.paidBits = 0;
        Launch.start();
        // Keys are sent only once the title screen, 13, has finished its fade, so every test
        // starts from the same state.
        waitFor("title", () -> GameMain.screenId == 13 && GameMain.fadeAlpha == 0);
    }

    @After
    public void stopApp() {
        Launch.stop();
    }

    static void waitFor(String what, BooleanSupplier done) {
        // The message is built before Launch.until runs, so it reports the screen as it was when
        // the wait began; leader() is read only on screen 10, the map screen.
        assertTrue("waiting for " + what + ", screen " + GameMain.screenId + (GameMain.screenId == 10
                ? " at " + leader().posX + "," + leader().posY : ""), Launch.until(done, 300));
    }

    static void press(String key) {
        // Launch.key sends down and up with one frame between them, and the two extra frames let
        // the game act on the press before the next step.
        Launch.key(key);
        Launch.frames(2);
    }

    /** Presses a key until the condition holds. */
    static void pressUntil(String key, BooleanSupplier done) {
        // Sends at most 300 presses of about three frames each, and checks the condition before
        // each press so that none is sent once it holds.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            press(key);
        }
        assertTrue("pressing " + key + ", screen " + GameMain.screenId, done.getAsBoolean());
    }

    /** Holds a key down until the condition holds. */
    static void holdUntil(String key, BooleanSupplier done) {
        // Only the down event is sent, so the key counts as held while waitFor runs frames; the
        // release follows, with one frame for the game to see it.
        Launch.key(key, KeyEvent.ACTION_DOWN);
        waitFor("walking " + key, done);
        Launch.key(key, KeyEvent.ACTION_UP);
        Launch.frames(1);
    }

    /** Holds a finger on the screen at (x, y) until the condition holds. */
    static void touchUntil(int x, int y, BooleanSupplier done) {
        Launch.touch(x, y, MotionEvent.ACTION_DOWN);
        waitFor("touch", done);
        Launch.touch(x, y, MotionEvent.ACTION_UP);
        Launch.frames(1);
    }

    static MapSprite leader() {
        // partyIdx[0] gives the sprite index of the first party member, whose position the walking
        // steps track.
        return ImageLoader.spriteList[Party.partyIdx[0]];
    }

    static int count(int item) {
        // Each slot holds an item id at 0 and its count at 1, and the first slot with the id gives
        // the answer; for example a slot {200, 3, ...} makes count(200) 3, and no such slot gives
        // 0.
        for (short[] slot : Party.itemSlots) {
            if (slot[0] == item) {
                return slot[1];
            }
        }
        return 0;
    }

    static int totalItems() {
        int n = 0;
        for (short[] slot : Party.itemSlots) {
            // Id -1 marks an empty slot, whose count is skipped.
            n += slot[0] == -1 ? 0 : slot[1];
        }
        return n;
    }

    /** New game from the title: the opening line shows, then the party stands on map 1. */
    static void newGame() {
        // FIRE on the title starts a new game; five frames pass after the opening line before the
        // second FIRE closes it.
        press(FIRE);
        waitFor("opening dialogue", () -> GameMain.msgShown);
        Launch.frames(5);
        press(FIRE);
        waitFor("free roam", () -> GameMain.screenId == 10 && GameMain.fadeAlpha == 0);
    }

    @Test
    public void titleHelpAndAboutPageThroughAndExitEndsTheApp() {
        // DOWN then FIRE opens the help text, whose lines are GameText.introLines.
        press(DOWN);
        press(FIRE);
        assertSame(GameText.introLines, GameMain.textLines);
        // 29 help lines: four more pages, then the fifth press returns to the menu
        for (int i = 0; i < 5; i++) {
            press(DOWN);
        }
        // One entry further down opens the about text.
        press(DOWN);
        press(FIRE);
        assertSame(GameText.infoLines, GameMain.textLines);
        // RSK leaves the about page, and the entry below it ends the app, which shows as the
        // Activity finishing.
        press(RSK);
        press(DOWN);
        press(FIRE);
        waitFor("exit", () -> Launch.controller.get().isFinishing());
    }

    @Test
    public void newGameReachesTheFirstMapWithItsOpeningDialogueAndChoice() {
        press(FIRE);
        waitFor("opening dialogue", () -> GameMain.msgShown);
        // A new game opens on map 1 at screen 9, with the opening line as the last script text.
        assertEquals(1, GameMain.mapId);
        assertEquals(9, GameMain.screenId);
        assertEquals("Welcome, traveller. Press 5 to talk.", ScriptRunner.lastText);
        Launch.frames(5);
        press(FIRE);
        waitFor("free roam", () -> GameMain.screenId == 10);
        // After the opening choice the leader stands at 160,208, slot flag 0 is 2 and the party
        // holds three of item 200.
        assertEquals(160, leader().posX);
        assertEquals(208, leader().posY);
        assertEquals(2, GameMain.slotFlags[0]);
        assertEquals(3, count(200));
        // sprites on screen are drawn top to bottom (the leader at y 208 after the NPC at y 112)
        int y = Integer.MIN_VALUE;
        for (int id : ImageLoader.visibleIds) {
            MapSprite s = ImageLoader.spriteList[id];
            // Off-screen sprites are skipped and do not move the running minimum y.
            assertTrue("sprite " + id, !s.onScreen || s.posY >= y);
            y = s.onScreen ? s.posY : y;
        }
        // key 9: hero mode on and off; key 0: the quest list
        press("9");
        assertTrue(GameMain.useHeroMode);
        press("9");
        assertFalse(GameMain.useHeroMode);
        press("0");
        waitFor("quest list", () -> GameMain.screenId == 11 && GameMenu.screenMode == 4);
        // RSK is repeated, since closing the quest list may take more than one press.
        pressUntil(RSK, () -> GameMain.screenId == 10);
    }

    @Test
    public void thePartyWalksTalksOpensTheChestTakesThePickupAndLeavesByTheExit() {
        newGame();
        // Sprite indexes 3, 4 and 5 on map 1 are used below as the NPC, the chest and the pickup.
        MapSprite npc = ImageLoader.spriteList[3], chest = ImageLoader.spriteList[4], pickup = ImageLoader.spriteList[5];
        // d-pad, clear of the roaming enemy on the left: right, up to the NPC's row, then left until the NPC
        // stops the party
        holdUntil(RIGHT, () -> leader().posX >= 224);
        holdUntil(UP, () -> leader().posY <= npc.posY);
        holdUntil(LEFT, () -> CollisionResolver.checkCollision(leader(), npc) == 8);
        // talk: the line, the choice (first item), the quest notice
        pressUntil(FIRE, () -> GameMain.slotFlags[1] == 1);
        Launch.frames(3);
        press(FIRE);
        // on-screen keypad: right to the chest, which gives its item
        int potions = count(201);
        // Point 258,511 is the keypad button that walks right; the touch is held until the
        // leader's body is within one pixel of the chest's body.
        touchUntil(258, 511, () -> leader().getBodyRight() >= chest.getBodyLeft() - 1);
        press(FIRE);
        // The chest adds one item 201 and is then inactive.
        waitFor("chest item", () -> count(201) == potions + 1);
        assertFalse(chest.isActive());
        Launch.frames(3);
        press(FIRE);
        // the right wall stops the party (a key held as the start command holds it)
        Launch.input(RIGHT + "*30");
        // The leader must end right of x 270 with its body still left of 304, which shows the wall
        // stopped the thirty held frames.
        assertTrue("x " + leader().posX, leader().posX > 270 && leader().getBodyRight() < 304);
        // down onto the pickup
        int herbs = count(200);
        // Walks left to within six pixels of the pickup's x, then down until the count of item 200
        // rises.
        holdUntil(LEFT, () -> leader().posX <= pickup.posX + 6);
        holdUntil(DOWN, () -> count(200) > herbs);
        assertFalse(pickup.isActive());
        Launch.frames(3);
        press(FIRE);
        // back up and out through the exit in the top wall
        holdUntil(UP, () -> leader().posY <= npc.posY - 16);
        // At x 164 or less the party lines up with the exit; holding UP then changes mapId to 2,
        // and the wait covers the loaded tile map and the finished fade.
        holdUntil(LEFT, () -> leader().posX <= 164);
        holdUntil(UP, () -> GameMain.mapId == 2);
        waitFor("map 2", () -> TileMap.mapId == 2 && GameMain.fadeAlpha == 0);
    }

    /** Walks from the start into the roaming enemy on map 1. */
    static void meetTheEnemy() {
        // Sprite 6 is the roaming enemy; both holds stop as soon as the screen leaves 10, since
        // the enemy may be met on the way up.
        holdUntil(UP, () -> GameMain.screenId != 10 || leader().posY <= ImageLoader.spriteList[6].posY);
        holdUntil(LEFT, () -> GameMain.screenId != 10);
        // Screen 8 is the battle, entered once its fade has ended.
        waitFor("battle", () -> GameMain.screenId == 8 && GameMain.fadeAlpha == 0);
    }

    @Test
    public void aRandomBattleIsWonWithExperienceAndMoneyAndTheMapReturns() {
        newGame();
        // Either a higher level or more experience counts as a gain, so the check holds whether or
        // not the win raises the level.
        int exp = Party.expProgress[0], level = Party.levels[0], money = Party.getPoints();
        meetTheEnemy();
        assertFalse(GameMain.scriptedBattle);
        // FIRE repeats through the fight until the map screen returns.
        pressUntil(FIRE, () -> GameMain.screenId == 10);
        assertTrue(Party.levels[0] > level || Party.expProgress[0] > exp);
        assertTrue(Party.getPoints() > money);
    }

    @Test
    public void fleeingEndsTheBattle() {
        newGame();
        int exp = Party.expProgress[0], level = Party.levels[0];
        meetTheEnemy();
        // DOWN puts the command cursor on "flee" (FIRE first opens the commands, only on the ally's
        // turn, and half of the flights fail, so it can take many tries)
        for (int i = 0; i < 300 && GameMain.screenId == 8; i++) {
            press(DOWN);
            press(FIRE);
        }
        waitFor("fled", () -> GameMain.screenId == 10);
        // A successful flight leaves experience and level as they were.
        assertEquals(exp, Party.expProgress[0]);
        assertEquals(level, Party.levels[0]);
    }

    @Test
    public void theGameIsSavedAndContinueReturnsToTheSavedPlaceWithTheSameParty() {
        newGame();
        holdUntil(RIGHT, () -> leader().posX >= 224);
        // Position, herb count and money are read before saving so they can be compared after
        // continuing.
        int x = leader().posX, y = leader().posY, herbs = count(200), money = Party.getPoints();
        // menu, system page, save
        press(LSK);
        waitFor("menu", () -> GameMain.screenId == 11);
        // Top index 4 is the system page, and FIRE repeats until slot 0's fifth entry leaves -1,
        // which shows the game was saved.
        pressUntil(RIGHT, () -> GameMenu.topIndex == 4);
        pressUntil(FIRE, () -> GameMain.saveInfo[0][4] != -1);
        pressUntil(RSK, () -> GameMain.screenId == 10);
        // play on, then start the app again
        holdUntil(UP, () -> leader().posY <= ImageLoader.spriteList[4].posY + 12);
        Launch.stop();
        // Save data, paidBits and the item bag are reset as at a fresh start, so what appears
        // after continuing must come from the stored save.
        GameMain.saveInfo = new int[][]{{0, 0, 0, 0, -1}, {0, 0, 0, 0, -1}};
        GameMain.paidBits = 0;
        Party.itemSlots = new short[96][19];
        Launch.start();
        waitFor("title", () -> GameMain.screenId == 13 && GameMain.fadeAlpha == 0);
        // With a save present, DOWN then FIRE on the title continues it.
        press(DOWN);
        press(FIRE);
        waitFor("continued", () -> GameMain.screenId == 10 && GameMain.fadeAlpha == 0);
        assertEquals(1, GameMain.mapId);
        assertEquals(x, leader().posX);
        assertEquals(y, leader().posY);
        assertEquals(herbs, count(200));
        assertEquals(money, Party.getPoints());
        assertEquals(2, GameMain.slotFlags[0]);
        assertEquals(0, Party.partyIdx[0]);
    }

    @Test
    public void aLostBattleOffersTheReviveAndWithoutPaymentTheTitleFollows() {
        newGame();
        // Stat 2 of member 0 is set to 1 before the fight and is expected to be 0 after the loss.
        Party.currentStats[0][2] = 1;
        meetTheEnemy();
        // Screen -2 follows the lost battle, and then the revive offer replaces the game's
        // display.
        pressUntil(FIRE, () -> GameMain.screenId == -2);
        // PayCanvas is shown and the game paints nothing meanwhile; the billing stand-in refuses
        waitFor("PayCanvas", () -> Midlet.loop.display == null);
        // LSK, ten frames, then RSK answer the purchase screen; with the purchase refused the
        // title comes next.
        press(LSK);
        Launch.frames(10);
        press(RSK);
        waitFor("title", () -> GameMain.screenId == 13);
        assertEquals(0, Party.currentStats[0][2]);
    }

    /** From a new game through map 1's exit to map 2, past its arrival picture and line, up to the guardian. */
    static MapSprite toTheGuardian() {
        newGame();
        holdUntil(RIGHT, () -> leader().posX >= 224);
        // At y 96 or less the party is level with map 1's exit, the same route the walking test
        // takes.
        holdUntil(UP, () -> leader().posY <= 96);
        holdUntil(LEFT, () -> leader().posX <= 164);
        holdUntil(UP, () -> GameMain.mapId == 2);
        // Map 2 opens with a picture in backImage; FIRE repeats until the picture is gone, slot
        // flag 2 is 2 and the map screen is back.
        waitFor("picture", () -> GameMain.backImage != null);
        pressUntil(FIRE, () -> GameMain.backImage == null && GameMain.slotFlags[2] == 2 && GameMain.screenId == 10);
        MapSprite guardian = ImageLoader.spriteList[3];
        // up to the guardian's row first, clear of map 2's roaming enemy, then across to the guardian
        holdUntil(UP, () -> leader().posY <= guardian.posY + 8);
        // The direction depends on which side of the guardian the leader stands after walking up.
        holdUntil(leader().posX > guardian.posX ? LEFT : RIGHT, () -> CollisionResolver.checkCollision(leader(), guardian) == 8);
        return guardian;
    }

    @Test
    public void aRefusedPurchaseLeavesTheGuardiansGateClosedAndPlayGoesOn() {
        toTheGuardian();
        // Talking to the guardian opens the purchase screen, which clears the game's display.
        pressUntil(FIRE, () -> Midlet.loop.display == null);
        press(LSK);
        Launch.frames(10);
        press(RSK);
        waitFor("back in the game", () -> Midlet.loop.display != null);
        // Back in the game, the line shown after the refusal is closed, and slot flag 3 stays 0.
        pressUntil(FIRE, () -> GameMain.msgShown);
        press(FIRE);
        Launch.frames(5);
        assertEquals(10, GameMain.screenId);
        assertEquals(0, GameMain.slotFlags[3]);
    }

    @Test
    public void aPaidPurchaseOpensTheScriptedBattleWhichIsWon() {
        // Makes the SMS transport accept the purchase; the finally block turns this off again, so
        // a failed step cannot leave later tests paying.
        org.briviro.plugin.device.SmsTransport.setAccepting(true);
        try {
            toTheGuardian();
            pressUntil(FIRE, () -> Midlet.loop.display == null);
            // LSK confirms until the game's display returns.
            pressUntil(LSK, () -> Midlet.loop.display != null);
        } finally {
            org.briviro.plugin.device.SmsTransport.setAccepting(false);
        }
        int items = totalItems();
        int exp = Party.expProgress[0], level = Party.levels[0], money = Party.getPoints();
        // the line, then the enemy notice [51] holds the script until a key
        pressUntil(FIRE, () -> GameMain.scriptWaiting && !GameMain.msgShown);
        Launch.frames(10);
        assertEquals(10, GameMain.screenId);
        // Ten frames later the script still waits and the popup is done on map screen 10, so the
        // next FIRE starts the battle.
        assertTrue(GameMain.scriptWaiting && GameMain.isPopupDone());
        pressUntil(FIRE, () -> GameMain.screenId == 8);
        // Unlike a random battle this one has scriptedBattle set; winning it sets slot flag 3 to 2
        // and adds items as well as experience and money.
        assertTrue(GameMain.scriptedBattle);
        pressUntil(FIRE, () -> GameMain.slotFlags[3] == 2);
        assertTrue(Party.levels[0] > level || Party.expProgress[0] > exp);
        assertTrue(Party.getPoints() > money);
        assertTrue(totalItems() > items);
        assertEquals(2, GameMain.mapId);
    }

    @Test
    public void theMenuOpensOnEachPageAndItemsAreUsed() {
        newGame();
        press(LSK);
        waitFor("menu", () -> GameMain.screenId == 11);
        // For pages 0 to 4, RIGHT selects the page, FIRE opens it as screenMode page+1 and RSK
        // returns to mode 0.
        for (int page = 0; page < 5; page++) {
            final int p = page;
            pressUntil(RIGHT, () -> GameMenu.topIndex == p);
            pressUntil(FIRE, () -> GameMenu.screenMode == p + 1);
            pressUntil(RSK, () -> GameMenu.screenMode == 0);
        }
        int herbs = count(200);
        // FIRE on page 2 uses an item 200, which lowers its count.
        pressUntil(RIGHT, () -> GameMenu.topIndex == 2);
        pressUntil(FIRE, () -> count(200) < herbs);
        pressUntil(RSK, () -> GameMain.screenId == 10);
        // the experience item (203, +20) alone in the bag
        Party.itemSlots = new short[96][19];
        for (short[] slot : Party.itemSlots) {
            slot[0] = -1;
        }
        Party.addToStack(203, 1, Party.itemSlots, 96);
        int exp = Party.expProgress[0];
        press(LSK);
        waitFor("menu", () -> GameMain.screenId == 11);
        pressUntil(RIGHT, () -> GameMenu.topIndex == 2);
        pressUntil(FIRE, () -> count(203) == 0);
        // Using item 203 shows a message and adds 20 experience.
        assertTrue(HudRenderer.showingMessage);
        assertEquals(exp + 20, Party.expProgress[0]);
        pressUntil(RSK, () -> GameMain.screenId == 10);
    }

    @Test
    public void anItemIsBoughtAndSoldInTheShop() {
        newGame();
        int money = Party.getPoints(), herbs = count(200);
        // RSK on the map opens the shop, screen 1; its first entry buys through sub-menu 110 and
        // the one below sells through 111.
        press(RSK);
        waitFor("shop", () -> GameMain.screenId == 1);
        press(FIRE);
        waitFor("buying", () -> GameMain.screenId == 11 && GameMain.subMenuIds[GameMain.subMenuIndex] == 110);
        // Buying lowers the points and selling below raises them again.
        pressUntil(FIRE, () -> count(200) > herbs);
        assertTrue(Party.getPoints() < money);
        pressUntil(RSK, () -> GameMain.screenId == 1);
        press(DOWN);
        press(FIRE);
        waitFor("selling", () -> GameMain.screenId == 11 && GameMain.subMenuIds[GameMain.subMenuIndex] == 111);
        int bought = count(200), left = Party.getPoints();
        pressUntil(FIRE, () -> count(200) < bought);
        assertTrue(Party.getPoints() > left);
        pressUntil(RSK, () -> GameMain.screenId == 10);
    }

    @Test
    public void heldKeysStaySetUntilReleasedAndConsumeKeyClearsEveryBitItMatches() {
        // Key 7 held down keeps bit 128 set over several frames, and the bit clears only once the
        // release has been handled.
        Launch.key("7", KeyEvent.ACTION_DOWN);
        Launch.frames(4);
        assertTrue(GameMain.hasFlag(128));
        Launch.key("7", KeyEvent.ACTION_UP);
        Launch.frames(3);
        assertFalse(GameMain.hasFlag(128));
        // The bits 16384, 4 and 65536 are set; consumeKey(16388) covers 16384 and 4, and
        // consumeKey(65568) covers 65536 plus 32. The non-short-circuit | runs both calls, so
        // nothing is left and a repeated consume returns false.
        GameMain.keyFlags = 16384 | 4 | 65536;
        assertTrue(GameMain.consumeKey(16388) | GameMain.consumeKey(65568));
        assertEquals(0, GameMain.keyFlags);
        assertFalse(GameMain.consumeKey(16388));
    }

    @Test
    public void bitSetsKeepEachIdApartAcrossWords() {
        // Twenty longs hold 1280 bit ids, 64 per word.
        GameMain.lockedBits = new long[20];
        GameMain.takenBits = new long[20];
        GameMain.eventBits = new long[20];
        // Id 70 is bit 6 of word 1, so bit 6 of word 0, id 6, stays clear.
        GameMain.setLockedBit(70);
        assertFalse(GameMain.isLockedBitClear(70));
        assertTrue(GameMain.isLockedBitClear(6));
        // Id 1279 is the last bit of word 19, while 1215 is bit 63 of word 18 and stays unset.
        GameMain.setTaken(1279);
        assertTrue(GameMain.isTaken(1279));
        assertFalse(GameMain.isTaken(1215));
        GameMain.clearLockedBit(70);
        assertTrue(GameMain.isLockedBitClear(70));
        // Special bit 63 is set while bit 31 stays clear, so the two positions are kept apart.
        GameMain.setSpecialBit(63);
        assertTrue(GameMain.isSpecialFlagSet(63));
        assertFalse(GameMain.isSpecialFlagSet(31));
        // Slot 0 holds 2 and slot 2 holds -1; both count as used, so the first unused slot is 1
        // and the used count is 2.
        GameMain.slotFlags = new byte[GameMain.capacity];
        GameMain.slotFlags[0] = 2;
        GameMain.slotFlags[2] = -1;
        assertEquals(1, GameMain.firstUnusedSlot());
        assertEquals(2, GameMain.countUsedSlots());
    }
}
