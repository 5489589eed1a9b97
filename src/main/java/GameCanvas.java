import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Besides drawing, this class is the loop body for a Thread through Runnable.run and receives
 * media events through PlayerListener.playerUpdate. Nearly all state is static, so every instance
 * reads and writes the same values.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {


    /**
     * This is a single static slot, so assigning another canvas here replaces the reference for
     * every reader.
     */
    public static GameCanvas instance;

    /**
     * These two ranges have fixed start values, while screenWidth and screenHeight near the end
     * start at 0 until assigned.
     */
    public static int spriteCullRangeX = 280;

    public static int spriteCullRangeY = 640;

    public static boolean hasBuyLink;

    public static String buyUrl;

    public static String buyLabel;

    /**
     * These are five tags in language-region form with a hyphen, so valid indexes are 0 to 4. An
     * exact string comparison will not match an underscore form such as fr_FR.
     */
    public static String[] localeCodes = {"fr-FR", "en-GB", "de-DE", "es-ES", "it-IT"};

    /**
     * These five entries start at zero, with an index range of 0 to 4.
     */
    public static int[] offeredLanguages = new int[5];

    public static int offeredLanguageCount;

    public static long startTime = 0L;

    /**
     * This is kept as long, like startTime, so arithmetic between the two stays in long and cannot
     * wrap at 2^31.
     */
    public static long timeLimit = 120000L;

    /**
     * false is written out here although it is the default, and frameCount and frameCounter are
     * likewise set to their default 0. Removing these initializers changes nothing at class load.
     */
    public static boolean demoMode = false;

    public static boolean pauseAfterLoading = false;

    public static boolean creditsRolling;

   public static boolean creditsRollDone = false;

    public static int creditsRollOffset;

    public static int creditsRollSpeed;

    public static int idleTicks;

    public static boolean pointerUsed = false;

    /**
     * Arrays declared without an initializer, here and below, stay null until assigned, and
     * indexing one earlier throws NullPointerException. Uninitialised numeric fields start at 0
     * and booleans at false.
     */
    public static int[] levelCellFade;

    public static int[] levelCellFadeColors;

    public static boolean firstLaunch;

    public static int unlockedCount = 0;

    /**
     * Byte fields hold -128 to 127, and incrementing past 127 wraps to -128 rather than failing.
     */
    public static byte musicSetting = 0;

    /**
     * vibrationSetting and currentLanguage both start at 1, not the default 0, so code that reads them
     * before any assignment sees 1.
     */
    public static byte vibrationSetting = 1;

    public static byte currentLanguage = 1;

    public static int bestCombo = 0;

    public static int cameraY = 0;

    public static int savedLevelCount = -1;

    public static int[] bestTimes;

    public static int[] itemCounts;

    public static int[] bestStars;

    public static int continueLevel = 0;

    public static int totalCoinsAvailable = 0;

    public static int cursorIndex = 0;

    public static int levelMenuRow;

    public static int levelMenuTargetOffset;


    public static int cardFlipTick = 0;

    public static boolean newRecord;

    public static int lives;

    public static int coins;

    public static int animStep;

    public static int animSpeed;

    public static int resultCode;

    public static int helpDemoTick;

    public static String[] labels;

    public static String[] lines;

    public static int cameraX;

    public static int levelStartTick;

    public static int currentTime;

    public static int finishTime;

    public static int animFrame;

    public static int finishStars;

    /**
     * -1 lies outside every array index range, so it can never be mistaken for a stored index.
     * currentStage, previousMusicPage and activeTileset use the same start value.
     */
    public static int previousStage = -1;

    public static int currentStage = -1;

    public static int previousMusicPage = -1;

    public static boolean comboActive;

    public static byte comboKind;

    public static int comboPoints;

    public static int comboTimer;

    public static short[][] replayRecordings;

    public static short[] activeReplay;

    public static int replayLength;

    public static int replayEndFrame;

    public static int replayFrame;

    public static boolean replayPlaying;

    public static int replayStepIndex;

    public static int replayWaitIndex;

    public static int mainMenuIntroTick;

    public static int menuSize;

    public static int menuTop;

    public static String[] menuItems;

    public static int openingStep;

    public static int closingStep = 0;

    public static int nextState;

    public static int highlightOffset;

    public static int focusCol;

    public static int currentOffsetY;

    public static int focusPage;

    public static int loadProgress;

    public static boolean menuKeyHeld;

    public static int menuKeyAction;

    public static int keyRepeatCount;

    public static int keyRepeatTimer;

    public static boolean wobble;

    public static int[] pixelBuffer;

    public static Image background;

    public static Graphics cachedGraphics;

    public static Image backBuffer;

    public static Graphics backGraphics;

    public static int backOffsetX;

    public static int backOffsetY;

    public static int backCols;

    public static int backRows;

    public static int backShiftX;

    public static int backShiftY;

    public static int backWidth;

    public static int backHeight;

    public static Image frame0Image;

    public static Image frameImage;

    public static Image menuImage;

    public static Image arrowLeftImage;

    public static Image arrowUpImage;

    public static Image arrowRightImage;

    public static Image arrowDownImage;

    public static Image dirLeftImage;

    public static Image dirUpImage;

    public static Image dirRightImage;

    public static Image dirDownImage;

    public static Image joystickImage;

    public static Image buttonImage;

    public static Image buttonImageSelected;

    public static int creditsScroll;

    public static int mainMenuIntroFrame;

    public static Image[] tileImages;

    public static Image[] iconFrames;

    public static int[] minimapPixels;

    public static int[] minimapBackground;

    public static int minimapWidth;

    public static int minimapHeight;

    public static int markerSize;

    public static int lastRedraw;

    public static boolean bigDots;

    public static int frameCount = 0;

    public static int frameCounter = 0;

    public static long frameStartTime;

    public static long frameDuration;

    public static int measuredFps;

    public static int fpsCounter;

    public static long fpsWindowStart;

    public static short[] actorKind;

    public static short[] prevActorKind;

    public static short[] actorAnimFrame;

    public static int[] actorSpriteOffsetX;

    public static int[] actorSpriteOffsetY;

    public static int[] unitCellX;

    public static int[] unitCellY;

    public static int[] actorLayer;

    public static int[] unitX;

    public static int[] unitY;

    public static int[] actorPosZ;

    public static int[] actorPrevLayer;

    public static int[] actorOffsetX;

    public static int[] actorOffsetY;

    public static int[] actorVelZ;

    public static int[] actorSize;

    public static int[] actorShrinkScale;

    public static int[] actorShrinkDivisor;

    public static boolean[] actorBlocked;

    public static boolean[] entityFixed;

    public static int[] actorBoxIndex;

    public static int[] slotIdleTicks;

    public static int[][][] corners;

    public static boolean[] actorLocked;

    public static boolean[] actorGrounded;

    public static boolean[] actorStepOffMap;

    public static boolean[] actorFlying;

    public static boolean[] actorCanMove;

    public static boolean[] actorCanTurn;

    public static boolean[] actorCanJump;

    public static boolean[] actorCanStop;

    public static boolean[] actorCanBoost;

    public static boolean[] actorBlockedByBox;

    public static boolean[] actorTurnLocked;

    public static boolean[] actorJumpLocked;

    public static boolean[] outOfBoundsX;

    public static boolean[] outOfBoundsY;

    public static short[] actorLinkedIndex;

    /**
     * As a short, this count tops out at 32767, and boxTotal and offMapBombCount share the limit. Adding
     * past it wraps to a negative value.
     */
    public static short triggerCount;

    public static byte[] triggerKind;

    public static short[] triggerTarget;

    public static short[] triggerValue;

    public static int switchCount;

    public static int[] switchX;

    public static int[] switchY;

    public static int[] switchZ;

    public static byte[] switchVisibility;

    public static byte[] switchPressLimit;

    public static byte[] switchPressCount;

    public static byte[] switchMode;

    public static byte[] switchPlacement;

    public static short[] switchBoxIndex;

    public static short[] switchGroupLeader;

    public static byte[] switchGroupOrdered;

    public static byte[] switchOthersNeeded;

    public static boolean[] switchPressed;

    public static short[] switchTriggerCount;

    public static short[][] switchTriggerIds;

    public static byte[] switchOcclusion;

    public static int replayCellCount;

    public static int[] replayCellX;

    public static int[] replayCellY;

    public static int[] replayCellZ;

    public static short[] replayCellRecording;

    public static short[] replayCellSyncBox;

    public static int activeReplayCell;

    public static int replayStartDelay;

    public static int cooldownTimer;

    public static short[] boxLegStep;

    public static byte[] boxRunState;

    public static byte[] boxSizeKind;

    public static byte[] boxLoopPoint;

    public static byte[] boxDirection;

    public static short[][] boxPathX;

    public static short[][] boxPathY;

    public static short[][] boxPathZ;

    public static short[] boxPosX;

    public static short[] boxPosY;

    public static short[] boxPosZ;

    public static short[] boxDeltaX;

    public static short[] boxDeltaY;

    public static short[] boxDeltaZ;

    public static int[] boxFixedPointX;

    public static int[] boxFixedPointY;

    public static int[] boxFixedPointZ;

    public static short[] boxLastDrawnX;

    public static short[] boxLastDrawnY;

    public static short[] boxLastDrawnZ;

    public static byte[] boxOcclusion;

    public static byte[] boxAnimFrame;

    public static short[] boxAnimTimer;

    public static byte[] boxWaypoint;

    public static byte[] boxWaypointCount;

    public static byte[] boxLegsLeft;

    public static short[] boxWaitTimer;

    public static short[][] boxWaitTimes;

    public static short[][] boxLegSteps;

    public static short boxTotal;

    public static int[] offMapBombIndices;

    public static short offMapBombCount;

    public static int bombCount;

    public static int[] bombStartDelay;

    public static int[] bombTimer;

    public static int[] bombX;

    public static int[] bombY;

    public static int[] bombZ;

    public static int[] bombSpeed;

    public static int[] bombActive;

    public static boolean[] bombOffMap;

    public static int scaleTileCount;

    public static int[] scaleTileX;

    public static int[] scaleTileY;

    public static int[] scaleTileZ;

    public static byte[] scaleTileVisible;

    public static byte[] scaleTileGrows;

    public static byte[] scaleTileFrame;

    public static short[] scaleTileFrameTimer;

    public static int gateCount;

    public static int[] gateKind;

    public static int[] gateX;

    public static int[] gateY;

    public static int[] gateZ;

    public static int[] gateSideStartDelay;

    public static int[] gateSideCountdown;

    public static int[] gateSideInterval;

    public static int[] gateSideFrame;

    public static int checkpointCount;

    public static short[] checkpointX;

    public static short[] checkpointY;

    public static short[] checkpointLayer;

    public static short[] checkpointZ;

    public static byte[] checkpointHalfW;

    public static byte[] checkpointHalfH;

    public static int lastCheckpoint;

    public static int pickupCount;

    public static int[] pickupX;

    public static int[] pickupY;

    public static int[] pickupZ;

    public static byte[] sensorKind;

    public static int[] pickupAnimFrame;

    public static boolean[] pickupActive;

    public static byte[] pickupOcclusion;

    public static int savedActorTimer;

    public static int savedActorAge;

    public static int savedActorShrinkDivisor;

    public static int savedCoins;

    public static boolean[] savedPickupActive;

    public static int[] savedGateKind;

    public static byte[] savedBoxRunState;

    public static short[] savedBoxLegStep;

    public static byte[] savedBoxDirection;

    public static int[] savedBoxFixedPointX;

    public static int[] savedBoxFixedPointY;

    public static int[] savedBoxFixedPointZ;

    public static byte[] savedBoxLegsLeft;

    public static short[] savedBoxWaitTimer;

    public static byte[] savedBoxWaypoint;

    public static int[] savedBombZ;

    public static int[] savedBombActive;

    public static boolean[] savedSwitchPressed;

    public static byte[] savedSwitchPressCount;

    public static boolean skipFrame = false;

    public static boolean[] spriteDataLoaded;

    public static byte[][][] paletteRgb;

    public static int[][] paletteCrcs;

    public static byte[][][] paletteAlphas;

    public static int[][] alphaCrcs;

    public static byte[][][] imagePixelData;

    public static int[][] pixelDataCrcs;

    public static Image[][] spriteSheets;

    public static short[][] imageWidths;

    public static short[][] imageHeights;

    public static int[][] headerCrcs;

    public static byte[][] colorGroupCounts;

    public static byte[][][] colorIndexes;

    public static short[][][] lineCounts;

    public static byte[][][][] lineStartX;

    public static byte[][][][] lineY;

    public static byte[][][][] lineEndX;

    public static int[] bandColors;

    public static short[] effectX;

    public static short[] drawImageIndex;

    public static short[] drawOrder;

    public static short[] drawKind;

    public static short[] drawSheetId;

    public static short[] spriteX;

    public static short[] spriteY;

    public static short[] spriteZ;

    public static short[] spriteW;

    public static short[] spriteH;

    public static short[] spriteSizeZ;

    public static int[] depthKeys;

    public static short[] drawScreenX;

    public static short[] drawScreenY;

    public static short[] clipX;

    public static short[] clipY;

    public static short[] drawWidth;

    public static short[] drawHeight;

    public static short spriteCount;

    public static short[] spriteAnimCounts;

    public static short[][] spriteAnimLengths;

    public static short[][][] offsetX;

    public static short[][][] offsetY;

    public static short[][][] animFrameImages;

    public static short[][][] frameDelay;

    public static byte[][] blockTileIds;

    public static byte[][] tileHalves;

    public static byte[][] tileBoundX;

    public static byte[][] tileBoundY;

    public static byte[][] blockTileLayers;

    /**
     * These dimensions are shorts with a maximum of 32767. Java promotes shorts to int in
     * arithmetic, so a product such as mapWidth * mapHeight is computed in int and does not wrap
     * at the short range. Storing that product back into a short would truncate it.
     */
    public static short mapWidth;

    public static short mapHeight;

    public static short tileMapColumns;

    public static short tileMapRows;

    public static short blockColumns;

    public static short blockRows;

    public static byte layerCount;

    public static byte[][] cellGrid;

    public static byte[] blockPresentBits;

    /**
     * As a byte, blockSize holds at most 127, and layerCount has the same limit.
     */
    public static byte blockSize;

    public static short originX;

    public static short originY;

    public static short originScreenX;

    public static short originScreenY;

    public static short layerStackHeight;

    public static int currentLevel2;

    public static int levelNumber;

    public static int activeTileset = -1;

    public static int spawnX;

    public static int spawnY;

    public static int spawnLayer;

    public static int exitCellX;

    public static int exitCellY;

    public static int exitLayer;

    public static int exitAnimFrame;

    public static short exitAnimDelay;

    public static int exitAnimStep;

    public static int cameraPosX;

    public static int cameraPosY;

    static public int cameraTargetX = 0;

    static public int cameraTargetY = 0;

    public static int viewLeft;

    public static int viewTop;

    public static int viewRight;

    public static int viewBottom;

    public static int[] particleX;

    public static int[] particleY;

    public static int[] particleKind;

    public static int[] particleFadePhase;

    public static int[] particleFadeStep;

    public static boolean[] particleVisible;

    public static int[] particleHiddenFrames;

    public static int[] wormPieceX;

    public static int[] wormPieceY;

    public static int[] wormDir;

    public static boolean[] wormPieceActive;

    public static int[] wormTimer;

    public static boolean[] slotCollected;

    public static int[] actorStepFrac;

    public static int[] actorVelocity;

    public static int[] heldMoveStrength;

    public static int[] fullMoveStrength;

    public static int[] actorBoost;

    public static int[] actorImpulse;

    public static int[] actorDrag;



    /**
     * There are two entries only, so the index used must be 0 or 1; anything else throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int[] maxSpeeds = {8192, 8192};

    /**
     * This also has two entries, with the same 0 or 1 index range as maxSpeeds. The entries differ
     * widely, so swapping their order changes results.
     */
    public static int[] accelRates = {1024, 26};



    public static int[] actorTimer;

    public static int[] actorAge;

    public static int fadeFrames;

    public static int alertLevel;

    public static int[] heldMoveAxis;

    public static int[] heldMoveSign;


    public static int[] stepAxis, stepSign;


    public static int gravity;

    public static int[] actorMode;

    public static int[] actorPrevMode;

    public static int[] actorFallStartZ;



    public static boolean playerFellOff;

    public static boolean levelExitReached;

    public static boolean exitFastForward;

    public static int levelExitTimer;


    public static boolean switchOn = false;

    public static int cycleTime = 0;

    /**
     * Every entry is below 2^24, so each packs only 0xRRGGBB and the top byte is zero. If read as
     * an ARGB pixel with alpha honoured, that zero byte means fully transparent. There are 13
     * colours, so valid indexes are 0 to 12.
     */
    public static int[] paletteA = {16740746, 16736222, 14768383, 12087039, 8229119, 5351167, 4177151, 915338, 4652882,
            8257343, 13434624, 16760638, 16750401};

    /**
     * This has the same 13-entry length and 24-bit packing as paletteA, so any index valid in one
     * is valid in the other.
     */
    public static int[] palette = {16689590, 16687083, 15638014, 13871614, 11910910, 10604542, 9886462, 4061341, 8454021,
            11403098, 15659548, 16765557, 16760196};


    /**
     * 99 entries; secondLayerEdgePieces has the same length.
     */
    static public byte[] firstLayerEdgePieces = {
        -1, -1, -1, 2, 3, 0, 1, 0, 1, 2, 3,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1,
        -1, -1, -1, -1, -1, -1, -1, -1,
        2, 2, 2, 2, 3, 3, 3, 3, 2, 2, 2, 2, 3, 3, 3, 3,
        -1, -1, -1, -1, -1, -1, -1, -1
    };

    static public byte[] secondLayerEdgePieces = {
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 4, 5, 6, 7, 8, 9, 10, 11, 4, 5, 6, 7, 8, 9, 10, 11,
        7, 7, 7, 6, 6, 5, 7, 7, 7, 6, 6, 5, 11, 11, 11, 10, 10, 9, 11, 11, 11, 10, 10, 9, -1, -1, -1, -1, -1,
        -1, -1, -1, 4, 5, 6, 7, 8, 9, 10, 11, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 4,
        5, 6, 7, 8, 9, 10, 11, -1, -1, -1, -1, -1, -1, -1, -1
    };


    /**
     * Every row's length is a multiple of 4, e.g. row 0 has 16 entries, which is four groups of
     * four.
     */
    static public byte[][] bitmapGlyphRects = {
        {0, 0, 3, 1, 0, 1, 1, 3, 2, 1, 1, 3, 0, 4, 3, 1},
        {1, 0, 1, 1, 2, 0, 1, 5},
        {0, 0, 2, 1, 2, 0, 1, 3, 0, 2, 2, 1, 0, 3, 1, 2, 1, 4, 2, 1},
        {0, 0, 2, 1, 2, 0, 1, 5, 1, 2, 1, 1, 0, 4, 2, 1},
        {0, 0, 1, 3, 1, 2, 1, 1, 2, 0, 1, 5},
        {0, 0, 3, 1, 0, 1, 1, 1, 0, 2, 3, 1, 2, 3, 1, 1, 0, 4, 3, 1},
        {0, 0, 1, 5, 1, 0, 2, 1, 1, 2, 2, 1, 2, 3, 1, 1, 1, 4, 2, 1},
        {0, 0, 3, 1, 2, 1, 1, 4},
        {0, 0, 1, 5, 2, 0, 1, 5, 1, 0, 1, 1, 1, 2, 1, 1, 1, 4, 1, 1},
        {0, 0, 1, 3, 2, 0, 1, 5, 1, 0, 1, 1, 1, 2, 1, 1, 0, 4, 2, 1},
        {0, 0, 1, 6, 1, 0, 1, 5, 2, 0, 1, 4},
    };

    public static int emblemOriginX;

    public static int emblemDropY;

    public static int emblemDropSpeed;

    public static int emblemPathIndex;

    public static int emblemGridX;

    public static int emblemGridY;

    public static int emblemStepAxis;

    public static int emblemStepSign;

    public static int emblemAnim;

    public static int emblemAnimFrame;

    public static int emblemNode;

    public static int emblemPrevNode;

    public static int nextNode;

    public static boolean emblemLanded;


    static public int emblemNodeCount = 8;

    /**
     * Four rows of 16 ints, 64 entries in all.
     */
    static public int[] emblemPaths = {
        53, 102, 0, 0, 0, 12, 6, 12, 6, 0, 6, 12, 12, 12, 12, 0,
        87, 79, 0, 0, 0, 6, 0, 9, 6, 9, 12, 9, 12, 6, 12, 0,
        135, 47, 0, 0, 0, 12, 12, 12, 12, 0, 6, 0, 6, 3, 6, 6,
        177, 20, 0, 0, 0, 12, 6, 12, 6, 0, 6, 12, 12, 12, 12, 0
    };

    /**
     * Colours are written in decimal RGB, e.g. 2236962 = 0x222222 and 3289650 = 0x323232.
     */
    static public int[] particleColors = {2236962, 3289650, 4934475, 7237230, 10855845, 7895160, 0, 10855845};

    public static String[] itemNames;

    static public String[] menuLabels = {"menu", "menu", "Men\u00fc", "men\u00fa", "menu"};

    public static int selectedIndex;

    public static Graphics screenGraphics;


    static public boolean inputLocked = false;

    public static boolean paused;


    static public long lastTickTime = 0L;

    static public long deltaTime = 0L;

    public static int loadingPercent;

    public static int progressBarHeight;

    public static Image mainImage;

    public static Image logoImage;

    static public boolean mainImageShown = false;

    static public boolean logoShown = true;

    public static int[] mainPixels;

    public static int[] mainPixelsCopy;


    static public int fadeAlpha = 0;

    static public boolean fadeInTitle = false;

    static public boolean fadeOutTitle = false;

    public static int[] logoFadedPixels;

    public static int[] logoSourcePixels;


    static public boolean fadeInLogo = false;

    public static boolean fadeOutLogo;

    public static String versionString;

    public static byte fontCharHeight;

    public static byte fontLineSpacing;

    public static short glyphCount;

    public static byte[] glyphAdvance;

    public static byte[][] glyphRectX;

    public static byte[][] glyphRectY;

    public static byte[][] glyphRectW;

    public static byte[][] glyphRectH;

    public static int fallbackAdvance;

    public static boolean isPointerActive;

    static public long pointerPressTime = 0L;

    public static boolean isFirstMove;

    public static int lastX;

    public static int lastY;

    public static int pressX;

    public static int pressY;

    public static boolean isDraggingMode;

    static public int pointerX = 0;

    static public int pointerY = 0;

    public static int pendingPointerEvent;

    static public int lastPointerEvent = 0;

    public static Image sensorImage;

    public static int imageWidth;

    public static int imageHeight;

    public static int[] imagePixels;

    static public byte tiltControl = 1;

    public static int tiltX;

    public static int tiltY;

    public static int tiltZ;

    public static int prevTiltX;

    public static int neutralAngleX;

    public static int neutralAngleY;

    public static int tiltAngleX;

    public static int tiltAngleY;

    public static int inputX;

    public static int inputY;

    public static boolean calibrating;

    public static int calibrateCount;

    public static int tiltGestureState;

    public static int tiltFireThreshold;

    static public int deadZone = 6;

    public static SensorReader tracker;

    public static long tiltMagnitude;


    /**
     * 257 non-decreasing entries running from 0 up to 90.
     */
    static public short[] arcsinTable = {
        0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3,
        3, 3, 4, 4, 4, 4, 4, 5, 5, 5, 5, 6, 6, 6, 6, 6,
        7, 7, 7, 7, 8, 8, 8, 8, 8, 9, 9, 9, 9, 10, 10, 10,
        10, 11, 11, 11, 11, 11, 12, 12, 12, 12, 13, 13, 13, 13, 14, 14,
        14, 14, 14, 15, 15, 15, 15, 16, 16, 16, 16, 17, 17, 17, 17, 17,
        18, 18, 18, 18, 19, 19, 19, 19, 20, 20, 20, 20, 21, 21, 21, 21,
        22, 22, 22, 22, 22, 23, 23, 23, 23, 24, 24, 24, 24, 25, 25, 25,
        25, 26, 26, 26, 26, 27, 27, 27, 27, 28, 28, 28, 28, 29, 29, 29,
        30, 30, 30, 30, 31, 31, 31, 31, 32, 32, 32, 32, 33, 33, 33, 33,
        34, 34, 34, 35, 35, 35, 35, 36, 36, 36, 36, 37, 37, 37, 38, 38,
        38, 38, 39, 39, 39, 40, 40, 40, 41, 41, 41, 41, 42, 42, 42, 43,
        43, 43, 44, 44, 44, 44, 45, 45, 45, 46, 46, 46, 47, 47, 47, 48,
        48, 48, 49, 49, 49, 50, 50, 51, 51, 51, 52, 52, 52, 53, 53, 53,
        54, 54, 55, 55, 55, 56, 56, 57, 57, 57, 58, 58, 59, 59, 60, 60,
        61, 61, 61, 62, 62, 63, 63, 64, 64, 65, 66, 66, 67, 67, 68, 69,
        69, 70, 70, 71, 72, 73, 73, 74, 75, 76, 77, 78, 79, 81, 82, 84,
        90
    };

    public static int keyCode;

    public static int keyState;

    public static int codeBuffer;

    public static int activeSlot;


    /**
     * 13 greys stepping by 0x040404, from 0x505050 up to 0x50 + 12 * 4 = 0x80 per channel.
     */
    static public int[] gradientColors = {0x505050, 0x545454, 0x585858, 0x5C5C5C, 0x606060, 0x646464, 0x686868, 0x6C6C6C, 0x707070, 0x747474, 0x787878, 0x7C7C7C, 0x808080};

    /**
     * This field and the two flags below are the only per-instance state. A second canvas gets its
     * own copies of these three but shares everything else.
     */
    public boolean wasSkipped = false;



    /**
     * Both flags start true, so each new canvas begins with them set no matter what an earlier
     * instance did to its own copies.
     */
    public boolean needsInit = true, needsInitTwo = true;

    public static int tileCol, tileRow, tileRowBottom;


    public static int offsetX2, offsetY2;

    public static int checkCol;

    public static int checkRow;

    public static int checkColEnd;

    public static int checkRowEnd;


    public static int belowTileRow;

    public static int belowTileRow2;

    public static int checkIndex;

    public static int unitTopLayer;

    public static int targetTopLayer;

    public static int probeCol;

    public static int probeRow;

    public static int unitDrawX;

    public static int unitDrawY;


    public static int targetDrawX;

    public static int targetDrawY;

    public static boolean hitSide;

    public static boolean hitTop;

    public static int targetOverlayAnim;

    public static int unitOverlayAnim;


    public static int[] levelIds;

    public static String[] levelDescriptions;

    public static short[] starTimes;

    public static short[] levelCoinTotals;


    /**
     * 46 file names; their order is the lookup order, not numeric order.
     */
    static public String[] levelNames = {
        "level309.bin",
        "level300.bin",
        "level310.bin",
        "level36.bin",
        "level201.bin",
        "level37.bin",
        "level311.bin",
        "level38.bin",
        "level59.bin",
        "level301.bin",
        "level40.bin",
        "level43.bin",
        "level206.bin",
        "level312.bin",
        "level44.bin",
        "level42.bin",
        "level315.bin",
        "level45.bin",
        "level46.bin",
        "level60.bin",
        "level307.bin",
        "level48.bin",
        "level202.bin",
        "level305.bin",
        "level41.bin",
        "level303.bin",
        "level49.bin",
        "level302.bin",
        "level204.bin",
        "level304.bin",
        "level52.bin",
        "level308.bin",
        "level50.bin",
        "level306.bin",
        "level51.bin",
        "level313.bin",
        "level47.bin",
        "level314.bin",
        "level53.bin",
        "level54.bin",
        "level317.bin",
        "level319.bin",
        "level318.bin",
        "level222.bin",
        "level221.bin",
        "level220.bin",
    };


    static public byte[] primaryTiles = {3, 4, 5, 6};

    static public byte[] floorCodes = {7, 8, 9, 10};


    static public byte[] savedData = null;

    public static int musicTrackIndex;


    static public boolean soundsInitialized = false;


    static public int currentTrackIndex = -1;


    static public String[] musicFiles = {
        "select.mid",
        "00_menus.mid",
        "01_braintonik.mid",
        "02_cube_dance.mid",
        "03_essai_2.mid",
        "04_essai_01.mid",
        "05_test.mid",
        "06_mysterycube.mid",
        "07_03_EDGE.mid",
        "08_jungle.mid",
        "09_RetardTonic.mid",
        "10_oldschool_simon.mid",
        "11_planant.mid",
    };


    /**
     * These two entries match the first two entries of musicFiles.
     */
    static public String[] debugMusicFiles = {
        "select.mid",
        "00_menus.mid",
    };


    public static int screenWidth;

    public static int screenHeight;


    static public int drawFormId;


    static public int modelId;


    /**
     * Parallel to menuLabels: the same index gives the same language in both arrays (5 each).
     */
    static public String[] languageNames = {"Fran\u00e7ais", "English", "Deutsch", "Espa\u00f1ol", "Italiano"};


    static public Graphics bufferGraphics = null;

    static public boolean showValue = false;


    static public boolean showLogo = false;

    static public boolean fadeOutSubtitle = false;


    static public int pendingAction = 4;

    static public boolean gameStart = false;

    static public boolean helpFirst = false;

    static public int lastKeyReleased = 99;

    static public int lastKeyChecked = 99;

    static public int elasticStrength = 2;


    static public int maxInput = 3;

    static public int saveIndex = 0;


    static public int lastKey = -100;

    static public int focusedElement = -1;

   public static boolean handledPointerEvent;

   public static int localeOffset;

public static int gameTimer;

public static int transition = 0;

public static int patternCount;

public static int menuIntroStep;

public static int startMode;

  public static boolean hasLink;

  public static String linkUrl;

  public static String linkTitle;

  public static int languageIds[] = new int[5];

  public static int languageCount;

  public static boolean isDemo = false;

  public static boolean trialExpired = false;

  public static boolean gameCompleted;

  public static boolean endingShown;

  public static int bonusScore;

  public static int viewScale;

  public static int unlockedLevels = 0;

  public static byte soundEnabled = 0;

  public static byte language = 1;

  public static int levelScores[];

  public static int displayedScore = 0;

  public static int totalScore = 0;

  public static int scoreBonus;

  public static int scoreListScroll;

  public static int resultTimer;

  public static int resultSkip;

  public static int helpSlide;

  public static String helpLines[];

  public static int tickCounter;

  public static boolean transitionRunning;

  public static int transitionTarget;

  public static int transitionStep;

  public static int menuFade;

  public static int visibleRows;

  public static int scrollTop;

  public static int introFrame;

  public static int menuAnim;

  public static boolean arrowActive;

  public static int arrowKey;

  public static int arrowFrame;

  public static int arrowDuration;

  public static int helpScroll;

  public static Image edgeImages[];

  public static int effectTimers[];

  public static short objGroup[];

  public static short objType[];

  public static short objX[];

  public static short objY[];

  public static short objZ[];

  public static short objDepth[];

  public static short objScreenX[];

  public static short objScreenY[];

  public static short objWidth[];

  public static short objHeight[];

  public static byte chunkTiles[][];

  public static byte tileLimitX[][];

  public static byte tileLimitY[][];

  public static byte tileHeights[][];

  public static short maxTileCol;

  public static short maxTileRow;

  public static short chunkCols;

  public static byte chunkMask[];

  public static byte chunkSize;

  public static int nextLevel;

  public static int tileset = -1;

  public static int groupMoveDir[];

  public static int groupMoveOffset[];

  public static byte secondEdgeTiles[];

  public static byte firstEdgeTiles[];

  public static int cursor;

  public static boolean suspended;

  public static byte fontHeight;

  public static byte altMode;

  public static int[] palettePrimary = new int[]{16740746, 16736222, 14768383, 12087039, 8229119, 5351167, 4177151, 915338, 4652882, 8257343, 13434624, 16760638, 16750401};

  public static int[] paletteSecondary = new int[]{16689590, 16687083, 15638014, 13871614, 11910910, 10604542, 9886462, 4061341, 8454021, 11403098, 15659548, 16765557, 16760196};

	public static int maxHeight = 640;

	public static boolean enabled;

	public static String systemLocale;

	public static String selectedLocale;

	public static int[] localeValues = new int[5];

	public static int languageIndex;

	public static long idleTimeout = 120000L;

	public static boolean active;

	public static Image[][] spriteImages;

	public static short[][] animFrameCounts;

	public static int[] animIds;

	public static short numTiles;


	public static int maxSize = 640;


	// Background
	public static Image backImage;

	public static Graphics g;

	public static int pauseMenuWidth;

	public static int pauseMenuHeight;

    public static int canvasSize = 640;


    public static String message;


    public static int mode;


    public static int animItemY;


    public static int flipCounter;


    public static int scrollOffset;


    public static int enterCount;


    public static int leaveCount;


  /**
   * Indices into localeNames in the order the language list shows them. Only the first localeCount
   * are used.
   */
  public static int[] localeIndices = new int[5];


  public static int localeCount;


  public static boolean useSensor = false;


  public static int deltaX;


  public static int deltaY;


  public static int helpAnimTimer;


  public static byte[][] shapeCounts;


  /**
   * Indexes into shapePalette, by [sheet][frame][shape].
   */
  public static byte[][][] shapeColors;


  public static short[][][] spanCounts;


  /**
   * Span coordinates are indexed [sheet][frame][shape][span] in the 240x320 reference space and
   * scaled at draw time. Each span is a horizontal run from spanStartX to spanEndX at spanY.
   */
  public static byte[][][][] spanStartX;


  public static byte[][][][] spanY;


  public static byte[][][][] spanEndX;


  public static int[] shapePalette;


  public static int eventState = -1;


  public static int[] pendingEvents;


  public static int eventIndex;


  public static boolean eventRepeat;


  public static String[] localeNames;


    public static boolean running;


    public static boolean visible;

   public static int[] tileValues;

   public static byte menuState = 0;

	public static boolean stop;

	public static int pauseIndex;

	public static int[] playSequence;

	public static int menuSelection;

	public static int loadX;

	public static int loadY;

	public static int loadAnimTimer;

	public static int helpContentHeight;

	public static int textEntryState;

   public static String currentText;

   public static boolean isReady = false;

   public static boolean isBusy = false;

   public static boolean isActive;

   public static int[] valueTable;

   public static int counter;

   public static int[] indexTable;

   public static int stateCode;

   public static int cursorX;

   public static int cursorY;

   public static int cursorLimit;

   public static int selectedItem = -1;

   public static int selectedLevel = -1;

   public static int selectedSlot = -1;

   public static boolean needsRedraw;

   public static short[] unitData;

   public static int unitCount;

   public static byte[] moveDirection;

	public static int iCount = 0;

	public static int jumpDelay;

	public static int[] gateKickAxis;

	public static int[] gateKickSign;

    public static boolean timedMode = false;

    public static int scrollY;

    public static int scrollTargetY;

    public static int menuValue;

    public static int stateCounter;

    public static int scaleBase = 640;

    public static boolean endingDone;

    public static boolean endingSkipped;

    public static int endingTimer;

    public static int endingDelay;

    public static int hitCounter;

    public static int[] levelStars;

    public static int[] levelTimes;

    public static byte defaultSelection = 1;

    public static int itemTotal = 0;

    public static int resultCursor;

    public static int resultScroll;

    public static int listScroll;

    public static boolean gamePaused;

    public static int loadPhase;

    public static int loadTimer;

    public static int loadStage;

    public static int pendingResult;

    public static String[] texts;

    public static int frameIndex;

    public static int animTimer;

    public static int menuSlideIn;

    public static int transitionCountdown;

    public static int listCursor;

    public static int scrollDelay;

    public static int scrollTarget;

    public static int scrollPos;

    public static int focusedItem;

    public static boolean listConfirmed;

    public static int[] screenPixels;

    public static Image screenImage;

    public static Image tileBuffer;

    public static Graphics tileBufferGraphics;

    public static int scrollX;

    public static int tileBufferCols;

    public static int tileBufferRows;

    public static int tileBufferMarginX;

    public static int tileBufferMarginY;

    public static int tileBufferWidth;

    public static int tileBufferHeight;

    public static Image frameFirstImage;

    public static Image frameLastImage;

    public static int infoScroll;

    public static int menuTick;

    public static Image[] tilesetImages;

    public static Image[] tilesetMasks;

    public static byte[] enemyAnimFrame;

    public static short[] enemyAnimTimer;

    public static short[] npcZ;

    public static short[] npcDir;

    public static short[] npcFrame;

    public static short[] npcTimer;

    public static byte[] enemyFlags;

    public static short[] doorPosX;

    public static byte[] doorType;

    public static byte[] doorLock;

    public static byte[] doorKey;

    public static short[] doorPosY;

    public static int cameraLayer;

    public static int cameraOffset;

    public static boolean[] spriteLoaded;

    public static byte[][][] spriteFrameData;

    public static int[][] spriteFrameOffsets;

    public static byte[][][] spriteModuleData;

    public static int[][] spriteModuleOffsets;

    public static byte[][][] spriteAnimData;

    public static int[][] spriteAnimOffsets;

    public static short[][] spriteWidths;

    public static short[][] spriteHeights;

    public static int[][] spritePalettes;

    public static byte[][] spriteFlags;

    public static byte[][][] spriteAnimFlags;

    public static short[][][] spriteAnimTiming;

    public static byte[][][][] spriteHitBoxes;

    public static byte[][][][] spriteAttackBoxes;

    public static byte[][][][] spriteBodyBoxes;

    public static short[] spriteFrameCounts;

    public static short[][] spriteFrameIndex;

    public static short[][][] spriteRectX;

    public static short[][][] spriteRectY;

    public static short[][][] spriteRectWidth;

    public static short[][][] spriteRectHeight;

    public static int spawnZ;

    public static int[] actorVelocityY;

    public static int[] actorPosX;

    public static int[] actorPosY;

    public static int[] actorVelocityX;

    public static boolean gameActive;

    public static int playerIndex;

    public static int nextIndex;

    public static boolean statusFlag;

    public static byte[] tileCodeTable;


    /**
     * Player events are ignored.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        // No-op
    }


    public GameCanvas()
    {
        // The static instance is set before any other work, so it already points here while the
        // rest of construction runs.
        instance = this;
        ((Canvas) this).setFullScreenMode(true);
        updateScreenSize(null);
        CGame.currentScene = 0;

        progressBarHeight = 1;
        // An exception from any load is swallowed, and every field assigned after the failing call
        // keeps its previous value (null on first construction).
        try
        {
            loadFont();
            frame0Image = Image.createImage("/frame_0.png");
            mainImage = Image.createImage("/m.png");
            logoImage = Image.createImage("/logo_C2M.png");

            // In this mode the constructor returns here, so mainPixels, mainPixelsCopy, logoSourcePixels
            // and logoFadedPixels stay null; code reading them must check the flag or null first.
            if (GameConfig.skipIntroFades)
            {
                return;
            }

            mainPixels = new int[mainImage.getWidth() * mainImage.getHeight()];
            mainPixelsCopy = new int[mainImage.getWidth() * mainImage.getHeight()];
            // Scanlength equals the image width, so each array is row-major with pixel (x, y) at y
            // * width + x; both arrays start identical.
            mainImage.getRGB(mainPixels, 0, mainImage.getWidth(), 0, 0, mainImage.getWidth(), mainImage.getHeight());
            mainImage.getRGB(mainPixelsCopy, 0, mainImage.getWidth(), 0, 0, mainImage.getWidth(), mainImage.getHeight());

            logoSourcePixels = new int[logoImage.getWidth() * logoImage.getHeight()];
            logoFadedPixels = new int[logoImage.getWidth() * logoImage.getHeight()];
            // The two logo arrays are filled in the opposite order to the main ones, but they end
            // up with the same content.
            logoImage.getRGB(logoFadedPixels, 0, logoImage.getWidth(), 0, 0, logoImage.getWidth(), logoImage.getHeight());
            logoImage.getRGB(logoSourcePixels, 0, logoImage.getWidth(), 0, 0, logoImage.getWidth(), logoImage.getHeight());
        }
        catch (Exception e)
        {
        }
    }


    public final void suspendGame(boolean force)
    {
        // Unless forced, states 0 and 69 are ignored entirely. The constructor sets state 0, so a
        // non-forced call right after construction does nothing.
        if (!force && (CGame.currentScene == 0 || CGame.currentScene == 69))
        {
            return;
        }
        // Every state except 18 locks input; resumeFromSuspend releases it.
        if (CGame.currentScene != 18)
        {
            inputLocked = true;
        }

        stopSounds();
        // State 3 switches to scene 6 and returns, so it never reaches the state 17 check below.
        if (CGame.currentScene == 3)
        {
            changeScene(6);
            return;
        }
        if (CGame.currentScene == 17)
        {
            pauseAfterLoading = true;
        }
    }


    public final void resumeFromSuspend()
    {
        // Input is unlocked before playTrack runs.
        inputLocked = false;
        playTrack();
    }


    /**
     * The platform calls this when the canvas leaves the screen. It suspends the game only when
     * noPauseOnHide is off, and never forced, so states 0 and 69 are still skipped.
     */
    public final void hideNotify()
    {
        if (!GameConfig.noPauseOnHide)
        {
            suspendGame(false);
        }
    }


    public final void showNotify()
    {
    }


   public final void run() {
      boolean stop = false;

      // exit code 69 marks a requested shutdown
      while (CGame.currentScene != 69 && !stop) {
         // deltaTime is left untouched on the first pass, because there is no earlier tick to
         // measure from.
         if (lastTickTime != 0L) {
            deltaTime = System.currentTimeMillis() - lastTickTime;
         }

         lastTickTime = System.currentTimeMillis();

         try {
            frameStartTime = System.currentTimeMillis();
            processKey(lastKey, keyState);
            // keyState is overwritten with 3 after every dispatch, so a key state set between
            // frames reaches processKey in one frame only.
            keyState = 3;
            dispatchPointerEvent(pendingPointerEvent, pointerX, pointerY);
            if (tiltControl == 1 && !GameConfig.noSensor) {
               updateGesture();
            }

            if (!skipFrame) {
               // While input is locked the game does not update, but paused is cleared so the
               // frame is still repainted.
               if (inputLocked) {
                  paused = false;
               } else {
                  updateGame();
               }

               if (!paused) {
                  ((Canvas)instance).repaint();
                  ((Canvas)instance).serviceRepaints();
                  frameCounter = frameCount;
               }
            }

            frameDuration = System.currentTimeMillis() - frameStartTime;
            // The frame budget in milliseconds is 45 by default, 33 with levelExitReached, and 0 when
            // exitFastForward is also set. For example, a 12 ms frame on the 45 budget sleeps 33 ms.
            // An over-budget frame still sleeps 1 ms so other threads can run. A paused frame does
            // not sleep.
            int frameBudget = 45;
            if (levelExitReached) {
               frameBudget = exitFastForward ? 0 : 33;
            }

            try {
               // fixedFrameDelay replaces pacing with a fixed sleep of fixedFrameDelayMillis milliseconds.
               if (GameConfig.fixedFrameDelay) {
                  Thread.sleep(GameConfig.fixedFrameDelayMillis);
               } else if (!paused && frameDuration <= frameBudget) {
                  Thread.sleep(frameBudget - frameDuration);
               } else if (!paused) {
                  Thread.sleep(1L);
               }
            } catch (Exception e) {
            }

            // measuredFps receives the number of frames counted in the last window of just over one
            // second.
            if (System.currentTimeMillis() - fpsWindowStart > 1000L) {
               fpsWindowStart = System.currentTimeMillis();
               measuredFps = fpsCounter;
               fpsCounter = 0;
            }

            // paused is cleared at the end of every iteration, so it suppresses at most one
            // repaint.
            paused = false;
            fpsCounter++;
            frameCount++;
         } catch (Exception e) {
            CGame.gcPause();
         }

         // With loopOnEventThread the loop runs a single frame, then requeues itself with
         // callSerially. Each serial call on the event thread is then one frame.
         if (GameConfig.loopOnEventThread) {
            stop = true;
         }
      }

      if (CGame.currentScene == 69) {
         CGame.instance.exit();
      } else if (GameConfig.loopOnEventThread) {
         Display.getDisplay(CGame.instance).callSerially(this);
      }
   }


   /**
    * Each call draws one loading frame synchronously and then waits 10 ms. Repeated calls with the
    * same percentage simply hold the screen, for example the 15 calls at 0 before the logo fades
    * in.
    */
   public static final void setProgress(int pct) {
      loadingPercent = pct;

      try {
         frameStartTime = System.currentTimeMillis();
         ((Canvas)instance).repaint();
         ((Canvas)instance).serviceRepaints();
         frameDuration = System.currentTimeMillis() - frameStartTime;
         Thread.sleep(10L);
      } catch (Exception e) {
      }
   }


   public static final void drawLoading(Graphics g) {
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(16777215);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.setColor(16777215);
      g.fillRect(0, frame0Image.getHeight(), screenWidth, screenHeight - frame0Image.getHeight());
      g.drawImage(frame0Image, screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
      if (!GameConfig.skipIntroFades) {
         if (fadeInTitle) {
            // Only pixels with non-zero alpha are rewritten: their colour comes from the copy and
            // their alpha from fadeAlpha. Fully transparent pixels stay transparent.
            for (int i = 0; i < mainImage.getWidth() * mainImage.getHeight(); i++) {
               if ((mainPixelsCopy[i] >> 24 & 0xFF) != 0) {
                  mainPixels[i] = fadeAlpha << 24 | mainPixelsCopy[i] & 16777215;
               }
            }
         } else if (fadeOutTitle) {
            for (int i = 0; i < mainImage.getWidth() * mainImage.getHeight(); i++) {
               if ((mainPixelsCopy[i] >> 24 & 0xFF) != 0) {
                  mainPixels[i] = fadeAlpha << 24 | mainPixelsCopy[i] & 16777215;
               }
            }
         }

         if ((mainImageShown || fadeInTitle || fadeOutTitle) && mainImage != null) {
            g.drawRGB(
               mainPixels,
               0,
               mainImage.getWidth(),
               screenWidth / 2 - mainImage.getWidth() / 2,
               screenHeight / 2 - mainImage.getHeight() / 2,
               mainImage.getWidth(),
               mainImage.getHeight(),
               true
            );
         }

         if (fadeInLogo) {
            // For the logo the roles are swapped: logoSourcePixels is the source and logoFadedPixels is
            // what gets drawn.
            for (int i = 0; i < logoImage.getWidth() * logoImage.getHeight(); i++) {
               if ((logoSourcePixels[i] >> 24 & 0xFF) != 0) {
                  logoFadedPixels[i] = fadeAlpha << 24 | logoSourcePixels[i] & 16777215;
               }
            }
         } else if (fadeOutLogo) {
            for (int i = 0; i < logoImage.getWidth() * logoImage.getHeight(); i++) {
               if ((logoSourcePixels[i] >> 24 & 0xFF) != 0) {
                  logoFadedPixels[i] = fadeAlpha << 24 | logoSourcePixels[i] & 16777215;
               }
            }
         }

         if ((logoShown || fadeInLogo || fadeOutLogo) && logoImage != null) {
            g.drawRGB(
               logoFadedPixels,
               0,
               logoImage.getWidth(),
               screenWidth / 2 - logoImage.getWidth() / 2,
               screenHeight / 2 - logoImage.getHeight() / 2,
               logoImage.getWidth(),
               logoImage.getHeight(),
               true
            );
         }

         // No percentage or bar is drawn while the logo fades in.
         if (fadeInLogo) {
            return;
         }
      } else {
         if (mainImageShown) {
            g.drawImage(
               mainImage, screenWidth / 2 - mainImage.getWidth() / 2, screenHeight / 2 - mainImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT
            );
         }

         if (logoShown) {
            g.drawImage(
               logoImage, screenWidth / 2 - logoImage.getWidth() / 2, screenHeight / 2 - logoImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT
            );
         }
      }

      // The bar colour darkens with progress: 250 at 0%, 155 at 50% and 60 at 100%.
      int shade = 250 - loadingPercent * 190 / 100;
      g.setColor(shade, shade, shade);
      if (screenHeight > 160) {
         drawText(g, String.valueOf(loadingPercent) + "%", 35, screenHeight - 2, 4096, 4096, Graphics.BASELINE | Graphics.RIGHT);
      }

      // The bar width is pct * screenWidth / 100. On a 320-high screen it sits at y = 311, and
      // its height grows up to 9 there.
      g.fillRect(0, screenHeight - 9 * screenHeight / 320, loadingPercent * screenWidth / 100, progressBarHeight);
   }


   public static final void loadResources() {
      demoMode = isDemo();
      versionString = ((MIDlet)CGame.instance).getAppProperty("MIDlet-Version");
      if (!GameConfig.skipIntroFades) {
         for (int i = 0; i < 15; i++) {
            setProgress(0);
         }

         fadeInLogo = true;

         for (int i = 0; i < 25; i++) {
            // Alpha runs over 25 steps of 4%, from 10 up to 255 at i = 24.
            fadeAlpha = 255 * ((i + 1) * 4) / 100;
            setProgress(0);
         }

         fadeInLogo = false;
         logoShown = true;
      } else {
         logoShown = true;
         mainImageShown = false;
      }

      setProgress(1);
      if (CGame.loadData()) {
         firstLaunch = false;
      } else {
         firstLaunch = true;
         CGame.initData();
      }

      setProgress(5);
      allocateSpriteArrays(23);
      allocateSlots();
      tilesetImages = new Image[4];
      tilesetMasks = new Image[4];
      iconFrames = new Image[4];
      setProgress(7);
      loadLevelHeaders();
      setProgress(10);

      for (int i = 0; i < levelCoinTotals.length; i++) {
         totalCoinsAvailable += levelCoinTotals[i];
      }

      try {
         frameImage = Image.createImage("/frame_last.png");
         setProgress(11);
         menuImage = Image.createImage("/menu.png");
         joystickImage = Image.createImage("/joystick.png");
         arrowLeftImage = Image.createImage("/arrow_left.png");
         arrowUpImage = Image.createImage("/arrow_up.png");
         arrowRightImage = Image.createImage("/arrow_right.png");
         arrowDownImage = Image.createImage("/arrow_down.png");
         dirLeftImage = Image.createImage("/direction_left.png");
         dirUpImage = Image.createImage("/direction_up.png");
         dirRightImage = Image.createImage("/direction_right.png");
         dirDownImage = Image.createImage("/direction_down.png");
         buttonImage = Image.createImage("/button-off.png");
         // A missing or failing image is skipped, which leaves its field null.
         buttonImageSelected = Image.createImage("/button-on.png");
      } catch (Exception e) {
      } catch (Error e) {
      }

      setProgress(27);
      // Each sprite must be loaded before its frames are built with createImage and unloaded only
      // afterwards; unloading earlier would leave nothing to build from.
      CGame.loadSpriteSheet(0);
      setProgress(29);
      setProgress(30);
      CGame.loadSprite(13);
      CGame.loadSprite(20);
      CGame.loadSprite(21);
      bandColors = new int[16];
      setProgress(40);
      if (!GameConfig.skipIntroFades) {
         logoShown = false;
         fadeOutLogo = true;

         for (int i = 0; i < 10; i++) {
            // These ten steps fade from 229 down to 0, then the next ten fade from 25 up to 255.
            fadeAlpha = 255 * (100 - (i + 1) * 10) / 100;
            setProgress(40 + i);
         }

         fadeOutLogo = false;
         fadeInTitle = true;

         for (int i = 0; i < 10; i++) {
            fadeAlpha = 255 * ((i + 1) * 10) / 100;
            setProgress(50 + i);
         }

         fadeInTitle = false;
         mainImageShown = true;
      } else {
         logoShown = false;
         mainImageShown = true;
      }

      setProgress(65);

      for (int i = 0; i < spriteSheets[20].length; i++) {
         spriteSheets[20][i] = CGame.createImage(0, 20, i);
      }

      setProgress(67);

      for (int i = 0; i < spriteSheets[21].length; i++) {
         spriteSheets[21][i] = CGame.createImage(0, 21, i);
      }

      for (int i = 0; i < spriteSheets[13].length; i++) {
         spriteSheets[13][i] = CGame.createImage(0, 13, i);
      }

      CGame.unloadSprite(13);
      CGame.unloadSprite(20);
      CGame.unloadSprite(21);
      setProgress(70);
      setProgress(75);
      setProgress(80);

      for (int i = 80; i <= 85; i++) {
         setProgress(i);
      }

      InputStream stream = CGame.openResource("cos.bin");
      // The table holds 181 entries, indices 0 through 180 inclusive, read in file order.
      CGame.sineTable = new short[181];

      for (int i = 0; i <= 180; i++) {
         CGame.sineTable[i] = CGame.readShort(stream);
      }

      CGame.closeInput(stream);
      if (!GameConfig.noSensor) {
         // the sensor API is optional; disable the feature when it is missing
         try {
            // Class.forName throws when the sensor API is absent. noSensor is then set, and
            // the printed sensor state is its negation.
            Class sensorClass = Class.forName("javax.microedition.sensor.SensorConnection");
            if (sensorClass == null) {
               GameConfig.noSensor = true;
            }
         } catch (Throwable e) {
            GameConfig.noSensor = true;
         }
      }

      System.out.println("Sensor enabled =" + !GameConfig.noSensor);
      if (!GameConfig.noSensor) {
         loadSensorImage();
      }

      buyUrl = getBuyUrl();
      // hasBuyLink ends up true only when getBuyUrl returns non-null and isBuyEnabled(true) succeeds.
      if (buyUrl != null) {
         hasBuyLink = true;
      }

      if (!isBuyEnabled(true)) {
         hasBuyLink = false;
      }

      setProgress(100);
      showMainMenu();
   }


   public static final void showMainMenu() {
      if (!GameConfig.skipIntroFades) {
         mainImageShown = false;
         fadeOutTitle = true;

         for (int i = 0; i < 20; i++) {
            // Fades out in 20 steps of 5%, ending at alpha 0.
            fadeAlpha = 255 * (100 - (i + 1) * 5) / 100;
            setProgress(100);
         }

         fadeOutTitle = false;
      }

      int height = 2;

      // The bar grows by one pixel per frame, from 2 up to 9 * screenHeight / 320.
      while (height <= 9 * screenHeight / 320) {
         progressBarHeight = height;
         setProgress(100);
         height++;
      }

      loadLanguageList();
      if (firstLaunch) {
         if (offeredLanguageCount > 1) {
            changeScene(18);
         } else {
            currentLanguage = (byte)offeredLanguages[0];
            loadTexts(currentLanguage);
            if (tiltControl == 1 && !GameConfig.noSensor) {
               changeScene(19);
            } else {
               changeScene(2);
            }
         }
      } else {
         loadTexts(currentLanguage);
         if (tiltControl == 1 && !GameConfig.noSensor) {
            changeScene(19);
         } else {
            changeScene(13);
         }
      }
   }


   /**
    * The pixel buffers exist only outside GameConfig.skipIntroFades, so only then are they dropped.
    */
   public static final void releaseImages() {
      mainImage = null;
      logoImage = null;
      if (!GameConfig.skipIntroFades) {
         mainPixels = null;
         mainPixelsCopy = null;
         logoFadedPixels = null;
         logoSourcePixels = null;
      }
   }


   /**
    * The file layout is: a byte for character height, a byte for line spacing, a short for glyph
    * count, then per glyph a byte for the rectangle count, a byte for advance, and four bytes (x,
    * y, w, h) per rectangle. Reads must follow this order exactly.
    */
   public static final void loadFont() {
      InputStream in = CGame.openResource("font.bin");
      fontCharHeight = (byte)CGame.readByte(in);
      fontLineSpacing = (byte)CGame.readByte(in);
      glyphCount = CGame.readShort(in);
      fallbackAdvance = fontCharHeight;
      glyphAdvance = new byte[glyphCount];
      glyphRectX = new byte[glyphCount][];
      glyphRectY = new byte[glyphCount][];
      glyphRectW = new byte[glyphCount][];
      glyphRectH = new byte[glyphCount][];

      for (int g = 0; g < glyphCount; g++) {
         // The count is a signed byte, so a stored value above 127 becomes negative.
         byte nrects = (byte)CGame.readByte(in);
         glyphAdvance[g] = (byte)CGame.readByte(in);
         glyphRectX[g] = new byte[nrects];
         glyphRectY[g] = new byte[nrects];
         glyphRectW[g] = new byte[nrects];
         glyphRectH[g] = new byte[nrects];

         for (int r = 0; r < nrects; r++) {
            glyphRectX[g][r] = (byte)CGame.readByte(in);
            glyphRectY[g][r] = (byte)CGame.readByte(in);
            glyphRectW[g][r] = (byte)CGame.readByte(in);
            glyphRectH[g][r] = (byte)CGame.readByte(in);
         }
      }

      CGame.closeInput(in);
   }


   public static final int glyphIndex(char ch) {
      // Returns the glyph slot for a character, or -1 when it has none. Letters take 0-51, digits
      // 52-61 and punctuation 62 and up, so 63-71 are never returned. Codes above 127 are matched
      // by their numeric value, and several of them share one slot.
      return ch >= 'A' && ch <= 'Z' ? ch - 'A' : (ch >= 'a' && ch <= 'z' ? 26 + ch - 'a' : (ch >= '0' && ch <= '9' ? 52 + ch - '0' : (ch == '%' ? 62 : (ch == ',' ? 72 : (ch == '.' ? 73 : (ch == '?' ? 74 : (ch == '!' ? 75 : (ch == ':' ? 76 : (ch == '\'' ? 77 : (ch == '(' ? 78 : (ch == ')' ? 79 : (ch == '_' ? 80 : (ch == '-' ? 81 : (ch == '=' ? 82 : (ch == '+' ? 83 : (ch == '@' ? 84 : (ch == 47 ? 85 : (ch == '"' ? 86 : (ch == 231 ? 87 : (ch == 223 ? 88 : (ch == 224 ? 89 : (ch == 225 ? 89 : (ch == 227 ? 89 : (ch == 228 ? 90 : (ch == 233 ? 91 : (ch == 232 ? 91 : (ch == 235 ? 92 : (ch == 239 ? 93 : (ch == 236 ? 94 : (ch == 237 ? 94 : (ch == 244 ? 95 : (ch == 243 ? 95 : (ch == 242 ? 95 : (ch == 246 ? 96 : (ch == 249 ? 97 : (ch == 251 ? 97 : (ch == 250 ? 97 : (ch == 252 ? 98 : (ch == '>' ? 99 : (ch == '<' ? 100 : (ch == '[' ? 101 : (ch == ']' ? 102 : (ch == 241 ? 103 : (ch == 191 ? 104 : -1))))))))))))))))))))))))))))))))))))))))))));
   }


   // glyph coordinates are scaled by sx/sy in 20.12 fixed point (4096 = 1.0)
   public static final int drawGlyph(Graphics g, char ch, int x, int y, int sx, int sy, int extraWidth, int extraHeight) {
      int idx;
      // An unmapped character draws nothing and returns -1, and callers then advance by
      // fallbackAdvance instead.
      if ((idx = glyphIndex(ch)) == -1) {
         return -1;
      } else {
         for (int r = 0; r < glyphRectX[idx].length; r++) {
            g.fillRect(
               x + (glyphRectX[idx][r] * sx + 4095 >> 12),
               y + (glyphRectY[idx][r] * sy + 4095 >> 12),
               x + ((glyphRectX[idx][r] + glyphRectW[idx][r]) * sx + 4095 >> 12) - (x + (glyphRectX[idx][r] * sx + 4095 >> 12)) + extraWidth,
               y
                  + ((glyphRectY[idx][r] + glyphRectH[idx][r]) * sy + 4095 >> 12)
                  - (y + (glyphRectY[idx][r] * sy + 4095 >> 12))
                  + extraHeight
            );
         }

         return idx;
      }
   }


   public static final int drawText(Graphics g, String s, int x, int y, int sx, int sy, int flags) {
      return drawMultilineText(g, s, x, y, sx, sy, 0, 0, flags);
   }


   public static final int measureText(String s, int scale, int gap) {
      int w = 0;

      for (int i = 0; i < s.length(); i++) {
         int idx;
         if ((idx = glyphIndex(s.charAt(i))) != -1) {
            // A known glyph adds its scaled advance plus gap plus one scaled unit of spacing, with
            // no spacing after the final character. With scale 4096, advance 5 and gap 0 this is 6
            // per inner glyph. Unknown characters add fallbackAdvance and gap only.
            w += (glyphAdvance[idx] * scale + 4095 >> 12) + gap + (i == s.length() - 1 ? 0 : scale + 4095 >> 12);
         } else {
            w += fallbackAdvance * scale + 4095 >> 12;
            w += gap;
         }
      }

      return w;
   }


   // flags are Graphics anchors: HCENTER, RIGHT, VCENTER, BOTTOM, and BASELINE, the bottom without the trailing gap
   public static final int drawMultilineText(Graphics g, String s, int x, int y, int sx, int sy, int extraWidth, int extraHeight, int flags) {
      int lines = 1;

      for (int i = 0; i < s.length(); i++) {
         if (s.charAt(i) == '\n') {
            lines++;
         }
      }

      // widths[l] is the offset subtracted from x for line l: the full line width when
      // right-aligned (RIGHT), half of it when centred (HCENTER). RIGHT wins when both are set. With
      // neither flag every entry stays 0, so lines start at x.
      int[] widths = new int[lines];
      int l = 0;
      if ((flags & Graphics.HCENTER) == Graphics.HCENTER || (flags & Graphics.RIGHT) == Graphics.RIGHT) {
         int w = 0;

         for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) != '\n') {
               int idx;
               if ((idx = glyphIndex(s.charAt(i))) != -1) {
                  w += (glyphAdvance[idx] * sx + 4095 >> 12) + extraWidth + (i == s.length() - 1 ? 0 : sx + 4095 >> 12);
               } else {
                  w += fallbackAdvance * sx + 4095 >> 12;
                  w += extraWidth;
               }
            } else {
               if ((flags & Graphics.RIGHT) == Graphics.RIGHT) {
                  widths[l] = w;
               } else if ((flags & Graphics.HCENTER) == Graphics.HCENTER) {
                  widths[l] = w / 2;
               }

               w = 0;
               l++;
            }
         }

         if (l < lines) {
            if ((flags & Graphics.RIGHT) == Graphics.RIGHT) {
               widths[l] = w;
            } else if ((flags & Graphics.HCENTER) == Graphics.HCENTER) {
               widths[l] = w / 2;
            }
         }
      }

      l = 0;
      int penX = x - widths[0];
      if ((flags & Graphics.VCENTER) == Graphics.VCENTER) {
         y -= ((fontLineSpacing * sy * lines + 4095 >> 12) + extraHeight - (2 * sy + 4095 >> 12)) / 2;
      } else if ((flags & Graphics.BOTTOM) == Graphics.BOTTOM) {
         y -= (fontLineSpacing * sy * lines + 4095 >> 12) + extraHeight;
      } else if ((flags & Graphics.BASELINE) == Graphics.BASELINE) {
         y = y - ((fontLineSpacing * sy * lines + 4095 >> 12) + extraHeight) + (2 * sy + 4095 >> 12);
      }

      for (int i = 0; i < s.length(); i++) {
         if (s.charAt(i) != '\n') {
            int idx;
            if ((idx = drawGlyph(g, s.charAt(i), penX, y, sx, sy, extraWidth, extraHeight)) != -1) {
               // The pen moves by advance plus one scaled unit plus extraWidth after every drawn glyph,
               // including the last one. The returned width therefore includes that trailing
               // spacing.
               penX += (glyphAdvance[idx] * sx + 4095 >> 12) + (sx + 4095 >> 12) + extraWidth;
            } else {
               penX += fallbackAdvance * sx + 4095 >> 12;
               penX += extraWidth;
            }
         } else {
            l++;
            penX = x - widths[l];
            // This step truncates instead of rounding up. With fontLineSpacing 10 at sy 4096, each
            // newline moves down (12 * 4096) >> 12 = 12 pixels.
            y += (fontLineSpacing + 2) * sy >> 12;
         }
      }

      // Returns the pen position of the last line relative to x.
      return penX - x;
   }


   /**
    * The rectangle is half-open: the right and bottom edges are outside.
    */
   public static final boolean inRect(int x, int y, int rx, int ry, int rw, int rh) {
      return x >= rx && x < rx + rw && y >= ry && y < ry + rh;
   }


   /**
    * Rows are laid out for a 240x320 reference and scaled to the screen. For example, at
    * screenHeight 640 row 1 starts at y = 438. The fourth hit zone uses row slot 4, skipping slot
    * 3, and selects the last menu entry. The other zones select relative to menuTop.
    */
   public static final int hitTestTopMenu(int x, int y) {
      for (int i = 0; i < 4; i++) {
         int r = i == 3 ? 4 : i;
         if (inRect(x, y, 2, (194 + 25 * r) * screenHeight / 320, screenWidth - 4, 23 * screenHeight / 320)) {
            if (i == 3) {
               selectedIndex = menuSize - 1;
            } else {
               selectedIndex = menuTop + i;
            }

            return i;
         }
      }

      return -1;
   }


   public static final int hitTestPauseMenu(int x, int y) {
      // Touches are ignored until openingStep reaches 5 and while closingStep is 0 or more. Seven
      // rows shrink by one for each of the two config flags.
      if (openingStep >= 5 && closingStep < 0) {
         int n = 7;
         if (GameConfig.noSensor) {
            n--;
         }

         if (GameConfig.noVibration) {
            n--;
         }

         for (int ix = 0; ix < n; ix++) {
            if (inRect(x, y, 2 * screenWidth / 240, (57 + 24 * ix) * screenHeight / 320, 236 * screenWidth / 240, 23 * screenHeight / 320)) {
               selectedIndex = ix;
               return ix;
            }
         }
      }

      return -1;
   }


   public static final int hitTestExitMenu(int x, int y) {
      for (int i = 0; i < 2; i++) {
         if (inRect(x, y, 0, (141 + 25 * i) * screenHeight / 320, screenWidth - 4, 23 * screenHeight / 320)) {
            selectedIndex = i;
            return i;
         }
      }

      return -1;
   }


   public static final int hitTestBottomMenu(int x, int y) {
      for (int i = 0; i < 2; i++) {
         if (inRect(x, y, 0, screenHeight - (98 + 25 * i) * screenHeight / 320, screenWidth - 4, 23 * screenHeight / 320)) {
            selectedIndex = i;
            return i;
         }
      }

      return -1;
   }


   public static final int hitTestConfirm(int x, int y) {
      // Two buttons sit on one row: left returns 0, right returns 1, and anywhere else returns -1
      // without changing selectedIndex.
      if (inRect(x, y, 18 * screenWidth / 240, 131 * screenHeight / 320, 50 * screenWidth / 240, 22 * screenHeight / 320)) {
         selectedIndex = 0;
         return 0;
      } else if (inRect(x, y, 172 * screenWidth / 240, 131 * screenHeight / 320, 50 * screenWidth / 240, 22 * screenHeight / 320)) {
         selectedIndex = 1;
         return 1;
      } else {
         return -1;
      }
   }


   public static final int hitTestPrompt(int x, int y) {
      if (inRect(x, y, 18 * screenWidth / 240, 131 * screenHeight / 320, 50 * screenWidth / 240, 22 * screenHeight / 320)) {
         selectedIndex = 0;
         return 0;
      } else if (inRect(x, y, 172 * screenWidth / 240, 131 * screenHeight / 320, 50 * screenWidth / 240, 22 * screenHeight / 320)) {
         selectedIndex = 1;
         return 1;
      } else {
         return -1;
      }
   }


   public static final int hitTestFiveRows(int x, int y) {
      for (int i = 0; i < 5; i++) {
         if (inRect(x, y, 0, (141 + 25 * i) * screenHeight / 320, screenWidth, 23 * screenHeight / 320)) {
            selectedIndex = i;
            return i;
         }
      }

      return -1;
   }


   public static final int hitTestTwoRows(int x, int y) {
      for (int i = 0; i < 2; i++) {
         if (inRect(x, y, 0, (194 + 25 * i) * screenHeight / 320, screenWidth, 23 * screenHeight / 320)) {
            selectedIndex = i;
            return i;
         }
      }

      return -1;
   }


/**
 * Layout is in 240 x 320 units, scaled by screenWidth / 240 and screenHeight / 320, multiplying
 * first so only the result is truncated. At screenHeight 480, row 1 (166) lands at 249 and rows
 * are 34 high. The hit row is also stored in selectedIndex so drags move the highlight; a miss
 * returns -1 and leaves it unchanged.
 */
public static final int hitTestOptionsMenu(int px, int py)
{
    int i = 0;
    int rowCount = 6;
    int btnX = 2;
    int rowY = 0;
    int btnWidth = 0;
    int btnH = 0;
    int lastIdx = 5;

    // Rows hidden on this device shift the remaining ones up.
    if (GameConfig.noSensor) { rowCount--; lastIdx--; }
    if (GameConfig.noVibration) { rowCount--; lastIdx--; }

    // This removes one row in every case: 5 rows with nothing hidden, down to 3. lastIdx stays
    // rowCount - 1, so the last row is always the one placed at 272.
    rowCount--; lastIdx--;

    while (i < rowCount)
    {
        rowY = (i == lastIdx) ? 272 : (141 + i * 25);
        rowY = rowY * screenHeight / 320;
        btnWidth = screenWidth - 4;
        btnH = 23 * screenHeight / 320;
        if (inRect(px, py, btnX, rowY, btnWidth, btnH))
        {
            selectedIndex = i;
            return i;
        }
        i++;
    }
    return -1;
}


/**
 * There are three rows, or four once unlockedCount > 0. The last row always sits at 272 and the
 * others at 141 + 25 per row.
 */
public static final int hitTestPlayMenu(int px, int py)
{
    int count = 3;
    if (unlockedCount > 0) count++;

    for (int i = 0; i < count; i++)
    {
        int y = 141 + i * 25;
        if ((unlockedCount > 0 && i == 3) || (unlockedCount == 0 && i == 2))
            y = 272;

        int x = 0;
        y = y * screenHeight / 320;
        int w = screenWidth;
        int h = 23 * screenHeight / 320;
        if (inRect(px, py, x, y, w, h))
        {
            selectedIndex = i;
            return i;
        }
    }
    return -1;
}


/**
 * Only tiles up to index unlockedCount can be hit. Cells are 31 units apart from (47, 58), and the
 * final level sits at x 202 on the row of the tile before it. Hit boxes are inset 2 units and 21
 * wide. Returns levelNames.length for the back button and -1 otherwise, including for the arrow
 * taps.
 */
public static final int hitTestLevelGrid(int px, int py)
{
    int x, y, col, row;
    // Unlocked level tiles, five per row; the last one sits on the right.
    for (int i = 0; i < levelNames.length; i++)
    {
        if (i > unlockedCount) continue;
        if (i < levelNames.length - 1)
        {
            col = i % 5;
            row = i / 5;
            x = 47 + col * 31;
            y = 58 + row * 31;
        }
        else
        {
            x = 202;
            row = (i - 1) / 5;
            y = 58 + row * 31;
        }
        if (inRect(px, py, (x + 2) * screenWidth / 240, (y + 2) * screenHeight / 320, 21 * screenWidth / 240, 21 * screenHeight / 320))
        {
            // The result is offset by currentOffsetY / 31 rows of five. Changing the pick resets the old
            // tile to id 15 with a blended tint and sets highlightOffset to -3.
            int switchTo = i + (currentOffsetY / 31) * 5;
            if (switchTo != selectedIndex)
            {
                highlightOffset = -3;
                if (selectedIndex >= 0 && selectedIndex < levelNames.length)
                {
                    levelCellFade[selectedIndex] = 15;
                    levelCellFadeColors[selectedIndex] = blendColor(palette[frameCounter % palette.length], 0xFFFFFF, 30);
                }
            }
            selectedIndex = switchTo;
            return switchTo;
        }
    }
    // Back button
    y = 272 * screenHeight / 320;
    if (inRect(px, py, 0, y, screenWidth, 23 * screenHeight / 320))
    {
        selectedIndex = levelNames.length;
        return selectedIndex;
    }
    if (inRect(px, py, (screenWidth - 15 * screenWidth / 240 - 5), (50 * screenHeight / 320 - 5), (10 * screenWidth / 240 + 10), (10 * screenHeight / 320 + 10)))
    {
        // Run the menu update once with key action 1, then restore the key state.
        boolean savedKeyHeld = menuKeyHeld;
        int savedRepeatCount = keyRepeatCount;
        int savedRepeatTimer = keyRepeatTimer;
        int savedKeyAction = menuKeyAction;
        // Freeze and repeat state are reset for the single updateLevelGrid call and restored
        // afterwards, so the emulated key leaves no repeat behind.
        menuKeyHeld = true;
        keyRepeatCount = 0;
        keyRepeatTimer = 0;
        menuKeyAction = 1;
        updateLevelGrid();
        menuKeyHeld = savedKeyHeld;
        keyRepeatCount = savedRepeatCount;
        keyRepeatTimer = savedRepeatTimer;
        menuKeyAction = savedKeyAction;
    }
    if (inRect(px, py, (screenWidth - 15 * screenWidth / 240 - 5), (182 * screenHeight / 320 - 5), (10 * screenWidth / 240 + 10), (10 * screenHeight / 320 + 10)))
    {
        // Same with key action 6.
        boolean savedKeyHeld = menuKeyHeld;
        int savedRepeatCount = keyRepeatCount;
        int savedRepeatTimer = keyRepeatTimer;
        int savedKeyAction = menuKeyAction;
        menuKeyHeld = true;
        keyRepeatCount = 0;
        keyRepeatTimer = 0;
        menuKeyAction = 6;
        updateLevelGrid();
        menuKeyHeld = savedKeyHeld;
        keyRepeatCount = savedRepeatCount;
        keyRepeatTimer = savedRepeatTimer;
        menuKeyAction = savedKeyAction;
    }
    return -1;
}


public static final void handlePress(int px, int py)
{
    isPointerActive = true;
    isFirstMove = true;
    pressX = px;
    pressY = py;
    lastX = px;
    lastY = py;
    pointerPressTime = System.currentTimeMillis();
    switch (CGame.currentScene)
    {
    case 3:
        // A tap in the top-centre strip (2 * 13 units high, 2 * 25 units each side of centre) goes
        // to scene 6. Clearing isPointerActive makes the matching drags and release do nothing.
        if (py < 2 * (13 * screenHeight / 320) && px > screenWidth / 2 - 2 * (25 * screenWidth / 240)
            && px < screenWidth / 2 + 2 * (25 * screenWidth / 240))
        {
            changeScene(6);
            isPointerActive = false;
            break;
        }
        if (!isDraggingMode)
        {
            // Outside dragging mode, a tap picks a move by quadrant, using the same diagonals as
            // the swipes in handleDrag. A tap exactly on a centre line starts nothing.
            if (px < screenWidth / 2 && py < screenHeight / 2)
            {
                beginMoveLeft(0);
            }
            else if (px < screenWidth / 2 && py > screenHeight / 2)
            {
                beginMoveUp(0);
            }
            else if (px > screenWidth / 2 && py < screenHeight / 2)
            {
                beginMoveDown(0);
            }
            else if (px > screenWidth / 2 && py > screenHeight / 2)
            {
                beginMoveRight(0);
            }
        }
        if (levelExitReached)
        {
            exitFastForward = true;
        }
        break;
    case 5:
        hitTestLevelGrid(px, py);
        break;
    case 9:
        animSpeed = 5;
        hitTestPauseMenu(px, py);
        break;
    case 4:
        hitTestPlayMenu(px, py);
        break;
    case 8:
        hitTestOptionsMenu(px, py);
        break;
    case 12:
        if (creditsRolling)
        {
            creditsRollSpeed = 10000;
        }
        break;
    case 2:
        if (openingStep >= 6)
        {
            int btnCount = 6;
            // Without hasBuyLink the link entry is absent. This matches handleRelease, where linkBtn
            // becomes -1.
            if (!hasBuyLink) btnCount--;
            if (inRect(px, py, 156 * screenWidth / 240, 136 * screenHeight / 320, 85 * screenWidth / 240, 73 * screenHeight / 320))
            {
                // Moves to the previous entry, wrapping 0 to btnCount - 1; menuTop is then
                // adjusted for the new selection.
                selectedIndex = (selectedIndex - 1 + btnCount) % btnCount;
                if (selectedIndex == menuSize - 2)
                    menuTop = menuSize - 3 - 1;
                else if (selectedIndex < menuSize - 3)
                    menuTop = selectedIndex;
            }
            else if (inRect(px, py, 156 * screenWidth / 240, 263 * screenHeight / 320, 85 * screenWidth / 240, 73 * screenHeight / 320))
            {
                selectedIndex = (selectedIndex + 1) % btnCount;
                if (selectedIndex == 0)
                    menuTop = 0;
                else if (selectedIndex < menuSize - 3)
                    menuTop = selectedIndex;
                else
                    menuTop = 1;
            }
            else
            {
                hitTestTopMenu(px, py);
            }
        }
        break;
    case 18:
        hitTestFiveRows(px, py);
        break;
    case 22:
        hitTestPrompt(px, py);
        break;
    case 21:
        hitTestConfirm(px, py);
        break;
    case 28:
        hitTestBottomMenu(px, py);
        break;
    case 13:
        hitTestTwoRows(px, py);
        break;
    case 6:
        hitTestPauseMenu(px, py);
        break;
    case 20:
        hitTestExitMenu(px, py);
        break;
    case 24:
        // Any tap leaves scenes 24, 23 and 19. Scenes 24 and 23 are entered when tiltControl is
        // set in scenes 6 and 8; they lead back there and save the new flag.
        computeAngles();
        neutralAngleY = tiltAngleY;
        neutralAngleX = tiltAngleX;
        startTransition(6);
        CGame.saveData();
        break;
    case 23:
        computeAngles();
        neutralAngleY = tiltAngleY;
        neutralAngleX = tiltAngleX;
        startTransition(8);
        CGame.saveData();
        break;
    case 19:
        computeAngles();
        neutralAngleY = tiltAngleY;
        neutralAngleX = tiltAngleX;
        startTransition(13);
        break;
    default:
        break;
    }
}


public static final void handleRelease(int px, int py)
{
    if (!isPointerActive)
    {
        return;
    }
    isPointerActive = false;
    switch (CGame.currentScene)
    {
    case 12:
        if (currentLevel2 == levelNames.length)
        {
            if (!creditsRolling)
            {
                // 6144 is 1.5 in 12-bit fixed point (4096 is 1.0). Label width and line height are
                // taken at 1.5 scale, then padded by 10 on each side.
                if (inRect(px, py, 30 * screenWidth / 240 - 10, 274 * screenHeight / 320 - 10, measureText(labels[33], 6144, 0) * screenWidth / 240 + 20,
                    (fontLineSpacing * 6144 >> 12) * screenHeight / 320 + 20))
                {
                    creditsRolling = true;
                }
                break;
            }
            if (creditsRollDone)
            {
                // pointerPressTime holds the press time, so this fires only for a tap shorter than
                // 1500 ms.
                if (System.currentTimeMillis() - pointerPressTime < 1500L)
                {
                    changeScene(2);
                }
                break;
            }
            // The press set 10000 and drags raise it with distance; any other release here sets
            // 2000.
            creditsRollSpeed = 2000;
            break;
        }
        if (demoMode)
        {
            if (hasBuyLink)
            {
                if (inRect(px, py, 0, screenHeight / 2, screenWidth / 2, screenHeight / 2))
                {
                    changeScene(69);
                    break;
                }
                if (inRect(px, py, screenWidth / 2, screenHeight / 2, screenWidth / 2, screenHeight / 2))
                {
                    // The right half stores buyUrl as CGame.platformUrl before leaving, the
                    // left half leaves without it. Without hasBuyLink, only the right half reacts.
                    CGame.platformUrl = buyUrl;
                    changeScene(69);
                }
                break;
            }
            if (inRect(px, py, screenWidth / 2, screenHeight / 2, screenWidth / 2, screenHeight / 2))
            {
                changeScene(69);
            }
            break;
        }
        if (inRect(px, py, 30 * screenWidth / 240 - 10, 196 * screenHeight / 320 - 10, measureText(labels[33], 6144, 0) * screenWidth / 240 + 20,
            (fontLineSpacing * 6144 >> 12) * screenHeight / 320 + 20))
        {
            changeScene(2);
        }
        break;
    case 22:
        if (hitTestPrompt(px, py) != -1)
        {
            if (selectedIndex == 0)
            {
                changeScene(69);
                break;
            }
            // Returns straight to scene 6 by setting currentScene, without startTransition; scene 6
            // opens scenes 21 and 22 the same way.
            CGame.currentScene = 6;
            selectedIndex = 0;
        }
        break;
    case 21:
        if (hitTestConfirm(px, py) != -1)
        {
            if (selectedIndex == 0)
            {
                changeScene(2);
                break;
            }
            CGame.currentScene = 6;
            selectedIndex = 0;
        }
        break;
    case 18:
        if (hitTestFiveRows(px, py) != -1)
        {
            // The row index is stored and saved, and only then does loadTexts reload for it.
            currentLanguage = (byte)selectedIndex;
            CGame.saveData();
            loadTexts(currentLanguage);
            startTransition(13);
        }
        break;
    case 28:
        if (hitTestBottomMenu(px, py) != -1)
        {
            if (selectedIndex == 0)
            {
                // Exceptions from platformRequest are dropped so the scene still moves on to 69.
                try
                {
                    ((MIDlet)CGame.instance).platformRequest(buyUrl);
                }
                catch (Exception e)
                {
                }
                CGame.gcSleep(2000);
                changeScene(69);
            }
            else
            {
                startTransition(2);
            }
        }
        break;
    case 2:
    {
        int linkBtn = 2;
        int helpBtn = 3;
        int aboutBtn = 4;
        int quitBtn = 5;
        // linkBtn -1 is never matched, and the later entries shift down by one.
        if (!hasBuyLink)
        {
            linkBtn = -1;
            helpBtn--;
            aboutBtn--;
            quitBtn--;
        }
        if (hitTestTopMenu(px, py) != -1)
        {
            if (selectedIndex == 0)
            {
                startTransition(4);
            }
            else if (selectedIndex == 1)
            {
                startTransition(8);
            }
            else if (selectedIndex == linkBtn)
            {
                startTransition(28);
            }
            else if (selectedIndex == helpBtn)
            {
                startTransition(10);
            }
            else if (selectedIndex == aboutBtn)
            {
                startTransition(7);
            }
            else if (selectedIndex == quitBtn)
            {
                startTransition(20);
            }
        }
        break;
    }
    case 3:
        // Lifting the finger clears actor activeSlot's position and wait counters, idleTicks and
        // exitFastForward.
        heldMoveStrength[activeSlot] = 0;
        heldMoveAxis[activeSlot] = 0;
        idleTicks = 0;
        exitFastForward = false;
        break;
    case 4:
        if (hitTestPlayMenu(px, py) != -1)
        {
            handleMenuSelection();
        }
        break;
    case 8:
        int n = 6;
        int tiltRow = 0;
        int musicRow = 1;
        int vibrationRow = 2;
        int languageRow = 3;
        // Hidden rows get -1, which hitTestOptionsMenu never returns, and the rows after them shift up as
        // in hitTestOptionsMenu.
        if (GameConfig.noSensor)
        {
            n--;
            tiltRow = -1;
            musicRow--;
            vibrationRow--;
            languageRow--;
        }
        if (GameConfig.noVibration)
        {
            n--;
            vibrationRow = -1;
            languageRow--;
        }
        n--;
        if (hitTestOptionsMenu(px, py) != -1)
        {
            if (selectedIndex == musicRow)
            {
                toggleMusic();
            }
            else if (selectedIndex == vibrationRow)
            {
                toggleVibration();
            }
            else if (selectedIndex == languageRow)
            {
                // Raw pixel x, unscaled: taps at 206 or to the right step the language forward,
                // others step back.
                int dir = (px >= 206) ? 1 : -1;
                cycleLanguage(dir);
                CGame.saveData();
            }
            else if (selectedIndex == -1)
            {
                startTransition(7);
            }
            else if (selectedIndex == n - 1)
            {
                startTransition(2);
            }
            else if (selectedIndex == tiltRow && !GameConfig.noSensor)
            {
                // Turning tiltControl off saves at once. Turning it on first goes through scene
                // 23, and a tap there saves it.
                if (tiltControl == 1)
                {
                    tiltControl = 0;
                    CGame.saveData();
                }
                else
                {
                    tiltControl = 1;
                    startTransition(23);
                }
            }
        }
        break;
    case 7:
        int backY = 274 * screenHeight / 320;
        backY -= 5;
        if (inRect(px, py, (30 * screenWidth / 240 - 5), backY, (measureText(labels[2], 6144, 0) * screenWidth / 240 + 10),
            (((fontLineSpacing * 6144 >> 12) + 10) * screenHeight / 320)))
        {
            startTransition(2);
        }
        break;
    case 5:
        if (hitTestLevelGrid(px, py) != -1)
        {
            if (selectedIndex >= 0 && selectedIndex < levelNames.length)
            {
                // levelNumber is 1-based: grid index 0 is level 1.
                levelNumber = selectedIndex+1;
                startTransition(17);
            }
            else if (selectedIndex == levelNames.length)
            {
                startTransition(4);
            }
        }
        break;
    case 6:
        int tiltBtn = 2;
        int musicBtn = 3;
        int vibrationBtn = 4;
        int backBtn = 5;
        int exitBtn = 6;
        if (GameConfig.noSensor)
        {
            musicBtn--;
            vibrationBtn--;
            backBtn--;
            exitBtn--;
            tiltBtn = -1;
        }
        if (GameConfig.noVibration)
        {
            backBtn--;
            exitBtn--;
            vibrationBtn = -1;
        }
        if (hitTestPauseMenu(px, py) != -1)
        {
            if (selectedIndex == musicBtn)
            {
                toggleMusic();
            }
            else if (selectedIndex == vibrationBtn)
            {
                toggleVibration();
            }
            else if (selectedIndex == 0)
            {
                startTransition(3);
                // startMode is set only after startTransition(3) has been called.
                startMode = 4;
            }
            else if (selectedIndex == 1)
            {
                loadStage(currentLevel2, false);
                changeScene(3);
            }
            else if (selectedIndex == backBtn)
            {
                CGame.currentScene = 21;
                selectedIndex = 0;
            }
            else if (selectedIndex == exitBtn)
            {
                CGame.currentScene = 22;
                selectedIndex = 0;
            }
            else if (selectedIndex == tiltBtn && !GameConfig.noSensor)
            {
                if (tiltControl == 1)
                {
                    tiltControl = 0;
                    CGame.saveData();
                }
                else
                {
                    tiltControl = 1;
                    changeScene(24);
                }
            }
        }
        break;
    case 9:
        animSpeed = 1;
        // Releasing always sets animSpeed to 1 (a press sets 5, a drag 5 plus half the move). The
        // buttons respond only once animStep reaches 137.
        if (animStep < 137) break;
        int btnY = 315 * screenHeight / 320;
        if (inRect(px, py, (22 * screenWidth / 240 - 10), (btnY - (fontLineSpacing * 4096 >> 12) * screenHeight / 320 - 10),
            measureText(labels[29], 4096, 0) * screenWidth / 240 + 20, (fontLineSpacing * 4096 >> 12) * screenHeight / 320 + 20))
        {
            loadStage(currentLevel2, false);
            changeScene(3);
        }
        else if (inRect(px, py, (218 * screenWidth / 240 - 10 - measureText(labels[28], 4096, 0) * screenWidth / 240),
            (btnY - (fontLineSpacing * 4096 >> 12) * screenHeight / 320 - 10), measureText(labels[28], 4096, 0) * screenWidth / 240 + 20,
            (fontLineSpacing * 4096 >> 12) * screenHeight / 320 + 20))
        {
            // After the last level (index length) go to 12. From the second-to-last level, the
            // final one opens only if unlockedCount >= currentLevel2.
            if (currentLevel2 == levelNames.length || demoMode)
            {
                changeScene(12);
            }
            else if (currentLevel2 == levelNames.length - 1)
            {
                if (unlockedCount >= currentLevel2)
                {
                    levelNumber = currentLevel2+1;
                    startTransition(17);
                }
                else
                {
                    changeScene(12);
                }
            }
            else
            {
                levelNumber = currentLevel2+1;
                startTransition(17);
            }
        }
        break;
    case 10:
        if (inRect(px, py, 0, (274 * screenHeight / 320 - 5), (screenWidth / 2), (screenHeight - (274 * screenHeight / 320 - 5))))
        {
            // selectedIndex is the page, 0 to 3. The left half goes back a page, or leaves from
            // page 0; landing on page 0 sets helpDemoTick to -5. The right-half test below is
            // separate, stops at page 3 and resets creditsScroll.
            if (selectedIndex == 0)
            {
                startTransition(2);
            }
            else
            {
                selectedIndex--;
                if (selectedIndex == 0)
                {
                    helpDemoTick = -5;
                }
            }
        }
        if (inRect(px, py, (screenWidth / 2), (274 * screenHeight / 320 - 5), (screenWidth / 2), (screenHeight - (274 * screenHeight / 320 - 5))) && selectedIndex < 3)
        {
            creditsScroll = 0;
            selectedIndex++;
        }
        break;
    case 11:

        int cellCount = 2 + levelNames.length + 4 - 1;
        // Four cells per row and 67 units per row, less 3 rows. For example, 20 levels give
        // cellCount 25, 25 / 4 = 6, so maxScroll = 67 * 3 = 201.
        int maxScroll = 67 * (cellCount / 4 - 3);
        int btnH = (fontLineSpacing * 6144 >> 12) * screenHeight / 320;
        if (inRect(px, py, 30 * screenWidth / 240 - 5, 291 * screenHeight / 320 - 5, measureText(labels[2], 6144, 1) * screenWidth / 240 + 10, btnH + 10))
        {
            startTransition(4);
        }
        else if (inRect(px, py, 110 * screenWidth / 240 - 5, ((39 - (frameCounter / 2 % 3)) * screenHeight / 320) - 5, 20 * screenWidth / 240 + 10, 13 * screenHeight / 320 + 10))
        {
            // Scroll up one row.
            if (scrollY == scrollTargetY && scrollTargetY - 67 >= 0)
            {
                // The arrow boxes shift up by frameCounter / 2 % 3 units (0 to 2). A step applies
                // only while scrollTargetY equals scrollY.
                scrollTargetY -= 67;
            }
        }
        else if (inRect(px, py, 110 * screenWidth / 240 - 5, ((281 - (frameCounter / 2 % 3)) * screenHeight / 320) - 5, 20 * screenWidth / 240 + 10, 13 * screenHeight / 320 + 10))
        {
            // Scroll down one row.
            if (scrollY == scrollTargetY && scrollTargetY + 67 <= maxScroll)
            {
                scrollTargetY += 67;
            }
        }
        else if (py - lastY < 0)
        {
            // When the last move was upward, the release rounds up to a multiple of 67: scrollY
            // 70 gives 134, and 134 stays 134. If the release y equals the last drag y, neither
            // branch snaps.
            int scroll = scrollY + 66;
            scrollTargetY = scroll / 67;
            scrollTargetY = 67 * scrollTargetY;
        }
        else if (py - lastY > 0)
        {
            // When the last move was downward, the release snaps lower: scrollY 70 gives 0 and
            // 134 gives 67. Java division truncates toward zero, so small values give 0, not a
            // negative step.
            int scroll = scrollY - 66;
            scrollTargetY = scroll / 67;
            scrollTargetY = 67 * scrollTargetY;
        }
        break;
    case 13:
        if (hitTestTwoRows(px, py) != -1)
        {
            if (selectedIndex == 0)
            {
                // Row 0 sets musicSetting to 1; any other row sets it to 0.
                musicSetting = 1;
            }
            else
            {
                musicSetting = 0;
            }
            startTransition(2);
        }
        break;
    case 20:
        if (hitTestExitMenu(px, py) != -1)
        {
            if (selectedIndex == 0)
            {
                changeScene(69);
            }
            else
            {
                startTransition(2);
            }
        }
        break;
    default:
        break;
    }
}


// ─────────────────────────────────────────────────────────────────────
// Handles swipes in play, scrolling of the help text and level list,
// and highlight tracking in the menus.
// ─────────────────────────────────────────────────────────────────────
public static final void handleDrag(int px, int py)
{
    if (!isPointerActive)
    {
        return;
    }
    switch (CGame.currentScene)
    {
    case 3:
        // The first swipe after a press needs a shorter distance.
        if (isDraggingMode && px != lastX && py != lastY)
        {
            int dx = px - lastX;
            int dy = py - lastY;
            int distSq = dx * dx + dy * dy;

            if ((isFirstMove && distSq >= 25) || (!isFirstMove && distSq >= 64))
            {
                if (dx < 0)
                {
                    if (dy < 0)
                    {
                        // After the first swipe, the call is skipped while actor 0 already holds
                        // the direction pair checked here, so continuing the same swipe does not
                        // restart the move.
                        if (stepAxis[0] != 2 || stepSign[0] != -1 || isFirstMove)
                        {
                            beginMoveLeft(0);
                        }
                    }
                    else if (dy > 0)
                    {
                        if (stepAxis[0] != 1 || stepSign[0] != -1 || isFirstMove)
                        {
                            beginMoveUp(0);
                        }
                    }
                }
                else if (dx > 0)
                {
                    if (dy < 0)
                    {
                        if (stepAxis[0] != 1 || stepSign[0] != 1 || isFirstMove)
                        {
                            beginMoveDown(0);
                        }
                    }
                    else if (dy > 0)
                    {
                        if (stepAxis[0] != 2 || stepSign[0] != 1 || isFirstMove)
                        {
                            beginMoveRight(0);
                        }
                    }
                }
                isFirstMove = false;
            }
        }
        break;
    case 5:
        hitTestLevelGrid(px, py);
        break;
    case 6:
        hitTestPauseMenu(px, py);
        break;
    case 8:
        hitTestOptionsMenu(px, py);
        break;
    case 4:
        hitTestPlayMenu(px, py);
        break;
    case 2:
        hitTestTopMenu(px, py);
        break;
    case 21:
        hitTestConfirm(px, py);
        break;
    case 22:
        hitTestPrompt(px, py);
        break;
    case 13:
        hitTestTwoRows(px, py);
        break;
    case 28:
        hitTestBottomMenu(px, py);
        break;
    case 18:
        hitTestFiveRows(px, py);
        break;
    case 20:
        hitTestExitMenu(px, py);
        break;
    case 12:

        if (creditsRolling)
        {
            int dx = px - pressX;
            int dy = py - pressY;
            // This is the Manhattan distance from the press point, shifted by 12 bits, divided by
            // 15 and offset by 10000. For example, 30 px gives 30 * 4096 / 15 = 8192, so creditsRollSpeed
            // = 18192. Any move of 1 px or more passes the test below.
            int rollSpeed = (((Math.abs(dx) + Math.abs(dy)) << 12) / 15) + 10000;
            if (rollSpeed > 10000)
            {
                creditsRollSpeed = rollSpeed;
            }
        }
        break;
    case 9:
    {
        int dx = px - lastX;
        int dy = py - lastY;
        int speed = Math.abs(dx) + Math.abs(dy);
        animSpeed = 5 + (speed / 2);
        break;
    }
    case 11:
        if (py > 57 && py < 277)
        {
            // Moving the finger up (py < lastY) advances the list. Only raw pixel rows 58 to 276
            // count, unscaled. scrollY is clamped to 0..maxScroll and scrollTargetY follows it.
            scrollY += (lastY - py);
            int cellCount = 2 + levelNames.length + 4 - 1;
            int maxScroll = 67 * (cellCount / 4 - 3);
            if (scrollY > maxScroll)
                scrollY = maxScroll;
            else if (scrollY < 0)
                scrollY = 0;
            scrollTargetY = scrollY;
        }
        break;
    case 10:
        if (selectedIndex == 3)
        {
            int dy = py - lastY;
            // Only scroll on vertical moves larger than 4 pixels.
            if (Math.abs(dy) > 4)
            {
                // Steps per event: 5 to 9 px gives 1 and 10 to 14 px gives 2. For example, dy = 12
                // gives 8 / 5 + 1 = 2. Moving the finger down scrolls back.
                int steps = (Math.abs(dy) - 4) / 5 + 1;
                if (dy > 0)
                {
                    creditsScroll -= steps;
                    if (creditsScroll < 0)
                    {
                        creditsScroll = 0;
                    }
                }
                else
                {
                    // The text area is 246 units (screenHeight - 28 - (screenHeight - 274)),
                    // divided by a line height at 1.5 scale.
                    int visibleLines = (screenHeight - 28 - (screenHeight - 274)) / (fontLineSpacing * 6144 >> 12);
                    creditsScroll += steps;
                    // When the text is shorter than the view, this cap is negative; the clamp
                    // below then brings the result to 0.
                    if (creditsScroll >= lines.length - steps - visibleLines + 2)
                    {
                        creditsScroll = lines.length - steps - visibleLines + 2;
                    }
                }
            }
            if (creditsScroll < 0)
            {
                creditsScroll = 0;
            }
        }
        break;
    default:
        break;
    }
    lastX = px;
    lastY = py;
}


// ─────────────────────────────────────────────────────────────────────
// Event types: 0 press, 1 release, 2 press + release, 3 drag,
// 4 press + drag.
// ─────────────────────────────────────────────────────────────────────
public static final void dispatchPointerEvent(int eventType, int x, int y)
{
    // The handlers run under the canvas lock, so they never overlap other code that synchronizes
    // on instance.
    synchronized (instance)
    {
        if (eventType == 0)
        {
            handlePress(x, y);
        }
        else if (eventType == 4)
        {
            handlePress(x, y);
            // Both handlers get the same point, so this drag sees dx = dy = 0 and only refreshes
            // highlights. A swipe needs the next drag event.
            handleDrag(x, y);
        }
        else if (eventType == 1)
        {
            handleRelease(x, y);
        }
        else if (eventType == 2)
        {
            handlePress(x, y);
            handleRelease(x, y);
        }
        else if (eventType == 3)
        {
            handleDrag(x, y);
        }
        if (pendingPointerEvent != 99)
        {
            lastPointerEvent = pendingPointerEvent;
        }
        // The pending code is cleared on every dispatch. Only a real code (not 99) is kept in
        // lastPointerEvent, which pointerDragged reads.
        pendingPointerEvent = 99;
    }
}


public final void pointerPressed(int x, int y)
{
    if (inputLocked)
    {
        // While inputLocked, a press only calls resumeFromSuspend and records no event. Release
        // and drag do not check inputLocked.
        resumeFromSuspend();
        return;
    }
    if (GameConfig.pointerInputDisabled)
    {
        return;
    }
    // pointerUsed is set by any press, even one then ignored for currentScene 0.
    pointerUsed = true;
    if (CGame.currentScene == 0)
    {
        return;
    }
    pendingPointerEvent = 0;
    pointerX = x;
    pointerY = y;
}


public final void pointerReleased(int x, int y)
{
    if (GameConfig.pointerInputDisabled)
    {
        return;
    }
    if (CGame.currentScene == 0)
    {
        return;
    }
    // A press still waiting for dispatch is merged into press plus release (2), so a tap that
    // falls between two dispatches keeps both halves.
    if (pendingPointerEvent == 0)
    {
        pendingPointerEvent = 2;
    }
    else
    {
        pendingPointerEvent = 1;
    }
    pointerX = x;
    pointerY = y;
}


public final void pointerDragged(int x, int y)
{
    if (GameConfig.pointerInputDisabled)
    {
        return;
    }
    if (CGame.currentScene == 0)
    {
        return;
    }
    // A drag is sent as a plain drag (3) only when the last dispatched code was neither 99 nor a
    // release (1) and no press is still pending. Otherwise it becomes press plus drag (4), so a
    // drag whose press was never dispatched still starts a press at the drag point.
    if (lastPointerEvent != 99 && lastPointerEvent != 1 && pendingPointerEvent != 0)
    {
        pendingPointerEvent = 3;
    }
    else
    {
        pendingPointerEvent = 4;
    }
    pointerX = x;
    pointerY = y;
}


  // Turns the tilt vector into angles and their offsets from the reference angles.
  public static final void computeAngles() {
    // An all-zero vector leaves the previous angles and offsets in place, so a reading with no
    // data never feeds the divisions below.
    if (tiltX == 0 && tiltY == 0 && tiltZ == 0)
      return;
    long x = tiltX;
    long y = tiltY;
    long z = tiltZ;
    tiltMagnitude = x * x + y * y + z * z;
    // The sum of squares is shifted left 11 before CGame.sqrt, so tiltMagnitude is in that scaled
    // unit and not the raw vector length.
    tiltMagnitude = CGame.sqrt(tiltMagnitude << 11);
    // Each axis is scaled by 2^24 before dividing, so the quotient keeps its fraction as an
    // integer. Shifting it right 4 turns it into the arcsinTable index.
    long normX = (x << 24) / tiltMagnitude;
    long normY = (y << 24) / tiltMagnitude;
    tiltAngleY = lookupArcsin((int) (normX >> 4));
    tiltAngleX = lookupArcsin((int) (normY >> 4));
    // A negative Z folds each angle into the far half-turn, keeping its sign: 30 becomes 150 and
    // -30 becomes -150.
    if (tiltZ < 0) {
      if (tiltAngleY < 0) {
        tiltAngleY = -180 - tiltAngleY;
      } else {
        tiltAngleY = 180 - tiltAngleY;
      }
      if (tiltAngleX < 0) {
        tiltAngleX = -180 - tiltAngleX;
      } else {
        tiltAngleX = 180 - tiltAngleX;
      }
    }
    if (tiltAngleX >= 90) {
      if (tiltAngleY > 0) {
        tiltAngleY = 180 - tiltAngleY;
      } else if (tiltAngleY < 0) {
        tiltAngleY = Math.abs(tiltAngleY) - 180;
      }
    } else if (tiltAngleX <= -90) {
      if (tiltAngleY > 0) {
        tiltAngleY -= 180;
      } else if (tiltAngleY < 0) {
        tiltAngleY += 180;
      }
    }
    // Takes the difference across the ±180 seam. For tiltAngleY -170 and neutralAngleY 170 this gives 20
    // instead of -340.
    if (tiltAngleY < -90 && neutralAngleY > 90) {
      inputY = 180 + tiltAngleY + (180 - neutralAngleY);
    } else if (tiltAngleY > 90 && neutralAngleY < -90) {
      inputY = tiltAngleY - 180 + (-180 - neutralAngleY);
    } else {
      inputY = tiltAngleY - neutralAngleY;
    }
    if (tiltAngleX < -90 && neutralAngleX > 90) {
      inputX = 180 + tiltAngleX + (180 - neutralAngleX);
      return;
    }
    if (tiltAngleX > 90 && neutralAngleX < -90) {
      inputX = tiltAngleX - 180 + (-180 - neutralAngleX);
      return;
    }
    inputX = tiltAngleX - neutralAngleX;
  }

  
  public static final void updateGesture() {
    computeAngles();
    if (CGame.currentScene != 3)
      return; 
    // Calibration can only end after more than four calls.
    if (comboActive && calibrating && calibrateCount++ > 3)
      if (Math.abs(tiltX - prevTiltX) > 100 || Math.abs(tiltX - prevTiltX) > 100 || Math.abs(tiltX - prevTiltX) > 100)
        calibrating = false;  
    // Both offsets must pass deadZone to count as tilted. A direction fires only past deadZone + 1
    // and when their mean reaches tiltFireThreshold, so readings between the two limits change nothing.
    if (Math.abs(inputY) > deadZone && Math.abs(inputX) > deadZone) {
      if (Math.abs(inputY) > deadZone + 1 && Math.abs(inputX) > deadZone + 1 && (Math.abs(inputY) + Math.abs(inputX)) / 2 >= tiltFireThreshold) {
        // tiltGestureState holds the gesture state. 0 and 6 re-arm to 1; 2 to 5 mean a direction has
        // fired. The same direction returns early, so a held tilt fires only once.
        if (tiltGestureState == 0 || tiltGestureState == 6)
          tiltGestureState = 1; 
        if (tiltGestureState == 2 || tiltGestureState == 3 || tiltGestureState == 4 || tiltGestureState == 5 || tiltGestureState == 1)
          if (inputY < 0 && inputX < 0) {
            if (tiltGestureState != 1 && tiltGestureState == 4)
              return; 
            // Gestures always move slot 0, while the release below clears activeSlot.
            beginMoveDown(0);
            tiltGestureState = 4;
          } else {
            if (inputY < 0 && inputX > 0) {
              if (tiltGestureState != 1 && tiltGestureState == 3)
                return; 
              beginMoveRight(0);
              tiltGestureState = 3;
              return;
            } 
            if (inputY > 0 && inputX > 0) {
              if (tiltGestureState != 1 && tiltGestureState == 5)
                return; 
              beginMoveUp(0);
              tiltGestureState = 5;
              return;
            } 
            if (inputY > 0 && inputX < 0) {
              if (tiltGestureState != 1 && tiltGestureState == 2)
                return; 
              beginMoveLeft(0);
              tiltGestureState = 2;
            } 
          }  
      } 
    } else {
      // On first return inside the dead zone, the movement is cleared and the state passes through
      // 6. The next idle call sets it to 0.
      if (tiltGestureState == 1 || tiltGestureState == 4 || tiltGestureState == 2 || tiltGestureState == 3 || tiltGestureState == 5) {
        heldMoveAxis[activeSlot] = 0;
        heldMoveStrength[activeSlot] = 0;
        idleTicks = 0;
        exitFastForward = false;
        tiltGestureState = 6;
        return;
      } 
      if (tiltGestureState == 6)
        tiltGestureState = 0; 
    }
  }

  
  public static final void loadSensorImage() {
    try {
      sensorImage = Image.createImage("/sensor.png");
      imageWidth = sensorImage.getWidth();
      imageHeight = sensorImage.getHeight();
      // The pixels are copied out and the Image reference dropped. Any failure is swallowed and
      // leaves imagePixels as before. The tracker is opened either way, so instance must already
      // be set.
      imagePixels = new int[imageWidth * imageHeight];
      sensorImage.getRGB(imagePixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
      sensorImage = null;
    } catch (Exception e1) {
    } catch (Error error) {}
    tracker = SensorReader.create(instance);
    tracker.open();
  }

  
  public final void setTilt(int tiltShakeX, int tiltShakeY, int tiltShakeZ) {
    prevTiltX = tiltX;
    // X and Y are stored negated and Z as given. prevTiltX keeps the previous X for the
    // calibration check.
    tiltX = -tiltShakeX;
    tiltY = -tiltShakeY;
    tiltZ = tiltShakeZ;
  }

  
  public static final int lookupArcsin(int theta) {
    // The table holds only non-negative indices. Negative angles reuse them with the sign flipped,
    // so the table must cover the largest |theta|.
    int tableIndex = Math.abs(theta);
    int angle = arcsinTable[tableIndex];
    if (theta < 0)
      angle = -angle; 
    return angle;
  }

  
  public final int getKeyAction(int key) {
    if (key == 1000 || key == 1001)
      return 0; 
    try {
      // getGameAction throws for codes that are not valid keys, and these map to 0.
      return getGameAction(key);
    } catch (Exception e1) {
      return 0;
    } 
  }

  
  // Collects typed digits and reports whether one of the secret codes was entered.
  public static final boolean matchCode(int key) {
    if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
      // Other keys are ignored and do not clear the buffer.
      codeBuffer = codeBuffer * 10 + (key - Canvas.KEY_NUM0);
      // Keeping eight digits stops codeBuffer from overflowing: 99999999 * 10 + 9 still fits in an
      // int. Codes match as the trailing digits.
      codeBuffer %= 100000000;
      if (codeBuffer % 10000 == 3343 || codeBuffer % 100000 == 32843 || codeBuffer % 1000000 == 227653)
        return true; 
    } 
    return false;
  }

  
  public static final void resetInput(int keyReleased) {
    switch (CGame.currentScene) {
      case 5:
        menuKeyHeld = false;
        return;
      case 11:
        menuKeyHeld = false;
        return;
      case 9:
        animSpeed = 1;
        return;
      case 3:
        // Uses the same guard as onKeyPressed, so a release after a blocked press does not clear
        // movement.
        if (tiltControl == 1 && activeSlot == 0 && 
          !GameConfig.noSensor)
          return; 
        heldMoveAxis[activeSlot] = 0;
        heldMoveStrength[activeSlot] = 0;
        idleTicks = 0;
        exitFastForward = false;
        return;
      case 12:
        if (!creditsRolling)
          return; 
        creditsRollSpeed = 2000;
        return;
    } 
  }

  
  public static final void beginMoveLeft(int slot) {
    heldMoveStrength[slot] = fullMoveStrength[slot];
    // Left and right set wait 2, up and down set wait 1. A combo starts only on slot 0 when wait
    // and direction equal stepAxis and stepSign, actorMode is 2 and no combo is running.
    heldMoveAxis[slot] = 2;
    heldMoveSign[slot] = -1;
    if (slot == 0) {
      boolean axisMatches = (heldMoveAxis[slot] == stepAxis[slot]);
      boolean signMatches = (stepSign[slot] == heldMoveSign[slot]);
      boolean modeOpt = (actorMode[slot] == 2);
      if (axisMatches && signMatches && modeOpt && !comboActive)
        startCombo((byte)1); 
    } 
  }

  
  public static final void beginMoveRight(int slot) {
    heldMoveStrength[slot] = fullMoveStrength[slot];
    heldMoveAxis[slot] = 2;
    heldMoveSign[slot] = 1;
    if (slot == 0) {
      boolean axisMatches = (heldMoveAxis[slot] == stepAxis[slot]);
      boolean signMatches = (stepSign[slot] == heldMoveSign[slot]);
      boolean md = (actorMode[slot] == 2);
      boolean comboRunning = comboActive;
      if (axisMatches && signMatches && md && !comboRunning)
        startCombo((byte)0); 
    }
  }

  
  public static final void beginMoveDown(int slot) {
    heldMoveStrength[slot] = fullMoveStrength[slot];
    heldMoveAxis[slot] = 1;
    heldMoveSign[slot] = 1;
    if (slot == 0) {
      boolean axisMatches = (heldMoveAxis[slot] == stepAxis[slot]);
      boolean signMatches = (stepSign[slot] == heldMoveSign[slot]);
      boolean md = (actorMode[slot] == 2);
      boolean comboRunning = comboActive;
      if (axisMatches && signMatches && md && !comboRunning)
        startCombo((byte)0); 
    } 
  }

  
  public static final void beginMoveUp(int slot) {
    heldMoveStrength[slot] = fullMoveStrength[slot];
    heldMoveAxis[slot] = 1;
    heldMoveSign[slot] = -1;
    if (slot == 0) {
      boolean axisMatches = (heldMoveAxis[slot] == stepAxis[slot]);
      boolean signMatches = (stepSign[slot] == heldMoveSign[slot]);
      boolean md = (actorMode[slot] == 2);
      boolean comboRunning = comboActive;
      if (axisMatches && signMatches && md && !comboRunning)
        startCombo((byte)1); 
    } 
  }

  
  public static final void onKeyPressed(int keyEvent) {
    idleTicks = 0;
    if (levelExitReached && keyEvent != 1000 && keyEvent != 1001)
      exitFastForward = true; 
    switch (keyEvent) {
      case 51:
        if (tiltControl == 1 && activeSlot == 0 && 
          !GameConfig.noSensor)
          return; 
        beginMoveDown(activeSlot);
        return;
      case 52:
        if (tiltControl == 1 && activeSlot == 0 && 
          !GameConfig.noSensor)
          return; 
        beginMoveUp(activeSlot);
        return;
      case 54:
        if (tiltControl == 1 && activeSlot == 0 && 
          !GameConfig.noSensor)
          return; 
        beginMoveRight(activeSlot);
        return;
      case 49:
        if (tiltControl == 1 && activeSlot == 0 && 
          !GameConfig.noSensor)
          return; 
        beginMoveLeft(activeSlot);
        return;
      // Digits 2, 8 and 5 are consumed here and never reach the game-action mapping.
      case 50:
        return;
      case 56:
        return;
      case 53:
        return;
    } 
    switch (instance.getKeyAction(keyEvent)) {
      // Game action 6 is DOWN and starts beginMoveUp. Action 1 (UP) starts beginMoveDown.
      case Canvas.DOWN:
        if (tiltControl == 1 && activeSlot == 0 && 
          !GameConfig.noSensor)
          return; 
        beginMoveUp(activeSlot);
        return;
      case Canvas.UP:
        if (tiltControl == 1 && activeSlot == 0 && 
          !GameConfig.noSensor)
          return; 
        beginMoveDown(activeSlot);
        return;
      case Canvas.LEFT:
        if (tiltControl == 1 && activeSlot == 0 && 
          !GameConfig.noSensor)
          return; 
        beginMoveLeft(activeSlot);
        return;
      case Canvas.RIGHT:
        if (tiltControl == 1 && activeSlot == 0 && 
          !GameConfig.noSensor)
          return; 
        beginMoveRight(activeSlot);
        return;
    } 
    if (keyEvent == 1000)
      changeScene(6); 
  }


  // Key codes 1000 and 1001 are the soft keys; actions 1, 2, 5, 6 and 8 are up, left, right, down and fire.
  public static final void handleMenuKey(int key)
  {
    switch (CGame.currentScene)
    {
      case 2:
      {
        // The cheat is checked before the intro gate, so it works before the menu accepts other
        // input.
        if (matchCode(key))
        {
          CGame.activateCheat();
          CGame.addCheatBonus(20);
        }
        if (openingStep < 6)
        {
          return;
        }
        int itemCount = 6;
        int linkItem = 2;
        int helpItem = 3;
        int aboutItem = 4;
        int exitItem = 5;
        // Without a link the link entry is hidden and the entries below it move up
        if (!hasBuyLink)
        {
          itemCount--;
          linkItem = -1;
          helpItem--;
          aboutItem--;
          exitItem--;
        }
        if (closingStep == -1)
        {
          switch (instance.getKeyAction(key))
          {
            case Canvas.UP:
              // Adding itemCount keeps the result non-negative: selectedIndex 0 with 6 items wraps to 5.
              selectedIndex = (selectedIndex - 1 + itemCount) % itemCount;
              if (selectedIndex == menuSize - 2)
              {
                menuTop = menuSize - 3 - 1;
                return;
              }
              // A selectedIndex above the scroll window becomes its top row; lower cursors leave the
              // window as set.
              if (selectedIndex < menuSize - 3)
              {
                menuTop = selectedIndex;
              }
              return;
            case Canvas.DOWN:
              selectedIndex = (selectedIndex + 1) % itemCount;
              // Wrapping from the last item back to 0 resets the window to the top.
              if (selectedIndex == 0)
              {
                menuTop = 0;
                return;
              }
              if (selectedIndex < menuSize - 3)
              {
                menuTop = selectedIndex;
                return;
              }
              menuTop = 1;
              return;
            default:
              break;
          }
        }
        // Navigation is blocked while closingStep runs, but selection is not.
        if (key != 1001 && instance.getKeyAction(key) != Canvas.FIRE)
        {
          break;
        }
        // Selecting ends the menu fade and intro animation at once.
        if (mainMenuIntroTick < 0)
        {
          mainMenuIntroTick = 0;
        }
        if (openingStep < 8)
        {
          openingStep = 8;
        }
        if (selectedIndex == 0)
        {
          startTransition(4);
          return;
        }
        if (selectedIndex == 1)
        {
          startTransition(8);
          return;
        }
        // Hidden entries have index -1, which the selectedIndex never takes.
        if (selectedIndex == linkItem)
        {
          startTransition(28);
          return;
        }
        if (selectedIndex == helpItem)
        {
          startTransition(10);
          return;
        }
        if (selectedIndex == aboutItem)
        {
          startTransition(7);
          return;
        }
        if (selectedIndex == exitItem)
        {
          startTransition(20);
        }
        return;
      }
      case 4:
      {
        // Each cheat press unlocks one more level, up to levelNames.length.
        if (matchCode(key) && unlockedCount < levelNames.length)
        {
          unlockedCount++;
        }
        int itemCount = 3;
        // A fourth entry appears once any level is unlocked.
        if (unlockedCount > 0)
        {
          itemCount++;
        }
        switch (instance.getKeyAction(key))
        {
          case Canvas.UP:
            selectedIndex = (selectedIndex - 1 + itemCount) % itemCount;
            return;
          case Canvas.DOWN:
            selectedIndex = (selectedIndex + 1) % itemCount;
            return;
          default:
            if (key == 1000)
            {
              startTransition(2);
              return;
            }
            if (key != 1001 && instance.getKeyAction(key) != Canvas.FIRE)
            {
              break;
            }
            handleMenuSelection();
            return;
        }
        break;
      }
      case 5:
      {
        if (matchCode(key))
        {
          // The first cheat press jumps to levelNames.length - 4. A later press unlocks all but
          // one level, loads the default scores and sums them into itemTotal.
          if (unlockedCount >= levelNames.length - 3 - 1)
          {
            unlockedCount = levelNames.length - 1;
            for (int level = 0; level < levelNames.length - 1; level++)
            {
              itemCounts[level] = levelCoinTotals[level];
            }
            itemTotal = 0;
            for (int level = 0; level < levelNames.length - 1; level++)
            {
              itemTotal += itemCounts[level];
            }
          }
          else
          {
            unlockedCount = levelNames.length - 3 - 1;
          }
        }
        switch (instance.getKeyAction(key))
        {
          case Canvas.UP:
            menuKeyHeld = true;
            menuKeyAction = 1;
            keyRepeatTimer = 8;
            keyRepeatCount = 0;
            break;
          case Canvas.LEFT:
            menuKeyHeld = true;
            menuKeyAction = 2;
            keyRepeatTimer = 8;
            keyRepeatCount = 0;
            break;
          case Canvas.RIGHT:
            menuKeyHeld = true;
            menuKeyAction = 5;
            keyRepeatTimer = 8;
            keyRepeatCount = 0;
            break;
          case Canvas.DOWN:
            menuKeyHeld = true;
            menuKeyAction = 6;
            keyRepeatTimer = 8;
            keyRepeatCount = 0;
            break;
          default:
            break;
        }
        // The extra last entry is the back item.
        int itemCount = levelNames.length + 1;
        if (key == 1000)
        {
          startTransition(4);
          return;
        }
        if (key != 1001 && instance.getKeyAction(key) != Canvas.FIRE)
        {
          updateLevelGrid();
          return;
        }
        if (selectedIndex == itemCount - 1)
        {
          startTransition(4);
          return;
        }
        // Level numbers start at 1, so selectedIndex 0 selects level 1.
        levelNumber = selectedIndex + 1;
        startTransition(17);
        return;
      }
      case 6:
      {
        int itemCount = 7;
        int altItem = 2;
        int musicItem = 3;
        int vibrationItem = 4;
        int quitItem = 5;
        int exitItem = 6;
        // Each removed entry shifts the entries below it up by one, and the removed index becomes
        // -1.
        if (GameConfig.noSensor)
        {
          itemCount--;
          musicItem--;
          vibrationItem--;
          quitItem--;
          exitItem--;
          altItem = -1;
        }
        if (GameConfig.noVibration)
        {
          itemCount--;
          quitItem--;
          exitItem--;
          vibrationItem = -1;
        }
        switch (instance.getKeyAction(key))
        {
          case Canvas.UP:
            selectedIndex = (selectedIndex - 1 + itemCount) % itemCount;
            return;
          // Left, right and fire all toggle the selected option.
          case Canvas.LEFT:
          case Canvas.RIGHT:
          case Canvas.FIRE:
            if (selectedIndex == musicItem)
            {
              toggleMusic();
              break;
            }
            if (selectedIndex == vibrationItem)
            {
              toggleVibration();
              break;
            }
            if (selectedIndex == altItem && !GameConfig.noSensor)
            {
              if (tiltControl == 1)
              {
                tiltControl = 0;
                CGame.saveData();
                break;
              }
              // Switching tiltControl on goes through state 24, which reloads the layout and saves.
              // Switching it off only saves.
              tiltControl = 1;
              changeScene(24);
            }
            break;
          case Canvas.DOWN:
            selectedIndex = (selectedIndex + 1) % itemCount;
            return;
          default:
            break;
        }
        if (key == 1000)
        {
          startTransition(3);
          menuAnim = 4;
          return;
        }
        if (key != 1001 && instance.getKeyAction(key) != Canvas.FIRE)
        {
          break;
        }
        if (selectedIndex == 0)
        {
          startTransition(3);
          menuAnim = 4;
          return;
        }
        if (selectedIndex == 1)
        {
          loadStage(currentLevel2, false);
          changeScene(3);
          return;
        }
        if (selectedIndex == quitItem)
        {
          // Assigned directly rather than through startTransition, and the selectedIndex starts on the
          // first answer.
          CGame.currentScene = 21;
          selectedIndex = 0;
          return;
        }
        if (selectedIndex == exitItem)
        {
          CGame.currentScene = 22;
          selectedIndex = 0;
        }
        return;
      }
      case 7:
        if (key == 1000)
        {
          startTransition(2);
          return;
        }
        break;
      case 8:
      {
        int direction = 1;
        int itemCount = 6;
        int altItem = 0;
        int musicItem = 1;
        int vibrationItem = 2;
        int languageItem = 3;
        if (GameConfig.noSensor)
        {
          itemCount--;
          altItem = -1;
          musicItem--;
          vibrationItem--;
          languageItem--;
        }
        if (GameConfig.noVibration)
        {
          itemCount--;
          vibrationItem = -1;
          languageItem--;
        }
        // One entry is always dropped from the count, and the last counted entry is the back item.
        itemCount--;
        switch (instance.getKeyAction(key))
        {
          case Canvas.UP:
            selectedIndex = (selectedIndex - 1 + itemCount) % itemCount;
            return;
          case Canvas.LEFT:
            direction = -1;
            // falls through: left adjusts the setting downwards
          case Canvas.RIGHT:
          case Canvas.FIRE:
            if (selectedIndex == musicItem)
            {
              toggleMusic();
              return;
            }
            if (selectedIndex == vibrationItem)
            {
              toggleVibration();
              return;
            }
            if (selectedIndex == languageItem)
            {
              cycleLanguage(direction);
              // startTime restarts whenever the setting changes.
              startTime = System.currentTimeMillis();
              return;
            }
            if (selectedIndex == altItem && !GameConfig.noSensor)
            {
              if (tiltControl == 1)
              {
                tiltControl = 0;
                CGame.saveData();
                return;
              }
              tiltControl = 1;
              startTransition(23);
              return;
            }
            break;
          case Canvas.DOWN:
            selectedIndex = (selectedIndex + 1) % itemCount;
            return;
          default:
            break;
        }
        if (key == 1000)
        {
          startTransition(2);
          CGame.saveData();
          return;
        }
        if (key != 1001 && instance.getKeyAction(key) != Canvas.FIRE)
        {
          break;
        }
        if (selectedIndex == -1)
        {
          startTransition(7);
        }
        else if (selectedIndex == itemCount - 1)
        {
          startTransition(2);
        }
        // Settings are saved on every confirm, even when the state stays.
        CGame.saveData();
        return;
      }
      case 9:
        // Results ignore input until animStep reaches 137; any key before that sets animSpeed.
        if (animStep >= 137 && (key == 1001 || instance.getKeyAction(key) == Canvas.FIRE))
        {
          // After the last level or in the demo, or below totalRequiredCoins at level levelNames.length - 3, play ends
          // on state 12 instead of the next level.
          if (currentLevel2 == levelNames.length || demoMode)
          {
            changeScene(12);
            return;
          }
          if (currentLevel2 == levelNames.length - 3 && totalCollectedCoins() < totalRequiredCoins())
          {
            changeScene(12);
            return;
          }
          levelNumber = currentLevel2 + 1;
          startTransition(17);
          return;
        }
        if (animStep >= 137 && key == 1000)
        {
          loadStage(currentLevel2, false);
          changeScene(3);
          return;
        }
        animSpeed = 5;
        return;
      case 10:
      {
        if (key == 1000)
        {
          if (selectedIndex == 0)
          {
            startTransition(2);
            return;
          }
          selectedIndex--;
          if (selectedIndex == 0)
          {
            // Going back to page 0 restarts the slide from -5.
            helpDemoTick = -5;
          }
          return;
        }
        // Lines that fit the text area; line spacing is 1.5 times the font height
        int visibleLines = (screenHeight - 28 - (screenHeight - 274)) / (fontLineSpacing * 6144 >> 12);
        if (selectedIndex > 0 && (instance.getKeyAction(key) == Canvas.LEFT || instance.getKeyAction(key) == Canvas.UP))
        {
          if (selectedIndex == 3 && creditsScroll > 0)
          {
            creditsScroll--;
            if (creditsScroll < 0)
            {
              creditsScroll = 0;
            }
          }
          else
          {
            helpDemoTick = -5;
            selectedIndex--;
          }
        }
        if (key != 1001 && instance.getKeyAction(key) != Canvas.DOWN && instance.getKeyAction(key) != Canvas.RIGHT)
        {
          break;
        }
        if (selectedIndex == 3)
        {
          creditsScroll++;
          // Only page 3 scrolls. The scroll stops at lines.length + 1 - visibleLines: 20 lines
          // with 10 visible allow up to 11.
          if (creditsScroll >= lines.length - 1 - visibleLines + 2)
          {
            creditsScroll = lines.length - 1 - visibleLines + 2;
          }
        }
        if (selectedIndex < 3)
        {
          selectedIndex++;
          creditsScroll = 0;
        }
        return;
      }
      case 11:
        if (matchCode(key))
        {
          // The default score is written before the bound check, and itemTotal then counts only
          // the unlocked levels.
          itemCounts[unlockedCount] = levelCoinTotals[unlockedCount];
          if (unlockedCount < levelNames.length)
          {
            unlockedCount++;
          }
          itemTotal = 0;
          for (int level = 0; level < unlockedCount; level++)
          {
            itemTotal += itemCounts[level];
          }
        }
        switch (instance.getKeyAction(key))
        {
          case Canvas.UP:
            menuKeyHeld = true;
            menuKeyAction = 1;
            keyRepeatTimer = 8;
            keyRepeatCount = 0;
            break;
          case Canvas.LEFT:
            // Jumps to 8 below the next multiple of 100: 150 becomes 150 - 50 + 100 - 8 = 192.
            // Left and right both move forward.
            scrollTargetY = scrollTargetY - scrollTargetY % 100 + 100 - 8;
            return;
          case Canvas.RIGHT:
            scrollTargetY = scrollTargetY - scrollTargetY % 100 + 100 - 8;
            return;
          case Canvas.DOWN:
            menuKeyHeld = true;
            menuKeyAction = 6;
            keyRepeatTimer = 8;
            keyRepeatCount = 0;
            break;
          default:
            break;
        }
        updateRecordsScroll();
        if (key == 1000)
        {
          startTransition(4);
          return;
        }
        break;
      case 12:
        if (creditsRolling)
        {
          // While the credits roll, every key sets their scroll speed to 10000; the release sets 2000.
          creditsRollSpeed = 10000;
        }
        if (demoMode)
        {
          if (hasBuyLink)
          {
            // In the demo with a link, fire or the right soft key opens buyUrl, and the left soft
            // key leaves without it.
            if (key != 1001 && instance.getKeyAction(key) != Canvas.FIRE)
            {
              if (key != 1000)
              {
                return;
              }
              changeScene(69);
              return;
            }
            CGame.platformUrl = buyUrl;
            changeScene(69);
            return;
          }
          if (key != 1001 && instance.getKeyAction(key) != Canvas.FIRE)
          {
            break;
          }
          changeScene(69);
          return;
        }
        if (key != 1000 && key != 1001 && instance.getKeyAction(key) != Canvas.FIRE)
        {
          return;
        }
        if (currentLevel2 == levelNames.length)
        {
          // On the final level the first key only marks the game completed. Leaving then waits for
          // creditsRollDone (the credits have rolled).
          if (!creditsRolling)
          {
            creditsRolling = true;
            return;
          }
          if (creditsRollDone)
          {
            changeScene(2);
            return;
          }
          break;
        }
        changeScene(2);
        return;
      case 13:
        switch (instance.getKeyAction(key))
        {
          case Canvas.UP:
            selectedIndex = (selectedIndex - 1 + 2) % 2;
            return;
          case Canvas.DOWN:
            selectedIndex = (selectedIndex + 1) % 2;
            return;
          default:
            if (key != 1000 && key != 1001 && instance.getKeyAction(key) != Canvas.FIRE)
            {
              break;
            }
            // Cursor 0 turns sound on; the back soft key confirms too.
            if (selectedIndex == 0)
            {
              musicSetting = 1;
            }
            else
            {
              musicSetting = 0;
            }
            startTransition(2);
            return;
        }
        break;
      case 18:
      {
        // offeredLanguageCount must be above 0 or the modulo throws ArithmeticException. It also cannot
        // exceed 5, the size of offeredLanguages.
        int itemCount = offeredLanguageCount;
        switch (instance.getKeyAction(key))
        {
          case Canvas.UP:
            selectedIndex = (selectedIndex - 1 + itemCount) % itemCount;
            return;
          case Canvas.DOWN:
            selectedIndex = (selectedIndex + 1) % itemCount;
            return;
          default:
            if (key != 1000 && key != 1001 && instance.getKeyAction(key) != Canvas.FIRE)
            {
              break;
            }
            currentLanguage = (byte) offeredLanguages[selectedIndex];
            CGame.saveData();
            loadTexts(currentLanguage);
            if (tiltControl == 1 && !GameConfig.noSensor)
            {
              startTransition(19);
              return;
            }
            startTransition(13);
            return;
        }
        break;
      }
      case 19:
        // Any key in the layout states 19, 23 and 24 reloads the layout, resets the offsets and
        // moves on.
        computeAngles();
        neutralAngleY = tiltAngleY;
        neutralAngleX = tiltAngleX;
        startTransition(13);
        return;
      case 20:
        if (closingStep == -1)
        {
          switch (instance.getKeyAction(key))
          {
            case Canvas.UP:
              selectedIndex = (selectedIndex - 1 + 2) % 2;
              return;
            case Canvas.DOWN:
              selectedIndex = (selectedIndex + 1) % 2;
              return;
            default:
              break;
          }
        }
        if (key != 1001 && instance.getKeyAction(key) != Canvas.FIRE)
        {
          break;
        }
        // Cursor 0 confirms leaving.
        if (selectedIndex == 0)
        {
          changeScene(69);
          return;
        }
        startTransition(2);
        return;
      case 21:
        switch (instance.getKeyAction(key))
        {
          case Canvas.UP:
          case Canvas.LEFT:
            selectedIndex = (selectedIndex - 1 + 2) % 2;
            return;
          case Canvas.RIGHT:
          case Canvas.DOWN:
            selectedIndex = (selectedIndex + 1) % 2;
            return;
          default:
            if (key != 1001 && instance.getKeyAction(key) != Canvas.FIRE)
            {
              break;
            }
            if (selectedIndex == 0)
            {
              changeScene(2);
              return;
            }
            CGame.currentScene = 6;
            selectedIndex = 0;
            return;
        }
        break;
      case 22:
        switch (instance.getKeyAction(key))
        {
          case Canvas.UP:
          case Canvas.LEFT:
            selectedIndex = (selectedIndex - 1 + 2) % 2;
            return;
          case Canvas.RIGHT:
          case Canvas.DOWN:
            selectedIndex = (selectedIndex + 1) % 2;
            return;
          default:
            if (key != 1001 && instance.getKeyAction(key) != Canvas.FIRE)
            {
              break;
            }
            if (selectedIndex == 0)
            {
              changeScene(69);
              return;
            }
            CGame.currentScene = 6;
            selectedIndex = 0;
            return;
        }
        break;
      case 23:
        computeAngles();
        neutralAngleY = tiltAngleY;
        neutralAngleX = tiltAngleX;
        startTransition(8);
        CGame.saveData();
        return;
      case 24:
        computeAngles();
        neutralAngleY = tiltAngleY;
        neutralAngleX = tiltAngleX;
        startTransition(6);
        CGame.saveData();
        return;
      case 28:
        if (closingStep == -1)
        {
          switch (instance.getKeyAction(key))
          {
            case Canvas.UP:
              selectedIndex = (selectedIndex - 1 + 2) % 2;
              return;
            case Canvas.DOWN:
              selectedIndex = (selectedIndex + 1) % 2;
              return;
            default:
              break;
          }
        }
        if (key == 1001 || instance.getKeyAction(key) == Canvas.FIRE)
        {
          if (selectedIndex == 0)
          {
            CGame.platformUrl = buyUrl;
            changeScene(69);
            return;
          }
          // No return here; the back-key check below is still reached, and it also goes to state
          // 2.
          startTransition(2);
        }
        if (key == 1000)
        {
          startTransition(2);
          return;
        }
        break;
      default:
        break;
    }
  }


  public static final void handleKey(int key)
  {
    if (CGame.currentScene == 3)
    {
      onKeyPressed(key);
      return;
    }
    handleMenuKey(key);
  }


  // Key codes of the cheat sequence: '1', '6', '3', '4'
  public static final int replayKeyCode(int index)
  {
    if (index == 0)
    {
      return 49;
    }
    if (index == 1)
    {
      return 54;
    }
    if (index == 2)
    {
      return 51;
    }
    if (index == 3)
    {
      return 52;
    }
    // -1 matches no key code, so indexes past 3 never match.
    return -1;
  }


  public static final void processKey(int key, int type)
  {
    // Holding the canvas lock keeps menu and game state from changing under other code that locks
    // the canvas.
    synchronized (instance)
    {
      if (type == 0)
      {
        handleKey(key);
      }
      else if (type == 1)
      {
        resetInput(key);
      }
      else if (type == 2)
      {
        // Type 2 runs both handlers, so the press and the held-key handling each happen once.
        handleKey(key);
        resetInput(key);
      }
    }
  }


  public final void keyPressed(int keyCode)
  {
    // While inputLocked, a key only resumes the game and is not passed on.
    if (inputLocked)
    {
      resumeFromSuspend();
      return;
    }
    if (CGame.currentScene == 0)
    {
      return;
    }
    int mapped = GameConfig.mapKey(instance, keyCode);
    keyState = 0;
    lastKey = mapped;
  }


  public final void keyReleased(int keyCode)
  {
    if (CGame.currentScene == 0)
    {
      return;
    }
    int mapped = GameConfig.mapKey(instance, keyCode);
    // A release that finds keyState still 0 from its press becomes 2, otherwise 1. These values
    // are the types processKey accepts.
    if (keyState == 0)
    {
      keyState = 2;
    }
    else
    {
      keyState = 1;
    }
    lastKey = mapped;
  }


  // Redraws the map tiles that lie in front of the given object; returns whether any tile covers it.
  public static final boolean drawOccludingTiles(Graphics graphics, int index)
  {
    boolean drawn = false;
    int startCol;
    int startRow;
    int endCol;
    int endRow;
    int x;
    int y;
    short z;
    if (drawKind[index] != 0 && drawKind[index] != 14)
    {
      short left = drawScreenX[index];
      short top = drawScreenY[index];
      startCol = left / 25;
      startRow = top / 15;
      // Width - 1 keeps an object that ends on a tile boundary out of the next column: left 0,
      // width 25 gives endCol 24 / 25 = 0.
      endCol = (left + (drawWidth[index] - 1)) / 25;
      endRow = (top + (drawHeight[index] - 1)) / 15;
      if (startCol < 0)
      {
        startCol = 0;
      }
      if (startRow < 0)
      {
        startRow = 0;
      }
      if (endCol > tileMapColumns - 1)
      {
        endCol = tileMapColumns - 1;
      }
      if (endRow > tileMapRows - 1)
      {
        endRow = tileMapRows - 1;
      }
      x = spriteX[index];
      y = spriteY[index];
      z = spriteZ[index];
    }
    else
    {
      short left = drawScreenX[index];
      short top = drawScreenY[index];
      // At viewScale 100 or more the scanned area grows by 8 pixels on each side.
      int margin = 0;
      if (viewScale >= 100)
      {
        margin = 8;
      }
      startCol = (left - margin) / 25;
      startRow = top / 15;
      // Shallow objects scan one pixel further right and down, which can take in one more column
      // or row.
      if (spriteSizeZ[index] < 30)
      {
        endCol = (left + (drawWidth[index] + 2 * margin)) / 25;
        endRow = (top + drawHeight[index]) / 15;
      }
      else
      {
        endCol = (left + (drawWidth[index] - 1) + 2 * margin) / 25;
        endRow = (top + (drawHeight[index] - 1)) / 15;
      }
      if (startCol < 0)
      {
        startCol = 0;
      }
      if (startRow < 0)
      {
        startRow = 0;
      }
      if (endCol > tileMapColumns - 1)
      {
        endCol = tileMapColumns - 1;
      }
      if (endRow > tileMapRows - 1)
      {
        endRow = tileMapRows - 1;
      }
      x = spriteX[index];
      y = spriteY[index];
      z = spriteZ[index];
    }
    for (int col = startCol; col <= endCol; col++)
    {
      for (int row = startRow; row <= endRow; row++)
      {
        int chunk = col / blockSize + row / blockSize * blockColumns;
        // One bit per chunk tells whether the chunk holds tiles
        if ((blockPresentBits[chunk / 8] >> 8 - (chunk % 8 + 1) & 1) == 1)
        {
          // Each 8x8 world (1 byte) mask bit maps to one chunk, most significant bit first: chunk
          // 10 is byte 1, shifted right by 8 - 3 = 5.
          int cell = col % blockSize + row % blockSize * blockSize;
          int hits = 0;
          boolean firstHit = false;
          boolean secondHit = false;
          // The high nibble is the first layer height and the low nibble the second, in steps of
          // 30 world units: 0x32 gives 90 and 60.
          int firstHeight = (blockTileLayers[chunk][cell] >> 4 & 0xf) * 30;
          int secondHeight = (blockTileLayers[chunk][cell] & 0xf) * 30;
          if (firstHeight > z)
          {
            // tileBoundX and tileBoundY hold two entries per cell, at cell * 2 for the first layer
            // and cell * 2 + 1 for the second.
            int limitX = (tileBoundX[chunk][cell * 2] + 1) * 30;
            if (y < (tileBoundY[chunk][cell * 2] + 1) * 30 && x < limitX)
            {
              hits = 1;
            }
          }
          if (hits > 0)
          {
            // firstHit is taken before the second check because hits = 4 below overwrites the
            // value 1.
            firstHit = true;
          }
          if (secondHeight > z)
          {
            int limitX = (tileBoundX[chunk][cell * 2 + 1] + 1) * 30;
            if (y < (tileBoundY[chunk][cell * 2 + 1] + 1) * 30 && x < limitX)
            {
              hits = 4;
            }
          }
          if (hits >= 4)
          {
            secondHit = true;
          }
          if (hits > 0)
          {
            drawn = true;
            byte tile = blockTileIds[chunk][cell];
            byte firstEdge = firstLayerEdgePieces[tile];
            byte secondEdge = secondLayerEdgePieces[tile];
            // Covered by both layers draws the whole tile from a sheet 7 tiles wide. Otherwise
            // only that layer's edge piece is drawn, from a sheet 4 pieces wide. An edge index of
            // -1 means nothing is drawn.
            if (firstHit && secondHit)
            {
              int srcCol = tile % 7;
              int srcRow = tile / 7;
              graphics.drawRegion(tilesetImages[activeTileset], srcCol * 25, srcRow * 15, 25, 15, Sprite.TRANS_NONE, col * 25 - cameraPosX, row * 15 - cameraPosY,
                  Graphics.TOP | Graphics.LEFT);
            }
            else if (firstHit && firstEdge != -1)
            {
              int srcCol = firstEdge % 4;
              int srcRow = firstEdge / 4;
              graphics.drawRegion(tilesetMasks[activeTileset], srcCol * 25, srcRow * 15, 25, 15, Sprite.TRANS_NONE, col * 25 - cameraPosX, row * 15 - cameraPosY,
                  Graphics.TOP | Graphics.LEFT);
            }
            else if (secondHit && secondEdge != -1)
            {
              int srcCol = secondEdge % 4;
              int srcRow = secondEdge / 4;
              graphics.drawRegion(tilesetMasks[activeTileset], srcCol * 25, srcRow * 15, 25, 15, Sprite.TRANS_NONE, col * 25 - cameraPosX, row * 15 - cameraPosY,
                  Graphics.TOP | Graphics.LEFT);
            }
          }
        }
      }
    }
    return drawn;
  }


  // Returns 1 if a tile in the left column and 2 if a tile in the right column rises above the given point.
  public static final int getTileOverlap(int px, int py, int tileX, int tileY, int height)
  {
    int baseCol = px / 25;
    int baseRow = py / 15;
    int mask = 0;
    for (int col = baseCol; col <= baseCol + 1; col++)
    {
      for (int row = baseRow; row <= baseRow + 1; row++)
      {
        int chunk = col / blockSize + row / blockSize * blockColumns;
        if ((blockPresentBits[chunk / 8] >> 8 - (chunk % 8 + 1) & 1) == 1)
        {
          int cell = col % blockSize + row % blockSize * blockSize;
          int firstHeight = blockTileLayers[chunk][cell] >> 4 & 0xf;
          int secondHeight = blockTileLayers[chunk][cell] & 0xf;
          // The first layer is only tested in the lower row and the second only in the upper row.
          // Heights and limits here are in whole tiles, not multiples of 30.
          if (row == baseRow + 1 && firstHeight > height)
          {
            int limitX = tileBoundX[chunk][cell * 2] + 1;
            if (tileY < tileBoundY[chunk][cell * 2] + 1 && tileX < limitX)
            {
              if (col == baseCol)
              {
                mask |= 1;
              }
              else
              {
                mask |= 2;
              }
            }
          }
          if (row == baseRow && secondHeight > height)
          {
            int limitX = tileBoundX[chunk][cell * 2 + 1] + 1;
            if (tileY < tileBoundY[chunk][cell * 2 + 1] + 1 && tileX < limitX)
            {
              if (col == baseCol)
              {
                mask |= 1;
              }
              else
              {
                mask |= 2;
              }
            }
          }
        }
      }
    }
    // Both bits can be set, giving 3; 0 means no tile covers the point.
    return mask;
  }


   public static final void drawEntity(Graphics graphics, int index, int clipMode) {
      if (replayPlaying) {
         return;
      }

      // clipMode 3 draws nothing. 0 draws the whole image. Bits 1 and 2 each clip to a 25x30 half.
      if (clipMode != 3) {
         // bit 1 shows the right half of the sprite, bit 2 the left half
         if ((clipMode & 1) > 0) {
            graphics.setClip(clipX[index] - cameraPosX + 25, clipY[index] - cameraPosY, 25, 30);
         } else if ((clipMode & 2) > 0) {
            graphics.setClip(clipX[index] - cameraPosX, clipY[index] - cameraPosY, 25, 30);
         }

         graphics.drawImage(spriteSheets[1][effectX[index]], drawScreenX[index] - cameraPosX, drawScreenY[index] - cameraPosY, Graphics.TOP | Graphics.LEFT);
         // The clip is reset to the full screen so later drawing is not cut off.
         graphics.setClip(0, 0, screenWidth, screenHeight);
      }
   }


   public static final void updatePalette() {
      int[] palette;
      // activeTileset 0 and 1 (and -1) use the secondary palette; higher values use the primary
      // one.
      if (activeTileset <= 1) {
         palette = paletteSecondary;
      } else {
         palette = palettePrimary;
      }

      if (levelExitReached) {
         int colorIndex = frameCounter % palette.length;

         for(int band = 0; band < bandColors.length; band++) {
            int brightness;
            if (band < 11) {
               // In blink mode every band uses the same palette entry. Band 0 gets +100, band 10
               // gets +9, band 12 gets -14 and band 16 gets -70. Even frames add 50 more.
               brightness = (10 - band + 1) * 100 / 11;
            } else if (band > 11) {
               brightness = -70 * (band - 11) / 5;
            } else {
               brightness = 0;
            }

            if (frameCounter % 2 == 0) {
               brightness += 50;
            }

            int red = palette[colorIndex] >> 16 & 0xFF;
            if ((red += brightness) > 255) {
               red = 255;
            } else if (red < 0) {
               red = 0;
            }

            int green = palette[colorIndex] >> 8 & 0xFF;
            if ((green += brightness) > 255) {
               green = 255;
            } else if (green < 0) {
               green = 0;
            }

            int blue = palette[colorIndex] & 0xFF;
            if ((blue += brightness) > 255) {
               blue = 255;
            } else if (blue < 0) {
               blue = 0;
            }

            bandColors[band] = red << 16 | green << 8 | blue;
         }
      } else {
         byte fadeSpan = 22;
         int speed = 22 - actorTimer[0];
         if (speed < 0) {
            speed = 0;
         }

         // cycleTime is a 20.12 fixed-point position in the palette
         speed = (speed << 12) / fadeSpan + 256;
         cycleTime += speed;
         int peakBand = 11;
         int peakBoost = 100;
         int falloff = 14;
         int alertBoost = 60;
         if (activeTileset == 0) {
            peakBand = 9;
            peakBoost = 50;
            falloff = 10;
            alertBoost = 60;
         } else if (activeTileset == 1) {
            peakBand = 8;
            peakBoost = 50;
            falloff = 10;
            alertBoost = 60;
         } else if (activeTileset == 2) {
            peakBand = 11;
            peakBoost = 100;
            falloff = 12;
            alertBoost = 50;
         } else if (activeTileset == 3) {
            peakBand = 10;
            peakBoost = 90;
            falloff = 10;
            alertBoost = 45;
         }

         for(int band = 0; band < bandColors.length; band++) {
            // The integer part of cycleTime picks this entry and the next one, both wrapped to the
            // palette length. The low 12 bits below blend between them, so phase 2048 lands
            // halfway.
            int nextIndex = cycleTime >> 12;
            int baseIndex = nextIndex % palette.length;
            nextIndex %= palette.length;
            nextIndex = (nextIndex + 1) % palette.length;
            int brightness;
            if (band < peakBand) {
               // Bands before peakBand are brightened linearly, from peakBoost at band 0 down to 0
               // at the peak. Bands after it darken by falloff per band. With the defaults, band 0
               // gets +100, band 10 gets +9 and band 13 gets -28.
               brightness = (peakBand - band) * peakBoost / peakBand;
            } else if (band > peakBand) {
               brightness = -falloff * (band - peakBand);
            } else {
               brightness = 0;
            }

            boolean flash = false;
            // The alert flash fires every 2nd frame above 50, every 3rd frame from 26 to 50, and
            // every 5th frame at 25 or below.
            if (alertLevel > 0) {
               if (alertLevel > 50 && frameCounter % 2 == 0) {
                  flash = true;
               } else if (alertLevel > 25 && alertLevel <= 50 && frameCounter % 3 == 0) {
                  flash = true;
               } else if (alertLevel <= 25 && frameCounter % 5 == 0) {
                  flash = true;
               }

               if (flash) {
                  brightness += alertBoost;
               }
            }

            int phase = cycleTime % 4096;
            int red = palette[baseIndex] >> 16 & 0xFF;
            red += ((palette[nextIndex] >> 16 & 0xFF) - red) * phase / 4096 + brightness;
            if (red > 255) {
               red = 255;
            } else if (red < 0) {
               red = 0;
            }

            int green = palette[baseIndex] >> 8 & 0xFF;
            green += ((palette[nextIndex] >> 8 & 0xFF) - green) * phase / 4096 + brightness;
            if (green > 255) {
               green = 255;
            } else if (green < 0) {
               green = 0;
            }

            int blue = palette[baseIndex] & 0xFF;
            blue += ((palette[nextIndex] & 0xFF) - blue) * phase / 4096 + brightness;
            if (blue > 255) {
               blue = 255;
            } else if (blue < 0) {
               blue = 0;
            }

            bandColors[band] = red << 16 | green << 8 | blue;
         }
      }
   }


   public static final boolean drawEntityShadow(Graphics graphics, int index) {
      short kind = actorKind[1];
      short actorFrame = actorAnimFrame[1];
      short frame = animFrameImages[0][kind][actorFrame];
      short baseX = drawScreenX[index];
      short baseY = drawScreenY[index];
      boolean ripple = false;
      if (CGame.randomInt(10) == 0) {
         ripple = true;
      }

      // A ripple frame happens on a random 1-in-10 chance, or on any frame that is a multiple of
      // 50, 51, 52 or 53.
      if (frameCounter % 50 == 0 || frameCounter % 51 == 0 || frameCounter % 52 == 0 || frameCounter % 53 == 0) {
         ripple = true;
      }

      // Ripples are suppressed while either scale transition is running.
      if (replayStartDelay > 0 || cooldownTimer > 0) {
         ripple = false;
      }

      for(int group = 0; group < colorGroupCounts[0][frame]; group++) {
         int color = blendColor(bandColors[colorIndexes[0][frame][group]], 16777215, frameCounter % 5 * 2);
         graphics.setColor(color);

         for(int line = 0; line < lineCounts[0][frame][group]; line++) {
            int offsetX = 0;
            if (wobble) {
               offsetX = 0;
               offsetX += CGame.sine(actorSpriteOffsetY[1] + 33 + baseY + 0 + frameCounter * 10) * 10 >> 8;
            }

            if (ripple) {
               // The ripple amplitude grows with the line's distance from the bottom of the frame,
               // so the bottom line stays still and the top line sways the most.
               offsetX = CGame.sine(lineY[0][frame][group][line] * 10 + frameCounter * 15) * ((imageHeights[0][frame] - lineY[0][frame][group][line]) * 8 / imageHeights[0][frame]) >> 8;
            }

            int centerShift = 0;
            int scale = 4096;
            if (replayPlaying && replayStartDelay > 0) {
               // The scales are 12-bit fixed point. replayStartDelay 3 gives 1024 (a quarter) and 1
               // gives 3072. cooldownTimer 3 gives 4096 and 1 gives 1365.
               scale = (4 - replayStartDelay << 12) / 4;
            } else if (!replayPlaying && cooldownTimer > 0) {
               scale = (cooldownTimer << 12) / 3;
            }

            int lineScale = scale;
            int width = (imageWidths[0][frame] << 12) / actorShrinkScale[1];
            int scaledWidth = width * lineScale >> 12;
            centerShift -= (scaledWidth - width) / 2;
            // draw only every other line, alternating between frames
            if (frameCounter % 3 == 0) {
               offsetX *= -1;
               if (lineY[0][frame][group][line] % 2 == 0) {
                  continue;
               }
            } else if (frameCounter % 3 == 1 && lineY[0][frame][group][line] % 2 == 1) {
               continue;
            }

            // Coordinates are shifted left 12 bits and divided by actorShrinkScale, so 4096 draws at
            // 1:1. The extra +1 on the width keeps zero-length spans one pixel wide.
            graphics.fillRect(lineStartX[0][frame][group][line] * lineScale / actorShrinkScale[0] - cameraPosX + baseX + offsetX + centerShift, (lineY[0][frame][group][line] << 12) / actorShrinkScale[0] - cameraPosY + baseY + 0, ((lineEndX[0][frame][group][line] - lineStartX[0][frame][group][line] + 1) * lineScale >> 12) + 1, 1);
         }
      }

      return false;
   }


   public static final void fillColorRect(Graphics graphics, int x, int y, int width, int height, int color) {
      graphics.setColor(color);
      graphics.fillRect(x, y, width, height);
   }


   public static final boolean drawPlayer(Graphics graphics, int index) {
      short kind = actorKind[0];
      short actorFrame = actorAnimFrame[0];
      short frame = animFrameImages[0][kind][actorFrame];
      short baseX = drawScreenX[index];
      short baseY = drawScreenY[index];
      updatePalette();
      boolean cleared = false;
      // fadeFrames is decremented on every call, so the white fill and the true return happen only
      // on the call where it is exactly 0.
      if (fadeFrames == 0) {
         cleared = true;
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
      }

      if (levelExitReached) {
         // heightScale runs from 4096 (1.0) toward 4096 + 81920 (21.0) and wraps back once
         // levelExitTimer * 2867 passes 245760. For example, levelExitTimer 10 gives 13652, about 3.3.
         int heightScale = levelExitTimer * 2867 % 245760 / 3 + 4096;
         // widthScale narrows by 90 per respawn tick. For example, 10 ticks give 3196, about 0.78,
         // and it reaches 0 just past 45 ticks.
         int widthScale = 4096 - levelExitTimer * 90;

         for(int group = 0; group < colorGroupCounts[0][frame]; group++) {
            graphics.setColor(bandColors[colorIndexes[0][frame][group]]);

            for(int line = 0; line < lineCounts[0][frame][group]; line++) {
               int depth = imageHeights[0][frame] - lineY[0][frame][group][line];
               int sway = CGame.sine(lineY[0][frame][group][line] * 5 + frameCounter * 15) * (depth * 30 / imageHeights[0][frame]) * (heightScale / 3) >> 20;
               int width = (imageWidths[0][frame] << 12) / actorShrinkScale[0];
               int scaledWidth = width * widthScale >> 12;
               int centerShift = (scaledWidth - width) / 2;
               int height = (imageHeights[0][frame] << 12) / actorShrinkScale[0];
               int scaledHeight = height * heightScale >> 12;
               graphics.fillRect(lineStartX[0][frame][group][line] * widthScale / actorShrinkScale[0] - cameraPosX + baseX + sway - centerShift, lineY[0][frame][group][line] * heightScale / actorShrinkScale[0] - cameraPosY + baseY + 0 - scaledHeight + imageHeights[0][frame] / actorShrinkDivisor[0] - (heightScale >> 12), ((lineEndX[0][frame][group][line] - lineStartX[0][frame][group][line] + 1) * widthScale >> 12) + 1, (heightScale >> 12) + 1);
            }
         }
      } else {
         int originX = baseX + -cameraPosX;
         int originY = baseY + -cameraPosY;
         boolean shake = false;
         int shakeX = 0;
         // The shake runs only in the first 8 frames of each 36-frame cycle, and only once
         // musicSetting is 1 and idleTicks is past 100.
         if (musicSetting == 1 && idleTicks > 100 && frameCounter % 36 >= 0 && frameCounter % 36 < 8) {
            shake = true;
         }

         for(int group = 0; group < colorGroupCounts[0][frame]; group++) {
            graphics.setColor(bandColors[colorIndexes[0][frame][group]]);

            for(int line = 0; line < lineCounts[0][frame][group]; line++) {
               if (shake) {
                  // Strength drops from 8 to 1 across the shake window and is scaled down toward
                  // the bottom line of the frame.
                  int strength = 8 - frameCounter % 36;
                  int amplitude = (imageHeights[0][frame] - lineY[0][frame][group][line]) * strength / imageHeights[0][frame];
                  shakeX = CGame.sine(lineY[0][frame][group][line] * 10 + frameCounter * 20) * amplitude >> 8;
               }

               graphics.fillRect(shakeX + (lineStartX[0][frame][group][line] << 12) / actorShrinkScale[0] + originX, (lineY[0][frame][group][line] << 12) / actorShrinkScale[0] + originY, (lineEndX[0][frame][group][line] << 12) / actorShrinkScale[0] - (lineStartX[0][frame][group][line] << 12) / actorShrinkScale[0] + 1, 1);
            }
         }
      }

      --fadeFrames;
      return cleared;
   }


   public static final void drawBitmapText(Graphics graphics, int glyph, int x, int y, int scale, int color) {
      // each glyph is a list of rectangles (x, y, w, h); first pass draws the drop shadow
      graphics.setColor(6316128);

      // A glyph's length must be a multiple of 4; any leftover entries are ignored. The shadow is
      // drawn 2 px down and right, in gray, before the colored pass.
      for(int rect = 0; rect < bitmapGlyphRects[glyph].length / 4; rect++) {
         graphics.fillRect(x + bitmapGlyphRects[glyph][rect * 4] * scale + 2, y + bitmapGlyphRects[glyph][rect * 4 + 1] * scale + 2, scale * bitmapGlyphRects[glyph][rect * 4 + 2], scale * bitmapGlyphRects[glyph][rect * 4 + 3]);
      }

      graphics.setColor(color);

      for(int rect = 0; rect < bitmapGlyphRects[glyph].length / 4; rect++) {
         graphics.fillRect(x + bitmapGlyphRects[glyph][rect * 4] * scale, y + bitmapGlyphRects[glyph][rect * 4 + 1] * scale, scale * bitmapGlyphRects[glyph][rect * 4 + 2], scale * bitmapGlyphRects[glyph][rect * 4 + 3]);
      }
   }


   public static final void drawScore(Graphics graphics) {
      if (comboActive) {
         short anchorX = drawScreenX[spriteCount - 1];
         short anchorY = drawScreenY[spriteCount - 1];
         // comboPoints counts in units of 22 per whole point, and fraction is the remainder as a
         // percentage. For example, 57 shows as 2 and 59.
         int fraction = 100 * (comboPoints % 22) / 22;
         int offsetX = 0;
         if (actorShrinkDivisor[0] == 1) {
            if (comboKind == 0) {
               offsetX = 22;
            } else {
               offsetX = -70;
            }
         } else if (comboKind == 0) {
            offsetX = 44;
         } else {
            offsetX = -46;
         }

         int digitScale = 4;
         // Past 10 points, the digits swell to scale 7 and then 6 on the first two steps of each
         // whole point, then settle back to 4.
         if (comboPoints > 10) {
            if (comboPoints % 22 <= 1) {
               digitScale = 7;
            } else if (comboPoints % 22 <= 2) {
               digitScale = 6;
            }
         }

         // frameCounter % 1 is always 0, so comboTimer rises by one per call up to 30. This lifts
         // the text up to 30 px.
         if (frameCounter % 1 == 0 && comboTimer < 30) {
            ++comboTimer;
         }

         int whole = comboPoints / 22;
         int color = paletteSecondary[frameCounter % paletteSecondary.length];
         // The text turns white exactly on a whole point.
         if (comboPoints % 22 == 0) {
            color = 16777215;
         }

         drawBitmapText(graphics, whole % 10, anchorX - cameraPosX - offsetX - 2 - digitScale * 3, anchorY - cameraPosY - comboTimer + 20 - digitScale * 5 - -10, digitScale, color);
         if (whole >= 10) {
            drawBitmapText(graphics, whole / 10 % 10, anchorX - cameraPosX - offsetX - 2 - digitScale * 3 - digitScale * 3 - 2, anchorY - cameraPosY - comboTimer + 20 - digitScale * 5 - -10, digitScale, color);
         }

         if (whole >= 100) {
            drawBitmapText(graphics, whole / 100, anchorX - cameraPosX - offsetX - 2 - digitScale * 3 - (digitScale * 3 + 2) * 2, anchorY - cameraPosY - comboTimer + 20 - digitScale * 5 - -10, digitScale, color);
         }

         // glyph 10 is the separator between the whole and fractional part
         drawBitmapText(graphics, 10, anchorX - cameraPosX - offsetX + 0, anchorY - cameraPosY - comboTimer - -10, 1, color);
         // Fractions below 10 get a leading zero glyph so two digits always show.
         if (fraction < 10) {
            drawBitmapText(graphics, 0, anchorX - cameraPosX - offsetX + 5, anchorY - cameraPosY - comboTimer - -10 + 1, 3, color);
            drawBitmapText(graphics, fraction, anchorX - cameraPosX - offsetX + 16, anchorY - cameraPosY - comboTimer - -10 + 1, 3, color);
         } else {
            drawBitmapText(graphics, fraction / 10, anchorX - cameraPosX - offsetX + 5, anchorY - cameraPosY - comboTimer - -10 + 1, 3, color);
            drawBitmapText(graphics, fraction % 10, anchorX - cameraPosX - offsetX + 16, anchorY - cameraPosY - comboTimer - -10 + 1, 3, color);
         }
      }
   }


   public static final void drawEntityState(Graphics graphics, int index) {
      graphics.drawImage(spriteSheets[drawSheetId[index]][drawImageIndex[index]], drawScreenX[index] - cameraPosX, drawScreenY[index] - cameraPosY, Graphics.TOP | Graphics.LEFT);
      short slot = effectX[index];
      // state 0: not yet decided, 1: still drawing, 2: finished
      if (drawKind[index] == 1) {
         if (boxOcclusion[slot] == 0) {
            if (drawOccludingTiles(screenGraphics, index)) {
               boxOcclusion[slot] = 1;
            } else {
               boxOcclusion[slot] = 2;
            }
         } else if (boxOcclusion[slot] == 1) {
            drawOccludingTiles(screenGraphics, index);
         }
      } else if (drawKind[index] == 10) {
         // When switchPlacement is 1, this object's state is taken from the linked slot before it is
         // tested.
         if (switchPlacement[slot] == 1) {
            switchOcclusion[slot] = boxOcclusion[switchBoxIndex[slot]];
         }

         if (switchOcclusion[slot] == 0) {
            if (drawOccludingTiles(screenGraphics, index)) {
               switchOcclusion[slot] = 1;
            } else {
               switchOcclusion[slot] = 2;
            }
         } else if (switchOcclusion[slot] == 1) {
            drawOccludingTiles(screenGraphics, index);
         }
      } else if (drawKind[index] == 8) {
         if (pickupOcclusion[slot] == 0) {
            if (drawOccludingTiles(screenGraphics, index)) {
               pickupOcclusion[slot] = 1;
            } else {
               pickupOcclusion[slot] = 2;
            }
         } else if (pickupOcclusion[slot] == 1) {
            drawOccludingTiles(screenGraphics, index);
         }
      } else if (drawKind[index] != 3) {
         drawOccludingTiles(screenGraphics, index);
      }
   }


   public static final void drawScene(Graphics pixelBuffer) {
      drawBackground(pixelBuffer);
      drawParticles(screenGraphics);
      drawPlatforms(screenGraphics);
   }


   public static final void drawBackground(Graphics graphics) {
      updateTileWindow();

      // the back buffer wraps around, so it is drawn in four pieces
      int startCol;
      // Java's % keeps the sign of the dividend, so the loop lifts the start column into
      // 0..backCols-1. For example, backOffsetX = -3 with backCols = 30 gives 27.
      for(startCol = backOffsetX % backCols; startCol < 0; startCol += backCols) {
      }

      int restCols = backCols - startCol;

      int startRow;
      for(startRow = backOffsetY % backRows; startRow < 0; startRow += backRows) {
      }

      int restRows = backRows - startRow;
      // Tiles are 25 px wide and 15 px high in the back buffer and in the tile sheet.
      int splitX = startCol * 25;
      int rightWidth = restCols * 25;
      int splitY = startRow * 15;
      int bottomHeight = restRows * 15;
      int screenX = backOffsetX * 25 - cameraPosX;
      int screenY = backOffsetY * 15 - cameraPosY;
      graphics.drawRegion(backBuffer, splitX, splitY, rightWidth, bottomHeight, Sprite.TRANS_NONE, screenX, screenY, Graphics.TOP | Graphics.LEFT);
      graphics.drawRegion(backBuffer, 0, splitY, splitX, bottomHeight, Sprite.TRANS_NONE, screenX + rightWidth, screenY, Graphics.TOP | Graphics.LEFT);
      graphics.drawRegion(backBuffer, splitX, 0, rightWidth, splitY, Sprite.TRANS_NONE, screenX, screenY + bottomHeight, Graphics.TOP | Graphics.LEFT);
      graphics.drawRegion(backBuffer, 0, 0, splitX, splitY, Sprite.TRANS_NONE, screenX + rightWidth, screenY + bottomHeight, Graphics.TOP | Graphics.LEFT);
   }


   public static final void updateTileWindow() {
      int targetCol;
      if (cameraPosX >= 0) {
         targetCol = cameraPosX / 25;
      } else {
         // Integer division rounds toward zero, so a negative camera position is shifted first to
         // get floor division. For example, cameraPosX = -1 gives (-25)/25 = -1, while -1/25 would
         // give 0.
         targetCol = (cameraPosX - 25 + 1) / 25;
      }

      int targetRow;
      if (cameraPosY >= 0) {
         targetRow = cameraPosY / 15;
      } else {
         targetRow = (cameraPosY - 15 + 1) / 15;
      }

      // When the camera jumps by more than a whole buffer, the offset skips ahead so the loops
      // below redraw at most one buffer's worth of columns instead of every column in between.
      if (Math.abs(targetCol - backOffsetX) > backCols) {
         backOffsetX = targetCol - backCols;
      }

      if (Math.abs(targetRow - backOffsetY) > backRows) {
         backOffsetY = targetRow - backRows;
      }

      // Each slot being reused is blacked out first, so tiles that are not drawn (value 2 or less,
      // or an empty block) show black rather than the pixels of the column that used to be there.
      backGraphics.setColor(0);
      int slot;
      int wrapped;
      int pixel;
      if (backOffsetX < targetCol) {
         while(backOffsetX < targetCol) {
            slot = backOffsetX + backShiftX;
            wrapped = slot % backCols;
            pixel = wrapped * 25;
            backGraphics.fillRect(pixel, 0, 25, backHeight);
            // When moving right, the column entering at the far edge is backOffsetX + backCols;
            // when moving left (below), it is the new backOffsetX itself.
            slot = backOffsetX + backCols;
            if (slot >= 0) {
               drawTileRegion(slot, backOffsetY, 1, backRows, slot, backOffsetY);
            }

            ++backOffsetX;
         }
      } else {
         while(backOffsetX > targetCol) {
            --backOffsetX;
            slot = backOffsetX + backShiftX;
            wrapped = slot % backCols;
            pixel = wrapped * 25;
            backGraphics.fillRect(pixel, 0, 25, backHeight);
            if (backOffsetX >= 0) {
               drawTileRegion(backOffsetX, backOffsetY, 1, backRows, backOffsetX, backOffsetY);
            }
         }
      }

      if (backOffsetY < targetRow) {
         while(backOffsetY < targetRow) {
            slot = backOffsetY + backShiftY;
            wrapped = slot % backRows;
            pixel = wrapped * 15;
            backGraphics.fillRect(0, pixel, backWidth, 15);
            slot = backOffsetY + backRows;
            if (slot >= 0) {
               drawTileRegion(backOffsetX, slot, backCols, 1, backOffsetX, slot);
            }

            ++backOffsetY;
         }
      } else {
         while(backOffsetY > targetRow) {
            --backOffsetY;
            slot = backOffsetY + backShiftY;
            wrapped = slot % backRows;
            pixel = wrapped * 15;
            backGraphics.fillRect(0, pixel, backWidth, 15);
            if (backOffsetY >= 0) {
               drawTileRegion(backOffsetX, backOffsetY, backCols, 1, backOffsetX, backOffsetY);
            }
         }
      }

   }


   public static final void drawTileRegion(int startCol, int startRow, int cols, int rows, int bufferCol, int bufferRow) {
      for(int col = startCol; col < startCol + cols && col < tileMapColumns; ++col) {
         if (col >= 0) {
            int slotX = bufferCol + (col - startCol);
            int wrappedX = slotX % backCols;
            int pixelX = wrappedX * 25;

            for(int row = startRow; row < startRow + rows && row < tileMapRows; ++row) {
               if (row >= 0) {
                  // one bit per block tells whether the block holds any tiles
                  int block = col / blockSize + row / blockSize * blockColumns;
                  // The presence bits are packed most significant bit first: block 0 is bit 7 of
                  // byte 0, and block 9 is bit 6 of byte 1.
                  int bitShift = 8 - (block % 8 + 1);
                  int byteIndex = block / 8;
                  int present = blockPresentBits[byteIndex] >> bitShift & 1;
                  if (present == 1) {
                     byte tile = 0;
                     if (blockTileIds[block] != null) {
                        tile = blockTileIds[block][col % blockSize + row % blockSize * blockSize];
                     }

                     // Tile values 0 to 2 are never drawn. Higher values index a sheet seven tiles
                     // wide, so tile 16 is sheet column 2, row 2.
                     if (tile > 2) {
                        int tileCol = tile % 7;
                        int tileRow = tile / 7;
                        int pixelY = bufferRow + (row - startRow);
                        pixelY %= backRows;
                        pixelY *= 15;
                        backGraphics.drawRegion(tilesetImages[activeTileset], tileCol * 25, tileRow * 15, 25, 15, Sprite.TRANS_NONE, pixelX, pixelY, Graphics.TOP | Graphics.LEFT);
                     }
                  }
               }
            }
         }
      }

   }


   public static final void countOverlaps(int index) {
      // -1 marks a key not yet computed; any other value is final for this pass.
      if (depthKeys[index] != -1) {
         return;
      } else {
         // The key is set to 0 before the scan, so a recursive call that comes back to this index
         // sees a value other than -1 and returns instead of recursing forever.
         depthKeys[index] = 0;
         int marginX = 1;
         int marginY = 1;
         if (drawKind[index] == 8 || drawKind[index] == 10 || drawKind[index] == 13) {
            // Wide-area kinds (8, 10 and 13) widen the overlap test by half the gap to 50x30, plus
            // one. For example, a sprite 30 px wide gets marginX = 11. Kind 12 tests exact bounds
            // with no margin.
            marginX = (50 - drawWidth[index]) / 2 + 1;
            if (marginX < 1) {
               marginX = 1;
            }

            marginY = (30 - drawHeight[index]) / 2 + 1;
            if (marginY < 1) {
               marginY = 1;
            }
         } else if (drawKind[index] == 12) {
            marginX = 0;
            marginY = 0;
         }

         // Each pair starts from the index sprite's margins; a wide or exact other sprite sets its
         // own for that pair only.
         int indexMarginX = marginX;
         int indexMarginY = marginY;
         for(int other = 0; other < spriteCount; ++other) {
            boolean behind = false;
            marginX = indexMarginX;
            marginY = indexMarginY;
            if (other != index) {
               if (drawKind[other] == 8 || drawKind[other] == 10 || drawKind[other] == 13) {
                  marginX = (50 - drawWidth[other]) / 2;
                  if (marginX < 1) {
                     marginX = 1;
                  }

                  marginY = (30 - drawHeight[other]) / 2;
                  if (marginY < 1) {
                     marginY = 1;
                  }
               } else if (drawKind[other] == 12) {
                  marginX = 0;
                  marginY = 0;
               }

               if (drawScreenX[other] + drawWidth[other] >= drawScreenX[index] - marginX && drawScreenX[other] <= drawScreenX[index] + drawWidth[index] + marginX && drawScreenY[other] + drawHeight[other] >= drawScreenY[index] - marginY && drawScreenY[other] <= drawScreenY[index] + drawHeight[index] + marginY) {
                  if (spriteZ[index] > spriteZ[other] + spriteSizeZ[other]) {
                     behind = true;
                  } else if ((spriteX[other] + spriteW[other] > spriteX[index] || spriteY[other] >= spriteY[index] + spriteH[index]) && (spriteX[other] >= spriteX[index] + spriteW[index] || spriteY[other] + spriteH[other] > spriteY[index]) || spriteZ[index] + spriteSizeZ[index] <= spriteZ[other]) {
                     if (spriteX[index] + spriteW[index] > spriteX[other] && spriteY[index] + spriteH[index] > spriteY[other] && spriteZ[index] + spriteSizeZ[index] >= spriteZ[other] + spriteSizeZ[other]) {
                        behind = true;
                     }
                  } else {
                     behind = true;
                  }

                  // the depth key counts every sprite that has to be drawn first
                  if (behind) {
                     ++depthKeys[index];
                     if (depthKeys[other] == -1) {
                        countOverlaps(other);
                     }

                     // Adding the other sprite's own key makes the key at least the number of
                     // sprites that must come before it. Sorting by key then gives a back-to-front
                     // draw order.
                     depthKeys[index] += depthKeys[other];
                  }
               }
            }
         }

      }
   }


    /**
     * Lomuto partition. Keys are read through drawOrder, not through ss, so ss must be
     * drawOrder itself. Smaller depth keys end up first and are drawn first, behind the rest.
     */
    public static final int partition(short[] ss, int lo, int hi)
    {
        int i = lo;
        int pivot = depthKeys[drawOrder[lo]];
        for (int j = lo + 1; j <= hi; j++)
        {
                if (depthKeys[drawOrder[j]] < pivot)
                {
                        i++;
                        short s = ss[i];
                        ss[i] = ss[j];
                        ss[j] = s;
                }
        }
        short temp = ss[lo];
        ss[lo] = ss[i];
        ss[i] = temp;
        return i;
    }


    /**
     * Sorts ascending in place. Recursion depth can reach the range length when keys are already
     * in order.
     */
    public static final void quickSort(short[] ss, int lo, int hi)
    {
        if (lo < hi)
        {
                int p = partition(ss, lo, hi);
                quickSort(ss, lo, p - 1);
                quickSort(ss, p + 1, hi);
        }
    }


	public static final void sortDrawOrder()
	{
		// Keys start at -1 before overlaps are counted.
		for (int i = 0; i < spriteCount; i++)
	    	depthKeys[i] = -1;
		
		for (int i = 0; i < spriteCount; i++)
	    	countOverlaps(i);

		// the last tile is always drawn on top
		if (levelExitReached)
			depthKeys[spriteCount - 1] = 999999999;

    	quickSort(drawOrder, 0, spriteCount - 1);
	}

	
	public static final void drawSprites(Graphics g)
	{
		for (int i = 0; i < spriteCount; i++) 
		{
			short index = drawOrder[i];
			
			if (drawKind[index] == 0) 
			{
		    	// A true result ends the whole pass, so later tiles are not drawn this frame.
		    	if (drawPlayer(g, index)) 
		    		return;
		    	drawOccludingTiles(g, index);
			} 
			else if (drawKind[index] == 4) 
		    	drawEntity(g, index, 2);
			else if (drawKind[index] == 5)
		    	drawEntity(g, index, 1);
			else if (drawKind[index] == 6) 
		    	drawEntity(g, index, 0);
			else if (drawKind[index] == 14) 
			{
				if (drawEntityShadow(g, index)) 
					return;
				drawOccludingTiles(g, index);
			}
			else 
		    	drawEntityState(g, index);
		}		
	}

    
	public static final void drawMinimap(Graphics g)
	{
		int pulseX, pulseY;
		pulseX = pulseY = 0;
		
	    // The marker grows by 1 px on frames where counter % 16 is 0 and by 2 px where it is 1,
	    // which makes it pulse.
	    g.setColor(bandColors[frameCounter % bandColors.length]);
	
		if ((frameCounter % 16) == 0) 
		{
		    pulseX = 1;
		    pulseY = 1;
		} 
		else if ((frameCounter % 16) == 1) 
		{
		    pulseX = 2;
		    pulseY = 2;
		}
			
		g.drawRGB(minimapPixels, 0, minimapWidth, 2, 2, minimapWidth, minimapHeight, true);
		
		// Centred on the buffer, which is drawn at (2, 2). With width 40 and size 3, a normal
		// frame gives x 19 and width 4; the largest pulse gives x 17 and width 8.
		g.fillRect(2 + (minimapWidth / 2) - ((markerSize + 1) / 2 + pulseX) - 1, 
				   2 + (minimapHeight / 2) - ((markerSize + 1) / 2 + pulseY) - 1, 
				   markerSize + pulseX * 2 + 1, markerSize + pulseY * 2 + 1);
	
	    // The outline is drawn after the image so it stays on top.
	    g.setColor(gradientColors[frameCounter % gradientColors.length]);
	    
	    g.drawLine(2, 2, 2 + minimapWidth - 1, 2); 
	    g.drawLine(2 + minimapWidth - 1, 2, 2 + minimapWidth - 1, 2 + minimapHeight - 1);
	    g.drawLine(2 + minimapWidth - 1, 2 + minimapHeight - 1, 2, 2 + minimapHeight - 1); 
	    g.drawLine(2, 2 + minimapHeight - 1, 2, 2);
	}

    
	public static final boolean canMove(int x, int y, int w, int h)
	{
		// Collision is only tested when currentScene is 3 or 6; in every other state anything may
		// move.
		if (CGame.currentScene != 3 && CGame.currentScene != 6)
			return true;
			
		// Cells are 25 x 15 px. Only the first and last cell on each axis are tested, so cells in
		// between are not checked.
		int endCol = (x + w) / 25;
		int endRow = (y + h) / 15;
		int startCol = x / 25;
		int startRow = y / 15;
		int colSpan = endCol - startCol;
		int rowSpan = endRow - startRow;
		int lastColStep, lastRowStep;
		lastColStep = lastRowStep = 0;
		
		if (colSpan >= 1) 
			lastColStep = 1;
		if (rowSpan >= 1) 
			lastRowStep = 1;
		
		for (int i = 0; i <= lastColStep; i++)
		    for (int j = 0; j <= lastRowStep; j++) 
		    {
				byte tile = 0;
				if ((startCol + i * colSpan) >= 0 && startCol < mapWidth && (startRow + j * rowSpan) >= 0 && startRow < mapHeight && 
					(startCol + i * colSpan) < mapWidth && (startRow + j * rowSpan) < mapHeight) 
				{
				    // Cells are grouped into blockSize x blockSize blocks. mapWidth and mapHeight
				    // are compared with cell indices, not pixels.
				    int block = ((startCol + i * colSpan) / blockSize) + ((startRow + j * rowSpan) / blockSize) * blockColumns;
				    // one bit per block tells whether the block has collision data
				    if ((blockPresentBits[block / 8] >> (8 - ((block % 8) + 1)) & 1) != 0) 
				    {
						// A block holds blockSize * blockSize bytes, row by row. A null block counts
						// as tile 0, and tiles 0 to 2 do not block.
						if (blockTileIds[block] != null)
						    tile = blockTileIds[block][(startCol + i * colSpan) % blockSize + ((startRow + j * rowSpan) % blockSize) * blockSize];
						else
						    tile = 0;
						    
						if (tile > 2)
						    return false;
				    }
				}
		    }
		    
		return true;
    }

    public static final void respawnParticle(int x, int y, int i)
    {
		particleX[i] = x;
		particleY[i] = y;
	
		int diceRoll = CGame.randomInt(100);
		
		// Of the values 0 to 99, 8 give kind 3, 5 give kind 2, 16 give kind 1 and the remaining 71
		// give kind 0.
		if (diceRoll < 8) 
			particleKind[i] = 3;
		else if (diceRoll < 13) 
			particleKind[i] = 2;
		else if (diceRoll < 29) 
			particleKind[i] = 1;
		else 
			particleKind[i] = 0;
	
		// Phase starts at 0 to 9. Kind 3 moves it back and forth between 0 and 10 to fade palette
		// 6 into palette 7.
		particleFadePhase[i] = CGame.randomInt(10);
		particleFadeStep[i] = 1;
		particleHiddenFrames[i] = 0;
    }

    public static final void drawParticles(Graphics g) 
    {
    	int i;
    	
		// The particle arrays must hold at least 100 entries.
		for (i = 0; i < 100; i++) 
		{
		    // parallax: particles scroll at 819/4096 of the camera speed
		    int screenX = particleX[i] - (cameraPosX * 819 >> 12);
		    int screenY = particleY[i] - (cameraPosY * 819 >> 12);
	
		    // A dot that leaves one edge is placed again at the opposite edge, in the same scaled
		    // space.
		    if (screenX < 0)
		    	respawnParticle((cameraPosX * 819 >> 12) + screenWidth - 1, CGame.randomInt(screenHeight) + (cameraPosY * 819 >> 12), i);
		    else if (screenX >= screenWidth)
		    	respawnParticle((cameraPosX * 819 >> 12), CGame.randomInt(screenHeight) + (cameraPosY * 819 >> 12), i);
		    else if (screenY < 0)
		    	respawnParticle(CGame.randomInt(screenWidth) + (cameraPosX * 819 >> 12), (cameraPosY * 819 >> 12) + screenHeight - 1, i);
		    else if (screenY >= screenHeight)
		    	respawnParticle(CGame.randomInt(screenWidth) + (cameraPosX * 819 >> 12), (cameraPosY * 819 >> 12), i);
	
		    // Dots show only where the world point under them is passable. Hidden dots count up
		    // particleHiddenFrames.
		    if (canMove(screenX + cameraPosX, screenY + cameraPosY, 1, 1)) 
		    {
		    	particleVisible[i] = true;
		    	
				if (particleKind[i] == 0) 
				{
				    if (frameCounter % 2 == 0)
				    	g.setColor(particleColors[0]);
				    else
				    	g.setColor(particleColors[1]);
				} 
				else if (particleKind[i] == 1) 
				{
				    if (frameCounter % 2 == 0)
				    	g.setColor(particleColors[2]);
				    else
				    	g.setColor(particleColors[3]);
				} 
				else if (particleKind[i] == 2) 
				{
				    if (frameCounter % 2 == 0)
				    	g.setColor(particleColors[4]);
				    else
				    	g.setColor(particleColors[5]);
				} 
				else if (particleKind[i] == 3) 
				{
				    g.setColor(blendColor(particleColors[6], particleColors[7], (100 * particleFadePhase[i]) / 10));
				    particleFadePhase[i] += particleFadeStep[i];
		
				    if (particleFadePhase[i] == 10)
				    	particleFadeStep[i] = -1;
				    else if (particleFadePhase[i] == 0)
				    	particleFadeStep[i] = 1;
				}
		
				if (bigDots)
				    g.fillRect(screenX, screenY, 2, 2);
				else
				    g.fillRect(screenX, screenY, 1, 1);
		    } 
		    else 
		    {
		    	particleVisible[i] = false;
		    	particleHiddenFrames[i]++;
		    }
		}
    }

	
    /**
     * Fills slots i to i + 11, so the platform arrays need at least i + 12 entries.
     */
    public static final void initWorm(int x, int y, int i)
    {
		wormPieceX[i] = x;
		wormPieceY[i] = y;
		wormDir[i] = 0;
		wormPieceActive[i] = true;
		wormTimer[i] = 0;
	
		int patternRoll = CGame.randomInt(100);
		int j;
		
		// Pieces lie on a slanted grid: column j % m, row j / m, with x = (col - row) * 4 and y =
		// (col + row) * 3. For m = 4 and j = 5 that gives x + 0, y + 6. Pieces past each pattern's
		// cutoff are switched off. The others are switched off one time in three, and slot i
		// itself always stays on.
		for (j = 1; j < 12; j++) 
		{
		    if (patternRoll < 15) 
		    {
				wormPieceX[i + j] = wormPieceX[i] + (j % 2 - j / 2) * 4;
				wormPieceY[i + j] = wormPieceY[i] + (j % 2 + j / 2) * 3;
				
				if (j >= 4) 
				{
				    wormPieceActive[i + j] = false;
				    continue;
				}
		    } 
		    else if (patternRoll < 28) 
		    {
				wormPieceX[i + j] = wormPieceX[i] + (j % 4 - j / 4) * 4;
				wormPieceY[i + j] = wormPieceY[i] + (j % 4 + j / 4) * 3;
				
				if (j >= 8) 
				{
				    wormPieceActive[i + j] = false;
				    continue;
				}
		    } 
		    else if (patternRoll < 40) 
		    {
				wormPieceX[i + j] = wormPieceX[i] - (j % 4 - j / 4) * 4;
				wormPieceY[i + j] = wormPieceY[i] + (j % 4 + j / 4) * 3;
				
				if (j >= 8) 
				{
				    wormPieceActive[i + j] = false;
				    continue;
				}
		    } 
		    else if (patternRoll < 60) 
		    {
				wormPieceX[i + j] = wormPieceX[i] + (j % 3 - j / 3) * 4;
				wormPieceY[i + j] = wormPieceY[i] + (j % 3 + j / 3) * 3;
				
				if (j >= 9) 
				{
				    wormPieceActive[i + j] = false;
				    continue;
				}
		    } 
		    else if (patternRoll < 65) 
		    {
				wormPieceX[i + j] = wormPieceX[i] + (j % 5 - j / 5) * 4;
				wormPieceY[i + j] = wormPieceY[i] + (j % 5 + j / 5) * 3;
				
				if (j >= 10) 
				{
				    wormPieceActive[i + j] = false;
				    continue;
				}
		    } 
		    else if (patternRoll < 70) 
		    {
				wormPieceX[i + j] = wormPieceX[i] + (j % 6 - j / 6) * 4;
				wormPieceY[i + j] = wormPieceY[i] + (j % 6 + j / 6) * 3;
				
				if (j >= 12) 
				{
				    wormPieceActive[i + j] = false;
				    continue;
				}
		    } 
		    else if (patternRoll < 75) 
		    {
				wormPieceX[i + j] = wormPieceX[i] - (j % 5 - j / 5) * 4;
				wormPieceY[i + j] = wormPieceY[i] + (j % 5 + j / 5) * 3;
				
				if (j >= 10) 
				{
				    wormPieceActive[i + j] = false;
				    continue;
				}
		    } 
		    else if (patternRoll < 80) 
		    {
				wormPieceX[i + j] = wormPieceX[i] - (j % 6 - j / 6) * 4;
				wormPieceY[i + j] = wormPieceY[i] + (j % 6 + j / 6) * 3;
				
				if (j >= 12) 
				{
				    wormPieceActive[i + j] = false;
				    continue;
				}
		    } 
		    else if (patternRoll < 100) 
		    {
				wormPieceX[i + j] = wormPieceX[i] + (j % 4 - j / 4) * 4;
				wormPieceY[i + j] = wormPieceY[i] + (j % 4 + j / 4) * 3;
				
				if (j >= 12) 
				{
				    wormPieceActive[i + j] = false;
				    continue;
				}
		    }
	
		    wormDir[i] = 0;
	
		    if (CGame.randomInt(3) == 0)
				wormPieceActive[i+j] = false;
		    else 
		    	wormPieceActive[i + j] = true;
	
		    wormTimer[i] = 0;
		}
    }


    public static final void drawPlatforms(Graphics g)
    {
		for (int i = 0; i < 5; i++) 
		{
		    int active = 0;
		    int offLeft = 0;
		    int offTop = 0;
		    int offRight = 0;
		    int offBottom = 0;
		    
		    for (int j = 0; j < 12; j++) 
		    {
				int k = j + i * 12;
				
				if (wormPieceActive[k]) 
				{
				    active++;
				    // parallax: groups scroll at 1239/4096 of the camera speed
				    int x = wormPieceX[k] - (cameraPosX * 1239 >> 12);
				    int y = wormPieceY[k] - (cameraPosY * 1239 >> 12);
				    
				    // The margins match the 6 x 16 piece, so a piece only counts as off-screen
				    // once it is fully out.
				    if (x < -6)
				    	offLeft++;
				    else if (x >= screenWidth + 6)
				    	offRight++;
				    	
				    if (y < -16)
				    	offTop++;
				    else if (y >= screenHeight + 16)
				    	offBottom++;
				    
				    int frame;
				    // Three nested boxes around the 6 x 16 piece. A blocked piece is hidden, and
				    // blocking in the 2 px or 5 px ring picks sprite 19 or 18.
				    if (!canMove(x + cameraPosX, y + cameraPosY - 0, 6, 16))
				    	frame = -1;
				    else if (!canMove(x + cameraPosX - 2, y + cameraPosY - 2 - 0, 10, 20))
				    	frame = 2;
				    else if (!canMove(x + cameraPosX - 5, y + cameraPosY - 5 - 0, 16, 26))
				    	frame = 1;
				    else
				    	frame = 0;
				    	
				    if (frame != -1)
				    	g.drawImage(spriteSheets[17 + frame][0], x, y, Graphics.TOP | Graphics.LEFT);
				}
		    }
		    
		    // respawn the whole group once all its pieces left the screen on one side
		    if (offLeft == active)
		    	initWorm((cameraPosX * 1239 >> 12) + screenWidth - 1, CGame.randomInt(screenHeight) + (cameraPosY * 1239 >> 12), i * 12);
		    else if (offRight == active)
		    	initWorm((cameraPosX * 1239 >> 12) - 20, CGame.randomInt(screenHeight) + (cameraPosY * 1239 >> 12), i * 12);
		    else if (offTop == active)
		    	initWorm(CGame.randomInt(screenWidth) + (cameraPosX * 1239 >> 12), (cameraPosY * 1239 >> 12) + screenHeight - 1, i * 12);
		    else if (offBottom == active)
		    	initWorm(CGame.randomInt(screenWidth) + (cameraPosX * 1239 >> 12), (cameraPosY * 1239 >> 12) - 20, i * 12);
		}
    }


    public static final void drawFrame(Graphics g)
    {
		// 9/320 of the height is kept free at the bottom: 9 px at 320, 18 px at 640.
		drawFrameBorder(g, 9 * screenHeight / 320);
    }


    public static final void drawFrameBorder(Graphics g, int bottom)
    {
		// The clip keeps the strips off the bottom area. It is reset to the full screen at the
		// end.
		g.setClip(0, 0, screenWidth, screenHeight - bottom);
		
		// Two passes one pixel apart give 2 px thick edges. The frame offsets stagger the
		// animation between the edges, and frame counts must be above 0.
		for (int i = 0; i < 2; i++) 
		{
		    g.drawImage(spriteSheets[20][(frameCounter + 4) % spriteAnimLengths[20][0]], 0, i, Graphics.TOP | Graphics.LEFT);
		    g.drawImage(spriteSheets[20][(frameCounter + 6) % spriteAnimLengths[20][0]], 0, screenHeight - 1 - bottom - i, Graphics.TOP | Graphics.LEFT);
		    g.drawImage(spriteSheets[21][(frameCounter + 8) % spriteAnimLengths[21][0]], i, 1, Graphics.TOP | Graphics.LEFT);
		    g.drawImage(spriteSheets[21][(frameCounter + 2) % spriteAnimLengths[21][0]], screenWidth - 1 - i, 1, Graphics.TOP | Graphics.LEFT);
		    
		    // Extra copies cover screens wider than 240 or 480 px and taller than 320 px.
		    if (320 < screenHeight) 
		    {
				g.drawImage(spriteSheets[21][(frameCounter + 8) % spriteAnimLengths[21][0]], i, 320 - bottom, Graphics.TOP | Graphics.LEFT);
				g.drawImage(spriteSheets[21][(frameCounter + 2) % spriteAnimLengths[21][0]], screenWidth - 1 - i, 320 - bottom, Graphics.TOP | Graphics.LEFT);
		    }
		    if (240 < screenWidth) 
		    {
				g.drawImage(spriteSheets[20][(frameCounter + 4) % spriteAnimLengths[20][0]], 240, i, Graphics.TOP | Graphics.LEFT);
				g.drawImage(spriteSheets[20][(frameCounter + 6) % spriteAnimLengths[20][0]], 240, screenHeight - 1 - bottom - i, Graphics.TOP | Graphics.LEFT);
		    }
		    if (640 - bottom < screenHeight) 
		    {
				g.drawImage(spriteSheets[21][(frameCounter + 8) % spriteAnimLengths[21][0]], i, 640 - 2 * bottom, Graphics.TOP | Graphics.LEFT);
				g.drawImage(spriteSheets[21][(frameCounter + 2) % spriteAnimLengths[21][0]], screenWidth - 1 - i, 640 - 2 * bottom, Graphics.TOP | Graphics.LEFT);
		    }
		    if (480 < screenWidth) 
		    {
				g.drawImage(spriteSheets[20][(frameCounter + 4) % spriteAnimLengths[20][0]], 480, i, Graphics.TOP | Graphics.LEFT);
				g.drawImage(spriteSheets[20][(frameCounter + 6) % spriteAnimLengths[20][0]], 480, screenHeight - 1 - bottom - i, Graphics.TOP | Graphics.LEFT);
		    }
		}
		
		g.setClip(0, 0, screenWidth, screenHeight);
    }


    /**
     * percent runs from 0 to 100, and channels are truncated. 0x000000 to 0xFFFFFF at 50 gives
     * 0x7F7F7F. The top byte is dropped, except at 100 where to is returned unchanged.
     */
    public static final int blendColor(int from, int to, int percent)
    {
		if (percent == 100)
			return to;
			
		int r1 = from >> 16 & 0xff;
		int r2 = to >> 16 & 0xff;
		int g1 = from >> 8 & 0xff;
		int g2 = to >> 8 & 0xff;
		int b1 = from & 0xff;
		
		return r1 + (r2 - r1) * percent / 100 << 16 | g1 + (g2 - g1) * percent / 100 << 8 | b1 + ((to & 0xff) - b1) * percent / 100;
    }


    public static final void drawArrow(Graphics g, int x, int y, int dir)
    {
		// pick the part of the arrow sheet that matches the direction
		if (dir == 4) 
		{
		    g.setClip(x, y, 13, 20);
		    g.drawImage(dirLeftImage, x - 22, y - 20, Graphics.TOP | Graphics.LEFT);
		} 
		else if (dir == 16) 
		{
		    g.setClip(x, y, 20, 13);
		    g.drawImage(dirLeftImage, x - 0, y - 26, Graphics.TOP | Graphics.LEFT);
		} 
		else if (dir == 8) 
		{
		    g.setClip(x, y, 13, 20);
		    g.drawImage(dirLeftImage, x - 22, y - 0, Graphics.TOP | Graphics.LEFT);
		} 
		else if (dir == 32) 
		{
		    g.setClip(x, y, 20, 13);
		    g.drawImage(dirLeftImage, x - 0, y - 13, Graphics.TOP | Graphics.LEFT);
		}
		
		g.setClip(0, 0, screenWidth, screenHeight);
    }


    /**
     * Each row is 2 px shorter and moves 1 px in, forming a triangle: length 9 with depth 4 gives
     * 9, 7, 5, 3. Rows of zero length or less draw nothing.
     */
    public static final void fillArrowHead(Graphics g, int x, int y, int dir, int length, int depth)
    {
		if (dir == 4) 
		{
		    for (int i = 0; i < depth; i++)
		    	g.fillRect(x - i, y + i, 1, length - 2 * i);
		    return;
		}
		if (dir == 16) 
		{
		    for (int i = 0; i < depth; i++)
		    	g.fillRect(x + i, y - i, length - 2 * i, 1);
		    return;
		}
		if (dir == 8) 
		{
		    for (int i = 0; i < depth; i++)
		    	g.fillRect(x + i, y + i, 1, length - 2 * i);
		    return;
		}
		if (dir == 32) 
		{
		    for (int i = 0; i < depth; i++)
		    	g.fillRect(x + i, y + i, length - 2 * i, 1);
		    return;
		}
    }

    
    public static final void drawEmblem(Graphics screen, int offset)
    {
		int frameLeft = (screenWidth - frameImage.getWidth()) / 2;
		
		// Drop-in phase: the speed grows by 1 each call, so the slide grows 1, 3, 6, 10... It
		// locks once it passes the y value of node 0 of this roll.
		if (!emblemLanded) 
		{
		    emblemDropSpeed++;
		    emblemDropY += emblemDropSpeed;
	
		    // emblemPaths holds, for each roll, emblemNodeCount (x, y) pairs, so a roll starts at roll
		    // * count * 2.
		    int base = emblemPathIndex * emblemNodeCount * 2;
		    int landingY = emblemPaths[base + 1];
	
		    if (emblemDropY > landingY) 
		    {
				emblemDropY = landingY;
				emblemLanded = true;
		    }
		}
	
		if (emblemLanded) 
		{
		    int rollStart = emblemPathIndex * emblemNodeCount * 2;
	
		    // Step 0 picks the next node on the chain. Nodes 0 and 1 always step up and the last
		    // node always steps down. Otherwise the walk keeps moving away from the previous node
		    // (emblemPrevNode) unless randomInt(10) returns 0 or 1.
		    if (emblemStepAxis == 0) 
		    {
				if (emblemNode > 1) 
				{
				    if (emblemNode < emblemNodeCount - 1) 
				    {
						if (emblemPrevNode < emblemNode && CGame.randomInt(10) > 1)
						    nextNode = emblemNode + 1;
						else if (emblemPrevNode > emblemNode && CGame.randomInt(10) > 1)
						    nextNode = emblemNode - 1;
						else 
						{
						    int dir = CGame.randomInt(2);
				
						    if (dir == 0)
						    	nextNode = emblemNode - 1;
						    else
						    	nextNode = emblemNode + 1;
						}
				    }  
				    else
				    	nextNode = emblemNode - 1;
				} 
				else 
				    nextNode = emblemNode + 1;
		    
				int stepX = emblemPaths[rollStart + nextNode * 2] - emblemPaths[rollStart + emblemNode * 2];
				int stepY = emblemPaths[rollStart + nextNode * 2 + 1] - emblemPaths[rollStart + emblemNode * 2 + 1];
				
				// Neighbouring nodes must differ in exactly one coordinate. If both differences
				// are zero, the step fields keep their old values.
				if (stepX < 0) 
				{
				    emblemStepAxis = 2; emblemStepSign = -1; emblemAnim = 3;
				} 
				else if (stepX > 0) 
				{
				    emblemStepAxis = 2; emblemStepSign = 1; emblemAnim = 4;
				} 
				else if (stepY < 0) 
				{
				    emblemStepAxis = 1; emblemStepSign = -1; emblemAnim = 1;
				} 
				else if (stepY > 0) 
				{
				    emblemStepAxis = 1; emblemStepSign = 1; emblemAnim = 2;
				}
		    
				emblemAnimFrame = 0;
		    } 
		    else 
		    {
				int nextGridX = emblemPaths[rollStart + nextNode * 2];
				int nextGridY = emblemPaths[rollStart + nextNode * 2 + 1];
				
				if (emblemGridX == nextGridX && emblemGridY == nextGridY) 
				{
				    emblemStepAxis = 0;
				    emblemPrevNode = emblemNode;
				    emblemNode = nextNode;
				} 
				else 
				{ 
				    short animLength = spriteAnimLengths[0][emblemAnim];
				    // Advances 5 animation frames per call. One grid unit is taken once the
				    // animation length animLength is reached, and then the frame resets, so the frame
				    // drawn is always below animLength.
				    emblemAnimFrame = emblemAnimFrame + 5;
				    
				    if (emblemAnimFrame >= animLength) 
				    {
						if (emblemStepAxis == 2 && emblemStepSign == -1)
						    emblemGridX--;
						else if (emblemStepAxis == 2 && emblemStepSign == 1)
						    emblemGridX++;
						else if (emblemStepAxis == 1 && emblemStepSign == -1)
						    emblemGridY--;
						else if (emblemStepAxis == 1 && emblemStepSign == 1)
						    emblemGridY++;
						    
						emblemAnimFrame = 0;
				    }
				}
		    }
		} 
		else 
		{
		    emblemAnim = 0;
		    emblemAnimFrame = 0;
		}
    
		// isometric projection of the current grid position
		int projectedX = frameLeft + emblemOriginX + (((emblemGridX - emblemGridY) * 9557) >> 12);
		int projectedY = emblemDropY + offset + (((emblemGridX + emblemGridY) * 6280) >> 12);
	
		int animation = emblemAnim;
		int animationFrame = emblemAnimFrame;
	
		short frame = animFrameImages[0][animation][animationFrame];
		// 38912 / 4096 = 9.5, so every "<< 12 / zoom" below divides by 9.5. An offset of 19
		// becomes 2.
		int zoom = 38912;
	
		int cx = projectedX + ((offsetX[0][animation][animationFrame] << 12) / zoom);
		int cy = projectedY + ((offsetY[0][animation][animationFrame] << 12) / zoom);
	
		int group;
		
		for (group = 0; group < colorGroupCounts[0][frame]; group++) 
		{
		    actorTimer[0] = 22;
		    levelExitReached = false;
		    activeTileset = 0;
		    animFrame = 0;
		    updatePalette();
		    // The colour is set on screenGraphics but the lines go to screen, so the colour only
		    // applies when the caller passes screenGraphics. The colour is a 50% mix of the layer
		    // colour with white.
		    screenGraphics.setColor(blendColor(0xffffff, bandColors[colorIndexes[0][frame][group]], 50));
	
		    int line;
		    // Each layer is a list of horizontal runs (startX, endX, y) drawn in that layer's
		    // colour.
		    for (line = 0; line < lineCounts[0][frame][group]; line++) 
		    {
				int x1 = ((lineStartX[0][frame][group][line] << 12) / zoom) + cx;
				int x2 = ((lineEndX[0][frame][group][line] << 12) / zoom) + cx;
				int yy = ((lineY[0][frame][group][line] << 12) / zoom) + cy;
		
				screen.drawLine(x1, yy, x2, yy);
		    }
		}
    }


	/**
	 * Draws the menu in a 240x320 design space, scaled by pauseMenuWidth/240 and pauseMenuHeight/320; it multiplies before
	 * dividing so small units keep precision.
	 */
	public static final void drawPauseMenu(Graphics g) {
		// Moves the header up 24 units for each enabled flag.
		int headerY = 0;

		if (GameConfig.noSensor) {
			headerY -= 24;
		}
		if (GameConfig.noVibration) {
			headerY -= 24;
		}

		g.drawImage(GameCanvas.backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		int offset = 0;

		// Opening slide: openingStep = 2 gives offset 60; from 5 on there is no offset.
		if (GameCanvas.openingStep < 5) {
			offset = 100 * (5 - GameCanvas.openingStep) / 5;
		}
		// A running close overrides the opening slide: closingStep = 1 gives offset 75.
		if (GameCanvas.closingStep >= 0) {
			offset = 100 * (4 - GameCanvas.closingStep) / 4;
		}

		int move = 0;
		// State 24 fades instead of sliding; otherwise offset 60 moves everything up 135 units.
		if (CGame.previousScene != 24) {
			move = -offset;
			move = move * 225 / 100;
		}
		// HEADER BOX
		g.setColor(0x3B3B3B);
		g.fillRect(0, (0 + move + headerY) * pauseMenuHeight / 320, pauseMenuWidth - 0, 225 * pauseMenuHeight/320);

		g.setColor(GameCanvas.palette[(GameCanvas.frameCounter + 1)
				% GameCanvas.palette.length]);
		GameCanvas.drawMultilineText(g, GameCanvas.labels[27], 25 * pauseMenuWidth/240,
				(20 + move) * pauseMenuHeight/320, 0x1800 * pauseMenuWidth/240, 0x1800 * pauseMenuHeight/320, 0 * pauseMenuWidth/240,
				0 * pauseMenuHeight/320, Graphics.BASELINE | Graphics.LEFT);

		g.setColor(GameCanvas.palette[(GameCanvas.frameCounter + 2)
				% GameCanvas.palette.length]);
		GameCanvas.drawMultilineText(g,
				((GameCanvas.currentLevel2 < 10)
						? ("0" + GameCanvas.currentLevel2)
						: ("" + GameCanvas.currentLevel2)), 25 * pauseMenuWidth/240,
				(44 + move) * pauseMenuHeight/320, 0x4000 * pauseMenuWidth/240, 0x4000 * pauseMenuHeight/320, 0 * pauseMenuWidth/240,
				0 * pauseMenuHeight/320, Graphics.BASELINE | Graphics.LEFT);
		// currentLevel2 is 1-based here; it sets how many cells are drawn.
		for (int i = 0; i < levelCoinTotals[(GameCanvas.currentLevel2 - 1)]; i++) {
			// Ten cells per row, filled right to left: i = 12 gives column 7, row 1.
			int tx = 9 - i % 10;
			int ty = i / 10;
			if (GameCanvas.coins > i) {
				g.setColor(GameCanvas.palette[((GameCanvas.frameCounter - i)
						% GameCanvas.palette.length + GameCanvas.palette.length) % GameCanvas.palette.length]);
			} else {
				g.setColor(0x7D7D7D);
			}
			g.fillRect((122 + 10 * tx) * pauseMenuWidth/240,(28 + 10 * ty + move) * pauseMenuHeight/320,
					6 * pauseMenuWidth/240, 6 * pauseMenuHeight/320);
		}

		String itemLabels[];
		int tiltRow = -1;
		byte vibrationRow = -1;
		// Row indices: 0 and 1 are fixed and the music row is 2 or 3. Without a sensor, row 2
		// holds the music toggle. The last two rows always take labels 33 and 32.
		int musicRow = 2;

		if (!GameConfig.noSensor) {
			musicRow = 3;
			tiltRow = 2;
		}
		// index of the first row after the toggle rows
		byte nextRow = (byte) (musicRow + 1);
		int musicToggleRow = musicRow;
		if (!GameConfig.noVibration) {
			// The array size depends on this increment: it adds the optional row.
			vibrationRow = nextRow++;
		}

		// GET MENU TEXTS
		itemLabels = new String[2 + nextRow];

		itemLabels[0] = GameCanvas.labels[31];
		byte idx = 2;
		itemLabels[1] = GameCanvas.labels[29];

		if (tiltRow > 0) {
			idx = 3;
			itemLabels[2] = GameCanvas.labels[53];
		}

		if (musicToggleRow > 0) {
			itemLabels[idx++] = GameCanvas.labels[10];
		}

		if (vibrationRow > 0) {
			itemLabels[idx++] = GameCanvas.labels[15];
		}

		itemLabels[idx++] = GameCanvas.labels[33];
		itemLabels[idx] = GameCanvas.labels[32];
		// END GET MENU TEXTS

		for (int i = 0; i < itemLabels.length; i++) {
			// [MENU ITEM] BOX

			int rowOffsetY = 24 * i;
			int selectedShift = 0;
			// The selected row's text is moved 14 units left.
			if (GameCanvas.selectedIndex == i) {

				selectedShift = 14;

				g.setColor(GameCanvas.palette[(GameCanvas.frameCounter + 3 + i)
						% GameCanvas.palette.length]);
			} else {
				g.setColor(0xFFFFFF);
			}
			g.fillRect(2, (57 + move + rowOffsetY) * pauseMenuHeight/320, pauseMenuWidth - 4, 23 * pauseMenuHeight/320);
			// [MENU ITEM BOX] DRAW ITEM TEXT
			if (GameCanvas.selectedIndex == i) {
				g.setColor(0x3B3B3B);
			} else {
				g.setColor(0x555555);
			}
			GameCanvas.drawMultilineText(g, itemLabels[i], (24 - selectedShift) * pauseMenuWidth/240,
					(69 + move + rowOffsetY) * pauseMenuHeight/320, 0x1800 * pauseMenuWidth/240, 0x1800 * pauseMenuHeight/320,
					0 * pauseMenuWidth/240, 0 * pauseMenuHeight/320, Graphics.BASELINE | Graphics.LEFT);

			if (i == tiltRow) {
				GameCanvas.drawMultilineText(g,
						(GameCanvas.tiltControl == 1) ? GameCanvas.labels[16] : GameCanvas.labels[17],
						183 * pauseMenuWidth/240, (69 + move + rowOffsetY) * pauseMenuHeight/320, 0x1800 * pauseMenuWidth/240,
						0x1800 * pauseMenuHeight/320, 0 * pauseMenuWidth/240, 0 * pauseMenuHeight/320, Graphics.BASELINE | Graphics.LEFT);

			}
			if (i == musicToggleRow) {
				GameCanvas.drawMultilineText(g, (GameCanvas.musicSetting == 1) ? GameCanvas.labels[16] : GameCanvas.labels[17],
						183 * pauseMenuWidth/240, (69 + move + rowOffsetY) * pauseMenuHeight/320, 0x1800 * pauseMenuWidth/240,
						0x1800 * pauseMenuHeight/320, 0 * pauseMenuWidth/240, 0 * pauseMenuHeight/320, Graphics.BASELINE | Graphics.LEFT);
			}
			if (i == vibrationRow) {
				// [MENU ITEM BOX] DRAW ITEM VALUE
				GameCanvas.drawMultilineText(g,
						(GameCanvas.vibrationSetting == 1) ? GameCanvas.labels[16] : GameCanvas.labels[17],
						183 * pauseMenuWidth/240, (69 + move + rowOffsetY) * pauseMenuHeight/320, 0x1800 * pauseMenuWidth/240,
						0x1800 * pauseMenuHeight/320, 0 * pauseMenuWidth/240, 0 * pauseMenuHeight/320, Graphics.BASELINE | Graphics.LEFT);
			}
		}
		// Fades white over the menu; offset 60 gives alpha 153 in the top byte.
		if (CGame.previousScene == 24 && offset > 0) {

			fillColorRect(g, 0, 0, pauseMenuWidth, pauseMenuHeight, (255 * offset / 100) << 24 | 0xFFFFFF);
		}
	}


    /**
     * Draws the level card grid. It fades in while enterCount is below 8 and fades out once
     * leaveCount is non-negative; fade-in takes precedence when both hold.
     */
    public static final void drawRecordsGrid(Graphics graphics) {
        int fade = 100;
        if (openingStep < 8) {
            // Fade is a percentage, so openingStep 2 gives 100 * 2 / 8 = 25.
            fade = 100 * openingStep / 8;
        } else if (closingStep >= 0) {
            fade = 100 * closingStep / 8;
        }
        int borderColor = 3881787;
        int headerColor = 8224125;
        int titleColor = 16777215;
        int footerColor = blendColor(16777215, 0, fade);
        int highlightColor = palette[frameCounter % palette.length];
        int lightColor = 11119017;
        int darkColor = 3881787;
        int panelColor = 14869218;
        int lockedColor = 13553358;
        int backLabelColor;
        if (openingStep < 8) {
            backLabelColor = blendColor(16777215, 3881787, fade);
            footerColor = blendColor(16777215, 0, fade);
            borderColor = blendColor(8421504, 3881787, fade);
            headerColor = blendColor(16777215, 8421504, fade);
            titleColor = blendColor(8421504, 16777215, fade);
            lightColor = blendColor(16777215, 11119017, fade);
            darkColor = blendColor(16777215, 3881787, fade);
            panelColor = blendColor(16777215, 14869218, fade);
            highlightColor = blendColor(16777215, palette[frameCounter % palette.length], fade);
            lockedColor = blendColor(16777215, 13553358, fade);
        } else if (closingStep >= 0) {
            backLabelColor = blendColor(16777215, 3881787, fade);
            borderColor = blendColor(8421504, 3881787, fade);
            headerColor = blendColor(16777215, 8421504, fade);
            titleColor = blendColor(8421504, 16777215, fade);
            lightColor = blendColor(16777215, 11119017, fade);
            darkColor = blendColor(16777215, 3881787, fade);
            panelColor = blendColor(16777215, 14869218, fade);
            highlightColor = blendColor(16777215, palette[frameCounter % palette.length], fade);
            lockedColor = blendColor(16777215, 13553358, fade);
        } else {
            backLabelColor = blendColor(16777215, 3881787, fade);
        }
        screenGraphics.setColor(16777215);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);

        screenGraphics.setColor(borderColor);
        // Design units scale to the screen, so on a 480 by 640 screen the 18-unit header is 18 *
        // 640 / 320 = 36 pixels tall.
        screenGraphics.fillRect(2, 2, screenWidth - 8 + 4, 18 * screenHeight / 320 + 4);
        screenGraphics.setColor(headerColor);
        screenGraphics.fillRect(4, 4, screenWidth - 8, 18 * screenHeight / 320);
        screenGraphics.setColor(titleColor);
        drawMultilineText(screenGraphics, labels[13], 30 * screenWidth / 240, 6 * screenHeight / 320, 6144 * screenWidth / 240,
                6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.TOP | Graphics.LEFT);
        // The panel clip covers design rows 57 to 277, so cards scrolled by scrollY are cut off
        // at its edges.
        screenGraphics.setClip(3 * screenWidth / 240, 57 * screenHeight / 320, 231 * screenWidth / 240, 220 * screenHeight / 320);
        screenGraphics.setColor(panelColor);
        screenGraphics.fillRect(9 * screenWidth / 240, (65 - scrollY) * screenHeight / 320, 103 * screenWidth / 240,
                55 * screenHeight / 320);
        screenGraphics.setColor(16777215);
        screenGraphics.fillRect(9 * screenWidth / 240 + 3, 65 * screenHeight / 320 + 3 - scrollY * screenHeight / 320,
                89 * screenWidth / 240, 55 * screenHeight / 320 - 6);
        screenGraphics.setColor(panelColor);
        screenGraphics.fillTriangle(101 * screenWidth / 240, (67 - scrollY) * screenHeight / 320, 101 * screenWidth / 240,
                (118 - scrollY) * screenHeight / 320, 51 * screenWidth / 240, (118 - scrollY) * screenHeight / 320);

        // Taking the frame modulo the sheet's frame count keeps the index inside sprite sheet 7.
        int frame = frameCounter % spriteAnimLengths[7][0];
        graphics.drawImage(spriteSheets[7][frame], 2 * screenWidth / 240 + offsetX[7][0][frame],
                62 * screenHeight / 320 + offsetY[7][0][frame] - scrollY * screenHeight / 320, Graphics.TOP | Graphics.LEFT);

        screenGraphics.setColor(darkColor);
        drawMultilineText(screenGraphics, "X", 46 * screenWidth / 240, (91 - scrollY) * screenHeight / 320,
                2048 * screenWidth / 240, 2048 * screenHeight / 320, 1 * screenWidth / 240, 1 * screenHeight / 320, Graphics.VCENTER | Graphics.HCENTER);

        drawMultilineText(screenGraphics, new StringBuffer().append(itemTotal).toString(), 64 * screenWidth / 240,
                (89 - scrollY) * screenHeight / 320, 4096 * screenWidth / 240, 4096 * screenHeight / 320,
                1 * screenWidth / 240, 0 * screenHeight / 320, Graphics.BASELINE | Graphics.HCENTER);

        drawMultilineText(screenGraphics, new StringBuffer().append(totalCoinsAvailable).toString(), 77 * screenWidth / 240,
                (105 - scrollY) * screenHeight / 320, 4096 * screenWidth / 240, 4096 * screenHeight / 320,
                1 * screenWidth / 240, 0 * screenHeight / 320, Graphics.BASELINE | Graphics.LEFT);

        // slash between the two counts
        for (int step = 0; step < 7; step++) {
            screenGraphics.fillRect((69 + step) * screenWidth / 240, (98 - step - scrollY) * screenHeight / 320,
                    2 * screenWidth / 240, 2 * screenHeight / 320);
        }
        for (int level = 0; level < levelNames.length; level++) {
            int scale = 4096;
            int phase;
            int backSide;
            // every card flips each 100 ticks; scale (4096 = 1.0) shrinks and grows over 8 ticks around the flip
            if ((phase = cardFlipTick - level) % 200 < 100) {
                backSide = 0;
                // The phase > 8 test skips the grow-in on the first cycle only; phase 204 gives
                // 204 % 200 = 4 and scale 4096 * 4 / 8 = 2048. A negative phase, when cardFlipTick
                // is below level, leaves the front side at full scale.
                if (phase > 8 && phase % 200 < 8) {
                    scale = 4096 * (phase % 200) / 8;
                } else if (phase % 200 >= 92) {
                    // Shrinks toward the flip: phase 92 gives 3584, and phase 99 gives 0.
                    scale = 4096 * (100 - (phase % 200 + 1)) / 8;
                }
            } else {
                backSide = 1;
                if (phase % 200 < 108) {
                    // Grows after the flip: phase 100 gives 0, and phase 107 gives 3584.
                    scale = 4096 * (phase % 200 - 100) / 8;
                } else if (phase % 200 >= 192) {
                    scale = 4096 * (200 - (phase % 200 + 1)) / 8;
                }
            }
            int textScale = scale;
            // The shape scale never drops below 256 (1/16), so the card keeps some width.
            // textScale keeps the unclamped value.
            if (scale < 256) {
                scale = 256;
            }
            // Text is hidden while the card is narrower than about a quarter of its width.
            if (textScale < 1000) {
                textScale = 0;
            }
            int perfect = 0;
            if (bestStars[level] >= 4) {
                perfect = 1;
            }
            int cardX;
            int cardY;
            // Both branches give slot = level + 2, with four cards per row. Level 5 is slot 7, so
            // cardX = 5 + 58 * 3 = 179 and cardY = 61 + 67 = 128.
            if (level < 2) {
                int slot = level + 2;
                cardX = 5 + 58 * (slot % 4);
                cardY = 61 + 67 * (slot / 4);
            } else {
                int slot = level - 2 + 4;
                cardX = 5 + 58 * (slot % 4);
                cardY = 61 + 67 * (slot / 4);
            }
            // centerX is the middle of the 53-unit card. A point x is squashed toward it as
            // centerX - ((centerX - x) * scale >> 12). With cardX 5 and scale 2048, the left edge
            // moves from 5 to 31 - 13 = 18.
            int centerX = cardX + 26;
            int top;
            // Skips cards lying wholly outside the panel clip band.
            if ((top = cardY - scrollY) * screenHeight / 320 <= -67 * screenHeight / 320
                    || top * screenHeight / 320 > 277 * screenHeight / 320) continue;
            if (perfect != 0) {
                for (int pass = 0; pass < 2; pass++) {
                    // clipRect intersects with the current clip. The setClip at the end of each
                    // pass must restore the panel clip, or later passes and cards would stay
                    // clipped to this card.
                    screenGraphics.clipRect((centerX - ((centerX - cardX) * scale >> 12)) * screenWidth / 240 - 2,
                            top * screenHeight / 320 - 2, (53 * screenWidth / 240 + 4) * scale >> 12,
                            61 * screenHeight / 320 + 4);

                    // The two passes shift the frame sprites one pixel apart.
                    graphics.drawImage(spriteSheets[20][(frameCounter + 3) % spriteAnimLengths[20][0]], cardX * screenWidth / 240,
                            (top - 1) * screenHeight / 320 - pass, Graphics.TOP | Graphics.LEFT);

                    graphics.drawImage(spriteSheets[20][(frameCounter + 7) % spriteAnimLengths[20][0]], cardX * screenWidth / 240,
                            (top + 61) * screenHeight / 320 + pass, Graphics.TOP | Graphics.LEFT);

                    graphics.drawImage(spriteSheets[21][(frameCounter + 9) % spriteAnimLengths[21][0]],
                            (centerX - ((centerX - (cardX - 1)) * scale >> 12)) * screenWidth / 240 - pass,
                            top * screenHeight / 320 - 2, Graphics.TOP | Graphics.LEFT);

                    graphics.drawImage(spriteSheets[21][frameCounter % spriteAnimLengths[21][0]],
                            (centerX - ((centerX - (cardX + 53)) * scale >> 12)) * screenWidth / 240 + pass,
                            top * screenHeight / 320 - 2, Graphics.TOP | Graphics.LEFT);

                    screenGraphics.setClip(3 * screenWidth / 240, 57 * screenHeight / 320, 231 * screenWidth / 240,
                            220 * screenHeight / 320);
                }
            } else {
                screenGraphics.setColor(lightColor);
                // Locked cards are drawn at full size and never use scale.
                if (unlockedCount > level) {
                    screenGraphics.fillRect((centerX - ((centerX - (cardX + 2)) * scale >> 12)) * screenWidth / 240,
                            (top + 2) * screenHeight / 320, (53 * scale >> 12) * screenWidth / 240, 61 * screenHeight / 320);
                } else {
                    screenGraphics.fillRect((cardX + 2) * screenWidth / 240, (top + 2) * screenHeight / 320,
                            53 * screenWidth / 240, 61 * screenHeight / 320);
                }
            }
            if (unlockedCount > level) {
                screenGraphics.setColor(darkColor);
                screenGraphics.fillRect((centerX - ((centerX - cardX) * scale >> 12)) * screenWidth / 240,
                        top * screenHeight / 320, (53 * scale >> 12) * screenWidth / 240, 61 * screenHeight / 320);

                if (perfect != 0) {
                    screenGraphics.setColor(highlightColor);
                    screenGraphics.fillRect((centerX - ((centerX - (cardX + 1)) * scale >> 12)) * screenWidth / 240,
                            (top + 1) * screenHeight / 320, (51 * scale >> 12) * screenWidth / 240, 14 * screenHeight / 320);
                }

                if (perfect != 0) {
                    screenGraphics.setColor(darkColor);
                } else {
                    screenGraphics.setColor(lightColor);
                }

                if (vibrationSetting != 0) {
                    drawMultilineText(screenGraphics, labels[27],
                            (centerX - ((centerX - (cardX + 4)) * scale >> 12)) * screenWidth / 240,
                            (top + 13) * screenHeight / 320, (2048 * textScale >> 12) * screenWidth / 240,
                            4096 * screenHeight / 320, (1 * textScale >> 12) * screenWidth / 240, 0 * screenHeight / 320, Graphics.BASELINE | Graphics.LEFT);
                }

                // Level numbers are zero-padded to two digits, so level 0 shows "01".
                drawMultilineText(screenGraphics, level + 1 < 10 ? new StringBuffer("0").append(level + 1).toString()
                        : new StringBuffer().append(level + 1).toString(),
                        (centerX - ((centerX - (cardX + 33)) * scale >> 12)) * screenWidth / 240,
                        (top + 13) * screenHeight / 320, (3276 * textScale >> 12) * screenWidth / 240,
                        8192 * screenHeight / 320, (1 * textScale >> 12) * screenWidth / 240, 0 * screenHeight / 320, Graphics.BASELINE | Graphics.LEFT);

                if (backSide != 0) {
                    screenGraphics.setColor(lightColor);
                    screenGraphics.fillRect((centerX - ((centerX - (cardX + 1)) * scale >> 12)) * screenWidth / 240,
                            (top + 17) * screenHeight / 320, (51 * scale >> 12) * screenWidth / 240, 43 * screenHeight / 320);
                    // grid of item boxes, five per row
                    for (int item = 0; item < levelCoinTotals[level]; item++) {
                        int column = item % 5;
                        int row = item / 5;
                        // Boxes sit on a 10 by 9 unit pitch. Item 7 is column 2, row 1, so it is
                        // offset by 20 and 9.
                        int itemX = column * 10;
                        int itemY = row * 9;
                        // While leaving, boxes use fixed colours. Otherwise collected boxes cycle
                        // the palette, offset per item and level.
                        if (closingStep >= 0) {
                            if (itemCounts[level] > item) {
                                screenGraphics.setColor(highlightColor);
                            } else {
                                screenGraphics.setColor(darkColor);
                            }
                        } else if (itemCounts[level] > item) {
                            screenGraphics.setColor(palette[((frameCounter - item - level) % palette.length + palette.length) % palette.length]);
                        } else {
                            screenGraphics.setColor(headerColor);
                        }

                        screenGraphics.fillRect((centerX - ((centerX - (cardX + itemX + 4)) * scale >> 12)) * screenWidth / 240,
                                (top + itemY + 21) * screenHeight / 320, (6 * scale >> 12) * screenWidth / 240,
                                6 * screenHeight / 320);
                    }
                } else {
                    screenGraphics.setColor(16777215);
                    screenGraphics.fillRect((centerX - ((centerX - (cardX + 1)) * scale >> 12)) * screenWidth / 240,
                            (top + 17) * screenHeight / 320, (51 * scale >> 12) * screenWidth / 240, 12 * screenHeight / 320);

                    if (perfect != 0) {
                        screenGraphics.setColor(16777215);
                    } else {
                        screenGraphics.setColor(panelColor);
                    }
                    screenGraphics.fillRect((centerX - ((centerX - (cardX + 1)) * scale >> 12)) * screenWidth / 240,
                            (top + 31) * screenHeight / 320, (51 * scale >> 12) * screenWidth / 240, 29 * screenHeight / 320);

                    // best time is stored in ticks, 22 ticks per second
                    int minutes = bestTimes[level] / 22 / 60;
                    int seconds = bestTimes[level] / 22 % 60;
                    // With 2000 ticks: 2000 / 22 = 90 s gives 1 min 30 s, and 100 * (2000 % 22) /
                    // 22 = 100 * 20 / 22 = 90 hundredths, shown as 01:30:90.
                    int hundredths = 100 * (bestTimes[level] % 22) / 22;
                    screenGraphics.setColor(darkColor);

                    drawMultilineText(screenGraphics, new StringBuffer()
                            .append(minutes < 10 ? new StringBuffer("0").append(minutes).toString()
                            : new StringBuffer().append(minutes).toString()).toString(),
                            (centerX - ((centerX - (cardX + 3)) * scale >> 12)) * screenWidth / 240,
                            (top + 27) * screenHeight / 320, (2457 * textScale >> 12) * screenWidth / 240,
                            6144 * screenHeight / 320, (1 * textScale >> 12) * screenWidth / 240, 0 * screenHeight / 320, Graphics.BASELINE | Graphics.LEFT);

                    screenGraphics.setColor(lightColor);

                    drawMultilineText(screenGraphics, ":", (centerX - ((centerX - (cardX + 3 + 14)) * scale >> 12)) * screenWidth / 240,
                            (top + 27) * screenHeight / 320, (4096 * textScale >> 12) * screenWidth / 240,
                            4096 * screenHeight / 320, (1 * textScale >> 12) * screenWidth / 240, 1 * screenHeight / 320, Graphics.BASELINE | Graphics.LEFT);

                    screenGraphics.setColor(darkColor);

                    drawMultilineText(screenGraphics, seconds < 10 ? new StringBuffer("0").append(seconds).toString()
                            : new StringBuffer().append(seconds).toString(),
                            (centerX - ((centerX - (cardX + 3 + 17)) * scale >> 12)) * screenWidth / 240,
                            (top + 27) * screenHeight / 320, (2457 * textScale >> 12) * screenWidth / 240,
                            6144 * screenHeight / 320, (1 * textScale >> 12) * screenWidth / 240, 0 * screenHeight / 320, Graphics.BASELINE | Graphics.LEFT);

                    screenGraphics.setColor(lightColor);

                    drawMultilineText(screenGraphics, ":", (centerX - ((centerX - (cardX + 3 + 31)) * scale >> 12)) * screenWidth / 240,
                            (top + 27) * screenHeight / 320, (4096 * textScale >> 12) * screenWidth / 240,
                            4096 * screenHeight / 320, (1 * textScale >> 12) * screenWidth / 240, 1 * screenHeight / 320, Graphics.BASELINE | Graphics.LEFT);

                    screenGraphics.setColor(darkColor);

                    drawMultilineText(screenGraphics, hundredths < 10 ? new StringBuffer("0").append(hundredths).toString()
                            : new StringBuffer().append(hundredths).toString(),
                            (centerX - ((centerX - (cardX + 3 + 34)) * scale >> 12)) * screenWidth / 240,
                            (top + 27) * screenHeight / 320, (2457 * textScale >> 12) * screenWidth / 240,
                            6144 * screenHeight / 320, (1 * textScale >> 12) * screenWidth / 240, 0 * screenHeight / 320, Graphics.BASELINE | Graphics.LEFT);

                    screenGraphics.setColor(lightColor);

                    drawMultilineText(screenGraphics, labels[26], (centerX - ((centerX - (cardX + 3)) * scale >> 12)) * screenWidth / 240,
                            (top + 32) * screenHeight / 320, (2048 * textScale >> 12) * screenWidth / 240,
                            4096 * screenHeight / 320, (1 * textScale >> 12) * screenWidth / 240, 0 * screenHeight / 320, Graphics.TOP | Graphics.LEFT);

                    // A bestStars value outside 0 to 5 leaves the empty rank and takes the last
                    // branch.
                    String rank = "";
                    if (bestStars[level] == 0) {
                        rank = "D.";
                    } else if (bestStars[level] == 1) {
                        rank = "C.";
                    } else if (bestStars[level] == 2) {
                        rank = "B.";
                    } else if (bestStars[level] == 3) {
                        rank = "A.";
                    } else if (bestStars[level] == 4) {
                        rank = "S";
                    } else if (bestStars[level] == 5) {
                        rank = "S+";
                    }

                    // These == tests compare references. They match only because rank is assigned
                    // nothing but string literals, which Java interns. A rank built at runtime
                    // would fall through to the last branch.
                    if (rank == "S+") {
                        screenGraphics.setColor(lightColor);

                        // A shadow copy is drawn 2 units down and right first. Its returned width
                        // places the "+" after the S.
                        int letterWidth = drawMultilineText(screenGraphics, "S",
                                (centerX - ((centerX - (cardX + 15 + 2)) * scale >> 12)) * screenWidth / 240,
                                (top + 57 + 2) * screenHeight / 320, (10240 * textScale >> 12) * screenWidth / 240,
                                8192 * screenHeight / 320, (2 * textScale >> 12) * screenWidth / 240, 2 * screenHeight / 320, Graphics.BASELINE | Graphics.LEFT);

                        screenGraphics.setColor(highlightColor);

                        drawMultilineText(screenGraphics, "S", (centerX - ((centerX - (cardX + 15)) * scale >> 12)) * screenWidth / 240,
                                (top + 57) * screenHeight / 320, (10240 * textScale >> 12) * screenWidth / 240,
                                8192 * screenHeight / 320, (2 * textScale >> 12) * screenWidth / 240, 2 * screenHeight / 320, Graphics.BASELINE | Graphics.LEFT);

                        screenGraphics.setColor(highlightColor);

                        drawMultilineText(screenGraphics, "+",
                                (centerX - ((centerX - (cardX + 15 + letterWidth)) * scale >> 12)) * screenWidth / 240,
                                (top + 57) * screenHeight / 320, (6144 * textScale >> 12) * screenWidth / 240,
                                6144 * screenHeight / 320, (1 * textScale >> 12) * screenWidth / 240, 1 * screenHeight / 320, Graphics.BASELINE | Graphics.LEFT);
                    } else if (rank == "S") {
                        screenGraphics.setColor(lightColor);
                        drawMultilineText(screenGraphics, rank,
                                (centerX - ((centerX - (cardX + 15 + 2)) * scale >> 12)) * screenWidth / 240,
                                (top + 57 + 2) * screenHeight / 320, (10240 * textScale >> 12) * screenWidth / 240,
                                8192 * screenHeight / 320, (2 * textScale >> 12) * screenWidth / 240, 2 * screenHeight / 320, Graphics.BASELINE | Graphics.LEFT);

                        screenGraphics.setColor(highlightColor);

                        drawMultilineText(screenGraphics, rank, (centerX - ((centerX - (cardX + 15)) * scale >> 12)) * screenWidth / 240,
                                (top + 57) * screenHeight / 320, (10240 * textScale >> 12) * screenWidth / 240,
                                8192 * screenHeight / 320, (2 * textScale >> 12) * screenWidth / 240, 2 * screenHeight / 320, Graphics.BASELINE | Graphics.LEFT);
                    } else {
                        screenGraphics.setColor(darkColor);

                        drawMultilineText(screenGraphics, rank, (centerX - ((centerX - (cardX + 4)) * scale >> 12)) * screenWidth / 240,
                                (top + 57) * screenHeight / 320, (4096 * textScale >> 12) * screenWidth / 240,
                                6144 * screenHeight / 320, (1 * textScale >> 12) * screenWidth / 240, 0 * screenHeight / 320, Graphics.BASELINE | Graphics.LEFT);
                    }
                }

                screenGraphics.setColor(darkColor);
                // The outline ends at 53 - 1 and 61 - 1, so it stays inside the 53 by 61 card.
                screenGraphics.drawLine((centerX - ((centerX - cardX) * scale >> 12)) * screenWidth / 240, top * screenHeight / 320,
                        (centerX - ((centerX - (cardX + 53 - 1)) * scale >> 12)) * screenWidth / 240, top * screenHeight / 320);

                screenGraphics.drawLine((centerX - ((centerX - (cardX + 53 - 1)) * scale >> 12)) * screenWidth / 240,
                        top * screenHeight / 320, (centerX - ((centerX - (cardX + 53 - 1)) * scale >> 12)) * screenWidth / 240,
                        (top + 61 - 1) * screenHeight / 320);

                screenGraphics.drawLine((centerX - ((centerX - (cardX + 53 - 1)) * scale >> 12)) * screenWidth / 240,
                        (top + 61 - 1) * screenHeight / 320, (centerX - ((centerX - cardX) * scale >> 12)) * screenWidth / 240,
                        (top + 61 - 1) * screenHeight / 320);

                screenGraphics.drawLine((centerX - ((centerX - cardX) * scale >> 12)) * screenWidth / 240,
                        (top + 61 - 1) * screenHeight / 320, (centerX - ((centerX - cardX) * scale >> 12)) * screenWidth / 240,
                        top * screenHeight / 320);
            } else {
                screenGraphics.setColor(lockedColor);
                screenGraphics.fillRect((cardX + 4) * screenWidth / 240, (top + 4) * screenHeight / 320, 49 * screenWidth / 240,
                        57 * screenHeight / 320);

                screenGraphics.setColor(lightColor);

                if (vibrationSetting != 0) {
                    drawMultilineText(screenGraphics, labels[27], (cardX + 2 + 4) * screenWidth / 240,
                            (top + 2 + 13) * screenHeight / 320, 2048 * screenWidth / 240, 4096 * screenHeight / 320,
                            1 * screenWidth / 240, 0 * screenHeight / 320, Graphics.BASELINE | Graphics.LEFT);
                }

                drawMultilineText(screenGraphics, level + 1 < 10 ? new StringBuffer("0").append(level + 1).toString()
                        : new StringBuffer().append(level + 1).toString(), (cardX + 2 + 33) * screenWidth / 240,
                        (top + 2 + 13) * screenHeight / 320, 3276 * screenWidth / 240, 8192 * screenHeight / 320,
                        1 * screenWidth / 240, 0 * screenHeight / 320, Graphics.BASELINE | Graphics.LEFT);

                screenGraphics.fillTriangle((cardX + 2 + 1) * screenWidth / 240, (top + 2 + 15) * screenHeight / 320,
                        (cardX + 2 + 47) * screenWidth / 240, (top + 2 + 15) * screenHeight / 320,
                        (cardX + 2 + 1) * screenWidth / 240, (top + 2 + 61) * screenHeight / 320);
            }
        }
        // Restores the full-screen clip before the footer and arrows, which lie outside the panel.
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        screenGraphics.setColor(backLabelColor);

        drawMultilineText(screenGraphics, labels[2], 30 * screenWidth / 240, 291 * screenHeight / 320, 6144 * screenWidth / 240,
                6144 * screenHeight / 320, 1 * screenWidth / 240, 0 * screenHeight / 320, Graphics.TOP | Graphics.LEFT);

        screenGraphics.setColor(footerColor);
        drawFooter(screenGraphics);
        drawFrame(screenGraphics);
        // The arrows bob 0 to 2 units, stepping every two frames; the top arrow moves up and the
        // bottom one moves down.
        drawArrow(screenGraphics, 110 * screenWidth / 240, (39 - frameCounter / 2 % 3) * screenHeight / 320, 16);

        drawArrow(screenGraphics, 110 * screenWidth / 240, (281 + frameCounter / 2 % 3) * screenHeight / 320, 32);
    }


    /**
     * Draws the level results (scene 9) from what updateLevelResult stored: the time in ticks of
     * 22 per second, the rank letter, the items against the level's total and, when a record was
     * set, the new record line. Retry (left soft key) and next (right soft key) show once animStep
     * reaches 137, where the pointer code hit-tests them on design row 315.
     */
    public static final void drawLevelResults(Graphics graphics) {
        int seconds = finishTime / 22;
        int hundredths = 100 * (finishTime % 22) / 22;
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(3881787);
        graphics.fillRect(2, 2, screenWidth - 8 + 4, 18 * screenHeight / 320 + 4);
        graphics.setColor(8224125);
        graphics.fillRect(4, 4, screenWidth - 8, 18 * screenHeight / 320);
        graphics.setColor(16777215);
        drawMultilineText(graphics, labels[27] + " " + (currentLevel2 < 10 ? "0" + currentLevel2 : "" + currentLevel2),
                30 * screenWidth / 240, 6 * screenHeight / 320, 6144 * screenWidth / 240, 6144 * screenHeight / 320,
                0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(3881787);
        drawMultilineText(graphics, (seconds / 60 < 10 ? "0" : "") + seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "")
                + seconds % 60 + ":" + (hundredths < 10 ? "0" : "") + hundredths, 120 * screenWidth / 240,
                110 * screenHeight / 320, 8192 * screenWidth / 240, 8192 * screenHeight / 320, 1 * screenWidth / 240,
                0 * screenHeight / 320, Graphics.BASELINE | Graphics.HCENTER);
        drawMultilineText(graphics, labels[26] + ": " + new String[] {"D.", "C.", "B.", "A.", "S", "S+"}[finishStars],
                120 * screenWidth / 240, 160 * screenHeight / 320, 6144 * screenWidth / 240, 6144 * screenHeight / 320,
                0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.BASELINE | Graphics.HCENTER);
        drawMultilineText(graphics, coins + "/" + levelCoinTotals[currentLevel2 - 1], 120 * screenWidth / 240,
                200 * screenHeight / 320, 6144 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240,
                0 * screenHeight / 320, Graphics.BASELINE | Graphics.HCENTER);
        if (newRecord) {
            graphics.setColor(palette[frameCounter % palette.length]);
            drawMultilineText(graphics, labels[21], 120 * screenWidth / 240, 240 * screenHeight / 320,
                    6144 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.BASELINE | Graphics.HCENTER);
        }
        if (animStep >= 137) {
            graphics.setColor(3881787);
            drawMultilineText(graphics, labels[29], 22 * screenWidth / 240, 315 * screenHeight / 320,
                    4096 * screenWidth / 240, 4096 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.BASELINE | Graphics.LEFT);
            drawMultilineText(graphics, labels[28], 218 * screenWidth / 240, 315 * screenHeight / 320,
                    4096 * screenWidth / 240, 4096 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.BASELINE | Graphics.RIGHT);
        }
    }


    /**
     * Splits text into the static lines array. Breaks go at the last space or newline before the
     * width reaches maxWidth, and the break character is dropped. Empty text yields zero lines.
     */
    public static final void wrapText(String text, int maxWidth, int scaleX, int scaleY) {
        int width = 0;
        int lineStart = 0;
        int lastBreak = 0;
        Vector wrappedLines = new Vector();
        int index;
        for (index = 0; index < text.length(); index++) {
            if (text.charAt(index) == ' ' || text.charAt(index) == '\n') {
                lastBreak = index;
            }
            int glyphEnd;
            // glyph width plus one pixel of spacing at this scale
            if ((width = (glyphEnd = width + measureText(text.substring(index, index + 1), scaleX, scaleY))
                    + (scaleX + 4095 >> 12)) >= maxWidth || text.charAt(index) == '\n') {
                // If there has been no space since the line start, the line is cut at the current
                // index instead of at a word boundary, and the glyph there starts the next line
                // (a space or newline there is dropped).
                if (lastBreak == lineStart) {
                    wrappedLines.addElement(text.substring(lineStart, index));
                    lineStart = lastBreak = text.charAt(index) == ' ' || text.charAt(index) == '\n' ? index + 1 : index;
                    width = lineStart == index ? measureText(text.substring(index, index + 1), scaleX, scaleY) + (scaleX + 4095 >> 12) : 0;
                } else {
                    wrappedLines.addElement(text.substring(lineStart, lastBreak));
                    // Rescans from the break. The loop increment then moves past the break
                    // character.
                    index = lastBreak;
                    lastBreak++;
                    lineStart = lastBreak;
                    width = 0;
                }
            }
        }

        // Trailing text is added only if it has width, so text ending in a break adds no empty
        // line.
        if (width != 0) {
            wrappedLines.addElement(text.substring(lineStart, index));
        }
        lines = new String[wrappedLines.size()];
        for (int n = 0; n < wrappedLines.size(); n++) {
            lines[n] = (String) wrappedLines.elementAt(n);
        }
        wrappedLines.removeAllElements();
    }


    public static final void drawFooter(Graphics graphics) {
        drawFooterText(graphics, 3947580, 12566463);
    }


    /**
     * Fills the bottom 9 design rows and scrolls the credit text leftward as a marquee. Every call
     * advances scrollOffset.
     */
    public static final void drawFooterText(Graphics graphics, int backgroundColor, int textColor) {
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, screenHeight - 9 * screenHeight / 320, spriteCullRangeY, 9 * screenHeight / 320);
        graphics.setColor(textColor);
        // The scroll period is spriteCullRangeY plus 10 or 5 character heights. With it at 240,
        // fontCharHeight 8 and no demo: period 280, so scrollOffset 300 gives x = 240 + 10 - 20 =
        // 230.
        drawText(screenGraphics, demoMode ? "demo version - acme studio 2009" : "acme studio 2009",
                spriteCullRangeY + 10 - scrollOffset % (spriteCullRangeY + (demoMode ? 10 : 5) * fontCharHeight),
                screenHeight - 9 * screenHeight / 320, 4096 * spriteCullRangeY / 240, 4096 * screenHeight / 320, Graphics.TOP | Graphics.LEFT);

        // second copy so the scrolling text wraps around seamlessly
        if (scrollOffset > spriteCullRangeY / 2) {
            // This copy sits exactly one period to the left of the first.
            drawText(screenGraphics, demoMode ? "demo version - acme studio 2009" : "acme studio 2009",
                    spriteCullRangeY + 10 - (scrollOffset % (spriteCullRangeY + (demoMode ? 10 : 5) * fontCharHeight)
                            + (spriteCullRangeY + (demoMode ? 10 : 5) * fontCharHeight)),
                    screenHeight - 9 * screenHeight / 320, 4096 * spriteCullRangeY / 240, 4096 * screenHeight / 320, Graphics.TOP | Graphics.LEFT);
        }

        // Scroll speed is one pixel per call, so it depends on how often the footer is drawn.
        scrollOffset++;
    }


    public static final void drawLevelCard(Graphics graphics, int x, int y, int alpha, int tint, int slot) {
        int colorDim = blendColor(tint, 0xA9A9A9, alpha);
        int colorMain = blendColor(tint, 0x3B3B3B, alpha);
        int colorPanel = blendColor(tint, 0xE2E2E2, alpha);
        int colorAccent = blendColor(tint, palette[frameCounter % (palette.length)], alpha);
        int colorBg = blendColor(tint, 0xCECECE, alpha);
        int colorLight = blendColor(tint, 0xFFFFFF, alpha);

        int progressOffset;
        // horizontal card-flip width factor, 12-bit fixed point
        int scale = 1 << 12;
        int textScale;
        boolean isStarred;

        int flipped = 0; //0 or 1

        // The card flips on a 200-tick cycle taken from cardFlipTick - slot, so neighbouring slots
        // run one tick apart. The first 100 ticks show the front and the next 100 the back. Width
        // ramps over 8 ticks at each edge, in 12-bit fixed point: phase 4 gives 4096*4/8 = 2048,
        // half width, and phase 99 gives 0. Negative offsets stay on the front at full width.
        if (((progressOffset = cardFlipTick - slot) % 200) < 100) {
            flipped = 0;
            // The progressOffset > 8 test skips the opening ramp on the first cycle, so a card
            // starts fully open rather than growing from zero.
            if (progressOffset > 8 && progressOffset % 200 < 8) {
                scale = (1 << 12) * (progressOffset % 200) / 8;
            } else if (progressOffset % 200 >= 100 - 8) {
                scale = (1 << 12) * (100 - ((progressOffset % 200) + 1)) / 8;
            }
        } else {
            flipped = 1;
            if (progressOffset % 200 < 100 + 8) {
                scale = (1 << 12) * ((progressOffset % 200) - 100) / 8;
            } else if (progressOffset % 200 >= (200 - 8)) {
                scale = (1 << 12) * (200 - ((progressOffset % 200) + 1)) / 8;
            }
        }
        // textScale keeps the unfloored width for text sizes. scale is floored at 256 (1/16
        // width) so the rectangles never collapse to zero width mid-flip.
        textScale = scale;
        if (scale < (1 << 8)) {
            scale = (1 << 8);
        }
        // Below 1000 (about a quarter width) text width and spacing are passed as zero instead of
        // squeezed glyphs.
        if (textScale < 1000) {
            textScale = 0;
        }
        isStarred = false;

        // flip axis
        int centerX = x + 26;

        // A rating of 4 or more maps to the S and S+ grades below.
        isStarred = (bestStars[slot] >= ('\004'));

        // The animated starred border is drawn only at full alpha. Faded cards get the plain drop
        // shadow instead.
        if (isStarred && alpha == 100) {
            for (int t = 0; t < 2; t++) {
                // clipRect intersects with the current clip. The reset at the end of each pass
                // lets the second pass clip against the full screen again.
                graphics.clipRect(centerX - ((centerX - (x - 2)) * scale >> 12),
                        y - 2, (53 * screenWidth / 240 + 4) * scale >> 12,
                        61 * screenHeight / 320 + 4);

                // Each edge strip uses a different frame offset so the four strips do not animate
                // in step. t shifts each pass one pixel outward.
                graphics.drawImage(spriteSheets[20][(frameCounter + 3) % spriteAnimLengths[20][0]],
                        x, y - 1 - t, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(spriteSheets[20][(frameCounter + 7) % spriteAnimLengths[20][0]],
                        x, y + 61 * screenHeight / 320 + t, Graphics.TOP | Graphics.LEFT);

                graphics.drawImage(spriteSheets[21][(frameCounter + 9) % spriteAnimLengths[21][0]],
                        centerX - ((centerX - (x - 1 - t)) * scale >> 12),
                        y - 2 * screenHeight / 320, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(spriteSheets[21][frameCounter % spriteAnimLengths[21][0]],
                        centerX - ((centerX - (x + 53 * screenWidth / 240 + t)) * scale >> 12),
                        y - 2 * screenHeight / 320, Graphics.TOP | Graphics.LEFT);

                // The clip is restored before the next pass and before the card body is drawn.
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
        } else {
            int drawOffsetX = 0;
            int drawOffsetY = 0;
            drawOffsetX = 2;
            drawOffsetY = 2;

            graphics.setColor(colorDim);
            // Only unlocked cards flip, so a locked card's shadow stays at full, unscaled width.
            if (unlockedCount > slot) {
                graphics.fillRect(centerX - ((centerX - (x + drawOffsetX - 2)) * scale >> 12),
                        y + drawOffsetY - 2,
                        53 * screenWidth / 240 * scale >> 12, 61 * screenHeight / 320);
            } else {
                graphics.fillRect(x + drawOffsetX - 2, y + drawOffsetY - 2, 53 * screenWidth / 240, 61 * screenHeight / 320);
            }
        }

        // Slots below unlockedCount are unlocked. All sizes are in a 240x320 design grid scaled to
        // the screen: 53 * 480 / 240 = 106 pixels wide on a 480-wide screen.
        if (unlockedCount > slot) {
            graphics.setColor(colorMain);
            graphics.fillRect(centerX - ((centerX - x) * scale >> 12), y, 53 * screenWidth / 240 * scale >> 12, 61 * screenHeight / 320);

            if (isStarred) {
                graphics.setColor(colorAccent);
                graphics.fillRect(centerX - ((centerX - (x + 1)) * scale >> 12), y + 1,
                        51 * screenWidth / 240 * scale >> 12, 14 * screenHeight / 320);

            }

            if (isStarred) {
                graphics.setColor(colorMain);
            } else {
                graphics.setColor(colorDim);
            }

            if (currentLanguage != 0) {
                drawMultilineText(graphics,
                        labels[27],
                        centerX - ((centerX - (x + 4 * screenWidth / 240)) * scale >> 12), y + 13 * screenHeight / 320,
                        2048 * screenWidth / 240 * textScale >> 12, 4096 * screenHeight / 320,
                        1 * screenWidth / 240 * textScale >> 12, 0 * screenHeight / 320,
                        Graphics.BASELINE | Graphics.LEFT);
            }

            drawMultilineText(graphics,
                    ((slot + 1 < 10) ? "0" + (slot + 1) : "" + (slot + 1)),
                    centerX - ((centerX - (x + 33 * screenWidth / 240)) * scale >> 12), y + 13 * screenHeight / 320,
                    3276 * screenWidth / 240 * textScale >> 12, 8192 * screenHeight / 320,
                    1 * screenWidth / 240 * textScale >> 12, 0 * screenHeight / 320,
                    Graphics.BASELINE | Graphics.LEFT);

            // The back face shows the item grid and the front face shows the best time and grade.
            if (flipped != 0) {
                graphics.setColor(colorPanel);
                graphics.fillRect(centerX - ((centerX - (x + 1 * screenWidth / 240)) * scale >> 12), y + 17 * screenHeight / 320,
                        51 * screenWidth / 240 * scale >> 12, 43 * screenHeight / 320);

                // levelCoinTotals[slot] cells, 5 per row, spaced 10 by 9 design units. The first
                // itemCounts[slot] cells are lit.
                for (int i = 0; i < levelCoinTotals[slot]; i++) {
                    int col = i % 5;
                    int row = i / 5;
                    int cellDrawOffsetX = 10 * col;
                    int cellDrawOffsetY = 9 * row;

                    // A negative closingStep switches lit cells to a per-cell colour cycling
                    // through the palette.
                    if (closingStep >= 0) {
                        if (itemCounts[slot] > i) {
                            graphics.setColor(colorAccent);
                        } else {
                            graphics.setColor(colorDim);
                        }
                    } else {
                        if (itemCounts[slot] > i) {
                            graphics.setColor(palette[((frameCounter - i - slot) % (palette.length) + palette.length) % palette.length]);
                        } else {
                            graphics.setColor(0x7D7D7D);
                        }
                    }

                    graphics.fillRect(centerX - ((centerX - (x + (cellDrawOffsetX + 4) * screenWidth / 240)) * scale >> 12),
                            y + (cellDrawOffsetY + 1 + 20) * screenHeight / 320,
                            6 * screenWidth / 240 * scale >> 12, 6 * screenHeight / 320);
                }
            } else {
                graphics.setColor(colorLight);
                graphics.fillRect(centerX - ((centerX - (x + 1 * screenWidth / 240)) * scale >> 12), y + 17 * screenHeight / 320,
                        51 * screenWidth / 240 * scale >> 12, 12 * screenHeight / 320);

                if (isStarred) {
                    graphics.setColor(colorLight);
                } else {
                    graphics.setColor(colorPanel);
                }
                graphics.fillRect(centerX - ((centerX - (x + 1 * screenWidth / 240)) * scale >> 12), y + 31 * screenHeight / 320,
                        51 * screenWidth / 240 * scale >> 12, 29 * screenHeight / 320);

                // bestTimes counts 22 ticks per second. For 1500 ticks: 68 s gives minutes 1 and
                // seconds 8. The remainder 4 gives 400 / 22 = 18, so it shows 01:08:18. The
                // hundredths value runs from 0 to 99.
                int seconds = bestTimes[slot] / 22;
                int minutes = seconds / 60;
                seconds %= 60;
                int hundredths = (100 * (bestTimes[slot] % 22)) / 22;

                graphics.setColor(colorMain);

                drawMultilineText(graphics,
                        (minutes < 10 ? "0" + minutes : "" + minutes),
                        centerX - ((centerX - (x + 3 * screenWidth / 240)) * scale >> 12), y + 27 * screenHeight / 320,
                        2457 * screenWidth / 240 * textScale >> 12, 6144 * screenHeight / 320,
                        1 * screenWidth / 240 * textScale >> 12, 0 * screenHeight / 320,
                        Graphics.BASELINE | Graphics.LEFT);

                graphics.setColor(colorDim);
                drawMultilineText(graphics, ":",
                        centerX - ((centerX - (x + 17 * screenWidth / 240)) * scale >> 12), y + 27 * screenHeight / 320,
                        4096 * screenWidth / 240 * textScale >> 12, 4096 * screenHeight / 320,
                        1 * screenWidth / 240 * textScale >> 12, 1 * screenHeight / 320,
                        Graphics.BASELINE | Graphics.LEFT);
                graphics.setColor(colorMain);
                drawMultilineText(graphics,
                        (seconds < 10 ? "0" + seconds : "" + seconds),
                        centerX - ((centerX - (x + 20 * screenWidth / 240)) * scale >> 12), y + 27 * screenHeight / 320,
                        2457 * screenWidth / 240 * textScale >> 12, 6144 * screenHeight / 320,
                        1 * screenWidth / 240 * textScale >> 12, 0 * screenHeight / 320,
                        Graphics.BASELINE | Graphics.LEFT);

                graphics.setColor(colorDim);
                drawMultilineText(graphics, ":",
                        centerX - ((centerX - (x + 34 * screenWidth / 240)) * scale >> 12), y + 27 * screenHeight / 320,
                        4096 * screenWidth / 240 * textScale >> 12, 4096 * screenHeight / 320,
                        1 * screenWidth / 240 * textScale >> 12, 1 * screenHeight / 320,
                        Graphics.BASELINE | Graphics.LEFT);
                graphics.setColor(colorMain);
                drawMultilineText(graphics,
                        (hundredths < 10 ? "0" + hundredths : "" + hundredths),
                        centerX - ((centerX - (x + 37 * screenWidth / 240)) * scale >> 12), y + 27 * screenHeight / 320,
                        2457 * screenWidth / 240 * textScale >> 12, 6144 * screenHeight / 320,
                        1 * screenWidth / 240 * textScale >> 12, 0 * screenHeight / 320,
                        Graphics.BASELINE | Graphics.LEFT);

                graphics.setColor(colorDim);
                drawMultilineText(graphics,
                        labels[26],
                        centerX - ((centerX - (x + 3 * screenWidth / 240)) * scale >> 12), y + 32 * screenHeight / 320,
                        2048 * screenWidth / 240 * textScale >> 12, 4096 * screenHeight / 320,
                        1 * screenWidth / 240 * textScale >> 12, 0 * screenHeight / 320,
                        Graphics.TOP | Graphics.LEFT);

                // Ratings outside 0 to 5 leave rank empty and draw nothing visible.
                String rank = "";
                if (bestStars[slot] == 0) {
                    rank = "D.";
                } else if (bestStars[slot] == 1) {
                    rank = "C.";
                } else if (bestStars[slot] == 2) {
                    rank = "B.";
                } else if (bestStars[slot] == 3) {
                    rank = "A.";
                } else if (bestStars[slot] == 4) {
                    rank = "S";
                } else if (bestStars[slot] == 5) {
                    rank = "S+";
                }

                // The == comparison holds only because rank is always one of the interned literals
                // assigned above.
                if (rank == "S+") {
                    graphics.setColor(colorAccent);
                    // The value returned for "S" is added in design units to place the "+" just
                    // after it.
                    int letterWidth = drawMultilineText(graphics, "S",
                            centerX - ((centerX - (x + 15 * screenWidth / 240)) * scale >> 12), y + 57 * screenHeight / 320,
                            10240 * screenWidth / 240 * textScale >> 12, 8192 * screenHeight / 320,
                            2 * screenWidth / 240 * textScale >> 12, 2 * screenHeight / 320,
                            Graphics.BASELINE | Graphics.LEFT);

                    graphics.setColor(colorAccent);
                    drawMultilineText(graphics, "+",
                            centerX - ((centerX - (x + (15 + letterWidth) * screenWidth / 240)) * scale >> 12), y + 57 * screenHeight / 320,
                            6144 * screenWidth / 240 * textScale >> 12, 6144 * screenHeight / 320,
                            1 * screenWidth / 240 * textScale >> 12, 1 * screenHeight / 320,
                            Graphics.BASELINE | Graphics.LEFT);
                } else if (rank == "S") {
                    // A dim copy shifted 2 right and 2 down is drawn first as a shadow under the
                    // accent-coloured S.
                    graphics.setColor(colorDim);
                    drawMultilineText(graphics, rank,
                            centerX - ((centerX - (x + 17 * screenWidth / 240)) * scale >> 12), y + 59 * screenHeight / 320,
                            10240 * screenWidth / 240 * textScale >> 12, 8192 * screenHeight / 320,
                            2 * screenWidth / 240 * textScale >> 12, 2 * screenHeight / 320,
                            Graphics.BASELINE | Graphics.LEFT);

                    graphics.setColor(colorAccent);
                    drawMultilineText(graphics, rank,
                            centerX - ((centerX - (x + 15 * screenWidth / 240)) * scale >> 12), y + 57 * screenHeight / 320,
                            10240 * screenWidth / 240 * textScale >> 12, 8192 * screenHeight / 320,
                            2 * screenWidth / 240 * textScale >> 12, 2 * screenHeight / 320,
                            Graphics.BASELINE | Graphics.LEFT);
                } else {
                    graphics.setColor(colorMain);
                    drawMultilineText(graphics,
                            rank,
                            centerX - ((centerX - (x + 4 * screenWidth / 240)) * scale >> 12), y + 57 * screenHeight / 320,
                            4096 * screenWidth / 240 * textScale >> 12, 6144 * screenHeight / 320,
                            1 * screenWidth / 240 * textScale >> 12, 0 * screenHeight / 320,
                            Graphics.BASELINE | Graphics.LEFT);
                }
            }
            // The outline is drawn last over the fills. Its right and bottom edges use width - 1
            // and height - 1 so they stay inside the filled area.
            graphics.setColor(colorMain);
            graphics.drawLine(centerX - ((centerX - x) * scale >> 12), y, centerX - ((centerX - (x + 53 * screenWidth / 240 - 1)) * scale >> 12), y);
            graphics.drawLine(centerX - ((centerX - (x + 53 * screenWidth / 240 - 1)) * scale >> 12), y,
                    centerX - ((centerX - (x + 53 * screenWidth / 240 - 1)) * scale >> 12), y + 61 * screenHeight / 320 - 1);
            graphics.drawLine(centerX - ((centerX - (x + 53 * screenWidth / 240 - 1)) * scale >> 12), y + 61 * screenHeight / 320 - 1,
                    centerX - ((centerX - x) * scale >> 12), y + 61 * screenHeight / 320 - 1);
            graphics.drawLine(centerX - ((centerX - x) * scale >> 12), y + 61 * screenHeight / 320 - 1, centerX - ((centerX - x) * scale >> 12), y - 0);
        } else {
            // Locked cards never flip, so everything here is placed without the scale mapping.
            int drawOffsetX = 0;
            int drawOffsetY = 0;
            drawOffsetX = 2;
            drawOffsetY = 2;
            drawOffsetX = drawOffsetX * screenWidth / 240;
            drawOffsetY = drawOffsetY * screenHeight / 320;

            graphics.setColor(colorBg);
            graphics.fillRect(x + drawOffsetX, y + drawOffsetY,
                    49 * screenWidth / 240, 57 * screenHeight / 320); //x+2, y+2, 49, 57

            graphics.setColor(colorDim);

            drawOffsetX = 4;
            drawOffsetY = 13;
            drawOffsetX = drawOffsetX * screenWidth / 240;
            drawOffsetY = drawOffsetY * screenHeight / 320;

            if (currentLanguage != 0) {
                drawMultilineText(graphics,
                        labels[27],
                        x + drawOffsetX, y + drawOffsetY,
                        2048 * screenWidth / 240, 4096 * screenHeight / 320,
                        1 * screenWidth / 240, 0 * screenHeight / 320,
                        Graphics.BASELINE | Graphics.LEFT);
            }
            drawOffsetX = 33;
            drawOffsetY = 13;
            drawOffsetX = drawOffsetX * screenWidth / 240;
            drawOffsetY = drawOffsetY * screenHeight / 320;
            drawMultilineText(graphics,
                    ((slot + 1 < 10) ? "0" + (slot + 1) : "" + (slot + 1)),
                    x + drawOffsetX, y + drawOffsetY,
                    3276 * screenWidth / 240, 8192 * screenHeight / 320,
                    1 * screenWidth / 240, 0 * screenHeight / 320,
                    Graphics.BASELINE | Graphics.LEFT);
            drawOffsetX = 1;
            drawOffsetY = 15;
            drawOffsetX = drawOffsetX * screenWidth / 240;
            drawOffsetY = drawOffsetY * screenHeight / 320;
            // This triangle is drawn through screenGraphics, not the graphics argument.
            screenGraphics.fillTriangle(x + drawOffsetX, y + drawOffsetY,
                    x + 47 * screenWidth / 240, y + drawOffsetY,
                    x + drawOffsetX, y + 61 * screenHeight / 320);

        }
        // Leaves the clip at full screen for whatever draws next.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }


    /**
     * The image is centred horizontally at the top edge over a white background.
     */
    public static final void drawSplash(Graphics graphics) {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(frame0Image, (screenWidth) / 2, 0, Graphics.TOP | Graphics.HCENTER);
    }


  /**
   * Draws one frame into the off-screen image that updateScreenSize creates, then copies it to g.
   * Scene 3 is the level: background, depth-sorted sprites, combo score, then the minimap on top;
   * every other scene is drawScreen. changeScene(6) passes the off-screen Graphics itself to take
   * the pause snapshot, and then nothing is copied.
   */
  public final void paint(Graphics g) {
    if (GameConfig.drawOrientationWarning(this, g)) {
      return;
    }
    if (CGame.currentScene == 3) {
      drawScene(cachedGraphics);
      sortDrawOrder();
      drawSprites(cachedGraphics);
      drawScore(cachedGraphics);
      drawMinimap(cachedGraphics);
    } else {
      drawScreen(cachedGraphics);
    }
    if (g != cachedGraphics) {
      g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
  }


  /**
   * Draws the screen chosen by CGame.currentScene. Layout numbers are in a 240x320 reference space,
   * scaled as x * screenWidth / 240 and y * screenHeight / 320; at 480x640, x 30 becomes 60.
   * Openings count openingStep up, with most fades complete at 8. Closings count closingStep up
   * from 0, and values below 0 mean no closing runs. alpha is the 0..100 weight passed to
   * blendColor.
   */
  public static final void drawScreen(Graphics g) {
    // Exit codes without a case draw nothing.
    switch (CGame.currentScene) {
    case 0:
      drawLoading(g);
      return;
    case 2:
    {
      int slideY = 0;
      // These are row offsets per selectedIndex for sliding the selected entry. When hasBuyLink is set, the
      // table has one more slot. selectedIndex must stay below the table length of 6 or 5.
      int[] extendedRows = new int[6];
      extendedRows[3] = 1;
      extendedRows[4] = 2;
      extendedRows[5] = 4;
      int[] defaultRows = new int[5];
      defaultRows[2] = 1;
      defaultRows[3] = 2;
      defaultRows[4] = 4;
      int[] rowOffsets;
      if (hasBuyLink) {
        rowOffsets = extendedRows;
      } else {
        rowOffsets = defaultRows;
      }
      if (closingStep >= 0 && closingStep < 4) {
        // While closing, t steps 100, 75, 50, 25 over closingStep 0..3. At t 100 the selected row
        // is shifted so its box top lands at reference y 4. For row offset 1 that is 4 - 219 =
        // -215, then -161 at t 75.
        int t = 100 - 100 * closingStep / 4;
        slideY = (4 - (194 + 25 * rowOffsets[selectedIndex])) * t / 100;
      } else if (openingStep < 4 && CGame.previousScene != 0 && CGame.previousScene != 19 && CGame.previousScene != 18
          && CGame.previousScene != 13 && CGame.previousScene != 6 && CGame.previousScene != 21
          && CGame.previousScene != 12) {
        // While opening, the shift is the same plus 4, scaled down over openingStep 0..3. From
        // frame 4 on, slideY stays 0.
        int t = 100 - 100 * openingStep / 4;
        slideY = 4 + (4 - (194 + 25 * rowOffsets[selectedIndex])) * t / 100;
      }
      drawSplash(screenGraphics);
      // Entries show from frame 8 of a slide-in. After states 0, 6, 12, 13, 18, 19 and 21 they
      // show at once instead. This state list is repeated in several conditions of this case, so
      // changing it means editing each copy. mainMenuIntroTick must be non-negative either way.
      if (CGame.previousScene != 0 && CGame.previousScene != 19 && CGame.previousScene != 18 && CGame.previousScene != 13
          && CGame.previousScene != 6 && CGame.previousScene != 21 && CGame.previousScene != 12 && openingStep >= 8
          && mainMenuIntroTick >= 0 || (CGame.previousScene == 0 || CGame.previousScene == 19 || CGame.previousScene == 18
          || CGame.previousScene == 13 || CGame.previousScene == 12 || CGame.previousScene == 6
          || CGame.previousScene == 21) && mainMenuIntroTick >= 0) {
        // Plays animation 0 of sheet 13 one step per draw call, so its speed follows the repaint
        // rate. Once done, the static frame and emblem are drawn instead.
        if (mainMenuIntroFrame < spriteAnimLengths[13][0]) {
          short frame = animFrameImages[13][0][mainMenuIntroFrame];
          int left = (screenWidth - frameImage.getWidth()) / 2;
          screenGraphics.drawImage(spriteSheets[13][frame], left + 19 + offsetX[13][0][mainMenuIntroFrame],
              slideY + 21 + offsetY[13][0][mainMenuIntroFrame], Graphics.TOP | Graphics.LEFT);
          mainMenuIntroFrame++;
        } else {
          screenGraphics.drawImage(frameImage, (screenWidth - frameImage.getWidth()) / 2 + 21, 20 + slideY, Graphics.TOP | Graphics.LEFT);
          drawEmblem(screenGraphics, slideY);
        }
      }
      // Items wait until mainMenuIntroTick passes the end of the sheet-13 animation by 5, unless the
      // menu is entered from a state other than 0, 13, 18 and 19.
      if (CGame.previousScene != 0 && CGame.previousScene != 13 && CGame.previousScene != 18 && CGame.previousScene != 19
          || mainMenuIntroTick > spriteAnimLengths[13][0] + 5) {
        int alpha = 100;
        if (openingStep < 8) {
          if (CGame.previousScene != 0 && CGame.previousScene != 18 && CGame.previousScene != 19
              && CGame.previousScene != 13 && CGame.previousScene != 12 && CGame.previousScene != 6
              && CGame.previousScene != 21) {
            // On a slide-in, items stay hidden through frame 4, then fade over frames 5..7 at 25,
            // 50 and 75.
            if (openingStep > 4 && openingStep < 8) {
              alpha = 100 * (openingStep - 4) / 4;
            }
          } else {
            alpha = 100 * openingStep / 8;
          }
        } else if (closingStep >= 0) {
          // Closing holds alpha 0 for steps 0..3, then gives 0, 25, 50, 75 from step 4.
          if (closingStep >= 4) {
            alpha = 100 * (closingStep - 4) / 4;
          } else {
            alpha = 0;
          }
        }
        boolean showAllItems = true;
        int notSelectedCol = blendColor(16777215, 8421504, alpha);
        int boxOuter;
        int boxInner;
        int selectedText;
        if (openingStep < 8) {
          if (CGame.previousScene != 0 && CGame.previousScene != 18 && CGame.previousScene != 19
              && CGame.previousScene != 13 && CGame.previousScene != 12 && CGame.previousScene != 6
              && CGame.previousScene != 21) {
            if (openingStep <= 4) {
              boxOuter = 8421504;
              boxInner = 16777215;
              selectedText = 8421504;
              showAllItems = false;
            } else {
              boxOuter = blendColor(8421504, 16777215, alpha);
              boxInner = blendColor(16777215, palette[frameCounter % palette.length], alpha);
              notSelectedCol = blendColor(16777215, 8421504, alpha);
              selectedText = blendColor(8421504, 3881787, alpha);
            }
          } else {
            boxOuter = blendColor(16777215, palette[frameCounter % palette.length], alpha);
            boxInner = blendColor(16777215, palette[frameCounter % palette.length], alpha);
            notSelectedCol = blendColor(16777215, 8421504, alpha);
            selectedText = blendColor(16777215, 3881787, alpha);
          }
        } else if (closingStep >= 0) {
          if (closingStep >= 4) {
            // Even and odd frames swap the two colors, so the box blinks while closing.
            boxOuter = frameCounter % 2 == 0 ? 8421504 : 16777215;
            boxInner = frameCounter % 2 == 1 ? 8421504 : 16777215;
            selectedText = frameCounter % 2 == 0 ? 8421504 : 16777215;
          } else {
            boxOuter = 8421504;
            boxInner = 16777215;
            selectedText = 8421504;
            showAllItems = false;
          }
        } else {
          boxInner = boxOuter = blendColor(16777215, palette[frameCounter % palette.length], alpha);
          selectedText = blendColor(16777215, 3881787, alpha);
        }
        // An extra light strip is drawn on screens under 140 pixels tall. setColor keeps only the
        // low 24 bits, so -1 sets 0xFFFFFF.
        if (screenHeight < 140) {
          screenGraphics.setColor(-1);
          screenGraphics.fillRect(0, 196 * screenHeight / 320, screenWidth, 10);
        }
        int firstItem = menuTop;
        int index;
        // The last menu entry is pinned to row 4, reference y 294, rather than following menuTop.
        if (selectedIndex == menuSize - 1) {
          index = 4;
        } else {
          index = selectedIndex - menuTop;
        }
        // Only the two-tone box follows the slide offset; the single-color box stays at its
        // resting row.
        if (boxInner != boxOuter) {
          screenGraphics.setColor(boxOuter);
          screenGraphics.fillRect(2, (slideY + 194 + 25 * index) * screenHeight / 320 - 2, screenWidth - 4,
              23 * screenHeight / 320 + 4);
          screenGraphics.setColor(boxInner);
          screenGraphics.fillRect(4, (slideY + 194 + 25 * index) * screenHeight / 320, screenWidth - 4 - 4,
              23 * screenHeight / 320);
        } else {
          screenGraphics.setColor(boxInner);
          screenGraphics.fillRect(2, (194 + 25 * index) * screenHeight / 320, screenWidth - 4,
              23 * screenHeight / 320);
        }
        int row = 0;
        // There are three scrolling entries from menuTop, so menuItems must hold at least menuTop
        // + 3 entries.
        for (int item = firstItem; item < firstItem + 3; item++) {
          // Only the selected entry carries slideY, so it alone slides.
          if (selectedIndex == item || showAllItems) {
            screenGraphics.setColor(selectedIndex == item ? selectedText : notSelectedCol);
            drawMultilineText(screenGraphics, menuItems[item], 30 * screenWidth / 240,
                (196 + 25 * row + (selectedIndex == item ? slideY : 0)) * screenHeight / 320,
                6144 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240,
                0 * screenHeight / 320, Graphics.TOP | Graphics.LEFT);
          }
          row++;
        }
        if (closingStep < 0) {
          screenGraphics.setColor(blendColor(boxInner, 16777215, 40));
          // The up marker shows when entries are hidden above. The down marker shows while menuTop
          // < menuSize - 4, that is, while the window ends before the pinned last entry.
          if (menuTop > 0) {
            fillArrowHead(screenGraphics, 211 * screenWidth / 240, 191 * screenHeight / 320, 16,
                25 * screenWidth / 240, 13 * screenHeight / 320);
          }
          if (menuTop < menuSize - 1 - 3) {
            fillArrowHead(screenGraphics, 211 * screenWidth / 240, 268 * screenHeight / 320, 32,
                25 * screenWidth / 240, 13 * screenHeight / 320);
          }
        }
        if (selectedIndex == menuSize - 1 || showAllItems) {
          screenGraphics.setColor(selectedIndex == menuSize - 1 ? selectedText : notSelectedCol);
          drawMultilineText(screenGraphics, labels[7], 30 * screenWidth / 240,
              (296 + (selectedIndex == menuSize - 1 ? slideY : 0)) * screenHeight / 320,
              6144 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320,
              Graphics.TOP | Graphics.LEFT);
        }
        drawFooter(screenGraphics);
        drawFrame(screenGraphics);
        return;
      }
      // Before the items may show, only the bottom strip is drawn, on g.
      g.setColor(3947580);
      g.fillRect(0, screenHeight - 9 * screenHeight / 320, screenWidth, 9 * screenHeight / 320);
      return;
    }
    case 4:
    {
      int slideY = 0;
      // The slide is skipped when returning to state 2, and reset to 0 further down when heading
      // to state 17.
      if (closingStep >= 0 && closingStep < 4 && nextState != 2) {
        int t = 100 - 100 * closingStep / 4;
        slideY = (4 - (141 + 25 * selectedIndex)) * t / 100;
      } else if (openingStep < 4 && CGame.previousScene != 2) {
        int t = 100 - 100 * openingStep / 4;
        slideY = 4 + (4 - (141 + 25 * selectedIndex)) * t / 100;
      }
      int alpha = 100;
      int fadeBase = 16777215;
      if (openingStep < 8) {
        if (CGame.previousScene == 2) {
          // Returning from state 2 fades in over all 8 frames with no slide.
          alpha = 100 * openingStep / 8;
        } else if (openingStep > 4 && openingStep < 8) {
          alpha = 100 * (openingStep - 4) / 4;
        }
      } else if (closingStep >= 0) {
        if (nextState == 2) {
          alpha = 100 * closingStep / 8;
        } else if (nextState == 17) {
          slideY = 0;
          if (closingStep >= 4) {
            alpha = 100;
          } else {
            alpha = 100 * closingStep / 4;
          }
          fadeBase = 0;
        } else if (closingStep >= 4) {
          alpha = 100 * (closingStep - 4) / 4;
        } else {
          alpha = 0;
        }
      }
      int titleOuter = 3881787;
      int titleInner = 8224125;
      int titleColor = 16777215;
      boolean showAllItems = true;
      int notSelectedCol = blendColor(fadeBase, 8421504, alpha);
      int footerColor = blendColor(fadeBase, 0, alpha);
      int boxOuter;
      int boxInner;
      int selectedText;
      if (openingStep < 8) {
        if (CGame.previousScene == 2) {
          boxOuter = blendColor(16777215, palette[frameCounter % palette.length], alpha);
          boxInner = blendColor(16777215, palette[frameCounter % palette.length], alpha);
          notSelectedCol = blendColor(16777215, 8421504, alpha);
          selectedText = blendColor(16777215, 3881787, alpha);
          footerColor = blendColor(16777215, 0, alpha);
          titleOuter = blendColor(8421504, 3881787, alpha);
          titleInner = blendColor(16777215, 8421504, alpha);
          titleColor = blendColor(8421504, 16777215, alpha);
        } else if (openingStep <= 4) {
          boxOuter = 8421504;
          boxInner = 16777215;
          selectedText = 8421504;
          showAllItems = false;
          titleOuter = 16777215;
          titleInner = 16777215;
          titleColor = 16777215;
        } else {
          boxOuter = blendColor(8421504, 16777215, alpha);
          boxInner = blendColor(16777215, palette[frameCounter % palette.length], alpha);
          notSelectedCol = blendColor(16777215, 8421504, alpha);
          footerColor = blendColor(16777215, 0, alpha);
          selectedText = blendColor(8421504, 3881787, alpha);
          titleOuter = blendColor(16777215, 3881787, alpha);
          titleInner = blendColor(16777215, 8224125, alpha);
          titleColor = 16777215;
        }
      } else if (closingStep >= 0) {
        if (nextState == 2) {
          boxInner = boxOuter = blendColor(16777215, palette[frameCounter % palette.length], alpha);
          selectedText = blendColor(16777215, 3881787, alpha);
          titleOuter = blendColor(8421504, 3881787, alpha);
          titleInner = blendColor(16777215, 8421504, alpha);
          titleColor = blendColor(8421504, 16777215, alpha);
        } else if (nextState == 17) {
          boxOuter = blendColor(fadeBase, frameCounter % 2 == 0 ? 8421504 : 16777215, alpha);
          boxInner = blendColor(fadeBase, frameCounter % 2 == 1 ? 8421504 : 16777215, alpha);
          selectedText = blendColor(fadeBase, 3881787, alpha);
          titleOuter = blendColor(fadeBase, 3881787, alpha);
          titleInner = blendColor(fadeBase, 8421504, alpha);
          titleColor = blendColor(fadeBase, 16777215, alpha);
        } else if (closingStep >= 4) {
          boxOuter = frameCounter % 2 == 0 ? 8421504 : 16777215;
          boxInner = frameCounter % 2 == 1 ? 8421504 : 16777215;
          selectedText = frameCounter % 2 == 0 ? 8421504 : 16777215;
          titleOuter = blendColor(16777215, 3881787, alpha);
          titleInner = blendColor(16777215, 8421504, alpha);
          titleColor = 16777215;
        } else {
          boxOuter = 8421504;
          boxInner = 16777215;
          selectedText = 8421504;
          showAllItems = false;
          titleOuter = 16777215;
          titleInner = 16777215;
          titleColor = 16777215;
        }
      } else {
        boxInner = boxOuter = blendColor(16777215, palette[frameCounter % palette.length], alpha);
        selectedText = blendColor(16777215, 3881787, alpha);
      }
      if (closingStep >= 0 && nextState == 17) {
        screenGraphics.setColor(blendColor(fadeBase, 16777215, alpha));
      } else {
        screenGraphics.setColor(16777215);
      }
      screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
      screenGraphics.setColor(titleOuter);
      screenGraphics.fillRect(2, 2, screenWidth - 8 + 4, 18 * screenHeight / 320 + 4);
      screenGraphics.setColor(titleInner);
      screenGraphics.fillRect(4, 4, screenWidth - 8, 18 * screenHeight / 320);
      screenGraphics.setColor(titleColor);
      drawMultilineText(screenGraphics, labels[6], 30 * screenWidth / 240, 6 * screenHeight / 320,
          6144 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.TOP | Graphics.LEFT);
      screenGraphics.setColor(blendColor(fadeBase, palette[frameCounter % palette.length], alpha));
      // A fourth entry appears once unlockedCount is above 0. The last entry is always pinned to
      // reference y 272.
      int itemCount = 3;
      if (unlockedCount > 0) {
        itemCount++;
      }
      int boxY;
      if (selectedIndex == itemCount - 1) {
        boxY = 272;
      } else {
        boxY = 141 + 25 * selectedIndex;
      }
      if (boxInner != boxOuter) {
        screenGraphics.setColor(boxOuter);
        screenGraphics.fillRect(2, (slideY + boxY) * screenHeight / 320 - 2, screenWidth - 4,
            23 * screenHeight / 320 + 4);
        screenGraphics.setColor(boxInner);
        screenGraphics.fillRect(4, (slideY + boxY) * screenHeight / 320, screenWidth - 4 - 4,
            23 * screenHeight / 320);
      } else {
        screenGraphics.setColor(boxInner);
        screenGraphics.fillRect(2, boxY * screenHeight / 320, screenWidth - 4, 23 * screenHeight / 320);
      }
      int item;
      // With levels unlocked the rows are labels 4, 3, 13 and 2; otherwise they are 11, 13 and 2.
      // item tracks the row index of labels[13] so selectedIndex lines up.
      if (unlockedCount > 0) {
        if (selectedIndex == 0 || showAllItems) {
          screenGraphics.setColor(selectedIndex == 0 ? selectedText : notSelectedCol);
          drawMultilineText(screenGraphics, labels[4], 30 * screenWidth / 240, 143 * screenHeight / 320,
              6144 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320,
              Graphics.TOP | Graphics.LEFT);
        }
        if (selectedIndex == 1 || showAllItems) {
          screenGraphics.setColor(selectedIndex == 1 ? selectedText : notSelectedCol);
          drawMultilineText(screenGraphics, labels[3], 30 * screenWidth / 240,
              (168 + (selectedIndex == 1 ? slideY : 0)) * screenHeight / 320, 6144 * screenWidth / 240,
              6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.TOP | Graphics.LEFT);
        }
        item = 2;
      } else {
        if (selectedIndex == 0 || showAllItems) {
          screenGraphics.setColor(selectedIndex == 0 ? selectedText : notSelectedCol);
          drawMultilineText(screenGraphics, labels[11], 30 * screenWidth / 240, 143 * screenHeight / 320,
              6144 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320,
              Graphics.TOP | Graphics.LEFT);
        }
        item = 1;
      }
      if (selectedIndex == item || showAllItems) {
        screenGraphics.setColor(selectedIndex == item ? selectedText : notSelectedCol);
        drawMultilineText(screenGraphics, labels[13], 30 * screenWidth / 240,
            (143 + 25 * item + (selectedIndex == item ? slideY : 0)) * screenHeight / 320,
            6144 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320,
            Graphics.TOP | Graphics.LEFT);
      }
      item++;
      if (selectedIndex == item || showAllItems) {
        screenGraphics.setColor(selectedIndex == item ? selectedText : notSelectedCol);
        drawMultilineText(screenGraphics, labels[2], 30 * screenWidth / 240, 274 * screenHeight / 320,
            6144 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320,
            Graphics.TOP | Graphics.LEFT);
      }
      // Otherwise the Graphics keeps the last text color for the calls below.
      if (showAllItems) {
        screenGraphics.setColor(footerColor);
      }
      // The fade to state 17 draws the footer text in faded colors and skips the frame.
      if (closingStep >= 0 && nextState == 17) {
        drawFooterText(screenGraphics, blendColor(fadeBase, 3947580, alpha), blendColor(fadeBase, 12566463, alpha));
        return;
      }
      drawFooter(screenGraphics);
      drawFrame(screenGraphics);
      return;
    }
    case 5:
    {
      int alpha = 100;
      int fadeBase = 16777215;
      if (openingStep < 8) {
        alpha = 100 * openingStep / 8;
      } else if (closingStep >= 0) {
        // Going back to state 4 fades on the light base; any other target fades on fadeBase 0.
        if (nextState == 4) {
          alpha = 100 * closingStep / 8;
        } else {
          fadeBase = 0;
          alpha = 100 * closingStep / 8;
        }
      }
      int titleOuter = 3881787;
      int titleInner = 8224125;
      int titleColor = 16777215;
      int notSelectedCol = blendColor(fadeBase, 8421504, alpha);
      int footerColor = blendColor(fadeBase, 0, alpha);
      int cellBorder = 8224125;
      int cellFill = 16777215;
      int cellShadow = 12566463;
      int numberColor = 0;
      int lockedFill = 14869218;
      int lockedNumberColor = 12566463;
      int selectedCell;
      int selectedText;
      if (openingStep < 8) {
        selectedCell = blendColor(fadeBase, palette[frameCounter % palette.length], alpha);
        notSelectedCol = blendColor(fadeBase, 8421504, alpha);
        selectedText = blendColor(fadeBase, 3881787, alpha);
        footerColor = blendColor(fadeBase, 0, alpha);
        titleOuter = blendColor(8421504, 3881787, alpha);
        titleInner = blendColor(fadeBase, 8421504, alpha);
        titleColor = blendColor(8421504, 16777215, alpha);
        cellBorder = blendColor(fadeBase, 8224125, alpha);
        cellFill = blendColor(fadeBase, 16777215, alpha);
        cellShadow = blendColor(fadeBase, 12566463, alpha);
        numberColor = blendColor(fadeBase, 0, alpha);
        lockedFill = blendColor(fadeBase, 14869218, alpha);
        lockedNumberColor = blendColor(fadeBase, 12566463, alpha);
      } else if (closingStep >= 0) {
        if (nextState == 17) {
          titleOuter = blendColor(fadeBase, 3881787, alpha);
          titleColor = blendColor(fadeBase, 16777215, alpha);
        } else {
          titleOuter = blendColor(8421504, 3881787, alpha);
          titleColor = blendColor(8421504, 16777215, alpha);
        }
        selectedCell = blendColor(fadeBase, palette[frameCounter % palette.length], alpha);
        selectedText = blendColor(fadeBase, 3881787, alpha);
        titleInner = blendColor(fadeBase, 8421504, alpha);
        cellBorder = blendColor(fadeBase, 8224125, alpha);
        cellFill = blendColor(fadeBase, 16777215, alpha);
        cellShadow = blendColor(fadeBase, 12566463, alpha);
        numberColor = blendColor(fadeBase, 0, alpha);
        lockedFill = blendColor(fadeBase, 14869218, alpha);
        lockedNumberColor = blendColor(fadeBase, 12566463, alpha);
      } else {
        selectedCell = blendColor(fadeBase, palette[frameCounter % palette.length], alpha);
        selectedText = blendColor(fadeBase, 3881787, alpha);
      }
      screenGraphics.setColor(blendColor(fadeBase, 16777215, alpha));
      screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
      screenGraphics.setColor(titleOuter);
      screenGraphics.fillRect(2, 2, screenWidth - 8 + 4, 18 * screenHeight / 320 + 4);
      screenGraphics.setColor(titleInner);
      screenGraphics.fillRect(4, 4, screenWidth - 8, 18 * screenHeight / 320);
      screenGraphics.setColor(titleColor);
      drawMultilineText(screenGraphics, labels[3], 30 * screenWidth / 240, 6 * screenHeight / 320,
          6144 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.TOP | Graphics.LEFT);
      screenGraphics.setColor(palette[frameCounter % palette.length]);
      // Clips to the grid band, reference rows 50 to 182, so scrolled cells stay off the title and
      // the panel below.
      screenGraphics.setClip(0, 50 * screenHeight / 320, screenWidth, 132 * screenHeight / 320);
      for (int level = 0; level < levelNames.length; level++) {
        // The level grid has five columns on a 31-pixel reference pitch from (47, 58), scrolled up
        // by currentOffsetY. Index 6 sits at column 1, row 1: x 78, y 89 minus the offset.
        int cellX = 47 + level % 5 * 31;
        int cellY = -currentOffsetY + 58 + level / 5 * 31;
        screenGraphics.setColor(cellShadow);
        screenGraphics.fillRect(cellX * screenWidth / 240 + 2, cellY * screenHeight / 320 + 2,
            21 * screenWidth / 240, 21 * screenHeight / 320);
        boolean locked = false;
        // The last three levels stay locked while totalCollectedCoins() is below totalRequiredCoins(),
        // whatever unlockedCount says.
        if (level >= levelNames.length - 3 && totalCollectedCoins() < totalRequiredCoins()) {
          locked = true;
        }
        // unlockedCount is inclusive: level indices 0 through unlockedCount are drawn as
        // selectable.
        if (level <= unlockedCount && !locked) {
          if (level == selectedIndex) {
            screenGraphics.setColor(selectedCell);
            screenGraphics.fillRect(cellX * screenWidth / 240, cellY * screenHeight / 320, 21 * screenWidth / 240,
                21 * screenHeight / 320);
          } else {
            screenGraphics.setColor(cellBorder);
            screenGraphics.fillRect(cellX * screenWidth / 240, cellY * screenHeight / 320, 21 * screenWidth / 240,
                21 * screenHeight / 320);
            // levelCellFade tints the cell in 15 steps. A value of 6 gives blendColor weight 100 * 6 /
            // 15 = 40. The tint is dropped while closing.
            if (levelCellFade[level] > 0 && closingStep < 0) {
              screenGraphics.setColor(blendColor(fadeBase, levelCellFadeColors[level], 100 * levelCellFade[level] / 15));
            } else {
              screenGraphics.setColor(cellFill);
            }
            screenGraphics.fillRect(cellX * screenWidth / 240 + 1, cellY * screenHeight / 320 + 1,
                21 * screenWidth / 240 - 2, 21 * screenHeight / 320 - 2);
          }
          g.setColor(numberColor);
        } else {
          screenGraphics.setColor(lockedFill);
          screenGraphics.fillRect(cellX * screenWidth / 240 + 2 + 2, cellY * screenHeight / 320 + 2 + 2,
              21 * screenWidth / 240 - 4, 21 * screenHeight / 320 - 4);
          g.setColor(lockedNumberColor);
        }
        drawMultilineText(screenGraphics, String.valueOf(level + 1), (cellX + 10) * screenWidth / 240 + 2,
            (cellY + 10 - 1) * screenHeight / 320 + 2, 3276 * screenWidth / 240, 4096 * screenHeight / 320,
            1 * screenWidth / 240, 0 * screenHeight / 320, Graphics.VCENTER | Graphics.HCENTER);
      }
      // Restores the full clip before drawing below the grid.
      screenGraphics.setClip(0, 0, screenWidth, screenHeight);
      // Index levelNames.length is the return row, one past the last level.
      if (selectedIndex == levelNames.length + 1 - 1) {
        screenGraphics.setColor(selectedCell);
        screenGraphics.fillRect(2, 272 * screenHeight / 320, screenWidth - 4, 23 * screenHeight / 320);
      }
      if (selectedIndex != levelNames.length && highlightOffset >= 0) {
        // infoAlpha reaches 100 at highlightOffset 7, two steps after the slide ends at 5. While
        // closing it follows the screen alpha instead.
        int infoAlpha = 100 * highlightOffset / 7;
        int slide = 100 * highlightOffset / 5;
        if (slide > 100) {
          slide = 100;
        }
        if (closingStep >= 0) {
          infoAlpha = alpha;
        }
        int headerColor = blendColor(fadeBase, 12566463, infoAlpha);
        int bodyColor = blendColor(fadeBase, 14869218, infoAlpha);
        int textColor = blendColor(fadeBase, 16777215, infoAlpha);
        screenGraphics.setColor(headerColor);
        screenGraphics.fillRect(2 * screenWidth / 240, 204 * screenHeight / 320, 236 * screenWidth / 240,
            32 * screenHeight / 320);
        screenGraphics.setColor(bodyColor);
        screenGraphics.fillRect(2 * screenWidth / 240, 236 * screenHeight / 320, 236 * screenWidth / 240,
            30 * screenHeight / 320);
        screenGraphics.setColor(textColor);
        if ((9 + measureText(levelDescriptions[selectedIndex], 6144 * screenWidth / 240, 0 * screenHeight / 320))
            * screenWidth / 240 >= 185 * screenWidth / 240) {
          // split the description at the last space that still fits on the first line
          int space = 0;
          // The whole description was measured as too wide, so the loop stops at the latest when
          // space reaches the appended trailing space.
          String paddedDescription = levelDescriptions[selectedIndex] + " ";
          int lastSpace;
          do {
            lastSpace = space;
            space = paddedDescription.indexOf(" ", space + 1);
          } while ((9 + measureText(paddedDescription.substring(0, space), 6144 * screenWidth / 240, 0 * screenWidth / 240))
              * screenWidth / 240 < 185 * screenWidth / 240);
          // lastSpace is the last break whose prefix still fits. The second line resumes just
          // after that space.
          drawMultilineText(screenGraphics, levelDescriptions[selectedIndex].substring(0, lastSpace),
              9 * screenWidth / 240, 217 * screenHeight / 320, 6144 * screenWidth / 240, 6144 * screenHeight / 320,
              0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.BASELINE | Graphics.LEFT);
          drawMultilineText(screenGraphics,
              levelDescriptions[selectedIndex].substring(lastSpace + 1, levelDescriptions[selectedIndex].length()),
              9 * screenWidth / 240, (((fontLineSpacing + 1) * 6144 >> 12) + 204 + 13) * screenHeight / 320,
              6144 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320,
              Graphics.BASELINE | Graphics.LEFT);
        } else {
          drawMultilineText(screenGraphics, levelDescriptions[selectedIndex], 9 * screenWidth / 240,
              217 * screenHeight / 320, 6144 * screenWidth / 240, 6144 * screenHeight / 320,
              0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.BASELINE | Graphics.LEFT);
        }
        screenGraphics.setColor(0);
        // slide runs 0..100 as highlightOffset goes 0..5 and is capped there. The slot therefore
        // moves from reference x -50 to 185.
        int slotX = slide * 235 / 100 - 50;
        drawLevelCard(screenGraphics, slotX * screenWidth / 240, 204 * screenHeight / 320, infoAlpha, fadeBase,
            selectedIndex);
        for (int dot = 0; dot < levelCoinTotals[selectedIndex]; dot++) {
          // Dots fill ten per row from the right. Dot 0 is column 9 and dot 10 starts row 1; rows
          // are 11 reference pixels apart.
          int column = 9 - dot % 10;
          int dotRow = dot / 10;
          // A dot appears only once the sliding slot has passed it. Dot 0, at x 137, needs slotX
          // of at least 143.
          if (slotX >= 47 + column * 10 + 6) {
            // Dots below this level's itemCounts value use the cycling palette; the rest use a
            // flat color. levelCoinTotals sets how many dots exist.
            if (itemCounts[selectedIndex] > dot) {
              screenGraphics.setColor(blendColor(fadeBase, palette[((frameCounter - dot) % palette.length + palette.length) % palette.length], infoAlpha));
            } else {
              screenGraphics.setColor(blendColor(fadeBase, 8224125, infoAlpha));
            }
            screenGraphics.fillRect((47 + column * 10) * screenWidth / 240, (242 + dotRow * 11) * screenHeight / 320,
                6 * screenWidth / 240, 6 * screenHeight / 320);
          }
        }
      }
      screenGraphics.setColor(selectedIndex == levelNames.length ? selectedText : notSelectedCol);
      drawMultilineText(screenGraphics, labels[2], 30 * screenWidth / 240, 274 * screenHeight / 320,
          6144 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.TOP | Graphics.LEFT);
      screenGraphics.setColor(selectedText);
      fillArrowHead(screenGraphics, screenWidth - 15 * screenWidth / 240, 50 * screenHeight / 320, 16,
          10 * screenWidth / 240, 10 * screenHeight / 320);
      fillArrowHead(screenGraphics, screenWidth - 15 * screenWidth / 240, 182 * screenHeight / 320, 32,
          10 * screenWidth / 240, 10 * screenHeight / 320);
      screenGraphics.setColor(footerColor);
      if (closingStep >= 0 && nextState == 17) {
        drawFooterText(screenGraphics, blendColor(fadeBase, 3947580, alpha), blendColor(fadeBase, 12566463, alpha));
        return;
      }
      drawFooter(screenGraphics);
      drawFrame(screenGraphics);
      return;
    }
    case 6:
      drawPauseMenu(screenGraphics);
      return;
    case 7:
    {
      int alpha = 100;
      if (openingStep < 8) {
        alpha = 100 * openingStep / 8;
      } else if (closingStep >= 0) {
        alpha = 100 * closingStep / 8;
      }
      int titleOuter = 3881787;
      int titleInner = 8224125;
      int titleColor = 16777215;
      int notSelectedCol = blendColor(16777215, 8421504, alpha);
      int footerColor = blendColor(16777215, 0, alpha);
      int selectedText;
      if (openingStep < 8) {
        notSelectedCol = blendColor(16777215, 8421504, alpha);
        selectedText = blendColor(16777215, 3881787, alpha);
        footerColor = blendColor(16777215, 0, alpha);
        titleOuter = blendColor(8421504, 3881787, alpha);
        titleInner = blendColor(16777215, 8421504, alpha);
        titleColor = blendColor(8421504, 16777215, alpha);
      } else if (closingStep >= 0) {
        selectedText = blendColor(16777215, 3881787, alpha);
        titleOuter = blendColor(8421504, 3881787, alpha);
        titleInner = blendColor(16777215, 8421504, alpha);
        titleColor = blendColor(8421504, 16777215, alpha);
      } else {
        selectedText = blendColor(16777215, 3881787, alpha);
      }
      screenGraphics.setColor(16777215);
      screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
      screenGraphics.setColor(titleOuter);
      screenGraphics.fillRect(2, 2, screenWidth - 8 + 4, 18 * screenHeight / 320 + 4);
      screenGraphics.setColor(titleInner);
      screenGraphics.fillRect(4, 4, screenWidth - 8, 18 * screenHeight / 320);
      screenGraphics.setColor(titleColor);
      drawMultilineText(screenGraphics, labels[5], 30 * screenWidth / 240, 6 * screenHeight / 320,
          6144 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.TOP | Graphics.LEFT);
      screenGraphics.setColor(notSelectedCol);
      // Strings and colors are matched by index, so both arrays must stay the same length. Scroll
      // position comes from milliseconds since startTime.
      drawScrollingLines(screenGraphics, 0, 40 * screenHeight / 320, screenWidth,
          272 * screenHeight / 320 - 40 * screenHeight / 320,
          new String[] { "Code / Prod.", "Alex Morgan", "Graphics", "Game design", "Chris Bell", "Sound design",
              "Dana Reed", "Jordan Hale", "Publisher", "Example Publishing",
              "version:" + versionString + (demoMode ? " demo" : ""), "Contact", "contact@studio.example" },
          new int[] { notSelectedCol, selectedText, notSelectedCol, notSelectedCol, selectedText, notSelectedCol,
              selectedText, selectedText, notSelectedCol, selectedText, notSelectedCol, notSelectedCol,
              selectedText },
          16 * screenHeight / 320, System.currentTimeMillis() - startTime);
      screenGraphics.setColor(selectedText);
      drawMultilineText(screenGraphics, labels[2], 30 * screenWidth / 240, 274 * screenHeight / 320,
          6144 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.TOP | Graphics.LEFT);
      screenGraphics.setColor(footerColor);
      drawFooter(screenGraphics);
      drawFrame(screenGraphics);
      return;
    }
    case 8:
    {
      int slideY = 0;
      if (nextState != 23 && closingStep >= 0 && closingStep < 4 && nextState != 2) {
        int t = 100 - 100 * closingStep / 4;
        slideY = (4 - (141 + 25 * selectedIndex)) * t / 100;
      } else if (openingStep < 4 && CGame.previousScene != 2 && CGame.previousScene != 23) {
        int t = 100 - 100 * openingStep / 4;
        slideY = 4 + (4 - (141 + 25 * selectedIndex)) * t / 100;
      }
      int alpha = 100;
      if (openingStep < 8) {
        if (CGame.previousScene != 2 && CGame.previousScene != 23) {
          if (openingStep > 4 && openingStep < 8) {
            alpha = 100 * (openingStep - 4) / 4;
          }
        } else {
          alpha = 100 * openingStep / 8;
        }
      } else if (closingStep >= 0) {
        if (nextState == 2) {
          alpha = 100 * closingStep / 8;
        } else if (closingStep >= 4) {
          alpha = 100 * (closingStep - 4) / 4;
        } else {
          alpha = 0;
        }
      }
      int titleOuter = 3881787;
      int titleInner = 8224125;
      int titleColor = 16777215;
      boolean showAllItems = true;
      int notSelectedCol = blendColor(16777215, 8421504, alpha);
      int footerColor = blendColor(16777215, 0, alpha);
      int boxOuter;
      int boxInner;
      int selectedText;
      if (openingStep < 8) {
        if (CGame.previousScene == 2) {
          boxOuter = blendColor(16777215, palette[frameCounter % palette.length], alpha);
          boxInner = blendColor(16777215, palette[frameCounter % palette.length], alpha);
          notSelectedCol = blendColor(16777215, 8421504, alpha);
          selectedText = blendColor(16777215, 3881787, alpha);
          footerColor = blendColor(16777215, 0, alpha);
          titleOuter = blendColor(8421504, 3881787, alpha);
          titleInner = blendColor(16777215, 8421504, alpha);
          titleColor = blendColor(8421504, 16777215, alpha);
        } else if (CGame.previousScene == 23) {
          boxOuter = blendColor(16777215, palette[frameCounter % palette.length], alpha);
          boxInner = blendColor(16777215, palette[frameCounter % palette.length], alpha);
          notSelectedCol = blendColor(16777215, 8421504, alpha);
          selectedText = blendColor(16777215, 3881787, alpha);
          footerColor = blendColor(16777215, 0, alpha);
          titleOuter = blendColor(16777215, 3881787, alpha);
          titleInner = blendColor(16777215, 8421504, alpha);
          titleColor = blendColor(16777215, 16777215, alpha);
        } else if (openingStep <= 4) {
          boxOuter = 8421504;
          boxInner = 16777215;
          selectedText = 8421504;
          showAllItems = false;
          titleOuter = 16777215;
          titleInner = 16777215;
          titleColor = 16777215;
        } else {
          boxOuter = blendColor(8421504, 16777215, alpha);
          boxInner = blendColor(16777215, palette[frameCounter % palette.length], alpha);
          notSelectedCol = blendColor(16777215, 8421504, alpha);
          footerColor = blendColor(16777215, 0, alpha);
          selectedText = blendColor(8421504, 3881787, alpha);
          titleOuter = blendColor(16777215, 3881787, alpha);
          titleInner = blendColor(16777215, 8224125, alpha);
          titleColor = 16777215;
        }
      } else if (closingStep >= 0) {
        if (nextState == 2) {
          boxInner = boxOuter = blendColor(16777215, palette[frameCounter % palette.length], alpha);
          selectedText = blendColor(16777215, 3881787, alpha);
          titleOuter = blendColor(8421504, 3881787, alpha);
          titleInner = blendColor(16777215, 8421504, alpha);
          titleColor = blendColor(8421504, 16777215, alpha);
        } else if (closingStep >= 4) {
          boxOuter = frameCounter % 2 == 0 ? 8421504 : 16777215;
          boxInner = frameCounter % 2 == 1 ? 8421504 : 16777215;
          selectedText = frameCounter % 2 == 0 ? 8421504 : 16777215;
          titleOuter = blendColor(16777215, 3881787, alpha);
          titleInner = blendColor(16777215, 8421504, alpha);
          titleColor = 16777215;
        } else if (nextState == 23) {
          boxInner = boxOuter = blendColor(16777215, palette[frameCounter % palette.length], alpha);
          selectedText = blendColor(16777215, 3881787, alpha);
          titleOuter = blendColor(16777215, 3881787, alpha);
          titleInner = blendColor(16777215, 8421504, alpha);
          titleColor = blendColor(16777215, 16777215, alpha);
        } else {
          boxOuter = 8421504;
          boxInner = 16777215;
          selectedText = 8421504;
          showAllItems = false;
          titleOuter = 16777215;
          titleInner = 16777215;
          titleColor = 16777215;
        }
      } else {
        boxInner = boxOuter = blendColor(16777215, palette[frameCounter % palette.length], alpha);
        selectedText = blendColor(16777215, 3881787, alpha);
      }
      screenGraphics.setColor(16777215);
      screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
      screenGraphics.setColor(titleOuter);
      screenGraphics.fillRect(2, 2, screenWidth - 8 + 4, 18 * screenHeight / 320 + 4);
      screenGraphics.setColor(titleInner);
      screenGraphics.fillRect(4, 4, screenWidth - 8, 18 * screenHeight / 320);
      screenGraphics.setColor(titleColor);
      drawMultilineText(screenGraphics, labels[12], 30 * screenWidth / 240, 6 * screenHeight / 320,
          6144 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.TOP | Graphics.LEFT);
      screenGraphics.setColor(palette[frameCounter % palette.length]);
      // There are six possible rows. Flags remove the confirm and difficulty rows and shift later
      // rows up. A removed row is set to -1, which never equals a non-negative selectedIndex. With
      // neither flag set the rows are confirm 0, music 1, difficulty 2, language 3 and return 4,
      // five in all.
      int itemCount = 6;
      int tiltRow = 0;
      int musicRow = 1;
      int vibrationRow = 2;
      int languageRow = 3;
      int returnRow = 5;
      if (GameConfig.noSensor) {
        itemCount--;
        tiltRow = -1;
        musicRow--;
        vibrationRow--;
        languageRow--;
        returnRow--;
      }
      if (GameConfig.noVibration) {
        itemCount--;
        vibrationRow = -1;
        languageRow--;
        returnRow--;
      }
      // One slot is always dropped, so returnRow ends as itemCount - 1, the row pinned at y 272.
      // With both flags set, itemCount is 3 and returnRow is 2.
      itemCount--;
      returnRow--;
      int boxY;
      if (selectedIndex == itemCount - 1) {
        boxY = 272;
      } else {
        boxY = 141 + 25 * selectedIndex;
      }
      if (boxInner != boxOuter) {
        screenGraphics.setColor(boxOuter);
        screenGraphics.fillRect(2, -2 + (slideY + boxY) * screenHeight / 320, screenWidth - 4,
            23 * screenHeight / 320 + 4);
        screenGraphics.setColor(boxInner);
        screenGraphics.fillRect(4, (slideY + boxY) * screenHeight / 320, screenWidth - 4 - 4,
            23 * screenHeight / 320);
      } else {
        screenGraphics.setColor(boxInner);
        screenGraphics.fillRect(2, boxY * screenHeight / 320, screenWidth - 4, 23 * screenHeight / 320);
      }
      // Value arrows show only on toggle rows, after the opening and with closingStep at -1.
      // frameCounter / 2 % 3 moves them 0..2 reference pixels outward every two frames.
      if (openingStep >= 8 && closingStep == -1 && (selectedIndex == musicRow || selectedIndex == vibrationRow
          || selectedIndex == languageRow || selectedIndex == tiltRow)) {
        drawArrow(screenGraphics, (150 - frameCounter / 2 % 3) * screenWidth / 240,
            (141 + 25 * selectedIndex + 11) * screenHeight / 320 - 10, 4);
        drawArrow(screenGraphics, (216 + frameCounter / 2 % 3) * screenWidth / 240,
            (141 + 25 * selectedIndex + 11) * screenHeight / 320 - 10, 8);
      }
      // The confirm row exists only while noSensor is false, matching tiltRow -1 above.
      if (!GameConfig.noSensor && (selectedIndex == tiltRow || showAllItems)) {
        screenGraphics.setColor(selectedIndex == tiltRow ? selectedText : notSelectedCol);
        drawMultilineText(screenGraphics, labels[53], 30 * screenWidth / 240,
            (143 + 25 * tiltRow) * screenHeight / 320, 6144 * screenWidth / 240, 6144 * screenHeight / 320,
            0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.TOP | Graphics.LEFT);
        drawMultilineText(screenGraphics, tiltControl == 1 ? labels[16] : labels[17], 170 * screenWidth / 240,
            (143 + 25 * tiltRow) * screenHeight / 320, 6144 * screenWidth / 240, 6144 * screenHeight / 320,
            0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.TOP | Graphics.LEFT);
      }
      if (selectedIndex == musicRow || showAllItems) {
        screenGraphics.setColor(selectedIndex == musicRow ? selectedText : notSelectedCol);
        drawMultilineText(screenGraphics, labels[10], 30 * screenWidth / 240,
            (143 + 25 * musicRow) * screenHeight / 320, 6144 * screenWidth / 240, 6144 * screenHeight / 320,
            0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.TOP | Graphics.LEFT);
        drawMultilineText(screenGraphics, musicSetting == 1 ? labels[16] : labels[17], 170 * screenWidth / 240,
            (143 + 25 * musicRow) * screenHeight / 320, 6144 * screenWidth / 240, 6144 * screenHeight / 320,
            0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.TOP | Graphics.LEFT);
      }
      if (!GameConfig.noVibration && (selectedIndex == vibrationRow || showAllItems)) {
        screenGraphics.setColor(selectedIndex == vibrationRow ? selectedText : notSelectedCol);
        drawMultilineText(screenGraphics, labels[15], 30 * screenWidth / 240,
            (143 + 25 * vibrationRow) * screenHeight / 320, 6144 * screenWidth / 240, 6144 * screenHeight / 320,
            0 * screenWidth / 240, 0 * screenWidth / 240, Graphics.TOP | Graphics.LEFT);
        drawMultilineText(screenGraphics, vibrationSetting == 1 ? labels[16] : labels[17], 170 * screenWidth / 240,
            (143 + 25 * vibrationRow) * screenHeight / 320, 6144 * screenWidth / 240, 6144 * screenHeight / 320,
            0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.TOP | Graphics.LEFT);
      }
      if (selectedIndex == languageRow || showAllItems) {
        screenGraphics.setColor(selectedIndex == languageRow ? selectedText : notSelectedCol);
        drawMultilineText(screenGraphics, labels[9], 30 * screenWidth / 240,
            (143 + 25 * languageRow) * screenHeight / 320, 6144 * screenWidth / 240, 6144 * screenHeight / 320,
            0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.TOP | Graphics.LEFT);
        drawMultilineText(screenGraphics, labels[0], 170 * screenWidth / 240,
            (143 + 25 * languageRow) * screenHeight / 320, 6144 * screenWidth / 240, 6144 * screenHeight / 320,
            0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.TOP | Graphics.LEFT);
      }
      if (selectedIndex == returnRow || showAllItems) {
        screenGraphics.setColor(selectedIndex == returnRow ? selectedText : notSelectedCol);
        drawMultilineText(screenGraphics, labels[2], 30 * screenWidth / 240, 274 * screenHeight / 320,
            6144 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320,
            Graphics.TOP | Graphics.LEFT);
      }
      if (showAllItems) {
        screenGraphics.setColor(footerColor);
      }
      drawFooter(screenGraphics);
      drawFrame(screenGraphics);
      return;
    }
    case 9:
      drawLevelResults(screenGraphics);
      return;
    case 10:
    {
      int alpha = 100;
      if (openingStep < 8) {
        alpha = 100 * openingStep / 8;
      } else if (closingStep >= 0) {
        alpha = 100 * closingStep / 8;
      }
      int titleOuter = 3881787;
      int titleInner = 8224125;
      int titleColor = 16777215;
      int footerColor = blendColor(16777215, 0, alpha);
      int panelOuter;
      int panelInner;
      int textColor;
      if (openingStep < 8) {
        panelOuter = blendColor(16777215, 3881787, alpha);
        panelInner = blendColor(16777215, 8224125, alpha);
        textColor = blendColor(16777215, 3881787, alpha);
        footerColor = blendColor(16777215, 0, alpha);
        titleOuter = blendColor(8421504, 3881787, alpha);
        titleInner = blendColor(16777215, 8421504, alpha);
        titleColor = blendColor(8421504, 16777215, alpha);
      } else if (closingStep >= 0) {
        panelOuter = blendColor(16777215, 3881787, alpha);
        panelInner = blendColor(16777215, 8224125, alpha);
        textColor = blendColor(16777215, 3881787, alpha);
        titleOuter = blendColor(8421504, 3881787, alpha);
        titleInner = blendColor(16777215, 8421504, alpha);
        titleColor = blendColor(8421504, 16777215, alpha);
      } else {
        panelOuter = blendColor(16777215, 3881787, alpha);
        panelInner = blendColor(16777215, 8224125, alpha);
        textColor = blendColor(16777215, 3881787, alpha);
      }
      screenGraphics.setColor(16777215);
      screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
      screenGraphics.setColor(titleOuter);
      screenGraphics.fillRect(2, 2, screenWidth - 8 + 4, 18 * screenHeight / 320 + 4);
      screenGraphics.setColor(titleInner);
      screenGraphics.fillRect(4, 4, screenWidth - 8, 18 * screenHeight / 320);
      screenGraphics.setColor(titleColor);
      drawMultilineText(screenGraphics, labels[8], 30 * screenWidth / 240, 6 * screenHeight / 320,
          6144 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.TOP | Graphics.LEFT);
      screenGraphics.setColor(textColor);
      // Help has four pages chosen by selectedIndex 0..3. Any other value draws only the title,
      // the return label and the footer.
      if (selectedIndex == 0) {
        int animation = 0;
        int frame = 0;
        // time is already reduced to 0..239, so the later time % 240 tests see the same value.
        int time = helpDemoTick % 240;
        int highlightKey = 0;
        screenGraphics.setColor(panelOuter);
        screenGraphics.fillRect(2 * screenWidth / 240, 24 * screenHeight / 320, 236 * screenWidth / 240,
            55 * screenHeight / 320);
        screenGraphics.setColor(panelInner);
        screenGraphics.fillRect(4 * screenWidth / 240, 26 * screenHeight / 320, 232 * screenWidth / 240,
            51 * screenHeight / 320);
        screenGraphics.setColor(16777215);
        boolean showPad = GameConfig.hasDirectionPad;
        boolean showKeypad = GameConfig.hasKeypad;
        boolean showSensor = useSensor;
        boolean showTiltHint = tiltControl == 1 && !GameConfig.noSensor;
        // The extra hint replaces the device hints instead of being added to them.
        if (showTiltHint) {
          showPad = false;
          showKeypad = false;
          showSensor = false;
        }
        int hintCount = 1;
        if (showPad) {
          hintCount++;
        }
        if (showKeypad) {
          hintCount++;
        }
        if (showSensor) {
          hintCount++;
        }
        if (showTiltHint) {
          hintCount++;
        }
        // pairs of (label index, end of its time slot)
        int[] hints = new int[hintCount * 2];
        int hintIndex = 0;
        hints[0] = 65;
        // Slot i ends at 240 / hintCount * (i + 1). With three hints the slots end at ticks 80,
        // 160 and 240 of the cycle.
        hints[1] = 240 / hintCount * 1;
        hintIndex++;
        if (showPad) {
          // When present, the direction-pad hint is always the second entry, so it can write fixed
          // slots 2 and 3.
          hints[2] = 66;
          hints[3] = 240 / hintCount * 2;
          hintIndex++;
        }
        if (showKeypad) {
          hints[hintIndex * 2] = 67;
          hints[hintIndex * 2 + 1] = 240 / hintCount * (hintIndex + 1);
          hintIndex++;
        }
        if (showSensor) {
          hints[hintIndex * 2] = 68;
          hints[hintIndex * 2 + 1] = 240 / hintCount * (hintIndex + 1);
          hintIndex++;
        }
        if (showTiltHint) {
          hints[hintIndex * 2] = 69;
          hints[hintIndex * 2 + 1] = 240 / hintCount * (hintIndex + 1);
          hintIndex++;
        }
        // Picks the first slot whose end is past the current tick. hintCount is at most 4 here
        // because the extra hint turns the others off. 240 divides evenly by 1 to 4, so the last
        // slot ends exactly at 240 and every time in 0..239 finds a slot. An uneven split would
        // leave hintIndex at hintCount and index past the array.
        for (int hint = 0; hint < hintCount; hint++) {
          if (time < hints[hint * 2 + 1]) {
            hintIndex = hint;
            break;
          }
        }
        drawMultilineText(screenGraphics, labels[hints[hintIndex * 2]], 10 * screenWidth / 240,
            29 * screenHeight / 320, 5324 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240,
            0 * screenHeight / 320, Graphics.TOP | Graphics.LEFT);
        screenGraphics.drawImage(arrowLeftImage, 75 * screenWidth / 240, 92 * screenHeight / 320, Graphics.TOP | Graphics.LEFT);
        screenGraphics.drawImage(arrowRightImage, 139 * screenWidth / 240, 138 * screenHeight / 320, Graphics.TOP | Graphics.LEFT);
        screenGraphics.drawImage(arrowUpImage, 139 * screenWidth / 240, 92 * screenHeight / 320, Graphics.TOP | Graphics.LEFT);
        screenGraphics.drawImage(arrowDownImage, 75 * screenWidth / 240, 138 * screenHeight / 320, Graphics.TOP | Graphics.LEFT);
        if (showPad) {
          screenGraphics.drawImage(joystickImage, 96 * screenWidth / 240, 154 * screenHeight / 320, Graphics.TOP | Graphics.LEFT);
        }
        // The 240-tick cycle is eight 30-tick phases. Each pair plays one animation forward for 25
        // ticks and holds frame 25, then plays it backward and holds frame 0. The hold at 25 needs
        // animations 1 to 4 of sheet 0 to have at least 26 steps.
        if (time % 240 >= 0 && time % 240 < 30) {
          animation = 1;
          if (time % 240 < 25) {
            frame = time % spriteAnimLengths[0][1];
          } else {
            frame = 25;
          }
          // highlightKey is set only in forward halves. It selects the direction-pad overlay and
          // the keypad button at index highlightKey - 1, so keys 3, 6, 4 and 1 light buttons 2, 5,
          // 3 and 0.
          highlightKey = 3;
        } else if (time % 240 >= 30 && time % 240 < 60) {
          animation = 1;
          if (time % 240 < 55) {
            // Counting down from 55 replays the forward steps in reverse: time 30 gives step 25,
            // time 54 gives step 1.
            frame = (55 - time) % spriteAnimLengths[0][1];
          } else {
            frame = 0;
          }
        } else if (time % 240 >= 60 && time % 240 < 90) {
          animation = 4;
          if (time % 240 < 85) {
            frame = (time - 60) % spriteAnimLengths[0][4];
          } else {
            frame = 25;
          }
          highlightKey = 6;
        } else if (time % 240 >= 90 && time % 240 < 120) {
          animation = 4;
          if (time % 240 < 115) {
            frame = (115 - time) % spriteAnimLengths[0][4];
          } else {
            frame = 0;
          }
        } else if (time % 240 >= 120 && time % 240 < 150) {
          animation = 2;
          if (time % 240 < 145) {
            frame = (time - 120) % spriteAnimLengths[0][2];
          } else {
            frame = 25;
          }
          highlightKey = 4;
        } else if (time % 240 >= 150 && time % 240 < 180) {
          animation = 2;
          if (time % 240 < 175) {
            frame = (175 - time) % spriteAnimLengths[0][2];
          } else {
            frame = 0;
          }
        } else if (time % 240 >= 180 && time % 240 < 210) {
          animation = 3;
          if (time % 240 < 205) {
            frame = (time - 180) % spriteAnimLengths[0][3];
          } else {
            frame = 25;
          }
          highlightKey = 1;
        } else if (time % 240 >= 210 && time % 240 < 240) {
          animation = 3;
          if (time % 240 < 235) {
            frame = (235 - time) % spriteAnimLengths[0][3];
          } else {
            frame = 0;
          }
        }
        // The pad overlay matches the key of the current forward phase; backward halves highlight
        // nothing.
        if (showPad) {
          if (highlightKey == 3) {
            screenGraphics.drawImage(dirUpImage, 96 * screenWidth / 240 + 7, 154 * screenHeight / 320, Graphics.TOP | Graphics.LEFT);
          } else if (highlightKey == 4) {
            screenGraphics.drawImage(dirDownImage, 96 * screenWidth / 240 + 7, 154 * screenHeight / 320 + 21, Graphics.TOP | Graphics.LEFT);
          } else if (highlightKey == 1) {
            screenGraphics.drawImage(dirLeftImage, 96 * screenWidth / 240, 154 * screenHeight / 320 + 5, Graphics.TOP | Graphics.LEFT);
          } else if (highlightKey == 6) {
            screenGraphics.drawImage(dirRightImage, 96 * screenWidth / 240 + 20, 154 * screenHeight / 320 + 5, Graphics.TOP | Graphics.LEFT);
          }
        }
        // animFrameImages, offsetX and offsetY are indexed [sheet][animation][step]. One step picks
        // both the shape frame and its offset.
        short shapeFrame = animFrameImages[0][animation][frame];
        // Offsets are added in the 240x320 reference space before scaling, so they grow with the
        // screen.
        int originX = (91 + offsetX[0][animation][frame]) * screenWidth / 240;
        int originY = (88 + offsetY[0][animation][frame]) * screenHeight / 320;
        // 983040 is 240 << 12. Dividing a span coordinate shifted left by 12 by this value scales
        // it from the 240-wide reference to the screen. At width 480, scaleX is 2048, so a span x
        // of 10 lands 20 pixels right of originX.
        int scaleX = 983040 / screenWidth;
        // 1310720 is 320 << 12, the vertical counterpart. At height 640, scaleY is 2048, so span
        // row 7 lands 14 pixels below originY.
        int scaleY = 1310720 / screenHeight;
        for (int shape = 0; shape < colorGroupCounts[0][shapeFrame]; shape++) {
          // The palette is set up as drawEmblem does, once per shape of the frame.
          actorTimer[0] = 22;
          levelExitReached = false;
          activeTileset = 3;
          animFrame = 0;
          updatePalette();
          // colorIndexes holds an index into bandColors, not a color.
          screenGraphics.setColor(blendColor(16777215, bandColors[colorIndexes[0][shapeFrame][shape]], alpha));
          for (int span = 0; span < lineCounts[0][shapeFrame][shape]; span++) {
            g.drawLine((lineStartX[0][shapeFrame][shape][span] << 12) / scaleX + originX,
                (lineY[0][shapeFrame][shape][span] << 12) / scaleY + originY,
                (lineEndX[0][shapeFrame][shape][span] << 12) / scaleX + originX,
                (lineY[0][shapeFrame][shape][span] << 12) / scaleY + originY);
            g.drawLine((lineStartX[0][shapeFrame][shape][span] << 12) / scaleX + originX,
                (lineY[0][shapeFrame][shape][span] << 12) / scaleY + originY + 1,
                (lineEndX[0][shapeFrame][shape][span] << 12) / scaleX + originX,
                (lineY[0][shapeFrame][shape][span] << 12) / scaleY + originY + 1);
            // Each span is drawn two rows tall so that rows scaled up about twofold leave no gaps.
            // Above 480 pixels of height a third row is added for the larger scale.
            if (480 < screenHeight) {
              g.drawLine((lineStartX[0][shapeFrame][shape][span] << 12) / scaleX + originX,
                  (lineY[0][shapeFrame][shape][span] << 12) / scaleY + originY + 2,
                  (lineEndX[0][shapeFrame][shape][span] << 12) / scaleX + originX,
                  (lineY[0][shapeFrame][shape][span] << 12) / scaleY + originY + 2);
            }
          }
        }
        if (showKeypad) {
          // The keypad is 3 by 3 with keys 43 by 25 reference pixels apart. key / 3 is always
          // below 3 for keys 0..8.
          for (int key = 0; key < 9; key++) {
            if (key / 3 < 3) {
              int keyX = key % 3 * 43;
              int keyY = key / 3 * 25;
              if (key == highlightKey - 1) {
                screenGraphics.drawImage(buttonImageSelected, (55 + keyX) * screenWidth / 240,
                    (195 + keyY) * screenHeight / 320, Graphics.TOP | Graphics.LEFT);
                screenGraphics.setColor(blendColor(16777215, 16777215, alpha));
              } else {
                screenGraphics.drawImage(buttonImage, (55 + keyX) * screenWidth / 240,
                    (195 + keyY) * screenHeight / 320, Graphics.TOP | Graphics.LEFT);
                screenGraphics.setColor(blendColor(16777215, 3881787, alpha));
              }
              drawMultilineText(screenGraphics, String.valueOf(key + 1),
                  (55 + keyX) * screenWidth / 240 + buttonImage.getWidth() / 2,
                  (195 + keyY) * screenHeight / 320 + buttonImage.getHeight() / 2 - 2, 5324, 6144, 0, 0, Graphics.VCENTER | Graphics.HCENTER);
            }
          }
        }
        screenGraphics.setColor(textColor);
        drawMultilineText(screenGraphics, ">1/4", 214 * screenWidth / 240, 274 * screenHeight / 320,
            6144 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320,
            Graphics.TOP | Graphics.RIGHT);
      } else if (selectedIndex == 1) {
        screenGraphics.setColor(panelOuter);
        screenGraphics.fillRect(2 * screenWidth / 240, 24 * screenHeight / 320, 236 * screenWidth / 240,
            74 * screenHeight / 320);
        screenGraphics.setColor(panelInner);
        screenGraphics.fillRect(4 * screenWidth / 240, 26 * screenHeight / 320, 232 * screenWidth / 240,
            70 * screenHeight / 320);
        screenGraphics.setColor(16777215);
        drawMultilineText(screenGraphics, labels[39], 8 * screenWidth / 240, 30 * screenHeight / 320,
            5324 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320,
            Graphics.TOP | Graphics.LEFT);
        screenGraphics.setColor(textColor);
        drawMultilineText(screenGraphics, labels[26] + ":", 8 * screenWidth / 240, 120 * screenHeight / 320,
            5324 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320,
            Graphics.BASELINE | Graphics.LEFT);
        screenGraphics.setColor(12566207);
        screenGraphics.fillRect(1 * screenWidth / 240, 134 * screenHeight / 320, 238 * screenWidth / 240,
            1 * screenHeight / 320);
        screenGraphics.setColor(14540253);
        screenGraphics.fillRect(1 * screenWidth / 240, 135 * screenHeight / 320, 238 * screenWidth / 240,
            20 * screenHeight / 320);
        screenGraphics.setColor(textColor);
        drawMultilineText(screenGraphics, "d", 9 * screenWidth / 240, 152 * screenHeight / 320,
            8192 * screenWidth / 240, 8192 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320,
            Graphics.BASELINE | Graphics.LEFT);
        screenGraphics.setColor(textColor);
        drawMultilineText(screenGraphics, "-", 31 * screenWidth / 240, 151 * screenHeight / 320,
            5324 * screenWidth / 240, 6144 * screenHeight / 320, 3 * screenWidth / 240, 0 * screenHeight / 320,
            Graphics.BASELINE | Graphics.LEFT);
        screenGraphics.setColor(textColor);
        drawMultilineText(screenGraphics, labels[40], 47 * screenWidth / 240, 151 * screenHeight / 320,
            5324 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320,
            Graphics.BASELINE | Graphics.LEFT);
        screenGraphics.setColor(12764099);
        screenGraphics.fillRect(1 * screenWidth / 240, 155 * screenHeight / 320, 238 * screenWidth / 240,
            1 * screenHeight / 320);
        screenGraphics.setColor(15198183);
        screenGraphics.fillRect(1 * screenWidth / 240, 156 * screenHeight / 320, 238 * screenWidth / 240,
            20 * screenHeight / 320);
        screenGraphics.setColor(textColor);
        drawMultilineText(screenGraphics, "c", 9 * screenWidth / 240, 173 * screenHeight / 320,
            8192 * screenWidth / 240, 8192 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320,
            Graphics.BASELINE | Graphics.LEFT);
        screenGraphics.setColor(textColor);
        drawMultilineText(screenGraphics, "-", 31 * screenWidth / 240, 172 * screenHeight / 320,
            5324 * screenWidth / 240, 6144 * screenHeight / 320, 3 * screenWidth / 240, 0 * screenHeight / 320,
            Graphics.BASELINE | Graphics.LEFT);
        screenGraphics.setColor(textColor);
        drawMultilineText(screenGraphics, labels[41], 47 * screenWidth / 240, 172 * screenHeight / 320,
            5324 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320,
            Graphics.BASELINE | Graphics.LEFT);
        screenGraphics.setColor(13092808);
        screenGraphics.fillRect(1 * screenWidth / 240, 176 * screenHeight / 320, 238 * screenWidth / 240,
            1 * screenHeight / 320);
        screenGraphics.setColor(15856113);
        screenGraphics.fillRect(1 * screenWidth / 240, 177 * screenHeight / 320, 238 * screenWidth / 240,
            20 * screenHeight / 320);
        screenGraphics.setColor(textColor);
        drawMultilineText(screenGraphics, "b", 9 * screenWidth / 240, 194 * screenHeight / 320,
            8192 * screenWidth / 240, 8192 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320,
            Graphics.BASELINE | Graphics.LEFT);
        screenGraphics.setColor(textColor);
        drawMultilineText(screenGraphics, "-", 31 * screenWidth / 240, 193 * screenHeight / 320,
            5324 * screenWidth / 240, 6144 * screenHeight / 320, 3 * screenWidth / 240, 0 * screenHeight / 320,
            Graphics.BASELINE | Graphics.LEFT);
        screenGraphics.setColor(textColor);
        drawMultilineText(screenGraphics, labels[42], 47 * screenWidth / 240, 193 * screenHeight / 320,
            5324 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320,
            Graphics.BASELINE | Graphics.LEFT);
        screenGraphics.setColor(13487566);
        screenGraphics.fillRect(1 * screenWidth / 240, 197 * screenHeight / 320, 238 * screenWidth / 240,
            1 * screenHeight / 320);
        screenGraphics.setColor(16053492);
        screenGraphics.fillRect(1 * screenWidth / 240, 198 * screenHeight / 320, 238 * screenWidth / 240,
            20 * screenHeight / 320);
        screenGraphics.setColor(textColor);
        drawMultilineText(screenGraphics, "a", 9 * screenWidth / 240, 215 * screenHeight / 320,
            8192 * screenWidth / 240, 8192 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320,
            Graphics.BASELINE | Graphics.LEFT);
        screenGraphics.setColor(textColor);
        drawMultilineText(screenGraphics, "-", 31 * screenWidth / 240, 214 * screenHeight / 320,
            5324 * screenWidth / 240, 6144 * screenHeight / 320, 3 * screenWidth / 240, 0 * screenHeight / 320,
            Graphics.BASELINE | Graphics.LEFT);
        screenGraphics.setColor(textColor);
        drawMultilineText(screenGraphics, labels[43], 47 * screenWidth / 240, 214 * screenHeight / 320,
            5324 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320,
            Graphics.BASELINE | Graphics.LEFT);
        screenGraphics.setColor(13882323);
        screenGraphics.fillRect(1 * screenWidth / 240, 218 * screenHeight / 320, 238 * screenWidth / 240,
            1 * screenHeight / 320);
        screenGraphics.setColor(16316664);
        screenGraphics.fillRect(1 * screenWidth / 240, 219 * screenHeight / 320, 238 * screenWidth / 240,
            20 * screenHeight / 320);
        screenGraphics.setColor(palette[frameCounter % palette.length]);
        drawMultilineText(screenGraphics, "s", 9 * screenWidth / 240, 236 * screenHeight / 320,
            8192 * screenWidth / 240, 8192 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320,
            Graphics.BASELINE | Graphics.LEFT);
        screenGraphics.setColor(textColor);
        drawMultilineText(screenGraphics, "-", 31 * screenWidth / 240, 235 * screenHeight / 320,
            5324 * screenWidth / 240, 6144 * screenHeight / 320, 3 * screenWidth / 240, 0 * screenHeight / 320,
            Graphics.BASELINE | Graphics.LEFT);
        screenGraphics.setColor(textColor);
        drawMultilineText(screenGraphics, labels[44], 47 * screenWidth / 240, 235 * screenHeight / 320,
            5324 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320,
            Graphics.BASELINE | Graphics.LEFT);
        screenGraphics.setColor(14277081);
        screenGraphics.fillRect(1 * screenWidth / 240, 239 * screenHeight / 320, 238 * screenWidth / 240,
            1 * screenHeight / 320);
        screenGraphics.setColor(16777215);
        screenGraphics.fillRect(1 * screenWidth / 240, 240 * screenHeight / 320, 238 * screenWidth / 240,
            20 * screenHeight / 320);
        // Shifted one palette step from the row above, so the two rows differ.
        screenGraphics.setColor(palette[(frameCounter + 1) % palette.length]);
        drawMultilineText(screenGraphics, "s", 9 * screenWidth / 240, 257 * screenHeight / 320,
            8192 * screenWidth / 240, 8192 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320,
            Graphics.BASELINE | Graphics.LEFT);
        // The plus sign goes just after the measured width of the larger s.
        drawMultilineText(screenGraphics, "+", (9 + measureText("s", 8192, 0) + 1) * screenWidth / 240,
            257 * screenHeight / 320, 5324 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240,
            0 * screenHeight / 320, Graphics.BASELINE | Graphics.LEFT);
        screenGraphics.setColor(textColor);
        drawMultilineText(screenGraphics, labels[45], 47 * screenWidth / 240, 256 * screenHeight / 320,
            5324 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320,
            Graphics.BASELINE | Graphics.LEFT);
        screenGraphics.setColor(14474461);
        screenGraphics.fillRect(1 * screenWidth / 240, 260 * screenHeight / 320, 238 * screenWidth / 240,
            1 * screenHeight / 320);
        screenGraphics.setColor(textColor);
        drawMultilineText(screenGraphics, ">2/4", 214 * screenWidth / 240, 274 * screenHeight / 320,
            6144 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320,
            Graphics.TOP | Graphics.RIGHT);
      } else if (selectedIndex == 2) {
        screenGraphics.setColor(panelOuter);
        screenGraphics.fillRect(2 * screenWidth / 240, 93 * screenHeight / 320, 236 * screenWidth / 240,
            85 * screenHeight / 320);
        screenGraphics.setColor(panelInner);
        screenGraphics.fillRect(4 * screenWidth / 240, 95 * screenHeight / 320, 232 * screenWidth / 240,
            81 * screenHeight / 320);
        screenGraphics.setColor(palette[frameCounter % palette.length]);
        drawMultilineText(screenGraphics, labels[46], 4 * screenWidth / 240, 28 * screenHeight / 320,
            5324 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320,
            Graphics.TOP | Graphics.LEFT);
        screenGraphics.setColor(16777215);
        drawMultilineText(screenGraphics, labels[47], 8 * screenWidth / 240, 114 * screenHeight / 320,
            5324 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320,
            Graphics.TOP | Graphics.LEFT);
        screenGraphics.setColor(textColor);
        drawMultilineText(screenGraphics, ">3/4", 214 * screenWidth / 240, 274 * screenHeight / 320,
            6144 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320,
            Graphics.TOP | Graphics.RIGHT);
      } else if (selectedIndex == 3) {
        screenGraphics.setColor(textColor);
        int firstLine = creditsScroll;
        // Both screenHeight terms cancel, leaving 274 - 28 = 246 reference rows. Line height is
        // fontLineSpacing times 6144 / 4096 = 1.5; at spacing 12 that is 18, giving 13 visible
        // lines. A spacing of 0 makes the divisor zero.
        int visibleLines = (screenHeight - 28 - (screenHeight - 274)) / (fontLineSpacing * 6144 >> 12);
        for (int line = firstLine; line < lines.length; line++) {
          // A negative creditsScroll starts at line 0 but keeps the y offset from firstLine, so
          // text begins -creditsScroll lines lower.
          if (line < 0) {
            line = 0;
          }
          drawMultilineText(screenGraphics, lines[line], 4 * screenWidth / 240,
              (28 + (line - firstLine) * (fontLineSpacing * 6144 >> 12)) * screenHeight / 320,
              5324 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320,
              Graphics.TOP | Graphics.LEFT);
          // Stops once visibleLines lines past firstLine are drawn, keeping text above the return
          // label at 274.
          if (line - firstLine >= visibleLines - 1) {
            break;
          }
        }
        screenGraphics.setColor(textColor);
        drawMultilineText(screenGraphics, ">4/4", 214 * screenWidth / 240, 274 * screenHeight / 320,
            6144 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320,
            Graphics.TOP | Graphics.RIGHT);
      }
      screenGraphics.setColor(textColor);
      drawMultilineText(screenGraphics, labels[2], 30 * screenWidth / 240, 274 * screenHeight / 320,
          6144 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.TOP | Graphics.LEFT);
      screenGraphics.setColor(footerColor);
      drawFooter(screenGraphics);
      drawFrame(screenGraphics);
      return;
    }
    case 11:
      drawRecordsGrid(screenGraphics);
      return;
    case 12:
    {
      if (creditsRolling) {
        // creditsRollOffset is 12-bit fixed point. The first 8 whole pixels of scroll fade the screen in
        // instead of drawing credits.
        if (creditsRollOffset >> 12 < 8) {
          int fade = 100 * (creditsRollOffset >> 12) / 8;
          screenGraphics.setColor(blendColor(16777215, 0, fade));
          screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
          return;
        }
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
        drawParticles(screenGraphics);
        drawPlatforms(screenGraphics);
        screenGraphics.setColor(16777215);
        // The block starts at the bottom edge and rises one pixel per whole creditsRollOffset unit.
        int y = screenHeight - (creditsRollOffset >> 12);
        drawMultilineText(screenGraphics, "credits", screenWidth / 2, y, 6144 * screenWidth / 240,
            6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.TOP | Graphics.HCENTER);
        y += 160 * screenHeight / 320;
        screenGraphics.setColor(16777215);
        drawMultilineText(screenGraphics, "game design", screenWidth / 2, y, 6144 * screenWidth / 240,
            6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.TOP | Graphics.HCENTER);
        y += 2 * (16 * screenHeight / 320);
        // Each name takes a palette color offset by its position, so neighbouring names differ.
        screenGraphics.setColor(palette[((creditsRollOffset >> 12) + 0) % palette.length]);
        drawMultilineText(screenGraphics, "Chris Bell", screenWidth / 2, y, 6144 * screenWidth / 240,
            6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.TOP | Graphics.HCENTER);
        y += 5 * (16 * screenHeight / 320);
        screenGraphics.setColor(16777215);
        drawMultilineText(screenGraphics, "code", screenWidth / 2, y, 6144 * screenWidth / 240,
            6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.TOP | Graphics.HCENTER);
        y += 2 * (16 * screenHeight / 320);
        screenGraphics.setColor(palette[((creditsRollOffset >> 12) + 1) % palette.length]);
        drawMultilineText(screenGraphics, "Alex Morgan", screenWidth / 2, y, 6144 * screenWidth / 240,
            6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.TOP | Graphics.HCENTER);
        y += 5 * (16 * screenHeight / 320);
        screenGraphics.setColor(16777215);
        drawMultilineText(screenGraphics, "gfx", screenWidth / 2, y, 6144 * screenWidth / 240,
            6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.TOP | Graphics.HCENTER);
        y += 2 * (16 * screenHeight / 320);
        screenGraphics.setColor(palette[((creditsRollOffset >> 12) + 2) % palette.length]);
        drawMultilineText(screenGraphics, "Chris Bell", screenWidth / 2, y, 6144 * screenWidth / 240,
            6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.TOP | Graphics.HCENTER);
        y += 5 * (16 * screenHeight / 320);
        screenGraphics.setColor(16777215);
        drawMultilineText(screenGraphics, "sfx", screenWidth / 2, y, 6144 * screenWidth / 240,
            6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.TOP | Graphics.HCENTER);
        y += 2 * (16 * screenHeight / 320);
        screenGraphics.setColor(palette[((creditsRollOffset >> 12) + 3) % palette.length]);
        drawMultilineText(screenGraphics, "Dana Reed", screenWidth / 2, y, 6144 * screenWidth / 240,
            6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.TOP | Graphics.HCENTER);
        y += 2 * (16 * screenHeight / 320);
        screenGraphics.setColor(palette[((creditsRollOffset >> 12) + 4) % palette.length]);
        drawMultilineText(screenGraphics, "Jordan Hale", screenWidth / 2, y, 6144 * screenWidth / 240,
            6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.TOP | Graphics.HCENTER);
        y += 5 * (16 * screenHeight / 320);
        screenGraphics.setColor(16777215);
        drawMultilineText(screenGraphics, "Special Thanks", screenWidth / 2, y, 6144 * screenWidth / 240,
            6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.TOP | Graphics.HCENTER);
        y += 2 * (16 * screenHeight / 320);
        screenGraphics.setColor(palette[((creditsRollOffset >> 12) + 5) % palette.length]);
        drawMultilineText(screenGraphics, "Casey Hale", screenWidth / 2, y, 6144 * screenWidth / 240,
            6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.TOP | Graphics.HCENTER);
        y += 2 * (16 * screenHeight / 320);
        screenGraphics.setColor(palette[((creditsRollOffset >> 12) + 6) % palette.length]);
        drawMultilineText(screenGraphics, "Taylor Quinn", screenWidth / 2, y, 6144 * screenWidth / 240,
            6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.TOP | Graphics.HCENTER);
        y += 2 * (16 * screenHeight / 320);
        screenGraphics.setColor(palette[((creditsRollOffset >> 12) + 7) % palette.length]);
        drawMultilineText(screenGraphics, "Morgan Ellis", screenWidth / 2, y, 6144 * screenWidth / 240,
            6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.TOP | Graphics.HCENTER);
        y += 2 * (16 * screenHeight / 320);
        screenGraphics.setColor(palette[((creditsRollOffset >> 12) + 8) % palette.length]);
        drawMultilineText(screenGraphics, "Riley Stone", screenWidth / 2, y, 6144 * screenWidth / 240,
            6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.TOP | Graphics.HCENTER);
        y += 10 * (16 * screenHeight / 320);
        // The run counts as finished once the last lines have risen into the top third.
        if (y <= screenHeight / 3) {
          creditsRollDone = true;
        }
        screenGraphics.setColor(palette[(frameCounter / 2 + 9) % palette.length]);
        drawMultilineText(screenGraphics, "thanks for playing!", screenWidth / 2, y, 6144 * screenWidth / 240,
            6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.TOP | Graphics.HCENTER);
        y += 6 * (16 * screenHeight / 320);
        screenGraphics.setColor(palette[(frameCounter / 2 + 10) % palette.length]);
        drawMultilineText(screenGraphics, "www.studio.example", screenWidth / 2, y, 6144 * screenWidth / 240,
            6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.TOP | Graphics.HCENTER);
        return;
      }
      screenGraphics.setColor(16777215);
      screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
      // One color per line, shifted each frame so the colors travel down the list.
      int[] colors = new int[lines.length];
      for (int line = 0; line < colors.length; line++) {
        colors[line] = palette[(frameCounter + line) % palette.length];
      }
      drawScrollingLines(screenGraphics, 0, 40 * screenHeight / 320, screenWidth,
          272 * screenHeight / 320 - 40 * screenHeight / 320, lines, colors, 16 * screenHeight / 320,
          System.currentTimeMillis() - startTime);
      if (demoMode) {
        if (hasBuyLink) {
          screenGraphics.setColor(0);
          drawMultilineText(screenGraphics, labels[38], 30 * screenWidth / 240, 274 * screenHeight / 320,
              6144 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320,
              Graphics.TOP | Graphics.LEFT);
          drawMultilineText(screenGraphics, labels[37], screenWidth - 30 * screenWidth / 240,
              274 * screenHeight / 320, 6144 * screenWidth / 240, 6144 * screenHeight / 320,
              0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.TOP | Graphics.RIGHT);
          screenGraphics.setColor(0);
          fillArrowHead(screenGraphics, 9 * screenWidth / 240, 296 * screenHeight / 320, 32,
              14 * screenWidth / 240, 7 * screenHeight / 320);
          fillArrowHead(screenGraphics, screenWidth - 14 * screenWidth / 240 - 9 * screenWidth / 240,
              296 * screenHeight / 320, 32, 14 * screenWidth / 240, 7 * screenHeight / 320);
        } else {
          screenGraphics.setColor(0);
          drawMultilineText(screenGraphics, "ok", screenWidth - 30 * screenWidth / 240, 274 * screenHeight / 320,
              6144 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320,
              Graphics.TOP | Graphics.RIGHT);
          screenGraphics.setColor(0);
          fillArrowHead(screenGraphics, screenWidth - 14 * screenWidth / 240 - 9 * screenWidth / 240,
              296 * screenHeight / 320, 32, 14 * screenWidth / 240, 7 * screenHeight / 320);
        }
      } else {
        screenGraphics.setColor(0);
        drawMultilineText(screenGraphics, labels[33], 30 * screenWidth / 240, 274 * screenHeight / 320,
            6144 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320,
            Graphics.TOP | Graphics.LEFT);
        screenGraphics.setColor(0);
        fillArrowHead(screenGraphics, 9 * screenWidth / 240, 296 * screenHeight / 320, 32,
            14 * screenWidth / 240, 7 * screenHeight / 320);
      }
      drawFooter(screenGraphics);
      drawFrame(screenGraphics);
      return;
    }
    case 13:
    {
      drawSplash(screenGraphics);
      int alpha = 100;
      if (openingStep < 8) {
        alpha = 100 * openingStep / 8;
      } else if (closingStep >= 0) {
        alpha = 100 * closingStep / 8;
      }
      int notSelectedCol = 8421504;
      int selectedText = 3881787;
      int highlight = palette[frameCounter % palette.length];
      if (openingStep < 8) {
        notSelectedCol = blendColor(16777215, 8421504, alpha);
        selectedText = blendColor(16777215, 3881787, alpha);
        highlight = blendColor(16777215, palette[frameCounter % palette.length], alpha);
      } else if (closingStep >= 0) {
        // Closing squares alpha, so 50 becomes 25 and the text fades faster than the highlight,
        // which uses alpha / 3.
        notSelectedCol = blendColor(16777215, 13290186, alpha * alpha / 100);
        selectedText = blendColor(16777215, 13290186, alpha * alpha / 100);
        highlight = blendColor(16777215, palette[frameCounter % palette.length], alpha / 3);
      }
      // At alpha 0 only the splash and the bottom strip are drawn.
      if (alpha > 0) {
        screenGraphics.setColor(highlight);
        screenGraphics.fillRect(0, (194 + 25 * selectedIndex) * screenHeight / 320, screenWidth,
            23 * screenHeight / 320);
        screenGraphics.setColor(selectedText);
        drawMultilineText(screenGraphics, labels[34], 15, screenHeight / 4, 6144 * screenWidth / 240,
            6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.TOP | Graphics.LEFT);
        screenGraphics.setColor(selectedIndex == 0 ? selectedText : notSelectedCol);
        drawMultilineText(screenGraphics, labels[37], screenWidth / 2, 196 * screenHeight / 320,
            6144 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320,
            Graphics.TOP | Graphics.HCENTER);
        screenGraphics.setColor(selectedIndex == 1 ? selectedText : notSelectedCol);
        drawMultilineText(screenGraphics, labels[38], screenWidth / 2, 221 * screenHeight / 320,
            6144 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320,
            Graphics.TOP | Graphics.HCENTER);
      }
      g.setColor(3947580);
      g.fillRect(0, screenHeight - 9 * screenHeight / 320, screenWidth, 9 * screenHeight / 320);
      return;
    }
    case 16:
    {
      // The text alternates between black and white every frame.
      if (frameCounter % 2 == 0) {
        screenGraphics.setColor(0);
      } else {
        screenGraphics.setColor(16777215);
      }
      drawMultilineText(screenGraphics, "This demo is", screenWidth / 2, 20, 6144, 6144, 0, 0, Graphics.TOP | Graphics.HCENTER);
      drawMultilineText(screenGraphics, "ended", screenWidth / 2, 36, 6144, 6144, 0, 0, Graphics.TOP | Graphics.HCENTER);
      drawMultilineText(screenGraphics, "contact@studio.example", screenWidth / 2, 68, 6144, 6144, 0, 0, Graphics.TOP | Graphics.HCENTER);
      drawFooter(screenGraphics);
      drawFrame(screenGraphics);
      break;
    }
    case 17:
    {
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
      int shift = -44;
      // The header stays at -44 until openingStep is non-negative, then slides to 0 over frames
      // 0..3: frame 1 gives -29 and frame 2 gives -14.
      if (openingStep >= 0) {
        if (openingStep <= 3) {
          shift = -44 * (3 - (openingStep - 0)) / 3;
        } else {
          shift = 0;
        }
      }
      int alpha;
      if (closingStep >= 0) {
        alpha = 100 * closingStep / 8;
      } else {
        alpha = 100;
      }
      screenGraphics.setColor(blendColor(0, 8224125, alpha));
      screenGraphics.fillRect(2, (2 + shift) * screenHeight / 320, screenWidth - 4, 42 * screenHeight / 320);
      screenGraphics.setColor(blendColor(0, 16777215, alpha));
      drawMultilineText(screenGraphics, labels[27], 16 * screenWidth / 240, (16 + shift) * screenHeight / 320,
          6144 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.BASELINE | Graphics.LEFT);
      // Levels below 10 get a leading zero, so 7 shows as 07.
      drawMultilineText(screenGraphics, levelNumber < 10 ? "0" + levelNumber : String.valueOf(levelNumber),
          16 * screenWidth / 240, (40 + shift) * screenHeight / 320, 16384 * screenWidth / 240,
          16384 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.BASELINE | Graphics.LEFT);
      int subtitleAlpha;
      if (closingStep >= 0) {
        subtitleAlpha = 100 * closingStep / 8;
      } else if (openingStep >= 6) {
        if (openingStep > 14) {
          subtitleAlpha = 100;
        } else {
          subtitleAlpha = 100 * (openingStep - 6) / 8;
        }
      } else {
        subtitleAlpha = 0;
      }
      screenGraphics.setColor(blendColor(0, 16777215, subtitleAlpha));
      // levelNumber is 1-based, while levelDescriptions is 0-based.
      drawMultilineText(screenGraphics, levelDescriptions[levelNumber - 1], 120 * screenWidth / 240,
          (128 + shift) * screenHeight / 320, 6144 * screenWidth / 240, 6144 * screenHeight / 320,
          0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.BASELINE | Graphics.HCENTER);
      int hintAlpha;
      if (closingStep >= 0) {
        hintAlpha = 100 * closingStep / 8;
      } else if (openingStep >= 14) {
        if (openingStep > 17) {
          hintAlpha = 100;
        } else {
          hintAlpha = 100 * (openingStep - 14) / 3;
        }
      } else {
        hintAlpha = 0;
      }
      screenGraphics.setColor(blendColor(0, 9671571, hintAlpha));
      drawMultilineText(screenGraphics, labels[71], 4, screenHeight - 20 + shift, 6144, 6144, 0, 0, Graphics.BASELINE | Graphics.LEFT);
      if (loadProgress >= 0) {
        // The bar is a clip window over the strip sprite: 60 percent of a 240-wide screen shows
        // 144 pixels. Screens wider than 240 get a second copy at x 240.
        int barWidth = screenWidth * loadProgress / 100;
        screenGraphics.setClip(0, screenHeight - 12, barWidth, 2);
        if (closingStep <= 0) {
          for (int line = 0; line < 2; line++) {
            g.drawImage(spriteSheets[20][frameCounter % spriteAnimLengths[20][0]], 0, screenHeight - 12 + line, Graphics.TOP | Graphics.LEFT);
            if (screenWidth > 240) {
              g.drawImage(spriteSheets[20][frameCounter % spriteAnimLengths[20][0]], 240, screenHeight - 12 + line, Graphics.TOP | Graphics.LEFT);
            }
          }
        } else {
          screenGraphics.setColor(blendColor(0, palette[frameCounter % palette.length], hintAlpha));
          screenGraphics.fillRect(0, screenHeight - 12, screenWidth, 2);
        }
        // Resets the clip before returning. With loadProgress below 0 no bar is drawn and the case
        // breaks instead.
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        return;
      }
      break;
    }
    case 18:
    {
      drawSplash(screenGraphics);
      int alpha = 100;
      if (openingStep < 8) {
        alpha = 100 * openingStep / 8;
      } else if (closingStep >= 0) {
        alpha = 100 * closingStep / 8;
      }
      int notSelectedCol = 8421504;
      int selectedText = 3881787;
      int highlight = palette[frameCounter % palette.length];
      if (openingStep < 8) {
        notSelectedCol = blendColor(16777215, 8421504, alpha);
        selectedText = blendColor(16777215, 3881787, alpha);
        highlight = blendColor(16777215, palette[frameCounter % palette.length], alpha);
      } else if (closingStep >= 0) {
        notSelectedCol = blendColor(16777215, 13290186, alpha);
        selectedText = blendColor(16777215, 13290186, alpha);
        highlight = blendColor(16777215, palette[frameCounter % palette.length], alpha / 2);
      }
      screenGraphics.setColor(highlight);
      screenGraphics.fillRect(0, (141 + 25 * selectedIndex) * screenHeight / 320, screenWidth,
          23 * screenHeight / 320);
      // offeredLanguages maps shown order to entries of languageNames, so offeredLanguageCount must not exceed
      // its 5 slots.
      for (int locale = 0; locale < offeredLanguageCount; locale++) {
        screenGraphics.setColor(selectedIndex == locale ? selectedText : notSelectedCol);
        drawMultilineText(screenGraphics, languageNames[offeredLanguages[locale]], screenWidth / 2,
            (143 + locale * 25) * screenHeight / 320, 6144 * screenWidth / 240, 6144 * screenHeight / 320,
            0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.TOP | Graphics.HCENTER);
      }
      g.setColor(3947580);
      g.fillRect(0, screenHeight - 9 * screenHeight / 320, screenWidth, 9 * screenHeight / 320);
      return;
    }
    case 19:
    case 23:
    case 24:
    {
      int alpha = 100;
      int frameColor = 21760;
      int panelColor = 13750737;
      int textColor = 0;
      // Frame 8 ends the opening, so the alpha bytes are forced fully opaque once; the opening
      // loop below no longer runs at this frame.
      if (openingStep == 8) {
        for (int pixel = 0; pixel < imagePixels.length; pixel++) {
          imagePixels[pixel] = 0xff000000 | imagePixels[pixel];
        }
      }
      if (openingStep < 8) {
        alpha = 100 * openingStep / 8;
        frameColor = blendColor(16777215, 21760, alpha);
        panelColor = blendColor(16777215, 13750737, alpha);
        textColor = blendColor(16777215, 0, alpha);
        // Rewrites each pixel's alpha byte from alpha: 50 percent gives 50 * 255 / 100 = 127.
        // drawRGB below passes processAlpha true, so the byte takes effect.
        for (int pixel = 0; pixel < imagePixels.length; pixel++) {
          imagePixels[pixel] = imagePixels[pixel] & 0xffffff;
          imagePixels[pixel] = imagePixels[pixel] | alpha * 255 / 100 << 24;
        }
      } else if (closingStep >= 0) {
        // Closing fades the image over steps 0..3 only. From step 4, alpha stays 100 and the
        // pixels are left as they are.
        if (closingStep <= 3) {
          alpha = 100 * closingStep / 3;
        }
        if (alpha != 100) {
          for (int pixel = 0; pixel < imagePixels.length; pixel++) {
            imagePixels[pixel] = imagePixels[pixel] & 0xffffff;
            imagePixels[pixel] = imagePixels[pixel] | alpha * 255 / 100 << 24;
          }
        }
        // From step 4 the panel alternates between two color sets every frame.
        if (frameCounter % 2 == 0 && closingStep > 3) {
          frameColor = blendColor(16777215, 21760, alpha);
          panelColor = blendColor(16777215, 13750737, alpha);
          textColor = blendColor(16777215, 0, alpha);
        } else {
          frameColor = blendColor(16777215, 85, alpha);
          panelColor = blendColor(16777215, 3026478, alpha);
          textColor = blendColor(16777215, 16777215, alpha);
        }
      }
      g.setColor(16777215);
      g.fillRect(0, 0, screenWidth, screenHeight);
      // Gray runs from 255 at alpha 0 down to 0 at alpha 100. The four rectangles fill around the
      // image, not under it.
      g.setGrayScale((100 - alpha) * 255 / 100);
      int imageX = screenWidth / 2 - imageWidth / 2;
      g.fillRect(0, 0, screenWidth, 78 * screenHeight / 320);
      g.fillRect(0, 78 * screenHeight / 320 + imageHeight, screenWidth,
          screenHeight - (78 * screenHeight / 320 + imageHeight));
      g.fillRect(0, 78 * screenHeight / 320, imageX, imageHeight);
      g.fillRect(imageX + imageWidth, 78 * screenHeight / 320, screenWidth - imageX - imageWidth, imageHeight);
      g.setColor(frameColor);
      g.fillRect(10 * screenWidth / 240, 7 * screenHeight / 320, screenWidth - 2 * (10 * screenWidth / 240),
          45 * screenHeight / 320);
      g.setColor(panelColor);
      g.fillRect(10 * screenWidth / 240 + 1, 7 * screenHeight / 320 + 1,
          screenWidth - 2 * (10 * screenWidth / 240) - 2, 45 * screenHeight / 320 - 2);
      g.setColor(textColor);
      drawMultilineText(screenGraphics, labels[52], screenWidth / 2, 15 * screenHeight / 320,
          6144 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.TOP | Graphics.HCENTER);
      g.setColor(16777215);
      drawMultilineText(screenGraphics, labels[54], 24 * screenWidth / 240, 225 * screenHeight / 320,
          6144 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.TOP | Graphics.LEFT);
      g.drawRGB(imagePixels, 0, imageWidth, imageX, 78 * screenHeight / 320, imageWidth, imageHeight, true);
      // Only exit codes 19 and 23 draw the bottom strip; 24 stops here.
      if (CGame.currentScene != 19 && CGame.currentScene != 23) {
        break;
      }
      g.setColor(3947580);
      g.fillRect(0, screenHeight - 9 * screenHeight / 320, screenWidth, 9 * screenHeight / 320);
      return;
    }
    case 20:
    {
      int alpha = 100;
      if (openingStep < 8) {
        alpha = 100 * openingStep / 8;
      } else if (closingStep >= 0) {
        alpha = 100 * closingStep / 8;
      }
      int titleOuter = 3881787;
      int titleInner = 8224125;
      int titleColor = 16777215;
      int notSelectedCol = blendColor(16777215, 8421504, alpha);
      int boxColor;
      int selectedText;
      if (openingStep < 8) {
        boxColor = blendColor(16777215, palette[frameCounter % palette.length], alpha);
        notSelectedCol = blendColor(16777215, 8421504, alpha);
        selectedText = blendColor(16777215, 3881787, alpha);
        titleOuter = blendColor(8421504, 3881787, alpha);
        titleInner = blendColor(16777215, 8421504, alpha);
        titleColor = blendColor(8421504, 16777215, alpha);
      } else if (closingStep >= 0) {
        boxColor = blendColor(16777215, palette[frameCounter % palette.length], alpha);
        selectedText = blendColor(16777215, 3881787, alpha);
        titleOuter = blendColor(8421504, 3881787, alpha);
        titleInner = blendColor(16777215, 8421504, alpha);
        titleColor = blendColor(8421504, 16777215, alpha);
      } else {
        boxColor = blendColor(16777215, palette[frameCounter % palette.length], alpha);
        selectedText = blendColor(16777215, 3881787, alpha);
      }
      screenGraphics.setColor(16777215);
      screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
      screenGraphics.setColor(titleOuter);
      screenGraphics.fillRect(2, 2, screenWidth - 8 + 4, 18 * screenHeight / 320 + 4);
      screenGraphics.setColor(titleInner);
      screenGraphics.fillRect(4, 4, screenWidth - 8, 18 * screenHeight / 320);
      screenGraphics.setColor(titleColor);
      drawMultilineText(screenGraphics, labels[7], 30 * screenWidth / 240, 6 * screenHeight / 320,
          6144 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.TOP | Graphics.LEFT);
      screenGraphics.setColor(palette[frameCounter % palette.length]);
      screenGraphics.setColor(boxColor);
      screenGraphics.fillRect(2, (141 + 25 * selectedIndex) * screenHeight / 320, screenWidth - 4,
          23 * screenHeight / 320);
      screenGraphics.setColor(selectedIndex == 0 ? selectedText : notSelectedCol);
      drawMultilineText(screenGraphics, labels[37], 30 * screenWidth / 240, 143 * screenHeight / 320,
          6144 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.TOP | Graphics.LEFT);
      screenGraphics.setColor(selectedIndex == 1 ? selectedText : notSelectedCol);
      drawMultilineText(screenGraphics, labels[38], 30 * screenWidth / 240, 168 * screenHeight / 320,
          6144 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.TOP | Graphics.LEFT);
      drawFooter(screenGraphics);
      drawFrame(screenGraphics);
      return;
    }
    case 21:
    {
      // The anchor places the background's top-left corner at the origin.
      screenGraphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
      screenGraphics.setColor(16777215);
      screenGraphics.fillRect(7 * screenWidth / 240, 81 * screenHeight / 320, 226 * screenWidth / 240,
          80 * screenHeight / 320);
      screenGraphics.setClip(7 * screenWidth / 240, 81 * screenHeight / 320, 226 * screenWidth / 240,
          80 * screenHeight / 320);
      // The edges animate with sheet 20 along top and bottom and sheet 21 along the sides. Each
      // edge is drawn twice, one pixel apart, with frame offsets 0, 3, 6 and 9 so they move out of
      // step. The clip keeps them inside the box.
      for (int line = 0; line < 2; line++) {
        screenGraphics.drawImage(spriteSheets[20][frameCounter % spriteAnimLengths[20][0]], 7 * screenWidth / 240,
            81 * screenHeight / 320 + line, Graphics.TOP | Graphics.LEFT);
      }
      for (int line = 0; line < 2; line++) {
        screenGraphics.drawImage(spriteSheets[21][(frameCounter + 3) % spriteAnimLengths[21][0]],
            233 * screenWidth / 240 - 2 + line, 81 * screenHeight / 320, Graphics.TOP | Graphics.LEFT);
      }
      for (int line = 0; line < 2; line++) {
        screenGraphics.drawImage(spriteSheets[20][(frameCounter + 6) % spriteAnimLengths[20][0]], 7 * screenWidth / 240,
            161 * screenHeight / 320 - 2 + line, Graphics.TOP | Graphics.LEFT);
      }
      for (int line = 0; line < 2; line++) {
        screenGraphics.drawImage(spriteSheets[21][(frameCounter + 9) % spriteAnimLengths[21][0]],
            7 * screenWidth / 240 + line, 81 * screenHeight / 320, Graphics.TOP | Graphics.LEFT);
      }
      screenGraphics.setClip(0, 0, screenWidth, screenHeight);
      if (selectedIndex == 0) {
        screenGraphics.setColor(palette[frameCounter % palette.length]);
        screenGraphics.fillRect(18 * screenWidth / 240, 131 * screenHeight / 320, 50 * screenWidth / 240,
            22 * screenHeight / 320);
        screenGraphics.setColor(3881787);
      } else {
        screenGraphics.setColor(5592405);
      }
      drawMultilineText(screenGraphics, labels[37], 43 * screenWidth / 240, 141 * screenHeight / 320,
          6144 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.VCENTER | Graphics.HCENTER);
      if (selectedIndex == 1) {
        screenGraphics.setColor(palette[frameCounter % palette.length]);
        screenGraphics.fillRect(172 * screenWidth / 240, 131 * screenHeight / 320, 50 * screenWidth / 240,
            22 * screenHeight / 320);
        screenGraphics.setColor(3881787);
      } else {
        screenGraphics.setColor(5592405);
      }
      drawMultilineText(screenGraphics, labels[38], 197 * screenWidth / 240, 141 * screenHeight / 320,
          6144 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.VCENTER | Graphics.HCENTER);
      drawMultilineText(screenGraphics, labels[50], 120 * screenWidth / 240, 106 * screenHeight / 320,
          6144 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.VCENTER | Graphics.HCENTER);
      return;
    }
    case 22:
    {
      // Same layout as the case above; only the message label differs.
      screenGraphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
      screenGraphics.setColor(16777215);
      screenGraphics.fillRect(7 * screenWidth / 240, 81 * screenHeight / 320, 226 * screenWidth / 240,
          80 * screenHeight / 320);
      screenGraphics.setClip(7 * screenWidth / 240, 81 * screenHeight / 320, 226 * screenWidth / 240,
          80 * screenHeight / 320);
      for (int line = 0; line < 2; line++) {
        screenGraphics.drawImage(spriteSheets[20][frameCounter % spriteAnimLengths[20][0]], 7 * screenWidth / 240,
            81 * screenHeight / 320 + line, Graphics.TOP | Graphics.LEFT);
      }
      for (int line = 0; line < 2; line++) {
        screenGraphics.drawImage(spriteSheets[21][(frameCounter + 3) % spriteAnimLengths[21][0]],
            233 * screenWidth / 240 - 2 + line, 81 * screenHeight / 320, Graphics.TOP | Graphics.LEFT);
      }
      for (int line = 0; line < 2; line++) {
        screenGraphics.drawImage(spriteSheets[20][(frameCounter + 6) % spriteAnimLengths[20][0]], 7 * screenWidth / 240,
            161 * screenHeight / 320 - 2 + line, Graphics.TOP | Graphics.LEFT);
      }
      for (int line = 0; line < 2; line++) {
        screenGraphics.drawImage(spriteSheets[21][(frameCounter + 9) % spriteAnimLengths[21][0]],
            7 * screenWidth / 240 + line, 81 * screenHeight / 320, Graphics.TOP | Graphics.LEFT);
      }
      screenGraphics.setClip(0, 0, screenWidth, screenHeight);
      if (selectedIndex == 0) {
        screenGraphics.setColor(palette[frameCounter % palette.length]);
        screenGraphics.fillRect(18 * screenWidth / 240, 131 * screenHeight / 320, 50 * screenWidth / 240,
            22 * screenHeight / 320);
        screenGraphics.setColor(3881787);
      } else {
        screenGraphics.setColor(5592405);
      }
      drawMultilineText(screenGraphics, labels[37], 43 * screenWidth / 240, 141 * screenHeight / 320,
          6144 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.VCENTER | Graphics.HCENTER);
      if (selectedIndex == 1) {
        screenGraphics.setColor(palette[frameCounter % palette.length]);
        screenGraphics.fillRect(172 * screenWidth / 240, 131 * screenHeight / 320, 50 * screenWidth / 240,
            22 * screenHeight / 320);
        screenGraphics.setColor(3881787);
      } else {
        screenGraphics.setColor(5592405);
      }
      drawMultilineText(screenGraphics, labels[38], 197 * screenWidth / 240, 141 * screenHeight / 320,
          6144 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.VCENTER | Graphics.HCENTER);
      drawMultilineText(screenGraphics, labels[51], 120 * screenWidth / 240, 106 * screenHeight / 320,
          6144 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.VCENTER | Graphics.HCENTER);
      return;
    }
    case 28:
    {
      int alpha = 100;
      if (openingStep < 8) {
        alpha = 100 * openingStep / 8;
      } else if (closingStep >= 0) {
        alpha = 100 * closingStep / 8;
      }
      int titleOuter = 3881787;
      int titleInner = 8224125;
      int titleColor = 16777215;
      int notSelectedCol = blendColor(16777215, 8421504, alpha);
      int boxColor;
      int selectedText;
      if (openingStep < 8) {
        boxColor = blendColor(16777215, palette[frameCounter % palette.length], alpha);
        notSelectedCol = blendColor(16777215, 8421504, alpha);
        selectedText = blendColor(16777215, 3881787, alpha);
        titleOuter = blendColor(8421504, 3881787, alpha);
        titleInner = blendColor(16777215, 8421504, alpha);
        titleColor = blendColor(8421504, 16777215, alpha);
      } else if (closingStep >= 0) {
        boxColor = blendColor(16777215, palette[frameCounter % palette.length], alpha);
        selectedText = blendColor(16777215, 3881787, alpha);
        titleOuter = blendColor(8421504, 3881787, alpha);
        titleInner = blendColor(16777215, 8421504, alpha);
        titleColor = blendColor(8421504, 16777215, alpha);
      } else {
        boxColor = blendColor(16777215, palette[frameCounter % palette.length], alpha);
        selectedText = blendColor(16777215, 3881787, alpha);
      }
      screenGraphics.setColor(16777215);
      screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
      screenGraphics.setColor(titleOuter);
      screenGraphics.fillRect(2, 2, screenWidth - 8 + 4, 18 * screenHeight / 320 + 4);
      screenGraphics.setColor(titleInner);
      screenGraphics.fillRect(4, 4, screenWidth - 8, 18 * screenHeight / 320);
      screenGraphics.setColor(titleColor);
      drawMultilineText(screenGraphics, buyLabel, 30 * screenWidth / 240, 6 * screenHeight / 320,
          6144 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320, Graphics.TOP | Graphics.LEFT);
      screenGraphics.setColor(palette[frameCounter % palette.length]);
      screenGraphics.setColor(notSelectedCol);
      // In demo mode the text depends on hasBuyLink; otherwise it is labels[57].
      drawMultilineText(screenGraphics, demoMode ? labels[hasBuyLink ? 58 : 59] : labels[57], 8 * screenWidth / 240,
          30 * screenHeight / 320, 5324 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240,
          0 * screenHeight / 320, Graphics.TOP | Graphics.LEFT);
      if (hasBuyLink) {
        screenGraphics.setColor(boxColor);
        // Entries stack upward from the bottom. Entry 0 sits 100 reference rows above the bottom
        // and entry 1 sits 25 above that, so the box rises as selectedIndex grows.
        screenGraphics.fillRect(2,
            screenHeight - 100 * screenHeight / 320 + -2 * screenHeight / 320 - 25 * selectedIndex * screenHeight / 320,
            screenWidth - 4, 23 * screenHeight / 320);
        screenGraphics.setColor(selectedIndex == 0 ? selectedText : notSelectedCol);
        drawMultilineText(screenGraphics, labels[37], 30 * screenWidth / 240, screenHeight - 100 * screenHeight / 320,
            6144 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320,
            Graphics.TOP | Graphics.LEFT);
        screenGraphics.setColor(selectedIndex == 1 ? selectedText : notSelectedCol);
        drawMultilineText(screenGraphics, labels[38], 30 * screenWidth / 240, screenHeight - 125 * screenHeight / 320,
            6144 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320,
            Graphics.TOP | Graphics.LEFT);
      }
      drawFooter(screenGraphics);
      drawFrame(screenGraphics);
      return;
    }
    default:
      break;
    }
  }


    // Draws the lines scrolling upwards inside the clip area, one line per second.
    public static final void drawScrollingLines(Graphics graphics, int x, int y, int width, int height, String[] lines, int[] colors, int lineHeight, long time) {
        long visibleLines = height / lineHeight;
        long period = 1000L;
        int startIndex = 0;
        long elapsed;
        if (lines.length - visibleLines > 0L) {
            // When more lines exist than fit, one cycle lasts (lines + visibleLines) seconds and
            // startIndex runs from -visibleLines up to lines.length - 1, so the list enters from below
            // and fully leaves at the top. Example: height 100 and lineHeight 20 give visibleLines 5;
            // with 10 lines the cycle is 15000 ms, and at time 7500 startIndex is 7 - 5 = 2. When
            // all lines fit, elapsed stays 0 and nothing scrolls.
            startIndex = (int) ((elapsed = time % ((lines.length + visibleLines) * period)) / period - visibleLines);
        } else {
            elapsed = 0L;
        }
        graphics.setClip(x, y, width, height);
        // visibleLines + 2 lines are drawn so that a partly visible line at both the top and bottom edge
        // is still painted. The index check below skips the negative indices used while the list
        // is entering.
        for (int i = startIndex; i < Math.min(lines.length, startIndex + visibleLines + 2L); ++i) {
            if (i >= 0 && i < lines.length) {
                screenGraphics.setColor(colors[i]);
                // Within the current second, every line is shifted up by the elapsed fraction of
                // one line height. Halfway through a second with lineHeight 20, that is 10 pixels.
                drawMultilineText(screenGraphics, lines[i], screenWidth / 2, (int) (y + (i - startIndex) * lineHeight - lineHeight * (elapsed % period) / period), 6144 * screenWidth / 240, 6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenWidth / 240, Graphics.TOP | Graphics.HCENTER);
            }
        }
        // The clip is reset to the full screen so later drawing is not confined to this box.
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
    }


    public static final int totalCollectedCoins() {
        int total = 0;
        for (int i = 0; i < itemCounts.length; ++i) {
            total += itemCounts[i];
        }
        return total;
    }


    public static final int totalRequiredCoins() {
        int total = 0;
        // The last three entries are left out. With three or fewer entries the sum is 0.
        for (int i = 0; i < levelCoinTotals.length - 3; ++i) {
            total += levelCoinTotals[i];
        }
        return total;
    }


    public static final boolean overlapsView() {
        // The entry at spriteCount, one past the counted ones, is tested. drawWidth acts as its
        // width and drawHeight as its height. Merely touching an edge does not count as
        // overlap.
        if (drawScreenX[spriteCount] + drawWidth[spriteCount] > viewLeft && drawScreenX[spriteCount] < viewRight && drawScreenY[spriteCount] + drawHeight[spriteCount] > viewTop && drawScreenY[spriteCount] < viewBottom) {
            return true;
        }
        return false;
    }


    public static final void startReplay(int animIndex, int variation) {
        replayWaitIndex = variation;
        // Entries are packed in triples, so the length is the number of triples. An empty entry
        // makes the next line index -3.
        replayLength = replayRecordings[animIndex].length / 3;
        activeReplay = replayRecordings[animIndex];
        replayEndFrame = replayRecordings[animIndex][(replayLength - 1) * 3];
        replayFrame = 0;
        replayStepIndex = 1;
        replayPlaying = true;
        // Slot 1 starts from the first triple.
        initSlot(1, replayRecordings[animIndex][0], replayRecordings[animIndex][1], replayRecordings[animIndex][2]);
        replayStartDelay = 4;
        cooldownTimer = 0;
    }


    public static final void stopReplay() {
        replayPlaying = false;
        cooldownTimer = 3;
    }


    public static final void startCombo(byte kind) {
        comboKind = kind;
        comboActive = true;
        comboPoints = 0;
        comboTimer = 0;
    }


    public static final void endCombo() {
        creditsRollDone = false;
        comboActive = false;
        // The points are added on every call, so this should run once per combo.
        totalScore += comboPoints;
        if (comboPoints > bestCombo) {
            bestCombo = comboPoints;
        }
    }


    public static final void drawTileMarkers(int originX, int originY) {
        int col;
        int row;
        int innerY;
        int innerX;
        for (int i = 0; i < spriteCount; ++i) {
            int n = (int) drawOrder[i];
            if (drawKind[n] == 1) {
                col = (int) spriteX[n] / 30;
                col -= unitCellX[0];
                row = (int) spriteY[n] / 30;
                row -= unitCellY[0];
                for (innerX = -1; innerX < markerSize; ++innerX) {
                    for (innerY = -1; innerY < markerSize; ++innerY) {
                        int c = 0xFFFFFF;
                        if (innerX != -1 && innerX != markerSize - 1 && innerY != -1 && innerY != markerSize - 1) {
                            c |= 0xD9000000;
                        } else {
                            c = 0xEF717171;
                        }
                        int x = originX + col * markerSize + innerX;
                        int y = originY + row * markerSize + innerY;
                        int p = x + y * minimapWidth;
                        // Writes stay off the two left and top pixel rows, the last column and the
                        // last two rows.
                        if (x > 1 && x < minimapWidth - 1 && y > 1 && y < minimapHeight - 2) {
                            minimapPixels[p] = c;
                        }
                    }
                }
            } else if (drawKind[n] == 8) {
                col = (int) spriteX[n] / 30;
                col -= unitCellX[0];
                row = (int) spriteY[n] / 30;
                row -= unitCellY[0];
                for (innerX = -1; innerX <= 1; ++innerX) {
                    for (innerY = -1; innerY <= 1; ++innerY) {
                        int c;
                        if (innerX != -1 && innerX != 1 && innerY != -1 && innerY != 1) {
                            // The centre pixel takes the next palette entry after the ring, and
                            // both advance with frameCounter, so the 3x3 dot blinks.
                            c = paletteSecondary[(frameCounter + 1) % paletteSecondary.length] | 0xE7000000;
                        } else {
                            c = paletteSecondary[frameCounter % paletteSecondary.length] | 0xE9000000;
                        }
                        int x = originX + col * markerSize + markerSize / 2 + innerX - 1;
                        int y = originY + row * markerSize + markerSize / 2 + innerY - 1;
                        int p = x + y * minimapWidth;
                        if (x > 1 && x < minimapWidth - 1 && y > 1 && y < minimapHeight - 2) {
                            minimapPixels[p] = c;
                        }
                    }
                }
            }
        }
    }


    // Redraws the minimap around the first unit at most every 8 frames unless forced.
    public static final void redrawMap(boolean force) {
        // force bypasses both the pause and the 8-frame throttle.
        if (!force && (paused || frameCounter - lastRedraw < 8)) {
            return;
        }
        lastRedraw = frameCounter;
        // The map is rebuilt from the clean background each time, so markers from the last frame
        // vanish.
        System.arraycopy(minimapBackground, 0, minimapPixels, 0, minimapBackground.length);
        int numVisibleCols = minimapWidth / markerSize;
        int numVisibleRows = minimapHeight / markerSize;
        // Centres the first unit's cell. Example: minimapWidth 60 and markerSize 6 give 30 - 3 =
        // 27.
        int originX = minimapWidth / 2 - (markerSize + 1) / 2;
        int originY = minimapHeight / 2 - (markerSize + 1) / 2;
        // colOffset walks columns, added to unitCellX, and rowOffset walks rows. Each spans half the visible count
        // on both sides plus one.
        for (int colOffset = -numVisibleCols / 2; colOffset < numVisibleCols / 2 + 1; ++colOffset) {
            for (int rowOffset = -numVisibleRows / 2; rowOffset < numVisibleRows / 2 + 1; ++rowOffset) {
                if (unitCellX[0] + colOffset >= 0 && unitCellX[0] + colOffset < mapWidth && unitCellY[0] + rowOffset >= 0 && unitCellY[0] + rowOffset < mapHeight) {
                    // Only the topmost occupied layer of a cell is drawn.
                    for (int z = layerCount; z >= 1; --z) {
                        int tileId = (z > 0 && z <= layerCount && unitCellX[0] + colOffset + (unitCellY[0] + rowOffset) * mapWidth >= 0 && unitCellX[0] + colOffset + (unitCellY[0] + rowOffset) * mapWidth < mapWidth * mapHeight) ? cellGrid[z][(unitCellX[0] + colOffset + (unitCellY[0] + rowOffset) * mapWidth)] : 0;
                        if (tileId > 0) {
                            // A marker is markerSize + 1 pixels wide starting one pixel before its
                            // cell, so neighbours share one border pixel.
                            for (int innerX = -1; innerX < markerSize; ++innerX) {
                                for (int innerY = -1; innerY < markerSize; ++innerY) {
                                    int c;
                                    if (z == 1) {
                                        c = 0x8B8B8B;
                                    } else if (z == 2) {
                                        c = 0xABABAB;
                                    } else if (z == 3) {
                                        c = 0xCDCDCD;
                                    } else {
                                        c = 0xE5E5E5;
                                    }
                                    if (innerX != -1 && innerX != markerSize - 1 && innerY != -1 && innerY != markerSize - 1) {
                                        c |= 0xD9000000;
                                    } else {
                                        c = 0xEF717171;
                                    }
                                    int px = originX + colOffset * markerSize + innerX;
                                    int py = originY + rowOffset * markerSize + innerY;
                                    int p = px + py * minimapWidth;
                                    if (px > 1 && px < minimapWidth - 1 && py > 1 && py < minimapHeight - 2) {
                                        minimapPixels[p] = c;
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }
        // Tile markers are drawn last so they sit on top of the map cells.
        drawTileMarkers(originX, originY);
    }


    public static final void setEntityFrame(int id, int frame) {
        short kind = actorKind[id];
        // The frame is clamped to 0..count - 1. A count of 0 would give -1 and fail on the lookup.
        if (frame <= 0) {
            frame = 0;
        } else if (frame >= spriteAnimLengths[0][kind]) {
            frame = spriteAnimLengths[0][kind] - 1;
        }
        actorSpriteOffsetX[id] = offsetX[0][kind][frame];
        actorSpriteOffsetY[id] = offsetY[0][kind][frame];
    }


    public static final void updateCamera() {
        short kind = actorKind[0];
        short frame = actorAnimFrame[0];
        frame = animFrameImages[0][kind][frame];
        // Below z 0 the target is left unchanged and the camera keeps easing toward the last one.
        if (actorPosZ[0] >= 0) {
            // This divides by 2 * actorShrinkScale[0], so that speed must not be 0.
            cameraTargetX = drawScreenX[spriteCount - 1] - screenWidth / 2 + (imageWidths[0][frame] << 12) / (2 * actorShrinkScale[0]);
            cameraTargetY = drawScreenY[spriteCount - 1] - screenHeight / 2 + (imageHeights[0][frame] << 12) / (2 * actorShrinkScale[0]) - 15;
        }
        if (cameraTargetY > cameraPosY) {
            // Each step moves a quarter of the gap. The +3 or -3 makes the integer division round
            // away from zero, so the camera lands exactly on the target. Gaps 1..3 move 1 pixel, a
            // gap of 10 moves 3, and a gap of 0 gives (0 - 3) / 4 = 0.
            cameraPosY += ((cameraTargetY - cameraPosY) + 3) / 4;
        } else {
            cameraPosY += ((cameraTargetY - cameraPosY) - 3) / 4;
        }
        if (cameraTargetX > cameraPosX) {
            cameraPosX += ((cameraTargetX - cameraPosX) + 3) / 4;
        } else {
            cameraPosX += ((cameraTargetX - cameraPosX) - 3) / 4;
        }
        viewLeft = cameraPosX;
        viewTop = cameraPosY;
        viewRight = viewLeft + screenWidth + 1;
        viewBottom = viewTop + screenHeight + 1;
    }


    public static final void setCameraTarget(int cellX, int cellY, int z, boolean smooth) {
        // Cell to screen projection: x grows with cellX - cellY in steps of 25, y grows with cellX
        // + cellY in steps of 15, and each z unit lifts the view by 30. Example: cellX 3, cellY 1
        // and originX 0 give 50 before centering.
        cameraTargetX = (cellX - cellY + originX) * 25 - screenWidth / 2 + 25;
        cameraTargetY = (cellX + cellY + originY) * 15 - screenHeight / 2;
        cameraTargetY -= z * 30;
        if (smooth) {
            // This moves a quarter of the gap with truncation toward zero and no rounding term, so
            // a remaining gap of 3 or less does not move here.
            cameraPosX += (-cameraPosX + cameraTargetX) / 4;
            cameraPosY += (-cameraPosY + cameraTargetY) / 4;
        } else {
            cameraPosX = cameraTargetX;
            cameraPosY = cameraTargetY;
        }
        viewLeft = cameraPosX;
        viewTop = cameraPosY;
        viewRight = viewLeft + screenWidth + 1;
        viewBottom = viewTop + screenHeight + 1;
    }


    public static final boolean hitsSolid(int actor, int elevate) {
        // The index is reset first, so it stays -1 when no box matches. Only the first matching
        // box is recorded.
        actorBoxIndex[actor] = -1;
        for (int i = 0; i < boxTotal; ++i) {
            boolean footprintOverlap = unitX[actor] < boxPosX[i] + 30 && unitX[actor] + actorSize[actor] > boxPosX[i] && unitY[actor] < boxPosY[i] + 30 && unitY[actor] + actorSize[actor] > boxPosY[i];

            // Boxes cover 30 by 30 in x/y. In z, boxPosZ is one end and boxDeltaZ is a signed
            // extent: when positive the box spans boxPosZ - lifetime..boxPosZ, when negative it
            // spans boxPosZ..boxPosZ - lifetime, and when zero z must match exactly. A negative
            // elevate is treated as a downward move of -elevate, and it hits when the move passes
            // the box's lower end. Example: boxPosZ 60 and lifetime 30 match z 30..60.
            if (footprintOverlap && (actorPosZ[actor] == boxPosZ[i] && elevate == 0 && boxDeltaZ[i] == 0 || elevate < 0 && actorPosZ[actor] <= boxPosZ[i] && actorPosZ[actor] - elevate >= boxPosZ[i] - boxDeltaZ[i] || elevate == 0 && boxDeltaZ[i] > 0 && actorPosZ[actor] <= boxPosZ[i] && actorPosZ[actor] >= boxPosZ[i] - boxDeltaZ[i] || elevate == 0 && boxDeltaZ[i] < 0 && actorPosZ[actor] <= boxPosZ[i] - boxDeltaZ[i] && actorPosZ[actor] >= boxPosZ[i])) {
                actorBoxIndex[actor] = i;
                return true;
            }
        }
        return false;
    }


    public static final int findDoor(int actor, int elevate) {
        for (int i = 0; i < offMapBombCount; ++i) {
            // Doors match by 30-unit cell and height. Entries with z of -600 or below never match.
            // With a negative elevate, a door is found when the downward move strictly passes its
            // z.
            if (bombX[offMapBombIndices[i]] / 30 == unitCellX[actor] && bombY[offMapBombIndices[i]] / 30 == unitCellY[actor] && bombZ[offMapBombIndices[i]] > -600 && (actorPosZ[actor] == bombZ[offMapBombIndices[i]] && elevate == 0 || elevate < 0 && actorPosZ[actor] <= bombZ[offMapBombIndices[i]] && actorPosZ[actor] - elevate > bombZ[offMapBombIndices[i]])) {
                if (bombActive[offMapBombIndices[i]] != 1) {
                    bombActive[offMapBombIndices[i]] = 1;
                }
                // The returned value indexes offMapBombIndices, not the bomb arrays. A match also leaves
                // that bomb marked active as 1.
                return i;
            }
        }
        return -1;
    }


    public static final int findGateBelow(int actor, int elevate) {
        for (int i = 0; i < gateCount; ++i) {
            // A gate matches when the actor stands on its top surface, at gateZ + 30, or falls
            // through that height this step.
            if (gateX[i] / 30 == unitCellX[actor] && gateY[i] / 30 == unitCellY[actor] && (actorPosZ[actor] == gateZ[i] + 30 && elevate == 0 || elevate < 0 && actorPosZ[actor] <= gateZ[i] + 30 && actorPosZ[actor] - elevate > gateZ[i] + 30)) {
                return i;
            }
        }
        return -1;
    }


    // Rotates the box corners around the rolling edge; plane 0 rotates in the x/z plane, plane 1 in the y/z plane.
    public static final void rotateBoxCorners(int actor, int corner) {
        int plane = 0;
        int pivotHorizontal = 0;
        int pivotZ = 0;
        int angle = 0;
        short kind = actorKind[actor];
        short frame = actorAnimFrame[actor];
        // kind is reused to hold the frame count of the animation. A count of 0 would divide by
        // zero below.
        kind = spriteAnimLengths[0][kind];
        if (actorMode[actor] == 1) {
            if (actorOffsetX[actor] < 0) {
                plane = 0;
                pivotHorizontal = corners[actor][corner][0];
                pivotZ = corners[actor][corner][2];
                // The rotation is ±90 degrees scaled by progress. Frame 3 of 6 gives 45, and frame
                // 0 gives 0, which leaves the corners untouched.
                angle = 90 * frame / kind;
            } else if (actorOffsetX[actor] > 0) {
                plane = 0;
                pivotHorizontal = corners[actor][corner][3];
                pivotZ = corners[actor][corner][5];
                angle = -90 * frame / kind;
            } else if (actorOffsetY[actor] < 0) {
                plane = 1;
                pivotHorizontal = corners[actor][corner][1];
                pivotZ = corners[actor][corner][2];
                angle = 90 * frame / kind;
            } else if (actorOffsetY[actor] > 0) {
                plane = 1;
                pivotHorizontal = corners[actor][corner][7];
                pivotZ = corners[actor][corner][8];
                angle = -90 * frame / kind;
            }
        } else if (actorMode[actor] == 2) {
            if (stepAxis[actor] == 2 && stepSign[actor] == -1) {
                plane = 0;
                pivotHorizontal = corners[actor][corner][12];
                pivotZ = corners[actor][corner][14];
                angle = 90 * frame / kind;
            } else if (stepAxis[actor] == 2 && stepSign[actor] == 1) {
                plane = 0;
                pivotHorizontal = corners[actor][corner][15];
                pivotZ = corners[actor][corner][17];
                angle = -90 * frame / kind;
            } else if (stepAxis[actor] == 1 && stepSign[actor] == 1) {
                plane = 1;
                pivotHorizontal = corners[actor][corner][13];
                pivotZ = corners[actor][corner][14];
                angle = 90 * frame / kind;
            } else if (stepAxis[actor] == 1 && stepSign[actor] == -1) {
                plane = 1;
                pivotHorizontal = corners[actor][corner][19];
                pivotZ = corners[actor][corner][20];
                angle = -90 * frame / kind;
            }
        }
        // angle stays 0 when no mode or direction branch matched, so nothing is rotated.
        if (angle != 0) {
            for (int v = 0; v < 8; ++v) {
                int cornerX = corners[actor][corner][v * 3];
                int cornerY = corners[actor][corner][v * 3 + 1];
                int cornerZ = corners[actor][corner][v * 3 + 2];
                if (plane == 0) {
                    // The local pivotHorizontal and pivotZ hold the pivot's horizontal coordinate and its
                    // z. The >> 8 drops 8 fractional bits from the sine and cosine products.
                    int newX = (cornerX - pivotHorizontal) * CGame.cosine(angle) - (cornerZ - pivotZ) * CGame.sine(angle);
                    int newZ = (cornerX - pivotHorizontal) * CGame.sine(angle) + (cornerZ - pivotZ) * CGame.cosine(angle);
                    corners[actor][corner][v * 3] = (newX >> 8) + pivotHorizontal;
                    corners[actor][corner][v * 3 + 2] = (newZ >> 8) + pivotZ;
                } else {
                    int newY = (cornerY - pivotHorizontal) * CGame.cosine(angle) - (cornerZ - pivotZ) * CGame.sine(angle);
                    int newZ = (cornerY - pivotHorizontal) * CGame.sine(angle) + (cornerZ - pivotZ) * CGame.cosine(angle);
                    corners[actor][corner][v * 3 + 1] = (newY >> 8) + pivotHorizontal;
                    corners[actor][corner][v * 3 + 2] = (newZ >> 8) + pivotZ;
                }
            }
        }
    }


    public static final void setBoxCorners(int actor, int corner) {
        // Layout of the 24 ints: 8 vertices of (x, y, z). Vertices 0-3 are the bottom face at
        // actorPosZ, in the order (x0,y0), (x1,y0), (x1,y1), (x0,y1). Vertices 4-7 are the same
        // order on the top face. The far edges are inclusive, so size 30 at x 0 spans 0..29.
        corners[actor][corner][0] = unitX[actor];
        corners[actor][corner][1] = unitY[actor];
        corners[actor][corner][2] = actorPosZ[actor];
        corners[actor][corner][3] = unitX[actor] + actorSize[actor] - 1;
        corners[actor][corner][4] = unitY[actor];
        corners[actor][corner][5] = actorPosZ[actor];
        corners[actor][corner][6] = unitX[actor] + actorSize[actor] - 1;
        corners[actor][corner][7] = unitY[actor] + actorSize[actor] - 1;
        corners[actor][corner][8] = actorPosZ[actor];
        corners[actor][corner][9] = unitX[actor];
        corners[actor][corner][10] = unitY[actor] + actorSize[actor] - 1;
        corners[actor][corner][11] = actorPosZ[actor];
        corners[actor][corner][12] = unitX[actor];
        corners[actor][corner][13] = unitY[actor];
        corners[actor][corner][14] = actorPosZ[actor] + actorSize[actor] - 1;
        corners[actor][corner][15] = unitX[actor] + actorSize[actor] - 1;
        corners[actor][corner][16] = unitY[actor];
        corners[actor][corner][17] = actorPosZ[actor] + actorSize[actor] - 1;
        corners[actor][corner][18] = unitX[actor] + actorSize[actor] - 1;
        corners[actor][corner][19] = unitY[actor] + actorSize[actor] - 1;
        corners[actor][corner][20] = actorPosZ[actor] + actorSize[actor] - 1;
        corners[actor][corner][21] = unitX[actor];
        corners[actor][corner][22] = unitY[actor] + actorSize[actor] - 1;
        corners[actor][corner][23] = actorPosZ[actor] + actorSize[actor] - 1;
        // Rotation must run after all corners are filled, since it reads the pivot from these
        // values.
        rotateBoxCorners(actor, corner);
    }


    public static final boolean canPass(int level, int x, int y, int extent) {
        // The four cells under (x, y) and (x + extent, y + extent) on this layer are tested, and
        // any nonzero cell blocks. Cells outside the map never block. Division truncates toward
        // zero, so coordinates -29..29 all map to cell 0.
        if ((x + extent) / 30 < mapWidth && (x + extent) / 30 >= 0) {
            if (((y + extent) / 30 < mapHeight && (y + extent) / 30 >= 0) && (level > 0 && level <= layerCount && (x + extent) / 30 + (y + extent) / 30 * mapWidth >= 0 && (x + extent) / 30 + (y + extent) / 30 * mapWidth < mapWidth * mapHeight) ? cellGrid[level][(x + extent) / 30 + (y + extent) / 30 * mapWidth] != 0 : false) {
                return false;
            }
            if (((y / 30 < mapHeight && y / 30 >= 0) && (level > 0 && level <= layerCount && (x + extent) / 30 + y / 30 * mapWidth >= 0 && (x + extent) / 30 + y / 30 * mapWidth < mapWidth * mapHeight) ? cellGrid[level][(x + extent) / 30 + y / 30 * mapWidth] != 0 : false)) {
                return false;
            }
        }
        if (x / 30 < mapWidth && x / 30 >= 0) {
            if (((y + extent) / 30 < mapHeight && (y + extent) / 30 >= 0) && (level > 0 && level <= layerCount && x / 30 + (y + extent) / 30 * mapWidth >= 0 && x / 30 + (y + extent) / 30 * mapWidth < mapWidth * mapHeight) ? cellGrid[level][x / 30 + (y + extent) / 30 * mapWidth] != 0 : false) {
                return false;
            }
            if (((y / 30 < mapHeight && y / 30 >= 0) && (level > 0 && level <= layerCount && x / 30 + y / 30 * mapWidth >= 0 && x / 30 + y / 30 * mapWidth < mapWidth * mapHeight) ? cellGrid[level][x / 30 + y / 30 * mapWidth] != 0 : false)) {
                return false;
            }
        }
        return true;
    }


    // Sets the move flags for a step of (dx, dy, dz) from (x, y, z) against the cell grid, then
    // checkCollisions adds the gates. Layer n fills z (n - 1) * 30 to n * 30, and an actor standing
    // on it is at z n * 30.
    public static final void updateCollision(int actor, int x, int y, int z, int dx, int dy, int dz) {
        int size = actorSize[actor];
        int box = actorBoxIndex[actor];
        // The box the actor holds counts as a wall in front; climbing it keeps the box (startMove).
        actorCanTurn[actor] = box != -1 && x + dx < boxPosX[box] + 30 && x + dx + size > boxPosX[box] && y + dy < boxPosY[box] + 30 && y + dy + size > boxPosY[box] && z + dz < boxPosZ[box] && z + dz + size > boxPosZ[box] - 30;
        // Flying: the space the step moves into is free, so tryMove rolls into it.
        actorFlying[actor] = !actorCanTurn[actor] && canPass((z + dz) / 30 + 1, x + dx, y + dy, size - 1) && canPass((z + dz + size - 1) / 30 + 1, x + dx, y + dy, size - 1);
        // A blocked step can only turn into a climb from a grid-aligned spot, as with the gates.
        actorCanMove[actor] = actorFlying[actor] || x % size == 0 && y % size == 0 && z % size == 0;
        actorCanJump[actor] = actorCanMove[actor];
        // A cell right on top of the target (grounded) or of the actor (locked) leaves no room to
        // roll; a climb needs the room above the actor only.
        actorGrounded[actor] = (z + dz + size) % 30 == 0 && !canPass((z + dz + size) / 30 + 1, x + dx, y + dy, size - 1);
        actorLocked[actor] = (z + size) % 30 == 0 && !canPass((z + size) / 30 + 1, x, y, size - 1);
        // A climb swings the actor back over the cell behind it, which must be free.
        actorCanStop[actor] = dx == 0 && dy == 0 || canPass(z / 30 + 1, x - dx, y - dy, size - 1) && canPass((z + size - 1) / 30 + 1, x - dx, y - dy, size - 1);
        // Resting on a cell gives a full-size actor the push to climb.
        actorCanBoost[actor] = z % 30 == 0 && !canPass(z / 30, x, y, size - 1);
        actorStepOffMap[actor] = x + dx < 0 || y + dy < 0 || (x + dx) / 30 >= mapWidth || (y + dy) / 30 >= mapHeight;
        checkCollisions(actor, x, y, z, dx, dy, dz);
    }


    public static final void checkCollisions(int actor, int x, int y, int z, int dx, int dy, int dz) {
        for (int g = 0; g < gateCount; ++g) {
            // Deltas are in whole 30-unit cells, truncated toward zero. A squared distance under 6
            // limits the test to about two cells.
            int deltaX = (gateX[g] - unitX[actor]) / 30;
            int deltaY = (gateY[g] - unitY[actor]) / 30;
            int deltaZ = (gateZ[g] - actorPosZ[actor]) / 30;
            int distSq;
            // Only gates close to the actor are tested.
            if ((distSq = deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) < 6) {
                boolean xOverlap;
                boolean yOverlap;
                boolean zOverlap;
                if (actorFlying[actor]) {
                    // A flying actor lands when its target position lies inside the gate's height
                    // span. It only regains move and jump when its position and z are multiples of
                    // its size.
                    zOverlap = actorPosZ[actor] + dz >= gateZ[g] && actorPosZ[actor] + dz + actorSize[actor] <= gateZ[g] + 30;
                    yOverlap = y + dy == gateY[g] || y + dy > gateY[g] && y + dy < gateY[g] + 30 || y + dy + actorSize[actor] > gateY[g] && y + dy + actorSize[actor] < gateY[g] + 30;
                    xOverlap = x + dx == gateX[g] || x + dx > gateX[g] && x + dx < gateX[g] + 30 || x + dx + actorSize[actor] > gateX[g] && x + dx + actorSize[actor] < gateX[g] + 30;
                    if (zOverlap && yOverlap && xOverlap) {
                        actorFlying[actor] = false;
                        if (actorPosZ[actor] % actorSize[actor] == 0 && unitX[actor] % actorSize[actor] == 0 && unitY[actor] % actorSize[actor] == 0) {
                            actorCanMove[actor] = true;
                            actorCanJump[actor] = true;
                        }
                    }
                }
                if (actorCanStop[actor]) {
                    zOverlap = actorPosZ[actor] >= gateZ[g] && actorPosZ[actor] + actorSize[actor] <= gateZ[g] + 30;
                    // Only a moving actor is tested, and the test uses its previous position (x -
                    // dx, y - dy).
                    yOverlap = dx != 0 || dy != 0;
                    yOverlap = yOverlap && (y - dy == gateY[g] || y - dy > gateY[g] && y - dy < gateY[g] + 30 || y - dy + actorSize[actor] > gateY[g] && y - dy + actorSize[actor] < gateY[g] + 30);
                    xOverlap = x - dx == gateX[g] || x - dx > gateX[g] && x - dx < gateX[g] + 30 || x - dx + actorSize[actor] > gateX[g] && x - dx + actorSize[actor] < gateX[g] + 30;
                    if (zOverlap && yOverlap && xOverlap) {
                        actorCanStop[actor] = false;
                    }
                }
                if (!actorLocked[actor]) {
                    // The actor's top touching the gate's underside locks it.
                    zOverlap = actorPosZ[actor] + actorSize[actor] == gateZ[g];
                    yOverlap = unitY[actor] == gateY[g] || unitY[actor] > gateY[g] && unitY[actor] < gateY[g] + 30 || unitY[actor] + actorSize[actor] > gateY[g] && unitY[actor] + actorSize[actor] < gateY[g] + 30;
                    xOverlap = unitX[actor] == gateX[g] || unitX[actor] > gateX[g] && unitX[actor] < gateX[g] + 30 || unitX[actor] + actorSize[actor] > gateX[g] && unitX[actor] + actorSize[actor] < gateX[g] + 30;
                    if (zOverlap && yOverlap && xOverlap) {
                        actorLocked[actor] = true;
                    }
                }
                if (!actorCanBoost[actor]) {
                    yOverlap = unitY[actor] == gateY[g] || unitY[actor] > gateY[g] && unitY[actor] < gateY[g] + 30 || unitY[actor] + actorSize[actor] > gateY[g] && unitY[actor] + actorSize[actor] < gateY[g] + 30;
                    xOverlap = unitX[actor] == gateX[g] || unitX[actor] > gateX[g] && unitX[actor] < gateX[g] + 30 || unitX[actor] + actorSize[actor] > gateX[g] && unitX[actor] + actorSize[actor] < gateX[g] + 30;
                    // The actor's z equal to the gate top means it rests on the gate.
                    zOverlap = gateZ[g] + 30 == actorPosZ[actor];
                    if (yOverlap && xOverlap && zOverlap) {
                        actorCanBoost[actor] = true;
                    }
                }
            }
        }
    }


   public static final int moveToTarget(int actor) {
      // actorStepFrac is fixed point with 12 fraction bits, so shifting by 12 gives whole frames.
      // For example, 20480 gives frame 5.
      int step = actorStepFrac[actor] >> 12;
      if(actor == 0 && comboActive && actorMode[actor] != 2) {
         endCombo();
      }

      int frame;
      // 61440 is 15 << 12. Only above that speed can the frame run past the cycle. Two full cycles
      // or more collapse to frame 1, and less wraps with modulo.
      if(actorVelocity[actor] > 61440) {
         if(step >= 2 * spriteAnimLengths[0][actorKind[actor]]) {
            frame = 1;
         } else {
            frame = step % spriteAnimLengths[0][actorKind[actor]];
         }
      } else {
         frame = 0;
      }

      if(actor == 0 && alertLevel <= 0) {
         actorTimer[actor]++;
      }

      actorAge[actor]++;
      if(actorPrevMode[actor] == 2 && actorMode[actor] != 2) {
         // Unless the actor is in mode 2, arriving in a cell damps its speed: to a sixth for role
         // 2, otherwise to a tenth.
         actorVelocity[actor] /= 6;
      } else if(actorMode[actor] != 2) {
         actorVelocity[actor] = actorVelocity[actor] / 10;
      }

      unitX[actor] += actorOffsetX[actor];
      unitY[actor] += actorOffsetY[actor];
      actorPosZ[actor] += actorVelZ[actor];
      // Cells are 30 units square. Integer division truncates toward zero, so positions -29 to -1
      // also give cell 0. That is why the checks below test unitX and unitY for >= 0 and not only
      // the cell.
      unitCellX[actor] = unitX[actor] / 30;
      unitCellY[actor] = unitY[actor] / 30;
      actorPrevLayer[actor] = actorLayer[actor];
      actorLayer[actor] = actorPosZ[actor] / 30;
      handleTileEffect(actor);
      // Actor 1 is excluded. The sound plays only on level steps, and only when the landing cell
      // has a tile or one of the checks reports a hit.
      if(actor != 1 && actorVelZ[actor] == 0) {
         // The inline tile lookup yields 0 whenever the layer is outside 1..layerCount or the cell
         // is outside the map, so layer 0 is never indexed.
         if(actorLayer[actor] > 0 && actorLayer[actor] <= layerCount && unitX[actor] >= 0 && unitCellX[actor] < mapWidth && unitY[actor] >= 0 && unitCellY[actor] < mapHeight && (actorLayer[actor] > 0 && actorLayer[actor] <= layerCount && unitCellX[actor] + unitCellY[actor] * mapWidth >= 0 && unitCellX[actor] + unitCellY[actor] * mapWidth < mapWidth * mapHeight?cellGrid[actorLayer[actor]][unitCellX[actor] + unitCellY[actor] * mapWidth]:0) != 0 || hitsSolid(0, 0) || findGateBelow(0, 0) != -1 || findDoor(0, 0) != -1) {
            CGame.vibratePulse(actorShrinkDivisor[actor] == 3?12:20);
         }
      }

      // Offsets are consumed now that the step is applied. tryMove below may set them again to
      // chain the next step in the same direction.
      actorOffsetX[actor] = 0;
      actorOffsetY[actor] = 0;
      actorVelZ[actor] = 0;
      if(stepAxis[actor] == 1) {
         // Direction 1 moves on the y axis and direction 2 on the x axis, one actor size per step.
         // Sign 1 on the y axis moves toward smaller y.
         frame = tryMove(actor, 0, -actorSize[actor] * stepSign[actor], 0, 1, stepSign[actor], frame);
      } else if(stepAxis[actor] == 2) {
         frame = tryMove(actor, actorSize[actor] * stepSign[actor], 0, 0, 2, stepSign[actor], frame);
      }

      if(frame == 0 && actorPrevMode[actor] == 2 && actorMode[actor] == 1) {
         frame = 1;
      }

      actorStepFrac[actor] = frame << 12;
      return frame;
   }


   public static final void tickActor(int actor) {
      if(actor == 0) {
         // Decremented every tick. moveToTarget counts actorTimer only once this has dropped to
         // zero or below.
         --alertLevel;
      }

      if(actorMode[actor] == 1 || actorMode[actor] == 2) {
         if(actorBoost[actor] > 0) {
            actorVelocity[actor] += actorBoost[actor];
         }

         updateVelocity(actor);
         actorStepFrac[actor] += actorVelocity[actor];
         int frame = actorStepFrac[actor] >> 12;
         if(actorMode[actor] == 1 || actorMode[actor] == 2) {
            // A step count at or below zero means the actor has moved backward past the start of
            // the cell.
            if(actorStepFrac[actor] <= 0) {
               if(actorMode[actor] == 2 && actorLinkedIndex[actor] == -1) {
                  acquireSlot(actor);
               }

               frame = stepBack(actor);
            } else if(spriteAnimLengths[0][actorKind[actor]] > 1 && frame >= spriteAnimLengths[0][actorKind[actor]]) {
               frame = moveToTarget(actor);
            }
         }

         // spriteAnimLengths[0][kind] must be nonzero for every kind in use, or this modulo throws.
         frame %= spriteAnimLengths[0][actorKind[actor]];
         setEntityFrame(actor, frame);
         actorAnimFrame[actor] = (short)frame;
      } else if(actorMode[actor] == 3) {
         actorVelocity[actor] = actorVelocity[actor] * 100 / 100;
      } else {
         actorVelocity[actor] = 0;
      }

      if(actorBoost[actor] > 0) {
         // 3276/4096 is about 0.8, so the boost decays geometrically. For example, 4096 becomes
         // 3276, then 2620. Small values reach 0 through the shift.
         actorBoost[actor] = actorBoost[actor] * 3276 >> 12;
      }

   }


   // maxSpeeds and accelRates hold one entry per slot, like the other per-slot arrays. The held
   // request for the step's own way pushes it on, scaled by heldMoveStrength; without it gravity tips the
   // actor back toward the cell it left.
   public static final void updateVelocity(int actor) {
      if(heldMoveStrength[actor] > 0 && heldMoveAxis[actor] == stepAxis[actor] && heldMoveSign[actor] == stepSign[actor]) {
         // Only the push is capped, so a boost above the top speed is kept.
         if(actorVelocity[actor] < maxSpeeds[actor]) {
            actorVelocity[actor] = Math.min(actorVelocity[actor] + (accelRates[actor] * heldMoveStrength[actor] >> 12), maxSpeeds[actor]);
         }
      } else {
         actorVelocity[actor] -= gravity;
      }

   }


   // The actor tipped back past the start of its step: it rests again where it was.
   public static final int stepBack(int actor) {
      resetActor(actor);
      return 0;
   }


   // A held left or right request (heldMoveAxis 2, sign in heldMoveSign) starts a step along x from rest.
   public static final void moveAlongX(int actor) {
      if(actorMode[actor] == 0 && heldMoveAxis[actor] == 2 && heldMoveStrength[actor] > 0) {
         tryMove(actor, actorSize[actor] * heldMoveSign[actor], 0, 0, 2, heldMoveSign[actor], 0);
      }

   }


   // A held up or down request (heldMoveAxis 1) starts a step along y, sign 1 toward smaller y.
   public static final void moveAlongY(int actor) {
      if(actorMode[actor] == 0 && heldMoveAxis[actor] == 1 && heldMoveStrength[actor] > 0) {
         tryMove(actor, 0, -actorSize[actor] * heldMoveSign[actor], 0, 1, heldMoveSign[actor], 0);
      }

   }


   public static final void updateByType(int actor) {
      if(actorMode[actor] == 5) {
         // A gate side kicked the actor (kickUnit): it steps off that way, and tickActor adds the
         // boost.
         if(gateKickAxis[actor] == 1) {
            tryMove(actor, 0, -actorSize[actor] * gateKickSign[actor], 0, 1, gateKickSign[actor], 0);
         } else {
            tryMove(actor, actorSize[actor] * gateKickSign[actor], 0, 0, 2, gateKickSign[actor], 0);
         }
      } else if(actorMode[actor] == 3) {
         // Falling: gravity speeds the drop up, and tickActor keeps the velocity in mode 3. The
         // first cell, box, trap or door top passed on the way down ends the fall, as settleActor
         // tests them at rest. A fixed actor is stuck in a cell and falls through.
         actorVelocity[actor] += gravity;
         int drop = actorVelocity[actor] >> 12;
         int fromZ = actorPosZ[actor];
         actorPosZ[actor] -= drop;
         boolean landed = false;
         int found;
         if(!entityFixed[actor]) {
            for(int layer = fromZ / 30; !landed && layer > 0 && layer * 30 >= actorPosZ[actor]; --layer) {
               if(layer <= layerCount && !canPass(layer, unitX[actor], unitY[actor], actorSize[actor] - 1)) {
                  actorPosZ[actor] = layer * 30;
                  landed = true;
               }
            }

            if(!landed && hitsSolid(actor, -drop)) {
               actorPosZ[actor] = boxPosZ[actorBoxIndex[actor]];
               landed = true;
            } else if(!landed && (found = findGateBelow(actor, -drop)) != -1) {
               actorPosZ[actor] = gateZ[found] + 30;
               landed = true;
            } else if(!landed && (found = findDoor(actor, -drop)) != -1) {
               actorPosZ[actor] = bombZ[offMapBombIndices[found]];
               landed = true;
            }
         }

         actorLayer[actor] = actorPosZ[actor] / 30;
         if(landed) {
            resetActor(actor);
            handleTileEffect(actor);
         }
      }

   }


   public static final void playTurnAnim(int actor, int dir, int sign) {
      if(dir == 1) {
         if(sign > 0) {
            setActorAnimFrame(actor, 5, 1);
         } else {
            setActorAnimFrame(actor, 6, 1);
         }
      } else if(dir == 2) {
         if(sign > 0) {
            setActorAnimFrame(actor, 8, 1);
         } else {
            setActorAnimFrame(actor, 7, 1);
         }
      }

      // Turn animations set state 2 and move animations set state 1. The directions use the same
      // 1/2 axis and sign convention as tryMove.
      setSlotMode(actor, 2);
   }


   public static final void playMoveAnim(int actor, int dir, int sign) {
      if(dir == 1) {
         if(sign > 0) {
            setActorAnimFrame(actor, 1, 1);
         } else {
            setActorAnimFrame(actor, 2, 1);
         }
      } else if(dir == 2) {
         if(sign > 0) {
            setActorAnimFrame(actor, 4, 1);
         } else {
            setActorAnimFrame(actor, 3, 1);
         }
      }

      setSlotMode(actor, 1);
   }


   public static final void triggerNearbyObject(int actor) {
      for(int bomb = 0; bomb < bombCount; ++bomb) {
         // Only bombs one layer above the actor count. The overlap test is inclusive on both
         // sides, and only the first hit is armed.
         if(bombZ[bomb] / 30 == actorLayer[actor] + 1 && bombX[bomb] <= unitX[actor] + actorSize[actor] && bombX[bomb] + 30 >= unitX[actor] && bombY[bomb] <= unitY[actor] + actorSize[actor] && bombY[bomb] + 30 >= unitY[actor]) {
            bombActive[bomb] = 1;
            return;
         }
      }

   }


   public static final void startMove(int actor, int dx, int dy, int dir, int sign) {
      int cell = (unitX[actor] + dx) / 30 + (unitY[actor] + dy) / 30 * mapWidth;
      // Tiles 8 and 13 on the layer above activate a nearby object
      if((actorLayer[actor] + 1 > 0 && actorLayer[actor] + 1 <= layerCount && cell >= 0 && cell < mapWidth * mapHeight?cellGrid[actorLayer[actor] + 1][cell]:0) == 8 || (actorLayer[actor] + 1 > 0 && actorLayer[actor] + 1 <= layerCount && cell >= 0 && cell < mapWidth * mapHeight?cellGrid[actorLayer[actor] + 1][cell]:0) == 13) {
         triggerNearbyObject(actor);
      }

      if(!actorCanTurn[actor]) {
         // Without turning ability the actor leaves its box. The lock flags simply mirror the
         // ability flags.
         actorBoxIndex[actor] = -1;
         actorTurnLocked[actor] = false;
      } else {
         actorTurnLocked[actor] = true;
      }

      if(!actorCanJump[actor]) {
         actorJumpLocked[actor] = false;
      } else {
         actorJumpLocked[actor] = true;
      }

      playTurnAnim(actor, dir, sign);
      stepAxis[actor] = dir;
      stepSign[actor] = sign;
      actorOffsetX[actor] = 0;
      actorOffsetY[actor] = 0;
      // actorShrinkScale >> 12 must be at least 1 or this division throws. For example, a speed of 3 <<
      // 12 gives 30 / 3 = 10 units of z per tick.
      actorVelZ[actor] = 30 / (actorShrinkScale[actor] >> 12);
   }


   public static final void resetActor(int actor) {
      setSlotMode(actor, 0);
      setActorAnim(actor, 0);
      stepAxis[actor] = 0;
      actorVelocity[actor] = 0;
      actorOffsetX[actor] = 0;
      actorOffsetY[actor] = 0;
      actorVelZ[actor] = 0;
   }


   public static final int tryMove(int actor, int dx, int dy, int dz, int dir, int sign, int frame) {
      updateCollision(actor, unitX[actor], unitY[actor], actorPosZ[actor], dx, dy, dz);
      // The airborne case keeps the requested offsets and returns the frame unchanged. Only the
      // failing case returns frame 0 and clears the motion.
      if(actorFlying[actor] && !actorGrounded[actor] && !actorLocked[actor]) {
         playMoveAnim(actor, dir, sign);
         stepAxis[actor] = dir;
         stepSign[actor] = sign;
         actorOffsetX[actor] = dx;
         actorOffsetY[actor] = dy;
         actorVelZ[actor] = dz;
         return frame;
      } else if((actorBoxIndex[actor] == -1 || boxDeltaZ[actorBoxIndex[actor]] <= 0) && (actorGrounded[actor] || !actorFlying[actor]) && !actorStepOffMap[actor] && actorCanMove[actor] && !actorLocked[actor] && actorCanStop[actor] && (actorCanBoost[actor] || actorShrinkScale[actor] >> 12 > 1)) {
         startMove(actor, dx, dy, dir, sign);
         return frame;
      } else {
         resetActor(actor);
         return 0;
      }
   }


   public static final boolean isBlockedByTile(int actor) {
      if(actorLayer[actor] <= 0 || actorLayer[actor] > layerCount) {
         return false;
      } else if(unitX[actor] >= 0 && unitCellX[actor] < mapWidth) {
         if(unitY[actor] >= 0 && unitCellY[actor] < mapHeight) {
            // Between layers, meaning z is not a multiple of 30, nothing counts as blocking.
            if(actorPosZ[actor] % 30 != 0) {
               return false;
            } else if((actorLayer[actor] > 0 && actorLayer[actor] <= layerCount && unitX[actor] / 30 + unitY[actor] / 30 * mapWidth >= 0 && unitX[actor] / 30 + unitY[actor] / 30 * mapWidth < mapWidth * mapHeight?cellGrid[actorLayer[actor]][unitX[actor] / 30 + unitY[actor] / 30 * mapWidth]:0) > 0) {
               return true;
            } else if((actorLayer[actor] > 0 && actorLayer[actor] <= layerCount && (unitX[actor] + actorSize[actor] - 1) / 30 + (unitY[actor] + actorSize[actor] - 1) / 30 * mapWidth >= 0 && (unitX[actor] + actorSize[actor] - 1) / 30 + (unitY[actor] + actorSize[actor] - 1) / 30 * mapWidth < mapWidth * mapHeight?cellGrid[actorLayer[actor]][(unitX[actor] + actorSize[actor] - 1) / 30 + (unitY[actor] + actorSize[actor] - 1) / 30 * mapWidth]:0) > 0) {
               return true;
            } else if((actorLayer[actor] > 0 && actorLayer[actor] <= layerCount && (unitX[actor] + actorSize[actor] - 1) / 30 + unitY[actor] / 30 * mapWidth >= 0 && (unitX[actor] + actorSize[actor] - 1) / 30 + unitY[actor] / 30 * mapWidth < mapWidth * mapHeight?cellGrid[actorLayer[actor]][(unitX[actor] + actorSize[actor] - 1) / 30 + unitY[actor] / 30 * mapWidth]:0) > 0) {
               return true;
            } else {
               return (actorLayer[actor] > 0 && actorLayer[actor] <= layerCount && unitX[actor] / 30 + (unitY[actor] + actorSize[actor] - 1) / 30 * mapWidth >= 0 && unitX[actor] / 30 + (unitY[actor] + actorSize[actor] - 1) / 30 * mapWidth < mapWidth * mapHeight?cellGrid[actorLayer[actor]][unitX[actor] / 30 + (unitY[actor] + actorSize[actor] - 1) / 30 * mapWidth]:0) > 0;
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }


   public static final void settleActor(int actor) {
      // Modes 2 and 3, and mode 1 with role 2, never settle here.
      if(actorMode[actor] != 3 && actorMode[actor] != 2 && (actorMode[actor] != 1 || actorPrevMode[actor] != 2)) {
         // Only a frame-0 actor is examined. It starts falling when it is off the grid, between
         // layers, outside the map or over an empty tile.
         if(actorAnimFrame[actor] == 0 && (unitX[actor] % actorSize[actor] != 0 || unitY[actor] % actorSize[actor] != 0 || actorPosZ[actor] % 30 != 0 || actorLayer[actor] <= 0 || unitX[actor] < 0 || unitY[actor] < 0 || unitCellX[actor] >= mapWidth || unitCellY[actor] >= mapHeight || (actorLayer[actor] > 0 && actorLayer[actor] <= layerCount && unitCellX[actor] + unitCellY[actor] * mapWidth >= 0 && unitCellX[actor] + unitCellY[actor] * mapWidth < mapWidth * mapHeight?cellGrid[actorLayer[actor]][unitCellX[actor] + unitCellY[actor] * mapWidth]:0) <= 0)) {
            if(findDoor(actor, 0) == -1 && !hitsSolid(actor, 0) && findGateBelow(actor, 0) == -1) {
               if(isBlockedByTile(actor)) {
                  actorBlocked[actor] = true;
                  return;
               }

               setSlotMode(actor, 3);
               actorVelZ[actor] = 0;
               stepAxis[actor] = 0;
               actorOffsetX[actor] = 0;
               actorOffsetY[actor] = 0;
               if(actor == 0 && comboActive) {
                  endCombo();
               }

               // The z at which the fall starts is kept for later use.
               actorFallStartZ[actor] = actorPosZ[actor];
               if(tiltControl == 0 && actorPrevMode[actor] == 2 && !GameConfig.noSensor) {
                  heldMoveAxis[actor] = 0;
                  return;
               }
            }
         } else {
            // The return value is ignored. The call runs for its side effects.
            hitsSolid(actor, 0);
         }

      }
   }


   public static final void findBoxAtTarget(int actor) {
      int found = 0;
      short kind = actorKind[actor];
      short frame = actorAnimFrame[actor];
      short frameCount = spriteAnimLengths[0][kind];
      // Boxes are searched only past the middle of the frame cycle, or past the first quarter when
      // the actor already rides a box.
      if(actorBoxIndex[actor] == -1 && frame <= frameCount / 2) {
         return;
      } else if(actorBoxIndex[actor] != -1 && frame <= frameCount / 4) {
         return;
      } else {
         int cell = (unitX[actor] + actorOffsetX[actor]) / 30 + (unitY[actor] + actorOffsetY[actor]) / 30 * mapWidth;
         if(actorLayer[actor] <= 0 || actorLayer[actor] > layerCount) {
            return;
         } else if((actorLayer[actor] > 0 && actorLayer[actor] <= layerCount && cell >= 0 && cell < mapWidth * mapHeight?cellGrid[actorLayer[actor]][cell]:0) > 0) {
            return;
         } else {
            for(int box = 0; box < boxTotal; ++box) {
               // A box matches only at exactly the actor's z, and never the box the actor is
               // already on.
               if(box != actorBoxIndex[actor] && boxPosZ[box] == actorPosZ[actor]) {
                  int targetX = unitX[actor] + actorOffsetX[actor];
                  int targetY = unitY[actor] + actorOffsetY[actor];
                  if(targetX == boxPosX[box]) {
                     // A negative height or width extends the box toward smaller coordinates. Both
                     // ends are inclusive.
                     if(boxDeltaY[box] >= 0) {
                        if(targetY >= boxPosY[box] && targetY <= boxPosY[box] + boxDeltaY[box]) {
                           actorBoxIndex[actor] = box;
                           found = 1;
                        }
                     } else if(boxDeltaY[box] < 0 && targetY <= boxPosY[box] && targetY >= boxPosY[box] + boxDeltaY[box]) {
                        actorBoxIndex[actor] = box;
                        found = 1;
                     }
                  } else if(targetY == boxPosY[box]) {
                     if(boxDeltaX[box] >= 0) {
                        if(targetX >= boxPosX[box] && targetX <= boxPosX[box] + boxDeltaX[box]) {
                           actorBoxIndex[actor] = box;
                           found = 1;
                        }
                     } else if(boxDeltaX[box] < 0 && targetX <= boxPosX[box] && targetX >= boxPosX[box] + boxDeltaX[box]) {
                        actorBoxIndex[actor] = box;
                        found = 1;
                     }
                  }

                  // The first matching box wins.
                  if(found != 0) {
                     return;
                  }
               }
            }

         }
      }
   }


   public static final void checkBoxCollision(int actor) {
      int found = 0;
      int x = unitX[actor];
      int y = unitY[actor];
      // The probe point is shifted one actor size ahead, in the same direction convention that
      // tryMove uses.
      if(stepAxis[actor] == 1 && stepSign[actor] == 1) {
         y = unitY[actor] - actorSize[actor];
      } else if(stepAxis[actor] == 1 && stepSign[actor] == -1) {
         y = unitY[actor] + actorSize[actor];
      } else if(stepAxis[actor] == 2 && stepSign[actor] == 1) {
         x = unitX[actor] + actorSize[actor];
      } else if(stepAxis[actor] == 2 && stepSign[actor] == -1) {
         x = unitX[actor] - actorSize[actor];
      }

      actorBlockedByBox[actor] = false;

      for(int box = 0; box < boxTotal; ++box) {
         if(actorMode[actor] == 2 && actorPosZ[actor] + actorSize[actor] >= boxPosZ[box] - 30 && actorPosZ[actor] + actorSize[actor] <= boxPosZ[box] || actorMode[actor] == 1 && actorPrevMode[actor] == 2 && actorPosZ[actor] == boxPosZ[box]) {
            // The blocked flag is set on overlap with the 30-unit square at the box's far end. It
            // is reset at the top of each call.
            if(!actorBlockedByBox[actor] && x + actorSize[actor] > boxPosX[box] + boxDeltaX[box] && x < boxPosX[box] + boxDeltaX[box] + 30 && y + actorSize[actor] > boxPosY[box] + boxDeltaY[box] && y < boxPosY[box] + boxDeltaY[box] + 30) {
               actorBlockedByBox[actor] = true;
            }

            if(box != actorBoxIndex[actor]) {
               if(x >= boxPosX[box] && x + actorSize[actor] <= boxPosX[box] + 30) {
                  if(boxDeltaY[box] >= 0) {
                     if(y >= boxPosY[box] && y + actorSize[actor] <= boxPosY[box] + boxDeltaY[box] + 30) {
                        actorBoxIndex[actor] = box;
                        found = 1;
                     }
                  } else if(boxDeltaY[box] < 0 && y + actorSize[actor] <= boxPosY[box] + 30 && y >= boxPosY[box] + boxDeltaY[box]) {
                     actorBoxIndex[actor] = box;
                     found = 1;
                  }
               } else if(y >= boxPosY[box] && y + actorSize[actor] <= boxPosY[box] + 30) {
                  if(boxDeltaX[box] >= 0) {
                     if(x >= boxPosX[box] && x + actorSize[actor] <= boxPosX[box] + boxDeltaX[box] + 30) {
                        actorBoxIndex[actor] = box;
                        found = 1;
                     }
                  } else if(boxDeltaX[box] < 0 && x + actorSize[actor] <= boxPosX[box] + 30 && x >= boxPosX[box] + boxDeltaX[box]) {
                     actorBoxIndex[actor] = box;
                     found = 1;
                  }
               }

               // Adopting a new box also marks the actor blocked and stops the scan.
               if(found != 0) {
                  actorBlockedByBox[actor] = true;
                  return;
               }
            }
         }
      }

   }


   public static final void updateCollisionActor(int actor) {
      if(actorMode[actor] == 1 && actorPrevMode[actor] != 2) {
         findBoxAtTarget(actor);
      } else {
         if(actorMode[actor] == 2 || actorMode[actor] == 1 && actorPrevMode[actor] == 2) {
            checkBoxCollision(actor);
         }

      }
   }


   // Checks the point's tile row and the row below against the tile bounds of every chunk flagged in blockPresentBits
   public static final boolean isPathClear(int x, int y, int cellX, int cellY, int layer) {
      // This grid is 25 by 15 units per tile, unlike the 30-unit cells used for actors. For
      // example, x=60 and y=40 give column 2 and row 2, and rows 2 and 3 are checked.
      int column = x / 25;
      int row = y / 15;
      int tileColumn = column;
      // A layer above the map's layers is never clear.
      if(layer > layerCount) {
         return false;
      } else {
         for(int tileRow = row; tileRow <= row + 1; ++tileRow) {
            int chunk = tileColumn / blockSize + tileRow / blockSize * blockColumns;
            // blockPresentBits is read most significant bit first. Chunk 0 is bit 7 of byte 0, and
            // chunk 9 is bit 6 of byte 1.
            if((blockPresentBits[chunk / 8] >> 8 - (chunk % 8 + 1) & 1) == 1) {
               int tile = tileColumn % blockSize + tileRow % blockSize * blockSize;
               // The high nibble gates the check against the row below, and the low nibble gates
               // the check against the point's own row.
               int upperLayer = blockTileLayers[chunk][tile] >> 4 & 15;
               int lowerLayer = blockTileLayers[chunk][tile] & 15;
               if(tileRow == row + 1 && upperLayer >= layer) {
                  // Bounds are stored in pairs per tile. Index 2*tile serves the row-below check
                  // and 2*tile+1 serves the own-row check, each stored one less than the limit.
                  int boundX = tileBoundX[chunk][tile * 2] + 1;
                  if(cellY < tileBoundY[chunk][tile * 2] + 1 && cellX < boundX) {
                     return false;
                  }
               }

               if(tileRow == row && lowerLayer >= layer) {
                  int boundX = tileBoundX[chunk][tile * 2 + 1] + 1;
                  if(cellY < tileBoundY[chunk][tile * 2 + 1] + 1 && cellX < boundX) {
                     return false;
                  }
               }
            }
         }

         return true;
      }
   }


    /** Adds wall edge sprites on the layers around a grid-aligned unit. */
    public static final void addWallSprites(int unit) {
        // Units on layer 0 or below get no walls.
        if (actorLayer[unit] <= 0) {
            return;
        }
        // Only when aligned to the grid
        if (unitX[unit] % actorSize[unit] == 0 && unitY[unit] % actorSize[unit] == 0) {
            if (actorAnimFrame[unit] == 0 && actorMode[unit] == 1) {
                return;
            }

            int targetCellX = unitCellX[unit];
            int targetCellY = unitCellY[unit];
            int wallsAlongX = 0;
            int wallsAlongY = 0;
            int startLayer = 0;
            int stepX = 0;
            int stepY = 0;
            int xRunStarted = 0;
            int yRunStarted = 0;
            // Offsets are world units, 30 per cell. The target cell is shifted only for positive
            // offsets; for role 2 moving in -X or -Y, the own cell is kept and direction stays 0.
            if (actorMode[unit] == 1 && actorOffsetX[unit] > 0 && actorOffsetY[unit] == 0) {
                targetCellX += actorOffsetX[unit] / 30;
                wallsAlongX = 1;
                startLayer = actorLayer[unit] - 1;
                stepX = 1;
                stepY = 0;
            } else if (actorMode[unit] == 1 && actorOffsetX[unit] == 0 && actorOffsetY[unit] > 0) {
                targetCellY += actorOffsetY[unit] / 30;
                wallsAlongY = 1;
                startLayer = actorLayer[unit] - 1;
                stepX = 0;
                stepY = 1;
            } else if (actorPrevMode[unit] == 2 && actorMode[unit] == 1 && actorOffsetX[unit] < 0 && actorOffsetY[unit] == 0) {
                wallsAlongX = 1;
                startLayer = actorLayer[unit] - 1;
                stepX = 0;
                stepY = 0;
            } else if (actorPrevMode[unit] == 2 && actorMode[unit] == 1 && actorOffsetX[unit] == 0 && actorOffsetY[unit] < 0) {
                wallsAlongY = 1;
                startLayer = actorLayer[unit] - 1;
                stepX = 0;
                stepY = 0;
            } else if (actorMode[unit] == 3 || actorMode[unit] == 2 || actorMode[unit] == 0) {
                wallsAlongX = 1;
                wallsAlongY = 1;
                startLayer = actorLayer[unit];
                stepX = 0;
                stepY = 0;
            }
            // walls along X
            if (wallsAlongX != 0) {
                // Walks layers from the top down and examines layer wallLayer+1; layers above layerCount
                // are skipped.
                for (int wallLayer = startLayer; wallLayer >= 0; wallLayer--) {
                    if (wallLayer + 1 > layerCount) {
                        continue;
                    }
                    byte xSideTile = ((wallLayer + 1) > 0 && (wallLayer + 1) <= layerCount && (unitCellX[unit] - 1) + unitCellY[unit] * mapWidth >= 0 && (unitCellX[unit] - 1) + unitCellY[unit] * mapWidth < mapWidth * mapHeight) ? cellGrid[wallLayer + 1][(unitCellX[unit] - 1) + unitCellY[unit] * mapWidth] : 0;
                    // Outside a +X move, a wall is only drawn beside a filled cell to the left.
                    // Gaps before the first drawn layer are skipped and the first gap after it
                    // ends the walk, so one contiguous run of layers is emitted from the top down.
                    if (stepX == 0 && xSideTile == 0) {
                        if (xRunStarted != 0) {
                            break;
                        } else {
                            continue;
                        }
                    }
                    byte xTargetTile = ((wallLayer + 1) > 0 && (wallLayer + 1) <= layerCount && targetCellX + targetCellY * mapWidth >= 0 && targetCellX + targetCellY * mapWidth < mapWidth * mapHeight ? cellGrid[wallLayer + 1][targetCellX + targetCellY * mapWidth] : 0);
                    // && binds tighter than ||. The walk stops at the first layer whose target
                    // cell is filled, or, when moving in +X, whose own cell is empty.
                    if (xTargetTile != 0 || actorOffsetX[unit] > 0 && ((wallLayer + 1) > 0 && (wallLayer + 1) <= layerCount && unitCellX[unit] + unitCellY[unit] * mapWidth >= 0 && unitCellX[unit] + unitCellY[unit] * mapWidth < mapWidth * mapHeight ? cellGrid[wallLayer + 1][unitCellX[unit] + unitCellY[unit] * mapWidth] : 0) == 0) {
                        break;
                    }
                    xRunStarted = 1;
                    // Isometric placement: a cell is 50 px wide and 30 high, and each layer lifts
                    // it by 30 px. Cell (3,1) with originX 0 lands at x 50; with layerCount 4,
                    // layer 2 adds 60 to y.
                    int cellScreenX = (unitCellX[unit] - unitCellY[unit] + originX) * 25;
                    int cellScreenY = ((unitCellX[unit] + unitCellY[unit] + originY + stepX) * 15) + (layerCount - (wallLayer + 1)) * 30 + 1;
                    // Two strips are added per layer, the second 15 px lower with depth one less.
                    // Each is added only if isPathClear accepts its screen point and spriteCount
                    // is below 119, the sprite limit checked throughout.
                    if (isPathClear(cellScreenX + stepX * 25, cellScreenY, unitCellX[unit] + stepX, unitCellY[unit], wallLayer + 1) && spriteCount < 119) {
                        spriteZ[spriteCount] = (short) (wallLayer * 30 - 1);
                        drawImageIndex[spriteCount] = (short) (16 - wallLayer * 2 - 2);
                        drawOrder[spriteCount] = spriteCount;
                        drawKind[spriteCount] = 3;

                        // A 1-unit-wide strip at the cell's left edge (x-1), or at its right edge
                        // when moving in +X.
                        spriteX[spriteCount] = (short) (unitX[unit] + stepX * 30 - 1);
                        spriteY[spriteCount] = (short) (unitY[unit]);

                        spriteW[spriteCount] = 1;
                        spriteH[spriteCount] = 30;
                        spriteSizeZ[spriteCount] = 30;

                        // The same 2 + activeTileset expression indexes offsetX's first dimension
                        // below. activeTileset starts at -1, giving 1.
                        drawSheetId[spriteCount] = (short) (2 + activeTileset);

                        drawScreenX[spriteCount] = (short) (cellScreenX + stepX * 25);
                        drawScreenY[spriteCount] = (short) (cellScreenY);
                        drawWidth[spriteCount] = 25;
                        drawHeight[spriteCount] = 30;
                        spriteCount++;
                    }
                    if (isPathClear(cellScreenX + stepX * 25, cellScreenY + 15, unitCellX[unit] + stepX, unitCellY[unit], wallLayer + 1) && spriteCount < 119) {
                        spriteZ[spriteCount] = (short) (wallLayer * 30 - 2);
                        drawImageIndex[spriteCount] = (short) (16 - wallLayer * 2 - 1);
                        drawOrder[spriteCount] = spriteCount;
                        drawKind[spriteCount] = 3;

                        spriteX[spriteCount] = (short) (unitX[unit] + stepX * 30 - 1);
                        spriteY[spriteCount] = (short) (unitY[unit]);

                        spriteW[spriteCount] = 1;
                        spriteH[spriteCount] = 30;
                        spriteSizeZ[spriteCount] = 30;

                        drawSheetId[spriteCount] = (short) (2 + activeTileset);

                        drawScreenX[spriteCount] = (short) (cellScreenX + stepX * 25);
                        drawScreenY[spriteCount] = (short) (cellScreenY + 15);
                        drawWidth[spriteCount] = 25;
                        drawHeight[spriteCount] = 30;
                        spriteCount++;
                    }
                }
            }

            // walls along Y
            if (wallsAlongY != 0) {
                for (int wallLayer = startLayer; wallLayer >= 0; wallLayer--) {
                    if (wallLayer + 1 > layerCount) {
                        continue;
                    }
                    byte ySideTile = ((wallLayer + 1) > 0 && (wallLayer + 1) <= layerCount && unitCellX[unit] + (unitCellY[unit] - 1) * mapWidth >= 0 && unitCellX[unit] + (unitCellY[unit] - 1) * mapWidth < mapWidth * mapHeight) ? cellGrid[wallLayer + 1][unitCellX[unit] + (unitCellY[unit] - 1) * mapWidth] : 0;
                    // Same run rule as along X, but return ends the whole method. That is
                    // equivalent because nothing follows this loop.
                    if (stepY == 0 && ySideTile == 0) {
                        if (yRunStarted != 0) {
                            return;
                        } else {
                            continue;
                        }
                    }
                    // Unlike the X walk, the run flag is set before the target-cell checks below.
                    yRunStarted = 1;
                    byte yTargetTile = ((wallLayer + 1) > 0 && (wallLayer + 1) <= layerCount && targetCellX + targetCellY * mapWidth >= 0 && targetCellX + targetCellY * mapWidth < mapWidth * mapHeight ? cellGrid[wallLayer + 1][targetCellX + targetCellY * mapWidth] : 0);
                    if (yTargetTile != 0) {
                        return;
                    }
                    if (actorOffsetY[unit] > 0 && ((wallLayer + 1) > 0 && (wallLayer + 1) <= layerCount && unitCellX[unit] + unitCellY[unit] * mapWidth >= 0 && unitCellX[unit] + unitCellY[unit] * mapWidth < mapWidth * mapHeight ? cellGrid[wallLayer + 1][unitCellX[unit] + unitCellY[unit] * mapWidth] : 0) == 0) {
                        return;
                    }

                    int cellScreenX = (unitCellX[unit] - unitCellY[unit] + originX) * 25;
                    int cellScreenY = ((unitCellX[unit] + unitCellY[unit] + originY + stepY) * 15) + (layerCount - (wallLayer + 1)) * 30 + 1;
                    // -25 when stepY is 0, shifting the strip half a cell right; 0 when moving in
                    // +Y.
                    int nOffX = ((stepY - 1) * 25);
                    if (isPathClear(cellScreenX - nOffX, cellScreenY, unitCellX[unit], unitCellY[unit] + stepY, wallLayer + 1) && spriteCount < 119) {
                        spriteZ[spriteCount] = (short) (wallLayer * 30 - 1);
                        drawImageIndex[spriteCount] = (short) (8 - wallLayer * 2 - 2);
                        drawOrder[spriteCount] = spriteCount;
                        drawKind[spriteCount] = 3;

                        spriteX[spriteCount] = (short) unitX[unit];
                        spriteY[spriteCount] = (short) (unitY[unit] + stepY * 30 - 1);

                        spriteW[spriteCount] = 30;
                        spriteH[spriteCount] = 1;
                        spriteSizeZ[spriteCount] = 30;

                        drawSheetId[spriteCount] = (short) (2 + activeTileset);

                        drawScreenX[spriteCount] = (short) (cellScreenX - nOffX);
                        drawScreenY[spriteCount] = (short) (cellScreenY);
                        drawWidth[spriteCount] = 25;
                        drawHeight[spriteCount] = 30;
                        spriteCount++;
                    }
                    if (isPathClear(cellScreenX - nOffX, cellScreenY + 15, unitCellX[unit], unitCellY[unit] + stepY, wallLayer + 1) && spriteCount < 119) {
                        spriteZ[spriteCount] = (short) (wallLayer * 30 - 2);
                        drawImageIndex[spriteCount] = (short) (8 - wallLayer * 2 - 1);
                        drawOrder[spriteCount] = spriteCount;
                        drawKind[spriteCount] = 3;

                        spriteX[spriteCount] = (short) unitX[unit];
                        spriteY[spriteCount] = (short) (unitY[unit] + stepY * 30 - 1);

                        spriteW[spriteCount] = 30;
                        spriteH[spriteCount] = 1;
                        spriteSizeZ[spriteCount] = 30;

                        drawSheetId[spriteCount] = (short) (2 + activeTileset);

                        drawScreenX[spriteCount] = (short) (cellScreenX - nOffX + offsetX[2 + activeTileset][0][8 - wallLayer * 2 - 1]);
                        drawScreenY[spriteCount] = (short) (cellScreenY + 15);
                        drawWidth[spriteCount] = 25;
                        drawHeight[spriteCount] = 30;
                        spriteCount++;
                    }
                }
            }
        }
    }


    /**
    * Finds the topmost filled layer under the unit and sets hitTop; computes the unit's draw position.
    */
    public static final void probeUnitLayer(int unit) {
        if (unitCellX[unit] >= 0 && unitCellX[unit] < mapWidth && unitCellY[unit] >= 0 && unitCellY[unit] < mapHeight) {
            // Drops unitTopLayer, from above layerCount or past empty cells, to the top filled
            // layer at or below it, stopping at 0. The caller must seed unitTopLayer. If the unit's
            // cell is off the map, it is left as is and only the draw position is computed.
            while (unitTopLayer > layerCount || (unitTopLayer > 0 && (( unitTopLayer > 0 && (unitTopLayer) <= layerCount && unitCellX[unit] + unitCellY[unit] * mapWidth >= 0 && unitCellX[unit] + unitCellY[unit] * mapWidth < mapWidth * mapHeight) ? cellGrid[unitTopLayer][unitCellX[unit] + unitCellY[unit] * mapWidth] : 0) == 0)) {
                unitTopLayer--;
            }
            byte unitTopTile = ((unitTopLayer > 0 && (unitTopLayer) <= layerCount && unitCellX[unit] + unitCellY[unit] * mapWidth >= 0 && unitCellX[unit] + unitCellY[unit] * mapWidth < mapWidth * mapHeight) ? cellGrid[unitTopLayer][unitCellX[unit] + unitCellY[unit] * mapWidth] : 0);
            byte targetAboveTile = ((unitTopLayer + 1) > 0 && (unitTopLayer + 1) <= layerCount && probeCol + probeRow * mapWidth >= 0 && probeCol + probeRow * mapWidth < mapWidth * mapHeight ? cellGrid[unitTopLayer + 1][probeCol + probeRow * mapWidth] : 0);
            // Only cell values 14 and 1 count. hitTop is only ever set here, never cleared, so
            // addUnitOverlays clears it before probing.
            if (unitTopLayer > 0 && (unitTopTile == 14 || unitTopTile == 1)) {
                if (probeCol == unitCellX[unit] && probeRow == unitCellY[unit]) {
                    hitTop = true;
                } else if (unitTopLayer == actorLayer[unit]) {
                    hitTop = true;
                } else if (unitTopLayer > layerCount) {
                    hitTop = true;
                } else if (targetAboveTile == 14 || targetAboveTile == 1) {
                    hitTop = true;
                }
            }
        }

        // World to screen: 30 world units map to 25 px across and 15 down. Multiplying before
        // dividing keeps sub-cell steps, so unitX 60 and unitY 30 give 25 px. Division truncates
        // toward zero for negative differences.
        unitDrawX = 25 * (unitX[unit] - unitY[unit]) / 30 + originScreenX;
        // The +30 world units equal the +1 cell used in targetDrawY, so on an aligned unit the unit and
        // target share the same vertical anchor.
        unitDrawY = 15 * (unitY[unit] + unitX[unit] + 30) / 30 + originScreenY + (layerCount - unitTopLayer) * 30 - 15 + 1;
    }


    /**
    * Finds the topmost filled layer at the probed target cell and sets hitSide; computes its draw position.
    */
    public static final void probeTargetLayer(int unit) {
        if (probeCol >= 0 && probeCol < mapWidth && probeRow >= 0 && probeRow < mapHeight) {
            // Same descent as in probeUnitLayer, for targetTopLayer at the target cell.
            while (targetTopLayer > layerCount || (targetTopLayer > 0 && (( targetTopLayer > 0 && (targetTopLayer) <= layerCount && probeCol + probeRow * mapWidth >= 0 && probeCol + probeRow * mapWidth < mapWidth * mapHeight) ? cellGrid[targetTopLayer][probeCol + probeRow * mapWidth] : 0) == 0)) {
                targetTopLayer--;
            }
            byte targetTopTile = ((targetTopLayer > 0 && (targetTopLayer) <= layerCount && probeCol + probeRow * mapWidth >= 0 && probeCol + probeRow * mapWidth < mapWidth * mapHeight) ? cellGrid[targetTopLayer][probeCol + probeRow * mapWidth] : 0);
            // The layer above the target's top is read at the unit's own cell, not at the target.
            byte unitAboveTile = (((targetTopLayer + 1) > 0 && (targetTopLayer + 1) <= layerCount && unitCellX[unit] + unitCellY[unit] * mapWidth >= 0 && unitCellX[unit] + unitCellY[unit] * mapWidth < mapWidth * mapHeight ? cellGrid[targetTopLayer + 1][unitCellX[unit] + unitCellY[unit] * mapWidth] : 0));
            if (targetTopLayer > 0 && (targetTopTile == 14 || targetTopTile == 1)) {
                if (targetTopLayer == actorLayer[unit]) {
                    hitSide = true;
                } else if (targetTopLayer > layerCount) {
                    hitSide = true;
                } else if (unitAboveTile == 14 || unitAboveTile == 1) {
                    hitSide = true;
                }
            }
        }
        targetDrawX = ((probeCol - probeRow + originX) * 25);
        targetDrawY = ((probeCol + probeRow + 1 + originY) * 15) + (layerCount - targetTopLayer) * 30 - 15 + 1;
    }


    /** Picks the animation indices for the unit's direction. */
    public static final void selectRouteAnims(int unit) {
        targetOverlayAnim = 0;
        unitOverlayAnim = 0;
        // Directions use 1 or 2 for X and ±1 for Y; any other pair leaves both indices 0.
        if (stepAxis[unit] == 1 && stepSign[unit] == 1) {
            targetOverlayAnim = 3;
            unitOverlayAnim = 4;
        } else if (stepAxis[unit] == 1 && stepSign[unit] == -1) {
            targetOverlayAnim = 7;
            unitOverlayAnim = 8;
        } else if (stepAxis[unit] == 2 && stepSign[unit] == 1) {
            targetOverlayAnim = 5;
            unitOverlayAnim = 6;
        } else if (stepAxis[unit] == 2 && stepSign[unit] == -1) {
            targetOverlayAnim = 1;
            unitOverlayAnim = 2;
        }
    }


    /** Adds a sprite for the unit at its current cell. */
    public static final void addUnitSprite(int unit, int frame, int imageIndex) {
        short frameOffsetX = offsetX[1][unitOverlayAnim][frame];
        short frameOffsetY = offsetY[1][unitOverlayAnim][frame];

        effectX[spriteCount] = (short) imageIndex;
        // Each slot starts indexed to itself.
        drawOrder[spriteCount] = spriteCount;
        spriteX[spriteCount] = (short) unitX[unit];
        spriteY[spriteCount] = (short) unitY[unit];
        spriteZ[spriteCount] = (short) (unitTopLayer * 30);

        spriteW[spriteCount] = 30;
        spriteH[spriteCount] = 30;
        spriteSizeZ[spriteCount] = 1;
        clipX[spriteCount] = (short) unitDrawX;
        clipY[spriteCount] = (short) (unitDrawY);
        drawScreenX[spriteCount] = (short) (unitDrawX + frameOffsetX);
        drawScreenY[spriteCount] = (short) (unitDrawY + frameOffsetY);
        drawWidth[spriteCount] = 50;
        drawHeight[spriteCount] = 30;
        spriteCount++;
    }


    /**
     * Adds the unit sprite at its current cell unless the collision mask is 3;
     * drawKind 5 for mask bit 1, 4 for mask bit 2, else 6.
     */
    public static final void addUnitSpriteMasked(int unit, int frame, int imageIndex) {
        // Tests the unit's own cell and layer; addTargetSpriteMasked tests the probed target
        // instead.
        int coll = getTileOverlap(unitDrawX, unitDrawY, unitCellX[unit], unitCellY[unit], unitTopLayer);
        // A mask of 3 (both bits) suppresses the sprite; otherwise bit 1 wins over bit 2.
        if (coll != 3) {
            if ((coll & 1) > 0) {
                drawKind[spriteCount] = 5;
            } else if ((coll & 2) > 0) {
                drawKind[spriteCount] = 4;
            } else {
                drawKind[spriteCount] = 6;
            }
            addUnitSprite(unit, frame, imageIndex);
        }
    }


    /** Adds a sprite for the unit at its target cell. */
    public static final void addTargetSprite(int unit, int frame, int imageIndex) {
        short frameOffsetX = offsetX[1][targetOverlayAnim][frame];
        short frameOffsetY = offsetY[1][targetOverlayAnim][frame];

        effectX[spriteCount] = (short) imageIndex;
        drawOrder[spriteCount] = spriteCount;
        spriteX[spriteCount] = (short) (unitX[unit] + actorOffsetX[unit]);
        spriteY[spriteCount] = (short) (unitY[unit] + actorOffsetY[unit]);
        spriteZ[spriteCount] = (short) (targetTopLayer * 30);

        spriteW[spriteCount] = 30;
        spriteH[spriteCount] = 30;
        spriteSizeZ[spriteCount] = 1;
        clipX[spriteCount] = (short) targetDrawX;
        clipY[spriteCount] = (short) (targetDrawY);
        drawScreenX[spriteCount] = (short) (targetDrawX + frameOffsetX);
        drawScreenY[spriteCount] = (short) (targetDrawY + frameOffsetY);
        drawWidth[spriteCount] = 50;
        drawHeight[spriteCount] = 30;

        spriteCount++;
    }


    /** Adds the unit sprite at its target cell unless the collision mask is 3. */
    public static final void addTargetSpriteMasked(int unit, int frame, int imageIndex) {
        int coll = getTileOverlap(targetDrawX, targetDrawY, probeCol, probeRow, targetTopLayer);
        if (coll != 3) {
            if ((coll & 1) > 0) {
                drawKind[spriteCount] = 5;
            } else if ((coll & 2) > 0) {
                drawKind[spriteCount] = 4;
            } else {
                drawKind[spriteCount] = 6;
            }
            addTargetSprite(unit, frame, imageIndex);
        }
    }


    /** Adds the unit's first animation frame at its current cell. */
    public static final void addStillSprite(int unit) {
        effectX[spriteCount] = animFrameImages[1][0][0];
        drawOrder[spriteCount] = spriteCount;
        spriteX[spriteCount] = (short) unitX[unit];
        spriteY[spriteCount] = (short) unitY[unit];
        spriteZ[spriteCount] = (short) (unitTopLayer * 30);

        spriteW[spriteCount] = 30;
        spriteH[spriteCount] = 30;
        spriteSizeZ[spriteCount] = 1;
        clipX[spriteCount] = (short) unitDrawX;
        clipY[spriteCount] = (short) unitDrawY;
        drawScreenX[spriteCount] = (short) unitDrawX;
        drawScreenY[spriteCount] = (short) unitDrawY;
        drawWidth[spriteCount] = 50;
        drawHeight[spriteCount] = 30;

        spriteCount++;
    }


    /** Adds the still unit sprite unless the collision mask is 3. */
    public static final void addStillSpriteMasked(int unit) {
        int coll = getTileOverlap(unitDrawX, unitDrawY, unitCellX[unit], unitCellY[unit], unitTopLayer);
        if (coll != 3) {
            if ((coll & 1) > 0) {
                drawKind[spriteCount] = 5;
            } else if ((coll & 2) > 0) {
                drawKind[spriteCount] = 4;
            } else {
                drawKind[spriteCount] = 6;
            }
            addStillSprite(unit);
        }
    }


    /** Adds the unit's overlay sprites where it stands under or against solid cells. */
    public static final void addUnitOverlays(int unit) {
        if (paused) {
            return;
        }
        if (actorLayer[unit] <= 0) {
            return;
        }
        // Only when aligned to the grid
        if (unitX[unit] % actorSize[unit]!=0) {
            return;
        }
        if (unitY[unit] % actorSize[unit]!=0) {
            return;
        }
        short kind = actorKind[unit];
        short frame = actorAnimFrame[unit];
        short animLength = spriteAnimLengths[0][kind];
        // A mode-1 unit at frame 0 gets no overlay unless its previous mode was 2.
        if (actorAnimFrame[unit] == 0 && actorMode[unit] == 1 && actorPrevMode[unit] != 2) {
            return;
        }
        // The probes only ever set these flags, so they must be cleared before each pair of
        // probes.
        hitSide = false;
        hitTop = false;
        unitTopLayer = actorLayer[unit];
        targetTopLayer = actorLayer[unit];
        // Division truncates toward zero: an offset of -30 gives -1, and -15 gives 0.
        probeCol = unitCellX[unit] + actorOffsetX[unit] / 30;
        probeRow = unitCellY[unit] + actorOffsetY[unit] / 30;
        probeUnitLayer(unit);
        probeTargetLayer(unit);
        selectRouteAnims(unit);

        // Scales the unit's frame into a frame of the direction animation. With frame 3,
        // spriteAnimLengths[0][kind] of 6 and 4 frames at targetOverlayAnim, the frame is 3*4/6 = 2.
        // animLength must be nonzero, and the result stays below the frame count only while the
        // frame stays below animLength.
        int overlayFrame = (frame * spriteAnimLengths[1][targetOverlayAnim]) / animLength;

        if (actorMode[unit] == 1) {
            if (hitSide) {
                if (spriteCount < 119) {
                    addTargetSpriteMasked(unit, overlayFrame, animFrameImages[1][targetOverlayAnim][overlayFrame]);
                }
            }
            if (hitTop) {
                if (spriteCount < 119) {
                    addUnitSpriteMasked(unit, overlayFrame, animFrameImages[1][unitOverlayAnim][overlayFrame]);
                }
            }
        } else {
            // Mode 0 never gets the still overlay; other non-1 modes get it when either probe hit.
            if (actorMode[unit] != 0) {
                if (hitTop || hitSide) {
                    if (spriteCount < 119) {
                        addStillSpriteMasked(unit);
                    }
                }
            }
        }
    }


    // -------------------------------------------
    // Checkpoints
    // -------------------------------------------
    /** Restores the state saved at the last checkpoint, or the spawn point if none. */
    public static final void restoreCheckpoint() {
        if (lastCheckpoint == -1) {
            initSlot(0, spawnX, spawnY, spawnLayer);
        } else {
            // Checkpoint coordinates are world units (30 per cell), while spawn values go to
            // initSlot unchanged.
            initSlot(0, checkpointX[lastCheckpoint] / 30, checkpointY[lastCheckpoint] / 30, checkpointZ[lastCheckpoint] / 30);
        }
        // Restored after initSlot, so these saved values are the ones slot 0 keeps.
        actorTimer[0] = savedActorTimer;
        actorAge[0] = savedActorAge;
        actorShrinkDivisor[0] = savedActorShrinkDivisor;
        // Slot 0's speed and size are derived from the restored actorShrinkDivisor, not saved themselves.
        // Speed carries 12 fraction bits and size is 30 divided by it: 2 gives speed 8192 and size
        // 15. actorShrinkDivisor must be nonzero.
        actorShrinkScale[0] = actorShrinkDivisor[0] << 12;
        actorSize[0] = 30 / actorShrinkDivisor[0];
        coins = savedCoins;
        // Must precede the loop below, which reads the restored flags and layers.
        System.arraycopy(savedBombActive, 0, bombActive, 0, bombCount);
        System.arraycopy(savedBombZ, 0, bombZ, 0, bombCount);
        // Reset bombs that were not triggered
        for (int i = 0; i < bombCount; i++) {
            if (bombActive[i] == 0) {
                bombTimer[i] = bombStartDelay[i];
                bombSpeed[i] = 0;
                if (!bombOffMap[i]) {
                    cellGrid[bombZ[i] / 30][(bombX[i] / 30) + ((bombY[i] / 30) * mapWidth)] = 8;
                }
            }
        }
        System.arraycopy(savedPickupActive, 0, pickupActive, 0, pickupCount);
        System.arraycopy(savedGateKind, 0, gateKind, 0, gateCount);
        System.arraycopy(savedBoxRunState, 0, boxRunState, 0, boxTotal);
        System.arraycopy(savedBoxLegStep, 0, boxLegStep, 0, boxTotal);
        System.arraycopy(savedBoxDirection, 0, boxDirection, 0, boxTotal);
        System.arraycopy(savedBoxFixedPointX, 0, boxFixedPointX, 0, boxTotal);
        System.arraycopy(savedBoxFixedPointY, 0, boxFixedPointY, 0, boxTotal);
        System.arraycopy(savedBoxFixedPointZ, 0, boxFixedPointZ, 0, boxTotal);
        System.arraycopy(savedBoxLegsLeft, 0, boxLegsLeft, 0, boxTotal);
        System.arraycopy(savedBoxWaitTimer, 0, boxWaitTimer, 0, boxTotal);
        System.arraycopy(savedBoxWaypoint, 0, boxWaypoint, 0, boxTotal);
        // Positions are derived from the restored item positions by dropping 12 fraction bits, so
        // this loop must follow the copies above; 73728 >> 12 is 18.
        for (int i = 0; i < boxTotal; i++) {
            boxPosX[i] = (short) (boxFixedPointX[i] >> 12);
            boxPosY[i] = (short) (boxFixedPointY[i] >> 12);
            boxPosZ[i] = (short) (boxFixedPointZ[i] >> 12);
        }
        System.arraycopy(savedSwitchPressed, 0, switchPressed, 0, switchCount);
        System.arraycopy(savedSwitchPressCount, 0, switchPressCount, 0, switchCount);
    }


    /** Saves the current state for the checkpoint. */
    public static final void saveCheckpoint() {
        savedActorTimer = actorTimer[0];
        savedActorAge = actorAge[0];
        savedActorShrinkDivisor = actorShrinkDivisor[0];
        savedCoins = coins;
        System.arraycopy(pickupActive, 0, savedPickupActive, 0, pickupCount);
        System.arraycopy(gateKind, 0, savedGateKind, 0, gateCount);
        System.arraycopy(boxRunState, 0, savedBoxRunState, 0, boxTotal);
        System.arraycopy(boxLegStep, 0, savedBoxLegStep, 0, boxTotal);
        System.arraycopy(boxDirection, 0, savedBoxDirection, 0, boxTotal);
        System.arraycopy(boxFixedPointX, 0, savedBoxFixedPointX, 0, boxTotal);
        System.arraycopy(boxFixedPointY, 0, savedBoxFixedPointY, 0, boxTotal);
        System.arraycopy(boxFixedPointZ, 0, savedBoxFixedPointZ, 0, boxTotal);
        System.arraycopy(boxLegsLeft, 0, savedBoxLegsLeft, 0, boxTotal);
        System.arraycopy(boxWaitTimer, 0, savedBoxWaitTimer, 0, boxTotal);
        System.arraycopy(boxWaypoint, 0, savedBoxWaypoint, 0, boxTotal);
        System.arraycopy(bombActive, 0, savedBombActive, 0, bombCount);
        System.arraycopy(bombZ, 0, savedBombZ, 0, bombCount);
        System.arraycopy(switchPressCount, 0, savedSwitchPressCount, 0, switchCount);
        System.arraycopy(switchPressed, 0, savedSwitchPressed, 0, switchCount);
    }


    /** Saves the state when unit 0 enters a checkpoint further than the last one. */
    public static final void checkCheckpoints(int unit) {
        // Only unit 0 reaches checkpoints.
        if (unit != 0) {
            return;
        }

        for (int i = 0; i < checkpointCount; i++) {
            int cx = checkpointX[i] / 30;
            int cy = checkpointY[i] / 30;
            // The rectangle is in cells with inclusive bounds. A checkpoint at X 150 with half
            // width 2 covers columns 3 to 7.
            if (unitCellX[unit] >= cx - checkpointHalfW[i]
                    && unitCellY[unit] >= cy - checkpointHalfH[i]
                    && unitCellX[unit] <= cx + checkpointHalfW[i]
                    && unitCellY[unit] <= cy + checkpointHalfH[i]) {
                if (checkpointLayer[i] / 30 == actorLayer[unit]) {
                    // Checkpoints advance by index, so entering a lower-indexed one never
                    // overwrites a later save.
                    if (i > lastCheckpoint) {
                        lastCheckpoint = i;
                        saveCheckpoint();
                    }
                    // Stops at the first matching checkpoint on the unit's layer, even when it is
                    // not newer. A lower-indexed overlapping checkpoint therefore hides a higher
                    // one.
                    return;
                }
            }
        }
    }


    /** Marks the bomb on the unit's cell as triggered (not for unit 1). */
    public static final void checkBombTrigger(int unit) {
        // Unit 1 never triggers bombs. Only 1 is written here; nothing in this method clears it.
        if (unit == 1) {
            return;
        }

        // Only the first bomb found on the cell is marked.
        for (int i = 0; i < bombCount; i++) {
            if (bombX[i] / 30 == unitCellX[unit]
                    && bombY[i] / 30 == unitCellY[unit]
                    && bombZ[i] / 30 == actorLayer[unit]) {
                bombActive[i] = 1;
                return;
            }
        }
    }


	/**
	 * Collects each active pickup with a sample point strictly inside the box (x, y, z)–(x2, y2,
	 * z2). Clearing pickupActive means a pickup is counted at most once.
	 */
	public static final void collectPickups(int i, int x, int y, int z, int x2, int y2, int z2) {
		for (int j = 0; j < pickupCount; j++) {
			if (!pickupActive[j]) {
				continue;
			}
			// Coarse filter in whole 30-unit cells. A squared distance of 6 or more, such as 2
			// cells in x and 1 in y and z (4+1+1), skips the precise test.
			final int dx = (pickupX[j] - unitX[i]) / 30;
			final int dy = (pickupY[j] - unitY[i]) / 30;
			final int dz = (pickupZ[j] - actorPosZ[i]) / 30;
			int dist;
			if ((dist = dx * dx + dy * dy + dz * dz) >= 6) {
				continue;
			}
			boolean collected = false;
			// A size-30 actor tests two points, 7 and 22 units into the pickup's cell. Any other
			// size tests one point at its centre, 1 unit above its base.
			int cx1 = pickupX[j] + 7, cy1 = pickupY[j] + 7, cz1 = pickupZ[j] + 7;
			int cx2 = pickupX[j] + 22, cy2 = pickupY[j] + 22, cz2 = pickupZ[j] + 22;
			if (actorSize[i] != 30) {
				cy1 = cy2 = pickupY[j] + 15;
				cx1 = cx2 = pickupX[j] + 15;
				cz1 = cz2 = pickupZ[j] + 1;
			}
			if (cx1 > x && cx1 < x2 && cy1 > y && cy1 < y2 && cz1 > z && cz1 < z2 || cx2 > x && cx2 < x2 && cy2 > y && cy2 < y2 && cz2 > z && cz2 < z2) {
				collected = true;
			}
			if (!collected) {
				continue;
			}
			actorTimer[i] = 0;
			fadeFrames = 0;
			alertLevel = 100;
			pickupActive[j] = false;
			coins++;
			playStartSound();
		}
	}


	/**
	 * Only the player, index 0, collects pickups. The box spans its 8 corners, stored as x, y, z
	 * triples in corners[idx][0].
	 */
	public static final void computeUnitBounds(int idx) {
		if (idx != 0) {
			return;
		}
		int minX = 0, minY = 0, minZ = 0, maxX = 0, maxY = 0, maxZ = 0;
		for (int j = 0; j < 8; j++) {
			if (j == 0) {
				maxX = corners[idx][0][j * 3];     minX = corners[idx][0][j * 3];
				maxY = corners[idx][0][j * 3 + 1]; minY = corners[idx][0][j * 3 + 1];
				maxZ = corners[idx][0][j * 3 + 2]; minZ = corners[idx][0][j * 3 + 2];
			} else {
				// The first corner seeds both min and max, so a value below the minimum cannot
				// also be a new maximum.
				if (corners[idx][0][j * 3] < minX)       { minX = corners[idx][0][j * 3]; }
				else if (corners[idx][0][j * 3] > maxX)  { maxX = corners[idx][0][j * 3]; }

				if (corners[idx][0][j * 3 + 1] < minY)       { minY = corners[idx][0][j * 3 + 1]; }
				else if (corners[idx][0][j * 3 + 1] > maxY)  { maxY = corners[idx][0][j * 3 + 1]; }

				if (corners[idx][0][j * 3 + 2] < minZ)       { minZ = corners[idx][0][j * 3 + 2]; }
				else if (corners[idx][0][j * 3 + 2] > maxZ)  { maxZ = corners[idx][0][j * 3 + 2]; }
			}
		}
		collectPickups(idx, minX, minY, minZ, maxX, maxY, maxZ);
	}


	public static final void handleTileEffect(int i) {
		if (i == 0) {
			activeReplayCell = -1;
		}
		checkCheckpoints(i);
		acquireSlot(i);
		if (actorLayer[i] > 0 && actorLayer[i] <= layerCount && unitCellX[i] >= 0 && unitCellX[i] < mapWidth && unitCellY[i] >= 0 && unitCellY[i] < mapHeight) {
			// cell type under the actor, 0 outside the map
			switch (actorLayer[i] > 0 && actorLayer[i] <= layerCount && unitCellX[i] + unitCellY[i] * mapWidth >= 0 && unitCellX[i] + unitCellY[i] * mapWidth < mapWidth * mapHeight
					? cellGrid[actorLayer[i]][unitCellX[i] + unitCellY[i] * mapWidth] : 0) {
				case 0:
				case 1:
					return;

				case 14:
					selectNpcAt(i);
					return;

				case 8:
					checkBombTrigger(i);
					return;

				// Cell 11 ends the level. levelExitReached makes updateUnit call updateLevelResult, and
				// levelExitTimer restarts the delay that method counts.
				case 11:
					levelExitReached = true;
					levelExitTimer = 0;
					setSlotMode(i, 0);
					setActorAnim(i, 0);
					heldMoveStrength[i] = 0;
					actorVelocity[i] = 0;
					stepAxis[i] = 0;
					break;

				default:
					break;
			}
		}
	}


	public static final void checkLanding(int i) {
		if (entityFixed[i]) {
			return;
		}
		if (actorAnimFrame[i] != 0) {
			return;
		}
		int layer;
		// This is the layer holding the actor's top, rounded up: z 0 with size 30 gives 1, and z
		// 15 gives 2. The actor stays free when off the map, when that layer is out of range, or
		// when canPass lets it through.
		if (unitCellX[i] < 0 || unitCellX[i] >= mapWidth || unitCellY[i] < 0 || unitCellY[i] >= mapHeight || (layer = (actorPosZ[i] + actorSize[i] + 30 - 1) / 30) <= 0 || layer > layerCount || canPass(layer, unitX[i], unitY[i], actorSize[i] - 1)) {
			return;
		}
		entityFixed[i] = true;
		setSlotMode(i, 3);
		actorVelZ[i] = 0;
		stepAxis[i] = 0;
		actorOffsetX[i] = 0;
		actorOffsetY[i] = 0;
		if (i == 0 && comboActive) {
			endCombo();
		}
		actorFallStartZ[i] = actorPosZ[i];
		if (actorPrevMode[i] == 2) {
			heldMoveAxis[i] = 0;
		}
	}


	/**
	 * True when a 30×30 box with boxPosZ - 30 equal to the actor's z overlaps its footprint. Edges
	 * that only touch do not count.
	 */
	public static final boolean collidesWithObstacle(int i) {
		for (int j = 0; j < boxTotal; j++) {
			if (boxPosZ[j] - 30 != actorPosZ[i] || unitX[i] >= boxPosX[j] + 30 || unitX[i] + actorSize[i] <= boxPosX[j] || unitY[i] >= boxPosY[j] + 30 || unitY[i] + actorSize[i] <= boxPosY[j]) {
				continue;
			}
			return true;
		}

		return false;
	}


	public static final void snapToGrid(int i) {
		final int dx = unitX[i] % actorSize[i];
		final int dy = unitY[i] % actorSize[i];
		final int dz = actorPosZ[i] % actorSize[i];
		if (dx == 0 && dy == 0 && dz == 0) {
			actorBlocked[i] = false;
			return;
		}
		int startX = unitX[i], startY = unitY[i];
		if (dx != 0) {
			// Moves halfway toward the nearer multiple of actorSize, rounding so each call makes
			// progress. With size 30, x=46 steps to 53, 57, 59, 60, and x=35 steps to 32, then 30.
			// actorBlocked stays set until x, y and z all line up.
			if (dx > actorSize[i] / 2) { unitX[i] = (unitX[i] + unitX[i] + (actorSize[i] - unitX[i] % actorSize[i]) + 1) / 2; }
			else                      { unitX[i] = (unitX[i] + unitX[i] - unitX[i] % actorSize[i] - 1) / 2; }
		}
		if (dy != 0) {
			if (dy > actorSize[i] / 2) { unitY[i] = (unitY[i] + unitY[i] + (actorSize[i] - unitY[i] % actorSize[i]) + 1) / 2; }
			else                      { unitY[i] = (unitY[i] + unitY[i] - unitY[i] % actorSize[i] - 1) / 2; }
		}
		// If a half-step lands inside a box, both axes are undone, so the actor stays blocked
		// where it was.
		if ((dx != 0 || dy != 0) && collidesWithObstacle(i)) {
			unitX[i] = startX;
			unitY[i] = startY;
		}
		unitCellX[i] = unitX[i] / 30;
		unitCellY[i] = unitY[i] / 30;
		actorLayer[i] = actorPosZ[i] / 30;
		if (unitX[i] % actorSize[i] == 0 && unitY[i] % actorSize[i] == 0) {
			handleTileEffect(i);
		}
	}


	public static final void updateLevelResult() {
		// The level being played, not CGame's saved level count of the same name.
		int currentLevel = currentLevel2;
		// Runs once levelExitTimer passes 50, on the 52nd call after the reset.
		if (levelExitTimer++ > 50) {
			finishTime = currentTime - levelStartTick;
			// starTimes holds five time limits per level, with levels counted from 1. Five and
			// four stars also need every coin (levelCoinTotals).
			if (coins == levelCoinTotals[currentLevel - 1] && finishTime <= starTimes[(currentLevel - 1) * 5]) {
				finishStars = 5;
			} else if (coins == levelCoinTotals[currentLevel - 1] && finishTime <= starTimes[(currentLevel - 1) * 5 + 1]) {
				finishStars = 4;
			} else if ( finishTime <= starTimes[(currentLevel - 1) * 5 + 2]) {
				finishStars = 3;
			} else if (finishTime <= starTimes[(currentLevel - 1) * 5 + 3]) {
				finishStars = 2;
			} else if ( finishTime <= starTimes[(currentLevel - 1) * 5 + 4]) {
				finishStars = 1;
			}
			else
			{
				finishStars = 0;

			}
			boolean changed = false;
			newRecord = false;
			// More coins always replace the record, together with its time and stars.
			if (coins > itemCounts[currentLevel - 1]) {
				itemCounts[currentLevel - 1] = coins;
				bestTimes[currentLevel - 1] = finishTime;
				bestStars[currentLevel - 1] = finishStars;
				newRecord = true;
				changed = true;
			}

			if (coins == itemCounts[currentLevel - 1])
			{
				// At equal coins, a record is replaced on first completion (bestTimes 0) or by a
				// faster time with no fewer stars. Right after the block above, this can only
				// rewrite the same values.
				if (bestTimes[currentLevel - 1]==0  || finishTime < bestTimes[currentLevel - 1] && finishStars >= bestStars[currentLevel - 1])
				{
					itemCounts[currentLevel - 1] = coins;
					bestTimes[currentLevel - 1] = finishTime;
					bestStars[currentLevel - 1] = finishStars;
					newRecord = true;
					changed = true;
				}
			}
			// Demo play never unlocks levels.
			if (unlockedCount < currentLevel && !demoMode) {
				unlockedCount = currentLevel;
				changed = true;
			}
			// Saves only when a record or unlock changed.
			if (changed) {
				CGame.saveData();
			}
			changeScene(9);
		}
	}


	public static final void addSprite(int i) {
		effectX[spriteCount] = (short) i;
		drawOrder[spriteCount] = spriteCount;
		drawKind[spriteCount] = (short) (i == 0 ? 0 : 14);
		int offX = 0, offY = 0, dz = 0;
		offX = actorOffsetX[i];
		offY = actorOffsetY[i];

		if (actorMode[i] == 2) {
			dz = 1;
		}
		spriteX[spriteCount] = (short) (unitX[i] + offX / 2);
		spriteY[spriteCount] = (short) (unitY[i] + offY / 2);
		spriteZ[spriteCount] = (short) (actorPosZ[i] + dz);
		spriteW[spriteCount] = (short) actorSize[i];
		spriteH[spriteCount] = (short) actorSize[i];
		spriteSizeZ[spriteCount] = (short) ((actorMode[i] == 1 || actorMode[i] == 2) ? (actorSize[i] + 1) : actorSize[i]);
		int anchorX = unitX[i], anchorY = unitY[i];
		int scaleShiftX = 25, scaleShiftY;

		// actorShrinkScale is a 4.12 fixed-point scale. At 4096, scaleShiftX = 0 and scaleShiftY = -29; at 12288, scaleShiftX = 17
		// and scaleShiftY = -9.
		scaleShiftX -= 100 * 1024 / actorShrinkScale[i];
		scaleShiftY = -15 * 8192 / actorShrinkScale[i] + 1;
		if (actorMode[i] == 6) {
			// Mode 6 slides the draw anchor toward +10, the shift applied to the position when
			// updateUnitScale reaches 12288. At 8192 the slide is +5.
			anchorX = unitX[i] + 10 * (actorShrinkScale[i] - 4096) / (8192);
			anchorY = unitY[i] + 10 * (actorShrinkScale[i] - 4096) / (8192);
		} else if (actorMode[i] == 7) {
			final int dx = unitX[i] % 30;
			final int dy = unitY[i] % 30;
			// Mode 7 pulls the anchor back toward the cell corner. There is no pull at 12288 and
			// the full in-cell offset at 4096, matching the snap done when mode 7 ends.
			anchorX = unitX[i] - dx * (12288 - actorShrinkScale[i]) / (8192);
			anchorY = unitY[i] - dy * (12288 - actorShrinkScale[i]) / (8192);
		}
		// Isometric projection: each 30 world units along an axis move the point 25 pixels across
		// and 15 down, and z lifts it.
		drawScreenX[spriteCount] = (short) (actorSpriteOffsetX[i] / actorShrinkDivisor[i] + 25 * (anchorX - anchorY) / 30 + (originScreenX) + scaleShiftX);
		drawScreenY[spriteCount] = (short) (actorSpriteOffsetY[i] / actorShrinkDivisor[i] + 15 * (anchorX + anchorY) / 30 + (originScreenY) + layerStackHeight - 30 * actorPosZ[i] / 30 + scaleShiftY);
		// Frame offsets are scaled by 4096 / actorShrinkScale, so at 12288 they are a third as large.
		drawWidth[spriteCount] = (short) ((imageWidths[0][animFrameImages[0][actorKind[i]][actorAnimFrame[i]]] << 12) / actorShrinkScale[i]);
		drawHeight[spriteCount] = (short) ((imageHeights[0][animFrameImages[0][actorKind[i]][actorAnimFrame[i]]] << 12) / actorShrinkScale[i]);
		if (i == 1) {
			drawWidth[spriteCount] += 8;
		}
		spriteCount++;
	}


	public static final void updateUnitScale(int i) {
		// Scale cells are read only when the actor stands exactly on a layer inside the map. Cell
		// 5 starts mode 6 and cell 6 starts mode 7; each is skipped if the actor is already at
		// that end's scale.
		if (actorPosZ[i] % 30 == 0 && unitCellX[i] >= 0 && unitCellY[i] >= 0 && actorLayer[i] >= 1 && unitCellX[i] < mapWidth && unitCellY[i] < mapHeight && actorLayer[i] <= layerCount) {
			if (actorShrinkScale[i] != 12288 && (actorLayer[i] > 0 && actorLayer[i] <= layerCount && unitCellX[i] + unitCellY[i] * mapWidth >= 0
					&& unitCellX[i] + unitCellY[i] * mapWidth < mapWidth * mapHeight ? cellGrid[actorLayer[i]][unitCellX[i] + unitCellY[i] * mapWidth] : 0) == 5) {
				setSlotMode(i, 6);
			} else if (actorShrinkScale[i] != 4096 && (actorLayer[i] > 0 && actorLayer[i] <= layerCount && unitCellX[i] + unitCellY[i] * mapWidth >= 0
					&& unitCellX[i] + unitCellY[i] * mapWidth < mapWidth * mapHeight ? cellGrid[actorLayer[i]][unitCellX[i] + unitCellY[i] * mapWidth] : 0) == 6) {
				setSlotMode(i, 7);
				actorOffsetY[i] = actorOffsetX[i] = 0;
				actorVelZ[i] = 0;
			}
		}
		if (actorMode[i] == 6) {
			// At 819 per frame the change takes 11 frames: 4096 + 10 × 819 = 12286 is not yet past
			// the limit. The overshoot is clamped.
			actorShrinkScale[i] += 819;
			if (actorShrinkScale[i] > 12288) {
				unitX[i] += 10;
				unitY[i] += 10;
				actorShrinkScale[i] = 12288;
				actorShrinkDivisor[i] = actorShrinkScale[i] >> 12;
				// actorShrinkDivisor is the whole part of the scale, so actorSize is 30 at 4096 and 10 at
				// 12288. The +10 shift centres the 10-unit actor in its 30-unit cell.
				actorSize[i] = 30 / actorShrinkDivisor[i];
				setSlotMode(i, 0);
			}
		} else if (actorMode[i] == 7) {
			actorShrinkScale[i] -= 819;
			if (actorShrinkScale[i] < 4096) {
				// Back at size 30, the actor must start on a cell boundary.
				unitX[i] -= unitX[i] % 30;
				unitY[i] -= unitY[i] % 30;
				actorShrinkScale[i] = 4096;
				actorShrinkDivisor[i] = actorShrinkScale[i] >> 12;
				actorSize[i] = 30 / actorShrinkDivisor[i];
				setSlotMode(i, 0);
			}
		}
	}


	/**
	 * Every path ends with exactly one addSprite for the actor.
	 */
	public static final void updateUnit(int i) {
		checkLanding(i);
		// While cooldownTimer runs, other actors are frozen but still drawn.
		if (i != 0 && cooldownTimer != 0) {
			addSprite(i);
			return;
		}
		// Once the player has finished, only the result countdown runs.
		if (i == 0 && levelExitReached) {
			updateLevelResult();
			addSprite(i);
			return;
		}
		if (i == 0 && comboActive && comboPoints < 999) {
			comboPoints++;
		}
		if (actorBlocked[i]) {
			snapToGrid(i);
		}
		updateUnitScale(i);
		moveAlongX(i);
		moveAlongY(i);
		updateByType(i);
		tickActor(i);
		settleActor(i);
		updateCollisionActor(i);
		// Scaled actors, actors on a box, and box-blocked actors in mode 2, or in mode 1 with role
		// 2, skip the tile-driven steps.
		if (actorShrinkScale[i] != 4096 || actorBoxIndex[i] != -1 || actorBlockedByBox[i] && (actorMode[i] == 2 || actorMode[i] == 1 && actorPrevMode[i] == 2)) {
			// An actor on a box still rides it: updateActor carries it along.
			if (actorBoxIndex[i] != -1) {
				updateActor(i);
			}
			addSprite(i);
			return;
		}
		addWallSprites(i);
		addUnitOverlays(i);
		// In mode 1, updateActor runs only if the current cell or the cell at position plus offset
		// is non-empty.
		if (actorMode[i] != 1 || (actorLayer[i] > 0 && actorLayer[i] <= layerCount && unitCellX[i] + unitCellY[i] * mapWidth >= 0
				&& unitCellX[i] + unitCellY[i] * mapWidth < mapWidth * mapHeight ? cellGrid[actorLayer[i]][unitCellX[i] + unitCellY[i] * mapWidth] : 0) != 0
				|| (actorLayer[i] > 0 && actorLayer[i] <= layerCount && (unitX[i] + actorOffsetX[i]) / 30 + (unitY[i] + actorOffsetY[i]) / 30 * mapWidth >= 0
				&& (unitX[i] + actorOffsetX[i]) / 30 + (unitY[i] + actorOffsetY[i]) / 30 * mapWidth < mapWidth * mapHeight
				? cellGrid[actorLayer[i]][(unitX[i] + actorOffsetX[i]) / 30 + (unitY[i] + actorOffsetY[i]) / 30 * mapWidth] : 0) != 0) {
			updateActor(i);
		}
		addSprite(i);
	}


	public static final void collidePlayerWithObstacles(int i) {
		boolean collidedX = false;
		boolean collidedY = false;
		int prevX = 0, prevY = 0;
		for (int j = 0; j < boxTotal; j++) {
			int dx, dy, dz, dist;
			if ((dist = (dx = (boxPosX[j] - unitX[i]) / 30) * dx + (dy = (boxPosY[j] - unitY[i]) / 30) * dy + (dz = (boxPosZ[j] - actorPosZ[i]) / 30) * dz) >= 6) {
				continue;
			}
			// Snapshot of the cell and layer, so the tile effect fires only if a push moves the
			// actor.
			final int cellX = unitCellX[i];
			final int cellY = unitCellY[i];
			final int layer = actorLayer[i];
			// Boxes with boxSizeKind 0 are tested over 15 units of height instead of 30.
			final int boxHeight = boxSizeKind[j] == 0 ? 15 : 30;
			boolean hitX = false, hitY = false, hitZ = false;
			// The first corner that hits resolves this box, with x checked before y and y before
			// z.
			for (int cornerIdx = 0; cornerIdx < 8; cornerIdx++) {
				hitZ = hitY = hitX = false;
				final int cx = corners[i][0][cornerIdx * 3];
				final int cy = corners[i][0][cornerIdx * 3 + 1];
				final int cz = corners[i][0][cornerIdx * 3 + 2];
				if (boxDeltaX[j] != 0 && cy >= boxPosY[j] - boxDeltaY[j] && cy < boxPosY[j] - boxDeltaY[j] + 30 && cz >= boxPosZ[j] - boxDeltaZ[j] - boxHeight && cz < boxPosZ[j] - boxDeltaZ[j]) {
					if (boxDeltaX[j] > 0) {
						if (cx >= boxPosX[j] - boxDeltaX[j] + 15 && cx <= boxPosX[j] + 30) {
							hitX = true;
						}
					} else if (boxDeltaX[j] < 0 && cx <= boxPosX[j] - boxDeltaX[j] + 15 && cx >= boxPosX[j]) {
						hitX = true;
					}
				}
				if (boxDeltaY[j] != 0 && cx >= boxPosX[j] - boxDeltaX[j] && cx < boxPosX[j] - boxDeltaX[j] + 30 && cz >= boxPosZ[j] - boxDeltaZ[j] - boxHeight && cz < boxPosZ[j] - boxDeltaZ[j]) {
					if (boxDeltaY[j] > 0) {
						if (cy >= boxPosY[j] - boxDeltaY[j] + 15 && cy <= boxPosY[j] + 30) {
							hitY = true;
						}
					} else if (boxDeltaY[j] < 0 && cy <= boxPosY[j] - boxDeltaY[j] + 15 && cy >= boxPosY[j]) {
						hitY = true;
					}
				}
				if (boxDeltaZ[j] != 0 && cx >= boxPosX[j] - boxDeltaX[j] && cx < boxPosX[j] - boxDeltaX[j] + 30 && cy >= boxPosY[j] - boxDeltaY[j] && cy < boxPosY[j] - boxDeltaY[j] + 30) {
					if (boxDeltaZ[j] > 0 && cz > boxPosZ[j] - boxDeltaZ[j] - boxHeight && cz < boxPosZ[j]) {
						hitZ = true;
					}
					if (boxDeltaZ[j] < 0 && cz > boxPosZ[j] - boxHeight && cz < boxPosZ[j] - boxDeltaZ[j]) {
						hitZ = true;
					}
				}
				if (hitX) {
					if (boxDeltaX[j] > 0) {
						// Across boxes, a push applies only if it reaches further than the
						// previous one on that axis.
						if (!collidedX || prevX < boxPosX[j] + 30) {
							unitX[i] = boxPosX[j] + 30;
							prevX = boxPosX[j] + 30;
						}
					} else if (!collidedX || prevX > boxPosX[j] - actorSize[i]) {
						unitX[i] = boxPosX[j] - actorSize[i];
						prevX = boxPosX[j] - actorSize[i];
					}
					unitCellX[i] = unitX[i] / 30;
					actorBlocked[i] = false;
					// Motion is cancelled only if the actor was moving along x.
					if (actorOffsetX[i] != 0) {
						actorOffsetX[i] = 0;
						setSlotMode(i, 0);
						setActorAnim(i, 0);
						actorVelocity[i] = 0;
						stepAxis[i] = 0;
					}
					collidedX = true;
					break;
				}
				if (hitY) {
					if (boxDeltaY[j] > 0) {
						if (!collidedY || prevY < boxPosY[j] + 30) {
							unitY[i] = boxPosY[j] + 30;
							prevY = boxPosY[j] + 30;
						}
					} else if (!collidedY || prevY > boxPosY[j] - actorSize[i]) {
						unitY[i] = boxPosY[j] - actorSize[i];
						prevY = boxPosY[j] - actorSize[i];
					}
					unitCellY[i] = unitY[i] / 30;
					actorBlocked[i] = false;
					if (actorOffsetY[i] != 0) {
						actorOffsetY[i] = 0;
						setSlotMode(i, 0);
						setActorAnim(i, 0);
						actorVelocity[i] = 0;
						stepAxis[i] = 0;
					}
					collidedY = true;
					break;
				}
				if (!hitZ) {
					continue;
				}
				boolean lockZ = false;
				// A box with positive boxDeltaZ lifts the actor onto its top when the actor is
				// squarely on it or off the grid. Otherwise the hit stops all motion.
				if (boxDeltaZ[j] > 0 && (boxPosX[j] == unitX[i] && boxPosY[j] == unitY[i] || unitX[i] % actorSize[i] != 0 || unitY[i] % actorSize[i] != 0)) {
					actorPosZ[i] = boxPosZ[j];
					actorLayer[i] = actorPosZ[i] / 30;
					lockZ = true;
				}
				actorBlocked[i] = false;
				if (!lockZ) {
					if (i == 0 && comboActive) {
						endCombo();
					}
					actorOffsetX[i] = actorOffsetY[i] = 0;
					actorVelZ[i] = 0;
					setSlotMode(i, 0);
					setActorAnim(i, 0);
					actorVelocity[i] = 0;
					stepAxis[i] = 0;
				}
				break;
			}

			if (hitY || hitX || hitZ) {
				// After a push, corners are rebuilt in slot 1 and the last four are checked
				// against the map. A solid cell there stops all motion.
				setBoxCorners(i, 1);
				for (int cornerIdx = 4; cornerIdx < 8; cornerIdx++) {
					int tx = corners[i][1][cornerIdx * 3] / 30;
					int ty = corners[i][1][cornerIdx * 3 + 1] / 30;
					int tz;
					if (((tz = (corners[i][1][cornerIdx * 3 + 2] + actorSize[i] - 1) / 30) > 0 && tz <= layerCount && tx + ty * mapWidth >= 0
							&& tx + ty * mapWidth < mapWidth * mapHeight ? cellGrid[tz][tx + ty * mapWidth] : 0) != 0) {
						if (i == 0 && comboActive) {
							endCombo();
						}
						actorOffsetY[i] = actorOffsetX[i] = 0;
						actorVelZ[i] = 0;
						setSlotMode(i, 0);
						setActorAnim(i, 0);
						actorVelocity[i] = 0;
						stepAxis[i] = 0;
						break;
					}
				}
			}
			if (cellX != unitCellX[i] || cellY != unitCellY[i] || layer != actorLayer[i]) {
				handleTileEffect(i);
			}
		}
	}


   /**
    * Rounds unitY to the nearest multiple of actorSize, so a unit moving along x with x already
    * aligned can slip into a row. For example, with size 30 and y 47, the remainder 17 exceeds 15
    * and y becomes 60, while y 40 becomes 30.
    */
   public static final boolean snapToGridY(int unit, int offGridX, int offGridY) {
      if (actorOffsetX[unit] != 0 && unitX[unit] % actorSize[unit] == 0 && (offGridY == 0 || boxDeltaY[actorBoxIndex[unit]] > 0 && offGridY > (unitY[unit] + boxDeltaY[actorBoxIndex[unit]]) % actorSize[unit] || boxDeltaY[actorBoxIndex[unit]] < 0 && offGridY < (unitY[unit] + boxDeltaY[actorBoxIndex[unit]]) % actorSize[unit])) {
         int nextY = unitY[unit];
         if (offGridY != 0) {
            if (offGridY > actorSize[unit] / 2) {
               nextY += actorSize[unit] - offGridY;
            } else {
               nextY -= offGridY;
            }
         }

         // The target cell (x + y * mapWidth) must lie on a layer from 1 to layerCount, inside the
         // map, with a positive grid value. Out-of-range lookups count as 0, so no snap happens.
         if (!(actorLayer[unit] > 0 && actorLayer[unit] <= layerCount && (actorLayer[unit] > 0 && actorLayer[unit] <= layerCount && unitCellX[unit] + actorOffsetX[unit] / 25 + nextY / 30 * mapWidth >= 0 && unitCellX[unit] + actorOffsetX[unit] / 25 + nextY / 30 * mapWidth < mapWidth * mapHeight ? cellGrid[actorLayer[unit]][unitCellX[unit] + actorOffsetX[unit] / 25 + nextY / 30 * mapWidth] : 0) > 0)) {
            return false;
         } else {
            // Snapping detaches the unit from its box.
            unitY[unit] = nextY;
            actorBoxIndex[unit] = -1;
            unitCellY[unit] = unitY[unit] / 30;
            return true;
         }
      } else {
         return false;
      }
   }


   /**
    * Same as snapToGridY with the axes swapped.
    */
   public static final boolean snapToGridX(int unit, int offGridX, int offGridY) {
      if (actorOffsetY[unit] != 0 && unitY[unit] % actorSize[unit] == 0 && (offGridX == 0 || boxDeltaX[actorBoxIndex[unit]] > 0 && offGridX > (unitX[unit] + boxDeltaX[actorBoxIndex[unit]]) % actorSize[unit] || boxDeltaX[actorBoxIndex[unit]] < 0 && offGridX < (unitX[unit] + boxDeltaX[actorBoxIndex[unit]]) % actorSize[unit])) {
         int nextX = unitX[unit];
         if (offGridX != 0) {
            if (offGridX > actorSize[unit] / 2) {
               nextX += actorSize[unit] - offGridX;
            } else {
               nextX -= offGridX;
            }
         }

         if (!(actorLayer[unit] > 0 && actorLayer[unit] <= layerCount && (actorLayer[unit] > 0 && actorLayer[unit] <= layerCount && nextX / 30 + (unitCellY[unit] + actorOffsetY[unit] / 25) * mapWidth >= 0 && nextX / 30 + (unitCellY[unit] + actorOffsetY[unit] / 25) * mapWidth < mapWidth * mapHeight ? cellGrid[actorLayer[unit]][nextX / 30 + (unitCellY[unit] + actorOffsetY[unit] / 25) * mapWidth] : 0) > 0)) {
            return false;
         } else {
            unitX[unit] = nextX;
            actorBoxIndex[unit] = -1;
            unitCellX[unit] = unitX[unit] / 30;
            return true;
         }
      } else {
         return false;
      }
   }


   /**
    * Only tried at a layer boundary (actorPosZ a multiple of 30), once the frame passes a quarter
    * of the kind's frame count or the box is moving down, and only when canPass rejects the
    * current spot. Y is tried before x.
    */
   public static final boolean tryStepUnit(int unit) {
      short kind = actorKind[unit];
      short frame = actorAnimFrame[unit];
      if ((frame > spriteAnimLengths[0][kind] / 4 && actorPosZ[unit] % 30 == 0 || frame >= 0 && actorPosZ[unit] % 30 == 0 && boxDeltaZ[actorBoxIndex[unit]] < 0) && !canPass(actorLayer[unit], unitX[unit] + actorOffsetX[unit], unitY[unit] + actorOffsetY[unit], actorSize[unit] - 1)) {
         int offGridX = unitX[unit] % actorSize[unit];
         int offGridY = unitY[unit] % actorSize[unit];
         if (snapToGridY(unit, offGridX, offGridY)) {
            return true;
         }

         if (snapToGridX(unit, offGridX, offGridY)) {
            return true;
         }
      }

      return false;
   }


   /**
    * Returns false when the unit sits exactly on an unmoved box's origin, or when its footprint
    * leaves the span the box swept this frame on either axis. For a box moving +x by d, that span
    * runs from the old x to the new x + 30.
    */
   public static final boolean attachToBox(int unit) {
      if (unitX[unit] == boxPosX[actorBoxIndex[unit]] && unitY[unit] == boxPosY[actorBoxIndex[unit]] && boxDeltaZ[actorBoxIndex[unit]] == 0
            || (boxDeltaX[actorBoxIndex[unit]] < 0 || unitX[unit] < boxPosX[actorBoxIndex[unit]] - boxDeltaX[actorBoxIndex[unit]] || unitX[unit] + actorSize[unit] > boxPosX[actorBoxIndex[unit]] + 30)
            && (boxDeltaX[actorBoxIndex[unit]] > 0 || unitX[unit] < boxPosX[actorBoxIndex[unit]] || unitX[unit] + actorSize[unit] > boxPosX[actorBoxIndex[unit]] - boxDeltaX[actorBoxIndex[unit]] + 30)
            || (boxDeltaY[actorBoxIndex[unit]] < 0 || unitY[unit] < boxPosY[actorBoxIndex[unit]] - boxDeltaY[actorBoxIndex[unit]] || unitY[unit] + actorSize[unit] > boxPosY[actorBoxIndex[unit]] + 30)
            && (boxDeltaY[actorBoxIndex[unit]] > 0 || unitY[unit] < boxPosY[actorBoxIndex[unit]] || unitY[unit] + actorSize[unit] > boxPosY[actorBoxIndex[unit]] - boxDeltaY[actorBoxIndex[unit]] + 30)) {
         return false;
      } else if (actorMode[unit] == 1 && (actorOffsetX[unit] != 0 || actorOffsetY[unit] != 0) && (actorGrounded[unit] || actorLocked[unit])) {
         if (actorOffsetX[unit] != 0 && boxDeltaX[actorBoxIndex[unit]] != 0 || actorOffsetY[unit] != 0 && boxDeltaY[actorBoxIndex[unit]] != 0) {
            setSlotMode(unit, 0);
            setActorAnim(unit, 0);
            heldMoveStrength[unit] = 0;
            actorVelocity[unit] = 0;
            stepAxis[unit] = 0;
            actorOffsetX[unit] = 0;
            actorOffsetY[unit] = 0;
         }

         actorBoxIndex[unit] = -1;
         return true;
      } else {
         // The offset is taken from the box's old position, so the unit moves by exactly the box's
         // delta on all three axes.
         int boxRelX = unitX[unit] - (boxPosX[actorBoxIndex[unit]] - boxDeltaX[actorBoxIndex[unit]]);
         int boxRelY = unitY[unit] - (boxPosY[actorBoxIndex[unit]] - boxDeltaY[actorBoxIndex[unit]]);
         int boxRelZ = actorPosZ[unit] - (boxPosZ[actorBoxIndex[unit]] - boxDeltaZ[actorBoxIndex[unit]]);
         unitX[unit] = boxPosX[actorBoxIndex[unit]] + boxRelX;
         unitY[unit] = boxPosY[actorBoxIndex[unit]] + boxRelY;
         actorPosZ[unit] = boxPosZ[actorBoxIndex[unit]] + boxRelZ;
         unitCellX[unit] = unitX[unit] / 30;
         unitCellY[unit] = unitY[unit] / 30;
         // Cells and layers follow position in 30-unit steps.
         actorLayer[unit] = actorPosZ[unit] / 30;
         return true;
      }
   }


   /**
    * Pushes a unit whose next step meets the box's leading face. It applies only at the box's new
    * or old height, and once that holds it returns true even if no face matched.
    */
   public static final boolean carryOnBoxEdge(int unit) {
      if (actorPosZ[unit] != boxPosZ[actorBoxIndex[unit]] && actorPosZ[unit] != boxPosZ[actorBoxIndex[unit]] - boxDeltaZ[actorBoxIndex[unit]]) {
         return false;
      }

      if (actorOffsetX[unit] > 0 && unitX[unit] + actorOffsetX[unit] + boxDeltaX[actorBoxIndex[unit]] == boxPosX[actorBoxIndex[unit]] || actorOffsetX[unit] < 0 && unitX[unit] + boxDeltaX[actorBoxIndex[unit]] == boxPosX[actorBoxIndex[unit]] + 30) {
         if (actorMode[unit] == 1 && (actorOffsetX[unit] != 0 || actorOffsetY[unit] != 0) && (actorGrounded[unit] || actorLocked[unit])) {
            if (actorOffsetX[unit] != 0 && boxDeltaX[actorBoxIndex[unit]] != 0 || actorOffsetY[unit] != 0 && boxDeltaY[actorBoxIndex[unit]] != 0) {
               setSlotMode(unit, 0);
               setActorAnim(unit, 0);
               heldMoveStrength[unit] = 0;
               actorVelocity[unit] = 0;
               stepAxis[unit] = 0;
               actorOffsetX[unit] = 0;
               actorOffsetY[unit] = 0;
            }

            actorBoxIndex[unit] = -1;
         } else {
            // positions of moving boxes are kept in 12-bit fixed point
            if (actorOffsetX[unit] < 0) {
               // 122880 is 30 << 12, so the unit goes to the box's x + 30, just past its far face.
               // Otherwise it lands one step of its own back from the box.
               unitX[unit] = (short)(boxFixedPointX[actorBoxIndex[unit]] + 122880 >> 12);
            } else {
               unitX[unit] = (short)(boxFixedPointX[actorBoxIndex[unit]] - (actorOffsetX[unit] << 12) >> 12);
            }

            int crossOffset = 0;
            // actorShrinkDivisor 1 snaps to the box's y. Other kinds keep their y offset, shifted by the
            // box's motion.
            if (actorShrinkDivisor[unit] != 1) {
               crossOffset = unitY[unit] - (boxPosY[actorBoxIndex[unit]] - boxDeltaY[actorBoxIndex[unit]]);
            }

            unitY[unit] = (short)(boxFixedPointY[actorBoxIndex[unit]] >> 12) + crossOffset;
            actorPosZ[unit] = (short)(boxFixedPointZ[actorBoxIndex[unit]] >> 12);
            unitCellX[unit] = unitX[unit] / 30;
            unitCellY[unit] = unitY[unit] / 30;
            actorLayer[unit] = actorPosZ[unit] / 30;
         }
      } else if (actorOffsetY[unit] > 0 && unitY[unit] + actorOffsetY[unit] + boxDeltaY[actorBoxIndex[unit]] == boxPosY[actorBoxIndex[unit]] || actorOffsetY[unit] < 0 && unitY[unit] + boxDeltaY[actorBoxIndex[unit]] == boxPosY[actorBoxIndex[unit]] + 30) {
         if (actorMode[unit] == 1 && (actorOffsetX[unit] != 0 || actorOffsetY[unit] != 0) && (actorGrounded[unit] || actorLocked[unit])) {
            if (actorOffsetX[unit] != 0 && boxDeltaX[actorBoxIndex[unit]] != 0 || actorOffsetY[unit] != 0 && boxDeltaY[actorBoxIndex[unit]] != 0) {
               setSlotMode(unit, 0);
               setActorAnim(unit, 0);
               heldMoveStrength[unit] = 0;
               actorVelocity[unit] = 0;
               stepAxis[unit] = 0;
               actorOffsetX[unit] = 0;
               actorOffsetY[unit] = 0;
            }

            actorBoxIndex[unit] = -1;
         } else {
            int crossOffset = 0;
            if (actorShrinkDivisor[unit] != 1) {
               crossOffset = unitX[unit] - (boxPosX[actorBoxIndex[unit]] - boxDeltaX[actorBoxIndex[unit]]);
            }

            unitX[unit] = (short)(boxFixedPointX[actorBoxIndex[unit]] >> 12) + crossOffset;
            if (actorOffsetY[unit] < 0) {
               unitY[unit] = (short)(boxFixedPointY[actorBoxIndex[unit]] + 122880 >> 12);
            } else {
               unitY[unit] = (short)(boxFixedPointY[actorBoxIndex[unit]] - (actorOffsetY[unit] << 12) >> 12);
            }

            actorPosZ[unit] = (short)(boxFixedPointZ[actorBoxIndex[unit]] >> 12);
            unitCellX[unit] = unitX[unit] / 30;
            unitCellY[unit] = unitY[unit] / 30;
            actorLayer[unit] = actorPosZ[unit] / 30;
         }
      }

      return true;
   }


   /**
    * Mode 2 only. The unit detaches when grounded, or when the box moves down while the unit is
    * flying or, at layer 0 after the move, canPass rejects its spot. Otherwise it keeps vertical
    * contact and sits just past the box face chosen by stepAxis and stepSign.
    */
   public static final void settleOnBox(int unit) {
      if (actorMode[unit] == 2) {
         boolean glide = false;
         if (actorFlying[unit]) {
            glide = true;
         } else if (actorLayer[unit] > 0 && (actorPosZ[unit] + boxDeltaZ[actorBoxIndex[unit]]) / 30 == 0 && !canPass(actorLayer[unit], unitX[unit], unitY[unit], actorSize[unit] - 1)) {
            glide = true;
         }

         if (actorGrounded[unit] || boxDeltaZ[actorBoxIndex[unit]] < 0 && glide) {
            actorBoxIndex[unit] = -1;
         } else {
            // A unit touching the box's underside at its old height is moved to touch it at the
            // new height.
            if (actorPosZ[unit] + actorSize[unit] == boxPosZ[actorBoxIndex[unit]] - 30 - boxDeltaZ[actorBoxIndex[unit]]) {
               actorTurnLocked[unit] = true;
               actorPosZ[unit] = boxPosZ[actorBoxIndex[unit]] - 30 - actorSize[unit];
            } else if (actorPosZ[unit] == boxPosZ[actorBoxIndex[unit]] - 30 - boxDeltaZ[actorBoxIndex[unit]]) {
               actorTurnLocked[unit] = true;
               actorPosZ[unit] = boxPosZ[actorBoxIndex[unit]] - 30;
            }

            int followOffset;
            // When stepAxis is 1, the unit follows the box on x and sits past a y face: y + 30
            // for stepSign 1, or y - size for -1. Other direction pairs leave x and y alone.
            if (stepAxis[unit] == 1 && stepSign[unit] == 1) {
               actorTurnLocked[unit] = true;
               if (actorShrinkDivisor[unit] != 1) {
                  followOffset = unitX[unit] - (boxPosX[actorBoxIndex[unit]] - boxDeltaX[actorBoxIndex[unit]]);
                  unitX[unit] = boxPosX[actorBoxIndex[unit]] + followOffset;
               } else {
                  unitX[unit] = boxPosX[actorBoxIndex[unit]];
               }

               unitY[unit] = boxPosY[actorBoxIndex[unit]] + 30;
            } else if (stepAxis[unit] == 1 && stepSign[unit] == -1) {
               actorTurnLocked[unit] = true;
               if (actorShrinkDivisor[unit] != 1) {
                  followOffset = unitX[unit] - (boxPosX[actorBoxIndex[unit]] - boxDeltaX[actorBoxIndex[unit]]);
                  unitX[unit] = boxPosX[actorBoxIndex[unit]] + followOffset;
               } else {
                  unitX[unit] = boxPosX[actorBoxIndex[unit]];
               }

               unitY[unit] = boxPosY[actorBoxIndex[unit]] - actorSize[unit];
            } else if (stepAxis[unit] == 2 && stepSign[unit] == 1) {
               actorTurnLocked[unit] = true;
               if (actorShrinkDivisor[unit] != 1) {
                  followOffset = unitY[unit] - (boxPosY[actorBoxIndex[unit]] - boxDeltaY[actorBoxIndex[unit]]);
                  unitY[unit] = boxPosY[actorBoxIndex[unit]] + followOffset;
               } else {
                  unitY[unit] = boxPosY[actorBoxIndex[unit]];
               }

               unitX[unit] = boxPosX[actorBoxIndex[unit]] - actorSize[unit];
            } else if (stepAxis[unit] == 2 && stepSign[unit] == -1) {
               actorTurnLocked[unit] = true;
               if (actorShrinkDivisor[unit] != 1) {
                  followOffset = unitY[unit] - (boxPosY[actorBoxIndex[unit]] - boxDeltaY[actorBoxIndex[unit]]);
                  unitY[unit] = boxPosY[actorBoxIndex[unit]] + followOffset;
               } else {
                  unitY[unit] = boxPosY[actorBoxIndex[unit]];
               }

               unitX[unit] = boxPosX[actorBoxIndex[unit]] + 30;
            }

            unitCellX[unit] = unitX[unit] / 30;
            unitCellY[unit] = unitY[unit] / 30;
            actorLayer[unit] = actorPosZ[unit] / 30;
         }
      }
   }


   public static final void updateActor(int unit) {
      // For a unit riding a box that did not move this frame, nothing runs, slot handling
      // included.
      if (actorBoxIndex[unit] == -1 || boxDeltaX[actorBoxIndex[unit]] != 0 || boxDeltaY[actorBoxIndex[unit]] != 0 || boxDeltaZ[actorBoxIndex[unit]] != 0) {
         if (actorBoxIndex[unit] != -1 && actorMode[unit] != 4) {
            // The unit's own motion plus the box's is tested first, then the box's alone. The unit
            // rides along only if both leave actorCanMove set; otherwise it is detached.
            updateCollision(unit, unitX[unit], unitY[unit], actorPosZ[unit], boxDeltaX[actorBoxIndex[unit]] + actorOffsetX[unit], boxDeltaY[actorBoxIndex[unit]] + actorOffsetY[unit], boxDeltaZ[actorBoxIndex[unit]] + actorVelZ[unit]);
            if (actorCanMove[unit]) {
               updateCollision(unit, unitX[unit], unitY[unit], actorPosZ[unit], boxDeltaX[actorBoxIndex[unit]], boxDeltaY[actorBoxIndex[unit]], boxDeltaZ[actorBoxIndex[unit]]);
               if (actorCanMove[unit]) {
                  int oldCellX = unitCellX[unit];
                  int oldCellY = unitCellY[unit];
                  int oldLayer = actorLayer[unit];
                  // A successful snap ends the update here, skipping tile effects and slot
                  // handling.
                  if (tryStepUnit(unit)) {
                     return;
                  }

                  // Order matters: carry along, then edge push, then vertical settle. Each later
                  // step runs only when the earlier ones return false.
                  if (!attachToBox(unit) && !carryOnBoxEdge(unit)) {
                     settleOnBox(unit);
                  }

                  // Tile effects fire only when the cell or layer changed.
                  if (oldCellX != unitCellX[unit] || oldCellY != unitCellY[unit] || oldLayer != actorLayer[unit]) {
                     handleTileEffect(unit);
                  }
               } else {
                  actorBoxIndex[unit] = -1;
               }
            } else {
               actorBoxIndex[unit] = -1;
            }
         }

         if (actorLinkedIndex[unit] == -1) {
            acquireSlot(unit);
         } else {
            updateSwitchTriggers(unit);
         }

      }
   }


   public static final void queueBoxSprite(int box) {
      if (!paused) {
         // The draw list holds at most 119 entries; later sprites this frame are dropped.
         if (spriteCount < 119) {
            // Sprites are culled by distance from unit 0, within spriteCullRangeX on x and spriteCullRangeY on
            // y.
            if (Math.abs(boxPosX[box] - unitX[0]) <= spriteCullRangeX) {
               if (Math.abs(boxPosY[box] - unitY[0]) <= spriteCullRangeY) {
                  int row = boxSizeKind[box] == 0 ? 10 : 11;
                  drawWidth[spriteCount] = imageWidths[row][0];
                  drawHeight[spriteCount] = imageHeights[row][0];
                  // Isometric projection of 30-unit cells onto 25 by 15 half-tiles. For example, x
                  // 60, y 30 at height 0 gives screen x camera + 25 and y camera + 45 +
                  // layerStackHeight + 1.
                  drawScreenX[spriteCount] = (short)(originScreenX + 25 * (boxPosX[box] - boxPosY[box]) / 30);
                  drawScreenY[spriteCount] = (short)(originScreenY + 15 * (boxPosX[box] + boxPosY[box]) / 30 + layerStackHeight - 30 * boxPosZ[box] / 30 + 1);
                  // The fields above are written before the view check. If it fails, spriteCount
                  // is not advanced, so the next sprite overwrites them.
                  if (overlapsView()) {
                     // boxOcclusion is cleared whenever the box moved since it was last queued.
                     if (boxLastDrawnX[box] != boxPosX[box] || boxLastDrawnY[box] != boxPosY[box] || boxLastDrawnZ[box] != boxPosZ[box]) {
                        boxOcclusion[box] = 0;
                     }

                     boxLastDrawnX[box] = boxPosX[box];
                     boxLastDrawnY[box] = boxPosY[box];
                     boxLastDrawnZ[box] = boxPosZ[box];
                     drawSheetId[spriteCount] = (short)(boxSizeKind[box] == 0 ? 10 : 11);
                     effectX[spriteCount] = (short)box;
                     if (spriteAnimCounts[10] > 0 && spriteAnimLengths[10][0] > 1) {
                        drawImageIndex[spriteCount] = (short)boxAnimFrame[box];
                     } else {
                        drawImageIndex[spriteCount] = 0;
                     }

                     drawOrder[spriteCount] = spriteCount;
                     drawKind[spriteCount] = 1;
                     spriteX[spriteCount] = boxPosX[box];
                     spriteY[spriteCount] = boxPosY[box];
                     // State 0 boxes are drawn 15 tall, others 30.
                     spriteZ[spriteCount] = (short)(boxPosZ[box] - (boxSizeKind[box] == 0 ? 15 : 30));
                     spriteW[spriteCount] = 30;
                     spriteH[spriteCount] = 30;
                     spriteSizeZ[spriteCount] = (short)((boxSizeKind[box] == 0 ? 15 : 30) - 1);
                     ++spriteCount;
                  }

               }
            }
         }
      }
   }


   /**
    * Animates a box on row 10 when that row has more than one frame. A negative boxAnimFrame freezes the
    * animation.
    */
   public static final void advanceBoxFrame(int box) {
      if (spriteAnimCounts[10] > 0 && spriteAnimLengths[10][0] > 1) {
         if (boxAnimFrame[box] >= 0) {
            if (boxAnimTimer[box] >= frameDelay[10][0][boxAnimFrame[box]]) {
               // Frames wrap back to 1, never 0, so frame 0 only shows at rest. With 4 frames the
               // cycle is 1, 2, 3, 1.
               boxAnimFrame[box] = (byte)((boxAnimFrame[box] + 1) % spriteAnimLengths[10][0]);
               if (boxAnimFrame[box] == 0 && spriteAnimLengths[10][0] > 1) {
                  boxAnimFrame[box] = 1;
               }

               boxAnimTimer[box] = 0;
            }

            // The timer grows by 60 on every call, including the one that reset it, so each new
            // frame starts at 60.
            boxAnimTimer[box] = (short)(boxAnimTimer[box] + 60);
         }
      }
   }


   public static final void updateBoxes() {
      // Boxes are walked from last to first. Their width, height and lifetime fields hold this
      // frame's motion and are cleared first, so a box that does not move reports zero to its
      // riders.
      for(int box = boxTotal - 1; box >= 0; --box) {
         int nextZ = 0;
         int fromX = 0;
         int fromY = 0;
         int fromZ = 0;
         int nextX = 0;
         int destY = 0;
         byte waypoint = boxWaypoint[box];
         boxDeltaX[box] = 0;
         boxDeltaY[box] = 0;
         boxDeltaZ[box] = 0;
         if (boxLegsLeft[box] == 0 || boxRunState[box] == 0) {
            boxAnimFrame[box] = 0;
         } else if (boxWaitTimer[box] == 0) {
            advanceBoxFrame(box);
            byte nextWaypoint;
            // At the last point the box stays put if boxLoopPoint is 0. Otherwise it loops back to
            // point boxLoopPoint - 1.
            if (waypoint == boxWaypointCount[box] - 1) {
               if (boxLoopPoint[box] == 0) {
                  nextWaypoint = waypoint;
               } else {
                  nextWaypoint = (byte)(boxLoopPoint[box] - 1);
               }
            } else {
               nextWaypoint = (byte)((waypoint + 1) % boxPathX[box].length);
            }

            if (nextWaypoint != -1) {
               // path points are in cells; interpolation runs in 12-bit fixed point
               nextX = boxPathX[box][nextWaypoint] * 30 << 12;
               destY = boxPathY[box][nextWaypoint] * 30 << 12;
               nextZ = boxPathZ[box][nextWaypoint] * 30 << 12;
               fromX = boxPathX[box][waypoint] * 30 << 12;
               fromY = boxPathY[box][waypoint] * 30 << 12;
               fromZ = boxPathZ[box][waypoint] * 30 << 12;
               // A leg with zero steps leaves the box in place with zero deltas instead of
               // dividing by zero.
               if (boxLegSteps[box][nextWaypoint] != 0) {
                  // Linear interpolation over boxLegSteps[nextWaypoint] steps, with boxLegStep as the
                  // current step. For example, moving from waypoint 2 to waypoint 4 in 8 steps gives fromX
                  // 245760 and nextX 491520, so step 2 lands at 307200, which is x 75. boxLegStep
                  // times the fixed-point distance must fit in an int, so a 10-cell move (1228800)
                  // allows at most about 1747 steps.
                  boxFixedPointX[box] = fromX + boxLegStep[box] * (nextX - fromX) / boxLegSteps[box][nextWaypoint];
                  boxFixedPointY[box] = fromY + boxLegStep[box] * (destY - fromY) / boxLegSteps[box][nextWaypoint];
                  boxFixedPointZ[box] = fromZ + boxLegStep[box] * (nextZ - fromZ) / boxLegSteps[box][nextWaypoint];
                  // The old position is parked in the delta fields first, so after the new
                  // position is written each field becomes new minus old. Riders read these
                  // per-frame deltas, so this order must stay.
                  boxDeltaX[box] = boxPosX[box];
                  boxDeltaY[box] = boxPosY[box];
                  boxDeltaZ[box] = boxPosZ[box];
                  boxPosX[box] = (short)(boxFixedPointX[box] >> 12);
                  boxPosY[box] = (short)(boxFixedPointY[box] >> 12);
                  boxPosZ[box] = (short)(boxFixedPointZ[box] >> 12);
                  boxDeltaX[box] = (short)(boxPosX[box] - boxDeltaX[box]);
                  boxDeltaY[box] = (short)(boxPosY[box] - boxDeltaY[box]);
                  boxDeltaZ[box] = (short)(boxPosZ[box] - boxDeltaZ[box]);
               }

               if (boxDirection[box] == 1 && boxLegStep[box] < boxLegSteps[box][nextWaypoint]) {
                  ++boxLegStep[box];
               } else if (boxDirection[box] == -1 && boxLegStep[box] > 0) {
                  --boxLegStep[box];
               }

               if (boxDirection[box] == 1) {
                  // Exact equality holds only once boxLegStep equals the step count, because from +
                  // n*d/n is exactly the target.
                  if (nextX == boxFixedPointX[box] && destY == boxFixedPointY[box] && nextZ == boxFixedPointZ[box]) {
                     // A negative boxLegsLeft never counts down, so the box keeps running. A
                     // positive one counts the remaining legs.
                     if (boxLegsLeft[box] > 0) {
                        --boxLegsLeft[box];
                     }

                     boxWaypoint[box] = nextWaypoint;
                     boxAnimFrame[box] = 0;
                     boxWaitTimer[box] = boxWaitTimes[box][nextWaypoint];
                     // The box stops at the last point when no legs remain or no loop target is
                     // set.
                     if (boxWaypoint[box] == boxWaypointCount[box] - 1 && (boxLegsLeft[box] == 0 || boxLoopPoint[box] == 0)) {
                        boxRunState[box] = 0;
                     }

                     // The next leg starts at step 1, since step 0 is the point just reached.
                     boxLegStep[box] = 1;
                  }
               } else if (fromX == boxFixedPointX[box] && fromY == boxFixedPointY[box] && fromZ == boxFixedPointZ[box]) {
                  if (boxLegsLeft[box] > 0) {
                     --boxLegsLeft[box];
                  }

                  boxWaitTimer[box] = boxWaitTimes[box][waypoint];
                  if (boxWaypoint[box] > 0) {
                     // Going back from waypoint to waypoint - 1 reuses the leg stored at
                     // boxLegSteps[waypoint], starting at its full step count and counting down.
                     boxLegStep[box] = boxLegSteps[box][boxWaypoint[box]];
                  } else {
                     boxLegStep[box] = 1;
                  }

                  if (waypoint > 0) {
                     boxWaypoint[box] = (byte)(waypoint - 1);
                  } else {
                     boxRunState[box] = 0;
                  }

                  boxAnimFrame[box] = 0;
               }
            }
         } else {
            // While boxWaitTimer counts down, the box waits with zero deltas and rest frame 0.
            boxDeltaX[box] = 0;
            boxDeltaY[box] = 0;
            boxDeltaZ[box] = 0;
            boxAnimFrame[box] = 0;
            if (boxWaitTimer[box] > 0) {
               --boxWaitTimer[box];
               if (boxWaitTimer[box] == 0) {
                  if (boxDirection[box] == 1) {
                     // When the wait ends, the box steps to the next point only if it already sits
                     // on it. Either way the leg restarts at step 1.
                     if (boxWaypoint[box] < boxWaypointCount[box] - 1 && boxFixedPointX[box] == boxPathX[box][boxWaypoint[box] + 1] * 30 << 12 && boxFixedPointY[box] == boxPathY[box][boxWaypoint[box] + 1] * 30 << 12 && boxFixedPointZ[box] == boxPathZ[box][boxWaypoint[box] + 1] * 30 << 12) {
                        ++boxWaypoint[box];
                        boxLegStep[box] = 1;
                     } else {
                        boxLegStep[box] = 1;
                     }
                  } else if (boxFixedPointX[box] == boxPathX[box][boxWaypoint[box]] * 30 << 12 && boxFixedPointY[box] == boxPathY[box][boxWaypoint[box]] * 30 << 12 && boxFixedPointZ[box] == boxPathZ[box][boxWaypoint[box]] * 30 << 12) {
                     if (boxWaypoint[box] > 0) {
                        --boxWaypoint[box];
                        boxLegStep[box] = boxLegSteps[box][boxWaypoint[box] + 1];
                     } else {
                        boxLegStep[box] = 1;
                     }
                  } else {
                     boxLegStep[box] = boxLegSteps[box][boxWaypoint[box] + 1];
                  }

                  // The animation restarts at frame 1, because frame 0 is the rest frame.
                  if (spriteAnimCounts[10] > 0 && spriteAnimLengths[10][0] > 1) {
                     boxAnimFrame[box] = 1;
                  }

                  boxAnimTimer[box] = 0;
               }
            }
         }

         queueBoxSprite(box);
      }

   }


	public static final void updateBombs()
	{
		for (int i = 0; i < bombCount; i++)
		{
			// bombTimer is decreased only while the bomb is active, and it keeps going below zero
			// after firing.
			if (bombActive[i] == 1 && bombTimer[i]-- <= 0 && bombZ[i] > -600)
			{
				// The cell under the bomb is cleared only once, because bombSpeed is 0 just on the
				// first falling step and grows by 3 right after.
				if (bombSpeed[i] == 0 && !bombOffMap[i])
				{
					cellGrid[bombZ[i] / 30][(bombX[i] / 30) + (bombY[i] / 30) * mapWidth] = 0;
				}
				// The fall accelerates: speeds 3, 6, 9 drop z by 3, 9 and 18 in total, and the
				// bomb stops once z is -600 or below.
				bombSpeed[i] += 3;
				bombZ[i] -= bombSpeed[i];
			}
			// A sprite is queued only while fewer than 119 are queued and the bomb lies within
			// spriteCullRangeX (280) across and spriteCullRangeY (640) of unit 0.
			if (!paused && spriteCount < 119 && bombZ[i] > -600 && Math.abs(bombX[i] - unitX[0]) <= spriteCullRangeX && Math.abs(bombY[i] - unitY[0]) <= spriteCullRangeY)
			{
				drawWidth[spriteCount] = imageWidths[14][0];
				drawHeight[spriteCount] = imageHeights[14][0];

				// Bombs and coins are projected from exact world units, 25 px across and 15 px
				// down per 30 units, while gate and scale tile sprites divide by 30 first and snap to
				// whole cells. For x = 45, y = 0 this gives 37 here against 25 when snapped.
				drawScreenX[spriteCount] = (short) (25 * (bombX[i] - bombY[i]) / 30 + originScreenX);
				drawScreenY[spriteCount] = (short) (15 * (bombX[i] + bombY[i]) / 30 + originScreenY + layerStackHeight - 30 * bombZ[i] / 30 + 1);

				// Fields set before overlapsView() are kept only when it returns true; otherwise
				// the same slot is overwritten by the next sprite.
				if (overlapsView())
				{
					drawSheetId[spriteCount] = 14;

					drawImageIndex[spriteCount] = 0;
					effectX[spriteCount] = (short) i;
					drawOrder[spriteCount] = spriteCount;
					drawKind[spriteCount] = 7;
					spriteX[spriteCount] = (short) bombX[i];
					spriteY[spriteCount] = (short) bombY[i];
					spriteZ[spriteCount] = (short) (bombZ[i] - 2);
					spriteW[spriteCount] = 30;
					spriteH[spriteCount] = 30;
					spriteSizeZ[spriteCount] = 1 + 1;
					spriteCount++;
				}
			}
		}
	}


	public static final void kickUnit(int unit, int kickAxis, int kickSign, int x, int y, int z)
	{
		actorOffsetX[unit] = 0;
		actorOffsetY[unit] = 0;
		actorVelZ[unit] = 0;

		unitX[unit] = x;
		unitY[unit] = y;
		actorPosZ[unit] = z;

		// Cells are world units divided by 30; Java truncates toward zero, so -15 lands in cell 0,
		// not -1.
		unitCellX[unit] = x / 30;
		unitCellY[unit] = y / 30;
		actorLayer[unit] = z / 30;

		actorBoost[unit] = 30 * 2048;

		gateKickAxis[unit] = kickAxis;
		gateKickSign[unit] = kickSign;

		setSlotMode(unit, 5);

		// Every unit except unit 1 vibrates: 15 for kind 3, 25 otherwise.
		if (unit != 1)
		{
			CGame.vibratePulse(actorShrinkDivisor[unit] == 3 ? 15 : 25);
		}
	}


	public static final void applyGateKicks(int unit)
	{
		// Sides are indexed gate * 4 + dir; side 0 faces -y, 1 faces +x, 2 faces +y and 3 faces
		// -x, matching the neighbour cells checked below.
		for (int gate = 0; gate < gateCount; gate++)
		{
			for (int dir = 0; dir < 4; dir++)
			{
				if ((gateKind[gate] == 1 || gateSideFrame[gate * 4 + dir] > 0) && gateSideInterval[gate * 4 + dir] >= 0 && gateSideCountdown[gate * 4 + dir] <= 0)
				{
					// gateSideFrame equals 2 on a single step of each cycle, so a unit beside an
					// active side is respawned once per cycle.
					if (gateSideFrame[gate * 4 + dir] == 2)
					{
						if (actorPosZ[unit] != gateZ[gate])
						{
							// continue skips only this side, not the gate.
							continue;
						} else if (dir == 0)
						{
							// The unit keeps its cell: kickUnit gets the unit's own position,
							// which zeroes its offsets and vertical speed and sets the direction
							// pair for this side.
							if (unitX[unit] == gateX[gate] && unitY[unit] + 30 == gateY[gate])
							{
								kickUnit(unit, 1, 1, gateX[gate], gateY[gate] - 30, gateZ[gate]);
							}
						} else if (dir == 1)
						{
							if (unitX[unit] - 30 == gateX[gate] && unitY[unit] == gateY[gate])
							{
								kickUnit(unit, 2, 1, gateX[gate] + 30, gateY[gate], gateZ[gate]);
							}
						} else if (dir == 2)
						{
							if (unitX[unit] == gateX[gate] && unitY[unit] - 30 == gateY[gate])
							{
								kickUnit(unit, 1, -1, gateX[gate], gateY[gate] + 30, gateZ[gate]);
							}
						} else if (dir == 3)
						{
							if (unitX[unit] + 30 == gateX[gate] && unitY[unit] == gateY[gate])
							{
								kickUnit(unit, 2, -1, gateX[gate] - 30, gateY[gate], gateZ[gate]);
							}
						}
					}
				}
			}
		}
	}


	public static final int advanceFrames(int gate)
	{
		int maxFrame = 0;
		for (int dir = 0; dir < 4; dir++)
		{
			if ((gateKind[gate] == 1 || gateSideFrame[gate * 4 + dir] > 0) && gateSideInterval[gate * 4 + dir] >= 0 && gateSideCountdown[gate * 4 + dir] <= 0)
			{
				gateSideFrame[gate * 4 + dir]++;
				// At spriteAnimLengths[6][3] a side drops to frame 0 and takes C as its B; with gate
				// kind 1, B counts down each step and the side runs again once B reaches 0 or
				// less, while other kinds stay idle until applyTrigger restarts them.
				if (gateSideFrame[gate * 4 + dir] == spriteAnimLengths[6][3])
				{
					gateSideFrame[gate * 4 + dir] = 0;
					gateSideCountdown[gate * 4 + dir] = gateSideInterval[gate * 4 + dir];
				}
			}
			// Returns 0 when no side has a frame running; the caller uses the result as the frame
			// index for the gate's shared sprites.
			if (gateSideFrame[gate * 4 + dir] > maxFrame)
			{
				maxFrame = gateSideFrame[gate * 4 + dir] + 1;
			}
			if (gateKind[gate] == 1)
			{
				gateSideCountdown[gate * 4 + dir]--;
			}
		}
		return maxFrame;
	}


	public static final void queueGateSprite(int animIndex, int gate)
	{
		// Drawn unless a non-zero cell sits two layers above the gate in its own cell; a layer
		// past layerCount or an index off the map counts as empty.
		if (spriteCount < 119 && ((gateZ[gate] / 30 + 1) + 1 > layerCount || (
				(gateZ[gate] / 30 + 1) + 1 > 0 && (gateZ[gate] / 30 + 1) + 1 <= layerCount &&
				gateX[gate] / 30 + (gateY[gate] / 30) * mapWidth >= 0 &&
				gateX[gate] / 30 + (gateY[gate] / 30) * mapWidth < mapWidth * mapHeight ? cellGrid[(gateZ[gate] / 30 + 1) + 1][(gateX[gate] / 30) + (gateY[gate] / 30) * mapWidth]
				: 0) == 0))
		{
			if (animFrameImages[6][2][animIndex] != -1)
			{
				drawWidth[spriteCount] = imageWidths[6][2];
				drawHeight[spriteCount] = imageHeights[6][2];
				// For gateX = 90 and gateY = 30 this gives (2 + originX) * 25.
				drawScreenX[spriteCount] = (short) (((gateX[gate] - gateY[gate]) / 30 + originX) * 25);
				drawScreenY[spriteCount] = (short) (1 + ((gateX[gate] + gateY[gate]) / 30 + originY) * 15 + layerCount * 30 - (gateZ[gate] / 30) * 30 - 30);
				if (overlapsView())
				{
					drawSheetId[spriteCount] = 6;
					effectX[spriteCount] = (short) gate;
					drawImageIndex[spriteCount] = animFrameImages[6][2][animIndex];
					drawOrder[spriteCount] = spriteCount;
					drawKind[spriteCount] = 1 + 1;
					spriteX[spriteCount] = (short) gateX[gate];
					spriteY[spriteCount] = (short) gateY[gate];
					spriteZ[spriteCount] = (short) gateZ[gate];
					spriteW[spriteCount] = 30;
					spriteH[spriteCount] = 30;
					spriteSizeZ[spriteCount] = 25 + 5;
					spriteCount++;
				}
			}
		}
	}


	public static final void queueGateSideSprites(int animIndex, int gate)
	{
		for (int dir = 0; dir < 4; dir++)
		{
			if (spriteCount < 119)
			{
				// an active side with a frame to show; otherwise the idle edge sprites of sides 1 and 2
				if ((gateKind[gate] == 1 || gateSideFrame[gate * 4 + dir] > 0) && gateSideInterval[gate * 4 + dir] >= 0 && gateSideCountdown[gate * 4 + dir] <= 0
						&& animFrameImages[6][dir + 3][gateSideFrame[gate * 4 + dir]] != -1)
				{
					short frameWidth = 0;
					short frameHeight = 0;

					if (animFrameImages[6][dir + 3][gateSideFrame[gate * 4 + dir]] != -1)
					{
						frameWidth = imageWidths[6][animFrameImages[6][dir + 3][gateSideFrame[gate * 4 + dir]]];
						frameHeight = imageHeights[6][animFrameImages[6][dir + 3][gateSideFrame[gate * 4 + dir]]];
					}

					drawWidth[spriteCount] = frameWidth;
					drawHeight[spriteCount] = frameHeight;

					drawScreenX[spriteCount] = (short) (((gateX[gate] - gateY[gate]) / 30 + originX) * 25 + offsetX[6][dir + 3][gateSideFrame[gate * 4 + dir]]);
					drawScreenY[spriteCount] = (short) (1 + ((gateX[gate] + gateY[gate]) / 30 + originY) * 15 + layerCount * 30 - (gateZ[gate] / 30) * 30 + offsetY[6][dir + 3][gateSideFrame[gate * 4 + dir]] - 30);

					if (overlapsView())
					{
						// The footprint moves one cell toward the side, matching the neighbour
						// cells in applyGateKicks, and is half a cell square.
						int offX = 0;
						int offY = 0;
						if (dir == 0)
						{
							offY = -30;
						} else if (dir == 1)
						{
							offX = 30;
						} else if (dir == 2)
						{
							offY = 30;
						} else
						{
							offX = -30;
						}

						drawSheetId[spriteCount] = 6;
						effectX[spriteCount] = (short) gate;
						drawImageIndex[spriteCount] = animFrameImages[6][dir + 3][gateSideFrame[gate * 4 + dir]];
						drawOrder[spriteCount] = spriteCount;
						drawKind[spriteCount] = 1 + 1;
						spriteX[spriteCount] = (short) (gateX[gate] + offX);
						spriteY[spriteCount] = (short) (gateY[gate] + offY);
						spriteZ[spriteCount] = (short) gateZ[gate];
						spriteW[spriteCount] = 15;
						spriteH[spriteCount] = 15;
						spriteSizeZ[spriteCount] = 15;
						spriteCount++;
					}
				} else if (dir == 1 && (gateZ[gate] / 30 + 1 > layerCount || (
						gateZ[gate] / 30 + 1 > 0 && gateZ[gate] / 30 + 1 <= layerCount &&
						gateX[gate] / 30 + 1 + (gateY[gate] / 30) * mapWidth >= 0 &&
						gateX[gate] / 30 + 1 + (gateY[gate] / 30) * mapWidth < mapWidth * mapHeight ? cellGrid[gateZ[gate] / 30 + 1][(gateX[gate] / 30 + 1) + (gateY[gate] / 30) * mapWidth]
						: 0) == 0))
				{
					// Reached only while side 1 is idle and the layer above in the +x neighbour
					// cell is empty; the footprint is a 1-unit sliver along the cell's +x edge.
					if (animFrameImages[6][1][animIndex] != -1)
					{
						drawWidth[spriteCount] = imageWidths[6][0];
						drawHeight[spriteCount] = imageHeights[6][0];
						drawScreenX[spriteCount] = (short) (((gateX[gate] - gateY[gate]) / 30 + originX) * 25 + 25);
						drawScreenY[spriteCount] = (short) (1 + ((gateX[gate] + gateY[gate]) / 30 + originY) * 15 + layerCount * 30 - (gateZ[gate] / 30) * 30 - 15);
						if (overlapsView())
						{
							drawSheetId[spriteCount] = 6;
							effectX[spriteCount] = (short) gate;
							drawImageIndex[spriteCount] = animFrameImages[6][1][animIndex];
							drawOrder[spriteCount] = spriteCount;
							drawKind[spriteCount] = 1 + 1;
							spriteX[spriteCount] = (short) (gateX[gate] + 30 - 1);
							spriteY[spriteCount] = (short) gateY[gate];
							spriteZ[spriteCount] = (short) gateZ[gate];
							spriteW[spriteCount] = 1;
							spriteH[spriteCount] = 30;
							spriteSizeZ[spriteCount] = 25 + 5;
							spriteCount++;
						}
					}
				} else if (dir == 2 && (gateZ[gate] / 30 + 1 > layerCount || (
						gateZ[gate] / 30 + 1 > 0 && gateZ[gate] / 30 + 1 <= layerCount &&
						gateX[gate] / 30 + (gateY[gate] / 30 + 1) * mapWidth >= 0 &&
						gateX[gate] / 30 + (gateY[gate] / 30 + 1) * mapWidth < mapWidth * mapHeight ? cellGrid[gateZ[gate] / 30 + 1][gateX[gate] / 30 + (gateY[gate] / 30 + 1) * mapWidth]
						: 0) == 0))
				{
					// The same for side 2 with the +y neighbour; the sliver lies along the +y
					// edge.
					if (animFrameImages[6][0][animIndex] != -1)
					{
						drawWidth[spriteCount] = imageWidths[6][1];
						drawHeight[spriteCount] = imageHeights[6][1];
						drawScreenX[spriteCount] = (short) (((gateX[gate] - gateY[gate]) / 30 + originX) * 25);
						drawScreenY[spriteCount] = (short) (1 + ((gateX[gate] + gateY[gate]) / 30 + originY) * 15 + layerCount * 30 - (gateZ[gate] / 30) * 30 - 15);
						if (overlapsView())
						{

							drawSheetId[spriteCount] = 6;
							effectX[spriteCount] = (short) gate;
							drawImageIndex[spriteCount] = animFrameImages[6][0][animIndex];
							drawOrder[spriteCount] = spriteCount;
							drawKind[spriteCount] = 1 + 1;
							spriteX[spriteCount] = (short) gateX[gate];
							spriteY[spriteCount] = (short) (gateY[gate] + 30 - 1);
							spriteZ[spriteCount] = (short) gateZ[gate];
							spriteW[spriteCount] = 30;
							spriteH[spriteCount] = 1;
							spriteSizeZ[spriteCount] = 25 + 5;
							spriteCount++;
						}
					}
				}
			}
		}
	}


	public static final void updateGateSprites()
	{
		for (int i = 0; i < gateCount; i++)
		{
			// Gate frames advance on every call, paused or not and however far away; only queueing
			// is skipped.
			int frames = advanceFrames(i);
			if (!paused && Math.abs(gateX[i] - unitX[0]) <= spriteCullRangeX && Math.abs(gateY[i] - unitY[0]) <= spriteCullRangeY)
			{
				queueGateSprite(frames, i);
				queueGateSideSprites(frames, i);
			}
		}
	}


	public static final void queueCoinSprites()
	{
		// Coins stop animating while paused, unlike gates and scale tiles.
		if (paused)
			return;

		for (int i = 0; i < pickupCount; i++)
		{
			if (pickupActive[i])
			{
				if (spriteCount < 119 && Math.abs(pickupX[i] - unitX[0]) <= spriteCullRangeX && Math.abs(pickupY[i] - unitY[0]) <= spriteCullRangeY)
				{
					short imageIndex = animFrameImages[7][0][pickupAnimFrame[i]];
					drawWidth[spriteCount] = imageWidths[7][imageIndex];
					drawHeight[spriteCount] = imageHeights[7][imageIndex];
					drawScreenX[spriteCount] = (short) (-4 + offsetX[7][0][pickupAnimFrame[i]] + 25 * (pickupX[i] - pickupY[i]) / 30 + originScreenX);
					drawScreenY[spriteCount] = (short) (7 + offsetY[7][0][pickupAnimFrame[i]] + 15 * (pickupX[i] + pickupY[i]) / 30 + originScreenY + layerStackHeight - pickupZ[i] * 30 / 30 - 30);
					if (overlapsView())
					{

						drawSheetId[spriteCount] = 7;
						effectX[spriteCount] = (short) i;
						drawImageIndex[spriteCount] = imageIndex;
						drawOrder[spriteCount] = spriteCount;
						drawKind[spriteCount] = 8;
						spriteX[spriteCount] = (short) pickupX[i];
						spriteY[spriteCount] = (short) pickupY[i];
						spriteZ[spriteCount] = (short) pickupZ[i];
						spriteW[spriteCount] = 20;
						spriteH[spriteCount] = 20;
						spriteSizeZ[spriteCount] = 15 + 5;
						spriteCount++;
					}
				}
			}
			// Inactive and culled effects advance too; spriteAnimLengths[7][0] must be above zero or
			// the modulo throws ArithmeticException.
			pickupAnimFrame[i] = (pickupAnimFrame[i] + 1) % spriteAnimLengths[7][0];
		}
	}


	public static final void queueExitSprite()
	{
		// Culled at twice the usual distance; the sprite covers three cells square centred on the
		// hero cell.
		if (
				Math.abs(exitCellX * 30 - unitX[0]) <= 2 * spriteCullRangeX &&
						Math.abs(exitCellY * 30 - unitY[0]) <= 2 * spriteCullRangeY)
		{
			// exitAnimDelay alternates between 0 and 60, so the frame moves by exitAnimStep every second
			// call; overshooting the frame count restarts at 0 instead of wrapping.
			if (exitAnimDelay >= 60)
			{
				exitAnimFrame += exitAnimStep;
				if (exitAnimFrame >= spriteAnimLengths[8][0])
				{
					exitAnimFrame = 0;
				}
				exitAnimDelay = 0;
			} else
			{
				exitAnimDelay += 60;
			}
			drawWidth[spriteCount] = imageWidths[8][exitAnimFrame];
			drawHeight[spriteCount] = imageHeights[8][exitAnimFrame];
			drawScreenX[spriteCount] = (short) (-50 + (exitCellX - exitCellY + originX) * 25);
			drawScreenY[spriteCount] = (short) (-44 + (exitCellX + exitCellY + originY) * 15 + (layerCount - exitLayer) * 30 + 15);

			if (overlapsView())
			{
				drawSheetId[spriteCount] = 8;
				drawImageIndex[spriteCount] = (short) exitAnimFrame;
				drawOrder[spriteCount] = spriteCount;
				drawKind[spriteCount] = 12;
				spriteX[spriteCount] = (short) ((exitCellX - 1) * 30);
				spriteY[spriteCount] = (short) ((exitCellY - 1) * 30);
				spriteZ[spriteCount] = (short) (exitLayer * 30);
				spriteW[spriteCount] = 30 * 2 + 30;
				spriteH[spriteCount] = 30 * 2 + 30;
				spriteSizeZ[spriteCount] = 1;
				spriteCount++;
			}
		}
	}


	public static final void queueScaleTileSprites()
	{
		for (int i = 0; i < scaleTileCount; i++)
		{
			if (scaleTileVisible[i] != 0)
			{
				if (!paused && spriteCount < 119)
				{
					short imageIndex = animFrameImages[12][0][scaleTileFrame[i]];
					drawWidth[spriteCount] = imageWidths[12][imageIndex];
					drawHeight[spriteCount] = imageHeights[12][imageIndex];

					drawScreenX[spriteCount] = (short) (offsetX[12][0][scaleTileFrame[i]] + (((scaleTileX[i] - scaleTileY[i]) / 30) + originX) * 25);
					// scaleTileZ[i] serves as the height: it is snapped to whole layers here and
					// stored as z below.
					drawScreenY[spriteCount] = (short) (1 + offsetY[12][0][scaleTileFrame[i]] + (((scaleTileX[i] + scaleTileY[i]) / 30) + originY) * 15 + layerCount * 30 - (scaleTileZ[i] / 30) * 30);
					if (overlapsView())
					{

						drawSheetId[spriteCount] = 12;
						effectX[spriteCount] = (short) i;
						drawImageIndex[spriteCount] = imageIndex;
						drawOrder[spriteCount] = spriteCount;
						drawKind[spriteCount] = 11;
						spriteX[spriteCount] = (short) scaleTileX[i];
						spriteY[spriteCount] = (short) scaleTileY[i];
						spriteZ[spriteCount] = (short) scaleTileZ[i];
						spriteW[spriteCount] = 30;
						spriteH[spriteCount] = 30;
						spriteSizeZ[spriteCount] = 1;
						spriteCount++;
					}
				}

				// step the frame forward or backward once its delay has passed
				if (scaleTileFrameTimer[i] >= frameDelay[12][0][scaleTileFrame[i]])
				{
					if (scaleTileGrows[i] == 0)
					{
						scaleTileFrame[i] = (byte) ((scaleTileFrame[i] + 1) % spriteAnimLengths[12][0]);
					} else
					{
						// Adding the count before the modulo keeps the result non-negative: with 4
						// frames, frame 0 steps back to 3.
						scaleTileFrame[i] = (byte) ((scaleTileFrame[i] - 1 + spriteAnimLengths[12][0]) % spriteAnimLengths[12][0]);
					}
					scaleTileFrameTimer[i] = 0;
				}
				// scaleTileFrameTimer restarts at 0 and gains 60 per call, so frames keep stepping while paused
				// or when the sprite list is full.
				scaleTileFrameTimer[i] += 60;
			}
		}
	}


	public static final void activateTrigger(int i)
	{
		// triggerKind picks the trigger kind: 0 a box, 1 a gate, 2 the shared switch;
		// deactivateTrigger mirrors each case.
		if (triggerKind[i] == 0)
		{
			short targetBox = triggerTarget[i];

			if (boxWaypoint[targetBox] < boxWaypointCount[targetBox] - 1)
			{
				boxRunState[targetBox] = 2;
			}

			if (boxDirection[targetBox] == -1)
			{
				boxDirection[targetBox] = 1;
				boxLegsLeft[targetBox] = -1;
			}
		} else if (triggerKind[i] == 1)
		{
			if (triggerValue[i] == 1)
			{
				// A triggerValue of 1 gives kind 1 here and 0 on deactivation; any other value
				// gives the reverse.
				gateKind[triggerTarget[i]] = 1;
			} else
			{
				gateKind[triggerTarget[i]] = 0;
			}
		} else if (triggerKind[i] == 2)
		{
			switchOn = true;
		}
	}


	public static final void deactivateTrigger(int i)
	{
		if (triggerKind[i] == 0)
		{
			short targetBox = triggerTarget[i];

			if (boxWaypoint[targetBox] > 0)
			{
				boxRunState[targetBox] = 2;
			}

			if (boxDirection[targetBox] == 1)
			{
				boxDirection[targetBox] = -1;
				boxLegsLeft[targetBox] = -1;
			}
		} else if (triggerKind[i] == 1)
		{
			if (triggerValue[i] == 1)
			{
				gateKind[triggerTarget[i]] = 0;
			} else
			{
				gateKind[triggerTarget[i]] = 1;
			}
		} else if (triggerKind[i] == 2)
		{
			switchOn = false;
		}
	}


	public static final void applyTrigger(int i, int mode)
	{
		if (triggerKind[i] == 0)
		{
			short target = triggerTarget[i];

			boxRunState[target] = 2;

			if (spriteAnimCounts[10] > 0 && spriteAnimLengths[10][0] > 1)
			{
				boxAnimFrame[target] = 1;
			} else
			{
				boxAnimFrame[target] = 0;
			}
			boxAnimTimer[target] = 0;

			if (triggerValue[i] != 0)
			{
				// A boxLegsLeft of -1 means unset: the first event stores its value, later ones add
				// to it, wrapping within a byte.
				if (boxLegsLeft[triggerTarget[i]] == -1)
				{
					boxLegsLeft[triggerTarget[i]] = (byte) triggerValue[i];
				} else
				{
					boxLegsLeft[triggerTarget[i]] += triggerValue[i];
				}
			} else
			{
				boxLegsLeft[triggerTarget[i]] = -1;
			}

			// When boxDirection was -1 this also resets boxLegsLeft to -1, replacing the value written
			// just above.
			if (boxDirection[target] == -1)
			{
				boxDirection[target] = 1;
				boxLegsLeft[target] = -1;
			}
		} else if (triggerKind[i] == 1)
		{
			// Mode 1 toggles the gate kind; any other mode copies triggerValue into it. acquireSlot
			// passes the slot's switchMode as the mode.
			if (mode == 1)
			{
				if (gateKind[triggerTarget[i]] == 1)
				{
					gateKind[triggerTarget[i]] = 0;
				} else
				{
					gateKind[triggerTarget[i]] = 1;
				}
			} else
			{
				gateKind[triggerTarget[i]] = triggerValue[i];
			}

			for (int k = triggerTarget[i] * 4; k < triggerTarget[i] * 4 + 4; k++)
			{
				// Each side with a non-negative C reloads B from A and restarts at frame 1, so it
				// counts as active for any gate kind while B is 0 or less.
				if (gateSideInterval[k] >= 0)
				{
					gateSideCountdown[k] = gateSideStartDelay[k];
					if (gateSideInterval[k] >= 0)
					{
						gateSideFrame[k] = 1;
					} else
					{
						gateSideFrame[k] = 0;
					}
				}
			}
		} else if (triggerKind[i] == 2)
		{
			switchOn = !switchOn;
		} else if (triggerKind[i] == 3)
		{
			short target = triggerTarget[i];
			if (switchPressed[target])
			{
				if (switchPressLimit[target] == 0 || switchPressCount[target] < switchPressLimit[target])
				{
					switchPressed[target] = false;
				}
			}
		}
	}


	public static final void releaseGroup(int unit, int slot)
	{
		// Leaving a slot whose switchMode is non-zero keeps its group's triggers as they are.
		if (switchMode[slot] == 0)
		{
			int group;
			if (switchGroupLeader[slot] == -1)
			{
				group = slot;
			} else
			{
				group = switchGroupLeader[slot];
			}

			for (int j = 0; j < switchTriggerCount[group]; j++)
			{
				deactivateTrigger(switchTriggerIds[group][j]);
			}
		}
	}


	public static final boolean acquireSlot(int unit)
	{
		short previous = actorLinkedIndex[unit];
		actorLinkedIndex[unit] = -1;

		// look for a free slot on the unit's cell; none found releases the previous one
		short slot = 0;
		while (true)
		{
			if (slot >= switchCount)
			{
				actorLinkedIndex[unit] = -1;
				if (previous != -1)
				{
					releaseGroup(unit, previous);
				}
				return false;
			}
			// The mode-2 test does not depend on slot, so in that state no slot matches and the
			// previous slot is released.
			if (!(actorMode[unit] == 2 && (actorStepFrac[unit] >> 12) > 1) &&
					!switchPressed[slot] &&
					unitCellX[unit] == switchX[slot] / 30 &&
					unitCellY[unit] == switchY[slot] / 30 &&
					actorPosZ[unit] == switchZ[slot] &&
					(unit != 1 || switchMode[slot] == 0))
			{
				break;
			}
			slot++;
		}

		switchPressed[slot] = true;
		// switchPressCount rises with every acquisition; applyTrigger with kind 3 frees the slot only
		// while switchPressCount is below switchPressLimit, or when switchPressLimit is 0.
		switchPressCount[slot]++;
		actorLinkedIndex[unit] = slot;

		short leader;
		// switchGroupLeader of -1 marks a slot that leads its own group; otherwise it holds the
		// leader's index. releaseGroup uses the same rule.
		if (switchGroupLeader[slot] == -1)
		{
			leader = slot;
		} else
		{
			leader = switchGroupLeader[slot];
		}

		// the group fires once enough of its slots are occupied
		int need = switchOthersNeeded[leader] + 1;
		int groupReady = 0;
		if (need > 0)
		{
			int count = 0;
			for (int j = 0; j < switchCount; j++)
			{
				if (j == leader || switchGroupLeader[j] == leader)
				{
					if (switchPressed[j])
					{
						count++;
					} else if (j < slot && switchGroupOrdered[leader] == 1)
					{
						for (int k = 0; k < switchCount; k++)
						{
							if (k == leader || switchGroupLeader[k] == leader)
							{
								switchPressed[k] = false;
							}
						}
						break;
					}
				}
				if (count == need)
				{
					groupReady = 1;
					break;
				}
			}
		} else
		{
			groupReady = 1;
		}

		if (groupReady != 0)
		{
			for (int j = 0; j < switchTriggerCount[leader]; j++)
			{
				// Re-entering the slot the unit already held does not fire the group again.
				if (previous != actorLinkedIndex[unit])
				{
					applyTrigger(switchTriggerIds[leader][j], switchMode[slot]);
				}
			}
		}

		if (previous != -1 && slot != previous)
		{
			releaseGroup(unit, previous);
		}

		if (switchMode[slot] != 2)
		{
			// Only slots with switchMode 2 stay occupied after this call; any other slot is freed
			// at once, so the member count above sees other slots as occupied only when they hold
			// flag 2.
			switchPressed[slot] = false;
		}
		return true;
	}


    /**
     * Finds the first NPC whose cell and layer match the slot's. Pixel positions divide by 30 to
     * give cells. Its index is kept in activeReplayCell and its recording starts playing.
     */
    public static final void selectNpcAt(int slot) {
        for (short j = 0; j < replayCellCount; j++) {
            if (unitCellX[slot] == replayCellX[j] / 30 && unitCellY[slot] == replayCellY[j] / 30 && actorPosZ[slot] == replayCellZ[j]) {
                activeReplayCell = j;
                startReplay(replayCellRecording[j], replayCellSyncBox[j]);
                return;
            }
        }
    }


    /**
     * Queues one 20x20 sprite per visible switch into the shared draw arrays at index spriteCount.
     */
    public static final void queueSwitchSprites() {
        for (int i = 0; i < switchCount; i++) {
            // Placement 1 follows its linked box, so its position is re-read from that box every
            // frame.
            if (switchPlacement[i] == 1) {
                switchX[i] = (int)(boxPosX[switchBoxIndex[i]]);
                switchY[i] = (int)(boxPosY[switchBoxIndex[i]]);
                switchZ[i] = (int)(boxPosZ[switchBoxIndex[i]]);
            }
            // && binds tighter than ||, so the random and frame-counter checks only gate type 2.
            // Paused, a full queue (119 entries) or a distance from slot 0 beyond
            // spriteCullRangeX/spriteCullRangeY skips every type.
            if (switchVisibility[i] == 0 || switchVisibility[i] == 2 && CGame.randomInt(100) >= 20 && frameCounter % (Math.max(i, 1) * 50) != 0 && frameCounter % (Math.max(i, 1) * 50) != 1 && frameCounter % (Math.max(i, 1) * 50) != 2 || paused || spriteCount >= 119 || Math.abs(switchX[i] - unitX[0]) > spriteCullRangeX || Math.abs(switchY[i] - unitY[0]) > spriteCullRangeY) {
                continue;
            }
            int sheetOffset = 0;
            int screenOffsetY = 34;
            if (switchPressed[i]) {
                sheetOffset = 1;
                screenOffsetY = 37;
            }
            // Pressed switches use sprite set 16 and a 37 px vertical offset; the others use set
            // 15 and 34 px.
            drawWidth[spriteCount] = imageWidths[15 + sheetOffset][0];
            drawHeight[spriteCount] = imageHeights[15 + sheetOffset][0];
            // Isometric projection with 30 px cells. Screen x moves 25 px per cell of (x - y);
            // screen y moves 15 px per cell of (x + y), is lifted by z, and is shifted down by
            // layerCount * 30. For x=60, y=30, originX=0: 11 + 30*25/30 = 36.
            drawScreenX[spriteCount] = (short)(11 + (switchX[i] - switchY[i] + originX * 30) * 25 / 30);
            drawScreenY[spriteCount] = (short)(screenOffsetY + (switchX[i] + switchY[i] + originY * 30) * 15 / 30 + layerCount * 30 - switchZ[i] * 30 / 30 - 30);
            // An off-view entry is skipped without advancing spriteCount, so the next sprite
            // overwrites it.
            if (!overlapsView()) {
                continue;
            }
            drawSheetId[spriteCount] = (short)(15 + sheetOffset);
            effectX[spriteCount] = (short)(i);
            drawImageIndex[spriteCount] = 0;
            // Each entry stores its own queue index.
            drawOrder[spriteCount] = spriteCount;
            drawKind[spriteCount] = 10;
            spriteX[spriteCount] = (short)(switchX[i]);
            spriteY[spriteCount] = (short)(switchY[i]);
            spriteZ[spriteCount] = (short)(switchZ[i]);
            spriteW[spriteCount] = 20;
            spriteH[spriteCount] = 20;
            spriteSizeZ[spriteCount] = (short)(switchPressed[i] ? 1 : 20);
            spriteCount++;
        }
    }


    /**
     * Stops the selected NPC's recording once slot 0's step value goes above 3 whole units.
     * actorStepFrac is fixed point with 12 fraction bits, so 4096 is 1. The recording restarts
     * when the value drops back and the cooldown has expired.
     */
    public static final void updateSelectedNpc() {
        // -1 means no NPC is selected; initSlot resets it for slot 0.
        if (activeReplayCell == -1) {
            return;
        }
        if ((actorStepFrac[0] >> 12) > 3) {
            if (replayPlaying) {
                stopReplay();
            }
        } else if (!replayPlaying && cooldownTimer == 0) {
            startReplay(replayCellRecording[activeReplayCell], replayCellSyncBox[activeReplayCell]);
        }
    }


    /**
     * Drives the triggers of the slot's linked switch. They stay active while the slot stands on
     * that switch's cell and layer and barely moves. They are released when the slot leaves the
     * cell or moves fast.
     */
    public static final void updateSwitchTriggers(int i) {
        // Nothing happens when the slot has no link or the linked cell has a nonzero flag.
        if (actorLinkedIndex[i] == -1 || switchMode[(int) actorLinkedIndex[i]] != 0) {
            return;
        }
        short linkGroup;
        // When a switch has a group leader, that group's trigger list is used instead of its own.
        if (switchGroupLeader[(int) actorLinkedIndex[i]] == -1) {
            linkGroup = actorLinkedIndex[i];
        } else {
            linkGroup = switchGroupLeader[(int) actorLinkedIndex[i]];
        }
        // 1 activates the linked triggers, 2 deactivates them
        int command = 0;
        if (unitCellX[i] == switchX[(int) actorLinkedIndex[i]] / 30 && unitCellY[i] == switchY[(int) actorLinkedIndex[i]] / 30 && actorPosZ[i] == switchZ[(int) actorLinkedIndex[i]]) {
            // On the cell, modes 0 and 1 at a step value of 1 or less activate. Modes 0 to 2 above
            // 3 deactivate. Values in between send no command, so the triggers keep their last
            // state.
            if (actorMode[i] != 1 && actorMode[i] != 0 || actorStepFrac[i] >> 12 > 1) {
                if ((actorMode[i] == 2 || actorMode[i] == 1 || actorMode[i] == 0) && actorStepFrac[i] >> 12 > 3) {
                    command = 2;
                }
            } else {
                command = 1;
            }
        } else {
            command = 2;
        }
        for (int j = 0; j < switchTriggerCount[linkGroup]; j++) {
            if (command == 1) {
                activateTrigger(switchTriggerIds[linkGroup][j]);
            } else if (command == 2) {
                deactivateTrigger(switchTriggerIds[linkGroup][j]);
            }
        }
    }


    /**
     * Queues one 20x20 sprite per NPC, using sprite set 22. It follows the same projection and
     * view test as the switch sprites.
     */
    public static final void queueNpcSprites() {
        for (int npc = 0; npc < replayCellCount; npc++) {
            // Paused, or 119 sprites already queued this frame.
            if (paused || spriteCount >= 119) {
                continue;
            }
            drawWidth[spriteCount] = imageWidths[22][0];
            drawHeight[spriteCount] = imageHeights[22][0];
            drawScreenX[spriteCount] = (short)(16 + (replayCellX[npc] - replayCellY[npc] + originX * 30) * 25 / 30);
            drawScreenY[spriteCount] = (short)(38 + (replayCellX[npc] + replayCellY[npc] + originY * 30) * 15 / 30 + layerCount * 30 - replayCellZ[npc] * 30 / 30 - 30);
            if (!overlapsView()) {
                continue;
            }
            // The frame index cycles over spriteAnimLengths[22][0] + 2 steps of two ticks each, and the
            // two negative values clamp to 0. That holds the first frame longer: for 4 frames the
            // sequence is 0,0,0,1,2,3.
            int frame = frameCounter / 2 % (spriteAnimLengths[22][0] + 2) - 2;
            if (frame < 0) {
                frame = 0;
            }
            drawSheetId[spriteCount] = 22;
            effectX[spriteCount] = (short)(npc);
            drawImageIndex[spriteCount] = (short)(frame);
            drawOrder[spriteCount] = spriteCount;
            drawKind[spriteCount] = 13;
            spriteX[spriteCount] = (short)(replayCellX[npc]);
            spriteY[spriteCount] = (short)(replayCellY[npc]);
            spriteZ[spriteCount] = (short)(replayCellZ[npc]);
            spriteW[spriteCount] = 20;
            spriteH[spriteCount] = 20;
            spriteSizeZ[spriteCount] = 20;
            spriteCount++;
        }
    }


    /**
     * Plays back a recorded key sequence into slot 1, one step per frame at most. replayStartDelay
     * must count down first. While nothing plays, the cooldown that keeps slot 1 active counts
     * down instead.
     */
    public static final void updateReplay() {
        if (replayPlaying) {
            if (replayStartDelay != 0) {
                replayStartDelay--;
                return;
            }
            if (replayWaitIndex == -1) {
                // each recorded step is three shorts: frame, key action, key state
                if (replayStepIndex <= replayLength &&
                    activeReplay[replayStepIndex * 3] == replayFrame) {
                    // activeSlot is 1 only for the duration of the replayed input and is restored
                    // to 0 immediately after.
                    activeSlot = 1;
                    int replayKey = replayKeyCode(activeReplay[replayStepIndex * 3 + 1]);
                    processKey(replayKey, activeReplay[replayStepIndex * 3 + 2]);
                    activeSlot = 0;
                    replayStepIndex++;
                }
                replayFrame++;
                // Playback ends at replayEndFrame frames even if recorded steps remain.
                if (replayFrame >= replayEndFrame) {
                    stopReplay();
                    return;
                }
            } else if (replayWaitIndex != -1 && boxLegStep[replayWaitIndex] == 1 && boxWaypoint[replayWaitIndex] == 0 && boxWaitTimer[replayWaitIndex] == boxWaitTimes[replayWaitIndex][0]) {
                replayWaitIndex = -1;
                return;
            }
        } else if (cooldownTimer > 0) {
            cooldownTimer--;
        }
    }


    /**
     * Updates slot 1 before slot 0. Slot 1 only runs while a recording plays or its cooldown has
     * not expired.
     */
    public static final void updateSlots() {
        for (int i = 1; i >= 0; i--) {
            if (i == 1 && !replayPlaying && cooldownTimer == 0) {
                continue;
            }
            // Order matters: move, rebuild the box corners, then bounds, obstacle collision
            // and finally triggers, each step reading the previous one's result. Fixed slots skip
            // all of it but still get updateUnit.
            if (!entityFixed[i]) {
                applyGateKicks(i);
                setBoxCorners(i, 0);
                computeUnitBounds(i);
                collidePlayerWithObstacles(i);
                updateSwitchTriggers(i);
            }
            updateUnit(i);
        }
    }


    public static final void updateGame() {
        // currentScene 3 is in-game play; every other value goes to the scene handler.
        if (CGame.currentScene == 3) {
            if (timedMode) {
                if (deltaTime > 0L) {
                    timeLimit -= deltaTime;
                } else {
                    timeLimit -= 100L;
                }
                // When the time runs out, the game switches to scene 12 before anything else
                // updates this frame.
                if (timeLimit <= 0L) {
                    changeScene(12);
                    return;
                }
            }
            // The flag is cleared after switching, so scene 6 is entered only once per finish.
            if (pauseAfterLoading) {
                changeScene(6);
                pauseAfterLoading = false;
                return;
            }
            idleTicks++;
            // idleTicks counts consecutive ticks with slot 0 fully still; any motion restarts it.
            if (actorVelocity[0] != 0 || actorOffsetX[0] != 0 || actorOffsetY[0] != 0 || actorVelZ[0] != 0) {
                idleTicks = 0;
            }
            // The flag is set the first tick slot 0's layer drops below zero, so cameraX grows by
            // one per fall, not per tick.
            if (!playerFellOff && actorLayer[0] < 0) {
                playerFellOff = true;
                cameraX++;
            } else if (actorLayer[0] >= 0) {
                playerFellOff = false;
            }
            // After falling past z -600 the state is restored and the rest of this frame is
            // skipped.
            if (playerFellOff && actorPosZ[0] < -600) {
                restoreCheckpoint();
                return;
            }
            updateReplay();
            currentTime++;
            // The sprite queue is rebuilt from empty every frame, and the order of the queue calls
            // below is the order of the entries.
            spriteCount = 0;
            updateGateSprites();
            updateBoxes();
            updateBombs();
            queueSwitchSprites();
            queueNpcSprites();
            queueCoinSprites();
            queueScaleTileSprites();
            queueExitSprite();
            updateSelectedNpc();
            updateSlots();
            redrawMap(false);
            updateCamera();
            return;
        }
        updateState();
    }


    /**
     * Per-scene tick. Most scenes grow openingStep up to a cap and count closingStep down.
     * closingStep -1 means no pending switch. A value n fires changeScene(nextState) on the
     * (n+1)th tick and then rests at -1.
     */
    public static final void updateState() {
        switch (CGame.currentScene) {
            case 2:
                if (openingStep < 8) {
                    // When the pending state is 0, 18, 19, 13 or 6, openingStep only advances once
                    // mainMenuIntroTick reaches spriteAnimLengths[13][0] + 5. Other pending states advance at
                    // once.
                    if (CGame.previousScene != 0 && CGame.previousScene != 18 && CGame.previousScene != 19 && CGame.previousScene != 13 && CGame.previousScene != 6
                            || mainMenuIntroTick < spriteAnimLengths[13][0] + 5) {
                        if (CGame.previousScene != 0 && CGame.previousScene != 18 && CGame.previousScene != 19 && CGame.previousScene != 13 && CGame.previousScene != 6) {
                            openingStep++;
                        }
                    } else {
                        openingStep++;
                    }
                }
                mainMenuIntroTick++;
                if (closingStep >= 0 && closingStep-- == 0) {
                    changeScene(nextState);
                }
                break;

            case 4:
                if (openingStep < 8) {
                    openingStep++;
                }
                if (closingStep >= 0 && closingStep-- == 0) {
                    changeScene(nextState);
                }
                break;

            case 5:
                updateLevelGrid();
                return;

            case 6:
                if (openingStep < 5) {
                    openingStep++;
                }
                // This scene returns straight to play by setting currentScene 3, without calling
                // changeScene.
                if (closingStep > 0) {
                    closingStep--;
                    if (closingStep == 0) {
                        CGame.currentScene = 3;
                    }
                }
                break;

            case 7:
                if (openingStep < 8) {
                    openingStep++;
                }
                if (closingStep >= 0 && closingStep-- == 0) {
                    changeScene(nextState);
                }
                break;

            case 8:
                if (openingStep < 8) {
                    openingStep++;
                }
                if (closingStep >= 0 && closingStep-- == 0) {
                    changeScene(nextState);
                }
                break;

            case 9:
                if (animStep < 137) {
                    animStep += animSpeed;
                }
                if (closingStep > 0) {
                    closingStep--;
                    if (closingStep == 0) {
                        changeScene(nextState);
                    }
                }
                break;

            case 10:
                if (openingStep < 8) {
                    openingStep++;
                } else if (selectedIndex == 0) {
                    helpDemoTick++;
                }
                if (closingStep >= 0 && closingStep-- == 0) {
                    changeScene(nextState);
                }
                break;

            case 11:
                if (openingStep < 8) {
                    openingStep++;
                }
                if (closingStep >= 0 && closingStep-- == 0) {
                    changeScene(nextState);
                }
                updateRecordsScroll();
                cardFlipTick++;
                break;

            case 12:
                if (openingStep < 5) {
                    openingStep++;
                    return;
                }
                if (creditsRolling) {
                    if (creditsRollDone) {
                        // Fixed point with 12 fraction bits: cameraPosY drops by 3 * creditsRollSpeed / 4096
                        // per tick.
                        cameraPosY -= (creditsRollSpeed * 3) >> 12;
                    } else {
                        creditsRollOffset += creditsRollSpeed;
                        cameraPosY -= (creditsRollSpeed * 3) >> 12;
                    }
                }
                break;

            case 13:
                if (openingStep < 8) {
                    openingStep++;
                }
                if (closingStep >= 0 && closingStep-- == 0) {
                    changeScene(nextState);
                }
                break;

            case 17:
                openingStep++;
                // Loading happens once, only while no countdown is set and after 18 ticks of
                // animation. The 8-tick countdown that follows then switches to play and runs the
                // first game tick at once.
                if (closingStep == -1 && openingStep > 17) {
                    loadStage(levelNumber, true);
                    CGame.gcSleep(100);
                    closingStep = 8;
                    break;
                }
                if (closingStep > 0) {
                    closingStep--;
                    if (closingStep == 0) {
                        changeScene(3);
                        updateGame();
                        break;
                    }
                }
                break;

            case 18:
                if (openingStep < 8) {
                    openingStep++;
                }
                if (closingStep >= 0 && closingStep-- == 0) {
                    changeScene(nextState);
                }
                break;

            case 19:
            case 23:
            case 24:
                if (openingStep < 8) {
                    openingStep++;
                }
                if (closingStep >= 0 && closingStep-- == 0) {
                    changeScene(nextState);
                }
                break;

            case 20:
                if (openingStep < 8) {
                    openingStep++;
                }
                if (closingStep >= 0 && closingStep-- == 0) {
                    changeScene(nextState);
                }
                break;

            case 21:
                return;

            case 22:
                return;

            case 28:
                if (openingStep < 8) {
                    openingStep++;
                }
                if (closingStep >= 0 && closingStep-- == 0) {
                    changeScene(nextState);
                }
                break;

            default:
                break;
        }
    }


    /**
     * Level grid input, handled only while menuKeyHeld. The first press acts at once, then key
     * repeat waits out keyRepeatTimer. The scroll easing, highlight and countdown run every tick.
     */
    public static final void updateLevelGrid() {
        if (menuKeyHeld) {
            if (keyRepeatCount != 0 && keyRepeatTimer != 0) {
                keyRepeatTimer--;
            } else {
                int oldSelectedIndex = selectedIndex;
                int unlockedLevels = unlockedCount;

                // When all but the last entry are unlocked and the point total is below the timing
                // total, the last three entries stay unselectable.
                if (unlockedLevels == levelNames.length - 1) {
                    if (totalCollectedCoins() < totalRequiredCoins()) {
                        unlockedLevels -= 3;
                    }
                }

                // the extra last item sits after all level entries
                int totalItems = levelNames.length + 1;

                switch (menuKeyAction) {
                    case 2: // LEFT
                        // Wraps around and skips locked entries. The loop always ends because the
                        // extra last item is never skipped.
                        do {
                            selectedIndex = (selectedIndex - 1 + totalItems) % totalItems;
                        } while (
                            selectedIndex != totalItems - 1
                            && selectedIndex > unlockedLevels
                        );
                        break;

                    case 5: // RIGHT
                        do {
                            selectedIndex = (selectedIndex + 1) % totalItems;
                        } while (
                            selectedIndex != totalItems - 1
                            && selectedIndex > unlockedLevels
                        );
                        break;

                    case 1: // UP
                        // Up moves one row of five. From the first row it goes to entry 0, from
                        // entry 0 to the extra item, and from the extra item to the last entry,
                        // then back to the highest unlocked one.
                        if (selectedIndex == totalItems - 1) {
                            selectedIndex = levelNames.length - 1;
                        } else if (selectedIndex == 0) {
                            selectedIndex = totalItems - 1;
                        } else if (selectedIndex < 5) {
                            selectedIndex = 0;
                        } else {
                            selectedIndex -= 5;
                        }

                        if (selectedIndex < 0) {
                            selectedIndex = totalItems - 1;
                        }

                        while (
                            selectedIndex != totalItems - 1
                            && selectedIndex > unlockedLevels
                        ) {
                            selectedIndex--;
                        }
                        break;

                    case 6: // DOWN
                        // Down moves one row while a full row stays unlocked, otherwise to the
                        // highest unlocked entry. From there it goes to the extra item, and from
                        // the extra item to entry 0.
                        if (selectedIndex < unlockedLevels - 5) {
                            selectedIndex += 5;
                        } else if (selectedIndex < unlockedLevels) {
                            selectedIndex = unlockedLevels;
                        } else if (selectedIndex == totalItems - 1) {
                            selectedIndex = 0;
                        } else if (selectedIndex == unlockedLevels) {
                            selectedIndex = totalItems - 1;
                        }
                        break;

                    default:
                        break;
                }

                if (selectedIndex != oldSelectedIndex) {
                    // Restarts the highlight animation, which counts up to 7.
                    highlightOffset = -3;

                    if (oldSelectedIndex >= 0 && oldSelectedIndex < levelNames.length) {
                        // The entry left behind gets a 15-tick fade and a color mixed from the
                        // cycling palette.
                        levelCellFade[oldSelectedIndex] = 15;
                        levelCellFadeColors[oldSelectedIndex] = blendColor(
                            palette[frameCounter % palette.length],
                            0xffffff,
                            30
                        );
                    }

                    // five entries per row; keep the selected row in view
                    int nextPage = selectedIndex / 5;
                    // Offsets are whole rows of 31 px. For 30 entries there are 6 pages, and
                    // jumping to page 5 gives 31 * 2 = 62.
                    int totalPages = (levelNames.length + 5 - 1) / 5;
                    int groupHeight = 93 / 3;
                    int newOffset = 0;

                    if (
                        selectedIndex != totalItems - 1
                        && nextPage != levelMenuRow
                    ) {
                        if (nextPage == 0) {
                            newOffset = 0;
                        } else if (nextPage == totalPages - 1) {
                            newOffset = groupHeight * (nextPage - 3);
                        } else if (nextPage < levelMenuRow) {
                            if (nextPage < totalPages - 2) {
                                newOffset = groupHeight * (nextPage - 1);
                            } else {
                                newOffset = groupHeight * (nextPage - 2);
                            }
                        } else if (nextPage > levelMenuRow) {
                            if (nextPage > 2) {
                                newOffset = groupHeight * (nextPage - 2);
                            } else {
                                newOffset = groupHeight * (nextPage - 1);
                            }
                        }

                        levelMenuRow = nextPage;
                        levelMenuTargetOffset = newOffset;
                    }
                }

                keyRepeatCount++;
                if (keyRepeatTimer == 0) {
                    keyRepeatTimer = 1;
                }
            }
        }

        int scrollFactor = 4;
        int groupHeight = 93 / 3;

        // The list eases toward the target at 7 px per tick, or 31 px while more than one row
        // away, and never overshoots.
        if (Math.abs(currentOffsetY - levelMenuTargetOffset) > groupHeight) {
            scrollFactor = 1;
        }

        if (currentOffsetY < levelMenuTargetOffset) {
            currentOffsetY += groupHeight / scrollFactor;
            if (currentOffsetY > levelMenuTargetOffset) {
                currentOffsetY = levelMenuTargetOffset;
            }
        } else if (currentOffsetY > levelMenuTargetOffset) {
            currentOffsetY -= groupHeight / scrollFactor;
            if (currentOffsetY < levelMenuTargetOffset) {
                currentOffsetY = levelMenuTargetOffset;
            }
        }

        if (openingStep < 8) {
            openingStep++;
        }

        for (int j = 0; j < levelNames.length; j++) {
            if (levelCellFade[j] > 0) {
                levelCellFade[j]--;
            }
        }

        if (highlightOffset < 7) {
            highlightOffset++;
        }

        if (closingStep >= 0 && closingStep-- == 0) {
            changeScene(nextState);
        }
    }


    /**
     * Scrolls a four-column list in 67 px rows. maxScroll for 20 names is 67 * ((2 + 20 + 3) / 4 -
     * 3) = 201.
     */
    public static final void updateRecordsScroll() {
        int maxScroll = 67 * ((2 + levelNames.length + 4 - 1) / 4 - 3);
        if (menuKeyHeld) {
            if (keyRepeatCount != 0 && keyRepeatTimer != 0) {
                keyRepeatTimer--;
            } else {
                switch (menuKeyAction) {
                    case 1: // UP
                        // A new target is accepted only once the previous one has been reached,
                        // and it never goes below 0 or above maxScroll.
                        if (scrollY == scrollTargetY && scrollTargetY - 67 >= 0) {
                            scrollTargetY -= 67;
                        }
                        break;

                    case 6: // DOWN
                        if (scrollY == scrollTargetY && scrollTargetY + 67 <= maxScroll) {
                            scrollTargetY += 67;
                        }
                        break;

                    default:
                        break;
                }
                keyRepeatCount++;
                if (keyRepeatTimer == 0) {
                    keyRepeatTimer = 1;
                }
            }
        }
        // scroll faster while the key is held
        int step;
        // Held keys speed the scroll from 8 to 12 px after four repeats, and to 16 px after seven.
        if (keyRepeatCount > 7) {
            step = 16;
        } else if (keyRepeatCount > 4) {
            step = 12;
        } else {
            step = 8;
        }
        if (scrollY < scrollTargetY) {
            scrollY += step;
            if (scrollY > scrollTargetY) {
                scrollY = scrollTargetY;
                return;
            }
        } else if (scrollY > scrollTargetY) {
            scrollY -= step;
            if (scrollY < scrollTargetY) {
                scrollY = scrollTargetY;
            }
        }
    }


    public static final void handleMenuSelection() {
        // item positions depend on whether a saved level exists
        int next = 0;
        int newGameItem;
        int continueItem;
        int levelSelectItem;
        // With progress saved, the items are continue 0, level select 1, list 2 and return 3, and
        // new game matches no index. Without it they are new game 0, list 1 and return 2.
        if (unlockedCount > 0) {
            newGameItem = -1;
            next++;
            continueItem = 0;
            next++;
            levelSelectItem = 1;
        } else {
            continueItem = -1;
            levelSelectItem = -1;
            next++;
            newGameItem = 0;
        }
        int listItem = next++;
        int returnItem = next;
        if (selectedIndex == continueItem) {
            // Continue starts the level stored in continueLevel; new game starts the level after the
            // unlocked count.
            levelNumber = continueLevel;
            startTransition(17);
            return;
        }
        if (selectedIndex == levelSelectItem) {
            startTransition(5);
            return;
        }
        if (selectedIndex == listItem) {
            startTransition(11);
            return;
        }
        if (selectedIndex == returnItem) {
            startTransition(2);
            return;
        }
        if (selectedIndex == newGameItem) {
            levelNumber = unlockedCount + 1;
            startTransition(17);
        }
    }


    /**
     * Every per-slot array holds two entries, slot 0 and slot 1. corners holds two arrays of 24
     * ints per slot.
     */
    public static final void allocateSlots() {
        unitCellX = new int[2];
        unitCellY = new int[2];
        actorLayer = new int[2];
        unitX = new int[2];
        unitY = new int[2];
        actorPosZ = new int[2];
        actorPrevLayer = new int[2];
        actorOffsetX = new int[2];
        actorOffsetY = new int[2];
        actorVelZ = new int[2];
        actorSize = new int[2];
        actorShrinkScale = new int[2];
        actorShrinkDivisor = new int[2];
        actorBlocked = new boolean[2];
        entityFixed = new boolean[2];
        actorBoxIndex = new int[2];
        slotIdleTicks = new int[2];
        corners = new int[2][][];
        for (int i = 0; i < corners.length; i++) {
            corners[i] = new int[2][];
            for (int j = 0; j < 2; j++) {
                corners[i][j] = new int[24];
            }
        }
        actorLocked = new boolean[2];
        actorGrounded = new boolean[2];
        actorStepOffMap = new boolean[2];
        actorFlying = new boolean[2];
        actorCanMove = new boolean[2];
        actorCanTurn = new boolean[2];
        actorCanJump = new boolean[2];
        actorCanStop = new boolean[2];
        actorCanBoost = new boolean[2];
        actorBlockedByBox = new boolean[2];
        actorTurnLocked = new boolean[2];
        actorJumpLocked = new boolean[2];
        outOfBoundsX = new boolean[2];
        outOfBoundsY = new boolean[2];
        actorLinkedIndex = new short[2];
        slotCollected = new boolean[2];
        actorStepFrac = new int[2];
        actorVelocity = new int[2];
        heldMoveStrength = new int[2];
        fullMoveStrength = new int[2];
        actorBoost = new int[2];
        gateKickAxis = new int[2];
        gateKickSign = new int[2];
        actorTimer = new int[2];
        actorAge = new int[2];
        heldMoveAxis = new int[2];
        heldMoveSign = new int[2];
        stepAxis = new int[2];
        stepSign = new int[2];
        actorMode = new int[2];
        actorPrevMode = new int[2];
        actorFallStartZ = new int[2];
        actorKind = new short[2];
        prevActorKind = new short[2];
        actorAnimFrame = new short[2];
        actorSpriteOffsetX = new int[2];
        actorSpriteOffsetY = new int[2];
        for (int l = 0; l < 2; l++) {
            actorKind[l] = 0;
            actorAnimFrame[l] = 0;
        }
    }


    public static final void setSlotMode(int slot, int mode) {
        // A nonzero mode is remembered in actorPrevMode before it is overwritten; mode 0 is never
        // remembered.
        if (actorMode[slot] != 0) {
            actorPrevMode[slot] = actorMode[slot];
        }
        actorMode[slot] = mode;
    }


    /**
     * Places a slot on a cell and resets its motion. Positions are cell * 30 px, and the layer *
     * 30 gives z. Only slot 0 moves the camera, stops playback and resets level state.
     */
    public static final void initSlot(int slot, int cellX, int cellY, int layer) {
        stateCounter = 0;
        setActorAnim(slot, 0);
        setSlotOffsets(slot, 0, 0);
        if (slot != 1) {
            cameraPosX = 0;
            cameraPosY = 0;
        }
        actorOffsetX[slot] = 0;
        actorOffsetY[slot] = 0;
        actorVelZ[slot] = 0;
        actorPrevLayer[slot] = 0;
        actorPrevMode[slot] = 3;
        actorMode[slot] = 3;
        // Fixed point with 12 fraction bits: speed 4096 is 1.0, the max value 4505 is about 1.1,
        // and gravity 2457 is about 0.6.
        actorShrinkScale[slot] = 4096;
        actorSize[slot] = 30;
        actorShrinkDivisor[slot] = 1;
        unitCellX[slot] = cellX;
        unitCellY[slot] = cellY;
        actorPrevLayer[slot] = layer;
        actorLayer[slot] = layer;
        unitX[slot] = unitCellX[slot] * 30;
        unitY[slot] = unitCellY[slot] * 30;
        actorPosZ[slot] = actorLayer[slot] * 30;
        actorBlocked[slot] = false;
        entityFixed[slot] = false;
        if (slot != 1) {
            setCameraTarget(unitCellX[slot], unitCellY[slot], actorLayer[slot], false);
        }
        fullMoveStrength[slot] = 4096 + 409;
        heldMoveStrength[slot] = 0;
        gravity = 2457;
        actorBoost[slot] = 0;
        slotCollected[slot] = false;
        heldMoveAxis[slot] = 0;
        stepAxis[slot] = 0;
        heldMoveSign[slot] = 0;
        stepSign[slot] = 0;
        actorVelocity[slot] = 0;
        actorStepFrac[slot] = 0;
        actorTimer[slot] = 10 * 2 + 2;
        actorAge[slot] = 0;
        // -1 marks no box and no linked switch; updateSwitchTriggers returns early on -1.
        actorBoxIndex[slot] = -1;
        actorLinkedIndex[slot] = -1;
        slotIdleTicks[slot] = 0;
        idleTicks = 0;
        if (slot != 1) {
            if (replayPlaying) {
                stopReplay();
            }
            activeReplayCell = -1;
            fadeFrames = -1;
            alertLevel = 0;
            comboActive = false;
            levelExitReached = false;
            playerFellOff = false;
            exitFastForward = false;
            levelExitTimer = 0;
            initParticles();
            initPlatforms();
        }
    }

    /**
     * Fills the 100 particle slots. Each gets a random position offset by about
     * a fifth of the camera position, a random phase and a random kind:
     *   - Kind 3: 8%
     *   - Kind 2: 5%
     *   - Kind 1: 16%
     *   - Kind 0: 71%
     */
    public static final void initParticles() {
        particleX = new int[100];
        particleY = new int[100];
        particleKind = new int[100];
        particleFadePhase = new int[100];
        particleFadeStep = new int[100];
        particleVisible = new boolean[100];
        particleHiddenFrames = new int[100];
        for (int i = 0; i < 100; ++i) {
            int ex = CGame.randomInt(screenWidth);
            int ey = CGame.randomInt(screenHeight);
            // Position offset by 819/4096 (about 1/5) of the camera position
            particleX[i] = ex + (cameraPosX * 819 >> 12);
            particleY[i] = ey + (cameraPosY * 819 >> 12);
            // Assign type based on probability distribution
            int roll;
            // Rolls 0-7 give kind 3, 8-12 give kind 2, 13-28 give kind 1, and 29-99 give kind 0.
            if ((roll = CGame.randomInt(100)) < 8) {
                particleKind[i] = 3;
            } else if (roll < 13) {
                particleKind[i] = 2;
            } else if (roll < 29) {
                particleKind[i] = 1;
            } else {
                particleKind[i] = 0;
            }
            particleFadePhase[i] = CGame.randomInt(10);
            // Every particle starts at step 1, hidden and not idle.
            particleFadeStep[i] = 1;
            particleVisible[i] = false;
            particleHiddenFrames[i] = 0;
        }
    }

    /**
     * Allocates 60 platform slots, which matches 5 spawns times 12 slots each.
     */
    public static final void initPlatforms() {
        wormPieceX = new int[60];
        wormPieceY = new int[60];
        wormDir = new int[60];
        wormPieceActive = new boolean[60];
        wormTimer = new int[60];
        // Spawn 5 at random positions, each starting at its own block of 12 slots
        for (int i = 0; i < 5; ++i) {
            int wx = CGame.randomInt(screenWidth);
            int wy = CGame.randomInt(screenHeight);
            // The offset factor is 1239/4096, about 0.30. For example, cameraPosX = 1000 gives
            // 1239000 >> 12 = 302.
            initWorm(wx + (cameraPosX * 1239 >> 12), wy + (cameraPosY * 1239 >> 12), i * 12);
        }
    }


    /**
     * This does nothing when notify is false. Otherwise it forces a synchronous paint so the
     * loading screen shows the new value even though loading blocks this thread.
     */
    public static final void reportProgress(int progress, boolean notify) {
        if (!notify) {
            return;
        }
        try {
            loadProgress = progress;
            ((Canvas)instance).repaint();
            ((Canvas)instance).serviceRepaints();
            ++frameCounter;
            // The 10 ms sleep lets the display run between steps. Any exception, including an
            // interrupt or a null instance, is swallowed, and loading continues.
            Thread.sleep(10L);
            return;
        } catch (Exception e) {
            return;
        }
    }

    public static final void loadLevel(InputStream stream, boolean notify) {
        // Header values are read only to move past them: an int, a string whose length is the next
        // int, five shorts and one more short.
        CGame.readInt(stream);
        CGame.readString(CGame.readInt(stream), stream);
        for (int i = 0; i < 5; ++i) {
            CGame.readShort(stream);
        }
        CGame.readShort(stream);
        layerCount = (byte)CGame.readByte(stream);
        mapWidth = CGame.readShort(stream);
        mapHeight = CGame.readShort(stream);
        tileMapColumns = CGame.readShort(stream);
        tileMapRows = CGame.readShort(stream);
        blockColumns = CGame.readShort(stream);
        blockRows = CGame.readShort(stream);
        blockSize = (byte)CGame.readByte(stream);
        // Progress values rise steadily through loadLevel up to 99. loadStage adds 0 before and
        // 100 after.
        GameCanvas.reportProgress(2, notify);
        originX = CGame.readShort(stream);
        originY = CGame.readShort(stream);
        // Cast to short, so large origins wrap. For example, originX = 10 gives 250.
        originScreenX = (short)(originX * 25);
        originScreenY = (short)(originY * 15);
        layerStackHeight = (short)(layerCount * 30);
        GameCanvas.reportProgress(4, notify);
        // One bit per tile, rounded up to whole bytes. For example, 20 tiles need (20 + 7) / 8 = 3
        // bytes.
        blockPresentBits = new byte[(blockColumns * blockRows + 7) / 8];
        CGame.readFully(blockPresentBits, stream);
        GameCanvas.reportProgress(5, notify);
        tileHalves = new byte[blockColumns * blockRows][];
        blockTileIds = new byte[blockColumns * blockRows][];
        tileBoundX = new byte[blockColumns * blockRows][];
        tileBoundY = new byte[blockColumns * blockRows][];
        blockTileLayers = new byte[blockColumns * blockRows][];
        GameCanvas.reportProgress(8, notify);
        for (int i = 0; i < blockColumns * blockRows; ++i) {
            int tile = i;
            int bit;
            // Bits are packed most significant first: for tile i = 10 this tests bit 7 - 2 = 5 of
            // byte 1. The & 1 also drops any sign bits copied down from a negative byte.
            if ((bit = blockPresentBits[i / 8] >> 8 - (i % 8 + 1) & 1) == 1) {
                // Only tiles whose bit is set get arrays. All other entries of these five arrays
                // stay null, so readers must check for null first.
                tileHalves[tile] = new byte[blockSize * blockSize];
                blockTileIds[tile] = new byte[blockSize * blockSize];
                // The bound arrays hold two halves of blockSize * blockSize each, which is why the
                // loop below clears both m and m + length.
                tileBoundX[tile] = new byte[blockSize * blockSize * 2];
                tileBoundY[tile] = new byte[blockSize * blockSize * 2];
                blockTileLayers[tile] = new byte[blockSize * blockSize];
                for (int m = 0; m < blockTileIds[tile].length; ++m) {
                    tileHalves[tile][m] = 0;
                    blockTileIds[tile][m] = 0;
                    tileBoundX[tile][m] = 0;
                    tileBoundX[tile][m + blockTileIds[tile].length] = 0;
                    tileBoundY[tile][m] = 0;
                    tileBoundY[tile][m + blockTileIds[tile].length] = 0;
                    blockTileLayers[tile][m] = 0;
                }
            }
        }
        GameCanvas.reportProgress(11, notify);
        // Layers are numbered from 1: entry 0 is never allocated and stays null, so any layer
        // index taken from the stream must be 1..layerCount.
        GameCanvas.cellGrid = new byte[GameCanvas.layerCount + 1][];
        GameCanvas.reportProgress(15, notify);
        for (int i = 1; i < GameCanvas.cellGrid.length; ++i) {
            GameCanvas.cellGrid[i] = new byte[GameCanvas.mapWidth * GameCanvas.mapHeight];
            // Each stream byte packs 8 cells, high bit first. A partial last byte is still read,
            // and its extra bits are ignored, so each layer uses (w * h + 7) / 8 bytes.
            for (int j = 0; j < GameCanvas.cellGrid[i].length; j += 8) {
                short bits = CGame.readByte(stream);
                for (int k = 0; k < 8 && j + k < GameCanvas.cellGrid[i].length; ++k) {
                    GameCanvas.cellGrid[i][j + k] = (byte)(bits >> 8 - (k + 1) & 1);
                }
            }
        }
        GameCanvas.reportProgress(18, notify);
        // This runs while the grid still holds only the 0/1 values read above. The markers 11, 8,
        // 14, 5 and 6 are stamped later in this method.
        GameCanvas.buildTileMap();
        GameCanvas.reportProgress(20, notify);
        spawnX = CGame.readShort(stream);
        spawnY = CGame.readShort(stream);
        spawnLayer = CGame.readShort(stream);
        // A short between the spawn and hero fields is skipped.
        CGame.readShort(stream);
        exitCellX = CGame.readShort(stream);
        exitCellY = CGame.readShort(stream);
        exitLayer = CGame.readShort(stream);
        // Cells are row-major: index = x + y * mapWidth. Marker 11 overwrites whatever bit was
        // loaded there.
        GameCanvas.cellGrid[GameCanvas.exitLayer][GameCanvas.exitCellX + GameCanvas.exitCellY * GameCanvas.mapWidth] = 11;
        GameCanvas.exitAnimFrame = 0;
        GameCanvas.exitAnimDelay = 0;
        GameCanvas.exitAnimStep = 1;
        GameCanvas.boxTotal = CGame.readShort(stream);
        GameCanvas.boxLegStep = new short[boxTotal];
        GameCanvas.boxLoopPoint = new byte[boxTotal];
        GameCanvas.boxAnimFrame = new byte[boxTotal];
        GameCanvas.boxRunState = new byte[boxTotal];
        GameCanvas.boxSizeKind = new byte[boxTotal];
        GameCanvas.boxFixedPointX = new int[boxTotal];
        GameCanvas.boxFixedPointY = new int[boxTotal];
        GameCanvas.boxFixedPointZ = new int[boxTotal];
        GameCanvas.boxPosX = new short[boxTotal];
        GameCanvas.boxPosY = new short[boxTotal];
        GameCanvas.boxPosZ = new short[boxTotal];
        GameCanvas.boxLastDrawnX = new short[boxTotal];
        GameCanvas.boxLastDrawnY = new short[boxTotal];
        GameCanvas.boxLastDrawnZ = new short[boxTotal];
        GameCanvas.boxDeltaX = new short[boxTotal];
        GameCanvas.boxDeltaY = new short[boxTotal];
        GameCanvas.boxDeltaZ = new short[boxTotal];
        GameCanvas.boxDirection = new byte[boxTotal];
        GameCanvas.boxPathX = new short[boxTotal][];
        GameCanvas.boxPathY = new short[boxTotal][];
        GameCanvas.boxPathZ = new short[boxTotal][];
        GameCanvas.boxWaypointCount = new byte[boxTotal];
        GameCanvas.boxLegsLeft = new byte[boxTotal];
        GameCanvas.boxWaypoint = new byte[boxTotal];
        GameCanvas.boxAnimTimer = new short[boxTotal];
        GameCanvas.boxWaitTimer = new short[boxTotal];
        GameCanvas.boxWaitTimes = new short[boxTotal][];
        GameCanvas.boxLegSteps = new short[boxTotal][];
        GameCanvas.boxOcclusion = new byte[boxTotal];
        for (int i = 0; i < boxTotal; ++i) {
            GameCanvas.boxAnimTimer[i] = 0;
            GameCanvas.boxLegStep[i] = 1;
            GameCanvas.boxAnimFrame[i] = 0;
            GameCanvas.boxRunState[i] = (byte)CGame.readByte(stream);
            GameCanvas.boxLoopPoint[i] = (byte)CGame.readByte(stream);
            // A short between the timer and the state is skipped to keep the stream aligned.
            CGame.readShort(stream);
            GameCanvas.boxSizeKind[i] = (byte)CGame.readByte(stream);
            GameCanvas.boxWaypoint[i] = 0;
            GameCanvas.boxWaypointCount[i] = (byte)CGame.readByte(stream);
            GameCanvas.boxDirection[i] = 1;
            GameCanvas.boxLegsLeft[i] = -1;
            GameCanvas.boxPathX[i] = new short[GameCanvas.boxWaypointCount[i]];
            GameCanvas.boxPathY[i] = new short[GameCanvas.boxWaypointCount[i]];
            GameCanvas.boxPathZ[i] = new short[GameCanvas.boxWaypointCount[i]];
            GameCanvas.boxWaitTimes[i] = new short[GameCanvas.boxWaypointCount[i]];
            GameCanvas.boxLegSteps[i] = new short[GameCanvas.boxWaypointCount[i]];
            for (int j = 0; j < GameCanvas.boxWaypointCount[i]; ++j) {
                GameCanvas.boxPathX[i][j] = CGame.readShort(stream);
                GameCanvas.boxPathY[i][j] = CGame.readShort(stream);
                GameCanvas.boxPathZ[i][j] = CGame.readShort(stream);
                // The stream order here is frames, paths, targets, boxLegSteps, boxWaitTimes. This
                // order differs from the array declarations and must match the file.
                GameCanvas.boxLegSteps[i][j] = CGame.readShort(stream);
                GameCanvas.boxWaitTimes[i][j] = CGame.readShort(stream);
            }
            // boxWaypoint is still 0 here, so the start position comes from waypoint 0. Every record
            // needs boxWaypointCount >= 1, or this index throws.
            GameCanvas.boxWaitTimer[i] = GameCanvas.boxWaitTimes[i][GameCanvas.boxWaypoint[i]];
            // Cells become world units (30 per cell) in 12-bit fixed point. Cell 3 gives 90 << 12
            // = 368640, and boxPosX below gets back 90.
            GameCanvas.boxFixedPointX[i] = GameCanvas.boxPathX[i][GameCanvas.boxWaypoint[i]] * 30 << 12;
            GameCanvas.boxFixedPointY[i] = GameCanvas.boxPathY[i][GameCanvas.boxWaypoint[i]] * 30 << 12;
            GameCanvas.boxFixedPointZ[i] = GameCanvas.boxPathZ[i][GameCanvas.boxWaypoint[i]] * 30 << 12;
            GameCanvas.boxPosX[i] = (short)(GameCanvas.boxFixedPointX[i] >> 12);
            GameCanvas.boxPosY[i] = (short)(GameCanvas.boxFixedPointY[i] >> 12);
            GameCanvas.boxPosZ[i] = (short)(GameCanvas.boxFixedPointZ[i] >> 12);
            GameCanvas.boxLastDrawnX[i] = -1;
            GameCanvas.boxLastDrawnY[i] = -1;
            GameCanvas.boxLastDrawnZ[i] = -1;
            GameCanvas.boxOcclusion[i] = 0;
        }
        GameCanvas.reportProgress(25, notify);
        GameCanvas.gateCount = CGame.readShort(stream);
        GameCanvas.gateKind = new int[gateCount];
        GameCanvas.gateX = new int[gateCount];
        GameCanvas.gateY = new int[gateCount];
        GameCanvas.gateZ = new int[gateCount];
        GameCanvas.gateSideStartDelay = new int[gateCount * 4];
        GameCanvas.gateSideCountdown = new int[gateCount * 4];
        GameCanvas.gateSideInterval = new int[gateCount * 4];
        GameCanvas.gateSideFrame = new int[gateCount * 4];
        for (int i = 0; i < gateCount; ++i) {
            GameCanvas.gateKind[i] = (byte)CGame.readByte(stream);
            GameCanvas.gateX[i] = CGame.readShort(stream) * 30;
            GameCanvas.gateY[i] = CGame.readShort(stream) * 30;
            GameCanvas.gateZ[i] = CGame.readShort(stream) * 30;
            int j;
            for (j = 0; j < 4; ++j) {
                // Four slots per gate, stored at i * 4 + j. The stream gives A then C; B starts as
                // a copy of A and D starts at 0.
                GameCanvas.gateSideStartDelay[i * 4 + j] = CGame.readShort(stream);
                GameCanvas.gateSideInterval[i * 4 + j] = CGame.readShort(stream);
                GameCanvas.gateSideCountdown[i * 4 + j] = GameCanvas.gateSideStartDelay[i * 4 + j];
                GameCanvas.gateSideFrame[i * 4 + j] = 0;
            }
        }
        GameCanvas.reportProgress(30, notify);
        GameCanvas.bombCount = CGame.readShort(stream);
        GameCanvas.bombX = new int[bombCount];
        GameCanvas.bombY = new int[bombCount];
        GameCanvas.bombZ = new int[bombCount];
        GameCanvas.bombSpeed = new int[bombCount];
        GameCanvas.bombStartDelay = new int[bombCount];
        GameCanvas.bombTimer = new int[bombCount];
        GameCanvas.bombActive = new int[bombCount];
        GameCanvas.bombOffMap = new boolean[bombCount];
        GameCanvas.offMapBombCount = 0;
        for (int i = 0; i < GameCanvas.bombCount; ++i) {
            GameCanvas.bombX[i] = CGame.readShort(stream) * 30;
            GameCanvas.bombY[i] = CGame.readShort(stream) * 30;
            GameCanvas.bombZ[i] = CGame.readShort(stream) * 30;
            GameCanvas.bombStartDelay[i] = CGame.readShort(stream);
            GameCanvas.bombTimer[i] = GameCanvas.bombStartDelay[i];
            GameCanvas.bombSpeed[i] = 0;
            GameCanvas.bombActive[i] = 0;
            // A bomb whose cell falls outside the map bounds, below layer 1 or above the top layer is
            // flagged and counted. Only in-map bombs stamp marker 8 into the grid.
            if (GameCanvas.bombX[i] / 30 >= 0 && GameCanvas.bombX[i] / 30 < GameCanvas.mapWidth && GameCanvas.bombY[i] / 30 >= 0 && GameCanvas.bombY[i] / 30 < GameCanvas.mapHeight && GameCanvas.bombZ[i] / 30 >= 1 && GameCanvas.bombZ[i] / 30 <= GameCanvas.layerCount) {
                GameCanvas.bombOffMap[i] = false;
            } else {
                GameCanvas.bombOffMap[i] = true;
                ++GameCanvas.offMapBombCount;
            }
        }
        // This is a second pass, because the array size is known only after the counting pass
        // above. It lists the flagged bombs in ascending index order.
        GameCanvas.offMapBombIndices = new int[GameCanvas.offMapBombCount];
        int n = 0;
        for (int j = 0; j < GameCanvas.bombCount; ++j) {
            if (GameCanvas.bombOffMap[j]) {
                GameCanvas.offMapBombIndices[n++] = j;
                continue;
            }
            GameCanvas.cellGrid[GameCanvas.bombZ[j] / 30][GameCanvas.bombX[j] / 30 + GameCanvas.bombY[j] / 30 * GameCanvas.mapWidth] = 8;
        }
        GameCanvas.reportProgress(35, notify);
        GameCanvas.checkpointCount = CGame.readShort(stream);
        GameCanvas.checkpointX = new short[checkpointCount];
        GameCanvas.checkpointY = new short[checkpointCount];
        GameCanvas.checkpointLayer = new short[checkpointCount];
        GameCanvas.checkpointZ = new short[checkpointCount];
        GameCanvas.checkpointHalfW = new byte[checkpointCount];
        GameCanvas.checkpointHalfH = new byte[checkpointCount];
        for (int j = 0; j < GameCanvas.checkpointCount; ++j) {
            // The result is cast to short, so readShort values up to 1092 fit (1092 * 30 = 32760).
            // Larger values wrap.
            GameCanvas.checkpointX[j] = (short)(CGame.readShort(stream) * 30);
            GameCanvas.checkpointY[j] = (short)(CGame.readShort(stream) * 30);
            GameCanvas.checkpointLayer[j] = (short)(CGame.readShort(stream) * 30);
            GameCanvas.checkpointZ[j] = (short)(CGame.readShort(stream) * 30);
            GameCanvas.checkpointHalfW[j] = (byte)CGame.readByte(stream);
            GameCanvas.checkpointHalfH[j] = (byte)CGame.readByte(stream);
        }
        // Records of this block are read and discarded
        short skipCount = CGame.readShort(stream);
        for (int j = 0; j < skipCount; ++j) {
            CGame.readShort(stream);
            CGame.readShort(stream);
            CGame.readShort(stream);
            CGame.readShort(stream);
            CGame.readByte(stream);
            CGame.readByte(stream);
        }
        GameCanvas.reportProgress(37, notify);
        GameCanvas.pickupCount = CGame.readShort(stream);
        GameCanvas.pickupX = new int[GameCanvas.pickupCount];
        GameCanvas.pickupY = new int[GameCanvas.pickupCount];
        GameCanvas.pickupZ = new int[GameCanvas.pickupCount];
        GameCanvas.sensorKind = new byte[GameCanvas.pickupCount];
        GameCanvas.pickupAnimFrame = new int[GameCanvas.pickupCount];
        GameCanvas.pickupActive = new boolean[GameCanvas.pickupCount];
        GameCanvas.pickupOcclusion = new byte[GameCanvas.pickupCount];
        for (int j = 0; j < GameCanvas.pickupCount; ++j) {
            GameCanvas.pickupAnimFrame[j] = 0;
            GameCanvas.pickupX[j] = CGame.readShort(stream) * 30;
            GameCanvas.pickupY[j] = CGame.readShort(stream) * 30;
            GameCanvas.pickupZ[j] = CGame.readShort(stream) * 30;
            GameCanvas.sensorKind[j] = (byte)CGame.readByte(stream);
            GameCanvas.pickupActive[j] = true;
            GameCanvas.pickupOcclusion[j] = 0;
        }
        GameCanvas.reportProgress(40, notify);
        // A single short is read and dropped to stay aligned with the file layout.
        CGame.readShort(stream);
        GameCanvas.reportProgress(43, notify);
        GameCanvas.triggerCount = CGame.readShort(stream);
        GameCanvas.triggerKind = new byte[triggerCount];
        GameCanvas.triggerTarget = new short[triggerCount];
        GameCanvas.triggerValue = new short[triggerCount];
        for (int j = 0; j < triggerCount; ++j) {
            GameCanvas.triggerKind[j] = (byte)CGame.readByte(stream);
            GameCanvas.triggerTarget[j] = CGame.readShort(stream);
            GameCanvas.triggerValue[j] = CGame.readShort(stream);
        }
        GameCanvas.reportProgress(45, notify);
        GameCanvas.switchCount = CGame.readShort(stream);
        GameCanvas.switchX = new int[GameCanvas.switchCount];
        GameCanvas.switchY = new int[GameCanvas.switchCount];
        GameCanvas.switchZ = new int[GameCanvas.switchCount];
        GameCanvas.switchVisibility = new byte[GameCanvas.switchCount];
        GameCanvas.switchPressLimit = new byte[GameCanvas.switchCount];
        GameCanvas.switchPressCount = new byte[GameCanvas.switchCount];
        GameCanvas.switchMode = new byte[GameCanvas.switchCount];
        GameCanvas.switchPlacement = new byte[GameCanvas.switchCount];
        GameCanvas.switchBoxIndex = new short[GameCanvas.switchCount];
        GameCanvas.switchGroupLeader = new short[GameCanvas.switchCount];
        GameCanvas.switchGroupOrdered = new byte[GameCanvas.switchCount];
        GameCanvas.switchOthersNeeded = new byte[GameCanvas.switchCount];
        GameCanvas.switchPressed = new boolean[GameCanvas.switchCount];
        GameCanvas.switchTriggerCount = new short[GameCanvas.switchCount];
        GameCanvas.switchTriggerIds = new short[GameCanvas.switchCount][];
        GameCanvas.switchOcclusion = new byte[GameCanvas.switchCount];
        for (int j = 0; j < GameCanvas.switchCount; ++j) {
            GameCanvas.switchPressed[j] = false;
            GameCanvas.switchPressCount[j] = 0;
            GameCanvas.switchVisibility[j] = (byte)CGame.readByte(stream);
            GameCanvas.switchPressLimit[j] = (byte)CGame.readByte(stream);
            GameCanvas.switchMode[j] = (byte)CGame.readByte(stream);
            GameCanvas.switchGroupLeader[j] = CGame.readShort(stream);
            GameCanvas.switchGroupOrdered[j] = (byte)CGame.readByte(stream);
            GameCanvas.switchOthersNeeded[j] = (byte)CGame.readByte(stream);
            GameCanvas.switchPlacement[j] = (byte)CGame.readByte(stream);
            GameCanvas.switchOcclusion[j] = 0;
            // Owner 0 reads its own position. Owner 1 copies the position of box entry
            // switchBoxIndex, which requires the box section to be loaded earlier. Any other owner
            // value reads no position, leaving 0.
            if (GameCanvas.switchPlacement[j] == 0) {
                GameCanvas.switchX[j] = CGame.readShort(stream) * 30;
                GameCanvas.switchY[j] = CGame.readShort(stream) * 30;
                GameCanvas.switchZ[j] = CGame.readShort(stream) * 30;
            } else if (GameCanvas.switchPlacement[j] == 1) {
                GameCanvas.switchBoxIndex[j] = CGame.readShort(stream);
                // boxPosX/boxPosY/boxPosZ hold plain world units, not the fixed-point values in itemPos.
                GameCanvas.switchX[j] = GameCanvas.boxPosX[GameCanvas.switchBoxIndex[j]];
                GameCanvas.switchY[j] = GameCanvas.boxPosY[GameCanvas.switchBoxIndex[j]];
                GameCanvas.switchZ[j] = GameCanvas.boxPosZ[GameCanvas.switchBoxIndex[j]];
            }
            GameCanvas.switchTriggerCount[j] = CGame.readShort(stream);
            GameCanvas.switchTriggerIds[j] = new short[GameCanvas.switchTriggerCount[j]];
            for (int k = 0; k < GameCanvas.switchTriggerCount[j]; ++k) {
                GameCanvas.switchTriggerIds[j][k] = CGame.readShort(stream);
            }
        }
        GameCanvas.reportProgress(48, notify);
        // Triggers are read before the switch slots exist, so kind-3 triggers are applied here,
        // after both are loaded. An event value of 1 clears the flag; any other value sets it.
        // triggerTarget must be a valid slot index.
        for (int j = 0; j < GameCanvas.triggerCount; ++j) {
            if (GameCanvas.triggerKind[j] == 3) {
                GameCanvas.switchPressed[GameCanvas.triggerTarget[j]] = GameCanvas.triggerValue[j] != 1;
            }
        }
        GameCanvas.replayCellCount = CGame.readShort(stream);
        GameCanvas.replayCellX = new int[replayCellCount];
        GameCanvas.replayCellY = new int[replayCellCount];
        GameCanvas.replayCellZ = new int[replayCellCount];
        GameCanvas.replayCellRecording = new short[replayCellCount];
        GameCanvas.replayCellSyncBox = new short[replayCellCount];
        GameCanvas.replayRecordings = new short[replayCellCount][];
        for (int j = 0; j < GameCanvas.replayCellCount; ++j) {
            GameCanvas.replayCellX[j] = CGame.readShort(stream) * 30;
            GameCanvas.replayCellY[j] = CGame.readShort(stream) * 30;
            GameCanvas.replayCellZ[j] = CGame.readShort(stream) * 30;
            // Each entry stores its own index.
            GameCanvas.replayCellRecording[j] = (short)j;
            GameCanvas.replayCellSyncBox[j] = CGame.readShort(stream);
            // Marker 14 is written only when the layer is not above the top one.
            if (GameCanvas.replayCellZ[j] / 30 <= GameCanvas.layerCount) {
                GameCanvas.cellGrid[GameCanvas.replayCellZ[j] / 30][GameCanvas.replayCellX[j] / 30 + GameCanvas.replayCellY[j] / 30 * GameCanvas.mapWidth] = 14;
            }
            short pathCount = CGame.readShort(stream);
            // Layout: 3 header shorts, then 3 entries per path step (short, byte, byte). pathCount
            // = 2 gives 9 entries.
            GameCanvas.replayRecordings[j] = new short[(pathCount + 1) * 3];
            GameCanvas.replayRecordings[j][0] = CGame.readShort(stream);
            GameCanvas.replayRecordings[j][1] = CGame.readShort(stream);
            GameCanvas.replayRecordings[j][2] = CGame.readShort(stream);
            for (int k = 0; k < pathCount; ++k) {
                GameCanvas.replayRecordings[j][3 + k * 3] = CGame.readShort(stream);
                GameCanvas.replayRecordings[j][3 + k * 3 + 1] = CGame.readByte(stream);
                GameCanvas.replayRecordings[j][3 + k * 3 + 2] = CGame.readByte(stream);
            }
        }
        GameCanvas.reportProgress(49, notify);
        GameCanvas.scaleTileCount = CGame.readShort(stream);
        GameCanvas.scaleTileVisible = new byte[scaleTileCount];
        GameCanvas.scaleTileGrows = new byte[scaleTileCount];
        GameCanvas.scaleTileFrame = new byte[scaleTileCount];
        GameCanvas.scaleTileFrameTimer = new short[scaleTileCount];
        GameCanvas.scaleTileX = new int[scaleTileCount];
        GameCanvas.scaleTileY = new int[scaleTileCount];
        GameCanvas.scaleTileZ = new int[scaleTileCount];
        for (int j = 0; j < GameCanvas.scaleTileCount; ++j) {
            GameCanvas.scaleTileX[j] = CGame.readShort(stream) * 30;
            GameCanvas.scaleTileY[j] = CGame.readShort(stream) * 30;
            GameCanvas.scaleTileZ[j] = CGame.readShort(stream) * 30;
            GameCanvas.scaleTileVisible[j] = (byte)CGame.readByte(stream);
            GameCanvas.scaleTileGrows[j] = (byte)CGame.readByte(stream);
            GameCanvas.scaleTileFrame[j] = 0;
            GameCanvas.scaleTileFrameTimer[j] = 0;
            // scaleTileGrows 0 stamps marker 5; any other value stamps marker 6.
            if (GameCanvas.scaleTileGrows[j] == 0) {
                GameCanvas.cellGrid[GameCanvas.scaleTileZ[j] / 30][GameCanvas.scaleTileX[j] / 30 + GameCanvas.scaleTileY[j] / 30 * GameCanvas.mapWidth] = 5;
                continue;
            }
            GameCanvas.cellGrid[GameCanvas.scaleTileZ[j] / 30][GameCanvas.scaleTileX[j] / 30 + GameCanvas.scaleTileY[j] / 30 * GameCanvas.mapWidth] = 6;
        }
        GameCanvas.reportProgress(50, notify);
        CGame.readShort(stream);
        GameCanvas.reportProgress(51, notify);
        GameCanvas.lastCheckpoint = -1;
        // These arrays are sized from the counts loaded above, so they must be allocated after
        // those sections and before saveCheckpoint runs.
        GameCanvas.savedPickupActive = new boolean[pickupCount];
        GameCanvas.savedGateKind = new int[gateCount];
        GameCanvas.savedBoxRunState = new byte[boxTotal];
        GameCanvas.savedBoxLegStep = new short[boxTotal];
        GameCanvas.savedBoxDirection = new byte[boxTotal];
        GameCanvas.savedBoxFixedPointX = new int[boxTotal];
        GameCanvas.savedBoxFixedPointY = new int[boxTotal];
        GameCanvas.savedBoxFixedPointZ = new int[boxTotal];
        GameCanvas.savedBoxLegsLeft = new byte[boxTotal];
        GameCanvas.savedBoxWaitTimer = new short[boxTotal];
        GameCanvas.savedBoxWaypoint = new byte[boxTotal];
        GameCanvas.savedBombActive = new int[bombCount];
        GameCanvas.savedBombZ = new int[bombCount];
        GameCanvas.savedSwitchPressed = new boolean[switchCount];
        GameCanvas.savedSwitchPressCount = new byte[switchCount];
        GameCanvas.saveCheckpoint();
        GameCanvas.reportProgress(55, notify);
        // The previous stage and page are kept before the new ones are read, so that the
        // comparisons below can tell whether they changed.
        GameCanvas.previousStage = GameCanvas.currentStage;
        GameCanvas.previousMusicPage = GameCanvas.musicTrackIndex;
        GameCanvas.currentStage = CGame.readByte(stream);
        GameCanvas.musicTrackIndex = CGame.readByte(stream);
        CGame.readByte(stream);
        // The stream is closed here, so nothing after this line may read from it.
        CGame.closeInput(stream);
        GameCanvas.activeTileset = GameCanvas.currentStage;
        // The same stage skips loadTilesets but still steps progress from 56 to 92 in steps of 3.
        // Because currentStage starts at -1, the first load takes the loadTilesets branch unless
        // the stage byte itself reads as -1.
        if (GameCanvas.previousStage == GameCanvas.currentStage) {
            for (int j = 56; j < 95; j += 3) {
                GameCanvas.reportProgress(j, notify);
            }
        } else {
            GameCanvas.loadTilesets(notify);
        }
        GameCanvas.reportProgress(95, notify);
        // playTrack runs only when the page value read from the stream differs from the previous
        // one.
        if (GameCanvas.previousMusicPage != GameCanvas.musicTrackIndex) {
            GameCanvas.playTrack();
        }
        GameCanvas.reportProgress(96, notify);
        // Fixed 120-entry draw buffers, emptied by resetting spriteCount to 0.
        GameCanvas.effectX = new short[120];
        GameCanvas.drawImageIndex = new short[120];
        GameCanvas.drawOrder = new short[120];
        GameCanvas.drawKind = new short[120];
        GameCanvas.drawSheetId = new short[120];
        GameCanvas.spriteX = new short[120];
        GameCanvas.spriteY = new short[120];
        GameCanvas.spriteZ = new short[120];
        GameCanvas.spriteW = new short[120];
        GameCanvas.spriteH = new short[120];
        GameCanvas.spriteSizeZ = new short[120];
        GameCanvas.depthKeys = new int[120];
        GameCanvas.drawScreenX = new short[120];
        GameCanvas.drawScreenY = new short[120];
        GameCanvas.clipX = new short[120];
        GameCanvas.clipY = new short[120];
        GameCanvas.drawWidth = new short[120];
        GameCanvas.drawHeight = new short[120];
        GameCanvas.spriteCount = 0;
        GameCanvas.reportProgress(97, notify);
        // actorBoxIndex is not allocated here, so it must already exist with at least 2 entries.
        for (int j = 0; j < 2; ++j) {
            GameCanvas.actorBoxIndex[j] = -1;
        }
        GameCanvas.reportProgress(98, notify);
        GameCanvas.cameraX = 0;
        GameCanvas.levelStartTick = 0;
        GameCanvas.currentTime = 0;
        GameCanvas.finishStars = 0;
        GameCanvas.finishTime = 0;
        GameCanvas.coins = 0;
        GameCanvas.animFrame = 0;
        GameCanvas.cooldownTimer = 0;
        GameCanvas.replayStartDelay = 0;
        GameCanvas.reportProgress(99, notify);
    }


    /**
     * Stages are 1-based: stage 1 loads levelNames[0].
     */
    public static final void loadStage(int stage, boolean notify) {
        GameCanvas.reportProgress(0, notify);
        GameCanvas.currentLevel2 = stage;
        GameCanvas.levelNumber = stage;
        // The level started is the one that "Continue" starts; it is saved before the new level
        // replaces the state.
        GameCanvas.continueLevel = stage;
        CGame.saveData();
        GameCanvas.loadLevel(CGame.openResource(levelNames[stage - 1]), notify);
        GameCanvas.reportProgress(100, notify);
    }


    /**
     * Fills every entry of spriteSheets[spriteSlot], whose length is set elsewhere. The sprite
     * data is loaded only for the duration of the loop and unloaded after it.
     */
    public static final void loadFrames(int paletteIndex, int spriteSlot) {
        CGame.loadSprite(spriteSlot);
        for (int i = 0; i < GameCanvas.spriteSheets[spriteSlot].length; ++i) {
            GameCanvas.spriteSheets[spriteSlot][i] = CGame.createImage(paletteIndex, spriteSlot, i);
        }
        CGame.unloadSprite(spriteSlot);
    }


    static {
        spriteCullRangeY = 640;
        pointerUsed = false;
        // The value -1 means nothing is loaded yet, so the first loadLevel always sees a stage
        // change.
        GameCanvas.activeTileset = -1;
        GameCanvas.previousStage = -1;
        GameCanvas.currentStage = -1;
        previousMusicPage = -1;
        frameCounter = 0;
    }


    /**
     * Loads the tileset images and sprites for the current level, reporting loading progress.
     */
    public static final void loadTilesets(boolean showProgress) {
        // Progress values only rise, from 56 to 94, and each report comes after the step it
        // covers. The showProgress flag is passed through unchanged.
        reportProgress(56, showProgress);
        // Only one tileset is held at a time. All slots are cleared first, and only slot
        // activeTileset % 4 (the level's stage byte) is refilled.
        int tilesetIndex = activeTileset % 4;
        for (int i = 0; i < tilesetImages.length; i++) {
            tilesetImages[i] = null;
            tilesetMasks[i] = null;
        }
        // A missing or unloadable image is swallowed here, and its slot stays null. Sprite loading
        // and progress reporting carry on regardless.
        try {
            tilesetImages[tilesetIndex] = Image.createImage("/tileset_res_0" + (tilesetIndex + 1) + ".png");
            tilesetMasks[tilesetIndex] = Image.createImage("/tileset_mask_0" + (tilesetIndex + 1) + ".png");
        } catch (Exception err) {
        } catch (Error err) {
        }
        reportProgress(60, showProgress);
        loadFrames(tilesetIndex, 10);
        loadFrames(tilesetIndex, 11);
        reportProgress(66, showProgress);
        loadFrames(tilesetIndex, 1);
        loadFrames(0, tilesetIndex + 2);
        reportProgress(76, showProgress);
        loadFrames(tilesetIndex, 6);
        loadFrames(tilesetIndex, 7);
        loadFrames(tilesetIndex, 14);
        loadFrames(tilesetIndex, 16);
        loadFrames(tilesetIndex, 15);
        reportProgress(86, showProgress);
        loadFrames(tilesetIndex, 22);
        loadFrames(tilesetIndex, 17);
        loadFrames(tilesetIndex, 18);
        loadFrames(tilesetIndex, 19);
        loadFrames(0, 8);
        loadFrames(0, 12);
        reportProgress(94, showProgress);
    }


    /**
     * Only the outer arrays are created here, all sized spriteSlotCount. Each inner array stays null
     * until that entry is loaded.
     */
    public static final void allocateSpriteArrays(int spriteSlotCount) {
        spriteDataLoaded = new boolean[spriteSlotCount];
        paletteRgb = new byte[spriteSlotCount][][];
        paletteCrcs = new int[spriteSlotCount][];
        paletteAlphas = new byte[spriteSlotCount][][];
        alphaCrcs = new int[spriteSlotCount][];
        imagePixelData = new byte[spriteSlotCount][][];
        pixelDataCrcs = new int[spriteSlotCount][];
        spriteSheets = new Image[spriteSlotCount][];
        imageWidths = new short[spriteSlotCount][];
        imageHeights = new short[spriteSlotCount][];
        headerCrcs = new int[spriteSlotCount][];
        spriteAnimCounts = new short[spriteSlotCount];
        spriteAnimLengths = new short[spriteSlotCount][];
        offsetX = new short[spriteSlotCount][][];
        offsetY = new short[spriteSlotCount][][];
        animFrameImages = new short[spriteSlotCount][][];
        frameDelay = new short[spriteSlotCount][][];
        colorGroupCounts = new byte[spriteSlotCount][];
        colorIndexes = new byte[spriteSlotCount][][];
        lineCounts = new short[spriteSlotCount][][];
        lineStartX = new byte[spriteSlotCount][][][];
        lineY = new byte[spriteSlotCount][][][];
        lineEndX = new byte[spriteSlotCount][][][];
    }


    public static final int setActorAnim(int slot, int anim) {
        return setActorAnimFrame(slot, anim, 0);
    }


    /**
     * The old kind is saved before it is overwritten, so prevActorKind always holds the kind from
     * before the last change. This also overwrites the sprite offsets, so setSlotOffsets has to be
     * called after this, not before.
     */
    public static final int setActorAnimFrame(int slot, int anim, int startFrame) {
        prevActorKind[slot] = actorKind[slot];
        actorKind[slot] = (short) anim;
        actorAnimFrame[slot] = (short) startFrame;
        // actorStepFrac keeps 12 fraction bits. For example, startFrame 3 becomes 12288.
        actorStepFrac[slot] = startFrame << 12;
        actorSpriteOffsetX[slot] = 0;
        actorSpriteOffsetY[slot] = 0;
        return anim;
    }


    public static final void setSlotOffsets(int slot, int xOff, int yOff) {
        actorSpriteOffsetX[slot] = xOff;
        actorSpriteOffsetY[slot] = yOff;
    }


    /**
     * Sizes the overlay buffers to the screen; the back buffer gets an opaque border
     * around a translucent inside.
     */
    public static final void initOverlayBuffers() {
        // The sizes scale with the screen, against a base of 176x204. For example, a 240x320
        // screen gives a 72x98 buffer and a marker size of 8.
        minimapWidth = 53 * screenWidth / 176;
        minimapHeight = 63 * screenHeight / 204;
        markerSize = 6 * screenWidth / 176;
        lastRedraw = frameCounter;
        // The old arrays are dropped before the new ones are allocated, so they can be reclaimed
        // and both pairs never need to fit in memory at the same time.
        minimapPixels = null;
        minimapBackground = null;
        minimapPixels = new int[minimapWidth * minimapHeight];
        minimapBackground = new int[minimapWidth * minimapHeight];
        for (int x = 0; x < minimapWidth; x++) {
            for (int y = 0; y < minimapHeight; y++) {
                // Only the outermost one-pixel ring gets the border value. Every inner pixel gets
                // the same fill.
                if (x != 0 && x != minimapWidth - 1 && y != 0 && y != minimapHeight - 1) {
                    minimapBackground[x + y * minimapWidth] = -1088347871;
                } else {
                    minimapBackground[x + y * minimapWidth] = -11908534;
                }
            }
        }
    }


    public static final void resetTransientState() {
        if (replayPlaying) {
            stopReplay();
        }
        switch (CGame.previousScene) {
            case 0:
            case 13:
                pendingResult = 0;
                return;
            case 3:
                gameActive = false;
                return;
            case 5:
                levelCellFade = null;
                levelCellFadeColors = null;
                return;
        }
    }


    public static final void startTransition(int targetScene) {
        // A countdown of 0 or more means a transition is already running, and a second request is
        // ignored. changeScene sets the countdown back to -1.
        if (closingStep >= 0) {
            return;
        }
        openingStep = 8;
        closingStep = 8;
        nextState = targetScene;
    }


    public static final void changeScene(int newScene) {
        // previousScene must be recorded before the switch, because resetTransientState and every
        // case below branch on it.
        CGame.previousScene = CGame.currentScene;
        // Setting the state to -1 during serviceRepaints means any paint that is still queued runs
        // against -1 and not against the new scene, whose fields are only set further down.
        CGame.currentScene = -1;
        instance.serviceRepaints();
        CGame.currentScene = newScene;
        // resetTransientState runs after state is changed and clears what the scene being left
        // held. Case 5 of that method frees the arrays that case 5 here allocates.
        resetTransientState();
        openingStep = 0;
        closingStep = -1;
        switch (newScene) {
            case 2: {
                if (CGame.previousScene == 19 || CGame.previousScene == 18 || CGame.previousScene == 13 || CGame.previousScene == 0 || CGame.previousScene == 12 || CGame.previousScene == 6 || CGame.previousScene == 21) {
                    musicTrackIndex = 0;
                    playTrack();
                }
                if (CGame.previousScene == 6 || CGame.previousScene == 21) {
                    releaseResources();
                    resetStageState();
                }
                try {
                    if (menuImage == null) {
                        menuImage = Image.createImage("/menu.png");
                    }
                    if (frameLastImage == null) {
                        frameLastImage = Image.createImage("/frame_last.png");
                    }
                    if (frameFirstImage == null) {
                        frameFirstImage = Image.createImage("/frame_0.png");
                    }
                } catch (Exception err) {
                }
                buyLabel = getBuyLabel();
                menuTop = 0;
                String[] menuAll = {labels[6], labels[12], buyLabel, labels[8], labels[5]};
                String[] menuBundled = {labels[6], labels[12], labels[8], labels[5]};
                // menuSize is one larger when hasBuyLink is set, because the full list has buyLabel as an
                // extra entry.
                menuSize = 6;
                if (hasBuyLink) {
                    menuItems = menuAll;
                } else {
                    menuSize--;
                    menuItems = menuBundled;
                }
                emblemDropY = -20;
                emblemDropSpeed = 0;
                emblemLanded = false;
                emblemPathIndex = CGame.randomInt(4);
                // emblemPaths is read as blocks of emblemNodeCount * 2 entries, one block per roll.
                // Entry 0 of a block is the base, and pair pick holds the low and high values. For
                // example, emblemNodeCount 5, roll 2 and pick 3 read the base at 20, low at 26 and
                // high at 27.
                emblemNode = 1 + CGame.randomInt(emblemNodeCount - 1);
                emblemPrevNode = emblemNode;
                int basePoolIdx = emblemPathIndex * emblemNodeCount * 2;
                emblemOriginX = emblemPaths[basePoolIdx];
                emblemGridX = emblemPaths[basePoolIdx + emblemNode * 2];
                emblemGridY = emblemPaths[basePoolIdx + emblemNode * 2 + 1];
                emblemStepAxis = 0;
                emblemStepSign = 0;
                emblemAnim = 0;
                emblemAnimFrame = 0;
                mainMenuIntroTick = -15;
                // Preselect the menu entry that leads back to the scene we came from
                if (CGame.previousScene != 18 && CGame.previousScene != 19 && CGame.previousScene != 13 && CGame.previousScene != 0 && CGame.previousScene != 6 && CGame.previousScene != 21 && CGame.previousScene != 12 && CGame.previousScene != 4) {
                    if (hasBuyLink && CGame.previousScene == 8) {
                        selectedIndex = 1;
                    } else if (hasBuyLink && CGame.previousScene == 28) {
                        selectedIndex = 2;
                    } else if (hasBuyLink && CGame.previousScene == 10) {
                        selectedIndex = 3;
                    } else if (hasBuyLink && CGame.previousScene == 7) {
                        selectedIndex = 4;
                    } else if (hasBuyLink && CGame.previousScene == 20) {
                        selectedIndex = 5;
                    } else if (CGame.previousScene == 8) {
                        selectedIndex = 1;
                    } else if (CGame.previousScene == 10) {
                        selectedIndex = 2;
                    } else if (CGame.previousScene == 7) {
                        selectedIndex = 3;
                    } else if (CGame.previousScene == 20) {
                        selectedIndex = 4;
                    } else {
                        selectedIndex = 0;
                    }
                } else {
                    selectedIndex = 0;
                }
                // With menuSize 6, selection 5 gives top 0, selections 1 and 2 give top
                // selectedIndex - 1, selection 0 gives 0, and selections 3 and 4 give top 2.
                if (selectedIndex == menuSize - 1) {
                    menuTop = 0;
                } else if (selectedIndex > 0 && selectedIndex < menuSize - 3) {
                    menuTop = selectedIndex - 1;
                } else if (selectedIndex < menuSize - 3) {
                    menuTop = selectedIndex;
                } else {
                    menuTop = menuSize - 3 - 1;
                }
                menuTick = 0;
                return;
            }
            case 3: {
                initOverlayBuffers();
                gamePaused = false;
                if (backBuffer == null) {
                    try {
                        // The tile buffer is created once and kept across scenes. If allocation
                        // throws an Error, there is one retry after CGame.gcSleep(1000). A second
                        // failure leaves tileBuffer null.
                        createBackBuffer();
                    } catch (Error err) {
                        CGame.gcSleep(1000);
                        try {
                            createBackBuffer();
                        } catch (Error err2) {
                        }
                    }
                }
                // The scroll starts at minus the margins from createBackBuffer. The player is
                // placed before the camera copies actor 0's layer and position.
                backOffsetX = -backShiftX;
                backOffsetY = -backShiftY;
                initSlot(0, spawnX, spawnY, spawnLayer);
                // A fall before the first checkpoint restores this start, not the state loadLevel
                // saved before the player was placed.
                saveCheckpoint();
                cameraLayer = actorLayer[0];
                cameraX = unitX[0];
                cameraY = unitY[0];
                cameraOffset = 0;
                return;
            }
            case 4: {
                playStartSound();
                if (CGame.previousScene == 5) {
                    selectedIndex = 1;
                    return;
                } else if (CGame.previousScene == 11) {
                    if (unlockedCount > 0) {
                        selectedIndex = 2;
                        return;
                    }
                    selectedIndex = 1;
                    return;
                } else {
                    selectedIndex = 0;
                    return;
                }
            }
            case 5:
                playStartSound();
                // These arrays are freed again by resetTransientState when this scene is left.
                levelCellFade = new int[levelNames.length];
                levelCellFadeColors = new int[levelNames.length];
                levelMenuRow = 0;
                listScroll = 0;
                listConfirmed = false;
                for (int i = 0; i < levelNames.length; i++) {
                    levelCellFade[i] = 0;
                    levelCellFadeColors[i] = 0;
                }
                scrollDelay = 0;
                levelMenuTargetOffset = 0;
                currentOffsetY = 0;
                selectedIndex = 0;
                return;
            case 6: {
                // Coming back from scene 24 keeps the existing snapshot and player state. This
                // return skips the velocity reset and the blur.
                if (CGame.previousScene == 24) {
                    selectedIndex = 2;
                    return;
                }
                selectedIndex = 0;
                actorVelocity[playerIndex] = 0;
                actorVelZ[playerIndex] = 0;
                hitCounter = 0;
                gameActive = false;
                // Paint one gameplay frame, then replace it with a blurred copy that
                // averages the pixels three steps left, right, above and below
                CGame.currentScene = 3;
                instance.paint(screenGraphics);
                CGame.currentScene = 6;
                screenImage.getRGB(screenPixels, 0, screenWidth, 0, 0, screenWidth, screenHeight);
                int rowStep = 3 * screenWidth;
                int factor = 1;
                // The gain follows the level's stage byte (its tileset), not CGame's saved level count.
                int tilesetIndex = activeTileset;
                // The scale is applied to the sum of four samples and shifted by 14, so the
                // overall gain is factor * 4 / 16384: about 1.05 for level 0, 1.15 for level 1,
                // 1.2 for level 2 and 1.3 for level 3. 4096 would be a plain average. Any other
                // level keeps factor 1, and 4 * 255 * 1 >> 14 is 0, so every channel comes out 0.
                if (tilesetIndex == 0) {
                    factor = 4300;
                } else if (tilesetIndex == 1) {
                    factor = 4710;
                } else if (tilesetIndex == 2) {
                    factor = 4915;
                } else if (tilesetIndex == 3) {
                    factor = 5324;
                }
                int scale = factor;
                int pixel = 0;
                // The blur works in place, so the left sample (pixel - 3) and the up sample (pixel
                // - rowStep) have already been overwritten with blurred values by the time they
                // are read; only right and down still hold the painted frame.
                for (int y = 0; y < screenHeight; y++) {
                    for (int x = 0; x < screenWidth; x++) {
                        int left;
                        // Samples that fall outside the screen count as 0, so the outer three
                        // pixels on each side are darker than the middle.
                        if (x - 3 >= 0) {
                            left = screenPixels[pixel - 3];
                        } else {
                            left = 0;
                        }
                        int right;
                        if (x + 3 < screenWidth) {
                            right = screenPixels[pixel + 3];
                        } else {
                            right = 0;
                        }
                        int up;
                        if (y - 3 >= 0) {
                            up = screenPixels[pixel - rowStep];
                        } else {
                            up = 0;
                        }
                        int down;
                        if (y + 3 < screenHeight) {
                            down = screenPixels[pixel + rowStep];
                        } else {
                            down = 0;
                        }
                        int redSum;
                        int red = ((redSum = (left & 0xff0000) + (right & 0xff0000) + (up & 0xff0000) + (down & 0xff0000))
                                >> 16) * scale >> 14;
                        int greenSum;
                        int green = ((greenSum = (left & 0xff00) + (right & 0xff00) + (up & 0xff00) + (down & 0xff00)) >> 8)
                                * scale >> 14;
                        int blueSum;
                        int blue = (blueSum = (left & 0xff) + (right & 0xff) + (up & 0xff) + (down & 0xff)) * scale >> 14;
                        // The clamps are needed because the gain is above 1. For example, four
                        // samples at 255 on level 3 give 1020 * 5324 >> 14 = 331.
                        if (red > 255) {
                            red = 255;
                        }
                        if (green > 255) {
                            green = 255;
                        }
                        if (blue > 255) {
                            blue = 255;
                        }
                        // The result has no alpha bits, and drawRGB is called with processAlpha
                        // false, so the snapshot is drawn without transparency.
                        screenPixels[pixel] = red << 16 | green << 8 | blue;
                        pixel++;
                    }
                }
                screenGraphics.drawRGB(screenPixels, 0, screenWidth, 0, 0, screenWidth, screenHeight, false);
                return;
            }
            case 7:
                playStartSound();
                selectedIndex = 0;
                startTime = System.currentTimeMillis();
                return;
            case 8:
                startTime = System.currentTimeMillis();
                playStartSound();
                if (CGame.previousScene == 7) {
                    selectedIndex = 4;
                    return;
                } else {
                    selectedIndex = 0;
                    return;
                }
            case 9: {
                releaseResources();
                resetStageState();
                animStep = 0;
                loadProgress = 0;
                loadPhase = 0;
                animSpeed = 1;
                break;
            }
            case 10:
                String helpBody;
                String buyNotice;
                playStartSound();
                helpDemoTick = -5;
                selectedIndex = 0;
                buyNotice = "";
                if (hasBuyLink) {
                    if (demoMode) {
                        buyNotice = buyNotice + labels[62] + "\n";
                    } else {
                        buyNotice = buyNotice + buyLabel + ":\n" + labels[63] + "\n\n";
                    }
                }
                helpBody = buyNotice + labels[61] + "\n\n";
                helpBody = helpBody + labels[64] + (pointerUsed ? labels[74] : labels[75]);
                wrapText(labels[60] + "\n\n" + helpBody, (screenWidth - 8), 5324 * screenWidth / 240, 0 * screenWidth / 240);
                infoScroll = 0;
                return;
            case 11:
                playStartSound();
                selectedIndex = 0;
                scrollTargetY = 0;
                scrollY = 0;
                listScroll = 0;
                listConfirmed = false;
                loadFrames(0, 7);
                itemTotal = 0;
                // itemCounts must have at least one entry per level name.
                for (int i = 0; i < levelNames.length; i++) {
                    itemTotal += itemCounts[i];
                }
                return;
            case 12: {
                releaseResources();
                resetStageState();
                int desc = 0;
                // The text for all levels unlocked takes priority over demo mode. Inside demo
                // mode, the hasBuyLink flag picks between two texts.
                if (unlockedCount == levelNames.length) {
                    desc = 49;
                } else if (demoMode) {
                    if (hasBuyLink) {
                        desc = 58;
                    } else {
                        desc = 59;
                    }
                } else {
                    desc = 48;
                }
                // Split the chosen text into lines at '\n'
                lines = null;
                int lineCount = 0;
                for (int i = 0; i < labels[desc].length(); i++) {
                    if (labels[desc].charAt(i) == '\n') {
                        lineCount++;
                    }
                }
                lines = new String[lineCount + 1];
                int lineIndex = 0;
                int lastStart = 0;
                for (int i2 = 0; i2 < labels[desc].length(); i2++) {
                    if (labels[desc].charAt(i2) == '\n') {
                        lines[lineIndex++] = labels[desc].substring(lastStart, i2);
                        lastStart = i2 + 1;
                    }
                }
                lines[lineIndex] = labels[desc].substring(lastStart, labels[desc].length());
                endingDone = false;
                endingSkipped = false;
                endingTimer = 0;
                endingDelay = 2000;
                startTime = System.currentTimeMillis();
                initParticles();
                initPlatforms();
                loadFrames(2, 17);
                loadFrames(2, 18);
                loadFrames(2, 19);
                return;
            }
            case 13:
                selectedIndex = 0;
                return;
            case 17:
                playStartSound();
                focusedItem = -1;
                // The menu images are dropped here. Case 2 reloads each one only if it is null, so
                // they come back the next time the menu opens.
                menuImage = null;
                frameLastImage = null;
                frameFirstImage = null;
                CGame.gcPause();
                return;
            case 18:
                selectedIndex = defaultSelection;
                return;
            case 19:
                return;
            case 20:
                playStartSound();
                selectedIndex = 0;
                return;
            case 28:
                playStartSound();
                selectedIndex = 0;
                return;
            default:
                break;
        }
    }


    public static final void createBackBuffer() {
        // Each dimension is rounded up to whole 25x15 tiles, plus one spare tile. For example,
        // 240x320 gives 11 columns and 23 rows, a 275x345 image, and margins of 44 and 92.
        backCols = (screenWidth + 25 - 1) / 25 + 1;
        backRows = (screenHeight + 15 - 1) / 15 + 1;
        backShiftX = backCols << 2;
        backShiftY = backRows << 2;
        backWidth = backCols * 25;
        backHeight = backRows * 15;
        backBuffer = Image.createImage(backCols * 25, backRows * 15);
        backGraphics = backBuffer.getGraphics();
        // A new mutable MIDP image starts out white, so it is filled with black before any tiles
        // are drawn.
        backGraphics.setColor(0);
        backGraphics.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
    }


    /**
     * The arrays that are walked element by element are null-checked first, so calling this twice
     * in a row, or before any level is loaded, is harmless.
     */
    public static final void releaseResources() {
        cellGrid = null;
        if (tileHalves != null) {
            for (int i = 0; i < tileHalves.length; i++) {
                tileHalves[i] = null;
                blockTileIds[i] = null;
                tileBoundX[i] = null;
                tileBoundY[i] = null;
                blockTileLayers[i] = null;
            }
            tileHalves = null;
            blockTileIds = null;
            tileBoundX = null;
            tileBoundY = null;
            blockTileLayers = null;
        }
        if (cellGrid != null) {
            for (int i = 1; i < cellGrid.length; i++) {
                cellGrid[i] = null;
            }
            cellGrid = null;
        }
        boxLegStep = null;
        boxLoopPoint = null;
        enemyFlags = null;
        boxRunState = null;
        boxSizeKind = null;
        boxFixedPointX = null;
        boxFixedPointY = null;
        boxFixedPointZ = null;
        boxPosX = null;
        boxPosY = null;
        npcZ = null;
        npcDir = null;
        npcFrame = null;
        npcTimer = null;
        boxDirection = null;
        doorLock = null;
        doorKey = null;
        doorType = null;
        doorPosX = null;
        doorPosY = null;
        // This loop clears boxPathY, boxPathZ, boxLegSteps and boxWaitTimes by the same index.
        // Those arrays must be non-null and at least as long as boxPathX whenever boxPathX
        // is set.
        if (boxPathX != null) {
            for (int i = 0; i < boxPathX.length; i++) {
                boxPathX[i] = null;
                boxPathY[i] = null;
                boxPathZ[i] = null;
                boxLegSteps[i] = null;
                boxWaitTimes[i] = null;
            }
        }
        boxPathX = null;
        boxPathY = null;
        boxPathZ = null;
        boxLegSteps = null;
        boxWaitTimes = null;
        gateKind = null;
        gateX = null;
        gateY = null;
        gateZ = null;
        gateSideStartDelay = null;
        gateSideCountdown = null;
        gateSideInterval = null;
        gateSideFrame = null;
        bombY = null;
        bombZ = null;
        bombSpeed = null;
        bombActive = null;
        bombOffMap = null;
        offMapBombIndices = null;
        checkpointX = null;
        checkpointY = null;
        checkpointLayer = null;
        checkpointZ = null;
        checkpointHalfW = null;
        checkpointHalfH = null;
        pickupX = null;
        pickupY = null;
        pickupZ = null;
        sensorKind = null;
        pickupAnimFrame = null;
        pickupActive = null;
        triggerKind = null;
        triggerTarget = null;
        triggerValue = null;
        switchX = null;
        switchY = null;
        switchZ = null;
        switchVisibility = null;
        switchPressLimit = null;
        switchPressCount = null;
        switchMode = null;
        switchPlacement = null;
        switchBoxIndex = null;
        switchGroupLeader = null;
        switchGroupOrdered = null;
        switchOthersNeeded = null;
        switchPressed = null;
        switchTriggerCount = null;
        enemyAnimFrame = null;
        particleVisible = null;
        enemyAnimTimer = null;
        if (switchTriggerIds != null) {
            for (int i = 0; i < switchTriggerIds.length; i++) {
                switchTriggerIds[i] = null;
            }
        }
        switchTriggerIds = null;
        replayCellX = null;
        replayCellY = null;
        replayCellZ = null;
        replayCellRecording = null;
        replayCellSyncBox = null;
        scaleTileVisible = null;
        scaleTileGrows = null;
        scaleTileFrame = null;
        scaleTileFrameTimer = null;
        scaleTileX = null;
        scaleTileY = null;
        scaleTileZ = null;
        savedBoxRunState = null;
        savedBoxLegStep = null;
        savedBoxDirection = null;
        savedBoxFixedPointX = null;
        savedBoxFixedPointY = null;
        savedBoxFixedPointZ = null;
        savedBoxLegsLeft = null;
        savedBoxWaitTimer = null;
        savedBoxWaypoint = null;
        savedSwitchPressed = null;
        savedBombZ = null;
        savedBombActive = null;
        savedPickupActive = null;
        savedGateKind = null;
    }


    /**
     * These ids are the same ones that loadTilesets passes as the second argument to loadFrames.
     * This includes 2 to 5 from loadFrames(0, tilesetIndex + 2). Keep the two lists in step, or
     * sprites from the previous level stay loaded.
     */
    public static final void resetStageState() {
        currentStage = -1;
        CGame.unloadSpriteData(1, true);
        CGame.unloadSpriteData(2, true);
        CGame.unloadSpriteData(3, true);
        CGame.unloadSpriteData(4, true);
        CGame.unloadSpriteData(5, true);
        CGame.unloadSpriteData(6, true);
        CGame.unloadSpriteData(7, true);
        CGame.unloadSpriteData(8, true);
        CGame.unloadSpriteData(10, true);
        CGame.unloadSpriteData(11, true);
        CGame.unloadSpriteData(12, true);
        CGame.unloadSpriteData(14, true);
        CGame.unloadSpriteData(15, true);
        CGame.unloadSpriteData(16, true);
        CGame.unloadSpriteData(17, true);
        CGame.unloadSpriteData(18, true);
        CGame.unloadSpriteData(19, true);
        CGame.unloadSpriteData(22, true);
        for (int i = 0; i < tilesetImages.length; i++) {
            tilesetImages[i] = null;
            tilesetMasks[i] = null;
        }
    }


    /**
     * Each level file holds an int id, an int length followed by that many characters of
     * description, five shorts of star times, and one short default score, in that order.
     */
    public static final void loadLevelHeaders() {
        levelIds = new int[levelNames.length];
        levelDescriptions = new String[levelNames.length];
        starTimes = new short[levelNames.length * 5];
        levelCoinTotals = new short[levelNames.length];
        for (int i = 0; i < levelNames.length; i++) {
            InputStream levelInputStream = CGame.openResource(levelNames[i]);
            levelIds[i] = CGame.readInt(levelInputStream);
            levelDescriptions[i] = CGame.readString(CGame.readInt(levelInputStream), levelInputStream);
            for (int star = 0; star < 5; star++) {
                // The product is taken before the division, so 455 becomes 10010 / 100 = 100, and
                // 1000 becomes 220. Star times are stored flat, five per level, at index i * 5 +
                // star.
                starTimes[i * 5 + star] = (short) (CGame.readShort(levelInputStream) * 22 / 100);
            }
            levelCoinTotals[i] = CGame.readShort(levelInputStream);
            CGame.closeInput(levelInputStream);
        }
    }


    // Maps a combined code (low nibble + high nibble * 11 + flag * 121) to a tile id
    public static final void initTileCodeTable() {
        // Built once; later calls reuse the same table.
        if (tileCodeTable != null) {
            return;
        }
        tileCodeTable = new byte[363];
        tileCodeTable[0] = 0;
        tileCodeTable[121] = 1;
        tileCodeTable[124] = 19;
        tileCodeTable[125] = 20;
        tileCodeTable[126] = 21;
        tileCodeTable[127] = 22;
        tileCodeTable[132] = 7;
        tileCodeTable[134] = 5;
        tileCodeTable[135] = 59;
        tileCodeTable[136] = 60;
        tileCodeTable[137] = 61;
        tileCodeTable[138] = 62;
        tileCodeTable[139] = 51;
        tileCodeTable[140] = 52;
        tileCodeTable[141] = 53;
        tileCodeTable[142] = 54;
        tileCodeTable[143] = 9;
        tileCodeTable[144] = 3;
        tileCodeTable[146] = 83;
        tileCodeTable[147] = 84;
        tileCodeTable[148] = 85;
        tileCodeTable[149] = 86;
        tileCodeTable[150] = 75;
        tileCodeTable[151] = 76;
        tileCodeTable[152] = 77;
        tileCodeTable[153] = 78;
        tileCodeTable[155] = 67;
        tileCodeTable[156] = 91;
        tileCodeTable[157] = 11;
        tileCodeTable[158] = 32;
        tileCodeTable[159] = 31;
        tileCodeTable[160] = 29;
        tileCodeTable[166] = 68;
        tileCodeTable[167] = 92;
        tileCodeTable[169] = 12;
        tileCodeTable[170] = 30;
        tileCodeTable[171] = 28;
        tileCodeTable[177] = 69;
        tileCodeTable[178] = 93;
        tileCodeTable[181] = 13;
        tileCodeTable[182] = 27;
        tileCodeTable[188] = 70;
        tileCodeTable[189] = 94;
        tileCodeTable[193] = 14;
        tileCodeTable[202] = 38;
        tileCodeTable[203] = 37;
        tileCodeTable[204] = 35;
        tileCodeTable[214] = 36;
        tileCodeTable[215] = 34;
        tileCodeTable[226] = 33;
        tileCodeTable[242] = 2;
        tileCodeTable[249] = 23;
        tileCodeTable[250] = 24;
        tileCodeTable[251] = 25;
        tileCodeTable[252] = 26;
        tileCodeTable[253] = 8;
        tileCodeTable[255] = 6;
        tileCodeTable[256] = 55;
        tileCodeTable[257] = 56;
        tileCodeTable[258] = 57;
        tileCodeTable[259] = 58;
        tileCodeTable[260] = 63;
        tileCodeTable[261] = 64;
        tileCodeTable[262] = 65;
        tileCodeTable[263] = 66;
        tileCodeTable[264] = 10;
        tileCodeTable[265] = 4;
        tileCodeTable[267] = 79;
        tileCodeTable[268] = 80;
        tileCodeTable[269] = 81;
        tileCodeTable[270] = 82;
        tileCodeTable[271] = 87;
        tileCodeTable[272] = 88;
        tileCodeTable[273] = 89;
        tileCodeTable[274] = 90;
        tileCodeTable[283] = 50;
        tileCodeTable[284] = 49;
        tileCodeTable[285] = 47;
        tileCodeTable[295] = 48;
        tileCodeTable[296] = 46;
        tileCodeTable[307] = 45;
        tileCodeTable[320] = 71;
        tileCodeTable[321] = 95;
        tileCodeTable[326] = 15;
        tileCodeTable[327] = 44;
        tileCodeTable[328] = 43;
        tileCodeTable[329] = 41;
        tileCodeTable[331] = 72;
        tileCodeTable[332] = 96;
        tileCodeTable[338] = 16;
        tileCodeTable[339] = 42;
        tileCodeTable[340] = 40;
        tileCodeTable[342] = 73;
        tileCodeTable[343] = 97;
        tileCodeTable[350] = 17;
        tileCodeTable[351] = 39;
        tileCodeTable[353] = 74;
        tileCodeTable[354] = 98;
        tileCodeTable[362] = 18;
    }


    public static final void buildTileMap() {
        initTileCodeTable();
        for (int layer = 1; layer < cellGrid.length; ++layer) {
            for (int row = 0; row < mapHeight; ++row) {
                for (int col = 0; col < mapWidth; ++col) {
                    if (cellGrid[layer][col + row * mapWidth] == 0) continue;
                    for (int dx = 0; dx < 2; ++dx) {
                        // the first layer spans three rows, the others four
                        for (int dy = 0; dy < (layer == 1 ? 3 : 4); ++dy) {
                            // Java's % keeps the sign, so shade is 1 or 2 by diagonal parity only
                            // while col - row + originX is not negative.
                            int shade = (col - row + originX) % 2 + 1;
                            int tileX = col - row + originX + dx;
                            int baseY = col + row + originY + dy;
                            // Each layer below layerCount is pushed down two more rows, and the
                            // top layer gets no offset.
                            int tileY = baseY + (layerCount - layer) * 2;
                            // Splits the tile position into a block and a cell inside it: with
                            // blockSize 8, tileX 19 and tileY 10 give block 2 + 1 * blockColumns and
                            // cell 3 + 2 * 8 = 19.
                            int block = tileX / blockSize + tileY / blockSize * blockColumns;
                            // only blocks whose bit is set in the mask hold tile data
                            if ((blockPresentBits[block / 8] >> 8 - (block % 8 + 1) & 1) == 1) {
                                int cell = tileX % blockSize + tileY % blockSize * blockSize;
                                if (dx == 0 && dy == 0) {
                                    // The top row keeps whatever an earlier layer left in the high
                                    // nibble and only replaces the low nibble with the shade.
                                    blockTileIds[block][cell] = (byte)(blockTileIds[block][cell] & 240);
                                    blockTileIds[block][cell] = (byte)(blockTileIds[block][cell] | shade);
                                    tileHalves[block][cell] = 2;
                                } else if (dx == 1 && dy == 0) {
                                    blockTileIds[block][cell] = (byte)(blockTileIds[block][cell] & 240);
                                    blockTileIds[block][cell] = (byte)(blockTileIds[block][cell] | shade);
                                    tileHalves[block][cell] = 1;
                                } else if (dx == 0 && dy == 1) {
                                    // The second row starts from zero, so anything an earlier
                                    // layer wrote to this cell is dropped.
                                    blockTileIds[block][cell] = 0;
                                    blockTileIds[block][cell] = (byte)(blockTileIds[block][cell] | shade << 4 & 240);
                                    blockTileIds[block][cell] = (byte)(blockTileIds[block][cell] | primaryTiles[layer - 1]);
                                    tileHalves[block][cell] = 1;
                                } else if (dx == 1 && dy == 1) {
                                    blockTileIds[block][cell] = 0;
                                    blockTileIds[block][cell] = (byte)(blockTileIds[block][cell] | shade << 4 & 240);
                                    blockTileIds[block][cell] = (byte)(blockTileIds[block][cell] | floorCodes[layer - 1]);
                                    tileHalves[block][cell] = 2;
                                } else if (layer == 1) {
                                    if (dx == 0 && dy == 2) {
                                        blockTileIds[block][cell] = (byte)(blockTileIds[block][cell] | primaryTiles[layer - 1] << 4 & 240);
                                        tileHalves[block][cell] = 1;
                                    } else if (dx == 1 && dy == 2) {
                                        blockTileIds[block][cell] = (byte)(blockTileIds[block][cell] | floorCodes[layer - 1] << 4 & 240);
                                        tileHalves[block][cell] = 2;
                                    }
                                } else if (dx == 0 && dy == 2) {
                                    blockTileIds[block][cell] = 0;
                                    blockTileIds[block][cell] = (byte)(blockTileIds[block][cell] | primaryTiles[layer - 1] << 4 & 240);
                                    blockTileIds[block][cell] = (byte)(blockTileIds[block][cell] | primaryTiles[layer - 1]);
                                    tileHalves[block][cell] = 1;
                                } else if (dx == 1 && dy == 2) {
                                    blockTileIds[block][cell] = 0;
                                    blockTileIds[block][cell] = (byte)(blockTileIds[block][cell] | floorCodes[layer - 1] << 4 & 240);
                                    blockTileIds[block][cell] = (byte)(blockTileIds[block][cell] | floorCodes[layer - 1]);
                                    tileHalves[block][cell] = 2;
                                } else if (dx == 0 && dy == 3) {
                                    // If an earlier layer left a value only in the high nibble, it
                                    // is moved down (0x30 becomes 0x03) so the next line keeps it.
                                    // Sign extension from >> is cleared by the & 15 that follows.
                                    if (tileHalves[block][cell] != 1 && (blockTileIds[block][cell] & 240) != 0 && (blockTileIds[block][cell] & 15) == 0) {
                                        blockTileIds[block][cell] = (byte)(blockTileIds[block][cell] >> 4);
                                    }
                                    blockTileIds[block][cell] = (byte)(blockTileIds[block][cell] & 15);
                                    blockTileIds[block][cell] = (byte)(blockTileIds[block][cell] | primaryTiles[layer - 1] << 4 & 240);
                                    tileHalves[block][cell] = 1;
                                } else if (dx == 1 && dy == 3) {
                                    if (tileHalves[block][cell] != 2 && (blockTileIds[block][cell] & 240) != 0 && (blockTileIds[block][cell] & 15) == 0) {
                                        blockTileIds[block][cell] = (byte)(blockTileIds[block][cell] >> 4);
                                    }
                                    blockTileIds[block][cell] = (byte)(blockTileIds[block][cell] & 15);
                                    blockTileIds[block][cell] = (byte)(blockTileIds[block][cell] | floorCodes[layer - 1] << 4 & 240);
                                    tileHalves[block][cell] = 2;
                                }
                                // Every row but the top records this map cell in the even slot and
                                // the layer in the high nibble of blockTileLayers. The byte casts wrap
                                // col and row values above 127.
                                if (dy != 0) {
                                    tileBoundX[block][cell * 2] = (byte)col;
                                    tileBoundY[block][cell * 2] = (byte)row;
                                    blockTileLayers[block][cell] = (byte)(blockTileLayers[block][cell] & 15);
                                    blockTileLayers[block][cell] = (byte)(blockTileLayers[block][cell] | layer << 4 & 240);
                                }
                                // Every row but the bottom one (row 2 for layer 1, row 3
                                // otherwise) records this map cell in the odd slot and the layer
                                // in the low nibble.
                                if (layer != 1 && dy != 3 || layer == 1 && dy != 2) {
                                    tileBoundX[block][cell * 2 + 1] = (byte)col;
                                    tileBoundY[block][cell * 2 + 1] = (byte)row;
                                    blockTileLayers[block][cell] = (byte)(blockTileLayers[block][cell] & 240);
                                    blockTileLayers[block][cell] = (byte)(blockTileLayers[block][cell] | layer & 15);
                                }
                            }
                        }
                    }
                }
            }
        }
        for (int block = 0; block < blockRows * blockColumns; ++block) {
            // Bits are read most significant first: block 10 is bit 8 - (2 + 1) = 5 of byte 1.
            if ((blockPresentBits[block / 8] >> 8 - (block % 8 + 1) & 1) != 1) continue;
            for (int cell = 0; cell < blockSize * blockSize; ++cell) {
                // High nibble + low nibble * 11 + flag * 121. For example, 0x32 with flag 1 gives
                // 3 + 2 * 11 + 121 = 146, which maps to 83. Both nibbles must be at most 10 and
                // the flag at most 2 to stay inside the 363-entry table. Codes with no entry
                // become tile 0.
                int code = ((blockTileIds[block][cell] >> 4 & 15) + (blockTileIds[block][cell] & 15) * 11 + tileHalves[block][cell] * 11 * 11);
                blockTileIds[block][cell] = tileCodeTable[code];
            }
            // The flags are freed as each block is converted, and the whole array is nulled below,
            // so this method cannot run again until tileHalves is rebuilt.
            tileHalves[block] = null;
        }
        tileHalves = null;
    }


    public static final void loadTexts(int language) {
        // The file holds a short count, then count entries of five UTF strings each, in the order
        // of localeCodes.
        InputStream in = GameCanvas.class.getResourceAsStream("/text.bin");
        DataInputStream dataInputStream = new DataInputStream(in);
        try {
            short count;
            labels = new String[count = dataInputStream.readShort()];
            for (int i = 0; i < count; ++i) {
                // each entry holds one text per language
                for (int lang = 0; lang < 5; ++lang) {
                    if (lang == language) {
                        labels[i] = dataInputStream.readUTF();
                    } else {
                        dataInputStream.readUTF();
                    }
                }
            }
        }
        catch (Exception exception) {
        }
        CGame.closeInput(dataInputStream);
        // levelDescriptions must already be allocated, and labels must reach index 77 + its length
        // - 1.
        for (int i = 0; i < levelDescriptions.length; ++i) {
            levelDescriptions[i] = labels[77 + i];
        }
        // The placeholder takes label 73 when GameConfig.useAltSoftKeyLabel is set, otherwise label 72.
        labels[75] = replaceAll("%{l_soft}", GameConfig.useAltSoftKeyLabel ? labels[73] : labels[72], labels[75]);
        labels[74] = replaceAll("%{l_soft}", GameConfig.useAltSoftKeyLabel ? labels[73] : labels[72], labels[74]);
    }


    public static final String replaceAll(String pattern, String replacement, String text) {
        int position;
        // The pattern must be non-empty and must not occur in the replacement, or this loop never
        // ends.
        while ((position = text.indexOf(pattern)) >= 0) {
            text = new StringBuffer(String.valueOf(text.substring(0, position))).append(replacement).append(text.substring(position + pattern.length())).toString();
        }
        return text;
    }


    public static final void initMusic() {
        if (!soundsInitialized) {
            // This swap happens before flags is sized, so flags always matches the list that is
            // passed on.
            if (GameConfig.debugMode) {
                musicFiles = debugMusicFiles;
            }
            soundsInitialized = true;
            boolean[] flags = new boolean[musicFiles.length];
            // Only sound 0 gets a true flag. Sound 0 is the one playStartSound uses.
            flags[0] = true;
            GameConfig.initSounds(musicFiles, flags);
        }
    }


    public static final void playStartSound() {
        if (musicSetting == 0) {
            return;
        }
        initMusic();
        GameConfig.playSound(0, 1);
    }


    public static final void playTrack() {
        if (musicSetting == 0) {
            return;
        }
        initMusic();
        int sound;
        // Tracks start at index 1 because 0 belongs to the start sound. Pages past the end of the
        // list fall back to track 1.
        if ((sound = musicTrackIndex + 1) >= musicFiles.length) {
            sound = 1;
        }
        // Sounds are stopped only when the track changes, so asking for the current track again
        // does not stop it first.
        if (currentTrackIndex != sound) {
            currentTrackIndex = sound;
            stopSounds();
        }
        GameConfig.playSound(sound, -1);
    }


    public static final void stopSounds() {
        GameConfig.stopAll();
    }


    public static final void toggleMusic() {
        // Flips 0 and 1. Any other value is forced to 1, for example 2 becomes 1.
        musicSetting = (byte)Math.abs(musicSetting - 1);
        if (musicSetting == 0) {
            stopSounds();
            return;
        }
        playTrack();
    }


    public static final void toggleVibration() {
        // While GameConfig.noVibration is set the setting cannot change and nothing is saved.
        if (GameConfig.noVibration) {
            return;
        }
        // Same 0/1 flip as toggleMusic.
        vibrationSetting = (byte)Math.abs(vibrationSetting - 1);
        if (vibrationSetting == 1) {
            CGame.vibratePulse(10);
            CGame.vibratePulse(10);
            CGame.vibratePulse(10);
        }
        CGame.saveData();
        if (vibrationSetting == 1) {
            CGame.vibratePulse(30);
        }
    }


    public static final void cycleLanguage(int step) {
        int i = 0;
        int index = 0;
        // If the current language is not in the list, i stays 0 and the step counts from the first
        // entry.
        while (index < offeredLanguageCount) {
            if (offeredLanguages[index] == currentLanguage) {
                i = index;
                break;
            }
            ++index;
        }
        // Adding offeredLanguageCount keeps a backward step non-negative: with i 0, step -1 and 3
        // languages, (0 - 1 + 3) % 3 = 2. This holds only for steps of at least -offeredLanguageCount.
        currentLanguage = (byte)offeredLanguages[(i + step + offeredLanguageCount) % offeredLanguageCount];
        GameCanvas.loadTexts(currentLanguage);
    }


    public static final String getBuyLabel() {
        // The key is per locale, for example "C2M-Label-de-DE" when currentLanguage is 2.
        String key = new StringBuffer("C2M-Label-").append(localeCodes[currentLanguage]).toString();
        String value;
        if ((value = ((MIDlet)CGame.instance).getAppProperty(key)) == null || value.length() == 0) {
            // A missing or empty property falls back to label 56 in demo mode and label 55
            // otherwise.
            value = demoMode ? labels[56] : labels[55];
        }
        return value;
    }


    public static final String getBuyUrl() {
        String key = new StringBuffer("C2M-URL-").append(localeCodes[currentLanguage]).toString();
        String value;
        if ((value = ((MIDlet)CGame.instance).getAppProperty(key)) != null && value.length() != 0) {
            return value;
        }
        // A missing or empty property yields null rather than an empty string.
        return null;
    }


    public static final boolean isBuyEnabled(boolean inMenu) {
        String value;
        if ((value = ((MIDlet)CGame.instance).getAppProperty("C2M-BuySetup")) == null || value.length() == 0) {
            return false;
        }
        if (inMenu) {
            // Plain substring test, so one property value can enable both the menu and the exit
            // case.
            if (value.indexOf("menu") > -1) {
                return true;
            }
            return false;
        }
        if (value.indexOf("exit") > -1) {
            return true;
        }
        return false;
    }


    public static final boolean isDemo() {
        String value;
        // A missing or empty property always means demo.
        if ((value = ((MIDlet)CGame.instance).getAppProperty("C2M-Demo")) == null || value.length() == 0) {
            return true;
        }
        // only one specific property value unlocks the full version
        if (value.trim().hashCode() == 231947905) {
            return false;
        }
        return true;
    }


    public static final void loadLanguageList() {
        String value;
        // Without the property, all five languages are offered in localeCodes order.
        if ((value = ((MIDlet)CGame.instance).getAppProperty("C2M-LangList")) == null || value.length() == 0) {
            offeredLanguageCount = 5;
            offeredLanguages[0] = 0;
            offeredLanguages[1] = 1;
            offeredLanguages[2] = 2;
            offeredLanguages[3] = 3;
            offeredLanguages[4] = 4;
            return;
        }
        offeredLanguageCount = 0;
        // The list always follows localeCodes order, whatever order the property uses, and
        // matching is by substring.
        if (value.indexOf("fr-FR") > -1) {
            offeredLanguages[offeredLanguageCount++] = 0;
        }
        if (value.indexOf("en-GB") > -1) {
            offeredLanguages[offeredLanguageCount++] = 1;
        }
        if (value.indexOf("de-DE") > -1) {
            offeredLanguages[offeredLanguageCount++] = 2;
        }
        if (value.indexOf("es-ES") > -1) {
            offeredLanguages[offeredLanguageCount++] = 3;
        }
        if (value.indexOf("it-IT") > -1) {
            offeredLanguages[offeredLanguageCount++] = 4;
        }
        // If nothing matched, index 1 ("en-GB") is the only language.
        if (offeredLanguageCount == 0) {
            offeredLanguages[offeredLanguageCount++] = 1;
        }
    }


    public final void updateScreenSize(Graphics g) {
        if (GameConfig.fixedScreenSize) {
            screenWidth = GameConfig.fixedScreenWidth;
            screenHeight = GameConfig.fixedScreenHeight;
        } else if (g != null && GameConfig.fullScreen && GameConfig.screenSizeMode == 1) {
            screenWidth = g.getClipWidth();
            screenHeight = g.getClipHeight();
        } else {
            screenWidth = this.getWidth();
            screenHeight = this.getHeight();
        }
        // Multiplying before dividing keeps precision, and the next two lines round down to a
        // multiple of 10. A 240 by 320 screen gives 288 rounded to 280, and 640, which are the
        // field defaults.
        spriteCullRangeX = screenWidth * 30 / 25;
        spriteCullRangeY = screenHeight * 30 / 15;
        spriteCullRangeX = GameCanvas.spriteCullRangeX / 10 * 10;
        spriteCullRangeY = GameCanvas.spriteCullRangeY / 10 * 10;
        int width = pauseMenuWidth = screenWidth;
        int height = pauseMenuHeight = screenHeight;
        // The pixel buffer and the off-screen image are reallocated on every call, at the size
        // just chosen.
        GameCanvas.pixelBuffer = screenPixels = new int[width * height];
        background = screenImage = backImage = Image.createImage(width, height);
        cachedGraphics = screenGraphics = background.getGraphics();
    }
}
