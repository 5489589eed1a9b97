import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts CGame in MicroEmulator headless in the test's JVM, on the 240x320 device, and plays it
 * as a player would: keys, touches, and waiting for what the screen shows.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** The scenes the first start went through on its way to the main menu. */
    static final List<Integer> firstRun = new ArrayList<>();

    private Phone() {
    }

    /**
     * Starts the MIDlet if need be and, on the first start, answers the first-run screens with
     * FIRE (language 18, tilt calibration 19, sound prompt 13) until the main menu (2) shows.
     * The first start's scenes are kept in firstRun.
     */
    static void mainMenu() {
        if (CGame.canvas == null) {
            List<Integer> seen = firstRun.isEmpty() ? firstRun : new ArrayList<>();
            // The JVM's first start is a phone's first: no save kept in files by an earlier run.
            if (seen == firstRun) {
                new File(System.getProperty("user.home"), ".microemulator/suite-null/edge.rs").delete();
            }
            start();
            waitFor("the loading to end", () -> scene() != 0, 30000);
            while (scene() != 2) {
                int s = scene();
                seen.add(s);
                sleep(500);
                press(FIRE);
                waitFor("leaving scene " + s, () -> scene() != s, 5000);
            }
            seen.add(2);
        }
    }

    /** Starts the MIDlet unless it runs already. */
    static void start() {
        if (CGame.canvas == null) {
            Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "CGame.jad",
                "--device", "device/240x320.xml", "--rms", "file", "CGame"});
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static int scene() {
        return CGame.currentScene;
    }

    /** One key press and release, with the frames the game loop needs to see each. */
    static void press(int key) {
        display().keyPressed(key);
        sleep(150);
        display().keyReleased(key);
        sleep(150);
    }

    /** Holds a key until the player has made one step and come to rest (at most 1.5 s). */
    static void hold(int key) {
        display().keyPressed(key);
        long end = System.currentTimeMillis() + 1500;
        boolean moved = false;
        while (System.currentTimeMillis() < end && !(moved && GameCanvas.actorMode[0] == 0)) {
            moved |= GameCanvas.actorMode[0] != 0;
            sleep(10);
        }
        display().keyReleased(key);
        sleep(100);
    }

    /** A tap at a point of the 240x320 design space the screens are laid out in. */
    static void tap(int x, int y) {
        int sx = x * GameCanvas.screenWidth / 240, sy = y * GameCanvas.screenHeight / 320;
        display().pointerPressed(sx, sy);
        sleep(150);
        display().pointerReleased(sx, sy);
        sleep(150);
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (scene " + scene() + ")");
            }
            sleep(20);
        }
    }

    static void waitForScene(int scene) {
        waitFor("scene " + scene, () -> scene() == scene, 20000);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
