import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The whole game: built by GameScreen, it owns the menu, the tables, the saves, the purchases, the
 * level loader, the stage scripts and the hero, and drives every screen by screenState once a
 * frame. flags is the shared int array that GameScreen draws from (setState).
 */
public final class GameState {
    private static Random random = new Random();
    // The keypad keys and the arrow keys that do the same in menus (-1 to -5 are the arrows and fire).
    private static final int[] UP = {50, -1};
    private static final int[] DOWN = {56, -2};
    private static final int[] LEFT = {52, -3};
    private static final int[] RIGHT = {54, -4};
    private static final int[] FIRE = {53, -5};
    private static final String[] TITLE_ENTRIES = {"新游戏", "继续游戏", "帮助", "关于", "音乐", "退出"};

    Screen screen;
    GameMenu menu;
    SaveManager saveManager;
    StageTable stageTable;
    SmsPurchase smsPurchase;
    LevelLoader levelLoader;
    Stage stage;
    Player2 player;

    /**
     * [0] step of the current loading or map entry, [1] list cursor, [32] backdrop row, [41] to
     * [44] fade and text paging, [45] and [46] dialog and prompt timers, [47] shake index.
     */
    int[] flags = new int[70];
    int screenState;
    int prevScreenId;

    // Keys, as GameScreen records them.
    boolean inputEnabled;
    boolean keyChanged;
    boolean keyHeld;
    boolean keyLatched;
    int keyCode;
    int prevKeyCode;
    int actionCode;
    boolean blockInput;
    boolean skipArmed;
    boolean skipLocked;
    boolean skipRequested;

    // Saved game.
    int hasSave;
    int saveSlot;
    int saveRequest;
    int saveIndex;
    int progress;
    int coins;
    int chapter;
    int totalCost;
    int difficulty;
    int energy;
    int maxEnergy;
    int gold;
    int highScore;
    int lowScore;
    int mapMode;
    int mapPage;
    int stageIndex;
    int[][] inventory = new int[25][2];
    int[] keyItems = new int[3];
    int[] equipment = new int[11];
    int smsPos;
    int smsCount;
    int smsTimer;

    // Hero stats, upgrades and achievements.
    int maxHealth;
    int playerHealth;
    int lifeCount;
    int slotKind;
    int slotLow;
    int slotHigh;
    int extraCounter;
    int[] upgradeBase = {20, 15, 40};
    int weaponSlot = -1;
    int armorSlot = -1;
    int ringLevel;
    int skillLevel;
    int[] itemCounts = new int[32];
    int[] skillLevels = new int[32];
    int primarySkill;
    int secondarySkill;
    String[][] labelTexts;

    // Menus, dialogs and prompts.
    int returnMapIndex = 40;
    int mapDirection;
    int cutsceneId;
    int tutorialStep;
    int shopFlag;
    int menuAction;
    int menuBusy;
    int quantity;
    int dialogState;
    int fightResult;
    int fightMode;
    int fightWindow;
    int confirmKind;
    int confirmValue;
    int rowsShown;
    int pageIndex;
    int fontSize;
    int layoutMode;
    int scrollX;
    boolean dialogOpen;
    boolean dialogDone;
    boolean fullDialog;
    boolean suppressDialog;
    boolean pendingPrompt;
    boolean pendingBuy;
    boolean pendingReset;
    boolean purchasePending;
    boolean purchaseOverlay;
    boolean isFight;
    boolean storyFlag;
    boolean inMenuFlag;
    boolean transitionActive;
    boolean endingFlag;
    boolean bannerActive;
    boolean adsEnabled;
    boolean smsEnabled;
    boolean bonusReady;
    boolean hitReady;
    String confirmText;
    String[] messageLines;
    String[] helpMessages;
    String[] helpData;
    String[] pageLines;
    String[][] pageTexts;
    int[][] pageRanges;
    int[] bannerImages;

    // Images.
    Image titleImage;
    Image signImage;
    Image screenImage;
    Image effectImage;
    Image glowImage;
    Image glowImage2;
    Image baoImage;
    Image teacherImage;
    Image spriteSheet;
    Image spriteSheet2;
    Image[] effectImages;
    Image[] itemImages;
    Image[] numberImages;
    Image[] smallNumberImages;
    Image[] headImages;
    Image[] smallMapImages;
    Image[] wzImages;
    Image[] jmImages;
    Image[] number1Images;
    Image[] miscImages;
    Image[] npcImages;
    Image[] addImages;
    Image[] sceneryImages;
    Image[] birdImages;
    Image[] bombImages;
    Image[] smokeImages;
    Image[] bgImages;
    Image[] fgImages;
    Image[] propImages;
    Image[] enemyFrames;
    Image[] enemyMasks;
    Image[] enemyShadows;
    Image[] sprites;
    Image[] roleImages = new Image[38];
    Image[][] tileImages;

    // Level data and loading.
    int level;
    int stageMode;
    int stageKind;
    int stageCounter;
    int stageTimer;
    int stepCount;
    int startPhase;
    int specialMode;
    int specialState;
    int challengeLevel;
    int challengeFlag;
    int entrySide;
    int nodeStatus;
    int nextScene = -1;
    int nextState;
    int pendingEvent = -1;
    int trend;
    int tileSize = 16;
    int unit = 16;
    int mapCols;
    int mapRows;
    int mapWidth;
    int cameraX;
    int cameraY;
    int viewX;
    int viewY;
    int scrollDistance;
    int ambientMode;
    int weatherDensity;
    int particleLimit;
    int baseY;
    int zoneMin;
    int zoneMax;
    int type6CellCount;
    int type8CellCount;
    int slotCount;
    int hitCount;
    int hitRectCount;
    int killCount;
    int tickCount;
    int bonusCount;
    int bonusTimer;
    int bonusStep;
    int flashTicks;
    int scrollTicks;
    int idleTicks;
    int startX;
    int targetIndex;
    int bossMaxHp;
    int enemyCount;
    int bulletCount;
    int backdropMode;
    boolean stageStarted;
    boolean spawnEnabled;
    boolean busy;
    boolean fadeOut;
    boolean inputLocked;
    boolean autoScroll;
    boolean cameraLocked;
    boolean cameraCatchUp;
    boolean shaking;
    boolean bossStage;
    boolean levelCleared;
    boolean gameOver;
    boolean playerDead;
    boolean bossAppeared;
    boolean bossDefeated;
    boolean dialogShowing;
    boolean pausedByMenu;
    boolean tutorialShowing;
    boolean itemPicked;
    boolean doorOpened;
    boolean screenFlash;
    boolean slowMotion;
    boolean invincible;
    boolean warningShown;
    boolean timeUp;
    boolean cutscenePlaying;
    boolean skillActive;
    boolean comboActive;
    boolean rageMode;
    boolean hurtFlash;
    boolean exitReached;
    boolean rewardShown;
    boolean resultShown;
    short[] levelTypes;
    short[][] levelRoles;
    short[] backTileCounts;
    short[] frontTileCounts;
    short[] backTileWidths;
    short[] backTileHeights;
    short[] cellImageIds;
    short[] cellImageOffsets;
    short[] cellParams;
    short[] cellWidths;
    short[] cellHeights;
    short[] cellOffsets;
    short[][][] statTables;
    /**
     * Track of each level: n plays /n.mid, and 5 the title tune /0.mid; boss stages below 40 play
     * /5.mid.
     */
    short[] stageMusic = {
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
            3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4,
            5, 5, 5, 5, 5, 5, 5, 5, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
            3, 3, 3, 3, 3, 3, 3};
    short[] shakeOffsets = {4, -4, 3, -3, 2, -2};
    short[] levelIndices;
    short[][][] spriteLayouts;
    short[][][] spriteRects;
    short[][][] effectLayouts;
    short[][] itemSlots;
    short[][] skillSlots;
    short[] type6Cells;
    short[] type8Cells;
    short[][] tileMap;
    int[][] mapObjects;
    int[] keyFlags = new int[16];
    int[] eventFlags = new int[32];
    int[] slotTimers = new int[8];
    Player2[] slotObjects = new Player2[8];
    int[] stageStats;
    GridCell[] gridCells;
    Player2[] enemies;
    Player2[] npcs;
    Player2[] backup;
    Player2 currentSpot;
    Bounds[] bullets;
    Bounds[] hitRects;
    Particle[] particles;
    Particle[] weatherParticles;
    Particle[] effects;

    // Bodies: role tables by role id (kind + 2 for enemies, 0 for the hero).
    short[][][][] roleAnims = new short[38][][][];
    short[][][] roleClickBoxes = new short[38][][];
    short[][][] attackBoxes = new short[30][][];
    short[][][] hurtBoxes = new short[30][][];
    short[][][] suiAnim;
    short[][][][] bombAnim;
    short[][][] bombAttackAnim;
    short[][] birdAnim;
    short[][][][] effectOffsets;
    short[][][] animFrames = new short[38][][];
    short[][] spriteTable;
    short[][] stepTable;
    short[][] waitRanges;
    short[][] effectFrames;
    short[] widths;
    short[] heights;
    short[] attackFlags;
    short[] attackReach;
    short[] attackType;
    short[] chaseRange;
    short[] lockedTurn;
    short[] pushFlag;
    short[] resetFlag;
    short[] rideFlags;
    short[] riseFlags;
    short[] sightRange;
    int[] baseDamages = new int[3];
    int[] comboFrames = {1, 2, 0, 0, 0, 0, 0, 0};
    // The hero's vertical speed, jumps taken since it left the ground, and the side a jump carries it.
    int heroSpeed;
    int heroJumps;
    int heroDirection;
    // Frames left of the hero's swing, and of its safety after a hit.
    int heroAttack;
    int heroHurt;
    // Frames 8 has been held, and frames left of the special skill.
    int heroCharge;
    int heroSkill;
    // Dialogue rows of the scripts (row script * 8 + part), and the hint on show: tip, head, frames.
    String[][] scripts;
    int hintTip;
    int hintHead;
    int hintTimer;
    int playerWidth;
    int playerHeight;
    int hitBoxOffsetR;
    int groundTile;
    int solidTile;
    int scanY;
    int mode;
    int enemyIndex;
    int attackMode;
    int animBase;
    int animFlag;
    int mirrorMode;
    int mirrorX;
    int spriteId;
    int spriteIndex;
    int spriteFlip;
    int spriteFlag;
    int spriteAlpha;
    int spriteX;
    int spriteY;
    int spriteW;
    int spriteH;
    int atkBoxLeft;
    int atkBoxRight;
    int atkBoxTop;
    int atkBoxBottom;
    int atkBoxState;
    int hurtBoxLeft;
    int hurtBoxRight;
    int hurtBoxState;
    int hitBoxLeft;
    int hitBoxRight;
    int hitFlag;
    int criticalHit;
    int damage;
    int totalDamage;
    int bonusDamage;
    int comboLevel;
    boolean holding;
    boolean lockedAnim;
    boolean frozen;
    boolean playing;
    boolean fromAttack;

    public GameState(GameScreen screen) throws IOException {
        this.screen = screen;
        screen.setState(this.flags);
        for (int i = 0; i < this.inventory.length; ++i) {
            this.inventory[i][0] = i;
        }
        this.menu = new GameMenu(this);
        this.saveManager = new SaveManager(this);
        this.saveManager.loadSettings();
        this.stageTable = new StageTable(this);
        this.smsPurchase = new SmsPurchase(this);
        this.saveManager.loadExtra();
        this.levelLoader = new LevelLoader(this);
        this.stage = new Stage(this);
        this.player = new Player2(this, 0);
        this.loadTables();
        this.resetStats();
        this.inputEnabled = true;
    }

    /**
     * The level tables: every level of type 1 with no roles but those of level 2, the intro and the
     * finale (kind 0) and the villages' villagers (kinds 28 and up), the world
     * map's nodes in mapLabels order, blank per-kind rules, and the hero's own boxes, which
     * releaseLevel keeps in role slot 0.
     */
    private void loadTables() throws IOException {
        // Levels 11 to 20 have falling petals (type 2), 21 to 30 rising lights (type 3).
        this.levelTypes = new short[66];
        java.util.Arrays.fill(this.levelTypes, (short) 1);
        java.util.Arrays.fill(this.levelTypes, 10, 20, (short) 2);
        java.util.Arrays.fill(this.levelTypes, 20, 30, (short) 3);
        this.levelRoles = new short[66][0];
        this.levelRoles[1] = new short[] {0};
        this.levelRoles[64] = new short[] {0};
        this.levelRoles[65] = new short[] {0};
        // Boss levels (LevelLoader.bossLevels) and the teaching levels have enemies of kind 0;
        // the bosses of levels 21 and 31 and the story levels 62 to 64 the kinds their scripts
        // (Stage) wait for.
        short[] bosses = {1, 5, 10, 15, 20, 24, 30, 35, 38, 39};
        for (int i = 0; i < bosses.length; ++i) {
            this.levelRoles[bosses[i]] = new short[] {0};
        }
        for (int i = 49; i <= 63; ++i) {
            this.levelRoles[i] = new short[] {0};
        }
        this.levelRoles[20] = new short[] {24};
        this.levelRoles[30] = new short[] {22};
        this.levelRoles[61] = new short[] {0, 22};
        this.levelRoles[62] = new short[] {0, 24};
        this.levelRoles[63] = new short[] {0, 18};
        for (int i = 40; i <= 46; ++i) {
            this.levelRoles[i] = new short[] {28, 29, 30, 31, 35};
        }
        this.backTileCounts = new short[] {1, 1, 1, 1, 1};
        this.frontTileCounts = new short[] {1, 1, 1, 1, 1};
        this.cellImageIds = new short[10];
        this.cellParams = new short[10];
        this.cellImageOffsets = new short[] {16};
        this.cellWidths = new short[] {16};
        this.cellHeights = new short[] {16};
        this.cellOffsets = new short[] {0};
        this.statTables = new short[][][] {{{10}, {12}, {15}, {12}, {13}, {14}, {1}, {1}}, {new short[30], new short[30]}};
        short[] nodes = {1, 2, 3, 41, 4, 5, 6, 7, 8, 42, 9, 10, 11, 12, 13, 43, 14, 15, 16, 17, 18, 44, 19, 20, 21, 22, 23,
            45, 24, 25, 26, 27, 28, 46, 29, 30, 31, 32, 33, 47, 34, 35, 36, 37, 38, 39};
        this.menu.mapNodes = new short[nodes.length][];
        for (int i = 0; i < nodes.length; ++i) {
            short x = (short) (20 + i % 10 * 28);
            short y = (short) (70 + i / 10 * 36);
            this.menu.mapNodes[i] = new short[] {nodes[i], x, y, 0, x, y};
        }
        this.spriteLayouts = new short[][][] {{}};
        this.playerWidth = 32;
        this.playerHeight = 48;
        this.attackFlags = new short[30];
        this.attackReach = new short[30];
        this.attackType = new short[30];
        this.chaseRange = new short[30];
        java.util.Arrays.fill(this.chaseRange, (short) 24);
        this.bullets = new Bounds[] {new Bounds()};
        this.effectImages = new Image[12];
        this.jmImages = new Image[30];
        this.number1Images = new Image[10];
        this.levelLoader.loadImageSet(this.jmImages, "/jm");
        this.levelLoader.loadImageSet(this.number1Images, "/number1");
        this.levelLoader.loadImageSet(this.effectImages, "/effect");
        this.lockedTurn = new short[30];
        this.pushFlag = new short[30];
        this.resetFlag = new short[30];
        this.rideFlags = new short[30];
        this.riseFlags = new short[30];
        this.sightRange = new short[30];
        this.waitRanges = new short[30][2];
        this.effectFrames = new short[30][2];
        this.stepTable = new short[38][0];
        this.widths = new short[38];
        this.heights = new short[38];
        this.pageTexts = TableReader.parseStrings("/rwjx/npc.txt");
        this.scripts = TableReader.parseStrings("/rwjx/script.txt");
        this.stageTable.levelFlags = this.stageTable.jl_tables[0];
        this.currentSpot = this.player;
        this.labelTexts = TableReader.parseStrings("/rwjx/chengjiu.txt");
        this.roleClickBoxes[0] = new TableReader(getClass().getResourceAsStream("/rwclick0.txt")).readShortArray2();
        this.attackBoxes[0] = new TableReader(getClass().getResourceAsStream("/attack0.txt")).readShortArray2();
        this.hurtBoxes[0] = new TableReader(getClass().getResourceAsStream("/isattack0.txt")).readShortArray2();
    }

    /**
     * Counts a[index] up by one a call and reports true on the call that reaches limit, which
     * also restarts the count at 0.
     */
    public static boolean tickCounter(int[] a, int index, int limit) {
        ++a[index];
        if (a[index] >= limit) {
            a[index] = 0;
            return true;
        }
        return false;
    }

    /**
     * A number in 0 .. bound - 1.
     */
    public final int randomOffset(int bound) {
        return (random.nextInt() & 2147483647) % bound;
    }

    public final void setScreen(int id) {
        this.setScreen(id, 0);
    }

    /**
     * Switches to screen id with its step counter flags[0] at step.
     */
    public final void setScreen(int id, int step) {
        this.screenState = id;
        this.flags[0] = step;
        this.actionCode = 0;
    }

    public final void closeDialog(int id) {
        this.setScreen(id);
    }

    /**
     * Takes the key pressed since the last frame as actionCode, then runs the current screen.
     */
    public final void updateState() throws IOException {
        if (this.keyChanged) {
            this.keyChanged = false;
            this.actionCode = this.keyCode;
        }
        this.menu.updateTimers();
        this.menu.handleAction();
        switch (this.screenState) {
            case 0:
                // The music prompt: the left soft key turns music on, the right one off.
                if (this.actionCode == -6 || this.actionCode == -7) {
                    this.screen.setVolume(this.actionCode == -6 ? 100 : 0);
                    this.setScreen(1);
                }
                break;
            case 1:
                if (this.titleImage == null) {
                    this.titleImage = Image.createImage("/title.png");
                }
                this.menu.currentScreen = null;
                this.flags[1] = 0;
                this.screen.playTitleMusic();
                this.setScreen(4);
                break;
            case 2:
                if (this.flags[0] == 0 && this.nextScene >= 0) {
                    // A quest row's scene (StageTable.checkLevelEntry) is the level loaded.
                    this.level = this.nextScene;
                    this.nextScene = -1;
                }
                if (this.flags[0] == 0 && this.level >= 3 && this.level < 40) {
                    // The full game: past the first levels, play goes on only once it is bought.
                    this.smsPurchase.resetTimer();
                    if (this.smsPurchase.timerExpired == 1) {
                        this.smsPurchase.timerExpired = 0;
                        this.smsPurchase.selectOption(0);
                        break;
                    }
                }
                // One loading step a frame; the last one starts play on screen 13.
                this.levelLoader.loadLevel();
                if (this.screenState == 13) {
                    this.startPlay();
                    this.screen.playStageMusic();
                    // Leaving the game from now on writes it to slot 1 (GameMIDlet.destroyApp).
                    this.saveRequest = 1;
                }
                break;
            case 4:
                this.updateTitle();
                break;
            case 5:
                // Left and right change the volume in tens, as the bar shows it.
                if (this.pressed(LEFT)) {
                    this.menu.progressValue = Math.max(0, this.menu.progressValue - 10);
                    this.screen.setVolume(this.menu.progressValue);
                } else if (this.pressed(RIGHT)) {
                    this.menu.progressValue = Math.min(100, this.menu.progressValue + 10);
                    this.screen.setVolume(this.menu.progressValue);
                }
                this.menu.updateProgressBar();
                this.sendKey();
                break;
            case 6:
            case 7:
                this.menu.clearHelpText();
                String[] lines = this.screenState == 6 ? this.menu.helpLines : this.menu.aboutLines;
                if (this.pressed(UP)) {
                    this.screen.scrollUp();
                } else if (this.pressed(DOWN)) {
                    this.screen.scrollDown(lines);
                } else {
                    this.sendKey();
                }
                break;
            case 13:
                this.updatePlay();
                break;
            case 14:
                this.menu.updateTextBox();
                this.sendKey();
                break;
            case 26:
            case 32:
            case 33:
            case 39:
                if (this.screenState == 39) {
                    this.menu.updateSellPage();
                } else if (this.screenState != 26 && this.menu.currentScreen == null) {
                    // Back from a list that leaves no layout: the shop's own again.
                    this.menu.openScreen(this.screenState == 32 ? "buysell2.uid" : "buysell.uid");
                }
                this.sendKey();
                break;
            case 27:
                this.menu.updateUpgradePage();
                if (this.pressed(FIRE) || this.actionCode == -6 || this.actionCode == -7) {
                    this.menu.pendingAction = this.actionCode == -7 ? 64 : 16;
                    this.menu.handleUpgradeInput();
                } else {
                    this.sendKey();
                }
                break;
            case 28:
            case 29:
                if (this.pendingPrompt) {
                    this.updateQuantity();
                } else {
                    this.sendKey();
                }
                this.menu.updateShopPage();
                break;
            case 30:
            case 34:
            case 37:
                this.updateList();
                break;
            case 17:
                this.menu.updateMapState();
                break;
            case 25:
                this.updateMap();
                break;
            case 35:
                // The SMS offer: the menu reads 2 and 8 from actionCode itself.
                if (this.actionCode == -6) {
                    this.menu.onChoose("LSOFT");
                } else if (this.actionCode == -7) {
                    this.menu.onChoose("RSOFT");
                } else if (this.actionCode == 50 || this.actionCode == 56) {
                    this.menu.onChoose("");
                }
                break;
            case 36:
                if (!this.pendingPrompt && this.actionCode == -7) {
                    this.menu.currentScreen = null;
                    this.setScreen(1);
                } else if (!this.pendingPrompt) {
                    this.menu.updateSaveSlots();
                    this.sendKey();
                } else if (this.actionCode == -6 && this.flags[45] >= 3) {
                    // Yes to a new difficulty: the saved hero goes on from the saved level.
                    this.menu.cancelPending();
                    this.difficulty = this.menu.selectedDifficulty;
                    this.level = this.progress;
                    this.menu.currentScreen = null;
                    this.setScreen(2);
                } else if (this.actionCode == -7) {
                    this.menu.cancelPending();
                }
                break;
            case 777:
                // The system pause: the right soft key returns to the screen it interrupted.
                if (this.actionCode == -7) {
                    this.screenState = this.prevScreenId;
                }
                break;
            default:
                break;
        }
        this.actionCode = 0;
    }

    /** Whether this frame's key is the keypad key or the arrow key of a pair. */
    private boolean pressed(int[] pair) {
        return this.actionCode == pair[0] || this.actionCode == pair[1];
    }

    /**
     * Hands the key to the layout on screen in the widgets' codes (1 up, 2 down, 4 left, 8 right,
     * 16 fire, 32 and 64 the soft keys), or the soft keys straight to the menu when no layout is
     * shown.
     */
    private void sendKey() throws IOException {
        int code = 0;
        if (this.pressed(UP)) {
            code = 1;
        } else if (this.pressed(DOWN)) {
            code = 2;
        } else if (this.pressed(LEFT)) {
            code = 4;
        } else if (this.pressed(RIGHT)) {
            code = 8;
        } else if (this.pressed(FIRE)) {
            code = 16;
        } else if (this.actionCode == -6) {
            code = 32;
        } else if (this.actionCode == -7) {
            code = 64;
        }
        if (code == 0) {
            return;
        }
        UiComponent layout = this.screenState == 26 ? this.menu.listScreen : this.menu.currentScreen;
        if (layout != null) {
            layout.onKeyPressed(code);
        } else if (code == 32) {
            this.menu.onChoose("LSOFT");
        } else if (code == 64) {
            this.menu.onChoose("RSOFT");
        }
    }

    /**
     * The title menu: 2 and 8 move the cursor flags[1], 5 or the left soft key chooses. Continue
     * is offered only when the store holds a game saved in a level (saveSlot 1).
     */
    private void updateTitle() throws IOException {
        if (this.pressed(UP) || this.pressed(DOWN)) {
            int step = this.pressed(UP) ? TITLE_ENTRIES.length - 1 : 1;
            do {
                this.flags[1] = (this.flags[1] + step) % TITLE_ENTRIES.length;
            } while (this.flags[1] == 1 && this.saveSlot != 1);
        } else if (this.pressed(FIRE) || this.actionCode == -6) {
            switch (this.flags[1]) {
                case 0:
                    this.saveManager.startNewGame(0);
                    this.saveIndex = 0;
                    this.openDifficulty();
                    break;
                case 1:
                    if (this.saveSlot == 1) {
                        this.saveManager.loadGame();
                        this.saveIndex = 1;
                        this.openDifficulty();
                    }
                    break;
                case 2:
                    this.openList(6, "help.uid");
                    break;
                case 3:
                    this.openList(7, null);
                    break;
                case 4:
                    this.menu.progressValue = this.screen.getVolume();
                    this.openList(5, "sound.uid");
                    break;
                default:
                    this.screen.quit();
                    break;
            }
        }
    }

    /**
     * The quantity prompt of a purchase: 4 and 6 change it within what copper and the stack of 99
     * allow, the left soft key buys, the right one cancels.
     */
    private void updateQuantity() {
        int item = this.menu.pendingItemId;
        int price = this.menu.itemPrices[item];
        int most = Math.min(99 - this.inventory[item][1], this.gold / price);
        if (this.pressed(LEFT)) {
            this.quantity = Math.max(1, this.quantity - 1);
        } else if (this.pressed(RIGHT)) {
            this.quantity = Math.min(most, this.quantity + 1);
        } else if (this.actionCode == -6 && this.flags[45] >= 3) {
            this.gold -= price * this.quantity;
            this.inventory[item][1] += this.quantity;
            this.menu.cancelPending();
        } else if (this.actionCode == -7) {
            this.menu.cancelPending();
        }
    }

    /**
     * The owned items (34), the sell list (30) and the achievements (37): 2 and 8 move the cursor
     * flags[1]; on the sell list 5 sells one of the marked item for a tenth of its price, among the
     * owned items it uses a pill.
     */
    private void updateList() throws IOException {
        if (this.pressed(UP) || this.pressed(DOWN)) {
            this.menu.scrollList(this.screenState == 37 ? 2 : 1);
        } else if (this.screenState == 30 && (this.pressed(FIRE))
                && this.inventory[this.menu.selectedItemId][1] > 0 && !this.menu.items.isEmpty()) {
            this.gold += this.menu.itemPrices[this.menu.selectedItemId] / 10;
            --this.inventory[this.menu.selectedItemId][1];
            this.menu.refreshItemList();
        } else if (this.screenState == 34 && this.pressed(FIRE) && this.flags[1] < this.menu.items.size()) {
            this.usePill(((int[]) this.menu.items.elementAt(this.flags[1]))[0]);
            this.menu.refreshItemList();
        } else if (this.actionCode == -7) {
            this.menu.onChoose("RSOFT");
            return;
        }
        if (this.screenState == 37) {
            this.menu.updateAchievementPage();
        } else if (this.screenState == 30) {
            this.menu.updateShopPage();
        } else {
            this.menu.updateShopList();
        }
    }

    /**
     * A pill (增血丸 … 超增技丸, items 11 to 22, four a tier) raises 血, 力, 防 or 技 by its tier, 1
     * to 3, up to the cap that 上限 names: 99, or 9999 (coins) once bought.
     */
    private void usePill(int item) {
        if (item < 11 || item > 22) {
            return;
        }
        --this.inventory[item][1];
        int cap = Math.max(99, this.coins);
        int rise = (item - 11) / 4 + 1;
        switch ((item - 11) % 4) {
            case 0:
                this.maxHealth = raised(this.maxHealth, rise, cap);
                break;
            case 1:
                this.playerHealth = raised(this.playerHealth, rise, cap);
                break;
            case 2:
                this.highScore = raised(this.highScore, rise, cap);
                break;
            default:
                this.lowScore = raised(this.lowScore, rise, cap);
                break;
        }
    }

    /** A stat risen by rise, up to cap, and never lowered when it already stands past it. */
    private static int raised(int stat, int rise, int cap) {
        return Math.max(stat, Math.min(cap, stat + rise));
    }

    /**
     * 5 beside a villager opens its talk panel (pageTexts row of its type); 5 pages it, and when
     * it closes the villager's action runs (handleAction: map, heal, shop, teleport or
     * achievements).
     */
    private boolean talk() {
        if (this.transitionActive) {
            if (this.actionCode == 53 && this.flags[41] == 6) {
                this.screen.advanceText();
            }
            return true;
        }
        if (this.actionCode != 53 || this.npcs == null) {
            return false;
        }
        for (int i = 0; i < this.npcs.length; ++i) {
            Player2 npc = this.npcs[i];
            if (npc.visible == 1 && Math.abs(npc.y - this.player.y) < this.playerWidth && Math.abs(npc.width - this.player.width) < this.tileSize) {
                this.reportQuest(npc);
                this.flags[42] = npc.itemIds[0];
                this.flags[43] = 0;
                this.flags[44] = 0;
                this.menuAction = npc.itemIds[0];
                this.menuBusy = 0;
                this.transitionActive = true;
                return true;
            }
        }
        return false;
    }

    /**
     * A villager marked for turning in (spot state 2) takes the quest rows in state 3 that name it
     * (column 4): they are done (4), and the next row becomes the current one.
     */
    private void reportQuest(Player2 npc) {
        short[][] rows = this.stageTable.level_data_tables;
        for (int i = 0; npc.state == 2 && i < rows.length; ++i) {
            if (rows[i][1] == 3 && rows[i][4] == npc.itemIds[0]) {
                rows[i][1] = 4;
                this.stageTable.cur_level = i + 1;
            }
        }
    }

    /** The difficulty menu of a new or continued game, which keeps a bought 上限 (coins 9999). */
    private void openDifficulty() {
        this.saveManager.loadExtra();
        this.screenState = 36;
        this.menu.openScreen("nandu.uid");
    }

    private void openList(int id, String layout) {
        this.screenState = id;
        this.inMenuFlag = false;
        this.screen.resetListOffset();
        this.menu.currentScreen = null;
        if (layout != null) {
            this.menu.openScreen(layout);
        }
    }

    public final void renderScreen(Graphics g) {
        switch (this.screenState) {
            case 0:
                this.screen.drawMusicPrompt();
                break;
            case 1:
            case 4:
                this.screen.drawScreen();
                for (int i = 0, row = 0; i < TITLE_ENTRIES.length; ++i) {
                    if (i != 1 || this.saveSlot == 1) {
                        this.screen.drawColoredText(i == this.flags[1] ? 16776960 : 16777215, TITLE_ENTRIES[i], 160, 130 + row++ * 18, 17);
                    }
                }
                break;
            case 2:
                this.screen.clearScreen(0);
                this.menu.loadingScreen.paint(g, 0, 0);
                break;
            case 777:
                this.screen.drawPauseScreen();
                break;
            case 3:
                // The ending: clearText scrolls up and leads back to the title.
                this.screen.clearScreen(0);
                this.screen.scrollStory(1);
                break;
            case 35:
                this.screen.clearScreen(0);
                if (this.menu.smsScreen != null) {
                    this.menu.smsScreen.paint(g, 0, 0);
                }
                this.screen.drawPopup(this.confirmKind);
                break;
            default:
                this.screen.clearScreen(0);
                if (this.screenState == 26) {
                    this.menu.listScreen.paint(g, 0, 0);
                } else if (this.menu.currentScreen != null) {
                    this.menu.currentScreen.paint(g, 0, 0);
                }
                if (this.screenState == 25) {
                    // The map: reached nodes, the others dimmed, and the cursor above the current one.
                    for (int i = 0; i < this.menu.mapNodes.length; ++i) {
                        this.screen.fillRect(i <= this.menu.visitedMax ? 16776960 : 8421504, this.menu.mapNodes[i][1] - 3, this.menu.mapNodes[i][2] - 3, 6, 6);
                    }
                    short[] node = this.menu.mapNodes[this.menu.currentNode];
                    this.screen.fillRect(16711680, node[1] - 3, node[2] - 13, 6, 6);
                }
                if (this.screenState == 6) {
                    this.screen.drawList(this.menu.helpLines);
                } else if (this.screenState == 7) {
                    this.screen.drawList(this.menu.aboutLines);
                }
                break;
        }
        this.drawOverlays();
    }

    /** A confirm prompt and an open message over any screen. */
    private void drawOverlays() {
        if (this.pendingPrompt && this.screenState != 35) {
            this.screen.drawPopup(this.confirmKind);
        }
        if (this.dialogOpen && this.messageLines != null) {
            this.rowsShown = this.messageLines.length;
            this.screen.drawDialogBox(this.messageLines, 0, 1);
        }
    }

    /**
     * Once a level is built: the animation tables of its roles, the hero's box, and the camera.
     */
    private void startPlay() throws IOException {
        for (int i = 0; i < this.roleAnims.length; ++i) {
            this.animFrames[i] = this.roleAnims[i] == null ? null : this.roleAnims[i][0];
        }
        if (this.level >= 40 && this.level <= 46) {
            this.returnMapIndex = this.level;
        }
        if (this.npcs == null) {
            // The quest markers (StageTable's spots) are the villagers, and a level may have none.
            this.npcs = new Player2[0];
        }
        // The teaching stages that show the darts' tips (tips 1, 5 to 7: stages 2 and 6 to 8) hand
        // over the darts, and those of the bombs (tips 8 to 11: stages 9 to 12) the bombs.
        if (this.stage.stage == 2 || this.stage.stage >= 6 && this.stage.stage <= 8) {
            this.equipment[0] = 1;
        } else if (this.stage.stage >= 9 && this.stage.stage <= 12) {
            this.equipment[1] = 1;
        }
        // The 武器 page's darts and bombs rows open with the darts and bombs, handed over or saved.
        this.weaponSlot = this.equipment[0] > 0 ? 0 : -1;
        this.armorSlot = this.equipment[1] > 0 ? 0 : -1;
        this.stageTable.checkLevelEntry();
        this.heroSpeed = 0;
        this.heroJumps = 0;
        this.player.riseState = 2;
        this.placeHero();
        this.levelLoader.updateCamera();
    }

    private void placeHero() {
        this.player.left = this.player.y;
        this.player.right = this.player.y + this.playerWidth;
        this.player.top = this.player.width - this.playerHeight;
        this.player.bottom = this.player.width;
    }

    /**
     * Play: the left soft key opens the pause menu (or says yes to a prompt), the right one says
     * no; the intro scrolls its story (5 skips it) and then starts the first level.
     */
    private void updatePlay() throws IOException {
        if (this.pendingBuy) {
            // Dead: the left soft key revives (handleFightStart), the right one offers the paid
            // revival in place (SMS type 4); refused too (endingFlag), the game ends.
            if (this.endingFlag) {
                this.endingFlag = false;
                this.pendingBuy = false;
                this.saveRequest = 0;
                this.setScreen(1, 2);
            } else if (this.actionCode == -7) {
                this.menu.cancelPending();
                this.smsPurchase.selectOption(4);
            } else if (this.actionCode == -6) {
                this.menu.handleFightStart();
            } else if (this.player.health > 0) {
                // Revived in place by the payment.
                this.pendingBuy = false;
            } else if (!this.pendingPrompt) {
                // Back from the copper offer without enough: the revival prompt again.
                this.menu.showConfirm("是否复活", 0, 0);
            }
            return;
        }
        if (this.actionCode == -6) {
            this.menu.handleFightStart();
            return;
        }
        if (this.actionCode == -7 && this.pendingPrompt) {
            this.menu.cancelPending();
            return;
        }
        if (this.level == 64 && this.stage.stage == 0) {
            if (this.stage.flags[0] == 0 || this.actionCode == 53) {
                this.level = 0;
                this.entrySide = 1;
                this.setScreen(2);
            }
            return;
        }
        if (this.fullDialog) {
            // A script's dialogue: 0 (or a released jump key) goes on to the end of it.
            if (this.actionCode == 48 || this.skipRequested) {
                this.skipRequested = false;
                this.closeScript();
            }
            return;
        }
        if (this.fadeOut) {
            if (--this.flags[33] <= 0) {
                this.fadeOut = false;
                this.inputLocked = false;
                this.afterFade();
            }
            return;
        }
        this.runStage();
        this.stageTable.updateLevelStates();
        if (this.hintTimer > 0) {
            --this.hintTimer;
        }
        if (this.inputLocked && !this.fadeOut) {
            // A boss script is over (Stage.updateStage): with no enemy left (nextState 0) the map
            // opens the way on, else it leads back.
            this.mapDirection = this.nextState == 0 ? 1 : 0;
            this.returnToMap();
            return;
        }
        if (this.inputLocked) {
            return;
        }
        if (this.actionCode == 48 && this.stage.stage > 0 && this.stage.stage < 13) {
            // 0 skips a teaching stage.
            this.mapDirection = 1;
            this.returnToMap();
            return;
        }
        if (this.actionCode == -7) {
            // The status menu.
            this.screenState = 26;
            return;
        }
        if (this.talk()) {
            return;
        }
        if (this.player.y < 10000) {
            // A stage takes a body off the field by sending it to 10000.
            this.updateHero();
        }
        this.updateCombat();
        this.updateCells();
        this.updateWeather();
        // Energy comes back by itself, at once a frame after the hard difficulty is cleared.
        if (this.energy < this.maxEnergy && (this.hasSave >= 2 || this.tickCount++ % 4 == 0)) {
            ++this.energy;
        }
        this.levelLoader.updateCamera();
        this.viewY = this.cameraY;
    }

    /**
     * The hero's attacks (5, and once owned (equipment 0 and 1) darts with 7 for 20 energy and
     * bombs with 9) meet the enemies' hurt boxes through checkHit, which works out and shows the damage; the enemies walk, turn,
     * chase and attack through their own methods, and their attack boxes hurt the hero unless it
     * guards (8) facing them. Dead enemies leave gold; a dead hero is offered revival.
     */
    private void updateCombat() {
        Player2 p = this.player;
        int key = this.actionCode;
        boolean charging = this.keyHeld && (this.keyCode == 56 || this.keyCode == -2) && p.riseState == 0;
        if (this.heroSkill > 0) {
            // The special skill 红蝶舞: a swing every third frame (player state 20 always crits),
            // turning with 4 and 6, until its time is up; a jump (1, 2, 3) breaks it off.
            --this.heroSkill;
            p.state = 20;
            this.heroAttack = this.heroSkill % 3 == 0 ? 4 : 0;
            if (this.heroSkill == 0 || key == 49 || key == 50 || key == 51) {
                this.heroSkill = 0;
                p.state = 0;
            }
        } else if (charging && ++this.heroCharge >= 10 + 30 * p.health / Math.max(1, this.maxHealth)) {
            // Held 8: the less health, the shorter the charge; the more energy, the longer the skill.
            this.heroCharge = 0;
            this.heroSkill = 12 + this.energy / 5;
        } else if (!charging) {
            this.heroCharge = 0;
        }
        // 5 again while a swing lands chains the next (comboFrames), up to the third.
        if (key == 53 && (p.state < 15 || this.comboLevel > p.state - 15)) {
            p.state = 15 + Math.min(this.comboLevel, this.comboFrames.length - 1);
            p.extentY = p.state == 15 ? 16 : 17;
            this.heroAttack = 4;
        } else if ((key == 55 && this.equipment[0] > 0 && this.energy >= 20 || key == 57 && this.equipment[1] > 0)
                && this.bullets[0].value == 0) {
            // One dart or bomb in flight at a time, from the hero's middle.
            if (key == 55) {
                this.energy -= 20;
            }
            Bounds shot = this.bullets[0];
            shot.value = 16;
            shot.state = key == 55 ? 1 : 2;
            shot.flags = p.flags;
            shot.y = p.y + this.playerWidth / 2;
            shot.width = p.width - this.playerHeight / 2;
        }
        if (this.heroAttack > 0 && --this.heroAttack == 0 && this.heroSkill == 0) {
            p.state = 0;
        }
        if (this.heroHurt > 0) {
            --this.heroHurt;
        }
        Bounds shot = this.bullets[0];
        if (shot.value > 0) {
            --shot.value;
            shot.y += shot.flags == 1 ? 12 : -12;
        }
        short[][] boxes = this.attackBoxes[0];
        short[] box = boxes[p.margin % boxes.length];
        int heroLeft = p.flags == 1 ? p.y + box[0] : p.y + this.playerWidth - box[2];
        int heroRight = p.flags == 1 ? p.y + box[2] : p.y + this.playerWidth - box[0];
        if (this.heroAttack == 3 && box.length >= 4) {
            this.hitCells(heroLeft, heroRight, p.width + box[1], p.width + box[3], 0);
        }
        if (shot.value > 0 && shot.state == 2) {
            this.hitCells(shot.y - 8, shot.y + 8, shot.width - 8, shot.width + 8, 2);
        }
        if (p.health <= 0 && !this.pendingBuy) {
            this.pendingBuy = true;
            this.menu.showConfirm("是否复活", 0, 0);
        }
        if (this.enemies == null) {
            return;
        }
        this.enemyCount = 0;
        for (int i = 0; i < this.enemies.length; ++i) {
            Player2 e = this.enemies[i];
            if (e.health <= 0 || e.y >= 10000) {
                continue;
            }
            ++this.enemyCount;
            this.enemyIndex = i;
            this.updateEnemy(e);
            e.updateDrawCoords();
            if (this.heroAttack == 3 && box.length >= 4) {
                e.checkHit(heroLeft, heroRight, p.width + box[1], p.width + box[3], 0);
            }
            if (shot.value > 0) {
                int before = e.health;
                e.checkHit(shot.y - 8, shot.y + 8, shot.width - 8, shot.width + 8, shot.state);
                if (e.health != before) {
                    shot.value = 0;
                }
            }
            if (e.extentY >= 15 && Math.abs(this.atkBoxState) == 4 && this.heroHurt == 0 && this.atkBoxLeft < p.right
                    && this.atkBoxRight > p.left && this.atkBoxTop < p.bottom && this.atkBoxBottom > p.top) {
                this.hurtHero(e);
            }
            if (e.health <= 0) {
                // The kill: its gold, and one time in three a material (items 0 to 8), shown
                // rising from the hero.
                ++this.killCount;
                this.gold += e.hitBonus * 10;
                int drop = this.randomOffset(27);
                if (drop < 9 && this.inventory[drop][1] < 99) {
                    ++this.inventory[drop][1];
                    this.menu.addEffect(2, 3 + drop);
                } else {
                    this.menu.addEffect(0, 1);
                }
                if (this.bossStage) {
                    this.bossDefeated = true;
                }
            }
        }
        this.ageEffects();
    }

    /**
     * The level's cells: kind 0 rides up and down 48 px above its anchor, kind 2 left and right
     * 64 px from it, carrying the hero (GridCell.move); kind 4 blocks stand until broken.
     * extentY holds a mover's direction.
     */
    private void updateCells() {
        if (this.gridCells == null) {
            return;
        }
        for (int i = 0; i < this.gridCells.length; ++i) {
            GridCell cell = this.gridCells[i];
            if (cell.x == 0) {
                cell.move(0, cell.extentY == 0 ? -1 : 1);
                if (cell.width <= cell.baseDefense - 48 || cell.width >= cell.baseDefense) {
                    cell.extentY = cell.width >= cell.baseDefense ? 0 : 1;
                }
            } else if (cell.x == 2) {
                cell.move(cell.extentY == 0 ? 1 : -1, 0);
                if (cell.y >= cell.baseDefense + 64 || cell.y <= cell.baseDefense) {
                    cell.extentY = cell.y <= cell.baseDefense ? 0 : 1;
                }
            }
            cell.layout();
        }
        this.placeHero();
    }

    /**
     * Petals fall (level type 2) and lights rise (type 3) across the screen; weatherDensity is
     * the chance in a thousand, a frame, that a resting particle starts again.
     */
    private void updateWeather() {
        for (int i = 0; this.weatherParticles != null && i < this.weatherParticles.length; ++i) {
            Particle particle = this.weatherParticles[i];
            if (particle.enabled == 0) {
                if (this.randomOffset(1000) < this.weatherDensity) {
                    particle.spawn(this.randomOffset(320), this.levelLoader.levelType == 2 ? 0 : 1);
                }
            } else {
                particle.move();
                particle.cycleFrame();
                if (particle.posY > 260 || particle.posY < -20) {
                    particle.enabled = 0;
                }
            }
        }
    }

    /**
     * A swing (hitType 0) breaks a plain block (type 4) and a bomb (hitType 2) any block, one
     * point of durability a blow; a broken cell is gone.
     */
    private void hitCells(int left, int right, int top, int bottom, int hitType) {
        for (int i = 0; this.gridCells != null && i < this.gridCells.length; ++i) {
            GridCell cell = this.gridCells[i];
            if (cell.x == 4 && cell.maxHealth > 0 && (hitType == 2 || cell.state == 4) && left < cell.bottom
                    && right > cell.top && top < cell.right && bottom > cell.left) {
                --cell.maxHealth;
            }
        }
    }

    private void hurtHero(Player2 enemy) {
        Player2 p = this.player;
        this.heroHurt = 10;
        if (p.extentY == 3 && p.flags != enemy.flags) {
            // Guarding towards the blow takes nothing.
            return;
        }
        // 防 takes half of itself off a blow, as 力 adds half of itself to a swing.
        int damage = Math.max(1, enemy.attackDamage - this.highScore / 2);
        p.health -= damage;
        this.menu.addEffectSlot(damage, p.y, p.width - this.playerHeight - 20, 2);
        this.moveHero(enemy.flags == 1 ? 8 : -8);
    }

    /**
     * An enemy's frame: patrol and chase in state 1, an attack when the hero is in reach, a pause
     * after it (updateIdle), and the arc or fall of a launched body. The bodies of a boss or story
     * script (stages past 12, levels 21 and 31) keep the actions and places it gives them.
     */
    private void updateEnemy(Player2 e) {
        if (e.riseState == 0 && this.stage.stage < 13 && this.level != 20 && this.level != 30) {
            if (e.state == 1) {
                e.applyMove(2);
                e.tryChase();
                e.turnAtPlayer();
                if (e.isTouchingPlayer() && e.extentY < 15) {
                    e.extentY = 15;
                    e.frameIndex = 0;
                }
            } else if (e.state != 14) {
                e.updateIdle();
            }
        } else if (e.riseState == 1) {
            e.updateJump();
        } else {
            e.updateFall();
            e.landOnGround();
        }
        e.setAnimation(2);
        e.applyRecoil();
        e.clampToLevel();
    }

    /**
     * Damage numbers rise for 12 frames and are then freed; column 3 counts their frames.
     */
    private void ageEffects() {
        if (this.menu.effectSlots == null) {
            return;
        }
        for (int i = 0; i < this.menu.effectSlots.length; ++i) {
            short[] slot = this.menu.effectSlots[i];
            if (slot != null) {
                slot[2] -= 2;
                if (++slot[3] >= 12) {
                    this.menu.effectSlots[i] = null;
                }
            }
        }
    }

    /**
     * The script of the stage on: teaching stages 1 to 12, the boss stages 21 and 31, the intro
     * stages 14, 16 and 17, and the finale 33.
     */
    private void runStage() throws IOException {
        int n = this.stage.stage;
        if (this.enemies == null || this.enemies.length == 0) {
            return;
        }
        if (n > 0 && n < 13) {
            this.stage.runScript();
        } else if (this.level == 20 || this.level == 30) {
            this.stage.updateStage();
        } else if ((n == 14 || n == 16 || n == 17) && this.enemies.length > 1) {
            this.stage.updateIntro();
        } else if (n == 33) {
            this.stage.runFinale();
        }
    }

    /**
     * When a stage's fade is over: the finale ends the game (clearText scrolls on screen 3), a
     * story stage leads back to the world map.
     */
    private void afterFade() {
        if (this.stage.stage == 33) {
            // The saved byte holds the rank cleared (1 普通, 2 困难), which never falls; the first
            // clear pays 100,000 copper.
            if (this.hasSave == 0) {
                this.gold += 100000;
            }
            this.hasSave = Math.max(this.hasSave, Math.min(2, this.difficulty + 1));
            this.saveManager.saveGame(1);
            this.screen.setTextOffset(0);
            this.setScreen(3);
        } else {
            this.returnToMap();
        }
    }

    /**
     * Opens a script's dialogue (row script * 8 + part of /rwjx/script.txt) as a full dialog, which
     * holds the stage (busy) until the player goes on.
     */
    public final void startScript(int script, int part) {
        int row = script * 8 + part;
        this.messageLines = this.screen.wrapText(this.scripts[row % this.scripts.length]);
        this.rowsShown = this.messageLines.length;
        this.menu.setFightResult(3);
        this.fullDialog = true;
        this.dialogDone = false;
        this.busy = true;
    }

    private void closeScript() {
        this.skipArmed = false;
        this.skipRequested = false;
        this.fullDialog = false;
        this.busy = false;
        this.dialogOpen = false;
        this.isFight = false;
        this.flags[45] = 0;
        this.flags[46] = 0;
    }

    /**
     * The hero: 4 and 6 walk, 1, 2 and 3 jump (once more in the air), 8 crouches and guards, or
     * drops from a second jump, 0 drinks a healing potion (item 9). Walls stop it, floors and
     * platforms hold it, and each side of the level leads to the world map.
     */
    private void updateHero() {
        Player2 p = this.player;
        boolean left = this.keyHeld && (this.keyCode == 52 || this.keyCode == -3);
        boolean right = this.keyHeld && (this.keyCode == 54 || this.keyCode == -4);
        boolean down = this.keyHeld && (this.keyCode == 56 || this.keyCode == -2);
        int key = this.actionCode;
        if (key == 49 || key == 50 || key == 51 || key == -1) {
            if (p.riseState == 0 || this.heroJumps == 1) {
                this.heroSpeed = p.riseState == 0 ? -14 : -12;
                this.heroJumps = p.riseState == 0 ? 1 : 2;
                this.heroDirection = key == 49 ? -1 : key == 51 ? 1 : 0;
                p.riseState = 1;
            }
        } else if (key == 48 && this.inventory[9][1] > 0 && p.health < this.maxHealth) {
            --this.inventory[9][1];
            p.health = Math.min(this.maxHealth, p.health + this.maxHealth / 2);
        }
        if (this.heroAttack > 0 || this.heroSkill > 0) {
            p.extentY = p.state == 15 ? 16 : 17;
        } else if (p.riseState == 0 && down) {
            p.extentY = 3;
        } else if (left || right) {
            p.flags = right ? 1 : 0;
            this.moveHero(right ? 5 : -5);
            p.extentY = 1;
        } else {
            p.extentY = 0;
            if (p.riseState != 0 && this.heroDirection != 0) {
                this.moveHero(this.heroDirection * 5);
            }
        }
        if (p.riseState != 0) {
            if (down && this.heroJumps == 2) {
                this.heroSpeed = 20;
            }
            this.heroSpeed = Math.min(this.heroSpeed + 2, 20);
            int feet = p.width + this.heroSpeed;
            int ground = this.heroSpeed > 0 ? this.groundBetween(p.width, feet) : -1;
            if (ground >= 0) {
                p.width = ground;
                p.riseState = 0;
                this.heroSpeed = 0;
                this.heroJumps = 0;
                this.heroDirection = 0;
            } else {
                p.width = feet;
                p.riseState = this.heroSpeed > 0 ? 2 : 1;
            }
        } else if (this.groundBetween(p.width, p.width) < 0) {
            p.riseState = 2;
            this.heroJumps = 1;
        }
        if (p.width > this.mapRows * this.tileSize + this.playerHeight) {
            // A fall out of the map costs a life's worth and starts again at the entry.
            p.health = 0;
            p.width = this.mapRows * this.tileSize - (this.tileSize << 2);
        }
        p.setAnimation(0);
        this.placeHero();
        if (p.y <= 0 && left || p.y + this.playerWidth >= this.mapWidth && right) {
            this.mapDirection = right ? 1 : 0;
            this.returnToMap();
        }
    }

    private int tileAt(int x, int y) {
        int col = x / this.tileSize;
        int row = y / this.tileSize;
        if (x < 0 || y < 0 || col >= this.mapCols || row >= this.mapRows) {
            return -1;
        }
        return this.tileMap[col][row];
    }

    /**
     * The top of the first floor, platform or block under the hero's feet between two heights,
     * or -1 when there is none.
     */
    private int groundBetween(int from, int to) {
        int x0 = this.player.y + 4;
        int x1 = this.player.y + this.playerWidth - 4;
        for (int row = from / this.tileSize; row <= to / this.tileSize; ++row) {
            int top = row * this.tileSize;
            if (top >= from && (this.tileAt(x0, top) >= this.solidTile || this.tileAt(x1, top) >= this.solidTile)) {
                return top;
            }
        }
        if (this.gridCells != null) {
            for (int i = 0; i < this.gridCells.length; ++i) {
                GridCell cell = this.gridCells[i];
                cell.layout();
                if (cell.maxHealth > 0 && cell.left >= from && cell.left <= to && x1 > cell.top && x0 < cell.bottom) {
                    return cell.left;
                }
            }
        }
        return -1;
    }

    private void moveHero(int dx) {
        Player2 p = this.player;
        int x = Math.max(0, Math.min(this.mapWidth - this.playerWidth, p.y + dx));
        int edge = dx > 0 ? x + this.playerWidth - 1 : x;
        for (int y = p.width - this.playerHeight; y < p.width; y += this.tileSize / 2) {
            if (this.tileAt(edge, y) > this.groundTile || this.tileAt(edge, p.width - 1) > this.groundTile) {
                // Stops against the wall's side.
                x = dx > 0 ? edge / this.tileSize * this.tileSize - this.playerWidth : (edge / this.tileSize + 1) * this.tileSize;
                break;
            }
        }
        for (int i = 0; this.gridCells != null && i < this.gridCells.length; ++i) {
            GridCell cell = this.gridCells[i];
            if (cell.x == 4 && cell.maxHealth > 0 && x < cell.bottom && x + this.playerWidth > cell.top && p.width > cell.left
                    && p.width - this.playerHeight < cell.right) {
                x = dx > 0 ? cell.top - this.playerWidth : cell.bottom;
            }
        }
        p.y = x;
    }

    /**
     * The world map: 4 and 6 (or 2 and 8) step to the node before or after, up to the last one
     * visited; 5 or the left soft key enters the node's level.
     */
    private void updateMap() {
        this.menu.updateMapPosition();
        int key = this.actionCode;
        if ((this.pressed(LEFT) || this.pressed(UP)) && this.menu.currentNode > 0) {
            --this.menu.currentNode;
        } else if ((this.pressed(RIGHT) || this.pressed(DOWN)) && this.menu.currentNode < this.menu.visitedMax) {
            ++this.menu.currentNode;
        } else if (this.pressed(FIRE) || key == -6) {
            int next = this.menu.mapNodes[this.menu.currentNode][0] - 1;
            this.entrySide = next >= this.level ? 1 : 0;
            this.level = next;
            this.menu.currentScreen = null;
            this.setScreen(2);
        }
    }

    public final void renderGameplay() {
        this.screen.drawGameScene();
        if (this.level == 64 && this.stage.stage == 0 && this.stage.flags[0] == 100) {
            this.screen.scrollStory(0);
            return;
        }
        int cols = Math.min(this.mapCols, (this.viewX + 320) / this.tileSize + 1);
        int rows = Math.min(this.mapRows, (this.viewY + 240) / this.tileSize + 1);
        for (int c = Math.max(0, this.viewX / this.tileSize); c < cols; ++c) {
            for (int r = Math.max(0, this.viewY / this.tileSize); r < rows; ++r) {
                if (this.tileMap[c][r] >= 0) {
                    this.screen.drawImageAt(this.tileImages[0][this.tileMap[c][r] % this.tileImages[0].length], c * this.tileSize, r * this.tileSize, 0, -this.viewX, -this.viewY);
                }
            }
        }
        for (int i = 0; this.gridCells != null && i < this.gridCells.length; ++i) {
            if (this.gridCells[i].maxHealth > 0) {
                this.screen.drawImageAt(this.tileImages[0][0], this.gridCells[i].y, this.gridCells[i].width, 0, -this.viewX, -this.viewY);
            }
        }
        if (this.npcs != null) {
            for (int i = 0; i < this.npcs.length; ++i) {
                if (this.npcs[i].visible == 1) {
                    this.drawBody(this.npcs[i], this.npcs[i].x + 2);
                }
            }
        }
        if (this.enemies != null) {
            for (int i = 0; i < this.enemies.length; ++i) {
                if (this.enemies[i].health > 0) {
                    this.drawBody(this.enemies[i], this.enemies[i].x + 2);
                }
            }
        }
        this.drawBody(this.player, 0);
        for (int i = 0; this.weatherParticles != null && i < this.weatherParticles.length; ++i) {
            Particle particle = this.weatherParticles[i];
            if (particle.enabled == 1) {
                this.screen.drawImageAt(this.sceneryImages[particle.frame % this.sceneryImages.length], particle.posX, particle.posY, 0, 0, 0);
            }
        }
        this.menu.drawEffects();
        this.stage.render();
        if (this.transitionActive) {
            this.screen.drawHud();
        }
        if (this.flashTicks > 0) {
            --this.flashTicks;
            this.screen.fillRect(16777215, 0, 0, 320, 240);
        }
        if (this.hintTimer > 0) {
            this.screen.drawTip(this.hintTip);
            this.screen.drawImageAt(this.headImages[this.hintHead], 0, 240, 36, 0, 0);
        }
        if (this.bossStage && this.enemies != null && this.enemies.length > 0 && this.bossMaxHp > 0) {
            // The boss's head and what is left of its health.
            int role = this.levelRoles[this.level].length > 0 ? this.levelRoles[this.level][0] : 0;
            this.screen.drawImageAt(this.headImages[role == 18 ? 9 : role == 22 ? 11 : role == 24 ? 10 : 12], 4, 4, 0, 0, 0);
            this.screen.fillRect(16711680, 40, 10, Math.max(0, this.enemies[this.enemies.length - 1].health) * 120 / this.bossMaxHp, 6);
        }
        this.drawOverlays();
    }

    /**
     * A body's current frame: row margin of its role's frame table holds the source rectangle
     * and the offset from its feet; facing 0 mirrors it.
     */
    private void drawBody(Player2 body, int role) {
        if (this.roleAnims[role] == null || this.roleImages[role] == null || body.margin < 0) {
            return;
        }
        short[] frame = this.roleAnims[role][1][body.margin % this.roleAnims[role][1].length];
        this.screen.drawImageRegion(this.roleImages[role], frame[0], frame[1], frame[2], frame[3], body.y + frame[4],
            body.width + frame[5], body.flags == 0 ? 2 : 0, -this.viewX, -this.viewY);
    }

    /**
     * The moving part of backdrop mode 2; the levels here use mode 0, whose backdrop stands still.
     */
    public final void updateBackdrop() {
    }

    /**
     * While a script's dialogue shows, releasing a jump key may end it (GameScreen.keyReleased).
     */
    public final void updateDialog() {
        this.skipArmed = this.fullDialog;
    }

    /**
     * The damage of swings, darts and bombs at their upgrade levels (keyItems), as the 武器 page
     * works it out: base + level * (level / 10 + 1) * increment.
     */
    public final void updateDamages() {
        for (int i = 0; i < 3; ++i) {
            this.baseDamages[i] = this.upgradeBase[i] + this.keyItems[i] * (this.keyItems[i] / 10 + 1) * this.menu.levelIncrements[i];
        }
    }

    /**
     * A new game's hero: full health, strength and a critical's bonus.
     */
    public final void resetStats() {
        this.maxHealth = 100;
        this.playerHealth = 20;
        this.bonusDamage = 10;
    }

    /**
     * A level starts with no stage script, dialogue, fade or lock; a story level's script is set
     * again when loading ends (Stage.enterStage).
     */
    public final void resetStage() {
        this.stage.stage = -1;
        for (int i = 0; i < this.stage.flags.length; ++i) {
            this.stage.flags[i] = 0;
        }
        this.busy = false;
        this.fadeOut = false;
        this.inputLocked = false;
        this.fullDialog = false;
        this.hintTimer = 0;
        this.transitionActive = false;
        for (int i = 41; i <= 44; ++i) {
            this.flags[i] = 0;
        }
    }

    public final void returnToMap() {
        this.menu.startCutscene(0);
    }

    /**
     * After copper is bought: every screen reads gold as it draws, so only the shortfall's
     * prompt, if one is up, is closed.
     */
    public final void applyChanges() {
        this.menu.cancelPending();
    }

    /**
     * Shows tip number tip (GameScreen.tips) scrolling under the head image head for 150 frames.
     */
    public final void showHint(int tip, int head) {
        this.hintTip = tip;
        this.hintHead = head;
        this.hintTimer = 150;
    }

    public final void triggerEvent(int event) {
        this.triggerEvent(event, 0);
    }

    /**
     * An event of a stage or a quest row: its script's dialogue.
     */
    public final void triggerEvent(int event, int part) {
        this.startScript(event, part);
    }

    /**
     * A critical hit or an effect frame flashes the screen for a number of frames.
     */
    public final void triggerEffect(int frames) {
        this.flashTicks = frames;
    }

    /**
     * A heavy blow on the ground: the screen shakes (advanceShake).
     */
    public final void spawnEffect(int kind, Player2 source, int frames, int offset) {
        this.shaking = true;
    }

    /**
     * Picks row index of the effect sprite table: the region of the effect image and its transform.
     */
    public final void selectSprite(int index) {
        short[] row = this.spriteTable[index];
        this.spriteSheet = this.effectImage;
        this.spriteId = row[0];
        this.spriteIndex = row[1];
        this.spriteFlip = row[2];
        this.spriteFlag = row[3];
        this.spriteAlpha = row.length > 4 ? row[4] : 0;
    }

    /**
     * A sweeping blow: it hurts the hero when it stands within kind tiles in front of the
     * attacker, on its level.
     */
    public final void attackSweep(int facing, Player2 attacker, int kind, int damage) {
        Player2 p = this.player;
        int reach = kind * this.tileSize;
        boolean inFront = facing == 1 ? p.left >= attacker.y && p.left <= attacker.y + this.playerWidth + reach
            : p.right <= attacker.y + this.playerWidth && p.right >= attacker.y - reach;
        if (inFront && Math.abs(p.width - attacker.width) < this.playerHeight && this.heroHurt == 0) {
            attacker.attackDamage = damage;
            this.hurtHero(attacker);
        }
    }
}
