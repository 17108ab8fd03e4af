/*
 * Each test starts a new game on an Activity through DataFilesTest. It then sets baseLevel to 1
 * and clears scriptedBattle, so enterBattle runs as it does for a random battle. It checks what
 * entering the battle does to the party's stats.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A random battle on the first map, entered as a new game enters it.
 */
@RunWith(AppTestRunner.class)
public class OptionsMenuTest {
    @Test
    public void aPartyThatEntersABattleDownIsHealedToItsMaximum() {
        DataFilesTest.newGameOnAnActivity();
        int member = Party.partyIdx[0];
        // Stat 2 of the first member drops to 0, and enterBattle must raise it to the maximum
        // without changing the maximum itself.
        Party.currentStats[member][2] = 0;
        short maxHp = Party.maxStats[member][2];
        OptionsMenu.baseLevel = 1;
        GameMain.scriptedBattle = false;
        new OptionsMenu().enterBattle();
        assertTrue(maxHp > 0);
        assertEquals(maxHp, Party.currentStats[member][2]);
        assertEquals(maxHp, Party.maxStats[member][2]);
    }

    @Test
    public void aBattleReloadsTheStatusChancesOfEachMemberInTheParty() {
        DataFilesTest.newGameOnAnActivity();
        // members 0 and 2, so member 2 fights in slot 1
        Party.addMember((byte) 2);
        // The -1 marks member 2's row, so the later equality shows that enterBattle wrote it again
        // from that member's stat 6.
        OptionsMenu.statusChances[2][0] = -1;
        OptionsMenu.baseLevel = 1;
        GameMain.scriptedBattle = false;
        new OptionsMenu().enterBattle();
        assertEquals(Party.maxStats[2][6], OptionsMenu.statusChances[2][0]);
    }
}
