import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

	public static int screenWidth = 640;

	/** Localization: array of locale code strings. */
	public static String[] localeCodes = { "fr-FR", "en-GB", "de-DE", "es-ES", "it-IT" };

	public static boolean demoMode = false;
	public static boolean stop;
	public static int pauseIndex;
	public static int[] itemColors;
	public static int[] playSequence;
	public static int unlockedCount = 0;
	public static byte difficulty = 1;
	public static int menuSelection;
	public static int[] bestTimes;
	public static int[] itemCounts;
	public static int[] bestStars;
	public static int animTick = 0;
	public static boolean soundOn;
	public static int loadX;
	public static int loadY;
	public static int loadAnimTimer;
	public static int helpScroll;
	public static int helpContentHeight;
	public static int textEntryState;
	public static String[] labels;
	public static String[] helpLines;
	public static int cameraX;
	public static int animPhase;
	public static int currentTime;
	public static int bestTotalTime;
	public static int coins;
	public static int animPhase2;
	public static boolean comboActive;
	public static int comboPoints;
	public static short[] currentAnim;
	public static int actionCode;
	public static int lives;
	public static short[] actorKind;
	public static short[] actorDelay;
	public static int[] entitySpriteA;
	public static int[] entitySpriteB;
	public static int[] unitCellX;
	public static int[] unitCellY;
	public static int[] actorLayer;
	public static int[] unitX;
	public static int[] unitY;
	public static int[] actorPosZ;
	public static int[] actorOffsetX;
	public static int[] actorOffsetY;
	public static int[] actorVelZ;
	public static int[] actorSize;
	/**
	 * Fixed-point scale from 4096 to 12288; actorSize is 30 divided by its whole part.
	 */
	public static int[] actorSpeed;
	public static int[] actorKind2;
	public static boolean[] actorBlocked;
	public static boolean[] entityFixed;
	public static int[] actorBoxIndex;

	/** Player corner coordinates for precise collision detection. */
	public static int[][][] corners;

	public static boolean[] actorBlockedByBox;
	public static int lastMoveDir;
	public static int cooldownTimer;
	public static byte[] enemyStates;
	public static short[] npcX;
	public static short[] npcY;
	public static short[] boxTime;
	public static short[] boxWidth;
	public static short[] boxHeight;
	public static short[] boxLifetime;
	public static short boxTotal;
	public static int effectCount;
	public static int[] effectX2;
	public static int[] effectY2;
	public static int[] effectZ;
	public static boolean[] effectActive;
	public static short[][] cameraOffsetX;
	public static short[][] cameraOffsetY;
	public static short[] effectX;
	public static short[] activeTiles;
	public static short[] effectScale;
	public static short[] spriteX;
	public static short[] spriteY;
	public static short[] effectSpeedZ;
	public static short[] spriteW;
	public static short[] spriteH;
	public static short[] effectKind;
	public static short[] drawScreenX;
	public static short[] drawScreenY;
	public static short[] drawSpriteId;
	public static short[] drawSpriteOffset;
	public static short spriteCount;
	public static short[][][] animFrames2;
	public static short mapWidth;
	public static short mapHeight;
	public static byte layerCount;
	public static byte[][] cellGrid;
	public static short cameraOffsetX2;
	public static short cameraOffsetY2;
	public static short cameraOffsetZ;
	public static int currentLevel;
	public static int[] actorVelocity;
	public static int[] currentPos;
	public static int[] actorTimer;
	public static int fadeFrames;
	public static int alertLevel;
	public static int[] actorWait;
	public static int[] actorDirX;
	public static int[] actorMode;
	public static int[] actorRole;
	public static int[] actorLastTick;
	public static boolean blinkOn;
	public static int respawnTimer;
	public static short[] starTimes;
	public static short[] defaultScores;

	/**
	 * Collects each active pickup with a sample point strictly inside the box (x, y, z)–(x2, y2,
	 * z2). Clearing effectActive means a pickup is counted at most once.
	 */
	public static final void collectPickups(int i, int x, int y, int z, int x2, int y2, int z2) {
		for (int j = 0; j < effectCount; j++) {
			if (!effectActive[j]) {
				continue;
			}
			// Coarse filter in whole 30-unit cells. A squared distance of 6 or more, such as 2
			// cells in x and 1 in y and z (4+1+1), skips the precise test.
			final int dx = (effectX2[j] - unitX[i]) / 30;
			final int dy = (effectY2[j] - unitY[i]) / 30;
			final int dz = (effectZ[j] - actorPosZ[i]) / 30;
			int dist;
			if ((dist = dx * dx + dy * dy + dz * dz) >= 6) {
				continue;
			}
			boolean collected = false;
			// A size-30 actor tests two points, 7 and 22 units into the pickup's cell. Any other
			// size tests one point at its centre, 1 unit above its base.
			int cx1 = effectX2[j] + 7, cy1 = effectY2[j] + 7, cz1 = effectZ[j] + 7;
			int cx2 = effectX2[j] + 22, cy2 = effectY2[j] + 22, cz2 = effectZ[j] + 22;
			if (actorSize[i] != 30) {
				cy1 = cy2 = effectY2[j] + 15;
				cx1 = cx2 = effectX2[j] + 15;
				cz1 = cz2 = effectZ[j] + 1;
			}
			if (cx1 > x && cx1 < x2 && cy1 > y && cy1 < y2 && cz1 > z && cz1 < z2 || cx2 > x && cx2 < x2 && cy2 > y && cy2 < y2 && cz2 > z && cz2 < z2) {
				collected = true;
			}
			if (!collected) {
				continue;
			}
			actorTimer[i] = 0;
			fadeFrames = 0;
			alertLevel = 100;
			effectActive[j] = false;
			coins++;
			selectFirst();
		}
	}

	/**
	 * Only the player, index 0, collects pickups. The box spans its 8 corners, stored as x, y, z
	 * triples in corners[idx][0].
	 */
	public static final void computeUnitBounds(int idx) {
		if (idx != 0) {
			return;
		}
		int minX = 0, minY = 0, minZ = 0, maxX = 0, maxY = 0, maxZ = 0;
		for (int j = 0; j < 8; j++) {
			if (j == 0) {
				maxX = corners[idx][0][j * 3];     minX = corners[idx][0][j * 3];
				maxY = corners[idx][0][j * 3 + 1]; minY = corners[idx][0][j * 3 + 1];
				maxZ = corners[idx][0][j * 3 + 2]; minZ = corners[idx][0][j * 3 + 2];
			} else {
				// The first corner seeds both min and max, so a value below the minimum cannot
				// also be a new maximum.
				if (corners[idx][0][j * 3] < minX)       { minX = corners[idx][0][j * 3]; }
				else if (corners[idx][0][j * 3] > maxX)  { maxX = corners[idx][0][j * 3]; }

				if (corners[idx][0][j * 3 + 1] < minY)       { minY = corners[idx][0][j * 3 + 1]; }
				else if (corners[idx][0][j * 3 + 1] > maxY)  { maxY = corners[idx][0][j * 3 + 1]; }

				if (corners[idx][0][j * 3 + 2] < minZ)       { minZ = corners[idx][0][j * 3 + 2]; }
				else if (corners[idx][0][j * 3 + 2] > maxZ)  { maxZ = corners[idx][0][j * 3 + 2]; }
			}
		}
		collectPickups(idx, minX, minY, minZ, maxX, maxY, maxZ);
	}

	public static final void handleTileEffect(int i) {
		if (i == 0) {
			lastMoveDir = -1;
		}
		checkCheckpoints(i);
		acquireSlot(i);
		if (actorLayer[i] > 0 && actorLayer[i] <= layerCount && unitCellX[i] >= 0 && unitCellX[i] < mapWidth && unitCellY[i] >= 0 && unitCellY[i] < mapHeight) {
			// cell type under the actor, 0 outside the map
			switch (actorLayer[i] > 0 && actorLayer[i] <= layerCount && unitCellX[i] + unitCellY[i] * mapWidth >= 0 && unitCellX[i] + unitCellY[i] * mapWidth < mapWidth * mapHeight
					? cellGrid[actorLayer[i]][unitCellX[i] + unitCellY[i] * mapWidth] : (byte) 0) {
				case 0:
				case 1:
					return;

				case 14:
					selectNpcAt(i);
					return;

				case 8:
					markSlotCollected(i);
					return;

				// Cell 11 ends the level. blinkOn makes updateUnit call updateLevelResult, and
				// respawnTimer restarts the delay that method counts.
				case 11:
					blinkOn = true;
					respawnTimer = 0;
					setSlotMode(i, 0);
					setSlot(i, 0);
					currentPos[i] = 0;
					actorVelocity[i] = 0;
					actorDirX[i] = 0;
					break;

				default:
					break;
			}
		}
	}

	public static final void checkLanding(int i) {
		if (entityFixed[i]) {
			return;
		}
		if (actorDelay[i] != 0) {
			return;
		}
		int layer;
		// This is the layer holding the actor's top, rounded up: z 0 with size 30 gives 1, and z
		// 15 gives 2. The actor stays free when off the map, when that layer is out of range, or
		// when canPass lets it through.
		if (unitCellX[i] < 0 || unitCellX[i] >= mapWidth || unitCellY[i] < 0 || unitCellY[i] >= mapHeight || (layer = (actorPosZ[i] + actorSize[i] + 30 - 1) / 30) <= 0 || layer > layerCount || canPass(layer, unitX[i], unitY[i], actorSize[i] - 1)) {
			return;
		}
		entityFixed[i] = true;
		setSlotMode(i, 3);
		actorVelZ[i] = 0;
		actorDirX[i] = 0;
		actorOffsetX[i] = 0;
		actorOffsetY[i] = 0;
		if (i == 0 && comboActive) {
			endCombo();
		}
		actorLastTick[i] = actorPosZ[i];
		if (actorRole[i] == 2) {
			actorWait[i] = 0;
		}
	}

	/**
	 * True when a 30×30 box with boxTime - 30 equal to the actor's z overlaps its footprint. Edges
	 * that only touch do not count.
	 */
	public static final boolean collidesWithObstacle(int i) {
		for (int j = 0; j < boxTotal; j++) {
			if (boxTime[j] - 30 != actorPosZ[i] || unitX[i] >= npcX[j] + 30 || unitX[i] + actorSize[i] <= npcX[j] || unitY[i] >= npcY[j] + 30 || unitY[i] + actorSize[i] <= npcY[j]) {
				continue;
			}
			return true;
		}

		return false;
	}

	public static final void snapToGrid(int i) {
		final int dx = unitX[i] % actorSize[i];
		final int dy = unitY[i] % actorSize[i];
		final int dz = actorPosZ[i] % actorSize[i];
		if (dx == 0 && dy == 0 && dz == 0) {
			actorBlocked[i] = false;
			return;
		}
		int x1 = unitX[i], y1 = unitY[i];
		if (dx != 0) {
			// Moves halfway toward the nearer multiple of actorSize, rounding so each call makes
			// progress. With size 30, x=46 steps to 53, 57, 59, 60, and x=35 steps to 32, then 30.
			// actorBlocked stays set until x, y and z all line up.
			if (dx > actorSize[i] / 2) { unitX[i] = (unitX[i] + unitX[i] + (actorSize[i] - unitX[i] % actorSize[i]) + 1) / 2; }
			else                      { unitX[i] = (unitX[i] + unitX[i] - unitX[i] % actorSize[i] - 1) / 2; }
		}
		if (dy != 0) {
			if (dy > actorSize[i] / 2) { unitY[i] = (unitY[i] + unitY[i] + (actorSize[i] - unitY[i] % actorSize[i]) + 1) / 2; }
			else                      { unitY[i] = (unitY[i] + unitY[i] - unitY[i] % actorSize[i] - 1) / 2; }
		}
		// If a half-step lands inside a box, both axes are undone, so the actor stays blocked
		// where it was.
		if ((dx != 0 || dy != 0) && collidesWithObstacle(i)) {
			unitX[i] = x1;
			unitY[i] = y1;
		}
		unitCellX[i] = unitX[i] / 30;
		unitCellY[i] = unitY[i] / 30;
		actorLayer[i] = actorPosZ[i] / 30;
		if (unitX[i] % actorSize[i] == 0 && unitY[i] % actorSize[i] == 0) {
			handleTileEffect(i);
		}
	}

	public static final void updateLevelResult() {
		// Runs once respawnTimer passes 50, on the 52nd call after the reset.
		if (respawnTimer++ > 50) {
			bestTotalTime = currentTime - animPhase;
			// starTimes holds five time limits per level, with levels counted from 1. Five and
			// four stars also need every coin (defaultScores).
			if (coins == defaultScores[currentLevel - 1] && bestTotalTime <= starTimes[(currentLevel - 1) * 5]) {
				animPhase2 = 5;
			} else if (coins == defaultScores[currentLevel - 1] && bestTotalTime <= starTimes[(currentLevel - 1) * 5 + 1]) {
				animPhase2 = 4;
			} else if ( bestTotalTime <= starTimes[(currentLevel - 1) * 5 + 2]) {
				animPhase2 = 3;
			} else if (bestTotalTime <= starTimes[(currentLevel - 1) * 5 + 3]) {
				animPhase2 = 2;
			} else if ( bestTotalTime <= starTimes[(currentLevel - 1) * 5 + 4]) {
				animPhase2 = 1;
			}
			else
			{
				animPhase2 = 0;

			}
			boolean changed = false;
			soundOn = false;
			// More coins always replace the record, together with its time and stars.
			if (coins > itemCounts[currentLevel - 1]) {
				itemCounts[currentLevel - 1] = coins;
				bestTimes[currentLevel - 1] = bestTotalTime;
				bestStars[currentLevel - 1] = animPhase2;
				soundOn = true;
				changed = true;
			}

			if (coins == itemCounts[currentLevel - 1])
			{
				// At equal coins, a record is replaced on first completion (bestTimes 0) or by a
				// faster time with no fewer stars. Right after the block above, this can only
				// rewrite the same values.
				if (bestTimes[currentLevel - 1]==0  || bestTotalTime < bestTimes[currentLevel - 1] && animPhase2 >= bestStars[currentLevel - 1])
				{
					itemCounts[currentLevel - 1] = coins;
					bestTimes[currentLevel - 1] = bestTotalTime;
					bestStars[currentLevel - 1] = animPhase2;
					soundOn = true;
					changed = true;
				}
			}
			// Demo play never unlocks levels.
			if (unlockedCount < currentLevel && !demoMode) {
				unlockedCount = currentLevel;
				changed = true;
			}
			// Saves only when a record or unlock changed.
			if (changed) {
				CGame.saveData();
			}
			changeScene(9);
		}
	}

	public static final void addSprite(int i) {
		effectX[spriteCount] = (short) i;
		activeTiles[spriteCount] = spriteCount;
		effectScale[spriteCount] = (short) (i == 0 ? 0 : 14);
		int x2 = 0, y2 = 0, dz = 0;
		x2 = actorOffsetX[i];
		y2 = actorOffsetY[i];

		if (actorMode[i] == 2) {
			dz = 1;
		}
		spriteX[spriteCount] = (short) (unitX[i] + x2 / 2);
		spriteY[spriteCount] = (short) (unitY[i] + y2 / 2);
		effectSpeedZ[spriteCount] = (short) (actorPosZ[i] + dz);
		spriteW[spriteCount] = (short) actorSize[i];
		spriteH[spriteCount] = (short) actorSize[i];
		effectKind[spriteCount] = (short) ((actorMode[i] == 1 || actorMode[i] == 2) ? (actorSize[i] + 1) : actorSize[i]);
		int sx1 = unitX[i], sy1 = unitY[i];
		int k4 = 25, k5;

		// actorSpeed is a 4.12 fixed-point scale. At 4096, k4 = 0 and k5 = -29; at 12288, k4 = 17
		// and k5 = -9.
		k4 -= 100 * 1024 / actorSpeed[i];
		k5 = -15 * 8192 / actorSpeed[i] + 1;
		if (actorMode[i] == 6) {
			// Mode 6 slides the draw anchor toward +10, the shift applied to the position when
			// updateUnitScale reaches 12288. At 8192 the slide is +5.
			sx1 = unitX[i] + 10 * (actorSpeed[i] - 4096) / (8192);
			sy1 = unitY[i] + 10 * (actorSpeed[i] - 4096) / (8192);
		} else if (actorMode[i] == 7) {
			final int dx = unitX[i] % 30;
			final int dy = unitY[i] % 30;
			// Mode 7 pulls the anchor back toward the cell corner. There is no pull at 12288 and
			// the full in-cell offset at 4096, matching the snap done when mode 7 ends.
			sx1 = unitX[i] - dx * (12288 - actorSpeed[i]) / (8192);
			sy1 = unitY[i] - dy * (12288 - actorSpeed[i]) / (8192);
		}
		// Isometric projection: each 30 world units along an axis move the point 25 pixels across
		// and 15 down, and z lifts it.
		drawScreenX[spriteCount] = (short) (entitySpriteA[i] / actorKind2[i] + 25 * (sx1 - sy1) / 30 + (cameraOffsetX2) + k4);
		drawScreenY[spriteCount] = (short) (entitySpriteB[i] / actorKind2[i] + 15 * (sx1 + sy1) / 30 + (cameraOffsetY2) + cameraOffsetZ - 30 * actorPosZ[i] / 30 + k5);
		// Frame offsets are scaled by 4096 / actorSpeed, so at 12288 they are a third as large.
		drawSpriteId[spriteCount] = (short) ((cameraOffsetX[0][animFrames2[0][actorKind[i]][actorDelay[i]]] << 12) / actorSpeed[i]);
		drawSpriteOffset[spriteCount] = (short) ((cameraOffsetY[0][animFrames2[0][actorKind[i]][actorDelay[i]]] << 12) / actorSpeed[i]);
		if (i == 1) {
			drawSpriteId[spriteCount] += 8;
		}
		spriteCount++;
	}

	public static final void updateUnitScale(int i) {
		// Scale cells are read only when the actor stands exactly on a layer inside the map. Cell
		// 5 starts mode 6 and cell 6 starts mode 7; each is skipped if the actor is already at
		// that end's scale.
		if (actorPosZ[i] % 30 == 0 && unitCellX[i] >= 0 && unitCellY[i] >= 0 && actorLayer[i] >= 1 && unitCellX[i] < mapWidth && unitCellY[i] < mapHeight && actorLayer[i] <= layerCount) {
			if (actorSpeed[i] != 12288 && (actorLayer[i] > 0 && actorLayer[i] <= layerCount && unitCellX[i] + unitCellY[i] * mapWidth >= 0
					&& unitCellX[i] + unitCellY[i] * mapWidth < mapWidth * mapHeight ? cellGrid[actorLayer[i]][unitCellX[i] + unitCellY[i] * mapWidth] : (byte) 0) == 5) {
				setSlotMode(i, 6);
			} else if (actorSpeed[i] != 4096 && (actorLayer[i] > 0 && actorLayer[i] <= layerCount && unitCellX[i] + unitCellY[i] * mapWidth >= 0
					&& unitCellX[i] + unitCellY[i] * mapWidth < mapWidth * mapHeight ? cellGrid[actorLayer[i]][unitCellX[i] + unitCellY[i] * mapWidth] : (byte) 0) == 6) {
				setSlotMode(i, 7);
				actorOffsetY[i] = actorOffsetX[i] = 0;
				actorVelZ[i] = 0;
			}
		}
		if (actorMode[i] == 6) {
			// At 819 per frame the change takes 11 frames: 4096 + 10 × 819 = 12286 is not yet past
			// the limit. The overshoot is clamped.
			actorSpeed[i] += 819;
			if (actorSpeed[i] > 12288) {
				unitX[i] += 10;
				unitY[i] += 10;
				actorSpeed[i] = 12288;
				actorKind2[i] = actorSpeed[i] >> 12;
				// actorKind2 is the whole part of the scale, so actorSize is 30 at 4096 and 10 at
				// 12288. The +10 shift centres the 10-unit actor in its 30-unit cell.
				actorSize[i] = 30 / actorKind2[i];
				setSlotMode(i, 0);
			}
		} else if (actorMode[i] == 7) {
			actorSpeed[i] -= 819;
			if (actorSpeed[i] < 4096) {
				// Back at size 30, the actor must start on a cell boundary.
				unitX[i] -= unitX[i] % 30;
				unitY[i] -= unitY[i] % 30;
				actorSpeed[i] = 4096;
				actorKind2[i] = actorSpeed[i] >> 12;
				actorSize[i] = 30 / actorKind2[i];
				setSlotMode(i, 0);
			}
		}
	}

	/**
	 * Every path ends with exactly one addSprite for the actor.
	 */
	public static final void updateUnit(int i) {
		checkLanding(i);
		// While cooldownTimer runs, other actors are frozen but still drawn.
		if (i != 0 && cooldownTimer != 0) {
			addSprite(i);
			return;
		}
		// Once the player has finished, only the result countdown runs.
		if (i == 0 && blinkOn) {
			updateLevelResult();
			addSprite(i);
			return;
		}
		if (i == 0 && comboActive && comboPoints < 999) {
			comboPoints++;
		}
		if (actorBlocked[i]) {
			snapToGrid(i);
		}
		updateUnitScale(i);
		moveAlongX(i);
		moveAlongY(i);
		updateByType(i);
		applyVelocity(i);
		settleActor(i);
		updateCollision(i);
		// Scaled actors, actors on a box, and box-blocked actors in mode 2, or in mode 1 with role
		// 2, skip the tile-driven steps.
		if (actorSpeed[i] != 4096 || actorBoxIndex[i] != -1 || actorBlockedByBox[i] && (actorMode[i] == 2 || actorMode[i] == 1 && actorRole[i] == 2)) {
			addSprite(i);
			return;
		}
		addMovingSprites(i);
		// In mode 1, updateActor runs only if the current cell or the cell at position plus offset
		// is non-empty.
		if (actorMode[i] != 1 || (actorLayer[i] > 0 && actorLayer[i] <= layerCount && unitCellX[i] + unitCellY[i] * mapWidth >= 0
				&& unitCellX[i] + unitCellY[i] * mapWidth < mapWidth * mapHeight ? cellGrid[actorLayer[i]][unitCellX[i] + unitCellY[i] * mapWidth] : (byte) 0) != 0
				|| (actorLayer[i] > 0 && actorLayer[i] <= layerCount && (unitX[i] + actorOffsetX[i]) / 30 + (unitY[i] + actorOffsetY[i]) / 30 * mapWidth >= 0
				&& (unitX[i] + actorOffsetX[i]) / 30 + (unitY[i] + actorOffsetY[i]) / 30 * mapWidth < mapWidth * mapHeight
				? cellGrid[actorLayer[i]][(unitX[i] + actorOffsetX[i]) / 30 + (unitY[i] + actorOffsetY[i]) / 30 * mapWidth] : (byte) 0) != 0) {
			updateActor(i);
		}
		addSprite(i);
	}

	public static final void collidePlayerWithObstacles(int i) {
		boolean collided = false;
		boolean collidedY = false;
		int prevX = 0, prevY = 0;
		for (int j = 0; j < boxTotal; j++) {
			int dx, dy, dz, dist;
			if ((dist = (dx = (npcX[j] - unitX[i]) / 30) * dx + (dy = (npcY[j] - unitY[i]) / 30) * dy + (dz = (boxTime[j] - actorPosZ[i]) / 30) * dz) >= 6) {
				continue;
			}
			// Snapshot of the cell and layer, so the tile effect fires only if a push moves the
			// actor.
			final int cellX = unitCellX[i];
			final int cellY = unitCellY[i];
			final int layer = actorLayer[i];
			// Boxes with enemyStates 0 are tested over 15 units of height instead of 30.
			final int step = enemyStates[j] == 0 ? 15 : 30;
			boolean hitX = false, hitY = false, hitZ = false;
			// The first corner that hits resolves this box, with x checked before y and y before
			// z.
			for (int cornerIdx = 0; cornerIdx < 8; cornerIdx++) {
				hitZ = hitY = hitX = false;
				final int cx = corners[i][0][cornerIdx * 3];
				final int cy = corners[i][0][cornerIdx * 3 + 1];
				final int cz = corners[i][0][cornerIdx * 3 + 2];
				if (boxWidth[j] != 0 && cy >= npcY[j] - boxHeight[j] && cy < npcY[j] - boxHeight[j] + 30 && cz >= boxTime[j] - boxLifetime[j] - step && cz < boxTime[j] - boxLifetime[j]) {
					if (boxWidth[j] > 0) {
						if (cx >= npcX[j] - boxWidth[j] + 15 && cx <= npcX[j] + 30) {
							hitX = true;
						}
					} else if (boxWidth[j] < 0 && cx <= npcX[j] - boxWidth[j] + 15 && cx >= npcX[j]) {
						hitX = true;
					}
				}
				if (boxHeight[j] != 0 && cx >= npcX[j] - boxWidth[j] && cx < npcX[j] - boxWidth[j] + 30 && cz >= boxTime[j] - boxLifetime[j] - step && cz < boxTime[j] - boxLifetime[j]) {
					if (boxHeight[j] > 0) {
						if (cy >= npcY[j] - boxHeight[j] + 15 && cy <= npcY[j] + 30) {
							hitY = true;
						}
					} else if (boxHeight[j] < 0 && cy <= npcY[j] - boxHeight[j] + 15 && cy >= npcY[j]) {
						hitY = true;
					}
				}
				if (boxLifetime[j] != 0 && cx >= npcX[j] - boxWidth[j] && cx < npcX[j] - boxWidth[j] + 30 && cy >= npcY[j] - boxHeight[j] && cy < npcY[j] - boxHeight[j] + 30) {
					if (boxLifetime[j] > 0 && cz > boxTime[j] - boxLifetime[j] - step && cz < boxTime[j]) {
						hitZ = true;
					}
					if (boxLifetime[j] < 0 && cz > boxTime[j] - step && cz < boxTime[j] - boxLifetime[j]) {
						hitZ = true;
					}
				}
				if (hitX) {
					if (boxWidth[j] > 0) {
						// Across boxes, a push applies only if it reaches further than the
						// previous one on that axis.
						if (!collided || prevX < npcX[j] + 30) {
							unitX[i] = npcX[j] + 30;
							prevX = npcX[j] + 30;
						}
					} else if (!collided || prevX > npcX[j] - actorSize[i]) {
						unitX[i] = npcX[j] - actorSize[i];
						prevX = npcX[j] - actorSize[i];
					}
					unitCellX[i] = unitX[i] / 30;
					actorBlocked[i] = false;
					// Motion is cancelled only if the actor was moving along x.
					if (actorOffsetX[i] != 0) {
						actorOffsetX[i] = 0;
						setSlotMode(i, 0);
						setSlot(i, 0);
						actorVelocity[i] = 0;
						actorDirX[i] = 0;
					}
					collided = true;
					break;
				}
				if (hitY) {
					if (boxHeight[j] > 0) {
						if (!collidedY || prevY < npcY[j] + 30) {
							unitY[i] = npcY[j] + 30;
							prevY = npcY[j] + 30;
						}
					} else if (!collidedY || prevY > npcY[j] - actorSize[i]) {
						unitY[i] = npcY[j] - actorSize[i];
						prevY = npcY[j] - actorSize[i];
					}
					unitCellY[i] = unitY[i] / 30;
					actorBlocked[i] = false;
					if (actorOffsetY[i] != 0) {
						actorOffsetY[i] = 0;
						setSlotMode(i, 0);
						setSlot(i, 0);
						actorVelocity[i] = 0;
						actorDirX[i] = 0;
					}
					collidedY = true;
					break;
				}
				if (!hitZ) {
					continue;
				}
				boolean lockZ = false;
				// A box with positive boxLifetime lifts the actor onto its top when the actor is
				// squarely on it or off the grid. Otherwise the hit stops all motion.
				if (boxLifetime[j] > 0 && (npcX[j] == unitX[i] && npcY[j] == unitY[i] || unitX[i] % actorSize[i] != 0 || unitY[i] % actorSize[i] != 0)) {
					actorPosZ[i] = boxTime[j];
					actorLayer[i] = actorPosZ[i] / 30;
					lockZ = true;
				}
				actorBlocked[i] = false;
				if (!lockZ) {
					if (i == 0 && comboActive) {
						endCombo();
					}
					actorOffsetX[i] = actorOffsetY[i] = 0;
					actorVelZ[i] = 0;
					setSlotMode(i, 0);
					setSlot(i, 0);
					actorVelocity[i] = 0;
					actorDirX[i] = 0;
				}
				break;
			}

			if (hitY || hitX || hitZ) {
				// After a push, corners are rebuilt in slot 1 and the last four are checked
				// against the map. A solid cell there stops all motion.
				setBoxCorners(i, 1);
				for (int cornerIdx = 4; cornerIdx < 8; cornerIdx++) {
					int tx = corners[i][1][cornerIdx * 3] / 30;
					int ty = corners[i][1][cornerIdx * 3 + 1] / 30;
					int tz;
					if (((tz = (corners[i][1][cornerIdx * 3 + 2] + actorSize[i] - 1) / 30) > 0 && tz <= layerCount && tx + ty * mapWidth >= 0
							&& tx + ty * mapWidth < mapWidth * mapHeight ? cellGrid[tz][tx + ty * mapWidth] : (byte) 0) != 0) {
						if (i == 0 && comboActive) {
							endCombo();
						}
						actorOffsetY[i] = actorOffsetX[i] = 0;
						actorVelZ[i] = 0;
						setSlotMode(i, 0);
						setSlot(i, 0);
						actorVelocity[i] = 0;
						actorDirX[i] = 0;
						break;
					}
				}
			}
			if (cellX != unitCellX[i] || cellY != unitCellY[i] || layer != actorLayer[i]) {
				handleTileEffect(i);
			}
		}
	}

}
