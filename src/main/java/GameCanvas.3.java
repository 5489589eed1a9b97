import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
   public static GameCanvas instance;
   public static int screenWidth = 640;
   public static boolean ready;
   public static String statusText;
   public static String titleText;
   public static String[] localeCodes = {"fr-FR", "en-GB", "de-DE", "es-ES", "it-IT"};
   public static int[] counters = new int[5];
   public static int frameCounter2;
   public static boolean demoMode = false;
   public static boolean handledPointerEvent;
   public static boolean isFinished = false;
   public static boolean gameOver;
   public static byte difficulty2 = 1;
   public static int[] bestStars;
   public static int animationTick = 0;
   public static int localeOffset;
   public static int currentStep;
   public static String[] lines;
   public static int currentStage = -1;
   public static int hoverIndex = -1;
   public static boolean comboActive;
   public static int animFrame2;
   public static int actionCode;
   public static int animPart;
   public static int menuSize;
   public static int menuTop;
   public static int animFrame3;
   public static int closingStep;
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
   public static Image[] tileImages;
   public static Image[] iconFrames;
   public static int frameCount = 0;
   public static int frameCounter = 0;
   public static long frameStartTime;
   public static long frameDuration;
   public static int debugValue;
   public static int fpsCounter;
   public static long fpsWindowStart;
   public static boolean skipFrame = false;
   public static Image[][] spriteSheets;
   public static int[] animOffsets;
   public static boolean blinkOn;
   public static boolean blinkActive;
   public static int selectedIndex;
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
   public static int pointerX;
   public static int pointerY;
   public static int maxLevel;
   public static byte confirmPending;
   public static int keyCode;
   public static int keyState;
   public static short[] defaultScores;
   public static int screenWidth2;
   public static int screenHeight;

   public final void run() {
      boolean stop = false;

      // exit code 69 marks a requested shutdown
      while (CGame.exitCode != 69 && !stop) {
         // deltaTime is left untouched on the first pass, because there is no earlier tick to
         // measure from.
         if (lastTickTime != 0L) {
            deltaTime = System.currentTimeMillis() - lastTickTime;
         }

         lastTickTime = System.currentTimeMillis();

         try {
            frameStartTime = System.currentTimeMillis();
            handleInput(keyCode, keyState);
            // keyState is overwritten with 3 after every dispatch, so a key state set between
            // frames reaches handleInput in one frame only.
            keyState = 3;
            handlePointer(maxLevel, pointerX, pointerY);
            if (confirmPending == 1 && !GameConfig.musicEnabled) {
               updateGesture();
            }

            if (!skipFrame) {
               // While input is locked the game does not update, but paused is cleared so the
               // frame is still repainted.
               if (inputLocked) {
                  paused = false;
               } else {
                  updateGame();
               }

               if (!paused) {
                  ((Canvas)instance).repaint();
                  ((Canvas)instance).serviceRepaints();
                  frameCounter = frameCount;
               }
            }

            frameDuration = System.currentTimeMillis() - frameStartTime;
            // The frame budget in milliseconds is 45 by default, 33 with blinkOn, and 0 when
            // blinkActive is also set. For example, a 12 ms frame on the 45 budget sleeps 33 ms.
            // An over-budget frame still sleeps 1 ms so other threads can run. A paused frame does
            // not sleep.
            int frameBudget = 45;
            if (blinkOn) {
               frameBudget = blinkActive ? 0 : 33;
            }

            try {
               // restartOnLoad replaces pacing with a fixed sleep of startLevel milliseconds.
               if (GameConfig.restartOnLoad) {
                  Thread.sleep(GameConfig.startLevel);
               } else if (!paused && frameDuration <= frameBudget) {
                  Thread.sleep(frameBudget - frameDuration);
               } else if (!paused) {
                  Thread.sleep(1L);
               }
            } catch (Exception e) {
            }

            // debugValue receives the number of frames counted in the last window of just over one
            // second.
            if (System.currentTimeMillis() - fpsWindowStart > 1000L) {
               fpsWindowStart = System.currentTimeMillis();
               debugValue = fpsCounter;
               fpsCounter = 0;
            }

            // paused is cleared at the end of every iteration, so it suppresses at most one
            // repaint.
            paused = false;
            fpsCounter++;
            frameCount++;
         } catch (Exception e) {
            CGame.gcPause();
         }

         // With pauseOnFocusLoss the loop runs a single frame, then requeues itself with
         // callSerially. Each serial call on the event thread is then one frame.
         if (GameConfig.pauseOnFocusLoss) {
            stop = true;
         }
      }

      if (CGame.exitCode == 69) {
         CGame.instance.exit();
      } else if (GameConfig.pauseOnFocusLoss) {
         Display.getDisplay(CGame.instance).callSerially(this);
      }
   }

   /**
    * Each call draws one loading frame synchronously and then waits 10 ms. Repeated calls with the
    * same percentage simply hold the screen, for example the 15 calls at 0 before the logo fades
    * in.
    */
   public static final void setProgress(int pct) {
      frameCount2 = pct;

      try {
         frameStartTime = System.currentTimeMillis();
         ((Canvas)instance).repaint();
         ((Canvas)instance).serviceRepaints();
         frameDuration = System.currentTimeMillis() - frameStartTime;
         Thread.sleep(10L);
      } catch (Exception e) {
      }
   }

   public static final void drawLoading(Graphics g) {
      g.setClip(0, 0, screenWidth2, screenHeight);
      g.setColor(16777215);
      g.fillRect(0, 0, screenWidth2, screenHeight);
      g.setColor(16777215);
      g.fillRect(0, frame0Image.getHeight(), screenWidth2, screenHeight - frame0Image.getHeight());
      g.drawImage(frame0Image, screenWidth2 / 2, 0, 17);
      if (!GameConfig.useAltFormat) {
         if (fadeInTitle) {
            // Only pixels with non-zero alpha are rewritten: their colour comes from the copy and
            // their alpha from fadeAlpha. Fully transparent pixels stay transparent.
            for (int i = 0; i < mainImage.getWidth() * mainImage.getHeight(); i++) {
               if ((mainPixelsCopy[i] >> 24 & 0xFF) != 0) {
                  mainPixels[i] = fadeAlpha << 24 | mainPixelsCopy[i] & 16777215;
               }
            }
         } else if (fadeOutTitle) {
            for (int i = 0; i < mainImage.getWidth() * mainImage.getHeight(); i++) {
               if ((mainPixelsCopy[i] >> 24 & 0xFF) != 0) {
                  mainPixels[i] = fadeAlpha << 24 | mainPixelsCopy[i] & 16777215;
               }
            }
         }

         if ((musicOn || fadeInTitle || fadeOutTitle) && mainImage != null) {
            g.drawRGB(
               mainPixels,
               0,
               mainImage.getWidth(),
               screenWidth2 / 2 - mainImage.getWidth() / 2,
               screenHeight / 2 - mainImage.getHeight() / 2,
               mainImage.getWidth(),
               mainImage.getHeight(),
               true
            );
         }

         if (fadeInSubtitle) {
            // For the logo the roles are swapped: logoPixels is the source and logoPixelsCopy is
            // what gets drawn.
            for (int i = 0; i < logoImage.getWidth() * logoImage.getHeight(); i++) {
               if ((logoPixels[i] >> 24 & 0xFF) != 0) {
                  logoPixelsCopy[i] = fadeAlpha << 24 | logoPixels[i] & 16777215;
               }
            }
         } else if (downHeld) {
            for (int i = 0; i < logoImage.getWidth() * logoImage.getHeight(); i++) {
               if ((logoPixels[i] >> 24 & 0xFF) != 0) {
                  logoPixelsCopy[i] = fadeAlpha << 24 | logoPixels[i] & 16777215;
               }
            }
         }

         if ((sfxOn || fadeInSubtitle || downHeld) && logoImage != null) {
            g.drawRGB(
               logoPixelsCopy,
               0,
               logoImage.getWidth(),
               screenWidth2 / 2 - logoImage.getWidth() / 2,
               screenHeight / 2 - logoImage.getHeight() / 2,
               logoImage.getWidth(),
               logoImage.getHeight(),
               true
            );
         }

         // No percentage or bar is drawn while the logo fades in.
         if (fadeInSubtitle) {
            return;
         }
      } else {
         if (musicOn) {
            g.drawImage(
               mainImage, screenWidth2 / 2 - mainImage.getWidth() / 2, screenHeight / 2 - mainImage.getHeight() / 2, 20
            );
         }

         if (sfxOn) {
            g.drawImage(
               logoImage, screenWidth2 / 2 - logoImage.getWidth() / 2, screenHeight / 2 - logoImage.getHeight() / 2, 20
            );
         }
      }

      // The bar colour darkens with progress: 250 at 0%, 155 at 50% and 60 at 100%.
      int shade = 250 - frameCount2 * 190 / 100;
      g.setColor(shade, shade, shade);
      if (screenHeight > 160) {
         drawText(g, String.valueOf(frameCount2) + "%", 35, screenHeight - 2, 4096, 4096, 72);
      }

      // The bar width is pct * screenWidth2 / 100. On a 320-high screen it sits at y = 311, and
      // its height grows up to 9 there.
      g.fillRect(0, screenHeight - 9 * screenHeight / 320, frameCount2 * screenWidth2 / 100, progressBarHeight * screenHeight / 320);
   }

   public static final void loadResources() {
      demoMode = isDemo();
      versionString = ((MIDlet)CGame.instance).getAppProperty("MIDlet-Version");
      if (!GameConfig.useAltFormat) {
         for (int i = 0; i < 15; i++) {
            setProgress(0);
         }

         fadeInSubtitle = true;

         for (int i = 0; i < 25; i++) {
            // Alpha runs over 25 steps of 4%, from 10 up to 255 at i = 24.
            fadeAlpha = 255 * ((i + 1) * 4) / 100;
            setProgress(0);
         }

         fadeInSubtitle = false;
         sfxOn = true;
      } else {
         sfxOn = true;
         musicOn = false;
      }

      setProgress(1);
      if (CGame.loadData()) {
         gameOver = false;
      } else {
         gameOver = true;
      }

      setProgress(5);
      allocateTileArrays(23);
      allocateSlots();
      tileImages = new Image[4];
      iconFrames = new Image[4];
      setProgress(7);
      loadItemData();
      setProgress(10);

      for (int i = 0; i < defaultScores.length; i++) {
         animationTick += defaultScores[i];
      }

      try {
         frameImage = Image.createImage("/frame_last.png");
         setProgress(11);
         menuImage = Image.createImage("/menu.png");
         checkImage = Image.createImage("/joystick.png");
         arrowLeftImage = Image.createImage("/arrow_left.png");
         arrowUpImage = Image.createImage("/arrow_up.png");
         arrowRightImage = Image.createImage("/arrow_right.png");
         arrowDownImage = Image.createImage("/arrow_down.png");
         arrowImage = Image.createImage("/direction_left.png");
         dirUpImage = Image.createImage("/direction_up.png");
         dirRightImage = Image.createImage("/direction_right.png");
         dirDownImage = Image.createImage("/direction_down.png");
         buttonImage = Image.createImage("/button-off.png");
         // A missing or failing image is skipped, which leaves its field null.
         buttonImageSelected = Image.createImage("/button-on.png");
      } catch (Exception e) {
      } catch (Error e) {
      }

      setProgress(27);
      // Each sprite must be loaded before its frames are built with createImage and unloaded only
      // afterwards; unloading earlier would leave nothing to build from.
      CGame.loadSpriteSheet(0);
      setProgress(29);
      setProgress(30);
      CGame.loadSprite(13);
      CGame.loadSprite(20);
      CGame.loadSprite(21);
      animOffsets = new int[16];
      setProgress(40);
      if (!GameConfig.useAltFormat) {
         sfxOn = false;
         downHeld = true;

         for (int i = 0; i < 10; i++) {
            // These ten steps fade from 229 down to 0, then the next ten fade from 25 up to 255.
            fadeAlpha = 255 * (100 - (i + 1) * 10) / 100;
            setProgress(40 + i);
         }

         downHeld = false;
         fadeInTitle = true;

         for (int i = 0; i < 10; i++) {
            fadeAlpha = 255 * ((i + 1) * 10) / 100;
            setProgress(50 + i);
         }

         fadeInTitle = false;
         musicOn = true;
      } else {
         sfxOn = false;
         musicOn = true;
      }

      setProgress(65);

      for (int i = 0; i < spriteSheets[20].length; i++) {
         spriteSheets[20][i] = CGame.createImage(0, 20, i);
      }

      setProgress(67);

      for (int i = 0; i < spriteSheets[21].length; i++) {
         spriteSheets[21][i] = CGame.createImage(0, 21, i);
      }

      for (int i = 0; i < spriteSheets[13].length; i++) {
         spriteSheets[13][i] = CGame.createImage(0, 13, i);
      }

      CGame.unloadSprite(13);
      CGame.unloadSprite(20);
      CGame.unloadSprite(21);
      setProgress(70);
      setProgress(75);
      setProgress(80);

      for (int i = 80; i <= 85; i++) {
         setProgress(i);
      }

      InputStream stream = CGame.openResource("cos.bin");
      // The table holds 181 entries, indices 0 through 180 inclusive, read in file order.
      CGame.sineTable = new short[181];

      for (int i = 0; i <= 180; i++) {
         CGame.sineTable[i] = CGame.readShort(stream);
      }

      CGame.closeInput(stream);
      if (!GameConfig.musicEnabled) {
         // the sensor API is optional; disable the feature when it is missing
         try {
            // Class.forName throws when the sensor API is absent. musicEnabled is then set, and
            // the printed sensor state is its negation.
            Class sensorClass = Class.forName("javax.microedition.sensor.SensorConnection");
            if (sensorClass == null) {
               GameConfig.musicEnabled = true;
            }
         } catch (Throwable e) {
            GameConfig.musicEnabled = true;
         }
      }

      System.out.println("Sensor enabled =" + !GameConfig.musicEnabled);
      if (!GameConfig.musicEnabled) {
         loadSensorImage();
      }

      statusText = getUrl();
      // ready ends up true only when getUrl returns non-null and hasBuySetup(true) also succeeds.
      if (statusText != null) {
         ready = true;
      }

      if (!hasBuySetup(true)) {
         ready = false;
      }

      setProgress(100);
      showMainMenu();
   }

   public static final void showMainMenu() {
      if (!GameConfig.useAltFormat) {
         musicOn = false;
         fadeOutTitle = true;

         for (int i = 0; i < 20; i++) {
            // Fades out in 20 steps of 5%, ending at alpha 0.
            fadeAlpha = 255 * (100 - (i + 1) * 5) / 100;
            setProgress(100);
         }

         fadeOutTitle = false;
      }

      int height = 2;

      // The bar grows by one pixel per frame, from 2 up to 9 * screenHeight / 320.
      while (height <= 9 * screenHeight / 320) {
         progressBarHeight = height;
         setProgress(100);
         height++;
      }

      initLanguages();
      if (gameOver) {
         if (frameCounter2 > 1) {
            changeScene(18);
         } else {
            difficulty2 = (byte)counters[0];
            loadTexts(difficulty2);
            if (confirmPending == 1 && !GameConfig.musicEnabled) {
               changeScene(19);
            } else {
               changeScene(2);
            }
         }
      } else {
         loadTexts(difficulty2);
         if (confirmPending == 1 && !GameConfig.musicEnabled) {
            changeScene(19);
         } else {
            changeScene(13);
         }
      }
   }

   /**
    * The pixel buffers exist only outside useAltFormat, so only then are they dropped.
    */
   public static final void releaseImages() {
      mainImage = null;
      logoImage = null;
      if (!GameConfig.useAltFormat) {
         mainPixels = null;
         mainPixelsCopy = null;
         logoPixelsCopy = null;
         logoPixels = null;
      }
   }

   /**
    * The file layout is: a byte for character height, a byte for line spacing, a short for glyph
    * count, then per glyph a byte for the rectangle count, a byte for advance, and four bytes (x,
    * y, w, h) per rectangle. Reads must follow this order exactly.
    */
   public static final void loadFont() {
      InputStream in = CGame.openResource("font.bin");
      fontCharHeight = (byte)CGame.readByte(in);
      fontLineSpacing = (byte)CGame.readByte(in);
      glyphCount = CGame.readShort(in);
      fallbackAdvance = fontCharHeight;
      glyphAdvance = new byte[glyphCount];
      glyphRectX = new byte[glyphCount][];
      glyphRectY = new byte[glyphCount][];
      glyphRectW = new byte[glyphCount][];
      glyphRectH = new byte[glyphCount][];

      for (int g = 0; g < glyphCount; g++) {
         // The count is a signed byte, so a stored value above 127 becomes negative.
         byte nrects = (byte)CGame.readByte(in);
         glyphAdvance[g] = (byte)CGame.readByte(in);
         glyphRectX[g] = new byte[nrects];
         glyphRectY[g] = new byte[nrects];
         glyphRectW[g] = new byte[nrects];
         glyphRectH[g] = new byte[nrects];

         for (int r = 0; r < nrects; r++) {
            glyphRectX[g][r] = (byte)CGame.readByte(in);
            glyphRectY[g][r] = (byte)CGame.readByte(in);
            glyphRectW[g][r] = (byte)CGame.readByte(in);
            glyphRectH[g][r] = (byte)CGame.readByte(in);
         }
      }

      CGame.closeInput(in);
   }

   public static final int glyphIndex(char ch) {
      // Returns the glyph slot for a character, or -1 when it has none. Letters take 0-51, digits
      // 52-61 and punctuation 62 and up, so 63-71 are never returned. Codes above 127 are matched
      // by their numeric value, and several of them share one slot.
      return ch >= 'A' && ch <= 'Z' ? ch - 'A' : (ch >= 'a' && ch <= 'z' ? 26 + ch - 'a' : (ch >= '0' && ch <= '9' ? 52 + ch - '0' : (ch == '%' ? 62 : (ch == ',' ? 72 : (ch == '.' ? 73 : (ch == '?' ? 74 : (ch == '!' ? 75 : (ch == ':' ? 76 : (ch == '\'' ? 77 : (ch == '(' ? 78 : (ch == ')' ? 79 : (ch == '_' ? 80 : (ch == '-' ? 81 : (ch == '=' ? 82 : (ch == '+' ? 83 : (ch == '@' ? 84 : (ch == 47 ? 85 : (ch == '"' ? 86 : (ch == 231 ? 87 : (ch == 223 ? 88 : (ch == 224 ? 89 : (ch == 225 ? 89 : (ch == 227 ? 89 : (ch == 228 ? 90 : (ch == 233 ? 91 : (ch == 232 ? 91 : (ch == 235 ? 92 : (ch == 239 ? 93 : (ch == 236 ? 94 : (ch == 237 ? 94 : (ch == 244 ? 95 : (ch == 243 ? 95 : (ch == 242 ? 95 : (ch == 246 ? 96 : (ch == 249 ? 97 : (ch == 251 ? 97 : (ch == 250 ? 97 : (ch == 252 ? 98 : (ch == '>' ? 99 : (ch == '<' ? 100 : (ch == '[' ? 101 : (ch == ']' ? 102 : (ch == 241 ? 103 : (ch == 191 ? 104 : -1))))))))))))))))))))))))))))))))))))))))))));
   }

   // glyph coordinates are scaled by sx/sy in 20.12 fixed point (4096 = 1.0)
   public static final int drawGlyph(Graphics g, char ch, int x, int y, int sx, int sy, int extra, int extra2) {
      int idx;
      // An unmapped character draws nothing and returns -1, and callers then advance by
      // fallbackAdvance instead.
      if ((idx = glyphIndex(ch)) == -1) {
         return -1;
      } else {
         for (int r = 0; r < glyphRectX[idx].length; r++) {
            g.fillRect(
               x + (glyphRectX[idx][r] * sx + 4095 >> 12),
               y + (glyphRectY[idx][r] * sy + 4095 >> 12),
               x + ((glyphRectX[idx][r] + glyphRectW[idx][r]) * sx + 4095 >> 12) - (x + (glyphRectX[idx][r] * sx + 4095 >> 12)) + extra,
               y
                  + ((glyphRectY[idx][r] + glyphRectH[idx][r]) * sy + 4095 >> 12)
                  - (y + (glyphRectY[idx][r] * sy + 4095 >> 12))
                  + extra2
            );
         }

         return idx;
      }
   }

   public static final int drawText(Graphics g, String s, int x, int y, int sx, int sy, int flags) {
      return drawMultilineText(g, s, x, y, sx, sy, 0, 0, flags);
   }

   public static final int measureText(String s, int scale, int gap) {
      int w = 0;

      for (int i = 0; i < s.length(); i++) {
         int idx;
         if ((idx = glyphIndex(s.charAt(i))) != -1) {
            // A known glyph adds its scaled advance plus gap plus one scaled unit of spacing, with
            // no spacing after the final character. With scale 4096, advance 5 and gap 0 this is 6
            // per inner glyph. Unknown characters add fallbackAdvance and gap only.
            w += (glyphAdvance[idx] * scale + 4095 >> 12) + gap + (i == s.length() - 1 ? 0 : scale + 4095 >> 12);
         } else {
            w += fallbackAdvance * scale + 4095 >> 12;
            w += gap;
         }
      }

      return w;
   }

   // flags: 1 = center, 8 = right, 2 = vertical center, 32 = bottom, 64 = bottom without trailing gap
   public static final int drawMultilineText(Graphics g, String s, int x, int y, int sx, int sy, int extra, int extra2, int flags) {
      int yd = 0;
      int lines = 1;

      for (int i = 0; i < s.length(); i++) {
         if (s.charAt(i) == '\n') {
            lines++;
         }
      }

      // widths[l] is the offset subtracted from x for line l: the full line width when
      // right-aligned (8), half of it when centred (1). Flag 8 wins when both are set. With
      // neither flag every entry stays 0, so lines start at x.
      int[] widths = new int[lines];
      int l = 0;
      if ((flags & 1) == 1 || (flags & 8) == 8) {
         int w = 0;

         for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) != '\n') {
               int idx;
               if ((idx = glyphIndex(s.charAt(i))) != -1) {
                  w += (glyphAdvance[idx] * sx + 4095 >> 12) + extra + (i == s.length() - 1 ? 0 : sx + 4095 >> 12);
               } else {
                  w += fallbackAdvance * sx + 4095 >> 12;
                  w += extra;
               }
            } else {
               if ((flags & 8) == 8) {
                  widths[l] = w;
               } else if ((flags & 1) == 1) {
                  widths[l] = w / 2;
               }

               w = 0;
               l++;
            }
         }

         if (l < lines) {
            if ((flags & 8) == 8) {
               widths[l] = w;
            } else if ((flags & 1) == 1) {
               widths[l] = w / 2;
            }
         }
      }

      l = 0;
      int x1 = x - widths[0];
      if ((flags & 2) == 2) {
         y -= ((fontLineSpacing * sy * lines + 4095 >> 12) + extra2 - (2 * sy + 4095 >> 12)) / 2;
      } else if ((flags & 32) == 32) {
         y -= (fontLineSpacing * sy * lines + 4095 >> 12) + extra2;
      } else if ((flags & 64) == 64) {
         y = y - ((fontLineSpacing * sy * lines + 4095 >> 12) + extra2) + (2 * sy + 4095 >> 12);
      }

      for (int i = 0; i < s.length(); i++) {
         if (s.charAt(i) != '\n') {
            int idx;
            if ((idx = drawGlyph(g, s.charAt(i), x1, y, sx, sy, extra, extra2)) != -1) {
               // The pen moves by advance plus one scaled unit plus extra after every drawn glyph,
               // including the last one. The returned width therefore includes that trailing
               // spacing.
               x1 += (glyphAdvance[idx] * sx + 4095 >> 12) + (sx + 4095 >> 12) + extra;
            } else {
               x1 += fallbackAdvance * sx + 4095 >> 12;
               x1 += extra;
            }
         } else {
            l++;
            x1 = x - widths[l];
            // This step truncates instead of rounding up. With fontLineSpacing 10 at sy 4096, each
            // newline moves down (12 * 4096) >> 12 = 12 pixels.
            y += (fontLineSpacing + 2) * sy >> 12;
         }
      }

      // Returns the pen position of the last line relative to x.
      return x1 - x;
   }

   /**
    * The rectangle is half-open: the right and bottom edges are outside.
    */
   public static final boolean inRect(int x, int y, int rx, int ry, int rw, int rh) {
      return x >= rx && x < rx + rw && y >= ry && y < ry + rh;
   }

   /**
    * Rows are laid out for a 240x320 reference and scaled to the screen. For example, at
    * screenHeight 640 row 1 starts at y = 438. The fourth hit zone uses row slot 4, skipping slot
    * 3, and selects the last menu entry. The other zones select relative to menuTop.
    */
   public static final int hitTestTopMenu(int x, int y) {
      for (int i = 0; i < 4; i++) {
         int r = i == 3 ? 4 : i;
         if (inRect(x, y, 2, (194 + 25 * r) * screenHeight / 320, screenWidth2 - 4, 23 * screenHeight / 320)) {
            if (i == 3) {
               selectedIndex = menuSize - 1;
            } else {
               selectedIndex = menuTop + i;
            }

            return i;
         }
      }

      return -1;
   }

   public static final int hitTestLevelMenu(int x, int y) {
      // Touches are ignored until animFrame3 reaches 5 and while closingStep is 0 or more. Seven
      // rows shrink by one for each of the two config flags.
      if (animFrame3 >= 5 && closingStep < 0) {
         int n = 7;
         if (GameConfig.musicEnabled) {
            n--;
         }

         if (GameConfig.hideExtraOption) {
            n--;
         }

         for (int ix = 0; ix < n; ix++) {
            if (inRect(x, y, 2 * screenWidth2 / 240, (57 + 24 * ix) * screenHeight / 320, 236 * screenWidth2 / 240, 23 * screenHeight / 320)) {
               selectedIndex = ix;
               return ix;
            }
         }
      }

      return -1;
   }

   public static final int hitTestModeMenu(int x, int y) {
      for (int i = 0; i < 2; i++) {
         if (inRect(x, y, 0, (141 + 25 * i) * screenHeight / 320, screenWidth2 - 4, 23 * screenHeight / 320)) {
            selectedIndex = i;
            return i;
         }
      }

      return -1;
   }

   public static final int hitTestBottomMenu(int x, int y) {
      for (int i = 0; i < 2; i++) {
         if (inRect(x, y, 0, screenHeight - (98 + 25 * i) * screenHeight / 320, screenWidth2 - 4, 23 * screenHeight / 320)) {
            selectedIndex = i;
            return i;
         }
      }

      return -1;
   }

   public static final int hitTestConfirm(int x, int y) {
      // Two buttons sit on one row: left returns 0, right returns 1, and anywhere else returns -1
      // without changing selectedIndex.
      if (inRect(x, y, 18 * screenWidth2 / 240, 131 * screenHeight / 320, 50 * screenWidth2 / 240, 22 * screenHeight / 320)) {
         selectedIndex = 0;
         return 0;
      } else if (inRect(x, y, 172 * screenWidth2 / 240, 131 * screenHeight / 320, 50 * screenWidth2 / 240, 22 * screenHeight / 320)) {
         selectedIndex = 1;
         return 1;
      } else {
         return -1;
      }
   }

   public static final int hitTestPrompt(int x, int y) {
      if (inRect(x, y, 18 * screenWidth2 / 240, 131 * screenHeight / 320, 50 * screenWidth2 / 240, 22 * screenHeight / 320)) {
         selectedIndex = 0;
         return 0;
      } else if (inRect(x, y, 172 * screenWidth2 / 240, 131 * screenHeight / 320, 50 * screenWidth2 / 240, 22 * screenHeight / 320)) {
         selectedIndex = 1;
         return 1;
      } else {
         return -1;
      }
   }

   public static final int hitTestFiveRows(int x, int y) {
      for (int i = 0; i < 5; i++) {
         if (inRect(x, y, 0, (141 + 25 * i) * screenHeight / 320, screenWidth2, 23 * screenHeight / 320)) {
            selectedIndex = i;
            return i;
         }
      }

      return -1;
   }

   public static final int hitTestTwoRows(int x, int y) {
      for (int i = 0; i < 2; i++) {
         if (inRect(x, y, 0, (194 + 25 * i) * screenHeight / 320, screenWidth2, 23 * screenHeight / 320)) {
            selectedIndex = i;
            return i;
         }
      }

      return -1;
   }
}
