/*
 * Runs the in-level part of a three-hero side-scrolling platformer as a full-screen canvas, and
 * hands menu screens to AppState whenever screenState is 0. Each paint call advances one frame:
 * updateFrame moves the three heroes and steers the camera, then renderFrame draws the map buffer,
 * objects, heroes and HUD, with several objects updated inside their draw methods and
 * checkCollisions run after the heroes are drawn. loadLevelData reads level content from resources
 * into parallel int arrays per object type. The visible map sits in two 208x240 offscreen buffers
 * that the scroll methods swap and extend one 16-pixel tile strip at a time. Key presses only set
 * per-hero direction and animation fields that the next update consumes, and progress and
 * sound/vibration settings persist in record stores.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * World coordinates are pixels on a 32x32 map of 16-pixel tiles, so the map is 512x512. Heroes,
 * enemies and stones are placed by their bottom centre: their draws use anchor 33 (HCENTER|BOTTOM)
 * and their collision boxes run from x - w/2 to x + w/2 and from y - h to y. Platforms, cages,
 * chests, keys and switches are placed by their top-left corner. Most array fields are indexed in
 * parallel by object number, and heroes are numbered 0, 1 and 2.
 */
public final class GameCanvas extends Canvas {
    /**
     * bufferImageA and bufferImageB each hold 13x15 tiles (208x240 pixels) of the map, starting at
     * cameraCol and cameraRow. A shiftMap method copies the shown buffer into the other one offset
     * by a tile, draws the strip this uncovers, and points frameImage at the copy; bufferSwap is 0
     * while A is shown.
     */
    private static Image bufferImageA;
    private static Graphics bufferGraphicsA;
    private static Image bufferImageB;
    private static Graphics bufferGraphicsB;
    private static Image scratchImage;
    private static Image frameImage;
    public static boolean vibraEnabled = true;
    public static int[] whiteGlyphWidths = {6, 6, 6, 6, 6, 5, 6, 6, 3, 4, 6, 3, 9, 6, 6, 6, 6, 5, 6, 5, 6, 7, 9, 7, 7, 6, 3, 4, 3, 3, 2, 6, 5, 6, 6, 7, 6, 6, 6, 6, 6, 9, 7, 8, 7, 7, 7, 8, 8, 3, 6, 7, 6, 9, 8, 8, 7, 8, 8, 7, 7, 8, 9, 11, 8, 9, 7, 6, 7, 6, 6, 8, 6, 9, 6, 7, 7, 6, 7, 7, 6, 6, 6, 6, 6, 7, 7, 9, 7, 8, 6, 9, 10, 7, 8, 6, 6, 8, 6, 9, 6, 7, 6, 9, 7, 11, 7, 7, 7, 7, 7, 9, 8, 8, 8, 7, 8, 7, 8, 9, 8, 8, 8, 9, 10, 9, 9, 6, 8, 10, 8, 4, 4, 5, 5};
    public static int[] blueGlyphWidths = {4, 4, 4, 4, 4, 3, 4, 4, 1, 2, 4, 1, 7, 4, 4, 4, 4, 3, 4, 3, 4, 5, 7, 5, 5, 4, 2, 3, 2, 2, 4, 4, 3, 4, 4, 5, 4, 4, 4, 4, 4, 7, 5, 6, 5, 5, 5, 6, 6, 1, 4, 5, 4, 7, 6, 6, 5, 6, 6, 5, 5, 6, 7, 9, 6, 7, 5, 4, 5, 4, 4, 6, 4, 7, 4, 5, 5, 4, 5, 5, 4, 4, 4, 4, 4, 5, 5, 7, 5, 6, 4, 7, 8, 5, 6, 4, 4, 6, 4, 7, 4, 5, 4, 7, 6, 8, 5, 5, 5, 5, 5, 7, 6, 6, 6, 5, 6, 5, 6, 7, 6, 6, 5, 7, 8, 7, 7, 4, 6, 8, 6, 3, 3, 4, 5, 8, 9};
    public static SpriteFont blueSprite = new SpriteFont("/GASbl12.png", blueGlyphWidths, (byte) 0);
    public static final SpriteFont whiteSprite = new SpriteFont("/GASwh12.png", whiteGlyphWidths, (byte) 0);
    /**
     * Tile column and row of the top-left tile held in the buffers. screenX and screenY subtract
     * these times 16 from world coordinates, and each shiftMap method changes one of them by one.
     */
    private static int cameraCol = 5;
    private static int cameraRow = 0;
    /**
     * Both maps hold 32x32 entries, indexed row * 32 + col. tileIndexMap holds the top layer,
     * which also drives collision; a value of 0 draws nothing and counts as passable. baseTileMap
     * holds the bottom layer, which drawMap always draws.
     */
    private static short[] tileIndexMap;
    private static byte[] baseTileMap;
    private static Image tilesetImage;
    private static Image ellieImage;
    private static Image strashiloImage;
    private static Image drovosekImage;
    private static Image baseTilesImage;
    private static Image stoneImage;
    private static Image prUpImage;
    private static Image enSImage;
    private static Image enBImage;
    private static Image panelImage;
    private static Image panelTopImage;
    private static Image fireObjImage;
    private static Image bonusesImage;
    private static Image blinkImage;
    private static Image brevnoImage;
    private static Image joloImage;
    private static Image joloRi4agImage;
    private static Image keyImage;
    private static Image magicImage;
    private static Image fireImage;
    public static Image bookImage;
    public static Image arrowImage;
    public static Image spareImage;
    public static Image scrollImage;
    public static Image legImage;
    public static Image companyLogo;
    public static Image companyLogo1;
    public static Image ozLogo;
    public static Image currentLogo = companyLogo;
    /**
     * Source rectangles {x, y, w, h} in ellieImage, indexed by sprite index = facing * 16 + first
     * frame of the state + animIndex / 4. Entry 0's width and height also serve as Ellie's
     * collision box, and entry 14's width and height size the revive range in castSpell.
     */
    private static int[][] ellieHitboxes = {{10, 0, 17, 31}, {0, 0, 10, 31}, {27, 0, 17, 30}, {0, 0, 10, 31}, {44, 3, 16, 28}, {60, 7, 16, 24}, {108, 2, 16, 29}, {124, 0, 16, 30}, {140, 0, 13, 30}, {140, 31, 13, 31}, {76, 7, 16, 24}, {60, 7, 16, 24}, {92, 7, 16, 24}, {60, 7, 16, 24}, {156, 24, 34, 8}, new int[0], {113, 32, 17, 30}, {130, 32, 10, 30}, {96, 31, 17, 31}, {130, 32, 10, 30}, {80, 34, 17, 28}, {64, 38, 16, 24}, {16, 33, 15, 29}, {0, 34, 15, 28}, {140, 0, 13, 30}, {140, 31, 13, 31}, {48, 38, 16, 24}, {64, 38, 16, 24}, {32, 38, 16, 24}, {64, 38, 16, 24}, {156, 40, 34, 8}};
    /**
     * Same layout as the Ellie table, with two extra entries: 32 and 33 are the poses chosen by 32
     * + facing when the scarecrow reaches state 7.
     */
    private static int[][] scarecrowHitboxes = {{14, 0, 15, 32}, {0, 0, 14, 32}, {31, 0, 15, 32}, {0, 0, 14, 32}, {46, 3, 20, 29}, {66, 4, 22, 28}, {140, 0, 15, 32}, {155, 0, 14, 32}, {169, 0, 18, 32}, {188, 0, 19, 32}, {88, 4, 26, 28}, {66, 4, 22, 28}, {114, 4, 26, 28}, {66, 4, 22, 28}, {207, 0, 17, 32}, {224, 0, 17, 32}, {173, 32, 16, 32}, {189, 32, 12, 32}, {157, 32, 16, 32}, {189, 32, 12, 32}, {137, 35, 20, 29}, {115, 36, 22, 28}, {48, 32, 15, 32}, {34, 33, 14, 31}, {169, 0, 18, 32}, {188, 0, 19, 32}, {89, 36, 25, 28}, {115, 36, 21, 28}, {63, 36, 25, 28}, {115, 36, 21, 28}, {17, 32, 15, 32}, {0, 32, 17, 32}, {208, 40, 27, 12}, {208, 52, 27, 12}};
    /**
     * Horizontal draw offset per woodcutter sprite index. It is added to x when drawing, and when
     * testing a strike against logs, so the wide swing frames line up with the body.
     */
    private static int[] woodcutterOffsetX = {1, 2, 5, 2, 6, 2, 6, 9, 0, 0, 3, 2, 2, 2, 1, 0, 0, 0, -5, 0, -4, -3, -5, -9, 0, 0, -2, -2, -2, -2, -4};
    private static int[][] woodcutterHitboxes = {{18, 6, 22, 44}, {0, 6, 18, 44}, {40, 6, 27, 44}, {0, 6, 18, 44}, {126, 20, 19, 30}, {67, 6, 19, 44}, {172, 0, 22, 49}, {145, 7, 27, 43}, {194, 3, 22, 46}, {194, 53, 22, 47}, {86, 6, 20, 44}, {67, 6, 19, 44}, {106, 6, 19, 44}, {67, 6, 19, 44}, {126, 0, 19, 11}, {0, 0, 0, 0}, {153, 56, 22, 44}, {176, 56, 18, 44}, {127, 56, 26, 44}, {176, 56, 18, 44}, {50, 70, 19, 30}, {108, 56, 19, 44}, {0, 51, 22, 49}, {22, 57, 27, 43}, {194, 3, 22, 46}, {194, 53, 22, 47}, {88, 56, 20, 44}, {108, 56, 19, 44}, {68, 56, 19, 44}, {108, 56, 19, 44}, {49, 53, 19, 11}};
    /**
     * Indexed by hero number. checkCollisions and the movement probes take width and height from
     * entry 0, or from the current state's first frame.
     */
    public static final int[][][] hitboxSets = {ellieHitboxes, scarecrowHitboxes, woodcutterHitboxes};
    /**
     * Pixels per frame for heroes 0, 1 and 2 while heroAnimState is 4. updateHeroState shrinks the
     * step in other vertical modes, for example 8 becomes 6 for Ellie.
     */
    public static final int[] heroStepSizes = {8, 6, 6};
    /**
     * heroAnimTable[hero][state] = {first sprite index, frame count, loops when 1}. Each frame
     * shows for 4 updates because the sprite index adds animIndex >> 2. For example Ellie's state
     * 1 {0, 4, 1} runs animIndex 0 to 15, shows sprites 0 to 3, then wraps.
     */
    public static int[][][] heroAnimTable = {{{1, 1, 0}, {0, 4, 1}, {4, 2, 0}, {6, 1, 0}, {7, 1, 0}, {8, 2, 1}, {10, 4, 1}, {14, 1, 0}}, {{1, 1, 0}, {0, 4, 1}, {4, 2, 0}, {6, 2, 0}, {14, 2, 1}, {8, 2, 1}, {10, 4, 1}, {32, 1, 0}}, {{1, 1, 0}, {0, 4, 1}, {4, 2, 0}, {6, 2, 1}, {7, 1, 0}, {8, 2, 1}, {10, 4, 1}, {14, 1, 0}}};
    public static Midlet midlet;
    public static boolean magicHintVisible;
    /**
     * Set by steerHeroX/steerHeroY once the active hero is within 10 pixels of the target. Only
     * switchHero clears them, and steerCamera drops the pan speed back to 4 once both are set.
     */
    public boolean settledX = false;
    public boolean settledY = false;
    /**
     * Frame counters that hold the level-cleared and chapter-title messages on screen for 30
     * frames each.
     */
    public int clearedTimer = 0;
    public int titleTimer = 0;
    /**
     * Pixels per frame that the camera pans toward the steering target. It is 10 right after a
     * hero switch and returns to 4 when both axes settle.
     */
    public int steerStep = 4;
    /**
     * Counts updateHeroState calls while the woodcutter is in state 3. That happens three times
     * per frame, so the strike ends after about 8 frames, once the count passes 21.
     */
    public int strikeTimer = 0;
    /**
     * steerTargetX is indexed by dirInput (0 moving left, 1 moving right, 4 none) and gives the
     * screen x to hold the active hero at. 144 while moving left leaves more view on the left
     * side. steerTargetY is indexed by heroAnimState in the same way: 172 while climbing up or
     * jumping, 48 while climbing down or falling, 110 otherwise.
     */
    public int[] steerTargetX = {144, 32, 88, 88, 88, 88, 88};
    public int[] steerTargetY = {110, 110, 172, 48, 110, 172, 48};
    /**
     * How far each platform has slid up, from 0 to 48. drawPlatforms raises the image by this
     * amount, and checkCollisions shortens the 48-pixel box by it.
     */
    public int[] platformOffset;
    /**
     * Index into stoneXs/stoneYs of the stone the woodcutter holds, or -1 when he holds none.
     */
    public int carriedStoneIndex;
    /**
     * Cell index of the most recent canEnterAt probe.
     */
    public int currentTileIndex;
    /**
     * 0 or 1 per emitter. spawnFire copies it into fireTypes, so 0 sends fires left and 1 right;
     * it also picks the emitter frame in level groups 1 and 2.
     */
    private int[] emitterDirs;
    private int[] emitterTimers;
    /**
     * animFrame (0 to 3) is animTick >> 5, which makes the pickups step one frame every 32 ticks.
     */
    private int animFrame = 0;
    private int animTick = 0;
    /**
     * pickupStates starts at 0 for each pickup. Collecting moves pickupXs to -100 instead of
     * changing the state.
     */
    private int[] pickupStates;
    private int[] pickupXs;
    private int[] pickupYs;
    private int[] spellKinds;
    private int[] logStates;
    private int[] logXs;
    private int[] logYs;
    /**
     * Enemy arrays are parallel per enemy. enemyFacing 0 walks toward enemyEndX with x growing,
     * and 1 walks back toward enemyStartX.
     */
    private int[] enemyFacing;
    private int[] enemyHp;
    private int[] enemyFrame;
    private int[] enemyAnimTimer;
    private int[] enemyStartX;
    private int[] enemyStartY;
    private int[] enemyEndX;
    private int[] enemyEndY;
    /**
     * 0 patrolling, 1 touching a hero this frame (updateEnemyFrame puts it back to 0 after one
     * frame), 2 defeated. Defeated enemies are skipped in collisions.
     */
    private int[] enemyStates;
    /**
     * 0 selects the enS image with enemySrcTable, and any other value selects enB with
     * enemyFrameTable. The choice covers both drawing and collision size.
     */
    private int[] enemyFlags;
    private int[] enemyXs;
    private int[] enemyYs;
    /**
     * Twelve fire slots. An x of -16 marks a free slot, and fireTypes 0 moves left while 1 moves
     * right, 4 pixels per frame.
     */
    private int[] fireXs;
    private int[] fireYs;
    private int[] fireTypes;
    private int[] emitterXs;
    private int[] emitterYs;
    /**
     * Fall speed in quarter pixels: y moves by heroJumpVel >> 2. It grows by 2 per frame up to 48
     * (12 pixels per frame) and is reset to 4 (1 pixel) on landing.
     */
    private int[] heroJumpVel = new int[3];
    private int[] heroLives = {3, 3, 3};
    private int[][] heroSpellSlots = new int[3][3];
    /**
     * Four slots per hero, with -100 for empty. Codes 0 to 5 come from pickups and 6 to 8 are
     * keys, where key i is stored as 6 + i.
     */
    private int[][] heroSpellInventory = new int[3][4];
    /**
     * Selected inventory slot per hero. It is moved by KEY_STAR (42) and read by castSpell and
     * drawHud.
     */
    private int[] spellIndex = new int[3];
    /**
     * Row into the hero's source rectangle table, rebuilt every update by updateHeroAnim.
     */
    private int[] heroSpriteIndex;
    private int[] heroAnimIndex;
    /**
     * Index into heroAnimTable for each hero. State 7 is set when lives run out or a sink
     * finishes, and such heroes are skipped by switchHero and not drawn.
     */
    private int[] heroStates = {0, 0, 0};
    /**
     * Start values only; loadLevelData overwrites the positions from the level resource.
     */
    private int[] heroXs = {130, 200, 350};
    private int[] heroYs = {250, 100, 100};
    /**
     * 0 faces increasing x (set by the right-movement key) and 1 faces decreasing x. Sprite rows
     * differ by 16 per facing.
     */
    private int[] heroFacing;
    /**
     * Only entry 2, the frame for a cut log, is used; an uncut log draws the whole image.
     */
    private int[][] logFrames = {{0, 0, 13, 14}, {0, 14, 13, 16}, {0, 30, 13, 16}};
    private int[][] emitterFrames1 = {{0, 0, 16, 41}, {16, 0, 16, 41}};
    private int[][] emitterFrames2 = {{0, 0, 48, 48}, {48, 0, 48, 48}};
    private int[][] pickupFrames1 = {{0, 0, 13, 15}, {13, 0, 14, 15}, {0, 0, 13, 15}, {27, 0, 14, 15}};
    private int[][] magicTable = {{0, 0, 18, 18}, {18, 0, 8, 8}, {18, 0, 8, 8}, {0, 0, 18, 18}};
    private int[][] pickupFrames2 = {{0, 28, 15, 9}, {17, 28, 15, 9}, {32, 28, 15, 9}, {47, 28, 17, 9}};
    private int[][] keyTable = {{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}};
    /**
     * switchFrames[level group][0] is drawn while the cage is closed (state 1), and [1] otherwise.
     * Entry [1]'s width and height also set the switch's touch box in openCages.
     */
    private int[][][] switchFrames = {{{0, 0, 7, 12}, {7, 0, 7, 16}}, {{0, 0, 7, 12}, {7, 0, 7, 16}}, {{0, 0, 15, 16}, {16, 0, 15, 16}}};
    private int[] platformXs;
    private int[] platformYs;
    private int[] platformActive;
    private int[] stoneXs;
    private int[] stoneYs;
    private int[] cageXs;
    private int[] cageYs;
    private int[] switchXs;
    private int[] switchYs;
    private int[] cageStates;
    private int[] keyXs;
    private int[] keyYs;
    private int[] chestXs;
    private int[] chestYs;
    private int[] chestStates;
    private int[] chestAnim;
    private int[] lockXs;
    private int[] lockYs;
    /**
     * Points at the big-enemy table of the current level group and is set by loadLevel. Every
     * enemy table has 18 rectangles: 0-3 walking and 4-7 attacking while facing 0, 8-15 the same
     * while facing 1, and 16-17 the defeated pose per facing, matching updateEnemyFrame.
     */
    private int[][] enemyFrameTable;
    private int[][] enemyFrameTable0 = {{55, 12, 56, 24}, {0, 12, 54, 24}, {111, 13, 54, 24}, {0, 12, 54, 24}, {165, 17, 55, 19}, {282, 0, 57, 36}, {339, 0, 59, 36}, {282, 0, 57, 36}, {290, 48, 56, 24}, {346, 48, 55, 24}, {236, 48, 54, 24}, {346, 48, 55, 24}, {181, 53, 55, 19}, {62, 36, 57, 36}, {0, 44, 62, 28}, {62, 36, 57, 36}, {402, 20, 66, 12}, {403, 52, 65, 12}};
    private int[][] enemyFrameTable1 = {{0, 14, 27, 13}, {27, 18, 25, 9}, {52, 15, 27, 13}, {27, 18, 25, 9}, {79, 16, 25, 12}, {79, 16, 25, 12}, {79, 16, 25, 12}, {79, 16, 25, 12}, {0, 0, 27, 13}, {27, 4, 25, 9}, {52, 0, 26, 13}, {27, 4, 25, 9}, {79, 3, 25, 12}, {79, 3, 25, 12}, {79, 3, 25, 12}, {79, 3, 25, 12}, {104, 21, 25, 7}, {104, 14, 25, 7}};
    private int[][] enemyFrameTable2 = {{0, 30, 26, 18}, {26, 24, 25, 24}, {0, 30, 26, 18}, {26, 24, 25, 24}, {0, 30, 26, 18}, {26, 24, 25, 24}, {0, 30, 26, 18}, {26, 24, 25, 24}, {0, 6, 27, 18}, {26, 0, 25, 24}, {0, 6, 27, 18}, {26, 0, 25, 24}, {0, 6, 27, 18}, {26, 0, 25, 24}, {0, 6, 27, 18}, {26, 0, 25, 24}, {0, 24, 26, 6}, {0, 0, 26, 6}};
    private int[][] pickupFrames0 = {{40, 10, 12, 5}, {40, 10, 12, 5}, {40, 15, 12, 7}, {52, 11, 13, 12}};
    private int[][] pickupFrames3 = {{41, 0, 11, 10}, {52, 1, 9, 8}, {41, 0, 11, 10}, {52, 1, 9, 8}};
    private int[][] pickupFrames5 = {{0, 15, 14, 13}, {14, 16, 13, 12}, {0, 15, 14, 13}, {14, 16, 13, 12}};
    private int[][] pickupFrames4 = {{27, 15, 13, 12}, {27, 15, 13, 12}, {27, 15, 13, 12}, {27, 15, 13, 12}};
    /**
     * Regions of panelTopImage. Entry 0 is the top bar and 1 to 3 are hero portraits. 4 + spell
     * code is a normal inventory icon and 13 + spell code a highlighted one, so codes up to 8
     * reach entry 21.
     */
    private int[][] hudFrames = {{0, 0, 176, 24}, {57, 25, 14, 14}, {72, 25, 14, 14}, {86, 25, 14, 14}, {33, 33, 12, 6}, {38, 25, 6, 7}, {14, 25, 12, 7}, {0, 32, 8, 7}, {16, 32, 8, 7}, {0, 25, 7, 6}, {109, 25, 8, 8}, {101, 25, 8, 8}, {117, 25, 8, 8}, {45, 33, 12, 6}, {44, 25, 6, 7}, {26, 25, 12, 7}, {8, 32, 8, 7}, {24, 32, 9, 7}, {7, 25, 7, 7}, {134, 25, 8, 8}, {126, 25, 8, 8}, {142, 25, 8, 8}, {53, 28, 2, 2}};
    /**
     * Small-enemy table of the current level group, used for enemies whose enemyFlags is 0.
     */
    private int[][] enemySrcTable;
    private int[][] enemyTable0 = {{32, 3, 33, 24}, {0, 3, 32, 24}, {65, 3, 33, 24}, {0, 3, 32, 24}, {98, 7, 34, 20}, {132, 6, 33, 21}, {165, 0, 32, 27}, {132, 6, 33, 21}, {132, 30, 33, 24}, {165, 29, 32, 25}, {99, 30, 33, 24}, {165, 29, 32, 25}, {65, 35, 34, 19}, {32, 33, 32, 21}, {0, 27, 32, 27}, {32, 33, 32, 21}, {197, 16, 43, 11}, {198, 42, 42, 12}};
    private int[][] enemyTable1 = {{0, 0, 12, 7}, {12, 0, 10, 8}, {0, 0, 12, 7}, {12, 0, 10, 8}, {0, 0, 12, 7}, {12, 0, 10, 8}, {0, 0, 12, 7}, {12, 0, 10, 8}, {0, 7, 11, 8}, {11, 8, 11, 7}, {0, 7, 11, 8}, {11, 8, 11, 7}, {0, 7, 11, 8}, {11, 8, 11, 7}, {0, 7, 11, 8}, {11, 8, 11, 7}, {11, 8, 11, 7}, {11, 8, 11, 7}};
    private int[][] enemyTable2 = {{94, 13, 47, 13}, {141, 13, 48, 13}, {190, 14, 47, 12}, {237, 13, 48, 13}, {45, 15, 49, 11}, {94, 13, 47, 13}, {45, 15, 49, 11}, {94, 13, 47, 13}, {238, 0, 48, 13}, {189, 0, 47, 13}, {141, 0, 48, 13}, {94, 0, 47, 13}, {45, 2, 49, 11}, {94, 0, 47, 13}, {45, 2, 49, 11}, {94, 0, 47, 13}, {0, 16, 45, 10}, {0, 3, 45, 10}};
    private static final int[][] cageFrames;
    /**
     * How many pixels a sinking hero has gone down. The draw methods clip and lower the sprite by
     * it, and it ends the sink once it passes the sprite height.
     */
    private int[] deathOffset = {0, 0, 0};
    /**
     * Horizontal input per hero: 0 moving left, 1 moving right, 4 none. It indexes steerTargetX.
     */
    private int[] dirInput = {4, 4, 4};
    /**
     * Vertical mode per hero: 2 climbing up, 3 climbing down, 4 none, 5 Ellie's jump rise, 6
     * falling. It indexes steerTargetY.
     */
    private int[] heroAnimState = {4, 4, 4};
    /**
     * Frames since the hero was last hurt, capped at 30. loseLife takes a life only at 30, and the
     * draws flicker the hero below it.
     */
    private int[] hitCooldown = new int[3];
    /**
     * Set once a hero starts sinking. Input for that hero is then ignored until its state becomes
     * 7.
     */
    private boolean[] heroDead = new boolean[3];
    private boolean chapterDone;
    private boolean showTitle;
    private boolean gameOver;
    /**
     * Overwritten by every canOccupy call for that hero, so it describes the last tile probed.
     * Only kind-3 tiles set it true.
     */
    private boolean[] heroOnGround = new boolean[3];
    /**
     * One flag shared by all heroes. canOccupy sets it on kind-2 tiles, and checkCollisions reads
     * it straight after probing below each hero.
     */
    private boolean heroFalling;
    /**
     * Zero-based level. level >> 2 picks the image set and tile rules, so levels 0-3, 4-7 and 8-11
     * form three groups.
     */
    private int level;
    private int activeHero;
    private int camX;
    private int camY;
    private int bufferSwap;
    /**
     * Frames of Ellie's jump rise that are left; handleKey sets it to 32 and tickJump counts it
     * down.
     */
    private int jumpTimer;
    private int magicFrame = 0;
    private int magicTick = 0;
    /**
     * 0 lets AppState draw and take keys; 1 runs and draws the level.
     */
    private int screenState = 0;
    public static SoundPlayer sfxDoor;
    public static SoundPlayer sfxHit;
    public static SoundPlayer sfxBonus;
    public static SoundPlayer sfxHeroHurt;
    public static SoundPlayer sfxEnemyHurt;
    public static SoundPlayer sfxLogo;
    public static SoundPlayer sfxHeroDie;
    public static SoundPlayer sfxJump;
    public static SoundPlayer sfxStrashila;
    public static SoundPlayer sfxGameOver;
    public static SoundPlayer sfxEndLevel;
    public static int[][] scrollFrames;
    /**
     * True once loadLevel has run for the current level. Resuming with it still true skips
     * loadLevelData, so the level state survives a trip to the menu.
     */
    private boolean levelLoaded = false;
    private boolean resumeFlag = false;
    /**
     * Per spell kind, the x nudge for each of the four animation frames of a pickup.
     */
    public static final int[][] pickupOffsets;
    /**
     * cageTimers is the lift height (0 to 48) of an opening cage. cageAnimFrames cycles 0 to 3 for
     * a closed cage, and drawCages shows frame cageAnimFrames >> 1.
     */
    private int[] cageTimers;
    private int[] cageAnimFrames;
    /**
     * Cycles 0 to 70; drawCages overlays blinkImage on closed switches while it is above 50.
     */
    private int cageBlinkTimer = 0;
    /**
     * Counts rendered frames; renderFrame clears the loading flag every sixth frame.
     */
    private int frameCounter = 0;
    private int gameOverTimer = 0;
    /**
     * Spell timers: -100 means inactive, otherwise they count from 0 to 400. A blocks life loss, B
     * freezes enemies and fire spawning, C speeds up the woodcutter, and D lets Ellie cross kind-2
     * tiles.
     */
    private int spellTimerA = -100;
    private int spellTimerB = -100;
    private int spellTimerC = -100;
    private int spellTimerD = -100;
    private int spellTimerE = -100;
    /**
     * Set while assets are loaded or unloaded. keyPressed ignores keys while it is true, and
     * renderFrame clears it after a few frames.
     */
    public static boolean loading;
    private static final Random random;

    static {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        magicHintVisible = false;
        cageFrames = new int[][]{{0, 0, 16, 48}, {16, 0, 16, 48}};
        sfxDoor = new SoundPlayer("/door.amr", 2);
        sfxHit = new SoundPlayer("/hit.amr", 4);
        sfxBonus = new SoundPlayer("/bonus.amr", 3);
        sfxHeroHurt = new SoundPlayer("/hHurt.amr", 8);
        sfxEnemyHurt = new SoundPlayer("/enHurt.amr", 7);
        sfxLogo = new SoundPlayer("/logo.amr", 1);
        sfxHeroDie = new SoundPlayer("/heroDie.amr", 9);
        sfxJump = new SoundPlayer("/jump.amr", 6);
        sfxStrashila = new SoundPlayer("/strashilaHat.amr", 5);
        sfxGameOver = new SoundPlayer("/gameOver.amr", 10);
        sfxEndLevel = new SoundPlayer("/endLevel.amr", 11);
        scrollFrames = new int[][]{{0, 0, 5, 4}, {0, 4, 5, 6}, {0, 10, 5, 4}};
        pickupOffsets = new int[][]{{0, 0, 0, 0}, {0, 5, 0, -4}, {0, -1, -1, -3}, {0, -2, 0, -2}, {0, 0, 0, 0}, {0, 0, 0, 0}};
        loading = false;
        // Seeded from the clock so emitter delays and cage start frames differ between runs.
        random = new Random(System.currentTimeMillis());
    }

    /**
     * Registers the canvas with AppState, restores the saved level and settings, then calls
     * unloadAssets, which loads the images used outside a level.
     */
    public GameCanvas(Midlet midlet) {
        GameCanvas.midlet = midlet;
        setFullScreenMode(true);
        AppState.gameScreen = this;
        loadProgress();
        loadSettings();
        // Only when a save exists and holds a level above 0 does this set AppState.firstMenuItem
        // to 0.
        if (storeExists("GAME_SAVE_STORE_NAME") && this.level > 0) {
            AppState.firstMenuItem = 0;
        }
        unloadAssets();
    }

    /**
     * Enters the level screen. A new game clears levelLoaded, so loadLevel rebuilds level 0 from
     * its resources; drawMap must follow loadLevel because loadLevel replaces both buffers with
     * blank images.
     */
    public final void resumeOrRestart(boolean newGame) {
        if (newGame) {
            this.resumeFlag = false;
            this.level = 0;
            this.levelLoaded = false;
            this.loadLevel(this.level);
            this.drawMap();
            this.screenState = 1;
            return;
        }
        // Resuming keeps levelLoaded, so loadLevel reloads images and buffers but skips
        // loadLevelData when the level is still in memory, keeping positions, lives and
        // inventories.
        this.resumeFlag = true;
        this.loadLevel(this.level);
        this.drawMap();
        this.screenState = 1;
    }

    /**
     * Draws nothing when the image is null, so a failed loadImage does not throw here.
     */
    public static final void drawImageAt(Graphics g, Image img, int x, int y, int anchor) {
        if (img != null) {
            g.drawImage(img, x, y, anchor);
        }
    }

    /**
     * Draws one {x, y, w, h} region of a sprite sheet. The top-left is first moved by the anchor,
     * then the clip is narrowed to the region and the whole sheet is drawn shifted by the region's
     * origin. Example: region {48, 0, 16, 16} at (100, 50) with anchor 33 gives top-left (92, 34),
     * and the sheet is drawn at (44, 34).
     */
    public static final void drawImageAt(Graphics g, Image img, int[] region, int dstX, int dstY, int anchor) {
        if (img == null) {
            return;
        }
        int adjustedX = dstX + anchorOffsetX(region[2], anchor);
        int adjustedY = dstY + anchorOffsetY(region[3], anchor);
        // clipRect intersects with the current clip, so a clip the caller set beforehand, such as
        // the sinking clip, still limits the draw.
        g.clipRect(adjustedX, adjustedY, region[2], region[3]);
        if ((g.getClipWidth() | g.getClipWidth()) > 0) {
            g.drawImage(img, adjustedX - region[0], adjustedY - region[1], 0);
        }
        // Resets the clip to the full buffer size, which discards any clip the caller had set;
        // callers that need their own clip set it again before the next draw.
        g.setClip(0, 0, 208, 240);
    }

    /**
     * Stops sound, frees level images and buffers, and hands the screen to AppState. Returning to
     * the level must go through resumeOrRestart so that loadLevel recreates the buffers.
     */
    public final void hideNotify() {
        SoundPlayer.stopCurrent();
        unloadAssets();
        screenState = 0;
        AppState.screenState = 1;
    }

    /**
     * Routes keys: AppState handles them while its screenState is 0 or this canvas is not in the
     * level, and every key is dropped while loading is set.
     */
    public final void keyPressed(int keyCode) {
        if (AppState.screenState == 0) {
            if (keyCode == -6) {
                // Key -6 on AppState screen 0 subtracts 3000 from AppState.stateTimer.
                AppState.stateTimer -= 3000L;
            }
        } else if (!loading) {
            if (this.screenState == 1) {
                this.handleKey(keyCode);
            } else {
                AppState.onKeyPressed(keyCode);
            }
        }
    }

    /**
     * Release handling mirrors handleKey. A released direction clears dirInput, and walking states
     * fall back to idle, or to the carrying idle pose when a stone is held.
     */
    public final void keyReleased(int keyCode) {
        // A sinking hero ignores releases until its state reaches 7.
        if (this.heroDead[this.activeHero] && this.heroStates[this.activeHero] != 7) {
            return;
        }
        switch (keyCode) {
            // -4 and KEY_NUM6 (54) are the right-movement keys pressed in handleKey.
            case -4: case 54:
                this.dirInput[this.activeHero] = 4;
                if (this.heroStates[this.activeHero] == 1) {
                    this.setHeroAnimState(0, this.activeHero);
                    return;
                } else if (this.heroStates[this.activeHero] == 6) {
                    this.setHeroAnimState(2, this.activeHero);
                    // State 2 is entered with animIndex at its last tick, (frame count << 2) - 1,
                    // so the carrying pose shows its final frame instead of replaying; for a
                    // 2-frame state that is 7.
                    this.heroAnimIndex[this.activeHero] = (heroAnimTable[this.activeHero][this.heroStates[this.activeHero]][1] << 2) - 1;
                    break;
                }
                break;
            // KEY_NUM1 and KEY_NUM3 have no break and run on into the left-key case, so releasing
            // them also ends walking.
            case 49: case 51:
                this.dirInput[this.activeHero] = 4;
            case -3: case 52:
                this.dirInput[this.activeHero] = 4;
                if (this.heroStates[this.activeHero] == 1) {
                    this.setHeroAnimState(0, this.activeHero);
                    return;
                } else if (this.heroStates[this.activeHero] == 6) {
                    this.setHeroAnimState(2, this.activeHero);
                    this.heroAnimIndex[this.activeHero] = (heroAnimTable[this.activeHero][this.heroStates[this.activeHero]][1] << 2) - 1;
                    return;
                }
                break;
            // Releasing a vertical key ends climbing (heroAnimState back to 4) unless the hero is
            // falling, because state 6 must be kept for applyGravity to land the hero.
            case -2: case 56:
                this.dirInput[this.activeHero] = 4;
                if (this.heroAnimState[this.activeHero] == 6) {
                    return;
                }
                this.heroAnimState[this.activeHero] = 4;
                System.out.println("NON 6");
                return;
            case -1: case 50:
                this.dirInput[this.activeHero] = 4;
                if (this.heroAnimState[this.activeHero] == 6) {
                    return;
                }
                this.heroAnimState[this.activeHero] = 4;
                System.out.println("NON 5");
                return;
            // KEY_NUM7 and KEY_NUM9 need no release handling.
            case 55: case 57:
                return;
        }
    }

    /**
     * Drives the whole game loop: each paint runs one update and draw, then repaint schedules the
     * next paint. The 45 ms sleep caps the rate at about 22 frames per second plus the work time.
     */
    public final void paint(Graphics g) {
        switch (this.screenState) {
            case 0:
                AppState.render(g);
                break;
            case 1:
                this.updateFrame();
                this.renderFrame(g);
                break;
        }
        // Requesting the next paint from inside paint keeps the loop running without a separate
        // thread.
        this.repaint();
        Thread.yield();
        try {
            Thread.sleep(45L);
        } catch (InterruptedException e) {
        }
    }

    public final void showNotify() {
    }

    /**
     * Offset from the anchor point to the left edge: -w/2 for HCENTER (w = 17 gives -8), -w for
     * RIGHT, 0 otherwise.
     */
    private static int anchorOffsetX(int w, int anchor) {
        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            return -(w >>> 1);
        }
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            return -w;
        }
        return 0;
    }

    /**
     * Offset from the anchor point to the top edge: -h/2 for VCENTER, -h for BOTTOM, 0 otherwise.
     */
    private static int anchorOffsetY(int h, int anchor) {
        if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
            return -(h >>> 1);
        }
        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            return -h;
        }
        return 0;
    }

    /**
     * Moves the camera until the active hero sits within 10 px of the target screen x, then
     * reports settled through settledX.
     */
    private void steerHeroX(int targetScreenX, int speed) {
        // If the hero sits left of the band the camera scrolls left, otherwise right, so the hero
        // drifts toward the target. Example: target 144 and hero at screen x 170 (above 154) calls
        // scrollCamRight, which lowers the hero's screen x.
        if (this.screenX(this.heroXs[this.activeHero]) < targetScreenX - 10) {
            this.scrollCamLeft(-speed);
        } else if (this.screenX(this.heroXs[this.activeHero]) > targetScreenX + 10) {
            this.scrollCamRight(speed);
        } else {
            this.settledX = true;
        }
    }

    /**
     * Same as steerHeroX on the vertical axis, using screenY and the up/down scroll methods.
     */
    private void steerHeroY(int targetScreenY, int speed) {
        if (this.screenY(this.heroYs[this.activeHero]) < targetScreenY - 10) {
            this.scrollCamUp(-speed);
        } else if (this.screenY(this.heroYs[this.activeHero]) > targetScreenY + 10) {
            this.scrollCamDown(speed);
        } else {
            this.settledY = true;
        }
    }

    /**
     * Resets the animation tick only when the state really changes, so repeating the same request
     * does not restart the animation.
     */
    private void setHeroAnimState(int state, int hero) {
        if (this.heroStates[hero] != state) {
            this.heroAnimIndex[hero] = 0;
            this.heroStates[hero] = state;
        }
    }

    /**
     * Uses py - 1, so a foot exactly on a tile boundary counts as the tile above. Example: py 256
     * gives row 15, while py + 1 = 257 gives row 16, the tile underneath.
     */
    private static int tileIndexAt(int px, int py) {
        int col = toCol(px);
        return toRow(py - 1) * 32 + col;
    }

    /**
     * Source rectangle of a 16x16 tile in a sheet 16 tiles wide: x = (index mod 16) * 16 and y =
     * (index / 16) * 16. Index 37 gives {80, 32, 16, 16}.
     */
    private static int[] tileRect16(int index) {
        return new int[]{index - (index >> 4 << 4) << 4, (index >> 4) << 4, 16, 16};
    }

    /**
     * Same as tileRect16 for a sheet 8 tiles wide. Index 11 gives {48, 16, 16, 16}.
     */
    private static int[] tileRect8(int index) {
        return new int[]{index - (index >> 3 << 3) << 4, (index >> 3) << 4, 16, 16};
    }

    /**
     * Groups tile numbers into collision kinds: 1 solid, 2 sinking ground, 3 ground that holds the
     * hero, 4 passable only from level group 1 on, 6 plain passable, 7 passable exit, 5 and 0 as
     * listed. Unlisted numbers are kind 0.
     */
    private int tileKindOf(int tileNum) {
        switch (tileNum) {
            case 2: case 3: case 4: case 5:
                return 3;
            case 6: case 7: case 34: case 35:
                return 1;
            case 22: case 23:
                return 1;
            case 36:
                return 1;
            case 8: case 9:
                return 7;
            case 24: case 25:
                return 7;
            case 40: case 41:
                return 7;
            case 10: case 43:
                return 4;
            case 11: case 12:
                return 4;
            case 27: case 28:
                return 4;
            case 17:
                return 5;
            case 55: case 37: case 38: case 39: case 26:
                return 2;
            case 54:
                return 2;
            case 101:
                return 6;
            case 149:
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Returns whether the tile can be entered, and as side effects updates heroOnGround and the
     * shared heroFalling. Every probe therefore changes those flags, and the order of probes in a
     * frame matters. Hero number 3 is a probe used for fires and enemies, which only solid kind-1
     * tiles stop.
     */
    private boolean canOccupy(int tileNum, int hero) {
        switch (hero) {
            case 0: case 1: case 2:
                switch (this.tileKindOf(tileNum)) {
                    case 0:
                        // Kind 0 is open air. When a hero climbing up (heroAnimState 2) reaches
                        // it, the hero is snapped onto the tile grid and put back to idle with a
                        // fresh fall speed.
                        this.heroFalling = false;
                        if (this.heroOnGround[hero] && this.heroAnimState[hero] == 2) {
                            this.heroOnGround[hero] = false;
                            // Snaps to the bottom edge of the cell that holds y - 5. Example: y
                            // 250 gives 245 >> 4 << 4 = 240, then 256 after adding 16.
                            this.heroYs[hero] = this.heroYs[hero] - 4 - 1 >> 4 << 4;
                            this.heroYs[hero] += 16;
                            this.setHeroAnimState(0, hero);
                            this.heroAnimState[hero] = 4;
                            this.heroJumpVel[hero] = 4;
                            this.jumpTimer = 0;
                        }
                        this.heroOnGround[hero] = false;
                        return true;
                    case 1:
                        this.heroOnGround[hero] = false;
                        this.heroFalling = false;
                        return false;
                    case 2:
                        this.heroOnGround[hero] = false;
                        // Kind-2 tiles mark the hero as falling (the death sink in checkCollisions)
                        // unless hero 0 is active and spell D is running, which lets hero 0 cross
                        // them.
                        if (this.activeHero != 0 || this.spellTimerD == -100) {
                            this.heroFalling = true;
                        }
                        return false;
                    case 3:
                        // Kind 3 is the only kind that marks the hero as supported. applyGravity
                        // does not fall while this is set, and climbing (heroAnimState 2 or 3)
                        // needs it.
                        this.heroOnGround[hero] = true;
                        this.heroFalling = false;
                        return true;
                    case 4:
                        this.heroOnGround[hero] = false;
                        this.heroFalling = false;
                        // Kind-4 tiles block in levels 0 to 3 and are open from level 4 on.
                        if (this.level >> 2 == 0) {
                            return false;
                        }
                        return true;
                    // Kinds 6 and 7 are passable and leave both flags as they were.
                    case 6:
                        return true;
                    case 7:
                        return true;
                    default:
                        return false;
                }
            // Probe 3 is stopped only by kind-1 tiles; updateFires and updateEnemyAI use it.
            case 3:
                switch (this.tileKindOf(tileNum)) {
                    case 1:
                        return false;
                    default:
                        return true;
                }
        }
        return false;
    }

    /**
     * True means the point can be entered; every caller moves the hero only when this returns
     * true. Also records the probed cell in currentTileIndex.
     */
    private boolean canEnterAt(int px, int py, int hero) {
        // The stored value, not the cell index, is range-checked; a map byte read past the
        // stream's end is -1 and counts as not enterable.
        this.currentTileIndex = tileIndexAt(px, py);
        if (tileIndexMap[this.currentTileIndex] >= 0 && tileIndexMap[this.currentTileIndex] < tileIndexMap.length) {
            short tileValue = tileIndexMap[this.currentTileIndex];
            return this.canOccupy(tileValue, hero);
        }
        return false;
    }

    /**
     * Kind-7 test at the foot point. checkCollisions ends the level only when all three heroes
     * stand on such tiles.
     */
    private boolean isExitAt(int px, int py) {
        short tileValue = tileIndexMap[tileIndexAt(px, py)];
        if (tileValue < 0 || tileValue >= tileIndexMap.length) {
            return false;
        }
        if (this.tileKindOf(tileValue) == 7) {
            return true;
        }
        return false;
    }

    /**
     * Fires from emitter idx into the first free slot (x == -16). Nothing spawns while spell B
     * runs or when all twelve slots are busy.
     */
    private void spawnFire(int idx) {
        if (this.spellTimerB != -100) {
            return;
        }
        for (int i = 0; i < fireXs.length; ++i) {
            if (fireXs[i] == -16) {
                // Each level group places the fire at a different height relative to the emitter,
                // and in group 1 shifts it right by 8 for right-facing emitters.
                switch (this.level >> 2) {
                    case 0:
                        fireYs[i] = emitterYs[idx] + 8;
                        fireXs[i] = emitterXs[idx];
                        break;
                    case 1:
                        fireYs[i] = emitterYs[idx] - 23 + 16;
                        if (emitterDirs[idx] == 1) {
                            fireXs[i] = emitterXs[idx] + 8;
                            break;
                        }
                        fireXs[i] = emitterXs[idx];
                        break;
                    case 2:
                        fireYs[i] = emitterYs[idx] - 2;
                        fireXs[i] = emitterXs[idx];
                        break;
                }
                fireTypes[i] = emitterDirs[idx];
                return;
            }
        }
    }

    /**
     * The buffer holds 15 rows but the view shows fewer, so camY can move between 0 and -32 before
     * the map has to shift. Crossing -32 shifts the buffer by one row and carries the overshoot on
     * from -16. Example: camY -30 and dy 4 give -34, carry 2, then camY -18.
     */
    private void scrollCamDown(int dy) {
        this.camY -= dy;
        if (this.camY <= -32) {
            // At the bottom map edge the offset is pinned to -32 and no row is shifted.
            if (cameraRow + 15 >= 32) {
                this.camY = -32;
                return;
            }
            int carry = Math.abs(this.camY + 32);
            this.shiftMapDown();
            this.camY = -16;
            this.camY -= carry;
        }
    }

    /**
     * dx arrives negative, so camX rises. Crossing 0 shifts the buffer one column left and
     * restarts from -16 plus the overshoot. Example: camX -2 and dx -6 give 4, then camX -12.
     */
    private void scrollCamLeft(int dx) {
        this.camX -= dx;
        if (this.camX >= 0) {
            // At the left map edge the offset stops at 0.
            if (cameraCol <= 0) {
                this.camX = 0;
                return;
            }
            int carry = this.camX;
            this.shiftMapLeft();
            this.camX = -16;
            this.camX += carry;
        }
    }

    /**
     * Mirror of scrollCamLeft toward -32. Example: camX -30 and dx 6 give -36, carry 4, then camX
     * -20, which equals -36 + 16 because the shift moved the image by a tile. The edge test stops
     * at cameraCol + 13 = 32.
     */
    private void scrollCamRight(int dx) {
        this.camX -= dx;
        if (this.camX <= -32) {
            if (cameraCol + 13 >= 32) {
                this.camX = -32;
                return;
            }
            int carry = Math.abs(this.camX + 32);
            this.shiftMapRight();
            this.camX = -16;
            this.camX -= carry;
        }
    }

    /**
     * Mirror of scrollCamDown upward; dy arrives negative and cameraRow 0 pins camY at 0.
     */
    private void scrollCamUp(int dy) {
        this.camY -= dy;
        if (this.camY >= 0) {
            if (cameraRow <= 0) {
                this.camY = 0;
                return;
            }
            int carry = this.camY;
            this.shiftMapUp();
            this.camY = -16;
            this.camY += carry;
        }
    }

    /**
     * Runs once per frame after the heroes are drawn and settles contacts in a fixed order.
     * Enemies against heroes and stones come first, then logs, platforms, cages and chests pushing
     * heroes back, then keys, fires and pickups, then sinking, then the level-end or game-over
     * test. Push-backs go through canEnterAt, so a hero against a wall stays where it is.
     */
    private void checkCollisions() {
        for (int i = 0; i < enemyXs.length; ++i) {
            if (enemyStates[i] == 2) continue;
            // Every collision box takes the width and height of frame 0 of the enemy's table,
            // centred on x with the bottom at y.
            int[][] hitboxTable = enemyFlags[i] == 0 ? this.enemySrcTable : this.enemyFrameTable;
            // A woodcutter strike (state 3) counts only when he overlaps the enemy and faces it:
            // facing 0 with the enemy at or right of him, or facing 1 with the enemy to his left.
            if (this.rectsOverlap(this.heroXs[2] - (woodcutterHitboxes[0][2] >> 1), this.heroYs[2] - woodcutterHitboxes[0][3], this.heroXs[2] + (woodcutterHitboxes[0][2] >> 1), this.heroYs[2], enemyXs[i] - (hitboxTable[0][2] >> 1), enemyYs[i] - hitboxTable[0][3], enemyXs[i] + (hitboxTable[0][2] >> 1), enemyYs[i]) && this.heroStates[2] == 3 && (this.heroXs[2] <= enemyXs[i] && this.heroFacing[2] == 0 || this.heroXs[2] > enemyXs[i] && this.heroFacing[2] == 1)) {
                // Damage lands only on animIndex 7, the last tick of the two-frame strike, so one
                // swing removes at most one hit point per enemy.
                if (this.heroAnimIndex[2] == 7) {
                    enemyHp[i] = enemyHp[i] - 1;
                    GameCanvas.sfxEnemyHurt.play();
                }
                // Enemies load with 1 hit point, so one landed strike defeats them and ends the
                // strike.
                if (enemyHp[i] <= 0) {
                    enemyStates[i] = 2;
                    this.heroAnimIndex[2] = 0;
                    this.heroStates[2] = 0;
                    continue;
                }
            }
            // An enemy touching a hero turns to face it and shows its attack frames (state 1).
            // Because of the continue, each enemy deals with at most one hero per frame, checked
            // in the order 0, 1, 2, and only an enemy touching no hero is tested against stones.
            if (this.heroStates[0] != 7 && !this.heroDead[0] && this.rectsOverlap(this.heroXs[0] - (ellieHitboxes[0][2] >> 1), this.heroYs[0] - ellieHitboxes[0][3], this.heroXs[0] + (ellieHitboxes[0][2] >> 1), this.heroYs[0], enemyXs[i] - (hitboxTable[0][2] >> 1), enemyYs[i] - hitboxTable[0][3], enemyXs[i] + (hitboxTable[0][2] >> 1), enemyYs[i])) {
                if (this.heroXs[0] < enemyXs[i] && enemyFacing[i] == 0) {
                    enemyFacing[i] = 1;
                } else if (this.heroXs[0] > enemyXs[i] && enemyFacing[i] == 1) {
                    enemyFacing[i] = 0;
                }
                enemyStates[i] = 1;
                // enemyAnimTimer cycles 0 to 15, so contact hurts once every 16 frames. The hero
                // is pushed 10 pixels away when that spot is enterable.
                if (enemyAnimTimer[i] == 12) {
                    this.loseLife(0);
                    if (this.heroXs[0] > enemyXs[i]) {
                        if (this.canEnterAt(this.heroXs[0] + 10, this.heroYs[0], 0)) {
                            this.heroXs[0] += 10;
                        }
                    } else if (this.canEnterAt(this.heroXs[0] - 10, this.heroYs[0], 0)) {
                        this.heroXs[0] -= 10;
                    }
                }
                continue;
            }
            if (this.heroStates[1] != 7 && !this.heroDead[1] && this.rectsOverlap(this.heroXs[1] - (scarecrowHitboxes[0][2] >> 1), this.heroYs[1] - scarecrowHitboxes[0][3], this.heroXs[1] + (scarecrowHitboxes[0][2] >> 1), this.heroYs[1], enemyXs[i] - (hitboxTable[0][2] >> 1), enemyYs[i] - hitboxTable[0][3], enemyXs[i] + (hitboxTable[0][2] >> 1), enemyYs[i])) {
                // The scarecrow in state 2 or 6, facing an enemy that walks toward him, takes no
                // damage. Here the enemy is on his left heading right while he faces left, and the
                // next test covers the mirror case.
                if ((this.heroStates[1] == 2 || this.heroStates[1] == 6) && enemyXs[i] < this.heroXs[1] && enemyFacing[i] == 0 && this.heroFacing[1] == 1) {
                    enemyFacing[i] = 0;
                    enemyStates[i] = 1;
                    continue;
                }
                if ((this.heroStates[1] == 2 || this.heroStates[1] == 6) && enemyXs[i] >= this.heroXs[1] + 5 && enemyFacing[i] == 1 && this.heroFacing[1] == 0) {
                    enemyFacing[i] = 1;
                    enemyStates[i] = 1;
                    continue;
                }
                if (this.heroXs[1] <= enemyXs[i] && enemyFacing[i] == 0) {
                    enemyFacing[i] = 1;
                } else if (this.heroXs[1] > enemyXs[i] && enemyFacing[i] == 1) {
                    enemyFacing[i] = 0;
                }
                enemyStates[i] = 1;
                if (enemyAnimTimer[i] == 12) {
                    this.loseLife(1);
                    if (this.heroXs[1] > enemyXs[i]) {
                        if (this.canEnterAt(this.heroXs[1] + 10, this.heroYs[1], 1)) {
                            this.heroXs[1] += 10;
                        }
                    } else if (this.canEnterAt(this.heroXs[1] - 10, this.heroYs[1], 1)) {
                        this.heroXs[1] -= 10;
                    }
                }
                continue;
            }
            // The woodcutter's box is narrowed by 7 pixels on each side for enemy contact.
            if (this.heroStates[2] != 7 && !this.heroDead[2] && this.rectsOverlap(this.heroXs[2] - (woodcutterHitboxes[0][2] >> 1) + 7, this.heroYs[2] - woodcutterHitboxes[0][3], this.heroXs[2] + (woodcutterHitboxes[0][2] >> 1) - 7, this.heroYs[2], enemyXs[i] - (hitboxTable[0][2] >> 1), enemyYs[i] - hitboxTable[0][3], enemyXs[i] + (hitboxTable[0][2] >> 1), enemyYs[i])) {
                if (this.heroXs[2] < enemyXs[i] && enemyFacing[i] == 0) {
                    enemyFacing[i] = 1;
                } else if (this.heroXs[2] > enemyXs[i] && enemyFacing[i] == 1) {
                    enemyFacing[i] = 0;
                }
                enemyStates[i] = 1;
                if (enemyAnimTimer[i] == 12) {
                    this.loseLife(2);
                    if (this.heroXs[2] > enemyXs[i]) {
                        if (this.canEnterAt(this.heroXs[2] + 10, this.heroYs[2], 2)) {
                            this.heroXs[2] += 10;
                        }
                    } else if (this.canEnterAt(this.heroXs[2] - 10, this.heroYs[2], 2)) {
                        this.heroXs[2] -= 10;
                    }
                }
                // If that hit emptied the woodcutter's lives while he held a stone, the stone
                // drops 25 pixels and he lets go.
                if (this.heroLives[2] > 0 || this.carriedStoneIndex == -1) continue;
                stoneYs[this.carriedStoneIndex] = stoneYs[this.carriedStoneIndex] + 25;
                this.carriedStoneIndex = -1;
                continue;
            }
            // Stones act as walls for patrolling enemies: an enemy overlapping one and walking
            // into it is turned around.
            for (int j = 0; j < stoneXs.length; ++j) {
                if (!this.rectsOverlap(stoneXs[j] - (stoneImage.getWidth() >> 1), stoneYs[j] - stoneImage.getHeight(), stoneXs[j] + (stoneImage.getWidth() >> 1), stoneYs[j], enemyXs[i] - (hitboxTable[0][2] >> 1), enemyYs[i] - hitboxTable[0][3], enemyXs[i] + (hitboxTable[0][2] >> 1), enemyYs[i])) continue;
                if (enemyXs[i] < stoneXs[j] && enemyFacing[i] == 0) {
                    enemyFacing[i] = 1;
                    continue;
                }
                if (enemyXs[i] < stoneXs[j] || enemyFacing[i] != 1) continue;
                enemyFacing[i] = 0;
            }
        }
        // Logs in state 1 are cut and no longer block. A log's box is 16 pixels wide and extends
        // 48 pixels up from logY.
        for (int i = 0; i < logXs.length; ++i) {
            if (logStates[i] == 1) continue;
            for (int j = 0; j < heroXs.length; ++j) {
                // On strike tick 7 the woodcutter's box, moved by woodcutterOffsetX, cuts the log
                // and ends his strike.
                if (j == 2 && this.heroAnimIndex[2] == 7 && this.heroStates[2] == 3 && this.rectsOverlap(this.heroXs[j] + woodcutterOffsetX[this.heroSpriteIndex[2]] - (hitboxSets[j][0][2] >> 1), this.heroYs[j] - hitboxSets[j][0][3], this.heroXs[j] + woodcutterOffsetX[this.heroSpriteIndex[2]] + (hitboxSets[j][0][2] >> 1), this.heroYs[j], logXs[i], logYs[i] - 48, logXs[i] + 16, logYs[i])) {
                    logStates[i] = 1;
                    this.heroAnimIndex[2] = 0;
                    this.heroStates[2] = 0;
                    continue;
                }
                // Any other hero touching an uncut log is pushed 10 pixels to the side it is on,
                // and the camera scrolls with it.
                if (!this.rectsOverlap(this.heroXs[j] - (hitboxSets[j][0][2] >> 1), this.heroYs[j] - hitboxSets[j][0][3], this.heroXs[j] + (hitboxSets[j][0][2] >> 1), this.heroYs[j], logXs[i], logYs[i] - 48, logXs[i] + 16, logYs[i])) continue;
                if (this.heroXs[j] > logXs[i]) {
                    if (!this.canEnterAt(this.heroXs[j] + 10, this.heroYs[j], j)) continue;
                    this.heroXs[j] += 10;
                    this.scrollCamRight(10);
                    continue;
                }
                if (!this.canEnterAt(this.heroXs[j] - 10, this.heroYs[j], j)) continue;
                this.heroXs[j] -= 10;
                this.scrollCamLeft(-10);
            }
        }
        // Touching a platform starts it sliding up (updatePlatforms) and pushes the hero back. The
        // box shrinks as platformOffset grows, until it is gone at 48.
        for (int i = 0; i < platformXs.length; ++i) {
            for (int j = 0; j < heroXs.length; ++j) {
                if (!this.rectsOverlap(this.heroXs[j] - (hitboxSets[j][0][2] >> 1), this.heroYs[j] - hitboxSets[j][0][3], this.heroXs[j] + (hitboxSets[j][0][2] >> 1), this.heroYs[j], platformXs[i], platformYs[i], platformXs[i] + 16, platformYs[i] + 48 - platformOffset[i])) continue;
                platformActive[i] = 1;
                if (this.heroXs[j] > platformXs[i]) {
                    if (!this.canEnterAt(this.heroXs[j] + 10, this.heroYs[j], j)) continue;
                    this.heroXs[j] += 10;
                    this.scrollCamRight(10);
                    continue;
                }
                if (!this.canEnterAt(this.heroXs[j] - 10, this.heroYs[j], j)) continue;
                this.heroXs[j] -= 10;
                this.scrollCamLeft(-10);
            }
        }
        // Closed or opening cages (state 1 or 2) hurt and push back any hero touching them; state
        // 0 cages are open and skipped.
        for (int i = 0; i < cageXs.length; ++i) {
            if (cageStates[i] == 0) continue;
            for (int j = 0; j < heroXs.length; ++j) {
                if (!this.rectsOverlap(this.heroXs[j] - (hitboxSets[j][0][2] >> 1), this.heroYs[j] - hitboxSets[j][0][3], this.heroXs[j] + (hitboxSets[j][0][2] >> 1), this.heroYs[j], cageXs[i], cageYs[i], cageXs[i] + 16, cageYs[i] + 48 - cageTimers[i])) continue;
                this.loseLife(j);
                if (this.heroXs[j] > cageXs[i]) {
                    if (!this.canEnterAt(this.heroXs[j] + 10, this.heroYs[j], j)) continue;
                    this.heroXs[j] += 10;
                    this.scrollCamRight(10);
                    continue;
                }
                if (!this.canEnterAt(this.heroXs[j] - 10, this.heroYs[j], j)) continue;
                this.heroXs[j] -= 10;
                this.scrollCamLeft(-10);
            }
        }
        // Chests block until their lift animation shrinks the box, whatever chestStates holds.
        for (int i = 0; i < chestXs.length; ++i) {
            for (int j = 0; j < heroXs.length; ++j) {
                if (!this.rectsOverlap(this.heroXs[j] - (hitboxSets[j][0][2] >> 1), this.heroYs[j] - hitboxSets[j][0][3], this.heroXs[j] + (hitboxSets[j][0][2] >> 1), this.heroYs[j], chestXs[i], chestYs[i], chestXs[i] + 16, chestYs[i] + 48 - chestAnim[i])) continue;
                if (this.heroXs[j] > chestXs[i]) {
                    if (!this.canEnterAt(this.heroXs[j] + 10, this.heroYs[j], j)) continue;
                    this.heroXs[j] += 10;
                    this.scrollCamRight(10);
                    continue;
                }
                if (!this.canEnterAt(this.heroXs[j] - 10, this.heroYs[j], j)) continue;
                this.heroXs[j] -= 10;
                this.scrollCamLeft(-10);
            }
        }
        // Key i is stored as inventory code 6 + i, and its x is moved to -100 once taken.
        for (int i = 0; i < keyXs.length; ++i) {
            for (int j = 0; j < heroXs.length; ++j) {
                if (!this.rectsOverlap(this.heroXs[j] - (hitboxSets[j][0][2] >> 1), this.heroYs[j] - hitboxSets[j][0][3], this.heroXs[j] + (hitboxSets[j][0][2] >> 1), this.heroYs[j], keyXs[i], keyYs[i], keyXs[i] + 16, keyYs[i] + 16)) continue;
                this.collectSpell(j, 6 + i, true);
            }
        }
        // Fires hit heroes that are not in state 7 with a 5x5 box above fireY. The fire slot is
        // freed after any hero contact.
        for (int i = 0; i < fireXs.length; ++i) {
            for (int j = 0; j < heroXs.length; ++j) {
                if (this.heroStates[j] == 7 || !this.rectsOverlap(this.heroXs[j] - (hitboxSets[j][0][2] >> 1), this.heroYs[j] - hitboxSets[j][0][3], this.heroXs[j] + (hitboxSets[j][0][2] >> 1), this.heroYs[j], fireXs[i], fireYs[i] - 5, fireXs[i] + 5, fireYs[i])) continue;
                // fireTypes equal to the scarecrow's facing means he faces an oncoming fire (a
                // left-moving fire against a right-facing scarecrow, or the reverse). In state 2
                // or 6 this blocks the fire, and the sound plays only when he is the active hero.
                if (j == 1 && (this.heroStates[1] == 2 || this.heroStates[1] == 6) && fireTypes[i] == this.heroFacing[1]) {
                    if (this.activeHero == 1) {
                        GameCanvas.sfxStrashila.play();
                    }
                } else {
                    // Other heroes are knocked 5 pixels the way the fire travels, provided a point
                    // 10 pixels that way can be entered, and then lose a life.
                    if (fireTypes[i] == 0) {
                        if (this.canEnterAt(this.heroXs[j] - 10, this.heroYs[j], j)) {
                            this.heroXs[j] -= 5;
                        }
                    } else if (this.canEnterAt(this.heroXs[j] + 10, this.heroYs[j], j)) {
                        this.heroXs[j] += 5;
                    }
                    this.loseLife(j);
                }
                fireXs[i] = -16;
            }
            // Platforms, chests and cages absorb fires that touch them.
            for (int j = 0; j < platformXs.length; ++j) {
                if (!this.rectsOverlap(fireXs[i], fireYs[i] - 5, fireXs[i] + 5, fireYs[i], platformXs[j], platformYs[j], platformXs[j] + 16, platformYs[j] + 48 - platformOffset[j])) continue;
                fireXs[i] = -16;
            }
            for (int j = 0; j < chestXs.length; ++j) {
                if (!this.rectsOverlap(fireXs[i], fireYs[i] - 5, fireXs[i] + 5, fireYs[i], chestXs[j], chestYs[j], chestXs[j] + 16, chestYs[j] + 48 - chestAnim[j])) continue;
                fireXs[i] = -16;
            }
            for (int j = 0; j < cageXs.length; ++j) {
                if (!this.rectsOverlap(fireXs[i], fireYs[i] - 5, fireXs[i] + 5, fireYs[i], cageXs[j], cageYs[j], cageXs[j] + 16, cageYs[j] + 48 - cageTimers[j])) continue;
                fireXs[i] = -16;
            }
        }
        // Pickups go to collectSpell, which decides per hero and kind whether the pickup can be
        // taken.
        if (pickupXs != null) {
            for (int i = 0; i < pickupXs.length; ++i) {
                for (int j = 0; j < heroXs.length; ++j) {
                    if (!this.rectsOverlap(this.heroXs[j] - (hitboxSets[j][0][2] >> 1), this.heroYs[j] - hitboxSets[j][0][3], this.heroXs[j] + (hitboxSets[j][0][2] >> 1), this.heroYs[j], pickupXs[i], pickupYs[i], pickupXs[i] + 16, pickupYs[i] + 16)) continue;
                    this.collectSpell(j, i, false);
                }
            }
        }
        for (int i = 0; i < heroXs.length; ++i) {
            // canEnterAt runs first and sets heroFalling for the tile just below this hero, so the
            // test is true only when that tile is kind 2. Each frame on such ground increases
            // deathOffset by one.
            if (!this.canEnterAt(this.heroXs[i], this.heroYs[i] + 1, i) && this.heroFalling && this.heroStates[i] != 7) {
                this.heroDead[i] = true;
                this.dirInput[i] = 4;
                this.heroAnimState[i] = 4;
                this.deathOffset[i] = this.deathOffset[i] + 1;
                this.heroAnimIndex[i] = 0;
                this.heroStates[i] = 0;
                // Once deathOffset passes the current sprite height the hero is fully sunk: lives
                // go to 0 and the state to 7.
                if (this.deathOffset[i] <= hitboxSets[i][this.heroSpriteIndex[i]][3]) continue;
                GameCanvas.sfxHeroDie.play();
                this.heroFalling = false;
                this.heroLives[i] = 0;
                this.heroAnimIndex[i] = 0;
                this.heroStates[i] = 7;
            }
        }
        // The level ends only with all three heroes on exit tiles; otherwise the game ends when
        // all three are in state 7. Each flag is set once, so each sound plays once.
        if (this.isExitAt(this.heroXs[0], this.heroYs[0]) && this.isExitAt(this.heroXs[1], this.heroYs[1]) && this.isExitAt(this.heroXs[2], this.heroYs[2]) && !this.chapterDone) {
            this.chapterDone = true;
            GameCanvas.sfxEndLevel.play();
        } else if (this.heroStates[0] == 7 && this.heroStates[1] == 7 && this.heroStates[2] == 7 && !this.gameOver) {
            this.gameOver = true;
            GameCanvas.sfxGameOver.play();
        }
    }

    /**
     * Puts a collected item into the hero's first empty slot; with all four slots full nothing is
     * taken and the item stays in place.
     */
    private void collectSpell(int hero, int idx, boolean fromKey) {
        int freeSlot = -1;
        for (int i = 0; i < this.heroSpellInventory[hero].length; ++i) {
            if (this.heroSpellInventory[hero][i] != -100) {
                continue;
            }
            freeSlot = i;
            break;
        }
        if (freeSlot == -1) {
            return;
        }
        // Keys go to any hero; the stored code 6 + i lets castSpell find lock i.
        if (fromKey && idx >= 6) {
            this.heroSpellInventory[hero][freeSlot] = idx;
            keyXs[idx - 6] = -100;
            GameCanvas.sfxBonus.play();
            return;
        }
        // Kinds 0, 1 and 2 can be taken only by hero 0, 1 and 2 respectively; anyone else leaves
        // them in place.
        switch (hero) {
            case 0:
                switch (spellKinds[idx]) {
                    case 0:
                        this.heroSpellInventory[hero][freeSlot] = 0;
                        pickupXs[idx] = -100;
                        GameCanvas.sfxBonus.play();
                        break;
                }
                break;
            case 1:
                switch (spellKinds[idx]) {
                    case 1:
                        this.heroSpellInventory[hero][freeSlot] = 1;
                        pickupXs[idx] = -100;
                        GameCanvas.sfxBonus.play();
                        break;
                }
                break;
            case 2:
                switch (spellKinds[idx]) {
                    case 2:
                        this.heroSpellInventory[hero][freeSlot] = 2;
                        pickupXs[idx] = -100;
                        GameCanvas.sfxBonus.play();
                        break;
                }
                break;
        }
        // Kinds 3, 4 and 5 can be taken by any hero.
        switch (spellKinds[idx]) {
            case 3:
                this.heroSpellInventory[hero][freeSlot] = 3;
                pickupXs[idx] = -100;
                GameCanvas.sfxBonus.play();
                return;
            case 4:
                this.heroSpellInventory[hero][freeSlot] = 4;
                pickupXs[idx] = -100;
                GameCanvas.sfxBonus.play();
                return;
            case 5:
                this.heroSpellInventory[hero][freeSlot] = 5;
                pickupXs[idx] = -100;
                GameCanvas.sfxBonus.play();
        }
    }

    /**
     * Fills the shown buffer with the whole 13x15 window. The bottom layer is drawn first, and the
     * top layer over it only where the top map is not 0. Tile values are 1-based, hence the - 1
     * before the rectangle lookup.
     */
    private void drawMap() {
        int row = 0;
        while (row < 15) {
            int col = 0;
            while (col < 13) {
                short tileB = baseTileValue(cameraCol + col, cameraRow + row);
                short tileA = tileMapValue(cameraCol + col, cameraRow + row);
                int[] rectB = tileRect8(tileB - 1);
                GameCanvas.drawImageAt(bufferGraphicsA, baseTilesImage, rectB, col << 4, row << 4, 0);
                if (tileA != 0) {
                    int[] rectA = tileRect16(tileA - 1);
                    GameCanvas.drawImageAt(bufferGraphicsA, tilesetImage, rectA, col << 4, row << 4, 0);
                }
                ++col;
            }
            ++row;
        }
    }

    /**
     * Moves the window down one row: cameraRow rises, the shown buffer is copied 16 pixels up into
     * the other one, and only the new bottom row at y 224 is drawn.
     */
    private void shiftMapDown() {
        int row;
        cameraRow++;
        if (this.bufferSwap == 0) {
            // Copying into the other buffer rather than onto itself keeps source and target apart;
            // frameImage then points at the copy.
            bufferGraphicsB.drawImage(bufferImageA, 0, -16, 0);
            frameImage = bufferImageB;
            this.bufferSwap = 1;
        } else {
            bufferGraphicsA.drawImage(bufferImageB, 0, -16, 0);
            frameImage = bufferImageA;
            this.bufferSwap = 0;
        }
        // Both layers of the new row are drawn into whichever buffer bufferSwap now names.
        int col = 0;
        while (col < 13) {
            row = 15;
            short tileB = baseTileValue(cameraCol + col, cameraRow + row - 1);
            short tileA = tileMapValue(cameraCol + col, cameraRow + row - 1);
            if (this.bufferSwap == 0) {
                int[] rectB = tileRect8(tileB - 1);
                GameCanvas.drawImageAt(bufferGraphicsA, baseTilesImage, rectB, col << 4, 224, 0);
                if (tileA != 0) {
                    int[] rectA = tileRect16(tileA - 1);
                    GameCanvas.drawImageAt(bufferGraphicsA, tilesetImage, rectA, col << 4, 224, 0);
                }
            } else {
                int[] rectB = tileRect8(tileB - 1);
                GameCanvas.drawImageAt(bufferGraphicsB, baseTilesImage, rectB, col << 4, 224, 0);
                if (tileA != 0) {
                    int[] rectA = tileRect16(tileA - 1);
                    GameCanvas.drawImageAt(bufferGraphicsB, tilesetImage, rectA, col << 4, 224, 0);
                }
            }
            ++col;
        }
    }

    /**
     * Moves the window one column left: the copy is shifted 16 pixels right and the new column is
     * drawn at x 0. Here col counts the 15 rows and row holds the column offset 0.
     */
    private void shiftMapLeft() {
        int row;
        cameraCol--;
        if (this.bufferSwap == 0) {
            bufferGraphicsB.drawImage(bufferImageA, 16, 0, 0);
            frameImage = bufferImageB;
            this.bufferSwap = 1;
        } else {
            bufferGraphicsA.drawImage(bufferImageB, 16, 0, 0);
            frameImage = bufferImageA;
            this.bufferSwap = 0;
        }
        int col = 0;
        // Loops over all 15 rows of the new left column.
        while (col < 15) {
            row = 0;
            short tileB = baseTileValue(cameraCol + row, cameraRow + col);
            short tileA = tileMapValue(cameraCol + row, cameraRow + col);
            if (this.bufferSwap == 0) {
                int[] rectB = tileRect8(tileB - 1);
                GameCanvas.drawImageAt(bufferGraphicsA, baseTilesImage, rectB, 0, col << 4, 0);
                if (tileA != 0) {
                    int[] rectA = tileRect16(tileA - 1);
                    GameCanvas.drawImageAt(bufferGraphicsA, tilesetImage, rectA, 0, col << 4, 0);
                }
            } else {
                int[] rectB = tileRect8(tileB - 1);
                GameCanvas.drawImageAt(bufferGraphicsB, baseTilesImage, rectB, 0, col << 4, 0);
                if (tileA != 0) {
                    int[] rectA = tileRect16(tileA - 1);
                    GameCanvas.drawImageAt(bufferGraphicsB, tilesetImage, rectA, 0, col << 4, 0);
                }
            }
            ++col;
        }
    }

    /**
     * Moves the window one column right: the copy is shifted 16 pixels left, and the new column is
     * drawn at x 192 from map column cameraCol + 12.
     */
    private void shiftMapRight() {
        int row;
        cameraCol++;
        if (this.bufferSwap == 0) {
            bufferGraphicsB.drawImage(bufferImageA, -16, 0, 0);
            frameImage = bufferImageB;
            this.bufferSwap = 1;
        } else {
            bufferGraphicsA.drawImage(bufferImageB, -16, 0, 0);
            frameImage = bufferImageA;
            this.bufferSwap = 0;
        }
        int col = 0;
        while (col < 15) {
            // row holds the column offset 13, so cameraCol + row - 1 is the last column of the
            // window.
            row = 13;
            short tileB = baseTileValue(cameraCol + row - 1, cameraRow + col);
            short tileA = tileMapValue(cameraCol + row - 1, cameraRow + col);
            if (this.bufferSwap == 0) {
                int[] rectB = tileRect8(tileB - 1);
                GameCanvas.drawImageAt(bufferGraphicsA, baseTilesImage, rectB, 192, col << 4, 0);
                if (tileA != 0) {
                    int[] rectA = tileRect16(tileA - 1);
                    GameCanvas.drawImageAt(bufferGraphicsA, tilesetImage, rectA, 192, col << 4, 0);
                }
            } else {
                int[] rectB = tileRect8(tileB - 1);
                GameCanvas.drawImageAt(bufferGraphicsB, baseTilesImage, rectB, 192, col << 4, 0);
                if (tileA != 0) {
                    int[] rectA = tileRect16(tileA - 1);
                    GameCanvas.drawImageAt(bufferGraphicsB, tilesetImage, rectA, 192, col << 4, 0);
                }
            }
            ++col;
        }
    }

    /**
     * Moves the window up one row: the copy is shifted 16 pixels down and the new top row is drawn
     * at y 0.
     */
    private void shiftMapUp() {
        int row;
        --cameraRow;
        if (this.bufferSwap == 0) {
            bufferGraphicsB.drawImage(bufferImageA, 0, 16, 0);
            frameImage = bufferImageB;
            this.bufferSwap = 1;
        } else {
            bufferGraphicsA.drawImage(bufferImageB, 0, 16, 0);
            frameImage = bufferImageA;
            this.bufferSwap = 0;
        }
        int col = 0;
        while (col < 13) {
            row = 0;
            short tileB = baseTileValue(cameraCol + col, cameraRow + row);
            short tileA = tileMapValue(cameraCol + col, cameraRow + row);
            if (this.bufferSwap == 0) {
                int[] rectB = tileRect8(tileB - 1);
                GameCanvas.drawImageAt(bufferGraphicsA, baseTilesImage, rectB, col << 4, 0, 0);
                if (tileA != 0) {
                    int[] rectA = tileRect16(tileA - 1);
                    GameCanvas.drawImageAt(bufferGraphicsA, tilesetImage, rectA, col << 4, 0, 0);
                }
            } else {
                int[] rectB = tileRect8(tileB - 1);
                GameCanvas.drawImageAt(bufferGraphicsB, baseTilesImage, rectB, col << 4, 0, 0);
                if (tileA != 0) {
                    int[] rectA = tileRect16(tileA - 1);
                    GameCanvas.drawImageAt(bufferGraphicsB, tilesetImage, rectA, col << 4, 0, 0);
                }
            }
            ++col;
        }
    }

    /**
     * Pixel to tile conversion by dividing by 16; negative pixels round down.
     */
    private static int toCol(int px) {
        return px >> 4;
    }

    private static int toRow(int py) {
        return py >> 4;
    }

    /**
     * Ellie (hero 0) uses her own rules so her jump states 3 and 4 can rise on kind-3 tiles.
     * Heroes 1 and 2 fall whenever the tile at the fall probe is enterable and they are not held
     * by a kind-3 tile. Landing snaps y down to a tile boundary and resets the fall speed.
     */
    private void applyGravity(int hero) {
        if (hero == 0) {
            // canEnterAt updates heroOnGround before it is read, so Ellie falls when the probed
            // tile is passable and is not kind 3.
            if (this.canEnterAt(this.heroXs[hero], this.heroYs[hero] + (this.heroJumpVel[hero] >> 2), hero) && !this.heroOnGround[hero]) {
                if (this.heroJumpVel[hero] < 48) {
                    this.heroJumpVel[hero] += 2;
                }
                this.heroAnimState[hero] = 6;
            } else if (this.heroOnGround[hero] && (this.heroStates[hero] == 3 || this.heroStates[hero] == 4)) {
                if (this.heroAnimState[hero] != 2 && this.canEnterAt(this.heroXs[hero], this.heroYs[hero] + (this.heroJumpVel[hero] >> 2), hero)) {
                    if (this.heroJumpVel[hero] < 48) {
                        this.heroJumpVel[hero] += 2;
                    }
                    this.heroAnimState[hero] = 6;
                }
            } else if (this.heroAnimState[hero] == 6 && !this.canEnterAt(this.heroXs[hero], this.heroYs[hero] + (this.heroJumpVel[hero] >> 2), hero)) {
                this.heroAnimState[hero] = 4;
                // Snaps to the tile edge. Example: y 250 and speed 24 give 250 + 6 = 256, which
                // stays 256; speed 48 from y 245 gives 257, which also snaps to 256.
                this.heroYs[hero] = this.heroYs[hero] + (this.heroJumpVel[hero] >> 2) >> 4 << 4;
                this.heroJumpVel[hero] = 4;
                if (this.dirInput[hero] != 4) {
                    this.heroAnimIndex[hero] = 0;
                    this.heroStates[hero] = 1;
                } else {
                    this.heroAnimIndex[hero] = 0;
                    this.heroStates[hero] = 0;
                }
            }
        } else if (!this.canEnterAt(this.heroXs[hero], this.heroYs[hero] + (this.heroJumpVel[hero] >> 2), hero) || this.heroOnGround[hero] && this.heroAnimState[hero] != 6) {
            if (this.heroAnimState[hero] == 6) {
                this.heroAnimState[hero] = 4;
                this.heroYs[hero] = this.heroYs[hero] + (this.heroJumpVel[hero] >> 2) >> 4 << 4;
                this.heroJumpVel[hero] = 4;
                if (this.dirInput[hero] != 4) {
                    // A woodcutter holding a stone lands in the carrying states 6 or 2 at the
                    // middle of their animation (frame count << 1), not in walk or idle.
                    if (hero == 2 && this.carriedStoneIndex != -1) {
                        this.heroStates[hero] = 6;
                        this.heroAnimIndex[hero] = heroAnimTable[hero][this.heroStates[hero]][1] << 1;
                    } else {
                        this.heroAnimIndex[hero] = 0;
                        this.heroStates[hero] = 1;
                    }
                } else if (hero == 2 && this.carriedStoneIndex != -1) {
                    this.heroStates[hero] = 2;
                    this.heroAnimIndex[hero] = heroAnimTable[hero][this.heroStates[hero]][1] << 1;
                } else {
                    this.heroAnimIndex[hero] = 0;
                    this.heroStates[hero] = 0;
                }
            }
        } else {
            // Still falling: speed grows by 2 up to 48, and the state is reset to idle or to
            // carrying every frame.
            if (this.heroJumpVel[hero] < 48) {
                this.heroJumpVel[hero] += 2;
            }
            this.heroAnimState[hero] = 6;
            if (hero == 2 && this.carriedStoneIndex != -1) {
                this.heroStates[hero] = 2;
                this.heroAnimIndex[hero] = heroAnimTable[hero][this.heroStates[hero]][1] << 1;
            } else {
                this.heroAnimIndex[hero] = 0;
                this.heroStates[hero] = 0;
            }
        }
    }

    /**
     * Takes one life from a hero and puts the hero in state 7 when none are left. Spell A makes it
     * do nothing at all.
     */
    private void loseLife(int hero) {
        if (this.spellTimerA != -100) {
            return;
        }
        // A hero loses at most one life per 30 frames, because hitCooldown must climb back to 30
        // first.
        if (this.hitCooldown[hero] >= 30) {
            GameCanvas.sfxHeroHurt.play();
            GameCanvas.vibrate();
            this.heroLives[hero] = this.heroLives[hero] - 1;
            this.hitCooldown[hero] = 0;
        }
        // The lives check runs even during the cooldown, so a hero already at 0 lives still
        // switches to state 7.
        if (this.heroLives[hero] <= 0) {
            GameCanvas.sfxHeroDie.play();
            this.heroAnimIndex[hero] = 0;
            this.heroStates[hero] = 7;
            // The scarecrow's death pose sits at entries 32 and 33 of his table instead of in
            // heroAnimTable.
            if (hero == 1) {
                this.heroSpriteIndex[1] = 32 + this.heroFacing[hero];
            } else {
                this.heroSpriteIndex[hero] = (this.heroFacing[hero] << 4) + heroAnimTable[hero][this.heroStates[hero]][0];
            }
        }
    }

    /**
     * Holds Ellie in the rise mode (heroAnimState 5) while the jump timer lasts. It is called once
     * per updateHeroState call, three times per frame while Ellie is active.
     */
    private void tickJump() {
        if (this.jumpTimer > 0) {
            this.heroAnimState[0] = 5;
            --this.jumpTimer;
        }
    }

    /**
     * The buffer is drawn at its sub-tile offset and 16 pixels down; screenY adds the same 16 so
     * sprites line up with the tiles.
     */
    private void drawBackground(Graphics g) {
        g.setClip(0, 0, 176, 220);
        GameCanvas.drawImageAt(g, frameImage, this.camX, 16 + this.camY, 0);
    }

    /**
     * Shows the title for 30 frames after a level loads, then clears showTitle.
     */
    private void drawChapterTitle(Graphics g) {
        if (this.titleTimer < 30) {
            ++this.titleTimer;
        } else {
            this.titleTimer = 0;
            this.showTitle = false;
        }
        // Prints level + 1, so level 0 shows as 1.
        whiteSprite.drawString(g, "ГЛАВА " + (this.level + 1), 88, 110, 33);
    }

    /**
     * Draws each pickup with the shared four-frame animation, choosing the frame table by spell
     * kind. Pickups marked -100 in pickupStates are skipped.
     */
    private void drawPickups(Graphics g) {
        if (pickupXs == null) return;
        for (int i = 0; i < pickupXs.length; ++i) {
            // tickAnim runs once per pickup, so the shared animation advances by the number of
            // pickups each frame.
            this.tickAnim();
            if (pickupStates[i] == -100) continue;
            switch (spellKinds[i]) {
                case 0:
                    if (this.animFrame != 3) {
                        GameCanvas.drawImageAt(g, bonusesImage, pickupFrames0[this.animFrame], this.screenX(pickupXs[i]), this.screenY(pickupYs[i]), 33);
                    } else {
                        // Frame 3 of kind 0 is drawn one pixel left and three pixels lower than
                        // the others.
                        GameCanvas.drawImageAt(g, bonusesImage, pickupFrames0[this.animFrame], this.screenX(pickupXs[i] - 1), this.screenY(pickupYs[i]) + 3, 33);
                    }
                    break;
                case 1:
                    GameCanvas.drawImageAt(g, bonusesImage, pickupFrames1[this.animFrame], this.screenX(pickupXs[i]) + pickupOffsets[spellKinds[i]][this.animFrame], this.screenY(pickupYs[i]), 33);
                    break;
                // Pickups animate through 4 frames; pickupOffsets nudges the frames that are
                // narrower than the others.
                case 2:
                    GameCanvas.drawImageAt(g, bonusesImage, pickupFrames2[this.animFrame], this.screenX(pickupXs[i]) + pickupOffsets[spellKinds[i]][this.animFrame], this.screenY(pickupYs[i]), 36);
                    break;
                case 3:
                    GameCanvas.drawImageAt(g, bonusesImage, pickupFrames3[this.animFrame], this.screenX(pickupXs[i]), this.screenY(pickupYs[i]), 36);
                    break;
                case 4:
                    GameCanvas.drawImageAt(g, bonusesImage, pickupFrames4[this.animFrame], this.screenX(pickupXs[i]), this.screenY(pickupYs[i]), 36);
                    break;
                case 5:
                    GameCanvas.drawImageAt(g, bonusesImage, pickupFrames5[this.animFrame], this.screenX(pickupXs[i]) + pickupOffsets[spellKinds[i]][this.animFrame], this.screenY(pickupYs[i]), 36);
                    break;
            }
        }
    }

    /**
     * Uncut logs draw the whole brevno image and cut logs draw only logFrames[2], both anchored at
     * the bottom-left (36).
     */
    private void drawLogs(Graphics g) {
        g.setClip(0, 0, 176, 220);
        if (logXs == null || logStates == null) return;
        int i = 0;
        while (i < logXs.length) {
            if (logStates[i] == 0) {
                g.drawImage(brevnoImage, this.screenX(logXs[i]), this.screenY(logYs[i]), 36);
            } else {
                GameCanvas.drawImageAt(g, brevnoImage, logFrames[2], this.screenX(logXs[i]), this.screenY(logYs[i]), 36);
            }
            ++i;
        }
    }

    /**
     * Opening cages (state 2) rise one pixel per frame and become open (state 0) at 48. Closed
     * cages (state 1) cycle their animation counter 0 to 3.
     */
    private void updateCages() {
        for (int i = 0; i < cageXs.length; ++i) {
            if (cageStates[i] == 2) {
                this.cageTimers[i] = this.cageTimers[i] + 1;
                if (this.cageTimers[i] >= 48) {
                    cageStates[i] = 0;
                }
            }
            if (cageStates[i] != 1) continue;
            if (this.cageAnimFrames[i] < 3) {
                this.cageAnimFrames[i] = this.cageAnimFrames[i] + 1;
                continue;
            }
            this.cageAnimFrames[i] = 0;
        }
    }

    /**
     * Draws each cage's switch, then the cage inside a 16x48 clip so that lifting moves it out of
     * sight. The blink overlay shows on closed switches for 20 of every 71 frames.
     */
    private void drawCages(Graphics g) {
        this.cageBlinkTimer = this.cageBlinkTimer + 1;
        if (this.cageBlinkTimer > 70) {
            this.cageBlinkTimer = 0;
        }
        for (int i = 0; i < cageXs.length; ++i) {
            if (cageStates[i] == 1) {
                GameCanvas.drawImageAt(g, joloRi4agImage, switchFrames[this.level >> 2][0], this.screenX(switchXs[i]), this.screenY(switchYs[i]), 0);
                if (this.cageBlinkTimer > 50) {
                    g.drawImage(blinkImage, this.screenX(switchXs[i]) - 2, this.screenY(switchYs[i]) + 4, 0);
                }
            } else {
                GameCanvas.drawImageAt(g, joloRi4agImage, switchFrames[this.level >> 2][1], this.screenX(switchXs[i]), this.screenY(switchYs[i]), 0);
            }
            g.setClip(this.screenX(cageXs[i]), this.screenY(cageYs[i]), 16, 48);
            if (cageStates[i] != 1) {
                g.drawImage(joloImage, this.screenX(cageXs[i]), this.screenY(cageYs[i]) - cageTimers[i], 0);
            } else {
                // Closed cages show frame 0 for counter values 0 and 1 and frame 1 for values 2
                // and 3.
                GameCanvas.drawImageAt(g, joloImage, cageFrames[this.cageAnimFrames[i] >> 1], this.screenX(cageXs[i]), this.screenY(cageYs[i]), 0);
            }
            g.setClip(0, 0, 176, 220);
        }
    }

    /**
     * An unlocked chest (state 2) rises one pixel per frame and becomes state 1 at 48; states 0
     * and 1 stay still.
     */
    private void updateChests() {
        for (int i = 0; i < chestXs.length; ++i) {
            if (chestStates[i] != 2) continue;
            this.chestAnim[i] = this.chestAnim[i] + 1;
            if (this.chestAnim[i] < 48) continue;
            chestStates[i] = 1;
        }
    }

    /**
     * Draws key i and chest i in one loop, which relies on loadLevelData filling keyXs and chestXs
     * from the same count. Chests use the prUp image in a 16x48 clip, raised by chestAnim.
     */
    private void drawKeys(Graphics g) {
        for (int i = 0; i < keyXs.length; ++i) {
            GameCanvas.drawImageAt(g, keyImage, keyTable[i], this.screenX(keyXs[i]), this.screenY(keyYs[i]), 0);
            g.setClip(this.screenX(chestXs[i]), this.screenY(chestYs[i]), 16, 48);
            g.drawImage(prUpImage, this.screenX(chestXs[i]), this.screenY(chestYs[i]) - this.chestAnim[i], 0);
            g.setClip(0, 0, 176, 220);
        }
    }

    /**
     * Shows the cleared message for 30 frames, then saves the next level and loads it. Levels 4, 8
     * and 12 instead free the level and hand AppState screen 6 a legend number.
     */
    private void drawLevelCleared(Graphics g) {
        if (this.clearedTimer < 30) {
            ++this.clearedTimer;
            whiteSprite.drawString(g, "ГЛАВА " + (this.level + 1) + " ПРОЙДЕНА!", 88, 110, 33);
            return;
        }
        this.clearedTimer = 0;
        this.chapterDone = false;
        // The incremented level is saved before any loading, so quitting during the next load
        // still resumes there.
        this.level = this.level + 1;
        this.saveProgress();
        this.levelLoaded = false;
        // Each handover sets levelLoaded false first, so the next resume reads the new level's
        // data.
        if (this.level == 4) {
            this.unloadAssets();
            this.screenState = 0;
            AppState.screenState = 6;
            AppState.loadLegend(2);
            return;
        }
        if (this.level == 8) {
            this.unloadAssets();
            this.screenState = 0;
            AppState.screenState = 6;
            AppState.loadLegend(3);
            return;
        }
        if (this.level == 12) {
            this.unloadAssets();
            this.screenState = 0;
            AppState.screenState = 6;
            AppState.loadLegend(5);
            return;
        }
        this.loadLevel(this.level);
        this.drawMap();
    }

    /**
     * A sinking woodcutter is drawn inside a clip that ends at his feet line and shrinks by
     * deathOffset while the sprite moves down by the same amount, so he sinks into the ground. The
     * x includes woodcutterOffsetX like the normal draw.
     */
    private void drawWoodcutter(Graphics g) {
        if (this.heroDead[2]) {
            if (this.heroStates[2] == 7) {
                return;
            }
            g.setClip(this.screenX(this.heroXs[2] + woodcutterOffsetX[(this.heroFacing[2] << 4) + heroAnimTable[2][this.heroStates[2]][0] + (this.heroAnimIndex[2] >> 2)]) - (woodcutterHitboxes[this.heroSpriteIndex[2]][2] >> 1), this.screenY(this.heroYs[2]) + this.deathOffset[2] - woodcutterHitboxes[0][3], woodcutterHitboxes[this.heroSpriteIndex[2]][2], woodcutterHitboxes[this.heroSpriteIndex[2]][3] - this.deathOffset[2]);
            GameCanvas.drawImageAt(g, drovosekImage, woodcutterHitboxes[this.heroSpriteIndex[2]], this.screenX(this.heroXs[2] + woodcutterOffsetX[(this.heroFacing[2] << 4) + heroAnimTable[2][this.heroStates[2]][0] + (this.heroAnimIndex[2] >> 2)]), this.screenY(this.heroYs[2]) + this.deathOffset[2], 33);
        } else {
            // For 30 frames after a hit, even hitCooldown values skip the draw, which makes the
            // hero flicker; state 7 heroes are not drawn.
            if (this.hitCooldown[2] < 30 && this.hitCooldown[2] % 2 == 0 || this.heroStates[2] == 7) return;
            GameCanvas.drawImageAt(g, drovosekImage, woodcutterHitboxes[this.heroSpriteIndex[2]], this.screenX(this.heroXs[2] + woodcutterOffsetX[this.heroSpriteIndex[2]]), this.screenY(this.heroYs[2]), 33);
        }
    }

    /**
     * Same sink clip and flicker rules as drawWoodcutter, without a horizontal offset.
     */
    private void drawEllie(Graphics g) {
        if (this.heroDead[0]) {
            if (this.heroStates[0] == 7) {
                return;
            }
            // The clip top moves down by deathOffset and its height shrinks by the same amount, so
            // the lower part of the lowered sprite is cut off at the feet line.
            g.setClip(this.screenX(this.heroXs[0]) - (ellieHitboxes[this.heroSpriteIndex[0]][2] >> 1), this.screenY(this.heroYs[0]) + this.deathOffset[0] - ellieHitboxes[0][3], ellieHitboxes[this.heroSpriteIndex[0]][2], ellieHitboxes[this.heroSpriteIndex[0]][3] - this.deathOffset[0]);
            GameCanvas.drawImageAt(g, ellieImage, ellieHitboxes[this.heroSpriteIndex[0]], this.screenX(this.heroXs[0]), this.screenY(this.heroYs[0] + this.deathOffset[0]), 33);
        } else {
            if (this.hitCooldown[0] < 30 && this.hitCooldown[0] % 2 == 0 || this.heroStates[0] == 7) return;
            GameCanvas.drawImageAt(g, ellieImage, ellieHitboxes[this.heroSpriteIndex[0]], this.screenX(this.heroXs[0]), this.screenY(this.heroYs[0]), 33);
        }
    }

    /**
     * Runs enemy movement and frame selection before drawing, so the draw shows this frame's
     * positions.
     */
    private void drawEnemies(Graphics g) {
        this.updateEnemyAI();
        for (int i = 0; i < enemyXs.length; ++i) {
            if (enemyFlags[i] == 0) {
                GameCanvas.drawImageAt(g, enSImage, this.enemySrcTable[enemyFrame[i]], this.screenX(enemyXs[i]), this.screenY(enemyYs[i]), 33);
                continue;
            }
            GameCanvas.drawImageAt(g, enBImage, enemyFrameTable[enemyFrame[i]], this.screenX(enemyXs[i]), this.screenY(enemyYs[i]), 33);
        }
    }

    /**
     * Moves fires before drawing and skips free slots.
     */
    private void drawFires(Graphics g) {
        this.updateFires();
        for (int i = 0; i < fireXs.length; ++i) {
            if (fireXs[i] == -16) continue;
            g.drawImage(fireImage, this.screenX(fireXs[i]), this.screenY(fireYs[i]), 0);
        }
    }

    /**
     * Fires are drawn under the emitters. Each emitter is drawn per level group and fires once
     * every 31 frames, after a random 0-20 start delay set at load.
     */
    private void drawEmitters(Graphics g) {
        this.drawFires(g);
        for (int i = 0; i < emitterXs.length; ++i) {
            switch (this.level >> 2) {
                case 0:
                    g.drawImage(fireObjImage, this.screenX(emitterXs[i]), this.screenY(emitterYs[i]), 0);
                    break;
                case 1:
                    GameCanvas.drawImageAt(g, fireObjImage, emitterFrames1[emitterDirs[i]], this.screenX(emitterXs[i]), this.screenY(emitterYs[i]) + 16, 36);
                    break;
                case 2:
                    GameCanvas.drawImageAt(g, fireObjImage, emitterFrames2[emitterDirs[i]], this.screenX(emitterXs[i]), this.screenY(emitterYs[i]) + 16, 33);
                    break;
            }
            // Counts to 30 and then spawns; spawnFire may still refuse because of spell B or no
            // free slot.
            if (this.emitterTimers[i] < 30) {
                this.emitterTimers[i] = this.emitterTimers[i] + 1;
                continue;
            }
            this.spawnFire(i);
            this.emitterTimers[i] = 0;
        }
    }

    /**
     * Updates and draws in a fixed order. Objects go back to front, then the heroes with the
     * active one on top, then emitters and fires. Collisions run after drawing, so their effects
     * show on the next frame, and the HUD and messages go on top.
     */
    private void renderFrame(Graphics g) {
        ++this.frameCounter;
        // Clears the loading flag every sixth frame, so keys are ignored only briefly after a
        // load.
        if (this.frameCounter > 5) {
            GameCanvas.loading = false;
            this.frameCounter = 0;
        }
        this.drawBackground(g);
        // Platforms, cages and chests advance just before their own draw; enemies, fires and the
        // carried stone advance inside their draw methods.
        this.updatePlatforms();
        this.drawPlatforms(g);
        this.drawLogs(g);
        this.updateCages();
        this.drawCages(g);
        this.updateChests();
        this.drawKeys(g);
        this.drawPickups(g);
        this.drawEnemies(g);
        this.drawHeroesInOrder(g);
        this.drawEmitters(g);
        if (this.gameOver) {
            this.drawGameOverScreen(g);
        }
        // checkCollisions may set gameOver or chapterDone; their screens start on the following
        // frames.
        this.checkCollisions();
        this.drawHud(g);
        if (this.showTitle) {
            this.drawChapterTitle(g);
        }
        if (this.chapterDone) {
            this.drawLevelCleared(g);
        }
    }

    /**
     * Shows the message for 30 frames, then frees the level and returns to AppState screen 1.
     * levelLoaded is cleared so a resume reloads the level.
     */
    private void drawGameOverScreen(Graphics g) {
        if (this.gameOverTimer < 30) {
            ++this.gameOverTimer;
        } else {
            this.unloadAssets();
            AppState.selectedMenuItem = 0;
            this.screenState = 0;
            AppState.firstMenuItem = 0;
            AppState.screenState = 1;
            this.levelLoaded = false;
            this.gameOverTimer = 0;
        }
        whiteSprite.drawString(g, "! ИГРА ОКОНЧЕНА !", 88, 110, 33);
    }

    /**
     * Always draws the active hero last so it is on top. Stones are drawn right before the
     * woodcutter so a carried stone does not cover him.
     */
    private void drawHeroesInOrder(Graphics g) {
        switch (this.activeHero) {
            case 0:
                this.drawScarecrow(g);
                this.drawStones(g);
                this.drawWoodcutter(g);
                this.drawEllie(g);
                return;
            case 1:
                this.drawStones(g);
                this.drawWoodcutter(g);
                this.drawEllie(g);
                this.drawScarecrow(g);
                return;
            case 2:
                this.drawEllie(g);
                this.drawScarecrow(g);
                this.drawStones(g);
                this.drawWoodcutter(g);
                return;
        }
    }

    /**
     * Places the magic sprite beside the scarecrow on the side he faces. With width 17 and magic
     * width 18: facing 0 gives x + 17, facing 1 gives x + 17 - 35 = x - 18.
     */
    private void drawMagicHint(Graphics g) {
        if (!magicHintVisible) return;
        this.tickMagicFrame();
        int px = this.heroXs[1] + scarecrowHitboxes[14][2] - (scarecrowHitboxes[14][2] + magicTable[0][2]) * this.heroFacing[1];
        int py = this.heroYs[1] - magicTable[0][3];
        GameCanvas.drawImageAt(g, magicImage, magicTable[this.magicFrame], this.screenX(px), this.screenY(py), 33);
    }

    /**
     * Draws the top bar, the frame around the active portrait, each hero's inventory icons, red
     * life dots, and icons for running spells above living heroes. The bottom panel is anchored
     * bottom-right (40) at 176,220.
     */
    private void drawHud(Graphics g) {
        GameCanvas.drawImageAt(g, panelTopImage, hudFrames[0], 0, 0, 0);
        g.setColor(12831011);
        switch (this.activeHero) {
            case 0:
                // Each hero's section is 59 pixels apart; the frame surrounds the portrait drawn
                // one pixel inside it.
                g.drawRect(9, 2, 15, 15);
                GameCanvas.drawImageAt(g, panelTopImage, hudFrames[1], 10, 3, 0);
                break;
            case 1:
                g.drawRect(68, 2, 15, 15);
                GameCanvas.drawImageAt(g, panelTopImage, hudFrames[2], 69, 3, 0);
                break;
            case 2:
                g.drawRect(126, 2, 15, 15);
                GameCanvas.drawImageAt(g, panelTopImage, hudFrames[3], 127, 3, 0);
        }
        for (int i = 0; i < heroXs.length; ++i) {
            for (int j = 0; j < this.heroSpellInventory[i].length; ++j) {
                if (this.heroSpellInventory[i][j] == -100) continue;
                // The selected slot of the active hero uses the highlighted icon (13 + code), and
                // other slots use 4 + code. Example: code 2 draws frame 6, or frame 15 when
                // selected.
                int frame = i == this.activeHero && this.spellIndex[this.activeHero] == j ? 13 + this.heroSpellInventory[i][j] : 4 + this.heroSpellInventory[i][j];
                switch (j) {
                    case 0:
                        GameCanvas.drawImageAt(g, panelTopImage, hudFrames[frame], 30 + 59 * i, 4, 0);
                        break;
                    case 1:
                        GameCanvas.drawImageAt(g, panelTopImage, hudFrames[frame], 30 + 59 * i, 12, 0);
                        break;
                    case 2:
                        GameCanvas.drawImageAt(g, panelTopImage, hudFrames[frame], 46 + 59 * i, 4, 0);
                        break;
                    case 3:
                        GameCanvas.drawImageAt(g, panelTopImage, hudFrames[frame], 46 + 59 * i, 12, 0);
                }
            }
            g.setColor(0xFF0000);
            int k = 0;
            // Lives fill from the bottom: y = 3 + 6 * (2 - k) gives 15, 9 and 3 for k = 0, 1 and
            // 2.
            while (k < this.heroLives[i]) {
                if (i != 2) {
                    g.fillRect(3 + 59 * i, 3 + 6 * (2 - k), 2, 2);
                } else {
                    g.fillRect(2 + 59 * i, 3 + 6 * (2 - k), 2, 2);
                }
                ++k;
            }
            // Icons above a hero reuse the highlighted icon of the running spell (13 + code). D
            // shows only over Ellie, C only over the woodcutter, and A and B over every living
            // hero.
            if (this.heroLives[i] <= 0) continue;
            if (this.spellTimerD != -100 && i == 0) {
                GameCanvas.drawImageAt(g, panelTopImage, hudFrames[13], this.screenX(this.heroXs[i]), this.screenY(this.heroYs[i]) - hitboxSets[i][this.heroSpriteIndex[i]][3] - 2, 33);
            }
            if (this.spellTimerB != -100) {
                GameCanvas.drawImageAt(g, panelTopImage, hudFrames[18], this.screenX(this.heroXs[i]) - 12, this.screenY(this.heroYs[i]) - hitboxSets[i][this.heroSpriteIndex[i]][3] - 2, 33);
            }
            if (this.spellTimerA != -100) {
                GameCanvas.drawImageAt(g, panelTopImage, hudFrames[17], this.screenX(this.heroXs[i]) + 12, this.screenY(this.heroYs[i]) - hitboxSets[i][this.heroSpriteIndex[i]][3] - 2, 33);
            }
            if (this.spellTimerC == -100 || i != 2) continue;
            GameCanvas.drawImageAt(g, panelTopImage, hudFrames[15], this.screenX(this.heroXs[i]), this.screenY(this.heroYs[i]) - hitboxSets[i][this.heroSpriteIndex[i]][3] - 2, 33);
        }
        g.drawImage(panelImage, 176, 220, 40);
    }

    /**
     * Moves an activated platform up one pixel per frame and deactivates it at 48, where it stays
     * raised.
     */
    private void updatePlatforms() {
        for (int i = 0; i < platformXs.length; ++i) {
            if (platformActive[i] != 1) continue;
            this.platformOffset[i] = this.platformOffset[i] + 1;
            if (this.platformOffset[i] < 48) continue;
            platformActive[i] = 0;
        }
    }

    /**
     * The 16x48 clip at the platform's top-left hides the part that has risen, so the platform
     * appears to slide into the ceiling.
     */
    private void drawPlatforms(Graphics g) {
        for (int i = 0; i < platformXs.length; ++i) {
            g.setClip(this.screenX(platformXs[i]), this.screenY(platformYs[i]), 16, 48);
            g.drawImage(prUpImage, this.screenX(platformXs[i]), this.screenY(platformYs[i]) - this.platformOffset[i], 0);
            g.setClip(0, 0, 176, 220);
        }
        g.setClip(0, 0, 176, 220);
    }

    /**
     * Moves the carried stone to the woodcutter first, so it is drawn at this frame's position.
     */
    private void drawStones(Graphics g) {
        this.updateCarriedStone();
        for (int i = 0; i < stoneXs.length; ++i) {
            // The carried stone is hidden while the woodcutter is in state 5 or sinking.
            if (this.carriedStoneIndex == i && (this.heroStates[2] == 5 || this.heroDead[2])) continue;
            g.drawImage(stoneImage, this.screenX(stoneXs[i]), this.screenY(stoneYs[i]), 33);
        }
    }

    /**
     * Same sink clip and flicker rules as drawEllie. In the normal case the magic hint is drawn
     * right after the sprite.
     */
    private void drawScarecrow(Graphics g) {
        if (this.heroDead[1]) {
            if (this.heroStates[1] == 7) {
                return;
            }
            g.setClip(this.screenX(this.heroXs[1]) - (scarecrowHitboxes[this.heroSpriteIndex[1]][2] >> 1), this.screenY(this.heroYs[1]) + this.deathOffset[1] - scarecrowHitboxes[0][3], scarecrowHitboxes[this.heroSpriteIndex[1]][2], scarecrowHitboxes[this.heroSpriteIndex[1]][3] - this.deathOffset[1]);
            GameCanvas.drawImageAt(g, strashiloImage, scarecrowHitboxes[this.heroSpriteIndex[1]], this.screenX(this.heroXs[1]), this.screenY(this.heroYs[1] + this.deathOffset[1]), 33);
        } else {
            if (this.hitCooldown[1] < 30 && this.hitCooldown[1] % 2 == 0 || this.heroStates[1] == 7) return;
            if (this.heroStates[1] == 7) {
                GameCanvas.drawImageAt(g, strashiloImage, scarecrowHitboxes[this.heroSpriteIndex[1]], this.screenX(this.heroXs[1]), this.screenY(this.heroYs[1]), 33);
                return;
            }
            GameCanvas.drawImageAt(g, strashiloImage, scarecrowHitboxes[this.heroSpriteIndex[1]], this.screenX(this.heroXs[1]), this.screenY(this.heroYs[1]), 33);
            this.drawMagicHint(g);
        }
    }

    /**
     * Stops the current hero's horizontal input and walking animation, keeps a falling hero
     * falling, and moves to the next hero not in state 7. The camera then pans to the new hero at
     * the faster speed.
     */
    private void switchHero() {
        this.dirInput[this.activeHero] = 4;
        if (this.heroAnimState[this.activeHero] != 6) {
            this.heroAnimState[this.activeHero] = 4;
        }
        this.jumpTimer = 0;
        if (this.heroStates[this.activeHero] == 1) {
            this.setHeroAnimState(0, this.activeHero);
        } else if (this.heroStates[this.activeHero] == 6) {
            this.setHeroAnimState(2, this.activeHero);
            this.heroAnimIndex[this.activeHero] = (heroAnimTable[this.activeHero][this.heroStates[this.activeHero]][1] << 2) - 1;
        }
        this.settledX = false;
        this.settledY = false;
        // The faster speed holds until steerCamera sees both axes settled.
        this.steerStep = 10;
        // Heroes in state 7 are skipped. When the game is over the loop is not entered.
        while (this.activeHero <= 2 && !this.gameOver) {
            this.activeHero++;
            if (this.activeHero > 2) {
                this.activeHero = 0;
            }
            if (this.heroStates[this.activeHero] == 7 && this.activeHero < 2) {
                ++this.activeHero;
            }
            if (this.heroStates[this.activeHero] != 7) {
                return;
            }
        }
    }

    /**
     * No bounds check; callers stay within the 32x32 map through the camera limits.
     */
    private static short tileMapValue(int col, int row) {
        return tileIndexMap[row * 32 + col];
    }

    private static short baseTileValue(int col, int row) {
        return baseTileMap[row * 32 + col];
    }

    /**
     * World to screen x: subtract the window's left pixel (cameraCol * 16) and add the sub-tile
     * offset. Example: world 130, cameraCol 3 and camX -16 give 66.
     */
    private int screenX(int worldX) {
        return worldX - (cameraCol << 4) + this.camX;
    }

    /**
     * World to screen y, with the extra 16 that drawBackground also uses. Example: world 266,
     * cameraRow 10 and camY -16 give 106.
     */
    private int screenY(int worldY) {
        return worldY - (cameraRow << 4) + this.camY + 16;
    }

    /**
     * Boxes are (x1, y1)-(x2, y2) and (x3, y3)-(x4, y4) with inclusive edges, so boxes that only
     * share an edge count as overlapping.
     */
    private static boolean rectsOverlap(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        if (x1 > x4) {
            return false;
        }
        if (x2 < x3) {
            return false;
        }
        if (y1 > y4) {
            return false;
        }
        return y2 >= y3;
    }

    /**
     * Turns key presses into per-hero fields that the next update acts on. Directions set dirInput
     * and facing, vertical keys set heroAnimState, KEY_NUM1 and KEY_NUM3 strike or jump, and the
     * star, pound and 5 keys cycle spells, cast, and switch heroes.
     */
    private void handleKey(int keyCode) {
        if (this.chapterDone) return;
        // A sinking hero (heroDead but not yet in state 7) accepts no keys.
        if (this.heroDead[this.activeHero] && this.heroStates[this.activeHero] != 7 || this.chapterDone) return;
        switch (keyCode) {
            // Returns to the menu. levelLoaded stays true, so a resume continues where play
            // stopped, except after game over, when it is cleared.
            case -7:
                this.unloadAssets();
                this.screenState = 0;
                AppState.screenState = 1;
                AppState.selectedMenuItem = 0;
                AppState.firstMenuItem = 0;
                if (this.gameOver) {
                    this.levelLoaded = false;
                    return;
                }
                break;
            // Works switches, unless the hero is in state 5.
            case -5:
            case 57:
                if (this.heroStates[this.activeHero] == 5) return;
                this.openCages();
                return;

            // Moves right (dirInput 1, facing 0). Clearing heroOnGround lets the next probes
            // decide support again; a hero in state 5 drops into falling instead of walking.
            case -4:
            case 54:
                this.dirInput[this.activeHero] = 1;
                this.heroFacing[this.activeHero] = 0;
                this.heroOnGround[this.activeHero] = false;
                if (this.heroStates[this.activeHero] == 5) {
                    this.heroAnimState[this.activeHero] = 6;
                }
                if (this.heroStates[this.activeHero] == 5) return;
                switch (this.activeHero) {
                    case 0:
                        if (this.heroStates[this.activeHero] == 2 || this.heroStates[this.activeHero] == 6) {
                            this.setHeroAnimState(6, this.activeHero);
                            break;
                        }
                        // Ellie starts walking only when not climbing, jumping or falling
                        // (heroAnimState 4); otherwise only her direction changes.
                        if (this.heroAnimState[0] != 4) break;
                        this.setHeroAnimState(1, this.activeHero);
                        break;
                    case 1:
                        if (this.heroStates[this.activeHero] == 2 || this.heroStates[this.activeHero] == 6) {
                            this.setHeroAnimState(6, this.activeHero);
                            break;
                        }
                        this.setHeroAnimState(1, this.activeHero);
                        break;
                    case 2:
                        // The woodcutter walks in state 6 while holding a stone, otherwise in
                        // state 1.
                        if (this.carriedStoneIndex != -1) {
                            this.setHeroAnimState(6, this.activeHero);
                            break;
                        }
                        this.setHeroAnimState(1, this.activeHero);
                }
                return;

            // Moves left (dirInput 0, facing 1), with the same rules as the right-movement case.
            case -3:
            case 52: {
                this.heroFacing[this.activeHero] = 1;
                this.dirInput[this.activeHero] = 0;
                this.heroOnGround[this.activeHero] = false;
                if (this.heroStates[this.activeHero] == 5) {
                    this.heroAnimState[this.activeHero] = 6;
                }
                if (this.heroStates[this.activeHero] == 5) return;
                switch (this.activeHero) {
                    case 0: {
                        if (this.heroStates[this.activeHero] == 2 || this.heroStates[this.activeHero] == 6) {
                            this.setHeroAnimState(6, this.activeHero);
                            break;
                        }
                        if (this.heroAnimState[this.activeHero] != 4) break;
                        this.setHeroAnimState(1, this.activeHero);
                        break;
                    }
                    case 1: {
                        if (this.heroStates[this.activeHero] == 2 || this.heroStates[this.activeHero] == 6) {
                            this.setHeroAnimState(6, this.activeHero);
                            break;
                        }
                        if (this.heroAnimState[this.activeHero] != 4) break;
                        this.setHeroAnimState(1, this.activeHero);
                        break;
                    }
                    case 2: {
                        if (this.carriedStoneIndex != -1) {
                            this.setHeroAnimState(6, this.activeHero);
                            break;
                        }
                        if (this.heroAnimState[this.activeHero] != 4) break;
                        this.setHeroAnimState(1, this.activeHero);
                    }
                }
                return;
            }

            // Climbs down, and for the woodcutter also picks up a stone.
            case -2:
            case 56:
                // Ellie ignores the key during her jump states 3 and 4.
                if (this.activeHero == 0 && (this.heroStates[0] == 3 || this.heroStates[0] == 4)) return;
                this.dirInput[this.activeHero] = 4;
                if (this.heroOnGround[this.activeHero]) {
                    this.heroAnimState[this.activeHero] = 3;
                }
                // Only an empty-handed woodcutter not held by a kind-3 tile tries to pick up a
                // stone; everyone else enters state 2.
                if (this.activeHero != 2 || this.carriedStoneIndex != -1 || this.heroOnGround[2]) {
                    this.setHeroAnimState(2, this.activeHero);
                    return;
                }
                // Picks the first stone overlapping an 8-pixel-wide box at his feet, lifts it 25
                // pixels, and records it as carried.
                for (int i = 0; i < stoneXs.length; ++i) {
                    if (this.rectsOverlap(this.heroXs[2] - 4, this.heroYs[2] - woodcutterHitboxes[0][3], this.heroXs[2] + 4, this.heroYs[2], stoneXs[i] - (stoneImage.getWidth() >> 1), stoneYs[i] - stoneImage.getHeight(), stoneXs[i] + (stoneImage.getWidth() >> 1), stoneYs[i])) {
                        this.setHeroAnimState(2, 2);
                        stoneYs[i] = this.heroYs[2] - 25;
                        this.carriedStoneIndex = i;
                        return;
                    }
                    this.carriedStoneIndex = -1;
                }
                return;
            // Climbs up when a kind-3 tile lies just below or above, leaves state 2, and makes the
            // woodcutter drop a carried stone 25 pixels.
            case -1:
            case 50:
                this.dirInput[this.activeHero] = 4;
                // isTouchingSurface is true, in practice, when a kind-3 tile is one pixel below or
                // above the feet.
                if (this.isTouchingSurface(this.activeHero)) {
                    this.heroAnimState[this.activeHero] = 2;
                }
                if (this.heroStates[this.activeHero] == 2) {
                    this.setHeroAnimState(0, this.activeHero);
                    this.heroAnimState[this.activeHero] = 4;
                }
                if (this.activeHero == 2 && this.heroStates[2] != 5 && this.carriedStoneIndex != -1) {
                    stoneYs[this.carriedStoneIndex] = stoneYs[this.carriedStoneIndex] + 25;
                    this.carriedStoneIndex = -1;
                    return;
                }
                break;
            // KEY_POUND casts the selected slot. castSpell ignores empty slots because no case
            // matches -100.
            case 35:
                if (this.spellIndex[this.activeHero] != -100) {
                    this.castSpell();
                }
                break;
            // KEY_STAR moves the selection to the next filled slot, wrapping after slot 3, and
            // gives up after two wraps. Example: only slot 1 filled and index 1 steps to 2, 3, 0
            // (first wrap), then 1, which is filled.
            case 42: {
                int skips = 0;
                do {
                    if (this.spellIndex[this.activeHero] < 3) {
                        this.spellIndex[this.activeHero]++;
                    } else {
                        this.spellIndex[this.activeHero] = 0;
                        skips++;
                    }
                    if (this.heroSpellInventory[this.activeHero][this.spellIndex[this.activeHero]] != -100) {
                        return;
                    }
                } while (skips != 2);
                return;
            }
            // KEY_NUM1 strikes or jumps facing left. A hero in state 5 other than Ellie, or any
            // falling hero, ignores it.
            case 49: {
                if (this.heroStates[this.activeHero] == 5 && this.activeHero != 0 || this.heroAnimState[this.activeHero] == 6) break;
                if (this.jumpTimer != 0) return;
                if (this.activeHero != 0) {
                    this.dirInput[this.activeHero] = 4;
                }
                if (this.activeHero == 2 && this.carriedStoneIndex != -1) {
                    return;
                }
                // canEnterAt sets heroOnGround before it is read. Ellie jumps when blocked 4
                // pixels below, or when on a kind-3 tile outside her jump states. The jump drifts
                // left (dirInput 0) for 32 timer steps.
                if (this.activeHero == 0 && (!this.canEnterAt(this.heroXs[0], this.heroYs[0] + 4, 0) || this.heroOnGround[0] && this.heroStates[0] != 3 && this.heroStates[0] != 4)) {
                    this.dirInput[this.activeHero] = 0;
                    this.jumpTimer = 32;
                    GameCanvas.sfxJump.play();
                }
                // State 3 is the woodcutter's strike, which checkCollisions watches for animIndex
                // 7.
                this.setHeroAnimState(3, this.activeHero);
                if (this.activeHero == 2) {
                    GameCanvas.sfxHit.play();
                }
                this.heroFacing[this.activeHero] = 1;
                return;
            }

            // KEY_NUM3 mirrors KEY_NUM1, jumping and facing to the right.
            case 51: {
                if (this.activeHero != 0) {
                    this.dirInput[this.activeHero] = 4;
                }
                if (this.heroStates[this.activeHero] == 5 && this.activeHero != 0) break;
                if (this.heroAnimState[this.activeHero] == 6) return;
                if (this.activeHero == 2 && this.carriedStoneIndex != -1) {
                    return;
                }
                if (this.activeHero == 0 && (!this.canEnterAt(this.heroXs[0], this.heroYs[0] + 4, 0) || this.heroOnGround[0] && this.heroStates[0] != 3 && this.heroStates[0] != 4)) {
                    this.dirInput[this.activeHero] = 1;
                    this.jumpTimer = 32;
                    GameCanvas.sfxJump.play();
                }
                this.setHeroAnimState(3, this.activeHero);
                if (this.activeHero == 2) {
                    GameCanvas.sfxHit.play();
                }
                this.heroFacing[this.activeHero] = 0;
                return;
            }
            // KEY_NUM5 switches heroes.
            case 53:
                this.switchHero();
                return;
            case 55:
                return;
        }
    }

    /**
     * The only caller passes the active hero, so the heroOnGround checks read the same hero that
     * was probed. canEnterAt runs first in each test, so the flag reflects the tile just probed.
     */
    private boolean isTouchingSurface(int hero) {
        if (this.canEnterAt(this.heroXs[hero], this.heroYs[hero] + 1, hero) && this.heroOnGround[this.activeHero]) {
            return true;
        }
        return this.canEnterAt(this.heroXs[hero], this.heroYs[hero] - 1, hero) && this.heroOnGround[this.activeHero];
    }

    /**
     * Applies the selected inventory item of the active hero. An item that takes effect is cleared
     * and the selection moves on through handleKey(42); an item with no effect stays in its slot.
     */
    private void castSpell() {
        switch (this.heroSpellInventory[this.activeHero][this.spellIndex[this.activeHero]]) {
            // Code 0 starts spell D.
            case 0:
                this.spellTimerD = 0;
                this.heroSpellInventory[this.activeHero][this.spellIndex[this.activeHero]] = -100;
                this.handleKey(42);
                return;
            // Code 1 revives Ellie or the woodcutter if they are in state 7 and the scarecrow's
            // box overlaps a box 34 pixels either side of them and 8 pixels tall. They come back
            // with 3 lives.
            case 1:
                if (this.heroStates[0] == 7 && this.rectsOverlap(this.heroXs[0] - ellieHitboxes[14][2], this.heroYs[0] - ellieHitboxes[14][3], this.heroXs[0] + ellieHitboxes[14][2], this.heroYs[0], this.heroXs[1] - (scarecrowHitboxes[0][2] >> 1), this.heroYs[1] - scarecrowHitboxes[0][3], this.heroXs[1] + (scarecrowHitboxes[0][2] >> 1), this.heroYs[1])) {
                    this.setHeroAnimState(4, 1);
                    this.heroStates[0] = 0;
                    this.heroLives[0] = 3;
                    this.heroSpellInventory[this.activeHero][this.spellIndex[this.activeHero]] = -100;
                    this.handleKey(42);
                }
                if (this.heroStates[2] == 7 && this.rectsOverlap(this.heroXs[2] - ellieHitboxes[14][2], this.heroYs[2] - ellieHitboxes[14][3], this.heroXs[2] + ellieHitboxes[14][2], this.heroYs[2], this.heroXs[1] - (scarecrowHitboxes[0][2] >> 1), this.heroYs[1] - scarecrowHitboxes[0][3], this.heroXs[1] + (scarecrowHitboxes[0][2] >> 1), this.heroYs[1])) {
                    this.setHeroAnimState(4, 1);
                    this.heroStates[2] = 0;
                    this.heroLives[2] = 3;
                    this.heroSpellInventory[this.activeHero][this.spellIndex[this.activeHero]] = -100;
                    this.handleKey(42);
                    return;
                }
                break;
            // Code 2 starts spell C, which adds 2 to the woodcutter's step.
            case 2:
                this.spellTimerC = 0;
                this.heroSpellInventory[this.activeHero][this.spellIndex[this.activeHero]] = -100;
                this.handleKey(42);
                return;
            // Code 3 adds a life only below the cap of 3.
            case 3:
                if (this.heroLives[this.activeHero] < 3) {
                    this.heroLives[this.activeHero] = this.heroLives[this.activeHero] + 1;
                    this.heroSpellInventory[this.activeHero][this.spellIndex[this.activeHero]] = -100;
                    this.handleKey(42);
                    return;
                }
                break;
            // Code 4 starts spell A, during which loseLife has no effect.
            case 4:
                this.spellTimerA = 0;
                this.heroSpellInventory[this.activeHero][this.spellIndex[this.activeHero]] = -100;
                this.handleKey(42);
                return;
            // Code 5 starts spell B, which freezes enemies and stops fire spawning.
            case 5:
                this.spellTimerB = 0;
                this.heroSpellInventory[this.activeHero][this.spellIndex[this.activeHero]] = -100;
                this.handleKey(42);
                return;
            // Key codes 6 to 8 open chest i = code - 6, but only while the hero overlaps lock i's
            // 16x16 box.
            case 6: case 7: case 8: {
                int keyIndex = this.heroSpellInventory[this.activeHero][this.spellIndex[this.activeHero]] - 6;
                if (this.rectsOverlap(this.heroXs[this.activeHero] - (hitboxSets[this.activeHero][0][2] >> 1), this.heroYs[this.activeHero] - hitboxSets[this.activeHero][0][3], this.heroXs[this.activeHero] + (hitboxSets[this.activeHero][0][2] >> 1), this.heroYs[this.activeHero], lockXs[keyIndex], lockYs[keyIndex], lockXs[keyIndex] + 16, lockYs[keyIndex] + 16)) {
                    chestStates[keyIndex] = 2;
                    this.heroSpellInventory[this.activeHero][this.spellIndex[this.activeHero]] = -100;
                    GameCanvas.sfxDoor.play();
                    this.handleKey(42);
                }
                break;
            }
        }
    }

    /**
     * Any hero overlapping switch i sets cage i opening (state 2). The sound plays only when the
     * cage was closed, and every hero is tested with the woodcutter's frame-0 size.
     */
    private void openCages() {
        for (int i = 0; i < switchXs.length; ++i) {
            for (int j = 0; j < 3; ++j) {
                if (!GameCanvas.rectsOverlap(this.heroXs[j] - (woodcutterHitboxes[0][2] >> 1), this.heroYs[j] - woodcutterHitboxes[0][3], this.heroXs[j] + (woodcutterHitboxes[0][2] >> 1), this.heroYs[j], switchXs[i], switchYs[i], switchXs[i] + switchFrames[this.level >> 2][1][2], switchYs[i] + switchFrames[this.level >> 2][1][3])) continue;
                if (cageStates[i] == 1) {
                    GameCanvas.sfxDoor.play();
                }
                cageStates[i] = 2;
            }
        }
    }

    /**
     * Loads the images for a level's group, picks the enemy tables, reads the level data when
     * needed, and creates fresh 208x240 buffers. Callers must then call drawMap, because the new
     * buffers are blank.
     */
    private void loadLevel(int area) {
        GameCanvas.loading = true;
        // Dropping the logo images and calling System.gc first frees memory for the level images.
        companyLogo = null;
        companyLogo1 = null;
        ozLogo = null;
        currentLogo = null;
        System.gc();
        // Levels are grouped by four: level 6 gives part 1 and loads "/tiles1.png", "/b1.png" and
        // so on.
        int part = area >> 2;
        tilesetImage = GameCanvas.loadImage("/tiles" + part + ".png");
        ellieImage = GameCanvas.loadImage("/elli.png");
        strashiloImage = GameCanvas.loadImage("/strashilo.png");
        drovosekImage = GameCanvas.loadImage("/drovosek.png");
        baseTilesImage = GameCanvas.loadImage("/b" + part + ".png");
        stoneImage = GameCanvas.loadImage("/stone" + part + ".png");
        prUpImage = GameCanvas.loadImage("/prUp" + part + ".png");
        enSImage = GameCanvas.loadImage("/enS" + part + ".png");
        switch (part) {
            case 0: {
                this.enemySrcTable = this.enemyTable0;
                this.enemyFrameTable = this.enemyFrameTable0;
                break;
            }
            case 1: {
                this.enemySrcTable = this.enemyTable1;
                this.enemyFrameTable = this.enemyFrameTable1;
                break;
            }
            case 2: {
                this.enemySrcTable = this.enemyTable2;
                this.enemyFrameTable = this.enemyFrameTable2;
            }
        }
        enBImage = GameCanvas.loadImage("/enB" + part + ".png");
        panelImage = GameCanvas.loadImage("/panel.png");
        panelTopImage = GameCanvas.loadImage("/panelTop.png");
        fireObjImage = GameCanvas.loadImage("/fireObj" + part + ".png");
        fireImage = GameCanvas.loadImage("/fire" + part + ".png");
        bonusesImage = GameCanvas.loadImage("/bonuses.png");
        blinkImage = GameCanvas.loadImage("/blik.png");
        magicImage = GameCanvas.loadImage("/magic.png");
        brevnoImage = GameCanvas.loadImage("/brevno" + part + ".png");
        joloImage = GameCanvas.loadImage("/jalo" + part + ".png");
        joloRi4agImage = GameCanvas.loadImage("/jaloRi4ag" + part + ".png");
        keyImage = GameCanvas.loadImage("/key.png");
        // Reads the level data unless resuming a level that is still loaded; this simplifies to
        // !resumeFlag || !levelLoaded.
        if (!this.resumeFlag || this.resumeFlag && !this.levelLoaded) {
            this.loadLevelData(area);
        }
        // The buffers are recreated on every load because unloadAssets and hideNotify set them to
        // null.
        bufferImageA = Image.createImage(208, 240);
        bufferGraphicsA = bufferImageA.getGraphics();
        bufferImageB = Image.createImage(208, 240);
        bufferGraphicsB = bufferImageB.getGraphics();
        scratchImage = Image.createImage(208, 16);
        scratchImage.getGraphics();
        frameImage = bufferImageA;
        this.bufferSwap = 0;
        this.levelLoaded = true;
    }

    /**
     * Returns null when the resource cannot be read; drawImageAt tolerates null images, but direct
     * drawImage callers do not check.
     */
    public static final Image loadImage(String resName) {
        try {
            return Image.createImage(resName);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Resets hero and spell state, then reads three resources: "/<level>.png" as 1024 top-layer
     * bytes, "/<group>b.png" as 1024 bottom-layer bytes, and "/<level>a.png" as big-endian shorts
     * for the objects. Each object block has its own try, so an IOException ends only that block,
     * and the next block reads on from wherever the stream stopped.
     */
    private void loadLevelData(int area) {
        this.resetLevel();
        InputStream mapStream = this.getClass().getResourceAsStream("/" + area + ".png");
        try {
            tileIndexMap = new short[1024];
            for (int i = 0; i < tileIndexMap.length; ++i) {
                // read() gives 0 to 255 per byte, or -1 after the end of the stream.
                tileIndexMap[i] = (short)mapStream.read();
            }
            mapStream.close();
        }
        catch (IOException io) {}
        // The bottom layer is shared by the four levels of a group.
        InputStream baseStream = this.getClass().getResourceAsStream("/" + (area >> 2) + "b" + ".png");
        try {
            baseTileMap = new byte[1024];
            new DataInputStream(baseStream).readFully(baseTileMap, 0, 1024);
            baseStream.close();
        }
        catch (IOException io) {}
        InputStream objectStream = this.getClass().getResourceAsStream("/" + area + "a" + ".png");
        DataInputStream input = new DataInputStream(objectStream);
        try {
            // Object data starts with x and y for heroes 0, 1 and 2; stored y values get 16 added.
            for (int i = 0; i <= 2; ++i) {
                this.heroXs[i] = input.readShort();
                this.heroYs[i] = input.readShort() + 16;
            }
            // Centres the window on hero 0, who is active after resetLevel, and clamps it to the
            // map. Example: hero at (130, 266) gives column 8 - 5 = 3 and row 16 - 6 = 10.
            cameraCol = (this.heroXs[this.activeHero] >> 4) - 5;
            cameraRow = (this.heroYs[this.activeHero] >> 4) - 6;
            if (cameraCol < 0) {
                cameraCol = 0;
            } else if (cameraCol > 18) {
                cameraCol = 18;
            }
            if (cameraRow < 0) {
                cameraRow = 0;
            } else if (cameraRow > 16) {
                cameraRow = 16;
            }
        }
        catch (IOException io) {}
        // Platforms: a count, then x and y each, with 16 subtracted from y.
        try {
            short count = input.readShort();
            this.platformXs = new int[count];
            this.platformYs = new int[count];
            this.platformOffset = new int[count];
            this.platformActive = new int[count];
            for (int i = 0; i < count; ++i) {
                this.platformXs[i] = input.readShort();
                this.platformYs[i] = input.readShort();
                this.platformYs[i] -= 16;
                this.platformOffset[i] = 0;
                this.platformActive[i] = 0;
            }
        }
        catch (IOException io) {}
        try {
            // Enemies: a count, then start x, start y, end x, end y and sprite flag each. Enemies
            // start at their start point with 1 hit point.
            short enemyCount = input.readShort();
            this.enemyXs = new int[enemyCount];
            this.enemyYs = new int[enemyCount];
            this.enemyStartX = new int[enemyCount];
            this.enemyStartY = new int[enemyCount];
            this.enemyEndX = new int[enemyCount];
            this.enemyEndY = new int[enemyCount];
            this.enemyFlags = new int[enemyCount];
            this.enemyFacing = new int[enemyCount];
            this.enemyFrame = new int[enemyCount];
            this.enemyAnimTimer = new int[enemyCount];
            this.enemyStates = new int[enemyCount];
            this.enemyHp = new int[enemyCount];
            for (int i = 0; i < enemyCount; ++i) {
                this.enemyStartX[i] = input.readShort();
                this.enemyStartY[i] = input.readShort();
                this.enemyEndX[i] = input.readShort();
                this.enemyEndY[i] = input.readShort();
                this.enemyFlags[i] = input.readShort();
                this.enemyXs[i] = this.enemyStartX[i];
                this.enemyYs[i] = this.enemyStartY[i];
                this.enemyHp[i] = 1;
            }
        }
        catch (IOException io) {}
        // Emitters: a count, then x, y and direction each.
        try {
            short count = input.readShort();
            this.emitterXs = new int[count];
            this.emitterYs = new int[count];
            this.emitterDirs = new int[count];
            this.emitterTimers = new int[count];
            for (int i = 0; i < count; ++i) {
                this.emitterXs[i] = input.readShort();
                this.emitterYs[i] = input.readShort();
                this.emitterDirs[i] = input.readShort();
                // Inclusive range, so the first shot comes after 0 to 20 frames plus the 31-frame
                // cycle.
                this.emitterTimers[i] = randomInt(0, 20);
            }
            // Clears all twelve fire slots created by resetLevel.
            for (int i = 0; i < 12; ++i) {
                this.fireXs[i] = -16;
                this.fireYs[i] = 0;
            }
        }
        catch (IOException io) {}
        // Stones: a count, then x and y each.
        try {
            short count = input.readShort();
            this.stoneXs = new int[count];
            this.stoneYs = new int[count];
            for (int i = 0; i < count; ++i) {
                this.stoneXs[i] = input.readShort();
                this.stoneYs[i] = input.readShort();
            }
        }
        catch (IOException io) {}
        // Cages: a count, then cage x, cage y, switch x and switch y each. Every cage starts
        // closed at a random point of its animation.
        try {
            short count = input.readShort();
            this.cageXs = new int[count];
            this.cageYs = new int[count];
            this.switchXs = new int[count];
            this.switchYs = new int[count];
            this.cageStates = new int[count];
            this.cageTimers = new int[count];
            this.cageAnimFrames = new int[count];
            for (int i = 0; i < count; ++i) {
                this.cageXs[i] = input.readShort();
                this.cageYs[i] = input.readShort();
                this.switchXs[i] = input.readShort();
                this.switchYs[i] = input.readShort();
                this.cageStates[i] = 1;
                this.cageTimers[i] = 0;
                this.cageAnimFrames[i] = randomInt(0, 3);
            }
        }
        catch (IOException io) {}
        // Keys, chests and locks share one count; each entry holds key x, key y, chest x, chest y,
        // lock x and lock y, with chests starting closed.
        try {
            short count = input.readShort();
            System.out.println(new StringBuffer().append("zam ").append(count).toString());
            this.keyXs = new int[count];
            this.keyYs = new int[count];
            this.chestXs = new int[count];
            this.chestYs = new int[count];
            this.chestStates = new int[count];
            this.chestAnim = new int[count];
            this.lockXs = new int[count];
            this.lockYs = new int[count];
            for (int i = 0; i < count; ++i) {
                this.keyXs[i] = input.readShort();
                this.keyYs[i] = input.readShort();
                this.chestXs[i] = input.readShort();
                this.chestYs[i] = input.readShort();
                this.lockXs[i] = input.readShort();
                this.lockYs[i] = input.readShort();
                this.chestStates[i] = 0;
                this.chestAnim[i] = 0;
            }
        }
        catch (IOException io) {}
        // Logs: a count, then x and y each, all starting uncut.
        try {
            short count = input.readShort();
            System.out.println(new StringBuffer().append("brevnoCnt ").append(count).toString());
            this.logXs = new int[count];
            this.logYs = new int[count];
            this.logStates = new int[count];
            for (int i = 0; i < count; ++i) {
                this.logXs[i] = input.readShort();
                this.logYs[i] = input.readShort();
                this.logStates[i] = 0;
            }
        }
        catch (IOException io) {}
        // Pickups: a count, then x, y and spell kind each; this is the last block, so the stream
        // is closed here.
        try {
            short count = input.readShort();
            this.pickupXs = new int[count];
            this.pickupYs = new int[count];
            this.pickupStates = new int[count];
            this.spellKinds = new int[count];
            for (int i = 0; i < count; ++i) {
                this.pickupXs[i] = input.readShort();
                this.pickupYs[i] = input.readShort();
                this.spellKinds[i] = input.readShort();
                this.pickupStates[i] = 0;
            }
            input.close();
        }
        catch (IOException io) {}
    }

    /**
     * Restores per-level defaults: hero 0 active, all heroes alive with 3 lives and empty
     * inventories, no carried stone, twelve empty fire arrays, and every spell timer off.
     */
    private void resetLevel() {
        this.showTitle = true;
        frameImage = bufferImageA;
        this.bufferSwap = 0;
        this.activeHero = 0;
        // -16 puts the view halfway through its 0 to -32 range, leaving a tile of slack in each
        // direction before a shift.
        this.camX = -16;
        this.camY = -16;
        this.activeHero = 0;
        this.heroAnimIndex = new int[3];
        this.heroSpriteIndex = new int[3];
        this.heroFacing = new int[3];
        this.heroFalling = false;
        this.jumpTimer = 0;
        for (int i = 0; i < heroXs.length; ++i) {
            this.heroJumpVel[i] = 4;
            this.heroOnGround[i] = false;
            this.heroDead[i] = false;
            this.heroAnimIndex[i] = 0;
            this.heroStates[i] = 0;
            for (int j = 0; j < 3; ++j) {
                this.heroSpellSlots[i][j] = -100;
            }
            this.spellIndex[i] = 0;
            for (int j = 0; j < 4; ++j) {
                this.heroSpellInventory[i][j] = -100;
            }
            this.heroLives[i] = 3;
            this.hitCooldown[i] = 0;
            this.deathOffset[i] = 0;
            this.heroDead[i] = false;
        }
        this.carriedStoneIndex = -1;
        this.fireXs = new int[12];
        this.fireYs = new int[12];
        this.fireTypes = new int[12];
        this.gameOver = false;
        this.chapterDone = false;
        this.spellTimerA = -100;
        this.spellTimerB = -100;
        this.spellTimerC = -100;
        this.spellTimerD = -100;
        this.spellTimerE = -100;
    }

    /**
     * Frees the level images and both buffers, then loads the images used outside a level. The
     * logos are loaded only while AppState.screenState is 0, and the legend follows the current
     * level.
     */
    private void unloadAssets() {
        GameCanvas.loading = true;
        tilesetImage = null;
        ellieImage = null;
        strashiloImage = null;
        drovosekImage = null;
        baseTilesImage = null;
        bufferImageA = null;
        frameImage = null;
        bufferGraphicsA = null;
        bufferImageB = null;
        bufferGraphicsB = null;
        scratchImage = null;
        // Logos are loaded only when AppState is on screen 0.
        if (AppState.screenState == 0) {
            companyLogo = GameCanvas.loadImage("/logoCompany.png");
            companyLogo1 = GameCanvas.loadImage("/logoCompany1.png");
            ozLogo = GameCanvas.loadImage("/logoOZ.png");
            currentLogo = companyLogo;
        }
        arrowImage = GameCanvas.loadImage("/strelka.png");
        scrollImage = GameCanvas.loadImage("/scroll.png");
        bookImage = GameCanvas.loadImage("/kniga.png");
        // Levels 4, 8 and 12 select legends 2, 3 and 5, the same mapping drawLevelCleared uses,
        // and the leg image follows AppState.legendIndex.
        if (this.level == 4) {
            AppState.loadLegend(2);
        } else if (this.level == 8) {
            AppState.loadLegend(3);
        } else if (this.level == 12) {
            AppState.loadLegend(5);
        }
        legImage = GameCanvas.loadImage("/leg" + AppState.legendIndex + ".png");
    }

    /**
     * animTick cycles 0 to 127, so animFrame = animTick >> 5 steps through 0 to 3 every 32 ticks.
     */
    private void tickAnim() {
        if (this.animTick < 127) {
            this.animTick = this.animTick + 1;
        } else {
            this.animTick = 0;
        }
        this.animFrame = this.animTick >> 5;
    }

    /**
     * Keeps the active hero near a screen point chosen by direction and vertical mode, panning at
     * steerStep pixels per frame.
     */
    private void steerCamera() {
        if (this.settledX && this.settledY) {
            this.steerStep = 4;
        }
        this.steerHeroX(this.steerTargetX[this.dirInput[this.activeHero]], this.steerStep);
        this.steerHeroY(this.steerTargetY[this.heroAnimState[this.activeHero]], this.steerStep);
    }

    /**
     * Patrols enemies between their start and end x at 2 pixels per frame, and lets defeated ones
     * drop 1 pixel per frame in some level groups. Spell B freezes all of it, including frame
     * updates.
     */
    private void updateEnemyAI() {
        if (this.spellTimerB != -100) {
            return;
        }
        for (int i = 0; i < enemyXs.length; ++i) {
            if (enemyStates[i] == 0) {
                if (enemyFacing[i] == 0) {
                    // An enemy facing 0 walks right until it reaches enemyEndX, then turns; facing
                    // 1 walks back to enemyStartX.
                    if (enemyXs[i] < enemyEndX[i]) {
                        enemyXs[i] += 2;
                    } else {
                        enemyFacing[i] = 1;
                    }
                } else if (enemyXs[i] > enemyStartX[i]) {
                    enemyXs[i] -= 2;
                } else {
                    enemyFacing[i] = 0;
                }
            } else if (enemyStates[i] == 2 && (this.level >> 2 == 1 || this.level >> 2 == 2 && enemyFlags[i] == 1) && this.canEnterAt(enemyXs[i], enemyYs[i] + 1, 3)) {
                ++enemyYs[i];
            }
            this.updateEnemyFrame(i);
        }
    }

    /**
     * Picks the frame from a 16-tick timer: walking shows (timer >> 2) + 8 * facing, attacking
     * adds 4, and defeated shows 16 + facing.
     */
    private void updateEnemyFrame(int i) {
        if (enemyAnimTimer[i] < 15) {
            ++enemyAnimTimer[i];
        } else {
            enemyAnimTimer[i] = 0;
        }
        if (enemyStates[i] == 0) {
            // Example: timer 9 while facing 1 gives 2 + 8 = frame 10.
            enemyFrame[i] = (enemyAnimTimer[i] >> 2) + 8 * enemyFacing[i];
            enemyStates[i] = 0;
        } else {
            if (enemyStates[i] == 1) {
                // The attack state lasts one frame; checkCollisions sets it again on each frame of
                // contact.
                enemyFrame[i] = 4 + (enemyAnimTimer[i] >> 2) + 8 * enemyFacing[i];
                enemyStates[i] = 0;
                return;
            }
            // Defeated enemies hold one frame per facing.
            enemyFrame[i] = 16 + enemyFacing[i];
        }
    }

    /**
     * Moves each live fire 4 pixels in its direction while its tile is not solid; a fire hitting a
     * solid tile or leaving x 0 to 512 frees its slot.
     */
    private void updateFires() {
        for (int i = 0; i < fireXs.length; ++i) {
            if (fireXs[i] == -16) continue;
            // Probe 3 means only kind-1 tiles stop fires.
            if (this.canEnterAt(fireXs[i], fireYs[i], 3)) {
                switch (fireTypes[i]) {
                    case 0:
                        fireXs[i] = fireXs[i] - 4;
                        break;
                    case 1:
                        fireXs[i] = fireXs[i] + 4;
                }
            } else {
                fireXs[i] = -16;
            }
            // 512 is the map width, 32 tiles of 16 pixels.
            if (fireXs[i] <= 512 && fireXs[i] >= 0) continue;
            fireXs[i] = -16;
        }
    }

    /**
     * Updates all three heroes every frame, including inactive ones, then steers the camera to the
     * active hero.
     */
    private void updateFrame() {
        for (int i = 0; i < 3; ++i) {
            this.updateHeroState(i);
        }
        this.steerCamera();
    }

    /**
     * Runs one hero's frame: hit cooldown, early exits, the woodcutter's strike timer, gravity,
     * horizontal steps, vertical modes, and then the animation and spell timers. The spell timers
     * and tickJump advance on every call, three times per frame.
     */
    private void updateHeroState(int hero) {
        this.tickHitCooldown(hero);
        // On game over only the hit cooldowns keep counting.
        if (this.gameOver) {
            return;
        }
        // If the active hero is in state 7, control passes to another hero and this call does
        // nothing else.
        if (this.heroStates[this.activeHero] == 7) {
            this.switchHero();
            return;
        }
        // Heroes in state 7 keep dropping 4 pixels per frame while the space below can be entered.
        if (this.heroStates[hero] == 7 && this.canEnterAt(this.heroXs[hero], this.heroYs[hero] + 4, hero)) {
            this.heroYs[hero] = this.heroYs[hero] + 4;
        }
        if (this.heroStates[2] == 3) {
            ++this.strikeTimer;
            if (this.strikeTimer > 21) {
                this.heroAnimIndex[2] = 0;
                this.heroStates[2] = 0;
                this.strikeTimer = 0;
            }
        } else {
            this.strikeTimer = 0;
        }
        // A woodcutter holding a stone drops it 20 pixels when he enters state 5.
        if (hero == 2 && this.carriedStoneIndex != -1 && this.heroStates[2] == 5) {
            stoneYs[this.carriedStoneIndex] = stoneYs[this.carriedStoneIndex] + 20;
            this.carriedStoneIndex = -1;
        }
        this.applyGravity(hero);
        if (this.activeHero == 0) {
            this.tickJump();
        }
        // Step per mode. Ellie moves 8 only in heroAnimState 4 and 6 otherwise; the others halve
        // their step outside state 4, for example 6 becomes 3. The woodcutter moves 8 under spell
        // C.
        int step = 0;
        switch (hero) {
            case 0:
                if (this.heroAnimState[0] != 4) {
                    step = heroStepSizes[0] - 2;
                } else {
                    step = heroStepSizes[0];
                }
                break;
            case 1:
                if (this.heroAnimState[1] == 4) {
                    step = heroStepSizes[1];
                } else {
                    step = heroStepSizes[1] >> 1;
                }
                break;
            case 2:
                if (this.heroAnimState[2] == 4) {
                    step = this.spellTimerC == -100 ? heroStepSizes[2] : heroStepSizes[2] + 2;
                } else {
                    step = heroStepSizes[2] >> 1;
                }
        }
        switch (this.dirInput[hero]) {
            case 0:
                // The probe sits at the body edge plus the step, using the width of the state's
                // first frame, so the hero stops short of walls. The camera scrolls by the same
                // step.
                if (this.canEnterAt(this.heroXs[hero] - (hitboxSets[hero][heroAnimTable[hero][this.heroStates[hero]][0]][2] >> 1) - step, this.heroYs[hero], hero)) {
                    this.heroXs[hero] -= step;
                    this.scrollCamLeft(-step);
                }
                break;
            case 1:
                if (this.canEnterAt(this.heroXs[hero] + (hitboxSets[hero][heroAnimTable[hero][this.heroStates[hero]][0]][2] >> 1) + step, this.heroYs[hero], hero)) {
                    this.heroXs[hero] += step;
                    this.scrollCamRight(step);
                }
        }
        switch (this.heroAnimState[hero]) {
            case 5:
                // Ellie's rise checks both the feet and the head point, 31 pixels higher, and
                // moves up by jumpTimer / 4.
                if (this.canEnterAt(this.heroXs[hero], this.heroYs[hero] - (this.jumpTimer >> 2), hero) && this.canEnterAt(this.heroXs[hero], this.heroYs[hero] - ellieHitboxes[0][3] - (this.jumpTimer >> 2), hero)) {
                    this.heroYs[hero] = this.heroYs[hero] - (this.jumpTimer >> 2);
                    this.scrollCamUp(-(this.jumpTimer >> 2));
                }
                break;
            case 3:
                // Climbing down moves 4 pixels only while on a kind-3 tile; when the hero cannot
                // go on, state 5 falls back to idle.
                if (this.canEnterAt(this.heroXs[hero], this.heroYs[hero] + 4, hero) && this.heroOnGround[hero]) {
                    this.heroYs[hero] = this.heroYs[hero] + 4;
                    this.scrollCamDown(4);
                    this.setHeroAnimState(5, hero);
                    this.heroJumpVel[hero] = 4;
                    break;
                }
                if (this.heroStates[hero] == 5) {
                    this.setHeroAnimState(0, hero);
                }
                break;
            case 2:
                // Climbing up works like climbing down in the other direction.
                if (this.canEnterAt(this.heroXs[hero], this.heroYs[hero] - 4, hero) && this.heroOnGround[hero]) {
                    this.heroYs[hero] = this.heroYs[hero] - 4;
                    this.scrollCamUp(-4);
                    this.setHeroAnimState(5, hero);
                    this.heroJumpVel[hero] = 4;
                    break;
                }
                if (this.heroStates[hero] == 5) {
                    this.setHeroAnimState(0, hero);
                }
                break;
            case 6:
                if (hero == 0) {
                    this.setHeroAnimState(4, hero);
                }
                // Falling moves by the fall speed; the camera follows only when the falling hero
                // is the active one.
                this.heroYs[hero] = this.heroYs[hero] + (this.heroJumpVel[hero] >> 2);
                if (hero == this.activeHero) {
                    this.scrollCamDown(this.heroJumpVel[hero] >> 2);
                }
        }
        this.updateHeroAnim(hero);
        this.tickTimers();
    }

    /**
     * Counts each running spell timer up to 400 and then sets it back to -100. Called three times
     * per frame, so a spell lasts about 134 frames.
     */
    private void tickTimers() {
        if (this.spellTimerD != -100) {
            if (this.spellTimerD < 400) {
                this.spellTimerD = this.spellTimerD + 1;
            } else {
                this.spellTimerD = -100;
            }
        }
        if (this.spellTimerC != -100) {
            if (this.spellTimerC < 400) {
                this.spellTimerC = this.spellTimerC + 1;
            } else {
                this.spellTimerC = -100;
            }
        }
        if (this.spellTimerA != -100) {
            if (this.spellTimerA < 400) {
                this.spellTimerA = this.spellTimerA + 1;
            } else {
                this.spellTimerA = -100;
            }
        }
        if (this.spellTimerB != -100) {
            if (this.spellTimerB < 400) {
                this.spellTimerB = this.spellTimerB + 1;
            } else {
                this.spellTimerB = -100;
            }
        }
        if (this.spellTimerE != -100) {
            if (this.spellTimerE < 400) {
                this.spellTimerE = this.spellTimerE + 1;
            } else {
                this.spellTimerE = -100;
            }
        }
    }

    /**
     * Advances the hero's animation within its state and rebuilds the sprite index. Non-looping
     * states stop on their last tick, and the climb animation (state 5) loops only while actually
     * climbing.
     */
    private void updateHeroAnim(int hero) {
        // Without horizontal input, walking (1) and carrying-walk (6) fall back to state 0.
        if (this.dirInput[hero] == 4) {
            if (this.heroStates[hero] == 1) {
                this.heroStates[hero] = 0;
                this.heroSpriteIndex[hero] = 0;
            } else if (this.heroStates[hero] == 6) {
                this.heroStates[hero] = 0;
                this.heroSpriteIndex[hero] = 0;
            }
        }
        // Each state lasts frame count * 4 ticks, so the last tick is (count << 2) - 1. For the
        // woodcutter's two-frame strike that is 7, the tick checkCollisions uses.
        if (this.heroAnimIndex[hero] < (heroAnimTable[hero][this.heroStates[hero]][1] << 2) - 1) {
            ++this.heroAnimIndex[hero];
        } else if (heroAnimTable[hero][this.heroStates[hero]][2] == 1) {
            if (this.heroStates[hero] != 5) {
                this.heroAnimIndex[hero] = 0;
            } else if (this.heroStates[hero] == 5 && (this.heroAnimState[hero] == 2 || this.heroAnimState[hero] == 3)) {
                this.heroAnimIndex[hero] = 0;
            }
        }
        if (hero == 1 && this.heroStates[1] == 7) {
            this.heroSpriteIndex[1] = 32 + this.heroFacing[hero];
        } else {
            // Example: Ellie facing 1 in state 1 at animIndex 9 gives 16 + 0 + 2 = sprite 18.
            this.heroSpriteIndex[hero] = (this.heroFacing[hero] << 4) + heroAnimTable[hero][this.heroStates[hero]][0] + (this.heroAnimIndex[hero] >> 2);
        }
    }

    /**
     * Counts up to 30 and stops; loseLife resets it to 0 on each hit.
     */
    private void tickHitCooldown(int hero) {
        if (this.hitCooldown[hero] < 30) {
            this.hitCooldown[hero] = this.hitCooldown[hero] + 1;
        }
    }

    /**
     * magicTick cycles 0 to 15, so magicFrame steps through 0 to 3 every 4 ticks.
     */
    private void tickMagicFrame() {
        if (this.magicTick < 15) {
            this.magicTick = this.magicTick + 1;
        } else {
            this.magicTick = 0;
        }
        this.magicFrame = this.magicTick >> 2;
    }

    // Keeps the carried stone above the woodcutter's head, on the side he faces.
    private void updateCarriedStone() {
        if (this.carriedStoneIndex == -1) {
            return;
        }
        stoneYs[this.carriedStoneIndex] = this.heroYs[2] - 25;
        // Facing 0 puts the stone half its width right of the woodcutter, and facing 1 half its
        // width left; y sits 25 pixels above his feet.
        if (this.heroFacing[2] == 0) {
            stoneXs[this.carriedStoneIndex] = this.heroXs[2] + (stoneImage.getWidth() >> 1);
            return;
        }
        stoneXs[this.carriedStoneIndex] = this.heroXs[2] - (stoneImage.getWidth() >> 1);
    }

    /**
     * Masks off the sign bit so the modulo is never negative, giving min to max inclusive.
     * Example: (0, 20) returns 0 to 20.
     */
    private static int randomInt(int min, int max) {
        return min + (random.nextInt() & Integer.MAX_VALUE) % (max - min + 1);
    }

    /**
     * Deletes and recreates the store so the single record gets record ID 1, which loadSettings
     * reads. The record holds two booleans: sound enabled, then vibration enabled.
     */
    public final void saveSettings() {
        RecordStore s = null;
        try {
            try {
                if (storeExists("SET_STORE_NAME")) {
                    RecordStore.deleteRecordStore("SET_STORE_NAME");
                }
            }
            catch (RecordStoreException recordStoreException) {}
            s = RecordStore.openRecordStore("SET_STORE_NAME", true);
            ByteArrayOutputStream o = new ByteArrayOutputStream(50);
            DataOutputStream dos = new DataOutputStream(o);
            dos.writeBoolean(SoundPlayer.isEnabled());
            dos.writeBoolean(GameCanvas.vibraEnabled);
            // Any failure is swallowed after closing the store if it was opened, so settings
            // silently stay unsaved.
            s.addRecord(o.toByteArray(), 0, o.size());
            s.closeRecordStore();
        }
        catch (Exception e) {
            try {
                if (s != null) {
                    s.closeRecordStore();
                }
            }
            catch (RecordStoreException scx) {}
        }
    }

    /**
     * Stores the current level as one int in a fresh store, which again makes it record 1.
     */
    public final void saveProgress() {
        RecordStore s = null;
        try {
            try {
                if (storeExists("GAME_SAVE_STORE_NAME")) {
                    RecordStore.deleteRecordStore("GAME_SAVE_STORE_NAME");
                }
            }
            catch (RecordStoreException recordStoreException) {}
            s = RecordStore.openRecordStore("GAME_SAVE_STORE_NAME", true);
            ByteArrayOutputStream o = new ByteArrayOutputStream(50);
            DataOutputStream dos = new DataOutputStream(o);
            System.out.println(new StringBuffer().append("levelNum SAVE").append(this.level).toString());
            dos.writeInt(this.level);
            s.addRecord(o.toByteArray(), 0, o.size());
            s.closeRecordStore();
        }
        catch (Exception e) {
            try {
                if (s != null) {
                    s.closeRecordStore();
                }
            }
            catch (RecordStoreException scx) {}
        }
    }

    /**
     * Reads record 1 only if the store exists; a missing store keeps the defaults, with vibration
     * enabled.
     */
    private static void loadSettings() {
        RecordStore s = null;
        try {
            if (GameCanvas.storeExists("SET_STORE_NAME")) {
                s = RecordStore.openRecordStore("SET_STORE_NAME", false);
                // The read order must match saveSettings: sound first, then vibration.
                ByteArrayInputStream bais2 = new ByteArrayInputStream(s.getRecord(1));
                DataInputStream dis = new DataInputStream(bais2);
                SoundPlayer.setEnabled(dis.readBoolean());
                GameCanvas.vibraEnabled = dis.readBoolean();
                s.closeRecordStore();
            }
        }
        catch (Exception e) {
            try {
                if (s != null) {
                    s.closeRecordStore();
                }
            }
            catch (RecordStoreException scx) {
            }
        }
    }

    /**
     * Restores the saved level into this.level; with no store the level stays 0.
     */
    public final void loadProgress() {
        RecordStore s = null;
        try {
            if (storeExists("GAME_SAVE_STORE_NAME")) {
                s = RecordStore.openRecordStore("GAME_SAVE_STORE_NAME", false);
                ByteArrayInputStream bais2 = new ByteArrayInputStream(s.getRecord(1));
                this.level = new DataInputStream(bais2).readInt();
                s.closeRecordStore();
            }
        }
        catch (Exception e) {
            try {
                if (s != null) {
                    s.closeRecordStore();
                }
            }
            catch (RecordStoreException rsx) {
            }
        }
    }

    /**
     * Opens the store without creating it; any exception, including a missing store, counts as
     * absent.
     */
    public static final boolean storeExists(String storeName) {
        try {
            RecordStore s = RecordStore.openRecordStore(storeName, false);
            s.closeRecordStore();
            return true;
        }
        catch (Exception x) {
            return false;
        }
    }

    /**
     * Vibration follows the vibraEnabled flag. Failures are printed and ignored.
     */
    public static final void vibrate() {
        // Nothing is vibrated when the setting is off.
        if (!vibraEnabled) {
            return;
        }
        try {
            DeviceControl.startVibra(14, 100L);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
