import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
  public static GameCanvas instance;
  public static int screenWidth = 640;
  public static boolean hasLink;
  public static String linkUrl;
  public static String linkTitle;
  public static int languageIds[] = new int[5];
  public static int languageCount;
  public static long startTime = 0L;
  public static long timeLimit = 120000L;
  public static boolean isDemo = false;
  public static boolean trialExpired = false;
  public static boolean gameCompleted;
  public static boolean endingShown;
  public static int bonusScore;
  public static int viewScale;
  public static int unlockedLevels = 0;
  public static byte soundEnabled = 0;
  public static byte language = 1;
  public static int levelScores[];
  public static int displayedScore = 0;
  public static int totalScore = 0;
  public static int scoreBonus;
  public static int scoreListScroll;
  public static int resultTimer;
  public static int resultSkip;
  public static int helpSlide;
  public static String helpLines[];
  public static int frameCounter;
  public static int tickCounter;
  public static boolean transitionRunning;
  public static int transitionTarget;
  public static int transitionStep;
  public static int menuFade;
  public static int visibleRows;
  public static int scrollTop;
  public static int introFrame;
  public static int menuAnim;
  public static boolean arrowActive;
  public static int arrowKey;
  public static int arrowFrame;
  public static int arrowDuration;
  public static int helpScroll;
  public static Image tileImages[];
  public static Image edgeImages[];
  public static int effectTimers[];
  public static short objGroup[];
  public static short objType[];
  public static short objX[];
  public static short objY[];
  public static short objZ[];
  public static short objDepth[];
  public static short objScreenX[];
  public static short objScreenY[];
  public static short objWidth[];
  public static short objHeight[];
  public static byte chunkTiles[][];
  public static byte tileLimitX[][];
  public static byte tileLimitY[][];
  public static byte tileHeights[][];
  public static short maxTileCol;
  public static short maxTileRow;
  public static short chunkCols;
  public static byte chunkMask[];
  public static byte chunkSize;
  public static int currentLevel;
  public static int nextLevel;
  public static int tileset = -1;
  public static int cameraX;
  public static int cameraY;
  public static int groupMoveDir[];
  public static int groupMoveOffset[];
  public static byte secondEdgeTiles[];
  public static byte firstEdgeTiles[];
  public static int cursor;
  public static boolean suspended;
  public static byte fontHeight;
  public static byte altMode;
  public static int offsetX;
  public static int offsetY;
  public static int defaultOffsetX;
  public static int defaultOffsetY;
  public static int lastKey;
  public static int keyState;
  public static short defaultScores[];
  public static String levelNames[];
  public static int screenHeight;

  // Key codes 1000 and 1001 are the soft keys; actions 1, 2, 5, 6 and 8 are up, left, right, down and fire.
  public static final void handleMenuKey(int key)
  {
    switch (CGame.state)
    {
      case 2:
      {
        // The cheat is checked before the intro gate, so it works before the menu accepts other
        // input.
        if (isCheatKey(key))
        {
          CGame.activateCheat();
          CGame.addCheatBonus(20);
        }
        if (introFrame < 6)
        {
          return;
        }
        int itemCount = 6;
        int linkItem = 2;
        int helpItem = 3;
        int aboutItem = 4;
        int exitItem = 5;
        // Without a link the link entry is hidden and the entries below it move up
        if (!hasLink)
        {
          itemCount--;
          linkItem = -1;
          helpItem--;
          aboutItem--;
          exitItem--;
        }
        if (menuAnim == -1)
        {
          switch (instance.getAction(key))
          {
            case 1:
              // Adding itemCount keeps the result non-negative: cursor 0 with 6 items wraps to 5.
              cursor = (cursor - 1 + itemCount) % itemCount;
              if (cursor == visibleRows - 2)
              {
                scrollTop = visibleRows - 3 - 1;
                return;
              }
              // A cursor above the scroll window becomes its top row; lower cursors leave the
              // window as set.
              if (cursor < visibleRows - 3)
              {
                scrollTop = cursor;
              }
              return;
            case 6:
              cursor = (cursor + 1) % itemCount;
              // Wrapping from the last item back to 0 resets the window to the top.
              if (cursor == 0)
              {
                scrollTop = 0;
                return;
              }
              if (cursor < visibleRows - 3)
              {
                scrollTop = cursor;
                return;
              }
              scrollTop = 1;
              return;
            default:
              break;
          }
        }
        // Navigation is blocked while menuAnim runs, but selection is not.
        if (key != 1001 && instance.getAction(key) != 8)
        {
          break;
        }
        // Selecting ends the menu fade and intro animation at once.
        if (menuFade < 0)
        {
          menuFade = 0;
        }
        if (introFrame < 8)
        {
          introFrame = 8;
        }
        if (cursor == 0)
        {
          changeState(4);
          return;
        }
        if (cursor == 1)
        {
          changeState(8);
          return;
        }
        // Hidden entries have index -1, which the cursor never takes.
        if (cursor == linkItem)
        {
          changeState(28);
          return;
        }
        if (cursor == helpItem)
        {
          changeState(10);
          return;
        }
        if (cursor == aboutItem)
        {
          changeState(7);
          return;
        }
        if (cursor == exitItem)
        {
          changeState(20);
        }
        return;
      }
      case 4:
      {
        // Each cheat press unlocks one more level, up to levelNames.length.
        if (isCheatKey(key) && unlockedLevels < levelNames.length)
        {
          unlockedLevels++;
        }
        int itemCount = 3;
        // A fourth entry appears once any level is unlocked.
        if (unlockedLevels > 0)
        {
          itemCount++;
        }
        switch (instance.getAction(key))
        {
          case 1:
            cursor = (cursor - 1 + itemCount) % itemCount;
            return;
          case 6:
            cursor = (cursor + 1) % itemCount;
            return;
          default:
            if (key == 1000)
            {
              changeState(2);
              return;
            }
            if (key != 1001 && instance.getAction(key) != 8)
            {
              break;
            }
            selectPlayItem();
            return;
        }
        break;
      }
      case 5:
      {
        if (isCheatKey(key))
        {
          // The first cheat press jumps to levelNames.length - 4. A later press unlocks all but
          // one level, loads the default scores and sums them into totalScore.
          if (unlockedLevels >= levelNames.length - 3 - 1)
          {
            unlockedLevels = levelNames.length - 1;
            for (int level = 0; level < levelNames.length - 1; level++)
            {
              levelScores[level] = defaultScores[level];
            }
            totalScore = 0;
            for (int level = 0; level < levelNames.length - 1; level++)
            {
              totalScore += levelScores[level];
            }
          }
          else
          {
            unlockedLevels = levelNames.length - 3 - 1;
          }
        }
        switch (instance.getAction(key))
        {
          case 1:
            arrowActive = true;
            arrowKey = 1;
            arrowDuration = 8;
            arrowFrame = 0;
            break;
          case 2:
            arrowActive = true;
            arrowKey = 2;
            arrowDuration = 8;
            arrowFrame = 0;
            break;
          case 5:
            arrowActive = true;
            arrowKey = 5;
            arrowDuration = 8;
            arrowFrame = 0;
            break;
          case 6:
            arrowActive = true;
            arrowKey = 6;
            arrowDuration = 8;
            arrowFrame = 0;
            break;
          default:
            break;
        }
        // The extra last entry is the back item.
        int itemCount = levelNames.length + 1;
        if (key == 1000)
        {
          changeState(4);
          return;
        }
        if (key != 1001 && instance.getAction(key) != 8)
        {
          updateLevelCursor();
          return;
        }
        if (cursor == itemCount - 1)
        {
          changeState(4);
          return;
        }
        // Level numbers start at 1, so cursor 0 selects level 1.
        nextLevel = cursor + 1;
        changeState(17);
        return;
      }
      case 6:
      {
        int itemCount = 7;
        int altItem = 2;
        int musicItem = 3;
        int vibrationItem = 4;
        int quitItem = 5;
        int exitItem = 6;
        // Each removed entry shifts the entries below it up by one, and the removed index becomes
        // -1.
        if (Device.noAltMode)
        {
          itemCount--;
          musicItem--;
          vibrationItem--;
          quitItem--;
          exitItem--;
          altItem = -1;
        }
        if (Device.noVibration)
        {
          itemCount--;
          quitItem--;
          exitItem--;
          vibrationItem = -1;
        }
        switch (instance.getAction(key))
        {
          case 1:
            cursor = (cursor - 1 + itemCount) % itemCount;
            return;
          // Left, right and fire all toggle the selected option.
          case 2:
          case 5:
          case 8:
            if (cursor == musicItem)
            {
              toggleMusic();
              break;
            }
            if (cursor == vibrationItem)
            {
              toggleVibration();
              break;
            }
            if (cursor == altItem && !Device.noAltMode)
            {
              if (altMode == 1)
              {
                altMode = 0;
                CGame.saveSettings();
                break;
              }
              // Switching altMode on goes through state 24, which reloads the layout and saves.
              // Switching it off only saves.
              altMode = 1;
              setState(24);
            }
            break;
          case 6:
            cursor = (cursor + 1) % itemCount;
            return;
          default:
            break;
        }
        if (key == 1000)
        {
          changeState(3);
          menuAnim = 4;
          return;
        }
        if (key != 1001 && instance.getAction(key) != 8)
        {
          break;
        }
        if (cursor == 0)
        {
          changeState(3);
          menuAnim = 4;
          return;
        }
        if (cursor == 1)
        {
          loadLevel(currentLevel, false);
          setState(3);
          return;
        }
        if (cursor == quitItem)
        {
          // Assigned directly rather than through changeState, and the cursor starts on the first
          // answer.
          CGame.state = 21;
          cursor = 0;
          return;
        }
        if (cursor == exitItem)
        {
          CGame.state = 22;
          cursor = 0;
        }
        return;
      }
      case 7:
        if (key == 1000)
        {
          changeState(2);
          return;
        }
        break;
      case 8:
      {
        int direction = 1;
        int itemCount = 6;
        int altItem = 0;
        int musicItem = 1;
        int vibrationItem = 2;
        int settingItem = 3;
        if (Device.noAltMode)
        {
          itemCount--;
          altItem = -1;
          musicItem--;
          vibrationItem--;
          settingItem--;
        }
        if (Device.noVibration)
        {
          itemCount--;
          vibrationItem = -1;
          settingItem--;
        }
        // One entry is always dropped from the count, and the last counted entry is the back item.
        itemCount--;
        switch (instance.getAction(key))
        {
          case 1:
            cursor = (cursor - 1 + itemCount) % itemCount;
            return;
          case 2:
            direction = -1;
            // falls through: left adjusts the setting downwards
          case 5:
          case 8:
            if (cursor == musicItem)
            {
              toggleMusic();
              return;
            }
            if (cursor == vibrationItem)
            {
              toggleVibration();
              return;
            }
            if (cursor == settingItem)
            {
              adjustSetting(direction);
              // startTime restarts whenever the setting changes.
              startTime = System.currentTimeMillis();
              return;
            }
            if (cursor == altItem && !Device.noAltMode)
            {
              if (altMode == 1)
              {
                altMode = 0;
                CGame.saveSettings();
                return;
              }
              altMode = 1;
              changeState(23);
              return;
            }
            break;
          case 6:
            cursor = (cursor + 1) % itemCount;
            return;
          default:
            break;
        }
        if (key == 1000)
        {
          changeState(2);
          CGame.saveSettings();
          return;
        }
        if (key != 1001 && instance.getAction(key) != 8)
        {
          break;
        }
        if (cursor == -1)
        {
          changeState(7);
        }
        else if (cursor == itemCount - 1)
        {
          changeState(2);
        }
        // Settings are saved on every confirm, even when the state stays.
        CGame.saveSettings();
        return;
      }
      case 9:
        // Results ignore input until resultTimer reaches 137; any key before that sets resultSkip.
        if (resultTimer >= 137 && (key == 1001 || instance.getAction(key) == 8))
        {
          // After the last level, or below requiredScore at level levelNames.length - 3, play ends
          // on state 12 instead of the next level.
          if (currentLevel == levelNames.length)
          {
            setState(12);
            return;
          }
          if (currentLevel == levelNames.length - 3 && currentScore() < requiredScore())
          {
            setState(12);
            return;
          }
          nextLevel = currentLevel + 1;
          changeState(17);
          return;
        }
        if (resultTimer >= 137 && key == 1000)
        {
          loadLevel(currentLevel, false);
          setState(3);
          return;
        }
        resultSkip = 5;
        return;
      case 10:
      {
        if (key == 1000)
        {
          if (cursor == 0)
          {
            changeState(2);
            return;
          }
          cursor--;
          if (cursor == 0)
          {
            // Going back to page 0 restarts the slide from -5.
            helpSlide = -5;
          }
          return;
        }
        // Lines that fit the text area; line spacing is 1.5 times the font height
        int visibleLines = (screenHeight - 28 - (screenHeight - 274)) / (fontHeight * 6144 >> 12);
        if (cursor > 0 && (instance.getAction(key) == 2 || instance.getAction(key) == 1))
        {
          if (cursor == 3 && helpScroll > 0)
          {
            helpScroll--;
            if (helpScroll < 0)
            {
              helpScroll = 0;
            }
          }
          else
          {
            helpSlide = -5;
            cursor--;
          }
        }
        if (key != 1001 && instance.getAction(key) != 6 && instance.getAction(key) != 5)
        {
          break;
        }
        if (cursor == 3)
        {
          helpScroll++;
          // Only page 3 scrolls. The scroll stops at helpLines.length + 1 - visibleLines: 20 lines
          // with 10 visible allow up to 11.
          if (helpScroll >= helpLines.length - 1 - visibleLines + 2)
          {
            helpScroll = helpLines.length - 1 - visibleLines + 2;
          }
        }
        if (cursor < 3)
        {
          cursor++;
          helpScroll = 0;
        }
        return;
      }
      case 11:
        if (isCheatKey(key))
        {
          // The default score is written before the bound check, and totalScore then counts only
          // the unlocked levels.
          levelScores[unlockedLevels] = defaultScores[unlockedLevels];
          if (unlockedLevels < levelNames.length)
          {
            unlockedLevels++;
          }
          totalScore = 0;
          for (int level = 0; level < unlockedLevels; level++)
          {
            totalScore += levelScores[level];
          }
        }
        switch (instance.getAction(key))
        {
          case 1:
            arrowActive = true;
            arrowKey = 1;
            arrowDuration = 8;
            arrowFrame = 0;
            break;
          case 2:
            // Jumps to 8 below the next multiple of 100: 150 becomes 150 - 50 + 100 - 8 = 192.
            // Left and right both move forward.
            scoreListScroll = scoreListScroll - scoreListScroll % 100 + 100 - 8;
            return;
          case 5:
            scoreListScroll = scoreListScroll - scoreListScroll % 100 + 100 - 8;
            return;
          case 6:
            arrowActive = true;
            arrowKey = 6;
            arrowDuration = 8;
            arrowFrame = 0;
            break;
          default:
            break;
        }
        updateScoreList();
        if (key == 1000)
        {
          changeState(4);
          return;
        }
        break;
      case 12:
        if (gameCompleted)
        {
          // Finishing the game sets the bonus to 10000 on every key in this state.
          bonusScore = 10000;
        }
        if (isDemo)
        {
          if (hasLink)
          {
            // In the demo with a link, fire or the right soft key opens linkUrl, and the left soft
            // key leaves without it.
            if (key != 1001 && instance.getAction(key) != 8)
            {
              if (key != 1000)
              {
                return;
              }
              setState(69);
              return;
            }
            CGame.pendingUrl = linkUrl;
            setState(69);
            return;
          }
          if (key != 1001 && instance.getAction(key) != 8)
          {
            break;
          }
          setState(69);
          return;
        }
        if (key != 1000 && key != 1001 && instance.getAction(key) != 8)
        {
          return;
        }
        if (currentLevel == levelNames.length)
        {
          // On the final level the first key only marks the game completed. Leaving then waits for
          // endingShown.
          if (!gameCompleted)
          {
            gameCompleted = true;
            return;
          }
          if (endingShown)
          {
            setState(2);
            return;
          }
          break;
        }
        setState(2);
        return;
      case 13:
        switch (instance.getAction(key))
        {
          case 1:
            cursor = (cursor - 1 + 2) % 2;
            return;
          case 6:
            cursor = (cursor + 1) % 2;
            return;
          default:
            if (key != 1000 && key != 1001 && instance.getAction(key) != 8)
            {
              break;
            }
            // Cursor 0 turns sound on; the back soft key confirms too.
            if (cursor == 0)
            {
              soundEnabled = 1;
            }
            else
            {
              soundEnabled = 0;
            }
            changeState(2);
            return;
        }
        break;
      case 18:
      {
        // languageCount must be above 0 or the modulo throws ArithmeticException. It also cannot
        // exceed 5, the size of languageIds.
        int itemCount = languageCount;
        switch (instance.getAction(key))
        {
          case 1:
            cursor = (cursor - 1 + itemCount) % itemCount;
            return;
          case 6:
            cursor = (cursor + 1) % itemCount;
            return;
          default:
            if (key != 1000 && key != 1001 && instance.getAction(key) != 8)
            {
              break;
            }
            language = (byte) languageIds[cursor];
            CGame.saveSettings();
            applyLanguage(language);
            if (altMode == 1 && !Device.noAltMode)
            {
              changeState(19);
              return;
            }
            changeState(13);
            return;
        }
        break;
      }
      case 19:
        // Any key in the layout states 19, 23 and 24 reloads the layout, resets the offsets and
        // moves on.
        reloadLayout();
        offsetY = defaultOffsetY;
        offsetX = defaultOffsetX;
        changeState(13);
        return;
      case 20:
        if (menuAnim == -1)
        {
          switch (instance.getAction(key))
          {
            case 1:
              cursor = (cursor - 1 + 2) % 2;
              return;
            case 6:
              cursor = (cursor + 1) % 2;
              return;
            default:
              break;
          }
        }
        if (key != 1001 && instance.getAction(key) != 8)
        {
          break;
        }
        // Cursor 0 confirms leaving.
        if (cursor == 0)
        {
          setState(69);
          return;
        }
        changeState(2);
        return;
      case 21:
        switch (instance.getAction(key))
        {
          case 1:
          case 2:
            cursor = (cursor - 1 + 2) % 2;
            return;
          case 5:
          case 6:
            cursor = (cursor + 1) % 2;
            return;
          default:
            if (key != 1001 && instance.getAction(key) != 8)
            {
              break;
            }
            if (cursor == 0)
            {
              setState(2);
              return;
            }
            CGame.state = 6;
            cursor = 0;
            return;
        }
        break;
      case 22:
        switch (instance.getAction(key))
        {
          case 1:
          case 2:
            cursor = (cursor - 1 + 2) % 2;
            return;
          case 5:
          case 6:
            cursor = (cursor + 1) % 2;
            return;
          default:
            if (key != 1001 && instance.getAction(key) != 8)
            {
              break;
            }
            if (cursor == 0)
            {
              setState(69);
              return;
            }
            CGame.state = 6;
            cursor = 0;
            return;
        }
        break;
      case 23:
        reloadLayout();
        offsetY = defaultOffsetY;
        offsetX = defaultOffsetX;
        changeState(8);
        CGame.saveSettings();
        return;
      case 24:
        reloadLayout();
        offsetY = defaultOffsetY;
        offsetX = defaultOffsetX;
        changeState(6);
        CGame.saveSettings();
        return;
      case 28:
        if (menuAnim == -1)
        {
          switch (instance.getAction(key))
          {
            case 1:
              cursor = (cursor - 1 + 2) % 2;
              return;
            case 6:
              cursor = (cursor + 1) % 2;
              return;
            default:
              break;
          }
        }
        if (key == 1001 || instance.getAction(key) == 8)
        {
          if (cursor == 0)
          {
            CGame.pendingUrl = linkUrl;
            setState(69);
            return;
          }
          // No return here; the back-key check below is still reached, and it also goes to state
          // 2.
          changeState(2);
        }
        if (key == 1000)
        {
          changeState(2);
          return;
        }
        break;
      default:
        break;
    }
  }

  public static final void handleKey(int key)
  {
    if (CGame.state == 3)
    {
      handleGameKey(key);
      return;
    }
    handleMenuKey(key);
  }

  // Key codes of the cheat sequence: '1', '6', '3', '4'
  public static final int cheatKeyCode(int index)
  {
    if (index == 0)
    {
      return 49;
    }
    if (index == 1)
    {
      return 54;
    }
    if (index == 2)
    {
      return 51;
    }
    if (index == 3)
    {
      return 52;
    }
    // -1 matches no key code, so indexes past 3 never match.
    return -1;
  }

  public static final void processKey(int key, int type)
  {
    // Holding the canvas lock keeps menu and game state from changing under other code that locks
    // the canvas.
    synchronized (instance)
    {
      if (type == 0)
      {
        handleKey(key);
      }
      else if (type == 1)
      {
        handleHeldKey(key);
      }
      else if (type == 2)
      {
        // Type 2 runs both handlers, so the press and the held-key handling each happen once.
        handleKey(key);
        handleHeldKey(key);
      }
    }
  }

  public final void keyPressed(int keyCode)
  {
    // While suspended, a key only resumes the game and is not passed on.
    if (suspended)
    {
      resumeFromSuspend();
      return;
    }
    if (CGame.state == 0)
    {
      return;
    }
    int mapped = Device.mapKey(instance, keyCode);
    keyState = 0;
    lastKey = mapped;
  }

  public final void keyReleased(int keyCode)
  {
    if (CGame.state == 0)
    {
      return;
    }
    int mapped = Device.mapKey(instance, keyCode);
    // A release that finds keyState still 0 from its press becomes 2, otherwise 1. These values
    // are the types processKey accepts.
    if (keyState == 0)
    {
      keyState = 2;
    }
    else
    {
      keyState = 1;
    }
    lastKey = mapped;
  }

  // Redraws the map tiles that lie in front of the given object; returns whether any tile covers it.
  public static final boolean drawOccludingTiles(Graphics graphics, int index)
  {
    boolean drawn = false;
    int startCol;
    int startRow;
    int endCol;
    int endRow;
    int x;
    int y;
    short z;
    if (objType[index] != 0 && objType[index] != 14)
    {
      short left = objScreenX[index];
      short top = objScreenY[index];
      startCol = left / 25;
      startRow = top / 15;
      // Width - 1 keeps an object that ends on a tile boundary out of the next column: left 0,
      // width 25 gives endCol 24 / 25 = 0.
      endCol = (left + (objWidth[index] - 1)) / 25;
      endRow = (top + (objHeight[index] - 1)) / 15;
      if (startCol < 0)
      {
        startCol = 0;
      }
      if (startRow < 0)
      {
        startRow = 0;
      }
      if (endCol > maxTileCol)
      {
        endCol = maxTileCol;
      }
      if (endRow > maxTileRow)
      {
        endRow = maxTileRow;
      }
      x = objX[index];
      y = objY[index];
      z = objZ[index];
    }
    else
    {
      short left = objScreenX[index];
      short top = objScreenY[index];
      // At viewScale 100 or more the scanned area grows by 8 pixels on each side.
      int margin = 0;
      if (viewScale >= 100)
      {
        margin = 8;
      }
      startCol = (left - margin) / 25;
      startRow = top / 15;
      // Shallow objects scan one pixel further right and down, which can take in one more column
      // or row.
      if (objDepth[index] < 30)
      {
        endCol = (left + (objWidth[index] + 2 * margin)) / 25;
        endRow = (top + objHeight[index]) / 15;
      }
      else
      {
        endCol = (left + (objWidth[index] - 1) + 2 * margin) / 25;
        endRow = (top + (objHeight[index] - 1)) / 15;
      }
      if (startCol < 0)
      {
        startCol = 0;
      }
      if (startRow < 0)
      {
        startRow = 0;
      }
      if (endCol > maxTileCol)
      {
        endCol = maxTileCol;
      }
      if (endRow > maxTileRow)
      {
        endRow = maxTileRow;
      }
      x = objX[index];
      y = objY[index];
      z = objZ[index];
      // Objects standing on a moving group follow its offset
      if (effectTimers[0] > 0)
      {
        if (groupMoveDir[objGroup[index]] == 1)
        {
          // Example: a group offset of 3 shifts the object by 3 * 30 / 2 = 45 world units.
          y += groupMoveOffset[objGroup[index]] * 30 / 2;
        }
        else if (groupMoveDir[objGroup[index]] == 2)
        {
          x -= groupMoveOffset[objGroup[index]] * 30 / 2;
        }
      }
    }
    for (int col = startCol; col <= endCol; col++)
    {
      for (int row = startRow; row <= endRow; row++)
      {
        int chunk = col / chunkSize + row / chunkSize * chunkCols;
        // One bit per chunk tells whether the chunk holds tiles
        if ((chunkMask[chunk / 8] >> 8 - (chunk % 8 + 1) & 1) == 1)
        {
          // Each 8x8 world (1 byte) mask bit maps to one chunk, most significant bit first: chunk
          // 10 is byte 1, shifted right by 8 - 3 = 5.
          int cell = col % chunkSize + row % chunkSize * chunkSize;
          int hits = 0;
          boolean firstHit = false;
          boolean secondHit = false;
          // The high nibble is the first layer height and the low nibble the second, in steps of
          // 30 world units: 0x32 gives 90 and 60.
          int firstHeight = (tileHeights[chunk][cell] >> 4 & 0xf) * 30;
          int secondHeight = (tileHeights[chunk][cell] & 0xf) * 30;
          if (firstHeight > z)
          {
            // tileLimitX and tileLimitY hold two entries per cell, at cell * 2 for the first layer
            // and cell * 2 + 1 for the second.
            int limitX = (tileLimitX[chunk][cell * 2] + 1) * 30;
            if (y < (tileLimitY[chunk][cell * 2] + 1) * 30 && x < limitX)
            {
              hits = 1;
            }
          }
          if (hits > 0)
          {
            // firstHit is taken before the second check because hits = 4 below overwrites the
            // value 1.
            firstHit = true;
          }
          if (secondHeight > z)
          {
            int limitX = (tileLimitX[chunk][cell * 2 + 1] + 1) * 30;
            if (y < (tileLimitY[chunk][cell * 2 + 1] + 1) * 30 && x < limitX)
            {
              hits = 4;
            }
          }
          if (hits >= 4)
          {
            secondHit = true;
          }
          if (hits > 0)
          {
            drawn = true;
            byte tile = chunkTiles[chunk][cell];
            byte firstEdge = firstEdgeTiles[tile];
            byte secondEdge = secondEdgeTiles[tile];
            // Covered by both layers draws the whole tile from a sheet 7 tiles wide. Otherwise
            // only that layer's edge piece is drawn, from a sheet 4 pieces wide. An edge index of
            // -1 means nothing is drawn.
            if (firstHit && secondHit)
            {
              int srcCol = tile % 7;
              int srcRow = tile / 7;
              // Anchor 20 is Graphics.TOP | Graphics.LEFT.
              graphics.drawRegion(tileImages[tileset], srcCol * 25, srcRow * 15, 25, 15, 0, col * 25 - cameraX, row * 15 - cameraY,
                  20);
            }
            else if (firstHit && firstEdge != -1)
            {
              int srcCol = firstEdge % 4;
              int srcRow = firstEdge / 4;
              graphics.drawRegion(edgeImages[tileset], srcCol * 25, srcRow * 15, 25, 15, 0, col * 25 - cameraX, row * 15 - cameraY,
                  20);
            }
            else if (secondHit && secondEdge != -1)
            {
              int srcCol = secondEdge % 4;
              int srcRow = secondEdge / 4;
              graphics.drawRegion(edgeImages[tileset], srcCol * 25, srcRow * 15, 25, 15, 0, col * 25 - cameraX, row * 15 - cameraY,
                  20);
            }
          }
        }
      }
    }
    return drawn;
  }

  // Returns 1 if a tile in the left column and 2 if a tile in the right column rises above the given point.
  public static final int getTileOverlap(int px, int py, int tileX, int tileY, int height)
  {
    int baseCol = px / 25;
    int baseRow = py / 15;
    int mask = 0;
    for (int col = baseCol; col <= baseCol + 1; col++)
    {
      for (int row = baseRow; row <= baseRow + 1; row++)
      {
        int chunk = col / chunkSize + row / chunkSize * chunkCols;
        if ((chunkMask[chunk / 8] >> 8 - (chunk % 8 + 1) & 1) == 1)
        {
          int cell = col % chunkSize + row % chunkSize * chunkSize;
          int firstHeight = tileHeights[chunk][cell] >> 4 & 0xf;
          int secondHeight = tileHeights[chunk][cell] & 0xf;
          // The first layer is only tested in the lower row and the second only in the upper row.
          // Heights and limits here are in whole tiles, not multiples of 30.
          if (row == baseRow + 1 && firstHeight > height)
          {
            int limitX = tileLimitX[chunk][cell * 2] + 1;
            if (tileY < tileLimitY[chunk][cell * 2] + 1 && tileX < limitX)
            {
              if (col == baseCol)
              {
                mask |= 1;
              }
              else
              {
                mask |= 2;
              }
            }
          }
          if (row == baseRow && secondHeight > height)
          {
            int limitX = tileLimitX[chunk][cell * 2 + 1] + 1;
            if (tileY < tileLimitY[chunk][cell * 2 + 1] + 1 && tileX < limitX)
            {
              if (col == baseCol)
              {
                mask |= 1;
              }
              else
              {
                mask |= 2;
              }
            }
          }
        }
      }
    }
    // Both bits can be set, giving 3; 0 means no tile covers the point.
    return mask;
  }
}
