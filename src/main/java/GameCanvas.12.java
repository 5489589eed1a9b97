import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
  public static int screenWidth = 640;

  public static boolean ready;

  public static String statusText;

  public static String titleText;

  /**
   * Five locale codes; localeIndices has five matching slots.
   */
  public static String[] localeCodes = { "fr-FR", "en-GB", "de-DE", "es-ES", "it-IT" };

  /**
   * Indices into localeNames in the order the language list shows them. Only the first localeCount
   * are used.
   */
  public static int[] localeIndices = new int[5];

  public static int localeCount;

  /**
   * Base for System.currentTimeMillis() when scrolling text.
   */
  public static long startTime = 0L;

  /**
   * In milliseconds: 120000 is two minutes.
   */
  public static long timeLimit = 120000L;

  public static boolean demoMode = false;

  public static boolean finished = false;

  public static boolean paused2;

  public static boolean isFinished;

  /**
   * 12-bit fixed point: cameraX5 >> 12 is the closing-credits scroll in whole pixels.
   */
  public static int cameraX5;

  public static boolean useSensor = false;

  /**
   * Per-level tint strength, 0..15, used on the level grid.
   */
  public static int[] tileIds2;

  public static int[] itemColors;

  /**
   * Highest selectable level index; the grid treats 0 through this value as open.
   */
  public static int unlockedCount = 0;

  public static byte musicOn2 = 0;

  public static byte difficulty = 1;

  /**
   * Per-level count compared with each dot index on the level grid.
   */
  public static int[] itemCounts;

  public static int itemIndex;

  public static int deltaX;

  public static int deltaY;

  public static int helpAnimTimer;

  public static String[] labels;

  public static String[] lines;

  public static int bufferCount;

  public static int menuSize;

  /**
   * Index of the first of the three scrolling main-menu entries.
   */
  public static int menuTop;

  public static String[] menuItems;

  /**
   * Opening transition counter; most screens finish fading at 8.
   */
  public static int animFrame3;

  /**
   * Negative while no closing transition runs; counts up from 0 during one.
   */
  public static int closingStep;

  public static int nextState;

  public static int highlightOffset;

  public static int currentOffsetY;

  public static int loadProgress;

  public static Image background;

  public static Image frameImage;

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

  /**
   * Step of the one-shot intro animation on the main menu, advanced by drawing.
   */
  public static int animFrame4;

  /**
   * Frame Counter
   */
  public static int frameCounter = 0;

  /**
   * Images indexed [sheet][frame].
   */
  public static Image[][] spriteSheets;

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

  /**
   * Step counts per [sheet][animation]. animFrames2, offsetX and offsetY add a step index to the
   * same indexing.
   */
  public static short[][] frameCounts2;

  public static short[][][] offsetX;

  public static short[][][] offsetY;

  public static short[][][] animFrames2;

  /**
   * 1-based.
   */
  public static int levelNumber;

  public static int eventState = -1;

  public static int[] pendingEvents;

  public static int eventIndex;

  public static boolean eventRepeat;

  /**
   * Highlight colors, cycled by frameCounter % palette.length.
   */
  public static int[] palette = { 16689590, 16687083, 15638014, 13871614, 11910910, 10604542, 9886462, 4061341,
      8454021, 11403098, 15659548, 16765557, 16760196 };

  public static String[] localeNames;

  public static int selectedIndex;

  public static Graphics screenGraphics;

  public static String versionString;

  /**
   * Multiplied by 1.5 (6144 >> 12) to get the line height in reference pixels.
   */
  public static byte fontLineSpacing;

  public static int imageWidth;

  public static int imageHeight;

  /**
   * ARGB pixels, imageWidth per row; the alpha byte is rewritten during fades.
   */
  public static int[] imagePixels;

  public static byte confirmPending;

  /**
   * 0-based per level: indexed by selectedIndex on the level grid and by levelNumber - 1 on the
   * level intro.
   */
  public static String[] levelDescriptions;

  /**
   * Number of dots per level on the level grid.
   */
  public static short[] defaultScores;

  public static String[] levelNames;

  /**
   * Drawing width used for the 240-wide reference scaling.
   */
  public static int screenWidth2;

  /**
   * Drawing height used for the 320-high reference scaling.
   */
  public static int screenHeight;

  /**
   * Draws the screen chosen by CGame.exitCode. Layout numbers are in a 240x320 reference space,
   * scaled as x * screenWidth2 / 240 and y * screenHeight / 320; at 480x640, x 30 becomes 60.
   * Openings count animFrame3 up, with most fades complete at 8. Closings count closingStep up
   * from 0, and values below 0 mean no closing runs. alpha is the 0..100 weight passed to
   * blendColor.
   */
  public static final void drawScreen(Graphics g) {
    // Exit codes without a case draw nothing.
    switch (CGame.exitCode) {
    case 0:
      drawLoading(g);
      return;
    case 2:
    {
      int totalHeight = 0;
      // These are row offsets per selectedIndex for sliding the selected entry. When ready, the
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
      if (ready) {
        rowOffsets = extendedRows;
      } else {
        rowOffsets = defaultRows;
      }
      if (closingStep >= 0 && closingStep < 4) {
        // While closing, t steps 100, 75, 50, 25 over closingStep 0..3. At t 100 the selected row
        // is shifted so its box top lands at reference y 4. For row offset 1 that is 4 - 219 =
        // -215, then -161 at t 75.
        int t = 100 - 100 * closingStep / 4;
        totalHeight = (4 - (194 + 25 * rowOffsets[selectedIndex])) * t / 100;
      } else if (animFrame3 < 4 && CGame.pendingState != 0 && CGame.pendingState != 19 && CGame.pendingState != 18
          && CGame.pendingState != 13 && CGame.pendingState != 6 && CGame.pendingState != 21
          && CGame.pendingState != 12) {
        // While opening, the shift is the same plus 4, scaled down over animFrame3 0..3. From
        // frame 4 on, totalHeight stays 0.
        int t = 100 - 100 * animFrame3 / 4;
        totalHeight = 4 + (4 - (194 + 25 * rowOffsets[selectedIndex])) * t / 100;
      }
      drawSplash(screenGraphics);
      // Entries show from frame 8 of a slide-in. After states 0, 6, 12, 13, 18, 19 and 21 they
      // show at once instead. This state list is repeated in several conditions of this case, so
      // changing it means editing each copy. bufferCount must be non-negative either way.
      if (CGame.pendingState != 0 && CGame.pendingState != 19 && CGame.pendingState != 18 && CGame.pendingState != 13
          && CGame.pendingState != 6 && CGame.pendingState != 21 && CGame.pendingState != 12 && animFrame3 >= 8
          && bufferCount >= 0 || (CGame.pendingState == 0 || CGame.pendingState == 19 || CGame.pendingState == 18
          || CGame.pendingState == 13 || CGame.pendingState == 12 || CGame.pendingState == 6
          || CGame.pendingState == 21) && bufferCount >= 0) {
        // Plays animation 0 of sheet 13 one step per draw call, so its speed follows the repaint
        // rate. Once done, the static frame and emblem are drawn instead.
        if (animFrame4 < frameCounts2[13][0]) {
          short frame = animFrames2[13][0][animFrame4];
          int left = (screenWidth2 - frameImage.getWidth()) / 2;
          // Anchor 20 is Graphics.TOP | Graphics.LEFT, as in the other drawImage calls here.
          screenGraphics.drawImage(spriteSheets[13][frame], left + 19 + offsetX[13][0][animFrame4],
              totalHeight + 21 + offsetY[13][0][animFrame4], 20);
          animFrame4++;
        } else {
          screenGraphics.drawImage(frameImage, (screenWidth2 - frameImage.getWidth()) / 2 + 21, 20 + totalHeight, 20);
          drawEmblem(screenGraphics, totalHeight);
        }
      }
      // Items wait until bufferCount passes the end of the sheet-13 animation by 5, unless the
      // menu is entered from a state other than 0, 13, 18 and 19.
      if (CGame.pendingState != 0 && CGame.pendingState != 13 && CGame.pendingState != 18 && CGame.pendingState != 19
          || bufferCount > frameCounts2[13][0] + 5) {
        int alpha = 100;
        if (animFrame3 < 8) {
          if (CGame.pendingState != 0 && CGame.pendingState != 18 && CGame.pendingState != 19
              && CGame.pendingState != 13 && CGame.pendingState != 12 && CGame.pendingState != 6
              && CGame.pendingState != 21) {
            // On a slide-in, items stay hidden through frame 4, then fade over frames 5..7 at 25,
            // 50 and 75.
            if (animFrame3 > 4 && animFrame3 < 8) {
              alpha = 100 * (animFrame3 - 4) / 4;
            }
          } else {
            alpha = 100 * animFrame3 / 8;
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
        if (animFrame3 < 8) {
          if (CGame.pendingState != 0 && CGame.pendingState != 18 && CGame.pendingState != 19
              && CGame.pendingState != 13 && CGame.pendingState != 12 && CGame.pendingState != 6
              && CGame.pendingState != 21) {
            if (animFrame3 <= 4) {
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
          screenGraphics.fillRect(0, 196 * screenHeight / 320, screenWidth2, 10);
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
          screenGraphics.fillRect(2, (totalHeight + 194 + 25 * index) * screenHeight / 320 - 2, screenWidth2 - 4,
              23 * screenHeight / 320 + 4);
          screenGraphics.setColor(boxInner);
          screenGraphics.fillRect(4, (totalHeight + 194 + 25 * index) * screenHeight / 320, screenWidth2 - 4 - 4,
              23 * screenHeight / 320);
        } else {
          screenGraphics.setColor(boxInner);
          screenGraphics.fillRect(2, (194 + 25 * index) * screenHeight / 320, screenWidth2 - 4,
              23 * screenHeight / 320);
        }
        int row = 0;
        // There are three scrolling entries from menuTop, so menuItems must hold at least menuTop
        // + 3 entries.
        for (int item = firstItem; item < firstItem + 3; item++) {
          // Only the selected entry carries totalHeight, so it alone slides.
          if (selectedIndex == item || showAllItems) {
            screenGraphics.setColor(selectedIndex == item ? selectedText : notSelectedCol);
            drawMultilineText(screenGraphics, menuItems[item], 30 * screenWidth2 / 240,
                (196 + 25 * row + (selectedIndex == item ? totalHeight : 0)) * screenHeight / 320,
                6144 * screenWidth2 / 240, 6144 * screenHeight / 320, 0 * screenWidth2 / 240,
                0 * screenHeight / 320, 20);
          }
          row++;
        }
        if (closingStep < 0) {
          screenGraphics.setColor(blendColor(boxInner, 16777215, 40));
          // The up marker shows when entries are hidden above. The down marker shows while menuTop
          // < menuSize - 4, that is, while the window ends before the pinned last entry.
          if (menuTop > 0) {
            drawSlantedBar(screenGraphics, 211 * screenWidth2 / 240, 191 * screenHeight / 320, 16,
                25 * screenWidth2 / 240, 13 * screenHeight / 320);
          }
          if (menuTop < menuSize - 1 - 3) {
            drawSlantedBar(screenGraphics, 211 * screenWidth2 / 240, 268 * screenHeight / 320, 32,
                25 * screenWidth2 / 240, 13 * screenHeight / 320);
          }
        }
        if (selectedIndex == menuSize - 1 || showAllItems) {
          screenGraphics.setColor(selectedIndex == menuSize - 1 ? selectedText : notSelectedCol);
          drawMultilineText(screenGraphics, labels[7], 30 * screenWidth2 / 240,
              (296 + (selectedIndex == menuSize - 1 ? totalHeight : 0)) * screenHeight / 320,
              6144 * screenWidth2 / 240, 6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320,
              20);
        }
        drawFooter(screenGraphics);
        drawFrame(screenGraphics);
        return;
      }
      // Before the items may show, only the bottom strip is drawn, on g.
      g.setColor(3947580);
      g.fillRect(0, screenHeight - 9 * screenHeight / 320, screenWidth2, 9 * screenHeight / 320);
      return;
    }
    case 4:
    {
      int totalHeight = 0;
      // The slide is skipped when returning to state 2, and reset to 0 further down when heading
      // to state 17.
      if (closingStep >= 0 && closingStep < 4 && nextState != 2) {
        int t = 100 - 100 * closingStep / 4;
        totalHeight = (4 - (141 + 25 * selectedIndex)) * t / 100;
      } else if (animFrame3 < 4 && CGame.pendingState != 2) {
        int t = 100 - 100 * animFrame3 / 4;
        totalHeight = 4 + (4 - (141 + 25 * selectedIndex)) * t / 100;
      }
      int alpha = 100;
      int fadeBase = 16777215;
      if (animFrame3 < 8) {
        if (CGame.pendingState == 2) {
          // Returning from state 2 fades in over all 8 frames with no slide.
          alpha = 100 * animFrame3 / 8;
        } else if (animFrame3 > 4 && animFrame3 < 8) {
          alpha = 100 * (animFrame3 - 4) / 4;
        }
      } else if (closingStep >= 0) {
        if (nextState == 2) {
          alpha = 100 * closingStep / 8;
        } else if (nextState == 17) {
          totalHeight = 0;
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
      if (animFrame3 < 8) {
        if (CGame.pendingState == 2) {
          boxOuter = blendColor(16777215, palette[frameCounter % palette.length], alpha);
          boxInner = blendColor(16777215, palette[frameCounter % palette.length], alpha);
          notSelectedCol = blendColor(16777215, 8421504, alpha);
          selectedText = blendColor(16777215, 3881787, alpha);
          footerColor = blendColor(16777215, 0, alpha);
          titleOuter = blendColor(8421504, 3881787, alpha);
          titleInner = blendColor(16777215, 8421504, alpha);
          titleColor = blendColor(8421504, 16777215, alpha);
        } else if (animFrame3 <= 4) {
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
      screenGraphics.fillRect(0, 0, screenWidth2, screenHeight);
      screenGraphics.setColor(titleOuter);
      screenGraphics.fillRect(2, 2, screenWidth2 - 8 + 4, 18 * screenHeight / 320 + 4);
      screenGraphics.setColor(titleInner);
      screenGraphics.fillRect(4, 4, screenWidth2 - 8, 18 * screenHeight / 320);
      screenGraphics.setColor(titleColor);
      drawMultilineText(screenGraphics, labels[6], 30 * screenWidth2 / 240, 6 * screenHeight / 320,
          6144 * screenWidth2 / 240, 6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320, 20);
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
        screenGraphics.fillRect(2, (totalHeight + boxY) * screenHeight / 320 - 2, screenWidth2 - 4,
            23 * screenHeight / 320 + 4);
        screenGraphics.setColor(boxInner);
        screenGraphics.fillRect(4, (totalHeight + boxY) * screenHeight / 320, screenWidth2 - 4 - 4,
            23 * screenHeight / 320);
      } else {
        screenGraphics.setColor(boxInner);
        screenGraphics.fillRect(2, boxY * screenHeight / 320, screenWidth2 - 4, 23 * screenHeight / 320);
      }
      int item;
      // With levels unlocked the rows are labels 4, 3, 13 and 2; otherwise they are 11, 13 and 2.
      // item tracks the row index of labels[13] so selectedIndex lines up.
      if (unlockedCount > 0) {
        if (selectedIndex == 0 || showAllItems) {
          screenGraphics.setColor(selectedIndex == 0 ? selectedText : notSelectedCol);
          drawMultilineText(screenGraphics, labels[4], 30 * screenWidth2 / 240, 143 * screenHeight / 320,
              6144 * screenWidth2 / 240, 6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320,
              20);
        }
        if (selectedIndex == 1 || showAllItems) {
          screenGraphics.setColor(selectedIndex == 1 ? selectedText : notSelectedCol);
          drawMultilineText(screenGraphics, labels[3], 30 * screenWidth2 / 240,
              (168 + (selectedIndex == 1 ? totalHeight : 0)) * screenHeight / 320, 6144 * screenWidth2 / 240,
              6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320, 20);
        }
        item = 2;
      } else {
        if (selectedIndex == 0 || showAllItems) {
          screenGraphics.setColor(selectedIndex == 0 ? selectedText : notSelectedCol);
          drawMultilineText(screenGraphics, labels[11], 30 * screenWidth2 / 240, 143 * screenHeight / 320,
              6144 * screenWidth2 / 240, 6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320,
              20);
        }
        item = 1;
      }
      if (selectedIndex == item || showAllItems) {
        screenGraphics.setColor(selectedIndex == item ? selectedText : notSelectedCol);
        drawMultilineText(screenGraphics, labels[13], 30 * screenWidth2 / 240,
            (143 + 25 * item + (selectedIndex == item ? totalHeight : 0)) * screenHeight / 320,
            6144 * screenWidth2 / 240, 6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320,
            20);
      }
      item++;
      if (selectedIndex == item || showAllItems) {
        screenGraphics.setColor(selectedIndex == item ? selectedText : notSelectedCol);
        drawMultilineText(screenGraphics, labels[2], 30 * screenWidth2 / 240, 274 * screenHeight / 320,
            6144 * screenWidth2 / 240, 6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320,
            20);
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
      if (animFrame3 < 8) {
        alpha = 100 * animFrame3 / 8;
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
      if (animFrame3 < 8) {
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
      screenGraphics.fillRect(0, 0, screenWidth2, screenHeight);
      screenGraphics.setColor(titleOuter);
      screenGraphics.fillRect(2, 2, screenWidth2 - 8 + 4, 18 * screenHeight / 320 + 4);
      screenGraphics.setColor(titleInner);
      screenGraphics.fillRect(4, 4, screenWidth2 - 8, 18 * screenHeight / 320);
      screenGraphics.setColor(titleColor);
      drawMultilineText(screenGraphics, labels[3], 30 * screenWidth2 / 240, 6 * screenHeight / 320,
          6144 * screenWidth2 / 240, 6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320, 20);
      screenGraphics.setColor(palette[frameCounter % palette.length]);
      // Clips to the grid band, reference rows 50 to 182, so scrolled cells stay off the title and
      // the panel below.
      screenGraphics.setClip(0, 50 * screenHeight / 320, screenWidth2, 132 * screenHeight / 320);
      for (int level = 0; level < levelNames.length; level++) {
        // The level grid has five columns on a 31-pixel reference pitch from (47, 58), scrolled up
        // by currentOffsetY. Index 6 sits at column 1, row 1: x 78, y 89 minus the offset.
        int cellX = 47 + level % 5 * 31;
        int cellY = -currentOffsetY + 58 + level / 5 * 31;
        screenGraphics.setColor(cellShadow);
        screenGraphics.fillRect(cellX * screenWidth2 / 240 + 2, cellY * screenHeight / 320 + 2,
            21 * screenWidth2 / 240, 21 * screenHeight / 320);
        boolean locked = false;
        // The last three levels stay locked while totalPointValues() is below totalTimings(),
        // whatever unlockedCount says.
        if (level >= levelNames.length - 3 && totalPointValues() < totalTimings()) {
          locked = true;
        }
        // unlockedCount is inclusive: level indices 0 through unlockedCount are drawn as
        // selectable.
        if (level <= unlockedCount && !locked) {
          if (level == selectedIndex) {
            screenGraphics.setColor(selectedCell);
            screenGraphics.fillRect(cellX * screenWidth2 / 240, cellY * screenHeight / 320, 21 * screenWidth2 / 240,
                21 * screenHeight / 320);
          } else {
            screenGraphics.setColor(cellBorder);
            screenGraphics.fillRect(cellX * screenWidth2 / 240, cellY * screenHeight / 320, 21 * screenWidth2 / 240,
                21 * screenHeight / 320);
            // tileIds2 tints the cell in 15 steps. A value of 6 gives blendColor weight 100 * 6 /
            // 15 = 40. The tint is dropped while closing.
            if (tileIds2[level] > 0 && closingStep < 0) {
              screenGraphics.setColor(blendColor(fadeBase, itemColors[level], 100 * tileIds2[level] / 15));
            } else {
              screenGraphics.setColor(cellFill);
            }
            screenGraphics.fillRect(cellX * screenWidth2 / 240 + 1, cellY * screenHeight / 320 + 1,
                21 * screenWidth2 / 240 - 2, 21 * screenHeight / 320 - 2);
          }
          g.setColor(numberColor);
        } else {
          screenGraphics.setColor(lockedFill);
          screenGraphics.fillRect(cellX * screenWidth2 / 240 + 2 + 2, cellY * screenHeight / 320 + 2 + 2,
              21 * screenWidth2 / 240 - 4, 21 * screenHeight / 320 - 4);
          g.setColor(lockedNumberColor);
        }
        drawMultilineText(screenGraphics, String.valueOf(level + 1), (cellX + 10) * screenWidth2 / 240 + 2,
            (cellY + 10 - 1) * screenHeight / 320 + 2, 3276 * screenWidth2 / 240, 4096 * screenHeight / 320,
            1 * screenWidth2 / 240, 0 * screenHeight / 320, 3);
      }
      // Restores the full clip before drawing below the grid.
      screenGraphics.setClip(0, 0, screenWidth2, screenHeight);
      // Index levelNames.length is the return row, one past the last level.
      if (selectedIndex == levelNames.length + 1 - 1) {
        screenGraphics.setColor(selectedCell);
        screenGraphics.fillRect(2, 272 * screenHeight / 320, screenWidth2 - 4, 23 * screenHeight / 320);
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
        screenGraphics.fillRect(2 * screenWidth2 / 240, 204 * screenHeight / 320, 236 * screenWidth2 / 240,
            32 * screenHeight / 320);
        screenGraphics.setColor(bodyColor);
        screenGraphics.fillRect(2 * screenWidth2 / 240, 236 * screenHeight / 320, 236 * screenWidth2 / 240,
            30 * screenHeight / 320);
        screenGraphics.setColor(textColor);
        if ((9 + measureText(levelDescriptions[selectedIndex], 6144 * screenWidth2 / 240, 0 * screenHeight / 320))
            * screenWidth2 / 240 >= 185 * screenWidth2 / 240) {
          // split the description at the last space that still fits on the first line
          int space = 0;
          // The whole description was measured as too wide, so the loop stops at the latest when
          // space reaches the appended trailing space.
          String temp = levelDescriptions[selectedIndex] + " ";
          int lastSpace;
          do {
            lastSpace = space;
            space = temp.indexOf(" ", space + 1);
          } while ((9 + measureText(temp.substring(0, space), 6144 * screenWidth2 / 240, 0 * screenWidth2 / 240))
              * screenWidth2 / 240 < 185 * screenWidth2 / 240);
          // lastSpace is the last break whose prefix still fits. The second line resumes just
          // after that space.
          drawMultilineText(screenGraphics, levelDescriptions[selectedIndex].substring(0, lastSpace),
              9 * screenWidth2 / 240, 217 * screenHeight / 320, 6144 * screenWidth2 / 240, 6144 * screenHeight / 320,
              0 * screenWidth2 / 240, 0 * screenHeight / 320, 68);
          drawMultilineText(screenGraphics,
              levelDescriptions[selectedIndex].substring(lastSpace + 1, levelDescriptions[selectedIndex].length()),
              9 * screenWidth2 / 240, (((fontLineSpacing + 1) * 6144 >> 12) + 204 + 13) * screenHeight / 320,
              6144 * screenWidth2 / 240, 6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320,
              68);
        } else {
          drawMultilineText(screenGraphics, levelDescriptions[selectedIndex], 9 * screenWidth2 / 240,
              217 * screenHeight / 320, 6144 * screenWidth2 / 240, 6144 * screenHeight / 320,
              0 * screenWidth2 / 240, 0 * screenHeight / 320, 68);
        }
        screenGraphics.setColor(0);
        // slide runs 0..100 as highlightOffset goes 0..5 and is capped there. The slot therefore
        // moves from reference x -50 to 185.
        int slotX = slide * 235 / 100 - 50;
        drawSlot(screenGraphics, slotX * screenWidth2 / 240, 204 * screenHeight / 320, infoAlpha, fadeBase,
            selectedIndex);
        for (int dot = 0; dot < defaultScores[selectedIndex]; dot++) {
          // Dots fill ten per row from the right. Dot 0 is column 9 and dot 10 starts row 1; rows
          // are 11 reference pixels apart.
          int column = 9 - dot % 10;
          int dotRow = dot / 10;
          // A dot appears only once the sliding slot has passed it. Dot 0, at x 137, needs slotX
          // of at least 143.
          if (slotX >= 47 + column * 10 + 6) {
            // Dots below this level's itemCounts value use the cycling palette; the rest use a
            // flat color. defaultScores sets how many dots exist.
            if (itemCounts[selectedIndex] > dot) {
              screenGraphics.setColor(blendColor(fadeBase, palette[(frameCounter - dot) % palette.length], infoAlpha));
            } else {
              screenGraphics.setColor(blendColor(fadeBase, 8224125, infoAlpha));
            }
            screenGraphics.fillRect((47 + column * 10) * screenWidth2 / 240, (242 + dotRow * 11) * screenHeight / 320,
                6 * screenWidth2 / 240, 6 * screenHeight / 320);
          }
        }
      }
      screenGraphics.setColor(selectedIndex == levelNames.length ? selectedText : notSelectedCol);
      drawMultilineText(screenGraphics, labels[2], 30 * screenWidth2 / 240, 274 * screenHeight / 320,
          6144 * screenWidth2 / 240, 6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320, 20);
      screenGraphics.setColor(selectedText);
      drawSlantedBar(screenGraphics, screenWidth2 - 15 * screenWidth2 / 240, 50 * screenHeight / 320, 16,
          10 * screenWidth2 / 240, 10 * screenHeight / 320);
      drawSlantedBar(screenGraphics, screenWidth2 - 15 * screenWidth2 / 240, 182 * screenHeight / 320, 32,
          10 * screenWidth2 / 240, 10 * screenHeight / 320);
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
      drawResultPanel(screenGraphics);
      return;
    case 7:
    {
      int alpha = 100;
      if (animFrame3 < 8) {
        alpha = 100 * animFrame3 / 8;
      } else if (closingStep >= 0) {
        alpha = 100 * closingStep / 8;
      }
      int titleOuter = 3881787;
      int titleInner = 8224125;
      int titleColor = 16777215;
      int notSelectedCol = blendColor(16777215, 8421504, alpha);
      int footerColor = blendColor(16777215, 0, alpha);
      int selectedText;
      if (animFrame3 < 8) {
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
      screenGraphics.fillRect(0, 0, screenWidth2, screenHeight);
      screenGraphics.setColor(titleOuter);
      screenGraphics.fillRect(2, 2, screenWidth2 - 8 + 4, 18 * screenHeight / 320 + 4);
      screenGraphics.setColor(titleInner);
      screenGraphics.fillRect(4, 4, screenWidth2 - 8, 18 * screenHeight / 320);
      screenGraphics.setColor(titleColor);
      drawMultilineText(screenGraphics, labels[5], 30 * screenWidth2 / 240, 6 * screenHeight / 320,
          6144 * screenWidth2 / 240, 6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320, 20);
      screenGraphics.setColor(notSelectedCol);
      // Strings and colors are matched by index, so both arrays must stay the same length. Scroll
      // position comes from milliseconds since startTime.
      drawScrollingLines(screenGraphics, 0, 40 * screenHeight / 320, screenWidth2,
          272 * screenHeight / 320 - 40 * screenHeight / 320,
          new String[] { "Code / Prod.", "Alex Morgan", "Graphics", "Game design", "Chris Bell", "Sound design",
              "Dana Reed", "Jordan Hale", "Publisher", "Example Publishing",
              "version:" + versionString + (demoMode ? " demo" : ""), "Contact", "contact@studio.example" },
          new int[] { notSelectedCol, selectedText, notSelectedCol, notSelectedCol, selectedText, notSelectedCol,
              selectedText, selectedText, notSelectedCol, selectedText, notSelectedCol, notSelectedCol,
              selectedText },
          16 * screenHeight / 320, System.currentTimeMillis() - startTime);
      screenGraphics.setColor(selectedText);
      drawMultilineText(screenGraphics, labels[2], 30 * screenWidth2 / 240, 274 * screenHeight / 320,
          6144 * screenWidth2 / 240, 6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320, 20);
      screenGraphics.setColor(footerColor);
      drawFooter(screenGraphics);
      drawFrame(screenGraphics);
      return;
    }
    case 8:
    {
      int totalHeight = 0;
      if (nextState != 23 && closingStep >= 0 && closingStep < 4 && nextState != 2) {
        int t = 100 - 100 * closingStep / 4;
        totalHeight = (4 - (143 + 25 * selectedIndex)) * t / 100;
      } else if (animFrame3 < 4 && CGame.pendingState != 2 && CGame.pendingState != 23) {
        int t = 100 - 100 * animFrame3 / 4;
        totalHeight = 4 + (4 - (141 + 25 * selectedIndex)) * t / 100;
      }
      int alpha = 100;
      if (animFrame3 < 8) {
        if (CGame.pendingState != 2 && CGame.pendingState != 23) {
          if (animFrame3 > 4 && animFrame3 < 8) {
            alpha = 100 * (animFrame3 - 4) / 4;
          }
        } else {
          alpha = 100 * animFrame3 / 8;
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
      if (animFrame3 < 8) {
        if (CGame.pendingState == 2) {
          boxOuter = blendColor(16777215, palette[frameCounter % palette.length], alpha);
          boxInner = blendColor(16777215, palette[frameCounter % palette.length], alpha);
          notSelectedCol = blendColor(16777215, 8421504, alpha);
          selectedText = blendColor(16777215, 3881787, alpha);
          footerColor = blendColor(16777215, 0, alpha);
          titleOuter = blendColor(8421504, 3881787, alpha);
          titleInner = blendColor(16777215, 8421504, alpha);
          titleColor = blendColor(8421504, 16777215, alpha);
        } else if (CGame.pendingState == 23) {
          boxOuter = blendColor(16777215, palette[frameCounter % palette.length], alpha);
          boxInner = blendColor(16777215, palette[frameCounter % palette.length], alpha);
          notSelectedCol = blendColor(16777215, 8421504, alpha);
          selectedText = blendColor(16777215, 3881787, alpha);
          footerColor = blendColor(16777215, 0, alpha);
          titleOuter = blendColor(16777215, 3881787, alpha);
          titleInner = blendColor(16777215, 8421504, alpha);
          titleColor = blendColor(16777215, 16777215, alpha);
        } else if (animFrame3 <= 4) {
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
      screenGraphics.fillRect(0, 0, screenWidth2, screenHeight);
      screenGraphics.setColor(titleOuter);
      screenGraphics.fillRect(2, 2, screenWidth2 - 8 + 4, 18 * screenHeight / 320 + 4);
      screenGraphics.setColor(titleInner);
      screenGraphics.fillRect(4, 4, screenWidth2 - 8, 18 * screenHeight / 320);
      screenGraphics.setColor(titleColor);
      drawMultilineText(screenGraphics, labels[12], 30 * screenWidth2 / 240, 6 * screenHeight / 320,
          6144 * screenWidth2 / 240, 6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320, 20);
      screenGraphics.setColor(palette[frameCounter % palette.length]);
      // There are six possible rows. Flags remove the confirm and difficulty rows and shift later
      // rows up. A removed row is set to -1, which never equals a non-negative selectedIndex. With
      // neither flag set the rows are confirm 0, music 1, difficulty 2, language 3 and return 4,
      // five in all.
      int itemCount = 6;
      int confirmRow = 0;
      int musicRow = 1;
      int difficultyRow = 2;
      int languageRow = 3;
      int returnRow = 5;
      if (GameConfig.musicEnabled) {
        itemCount--;
        confirmRow = -1;
        musicRow--;
        difficultyRow--;
        languageRow--;
        returnRow--;
      }
      if (GameConfig.flushCache) {
        itemCount--;
        difficultyRow = -1;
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
        screenGraphics.fillRect(2, -2 + (totalHeight + boxY) * screenHeight / 320, screenWidth2 - 4,
            23 * screenHeight / 320 + 4);
        screenGraphics.setColor(boxInner);
        screenGraphics.fillRect(4, (totalHeight + boxY) * screenHeight / 320, screenWidth2 - 4 - 4,
            23 * screenHeight / 320);
      } else {
        screenGraphics.setColor(boxInner);
        screenGraphics.fillRect(2, boxY * screenHeight / 320, screenWidth2 - 4, 23 * screenHeight / 320);
      }
      // Value arrows show only on toggle rows, after the opening and with closingStep at -1.
      // frameCounter / 2 % 3 moves them 0..2 reference pixels outward every two frames.
      if (animFrame3 >= 8 && closingStep == -1 && (selectedIndex == musicRow || selectedIndex == difficultyRow
          || selectedIndex == languageRow || selectedIndex == confirmRow)) {
        drawArrow(screenGraphics, (150 - frameCounter / 2 % 3) * screenWidth2 / 240,
            (141 + 25 * selectedIndex + 11) * screenHeight / 320 - 10, 4);
        drawArrow(screenGraphics, (216 + frameCounter / 2 % 3) * screenWidth2 / 240,
            (141 + 25 * selectedIndex + 11) * screenHeight / 320 - 10, 8);
      }
      // The confirm row exists only while musicEnabled is false, matching confirmRow -1 above.
      if (!GameConfig.musicEnabled && (selectedIndex == confirmRow || showAllItems)) {
        screenGraphics.setColor(selectedIndex == confirmRow ? selectedText : notSelectedCol);
        drawMultilineText(screenGraphics, labels[53], 30 * screenWidth2 / 240,
            (143 + 25 * confirmRow) * screenHeight / 320, 6144 * screenWidth2 / 240, 6144 * screenHeight / 320,
            0 * screenWidth2 / 240, 0 * screenHeight / 320, 20);
        drawMultilineText(screenGraphics, confirmPending == 1 ? labels[16] : labels[17], 170 * screenWidth2 / 240,
            (143 + 25 * confirmRow) * screenHeight / 320, 6144 * screenWidth2 / 240, 6144 * screenHeight / 320,
            0 * screenWidth2 / 240, 0 * screenHeight / 320, 20);
      }
      if (selectedIndex == musicRow || showAllItems) {
        screenGraphics.setColor(selectedIndex == musicRow ? selectedText : notSelectedCol);
        drawMultilineText(screenGraphics, labels[10], 30 * screenWidth2 / 240,
            (143 + 25 * musicRow) * screenHeight / 320, 6144 * screenWidth2 / 240, 6144 * screenHeight / 320,
            0 * screenWidth2 / 240, 0 * screenHeight / 320, 20);
        drawMultilineText(screenGraphics, musicOn2 == 1 ? labels[16] : labels[17], 170 * screenWidth2 / 240,
            (143 + 25 * musicRow) * screenHeight / 320, 6144 * screenWidth2 / 240, 6144 * screenHeight / 320,
            0 * screenWidth2 / 240, 0 * screenHeight / 320, 20);
      }
      if (!GameConfig.flushCache && (selectedIndex == difficultyRow || showAllItems)) {
        screenGraphics.setColor(selectedIndex == difficultyRow ? selectedText : notSelectedCol);
        drawMultilineText(screenGraphics, labels[15], 30 * screenWidth2 / 240,
            (143 + 25 * difficultyRow) * screenHeight / 320, 6144 * screenWidth2 / 240, 6144 * screenHeight / 320,
            0 * screenWidth2 / 240, 0 * screenWidth2 / 240, 20);
        drawMultilineText(screenGraphics, difficulty == 1 ? labels[16] : labels[17], 170 * screenWidth2 / 240,
            (143 + 25 * difficultyRow) * screenHeight / 320, 6144 * screenWidth2 / 240, 6144 * screenHeight / 320,
            0 * screenWidth2 / 240, 0 * screenHeight / 320, 20);
      }
      if (selectedIndex == languageRow || showAllItems) {
        screenGraphics.setColor(selectedIndex == languageRow ? selectedText : notSelectedCol);
        drawMultilineText(screenGraphics, labels[9], 30 * screenWidth2 / 240,
            (143 + 25 * languageRow) * screenHeight / 320, 6144 * screenWidth2 / 240, 6144 * screenHeight / 320,
            0 * screenWidth2 / 240, 0 * screenHeight / 320, 20);
        drawMultilineText(screenGraphics, labels[0], 170 * screenWidth2 / 240,
            (143 + 25 * languageRow) * screenHeight / 320, 6144 * screenWidth2 / 240, 6144 * screenHeight / 320,
            0 * screenWidth2 / 240, 0 * screenHeight / 320, 20);
      }
      if (selectedIndex == returnRow || showAllItems) {
        screenGraphics.setColor(selectedIndex == returnRow ? selectedText : notSelectedCol);
        drawMultilineText(screenGraphics, labels[2], 30 * screenWidth2 / 240, 274 * screenHeight / 320,
            6144 * screenWidth2 / 240, 6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320,
            20);
      }
      if (showAllItems) {
        screenGraphics.setColor(footerColor);
      }
      drawFooter(screenGraphics);
      drawFrame(screenGraphics);
      return;
    }
    case 9:
      drawQuitPanel(screenGraphics);
      return;
    case 10:
    {
      int alpha = 100;
      if (animFrame3 < 8) {
        alpha = 100 * animFrame3 / 8;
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
      if (animFrame3 < 8) {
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
      screenGraphics.fillRect(0, 0, screenWidth2, screenHeight);
      screenGraphics.setColor(titleOuter);
      screenGraphics.fillRect(2, 2, screenWidth2 - 8 + 4, 18 * screenHeight / 320 + 4);
      screenGraphics.setColor(titleInner);
      screenGraphics.fillRect(4, 4, screenWidth2 - 8, 18 * screenHeight / 320);
      screenGraphics.setColor(titleColor);
      drawMultilineText(screenGraphics, labels[8], 30 * screenWidth2 / 240, 6 * screenHeight / 320,
          6144 * screenWidth2 / 240, 6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320, 20);
      screenGraphics.setColor(textColor);
      // Help has four pages chosen by selectedIndex 0..3. Any other value draws only the title,
      // the return label and the footer.
      if (selectedIndex == 0) {
        int animation = 0;
        int frame = 0;
        // time is already reduced to 0..239, so the later time % 240 tests see the same value.
        int time = helpAnimTimer % 240;
        int highlightKey = 0;
        screenGraphics.setColor(panelOuter);
        screenGraphics.fillRect(2 * screenWidth2 / 240, 24 * screenHeight / 320, 236 * screenWidth2 / 240,
            55 * screenHeight / 320);
        screenGraphics.setColor(panelInner);
        screenGraphics.fillRect(4 * screenWidth2 / 240, 26 * screenHeight / 320, 232 * screenWidth2 / 240,
            51 * screenHeight / 320);
        screenGraphics.setColor(16777215);
        boolean showPad = GameConfig.hasDirectionPad;
        boolean showKeypad = GameConfig.hasKeypad;
        boolean showSensor = useSensor;
        boolean showExtra = confirmPending == 1 && !GameConfig.musicEnabled;
        // The extra hint replaces the device hints instead of being added to them.
        if (showExtra) {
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
        if (showExtra) {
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
        if (showExtra) {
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
        drawMultilineText(screenGraphics, labels[hints[hintIndex * 2]], 10 * screenWidth2 / 240,
            29 * screenHeight / 320, 5324 * screenWidth2 / 240, 6144 * screenHeight / 320, 0 * screenWidth2 / 240,
            0 * screenHeight / 320, 20);
        screenGraphics.drawImage(arrowLeftImage, 75 * screenWidth2 / 240, 92 * screenHeight / 320, 20);
        screenGraphics.drawImage(arrowRightImage, 139 * screenWidth2 / 240, 138 * screenHeight / 320, 20);
        screenGraphics.drawImage(arrowUpImage, 139 * screenWidth2 / 240, 92 * screenHeight / 320, 20);
        screenGraphics.drawImage(arrowDownImage, 75 * screenWidth2 / 240, 138 * screenHeight / 320, 20);
        if (showPad) {
          screenGraphics.drawImage(checkImage, 96 * screenWidth2 / 240, 154 * screenHeight / 320, 20);
        }
        // The 240-tick cycle is eight 30-tick phases. Each pair plays one animation forward for 25
        // ticks and holds frame 25, then plays it backward and holds frame 0. The hold at 25 needs
        // animations 1 to 4 of sheet 0 to have at least 26 steps.
        if (time % 240 >= 0 && time % 240 < 30) {
          animation = 1;
          if (time % 240 < 25) {
            frame = time % frameCounts2[0][1];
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
            frame = (55 - time) % frameCounts2[0][1];
          } else {
            frame = 0;
          }
        } else if (time % 240 >= 60 && time % 240 < 90) {
          animation = 4;
          if (time % 240 < 85) {
            frame = (time - 60) % frameCounts2[0][4];
          } else {
            frame = 25;
          }
          highlightKey = 6;
        } else if (time % 240 >= 90 && time % 240 < 120) {
          animation = 4;
          if (time % 240 < 115) {
            frame = (115 - time) % frameCounts2[0][4];
          } else {
            frame = 0;
          }
        } else if (time % 240 >= 120 && time % 240 < 150) {
          animation = 2;
          if (time % 240 < 145) {
            frame = (time - 120) % frameCounts2[0][2];
          } else {
            frame = 25;
          }
          highlightKey = 4;
        } else if (time % 240 >= 150 && time % 240 < 180) {
          animation = 2;
          if (time % 240 < 175) {
            frame = (175 - time) % frameCounts2[0][2];
          } else {
            frame = 0;
          }
        } else if (time % 240 >= 180 && time % 240 < 210) {
          animation = 3;
          if (time % 240 < 205) {
            frame = (time - 180) % frameCounts2[0][3];
          } else {
            frame = 25;
          }
          highlightKey = 1;
        } else if (time % 240 >= 210 && time % 240 < 240) {
          animation = 3;
          if (time % 240 < 235) {
            frame = (235 - time) % frameCounts2[0][3];
          } else {
            frame = 0;
          }
        }
        // The pad overlay matches the key of the current forward phase; backward halves highlight
        // nothing.
        if (showPad) {
          if (highlightKey == 3) {
            screenGraphics.drawImage(dirUpImage, 96 * screenWidth2 / 240 + 7, 154 * screenHeight / 320, 20);
          } else if (highlightKey == 4) {
            screenGraphics.drawImage(dirDownImage, 96 * screenWidth2 / 240 + 7, 154 * screenHeight / 320 + 21, 20);
          } else if (highlightKey == 1) {
            screenGraphics.drawImage(arrowImage, 96 * screenWidth2 / 240, 154 * screenHeight / 320 + 5, 20);
          } else if (highlightKey == 6) {
            screenGraphics.drawImage(dirRightImage, 96 * screenWidth2 / 240 + 20, 154 * screenHeight / 320 + 5, 20);
          }
        }
        // animFrames2, offsetX and offsetY are indexed [sheet][animation][step]. One step picks
        // both the shape frame and its offset.
        short shapeFrame = animFrames2[0][animation][frame];
        // Offsets are added in the 240x320 reference space before scaling, so they grow with the
        // screen.
        int originX = (91 + offsetX[0][animation][frame]) * screenWidth2 / 240;
        int originY = (88 + offsetY[0][animation][frame]) * screenHeight / 320;
        // 983040 is 240 << 12. Dividing a span coordinate shifted left by 12 by this value scales
        // it from the 240-wide reference to the screen. At width 480, scaleX is 2048, so a span x
        // of 10 lands 20 pixels right of originX.
        int scaleX = 983040 / screenWidth2;
        // 1310720 is 320 << 12, the vertical counterpart. At height 640, scaleY is 2048, so span
        // row 7 lands 14 pixels below originY.
        int scaleY = 1310720 / screenHeight;
        for (int shape = 0; shape < shapeCounts[0][shapeFrame]; shape++) {
          // The event fields are filled in before every dispatch, once per shape of the frame.
          pendingEvents[0] = 22;
          eventRepeat = false;
          eventState = 3;
          eventIndex = 0;
          dispatchPendingEvent();
          // shapeColors holds an index into shapePalette, not a color.
          screenGraphics.setColor(blendColor(16777215, shapePalette[shapeColors[0][shapeFrame][shape]], alpha));
          for (int span = 0; span < spanCounts[0][shapeFrame][shape]; span++) {
            g.drawLine((spanStartX[0][shapeFrame][shape][span] << 12) / scaleX + originX,
                (spanY[0][shapeFrame][shape][span] << 12) / scaleY + originY,
                (spanEndX[0][shapeFrame][shape][span] << 12) / scaleX + originX,
                (spanY[0][shapeFrame][shape][span] << 12) / scaleY + originY);
            g.drawLine((spanStartX[0][shapeFrame][shape][span] << 12) / scaleX + originX,
                (spanY[0][shapeFrame][shape][span] << 12) / scaleY + originY + 1,
                (spanEndX[0][shapeFrame][shape][span] << 12) / scaleX + originX,
                (spanY[0][shapeFrame][shape][span] << 12) / scaleY + originY + 1);
            // Each span is drawn two rows tall so that rows scaled up about twofold leave no gaps.
            // Above 480 pixels of height a third row is added for the larger scale.
            if (480 < screenHeight) {
              g.drawLine((spanStartX[0][shapeFrame][shape][span] << 12) / scaleX + originX,
                  (spanY[0][shapeFrame][shape][span] << 12) / scaleY + originY + 2,
                  (spanEndX[0][shapeFrame][shape][span] << 12) / scaleX + originX,
                  (spanY[0][shapeFrame][shape][span] << 12) / scaleY + originY + 2);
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
                screenGraphics.drawImage(buttonImageSelected, (55 + keyX) * screenWidth2 / 240,
                    (195 + keyY) * screenHeight / 320, 20);
                screenGraphics.setColor(blendColor(16777215, 16777215, alpha));
              } else {
                screenGraphics.drawImage(buttonImage, (55 + keyX) * screenWidth2 / 240,
                    (195 + keyY) * screenHeight / 320, 20);
                screenGraphics.setColor(blendColor(16777215, 3881787, alpha));
              }
              drawMultilineText(screenGraphics, String.valueOf(key + 1),
                  (55 + keyX) * screenWidth2 / 240 + buttonImage.getWidth() / 2,
                  (195 + keyY) * screenHeight / 320 + buttonImage.getHeight() / 2 - 2, 5324, 6144, 0, 0, 3);
            }
          }
        }
        screenGraphics.setColor(textColor);
        drawMultilineText(screenGraphics, ">1/4", 214 * screenWidth2 / 240, 274 * screenHeight / 320,
            6144 * screenWidth2 / 240, 6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320,
            24);
      } else if (selectedIndex == 1) {
        screenGraphics.setColor(panelOuter);
        screenGraphics.fillRect(2 * screenWidth2 / 240, 24 * screenHeight / 320, 236 * screenWidth2 / 240,
            74 * screenHeight / 320);
        screenGraphics.setColor(panelInner);
        screenGraphics.fillRect(4 * screenWidth2 / 240, 26 * screenHeight / 320, 232 * screenWidth2 / 240,
            70 * screenHeight / 320);
        screenGraphics.setColor(16777215);
        drawMultilineText(screenGraphics, labels[39], 8 * screenWidth2 / 240, 30 * screenHeight / 320,
            5324 * screenWidth2 / 240, 6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320,
            20);
        screenGraphics.setColor(textColor);
        drawMultilineText(screenGraphics, labels[26] + ":", 8 * screenWidth2 / 240, 120 * screenHeight / 320,
            5324 * screenWidth2 / 240, 6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320,
            68);
        screenGraphics.setColor(12566207);
        screenGraphics.fillRect(1 * screenWidth2 / 240, 134 * screenHeight / 320, 238 * screenWidth2 / 240,
            1 * screenHeight / 320);
        screenGraphics.setColor(14540253);
        screenGraphics.fillRect(1 * screenWidth2 / 240, 135 * screenHeight / 320, 238 * screenWidth2 / 240,
            20 * screenHeight / 320);
        screenGraphics.setColor(textColor);
        drawMultilineText(screenGraphics, "d", 9 * screenWidth2 / 240, 152 * screenHeight / 320,
            8192 * screenWidth2 / 240, 8192 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320,
            68);
        screenGraphics.setColor(textColor);
        drawMultilineText(screenGraphics, "-", 31 * screenWidth2 / 240, 151 * screenHeight / 320,
            5324 * screenWidth2 / 240, 6144 * screenHeight / 320, 3 * screenWidth2 / 240, 0 * screenHeight / 320,
            68);
        screenGraphics.setColor(textColor);
        drawMultilineText(screenGraphics, labels[40], 47 * screenWidth2 / 240, 151 * screenHeight / 320,
            5324 * screenWidth2 / 240, 6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320,
            68);
        screenGraphics.setColor(12764099);
        screenGraphics.fillRect(1 * screenWidth2 / 240, 155 * screenHeight / 320, 238 * screenWidth2 / 240,
            1 * screenHeight / 320);
        screenGraphics.setColor(15198183);
        screenGraphics.fillRect(1 * screenWidth2 / 240, 156 * screenHeight / 320, 238 * screenWidth2 / 240,
            20 * screenHeight / 320);
        screenGraphics.setColor(textColor);
        drawMultilineText(screenGraphics, "c", 9 * screenWidth2 / 240, 173 * screenHeight / 320,
            8192 * screenWidth2 / 240, 8192 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320,
            68);
        screenGraphics.setColor(textColor);
        drawMultilineText(screenGraphics, "-", 31 * screenWidth2 / 240, 172 * screenHeight / 320,
            5324 * screenWidth2 / 240, 6144 * screenHeight / 320, 3 * screenWidth2 / 240, 0 * screenHeight / 320,
            68);
        screenGraphics.setColor(textColor);
        drawMultilineText(screenGraphics, labels[41], 47 * screenWidth2 / 240, 172 * screenHeight / 320,
            5324 * screenWidth2 / 240, 6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320,
            68);
        screenGraphics.setColor(13092808);
        screenGraphics.fillRect(1 * screenWidth2 / 240, 176 * screenHeight / 320, 238 * screenWidth2 / 240,
            1 * screenHeight / 320);
        screenGraphics.setColor(15856113);
        screenGraphics.fillRect(1 * screenWidth2 / 240, 177 * screenHeight / 320, 238 * screenWidth2 / 240,
            20 * screenHeight / 320);
        screenGraphics.setColor(textColor);
        drawMultilineText(screenGraphics, "b", 9 * screenWidth2 / 240, 194 * screenHeight / 320,
            8192 * screenWidth2 / 240, 8192 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320,
            68);
        screenGraphics.setColor(textColor);
        drawMultilineText(screenGraphics, "-", 31 * screenWidth2 / 240, 193 * screenHeight / 320,
            5324 * screenWidth2 / 240, 6144 * screenHeight / 320, 3 * screenWidth2 / 240, 0 * screenHeight / 320,
            68);
        screenGraphics.setColor(textColor);
        drawMultilineText(screenGraphics, labels[42], 47 * screenWidth2 / 240, 193 * screenHeight / 320,
            5324 * screenWidth2 / 240, 6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320,
            68);
        screenGraphics.setColor(13487566);
        screenGraphics.fillRect(1 * screenWidth2 / 240, 197 * screenHeight / 320, 238 * screenWidth2 / 240,
            1 * screenHeight / 320);
        screenGraphics.setColor(16053492);
        screenGraphics.fillRect(1 * screenWidth2 / 240, 198 * screenHeight / 320, 238 * screenWidth2 / 240,
            20 * screenHeight / 320);
        screenGraphics.setColor(textColor);
        drawMultilineText(screenGraphics, "a", 9 * screenWidth2 / 240, 215 * screenHeight / 320,
            8192 * screenWidth2 / 240, 8192 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320,
            68);
        screenGraphics.setColor(textColor);
        drawMultilineText(screenGraphics, "-", 31 * screenWidth2 / 240, 214 * screenHeight / 320,
            5324 * screenWidth2 / 240, 6144 * screenHeight / 320, 3 * screenWidth2 / 240, 0 * screenHeight / 320,
            68);
        screenGraphics.setColor(textColor);
        drawMultilineText(screenGraphics, labels[43], 47 * screenWidth2 / 240, 214 * screenHeight / 320,
            5324 * screenWidth2 / 240, 6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320,
            68);
        screenGraphics.setColor(13882323);
        screenGraphics.fillRect(1 * screenWidth2 / 240, 218 * screenHeight / 320, 238 * screenWidth2 / 240,
            1 * screenHeight / 320);
        screenGraphics.setColor(16316664);
        screenGraphics.fillRect(1 * screenWidth2 / 240, 219 * screenHeight / 320, 238 * screenWidth2 / 240,
            20 * screenHeight / 320);
        screenGraphics.setColor(palette[frameCounter % palette.length]);
        drawMultilineText(screenGraphics, "s", 9 * screenWidth2 / 240, 236 * screenHeight / 320,
            8192 * screenWidth2 / 240, 8192 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320,
            68);
        screenGraphics.setColor(textColor);
        drawMultilineText(screenGraphics, "-", 31 * screenWidth2 / 240, 235 * screenHeight / 320,
            5324 * screenWidth2 / 240, 6144 * screenHeight / 320, 3 * screenWidth2 / 240, 0 * screenHeight / 320,
            68);
        screenGraphics.setColor(textColor);
        drawMultilineText(screenGraphics, labels[44], 47 * screenWidth2 / 240, 235 * screenHeight / 320,
            5324 * screenWidth2 / 240, 6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320,
            68);
        screenGraphics.setColor(14277081);
        screenGraphics.fillRect(1 * screenWidth2 / 240, 239 * screenHeight / 320, 238 * screenWidth2 / 240,
            1 * screenHeight / 320);
        screenGraphics.setColor(16777215);
        screenGraphics.fillRect(1 * screenWidth2 / 240, 240 * screenHeight / 320, 238 * screenWidth2 / 240,
            20 * screenHeight / 320);
        // Shifted one palette step from the row above, so the two rows differ.
        screenGraphics.setColor(palette[(frameCounter + 1) % palette.length]);
        drawMultilineText(screenGraphics, "s", 9 * screenWidth2 / 240, 257 * screenHeight / 320,
            8192 * screenWidth2 / 240, 8192 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320,
            68);
        // The plus sign goes just after the measured width of the larger s.
        drawMultilineText(screenGraphics, "+", (9 + measureText("s", 8192, 0) + 1) * screenWidth2 / 240,
            257 * screenHeight / 320, 5324 * screenWidth2 / 240, 6144 * screenHeight / 320, 0 * screenWidth2 / 240,
            0 * screenHeight / 320, 68);
        screenGraphics.setColor(textColor);
        drawMultilineText(screenGraphics, labels[45], 47 * screenWidth2 / 240, 256 * screenHeight / 320,
            5324 * screenWidth2 / 240, 6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320,
            68);
        screenGraphics.setColor(14474461);
        screenGraphics.fillRect(1 * screenWidth2 / 240, 260 * screenHeight / 320, 238 * screenWidth2 / 240,
            1 * screenHeight / 320);
        screenGraphics.setColor(textColor);
        drawMultilineText(screenGraphics, ">2/4", 214 * screenWidth2 / 240, 274 * screenHeight / 320,
            6144 * screenWidth2 / 240, 6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320,
            24);
      } else if (selectedIndex == 2) {
        screenGraphics.setColor(panelOuter);
        screenGraphics.fillRect(2 * screenWidth2 / 240, 93 * screenHeight / 320, 236 * screenWidth2 / 240,
            85 * screenHeight / 320);
        screenGraphics.setColor(panelInner);
        screenGraphics.fillRect(4 * screenWidth2 / 240, 95 * screenHeight / 320, 232 * screenWidth2 / 240,
            81 * screenHeight / 320);
        screenGraphics.setColor(palette[frameCounter % palette.length]);
        drawMultilineText(screenGraphics, labels[46], 4 * screenWidth2 / 240, 28 * screenHeight / 320,
            5324 * screenWidth2 / 240, 6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320,
            20);
        screenGraphics.setColor(16777215);
        drawMultilineText(screenGraphics, labels[47], 8 * screenWidth2 / 240, 114 * screenHeight / 320,
            5324 * screenWidth2 / 240, 6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320,
            20);
        screenGraphics.setColor(textColor);
        drawMultilineText(screenGraphics, ">3/4", 214 * screenWidth2 / 240, 274 * screenHeight / 320,
            6144 * screenWidth2 / 240, 6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320,
            24);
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
          drawMultilineText(screenGraphics, lines[line], 4 * screenWidth2 / 240,
              (28 + (line - firstLine) * (fontLineSpacing * 6144 >> 12)) * screenHeight / 320,
              5324 * screenWidth2 / 240, 6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320,
              20);
          // Stops once visibleLines lines past firstLine are drawn, keeping text above the return
          // label at 274.
          if (line - firstLine >= visibleLines - 1) {
            break;
          }
        }
        screenGraphics.setColor(textColor);
        drawMultilineText(screenGraphics, ">4/4", 214 * screenWidth2 / 240, 274 * screenHeight / 320,
            6144 * screenWidth2 / 240, 6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320,
            24);
      }
      screenGraphics.setColor(textColor);
      drawMultilineText(screenGraphics, labels[2], 30 * screenWidth2 / 240, 274 * screenHeight / 320,
          6144 * screenWidth2 / 240, 6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320, 20);
      screenGraphics.setColor(footerColor);
      drawFooter(screenGraphics);
      drawFrame(screenGraphics);
      return;
    }
    case 11:
      drawInfoPanel(screenGraphics);
      return;
    case 12:
    {
      if (paused2) {
        // cameraX5 is 12-bit fixed point. The first 8 whole pixels of scroll fade the screen in
        // instead of drawing credits.
        if (cameraX5 >> 12 < 8) {
          int fade = 100 * (cameraX5 >> 12) / 8;
          screenGraphics.setColor(blendColor(16777215, 0, fade));
          screenGraphics.fillRect(0, 0, screenWidth2, screenHeight);
          return;
        }
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, screenWidth2, screenHeight);
        drawParticles(screenGraphics);
        drawWorms(screenGraphics);
        screenGraphics.setColor(16777215);
        // The block starts at the bottom edge and rises one pixel per whole cameraX5 unit.
        int y = screenHeight - (cameraX5 >> 12);
        drawMultilineText(screenGraphics, "credits", screenWidth2 / 2, y, 6144 * screenWidth2 / 240,
            6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320, 17);
        y += 160 * screenHeight / 320;
        screenGraphics.setColor(16777215);
        drawMultilineText(screenGraphics, "game design", screenWidth2 / 2, y, 6144 * screenWidth2 / 240,
            6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320, 17);
        y += 2 * (16 * screenHeight / 320);
        // Each name takes a palette color offset by its position, so neighbouring names differ.
        screenGraphics.setColor(palette[((cameraX5 >> 12) + 0) % palette.length]);
        drawMultilineText(screenGraphics, "Chris Bell", screenWidth2 / 2, y, 6144 * screenWidth2 / 240,
            6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320, 17);
        y += 5 * (16 * screenHeight / 320);
        screenGraphics.setColor(16777215);
        drawMultilineText(screenGraphics, "code", screenWidth2 / 2, y, 6144 * screenWidth2 / 240,
            6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320, 17);
        y += 2 * (16 * screenHeight / 320);
        screenGraphics.setColor(palette[((cameraX5 >> 12) + 1) % palette.length]);
        drawMultilineText(screenGraphics, "Alex Morgan", screenWidth2 / 2, y, 6144 * screenWidth2 / 240,
            6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320, 17);
        y += 5 * (16 * screenHeight / 320);
        screenGraphics.setColor(16777215);
        drawMultilineText(screenGraphics, "gfx", screenWidth2 / 2, y, 6144 * screenWidth2 / 240,
            6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320, 17);
        y += 2 * (16 * screenHeight / 320);
        screenGraphics.setColor(palette[((cameraX5 >> 12) + 2) % palette.length]);
        drawMultilineText(screenGraphics, "Chris Bell", screenWidth2 / 2, y, 6144 * screenWidth2 / 240,
            6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320, 17);
        y += 5 * (16 * screenHeight / 320);
        screenGraphics.setColor(16777215);
        drawMultilineText(screenGraphics, "sfx", screenWidth2 / 2, y, 6144 * screenWidth2 / 240,
            6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320, 17);
        y += 2 * (16 * screenHeight / 320);
        screenGraphics.setColor(palette[((cameraX5 >> 12) + 3) % palette.length]);
        drawMultilineText(screenGraphics, "Dana Reed", screenWidth2 / 2, y, 6144 * screenWidth2 / 240,
            6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320, 17);
        y += 2 * (16 * screenHeight / 320);
        screenGraphics.setColor(palette[((cameraX5 >> 12) + 4) % palette.length]);
        drawMultilineText(screenGraphics, "Jordan Hale", screenWidth2 / 2, y, 6144 * screenWidth2 / 240,
            6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320, 17);
        y += 5 * (16 * screenHeight / 320);
        screenGraphics.setColor(16777215);
        drawMultilineText(screenGraphics, "Special Thanks", screenWidth2 / 2, y, 6144 * screenWidth2 / 240,
            6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320, 17);
        y += 2 * (16 * screenHeight / 320);
        screenGraphics.setColor(palette[((cameraX5 >> 12) + 5) % palette.length]);
        drawMultilineText(screenGraphics, "Casey Hale", screenWidth2 / 2, y, 6144 * screenWidth2 / 240,
            6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320, 17);
        y += 2 * (16 * screenHeight / 320);
        screenGraphics.setColor(palette[((cameraX5 >> 12) + 6) % palette.length]);
        drawMultilineText(screenGraphics, "Taylor Quinn", screenWidth2 / 2, y, 6144 * screenWidth2 / 240,
            6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320, 17);
        y += 2 * (16 * screenHeight / 320);
        screenGraphics.setColor(palette[((cameraX5 >> 12) + 7) % palette.length]);
        drawMultilineText(screenGraphics, "Morgan Ellis", screenWidth2 / 2, y, 6144 * screenWidth2 / 240,
            6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320, 17);
        y += 2 * (16 * screenHeight / 320);
        screenGraphics.setColor(palette[((cameraX5 >> 12) + 8) % palette.length]);
        drawMultilineText(screenGraphics, "Riley Stone", screenWidth2 / 2, y, 6144 * screenWidth2 / 240,
            6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320, 17);
        y += 10 * (16 * screenHeight / 320);
        // The run counts as finished once the last lines have risen into the top third.
        if (y <= screenHeight / 3) {
          isFinished = true;
        }
        screenGraphics.setColor(palette[(frameCounter / 2 + 9) % palette.length]);
        drawMultilineText(screenGraphics, "thanks for playing!", screenWidth2 / 2, y, 6144 * screenWidth2 / 240,
            6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320, 17);
        y += 6 * (16 * screenHeight / 320);
        screenGraphics.setColor(palette[(frameCounter / 2 + 10) % palette.length]);
        drawMultilineText(screenGraphics, "www.studio.example", screenWidth2 / 2, y, 6144 * screenWidth2 / 240,
            6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320, 17);
        return;
      }
      screenGraphics.setColor(16777215);
      screenGraphics.fillRect(0, 0, screenWidth2, screenHeight);
      // One color per line, shifted each frame so the colors travel down the list.
      int[] colors = new int[lines.length];
      for (int line = 0; line < colors.length; line++) {
        colors[line] = palette[(frameCounter + line) % palette.length];
      }
      drawScrollingLines(screenGraphics, 0, 40 * screenHeight / 320, screenWidth2,
          272 * screenHeight / 320 - 40 * screenHeight / 320, lines, colors, 16 * screenHeight / 320,
          System.currentTimeMillis() - startTime);
      if (demoMode) {
        if (ready) {
          screenGraphics.setColor(0);
          drawMultilineText(screenGraphics, labels[38], 30 * screenWidth2 / 240, 274 * screenHeight / 320,
              6144 * screenWidth2 / 240, 6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320,
              20);
          drawMultilineText(screenGraphics, labels[37], screenWidth2 - 30 * screenWidth2 / 240,
              274 * screenHeight / 320, 6144 * screenWidth2 / 240, 6144 * screenHeight / 320,
              0 * screenWidth2 / 240, 0 * screenHeight / 320, 24);
          screenGraphics.setColor(0);
          drawSlantedBar(screenGraphics, 9 * screenWidth2 / 240, 296 * screenHeight / 320, 32,
              14 * screenWidth2 / 240, 7 * screenHeight / 320);
          drawSlantedBar(screenGraphics, screenWidth2 - 14 * screenWidth2 / 240 - 9 * screenWidth2 / 240,
              296 * screenHeight / 320, 32, 14 * screenWidth2 / 240, 7 * screenHeight / 320);
        } else {
          screenGraphics.setColor(0);
          drawMultilineText(screenGraphics, "ok", screenWidth2 - 30 * screenWidth2 / 240, 274 * screenHeight / 320,
              6144 * screenWidth2 / 240, 6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320,
              24);
          screenGraphics.setColor(0);
          drawSlantedBar(screenGraphics, screenWidth2 - 14 * screenWidth2 / 240 - 9 * screenWidth2 / 240,
              296 * screenHeight / 320, 32, 14 * screenWidth2 / 240, 7 * screenHeight / 320);
        }
      } else {
        screenGraphics.setColor(0);
        drawMultilineText(screenGraphics, labels[33], 30 * screenWidth2 / 240, 274 * screenHeight / 320,
            6144 * screenWidth2 / 240, 6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320,
            20);
        screenGraphics.setColor(0);
        drawSlantedBar(screenGraphics, 9 * screenWidth2 / 240, 296 * screenHeight / 320, 32,
            14 * screenWidth2 / 240, 7 * screenHeight / 320);
      }
      drawFooter(screenGraphics);
      drawFrame(screenGraphics);
      return;
    }
    case 13:
    {
      drawSplash(screenGraphics);
      int alpha = 100;
      if (animFrame3 < 8) {
        alpha = 100 * animFrame3 / 8;
      } else if (closingStep >= 0) {
        alpha = 100 * closingStep / 8;
      }
      int notSelectedCol = 8421504;
      int selectedText = 3881787;
      int highlight = palette[frameCounter % palette.length];
      if (animFrame3 < 8) {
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
        screenGraphics.fillRect(0, (194 + 25 * selectedIndex) * screenHeight / 320, screenWidth2,
            23 * screenHeight / 320);
        screenGraphics.setColor(selectedText);
        drawMultilineText(screenGraphics, labels[34], 15, screenHeight / 4, 6144 * screenWidth2 / 240,
            6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320, 20);
        screenGraphics.setColor(selectedIndex == 0 ? selectedText : notSelectedCol);
        drawMultilineText(screenGraphics, labels[37], screenWidth2 / 2, 196 * screenHeight / 320,
            6144 * screenWidth2 / 240, 6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320,
            17);
        screenGraphics.setColor(selectedIndex == 1 ? selectedText : notSelectedCol);
        drawMultilineText(screenGraphics, labels[38], screenWidth2 / 2, 221 * screenHeight / 320,
            6144 * screenWidth2 / 240, 6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320,
            17);
      }
      g.setColor(3947580);
      g.fillRect(0, screenHeight - 9 * screenHeight / 320, screenWidth2, 9 * screenHeight / 320);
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
      drawMultilineText(screenGraphics, "This demo is", screenWidth2 / 2, 20, 6144, 6144, 0, 0, 17);
      drawMultilineText(screenGraphics, "ended", screenWidth2 / 2, 36, 6144, 6144, 0, 0, 17);
      drawMultilineText(screenGraphics, "contact@studio.example", screenWidth2 / 2, 68, 6144, 6144, 0, 0, 17);
      drawFooter(screenGraphics);
      drawFrame(screenGraphics);
      break;
    }
    case 17:
    {
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, screenWidth2, screenHeight);
      int shift = -44;
      // The header stays at -44 until animFrame3 is non-negative, then slides to 0 over frames
      // 0..3: frame 1 gives -29 and frame 2 gives -14.
      if (animFrame3 >= 0) {
        if (animFrame3 <= 3) {
          shift = -44 * (3 - (animFrame3 - 0)) / 3;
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
      screenGraphics.fillRect(2, (2 + shift) * screenHeight / 320, screenWidth2 - 4, 42 * screenHeight / 320);
      screenGraphics.setColor(blendColor(0, 16777215, alpha));
      drawMultilineText(screenGraphics, labels[27], 16 * screenWidth2 / 240, (16 + shift) * screenHeight / 320,
          6144 * screenWidth2 / 240, 6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320, 68);
      // Levels below 10 get a leading zero, so 7 shows as 07.
      drawMultilineText(screenGraphics, levelNumber < 10 ? "0" + levelNumber : String.valueOf(levelNumber),
          16 * screenWidth2 / 240, (40 + shift) * screenHeight / 320, 16384 * screenWidth2 / 240,
          16384 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320, 68);
      int subtitleAlpha;
      if (closingStep >= 0) {
        subtitleAlpha = 100 * closingStep / 8;
      } else if (animFrame3 >= 6) {
        if (animFrame3 > 14) {
          subtitleAlpha = 100;
        } else {
          subtitleAlpha = 100 * (animFrame3 - 6) / 8;
        }
      } else {
        subtitleAlpha = 0;
      }
      screenGraphics.setColor(blendColor(0, 16777215, subtitleAlpha));
      // levelNumber is 1-based, while levelDescriptions is 0-based.
      drawMultilineText(screenGraphics, levelDescriptions[levelNumber - 1], 120 * screenWidth2 / 240,
          (128 + shift) * screenHeight / 320, 6144 * screenWidth2 / 240, 6144 * screenHeight / 320,
          0 * screenWidth2 / 240, 0 * screenHeight / 320, 65);
      int hintAlpha;
      if (closingStep >= 0) {
        hintAlpha = 100 * closingStep / 8;
      } else if (animFrame3 >= 14) {
        if (animFrame3 > 17) {
          hintAlpha = 100;
        } else {
          hintAlpha = 100 * (animFrame3 - 14) / 3;
        }
      } else {
        hintAlpha = 0;
      }
      screenGraphics.setColor(blendColor(0, 9671571, hintAlpha));
      drawMultilineText(screenGraphics, labels[71], 4, screenHeight - 20 + shift, 6144, 6144, 0, 0, 68);
      if (loadProgress >= 0) {
        // The bar is a clip window over the strip sprite: 60 percent of a 240-wide screen shows
        // 144 pixels. Screens wider than 240 get a second copy at x 240.
        int barWidth = screenWidth2 * loadProgress / 100;
        screenGraphics.setClip(0, screenHeight - 12, barWidth, 2);
        if (closingStep <= 0) {
          for (int line = 0; line < 2; line++) {
            g.drawImage(spriteSheets[20][frameCounter % frameCounts2[20][0]], 0, screenHeight - 12 + line, 20);
            if (screenWidth2 > 240) {
              g.drawImage(spriteSheets[20][frameCounter % frameCounts2[20][0]], 240, screenHeight - 12 + line, 20);
            }
          }
        } else {
          screenGraphics.setColor(blendColor(0, palette[frameCounter % palette.length], hintAlpha));
          screenGraphics.fillRect(0, screenHeight - 12, screenWidth2, 2);
        }
        // Resets the clip before returning. With loadProgress below 0 no bar is drawn and the case
        // breaks instead.
        screenGraphics.setClip(0, 0, screenWidth2, screenHeight);
        return;
      }
      break;
    }
    case 18:
    {
      drawSplash(screenGraphics);
      int alpha = 100;
      if (animFrame3 < 8) {
        alpha = 100 * animFrame3 / 8;
      } else if (closingStep >= 0) {
        alpha = 100 * closingStep / 8;
      }
      int notSelectedCol = 8421504;
      int selectedText = 3881787;
      int highlight = palette[frameCounter % palette.length];
      if (animFrame3 < 8) {
        notSelectedCol = blendColor(16777215, 8421504, alpha);
        selectedText = blendColor(16777215, 3881787, alpha);
        highlight = blendColor(16777215, palette[frameCounter % palette.length], alpha);
      } else if (closingStep >= 0) {
        notSelectedCol = blendColor(16777215, 13290186, alpha);
        selectedText = blendColor(16777215, 13290186, alpha);
        highlight = blendColor(16777215, palette[frameCounter % palette.length], alpha / 2);
      }
      screenGraphics.setColor(highlight);
      screenGraphics.fillRect(0, (141 + 25 * selectedIndex) * screenHeight / 320, screenWidth2,
          23 * screenHeight / 320);
      // localeIndices maps shown order to entries of localeNames, so localeCount must not exceed
      // its 5 slots.
      for (int locale = 0; locale < localeCount; locale++) {
        screenGraphics.setColor(selectedIndex == locale ? selectedText : notSelectedCol);
        drawMultilineText(screenGraphics, localeNames[localeIndices[locale]], screenWidth2 / 2,
            (143 + locale * 25) * screenHeight / 320, 6144 * screenWidth2 / 240, 6144 * screenHeight / 320,
            0 * screenWidth2 / 240, 0 * screenHeight / 320, 17);
      }
      g.setColor(3947580);
      g.fillRect(0, screenHeight - 9 * screenHeight / 320, screenWidth2, 9 * screenHeight / 320);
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
      if (animFrame3 == 8) {
        for (int pixel = 0; pixel < imagePixels.length; pixel++) {
          imagePixels[pixel] = 0xff000000 | imagePixels[pixel];
        }
      }
      if (animFrame3 < 8) {
        alpha = 100 * animFrame3 / 8;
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
      g.fillRect(0, 0, screenWidth2, screenHeight);
      // Gray runs from 255 at alpha 0 down to 0 at alpha 100. The four rectangles fill around the
      // image, not under it.
      g.setGrayScale((100 - alpha) * 255 / 100);
      int imageX = screenWidth2 / 2 - imageWidth / 2;
      g.fillRect(0, 0, screenWidth2, 78 * screenHeight / 320);
      g.fillRect(0, 78 * screenHeight / 320 + imageHeight, screenWidth2,
          screenHeight - (78 * screenHeight / 320 + imageHeight));
      g.fillRect(0, 78 * screenHeight / 320, imageX, imageHeight);
      g.fillRect(imageX + imageWidth, 78 * screenHeight / 320, screenWidth2 - imageX - imageWidth, imageHeight);
      g.setColor(frameColor);
      g.fillRect(10 * screenWidth2 / 240, 7 * screenHeight / 320, screenWidth2 - 2 * (10 * screenWidth2 / 240),
          45 * screenHeight / 320);
      g.setColor(panelColor);
      g.fillRect(10 * screenWidth2 / 240 + 1, 7 * screenHeight / 320 + 1,
          screenWidth2 - 2 * (10 * screenWidth2 / 240) - 2, 45 * screenHeight / 320 - 2);
      g.setColor(textColor);
      drawMultilineText(screenGraphics, labels[52], screenWidth2 / 2, 15 * screenHeight / 320,
          6144 * screenWidth2 / 240, 6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320, 17);
      g.setColor(16777215);
      drawMultilineText(screenGraphics, labels[54], 24 * screenWidth2 / 240, 225 * screenHeight / 320,
          6144 * screenWidth2 / 240, 6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320, 20);
      g.drawRGB(imagePixels, 0, imageWidth, imageX, 78 * screenHeight / 320, imageWidth, imageHeight, true);
      // Only exit codes 19 and 23 draw the bottom strip; 24 stops here.
      if (CGame.exitCode != 19 && CGame.exitCode != 23) {
        break;
      }
      g.setColor(3947580);
      g.fillRect(0, screenHeight - 9 * screenHeight / 320, screenWidth2, 9 * screenHeight / 320);
      return;
    }
    case 20:
    {
      int alpha = 100;
      if (animFrame3 < 8) {
        alpha = 100 * animFrame3 / 8;
      } else if (closingStep >= 0) {
        alpha = 100 * closingStep / 8;
      }
      int titleOuter = 3881787;
      int titleInner = 8224125;
      int titleColor = 16777215;
      int notSelectedCol = blendColor(16777215, 8421504, alpha);
      int boxColor;
      int selectedText;
      if (animFrame3 < 8) {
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
      screenGraphics.fillRect(0, 0, screenWidth2, screenHeight);
      screenGraphics.setColor(titleOuter);
      screenGraphics.fillRect(2, 2, screenWidth2 - 8 + 4, 18 * screenHeight / 320 + 4);
      screenGraphics.setColor(titleInner);
      screenGraphics.fillRect(4, 4, screenWidth2 - 8, 18 * screenHeight / 320);
      screenGraphics.setColor(titleColor);
      drawMultilineText(screenGraphics, labels[7], 30 * screenWidth2 / 240, 6 * screenHeight / 320,
          6144 * screenWidth2 / 240, 6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320, 20);
      screenGraphics.setColor(palette[frameCounter % palette.length]);
      screenGraphics.setColor(boxColor);
      screenGraphics.fillRect(2, (141 + 25 * selectedIndex) * screenHeight / 320, screenWidth2 - 4,
          23 * screenHeight / 320);
      screenGraphics.setColor(selectedIndex == 0 ? selectedText : notSelectedCol);
      drawMultilineText(screenGraphics, labels[37], 30 * screenWidth2 / 240, 143 * screenHeight / 320,
          6144 * screenWidth2 / 240, 6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320, 20);
      screenGraphics.setColor(selectedIndex == 1 ? selectedText : notSelectedCol);
      drawMultilineText(screenGraphics, labels[38], 30 * screenWidth2 / 240, 168 * screenHeight / 320,
          6144 * screenWidth2 / 240, 6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320, 20);
      drawFooter(screenGraphics);
      drawFrame(screenGraphics);
      return;
    }
    case 21:
    {
      // Anchor 20 places the background's top-left corner at the origin.
      screenGraphics.drawImage(background, 0, 0, 20);
      screenGraphics.setColor(16777215);
      screenGraphics.fillRect(7 * screenWidth2 / 240, 81 * screenHeight / 320, 226 * screenWidth2 / 240,
          80 * screenHeight / 320);
      screenGraphics.setClip(7 * screenWidth2 / 240, 81 * screenHeight / 320, 226 * screenWidth2 / 240,
          80 * screenHeight / 320);
      // The edges animate with sheet 20 along top and bottom and sheet 21 along the sides. Each
      // edge is drawn twice, one pixel apart, with frame offsets 0, 3, 6 and 9 so they move out of
      // step. The clip keeps them inside the box.
      for (int line = 0; line < 2; line++) {
        screenGraphics.drawImage(spriteSheets[20][frameCounter % frameCounts2[20][0]], 7 * screenWidth2 / 240,
            81 * screenHeight / 320 + line, 20);
      }
      for (int line = 0; line < 2; line++) {
        screenGraphics.drawImage(spriteSheets[21][(frameCounter + 3) % frameCounts2[21][0]],
            233 * screenWidth2 / 240 - 2 + line, 81 * screenHeight / 320, 20);
      }
      for (int line = 0; line < 2; line++) {
        screenGraphics.drawImage(spriteSheets[20][(frameCounter + 6) % frameCounts2[20][0]], 7 * screenWidth2 / 240,
            161 * screenHeight / 320 - 2 + line, 20);
      }
      for (int line = 0; line < 2; line++) {
        screenGraphics.drawImage(spriteSheets[21][(frameCounter + 9) % frameCounts2[21][0]],
            7 * screenWidth2 / 240 + line, 81 * screenHeight / 320, 20);
      }
      screenGraphics.setClip(0, 0, screenWidth2, screenHeight);
      if (selectedIndex == 0) {
        screenGraphics.setColor(palette[frameCounter % palette.length]);
        screenGraphics.fillRect(18 * screenWidth2 / 240, 131 * screenHeight / 320, 50 * screenWidth2 / 240,
            22 * screenHeight / 320);
        screenGraphics.setColor(3881787);
      } else {
        screenGraphics.setColor(5592405);
      }
      drawMultilineText(screenGraphics, labels[37], 43 * screenWidth2 / 240, 141 * screenHeight / 320,
          6144 * screenWidth2 / 240, 6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320, 3);
      if (selectedIndex == 1) {
        screenGraphics.setColor(palette[frameCounter % palette.length]);
        screenGraphics.fillRect(172 * screenWidth2 / 240, 131 * screenHeight / 320, 50 * screenWidth2 / 240,
            22 * screenHeight / 320);
        screenGraphics.setColor(3881787);
      } else {
        screenGraphics.setColor(5592405);
      }
      drawMultilineText(screenGraphics, labels[38], 197 * screenWidth2 / 240, 141 * screenHeight / 320,
          6144 * screenWidth2 / 240, 6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320, 3);
      drawMultilineText(screenGraphics, labels[50], 120 * screenWidth2 / 240, 106 * screenHeight / 320,
          6144 * screenWidth2 / 240, 6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320, 3);
      return;
    }
    case 22:
    {
      // Same layout as the case above; only the message label differs.
      screenGraphics.drawImage(background, 0, 0, 20);
      screenGraphics.setColor(16777215);
      screenGraphics.fillRect(7 * screenWidth2 / 240, 81 * screenHeight / 320, 226 * screenWidth2 / 240,
          80 * screenHeight / 320);
      screenGraphics.setClip(7 * screenWidth2 / 240, 81 * screenHeight / 320, 226 * screenWidth2 / 240,
          80 * screenHeight / 320);
      for (int line = 0; line < 2; line++) {
        screenGraphics.drawImage(spriteSheets[20][frameCounter % frameCounts2[20][0]], 7 * screenWidth2 / 240,
            81 * screenHeight / 320 + line, 20);
      }
      for (int line = 0; line < 2; line++) {
        screenGraphics.drawImage(spriteSheets[21][(frameCounter + 3) % frameCounts2[21][0]],
            233 * screenWidth2 / 240 - 2 + line, 81 * screenHeight / 320, 20);
      }
      for (int line = 0; line < 2; line++) {
        screenGraphics.drawImage(spriteSheets[20][(frameCounter + 6) % frameCounts2[20][0]], 7 * screenWidth2 / 240,
            161 * screenHeight / 320 - 2 + line, 20);
      }
      for (int line = 0; line < 2; line++) {
        screenGraphics.drawImage(spriteSheets[21][(frameCounter + 9) % frameCounts2[21][0]],
            7 * screenWidth2 / 240 + line, 81 * screenHeight / 320, 20);
      }
      screenGraphics.setClip(0, 0, screenWidth2, screenHeight);
      if (selectedIndex == 0) {
        screenGraphics.setColor(palette[frameCounter % palette.length]);
        screenGraphics.fillRect(18 * screenWidth2 / 240, 131 * screenHeight / 320, 50 * screenWidth2 / 240,
            22 * screenHeight / 320);
        screenGraphics.setColor(3881787);
      } else {
        screenGraphics.setColor(5592405);
      }
      drawMultilineText(screenGraphics, labels[37], 43 * screenWidth2 / 240, 141 * screenHeight / 320,
          6144 * screenWidth2 / 240, 6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320, 3);
      if (selectedIndex == 1) {
        screenGraphics.setColor(palette[frameCounter % palette.length]);
        screenGraphics.fillRect(172 * screenWidth2 / 240, 131 * screenHeight / 320, 50 * screenWidth2 / 240,
            22 * screenHeight / 320);
        screenGraphics.setColor(3881787);
      } else {
        screenGraphics.setColor(5592405);
      }
      drawMultilineText(screenGraphics, labels[38], 197 * screenWidth2 / 240, 141 * screenHeight / 320,
          6144 * screenWidth2 / 240, 6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320, 3);
      drawMultilineText(screenGraphics, labels[51], 120 * screenWidth2 / 240, 106 * screenHeight / 320,
          6144 * screenWidth2 / 240, 6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320, 3);
      return;
    }
    case 28:
    {
      int alpha = 100;
      if (animFrame3 < 8) {
        alpha = 100 * animFrame3 / 8;
      } else if (closingStep >= 0) {
        alpha = 100 * closingStep / 8;
      }
      int titleOuter = 3881787;
      int titleInner = 8224125;
      int titleColor = 16777215;
      int notSelectedCol = blendColor(16777215, 8421504, alpha);
      int boxColor;
      int selectedText;
      if (animFrame3 < 8) {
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
      screenGraphics.fillRect(0, 0, screenWidth2, screenHeight);
      screenGraphics.setColor(titleOuter);
      screenGraphics.fillRect(2, 2, screenWidth2 - 8 + 4, 18 * screenHeight / 320 + 4);
      screenGraphics.setColor(titleInner);
      screenGraphics.fillRect(4, 4, screenWidth2 - 8, 18 * screenHeight / 320);
      screenGraphics.setColor(titleColor);
      drawMultilineText(screenGraphics, titleText, 30 * screenWidth2 / 240, 6 * screenHeight / 320,
          6144 * screenWidth2 / 240, 6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320, 20);
      screenGraphics.setColor(palette[frameCounter % palette.length]);
      screenGraphics.setColor(notSelectedCol);
      // In demo mode the text depends on ready; otherwise it is labels[57].
      drawMultilineText(screenGraphics, demoMode ? labels[ready ? 58 : 59] : labels[57], 8 * screenWidth2 / 240,
          30 * screenHeight / 320, 5324 * screenWidth2 / 240, 6144 * screenHeight / 320, 0 * screenWidth2 / 240,
          0 * screenHeight / 320, 20);
      if (ready) {
        screenGraphics.setColor(boxColor);
        // Entries stack upward from the bottom. Entry 0 sits 100 reference rows above the bottom
        // and entry 1 sits 25 above that, so the box rises as selectedIndex grows.
        screenGraphics.fillRect(2,
            screenHeight - 100 * screenHeight / 320 + -2 * screenHeight / 320 - 25 * selectedIndex * screenHeight / 320,
            screenWidth2 - 4, 23 * screenHeight / 320);
        screenGraphics.setColor(selectedIndex == 0 ? selectedText : notSelectedCol);
        drawMultilineText(screenGraphics, labels[37], 30 * screenWidth2 / 240, screenHeight - 100 * screenHeight / 320,
            6144 * screenWidth2 / 240, 6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320,
            20);
        screenGraphics.setColor(selectedIndex == 1 ? selectedText : notSelectedCol);
        drawMultilineText(screenGraphics, labels[38], 30 * screenWidth2 / 240, screenHeight - 125 * screenHeight / 320,
            6144 * screenWidth2 / 240, 6144 * screenHeight / 320, 0 * screenWidth2 / 240, 0 * screenHeight / 320,
            20);
      }
      drawFooter(screenGraphics);
      drawFrame(screenGraphics);
      return;
    }
    default:
      break;
    }
  }
}
