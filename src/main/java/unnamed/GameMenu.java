/*
 * Runs an in-game menu screen with character, party-slot, inventory, list and system pages, plus
 * shop, sell, discard and exchange flows, all kept in static fields. enterScreen records the
 * screen to return to, loads sprites, builds the tab list for the caller's screenKind and switches
 * to screen 11. After that, update handles one frame of keys, paint draws the result, and
 * exitScreen frees the images and goes back. update sends keys to the first open overlay in a
 * fixed order (detail card, action menu, quantity dialog, choice box, seal mode, star-slot mode,
 * upgrade panel, stat panel) and falls back to the page handler only when none is open. Item lists
 * are copied into entries and read as a six-column grid at index (row - 1) * 6 + itemCursor.
 */
package unnamed;

/**
 * Every member is static, so enterScreen, update, paint and exitScreen all share the fields below.
 * paint always shows whatever state the last update left, and entering the screen again overwrites
 * that state instead of stacking a second menu.
 */
public final class GameMenu {
    /**
     * Vertical cursor whose meaning depends on screenMode. On the inventory page, 0 is the section
     * tab row and 1 upward are grid rows, so row r covers entries (r - 1) * 6 to (r - 1) * 6 + 5.
     * On the party page, 0 picks a member and 1 picks a slot. On the list page it is the list
     * index. On the system page, 0 is the option list and 1 the opened option.
     */
    public static int row;
    /**
     * Chooses the page that paint draws and update handles. 0 is the tab strip, which previews the
     * page of menuIds[topIndex]; 1 to 5 go to drawCharacterInfo, drawPartyPage, drawInventoryPage,
     * drawQuestList and drawSystemPage. Tab i opens mode i + 1, so the order of menuIds built in
     * enterScreen must match this mapping.
     */
    public static byte screenMode;
    /**
     * Two-button choice used by the choice box and the upgrade panel: 0 is the left button
     * (textBitmaps 65) and 1 the right (66). The stat panel also treats the value 2 as a marker:
     * the item effect is multiplied by quantity instead of applied once.
     */
    public static int subStep;
    /**
     * Focus inside the upgrade panel: 0 is the quantity selector and 1 the button row, where
     * subStep picks the button.
     */
    public static int confirmStep;
    /**
     * Count from GameMain.countUsedSlots taken when the screen opens. drawQuestList fills rows at
     * or beyond it with a placeholder label, and the list page stops DOWN at listSize - 1.
     */
    private static int listSize;
    /**
     * Upper bound for memberIndex when RIGHT moves between members. It is set to Party.partyCount
     * while the member row is active and replaced while the slot row is active.
     */
    public static byte slotLimit;
    public static Image iconSprite;
    public static Image battleIcons;
    public static Image headSprite;
    public static Image panelSprite;
    /**
     * Number of tabs, equal to menuIds.length. paint draws the tab strip only when this is above
     * 4; of the setups in enterScreen, only screenKind 0 with its five tabs reaches that.
     */
    private static int topCount;
    /**
     * Index into ImageLoader.textBitmaps for the system page's save box. prepareMessage chooses 82
     * or 83 before a save, and saveGame chooses 84 or 85 after one.
     */
    private static int messageId;
    /**
     * Rows for the choice box, built by setChoiceLines. Every row but the last is a list of
     * textBitmaps indexes drawn side by side. A last row holding exactly one element is a number
     * drawn right after the final word of the row above it.
     */
    private static short[][] textLines;
    /**
     * Text indexes offered by the open action menu. update dispatches on actionCodes[actionIndex],
     * and the choice box and seal mode still read it after the menu closes, to know which action
     * is being confirmed.
     */
    private static int[] actionCodes;
    /**
     * Highlighted action menu entry; UP and DOWN wrap it around at both ends.
     */
    private static int actionIndex;
    /**
     * Tab list for the current screenKind. Its values are text indexes, and in screenMode 0 they
     * also select which page paint previews. exitScreen sets it to null.
     */
    public static int[] menuIds;
    private static int actionCount;
    /**
     * Second currency shown by drawTopBar. spendMoney takes it for slot upgrades, socketing and
     * item upgrades, and the exchange dialog subtracts from it directly. It is a short, so
     * compound additions past 32767 wrap around.
     */
    public static short money = 0;
    /**
     * Per-unit bonus arrays indexed by unit index (a Party.partyIdx value), sized for three units.
     * applyItemEffect and applyConsumable add to them, and each change is followed by
     * Party.updateBase and Party.recalcStats for that unit.
     */
    public static short[] luckBonus = new short[3];
    public static short[] agilityBonus = new short[3];
    public static short[] attackBonus = new short[3];
    public static short[] defenseBonus = new short[3];
    public static short[] hpBonus = new short[3];
    public static short[] mpBonus = new short[3];
    /**
     * Sprite sheet for frames, cursor, tabs, marks and icons. enterScreen loads it and exitScreen
     * sets it to null, and every draw path below reads it, so paint only works between those two
     * calls.
     */
    public static Image uiSprite = null;
    public static Image slotSprite = null;
    public static Image frameSprite = null;
    public static Image overlayImage = null;
    public static boolean summonUnlocked = false;
    public static boolean detailCardOpen = false;
    /**
     * One panel image per unit. They are loaded in enterScreen and released in exitScreen, both
     * only when screenKind is 0. drawSlotPanel indexes this array by unit index.
     */
    public static Image[] heroPanels = new Image[3];
    /**
     * Columns in the icon sheet: icon n is the 20x20 cell at x = n % 6 * 20, y = n / 6 * 20. For n
     * = 14 that cell is at (40, 40).
     */
    public static byte iconColumns = 6;
    /**
     * Number of lines drawQuestList shows at once. Half of it (3) is both the size limit for short
     * lists and the margin kept above the cursor while scrolling.
     */
    private static int visibleRows = 6;
    /**
     * Side length of a skill slot box. Slot i sits at x = 83 + i * (slotSize + 6), so with 25 the
     * seven slots start 31 px apart.
     */
    public static int slotSize = 25;
    /**
     * Horizontal inset of the section tabs, set per screenKind by enterScreen. resetSections uses
     * it to spread the tabs across the 240 px panel.
     */
    private static int leftMargin = 0;
    /**
     * GameMain.screenId at the moment enterScreen ran; exitScreen changes back to it.
     */
    public static int returnScreen = -1;
    /**
     * The caller's context passed to enterScreen. It selects the tabs and images, the table
     * entries are loaded from, and what confirming an item does in handleCursorInput.
     */
    public static int screenKind = -1;
    /**
     * Position in Party.partyIdx of the member being viewed. That member's slot rows live at
     * Party.skillSlots[Party.partyIdx[memberIndex] * 7 + slot].
     */
    public static int memberIndex = 0;
    /**
     * Slot 0 to 6 of the viewed member. LEFT and RIGHT keep it inside that range.
     */
    public static int equipSlot = 0;
    /**
     * Grid column 0 to 5 on the inventory page, and option index on the system page. -1 means no
     * cursor, which also stops drawInventoryPage from drawing item icons.
     */
    public static int itemCursor = -1;
    /**
     * Selected tab while screenMode is 0.
     */
    public static int topIndex = 0;
    /**
     * Current index into sectionTypes and sectionArgs. It is -1 until a page loads a section,
     * which keeps drawInventoryPage from drawing icons.
     */
    public static int sectionIndex = -1;
    /**
     * Section type for each tab. It decides how entries are loaded (types 56, 57 and 133 from item
     * rows, 35 from a two-value source), which detail card group is shown and what confirm does.
     */
    private static int[] sectionTypes = {56, 57, 133};
    /**
     * Item group for each section, compared with itemId / 100. With these defaults, section 0
     * lists ids 200 to 299, section 1 ids 100 to 199 and section 2 ids 0 to 99. The value also
     * picks the tab graphic row in spriteRegions.
     */
    private static byte[] sectionArgs = {2, 1, 0};
    private static int sectionCount = GameMenu.sectionTypes.length;
    /**
     * Horizontal gap between section tabs, computed by resetSections.
     */
    private static int sectionGap = 0;
    /**
     * Source rectangles in uiSprite for section labels. Row sectionArgs[i] is the unselected tab
     * and row sectionArgs[i] + 4 the selected one. The elements are x, y, width, and an x offset
     * added to 60; the height is fixed at 12.
     */
    public static short[][] spriteRegions = {{0, 0, 36, 0}, {0, 0, 36, 0}, {0, 0, 36, 0}, {0, 0, 36, 0}, {0, 12, 36, 0}, {0, 12, 36, 0}, {0, 12, 36, 0}, {0, 12, 36, 0}};
    /**
     * Row 0 gives each unit's panel y offset below 160; row 1 gives the y of that unit's 25x12
     * label in uiSprite.
     */
    public static byte[][] panelPositions = {{0, 0, 0}, {0, 12, 24}};
    /**
     * Per-unit x, y, width and height of the 64x64 portrait in headSprite.
     */
    public static short[][] headRegions = {{0, 0, 64, 64}, {64, 0, 64, 64}, {128, 0, 64, 64}, {0, 0, 64, 64}, {0, 0, 64, 64}, {64, 0, 64, 64}, {128, 0, 64, 64}};
    /**
     * Frame counter cycling 0 to 15. animTick >> 3 is 0 for eight frames and then 1 for eight,
     * which gives arrows their one-pixel bob.
     */
    private static byte animTick = 0;
    /**
     * Text indexes for stat names, indexed by a stat-type value from the item tables: offset 6 for
     * group-0 items and offset 4 for group-1 items.
     */
    public static int[] statNameIds = {5, 6, 7, 8, 9, 10, 11, 12};
    public static int[] skillNameIds = {};
    /**
     * Rank labels indexed by rank - 1. Ranks whose rank - 1 is 7 or more have no label, and the
     * rank line is skipped.
     */
    public static int[] rankIconIds = {43, 44, 45, 46, 47, 48, 49};
    /**
     * Level labels indexed by slot level + 1, so level -1 maps to the first label. setChoiceLines
     * builds the same indexes as level + 51.
     */
    public static int[] levelIconIds = {50, 51, 52, 53, 54};
    /**
     * Labels for slots whose kind flag at offset 3 is 0, indexed by the slot's offset-4 value.
     */
    public static int[] pendingIds = {5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
    /**
     * Working list for the inventory grid, filled by loadEntriesByType, loadEntriesFrom or the
     * exchange refresh. The rows are separate arrays, so compacting Party.itemSlots does not
     * change them until the list is reloaded. Only the first entryCount rows are current.
     */
    public static short[][] entries = new short[96][];
    public static int entryCount = 0;
    private static final int[] statLabelIds = {};
    private static final byte[] statIndexes = {};
    /**
     * Number of grid rows scrolled out of view above the three visible rows.
     */
    private static int scrollOffset = 0;
    /**
     * System page options. update acts on 76, 77, 78 and 79, and drawSystemPage centres the list
     * on y 320.
     */
    private static final int[] mainMenuIds = {76, 77, 78, 79};
    /**
     * Set by saveGame after a save attempt and cleared by prepareMessage. While it is set, any key
     * leaves the result box.
     */
    private static boolean waitingInput = false;
    /**
     * Help text scroll position. loadHelpText sets it together with the limit and the number of
     * visible lines.
     */
    private static short listScroll = 0;
    private static short listMaxScroll = 0;
    private static short listPageSize = 0;
    private static boolean quantityOpen = false;
    // 0 discard, 1 buy, 2 sell, 3 exchange
    private static byte quantityMode = -1;
    /**
     * Largest pickable quantity. LEFT below 1 wraps to it and RIGHT above it wraps back to 1.
     */
    private static int quantityMax = 99;
    private static int quantity = 1;
    /**
     * Price per unit in the quantity dialog; the total shown and charged is unitCost * quantity.
     */
    private static int unitCost = 1;
    /**
     * Item id the quantity dialog acts on. Discard is the exception and removes selectedEntry
     * instead.
     */
    private static int targetId = 1;
    /**
     * Set only when buying from a type-35 section. A value above 300 makes the purchase add to
     * money instead of to the item stacks. It is reset to -1 after each confirm.
     */
    private static int pendingItem = -1;
    /**
     * Dialog title for each quantityMode, indexed directly by the mode value.
     */
    private static int[] modeLabelIds = {62, 110, 111};
    /**
     * Overlay flags. update checks them in a fixed order, and paint hides the page cursor while
     * actionMenuOpen, quantityOpen, choiceOpen, statPanelOpen, upgradeOpen or infoOpen is set.
     */
    private static boolean actionMenuOpen = false;
    private static boolean statPanelOpen = false;
    private static boolean upgradeOpen = false;
    private static boolean infoOpen = false;
    /**
     * In seal mode, the inventory grid picks a socket item for the party slot at
     * memberIndex/equipSlot, and each cursor move refreshes slotInfo.
     */
    private static boolean sealMode = false;
    /**
     * In star-slot mode, the party page picks the member and slot that will receive selectedEntry.
     */
    private static boolean starSlotMode = false;
    private static boolean choiceOpen = false;
    /**
     * The item id, or the slot index when the action menu opens from the party page, that the
     * current overlay acts on. Many tables are read with selectedEntry % 100.
     */
    private static int selectedEntry = 0;
    /**
     * Stat comparison for socketing. Row 0 describes the incoming item and row 1 the outgoing one,
     * each as {stat type, direction, amount}; direction 0 is a gain, 1 a loss and 2 no change.
     * updateSlotInfo fills it and drawSlotCompare skips null rows.
     */
    public static short slotInfo[][] = new short[2][3];

    /**
     * When OptionsMenu.lastAction is 3, 5, 8 or 10, narrows the section list to the single type-56
     * section with group 2, so the screen opens straight on that list. Any other code keeps the
     * current sections.
     */
    private static void setupForCode(byte code) {
        switch(code) {
        case 3: // '\003'
        case 8: // '\b'
            resetSections(new int[] {56}, new byte[] {2});
            break;

        case 5: // '\005'
        case 10: // '\n'
            resetSections(new int[] {56}, new byte[] {2});
            break;

        default:
            break;
        }
    }

    /**
     * Puts the quantity dialog on top in place of the action menu, with the quantity starting at
     * 1. GameMain.resetKeys is called before the dialog reads keys on the next update.
     */
    private static void openQuantityDialog(byte mode, int max, int target, int cost) {
        actionMenuOpen = false;
        quantityOpen = true;
        quantityMode = mode;
        quantity = 1;
        quantityMax = max;
        targetId = target;
        unitCost = cost;
        GameMain.resetKeys();
    }

    /**
     * Fills entries with separate copies of every Party.itemSlots row whose id is non-negative and
     * whose id / 100 equals subType, keeping slot order. For example, id 214 passes for subType 2.
     * Section types other than 56, 57 and 133 leave the list empty.
     */
    private static void loadEntriesByType(int sectionIndex, byte subType) {
        // Rows past the new count stay in the array; the grid code ignores them because it checks
        // its index against entryCount.
        entryCount = 0;
        switch(sectionTypes[sectionIndex]) {
        case 56: // '8'
        case 57: // '9'
        case 133: // '\205'
            for(int i = 0; i < Party.itemSlots.length; i++)
                if(Party.itemSlots[i][0] >= 0 && Party.itemSlots[i][0] / 100 == subType) {
                    entries[entryCount] = new short[Party.itemSlots[i].length];
                    System.arraycopy(Party.itemSlots[i], 0, entries[entryCount], 0, Party.itemSlots[i].length);
                    entryCount++;
                }

            break;

        default:
            break;
        }
    }

    /**
     * Builds entries from a stock table instead of the party's items. For types 56, 57 and 133,
     * each matching id becomes {id, 1, then the whole item-table row}. That makes entries[k][2]
     * the table's offset-0 value, which drawDetailCard shows as the price and handleCursorInput
     * charges. Type 35 copies only the id and the source's second value.
     */
    private static void loadEntriesFrom(int sectionIndex, byte subType, short[][] source) {
        entryCount = 0;
        switch(sectionTypes[sectionIndex]) {
        case 56: // '8'
        case 57: // '9'
        case 133: // '\205'
            for(int i = 0; i < source.length; i++)
                if(source[i][0] / 100 == subType) {
                    // getEntryRow resolves Party.skillData[id / 100][id % 100] on each call; for
                    // id 214 that is group 2, row 14. The new row is two longer than the table
                    // row, to hold the id and the count of 1 in front.
                    entries[entryCount] = new short[getEntryRow(source[i][0]).length + 2];
                    entries[entryCount][0] = source[i][0];
                    entries[entryCount][1] = 1;
                    System.arraycopy(getEntryRow(source[i][0]), 0, entries[entryCount], 2, getEntryRow(source[i][0]).length);
                    entryCount++;
                }

            break;

        case 35: // '#'
            for(int i = 0; i < source.length; i++)
                if(source[i][0] / 100 == subType) {
                    entries[entryCount] = new short[2];
                    entries[entryCount][0] = source[i][0];
                    entries[entryCount][1] = source[i][1];
                    entryCount++;
                }

            break;

        default:
            break;
        }
    }

    /**
     * Applies count units of a group-1 item to every party member. Offset 4 of the item row picks
     * the target (0 hpBonus, 1 mpBonus, 2 attackBonus, 3 defenseBonus, 7 experience through
     * Party.addExp) and offset 5 is the amount per unit. With amount 5 and count 3, each member
     * gets 15. Each member is then refreshed with updateBase and recalcStats.
     */
    public static void applyItemEffect(int id, int count) {
        // Runs partyCount + 1 times, so Party.partyCount is used as the highest member position,
        // the same bound the member-selection handlers allow memberIndex to reach.
        for(int i = 0; i < Party.partyCount + 1; i++) {

            switch(Party.skillData[1][id % 100][4]) {
            case 0: // '\0'
                // The compound assignment narrows the int product back to short, so very large
                // totals wrap.
                hpBonus[Party.partyIdx[i]] += Party.skillData[1][id % 100][5] * count;
                break;

            case 1: // '\001'
                mpBonus[Party.partyIdx[i]] += Party.skillData[1][id % 100][5] * count;
                break;

            case 2: // '\002'
                attackBonus[Party.partyIdx[i]] += Party.skillData[1][id % 100][5] * count;
                break;

            case 3: // '\003'
                defenseBonus[Party.partyIdx[i]] += Party.skillData[1][id % 100][5] * count;
                break;

            case 7: // '\007'
                Party.addExp(Party.partyIdx[i], Party.skillData[1][id % 100][5] * count);
                break;

            default:
                break;
            }
            Party.updateBase(Party.partyIdx[i]);
            Party.recalcStats(Party.partyIdx[i]);
        }

    }

    /**
     * Applies count units of a group-2 item to one unit. From offset 2, the item row holds (kind,
     * value) pairs. Kind 9 adds to current stat 2, kind 10 to current stat 3, kind 11 to luckBonus
     * and kind 12 to agilityBonus, each value multiplied by count. Other kinds are skipped, and
     * the unit is refreshed once after all pairs.
     */
    public static void applyConsumable(int unitIndex, int itemId, int count) {
        int length = Party.skillData[2][itemId % 100].length;
        // Shift binds looser than subtraction, so this loops (length - 2) >> 1 times. A row of
        // length 6 gives two pairs, at offsets 2/3 and 4/5.
        for(int i = 0; i < length - 2 >> 1; i++) {

            switch(Party.skillData[2][itemId % 100][(i << 1) + 2]) {
            case 9: // '\t'
                Party.currentStats[unitIndex][2] += Party.skillData[2][itemId % 100][(i << 1) + 2 + 1] * count;
                break;

            case 10: // '\n'
                Party.currentStats[unitIndex][3] += Party.skillData[2][itemId % 100][(i << 1) + 2 + 1] * count;
                break;

            case 11: // '\013'
                luckBonus[unitIndex] += Party.skillData[2][itemId % 100][(i << 1) + 2 + 1] * count;
                break;

            case 12: // '\f'
                agilityBonus[unitIndex] += Party.skillData[2][itemId % 100][(i << 1) + 2 + 1] * count;
                break;

            default:
                break;
            }
        }

        Party.updateBase(unitIndex);
        Party.recalcStats(unitIndex);
    }

    /**
     * Draws one frame in layers: the frame, the current page, the tab strip, then overlays in the
     * order action menu, quantity dialog, choice box, stat panel, upgrade panel and detail card,
     * each painted over the previous one. The page cursor comes last, and only when no blocking
     * overlay is open.
     */
    public static void paint(Graphics g) {
        HudRenderer.resetClip(g);
        HudRenderer.resetClip(g);
        // The left half of the frame is drawn as is and the right half from the same region with
        // transform 2, so one sprite region gives both sides.
        HudRenderer.drawImageRegion(g, uiSprite, 1, 91, 120, 30, 0, 60, 160);
        HudRenderer.drawImageRegion(g, uiSprite, 1, 91, 120, 30, 2, 180, 160);
        HudRenderer.setClip(g, 60, 160, 240, 320);
        // Tiles frameSprite across the 240 px panel inside a clip. 240 / width + 1 tiles cover the
        // remainder: width 50 needs 5 tiles for 250 px, with the last 10 px clipped.
        int width = frameSprite.getWidth();
        for(int i = 0; i < 240 / width + 1; i++)
            g.drawImage(frameSprite, i * width + 60, 190, 20);

        HudRenderer.resetClip(g);
        HudRenderer.drawImageRegion(g, uiSprite, 1, 52, 120, 38, 0, 60, frameSprite.getHeight() + 190);
        HudRenderer.drawImageRegion(g, uiSprite, 1, 52, 120, 38, 2, 180, frameSprite.getHeight() + 190);
        HudRenderer.drawBottomBar(g, true, true);
        // In screenMode 0 the page for the highlighted tab is drawn as a preview, so moving
        // between tabs shows each page before it is entered.
        switch(screenMode) {
        case 0: // '\0'
            switch(menuIds[topIndex]) {
            case 0: // '\0'
                drawCharacterInfo(g);
                break;

            case 30: // '\036'
                drawPartyPage(g);
                break;

            case 55: // '7'
                drawInventoryPage(g);
                break;

            case 74: // 'J'
                drawQuestList(g);
                break;

            case 75: // 'K'
                drawSystemPage(g);
                break;

            default:
                break;
            }
            break;

        case 1: // '\001'
            drawCharacterInfo(g);
            break;

        case 2: // '\002'
            drawPartyPage(g);
            break;

        case 3: // '\003'
            drawInventoryPage(g);
            break;

        case 4: // '\004'
            drawQuestList(g);
            break;

        case 5: // '\005'
            drawSystemPage(g);
            break;

        default:
            break;
        }
        // Tab i sits 40 px to the right of tab i - 1, starting at x 71, and the selected tab uses
        // a different uiSprite region.
        if(topCount > 4) {
            for(int i = 0; i < topCount; i++) {
                if(topIndex == i)
                    HudRenderer.drawImageRegion(g, uiSprite, 39, 0, 39, 20, 0, i * 40 + 71, 175);
                else
                    HudRenderer.drawImageRegion(g, uiSprite, 0, 0, 39, 20, 0, i * 40 + 71, 175);
                HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[menuIds[i]], i * 40 + 76, 181, 12758616, 20);
            }

        }
        // The action menu box is centred on y 320: its top is 320 - ((actionCount * 32 + 30) >>
        // 1). Three actions give a top of 257 and entries at 277, 309 and 341, 32 px apart.
        if(actionMenuOpen) {
            // Any exception while drawing the menu is caught, so the remaining layers are still
            // drawn this frame.
            try {
                HudRenderer.resetClip(g);
                HudRenderer.drawBevelBox(g, 120, 320 - (actionCount * 32 + 30 >> 1), 120, actionCount * 32 + 25, 931914, 4);
                for(int i = 0; i < actionCount; i++) {
                    if(actionIndex == i)
                        HudRenderer.drawTrayFrame(g, 150, 320 - (actionCount * 32 + 30 >> 1) + 20 + i * 32, 60, 2);
                    else
                        HudRenderer.drawTrayFrame(g, 150, 320 - (actionCount * 32 + 30 >> 1) + 20 + i * 32, 60, 1);
                    HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[actionCodes[i]], 180, 320 - (actionCount * 32 + 30 >> 1) + 20 + i * 32 + 10, 12758616, 3);
                }

                drawCursor(g, 140, 320 - (actionCount * 32 + 30 >> 1) + 20 + actionIndex * 32 + 10);
            } catch(Exception e) {}
        }
        if(quantityOpen) {
            // Discard (mode 0) uses a 60 px box. Buy, sell and exchange use 100 px to fit the cost
            // box below, which shows unitCost * quantity.
            HudRenderer.drawBevelBox(g, 120, 290, 120, quantityMode == 0 ? 60 : 100, 931914, 4);
            HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[modeLabelIds[quantityMode]], 180, 300, 12758616, 24);
            HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[86], 180, 300, 12758616, 20);
            HudRenderer.drawNumber(g, quantity, 180, 320, 2, 17);
            // Side arrows appear only when there is more than one quantity to choose from.
            if(quantityMax > 1)
                HudRenderer.drawSideArrows(g, 152, 315, 40, animTick >> 3);
            if(quantityMode != 0) {
                HudRenderer.drawBevelBox(g, 140, 340, 80, 40, 931914, 4);
                HudRenderer.drawImageRegion(g, uiSprite, 79, 0, 20, 20, 0, 155, 350);
                HudRenderer.drawNumber(g, unitCost * quantity, 190, 360, 2, 0);
            }
        }
        short[][] lines = textLines;
        if(choiceOpen) {
            HudRenderer.drawBevelBox(g, 98, 250, 162, 105, 931914, 4);
            // Each word advances the pen by its bitmap length times 12 px, and row 1 starts 15 px
            // further left. After the last word of the second-to-last row, a final row holding one
            // value is drawn as a number right after it; this is how the cost from setChoiceLines
            // appears.
            for(int i = 0; i < lines.length - 1; i++) {
                int offset = 0;
                for(int j = 0; j < lines[i].length; j++) {
                    HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[lines[i][j]], offset + 140 - (i == 1 ? 1 : 0) * 15, i * 15 + 260, 12758616, 20);
                    offset += ImageLoader.textBitmaps[lines[i][j]].length * 12;
                    if(i == lines.length - 2 && j == lines[i].length - 1 && lines[i + 1].length == 1)
                        HudRenderer.drawNumber(g, lines[i + 1][0], offset + 140 - (i == 1 ? 1 : 0) * 20, i * 15 + 260 + 2, 2, 0);
                }

            }

            // In star-slot or seal mode, the slotInfo comparison is drawn above the buttons, with
            // the outgoing row moved onto a second line.
            if(starSlotMode || sealMode)
                drawSlotCompare(g, 140, 210, selectedEntry, (byte)1);
            // Two buttons 80 px apart. The one matching subStep is highlighted and gets the
            // cursor.
            for(int i = 0; i < 2; i++) {
                HudRenderer.drawTrayFrame(g, i * 80 + 114, 320, 50, subStep == i ? 2 : 1);
                HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[i + 65], i * 80 + 134, 325, 12758616, 20);
            }

            drawCursor(g, subStep * 80 + 114, 330);
        }
        // The stat panel shows the member's name, a member bar and two stat bars for the chosen
        // unit. Values are copied into locals first, so the preview never writes Party data.
        if(statPanelOpen) {
            HudRenderer.drawBevelBox(g, 98, 230, 162, 160, 931914, 4);
            short hp = Party.currentStats[Party.partyIdx[memberIndex]][2];
            short mp = Party.currentStats[Party.partyIdx[memberIndex]][3];
            int maxHp = Party.maxStats[Party.partyIdx[memberIndex]][2];
            short maxMp = Party.maxStats[Party.partyIdx[memberIndex]][3];
            HudRenderer.drawTrayFrame(g, 150, 245, 60, 1);
            HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[Party.partyIdx[memberIndex] + 1], 180, 255, 12758616, 3);
            HudRenderer.drawSideArrows(g, 131, 247, 80, animTick >> 3);
            HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[71], 180, 280, 12758616, 3);
            HudRenderer.drawMemberBar(g, 130, 283, Party.partyIdx[memberIndex], 80);
            int length = Party.skillData[2][selectedEntry % 100].length;
            int shownHp = hp;
            int shownMaxMp = maxMp;
            int shownMp = mp;
            // preview of the stats after applying the selected entry
            for(int i = 0; i < length - 2 >> 1; i++) {
                // Uses the same pair layout as applyConsumable, but kind 11 raises the previewed
                // maximum of stat 2 and kind 12 the previewed maximum of stat 3. The multiplier is
                // quantity only when subStep is 2, otherwise 1. For example, kind 9 with value 50
                // on hp 100 shows a bar at 150.
                switch(Party.skillData[2][selectedEntry % 100][(i << 1) + 2]) {
                case 9: // '\t'
                    shownHp = Party.skillData[2][selectedEntry % 100][(i << 1) + 2 + 1] * (subStep != 2 ? 1 : quantity) + shownHp;
                    break;

                case 10: // '\n'
                    shownMp = Party.skillData[2][selectedEntry % 100][(i << 1) + 2 + 1] * (subStep != 2 ? 1 : quantity) + shownMp;
                    break;

                case 11: // '\013'
                    maxHp = Party.skillData[2][selectedEntry % 100][(i << 1) + 2 + 1] * (subStep != 2 ? 1 : quantity) + maxHp;
                    break;

                case 12: // '\f'
                    shownMaxMp = Party.skillData[2][selectedEntry % 100][(i << 1) + 2 + 1] * (subStep != 2 ? 1 : quantity) + shownMaxMp;
                    break;

                default:
                    break;
                }
            }

            HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[90], 180, 332, 12758616, 3);
            HudRenderer.drawStatBar(g, 130, 340, shownHp, maxHp, 80, 0);
            HudRenderer.drawStatBar(g, 130, 340, shownMp, shownMaxMp, 80, 1);
        }
        // The upgrade panel shows the quantity, the total cost (offset 3 times quantity) next to
        // the current money, and the gain (offset 5 times quantity) for the stat named by offset 4
        // of the group-1 item row.
        if(upgradeOpen) {
            HudRenderer.drawBevelBox(g, 98, 240, 162, 150, 931914, 4);
            HudRenderer.drawNumber(g, quantity, 180, 270, 2, 17);
            for(int i = 0; i < 2; i++) {
                HudRenderer.drawTrayFrame(g, i * 80 + 114, 360, 50, confirmStep == 1 && subStep == i ? 2 : 1);
                HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[i + 65], i * 80 + 134, 365, 12758616, 20);
            }

            HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[67], 120, 300, 12758616, 20);
            HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[26], 156, 300, 12758616, 20);
            HudRenderer.drawNumber(g, Party.skillData[1][selectedEntry % 100][3] * quantity, 229, 303, 2, 24);
            HudRenderer.drawImageRegion(g, ImageLoader.icons[2], 60, 0, 5, 7, 0, 229, 303);
            HudRenderer.drawNumber(g, money, 234, 303, 2, 20);
            HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[statNameIds[Party.skillData[1][selectedEntry % 100][4]]], 140, 320, 12758616, 20);
            HudRenderer.drawImageRegion(g, ImageLoader.arrowIcon, 14, 0, 11, 11, 0, 176, 320);
            HudRenderer.drawNumber(g, Party.skillData[1][selectedEntry % 100][5] * quantity, 196, 323, 2, 20);
            HudRenderer.drawSideArrows(g, 151, 265, 40, animTick >> 3);
            if(confirmStep == 0)
                drawCursor(g, 150, 280);
            else if(confirmStep == 1)
                drawCursor(g, subStep * 80 + 114, 375);
        }
        // The detail card group follows the page. The party page uses group 5. On the inventory
        // page, section types 35, 56, 57 and 133 map to groups 3, 2, 1 and 0; the last three equal
        // those sections' sectionArgs.
        if(detailCardOpen) {
            switch(screenMode) {
            case 2: // '\002'
                drawDetailCard(g, 93, 278, 5, selectedEntry % 100);
                break;

            case 3: // '\003'
                switch(sectionTypes[sectionIndex]) {
                case 35: // '#'
                    drawDetailCard(g, 93, 278, 3, selectedEntry % 100);
                    break;

                case 56: // '8'
                    drawDetailCard(g, 93, 278, 2, selectedEntry % 100);
                    break;

                case 57: // '9'
                    drawDetailCard(g, 93, 278, 1, selectedEntry % 100);
                    break;

                case 133: // '\205'
                    drawDetailCard(g, 93, 278, 0, selectedEntry % 100);
                    break;

                default:
                    break;
                }
                break;

            default:
                break;
            }
        }
        // The page cursor is drawn only when none of these overlays and no HUD message is open.
        if(!actionMenuOpen && !upgradeOpen && !statPanelOpen && !quantityOpen && !HudRenderer.showingMessage && !infoOpen && !choiceOpen) {
            switch(screenMode) {
            case 0: // '\0'
                drawCursor(g, topIndex * 40 + 60, 185);
                break;

            case 1: // '\001'
                drawCursor(g, 70, 300);
                break;

            case 2: // '\002'
                switch(row) {
                case 0: // '\0'
                    drawCursor(g, 148, 210);
                    break;

                case 1: // '\001'
                    // The slot cursor x follows drawSlotGrid's spacing, equipSlot * (6 + slotSize)
                    // + 63, which is 20 px left of the slot box.
                    drawCursor(g, equipSlot * 6 + 63 + slotSize * equipSlot, 239);
                    break;

                default:
                    break;
                }
                break;

            case 3: // '\003'
                // Row 0 puts the cursor beside the selected tab. Grid rows use 30 px cells shifted
                // up by scrollOffset, so row 4 with scrollOffset 1 lands on the third visible
                // line.
                if(row == 0) {
                    drawCursor(g, sectionGap + 60 + leftMargin + (sectionGap + 36) * sectionIndex - 10, 213);
                    break;
                }
                drawCursor(g, itemCursor * 30 + 70, (row - 1 - scrollOffset) * 30 + 48 + 45 + 160);
                break;

            case 4: // '\004'
                {
                    // Uses the same three windows as drawQuestList, so the cursor lands on the
                    // highlighted row.
                    if(listSize <= visibleRows >> 1) {
                        drawCursor(g, leftMargin + 60 + 25, row * 28 + 48 + 33 + 160);
                        break;
                    }
                    if(row >= Party.effectData.length - (visibleRows >> 1)) {
                        int start = Party.effectData.length - visibleRows;
                        drawCursor(g, leftMargin + 60 + 25, (row - start) * 28 + 48 + 33 + 160);
                        break;
                    }
                    int start = row <= visibleRows >> 1 ? 0 : row - (visibleRows >> 1);
                    drawCursor(g, leftMargin + 60 + 25, (row - start) * 28 + 48 + 33 + 160);
                    break;
                }

            case 5: // '\005'
                // The cursor is drawn only on the option list; opened options draw their own
                // boxes.
                if(row == 0)
                    drawCursor(g, 123, 320 - (mainMenuIds.length >> 1) * 38 + itemCursor * 38 + 20);
                break;

            default:
                break;
            }
        }
        HudRenderer.resetClip(g);
    }

    /**
     * Draws a unit's panel and name tag with bobbing arrows on both sides. unitIndex is a unit
     * index, not a party position; it also picks the panel's y offset and the tag region from
     * panelPositions.
     */
    private static void drawSlotPanel(Graphics g, int unitIndex) {
        HudRenderer.resetClip(g);
        g.drawImage(heroPanels[unitIndex], 60, panelPositions[0][unitIndex] + 160, 20);
        g.setColor(68633);
        g.drawRect(153, 198, 54, 18);
        // animTick >> 3 moves the left arrow left and the right arrow right by the same pixel, so
        // the pair spreads apart and closes every eight frames.
        HudRenderer.drawImageRegion(g, uiSprite, 43, 33, 17, 17, 0, 141 - (animTick >> 3), 198);
        HudRenderer.drawImageRegion(g, uiSprite, 43, 33, 17, 17, 2, (animTick >> 3) + 201, 198);
        HudRenderer.drawImageRegion(g, uiSprite, 131, panelPositions[1][unitIndex], 25, 12, 0, 167, 201);
    }

    /**
     * Draws seven slot boxes for the viewed member, with the selected one highlighted. A socketed
     * slot (offset 2 not -1) shows the icon of that group-0 item. An empty slot at level -1 shows
     * a marker. An empty slot at level 0 or above stays blank.
     */
    private static void drawSlotGrid(Graphics g, int x, int y, int selected) {
        for(int i = 0; i < 7; i++) {
            // Box x is i * (6 + slotSize) + 83, and the icon sits 2 px inside at 85.
            HudRenderer.drawSlotBox(g, i * 6 + 83 + slotSize * i, 224, slotSize, slotSize, selected == i ? 6 : 2);
            if(Party.skillSlots[Party.partyIdx[memberIndex] * 7 + i][2] != -1)
                HudRenderer.drawImageRegion(g, iconSprite, Party.skillData[0][Party.skillSlots[Party.partyIdx[memberIndex] * 7 + i][2]][1] % iconColumns * 20,
                        Party.skillData[0][Party.skillSlots[Party.partyIdx[memberIndex] * 7 + i][2]][1] / iconColumns * 20, 20, 20, 0, (slotSize + 6) * i + 85, 226);
            else if(Party.skillSlots[Party.partyIdx[memberIndex] * 7 + i][1] == -1)
                HudRenderer.drawImageRegion(g, uiSprite, 147, 102, 15, 15, 0, (slotSize + 6) * i + 87, 228);
        }

    }

    /**
     * Draws the two slotInfo rows: stat name, an arrowIcon region chosen by direction (x 14 for a
     * gain, 36 for no change, 25 for a loss), then the amount. Row 0 takes its stat type from the
     * incoming item id, row 1 from the item now in the viewed slot.
     */
    private static void drawSlotCompare(Graphics g, int x, int y, int id, byte layout) {
        if(slotInfo[0] != null) {
            HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[statNameIds[getTableValue(0, id, 6)]], x, y + 55 + 24, 12758616, 20);
            if(slotInfo[0][1] == 0)
                HudRenderer.drawImageRegion(g, ImageLoader.arrowIcon, 14, 0, 11, 11, 0, x + 36, y + 55 + 24);
            else if(slotInfo[0][1] == 2)
                HudRenderer.drawImageRegion(g, ImageLoader.arrowIcon, 36, 0, 11, 11, 0, x + 36, y + 55 + 24);
            else
                HudRenderer.drawImageRegion(g, ImageLoader.arrowIcon, 25, 0, 11, 11, 0, x + 36, y + 55 + 24);
            HudRenderer.drawNumber(g, slotInfo[0][2], x + 36 + 30, y + 55 + 24 + 2, 2, 24);
            if(Party.skillData[0][id % 100][7] != 0)
                HudRenderer.drawImageRegion(g, ImageLoader.icons[2], 70, 0, 5, 7, 0, x + 36 + 30, y + 55 + 24 + 2);
        }
        if(slotInfo[1] != null) {
            if(layout == 1) {
                x -= 86;
                y += 15;
            }
            HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[statNameIds[getTableValue(0, Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][2], 6)]], x + 36 + 50, y + 55 + 24, 12758616, 20);
            if(slotInfo[1][1] == 0)
                HudRenderer.drawImageRegion(g, ImageLoader.arrowIcon, 14, 0, 11, 11, 0, x + 36 + 50 + 36, y + 55 + 24);
            else if(slotInfo[1][1] == 2)
                HudRenderer.drawImageRegion(g, ImageLoader.arrowIcon, 36, 0, 11, 11, 0, x + 36 + 50 + 36, y + 55 + 24);
            else
                HudRenderer.drawImageRegion(g, ImageLoader.arrowIcon, 25, 0, 11, 11, 0, x + 36 + 50 + 36, y + 55 + 24);
            HudRenderer.drawNumber(g, slotInfo[1][2], x + 36 + 50 + 36 + 30, y + 55 + 24 + 2, 2, 24);
            // For the outgoing item, a suffix mark (icons[2] at x 70) follows the amount when its
            // stat type is 4 or 6 to 10. For the incoming item, the mark depends on offset 7 being
            // non-zero instead.
            if(getTableValue(0, Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][2], 6) == 4 || getTableValue(0, Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][2], 6) == 6
                    || getTableValue(0, Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][2], 6) == 7 || getTableValue(0, Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][2], 6) == 8
                    || getTableValue(0, Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][2], 6) == 9 || getTableValue(0, Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][2], 6) == 10) {
                x += 36;
                y += 55;
                HudRenderer.drawImageRegion(g, ImageLoader.icons[2], 70, 0, 5, 7, 0, x + 50 + 36 + 30, y + 24 + 2);
            }
        }
    }

    /**
     * Draws the information card for an item or a slot. Groups 0 to 3 describe the item row
     * Party.skillData[group][id], and group 3 shows only a fixed price. Groups 4 and 5 read
     * memberIndex and equipSlot rather than id and describe that slot. Groups 6 and 7 are empty
     * boxes.
     */
    private static void drawDetailCard(Graphics g, int x, int y, int group, int id) {
        switch(group) {
        case 0: // '\0'
            {
                HudRenderer.drawBevelBox(g, x, y, 217, 80, 931914, 3);
                int top = y - 8;
                // The title text index is offset 2 plus 57.
                HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[Party.skillData[group][id][2] + 57], 180, top + 55 - 35, 12758616, 3);
                int lineY = top - 5;
                // When rank - 1 is 7 or more there is no rank label, so that line is skipped and
                // everything below moves up 15 px.
                if(getTableValue(group, id, 3) - 1 >= 7) {
                    lineY -= 15;
                } else {
                    HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[4], x + 15, lineY + 55 - 20, 12758616, 20);
                    HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[rankIconIds[getTableValue(group, id, 3) - 1]], x + 15 + 36, lineY + 55 - 20, 12758616, 20);
                }
                HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[statNameIds[getTableValue(group, id, 6)]], x + 15, lineY + 55 - 6, 12758616, 20);
                HudRenderer.drawImageRegion(g, ImageLoader.icons[2], 65, 0, 5, 7, 0, x + 15 + 48 + 24, lineY + 55 - 3);
                // A non-zero offset 7 is shown with the suffix mark; otherwise offset 8 is shown
                // plain.
                if(Party.skillData[group][id][7] != 0) {
                    HudRenderer.drawNumber(g, Party.skillData[group][id][7], x + 15 + 48 + 24 + 20, lineY + 55 - 3, 2, 24);
                    HudRenderer.drawImageRegion(g, ImageLoader.icons[2], 70, 0, 5, 7, 0, x + 15 + 48 + 24 + 20, lineY + 55 - 3);
                } else {
                    HudRenderer.drawNumber(g, Party.skillData[group][id][8], x + 15 + 48 + 24 + 20, lineY + 55 - 3, 2, 24);
                }
                HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[63], x + 15, lineY + 55 + 9, 12758616, 20);
                HudRenderer.drawNumber(g, Party.skillData[group][id][4], x + 15 + 48 + 24 + 20, lineY + 55 + 15 - 3, 2, 24);
                HudRenderer.drawImageRegion(g, ImageLoader.icons[2], 70, 0, 5, 7, 0, x + 15 + 48 + 24 + 20, lineY + 55 + 15 - 3);
                if(sealMode)
                    drawSlotCompare(g, x + 15, lineY, id, (byte)0);
                // The shop price comes from offset 0. It is doubled when OptionsMenu.lastAction is
                // 3 or 8, halved when the current sub-menu id is 111, and otherwise unchanged, so
                // a price of 120 shows as 240, 60 or 120.
                if(GameMain.shopOpen) {
                    HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[87], x + 15, lineY + 55 + 24, 12758616, 20);
                    short price = Party.skillData[group][id][0];
                    HudRenderer.drawNumber(g, OptionsMenu.lastAction != 3 && OptionsMenu.lastAction != 8 ? GameMain.subMenuIds[GameMain.subMenuIndex] == 111 ? price >> 1 : price : price << 1, x + 15 + 36,
                            lineY + 55 + 24 + 2, 2, 0);
                }
                break;
            }

        case 1: // '\001'
            {
                HudRenderer.drawBevelBox(g, x, y, 217, 80, 931914, 3);
                HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[57], 180, y + 55 - 35, 12758616, 3);
                HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[70], x + 15, y + 55 - 20, 12758616, 20);
                HudRenderer.drawBitmapText(g, Party.skillExtra[group][id], x + 15 + 36 + 10, y + 55 - 20, 12758616, 20);
                HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[statNameIds[Party.skillData[group][id][4]]], x + 15, y + 55 - 5, 12758616, 20);
                HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[64], x + 15 + 36 + 10, y + 55 - 5, 12758616, 20);
                HudRenderer.drawNumber(g, Party.skillData[group][id][5], x + 15 + 36 + 10 + 24 + 5, y + 55 - 2, 2, 0);
                if(GameMain.shopOpen) {
                    HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[87], x + 15, y + 55 + 9, 12758616, 20);
                    short price = Party.skillData[group][id][0];
                    HudRenderer.drawNumber(g, OptionsMenu.lastAction != 3 && OptionsMenu.lastAction != 8 ? GameMain.subMenuIds[GameMain.subMenuIndex] == 111 ? price >> 1 : price : price << 1,
                            x + 15 + 36 + 10, y + 55 + 9 + 2, 2, 0);
                }
                break;
            }

        case 2: // '\002'
            {
                HudRenderer.drawBevelBox(g, x, y, 217, 80, 931914, 3);
                int length = Party.skillData[group][id].length;
                HudRenderer.drawBitmapText(g, Party.skillExtra[group][id], 180, y + 15 + 0, 12758616, 3);
                int lineY = 0 + 15;
                // Effects are laid out two per line: even pairs move down 15 px and odd pairs sit
                // 95 px to the right. Three pairs therefore use lineY 30 and 45, with the price
                // line below at lineY + 15.
                for(int i = 0; i < length - 2 >> 1; i++) {
                    if(i % 2 == 0)
                        lineY += 15;
                    switch(Party.skillData[group][id][(i << 1) + 2]) {
                    case 7: // '\007'
                        HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[115], i % 2 * 95 + (x + 15), y + 5 + lineY, 12758616, 20);
                        drawNumber(g, Party.skillData[group][id][(i << 1) + 2 + 1], x + 48 + i % 2 * 95 + 20, y + lineY + 6, 1);
                        break;

                    case 9: // '\t'
                        HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[117], i % 2 * 95 + (x + 15), y + 5 + lineY, 12758616, 20);
                        drawNumber(g, Party.skillData[group][id][(i << 1) + 2 + 1], x + 48 + i % 2 * 95 + 20, y + lineY + 6, 1);
                        break;

                    case 10: // '\n'
                        HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[118], i % 2 * 95 + (x + 15), y + 5 + lineY, 12758616, 20);
                        drawNumber(g, Party.skillData[group][id][(i << 1) + 2 + 1], x + 48 + i % 2 * 95 + 20, y + lineY + 6, 1);
                        break;

                    case 11: // '\013'
                        HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[105], i % 2 * 95 + (x + 15), y + 5 + lineY, 12758616, 20);
                        drawNumber(g, Party.skillData[group][id][(i << 1) + 2 + 1], x + 48 + i % 2 * 95 + 20, y + lineY + 6, 1);
                        break;

                    case 12: // '\f'
                        HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[106], i % 2 * 95 + (x + 15), y + 5 + lineY, 12758616, 20);
                        drawNumber(g, Party.skillData[group][id][(i << 1) + 2 + 1], x + 48 + i % 2 * 95 + 20, y + lineY + 6, 1);
                        break;

                    default:
                        break;
                    }
                }

                if(GameMain.shopOpen) {
                    int priceY = lineY + 15;
                    HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[87], x + 15, y + 5 + priceY, 12758616, 20);
                    short price = Party.skillData[group][id][0];
                    HudRenderer.drawNumber(g, OptionsMenu.lastAction != 3 && OptionsMenu.lastAction != 8 ? GameMain.subMenuIds[GameMain.subMenuIndex] == 111 ? price >> 1 : price : price << 1, x + 15 + 36,
                            y + priceY + 8, 2, 0);
                }
                break;
            }

        case 3: // '\003'
            {
                HudRenderer.drawBevelBox(g, x, y, 217, 80, 931914, 3);
                HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[35], 180, y + 55 - 35, 12758616, 3);
                HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[87], x + 15, y + 40, 12758616, 20);
                // Fixed price of 200, the same unit cost the type-35 buy dialog uses.
                HudRenderer.drawNumber(g, 200, x + 15 + 36, y + 40 + 2, 2, 0);
                break;
            }

        case 4: // '\004'
            {
                HudRenderer.drawBevelBox(g, x, y, 217, 72, 931914, 3);
                int textX = x + 15;
                if(memberIndex >= 0) {
                    HudRenderer.drawBitmapText(g, Party.idTable[Party.partyIdx[memberIndex] * 7 + equipSlot], 168, y + 55 - 45, 12758616, 20);
                    HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[Party.partyIdx[memberIndex] + 19], 210, y + 55 - 45, 12758616, 20);
                    HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[119], textX, y + 55 - 30, 12758616, 20);
                    // Slot row layout used here and in update: offset 1 is the level (-1 to 3), 2
                    // the socketed item, 3 a kind flag, 4 a label or effect index. From offset 5
                    // come pairs of (value, cost) per level, so the value at level L is at 2L + 5
                    // and the cost to reach L + 1 is at 2(L + 1) + 6. At level 1, the value is
                    // offset 7, the next value 9 and the upgrade cost 10.
                    HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[levelIconIds[Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][1] + 1]], textX + 40, y + 55 - 30, 12758616, 20);
                    // A negative level has no current-value line, so the next-level block moves up
                    // 15 px.
                    if(Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][1] < 0) {
                        y -= 15;
                    } else {
                        HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[39], textX, y + 55 - 15, 12758616, 20);
                        // Flag 0 shows a label from pendingIds with a prefix mark. Otherwise it
                        // shows the effect name from Party.effectRows, the value with a suffix
                        // mark, and a label chosen by effectSlots[e][0] from the values -2, -1, 1
                        // and 2.
                        if(Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][3] == 0) {
                            HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[pendingIds[Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][4]]], textX + 60, y + 55 - 15, 12758616, 20);
                            HudRenderer.drawImageRegion(g, ImageLoader.icons[2], 65, 0, 5, 7, 0,
                                    textX + 60 + ImageLoader.textBitmaps[pendingIds[Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][4]]].length * 12 + 5, y + 55 + 2 - 15);
                            HudRenderer.drawNumber(g, Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][1] * 2 + 5],
                                    textX + 60 + ImageLoader.textBitmaps[pendingIds[Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][4]]].length * 12 + 15,
                                    y + 55 + 2 - 15, 2, 0);
                        } else {
                            HudRenderer.drawBitmapText(g, Party.effectRows[Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][4]], textX + 48, y + 55 - 15, 12758616, 20);
                            HudRenderer.drawNumber(g, Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][1] * 2 + 5],
                                    textX + 48 + Party.effectRows[Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][4]].length * 12 + 10, y + 55 + 2 - 15, 2,
                                    0);
                            HudRenderer.drawImageRegion(g, ImageLoader.icons[2], 70, 0, 5, 7, 0,
                                    textX + 48 + Party.effectRows[Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][4]].length * 12 + 10 + 15,
                                    y + 55 + 2 - 15);
                            switch(Party.effectSlots[Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][4]][0]) {
                            case -2:
                                HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[125],
                                        textX + 48 + Party.effectRows[Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][4]].length * 12 + 10 + 15 + 5,
                                        y + 55 - 15, 12758616, 20);
                                break;

                            case -1:
                                HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[124],
                                        textX + 48 + Party.effectRows[Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][4]].length * 12 + 10 + 15 + 5,
                                        y + 55 - 15, 12758616, 20);
                                break;

                            case 1: // '\001'
                                HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[122],
                                        textX + 48 + Party.effectRows[Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][4]].length * 12 + 10 + 15 + 5,
                                        y + 55 - 15, 12758616, 20);
                                break;

                            case 2: // '\002'
                                HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[123],
                                        textX + 48 + Party.effectRows[Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][4]].length * 12 + 10 + 15 + 5,
                                        y + 55 - 15, 12758616, 20);
                                break;

                            default:
                                break;
                            }
                        }
                    }
                    // A next-level line is drawn only up to level 2, since 3 is the highest level.
                    // For flag 0, the break leaves the card once that line is drawn.
                    if(Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][1] <= 2) {
                        HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[40], textX, y + 55, 12758616, 20);
                        if(Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][3] == 0) {
                            HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[pendingIds[Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][4]]], textX + 60, y + 55, 12758616, 20);
                            HudRenderer.drawImageRegion(g, ImageLoader.icons[2], 65, 0, 5, 7, 0,
                                    textX + 60 + ImageLoader.textBitmaps[pendingIds[Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][4]]].length * 12 + 5, y + 55 + 2);
                            short nextValue = Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][(Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][1] + 1) * 2 + 5];
                            textX += 60;
                            HudRenderer.drawNumber(g, nextValue, textX + ImageLoader.textBitmaps[pendingIds[Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][4]]].length * 12 + 15, y + 55 + 2, 2,
                                    0);
                            break;
                        }
                        // Level -1 shows a two-line preview of the level-0 value and its effect
                        // label.
                        if(Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][1] < 0) {
                            HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[121], textX + 48, y + 55, 12758616, 20);
                            HudRenderer.drawBitmapText(g, Party.effectRows[Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][4]], textX + 48 + 60, y + 55, 12758616, 20);
                            HudRenderer.drawNumber(g, Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][(Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][1] + 1) * 2 + 5], textX + 40,
                                    y + 55 + 2 + 15, 2, 0);
                            HudRenderer.drawImageRegion(g, ImageLoader.icons[2], 70, 0, 5, 7, 0, textX + 55, y + 55 + 2 + 15);
                            switch(Party.effectSlots[Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][4]][0]) {
                            case -2:
                                HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[125], textX + 60, y + 55 + 15, 12758616, 20);
                                break;

                            case -1:
                                HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[124], textX + 60, y + 55 + 15, 12758616, 20);
                                break;

                            case 1: // '\001'
                                HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[122], textX + 60, y + 55 + 15, 12758616, 20);
                                break;

                            case 2: // '\002'
                                HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[123], textX + 60, y + 55 + 15, 12758616, 20);
                                break;

                            default:
                                break;
                            }
                            break;
                        }
                        HudRenderer.drawBitmapText(g, Party.effectRows[Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][4]], textX + 48, y + 55, 12758616, 20);
                        HudRenderer.drawNumber(g, Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][(Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][1] + 1) * 2 + 5],
                                textX + 48 + Party.effectRows[Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][4]].length * 12 + 10, y + 55 + 2, 2, 0);
                        HudRenderer.drawImageRegion(g, ImageLoader.icons[2], 70, 0, 5, 7, 0,
                                textX + 48 + Party.effectRows[Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][4]].length * 12 + 10 + 15, y + 55 + 2);
                        switch(Party.effectSlots[Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][4]][0]) {
                        case -2:
                            {
                                textX += 48;
                                HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[125], textX + Party.effectRows[Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][4]].length * 12 + 10 + 15 + 5,
                                        y + 55, 12758616, 20);
                                break;
                            }

                        case -1:
                            {
                                textX += 48;
                                HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[124], textX + Party.effectRows[Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][4]].length * 12 + 10 + 15 + 5,
                                        y + 55, 12758616, 20);
                                break;
                            }

                        case 1: // '\001'
                            {
                                textX += 48;
                                HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[122], textX + Party.effectRows[Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][4]].length * 12 + 10 + 15 + 5,
                                        y + 55, 12758616, 20);
                                break;
                            }

                        case 2: // '\002'
                            {
                                textX += 48;
                                HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[123], textX + Party.effectRows[Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][4]].length * 12 + 10 + 15 + 5,
                                        y + 55, 12758616, 20);
                                break;
                            }

                        default:
                            break;
                        }
                    }
                }
                break;
            }

        case 5: // '\005'
            HudRenderer.drawBevelBox(g, x, y, 217, 51, 931914, 3);
            // Summarises the item socketed in the current slot, or shows fixed label 126 when the
            // slot is empty. The values follow group 0's rules for rank, stat name and offset 7/8.
            if(memberIndex >= 0) {
                HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[41], x + 15, y + 8, 12758616, 20);
                if(Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][2] == -1) {
                    HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[126], x + 15 + 48 + 15, y + 8, 12758616, 20);
                    break;
                }
                HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[Party.skillData[0][Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][2]][2] + 57], x + 15 + 48 + 15, y + 8, 12758616, 20);
                if(Party.skillData[0][Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][2]][3] - 1 >= 7) {
                    y -= 15;
                } else {
                    HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[4], x + 15, y + 8 + 15, 12758616, 20);
                    HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[rankIconIds[Party.skillData[0][Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][2]][3] - 1]], x + 15 + 36 + 15, y + 8 + 15,
                            12758616, 20);
                }
                HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[statNameIds[Party.skillData[0][Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][2]][6]]], x + 15, y + 8 + 30, 12758616, 20);
                HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[64], x + 15 + 36 + 15, y + 8 + 30, 12758616, 20);
                if(Party.skillData[0][Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][2]][7] != 0) {
                    HudRenderer.drawNumber(g, Party.skillData[0][Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][2]][7], x + 15 + 36 + 15 + 24 + 20, y + 8 + 30 + 3, 2,
                            24);
                    HudRenderer.drawImageRegion(g, ImageLoader.icons[2], 70, 0, 5, 7, 0, x + 15 + 36 + 15 + 24 + 20, y + 8 + 30 + 3);
                    break;
                }
                HudRenderer.drawNumber(g, Party.skillData[0][Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][2]][8], x + 15 + 48 + 24 + 20, y + 8 + 30 + 3, 2, 24);
            }
            break;

        case 6: // '\006'
            HudRenderer.drawBevelBox(g, x, y, 217, 72, 931914, 3);
            break;

        case 7: // '\007'
            HudRenderer.drawBevelBox(g, x, y, 217, 51, 931914, 3);
            break;

        default:
            break;
        }
    }

    /**
     * Opens the action menu with the given codes and the first entry highlighted. entry becomes
     * selectedEntry: an item id from the grid, or a slot index from the party page.
     */
    private static void openActionMenu(int codes[], int entry) {
        actionMenuOpen = true;
        actionIndex = 0;
        actionCodes = codes;
        actionCount = codes.length;
        selectedEntry = entry;
        GameMain.resetKeys();
    }

    /**
     * Replaces the section list and spreads the tabs evenly. The gap is (240 - count * 36 - 2 *
     * leftMargin) / (count + 1), so three tabs with leftMargin 22 give (240 - 108 - 44) / 4 = 22.
     * sectionIndex resets to 0, but entries keep the old section until a load runs.
     */
    private static void resetSections(int types[], byte args[]) {
        sectionTypes = new int[types.length];
        sectionArgs = new byte[args.length];
        System.arraycopy(types, 0, sectionTypes, 0, types.length);
        System.arraycopy(args, 0, sectionArgs, 0, args.length);
        sectionCount = sectionTypes.length;
        sectionGap = (240 - sectionCount * 36 - (leftMargin << 1)) / (sectionCount + 1);
        sectionIndex = 0;
    }

    /**
     * Deducts amount from money only when money covers it and returns whether it did. Callers
     * treat false as not enough funds and show a message.
     */
    public static boolean spendMoney(int amount) {
        if(money >= amount) {
            money -= amount;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the first Party.itemSlots row, among the first 96, whose id equals entries[slot][0],
     * or 0 when none matches.
     */
    public static int findItemSlot(int slot) {
        for(int i = 0; i < 96; i++)
            if(Party.itemSlots[i][0] == entries[slot][0])
                return i;

        return 0;
    }

    /**
     * Plain accessor for Party.skillData[group][id][offset]; id is used as given, not reduced with
     * % 100.
     */
    public static short getTableValue(int group, int id, int offset) {
        return Party.skillData[group][id][offset];
    }

    /**
     * Writes auxiliary data, then the save. messageId becomes 84 when GameMain.saveSlot returns
     * true and 85 otherwise. waitingInput is set even when slot is neither 0 nor 1 and nothing is
     * saved, so the next key still leaves the box.
     */
    private static void saveGame(byte slot) {
        waitingInput = true;
        GameMain.saveAuxData();
        switch(slot) {
        case 0: // '\0'
            messageId = GameMain.saveSlot("") ? 84 : 85;
            break;

        case 1: // '\001'
            messageId = GameMain.saveSlot("") ? 84 : 85;
            break;

        default:
            break;
        }
    }

    /**
     * Draws visibleRows rows of the list in one of three windows. Short lists (listSize at most 3)
     * start at row 0. When the cursor is within 3 of the end, the last six rows are shown.
     * Otherwise the window starts 3 above the cursor. With 10 rows, cursor 5 shows rows 2 to 7 and
     * cursor 8 shows rows 4 to 9.
     */
    private static void drawQuestList(Graphics g) {
        HudRenderer.drawBevelBox(g, 68, 190, 223, 240, 931914, 0);
        if(listSize <= visibleRows >> 1) {
            for(int i = 0; i < visibleRows; i++) {
                HudRenderer.drawTrayFrame(g, 130, i * 28 + 229, 120, itemCursor != -1 && row == i ? 2 : 1);
                if(i < listSize) {
                    HudRenderer.resetClip(g);
                    g.drawImage(slotSprite, 110, i * 28 + 240, 3);
                    // The sign of GameMain.slotFlags[i] picks one of two labels in different
                    // colours, and zero shows none. Rows at or beyond listSize show placeholder
                    // text 89 instead.
                    if(GameMain.slotFlags[i] < 0)
                        HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[132], 110, i * 28 + 240, 10373963, 3);
                    else if(GameMain.slotFlags[i] > 0)
                        HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[71], 110, i * 28 + 240, 5228652, 3);
                    HudRenderer.drawBitmapText(g, Party.effectData[i], 190, i * 28 + 240, 12758616, 3);
                } else {
                    HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[89], 190, i * 28 + 240, 12758616, 3);
                }
            }

        } else if(row >= Party.effectData.length - (visibleRows >> 1)) {
            int start = Party.effectData.length - visibleRows;
            for(int i = start; i < Party.effectData.length; i++) {
                HudRenderer.drawTrayFrame(g, 130, (i - start) * 28 + 229, 120, itemCursor != -1 && row == i ? 2 : 1);
                if(i < listSize) {
                    HudRenderer.resetClip(g);
                    g.drawImage(slotSprite, 110, (i - start) * 28 + 240, 3);
                    if(GameMain.slotFlags[i] < 0)
                        HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[132], 110, (i - start) * 28 + 240, 10373963, 3);
                    else if(GameMain.slotFlags[i] > 0)
                        HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[71], 110, (i - start) * 28 + 240, 5228652, 3);
                    HudRenderer.drawBitmapText(g, Party.effectData[i], 190, (i - start) * 28 + 240, 12758616, 3);
                } else {
                    HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[89], 190, (i - start) * 28 + 240, 12758616, 3);
                }
            }

        } else {
            int begin;
            if(row <= visibleRows >> 1)
                begin = 0;
            else
                begin = row - (visibleRows >> 1);
            for(int i = begin; i < visibleRows + begin; i++) {
                HudRenderer.drawTrayFrame(g, 130, (i - begin) * 28 + 229, 120, itemCursor != -1 && row == i ? 2 : 1);
                if(i < listSize) {
                    HudRenderer.resetClip(g);
                    g.drawImage(slotSprite, 110, (i - begin) * 28 + 240, 3);
                    if(GameMain.slotFlags[i] < 0)
                        HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[132], 110, (i - begin) * 28 + 240, 10373963, 3);
                    else if(GameMain.slotFlags[i] > 0)
                        HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[71], 110, (i - begin) * 28 + 240, 5228652, 3);
                    HudRenderer.drawBitmapText(g, Party.effectData[i], 190, (i - begin) * 28 + 240, 12758616, 3);
                } else {
                    HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[89], 190, (i - begin) * 28 + 240, 12758616, 3);
                }
            }

        }
        // The scroll bar is sized by Party.effectData.length, with the thumb at row.
        HudRenderer.drawScrollBar(g, 260, 232, visibleRows * 28 - 12, Party.effectData.length, row, 0, 4941954);
    }

    /**
     * Clips to the 27x28 cursor frame so only that region of uiSprite is drawn. The clip stays set
     * afterwards, and paint resets it where it needs the full screen.
     */
    private static void drawCursor(Graphics g, int x, int y) {
        HudRenderer.setClip(g, x, y, 27, 28);
        HudRenderer.drawImageRegion(g, uiSprite, 0, 21, 27, 28, 0, x, y);
    }

    /**
     * Draws each section label, using row sectionArgs[i] + 4 of spriteRegions for the selected
     * tab; all labels share y 203.
     */
    private static void drawSectionTabs(Graphics g, int selected, int x, int y) {
        for(int i = 0; i < sectionCount; i++)
            if(i == selected)
                HudRenderer.drawImageRegion(g, uiSprite, spriteRegions[sectionArgs[i] + 4][0], spriteRegions[sectionArgs[i] + 4][1], spriteRegions[sectionArgs[i] + 4][2], 12, 0, spriteRegions[sectionArgs[i] + 4][3] + 60,
                        203);
            else
                HudRenderer.drawImageRegion(g, uiSprite, spriteRegions[sectionArgs[i] + 0][0], spriteRegions[sectionArgs[i] + 0][1], spriteRegions[sectionArgs[i] + 0][2], 12, 0, spriteRegions[sectionArgs[i] + 0][3] + 60,
                        203);

    }

    /**
     * Draws a number 3 px lower, with optional marks from icons[2]. Mode 1 adds a prefix mark
     * (sheet x 65). Mode 2 adds a suffix mark (sheet x 70) placed after the digits, at the value
     * HudRenderer.drawNumber returns times 5 px. Mode 3 adds both, mode 4 a large icon from
     * icons[3] with digit style 3, and any other mode plain digits. If drawNumber returns 3 in
     * mode 2, the suffix sits at x + 16.
     */
    public static void drawNumber(Graphics g, int value, int x, int y, int mode) {
        int dy = y + 3;
        int len;
        switch(mode) {
        case 1: // '\001'
            HudRenderer.drawImageRegion(g, ImageLoader.icons[2], 65, 0, 5, 7, 0, x, dy);
            HudRenderer.drawNumber(g, value, x + 6, dy, 2, 0);
            break;

        case 2: // '\002'
            len = HudRenderer.drawNumber(g, value, x, dy, 2, 0);
            HudRenderer.drawImageRegion(g, ImageLoader.icons[2], 70, 0, 5, 7, 0, x + 1 + len * 5, dy);
            break;

        case 3: // '\003'
            HudRenderer.drawImageRegion(g, ImageLoader.icons[2], 65, 0, 5, 7, 0, x, dy);
            len = HudRenderer.drawNumber(g, value, x + 6, dy, 2, 0);
            HudRenderer.drawImageRegion(g, ImageLoader.icons[2], 70, 0, 5, 7, 0, x + 7 + len * 5, dy);
            break;

        case 4: // '\004'
            HudRenderer.drawImageRegion(g, ImageLoader.icons[3], 150, 0, 15, 23, 0, x, dy);
            HudRenderer.drawNumber(g, value, x + 17, dy, 3, 0);
            break;

        default:
            HudRenderer.drawNumber(g, value, x, dy, 2, 0);
            break;
        }
    }

    /**
     * Handles one frame of input. Nothing runs, not even the animation counter, while a HUD
     * message is showing. The first open overlay in the chain takes the keys, and page handlers
     * run only when none is open. Each branch consumes only the keys it tests, in order, so one
     * press acts once.
     */
    public static void update() {
        if(!HudRenderer.showingMessage) {
            if(++animTick > 15)
                animTick = 0;
            if(detailCardOpen) {
                // Any of the three keys closes the detail card. The action menu that opened it is
                // still open underneath and takes input again.
                if(GameMain.consumeKey(GameMain.K_FIRE) || GameMain.consumeKey(GameMain.K_LSK) || GameMain.consumeKey(GameMain.K_RSK))
                    detailCardOpen = false;
            } else if(actionMenuOpen) {
                // With &&, LSK is tested only when FIRE was not pressed; either one selects the
                // highlighted action.
                if(!GameMain.consumeKey(GameMain.K_FIRE) && !GameMain.consumeKey(GameMain.K_LSK)) {
                    if(GameMain.consumeKey(GameMain.K_RSK)) {
                        actionMenuOpen = false;
                    } else if(GameMain.consumeKey(GameMain.K_DOWN)) {
                        // DOWN and UP wrap around the list. LEFT and RIGHT are consumed with no
                        // effect.
                        actionIndex = ++actionIndex > actionCount - 1 ? 0 : actionIndex;
                    } else if(GameMain.consumeKey(GameMain.K_UP)) {
                        actionIndex = actionIndex - 1 < 0 ? actionCount - 1 : actionIndex - 1;
                    } else if(!GameMain.consumeKey(GameMain.K_LEFT)) {
                        GameMain.consumeKey(GameMain.K_RIGHT);
                    }
                } else {
                    switch(actionCodes[actionIndex]) {
                    case 29: // '\035'
                        actionMenuOpen = false;
                        break;

                    case 34: // '"'
                        detailCardOpen = true;
                        break;

                    // Upgrade opens the confirmation box with the level-up cost from
                    // setChoiceLines action 1.
                    case 36: // '$'
                        actionMenuOpen = false;
                        subStep = 0;
                        choiceOpen = true;
                        setChoiceLines(Party.partyIdx[memberIndex], equipSlot, 1);
                        break;

                    // Insert and replace both need a slot level of 0 or more. They switch to the
                    // inventory page in seal mode on the first section, list group-0 items, and
                    // precompute slotInfo for the first entry when the list is not empty.
                    case 37: // '%'
                    case 38: // '&'
                        actionMenuOpen = false;
                        if(Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][1] >= 0) {
                            screenMode = 3;
                            resetSections(new int[] {56, 57, 133}, new byte[] {2, 1, 0});
                            scrollOffset = 0;
                            topIndex = 2;
                            sectionIndex = 0;
                            // Row 1 and column 0 put the cursor on the first item, with scrolling
                            // reset.
                            row = 1;
                            itemCursor = 0;
                            loadEntriesByType(sectionIndex, (byte)0);
                            if(entryCount > 0)
                                updateSlotInfo(memberIndex, equipSlot, entries[0][0]);
                            sealMode = true;
                            break;
                        }
                        HudRenderer.showMessage("\u5c01\u5370\u72b6\u6001\u4e0d\u53ef\u9576\u5d4c", 12758616);
                        break;

                    // Use: what happens depends on the section of the highlighted grid item.
                    case 61: // '='
                        switch(sectionTypes[sectionIndex]) {
                        case 56: // '8'
                            {
                                short id = entries[(row - 1) * 6 + itemCursor][0];
                                // Rows longer than 4 hold the kind at offset 4 and the amount at
                                // 5; shorter rows hold them at 2 and 3. Kind 7 is applied at once
                                // as experience for unit 0 and removes one item. Any other kind
                                // opens the stat panel so a member can be chosen.
                                if(Party.skillData[id / 100][id % 100].length > 4) {
                                    if(Party.skillData[id / 100][id % 100][4] == 7) {
                                        Party.addExp(0, Party.skillData[id / 100][id % 100][5]);
                                        Party.reduceStack(id, 1, Party.itemSlots, Party.itemSlots.length);
                                        HudRenderer.showMessageValue("", 65280, Party.skillData[id / 100][id % 100][5]);
                                        // compactSlots runs before the reload so the grid matches
                                        // the stacks after the removal.
                                        Party.compactSlots();
                                        loadEntriesByType(sectionIndex, sectionArgs[sectionIndex]);
                                        actionMenuOpen = false;
                                        break;
                                    }
                                    openStatPanel(id);
                                    break;
                                }
                                if(Party.skillData[id / 100][id % 100][2] == 7) {
                                    Party.addExp(0, Party.skillData[id / 100][id % 100][3]);
                                    Party.reduceStack(id, 1, Party.itemSlots, Party.itemSlots.length);
                                    HudRenderer.showMessageValue("", 65280, Party.skillData[id / 100][id % 100][3]);
                                    Party.compactSlots();
                                    loadEntriesByType(sectionIndex, sectionArgs[sectionIndex]);
                                    actionMenuOpen = false;
                                    break;
                                }
                                openStatPanel(id);
                                break;
                            }

                        // Opens the upgrade panel. quantityMax is the stack count held at offset 1
                        // of the entry.
                        case 57: // '9'
                            {
                                short id = entries[(row - 1) * 6 + itemCursor][0];
                                short count = entries[(row - 1) * 6 + itemCursor][1];
                                upgradeOpen = true;
                                actionMenuOpen = false;
                                selectedEntry = id;
                                quantity = 1;
                                quantityMax = count;
                                break;
                            }

                        // Socket item: with summonUnlocked set, switches to the party page in
                        // star-slot mode at member 0, slot 0, keeping the item id in
                        // selectedEntry. Otherwise it shows a fixed message and closes the menu.
                        case 133: // '\205'
                            if(summonUnlocked) {
                                actionMenuOpen = false;
                                equipSlot = 0;
                                memberIndex = 0;
                                selectedEntry = entries[(row - 1) * 6 + itemCursor][0];
                                row = 0;
                                starSlotMode = true;
                                resetToMenu(2);
                                slotLimit = Party.partyCount;
                                break;
                            }
                            HudRenderer.showMessage("\u795e\u5175\u7cfb\u7edf\u5c1a\u672a\u5f00\u542f", 12758616);
                            actionMenuOpen = false;
                            break;

                        default:
                            break;
                        }
                        break;

                    // Discard opens a quantity dialog bounded by the stack count, with no cost.
                    case 62: // '>'
                        openQuantityDialog((byte)0, entries[(row - 1) * 6 + itemCursor][1], entries[(row - 1) * 6 + itemCursor][0], 0);
                        break;

                    default:
                        break;
                    }
                }
            } else if(quantityOpen) {
                // In the quantity dialog, RSK closes it and reopens the action menu only for
                // discard. LEFT and RIGHT wrap the count between 1 and quantityMax; with max 5,
                // LEFT at 1 gives 5. OK closes the dialog and applies the mode.
                if(!HudRenderer.showingMessage) {
                    if(GameMain.consumeKey(GameMain.K_RSK)) {
                        quantityOpen = false;
                        if(quantityMode == 0)
                            actionMenuOpen = true;
                    } else if(GameMain.consumeKey(GameMain.K_LEFT)) {
                        if(--quantity <= 0)
                            quantity = quantityMax;
                    } else if(GameMain.consumeKey(GameMain.K_RIGHT)) {
                        if(++quantity > quantityMax)
                            quantity = 1;
                    } else if(GameMain.consumeKey(GameMain.K_OK)) {
                        quantityOpen = false;
                        switch(quantityMode) {
                        // Sell removes quantity units of targetId and pays unitCost * quantity in
                        // points. unitCost was set to half the entry's offset-2 value, so at 40
                        // each, three sell for 60.
                        case 2: // '\002'
                            {
                                Party.reduceStack(targetId, quantity, Party.itemSlots, Party.itemSlots.length);
                                Party.compactSlots();
                                Party.addPoints(unitCost * quantity);
                                loadEntriesByType(sectionIndex, sectionArgs[sectionIndex]);
                                break;
                            }

                        // Discard removes selectedEntry, which holds the same item id
                        // openActionMenu received.
                        case 0: // '\0'
                            Party.reduceStack(selectedEntry, quantity, Party.itemSlots, Party.itemSlots.length);
                            Party.compactSlots();
                            loadEntriesByType(sectionIndex, sectionArgs[sectionIndex]);
                            break;

                        // Buy charges points only if they cover the total. With pendingItem above
                        // 300 the purchase goes to money; otherwise the item is added to the
                        // stacks with a capacity of 96.
                        case 1: // '\001'
                            if(unitCost * quantity <= Party.getPoints()) {
                                Party.addPoints(-(unitCost * quantity));
                                if(pendingItem > 300) {
                                    money += quantity;
                                } else {
                                    Party.addToStack(targetId, quantity, Party.itemSlots, 96);
                                    Party.compactSlots();
                                }
                                HudRenderer.showMessage("", 16776960);
                                break;
                            }
                            HudRenderer.showMessage("", 16711680);
                            break;

                        // Exchange costs offset 6 of the item row times quantity in money. It adds
                        // the item whose id is stored at offset 3 and removes the same number of
                        // the original.
                        case 3: // '\003'
                            {
                                if(money < Party.skillData[targetId / 100][targetId % 100][6] * quantity) {
                                    HudRenderer.showMessage("", 12758616);
                                    break;
                                }
                                money -= Party.skillData[targetId / 100][targetId % 100][6] * quantity;
                                Party.addToStack(Party.skillData[targetId / 100][targetId % 100][3], quantity, Party.itemSlots, Party.itemSlots.length);
                                Party.reduceStack(targetId, quantity, Party.itemSlots, Party.itemSlots.length);
                                Party.compactSlots();
                                if(screenKind == 5)
                                    HudRenderer.showMessagePair("", 16711680, "\u836f\u8349\u5df2\u8f6c\u5165\u80cc\u5305", 65280);
                                else
                                    HudRenderer.showMessage("", 12758616);
                                // With screenKind 5, the list is rebuilt from group-2 stacks whose
                                // offset 5 is not -1 instead of from the current section.
                                if(screenKind == 5) {
                                    entryCount = 0;
                                    for(int i = 0; i < Party.itemSlots.length; i++)
                                        if(Party.itemSlots[i][0] >= 0 && Party.itemSlots[i][0] / 100 == 2 && Party.itemSlots[i][5] != -1) {
                                            entries[entryCount] = new short[Party.itemSlots[i].length];
                                            System.arraycopy(Party.itemSlots[i], 0, entries[entryCount], 0, Party.itemSlots[i].length);
                                            entryCount++;
                                        }

                                } else {
                                    loadEntriesByType(sectionIndex, sectionArgs[sectionIndex]);
                                }
                                quantity = 1;
                                break;
                            }

                        default:
                            break;
                        }
                        // Cleared after every confirm, so a later buy that did not start from a
                        // type-35 entry goes to the stacks.
                        pendingItem = -1;
                    }
                }
            } else if(choiceOpen) {
                // Choice box: RSK cancels, and RIGHT and LEFT switch subStep between 0 and 1.
                if(GameMain.consumeKey(GameMain.K_RSK)) {
                    subStep = 0;
                    choiceOpen = false;
                } else if(GameMain.consumeKey(GameMain.K_LSK) | GameMain.consumeKey(GameMain.K_FIRE)) {
                    done: {
                        choice: switch(subStep) {
                        case 0: // '\0'
                            // Star-slot mode confirms socketing selectedEntry into the chosen
                            // slot; the slot must be at level 0 or more.
                            if(starSlotMode) {
                                if(Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][1] >= 0) {
                                    if(Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][2] == -1) {
                                        // An item whose offset 3 (the rank drawDetailCard shows)
                                        // is 8 needs the slot at level 3.
                                        if(Party.skillData[0][selectedEntry % 100][3] == 8 && Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][1] < 3) {
                                            HudRenderer.showMessage("\u8bf7\u5c06\u5f53\u524d\u63d2\u69fd\u5347\u7ea7\u5230\u9ad8\u9636", 12758616);
                                            subStep = 0;
                                            choiceOpen = false;
                                            return;
                                        }
                                        // The fee is offset 5 of the item row. The attempt
                                        // succeeds when MathUtils.randomInRange(0, 100) is at most
                                        // offset 4, so with 60 any draw of 60 or less succeeds.
                                        // Success sockets the item, recalculates stats and buffs
                                        // and uses one item; failure on an empty slot only uses
                                        // one.
                                        if(spendMoney(Party.skillData[0][selectedEntry % 100][5])) {
                                            if(MathUtils.randomInRange(0, 100) <= Party.skillData[0][selectedEntry % 100][4]) {
                                                Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][2] = (short)(selectedEntry % 100);
                                                Party.recalcStats(Party.partyIdx[memberIndex]);
                                                OptionsMenu.loadUnitBuffs(Party.partyIdx[memberIndex]);
                                                Party.reduceStack(selectedEntry, 1, Party.itemSlots, Party.itemSlots.length);
                                                Party.compactSlots();
                                                HudRenderer.showMessage("", 12758616);
                                            } else {
                                                Party.reduceStack(selectedEntry, 1, Party.itemSlots, Party.itemSlots.length);
                                                Party.compactSlots();
                                                HudRenderer.showMessage("", 12758616);
                                            }
                                        } else {
                                            HudRenderer.showMessage("\u661f\u8fb0\u539f\u529b\u4e0d\u8db3", 12758616);
                                        }
                                    } else {
                                        if(Party.skillData[0][selectedEntry % 100][3] == 8 && Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][1] < 3) {
                                            HudRenderer.showMessage("\u8bf7\u5c06\u5f53\u524d\u63d2\u69fd\u5347\u7ea7\u5230\u9ad8\u9636", 12758616);
                                            subStep = 0;
                                            choiceOpen = false;
                                            return;
                                        }
                                        if(spendMoney(Party.skillData[0][selectedEntry % 100][5])) {
                                            if(MathUtils.randomInRange(0, 100) <= Party.skillData[0][selectedEntry % 100][4]) {
                                                Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][2] = (short)(selectedEntry % 100);
                                                Party.recalcStats(Party.partyIdx[memberIndex]);
                                                OptionsMenu.loadUnitBuffs(Party.partyIdx[memberIndex]);
                                                Party.reduceStack(selectedEntry, 1, Party.itemSlots, Party.itemSlots.length);
                                                Party.compactSlots();
                                                HudRenderer.showMessage("", 12758616);
                                            } else if(GameMain.swordGuardOn) {
                                                HudRenderer.showMessage("", 12758616);
                                                Party.reduceStack(selectedEntry, 1, Party.itemSlots, Party.itemSlots.length);
                                                Party.compactSlots();
                                            } else {
                                                Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][2] = -1;
                                                Party.recalcStats(Party.partyIdx[memberIndex]);
                                                OptionsMenu.loadUnitBuffs(Party.partyIdx[memberIndex]);
                                                Party.reduceStack(selectedEntry, 1, Party.itemSlots, Party.itemSlots.length);
                                                Party.compactSlots();
                                                HudRenderer.showMessage("", 12758616);
                                            }
                                        } else {
                                            HudRenderer.showMessage("\u661f\u8fb0\u539f\u529b\u4e0d\u8db3", 12758616);
                                        }
                                    }
                                    // Whatever the outcome, star-slot mode ends back on the
                                    // inventory page at section 2, whose group argument is 0.
                                    starSlotMode = false;
                                    row = 1;
                                    screenMode = 3;
                                    resetSections(new int[] {56, 57, 133}, new byte[] {2, 1, 0});
                                    scrollOffset = 0;
                                    topIndex = 2;
                                    sectionIndex = 2;
                                    itemCursor = 0;
                                    loadEntriesByType(sectionIndex, (byte)0);
                                    break done;
                                }
                                HudRenderer.showMessage("\u5c01\u5370\u72b6\u6001\u4e0d\u53ef\u9576\u5d4c", 12758616);
                                break done;
                            }
                            // Outside star-slot mode, the action being confirmed is the one still
                            // highlighted in the closed action menu.
                            switch(actionCodes[actionIndex]) {
                            case 36: // '$'
                                // The upgrade cost is at 2(L + 1) + 6 for level L. Once paid, the
                                // level rises. An effect slot (flag 1) then sets
                                // effectSlots[e][12], copies the new level's value into
                                // effectSlots[e][5] and stores the level in [11]; other slots
                                // recalculate stats and buffs instead.
                                if(spendMoney(Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][(Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][1] + 1) * 2 + 6])) {
                                    Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][1]++;
                                    if(Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][3] == 1) {
                                        Party.effectSlots[Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][4]][12] = 1;
                                        // Levels 0 to 3 read offsets 5, 7, 9 and 11, that is 2L +
                                        // 5.
                                        switch(Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][1]) {
                                        case 0: // '\0'
                                            Party.effectSlots[Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][4]][5] = Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][5];
                                            break;

                                        case 1: // '\001'
                                            Party.effectSlots[Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][4]][5] = Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][7];
                                            break;

                                        case 2: // '\002'
                                            Party.effectSlots[Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][4]][5] = Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][9];
                                            break;

                                        case 3: // '\003'
                                            Party.effectSlots[Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][4]][5] = Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][11];
                                            break;

                                        default:
                                            break;
                                        }
                                        Party.effectSlots[Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][4]][11] = Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][1];
                                        HudRenderer.showMessage("", 12758616);
                                        row = 1;
                                        break choice;
                                    }
                                    Party.recalcStats(Party.partyIdx[memberIndex]);
                                    OptionsMenu.loadUnitBuffs(Party.partyIdx[memberIndex]);
                                    HudRenderer.showMessage("", 12758616);
                                    row = 1;
                                    break choice;
                                }
                                // Not enough money: falls out of the inner switch to the shared
                                // message below.
                                row = 1;
                                break;

                            // Inserts the item under the grid cursor into an empty slot, with the
                            // fee at offset 5 and the chance at offset 4. Success returns to the
                            // party page. Failure uses the item and reloads the group-0 list for
                            // another try.
                            case 37: // '%'
                                if(Party.skillData[0][selectedEntry % 100][3] == 8 && Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][1] < 3) {
                                    HudRenderer.showMessage("\u8bf7\u5c06\u5f53\u524d\u63d2\u69fd\u5347\u7ea7\u5230\u9ad8\u9636", 12758616);
                                    subStep = 0;
                                    choiceOpen = false;
                                    return;
                                }
                                if(Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][2] == -1) {
                                    short id = entries[(row - 1) * 6 + itemCursor][0];
                                    if(spendMoney(Party.skillData[id / 100][id % 100][5])) {
                                        if(MathUtils.randomInRange(0, 100) <= Party.skillData[id / 100][id % 100][4]) {
                                            Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][2] = (short)(id % 100);
                                            Party.recalcStats(Party.partyIdx[memberIndex]);
                                            OptionsMenu.loadUnitBuffs(Party.partyIdx[memberIndex]);
                                            Party.reduceStack(id, 1, Party.itemSlots, Party.itemSlots.length);
                                            Party.compactSlots();
                                            HudRenderer.showMessage("", 12758616);
                                            row = 1;
                                            subStep = 0;
                                            resetToMenu(2);
                                            break done;
                                        }
                                        Party.reduceStack(id, 1, Party.itemSlots, Party.itemSlots.length);
                                        Party.compactSlots();
                                        subStep = 0;
                                        loadEntriesByType(sectionIndex, (byte)0);
                                        HudRenderer.showMessage("", 12758616);
                                        break done;
                                    }
                                    subStep = 0;
                                    HudRenderer.showMessage("\u661f\u8fb0\u539f\u529b\u4e0d\u8db3", 12758616);
                                    break done;
                                }
                                return;

                            // Replaces the socketed item; success works as for insert. Failure
                            // keeps or clears the old item depending on GameMain.swordGuardOn and
                            // refreshes slotInfo, and both outcomes return to the party page.
                            case 38: // '&'
                                if(Party.skillData[0][selectedEntry % 100][3] == 8 && Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][1] < 3) {
                                    HudRenderer.showMessage("\u8bf7\u5c06\u5f53\u524d\u63d2\u69fd\u5347\u7ea7\u5230\u9ad8\u9636", 12758616);
                                    subStep = 0;
                                    choiceOpen = false;
                                    return;
                                }
                                if(Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][2] != -1) {
                                    short id = entries[(row - 1) * 6 + itemCursor][0];
                                    if(spendMoney(Party.skillData[id / 100][id % 100][5])) {
                                        if(MathUtils.randomInRange(0, 100) <= Party.skillData[id / 100][id % 100][4]) {
                                            Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][2] = (short)(id % 100);
                                            Party.recalcStats(Party.partyIdx[memberIndex]);
                                            OptionsMenu.loadUnitBuffs(Party.partyIdx[memberIndex]);
                                            Party.reduceStack(id, 1, Party.itemSlots, Party.itemSlots.length);
                                            Party.compactSlots();
                                            HudRenderer.showMessage("", 12758616);
                                            row = 1;
                                            subStep = 0;
                                            resetToMenu(2);
                                            break done;
                                        }
                                        if(GameMain.swordGuardOn) {
                                            updateSlotInfo(memberIndex, equipSlot, selectedEntry);
                                            Party.reduceStack(id, 1, Party.itemSlots, Party.itemSlots.length);
                                            Party.compactSlots();
                                            HudRenderer.showMessage("", 12758616);
                                        } else {
                                            Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][2] = -1;
                                            Party.recalcStats(Party.partyIdx[memberIndex]);
                                            OptionsMenu.loadUnitBuffs(Party.partyIdx[memberIndex]);
                                            updateSlotInfo(memberIndex, equipSlot, selectedEntry);
                                            Party.reduceStack(id, 1, Party.itemSlots, Party.itemSlots.length);
                                            Party.compactSlots();
                                            HudRenderer.showMessage("", 12758616);
                                        }
                                        row = 1;
                                        subStep = 0;
                                        resetToMenu(2);
                                        break done;
                                    }
                                    break;
                                }
                                return;

                            default:
                                break done;
                            }
                            subStep = 0;
                            HudRenderer.showMessage("\u661f\u8fb0\u539f\u529b\u4e0d\u8db3", 12758616);
                            break done;

                        // The second button cancels.
                        case 1: // '\001'
                            break;

                        default:
                            break done;
                        }
                        subStep = 0;
                    }
                    choiceOpen = false;
                } else if(GameMain.consumeKey(GameMain.K_RIGHT)) {
                    if(subStep == 0)
                        subStep++;
                } else if(GameMain.consumeKey(GameMain.K_LEFT) && subStep == 1) {
                    subStep--;
                }
            } else if(sealMode) {
                // Seal mode grid: movement mirrors handleCursorInput, and every move onto an
                // existing entry recomputes slotInfo for it, so the comparison follows the cursor.
                if(!HudRenderer.showingMessage) {
                    if(GameMain.consumeKey(GameMain.K_RIGHT)) {
                        if(itemCursor < 5)
                            itemCursor++;
                        if(entryCount - 1 >= (row - 1) * 6 + itemCursor)
                            updateSlotInfo(memberIndex, equipSlot, entries[(row - 1) * 6 + itemCursor][0]);
                    } else if(GameMain.consumeKey(GameMain.K_LEFT)) {
                        if(itemCursor > 0)
                            itemCursor--;
                        if(entryCount - 1 >= (row - 1) * 6 + itemCursor)
                            updateSlotInfo(memberIndex, equipSlot, entries[(row - 1) * 6 + itemCursor][0]);
                    } else if(GameMain.consumeKey(GameMain.K_UP)) {
                        if(row > 0 && (row != 1 || sectionCount != 1))
                            row--;
                        if(row > 0 && row - 1 < scrollOffset)
                            scrollOffset--;
                        if(entryCount - 1 >= (row - 1) * 6 + itemCursor)
                            updateSlotInfo(memberIndex, equipSlot, entries[(row - 1) * 6 + itemCursor][0]);
                    } else if(GameMain.consumeKey(GameMain.K_DOWN)) {
                        // Rows are capped at 16, and the view scrolls once the cursor passes the
                        // third visible row. With scrollOffset 0, moving to row 4 makes row - 1 =
                        // 3 reach 0 + 3, so scrollOffset becomes 1.
                        if(row < 16)
                            row++;
                        if(scrollOffset + 3 <= row - 1)
                            scrollOffset++;
                        if(entryCount - 1 >= (row - 1) * 6 + itemCursor)
                            updateSlotInfo(memberIndex, equipSlot, entries[(row - 1) * 6 + itemCursor][0]);
                    } else if(GameMain.consumeKey(GameMain.K_RSK)) {
                        sealMode = false;
                        row = 1;
                        if(slotInfo != null) {
                            for(int i = 0; i < slotInfo.length; i++)
                                slotInfo[i] = null;

                        }
                        resetToMenu(2);
                    } else if(GameMain.consumeKey(GameMain.K_OK) && entryCount - 1 >= (row - 1) * 6 + itemCursor) {
                        selectedEntry = entries[(row - 1) * 6 + itemCursor][0];
                        choiceOpen = true;
                        subStep = 0;
                        if(actionCodes[actionIndex] == 37)
                            setChoiceLines(row, itemCursor, 2);
                        else
                            setChoiceLines(row, itemCursor, 3);
                    }
                }
            } else if(starSlotMode) {
                // Star-slot mode on the party page: row 0 picks the member and row 1 the slot.
                // Backing out of row 0 returns to the inventory page at section 2.
                if(!HudRenderer.showingMessage) {
                    switch(row) {
                    case 0: // '\0'
                        if(GameMain.consumeKey(GameMain.K_RSK) | GameMain.consumeKey(GameMain.K_UP)) {
                            starSlotMode = false;
                            row = 1;
                            screenMode = 3;
                            resetSections(new int[] {56, 57, 133}, new byte[] {2, 1, 0});
                            scrollOffset = 0;
                            topIndex = 2;
                            sectionIndex = 2;
                            itemCursor = 0;
                            loadEntriesByType(sectionIndex, (byte)0);
                            return;
                        }
                        if(GameMain.consumeKey(GameMain.K_LSK) | GameMain.consumeKey(GameMain.K_FIRE) | GameMain.consumeKey(GameMain.K_DOWN)) {
                            row++;
                            equipSlot = 0;
                            slotLimit = 7;
                            break;
                        }
                        if(GameMain.consumeKey(GameMain.K_RIGHT)) {
                            if(memberIndex < slotLimit)
                                memberIndex++;
                            return;
                        }
                        if(GameMain.consumeKey(GameMain.K_LEFT) && memberIndex > 0)
                            memberIndex--;
                        return;

                    case 1: // '\001'
                        if(GameMain.consumeKey(GameMain.K_RSK) | GameMain.consumeKey(GameMain.K_UP)) {
                            row--;
                            slotLimit = Party.partyCount;
                            return;
                        }
                        if(GameMain.consumeKey(GameMain.K_LSK) | GameMain.consumeKey(GameMain.K_FIRE)) {
                            // Confirm opens the choice box with insert lines for an empty slot and
                            // replace lines otherwise.
                            choiceOpen = true;
                            if(Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][2] == -1) {
                                setChoiceLines(row, itemCursor, 2);
                                return;
                            }
                            setChoiceLines(row, itemCursor, 3);
                            return;
                        }
                        // Each slot move recomputes slotInfo for selectedEntry against the new
                        // slot. LEFT reaches the same call after the switch.
                        if(GameMain.consumeKey(GameMain.K_RIGHT)) {
                            if(equipSlot < 6)
                                equipSlot++;
                            updateSlotInfo(memberIndex, equipSlot, selectedEntry);
                            return;
                        }
                        if(GameMain.consumeKey(GameMain.K_LEFT)) {
                            if(equipSlot > 0)
                                equipSlot--;
                            break;
                        }
                        return;

                    default:
                        return;
                    }
                    updateSlotInfo(memberIndex, equipSlot, selectedEntry);
                }
            } else if(upgradeOpen) {
                // Upgrade panel. In step 0, LEFT and RIGHT wrap the quantity between 1 and the
                // stack count, and DOWN moves to the buttons. In step 1, LEFT and RIGHT pick the
                // button, UP returns to the quantity and RSK closes the panel.
                if(confirmStep == 0) {
                    if(GameMain.consumeKey(GameMain.K_RSK)) {
                        upgradeOpen = false;
                        quantity = 1;
                        memberIndex = 0;
                        confirmStep = 0;
                    } else if(GameMain.consumeKey(GameMain.K_LEFT)) {
                        if(--quantity <= 0)
                            quantity = quantityMax;
                    } else if(GameMain.consumeKey(GameMain.K_RIGHT)) {
                        if(++quantity > quantityMax)
                            quantity = 1;
                    } else if(GameMain.consumeKey(GameMain.K_DOWN)) {
                        if(confirmStep <= 0)
                            confirmStep++;
                    } else if(GameMain.consumeKey(GameMain.K_UP) && confirmStep > 0) {
                        confirmStep--;
                    }
                } else if(!GameMain.consumeKey(GameMain.K_FIRE) && !GameMain.consumeKey(GameMain.K_LSK)) {
                    if(GameMain.consumeKey(GameMain.K_RSK)) {
                        upgradeOpen = false;
                        quantity = 1;
                        memberIndex = 0;
                        subStep = 0;
                        confirmStep = 0;
                    } else if(GameMain.consumeKey(GameMain.K_LEFT)) {
                        if(subStep > 0)
                            subStep--;
                    } else if(GameMain.consumeKey(GameMain.K_RIGHT)) {
                        if(subStep <= 0)
                            subStep++;
                    } else if(GameMain.consumeKey(GameMain.K_DOWN)) {
                        if(confirmStep <= 0)
                            confirmStep++;
                    } else if(GameMain.consumeKey(GameMain.K_UP)) {
                        if(confirmStep > 0)
                            confirmStep--;
                        subStep = 0;
                    }
                } else if(subStep == 0) {
                    // Confirm on the first button charges offset 3 times quantity in money,
                    // applies the item to the whole party, calls Party.consumeCount with the grid
                    // index and quantity, and reloads group 1. Every outcome closes the panel and
                    // resets its state.
                    if(spendMoney(Party.skillData[1][selectedEntry % 100][3] * quantity)) {
                        applyItemEffect(entries[(row - 1) * 6 + itemCursor][0], quantity);
                        Party.consumeCount((row - 1) * 6 + itemCursor, quantity);
                        loadEntriesByType(sectionIndex, (byte)1);
                        HudRenderer.showMessage("", 12758616);
                    } else {
                        HudRenderer.showMessage("\u661f\u8fb0\u539f\u529b\u4e0d\u8db3", 12758616);
                    }
                    actionMenuOpen = false;
                    upgradeOpen = false;
                    quantity = 1;
                    memberIndex = 0;
                    subStep = 0;
                    confirmStep = 0;
                } else {
                    upgradeOpen = false;
                    quantity = 1;
                    memberIndex = 0;
                    subStep = 0;
                    confirmStep = 0;
                }
            } else if(statPanelOpen) {
                // Stat panel: LEFT and RIGHT pick a member from 0 to Party.partyCount. RSK closes
                // it and reopens the action menu unless subStep is 2.
                if(!GameMain.consumeKey(GameMain.K_FIRE) && !GameMain.consumeKey(GameMain.K_LSK)) {
                    if(GameMain.consumeKey(GameMain.K_RSK)) {
                        statPanelOpen = false;
                        if(subStep != 2) {
                            actionMenuOpen = true;
                        } else {
                            actionMenuOpen = false;
                            subStep = 0;
                        }
                        quantity = 1;
                        memberIndex = 0;
                    } else if(GameMain.consumeKey(GameMain.K_LEFT)) {
                        if(memberIndex > 0)
                            memberIndex--;
                    } else if(GameMain.consumeKey(GameMain.K_RIGHT) && memberIndex < Party.partyCount) {
                        memberIndex++;
                    }
                } else {
                    // Applies the item to the chosen unit once, or quantity times when subStep is
                    // 2. Only the single-use case removes the item through Party.consumeItem and
                    // reloads group 2.
                    applyConsumable(Party.partyIdx[memberIndex], selectedEntry, subStep != 2 ? 1 : quantity);
                    if(subStep != 2) {
                        Party.consumeItem((row - 1) * 6 + itemCursor);
                        loadEntriesByType(sectionIndex, (byte)2);
                    } else {
                        subStep = 0;
                    }
                    HudRenderer.showMessage("", 12758616);
                    actionMenuOpen = false;
                    statPanelOpen = false;
                    quantity = 1;
                    memberIndex = 0;
                }
            } else {
                // With no overlay open, keys go to the handler for screenMode.
                switch(screenMode) {
                case 0: // '\0'
                    // RSK leaves the menu and replays the current tune.
                    if(GameMain.consumeKey(GameMain.K_RSK)) {
                        exitScreen();
                        ImageLoader.playTune(ImageLoader.currentTune);
                        break;
                    }
                    // Entering a tab: tab i opens screenMode i + 1.
                    if(GameMain.consumeKey(GameMain.K_DOWN) | GameMain.consumeKey(GameMain.K_FIRE) | GameMain.consumeKey(GameMain.K_LSK)) {
                        setMode(topIndex + 1);
                        break;
                    }
                    if(GameMain.consumeKey(GameMain.K_RIGHT)) {
                        // The post-increment compares the old index, then assigns 0 or the
                        // incremented value. With 5 tabs, index 4 wraps to 0 and index 2 becomes
                        // 3. LEFT does the same in reverse, wrapping 0 to topCount - 1.
                        topIndex = topIndex++ >= topCount - 1 ? 0 : topIndex;
                        row = 0;
                        // Landing on the inventory tab restores the three default sections.
                        if(menuIds[topIndex] == 55)
                            resetSections(new int[] {56, 57, 133}, new byte[] {2, 1, 0});
                        memberIndex = 0;
                        break;
                    }
                    if(GameMain.consumeKey(GameMain.K_LEFT)) {
                        topIndex = topIndex-- <= 0 ? topCount - 1 : topIndex;
                        row = 0;
                        if(menuIds[topIndex] == 55)
                            resetSections(new int[] {56, 57, 133}, new byte[] {2, 1, 0});
                        memberIndex = 0;
                    }
                    break;

                case 1: // '\001'
                    if(GameMain.consumeKey(GameMain.K_UP) | GameMain.consumeKey(GameMain.K_RSK)) {
                        setMode(0);
                        break;
                    }
                    if(GameMain.consumeKey(GameMain.K_LEFT)) {
                        if(memberIndex > 0)
                            memberIndex--;
                        break;
                    }
                    if(GameMain.consumeKey(GameMain.K_RIGHT) && memberIndex < Party.partyCount)
                        memberIndex++;
                    break;

                // Party page: row 0 picks a member, row 1 a slot.
                case 2: // '\002'
                    switch(row) {
                    case 0: // '\0'
                        if(GameMain.consumeKey(GameMain.K_RSK) | GameMain.consumeKey(GameMain.K_UP)) {
                            setMode(0);
                            break;
                        }
                        if(GameMain.consumeKey(GameMain.K_LSK) | GameMain.consumeKey(GameMain.K_FIRE) | GameMain.consumeKey(GameMain.K_DOWN)) {
                            // Slots can be entered only once summonUnlocked is set.
                            if(summonUnlocked) {
                                row++;
                                equipSlot = 0;
                                slotLimit = 7;
                                break;
                            }
                            HudRenderer.showMessage("\u795e\u5175\u7cfb\u7edf\u5c1a\u672a\u5f00\u542f", 12758616);
                            break;
                        }
                        if(GameMain.consumeKey(GameMain.K_RIGHT)) {
                            if(memberIndex < slotLimit)
                                memberIndex++;
                            break;
                        }
                        if(GameMain.consumeKey(GameMain.K_LEFT) && memberIndex > 0)
                            memberIndex--;
                        break;

                    case 1: // '\001'
                        if(GameMain.consumeKey(GameMain.K_RSK) | GameMain.consumeKey(GameMain.K_UP)) {
                            row--;
                            slotLimit = Party.partyCount;
                            break;
                        }
                        if(GameMain.consumeKey(GameMain.K_LSK) | GameMain.consumeKey(GameMain.K_FIRE)) {
                            // The action list depends on the slot. Upgrade (36) is offered below
                            // level 3, then replace (38) for a socketed slot or insert (37) for an
                            // empty one, and finally close (29).
                            if(Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][1] != 3) {
                                if(Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][2] != -1) {
                                    openActionMenu(new int[] {36, 38, 29}, equipSlot);
                                    break;
                                }
                                openActionMenu(new int[] {36, 37, 29}, equipSlot);
                                break;
                            }
                            if(Party.skillSlots[Party.partyIdx[memberIndex] * 7 + equipSlot][2] != -1) {
                                openActionMenu(new int[] {38, 29}, equipSlot);
                                break;
                            }
                            openActionMenu(new int[] {37, 29}, equipSlot);
                            break;
                        }
                        if(GameMain.consumeKey(GameMain.K_RIGHT)) {
                            if(equipSlot < 6)
                                equipSlot++;
                            break;
                        }
                        if(GameMain.consumeKey(GameMain.K_LEFT) && equipSlot > 0)
                            equipSlot--;
                        break;

                    // Row 2 upgrades the slot at itemCursor without a fee. For effect slots it
                    // sets effectSlots[e][9] and copies the new level's value into [2]; otherwise
                    // it recalculates stats.
                    case 2: // '\002'
                        if(GameMain.consumeKey(GameMain.K_RSK)) {
                            setMode(0);
                            break;
                        }
                        if(GameMain.consumeKey(GameMain.K_LSK) | GameMain.consumeKey(GameMain.K_FIRE)) {
                            switch(subStep) {
                            case 0: // '\0'
                                switch(actionCodes[actionIndex]) {
                                case 36: // '$'
                                    Party.skillSlots[Party.partyIdx[memberIndex] * 7 + itemCursor][1] = (short)(Party.skillSlots[Party.partyIdx[memberIndex] * 7 + itemCursor][1] + 1);
                                    if(Party.skillSlots[Party.partyIdx[memberIndex] * 7 + itemCursor][3] == 1) {
                                        Party.effectSlots[Party.skillSlots[Party.partyIdx[memberIndex] * 7 + itemCursor][4]][9] = 1;
                                        switch(Party.skillSlots[Party.partyIdx[memberIndex] * 7 + itemCursor][1]) {
                                        case 0: // '\0'
                                            Party.effectSlots[Party.skillSlots[Party.partyIdx[memberIndex] * 7 + itemCursor][4]][2] = Party.skillSlots[Party.partyIdx[memberIndex] * 7 + itemCursor][5];
                                            break;

                                        case 1: // '\001'
                                            Party.effectSlots[Party.skillSlots[Party.partyIdx[memberIndex] * 7 + itemCursor][4]][2] = Party.skillSlots[Party.partyIdx[memberIndex] * 7 + itemCursor][7];
                                            break;

                                        case 2: // '\002'
                                            Party.effectSlots[Party.skillSlots[Party.partyIdx[memberIndex] * 7 + itemCursor][4]][2] = Party.skillSlots[Party.partyIdx[memberIndex] * 7 + itemCursor][9];
                                            break;

                                        case 3: // '\003'
                                            Party.effectSlots[Party.skillSlots[Party.partyIdx[memberIndex] * 7 + itemCursor][4]][2] = Party.skillSlots[Party.partyIdx[memberIndex] * 7 + itemCursor][11];
                                            break;

                                        default:
                                            break;
                                        }
                                        HudRenderer.showMessage("\u5347\u7ea7\u6210\u529f\uff0c\u4e60\u5f97\u6280\u80fd", 12758616);
                                        row = 1;
                                        subStep = 0;
                                        break;
                                    }
                                    Party.recalcStats(Party.partyIdx[memberIndex]);
                                    HudRenderer.showMessage("\u5347\u7ea7\u6210\u529f\uff0c\u5c5e\u6027\u52a0\u6210", 12758616);
                                    row = 1;
                                    subStep = 0;
                                    break;

                                default:
                                    break;
                                }
                                break;

                            case 1: // '\001'
                                setMode(0);
                                break;

                            default:
                                break;
                            }
                            break;
                        }
                        if(GameMain.consumeKey(GameMain.K_RIGHT)) {
                            if(subStep == 0)
                                subStep++;
                            break;
                        }
                        if(GameMain.consumeKey(GameMain.K_LEFT) && subStep == 1)
                            subStep--;
                        break;

                    default:
                        break;
                    }
                    break;

                case 3: // '\003'
                    handleCursorInput();
                    break;

                // List page: DOWN stops at the last used row, UP from row 0 returns to the tabs,
                // and confirm passes the row to GameMain.showHint.
                case 4: // '\004'
                    if(GameMain.consumeKey(GameMain.K_RSK)) {
                        setMode(0);
                        break;
                    }
                    if(GameMain.consumeKey(GameMain.K_LSK) | GameMain.consumeKey(GameMain.K_FIRE)) {
                        GameMain.showHint(row);
                        break;
                    }
                    if(GameMain.consumeKey(GameMain.K_DOWN)) {
                        if(row < listSize - 1)
                            row++;
                        break;
                    }
                    if(GameMain.consumeKey(GameMain.K_UP)) {
                        if(row > 0) {
                            row--;
                            break;
                        }
                        if(row == 0)
                            setMode(0);
                    }
                    break;

                case 5: // '\005'
                    switch(row) {
                    case 0: // '\0'
                        if(GameMain.consumeKey(GameMain.K_RSK)) {
                            setMode(0);
                            break;
                        }
                        // Opening an option first prepares its content: the save option picks its
                        // prompt and the help option loads its text. Row 1 then shows the option.
                        if(GameMain.consumeKey(GameMain.K_LSK) | GameMain.consumeKey(GameMain.K_FIRE)) {
                            switch(mainMenuIds[itemCursor]) {
                            case 76: // 'L'
                                prepareMessage();
                                break;

                            case 78: // 'N'
                                loadHelpText();
                                break;

                            default:
                                break;
                            }
                            row = 1;
                            break;
                        }
                        if(GameMain.consumeKey(GameMain.K_DOWN)) {
                            if(itemCursor < mainMenuIds.length - 1)
                                itemCursor++;
                            break;
                        }
                        if(GameMain.consumeKey(GameMain.K_UP)) {
                            if(itemCursor > 0)
                                itemCursor--;
                            else if(itemCursor == 0)
                                setMode(0);
                        }
                        break;

                    case 1: // '\001'
                        // RSK sets row 0, but the option's own keys are still checked in the same
                        // frame.
                        if(GameMain.consumeKey(GameMain.K_RSK))
                            row = 0;
                        switch(mainMenuIds[itemCursor]) {
                        case 76: // 'L'
                            // After a save attempt, any key returns to the option list. Before
                            // one, OK saves to GameMain.saveSlotIndex.
                            if(waitingInput) {
                                if(GameMain.isAnyKeyPressed())
                                    row = 0;
                                break;
                            }
                            if(GameMain.consumeKey(GameMain.K_OK))
                                saveGame((byte)GameMain.saveSlotIndex);
                            break;

                        case 77: // 'M'
                            // Volume ranges from 0 to 8, and the tune is restarted after each
                            // step.
                            if(GameMain.consumeKey(GameMain.K_RIGHT)) {
                                if(ImageLoader.volume < 8) {
                                    ImageLoader.volume++;
                                    ImageLoader.playTune(ImageLoader.currentTune);
                                }
                                break;
                            }
                            if(GameMain.consumeKey(GameMain.K_LEFT)) {
                                if(ImageLoader.volume > 0) {
                                    ImageLoader.volume--;
                                    ImageLoader.playTune(ImageLoader.currentTune);
                                }
                                break;
                            }
                            if(GameMain.consumeKey(GameMain.K_OK))
                                row = 0;
                            break;

                        case 78: // 'N'
                            // Help scrolling uses GameMain.hasFlag instead of consumeKey and stops
                            // at listMaxScroll - 1.
                            if(GameMain.hasFlag(GameMain.K_UP)) {
                                if(listScroll > 0)
                                    listScroll--;
                                break;
                            }
                            if(GameMain.hasFlag(GameMain.K_DOWN)) {
                                if(listScroll < listMaxScroll - 1)
                                    listScroll++;
                                break;
                            }
                            if(GameMain.consumeKey(GameMain.K_OK))
                                row = 0;
                            break;

                        case 79: // 'O'
                            // Exit option: starts fade 13 and leaves the menu.
                            if(GameMain.consumeKey(GameMain.K_OK)) {
                                GameMain.startFade(13);
                                exitScreen();
                            }
                            break;

                        default:
                            break;
                        }
                        break;

                    default:
                        break;
                    }
                    break;

                default:
                    break;
                }
            }
        }
    }

    /**
     * Builds three rows for the choice box. Action 1 (upgrade) shows texts 127 and 128 with level
     * labels level + 51 and level + 52, which equal levelIconIds[level + 1] and [level + 2], plus
     * the cost at offset 2(level + 1) + 6; level 0 gives labels 51 and 52 and the cost at offset
     * 8. Actions 2 and 3 show header 37 or 38 and the fee at offset 5 of the item at grid index
     * (owner - 1) * 6 + slot.
     */
    private static void setChoiceLines(int owner, int slot, int action) {
        if(textLines != null) {
            textLines = null;
        }
        switch(action) {
        case 1: // '\001'
            textLines = (new short[][] {
                {
                    127, (short)(Party.skillSlots[owner * 7 + slot][1] + 51), 128, (short)(Party.skillSlots[owner * 7 + slot][1] + 51 + 1)
                }, {
                    67, 26
                }, {
                    Party.skillSlots[owner * 7 + slot][(Party.skillSlots[owner * 7 + slot][1] + 1) * 2 + 6]
                }
            });
            break;

        case 2: // '\002'
            {
                short id = entries[(owner - 1) * 6 + slot][0];
                textLines = (new short[][] {
                    {
                        37, 133
                    }, {
                        67, 26
                    }, {
                        Party.skillData[id / 100][id % 100][5]
                    }
                });
                break;
            }

        case 3: // '\003'
            {
                short id = entries[(owner - 1) * 6 + slot][0];
                textLines = (new short[][] {
                    {
                        38, 133
                    }, {
                        67, 26
                    }, {
                        Party.skillData[id / 100][id % 100][5]
                    }
                });
                break;
            }

        default:
            break;
        }
    }

    /**
     * Draws the party page. Every row shows the member panel and the slot grid; row 0 adds two
     * empty cards, and row 1 adds the slot card and the socketed-item card.
     */
    private static void drawPartyPage(Graphics g) {
        HudRenderer.drawBottomBar(g, true, true);
        drawTopBar(g);
        switch(row) {
        case 0: // '\0'
            drawSlotPanel(g, Party.partyIdx[memberIndex]);
            drawSlotGrid(g, 77, 224, equipSlot);
            drawDetailCard(g, 71, 305, 6, Party.partyIdx[memberIndex]);
            drawDetailCard(g, 71, 385, 7, Party.partyIdx[memberIndex]);
            break;

        case 1: // '\001'
            drawSlotPanel(g, Party.partyIdx[memberIndex]);
            drawSlotGrid(g, 77, 224, equipSlot);
            drawDetailCard(g, 71, 305, 4, Party.partyIdx[memberIndex]);
            drawDetailCard(g, 71, 385, 5, Party.partyIdx[memberIndex]);
            break;

        case 2: // '\002'
            drawSlotPanel(g, Party.partyIdx[memberIndex]);
            drawSlotGrid(g, 77, 224, equipSlot);
            break;

        default:
            break;
        }
    }

    /**
     * Prepares and shows the menu for a caller context. It stores the current screen for
     * exitScreen, resets cursors and overlays, and loads sprites, adding the three hero panels and
     * portraits only for screenKind 0. Kind 0 builds five tabs, kinds 1, 2 and 4 go straight to
     * the inventory page, and kind 3 only prepares the save prompt.
     */
    public static void enterScreen(int sourceGroup) {
        returnScreen = GameMain.screenId;
        screenKind = sourceGroup;
        entryCount = 0;
        animTick = 0;
        actionMenuOpen = false;
        quantityOpen = false;
        HudRenderer.showingMessage = false;
        topIndex = 0;
        // sectionIndex and itemCursor at -1 keep drawInventoryPage from drawing icons until a
        // section is loaded.
        sectionIndex = -1;
        scrollOffset = 0;
        listSize = GameMain.countUsedSlots();
        screenMode = 0;
        itemCursor = -1;
        row = 0;
        subStep = 0;
        memberIndex = 0;
        uiSprite = ImageLoader.loadImage("");
        slotSprite = ImageLoader.loadImage("");
        iconSprite = ImageLoader.loadImage("/h/icon");
        frameSprite = ImageLoader.loadImage("");
        if(GameMenu.screenKind == 0) {
            heroPanels[0] = ImageLoader.loadImage("/u/ganjiang");
            heroPanels[1] = ImageLoader.loadImage("/u/moxie");
            heroPanels[2] = ImageLoader.loadImage("/u/longyuan");
            headSprite = ImageLoader.loadImage("/h/head");
        }
        switch(GameMenu.screenKind) {
        case 0: // '\0'
            topCount = (menuIds = (new int[] {
                0, 30, 55, 74, 75
            })).length;
            // Centres the tabs: (240 - 5 * 35) >> 1 = 32.
            leftMargin = 240 - topCount * 35 >> 1;
            break;

        case 1: // '\001'
            topCount = (menuIds = (new int[] {
                55
            })).length;
            leftMargin = 22;
            // Sub-menu ids 110 and 111 both restore the three default sections, and setMode(3)
            // then loads section 0.
            if(GameMain.subMenuIds[GameMain.subMenuIndex] == 110) {
                resetSections(new int[] {56, 57, 133}, new byte[] {2, 1, 0});
            } else if(GameMain.subMenuIds[GameMain.subMenuIndex] == 111) {
                resetSections(new int[] {56, 57, 133}, new byte[] {2, 1, 0});
            }
            setMode(3);
            break;

        case 2: // '\002'
            leftMargin = 22;
            topCount = (menuIds = (new int[] {
                55
            })).length;
            // setupForCode may narrow the sections before setMode(3) loads section 0.
            setupForCode(OptionsMenu.lastAction);
            setMode(3);
            screenMode = 3;
            break;

        case 3: // '\003'
            prepareMessage();
            break;

        case 4: // '\004'
            leftMargin = 22;
            topCount = (menuIds = (new int[] {
                55
            })).length;
            setupForCode(OptionsMenu.lastAction);
            setMode(3);
            screenMode = 3;
            break;

        default:
            break;
        }
        // setMode ends by setting row to 0, so this check must run after it. With a single tab
        // there is no tab row to stand on, and the cursor starts on the first grid row.
        if(menuIds.length <= 1)
            row = 1;
        if(GameMenu.screenKind == 6 || GameMenu.screenKind == 7)
            row = 0;
        // Screens are switched last, after all state is ready.
        GameMain.changeScreen(11);
    }

    // Computes the stat change shown when the entry is socketed into the given slot,
    // by temporarily applying it and restoring the previous socket afterwards.
    private static void updateSlotInfo(int unitIndex, int slot, int id) {
        // Both rows are cleared first, so a row not set below stays null and drawSlotCompare skips
        // it.
        if(slotInfo != null) {
            for(int i = 0; i < slotInfo.length; i++)
                slotInfo[i] = null;

        }
        short newType = Party.skillData[0][id][6];
        if(Party.skillSlots[Party.partyIdx[unitIndex] * 7 + slot][2] == -1) {
            // Stat types above 6 are shown as the flat offset-7 value. Types up to 6 are measured:
            // the item is socketed, stats are recalculated and the difference in maxStats is
            // taken. For example, 300 before and 340 after gives {type, 0, 40}.
            if(newType > 6) {
                short bonus = Party.skillData[0][id][7];
                slotInfo[0] = (new short[] {
                    newType, 0, bonus
                });
            } else {
                short before = Party.maxStats[Party.partyIdx[unitIndex]][newType];
                Party.skillSlots[Party.partyIdx[unitIndex] * 7 + slot][2] = (short)id;
                Party.recalcStats(Party.partyIdx[unitIndex]);
                short after = Party.maxStats[Party.partyIdx[unitIndex]][newType];
                slotInfo[0] = (new short[] {
                    newType, 0, (short)(after - before)
                });
            }
            // Empties the slot again and recalculates, so the preview leaves the unit as it was.
            Party.skillSlots[Party.partyIdx[unitIndex] * 7 + slot][2] = -1;
            Party.recalcStats(Party.partyIdx[unitIndex]);
        } else {
            short oldId = Party.skillSlots[Party.partyIdx[unitIndex] * 7 + slot][2];
            short oldType = Party.skillData[0][oldId][6];
            // Different stat types give two rows: the loss from removing the old item and the gain
            // from the new one.
            if(oldType != newType) {
                if(oldType > 6) {
                    short bonus = Party.skillData[0][oldId][7];
                    slotInfo[1] = (new short[] {
                        oldType, 1, bonus
                    });
                } else {
                    short before = Party.maxStats[Party.partyIdx[unitIndex]][oldType];
                    Party.skillSlots[Party.partyIdx[unitIndex] * 7 + slot][2] = -1;
                    Party.recalcStats(Party.partyIdx[unitIndex]);
                    short after = Party.maxStats[Party.partyIdx[unitIndex]][oldType];
                    slotInfo[1] = (new short[] {
                        oldType, 1, (short)(before - after)
                    });
                }
                if(newType > 6) {
                    short bonus = Party.skillData[0][id][7];
                    slotInfo[0] = (new short[] {
                        newType, 0, bonus
                    });
                } else {
                    short before = Party.maxStats[Party.partyIdx[unitIndex]][newType];
                    Party.skillSlots[Party.partyIdx[unitIndex] * 7 + slot][2] = (short)id;
                    Party.recalcStats(Party.partyIdx[unitIndex]);
                    short after = Party.maxStats[Party.partyIdx[unitIndex]][newType];
                    slotInfo[0] = (new short[] {
                        newType, 0, (short)(after - before)
                    });
                }
            } else if(oldType > 6) {
                // Same flat type: a single row compares the bonuses, so old 10 and new 15 give
                // {type, 0, 5}.
                short oldBonus = Party.skillData[0][oldId][7];
                short newBonus = Party.skillData[0][id][7];
                if(oldBonus > newBonus) {
                    slotInfo[0] = (new short[] {
                        oldType, 1, (short)(oldBonus - newBonus)
                    });
                } else if(oldBonus == newBonus) {
                    slotInfo[0] = (new short[] {
                        oldType, 2, 0
                    });
                } else {
                    slotInfo[0] = (new short[] {
                        oldType, 0, (short)(newBonus - oldBonus)
                    });
                }
            } else {
                // Same measured type: the new item replaces the old one, and the change in that
                // stat is classed as a gain, a loss or equal.
                short before = Party.maxStats[Party.partyIdx[unitIndex]][oldType];
                Party.skillSlots[Party.partyIdx[unitIndex] * 7 + slot][2] = (short)id;
                Party.recalcStats(Party.partyIdx[unitIndex]);
                short after = Party.maxStats[Party.partyIdx[unitIndex]][newType];
                if(before > after) {
                    slotInfo[0] = (new short[] {
                        oldType, 1, (short)(before - after)
                    });
                } else if(before == after) {
                    slotInfo[0] = (new short[] {
                        oldType, 2, 0
                    });
                } else {
                    slotInfo[0] = (new short[] {
                        oldType, 0, (short)(after - before)
                    });
                }
            }
            // Every branch of the occupied case ends by restoring the original item and
            // recalculating.
            Party.skillSlots[Party.partyIdx[unitIndex] * 7 + slot][2] = oldId;
            Party.recalcStats(Party.partyIdx[unitIndex]);
        }
    }

    /**
     * Draws the character page for the member at memberIndex: portrait, name, level, member bar
     * and experience row, two stats split into base and bonus, the stat grid, and the list of
     * active effects.
     */
    private static void drawCharacterInfo(Graphics g) {
        HudRenderer.drawBottomBar(g, true, true);
        drawTopBar(g);
        int unitIndex = Party.partyIdx[memberIndex];
        HudRenderer.drawBevelBox(g, 68, 191, 224, 122, 931914, 1);
        HudRenderer.drawImageRegion(g, headSprite, headRegions[unitIndex][0], headRegions[unitIndex][1], headRegions[unitIndex][2], headRegions[unitIndex][3], 0, 74, 200);
        HudRenderer.drawTrayFrame(g, 71, 288, 94, 1);
        HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[unitIndex + 1], 118, 298, 12758616, 3);
        HudRenderer.drawImageRegion(g, uiSprite, 43, 33, 17, 17, 0, (animTick >> 3) + 63, 245);
        HudRenderer.drawImageRegion(g, uiSprite, 43, 33, 17, 17, 2, 63 - (animTick >> 3) + 93, 245);
        unitIndex = Party.partyIdx[memberIndex];
        HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[4], 200, 205, 12758616, 20);
        drawNumber(g, Party.getLevel(unitIndex), 236, 205, 0);
        HudRenderer.drawMemberBar(g, 180, 220, unitIndex, 100);
        HudRenderer.drawExpRow(g, 180, 260, unitIndex);
        HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[8], 180, 280, 12758616, 20);
        HudRenderer.drawImageRegion(g, ImageLoader.icons[2], 65, 0, 5, 7, 0, 240, 283);
        // Each of the two stats shows computeStat at the unit's level as the base and maxStats
        // minus that as the bonus; maxStats[0] of 120 with base 100 shows 100 and 20.
        HudRenderer.drawNumber(g, Party.computeStat(Party.levels[unitIndex], unitIndex, 0), 240, 283, 2, 24);
        HudRenderer.drawNumber(g, Party.maxStats[unitIndex][0] - Party.computeStat(Party.levels[unitIndex], unitIndex, 0), 245, 283, 2, 20);
        HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[9], 180, 295, 12758616, 20);
        HudRenderer.drawImageRegion(g, ImageLoader.icons[2], 65, 0, 5, 7, 0, 240, 298);
        HudRenderer.drawNumber(g, Party.computeStat(Party.levels[unitIndex], unitIndex, 1), 240, 298, 2, 24);
        HudRenderer.drawNumber(g, Party.maxStats[unitIndex][1] - Party.computeStat(Party.levels[unitIndex], unitIndex, 1), 245, 298, 2, 20);
        HudRenderer.drawBevelBox(g, 68, 316, 224, 63, 931914, 3);
        for(int i = 0; i < statLabelIds.length; i++) {
            HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[statLabelIds[i]], 85 + (i % 2 != 0 ? 1 : 0) * 100, 322 + (i / 2) * 14, 12758616, 20);
            if(i == 2) {
                short value = Party.maxStats[unitIndex][5];
                HudRenderer.drawNumber(g, value, 85 + (i % 2 != 0 ? 1 : 0) * 100 + 36, 322 + (i / 2) * 14 + 2, 2, 20);
            } else {
                short value = OptionsMenu.statusChances[unitIndex][statIndexes[i]];
                drawNumber(g, value, 85 + (i % 2 != 0 ? 1 : 0) * 100 + 36, 322 + (i / 2) * 14, 2);
            }
        }

        HudRenderer.drawBevelBox(g, 68, 380, 224, 60, 931914, 3);
        HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[114], 180, 391, 12758616, 3);
        int offset = 0;
        // Lists the unit's effects from Party.groupTable whose effectSlots[e][12] is 1, which slot
        // upgrades set, and whose index is below 8. Each takes one 14 px line with its offset-5
        // value and a label from offset 0.
        for(int i = 0; i < Party.groupTable[unitIndex].length; i++)
            if(Party.effectSlots[Party.groupTable[unitIndex][i]][12] == 1 && Party.groupTable[unitIndex][i] < 8) {
                HudRenderer.drawBitmapText(g, Party.effectRows[Party.groupTable[unitIndex][i]], 85, 398 + offset * 14, 12758616, 20);
                HudRenderer.drawNumber(g, Party.effectSlots[Party.groupTable[unitIndex][i]][5], 162, 398 + offset * 14 + 2, 2, 24);
                HudRenderer.drawImageRegion(g, ImageLoader.icons[2], 70, 0, 5, 7, 0, 162, 398 + offset * 14 + 2);
                switch(Party.effectSlots[Party.groupTable[unitIndex][i]][0]) {
                case -2:
                    HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[125], 172, 398 + offset * 14, 12758616, 20);
                    break;

                case -1:
                    HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[124], 172, 398 + offset * 14, 12758616, 20);
                    break;

                case 1:
                    HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[122], 172, 398 + offset * 14, 12758616, 20);
                    break;

                case 2:
                    HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[123], 172, 398 + offset * 14, 12758616, 20);
                    break;

                default:
                    break;
                }
                offset++;
            }
    }

    /**
     * Leaves the menu; what else happens depends on OptionsMenu.lastAction. Codes 4/9 and 5/10 set
     * the battle phase to 2 or 0 only when OptionsMenu.selectedSkill is not -1, which the battle
     * pick in handleCursorInput sets. Codes 6/11 resume the battle, 15 re-enters screen 10, and
     * others replay the tune. Then it drops the images enterScreen loaded and changes back to
     * returnScreen.
     */
    private static void exitScreen() {
        GameMain.shopOpen = false;
        switch(OptionsMenu.lastAction) {
        case 3: // '\003'
        case 8: // '\b'
            break;

        case 4: // '\004'
        case 9: // '\t'
            if(OptionsMenu.selectedSkill != -1) {
                OptionsMenu.actionMode = 0;
                Midlet.loop.battle.setPhase(2);
            }
            break;

        case 5: // '\005'
        case 10: // '\n'
            if(OptionsMenu.selectedSkill != -1) {
                OptionsMenu.actionMode = -1;
                Midlet.loop.battle.setPhase(0);
            }
            break;

        case 6: // '\006'
        case 11: // '\013'
            Midlet.loop.battle.resume(true);
            break;

        case 15: // '\017'
            GameMain.screenId = 10;
            GameMain.enterScreen(1, true);
            break;

        default:
            ImageLoader.playTune(ImageLoader.currentTune);
            break;
        }
        uiSprite = null;
        slotSprite = null;
        iconSprite = null;
        // Mirrors enterScreen: the hero panels and portraits are released only for screenKind 0,
        // the only kind that loaded them.
        if(screenKind == 0) {
            heroPanels[0] = null;
            heroPanels[1] = null;
            heroPanels[2] = null;
            headSprite = null;
        }
        frameSprite = null;
        menuIds = null;
        GameMain.subMenuIndex = 0;
        GameMain.changeScreen(returnScreen);
    }

    /**
     * Returns to the party page (screenMode 2, second tab) and ends seal mode.
     */
    private static void resetToMenu(int mode) {
        screenMode = 2;
        topIndex = 1;
        sealMode = false;
    }

    /**
     * Draws the inventory page: section tabs, a 6x3 item grid shifted by scrollOffset, the scroll
     * bar, and a detail card for the entry under the cursor.
     */
    private static void drawInventoryPage(Graphics g) {
        HudRenderer.drawBottomBar(g, true, true);
        drawTopBar(g);
        HudRenderer.drawBevelBox(g, 68, 191, 224, 143, 931914, 2);
        // Kind 0 outside seal mode shows all tabs. In seal mode, and for kinds 2 and 4, only the
        // first section's label is drawn, centred at 180 - width / 2, which is x 162 for a 36 px
        // label.
        switch(screenKind) {
        case 0: // '\0'
            if(!sealMode) {
                drawSectionTabs(g, sectionIndex, 60, 203);
                break;
            }
            // fall through

        case 2: // '\002'
        case 4: // '\004'
            switch(sectionArgs[0]) {
            case 0: // '\0'
                HudRenderer.drawImageRegion(g, uiSprite, spriteRegions[sectionArgs[0] + 4][0], spriteRegions[sectionArgs[0] + 4][1], spriteRegions[sectionArgs[0] + 4][2], 12, 0,
                        180 - spriteRegions[sectionArgs[0] + 4][2] / 2, 203);
                break;

            case 2: // '\002'
                HudRenderer.drawImageRegion(g, uiSprite, spriteRegions[sectionArgs[0] + 4][0], spriteRegions[sectionArgs[0] + 4][1], spriteRegions[sectionArgs[0] + 4][2], 12, 0,
                        180 - spriteRegions[sectionArgs[0] + 4][2] / 2, 203);
                break;

            default:
                break;
            }
            break;

        case 1: // '\001'
            drawSectionTabs(g, sectionIndex, 60, 203);
            break;

        default:
            break;
        }
        for(int i = 0; i < 18; i++) {
            int cellX = i % 6 * 30 + 85 + 2;
            int cellY = i / 6 * 30 + 236 + 2;
            // Cell i is highlighted when it equals itemCursor + (row - 1 - scrollOffset) * 6. On
            // row 0 the row term is -1, which keeps the index negative for every column, so no
            // cell is highlighted.
            HudRenderer.drawSlotBox(g, cellX, cellY, 24, 24, itemCursor + ((row == 0 ? -1 : row - 1) - scrollOffset) * 6 == i ? 9 : 8);
            // Icons are drawn only when an entry exists for the cell and both cursors are set.
            if(entryCount > scrollOffset * 6 + i && itemCursor >= 0 && sectionIndex >= 0) {
                short id = entries[scrollOffset * 6 + i][0];
                // Ids above 300 use the uiSprite region that drawTopBar shows beside money.
                if(id > 300) {
                    HudRenderer.drawImageRegion(g, uiSprite, 102, 0, 20, 20, 0, cellX + 2, cellY + 2);
                } else {
                    HudRenderer.drawImageRegion(g, iconSprite, Party.skillData[id / 100][id % 100][1] % iconColumns * 20, Party.skillData[id / 100][id % 100][1] / iconColumns * 20, 20, 20, 0,
                            cellX + 2, cellY + 2);
                    // Stack counts are hidden in stock lists (lastAction 3 or 8, or sub-menu 110),
                    // where loadEntriesFrom fixed every count at 1.
                    if(OptionsMenu.lastAction != 3 && OptionsMenu.lastAction != 8 && GameMain.subMenuIds[GameMain.subMenuIndex] != 110)
                        HudRenderer.drawNumber(g, entries[scrollOffset * 6 + i][1], cellX + 24, cellY + 24, 2, 40);
                }
            }
        }

        HudRenderer.drawScrollBar(g, 271, 238, 82, 16, row == 0 ? 0 : row - 1, 0, 4941954);
        // The card describes group id / 100, row id % 100. With no entry under the cursor, an
        // empty box takes its place.
        if(row > 0 && entryCount > (row - 1) * 6 + itemCursor) {
            short id = entries[(row - 1) * 6 + itemCursor][0];
            drawDetailCard(g, 70, 348, id / 100, id % 100);
        } else {
            HudRenderer.drawBevelBox(g, 70, 348, 217, 80, 931914, 3);
        }
    }

    /**
     * Loads the intro text for the help option. pageCount is the number of scroll positions for a
     * 6-line window, so 10 lines give 5 positions, 0 to 4. Texts shorter than 6 lines get a single
     * position and show all their lines.
     */
    private static void loadHelpText() {
        GameMain.textLines = GameText.introLines;
        listScroll = 0;
        if((GameMain.pageCount = GameMain.textLines.length - 6 + 1) > 0) {
            listMaxScroll = (short)GameMain.pageCount;
            listPageSize = 6;
        } else {
            listMaxScroll = 1;
            listPageSize = (short)GameMain.textLines.length;
        }
    }

    /**
     * Opens the stat panel for entry. selectedEntry % 100 then indexes the group-2 table for both
     * the preview and the use.
     */
    private static void openStatPanel(int entry) {
        statPanelOpen = true;
        actionMenuOpen = false;
        selectedEntry = entry;
    }

    /**
     * Draws the system page. Row 0 lists the four options 38 px apart starting at y 254; row 1
     * draws the box for the option at itemCursor.
     */
    private static void drawSystemPage(Graphics g) {
        int i = 0;
        HudRenderer.drawBevelBox(g, 68, 190, 223, 240, 931914, 0);
        switch(row) {
        case 0: // '\0'
            for(; i < mainMenuIds.length; i++) {
                HudRenderer.drawTrayFrame(g, 135, 320 - (mainMenuIds.length >> 1) * 38 + i * 38 + 10, 90, itemCursor != -1 && itemCursor == i ? 2 : 1);
                HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[mainMenuIds[i]], 180, 320 - (mainMenuIds.length >> 1) * 38 + i * 38 + 10 + 11, 12758616, 3);
            }

            break;

        case 1: // '\001'
            switch(mainMenuIds[itemCursor]) {
            case 76: // 'L'
                HudRenderer.drawBottomBar(g, true, true);
                HudRenderer.drawBevelBox(g, 100, 290, 160, 60, 931914, 4);
                HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[messageId], 180, 320, 12758616, 3);
                break;

            case 77: // 'M'
                HudRenderer.drawBottomBar(g, true, false);
                drawVolume(g);
                break;

            case 78: // 'N'
                HudRenderer.drawBottomBar(g, true, true);
                HudRenderer.drawScrollBar(g, 249, 248, 139, listMaxScroll, listScroll, 0, 4941954);
                // Shows listPageSize lines starting at listScroll, 24 px apart.
                for(; i < listPageSize; i++)
                    HudRenderer.drawText(g, GameMain.textLines[listScroll + i], 172, i * 24 + 248, 17, 12758616);

                break;

            case 79: // 'O'
                HudRenderer.drawBottomBar(g, true, true);
                HudRenderer.drawBevelBox(g, 100, 290, 160, 60, 931914, 4);
                HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[80], 180, 320, 12758616, 3);
                break;

            default:
                break;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Draws the volume box with eight bars, each 2 px taller than the last. Every bar ends at y
     * 337, because its top is (7 - i) * 2 + 321 and its height (i + 1) * 2. Bars below
     * ImageLoader.volume are filled with one colour and the rest with 0.
     */
    public static void drawVolume(Graphics g) {
        HudRenderer.drawBevelBox(g, 110, 290, 140, 60, 2634042, 4);
        HudRenderer.drawBitmapText(g, ImageLoader.textBitmaps[77], 180, 318, 12758616, 33);
        for(int i = 0; i < 8; i++)
            HudRenderer.fillRectColor(g, i * 10 + 140, (7 - i) * 2 + 321, 9, (i + 1) * 2, i < ImageLoader.volume ? 8487610 : 0);

        HudRenderer.drawSideArrows(g, 119, 321, 105, animTick >> 3);
    }

    /**
     * Maps an item id to its table row: the hundreds pick the group and the rest the row, so 214
     * gives group 2, row 14.
     */
    private static short[] getEntryRow(int id) {
        return Party.skillData[id / 100][id % 100];
    }

    /**
     * Switches page and resets that page's cursors; every mode ends on row 0. Modes other than 0,
     * 1, 2, 4 and 5, including 3, set up the inventory page. Only when subStep is 0 do they load
     * section 0, from the source matching screenKind: the party's group-2 items, itemTableA for
     * sub-menu 110, or itemTableB for kind 4.
     */
    private static void setMode(int mode) {
        screenMode = (byte)mode;
        switch(mode) {
        case 0: // '\0'
            itemCursor = -1;
            sectionIndex = -1;
            break;

        case 1: // '\001'
            itemCursor = 0;
            break;

        case 2: // '\002'
            itemCursor = 0;
            slotLimit = Party.partyCount;
            break;

        case 4: // '\004'
        case 5: // '\005'
            quantity = 1;
            slotLimit = 1;
            itemCursor = 0;
            break;

        default:
            scrollOffset = 0;
            sectionIndex = 0;
            itemCursor = 0;
            switch(subStep) {
            case 0: // '\0'
                switch(screenKind) {
                case 0: // '\0'
                    slotLimit = 5;
                    loadEntriesByType(sectionIndex, (byte)2);
                    break;

                case 1: // '\001'
                    if(GameMain.subMenuIds[GameMain.subMenuIndex] == 110) {
                        loadEntriesFrom(sectionIndex, (byte)2, Party.itemTableA);
                        break;
                    }
                    loadEntriesByType(sectionIndex, (byte)2);
                    break;

                case 2: // '\002'
                    slotLimit = 1;
                    loadEntriesByType(sectionIndex, (byte)2);
                    break;

                case 4: // '\004'
                    loadEntriesFrom(sectionIndex, (byte)2, Party.itemTableB);
                    break;

                default:
                    break;
                }
                break;

            default:
                break;
            }
            break;
        }
        row = 0;
    }

    /**
     * Draws points and money, each with its icon, along the bottom of the panel.
     */
    private static void drawTopBar(Graphics g) {
        HudRenderer.resetClip(g);
        HudRenderer.drawImageRegion(g, uiSprite, 79, 0, 20, 20, 0, 119, 457);
        HudRenderer.drawNumber(g, Party.getPoints(), 160, 472, 2, 33);
        HudRenderer.drawImageRegion(g, uiSprite, 102, 0, 20, 20, 0, 191, 457);
        HudRenderer.drawNumber(g, money, 235, 472, 2, 33);
    }

    /**
     * Picks the save prompt, 83 when saveInfo[slot][4] is not -1 and 82 otherwise, and clears the
     * post-save wait.
     */
    private static void prepareMessage() {
        if(GameMain.saveInfo[GameMain.saveSlotIndex][4] != -1)
            messageId = 83;
        else
            messageId = 82;
        waitingInput = false;
    }

    /**
     * Inventory page input. Row 0 switches sections and reloads entries from itemTableA (sub-menu
     * 110), from the party's items, or from itemTableB (lastAction 3 or 8). Other rows move the
     * grid cursor and confirm the entry under it according to section type and screenKind.
     */
    private static void handleCursorInput() {
        switch(row) {
        case 0: // '\0'
            // Backing out of the tab row returns to the tab strip for kind 0 and leaves the menu
            // for kinds 1, 2 and 4.
            if(GameMain.consumeKey(GameMain.K_RSK) | GameMain.consumeKey(GameMain.K_UP)) {
                switch(screenKind) {
                case 0: // '\0'
                    setMode(0);
                    break;

                case 1: // '\001'
                case 2: // '\002'
                case 4: // '\004'
                    exitScreen();
                    break;

                default:
                    break;
                }
                break;
            }
            if(GameMain.consumeKey(GameMain.K_LSK) | GameMain.consumeKey(GameMain.K_FIRE) | GameMain.consumeKey(GameMain.K_DOWN)) {
                row++;
                scrollOffset = 0;
                itemCursor = 0;
                break;
            }
            if(GameMain.consumeKey(GameMain.K_RIGHT)) {
                if(sectionIndex < sectionCount - 1 && sectionCount > 1) {
                    sectionIndex++;
                    if(GameMain.subMenuIds[GameMain.subMenuIndex] == 110) {
                        loadEntriesFrom(sectionIndex, sectionArgs[sectionIndex], Party.itemTableA);
                        break;
                    }
                    if(OptionsMenu.lastAction != 3 && OptionsMenu.lastAction != 8) {
                        loadEntriesByType(sectionIndex, sectionArgs[sectionIndex]);
                        break;
                    }
                    loadEntriesFrom(sectionIndex, sectionArgs[sectionIndex], Party.itemTableB);
                }
                break;
            }
            if(GameMain.consumeKey(GameMain.K_LEFT) && sectionIndex > 0 && sectionCount > 1) {
                sectionIndex--;
                if(GameMain.subMenuIds[GameMain.subMenuIndex] == 110) {
                    loadEntriesFrom(sectionIndex, sectionArgs[sectionIndex], Party.itemTableA);
                    break;
                }
                if(OptionsMenu.lastAction != 3 && OptionsMenu.lastAction != 8) {
                    loadEntriesByType(sectionIndex, sectionArgs[sectionIndex]);
                    break;
                }
                loadEntriesFrom(sectionIndex, sectionArgs[sectionIndex], Party.itemTableB);
            }
            break;

        default:
            if(GameMain.consumeKey(GameMain.K_RSK)) {
                switch(screenKind) {
                case 0: // '\0'
                case 1: // '\001'
                    row = 0;
                    break;

                case 2: // '\002'
                case 4: // '\004'
                    exitScreen();
                    break;

                default:
                    break;
                }
                break;
            }
            if(GameMain.consumeKey(GameMain.K_LSK) | GameMain.consumeKey(GameMain.K_FIRE)) {
                // Confirm acts only when the cursor is on an existing entry.
                if(entryCount - 1 >= (row - 1) * 6 + itemCursor) {
                    switch(sectionTypes[sectionIndex]) {
                    // Type 35 buys up to 9 at 200 points each. The entry's second value becomes
                    // the target id, and its first value is kept in pendingItem.
                    case 35: // '#'
                        {
                            short target = entries[(row - 1) * 6 + itemCursor][1];
                            pendingItem = entries[(row - 1) * 6 + itemCursor][0];
                            openQuantityDialog((byte)1, 9, target, 200);
                            break;
                        }

                    case 56: // '8'
                        switch(screenKind) {
                        case 0: // '\0'
                            {
                                short id = entries[(row - 1) * 6 + itemCursor][0];
                                // Kind 0 opens the use/info/close menu only for items whose offset
                                // 2 is not -1.
                                if(Party.skillData[id / 100][id % 100][2] != -1)
                                    openActionMenu(new int[] {61, 34, 29}, entries[(row - 1) * 6 + itemCursor][0]);
                                break;
                            }

                        case 1: // '\001'
                        case 4: // '\004'
                            {
                                // Shops sell from the party's own items at half the offset-2
                                // value, so 40 sells for 20 each. Stock lists buy up to 9 at that
                                // value, doubled when lastAction is 3 or 8.
                                if(GameMain.subMenuIds[GameMain.subMenuIndex] != 110 && OptionsMenu.lastAction != 3 && OptionsMenu.lastAction != 8) {
                                    openQuantityDialog((byte)2, entries[(row - 1) * 6 + itemCursor][1], entries[(row - 1) * 6 + itemCursor][0],
                                            entries[(row - 1) * 6 + itemCursor][2] >> 1);
                                    break;
                                }
                                int price = entries[(row - 1) * 6 + itemCursor][2];
                                openQuantityDialog((byte)1, 9, entries[(row - 1) * 6 + itemCursor][0], OptionsMenu.lastAction == 3 || OptionsMenu.lastAction == 8 ? price << 1 : price);
                                break;
                            }

                        case 2: // '\002'
                            {
                                short id = entries[(row - 1) * 6 + itemCursor][0];
                                // Battle pick: items of kind 7, 11 or 12 at offset 2 are refused
                                // with a message. Any other item is stored in
                                // OptionsMenu.selectedSkill and the menu closes.
                                if(Party.skillData[id / 100][id % 100][2] != 7 && Party.skillData[id / 100][id % 100][2] != 11
                                        && Party.skillData[id / 100][id % 100][2] != 12) {
                                    OptionsMenu.selectedSkill = id;
                                    exitScreen();
                                    break;
                                }
                                HudRenderer.showMessage("", 65280);
                                break;
                            }

                        // Kind 5 opens the exchange dialog with the fee taken from offset 6.
                        case 5: // '\005'
                            {
                                short id = entries[(row - 1) * 6 + itemCursor][0];
                                openQuantityDialog((byte)3, entries[(row - 1) * 6 + itemCursor][1], id, Party.skillData[id / 100][id % 100][6]);
                                break;
                            }

                        default:
                            break;
                        }
                        break;

                    case 57: // '9'
                        switch(screenKind) {
                        case 0: // '\0'
                            openActionMenu(new int[] {61, 34, 29}, entries[(row - 1) * 6 + itemCursor][0]);
                            break;

                        case 1: // '\001'
                        case 4: // '\004'
                            if(GameMain.subMenuIds[GameMain.subMenuIndex] != 110 && OptionsMenu.lastAction != 3 && OptionsMenu.lastAction != 8) {
                                openQuantityDialog((byte)2, entries[(row - 1) * 6 + itemCursor][1], entries[(row - 1) * 6 + itemCursor][0],
                                        entries[(row - 1) * 6 + itemCursor][2] >> 1);
                                break;
                            }
                            openQuantityDialog((byte)1, 9, entries[(row - 1) * 6 + itemCursor][0],
                                    OptionsMenu.lastAction != 3 && OptionsMenu.lastAction != 8 ? entries[(row - 1) * 6 + itemCursor][2]
                                    : entries[(row - 1) * 6 + itemCursor][2] << 1);
                            break;

                        default:
                            break;
                        }
                        break;

                    case 133: // '\205'
                        switch(screenKind) {
                        case 0: // '\0'
                            openActionMenu(new int[] {61, 34, 29}, entries[(row - 1) * 6 + itemCursor][0]);
                            break;

                        case 1: // '\001'
                        case 4: // '\004'
                            if(GameMain.subMenuIds[GameMain.subMenuIndex] != 110 && OptionsMenu.lastAction != 3 && OptionsMenu.lastAction != 8) {
                                openQuantityDialog((byte)2, entries[(row - 1) * 6 + itemCursor][1], entries[(row - 1) * 6 + itemCursor][0],
                                        entries[(row - 1) * 6 + itemCursor][2] >> 1);
                                break;
                            }
                            openQuantityDialog((byte)1, 9, entries[(row - 1) * 6 + itemCursor][0],
                                    OptionsMenu.lastAction != 3 && OptionsMenu.lastAction != 8 ? entries[(row - 1) * 6 + itemCursor][2]
                                    : entries[(row - 1) * 6 + itemCursor][2] << 1);
                            break;

                        case 2: // '\002'
                            openActionMenu(new int[] {61, 34, 29}, entries[(row - 1) * 6 + itemCursor][0]);
                            break;

                        default:
                            break;
                        }
                        break;

                    default:
                        break;
                    }
                }
                break;
            }
            if(GameMain.consumeKey(GameMain.K_RIGHT)) {
                if(itemCursor < 5)
                    itemCursor++;
                break;
            }
            if(GameMain.consumeKey(GameMain.K_LEFT)) {
                if(itemCursor > 0)
                    itemCursor--;
                break;
            }
            if(GameMain.consumeKey(GameMain.K_UP)) {
                // Moving from row 1 up to the tab row is blocked when there is only one section.
                // scrollOffset follows the cursor so it stays among the three visible rows.
                if(row > 0 && (row != 1 || sectionCount != 1))
                    row--;
                if(row > 0 && row - 1 < scrollOffset)
                    scrollOffset--;
                break;
            }
            if(GameMain.consumeKey(GameMain.K_DOWN)) {
                if(row < 16)
                    row++;
                if(scrollOffset + 3 <= row - 1)
                    scrollOffset++;
            }
            break;
        }
    }
}
