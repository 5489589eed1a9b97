import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Main game canvas.
 *
 * This part holds the pointer handling: hit tests for the menu screens and
 * the press / release / drag handlers for each game state.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{

// ─────────────────────────────────────────────────────────────────────
// Scene state
// ─────────────────────────────────────────────────────────────────────
public static GameCanvas instance;
public static int screenWidth = 640;
public static boolean ready;
public static String statusText;
public static String titleText;
public static String[] localeCodes = { "fr-FR", "en-GB", "de-DE", "es-ES", "it-IT" };
public static int[] counters = new int[5];
public static int gameTimer;
public static long startTime = 0L;
public static long timeLimit = 120000L;
public static boolean demoMode = false;
public static boolean finished = false;
public static boolean paused2;
public static boolean isFinished;
public static int cameraY5;
public static int tickCount;
public static boolean debugMode = false;

// Tile IDs for level-select grid.
public static int[] tileIds2;

// Tint colors for level icons.
public static int[] itemColors;

public static int unlockedCount = 0;
public static byte musicOn2 = 0;
public static byte difficulty2 = 1;
public static int transition = 0;

// Scrolling for the level list.
public static int itemIndex;
public static int currentStep;

public static int animStep;
public static int animSpeed;
public static int bounceOffset;

public static String[] labels;
public static String[] lines;
public static int animFrame;
public static int animPhase2;
public static boolean animPlaying;
public static int animPart;
public static int bufferCount;
public static int patternCount;
public static int menuSize;
public static int menuTop;
public static int menuIntroStep;
public static int startMode;
public static int highlightOffset;
public static int focusCol;
public static boolean isMenuFrozen;
public static int menuKeyAction;
public static int keyRepeatCount;
public static int keyRepeatTimer;
public static int creditsScroll;
public static int frameCounter = 0;
public static int currentLevel2;
public static int levelNumber;
public static int[] actorWait;
public static int[] currentPos;
public static int[] actorDirX;
public static int[] actorDirY;
public static boolean blinkOn;
public static boolean blinkActive;

// Colors cycled per frame for the highlighted level icon.
public static int[] palette = { 16689590, 16687083, 15638014, 13871614, 11910910, 10604542, 9886462, 4061341, 8454021,
                                11403098, 15659548, 16765557, 16760196 };

// Menu / selection state.
public static int selectedIndex;

public static boolean inputLocked;

// Text line height.
public static byte fontLineSpacing;

/**
 * Set by a press. Release and drag do nothing while it is false.
 */
public static boolean isPointerActive;
/**
 * Set on every press; scene 12 compares the release time against it.
 */
public static long musicStartTime;
public static boolean isFirstMove;
public static int lastX;
public static int lastY;
/**
 * The press point, used by the scene 12 drag distance.
 */
public static int pressX;
public static int pressY;
public static boolean isDraggingMode;
public static int pointerX;
public static int pointerY;

// Pending pointer event code (99 = none).
public static int maxLevel;
/**
 * Holds the last real code dispatched, which pointerDragged uses to decide whether a press must be
 * added.
 */
public static int lastPointerEvent;

public static byte confirmPending;
public static int cameraX4;
public static int cameraY4;
public static int baseX;
public static int baseY;
public static int activeSlot;
public static String[] levelNames;
public static int screenWidth2;
public static int screenHeight;

/**
 * Layout is in 240 x 320 units, scaled by screenWidth2 / 240 and screenHeight / 320, multiplying
 * first so only the result is truncated. At screenHeight 480, row 1 (166) lands at 249 and rows
 * are 34 high. The hit row is also stored in selectedIndex so drags move the highlight; a miss
 * returns -1 and leaves it unchanged.
 */
public static final int hitTestMenu(int px, int py)
{
    int i = 0;
    int btnW = 6;
    int btnX = 2;
    int btnY2 = 0;
    int btnWidth = 0;
    int btnH = 0;
    int lastIdx = 5;

    // Rows hidden on this device shift the remaining ones up.
    if (DeviceConfig.hideConfirmToggle) { btnW--; lastIdx--; }
    if (DeviceConfig.hideSoundToggle) { btnW--; lastIdx--; }

    // This removes one row in every case: 5 rows with nothing hidden, down to 3. lastIdx stays
    // btnW - 1, so the last row is always the one placed at 272.
    btnW--; lastIdx--;

    while (i < btnW)
    {
        btnY2 = (i == lastIdx) ? 272 : (141 + i * 25);
        btnY2 = btnY2 * screenHeight / 320;
        btnWidth = screenWidth2 - 4;
        btnH = 23 * screenHeight / 320;
        if (inRect(px, py, btnX, btnY2, btnWidth, btnH))
        {
            selectedIndex = i;
            return i;
        }
        i++;
    }
    return -1;
}

/**
 * There are three rows, or four once unlockedCount > 0. The last row always sits at 272 and the
 * others at 141 + 25 per row.
 */
public static final int hitTestMainMenu(int px, int py)
{
    int count = 3;
    if (unlockedCount > 0) count++;

    for (int i = 0; i < count; i++)
    {
        int y = 141 + i * 25;
        if ((unlockedCount > 0 && i == 3) || (unlockedCount == 0 && i == 2))
            y = 272;

        int x = 0;
        y = y * screenHeight / 320;
        int w = screenWidth2;
        int h = 23 * screenHeight / 320;
        if (inRect(px, py, x, y, w, h))
        {
            selectedIndex = i;
            return i;
        }
    }
    return -1;
}

/**
 * Only tiles up to index unlockedCount can be hit. Cells are 31 units apart from (47, 58), and the
 * final level sits at x 202 on the row of the tile before it. Hit boxes are inset 2 units and 21
 * wide. Returns levelNames.length for the back button and -1 otherwise, including for the arrow
 * taps.
 */
public static final int hitTestLevelGrid(int px, int py)
{
    int x, y, col, row;
    // Unlocked level tiles, five per row; the last one sits on the right.
    for (int i = 0; i < levelNames.length; i++)
    {
        if (i > unlockedCount) continue;
        if (i < levelNames.length - 1)
        {
            col = i % 5;
            row = i / 5;
            x = 47 + col * 31;
            y = 58 + row * 31;
        }
        else
        {
            x = 202;
            row = (i - 1) / 5;
            y = 58 + row * 31;
        }
        if (inRect(px, py, (x + 2) * screenWidth2 / 240, (y + 2) * screenHeight / 320, 21 * screenWidth2 / 240, 21 * screenHeight / 320))
        {
            // The result is offset by focusCol / 31 rows of five. Changing the pick resets the old
            // tile to id 15 with a blended tint and sets highlightOffset to -3.
            int switchTo = i + (focusCol / 31) * 5;
            if (switchTo != selectedIndex)
            {
                highlightOffset = -3;
                if (selectedIndex >= 0 && selectedIndex < levelNames.length)
                {
                    tileIds2[selectedIndex] = 15;
                    itemColors[selectedIndex] = blendColor(palette[frameCounter % palette.length], 0xFFFFFF, 30);
                }
            }
            selectedIndex = switchTo;
            return switchTo;
        }
    }
    // Back button
    y = 272 * screenHeight / 320;
    if (inRect(px, py, 0, y, screenWidth2, 23 * screenHeight / 320))
    {
        selectedIndex = levelNames.length;
        return selectedIndex;
    }
    if (inRect(px, py, (screenWidth2 - 15 * screenWidth2 / 240 - 5), (50 * screenHeight / 320 - 5), (10 * screenWidth2 / 240 + 10), (10 * screenHeight / 320 + 10)))
    {
        // Run the menu update once with key action 1, then restore the key state.
        boolean swFrozen = isMenuFrozen;
        int swRepeat = keyRepeatCount;
        int swTimer = keyRepeatTimer;
        int swAction = menuKeyAction;
        // Freeze and repeat state are reset for the single updateMenu call and restored
        // afterwards, so the emulated key leaves no repeat behind.
        isMenuFrozen = true;
        keyRepeatCount = 0;
        keyRepeatTimer = 0;
        menuKeyAction = 1;
        updateMenu();
        isMenuFrozen = swFrozen;
        keyRepeatCount = swRepeat;
        keyRepeatTimer = swTimer;
        menuKeyAction = swAction;
    }
    if (inRect(px, py, (screenWidth2 - 15 * screenWidth2 / 240 - 5), (182 * screenHeight / 320 - 5), (10 * screenWidth2 / 240 + 10), (10 * screenHeight / 320 + 10)))
    {
        // Same with key action 6.
        boolean swFrozen = isMenuFrozen;
        int swRepeat = keyRepeatCount;
        int swTimer = keyRepeatTimer;
        int swAction = menuKeyAction;
        isMenuFrozen = true;
        keyRepeatCount = 0;
        keyRepeatTimer = 0;
        menuKeyAction = 6;
        updateMenu();
        isMenuFrozen = swFrozen;
        keyRepeatCount = swRepeat;
        keyRepeatTimer = swTimer;
        menuKeyAction = swAction;
    }
    return -1;
}

public static final void handlePress(int px, int py)
{
    isPointerActive = true;
    isFirstMove = true;
    pressX = px;
    pressY = py;
    lastX = px;
    lastY = py;
    musicStartTime = System.currentTimeMillis();
    switch (CGame.exitCode)
    {
    case 3:
        // A tap in the top-centre strip (2 * 13 units high, 2 * 25 units each side of centre) goes
        // to scene 6. Clearing isPointerActive makes the matching drags and release do nothing.
        if (py < 2 * (13 * screenHeight / 320) && px > screenWidth2 / 2 - 2 * (25 * screenWidth2 / 240)
            && px < screenWidth2 / 2 + 2 * (25 * screenWidth2 / 240))
        {
            changeScene(6);
            isPointerActive = false;
            break;
        }
        if (!isDraggingMode)
        {
            // Outside dragging mode, a tap picks a move by quadrant, using the same diagonals as
            // the swipes in handleDrag. A tap exactly on a centre line starts nothing.
            if (px < screenWidth2 / 2 && py < screenHeight / 2)
            {
                beginMoveLeft(0);
            }
            else if (px < screenWidth2 / 2 && py > screenHeight / 2)
            {
                beginMoveUp(0);
            }
            else if (px > screenWidth2 / 2 && py < screenHeight / 2)
            {
                beginMoveDown(0);
            }
            else if (px > screenWidth2 / 2 && py > screenHeight / 2)
            {
                beginMoveRight(0);
            }
        }
        if (blinkOn)
        {
            blinkActive = true;
        }
        break;
    case 5:
        hitTestLevelGrid(px, py);
        break;
    case 9:
        animSpeed = 5;
        hitTestLevelMenu(px, py);
        break;
    case 4:
        hitTestMainMenu(px, py);
        break;
    case 8:
        hitTestMenu(px, py);
        break;
    case 12:
        if (paused2)
        {
            cameraY5 = 10000;
        }
        break;
    case 2:
        if (menuIntroStep >= 6)
        {
            int btnCount = 6;
            // Without ready the link entry is absent. This matches handleRelease, where linkBtn
            // becomes -1.
            if (!ready) btnCount--;
            if (inRect(px, py, 156 * screenWidth2 / 240, 136 * screenHeight / 320, 85 * screenWidth2 / 240, 73 * screenHeight / 320))
            {
                // Moves to the previous entry, wrapping 0 to btnCount - 1; menuTop is then
                // adjusted for the new selection.
                selectedIndex = (selectedIndex - 1 + btnCount) % btnCount;
                if (selectedIndex == menuSize - 2)
                    menuTop = menuSize - 3 - 1;
                else if (selectedIndex < menuSize - 3)
                    menuTop = selectedIndex;
            }
            else if (inRect(px, py, 156 * screenWidth2 / 240, 263 * screenHeight / 320, 85 * screenWidth2 / 240, 73 * screenHeight / 320))
            {
                selectedIndex = (selectedIndex + 1) % btnCount;
                if (selectedIndex == 0)
                    menuTop = 0;
                else if (selectedIndex < menuSize - 3)
                    menuTop = selectedIndex;
                else
                    menuTop = 1;
            }
            else
            {
                hitTestTopMenu(px, py);
            }
        }
        break;
    case 18:
        hitTestFiveRows(px, py);
        break;
    case 22:
        hitTestPrompt(px, py);
        break;
    case 21:
        hitTestConfirm(px, py);
        break;
    case 28:
        hitTestBottomMenu(px, py);
        break;
    case 13:
        hitTestTwoRows(px, py);
        break;
    case 6:
        hitTestLevelMenu(px, py);
        break;
    case 20:
        hitTestModeMenu(px, py);
        break;
    case 24:
        // Any tap leaves scenes 24, 23 and 19. Scenes 24 and 23 are entered when confirmPending is
        // set in scenes 6 and 8; they lead back there and save the new flag.
        computeAngles();
        cameraY4 = baseY;
        cameraX4 = baseX;
        startTransition(6);
        CGame.saveData();
        break;
    case 23:
        computeAngles();
        cameraY4 = baseY;
        cameraX4 = baseX;
        startTransition(8);
        CGame.saveData();
        break;
    case 19:
        computeAngles();
        cameraY4 = baseY;
        cameraX4 = baseX;
        startTransition(13);
        break;
    default:
        break;
    }
}

public static final void handleRelease(int px, int py)
{
    if (!isPointerActive)
    {
        return;
    }
    isPointerActive = false;
    switch (CGame.exitCode)
    {
    case 12:
        if (currentLevel2 == levelNames.length)
        {
            if (!paused2)
            {
                // 6144 is 1.5 in 12-bit fixed point (4096 is 1.0). Label width and line height are
                // taken at 1.5 scale, then padded by 10 on each side.
                if (inRect(px, py, 30 * screenWidth2 / 240 - 10, 274 * screenHeight / 320 - 10, measureText(labels[33], 6144, 0) * screenWidth2 / 240 + 20,
                    (fontLineSpacing * 6144 >> 12) * screenHeight / 320 + 20))
                {
                    paused2 = true;
                }
                break;
            }
            if (isFinished)
            {
                // musicStartTime holds the press time, so this fires only for a tap shorter than
                // 1500 ms.
                if (System.currentTimeMillis() - musicStartTime < 1500L)
                {
                    changeScene(2);
                }
                break;
            }
            // The press set 10000 and drags raise it with distance; any other release here sets
            // 2000.
            cameraY5 = 2000;
            break;
        }
        if (demoMode)
        {
            if (ready)
            {
                if (inRect(px, py, 0, screenHeight / 2, screenWidth2 / 2, screenHeight / 2))
                {
                    changeScene(69);
                    break;
                }
                if (inRect(px, py, screenWidth2 / 2, screenHeight / 2, screenWidth2 / 2, screenHeight / 2))
                {
                    // The right half stores statusText as CGame.platformUrl before leaving, the
                    // left half leaves without it. Without ready, only the right half reacts.
                    CGame.platformUrl = statusText;
                    changeScene(69);
                }
                break;
            }
            if (inRect(px, py, screenWidth2 / 2, screenHeight / 2, screenWidth2 / 2, screenHeight / 2))
            {
                changeScene(69);
            }
            break;
        }
        if (inRect(px, py, 30 * screenWidth2 / 240 - 10, 196 * screenHeight / 320 - 10, measureText(labels[33], 6144, 0) * screenWidth2 / 240 + 20,
            (fontLineSpacing * 6144 >> 12) + 20))
        {
            changeScene(2);
        }
        break;
    case 22:
        if (hitTestPrompt(px, py) != -1)
        {
            if (selectedIndex == 0)
            {
                changeScene(69);
                break;
            }
            // Returns straight to scene 6 by setting exitCode, without startTransition; scene 6
            // opens scenes 21 and 22 the same way.
            CGame.exitCode = 6;
            selectedIndex = 0;
        }
        break;
    case 21:
        if (hitTestConfirm(px, py) != -1)
        {
            if (selectedIndex == 0)
            {
                changeScene(2);
                break;
            }
            CGame.exitCode = 6;
            selectedIndex = 0;
        }
        break;
    case 18:
        if (hitTestFiveRows(px, py) != -1)
        {
            // The row index is stored and saved, and only then does loadTexts reload for it.
            difficulty2 = (byte)selectedIndex;
            CGame.saveData();
            loadTexts(difficulty2);
            startTransition(13);
        }
        break;
    case 28:
        if (hitTestBottomMenu(px, py) != -1)
        {
            if (selectedIndex == 0)
            {
                // Exceptions from platformRequest are dropped so the scene still moves on to 69.
                try
                {
                    ((MIDlet)CGame.instance).platformRequest(statusText);
                }
                catch (Exception e)
                {
                }
                CGame.gcSleep(2000);
                changeScene(69);
            }
            else
            {
                startTransition(2);
            }
        }
        break;
    case 2:
    {
        int linkBtn = 2;
        int helpBtn = 3;
        int aboutBtn = 4;
        int quitBtn = 5;
        // linkBtn -1 is never matched, and the later entries shift down by one.
        if (!ready)
        {
            linkBtn = -1;
            helpBtn--;
            aboutBtn--;
            quitBtn--;
        }
        if (hitTestTopMenu(px, py) != -1)
        {
            if (selectedIndex == 0)
            {
                startTransition(4);
            }
            else if (selectedIndex == 1)
            {
                startTransition(8);
            }
            else if (selectedIndex == linkBtn)
            {
                startTransition(28);
            }
            else if (selectedIndex == helpBtn)
            {
                startTransition(10);
            }
            else if (selectedIndex == aboutBtn)
            {
                startTransition(7);
            }
            else if (selectedIndex == quitBtn)
            {
                startTransition(20);
            }
        }
        break;
    }
    case 3:
        // Lifting the finger clears actor activeSlot's position and wait counters, tickCount and
        // blinkActive.
        currentPos[activeSlot] = 0;
        actorWait[activeSlot] = 0;
        tickCount = 0;
        blinkActive = false;
        break;
    case 4:
        if (hitTestMainMenu(px, py) != -1)
        {
            selectMainMenuItem();
        }
        break;
    case 8:
        int n = 6;
        int btn0 = 0;
        int btn1 = 1;
        int btn2 = 2;
        int btn3 = 3;
        // Hidden rows get -1, which hitTestMenu never returns, and the rows after them shift up as
        // in hitTestMenu.
        if (DeviceConfig.hideConfirmToggle)
        {
            n--;
            btn0 = -1;
            btn1--;
            btn2--;
            btn3--;
        }
        if (DeviceConfig.hideSoundToggle)
        {
            n--;
            btn2 = -1;
            btn3--;
        }
        n--;
        if (hitTestMenu(px, py) != -1)
        {
            if (selectedIndex == btn1)
            {
                toggleMusic();
            }
            else if (selectedIndex == btn2)
            {
                toggleSound();
            }
            else if (selectedIndex == btn3)
            {
                // Raw pixel x, unscaled: taps at 206 or to the right step the language forward,
                // others step back.
                int dir = (px >= 206) ? 1 : -1;
                cycleLanguage(dir);
                CGame.saveData();
            }
            else if (selectedIndex == -1)
            {
                startTransition(7);
            }
            else if (selectedIndex == n - 1)
            {
                startTransition(2);
            }
            else if (selectedIndex == btn0 && !DeviceConfig.hideConfirmToggle)
            {
                // Turning confirmPending off saves at once. Turning it on first goes through scene
                // 23, and a tap there saves it.
                if (confirmPending == 1)
                {
                    confirmPending = 0;
                    CGame.saveData();
                }
                else
                {
                    confirmPending = 1;
                    startTransition(23);
                }
            }
        }
        break;
    case 7:
        int backY = 274 * screenHeight / 320;
        backY -= 5;
        if (inRect(px, py, (30 * screenWidth2 / 240 - 5), backY, (measureText(labels[2], 6144, 0) * screenWidth2 / 240 + 10),
            (((fontLineSpacing * 6144 >> 12) + 10) * screenHeight / 320)))
        {
            startTransition(2);
        }
        break;
    case 5:
        if (hitTestLevelGrid(px, py) != -1)
        {
            if (selectedIndex >= 0 && selectedIndex < levelNames.length)
            {
                // levelNumber is 1-based: grid index 0 is level 1.
                levelNumber = selectedIndex+1;
                startTransition(17);
            }
            else if (selectedIndex == levelNames.length)
            {
                startTransition(4);
            }
        }
        break;
    case 6:
        int toggleBtn = 2;
        int musicBtn = 3;
        int soundBtn = 4;
        int backBtn = 5;
        int connectBtn = 6;
        if (DeviceConfig.hideConfirmToggle)
        {
            musicBtn--;
            soundBtn--;
            backBtn--;
            connectBtn--;
            toggleBtn = -1;
        }
        if (DeviceConfig.hideSoundToggle)
        {
            backBtn--;
            connectBtn--;
            soundBtn = -1;
        }
        if (hitTestLevelMenu(px, py) != -1)
        {
            if (selectedIndex == musicBtn)
            {
                toggleMusic();
            }
            else if (selectedIndex == soundBtn)
            {
                toggleSound();
            }
            else if (selectedIndex == 0)
            {
                startTransition(3);
                // startMode is set only after startTransition(3) has been called.
                startMode = 4;
            }
            else if (selectedIndex == 1)
            {
                loadStage(currentLevel2, false);
                changeScene(3);
            }
            else if (selectedIndex == backBtn)
            {
                CGame.exitCode = 21;
                selectedIndex = 0;
            }
            else if (selectedIndex == connectBtn)
            {
                CGame.exitCode = 22;
                selectedIndex = 0;
            }
            else if (selectedIndex == toggleBtn && !DeviceConfig.hideConfirmToggle)
            {
                if (confirmPending == 1)
                {
                    confirmPending = 0;
                    CGame.saveData();
                }
                else
                {
                    confirmPending = 1;
                    changeScene(24);
                }
            }
        }
        break;
    case 9:
        animSpeed = 1;
        // Releasing always sets animSpeed to 1 (a press sets 5, a drag 5 plus half the move). The
        // buttons respond only once animStep reaches 137.
        if (animStep < 137) break;
        int btnY = 315 * screenHeight / 320;
        if (inRect(px, py, (22 * screenWidth2 / 240 - 10), (btnY - (fontLineSpacing * 4096 >> 12) * screenHeight / 320 - 10),
            measureText(labels[29], 4096, 0) * screenWidth2 / 240 + 20, (fontLineSpacing * 4096 >> 12) * screenHeight / 320 + 20))
        {
            loadStage(currentLevel2, false);
            changeScene(3);
        }
        else if (inRect(px, py, (218 * screenWidth2 / 240 - 10 - measureText(labels[28], 4096, 0) * screenWidth2 / 240),
            (btnY - (fontLineSpacing * 4096 >> 12) * screenHeight / 320 - 10), measureText(labels[28], 4096, 0) * screenWidth2 / 240 + 20,
            (fontLineSpacing * 4096 >> 12) * screenHeight / 320 + 20))
        {
            // After the last level (index length) go to 12. From the second-to-last level, the
            // final one opens only if unlockedCount >= currentLevel2.
            if (currentLevel2 == levelNames.length)
            {
                changeScene(12);
            }
            else if (currentLevel2 == levelNames.length - 1)
            {
                if (unlockedCount >= currentLevel2)
                {
                    levelNumber = currentLevel2+1;
                    startTransition(17);
                }
                else
                {
                    changeScene(12);
                }
            }
            else
            {
                levelNumber = currentLevel2+1;
                startTransition(17);
            }
        }
        break;
    case 10:
        if (inRect(px, py, 0, (274 * screenHeight / 320 - 5), (screenWidth2 / 2), (screenHeight - (274 * screenHeight / 320 - 5))))
        {
            // selectedIndex is the page, 0 to 3. The left half goes back a page, or leaves from
            // page 0; landing on page 0 sets bounceOffset to -5. The right-half test below is
            // separate, stops at page 3 and resets creditsScroll.
            if (selectedIndex == 0)
            {
                startTransition(2);
            }
            else
            {
                selectedIndex--;
                if (selectedIndex == 0)
                {
                    bounceOffset = -5;
                }
            }
        }
        if (inRect(px, py, (screenWidth2 / 2), (274 * screenHeight / 320 - 5), (screenWidth2 / 2), (screenHeight - (274 * screenHeight / 320 - 5))) && selectedIndex < 3)
        {
            creditsScroll = 0;
            selectedIndex++;
        }
        break;
    case 11:

        int cellCount = 2 + levelNames.length + 4 - 1;
        // Four cells per row and 67 units per row, less 3 rows. For example, 20 levels give
        // cellCount 25, 25 / 4 = 6, so maxScroll = 67 * 3 = 201.
        int maxScroll = 67 * (cellCount / 4 - 3);
        int btnH = (fontLineSpacing * 6144 >> 12) * screenHeight / 320;
        if (inRect(px, py, 30 * screenWidth2 / 240 - 5, 291 * screenHeight / 320 - 5, measureText(labels[2], 6144, 1) * screenWidth2 / 240 + 10, btnH + 10))
        {
            startTransition(4);
        }
        else if (inRect(px, py, 110 * screenWidth2 / 240 - 5, ((39 - (frameCounter / 2 % 3)) * screenHeight / 320) - 5, 20 * screenWidth2 / 240 + 10, 13 * screenHeight / 320 + 10))
        {
            // Scroll up one row.
            if (itemIndex == currentStep && currentStep - 67 >= 0)
            {
                // The arrow boxes shift up by frameCounter / 2 % 3 units (0 to 2). A step applies
                // only while currentStep equals itemIndex.
                currentStep -= 67;
            }
        }
        else if (inRect(px, py, 110 * screenWidth2 / 240 - 5, ((281 - (frameCounter / 2 % 3)) * screenHeight / 320) - 5, 20 * screenWidth2 / 240 + 10, 13 * screenHeight / 320 + 10))
        {
            // Scroll down one row.
            if (itemIndex == currentStep && currentStep + 67 <= maxScroll)
            {
                currentStep += 67;
            }
        }
        else if (py - lastY < 0)
        {
            // When the last move was upward, the release rounds up to a multiple of 67: itemIndex
            // 70 gives 134, and 134 stays 134. If the release y equals the last drag y, neither
            // branch snaps.
            int scroll = itemIndex + 66;
            currentStep = scroll / 67;
            currentStep = 67 * currentStep;
        }
        else if (py - lastY > 0)
        {
            // When the last move was downward, the release snaps lower: itemIndex 70 gives 0 and
            // 134 gives 67. Java division truncates toward zero, so small values give 0, not a
            // negative step.
            int scroll = itemIndex - 66;
            currentStep = scroll / 67;
            currentStep = 67 * currentStep;
        }
        break;
    case 13:
        if (hitTestTwoRows(px, py) != -1)
        {
            if (selectedIndex == 0)
            {
                // Row 0 sets musicOn2 to 1; any other row sets it to 0.
                musicOn2 = 1;
            }
            else
            {
                musicOn2 = 0;
            }
            startTransition(2);
        }
        break;
    case 20:
        if (hitTestModeMenu(px, py) != -1)
        {
            if (selectedIndex == 0)
            {
                changeScene(69);
            }
            else
            {
                startTransition(2);
            }
        }
        break;
    default:
        break;
    }
}

// ─────────────────────────────────────────────────────────────────────
// Handles swipes in play, scrolling of the help text and level list,
// and highlight tracking in the menus.
// ─────────────────────────────────────────────────────────────────────
public static final void handleDrag(int px, int py)
{
    if (!isPointerActive)
    {
        return;
    }
    switch (CGame.exitCode)
    {
    case 3:
        // The first swipe after a press needs a shorter distance.
        if (isDraggingMode && px != lastX && py != lastY)
        {
            int dx = px - lastX;
            int dy = py - lastY;
            int distSq = dx * dx + dy * dy;

            if ((isFirstMove && distSq >= 25) || (!isFirstMove && distSq >= 64))
            {
                if (dx < 0)
                {
                    if (dy < 0)
                    {
                        // After the first swipe, the call is skipped while actor 0 already holds
                        // the direction pair checked here, so continuing the same swipe does not
                        // restart the move.
                        if (actorDirX[0] != 2 || actorDirY[0] != -1 || isFirstMove)
                        {
                            beginMoveLeft(0);
                        }
                    }
                    else if (dy > 0)
                    {
                        if (actorDirX[0] != 1 || actorDirY[0] != -1 || isFirstMove)
                        {
                            beginMoveUp(0);
                        }
                    }
                }
                else if (dx > 0)
                {
                    if (dy < 0)
                    {
                        if (actorDirX[0] != 1 || actorDirY[0] != 1 || isFirstMove)
                        {
                            beginMoveDown(0);
                        }
                    }
                    else if (dy > 0)
                    {
                        if (actorDirX[0] != 2 || actorDirY[0] != 1 || isFirstMove)
                        {
                            beginMoveRight(0);
                        }
                    }
                }
                isFirstMove = false;
            }
        }
        break;
    case 5:
        hitTestLevelGrid(px, py);
        break;
    case 6:
        hitTestLevelMenu(px, py);
        break;
    case 8:
        hitTestMenu(px, py);
        break;
    case 4:
        hitTestMainMenu(px, py);
        break;
    case 2:
        hitTestTopMenu(px, py);
        break;
    case 21:
        hitTestConfirm(px, py);
        break;
    case 22:
        hitTestPrompt(px, py);
        break;
    case 13:
        hitTestTwoRows(px, py);
        break;
    case 28:
        hitTestBottomMenu(px, py);
        break;
    case 18:
        hitTestFiveRows(px, py);
        break;
    case 20:
        hitTestModeMenu(px, py);
        break;
    case 12:

        if (paused2)
        {
            int dx = px - pressX;
            int dy = py - pressY;
            // This is the Manhattan distance from the press point, shifted by 12 bits, divided by
            // 15 and offset by 10000. For example, 30 px gives 30 * 4096 / 15 = 8192, so cameraY5
            // = 18192. Any move of 1 px or more passes the test below.
            int dist = (((Math.abs(dx) + Math.abs(dy)) << 12) / 15) + 10000;
            if (dist > 10000)
            {
                cameraY5 = dist;
            }
        }
        break;
    case 9:
    {
        int dx = px - lastX;
        int dy = py - lastY;
        int speed = Math.abs(dx) + Math.abs(dy);
        animSpeed = 5 + (speed / 2);
        break;
    }
    case 11:
        if (py > 57 && py < 277)
        {
            // Moving the finger up (py < lastY) advances the list. Only raw pixel rows 58 to 276
            // count, unscaled. itemIndex is clamped to 0..maxScroll and currentStep follows it.
            itemIndex += (lastY - py);
            int cellCount = 2 + levelNames.length + 4 - 1;
            int maxScroll = 67 * (cellCount / 4 - 3);
            if (itemIndex > maxScroll)
                itemIndex = maxScroll;
            else if (itemIndex < 0)
                itemIndex = 0;
            currentStep = itemIndex;
        }
        break;
    case 10:
        if (selectedIndex == 3)
        {
            int dy = py - lastY;
            // Only scroll on vertical moves larger than 4 pixels.
            if (Math.abs(dy) > 4)
            {
                // Steps per event: 5 to 9 px gives 1 and 10 to 14 px gives 2. For example, dy = 12
                // gives 8 / 5 + 1 = 2. Moving the finger down scrolls back.
                int steps = (Math.abs(dy) - 4) / 5 + 1;
                if (dy > 0)
                {
                    creditsScroll -= steps;
                    if (creditsScroll < 0)
                    {
                        creditsScroll = 0;
                    }
                }
                else
                {
                    // The text area is 246 units (screenHeight - 28 - (screenHeight - 274)),
                    // divided by a line height at 1.5 scale.
                    int visibleLines = (screenHeight - 28 - (screenHeight - 274)) / (fontLineSpacing * 6144 >> 12);
                    creditsScroll += steps;
                    // When the text is shorter than the view, this cap is negative; the clamp
                    // below then brings the result to 0.
                    if (creditsScroll >= lines.length - steps - visibleLines + 2)
                    {
                        creditsScroll = lines.length - steps - visibleLines + 2;
                    }
                }
            }
            if (creditsScroll < 0)
            {
                creditsScroll = 0;
            }
        }
        break;
    default:
        break;
    }
    lastX = px;
    lastY = py;
}

// ─────────────────────────────────────────────────────────────────────
// Event types: 0 press, 1 release, 2 press + release, 3 drag,
// 4 press + drag.
// ─────────────────────────────────────────────────────────────────────
public static final void dispatchPointerEvent(int eventType, int x, int y)
{
    // The handlers run under the canvas lock, so they never overlap other code that synchronizes
    // on instance.
    synchronized (instance)
    {
        if (eventType == 0)
        {
            handlePress(x, y);
        }
        else if (eventType == 4)
        {
            handlePress(x, y);
            // Both handlers get the same point, so this drag sees dx = dy = 0 and only refreshes
            // highlights. A swipe needs the next drag event.
            handleDrag(x, y);
        }
        else if (eventType == 1)
        {
            handleRelease(x, y);
        }
        else if (eventType == 2)
        {
            handlePress(x, y);
            handleRelease(x, y);
        }
        else if (eventType == 3)
        {
            handleDrag(x, y);
        }
        if (maxLevel != 99)
        {
            lastPointerEvent = maxLevel;
        }
        // The pending code is cleared on every dispatch. Only a real code (not 99) is kept in
        // lastPointerEvent, which pointerDragged reads.
        maxLevel = 99;
    }
}

public final void pointerPressed(int x, int y)
{
    if (inputLocked)
    {
        // While inputLocked, a press only calls clearPendingRedraw and records no event. Release
        // and drag do not check inputLocked.
        clearPendingRedraw();
        return;
    }
    if (DeviceConfig.inputBlocked)
    {
        return;
    }
    // debugMode is set by any press, even one then ignored for exitCode 0.
    debugMode = true;
    if (CGame.exitCode == 0)
    {
        return;
    }
    maxLevel = 0;
    pointerX = x;
    pointerY = y;
}

public final void pointerReleased(int x, int y)
{
    if (DeviceConfig.inputBlocked)
    {
        return;
    }
    if (CGame.exitCode == 0)
    {
        return;
    }
    // A press still waiting for dispatch is merged into press plus release (2), so a tap that
    // falls between two dispatches keeps both halves.
    if (maxLevel == 0)
    {
        maxLevel = 2;
    }
    else
    {
        maxLevel = 1;
    }
    pointerX = x;
    pointerY = y;
}

public final void pointerDragged(int x, int y)
{
    if (DeviceConfig.inputBlocked)
    {
        return;
    }
    if (CGame.exitCode == 0)
    {
        return;
    }
    // A drag is sent as a plain drag (3) only when the last dispatched code was neither 99 nor a
    // release (1) and no press is still pending. Otherwise it becomes press plus drag (4), so a
    // drag whose press was never dispatched still starts a press at the drag point.
    if (lastPointerEvent != 99 && lastPointerEvent != 1 && maxLevel != 0)
    {
        maxLevel = 3;
    }
    else
    {
        maxLevel = 4;
    }
    pointerX = x;
    pointerY = y;
}

}
