/*
 * Keeps the party's shared static state: which sprites are in the party, each hero's level,
 * experience and stats, the 96-row item stack table, the per-hero skill slot rows, and a short
 * trail that followers replay. loadAllData fills the tables from resource files named "/d/" +
 * prefix + ".hy" and, for a new game, resets progress and calls initLevels. Stats flow from levels
 * through computeStat (curve tables in OptionsMenu plus GameMenu bonuses) into baseStats via
 * updateBase and into maxStats and currentStats via recalcStats. beginMove hides the party behind
 * the single hero sprite; tryMove or moveParty puts the party back on the hero's tile.
 * shiftFollowers then drags each follower along the trail.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.enhance.MIDPHelper;

public final class Party {

    public static final byte[] levelSteps = {1, 2, 3};
    public static final String[] namesA = {"楚云生", "凌诗岚", "若兮"};
    /**
     * One row per hero, statCount columns wide. recalcStats only lowers columns 2 and 3 to their
     * new maximum, and refreshStats refills them to it.
     */
    public static short[][] currentStats;
    /**
     * Rebuilt from scratch by every recalcStats call, so direct edits here last only until the
     * next recalculation.
     */
    public static short[][] maxStats;
    public static byte maxSlots;
    /**
     * Set by initStats from the row length (8 with the shown rows). recalcStats loops over this
     * count, so initStats must run first.
     */
    public static int statCount;
    /**
     * updateBase overwrites columns 0 to 3. recalcStats copies only columns 4 and up into maxStats
     * unchanged.
     */
    public static short[][] baseStats;
    public static byte[] codeBytes;
    public static short[][] idTable = null;
    /**
     * Seven rows per hero, at index heroIdx * 7 + slot. Column 1 is a tier: -1 counts as not
     * started, and 0 to 3 pick the value in column 5 + 2 * tier. Column 3 picks the target: 1
     * writes into the effectSlots row named by column 4, and 0 adds to the maxStats column named
     * by column 4. Column 2 is a row of skillData[0], or -1.
     */
    public static short[][] skillSlots = null;
    public static short[][] effectRows = null;
    /**
     * Indexed by column 4 of skillSlots rows of kind 1. upgradeSkill and advanceSkills write
     * column 5 (value), column 11 (tier) and column 12 (set to 1). setDescription prints column 5.
     */
    public static short[][] effectSlots = null;
    /**
     * Byte per hero. addExp keeps it at 99 or below.
     */
    public static byte[] levels = new byte[3];
    /**
     * Experience toward the next level, not a running total. addExp subtracts each level's cost as
     * it is passed.
     */
    public static int[] expProgress = new int[3];
    /**
     * Changed only through addPoints and setPoints. A new game starts it at 200.
     */
    private static int points = 0;
    /**
     * Column 0 holds the item id (-1 marks an empty row), column 1 the count, and columns 2 and up
     * a copy of the item's skillData row. compactSlots swaps in a new array instead of editing
     * this one.
     */
    public static short[][] itemSlots = new short[96][19];
    public static short[][] itemTableA;
    public static short[][] itemTableB;
    /**
     * targetX and targetY start at -1. refreshParty places the party on them and scrolls so they
     * sit 180 and 320 pixels from the view origin.
     */
    public static int targetX = -1;
    public static int targetY = -1;
    public static byte mode = 1;
    /**
     * Indices into ImageLoader.spriteList, with -1 for an empty place. Index 0 is the leader that
     * followers trail.
     */
    public static byte[] partyIdx = new byte[3];
    /**
     * Index of the last filled place, not the member count. One member gives 0, which is why loops
     * over partyIdx run up to and including partyCount.
     */
    public static byte partyCount = 0;
    /**
     * The four history arrays are four steps deep by two follower slots. Entry 0 is the newest
     * record, and entry 3, three calls older, is where the follower is placed.
     */
    private static short[][] histX = new short[4][2];
    private static short[][] histY = new short[4][2];
    private static byte[][] histAction = new byte[4][2];
    private static byte[][] histDirection = new byte[4][2];
    /**
     * Indexed [group][index][column], where group and index come from an id split as id / 100 and
     * id % 100.
     */
    public static short[][][] skillData = null;
    public static short[][] effectData = null;
    public static short[][][] skillExtra = null;
    public static final byte[][] chainTable = {
        {1, 4, 6, 2, 5, 3},
        {5, 4, 6, 2, 1, 3},
        {3, 4, 6, 2, 1, 5}
    };
    public static final byte[][] groupTable = {{0, 1, 2, 8}, {3, 4, 9}, {5, 6, 7}};
    /**
     * Three text lines filled by setDescription.
     */
    public static final String[] descLines = new String[3];
    public static final String[] titles = {"火球术", "烈焰爆", "千刃术"};
    public static byte selected = 0;

    /**
     * Splits the id into group id / 100 and index id % 100, so 203 becomes group 2, index 3.
     * Returns the slot used, or -1 when the input is rejected, the group is not 0 to 2, or no slot
     * matches within count.
     */
    public static int addToStack(int id, int amount, short[][] table, int count) {
        byte group = (byte) (id / 100);
        byte index = (byte) (id % 100);
        // A negative id gives a negative group or index and is rejected, and so is an amount of
        // zero or less.
        if (index < 0 || group < 0 || amount <= 0) {
            return -1;
        }
        // Slots are checked in order and the first hit wins: a row with the same id, or else an
        // empty row. A stack of the same id lying after an empty row is not reached, so callers
        // depend on compactSlots keeping filled rows at the front.
        for (int slot = 0; slot < count; slot++) {
            if (group == 0) {
                if (table[slot][0] == id) {
                    int n = table[slot][1];
                    n += amount;
                    // The sum is cast back to short, so a total above 32767 wraps to a negative
                    // count.
                    table[slot][1] = (short)n;
                    return slot;
                }
                if (table[slot][0] == -1) {
                    table[slot][0] = (short) id;
                    table[slot][1] = (short) amount;
                    // Group 0 copies exactly columns 0 to 8 of its skillData row into columns 2 to
                    // 10, so those rows need at least nine values.
                    table[slot][2] = skillData[group][index][0];
                    table[slot][3] = skillData[group][index][1];
                    table[slot][4] = skillData[group][index][2];
                    table[slot][5] = skillData[group][index][3];
                    table[slot][6] = skillData[group][index][4];
                    table[slot][7] = skillData[group][index][5];
                    table[slot][8] = skillData[group][index][6];
                    table[slot][9] = skillData[group][index][7];
                    table[slot][10] = skillData[group][index][8];
                    return slot;
                }
            } else if (group == 1 || group == 2) {
                if (table[slot][0] == id) {
                    int n = table[slot][1];
                    n += amount;
                    table[slot][1] = (short)n;
                    return slot;
                }
                if (table[slot][0] == -1) {
                    table[slot][0] = (short) id;
                    table[slot][1] = (short) amount;
                    // Groups 1 and 2 copy the whole row starting at column 2, so a row longer than
                    // 17 values would not fit the 19 columns.
                    for (int j = 0; j < skillData[group][index].length; j++) {
                        table[slot][j + 2] = skillData[group][index][j];
                    }
                    return slot;
                }
            }
        }
        return -1;
    }

    public static void addMember(byte member) {
        boolean notFound = true;
        // Checks places 0 through partyCount, so adding a member who is already present does
        // nothing.
        for (int i = 0; i <= partyCount; i++) {
            if (partyIdx[i] == member) {
                notFound = false;
                break;
            }
        }
        if (!notFound) {
            return;
        }
        // Place 0 is never filled here. The new member takes the first free place from 1, and a
        // full party is left unchanged.
        for (int i = 1; i < 3; i++) {
            if (partyIdx[i] == -1) {
                partyIdx[i] = member;
                ImageLoader.spriteList[member].setActive(true);
                partyCount++;
                // Sorts the filled places by sprite index so the lowest index leads. Adding 2 to
                // {0,-1,-1} gives {0,2,-1}; then adding 1 gives {0,2,1}, which sorts to {0,1,2}.
                for (int j = 0; j < partyCount; j++) {
                    for (int k = j + 1; k <= partyCount; k++) {
                        if (partyIdx[k] < partyIdx[j]) {
                            byte temp = partyIdx[k];
                            partyIdx[k] = partyIdx[j];
                            partyIdx[j] = temp;
                        }
                    }
                }
                return;
            }
        }
    }

    public static void upgradeSkill(byte heroIdx, byte slotIdx, short itemId) {
        // The row for hero 1, slot 2 is 1 * 7 + 2 = 9. A tier of -1 is raised to 0 so the switch
        // below and recalcStats treat the slot as active.
        if (skillSlots[heroIdx * 7 + slotIdx][1] == -1) {
            skillSlots[heroIdx * 7 + slotIdx][1] = 0;
        }
        // For kind 1 rows the tier's value column (5, 7, 9 or 11 for tiers 0 to 3) is copied into
        // the linked effectSlots row. A tier outside 0 to 3 leaves column 5 as it was but still
        // writes columns 11 and 12.
        if (skillSlots[heroIdx * 7 + slotIdx][3] == 1) {
            effectSlots[skillSlots[heroIdx * 7 + slotIdx][4]][12] = 1;
            switch (skillSlots[heroIdx * 7 + slotIdx][1]) {
                case 0:
                    effectSlots[skillSlots[heroIdx * 7 + slotIdx][4]][5] = skillSlots[heroIdx * 7 + slotIdx][5];
                    break;
                case 1:
                    effectSlots[skillSlots[heroIdx * 7 + slotIdx][4]][5] = skillSlots[heroIdx * 7 + slotIdx][7];
                    break;
                case 2:
                    effectSlots[skillSlots[heroIdx * 7 + slotIdx][4]][5] = skillSlots[heroIdx * 7 + slotIdx][9];
                    break;
                case 3:
                    effectSlots[skillSlots[heroIdx * 7 + slotIdx][4]][5] = skillSlots[heroIdx * 7 + slotIdx][11];
                    break;
            }
            effectSlots[skillSlots[heroIdx * 7 + slotIdx][4]][11] = skillSlots[heroIdx * 7 + slotIdx][1];
        }
        // A negative itemId keeps the current column 2. Otherwise only the last two digits are
        // stored, the same index split addToStack uses.
        if (itemId >= 0) {
            skillSlots[heroIdx * 7 + slotIdx][2] = (short) (itemId % 100);
        }
        // Runs after column 2 is updated, so the new modifier row is included when maxStats is
        // rebuilt.
        recalcStats(heroIdx);
        OptionsMenu.loadUnitBuffs((int) heroIdx);
    }

    public static void removeMember(byte member, boolean active) {
        // Scans from the last place down. Each match is cleared and the later places shift left.
        // Removing 1 from {0,1,2} gives {0,2,-1} with partyCount 1, and removing the leader moves
        // the next member into place 0.
        for (int i = partyCount; i >= 0; i--) {
            if (partyIdx[i] == member) {
                partyIdx[i] = -1;
                // The removed sprite's active flag is set to the caller's value.
                ImageLoader.spriteList[member].setActive(active);
                for (int j = i; j < 2; j++) {
                    partyIdx[j] = partyIdx[j + 1];
                    partyIdx[j + 1] = -1;
                }
                partyCount--;
            }
        }
    }

    public static void addExp(int heroIdx, int amount) {
        // Experience is added before the cap check. At level 99 the progress is then pinned to the
        // cost of level 99, so nothing accumulates past it.
        expProgress[heroIdx] += amount;
        if (levels[heroIdx] >= 99) {
            levels[heroIdx] = 99;
            expProgress[heroIdx] = expForLevel(levels[heroIdx]);
            return;
        }
        byte oldLevel = levels[heroIdx];
        // Pays off one level at a time. With 80 progress at level 5, a gain of 200, and costs of
        // 100 at level 5 and 150 at level 6, the total of 280 becomes 180 at level 6, then 30 at
        // level 7.
        while (levels[heroIdx] < 99 && expProgress[heroIdx] >= expForLevel(levels[heroIdx])) {
            expProgress[heroIdx] -= expForLevel(levels[heroIdx]);
            levels[heroIdx]++;
        }
        // A waitThreshold other than -1 caps the level while the leftover progress is kept. A
        // level already above the cap is brought down to it.
        if (ScriptRunner.waitThreshold != -1 && levels[heroIdx] >= ScriptRunner.waitThreshold) {
            levels[heroIdx] = (byte) ScriptRunner.waitThreshold;
        }
        // Stats are rebuilt only on an actual gain. refreshStats also refills columns 2 and 3 to
        // their new maximum.
        if (oldLevel < levels[heroIdx]) {
            updateBase(heroIdx);
            refreshStats(heroIdx);
        }
    }

    /**
     * Sets every column to -1. Column 0 at -1 is what the other methods test as an empty row.
     */
    private static void clearRow(int index, short[][] table) {
        for (int j = 0; j < table[index].length; j++) {
            table[index][j] = -1;
        }
    }

    /**
     * Resets the direction to -1 unless the sprite already has that direction.
     */
    public static void clearDirection(MapSprite sprite) {
        if (!sprite.isDirection((byte) -1)) {
            sprite.direction = -1;
        }
    }

    /**
     * File layout: an unsigned byte row count, then for each row a signed short length followed by
     * that many shorts.
     */
    public static void loadEffects(String prefix) {
        try {
            // Throws NullPointerException for a null prefix before any path is built.
            prefix.getClass();
            DataInputStream dis = new DataInputStream(
                    MIDPHelper.getResourceAsStream(new StringBuffer().append("/d/").append(prefix).append(".hy").toString()));
            int count = dis.readUnsignedByte();
            // effectData is replaced before the rows are read, so an IOException part way through
            // leaves it partly filled, with later rows null.
            effectData = new short[count][];
            for (int i = 0; i < count; i++) {
                short len = dis.readShort();
                effectData[i] = new short[len];
                for (int j = 0; j < len; j++) {
                    effectData[i][j] = dis.readShort();
                }
            }
            dis.close();
            System.gc();
        } catch (IOException e) {
        }
    }

    public static void initLevels(boolean active) {
        // Starting levels are 1, 1 and 10 with zero progress. refreshStats fills currentStats
        // columns 2 and 3 to their maximum.
        if (active) {
            levels[0] = 1;
            levels[1] = 1;
            levels[2] = 10;
            for (int i = 0; i < 3; i++) {
                expProgress[i] = 0;
                updateBase(i);
                refreshStats(i);
            }
            // Ids 200 and 203 are group 2, indices 0 and 3. This needs skillData loaded and
            // itemSlots cleared to -1 first, which loadAllData does before calling here.
            addToStack(200, 3, itemSlots, 96);
            addToStack(203, 2, itemSlots, 96);
        }
        // Set whether or not the levels were reset.
        GameMain.active = active;
    }

    public static boolean addPoints(int amount) {
        boolean success = true;
        // A negative amount that would take the total below zero is undone and false is returned.
        // With 50 points, -80 gives -30, which is restored to 50. Positive amounts always return
        // true.
        points += amount;
        if (amount < 0 && points < 0) {
            success = false;
            points -= amount;
        }
        return success;
    }

    /**
     * A quadratic in (level - 1) using the coefficient columns of row 0 of expCurves, plus the
     * level / 10 entry of row 4 of expTable. Here level 10 uses entry 1, whereas computeStat's
     * (level - 1) / 10 gives 0.
     */
    public static int expForLevel(int level) {
        return OptionsMenu.expCurves[0][OptionsMenu.coefA] * (level - 1) * (level - 1)
                + OptionsMenu.expCurves[0][OptionsMenu.coefB] * (level - 1)
                + OptionsMenu.expCurves[0][OptionsMenu.coefC]
                + OptionsMenu.expTable[4][level / 10];
    }

    /**
     * For types 0 to 3: curve row heroIdx evaluated as (A * (level-1)^2 + B * (level-1) + C) / D,
     * with integer division and D nonzero. Then the listed GameMenu bonuses and the expTable[type]
     * entry for (level - 1) / 10 are added, so level 11 uses entry 1. Any other type returns 0,
     * and the sum is cast to short.
     */
    public static short computeStat(int level, int heroIdx, int type) {
        short result = 0;
        int base = OptionsMenu.expTable[type][(level - 1) / 10];
        if (type == 0) {
            result = (short) ((OptionsMenu.attackCurves[heroIdx][OptionsMenu.coefA] * (level - 1) * (level - 1)
                    + OptionsMenu.attackCurves[heroIdx][OptionsMenu.coefB] * (level - 1)
                    + OptionsMenu.attackCurves[heroIdx][OptionsMenu.coefC])
                    / OptionsMenu.attackCurves[heroIdx][OptionsMenu.coefD]
                    + GameMenu.hpBonus[heroIdx]
                    + base);
        } else if (type == 1) {
            result = (short) ((OptionsMenu.defenseCurves[heroIdx][OptionsMenu.coefA] * (level - 1) * (level - 1)
                    + OptionsMenu.defenseCurves[heroIdx][OptionsMenu.coefB] * (level - 1)
                    + OptionsMenu.defenseCurves[heroIdx][OptionsMenu.coefC])
                    / OptionsMenu.defenseCurves[heroIdx][OptionsMenu.coefD]
                    + GameMenu.mpBonus[heroIdx]
                    + base);
        } else if (type == 2) {
            result = (short) ((OptionsMenu.hpCurves[heroIdx][OptionsMenu.coefA] * (level - 1) * (level - 1)
                    + OptionsMenu.hpCurves[heroIdx][OptionsMenu.coefB] * (level - 1)
                    + OptionsMenu.hpCurves[heroIdx][OptionsMenu.coefC])
                    / OptionsMenu.hpCurves[heroIdx][OptionsMenu.coefD]
                    + GameMenu.luckBonus[heroIdx]
                    + GameMenu.attackBonus[heroIdx]
                    + base);
        } else if (type == 3) {
            result = (short) ((OptionsMenu.mpCurves[heroIdx][OptionsMenu.coefA] * (level - 1) * (level - 1)
                    + OptionsMenu.mpCurves[heroIdx][OptionsMenu.coefB] * (level - 1)
                    + OptionsMenu.mpCurves[heroIdx][OptionsMenu.coefC])
                    / OptionsMenu.mpCurves[heroIdx][OptionsMenu.coefD]
                    + GameMenu.agilityBonus[heroIdx]
                    + GameMenu.defenseBonus[heroIdx]
                    + base);
        }
        return result;
    }

    public static void advanceSkills(byte heroIdx) {
        // Starts each of the hero's seven rows still at tier -1. After the increment only case 0
        // can match, so an effect row gets the value from column 5.
        for (int i = 0; i < 7; i++) {
            if (skillSlots[heroIdx * 7 + i][1] == -1) {
                skillSlots[heroIdx * 7 + i][1]++;
                if (skillSlots[heroIdx * 7 + i][3] == 1) {
                    effectSlots[skillSlots[heroIdx * 7 + i][4]][12] = 1;
                    switch (skillSlots[heroIdx * 7 + i][1]) {
                        case 0:
                            effectSlots[skillSlots[heroIdx * 7 + i][4]][5] = skillSlots[heroIdx * 7 + i][5];
                            break;
                        case 1:
                            effectSlots[skillSlots[heroIdx * 7 + i][4]][5] = skillSlots[heroIdx * 7 + i][7];
                            break;
                        case 2:
                            effectSlots[skillSlots[heroIdx * 7 + i][4]][5] = skillSlots[heroIdx * 7 + i][9];
                            break;
                        case 3:
                            effectSlots[skillSlots[heroIdx * 7 + i][4]][5] = skillSlots[heroIdx * 7 + i][11];
                            break;
                    }
                    effectSlots[skillSlots[heroIdx * 7 + i][4]][11] = skillSlots[heroIdx * 7 + i][1];
                } else {
                    // Kind 0 rows change maxStats, so stats are rebuilt once for each row started
                    // here.
                    recalcStats(heroIdx);
                    OptionsMenu.loadUnitBuffs(heroIdx);
                }
            }
        }
    }

    public static void reduceStack(int id, int amount, short[][] table, int count) {
        for (int slot = 0; slot < count; slot++) {
            // Every row with the id is reduced, not only the first, and rows are not compacted
            // afterwards.
            if (table[slot][0] != -1 && id == table[slot][0]) {
                int remaining = table[slot][1];
                remaining -= amount;
                table[slot][1] = (short)remaining;
                remaining = table[slot][1];
                // A count that drops to zero or below is first clamped to 0 and then the row is
                // cleared. A stack of 3 reduced by 5 ends as an empty row.
                if (remaining <= 0) {
                    table[slot][1] = 0;
                }
                remaining = table[slot][1];
                if (remaining <= 0) {
                    clearRow(slot, table);
                }
            }
        }
    }

    public static void refreshParty(boolean placeOnTarget) {
        if (!GameMain.useHeroMode) {
            // Party mode: each member is optionally placed on the target with the given mode and
            // is always activated.
            for (int i = 0; i <= partyCount; i++) {
                if (placeOnTarget) {
                    ImageLoader.spriteList[partyIdx[i]].setPositionAndAnim(targetX, targetY, mode);
                }
                ImageLoader.spriteList[partyIdx[i]].setActive(true);
            }
            if (placeOnTarget) {
                // Called after placement because it copies the leader's new position into the
                // whole trail. Without it, followers would walk back from where they stood before
                // the jump.
                resetFollowHistory();
                TileMap.setScroll(targetX - 180, targetY - 320);
            }
            // The leader's direction is reset to -1 whether or not the party was moved.
            ImageLoader.spriteList[partyIdx[0]].direction = -1;
        } else {
            if (placeOnTarget) {
                // Hero mode moves and activates only the hero sprite. The party sprites are left
                // as they are.
                ImageLoader.hero.setPositionAndAnim(targetX, targetY, (byte) 0);
                resetFollowHistory();
                TileMap.setScroll(targetX - 180, targetY - 320);
            }
            ImageLoader.hero.setActive(true);
        }
    }

    public static int getProgress(int heroIdx) {
        return expProgress[heroIdx];
    }

    public static void loadAllData() {
        try {
            // The group arrays are replaced before reading, so an IOException leaves later groups
            // null.
            skillData = new short[3][][];
            skillExtra = new short[3][][];
            "i".getClass();
            DataInputStream dis = new DataInputStream(MIDPHelper.getResourceAsStream(new StringBuffer().append("/d/").append("i").append(".hy").toString()));
            // Group 0: an unsigned byte row count, then each row as an unsigned byte length
            // followed by shorts.
            int count = dis.readUnsignedByte();
            skillData[0] = new short[count][];
            for (int i = 0; i < count; i++) {
                int len = dis.readUnsignedByte();
                skillData[0][i] = new short[len];
                for (int j = 0; j < len; j++) {
                    skillData[0][i][j] = dis.readShort();
                }
            }
            // Groups 1 and 2: a signed byte row count, then that many skillExtra rows with short
            // lengths, then as many skillData rows with unsigned byte lengths. The read order must
            // match the file exactly.
            for (int i = 1; i < 3; i++) {
                byte rowCount = dis.readByte();
                skillExtra[i] = new short[rowCount][];
                for (int j = 0; j < rowCount; j++) {
                    short len = dis.readShort();
                    skillExtra[i][j] = new short[len];
                    for (int k = 0; k < len; k++) {
                        skillExtra[i][j][k] = dis.readShort();
                    }
                }
                skillData[i] = new short[rowCount][];
                for (int j = 0; j < rowCount; j++) {
                    int len = dis.readUnsignedByte();
                    skillData[i][j] = new short[len];
                    for (int k = 0; k < len; k++) {
                        skillData[i][j][k] = dis.readShort();
                        // Column 10 of group 1 and 2 rows is kept at zero or above.
                        if (k == 10 && skillData[i][j][k] < 0) {
                            skillData[i][j][k] = 0;
                        }
                    }
                }
            }
            dis.close();
            System.gc();
        } catch (IOException e) {
        }
        // Runs even if the read above failed, and replaces skillSlots, effectSlots and both id
        // tables.
        loadMoves("wk");
        if (GameMain.isNewGame) {
            ScriptRunner.waitThreshold = -1;
            GameMenu.money = 0;
            for (int i = 0; i < 3; i++) {
                GameMenu.luckBonus[i] = 0;
                GameMenu.agilityBonus[i] = 0;
                GameMenu.attackBonus[i] = 0;
                GameMenu.defenseBonus[i] = 0;
                GameMenu.hpBonus[i] = 0;
                GameMenu.mpBonus[i] = 0;
            }
            GameMain.specialBits = 0L;
            GameMain.slotFlags = new byte[GameMain.capacity];
            GameMain.eventBits = new long[20];
            GameMain.takenBits = new long[20];
            GameMain.lockedBits = new long[20];
            // Must come before initLevels, whose addToStack calls look for rows with -1 in column
            // 0.
            clearItemSlots();
            partyIdx[0] = 0;
            partyIdx[1] = -1;
            partyIdx[2] = -1;
            partyCount = 0;
            initLevels(true);
            // Set after initLevels, so a new game starts with 200 points.
            points = 200;
        } else if (GameMain.hasSave) {
            // A loaded game only recomputes baseStats and maxStats from the stored levels.
            // recalcStats lowers current columns 2 and 3 if they exceed the new maximum, but does
            // not refill them.
            for (int i = 0; i < 3; i++) {
                updateBase(i);
                recalcStats(i);
            }
        }
    }

    public static void initStats() {
        // Each table is its own literal, so the three arrays do not share rows.
        baseStats = new short[][]{
            {40, 20, 60, 100, 0, 100, 0, 100},
            {36, 24, 56, 100, 0, 100, 0, 100},
            {44, 16, 64, 100, 0, 120, 0, 100}
        };
        currentStats = new short[][]{
            {40, 20, 60, 100, 0, 100, 0, 100},
            {36, 24, 56, 100, 0, 100, 0, 100},
            {44, 16, 64, 100, 0, 120, 0, 100}
        };
        maxStats = new short[][]{
            {40, 20, 60, 100, 0, 100, 0, 100},
            {36, 24, 56, 100, 0, 100, 0, 100},
            {44, 16, 64, 100, 0, 120, 0, 100}
        };
        // 8 with the rows above. recalcStats and the stat loops depend on it.
        statCount = currentStats[0].length;
    }

    /**
     * Rebuilds maxStats in three passes: level or base values, then passive skill bonuses, then
     * equipment-style modifiers. It then copies the result into currentStats.
     */
    public static void recalcStats(int heroIdx) {
        int i;
        int j;
        int k;
        int[] sortKeys;
        int[] skillIdx;
        // Columns 0 to 3 come from computeStat at the current level, not from baseStats. Columns 4
        // and up come from baseStats. The three branches compute the same thing.
        for (i = 0; i < statCount; i++) {
            if (i < 4) {
                if (i == 2) {
                    maxStats[heroIdx][i] = computeStat(levels[heroIdx], heroIdx, i);
                } else if (i == 3) {
                    maxStats[heroIdx][i] = computeStat(levels[heroIdx], heroIdx, i);
                } else {
                    maxStats[heroIdx][i] = computeStat(levels[heroIdx], heroIdx, i);
                }
            } else {
                maxStats[heroIdx][i] = baseStats[heroIdx][i];
            }
        }
        // Passive pass: each kind 0 row adds its tier's value (column 5 + 2 * tier) to the stat
        // named in column 4. A tier of -1 adds nothing, and the null check lets this run before
        // loadMoves.
        for (i = 0; i < 7; i++) {
            if (skillSlots != null && skillSlots[heroIdx * 7 + i][3] == 0) {
                switch (skillSlots[heroIdx * 7 + i][1]) {
                    case 0:
                        maxStats[heroIdx][skillSlots[heroIdx * 7 + i][4]] += skillSlots[heroIdx * 7 + i][5];
                        break;
                    case 1:
                        maxStats[heroIdx][skillSlots[heroIdx * 7 + i][4]] += skillSlots[heroIdx * 7 + i][7];
                        break;
                    case 2:
                        maxStats[heroIdx][skillSlots[heroIdx * 7 + i][4]] += skillSlots[heroIdx * 7 + i][9];
                        break;
                    case 3:
                        maxStats[heroIdx][skillSlots[heroIdx * 7 + i][4]] += skillSlots[heroIdx * 7 + i][11];
                        break;
                }
            }
        }
        // The last stat column gets no modifier pass. A slot is a modifier for stat i when the
        // skillData[0] row named by its column 2 has i in column 6. Column 3 of that row is its
        // sort key.
        for (i = 0; i < statCount - 1; i++) {
            // collect the modifiers for this stat and order them by their sort key
            sortKeys = new int[7];
            skillIdx = new int[7];
            k = 0;
            for (j = 0; j < 7; j++) {
                if (skillSlots != null && skillSlots[heroIdx * 7 + j][2] != -1 && skillData[0][skillSlots[heroIdx * 7 + j][2]][6] == i) {
                    sortKeys[k] = (int) skillData[0][skillSlots[heroIdx * 7 + j][2]][3];
                    skillIdx[k] = j;
                    k++;
                }
            }
            int[] order = null;
            if (k != 0) {
                // All seven entries are sorted, so unused zeros come first; a row with key 0 is
                // taken at the first of them. Slots that share a key are all taken at the first
                // match and marked -1 so none is applied twice.
                MathUtils.sortAscending(sortKeys, sortKeys.length);
                order = new int[k];
                j = 0;
                for (int ii = 0; ii < sortKeys.length; ii++) {
                    for (int x = 0; x < k; x++) {
                        if (skillIdx[x] != -1 && sortKeys[ii] == skillData[0][skillSlots[heroIdx * 7 + skillIdx[x]][2]][3]) {
                            order[j] = skillIdx[x];
                            skillIdx[x] = -1;
                            j++;
                        }
                    }
                }
            }
            // Order matters because flat and percentage steps mix. Starting from 100, +10 and then
            // +50% gives 165, while the reverse gives 160.
            if (order != null) {
                for (j = 0; j < order.length; j++) {
                    // Column 8 is both the mode and an extra. When it is 0, column 7 is added
                    // flat. Otherwise the stat is scaled by (column 7 + 100) / 100 and column 8 is
                    // added: 200 with 20 and 5 gives 200 * 120 / 100 + 5 = 245.
                    if (skillData[0][skillSlots[heroIdx * 7 + order[j]][2]][8] == 0) {
                        maxStats[heroIdx][i] += skillData[0][skillSlots[heroIdx * 7 + order[j]][2]][7];
                    } else {
                        maxStats[heroIdx][i] = (short) (maxStats[heroIdx][i] * (skillData[0][skillSlots[heroIdx * 7 + order[j]][2]][7] + 100) / 100
                                + skillData[0][skillSlots[heroIdx * 7 + order[j]][2]][8]);
                    }
                }
            }
        }
        // Stats 2 and 3 in currentStats are only ever lowered here, to stay at or under the new
        // value. The others are copied as they are.
        for (i = 0; i < statCount; i++) {
            if (i == 2 || i == 3) {
                if (currentStats[heroIdx][i] <= maxStats[heroIdx][i]) {
                    continue;
                }
            }
            currentStats[heroIdx][i] = maxStats[heroIdx][i];
        }
    }

    public static void shiftFollowers() {
        // Falls through from the highest slot down. With partyCount 2, slot 1 is shifted before
        // slot 0, so the second follower trails where the first follower stood before the first
        // follower was moved this step.
        switch (partyCount) {
            case 3:
                shiftHistory(2);
            case 2:
                shiftHistory(1);
            case 1:
                shiftHistory(0);
            default:
                break;
        }
    }

    public static void consumeItem(int id) {
        // findItemSlot is called again for each access. A count of 1 or less clears the row;
        // otherwise the count drops by one. compactSlots then closes the gap.
        if (itemSlots[GameMenu.findItemSlot(id)][1] <= 1) {
            clearRow(GameMenu.findItemSlot(id), itemSlots);
        } else {
            int count = itemSlots[GameMenu.findItemSlot(id)][1];
            count--;
            itemSlots[GameMenu.findItemSlot(id)][1] = (short) count;
        }
        compactSlots();
    }

    public static void addLevel(int heroIdx, int amount) {
        // No cap is applied here, unlike addExp. refreshStats refills columns 2 and 3.
        levels[heroIdx] += amount;
        updateBase((byte) heroIdx);
        refreshStats((byte) heroIdx);
    }

    public static void loadSkills(String prefix) {
        try {
            prefix.getClass();
            DataInputStream dis = new DataInputStream(
                    MIDPHelper.getResourceAsStream(new StringBuffer().append("/d/").append(prefix).append(".hy").toString()));
            // Two tables in sequence, each as a short row count, then rows of a short length
            // followed by shorts.
            short count = dis.readShort();
            itemTableA = new short[count][];
            for (int i = 0; i < count; i++) {
                short len = dis.readShort();
                itemTableA[i] = new short[len];
                for (int j = 0; j < len; j++) {
                    itemTableA[i][j] = dis.readShort();
                }
            }
            count = dis.readShort();
            itemTableB = new short[count][];
            for (int i = 0; i < count; i++) {
                short len = dis.readShort();
                itemTableB[i] = new short[len];
                for (int j = 0; j < len; j++) {
                    itemTableB[i][j] = dis.readShort();
                }
            }
            dis.close();
            System.gc();
        } catch (IOException e) {
        }
    }

    public static void resetFollowHistory() {
        // Every history entry for both follower slots becomes the leader's current position and
        // action, so followers stay put until new steps are recorded. The direction history is not
        // touched.
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 2; j++) {
                histX[i][j] = ImageLoader.spriteList[partyIdx[0]].posX;
                histY[i][j] = ImageLoader.spriteList[partyIdx[0]].posY;
                histAction[i][j] = ImageLoader.spriteList[partyIdx[0]].now_A;
            }
        }
    }

    private static void shiftHistory(int slot) {
        // Pushes the four-entry queue back one place, dropping the oldest entry, then records the
        // sprite at this slot as the newest entry.
        for (byte i = 3; i > 0; i--) {
            histX[i][slot] = histX[i - 1][slot];
            histY[i][slot] = histY[i - 1][slot];
            histAction[i][slot] = histAction[i - 1][slot];
            histDirection[i][slot] = histDirection[i - 1][slot];
        }
        histX[0][slot] = ImageLoader.spriteList[partyIdx[slot]].posX;
        histY[0][slot] = ImageLoader.spriteList[partyIdx[slot]].posY;
        histAction[0][slot] = ImageLoader.spriteList[partyIdx[slot]].now_A;
        histDirection[0][slot] = ImageLoader.spriteList[partyIdx[slot]].direction;
        // The next member is placed where this slot's sprite was three calls ago. setAction runs
        // only when the action differs, so an unchanged action is not restarted.
        ImageLoader.spriteList[partyIdx[slot + 1]].posX = histX[3][slot];
        ImageLoader.spriteList[partyIdx[slot + 1]].posY = histY[3][slot];
        if (ImageLoader.spriteList[partyIdx[slot + 1]].now_A != histAction[3][slot]) {
            ImageLoader.spriteList[partyIdx[slot + 1]].setAction(histAction[3][slot]);
        }
        ImageLoader.spriteList[partyIdx[slot + 1]].direction = histDirection[3][slot];
    }

    public static void consumeCount(int id, int count) {
        // The count is subtracted without a lower bound. A result of zero or less clears the row,
        // and compactSlots then moves the remaining rows forward.
        itemSlots[GameMenu.findItemSlot(id)][1] -= count;
        if (itemSlots[GameMenu.findItemSlot(id)][1] <= 0) {
            clearRow(GameMenu.findItemSlot(id), itemSlots);
        }
        compactSlots();
    }

    private static void loadMoves(String prefix) {
        try {
            prefix.getClass();
            DataInputStream dis = new DataInputStream(
                    MIDPHelper.getResourceAsStream(new StringBuffer().append("/d/").append(prefix).append(".hy").toString()));
            // The first signed byte count applies to both idTable (rows with short lengths) and
            // skillSlots (rows with unsigned byte lengths). The second count applies to effectRows
            // and effectSlots in the same way.
            byte count = dis.readByte();
            idTable = new short[count][];
            for (int i = 0; i < count; i++) {
                short len = dis.readShort();
                idTable[i] = new short[len];
                for (int j = 0; j < len; j++) {
                    idTable[i][j] = dis.readShort();
                }
            }
            skillSlots = new short[count][];
            for (int i = 0; i < count; i++) {
                int len = dis.readUnsignedByte();
                skillSlots[i] = new short[len];
                for (int j = 0; j < len; j++) {
                    skillSlots[i][j] = dis.readShort();
                }
            }
            count = dis.readByte();
            effectRows = new short[count][];
            for (int i = 0; i < count; i++) {
                short len = dis.readShort();
                effectRows[i] = new short[len];
                for (int j = 0; j < len; j++) {
                    effectRows[i][j] = dis.readShort();
                }
            }
            effectSlots = new short[count][];
            for (int i = 0; i < count; i++) {
                int len = dis.readUnsignedByte();
                effectSlots[i] = new short[len];
                for (int j = 0; j < len; j++) {
                    effectSlots[i][j] = dis.readShort();
                }
            }
            dis.close();
            System.gc();
        } catch (IOException e) {
        }
    }

    public static void beginMove() {
        resetAnimFrames();
        GameMain.useHeroMode = true;
        // The hero snaps to the 16-pixel tile that holds the leader, 4 pixels down. A leader at
        // (37, 50) gives tile (2, 3) and a hero at (32, 52).
        int col = ImageLoader.spriteList[partyIdx[0]].posX / 16;
        int row = ImageLoader.spriteList[partyIdx[0]].posY / 16;
        ImageLoader.hero.setPositionAndAnim(col * 16, row * 16 + 4, (byte) 0);
        ImageLoader.hero.setActive(true);
        // Each party sprite's now_P is zeroed and the sprite is hidden while hero mode is on.
        for (int i = 0; i <= partyCount; i++) {
            ImageLoader.spriteList[partyIdx[i]].now_P = 0;
            ImageLoader.spriteList[partyIdx[i]].setActive(false);
        }
    }

    public static void setDescription(int resultIdx, int mpCost) {
        // -1 empties all three lines. Cases 0, 4, 6 and 8 share one heading, cases 1, 3, 7 and 9
        // another, and 2 and 5 each have their own. Each prints column 5 of effectSlots row
        // resultIdx as a percentage together with mpCost. Other indices leave the lines unchanged.
        switch (resultIdx) {
            case -1:
                descLines[0] = "";
                descLines[1] = "";
                descLines[2] = "";
                break;
            case 0:
            case 4:
            case 6:
            case 8:
                descLines[0] = "单体攻击";
                descLines[1] = new StringBuffer().append("伤害").append((int) effectSlots[resultIdx][5]).append("%").toString();
                descLines[2] = new StringBuffer().append("耗灵：").append(mpCost).toString();
                break;
            case 1:
            case 3:
            case 7:
            case 9:
                descLines[0] = "群体攻击";
                descLines[1] = new StringBuffer().append("伤害：").append((int) effectSlots[resultIdx][5]).append("%").toString();
                descLines[2] = new StringBuffer().append("耗灵：").append(mpCost).toString();
                break;
            case 2:
                descLines[0] = "单体回复";
                descLines[1] = new StringBuffer().append("回复：").append((int) effectSlots[resultIdx][5]).append("%生命").toString();
                descLines[2] = new StringBuffer().append("耗灵：").append(mpCost).toString();
                break;
            case 5:
                descLines[0] = "群体回复";
                descLines[1] = new StringBuffer().append("回复：").append((int) effectSlots[resultIdx][5]).append("%生命").toString();
                descLines[2] = new StringBuffer().append("耗灵：").append(mpCost).toString();
                break;
        }
    }

    /**
     * Predicts how many levels a gain would add without changing any state, with the same
     * waitThreshold cap as addExp. With the addExp example (80 progress, 200 gained, costs 100 and
     * 150) it returns 2. At level 99 it returns 0.
     */
    public static int levelGain(int heroIdx, int gain) {
        if (levels[heroIdx] < 99) {
            byte lvl = levels[heroIdx];
            int remaining = expProgress[heroIdx] + gain;
            while (remaining >= expForLevel(lvl)) {
                remaining -= expForLevel(lvl);
                lvl++;
            }
            if (ScriptRunner.waitThreshold != -1 && lvl >= ScriptRunner.waitThreshold) {
                lvl = (byte) ScriptRunner.waitThreshold;
            }
            return lvl > levels[heroIdx] ? lvl - levels[heroIdx] : 0;
        }
        return 0;
    }

    public static void tryMove() {
        boolean blocked = false;
        resetAnimFrames();
        int k;
        MapSprite heroSprite = ImageLoader.hero;
        // Sprites below index 3 are skipped. Spawners and trigger zones never block.
        for (k = 3; k < ImageLoader.spriteCount; k++) {
            MapSprite target = ImageLoader.spriteList[k];
            boolean overlap = false;
            if (target.onScreen) {
                if (!target.isSpawner && !target.isTriggerZone) {
                    CollisionResolver.selfLeft = heroSprite.getBodyLeft();
                    CollisionResolver.selfTop = heroSprite.getBodyTop();
                    CollisionResolver.selfRight = heroSprite.getBodyRight();
                    CollisionResolver.selfBottom = heroSprite.getBodyBottom();
                    CollisionResolver.otherLeft = target.getBodyLeft();
                    CollisionResolver.otherTop = target.getBodyTop();
                    CollisionResolver.otherRight = target.getBodyRight();
                    CollisionResolver.otherBottom = target.getBodyBottom();
                    // a target with no width never blocks
                    overlap = CollisionResolver.otherLeft != CollisionResolver.otherRight
                            && CollisionResolver.otherLeft < CollisionResolver.selfRight
                            && CollisionResolver.otherTop < CollisionResolver.selfBottom
                            && CollisionResolver.otherRight > CollisionResolver.selfLeft
                            && CollisionResolver.otherBottom > CollisionResolver.selfTop;
                }
            }
            if (overlap) {
                blocked = true;
                break;
            }
        }
        if (!blocked) {
            // Even with no sprite in the way, the tile under the hero blocks when it is 0 or -2.
            int tile = TileMap.tileAt(heroSprite.posX / 16, heroSprite.posY / 16);
            if (tile == 0 || tile == -2) {
                blocked = true;
            }
        }
        if (blocked) {
            // On failure hero mode stays on and a message is shown; nothing moves.
            GameMain.useHeroMode = true;
            HudRenderer.showMessage("这里不能降落", 12758616);
            return;
        }
        int col = ImageLoader.hero.posX / 16;
        int row = ImageLoader.hero.posY / 16;
        GameMain.useHeroMode = false;
        for (k = 0; k <= partyCount; k++) {
            if (partyIdx[k] != -1) {
                // Members land on the hero's tile. Each later member is one pixel higher than the
                // one before.
                ImageLoader.spriteList[partyIdx[k]].setPositionAndAnim(col * 16, row * 16 - k, (byte) 1);
                ImageLoader.spriteList[partyIdx[k]].setActive(true);
            }
        }
        // Restarts the trail from the leader's new spot, then hides the hero sprite.
        resetFollowHistory();
        ImageLoader.hero.setActive(false);
    }

    private static void refreshStats(int heroIdx) {
        recalcStats(heroIdx);
        // Unlike a plain recalcStats, columns 2 and 3 are refilled to the new maximum rather than
        // only lowered.
        currentStats[heroIdx][2] = maxStats[heroIdx][2];
        currentStats[heroIdx][3] = maxStats[heroIdx][3];
    }

    public static void setLevel(int lvl, int heroIdx) {
        // The value is cast to byte. Only recalcStats runs, so columns 2 and 3 are lowered if
        // needed but not refilled.
        levels[heroIdx] = (byte) lvl;
        updateBase(heroIdx);
        recalcStats(heroIdx);
    }

    public static void moveParty() {
        // Same placement as tryMove's success path, but without the sprite or tile checks.
        GameMain.useHeroMode = false;
        resetAnimFrames();
        int col = ImageLoader.hero.posX / 16;
        int row = ImageLoader.hero.posY / 16;
        for (int i = 0; i <= partyCount; i++) {
            if (partyIdx[i] != -1) {
                ImageLoader.spriteList[partyIdx[i]].setPositionAndAnim(col * 16, row * 16 - i, (byte) 1);
                ImageLoader.spriteList[partyIdx[i]].setActive(true);
            }
        }
        resetFollowHistory();
        ImageLoader.hero.setActive(false);
    }

    public static void compactSlots() {
        // A fresh 96 by 19 table of -1. Rows with an id of 0 or more are moved to the front in
        // their old order; they are moved, not copied. Anything holding the previous array keeps
        // the uncompacted one.
        short[][] newSlots = new short[96][19];
        for (int i = 0; i < newSlots.length; i++) {
            for (int j = 0; j < newSlots[0].length; j++) {
                newSlots[i][j] = -1;
            }
        }
        int x = 0;
        for (int j = 0; j < 96; j++) {
            if (itemSlots[j][0] >= 0) {
                newSlots[x] = itemSlots[j];
                x++;
            }
        }
        itemSlots = newSlots;
    }

    public static void setPoints(int amount) {
        points = amount;
    }

    public static void updateBase(int heroIdx) {
        // A level of 0 skips the update, so baseStats keeps its old columns 0 to 3.
        if (levels[heroIdx] != 0) {
            for (int j = 0; j < 4; j++) {
                baseStats[heroIdx][j] = computeStat(levels[heroIdx], heroIdx, j);
            }
        }
    }

    /**
     * Fills the existing array with -1 in place, unlike compactSlots.
     */
    private static void clearItemSlots() {
        int j;
        for (int i = 0; i < 96; i++) {
            for (j = 0; j < 19; j++) {
                itemSlots[i][j] = -1;
            }
        }
    }

    public static byte getLevel(int heroIdx) {
        return levels[heroIdx];
    }

    /**
     * addToStack, when it fills an empty row, and recalcStats, when it reads modifier rows, both
     * index skillData, so loadAllData must run again before either is used.
     */
    public static void clearData() {
        skillData = null;
        skillExtra = null;
    }

    public static int getPoints() {
        return points;
    }

    /**
     * Zeroes now_P on the sprite of each member from place 0 through partyCount.
     */
    private static void resetAnimFrames() {
        for (int i = 0; i <= partyCount; i++) {
            ImageLoader.spriteList[partyIdx[i]].now_P = 0;
        }
    }
}
