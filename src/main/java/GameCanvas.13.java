import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    public static int screenWidth = 640;

    public static boolean demoMode = false;

    public static boolean finished = false;

    public static boolean running;

    public static boolean visible;

    public static int cameraX5;
    public static int cameraY5;
    public static int tickCount;
    public static boolean debugMode = false;

    public static int[] tileIds2;

    public static int[] itemColors;

    public static boolean gameOver;

    public static int unlockedCount = 0;

    public static int bestScore = 0;

    public static int[] itemCounts;

    public static int totalScore;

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

    public static int[] pixelBuffer2;

    public static int[] backBuffer2;

    public static int bufferWidth;

    public static int bufferHeight;

    public static int markerSize;

    public static int lastRedraw;

    public static int frameCounter = 0;

    public static short[] actorKind;

    public static short[] actorDelay;

    public static int[] entitySpriteA;

    public static int[] entitySpriteB;

    public static int[] unitCellX;

    public static int[] unitCellY;

    public static int[] unitX;

    public static int[] unitY;

    public static int[] actorPosZ;

    public static int[] actorOffsetX;

    public static int[] actorOffsetY;

    public static int[] actorSize;

    public static int[] actorSpeed;

    public static int[] actorBoxIndex;

    public static int[][][] corners;

    public static boolean[] actorLocked;

    public static boolean[] actorFlying;

    public static boolean[] actorCanMove;

    public static boolean[] actorCanJump;

    public static boolean[] actorCanStop;

    public static boolean[] actorCanBoost;

    public static int cutsceneDelay;

    public static int cooldownTimer;

    public static short[] npcX;

    public static short[] npcY;

    public static short[] boxTime;

    public static short[] boxLifetime;

    public static short boxTotal;

    public static int[] doorIndices;

    public static short doorCount;

    public static int[] bombX;

    public static int[] bombY;

    public static int[] bombZ;

    public static int[] bombActive;

    public static int gateCount;

    public static int[] gateX;

    public static int[] gateY;

    public static int[] gateZ;

    public static short[][] cameraOffsetX;

    public static short[][] cameraOffsetY;

    public static short[] activeTiles;

    public static short[] effectScale;

    public static short[] spriteX;

    public static short[] spriteY;

    public static short[] drawScreenX;

    public static short[] drawScreenY;

    public static short[] drawSpriteId;

    public static short[] drawSpriteOffset;

    public static short spriteCount;

    public static short[][] frameCounts2;

    public static short[][][] offsetX;

    public static short[][][] offsetY;

    public static short[][][] animFrames2;

    public static short mapWidth;

    public static short mapHeight;

    public static byte layerCount;

    /**
     * Indexed [layer][x + y * mapWidth], with layers 1..layerCount read by the code here.
     */
    public static byte[][] cellGrid;

    public static short originX;

    public static short originY;

    public static int cameraX3;

    public static int cameraY3;

    public static int cameraTargetX;

    public static int cameraTargetY;

    public static int viewLeft;

    public static int viewTop;

    public static int viewRight;

    public static int viewBottom;

    public static int[] actorDirX;

    public static int[] actorDirY;

    public static int[] actorMode;

    /**
     * Colours cycled by frameCounter for the blinking markers.
     */
    public static int[] paletteSecondary = { 16689590, 16687083, 15638014, 13871614, 11910910, 10604542, 9886462, 4061341, 8454021,
            11403098, 15659548, 16765557, 16760196 };

    public static Graphics screenGraphics;

    public static boolean paused;

    public static boolean isFinished;

    public static short[] defaultScores;

    public static int screenWidth2;
    public static int screenHeight;

    // Draws the lines scrolling upwards inside the clip area, one line per second.
    public static final void drawScrollingLines(Graphics graphics, int x, int y, int width, int height, String[] lines, int[] colors, int lineHeight, long time) {
        long count = height / lineHeight;
        long period = 1000L;
        int startIndex = 0;
        long elapsed;
        if (lines.length - count > 0L) {
            // When more lines exist than fit, one cycle lasts (lines + count) seconds and
            // startIndex runs from -count up to lines.length - 1, so the list enters from below
            // and fully leaves at the top. Example: height 100 and lineHeight 20 give count 5;
            // with 10 lines the cycle is 15000 ms, and at time 7500 startIndex is 7 - 5 = 2. When
            // all lines fit, elapsed stays 0 and nothing scrolls.
            startIndex = (int) ((elapsed = time % ((lines.length + count) * period)) / period - count);
        } else {
            elapsed = 0L;
        }
        graphics.setClip(x, y, width, height);
        // count + 2 lines are drawn so that a partly visible line at both the top and bottom edge
        // is still painted. The index check below skips the negative indices used while the list
        // is entering.
        for (int i = startIndex; i < Math.min(lines.length, startIndex + count + 2L); ++i) {
            if (i >= 0 && i < lines.length) {
                screenGraphics.setColor(colors[i]);
                // Within the current second, every line is shifted up by the elapsed fraction of
                // one line height. Halfway through a second with lineHeight 20, that is 10 pixels.
                drawMultilineText(screenGraphics, lines[i], screenWidth2 / 2, (int) (y + (i - startIndex) * lineHeight - lineHeight * (elapsed % period) / period), 6144 * screenWidth2 / 240, 6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenWidth2 / 240, 17);
            }
        }
        // The clip is reset to the full screen so later drawing is not confined to this box.
        screenGraphics.setClip(0, 0, screenWidth2, screenHeight);
    }

    public static final int totalPointValues() {
        int total = 0;
        for (int i = 0; i < itemCounts.length; ++i) {
            total += itemCounts[i];
        }
        return total;
    }

    public static final int totalTimings() {
        int total = 0;
        // The last three entries are left out. With three or fewer entries the sum is 0.
        for (int i = 0; i < defaultScores.length - 3; ++i) {
            total += defaultScores[i];
        }
        return total;
    }

    public static final boolean overlapsView() {
        // The entry at spriteCount, one past the counted ones, is tested. drawSpriteId acts as its
        // width and drawSpriteOffset as its height. Merely touching an edge does not count as
        // overlap.
        if (drawScreenX[spriteCount] + drawSpriteId[spriteCount] > viewLeft && drawScreenX[spriteCount] < viewRight && drawScreenY[spriteCount] + drawSpriteOffset[spriteCount] > viewTop && drawScreenY[spriteCount] < viewBottom) {
            return true;
        }
        return false;
    }

    public static final void startAnimation(int animIndex, int variation) {
        animPart = variation;
        // Entries are packed in triples, so the length is the number of triples. An empty entry
        // makes the next line index -3.
        animLength = animFrames[animIndex].length / 3;
        currentAnim = animFrames[animIndex];
        animLastKey = animFrames[animIndex][(animLength - 1) * 3];
        animFrame2 = 0;
        actionCode = 1;
        animPlaying = true;
        // Slot 1 starts from the first triple.
        initSlot(1, animFrames[animIndex][0], animFrames[animIndex][1], animFrames[animIndex][2]);
        cutsceneDelay = 4;
        cooldownTimer = 0;
    }

    public static final void stopAnimation() {
        animPlaying = false;
        cooldownTimer = 3;
    }

    public static final void startCombo(byte kind) {
        comboKind = kind;
        comboActive = true;
        comboPoints = 0;
        comboTimer = 0;
    }

    public static final void endCombo() {
        isFinished = false;
        comboActive = false;
        // The points are added on every call, so this should run once per combo.
        totalScore += comboPoints;
        if (comboPoints > bestScore) {
            bestScore = comboPoints;
        }
    }

    public static final void drawTileMarkers(int originX, int originY) {
        int col;
        int row;
        int dx;
        int dy;
        for (int i = 0; i < spriteCount; ++i) {
            int n = (int) activeTiles[i];
            if (effectScale[n] == 1) {
                col = (int) spriteX[n] / 30;
                col -= unitCellX[0];
                row = (int) spriteY[n] / 30;
                row -= unitCellY[0];
                for (dy = -1; dy < markerSize; ++dy) {
                    for (dx = -1; dx < markerSize; ++dx) {
                        int c = 0xFFFFFF;
                        if (dy != -1 && dy != markerSize - 1 && dx != -1 && dx != markerSize - 1) {
                            c |= 0xD9000000;
                        } else {
                            c = 0xEF717171;
                        }
                        int x = originX + col * markerSize + dy;
                        int y = originY + row * markerSize + dx;
                        int p = x + y * bufferWidth;
                        // Writes stay off the two left and top pixel rows, the last column and the
                        // last two rows.
                        if (x > 1 && x < bufferWidth - 1 && y > 1 && y < bufferHeight - 2) {
                            pixelBuffer2[p] = c;
                        }
                    }
                }
            } else if (effectScale[n] == 8) {
                col = (int) spriteX[n] / 30;
                col -= unitCellX[0];
                row = (int) spriteY[n] / 30;
                row -= unitCellY[0];
                for (dy = -1; dy <= 1; ++dy) {
                    for (dx = -1; dx <= 1; ++dx) {
                        int c;
                        if (dy != -1 && dy != 1 && dx != -1 && dx != 1) {
                            // The centre pixel takes the next palette entry after the ring, and
                            // both advance with frameCounter, so the 3x3 dot blinks.
                            c = paletteSecondary[(frameCounter + 1) % paletteSecondary.length] | 0xE7000000;
                        } else {
                            c = paletteSecondary[frameCounter % paletteSecondary.length] | 0xE9000000;
                        }
                        int x = originX + col * markerSize + markerSize / 2 + dy - 1;
                        int y = originY + row * markerSize + markerSize / 2 + dx - 1;
                        int p = x + y * bufferWidth;
                        if (x > 1 && x < bufferWidth - 1 && y > 1 && y < bufferHeight - 2) {
                            pixelBuffer2[p] = c;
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
        System.arraycopy(backBuffer2, 0, pixelBuffer2, 0, backBuffer2.length);
        int numVisibleCols = bufferWidth / markerSize;
        int numVisibleRows = bufferHeight / markerSize;
        // Centres the first unit's cell. Example: bufferWidth 60 and markerSize 6 give 30 - 3 =
        // 27.
        int originX = bufferWidth / 2 - (markerSize + 1) / 2;
        int originY = bufferHeight / 2 - (markerSize + 1) / 2;
        // y walks columns, added to unitCellX, and x walks rows. Each spans half the visible count
        // on both sides plus one.
        for (int y = -numVisibleCols / 2; y < numVisibleCols / 2 + 1; ++y) {
            for (int x = -numVisibleRows / 2; x < numVisibleRows / 2 + 1; ++x) {
                if (unitCellX[0] + y >= 0 && unitCellX[0] + y < mapWidth && unitCellY[0] + x >= 0 && unitCellY[0] + x < mapHeight) {
                    // Only the topmost occupied layer of a cell is drawn.
                    for (int z = layerCount; z >= 1; --z) {
                        int tileId = (z > 0 && z <= layerCount && unitCellX[0] + y + (unitCellY[0] + x) * mapWidth >= 0 && unitCellX[0] + y + (unitCellY[0] + x) * mapWidth < mapWidth * mapHeight) ? cellGrid[z][(unitCellX[0] + y + (unitCellY[0] + x) * mapWidth)] : 0;
                        if (tileId > 0) {
                            // A marker is markerSize + 1 pixels wide starting one pixel before its
                            // cell, so neighbours share one border pixel.
                            for (int dy = -1; dy < markerSize; ++dy) {
                                for (int dx = -1; dx < markerSize; ++dx) {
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
                                    if (dy != -1 && dy != markerSize - 1 && dx != -1 && dx != markerSize - 1) {
                                        c |= 0xD9000000;
                                    } else {
                                        c = 0xEF717171;
                                    }
                                    int px = originX + y * markerSize + dy;
                                    int py = originY + x * markerSize + dx;
                                    int p = px + py * bufferWidth;
                                    if (px > 1 && px < bufferWidth - 1 && py > 1 && py < bufferHeight - 2) {
                                        pixelBuffer2[p] = c;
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
        } else if (frame >= frameCounts2[0][kind]) {
            frame = frameCounts2[0][kind] - 1;
        }
        entitySpriteA[id] = offsetX[0][kind][frame];
        entitySpriteB[id] = offsetY[0][kind][frame];
    }

    public static final void updateCamera() {
        short kind = actorKind[0];
        short frame = actorDelay[0];
        frame = animFrames2[0][kind][frame];
        // Below z 0 the target is left unchanged and the camera keeps easing toward the last one.
        if (actorPosZ[0] >= 0) {
            // This divides by 2 * actorSpeed[0], so that speed must not be 0.
            cameraTargetX = drawScreenX[spriteCount - 1] - screenWidth2 / 2 + (cameraOffsetX[0][frame] << 12) / (2 * actorSpeed[0]);
            cameraTargetY = drawScreenY[spriteCount - 1] - screenHeight / 2 + (cameraOffsetY[0][frame] << 12) / (2 * actorSpeed[0]) - 15;
        }
        if (cameraTargetY > cameraY3) {
            // Each step moves a quarter of the gap. The +3 or -3 makes the integer division round
            // away from zero, so the camera lands exactly on the target. Gaps 1..3 move 1 pixel, a
            // gap of 10 moves 3, and a gap of 0 gives (0 - 3) / 4 = 0.
            cameraY3 += (int) ((cameraTargetY - cameraY3) + 3) / 4;
        } else {
            cameraY3 += (int) ((cameraTargetY - cameraY3) - 3) / 4;
        }
        if (cameraTargetX > cameraX3) {
            cameraX3 += (int) ((cameraTargetX - cameraX3) + 3) / 4;
        } else {
            cameraX3 += (int) ((cameraTargetX - cameraX3) - 3) / 4;
        }
        viewLeft = cameraX3;
        viewTop = cameraY3;
        viewRight = viewLeft + screenWidth2 + 1;
        viewBottom = viewTop + screenHeight + 1;
    }

    public static final void setCameraTarget(int cellX, int cellY, int z, boolean smooth) {
        // Cell to screen projection: x grows with cellX - cellY in steps of 25, y grows with cellX
        // + cellY in steps of 15, and each z unit lifts the view by 30. Example: cellX 3, cellY 1
        // and originX 0 give 50 before centering.
        cameraTargetX = (cellX - cellY + originX) * 25 - screenWidth2 / 2 + 25;
        cameraTargetY = (cellX + cellY + originY) * 15 - screenHeight / 2;
        cameraTargetY -= z * 30;
        if (smooth) {
            // This moves a quarter of the gap with truncation toward zero and no rounding term, so
            // a remaining gap of 3 or less does not move here.
            cameraX3 += (-cameraX3 + cameraTargetX) / 4;
            cameraY3 += (-cameraY3 + cameraTargetY) / 4;
        } else {
            cameraX3 = cameraTargetX;
            cameraY3 = cameraTargetY;
        }
        viewLeft = cameraX3;
        viewTop = cameraY3;
        viewRight = viewLeft + screenWidth2 + 1;
        viewBottom = viewTop + screenHeight + 1;
    }

    public static final boolean hitsSolid(int actor, int elevate) {
        // The index is reset first, so it stays -1 when no box matches. Only the first matching
        // box is recorded.
        actorBoxIndex[actor] = -1;
        for (int i = 0; i < boxTotal; ++i) {
            boolean xOverlap = unitX[actor] < npcX[i] + 30 && unitX[actor] + actorSize[actor] > npcX[i] && unitY[actor] < npcY[i] + 30 && unitY[actor] + actorSize[actor] > npcY[i];

            // Boxes cover 30 by 30 in x/y. In z, boxTime is one end and boxLifetime is a signed
            // extent: when positive the box spans boxTime - lifetime..boxTime, when negative it
            // spans boxTime..boxTime - lifetime, and when zero z must match exactly. A negative
            // elevate is treated as a downward move of -elevate, and it hits when the move passes
            // the box's lower end. Example: boxTime 60 and lifetime 30 match z 30..60.
            if (xOverlap && (actorPosZ[actor] == boxTime[i] && elevate == 0 && boxLifetime[i] == 0 || elevate < 0 && actorPosZ[actor] <= boxTime[i] && actorPosZ[actor] - elevate >= boxTime[i] - boxLifetime[i] || elevate == 0 && boxLifetime[i] > 0 && actorPosZ[actor] <= boxTime[i] && actorPosZ[actor] >= boxTime[i] - boxLifetime[i] || elevate == 0 && boxLifetime[i] < 0 && actorPosZ[actor] <= boxTime[i] - boxLifetime[i] && actorPosZ[actor] >= boxTime[i])) {
                actorBoxIndex[actor] = i;
                return true;
            }
        }
        return false;
    }

    public static final int findDoor(int actor, int elevate) {
        for (int i = 0; i < doorCount; ++i) {
            // Doors match by 30-unit cell and height. Entries with z of -600 or below never match.
            // With a negative elevate, a door is found when the downward move strictly passes its
            // z.
            if (bombX[doorIndices[i]] / 30 == unitCellX[actor] && bombY[doorIndices[i]] / 30 == unitCellY[actor] && bombZ[doorIndices[i]] > -600 && (actorPosZ[actor] == bombZ[doorIndices[i]] && elevate == 0 || elevate < 0 && actorPosZ[actor] <= bombZ[doorIndices[i]] && actorPosZ[actor] - elevate > bombZ[doorIndices[i]])) {
                if (bombActive[doorIndices[i]] != 1) {
                    bombActive[doorIndices[i]] = 1;
                }
                // The returned value indexes doorIndices, not the bomb arrays. A match also leaves
                // that bomb marked active as 1.
                return i;
            }
        }
        return -1;
    }

    public static final int findTrap(int actor, int elevate) {
        for (int i = 0; i < gateCount; ++i) {
            // A trap matches when the actor stands on its top surface, at gateZ + 30, or falls
            // through that height this step.
            if (gateX[i] / 30 == unitCellX[actor] && gateY[i] / 30 == unitCellY[actor] && (actorPosZ[actor] == gateZ[i] + 30 && elevate == 0 || elevate < 0 && actorPosZ[actor] <= gateZ[i] + 30 && actorPosZ[actor] - elevate > gateZ[i] + 30)) {
                return i;
            }
        }
        return -1;
    }

    // Rotates the box corners around the rolling edge; op 0 rotates in the x/z plane, op 1 in the y/z plane.
    public static final void rotateBoxCorners(int actor, int corner) {
        int op = 0;
        int originX = 0;
        int originY = 0;
        int angle = 0;
        short kind = actorKind[actor];
        short frame = actorDelay[actor];
        // kind is reused to hold the frame count of the animation. A count of 0 would divide by
        // zero below.
        kind = frameCounts2[0][kind];
        if (actorMode[actor] == 1) {
            if (actorOffsetX[actor] < 0) {
                op = 0;
                originX = corners[actor][corner][0];
                originY = corners[actor][corner][2];
                // The rotation is ±90 degrees scaled by progress. Frame 3 of 6 gives 45, and frame
                // 0 gives 0, which leaves the corners untouched.
                angle = 90 * frame / kind;
            } else if (actorOffsetX[actor] > 0) {
                op = 0;
                originX = corners[actor][corner][3];
                originY = corners[actor][corner][5];
                angle = -90 * frame / kind;
            } else if (actorOffsetY[actor] < 0) {
                op = 1;
                originX = corners[actor][corner][1];
                originY = corners[actor][corner][2];
                angle = 90 * frame / kind;
            } else if (actorOffsetY[actor] > 0) {
                op = 1;
                originX = corners[actor][corner][7];
                originY = corners[actor][corner][8];
                angle = -90 * frame / kind;
            }
        } else if (actorMode[actor] == 2) {
            if (actorDirX[actor] == 2 && actorDirY[actor] == -1) {
                op = 0;
                originX = corners[actor][corner][12];
                originY = corners[actor][corner][14];
                angle = 90 * frame / kind;
            } else if (actorDirX[actor] == 2 && actorDirY[actor] == 1) {
                op = 0;
                originX = corners[actor][corner][15];
                originY = corners[actor][corner][17];
                angle = -90 * frame / kind;
            } else if (actorDirX[actor] == 1 && actorDirY[actor] == 1) {
                op = 1;
                originX = corners[actor][corner][13];
                originY = corners[actor][corner][14];
                angle = 90 * frame / kind;
            } else if (actorDirX[actor] == 1 && actorDirY[actor] == -1) {
                op = 1;
                originX = corners[actor][corner][19];
                originY = corners[actor][corner][20];
                angle = -90 * frame / kind;
            }
        }
        // angle stays 0 when no mode or direction branch matched, so nothing is rotated.
        if (angle != 0) {
            for (int v = 0; v < 8; ++v) {
                int cornerX = corners[actor][corner][v * 3];
                int cornerY = corners[actor][corner][v * 3 + 1];
                int cornerZ = corners[actor][corner][v * 3 + 2];
                if (op == 0) {
                    // The local originX and originY hold the pivot's horizontal coordinate and its
                    // z. The >> 8 drops 8 fractional bits from the sine and cosine products.
                    int newX = (cornerX - originX) * CGame.cosine(angle) - (cornerZ - originY) * CGame.sine(angle);
                    int newZ = (cornerX - originX) * CGame.sine(angle) + (cornerZ - originY) * CGame.cosine(angle);
                    corners[actor][corner][v * 3] = (int) (newX >> 8) + originX;
                    corners[actor][corner][v * 3 + 2] = (int) (newZ >> 8) + originY;
                } else {
                    int newY = (cornerY - originX) * CGame.cosine(angle) - (cornerZ - originY) * CGame.sine(angle);
                    int newZ = (cornerY - originX) * CGame.sine(angle) + (cornerZ - originY) * CGame.cosine(angle);
                    corners[actor][corner][v * 3 + 1] = (int) (newY >> 8) + originX;
                    corners[actor][corner][v * 3 + 2] = (int) (newZ >> 8) + originY;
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

    public static final boolean canPass(int level, int col, int row, int dir) {
        // The four cells under (col, row) and (col + dir, row + dir) on this layer are tested, and
        // any nonzero cell blocks. Cells outside the map never block. Division truncates toward
        // zero, so coordinates -29..29 all map to cell 0.
        if ((col + dir) / 30 < mapWidth && (col + dir) / 30 >= 0) {
            if (((row + dir) / 30 < mapHeight && (row + dir) / 30 >= 0) && (level > 0 && level <= layerCount && (col + dir) / 30 + (row + dir) / 30 * mapWidth >= 0 && (col + dir) / 30 + (row + dir) / 30 * mapWidth < mapWidth * mapHeight) ? cellGrid[level][(col + dir) / 30 + (row + dir) / 30 * mapWidth] != 0 : false) {
                return false;
            }
            if (((row / 30 < mapHeight && row / 30 >= 0) && (level > 0 && level <= layerCount && (col + dir) / 30 + row / 30 * mapWidth >= 0 && (col + dir) / 30 + row / 30 * mapWidth < mapWidth * mapHeight) ? cellGrid[level][(col + dir) / 30 + row / 30 * mapWidth] != 0 : false)) {
                return false;
            }
        }
        if (col / 30 < mapWidth && col / 30 >= 0) {
            if (((row + dir) / 30 < mapHeight && (row + dir) / 30 >= 0) && (level > 0 && level <= layerCount && col / 30 + (row + dir) / 30 * mapWidth >= 0 && col / 30 + (row + dir) / 30 * mapWidth < mapWidth * mapHeight) ? cellGrid[level][col / 30 + (row + dir) / 30 * mapWidth] != 0 : false) {
                return false;
            }
            if (((row / 30 < mapHeight && row / 30 >= 0) && (level > 0 && level <= layerCount && col / 30 + row / 30 * mapWidth >= 0 && col / 30 + row / 30 * mapWidth < mapWidth * mapHeight) ? cellGrid[level][col / 30 + row / 30 * mapWidth] != 0 : false)) {
                return false;
            }
        }
        return true;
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
}
