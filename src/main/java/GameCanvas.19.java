import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {


    public static int unitWidth = 280;
    public static int screenWidth  = 320 << 1;

    public static String statusText;
    public static long timeLimit = 120000L;
    public static boolean timedMode = false;
    public static boolean finished = false;
    public static boolean paused2;
    public static boolean isFinished;
    public static int cameraX5;
    public static int cameraY5;
    public static int tickCount;
    public static int[] tileIds2;
    public static int[] itemColors;
    public static boolean gameOver;
    public static int unlockedCount = 0;

    public static byte musicOn2 = (byte)(0);
    public static byte difficulty = (byte)(1);
    public static byte difficulty2 = (byte)(1);
    public static int bestScore = 0;
    public static int cameraY = 0;
    public static int currentLevel;
    public static int[] bestTimes;
    public static int[] itemCounts;
    public static int[] bestStars;
    public static int animTick = 0;
    public static int animationTick = 0;
    public static int cursorIndex = 0;
    public static int scrollY;
    public static int scrollTargetY;
    public static int coinCount;
    public static boolean soundOn;
    public static int animStep;
    public static int bounceOffset;
    public static int cameraX;
    public static int menuValue;
    public static int currentTime;
    public static int currentStage = -1;
    public static boolean comboActive;
    public static byte comboKind;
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
    public static int animFrame3;
    public static int closingStep;
    public static int nextState;
    public static int highlightOffset;
    public static int currentStep;
    public static int currentOffsetY;
    public static int itemIndex;
    public static boolean isMenuFrozen;
    public static int menuKeyAction;
    public static int keyRepeatCount;
    public static int keyRepeatTimer;
    public static int frameCounter = 0;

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
    public static int enemySlots;
    public static int[] enemyPixelX;
    public static int[] enemyPixelY;
    public static int[] enemyPixelZ;
    public static byte[] cellTypes;
    public static byte[] cellFlags;
    public static byte[] cellOwners;
    public static short[] enemyLinkIndex;
    public static short[] enemyNextLink;
    public static boolean[] enemyFlying;
    public static short[] enemyFrameCount;
    public static short[][] enemyFrameIds;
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
    public static short[] npcX;
    public static short[] npcY;
    public static short[] boxTime;
    public static byte[] cellCount;
    public static short[] doorPos;
    public static short[][] doorFrames;
    public static short[][] cameraOffsetX;
    public static short[][] cameraOffsetY;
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
    public static short[] drawScreenX;
    public static short[] drawScreenY;
    public static short[] drawSpriteId;
    public static short[] drawSpriteOffset;
    public static short spriteCount;

    public static short[][] frameCounts2;
    public static byte layerCount;
    public static short originX;
    public static short originY;
    public static int levelNumber;
    public static int cameraX3;
    public static int cameraY3;

    public static boolean[] slotCollected;
    public static int[] actorStepFrac;
    public static int[] actorVelocity;
    public static int[] currentPos;
    public static int[] slotMaxHealth;
    public static int[] actorBoost;
    public static int[] entityDirY;
    public static int[] entityDistY;
    public static int[] actorTimer;
    public static int[] actorAge;
    public static int fadeFrames;
    public static int alertLevel;
    public static int[] actorWait;
    public static int[] dirs;
    public static int[] actorDirX;
    public static int[] actorDirY;
    public static int gravity;
    public static int[] actorMode;
    public static int[] actorRole;
    public static int[] actorLastTick;
    public static boolean playerOnGround;
    public static boolean blinkOn;
    public static boolean blinkActive;
    public static int respawnTimer;
    public static int[] palette = {16689590, 16687083, 15638014, 13871614, 11910910, 10604542, 9886462, 4061341, 8454021,
            11403098, 15659548, 16765557, 16760196};
    public static int selectedIndex;
    public static boolean paused;
    public static long deltaTime;
    public static int stateCounter;
    public static int activeSlot;
    public static String[] levelNames;

    /**
     * Finds the first NPC whose cell and layer match the slot's. Pixel positions divide by 30 to
     * give cells. Its index is kept in lastMoveDir and its recording starts playing.
     */
    public static final void selectNpcAt(int slot) {
        for (short j = (short)(0); j < npcSlots; j++) {
            if (unitCellX[slot] == bulletX[j] / 30 && unitCellY[slot] == bulletY[j] / 30 && actorPosZ[slot] == bulletDir[j]) {
                lastMoveDir = j;
                startAnimation(bulletSpeed[j], bulletLife[j]);
                return;
            }
        }
    }

    /**
     * Queues one 20x20 sprite per visible enemy into the shared draw arrays at index spriteCount.
     */
    public static final void spawnEnemyShots() {
        for (int i = (int)(0); i < enemySlots; i++) {
            // Owner type 1 follows its linked NPC, so its position is re-read from that NPC every
            // frame.
            if (cellOwners[i] == 1) {
                enemyPixelX[i] = (int)(npcX[enemyLinkIndex[i]]);
                enemyPixelY[i] = (int)(npcY[enemyLinkIndex[i]]);
                enemyPixelZ[i] = (int)(boxTime[enemyLinkIndex[i]]);
            }
            // && binds tighter than ||, so the random and frame-counter checks only gate type 2.
            // Paused, a full queue (119 entries) or a distance from slot 0 beyond
            // unitWidth/screenWidth skips every type.
            if (cellTypes[i] == 0 || cellTypes[i] == 2 && CGame.randomInt(100) >= 20 && frameCounter % (i * 50) != 0 && frameCounter % (i * 50) != 1 && frameCounter % (i * 50) != 2 || paused || spriteCount >= 119 || Math.abs(enemyPixelX[i] - unitX[(int)(0)]) > unitWidth || Math.abs(enemyPixelY[i] - unitY[(int)(0)]) > screenWidth) {
                continue;
            }
            int k = (int)(0);
            int l = (int)(34);
            if (enemyFlying[i]) {
                k = (int)(1);
                l = (int)(37);
            }
            // Flying enemies use sprite set 16 and a 37 px vertical offset; ground enemies use set
            // 15 and 34 px.
            drawSpriteId[(int)(spriteCount)] = (short)(cameraOffsetX[(int)(15 + k)][0]);
            drawSpriteOffset[(int)(spriteCount)] = (short)(cameraOffsetY[(int)(15 + k)][0]);
            // Isometric projection with 30 px cells. Screen x moves 25 px per cell of (x - y);
            // screen y moves 15 px per cell of (x + y), is lifted by z, and is shifted down by
            // layerCount * 30. For x=60, y=30, originX=0: 11 + 30*25/30 = 36.
            drawScreenX[(int)(spriteCount)] = (short)(11 + (enemyPixelX[i] - enemyPixelY[i] + originX * 30) * 25 / 30);
            drawScreenY[(int)(spriteCount)] = (short)(l + (enemyPixelX[i] + enemyPixelY[i] + originY * 30) * 15 / 30 + layerCount * 30 - enemyPixelZ[i] * 30 / 30 - 30);
            // An off-view entry is skipped without advancing spriteCount, so the next sprite
            // overwrites it.
            if (!overlapsView()) {
                continue;
            }
            effectAlpha[(int)(spriteCount)] = (short)(15 + k);
            effectX[(int)(spriteCount)] = (short)(i);
            effectY[(int)(spriteCount)] = 0;
            // Each entry stores its own queue index.
            activeTiles[(int)(spriteCount)] = (short)(spriteCount);
            effectScale[(int)(spriteCount)] = 10;
            spriteX[(int)(spriteCount)] = (short)(enemyPixelX[i]);
            spriteY[(int)(spriteCount)] = (short)(enemyPixelY[i]);
            effectSpeedZ[(int)(spriteCount)] = (short)(enemyPixelZ[i]);
            spriteW[(int)(spriteCount)] = 20;
            spriteH[(int)(spriteCount)] = 20;
            effectKind[(int)(spriteCount)] = (short)(enemyFlying[i] ? 1 : 20);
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
        if (lastMoveDir == -1) {
            return;
        }
        if ((actorStepFrac[0] >> 12) > 3) {
            if (animPlaying) {
                stopAnimation();
            }
        } else if (!animPlaying && cooldownTimer == 0) {
            startAnimation(bulletSpeed[lastMoveDir], bulletLife[lastMoveDir]);
        }
    }

    /**
     * Drives the triggers of the slot's linked enemy. They stay active while the slot stands on
     * that enemy's cell and layer and barely moves. They are released when the slot leaves the
     * cell or moves fast.
     */
    public static final void dispatchSlotMoves(int i) {
        // Nothing happens when the slot has no link or the linked cell has a nonzero flag.
        if (actorLinkedIndex[i] == -1 || cellFlags[(int) actorLinkedIndex[i]] != 0) {
            return;
        }
        short linkGroup;
        // When an enemy has a next link, that group's trigger list is used instead of its own.
        if (enemyNextLink[(int) actorLinkedIndex[i]] == -1) {
            linkGroup = actorLinkedIndex[i];
        } else {
            linkGroup = enemyNextLink[(int) actorLinkedIndex[i]];
        }
        // 1 activates the linked triggers, 2 deactivates them
        int command = 0;
        if (unitCellX[i] == enemyPixelX[(int) actorLinkedIndex[i]] / 30 && unitCellY[i] == enemyPixelY[(int) actorLinkedIndex[i]] / 30 && actorPosZ[i] == enemyPixelZ[(int) actorLinkedIndex[i]]) {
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
        for (int j1 = 0; j1 < enemyFrameCount[linkGroup]; j1++) {
            if (command == 1) {
                activateTrigger(enemyFrameIds[linkGroup][j1]);
            } else if (command == 2) {
                deactivateTrigger(enemyFrameIds[linkGroup][j1]);
            }
        }
    }

    /**
     * Queues one 20x20 sprite per NPC, using sprite set 22. It follows the same projection and
     * view test as the enemy sprites.
     */
    public static final void spawnNpcSprites() {
        for (int slot = (int)(0); slot < npcSlots; slot++) {
            // Paused, or 119 sprites already queued this frame.
            if (paused || spriteCount >= 119) {
                continue;
            }
            drawSpriteId[(int)(spriteCount)] = (short)(cameraOffsetX[(int)(22)][0]);
            drawSpriteOffset[(int)(spriteCount)] = (short)(cameraOffsetY[(int)(22)][0]);
            drawScreenX[(int)(spriteCount)] = (short)(16 + (bulletX[slot] - bulletY[slot] + originX * 30) * 25 / 30);
            drawScreenY[(int)(spriteCount)] = (short)(38 + (bulletX[slot] + bulletY[slot] + originY * 30) * 15 / 30 + layerCount * 30 - bulletDir[slot] * 30 / 30 - 30);
            if (!overlapsView()) {
                continue;
            }
            // The frame index cycles over frameCounts2[22][0] + 2 steps of two ticks each, and the
            // two negative values clamp to 0. That holds the first frame longer: for 4 frames the
            // sequence is 0,0,0,1,2,3.
            int k1 = (int)(frameCounter / 2 % (frameCounts2[(int)(22)][0] + 2) - 2);
            if (k1 < 0) {
                k1 = (int)(0);
            }
            effectAlpha[(int)(spriteCount)] = (short)(22);
            effectX[(int)(spriteCount)] = (short)(slot);
            effectY[(int)(spriteCount)] = (short)(k1);
            activeTiles[(int)(spriteCount)] = (short)(spriteCount);
            effectScale[(int)(spriteCount)] = 13;
            spriteX[(int)(spriteCount)] = (short)(bulletX[slot]);
            spriteY[(int)(spriteCount)] = (short)(bulletY[slot]);
            effectSpeedZ[(int)(spriteCount)] = (short)(bulletDir[slot]);
            spriteW[(int)(spriteCount)] = 20;
            spriteH[(int)(spriteCount)] = 20;
            effectKind[(int)(spriteCount)] = (short)(20);
            spriteCount++;
        }
    }

    /**
     * Plays back a recorded key sequence into slot 1, one step per frame at most. cutsceneDelay
     * must count down first. While nothing plays, the cooldown that keeps slot 1 active counts
     * down instead.
     */
    public static final void updateReplay() {
        if (animPlaying) {
            if (cutsceneDelay != 0) {
                cutsceneDelay--;
                return;
            }
            if (animPart == -1) {
                // each recorded step is three shorts: frame, key action, key state
                if (actionCode <= animLength &&
                    currentAnim[actionCode * 3] == animFrame2) {
                    // activeSlot is 1 only for the duration of the replayed input and is restored
                    // to 0 immediately after.
                    activeSlot = 1;
                    int k = keyCodeFor(currentAnim[actionCode * 3 + 1]);
                    handleInput(k, currentAnim[actionCode * 3 + 2]);
                    activeSlot = 0;
                    actionCode++;
                }
                animFrame2++;
                // Playback ends at animLastKey frames even if recorded steps remain.
                if (animFrame2 >= animLastKey) {
                    stopAnimation();
                    return;
                }
            } else if (animPart != -1 && enemyHp[animPart] == 1 && cellCount[animPart] == 0 && doorPos[animPart] == doorFrames[animPart][0]) {
                animPart = -1;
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
            if (i == 1 && !animPlaying && cooldownTimer == 0) {
                continue;
            }
            // Order matters: move, rebuild the box corners, then boxes, bounds, obstacle collision
            // and finally triggers, each step reading the previous one's result. Fixed slots skip
            // all of it but still get updateUnit.
            if (!entityFixed[i]) {
                updateUnitMovement(i);
                setBoxCorners((int) (i), (int) (0));
                updateBoxes((int) (i));
                computeUnitBounds((int) (i));
                collidePlayerWithObstacles((int) (i));
                dispatchSlotMoves((int) (i));
            }
            updateUnit(i);
        }
    }

    public static final void updateGame() {
        // exitCode 3 is in-game play; every other value goes to the scene handler.
        if (CGame.exitCode == 3) {
            if (timedMode) {
                if (deltaTime > 0L) {
                    timeLimit -= deltaTime;
                } else {
                    deltaTime -= 100L;
                }
                // When the time runs out, the game switches to scene 12 before anything else
                // updates this frame.
                if (timeLimit <= 0L) {
                    changeScene(12);
                    return;
                }
            }
            // The flag is cleared after switching, so scene 6 is entered only once per finish.
            if (finished) {
                changeScene(6);
                finished = false;
                return;
            }
            tickCount++;
            // tickCount counts consecutive ticks with slot 0 fully still; any motion restarts it.
            if (actorVelocity[(int) (0)] != 0 || actorOffsetX[(int) (0)] != 0 || actorOffsetY[(int) (0)] != 0 || actorVelZ[(int) (0)] != 0) {
                tickCount = 0;
            }
            // The flag is set the first tick slot 0's layer drops below zero, so cameraX grows by
            // one per fall, not per tick.
            if (!playerOnGround && actorLayer[(int) (0)] < 0) {
                playerOnGround = true;
                cameraX++;
            } else if (actorLayer[(int) (0)] >= 0) {
                playerOnGround = false;
            }
            // After falling past z -600 the state is restored and the rest of this frame is
            // skipped.
            if (playerOnGround && actorPosZ[(int) (0)] < -600) {
                restoreState();
                return;
            }
            updateReplay();
            currentTime++;
            // The sprite queue is rebuilt from empty every frame, and the order of the queue calls
            // below is the order of the entries.
            spriteCount = 0;
            updateUnitSprites();
            updateTraps();
            updateBombs();
            spawnEnemyShots();
            spawnNpcSprites();
            queueEffectSprites();
            queueTurretSprites();
            queueSpecialSprite();
            updateSelectedNpc();
            updateSlots();
            redrawMap(false);
            updateCamera();
            return;
        }
        updateState();
    }

    /**
     * Per-scene tick. Most scenes grow animFrame3 up to a cap and count closingStep down.
     * closingStep -1 means no pending switch. A value n fires changeScene(nextState) on the
     * (n+1)th tick and then rests at -1.
     */
    public static final void updateState() {
        switch (CGame.exitCode) {
            case 2:
                if (animFrame3 < 8) {
                    // When the pending state is 0, 18, 19, 13 or 6, animFrame3 only advances once
                    // bufferCount reaches frameCounts2[13][0] + 5. Other pending states advance at
                    // once.
                    if (CGame.pendingState != 0 && CGame.pendingState != 18 && CGame.pendingState != 19 && CGame.pendingState != 13 && CGame.pendingState != 6
                            || bufferCount < frameCounts2[13][0] + 5) {
                        if (CGame.pendingState != 0 && CGame.pendingState != 18 && CGame.pendingState != 19 && CGame.pendingState != 13 && CGame.pendingState != 6) {
                            animFrame3++;
                        }
                    } else {
                        animFrame3++;
                    }
                }
                bufferCount++;
                if (closingStep >= 0 && closingStep-- == 0) {
                    changeScene(nextState);
                }
                break;

            case 4:
                if (animFrame3 < 8) {
                    animFrame3++;
                }
                if (closingStep >= 0 && closingStep-- == 0) {
                    changeScene(nextState);
                }
                break;

            case 5:
                updateMenu();
                return;

            case 6:
                if (animFrame3 < 5) {
                    animFrame3++;
                }
                // This scene returns straight to play by setting exitCode 3, without calling
                // changeScene.
                if (closingStep > 0) {
                    closingStep--;
                    if (closingStep == 0) {
                        CGame.exitCode = 3;
                    }
                }
                break;

            case 7:
                if (animFrame3 < 8) {
                    animFrame3++;
                }
                if (closingStep >= 0 && closingStep-- == 0) {
                    changeScene(nextState);
                }
                break;

            case 8:
                if (animFrame3 < 8) {
                    animFrame3++;
                }
                if (closingStep >= 0 && closingStep-- == 0) {
                    changeScene(nextState);
                }
                break;

            case 9:
                if (closingStep > 0) {
                    closingStep--;
                    if (closingStep == 0) {
                        changeScene(nextState);
                    }
                }
                break;

            case 10:
                if (animFrame3 < 8) {
                    animFrame3++;
                } else if (selectedIndex == 0) {
                    bounceOffset++;
                }
                if (closingStep >= 0 && closingStep-- == 0) {
                    changeScene(nextState);
                }
                break;

            case 11:
                if (animFrame3 < 8) {
                    animFrame3++;
                }
                if (closingStep >= 0 && closingStep-- == 0) {
                    changeScene(nextState);
                }
                updateMenuScroll();
                coinCount++;
                break;

            case 12:
                if (animFrame3 < 5) {
                    animFrame3++;
                    return;
                }
                if (paused2) {
                    if (isFinished) {
                        // Fixed point with 12 fraction bits: cameraY3 drops by 3 * cameraY5 / 4096
                        // per tick.
                        cameraY3 -= (int)((cameraY5 * 3) >> 12);
                    } else {
                        cameraX5 += cameraY5;
                        cameraY3 -= (int)((cameraY5 * 3) >> 12);
                    }
                }
                break;

            case 13:
                if (animFrame3 < 8) {
                    animFrame3++;
                }
                if (closingStep >= 0 && closingStep-- == 0) {
                    changeScene(nextState);
                }
                break;

            case 17:
                animFrame3++;
                // Loading happens once, only while no countdown is set and after 18 ticks of
                // animation. The 8-tick countdown that follows then switches to play and runs the
                // first game tick at once.
                if (closingStep == -1 && animFrame3 > 17) {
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
                if (animFrame3 < 8) {
                    animFrame3++;
                }
                if (closingStep >= 0 && closingStep-- == 0) {
                    changeScene(nextState);
                }
                break;

            case 19:
            case 23:
            case 24:
                if (animFrame3 < 8) {
                    animFrame3++;
                }
                if (closingStep >= 0 && closingStep-- == 0) {
                    changeScene(nextState);
                }
                break;

            case 20:
                if (animFrame3 < 8) {
                    animFrame3++;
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
                if (animFrame3 < 8) {
                    animFrame3++;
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
     * Level grid input, handled only while isMenuFrozen. The first press acts at once, then key
     * repeat waits out keyRepeatTimer. The scroll easing, highlight and countdown run every tick.
     */
    public static final void updateMenu() {
        if (isMenuFrozen) {
            if (keyRepeatCount != 0 && keyRepeatTimer != 0) {
                keyRepeatTimer--;
            } else {
                int oldSelectedIndex = selectedIndex;
                int unlockedLevels = unlockedCount;

                // When all but the last entry are unlocked and the point total is below the timing
                // total, the last three entries stay unselectable.
                if (unlockedLevels == levelNames.length - 1) {
                    if (totalPointValues() < totalTimings()) {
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
                        tileIds2[oldSelectedIndex] = 15;
                        itemColors[oldSelectedIndex] = blendColor(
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
                        && nextPage != itemIndex
                    ) {
                        if (nextPage == 0) {
                            newOffset = 0;
                        } else if (nextPage == totalPages - 1) {
                            newOffset = groupHeight * (nextPage - 3);
                        } else if (nextPage < itemIndex) {
                            if (nextPage < totalPages - 2) {
                                newOffset = groupHeight * (nextPage - 1);
                            } else {
                                newOffset = groupHeight * (nextPage - 2);
                            }
                        } else if (nextPage > itemIndex) {
                            if (nextPage > 2) {
                                newOffset = groupHeight * (nextPage - 2);
                            } else {
                                newOffset = groupHeight * (nextPage - 1);
                            }
                        }

                        itemIndex = nextPage;
                        currentStep = newOffset;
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
        if (Math.abs(currentOffsetY - currentStep) > groupHeight) {
            scrollFactor = 1;
        }

        if (currentOffsetY < currentStep) {
            currentOffsetY += groupHeight / scrollFactor;
            if (currentOffsetY > currentStep) {
                currentOffsetY = currentStep;
            }
        } else if (currentOffsetY > currentStep) {
            currentOffsetY -= groupHeight / scrollFactor;
            if (currentOffsetY < currentStep) {
                currentOffsetY = currentStep;
            }
        }

        if (animFrame3 < 8) {
            animFrame3++;
        }

        for (int j = 0; j < levelNames.length; j++) {
            if (tileIds2[j] > 0) {
                tileIds2[j]--;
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
    public static final void updateMenuScroll() {
        int maxScroll = 67 * ((2 + levelNames.length + 4 - 1) / 4 - 3);
        if (isMenuFrozen) {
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
            // Continue starts the level stored in animTick; new game starts the level after the
            // unlocked count.
            levelNumber = animTick;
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
        actorSpeed = new int[2];
        actorKind2 = new int[2];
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
        actorDead = new boolean[2];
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
        currentPos = new int[2];
        slotMaxHealth = new int[2];
        actorBoost = new int[2];
        entityDirY = new int[2];
        entityDistY = new int[2];
        actorTimer = new int[2];
        actorAge = new int[2];
        actorWait = new int[2];
        dirs = new int[2];
        actorDirX = new int[2];
        actorDirY = new int[2];
        actorMode = new int[2];
        actorRole = new int[2];
        actorLastTick = new int[2];
        actorKind = new short[2];
        slotPrevValue = new short[2];
        actorDelay = new short[2];
        entitySpriteA = new int[2];
        entitySpriteB = new int[2];
        for (int l = 0; l < 2; l++) {
            actorKind[l] = (short) (0);
            actorDelay[l] = (short) (0);
        }
    }

    public static final void setSlotMode(int slot, int mode) {
        // A nonzero mode is remembered in actorRole before it is overwritten; mode 0 is never
        // remembered.
        if (actorMode[(int) (slot)] != 0) {
            actorRole[(int) (slot)] = actorMode[(int) (slot)];
        }
        actorMode[(int) (slot)] = (mode);
    }

    /**
     * Places a slot on a cell and resets its motion. Positions are cell * 30 px, and the layer *
     * 30 gives z. Only slot 0 moves the camera, stops playback and resets level state.
     */
    public static final void initSlot(int slot, int cellX, int cellY, int layer) {
        stateCounter = 0;
        setSlot(slot, 0);
        setSlotOffsets(slot, 0, 0);
        if (slot != 1) {
            cameraX3 = 0;
            cameraY3 = 0;
        }
        actorOffsetX[(int) (slot)] = 0;
        actorOffsetY[(int) (slot)] = 0;
        actorVelZ[(int) (slot)] = 0;
        actorPrevLayer[(int) (slot)] = 0;
        actorRole[(int) (slot)] = 3;
        actorMode[(int) (slot)] = 3;
        // Fixed point with 12 fraction bits: speed 4096 is 1.0, the max value 4505 is about 1.1,
        // and gravity 2457 is about 0.6.
        actorSpeed[(int) (slot)] = 4096;
        actorSize[(int) (slot)] = 30;
        actorKind2[(int) (slot)] = 1;
        unitCellX[(int) (slot)] = (cellX);
        unitCellY[(int) (slot)] = (cellY);
        actorPrevLayer[(int) (slot)] = layer;
        actorLayer[(int) (slot)] = layer;
        unitX[(int) (slot)] = unitCellX[(int) (slot)] * 30;
        unitY[(int) (slot)] = unitCellY[(int) (slot)] * 30;
        actorPosZ[(int) (slot)] = actorLayer[(int) (slot)] * 30;
        actorBlocked[(int) (slot)] = false;
        entityFixed[(int) (slot)] = false;
        if (slot != 1) {
            setCameraTarget(unitCellX[(int) (slot)], unitCellY[(int) (slot)], actorLayer[(int) (slot)], false);
        }
        slotMaxHealth[(int) (slot)] = 4096 + 409;
        currentPos[(int) (slot)] = 0;
        gravity = 2457;
        actorBoost[(int) (slot)] = 0;
        slotCollected[(int) (slot)] = false;
        actorWait[(int) (slot)] = 0;
        actorDirX[(int) (slot)] = 0;
        dirs[(int) (slot)] = 0;
        actorDirY[(int) (slot)] = 0;
        actorVelocity[(int) (slot)] = 0;
        actorStepFrac[(int) (slot)] = 0;
        actorTimer[(int) (slot)] = 10 * 2 + 2;
        actorAge[(int) (slot)] = 0;
        // -1 marks no box and no linked enemy; dispatchSlotMoves returns early on -1.
        actorBoxIndex[(int) (slot)] = -1;
        actorLinkedIndex[(int) (slot)] = -1;
        slotIdleTicks[(int) (slot)] = 0;
        tickCount = 0;
        if (slot != 1) {
            if (animPlaying) {
                stopAnimation();
            }
            lastMoveDir = -1;
            fadeFrames = -1;
            alertLevel = 0;
            comboActive = false;
            blinkOn = false;
            playerOnGround = false;
            blinkActive = false;
            respawnTimer = 0;
            initEnemies();
            initPlatforms();
        }
    }

}
