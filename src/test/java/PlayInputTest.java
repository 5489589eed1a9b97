/*
 * Plays level 1 by touch, by a simulated tilt sensor and by host events, and checks that the win
 * is written to the save. stepRightFrom is the shared closing check: the player's x has grown by
 * one cell of 30 and its mode is back to 0.
 */
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.cldc.sensor.Connection;

/** Level 1 played by touch and by tilt, paused by touch and by the host, and its record kept. */
public class PlayInputTest {

    /** Waits until the player has come to rest one step (30) right of x. */
    static void stepRightFrom(int x) {
        Phone.waitFor("a step right", () -> GameCanvas.unitX[0] == x + 30 && GameCanvas.actorMode[0] == 0, 5000);
    }

    @Test
    public void holdingATouchOnTheLowerRightQuarterStepsRightAndATapAtTheTopPauses() {
        PlayTest.playLevelOne();
        int x = GameCanvas.unitX[0];
        // The design point (200, 280) is scaled to the screen, so on a 240x320 screen it is
        // pressed as is; the touch stays down until x changes.
        Phone.display().pointerPressed(200 * GameCanvas.screenWidth / 240, 280 * GameCanvas.screenHeight / 320);
        Phone.waitFor("the step to start", () -> GameCanvas.unitX[0] != x, 5000);
        Phone.display().pointerReleased(200 * GameCanvas.screenWidth / 240, 280 * GameCanvas.screenHeight / 320);
        stepRightFrom(x);
        Phone.tap(120, 5);
        Phone.waitForScene(6);
    }

    @Test
    public void tiltingTheSensorMovesThePlayer() {
        new MenusTest().mainMenu();
        // The reading is flat before tilt is turned on, so nothing leans the player until the test
        // does.
        Connection.setReading(0, 0, 1000);
        if (GameCanvas.tiltControl == 0) {
            MenusTest.choose(1);
            MenusTest.ready(8);
            Phone.press(Phone.FIRE);
            MenusTest.ready(23);
            Phone.press(Phone.FIRE);
            MenusTest.ready(8);
            MenusTest.back(2);
        }
        MenusTest.choose(0);
        MenusTest.ready(4);
        MenusTest.choose(0);
        Phone.waitForScene(3);
        int x = GameCanvas.unitX[0];
        // hold gives up after 1.5 s when no step starts, so an unchanged x shows the keys were
        // ignored.
        Phone.hold(Phone.RIGHT);
        assertEquals("keys do not move while tilt is on", x, GameCanvas.unitX[0]);
        // tilted toward the lower right, then flat again once the step has begun
        Connection.setReading(300, -300, 900);
        Phone.waitFor("the step to start", () -> GameCanvas.unitX[0] != x, 5000);
        // The sensor is levelled as soon as x changes, so the roll stops after one cell and
        // stepRightFrom can wait for x + 30.
        Connection.setReading(0, 0, 1000);
        stepRightFrom(x);
    }

    @Test
    public void hidingTheProgramPausesAndAKeyWakesThePauseMenu() throws Exception {
        PlayTest.playLevelOne();
        Display display = Phone.display().getDisplay();
        // Showing another Displayable hides the canvas, and the game answers with the pause scene
        // 6.
        display.setCurrent(new Form("call"));
        Phone.waitForScene(6);
        display.setCurrent(CGame.canvas);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitForScene(3);
        // the host pauses the MIDlet itself
        MIDletBridge.getMIDletAccess().pauseApp();
        // Checked without waiting: the pause scene is already set by the time pauseApp returns.
        assertEquals(6, Phone.scene());
        MIDletBridge.getMIDletAccess().startApp();
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitForScene(3);
    }

    @Test
    public void thePauseMenusMainMenuRowAsksAndYesGoesToTheMainMenu() {
        PlayTest.playLevelOne();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScene(6);
        MenusTest.choose(5);
        Phone.waitForScene(21);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // DOWN then FIRE is the confirm's no, which returns to the pause menu.
        Phone.waitForScene(6);
        MenusTest.choose(5);
        Phone.waitForScene(21);
        Phone.press(Phone.FIRE);
        Phone.waitForScene(2);
    }

    @Test
    public void aWonLevelsRecordIsSavedAndShowsInTheRecords() throws Exception {
        PlayTest.playLevelOne();
        PlayTest.walkToExit();
        int time = GameCanvas.finishTime;
        assertEquals(2, GameCanvas.itemCounts[0]);
        assertEquals(time, GameCanvas.bestTimes[0]);
        GameCanvas.changeScene(2);
        // the save holds it: after the settings (3 bytes), score, unlocked count, camera and level
        // count, level 1's time and items, little-endian
        byte[] save = RecordStore.openRecordStore("edge", false).getRecord(1);
        // wrap with offset 17 and length 4 makes getInt read bytes 17 to 20; for example, bytes 10
        // 27 00 00 hex would read as 10000.
        assertEquals(time, ByteBuffer.wrap(save, 17, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
        assertEquals(2, ByteBuffer.wrap(save, 21, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
        MenusTest.ready(2);
        MenusTest.choose(0);
        MenusTest.ready(4);
        MenusTest.choose(1);
        MenusTest.ready(11);
        // The records screen reports the 2 coins of the level just won as the total.
        assertEquals(2, GameCanvas.itemTotal);
    }
}
