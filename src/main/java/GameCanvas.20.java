import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

/**
 * Holds the level state in static fields shared by all code. loadLevel fills them from one level
 * stream in a fixed order, so the field groups must be read in exactly the order the file stores
 * them.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    
    /**
     * reportProgress repaints through this, so it must be set before loading with notify true.
     */
    public static GameCanvas instance;
    
    // State Variables
    
    public static int screenWidth;
    public static boolean ready;
    public static boolean debugMode;
    public static int coinCount;
    public static boolean soundOn;
    public static String[] lines;
    public static int cameraX;
    public static int animPhase;
    public static int currentTime;
    public static int bestTotalTime;
    public static int animFrame;
    public static int animPhase2;
    public static int lastSceneId;
    public static int currentStage;
    public static int hoverIndex;
    public static short[][] animFrames;
    public static int loadProgress;
    public static int frameCounter;
    public static int[] actorBoxIndex;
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
    public static byte[][] tileData2;
    public static byte[][] tileFlags2;
    public static byte[][] tileBoundX;
    public static byte[][] tileBoundY;
    public static byte[][] tileInfo;
    public static short mapWidth;
    public static short mapHeight;
    public static short mapWidth2;
    public static short mapHeight2;
    public static short mapStride;
    public static short blockRows;
    public static byte layerCount;
    public static byte[][] cellGrid;
    public static byte[] collisionBits;
    public static byte tileSize;
    public static short originX;
    public static short originY;
    public static short cameraOffsetX2;
    public static short cameraOffsetY2;
    public static short cameraOffsetZ;
    public static int activeSprite;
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
    public static int screenWidth2;
    public static int screenHeight;
    /**
     * Fills the 100 enemy slots. Each gets a random position offset by about
     * a fifth of the camera position, a random phase and a random kind:
     *   - Kind 3: 8%
     *   - Kind 2: 5%
     *   - Kind 1: 16%
     *   - Kind 0: 71%
     */
    public static final void initEnemies() {
        enemyX = new int[100];
        enemyY = new int[100];
        enemyKind = new int[100];
        enemyPhase = new int[100];
        enemyStep = new int[100];
        enemyVisible = new boolean[100];
        enemyIdle = new int[100];
        for (int i = 0; i < 100; ++i) {
            int ex = CGame.randomInt(screenWidth2);
            int ey = CGame.randomInt(screenHeight);
            // Position offset by 819/4096 (about 1/5) of the camera position
            enemyX[i] = ex + (cameraX3 * 819 >> 12);
            enemyY[i] = ey + (cameraY3 * 819 >> 12);
            // Assign type based on probability distribution
            int roll;
            // Rolls 0-7 give kind 3, 8-12 give kind 2, 13-28 give kind 1, and 29-99 give kind 0.
            if ((roll = CGame.randomInt(100)) < 8) {
                enemyKind[i] = 3;
            } else if (roll < 13) {
                enemyKind[i] = 2;
            } else if (roll < 29) {
                enemyKind[i] = 1;
            } else {
                enemyKind[i] = 0;
            }
            enemyPhase[i] = CGame.randomInt(10);
            // Every enemy starts at step 1, hidden and not idle.
            enemyStep[i] = 1;
            enemyVisible[i] = false;
            enemyIdle[i] = 0;
        }
    }
    /**
     * Allocates 60 platform slots, which matches 5 spawns times 12 slots each.
     */
    public static final void initPlatforms() {
        platformX = new int[60];
        platformY = new int[60];
        platformDir = new int[60];
        platformActive = new boolean[60];
        platformTimer = new int[60];
        // Spawn 5 at random positions, each starting at its own block of 12 slots
        for (int i = 0; i < 5; ++i) {
            int wx = CGame.randomInt(screenWidth2);
            int wy = CGame.randomInt(screenHeight);
            // The offset factor is 1239/4096, about 0.30. For example, cameraX3 = 1000 gives
            // 1239000 >> 12 = 302.
            initWorm(wx + (cameraX3 * 1239 >> 12), wy + (cameraY3 * 1239 >> 12), i * 12);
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
        mapWidth2 = CGame.readShort(stream);
        mapHeight2 = CGame.readShort(stream);
        mapStride = CGame.readShort(stream);
        blockRows = CGame.readShort(stream);
        tileSize = (byte)CGame.readByte(stream);
        // Progress values rise steadily through loadLevel up to 99. loadStage adds 0 before and
        // 100 after.
        GameCanvas.reportProgress(2, notify);
        originX = CGame.readShort(stream);
        originY = CGame.readShort(stream);
        // Cast to short, so large origins wrap. For example, originX = 10 gives 250.
        cameraOffsetX2 = (short)(originX * 25);
        cameraOffsetY2 = (short)(originY * 15);
        cameraOffsetZ = (short)(layerCount * 30);
        GameCanvas.reportProgress(4, notify);
        // One bit per tile, rounded up to whole bytes. For example, 20 tiles need (20 + 7) / 8 = 3
        // bytes.
        collisionBits = new byte[(mapStride * blockRows + 7) / 8];
        CGame.readFully(collisionBits, stream);
        GameCanvas.reportProgress(5, notify);
        tileFlags2 = new byte[mapStride * blockRows][];
        tileData2 = new byte[mapStride * blockRows][];
        tileBoundX = new byte[mapStride * blockRows][];
        tileBoundY = new byte[mapStride * blockRows][];
        tileInfo = new byte[mapStride * blockRows][];
        GameCanvas.reportProgress(8, notify);
        for (int i = 0; i < mapStride * blockRows; ++i) {
            int tile = i;
            int bit;
            // Bits are packed most significant first: for tile i = 10 this tests bit 7 - 2 = 5 of
            // byte 1. The & 1 also drops any sign bits copied down from a negative byte.
            if ((bit = collisionBits[i / 8] >> 8 - (i % 8 + 1) & 1) == 1) {
                // Only tiles whose bit is set get arrays. All other entries of these five arrays
                // stay null, so readers must check for null first.
                tileFlags2[tile] = new byte[tileSize * tileSize];
                tileData2[tile] = new byte[tileSize * tileSize];
                // The bound arrays hold two halves of tileSize * tileSize each, which is why the
                // loop below clears both m and m + length.
                tileBoundX[tile] = new byte[tileSize * tileSize * 2];
                tileBoundY[tile] = new byte[tileSize * tileSize * 2];
                tileInfo[tile] = new byte[tileSize * tileSize];
                for (int m = 0; m < tileData2[tile].length; ++m) {
                    tileFlags2[tile][m] = 0;
                    tileData2[tile][m] = 0;
                    tileBoundX[tile][m] = 0;
                    tileBoundX[tile][m + tileData2[tile].length] = 0;
                    tileBoundY[tile][m] = 0;
                    tileBoundY[tile][m + tileData2[tile].length] = 0;
                    tileInfo[tile][m] = 0;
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
        heroCellX = CGame.readShort(stream);
        heroCellY = CGame.readShort(stream);
        heroLayer = CGame.readShort(stream);
        // Cells are row-major: index = x + y * mapWidth. Marker 11 overwrites whatever bit was
        // loaded there.
        GameCanvas.cellGrid[GameCanvas.heroLayer][GameCanvas.heroCellX + GameCanvas.heroCellY * GameCanvas.mapWidth] = 11;
        GameCanvas.sceneTimer = 0;
        GameCanvas.sceneFlag = 0;
        GameCanvas.sceneStep = 1;
        GameCanvas.boxTotal = CGame.readShort(stream);
        GameCanvas.enemyHp = new short[boxTotal];
        GameCanvas.enemyTimers = new byte[boxTotal];
        GameCanvas.flagA = new byte[boxTotal];
        GameCanvas.enemyTypes = new byte[boxTotal];
        GameCanvas.enemyStates = new byte[boxTotal];
        GameCanvas.itemPosA = new int[boxTotal];
        GameCanvas.itemPosB = new int[boxTotal];
        GameCanvas.itemPosC = new int[boxTotal];
        GameCanvas.npcX = new short[boxTotal];
        GameCanvas.npcY = new short[boxTotal];
        GameCanvas.boxTime = new short[boxTotal];
        GameCanvas.npcTargetX = new short[boxTotal];
        GameCanvas.npcTargetY = new short[boxTotal];
        GameCanvas.npcTargetZ = new short[boxTotal];
        GameCanvas.boxWidth = new short[boxTotal];
        GameCanvas.boxHeight = new short[boxTotal];
        GameCanvas.boxLifetime = new short[boxTotal];
        GameCanvas.doorState = new byte[boxTotal];
        GameCanvas.enemyFrames = new short[boxTotal][];
        GameCanvas.enemyPaths = new short[boxTotal][];
        GameCanvas.enemyTargets = new short[boxTotal][];
        GameCanvas.cellLimit = new byte[boxTotal];
        GameCanvas.cellValue = new byte[boxTotal];
        GameCanvas.cellCount = new byte[boxTotal];
        GameCanvas.itemMeta = new short[boxTotal];
        GameCanvas.doorPos = new short[boxTotal];
        GameCanvas.doorFrames = new short[boxTotal][];
        GameCanvas.doorTargets = new short[boxTotal][];
        GameCanvas.npcAlive = new byte[boxTotal];
        for (int i = 0; i < boxTotal; ++i) {
            GameCanvas.itemMeta[i] = 0;
            GameCanvas.enemyHp[i] = 1;
            GameCanvas.flagA[i] = 0;
            GameCanvas.enemyTypes[i] = (byte)CGame.readByte(stream);
            GameCanvas.enemyTimers[i] = (byte)CGame.readByte(stream);
            // A short between the timer and the state is skipped to keep the stream aligned.
            CGame.readShort(stream);
            GameCanvas.enemyStates[i] = (byte)CGame.readByte(stream);
            GameCanvas.cellCount[i] = 0;
            GameCanvas.cellLimit[i] = (byte)CGame.readByte(stream);
            GameCanvas.doorState[i] = 1;
            GameCanvas.cellValue[i] = -1;
            GameCanvas.enemyFrames[i] = new short[GameCanvas.cellLimit[i]];
            GameCanvas.enemyPaths[i] = new short[GameCanvas.cellLimit[i]];
            GameCanvas.enemyTargets[i] = new short[GameCanvas.cellLimit[i]];
            GameCanvas.doorFrames[i] = new short[GameCanvas.cellLimit[i]];
            GameCanvas.doorTargets[i] = new short[GameCanvas.cellLimit[i]];
            for (int j = 0; j < GameCanvas.cellLimit[i]; ++j) {
                GameCanvas.enemyFrames[i][j] = CGame.readShort(stream);
                GameCanvas.enemyPaths[i][j] = CGame.readShort(stream);
                GameCanvas.enemyTargets[i][j] = CGame.readShort(stream);
                // The stream order here is frames, paths, targets, doorTargets, doorFrames. This
                // order differs from the array declarations and must match the file.
                GameCanvas.doorTargets[i][j] = CGame.readShort(stream);
                GameCanvas.doorFrames[i][j] = CGame.readShort(stream);
            }
            // cellCount is still 0 here, so the start position comes from waypoint 0. Every record
            // needs cellLimit >= 1, or this index throws.
            GameCanvas.doorPos[i] = GameCanvas.doorFrames[i][GameCanvas.cellCount[i]];
            // Cells become world units (30 per cell) in 12-bit fixed point. Cell 3 gives 90 << 12
            // = 368640, and npcX below gets back 90.
            GameCanvas.itemPosA[i] = GameCanvas.enemyFrames[i][GameCanvas.cellCount[i]] * 30 << 12;
            GameCanvas.itemPosB[i] = GameCanvas.enemyPaths[i][GameCanvas.cellCount[i]] * 30 << 12;
            GameCanvas.itemPosC[i] = GameCanvas.enemyTargets[i][GameCanvas.cellCount[i]] * 30 << 12;
            GameCanvas.npcX[i] = (short)(GameCanvas.itemPosA[i] >> 12);
            GameCanvas.npcY[i] = (short)(GameCanvas.itemPosB[i] >> 12);
            GameCanvas.boxTime[i] = (short)(GameCanvas.itemPosC[i] >> 12);
            GameCanvas.npcTargetX[i] = -1;
            GameCanvas.npcTargetY[i] = -1;
            GameCanvas.npcTargetZ[i] = -1;
            GameCanvas.npcAlive[i] = 0;
        }
        GameCanvas.reportProgress(25, notify);
        GameCanvas.gateCount = CGame.readShort(stream);
        GameCanvas.gateKind = new int[gateCount];
        GameCanvas.gateX = new int[gateCount];
        GameCanvas.gateY = new int[gateCount];
        GameCanvas.gateZ = new int[gateCount];
        GameCanvas.gateSlotA = new int[gateCount * 4];
        GameCanvas.gateSlotB = new int[gateCount * 4];
        GameCanvas.gateSlotC = new int[gateCount * 4];
        GameCanvas.gateSlotD = new int[gateCount * 4];
        for (int i = 0; i < gateCount; ++i) {
            GameCanvas.gateKind[i] = (byte)CGame.readByte(stream);
            GameCanvas.gateX[i] = CGame.readShort(stream) * 30;
            GameCanvas.gateY[i] = CGame.readShort(stream) * 30;
            GameCanvas.gateZ[i] = CGame.readShort(stream) * 30;
            int j;
            for (j = 0; j < 4; ++j) {
                // Four slots per gate, stored at i * 4 + j. The stream gives A then C; B starts as
                // a copy of A and D starts at 0.
                GameCanvas.gateSlotA[i * 4 + j] = CGame.readShort(stream);
                GameCanvas.gateSlotC[i * 4 + j] = CGame.readShort(stream);
                GameCanvas.gateSlotB[i * 4 + j] = GameCanvas.gateSlotA[i * 4 + j];
                GameCanvas.gateSlotD[i * 4 + j] = 0;
            }
        }
        GameCanvas.reportProgress(30, notify);
        GameCanvas.bombCount = CGame.readShort(stream);
        GameCanvas.bombX = new int[bombCount];
        GameCanvas.bombY = new int[bombCount];
        GameCanvas.bombZ = new int[bombCount];
        GameCanvas.bombSpeed = new int[bombCount];
        GameCanvas.lightX = new int[bombCount];
        GameCanvas.bombTimer = new int[bombCount];
        GameCanvas.bombActive = new int[bombCount];
        GameCanvas.bombExploded = new boolean[bombCount];
        GameCanvas.doorCount = 0;
        for (int i = 0; i < GameCanvas.bombCount; ++i) {
            GameCanvas.bombX[i] = CGame.readShort(stream) * 30;
            GameCanvas.bombY[i] = CGame.readShort(stream) * 30;
            GameCanvas.bombZ[i] = CGame.readShort(stream) * 30;
            GameCanvas.lightX[i] = CGame.readShort(stream);
            GameCanvas.bombTimer[i] = GameCanvas.lightX[i];
            GameCanvas.bombSpeed[i] = 0;
            GameCanvas.bombActive[i] = 0;
            // A bomb whose cell falls outside the map bounds or above the top layer is flagged and
            // counted. Only in-map bombs stamp marker 8 into the grid.
            if (GameCanvas.bombX[i] / 30 >= 0 && GameCanvas.bombX[i] / 30 <= GameCanvas.mapWidth && GameCanvas.bombY[i] / 30 >= 0 && GameCanvas.bombY[i] / 30 <= GameCanvas.mapHeight && GameCanvas.bombZ[i] / 30 <= GameCanvas.layerCount) {
                GameCanvas.bombExploded[i] = false;
            } else {
                GameCanvas.bombExploded[i] = true;
                ++GameCanvas.doorCount;
            }
        }
        // This is a second pass, because the array size is known only after the counting pass
        // above. It lists the flagged bombs in ascending index order.
        GameCanvas.doorIndices = new int[GameCanvas.doorCount];
        int n = 0;
        for (int j = 0; j < GameCanvas.bombCount; ++j) {
            if (GameCanvas.bombExploded[j]) {
                GameCanvas.doorIndices[n++] = j;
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
        GameCanvas.effectCount = CGame.readShort(stream);
        GameCanvas.effectX2 = new int[GameCanvas.effectCount];
        GameCanvas.effectY2 = new int[GameCanvas.effectCount];
        GameCanvas.effectZ = new int[GameCanvas.effectCount];
        GameCanvas.sensorKind = new byte[GameCanvas.effectCount];
        GameCanvas.effectFrame = new int[GameCanvas.effectCount];
        GameCanvas.effectActive = new boolean[GameCanvas.effectCount];
        GameCanvas.leverState = new byte[GameCanvas.effectCount];
        for (int j = 0; j < GameCanvas.effectCount; ++j) {
            GameCanvas.effectFrame[j] = 0;
            GameCanvas.effectX2[j] = CGame.readShort(stream) * 30;
            GameCanvas.effectY2[j] = CGame.readShort(stream) * 30;
            GameCanvas.effectZ[j] = CGame.readShort(stream) * 30;
            GameCanvas.sensorKind[j] = (byte)CGame.readByte(stream);
            GameCanvas.effectActive[j] = true;
            GameCanvas.leverState[j] = 0;
        }
        GameCanvas.reportProgress(40, notify);
        // A single short is read and dropped to stay aligned with the file layout.
        CGame.readShort(stream);
        GameCanvas.reportProgress(43, notify);
        GameCanvas.triggerCount = CGame.readShort(stream);
        GameCanvas.stageData = new byte[triggerCount];
        GameCanvas.stageTiles = new short[triggerCount];
        GameCanvas.stageEvents = new short[triggerCount];
        for (int j = 0; j < triggerCount; ++j) {
            GameCanvas.stageData[j] = (byte)CGame.readByte(stream);
            GameCanvas.stageTiles[j] = CGame.readShort(stream);
            GameCanvas.stageEvents[j] = CGame.readShort(stream);
        }
        GameCanvas.reportProgress(45, notify);
        GameCanvas.enemySlots = CGame.readShort(stream);
        GameCanvas.enemyPixelX = new int[GameCanvas.enemySlots];
        GameCanvas.enemyPixelY = new int[GameCanvas.enemySlots];
        GameCanvas.enemyPixelZ = new int[GameCanvas.enemySlots];
        GameCanvas.cellTypes = new byte[GameCanvas.enemySlots];
        GameCanvas.cellLayers = new byte[GameCanvas.enemySlots];
        GameCanvas.cellLights = new byte[GameCanvas.enemySlots];
        GameCanvas.cellFlags = new byte[GameCanvas.enemySlots];
        GameCanvas.cellOwners = new byte[GameCanvas.enemySlots];
        GameCanvas.enemyLinkIndex = new short[GameCanvas.enemySlots];
        GameCanvas.enemyNextLink = new short[GameCanvas.enemySlots];
        GameCanvas.objectTimer = new byte[GameCanvas.enemySlots];
        GameCanvas.objectTimer2 = new byte[GameCanvas.enemySlots];
        GameCanvas.enemyFlying = new boolean[GameCanvas.enemySlots];
        GameCanvas.enemyFrameCount = new short[GameCanvas.enemySlots];
        GameCanvas.enemyFrameIds = new short[GameCanvas.enemySlots][];
        GameCanvas.objectAnim = new byte[GameCanvas.enemySlots];
        for (int j = 0; j < GameCanvas.enemySlots; ++j) {
            GameCanvas.enemyFlying[j] = false;
            GameCanvas.cellLights[j] = 0;
            GameCanvas.cellTypes[j] = (byte)CGame.readByte(stream);
            GameCanvas.cellLayers[j] = (byte)CGame.readByte(stream);
            GameCanvas.cellFlags[j] = (byte)CGame.readByte(stream);
            GameCanvas.enemyNextLink[j] = CGame.readShort(stream);
            GameCanvas.objectTimer[j] = (byte)CGame.readByte(stream);
            GameCanvas.objectTimer2[j] = (byte)CGame.readByte(stream);
            GameCanvas.cellOwners[j] = (byte)CGame.readByte(stream);
            GameCanvas.objectAnim[j] = 0;
            // Owner 0 reads its own position. Owner 1 copies the position of box entry
            // enemyLinkIndex, which requires the box section to be loaded earlier. Any other owner
            // value reads no position, leaving 0.
            if (GameCanvas.cellOwners[j] == 0) {
                GameCanvas.enemyPixelX[j] = CGame.readShort(stream) * 30;
                GameCanvas.enemyPixelY[j] = CGame.readShort(stream) * 30;
                GameCanvas.enemyPixelZ[j] = CGame.readShort(stream) * 30;
            } else if (GameCanvas.cellOwners[j] == 1) {
                GameCanvas.enemyLinkIndex[j] = CGame.readShort(stream);
                // npcX/npcY/boxTime hold plain world units, not the fixed-point values in itemPos.
                GameCanvas.enemyPixelX[j] = GameCanvas.npcX[GameCanvas.enemyLinkIndex[j]];
                GameCanvas.enemyPixelY[j] = GameCanvas.npcY[GameCanvas.enemyLinkIndex[j]];
                GameCanvas.enemyPixelZ[j] = GameCanvas.boxTime[GameCanvas.enemyLinkIndex[j]];
            }
            GameCanvas.enemyFrameCount[j] = CGame.readShort(stream);
            GameCanvas.enemyFrameIds[j] = new short[GameCanvas.enemyFrameCount[j]];
            for (int k = 0; k < GameCanvas.enemyFrameCount[j]; ++k) {
                GameCanvas.enemyFrameIds[j][k] = CGame.readShort(stream);
            }
            int k = 0;
        }
        GameCanvas.reportProgress(48, notify);
        // Triggers are read before the enemy slots exist, so kind-3 triggers are applied here,
        // after both are loaded. An event value of 1 clears the flag; any other value sets it.
        // stageTiles must be a valid slot index.
        for (int j = 0; j < GameCanvas.triggerCount; ++j) {
            if (GameCanvas.stageData[j] == 3) {
                GameCanvas.enemyFlying[GameCanvas.stageTiles[j]] = GameCanvas.stageEvents[j] != 1;
            }
        }
        GameCanvas.npcSlots = CGame.readShort(stream);
        GameCanvas.bulletX = new int[npcSlots];
        GameCanvas.bulletY = new int[npcSlots];
        GameCanvas.bulletDir = new int[npcSlots];
        GameCanvas.bulletSpeed = new short[npcSlots];
        GameCanvas.bulletLife = new short[npcSlots];
        GameCanvas.animFrames = new short[npcSlots][];
        for (int j = 0; j < GameCanvas.npcSlots; ++j) {
            GameCanvas.bulletX[j] = CGame.readShort(stream) * 30;
            GameCanvas.bulletY[j] = CGame.readShort(stream) * 30;
            GameCanvas.bulletDir[j] = CGame.readShort(stream) * 30;
            // Each entry stores its own index.
            GameCanvas.bulletSpeed[j] = (short)j;
            GameCanvas.bulletLife[j] = CGame.readShort(stream);
            // Marker 14 is written only when the layer is not above the top one.
            if (GameCanvas.bulletDir[j] / 30 <= GameCanvas.layerCount) {
                GameCanvas.cellGrid[GameCanvas.bulletDir[j] / 30][GameCanvas.bulletX[j] / 30 + GameCanvas.bulletY[j] / 30 * GameCanvas.mapWidth] = 14;
            }
            short pathCount = CGame.readShort(stream);
            // Layout: 3 header shorts, then 3 entries per path step (short, byte, byte). pathCount
            // = 2 gives 9 entries.
            GameCanvas.animFrames[j] = new short[(pathCount + 1) * 3];
            GameCanvas.animFrames[j][0] = CGame.readShort(stream);
            GameCanvas.animFrames[j][1] = CGame.readShort(stream);
            GameCanvas.animFrames[j][2] = CGame.readShort(stream);
            for (int k = 0; k < pathCount; ++k) {
                GameCanvas.animFrames[j][3 + k * 3] = CGame.readShort(stream);
                GameCanvas.animFrames[j][3 + k * 3 + 1] = CGame.readByte(stream);
                GameCanvas.animFrames[j][3 + k * 3 + 2] = CGame.readByte(stream);
            }
        }
        GameCanvas.reportProgress(49, notify);
        GameCanvas.itemCount = CGame.readShort(stream);
        GameCanvas.fxType = new byte[itemCount];
        GameCanvas.fxFrame = new byte[itemCount];
        GameCanvas.fxFlags = new byte[itemCount];
        GameCanvas.fxData = new short[itemCount];
        GameCanvas.fxX = new int[itemCount];
        GameCanvas.fxY = new int[itemCount];
        GameCanvas.fxTimer = new int[itemCount];
        for (int j = 0; j < GameCanvas.itemCount; ++j) {
            GameCanvas.fxX[j] = CGame.readShort(stream) * 30;
            GameCanvas.fxY[j] = CGame.readShort(stream) * 30;
            GameCanvas.fxTimer[j] = CGame.readShort(stream) * 30;
            GameCanvas.fxType[j] = (byte)CGame.readByte(stream);
            GameCanvas.fxFrame[j] = (byte)CGame.readByte(stream);
            GameCanvas.fxFlags[j] = 0;
            GameCanvas.fxData[j] = 0;
            // fxFrame 0 stamps marker 5; any other value stamps marker 6.
            if (GameCanvas.fxFrame[j] == 0) {
                GameCanvas.cellGrid[GameCanvas.fxTimer[j] / 30][GameCanvas.fxX[j] / 30 + GameCanvas.fxY[j] / 30 * GameCanvas.mapWidth] = 5;
                continue;
            }
            GameCanvas.cellGrid[GameCanvas.fxTimer[j] / 30][GameCanvas.fxX[j] / 30 + GameCanvas.fxY[j] / 30 * GameCanvas.mapWidth] = 6;
        }
        GameCanvas.reportProgress(50, notify);
        CGame.readShort(stream);
        GameCanvas.reportProgress(51, notify);
        GameCanvas.lastCheckpoint = -1;
        // These arrays are sized from the counts loaded above, so they must be allocated after
        // those sections and before saveState runs.
        GameCanvas.savedRopeFlags = new boolean[effectCount];
        GameCanvas.savedRopes = new int[gateCount];
        GameCanvas.mobTypes = new byte[boxTotal];
        GameCanvas.mobParam = new short[boxTotal];
        GameCanvas.mobFlag = new byte[boxTotal];
        GameCanvas.mobX = new int[boxTotal];
        GameCanvas.mobY = new int[boxTotal];
        GameCanvas.mobZ = new int[boxTotal];
        GameCanvas.mobLevel = new byte[boxTotal];
        GameCanvas.mobHp = new short[boxTotal];
        GameCanvas.mobAttack = new byte[boxTotal];
        GameCanvas.savedSlotState = new int[bombCount];
        GameCanvas.savedSlotLayer = new int[bombCount];
        GameCanvas.mobDone = new boolean[enemySlots];
        GameCanvas.mobDoneFlag = new byte[enemySlots];
        GameCanvas.saveState();
        GameCanvas.reportProgress(55, notify);
        // The previous stage and page are kept before the new ones are read, so that the
        // comparisons below can tell whether they changed.
        GameCanvas.lastSceneId = GameCanvas.currentStage;
        GameCanvas.hoverIndex = GameCanvas.pageIndex;
        GameCanvas.currentStage = CGame.readByte(stream);
        GameCanvas.pageIndex = CGame.readByte(stream);
        CGame.readByte(stream);
        // The stream is closed here, so nothing after this line may read from it.
        CGame.closeInput(stream);
        GameCanvas.activeSprite = GameCanvas.currentStage;
        // The same stage skips loadTilesets but still steps progress from 56 to 92 in steps of 3.
        // Because currentStage starts at -1, the first load takes the loadTilesets branch unless
        // the stage byte itself reads as -1.
        if (GameCanvas.lastSceneId == GameCanvas.currentStage) {
            for (int j = 56; j < 95; j += 3) {
                GameCanvas.reportProgress(j, notify);
            }
        } else {
            GameCanvas.loadTilesets(notify);
        }
        GameCanvas.reportProgress(95, notify);
        // selectNext runs only when the page value read from the stream differs from the previous
        // one.
        if (GameCanvas.hoverIndex != GameCanvas.pageIndex) {
            GameCanvas.selectNext();
        }
        GameCanvas.reportProgress(96, notify);
        // Fixed 120-entry draw buffers, emptied by resetting spriteCount to 0.
        GameCanvas.effectX = new short[120];
        GameCanvas.effectY = new short[120];
        GameCanvas.activeTiles = new short[120];
        GameCanvas.effectScale = new short[120];
        GameCanvas.effectAlpha = new short[120];
        GameCanvas.spriteX = new short[120];
        GameCanvas.spriteY = new short[120];
        GameCanvas.effectSpeedZ = new short[120];
        GameCanvas.spriteW = new short[120];
        GameCanvas.spriteH = new short[120];
        GameCanvas.effectKind = new short[120];
        GameCanvas.depthKeys = new int[120];
        GameCanvas.drawScreenX = new short[120];
        GameCanvas.drawScreenY = new short[120];
        GameCanvas.clipX = new short[120];
        GameCanvas.clipY = new short[120];
        GameCanvas.drawSpriteId = new short[120];
        GameCanvas.drawSpriteOffset = new short[120];
        GameCanvas.spriteCount = 0;
        GameCanvas.reportProgress(97, notify);
        // actorBoxIndex is not allocated here, so it must already exist with at least 2 entries.
        for (int j = 0; j < 2; ++j) {
            GameCanvas.actorBoxIndex[j] = -1;
        }
        GameCanvas.reportProgress(98, notify);
        GameCanvas.cameraX = 0;
        GameCanvas.animPhase = 0;
        GameCanvas.currentTime = 0;
        GameCanvas.animPhase2 = 0;
        GameCanvas.bestTotalTime = 0;
        GameCanvas.animFrame = 0;
        GameCanvas.cooldownTimer = 0;
        GameCanvas.cutsceneDelay = 0;
        GameCanvas.reportProgress(99, notify);
    }

    /**
     * Stages are 1-based: stage 1 loads levelNames[0].
     */
    public static final void loadStage(int stage, boolean notify) {
        GameCanvas.reportProgress(0, notify);
        GameCanvas.currentLevel2 = stage;
        GameCanvas.levelNumber = stage;
        // Data is saved before the new level replaces the state.
        CGame.saveData();
        GameCanvas.loadLevel(CGame.openResource(levelNames[stage - 1]), notify);
        GameCanvas.reportProgress(100, notify);
    }

    /**
     * Fills every entry of spriteSheets[spriteSlot], whose length is set elsewhere. The sprite
     * data is loaded only for the duration of the loop and unloaded after it.
     */
    public static final void loadFrames(int spriteId, int spriteSlot) {
        CGame.loadSprite(spriteSlot);
        for (int i = 0; i < GameCanvas.spriteSheets[spriteSlot].length; ++i) {
            GameCanvas.spriteSheets[spriteSlot][i] = CGame.createImage(spriteId, spriteSlot, i);
        }
        CGame.unloadSprite(spriteSlot);
    }

    static {
        screenWidth = 640;
        debugMode = false;
        // The value -1 means nothing is loaded yet, so the first loadLevel always sees a stage
        // change.
        GameCanvas.activeSprite = -1;
        GameCanvas.lastSceneId = -1;
        GameCanvas.currentStage = -1;
        hoverIndex = -1;
        frameCounter = 0;
    }

}
