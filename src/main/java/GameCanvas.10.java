import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Static state and drawing routines for the game canvas. Layout in drawResults uses a 240 by 320
 * design space, and each value is scaled by screenWidth/240 or screenHeight/320.
 */
public final class GameCanvas
extends Canvas
implements Runnable, PlayerListener
{
    public static int canvasSize = 640;

    public static String message;

    public static int mode;

    public static boolean demoMode = false;

    public static boolean finished = false;

    public static int unlockedCount = 0;

    public static byte difficulty = 1;

    /**
     * Best time per level in ticks; drawResults converts them at 22 ticks per second.
     */
    public static int[] bestTimes;

    public static int[] itemCounts;

    /**
     * Values 0 to 5 map to ranks D to S+ in drawResults; 4 or more marks the card as perfect.
     */
    public static int[] bestStars;

    public static int animationTick = 0;

    public static int coinCount = 0;

    public static int animItemY;

    public static int flipCounter;

    public static int scrollOffset;

    public static String[] labels;

    public static String[] lines;

    public static int enterCount;

    public static int leaveCount;

    public static int frameCounter = 0;

    public static Image[][] spriteSheets;

    public static short[][] frameCounts;

    public static short[][][] offsetX;

    public static short[][][] offsetY;

    /**
     * Highlight colours are indexed by a counter modulo the length, so any non-negative counter is
     * a valid index.
     */
    public static int[] palette = { 16689590, 16687083, 15638014, 13871614, 11910910, 10604542, 9886462, 4061341, 8454021,
            11403098, 15659548, 16765557, 16760196 };

    public static Graphics screenGraphics;

    public static byte fontCharHeight;

    public static short[] defaultScores;

    public static String[] levelNames;

    public static int screenWidth;

    public static int screenHeight;

    /**
     * Draws the level card grid. It fades in while enterCount is below 8 and fades out once
     * leaveCount is non-negative; fade-in takes precedence when both hold.
     */
    public static final void drawResults(Graphics graphics) {
        int unusedOffset = 0;
        int fade = 100;
        if (enterCount < 8) {
            // Fade is a percentage, so enterCount 2 gives 100 * 2 / 8 = 25.
            fade = 100 * enterCount / 8;
        } else if (leaveCount >= 0) {
            fade = 100 * leaveCount / 8;
        }
        int borderColor = 3881787;
        int headerColor = 8224125;
        int titleColor = 16777215;
        int shadowX = 0;
        int shadowY = 0;
        int footerColor = blendColor(16777215, 0, fade);
        int spareColor = 0;
        int highlightColor = palette[frameCounter % palette.length];
        int lightColor = 11119017;
        int darkColor = 3881787;
        int panelColor = 14869218;
        int lockedColor = 13553358;
        int backLabelColor;
        if (enterCount < 8) {
            int glowX = 0;
            int glowY = 0;
            backLabelColor = blendColor(16777215, 3881787, fade);
            footerColor = blendColor(16777215, 0, fade);
            borderColor = blendColor(8421504, 3881787, fade);
            headerColor = blendColor(16777215, 8421504, fade);
            titleColor = blendColor(8421504, 16777215, fade);
            lightColor = blendColor(16777215, 11119017, fade);
            darkColor = blendColor(16777215, 3881787, fade);
            panelColor = blendColor(16777215, 14869218, fade);
            highlightColor = blendColor(16777215, palette[frameCounter % palette.length], fade);
            lockedColor = blendColor(16777215, 13553358, fade);
        } else if (leaveCount >= 0) {
            int glowX = 0;
            int glowY = 0;
            backLabelColor = blendColor(16777215, 3881787, fade);
            borderColor = blendColor(8421504, 3881787, fade);
            headerColor = blendColor(16777215, 8421504, fade);
            titleColor = blendColor(8421504, 16777215, fade);
            lightColor = blendColor(16777215, 11119017, fade);
            darkColor = blendColor(16777215, 3881787, fade);
            panelColor = blendColor(16777215, 14869218, fade);
            highlightColor = blendColor(16777215, palette[frameCounter % palette.length], fade);
            lockedColor = blendColor(16777215, 13553358, fade);
        } else {
            int glowX = 0;
            int glowY = 0;
            backLabelColor = blendColor(16777215, 3881787, fade);
        }
        screenGraphics.setColor(16777215);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);

        screenGraphics.setColor(borderColor);
        // Design units scale to the screen, so on a 480 by 640 screen the 18-unit header is 18 *
        // 640 / 320 = 36 pixels tall.
        screenGraphics.fillRect(2, 2, screenWidth - 8 + 4, 18 * screenHeight / 320 + 4);
        screenGraphics.setColor(headerColor);
        screenGraphics.fillRect(4, 4, screenWidth - 8, 18 * screenHeight / 320);
        screenGraphics.setColor(titleColor);
        drawMultilineText(screenGraphics, labels[13], 30 * screenWidth / 240, 6 * screenHeight / 320, 6144 * screenWidth / 240,
                6144 * screenHeight / 320, 0 * screenWidth / 240, 0 * screenHeight / 320, 20);
        // The panel clip covers design rows 57 to 277, so cards scrolled by animItemY are cut off
        // at its edges.
        screenGraphics.setClip(3 * screenWidth / 240, 57 * screenHeight / 320, 231 * screenWidth / 240, 220 * screenHeight / 320);
        screenGraphics.setColor(panelColor);
        screenGraphics.fillRect(9 * screenWidth / 240, (65 - animItemY) * screenHeight / 320, 103 * screenWidth / 240,
                55 * screenHeight / 320);
        screenGraphics.setColor(16777215);
        screenGraphics.fillRect(9 * screenWidth / 240 + 3, 65 * screenHeight / 320 + 3 - animItemY * screenHeight / 320,
                89 * screenWidth / 240, 55 * screenHeight / 320 - 6);
        screenGraphics.setColor(panelColor);
        screenGraphics.fillTriangle(101 * screenWidth / 240, (67 - animItemY) * screenHeight / 320, 101 * screenWidth / 240,
                (118 - animItemY) * screenHeight / 320, 51 * screenWidth / 240, (118 - animItemY) * screenHeight / 320);

        // Taking the frame modulo the sheet's frame count keeps the index inside sprite sheet 7.
        int frame = frameCounter % frameCounts[7][0];
        graphics.drawImage(spriteSheets[7][frame], 2 * screenWidth / 240 + offsetX[7][0][frame],
                62 * screenHeight / 320 + offsetY[7][0][frame] - animItemY * screenHeight / 320, 20);

        screenGraphics.setColor(darkColor);
        drawMultilineText(screenGraphics, "X", 46 * screenWidth / 240, (91 - animItemY) * screenHeight / 320,
                2048 * screenWidth / 240, 2048 * screenHeight / 320, 1 * screenWidth / 240, 1 * screenHeight / 320, 3);

        drawMultilineText(screenGraphics, new StringBuffer().append(coinCount).toString(), 64 * screenWidth / 240,
                (89 - animItemY) * screenHeight / 320, 4096 * screenWidth / 240, 4096 * screenHeight / 320,
                1 * screenWidth / 240, 0 * screenHeight / 320, 65);

        drawMultilineText(screenGraphics, new StringBuffer().append(animationTick).toString(), 77 * screenWidth / 240,
                (105 - animItemY) * screenHeight / 320, 4096 * screenWidth / 240, 4096 * screenHeight / 320,
                1 * screenWidth / 240, 0 * screenHeight / 320, 68);

        // slash between the two counts
        for (int step = 0; step < 7; step++) {
            screenGraphics.fillRect((69 + step) * screenWidth / 240, (98 - step - animItemY) * screenHeight / 320,
                    2 * screenWidth / 240, 2 * screenHeight / 320);
        }
        for (int level = 0; level < levelNames.length; level++) {
            int scale = 4096;
            int extraX = 0;
            int extraY = 0;
            int phase;
            int backSide;
            // every card flips each 100 ticks; scale (4096 = 1.0) shrinks and grows over 8 ticks around the flip
            if ((phase = flipCounter - level) % 200 < 100) {
                backSide = 0;
                // The phase > 8 test skips the grow-in on the first cycle only; phase 204 gives
                // 204 % 200 = 4 and scale 4096 * 4 / 8 = 2048. A negative phase, when flipCounter
                // is below level, leaves the front side at full scale.
                if (phase > 8 && phase % 200 < 8) {
                    scale = 4096 * (phase % 200) / 8;
                } else if (phase % 200 >= 92) {
                    // Shrinks toward the flip: phase 92 gives 3584, and phase 99 gives 0.
                    scale = 4096 * (100 - (phase % 200 + 1)) / 8;
                }
            } else {
                backSide = 1;
                if (phase % 200 < 108) {
                    // Grows after the flip: phase 100 gives 0, and phase 107 gives 3584.
                    scale = 4096 * (phase % 200 - 100) / 8;
                } else if (phase % 200 >= 192) {
                    scale = 4096 * (200 - (phase % 200 + 1)) / 8;
                }
            }
            int textScale = scale;
            // The shape scale never drops below 256 (1/16), so the card keeps some width.
            // textScale keeps the unclamped value.
            if (scale < 256) {
                scale = 256;
            }
            // Text is hidden while the card is narrower than about a quarter of its width.
            if (textScale < 1000) {
                textScale = 0;
            }
            int extra = 0;
            int perfect = 0;
            if (bestStars[level] >= 4) {
                perfect = 1;
            }
            int cardX;
            int cardY;
            // Both branches give slot = level + 2, with four cards per row. Level 5 is slot 7, so
            // cardX = 5 + 58 * 3 = 179 and cardY = 61 + 67 = 128.
            if (level < 2) {
                int slot = level + 2;
                cardX = 5 + 58 * (slot % 4);
                cardY = 61 + 67 * (slot / 4);
            } else {
                int slot = level - 2 + 4;
                cardX = 5 + 58 * (slot % 4);
                cardY = 61 + 67 * (slot / 4);
            }
            // centerX is the middle of the 53-unit card. A point x is squashed toward it as
            // centerX - ((centerX - x) * scale >> 12). With cardX 5 and scale 2048, the left edge
            // moves from 5 to 31 - 13 = 18.
            int centerX = cardX + 26;
            int top;
            // Skips cards lying wholly outside the panel clip band.
            if ((top = cardY - animItemY) * screenHeight / 320 <= -67 * screenHeight / 320
                    || top * screenHeight / 320 > 277 * screenHeight / 320) continue;
            if (perfect != 0) {
                for (int pass = 0; pass < 2; pass++) {
                    // clipRect intersects with the current clip. The setClip at the end of each
                    // pass must restore the panel clip, or later passes and cards would stay
                    // clipped to this card.
                    screenGraphics.clipRect((centerX - ((centerX - cardX) * scale >> 12)) * screenWidth / 240 - 2,
                            top * screenHeight / 320 - 2, (53 * screenWidth / 240 + 4) * scale >> 12,
                            61 * screenHeight / 320 + 4);

                    // Anchor 20 is Graphics.TOP | LEFT. The two passes shift the frame sprites one
                    // pixel apart.
                    graphics.drawImage(spriteSheets[20][(frameCounter + 3) % frameCounts[20][0]], cardX * screenWidth / 240,
                            (top - 1) * screenHeight / 320 - pass, 20);

                    graphics.drawImage(spriteSheets[20][(frameCounter + 7) % frameCounts[20][0]], cardX * screenWidth / 240,
                            (top + 61) * screenHeight / 320 + pass, 20);

                    graphics.drawImage(spriteSheets[21][(frameCounter + 9) % frameCounts[21][0]],
                            (centerX - ((centerX - (cardX - 1)) * scale >> 12)) * screenWidth / 240 - pass,
                            top * screenHeight / 320 - 2, 20);

                    graphics.drawImage(spriteSheets[21][frameCounter % frameCounts[21][0]],
                            (centerX - ((centerX - (cardX + 53)) * scale >> 12)) * screenWidth / 240 + pass,
                            top * screenHeight / 320 - 2, 20);

                    screenGraphics.setClip(3 * screenWidth / 240, 57 * screenHeight / 320, 231 * screenWidth / 240,
                            220 * screenHeight / 320);
                }
            } else {
                screenGraphics.setColor(lightColor);
                // Locked cards are drawn at full size and never use scale.
                if (unlockedCount > level) {
                    screenGraphics.fillRect((centerX - ((centerX - (cardX + 2)) * scale >> 12)) * screenWidth / 240,
                            (top + 2) * screenHeight / 320, (53 * scale >> 12) * screenWidth / 240, 61 * screenHeight / 320);
                } else {
                    screenGraphics.fillRect((cardX + 2) * screenWidth / 240, (top + 2) * screenHeight / 320,
                            53 * screenWidth / 240, 61 * screenHeight / 320);
                }
            }
            if (unlockedCount > level) {
                screenGraphics.setColor(darkColor);
                screenGraphics.fillRect((centerX - ((centerX - cardX) * scale >> 12)) * screenWidth / 240,
                        top * screenHeight / 320, (53 * scale >> 12) * screenWidth / 240, 61 * screenHeight / 320);

                if (perfect != 0) {
                    screenGraphics.setColor(highlightColor);
                    screenGraphics.fillRect((centerX - ((centerX - (cardX + 1)) * scale >> 12)) * screenWidth / 240,
                            (top + 1) * screenHeight / 320, (51 * scale >> 12) * screenWidth / 240, 14 * screenHeight / 320);
                }

                if (perfect != 0) {
                    screenGraphics.setColor(darkColor);
                } else {
                    screenGraphics.setColor(lightColor);
                }

                if (difficulty != 0) {
                    drawMultilineText(screenGraphics, labels[27],
                            (centerX - ((centerX - (cardX + 4)) * scale >> 12)) * screenWidth / 240,
                            (top + 13) * screenHeight / 320, (2048 * textScale >> 12) * screenWidth / 240,
                            4096 * screenHeight / 320, (1 * textScale >> 12) * screenWidth / 240, 0 * screenHeight / 320, 68);
                }

                // Level numbers are zero-padded to two digits, so level 0 shows "01".
                drawMultilineText(screenGraphics, level + 1 < 10 ? new StringBuffer("0").append(level + 1).toString()
                        : new StringBuffer().append(level + 1).toString(),
                        (centerX - ((centerX - (cardX + 33)) * scale >> 12)) * screenWidth / 240,
                        (top + 13) * screenHeight / 320, (3276 * textScale >> 12) * screenWidth / 240,
                        8192 * screenHeight / 320, (1 * textScale >> 12) * screenWidth / 240, 0 * screenHeight / 320, 68);

                if (backSide != 0) {
                    screenGraphics.setColor(lightColor);
                    screenGraphics.fillRect((centerX - ((centerX - (cardX + 1)) * scale >> 12)) * screenWidth / 240,
                            (top + 17) * screenHeight / 320, (51 * scale >> 12) * screenWidth / 240, 43 * screenHeight / 320);
                    // grid of item boxes, five per row
                    for (int item = 0; item < defaultScores[level]; item++) {
                        int column = item % 5;
                        int row = item / 5;
                        // Boxes sit on a 10 by 9 unit pitch. Item 7 is column 2, row 1, so it is
                        // offset by 20 and 9.
                        int itemX = column * 10;
                        int itemY = row * 9;
                        // While leaving, boxes use fixed colours. Otherwise collected boxes cycle
                        // the palette, offset per item and level.
                        if (leaveCount >= 0) {
                            if (itemCounts[level] > item) {
                                screenGraphics.setColor(highlightColor);
                            } else {
                                screenGraphics.setColor(darkColor);
                            }
                        } else if (itemCounts[level] > item) {
                            screenGraphics.setColor(palette[(frameCounter - item - level) % palette.length]);
                        } else {
                            screenGraphics.setColor(headerColor);
                        }

                        screenGraphics.fillRect((centerX - ((centerX - (cardX + itemX + 4)) * scale >> 12)) * screenWidth / 240,
                                (top + itemY + 21) * screenHeight / 320, (6 * scale >> 12) * screenWidth / 240,
                                6 * screenHeight / 320);
                    }
                } else {
                    screenGraphics.setColor(16777215);
                    screenGraphics.fillRect((centerX - ((centerX - (cardX + 1)) * scale >> 12)) * screenWidth / 240,
                            (top + 17) * screenHeight / 320, (51 * scale >> 12) * screenWidth / 240, 12 * screenHeight / 320);

                    if (perfect != 0) {
                        screenGraphics.setColor(16777215);
                    } else {
                        screenGraphics.setColor(panelColor);
                    }
                    screenGraphics.fillRect((centerX - ((centerX - (cardX + 1)) * scale >> 12)) * screenWidth / 240,
                            (top + 31) * screenHeight / 320, (51 * scale >> 12) * screenWidth / 240, 29 * screenHeight / 320);

                    // best time is stored in ticks, 22 ticks per second
                    int minutes = bestTimes[level] / 22 / 60;
                    int seconds = bestTimes[level] / 22 % 60;
                    // With 2000 ticks: 2000 / 22 = 90 s gives 1 min 30 s, and 100 * (2000 % 22) /
                    // 22 = 100 * 20 / 22 = 90 hundredths, shown as 01:30:90.
                    int hundredths = 100 * (bestTimes[level] % 22) / 22;
                    screenGraphics.setColor(darkColor);

                    drawMultilineText(screenGraphics, new StringBuffer()
                            .append(minutes < 10 ? new StringBuffer("0").append(minutes).toString()
                            : new StringBuffer().append(minutes).toString()).toString(),
                            (centerX - ((centerX - (cardX + 3)) * scale >> 12)) * screenWidth / 240,
                            (top + 27) * screenHeight / 320, (2457 * textScale >> 12) * screenWidth / 240,
                            6144 * screenHeight / 320, (1 * textScale >> 12) * screenWidth / 240, 0 * screenHeight / 320, 68);

                    screenGraphics.setColor(lightColor);

                    drawMultilineText(screenGraphics, ":", (centerX - ((centerX - (cardX + 3 + 14)) * scale >> 12)) * screenWidth / 240,
                            (top + 27) * screenHeight / 320, (4096 * textScale >> 12) * screenWidth / 240,
                            4096 * screenHeight / 320, (1 * textScale >> 12) * screenWidth / 240, 1 * screenHeight / 320, 68);

                    screenGraphics.setColor(darkColor);

                    drawMultilineText(screenGraphics, seconds < 10 ? new StringBuffer("0").append(seconds).toString()
                            : new StringBuffer().append(seconds).toString(),
                            (centerX - ((centerX - (cardX + 3 + 17)) * scale >> 12)) * screenWidth / 240,
                            (top + 27) * screenHeight / 320, (2457 * textScale >> 12) * screenWidth / 240,
                            6144 * screenHeight / 320, (1 * textScale >> 12) * screenWidth / 240, 0 * screenHeight / 320, 68);

                    screenGraphics.setColor(lightColor);

                    drawMultilineText(screenGraphics, ":", (centerX - ((centerX - (cardX + 3 + 31)) * scale >> 12)) * screenWidth / 240,
                            (top + 27) * screenHeight / 320, (4096 * textScale >> 12) * screenWidth / 240,
                            4096 * screenHeight / 320, (1 * textScale >> 12) * screenWidth / 240, 1 * screenHeight / 320, 68);

                    screenGraphics.setColor(darkColor);

                    drawMultilineText(screenGraphics, hundredths < 10 ? new StringBuffer("0").append(hundredths).toString()
                            : new StringBuffer().append(hundredths).toString(),
                            (centerX - ((centerX - (cardX + 3 + 34)) * scale >> 12)) * screenWidth / 240,
                            (top + 27) * screenHeight / 320, (2457 * textScale >> 12) * screenWidth / 240,
                            6144 * screenHeight / 320, (1 * textScale >> 12) * screenWidth / 240, 0 * screenHeight / 320, 68);

                    screenGraphics.setColor(lightColor);

                    drawMultilineText(screenGraphics, labels[26], (centerX - ((centerX - (cardX + 3)) * scale >> 12)) * screenWidth / 240,
                            (top + 32) * screenHeight / 320, (2048 * textScale >> 12) * screenWidth / 240,
                            4096 * screenHeight / 320, (1 * textScale >> 12) * screenWidth / 240, 0 * screenHeight / 320, 20);

                    // A bestStars value outside 0 to 5 leaves the empty rank and takes the last
                    // branch.
                    String rank = "";
                    if (bestStars[level] == 0) {
                        rank = "D.";
                    } else if (bestStars[level] == 1) {
                        rank = "C.";
                    } else if (bestStars[level] == 2) {
                        rank = "B.";
                    } else if (bestStars[level] == 3) {
                        rank = "A.";
                    } else if (bestStars[level] == 4) {
                        rank = "S";
                    } else if (bestStars[level] == 5) {
                        rank = "S+";
                    }

                    // These == tests compare references. They match only because rank is assigned
                    // nothing but string literals, which Java interns. A rank built at runtime
                    // would fall through to the last branch.
                    if (rank == "S+") {
                        screenGraphics.setColor(lightColor);

                        // A shadow copy is drawn 2 units down and right first. Its returned width
                        // places the "+" after the S.
                        int letterWidth = drawMultilineText(screenGraphics, "S",
                                (centerX - ((centerX - (cardX + 15 + 2)) * scale >> 12)) * screenWidth / 240,
                                (top + 57 + 2) * screenHeight / 320, (10240 * textScale >> 12) * screenWidth / 240,
                                8192 * screenHeight / 320, (2 * textScale >> 12) * screenWidth / 240, 2 * screenHeight / 320, 68);

                        screenGraphics.setColor(highlightColor);

                        drawMultilineText(screenGraphics, "S", (centerX - ((centerX - (cardX + 15)) * scale >> 12)) * screenWidth / 240,
                                (top + 57) * screenHeight / 320, (10240 * textScale >> 12) * screenWidth / 240,
                                8192 * screenHeight / 320, (2 * textScale >> 12) * screenWidth / 240, 2 * screenHeight / 320, 68);

                        screenGraphics.setColor(highlightColor);

                        drawMultilineText(screenGraphics, "+",
                                (centerX - ((centerX - (cardX + 15 + letterWidth)) * scale >> 12)) * screenWidth / 240,
                                (top + 57) * screenHeight / 320, (6144 * textScale >> 12) * screenWidth / 240,
                                6144 * screenHeight / 320, (1 * textScale >> 12) * screenWidth / 240, 1 * screenHeight / 320, 68);
                    } else if (rank == "S") {
                        screenGraphics.setColor(lightColor);
                        drawMultilineText(screenGraphics, rank,
                                (centerX - ((centerX - (cardX + 15 + 2)) * scale >> 12)) * screenWidth / 240,
                                (top + 57 + 2) * screenHeight / 320, (10240 * textScale >> 12) * screenWidth / 240,
                                8192 * screenHeight / 320, (2 * textScale >> 12) * screenWidth / 240, 2 * screenHeight / 320, 68);

                        screenGraphics.setColor(highlightColor);

                        drawMultilineText(screenGraphics, rank, (centerX - ((centerX - (cardX + 15)) * scale >> 12)) * screenWidth / 240,
                                (top + 57) * screenHeight / 320, (10240 * textScale >> 12) * screenWidth / 240,
                                8192 * screenHeight / 320, (2 * textScale >> 12) * screenWidth / 240, 2 * screenHeight / 320, 68);
                    } else {
                        screenGraphics.setColor(darkColor);

                        drawMultilineText(screenGraphics, rank, (centerX - ((centerX - (cardX + 4)) * scale >> 12)) * screenWidth / 240,
                                (top + 57) * screenHeight / 320, (4096 * textScale >> 12) * screenWidth / 240,
                                6144 * screenHeight / 320, (1 * textScale >> 12) * screenWidth / 240, 0 * screenHeight / 320, 68);
                    }
                }

                screenGraphics.setColor(darkColor);
                // The outline ends at 53 - 1 and 61 - 1, so it stays inside the 53 by 61 card.
                screenGraphics.drawLine((centerX - ((centerX - cardX) * scale >> 12)) * screenWidth / 240, top * screenHeight / 320,
                        (centerX - ((centerX - (cardX + 53 - 1)) * scale >> 12)) * screenWidth / 240, top * screenHeight / 320);

                screenGraphics.drawLine((centerX - ((centerX - (cardX + 53 - 1)) * scale >> 12)) * screenWidth / 240,
                        top * screenHeight / 320, (centerX - ((centerX - (cardX + 53 - 1)) * scale >> 12)) * screenWidth / 240,
                        (top + 61 - 1) * screenHeight / 320);

                screenGraphics.drawLine((centerX - ((centerX - (cardX + 53 - 1)) * scale >> 12)) * screenWidth / 240,
                        (top + 61 - 1) * screenHeight / 320, (centerX - ((centerX - cardX) * scale >> 12)) * screenWidth / 240,
                        (top + 61 - 1) * screenHeight / 320);

                screenGraphics.drawLine((centerX - ((centerX - cardX) * scale >> 12)) * screenWidth / 240,
                        (top + 61 - 1) * screenHeight / 320, (centerX - ((centerX - cardX) * scale >> 12)) * screenWidth / 240,
                        top * screenHeight / 320);
            } else {
                screenGraphics.setColor(lockedColor);
                screenGraphics.fillRect((cardX + 4) * screenWidth / 240, (top + 4) * screenHeight / 320, 49 * screenWidth / 240,
                        57 * screenHeight / 320);

                screenGraphics.setColor(lightColor);

                if (difficulty != 0) {
                    drawMultilineText(screenGraphics, labels[27], (cardX + 2 + 4) * screenWidth / 240,
                            (top + 2 + 13) * screenHeight / 320, 2048 * screenWidth / 240, 4096 * screenHeight / 320,
                            1 * screenWidth / 240, 0 * screenHeight / 320, 68);
                }

                drawMultilineText(screenGraphics, level + 1 < 10 ? new StringBuffer("0").append(level + 1).toString()
                        : new StringBuffer().append(level + 1).toString(), (cardX + 2 + 33) * screenWidth / 240,
                        (top + 2 + 13) * screenHeight / 320, 3276 * screenWidth / 240, 8192 * screenHeight / 320,
                        1 * screenWidth / 240, 0 * screenHeight / 320, 68);

                screenGraphics.fillTriangle((cardX + 2 + 1) * screenWidth / 240, (top + 2 + 15) * screenHeight / 320,
                        (cardX + 2 + 47) * screenWidth / 240, (top + 2 + 15) * screenHeight / 320,
                        (cardX + 2 + 1) * screenWidth / 240, (top + 2 + 61) * screenHeight / 320);
            }
        }
        // Restores the full-screen clip before the footer and arrows, which lie outside the panel.
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        screenGraphics.setColor(backLabelColor);

        drawMultilineText(screenGraphics, labels[2], 30 * screenWidth / 240, 291 * screenHeight / 320, 6144 * screenWidth / 240,
                6144 * screenHeight / 320, 1 * screenWidth / 240, 0 * screenHeight / 320, 20);

        screenGraphics.setColor(footerColor);
        drawFooter(screenGraphics);
        drawFrame(screenGraphics);
        // The arrows bob 0 to 2 units, stepping every two frames; the top arrow moves up and the
        // bottom one moves down.
        drawArrow(screenGraphics, 110 * screenWidth / 240, (39 - frameCounter / 2 % 3) * screenHeight / 320, 16);

        drawArrow(screenGraphics, 110 * screenWidth / 240, (281 + frameCounter / 2 % 3) * screenHeight / 320, 32);
    }

    /**
     * Splits text into the static lines array. Breaks go at the last space or newline before the
     * width reaches maxWidth, and the break character is dropped. Empty text yields zero lines.
     */
    public static final void wrapText(String text, int maxWidth, int scaleX, int scaleY) {
        int width = 0;
        int lineStart = 0;
        int lastBreak = 0;
        Vector vector = new Vector();
        int index;
        for (index = 0; index < text.length(); index++) {
            if (text.charAt(index) == ' ' || text.charAt(index) == '\n') {
                lastBreak = index;
            }
            int glyphEnd;
            // glyph width plus one pixel of spacing at this scale
            if ((width = (glyphEnd = width + measureText(text.substring(index, index + 1), scaleX, scaleY))
                    + (scaleX + 4095 >> 12)) >= maxWidth || text.charAt(index) == '\n') {
                // If there has been no space since the line start, the line is cut at the current
                // index instead of at a word boundary.
                if (lastBreak == lineStart) {
                    vector.addElement(text.substring(lineStart, index));
                    lineStart = lastBreak = index + 1;
                    width = 0;
                } else {
                    vector.addElement(text.substring(lineStart, lastBreak));
                    // Rescans from the break. The loop increment then moves past the break
                    // character.
                    index = lastBreak;
                    lastBreak++;
                    lineStart = lastBreak;
                    width = 0;
                }
            }
        }

        // Trailing text is added only if it has width, so text ending in a break adds no empty
        // line.
        if (width != 0) {
            vector.addElement(text.substring(lineStart, index));
        }
        lines = new String[vector.size()];
        for (int n = 0; n < vector.size(); n++) {
            lines[n] = (String) vector.elementAt(n);
        }
        vector.removeAllElements();
    }

    public static final void drawFooter(Graphics graphics) {
        drawFooterText(graphics, 3947580, 12566463);
    }

    /**
     * Fills the bottom 9 design rows and scrolls the credit text leftward as a marquee. Every call
     * advances scrollOffset.
     */
    public static final void drawFooterText(Graphics graphics, int backgroundColor, int textColor) {
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, screenHeight - 9 * screenHeight / 320, screenWidth, 9 * screenHeight / 320);
        graphics.setColor(textColor);
        // The scroll period is screenWidth plus 10 or 5 character heights. With width 240,
        // fontCharHeight 8 and no demo: period 280, so scrollOffset 300 gives x = 240 + 10 - 20 =
        // 230.
        drawText(screenGraphics, demoMode ? "demo version - acme studio 2009" : "acme studio 2009",
                screenWidth + 10 - scrollOffset % (screenWidth + (demoMode ? 10 : 5) * fontCharHeight),
                screenHeight - 9 * screenHeight / 320, 4096 * screenWidth / 240, 4096 * screenHeight / 320, 20);

        // second copy so the scrolling text wraps around seamlessly
        if (scrollOffset > screenWidth / 2) {
            // This copy sits exactly one period to the left of the first.
            drawText(screenGraphics, demoMode ? "demo version - acme studio 2009" : "acme studio 2009",
                    screenWidth + 10 - (scrollOffset % (screenWidth + (demoMode ? 10 : 5) * fontCharHeight)
                            + (screenWidth + (demoMode ? 10 : 5) * fontCharHeight)),
                    screenHeight - 9 * screenHeight / 320, 4096 * screenWidth / 240, 4096 * screenHeight / 320, 20);
        }

        // Scroll speed is one pixel per call, so it depends on how often the footer is drawn.
        scrollOffset++;
    }
}
