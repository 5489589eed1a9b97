/*
 * Runs the MIDlet's lifecycle and holds the static helpers the game shares: randomness,
 * collect-and-pause, vibration, saving and loading progress, byte-level stream reading and
 * writing, sprite loading, image building and integer trigonometry. startApp builds the GameCanvas
 * once, loads its resources and then drives it either through the display's callSerially or
 * through its own thread. Settings and progress live as static fields on GameCanvas. saveData and
 * loadData turn them into one record in the "edge" store, in a field order both must keep in step.
 * loadSprite fills per-id palette, pixel and animation tables on GameCanvas, and createImage
 * assembles one palette and one image from them into an Image, loading the sprite first when
 * needed.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class CGame extends MIDlet {

	/**
	 * A single default-seeded generator shared by randomInt and by any caller that reads this
	 * field directly.
	 */
	public static Random random = new Random();

	public static final void gcPause() {
		if (!GameConfig.skipGarbageCollection) {
			gcSleep(10);
		}
	}

	/**
	 * Returns at once with skipGarbageCollection, so the collect-and-sleep only runs without it.
	 */
	public static final void gcSleep(int milliseconds) {
		if (GameConfig.skipGarbageCollection)
			return;
		// An interrupted sleep is swallowed by the empty catch, so callers never see it.
		try {
			System.gc();
			Thread.sleep(milliseconds);
		} catch (Exception e) {
		}
	}

	/**
	 * Gives 0..i-1 for positive i: the remainder of a signed int lies in -(i-1)..i-1 and abs folds
	 * it up, so with i = 10 and nextInt -23 the result is 3. An i of zero throws
	 * ArithmeticException.
	 */
	public static final int randomInt(int i) {
		return Math.abs(random.nextInt() % i);
	}

	public CGame() {
		// Only a collection request; all setup waits for startApp.
		if (!GameConfig.skipGarbageCollection)
			System.gc();
	}

	public final void startApp() {
		// startApp runs again after every resume from pause; a non-null canvas means setup is
		// done, so the game carries on with its existing state.
		if (canvas != null) {
			return;
		}
		// Config is read first because the loop choice below branches on GameConfig flags.
		GameConfig.loadConfig();
		// instance must be set before anything vibrates or exits, since vibrateFor and destroyApp
		// reach the Display and platformRequest through it.
		instance = this;
		currentScene = 0;
		canvas = new GameCanvas();
		Display.getDisplay(this).setCurrent(canvas);
		GameCanvas.loadResources();
		// With loopOnEventThread the canvas's run is queued on the UI event thread and gameThread
		// stays null; otherwise a new thread runs it.
		if (GameConfig.loopOnEventThread) {
			Display.getDisplay(this).callSerially(canvas);
		} else {
			gameThread = new Thread(canvas);
			gameThread.start();
		}
		GameCanvas.releaseImages();
	}

	public final void pauseApp() {
		// Only suspends when pauseOnPauseApp is set; resuming goes back through startApp, which
		// returns early because canvas is still set.
		if (canvas != null && GameConfig.pauseOnPauseApp)
			canvas.suspendGame(false);
	}

	public final void destroyApp(boolean unconditional) {
		// Calls GameConfig.stopAll first, then drops canvas and gameThread so a later startApp
		// would build everything again.
		GameConfig.stopAll();
		canvas = null;
		gameThread = null;
		Display.getDisplay(this).setCurrent(null);
		// A pending platformUrl is handed to the platform just before the MIDlet reports itself
		// destroyed; a refused request is ignored.
		if (platformUrl != null) {
			try {
				instance.platformRequest(platformUrl);
			} catch (Exception e) {
			}
		}
		notifyDestroyed();
	}

	public final void exit() {
		currentScene = 69;
		destroyApp(true);
	}

	// A matched cheat code sets the flag and adds its bonus to cheatBonus.
	public static final void activateCheat() {
		cheatActive = true;
	}

	public static final void addCheatBonus(int bonus) {
		cheatBonus += bonus;
	}

	public static final void vibratePulse(int len) {
		vibrateFor(len, 100);
	}

	public static final void vibrateFor(int len, int amp) {
		if (GameConfig.noVibration)
			return;

		// A vibrationSetting of 0 turns vibration off even when noVibration is false.
		if (GameCanvas.vibrationSetting == 0)
			return;
		// Scales by vibrationScale/4096: with vibrationScale 2048, a length of 200 becomes 100.
		len = len * GameConfig.vibrationScale >> 12;
		try {
			// Display.vibrate needs the MIDlet instance set in startApp; any exception here is
			// swallowed.
			Display.getDisplay(instance).vibrate(len);
		} catch (Exception e) {
		}
	}

	/**
	 * Non-null from startApp until destroyApp; startApp uses it as its already-started check.
	 */
	public static GameCanvas canvas = null;
	public static Thread gameThread = null;
	public static CGame instance;
	public static int currentScene;

	public static int previousScene;

	public static boolean cheatActive;

	/**
	 * Grows with each addCheatBonus call and is never reset in this class.
	 */
	public static int cheatBonus;

	/**
	 * When non-null, destroyApp passes it to platformRequest on exit.
	 */
	public static String platformUrl = null;

	/**
	 * One-, two- and four-byte scratch buffers reused by every readByte, readShort and readInt
	 * call; lastValue keeps the number last decoded.
	 */
	public static byte[] byteBuf = new byte[1];
	public static byte[] shortBuf = new byte[2];
	public static byte[] intBuf = new byte[4];
	public static int lastValue;
	/**
	 * Holds readString's bytes only while it decodes them; it is set to null before and after.
	 */
	public static byte[] stringBuf;
 
 /**
  * Fixed PNG pieces, set once in the static block below and copied into every image createImage
  * builds: the file signature, four chunk type tags and a whole closing chunk.
  */
 public static byte PNG_SIGNATURE[];
    public static byte IHDR_TYPE[];
    public static byte PLTE_TYPE[];
    public static byte TRNS_TYPE[];
    public static byte IDAT_TYPE[];
    public static byte IEND_CHUNK[];

    static {
        PNG_SIGNATURE = new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10};
        IHDR_TYPE = new byte[]{73, 72, 68, 82};
        PLTE_TYPE = new byte[]{80, 76, 84, 69};
        TRNS_TYPE = new byte[]{116, 82, 78, 83};
        IDAT_TYPE = new byte[]{73, 68, 65, 84};
        IEND_CHUNK = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, (byte) 174, 66, 96, (byte) 130};
    }

	/**
	 * Resets every setting and per-level record to its default and writes them at once, so a
	 * record exists for the next loadData. Tilt control defaults to on only when a sensor is
	 * present.
	 */
	public static final void initData() {
		// savedLevelCount must equal levelNames.length, because saveData writes that many entries
		// and loadData accepts only a matching count.
		GameCanvas.savedLevelCount =  GameCanvas.levelNames.length;
		GameCanvas.bestTimes = new int[GameCanvas.levelNames.length];
		GameCanvas.itemCounts = new int[GameCanvas.levelNames.length];
		GameCanvas.bestStars = new int[GameCanvas.levelNames.length];
        for (int i = 0; i < GameCanvas.levelNames.length; i++) {
        	GameCanvas.bestTimes[i] =0;
        	GameCanvas.itemCounts[i] =0;
        	GameCanvas.bestStars[i] =0;
        }
		if (GameConfig.noSensor) {
			GameCanvas.tiltControl = 0;
		} else {
			GameCanvas.tiltControl = 1;
		}
		GameCanvas.musicSetting = 1;
		GameCanvas.vibrationSetting = 1;
		GameCanvas.bestCombo = 0;
		GameCanvas.unlockedCount = 0;
		GameCanvas.currentLanguage = 1;
		GameCanvas.cameraY = 0;
		saveData();
	}

	/**
	 * Returns false when the "edge" store or its record is missing; the per-level arrays are then
	 * zeroed but the other settings are left untouched. Fields must be read in the exact order
	 * saveData writes them.
	 */
	public static final boolean loadData() {
		GameCanvas.savedLevelCount = GameCanvas.levelNames.length;
		GameCanvas.bestTimes = new int[GameCanvas.levelNames.length];
		GameCanvas.itemCounts = new int[GameCanvas.levelNames.length];
		GameCanvas.bestStars = new int[GameCanvas.levelNames.length];
		for (int i = 0; i < GameCanvas.levelNames.length; i++) {
        	GameCanvas.bestTimes[i] =0;
        	GameCanvas.itemCounts[i] =0;
        	GameCanvas.bestStars[i] =0;
        }
		InputStream iss = null;
		if ((iss = openRecordInput("edge")) == null)
			return false;

		// One-byte fields come back unsigned (0..255) and are narrowed to byte here.
		GameCanvas.tiltControl = (byte) readByte(iss);

		// Without a sensor this flag is always forced to 0, on load and again on save.
		if (GameConfig.noSensor) {
			GameCanvas.tiltControl = 0;
		}

		GameCanvas.vibrationSetting = (byte) readByte(iss);
		GameCanvas.currentLanguage = (byte) readByte(iss);
		// Values above 4 are clamped to 4, so a stored 7 loads as 4.
		if (GameCanvas.currentLanguage >= 5) {
			GameCanvas.currentLanguage = 4;
		}

		// In demo mode only the three one-byte settings are read: bestCombo, cameraY and
		// continueLevel keep their current values, and unlockedCount is set to 0.
		if (!GameCanvas.demoMode) {
			GameCanvas.bestCombo = readInt(iss);
			GameCanvas.unlockedCount = readShort(iss);
			GameCanvas.cameraY = readInt(iss);
			GameCanvas.savedLevelCount = readInt(iss);
	          // The stored level count doubles as a format check: the per-level block is read only
	          // when it equals the current number of levels, so a save made with a different level
	          // list loses per-level progress and unlockedCount; its block is skipped.
	          if( GameCanvas.savedLevelCount == GameCanvas.levelNames.length) {
		          	
	        	  for (int i = 0; i < GameCanvas.levelNames.length; i++) {
	              	GameCanvas.bestTimes[i] = readInt(iss);
	              	GameCanvas.itemCounts[i] = readInt(iss);
	              	GameCanvas.bestStars[i] = readInt(iss);
	              }
	          } else {
	        	  	// With a stored count of 8 this skips 24 ints, 96 bytes, so continueLevel is
	        	  	// read from its true offset.
	        	  	for (int i = 0; i < GameCanvas.savedLevelCount * 3; i++) {
	        	  		readInt(iss);
	        	  	}
	        	  	GameCanvas.savedLevelCount =  GameCanvas.levelNames.length; 
	        	  	GameCanvas.unlockedCount = 0;
	          }
						
			GameCanvas.continueLevel = readInt(iss);
		} else {
			GameCanvas.unlockedCount = 0;
		}

		closeInput(iss);

		return true;
	}

	/**
	 * Writes the record little-endian: three setting bytes, bestCombo, unlockedCount as a short,
	 * cameraY, savedLevelCount, three ints per level, then continueLevel. With 10 levels that is 3
	 * + 4 + 2 + 4 + 4 + 120 + 4 = 141 bytes. The full layout is written even in demo mode, and an
	 * unlockedCount above 32767 does not survive the short.
	 */
	public static final void saveData() {
		ByteArrayOutputStream oss = newStream();

		if (GameConfig.noSensor) {
			GameCanvas.tiltControl = 0;
		}

		writeByte(GameCanvas.tiltControl, oss);
		writeByte(GameCanvas.vibrationSetting, oss);
		writeByte(GameCanvas.currentLanguage, oss);
		writeInt(GameCanvas.bestCombo, oss);
		writeShort((short) GameCanvas.unlockedCount, oss);
		writeInt(GameCanvas.cameraY, oss);
		writeInt(GameCanvas.savedLevelCount, oss);
		// Writes savedLevelCount entries per array. initData and loadData leave savedLevelCount equal to
		// levelNames.length, which is the value loadData checks for.
		for (int i = 0; i < GameCanvas.savedLevelCount; i++) {
			writeInt(GameCanvas.bestTimes[i], oss);
			writeInt(GameCanvas.itemCounts[i], oss);
			writeInt(GameCanvas.bestStars[i], oss);
		}
		writeInt(GameCanvas.continueLevel, oss);
		// The record is written before the stream is closed; a failed write is dropped inside
		// writeRecord, so saveData reports nothing.
		writeRecord("edge", oss);
		closeOutput(oss);
	}

	public static final ByteArrayOutputStream newStream() {
		ByteArrayOutputStream oss = null;
		try {
			oss = new ByteArrayOutputStream();
		} catch (Exception e) {
		}
		return oss;
	}

	/**
	 * Opens without creating, so a missing store throws and yields null, as does a store with no
	 * records. Only the first record the enumeration yields is read. The stream wraps the array
	 * getRecord returned, so it stays readable after the store is closed.
	 */
	public static final InputStream openRecordInput(String rs) {
		try {
			InputStream iss = null;
			RecordStore store = RecordStore.openRecordStore(rs, false);
			RecordEnumeration enumeration = store.enumerateRecords(null, null,
					false);
			if (enumeration.hasNextElement())
				iss = new ByteArrayInputStream(
						(store.getRecord(enumeration.nextRecordId())));
			store.closeRecordStore();
			enumeration.destroy();
			return iss;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The leading slash makes the name absolute from the root of the application's resources; a
	 * missing file gives null from getResourceAsStream.
	 */
	public static final InputStream openResource(String file) {
		try {
			return CGame.class.getResourceAsStream(
					new StringBuffer("/").append(file).toString());
		} catch (Exception e) {
		}
		return null;
	}

	public static final void closeOutput(ByteArrayOutputStream oss) {
		try {
			if (oss != null) {
				oss.close();
			}
		} catch (Exception e) {
		}
	}

	public static final void closeInput(InputStream iss) {
		try {
			if (iss != null) {
				iss.close();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Keeps a single record: the first record added to a new store gets id 1, and every later save
	 * overwrites that id in place instead of adding more.
	 */
	public static final void writeRecord(String rs,ByteArrayOutputStream oss) {
		RecordStore store = null;
		try {
			byte[] record = oss.toByteArray();
			store = RecordStore.openRecordStore(rs, true);
			if (store.getNumRecords() > 0) {
				store.setRecord(1, record, 0, record.length);
			} else {
				store.addRecord(record, 0, record.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			// A failed write still closes the store it opened.
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e2) {
			}
		}
	}

	public static final void writeByte(byte b, ByteArrayOutputStream oss) {
		try {
			oss.write(b);
		} catch (Exception e) {
		}
	}

	/**
	 * Low byte first, matching readShort: 0x1234 is written as 0x34, 0x12.
	 */
	public static final void writeShort(short s, ByteArrayOutputStream oss) {
		try {
			oss.write(s & 0xff);
			oss.write((s >> 8) & 0xff);
		} catch (Exception e) {
		}
	}

	/**
	 * Little-endian like writeShort and rebuilt by readInt, while putIntBytes writes the opposite
	 * order for PNG data.
	 */
	public static final void writeInt(int i, ByteArrayOutputStream oss) {
		try {
			oss.write(i & 0xff);
			oss.write((i >> 8) & 0xff);
			oss.write((i >> 16) & 0xff);
			oss.write((i >> 24) & 0xff);
		} catch (Exception e) {
		}
	}

	/**
	 * When a single read returns fewer bytes than asked, the rest are pulled one at a time until
	 * the buffer is full.
	 */
	public static final void readFully(byte[] buffer, InputStream iss) {
		try {
			int len = iss.read(buffer, 0, buffer.length);
			while (len < buffer.length) {
				buffer[len++] = (byte) iss.read();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Gives the byte as 0..255, so a stored 0xFF comes back as 255. If the read fails or hits the
	 * end, byteBuf keeps the byte from the previous call and that value is returned again.
	 */
	public static final short readByte(InputStream iss) {
		try {
			iss.read(byteBuf);
		} catch (Exception e) {
		}
		lastValue = byteBuf[0] < 0 ? byteBuf[0] + 256 : byteBuf[0];
		return (short) lastValue;
	}

	public static final short readShort(InputStream iss) {
		try {
			int len = iss.read(shortBuf, 0, shortBuf.length);
			while (len < 2) {
				shortBuf[len++] = (byte) iss.read();
			}
		} catch (Exception e) {
		}
		// Adds the signed high byte, shifted up, to the low byte and lifts a negative low byte by
		// 256: bytes 0xFF, 0x00 give -1 + 256 = 255, and 0xFF, 0xFF give -256 - 1 + 256 = -1.
		lastValue = (shortBuf[1] << 8) + shortBuf[0];
		if (shortBuf[0] < 0)
			lastValue += 256;
		return (short) lastValue;
	}

	public static final int readInt(InputStream iss) {
		try {
			int len = iss.read(intBuf, 0, intBuf.length);
			while (len < 4) {
				intBuf[len++] = (byte) iss.read();
			}
		} catch (Exception e) {
		}
		// Masks every byte to 0..255 before shifting, so bytes 0x78, 0x56, 0x34, 0x12 give
		// 0x12345678.
		lastValue = ((intBuf[3] & 0xff) << 24) | ((intBuf[2] & 0xff) << 16)
				| ((intBuf[1] & 0xff) << 8) | (intBuf[0] & 0xff);
		return lastValue;
	}

	/**
	 * Decodes with the platform's default encoding and returns null if anything throws, for
	 * example on a negative length.
	 */
	public static final String readString(int len, InputStream iss) {
		stringBuf = null;
		String result = null;
		try {
			stringBuf = new byte[len];
			iss.read(stringBuf, 0, len);
			result = new String(stringBuf);
			stringBuf = null;
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Reads the line-based sprite format. Each image holds groups of runs in one colour, each run
	 * a start x, an end x and a row; animations of offset and image-index triples follow. It
	 * always opens 0.spr: id only picks the GameCanvas slots it fills, and it fills no frameDelay
	 * entries.
	 */
	public static final void loadSpriteSheet(int id) {
		InputStream is = openResource("0.spr");
		String header = readString(3, is);
		if (header.compareTo("SPR") != 0)
			return;
		int imageCount = readShort(is);

		GameCanvas.imageWidths[id] = new short[imageCount];
		GameCanvas.imageHeights[id] = new short[imageCount];
		GameCanvas.colorGroupCounts[id] = new byte[imageCount];
		GameCanvas.lineCounts[id] = new short[imageCount][];

		GameCanvas.colorIndexes[id] = new byte[imageCount][];
		GameCanvas.lineStartX[id] = new byte[imageCount][][];
		GameCanvas.lineY[id] = new byte[imageCount][][];
		GameCanvas.lineEndX[id] = new byte[imageCount][][];

		for (int i = 0; i < imageCount; i++) {
			short frameWidth = readShort(is);
			short frameHeight = readShort(is);

			GameCanvas.imageWidths[id][i] = frameWidth;
			GameCanvas.imageHeights[id][i] = frameHeight;

			byte groupCount = (byte) readByte(is);
			GameCanvas.colorGroupCounts[id][i] = groupCount;

			GameCanvas.colorIndexes[id][i] = new byte[groupCount];
			GameCanvas.lineCounts[id][i] = new short[groupCount];
			GameCanvas.lineStartX[id][i] = new byte[groupCount][];
			GameCanvas.lineY[id][i] = new byte[groupCount][];
			GameCanvas.lineEndX[id][i] = new byte[groupCount][];

			for (int j = 0; j < groupCount; j++) {
				short colorIdx = readByte(is);
				// The colour byte packs two values: the low four bits are the colour index and the
				// high four a layout flag, so 0x13 gives colour 3 with flag 1.
				GameCanvas.colorIndexes[id][i][j] = (byte) (colorIdx & 0xf);
				int isVertical = (colorIdx >> 4) & 0xf;
				short spriteLineCount = readByte(is);
				GameCanvas.lineCounts[id][i][j] = spriteLineCount;

				GameCanvas.lineStartX[id][i][j] = new byte[spriteLineCount];
				GameCanvas.lineY[id][i][j] = new byte[spriteLineCount];
				GameCanvas.lineEndX[id][i][j] = new byte[spriteLineCount];
				// With flag 1 the rows are not stored per run: one start row is read and each
				// later run takes the next row, so start 5 with three runs gives rows 5, 6, 7.
				if (isVertical == 1) {
					int startRow = readByte(is);
					GameCanvas.lineY[id][i][j][0] = (byte) startRow;
				}

				for (int k = 0; k < spriteLineCount; k++) {
					GameCanvas.lineStartX[id][i][j][k] = (byte) readByte(is);
					GameCanvas.lineEndX[id][i][j][k] = (byte) readByte(is);
					if (isVertical == 0) {
						GameCanvas.lineY[id][i][j][k] = (byte) readByte(is);
					} else {
						if (k > 0)
							GameCanvas.lineY[id][i][j][k] = (byte) (GameCanvas.lineY[id][i][j][k - 1] + 1);
					}
				}
			}
		}
		short animCount = readShort(is);
		GameCanvas.spriteAnimCounts[id] = animCount;
		GameCanvas.spriteAnimLengths[id] = new short[animCount];
		GameCanvas.offsetX[id] = new short[animCount][];
		GameCanvas.offsetY[id] = new short[animCount][];
		GameCanvas.animFrameImages[id] = new short[animCount][];
		for (int i = 0; i < animCount; i++) {
			int count = readShort(is);
			GameCanvas.spriteAnimLengths[id][i] = (short) count;
			GameCanvas.offsetX[id][i] = new short[count];
			GameCanvas.offsetY[id][i] = new short[count];
			GameCanvas.animFrameImages[id][i] = new short[count];
			for (int j = 0; j < count; j++) {
				int frameOffsetX = readShort(is);
				int frameOffsetY = readShort(is);
				int imageIndex = readShort(is);
				GameCanvas.offsetX[id][i][j] = (short) frameOffsetX;
				GameCanvas.offsetY[id][i][j] = (short) frameOffsetY;
				GameCanvas.animFrameImages[id][i][j] = (short) imageIndex;
			}
		}
		GameCanvas.spriteDataLoaded[id] = true;
		closeInput(is);
	}

	/**
	 * Both loaders fill the same per-id slots (imageWidths/Y, spriteAnimCounts, spriteAnimLengths,
	 * offsetX/Y, animFrameImages, spriteDataLoaded), so an id belongs to one loader only. Here
	 * imageWidths/Y hold each image's width and height. Ids outside 1..22 leave the path empty.
	 */
	public static final void loadSprite(int id) {
		String path = "";
		if (id == 1) {
			path = "shadow.spr";
		} else if (id == 2) {
			path = "shadowall_01.spr";
		} else if (id == 3) {
			path = "shadowall_02.spr";
		} else if (id == 4) {
			path = "shadowall_03.spr";
		} else if (id == 5) {
			path = "shadowall_04.spr";
		} else if (id == 6) {
			path = "bumpers.spr";
		} else if (id == 7) {
			path = "prism_big.spr";
		} else if (id == 8) {
			path = "galaxia.spr";
		} else if (id == 9) {
			path = "ventilo.spr";
		} else if (id == 10) {
			path = "plateform.spr";
		} else if (id == 11) {
			path = "plateform_big.spr";
		} else if (id == 12) {
			path = "to_mini.spr";
		} else if (id == 13) {
			path = "intro.spr";
		} else if (id == 14) {
			path = "pff.spr";
		} else if (id == 16) {
			path = "switch_on.spr";
		} else if (id == 15) {
			path = "switch_off.spr";
		} else if (id == 17) {
			path = "star.spr";
		} else if (id == 18) {
			path = "star_2.spr";
		} else if (id == 19) {
			path = "star_3.spr";
		} else if (id == 20) {
			path = "horizontal.spr";
		} else if (id == 21) {
			path = "vertical.spr";
		} else if (id == 22) {
			path = "holo_switch.spr";
		}
		InputStream is = openResource(path);
		// File layout after the tag: the palette entry count and palette count as bytes; per
		// palette, red, green, blue and alpha bytes per entry, followed by two stored CRCs; then a
		// short image count and, per image, width, height, header CRC, a short data length, the
		// pixel bytes and their CRC; then the animation table.
		String header = readString(3, is);
		if (header.compareTo("SPR") != 0)
			return;
		short paletteSize = readByte(is);
		byte paletteCount = (byte) readByte(is);
		byte[][] colors = new byte[paletteCount][];
		byte[][] alphas = new byte[paletteCount][];
		int[] paletteCrcList = new int[paletteCount];
		int[] alphaCrcList = new int[paletteCount];
		for (int j = 0; j < paletteCount; j++) {
			// Colours and alphas go into separate arrays because the PNG takes them as two chunks;
			// 16 entries give 48 colour bytes and 16 alpha bytes per palette.
			colors[j] = new byte[paletteSize * 3];
			alphas[j] = new byte[paletteSize];
			for (int i = 0; i < paletteSize; i++) {
				colors[j][0 + i * 3] = (byte) readByte(is);
				colors[j][1 + i * 3] = (byte) readByte(is);
				colors[j][2 + i * 3] = (byte) readByte(is);
				alphas[j][i] = (byte) readByte(is);
			}
			// createImage copies these CRCs into the PNG unchanged and computes none itself, so
			// they must match the chunk bytes stored ahead of them.
			paletteCrcList[j] = readInt(is);
			alphaCrcList[j] = readInt(is);
		}

		short imageCount = readShort(is);
		GameCanvas.imagePixelData[id] = new byte[imageCount][];
		GameCanvas.pixelDataCrcs[id] = new int[imageCount];
		GameCanvas.imageWidths[id] = new short[imageCount];
		GameCanvas.imageHeights[id] = new short[imageCount];
		GameCanvas.headerCrcs[id] = new int[imageCount];
		
		// Each load replaces this slot with a fresh empty array, so images cached here for the id
		// before are dropped.
		GameCanvas.spriteSheets[id] = new Image[imageCount];
		int headerCrc = 0;
		for (int i = 0; i < imageCount; i++) {
			short pngWidth = readShort(is);
			short pngHeight = readShort(is);
			headerCrc = readInt(is);
			// The data length is a signed short, so one image's pixel data can hold at most 32767
			// bytes.
			short length = readShort(is);
			byte[] pixelData = new byte[length];
			CGame.readFully(pixelData, is);
			int pixelDataCrc = readInt(is);
			GameCanvas.imagePixelData[id][i] = pixelData;
			GameCanvas.pixelDataCrcs[id][i] = pixelDataCrc;
			GameCanvas.imageWidths[id][i] = pngWidth;
			GameCanvas.imageHeights[id][i] = pngHeight;
			GameCanvas.headerCrcs[id][i] = headerCrc;
		}

		short animCount = readShort(is);
		GameCanvas.spriteAnimCounts[id] = animCount;
		if (animCount > 0) {
			GameCanvas.spriteAnimLengths[id] = new short[animCount];
			GameCanvas.offsetX[id] = new short[animCount][];
			GameCanvas.offsetY[id] = new short[animCount][];
			GameCanvas.animFrameImages[id] = new short[animCount][];
			GameCanvas.frameDelay[id] = new short[animCount][];
		}
		for (int i = 0; i < animCount; i++) {
			short count = readShort(is);
			GameCanvas.spriteAnimLengths[id][i] = count;
			GameCanvas.offsetX[id][i] = new short[count];
			GameCanvas.offsetY[id][i] = new short[count];
			GameCanvas.animFrameImages[id][i] = new short[count];
			GameCanvas.frameDelay[id][i] = new short[count];
			for (int j = 0; j < count; j++) {
				GameCanvas.animFrameImages[id][i][j] = readShort(is);
				// An image index of -1 marks a frame with no image: no offsets or delay are read
				// for it, its offsets stay 0 and it gets a fixed delay of 60.
				if (GameCanvas.animFrameImages[id][i][j] != -1) {
					GameCanvas.offsetX[id][i][j] = readShort(is);
					GameCanvas.offsetY[id][i][j] = readShort(is);
					GameCanvas.frameDelay[id][i][j] = readShort(is);
				} else {
					GameCanvas.frameDelay[id][i][j] = 60;
				}
			}
		}
		GameCanvas.spriteDataLoaded[id] = true;
		GameCanvas.paletteRgb[id] = colors;
		GameCanvas.paletteCrcs[id] = paletteCrcList;
		GameCanvas.paletteAlphas[id] = alphas;
		GameCanvas.alphaCrcs[id] = alphaCrcList;
		closeInput(is);
	}

	public static final void unloadSprite(int id) {
		unloadSpriteData(id, false);
	}

	/**
	 * With whole false only the PNG source data is dropped and spriteDataLoaded cleared, so the next
	 * createImage reloads the file. With whole true the cached images and animation tables go as
	 * well.
	 */
	public static final void unloadSpriteData(int id, boolean whole) {
		if (GameCanvas.imagePixelData[id] != null) {
			for (int i = 0; i < GameCanvas.imagePixelData[id].length; i++) {
				GameCanvas.imagePixelData[id][i] = null;
				if (whole)
					GameCanvas.spriteSheets[id][i] = null;
			}
			GameCanvas.imagePixelData[id] = null;
		}
		GameCanvas.pixelDataCrcs[id] = null;
		GameCanvas.headerCrcs[id] = null;
		GameCanvas.spriteDataLoaded[id] = false;
		GameCanvas.paletteRgb[id] = null;
		GameCanvas.paletteCrcs[id] = null;
		GameCanvas.paletteAlphas[id] = null;
		GameCanvas.alphaCrcs[id] = null;
		if (whole) {
			GameCanvas.imageWidths[id] = null;
			GameCanvas.imageHeights[id] = null;
			if (GameCanvas.spriteAnimLengths[id] != null) {
				for (int i = 0; i < GameCanvas.spriteAnimLengths[id].length; i++) {
					GameCanvas.offsetX[id][i] = null;
					GameCanvas.offsetY[id][i] = null;
					GameCanvas.animFrameImages[id][i] = null;
					GameCanvas.frameDelay[id][i] = null;
				}
				GameCanvas.spriteAnimLengths[id] = null;
				GameCanvas.offsetX[id] = null;
				GameCanvas.offsetY[id] = null;
				GameCanvas.animFrameImages[id] = null;
				GameCanvas.frameDelay[id] = null;
			}
			if (GameCanvas.spriteSheets[id] != null) {
				for (int i = 0; i < GameCanvas.spriteSheets[id].length; i++)
					GameCanvas.spriteSheets[id][i] = null;
				GameCanvas.spriteSheets[id] = null;
			}
		}
	}

    /**
     * Writes the value high byte first, as PNG stores lengths, sizes and CRCs, so 13 becomes 0, 0,
     * 0, 13. Returns 4 so callers can add it straight to their write position.
     */
    public static final int putIntBytes(byte buffer[], int offset, int value) {
        buffer[offset++] = (byte) ((value & 0xFF000000) >> 24);
        buffer[offset++] = (byte) ((value & 0xFF0000) >> 16);
        buffer[offset++] = (byte) ((value & 0xFF00) >> 8);
        buffer[offset++] = (byte) (value & 0xFF);
        return 4;
    }

    // Assembles an indexed-colour PNG in memory from the stored palette, transparency and pixel chunks.
    public static final Image createImage(int paletteIdx, int spriteID, int imageIdx) {
        // The palette, alpha, pixel and CRC arrays must be present, so a sprite whose data
        // unloadSprite dropped is read from its file again here.
        if (!GameCanvas.spriteDataLoaded[spriteID]) {
            loadSprite(spriteID);
        }

        // The fixed part comes to 81 bytes: 8 for the signature, 25 for the header chunk (length,
        // type, 13 data bytes, CRC), 12 each for the length, type and CRC around the palette,
        // alpha and pixel chunks, and 12 for the closing chunk. Adding the three payloads fills
        // the buffer exactly.
        byte[] buffer = new byte[45 + GameCanvas.paletteRgb[spriteID][paletteIdx].length + 12 + GameCanvas.paletteAlphas[spriteID][paletteIdx].length + 12 + GameCanvas.imagePixelData[spriteID][imageIdx].length + 12];
        int writePos = 0;

        System.arraycopy(PNG_SIGNATURE, 0, buffer, 0, PNG_SIGNATURE.length);
        writePos = 0 + PNG_SIGNATURE.length;
        // 13 is the header chunk's data length: 4 bytes of width, 4 of height and the five single
        // bytes below.
        writePos += putIntBytes(buffer, writePos, 13);

        System.arraycopy(IHDR_TYPE, 0, buffer, writePos, IHDR_TYPE.length);
        writePos += IHDR_TYPE.length;

        // Width and height come from the per-image shorts that loadSprite stores in imageWidths
        // and imageHeights.
        writePos += putIntBytes(buffer, writePos, GameCanvas.imageWidths[spriteID][imageIdx]);
        writePos += putIntBytes(buffer, writePos, GameCanvas.imageHeights[spriteID][imageIdx]);

        // The five one-byte fields that end the header chunk, the same for every image.
        buffer[writePos++] = 8;
        buffer[writePos++] = 3;
        buffer[writePos++] = 0;
        buffer[writePos++] = 0;
        buffer[writePos++] = 0;
        writePos += putIntBytes(buffer, writePos, GameCanvas.headerCrcs[spriteID][imageIdx]);
        // Every chunk from here on is written as a big-endian length, the type tag, the data, then
        // the CRC stored in the sprite file.
        writePos += putIntBytes(buffer, writePos, GameCanvas.paletteRgb[spriteID][paletteIdx].length);

        System.arraycopy(PLTE_TYPE, 0, buffer, writePos, PLTE_TYPE.length);
        writePos += PLTE_TYPE.length;

        System.arraycopy(GameCanvas.paletteRgb[spriteID][paletteIdx], 0, buffer, writePos, GameCanvas.paletteRgb[spriteID][paletteIdx].length);
        writePos += GameCanvas.paletteRgb[spriteID][paletteIdx].length;

        writePos += putIntBytes(buffer, writePos, GameCanvas.paletteCrcs[spriteID][paletteIdx]);
        writePos += putIntBytes(buffer, writePos, GameCanvas.paletteAlphas[spriteID][paletteIdx].length);

        System.arraycopy(TRNS_TYPE, 0, buffer, writePos, TRNS_TYPE.length);
        writePos += TRNS_TYPE.length;

        System.arraycopy(GameCanvas.paletteAlphas[spriteID][paletteIdx], 0, buffer, writePos, GameCanvas.paletteAlphas[spriteID][paletteIdx].length);
        writePos += GameCanvas.paletteAlphas[spriteID][paletteIdx].length;

        writePos += putIntBytes(buffer, writePos, GameCanvas.alphaCrcs[spriteID][paletteIdx]);
        writePos += putIntBytes(buffer, writePos, GameCanvas.imagePixelData[spriteID][imageIdx].length);

        System.arraycopy(IDAT_TYPE, 0, buffer, writePos, IDAT_TYPE.length);
        writePos += IDAT_TYPE.length;

        System.arraycopy(GameCanvas.imagePixelData[spriteID][imageIdx], 0, buffer, writePos, GameCanvas.imagePixelData[spriteID][imageIdx].length);
        writePos += GameCanvas.imagePixelData[spriteID][imageIdx].length;

        writePos += putIntBytes(buffer, writePos, GameCanvas.pixelDataCrcs[spriteID][imageIdx]);

        // The closing chunk is copied whole and ends at the last byte of the buffer.
        System.arraycopy(IEND_CHUNK, 0, buffer, writePos, IEND_CHUNK.length);

        Image image = null;
        try {
            // Any exception while decoding leaves the result null, so callers must handle a null
            // image.
            image = Image.createImage(buffer, 0, buffer.length);
        } catch (Exception e) {
        }
        return image;
    }

	public static short[] sineTable;

	/**
	 * cosine(30) reads sine(60); arguments past 90 go negative and rely on sine's range reduction,
	 * so cosine(180) reads sine(-90), which reduces to 270.
	 */
	public static final int cosine(int angle) {
		return sine(90 - angle);
	}

	/**
	 * Angles are in degrees and reduced to 0..359 (-30 becomes 330). Only sineTable[0..180] is
	 * read; 181..359 map to index 360 - angle, negated, since the sine is negative there.
	 */
	public static final int sine(int inAngle) {
		int returnIndex = (inAngle % 360);
		if (returnIndex < 0) {
			returnIndex += 360;
		}
		if (returnIndex >= 0 && returnIndex <= 180) {
			return sineTable[returnIndex];
		} else {
			return -sineTable[180 - (returnIndex - 180)];
		}
	}

	/**
	 * Newton's method on a 12-bit fixed-point value finds v with v*v close to val*4096. So val =
	 * 16384 (4.0 at 4096 per unit) gives 8192 (2.0): from the start guess 10240 the steps run
	 * 8396, 8194, 8191, 8192. Twelve steps are always run, and a val of 0 halves the start of 2048
	 * down to 0.
	 */
	public static final int sqrt(long val) {
		long v = (val + 4096) / 2;
		for (int i = 0; i < 12; i++) {
			v = (v + ((val << 12) / v)) >> 1;// (1/2) * (x0+(c/x0))
		}
		return (int) v;
	}
}
