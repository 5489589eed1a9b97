import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The menus, driven by keys and touches on the running MIDlet. */
public class MenusTest {

    /** Starts the MIDlet and brings the main menu up, ready for input. */
    @Before
    public void mainMenu() {
        Phone.mainMenu();
        if (Phone.scene() != 2) {
            // a test before this one left the game elsewhere
            GameCanvas.changeScene(2);
        }
        ready(2);
    }

    @After
    public void demoLimits() {
        // the play menu's unlock code is undone, as a restart in the demo would
        GameCanvas.unlockedCount = 0;
    }

    /** Waits until the screen has opened and takes input. */
    static void ready(int scene) {
        Phone.waitForScene(scene);
        Phone.waitFor("scene " + scene + " to open", () -> GameCanvas.openingStep >= 8 && GameCanvas.closingStep == -1, 20000);
    }

    /** Moves the cursor down to the row. */
    static void cursor(int row) {
        while (GameCanvas.selectedIndex != row) {
            Phone.press(Phone.DOWN);
        }
    }

    /** Moves the cursor down to the row and selects it. */
    static void choose(int row) {
        cursor(row);
        Phone.press(Phone.FIRE);
    }

    static void back(int to) {
        Phone.press(Phone.LEFT_SOFT);
        ready(to);
    }

    @Test
    public void mainMenuItemsOpenTheirScreensAndComeBack() {
        int[] scenes = {4, 8, 28, 10, 7};
        for (int row = 0; row < scenes.length; row++) {
            choose(row);
            ready(scenes[row]);
            back(2);
        }
        // a tap on the first row plays
        cursor(0);
        Phone.tap(100, 205);
        ready(4);
    }

    @Test
    public void playMenuStartsANewGameRecordsAndContinue() {
        choose(0);
        ready(4);
        choose(1);
        ready(11);
        back(4);
        Phone.tap(100, 282);
        ready(2);
        Phone.tap(100, 205);
        ready(4);
        choose(0);
        Phone.waitForScene(17);
        assertEquals(1, GameCanvas.levelNumber);
        Phone.waitForScene(3);
        assertEquals(1, GameCanvas.continueLevel);

        mainMenu();
        choose(0);
        ready(4);
        for (char key : "3343".toCharArray()) {
            Phone.press(key);
        }
        assertEquals(1, GameCanvas.unlockedCount);
        GameCanvas.levelNumber = 0;
        choose(0);
        Phone.waitForScene(17);
        assertEquals(1, GameCanvas.levelNumber);
        Phone.waitForScene(3);
    }

    @Test
    public void levelSelectPicksOnlyUnlockedLevels() {
        choose(0);
        ready(4);
        for (char key : "3343".toCharArray()) {
            Phone.press(key);
        }
        choose(1);
        ready(5);
        // levels 1 and 2 are open, level 3 is not: the keys skip it and a tap leaves it unpicked
        Phone.press(Phone.RIGHT);
        assertEquals(1, GameCanvas.selectedIndex);
        Phone.press(Phone.RIGHT);
        assertEquals(GameCanvas.levelNames.length, GameCanvas.selectedIndex);
        Phone.tap(47 + 2 * 31 + 12, 58 + 12);
        Phone.sleep(500);
        assertEquals(5, Phone.scene());
        assertEquals(GameCanvas.levelNames.length, GameCanvas.selectedIndex);
        Phone.tap(47 + 12, 58 + 12);
        Phone.waitForScene(17);
        assertEquals(1, GameCanvas.levelNumber);
        Phone.waitForScene(3);
    }

    @Test
    public void optionsToggleAndAreSaved() {
        choose(1);
        ready(8);
        byte tilt = GameCanvas.tiltControl, vibration = GameCanvas.vibrationSetting, language = GameCanvas.currentLanguage;
        String title = GameCanvas.labels[12];
        // tilt off, then on again through the calibration
        Phone.press(Phone.FIRE);
        assertEquals(1 - tilt, GameCanvas.tiltControl);
        Phone.press(Phone.FIRE);
        if (tilt == 1) {
            ready(23);
            Phone.press(Phone.FIRE);
            ready(8);
        }
        assertEquals(tilt, GameCanvas.tiltControl);
        // music
        byte music = GameCanvas.musicSetting;
        choose(1);
        assertEquals(1 - music, GameCanvas.musicSetting);
        Phone.tap(100, 141 + 25 + 12);
        assertEquals(music, GameCanvas.musicSetting);
        // vibration and language, then back, which saves
        choose(2);
        assertEquals(1 - vibration, GameCanvas.vibrationSetting);
        cursor(3);
        Phone.press(Phone.RIGHT);
        assertNotEquals(language, GameCanvas.currentLanguage);
        assertNotEquals(title, GameCanvas.labels[12]);
        back(2);
        byte newLanguage = GameCanvas.currentLanguage;

        // what a restart reads back
        GameCanvas.vibrationSetting = 9;
        GameCanvas.currentLanguage = 9;
        assertTrue(CGame.loadData());
        assertEquals(1 - vibration, GameCanvas.vibrationSetting);
        assertEquals(newLanguage, GameCanvas.currentLanguage);

        // and back as they were, by touch
        Phone.tap(100, 230);
        ready(8);
        Phone.tap(100, 141 + 2 * 25 + 12);
        Phone.tap(20, 141 + 3 * 25 + 12);
        assertEquals(vibration, GameCanvas.vibrationSetting);
        assertEquals(language, GameCanvas.currentLanguage);
        assertEquals(title, GameCanvas.labels[12]);
        Phone.tap(40, 282);
        ready(2);
    }

    @Test
    public void helpHasFourPages() {
        choose(3);
        ready(10);
        for (int page = 1; page < 4; page++) {
            Phone.press(Phone.RIGHT);
            assertEquals(page, GameCanvas.selectedIndex);
        }
        Phone.tap(60, 290);
        assertEquals(2, GameCanvas.selectedIndex);
        Phone.tap(180, 290);
        assertEquals(3, GameCanvas.selectedIndex);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertEquals(0, GameCanvas.selectedIndex);
        back(2);
    }

    @Test
    public void aWordWiderThanTheHelpPageIsCutWithNoLetterLost() {
        String word = "abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz";
        GameCanvas.wrapText(word, GameCanvas.screenWidth - 8, 5324, 0);
        assertTrue(GameCanvas.lines.length > 1);
        assertEquals(word, String.join("", GameCanvas.lines));
    }

    @Test
    public void aboutScrollsTheCreditsAndGoesBack() {
        choose(4);
        ready(7);
        Phone.sleep(500);
        Phone.tap(40, 282);
        ready(2);
    }

    @Test
    public void recordsScrollAndGoBack() {
        choose(0);
        ready(4);
        choose(1);
        ready(11);
        Phone.press(Phone.DOWN);
        Phone.waitFor("the scroll", () -> GameCanvas.scrollY == 67, 5000);
        Phone.tap(40, 296);
        ready(4);
    }

    @Test
    public void exitAsksAndNoGoesBackYesEnds() {
        choose(5);
        ready(20);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        ready(2);
        choose(5);
        ready(20);
        Phone.tap(100, 141 + 12);
        Phone.waitFor("the end", () -> CGame.canvas == null, 5000);
        assertEquals(69, Phone.scene());
        // a new start for the tests after this one
        Phone.mainMenu();
    }
}
