/*
 * Checks GameConfig's flags, key mapping and sound types, both from the shipped config and from
 * texts written to a temporary /boxal.inf. For a written text, configured loads a second copy of
 * the class through its own class loader. Each test then gets fresh static fields, and the class
 * the game uses is left as it was. Members of such a copy are reached only by reflection, through
 * field, initSounds and getMethod.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.microedition.media.Manager;

import org.junit.Test;

public class GameConfigTest {

    /**
     * A GameConfig of its own, loaded as the program loads it, from a /boxal.inf that holds the
     * given text.
     */
    static Class<?> configured(String inf) throws Exception {
        File dir = Files.createTempDirectory(new File("target").toPath(), "inf").toFile();
        // ISO-8859-1 writes each char of the text as one byte.
        Files.write(new File(dir, "boxal.inf").toPath(), inf.getBytes(StandardCharsets.ISO_8859_1));
        URL[] path = {dir.toURI().toURL(), GameConfig.class.getProtectionDomain().getCodeSource().getLocation(),
            Manager.class.getProtectionDomain().getCodeSource().getLocation()};
        // A null parent keeps the system class path out, so GameConfig is defined anew by this
        // loader and /boxal.inf is found in the temporary directory; GameConfig's own location and
        // the MIDP API's let the class and the types it names resolve.
        Class<?> config = new URLClassLoader(path, null).loadClass("GameConfig");
        assertEquals(Boolean.TRUE, config.getMethod("loadConfig").invoke(null));
        return config;
    }

    static Object field(Class<?> config, String name) throws Exception {
        Field f = config.getDeclaredField(name);
        // Lets the copy's private static fields be read; null stands for no instance, as the
        // fields are static.
        f.setAccessible(true);
        return f.get(null);
    }

    static void initSounds(Class<?> config, String[] files, boolean[] looping) throws Exception {
        config.getMethod("initSounds", String[].class, boolean[].class).invoke(null, files, looping);
    }

    @Test
    public void shippedConfigSetsTheFlagsItNamesAndNoOthers() {
        assertTrue(GameConfig.loadConfig());
        assertTrue(GameConfig.effectsEnabled);
        assertTrue(GameConfig.allowRepeatSounds);
        assertEquals(1, GameConfig.mimeIndex);
        assertFalse(GameConfig.noSensor);
        assertFalse(GameConfig.skipGarbageCollection);
        assertFalse(GameConfig.loopOnEventThread);
        assertTrue(GameConfig.pauseOnPauseApp);
        assertFalse(GameConfig.noVibration);
        assertFalse(GameConfig.keyMapEnabled);
        assertFalse(GameConfig.pointerInputDisabled);
        assertFalse(GameConfig.hasKeypad);
        // 4 * 1024 is 4096, twice the 2048 that entry248's text sets.
        assertEquals(4 * 1024, GameConfig.vibrationScale);
    }

    @Test
    public void mapKeyTurnsTheSoftKeysIntoTheirCodesAndPassesOthersOn() {
        GameConfig.loadConfig();
        // A null canvas is accepted here; -6 and -7 are the left and right soft keys Phone sends,
        // turned into 1000 and 1001.
        assertEquals(1000, GameConfig.mapKey(null, -6));
        assertEquals(1001, GameConfig.mapKey(null, -7));
        assertEquals(-5, GameConfig.mapKey(null, -5));
        assertEquals('5', GameConfig.mapKey(null, '5'));
    }

    @Test
    public void anIdOnlyLineNamesItsWholeIdAndABlankLineIsPassedOver() throws Exception {
        Class<?> config = configured("13\n\n63\n");
        assertEquals(true, field(config, "pauseOnPauseApp"));
        assertEquals(false, field(config, "loopOnEventThread"));
        assertEquals(true, field(config, "allowRepeatSounds"));
    }

    @Test
    public void entry248ScalesTheVibrationByItsValue() throws Exception {
        assertEquals(2048, field(configured("248,2048\n"), "vibrationScale"));
    }

    @Test
    public void aKeyMapOfFewerRowsMapsItsOwnAndPassesOtherKeysOn() throws Exception {
        Class<?> config = configured("41,-6,-7\n");
        // the codes mapKey takes from the canvas: the soft keys, fire and the four ways, the keypad
        config.getField("keyCodeMap").set(null, new int[] {1000, 1001, -5, -1, -2, -3, -4,
            '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '0', '#'});
        // getMethod needs the Canvas class of the copy's loader, not the test's, because the
        // copy's parameter type is defined there.
        Method mapKey = config.getMethod("mapKey", config.getClassLoader().loadClass("javax.microedition.lcdui.Canvas"), int.class);
        assertEquals(1001, mapKey.invoke(null, null, -7));
        // invoke boxes the result, so '5' is cast to int and both sides compare as Integer 53
        // rather than against a Character.
        assertEquals((int) '5', mapKey.invoke(null, null, '5'));
    }

    @Test
    public void eachSoundTakesTheTypeOfItsExtension() throws Exception {
        Class<?> config = configured("61,\n");
        initSounds(config, new String[] {"/a.wav", "/b.amr", "/c.mid"}, null);
        assertArrayEquals(new String[] {"audio/x-wav", "audio/amr", "audio/midi"}, (String[]) field(config, "MIMETypes"));
    }

    @Test
    public void aLoopingSoundKeepsItsOwnTypeWhenNoDefaultTypeIsGiven() throws Exception {
        // Both MIDI names map to audio/midi; one is flagged looping and the other not, and the
        // players array is still made.
        Class<?> config = configured("63,\n");
        initSounds(config, new String[] {"/select.mid", "/00_menus.mid"}, new boolean[] {true, false});
        assertArrayEquals(new String[] {"audio/midi", "audio/midi"}, (String[]) field(config, "MIMETypes"));
        assertNotNull(field(config, "players"));
    }
}
