import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static int screenWidth = 640;
    public static int[] counters = new int[5];
    public static int frameCounter2;

    public static long startTime = 0L;
    public static long timeLimit = 120000L;

    public static int tickCount;

    public static boolean debugMode = false;

    public static int animTick = 0;

    public static int animationTick = 0;
    public static int cursorIndex = 0;
    public static int itemIndex;
    public static int currentStep;
    public static int coinCount;
    public static boolean soundOn;
    public static int lives;
    public static int coins;
    public static int animFrame;

    public static short[] actorKind;
    /**
     * Read as animation progress: scaled against frameCounts2[0][actorKind] to pick a frame in
     * addUnitOverlays.
     */
    public static short[] actorDelay;
    /** Grid column of each unit. */
    public static int[] unitCellX;
    /** Grid row of each unit. */
    public static int[] unitCellY;
    /** Layer of each unit. */
    public static int[] actorLayer;
    /** World X of each unit. */
    public static int[] unitX;
    /** World Y of each unit. */
    public static int[] unitY;
    public static int[] actorOffsetX;
    public static int[] actorOffsetY;
    public static int[] actorSize;
    public static int[] actorSpeed;
    public static int[] actorKind2;
    public static int enemySlots;
    public static byte[] cellLights;
    public static boolean[] enemyFlying;
    public static short[] enemyHp;
    public static byte[] enemyTypes;
    public static byte[] doorState;
    public static short[] npcX;
    public static short[] npcY;
    public static short[] boxTime;
    public static int[] itemPosA;
    public static int[] itemPosB;
    public static int[] itemPosC;
    public static byte[] cellCount;
    public static byte[] cellValue;
    public static short[] doorPos;
    public static short boxTotal;
    public static int bombCount;
    public static int[] lightX;
    public static int[] bombTimer;
    public static int[] bombX;
    public static int[] bombY;
    public static int[] bombZ;
    public static int[] bombSpeed;
    public static int[] bombActive;
    public static boolean[] bombExploded;
    public static int gateCount;
    public static int[] gateKind;
    public static int checkpointCount;
    public static short[] checkpointX;
    public static short[] checkpointY;
    public static short[] checkpointLayer;
    public static short[] checkpointZ;
    /** Horizontal and vertical reach (in cells) of each checkpoint. */
    public static byte[] checkpointHalfW;
    public static byte[] checkpointHalfH;
    /** Index of the last checkpoint reached, -1 if none. */
    public static int lastCheckpoint;

    public static int effectCount;
    public static boolean[] effectActive;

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
    public static short[] clipX;
    public static short[] clipY;
    public static short[] drawSpriteId;
    public static short[] drawSpriteOffset;

    public static short spriteCount;
    public static short[][] frameCounts2;
    public static short[][][] offsetX;
    public static short[][][] offsetY;
    public static short[][][] animFrames2;


    /** Map size in cells, layer count and cell grid per layer. */
    public static short mapWidth;
    public static short mapHeight;
    public static byte layerCount;
    /**
     * Indexed [layer][col + row * mapWidth]. Guarded reads here use layers 1..layerCount and treat
     * anything else as 0.
     */
    public static byte[][] cellGrid;
    public static short originX;
    public static short originY;
    public static short cameraOffsetX2;
    public static short cameraOffsetY2;

    public static int activeSprite = -1;
    public static int spawnX;
    public static int spawnY;
    public static int spawnLayer;


    public static int[] actorTimer;
    public static int[] actorAge;
    public static int[] actorDirX;
    public static int[] actorDirY;
    public static int[] actorMode;
    public static int[] actorRole;

    public static boolean paused;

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

    /** Adds wall edge sprites on the layers around a grid-aligned unit. */
    public static final void addWallSprites(int unit) {
        // Units on layer 0 or below get no walls.
        if (actorLayer[unit] <= 0) {
            return;
        }
        // Only when aligned to the grid
        if (unitX[unit] % actorSize[unit] == 0 && unitY[unit] % actorSize[unit] == 0) {
            if (actorDelay[unit] == 0 && actorMode[unit] == 1) {
                return;
            }

            int aCellX = unitCellX[unit];
            int aCellY = unitCellY[unit];
            int colX = 0;
            int colY = 0;
            int lMaxA = 0;
            int dirXA = 0;
            int dirYA = 0;
            int horBlock = 0;
            int verBlock = 0;
            // Offsets are world units, 30 per cell. The target cell is shifted only for positive
            // offsets; for role 2 moving in -X or -Y, the own cell is kept and direction stays 0.
            if (actorMode[unit] == 1 && actorOffsetX[unit] > 0 && actorOffsetY[unit] == 0) {
                aCellX += actorOffsetX[unit] / 30;
                colX = 1;
                lMaxA = actorLayer[unit] - 1;
                dirXA = 1;
                dirYA = 0;
            } else if (actorMode[unit] == 1 && actorOffsetX[unit] == 0 && actorOffsetY[unit] > 0) {
                aCellY += actorOffsetY[unit] / 30;
                colY = 1;
                lMaxA = actorLayer[unit] - 1;
                dirXA = 0;
                dirYA = 1;
            } else if (actorRole[unit] == 2 && actorMode[unit] == 1 && actorOffsetX[unit] < 0 && actorOffsetY[unit] == 0) {
                colX = 1;
                lMaxA = actorLayer[unit] - 1;
                dirXA = 0;
                dirYA = 0;
            } else if (actorRole[unit] == 2 && actorMode[unit] == 1 && actorOffsetX[unit] == 0 && actorOffsetY[unit] < 0) {
                colY = 1;
                lMaxA = actorLayer[unit] - 1;
                dirXA = 0;
                dirYA = 0;
            } else if (actorMode[unit] == 3 || actorMode[unit] == 2 || actorMode[unit] == 0) {
                colX = 1;
                colY = 1;
                lMaxA = actorLayer[unit];
                dirXA = 0;
                dirYA = 0;
            }
            // walls along X
            if (colX != 0) {
                // Walks layers from the top down and examines layer lU+1; layers above layerCount
                // are skipped.
                for (int lU = lMaxA; lU >= 0; lU--) {
                    if (lU + 1 > layerCount) {
                        continue;
                    }
                    byte sideU0 = ((lU + 1) > 0 && (lU + 1) <= layerCount && (unitCellX[unit] - 1) + unitCellY[unit] * mapWidth >= 0 && (unitCellX[unit] - 1) + unitCellY[unit] * mapWidth < mapWidth * mapHeight) ? cellGrid[lU + 1][(unitCellX[unit] - 1) + unitCellY[unit] * mapWidth] : 0;
                    // Outside a +X move, a wall is only drawn beside a filled cell to the left.
                    // Gaps before the first drawn layer are skipped and the first gap after it
                    // ends the walk, so one contiguous run of layers is emitted from the top down.
                    if (dirXA == 0 && sideU0 == 0) {
                        if (horBlock != 0) {
                            break;
                        } else {
                            continue;
                        }
                    }
                    byte topU0 = ((lU + 1) > 0 && (lU + 1) <= layerCount && aCellX + aCellY * mapWidth >= 0 && aCellX + aCellY * mapWidth < mapWidth * mapHeight ? cellGrid[lU + 1][aCellX + aCellY * mapWidth] : 0);
                    // && binds tighter than ||. The walk stops at the first layer whose target
                    // cell is filled, or, when moving in +X, whose own cell is empty.
                    if (topU0 != 0 || actorOffsetX[unit] > 0 && ((lU + 1) > 0 && (lU + 1) <= layerCount && unitCellX[unit] + unitCellY[unit] * mapWidth >= 0 && unitCellX[unit] + unitCellY[unit] * mapWidth < mapWidth * mapHeight ? cellGrid[lU + 1][unitCellX[unit] + unitCellY[unit] * mapWidth] : 0) == 0) {
                        break;
                    }
                    horBlock = 1;
                    // Isometric placement: a cell is 50 px wide and 30 high, and each layer lifts
                    // it by 30 px. Cell (3,1) with originX 0 lands at x 50; with layerCount 4,
                    // layer 2 adds 60 to y.
                    int nXcell3 = (unitCellX[unit] - unitCellY[unit] + originX) * 25;
                    int nYcell3 = ((unitCellX[unit] + unitCellY[unit] + originY + dirXA) * 15) + (layerCount - (lU + 1)) * 30 + 1;
                    // Two strips are added per layer, the second 15 px lower with depth one less.
                    // Each is added only if isPathClear accepts its screen point and spriteCount
                    // is below 119, the sprite limit checked throughout.
                    if (isPathClear(nXcell3 + dirXA * 25, nYcell3, unitCellX[unit] + dirXA, unitCellY[unit], lU + 1) && spriteCount < 119) {
                        effectSpeedZ[spriteCount] = (short) (lU * 30 - 1);
                        effectY[spriteCount] = (short) (16 - lU * 2 - 2);
                        activeTiles[spriteCount] = spriteCount;
                        effectScale[spriteCount] = 3;

                        // A 1-unit-wide strip at the cell's left edge (x-1), or at its right edge
                        // when moving in +X.
                        spriteX[spriteCount] = (short) (unitX[unit] + dirXA * 30 - 1);
                        spriteY[spriteCount] = (short) (unitY[unit]);

                        spriteW[spriteCount] = 1;
                        spriteH[spriteCount] = 30;
                        effectKind[spriteCount] = 30;

                        // The same 2 + activeSprite expression indexes offsetX's first dimension
                        // below. activeSprite starts at -1, giving 1.
                        effectAlpha[spriteCount] = (short) (2 + activeSprite);

                        drawScreenX[spriteCount] = (short) (nXcell3 + dirXA * 25);
                        drawScreenY[spriteCount] = (short) (nYcell3);
                        drawSpriteId[spriteCount] = 25;
                        drawSpriteOffset[spriteCount] = 30;
                        spriteCount++;
                    }
                    if (isPathClear(nXcell3 + dirXA * 25, nYcell3 + 15, unitCellX[unit] + dirXA, unitCellY[unit], lU + 1) && spriteCount < 119) {
                        effectSpeedZ[spriteCount] = (short) (lU * 30 - 2);
                        effectY[spriteCount] = (short) (16 - lU * 2 - 1);
                        activeTiles[spriteCount] = spriteCount;
                        effectScale[spriteCount] = 3;

                        spriteX[spriteCount] = (short) (unitX[unit] + dirXA * 30 - 1);
                        spriteY[spriteCount] = (short) (unitY[unit]);

                        spriteW[spriteCount] = 1;
                        spriteH[spriteCount] = 30;
                        effectKind[spriteCount] = 30;

                        effectAlpha[spriteCount] = (short) (2 + activeSprite);

                        drawScreenX[spriteCount] = (short) (nXcell3 + dirXA * 25);
                        drawScreenY[spriteCount] = (short) (nYcell3 + 15);
                        drawSpriteId[spriteCount] = 25;
                        drawSpriteOffset[spriteCount] = 30;
                        spriteCount++;
                    }
                }
            }

            // walls along Y
            if (colY != 0) {
                for (int lU = lMaxA; lU >= 0; lU--) {
                    if (lU + 1 > layerCount) {
                        continue;
                    }
                    byte sideV0 = ((lU + 1) > 0 && (lU + 1) <= layerCount && unitCellX[unit] + (unitCellY[unit] - 1) * mapWidth >= 0 && unitCellX[unit] + (unitCellY[unit] - 1) * mapWidth < mapWidth * mapHeight) ? cellGrid[lU + 1][unitCellX[unit] + (unitCellY[unit] - 1) * mapWidth] : 0;
                    // Same run rule as along X, but return ends the whole method. That is
                    // equivalent because nothing follows this loop.
                    if (dirYA == 0 && sideV0 == 0) {
                        if (verBlock != 0) {
                            return;
                        } else {
                            continue;
                        }
                    }
                    // Unlike the X walk, the run flag is set before the target-cell checks below.
                    verBlock = 1;
                    byte topV0 = ((lU + 1) > 0 && (lU + 1) <= layerCount && aCellX + aCellY * mapWidth >= 0 && aCellX + aCellY * mapWidth < mapWidth * mapHeight ? cellGrid[lU + 1][aCellX + aCellY * mapWidth] : 0);
                    if (topV0 != 0) {
                        return;
                    }
                    if (actorOffsetY[unit] > 0 && ((lU + 1) > 0 && (lU + 1) <= layerCount && unitCellX[unit] + unitCellY[unit] * mapWidth >= 0 && unitCellX[unit] + unitCellY[unit] * mapWidth < mapWidth * mapHeight ? cellGrid[lU + 1][unitCellX[unit] + unitCellY[unit] * mapWidth] : 0) == 0) {
                        return;
                    }

                    int nXcell3 = (unitCellX[unit] - unitCellY[unit] + originX) * 25;
                    int nYcell3 = ((unitCellX[unit] + unitCellY[unit] + originY + dirYA) * 15) + (layerCount - (lU + 1)) * 30 + 1;
                    // -25 when dirYA is 0, shifting the strip half a cell right; 0 when moving in
                    // +Y.
                    int nOffX = ((dirYA - 1) * 25);
                    if (isPathClear(nXcell3 - nOffX, nYcell3, unitCellX[unit], unitCellY[unit] + dirYA, lU + 1) && spriteCount < 119) {
                        effectSpeedZ[spriteCount] = (short) (lU * 30 - 1);
                        effectY[spriteCount] = (short) (8 - lU * 2 - 2);
                        activeTiles[spriteCount] = spriteCount;
                        effectScale[spriteCount] = 3;

                        spriteX[spriteCount] = (short) unitX[unit];
                        spriteY[spriteCount] = (short) (unitY[unit] + dirYA * 30 - 1);

                        spriteW[spriteCount] = 30;
                        spriteH[spriteCount] = 1;
                        effectKind[spriteCount] = 30;

                        effectAlpha[spriteCount] = (short) (2 + activeSprite);

                        drawScreenX[spriteCount] = (short) (nXcell3 - nOffX);
                        drawScreenY[spriteCount] = (short) (nYcell3);
                        drawSpriteId[spriteCount] = 25;
                        drawSpriteOffset[spriteCount] = 30;
                        spriteCount++;
                    }
                    if (isPathClear(nXcell3 - nOffX, nYcell3 + 15, unitCellX[unit], unitCellY[unit] + dirYA, lU + 1) && spriteCount < 119) {
                        effectSpeedZ[spriteCount] = (short) (lU * 30 - 2);
                        effectY[spriteCount] = (short) (8 - lU * 2 - 1);
                        activeTiles[spriteCount] = spriteCount;
                        effectScale[spriteCount] = 3;

                        spriteX[spriteCount] = (short) unitX[unit];
                        spriteY[spriteCount] = (short) (unitY[unit] + dirYA * 30 - 1);

                        spriteW[spriteCount] = 30;
                        spriteH[spriteCount] = 1;
                        effectKind[spriteCount] = 30;

                        effectAlpha[spriteCount] = (short) (2 + activeSprite);

                        drawScreenX[spriteCount] = (short) (nXcell3 - nOffX + offsetX[2 + activeSprite][0][8 - lU * 2 - 1]);
                        drawScreenY[spriteCount] = (short) (nYcell3 + 15);
                        drawSpriteId[spriteCount] = 25;
                        drawSpriteOffset[spriteCount] = 30;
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
            // Drops probeLayerA, from above layerCount or past empty cells, to the top filled
            // layer at or below it, stopping at 0. The caller must seed probeLayerA. If the unit's
            // cell is off the map, it is left as is and only the draw position is computed.
            while (probeLayerA > layerCount || (probeLayerA > 0 && (( probeLayerA > 0 && (probeLayerA) <= layerCount && unitCellX[unit] + unitCellY[unit] * mapWidth >= 0 && unitCellX[unit] + unitCellY[unit] * mapWidth < mapWidth * mapHeight) ? cellGrid[probeLayerA][unitCellX[unit] + unitCellY[unit] * mapWidth] : 0) == 0)) {
                probeLayerA--;
            }
            byte topU = ((probeLayerA > 0 && (probeLayerA) <= layerCount && unitCellX[unit] + unitCellY[unit] * mapWidth >= 0 && unitCellX[unit] + unitCellY[unit] * mapWidth < mapWidth * mapHeight) ? cellGrid[probeLayerA][unitCellX[unit] + unitCellY[unit] * mapWidth] : 0);
            byte topU1 = ((probeLayerA + 1) > 0 && (probeLayerA + 1) <= layerCount && probeCol + probeRow * mapWidth >= 0 && probeCol + probeRow * mapWidth < mapWidth * mapHeight ? cellGrid[probeLayerA + 1][probeCol + probeRow * mapWidth] : 0);
            // Only cell values 14 and 1 count. hitTop is only ever set here, never cleared, so
            // addUnitOverlays clears it before probing.
            if (probeLayerA > 0 && (topU == 14 || topU == 1)) {
                if (probeCol == unitCellX[unit] && probeRow == unitCellY[unit]) {
                    hitTop = true;
                } else if (probeLayerA == actorLayer[unit]) {
                    hitTop = true;
                } else if (probeLayerA > layerCount) {
                    hitTop = true;
                } else if (topU1 == 14 || topU1 == 1) {
                    hitTop = true;
                }
            }
        }

        // World to screen: 30 world units map to 25 px across and 15 down. Multiplying before
        // dividing keeps sub-cell steps, so unitX 60 and unitY 30 give 25 px. Division truncates
        // toward zero for negative differences.
        drawX = 25 * (unitX[unit] - unitY[unit]) / 30 + cameraOffsetX2;
        // The +30 world units equal the +1 cell used in drawY2, so on an aligned unit the unit and
        // target share the same vertical anchor.
        drawY = 15 * (unitY[unit] + unitX[unit] + 30) / 30 + cameraOffsetY2 + (layerCount - probeLayerA) * 30 - 15 + 1;
    }

    /**
    * Finds the topmost filled layer at the probed target cell and sets hitSide; computes its draw position.
    */
    public static final void probeTargetLayer(int unit) {
        if (probeCol >= 0 && probeCol < mapWidth && probeRow >= 0 && probeRow < mapHeight) {
            // Same descent as in probeUnitLayer, for probeLayerB at the target cell.
            while (probeLayerB > layerCount || (probeLayerB > 0 && (( probeLayerB > 0 && (probeLayerB) <= layerCount && probeCol + probeRow * mapWidth >= 0 && probeCol + probeRow * mapWidth < mapWidth * mapHeight) ? cellGrid[probeLayerB][probeCol + probeRow * mapWidth] : 0) == 0)) {
                probeLayerB--;
            }
            byte sideU = ((probeLayerB > 0 && (probeLayerB) <= layerCount && probeCol + probeRow * mapWidth >= 0 && probeCol + probeRow * mapWidth < mapWidth * mapHeight) ? cellGrid[probeLayerB][probeCol + probeRow * mapWidth] : 0);
            // The layer above the target's top is read at the unit's own cell, not at the target.
            byte topU1 = (((probeLayerB + 1) > 0 && (probeLayerB + 1) <= layerCount && unitCellX[unit] + unitCellY[unit] * mapWidth >= 0 && unitCellX[unit] + unitCellY[unit] * mapWidth < mapWidth * mapHeight ? cellGrid[probeLayerB + 1][unitCellX[unit] + unitCellY[unit] * mapWidth] : 0));
            if (probeLayerB > 0 && (sideU == 14 || sideU == 1)) {
                if (probeLayerB == actorLayer[unit]) {
                    hitSide = true;
                } else if (probeLayerB > layerCount) {
                    hitSide = true;
                } else if (topU1 == 14 || topU1 == 1) {
                    hitSide = true;
                }
            }
        }
        drawX2 = ((probeCol - probeRow + originX) * 25);
        drawY2 = ((probeCol + probeRow + 1 + originY) * 15) + (layerCount - probeLayerB) * 30 - 15 + 1;
    }

    /** Picks the animation indices for the unit's direction. */
    public static final void selectRouteAnims(int unit) {
        animIndexA = 0;
        animIndexB = 0;
        // Directions use 1 or 2 for X and ±1 for Y; any other pair leaves both indices 0.
        if (actorDirX[unit] == 1 && actorDirY[unit] == 1) {
            animIndexA = 3;
            animIndexB = 4;
        } else if (actorDirX[unit] == 1 && actorDirY[unit] == -1) {
            animIndexA = 7;
            animIndexB = 8;
        } else if (actorDirX[unit] == 2 && actorDirY[unit] == 1) {
            animIndexA = 5;
            animIndexB = 6;
        } else if (actorDirX[unit] == 2 && actorDirY[unit] == -1) {
            animIndexA = 1;
            animIndexB = 2;
        }
    }

    /** Adds a sprite for the unit at its current cell. */
    public static final void addUnitSprite(int unit, int lawi2, int cellAt) {
        short aX = offsetX[1][animIndexB][lawi2];
        short aY = offsetY[1][animIndexB][lawi2];

        effectX[spriteCount] = (short) cellAt;
        // Each slot starts indexed to itself.
        activeTiles[spriteCount] = spriteCount;
        spriteX[spriteCount] = (short) unitX[unit];
        spriteY[spriteCount] = (short) unitY[unit];
        effectSpeedZ[spriteCount] = (short) (probeLayerA * 30);

        spriteW[spriteCount] = 30;
        spriteH[spriteCount] = 30;
        effectKind[spriteCount] = 1;
        clipX[spriteCount] = (short) drawX;
        clipY[spriteCount] = (short) (drawY);
        drawScreenX[spriteCount] = (short) (drawX + aX);
        drawScreenY[spriteCount] = (short) (drawY + aY);
        drawSpriteId[spriteCount] = 50;
        drawSpriteOffset[spriteCount] = 30;
        spriteCount++;
    }

    /**
     * Adds the unit sprite at its current cell unless the collision mask is 3;
     * effectScale 5 for mask bit 1, 4 for mask bit 2, else 6.
     */
    public static final void addUnitSpriteMasked(int unit, int lawi2, int cellAt) {
        // Tests the unit's own cell and layer; addTargetSpriteMasked tests the probed target
        // instead.
        int coll = collisionMask(drawX, drawY, unitCellX[unit], unitCellY[unit], probeLayerA);
        // A mask of 3 (both bits) suppresses the sprite; otherwise bit 1 wins over bit 2.
        if (coll != 3) {
            if ((coll & 1) > 0) {
                effectScale[spriteCount] = 5;
            } else if ((coll & 2) > 0) {
                effectScale[spriteCount] = 4;
            } else {
                effectScale[spriteCount] = 6;
            }
            addUnitSprite(unit, lawi2, cellAt);
        }
    }

    /** Adds a sprite for the unit at its target cell. */
    public static final void addTargetSprite(int unit, int lawi2, int cellAt) {
        short aX = offsetX[1][animIndexA][lawi2];
        short aY = offsetY[1][animIndexA][lawi2];

        effectX[spriteCount] = (short) cellAt;
        activeTiles[spriteCount] = spriteCount;
        spriteX[spriteCount] = (short) (unitX[unit] + actorOffsetX[unit]);
        spriteY[spriteCount] = (short) (unitY[unit] + actorOffsetY[unit]);
        effectSpeedZ[spriteCount] = (short) (probeLayerB * 30);

        spriteW[spriteCount] = 30;
        spriteH[spriteCount] = 30;
        effectKind[spriteCount] = 1;
        clipX[spriteCount] = (short) drawX2;
        clipY[spriteCount] = (short) (drawY2);
        drawScreenX[spriteCount] = (short) (drawX2 + aX);
        drawScreenY[spriteCount] = (short) (drawY2 + aY);
        drawSpriteId[spriteCount] = 50;
        drawSpriteOffset[spriteCount] = 30;

        spriteCount++;
    }

    /** Adds the unit sprite at its target cell unless the collision mask is 3. */
    public static final void addTargetSpriteMasked(int unit, int lawi2, int cellAt) {
        int coll = collisionMask(drawX2, drawY2, probeCol, probeRow, probeLayerB);
        if (coll != 3) {
            if ((coll & 1) > 0) {
                effectScale[spriteCount] = 5;
            } else if ((coll & 2) > 0) {
                effectScale[spriteCount] = 4;
            } else {
                effectScale[spriteCount] = 6;
            }
            addTargetSprite(unit, lawi2, cellAt);
        }
    }

    /** Adds the unit's first animation frame at its current cell. */
    public static final void addStillSprite(int unit) {
        effectX[spriteCount] = animFrames2[1][0][0];
        activeTiles[spriteCount] = spriteCount;
        spriteX[spriteCount] = (short) unitX[unit];
        spriteY[spriteCount] = (short) unitY[unit];
        effectSpeedZ[spriteCount] = (short) (probeLayerA * 30);

        spriteW[spriteCount] = 30;
        spriteH[spriteCount] = 30;
        effectKind[spriteCount] = 1;
        clipX[spriteCount] = (short) drawX;
        clipY[spriteCount] = (short) drawY;
        drawScreenX[spriteCount] = (short) drawX;
        drawScreenY[spriteCount] = (short) drawY;
        drawSpriteId[spriteCount] = 50;
        drawSpriteOffset[spriteCount] = 30;

        spriteCount++;
    }

    /** Adds the still unit sprite unless the collision mask is 3. */
    public static final void addStillSpriteMasked(int unit) {
        int coll = collisionMask(drawX, drawY, unitCellX[unit], unitCellY[unit], probeLayerA);
        if (coll != 3) {
            if ((coll & 1) > 0) {
                effectScale[spriteCount] = 5;
            } else if ((coll & 2) > 0) {
                effectScale[spriteCount] = 4;
            } else {
                effectScale[spriteCount] = 6;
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
        short doro4 = actorKind[unit];
        short utern2 = actorDelay[unit];
        short properJalan = frameCounts2[0][doro4];
        // A mode-1 unit with no delay gets no overlay unless its role is 2.
        if (actorDelay[unit] == 0 && actorMode[unit] == 1 && actorRole[unit] != 2) {
            return;
        }
        // The probes only ever set these flags, so they must be cleared before each pair of
        // probes.
        hitSide = false;
        hitTop = false;
        probeLayerA = actorLayer[unit];
        probeLayerB = actorLayer[unit];
        // Division truncates toward zero: an offset of -30 gives -1, and -15 gives 0.
        probeCol = unitCellX[unit] + actorOffsetX[unit] / 30;
        probeRow = unitCellY[unit] + actorOffsetY[unit] / 30;
        probeUnitLayer(unit);
        probeTargetLayer(unit);
        selectRouteAnims(unit);

        // Scales the unit's delay into a frame of the direction animation. With delay 3,
        // frameCounts2[0][kind] of 6 and 4 frames at animIndexA, the frame is 3*4/6 = 2.
        // properJalan must be nonzero, and the result stays below the frame count only while the
        // delay stays below properJalan.
        int lawi3 = (utern2 * frameCounts2[1][animIndexA]) / properJalan;

        if (actorMode[unit] == 1) {
            if (hitSide) {
                if (spriteCount < 119) {
                    addTargetSpriteMasked(unit, lawi3, animFrames2[1][animIndexA][lawi3]);
                }
            }
            if (hitTop) {
                if (spriteCount < 119) {
                    addUnitSpriteMasked(unit, lawi3, animFrames2[1][animIndexB][lawi3]);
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
        actorTimer[0] = cameraX2;
        actorAge[0] = cameraY2;
        actorKind2[0] = cameraSlot;
        // Slot 0's speed and size are derived from the restored actorKind2, not saved themselves.
        // Speed carries 12 fraction bits and size is 30 divided by it: 2 gives speed 8192 and size
        // 15. actorKind2 must be nonzero.
        actorSpeed[0] = actorKind2[0] << 12;
        actorSize[0] = 30 / actorKind2[0];
        animFrame = cameraPhase;
        // Must precede the loop below, which reads the restored flags and layers.
        System.arraycopy(savedSlotState, 0, bombActive, 0, bombCount);
        System.arraycopy(savedSlotLayer, 0, bombZ, 0, bombCount);
        // Reset bombs that were not triggered
        for (int i = 0; i < bombCount; i++) {
            if (bombActive[i] == 0) {
                bombTimer[i] = lightX[i];
                bombSpeed[i] = 0;
                if (!bombExploded[i]) {
                    cellGrid[bombZ[i] / 30][(bombX[i] / 30) + ((bombY[i] / 30) * mapWidth)] = 8;
                }
            }
        }
        System.arraycopy(savedRopeFlags, 0, effectActive, 0, effectCount);
        System.arraycopy(savedRopes, 0, gateKind, 0, gateCount);
        System.arraycopy(mobTypes, 0, enemyTypes, 0, boxTotal);
        System.arraycopy(mobParam, 0, enemyHp, 0, boxTotal);
        System.arraycopy(mobFlag, 0, doorState, 0, boxTotal);
        System.arraycopy(mobX, 0, itemPosA, 0, boxTotal);
        System.arraycopy(mobY, 0, itemPosB, 0, boxTotal);
        System.arraycopy(mobZ, 0, itemPosC, 0, boxTotal);
        System.arraycopy(mobLevel, 0, cellValue, 0, boxTotal);
        System.arraycopy(mobHp, 0, doorPos, 0, boxTotal);
        System.arraycopy(mobAttack, 0, cellCount, 0, boxTotal);
        // Positions are derived from the restored item positions by dropping 12 fraction bits, so
        // this loop must follow the copies above; 73728 >> 12 is 18.
        for (int i = 0; i < boxTotal; i++) {
            npcX[i] = (short) (itemPosA[i] >> 12);
            npcY[i] = (short) (itemPosB[i] >> 12);
            boxTime[i] = (short) (itemPosC[i] >> 12);
        }
        System.arraycopy(mobDone, 0, enemyFlying, 0, enemySlots);
        System.arraycopy(mobDoneFlag, 0, cellLights, 0, enemySlots);
    }

    /** Saves the current state for the checkpoint. */
    public static final void saveCheckpoint() {
        cameraX2 = actorTimer[0];
        cameraY2 = actorAge[0];
        cameraSlot = actorKind2[0];
        cameraPhase = animFrame;
        System.arraycopy(effectActive, 0, savedRopeFlags, 0, effectCount);
        System.arraycopy(gateKind, 0, savedRopes, 0, gateCount);
        System.arraycopy(enemyTypes, 0, mobTypes, 0, boxTotal);
        System.arraycopy(enemyHp, 0, mobParam, 0, boxTotal);
        System.arraycopy(doorState, 0, mobFlag, 0, boxTotal);
        System.arraycopy(itemPosA, 0, mobX, 0, boxTotal);
        System.arraycopy(itemPosB, 0, mobY, 0, boxTotal);
        System.arraycopy(itemPosC, 0, mobZ, 0, boxTotal);
        System.arraycopy(cellValue, 0, mobLevel, 0, boxTotal);
        System.arraycopy(doorPos, 0, mobHp, 0, boxTotal);
        System.arraycopy(cellCount, 0, mobAttack, 0, boxTotal);
        System.arraycopy(bombActive, 0, savedSlotState, 0, bombCount);
        System.arraycopy(bombZ, 0, savedSlotLayer, 0, bombCount);
        System.arraycopy(cellLights, 0, mobDoneFlag, 0, enemySlots);
        System.arraycopy(enemyFlying, 0, mobDone, 0, enemySlots);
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

}
