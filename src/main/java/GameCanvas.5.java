import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
  public static boolean ready;
  public static String statusText;
  public static String titleText;
  public static String[] localeCodes = new String[] { "fr-FR", "en-GB", "de-DE", "es-ES", "it-IT" };
  public static int[] counters = new int[5];
  public static int frameCounter2;
  public static long startTime = 0L;
  public static boolean paused2;
  public static int cameraY5;
  public static int tickCount;
  public static int animSpeed;
  public static boolean comboActive;
  public static int actionCode;
  public static boolean isMenuFrozen;
  public static int[] currentPos;
  public static int[] slotMaxHealth;
  public static int[] actorWait;
  public static int[] dirs;
  public static int[] actorDirX;
  public static int[] actorDirY;
  public static int[] actorMode;
  public static boolean blinkOn;
  public static boolean blinkActive;
  public static Image sensorImage;
  public static int imageWidth;
  public static int imageHeight;
  public static int[] imagePixels;
  public static byte confirmPending;
  public static int tiltX;
  public static int tiltY;
  public static int tiltZ;
  public static int prevTiltX;
  public static int cameraX4;
  public static int cameraY4;
  public static int baseX;
  public static int baseY;
  public static int inputX;
  public static int inputY;
  public static boolean calibrating;
  public static int calibrateCount;
  public static int cameraCenterX;
  public static int baseInput;
  public static int deadZone;
  public static UniversalSensorConnector tracker;
  public static long tiltMagnitude;
  public static short[] sinTable;
  public static int codeBuffer;
  public static int activeSlot;
  public static GameCanvas instance;
  public static int screenWidth = 640;

  // Turns the tilt vector into angles and their offsets from the reference angles.
  public static final void computeAngles() {
    // An all-zero vector leaves the previous angles and offsets in place, so a reading with no
    // data never feeds the divisions below.
    if (tiltX == 0 && tiltY == 0 && tiltZ == 0)
      return;
    long x = tiltX;
    long y = tiltY;
    long z = tiltZ;
    tiltMagnitude = x * x + y * y + z * z;
    // The sum of squares is shifted left 11 before CGame.sqrt, so tiltMagnitude is in that scaled
    // unit and not the raw vector length.
    tiltMagnitude = CGame.sqrt(tiltMagnitude << 11);
    // Each axis is scaled by 2^24 before dividing, so the quotient keeps its fraction as an
    // integer. Shifting it right 4 turns it into the sinTable index.
    long normX = (x << 24) / tiltMagnitude;
    long normY = (y << 24) / tiltMagnitude;
    baseY = lookupSin((int) (normX >> 4));
    baseX = lookupSin((int) (normY >> 4));
    // A negative Z folds each angle into the far half-turn, keeping its sign: 30 becomes 150 and
    // -30 becomes -150.
    if (tiltZ < 0) {
      if (baseY < 0) {
        baseY = -180 - baseY;
      } else {
        baseY = 180 - baseY;
      }
      if (baseX < 0) {
        baseX = -180 - baseX;
      } else {
        baseX = 180 - baseX;
      }
    }
    if (baseX >= 90) {
      if (baseY > 0) {
        baseY = 180 - baseY;
      } else if (baseY < 0) {
        baseY = Math.abs(baseY) - 180;
      }
    } else if (baseX <= -90) {
      if (baseY > 0) {
        baseY -= 180;
      } else if (baseY < 0) {
        baseY += 180;
      }
    }
    // Takes the difference across the ±180 seam. For baseY -170 and cameraY4 170 this gives 20
    // instead of -340.
    if (baseY < -90 && cameraY4 > 90) {
      inputY = 180 + baseY + (180 - cameraY4);
    } else if (baseY > 90 && cameraY4 < -90) {
      inputY = baseY - 180 + (-180 - cameraY4);
    } else {
      inputY = baseY - cameraY4;
    }
    if (baseX < -90 && cameraX4 > 90) {
      inputX = 180 + baseX + (180 - cameraX4);
      return;
    }
    if (baseX > 90 && cameraX4 < -90) {
      inputX = baseX - 180 + (-180 - cameraX4);
      return;
    }
    inputX = baseX - cameraX4;
  }
  
  public static final void updateGesture() {
    computeAngles();
    if (CGame.exitCode != 3)
      return; 
    // Calibration can only end after more than four calls.
    if (comboActive && calibrating && calibrateCount++ > 3)
      if (Math.abs(tiltX - prevTiltX) > 100 || Math.abs(tiltX - prevTiltX) > 100 || Math.abs(tiltX - prevTiltX) > 100)
        calibrating = false;  
    // Both offsets must pass deadZone to count as tilted. A direction fires only past deadZone + 1
    // and when their mean reaches baseInput, so readings between the two limits change nothing.
    if (Math.abs(inputY) > deadZone && Math.abs(inputX) > deadZone) {
      if (Math.abs(inputY) > deadZone + 1 && Math.abs(inputX) > deadZone + 1 && (Math.abs(inputY) + Math.abs(inputX)) / 2 >= baseInput) {
        // cameraCenterX holds the gesture state. 0 and 6 re-arm to 1; 2 to 5 mean a direction has
        // fired. The same direction returns early, so a held tilt fires only once.
        if (cameraCenterX == 0 || cameraCenterX == 6)
          cameraCenterX = 1; 
        int gestureStep = 0;
        if (cameraCenterX == 2 || cameraCenterX == 3 || cameraCenterX == 4 || cameraCenterX == 5 || cameraCenterX == 1)
          if (inputY < 0 && inputX < 0) {
            if (cameraCenterX != 1 && cameraCenterX == 4)
              return; 
            // Gestures always move slot 0, while the release below clears activeSlot.
            beginMoveDown(0);
            cameraCenterX = 4;
          } else {
            if (inputY < 0 && inputX > 0) {
              if (cameraCenterX != 1 && cameraCenterX == 3)
                return; 
              beginMoveRight(0);
              cameraCenterX = 3;
              return;
            } 
            if (inputY > 0 && inputX > 0) {
              if (cameraCenterX != 1 && cameraCenterX == 5)
                return; 
              beginMoveUp(0);
              cameraCenterX = 5;
              return;
            } 
            if (inputY > 0 && inputX < 0) {
              if (cameraCenterX != 1 && cameraCenterX == 2)
                return; 
              beginMoveLeft(0);
              cameraCenterX = 2;
            } 
          }  
      } 
    } else {
      // On first return inside the dead zone, the movement is cleared and the state passes through
      // 6. The next idle call sets it to 0.
      if (cameraCenterX == 1 || cameraCenterX == 4 || cameraCenterX == 2 || cameraCenterX == 3 || cameraCenterX == 5) {
        actorWait[activeSlot] = 0;
        currentPos[activeSlot] = 0;
        tickCount = 0;
        blinkActive = false;
        cameraCenterX = 6;
        return;
      } 
      if (cameraCenterX == 6)
        cameraCenterX = 0; 
    }
  }
  
  public static final void loadSensorImage() {
    try {
      sensorImage = Image.createImage("/sensor.png");
      imageWidth = sensorImage.getWidth();
      imageHeight = sensorImage.getHeight();
      // The pixels are copied out and the Image reference dropped. Any failure is swallowed and
      // leaves imagePixels as before. The tracker is opened either way, so instance must already
      // be set.
      imagePixels = new int[imageWidth * imageHeight];
      sensorImage.getRGB(imagePixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
      sensorImage = null;
    } catch (Exception e1) {
    } catch (Error error) {}
    tracker = UniversalSensorConnector.create(instance);
    tracker.open();
  }
  
  public final void setTilt(int tiltShakeX, int tiltShakeY, int tiltShakeZ) {
    prevTiltX = tiltX;
    // X and Y are stored negated and Z as given. prevTiltX keeps the previous X for the
    // calibration check.
    tiltX = -tiltShakeX;
    tiltY = -tiltShakeY;
    tiltZ = tiltShakeZ;
    int padding = 0;
    int result = 0;
  }
  
  public static final int lookupSin(int theta) {
    // The table holds only non-negative indices. Negative angles reuse them with the sign flipped,
    // so the table must cover the largest |theta|.
    int cosVal = Math.abs(theta);
    int sinVal = sinTable[cosVal];
    if (theta < 0)
      sinVal = -sinVal; 
    return sinVal;
  }
  
  public final int getKeyAction(int key) {
    if (key == 1000 || key == 1001)
      return 0; 
    try {
      // getGameAction throws for codes that are not valid keys, and these map to 0.
      return getGameAction(key);
    } catch (Exception e1) {
      return 0;
    } 
  }
  
  // Collects typed digits and reports whether one of the secret codes was entered.
  public static final boolean matchCode(int key) {
    if (key >= 48 && key <= 57) {
      // Keys 48 to 57 are the digits 0 to 9. Other keys are ignored and do not clear the buffer.
      codeBuffer = codeBuffer * 10 + (key - 48);
      // Keeping eight digits stops codeBuffer from overflowing: 99999999 * 10 + 9 still fits in an
      // int. Codes match as the trailing digits.
      codeBuffer %= 100000000;
      if (codeBuffer % 10000 == 3343 || codeBuffer % 100000 == 32843 || codeBuffer % 1000000 == 227653)
        return true; 
    } 
    return false;
  }
  
  public static final void resetInput(int keyReleased) {
    switch (CGame.exitCode) {
      case 5:
        isMenuFrozen = false;
        return;
      case 11:
        isMenuFrozen = false;
        return;
      case 9:
        animSpeed = 1;
        return;
      case 3:
        // Uses the same guard as onKeyPressed, so a release after a blocked press does not clear
        // movement.
        if (confirmPending == 1 && activeSlot == 0 && 
          !GameConfig.musicEnabled)
          return; 
        actorWait[activeSlot] = 0;
        currentPos[activeSlot] = 0;
        tickCount = 0;
        blinkActive = false;
        return;
      case 12:
        if (!paused2)
          return; 
        cameraY5 = 2000;
        return;
    } 
  }
  
  public static final void beginMoveLeft(int slot) {
    currentPos[slot] = slotMaxHealth[slot];
    // Left and right set wait 2, up and down set wait 1. A combo starts only on slot 0 when wait
    // and direction equal actorDirX and actorDirY, actorMode is 2 and no combo is running.
    actorWait[slot] = 2;
    dirs[slot] = -1;
    if (slot == 0) {
      boolean waitOpt = (actorWait[slot] == actorDirX[slot]);
      boolean dirOpt = (actorDirY[slot] == dirs[slot]);
      boolean modeOpt = (actorMode[slot] == 2);
      if (waitOpt && dirOpt && modeOpt && !comboActive)
        startCombo((byte)1); 
    } 
  }
  
  public static final void beginMoveRight(int slot) {
    currentPos[slot] = slotMaxHealth[slot];
    actorWait[slot] = 2;
    dirs[slot] = 1;
    if (slot == 0) {
      boolean wa = (actorWait[slot] == actorDirX[slot]);
      boolean dx = (actorDirY[slot] == dirs[slot]);
      boolean md = (actorMode[slot] == 2);
      boolean ca = comboActive;
      if (wa && dx && md && !ca)
        startCombo((byte)0); 
    }
  }
  
  public static final void beginMoveDown(int slot) {
    currentPos[slot] = slotMaxHealth[slot];
    actorWait[slot] = 1;
    dirs[slot] = 1;
    if (slot == 0) {
      boolean wa = (actorWait[slot] == actorDirX[slot]);
      boolean dx = (actorDirY[slot] == dirs[slot]);
      boolean md = (actorMode[slot] == 2);
      boolean ca = comboActive;
      if (wa && dx && md && !ca)
        startCombo((byte)0); 
    } 
  }
  
  public static final void beginMoveUp(int slot) {
    currentPos[slot] = slotMaxHealth[slot];
    actorWait[slot] = 1;
    dirs[slot] = -1;
    if (slot == 0) {
      boolean wa = (actorWait[slot] == actorDirX[slot]);
      boolean dx = (actorDirY[slot] == dirs[slot]);
      boolean md = (actorMode[slot] == 2);
      boolean ca = comboActive;
      if (wa && dx && md && !ca)
        startCombo((byte)1); 
    } 
  }
  
  public static final void onKeyPressed(int keyEvent) {
    tickCount = 0;
    if (blinkOn && keyEvent != 1000 && keyEvent != 1001)
      blinkActive = true; 
    switch (keyEvent) {
      case 51:
        if (confirmPending == 1 && activeSlot == 0 && 
          !GameConfig.musicEnabled)
          return; 
        beginMoveDown(activeSlot);
        return;
      case 52:
        if (confirmPending == 1 && activeSlot == 0 && 
          !GameConfig.musicEnabled)
          return; 
        beginMoveUp(activeSlot);
        return;
      case 54:
        if (confirmPending == 1 && activeSlot == 0 && 
          !GameConfig.musicEnabled)
          return; 
        beginMoveRight(activeSlot);
        return;
      case 49:
        if (confirmPending == 1 && activeSlot == 0 && 
          !GameConfig.musicEnabled)
          return; 
        beginMoveLeft(activeSlot);
        return;
      // Digits 2, 8 and 5 are consumed here and never reach the game-action mapping.
      case 50:
        return;
      case 56:
        return;
      case 53:
        return;
    } 
    switch (instance.getKeyAction(keyEvent)) {
      // Game action 6 is DOWN and starts beginMoveUp. Action 1 (UP) starts beginMoveDown.
      case 6:
        if (confirmPending == 1 && activeSlot == 0 && 
          !GameConfig.musicEnabled)
          return; 
        beginMoveUp(activeSlot);
        return;
      case 1:
        if (confirmPending == 1 && activeSlot == 0 && 
          !GameConfig.musicEnabled)
          return; 
        beginMoveDown(activeSlot);
        return;
      case 2:
        if (confirmPending == 1 && activeSlot == 0 && 
          !GameConfig.musicEnabled)
          return; 
        beginMoveLeft(activeSlot);
        return;
      case 5:
        if (confirmPending == 1 && activeSlot == 0 && 
          !GameConfig.musicEnabled)
          return; 
        beginMoveRight(activeSlot);
        return;
    } 
    if (keyEvent == 1000)
      changeScene(6); 
  }
}
