import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Level 1's world rules as a player meets them (cells of 30 units; the player stands at z 30):
 * spawn (1,2), a wall two blocks high at (0,2), checkpoint (2,2), coins (3,2), (7,2), (9,6),
 * hole (5,3), crumbling block (8,3), shrink (3,1) and grow (5,1) tiles, replay cell (6,2) whose
 * ghost rolls from (7,1) onto the switch (8,1) that drives the platform (9,3)-(9,5), exit (11,2).
 */
public class WorldTest {

    /** Starts level 1 by the menus, or again by the pause menu's restart when it is being played. */
    @Before
    public void levelOne() {
        if (Phone.scene() != 3) {
            PlayTest.playLevelOne();
            return;
        }
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScene(6);
        Phone.press(Phone.DOWN);
        assertEquals(1, GameCanvas.selectedIndex);
        Phone.press(Phone.FIRE);
        Phone.waitForScene(3);
        rest();
        assertCell(1, 2);
    }

    /** One roll: the key is held until the player leaves its spot, then let go; waits for rest. */
    static void step(int key) {
        int x = GameCanvas.unitX[0], y = GameCanvas.unitY[0], z = GameCanvas.actorPosZ[0];
        Phone.display().keyPressed(key);
        Phone.waitFor("a move", () -> x != GameCanvas.unitX[0] || y != GameCanvas.unitY[0] || z != GameCanvas.actorPosZ[0], 3000);
        Phone.display().keyReleased(key);
        rest();
    }

    static void steps(int key, int n) {
        for (int i = 0; i < n; i++) {
            step(key);
        }
    }

    static void rest() {
        for (int i = 0; i < 2; i++) {
            Phone.waitFor("the player at rest", () -> GameCanvas.actorMode[0] == 0, 10000);
            Phone.sleep(50);
        }
    }

    static void assertCell(int x, int y) {
        assertEquals("x", x * 30, GameCanvas.unitX[0]);
        assertEquals("y", y * 30, GameCanvas.unitY[0]);
        assertEquals("z", 30, GameCanvas.actorPosZ[0]);
    }

    @Test
    public void retryFromTheResultsPlaysTheLevelAgainToAWin() {
        PlayTest.walkToExit();
        // a key held on the results runs their count up faster
        Phone.display().keyPressed('#');
        Phone.waitFor("the results", () -> GameCanvas.animStep >= 137, 20000);
        Phone.display().keyReleased('#');
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScene(3);
        assertCell(1, 2);
        assertEquals(0, GameCanvas.coins);
        PlayTest.walkToExit();
        assertEquals(2, GameCanvas.coins);
    }

    @Test
    public void aMoveIntoTheWallLeavesThePlayerWhereItWas() {
        Phone.hold(Phone.LEFT);
        rest();
        assertCell(1, 2);
        step(Phone.RIGHT);
        assertCell(2, 2);
    }

    @Test
    public void fallingIntoTheHoleBringsThePlayerBackAtTheCheckpointWithItsCoins() {
        steps(Phone.RIGHT, 4);
        assertCell(5, 2);
        assertEquals(1, GameCanvas.coins);
        Phone.display().keyPressed(Phone.DOWN);
        Phone.waitFor("the fall", () -> GameCanvas.actorPosZ[0] < 0, 5000);
        Phone.display().keyReleased(Phone.DOWN);
        Phone.waitFor("the way back", () -> GameCanvas.actorPosZ[0] == 30, 10000);
        rest();
        assertCell(2, 2);
        // the coin taken after the checkpoint is back in its place, and out of the count
        assertEquals(0, GameCanvas.coins);
        step(Phone.RIGHT);
        assertEquals(1, GameCanvas.coins);
    }

    @Test
    public void theCrumblingBlockFallsAwayUnderThePlayer() {
        steps(Phone.RIGHT, 7);
        step(Phone.DOWN);
        assertCell(8, 3);
        assertEquals(1, GameCanvas.bombActive[0]);
        Phone.waitFor("the block to fall", () -> GameCanvas.bombZ[0] < 0 && GameCanvas.actorPosZ[0] < 0, 5000);
        Phone.waitFor("the way back", () -> GameCanvas.actorPosZ[0] == 30, 10000);
        rest();
        assertCell(2, 2);
    }

    @Test
    public void theShrinkTileMakesThePlayerSmallAndTheGrowTileBigAgain() {
        step(Phone.RIGHT);
        step(Phone.UP);
        step(Phone.RIGHT);
        Phone.waitFor("the shrink", () -> GameCanvas.actorSize[0] == 10, 3000);
        rest();
        int x = GameCanvas.unitX[0];
        step(Phone.RIGHT);
        assertEquals("a small roll", x + 10, GameCanvas.unitX[0]);
        steps(Phone.RIGHT, 4);
        Phone.waitFor("the growth", () -> GameCanvas.actorSize[0] == 30, 3000);
        rest();
        assertCell(5, 1);
    }

    @Test
    public void theReplayGhostHoldsTheSwitchAndThePlatformCarriesThePlayerToTheLastCoin() {
        steps(Phone.RIGHT, 5);
        assertCell(6, 2);
        assertTrue("the ghost plays", GameCanvas.replayPlaying);
        assertEquals(210, GameCanvas.unitX[1]);
        assertEquals(30, GameCanvas.unitY[1]);
        assertEquals(90, GameCanvas.boxPosY[0]);
        Phone.waitFor("the ghost on the switch", () -> GameCanvas.unitX[1] == 240 && GameCanvas.actorLinkedIndex[1] == 0, 10000);
        Phone.waitFor("the platform to move", () -> GameCanvas.boxPosY[0] != 90, 5000);
        steps(Phone.RIGHT, 3);
        assertCell(9, 2);
        assertEquals(2, GameCanvas.coins);
        Phone.waitFor("the platform at (9,3)", () -> GameCanvas.boxPosY[0] == 90, 10000);
        step(Phone.DOWN);
        Phone.waitFor("the ride to (9,5)", () -> GameCanvas.unitY[0] == 150 && GameCanvas.boxPosY[0] == 150, 10000);
        step(Phone.DOWN);
        assertCell(9, 6);
        assertEquals(3, GameCanvas.coins);
    }
}
