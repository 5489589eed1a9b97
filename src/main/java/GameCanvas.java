import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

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
     * These two widths have fixed start values, while screenWidth2 and screenHeight near the end
     * start at 0 until assigned.
     */
    public static int unitWidth = 280;
    public static int screenWidth = 640;
    public static boolean ready;
    public static String statusText;
    public static String titleText;
    /**
     * These are five tags in language-region form with a hyphen, so valid indexes are 0 to 4. An
     * exact string comparison will not match an underscore form such as fr_FR.
     */
    public static String[] localeCodes = {"fr-FR", "en-GB", "de-DE", "es-ES", "it-IT"};
    /**
     * These five counters start at zero, with an index range of 0 to 4.
     */
    public static int[] counters = new int[5];
    public static int frameCounter2;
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
    public static boolean finished = false;
    public static boolean paused2;
    public static boolean isFinished;
    public static int cameraX5;
    public static int cameraY5;
    public static int tickCount;
    public static boolean debugMode = false;
    /**
     * Arrays declared without an initializer, here and below, stay null until assigned, and
     * indexing one earlier throws NullPointerException. Uninitialised numeric fields start at 0
     * and booleans at false.
     */
    public static int[] tileIds2;
    public static int[] itemColors;
    public static boolean gameOver;
    public static int unlockedCount = 0;
    /**
     * Byte fields hold -128 to 127, and incrementing past 127 wraps to -128 rather than failing.
     */
    public static byte musicOn2 = 0;
    /**
     * difficulty and difficulty2 both start at 1, not the default 0, so code that reads them
     * before any assignment sees 1.
     */
    public static byte difficulty = 1;
    public static byte difficulty2 = 1;
    public static int bestScore = 0;
    public static int cameraY = 0;
    public static int currentLevel;
    public static int[] bestTimes;
    public static int[] itemCounts;
    public static int[] bestStars;
    public static int animTick = 0;
    public static int animationTick = 0;
    public static int cursorIndex = 0;
    public static int itemIndex;
    public static int currentStep;
    public static int coinCount;
    public static boolean soundOn;
    public static int lives;
    public static int coins;
    public static int animStep;
    public static int animSpeed;
    public static int resultCode;
    public static int bounceOffset;
    public static String[] labels;
    public static String[] lines;
    public static int cameraX;
    public static int animPhase;
    public static int currentTime;
    public static int bestTotalTime;
    public static int animFrame;
    public static int animPhase2;
    /**
     * -1 lies outside every array index range, so it can never be mistaken for a stored index.
     * currentStage, hoverIndex and activeSprite use the same start value.
     */
    public static int lastSceneId = -1;
    public static int currentStage = -1;
    public static int hoverIndex = -1;
    public static boolean comboActive;
    public static byte comboKind;
    public static int comboPoints;
    public static int comboTimer;
    public static short[][] animFrames;
    public static short[] currentAnim;
    public static int animLength;
    public static int animLastKey;
    public static int animFrame2;
    public static boolean animPlaying;
    public static int actionCode;
    public static int animPart;
    public static int bufferCount;
    public static int menuSize;
    public static int menuTop;
    public static String[] menuItems;
    public static int animFrame3;
    public static int closingStep;
    public static int nextState;
    public static int highlightOffset;
    public static int focusCol;
    public static int currentOffsetY;
    public static int focusPage;
    public static int loadProgress;
    public static boolean isMenuFrozen;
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
    public static Image arrowImage;
    public static Image dirUpImage;
    public static Image dirRightImage;
    public static Image dirDownImage;
    public static Image checkImage;
    public static Image buttonImage;
    public static Image buttonImageSelected;
    public static int creditsScroll;
    public static int animFrame4;
    public static Image[] tileImages;
    public static Image[] iconFrames;
    public static int[] pixelBuffer2;
    public static int[] backBuffer2;
    public static int bufferWidth;
    public static int bufferHeight;
    public static int markerSize;
    public static int lastRedraw;
    public static boolean bigDots;
    public static int frameCount = 0;
    public static int frameCounter = 0;
    public static long frameStartTime;
    public static long frameDuration;
    public static int debugValue;
    public static int fpsCounter;
    public static long fpsWindowStart;
    public static short[] actorKind;
    public static short[] slotPrevValue;
    public static short[] actorDelay;
    public static int[] entitySpriteA;
    public static int[] entitySpriteB;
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
    public static int[] actorSpeed;
    public static int[] actorKind2;
    public static boolean[] actorBlocked;
    public static boolean[] entityFixed;
    public static int[] actorBoxIndex;
    public static int[] slotIdleTicks;
    public static int[][][] corners;
    public static boolean[] actorLocked;
    public static boolean[] actorGrounded;
    public static boolean[] actorDead;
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
     * As a short, this count tops out at 32767, and boxTotal and doorCount share the limit. Adding
     * past it wraps to a negative value.
     */
    public static short triggerCount;
    public static byte[] stageData;
    public static short[] stageTiles;
    public static short[] stageEvents;
    public static int enemySlots;
    public static int[] enemyPixelX;
    public static int[] enemyPixelY;
    public static int[] enemyPixelZ;
    public static byte[] cellTypes;
    public static byte[] cellLayers;
    public static byte[] cellLights;
    public static byte[] cellFlags;
    public static byte[] cellOwners;
    public static short[] enemyLinkIndex;
    public static short[] enemyNextLink;
    public static byte[] objectTimer;
    public static byte[] objectTimer2;
    public static boolean[] enemyFlying;
    public static short[] enemyFrameCount;
    public static short[][] enemyFrameIds;
    public static byte[] objectAnim;
    public static int npcSlots;
    public static int[] bulletX;
    public static int[] bulletY;
    public static int[] bulletDir;
    public static short[] bulletSpeed;
    public static short[] bulletLife;
    public static int lastMoveDir;
    public static int cutsceneDelay;
    public static int cooldownTimer;
    public static short[] enemyHp;
    public static byte[] enemyTypes;
    public static byte[] enemyStates;
    public static byte[] enemyTimers;
    public static byte[] doorState;
    public static short[][] enemyFrames;
    public static short[][] enemyPaths;
    public static short[][] enemyTargets;
    public static short[] npcX;
    public static short[] npcY;
    public static short[] boxTime;
    public static short[] boxWidth;
    public static short[] boxHeight;
    public static short[] boxLifetime;
    public static int[] itemPosA;
    public static int[] itemPosB;
    public static int[] itemPosC;
    public static short[] npcTargetX;
    public static short[] npcTargetY;
    public static short[] npcTargetZ;
    public static byte[] npcAlive;
    public static byte[] flagA;
    public static short[] itemMeta;
    public static byte[] cellCount;
    public static byte[] cellLimit;
    public static byte[] cellValue;
    public static short[] doorPos;
    public static short[][] doorFrames;
    public static short[][] doorTargets;
    public static short boxTotal;
    public static int[] doorIndices;
    public static short doorCount;
    public static int bombCount;
    public static int[] lightX;
    public static int[] bombTimer;
    public static int[] bombX;
    public static int[] bombY;
    public static int[] bombZ;
    public static int[] bombSpeed;
    public static int[] bombActive;
    public static boolean[] bombExploded;
    public static int itemCount;
    public static int[] fxX;
    public static int[] fxY;
    public static int[] fxTimer;
    public static byte[] fxType;
    public static byte[] fxFrame;
    public static byte[] fxFlags;
    public static short[] fxData;
    public static int gateCount;
    public static int[] gateKind;
    public static int[] gateX;
    public static int[] gateY;
    public static int[] gateZ;
    public static int[] gateSlotA;
    public static int[] gateSlotB;
    public static int[] gateSlotC;
    public static int[] gateSlotD;
    public static int checkpointCount;
    public static short[] checkpointX;
    public static short[] checkpointY;
    public static short[] checkpointLayer;
    public static short[] checkpointZ;
    public static byte[] checkpointHalfW;
    public static byte[] checkpointHalfH;
    public static int lastCheckpoint;
    public static int effectCount;
    public static int[] effectX2;
    public static int[] effectY2;
    public static int[] effectZ;
    public static byte[] sensorKind;
    public static int[] effectFrame;
    public static boolean[] effectActive;
    public static byte[] leverState;
    public static int cameraX2;
    public static int cameraY2;
    public static int cameraSlot;
    public static int cameraPhase;
    public static boolean[] savedRopeFlags;
    public static int[] savedRopes;
    public static byte[] mobTypes;
    public static short[] mobParam;
    public static byte[] mobFlag;
    public static int[] mobX;
    public static int[] mobY;
    public static int[] mobZ;
    public static byte[] mobLevel;
    public static short[] mobHp;
    public static byte[] mobAttack;
    public static int[] savedSlotLayer;
    public static int[] savedSlotState;
    public static boolean[] mobDone;
    public static byte[] mobDoneFlag;
    public static boolean skipFrame = false;
    public static boolean[] tileVisited;
    public static byte[][][] tileData;
    public static int[][] tileFlags;
    public static byte[][][] tileMeta;
    public static int[][] tileCounts;
    public static byte[][][] tileLayers;
    public static int[][] tileOffsets;
    public static Image[][] spriteSheets;
    public static short[][] cameraOffsetX;
    public static short[][] cameraOffsetY;
    public static int[][] tileIds;
    public static byte[][] frameCounts;
    public static byte[][][] colorIndexes;
    public static short[][][] lineCounts;
    public static byte[][][][] lineStartX;
    public static byte[][][][] lineY;
    public static byte[][][][] lineEndX;
    public static int[] animOffsets;
    public static short[] effectX;
    public static short[] effectY;
    public static short[] activeTiles;
    public static short[] effectScale;
    public static short[] effectAlpha;
    public static short[] spriteX;
    public static short[] spriteY;
    public static short[] effectSpeedZ;
    public static short[] spriteW;
    public static short[] spriteH;
    public static short[] effectKind;
    public static int[] depthKeys;
    public static short[] drawScreenX;
    public static short[] drawScreenY;
    public static short[] clipX;
    public static short[] clipY;
    public static short[] drawSpriteId;
    public static short[] drawSpriteOffset;
    public static short spriteCount;
    public static short[] sceneTiles;
    public static short[][] frameCounts2;
    public static short[][][] offsetX;
    public static short[][][] offsetY;
    public static short[][][] animFrames2;
    public static short[][][] frameDelay;
    public static byte[][] tileData2;
    public static byte[][] tileFlags2;
    public static byte[][] tileBoundX;
    public static byte[][] tileBoundY;
    public static byte[][] tileInfo;
    /**
     * These dimensions are shorts with a maximum of 32767. Java promotes shorts to int in
     * arithmetic, so a product such as mapWidth * mapHeight is computed in int and does not wrap
     * at the short range. Storing that product back into a short would truncate it.
     */
    public static short mapWidth;
    public static short mapHeight;
    public static short mapWidth2;
    public static short mapHeight2;
    public static short mapStride;
    public static short blockRows;
    public static byte layerCount;
    public static byte[][] cellGrid;
    public static byte[] collisionBits;
    /**
     * As a byte, tileSize holds at most 127, and layerCount has the same limit.
     */
    public static byte tileSize;
    public static short originX;
    public static short originY;
    public static short cameraOffsetX2;
    public static short cameraOffsetY2;
    public static short cameraOffsetZ;
    public static int currentLevel2;
    public static int levelNumber;
    public static int activeSprite = -1;
    public static int spawnX;
    public static int spawnY;
    public static int spawnLayer;
    public static int heroCellX;
    public static int heroCellY;
    public static int heroLayer;
    public static int sceneTimer;
    public static short sceneFlag;
    public static int sceneStep;
    public static int cameraX3;
    public static int cameraY3;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int viewLeft;
    public static int viewTop;
    public static int viewRight;
    public static int viewBottom;
    public static int[] enemyX;
    public static int[] enemyY;
    public static int[] enemyKind;
    public static int[] enemyPhase;
    public static int[] enemyStep;
    public static boolean[] enemyVisible;
    public static int[] enemyIdle;
    public static int[] platformX;
    public static int[] platformY;
    public static int[] platformDir;
    public static boolean[] platformActive;
    public static int[] platformTimer;
    public static boolean[] slotCollected;
    public static int[] actorStepFrac;
    public static int[] actorVelocity;
    public static int[] currentPos;
    public static int[] slotMaxHealth;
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
    public static int[] actorWait;
    public static int[] dirs;

    public static int[] actorDirX, actorDirY;

    public static int gravity;
    public static int[] actorMode;
    public static int[] actorRole;
    public static int[] actorLastTick;


    public static boolean playerOnGround;
    public static boolean blinkOn;
    public static boolean blinkActive;
    public static int respawnTimer;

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
    public static byte[] tileTypes;
    public static byte[] tileIndex;
    public static byte[][] patternTable;
    public static int choiceBase;
    public static int choiceSlide;
    public static int choiceScroll;
    public static int choiceRoll;
    public static int choiceLow;
    public static int choiceHigh;
    public static int choiceStepA;
    public static int choiceStepB;
    public static int choiceStepC;
    public static int choiceStepD;
    public static int choicePick;
    public static int choiceCopy;
    public static int nextNode;
    public static boolean choiceLocked;
    public static int choiceCount;
    public static int[] choiceTable;
    public static int[] enemyPalette;
    public static String[] itemNames;
    public static String[] menuLabels;
    public static int selectedIndex;
    public static Graphics screenGraphics;
    public static boolean inputLocked;
    public static boolean paused;
    public static long lastTickTime;
    public static long deltaTime;
    public static int frameCount2;
    public static int progressBarHeight;
    public static Image mainImage;
    public static Image logoImage;
    public static boolean musicOn;
    public static boolean sfxOn;
    public static int[] mainPixels;
    public static int[] mainPixelsCopy;
    public static int fadeAlpha;
    public static boolean fadeInTitle;
    public static boolean fadeOutTitle;
    public static int[] logoPixelsCopy;
    public static int[] logoPixels;
    public static boolean fadeInSubtitle;
    public static boolean downHeld;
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
    public static long musicStartTime;
    public static boolean isFirstMove;
    public static int lastX;
    public static int lastY;
    public static int pressX;
    public static int pressY;
    public static boolean isDraggingMode;
    public static int pointerX;
    public static int pointerY;
    public static int maxLevel;
    public static int lastPointerEvent;
    public static Image sensorImage;
    public static int imageWidth;
    public static int imageHeight;
    public static int[] imagePixels;
    public static byte confirmPending;
    public static int tiltX;
    public static int tiltY;
    public static int tiltZ;
    public static int prevTiltX;
    public static int cameraX4;
    public static int cameraY4;
    public static int baseX;
    public static int baseY;
    public static int inputX;
    public static int inputY;
    public static boolean calibrating;
    public static int calibrateCount;
    public static int cameraCenterX;
    public static int baseInput;
    public static int deadZone;
    public static SensorReader tracker;
    public static long tiltMagnitude;
    public static short[] sinTable;
    public static int keyCode;
    public static int keyState;
    public static int codeBuffer;
    public static int activeSlot;
    public static int[] gradientColors;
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
    public static int probeLayerA;
    public static int probeLayerB;
    public static int probeCol;
    public static int probeRow;
    public static int drawX;
    public static int drawY;

    public static int drawX2;
    public static int drawY2;
    public static boolean hitSide;
    public static boolean hitTop;
    public static int animIndexA;
    public static int animIndexB;

    public static int[] levelOrder;
    public static String[] levelDescriptions;
    public static short[] starTimes;
    public static short[] defaultScores;
    public static String[] levelNames;
    public static byte[] primaryTiles;
    public static byte[] floorCodes;
    public static byte[] savedData;
    public static int pageIndex;
    public static boolean loaded;
    public static int activeIndex;
    public static String[] options;
    public static String[] defaultOptions;

    public static int screenWidth2;
    public static int screenHeight;
}
