import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
    static public GameCanvas instance;

    static public int screenWidth = 640;

    static public String statusText;

    static public boolean finished = false;

    static public int drawFormId;

    static public String[] lines;

    static public int cameraX5;
    static public int cameraY5;

    static public int modelId;

    static public Image frame0Image;

    /**
     * 99 entries; tileIndex has the same length.
     */
    static public byte[] tileTypes = {
        -1, -1, -1, 2, 3, 0, 1, 0, 1, 2, 3,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1,
        -1, -1, -1, -1, -1, -1, -1, -1,
        2, 2, 2, 2, 3, 3, 3, 3, 2, 2, 2, 2, 3, 3, 3, 3,
        -1, -1, -1, -1, -1, -1, -1, -1
    };
    static public byte[] tileIndex = {
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 4, 5, 6, 7, 8, 9, 10, 11, 4, 5, 6, 7, 8, 9, 10, 11,
        7, 7, 7, 6, 6, 5, 7, 7, 7, 6, 6, 5, 11, 11, 11, 10, 10, 9, 11, 11, 11, 10, 10, 9, -1, -1, -1, -1, -1,
        -1, -1, -1, 4, 5, 6, 7, 8, 9, 10, 11, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 4,
        5, 6, 7, 8, 9, 10, 11, -1, -1, -1, -1, -1, -1, -1, -1
    };

    /**
     * Every row's length is a multiple of 4, e.g. row 0 has 16 entries, which is four groups of
     * four.
     */
    static public byte[][] patternTable = {
        {0, 0, 3, 1, 0, 1, 1, 3, 2, 1, 1, 3, 0, 4, 3, 1},
        {1, 0, 1, 1, 2, 0, 1, 5},
        {0, 0, 2, 1, 2, 0, 1, 3, 0, 2, 2, 1, 0, 3, 1, 2, 1, 4, 2, 1},
        {0, 0, 2, 1, 2, 0, 1, 5, 1, 2, 1, 1, 0, 4, 2, 1},
        {0, 0, 1, 3, 1, 2, 1, 1, 2, 0, 1, 5},
        {0, 0, 3, 1, 0, 1, 1, 1, 0, 2, 3, 1, 2, 3, 1, 1, 0, 4, 3, 1},
        {0, 0, 1, 5, 1, 0, 2, 1, 1, 2, 2, 1, 2, 3, 1, 1, 1, 4, 2, 1},
        {0, 0, 3, 1, 2, 1, 1, 4},
        {0, 0, 1, 5, 2, 0, 1, 5, 1, 0, 1, 1, 1, 2, 1, 1, 1, 4, 1, 1},
        {0, 0, 1, 3, 2, 0, 1, 5, 1, 0, 1, 1, 1, 2, 1, 1, 0, 4, 2, 1},
        {0, 0, 1, 6, 1, 0, 1, 5, 2, 0, 1, 4},
    };

    static public int choiceCount = 8;
    /**
     * Four rows of 16 ints, 64 entries in all.
     */
    static public int[] choiceTable = {
        53, 102, 0, 0, 0, 12, 6, 12, 6, 0, 6, 12, 12, 12, 12, 0,
        87, 79, 0, 0, 0, 6, 0, 9, 6, 9, 12, 9, 12, 6, 12, 0,
        135, 47, 0, 0, 0, 12, 12, 12, 12, 0, 6, 0, 6, 3, 6, 6,
        177, 20, 0, 0, 0, 12, 6, 12, 6, 0, 6, 12, 12, 12, 12, 0
    };
    /**
     * Colours are written in decimal RGB, e.g. 2236962 = 0x222222 and 3289650 = 0x323232.
     */
    static public int[] enemyPalette = {2236962, 3289650, 4934475, 7237230, 10855845, 7895160, 0, 10855845};

    /**
     * Parallel to menuLabels: the same index gives the same language in both arrays (5 each).
     */
    static public String[] languageNames = {"Fran\u00e7ais", "English", "Deutsch", "Espa\u00f1ol", "Italiano"};
    static public String[] menuLabels = {"menu", "menu", "Men\u00fc", "men\u00fa", "menu"};

    static public Graphics bufferGraphics = null;

    static public boolean inputLocked = false;
    static public boolean showValue = false;

    static public long lastTickTime = 0L;
    static public long deltaTime = 0L;

    static public int frameCount = 0;
    static public int progressBarHeight;

    static public Image mainImage;
    static public Image logoImage;

    static public boolean showLogo = false;
    static public boolean musicOn = false;

    static public int[] mainPixels;
    static public int[] mainPixelsCopy;

    static public int fadeAlpha = 0;
    static public boolean fadeInTitle = false;
    static public boolean fadeOutTitle = false;

    static public int[] logoPixelsCopy;
    static public int[] logoPixels;

    static public boolean fadeInSubtitle = false;
    static public boolean fadeOutSubtitle = false;

    static public int pendingAction = 4;
    static public boolean gameStart = false;
    static public long musicStartTime = 0L;
    static public boolean helpFirst = false;
    static public boolean sfxOn = true;
    static public int lastKeyReleased = 99;
    static public int lastKeyChecked = 99;
    static public byte confirmPending = 1;
    static public int pointerX = 0;
    static public int pointerY = 0;
    static public int lastPointerEvent = 0;
    static public int deadZone = 6;
    static public int elasticStrength = 2;

    /**
     * 257 non-decreasing entries running from 0 up to 90.
     */
    static public short[] sinTable = {
        0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3,
        3, 3, 4, 4, 4, 4, 4, 5, 5, 5, 5, 6, 6, 6, 6, 6,
        7, 7, 7, 7, 8, 8, 8, 8, 8, 9, 9, 9, 9, 10, 10, 10,
        10, 11, 11, 11, 11, 11, 12, 12, 12, 12, 13, 13, 13, 13, 14, 14,
        14, 14, 14, 15, 15, 15, 15, 16, 16, 16, 16, 17, 17, 17, 17, 17,
        18, 18, 18, 18, 19, 19, 19, 19, 20, 20, 20, 20, 21, 21, 21, 21,
        22, 22, 22, 22, 22, 23, 23, 23, 23, 24, 24, 24, 24, 25, 25, 25,
        25, 26, 26, 26, 26, 27, 27, 27, 27, 28, 28, 28, 28, 29, 29, 29,
        30, 30, 30, 30, 31, 31, 31, 31, 32, 32, 32, 32, 33, 33, 33, 33,
        34, 34, 34, 35, 35, 35, 35, 36, 36, 36, 36, 37, 37, 37, 38, 38,
        38, 38, 39, 39, 39, 40, 40, 40, 41, 41, 41, 41, 42, 42, 42, 43,
        43, 43, 44, 44, 44, 44, 45, 45, 45, 46, 46, 46, 47, 47, 47, 48,
        48, 48, 49, 49, 49, 50, 50, 51, 51, 51, 52, 52, 52, 53, 53, 53,
        54, 54, 55, 55, 55, 56, 56, 57, 57, 57, 58, 58, 59, 59, 60, 60,
        61, 61, 61, 62, 62, 63, 63, 64, 64, 65, 66, 66, 67, 67, 68, 69,
        69, 70, 70, 71, 72, 73, 73, 74, 75, 76, 77, 78, 79, 81, 82, 84,
        90
    };

    static public int maxInput = 3;
    static public int cameraTargetX = 0;
    static public int cameraTargetY = 0;

    /**
     * 13 greys stepping by 0x040404, from 0x505050 up to 0x50 + 12 * 4 = 0x80 per channel.
     */
    static public int[] gradientColors = {0x505050, 0x545454, 0x585858, 0x5C5C5C, 0x606060, 0x646464, 0x686868, 0x6C6C6C, 0x707070, 0x747474, 0x787878, 0x7C7C7C, 0x808080};

    /**
     * 46 file names; their order is the lookup order, not numeric order.
     */
    static public String[] levelNames = {
        "level309.bin",
        "level300.bin",
        "level310.bin",
        "level36.bin",
        "level201.bin",
        "level37.bin",
        "level311.bin",
        "level38.bin",
        "level59.bin",
        "level301.bin",
        "level40.bin",
        "level43.bin",
        "level206.bin",
        "level312.bin",
        "level44.bin",
        "level42.bin",
        "level315.bin",
        "level45.bin",
        "level46.bin",
        "level60.bin",
        "level307.bin",
        "level48.bin",
        "level202.bin",
        "level305.bin",
        "level41.bin",
        "level303.bin",
        "level49.bin",
        "level302.bin",
        "level204.bin",
        "level304.bin",
        "level52.bin",
        "level308.bin",
        "level50.bin",
        "level306.bin",
        "level51.bin",
        "level313.bin",
        "level47.bin",
        "level314.bin",
        "level53.bin",
        "level54.bin",
        "level317.bin",
        "level319.bin",
        "level318.bin",
        "level222.bin",
        "level221.bin",
        "level220.bin",
    };

    static public byte[] primaryTiles = {3, 4, 5, 6};
    static public byte[] floorCodes = {7, 8, 9, 10};

    static public byte[] savedData = null;
    static public int saveIndex = 0;

    static public boolean loaded = false;

    static public int lastKey = -100;

    static public String[] options = {
        "select.mid",
        "00_menus.mid",
        "01_braintonik.mid",
        "02_cube_dance.mid",
        "03_essai_2.mid",
        "04_essai_01.mid",
        "05_test.mid",
        "06_mysterycube.mid",
        "07_03_EDGE.mid",
        "08_jungle.mid",
        "09_RetardTonic.mid",
        "10_oldschool_simon.mid",
        "11_planant.mid",
    };

    /**
     * These two entries match the first two entries of options.
     */
    static public String[] defaultOptions = {
        "select.mid",
        "00_menus.mid",
    };

    static public int activeIndex = -1;
    static public int focusedElement = -1;

    /**
     * Player events are ignored.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        // No-op
    }

    public GameCanvas()
    {
        // The static instance is set before any other work, so it already points here while the
        // rest of construction runs.
        instance = this;
        ((Canvas) this).setFullScreenMode(true);
        render(null);
        CGame.state = 0;

        progressBarHeight = 1;
        // An exception from any load is swallowed, and every field assigned after the failing call
        // keeps its previous value (null on first construction).
        try
        {
            loadFont();
            frame0Image = Image.createImage("/frame_0.png");
            mainImage = Image.createImage("/m.png");
            logoImage = Image.createImage("/logo_C2M.png");

            // In this mode the constructor returns here, so mainPixels, mainPixelsCopy, logoPixels
            // and logoPixelsCopy stay null; code reading them must check the flag or null first.
            if (GameConfig.useAltFormat)
            {
                return;
            }

            mainPixels = new int[mainImage.getWidth() * mainImage.getHeight()];
            mainPixelsCopy = new int[mainImage.getWidth() * mainImage.getHeight()];
            // Scanlength equals the image width, so each array is row-major with pixel (x, y) at y
            // * width + x; both arrays start identical.
            mainImage.getRGB(mainPixels, 0, mainImage.getWidth(), 0, 0, mainImage.getWidth(), mainImage.getHeight());
            mainImage.getRGB(mainPixelsCopy, 0, mainImage.getWidth(), 0, 0, mainImage.getWidth(), mainImage.getHeight());

            logoPixels = new int[logoImage.getWidth() * logoImage.getHeight()];
            logoPixelsCopy = new int[logoImage.getWidth() * logoImage.getHeight()];
            // The two logo arrays are filled in the opposite order to the main ones, but they end
            // up with the same content.
            logoImage.getRGB(logoPixelsCopy, 0, logoImage.getWidth(), 0, 0, logoImage.getWidth(), logoImage.getHeight());
            logoImage.getRGB(logoPixels, 0, logoImage.getWidth(), 0, 0, logoImage.getWidth(), logoImage.getHeight());
        }
        catch (Exception e)
        {
        }
    }

    public final void updateState(boolean force)
    {
        // Unless forced, states 0 and 69 are ignored entirely. The constructor sets state 0, so a
        // non-forced call right after construction does nothing.
        if (!force && (CGame.state == 0 || CGame.state == 69))
        {
            return;
        }
        // Every state except 18 locks input; clearPendingRedraw releases it.
        if (CGame.state != 18)
        {
            inputLocked = true;
        }

        refresh();
        // State 3 switches to scene 6 and returns, so it never reaches the state 17 check below.
        if (CGame.state == 3)
        {
            changeScene(6);
            return;
        }
        if (CGame.state == 17)
        {
            finished = true;
        }
    }

    public final void clearPendingRedraw()
    {
        // Input is unlocked before selectNext runs.
        inputLocked = false;
        selectNext();
    }

    /**
     * The platform calls this when the canvas leaves the screen. It updates state only when
     * vibration is off, and never forced, so states 0 and 69 are still skipped.
     */
    public final void hideNotify()
    {
        if (!GameConfig.vibrateOn)
        {
            updateState(false);
        }
    }

    public final void showNotify()
    {
    }
}
