import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

/**
 * All state lives in static arrays indexed by unit or box. Cells and layers are 30 units, and unit
 * 0 centres the view.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
   public static int unitWidth = 280;
   public static int screenWidth = 640;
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
   public static short[] actorKind;
   public static short[] actorDelay;
   public static int[] unitCellX;
   public static int[] unitCellY;
   public static int[] actorLayer;
   public static int[] unitX;
   public static int[] unitY;
   public static int[] actorPosZ;
   public static int[] actorOffsetX;
   public static int[] actorOffsetY;
   public static int[] actorVelZ;
   public static int[] actorSize;
   public static int[] actorKind2;
   public static int[] actorBoxIndex;
   public static boolean[] actorLocked;
   public static boolean[] actorGrounded;
   public static boolean[] actorCanMove;
   public static boolean[] actorFlying;
   public static boolean[] actorTurnLocked;
   public static short[] actorLinkedIndex;
   public static short[] enemyHp;
   public static byte[] doorState;
   public static byte[] enemyStates;
   public static byte[] enemyTimers;
   public static byte[] moveDirection;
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
   public static short[] sceneTiles;
   public static short[][] frameCounts2;
   public static short[][][] frameDelay;
   public static short mapWidth;
   public static short mapHeight;
   public static byte layerCount;
   public static byte[][] cellGrid;
   public static short cameraOffsetX2;
   public static short cameraOffsetY2;
   public static short cameraOffsetZ;
   public static int[] actorVelocity;
   public static int[] currentPos;
   public static int[] actorDirX;
   public static int[] actorDirY;
   public static int[] actorMode;
   public static boolean paused;

   /**
    * Rounds unitY to the nearest multiple of actorSize, so a unit moving along x with x already
    * aligned can slip into a row. For example, with size 30 and y 47, the remainder 17 exceeds 15
    * and y becomes 60, while y 40 becomes 30.
    */
   public static final boolean snapToGridY(int unit, int mx1, int my) {
      if (actorOffsetX[unit] != 0 && unitX[unit] % actorSize[unit] == 0 && (my == 0 || boxHeight[actorBoxIndex[unit]] > 0 && my > (unitY[unit] + boxHeight[actorBoxIndex[unit]]) % actorSize[unit] || boxHeight[actorBoxIndex[unit]] < 0 && my < (unitY[unit] + boxHeight[actorBoxIndex[unit]]) % actorSize[unit])) {
         int nextY = unitY[unit];
         if (my != 0) {
            if (my > actorSize[unit] / 2) {
               nextY += actorSize[unit] - my;
            } else {
               nextY -= my;
            }
         }

         // The target cell (x + y * mapWidth) must lie on a layer from 1 to layerCount, inside the
         // map, with a positive grid value. Out-of-range lookups count as 0, so no snap happens.
         if (!(actorLayer[unit] > 0 && actorLayer[unit] <= layerCount && (actorLayer[unit] > 0 && actorLayer[unit] <= layerCount && unitCellX[unit] + actorOffsetX[unit] / 25 + nextY / 30 * mapWidth >= 0 && unitCellX[unit] + actorOffsetX[unit] / 25 + nextY / 30 * mapWidth < mapWidth * mapHeight ? cellGrid[actorLayer[unit]][unitCellX[unit] + actorOffsetX[unit] / 25 + nextY / 30 * mapWidth] : (byte) 0) > 0)) {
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
   public static final boolean snapToGridX(int unit, int mx1, int my) {
      if (actorOffsetY[unit] != 0 && unitY[unit] % actorSize[unit] == 0 && (mx1 == 0 || boxWidth[actorBoxIndex[unit]] > 0 && mx1 > (unitX[unit] + boxWidth[actorBoxIndex[unit]]) % actorSize[unit] || boxWidth[actorBoxIndex[unit]] < 0 && mx1 < (unitX[unit] + boxWidth[actorBoxIndex[unit]]) % actorSize[unit])) {
         int nextX = unitX[unit];
         if (mx1 != 0) {
            if (mx1 > actorSize[unit] / 2) {
               nextX += actorSize[unit] - mx1;
            } else {
               nextX -= mx1;
            }
         }

         if (!(actorLayer[unit] > 0 && actorLayer[unit] <= layerCount && (actorLayer[unit] > 0 && actorLayer[unit] <= layerCount && nextX / 30 + (unitCellY[unit] + actorOffsetY[unit] / 25) * mapWidth >= 0 && nextX / 30 + (unitCellY[unit] + actorOffsetY[unit] / 25) * mapWidth < mapWidth * mapHeight ? cellGrid[actorLayer[unit]][nextX / 30 + (unitCellY[unit] + actorOffsetY[unit] / 25) * mapWidth] : (byte) 0) > 0)) {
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
    * Only tried at a layer boundary (actorPosZ a multiple of 30), once the delay passes a quarter
    * of the kind's frame count or the box is moving down, and only when canPass rejects the
    * current spot. Y is tried before x.
    */
   public static final boolean tryStepUnit(int unit) {
      short kind = actorKind[unit];
      short delay = actorDelay[unit];
      if ((delay > frameCounts2[0][kind] / 4 && actorPosZ[unit] % 30 == 0 || delay >= 0 && actorPosZ[unit] % 30 == 0 && boxLifetime[actorBoxIndex[unit]] < 0) && !canPass(actorLayer[unit], unitX[unit] + actorOffsetX[unit], unitY[unit] + actorOffsetY[unit], actorSize[unit] - 1)) {
         int mx1 = unitX[unit] % actorSize[unit];
         int my = unitY[unit] % actorSize[unit];
         if (snapToGridY(unit, mx1, my)) {
            return true;
         }

         if (snapToGridX(unit, mx1, my)) {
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
      if (unitX[unit] == npcX[actorBoxIndex[unit]] && unitY[unit] == npcY[actorBoxIndex[unit]] && boxLifetime[actorBoxIndex[unit]] == 0
            || (boxWidth[actorBoxIndex[unit]] < 0 || unitX[unit] < npcX[actorBoxIndex[unit]] - boxWidth[actorBoxIndex[unit]] || unitX[unit] + actorSize[unit] > npcX[actorBoxIndex[unit]] + 30)
            && (boxWidth[actorBoxIndex[unit]] > 0 || unitX[unit] < npcX[actorBoxIndex[unit]] || unitX[unit] + actorSize[unit] > npcX[actorBoxIndex[unit]] - boxWidth[actorBoxIndex[unit]] + 30)
            || (boxHeight[actorBoxIndex[unit]] < 0 || unitY[unit] < npcY[actorBoxIndex[unit]] - boxHeight[actorBoxIndex[unit]] || unitY[unit] + actorSize[unit] > npcY[actorBoxIndex[unit]] + 30)
            && (boxHeight[actorBoxIndex[unit]] > 0 || unitY[unit] < npcY[actorBoxIndex[unit]] || unitY[unit] + actorSize[unit] > npcY[actorBoxIndex[unit]] - boxHeight[actorBoxIndex[unit]] + 30)) {
         return false;
      } else if (actorMode[unit] == 1 && (actorOffsetX[unit] != 0 || actorOffsetY[unit] != 0) && (actorGrounded[unit] || actorLocked[unit])) {
         if (actorOffsetX[unit] != 0 && boxWidth[actorBoxIndex[unit]] != 0 || actorOffsetY[unit] != 0 && boxHeight[actorBoxIndex[unit]] != 0) {
            setSlotMode(unit, 0);
            setSlot(unit, 0);
            currentPos[unit] = 0;
            actorVelocity[unit] = 0;
            actorDirX[unit] = 0;
            actorOffsetX[unit] = 0;
            actorOffsetY[unit] = 0;
         }

         actorBoxIndex[unit] = -1;
         return true;
      } else {
         // The offset is taken from the box's old position, so the unit moves by exactly the box's
         // delta on all three axes.
         int mx1 = unitX[unit] - (npcX[actorBoxIndex[unit]] - boxWidth[actorBoxIndex[unit]]);
         int my = unitY[unit] - (npcY[actorBoxIndex[unit]] - boxHeight[actorBoxIndex[unit]]);
         int mz = actorPosZ[unit] - (boxTime[actorBoxIndex[unit]] - boxLifetime[actorBoxIndex[unit]]);
         unitX[unit] = npcX[actorBoxIndex[unit]] + mx1;
         unitY[unit] = npcY[actorBoxIndex[unit]] + my;
         actorPosZ[unit] = boxTime[actorBoxIndex[unit]] + mz;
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
      if (actorPosZ[unit] != boxTime[actorBoxIndex[unit]] && actorPosZ[unit] != boxTime[actorBoxIndex[unit]] - boxLifetime[actorBoxIndex[unit]]) {
         return false;
      }

      if (actorOffsetX[unit] > 0 && unitX[unit] + actorOffsetX[unit] + boxWidth[actorBoxIndex[unit]] == npcX[actorBoxIndex[unit]] || actorOffsetX[unit] < 0 && unitX[unit] + boxWidth[actorBoxIndex[unit]] == npcX[actorBoxIndex[unit]] + 30) {
         if (actorMode[unit] == 1 && (actorOffsetX[unit] != 0 || actorOffsetY[unit] != 0) && (actorGrounded[unit] || actorLocked[unit])) {
            if (actorOffsetX[unit] != 0 && boxWidth[actorBoxIndex[unit]] != 0 || actorOffsetY[unit] != 0 && boxHeight[actorBoxIndex[unit]] != 0) {
               setSlotMode(unit, 0);
               setSlot(unit, 0);
               currentPos[unit] = 0;
               actorVelocity[unit] = 0;
               actorDirX[unit] = 0;
               actorOffsetX[unit] = 0;
               actorOffsetY[unit] = 0;
            }

            actorBoxIndex[unit] = -1;
         } else {
            // positions of moving boxes are kept in 12-bit fixed point
            if (actorOffsetX[unit] < 0) {
               // 122880 is 30 << 12, so the unit goes to the box's x + 30, just past its far face.
               // Otherwise it lands one step of its own back from the box.
               unitX[unit] = (short)(itemPosA[actorBoxIndex[unit]] + 122880 >> 12);
            } else {
               unitX[unit] = (short)(itemPosA[actorBoxIndex[unit]] - (actorOffsetX[unit] << 12) >> 12);
            }

            int mx1 = 0;
            // actorKind2 1 snaps to the box's y. Other kinds keep their y offset, shifted by the
            // box's motion.
            if (actorKind2[unit] != 1) {
               mx1 = unitY[unit] - (npcY[actorBoxIndex[unit]] - boxHeight[actorBoxIndex[unit]]);
            }

            unitY[unit] = (short)(itemPosB[actorBoxIndex[unit]] >> 12) + mx1;
            actorPosZ[unit] = (short)(itemPosC[actorBoxIndex[unit]] >> 12);
            unitCellX[unit] = unitX[unit] / 30;
            unitCellY[unit] = unitY[unit] / 30;
            actorLayer[unit] = actorPosZ[unit] / 30;
         }
      } else if (actorOffsetY[unit] > 0 && unitY[unit] + actorOffsetY[unit] + boxHeight[actorBoxIndex[unit]] == npcY[actorBoxIndex[unit]] || actorOffsetY[unit] < 0 && unitY[unit] + boxHeight[actorBoxIndex[unit]] == npcY[actorBoxIndex[unit]] + 30) {
         if (actorMode[unit] == 1 && (actorOffsetX[unit] != 0 || actorOffsetY[unit] != 0) && (actorGrounded[unit] || actorLocked[unit])) {
            if (actorOffsetX[unit] != 0 && boxWidth[actorBoxIndex[unit]] != 0 || actorOffsetY[unit] != 0 && boxHeight[actorBoxIndex[unit]] != 0) {
               setSlotMode(unit, 0);
               setSlot(unit, 0);
               currentPos[unit] = 0;
               actorVelocity[unit] = 0;
               actorDirX[unit] = 0;
               actorOffsetX[unit] = 0;
               actorOffsetY[unit] = 0;
            }

            actorBoxIndex[unit] = -1;
         } else {
            int mx1 = 0;
            if (actorKind2[unit] != 1) {
               mx1 = unitX[unit] - (npcX[actorBoxIndex[unit]] - boxWidth[actorBoxIndex[unit]]);
            }

            unitX[unit] = (short)(itemPosA[actorBoxIndex[unit]] >> 12) + mx1;
            if (actorOffsetY[unit] < 0) {
               unitY[unit] = (short)(itemPosB[actorBoxIndex[unit]] + 122880 >> 12);
            } else {
               unitY[unit] = (short)(itemPosB[actorBoxIndex[unit]] - (actorOffsetY[unit] << 12) >> 12);
            }

            actorPosZ[unit] = (short)(itemPosC[actorBoxIndex[unit]] >> 12);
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
    * contact and sits just past the box face chosen by actorDirX and actorDirY.
    */
   public static final void settleOnBox(int unit) {
      if (actorMode[unit] == 2) {
         boolean glide = false;
         if (actorFlying[unit]) {
            glide = true;
         } else if (actorLayer[unit] > 0 && (actorPosZ[unit] + boxLifetime[actorBoxIndex[unit]]) / 30 == 0 && !canPass(actorLayer[unit], unitX[unit], unitY[unit], actorSize[unit] - 1)) {
            glide = true;
         }

         if (actorGrounded[unit] || boxLifetime[actorBoxIndex[unit]] < 0 && glide) {
            actorBoxIndex[unit] = -1;
         } else {
            // A unit touching the box's underside at its old height is moved to touch it at the
            // new height.
            if (actorPosZ[unit] + actorSize[unit] == boxTime[actorBoxIndex[unit]] - 30 - boxLifetime[actorBoxIndex[unit]]) {
               actorTurnLocked[unit] = true;
               actorPosZ[unit] = boxTime[actorBoxIndex[unit]] - 30 - actorSize[unit];
            } else if (actorPosZ[unit] == boxTime[actorBoxIndex[unit]] - 30 - boxLifetime[actorBoxIndex[unit]]) {
               actorTurnLocked[unit] = true;
               actorPosZ[unit] = boxTime[actorBoxIndex[unit]] - 30;
            }

            int mx1;
            // When actorDirX is 1, the unit follows the box on x and sits past a y face: y + 30
            // for actorDirY 1, or y - size for -1. Other direction pairs leave x and y alone.
            if (actorDirX[unit] == 1 && actorDirY[unit] == 1) {
               actorTurnLocked[unit] = true;
               if (actorKind2[unit] != 1) {
                  mx1 = unitX[unit] - (npcX[actorBoxIndex[unit]] - boxWidth[actorBoxIndex[unit]]);
                  unitX[unit] = npcX[actorBoxIndex[unit]] + mx1;
               } else {
                  unitX[unit] = npcX[actorBoxIndex[unit]];
               }

               unitY[unit] = npcY[actorBoxIndex[unit]] + 30;
            } else if (actorDirX[unit] == 1 && actorDirY[unit] == -1) {
               actorTurnLocked[unit] = true;
               if (actorKind2[unit] != 1) {
                  mx1 = unitX[unit] - (npcX[actorBoxIndex[unit]] - boxWidth[actorBoxIndex[unit]]);
                  unitX[unit] = npcX[actorBoxIndex[unit]] + mx1;
               } else {
                  unitX[unit] = npcX[actorBoxIndex[unit]];
               }

               unitY[unit] = npcY[actorBoxIndex[unit]] - actorSize[unit];
            } else if (actorDirX[unit] == 2 && actorDirY[unit] == 1) {
               actorTurnLocked[unit] = true;
               if (actorKind2[unit] != 1) {
                  mx1 = unitY[unit] - (npcY[actorBoxIndex[unit]] - boxHeight[actorBoxIndex[unit]]);
                  unitY[unit] = npcY[actorBoxIndex[unit]] + mx1;
               } else {
                  unitY[unit] = npcY[actorBoxIndex[unit]];
               }

               unitX[unit] = npcX[actorBoxIndex[unit]] - actorSize[unit];
            } else if (actorDirX[unit] == 2 && actorDirY[unit] == -1) {
               actorTurnLocked[unit] = true;
               if (actorKind2[unit] != 1) {
                  mx1 = unitY[unit] - (npcY[actorBoxIndex[unit]] - boxHeight[actorBoxIndex[unit]]);
                  unitY[unit] = npcY[actorBoxIndex[unit]] + mx1;
               } else {
                  unitY[unit] = npcY[actorBoxIndex[unit]];
               }

               unitX[unit] = npcX[actorBoxIndex[unit]] + 30;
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
      if (actorBoxIndex[unit] == -1 || boxWidth[actorBoxIndex[unit]] != 0 || boxHeight[actorBoxIndex[unit]] != 0 || boxLifetime[actorBoxIndex[unit]] != 0) {
         if (actorBoxIndex[unit] != -1 && actorMode[unit] != 4) {
            // The unit's own motion plus the box's is tested first, then the box's alone. The unit
            // rides along only if both leave actorCanMove set; otherwise it is detached.
            updateCollision(unit, unitX[unit], unitY[unit], actorPosZ[unit], boxWidth[actorBoxIndex[unit]] + actorOffsetX[unit], boxHeight[actorBoxIndex[unit]] + actorOffsetY[unit], boxLifetime[actorBoxIndex[unit]] + actorVelZ[unit]);
            if (actorCanMove[unit]) {
               updateCollision(unit, unitX[unit], unitY[unit], actorPosZ[unit], boxWidth[actorBoxIndex[unit]], boxHeight[actorBoxIndex[unit]], boxLifetime[actorBoxIndex[unit]]);
               if (actorCanMove[unit]) {
                  int oldX = unitCellX[unit];
                  int oldY = unitCellY[unit];
                  int oldZ = actorLayer[unit];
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
                  if (oldX != unitCellX[unit] || oldY != unitCellY[unit] || oldZ != actorLayer[unit]) {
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
            dispatchSlotMoves(unit);
         }

      }
   }

   public static final void queueSprite(int enemy) {
      if (!paused) {
         // The draw list holds at most 119 entries; later sprites this frame are dropped.
         if (spriteCount < 119) {
            // Sprites are culled by distance from unit 0, within unitWidth on x and screenWidth on
            // y.
            if (Math.abs(npcX[enemy] - unitX[0]) <= unitWidth) {
               if (Math.abs(npcY[enemy] - unitY[0]) <= screenWidth) {
                  int row = enemyStates[enemy] == 0 ? 10 : 11;
                  drawSpriteId[spriteCount] = cameraOffsetX[row][0];
                  drawSpriteOffset[spriteCount] = cameraOffsetY[row][0];
                  // Isometric projection of 30-unit cells onto 25 by 15 half-tiles. For example, x
                  // 60, y 30 at height 0 gives screen x camera + 25 and y camera + 45 +
                  // cameraOffsetZ + 1.
                  drawScreenX[spriteCount] = (short)(cameraOffsetX2 + 25 * (npcX[enemy] - npcY[enemy]) / 30);
                  drawScreenY[spriteCount] = (short)(cameraOffsetY2 + 15 * (npcX[enemy] + npcY[enemy]) / 30 + cameraOffsetZ - 30 * boxTime[enemy] / 30 + 1);
                  // The fields above are written before the view check. If it fails, spriteCount
                  // is not advanced, so the next sprite overwrites them.
                  if (overlapsView()) {
                     // npcAlive is cleared whenever the box moved since it was last queued.
                     if (npcTargetX[enemy] != npcX[enemy] || npcTargetY[enemy] != npcY[enemy] || npcTargetZ[enemy] != boxTime[enemy]) {
                        npcAlive[enemy] = 0;
                     }

                     npcTargetX[enemy] = npcX[enemy];
                     npcTargetY[enemy] = npcY[enemy];
                     npcTargetZ[enemy] = boxTime[enemy];
                     effectAlpha[spriteCount] = (short)(enemyStates[enemy] == 0 ? 10 : 11);
                     effectX[spriteCount] = (short)enemy;
                     if (sceneTiles[10] > 0 && frameCounts2[10][0] > 1) {
                        effectY[spriteCount] = (short)flagA[enemy];
                     } else {
                        effectY[spriteCount] = 0;
                     }

                     activeTiles[spriteCount] = spriteCount;
                     effectScale[spriteCount] = 1;
                     spriteX[spriteCount] = npcX[enemy];
                     spriteY[spriteCount] = npcY[enemy];
                     // State 0 boxes are drawn 15 tall, others 30.
                     effectSpeedZ[spriteCount] = (short)(boxTime[enemy] - (enemyStates[enemy] == 0 ? 15 : 30));
                     spriteW[spriteCount] = 30;
                     spriteH[spriteCount] = 30;
                     effectKind[spriteCount] = (short)((enemyStates[enemy] == 0 ? 15 : 30) - 1);
                     ++spriteCount;
                  }

               }
            }
         }
      }
   }

   /**
    * Animates a box on row 10 when that row has more than one frame. A negative flagA freezes the
    * animation.
    */
   public static final void advanceDoorFrame(int door) {
      if (sceneTiles[10] > 0 && frameCounts2[10][0] > 1) {
         if (flagA[door] >= 0) {
            if (itemMeta[door] >= frameDelay[10][0][flagA[door]]) {
               // Frames wrap back to 1, never 0, so frame 0 only shows at rest. With 4 frames the
               // cycle is 1, 2, 3, 1.
               flagA[door] = (byte)((flagA[door] + 1) % frameCounts2[10][0]);
               if (flagA[door] == 0 && frameCounts2[10][0] > 1) {
                  flagA[door] = 1;
               }

               itemMeta[door] = 0;
            }

            // The timer grows by 60 on every call, including the one that reset it, so each new
            // frame starts at 60.
            itemMeta[door] = (short)(itemMeta[door] + 60);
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
         byte cell = cellCount[box];
         boxWidth[box] = 0;
         boxHeight[box] = 0;
         boxLifetime[box] = 0;
         if (cellValue[box] == 0 || doorState[box] == 0) {
            flagA[box] = 0;
         } else if (doorPos[box] == 0) {
            advanceDoorFrame(box);
            byte nextCell;
            // At the last point the box stays put if enemyTimers is 0. Otherwise it loops back to
            // point enemyTimers - 1.
            if (cell == cellLimit[box] - 1) {
               if (enemyTimers[box] == 0) {
                  nextCell = cell;
               } else {
                  nextCell = (byte)(enemyTimers[box] - 1);
               }
            } else {
               nextCell = (byte)((cell + 1) % enemyFrames[box].length);
            }

            if (nextCell != -1) {
               // path points are in cells; interpolation runs in 12-bit fixed point
               nextX = enemyFrames[box][nextCell] * 30 << 12;
               destY = enemyPaths[box][nextCell] * 30 << 12;
               nextZ = enemyTargets[box][nextCell] * 30 << 12;
               fromX = enemyFrames[box][cell] * 30 << 12;
               fromY = enemyPaths[box][cell] * 30 << 12;
               fromZ = enemyTargets[box][cell] * 30 << 12;
               // A leg with zero steps leaves the box in place with zero deltas instead of
               // dividing by zero.
               if (doorTargets[box][nextCell] != 0) {
                  // Linear interpolation over doorTargets[nextCell] steps, with enemyHp as the
                  // current step. For example, moving from cell 2 to cell 4 in 8 steps gives fromX
                  // 245760 and nextX 491520, so step 2 lands at 307200, which is x 75. enemyHp
                  // times the fixed-point distance must fit in an int, so a 10-cell move (1228800)
                  // allows at most about 1747 steps.
                  itemPosA[box] = fromX + enemyHp[box] * (nextX - fromX) / doorTargets[box][nextCell];
                  itemPosB[box] = fromY + enemyHp[box] * (destY - fromY) / doorTargets[box][nextCell];
                  itemPosC[box] = fromZ + enemyHp[box] * (nextZ - fromZ) / doorTargets[box][nextCell];
                  // The old position is parked in the delta fields first, so after the new
                  // position is written each field becomes new minus old. Riders read these
                  // per-frame deltas, so this order must stay.
                  boxWidth[box] = npcX[box];
                  boxHeight[box] = npcY[box];
                  boxLifetime[box] = boxTime[box];
                  npcX[box] = (short)(itemPosA[box] >> 12);
                  npcY[box] = (short)(itemPosB[box] >> 12);
                  boxTime[box] = (short)(itemPosC[box] >> 12);
                  boxWidth[box] = (short)(npcX[box] - boxWidth[box]);
                  boxHeight[box] = (short)(npcY[box] - boxHeight[box]);
                  boxLifetime[box] = (short)(boxTime[box] - boxLifetime[box]);
               }

               if (moveDirection[box] == 1 && enemyHp[box] < doorTargets[box][nextCell]) {
                  ++enemyHp[box];
               } else if (moveDirection[box] == -1 && enemyHp[box] > 0) {
                  --enemyHp[box];
               }

               if (moveDirection[box] == 1) {
                  // Exact equality holds only once enemyHp equals the step count, because from +
                  // n*d/n is exactly the target.
                  if (nextX == itemPosA[box] && destY == itemPosB[box] && nextZ == itemPosC[box]) {
                     // A negative cellValue never counts down, so the box keeps running. A
                     // positive one counts the remaining legs.
                     if (cellValue[box] > 0) {
                        --cellValue[box];
                     }

                     cellCount[box] = nextCell;
                     flagA[box] = 0;
                     doorPos[box] = doorFrames[box][nextCell];
                     // The box stops at the last point when no legs remain or no loop target is
                     // set.
                     if (cellCount[box] == cellLimit[box] - 1 && (cellValue[box] == 0 || enemyTimers[box] == 0)) {
                        doorState[box] = 0;
                     }

                     // The next leg starts at step 1, since step 0 is the point just reached.
                     enemyHp[box] = 1;
                  }
               } else if (fromX == itemPosA[box] && fromY == itemPosB[box] && fromZ == itemPosC[box]) {
                  if (cellValue[box] > 0) {
                     --cellValue[box];
                  }

                  doorPos[box] = doorFrames[box][cell];
                  if (cellCount[box] > 0) {
                     // Going back from cell to cell - 1 reuses the leg stored at
                     // doorTargets[cell], starting at its full step count and counting down.
                     enemyHp[box] = doorTargets[box][cellCount[box]];
                  } else {
                     enemyHp[box] = 1;
                  }

                  if (cell > 0) {
                     cellCount[box] = (byte)(cell - 1);
                  } else {
                     doorState[box] = 0;
                  }

                  flagA[box] = 0;
               }
            }
         } else {
            // While doorPos counts down, the box waits with zero deltas and rest frame 0.
            boxWidth[box] = 0;
            boxHeight[box] = 0;
            boxLifetime[box] = 0;
            flagA[box] = 0;
            if (doorPos[box] > 0) {
               --doorPos[box];
               if (doorPos[box] == 0) {
                  if (moveDirection[box] == 1) {
                     // When the wait ends, the box steps to the next point only if it already sits
                     // on it. Either way the leg restarts at step 1.
                     if (cellCount[box] < cellLimit[box] - 1 && itemPosA[box] == enemyFrames[box][cellCount[box] + 1] * 30 << 12 && itemPosB[box] == enemyPaths[box][cellCount[box] + 1] * 30 << 12 && itemPosC[box] == enemyTargets[box][cellCount[box] + 1] * 30 << 12) {
                        ++cellCount[box];
                        enemyHp[box] = 1;
                     } else {
                        enemyHp[box] = 1;
                     }
                  } else if (itemPosA[box] == enemyFrames[box][cellCount[box]] * 30 << 12 && itemPosB[box] == enemyPaths[box][cellCount[box]] * 30 << 12 && itemPosC[box] == enemyTargets[box][cellCount[box]] * 30 << 12) {
                     if (cellCount[box] > 0) {
                        --cellCount[box];
                        enemyHp[box] = doorTargets[box][cellCount[box] + 1];
                     } else {
                        enemyHp[box] = 1;
                     }
                  } else {
                     enemyHp[box] = doorTargets[box][cellCount[box] + 1];
                  }

                  // The animation restarts at frame 1, because frame 0 is the rest frame.
                  if (sceneTiles[10] > 0 && frameCounts2[10][0] > 1) {
                     flagA[box] = 1;
                  }

                  itemMeta[box] = 0;
               }
            }
         }

         queueSprite(box);
      }

   }
}
