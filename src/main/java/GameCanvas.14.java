import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
   public static int screenWidth = 640;
   public static String statusText;
   public static String titleText;
   public static String[] localeCodes = {"fr-FR", "en-GB", "de-DE", "es-ES", "it-IT"};
   public static boolean paused2;
   public static int cameraX5;
   public static int tickCount;
   public static boolean debugMode = false;
   public static int[] tileIds2;
   public static int[] tileValues;
   public static boolean gameOver;
   public static int unlockedCount = 0;
   public static byte menuState = 0;
   public static byte difficulty = 1;
   public static byte difficulty2 = 1;
   public static int bestScore = 0;
   public static int cameraY = 0;
   public static int currentLevel;
   public static int[] bestTimes;
   public static int[] itemCounts;
   public static int[] bestStars;
   public static int animSpeed;
   public static boolean comboActive;
   public static short[] currentAnim;
   public static short[] actorKind;
   public static short[] actorDelay;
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
   public static int[] actorBoxIndex;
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
   public static short[] actorLinkedIndex;
   public static short[] npcX;
   public static short[] npcY;
   public static short[] boxTime;
   public static short[] boxWidth;
   public static short[] boxHeight;
   public static short[] boxLifetime;
   public static short boxTotal;
   public static int bombCount;
   public static int[] bombX;
   public static int[] bombY;
   public static int[] bombZ;
   public static int[] bombActive;
   public static short[][] frameCounts2;
   public static byte[][] tileBoundX;
   public static byte[][] tileBoundY;
   public static byte[][] tileInfo;
   public static short mapWidth;
   public static short mapHeight;
   public static short mapStride;
   public static byte layerCount;
   public static byte[][] tileLayers;
   public static byte[] collisionBits;
   public static byte tileSize;
   public static int[] actorStepFrac;
   public static int[] actorVelocity;
   public static int[] actorBoost;
   public static int[] actorTimer;
   public static int[] actorAge;
   public static int alertLevel;
   public static int[] actorWait;
   public static int[] actorDirX;
   public static int[] actorDirY;
   public static int[] actorMode;
   public static int[] actorRole;
   public static int[] actorLastTick;
   public static byte confirmPending;

   public static final int moveToTarget(int actor) {
      // actorStepFrac is fixed point with 12 fraction bits, so shifting by 12 gives whole frames.
      // For example, 20480 gives frame 5.
      int step = actorStepFrac[actor] >> 12;
      if(actor == 0 && comboActive && actorMode[actor] != 2) {
         resetCombo();
      }

      int frame;
      // 61440 is 15 << 12. Only above that speed can the frame run past the cycle. Two full cycles
      // or more collapse to frame 1, and less wraps with modulo.
      if(actorVelocity[actor] > 61440) {
         if(step >= 2 * frameCounts2[0][actorKind[actor]]) {
            frame = 1;
         } else {
            frame = step % frameCounts2[0][actorKind[actor]];
         }
      } else {
         frame = 0;
      }

      if(actor == 0 && alertLevel <= 0) {
         actorTimer[actor]++;
      }

      actorAge[actor]++;
      if(actorRole[actor] == 2 && actorMode[actor] != 2) {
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
      onActorMoved(actor);
      // Actor 1 is excluded. The sound plays only on level steps, and only when the landing cell
      // has a tile or one of the checks reports a hit.
      if(actor != 1 && actorVelZ[actor] == 0) {
         // The inline tile lookup yields 0 whenever the layer is outside 1..layerCount or the cell
         // is outside the map, so layer 0 is never indexed.
         if(actorLayer[actor] > 0 && actorLayer[actor] <= layerCount && unitX[actor] >= 0 && unitCellX[actor] < mapWidth && unitY[actor] >= 0 && unitCellY[actor] < mapHeight && (actorLayer[actor] > 0 && actorLayer[actor] <= layerCount && unitCellX[actor] + unitCellY[actor] * mapWidth >= 0 && unitCellX[actor] + unitCellY[actor] * mapWidth < mapWidth * mapHeight?tileLayers[actorLayer[actor]][unitCellX[actor] + unitCellY[actor] * mapWidth]:(byte)0) != 0 || hitsSolid(0, 0) || findTrap(0, 0) != -1 || findDoor(0, 0) != -1) {
            CGame.playEffect(actorKind2[actor] == 3?12:20);
         }
      }

      // Offsets are consumed now that the step is applied. tryMove below may set them again to
      // chain the next step in the same direction.
      actorOffsetX[actor] = 0;
      actorOffsetY[actor] = 0;
      actorVelZ[actor] = 0;
      if(actorDirX[actor] == 1) {
         // Direction 1 moves on the y axis and direction 2 on the x axis, one actor size per step.
         // Sign 1 on the y axis moves toward smaller y.
         frame = tryMove(actor, 0, -actorSize[actor] * actorDirY[actor], 0, 1, actorDirY[actor], frame);
      } else if(actorDirX[actor] == 2) {
         frame = tryMove(actor, actorSize[actor] * actorDirY[actor], 0, 0, 2, actorDirY[actor], frame);
      }

      if(frame == 0 && actorRole[actor] == 2 && actorMode[actor] == 1) {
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
                  tryLinkActor(actor);
               }

               frame = stepBack(actor);
            } else if(frameCounts2[0][actorKind[actor]] > 1 && frame >= frameCounts2[0][actorKind[actor]]) {
               frame = moveToTarget(actor);
            }
         }

         // frameCounts2[0][kind] must be nonzero for every kind in use, or this modulo throws.
         frame %= frameCounts2[0][actorKind[actor]];
         setFrame(actor, frame);
         actorDelay[actor] = (short)frame;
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

   public static final void playTurnAnim(int actor, int dir, int sign) {
      if(dir == 1) {
         if(sign > 0) {
            setAnim(actor, 5, 1);
         } else {
            setAnim(actor, 6, 1);
         }
      } else if(dir == 2) {
         if(sign > 0) {
            setAnim(actor, 8, 1);
         } else {
            setAnim(actor, 7, 1);
         }
      }

      // Turn animations set state 2 and move animations set state 1. The directions use the same
      // 1/2 axis and sign convention as tryMove.
      setActorState(actor, 2);
   }

   public static final void playMoveAnim(int actor, int dir, int sign) {
      if(dir == 1) {
         if(sign > 0) {
            setAnim(actor, 1, 1);
         } else {
            setAnim(actor, 2, 1);
         }
      } else if(dir == 2) {
         if(sign > 0) {
            setAnim(actor, 4, 1);
         } else {
            setAnim(actor, 3, 1);
         }
      }

      setActorState(actor, 1);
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
      if((actorLayer[actor] + 1 > 0 && actorLayer[actor] + 1 <= layerCount && cell >= 0 && cell < mapWidth * mapHeight?tileLayers[actorLayer[actor] + 1][cell]:(byte)0) == 8 || (actorLayer[actor] + 1 > 0 && actorLayer[actor] + 1 <= layerCount && cell >= 0 && cell < mapWidth * mapHeight?tileLayers[actorLayer[actor] + 1][cell]:(byte)0) == 13) {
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
      actorDirX[actor] = dir;
      actorDirY[actor] = sign;
      actorOffsetX[actor] = 0;
      actorOffsetY[actor] = 0;
      // actorSpeed >> 12 must be at least 1 or this division throws. For example, a speed of 3 <<
      // 12 gives 30 / 3 = 10 units of z per tick.
      actorVelZ[actor] = 30 / (actorSpeed[actor] >> 12);
   }

   public static final void resetActor(int actor) {
      setActorState(actor, 0);
      setActorPhase(actor, 0);
      actorDirX[actor] = 0;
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
         actorDirX[actor] = dir;
         actorDirY[actor] = sign;
         actorOffsetX[actor] = dx;
         actorOffsetY[actor] = dy;
         actorVelZ[actor] = dz;
         return frame;
      } else if((actorBoxIndex[actor] == -1 || boxLifetime[actorBoxIndex[actor]] <= 0) && (actorGrounded[actor] || !actorFlying[actor]) && !actorDead[actor] && actorCanMove[actor] && !actorLocked[actor] && actorCanStop[actor] && (actorCanBoost[actor] || actorSpeed[actor] >> 12 > 1)) {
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
            } else if((actorLayer[actor] > 0 && actorLayer[actor] <= layerCount && unitX[actor] / 30 + unitY[actor] / 30 * mapWidth >= 0 && unitX[actor] / 30 + unitY[actor] / 30 * mapWidth < mapWidth * mapHeight?tileLayers[actorLayer[actor]][unitX[actor] / 30 + unitY[actor] / 30 * mapWidth]:(byte)0) > 0) {
               return true;
            } else if((actorLayer[actor] > 0 && actorLayer[actor] <= layerCount && (unitX[actor] + actorSize[actor] - 1) / 30 + (unitY[actor] + actorSize[actor] - 1) / 30 * mapWidth >= 0 && (unitX[actor] + actorSize[actor] - 1) / 30 + (unitY[actor] + actorSize[actor] - 1) / 30 * mapWidth < mapWidth * mapHeight?tileLayers[actorLayer[actor]][(unitX[actor] + actorSize[actor] - 1) / 30 + (unitY[actor] + actorSize[actor] - 1) / 30 * mapWidth]:(byte)0) > 0) {
               return true;
            } else if((actorLayer[actor] > 0 && actorLayer[actor] <= layerCount && (unitX[actor] + actorSize[actor] - 1) / 30 + unitY[actor] / 30 * mapWidth >= 0 && (unitX[actor] + actorSize[actor] - 1) / 30 + unitY[actor] / 30 * mapWidth < mapWidth * mapHeight?tileLayers[actorLayer[actor]][(unitX[actor] + actorSize[actor] - 1) / 30 + unitY[actor] / 30 * mapWidth]:(byte)0) > 0) {
               return true;
            } else {
               return (actorLayer[actor] > 0 && actorLayer[actor] <= layerCount && unitX[actor] / 30 + (unitY[actor] + actorSize[actor] - 1) / 30 * mapWidth >= 0 && unitX[actor] / 30 + (unitY[actor] + actorSize[actor] - 1) / 30 * mapWidth < mapWidth * mapHeight?tileLayers[actorLayer[actor]][unitX[actor] / 30 + (unitY[actor] + actorSize[actor] - 1) / 30 * mapWidth]:(byte)0) > 0;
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
      if(actorMode[actor] != 3 && actorMode[actor] != 2 && (actorMode[actor] != 1 || actorRole[actor] != 2)) {
         // Only a frame-0 actor is examined. It starts falling when it is off the grid, between
         // layers, outside the map or over an empty tile.
         if(actorDelay[actor] == 0 && (unitX[actor] % actorSize[actor] != 0 || unitY[actor] % actorSize[actor] != 0 || actorPosZ[actor] % 30 != 0 || actorLayer[actor] <= 0 || unitX[actor] < 0 || unitY[actor] < 0 || unitCellX[actor] >= mapWidth || unitCellY[actor] >= mapHeight || (actorLayer[actor] > 0 && actorLayer[actor] <= layerCount && unitCellX[actor] + unitCellY[actor] * mapWidth >= 0 && unitCellX[actor] + unitCellY[actor] * mapWidth < mapWidth * mapHeight?tileLayers[actorLayer[actor]][unitCellX[actor] + unitCellY[actor] * mapWidth]:(byte)0) <= 0)) {
            if(findDoor(actor, 0) == -1 && !hitsSolid(actor, 0) && findTrap(actor, 0) == -1) {
               if(isBlockedByTile(actor)) {
                  actorBlocked[actor] = true;
                  return;
               }

               setActorState(actor, 3);
               actorVelZ[actor] = 0;
               actorDirX[actor] = 0;
               actorOffsetX[actor] = 0;
               actorOffsetY[actor] = 0;
               if(actor == 0 && comboActive) {
                  resetCombo();
               }

               // The z at which the fall starts is kept for later use.
               actorLastTick[actor] = actorPosZ[actor];
               if(confirmPending == 0 && actorRole[actor] == 2 && !GameSettings.musicOn) {
                  actorWait[actor] = 0;
                  return;
               }
            }
         } else {
            // The return value is ignored. The call runs for its side effects.
            hitsSolid(actor, 0);
         }

      }
   }

   public static final void checkTileTrigger(int actor) {
      int found = 0;
      short kind = actorKind[actor];
      short frame = actorDelay[actor];
      short frameCount = frameCounts2[0][kind];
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
         } else if((actorLayer[actor] > 0 && actorLayer[actor] <= layerCount && cell >= 0 && cell < mapWidth * mapHeight?tileLayers[actorLayer[actor]][cell]:(byte)0) > 0) {
            return;
         } else {
            for(int box = 0; box < boxTotal; ++box) {
               // A box matches only at exactly the actor's z, and never the box the actor is
               // already on.
               if(box != actorBoxIndex[actor] && boxTime[box] == actorPosZ[actor]) {
                  int targetX = unitX[actor] + actorOffsetX[actor];
                  int targetY = unitY[actor] + actorOffsetY[actor];
                  if(targetX == npcX[box]) {
                     // A negative height or width extends the box toward smaller coordinates. Both
                     // ends are inclusive.
                     if(boxHeight[box] >= 0) {
                        if(targetY >= npcY[box] && targetY <= npcY[box] + boxHeight[box]) {
                           actorBoxIndex[actor] = box;
                           found = 1;
                        }
                     } else if(boxHeight[box] < 0 && targetY <= npcY[box] && targetY >= npcY[box] + boxHeight[box]) {
                        actorBoxIndex[actor] = box;
                        found = 1;
                     }
                  } else if(targetY == npcY[box]) {
                     if(boxWidth[box] >= 0) {
                        if(targetX >= npcX[box] && targetX <= npcX[box] + boxWidth[box]) {
                           actorBoxIndex[actor] = box;
                           found = 1;
                        }
                     } else if(boxWidth[box] < 0 && targetX <= npcX[box] && targetX >= npcX[box] + boxWidth[box]) {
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
      if(actorDirX[actor] == 1 && actorDirY[actor] == 1) {
         y = unitY[actor] - actorSize[actor];
      } else if(actorDirX[actor] == 1 && actorDirY[actor] == -1) {
         y = unitY[actor] + actorSize[actor];
      } else if(actorDirX[actor] == 2 && actorDirY[actor] == 1) {
         x = unitX[actor] + actorSize[actor];
      } else if(actorDirX[actor] == 2 && actorDirY[actor] == -1) {
         x = unitX[actor] - actorSize[actor];
      }

      actorBlockedByBox[actor] = false;

      for(int box = 0; box < boxTotal; ++box) {
         if(actorMode[actor] == 2 && actorPosZ[actor] + actorSize[actor] >= boxTime[box] - 30 && actorPosZ[actor] + actorSize[actor] <= boxTime[box] || actorMode[actor] == 1 && actorRole[actor] == 2 && actorPosZ[actor] == boxTime[box]) {
            // The blocked flag is set on overlap with the 30-unit square at the box's far end. It
            // is reset at the top of each call.
            if(!actorBlockedByBox[actor] && x + actorSize[actor] > npcX[box] + boxWidth[box] && x < npcX[box] + boxWidth[box] + 30 && y + actorSize[actor] > npcY[box] + boxHeight[box] && y < npcY[box] + boxHeight[box] + 30) {
               actorBlockedByBox[actor] = true;
            }

            if(box != actorBoxIndex[actor]) {
               if(x >= npcX[box] && x + actorSize[actor] <= npcX[box] + 30) {
                  if(boxHeight[box] >= 0) {
                     if(y >= npcY[box] && y + actorSize[actor] <= npcY[box] + boxHeight[box] + 30) {
                        actorBoxIndex[actor] = box;
                        found = 1;
                     }
                  } else if(boxHeight[box] < 0 && y + actorSize[actor] <= npcY[box] + 30 && y >= npcY[box] + boxHeight[box]) {
                     actorBoxIndex[actor] = box;
                     found = 1;
                  }
               } else if(y >= npcY[box] && y + actorSize[actor] <= npcY[box] + 30) {
                  if(boxWidth[box] >= 0) {
                     if(x >= npcX[box] && x + actorSize[actor] <= npcX[box] + boxWidth[box] + 30) {
                        actorBoxIndex[actor] = box;
                        found = 1;
                     }
                  } else if(boxWidth[box] < 0 && x + actorSize[actor] <= npcX[box] + 30 && x >= npcX[box] + boxWidth[box]) {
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
      if(actorMode[actor] == 1 && actorRole[actor] != 2) {
         checkTileTrigger(actor);
      } else {
         if(actorMode[actor] == 2 || actorMode[actor] == 1 && actorRole[actor] == 2) {
            checkBoxCollision(actor);
         }

      }
   }

   // Checks the point's tile row and the row below against the tile bounds of every chunk flagged in collisionBits
   public static final boolean isPathClear(int x, int y, int offsetX, int offsetY, int layer) {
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
            int chunk = tileColumn / tileSize + tileRow / tileSize * mapStride;
            // collisionBits is read most significant bit first. Chunk 0 is bit 7 of byte 0, and
            // chunk 9 is bit 6 of byte 1.
            if((collisionBits[chunk / 8] >> 8 - (chunk % 8 + 1) & 1) == 1) {
               int tile = tileColumn % tileSize + tileRow % tileSize * tileSize;
               // The high nibble gates the check against the row below, and the low nibble gates
               // the check against the point's own row.
               int upperLayer = tileInfo[chunk][tile] >> 4 & 15;
               int lowerLayer = tileInfo[chunk][tile] & 15;
               if(tileRow == row + 1 && upperLayer >= layer) {
                  // Bounds are stored in pairs per tile. Index 2*tile serves the row-below check
                  // and 2*tile+1 serves the own-row check, each stored one less than the limit.
                  int boundX = tileBoundX[chunk][tile * 2] + 1;
                  if(offsetY < tileBoundY[chunk][tile * 2] + 1 && offsetX < boundX) {
                     return false;
                  }
               }

               if(tileRow == row && lowerLayer >= layer) {
                  int boundX = tileBoundX[chunk][tile * 2 + 1] + 1;
                  if(offsetY < tileBoundY[chunk][tile * 2 + 1] + 1 && offsetX < boundX) {
                     return false;
                  }
               }
            }
         }

         return true;
      }
   }
}
