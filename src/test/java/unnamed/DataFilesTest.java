/*
 * Runs the game's own loaders over the shipped resources. setUp binds App to a bare Robolectric
 * activity and runs ImageLoader.init, and newGame starts a game the way the title's new-game entry
 * does. Each test then checks what the tables, maps, scripts, sprites, images and music yield.
 * newGameOnAnActivity repeats that setup for other test classes, since they all share the static
 * state these loaders fill.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The shipped data files, read by the game's own loaders as a new game reads them.
 */
@RunWith(AppTestRunner.class)
public class DataFilesTest {
    /**
     * The create listener sets this to the shadow of each player made, so it ends holding the one
     * playTune created last.
     */
    private static ShadowMediaPlayer music;

    @Before
    public void setUp() {
        // App is bound first; ImageLoader.init then fills the static heroes and sprite list that
        // newGame and the tests read.
        App.init(Robolectric.buildActivity(Activity.class).create().get());
        ImageLoader.init();
    }

    /**
     * The title's "new game": GameMain.startGame(false) reads the tables, then loads map 1.
     */
    static void newGame() {
        GameMain.startGame(false);
    }

    /**
     * A new game on a bare Activity, for the tests of single parts of the game.
     */
    static void newGameOnAnActivity() {
        App.init(Robolectric.buildActivity(Activity.class).create().get());
        ImageLoader.init();
        newGame();
    }

    @Test
    public void tablesHoldTheRowsANewGameReads() {
        newGame();
        assertEquals(4, Party.skillData[2].length);
        assertEquals(21, Party.skillSlots.length);
        assertEquals(10, Party.effectSlots.length);
        assertTrue(Party.effectData.length >= 6);
        assertTrue(Party.itemTableA.length > 0 && Party.itemTableB.length > 0);
        assertTrue(OptionsMenu.hpCurves.length >= 5 && OptionsMenu.expTable.length >= 9);
        // Every level from 1 to 99 must need a positive amount of experience.
        for (int level = 1; level < 100; level++) {
            assertTrue(Party.expForLevel(level) > 0);
        }
    }

    @Test
    public void mapOneExitLeadsToMapTwoAndBack() {
        newGame();
        assertEquals(9, TileMap.tileAt(9, 0));
        assertEquals(0, TileMap.tileAt(19, 19));
        // Seven sprites means the three heroes at 0..2 plus four map objects at 3..6, the layout
        // loadMapSprites builds.
        assertEquals(7, ImageLoader.spriteCount);
        assertEquals(1, ImageLoader.spriteList[3].getTag());
        assertEquals(201, ImageLoader.spriteList[4].getItemId());
        assertTrue(ImageLoader.spriteList[6].isSpawner);
        assertEquals(2, Party.codeBytes.length);
        // Seeking label 9 sets mapId to 2 before that map's screen is loaded. Label 10 leads back
        // to map 1 and leaves the party's target y at 48.
        ScriptRunner.seekLabel((byte) 9);
        assertEquals(2, GameMain.mapId);
        GameMain.loadMapScreen();
        assertEquals(10, TileMap.tileAt(19, 10));
        ScriptRunner.seekLabel((byte) 10);
        assertEquals(1, GameMain.mapId);
        assertEquals(48, Party.targetY);
    }

    @Test
    public void newGameOpensWithTheFirstDialogueLine() {
        newGame();
        assertEquals(9, GameMain.screenId);
        // One execute step reaches the first dialogue line and leaves the script waiting.
        ScriptRunner.execute();
        assertEquals("Welcome, traveller. Press 5 to talk.", ScriptRunner.lastText);
        assertTrue(GameMain.scriptWaiting);
    }

    @Test
    public void everySpriteDrawsEveryActionTheGameSelects() {
        int[] ids = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 12, 13, 200, 201, 202, 203, 204, 303};
        // Each listed sprite id is loaded, and all 13 actions are rendered four times in a row;
        // this part passes as long as no render throws.
        for (int id : ids) {
            MapSprite sprite = ImageLoader.loadSprite(id);
            sprite.setActive(true);
            for (int action = 0; action < 13; action++) {
                sprite.setPositionAndAnim(100, 100, (byte) action);
                for (int i = 0; i < 4; i++) {
                    sprite.render(new Graphics());
                }
            }
        }
        // the battle cursor shows each command (soundOn: actions 7..12, else 2..6 and 12) its own way
        MapSprite cursor = ImageLoader.loadSprite(200);
        cursor.setActive(true);
        // Holds one 360x640 pixel snapshot per action; slots 0 and 1 stay unused.
        int[][] looks = new int[13][360 * 640];
        for (int action = 2; action < 13; action++) {
            Image screen = Image.createMutable(360, 640);
            // Adding the scroll offsets cancels the map scroll, so the cursor lands at (180, 320)
            // on the screen.
            cursor.setPositionAndAnim(180 + TileMap.getScrollX(), 320 + TileMap.getScrollY(), (byte) action);
            cursor.render(screen.getGraphics());
            screen.bitmap.getPixels(looks[action], 0, 360, 0, 0, 360, 640);
        }
        int[][] modes = {{7, 8, 9, 10, 11, 12}, {2, 3, 4, 5, 6, 12}};
        for (int[] mode : modes) {
            for (int a : mode) {
                for (int b : mode) {
                    // Within each command set, no two different actions may give identical pixels.
                    // Action 12 belongs to both sets.
                    assertTrue(a + " and " + b + " look alike", a == b || !Arrays.equals(looks[a], looks[b]));
                }
            }
        }
    }

    @Test
    public void everyImageTheCodeNamesIsShipped() throws IOException {
        String[] names = {"/u/ui", "/h/icon", "/u/ganjiang", "/u/moxie", "/u/longyuan", "/h/head",
                "/f/b", "/f/F_BG", "/f/fightUI", "/f/f_icon", "/h/bg", "/u/n0", "/u/n1", "/u/n2", "/u/n3",
                "/u/arrow", "/m/a", "/m/b", "/h/1", "/u/" + KeyPad.keyPadName};
        for (String name : names) {
            assertTrue(name, Image.createImage(name + ".png").getWidth() > 0);
        }
        // An empty name and a missing image both return the same cached placeholder instance,
        // while a shipped image comes back as a separate object.
        Image blank = ImageLoader.loadImage("");
        assertSame(blank, ImageLoader.loadImage("/u/none"));
        assertNotSame(blank, ImageLoader.loadImage("/u/ui"));
    }

    @Test
    public void musicPlaysAtTheMenuVolume() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> music = shadow);
        ImageLoader.volume = 0;
        // At volume 0, playTune releases any player and returns before creating one.
        ImageLoader.playTune(0); // stops what an earlier test's start left playing
        ImageLoader.volume = 8;
        // Volume 8 is full level: 8 / 8 gives 1.0 on both channels.
        ImageLoader.playTune(0);
        assertEquals(ShadowMediaPlayer.State.STARTED, music.getState());
        assertEquals(1f, music.getLeftVolume(), 0f);
        ImageLoader.volume = 2;
        // Replaying the current tune keeps the same player and only changes its level, to 2 / 8 =
        // 0.25.
        ImageLoader.playTune(ImageLoader.currentTune);
        assertEquals(0.25f, music.getLeftVolume(), 0f);
        ImageLoader.volume = 0;
        // Back at 0, the player is released, which the shadow reports as END.
        ImageLoader.playTune(ImageLoader.currentTune);
        assertEquals(ShadowMediaPlayer.State.END, music.getState());
    }
}
