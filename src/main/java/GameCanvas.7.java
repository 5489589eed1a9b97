import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
  public static int screenWidth = 640;
  public static boolean ready;
  public static String statusText;
  public static String[] localeCodes = {"fr-FR", "en-GB", "de-DE", "es-ES", "it-IT"};
  public static int[] counters = new int[5];
  public static int frameCounter2;
  public static long startTime = 0L;
  public static boolean paused2;
  public static int tickCount;
  public static byte musicOn2 = 0;
  public static boolean comboActive;
  public static byte comboKind;
  public static int comboPoints;
  public static int comboTimer;
  public static boolean animPlaying;
  public static boolean wobble;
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
  public static Image[] tileImages;
  public static int frameCounter = 0;
  public static short[] actorKind;
  public static short[] actorDelay;
  public static int[] entitySpriteB;
  public static int[] actorSpeed;
  public static int[] actorKind2;
  public static byte[] cellOwners;
  public static short[] enemyLinkIndex;
  public static byte[] objectAnim;
  public static int cutsceneDelay;
  public static int cooldownTimer;
  public static byte[] npcAlive;
  public static byte[] leverState;
  public static Image[][] spriteSheets;
  public static short[][] cameraOffsetX;
  public static short[][] cameraOffsetY;
  public static byte[][] frameCounts;
  public static byte[][][] colorIndexes;
  public static short[][][] lineCounts;
  public static byte[][][][] lineStartX;
  public static byte[][][][] lineY;
  public static byte[][][][] lineEndX;
  public static int[] animOffsets;
  public static short[] effectX;
  public static short[] effectY;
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
  public static short[][][] animFrames2;
  public static byte[][] tileData2;
  public static short mapWidth2;
  public static short mapHeight2;
  public static short mapStride;
  public static byte[] collisionBits;
  public static byte tileSize;
  public static int activeSprite = -1;
  public static int cameraX3;
  public static int cameraY3;
  public static int[] actorTimer;
  public static int fadeFrames;
  public static int alertLevel;
  public static boolean blinkOn;
  public static int respawnTimer;
  public static int cycleTime = 0;
  public static int[] palettePrimary = new int[]{16740746, 16736222, 14768383, 12087039, 8229119, 5351167, 4177151, 915338, 4652882, 8257343, 13434624, 16760638, 16750401};
  public static int[] paletteSecondary = new int[]{16689590, 16687083, 15638014, 13871614, 11910910, 10604542, 9886462, 4061341, 8454021, 11403098, 15659548, 16765557, 16760196};
  public static byte[][] patternTable;
  public static Graphics screenGraphics;
  public static int screenWidth2;
  public static int screenHeight;

   public static final void drawEntity(Graphics graphics, int index, int clipMode) {
      if (animPlaying) {
         return;
      }

      // clipMode 3 draws nothing. 0 draws the whole image. Bits 1 and 2 each clip to a 25x30 half.
      if (clipMode != 3) {
         // bit 1 shows the right half of the sprite, bit 2 the left half
         if ((clipMode & 1) > 0) {
            graphics.setClip(clipX[index] - cameraX3 + 25, clipY[index] - cameraY3, 25, 30);
         } else if ((clipMode & 2) > 0) {
            graphics.setClip(clipX[index] - cameraX3, clipY[index] - cameraY3, 25, 30);
         }

         graphics.drawImage(spriteSheets[1][effectX[index]], drawScreenX[index] - cameraX3, drawScreenY[index] - cameraY3, 20);
         // The clip is reset to the full screen so later drawing is not cut off.
         graphics.setClip(0, 0, screenWidth2, screenHeight);
      }
   }

   public static final void updatePalette() {
      int[] palette;
      // activeSprite 0 and 1 (and -1) use the secondary palette; higher values use the primary
      // one.
      if (activeSprite <= 1) {
         palette = paletteSecondary;
      } else {
         palette = palettePrimary;
      }

      if (blinkOn) {
         int colorIndex = frameCounter % palette.length;

         for(int band = 0; band < animOffsets.length; band++) {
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

            animOffsets[band] = red << 16 | green << 8 | blue;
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
         if (activeSprite == 0) {
            peakBand = 9;
            peakBoost = 50;
            falloff = 10;
            alertBoost = 60;
         } else if (activeSprite == 1) {
            peakBand = 8;
            peakBoost = 50;
            falloff = 10;
            alertBoost = 60;
         } else if (activeSprite == 2) {
            peakBand = 11;
            peakBoost = 100;
            falloff = 12;
            alertBoost = 50;
         } else if (activeSprite == 3) {
            peakBand = 10;
            peakBoost = 90;
            falloff = 10;
            alertBoost = 45;
         }

         for(int band = 0; band < animOffsets.length; band++) {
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

            animOffsets[band] = red << 16 | green << 8 | blue;
         }
      }
   }

   public static final boolean drawEntityShadow(Graphics graphics, int index) {
      short kind = actorKind[1];
      short delay = actorDelay[1];
      short frame = animFrames2[0][kind][delay];
      Object unusedRef = null;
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
      if (cutsceneDelay > 0 || cooldownTimer > 0) {
         ripple = false;
      }

      for(int group = 0; group < frameCounts[0][frame]; group++) {
         int color = blendColor(animOffsets[colorIndexes[0][frame][group]], 16777215, frameCounter % 5 * 2);
         graphics.setColor(color);

         for(int line = 0; line < lineCounts[0][frame][group]; line++) {
            int offsetX = 0;
            if (wobble) {
               offsetX = 0;
               offsetX += CGame.sine(entitySpriteB[1] + 33 + baseY + 0 + frameCounter * 10) * 10 >> 8;
            }

            if (ripple) {
               // The ripple amplitude grows with the line's distance from the bottom of the frame,
               // so the bottom line stays still and the top line sways the most.
               offsetX = CGame.sine(lineY[0][frame][group][line] * 10 + frameCounter * 15) * ((cameraOffsetY[0][frame] - lineY[0][frame][group][line]) * 8 / cameraOffsetY[0][frame]) >> 8;
            }

            int centerShift = 0;
            int scale = 4096;
            if (animPlaying && cutsceneDelay > 0) {
               // The scales are 12-bit fixed point. cutsceneDelay 3 gives 1024 (a quarter) and 1
               // gives 3072. cooldownTimer 3 gives 4096 and 1 gives 1365.
               scale = (4 - cutsceneDelay << 12) / 4;
            } else if (!animPlaying && cooldownTimer > 0) {
               scale = (cooldownTimer << 12) / 3;
            }

            int lineScale = scale;
            int width = (cameraOffsetX[0][frame] << 12) / actorSpeed[1];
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

            // Coordinates are shifted left 12 bits and divided by actorSpeed, so 4096 draws at
            // 1:1. The extra +1 on the width keeps zero-length spans one pixel wide.
            graphics.fillRect(lineStartX[0][frame][group][line] * lineScale / actorSpeed[0] - cameraX3 + baseX + offsetX + centerShift, (lineY[0][frame][group][line] << 12) / actorSpeed[0] - cameraY3 + baseY + 0, ((lineEndX[0][frame][group][line] - lineStartX[0][frame][group][line] + 1) * lineScale >> 12) + 1, 1);
         }
      }

      return false;
   }

   public static final void fillColorRect(Graphics graphics, int x, int y, int width, int height, int color) {
      graphics.setColor(color);
      graphics.fillRect(x, y, width, height);
   }

   public static final boolean drawTransitionFrame(Graphics graphics, int index) {
      short kind = actorKind[0];
      short delay = actorDelay[0];
      short frame = animFrames2[0][kind][delay];
      Object unusedRef = null;
      short baseX = drawScreenX[index];
      short baseY = drawScreenY[index];
      updatePalette();
      boolean cleared = false;
      // fadeFrames is decremented on every call, so the white fill and the true return happen only
      // on the call where it is exactly 0.
      if (fadeFrames == 0) {
         cleared = true;
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, screenWidth2, screenHeight);
      }

      if (blinkOn) {
         // heightScale runs from 4096 (1.0) toward 4096 + 81920 (21.0) and wraps back once
         // respawnTimer * 2867 passes 245760. For example, respawnTimer 10 gives 13652, about 3.3.
         int heightScale = respawnTimer * 2867 % 245760 / 3 + 4096;
         // widthScale narrows by 90 per respawn tick. For example, 10 ticks give 3196, about 0.78,
         // and it reaches 0 just past 45 ticks.
         int widthScale = 4096 - respawnTimer * 90;

         for(int group = 0; group < frameCounts[0][frame]; group++) {
            graphics.setColor(animOffsets[colorIndexes[0][frame][group]]);

            for(int line = 0; line < lineCounts[0][frame][group]; line++) {
               int depth = cameraOffsetY[0][frame] - lineY[0][frame][group][line];
               int sway = CGame.sine(lineY[0][frame][group][line] * 5 + frameCounter * 15) * (depth * 30 / cameraOffsetY[0][frame]) * (heightScale / 3) >> 20;
               int width = (cameraOffsetX[0][frame] << 12) / actorSpeed[0];
               int scaledWidth = width * widthScale >> 12;
               int centerShift = (scaledWidth - width) / 2;
               int height = (cameraOffsetY[0][frame] << 12) / actorSpeed[0];
               int scaledHeight = height * heightScale >> 12;
               graphics.fillRect(lineStartX[0][frame][group][line] * widthScale / actorSpeed[0] - cameraX3 + baseX + sway - centerShift, lineY[0][frame][group][line] * heightScale / actorSpeed[0] - cameraY3 + baseY + 0 - scaledHeight + cameraOffsetY[0][frame] / actorKind2[0] - (heightScale >> 12), ((lineEndX[0][frame][group][line] - lineStartX[0][frame][group][line] + 1) * widthScale >> 12) + 1, (heightScale >> 12) + 1);
            }
         }
      } else {
         int originX = baseX + -cameraX3;
         int originY = baseY + -cameraY3;
         boolean shake = false;
         int shakeX = 0;
         // The shake runs only in the first 8 frames of each 36-frame cycle, and only once
         // musicOn2 is 1 and tickCount is past 100.
         if (musicOn2 == 1 && tickCount > 100 && frameCounter % 36 >= 0 && frameCounter % 36 < 8) {
            shake = true;
         }

         for(int group = 0; group < frameCounts[0][frame]; group++) {
            graphics.setColor(animOffsets[colorIndexes[0][frame][group]]);

            for(int line = 0; line < lineCounts[0][frame][group]; line++) {
               if (shake) {
                  // Strength drops from 8 to 1 across the shake window and is scaled down toward
                  // the bottom line of the frame.
                  int strength = 8 - frameCounter % 36;
                  int amplitude = (cameraOffsetY[0][frame] - lineY[0][frame][group][line]) * strength / cameraOffsetY[0][frame];
                  shakeX = CGame.sine(lineY[0][frame][group][line] * 10 + frameCounter * 20) * amplitude >> 8;
               }

               graphics.fillRect(shakeX + (lineStartX[0][frame][group][line] << 12) / actorSpeed[0] + originX, (lineY[0][frame][group][line] << 12) / actorSpeed[0] + originY, (lineEndX[0][frame][group][line] << 12) / actorSpeed[0] - (lineStartX[0][frame][group][line] << 12) / actorSpeed[0] + 1, 1);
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
      for(int rect = 0; rect < patternTable[glyph].length / 4; rect++) {
         graphics.fillRect(x + patternTable[glyph][rect * 4] * scale + 2, y + patternTable[glyph][rect * 4 + 1] * scale + 2, scale * patternTable[glyph][rect * 4 + 2], scale * patternTable[glyph][rect * 4 + 3]);
      }

      graphics.setColor(color);

      for(int rect = 0; rect < patternTable[glyph].length / 4; rect++) {
         graphics.fillRect(x + patternTable[glyph][rect * 4] * scale, y + patternTable[glyph][rect * 4 + 1] * scale, scale * patternTable[glyph][rect * 4 + 2], scale * patternTable[glyph][rect * 4 + 3]);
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
         if (actorKind2[0] == 1) {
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

         int unusedShift = 0;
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

         drawBitmapText(graphics, whole % 10, anchorX - cameraX3 - offsetX - 2 - digitScale * 3, anchorY - cameraY3 - comboTimer + 20 - digitScale * 5 - -10, digitScale, color);
         if (whole >= 10) {
            drawBitmapText(graphics, whole / 10, anchorX - cameraX3 - offsetX - 2 - digitScale * 3 - digitScale * 3 - 2, anchorY - cameraY3 - comboTimer + 20 - digitScale * 5 - -10, digitScale, color);
         }

         if (whole >= 100) {
            drawBitmapText(graphics, whole / 100, anchorX - cameraX3 - offsetX - 2 - digitScale * 3 - (digitScale * 3 - 2) * 2, anchorY - cameraY3 - comboTimer + 20 - digitScale * 5 - -10, digitScale, color);
         }

         // glyph 10 is the separator between the whole and fractional part
         drawBitmapText(graphics, 10, anchorX - cameraX3 - offsetX + 0, anchorY - cameraY3 - comboTimer - -10, 1, color);
         // Fractions below 10 get a leading zero glyph so two digits always show.
         if (fraction < 10) {
            drawBitmapText(graphics, 0, anchorX - cameraX3 - offsetX + 5, anchorY - cameraY3 - comboTimer - -10 + 1, 3, color);
            drawBitmapText(graphics, fraction, anchorX - cameraX3 - offsetX + 16, anchorY - cameraY3 - comboTimer - -10 + 1, 3, color);
         } else {
            drawBitmapText(graphics, fraction / 10, anchorX - cameraX3 - offsetX + 5, anchorY - cameraY3 - comboTimer - -10 + 1, 3, color);
            drawBitmapText(graphics, fraction % 10, anchorX - cameraX3 - offsetX + 16, anchorY - cameraY3 - comboTimer - -10 + 1, 3, color);
         }
      }
   }

   public static final void drawEntityState(Graphics graphics, int index) {
      graphics.drawImage(spriteSheets[effectAlpha[index]][effectY[index]], drawScreenX[index] - cameraX3, drawScreenY[index] - cameraY3, 20);
      short slot = effectX[index];
      // state 0: not yet decided, 1: still drawing, 2: finished
      if (effectScale[index] == 1) {
         if (npcAlive[slot] == 0) {
            if (drawTiles(screenGraphics, index)) {
               npcAlive[slot] = 1;
            } else {
               npcAlive[slot] = 2;
            }
         } else if (npcAlive[slot] == 1) {
            drawTiles(screenGraphics, index);
         }
      } else if (effectScale[index] == 10) {
         // When cellOwners is 1, this object's state is taken from the linked slot before it is
         // tested.
         if (cellOwners[slot] == 1) {
            objectAnim[slot] = npcAlive[enemyLinkIndex[slot]];
         }

         if (objectAnim[slot] == 0) {
            if (drawTiles(screenGraphics, index)) {
               objectAnim[slot] = 1;
            } else {
               objectAnim[slot] = 2;
            }
         } else if (objectAnim[slot] == 1) {
            drawTiles(screenGraphics, index);
         }
      } else if (effectScale[index] == 8) {
         if (leverState[slot] == 0) {
            if (drawTiles(screenGraphics, index)) {
               leverState[slot] = 1;
            } else {
               leverState[slot] = 2;
            }
         } else if (leverState[slot] == 1) {
            drawTiles(screenGraphics, index);
         }
      } else if (effectScale[index] != 3) {
         drawTiles(screenGraphics, index);
      }
   }

   public static final void drawScene(Graphics pixelBuffer) {
      drawBackground(pixelBuffer);
      drawParticles(screenGraphics);
      drawWorms(screenGraphics);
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
      int screenX = backOffsetX * 25 - cameraX3;
      int screenY = backOffsetY * 15 - cameraY3;
      graphics.drawRegion(backBuffer, splitX, splitY, rightWidth, bottomHeight, 0, screenX, screenY, 20);
      graphics.drawRegion(backBuffer, 0, splitY, splitX, bottomHeight, 0, screenX + rightWidth, screenY, 20);
      graphics.drawRegion(backBuffer, splitX, 0, rightWidth, splitY, 0, screenX, screenY + bottomHeight, 20);
      graphics.drawRegion(backBuffer, 0, 0, splitX, splitY, 0, screenX + rightWidth, screenY + bottomHeight, 20);
   }

   public static final void updateTileWindow() {
      int targetCol;
      if (cameraX3 >= 0) {
         targetCol = cameraX3 / 25;
      } else {
         // Integer division rounds toward zero, so a negative camera position is shifted first to
         // get floor division. For example, cameraX3 = -1 gives (-25)/25 = -1, while -1/25 would
         // give 0.
         targetCol = (cameraX3 - 25 + 1) / 25;
      }

      int targetRow;
      if (cameraY3 >= 0) {
         targetRow = cameraY3 / 15;
      } else {
         targetRow = (cameraY3 - 15 + 1) / 15;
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
      int origin;
      if (backOffsetX < targetCol) {
         while(backOffsetX < targetCol) {
            slot = backOffsetX + backShiftX;
            wrapped = slot % backCols;
            pixel = wrapped * 25;
            origin = 0;
            backGraphics.fillRect(pixel, origin, 25, backHeight);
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
            origin = 0;
            backGraphics.fillRect(pixel, origin, 25, backHeight);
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
            origin = 0;
            backGraphics.fillRect(origin, pixel, backWidth, 15);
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
            origin = 0;
            backGraphics.fillRect(origin, pixel, backWidth, 15);
            if (backOffsetY >= 0) {
               drawTileRegion(backOffsetX, backOffsetY, backCols, 1, backOffsetX, backOffsetY);
            }
         }
      }

   }

   public static final void drawTileRegion(int startCol, int startRow, int cols, int rows, int bufferCol, int bufferRow) {
      for(int col = startCol; col < startCol + cols && col < mapWidth2; ++col) {
         if (col >= 0) {
            int slotX = bufferCol + (col - startCol);
            int wrappedX = slotX % backCols;
            int pixelX = wrappedX * 25;

            for(int row = startRow; row < startRow + rows && row < mapHeight2; ++row) {
               if (row >= 0) {
                  // one bit per block tells whether the block holds any tiles
                  int block = col / tileSize + row / tileSize * mapStride;
                  // The presence bits are packed most significant bit first: block 0 is bit 7 of
                  // byte 0, and block 9 is bit 6 of byte 1.
                  int bitShift = 8 - (block % 8 + 1);
                  int byteIndex = block / 8;
                  int present = collisionBits[byteIndex] >> bitShift & 1;
                  if (present == 1) {
                     byte tile = 0;
                     if (tileData2[block] != null) {
                        tile = tileData2[block][col % tileSize + row % tileSize * tileSize];
                     }

                     // Tile values 0 to 2 are never drawn. Higher values index a sheet seven tiles
                     // wide, so tile 16 is sheet column 2, row 2.
                     if (tile > 2) {
                        int tileCol = tile % 7;
                        int tileRow = tile / 7;
                        int pixelY = bufferRow + (row - startRow);
                        pixelY %= backRows;
                        pixelY *= 15;
                        backGraphics.drawRegion(tileImages[activeSprite], tileCol * 25, tileRow * 15, 25, 15, 0, pixelX, pixelY, 20);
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
         if (effectScale[index] == 8 || effectScale[index] == 10 || effectScale[index] == 13) {
            // Wide-area kinds (8, 10 and 13) widen the overlap test by half the gap to 50x30, plus
            // one. For example, a sprite 30 px wide gets marginX = 11. Kind 12 tests exact bounds
            // with no margin.
            marginX = (50 - drawSpriteId[index]) / 2 + 1;
            if (marginX < 1) {
               marginX = 1;
            }

            marginY = (30 - drawSpriteOffset[index]) / 2 + 1;
            if (marginY < 1) {
               marginY = 1;
            }
         } else if (effectScale[index] == 12) {
            marginX = 0;
            marginY = 0;
         }

         for(int other = 0; other < spriteCount; ++other) {
            boolean behind = false;
            if (other != index) {
               if (effectScale[other] == 8 || effectScale[other] == 10 || effectScale[other] == 13) {
                  marginX = (50 - drawSpriteId[other]) / 2;
                  if (marginX < 1) {
                     marginX = 1;
                  }

                  marginY = (30 - drawSpriteOffset[other]) / 2;
                  if (marginY < 1) {
                     marginY = 1;
                  }
               } else if (effectScale[other] == 12) {
                  marginX = 0;
                  marginY = 0;
               }

               if (drawScreenX[other] + drawSpriteId[other] >= drawScreenX[index] - marginX && drawScreenX[other] <= drawScreenX[index] + drawSpriteId[index] + marginX && drawScreenY[other] + drawSpriteOffset[other] >= drawScreenY[index] - marginY && drawScreenY[other] <= drawScreenY[index] + drawSpriteOffset[index] + marginY) {
                  if (effectSpeedZ[index] > effectSpeedZ[other] + effectKind[other]) {
                     behind = true;
                  } else if ((spriteX[other] + spriteW[other] > spriteX[index] || spriteY[other] >= spriteY[index] + spriteH[index]) && (spriteX[other] >= spriteX[index] + spriteW[index] || spriteY[other] + spriteH[other] > spriteY[index]) || effectSpeedZ[index] + effectKind[index] <= effectSpeedZ[other]) {
                     if (spriteX[index] + spriteW[index] > spriteX[other] && spriteY[index] + spriteH[index] > spriteY[other] && effectSpeedZ[index] + effectKind[index] >= effectSpeedZ[other] + effectKind[other]) {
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

}
