import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

	public static int maxSize = 640;
	public static long timeLimit = 120000L;
	public static byte musicOn2 = 0;
	public static byte difficulty = 1;
	public static String[] labels;

	// Open animation
	public static int animFrame;
	public static int animFrame3;
	public static int closingStep;

	// Background
	public static Image backImage;

	// Animation
	public static int frameCounter = 0;

	// Level info
	public static int currentLevel2;

	// Color palette for animation
	public static int[] palette = { 16689590, 16687083, 15638014, 13871614, 11910910, 10604542, 9886462, 4061341,
			8454021, 11403098, 15659548, 16765557, 16760196 };

	public static int selectedIndex;
	public static Graphics g;
	public static byte confirmPending;
	public static short[] defaultScores;
	public static int W2;
	public static int H2;

	/**
	 * Draws the menu in a 240x320 design space, scaled by W2/240 and H2/320; it multiplies before
	 * dividing so small units keep precision.
	 */
	public static final void drawMenu(Graphics g2) {
		// Moves the header up 24 units for each enabled flag.
		int headerY = 0;

		if (GameConfig.musicEnabled) {
			headerY -= 24;
		}
		if (GameConfig.flushCache) {
			headerY -= 24;
		}

		g.drawImage(GameCanvas.backImage, 0, 0, 20);
		int offset = 0;

		// Opening slide: animFrame3 = 2 gives offset 60; from 5 on there is no offset.
		if (GameCanvas.animFrame3 < 5) {
			offset = 100 * (5 - GameCanvas.animFrame3) / 5;
		}
		// A running close overrides the opening slide: closingStep = 1 gives offset 75.
		if (GameCanvas.closingStep >= 0) {
			offset = 100 * (4 - GameCanvas.closingStep) / 4;
		}

		int move = 0;
		// State 24 fades instead of sliding; otherwise offset 60 moves everything up 135 units.
		if (CGame.pendingState != 24) {
			move = -offset;
			move = move * 225 / 100;
		}
		// HEADER BOX
		g.setColor(0x3B3B3B);
		g.fillRect(0, (0 + move + headerY) * H2 / 320, W2 - 0, 225 * H2/320);

		g.setColor(GameCanvas.palette[(GameCanvas.frameCounter + 1)
				% GameCanvas.palette.length]);
		GameCanvas.drawText(g, GameCanvas.labels[27], 25 * W2/240,
				(20 + move) * H2/320, 0x1800 * W2/240, 0x1800 * H2/320, 0 * W2/240,
				0 * H2/320, 0x44);

		g.setColor(GameCanvas.palette[(GameCanvas.frameCounter + 2)
				% GameCanvas.palette.length]);
		GameCanvas.drawText(g,
				((GameCanvas.currentLevel2 < 10)
						? ("0" + GameCanvas.currentLevel2)
						: ("" + GameCanvas.currentLevel2)), 25 * W2/240,
				(44 + move) * H2/320, 0x4000 * W2/240, 0x4000 * H2/320, 0 * W2/240,
				0 * H2/320, 0x44);
		// currentLevel2 is 1-based here; it sets how many cells are drawn.
		for (int i = 0; i < defaultScores[(GameCanvas.currentLevel2 - 1)]; i++) {
			// Ten cells per row, filled right to left: i = 12 gives column 7, row 1.
			int tx = 9 - i % 10;
			int ty = i / 10;
			if (GameCanvas.animFrame > i) {
				g.setColor(GameCanvas.palette[(GameCanvas.frameCounter - i)
						% GameCanvas.palette.length]);
			} else {
				g.setColor(0x7D7D7D);
			}
			g.fillRect((122 + 10 * tx) * W2/240,(28 + 10 * ty + move) * H2/320,
					6 * W2/240, 6 * H2/320);
		}

		String arr[];
		int noSound = -1;
		byte noVolControl = -1;
		// Row indices: 0 and 1 are fixed and the music row is 2 or 3. With music disabled, row 2
		// holds the sound toggle. The last two rows always take labels 33 and 32.
		int musicRow = 2;

		if (!GameConfig.musicEnabled) {
			musicRow = 3;
			noSound = 2;
		}
		// index of the first row after the toggle rows
		byte nextRow = (byte) (musicRow + 1);
		int noMusic = musicRow;
		if (!GameConfig.flushCache) {
			// The array size depends on this increment: it adds the optional row.
			noVolControl = nextRow++;
		}

		// GET MENU TEXTS
		arr = new String[2 + nextRow];

		arr[0] = GameCanvas.labels[31];
		byte idx = 2;
		arr[1] = GameCanvas.labels[29];

		if (noSound > 0) {
			idx = 3;
			arr[2] = GameCanvas.labels[53];
		}

		if (noMusic > 0) {
			arr[idx++] = GameCanvas.labels[10];
		}

		if (noVolControl > 0) {
			arr[idx++] = GameCanvas.labels[15];
		}

		arr[idx++] = GameCanvas.labels[33];
		arr[idx] = GameCanvas.labels[32];
		// END GET MENU TEXTS

		for (int i = 0; i < arr.length; i++) {
			// [MENU ITEM] BOX

			int temp = 24 * i;
			int add_xw = 0;
			// The selected row's text is moved 14 units left.
			if (GameCanvas.selectedIndex == i) {

				add_xw = 14;

				g.setColor(GameCanvas.palette[(GameCanvas.frameCounter + 3 + i)
						% GameCanvas.palette.length]);
			} else {
				g.setColor(0xFFFFFF);
			}
			g.fillRect(2, (57 + move + temp) * H2/320, W2 - 4, 23 * H2/320);
			// [MENU ITEM BOX] DRAW ITEM TEXT
			if (GameCanvas.selectedIndex == i) {
				g.setColor(0x3B3B3B);
			} else {
				g.setColor(0x555555);
			}
			GameCanvas.drawText(g, arr[i], (24 - add_xw) * W2/240,
					(69 + move + temp) * H2/320, 0x1800 * W2/240, 0x1800 * H2/320,
					0 * W2/240, 0 * H2/320, 0x44);

			if (i == noSound) {
				GameCanvas.drawText(g,
						(GameCanvas.confirmPending == 1) ? GameCanvas.labels[16] : GameCanvas.labels[17],
						183 * W2/240, (69 + move + temp) * H2/320, 0x1800 * W2/240,
						0x1800 * H2/320, 0 * W2/240, 0 * H2/320, 0x44);

			}
			if (i == noMusic) {
				GameCanvas.drawText(g, (GameCanvas.musicOn2 == 1) ? GameCanvas.labels[16] : GameCanvas.labels[17],
						183 * W2/240, (69 + move + temp) * H2/320, 0x1800 * W2/240,
						0x1800 * H2/320, 0 * W2/240, 0 * H2/320, 0x44);
			}
			if (i == noVolControl) {
				// [MENU ITEM BOX] DRAW ITEM VALUE
				GameCanvas.drawText(g,
						(GameCanvas.difficulty == 1) ? GameCanvas.labels[16] : GameCanvas.labels[17],
						183 * W2/240, (69 + move + temp) * H2/320, 0x1800 * W2/240,
						0x1800 * H2/320, 0 * W2/240, 0 * H2/320, 0x44);
			}
		}
		// Fades white over the menu; offset 60 gives alpha 153 in the top byte.
		if (CGame.pendingState == 24 && offset > 0) {

			fillColorRect(g, 0, 0, W2, H2, (255 * offset / 100) << 24 | 0xFFFFFF);
		}
	}
}
