package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * Map objects tested through their hit and body boxes, as walking and landing use them.
 */
@RunWith(AppTestRunner.class)
public class CollisionResolverTest {
    // Flag bits as MapSprite.loadState reads them: 0x8 is a timer object (an NPC).
    private static MapSprite placed(int x, int y, int flags) {
        MapSprite sprite = new MapSprite(null, null, null, null);
        sprite.loadState(new short[] {(short) x, (short) y}, new byte[] {0, (byte) flags, 0, -20, 13, -30, 1});
        sprite.updateInView();
        return sprite;
    }

    @Test
    public void walkingIntoAnNpcRaisesItsEventOnlyWhenTheBoxesMeet() {
        MapSprite leader = placed(100, 100, 0);
        assertEquals(8, CollisionResolver.checkCollision(leader, placed(104, 102, 0x8)));
        assertEquals(-1, CollisionResolver.checkCollision(leader, placed(100, 140, 0x8)));
        assertEquals(-1, CollisionResolver.checkCollision(leader, placed(130, 100, 0x8)));
    }

    @Test
    public void theSwordFormLandsOnGrassButNotOnAnNpc() {
        App.init(Robolectric.buildActivity(Activity.class).create().get());
        ImageLoader.init();
        DataFilesTest.newGame();
        MapSprite npc = ImageLoader.spriteList[3];
        npc.updateInView();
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
}
