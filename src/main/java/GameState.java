/*
 * Keeps the whole game's state in static fields and steps it once per frame for the canvas. init
 * loads the strings, sheets, sounds and menus. update works out the elapsed time and hands the
 * frame to the menu, the more-games screen or the level, and draw makes the same choice for
 * painting. Within a level, a pending overlay comes first (37 reload, 6 game over, 36 summary).
 * Otherwise gameMode picks build, modal text, cinematic or battle input, then the mission script
 * runs and tickWorld moves buildings, teams, effects and the camera. Levels start in prepareLevel,
 * which may first wait for the activation, and are emptied by resetLevel before the saved army
 * returns.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's hub: loads the data, runs the menus, the levels and their mission scripts, and
 * draws them. GameCanvas drives it as its Screen; the rest of the game reaches it statically.
 */
public class GameState implements Screen {

    // ---- Resources in the pack, by id ----
    static final int RES_BUILDINGS = 0;
    /**
     * Eight-facing turret sheet; init hands it to Building.sprites.
     */
    static final int RES_TURRET = 1;
    static final int RES_OBJECTS = 2;
    static final int RES_EXPLOSIONS = 3;
    static final int RES_UNIT_BODY = 4;
    static final int RES_UNIT_TURRET = 5;
    /**
     * Offsets into the tile sheet; prepareLevel passes both entries to Viewport.
     */
    static final int RES_TILE_MODULES = 6;
    static final int RES_TILE_SHEET = 7;
    static final int RES_MORE_GAMES = 8;
    /**
     * prepareLevel runs one of the two scripts depending on isSkirmish.
     */
    static final int RES_CAMPAIGN_SCRIPT = 9;
    static final int RES_SKIRMISH_SCRIPT = 10;
    static final int RES_BACKGROUND = 11;

    // ---- Text ids in /lang2.data ----
    static final int T_CAMPAIGN = 0;
    static final int T_SKIRMISH = 1;
    static final int T_CONTINUE = 2;
    static final int T_OPTIONS = 3;
    static final int T_MORE_GAMES = 4;
    static final int T_EXIT = 5;
    static final int T_SOUND = 6;
    static final int T_VOLUME = 7;
    static final int T_VIBRATION = 8;
    static final int T_DIFFICULTY = 9;
    static final int T_BACK = 10;
    /**
     * optionText shows T_ON + 1 - value, so value 1 reads as id 11 and value 0 as id 12.
     */
    static final int T_ON = 11;
    /**
     * Difficulty values 0 to 2 read as ids 13 to 15.
     */
    static final int T_EASY = 13;
    static final int T_SELECT = 16;
    static final int T_TITLE = 17;
    static final int T_SCORE = 20;
    static final int T_POWER = 21;
    static final int T_BUILD = 22;
    static final int T_BATTLE = 23;
    static final int T_CANCEL = 25;
    static final int T_OK = 26;
    static final int T_NO_MONEY = 27;
    static final int T_REQUIRED = 28;
    static final int T_NO_SELL = 29;
    static final int T_TEAMS_FULL = 30;
    static final int T_GAME_OVER = 31;
    static final int T_LEVEL_DONE = 32;
    static final int T_BONUS = 33;
    static final int T_ALL_DONE = 34;
    static final int T_PRESS_KEY = 35;
    static final int T_KILLS = 36;
    static final int T_LOSSES = 37;
    static final int T_SELL_FOR = 38;
    static final int T_TEAM_LOST = 39;
    static final int T_MENU = 40;
    static final int T_STATUS = 41;
    /**
     * Building type t is named by id 61 + t.
     */
    static final int T_BUILDING_NAMES = 61;
    /**
     * Unit item i (10 and up) is named by id 95 + i - 10.
     */
    static final int T_UNIT_NAMES = 95;

    // ---- Keys, as GameCanvas masks them (arrows or 2/4/6/8, fire or 5) ----
    static final int K_UP = 1 | 512;
    /**
     * Each key constant joins two bits, so a test with & matches either the arrow or its number
     * key.
     */
    static final int K_DOWN = 2 | 32768;
    static final int K_LEFT = 4 | 2048;
    static final int K_RIGHT = 8 | 8192;
    static final int K_FIRE = 16 | 4096;
    static final int K_SOFT_LEFT = 32;
    static final int K_SOFT_RIGHT = 64;
    static final int K_ZERO = 128;
    static final int K_STAR = 131072;
    static final int K_HASH = 262144;

    // ---- Screens: the numbers ScriptRunner passes ----
    static final int SCREEN_MENU = 0;
    static final int SCREEN_OPTIONS = 1;
    /**
     * The campaign and skirmish screens both go to updateGame and drawGame.
     */
    static final int SCREEN_CAMPAIGN = 2;
    static final int SCREEN_SKIRMISH = 3;
    static final int SCREEN_MORE_GAMES = 4;

    // ---- In-game states (gameMode) ----
    static final int STATE_BUILD = 1;
    static final int STATE_BATTLE = 2;
    /**
     * setState treats this state, the dialog and the cool messages as modal and remembers the
     * state to return to.
     */
    static final int STATE_MESSAGE = 3;
    static final int STATE_DIALOG = 4;
    /**
     * Ends when ScriptRunner reports no active cinematic and a nextState is waiting.
     */
    static final int STATE_CINEMATIC = 6;
    static final int STATE_COOL_MESSAGES = 7;

    // ---- Dialog types ----
    static final int DIALOG_CONFIRM_BUILDING = 6;
    /**
     * Only types 6 to 8 ask yes or no: drawHud shows Cancel for them, and answerDialog acts only
     * on these three.
     */
    static final int DIALOG_CONFIRM_UNIT = 7;
    static final int DIALOG_CONFIRM_SELL = 8;

    /** Campaign levels from this index on need the activation. */
    static final int TRIAL_LEVELS = 2;
    static final int SAVE_SLOT = 1;
    /**
     * Size of ScriptVM's memory, given to ScriptVM.init.
     */
    static final int MEMORY_SIZE = 64;
    // Script memory the game writes for the mission scripts.
    static final int MEM_TIMER_EXPIRED = 19;
    /**
     * tickWorld sets this to 1 when the player's building of type 0 is destroyed.
     */
    static final int MEM_HOME_DESTROYED = 25;
    /** Script registers counting the units of the player's two teams. */
    static final int MEM_PLAYER_TEAMS = 40;
    /** Hotspot where the player's units gather. */
    static final int RALLY_POINT = 2;

    // Per unit type (index = type): health, attack, defense, milliseconds per pixel step, price.
    static final short[] UNIT_HEALTH = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 60, 50, 70, 90, 120, 160, 220, 0, 0, 0, 50, 60, 40, 150, 80};
    static final short[] UNIT_ATTACK = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 14, 8, 12, 10, 18, 24, 0, 0, 0, 9, 14, 0, 16, 12};
    static final short[] UNIT_DEFENSE = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 3, 4, 5, 6, 0, 0, 0, 1, 1, 0, 4, 2};
    /**
     * Indexed by unit type: types 10 to 16 are the player's, 20 to 24 the enemy's, and the other
     * entries are 0. A larger speed figure means a slower unit, since it is time per pixel.
     */
    static final short[] UNIT_SPEED = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 30, 40, 30, 15, 20, 25, 30, 0, 0, 0, 30, 40, 20, 25, 20};
    /** Prices: building types 0 to 9, then unit types from 10. */
    static final short[] PRICES = {0, 300, 350, 400, 300, 500, 200, 300, 200, 800, 100, 150, 120, 250, 300, 450, 600};
    /** Enemy types from 20: the score a kill is worth, before UnitGroup's factor of 10. */
    static byte[] unitScores = {5, 8, 6, 15, 10};
    /** Four entries per unit level: cooldown cut %, shot bonus %, health %, step time %. */
    static byte[] bonusTable = {0, 0, 0, 0, 20, 10, 25, 10, 40, 25, 50, 20};
    /** Hits a player unit needs for level 1 and level 2. */
    static int[] thresholds = {0, 10, 25};
    /**
     * Skirmish waves: units in all, five ascending draw thresholds over 1..6 for kinds 0 to 4,
     * then how many of each kind (types 20 to 24) the wave holds.
     */
    static final byte[][] WAVES = {
        {4, 4, 6, 0, 0, 0, 3, 1, 0, 0, 0, 0},
        {6, 3, 5, 6, 0, 0, 3, 2, 1, 0, 0, 0},
        {8, 2, 4, 5, 6, 0, 3, 2, 1, 2, 0, 0},
        {10, 2, 3, 4, 5, 6, 3, 2, 2, 2, 1, 0},
    };
    /** Skirmish time limits and bonuses, in tens. */
    static final byte[] TIME_LIMITS = {30, 60, 90};
    /**
     * Paired by index with TIME_LIMITS.
     */
    static final byte[] TIME_BONUSES = {100, 50, 20};

    // ---- Hub ----
    static GameCanvas canvas;
    /**
     * Set at the start of each draw.
     */
    static Graphics graphics;
    static Random random = new Random();
    static Text textBuffer = new Text();
    static Object textStyle;
    static Object[] styles;
    static int screen = SCREEN_MENU;
    /**
     * The screen before the last changeScreen.
     */
    static int prevScreen = SCREEN_MENU;
    static int returnScreen = SCREEN_MENU;
    /**
     * Keys held now; set on press and cleared on release.
     */
    static int heldKeys;
    /**
     * Presses collected between frames; update reads and clears them, so each press acts once.
     */
    static int pressedKeys;
    /**
     * 0 means there is no previous frame: the first one, or the first after resume.
     */
    static long lastUpdate;
    /**
     * A value of 1 makes the next update call prepareLevel.
     */
    static int worldMode;
    /**
     * A value of 1 makes the next update force a full redraw.
     */
    static int worldFlag;
    /** A level waits for the activation; update asks for it once no level summary stands. */
    static boolean activationDue;
    static Image background;

    // ---- Menus and options ----
    static TrackSequence mainMenu;
    static TrackSequence optionsMenu;
    static ImageScreen moreGames;
    static boolean vibrationEnabled = true;
    /**
     * 0 to 2, the range the options menu gives it; it raises waveMax in setupLevel.
     */
    static int difficulty = 1;

    // ---- Level ----
    static boolean isSkirmish;
    /**
     * Index into the current mode's levels; copied to campaignLevel or skirmishLevel when a level
     * is prepared.
     */
    static int levelIndex;
    static int campaignLevel;
    static int skirmishLevel;
    /**
     * Read back by updateGame when overlay 37 reloads a level.
     */
    static byte levelToLoad;
    static int levelStage;
    static int levelTimer;
    static int levelTicks;
    static long levelStartTime;
    static long levelStartMs;
    static long elapsedMs;
    /**
     * 0 none, 37 reload next frame, 6 game over, 36 level summary; any non-zero value stops the
     * script and the world.
     */
    static int overlay;
    /**
     * The summary's two pages: 1 shows the bonus, 2 shows score, kills and losses.
     */
    static int summaryPage;
    static int gameMode;
    /**
     * The non-modal state that closeModal goes back to.
     */
    static int returnState;
    /**
     * -1 means no state is waiting for the cinematic to end.
     */
    static int nextState = -1;
    /**
     * 1 follows the selected player team; 0 lets the keys scroll.
     */
    static int cameraMode;
    /**
     * Read by placeBuildCursor: 1 sends the cursor to the home cell at the next build mode.
     */
    static int cursorHomeDue;
    static boolean timerActive;
    /**
     * Milliseconds counted toward timerLimit while timerActive holds.
     */
    static long timerElapsed;
    static int timerLimit;

    // ---- Economy and base ----
    static int money;
    static int score;
    static int savedMoney;
    /**
     * drawHud shows it only during the level's first 4 seconds.
     */
    static int lastReward;
    static int levelBonus;
    /**
     * A 5 by 5 grid with index row * 5 + column. Empty cells hold Building.EMPTY_SLOT instead of
     * null, so loops read .type without null checks.
     */
    static Building[] buildings = new Building[25];
    /**
     * Per-type counts of the player's buildings, types 0 to 9.
     */
    static int[] builtCounts = new int[10];
    static int builtMask;
    static int seenMask;
    static int blockedMask;
    /**
     * Bit i allows build item i; makeBuildPlan also checks blockedMask.
     */
    static int availableMask;
    /**
     * A grid cell that must hold a building before battle; -1 or any value outside 0 to 24 means
     * none.
     */
    static int requiredSlot = -1;
    static int requiredMask;
    /**
     * Building types that cannot be sold, besides type 0; -1 means none.
     */
    static int sellBlockA = -1;
    static int sellBlockB = -1;
    static int powerLimit;
    static int baseX;
    static int baseY;
    static int homeCol;
    static int homeRow;
    /**
     * Index of a hotspot marked with a red triangle; -1 hides it.
     */
    static int highlightX = -1;
    static int highlightY = -1;
    /**
     * A second outlined grid cell in red; -1 hides it.
     */
    static int cellX = -1;
    static int cellY = -1;
    static int cursorX;
    static int cursorY;
    /**
     * Items offered in build mode. At most 16 items qualify, so 20 entries are enough.
     */
    static byte[] buildPlan = new byte[20];
    static int buildPlanCount;
    static int selectedSlot;
    static boolean buildModeActive;
    /**
     * Bit 0 asks tickWorld to rebuild powerText.
     */
    static int dirtyFlags;
    static int redrawFlags;
    static String powerText = "";

    // ---- Units ----
    static UnitGroup[][] unitGroups = new UnitGroup[3][20];
    /**
     * Teams per side, side 0 being the player's. Entries below the count are kept packed by
     * forgetTeam.
     */
    static int[] groupCounts = new int[3];
    static UnitGroup selectedTeam;
    static int selectedGroup;
    static int playerGroupCount;
    static int pendingUnits;
    static int playerArmyChanges;
    /**
     * One record per player team in UnitGroup.encodeUnits form. As restoreArmy reads it, the first
     * five bytes are unit types and 28 marks an empty place.
     */
    static byte[][] armyData = new byte[2][];
    /**
     * PlacedUnits in drawing order, kept sorted by y in sortEntities.
     */
    static Vector entities = new Vector();
    /**
     * Objects drawn again over the units after each frame.
     */
    static Vector walls = new Vector();
    static int enemyUnitsLost;
    static int playerUnitsLost;
    static boolean scoringEnabled;
    static int killScore;
    static boolean skipUnitList;
    static AnimationData unitBody;
    static AnimationData unitTurret;

    // ---- Skirmish waves ----
    static byte[][] waveTable;
    static int waveMin = 1;
    static int waveMax = 4;
    static int waveIndex;
    static int timeCount;
    static byte[] timeLimits;
    static byte[] timeBonuses;

    // ---- Effects ----
    static AnimationData animations;
    /**
     * Twelve fixed slots; when all are busy, addEffect adds nothing.
     */
    static Animation[] explosions = new Animation[12];
    static int[] explosionX = new int[12];
    static int[] explosionY = new int[12];

    // ---- Messages, dialogs and the string animation ----
    static TextScroller messageScroller;
    /**
     * x, y, width and height of the message and dialog box.
     */
    static int[] messageRect = {10, 60, 220, 170};
    static TextScroller dialogScroller;
    static int dialogType;
    /**
     * Up to 16 short messages shown one after another.
     */
    static TextScroller[] coolMsgs = new TextScroller[16];
    static short[] coolMsgTypes = new short[16];
    static int coolMsgCount;
    static int coolMsgIndex;
    static int coolMsgTime;
    static Text textBlock;
    /**
     * Where flying text ends; flyStartX and flyStartY are where it starts.
     */
    static int msgX;
    static int msgY;
    static int flyStartX;
    static int flyStartY;
    static boolean textFlying;
    static int flyTimeMs;
    static int flyElapsed;

    public GameState(GameCanvas canvas) {
        // Every field is static, so each instance shares the same state and the last canvas passed
        // in.
        GameState.canvas = canvas;
    }

    public static void log(String message) {
        System.out.println(message);
    }

    // =====================================================================
    //  Screen lifecycle
    // =====================================================================

    public void init() {
        // Strings load first, since the menus built below and every draw look their labels up by
        // id.
        TextRenderer.loadStrings("/lang2.data");
        styles = new Object[] {TextRenderer.createStyle(0), TextRenderer.createStyle(1),
                TextRenderer.createStyle(2), TextRenderer.createStyle(3)};
        // Index 0 draws titles, 2 normal text and 3 the highlighted item, as the drawing code uses
        // them.
        textStyle = styles[2];
        Building.buildingSheet = loadSheet(RES_BUILDINGS);
        Building.sprites = loadSheet(RES_TURRET);
        Wall.sheet = loadSheet(RES_OBJECTS);
        animations = loadSheet(RES_EXPLOSIONS);
        unitBody = loadSheet(RES_UNIT_BODY);
        unitTurret = loadSheet(RES_UNIT_TURRET);
        background = ResourceLoader.loadImage(RES_BACKGROUND);
        // Pack entries 41 and 42 are the two MIDI tunes.
        SoundManager.storeSound(41);
        SoundManager.storeSound(42);
        Effect.initPool();
        // Starts every cell as EMPTY_SLOT before anything draws the grid.
        for (int i = 0; i < 25; i++) {
            buildings[i] = Building.EMPTY_SLOT;
        }
        moreGames = new ImageScreen();
        moreGames.loadData(ResourceLoader.readEntryBytes(RES_MORE_GAMES));
        moreGames.setStyles(new Object[] {styles[2], styles[0], styles[3], styles[1], styles[2]});
        optionsMenu = new TrackSequence(SCREEN_OPTIONS);
        // Each option keeps a value shown beside its label and changed with left and right. Sound
        // starts from SoundManager.enabled, which the start screen set, and difficulty from the
        // current field.
        optionsMenu.addTriple(T_SOUND, (byte) 0, (byte) 1, (byte) (SoundManager.enabled ? 1 : 0));
        optionsMenu.addTriple(T_VOLUME, (byte) 0, (byte) 4, (byte) 4);
        optionsMenu.addTriple(T_VIBRATION, (byte) 0, (byte) 1, (byte) 1);
        optionsMenu.addTriple(T_DIFFICULTY, (byte) 0, (byte) 2, (byte) difficulty);
        optionsMenu.addValue(T_BACK);
        // Goes through changeScreen so that the main menu is built.
        changeScreen(SCREEN_MENU);
    }

    static AnimationData loadSheet(int res) {
        AnimationData sheet = new AnimationData();
        sheet.load(ResourceLoader.readEntryBytes(res), false);
        return sheet;
    }

    public void pause() {
        SoundManager.stopCurrent();
        // A key released while the game was paused would otherwise stay held.
        heldKeys = 0;
    }

    public void resume() {
        heldKeys = 0;
        // Makes the first dt after the pause the default 40 ms instead of the whole pause.
        lastUpdate = 0;
        Viewport.fullRedraw = true;
    }

    public void destroy() {
        SoundManager.stopCurrent();
        ScriptVM.release();
    }

    public void onKeyPressed(int keyMask, long time) {
        heldKeys |= keyMask;
        pressedKeys |= keyMask;
    }

    public void onKeyReleased(int keyMask, long time) {
        heldKeys &= ~keyMask;
    }

    public void update(long now) {
        // Frame time in ms, capped at 200 so a stall does not make one huge step. A 500 ms gap
        // counts as 200.
        int dt = lastUpdate == 0 ? 40 : (int) (now - lastUpdate);
        if (dt > 200) {
            dt = 200;
        }
        lastUpdate = now;
        int keys = pressedKeys;
        pressedKeys = 0;
        // Set by SDKMIDlet.resetWorld once the activation dialog has been answered.
        if (worldMode == 1) {
            worldMode = 0;
            prepareLevel();
        }
        if (worldFlag == 1) {
            worldFlag = 0;
            Viewport.fullRedraw = true;
        }
        // Overlay 36 is the level summary; the activation dialog waits until it has been
        // dismissed.
        if (activationDue && overlay != 36) {
            activationDue = false;
            SDKMIDlet.instance.showPurchaseDialog();
        }
        // The campaign and skirmish screens both fall to the default branch.
        switch (screen) {
            case SCREEN_MENU:
            case SCREEN_OPTIONS:
                updateMenu(keys);
                break;
            case SCREEN_MORE_GAMES:
                updateMoreGames(keys);
                break;
            default:
                updateGame(now, dt, keys);
                break;
        }
    }

    public void draw(Graphics g) {
        TextRenderer.setGraphics(g);
        graphics = g;
        // The clip is reset to the full 240 by 320 screen each frame; drawGame narrows it to the
        // viewport for part of its drawing.
        TextRenderer.setClipRect(g, 0, 0, 240, 320);
        switch (screen) {
            case SCREEN_MENU:
            case SCREEN_OPTIONS:
                drawMenu(g);
                break;
            case SCREEN_MORE_GAMES:
                moreGames.paint(g);
                break;
            default:
                drawGame(g);
                break;
        }
    }

    // =====================================================================
    //  Screens and menus
    // =====================================================================

    static void changeScreen(int next) {
        // Records where the game came from before switching.
        prevScreen = screen;
        showScreen(next);
    }

    static void showScreen(int next) {
        screen = next;
        // Entering the menu rebuilds it and clears the kill and loss counts for the next level.
        if (next == SCREEN_MENU) {
            buildMainMenu();
            enemyUnitsLost = 0;
            playerUnitsLost = 0;
        }
        Viewport.fullRedraw = true;
    }

    /** Rebuilt each time, since continue and more games come and go. */
    static void buildMainMenu() {
        // Item positions are 0 campaign, 1 skirmish, 2 continue, 3 options, 4 more games, 5 exit;
        // hide takes these positions.
        mainMenu = new TrackSequence(SCREEN_MENU);
        mainMenu.addValue(T_CAMPAIGN);
        mainMenu.addValue(T_SKIRMISH);
        mainMenu.addValue(T_CONTINUE);
        if (SlotStore.getInstance().isSlotFree(SAVE_SLOT)) {
            mainMenu.hide(2);
        }
        mainMenu.addValue(T_OPTIONS);
        mainMenu.addValue(T_MORE_GAMES);
        // More games is hidden only when there is neither an in-game list nor an outside page.
        if (!moreGames.isEnabled() && SDKMIDlet.moreGamesMode == 0) {
            mainMenu.hide(4);
        }
        mainMenu.addValue(T_EXIT);
    }

    static void updateMenu(int keys) {
        // Only one key acts per frame, in the order of the branches below.
        TrackSequence menu = screen == SCREEN_MENU ? mainMenu : optionsMenu;
        if ((keys & K_UP) != 0) {
            menu.previous();
        } else if ((keys & K_DOWN) != 0) {
            menu.next();
        } else if ((keys & (K_LEFT | K_RIGHT)) != 0) {
            if ((keys & K_LEFT) != 0) {
                menu.stepDown();
            } else {
                menu.stepUp();
            }
            // After a left or right step, the new value of the item under the cursor takes effect
            // at once.
            applyOption(menu.getValue(menu.cursor), menu.ranges[menu.cursor] & 0xff);
        } else if ((keys & (K_FIRE | K_SOFT_LEFT)) != 0) {
            chooseMenuItem(menu.getValue(menu.cursor));
        } else if ((keys & K_SOFT_RIGHT) != 0 && screen == SCREEN_OPTIONS) {
            changeScreen(SCREEN_MENU);
        }
    }

    static void applyOption(int item, int value) {
        switch (item) {
            case T_SOUND:
                SoundManager.setEnabled(value == 1);
                break;
            case T_VOLUME:
                // Volume runs 0 to 4 on a scale of 4.
                SoundManager.setVolumeScale(value, 4);
                break;
            case T_VIBRATION:
                vibrationEnabled = value == 1;
                break;
            case T_DIFFICULTY:
                difficulty = value;
                break;
        }
    }

    static void chooseMenuItem(int item) {
        switch (item) {
            case T_CAMPAIGN:
            case T_SKIRMISH:
                // A new game starts from level 0 with no money, score or army.
                isSkirmish = item == T_SKIRMISH;
                levelIndex = 0;
                campaignLevel = 0;
                skirmishLevel = 0;
                money = 0;
                score = 0;
                // Fresh arrays hold null, so restoreArmy brings no units into the first level.
                armyData = new byte[2][];
                prepareLevel();
                break;
            case T_CONTINUE:
                // Loading sets levelIndex, the mode and the army before the level is prepared.
                loadProgress();
                prepareLevel();
                break;
            case T_OPTIONS:
                changeScreen(SCREEN_OPTIONS);
                break;
            case T_MORE_GAMES:
                if (moreGames.isEnabled()) {
                    moreGames.start();
                    changeScreen(SCREEN_MORE_GAMES);
                } else {
                    // Without an in-game list, the MIDlet opens the outside page instead.
                    SDKMIDlet.instance.openMoreGames();
                }
                break;
            case T_EXIT:
                SDKMIDlet.instance.stopGame();
                break;
            case T_BACK:
                changeScreen(SCREEN_MENU);
                break;
        }
    }

    static void updateMoreGames(int keys) {
        if ((keys & K_UP) != 0) {
            // The arrow and fire keys are passed to the list as its own key codes.
            moreGames.pressKey(0x20);
        }
        if ((keys & K_DOWN) != 0) {
            moreGames.pressKey(0x40);
        }
        if ((keys & (K_LEFT | K_RIGHT)) != 0) {
            moreGames.pressKey(0x08);
        }
        if ((keys & K_FIRE) != 0) {
            moreGames.pressKey(0x04);
        }
        // The menu shows its back label on the left and its confirm label on the right.
        if ((keys & K_SOFT_LEFT) != 0) {
            moreGames.pressKey(1);
        }
        if ((keys & K_SOFT_RIGHT) != 0) {
            moreGames.pressKey(2);
        }
        // Updates after the keys; once the list stops running, the game returns to the menu.
        moreGames.update();
        if (!moreGames.isRunning()) {
            changeScreen(SCREEN_MENU);
        }
    }

    /** The background the menus, and the more-games menu, are drawn on. */
    static Image currentImage() {
        return background;
    }

    static void drawPlainScreen(Graphics g, int which) {
        g.setColor(0x102040);
        g.fillRect(0, 0, 240, 320);
        if (which == SCREEN_MENU) {
            TextRenderer.setStyle(styles[0]);
            TextRenderer.drawText(TextRenderer.loadText(T_TITLE, textBuffer), 120, 40, Graphics.HCENTER);
        }
    }

    static void drawMenu(Graphics g) {
        // The plain screen is painted only when there is no background image.
        if (currentImage() != null) {
            g.drawImage(currentImage(), 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            drawPlainScreen(g, -1);
        }
        TextRenderer.setStyle(styles[0]);
        TextRenderer.drawText(TextRenderer.loadText(screen == SCREEN_MENU ? T_TITLE : T_OPTIONS, textBuffer), 120, 40, Graphics.HCENTER);
        TrackSequence menu = screen == SCREEN_MENU ? mainMenu : optionsMenu;
        // At most five items show; the marks tell that more lie above or below.
        int first = 0;
        int shown = 0;
        // Walks back from the cursor over up to four visible items, so the cursor is at most the
        // fifth row. With all items visible and the cursor at 5, first is 1.
        for (int i = menu.cursor; i > 0 && shown < 4; i--) {
            // Flag 0x8 marks a hidden item, which takes no row.
            if ((menu.flags[i - 1] & 0x8) == 0) {
                first = i - 1;
                shown++;
            }
        }
        int y = 100;
        int last = first;
        shown = 0;
        // Draws at most five visible items, 24 pixels apart from y = 100.
        for (int i = first; i < menu.count && shown < 5; i++) {
            if ((menu.flags[i] & 0x8) != 0) {
                continue;
            }
            String label = TextRenderer.loadText(menu.getValue(i), textBuffer).toString();
            // Items with flag 0x2 show their value after the label.
            if ((menu.flags[i] & 0x2) != 0) {
                label = label + ": " + optionText(menu.getValue(i), menu.ranges[i] & 0xff);
            }
            TextRenderer.setStyle(styles[i == menu.cursor ? 3 : 2]);
            TextRenderer.drawString(label, 120, y, Graphics.HCENTER);
            y += 24;
            last = i;
            shown++;
        }
        g.setColor(0xFFFFFF);
        // Up and down marks tell that visible items lie beyond the ones shown.
        if (menu.hasVisibleBefore(first, 0)) {
            g.fillTriangle(120, 84, 114, 92, 126, 92);
        }
        if (menu.hasEnoughVisibleAfter(last, 0)) {
            g.fillTriangle(120, y + 8, 114, y, 126, y);
        }
        // Options offer Back on the right soft key; the main menu shows nothing there.
        drawSoftKeys(g, T_SELECT, screen == SCREEN_OPTIONS ? T_BACK : -1);
    }

    static String optionText(int item, int value) {
        switch (item) {
            case T_SOUND:
            case T_VIBRATION:
                // Value 1 gives T_ON and value 0 the string after it.
                return TextRenderer.loadText(T_ON + 1 - value, textBuffer).toString();
            case T_DIFFICULTY:
                return TextRenderer.loadText(T_EASY + value, textBuffer).toString();
            default:
                return String.valueOf(value);
        }
    }

    static void drawSoftKeys(Graphics g, int left, int right) {
        TextRenderer.setStyle(styles[2]);
        // A negative id leaves that soft key blank.
        if (left >= 0) {
            TextRenderer.drawText(TextRenderer.loadText(left, textBuffer), 2, 318, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (right >= 0) {
            TextRenderer.drawText(TextRenderer.loadText(right, textBuffer), 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    // =====================================================================
    //  Progress (SlotStore)
    // =====================================================================

    static void saveProgress() {
        // The army is captured first, so the record holds the teams as they are now.
        captureArmy();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Record layout: mode, campaign level, skirmish level and difficulty as bytes, money and
        // score as ints, then two army records.
        MathUtil.writeByte(out, (byte) (isSkirmish ? 1 : 0));
        MathUtil.writeByte(out, (byte) campaignLevel);
        MathUtil.writeByte(out, (byte) skirmishLevel);
        MathUtil.writeByte(out, (byte) difficulty);
        MathUtil.writeInt(out, money);
        MathUtil.writeInt(out, score);
        for (int t = 0; t < 2; t++) {
            // A team that does not exist is stored as a record whose five unit places are all 28,
            // empty.
            byte[] army = armyData[t] != null ? armyData[t] : new byte[] {28, 28, 28, 28, 28, 26};
            out.write(army, 0, army.length);
        }
        SlotStore.getInstance().saveSlot(SAVE_SLOT, out.toByteArray());
    }

    static void loadProgress() {
        // Fields are read back in the order saveProgress wrote them.
        ByteArrayInputStream in = new ByteArrayInputStream(SlotStore.getInstance().loadSlot(SAVE_SLOT));
        isSkirmish = MathUtil.readByte(in) == 1;
        campaignLevel = MathUtil.readByte(in);
        skirmishLevel = MathUtil.readByte(in);
        difficulty = MathUtil.readByte(in);
        // Keeps the options menu showing the loaded difficulty.
        optionsMenu.setLowByte(T_DIFFICULTY, difficulty);
        money = MathUtil.readInt(in);
        score = MathUtil.readInt(in);
        for (int t = 0; t < 2; t++) {
            armyData[t] = new byte[6];
            // Six bytes per team, the size of the default record.
            in.read(armyData[t], 0, 6);
        }
        levelIndex = isSkirmish ? skirmishLevel : campaignLevel;
    }

    /** Keeps the player's teams as UnitGroup.encodeUnits records, for the save and the next level. */
    static void captureArmy() {
        for (int t = 0; t < 2; t++) {
            // Side 0 is the player's; teams 1 and 2 go to records 0 and 1.
            UnitGroup team = ScriptRunner.findTeam((short) 0, (short) (t + 1));
            armyData[t] = team == null ? null : team.encodeUnits(0);
        }
    }

    static void restoreArmy() {
        for (int t = 0; t < 2; t++) {
            if (armyData[t] == null) {
                continue;
            }
            // Only the first five bytes are unit types; 28 means no unit in that place.
            for (int k = 0; k < 5; k++) {
                if (armyData[t][k] != 28) {
                    addPlayerUnit(t + 1, armyData[t][k]);
                }
            }
        }
    }

    /** A unit joins player team 1 or 2 at the rally point. */
    static void addPlayerUnit(int teamId, int type) {
        // Counts units asked for but not yet placed.
        pendingUnits++;
        // The team's counting register is MEM_PLAYER_TEAMS + teamId - 1, so 40 for team 1 and 41
        // for team 2; the unit appears at hotspot RALLY_POINT.
        ScriptRunner.addUnits(new short[] {0, (short) teamId, (short) (MEM_PLAYER_TEAMS + teamId - 1), (short) type, 1, 1, RALLY_POINT}, false);
    }

    // =====================================================================
    //  Levels
    // =====================================================================

    /**
     * Loads level levelIndex of the current mode: map, tiles and mission script. A campaign level
     * past the trial asks for the activation first, after the finished level's summary;
     * SDKMIDlet.resetWorld brings the game back here.
     */
    static void prepareLevel() {
        // Clearing the overlay first keeps a reload request (37) from firing again.
        overlay = 0;
        // Only campaign levels from index 2 on wait for the activation; skirmish never does. The
        // level is loaded again when SDKMIDlet.resetWorld sets worldMode.
        if (!isSkirmish && levelIndex >= TRIAL_LEVELS && !PurchaseStore.isBought()) {
            activationDue = true;
            return;
        }
        // Coming from a level, its surviving army goes on to the next one.
        if (screen == SCREEN_CAMPAIGN || screen == SCREEN_SKIRMISH) {
            captureArmy();
        }
        SoundManager.stopCurrent();
        // The argument is 0 for every level; the level number reaches the script through
        // memory[23] instead.
        ScriptRunner.loadLevel((byte) 0);
        Viewport.loadModules(RES_TILE_MODULES);
        Viewport.tileSheet = ResourceLoader.loadImage(RES_TILE_SHEET);
        // The script depends on the mode, with 64 bytes of memory.
        ScriptVM.init(isSkirmish ? RES_SKIRMISH_SCRIPT : RES_CAMPAIGN_SCRIPT, MEMORY_SIZE);
        ScriptVM.createEmpty();
        ScriptVM.memory[23] = (byte) levelIndex;
        // The level is emptied only after the new map and script are loaded, since resetLevel
        // rebuilds walls and collision from Viewport.
        resetLevel();
        gameMode = STATE_BATTLE;
        nextState = -1;
        ScriptRunner.cinematicSkipped = false;
        ScriptRunner.cinematicActive = false;
        // Skirmish levels do not call startLevel, so they neither start the clock here nor save.
        if (isSkirmish) {
            skirmishLevel = levelIndex;
        } else {
            campaignLevel = levelIndex;
            startLevel();
        }
        // Switching to the level screen comes last, so captureArmy above ran while the previous
        // level's screen was still current.
        changeScreen(isSkirmish ? SCREEN_SKIRMISH : SCREEN_CAMPAIGN);
    }

    /** Empties the map of teams, buildings and effects, then brings the player's army back. */
    static void resetLevel() {
        // Clears all three sides: their teams and the unit counts kept by UnitGroup.
        for (int side = 0; side < 3; side++) {
            for (int i = 0; i < groupCounts[side]; i++) {
                unitGroups[side][i] = null;
            }
            groupCounts[side] = 0;
            UnitGroup.unitCounts[side] = 0;
            UnitGroup.specialCounts[side] = 0;
        }
        entities.removeAllElements();
        walls.removeAllElements();
        // The wall list is refilled with the map objects that are marked as registered.
        for (int i = 0; i < Viewport.objectCount; i++) {
            if (Viewport.sprites[i].registered) {
                walls.addElement(Viewport.sprites[i]);
            }
        }
        for (int i = 0; i < 25; i++) {
            buildings[i] = Building.EMPTY_SLOT;
        }
        for (int i = 0; i < builtCounts.length; i++) {
            builtCounts[i] = 0;
        }
        builtMask = 0;
        // Power and cost totals are recomputed for the empty grid.
        Building.recalculateTotals();
        Viewport.loadCollisionMap();
        Viewport.fullRedraw = true;
        Effect.initPool();
        for (int i = 0; i < explosions.length; i++) {
            explosions[i] = null;
        }
        selectedTeam = null;
        selectedGroup = 0;
        playerGroupCount = 0;
        pendingUnits = 0;
        killScore = 0;
        scoringEnabled = false;
        timerActive = false;
        textFlying = false;
        availableMask = 0;
        blockedMask = 0;
        requiredMask = 0;
        requiredSlot = -1;
        sellBlockA = -1;
        sellBlockB = -1;
        highlightX = -1;
        cellX = -1;
        skipUnitList = false;
        // The saved army returns last, after the teams were emptied, so its units form new teams.
        restoreArmy();
    }

    /** Skirmish: a fresh copy of the level's wave table and the time bonus steps. */
    static void setupLevel() {
        // A fresh copy, so the += below never changes WAVES itself.
        waveTable = new byte[WAVES.length][];
        for (int i = 0; i < WAVES.length; i++) {
            waveTable[i] = new byte[WAVES[i].length];
            System.arraycopy(WAVES[i], 0, waveTable[i], 0, WAVES[i].length);
            // Later skirmish levels bring more units in each wave.
            waveTable[i][0] += skirmishLevel;
            // Index 6 is the count of the first kind. At skirmish level 2, wave 0 grows from 4 to
            // 6 units in all and from 3 to 5 of type 20.
            waveTable[i][6] += skirmishLevel;
        }
        waveIndex = 100;
        waveMin = 1;
        // 3 to 5 depending on difficulty 0 to 2.
        waveMax = 3 + difficulty;
        timeLimits = TIME_LIMITS;
        timeBonuses = TIME_BONUSES;
        // Three time steps, matching the length of TIME_LIMITS.
        timeCount = TIME_LIMITS.length;
    }

    /** The level's clock starts and the progress is saved. */
    static void startLevel() {
        // The clock and the save belong to the level's start, so Continue restarts the level that
        // was running.
        levelStartTime = System.currentTimeMillis();
        levelTimer = 0;
        saveProgress();
    }

    /** Starts the current level again. */
    static void reload() {
        // The reload is put off to the next frame through overlay 37, where updateGame loads the
        // level again.
        levelToLoad = (byte) levelIndex;
        setOverlay(37);
    }

    /** Redraws the map and retraces the collision grid under the base. */
    static void refreshMap() {
        Viewport.loadCollisionMap();
        for (int i = 0; i < 25; i++) {
            if (buildings[i].type >= 0) {
                // drawOutline takes column, row and a value of 80.
                buildings[i].drawOutline(i % 5, i / 5, (byte) 80);
            }
        }
        Viewport.fullRedraw = true;
    }

    /** The mode's last level is finished: 12 campaign levels, 10 skirmish ones, as finishLevel counts. */
    static boolean allLevelsDone() {
        // With 12 campaign levels, index 12 is past the last one.
        return levelIndex >= (isSkirmish ? 10 : 12);
    }

    static int computeBonus() {
        // Level 3 with 450 money saved at battle start gives 300 + 45 = 345.
        levelBonus = levelIndex * 100 + savedMoney / 10;
        return levelBonus;
    }

    static int costOf(int item) {
        // Items past PRICES, such as enemy types, cost 0.
        return item < PRICES.length ? PRICES[item] : 0;
    }

    /** Drops the routine calls still queued for this frame. */
    static void clearRoutines() {
        // Setting the stack top to 0 drops the queued calls.
        ScriptVM.stackTop = 0;
    }

    /** The player's units stop and gather around their team's centre. */
    static void resetUnits() {
        for (int i = 0; i < groupCounts[0]; i++) {
            UnitGroup team = unitGroups[0][i];
            for (int k = 0; k < team.count; k++) {
                // Each unit is put back at its own slot around the team.
                team.units[k].placeAt(team.units[k].slot);
            }
        }
    }

    static void setOverlay(int which) {
        // A summary always opens on its first page.
        overlay = which;
        summaryPage = 1;
        if (which == 36) {
            // Reaching a summary saves progress; game over stops the music.
            saveProgress();
        } else if (which == 6) {
            SoundManager.stopCurrent();
        }
    }

    static void setState(int state) {
        // returnState is taken only when moving from a non-modal state into a modal one. Battle,
        // then dialog, then message still returns to battle.
        boolean modal = state == STATE_MESSAGE || state == STATE_DIALOG || state == STATE_COOL_MESSAGES;
        if (modal && gameMode != STATE_MESSAGE && gameMode != STATE_DIALOG && gameMode != STATE_COOL_MESSAGES) {
            returnState = gameMode;
        }
        gameMode = state;
    }

    static void closeModal() {
        gameMode = returnState;
    }

    /**
     * Build mode begins: the first one after the base was reset starts at the home cell, later
     * ones where the cursor was left; the camera goes to the cursor.
     */
    static void placeBuildCursor(int homeDue) {
        // The old flag decides this time and the argument is stored for the next build mode.
        if (cursorHomeDue == 1) {
            cursorX = homeCol;
            cursorY = homeRow;
        }
        cursorHomeDue = homeDue;
        Viewport.centerOnTarget(null, cursorY, cursorX);
    }

    // =====================================================================
    //  Buildings
    // =====================================================================

    static void placeBuilding(int x, int y, Building building) {
        // The cell index is row * 5 + column, the same as the grid loops use.
        buildings[y * 5 + x] = building;
    }

    /** Counts the player's buildings by type, so builtMask follows sales and losses too. */
    static void registerBuilding(Building building, int delta) {
        // Only the player's building types 0 to 9 are counted.
        if (building.type < 0 || building.type >= builtCounts.length || building.team != 0) {
            return;
        }
        builtCounts[building.type] += delta;
        // The count never goes below 0. This only clears the type's bit; nothing here sets it when
        // the count rises.
        if (builtCounts[building.type] <= 0) {
            builtCounts[building.type] = 0;
            builtMask &= ~(1 << building.type);
        }
    }

    /** The map under a building whose look changed is drawn again. */
    static void refreshBuilding(Building building) {
        // A 48 by 48 square around the building's centre.
        Viewport.addClippedRect(building.x - 24, building.y - 24, 48, 48);
    }

    /**
     * The nearest player building of a type (-1 any) to x, y, packed as x << 16 | y; -1 when none.
     * With anyType, a search for a type that finds none takes any building. The unit aims at it.
     */
    static int findBuilding(int x, int y, int type, boolean anyType, Unit unit) {
        Building best = null;
        int bestDistance = Integer.MAX_VALUE;
        // Pass 0 keeps only the wanted type. Pass 1 runs only when anyType is set, a type was
        // asked for and pass 0 found nothing; it takes any player building.
        for (int pass = 0; pass < 2 && best == null; pass++) {
            for (int i = 0; i < 25; i++) {
                Building b = buildings[i];
                if (b.type < 0 || b.team != 0 || (pass == 0 && type >= 0 && b.type != type)) {
                    continue;
                }
                // An approximate distance, enough for comparing candidates.
                int d = MathUtil.approxDistance(b.x - x, b.y - y);
                if (d < bestDistance) {
                    bestDistance = d;
                    best = b;
                }
            }
            if (!anyType || type < 0) {
                break;
            }
        }
        if (best == null) {
            return -1;
        }
        unit.target = best;
        // x goes in the high 16 bits and y in the low 16; (100, 40) gives 0x00640028.
        return (best.x << 16) | (best.y & 0xFFFF);
    }

    static void registerWall(Wall wall) {
        walls.addElement(wall);
    }

    // =====================================================================
    //  Units and teams
    // =====================================================================

    /** Gives a new unit its sprites and the figures of its type. */
    static void applyUnitType(Unit unit) {
        int type = unit.type;
        unit.bodySprite = unitBody;
        // Only types 15, 16 and 23 get a turret sprite.
        unit.turretSprite = (type == 15 || type == 16 || type == 23) ? unitTurret : null;
        // The type indexes the stat tables, so it must be below 25.
        unit.maxHealth = UNIT_HEALTH[type];
        unit.health = unit.maxHealth;
        unit.attackPower = UNIT_ATTACK[type];
        unit.defense = UNIT_DEFENSE[type];
        unit.moveSpeed = UNIT_SPEED[type];
    }

    static void addEntity(PlacedUnit unit) {
        entities.addElement(unit);
    }

    static void removeEntity(PlacedUnit unit) {
        entities.removeElement(unit);
    }

    static void forgetTeam(UnitGroup team) {
        int side = team.side;
        // The team's entry is removed and the later ones move down one, so the array stays packed.
        for (int i = 0; i < groupCounts[side]; i++) {
            if (unitGroups[side][i] != team) {
                continue;
            }
            for (int k = i; k < groupCounts[side] - 1; k++) {
                unitGroups[side][k] = unitGroups[side][k + 1];
            }
            groupCounts[side]--;
            unitGroups[side][groupCounts[side]] = null;
            break;
        }
        for (int k = 0; k < team.count; k++) {
            removeEntity(team.units[k]);
        }
        // Its units leave the drawing list and the side's unit count.
        UnitGroup.unitCounts[side] -= team.count;
        if (selectedTeam == team) {
            selectedTeam = null;
        }
    }

    static void onPlayerGroupLost() {
        ScriptRunner.showCoolMessages(new short[] {1, T_TEAM_LOST});
    }

    /** The selected player team walks to the point the camera looks at. */
    static void orderSelectedTeam() {
        // There may be no team at the selected index.
        if (selectedGroup >= groupCounts[0]) {
            return;
        }
        UnitGroup team = unitGroups[0][selectedGroup];
        // The target is the world point at the centre of the view.
        team.targetX = Viewport.scrollX + Viewport.viewportWidth / 2;
        team.targetY = Viewport.scrollY + Viewport.viewportHeight / 2;
        for (int k = 0; k < team.count; k++) {
            team.units[k].pathTo((short) team.targetX, (short) team.targetY);
        }
    }

    // =====================================================================
    //  Effects and camera
    // =====================================================================

    /** An explosion of sequence seq; a negative delay holds its first frame that much longer. */
    static void addEffect(int delay, int x, int y, AnimationData sheet, byte seq) {
        for (int i = 0; i < explosions.length; i++) {
            if (explosions[i] == null) {
                explosions[i] = new Animation(sheet);
                // The arguments after seq are passed as 0 and 1.
                explosions[i].play(seq, (byte) 0, (byte) 1);
                explosions[i].elapsed = delay;
                explosionX[i] = x;
                explosionY[i] = y;
                return;
            }
        }
    }

    static void centerCamera(int x, int y, boolean smooth) {
        Viewport.playerX = x;
        Viewport.playerY = y;
        if (smooth) {
            // The remaining distance between the view's centre and the target is stored as a
            // delta; updateCamera then moves toward it through applyScrollDelta.
            Viewport.scrollDeltaX = x - (Viewport.scrollX + Viewport.viewportWidth / 2);
            Viewport.scrollDeltaY = y - (Viewport.scrollY + Viewport.viewportHeight / 2);
            Viewport.clampScrollDelta();
        } else {
            // Jumps at once, kept between 0 and the largest scroll on each axis.
            Viewport.scrollX = Math.max(0, Math.min(Viewport.scrollMaxX, x - Viewport.viewportWidth / 2));
            Viewport.scrollY = Math.max(0, Math.min(Viewport.scrollMaxY, y - Viewport.viewportHeight / 2));
            Viewport.scrollDeltaX = 0;
            Viewport.scrollDeltaY = 0;
        }
    }

    // =====================================================================
    //  Messages and dialogs
    // =====================================================================

    static void showDialog(Text text, int type) {
        dialogType = type;
        // Text is wrapped 8 pixels narrower than the box.
        dialogScroller = new TextScroller(text, textStyle, messageRect[2] - 8, messageRect[3]);
        setState(STATE_DIALOG);
    }

    static void openDialog(int textId, int type) {
        showDialog(TextRenderer.loadText(textId, null), type);
    }

    static void answerDialog(boolean yes) {
        // The modal is closed first, so a failure dialog opened by a purchase returns to the state
        // before this one.
        closeModal();
        if (!yes) {
            return;
        }
        switch (dialogType) {
            case DIALOG_CONFIRM_BUILDING:
                buyBuilding(buildPlan[selectedSlot]);
                break;
            case DIALOG_CONFIRM_UNIT:
                buyUnit(buildPlan[selectedSlot]);
                break;
            case DIALOG_CONFIRM_SELL:
                // The sale applies to the cell under the build cursor.
                sellBuilding(cursorY * 5 + cursorX);
                break;
        }
    }

    // =====================================================================
    //  Build mode
    // =====================================================================

    /** The items the masks allow: buildings 1 to 9, then units from 10 unless they are skipped. */
    static void makeBuildPlan() {
        buildPlanCount = 0;
        // Item 0 is never offered; with skipUnitList only buildings 1 to 9 are.
        int last = skipUnitList ? 9 : PRICES.length - 1;
        for (int item = 1; item <= last; item++) {
            if ((availableMask & (1 << item)) != 0 && (blockedMask & (1 << item)) == 0) {
                buildPlan[buildPlanCount++] = (byte) item;
            }
        }
        // The list opens at its first item.
        selectedSlot = 0;
    }

    static void updateBuildMode(int keys) {
        if (buildModeActive) {
            if ((keys & K_UP) != 0 && buildPlanCount > 0) {
                // Moves up with wrap-around; with 3 items, up from 0 goes to 2.
                selectedSlot = (selectedSlot + buildPlanCount - 1) % buildPlanCount;
            } else if ((keys & K_DOWN) != 0 && buildPlanCount > 0) {
                selectedSlot = (selectedSlot + 1) % buildPlanCount;
            } else if ((keys & (K_FIRE | K_SOFT_LEFT)) != 0 && buildPlanCount > 0) {
                buildModeActive = false;
                int item = buildPlan[selectedSlot];
                // Buildings (below 10) and units use different message codes.
                ScriptRunner.showMessage(item < 10 ? new short[] {10003, (short) item} : new short[] {10004, (short) item});
            } else if ((keys & K_SOFT_RIGHT) != 0) {
                buildModeActive = false;
            }
            return;
        }
        if ((keys & K_UP) != 0) {
            // Adding 4 modulo 5 moves up one row with wrap-around.
            cursorY = (cursorY + 4) % 5;
        } else if ((keys & K_DOWN) != 0) {
            cursorY = (cursorY + 1) % 5;
        } else if ((keys & K_LEFT) != 0) {
            cursorX = (cursorX + 4) % 5;
        } else if ((keys & K_RIGHT) != 0) {
            cursorX = (cursorX + 1) % 5;
        } else if ((keys & K_FIRE) != 0) {
            Building b = buildings[cursorY * 5 + cursorX];
            // An empty cell opens the list. Type 0 and the two blocked types cannot be sold;
            // anything else is offered at half price.
            if (b.type < 0) {
                makeBuildPlan();
                buildModeActive = true;
            } else if (b.type == 0 || b.type == sellBlockA || b.type == sellBlockB) {
                openDialog(T_NO_SELL, 0);
            } else {
                showDialog(TextRenderer.loadText(T_SELL_FOR, null)
                        .substituteOne(TextRenderer.loadText(T_BUILDING_NAMES + b.type, textBuffer).toString())
                        .plusText(" " + costOf(b.type) / 2), DIALOG_CONFIRM_SELL);
            }
            return;
        } else if ((keys & K_SOFT_LEFT) != 0) {
            ScriptRunner.showMessage(new short[] {10002, 0});
            return;
        } else if ((keys & K_SOFT_RIGHT) != 0) {
            leaveBuildMode();
            return;
        } else {
            return;
        }
        // Only cursor moves reach this point; the other branches return first.
        Viewport.centerOnTarget(null, cursorY, cursorX);
    }

    static void buyBuilding(int type) {
        int cell = cursorY * 5 + cursorX;
        // Money is checked before the cell, so a full cell with too little money still shows the
        // no-money dialog.
        if (money < costOf(type)) {
            openDialog(T_NO_MONEY, 0);
            return;
        }
        if (buildings[cell].type >= 0) {
            return;
        }
        money -= costOf(type);
        // The new building belongs to team 0, the player's.
        buildings[cell] = new Building((byte) type, 0, (byte) cursorX, (byte) cursorY, true);
    }

    static void buyUnit(int type) {
        UnitGroup team = null;
        int teamId = 0;
        // Team 1 is tried before team 2. A team that does not exist yet, or has fewer than five
        // units, takes the unit.
        for (int t = 1; t <= 2 && teamId == 0; t++) {
            team = ScriptRunner.findTeam((short) 0, (short) t);
            if (team == null || team.count < 5) {
                teamId = t;
            }
        }
        if (teamId == 0) {
            openDialog(T_TEAMS_FULL, 0);
            return;
        }
        if (money < costOf(type)) {
            openDialog(T_NO_MONEY, 0);
            return;
        }
        money -= costOf(type);
        addPlayerUnit(teamId, type);
    }

    static void sellBuilding(int cell) {
        // Half price with integer division: 350 gives 175.
        money += costOf(buildings[cell].type) / 2;
        removeBuilding(cell);
    }

    /** Frees a cell: the building leaves the grid and the power balance. */
    static void removeBuilding(int cell) {
        Building b = buildings[cell];
        // The cell is emptied before the building's removal, and the totals and power state are
        // recomputed after it.
        buildings[cell] = Building.EMPTY_SLOT;
        b.remove(b.x, b.y, cell);
        Building.recalculateTotals();
        Building.applyPowerState();
    }

    /** The battle starts only once the required buildings stand. */
    static void leaveBuildMode() {
        // A requiredSlot outside 0 to 24 counts as met.
        boolean slotBuilt = requiredSlot < 0 || requiredSlot >= 25 || buildings[requiredSlot].type >= 0;
        // Every type in requiredMask must have at least one building.
        if ((builtMask & requiredMask) != requiredMask || !slotBuilt) {
            openDialog(T_REQUIRED, 0);
            return;
        }
        // The money at battle start feeds computeBonus.
        savedMoney = money;
        scoringEnabled = true;
        SoundManager.stopCurrent();
        SoundManager.setLoopCount(1);
        setState(STATE_BATTLE);
    }

    // =====================================================================
    //  The level, frame by frame
    // =====================================================================

    static void updateGame(long now, int dt, int keys) {
        // Overlays take the frame before anything else.
        switch (overlay) {
            case 37:
                overlay = 0;
                levelIndex = levelToLoad;
                prepareLevel();
                return;
            case 6:
                if ((keys & (K_FIRE | K_SOFT_LEFT | K_SOFT_RIGHT)) != 0) {
                    changeScreen(SCREEN_MENU);
                }
                return;
            case 36:
                if ((keys & (K_FIRE | K_SOFT_LEFT | K_SOFT_RIGHT)) != 0) {
                    // The first key turns to page 2. The next one leaves for the menu after the
                    // last level, or otherwise clears the overlay and the counts.
                    if (summaryPage == 1) {
                        summaryPage = 2;
                    } else if (allLevelsDone()) {
                        changeScreen(SCREEN_MENU);
                    } else {
                        overlay = 0;
                        enemyUnitsLost = 0;
                        playerUnitsLost = 0;
                    }
                }
                return;
        }
        // Without script memory no level is loaded.
        if (ScriptVM.memory == null) {
            return;
        }
        switch (gameMode) {
            case STATE_BUILD:
                // Construction timers run on while the player builds; the script waits.
                updateBuildMode(keys);
                tickWorld(now, dt);
                return;
            case STATE_MESSAGE:
                // Modal text returns early, so neither the script nor the world moves behind it.
                updateScroller(messageScroller, keys, false);
                return;
            case STATE_DIALOG:
                updateScroller(dialogScroller, keys, true);
                return;
            case STATE_COOL_MESSAGES:
                coolMsgs[coolMsgIndex].tick(dt);
                coolMsgTime += dt;
                // Each message stays for 3 seconds or until fire; after the last one, the state
                // the messages interrupted returns.
                if (coolMsgTime > 3000 || (keys & K_FIRE) != 0) {
                    coolMsgTime = 0;
                    coolMsgIndex++;
                    if (coolMsgIndex >= coolMsgCount) {
                        closeModal();
                    }
                }
                break;
            case STATE_CINEMATIC:
                if (!ScriptRunner.cinematicActive && nextState >= 0) {
                    setState(nextState);
                    nextState = -1;
                }
                break;
            case STATE_BATTLE:
                updateBattleKeys(keys);
                break;
        }
        // Routines queued while the scripts ran are executed afterward.
        if (ScriptVM.runAll()) {
            ScriptRunner.executeRoutines();
        }
        // The script may have set an overlay or released the VM during this frame.
        if (overlay != 0 || ScriptVM.memory == null) {
            return;
        }
        tickWorld(now, dt);
    }

    static void updateScroller(TextScroller scroller, int keys, boolean dialog) {
        if ((keys & K_UP) != 0) {
            scroller.scrollBack();
        } else if ((keys & (K_DOWN | K_FIRE)) != 0 && scroller.canScrollForward()) {
            scroller.scrollForward();
        } else if ((keys & (K_FIRE | K_SOFT_LEFT)) != 0) {
            if (dialog) {
                answerDialog(true);
            } else {
                closeModal();
            }
        } else if ((keys & K_SOFT_RIGHT) != 0) {
            if (dialog) {
                answerDialog(false);
            } else {
                closeModal();
            }
        }
    }

    static void updateBattleKeys(int keys) {
        // 0 or # picks the next team and makes the camera follow it.
        if ((keys & (K_ZERO | K_HASH)) != 0 && groupCounts[0] > 0) {
            selectedGroup = (selectedGroup + 1) % groupCounts[0];
            cameraMode = 1;
        } else if ((keys & K_FIRE) != 0) {
            orderSelectedTeam();
        } else if ((keys & (K_UP | K_DOWN | K_LEFT | K_RIGHT)) != 0) {
            // An arrow key hands the camera back to scrolling.
            cameraMode = 0;
        } else if ((keys & (K_SOFT_LEFT | K_STAR)) != 0) {
            ScriptRunner.showMessage(new short[] {10002, 0});
        } else if ((keys & K_SOFT_RIGHT) != 0) {
            changeScreen(SCREEN_MENU);
        }
    }

    static void tickWorld(long now, int dt) {
        // The level clock and the script timer both advance by the capped frame time.
        levelTicks++;
        levelTimer += dt;
        if (timerActive) {
            timerElapsed += dt;
            if (timerElapsed >= timerLimit) {
                timerActive = false;
                ScriptVM.memory[MEM_TIMER_EXPIRED] = 1;
            }
        }
        if (textFlying) {
            // Register 18 is cleared when the text leaves.
            flyElapsed += dt;
            // The text flies in for flyTimeMs, then stays as long again.
            if (flyElapsed > 2 * flyTimeMs) {
                textFlying = false;
                ScriptVM.memory[18] = 0;
            }
        }
        for (int i = 0; i < 25; i++) {
            Building b = buildings[i];
            // A building with no health left is removed in this tick instead of updated.
            if (b.type >= 0 && b.health <= 0) {
                removeBuilding(i);
                if (b.type == 0 && b.team == 0) {
                    ScriptVM.memory[MEM_HOME_DESTROYED] = 1;
                }
            } else {
                b.tick(now, dt);
            }
        }
        for (int side = 0; side < 3; side++) {
            // Runs backward and checks the count again, because updating a team can remove teams
            // through forgetTeam.
            for (int i = groupCounts[side] - 1; i >= 0; i--) {
                if (i < groupCounts[side]) {
                    unitGroups[side][i].updateUnits(now, dt, true);
                }
            }
        }
        Effect.updateAll(now);
        for (int i = 0; i < explosions.length; i++) {
            if (explosions[i] != null) {
                explosions[i].update(dt);
                if (explosions[i].finished) {
                    explosions[i] = null;
                }
            }
        }
        if ((dirtyFlags & 1) != 0) {
            dirtyFlags &= ~1;
            // The cost sum and the power left after powerLimit, for example "300/150".
            powerText = Building.costSum + "/" + (Building.powerSum - powerLimit);
        }
        if (Unit.changed) {
            Unit.changed = false;
            sortEntities();
        }
        updateCamera();
    }

    /** Units lower on the map are drawn later, over the ones behind them. */
    static void sortEntities() {
        // An insertion sort on y. It keeps the order of units at the same y and is quick when
        // little has moved.
        for (int i = 1; i < entities.size(); i++) {
            Object unit = entities.elementAt(i);
            int j = i;
            while (j > 0 && ((PlacedUnit) entities.elementAt(j - 1)).y > ((PlacedUnit) unit).y) {
                entities.setElementAt(entities.elementAt(j - 1), j);
                j--;
            }
            entities.setElementAt(unit, j);
        }
    }

    static void updateCamera() {
        UnitGroup follow = selectedTeam;
        // Keys choose the followed team only in battle; selectedTeam comes first.
        if (follow == null && cameraMode == 1 && gameMode == STATE_BATTLE && selectedGroup < groupCounts[0]) {
            follow = unitGroups[0][selectedGroup];
        }
        if (follow != null && follow.count > 0) {
            follow.recenter();
            Viewport.playerX = follow.centerX;
            Viewport.playerY = follow.centerY;
            // Scrolls toward the team's centre without key input; the keys scroll only in battle
            // when no team is followed.
            Viewport.updateScroll(0);
        } else if (gameMode == STATE_BATTLE) {
            Viewport.updateScroll(heldKeys);
        }
        // Applied first, then clamped so the view never leaves the map.
        Viewport.applyScrollDelta(8);
        Viewport.scrollX = Math.max(0, Math.min(Viewport.scrollMaxX, Viewport.scrollX));
        Viewport.scrollY = Math.max(0, Math.min(Viewport.scrollMaxY, Viewport.scrollY));
    }

    // =====================================================================
    //  Drawing the level
    // =====================================================================

    static int screenX(int worldX) {
        // World to screen: viewport origin plus world coordinate minus scroll.
        return worldX + Viewport.viewportX - Viewport.scrollX;
    }

    static int screenY(int worldY) {
        return worldY + Viewport.viewportY - Viewport.scrollY;
    }

    static void drawGame(Graphics g) {
        // Without a map or tile sheet, the plain title screen is drawn.
        if (Viewport.tileIndexMap == null || Viewport.tileSheet == null) {
            drawPlainScreen(g, SCREEN_MENU);
            return;
        }
        // Map, then buildings, then units, then the clipped overlays, so later layers cover
        // earlier ones.
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        Viewport.renderScene();
        TextRenderer.setGraphics(g);
        Viewport.paintOffscreen(g);
        for (int i = 0; i < 25; i++) {
            buildings[i].draw(g);
        }
        for (int i = 0; i < entities.size(); i++) {
            ((Unit) entities.elementAt(i)).draw(g);
        }
        TextRenderer.setClipRect(g, Viewport.viewportX, Viewport.viewportY, Viewport.viewportWidth, Viewport.viewportHeight);
        // The selected team's marks are drawn inside the viewport clip.
        if (gameMode == STATE_BATTLE && selectedGroup < groupCounts[0]) {
            unitGroups[0][selectedGroup].drawUnits(g);
        }
        // Objects that units walk behind are drawn again over them, all of them after the
        // whole map was redrawn.
        if (redrawFlags != 0) {
            // After a full map redraw, every wall is marked dirty so it is drawn again.
            redrawFlags = 0;
            for (int i = 0; i < walls.size(); i++) {
                ((Wall) walls.elementAt(i)).dirty = true;
            }
        }
        // The wall layer is drawn after the units, so units pass behind these objects.
        Viewport.updateObjectActivity(0);
        for (int i = 0; i < walls.size(); i++) {
            ((Wall) walls.elementAt(i)).draw(g);
        }
        Effect.renderAll(g);
        for (int i = 0; i < explosions.length; i++) {
            if (explosions[i] != null) {
                explosions[i].draw(g, screenX(explosionX[i]), screenY(explosionY[i]));
            }
        }
        if (gameMode == STATE_BUILD) {
            drawCell(g, cursorX, cursorY, 0xFFFF00);
        }
        if (cellX >= 0) {
            drawCell(g, cellX, cellY, 0xFF4040);
        }
        // The index must be a hotspot that exists.
        if (highlightX >= 0 && highlightX < Viewport.hotspotCount) {
            int hx = screenX(Viewport.hotspots[highlightX][0]);
            int hy = screenY(Viewport.hotspots[highlightX][1]);
            TextRenderer.fillTriangleColor(hx, hy, hx - 6, hy - 10, hx + 6, hy - 10, 0xFF4040);
        }
        // The full-screen clip returns for the HUD and the overlays.
        TextRenderer.setClipRect(g, 0, 0, 240, 320);
        drawHud(g);
        if (textFlying && textBlock != null) {
            int t = Math.min(flyElapsed, flyTimeMs);
            TextRenderer.setStyle(styles[0]);
            // Moves in a straight line from start to target. With flyTimeMs 500 and 250 ms
            // elapsed, it is halfway; after flyTimeMs it stays at the target.
            TextRenderer.drawText(textBlock, flyStartX + (msgX - flyStartX) * t / flyTimeMs, flyStartY + (msgY - flyStartY) * t / flyTimeMs, 0);
        }
        switch (gameMode) {
            case STATE_BUILD:
                if (buildModeActive) {
                    drawBuildPlan(g);
                }
                break;
            case STATE_MESSAGE:
                drawBox(g, messageScroller);
                break;
            case STATE_DIALOG:
                drawBox(g, dialogScroller);
                break;
            case STATE_COOL_MESSAGES:
                if (coolMsgIndex < coolMsgCount) {
                    // Type 0 shows at the top band, any other type near the bottom.
                    int y = coolMsgTypes[coolMsgIndex] == 0 ? 30 : 268;
                    g.setColor(0x000000);
                    g.fillRect(0, y, 240, 28);
                    coolMsgs[coolMsgIndex].drawPage(g, 120, y - TextRenderer.getTextHeight() + 4, Graphics.HCENTER);
                }
                break;
        }
        if (overlay == 6 || overlay == 36) {
            drawOverlay(g);
        }
    }

    /** The outline of base grid cell x, y, on the skewed grid Building.drawOutline uses. */
    static void drawCell(Graphics g, int x, int y, int color) {
        // The grid is skewed: each column moves 32 right and 10 up, each row 10 right and 32 down.
        // Cell (1, 0) starts at baseX + 32, baseY - 10.
        int x1 = screenX(baseX + y * 10 + x * 32);
        int y1 = screenY(baseY + y * 32 - x * 10);
        g.setColor(color);
        g.drawLine(x1, y1, x1 + 32, y1 - 10);
        g.drawLine(x1 + 32, y1 - 10, x1 + 42, y1 + 22);
        g.drawLine(x1 + 42, y1 + 22, x1 + 10, y1 + 32);
        g.drawLine(x1 + 10, y1 + 32, x1, y1);
    }

    static void drawHud(Graphics g) {
        g.setColor(0x202830);
        g.fillRect(0, 0, 240, 28);
        g.fillRect(0, 300, 240, 20);
        TextRenderer.setStyle(styles[2]);
        TextRenderer.drawString("$" + money, 2, 2, 0);
        TextRenderer.drawString(TextRenderer.loadText(T_SCORE, textBuffer) + " " + score, 120, 2, Graphics.HCENTER);
        // Counts down while the script timer runs, otherwise shows elapsed level time. 125 seconds
        // reads "2:05".
        long seconds = timerActive ? (timerLimit - timerElapsed) / 1000 : levelTimer / 1000;
        TextRenderer.drawString((seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60), 238, 2, Graphics.RIGHT);
        TextRenderer.drawString(TextRenderer.loadText(T_POWER, textBuffer) + " " + powerText, 2, 15, 0);
        if (lastReward != 0 && levelTimer < 4000) {
            TextRenderer.drawString("+" + lastReward, 238, 15, Graphics.RIGHT);
        }
        switch (gameMode) {
            case STATE_BUILD:
                drawSoftKeys(g, buildModeActive ? T_BUILD : T_STATUS, buildModeActive ? T_CANCEL : T_BATTLE);
                break;
            case STATE_DIALOG:
                // Dialog types from 6 up offer Cancel; the others have only OK.
                drawSoftKeys(g, T_OK, dialogType >= DIALOG_CONFIRM_BUILDING ? T_CANCEL : -1);
                break;
            case STATE_BATTLE:
                drawSoftKeys(g, T_STATUS, T_MENU);
                break;
        }
    }

    static void drawBox(Graphics g, TextScroller scroller) {
        g.setColor(0x000000);
        // The box is 8 pixels taller than messageRect's height, matching the scroller's text area.
        g.fillRect(messageRect[0], messageRect[1], messageRect[2], messageRect[3] + 8);
        g.setColor(0xFFFFFF);
        g.drawRect(messageRect[0], messageRect[1], messageRect[2], messageRect[3] + 8);
        scroller.drawPage(g, messageRect[0] + 4, messageRect[1] + 4 - TextRenderer.getTextHeight(), 0);
    }

    static void drawBuildPlan(Graphics g) {
        g.setColor(0x000000);
        // The box grows by 16 pixels per item, plus 8 of padding.
        g.fillRect(40, 60, 160, 16 * buildPlanCount + 8);
        for (int i = 0; i < buildPlanCount; i++) {
            int item = buildPlan[i];
            TextRenderer.setStyle(styles[i == selectedSlot ? 3 : 2]);
            Text name = TextRenderer.loadText(item < 10 ? T_BUILDING_NAMES + item : T_UNIT_NAMES + item - 10, textBuffer);
            TextRenderer.drawString(name + " " + costOf(item), 44, 64 + 16 * i, 0);
        }
    }

    static void drawOverlay(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(20, 100, 200, 100);
        g.setColor(0xFFFFFF);
        g.drawRect(20, 100, 200, 100);
        TextRenderer.setStyle(styles[0]);
        // Game over shows one line. The summary shows the bonus on page 1 and score, kills and
        // losses on page 2.
        if (overlay == 6) {
            TextRenderer.drawText(TextRenderer.loadText(T_GAME_OVER, textBuffer), 120, 120, Graphics.HCENTER);
        } else if (summaryPage == 1) {
            TextRenderer.drawText(TextRenderer.loadText(allLevelsDone() ? T_ALL_DONE : T_LEVEL_DONE, textBuffer), 120, 120, Graphics.HCENTER);
            TextRenderer.setStyle(styles[2]);
            TextRenderer.drawString(TextRenderer.loadText(T_BONUS, textBuffer) + " " + levelBonus, 120, 145, Graphics.HCENTER);
        } else {
            TextRenderer.setStyle(styles[2]);
            TextRenderer.drawString(TextRenderer.loadText(T_SCORE, textBuffer) + " " + score, 120, 120, Graphics.HCENTER);
            TextRenderer.drawString(TextRenderer.loadText(T_KILLS, textBuffer) + " " + enemyUnitsLost
                    + "  " + TextRenderer.loadText(T_LOSSES, textBuffer) + " " + playerUnitsLost, 120, 145, Graphics.HCENTER);
        }
        TextRenderer.setStyle(styles[2]);
        TextRenderer.drawText(TextRenderer.loadText(T_PRESS_KEY, textBuffer), 120, 175, Graphics.HCENTER);
    }
}
