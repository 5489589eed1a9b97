import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    public static int screenWidth = 640;
    public static int frameCounter = 0;
    public static int closingStep = 0;
    public static short defaultScores[];
    public static int screenHeight;
    public static int screenWidth2;
    public static int bestTimes[];
    public static int bestStars[];
    public static int itemCounts[];
    public static int unlockedCount = 0;
    public static String statusText;
    public static boolean paused2;
    public static boolean ready;
    public static int coinCount = 0;
    public static byte difficulty2 = 1;
    public static String labels[];
    public static Image frame0Image;
    public static short frameCounts2[][];
    public static Image spriteSheets[][];
    public static Graphics screenGraphics;
    public static int palette[] = {
        0xFEA9B6, 0xFE9FEB, 0xEE9DFE, 0xD3A9FE, 0xB5BEFE, 0xA1CFFE,
        0x96DAFE, 0x3DF89D, 0x80FF85, 0xADFF5A, 0xEEF21C, 0xFFD275, 0xFFBD84
    };

    public static final void drawSlot(Graphics graphics, int x, int y, int alpha, int tint, int slot) {
        int colorDim = blendColor(tint, 0xA9A9A9, alpha);
        int colorMain = blendColor(tint, 0x3B3B3B, alpha);
        int colorPanel = blendColor(tint, 0xE2E2E2, alpha);
        int colorAccent = blendColor(tint, palette[frameCounter % (palette.length)], alpha);
        int colorBg = blendColor(tint, 0xCECECE, alpha);
        int colorLight = blendColor(tint, 0xFFFFFF, alpha);

        int progressOffset;
        // horizontal card-flip width factor, 12-bit fixed point
        int scale = 1 << 12;
        int scaleClamped;
        boolean isStarred;

        int flipped = 0; //0 or 1

        // The card flips on a 200-tick cycle taken from coinCount - slot, so neighbouring slots
        // run one tick apart. The first 100 ticks show the front and the next 100 the back. Width
        // ramps over 8 ticks at each edge, in 12-bit fixed point: phase 4 gives 4096*4/8 = 2048,
        // half width, and phase 99 gives 0. Negative offsets stay on the front at full width.
        if (((progressOffset = coinCount - slot) % 200) < 100) {
            flipped = 0;
            // The progressOffset > 8 test skips the opening ramp on the first cycle, so a card
            // starts fully open rather than growing from zero.
            if (progressOffset > 8 && progressOffset % 200 < 8) {
                scale = (1 << 12) * (progressOffset % 200) / 8;
            } else if (progressOffset % 200 >= 100 - 8) {
                scale = (1 << 12) * (100 - ((progressOffset % 200) + 1)) / 8;
            }
        } else {
            flipped = 1;
            if (progressOffset % 200 < 100 + 8) {
                scale = (1 << 12) * ((progressOffset % 200) - 100) / 8;
            } else if (progressOffset % 200 >= (200 - 8)) {
                scale = (1 << 12) * (200 - ((progressOffset % 200) + 1)) / 8;
            }
        }
        // scaleClamped keeps the unfloored width for text sizes. scale is floored at 256 (1/16
        // width) so the rectangles never collapse to zero width mid-flip.
        scaleClamped = scale;
        if (scale < (1 << 8)) {
            scale = (1 << 8);
        }
        // Below 1000 (about a quarter width) text width and spacing are passed as zero instead of
        // squeezed glyphs.
        if (scaleClamped < (int) (1000)) {
            scaleClamped = 0;
        }
        isStarred = false;

        // flip axis
        int x1 = x + 26;

        // A rating of 4 or more maps to the S and S+ grades below.
        isStarred = (bestStars[slot] >= ('\004'));

        // The animated starred border is drawn only at full alpha. Faded cards get the plain drop
        // shadow instead.
        if (isStarred && alpha == 100) {
            for (int t = 0; t < 2; t++) {
                // clipRect intersects with the current clip. The reset at the end of each pass
                // lets the second pass clip against the full screen again.
                graphics.clipRect(x1 - ((x1 - (x - 2)) * scale >> 12),
                        y - 2, (53 * screenWidth2 / 240 + 4) * scale >> 12,
                        61 * screenHeight / 320 + 4);

                // Each edge strip uses a different frame offset so the four strips do not animate
                // in step. t shifts each pass one pixel outward.
                graphics.drawImage(spriteSheets[20][(frameCounter + 3) % frameCounts2[20][0]],
                        x, y - 1 - t, 20);
                graphics.drawImage(spriteSheets[20][(frameCounter + 7) % frameCounts2[20][0]],
                        x, y + 61 * screenHeight / 320 + t, 20);

                graphics.drawImage(spriteSheets[21][(frameCounter + 9) % frameCounts2[21][0]],
                        x1 - ((x1 - (x - 1 - t)) * scale >> 12),
                        y - 2 * screenHeight / 320, 20);
                graphics.drawImage(spriteSheets[21][frameCounter % frameCounts2[21][0]],
                        x1 - ((x1 - (x + 53 * screenWidth2 / 240 + t)) * scale >> 12),
                        y - 2 * screenHeight / 320, 20);

                // The clip is restored before the next pass and before the card body is drawn.
                graphics.setClip(0, 0, screenWidth2, screenHeight);
            }
        } else {
            int colorShadowOffsetX = 0;
            int colorShadowOffsetY = 0;
            colorShadowOffsetX = 2;
            colorShadowOffsetY = 2;

            graphics.setColor(colorDim);
            // Only unlocked cards flip, so a locked card's shadow stays at full, unscaled width.
            if (unlockedCount > slot) {
                graphics.fillRect(x1 - ((x1 - (x + colorShadowOffsetX - 2)) * scale >> 12),
                        y + colorShadowOffsetY - 2,
                        53 * screenWidth2 / 240 * scale >> 12, 61 * screenHeight / 320);
            } else {
                graphics.fillRect(x + colorShadowOffsetX - 2, y + colorShadowOffsetY - 2, 53 * screenWidth2 / 240, 61 * screenHeight / 320);
            }
        }

        // Slots below unlockedCount are unlocked. All sizes are in a 240x320 design grid scaled to
        // the screen: 53 * 480 / 240 = 106 pixels wide on a 480-wide screen.
        if (unlockedCount > slot) {
            graphics.setColor(colorMain);
            graphics.fillRect(x1 - ((x1 - x) * scale >> 12), y, 53 * screenWidth2 / 240 * scale >> 12, 61 * screenHeight / 320);

            if (isStarred) {
                graphics.setColor(colorAccent);
                graphics.fillRect(x1 - ((x1 - (x + 1)) * scale >> 12), y + 1,
                        51 * screenWidth2 / 240 * scale >> 12, 14 * screenHeight / 320);

            }

            if (isStarred) {
                graphics.setColor(colorMain);
            } else {
                graphics.setColor(colorDim);
            }

            if (difficulty2 != 0) {
                drawMultilineText(graphics,
                        labels[27],
                        x1 - ((x1 - (x + 4 * screenWidth2 / 240)) * scale >> 12), y + 13 * screenHeight / 320,
                        2048 * screenWidth2 / 240 * scaleClamped >> 12, 4096 * screenHeight / 320,
                        1 * screenWidth2 / 240 * scaleClamped >> 12, 0 * screenHeight / 320,
                        68);
            }

            drawMultilineText(graphics,
                    ((slot + 1 < 10) ? "0" + (slot + 1) : "" + (slot + 1)),
                    x1 - ((x1 - (x + 33 * screenWidth2 / 240)) * scale >> 12), y + 13 * screenHeight / 320,
                    3276 * screenWidth2 / 240 * scaleClamped >> 12, 8192 * screenHeight / 320,
                    1 * screenWidth2 / 240 * scaleClamped >> 12, 0 * screenHeight / 320,
                    68);

            // The back face shows the item grid and the front face shows the best time and grade.
            if (flipped != 0) {
                graphics.setColor(colorPanel);
                graphics.fillRect(x1 - ((x1 - (x + 1 * screenWidth2 / 240)) * scale >> 12), y + 17 * screenHeight / 320,
                        51 * screenWidth2 / 240 * scale >> 12, 43 * screenHeight / 320);

                // defaultScores[slot] cells, 5 per row, spaced 10 by 9 design units. The first
                // itemCounts[slot] cells are lit.
                for (int i = 0; i < defaultScores[slot]; i++) {
                    int col = i % 5;
                    int row = i / 5;
                    int cellDrawOffsetX = 10 * col;
                    int cellDrawOffsetY = 9 * row;

                    // A negative closingStep switches lit cells to a per-cell colour cycling
                    // through the palette.
                    if (closingStep >= 0) {
                        if (itemCounts[slot] > i) {
                            graphics.setColor(colorAccent);
                        } else {
                            graphics.setColor(colorDim);
                        }
                    } else {
                        if (itemCounts[slot] > i) {
                            graphics.setColor(palette[(frameCounter - i - slot) % (palette.length)]);
                        } else {
                            graphics.setColor(0x7D7D7D);
                        }
                    }

                    graphics.fillRect(x1 - ((x1 - (x + (cellDrawOffsetX + 4) * screenWidth2 / 240)) * scale >> 12),
                            y + (cellDrawOffsetY + 1 + 20) * screenHeight / 320,
                            6 * screenWidth2 / 240 * scale >> 12, 6 * screenHeight / 320);
                }
            } else {
                graphics.setColor(colorLight);
                graphics.fillRect(x1 - ((x1 - (x + 1 * screenWidth2 / 240)) * scale >> 12), y + 17 * screenHeight / 320,
                        51 * screenWidth2 / 240 * scale >> 12, 12 * screenHeight / 320);

                if (isStarred) {
                    graphics.setColor(colorLight);
                } else {
                    graphics.setColor(colorPanel);
                }
                graphics.fillRect(x1 - ((x1 - (x + 1 * screenWidth2 / 240)) * scale >> 12), y + 31 * screenHeight / 320,
                        51 * screenWidth2 / 240 * scale >> 12, 29 * screenHeight / 320);

                // bestTimes counts 22 ticks per second. For 1500 ticks: 68 s gives minutes 1 and
                // seconds 8. The remainder 4 gives 400 / 22 = 18, so it shows 01:08:18. The
                // milliseconds value is in hundredths, 0 to 99.
                int seconds = bestTimes[slot] / 22;
                int minutes = seconds / 60;
                seconds %= 60;
                int milliseconds = (100 * (bestTimes[slot] % 22)) / 22;

                graphics.setColor(colorMain);

                drawMultilineText(graphics,
                        (minutes < 10 ? "0" + minutes : "" + minutes),
                        x1 - ((x1 - (x + 3 * screenWidth2 / 240)) * scale >> 12), y + 27 * screenHeight / 320,
                        2457 * screenWidth2 / 240 * scaleClamped >> 12, 6144 * screenHeight / 320,
                        1 * screenWidth2 / 240 * scaleClamped >> 12, 0 * screenHeight / 320,
                        68);

                graphics.setColor(colorDim);
                drawMultilineText(graphics, ":",
                        x1 - ((x1 - (x + 17 * screenWidth2 / 240)) * scale >> 12), y + 27 * screenHeight / 320,
                        4096 * screenWidth2 / 240 * scaleClamped >> 12, 4096 * screenHeight / 320,
                        1 * screenWidth2 / 240 * scaleClamped >> 12, 1 * screenHeight / 320,
                        68);
                graphics.setColor(colorMain);
                drawMultilineText(graphics,
                        (seconds < 10 ? "0" + seconds : "" + seconds),
                        x1 - ((x1 - (x + 20 * screenWidth2 / 240)) * scale >> 12), y + 27 * screenHeight / 320,
                        2457 * screenWidth2 / 240 * scaleClamped >> 12, 6144 * screenHeight / 320,
                        1 * screenWidth2 / 240 * scaleClamped >> 12, 0 * screenHeight / 320,
                        68);

                graphics.setColor(colorDim);
                drawMultilineText(graphics, ":",
                        x1 - ((x1 - (x + 34 * screenWidth2 / 240)) * scale >> 12), y + 27 * screenHeight / 320,
                        4096 * screenWidth2 / 240 * scaleClamped >> 12, 4096 * screenHeight / 320,
                        1 * screenWidth2 / 240 * scaleClamped >> 12, 1 * screenHeight / 320,
                        68);
                graphics.setColor(colorMain);
                drawMultilineText(graphics,
                        (milliseconds < 10 ? "0" + milliseconds : "" + milliseconds),
                        x1 - ((x1 - (x + 37 * screenWidth2 / 240)) * scale >> 12), y + 27 * screenHeight / 320,
                        2457 * screenWidth2 / 240 * scaleClamped >> 12, 6144 * screenHeight / 320,
                        1 * screenWidth2 / 240 * scaleClamped >> 12, 0 * screenHeight / 320,
                        68);

                graphics.setColor(colorDim);
                drawMultilineText(graphics,
                        labels[26],
                        x1 - ((x1 - (x + 3 * screenWidth2 / 240)) * scale >> 12), y + 32 * screenHeight / 320,
                        2048 * screenWidth2 / 240 * scaleClamped >> 12, 4096 * screenHeight / 320,
                        1 * screenWidth2 / 240 * scaleClamped >> 12, 0 * screenHeight / 320,
                        20);

                // Ratings outside 0 to 5 leave the text empty and draw nothing visible.
                String text = "";
                if (bestStars[slot] == 0) {
                    text = "D.";
                } else if (bestStars[slot] == 1) {
                    text = "C.";
                } else if (bestStars[slot] == 2) {
                    text = "B.";
                } else if (bestStars[slot] == 3) {
                    text = "A.";
                } else if (bestStars[slot] == 4) {
                    text = "S";
                } else if (bestStars[slot] == 5) {
                    text = "S+";
                }

                // The == comparison holds only because text is always one of the interned literals
                // assigned above.
                if (text == "S+") {
                    graphics.setColor(colorAccent);
                    // The value returned for "S" is added in design units to place the "+" just
                    // after it.
                    int dxa = drawMultilineText(graphics, "S",
                            x1 - ((x1 - (x + 15 * screenWidth2 / 240)) * scale >> 12), y + 57 * screenHeight / 320,
                            10240 * screenWidth2 / 240 * scaleClamped >> 12, 8192 * screenHeight / 320,
                            2 * screenWidth2 / 240 * scaleClamped >> 12, 2 * screenHeight / 320,
                            68);

                    graphics.setColor(colorAccent);
                    drawMultilineText(graphics, "+",
                            x1 - ((x1 - (x + (15 + dxa) * screenWidth2 / 240)) * scale >> 12), y + 57 * screenHeight / 320,
                            6144 * screenWidth2 / 240 * scaleClamped >> 12, 6144 * screenHeight / 320,
                            1 * screenWidth2 / 240 * scaleClamped >> 12, 1 * screenHeight / 320,
                            68);
                } else if (text == "S") {
                    // A dim copy shifted 2 right and 2 down is drawn first as a shadow under the
                    // accent-coloured S.
                    graphics.setColor(colorDim);
                    drawMultilineText(graphics, text,
                            x1 - ((x1 - (x + 17 * screenWidth2 / 240)) * scale >> 12), y + 59 * screenHeight / 320,
                            10240 * screenWidth2 / 240 * scaleClamped >> 12, 8192 * screenHeight / 320,
                            2 * screenWidth2 / 240 * scaleClamped >> 12, 2 * screenHeight / 320,
                            68);

                    graphics.setColor(colorAccent);
                    drawMultilineText(graphics, text,
                            x1 - ((x1 - (x + 15 * screenWidth2 / 240)) * scale >> 12), y + 57 * screenHeight / 320,
                            10240 * screenWidth2 / 240 * scaleClamped >> 12, 8192 * screenHeight / 320,
                            2 * screenWidth2 / 240 * scaleClamped >> 12, 2 * screenHeight / 320,
                            68);
                } else {
                    graphics.setColor(colorMain);
                    drawMultilineText(graphics,
                            text,
                            x1 - ((x1 - (x + 4 * screenWidth2 / 240)) * scale >> 12), y + 57 * screenHeight / 320,
                            4096 * screenWidth2 / 240 * scaleClamped >> 12, 6144 * screenHeight / 320,
                            1 * screenWidth2 / 240 * scaleClamped >> 12, 0 * screenHeight / 320,
                            68);
                }
            }
            // The outline is drawn last over the fills. Its right and bottom edges use width - 1
            // and height - 1 so they stay inside the filled area.
            graphics.setColor(colorMain);
            graphics.drawLine(x1 - ((x1 - x) * scale >> 12), y, x1 - ((x1 - (x + 53 * screenWidth2 / 240 - 1)) * scale >> 12), y);
            graphics.drawLine(x1 - ((x1 - (x + 53 * screenWidth2 / 240 - 1)) * scale >> 12), y,
                    x1 - ((x1 - (x + 53 * screenWidth2 / 240 - 1)) * scale >> 12), y + 61 * screenHeight / 320 - 1);
            graphics.drawLine(x1 - ((x1 - (x + 53 * screenWidth2 / 240 - 1)) * scale >> 12), y + 61 * screenHeight / 320 - 1,
                    x1 - ((x1 - x) * scale >> 12), y + 61 * screenHeight / 320 - 1);
            graphics.drawLine(x1 - ((x1 - x) * scale >> 12), y + 61 * screenHeight / 320 - 1, x1 - ((x1 - x) * scale >> 12), y - 0);
        } else {
            // Locked cards never flip, so everything here is placed without the scale mapping.
            int colorShadowOffsetX = 0;
            int colorShadowOffsetY = 0;
            colorShadowOffsetX = 2;
            colorShadowOffsetY = 2;
            colorShadowOffsetX = colorShadowOffsetX * screenWidth2 / 240;
            colorShadowOffsetY = colorShadowOffsetY * screenHeight / 320;

            graphics.setColor(colorBg);
            graphics.fillRect(x + colorShadowOffsetX, y + colorShadowOffsetY,
                    49 * screenWidth2 / 240, 57 * screenHeight / 320); //x+2, y+2, 49, 57

            graphics.setColor(colorDim);

            colorShadowOffsetX = 4;
            colorShadowOffsetY = 13;
            colorShadowOffsetX = colorShadowOffsetX * screenWidth2 / 240;
            colorShadowOffsetY = colorShadowOffsetY * screenHeight / 320;

            if (difficulty2 != 0) {
                drawMultilineText(graphics,
                        labels[27],
                        x + colorShadowOffsetX, y + colorShadowOffsetY,
                        2048 * screenWidth2 / 240, 4096 * screenHeight / 320,
                        1 * screenWidth2 / 240, 0 * screenHeight / 320,
                        68);
            }
            colorShadowOffsetX = 33;
            colorShadowOffsetY = 13;
            colorShadowOffsetX = colorShadowOffsetX * screenWidth2 / 240;
            colorShadowOffsetY = colorShadowOffsetY * screenHeight / 320;
            drawMultilineText(graphics,
                    ((slot + 1 < 10) ? "0" + (slot + 1) : "" + (slot + 1)),
                    x + colorShadowOffsetX, y + colorShadowOffsetY,
                    3276 * screenWidth2 / 240, 8192 * screenHeight / 320,
                    1 * screenWidth2 / 240, 0 * screenHeight / 320,
                    68);
            colorShadowOffsetX = 1;
            colorShadowOffsetY = 15;
            colorShadowOffsetX = colorShadowOffsetX * screenWidth2 / 240;
            colorShadowOffsetY = colorShadowOffsetY * screenHeight / 320;
            // This triangle is drawn through screenGraphics, not the graphics argument.
            screenGraphics.fillTriangle(x + colorShadowOffsetX, y + colorShadowOffsetY,
                    x + 47 * screenWidth2 / 240, y + colorShadowOffsetY,
                    x + colorShadowOffsetX, y + 61 * screenHeight / 320);

        }
        // Leaves the clip at full screen for whatever draws next.
        graphics.setClip(0, 0, screenWidth2, screenHeight);
    }

    /**
     * Anchor 17 is HCENTER | TOP, so the image is centred horizontally at the top edge over a
     * white background.
     */
    public static final void drawSplash(Graphics graphics) {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, screenWidth2, screenHeight);
        graphics.drawImage(frame0Image, (screenWidth2) / 2, 0, 17);
    }
}
