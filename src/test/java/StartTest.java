/*
 * Checks the first start's scenes: language 18, tilt 19, sound 13, then the main menu 2.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class StartTest {

    @Test
    public void firstStartGoesFromLoadingThroughLanguageTiltAndSoundToTheMainMenu() {
        Phone.mainMenu();
        assertEquals(Arrays.asList(18, 19, 13, 2), Phone.firstRun);
    }
}
