/*
 * Runs the game's menu layer. onChoose receives each menu choice and routes it by game.screenState
 * into the pause, shop, upgrade, achievement, difficulty, teleport and SMS purchase screens; each
 * layout loads through UiLoader into currentScreen, and the update methods then refresh its
 * labels. Per-frame work also lives here: the dialog timer in updateTimers, the fade in
 * handleAction, the small-map loader and cursor in updateMapState and updateMapPosition, and the
 * floating numbers and icons in drawEffects. Nearly all state sits in the shared GameState, where
 * flags[45] and flags[46] form the dialog and prompt timer, flags[0] is the map loader step and
 * flags[1] is the list cursor. Confirmations take two steps: a first choice calls showConfirm to
 * raise pendingPrompt, and a later choice acts once flags[45] has risen to 3.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Implements SelectionListener so choices reach onChoose. The object keeps per-screen caches
 * (story rows, item description rows, achievement lines and the item vector) that onChoose and the
 * update methods fill and drop as screens open and close.
 */
public final class GameMenu implements SelectionListener {

    /**
     * Returns 10 to the power n - 1, so pow(3) is 100 and pow(1) is 1; drawNumber uses it to split
     * off the digit at position n. The result passes through the shared scratch field, which
     * drawNumber also uses for its digit count, so scratch must be read before pow is called
     * again.
     */
    private int pow(int n) {
        this.scratch = 1;
        if (n != 1) {
            for (int i = 0; i < n - 1; i++) {
                this.scratch *= 10;
            }
        }
        return this.scratch;
    }

    /**
     * Sends the player to level step - 1. If that is already the current level it only returns to
     * state 13. Otherwise it sets mapDirection to 1 when moving forward or 0 when moving back,
     * stores the new level and enters state 2. For example, from level 40, goToShop(43) sets
     * direction 1 and level 42.
     */
    private void goToShop(int step) {
        if (this.game.level + 1 == step) {
            this.game.screenState = 13;
        } else {
            if (this.game.level < step - 1) {
                this.game.mapDirection = 1;
            } else {
                this.game.mapDirection = 0;
            }
            this.game.level = step - 1;
            this.game.screenState = 2;
        }
    }

    /**
     * Pays in two steps. The first call, with no pendingPrompt, clears any dialog, shifts the text
     * offset by -30 and raises a kind-1 confirm. A later call acts only once updateTimers has
     * lifted flags[45] to 3: it stores the item, sets purchaseState 1, loads the status screen,
     * clears the prompt and runs the purchase. Calls in between do nothing.
     */
    private void handlePayment(int itemIndex) {
        if (!this.game.pendingPrompt) {
            this.clearPendingDialog();
            this.game.screen.setTextOffset(-30);
            this.showConfirm("", 0, 1);
        } else if (this.game.flags[45] >= 3) {
            this.game.smsPurchase.selectedItem = itemIndex;
            this.game.smsPurchase.purchaseState = 1;
            this.openSmsScreen("smsstate.uid");
            this.game.smsPurchase.game.menu.smsScreen.findChildByName("textbox0").setText("支付中......");
            this.cancelPending();
            this.game.smsPurchase.execute();
        }
    }

    /**
     * Loads the named layout from /ui/ into smsScreen and reloads the shared /ui/sms.uid layout on
     * every call; onChoose passes names such as sms2.uid, built from purchaseType.
     */
    public void openSmsScreen(String name) {
        this.smsScreen = null;
        this.smsScreen = this.resources.loadScreen("/ui/" + name);
        this.smsPromptScreen = this.resources.loadScreen("/ui/sms.uid");
    }

    /**
     * Layout of the active menu screen. Most update methods look up children on it by name, so
     * they may only run after openScreen has set it; closing a screen sets it to null.
     */
    public UiComponent currentScreen = null;

    /**
     * Maps a gated stage number divided by 5 to the stageTable row that must be cleared
     * first.
     */
    private int[] villageIndexMap = {3, 4, 7, 8, 11, 0, 14};

    /**
     * Display names by item number. The same index selects inventory rows, itemPrices and
     * itemImages.
     */
    String[] itemNames = {"麻布", "柳木", "青铁", "粗线", "砥石", "紫铜", "木炭", "硝石", "硫磺", "补血药", "重生符",
        "增血丸", "增力丸", "增防丸", "增技丸", "大增血丸", "大增力丸", "大增防丸", "大增技丸", "超增血丸", "超增力丸", "超增防丸", "超增技丸", "钱", "宝箱"};

    private String storyText;

    /**
     * Rows parsed from /rwjx/0.txt; storyText is column 0 of the row for game.chapter. Both are
     * dropped when the pause or teleport screen closes.
     */
    private String[][] storyRows;

    /**
     * updateSaveSlots shows entries 0 to 2 for the selected rank choice. updateSellPage shows
     * entries 3 to 6, offset by 3, for the selected destination when no chapter is set.
     */
    private String[] shopMessages = {"完成普通难度游戏才能开启困难难度。", "已获得普通难度通关成就，奖励十万铜币。", "已获得困难难度通关成就，气值极速恢复。",
        "传送到梅村", "传送到兰村", "传送到竹村", "传送到菊村"};

    /**
     * Indexed by game.difficulty, 0 to 2; entry 3 is used when saveIndex is 0.
     */
    private String[] saveSlotLabels = {"当前存档为普通难度", "当前存档为困难难度", "当前存档为恶梦难度", ""};

    private String bannerText = "状态菜单中购买突破属性上限";

    /**
     * Indexed by game.returnMapIndex - 40, so it covers return indexes 40 to 46.
     */
    private String[] returnLabels = {"返回梅村", "返回东林茶馆", "返回兰村", "返回北林茶馆", "返回竹村", "返回西林茶馆",
        "返回菊村"};

    /**
     * One price label per visible list row; only the sell screen (state 30) fills them.
     */
    private String[] priceLabels = {"label57", "label58", "label59", "label60", "label61", "label62"};

    /**
     * Row 0 holds the icon labels of the six list rows, which updateShopList clears and refills.
     */
    private String[][] itemLabelIds = {{"label39", "label40", "label41", "label42", "label43", "label44"},
        {"label37"}};

    /**
     * Row 0 names the six list row labels that take text and the row color. Row 2 holds the same
     * names and serves the achievement page.
     */
    private String[][] rowLabelIds = {{"label33", "label34", "label35", "label36", "label37", "label38"},
        {"label33"}, {"label33", "label34", "label35", "label36", "label37", "label38"}};

    /**
     * Row 0 holds the cursor icon labels of the shop list and row 2 those of the achievement page;
     * the cursor row gets jmImages[7].
     */
    private String[][] headerLabelIds = {{"label45", "label46", "label47", "label48", "label49", "label50"},
        {"label27"}, {"label39", "label40", "label41", "label42", "label43", "label44"}};

    /**
     * Three labels in each of four rows, for the upgrade page's three materials: row 0 icons, row
     * 1 names, row 2 owned counts, row 3 required counts.
     */
    private String[][] detailLabelIds = {{"label28", "label34", "label40"}, {"label25", "label31", "label37"},
        {"label27", "label33", "label39"}, {"label26", "label32", "label38"}};

    /**
     * 46 names indexed by map node, the same length as visitedFlags. Entries 3, 15, 27 and 39 are
     * the villages, which match the chapterProgress values and the visitedMax thresholds used when
     * the teleport screen opens.
     */
    private String[] mapLabels = {"关卡1", "关卡2", "关卡3", "梅村", "关卡4", "关卡5", "关卡6", "关卡7", "关卡8",
        "东林茶馆", "关卡9", "关卡10", "关卡11", "关卡12", "关卡13", "兰村", "关卡14", "关卡15", "关卡16", "关卡17",
        "关卡18", "北林茶馆", "关卡19", "关卡20", "关卡21", "关卡22", "关卡23", "竹村", "关卡24", "关卡25", "关卡26",
        "关卡27", "关卡28", "西林茶馆", "关卡29", "关卡30", "关卡31", "关卡32", "关卡33", "菊村", "关卡34", "关卡35",
        "关卡36", "关卡37", "关卡38", "关卡39"};

    /**
     * Shared game state. Almost every read and write in this class goes through it, including the
     * flags array used as timers and cursors.
     */
    GameState game;

    public UiLoader resources;

    public UiComponent loadingScreen;

    public UiComponent listScreen;

    /**
     * savedNumber, digitCount, leadingDigitPos and displayNumber are working state for drawNumber
     * and are rewritten on each call.
     */
    private int savedNumber;

    private int digitCount;

    private int leadingDigitPos;

    /**
     * Running sum that updateUpgradePage builds for the damage after the next level.
     */
    private int totalCost;

    /**
     * Prompt text built by computeUpgradeCost and shown in textbox0.
     */
    private String upgradeMessage;

    private int displayNumber;

    /**
     * How far the banner text has scrolled left; updateBanner adds 4 per frame and resets it once
     * it passes 520.
     */
    private int bannerOffset;

    /**
     * For each of the three upgrade tracks, the item numbers of its three materials: track 0 uses
     * items 0 to 2, track 1 items 3 to 5 and track 2 items 6 to 8.
     */
    private byte[][] upgradeIndices = {{0, 1, 2}, {3, 4, 5}, {6, 7, 8}};

    /**
     * Material amounts per level band. The row is level / 10 and the column is the material's
     * position in upgradeIndices. Row k is row 0 times k + 1, so levels 30 to 39 need 12, 8 and 4.
     */
    private byte[][] upgradeCosts = {{3, 2, 1}, {6, 4, 2}, {9, 6, 3}, {12, 8, 4}, {15, 10, 5}, {18, 12, 6},
        {21, 14, 7}, {24, 16, 8}, {27, 18, 9}, {30, 20, 10}};

    /**
     * Item numbers offered by the two fixed buy screens: row 0 for state 29 (buy1.uid), row 1 for
     * state 28 (buy2.uid), indexed by the selected row.
     */
    private byte[][] buyItemIndices = {{9, 10, 19, 20, 21, 22}, {1, 2, 4, 5, 7, 8}};

    /**
     * Per-track damage step, which updateUpgradePage multiplies by level / 10 + 1.
     */
    int[] levelIncrements = {5, 6, 10};

    /**
     * Buy price per item number, with 23 entries for items 0 to 22. The sell screen shows a tenth
     * of it, so an item priced 150 shows 15.
     */
    short[] itemPrices = {100, 150, 300, 100, 150, 300, 100, 150, 300, 400, 4999, 0, 0, 0, 0, 0, 0, 0, 0, 800, 800,
        800, 800};

    /**
     * Item picked on a buy screen, or -1 when none. onChoose resets it on every choice in states
     * 28 to 30 and 36.
     */
    int pendingItemId = -1;

    /**
     * Key code read by handleUpgradeInput: 64 cancels or backs out, 16 confirms. It is reset to 0
     * after handling and at the end of onChoose.
     */
    int pendingAction;

    /**
     * drawNumber uses these to test whether any higher digit is non-zero.
     */
    private int tempHigh;
    private int tempLow;

    /**
     * Ring of five floating icon effects, as addEffect and drawEffects use it. In each row, column
     * 0 is the active flag, 1 and 2 the draw position, 3 and 4 the two icon indexes and 5 the
     * frame count.
     */
    int[][] effects;

    int effectIndex;

    /**
     * Up to twelve floating numbers, created on first use by addEffectSlot. In each slot, column 0
     * is the value, 1 and 2 the position and 4 the digit style read by drawNumber.
     */
    short[][] effectSlots;

    private int currentEffectId;

    /**
     * State of the small-map cursor: a positive value counts a move toward mapIndex, -1 means the
     * next stage was refused and a message is due, and 0 means idle.
     */
    int transitionTimer;

    int mapX;

    int mapY;

    /**
     * One row per map node. Column 0 is the stage number compared with level + 1. Columns 1 and 2
     * give one position and columns 4 and 5 another, which is used when column 3 is 23 or more.
     */
    short[][] mapNodes;

    /**
     * Node the cursor jumps to when the transition timer finishes.
     */
    private int mapIndex;

    int currentNode;

    /**
     * Set in the third loader step from which stageTable rows have state 2 or more: 15, 27, 39 or
     * 45, else 0.
     */
    int chapterProgress;

    /**
     * Screen state to restore when a sub-screen such as upgrade, shop or achievements closes.
     */
    int returnState;

    int selectedDifficulty;

    /**
     * Upgrade track chosen on the upgrade screen. It indexes keyItems, baseDamages, upgradeBase,
     * upgradeIndices and levelIncrements.
     */
    private int selectedShop;

    /**
     * Shared temporary: pow returns its result through it and drawNumber counts digits in it.
     */
    private int scratch;

    public UiComponent smsScreen;

    public UiComponent smsPromptScreen;

    /**
     * First list index shown in the six-row window. scrollList keeps the cursor flags[1] between
     * scrollOffset and scrollOffset + 5.
     */
    int scrollOffset;

    /**
     * One past the last list index drawn in the window.
     */
    int visibleEnd;

    String doneMark;

    /**
     * The 32 achievement lines, built by buildAchievementList in mode 0.
     */
    private String[] menuLines;

    /**
     * Inventory rows whose count is above zero, built by refreshItemList. In each element, column
     * 0 is the item number and column 1 the count.
     */
    Vector items;

    int selectedItemId;

    private String[][] itemRows;

    /**
     * Highest map node index unlocked so far; markVisited flags every node up to it.
     */
    int visitedMax;

    byte[] visitedFlags;

    /**
     * Volume read when the sound screen opens and shown there by updateProgressBar.
     */
    int progressValue;

    private int upgradeCost;

    private int maxScroll;

    /**
     * Number of completed achievements, counted by buildAchievementList in a non-zero mode.
     */
    int unlockedCount;

    public String[] helpLines;

    public String[] aboutLines;

    /**
     * Draws up to three help messages, stacked upward from y 205 in steps of 20. Each message is
     * drawn four times one pixel off centre in one color and then once centred in another, which
     * outlines the text. The origin moves up 7 and back around each message. Nothing is drawn
     * while helpData is null, and a message is skipped while a transition is active.
     */
    public void drawHelpText() {
        if (this.game.helpData != null) {
            for (int i = 0; i < 3; ++i) {
                if (this.game.helpMessages[i] == null || this.game.transitionActive) {
                    continue;
                }
                this.game.screen.translateOrigin(0, -7);
                this.game.screen.drawColoredText(997083, this.game.helpMessages[i], 314, 205 - i * 20,
                        40);
                this.game.screen.drawColoredText(997083, this.game.helpMessages[i], 316, 205 - i * 20, 40);
                this.game.screen.drawColoredText(997083, this.game.helpMessages[i], 315, 206 - i * 20, 40);
                this.game.screen.drawColoredText(997083, this.game.helpMessages[i], 315, 204 - i * 20, 40);
                this.game.screen.drawColoredText(16777215, this.game.helpMessages[i], 315, 205 - i * 20, 40);
                this.game.screen.translateOrigin(0, 7);
            }
        }
    }

    /**
     * Loads the small map in steps, one step per call, with flags[0] as the step. Step 1 marks
     * visited nodes and loads the 28 small-map images once. Step 2 places the cursor and picks the
     * target node. Step 3 works out chapterProgress. Each call advances flags[0]; when it reaches
     * 10, the map screen (state 25) starts and the story text loads, so a run that begins at 0, as
     * startCutscene sets it, takes ten calls.
     */
    public void updateMapState() throws IOException {
        if (this.game.flags[0] == 1) {
            this.markVisited();
            if (this.game.smallMapImages == null) {
                this.game.smallMapImages = new Image[28];
                this.game.levelLoader.loadImageSet(this.game.smallMapImages, "/smallMap");
            }
        } else if (this.game.flags[0] == 2) {
            this.transitionTimer = 1;
            // Looks for the node whose stage number is level + 1. Setting i to 100 at the end of
            // the body leaves the loop after the first match.
            for (int i = 0; i < this.mapNodes.length; ++i) {
                if (this.game.level + 1 != this.mapNodes[i][0]) {
                    continue;
                }
                this.currentNode = i;
                // Nodes whose column 3 is 23 or more take their position from columns 4 and 5;
                // either way the cursor sits 25 above the node.
                if (this.mapNodes[i][3] >= 23) {
                    this.mapX = this.mapNodes[i][4];
                    this.mapY = this.mapNodes[i][5] - 25;
                } else {
                    this.mapX = this.mapNodes[i][1];
                    this.mapY = this.mapNodes[i][2] - 25;
                }
                // Moving forward targets the next node. Only a node not yet unlocked, with an
                // index above visitedMax, goes through the gate; an already unlocked next node is
                // reached without checks.
                if (this.game.mapDirection == 1) {
                    this.mapIndex = i + 1;
                    if (this.mapIndex < this.mapNodes.length) {
                        if (this.visitedMax < i + 1) {
                            // every fifth stage below 35 (except 29) stays locked until its chapter is cleared
                            if (this.mapNodes[i + 1][0] % 5 == 4
                                    && this.mapNodes[i + 1][0] < 35 && this.mapNodes[i + 1][0] != 29) {
                                // The gate passes only when that chapter's state is 2 or more.
                                // villageIndexMap turns the stage number divided by 5 into a
                                // stageTable row, so stage 14 reads row 7.
                                if (this.game.stageTable.level_data_tables[this.villageIndexMap[this.mapNodes[i + 1][0] / 5]][1] >= 2) {
                                    // The i++ moves onto the new node, so visitedMax and its flag
                                    // refer to that node.
                                    i++;
                                    this.visitedMax = i;
                                    this.visitedFlags[this.visitedMax] = 1;
                                } else {
                                    // Refused: the cursor stays where it is, the direction turns
                                    // back, and -1 tells updateMapPosition to show the locked
                                    // message.
                                    this.mapIndex = i;
                                    this.game.mapDirection = 0;
                                    this.transitionTimer = -1;
                                }
                            } else {
                                i++;
                                this.visitedMax = i;
                                this.visitedFlags[this.visitedMax] = 1;
                            }
                        }
                    } else {
                        // At the last node the target is held at that node.
                        this.mapIndex = this.mapNodes.length - 1;
                    }
                } else {
                    // Moving back targets the previous node, held at 0.
                    i--;
                    this.mapIndex = i;
                    if (this.mapIndex < 0) {
                        this.mapIndex = 0;
                    }
                }
                i = 100;
            }
            this.game.menu.openScreen("smallmaps.uid");
        } else if (this.game.flags[0] == 3) {
            // Takes the first band whose condition holds, from the stageTable states of rows 3, 7,
            // 11 and 14; if none holds, it stays 0.
            this.chapterProgress = 0;
            if (this.game.stageTable.level_data_tables[3][1] >= 2
                    && this.game.stageTable.level_data_tables[7][1] < 2) {
                this.chapterProgress = 15;
            } else if (this.game.stageTable.level_data_tables[7][1] >= 2
                    && this.game.stageTable.level_data_tables[11][1] < 2) {
                this.chapterProgress = 27;
            } else if (this.game.stageTable.level_data_tables[11][1] >= 2
                    && this.game.stageTable.level_data_tables[14][1] < 2) {
                this.chapterProgress = 39;
            } else if (this.game.stageTable.level_data_tables[14][1] >= 2) {
                this.chapterProgress = 45;
            }
            // For cutscene 1 the tutorial step is set and the player is stepped once before the
            // map opens.
            if (this.game.cutsceneId == 1) {
                this.game.tutorialStep = 1;
                this.game.stage.stepPlayer(1);
            }
        }
        // Advances the loader step; the call that brings it to 10 switches to the map screen and
        // resets the step.
        ++this.game.flags[0];
        if (this.game.flags[0] >= 10) {
            this.game.screenState = 25;
            this.loadStoryText();
            this.game.flags[0] = 0;
        }
    }

    /**
     * Per-frame update of the map screen (state 25). A positive timer counts up to 6, five calls
     * after step 2 sets it to 1, and then moves the cursor to mapIndex using the same position
     * rule as updateMapState. A timer of -1 shows the locked message once no dialog is open.
     * label6 gets the current node's name on every call.
     */
    public void updateMapPosition() {
        if (this.game.screenState == 25) {
            if (this.transitionTimer > 0) {
                ++this.transitionTimer;
                if (this.transitionTimer >= 6) {
                    this.transitionTimer = 0;
                    this.currentNode = this.mapIndex;
                    if (this.mapNodes[this.currentNode][3] >= 23) {
                        this.mapX = this.mapNodes[this.currentNode][4];
                        this.mapY = this.mapNodes[this.currentNode][5] - 25;
                    } else {
                        this.mapX = this.mapNodes[this.currentNode][1];
                        this.mapY = this.mapNodes[this.currentNode][2] - 25;
                    }
                }
            } else if (this.transitionTimer == -1 && !this.game.dialogOpen) {
                this.transitionTimer = 0;
                this.showMessage("下一关卡未开启");
            }
            this.currentScreen.findChildByName("label6")
                    .setText(this.mapLabels[this.currentNode]);
        }
    }

    /**
     * Parses /rwjx/0.txt on each call and keeps column 0 of row game.chapter. A chapter of -1
     * leaves the previous text in place.
     */
    private void loadStoryText() throws IOException {
        if (this.game.chapter != -1) {
            this.storyText = null;
            this.storyRows = null;
            this.storyRows = TableReader.parseStrings("/rwjx/0.txt");
            this.storyText = this.storyRows[this.game.chapter][0];
        }
    }

    /**
     * Ends any dialog by zeroing both timer flags and clears fight state, also resetting flags[13]
     * and storyFlag if a fight was on. It then enters state 14 with pause.uid and six choices.
     */
    private void openPauseMenu() throws IOException {
        this.game.flags[45] = this.game.flags[46] = 0;
        this.game.dialogOpen = false;
        if (this.game.isFight) {
            this.game.flags[13] = 0;
            this.game.storyFlag = false;
        }
        this.game.isFight = false;
        this.game.screenState = 14;
        this.loadStoryText();
        this.openScreen("pause.uid");
        this.currentScreen.groupCount = 6;
    }

    /**
     * Opens a dialog. A result of 3 or more becomes result 4 with isFight set, window 32 and mode
     * 1; a lower result keeps its value with window 0 and mode 2, and showMessage passes 1. With
     * isFight set, updateTimers holds the dialog open rather than closing it. In states 13 and 25
     * it also unblocks input and clears the action code.
     */
    public void setFightResult(int result) {
        this.game.dialogOpen = true;
        if (this.game.screenState == 13 || this.game.screenState == 25) {
            this.game.blockInput = false;
            this.game.actionCode = 0;
        }
        this.game.fightResult = result;
        if (result >= 3) {
            this.game.fightResult = 4;
            this.game.isFight = true;
            this.game.fightWindow = 32;
            this.game.fightMode = 1;
        } else {
            this.game.fightWindow = 0;
            this.game.fightMode = 2;
        }
    }

    /**
     * Starts a floating icon pair in the next ring slot, wrapping after slot 4, so a sixth effect
     * overwrites the first. flags[27] rises on each call and shifts each new effect by 15 in its
     * second coordinate, so successive effects are spaced 15 apart. The frame count in column 5 is
     * not set here; drawEffects sets it back to 0 when an effect ends.
     */
    public void addEffect(int firstIcon, int secondIcon) {
        this.effects[this.effectIndex][0] = 1;
        this.effects[this.effectIndex][1] = this.game.player.y;
        this.effects[this.effectIndex][2] = this.game.player.width - 80 + this.game.flags[27] * 15;
        this.effects[this.effectIndex][3] = firstIcon;
        this.effects[this.effectIndex][4] = secondIcon;
        ++this.effectIndex;
        if (this.effectIndex > 4) {
            this.effectIndex = 0;
        }
        ++this.game.flags[27];
    }

    // Draws a number digit by digit, skipping leading zeros.
    private void drawNumber(int number, int digits, int screenX, int screenY, int effectIndex) {
        // Walks digit positions from digits down to 1, where pow(n) splits the value into the
        // digit at n (displayNumber) and the remainder (savedNumber). For 105 with 3 positions,
        // n=3 draws 1 at screenX, n=2 finds 0 with a non-zero higher digit and draws it 16 along,
        // and n=1 draws 5 at 32. For 5, the first two positions are skipped and the 5 lands at
        // screenX.
        this.displayNumber = number;
        this.savedNumber = number;
        this.leadingDigitPos = 0;
        // Style 1 also draws the sign image, placed by digit count: for 250 the count is 3, so it
        // sits at screenX - 18 and screenY - 17. Single digits skip the sign. The count loop stops
        // at zero, so the value 0 counts 0 digits and still gets the sign.
        if (this.effectSlots[effectIndex][4] == 1) {
            this.scratch = 0;
            for (int i = number; i > 0; this.scratch++) {
                i /= 10;
            }
            this.digitCount = this.scratch;
            if (this.digitCount != 1) {
                this.game.screen.drawImageAt(this.game.signImage,
                        screenX - 42 + this.digitCount * 16 / 2, screenY - 27 + 10, 0,
                        -this.game.viewX, -this.game.viewY);
            }
        }
        for (int n = digits; n > 0; --n) {
            this.displayNumber /= pow(n);
            this.savedNumber %= pow(n);
            // A zero digit is drawn only when some higher position holds a non-zero digit, which
            // the inner loop tests from the top down. Position 1 is always drawn, so the value 0
            // shows one digit.
            if (this.displayNumber <= 0 && n != 1) {
                this.tempHigh = number;
                this.tempLow = number;
                boolean leadingPos = false;
                for (int higher = digits; higher > n; --higher) {
                    this.tempHigh /= pow(higher);
                    this.tempLow %= pow(higher);
                    if (this.tempHigh > 0) {
                        leadingPos = true;
                        break;
                    }
                    this.tempHigh = this.tempLow;
                }
                if (leadingPos) {
                    // Style 2 and above uses the 9 by 11 glyphs of smallNumberImages[style - 2],
                    // spaced 10 apart. Styles 0 and 1 use the 15 by 21 glyphs of
                    // smallNumberImages[2], spaced 16 apart.
                    if (this.effectSlots[effectIndex][4] >= 2) {
                        this.game.screen
                                .drawImageRegion(this.game.smallNumberImages[this.effectSlots[effectIndex][4] - 2],
                                        this.displayNumber * 9, 0, 9, 11,
                                        (this.leadingDigitPos - n) * 10 + screenX,
                                        screenY, 0, -this.game.viewX, -this.game.viewY);
                    } else {
                        this.game.screen.drawImageRegion(this.game.smallNumberImages[2],
                                this.displayNumber * 15, 0, 15, 21,
                                (this.leadingDigitPos - n) * 16 + screenX, screenY,
                                0, -this.game.viewX, -this.game.viewY);
                    }
                }
            } else {
                // The first drawn position sets leadingDigitPos, so each digit's x is
                // (leadingDigitPos - n) times the spacing, measured from screenX.
                if (this.leadingDigitPos == 0) {
                    this.leadingDigitPos = n;
                }
                if (this.effectSlots[effectIndex][4] >= 2) {
                    this.game.screen
                            .drawImageRegion(this.game.smallNumberImages[this.effectSlots[effectIndex][4] - 2],
                                    this.displayNumber * 9, 0, 9, 11,
                                    (this.leadingDigitPos - n) * 10 + screenX,
                                    screenY, 0, -this.game.viewX, -this.game.viewY);
                } else {
                    this.game.screen.drawImageRegion(this.game.smallNumberImages[2],
                            this.displayNumber * 15, 0, 15, 21,
                            (this.leadingDigitPos - n) * 16 + screenX, screenY,
                            0, -this.game.viewX, -this.game.viewY);
                }
            }
            // Carries the remainder into the next lower position.
            this.displayNumber = this.savedNumber;
        }
    }

    /**
     * Stores a number to float in the first empty slot of twelve; i = 100 ends the search after
     * one insert. When all twelve slots are taken, the number is not stored.
     */
    public void addEffectSlot(int level, int x, int y, int index) {
        if (this.effectSlots == null) {
            this.effectSlots = new short[12][];
        }
        if (this.effectSlots != null) {
            for (int i = 0; i < this.effectSlots.length; i++) {
                if (this.effectSlots[i] == null) {
                    this.effectSlots[i] = new short[5];
                    this.effectSlots[i][0] = (short) level;
                    this.effectSlots[i][1] = (short) x;
                    this.effectSlots[i][2] = (short) y;
                    this.effectSlots[i][4] = (short) index;
                    i = 100;
                }
            }
        }
    }

    /**
     * Dialog timer, run each frame. While a dialog is open and flags[46] is 0, flags[45] counts
     * up. A non-fight dialog reaches 3 after three ticks and enters the hold phase; a fight dialog
     * is held at 6 and stays open until another method closes it. In the hold phase flags[46]
     * counts to 12, then flags[45] drops by one per tick, and the dialog closes at 0 or at once in
     * state 25. A plain message therefore closes when flags[46] reaches 14.
     */
    public void updateTimers() {
        if (this.game.dialogOpen) {
            if (this.game.flags[46] == 0) {
                ++this.game.flags[45];
                if (this.game.flags[45] >= 3 && !this.game.isFight || this.game.flags[45] >= 6) {
                    if (this.game.isFight) {
                        this.game.flags[45] = 6;
                    } else {
                        this.game.flags[46] = 1;
                    }
                }
            } else {
                ++this.game.flags[46];
                if (this.game.flags[46] >= 12) {
                    --this.game.flags[45];
                    if (this.game.flags[45] == 0 || this.game.screenState == 25) {
                        this.game.flags[45] = 0;
                        this.game.flags[46] = 0;
                        this.game.dialogOpen = false;
                        if (this.game.isFight) {
                            this.game.flags[13] = 0;
                            this.game.storyFlag = false;
                        }
                        this.game.isFight = false;
                    }
                }
            }
        }
        // With a confirm pending, the same counter rises to 3. handlePayment and handleFightStart
        // wait for that before they act.
        if (this.game.pendingPrompt && this.game.flags[45] < 3) {
            ++this.game.flags[45];
        }
    }

    /**
     * Acts only in state 13 and before the ending. With no pending prompt it opens the pause menu.
     * With a prompt up, the pendingBuy or purchasePending request goes ahead once flags[45]
     * reaches 3.
     */
    public void handleFightStart() throws IOException {
        if (this.game.screenState == 13
                && !this.game.endingFlag) {
            if (!this.game.pendingPrompt) {
                this.openPauseMenu();
                this.clearPendingDialog();
            } else if (this.game.pendingBuy) {
                if (this.game.flags[45] >= 3) {
                    this.cancelPending();
                    // Restores health and energy. It spends one of item 10 when the player owns
                    // one, otherwise 5000 gold; with neither, purchase option 3 opens and
                    // pendingBuy stays set.
                    if (this.game.inventory[10][1] > 0 || this.game.gold >= 5000) {
                        this.game.player.health = this.game.maxHealth;
                        this.game.energy = this.game.maxEnergy;
                        this.game.hitReady = true;
                        this.game.player.itemIds[4] = 0;
                        if (this.game.inventory[10][1] > 0) {
                            --this.game.inventory[10][1];
                        } else {
                            this.game.gold -= 5000;
                        }
                        this.game.pendingBuy = false;
                    } else {
                        this.game.smsPurchase.selectOption(3);
                        this.game.actionCode = 0;
                        this.game.blockInput = false;
                    }
                }
            } else if (this.game.purchasePending && this.game.flags[45] >= 3) {
                // Refills for 1000 gold. Without enough gold the prompt is cleared and purchase
                // option 3 opens.
                if (this.game.gold >= 1000) {
                    this.game.player.health = this.game.maxHealth;
                    this.game.energy = this.game.maxEnergy;
                    this.game.gold -= 1000;
                    this.game.purchasePending = false;
                    this.cancelPending();
                } else {
                    this.cancelPending();
                    this.game.smsPurchase.selectOption(3);
                    this.game.purchasePending = false;
                }
            }
            // Input is released and the action code cleared on every path through state 13.
            this.game.blockInput = false;
            this.game.actionCode = 0;
        }
    }

    /**
     * While active, scrolls bannerText leftward from x 320 by 4 pixels per call and stops after
     * 130 calls, when the offset passes 520. The color argument comes from bannerImages at
     * levelLoader.levelType - 1.
     */
    public void updateBanner() {
        if (this.game.bannerActive) {

            this.game.screen.drawColoredText(this.game.bannerImages[this.game.levelLoader.levelType - 1],
                    this.bannerText, 320 - this.bannerOffset, 72, 0);

            // flags[30] cycles through 0 to 3 and the icon draws only at 0 and 1, so it blinks on
            // two frames of every four.
            if (this.game.flags[30] / 2 == 0) {
                this.game.screen.drawImageAt(this.game.jmImages[29], 320,
                        240 - this.game.fontSize * 2, 40, 0, 0);
            }

            ++this.game.flags[30];
            if (this.game.flags[30] >= 4) {
                this.game.flags[30] = 0;
            }

            this.bannerOffset += 4;
            if (this.bannerOffset > 520) {
                this.bannerOffset = 0;
                this.game.bannerActive = false;
            }
        }
    }

    /**
     * Sets visitedFlags for every node from 0 to visitedMax, so a node unlocked by updateMapState
     * stays flagged when the map is reloaded.
     */
    public void markVisited() {
        for (int i = 0; i <= this.visitedMax; i++) {
            if (this.visitedMax < this.visitedFlags.length) {
                this.visitedFlags[i] = 1;
            }
        }
    }

    /**
     * Per frame, draws each stored number with 3, 4 or 5 digit positions by size (999 takes 3,
     * 1000 takes 4, 10000 and up take 5), then moves the icon ring.
     */
    public void drawEffects() {
        if (this.effectSlots != null) {
            for (int i = 0; i < this.effectSlots.length; i++) {
                if (this.effectSlots[i] != null) {
                    this.currentEffectId = this.effectSlots[i][0];
                    if (this.currentEffectId < 1000) {
                        this.drawNumber(this.currentEffectId, 3, this.effectSlots[i][1],
                                this.effectSlots[i][2], i);
                    } else if (this.currentEffectId < 10000) {
                        this.drawNumber(this.currentEffectId, 4, this.effectSlots[i][1],
                                this.effectSlots[i][2], i);
                    } else {
                        this.drawNumber(this.currentEffectId, 5, this.effectSlots[i][1],
                                this.effectSlots[i][2], i);
                    }
                }
            }
        }
        for (int i = 0; i < 5; ++i) {
            if (this.effects[i][0] == 1) {
                this.game.screen.drawImageAt(this.game.effectImages[this.effects[i][3]],
                        this.effects[i][1], this.effects[i][2], 0, -this.game.viewX,
                        -this.game.viewY);
                // When the first icon index is 0, the second icon is placed 40 along; otherwise it
                // is placed 16 along.
                if (this.effects[i][3] == 0) {
                    this.game.screen.drawImageAt(this.game.effectImages[this.effects[i][4]],
                            this.effects[i][1] + 40, this.effects[i][2], 0,
                            -this.game.viewX, -this.game.viewY);
                } else {
                    this.game.screen.drawImageAt(this.game.effectImages[this.effects[i][4]],
                            this.effects[i][1] + 16, this.effects[i][2], 0,
                            -this.game.viewX, -this.game.viewY);
                }
                // Movement per frame: frame 1 moves 6, frame 2 moves 4, frame 3 moves 2, frames 4
                // to 8 move 3 each and frames 9 to 12 move 2 each, 35 in all. At frame 12 the slot
                // is freed and its count reset.
                ++this.effects[i][5];
                if (this.effects[i][5] <= 8) {
                    if (8 - (this.effects[i][5] << 1) < 2) {
                        this.effects[i][2] -= 3;
                    } else {
                        this.effects[i][2] -= 8 - (this.effects[i][5] << 1);
                    }
                } else {
                    this.effects[i][2] -= 2;
                }
                if (this.effects[i][5] >= 12) {
                    this.effects[i][5] = 0;
                    this.effects[i][0] = 0;
                }
            }
        }
    }

    /**
     * Shows a six-row window of the 32 achievement lines, starting at scrollOffset; at
     * scrollOffset 28 only four rows remain, so visibleEnd stays 32. Every visible row first gets
     * the normal color. The cursor row flags[1] then gets the highlight color, the cursor icon and
     * its two detail texts in label45 and label46.
     */
    public void updateAchievementPage() {
        this.visibleEnd = 32;
        if (this.visibleEnd - this.scrollOffset >= 6) {
            this.visibleEnd = this.scrollOffset + 6;
        }
        for (int i = 0; i < this.headerLabelIds[2].length; ++i) {
            this.currentScreen.findChildByName(this.headerLabelIds[2][i]).setIconNormal(null);
        }
        int j = this.scrollOffset;
        while (j < this.visibleEnd) {
            this.currentScreen.findChildByName(this.rowLabelIds[0][j - this.scrollOffset])
                    .setBackgroundColor(14583366);
            this.currentScreen.findChildByName(this.rowLabelIds[2][j - this.scrollOffset])
                    .setText(this.menuLines[j]);
            if (j == this.game.flags[1]) {
                this.currentScreen.findChildByName("label45")
                        .setText(this.game.labelTexts[1][j]);
                this.currentScreen.findChildByName("label46")
                        .setText(this.game.labelTexts[2][j]);
                this.currentScreen.findChildByName(this.rowLabelIds[0][j - this.scrollOffset])
                        .setBackgroundColor(16043145);
                this.currentScreen.findChildByName(this.headerLabelIds[2][j - this.scrollOffset])
                        .setIconNormal(this.game.jmImages[7]);
            }
            ++j;
        }
    }

    /**
     * Chooses where to go after a purchase flow ends. For purchaseType 0 with nothing bought, the
     * scene is switched instead. Other types restore savedScreenState, and the matching UI reloads
     * for screens 14, 28 and 29.
     */
    private void handleScreenState() {
        if (this.game.smsPurchase.purchaseType == 0) {
            if (this.game.smsPurchase.purchaseCounters[0] > 0) {
                if (this.game.level == 5 || this.game.smsPurchase.savedScreenState == 13) {
                    this.game.screenState = 13;
                } else {
                    this.game.screenState = 2;
                }
            } else {
                this.game.setScreen(1, 2);
            }
        } else {
            this.game.screenState = this.game.smsPurchase.savedScreenState;
        }
        if (this.game.screenState == 14) {
            this.openScreen("pause.uid");
            this.currentScreen.groupCount = 6;
        } else if (this.game.screenState == 28) {
            this.openScreen("buy2.uid");
        } else if (this.game.screenState == 29) {
            this.openScreen("buy1.uid");
        } else if (this.game.screenState == 13) {
            if (this.game.pendingReset) {
                this.game.pendingReset = false;
                if (this.game.extraCounter == 99) {
                    if (this.game.slotKind == 2) {
                        this.game.slotLow = 99;
                    } else if (this.game.slotKind == 3) {
                        this.game.slotHigh = 99;
                    } else {
                        this.game.lifeCount = 99;
                    }
                }
            }
        }
    }

    /**
     * Adds up, for the selected track, each material's shortfall against the current cost row
     * times its price. Track 0 at level 12 uses row 1 (6, 4, 2); owning 2, 4 and 0 of items 0 to 2
     * costs 4 × 100 + 0 + 2 × 300 = 1000. A total of zero gives a plain upgrade question;
     * otherwise the message names the gold to be spent.
     */
    private void computeUpgradeCost() {
        this.upgradeCost = 0;
        for (int i = 0; i < 3; i++) {
            // The cost row is the level / 10, so levels 0 to 9 use row 0 and level 99 uses row
            // 9. The cap of 99 keeps the row index within the ten rows.
            if (this.game.inventory[this.upgradeIndices[this.selectedShop][i]][1] < this.upgradeCosts[this.game.keyItems[this.selectedShop]
                    / 10][i]) {
                this.upgradeCost += (this.upgradeCosts[this.game.keyItems[this.selectedShop] / 10][i]
                        - this.game.inventory[this.upgradeIndices[this.selectedShop][i]][1])
                        * this.itemPrices[this.upgradeIndices[this.selectedShop][i]];
            }
        }
        this.upgradeMessage = null;
        if (this.upgradeCost == 0) {
            this.upgradeMessage = "是否升级？";
        } else {
            this.upgradeMessage = new StringBuffer("自动购买缺少的材料,花费").append(this.upgradeCost).append("铜币？")
                    .toString();
        }
    }

    /**
     * Key handling for the upgrade screen (state 27), in two steps like the other confirms. A
     * first 16 raises a confirm, opens purchase option 3 when gold is below upgradeCost, or shows
     * the cap message at level 99; a second 16 while the prompt is up pays, raises the level and
     * spends the materials. A 64 cancels an open prompt, or with none returns to returnState and
     * reloads buysell2.uid when that is 32. upgradeCost comes from the last updateUpgradePage
     * call.
     */
    public void handleUpgradeInput() {
        if (this.game.screenState == 27) {
            if (this.pendingAction == 64) {
                if (this.game.pendingPrompt) {
                    this.cancelPending();
                    this.pendingAction = 0;
                } else {
                    this.cancelPending();
                    this.clearPendingDialog();
                    this.pendingAction = 0;
                    this.game.screenState = this.returnState;
                    this.currentScreen = null;
                    if (this.game.screenState == 32) {
                        this.openScreen("buysell2.uid");
                    }
                }
            } else if (this.pendingAction == 16) {
                this.game.blockInput = false;
                if (!this.game.pendingPrompt) {
                    if (this.game.keyItems[this.selectedShop] < 99) {
                        if (this.game.gold >= this.upgradeCost) {
                            this.clearPendingDialog();
                            this.showConfirm("是否升级", 0, 0);
                        } else if (!this.game.dialogOpen) {
                            this.game.smsPurchase.selectOption(3);
                            this.game.actionCode = 0;
                            this.pendingAction = 0;
                        }
                    } else if (!this.game.dialogOpen) {
                        this.showMessage("级别已达到上限");
                    }
                    this.pendingAction = 0;
                } else {
                    // Gold is charged at upgradeCost as last computed. The level goes up before
                    // updateDamages runs, so the new damage uses the new level.
                    this.game.gold -= this.upgradeCost;
                    ++this.game.keyItems[this.selectedShop];
                    // The total is base + level * (level / 10 + 1) * increment. For shop 0 at level
                    // 12 that is base + 12 * 2 * 5 = base + 120.
                    this.game.updateDamages();
                    this.cancelPending();
                    this.pendingAction = 0;
                    // This runs after the level increment, so it deducts the cost row of the level
                    // before it, the row that was shown and charged. Any material that fell short
                    // is set to 0 because the shortfall was paid in gold.
                    for (int i = 0; i < 3; i++) {
                        if (this.game.inventory[this.upgradeIndices[this.selectedShop][i]][1] < this.upgradeCosts[(this.game.keyItems[this.selectedShop] - 1)
                                / 10][i]) {
                            this.game.inventory[this.upgradeIndices[this.selectedShop][i]][1] = 0;
                        } else {
                            this.game.inventory[this.upgradeIndices[this.selectedShop][i]][1] = this.game.inventory[this.upgradeIndices[this.selectedShop][i]][1]
                                    - this.upgradeCosts[(this.game.keyItems[this.selectedShop] - 1)
                                    / 10][i];
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces the message lines with a single line and opens it as a non-fight dialog, which
     * updateTimers then closes by itself.
     */
    public void showMessage(final String message) {
        this.game.messageLines = null;
        this.game.messageLines = new String[1];
        this.game.messageLines[0] = message;
        this.setFightResult(1);
    }

    /**
     * Raises the pending prompt and stores its text, value and kind; a later choice performs the
     * action, and cancelPending clears the prompt. Callers pass a value of 100 for the quantity
     * prompt and 0 otherwise.
     */
    public void showConfirm(final String prompt, final int amount, final int type) {
        this.game.pendingPrompt = true;
        this.game.confirmText = prompt;
        this.game.confirmValue = amount;
        this.game.confirmKind = type;
    }

    /**
     * Clears the prompt and the shared timer flags only when a prompt is pending, so an open
     * dialog's timer is otherwise left alone.
     */
    public void cancelPending() {
        if (this.game.pendingPrompt) {
            this.game.flags[45] = 0;
            this.game.flags[46] = 0;
            this.game.pendingPrompt = false;
        }
    }

    /**
     * Enters state 17 with the scene id and resets flags[0], the step counter that updateMapState
     * advances.
     */
    public void startCutscene(final int sceneId) {
        this.game.screenState = 17;
        this.game.cutsceneId = sceneId;
        this.game.flags[0] = 0;
    }

    /**
     * Builds the help and about texts, binds to the game state and the UiLoader instance, and
     * loads the loading screen once. visitedFlags gets 46 entries, one per mapLabels entry.
     */
    public GameMenu(final GameState game) {
        this.doneMark = "完成)";
        this.visitedFlags = new byte[46];
        this.helpLines = new String[]{"应用说明", "少女主角红蝶，为解救", "青梅竹马的义兄，斗官", "兵，战强盗，最终挫败",
            "幕后阴谋。", "操作说明", "4、6键左右移动，", "1、2、3分别向", "左上、上、右上跳跃，", "5键攻击、跳过对话等，",
            "7键使用镖攻击", "（获得镖以后），", "9键使用雷攻击", "（获得雷以后），", "8键蹲下防御，", "按住8键一段时间",
            "可释放特技，", "特技中4、6键左右转向", "0键使用补血药。"};
        this.aboutLines = new String[]{"游戏名称:", "剑侠春秋外传-红蝶舞", "本产品Android版本由北京", "蓝河互娱代理发行",
            "客服电话：", "00000000-000", "客服邮箱：", "service@publisher.example"};
        this.game = game;
        this.resources = UiLoader.getInstance(this);
        UiLoader.setDesignSize();
        UiLoader.setResourceMapper(new ImageSourceImpl(this));
        if (this.loadingScreen == null) {
            this.loadingScreen = this.resources.loadScreen("/ui/loading.uid");
        }
    }

    /**
     * Closes an open dialog and resets its timer flags. Unlike openPauseMenu and updateTimers, it
     * leaves fight state untouched.
     */
    public void clearPendingDialog() {
        if (this.game.dialogOpen) {
            this.game.flags[45] = 0;
            this.game.flags[46] = 0;
            this.game.dialogOpen = false;
        }
    }

    /**
     * Shows hasSave (the rank cleared) + 1 choices and clears the icons of labels 37 up to 36 + hasSave. textbox0
     * reads shopMessages 0 to 2 by the selection.
     */
    public void updateSaveSlots() {
        this.currentScreen.groupCount = (byte) (this.game.hasSave + 1);
        for (int i = 1; i < this.currentScreen.groupCount; ++i) {
            this.currentScreen.findChildByName(new StringBuffer("label")
                    .append(i + 36).toString())
                    .setIconNormal(null);
        }
        // With no save (saveIndex 0), the rank line shows saveSlotLabels[3]; otherwise it names
        // the current difficulty.
        if (this.game.saveIndex == 0) {
            this.currentScreen.findChildByName("label39")
                    .setText(this.saveSlotLabels[3]);
        } else {
            this.currentScreen.findChildByName("label39")
                    .setText(this.saveSlotLabels[this.game.difficulty]);
        }
        this.currentScreen.findChildByName("textbox0").setText(this.shopMessages[this.currentScreen.selected]);
    }

    /**
     * Refreshes shop states 28 to 30. The item description table loads once and is then kept. The
     * two fixed buy screens always show six rows and take the description from buyItemIndices by
     * selection, while the sell screen builds its list from items through updateShopList. All
     * three update the gold label.
     */
    public void updateShopPage() throws IOException {
        if (this.game.screenState >= 28 && this.game.screenState <= 30) {
            if (this.itemRows == null) {
                this.itemRows = TableReader.parseStrings("/rwjx/daoju.txt");
            }
            if (this.game.screenState == 29 || this.game.screenState == 28) {
                this.currentScreen.groupCount = 6;
                for (int i = 0; i < 6; ++i) {
                    this.currentScreen.findChildByName(this.rowLabelIds[0][i])
                            .setBackgroundColor(14583366);
                }
                this.currentScreen
                        .findChildByName(this.rowLabelIds[0][this.currentScreen.selected])
                        .setBackgroundColor(16043145);
                if (this.game.screenState == 29) {
                    this.currentScreen.findChildByName("textbox0").setText(this.itemRows[this.buyItemIndices[0][this.currentScreen.selected]][0]);
                } else {
                    this.currentScreen.findChildByName("textbox0").setText(this.itemRows[this.buyItemIndices[1][this.currentScreen.selected]][0]);
                }
            } else {
                this.updateShopList();
            }
            this.currentScreen.findChildByName("label56")
                    .setText(Integer.toString(this.game.gold));
        }
    }

    /**
     * Draws the six-row window of the items vector, which refreshItemList must have built. It
     * first clears all cursor and item icons, then gives each visible entry its icon, a "name x
     * count" text, the normal color and, on the sell screen, a price of a tenth of itemPrices. The
     * cursor row flags[1] gets the highlight, the cursor icon and the description, and on the sell
     * screen it also sets selectedItemId.
     */
    public void updateShopList() {
        this.visibleEnd = this.items.size();
        if (this.visibleEnd - this.scrollOffset >= 6) {
            this.visibleEnd = this.scrollOffset + 6;
        }
        for (int i = 0; i < this.headerLabelIds[0].length; ++i) {
            this.currentScreen.findChildByName(this.headerLabelIds[0][i]).setIconNormal(null);
        }
        for (int i = 0; i < this.itemLabelIds[0].length; ++i) {
            this.currentScreen.findChildByName(this.itemLabelIds[0][i]).setIconNormal(null);
        }
        for (int j = this.scrollOffset; j < this.visibleEnd; ++j) {
            final int[] entry = (int[]) this.items.elementAt(j);
            this.currentScreen.findChildByName(this.itemLabelIds[0][j - this.scrollOffset])
                    .setIconNormal(this.game.itemImages[entry[0]]);
            this.currentScreen.findChildByName(this.rowLabelIds[0][j - this.scrollOffset])
                    .setText(new StringBuffer().append(this.itemNames[entry[0]]).append(" x ")
                            .append(entry[1]).toString());
            this.currentScreen.findChildByName(this.rowLabelIds[0][j - this.scrollOffset])
                    .setBackgroundColor(14583366);
            if (this.game.screenState == 30) {
                this.currentScreen.findChildByName(this.priceLabels[j - this.scrollOffset])
                        .setBackgroundColor(14583366);
                this.currentScreen.findChildByName(this.priceLabels[j - this.scrollOffset])
                        .setText(Integer.toString(this.itemPrices[entry[0]] / 10));
            }
            if (j == this.game.flags[1]) {
                this.currentScreen.findChildByName(this.headerLabelIds[0][j - this.scrollOffset])
                        .setIconNormal(this.game.jmImages[7]);
                this.currentScreen.findChildByName("textbox0")
                        .setText(this.itemRows[entry[0]][0]);
                this.currentScreen.findChildByName(this.rowLabelIds[0][j - this.scrollOffset])
                        .setBackgroundColor(16043145);
                if (this.game.screenState == 30) {
                    this.selectedItemId = entry[0];
                    this.currentScreen.findChildByName(this.priceLabels[j - this.scrollOffset])
                            .setBackgroundColor(16043145);
                }
            }
        }
    }

    /**
     * Moves the list cursor flags[1] up (action 50 or -1) or down (56 or -2), wrapping at the
     * ends, and adjusts scrollOffset so the cursor stays within the six visible rows. A maxIndex
     * of 2 fixes the last index at 31 for the 32 achievements; any other value uses items.size() -
     * 1. With 10 items, up from 0 goes to 9 with offset 4, down from 9 wraps to 0, and down from 5
     * to 6 at offset 0 moves the offset to 1. Any open dialog is closed afterwards.
     */
    public void scrollList(final int maxIndex) {
        if (maxIndex == 2) {
            this.maxScroll = 31;
        }
        if (this.game.actionCode == 50 || this.game.actionCode == -1) {
            this.clearPendingDialog();
            --this.game.flags[1];
            if (this.game.flags[1] < 0) {
                if (maxIndex != 2) {
                    this.maxScroll = this.items.size() - 1;
                }
                this.game.flags[1] = this.maxScroll;
                this.scrollOffset = this.game.flags[1] - 5;
                if (this.scrollOffset < 0) {
                    this.scrollOffset = 0;
                }
            } else if (this.game.flags[1] < this.scrollOffset) {
                this.scrollOffset = this.game.flags[1];
            }
        } else if (this.game.actionCode == 56 || this.game.actionCode == -2) {
            this.clearPendingDialog();
            ++this.game.flags[1];
            if (maxIndex != 2) {
                this.maxScroll = this.items.size() - 1;
            }
            if (this.game.flags[1] >= this.maxScroll + 1) {
                this.game.flags[1] = 0;
                this.scrollOffset = 0;
            } else if (this.game.flags[1] - this.scrollOffset > 5) {
                this.scrollOffset = this.game.flags[1] - 5;
            }
        }
        if (this.game.dialogOpen) {
            this.game.flags[45] = 0;
            this.game.flags[46] = 0;
            this.game.dialogOpen = false;
        }
    }

    /**
     * Clears the icons of labels 37 up to 34 + groupCount and shows gold in label40. textbox0
     * shows the destination text shopMessages[selected + 3] when no chapter is set, or storyText
     * otherwise.
     */
    public void updateSellPage() {
        for (int i = 2; i < this.currentScreen.groupCount; ++i) {
            this.currentScreen.findChildByName(new StringBuffer("label")
                    .append(i + 35).toString())
                    .setIconNormal(null);
        }
        this.currentScreen.findChildByName("label40").setText(Integer.toString(this.game.gold));
        if (this.game.chapter == -1) {
            this.currentScreen.findChildByName("textbox0").setText(this.shopMessages[this.currentScreen.selected + 3]);
        } else {
            this.currentScreen.findChildByName("textbox0").setText(this.storyText);
        }
    }

    /**
     * Describes the selected choice: choice 0 shows the chapter's story text (blank when chapter
     * is -1), choice 2 shows returnLabels for returnMapIndex, which must be between 40 and 46, and
     * any other choice is blank.
     */
    public void updateTextBox() {
        if (this.currentScreen.selected == 0) {
            if (this.game.chapter != -1) {
                this.currentScreen.findChildByName("textbox0").setText(this.storyText);
            } else {
                this.currentScreen.findChildByName("textbox0").setText("");
            }
        } else if (this.currentScreen.selected == 2) {
            this.currentScreen.findChildByName("textbox0").setText(this.returnLabels[this.game.returnMapIndex - 40]);
        } else {
            this.currentScreen.findChildByName("textbox0").setText("");
        }
    }

    /**
     * Replaces currentScreen with the layout at /ui/ plus the given name; the update methods then
     * look up children on it by name.
     */
    public void openScreen(final String s) {
        this.currentScreen = null;
        this.currentScreen = this.resources.loadScreen(new StringBuffer("/ui/").append(s).toString());
    }

    /**
     * Acts only on the sound screen (state 5) with a layout loaded, showing the volume read when
     * the screen opened.
     */
    public void updateProgressBar() {
        if (this.game.screenState == 5 && this.currentScreen != null) {
            this.currentScreen.findChildByName("progress0").setText(Integer.toString(this.progressValue));
        }
    }

    public void clearHelpText() {
        if ((this.game.screenState == 6 || this.game.screenState == 7) && this.currentScreen != null) {
            this.currentScreen.findChildByName("textbox0").setText("");
        }
    }

    /**
     * Handles a choice on the current screen, where s is the choice's name or a soft key, LSOFT or
     * RSOFT, and then branches on screenState. Whatever branch runs, or if none does,
     * pendingAction and actionCode are cleared at the end.
     */
    @Override
    public void onChoose(final String s) throws IOException {
        // Choices are taken only when no dialog is open or the dialog is in its hold phase
        // (flags[46] non-zero); during the opening phase they are ignored.
        if (!this.game.dialogOpen || (this.game.dialogOpen && this.game.flags[46] != 0)) {
            if (this.game.screenState == 35) {
                if (this.game.screenState == 35) {
                    // State 35 is the SMS purchase flow; pageLines is dropped on every choice
                    // there.
                    this.game.pageLines = null;
                    if (s.equals("LSOFT")) {
                        if (this.game.smsPurchase.purchaseState == 0 || this.game.smsPurchase.purchaseState == 4) {
                            if (this.game.pageRanges != null) {
                                // LSOFT first pages through pageRanges and starts payment only
                                // from the last page. State 4 reuses the stored selectedItem
                                // instead of the on-screen selection.
                                if (this.game.pageIndex < this.game.pageRanges.length - 1) {
                                    ++this.game.pageIndex;
                                } else if (this.game.smsPurchase.purchaseType >= 2) {
                                    if (this.game.smsPurchase.purchaseState == 4) {
                                        this.handlePayment(this.game.smsPurchase.selectedItem);
                                    } else {
                                        this.handlePayment(this.smsScreen.selected);
                                    }
                                } else {
                                    // Purchase types 0 and 1 always pay for entry 0.
                                    this.handlePayment(0);
                                }
                            } else if (this.game.smsPurchase.purchaseType >= 2) {
                                if (this.game.smsPurchase.purchaseState == 4) {
                                    this.handlePayment(this.game.smsPurchase.selectedItem);
                                } else {
                                    this.handlePayment(this.smsScreen.selected);
                                }
                            } else {
                                this.handlePayment(0);
                            }
                        } else if (this.game.smsPurchase.purchaseState == 3) {
                            if (this.game.smsPurchase.purchaseType == 2) {
                                this.game.menu.openSmsScreen("sms" + this.game.smsPurchase.purchaseType + ".uid");
                                this.game.smsPurchase.purchaseState = 0;
                            } else {
                                this.handleScreenState();
                            }
                        } else if (this.game.smsPurchase.purchaseState == 2) {
                            this.game.menu.openSmsScreen("sms" + this.game.smsPurchase.purchaseType + ".uid");
                            this.game.smsPurchase.purchaseState = 0;
                        }
                    } else if (s.equals("RSOFT")) {
                        // RSOFT resets paging. From idle it leaves the flow, except that with SMS
                        // disabled a pending prompt is only closed first; purchase type 4 also
                        // sets endingFlag when leaving.
                        this.game.pageIndex = 0;
                        if (this.game.smsPurchase.purchaseState == 0) {
                            if (!this.game.smsEnabled) {
                                if (!this.game.pendingPrompt) {
                                    this.handleScreenState();
                                    if (this.game.smsPurchase.purchaseType == 4) {
                                        this.game.endingFlag = true;
                                    }
                                } else {
                                    this.cancelPending();
                                }
                            } else if (this.game.smsEnabled) {
                                this.handleScreenState();
                                if (this.game.smsPurchase.purchaseType == 4) {
                                    this.game.endingFlag = true;
                                }
                            }
                        } else if (this.game.smsPurchase.purchaseState == 3) {
                            if (this.game.smsPurchase.purchaseType == 2) {
                                this.game.menu.openSmsScreen("sms" + this.game.smsPurchase.purchaseType + ".uid");
                                this.game.smsPurchase.purchaseState = 0;
                            } else {
                                this.handleScreenState();
                            }
                        } else if (this.game.smsPurchase.purchaseState == 2 || this.game.smsPurchase.purchaseState == 4) {
                            if (!this.game.pendingPrompt) {
                                this.game.menu.openSmsScreen("sms" + this.game.smsPurchase.purchaseType + ".uid");
                                this.game.smsPurchase.purchaseState = 0;
                            } else {
                                this.cancelPending();
                            }
                        }
                    } else if (this.game.actionCode == 56) {
                        // Other keys move the SMS selection: action 56 steps forward and wraps
                        // from above 4 to 0, and action 50 steps back and wraps from below 0 to 3.
                        ++this.smsScreen.selected;
                        if (this.smsScreen.selected > 4) {
                            this.smsScreen.selected = 0;
                        }
                    } else if (this.game.actionCode == 50) {
                        --this.smsScreen.selected;
                        if (this.smsScreen.selected < 0) {
                            this.smsScreen.selected = 3;
                        }
                    }
                }
            } else if (this.game.screenState == 36) {
                // State 36 picks a difficulty from the choice names 0, 1 and 2. Any other name
                // leaves pendingItemId at -1, and nothing happens.
                this.pendingItemId = -1;
                if (s.equals("0")) {
                    this.selectedDifficulty = 0;
                    this.pendingItemId = 0;
                } else if (s.equals("1")) {
                    this.selectedDifficulty = 1;
                    this.pendingItemId = 0;
                } else if (s.equals("2")) {
                    this.selectedDifficulty = 2;
                    this.pendingItemId = 0;
                }
                if (this.pendingItemId == 0) {
                    // saveIndex 0 starts a new game. Choosing the current difficulty resumes at
                    // game.progress, and any other choice asks for confirmation first.
                    if (this.game.saveIndex == 0) {
                        this.game.difficulty = this.selectedDifficulty;
                        this.game.level = 64;
                        this.game.screenState = 2;
                        this.currentScreen = null;
                    } else if (this.currentScreen.selected == this.game.difficulty) {
                        this.game.difficulty = this.selectedDifficulty;
                        this.game.level = this.game.progress;
                        if (this.game.tutorialStep == 0) {
                            this.game.screenState = 2;
                        } else {
                            this.startCutscene(0);
                        }
                        this.currentScreen = null;
                    } else if (!this.game.pendingPrompt) {
                        this.showConfirm("是否新难度？(原主角数据保留)", 0, 2);
                    }
                }
            } else if (this.game.screenState == 39) {
                // State 39: RSOFT closes the screen, or only the pending prompt. Any other choice
                // first asks to spend 1000 gold. Confirming with enough gold charges it and
                // travels by the selected row: rows 0 to 3 call goToShop with 41, 43, 45 and 47,
                // that is levels 40, 42, 44 and 46, the levels handleAction names when it opens
                // this screen.
                if (s.equals("RSOFT")) {
                    if (!this.game.pendingPrompt) {
                        this.game.screenState = 13;
                        this.storyText = null;
                        this.storyRows = null;
                        this.currentScreen = null;
                    } else {
                        this.cancelPending();
                    }
                } else if (!this.game.pendingPrompt) {
                    this.showConfirm("花费1000铜币", 0, 0);
                } else if (this.game.gold >= 1000) {
                    this.game.gold -= 1000;
                    this.cancelPending();
                    switch (this.currentScreen.selected) {
                        case 0: {
                            this.goToShop(41);
                            break;
                        }
                        case 1: {
                            this.goToShop(43);
                            break;
                        }
                        case 2: {
                            this.goToShop(45);
                            break;
                        }
                        case 3: {
                            this.goToShop(47);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    this.currentScreen = null;
                } else {
                    this.cancelPending();
                    this.game.smsPurchase.selectOption(3);
                }
            } else if (this.game.screenState >= 28 && this.game.screenState <= 30) {
                // States 28 to 30 are the two buy screens and the sell screen. RSOFT returns to
                // returnState, reopening buysell2.uid for 32 and otherwise buysell.uid as state
                // 33. On the buy screens the selected row maps through buyItemIndices; on the sell
                // screen pendingItemId stays -1, so no purchase starts here.
                this.pendingItemId = -1;
                if (s.equals("RSOFT")) {
                    this.clearPendingDialog();
                    this.game.flags[1] = 0;
                    this.scrollOffset = 0;
                    this.game.screenState = this.returnState;
                    if (this.game.screenState == 32) {
                        this.openScreen("buysell2.uid");
                    } else {
                        this.game.screenState = 33;
                        this.openScreen("buysell.uid");
                    }
                } else if (this.game.screenState != 30) {
                    if (this.game.screenState == 29) {
                        this.pendingItemId = this.buyItemIndices[0][this.currentScreen.selected];
                    } else {
                        this.pendingItemId = this.buyItemIndices[1][this.currentScreen.selected];
                    }
                }
                // A purchase needs gold for at least one item and fewer than 99 owned; it then
                // raises a quantity prompt with value 100 and quantity 1. With too little gold,
                // purchase option 3 opens instead.
                if (this.pendingItemId >= 0 && this.game.screenState != 35) {
                    if (this.game.gold >= this.itemPrices[this.pendingItemId]) {
                        if (!this.game.pendingPrompt) {
                            if (this.game.inventory[this.pendingItemId][1] < 99) {
                                this.clearPendingDialog();
                                this.showConfirm("数量", 100, 0);
                                this.game.quantity = 1;
                            } else {
                                this.showMessage("数量已满");
                            }
                        }
                    } else {
                        this.game.smsPurchase.selectOption(3);
                        this.game.actionCode = 0;
                        this.pendingAction = 0;
                    }
                }
            } else if (this.game.screenState == 14) {
                // State 14 is the pause menu; choices are matched by their names.
                if (s.equals("RSOFT") || s.equals("继续")) {
                    this.game.screenState = 13;
                    this.game.inMenuFlag = false;
                    this.storyText = null;
                    this.storyRows = null;
                    this.currentScreen = null;
                } else if (s.equals("返回")) {
                    // Returning needs visitedMax of 3 or more, the index of the first village in
                    // mapLabels. Below level 40 it jumps to returnMapIndex with cutsceneId 1 and
                    // restarts the map loader at step 0; at level 40 and above it just resumes.
                    if (this.visitedMax >= 3) {
                        if (this.game.level + 1 < 41) {
                            this.game.level = this.game.returnMapIndex;
                            this.game.screenState = 2;
                            this.game.flags[0] = 0;
                            this.game.inMenuFlag = false;
                            this.game.cutsceneId = 1;
                        } else {
                            this.game.screenState = 13;
                            this.game.inMenuFlag = false;
                            this.currentScreen = null;
                        }
                    } else {
                        this.showMessage("未到过任何村子");
                    }
                } else if (s.equals("音乐")) {
                    // The volume is read before switching so screen 5 can show it
                    // through updateProgressBar.
                    this.progressValue = this.game.screen.getVolume();
                    this.game.screenState = 5;
                    this.openScreen("sound.uid");
                    this.game.inMenuFlag = true;
                } else if (s.equals("帮助")) {
                    this.game.screenState = 6;
                    this.openScreen("help.uid");
                    this.game.inMenuFlag = true;
                } else if (s.equals("铜币")) {
                    this.currentScreen = null;
                    this.game.smsPurchase.selectOption(3);
                } else if (s.equals("退出")) {
                    this.game.setScreen(1, 2);
                    this.game.inMenuFlag = false;
                    if (this.game.shopFlag == 1) {
                        this.game.stage.stepPlayer(1);
                    }
                }
            } else if (this.game.screenState != 6 && this.game.screenState != 7 && this.game.screenState != 5) {
                if (this.game.screenState != 26 && this.game.screenState != 33 && this.game.screenState != 32) {
                    if (this.game.screenState == 34 || this.game.screenState == 37) {
                        if (s.equals("RSOFT")) {
                            this.currentScreen = null;
                            this.game.flags[1] = 0;
                            this.scrollOffset = 0;
                            if (this.menuLines != null) {
                                this.menuLines = null;
                            }
                            if (this.game.screenState == 37) {
                                // The achievement list returns to the screen that opened it; the
                                // item list always returns to 26.
                                this.game.screenState = this.returnState;
                            } else {
                                this.game.screenState = 26;
                            }
                        }
                    }
                } else if (s.equals("RSOFT")) {
                    this.game.flags[1] = 0;
                    this.scrollOffset = 0;
                    this.game.screenState = 13;
                    this.listScreen.selected = 0;
                    if (this.currentScreen != null) {
                        this.currentScreen = null;
                    }
                } else if (s.equals("上限")) {
                    if (this.game.smsPurchase.purchaseCounters[2] == 0) {
                        this.game.smsPurchase.selectOption(1);
                    } else {
                        this.game.smsPurchase.selectOption(2);
                    }
                } else if (s.equals("道具")) {
                    this.itemRows = null;
                    this.itemRows = TableReader.parseStrings("/rwjx/daoju.txt");
                    this.game.screenState = 34;
                    this.openScreen("item.uid");
                    this.refreshItemList();
                } else if (s.equals("武器")) {
                    // Each sub-screen opened from a hub stores the hub in returnState. The upgrade
                    // screen shows three tracks, two when armorSlot is -1 and one when weaponSlot
                    // is -1.
                    this.returnState = this.game.screenState;
                    this.game.screenState = 27;
                    this.openScreen("wuqi.uid");
                    this.currentScreen.groupCount = 3;
                    if (this.game.weaponSlot == -1) {
                        this.currentScreen.groupCount = 1;
                    } else if (this.game.armorSlot == -1) {
                        this.currentScreen.groupCount = 2;
                    }
                } else if (s.equals("成就")) {
                    this.returnState = this.game.screenState;
                    this.game.screenState = 37;
                    this.openScreen("chengjiu.uid");
                    this.buildAchievementList(0);
                } else if (s.equals("购买")) {
                    this.returnState = this.game.screenState;
                    this.game.screenState = 29;
                    this.openScreen("buy1.uid");
                } else if (s.equals("材料")) {
                    this.returnState = this.game.screenState;
                    this.game.screenState = 28;
                    this.openScreen("buy2.uid");
                } else if (s.equals("卖出")) {
                    this.returnState = this.game.screenState;
                    this.game.screenState = 30;
                    this.openScreen("sell.uid");
                    this.refreshItemList();
                }
            } else if (s.equals("RSOFT")) {
                if ((this.game.screenState == 6 || this.game.screenState == 5) && this.game.inMenuFlag) {
                    this.openPauseMenu();
                } else {
                    this.currentScreen = null;
                    this.game.closeDialog(1);
                }
            }
        }
        this.pendingAction = 0;
        this.game.actionCode = 0;
    }

    /**
     * Drives the fade each frame. While transitionActive, flags[41] rises to at most 6 while
     * flags[44] is 0 and falls once flags[44] is set. When it reaches 0 the fade ends, and if
     * menuBusy is 0, menuAction picks what opens: 2 buysell2.uid, 0 the map, 1 a 1000-gold refill
     * confirm, 3 the teleport screen and 7 the achievements.
     */
    public void handleAction() throws IOException {
        if (this.game.transitionActive) {
            if (this.game.flags[44] == 0) {
                ++this.game.flags[41];
                if (this.game.flags[41] > 6) {
                    this.game.flags[41] = 6;
                }
            }
            if (this.game.flags[44] > 0) {
                --this.game.flags[41];
                if (this.game.flags[41] <= 0) {
                    this.game.flags[41] = 0;
                    this.game.flags[43] = 0;
                    this.game.flags[44] = 0;
                    this.game.transitionActive = false;
                    if (this.game.menuBusy == 0) {
                        if ((this.game.menuAction >= 0 && this.game.menuAction < 4) || this.game.menuAction == 7) {
                            if (this.game.menuAction == 2) {
                                this.game.screenState = 32;
                                this.game.menu.openScreen("buysell2.uid");
                            } else if (this.game.menuAction == 0) {
                                this.game.returnToMap();
                            } else if (this.game.menuAction == 1) {
                                this.game.menu.showConfirm("花费1000铜币？", 0, 0);
                                this.game.purchasePending = true;
                                this.game.actionCode = 0;
                            } else if (this.game.menuAction == 3) {
                                this.game.screenState = 39;
                                this.openScreen("deliver.uid");
                                if (this.game.level == 40) {
                                    this.currentScreen.findChildByName("label41").setText("您现在位于梅村");
                                } else if (this.game.level == 42) {
                                    this.currentScreen.findChildByName("label41").setText("您现在位于兰村");
                                } else if (this.game.level == 44) {
                                    this.currentScreen.findChildByName("label41").setText("您现在位于竹村");
                                } else if (this.game.level == 46) {
                                    this.currentScreen.findChildByName("label41").setText("您现在位于菊村");
                                }
                                this.loadStoryText();
                                // The number of destinations grows with visitedMax: one below 15,
                                // two below 27, three below 39, else four. 15, 27 and 39 are the
                                // village indices in mapLabels.
                                if (this.visitedMax < 15) {
                                    this.currentScreen.groupCount = 1;
                                } else if (this.visitedMax < 27) {
                                    this.currentScreen.groupCount = 2;
                                } else if (this.visitedMax < 39) {
                                    this.currentScreen.groupCount = 3;
                                } else {
                                    this.currentScreen.groupCount = 4;
                                }
                            } else if (this.game.menuAction == 7) {
                                this.returnState = this.game.screenState;
                                this.game.screenState = 37;
                                this.openScreen("chengjiu.uid");
                                this.buildAchievementList(0);
                            }
                            this.game.blockInput = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks the 32 achievements. Mode 0 rebuilds menuLines, appending either the done mark or a
     * progress text made of a count plus labelTexts[3]. Any other mode only counts completed
     * entries into unlockedCount. Entry groups: 0 weaponSlot, 1 and 2 armorSlot, 3 to 6 ringLevel,
     * 7 to 16 single itemCounts through appendItemLine, 17 and 18 hasSave, 19 to 26 alternating
     * equipment and itemCounts, 27 to 30 skillLevel, and 31 itemCounts[21].
     */
    public void buildAchievementList(final int n) {
        if (n == 0) {
            this.menuLines = null;
            this.menuLines = new String[32];
        } else {
            this.unlockedCount = 0;
        }

        for (int i = 0; i < 32; ++i) {
            if (n == 0) {
                this.menuLines[i] = this.game.labelTexts[0][i];
            }
            if (i == 0) {
                if (this.game.weaponSlot == 1) {
                    if (n == 0) {
                        this.menuLines[i] = new StringBuffer().append(this.menuLines[i]).append(this.doneMark).toString();
                    } else {
                        ++this.unlockedCount;
                    }
                } else if (n == 0) {
                    this.menuLines[i] = new StringBuffer().append(this.menuLines[i]).append(this.game.itemCounts[0])
                            .append(this.game.labelTexts[3][i]).toString();
                }
            } else if (i <= 2) {
                if ((i == 1 && this.game.armorSlot > 0) || (i == 2 && this.game.armorSlot == 2)) {
                    if (n == 0) {
                        this.menuLines[i] = new StringBuffer().append(this.menuLines[i]).append(this.doneMark).toString();
                    } else {
                        ++this.unlockedCount;
                    }
                } else if (n == 0 && i <= this.game.armorSlot + 1) {
                    this.menuLines[i] = new StringBuffer().append(this.menuLines[i]).append(this.game.itemCounts[1])
                            .append(this.game.labelTexts[3][i]).toString();
                } else if (n == 0) {
                    this.menuLines[i] = new StringBuffer().append(this.menuLines[i]).append(0)
                            .append(this.game.labelTexts[3][i]).toString();
                }
            } else if (i <= 6) {
                // Tiered entries: with ringLevel r, entries up to r + 2 are done, entry r + 3
                // shows the live count and later entries show 0. With ringLevel 2, entries 3 and 4
                // are done, 5 shows itemCounts[2] and 6 shows 0. Entries 27 to 30 follow the same
                // rule with skillLevel, and entries 1 and 2 a similar one with armorSlot.
                if (i <= this.game.ringLevel + 2) {
                    if (n == 0) {
                        this.menuLines[i] = new StringBuffer().append(this.menuLines[i]).append(this.doneMark).toString();
                    } else {
                        ++this.unlockedCount;
                    }
                } else if (n == 0 && i <= this.game.ringLevel + 3) {
                    this.menuLines[i] = new StringBuffer().append(this.menuLines[i]).append(this.game.itemCounts[2])
                            .append(this.game.labelTexts[3][i]).toString();
                } else if (n == 0) {
                    this.menuLines[i] = new StringBuffer().append(this.menuLines[i]).append(0)
                            .append(this.game.labelTexts[3][i]).toString();
                }
            } else if (i <= 11) {
                // The offsets map entry 12 to itemCounts[11] and entries 13 to 16 to
                // itemCounts[17] to itemCounts[20].
                this.appendItemLine(i, 5, n);
            } else if (i == 12) {
                this.appendItemLine(i, -1, n);
            } else if (i <= 16) {
                this.appendItemLine(i, 4, n);
            } else if (i <= 18) {
                if ((this.game.hasSave > 0 && i == 17) || (this.game.hasSave >= 2 && i == 18)) {
                    if (n == 0) {
                        this.menuLines[i] = new StringBuffer().append(this.menuLines[i]).append(this.doneMark).toString();
                    } else {
                        ++this.unlockedCount;
                    }
                } else if (n == 0) {
                    this.menuLines[i] = new StringBuffer().append(this.menuLines[i]).append(0)
                            .append(this.game.labelTexts[3][i]).toString();
                }
            } else if (i <= 26) {
                // Entries 19 to 26 alternate: an odd i is done when equipment[(i-19)/2] > 0, an
                // even i when itemCounts[(i-20)/2+4] >= 150. So 19 reads equipment[0] and 20
                // reads itemCounts[4].
                if ((i % 2 == 1 && this.game.equipment[(i - 19) / 2] > 0)
                        || (i % 2 == 0 && this.game.itemCounts[(i - 20) / 2 + 4] >= 150)) {
                    if (n == 0) {
                        this.menuLines[i] = new StringBuffer().append(this.menuLines[i]).append(this.doneMark).toString();
                    } else {
                        ++this.unlockedCount;
                    }
                } else if (n == 0 && i % 2 == 0 && this.game.equipment[(i - 20) / 2] <= 0) {
                    this.menuLines[i] = new StringBuffer().append(this.menuLines[i]).append(0)
                            .append(this.game.labelTexts[3][i]).toString();
                } else if (n == 0) {
                    this.menuLines[i] = new StringBuffer().append(this.menuLines[i])
                            .append(this.game.itemCounts[(i - 19) / 2 + 4])
                            .append(this.game.labelTexts[3][i]).toString();
                }
            } else if (i <= 30) {
                if (i <= this.game.skillLevel + 26) {
                    if (n == 0) {
                        this.menuLines[i] = new StringBuffer().append(this.menuLines[i]).append(this.doneMark).toString();
                    } else {
                        ++this.unlockedCount;
                    }
                } else if (n == 0 && i <= this.game.skillLevel + 27) {
                    this.menuLines[i] = new StringBuffer().append(this.menuLines[i]).append(this.game.itemCounts[3])
                            .append(this.game.labelTexts[3][i]).toString();
                } else if (n == 0) {
                    this.menuLines[i] = new StringBuffer().append(this.menuLines[i]).append(0)
                            .append(this.game.labelTexts[3][i]).toString();
                }
            } else if (i == 31) {
                if (this.game.itemCounts[21] == 1) {
                    if (n == 0) {
                        this.menuLines[i] = new StringBuffer().append(this.menuLines[i]).append(this.doneMark).toString();
                    }
                    ++this.unlockedCount;
                } else if (n == 0) {
                    this.menuLines[i] = new StringBuffer().append(this.menuLines[i]).append(0)
                            .append(this.game.labelTexts[3][i]).toString();
                }
            }
        }
    }

    /**
     * Marks line n done when itemCounts[n + offset] is exactly 1. For example, entries 7 to 11 read
     * itemCounts[12] to itemCounts[16].
     */
    private void appendItemLine(final int n, final int offset, final int mode) {
        if (this.game.itemCounts[n + offset] == 1) {
            if (mode == 0) {
                this.menuLines[n] = new StringBuffer().append(this.menuLines[n]).append(this.doneMark).toString();
            } else {
                ++this.unlockedCount;
            }
        } else if (mode == 0) {
            this.menuLines[n] = new StringBuffer().append(this.menuLines[n]).append(0)
                    .append(this.game.labelTexts[3][n]).toString();
        }
    }

    /**
     * Fills the upgrade screen for the selected track. It sets selectedShop and, through
     * computeUpgradeCost, upgradeCost, so handleUpgradeInput depends on it having run for the
     * current selection. Slot icons for tracks not yet unlocked are cleared, matching the group
     * count set in onChoose.
     */
    public void updateUpgradePage() {
        if (this.game.weaponSlot == -1) {
            this.currentScreen.findChildByName("label43")
                    .setIconNormal(null);
            this.currentScreen.findChildByName("label45")
                    .setIconNormal(null);
        } else if (this.game.armorSlot == -1) {
            this.currentScreen.findChildByName("label45")
                    .setIconNormal(null);
        }
        this.selectedShop = this.currentScreen.selected;
        this.currentScreen.findChildByName("label19")
                .setText(Integer.toString(this.game.keyItems[this.selectedShop]));
        this.currentScreen.findChildByName("label21")
                .setText(Integer.toString(this.game.baseDamages[this.selectedShop]));
        if (this.game.keyItems[this.selectedShop] + 1 <= 99) {
            this.currentScreen.findChildByName("label20")
                    .setText(Integer.toString(this.game.keyItems[this.selectedShop] + 1));
            // Builds the damage after the next level: upgradeBase plus level + 1 steps of (level /
            // 10 + 1) times the track's increment. Track 0 at level 12 gives upgradeBase + 13 × 2
            // × 5 = upgradeBase + 130, and label22 shows that minus baseDamages.
            for (int i = 0; i <= this.game.keyItems[this.selectedShop] + 1; i++) {
                if (i == 0) {
                    this.totalCost = this.game.upgradeBase[this.selectedShop];
                } else {
                    this.totalCost += (this.game.keyItems[this.selectedShop] / 10 + 1) * this.levelIncrements[this.selectedShop];
                }
            }
            this.currentScreen.findChildByName("label22")
                    .setText(new StringBuffer().append("+").append(this.totalCost -
                            this.game.baseDamages[this.selectedShop]).toString());
            this.computeUpgradeCost();
            this.currentScreen.findChildByName("textbox0").setText(this.upgradeMessage);
        } else {
            // At level 99 the next-level fields are blank and computeUpgradeCost is not called, so
            // upgradeCost keeps its previous value; handleUpgradeInput shows the cap message at
            // that level.
            this.currentScreen.findChildByName("label20").setText("");
            this.currentScreen.findChildByName("label22").setText("");
            this.currentScreen.findChildByName("textbox0").setText("");
        }
        for (int i = 0; i < 3; i++) {
            this.currentScreen.findChildByName(this.detailLabelIds[0][i]).setIconNormal(this.game.itemImages[this.upgradeIndices[this.selectedShop][i]]);
            this.currentScreen.findChildByName(this.detailLabelIds[1][i]).setText(this.itemNames[this.upgradeIndices[this.selectedShop][i]]);
            this.currentScreen.findChildByName(this.detailLabelIds[2][i]).setText(Integer.toString(this.game.inventory[this.upgradeIndices[this.selectedShop][i]][1]));
            // Required amounts come from the same row, level / 10, that computeUpgradeCost
            // charges.
            if (this.game.keyItems[this.selectedShop] + 1 <= 99) {
                this.currentScreen.findChildByName(this.detailLabelIds[3][i])
                        .setText(Integer.toString(this.upgradeCosts[this.game.keyItems[this.selectedShop] / 10][i]));
            } else {
                this.currentScreen.findChildByName(this.detailLabelIds[3][i]).setText("");
            }
        }
        this.currentScreen.findChildByName("label46").setText(Integer.toString(this.game.gold));
    }

    /**
     * Rebuilds items in inventory order from every inventory row whose count is above zero. The
     * vector holds references to those row arrays, so later count changes show through. On the
     * sell and item screens it also blanks the row texts, the prices and the description before
     * the next updateShopList.
     */
    public void refreshItemList() {
        this.items = null;
        this.items = new Vector<int[]>();
        for (int i = 0; i < this.game.inventory.length; i++) {
            if (this.game.inventory[i][1] > 0) {
                this.items.addElement(this.game.inventory[i]);
            }
        }
        if (this.currentScreen != null && (this.game.screenState == 30 || this.game.screenState == 34)) {
            for (int i = 0; i < this.rowLabelIds[0].length; i++) {
                this.currentScreen.findChildByName(this.rowLabelIds[0][i]).setText("");
            }
            if (this.game.screenState == 30) {
                for (int i = 0; i < this.priceLabels.length; i++) {
                    this.currentScreen.findChildByName(this.priceLabels[i]).setText("");
                }
            }
            this.currentScreen.findChildByName("textbox0").setText("");
        }
    }

    /**
     * Shows item 9's count as two digit icons: the tens on label n, cleared below 10, and the ones
     * on label n + 1, so a count of 37 shows 3 and 7.
     */
    public void fillLabelPair(final UiComponent uiComponent, final int n) {
        if (this.game.inventory[9][1] / 10 == 0) {
            uiComponent.findChildByName(new StringBuffer().append("label").append(n).toString())
                    .setIconNormal(null);
        } else {
            uiComponent.findChildByName(new StringBuffer().append("label").append(n).toString())
                    .setIconNormal(this.game.number1Images[this.game.inventory[9][1] / 10]);
        }
        uiComponent.findChildByName(new StringBuffer().append("label").append(n + 1).toString())
                .setIconNormal(this.game.number1Images[this.game.inventory[9][1] % 10]);
    }
}
