import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static GameCanvas instance;
    public static int scaleBase = 640;
    public static boolean ready;
    public static String statusText;
    public static String titleText;
    public static long startTime = 0L;
    public static boolean demoMode = false;
    public static boolean endingDone;
    public static boolean endingSkipped;
    public static int endingTimer;
    public static int endingDelay;
    public static int hitCounter;
    public static boolean debugMode = false;
    public static int[] levelStars;
    public static int[] levelTimes;
    public static int unlockedCount = 0;
    public static byte defaultSelection = 1;
    public static int[] levelScores;
    public static int[] itemCounts;
    public static int itemTotal = 0;
    public static int resultCursor;
    public static int resultScroll;
    public static int listScroll;
    public static boolean gamePaused;
    public static int loadProgress;
    public static int loadPhase;
    public static int loadTimer;
    public static int loadStage;
    public static int pendingResult;
    public static int bounceOffset;
    public static String[] texts;
    public static String[] lines;
    public static int keyState;
    public static int lastKey;
    public static int selectedLevel = -1;
    public static int frameIndex;
    public static boolean animPlaying;
    public static int animTimer;
    public static int menuSlideIn;
    public static int menuSize;
    public static int menuTop;
    public static String[] menuItems;
    public static int transitionStep;
    public static int transitionCountdown;
    public static int transitionTarget;
    public static int listCursor;
    public static int scrollDelay;
    public static int scrollTarget;
    public static int scrollPos;
    public static int focusedItem;
    public static boolean listConfirmed;
    public static int[] screenPixels;
    public static Image screenImage;
    public static Graphics screenGraphics;
    public static Image tileBuffer;
    public static Graphics tileBufferGraphics;
    public static int scrollX;
    public static int scrollY;
    public static int tileBufferCols;
    public static int tileBufferRows;
    public static int tileBufferMarginX;
    public static int tileBufferMarginY;
    public static int tileBufferWidth;
    public static int tileBufferHeight;
    public static Image frameFirstImage;
    public static Image frameLastImage;
    public static Image menuImage;
    public static int infoScroll;
    public static int menuTick;
    public static Image[] tilesetImages;
    public static Image[] tilesetMasks;
    public static int[] pixelBuffer2;
    public static int[] backBuffer2;
    public static int bufferWidth;
    public static int bufferHeight;
    public static int markerSize;
    public static int lastRedraw;
    public static int frameCounter = 0;
    public static short[] actorKind;
    public static short[] slotPrevValue;
    public static short[] actorDelay;
    public static int[] entitySpriteA;
    public static int[] entitySpriteB;
    public static int[] actorLayer;
    public static byte[] enemyPixelX;
    public static short[] enemyPixelY;
    public static short[] enemyPixelZ;
    public static int[] cellTypes;
    public static int[] cellLayers;
    public static int[] cellLights;
    public static byte[] cellFlags;
    public static byte[] cellOwners;
    public static byte[] enemyLinkIndex;
    public static byte[] enemyNextLink;
    public static byte[] objectTimer;
    public static short[] objectTimer2;
    public static short[] enemyFlying;
    public static byte[] enemyFrameCount;
    public static byte[] enemyAnimFrame;
    public static boolean[] enemyVisible;
    public static short[] enemyAnimTimer;
    public static short[][] enemyFrameIds;
    public static int[] bulletX;
    public static int[] bulletY;
    public static int[] bulletDir;
    public static short[] bulletSpeed;
    public static short[] bulletLife;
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
    public static short[] npcZ;
    public static short[] npcDir;
    public static short[] npcFrame;
    public static short[] npcTimer;
    public static int[] itemPosA;
    public static int[] itemPosB;
    public static int[] itemPosC;
    public static byte[] enemyFlags;
    public static short[] doorPosX;
    public static byte[] doorType;
    public static byte[] doorLock;
    public static byte[] doorKey;
    public static short[] doorPosY;
    public static short[][] doorFrames;
    public static short[][] doorTargets;
    public static int[] checkpointLayer;
    public static int[] bombExploded;
    public static int[] doorIndices;
    public static int[] bombY;
    public static int[] bombZ;
    public static int[] bombSpeed;
    public static int[] bombActive;
    public static int[] checkpointX;
    public static boolean[] checkpointY;
    public static int[] fxX;
    public static int[] fxY;
    public static int[] fxTimer;
    public static byte[] fxType;
    public static byte[] fxFrame;
    public static byte[] fxFlags;
    public static short[] fxData;
    public static int[] gateKind;
    public static int[] gateX;
    public static int cameraX;
    public static int cameraY;
    public static int cameraLayer;
    public static int cameraOffset;
    public static boolean[] spriteLoaded;
    public static byte[][][] spriteFrameData;
    public static int[][] spriteFrameOffsets;
    public static byte[][][] spriteModuleData;
    public static int[][] spriteModuleOffsets;
    public static byte[][][] spriteAnimData;
    public static int[][] spriteAnimOffsets;
    public static Image[][] spriteImages;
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
    public static int currentLevel = -1;
    public static int spawnX;
    public static int spawnY;
    public static int spawnZ;
    public static int[] actorStepFrac;
    public static int[] actorVelocityY;
    public static int[] actorPosX;
    public static int[] actorPosY;
    public static int[] actorVelocityX;
    public static boolean gameActive;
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
    public static boolean choiceLocked;
    public static int choiceCount;
    public static int[] choiceTable;
    public static int selectedIndex;
    public static int playerIndex;
    public static String[] levelNames;
    public static int nextIndex;
    public static int screenWidth2;
    public static int screenHeight;

    /**
     * Loads the tileset images and sprites for the current level, reporting loading progress.
     */
    public static final void loadTilesets(boolean silent) {
        // Progress values only rise, from 56 to 94, and each report comes after the step it
        // covers. The silent flag is passed through unchanged.
        reportProgress(56, silent);
        // Only one tileset is held at a time. All slots are cleared first, and only slot
        // currentLevel % 4 is refilled, so level 5 reuses the tileset files of level 1.
        int tilesetIndex = currentLevel % 4;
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
        reportProgress(60, silent);
        loadSprite(tilesetIndex, 10);
        loadSprite(tilesetIndex, 11);
        reportProgress(66, silent);
        loadSprite(tilesetIndex, 1);
        loadSprite(0, tilesetIndex + 2);
        reportProgress(76, silent);
        loadSprite(tilesetIndex, 6);
        loadSprite(tilesetIndex, 7);
        loadSprite(tilesetIndex, 14);
        loadSprite(tilesetIndex, 16);
        loadSprite(tilesetIndex, 15);
        reportProgress(86, silent);
        loadSprite(tilesetIndex, 22);
        loadSprite(tilesetIndex, 17);
        loadSprite(tilesetIndex, 18);
        loadSprite(tilesetIndex, 19);
        loadSprite(0, 8);
        loadSprite(0, 12);
        reportProgress(94, silent);
    }

    /**
     * Only the outer arrays are created here, all sized levelCount. Each inner array stays null
     * until that entry is loaded.
     */
    public static final void allocateTileArrays(int levelCount) {
        spriteLoaded = new boolean[levelCount];
        spriteFrameData = new byte[levelCount][][];
        spriteFrameOffsets = new int[levelCount][];
        spriteModuleData = new byte[levelCount][][];
        spriteModuleOffsets = new int[levelCount][];
        spriteAnimData = new byte[levelCount][][];
        spriteAnimOffsets = new int[levelCount][];
        spriteImages = new Image[levelCount][];
        spriteWidths = new short[levelCount][];
        spriteHeights = new short[levelCount][];
        spritePalettes = new int[levelCount][];
        spriteFrameCounts = new short[levelCount];
        spriteFrameIndex = new short[levelCount][];
        spriteRectX = new short[levelCount][][];
        spriteRectY = new short[levelCount][][];
        spriteRectHeight = new short[levelCount][][];
        spriteRectWidth = new short[levelCount][][];
        spriteFlags = new byte[levelCount][];
        spriteAnimFlags = new byte[levelCount][][];
        spriteAnimTiming = new short[levelCount][][];
        spriteHitBoxes = new byte[levelCount][][][];
        spriteAttackBoxes = new byte[levelCount][][][];
        spriteBodyBoxes = new byte[levelCount][][][];
    }

    public static final int setSlot(int slot, int value) {
        return setSlotValue(slot, value, 0);
    }

    /**
     * The old kind is saved before it is overwritten, so slotPrevValue always holds the kind from
     * before the last change. This also overwrites the sprite offsets, so setSlotOffsets has to be
     * called after this, not before.
     */
    public static final int setSlotValue(int slot, int value, int min) {
        slotPrevValue[slot] = actorKind[slot];
        actorKind[slot] = (short) value;
        actorDelay[slot] = (short) min;
        // actorStepFrac keeps 12 fraction bits. For example, min 3 becomes 12288.
        actorStepFrac[slot] = min << 12;
        entitySpriteA[slot] = 0;
        entitySpriteB[slot] = 0;
        return value;
    }

    public static final void setSlotOffsets(int slot, int xOff, int yOff) {
        entitySpriteA[slot] = xOff;
        entitySpriteB[slot] = yOff;
    }

    /**
     * Sizes the overlay buffers to the screen; the back buffer gets an opaque border
     * around a translucent inside.
     */
    public static final void initOverlayBuffers() {
        // The sizes scale with the screen, against a base of 176x204. For example, a 240x320
        // screen gives a 72x98 buffer and a marker size of 8.
        bufferWidth = 53 * screenWidth2 / 176;
        bufferHeight = 63 * screenHeight / 204;
        markerSize = 6 * screenWidth2 / 176;
        lastRedraw = frameCounter;
        // The old arrays are dropped before the new ones are allocated, so they can be reclaimed
        // and both pairs never need to fit in memory at the same time.
        pixelBuffer2 = null;
        backBuffer2 = null;
        pixelBuffer2 = new int[bufferWidth * bufferHeight];
        backBuffer2 = new int[bufferWidth * bufferHeight];
        for (int x = 0; x < bufferWidth; x++) {
            for (int y = 0; y < bufferHeight; y++) {
                // Only the outermost one-pixel ring gets the border value. Every inner pixel gets
                // the same fill.
                if (x != 0 && x != bufferWidth - 1 && y != 0 && y != bufferHeight - 1) {
                    backBuffer2[x + y * bufferWidth] = -1088347871;
                } else {
                    backBuffer2[x + y * bufferWidth] = -11908534;
                }
            }
        }
    }

    public static final void resetTransientState() {
        if (animPlaying) {
            stopAnimation();
        }
        switch (CGame.previousState) {
            case 0:
            case 13:
                pendingResult = 0;
                return;
            case 3:
                gameActive = false;
                return;
            case 5:
                levelStars = null;
                levelTimes = null;
                return;
        }
    }

    public static final void startTransition(int targetScene) {
        // A countdown of 0 or more means a transition is already running, and a second request is
        // ignored. changeScene sets the countdown back to -1.
        if (transitionCountdown >= 0) {
            return;
        }
        transitionStep = 8;
        transitionCountdown = 8;
        transitionTarget = targetScene;
    }

    public static final void changeScene(int newScene) {
        // previousState must be recorded before the switch, because resetTransientState and every
        // case below branch on it.
        CGame.previousState = CGame.state;
        // Setting the state to -1 during serviceRepaints means any paint that is still queued runs
        // against -1 and not against the new scene, whose fields are only set further down.
        CGame.state = -1;
        instance.serviceRepaints();
        CGame.state = newScene;
        // resetTransientState runs after state is changed and clears what the scene being left
        // held. Case 5 of that method frees the arrays that case 5 here allocates.
        resetTransientState();
        transitionStep = 0;
        transitionCountdown = -1;
        switch (newScene) {
            case 2: {
                if (CGame.previousState == 19 || CGame.previousState == 18 || CGame.previousState == 13 || CGame.previousState == 0 || CGame.previousState == 12 || CGame.previousState == 6 || CGame.previousState == 21) {
                    nextIndex = 0;
                    selectNext();
                }
                if (CGame.previousState == 6 || CGame.previousState == 21) {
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
                titleText = getLabelText();
                menuTop = 0;
                String[] menuAll = {texts[6], texts[12], titleText, texts[8], texts[5]};
                String[] menuBundled = {texts[6], texts[12], texts[8], texts[5]};
                // menuSize is one larger when ready, because the full list has titleText as an
                // extra entry.
                menuSize = 6;
                if (ready) {
                    menuItems = menuAll;
                } else {
                    menuSize--;
                    menuItems = menuBundled;
                }
                choiceSlide = -20;
                choiceScroll = 0;
                choiceLocked = false;
                choiceRoll = CGame.randomInt(4);
                // choiceTable is read as blocks of choiceCount * 2 entries, one block per roll.
                // Entry 0 of a block is the base, and pair pick holds the low and high values. For
                // example, choiceCount 5, roll 2 and pick 3 read the base at 20, low at 26 and
                // high at 27.
                choicePick = 1 + CGame.randomInt(choiceCount - 1);
                choiceCopy = choicePick;
                int basePoolIdx = choiceRoll * choiceCount * 2;
                choiceBase = choiceTable[basePoolIdx];
                choiceLow = choiceTable[basePoolIdx + choicePick * 2];
                choiceHigh = choiceTable[basePoolIdx + choicePick * 2 + 1];
                choiceStepA = 0;
                choiceStepB = 0;
                choiceStepC = 0;
                choiceStepD = 0;
                menuSlideIn = -15;
                // Preselect the menu entry that leads back to the scene we came from
                if (CGame.previousState != 18 && CGame.previousState != 19 && CGame.previousState != 13 && CGame.previousState != 0 && CGame.previousState != 6 && CGame.previousState != 21 && CGame.previousState != 12 && CGame.previousState != 4) {
                    if (ready && CGame.previousState == 8) {
                        selectedIndex = 1;
                    } else if (ready && CGame.previousState == 28) {
                        selectedIndex = 2;
                    } else if (ready && CGame.previousState == 10) {
                        selectedIndex = 3;
                    } else if (ready && CGame.previousState == 7) {
                        selectedIndex = 4;
                    } else if (ready && CGame.previousState == 20) {
                        selectedIndex = 5;
                    } else if (CGame.previousState == 8) {
                        selectedIndex = 1;
                    } else if (CGame.previousState == 10) {
                        selectedIndex = 2;
                    } else if (CGame.previousState == 7) {
                        selectedIndex = 3;
                    } else if (CGame.previousState == 20) {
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
                if (tileBuffer == null) {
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
                scrollX = -tileBufferMarginX;
                scrollY = -tileBufferMarginY;
                placeActor(0, spawnX, spawnY, spawnZ);
                cameraLayer = actorLayer[0];
                cameraX = actorPosX[0];
                cameraY = actorPosY[0];
                cameraOffset = 0;
                centerCamera(true);
                return;
            }
            case 4: {
                selectFirst();
                if (CGame.previousState == 5) {
                    selectedIndex = 1;
                    return;
                } else if (CGame.previousState == 11) {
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
                selectFirst();
                // These arrays are freed again by resetTransientState when this scene is left.
                levelStars = new int[levelNames.length];
                levelTimes = new int[levelNames.length];
                listCursor = 0;
                listScroll = 0;
                listConfirmed = false;
                for (int i = 0; i < levelNames.length; i++) {
                    levelStars[i] = 0;
                    levelTimes[i] = 0;
                }
                scrollDelay = 0;
                scrollTarget = 0;
                scrollPos = 0;
                selectedIndex = 0;
                return;
            case 6: {
                // Coming back from scene 24 keeps the existing snapshot and player state. This
                // return skips the velocity reset and the blur.
                if (CGame.previousState == 24) {
                    selectedIndex = 2;
                    return;
                }
                selectedIndex = 0;
                actorVelocityX[playerIndex] = 0;
                actorVelocityY[playerIndex] = 0;
                hitCounter = 0;
                gameActive = false;
                // Paint one gameplay frame, then replace it with a blurred copy that
                // averages the pixels three steps left, right, above and below
                CGame.state = 3;
                instance.paint(screenGraphics);
                CGame.state = 6;
                screenImage.getRGB(screenPixels, 0, screenWidth2, 0, 0, screenWidth2, screenHeight);
                int origin = 0;
                int rowStep = 3 * screenWidth2;
                int factor = 1;
                // The scale is applied to the sum of four samples and shifted by 14, so the
                // overall gain is factor * 4 / 16384: about 1.05 for level 0, 1.15 for level 1,
                // 1.2 for level 2 and 1.3 for level 3. 4096 would be a plain average. Any other
                // level keeps factor 1, and 4 * 255 * 1 >> 14 is 0, so every channel comes out 0.
                if (currentLevel == 0) {
                    factor = 4300;
                } else if (currentLevel == 1) {
                    factor = 4710;
                } else if (currentLevel == 2) {
                    factor = 4915;
                } else if (currentLevel == 3) {
                    factor = 5324;
                }
                int scale = factor;
                int pixel = 0;
                int count = 0;
                // The blur works in place, so the left sample (pixel - 3) and the up sample (pixel
                // - rowStep) have already been overwritten with blurred values by the time they
                // are read; only right and down still hold the painted frame.
                for (int y = 0; y < screenHeight; y++) {
                    for (int x = 0; x < screenWidth2; x++) {
                        int left;
                        // Samples that fall outside the screen count as 0, so the outer three
                        // pixels on each side are darker than the middle.
                        if (x - 3 >= 0) {
                            left = screenPixels[pixel - 3];
                        } else {
                            left = 0;
                        }
                        int right;
                        if (x + 3 < screenWidth2) {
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
                screenGraphics.drawRGB(screenPixels, 0, screenWidth2, 0, 0, screenWidth2, screenHeight, false);
                return;
            }
            case 7:
                selectFirst();
                selectedIndex = 0;
                startTime = System.currentTimeMillis();
                return;
            case 8:
                startTime = System.currentTimeMillis();
                selectFirst();
                if (CGame.previousState == 7) {
                    int loc0 = 0;
                    int loc1 = 0;
                    int loc2 = 0;
                    int loc3 = 0;
                    int loc4 = 0;
                    int loc5 = 0;
                    int loc6 = 0;
                    selectedIndex = 4;
                    return;
                } else {
                    selectedIndex = 0;
                    return;
                }
            case 9: {
                releaseResources();
                resetStageState();
                loadTimer = 0;
                loadProgress = 0;
                loadPhase = 0;
                loadStage = 1;
                break;
            }
            case 10:
                String str;
                String str2;
                selectFirst();
                bounceOffset = -5;
                selectedIndex = 0;
                str2 = "";
                if (ready) {
                    if (demoMode) {
                        str2 = str2 + texts[62] + "\n";
                    } else {
                        str2 = str2 + titleText + ":\n" + texts[63] + "\n\n";
                    }
                }
                str = str2 + texts[61] + "\n\n";
                str = str + texts[64] + (debugMode ? texts[74] : texts[75]);
                wrapText(texts[60] + "\n\n" + str, (screenWidth2 - 8), 5324 * screenWidth2 / 240, 0 * screenWidth2 / 240);
                infoScroll = 0;
                return;
            case 11:
                selectFirst();
                selectedIndex = 0;
                resultCursor = 0;
                resultScroll = 0;
                listScroll = 0;
                listConfirmed = false;
                loadSprite(0, 7);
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
                // mode, the ready flag picks between two texts.
                if (unlockedCount == levelNames.length) {
                    desc = 49;
                } else if (demoMode) {
                    if (ready) {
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
                for (int i = 0; i < texts[desc].length(); i++) {
                    if (texts[desc].charAt(i) == '\n') {
                        lineCount++;
                    }
                }
                lines = new String[lineCount + 1];
                int lineIndex2 = 0;
                int lastStart = 0;
                for (int i2 = 0; i2 < texts[desc].length(); i2++) {
                    if (texts[desc].charAt(i2) == '\n') {
                        lines[lineIndex2++] = texts[desc].substring(lastStart, i2);
                        lastStart = i2 + 1;
                    }
                }
                lines[lineIndex2] = texts[desc].substring(lastStart, texts[desc].length());
                endingDone = false;
                endingSkipped = false;
                endingTimer = 0;
                endingDelay = 2000;
                startTime = System.currentTimeMillis();
                prepareResultScreen();
                prepareResultSprites();
                loadSprite(2, 17);
                loadSprite(2, 18);
                loadSprite(2, 19);
                return;
            }
            case 13:
                selectedIndex = 0;
                return;
            case 17:
                selectFirst();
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
                selectFirst();
                selectedIndex = 0;
                return;
            case 28:
                selectFirst();
                selectedIndex = 0;
                return;
            default:
                break;
        }
    }

    public static final void createBackBuffer() {
        // Each dimension is rounded up to whole 25x15 tiles, plus one spare tile. For example,
        // 240x320 gives 11 columns and 23 rows, a 275x345 image, and margins of 44 and 92.
        tileBufferCols = (screenWidth2 + 25 - 1) / 25 + 1;
        tileBufferRows = (screenHeight + 15 - 1) / 15 + 1;
        tileBufferMarginX = tileBufferCols << 2;
        tileBufferMarginY = tileBufferRows << 2;
        tileBufferWidth = tileBufferCols * 25;
        tileBufferHeight = tileBufferRows * 15;
        tileBuffer = Image.createImage(tileBufferCols * 25, tileBufferRows * 15);
        tileBufferGraphics = tileBuffer.getGraphics();
        // A new mutable MIDP image starts out white, so it is filled with black before any tiles
        // are drawn.
        tileBufferGraphics.setColor(0);
        tileBufferGraphics.fillRect(0, 0, tileBuffer.getWidth(), tileBuffer.getHeight());
    }

    /**
     * The arrays that are walked element by element are null-checked first, so calling this twice
     * in a row, or before any level is loaded, is harmless.
     */
    public static final void releaseResources() {
        cellGrid = null;
        if (tileFlags2 != null) {
            for (int i = 0; i < tileFlags2.length; i++) {
                tileFlags2[i] = null;
                tileData2[i] = null;
                tileBoundX[i] = null;
                tileBoundY[i] = null;
                tileInfo[i] = null;
            }
            tileFlags2 = null;
            tileData2 = null;
            tileBoundX = null;
            tileBoundY = null;
            tileInfo = null;
        }
        if (cellRows != null) {
            for (int i = 1; i < cellRows.length; i++) {
                cellRows[i] = null;
            }
            cellRows = null;
        }
        enemyHp = null;
        enemyTimers = null;
        enemyFlags = null;
        enemyTypes = null;
        enemyStates = null;
        itemPosA = null;
        itemPosB = null;
        itemPosC = null;
        npcX = null;
        npcY = null;
        npcZ = null;
        npcDir = null;
        npcFrame = null;
        npcTimer = null;
        doorState = null;
        doorLock = null;
        doorKey = null;
        doorType = null;
        doorPosX = null;
        doorPosY = null;
        // This loop clears enemyPaths, enemyTargets, doorTargets and doorFrames by the same index.
        // Those arrays must be non-null and at least as long as enemyFrames whenever enemyFrames
        // is set.
        if (enemyFrames != null) {
            for (int i = 0; i < enemyFrames.length; i++) {
                enemyFrames[i] = null;
                enemyPaths[i] = null;
                enemyTargets[i] = null;
                doorTargets[i] = null;
                doorFrames[i] = null;
            }
        }
        enemyFrames = null;
        enemyPaths = null;
        enemyTargets = null;
        doorTargets = null;
        doorFrames = null;
        gateKind = null;
        gateX = null;
        gateY = null;
        gateZ = null;
        gateSlotA = null;
        gateSlotB = null;
        gateSlotC = null;
        gateSlotD = null;
        bombY = null;
        bombZ = null;
        bombSpeed = null;
        bombActive = null;
        bombExploded = null;
        doorIndices = null;
        checkpointX = null;
        checkpointY = null;
        checkpointLayer = null;
        checkpointZ = null;
        checkpointHalfW = null;
        checkpointHalfH = null;
        effectX2 = null;
        effectY2 = null;
        effectZ = null;
        sensorKind = null;
        effectFrame = null;
        effectActive = null;
        stageData = null;
        stageTiles = null;
        stageEvents = null;
        enemyPixelX = null;
        enemyPixelY = null;
        enemyPixelZ = null;
        cellTypes = null;
        cellLayers = null;
        cellLights = null;
        cellFlags = null;
        cellOwners = null;
        enemyLinkIndex = null;
        enemyNextLink = null;
        objectTimer = null;
        objectTimer2 = null;
        enemyFlying = null;
        enemyFrameCount = null;
        enemyAnimFrame = null;
        enemyVisible = null;
        enemyAnimTimer = null;
        if (enemyFrameIds != null) {
            for (int i = 0; i < enemyFrameIds.length; i++) {
                enemyFrameIds[i] = null;
            }
        }
        enemyFrameIds = null;
        bulletX = null;
        bulletY = null;
        bulletDir = null;
        bulletSpeed = null;
        bulletLife = null;
        fxType = null;
        fxFrame = null;
        fxFlags = null;
        fxData = null;
        fxX = null;
        fxY = null;
        fxTimer = null;
        mobTypes = null;
        mobParam = null;
        mobFlag = null;
        mobX = null;
        mobY = null;
        mobZ = null;
        mobLevel = null;
        mobHp = null;
        mobAttack = null;
        mobDone = null;
        savedSlotLayer = null;
        savedSlotState = null;
        savedRopeFlags = null;
        savedRopes = null;
    }

    /**
     * These ids are the same ones that loadTilesets passes as the second argument to loadSprite.
     * This includes 2 to 5 from loadSprite(0, tilesetIndex + 2). Keep the two lists in step, or
     * sprites from the previous level stay loaded.
     */
    public static final void resetStageState() {
        lastSceneId = -1;
        CGame.unloadSprite(1, true);
        CGame.unloadSprite(2, true);
        CGame.unloadSprite(3, true);
        CGame.unloadSprite(4, true);
        CGame.unloadSprite(5, true);
        CGame.unloadSprite(6, true);
        CGame.unloadSprite(7, true);
        CGame.unloadSprite(8, true);
        CGame.unloadSprite(10, true);
        CGame.unloadSprite(11, true);
        CGame.unloadSprite(12, true);
        CGame.unloadSprite(14, true);
        CGame.unloadSprite(15, true);
        CGame.unloadSprite(16, true);
        CGame.unloadSprite(17, true);
        CGame.unloadSprite(18, true);
        CGame.unloadSprite(19, true);
        CGame.unloadSprite(22, true);
        for (int i = 0; i < tilesetImages.length; i++) {
            tilesetImages[i] = null;
            tilesetMasks[i] = null;
        }
    }

    /**
     * Each level file holds an int id, an int length followed by that many characters of
     * description, five shorts of star times, and one short default score, in that order.
     */
    public static final void loadItemData() {
        levelIds = new int[levelNames.length];
        levelDescriptions = new String[levelNames.length];
        starTimes = new short[levelNames.length * 5];
        defaultScores = new short[levelNames.length];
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
            defaultScores[i] = CGame.readShort(levelInputStream);
            CGame.closeStream(levelInputStream);
        }
    }
}
