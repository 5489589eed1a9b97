import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameConfigTest {

    @Test
    public void shippedConfigSetsTheFlagsItNamesAndNoOthers() {
        assertTrue(GameConfig.loadConfig());
        assertTrue(GameConfig.effectsEnabled);
        assertTrue(GameConfig.allowRepeatSounds);
        assertEquals(1, GameConfig.mimeIndex);
        assertFalse(GameConfig.musicEnabled);
        assertFalse(GameConfig.soundOn);
        assertFalse(GameConfig.pauseOnFocusLoss);
        assertTrue(GameConfig.keyLock);
        assertFalse(GameConfig.flushCache);
        assertFalse(GameConfig.keyMapEnabled);
        assertFalse(GameConfig.inputBlocked);
        assertFalse(GameConfig.hasKeypad);
        assertEquals(4 * 1024, GameConfig.bufferSize);
    }

    @Test
    public void mapKeyTurnsTheSoftKeysIntoTheirCodesAndPassesOthersOn() {
        GameConfig.loadConfig();
        assertEquals(1000, GameConfig.mapKey(null, -6));
        assertEquals(1001, GameConfig.mapKey(null, -7));
        assertEquals(-5, GameConfig.mapKey(null, -5));
        assertEquals('5', GameConfig.mapKey(null, '5'));
    }
}
