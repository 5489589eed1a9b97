import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 1 played as a player does: spawn (1,2), wall (0,2), exit (11,2), coins on the way at (3,2) and (7,2). */
public class PlayTest {

    /** Turns tilt off in the options, so the keys move, then starts a new game: level 1. */
    static void playLevelOne() {
        new MenusTest().mainMenu();
        if (GameCanvas.tiltControl == 1) {
            MenusTest.choose(1);
            MenusTest.ready(8);
            Phone.press(Phone.FIRE);
            MenusTest.back(2);
        }
        MenusTest.choose(0);
        MenusTest.ready(4);
        MenusTest.choose(0);
        Phone.waitForScene(17);
        Phone.waitForScene(3);
    }

    static void walkToExit() {
        for (int i = 0; i < 12 && Phone.scene() == 3; i++) {
            Phone.hold(Phone.RIGHT);
        }
        Phone.waitForScene(9);
    }

    @Test
    public void keysWalkToTheExitTheResultsShowTimeAndCoinsAndNextEndsTheDemo() {
        playLevelOne();
        walkToExit();
        assertEquals(2, GameCanvas.coins);
        assertTrue(GameCanvas.finishTime > 0);
        Phone.waitFor("the results", () -> GameCanvas.animStep >= 137, 20000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScene(12);
    }

    @Test
    public void theLeftSoftKeyPausesAndResumes() {
        playLevelOne();
        Phone.hold('6');
        int x = GameCanvas.unitX[0];
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScene(6);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScene(3);
        assertEquals(x, GameCanvas.unitX[0]);
    }

    @Test
    public void aRollToTheRightTipsTheCubeOverItsEdgeAndNotIntoTheFloor() {
        playLevelOne();
        int lowest = Integer.MAX_VALUE, highest = Integer.MIN_VALUE;
        Phone.display().keyPressed(Phone.RIGHT);
        Phone.waitFor("the roll", () -> GameCanvas.actorMode[0] == 1, 3000);
        Phone.display().keyReleased(Phone.RIGHT);
        while (GameCanvas.actorMode[0] == 1) {
            int[] box = GameCanvas.corners[0][0];
            for (int v = 0; v < 8; v++) {
                lowest = Math.min(lowest, box[v * 3 + 2]);
                highest = Math.max(highest, box[v * 3 + 2]);
            }
            Phone.sleep(2);
        }
        // the player stands at z 30 and is 30 high: tipped over, a top corner rises above 59
        assertTrue("tipped " + highest, highest > 59);
        assertTrue("below the floor: " + lowest, lowest >= 30);
    }

    @Test
    public void pressingTheWayAgainDuringAClimbCountsACombo() {
        playLevelOne();
        // LEFT from the spawn climbs the wall at (0,2); pressed again while climbing (mode 2)
        Phone.display().keyPressed(Phone.LEFT);
        Phone.waitFor("the climb", () -> GameCanvas.actorMode[0] == 2, 3000);
        Phone.display().keyReleased(Phone.LEFT);
        Phone.sleep(60);
        Phone.display().keyPressed(Phone.LEFT);
        Phone.waitFor("the combo to count", () -> GameCanvas.comboActive && GameCanvas.comboPoints > 5, 3000);
        Phone.display().keyReleased(Phone.LEFT);
    }
}
