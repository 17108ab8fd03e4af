/*
 * Exercises collision and party movement through each sprite's hit and body boxes. The helper
 * placed builds a bare sprite at a given position with given flag bits. The later tests start a
 * new game, move the hero or party members through Party and CollisionResolver, and read back
 * positions, activity and the hero-mode flag.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Map objects tested through their hit and body boxes, as walking and landing use them.
 */
@RunWith(AppTestRunner.class)
public class CollisionResolverTest {
    // Flag bits as MapSprite.loadState reads them: 0x8 is a timer object (an NPC).
    private static MapSprite placed(int x, int y, int flags) {
        MapSprite sprite = new MapSprite(null, null, null, null);
        // Only the second state byte, the flags, varies between callers. Every placed sprite
        // therefore gets the same remaining state, and so the same boxes around its position.
        sprite.loadState(new short[] {(short) x, (short) y}, new byte[] {0, (byte) flags, 0, -20, 13, -30, 1});
        sprite.updateInView();
        return sprite;
    }

    @Test
    public void walkingIntoAnNpcRaisesItsEventOnlyWhenTheBoxesMeet() {
        MapSprite leader = placed(100, 100, 0);
        // At an offset of 4 px across and 2 px down the boxes meet and the result is 8. At 40 px
        // down or 30 px across they don't meet, giving -1.
        assertEquals(8, CollisionResolver.checkCollision(leader, placed(104, 102, 0x8)));
        assertEquals(-1, CollisionResolver.checkCollision(leader, placed(100, 140, 0x8)));
        assertEquals(-1, CollisionResolver.checkCollision(leader, placed(130, 100, 0x8)));
    }

    @Test
    public void theSwordFormLandsOnGrassButNotOnAnNpc() {
        DataFilesTest.newGameOnAnActivity();
        MapSprite npc = ImageLoader.spriteList[3];
        npc.updateInView();
        // At 2 px right and 4 px down of the NPC, the hero overlaps it, so the form can't land and
        // hero mode stays on. At 40 px to the right it is clear, lands, and ends hero mode without
        // raising a message.
        ImageLoader.hero.setPositionAndAnim(npc.posX + 2, npc.posY + 4, (byte) 0);
        GameMain.useHeroMode = true;
        Party.tryMove();
        assertTrue(GameMain.useHeroMode);
        ImageLoader.hero.setPositionAndAnim(npc.posX + 40, npc.posY, (byte) 0);
        HudRenderer.showingMessage = false;
        Party.tryMove();
        assertFalse(GameMain.useHeroMode);
        assertFalse(HudRenderer.showingMessage);
    }

    @Test
    public void theSwordFormTakesUpAndSetsDownEachMemberOfTheParty() {
        DataFilesTest.newGameOnAnActivity();
        // members 0 and 2, so member 2 walks in slot 1
        Party.addMember((byte) 2);
        MapSprite member = ImageLoader.spriteList[2];
        // beginMove takes the member off the map. The next tryMove sets it down at (160, 191) for
        // a hero at (160, 200), and after moveParty it stands at (96, 239) for a hero at (96,
        // 240).
        Party.beginMove();
        assertFalse(member.isActive());
        ImageLoader.hero.setPositionAndAnim(160, 200, (byte) 0);
        Party.tryMove();
        assertTrue(member.isActive());
        assertEquals(160, member.posX);
        assertEquals(192 - 1, member.posY);
        Party.beginMove();
        ImageLoader.hero.setPositionAndAnim(96, 240, (byte) 0);
        Party.moveParty();
        assertEquals(96, member.posX);
        assertEquals(240 - 1, member.posY);
    }

    @Test
    public void aMemberBesideTheEastExitStopsAboveTheWallBelowIt() {
        DataFilesTest.newGameOnAnActivity();
        // map 2: the exit is column 19, rows 9 and 10; row 11 of that column is wall
        ScriptRunner.seekLabel((byte) 9);
        GameMain.loadMapScreen();
        MapSprite leader = ImageLoader.spriteList[Party.partyIdx[0]];
        leader.setPositionAndAnim(0, 0, (byte) 0);
        // Body edges read at position (0, 0) are offsets from the sprite's position. Subtracting
        // them below puts the right edge at 304, the first pixel of column 19, and the bottom at
        // 170.
        int right = leader.getBodyRight(), feet = leader.getBodyBottom();
        // standing in column 18, the box reaches into column 19; its feet are 1 px from row 11
        leader.setPositionAndAnim(19 * 16 - right, 11 * 16 - 6 - feet, (byte) 0);
        leader.direction = 1;
        leader.updateInView();
        // After the move, the right edge sits at 303, the last pixel of column 18, and the bottom
        // at 171, 5 px above 176, the first pixel of row 11.
        assertTrue(CollisionResolver.moveSprite(leader, 2));
        assertEquals(19 * 16 - 1, leader.getBodyRight());
        assertEquals(11 * 16 - 5, leader.getBodyBottom());
    }
}
