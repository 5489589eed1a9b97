/*
 * Leaves the MIDlet by the buy link, the exit confirm and the pause menu's quit, then starts it
 * again and checks what the save kept across the restart. ended waits for CGame.canvas to go null,
 * which each leaving path here brings about. menu then starts a new run and waits for the intro to
 * take keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The buy link, leaving, progress across a restart and the cheats, from the main menu. */
public class LeaveTest {

    /** The main menu, started again if a test ended the MIDlet, once its intro takes keys. */
    static void menu() {
        Phone.mainMenu();
        Phone.waitFor("the menu intro", () -> GameCanvas.openingStep >= 8, 10000);
    }

    static void ended() {
        Phone.waitFor("the MIDlet to end", () -> CGame.canvas == null, 5000);
        // Every ended run is expected to rest on scene 69.
        assertEquals(69, Phone.scene());
    }

    @Test
    public void buyLinkNoGoesBackAndYesAsksForTheUrlAndEnds() {
        menu();
        assertTrue(GameCanvas.hasBuyLink);
        MenusTest.choose(2);
        Phone.waitForScene(28);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForScene(2);
        assertNull(CGame.platformUrl);
        menu();
        MenusTest.choose(2);
        Phone.waitForScene(28);
        Phone.press(Phone.FIRE);
        ended();
        assertEquals("http://localhost/buy", CGame.platformUrl);
        // platformUrl is static and outlives the run, so it is cleared for later tests that expect
        // null.
        CGame.platformUrl = null;
        menu();
    }

    @Test
    public void exitConfirmLeaves() {
        menu();
        MenusTest.choose(5);
        Phone.waitForScene(20);
        Phone.press(Phone.FIRE);
        ended();
        assertNull(CGame.gameThread);
        menu();
    }

    @Test
    public void pauseQuitLeavesAndTheSaveKeepsContinuesLevel() throws Exception {
        menu();
        MenusTest.choose(0);
        Phone.waitForScene(4);
        Phone.sleep(500);
        Phone.press(Phone.FIRE);
        Phone.waitForScene(3);
        Phone.sleep(500);
        // (120, 5) is near the top edge of the design space; a tap there opens the pause screen,
        // 6.
        Phone.tap(120, 5);
        Phone.waitForScene(6);
        Phone.sleep(500);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitForScene(22);
        Phone.press(Phone.FIRE);
        ended();
        RecordStore store = RecordStore.openRecordStore("edge", false);
        byte[] save = store.getRecord(1);
        store.closeRecordStore();
        // The fourth-last byte of the save is expected to hold level 1, the level just left.
        assertEquals(1, save[save.length - 4]);
        menu();
    }

    @Test
    public void settingsSurviveARestart() {
        menu();
        byte vibration = GameCanvas.vibrationSetting;
        MenusTest.choose(1);
        Phone.waitForScene(8);
        Phone.waitFor("the options", () -> GameCanvas.openingStep >= 8, 5000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(1 - vibration, GameCanvas.vibrationSetting);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScene(2);
        menu();
        MenusTest.choose(5);
        Phone.waitForScene(20);
        Phone.press(Phone.FIRE);
        ended();
        // Putting the old value back in memory means the check after the restart passes only if
        // loading reads the toggled value from the save.
        GameCanvas.vibrationSetting = vibration;
        menu();
        assertEquals(1 - vibration, GameCanvas.vibrationSetting);
    }

    @Test
    public void cheatCodeOnTheMainMenu() {
        menu();
        int bonus = CGame.cheatBonus;
        for (char c : "3343".toCharArray()) {
            Phone.press(c);
        }
        assertTrue(CGame.cheatActive);
        // 3343 raises the bonus by 20 from wherever it stood, so the check holds however often it
        // runs.
        assertEquals(bonus + 20, CGame.cheatBonus);
    }
}
