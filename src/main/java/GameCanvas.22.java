import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static int unitWidth = 280;
    public static int screenWidth = 640;
    public static boolean statusFlag;
    public static String[] localeCodes = {"fr-FR", "en-GB", "de-DE", "es-ES", "it-IT"};
    public static int[] counters = new int[5];
    public static int frameCounter2;
    public static boolean demoMode = false;
    public static boolean finished = false;
    public static boolean paused2;
    public static boolean isFinished;
    public static int cameraX5;
    public static byte musicOn2 = 0;
    public static byte difficulty = 1;
    public static byte difficulty2 = 1;
    public static String[] labels;
    public static String[] lines;
    public static int cameraX;
    public static int animPhase;
    public static int currentTime;
    public static int bestTotalTime;
    public static int animFrame;
    public static int animPhase2;
    public static int lastSceneId = -1;
    public static int currentStage = -1;
    public static int hoverIndex = -1;
    public static boolean comboActive;
    public static int animPart;
    public static int bufferCount;
    public static int[] pixelBuffer;
    public static Image background;
    public static Graphics cachedGraphics;
    public static byte[][] tileData2;
    public static byte[][] tileFlags2;
    public static byte[][] tileBoundX;
    public static byte[][] tileBoundY;
    public static byte[][] tileInfo;
    public static short mapWidth;
    public static short mapHeight;
    public static short mapStride;
    public static short blockRows;
    public static byte layerCount;
    public static byte[][] cellGrid;
    public static byte[] collisionBits;
    public static byte tileSize;
    public static short originX;
    public static short originY;
    public static String[] levelDescriptions;
    public static byte[] primaryTiles;
    public static byte[] floorCodes;
    public static byte[] tileCodeTable;
    public static int pageIndex;
    public static boolean loaded;
    public static int activeIndex;
    public static String[] options;
    public static String[] defaultOptions;
    public static int screenWidth2;
    public static int screenHeight;

    // Maps a combined code (low nibble + high nibble * 11 + flag * 121) to a tile id
    public static final void initTileCodeTable() {
        // Built once; later calls reuse the same table.
        if (tileCodeTable != null) {
            return;
        }
        tileCodeTable = new byte[363];
        tileCodeTable[0] = 0;
        tileCodeTable[121] = 1;
        tileCodeTable[124] = 19;
        tileCodeTable[125] = 20;
        tileCodeTable[126] = 21;
        tileCodeTable[127] = 22;
        tileCodeTable[132] = 7;
        tileCodeTable[134] = 5;
        tileCodeTable[135] = 59;
        tileCodeTable[136] = 60;
        tileCodeTable[137] = 61;
        tileCodeTable[138] = 62;
        tileCodeTable[139] = 51;
        tileCodeTable[140] = 52;
        tileCodeTable[141] = 53;
        tileCodeTable[142] = 54;
        tileCodeTable[143] = 9;
        tileCodeTable[144] = 3;
        tileCodeTable[146] = 83;
        tileCodeTable[147] = 84;
        tileCodeTable[148] = 85;
        tileCodeTable[149] = 86;
        tileCodeTable[150] = 75;
        tileCodeTable[151] = 76;
        tileCodeTable[152] = 77;
        tileCodeTable[153] = 78;
        tileCodeTable[155] = 67;
        tileCodeTable[156] = 91;
        tileCodeTable[157] = 11;
        tileCodeTable[158] = 32;
        tileCodeTable[159] = 31;
        tileCodeTable[160] = 29;
        tileCodeTable[166] = 68;
        tileCodeTable[167] = 92;
        tileCodeTable[169] = 12;
        tileCodeTable[170] = 30;
        tileCodeTable[171] = 28;
        tileCodeTable[177] = 69;
        tileCodeTable[178] = 93;
        tileCodeTable[181] = 13;
        tileCodeTable[182] = 27;
        tileCodeTable[188] = 70;
        tileCodeTable[189] = 94;
        tileCodeTable[193] = 14;
        tileCodeTable[202] = 38;
        tileCodeTable[203] = 37;
        tileCodeTable[204] = 35;
        tileCodeTable[214] = 36;
        tileCodeTable[215] = 34;
        tileCodeTable[226] = 33;
        tileCodeTable[242] = 2;
        tileCodeTable[249] = 23;
        tileCodeTable[250] = 24;
        tileCodeTable[251] = 25;
        tileCodeTable[252] = 26;
        tileCodeTable[253] = 8;
        tileCodeTable[255] = 6;
        tileCodeTable[256] = 55;
        tileCodeTable[257] = 56;
        tileCodeTable[258] = 57;
        tileCodeTable[259] = 58;
        tileCodeTable[260] = 63;
        tileCodeTable[261] = 64;
        tileCodeTable[262] = 65;
        tileCodeTable[263] = 66;
        tileCodeTable[264] = 10;
        tileCodeTable[265] = 4;
        tileCodeTable[267] = 79;
        tileCodeTable[268] = 80;
        tileCodeTable[269] = 81;
        tileCodeTable[270] = 82;
        tileCodeTable[271] = 87;
        tileCodeTable[272] = 88;
        tileCodeTable[273] = 89;
        tileCodeTable[274] = 90;
        tileCodeTable[283] = 50;
        tileCodeTable[284] = 49;
        tileCodeTable[285] = 47;
        tileCodeTable[295] = 48;
        tileCodeTable[296] = 46;
        tileCodeTable[307] = 45;
        tileCodeTable[320] = 71;
        tileCodeTable[321] = 95;
        tileCodeTable[326] = 15;
        tileCodeTable[327] = 44;
        tileCodeTable[328] = 43;
        tileCodeTable[329] = 41;
        tileCodeTable[331] = 72;
        tileCodeTable[332] = 96;
        tileCodeTable[338] = 16;
        tileCodeTable[339] = 42;
        tileCodeTable[340] = 40;
        tileCodeTable[342] = 73;
        tileCodeTable[343] = 97;
        tileCodeTable[350] = 17;
        tileCodeTable[351] = 39;
        tileCodeTable[353] = 74;
        tileCodeTable[354] = 98;
        tileCodeTable[362] = 18;
    }

    public static final void buildTileMap() {
        initTileCodeTable();
        for (int layer = 1; layer < cellGrid.length; ++layer) {
            for (int row = 0; row < mapHeight; ++row) {
                for (int col = 0; col < mapWidth; ++col) {
                    if (cellGrid[layer][col + row * mapWidth] == 0) continue;
                    for (int dx = 0; dx < 2; ++dx) {
                        // the first layer spans three rows, the others four
                        for (int dy = 0; dy < (layer == 1 ? 3 : 4); ++dy) {
                            // Java's % keeps the sign, so shade is 1 or 2 by diagonal parity only
                            // while col - row + originX is not negative.
                            int shade = (col - row + originX) % 2 + 1;
                            int tileX = col - row + originX + dx;
                            int baseY = col + row + originY + dy;
                            // Each layer below layerCount is pushed down two more rows, and the
                            // top layer gets no offset.
                            int tileY = baseY + (layerCount - layer) * 2;
                            // Splits the tile position into a block and a cell inside it: with
                            // tileSize 8, tileX 19 and tileY 10 give block 2 + 1 * mapStride and
                            // cell 3 + 2 * 8 = 19.
                            int block = tileX / tileSize + tileY / tileSize * mapStride;
                            // only blocks whose bit is set in the mask hold tile data
                            if ((collisionBits[block / 8] >> 8 - (block % 8 + 1) & 1) == 1) {
                                int cell = tileX % tileSize + tileY % tileSize * tileSize;
                                if (dx == 0 && dy == 0) {
                                    // The top row keeps whatever an earlier layer left in the high
                                    // nibble and only replaces the low nibble with the shade.
                                    tileData2[block][cell] = (byte)(tileData2[block][cell] & 240);
                                    tileData2[block][cell] = (byte)(tileData2[block][cell] | shade);
                                    tileFlags2[block][cell] = (byte)2;
                                } else if (dx == 1 && dy == 0) {
                                    tileData2[block][cell] = (byte)(tileData2[block][cell] & 240);
                                    tileData2[block][cell] = (byte)(tileData2[block][cell] | shade);
                                    tileFlags2[block][cell] = (byte)1;
                                } else if (dx == 0 && dy == 1) {
                                    // The second row starts from zero, so anything an earlier
                                    // layer wrote to this cell is dropped.
                                    tileData2[block][cell] = (byte)0;
                                    tileData2[block][cell] = (byte)(tileData2[block][cell] | shade << 4 & 240);
                                    tileData2[block][cell] = (byte)(tileData2[block][cell] | primaryTiles[layer - 1]);
                                    tileFlags2[block][cell] = (byte)1;
                                } else if (dx == 1 && dy == 1) {
                                    tileData2[block][cell] = (byte)0;
                                    tileData2[block][cell] = (byte)(tileData2[block][cell] | shade << 4 & 240);
                                    tileData2[block][cell] = (byte)(tileData2[block][cell] | floorCodes[layer - 1]);
                                    tileFlags2[block][cell] = (byte)2;
                                } else if (layer == 1) {
                                    if (dx == 0 && dy == 2) {
                                        tileData2[block][cell] = (byte)(tileData2[block][cell] | primaryTiles[layer - 1] << 4 & 240);
                                        tileFlags2[block][cell] = (byte)1;
                                    } else if (dx == 1 && dy == 2) {
                                        tileData2[block][cell] = (byte)(tileData2[block][cell] | floorCodes[layer - 1] << 4 & 240);
                                        tileFlags2[block][cell] = (byte)2;
                                    }
                                } else if (dx == 0 && dy == 2) {
                                    tileData2[block][cell] = (byte)0;
                                    tileData2[block][cell] = (byte)(tileData2[block][cell] | primaryTiles[layer - 1] << 4 & 240);
                                    tileData2[block][cell] = (byte)(tileData2[block][cell] | primaryTiles[layer - 1]);
                                    tileFlags2[block][cell] = (byte)1;
                                } else if (dx == 1 && dy == 2) {
                                    tileData2[block][cell] = (byte)0;
                                    tileData2[block][cell] = (byte)(tileData2[block][cell] | floorCodes[layer - 1] << 4 & 240);
                                    tileData2[block][cell] = (byte)(tileData2[block][cell] | floorCodes[layer - 1]);
                                    tileFlags2[block][cell] = (byte)2;
                                } else if (dx == 0 && dy == 3) {
                                    // If an earlier layer left a value only in the high nibble, it
                                    // is moved down (0x30 becomes 0x03) so the next line keeps it.
                                    // Sign extension from >> is cleared by the & 15 that follows.
                                    if (tileFlags2[block][cell] != 1 && (tileData2[block][cell] & 240) != 0 && (tileData2[block][cell] & 15) == 0) {
                                        tileData2[block][cell] = (byte)(tileData2[block][cell] >> 4);
                                    }
                                    tileData2[block][cell] = (byte)(tileData2[block][cell] & 15);
                                    tileData2[block][cell] = (byte)(tileData2[block][cell] | primaryTiles[layer - 1] << 4 & 240);
                                    tileFlags2[block][cell] = (byte)1;
                                } else if (dx == 1 && dy == 3) {
                                    if (tileFlags2[block][cell] != 2 && (tileData2[block][cell] & 240) != 0 && (tileData2[block][cell] & 15) == 0) {
                                        tileData2[block][cell] = (byte)(tileData2[block][cell] >> 4);
                                    }
                                    tileData2[block][cell] = (byte)(tileData2[block][cell] & 15);
                                    tileData2[block][cell] = (byte)(tileData2[block][cell] | floorCodes[layer - 1] << 4 & 240);
                                    tileFlags2[block][cell] = (byte)2;
                                }
                                // Every row but the top records this map cell in the even slot and
                                // the layer in the high nibble of tileInfo. The byte casts wrap
                                // col and row values above 127.
                                if (dy != 0) {
                                    tileBoundX[block][cell * 2] = (byte)col;
                                    tileBoundY[block][cell * 2] = (byte)row;
                                    tileInfo[block][cell] = (byte)(tileInfo[block][cell] & 15);
                                    tileInfo[block][cell] = (byte)(tileInfo[block][cell] | layer << 4 & 240);
                                }
                                // Every row but the bottom one (row 2 for layer 1, row 3
                                // otherwise) records this map cell in the odd slot and the layer
                                // in the low nibble.
                                if (layer != 1 && dy != 3 || layer == 1 && dy != 2) {
                                    tileBoundX[block][cell * 2 + 1] = (byte)col;
                                    tileBoundY[block][cell * 2 + 1] = (byte)row;
                                    tileInfo[block][cell] = (byte)(tileInfo[block][cell] & 240);
                                    tileInfo[block][cell] = (byte)(tileInfo[block][cell] | layer & 15);
                                }
                            }
                        }
                    }
                }
            }
        }
        for (int block = 0; block < blockRows * mapStride; ++block) {
            // Bits are read most significant first: block 10 is bit 8 - (2 + 1) = 5 of byte 1.
            if ((collisionBits[block / 8] >> 8 - (block % 8 + 1) & 1) != 1) continue;
            for (int cell = 0; cell < tileSize * tileSize; ++cell) {
                // High nibble + low nibble * 11 + flag * 121. For example, 0x32 with flag 1 gives
                // 3 + 2 * 11 + 121 = 146, which maps to 83. Both nibbles must be at most 10 and
                // the flag at most 2 to stay inside the 363-entry table. Codes with no entry
                // become tile 0.
                int code = ((tileData2[block][cell] >> 4 & 15) + (tileData2[block][cell] & 15) * 11 + tileFlags2[block][cell] * 11 * 11);
                tileData2[block][cell] = tileCodeTable[code];
            }
            // The flags are freed as each block is converted, and the whole array is nulled below,
            // so this method cannot run again until tileFlags2 is rebuilt.
            tileFlags2[block] = null;
        }
        tileFlags2 = null;
    }

    public static final void loadTexts(int language) {
        // The file holds a short count, then count entries of five UTF strings each, in the order
        // of localeCodes.
        InputStream in = "".getClass().getResourceAsStream("/text.bin");
        DataInputStream dataInputStream = new DataInputStream(in);
        try {
            short count;
            labels = new String[count = dataInputStream.readShort()];
            for (int i = 0; i < count; ++i) {
                // each entry holds one text per language
                for (int lang = 0; lang < 5; ++lang) {
                    if (lang == language) {
                        labels[i] = dataInputStream.readUTF();
                    } else {
                        dataInputStream.readUTF();
                    }
                }
            }
        }
        catch (Exception exception) {
        }
        // levelDescriptions must already be allocated, and labels must reach index 77 + its length
        // - 1.
        for (int i = 0; i < levelDescriptions.length; ++i) {
            levelDescriptions[i] = labels[77 + i];
        }
        // The placeholder takes label 73 when Device.hasAlarm is set, otherwise label 72.
        labels[75] = replaceAll("%{l_soft}", Device.hasAlarm ? labels[73] : labels[72], labels[75]);
        labels[74] = replaceAll("%{l_soft}", Device.hasAlarm ? labels[73] : labels[72], labels[74]);
    }

    public static final String replaceAll(String pattern, String replacement, String text) {
        int stringLength = 0;
        int position;
        // The pattern must be non-empty and must not occur in the replacement, or this loop never
        // ends.
        while ((position = text.indexOf(pattern)) >= 0) {
            text = new StringBuffer(String.valueOf(text.substring(0, position))).append(replacement).append(text.substring(position + pattern.length())).toString();
        }
        return text;
    }

    public static final void initMusic() {
        if (!loaded) {
            // This swap happens before flags is sized, so flags always matches the list that is
            // passed on.
            if (Device.debugMode) {
                options = defaultOptions;
            }
            loaded = true;
            boolean[] flags = new boolean[options.length];
            // Only sound 0 gets a true flag. Sound 0 is the one playStartSound uses.
            flags[0] = true;
            Device.initSounds(options, flags);
        }
    }

    public static final void playStartSound() {
        if (musicOn2 == 0) {
            return;
        }
        initMusic();
        Device.playSound(0, 1);
    }

    public static final void playTrack() {
        if (musicOn2 == 0) {
            return;
        }
        initMusic();
        int sound;
        // Tracks start at index 1 because 0 belongs to the start sound. Pages past the end of the
        // list fall back to track 1.
        if ((sound = pageIndex + 1) >= options.length) {
            sound = 1;
        }
        // Sounds are stopped only when the track changes, so asking for the current track again
        // does not stop it first.
        if (activeIndex != sound) {
            activeIndex = sound;
            stopSounds();
        }
        Device.playSound(sound, -1);
    }

    public static final void stopSounds() {
        Device.stopAll();
    }

    public static final void toggleMusic() {
        // Flips 0 and 1. Any other value is forced to 1, for example 2 becomes 1.
        musicOn2 = (byte)Math.abs(musicOn2 - 1);
        if (musicOn2 == 0) {
            stopSounds();
            return;
        }
        playTrack();
    }

    public static final void toggleVibration() {
        // While Device.flushCache is set the setting cannot change and nothing is saved.
        if (Device.flushCache) {
            return;
        }
        // Same 0/1 flip as toggleMusic.
        difficulty = (byte)Math.abs(difficulty - 1);
        if (difficulty == 1) {
            CGame.vibrate2(10);
            CGame.vibrate2(10);
            CGame.vibrate2(10);
        }
        CGame.saveData();
        if (difficulty == 1) {
            CGame.vibrate2(30);
        }
    }

    public static final void cycleLanguage(int step) {
        int i = 0;
        int index = 0;
        // If the current language is not in the list, i stays 0 and the step counts from the first
        // entry.
        while (index < frameCounter2) {
            if (counters[index] == difficulty2) {
                i = index;
                break;
            }
            ++index;
        }
        // Adding frameCounter2 keeps a backward step non-negative: with i 0, step -1 and 3
        // languages, (0 - 1 + 3) % 3 = 2. This holds only for steps of at least -frameCounter2.
        difficulty2 = (byte)counters[(i + step + frameCounter2) % frameCounter2];
        GameCanvas.loadTexts(difficulty2);
    }

    public static final String getBuyLabel() {
        // The key is per locale, for example "C2M-Label-de-DE" when difficulty2 is 2.
        String key = new StringBuffer("C2M-Label-").append(localeCodes[difficulty2]).toString();
        String value;
        if ((value = ((MIDlet)CGame.instance).getAppProperty(key)) == null || value.length() == 0) {
            // A missing or empty property falls back to label 56 in demo mode and label 55
            // otherwise.
            value = demoMode ? labels[56] : labels[55];
        }
        return value;
    }

    public static final String getBuyUrl() {
        String key = new StringBuffer("C2M-URL-").append(localeCodes[difficulty2]).toString();
        String value;
        if ((value = ((MIDlet)CGame.instance).getAppProperty(key)) != null && value.length() != 0) {
            return value;
        }
        // A missing or empty property yields null rather than an empty string.
        return null;
    }

    public static final boolean isBuyEnabled(boolean inMenu) {
        String value;
        if ((value = ((MIDlet)CGame.instance).getAppProperty("C2M-BuySetup")) == null || value.length() == 0) {
            return false;
        }
        if (inMenu) {
            // Plain substring test, so one property value can enable both the menu and the exit
            // case.
            if (value.indexOf("menu") > -1) {
                return true;
            }
            return false;
        }
        if (value.indexOf("exit") > -1) {
            return true;
        }
        return false;
    }

    public static final boolean isDemo() {
        String value;
        // A missing or empty property always means demo.
        if ((value = ((MIDlet)CGame.instance).getAppProperty("C2M-Demo")) == null || value.length() == 0) {
            return true;
        }
        // only one specific property value unlocks the full version
        if (value.trim().hashCode() == 231947905) {
            return false;
        }
        return true;
    }

    public static final void loadLanguageList() {
        String value;
        // Without the property, all five languages are offered in localeCodes order.
        if ((value = ((MIDlet)CGame.instance).getAppProperty("C2M-LangList")) == null || value.length() == 0) {
            frameCounter2 = 5;
            counters[0] = 0;
            counters[1] = 1;
            counters[2] = 2;
            counters[3] = 3;
            counters[4] = 4;
            return;
        }
        frameCounter2 = 0;
        // The list always follows localeCodes order, whatever order the property uses, and
        // matching is by substring.
        if (value.indexOf("fr-FR") > -1) {
            counters[frameCounter2++] = 0;
        }
        if (value.indexOf("en-GB") > -1) {
            counters[frameCounter2++] = 1;
        }
        if (value.indexOf("de-DE") > -1) {
            counters[frameCounter2++] = 2;
        }
        if (value.indexOf("es-ES") > -1) {
            counters[frameCounter2++] = 3;
        }
        if (value.indexOf("it-IT") > -1) {
            counters[frameCounter2++] = 4;
        }
        // If nothing matched, index 1 ("en-GB") is the only language.
        if (frameCounter2 == 0) {
            counters[frameCounter2++] = 1;
        }
    }

    public final void updateScreenSize(Graphics g) {
        if (Device.hasTimer) {
            screenWidth2 = Device.timerMinutes;
            screenHeight = Device.timerSeconds;
        } else if (g != null && Device.fullScreen && Device.screenTimeout == 1) {
            screenWidth2 = g.getClipWidth();
            screenHeight = g.getClipHeight();
        } else {
            screenWidth2 = this.getWidth();
            screenHeight = this.getHeight();
        }
        // Multiplying before dividing keeps precision, and the next two lines round down to a
        // multiple of 10. A 240 by 320 screen gives 288 rounded to 280, and 640, which are the
        // field defaults.
        unitWidth = screenWidth2 * 30 / 25;
        screenWidth = screenHeight * 30 / 15;
        unitWidth = GameCanvas.unitWidth / 10 * 10;
        screenWidth = GameCanvas.screenWidth / 10 * 10;
        int width = screenWidth2;
        int height = screenHeight;
        // The pixel buffer and the off-screen image are reallocated on every call, at the size
        // just chosen.
        GameCanvas.pixelBuffer = new int[width * height];
        background = Image.createImage(width, height);
        cachedGraphics = background.getGraphics();
    }
}
