import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The demo's end screen after level 1, by keys and touches; each choice ends the MIDlet, which starts
 * again. The cheat codes of the play menu, level select and records.
 */
public class DemoTest {

    /** Wins level 1 and goes on from the results to the demo's end screen. */
    static void endScreen() {
        PlayTest.playLevelOne();
        PlayTest.walkToExit();
        Phone.waitFor("the results", () -> GameCanvas.animStep >= 137, 20000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScene(12);
        Phone.sleep(300);
    }

    /** The MIDlet ended, having asked the host for url (null: for none); it starts again. */
    static void endedAsking(String url) {
        LeaveTest.ended();
        assertEquals(url, CGame.platformUrl);
        CGame.platformUrl = null;
        Phone.mainMenu();
    }

    @Test
    public void theEndScreenShowsTheDemoTextAndNoQuitsByKey() throws Exception {
        endScreen();
        assertArrayEquals(GameCanvas.labels[58].split("\n"), GameCanvas.lines);
        // the win's record was saved: level 1's time, after the settings, best score, unlocks, camera and level count
        RecordStore store = RecordStore.openRecordStore("edge", false);
        byte[] save = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(GameCanvas.bestTimes[0], (save[17] & 255) | (save[18] & 255) << 8 | (save[19] & 255) << 16 | save[20] << 24);
        assertTrue(GameCanvas.bestTimes[0] > 0);
        Phone.press(Phone.LEFT_SOFT);
        endedAsking(null);
    }

    @Test
    public void yesOnTheEndScreenAsksForTheBuyUrlAndEndsByKey() {
        endScreen();
        Phone.press(Phone.RIGHT_SOFT);
        endedAsking("http://localhost/buy");
    }

    @Test
    public void theEndScreenTakesTouches() {
        endScreen();
        Phone.tap(60, 290);
        endedAsking(null);
        endScreen();
        Phone.tap(180, 290);
        endedAsking("http://localhost/buy");
    }

    static void type(String digits) {
        for (char c : digits.toCharArray()) {
            Phone.press(c);
        }
    }

    @Test
    public void cheatCodesUnlockLevelsAndFillTheRecords() {
        new MenusTest().mainMenu();
        MenusTest.choose(0);
        MenusTest.ready(4);
        type("32843");
        assertEquals(1, GameCanvas.unlockedCount);
        // with a level open, the second entry is the level select
        MenusTest.choose(1);
        MenusTest.ready(5);
        type("3343");
        int last = GameCanvas.levelNames.length - 1, total = 0;
        assertEquals(last - 3, GameCanvas.unlockedCount);
        type("3343");
        assertEquals(last, GameCanvas.unlockedCount);
        for (int level = 0; level < last; level++) {
            total += GameCanvas.levelCoinTotals[level];
        }
        assertEquals(total, GameCanvas.itemTotal);
        MenusTest.back(4);
        MenusTest.choose(2);
        MenusTest.ready(11);
        type("227653");
        assertEquals(last + 1, GameCanvas.unlockedCount);
        assertEquals(total + GameCanvas.levelCoinTotals[last], GameCanvas.itemTotal);
        MenusTest.back(4);
        // as a restart in the demo would
        GameCanvas.unlockedCount = 0;
    }
}
