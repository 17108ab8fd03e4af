/*
 * Runs a gauge-driven battle screen. enterBattle builds the allies from the Party roster and the
 * enemies from the static tables read by loadStatTables and loadEnemyTable, so those tables have
 * to be loaded first. Each frame, update advances a phase state machine and paint draws the scene
 * and the phase's panel. In phase -1 every living unit's gauge fills by its speed, and a full
 * gauge hands control to the ally command screens (phases 0 to 3) or to an enemy attack. Phase 7
 * plays the action, and performAction works out the numbers and queues floating text in a ring of
 * six slots. Phase 11 pays out dropCounts one step at a time, and phase 12 handles defeat.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.enhance.MIDPHelper;

/**
 * Battle state is split between static fields, which enterBattle, GameMenu and other screens
 * share, and per-battle instance fields. In unitSprites the allies take indexes 0 to unitCount-1
 * and enemy i sits at unitCount+i, and most methods rely on that layout.
 */
public final class OptionsMenu {
   /**
    * Enemy names read by loadEnemyTable; a scripted battle indexes them with activeUnitIds.
    */
   private static String[] enemyNames;
   /**
    * A random encounter's enemy level is baseLevel or one below it, raised to 1 if the result is
    * zero or less.
    */
   public static byte baseLevel;
   /**
    * One id per random-encounter enemy, each picked from Party.codeBytes[0] or Party.codeBytes[1].
    */
   public static byte[] encounterIds;
   /**
    * Each row of a curve table holds the four coefficients of a quadratic in (level-1), read
    * through the column indexes coefA to coefD.
    */
   public static short[][] mpCurves;
   public static short[][] hpCurves;
   /**
    * Column count of enemyTable, and so the length of each random enemy's enemyStats row.
    */
   private static short enemyTableCols;
   public static byte[] skillIds;
   private static int extraCols;
   private static int stringCount;
   public static short[][] defenseCurves;
   public static short[][] attackCurves;
   /**
    * Rows are indexed by the enemy id kept in the low 16 bits of enemyFlags. Column 5 is speed, 7
    * is gauge size, 8 is the text height offset and 9 is the sprite id; the other columns are
    * copied into enemyStats unchanged.
    */
   private static short[][] enemyTable;
   /**
    * Rows are chosen by level decade, (level-1)/10, and a column by a random roll; each entry is
    * an item id added to the drop list.
    */
   private static short[][] rareDrops;
   private static short rareDropCols;
   /**
    * Scripted-battle counterpart of enemyTable, with one row per enemy name and extraCols columns;
    * HP in column 2 is multiplied by 100 when copied.
    */
   private static short[][] bossTable;
   public static short[][] expCurves;
   /**
    * Allies come first and enemies follow them, so enemy i is unitSprites[unitCount + i].
    */
   public static MapSprite[] unitSprites;
   /**
    * Selects the action branch: -100 means waiting in the command menu, 0 a basic attack, 1 or 2 a
    * skill on one or on all enemies, -1 or -2 a self or party heal, 10 an enemy attack, and 11 or
    * 12 the variants handled in phase 7.
    */
   public static int actionMode;
   /**
    * Jagged table of ints. Rows 5, 6 and 7 give the base attack, defense and HP per level decade,
    * and row 8 the base experience.
    */
   public static int[][] expTable;
   /**
    * Two ints per ally at unit<<1: the current fill, then the full value. -1 marks a slot that
    * never received a sprite.
    */
   public static int[] allyGauges;
   /**
    * Three reusable effect sprites. hitEffectIndex cycles 0, 1, 2 over them so that a new cast
    * does not cut off the previous one.
    */
   public static MapSprite[] castEffects = new MapSprite[3];
   /**
    * Index of the hit within an item's effect list; column (comboIndex<<1)+2 of the skillData row
    * gives that hit's effect kind and the next column its amount.
    */
   public static byte comboIndex = 0;
   public static byte lastAction = -1;
   /**
    * Item id chosen for the current turn, or -1; selectedSkill % 100 indexes Party.skillData[2].
    */
   public static short selectedSkill = -1;
   /**
    * Bit 16 marks a slot as taking part. Enemy flags are built as id | aliveMask, and the id is
    * read back as (short)(flags & 0xffff).
    */
   public static int aliveMask = 65536;
   public static short speedScale = 1;
   /**
    * Ally slot that is acting or being targeted; 100 means every ally at once.
    */
   public static int activeUnit = -1;
   public static int pendingAction = -1;
   public static short noStatus = -1;
   /**
    * Seven percentages per roster member. Entry 0 comes from maxStats[6] and entry 1 from
    * maxStats[4]; entries 2 to 6 sum the equipment bonuses that chooseEnemySkill rolls against.
    */
   public static short[][] statusChances = new short[3][7];
   public static boolean reviveOffered = false;
   public static byte autoBattle = 0;
   public static byte[] activeUnitIds = new byte[3];
   public static byte enemyCount = -1;
   /**
    * coefA to coefD are the column indexes 0 to 3 used for every curve row.
    */
   public static byte coefA = 0;
   public static byte coefB = 1;
   public static byte coefC = 2;
   public static byte coefD = 3;
   /**
    * specialBoost, attackBoost and statusActivated each last for one hit: applyDamage and
    * applyDamageToEnemy clear all three.
    */
   private static boolean specialBoost = false;
   private static boolean attackBoost = false;
   private static boolean statusActivated = false;
   private static Image fightUiImage = null;
   /**
    * Three line shades for the HP bar, then three for the MP bar, as drawBar3 expects.
    */
   private static int[] barColors = {13648648, 16737332, 12062986, 614591, 2143201, 465325};
   /**
    * Blink counter for the low-MP warning; the MP bar is hidden while it is 4 or more.
    */
   private static int flashFrames = 0;
   /**
    * Maps a battle slot to a Party member index. Party.currentStats and maxStats are read through
    * it, and it holds at most three members.
    */
   private static int[] rosterIndex = new int[3];
   /**
    * Per member, the x offset and width of that member's marker in the f_icon image; row 3 is used
    * for every enemy.
    */
   private static byte[][] iconSizes = {{38, 22}, {20, 17}, {0, 20}, {61, 15}};
   /**
    * Scripted-battle enemy positions, indexed by enemy id and given relative to the battle origin.
    */
   private static short[][] spritePosA = {{-20, 30}, {-20, 40}, {-120, 20}, {-20, 40}, {-10, 10}, {-20, 0}, {-10, 80}, {-10, 0}, {-10, 80}, {-10, 40}, {-10, 50}, {-10, 50}, {0, 40}, {-20, 30}};

   /**
    * Number of allies in this battle, filled by initRoster from Party.partyIdx.
    */
   public int unitCount;
   private String[] slotNames;
   /**
    * Current state of the state machine, changed through setPhase except in resetGauge, which sets
    * -1 directly.
    */
   private int phase;
   private int originX;
   /**
    * Per enemy, how far above the sprite damage text and HP bars are drawn, taken from enemyStats
    * column 8.
    */
   private short[] hitOffsets;
   private int[] enemyMaxHp;
   private int[] enemyGauges;
   /**
    * Battle rewards in payout order: the experience of each ally from index 0, money at index
    * unitCount, then any item ids appended by enterBattle.
    */
   private int[] dropCounts;
   private int[] enemyFlags;
   private int[] enemySpeeds;
   private int originY;
   public int enemyTotal;
   private Image backgroundImage;
   private Image statusIcons;
   private Image iconsImage;
   /**
    * menuPage counts the usable skills listed first in the skill menu; menuTop is the first
    * visible row and menuCursor the selected row.
    */
   private byte menuPage;
   private byte menuTop;
   private byte menuCursor;
   private byte[] levels;
   /**
    * Permutation of unitSprites indexes in paint order, kept sorted by sortDrawOrder.
    */
   private byte[] drawOrder;
   /**
    * Per enemy stat row. Index 0 is attack, 1 defense, 2 current HP, 4 evade percent, 6 critical
    * percent, 8 text offset and 14 a damage percent; scripted rows also carry level 11, experience
    * 15, money 16 and item ids 17 to 19.
    */
   private int[][] enemyStats;
   private byte totalSlots;
   private byte currentSlot;
   /**
    * Level of each ally; phase 11 raises it by one for each level-up it shows.
    */
   private byte[] statusKinds;
   /**
    * Number of level-ups each ally will gain from its earned experience, computed by setupUnit.
    */
   private byte[] statusTurns;
   public int[] unitMasks;
   public int[] allySpeeds;
   private byte hitEffectIndex = 0;
   public MapSprite[] effectSprites = new MapSprite[6];
   /**
    * Number of animation cycles phase 7 waits for before the turn ends; a double strike raises it
    * to 2 for one action.
    */
   private byte repeatCount = 1;
   private int attackerSlot = -1;
   /**
    * Enemy slot being targeted, or 100 for all enemies. During an enemy turn it holds the
    * attacking enemy.
    */
   private int targetSlot = -1;
   /**
    * Restored into targetSlot when a menu is cancelled; during an enemy turn it also remembers the
    * acting enemy.
    */
   private int savedTarget = -1;
   private int animFrame = 0;
   public int skillId = -1;
   public boolean turnEnded = false;
   /**
    * Level-up popups still to show for the current ally in phase 11; -1 means none are pending.
    */
   private byte extraHits = -1;
   private int skillMpCost = 0;
   public boolean bossDefeated = false;
   private int tickCounter = 0;
   /**
    * Next free entry of the six-entry ring shared by damageInfo, hasCrit, hideDamage, hitSprites
    * and effectSprites.
    */
   private byte damageSlot = 0;
   private boolean[] hasCrit = new boolean[6];
   private MapSprite[] hitSprites = new MapSprite[6];
   /**
    * Each entry holds a countdown that starts at 30, the value (-9999 shows nothing), and the
    * screen x and y.
    */
   private int[][] damageInfo = new int[6][4];
   private boolean[] hideDamage = new boolean[6];
   /**
    * Per ally, pairs of ints at [s*2] and [s*2+1] hold a status strength and its remaining count;
    * skillCounters does the same for each enemy.
    */
   private int[][] statusCounters = new int[3][12];
   private int[][] skillCounters = new int[3][12];
   public MapSprite[] skillSprites = null;
   private MapSprite cursorSprite = null;
   /**
    * Experience earned by each ally this battle, kept so that exitScreen and setupUnit can rebuild
    * dropCounts from it.
    */
   private int[] baseGauges = new int[3];
   /**
    * Percent chance, rolled once per random enemy, of adding a rareDrops item; scripted battles
    * leave it at its current value.
    */
   private byte rareDropChance = 0;
   private boolean flashing = false;
   private int flashTimer = 0;
   /**
    * Indexed by [unit count - 1][slot]: x and y offsets from the battle origin, which is the
    * scroll position plus 180 and 320.
    */
   private final byte[][][] allyOffsets = {{{29, 33}}, {{26, 74}, {20, -1}}, {{0, 37}, {24, 95}, {24, -13}}};
   private final byte[][][] enemyOffsets = {{{-30, 32}}, {{-44, -1}, {-44, 76}}, {{-38, -20}, {-63, 37}, {-38, 95}}};

   static {
      String[] unitTitles = {"\u5143\u5175", "\u5143\u5175", "\u5143\u5175", "\u6d77\u6c99\u6d3e", "\u6d77\u6c99\u6d3e",
            "\u6d77\u6c99\u6d3e", "\u5143\u5175", "\u5143\u5175", "\u5143\u5175", "\u5143\u5175", "\u5143\u5175",
            "\u5143\u5175", "\u5143\u5175", "\u5143\u5175", "\u5143\u5175", "\u5143\u5175", "\u5143\u5175",
            "\u5143\u5175"};
   }

   /**
    * Queues a floating number for damage over time at the unit's position, converted to screen
    * space. A value of zero or less is stored as -2 without advancing the ring, so the next queued
    * entry overwrites it. Returns the value as a short, or 0.
    */
   private short queueDamageText(MapSprite target, boolean ally, int value, boolean showBubble, int unit) {
      int x;
      int y;
      if (ally) {
         x = target.posX + 20;
         y = target.posY - this.hitOffsets[unit];
      } else {
         x = target.posX - 5;
         y = target.posY - this.hitOffsets[unit];
      }

      // A countdown of 30 means paint shows the number for 31 frames, raising it one pixel per
      // frame.
      this.damageInfo[this.damageSlot][0] = 30;
      short result;
      if (value <= 0) {
         this.damageInfo[this.damageSlot][1] = -2;
         this.damageInfo[this.damageSlot][2] = x - TileMap.getScrollX();
         this.damageInfo[this.damageSlot][3] = y - TileMap.getScrollY();
         result = 0;
      } else {
         this.damageInfo[this.damageSlot][1] = value;
         this.damageInfo[this.damageSlot][2] = x - TileMap.getScrollX();
         this.damageInfo[this.damageSlot][3] = y - TileMap.getScrollY();
         // The ring wraps after entry 5, so a seventh number overwrites the oldest one.
         ++this.damageSlot;
         if (this.damageSlot >= 6) {
            this.damageSlot = 0;
         }

         result = (short)value;
      }

      return result;
   }

   /**
    * Subtracts without clamping; updateEnemyStatus later clamps HP to zero. Clearing the three
    * flags ends any critical or counter state from this hit, and this happens only when the enemy
    * is active.
    */
   private void applyDamageToEnemy(int unit, int amount) {
      if (isSlotActive(this.enemyFlags[unit])) {
         this.enemyStats[unit][2] -= amount;
         statusActivated = false;
         attackBoost = false;
         specialBoost = false;
      }

   }

   /**
    * Resolves one hit. allyAttack true means an ally strikes enemy target; false means attacker is
    * the ally being hit or healed, or the user of an item. It plays the hit reaction, computes the
    * value for the current actionMode, changes HP, and writes the text into the current damageInfo
    * slot before advancing the ring. isHeal is the phase 13 path, which empties the target enemy's
    * HP.
    */
   private void performAction(int attacker, int target, boolean allyAttack, boolean showBubble, boolean isCombo, boolean isHeal) {
      int x;
      short y;
      // With targetSlot 100 every enemy plays the hit reaction; sprites that are mirrored or
      // already in action 3 are left alone.
      if (allyAttack) {
         if (this.targetSlot == 100) {
            for(int k = 0; k < this.enemyTotal; ++k) {
               if (!unitSprites[this.unitCount + k].mirrored && unitSprites[this.unitCount + k].now_A != 3) {
                  unitSprites[this.unitCount + k].setAction((byte)2);
                  unitSprites[this.unitCount + k].playMode = 1;
               }
            }
         } else if (!unitSprites[this.unitCount + target].mirrored && unitSprites[this.unitCount + target].now_A != 3) {
            unitSprites[this.unitCount + target].setAction((byte)2);
            unitSprites[this.unitCount + target].playMode = 1;
         }

         x = unitSprites[this.unitCount + target].posX - 20;
         y = unitSprites[this.unitCount + target].posY;
      } else {
         // activeUnit 100 makes every active ally react. In the heal modes (-1 and -2) only a
         // mirrored attacker plays a reaction.
         if (activeUnit == 100) {
            for(int k = 0; k < this.unitCount; ++k) {
               if ((actionMode != -2 && actionMode != -1 || unitSprites[attacker].mirrored) && isSlotActive(this.unitMasks[k]) && unitSprites[k].now_A != 3) {
                  unitSprites[k].setAction((byte)2);
                  unitSprites[k].playMode = 1;
               }
            }
         } else if ((actionMode != -2 && actionMode != -1 || unitSprites[attacker].mirrored) && isSlotActive(this.unitMasks[attacker]) && unitSprites[attacker].now_A != 3) {
            unitSprites[attacker].setAction((byte)2);
            unitSprites[attacker].playMode = 1;
         }

         x = unitSprites[attacker].posX + 50;
         y = unitSprites[attacker].posY;
      }

      // Shows the enemy's remaining HP as the number, then sets it to zero and hides the sprite.
      if (isHeal) {
         this.damageInfo[this.damageSlot][0] = 30;
         this.damageInfo[this.damageSlot][1] = this.enemyStats[target][2];
         this.damageInfo[this.damageSlot][2] = x - TileMap.getScrollX();
         this.damageInfo[this.damageSlot][3] = y - TileMap.getScrollY() - this.hitOffsets[target] + 30;
         if (this.enemyStats[target][2] > 0) {
            this.enemyStats[target][2] = 0;
            unitSprites[this.unitCount + target].setActive(false);
         }
      } else {
         int damage = 0;
         this.hasCrit[this.damageSlot] = false;
         // The value is positive for damage, negative for a restore, and -9999 for an evade.
         switch(actionMode) {
         case -2:
         case -1: {
            int restore = 0;
            // For items only the amount to display is worked out here; the item's own effect is
            // applied later by GameMenu.applyConsumable in updateCommand. Kind 9 restores HP and
            // kind 10 restores MP. An amount of 50 with 30 missing shows -30.
            if (selectedSkill != -1) {
               switch(Party.skillData[2][selectedSkill % 100][(comboIndex << 1) + 2]) {
               case 9:
                  restore = Party.maxStats[rosterIndex[attacker]][2] - Party.currentStats[rosterIndex[attacker]][2];
                  break;
               case 10:
                  restore = Party.maxStats[rosterIndex[attacker]][3] - Party.currentStats[rosterIndex[attacker]][3];
                  break;
               default:
                  break;
               }

               damage = -(restore > Party.skillData[2][selectedSkill % 100][(comboIndex << 1) + 2 + 1] ? Party.skillData[2][selectedSkill % 100][(comboIndex << 1) + 2 + 1] : restore);
               break;
            }

            int missing = Party.maxStats[rosterIndex[attacker]][2] - Party.currentStats[rosterIndex[attacker]][2];
            // Without a selected item the heal restores a percentage of max HP from effectSlots
            // column 5, capped at the HP missing. Max 400 and 25 percent restores 100, or only 30
            // when 30 is missing. The value is negated so it shows as a heal.
            damage = -(missing > Party.maxStats[rosterIndex[attacker]][2] * Party.effectSlots[this.skillId][5] / 100 ? Party.maxStats[rosterIndex[attacker]][2] * Party.effectSlots[this.skillId][5] / 100 : missing);
            short[] stats = Party.currentStats[rosterIndex[attacker]];
            // Subtracting the negative value heals; the following check clamps the result to max
            // HP.
            stats[2] = (short)(-damage + stats[2]);
            if (Party.currentStats[rosterIndex[attacker]][2] > Party.maxStats[rosterIndex[attacker]][2]) {
               Party.currentStats[rosterIndex[attacker]][2] = Party.maxStats[rosterIndex[attacker]][2];
            }
            break;
         }
         case 1:
         case 2:
            // Skill damage adds the skill's percentage from effectSlots column 5 to 100, so 50 turns
            // 40 base damage into 60.
            damage = this.calcAllyDamage(isCombo, attacker, target) * (Party.effectSlots[this.skillId][5] + 100) / 100;
            // Random variance of about plus or minus 10 percent, so 40 becomes roughly 36 to 44. A
            // value of 1 is left alone so it cannot round to 0.
            if (damage > 1) {
               damage = damage * MathUtils.randomInRange(90, 110) / 100;
            }

            this.applyDamageToEnemy(target, damage);
            break;
         // Enemy targetSlot attacks ally attacker. The evade roll uses maxStats[attacker][4], and
         // an evade stores -9999 so that neither text nor HP loss follows.
         case 10:
            if (isSlotActive(this.unitMasks[attacker])) {
               if (MathUtils.randomInRange(0, 100) < Party.maxStats[attacker][4]) {
                  damage = -9999;
                  this.effectSprites[this.damageSlot].setPositionAndAnim(unitSprites[attacker].posX, unitSprites[attacker].posY - 20, (byte)1);
                  this.effectSprites[this.damageSlot].setActive(true);
               } else {
                  damage = this.calcEnemyDamage(isCombo, attacker, target);
                  if (damage > 1) {
                     damage = damage * MathUtils.randomInRange(90, 110) / 100;
                  }
               }
            }

            // counter-attack on the enemy that struck
            if (statusActivated) {
               unitSprites[this.unitCount + target].setAction((byte)2);
               unitSprites[this.unitCount + target].playMode = 1;
               int counterX = unitSprites[this.unitCount + target].posX + 10;
               short counterY = unitSprites[this.unitCount + target].posY;
               int counter;
               if (damage > 0) {
                  if (0 != 0) {
                     counter = damage * damage / (Party.maxStats[target][1] + damage);
                  } else {
                     // The counter is 15 percent of the damage with a minimum of 1, so 40 damage
                     // returns 6.
                     counter = damage * 15 / 100;
                  }

                  if (counter <= 0) {
                     counter = 1;
                  }

                  this.hideDamage[this.damageSlot] = false;
               } else {
                  this.hideDamage[this.damageSlot] = true;
                  counter = 1;
               }

               this.applyDamageToEnemy(target, counter);
               this.damageInfo[this.damageSlot][0] = 30;
               this.damageInfo[this.damageSlot][1] = counter;
               this.damageInfo[this.damageSlot][2] = counterX - TileMap.getScrollX() - 20;
               this.damageInfo[this.damageSlot][3] = counterY - TileMap.getScrollY() - this.hitOffsets[target];
               this.hitSprites[this.damageSlot].setPositionAndAnim(counterX + 15, counterY - 5, (byte)0);
               this.hitSprites[this.damageSlot].setActive(true);
               ++this.damageSlot;
               if (this.damageSlot >= 6) {
                  this.damageSlot = 0;
               }

               this.updateEnemyStatus(target);
            }

            // An evaded hit skips applyDamage entirely, which also leaves the boost flags set.
            if (damage != -9999) {
               this.applyDamage(attacker, damage);
            }
            break;
         case 11:
         case 12:
            // Against an active enemy the base damage is scaled by enemyStats[target][14] percent,
            // so 150 turns 20 into 30.
            if (isSlotActive(this.enemyFlags[target])) {
               damage = this.calcEnemyDamage(isCombo, attacker, target) * this.enemyStats[target][14] / 100;
            } else {
               damage = this.calcEnemyDamage(isCombo, attacker, target);
            }

            if (damage > 1) {
               damage = damage * MathUtils.randomInRange(90, 110) / 100;
            }

            this.applyDamage(attacker, damage);
            break;
         // Basic attack (mode 0). Against an inactive enemy damage stays 0. A roll under
         // enemyStats[target][4] is an evade, which shows the miss effect above the enemy.
         default:
            if (isSlotActive(this.enemyFlags[target])) {
               if (MathUtils.randomInRange(0, 100) < this.enemyStats[target][4]) {
                  damage = -9999;
                  this.effectSprites[this.damageSlot].setPositionAndAnim(unitSprites[this.unitCount + target].posX - 20, unitSprites[attacker].posY - 40, (byte)1);
                  this.effectSprites[this.damageSlot].setActive(true);
               } else {
                  damage = this.calcAllyDamage(isCombo, attacker, target);
               }
            }

            if (damage > 1) {
               damage = damage * MathUtils.randomInRange(90, 110) / 100;
            }

            // Evades (-9999) and zero damage leave the enemy's HP untouched.
            if (damage > 0) {
               this.applyDamageToEnemy(target, damage);
            }
            break;
         }

         this.damageInfo[this.damageSlot][0] = 30;
         this.damageInfo[this.damageSlot][1] = damage;
         // Text for hits on allies sits 70 pixels above the anchor. Heal modes use 50 for the
         // second combo hit, and further combo hits keep the slot's previous position.
         if (!allyAttack) {
            if (actionMode != -2 && actionMode != -1 || unitSprites[attacker].mirrored) {
               this.damageInfo[this.damageSlot][2] = x - TileMap.getScrollX();
               this.damageInfo[this.damageSlot][3] = y - TileMap.getScrollY() - 100 + 30;
            } else if (comboIndex == 0) {
               this.damageInfo[this.damageSlot][2] = x - TileMap.getScrollX();
               this.damageInfo[this.damageSlot][3] = y - TileMap.getScrollY() - 100 + 30;
            } else if (comboIndex == 1) {
               this.damageInfo[this.damageSlot][2] = x - TileMap.getScrollX();
               this.damageInfo[this.damageSlot][3] = y - TileMap.getScrollY() - 100 + 50;
            }
         } else {
            this.damageInfo[this.damageSlot][2] = x - TileMap.getScrollX();
            this.damageInfo[this.damageSlot][3] = y - TileMap.getScrollY() - this.hitOffsets[target] + 30;
         }
      }

      // Heal modes without a mirrored sprite skip the hit burst.
      if (showBubble) {
         if (!allyAttack) {
            if (actionMode != -2 && actionMode != -1 || unitSprites[attacker].mirrored) {
               this.hitSprites[this.damageSlot].setPositionAndAnim(x + 5, y - 10, (byte)0);
               this.hitSprites[this.damageSlot].setActive(true);
            }
         } else {
            this.hitSprites[this.damageSlot].setPositionAndAnim(x + 15, y - 5, (byte)0);
            this.hitSprites[this.damageSlot].setActive(true);
         }
      }

      // Advances the ring once per hit, whatever branch produced it.
      ++this.damageSlot;
      if (this.damageSlot >= 6) {
         this.damageSlot = 0;
      }

   }

   /**
    * Draws three stacked one-pixel lines in the given shades; drawLine includes both ends, so each
    * line covers width+1 pixels.
    */
   private static void drawBar3(Graphics canvas, int x, int y, int color1, int color2, int color3, int width) {
      canvas.setColor(color1);
      canvas.drawLine(x, y, x + width, y);
      canvas.setColor(color2);
      canvas.drawLine(x, y + 1, x + width, y + 1);
      canvas.setColor(color3);
      canvas.drawLine(x, y + 2, x + width, y + 2);
   }

   /**
    * HudRenderer.drawNumber draws the value centred on x and returns its digit count. The prefix
    * glyph is then placed half the number's width plus 15 pixels to the left, so 3 digits put it
    * at x-37. paint passes true for values of zero or less, which selects the glyph at column 150
    * instead of 165.
    */
   private static void drawDamageValue(Graphics canvas, int value, int x, int y, int unused, boolean isDamage) {
      if (isDamage) {
         HudRenderer.drawImageRegion(canvas, ImageLoader.icons[3], 150, 0, 15, 23, 0, x - (HudRenderer.drawNumber(canvas, value, x, y, 3, 17) * 15 >> 1) - 15, y);
      } else {
         HudRenderer.drawImageRegion(canvas, ImageLoader.icons[3], 165, 0, 15, 23, 0, x - (HudRenderer.drawNumber(canvas, value, x, y, 3, 17) * 15 >> 1) - 15, y);
      }

   }

   /**
    * Draws bobbing markers: animFrame>>3<<2 alternates between 0 and 4 pixels every eight frames.
    * Positions are offsets added to the screen centre at 180 and 320.
    */
   private void drawSelectionMarkers(Graphics canvas, boolean showAllySel, boolean showEnemySel) {
      HudRenderer.resetClip(canvas);
      if (showEnemySel) {
         // Any targetSlot of enemyTotal or more (100 in practice) marks every living enemy.
         if (this.targetSlot < this.enemyTotal) {
            if (GameMain.scriptedBattle) {
               HudRenderer.drawImageRegion(canvas, ImageLoader.markerImage, 0, 0, 14, 11, 0, spritePosA[(short)(this.enemyFlags[this.targetSlot] & 0xffff)][0] + 180 - (this.animFrame >> 3 << 2) + 10, spritePosA[(short)(this.enemyFlags[this.targetSlot] & 0xffff)][1] + 320 - 35);
            } else {
               HudRenderer.drawImageRegion(canvas, ImageLoader.markerImage, 0, 0, 14, 11, 0, this.enemyOffsets[this.enemyTotal - 1][this.targetSlot][0] + 180 - (this.animFrame >> 3 << 2) + 10, this.enemyOffsets[this.enemyTotal - 1][this.targetSlot][1] + 320 - 35);
            }
         } else {
            for(int i = 0; i < this.enemyTotal; ++i) {
               if (isSlotActive(this.enemyFlags[i]) && this.enemyStats[i][2] > 0) {
                  HudRenderer.drawImageRegion(canvas, ImageLoader.markerImage, 0, 0, 14, 11, 0, this.enemyOffsets[this.enemyTotal - 1][i][0] + 180 - (this.animFrame >> 3 << 2) + 10, this.enemyOffsets[this.enemyTotal - 1][i][1] + 320 - 35);
               }
            }
         }
      }

      // Ally markers use transform 2 and sit 5 pixels higher than enemy markers; activeUnit 100
      // marks every living ally.
      if (showAllySel) {
         if (activeUnit < this.unitCount) {
            HudRenderer.drawImageRegion(canvas, ImageLoader.markerImage, 0, 0, 14, 11, 2, this.allyOffsets[this.unitCount - 1][activeUnit][0] + 180 - (this.animFrame >> 3 << 2) + 10, this.allyOffsets[this.unitCount - 1][activeUnit][1] + 320 - 40);
         } else {
            for(int i = 0; i < this.unitCount; ++i) {
               if (isSlotActive(this.unitMasks[i]) && Party.currentStats[i][2] > 0) {
                  HudRenderer.drawImageRegion(canvas, ImageLoader.markerImage, 0, 0, 14, 11, 2, this.allyOffsets[this.unitCount - 1][i][0] + 180 - (this.animFrame >> 3 << 2) + 10, this.allyOffsets[this.unitCount - 1][i][1] + 320 - 40);
               }
            }
         }
      }

   }

   /**
    * Reads a stat resource as big-endian shorts. Each table is a row count and a column count
    * followed by its rows in row-major order: enemyTable, rareDrops, then the MP, HP, attack,
    * defense and experience curves.
    */
   public static void loadStatTables(String name) {
      try {
         DataInputStream stream = new DataInputStream(MIDPHelper.getResourceAsStream("/d/" + name + ".hy"));
         // The row count is reused for each table, but only the first two tables keep their column
         // counts in fields.
         short rows = stream.readShort();
         enemyTableCols = stream.readShort();
         enemyTable = new short[rows][enemyTableCols];

         for(int i = 0; i < rows; ++i) {
            for(int j = 0; j < enemyTableCols; ++j) {
               enemyTable[i][j] = stream.readShort();
            }
         }

         rows = stream.readShort();
         rareDropCols = stream.readShort();
         rareDrops = new short[rows][rareDropCols];

         for(int i = 0; i < rows; ++i) {
            for(int j = 0; j < rareDropCols; ++j) {
               rareDrops[i][j] = stream.readShort();
            }
         }

         rows = stream.readShort();
         short cols = stream.readShort();
         mpCurves = new short[rows][cols];

         for(int i = 0; i < rows; ++i) {
            for(int j = 0; j < cols; ++j) {
               mpCurves[i][j] = stream.readShort();
            }
         }

         rows = stream.readShort();
         cols = stream.readShort();
         hpCurves = new short[rows][cols];

         for(int i = 0; i < rows; ++i) {
            for(int j = 0; j < cols; ++j) {
               hpCurves[i][j] = stream.readShort();
            }
         }

         rows = stream.readShort();
         cols = stream.readShort();
         attackCurves = new short[rows][cols];

         for(int i = 0; i < rows; ++i) {
            for(int j = 0; j < cols; ++j) {
               attackCurves[i][j] = stream.readShort();
            }
         }

         rows = stream.readShort();
         cols = stream.readShort();
         defenseCurves = new short[rows][cols];

         for(int i = 0; i < rows; ++i) {
            for(int j = 0; j < cols; ++j) {
               defenseCurves[i][j] = stream.readShort();
            }
         }

         rows = stream.readShort();
         cols = stream.readShort();
         expCurves = new short[rows][cols];

         for(int i = 0; i < rows; ++i) {
            for(int j = 0; j < cols; ++j) {
               expCurves[i][j] = stream.readShort();
            }
         }

         // The last table is jagged: each row carries its own short length followed by 4-byte
         // ints.
         rows = stream.readShort();
         expTable = new int[rows][];

         for(int i = 0; i < rows; ++i) {
            cols = stream.readShort();
            expTable[i] = new int[cols];

            for(int j = 0; j < cols; ++j) {
               expTable[i][j] = stream.readInt();
            }
         }

         stream.close();
         System.gc();
      } catch (IOException e) {
         ;
      }

   }

   /**
    * Rolls the extra effects of a hit. For an ally's attack it tries the attacker's statusChances
    * in the order 0, 2, 3, 4, 6 and applies the first that succeeds. For an enemy's attack it
    * checks the enemy's critical chance, then the ally's counter chance in entry 5.
    */
   private void chooseEnemySkill(boolean allyAttack, int attacker, int target) {
      if (allyAttack) {
         short status;
         // Each roll is independent and needs a chance above 0, so with entries 0 and 2 at 20 the
         // second roll is only reached when the first fails.
         if (MathUtils.randomInRange(0, 100) <= statusChances[rosterIndex[attacker]][0] && statusChances[rosterIndex[attacker]][0] > 0) {
            status = 6;
         } else if (MathUtils.randomInRange(0, 100) <= statusChances[rosterIndex[attacker]][2] && statusChances[rosterIndex[attacker]][2] > 0) {
            status = 11;
         } else if (MathUtils.randomInRange(0, 100) <= statusChances[rosterIndex[attacker]][3] && statusChances[rosterIndex[attacker]][3] > 0) {
            status = 8;
         } else if (MathUtils.randomInRange(0, 100) <= statusChances[rosterIndex[attacker]][4] && statusChances[rosterIndex[attacker]][4] > 0) {
            status = 9;
         } else if (MathUtils.randomInRange(0, 100) <= statusChances[rosterIndex[attacker]][6] && statusChances[rosterIndex[attacker]][6] > 0) {
            status = 12;
         } else {
            status = noStatus;
         }

         // Effect 6 is a critical, 8 and 9 write timed pairs into the enemy's skillCounters, 11
         // doubles repeatCount, and 12 writes a third pair.
         if (status != noStatus) {
            switch(status) {
            case 6:
               attackBoost = true;
               this.hasCrit[this.damageSlot] = true;
               this.effectSprites[this.damageSlot].setPositionAndAnim(unitSprites[this.unitCount + target].posX - 20, unitSprites[this.unitCount + target].posY - this.hitOffsets[target], (byte)0);
               this.effectSprites[this.damageSlot].setActive(true);
               break;
            // Damage per gauge fill: update later takes 10 percent of max HP from the enemy for
            // each of 3 full gauges. A pair that is still running is not replaced.
            case 8:
               if (this.skillCounters[target][1] <= 0) {
                  this.skillCounters[target][0] = 10;
                  this.skillCounters[target][1] = 3;
               }
               break;
            // A positive count in skillCounters[target][3] makes the enemy's gauge fill at 25
            // percent speed; update lowers that count by one each frame, so it lasts 40 frames.
            case 9:
               if (this.skillCounters[target][3] <= 0) {
                  this.skillCounters[target][2] = 25;
                  this.skillCounters[target][3] = 40;
               }
               break;
            // The attacker's animation must finish two cycles before the turn ends, so the hit
            // frame fires twice.
            case 11:
               this.repeatCount = 2;
               break;
            // Writes the pair only when the target's slot is inactive and no earlier pair is
            // running.
            case 12:
               if (!isSlotActive(this.enemyFlags[target]) && this.skillCounters[target][5] <= 0) {
                  this.skillCounters[target][4] = 7;
                  this.skillCounters[target][5] = 99;
               }
               break;
            default:
               break;
            }
         }
      } else if (isSlotActive(this.enemyFlags[target]) && MathUtils.randomInRange(0, 100) < this.enemyStats[target][6]) {
         attackBoost = true;
         this.hasCrit[this.damageSlot] = true;
         this.effectSprites[this.damageSlot].setPositionAndAnim(unitSprites[attacker].posX + 50, unitSprites[attacker].posY - 40, (byte)0);
         this.effectSprites[this.damageSlot].setActive(true);
      } else {
         // Counter roll from the ally's entry 5; it only arms statusActivated in mode 10, where
         // performAction strikes back.
         switch(MathUtils.randomInRange(0, 100) <= statusChances[rosterIndex[attacker]][5] && statusChances[rosterIndex[attacker]][5] > 0 ? (short)10 : noStatus) {
         case 10:
            if (actionMode == 10) {
               this.effectSprites[this.damageSlot].setPositionAndAnim(unitSprites[attacker].posX + 30, unitSprites[attacker].posY - 20, (byte)2);
               this.effectSprites[this.damageSlot].setActive(true);
               statusActivated = true;
            }
            break;
         default:
            break;
         }
      }

   }

   // a slot takes part in the battle while its mask shares a bit with aliveMask
   private static boolean isSlotActive(int mask) {
      return (aliveMask & mask) != 0;
   }

   /**
    * Damage of an ally on an enemy: attack squared over (attack + defense), at least 1. Attack 60
    * against defense 40 gives 3600/100 = 36; a critical makes the attack 90 and the result
    * 8100/130 = 62. prepare first rolls the extra effects, which may set attackBoost.
    */
   private int calcAllyDamage(boolean prepare, int attacker, int target) {
      if (prepare) {
         this.chooseEnemySkill(true, attacker, target);
      }

      int baseAtk;
      if (isSlotActive(this.unitMasks[attacker])) {
         baseAtk = Party.maxStats[rosterIndex[attacker]][0];
         if (attackBoost) {
            baseAtk = baseAtk * 150 / 100;
         }
      } else {
         baseAtk = 0;
      }

      int dmg;
      if (isSlotActive(this.enemyFlags[target])) {
         if (baseAtk > 0) {
            // The formula cannot give less than 1 while attack is above 0, but the guard also
            // covers a negative defense.
            dmg = baseAtk * baseAtk / (baseAtk + this.enemyStats[target][1]);
            if (dmg <= 0) {
               dmg = 1;
            }

            this.hideDamage[this.damageSlot] = false;
         } else {
            this.hideDamage[this.damageSlot] = false;
            dmg = 1;
         }
      } else {
         dmg = 0;
      }

      return dmg;
   }

   /**
    * Ends a turn: phase becomes -1 without setPhase's side effects, the item choice is dropped,
    * and the unit's gauge is emptied only if it is full. wrap true picks allyGauges and false
    * picks enemyGauges.
    */
   private void resetGauge(int unit, boolean wrap) {
      this.phase = -1;
      selectedSkill = -1;
      if (wrap) {
         if (allyGauges[unit << 1] >= allyGauges[(unit << 1) + 1]) {
            allyGauges[unit << 1] = 0;
         }
      } else if (this.enemyGauges[unit << 1] >= this.enemyGauges[(unit << 1) + 1]) {
         this.enemyGauges[unit << 1] = 0;
      }

   }

   /**
    * Draws a 16-segment track with end caps and places each living unit's icon at fill*178/full +
    * 86. An ally at 2400 of 4800 sits at x 175. Allies are drawn at y 600 and enemies at 620.
    */
   private void drawGaugeBar(Graphics canvas, int baseY) {
      HudRenderer.resetClip(canvas);
      HudRenderer.drawImageRegion(canvas, this.iconsImage, 77, 0, 24, 17, 0, 78, 614);
      HudRenderer.drawImageRegion(canvas, this.iconsImage, 103, 9, 9, 7, 0, 96, 619);

      for(int i = 0; i < 16; ++i) {
         HudRenderer.drawImageRegion(canvas, this.iconsImage, 102, 0, 10, 7, 0, i * 10 + 105, 619);
      }

      HudRenderer.drawImageRegion(canvas, this.iconsImage, 103, 9, 9, 7, 2, 265, 619);
      HudRenderer.drawImageRegion(canvas, this.iconsImage, 77, 0, 24, 17, 3, 268, 614);

      // Division by the full value assumes the gauge pair was set up; slots left at -1 and -1 draw
      // at -178+86.
      for(int i = 0; i < this.unitCount; ++i) {
         if (Party.currentStats[rosterIndex[i]][2] > 0) {
            HudRenderer.drawImageRegion(canvas, this.iconsImage, iconSizes[rosterIndex[i]][0], 0, iconSizes[rosterIndex[i]][1], 20, 0, allyGauges[i << 1] * 178 / allyGauges[(i << 1) + 1] + 86, 600);
         }
      }

      for(int i = 0; i < this.enemyTotal; ++i) {
         if (this.enemyStats[i][2] > 0) {
            HudRenderer.drawImageRegion(canvas, this.iconsImage, iconSizes[3][0], 0, iconSizes[3][1], 20, 0, this.enemyGauges[i << 1] * 178 / this.enemyGauges[(i << 1) + 1] + 86, 620);
         }
      }

      // The unit that is acting or targeted is drawn again, raised by animFrame>>3 (0 or 1), and
      // allies a further 20 pixels.
      switch(this.phase) {
      case 0:
         if (actionMode != -100) {
            for(int i = 0; i < this.unitCount; ++i) {
               if ((activeUnit == i || activeUnit == 100) && Party.currentStats[rosterIndex[i]][2] > 0) {
                  HudRenderer.drawImageRegion(canvas, this.iconsImage, iconSizes[rosterIndex[i]][0], 0, iconSizes[rosterIndex[i]][1], 20, 0, allyGauges[i << 1] * 178 / allyGauges[(i << 1) + 1] + 86, 620 - (this.animFrame >> 3) - 20);
               }
            }
         }
         break;
      case 2:
         for(int i = 0; i < this.enemyTotal; ++i) {
            if (this.enemyStats[i][2] > 0 && (this.targetSlot == i || this.targetSlot == 100)) {
               HudRenderer.drawImageRegion(canvas, this.iconsImage, iconSizes[3][0], 0, iconSizes[3][1], 20, 0, this.enemyGauges[i << 1] * 178 / this.enemyGauges[(i << 1) + 1] + 86, 620 - (this.animFrame >> 3));
            }
         }
         break;
      default:
         break;
      }

   }

   /**
    * Runs phase 7 for modes 1, 2, -1 and -2. ready false covers items and heals, which wait on
    * castEffects; ready true covers skills, which wait on the skill's sprite.
    */
   private void updateCommand(boolean ready) {
      if (!ready) {
         if (selectedSkill != -1) {
            for(byte i = 0; i < 3; ++i) {
               if (castEffects[i].isActive() && castEffects[i].isDue(1)) {
                  comboIndex = -1;

                  // One hit per effect pair: a skillData row of 6 entries gives (6-2)>>1 = 2 hits,
                  // with comboIndex 0 and then 1.
                  for(int hit = 0; hit < Party.skillData[2][selectedSkill % 100].length - 2 >> 1; ++hit) {
                     ++comboIndex;
                     this.performAction(activeUnit, -1, false, true, false, false);
                  }

                  castEffects[i].setActive(false);
               }
            }

            // Once all three cast effects are idle, the item is applied and removed from
            // Party.itemSlots, and the user's gauge empties.
            if (!castEffects[0].isActive() && !castEffects[1].isActive() && !castEffects[2].isActive()) {
               GameMenu.applyConsumable(rosterIndex[activeUnit], selectedSkill, 1);
               Party.reduceStack(selectedSkill, 1, Party.itemSlots, 96);
               this.resetGauge(this.attackerSlot, true);
            }

            return;
         }

         // A heal skill waits for the cast effects to finish, then heals every living ally when
         // activeUnit is 100, or only the chosen one.
         for(int i = 0; i < 3; ++i) {
            if (castEffects[i].isActive() && castEffects[i].isDue(1)) {
               castEffects[i].setActive(false);
            }
         }

         if (!castEffects[0].isActive() && !castEffects[1].isActive() && !castEffects[2].isActive()) {
            if (activeUnit == 100) {
               for(byte i = 0; i < this.unitCount; ++i) {
                  if (Party.currentStats[rosterIndex[i]][2] > 0) {
                     this.performAction(i, -1, false, true, false, false);
                  }
               }
            } else {
               this.performAction(activeUnit, -1, false, true, false, false);
            }

            this.layoutSprites(false);
            this.resetGauge(this.attackerSlot, true);
         }

         return;
      }

      // CollisionResolver.canMove reports the skill sprite's hit frame; with targetSlot 100 every
      // living enemy takes a hit on each such frame.
      if (this.skillSprites[this.skillId] != null) {
         if (CollisionResolver.canMove(this.skillSprites[this.skillId])) {
            if (this.targetSlot == 100) {
               for(byte i = 0; i < this.enemyTotal; ++i) {
                  if (isSlotActive(this.enemyFlags[i]) && this.enemyStats[i][2] > 0) {
                     this.performAction(this.attackerSlot, i, true, ready, true, false);
                  }
               }
            } else if (isSlotActive(this.enemyFlags[this.targetSlot]) && this.enemyStats[this.targetSlot][2] > 0) {
               this.performAction(this.attackerSlot, this.targetSlot, true, ready, true, false);
            }
         }

         // The skill ends when its sprite has played repeatCount cycles or all enemies are dead.
         // Mode 2 refreshes every enemy's pose, and victory goes to phase 11.
         if (this.targetSlot == 100) {
            if (this.skillSprites[this.skillId].isActive() && this.skillSprites[this.skillId].isDue(this.repeatCount) || this.allEnemiesDead()) {
               this.repeatCount = 1;
               if (actionMode == 2) {
                  for(int i = 0; i < this.enemyTotal; ++i) {
                     this.updateEnemyStatus(i);
                  }
               } else {
                  this.updateEnemyStatus(this.targetSlot);
               }

               this.layoutSprites(false);
               if (isSlotActive(this.unitMasks[this.attackerSlot])) {
                  if (this.allEnemiesDead()) {
                     this.setPhase(11);
                  } else {
                     this.resetGauge(this.attackerSlot, true);
                  }
               }
            }
         } else if (this.skillSprites[this.skillId].isActive() && this.skillSprites[this.skillId].isDue(this.repeatCount) || this.allEnemiesDead() || this.enemyStats[this.targetSlot][2] <= 0) {
            // The single-target case also ends early once the target's HP is gone.
            this.repeatCount = 1;
            if (actionMode == 2) {
               for(int i = 0; i < this.enemyTotal; ++i) {
                  this.updateEnemyStatus(i);
               }
            } else {
               this.updateEnemyStatus(this.targetSlot);
            }

            this.layoutSprites(false);
            if (isSlotActive(this.unitMasks[this.attackerSlot])) {
               if (this.allEnemiesDead()) {
                  this.setPhase(11);
               } else {
                  this.resetGauge(this.attackerSlot, true);
               }
            }
         }
      }

   }

   /**
    * Damage of enemy target on ally attacker: the enemy's attack squared over (attack + the ally's
    * max-stat defense), at least 1. Attack 50 against defense 30 gives 2500/80 = 31. prepare rolls
    * the enemy-side effects first.
    */
   private int calcEnemyDamage(boolean prepare, int attacker, int target) {
      if (prepare) {
         this.chooseEnemySkill(false, attacker, target);
      }

      int baseAtk;
      if (isSlotActive(this.enemyFlags[target])) {
         baseAtk = this.enemyStats[target][0];
         if (attackBoost) {
            baseAtk = baseAtk * 150 / 100;
         }
      } else {
         baseAtk = 0;
      }

      int dmg;
      if (isSlotActive(this.unitMasks[attacker])) {
         if (baseAtk > 0) {
            dmg = baseAtk * baseAtk / (baseAtk + Party.maxStats[rosterIndex[attacker]][1]);
            if (dmg <= 0) {
               dmg = 1;
            }

            this.hideDamage[this.damageSlot] = false;
         } else {
            this.hideDamage[this.damageSlot] = false;
            dmg = 1;
         }
      } else {
         dmg = 0;
      }

      return dmg;
   }

   /**
    * withEffects false hides the current skill sprite and puts every active ally back at its home
    * slot, showing action 3 if its HP is gone, then re-sorts. withEffects true starts the effect
    * for skillId, poses the attacker and deducts the skill's MP cost.
    */
   private void layoutSprites(boolean withEffects) {
      if (!withEffects) {
         this.skillSprites[this.skillId].setActive(false);

         for(byte i = 0; i < this.unitCount; ++i) {
            if (isSlotActive(this.unitMasks[i])) {
               unitSprites[i].setPositionAndAnim(this.originX + this.allyOffsets[this.unitCount - 1][i][0], this.originY + this.allyOffsets[this.unitCount - 1][i][1], Party.currentStats[rosterIndex[i]][2] > 0 ? (byte)0 : (byte)3);
            }

            unitSprites[i].setActive(true);
         }

         this.sortDrawOrder(-1);
         return;
      }

      // Most cases anchor the sprite to the target's or the first enemy's slot with a per-skill
      // height, and use animation effectSlots[skillId][7] unless an item is in use. Cases 2 and 5
      // use the cast-effect ring instead.
      switch(this.skillId) {
      case 0:
         this.skillSprites[this.skillId].setPositionAndAnim(this.originX + this.enemyOffsets[this.enemyTotal - 1][this.targetSlot][0] - 20, this.originY + this.enemyOffsets[this.enemyTotal - 1][this.targetSlot][1] - 43, selectedSkill == -1 ? (byte)Party.effectSlots[this.skillId][7] : (byte)0);
         this.skillSprites[this.skillId].setActive(true);
         break;
      case 1:
         this.skillSprites[this.skillId].setPositionAndAnim(this.originX + this.enemyOffsets[this.enemyTotal - 1][0][0] - 20, this.originY - 62, selectedSkill == -1 ? (byte)Party.effectSlots[this.skillId][7] : (byte)0);
         this.skillSprites[this.skillId].setActive(true);
         break;
      case 2:
         castEffects[this.hitEffectIndex].setPositionAndAnim(unitSprites[activeUnit].posX + 50, unitSprites[activeUnit].posY, (byte)0);
         castEffects[this.hitEffectIndex].setActive(true);
         this.hitEffectIndex = ++this.hitEffectIndex > 2 ? (byte)0 : this.hitEffectIndex;
         break;
      case 3:
         this.skillSprites[this.skillId].setPositionAndAnim(this.originX + this.enemyOffsets[this.enemyTotal - 1][0][0] - 20, this.originY + this.enemyOffsets[this.enemyTotal - 1][0][1], selectedSkill == -1 ? (byte)Party.effectSlots[this.skillId][7] : (byte)0);
         this.skillSprites[this.skillId].setActive(true);
         break;
      case 4:
         this.skillSprites[this.skillId].setPositionAndAnim(this.originX + this.enemyOffsets[this.enemyTotal - 1][this.targetSlot][0] - 20, this.originY + this.enemyOffsets[this.enemyTotal - 1][this.targetSlot][1] - 10, selectedSkill == -1 ? (byte)Party.effectSlots[this.skillId][7] : (byte)0);
         this.skillSprites[this.skillId].setActive(true);
         break;
      case 5:
         for(byte i = 0; i < this.unitCount; ++i) {
            if (Party.currentStats[rosterIndex[i]][2] > 0 || this.skillId == 100) {
               castEffects[this.hitEffectIndex].setPositionAndAnim(unitSprites[i].posX + 50, unitSprites[i].posY, (byte)0);
               castEffects[this.hitEffectIndex].setActive(true);
               this.hitEffectIndex = ++this.hitEffectIndex > 2 ? (byte)0 : this.hitEffectIndex;
            }

            if (this.skillId == 100) {
               this.setupUnit(i, true);
            }
         }
         break;
      case 6:
         this.skillSprites[this.skillId].setPositionAndAnim(this.originX + this.enemyOffsets[this.enemyTotal - 1][this.targetSlot][0] - 20, this.originY + this.enemyOffsets[this.enemyTotal - 1][this.targetSlot][1] - 90, selectedSkill == -1 ? (byte)Party.effectSlots[this.skillId][7] : (byte)0);
         this.skillSprites[this.skillId].setActive(true);
         break;
      case 7:
         this.skillSprites[this.skillId].setPositionAndAnim(this.originX, this.originY - 78, selectedSkill == -1 ? (byte)Party.effectSlots[this.skillId][7] : (byte)0);
         this.skillSprites[this.skillId].setActive(true);
         break;
      case 8:
         this.skillSprites[this.skillId].setPositionAndAnim(this.originX + this.enemyOffsets[this.enemyTotal - 1][this.targetSlot][0] - 20, this.originY + this.enemyOffsets[this.enemyTotal - 1][this.targetSlot][1] - 66, selectedSkill == -1 ? (byte)Party.effectSlots[this.skillId][7] : (byte)0);
         this.skillSprites[this.skillId].setActive(true);
         break;
      case 9:
         this.skillSprites[this.skillId].setPositionAndAnim(this.originX + this.enemyOffsets[this.enemyTotal - 1][0][0] - 20, this.originY + this.enemyOffsets[this.enemyTotal - 1][0][1], selectedSkill == -1 ? (byte)Party.effectSlots[this.skillId][7] : (byte)0);
         this.skillSprites[this.skillId].setActive(true);
         break;
      default:
         break;
      }

      // Column 8 at -1 leaves the attacker's pose alone; any other value sets action
      // effectSlots[skillId][9].
      switch(Party.effectSlots[this.skillId][8]) {
      case -1:
         this.sortDrawOrder(-1);
         break;
      default:
         unitSprites[this.attackerSlot].setAction((byte)Party.effectSlots[this.skillId][9]);
         unitSprites[this.attackerSlot].setActive(true);
         this.sortDrawOrder(-1);
         break;
      }

      // A non-positive cost takes nothing, so this step can never add MP.
      Party.currentStats[rosterIndex[this.attackerSlot]][3] -= this.skillMpCost > 0 ? this.skillMpCost : 0;
   }

   /**
    * unit is a Party member index, not a battle slot. The seven entries are cleared, then each
    * filled equipment slot (skillSlots row unit*7+slot, column 2 not -1) adds its bonus to the
    * entry chosen by its effect kind: 8 to 3, 9 to 4, 10 to 5, 11 to 2, 12 to 6.
    */
   public static void loadUnitBuffs(int unit) {
      for(int j = 0; j < statusChances[unit].length; ++j) {
         statusChances[unit][j] = 0;
      }

      // add the status chances granted by the seven equipment slots
      for(int slot = 0; slot < 7; ++slot) {
         // Two slots of kind 9 with bonuses 10 and 15 give entry 4 a total of 25; kinds outside 8
         // to 12 add nothing.
         if (Party.skillSlots != null && Party.skillSlots[unit * 7 + slot][2] != -1) {
            short current;
            short[] chances;
            short bonus;
            int index;
            switch(Party.skillData[0][Party.skillSlots[unit * 7 + slot][2]][6]) {
            case 8:
               chances = statusChances[unit];
               current = chances[3];
               bonus = Party.skillData[0][Party.skillSlots[unit * 7 + slot][2]][7];
               index = 3;
               break;
            case 9:
               chances = statusChances[unit];
               current = chances[4];
               bonus = Party.skillData[0][Party.skillSlots[unit * 7 + slot][2]][7];
               index = 4;
               break;
            case 10:
               chances = statusChances[unit];
               current = chances[5];
               bonus = Party.skillData[0][Party.skillSlots[unit * 7 + slot][2]][7];
               index = 5;
               break;
            case 11:
               chances = statusChances[unit];
               current = chances[2];
               bonus = Party.skillData[0][Party.skillSlots[unit * 7 + slot][2]][7];
               index = 2;
               break;
            case 12:
               chances = statusChances[unit];
               current = chances[6];
               // Chance 6 is capped at 100.
               if (Party.skillData[0][Party.skillSlots[unit * 7 + slot][2]][7] > 100) {
                  bonus = 100;
                  index = 6;
                  break;
               }

               bonus = Party.skillData[0][Party.skillSlots[unit * 7 + slot][2]][7];
               index = 6;
               break;
            default:
               continue;
            }

            // The cap of 100 applies to each bonus alone, so the sum in an entry can exceed 100.
            chances[index] = (short)(bonus + current);
         }
      }

      // Entries 0 and 1 are always replaced by max stats rather than summed from equipment.
      statusChances[unit][0] = Party.maxStats[unit][6];
      statusChances[unit][1] = Party.maxStats[unit][4];
   }

   /**
    * Subtracts from the ally's current HP, clamped at 0, only while the slot is active.
    */
   private void applyDamage(int attacker, int amount) {
      if (isSlotActive(this.unitMasks[attacker])) {
         Party.currentStats[rosterIndex[attacker]][2] -= amount;
         if (Party.currentStats[rosterIndex[attacker]][2] <= 0) {
            Party.currentStats[rosterIndex[attacker]][2] = 0;
         }
      }

      // The flags are cleared even when the slot is inactive, so a critical never carries over to
      // a later hit.
      statusActivated = false;
      attackBoost = false;
      specialBoost = false;
   }

   /**
    * Bottom strip at y 603: a mirrored 4-pixel cap at x 0, 88 middle tiles from x 4 to 355, and a
    * cap at x 356, which fills 360 pixels.
    */
   private static void drawMenuFrame(Graphics canvas) {
      HudRenderer.resetClip(canvas);
      HudRenderer.drawImageRegion(canvas, fightUiImage, 18, 0, 4, 37, 2, 0, 603);
      HudRenderer.drawImageRegion(canvas, fightUiImage, 18, 0, 4, 37, 0, 356, 603);

      for(int i = 0; i < 88; ++i) {
         HudRenderer.drawImageRegion(canvas, fightUiImage, 12, 0, 4, 37, 0, i * 4 + 4, 603);
      }

   }

   /**
    * Format: a signed byte count, that many UTF strings, a signed byte column count, then count by
    * columns shorts into bossTable.
    */
   public static void loadEnemyTable(String name) {
      try {
         DataInputStream stream = new DataInputStream(MIDPHelper.getResourceAsStream("/d/" + name + ".hy"));
         stringCount = stream.readByte();
         enemyNames = new String[stringCount];

         for(int i = 0; i < stringCount; ++i) {
            enemyNames[i] = stream.readUTF();
         }

         extraCols = stream.readByte();
         bossTable = new short[stringCount][extraCols];

         for(int i = 0; i < stringCount; ++i) {
            for(int j = 0; j < extraCols; ++j) {
               bossTable[i][j] = stream.readShort();
            }
         }

         stream.close();
         System.gc();
      } catch (IOException e) {
         ;
      }

   }

   /**
    * Steps from index in the direction of step, wrapping, until it finds an enemy with HP above 0.
    * With three enemies, index 2 dead and step 1, it lands on 0. At least one living enemy is
    * required, or the loop does not end.
    */
   private void advanceTarget(int index, int step) {
      while(this.enemyStats[index][2] <= 0) {
         index += step;
         if (index < 0) {
            index = (byte)(this.enemyTotal - 1);
         } else if (index > this.enemyTotal - 1) {
            index = 0;
         }
      }

      this.targetSlot = index;
   }

   /**
    * Same search over allies, storing the result in activeUnit; at least one living ally is
    * required.
    */
   private void advanceAllyTarget(int index, int step) {
      while(Party.currentStats[rosterIndex[index]][2] <= 0) {
         index += step;
         if (index < 0) {
            index = (byte)(this.unitCount - 1);
         } else if (index > this.unitCount - 1) {
            index = 0;
         }
      }

      activeUnit = index;
   }

   /**
    * Cost is the member's max MP at its level times a percentage from effectSlots, with the column
    * given by effectSlots[skillId][11]+1. A max MP of 200 and 15 percent cost 30.
    */
   private void updateSkillCost() {
      if (skillIds == null) {
         this.skillId = -1;
         this.skillMpCost = 0;
      } else {
         this.skillId = skillIds[this.menuCursor];
         this.skillMpCost = Party.computeStat(Party.levels[rosterIndex[activeUnit]], rosterIndex[activeUnit], 3) * Party.effectSlots[this.skillId][Party.effectSlots[this.skillId][11] + 1] / 100;
      }

      // Refreshes the description lines that phase 3 draws under the menu.
      Party.setDescription(this.skillId, this.skillMpCost);
   }

   /**
    * Inactive slots count as dead, and with no enemies the result is true.
    */
   private boolean allEnemiesDead() {
      boolean result;
      for(int i = 0; i < this.enemyTotal; ++i) {
         if (isSlotActive(this.enemyFlags[i]) && this.enemyStats[i][2] > 0) {
            result = false;
            return result;
         }
      }

      result = true;
      return result;
   }

   /**
    * Only HP is checked here, not the slot masks.
    */
   private boolean allAlliesDead() {
      boolean result;
      for(int i = 0; i < this.unitCount; ++i) {
         if (Party.currentStats[rosterIndex[i]][2] > 0) {
            result = false;
            return result;
         }
      }

      result = true;
      return result;
   }

   // sorts sprites by their y so lower ones are drawn on top
   private void sortDrawOrder(int unused) {
      // Exchange sort on drawOrder by sprite y; with at most six sprites the quadratic cost does
      // not matter.
      for(int i = 0; i < this.unitCount + this.enemyTotal - 1; ++i) {
         for(int j = i + 1; j < this.unitCount + this.enemyTotal; ++j) {
            if (unitSprites[this.drawOrder[j]].posY < unitSprites[this.drawOrder[i]].posY) {
               byte swap = this.drawOrder[i];
               this.drawOrder[i] = this.drawOrder[j];
               this.drawOrder[j] = swap;
            }
         }
      }

   }

   /**
    * Settles an ally's pose after a hit. A downed ally loses its earned experience and pending
    * level-ups from this battle, and HP is clamped to 0. Mirrored sprites are left as they are.
    */
   private void updateAllyStatus(int unit) {
      if (!unitSprites[unit].mirrored && isSlotActive(this.unitMasks[unit])) {
         if (Party.currentStats[rosterIndex[unit]][2] <= 0) {
            Party.currentStats[rosterIndex[unit]][2] = 0;
            this.dropCounts[unit] = 0;
            this.statusTurns[unit] = 0;
            unitSprites[unit].setAction((byte)3);
         } else {
            unitSprites[unit].setAction((byte)0);
         }
      }

   }

   /**
    * Clamps a defeated enemy's HP to 0 and shows action 3, otherwise returns it to action 0.
    */
   private void updateEnemyStatus(int unit) {
      if (!unitSprites[this.unitCount + unit].mirrored && isSlotActive(this.enemyFlags[unit])) {
         if (this.enemyStats[unit][2] <= 0) {
            this.enemyStats[unit][2] = 0;
            unitSprites[this.unitCount + unit].setAction((byte)3);
         } else {
            unitSprites[this.unitCount + unit].setAction((byte)0);
         }
      }

   }

   /**
    * Collects the non-empty Party.partyIdx entries from 0 up to and including partyCount into
    * rosterIndex. If every member is at 0 HP, it refills HP and MP to their computed maxima before
    * the battle.
    */
   private void initRoster() {
      this.unitCount = 0;

      for(int i = 0; i <= Party.partyCount; ++i) {
         if (Party.partyIdx[i] != -1) {
            rosterIndex[this.unitCount] = Party.partyIdx[i];
            ++this.unitCount;
         }
      }

      boolean allDead = true;

      for(int i = 0; i < this.unitCount; ++i) {
         if (Party.currentStats[rosterIndex[i]][2] > 0) {
            allDead = false;
            break;
         }
      }

      if (allDead) {
         for(int i = 0; i < this.unitCount; ++i) {
            Party.currentStats[rosterIndex[i]][2] = Party.computeStat(Party.levels[rosterIndex[i]], rosterIndex[i], 2);
            Party.currentStats[rosterIndex[i]][3] = Party.computeStat(Party.levels[rosterIndex[i]], rosterIndex[i], 3);
         }
      }

      // Every ally starts active; loadUnitBuffs then rebuilds each member's status chances from
      // the current equipment.
      this.unitMasks = new int[this.unitCount];

      for(int i = 0; i < this.unitCount; ++i) {
         loadUnitBuffs(rosterIndex[i]);
         this.unitMasks[i] = aliveMask | 0;
      }

   }

   /**
    * Recomputes the level-up preview from the experience earned in baseGauges. statusTurns becomes
    * the number of levels that experience would grant and statusKinds the current level. A downed
    * ally gets zeros, so phase 11 grants it nothing.
    */
   public final void setupUnit(int unit, boolean withSprite) {
      if (Party.currentStats[rosterIndex[unit]][2] > 0) {
         this.dropCounts[unit] = this.baseGauges[unit];
         this.statusTurns[unit] = (byte)Party.levelGain(rosterIndex[unit], this.dropCounts[unit]);
         this.statusKinds[unit] = Party.getLevel(rosterIndex[unit]);
      } else {
         this.dropCounts[unit] = 0;
         this.statusTurns[unit] = 0;
         this.statusKinds[unit] = 0;
      }

      if (withSprite) {
         unitSprites[unit].setAction((byte)0);
      }

   }

   /**
    * Draws in layers: background, units in drawOrder, skill sprites, enemy HP bars, floating
    * numbers, ally statuses, cast effects, then the panel for the current phase. Painting also
    * advances the text countdowns and the flash counters, so those animations run at the paint
    * rate.
    */
   public final void paint(Graphics canvas) {
      HudRenderer.fillScreen(canvas, 4469075);
      canvas.drawImage(this.backgroundImage, 0, 0, 0);

      // A failure while drawing one sprite is printed and the remaining sprites are still drawn.
      for(int i = 0; i < this.unitCount + this.enemyTotal; ++i) {
         try {
            unitSprites[this.drawOrder[i]].render(canvas);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      for(int i = 0; i < this.skillSprites.length; ++i) {
         this.skillSprites[i].render(canvas);
      }

      // HP bars only appear while gauges run or a target is picked. Width is HP*30/max+1, so 150
      // of 300 gives 16 pixels.
      if (this.phase == 2 | this.phase == -1) {
         for(int i = 0; i < this.enemyTotal; ++i) {
            if (isSlotActive(this.enemyFlags[i]) && this.enemyStats[i][2] > 0) {
               if (GameMain.scriptedBattle) {
                  HudRenderer.drawSlot(canvas, unitSprites[this.unitCount + i].posX - TileMap.getScrollX() - 40, unitSprites[this.unitCount + i].posY - TileMap.getScrollY() - this.hitOffsets[i] - 10, 5, GameText.colors[3], this.enemyStats[i][2] * 30 / this.enemyMaxHp[i] + 1, 30);
                  int shown = 0;

                  // Shows up to three running enemy statuses as icons spaced 16 pixels apart, each
                  // with its remaining count.
                  for(int s = 0; s < 3; ++s) {
                     if (this.skillCounters[i][(s << 1) + 1] > 0) {
                        HudRenderer.drawImageRegion(canvas, this.statusIcons, s * 9, 0, 9, 9, 0, shown * 16 + (unitSprites[this.unitCount + i].posX - TileMap.getScrollX() - 31), unitSprites[this.unitCount + i].posY - TileMap.getScrollY() - this.hitOffsets[i] - 20);
                        HudRenderer.drawNumber(canvas, this.skillCounters[i][(s << 1) + 1], unitSprites[this.unitCount + i].posX - TileMap.getScrollX() - 31 + shown * 16 + 7, unitSprites[this.unitCount + i].posY - TileMap.getScrollY() - this.hitOffsets[i] - 20 + 3, 2, 0);
                        ++shown;
                     }
                  }
               } else {
                  HudRenderer.drawSlot(canvas, unitSprites[this.unitCount + i].posX - TileMap.getScrollX() - 40, unitSprites[this.unitCount + i].posY - TileMap.getScrollY() - this.hitOffsets[i] - 10, 5, GameText.colors[3], this.enemyStats[i][2] * 30 / this.enemyMaxHp[i] + 1, 30);
                  int shown = 0;

                  for(int s = 0; s < 3; ++s) {
                     if (this.skillCounters[i][(s << 1) + 1] > 0) {
                        HudRenderer.drawImageRegion(canvas, this.statusIcons, s * 9, 0, 9, 9, 0, shown * 16 + (unitSprites[this.unitCount + i].posX - TileMap.getScrollX() - 31), unitSprites[this.unitCount + i].posY - TileMap.getScrollY() - this.hitOffsets[i] - 20);
                        HudRenderer.drawNumber(canvas, this.skillCounters[i][(s << 1) + 1], unitSprites[this.unitCount + i].posX - TileMap.getScrollX() - 31 + shown * 16 + 7, unitSprites[this.unitCount + i].posY - TileMap.getScrollY() - this.hitOffsets[i] - 20 + 3, 2, 0);
                        ++shown;
                     }
                  }
               }
            }
         }
      }

      // Each of the six ring entries: retire the finished hit burst, draw the number while its
      // countdown is 0 or more, then draw the burst.
      for(int i = 0; i < 6; ++i) {
         if (this.hitSprites[i].isDue(1)) {
            this.hitSprites[i].setActive(false);
         }

         // The drawn y adds the countdown, so the text rises one pixel per paint as it falls from
         // 30.
         if (this.damageInfo[i][0] >= 0 && !this.hideDamage[i]) {
            if (this.damageInfo[i][1] != -9999) {
               if (this.damageInfo[i][1] <= 0) {
                  int amount = Math.abs(this.damageInfo[i][1]);
                  int textX = this.damageInfo[i][2];
                  int textY = this.damageInfo[i][3] - 20 - 30;
                  drawDamageValue(canvas, amount, textX, this.damageInfo[i][0] + textY, 17, true);
               } else {
                  int amount = Math.abs(this.damageInfo[i][1]);
                  int textX = this.damageInfo[i][2];
                  int textY = this.damageInfo[i][3] - 20 - 30;
                  drawDamageValue(canvas, amount, textX, this.damageInfo[i][0] + textY, 17, false);
               }
            }

            this.effectSprites[i].render(canvas);
            // The effect sprite for the entry is hidden once the countdown reaches 15, halfway
            // through the text.
            --this.damageInfo[i][0];
            if (this.damageInfo[i][0] <= 15) {
               this.effectSprites[i].setActive(false);
            }
         }

         this.hitSprites[i].render(canvas);
      }

      // Ally status icons are hidden in phase 7 and use the same three-pair layout as the enemy
      // icons.
      for(int i = 0; i < this.unitCount; ++i) {
         if (this.phase != 7 && isSlotActive(this.unitMasks[i]) && Party.maxStats[i][2] > 0) {
            int shown = 0;

            for(int s = 0; s < 3; ++s) {
               if (this.statusCounters[i][(s << 1) + 1] > 0) {
                  HudRenderer.drawImageRegion(canvas, this.statusIcons, s * 9, 0, 9, 9, 0, shown * 16 + (this.allyOffsets[this.unitCount - 1][i][0] + 180 + 6), this.allyOffsets[this.unitCount - 1][i][1] + 320 - 57);
                  HudRenderer.drawImageRegion(canvas, ImageLoader.icons[3], 165, 0, 15, 23, 0, this.allyOffsets[this.unitCount - 1][i][0] + 180 + 6 + shown * 16 + 7 - 20, this.allyOffsets[this.unitCount - 1][i][1] + 320 - 57 + 3);
                  HudRenderer.drawNumber(canvas, Math.abs(this.statusCounters[i][(s << 1) + 1]), this.allyOffsets[this.unitCount - 1][i][0] + 180 + 6 + shown * 16 + 7, this.allyOffsets[this.unitCount - 1][i][1] + 320 - 57 + 3, 3, 20);
                  ++shown;
               }
            }
         }
      }

      for(byte i = 0; i < 3; ++i) {
         castEffects[i].render(canvas);
      }

      switch(this.phase) {
      case -1:
         drawMenuFrame(canvas);
         this.drawGaugeBar(canvas, 620);
         break;
      case 0: {
         this.drawSelectionMarkers(canvas, true, false);
         // activeUnit 100 (the whole party) shows the gauge bar instead of a single member's
         // panel.
         if (activeUnit > 3) {
            drawMenuFrame(canvas);
            this.drawGaugeBar(canvas, 620);
            break;
         }

         int member = rosterIndex[activeUnit];
         if (member <= 3) {
            HudRenderer.resetClip(canvas);
            HudRenderer.resetClip(canvas);
            HudRenderer.drawImageRegion(canvas, fightUiImage, 6, 0, 4, 23, 2, 0, 0);
            HudRenderer.drawImageRegion(canvas, fightUiImage, 6, 0, 4, 23, 0, 356, 0);

            for(int j = 0; j < 88; ++j) {
               HudRenderer.drawImageRegion(canvas, fightUiImage, 0, 0, 4, 23, 0, j * 4 + 4, 0);
            }

            drawMenuFrame(canvas);
            HudRenderer.drawBitmapText(canvas, ImageLoader.textBitmaps[member + 1], 180, 13, 16777215, 3);
            HudRenderer.drawImageRegion(canvas, GameMenu.headSprite, GameMenu.headRegions[member + 4][0], GameMenu.headRegions[member + 4][1], GameMenu.headRegions[member + 4][2], GameMenu.headRegions[member + 4][3], 0, 0, 640 - GameMenu.headRegions[member + 4][3]);
            HudRenderer.resetClip(canvas);
            // The blink state picks normal or alternate colours for the lower bar, and the
            // following lines repaint both bar backgrounds.
            if (flashFrames < 4) {
               drawBar3(canvas, 225, 627, barColors[3], barColors[4], barColors[5], 70);
            } else {
               drawBar3(canvas, 225, 627, 12924380, 7671512, 5312692, 70);
            }

            drawBar3(canvas, 225, 612, 15788224, 9336636, 4402705, 70);
            drawBar3(canvas, 225, 627, 15788224, 9336636, 4402705, 70);
            // the MP bar blinks while MP is below a quarter
            if (Party.currentStats[member][3] >= Party.maxStats[member][3] / 4 || ++flashFrames > 8) {
               flashFrames = 0;
            }

            // j = 0 is HP and j = 1 is MP; width is value*70/max, so 45 of 90 gives 35 pixels. MP
            // is skipped while the blink counter is 4 or more.
            for(int j = 0; j < 2; ++j) {
               short value = Party.currentStats[member][j + 2];
               short max = Party.maxStats[member][j + 2];
               if (j == 0 || flashFrames < 4) {
                  int barY = j * 15 + 612;
                  int color1 = barColors[j * 3];
                  int color2 = barColors[j * 3 + 1];
                  int color3 = barColors[j * 3 + 2];
                  if (value <= 0) {
                     value = 0;
                  }

                  // A max of 0 would divide by zero here, so members need positive max HP and MP.
                  drawBar3(canvas, 225, barY, color1, color2, color3, value * 70 / max);
               }

               HudRenderer.drawNumber(canvas, Party.currentStats[member][j + 2] < 0 ? 0 : (int)Party.currentStats[member][j + 2], 260, j * 15 + 605, 2, 24);
               HudRenderer.drawImageRegion(canvas, ImageLoader.icons[2], 60, 0, 5, 7, 0, 260, j * 15 + 605);
               HudRenderer.drawNumber(canvas, Party.maxStats[member][j + 2], 265, j * 15 + 605, 2, 20);
            }

            HudRenderer.drawBitmapText(canvas, ImageLoader.textBitmaps[100], 200, 605, 16777215, 20);
            HudRenderer.drawBitmapText(canvas, ImageLoader.textBitmaps[101], 200, 620, 16777215, 20);
         }
         break;
      }
      case 1:
         this.cursorSprite.render(canvas);
         break;
      case 2:
         this.drawSelectionMarkers(canvas, false, true);
         drawMenuFrame(canvas);
         this.drawGaugeBar(canvas, 620);
         break;
      // Skill menu: three rows 27 pixels apart starting at menuTop, with a scroll bar over the
      // member's whole group list.
      case 3: {
         int member = rosterIndex[activeUnit];
         HudRenderer.resetClip(canvas);
         HudRenderer.drawBevelBox(canvas, 97, 233, 166, 174, 1847617, 4);
         HudRenderer.drawBevelBox(canvas, 100, 323, 160, 78, 997449, 4);
         HudRenderer.drawScrollBar(canvas, 246, 238, 73, (byte)Party.groupTable[member].length, this.menuCursor, 0, 4941954);

         for(int row = this.menuTop; row < this.menuTop + 3; ++row) {
            if (this.menuCursor == row) {
               HudRenderer.drawTrayFrame(canvas, 113, (row - this.menuTop) * 27 + 238 + 3, 120, 1);
            } else {
               int rowY = (row - this.menuTop) * 27 + 238 + 3;

               for(int edge = 0; edge < 3; ++edge) {
                  int shade = edge % 2;
                  canvas.setColor(0);
                  canvas.drawRect(edge + 113, rowY + edge, 120 - edge * 2, 20 - edge * 2);
               }
            }

            // Rows from menuPage onward are entries without a usable skill and show a fixed text
            // bitmap instead of a name.
            if (row >= this.menuPage) {
               HudRenderer.drawBitmapText(canvas, ImageLoader.textBitmaps[94], 173, (row - this.menuTop) * 27 + 252, this.menuCursor == row ? 16777215 : 12758616, 3);
            } else {
               HudRenderer.drawBitmapText(canvas, Party.effectRows[skillIds[row]], 173, (row - this.menuTop) * 27 + 256, this.menuCursor == row ? 16777215 : 12758616, 33);
            }
         }

         // The description is shown only while the cursor is on a usable skill, matching when
         // updateSkillCost runs.
         if (this.menuCursor < this.menuPage) {
            for(int line = 0; line < Party.descLines.length; ++line) {
               HudRenderer.drawText(canvas, Party.descLines[line], 180, line * 27 + (336 - GameText.halfFontHeight), 17, 12758616);
            }
         }
         break;
      }
      case 7:
         drawMenuFrame(canvas);
         this.drawGaugeBar(canvas, 620);
         break;
      // Before the first payout step (currentSlot -1) a banner is drawn; afterwards GameMain's
      // popup shows each reward.
      case 11:
         if (!HudRenderer.showingMessage) {
            if (this.currentSlot < 0) {
               HudRenderer.drawFrame(canvas, 100, 320 - GameText.fontHeight - 6, 160, GameText.fontHeight + 6 << 1, 0);
               HudRenderer.drawText(canvas, "战斗胜利", 180, 320, 3, 12758616);
            } else if (this.currentSlot < this.totalSlots) {
               GameMain.paintPopup(canvas);
            }
         }
         break;
      // Alternates between two fill colours on each paint, nine times, then clears flashing.
      case 13:
         if (this.flashing) {
            if (this.flashTimer % 2 == 0) {
               HudRenderer.fillScreen(canvas, 11272192);
            } else {
               HudRenderer.fillScreen(canvas, 16777215);
            }

            ++this.flashTimer;
            if (this.flashTimer > 8) {
               this.flashing = false;
            }
         }
         break;
      default:
         break;
      }

      // The bottom bar is drawn last, over every phase.
      HudRenderer.drawBottomBar(canvas, true, true);
   }

   /**
    * Builds one skill sprite per effectSlots row, plus a spare at the end that is copied from row
    * 0 and used by resetToMenu and phase 13. It then builds ally sprites and gauges, and with
    * reload true it also rebuilds the roster and enemy sprites. castEffects must already be
    * loaded, since rows of sprite kind 11 copy castEffects[0].
    */
   public final void loadSprites(boolean reload) {
      if (reload) {
         this.initRoster();
         this.statusCounters = new int[this.unitCount][12];
      }

      this.skillSprites = new MapSprite[Party.effectSlots.length + 1];

      for(int i = 0; i < this.skillSprites.length; ++i) {
         if (i == this.skillSprites.length - 1) {
            this.skillSprites[i] = MapSprite.copy(this.skillSprites[0]);
            this.skillSprites[i].setActive(false);
            break;
         }

         // Rows whose sprite id matches an earlier row end up with a copy of that row's sprite;
         // rows with no match end up with a freshly loaded one.
         if (Party.effectSlots[i][6] == 11) {
            this.skillSprites[i] = MapSprite.copy(castEffects[0]);
         } else if (i > 0) {
            for(int j = i - 1; j >= 0; --j) {
               if (Party.effectSlots[i][6] == Party.effectSlots[j][6]) {
                  this.skillSprites[i] = MapSprite.copy(this.skillSprites[j]);
                  this.skillSprites[i].setActive(false);
                  break;
               }

               this.skillSprites[i] = ImageLoader.loadSprite(Party.effectSlots[i][6]);
            }
         } else {
            this.skillSprites[i] = ImageLoader.loadSprite(Party.effectSlots[i][6]);
         }

         this.skillSprites[i].setActive(false);
      }

      // unitSprites is resized here, so any earlier references into it are dropped.
      unitSprites = new MapSprite[this.unitCount + this.enemyTotal];
      this.drawOrder = new byte[this.unitCount + this.enemyTotal];
      allyGauges = new int[this.unitCount << 1];
      this.allySpeeds = new int[this.unitCount];

      for(int i = 0; i < allyGauges.length; ++i) {
         allyGauges[i] = -1;
      }

      for(byte i = 0; i < this.unitCount; ++i) {
         if (isSlotActive(this.unitMasks[i])) {
            unitSprites[i] = ImageLoader.loadSprite(rosterIndex[i] + 200 + 1);
            // Gauges start at a random fill between 0 and 1000 of 4800, and fill by maxStats speed
            // per update; speed 60 needs 80 frames from empty.
            allyGauges[i << 1] = MathUtils.randomInRange(0, 1000);
            allyGauges[(i << 1) + 1] = 4800;
            this.allySpeeds[i] = Party.maxStats[rosterIndex[i]][5];
         }

         if (Party.currentStats[rosterIndex[i]][2] > 0) {
            unitSprites[i].setPositionAndAnim(this.originX + this.allyOffsets[this.unitCount - 1][i][0], this.originY + this.allyOffsets[this.unitCount - 1][i][1], (byte)0);
         } else {
            unitSprites[i].setPositionAndAnim(this.originX + this.allyOffsets[this.unitCount - 1][i][0], this.originY + this.allyOffsets[this.unitCount - 1][i][1], (byte)3);
         }

         unitSprites[i].setActive(true);
         this.drawOrder[i] = (byte)i;
      }

      // With reload, enemy sprites are rebuilt in place from the table that matches the battle
      // type, and defeated enemies stay hidden.
      if (reload) {
         for(int i = 0; i < this.enemyTotal; ++i) {
            if (GameMain.scriptedBattle) {
               unitSprites[this.unitCount + i] = ImageLoader.loadSprite(bossTable[(short)(this.enemyFlags[i] & 0xffff)][9]);
               unitSprites[this.unitCount + i].setPositionAndAnim(this.originX + spritePosA[(short)(this.enemyFlags[i] & 0xffff)][0], this.originY + spritePosA[(short)(this.enemyFlags[i] & 0xffff)][1], (byte)0);
            } else {
               unitSprites[this.unitCount + i] = ImageLoader.loadSprite(enemyTable[(short)(this.enemyFlags[i] & 0xffff)][9]);
               unitSprites[this.unitCount + i].setPositionAndAnim(this.originX + this.enemyOffsets[this.enemyTotal - 1][i][0], this.originY + this.enemyOffsets[this.enemyTotal - 1][i][1], (byte)0);
            }

            if (this.enemyStats[i][2] > 0) {
               unitSprites[this.unitCount + i].setActive(true);
            } else {
               unitSprites[this.unitCount + i].setActive(false);
            }

            this.drawOrder[this.unitCount + i] = (byte)(this.unitCount + i);
         }

         this.sortDrawOrder(-1);
      }

   }

   /**
    * Sets up a new battle. It places the origin at the screen centre, builds allies and enemies,
    * loads the images and the effect rings, computes enemy stats and rewards into dropCounts, and
    * finishes in phase -1. The static tables and Party data must be ready beforehand.
    */
   public final void enterBattle() {
      this.turnEnded = false;
      HudRenderer.showingMessage = false;
      this.targetSlot = 0;
      activeUnit = 0;
      // Battle positions are offsets from this world point, which is the screen centre at the
      // current scroll.
      this.originX = TileMap.getScrollX() + 180;
      this.originY = TileMap.getScrollY() + 320;
      this.initRoster();
      // Scripted battles take enemyCount and activeUnitIds from outside; enemyCount must match the
      // number of ids set.
      if (GameMain.scriptedBattle) {
         this.enemyTotal = enemyCount;
         this.enemyFlags = new int[this.enemyTotal];

         for(int i = 0; i < this.enemyFlags.length; ++i) {
            this.enemyFlags[i] = activeUnitIds[i] | aliveMask;
         }
      } else {
         this.rareDropChance = 15;
         // Random encounters get between max(2, unitCount) and min(unitCount+1, 3) enemies: one
         // ally faces 2, two allies face 2 or 3, three allies face 3.
         this.enemyTotal = (byte)MathUtils.randomInRange(this.unitCount < 2 ? 2 : this.unitCount, this.unitCount > 2 ? 3 : this.unitCount + 1);
         encounterIds = new byte[this.enemyTotal];

         for(int i = 0; i < this.enemyTotal; ++i) {
            // Each random enemy is one of the two kinds listed in Party.codeBytes.
            encounterIds[i] = Party.codeBytes[MathUtils.randomInRange(0, 1)];
         }

         this.enemyFlags = new int[this.enemyTotal];

         for(int i = 0; i < encounterIds.length; ++i) {
            this.enemyFlags[i] = encounterIds[i] | aliveMask;
         }
      }

      // Per-battle counters start empty. dropCounts has one extra slot after the allies for money.
      this.statusCounters = new int[this.unitCount][12];
      this.skillCounters = new int[this.enemyTotal][12];
      this.dropCounts = new int[this.unitCount + 1];
      this.statusTurns = new byte[this.unitCount];
      this.statusKinds = new byte[this.unitCount];
      this.statusIcons = ImageLoader.loadImage("/f/b");
      this.backgroundImage = ImageLoader.loadImage("/f/F_BG");
      if (fightUiImage == null) {
         fightUiImage = ImageLoader.loadImage("/f/fightUI");
      }

      if (GameMenu.headSprite == null) {
         GameMenu.headSprite = ImageLoader.loadImage("/h/head");
      }

      this.iconsImage = ImageLoader.loadImage("/f/f_icon");

      // Six effect sprites and three cast effects share one loaded sprite each through
      // MapSprite.copy.
      for(int i = 0; i < this.effectSprites.length; ++i) {
         if (i == 0) {
            this.effectSprites[i] = ImageLoader.loadSprite(303);
         } else {
            this.effectSprites[i] = MapSprite.copy(this.effectSprites[0]);
         }

         this.effectSprites[i].setActive(false);
      }

      for(byte i = 0; i < 3; ++i) {
         if (i == 0) {
            castEffects[0] = ImageLoader.loadSprite(11);
         } else {
            castEffects[i] = MapSprite.copy(castEffects[0]);
         }

         castEffects[i].setActive(false);
      }

      this.cursorSprite = ImageLoader.loadSprite(200);
      this.cursorSprite.setPositionAndAnim(this.originX - 1, this.originY + 20, GameMain.soundOn ? (byte)7 : (byte)2);
      this.cursorSprite.setActive(true);

      // Clears the damage-text ring so that numbers from the last battle do not reappear.
      for(int i = 0; i < 6; ++i) {
         for(int j = 0; j < this.damageInfo[i].length; ++j) {
            this.damageInfo[i][j] = 0;
         }

         this.hasCrit[i] = false;
      }

      this.damageSlot = 0;
      // Runs after castEffects is loaded, which loadSprites needs.
      this.loadSprites(false);

      for(byte i = 0; i < 6; ++i) {
         if (i == 0) {
            this.hitSprites[i] = ImageLoader.loadSprite(204);
         } else {
            this.hitSprites[i] = MapSprite.copy(this.hitSprites[0]);
         }

         this.hitSprites[i].setActive(false);
      }

      // Enemy arrays are sized to enemyTotal. Gauges start at -1 until an active enemy's gauge is
      // set.
      this.enemyGauges = new int[this.enemyTotal << 1];
      this.enemySpeeds = new int[this.enemyTotal];
      this.enemyStats = new int[this.enemyTotal][];
      this.levels = new byte[this.enemyTotal];
      this.slotNames = new String[this.enemyTotal];
      this.enemyMaxHp = new int[this.enemyTotal];
      this.hitOffsets = new short[this.enemyTotal];

      for(int i = 0; i < this.enemyGauges.length; ++i) {
         this.enemyGauges[i] = -1;
      }

      for(int i = 0; i < this.enemyTotal; ++i) {
         // Scripted enemies read gauge size, speed and sprite from bossTable and copy their stat
         // row directly.
         if (GameMain.scriptedBattle) {
            if (isSlotActive(this.enemyFlags[i])) {
               this.enemyGauges[i << 1] = MathUtils.randomInRange(0, 1000);
               this.enemyGauges[(i << 1) + 1] = bossTable[(short)(this.enemyFlags[i] & 0xffff)][7];
               this.enemySpeeds[i] = bossTable[(short)(this.enemyFlags[i] & 0xffff)][5];
               unitSprites[this.unitCount + i] = ImageLoader.loadSprite(bossTable[(short)(this.enemyFlags[i] & 0xffff)][9]);
            }

            if (isSlotActive(this.enemyFlags[i])) {
               this.slotNames[i] = enemyNames[activeUnitIds[i]];
               this.enemyStats[i] = new int[extraCols];

               for(int j = 0; j < extraCols; ++j) {
                  this.enemyStats[i][j] = bossTable[(short)(this.enemyFlags[i] & 0xffff)][j];
                  if (j == 2) {
                     // Stored HP is the table value times 100, so a table value of 12 gives 1200
                     // HP.
                     this.enemyStats[i][j] *= 100;
                  }
               }

               this.levels[i] = (byte)this.enemyStats[i][11];
               // Experience is column 15 times the enemy count times speedScale times 10, and each
               // ally receives speedScale times that. It is assigned rather than added, so the
               // last active enemy's value stands.
               int exp = this.enemyStats[i][15] * enemyCount * speedScale * 10;

               for(int j = 0; j < this.unitCount; ++j) {
                  this.dropCounts[j] = speedScale * exp;
               }

               // Money is column 16 times 10.
               this.dropCounts[this.unitCount] = this.enemyStats[i][16] * 10;
               int[] oldDrops = this.dropCounts;
               int length = oldDrops.length;
               int extra = 0;

               // Columns 17 to 19 that are not -1 are counted, and that many item entries are
               // appended after the money slot.
               for(int j = 0; j < 3; ++j) {
                  if (this.enemyStats[i][j + 17] != -1) {
                     ++extra;
                  }
               }

               if (extra != 0) {
                  this.dropCounts = new int[this.dropCounts.length + extra];
                  System.arraycopy(oldDrops, 0, this.dropCounts, 0, length);

                  for(int j = 0; j < extra; ++j) {
                     this.dropCounts[length + j] = this.enemyStats[0][j + 17];
                  }
               }
            }
         } else {
            if (isSlotActive(this.enemyFlags[i])) {
               this.enemyGauges[i << 1] = MathUtils.randomInRange(0, 1000);
               this.enemyGauges[(i << 1) + 1] = enemyTable[(short)(this.enemyFlags[i] & 0xffff)][7];
               this.enemySpeeds[i] = enemyTable[(short)(this.enemyFlags[i] & 0xffff)][5];
               unitSprites[this.unitCount + i] = ImageLoader.loadSprite(enemyTable[(short)(this.enemyFlags[i] & 0xffff)][9]);
            }

            if (isSlotActive(this.enemyFlags[i])) {
               // A random enemy is at baseLevel or one below it, and never under 1.
               this.levels[i] = (byte)(baseLevel + MathUtils.randomInRange(-1, 0));
               if (this.levels[i] <= 0) {
                  this.levels[i] = 1;
               }

               this.enemyStats[i] = new int[enemyTableCols];

               // attack, defense and HP grow along quadratic level curves
               for(int j = 0; j < enemyTableCols; ++j) {
                  if (j == 0) {
                     byte level = this.levels[i];
                     int curve;
                     if (GameMain.slotFlags[7] != 0) {
                        curve = 4;
                     } else {
                        curve = 3;
                     }

                     // Attack is the decade base plus (a(l-1)^2 + b(l-1) + c)/d. Coefficients 2,
                     // 10, 0, 1 at level 6 add 2*25 + 50 = 100. GameMain.slotFlags[7] switches
                     // from curve row 3 to row 4.
                     int growth = (attackCurves[curve][coefA] * (level - 1) * (level - 1) + attackCurves[curve][coefB] * (level - 1) + attackCurves[curve][coefC]) / attackCurves[curve][coefD];
                     this.enemyStats[i][j] = expTable[5][(level - 1) / 10] + growth;
                  } else if (j == 2) {
                     byte level = this.levels[i];
                     int curve;
                     if (GameMain.slotFlags[7] != 0) {
                        curve = 4;
                     } else {
                        curve = 3;
                     }

                     int growth = (hpCurves[curve][coefA] * (level - 1) * (level - 1) + hpCurves[curve][coefB] * (level - 1) + hpCurves[curve][coefC]) / hpCurves[curve][coefD];
                     this.enemyStats[i][j] = expTable[7][(level - 1) / 10] + growth;
                  } else if (j == 1) {
                     byte level = this.levels[i];
                     int curve;
                     if (GameMain.slotFlags[7] != 0) {
                        curve = 4;
                     } else {
                        curve = 3;
                     }

                     int growth = (defenseCurves[curve][coefA] * (level - 1) * (level - 1) + defenseCurves[curve][coefB] * (level - 1) + defenseCurves[curve][coefC]) / defenseCurves[curve][coefD];
                     this.enemyStats[i][j] = expTable[6][(level - 1) / 10] + growth;
                  } else {
                     this.enemyStats[i][j] = enemyTable[(short)(this.enemyFlags[i] & 0xffff)][j];
                  }
               }

               // Base experience follows curve row 1 plus the decade bonus from expTable row 8,
               // without a divisor.
               int exp = expCurves[1][coefA] * (this.levels[i] - 1) * (this.levels[i] - 1) + expCurves[1][coefB] * (this.levels[i] - 1) + expCurves[1][coefC] + expTable[8][(this.levels[i] - 1) / 10];

               for(int j = 0; j < this.unitCount; ++j) {
                  byte memberLevel = Party.getLevel(rosterIndex[j]);
                  // A member at the level cap gains nothing; a waitThreshold of -1 means no cap.
                  if (memberLevel >= ScriptRunner.waitThreshold && ScriptRunner.waitThreshold != -1) {
                     this.dropCounts[j] += 0;
                  } else {
                     // Each level the enemy is above the member adds 20 percent: base 100 with the
                     // enemy two levels higher gives 140. Results of 0 or less become 1, and the
                     // total is scaled by speedScale and added across enemies.
                     this.dropCounts[j] = ((this.levels[i] - memberLevel) * exp / 5 + exp > 0 ? (this.levels[i] - memberLevel) * exp / 5 + exp : 1) * speedScale + this.dropCounts[j];
                  }
               }

               byte leaderLevel = this.levels[0];
               // Money depends on the first enemy's level, from 20 below level 10 up to 26 at
               // level 60 and above, times a roll of about 70 to 140 percent.
               this.dropCounts[this.unitCount] = (leaderLevel < 10 ? 20 : (leaderLevel < 20 ? 21 : (leaderLevel < 30 ? 22 : (leaderLevel < 40 ? 23 : (leaderLevel < 50 ? 24 : (leaderLevel < 60 ? 25 : 26)))))) * MathUtils.randomInRange(70, 140) / 100;
               // Each random enemy may add one rare item, picked from its level decade's row.
               if (MathUtils.randomInRange(0, 100) <= this.rareDropChance) {
                  int[] oldDrops = this.dropCounts;
                  int length = oldDrops.length;
                  this.dropCounts = new int[this.dropCounts.length + 1];
                  System.arraycopy(oldDrops, 0, this.dropCounts, 0, length);
                  this.dropCounts[length] = rareDrops[(this.levels[i] - 1) / 10][MathUtils.randomInRange(0, rareDropCols - 1)];
               }
            }
         }

         // Max HP and the text offset are recorded after the stats are final, for HP bars and text
         // placement.
         if (isSlotActive(this.enemyFlags[i])) {
            this.enemyMaxHp[i] = this.enemyStats[i][2];
            this.hitOffsets[i] = (short)this.enemyStats[i][8];
         }

         if (GameMain.scriptedBattle) {
            unitSprites[this.unitCount + i].setPositionAndAnim(this.originX + spritePosA[(short)(this.enemyFlags[i] & 0xffff)][0], this.originY + spritePosA[(short)(this.enemyFlags[i] & 0xffff)][1], (byte)0);
         } else {
            unitSprites[this.unitCount + i].setPositionAndAnim(this.originX + this.enemyOffsets[this.enemyTotal - 1][i][0], this.originY + this.enemyOffsets[this.enemyTotal - 1][i][1], (byte)0);
         }

         unitSprites[this.unitCount + i].setActive(true);
         this.drawOrder[this.unitCount + i] = (byte)(this.unitCount + i);
      }

      // The earned experience is saved so that exitScreen and setupUnit can restore it, and each
      // ally's level-up preview is computed from it.
      for(int i = 0; i < this.unitCount; ++i) {
         this.baseGauges[i] = this.dropCounts[i];
         this.setupUnit(i, false);
      }

      // Phase 11 pays out slots 0 to totalSlots-1, starting from -1.
      this.totalSlots = (byte)this.dropCounts.length;
      this.currentSlot = -1;
      this.sortDrawOrder(-1);
      this.setPhase(-1);
   }

   /**
    * Does nothing while a message is shown. Otherwise it advances the frame counters and runs one
    * step of the current phase.
    */
   public final void update() {
      if (!HudRenderer.showingMessage) {
         ++this.animFrame;
         // animFrame cycles through 0 to 15; paint uses animFrame>>3 for the marker bob.
         if (this.animFrame > 15) {
            this.animFrame = 0;
         }

         ++this.tickCounter;
         // tickCounter counts 1, 2, then resets to 0, so the draw order is re-sorted on every
         // third gauge frame.
         if (this.tickCounter % 3 == 0) {
            this.tickCounter = 0;
         }

         switch(this.phase) {
         case -1: {
            // Victory is checked first, but the gauge loops still run for this frame.
            if (this.allEnemiesDead()) {
               this.setPhase(11);
            }

            // fill the turn gauges; poison ticks when a gauge is full
            boolean allyTurn = false;
            allies:
            for(byte unit = 0; unit < this.unitCount; ++unit) {
               if (isSlotActive(this.unitMasks[unit]) && Party.currentStats[rosterIndex[unit]][2] > 0) {
                  // A positive count in statusCounters[unit][3] slows the ally's gauge to a
                  // quarter of its speed.
                  if (this.statusCounters[unit][3] <= 0) {
                     allyGauges[unit << 1] += this.allySpeeds[unit];
                  } else {
                     allyGauges[unit << 1] += this.allySpeeds[unit] / 4;
                  }

                  // The gauge is capped at full, so a ready unit waits at full until resetGauge
                  // empties it.
                  if (allyGauges[unit << 1] >= allyGauges[(unit << 1) + 1]) {
                     allyGauges[unit << 1] = allyGauges[(unit << 1) + 1];
                     // While the count is above 1, each full gauge costs statusCounters[unit][0]
                     // percent of max HP. 400 HP at 10 percent loses 40. A death here skips the
                     // turn, and if it downs the last ally the battle is lost.
                     if (this.statusCounters[unit][1] > 1) {
                        this.queueDamageText(unitSprites[unit], true, Party.maxStats[rosterIndex[unit]][2] * this.statusCounters[unit][0] / 100, false, unit);
                        Party.currentStats[rosterIndex[unit]][2] -= Party.maxStats[rosterIndex[unit]][2] * this.statusCounters[unit][0] / 100;
                        --this.statusCounters[unit][1];
                        if (Party.currentStats[rosterIndex[unit]][2] <= 0) {
                           Party.currentStats[rosterIndex[unit]][2] = 0;
                           this.statusCounters[unit][0] = 0;
                           this.statusCounters[unit][1] = 0;
                           unitSprites[unit].setAction((byte)3);
                           if (this.allAlliesDead()) {
                              this.setPhase(12);
                              break allies;
                           }

                           continue;
                        }
                     }

                     // Counts of every status except the first pair tick down once per full gauge.
                     for(int s = 0; s < 6; ++s) {
                        if (this.statusCounters[unit][(s << 1) + 1] > 0 && s != 0) {
                           --this.statusCounters[unit][(s << 1) + 1];
                        }
                     }

                     // The first ready ally takes the turn and starts aimed at the first living
                     // enemy; the enemy loop is skipped for this frame.
                     if (allyGauges[unit << 1] >= allyGauges[(unit << 1) + 1]) {
                        activeUnit = unit;
                        this.attackerSlot = activeUnit;
                        this.advanceTarget(0, 1);
                        allyTurn = true;
                        break;
                     }
                  }
               }
            }

            // Enemies only fill while no ally is ready, so allies act first when both fill in the
            // same frame.
            if (!allyTurn) {
               boolean enemyTurn = false;
               enemies:
               for(byte unit = 0; unit < this.enemyTotal; ++unit) {
                  if (isSlotActive(this.enemyFlags[unit]) && this.enemyStats[unit][2] > 0) {
                     // Enemy counts tick down once every frame their gauge fills, not once per
                     // turn.
                     if (this.skillCounters[unit][3] <= 0) {
                        this.enemyGauges[unit << 1] += this.enemySpeeds[unit];
                     } else {
                        this.enemyGauges[unit << 1] += this.enemySpeeds[unit] * 25 / 100;
                     }

                     // Unlike the allies, every running enemy status ticks here whether or not the
                     // gauge is full.
                     for(int s = 0; s < 6; ++s) {
                        if (this.skillCounters[unit][(s << 1) + 1] > 0 && s != 0) {
                           --this.skillCounters[unit][(s << 1) + 1];
                        }
                     }

                     // Damage over time on enemies uses a count above 0, taken on each full gauge;
                     // a death hides the sprite and may end the battle.
                     if (this.enemyGauges[unit << 1] >= this.enemyGauges[(unit << 1) + 1]) {
                        this.enemyGauges[unit << 1] = this.enemyGauges[(unit << 1) + 1];
                        if (this.skillCounters[unit][1] > 0) {
                           this.queueDamageText(unitSprites[this.unitCount + unit], false, this.enemyMaxHp[unit] * this.skillCounters[unit][0] / 100, false, unit);
                           this.enemyStats[unit][2] -= this.enemyMaxHp[unit] * this.skillCounters[unit][0] / 100;
                           --this.skillCounters[unit][1];
                           if (this.enemyStats[unit][2] <= 0) {
                              this.enemyStats[unit][2] = 0;
                              unitSprites[this.unitCount + unit].setActive(false);
                              this.skillCounters[unit][0] = 0;
                              this.skillCounters[unit][1] = 0;
                              if (this.allEnemiesDead()) {
                                 this.setPhase(11);
                                 break enemies;
                              }

                              continue;
                           }
                        }

                        // The acting enemy is kept in targetSlot and savedTarget; the ally it
                        // attacks is a random living one placed in activeUnit and attackerSlot.
                        this.targetSlot = unit;
                        this.savedTarget = this.targetSlot;
                        this.attackerSlot = -1;
                        this.advanceAllyTarget(MathUtils.randomInRange(0, this.unitCount - 1), 1);
                        this.attackerSlot = activeUnit;
                        enemyTurn = true;
                        break;
                     }
                  }
               }

               // The enemy plays its attack action and the battle moves to phase 7 with mode 10.
               if (enemyTurn) {
                  if (GameMain.scriptedBattle && isSlotActive(this.enemyFlags[this.targetSlot])) {
                     unitSprites[this.targetSlot + this.unitCount].setAction((byte)1);
                     actionMode = 10;
                     this.sortDrawOrder(-1);
                  } else if (isSlotActive(this.enemyFlags[this.targetSlot])) {
                     unitSprites[this.targetSlot + this.unitCount].setAction((byte)1);
                     actionMode = 10;
                     this.sortDrawOrder(-1);
                  }

                  this.setPhase(7);
               }
            } else if (isSlotActive(this.unitMasks[activeUnit])) {
               // An ally's turn starts in phase 0 with mode -100, which waits for a key before
               // opening the command menu.
               this.setPhase(0);
               actionMode = -100;
            }

            // The re-sort is throttled to one frame in three.
            if (this.tickCounter == 1) {
               this.sortDrawOrder(-1);
            }
            break;
         }
         case 0:
            // Mode -100 is the idle wait before the command menu.
            if (actionMode == -100) {
               if (GameMain.consumeKey(196640) && isSlotActive(this.unitMasks[activeUnit])) {
                  this.setPhase(1);
                  this.cursorSprite.setAction(GameMain.soundOn ? (byte)7 : (byte)2);
               }
            } else if (selectedSkill != -1) {
               // With an item chosen, this phase picks the ally to use it on; confirming plays a
               // cast effect and starts phase 7.
               if (GameMain.consumeKey(196640)) {
                  castEffects[this.hitEffectIndex].setPositionAndAnim(unitSprites[activeUnit].posX + 50, unitSprites[activeUnit].posY, (byte)0);
                  castEffects[this.hitEffectIndex].setActive(true);
                  this.hitEffectIndex = ++this.hitEffectIndex > 2 ? (byte)0 : this.hitEffectIndex;
                  comboIndex = -1;
                  this.setPhase(7);
               } else if (GameMain.consumeKey(262144)) {
                  // Cancelling restores the attacker and target saved when the command was chosen.
                  activeUnit = this.attackerSlot;
                  this.targetSlot = this.savedTarget;
                  selectedSkill = -1;
                  this.setPhase(1);
               }

               // activeUnit 100 is above unitCount, so whole-party selections ignore left and
               // right; otherwise the cursor wraps and skips downed allies.
               if (GameMain.consumeKey(20500)) {
                  if (activeUnit <= this.unitCount) {
                     --activeUnit;
                     if (activeUnit < 0) {
                        activeUnit = (byte)(this.unitCount - 1);
                     }

                     this.advanceAllyTarget(activeUnit, -1);
                  }
               } else if (GameMain.consumeKey(41280) && activeUnit <= this.unitCount) {
                  ++activeUnit;
                  if (activeUnit > this.unitCount - 1) {
                     activeUnit = 0;
                  }

                  this.advanceAllyTarget(activeUnit, 1);
               }
            } else if (GameMain.consumeKey(20500)) {
               if (activeUnit <= this.unitCount) {
                  --activeUnit;
                  if (activeUnit < 0) {
                     activeUnit = (byte)(this.unitCount - 1);
                  }

                  this.advanceAllyTarget(activeUnit, -1);
                  this.setPhase(this.phase);
               }
            } else if (GameMain.consumeKey(41280)) {
               if (activeUnit <= this.unitCount) {
                  ++activeUnit;
                  if (activeUnit > this.unitCount - 1) {
                     activeUnit = 0;
                  }

                  this.advanceAllyTarget(activeUnit, 1);
                  this.setPhase(this.phase);
               }
            } else if (GameMain.consumeKey(196640)) {
               // Heal skills (modes -1 and -2) start their effect and go to phase 7.
               this.layoutSprites(true);
               this.setPhase(7);
            } else if (GameMain.consumeKey(262144)) {
               activeUnit = this.attackerSlot;
               this.targetSlot = this.savedTarget;
               this.cursorSprite.setAction(GameMain.soundOn ? (byte)7 : (byte)2);
               this.setPhase(1);
            }
            break;
         case 1:
            // The command menu uses the cursor sprite's action id as its position. Two layouts
            // exist: ids 7 to 12 when GameMain.soundOn is set and ids 2 to 6 plus 12 otherwise.
            // Each key press maps the current id to a neighbour.
            if (GameMain.soundOn) {
               if (GameMain.consumeKey(4112)) {
                  switch(this.cursorSprite.now_A) {
                  case 10:
                     this.cursorSprite.setAction((byte)7);
                     break;
                  default:
                     this.cursorSprite.setAction((byte)11);
                  }
               } else if (GameMain.consumeKey(8256)) {
                  switch(this.cursorSprite.now_A) {
                  case 11:
                     this.cursorSprite.setAction((byte)7);
                     break;
                  default:
                     this.cursorSprite.setAction((byte)10);
                  }
               } else if (GameMain.consumeKey(16388)) {
                  switch(this.cursorSprite.now_A) {
                  case 8:
                     if (GameMain.soundOn) {
                        this.cursorSprite.setAction((byte)12);
                     }
                     break;
                  case 9:
                     this.cursorSprite.setAction((byte)7);
                     break;
                  case 12:
                     break;
                  default:
                     this.cursorSprite.setAction((byte)8);
                  }
               } else if (GameMain.consumeKey(33024)) {
                  switch(this.cursorSprite.now_A) {
                  case 8:
                     this.cursorSprite.setAction((byte)7);
                     break;
                  case 12:
                     this.cursorSprite.setAction((byte)8);
                     break;
                  default:
                     this.cursorSprite.setAction((byte)9);
                  }
               } else if (GameMain.consumeKey(196640)) {
                  // The attacker and target are saved before branching so that later cancels can
                  // restore them.
                  this.attackerSlot = activeUnit;
                  this.savedTarget = this.targetSlot;
                  lastAction = this.cursorSprite.now_A;
                  // Dispatch by position: basic attack goes to target selection, two positions
                  // open GameMenu screens 4 and 2, one tries to flee, one opens the skill menu,
                  // and id 12 enters GameMain screen -7.
                  switch(this.cursorSprite.now_A) {
                  case 7:
                     actionMode = 0;
                     this.setPhase(2);
                     break;
                  case 8:
                     actionMode = -100;
                     this.setPhase(6);
                     GameMenu.enterScreen(4);
                     GameMain.shopOpen = true;
                     break;
                  case 9:
                     actionMode = -100;
                     this.setPhase(10);
                     break;
                  case 10:
                     actionMode = -100;
                     this.setPhase(5);
                     GameMenu.enterScreen(2);
                     break;
                  case 11:
                     actionMode = -100;
                     this.setPhase(3);
                     break;
                  case 12:
                     actionMode = -100;
                     GameMain.enterScreen(-7, true);
                     break;
                  default:
                     break;
                  }
               } else if (GameMain.consumeKey(262144)) {
                  actionMode = -100;
                  this.setPhase(0);
               }
            } else if (GameMain.consumeKey(4112)) {
               // Same navigation for the second layout, shifted to ids 2 to 6.
               switch(this.cursorSprite.now_A) {
               case 5:
                  this.cursorSprite.setAction((byte)2);
                  break;
               default:
                  this.cursorSprite.setAction((byte)6);
               }
            } else if (GameMain.consumeKey(8256)) {
               switch(this.cursorSprite.now_A) {
               case 6:
                  this.cursorSprite.setAction((byte)2);
                  break;
               default:
                  this.cursorSprite.setAction((byte)5);
               }
            } else if (GameMain.consumeKey(16388)) {
               switch(this.cursorSprite.now_A) {
               case 3:
                  if (GameMain.soundOn) {
                     this.cursorSprite.setAction((byte)12);
                  }
                  break;
               case 4:
                  this.cursorSprite.setAction((byte)2);
                  break;
               case 12:
                  break;
               default:
                  this.cursorSprite.setAction((byte)3);
               }
            } else if (GameMain.consumeKey(33024)) {
               switch(this.cursorSprite.now_A) {
               case 3:
                  this.cursorSprite.setAction((byte)2);
                  break;
               case 12:
                  this.cursorSprite.setAction((byte)3);
                  break;
               default:
                  this.cursorSprite.setAction((byte)4);
               }
            } else if (GameMain.consumeKey(196640)) {
               // Same dispatch as the first layout, with attack at id 2.
               this.attackerSlot = activeUnit;
               this.savedTarget = this.targetSlot;
               lastAction = this.cursorSprite.now_A;
               switch(this.cursorSprite.now_A) {
               case 2:
                  actionMode = 0;
                  this.setPhase(2);
                  break;
               case 3:
                  actionMode = -100;
                  this.setPhase(6);
                  GameMenu.enterScreen(4);
                  GameMain.shopOpen = true;
                  break;
               case 4:
                  actionMode = -100;
                  this.setPhase(10);
                  break;
               case 5:
                  actionMode = -100;
                  this.setPhase(5);
                  GameMenu.enterScreen(2);
                  break;
               case 6:
                  actionMode = -100;
                  this.setPhase(3);
                  break;
               case 12:
                  actionMode = -100;
                  GameMain.enterScreen(-7, true);
                  break;
               default:
                  break;
               }
            } else if (GameMain.consumeKey(262144)) {
               actionMode = -100;
               this.setPhase(0);
            }
            break;
         case 2:
            // Target selection wraps and skips dead enemies; with targetSlot 100 (all enemies) the
            // keys do nothing.
            if (GameMain.consumeKey(24644)) {
               if (this.targetSlot <= this.enemyTotal) {
                  --this.targetSlot;
                  if (this.targetSlot < 0) {
                     this.targetSlot = (byte)(this.enemyTotal - 1);
                  }

                  this.advanceTarget(this.targetSlot, -1);
                  this.setPhase(this.phase);
               }
            } else if (GameMain.consumeKey(37136)) {
               if (this.targetSlot <= this.enemyTotal) {
                  ++this.targetSlot;
                  if (this.targetSlot > this.enemyTotal - 1) {
                     this.targetSlot = 0;
                  }

                  this.advanceTarget(this.targetSlot, 1);
                  this.setPhase(this.phase);
               }
            } else if (GameMain.consumeKey(196640)) {
               // A chosen item forces mode 1 before the dispatch below.
               if (selectedSkill != -1) {
                  actionMode = 1;
               }

               switch(actionMode) {
               case 0:
                  // A basic attack moves the attacker onto the target's slot with action 1; phase
                  // 7 then plays the hit.
                  unitSprites[this.attackerSlot].setPositionAndAnim(this.originX + this.enemyOffsets[this.enemyTotal - 1][this.targetSlot][0], this.originY + this.enemyOffsets[this.enemyTotal - 1][this.targetSlot][1], (byte)1);
                  this.sortDrawOrder(-1);
                  this.setPhase(7);
                  break;
               case 1:
               case 2:
                  // Skills start their effect and spend MP through layoutSprites, and only for an
                  // active attacker.
                  if (isSlotActive(this.unitMasks[activeUnit])) {
                     this.layoutSprites(true);
                     this.setPhase(7);
                  }
                  break;
               default:
                  break;
               }
            } else if (GameMain.consumeKey(262144) && isSlotActive(this.unitMasks[activeUnit])) {
               // Cancel also drops the chosen item.
               activeUnit = this.attackerSlot;
               this.targetSlot = this.savedTarget;
               selectedSkill = -1;
               this.setPhase(1);
            }
            break;
         case 3:
            // The cursor wraps over Party.maxSlots rows, and menuTop scrolls to keep three rows
            // visible. With 5 rows, moving up from 0 gives cursor 4 and top 2.
            if (GameMain.consumeKey(16388)) {
               --this.menuCursor;
               if (this.menuTop > 0 && this.menuCursor - this.menuTop <= 0) {
                  --this.menuTop;
               }

               // menuTop is kept at 0 or above for lists shorter than three rows.
               if (this.menuCursor < 0) {
                  this.menuCursor = (byte)(Party.maxSlots - 1);
                  this.menuTop = (byte)(Party.maxSlots - 3);
                  if (this.menuTop < 0) {
                     this.menuTop = 0;
                  }
               }

               if (this.menuCursor < this.menuPage) {
                  this.updateSkillCost();
               }
            } else if (GameMain.consumeKey(33024)) {
               ++this.menuCursor;
               // Moving down scrolls once the cursor passes row 1, until the last row.
               if (this.menuCursor > 1 && this.menuCursor < Party.maxSlots - 1) {
                  ++this.menuTop;
               }

               if (this.menuCursor > Party.maxSlots - 1) {
                  this.menuCursor = 0;
                  this.menuTop = 0;
               }

               if (this.menuCursor < this.menuPage) {
                  this.updateSkillCost();
               }
            } else if (GameMain.consumeKey(196640)) {
               if (this.menuCursor < this.menuPage) {
                  // The cost shown is checked against current MP; a message is shown and the phase
                  // stays when MP is short.
                  if (Party.currentStats[rosterIndex[activeUnit]][3] < this.skillMpCost) {
                     HudRenderer.showMessage("魔法不足", 16711680);
                  } else {
                     // The skill's column 0 sets the mode: -2 targets all allies, -1 the user, 1
                     // one enemy (from the saved target), 2 all enemies (targetSlot 100).
                     actionMode = Party.effectSlots[this.skillId][0];
                     this.attackerSlot = activeUnit;
                     this.savedTarget = this.targetSlot;
                     switch(actionMode) {
                     case -2:
                        activeUnit = 100;
                        this.setPhase(0);
                        break;
                     case -1:
                        activeUnit = this.attackerSlot;
                        this.setPhase(0);
                        break;
                     case 1:
                        this.targetSlot = this.savedTarget;
                        this.setPhase(2);
                        break;
                     case 2:
                        this.targetSlot = 100;
                        this.setPhase(2);
                        break;
                     default:
                        break;
                     }
                  }
               } else {
                  HudRenderer.showMessage("技能尚未习得", 16711680);
               }
            } else if (GameMain.consumeKey(262144)) {
               activeUnit = this.attackerSlot;
               this.targetSlot = this.savedTarget;
               this.setPhase(1);
            }
            break;
         case 5:
            // Waits for GameMenu to set pendingAction. When it is set, the turn ends and that
            // unit's level-up preview is rebuilt; otherwise the command menu returns.
            if (pendingAction != -1) {
               this.resetGauge(this.attackerSlot, true);
               this.setupUnit(pendingAction, true);
               pendingAction = -1;
            } else {
               this.setPhase(1);
            }
            break;
         case 6:
            // Returns straight to the command menu after the GameMenu screen opened from the menu.
            this.setPhase(1);
            break;
         case 7:
            // Plays the chosen action until its animation finishes, then ends the turn or the
            // battle.
            switch(actionMode) {
            case -2:
            case -1:
               this.updateCommand(false);
               break;
            case 1:
            case 2:
               this.updateCommand(true);
               break;
            case 10:
               // Enemy attack: the hit resolves on the enemy sprite's hit frame, and the attacked
               // ally's pose settles when its own animation ends.
               if (CollisionResolver.canMove(unitSprites[this.unitCount + this.targetSlot])) {
                  this.performAction(activeUnit, this.targetSlot, false, true, true, false);
               }

               if (unitSprites[activeUnit].isDue(1)) {
                  this.updateAllyStatus(activeUnit);
               }

               // When the enemy finishes repeatCount cycles, it returns to its slot if still alive
               // and its gauge empties, unless every ally is down.
               if (unitSprites[this.unitCount + this.targetSlot].isDue(this.repeatCount) || this.allAlliesDead()) {
                  this.repeatCount = 1;
                  this.updateAllyStatus(activeUnit);
                  if (isSlotActive(this.enemyFlags[this.savedTarget]) && this.enemyStats[this.targetSlot][2] > 0) {
                     if (GameMain.scriptedBattle) {
                        unitSprites[this.savedTarget + this.unitCount].setPositionAndAnim(this.originX + spritePosA[(short)(this.enemyFlags[this.savedTarget] & 0xffff)][0], spritePosA[(short)(this.enemyFlags[this.savedTarget] & 0xffff)][1] + this.originY, (byte)0);
                     } else {
                        unitSprites[this.savedTarget + this.unitCount].setPositionAndAnim(this.originX + this.enemyOffsets[this.enemyTotal - 1][this.savedTarget][0], this.enemyOffsets[this.enemyTotal - 1][this.savedTarget][1] + this.originY, (byte)0);
                     }
                  }

                  this.sortDrawOrder(-1);
                  if (this.allAlliesDead()) {
                     this.setPhase(12);
                  } else {
                     // resetGauge with false empties the attacking enemy's gauge, kept in
                     // savedTarget.
                     this.resetGauge(this.savedTarget, false);
                  }
               }
               break;
            case 11:
            case 12:
               // Modes 11 and 12 use savedTarget as the attacker; in mode 12 the loop applies no
               // hits.
               if (CollisionResolver.canMove(unitSprites[this.unitCount + this.savedTarget])) {
                  for(byte unit = 0; unit < this.unitCount; ++unit) {
                     if ((activeUnit == 100 || activeUnit == unit) && actionMode != 12 && isSlotActive(this.unitMasks[unit]) && Party.currentStats[0][2] > 0) {
                        this.performAction(unit, this.savedTarget, false, true, true, false);
                     }
                  }
               }

               // Mode 12 settles every ally's pose, while mode 11 settles only the active one.
               if (actionMode == 12) {
                  for(int i = 0; i < this.unitCount; ++i) {
                     if (unitSprites[i].isDue(1)) {
                        this.updateAllyStatus(i);
                     }
                  }
               } else if (unitSprites[activeUnit].isDue(1)) {
                  this.updateAllyStatus(activeUnit);
               }

               // Once the enemy's animation ends, it is placed back at its regular slot offset.
               if (unitSprites[this.unitCount + this.savedTarget].isDue(this.repeatCount)) {
                  this.repeatCount = 1;
                  if (actionMode == 12) {
                     for(int i = 0; i < this.unitCount; ++i) {
                        this.updateAllyStatus(i);
                     }
                  } else {
                     this.updateAllyStatus(activeUnit);
                  }

                  isSlotActive(this.enemyFlags[this.savedTarget]);
                  unitSprites[this.savedTarget + this.unitCount].setPositionAndAnim(this.originX + this.enemyOffsets[this.enemyTotal - 1][this.savedTarget][0], this.enemyOffsets[this.enemyTotal - 1][this.savedTarget][1] + this.originY, (byte)0);
                  if (this.allAlliesDead()) {
                     this.setPhase(12);
                  } else if (Party.currentStats[0][2] >= 0) {
                     this.resetGauge(this.savedTarget, false);
                  }
               }
               break;
            default:
               // Basic attack: the hit lands on the attacker's hit frame, and the target's pose
               // settles when its reaction ends.
               if (CollisionResolver.canMove(unitSprites[activeUnit])) {
                  this.performAction(activeUnit, this.targetSlot, true, true, true, false);
               }

               if (unitSprites[this.unitCount + this.targetSlot].isDue(1)) {
                  this.updateEnemyStatus(this.targetSlot);
               }

               // The turn also ends early when the target or the whole enemy side is dead; the
               // attacker is moved back to its home slot.
               if (unitSprites[activeUnit].isDue(this.repeatCount) || this.allEnemiesDead() || this.enemyStats[this.targetSlot][2] <= 0) {
                  this.repeatCount = 1;
                  this.updateEnemyStatus(this.targetSlot);
                  unitSprites[activeUnit].setPositionAndAnim(this.originX + this.allyOffsets[this.unitCount - 1][activeUnit][0], this.originY + this.allyOffsets[this.unitCount - 1][activeUnit][1], (byte)0);
                  unitSprites[activeUnit].setActive(true);
                  this.sortDrawOrder(-1);
                  if (this.allEnemiesDead()) {
                     this.setPhase(11);
                  } else if (!specialBoost) {
                     // With specialBoost set the gauge is left full, so the same ally acts again
                     // on the next gauge frame.
                     this.resetGauge(this.attackerSlot, true);
                  }
               }
               break;
            }
            break;
         case 10:
            // Scripted battles cannot be fled and return to phase 0; otherwise a roll above 50
            // fades out with code 14, and a failed roll costs the turn.
            if (GameMain.scriptedBattle) {
               HudRenderer.showMessage("无法逃跑", 12758616);
               this.setPhase(0);
            } else if (MathUtils.randomInRange(0, 100) > 50) {
               HudRenderer.showMessage("成功逃跑", 12758616);
               GameMain.startFade(14);
            } else {
               HudRenderer.showMessage("逃跑失败", 12758616);
               this.resetGauge(this.attackerSlot, true);
            }
            break;
         case 11:
            // hands out experience, level-ups and drops one step per key press
            if ((KeyPad.isTouchValid() || GameMain.consumeKey(196640)) && GameMain.isPopupDone()) {
               // Pending level-ups for the current ally are shown one per step before the next
               // slot.
               if (this.extraHits > 0) {
                  ++this.statusKinds[this.currentSlot];
                  GameMain.showLevelUp(rosterIndex[this.currentSlot], this.statusKinds[this.currentSlot]);
                  --this.extraHits;
               } else {
                  // Slot order: allies' experience, then money at unitCount, then items, then a
                  // fade. With two allies and one item: 0, 1, 2, 3, then the fade at 4.
                  ++this.currentSlot;
                  if (this.currentSlot < this.unitCount) {
                     GameMain.gainExp(rosterIndex[this.currentSlot], this.dropCounts[this.currentSlot]);
                     if (this.statusTurns[this.currentSlot] > 0) {
                        this.extraHits = this.statusTurns[this.currentSlot];
                     }
                  } else if (this.currentSlot == this.unitCount) {
                     // Money is the slot directly after the allies.
                     GameMain.gainMoney(this.dropCounts[this.currentSlot]);
                  } else if (this.currentSlot < this.totalSlots) {
                     // Scripted drops give one of each item; random drops give a random count from
                     // 1 to 3.
                     if (GameMain.scriptedBattle) {
                        GameMain.gainItem(this.dropCounts[this.currentSlot], 1);
                     } else {
                        GameMain.gainItem(this.dropCounts[this.currentSlot], MathUtils.randomInRange(1, 3));
                     }
                  } else {
                     // Past the last reward slot the screen fades out with code 14.
                     GameMain.startFade(14);
                  }
               }
            }
            break;
         case 12:
            // Only in a scripted battle with autoBattle 1 and an enemy still alive does defeat
            // count as a boss outcome.
            for(int i = 0; i < this.enemyFlags.length; ++i) {
               if (this.enemyMaxHp[i] != 0 && this.enemyStats[i][2] != 0 && autoBattle == 1 && this.enemyMaxHp[i] != 0 && GameMain.scriptedBattle) {
                  this.bossDefeated = true;
                  break;
               }
            }

            // The boss outcome refills every ally's HP and leaves with code 14 instead of the
            // defeat fade.
            if (this.bossDefeated) {
               for(int i = 0; i < this.unitCount; ++i) {
                  Party.currentStats[rosterIndex[i]][2] = Party.maxStats[rosterIndex[i]][2];
               }

               this.bossDefeated = false;
               GameMain.startFade(14);
            } else if (GameMain.payEnabled && !reviveOffered && GameMain.soundOn) {
               // Offers GameMain screen -2 once per battle; reviveOffered stops the offer from
               // repeating.
               reviveOffered = true;
               GameMain.enterScreen(-2, true);
            } else {
               // Plain defeat fades out with code 13.
               GameMain.startFade(13);
            }
            break;
         case 13:
            // The spare skill sprite's hit frame empties every living enemy's HP through the
            // isHeal path of performAction.
            if (CollisionResolver.canMove(this.skillSprites[this.skillSprites.length - 1])) {
               for(byte unit = 0; unit < this.enemyTotal; ++unit) {
                  if (this.enemyStats[unit][2] > 0) {
                     this.performAction(0, unit, true, false, true, true);
                  }
               }
            }

            // When the spare sprite's cycle ends, it is hidden, the unit returns to action 0, and
            // the victory payout begins.
            if (this.skillSprites[this.skillSprites.length - 1].isDue(1)) {
               this.skillSprites[this.skillSprites.length - 1].setActive(false);
               unitSprites[activeUnit].setAction((byte)0);
               this.setPhase(11);
            }
            break;
         default:
            break;
         }

      }
   }

   /**
    * Refills every ally's HP and MP, restores the saved experience and level-up previews, and
    * empties the gauge of the enemy in savedTarget, which also returns the phase to -1.
    */
   public final void exitScreen() {
      reviveOffered = false;
      // resetGauge also clears the chosen item and sets phase -1 without setPhase's side effects.
      this.resetGauge(this.savedTarget, false);

      for(int i = 0; i < this.unitCount; ++i) {
         // The earned experience is kept per battle slot; the HP and MP refill is per roster member.
         this.dropCounts[i] = this.baseGauges[i];
         Party.currentStats[rosterIndex[i]][2] = Party.maxStats[rosterIndex[i]][2];
         Party.currentStats[rosterIndex[i]][3] = Party.maxStats[rosterIndex[i]][3];
         this.setupUnit(i, false);
         unitSprites[i].setAction((byte)0);
      }

   }

   /**
    * Shows the spare skill sprite near the first enemy slot, sets the unit to action 1, and enters
    * phase 13; that phase empties the enemies' HP and goes to victory. The enemy offsets and
    * skillSprites must already be built.
    */
   public final void resetToMenu(int unit) {
      this.skillSprites[this.skillSprites.length - 1].setActive(true);
      this.skillSprites[this.skillSprites.length - 1].setPositionAndAnim(this.originX + this.enemyOffsets[this.enemyTotal - 1][0][0] - 10, this.originY, (byte)0);
      unitSprites[unit].setAction((byte)1);
      this.setPhase(13);
   }

   /**
    * Drops the battle's sprites and images for collection, clears the shared command state, and
    * reloads the HUD images that other screens use.
    */
   public final void releaseSprites() {
      for(int i = 0; i < this.unitCount + this.enemyTotal; ++i) {
         unitSprites[i] = null;
      }

      this.cursorSprite = null;

      for(int i = 0; i < this.skillSprites.length; ++i) {
         this.skillSprites[i] = null;
      }

      this.iconsImage = null;
      lastAction = -1;
      selectedSkill = -1;

      for(int i = 0; i < castEffects.length; ++i) {
         castEffects[i] = null;
      }

      if (GameMenu.overlayImage != null) {
         GameMenu.overlayImage = null;
      }

      this.backgroundImage = null;
      GameMenu.headSprite = null;
      fightUiImage = null;
      System.gc();
      // HudRenderer.uiImage and ImageLoader.icons[3] are reloaded here.
      HudRenderer.uiImage = ImageLoader.loadImage("/h/bg");
      ImageLoader.icons[3] = ImageLoader.loadImage("/u/n3");
   }

   // GameMenu closing after lastAction 6/11: back to the command menu, as the cancel key does.
   public final void resume(boolean toMenu) {
      if (toMenu) {
         actionMode = -100;
         this.setPhase(0);
      }
   }

   /**
    * Sets the phase and runs its entry actions. Phase 3 rebuilds the skill menu, phase 12 shows
    * the defeat message, and phases -1, 1, 11 and 12 clear skillId.
    */
   public final void setPhase(int newPhase) {
      this.phase = newPhase;
      switch(this.phase) {
      case -1:
         this.skillId = -1;
         break;
      case 11:
         // turnEnded tells callers the battle has reached its victory payout.
         this.turnEnded = true;
         this.extraHits = -1;
         // falls through
      case 1:
         this.skillId = -1;
         break;
      case 3: {
         this.menuTop = 0;
         this.menuCursor = 0;
         int member = rosterIndex[activeUnit];
         // The usable skills (effectSlots column 12 equal to 1) come first in skillIds; menuPage
         // holds their count.
         if (skillIds != null) {
            skillIds = null;
         }

         byte total = (byte)Party.groupTable[member].length;
         byte usable = 0;

         // Two passes: the first counts the usable skills so the array is sized exactly, the
         // second fills it in group order.
         for(byte j = 0; j < total; ++j) {
            if (Party.effectSlots[Party.groupTable[member][j]][12] == 1) {
               ++usable;
            }
         }

         byte count;
         if (usable > 0) {
            skillIds = new byte[usable];
            count = 0;

            for(byte j = 0; j < total; ++j) {
               if (Party.effectSlots[Party.groupTable[member][j]][12] == 1) {
                  skillIds[count] = Party.groupTable[member][j];
                  ++count;
               }
            }
         } else {
            count = 0;
         }

         // Rows from menuPage up to maxSlots-1 are the member's other group entries, drawn as
         // locked.
         this.menuPage = count;
         // Party.maxSlots is the whole group length, which the menu keys wrap over.
         Party.maxSlots = (byte)Party.groupTable[rosterIndex[activeUnit]].length;
         this.updateSkillCost();
         break;
      }
      case 5:
         // Clears any earlier choice so phase 5 waits for GameMenu to set a new one.
         pendingAction = -1;
         break;
      case 12:
         // Defeat allows the revive offer again for the next phase 12 step.
         reviveOffered = false;
         this.skillId = -1;
         HudRenderer.showMessage("战斗失败", 12758616);
         break;
      default:
         break;
      }

   }
}
