import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
	public static int unitWidth = 10 * 28;
	public static int screenWidth = 640;
	public static boolean paused2;
	public static boolean gameOver;
	public static int iCount = 0;
	public static byte musicOn2 = 0;
	public static byte difficulty = 1;
	public static byte difficulty2 = 1;
	public static int bestScore = 0;
	public static int cameraY = 0;
	public static int jumpDelay;
	public static byte comboKind;
	public static int comboPoints;
	public static int comboTimer;
	public static short[][] animFrames;
	public static short[] currentAnim;
	public static int[] unitCellX;
	public static int[] unitCellY;
	public static int[] actorLayer;
	public static int[] unitX;
	public static int[] unitY;
	public static int[] actorPosZ;
	public static int[] actorOffsetX;
	public static int[] actorOffsetY;
	public static int[] actorVelZ;
	public static int[] actorKind2;
	public static short[] actorLinkedIndex;
	public static byte[] stageData;
	public static short[] stageTiles;
	public static short[] stageEvents;
	public static int enemySlots;
	public static int[] enemyPixelX;
	public static int[] enemyPixelY;
	public static int[] enemyPixelZ;
	public static byte[] cellLayers;
	public static byte[] cellLights;
	public static byte[] cellFlags;
	public static short[] enemyNextLink;
	public static byte[] objectTimer;
	public static byte[] objectTimer2;
	public static boolean[] enemyFlying;
	public static short[] enemyFrameCount;
	public static short[][] enemyFrameIds;
	public static byte[] enemyTypes;
	public static byte[] doorState;
	public static byte[] flagA;
	public static short[] itemMeta;
	public static byte[] cellCount;
	public static byte[] cellLimit;
	public static byte[] cellValue;
	public static int bombCount;
	public static int[] bombTimer;
	public static int[] bombX;
	public static int[] bombY;
	public static int[] bombZ;
	public static int[] bombSpeed;
	public static int[] bombActive;
	public static boolean[] bombExploded;
	public static int itemCount;
	public static int[] fxX;
	public static int[] fxY;
	public static int[] fxTimer;
	public static byte[] fxType;
	public static byte[] fxFrame;
	public static byte[] fxFlags;
	public static short[] fxData;
	public static int gateCount;
	public static int[] gateKind;
	public static int[] gateX;
	public static int[] gateY;
	public static int[] gateZ;
	public static int[] gateSlotA;
	public static int[] gateSlotB;
	public static int[] gateSlotC;
	public static int[] gateSlotD;
	public static int effectCount;
	public static int[] effectX2;
	public static int[] effectY2;
	public static int[] effectZ;
	public static int[] effectFrame;
	public static boolean[] effectActive;
	public static short[][] cameraOffsetX;
	public static short[][] cameraOffsetY;
	public static short[] effectX;
	public static short[] effectY;
	public static short[] activeTiles;
	public static short[] effectScale;
	public static short[] effectAlpha;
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
	public static short[] sceneTiles;
	public static short[][] frameCounts2;
	public static short[][][] offsetX;
	public static short[][][] offsetY;
	public static short[][][] animFrames2;
	public static short[][][] frameDelay;
	public static short mapWidth;
	public static short mapHeight;
	public static byte layerCount;
	public static byte[][] cellGrid;
	public static short originX;
	public static short originY;
	public static short cameraOffsetX2;
	public static short cameraOffsetY2;
	public static short cameraOffsetZ;
	public static int heroCellX;
	public static int heroCellY;
	public static int heroLayer;
	public static int sceneTimer;
	public static short sceneFlag;
	public static int sceneStep;
	public static int[] actorStepFrac;
	public static int[] actorBoost;
	public static int[] entityDirY;
	public static int[] entityDistY;
	public static int[] actorMode;
	public static boolean switchOn = false;
	public static boolean paused;

	public static final void updateBombs()
	{
		for (int i = 0; i < bombCount; i++)
		{
			// bombTimer is decreased only while the bomb is active, and it keeps going below zero
			// after firing.
			if (bombActive[i] == 1 && bombTimer[i]-- <= 0 && bombZ[i] > -600)
			{
				// The cell under the bomb is cleared only once, because bombSpeed is 0 just on the
				// first falling step and grows by 3 right after.
				if (bombSpeed[i] == 0 && !bombExploded[i])
				{
					cellGrid[bombZ[i] / 30][(int) (bombX[i] / 30) + (int) (bombY[i] / 30) * mapWidth] = (byte) 0;
				}
				// The fall accelerates: speeds 3, 6, 9 drop z by 3, 9 and 18 in total, and the
				// bomb stops once z is -600 or below.
				bombSpeed[i] += 3;
				bombZ[i] -= bombSpeed[i];
			}
			// A sprite is queued only while fewer than 119 are queued and the bomb lies within
			// unitWidth (280) across and screenWidth (640) of unit 0.
			if (!paused && spriteCount < 119 && bombZ[i] > -600 && Math.abs(bombX[i] - unitX[0]) <= unitWidth && Math.abs(bombY[i] - unitY[0]) <= screenWidth)
			{
				drawSpriteId[spriteCount] = (short) cameraOffsetX[14][0];
				drawSpriteOffset[spriteCount] = (short) cameraOffsetY[14][0];

				// Bombs and effects are projected from exact world units, 25 px across and 15 px
				// down per 30 units, while gate and turret sprites divide by 30 first and snap to
				// whole cells. For x = 45, y = 0 this gives 37 here against 25 when snapped.
				drawScreenX[spriteCount] = (short) (25 * (bombX[i] - bombY[i]) / 30 + cameraOffsetX2);
				drawScreenY[spriteCount] = (short) (15 * (bombX[i] + bombY[i]) / 30 + cameraOffsetY2 + cameraOffsetZ - 30 * bombZ[i] / 30 + 1);

				// Fields set before overlapsView() are kept only when it returns true; otherwise
				// the same slot is overwritten by the next sprite.
				if (overlapsView())
				{
					effectAlpha[spriteCount] = (short) 14;

					effectY[spriteCount] = (short) 0;
					effectX[spriteCount] = (short) i;
					activeTiles[spriteCount] = spriteCount;
					effectScale[spriteCount] = 7;
					spriteX[spriteCount] = (short) bombX[i];
					spriteY[spriteCount] = (short) bombY[i];
					effectSpeedZ[spriteCount] = (short) (bombZ[i] - 2);
					spriteW[spriteCount] = 30;
					spriteH[spriteCount] = 30;
					effectKind[spriteCount] = 1 + 1;
					spriteCount++;
				}
			}
		}
	}

	public static final void spawnUnit(int unit, int dirX, int dirY, int x, int y, int z)
	{
		actorOffsetX[unit] = 0;
		actorOffsetY[unit] = 0;
		actorVelZ[unit] = 0;

		unitX[unit] = x;
		unitY[unit] = y;
		actorPosZ[unit] = z;

		// Cells are world units divided by 30; Java truncates toward zero, so -15 lands in cell 0,
		// not -1.
		unitCellX[unit] = x / 30;
		unitCellY[unit] = y / 30;
		actorLayer[unit] = z / 30;

		actorBoost[unit] = 30 * 2048;

		entityDirY[unit] = dirX;
		entityDistY[unit] = dirY;

		setSlotMode(unit, 5);

		// Every unit except unit 1 vibrates: 15 for kind 3, 25 otherwise.
		if (unit != 1)
		{
			CGame.vibrate2(actorKind2[unit] == 3 ? 15 : 25);
		}
	}

	public static final void updateUnitMovement(int unit)
	{
		// Sides are indexed gate * 4 + dir; side 0 faces -y, 1 faces +x, 2 faces +y and 3 faces
		// -x, matching the neighbour cells checked below.
		for (int gate = 0; gate < gateCount; gate++)
		{
			for (int dir = 0; dir < 4; dir++)
			{
				if ((gateKind[gate] == 1 || gateSlotD[gate * 4 + dir] > 0) && gateSlotC[gate * 4 + dir] >= 0 && gateSlotB[gate * 4 + dir] <= 0)
				{
					// gateSlotD equals 2 on a single step of each cycle, so a unit beside an
					// active side is respawned once per cycle.
					if (gateSlotD[gate * 4 + dir] == 2)
					{
						if (actorPosZ[unit] != gateZ[gate])
						{
							// continue skips only this side, not the gate.
							continue;
						} else if (dir == 0)
						{
							// The unit keeps its cell: spawnUnit gets the unit's own position,
							// which zeroes its offsets and vertical speed and sets the direction
							// pair for this side.
							if (unitX[unit] == gateX[gate] && unitY[unit] + 30 == gateY[gate])
							{
								spawnUnit(unit, 1, 1, gateX[gate], gateY[gate] - 30, gateZ[gate]);
							}
						} else if (dir == 1)
						{
							if (unitX[unit] - 30 == gateX[gate] && unitY[unit] == gateY[gate])
							{
								spawnUnit(unit, 2, 1, gateX[gate] + 30, gateY[gate], gateZ[gate]);
							}
						} else if (dir == 2)
						{
							if (unitX[unit] == gateX[gate] && unitY[unit] - 30 == gateY[gate])
							{
								spawnUnit(unit, 1, -1, gateX[gate], gateY[gate] + 30, gateZ[gate]);
							}
						} else if (dir == 3)
						{
							if (unitX[unit] + 30 == gateX[gate] && unitY[unit] == gateY[gate])
							{
								spawnUnit(unit, 2, -1, gateX[gate] - 30, gateY[gate], gateZ[gate]);
							}
						}
					}
				}
			}
		}
	}

	public static final int advanceFrames(int gate)
	{
		int maxFrame = 0;
		for (int dir = 0; dir < 4; dir++)
		{
			if ((gateKind[gate] == 1 || gateSlotD[gate * 4 + dir] > 0) && gateSlotC[gate * 4 + dir] >= 0 && gateSlotB[gate * 4 + dir] <= 0)
			{
				gateSlotD[gate * 4 + dir]++;
				// At frameCounts2[6][3] a side drops to frame 0 and takes C as its B; with gate
				// kind 1, B counts down each step and the side runs again once B reaches 0 or
				// less, while other kinds stay idle until applyTrigger restarts them.
				if (gateSlotD[gate * 4 + dir] == frameCounts2[6][3])
				{
					gateSlotD[gate * 4 + dir] = 0;
					gateSlotB[gate * 4 + dir] = gateSlotC[gate * 4 + dir];
				}
			}
			// Returns 0 when no side has a frame running; the caller uses the result as the frame
			// index for the gate's shared sprites.
			if (gateSlotD[gate * 4 + dir] > maxFrame)
			{
				maxFrame = gateSlotD[gate * 4 + dir] + 1;
			}
			if (gateKind[gate] == 1)
			{
				gateSlotB[gate * 4 + dir]--;
			}
		}
		return maxFrame;
	}

	public static final void queueProjectileSprite(int animIndex, int gate)
	{
		// Drawn unless a non-zero cell sits two layers above the gate in its own cell; a layer
		// past layerCount or an index off the map counts as empty.
		if (spriteCount < 119 && ((gateZ[gate] / 30 + 1) + 1 > layerCount || (
				(gateZ[gate] / 30 + 1) + 1 > 0 && (gateZ[gate] / 30 + 1) + 1 <= layerCount &&
				gateX[gate] / 30 + (gateY[gate] / 30) * mapWidth >= 0 &&
				gateX[gate] / 30 + (gateY[gate] / 30) * mapWidth < mapWidth * mapHeight ? cellGrid[(gateZ[gate] / 30 + 1) + 1][(int) (gateX[gate] / 30) + (int) (gateY[gate] / 30) * mapWidth]
				: 0) == 0))
		{
			if (animFrames2[6][2][animIndex] != -1)
			{
				drawSpriteId[spriteCount] = (short) cameraOffsetX[6][2];
				drawSpriteOffset[spriteCount] = (short) cameraOffsetX[6][2];
				// For gateX = 90 and gateY = 30 this gives (2 + originX) * 25.
				drawScreenX[spriteCount] = (short) ((short) (((gateX[gate] - gateY[gate]) / 30 + originX) * 25));
				drawScreenY[spriteCount] = (short) ((short) (1 + ((gateX[gate] + gateY[gate]) / 30 + originY) * 15 + layerCount * 30 - (gateZ[gate] / 30) * 30 - 30));
				if (overlapsView())
				{
					effectAlpha[spriteCount] = (short) 6;
					effectX[spriteCount] = (short) gate;
					effectY[spriteCount] = animFrames2[6][2][animIndex];
					activeTiles[spriteCount] = spriteCount;
					effectScale[spriteCount] = 1 + 1;
					spriteX[spriteCount] = (short) gateX[gate];
					spriteY[spriteCount] = (short) gateY[gate];
					effectSpeedZ[spriteCount] = (short) gateZ[gate];
					spriteW[spriteCount] = 30;
					spriteH[spriteCount] = 30;
					effectKind[spriteCount] = 25 + 5;
					spriteCount++;
				}
			}
		}
	}

	public static final void queueUnitSprites(int animIndex, int gate)
	{
		for (int dir = 0; dir < 4; dir++)
		{
			if (spriteCount < 119)
			{
				// an active side with a frame to show; otherwise the idle edge sprites of sides 1 and 2
				if ((gateKind[gate] == 1 || gateSlotD[gate * 4 + dir] > 0) && gateSlotC[gate * 4 + dir] >= 0 && gateSlotB[gate * 4 + dir] <= 0
						&& animFrames2[6][dir + 3][gateSlotD[gate * 4 + dir]] != -1)
				{
					short s1 = 0;
					short s2 = 0;

					if (animFrames2[6][dir + 3][gateSlotD[gate * 4 + dir]] != -1)
					{
						s1 = (short) cameraOffsetX[6][animFrames2[6][dir + 3][gateSlotD[gate * 4 + dir]]];
						s2 = (short) cameraOffsetY[6][animFrames2[6][dir + 3][gateSlotD[gate * 4 + dir]]];
					}

					drawSpriteId[spriteCount] = (short) s1;
					drawSpriteOffset[spriteCount] = (short) s2;

					drawScreenX[spriteCount] = (short) ((short) (((gateX[gate] - gateY[gate]) / 30 + originX) * 25 + offsetX[6][dir + 3][gateSlotD[gate * 4 + dir]]));
					drawScreenY[spriteCount] = (short) ((short) (1 + ((gateX[gate] + gateY[gate]) / 30 + originY) * 15 + layerCount * 30 - (gateZ[gate] / 30) * 30 + offsetY[6][dir + 3][gateSlotD[gate * 4 + dir]] - 30));

					if (overlapsView())
					{
						// The footprint moves one cell toward the side, matching the neighbour
						// cells in updateUnitMovement, and is half a cell square.
						int offX = 0;
						int offY = 0;
						if (dir == 0)
						{
							offY = -30;
						} else if (dir == 1)
						{
							offX = 30;
						} else if (dir == 2)
						{
							offY = 30;
						} else
						{
							offX = -30;
						}

						effectAlpha[spriteCount] = (short) 6;
						effectX[spriteCount] = (short) gate;
						effectY[spriteCount] = animFrames2[6][dir + 3][gateSlotD[gate * 4 + dir]];
						activeTiles[spriteCount] = spriteCount;
						effectScale[spriteCount] = 1 + 1;
						spriteX[spriteCount] = (short) (gateX[gate] + offX);
						spriteY[spriteCount] = (short) (gateY[gate] + offY);
						effectSpeedZ[spriteCount] = (short) gateZ[gate];
						spriteW[spriteCount] = 15;
						spriteH[spriteCount] = 15;
						effectKind[spriteCount] = 15;
						spriteCount++;
					}
				} else if (dir == 1 && (gateZ[gate] / 30 + 1 > layerCount || (
						gateZ[gate] / 30 + 1 > 0 && gateZ[gate] / 30 + 1 <= layerCount &&
						gateX[gate] / 30 + 1 + (gateY[gate] / 30) * mapWidth >= 0 &&
						gateX[gate] / 30 + 1 + (gateY[gate] / 30) * mapWidth < mapWidth * mapHeight ? cellGrid[gateZ[gate] / 30 + 1][(int) (gateX[gate] / 30 + 1) + (int) (gateY[gate] / 30) * mapWidth]
						: 0) == 0))
				{
					// Reached only while side 1 is idle and the layer above in the +x neighbour
					// cell is empty; the footprint is a 1-unit sliver along the cell's +x edge.
					if (animFrames2[6][1][animIndex] != -1)
					{
						drawSpriteId[spriteCount] = (short) cameraOffsetX[6][0];
						drawSpriteOffset[spriteCount] = (short) cameraOffsetY[6][0];
						drawScreenX[spriteCount] = (short) ((short) (((gateX[gate] - gateY[gate]) / 30 + originX) * 25 + 25));
						drawScreenY[spriteCount] = (short) ((short) (1 + ((gateX[gate] + gateY[gate]) / 30 + originY) * 15 + layerCount * 30 - (gateZ[gate] / 30) * 30 - 15));
						if (overlapsView())
						{
							effectAlpha[spriteCount] = (short) 6;
							effectX[spriteCount] = (short) gate;
							effectY[spriteCount] = animFrames2[6][1][animIndex];
							activeTiles[spriteCount] = spriteCount;
							effectScale[spriteCount] = 1 + 1;
							spriteX[spriteCount] = (short) (gateX[gate] + 30 - 1);
							spriteY[spriteCount] = (short) gateY[gate];
							effectSpeedZ[spriteCount] = (short) gateZ[gate];
							spriteW[spriteCount] = 1;
							spriteH[spriteCount] = 30;
							effectKind[spriteCount] = 25 + 5;
							spriteCount++;
						}
					}
				} else if (dir == 2 && (gateZ[gate] / 30 + 1 > layerCount || (
						gateZ[gate] / 30 + 1 > 0 && gateZ[gate] / 30 + 1 <= layerCount &&
						gateX[gate] / 30 + (gateY[gate] / 30 + 1) * mapWidth >= 0 &&
						gateX[gate] / 30 + (gateY[gate] / 30 + 1) * mapWidth < mapWidth * mapHeight ? cellGrid[gateZ[gate] / 30 + 1][gateX[gate] / 30 + (int) (gateY[gate] / 30 + 1) * mapWidth]
						: 0) == 0))
				{
					// The same for side 2 with the +y neighbour; the sliver lies along the +y
					// edge.
					if (animFrames2[6][0][animIndex] != -1)
					{
						drawSpriteId[spriteCount] = (short) cameraOffsetX[6][1];
						drawSpriteOffset[spriteCount] = (short) cameraOffsetY[6][1];
						drawScreenX[spriteCount] = (short) ((short) (((gateX[gate] - gateY[gate]) / 30 + originX) * 25));
						drawScreenY[spriteCount] = (short) ((short) (1 + ((gateX[gate] + gateY[gate]) / 30 + originY) * 15 + layerCount * 30 - (gateZ[gate] / 30) * 30 - 15));
						if (overlapsView())
						{

							effectAlpha[spriteCount] = (short) 6;
							effectX[spriteCount] = (short) gate;
							effectY[spriteCount] = animFrames2[6][0][animIndex];
							activeTiles[spriteCount] = spriteCount;
							effectScale[spriteCount] = 1 + 1;
							spriteX[spriteCount] = (short) gateX[gate];
							spriteY[spriteCount] = (short) (gateY[gate] + 30 - 1);
							effectSpeedZ[spriteCount] = (short) gateZ[gate];
							spriteW[spriteCount] = 30;
							spriteH[spriteCount] = 1;
							effectKind[spriteCount] = 25 + 5;
							spriteCount++;
						}
					}
				}
			}
		}
	}

	public static final void updateUnitSprites()
	{
		for (int i = 0; i < gateCount; i++)
		{
			// Gate frames advance on every call, paused or not and however far away; only queueing
			// is skipped.
			int frames = advanceFrames(i);
			if (!paused && Math.abs(gateX[i] - unitX[0]) <= unitWidth && Math.abs(gateY[i] - unitY[0]) <= screenWidth)
			{
				queueProjectileSprite(frames, i);
				queueUnitSprites(frames, i);
			}
		}
	}

	public static final void queueEffectSprites()
	{
		// Effects stop animating while paused, unlike gates and turrets.
		if (paused)
			return;

		for (int i = 0; i < effectCount; i++)
		{
			if (effectActive[i])
			{
				if (spriteCount < 119 && Math.abs(effectX2[i] - unitX[0]) <= unitWidth && Math.abs(effectY2[i] - unitY[0]) <= screenWidth)
				{
					short s1 = (short) animFrames2[7][0][effectFrame[i]];
					drawSpriteId[spriteCount] = (short) cameraOffsetX[7][s1];
					drawSpriteOffset[spriteCount] = (short) cameraOffsetY[7][s1];
					drawScreenX[spriteCount] = (short) ((short) (-4 + offsetX[7][0][effectFrame[i]] + 25 * (effectX2[i] - effectY2[i]) / 30 + cameraOffsetX2));
					drawScreenY[spriteCount] = (short) ((short) (7 + offsetY[7][0][effectFrame[i]] + 15 * (effectX2[i] + effectY2[i]) / 30 + cameraOffsetY2 + cameraOffsetZ - effectZ[i] * 30 / 30 - 30));
					if (overlapsView())
					{

						effectAlpha[spriteCount] = (short) 7;
						effectX[spriteCount] = (short) i;
						effectY[spriteCount] = s1;
						activeTiles[spriteCount] = spriteCount;
						effectScale[spriteCount] = 8;
						spriteX[spriteCount] = (short) effectX2[i];
						spriteY[spriteCount] = (short) effectY2[i];
						effectSpeedZ[spriteCount] = (short) effectZ[i];
						spriteW[spriteCount] = 20;
						spriteH[spriteCount] = 20;
						effectKind[spriteCount] = 15 + 5;
						spriteCount++;
					}
				}
			}
			// Inactive and culled effects advance too; frameCounts2[7][0] must be above zero or
			// the modulo throws ArithmeticException.
			effectFrame[i] = (effectFrame[i] + 1) % frameCounts2[7][0];
		}
	}

	public static final void queueSpecialSprite()
	{
		// Culled at twice the usual distance; the sprite covers three cells square centred on the
		// hero cell.
		if (
				Math.abs(heroCellX * 30 - unitX[0]) <= 2 * unitWidth &&
						Math.abs(heroCellY * 30 - unitY[0]) <= 2 * screenWidth)
		{
			// sceneFlag alternates between 0 and 60, so the frame moves by sceneStep every second
			// call; overshooting the frame count restarts at 0 instead of wrapping.
			if (sceneFlag >= 60)
			{
				sceneTimer += sceneStep;
				if (sceneTimer >= frameCounts2[8][0])
				{
					sceneTimer = 0;
				}
				sceneFlag = 0;
			} else
			{
				sceneFlag += 60;
			}
			drawSpriteId[spriteCount] = (short) cameraOffsetX[8][sceneTimer];
			drawSpriteOffset[spriteCount] = (short) cameraOffsetY[8][sceneTimer];
			drawScreenX[spriteCount] = (short) ((short) (-50 + (heroCellX - heroCellY + originX) * 25));
			drawScreenY[spriteCount] = (short) ((short) (-44 + (heroCellX + heroCellY + originY) * 15 + (layerCount - heroLayer) * 30 + 15));

			if (overlapsView())
			{
				effectAlpha[spriteCount] = (short) 8;
				effectY[spriteCount] = (short) sceneTimer;
				activeTiles[spriteCount] = spriteCount;
				effectScale[spriteCount] = 12;
				spriteX[spriteCount] = (short) ((heroCellX - 1) * 30);
				spriteY[spriteCount] = (short) ((heroCellY - 1) * 30);
				effectSpeedZ[spriteCount] = (short) (heroLayer * 30);
				spriteW[spriteCount] = 30 * 2 + 30;
				spriteH[spriteCount] = 30 * 2 + 30;
				effectKind[spriteCount] = 1;
				spriteCount++;
			}
		}
	}

	public static final void queueTurretSprites()
	{
		for (int i = 0; i < itemCount; i++)
		{
			if (fxType[i] != 0)
			{
				if (!paused && spriteCount < 119)
				{
					short s1 = (short) animFrames2[12][0][fxFlags[i]];
					drawSpriteId[spriteCount] = (short) cameraOffsetX[12][s1];
					drawSpriteOffset[spriteCount] = (short) cameraOffsetY[12][s1];

					drawScreenX[spriteCount] = (short) ((short) (offsetX[12][0][fxFlags[i]] + ((int) ((fxX[i] - fxY[i]) / 30) + originX) * 25));
					// fxTimer[i] serves as the height: it is snapped to whole layers here and
					// stored as z below.
					drawScreenY[spriteCount] = (short) ((short) (1 + offsetY[12][0][fxFlags[i]] + ((int) ((fxX[i] + fxY[i]) / 30) + originY) * 15 + layerCount * 30 - (fxTimer[i] / 30) * 30));
					if (overlapsView())
					{

						effectAlpha[spriteCount] = 12;
						effectX[spriteCount] = (short) i;
						effectY[spriteCount] = s1;
						activeTiles[spriteCount] = spriteCount;
						effectScale[spriteCount] = 11;
						spriteX[spriteCount] = (short) fxX[i];
						spriteY[spriteCount] = (short) fxY[i];
						effectSpeedZ[spriteCount] = (short) fxTimer[i];
						spriteW[spriteCount] = 30;
						spriteH[spriteCount] = 30;
						effectKind[spriteCount] = 1;
						spriteCount++;
					}
				}

				// step the frame forward or backward once its delay has passed
				if (fxData[i] >= frameDelay[12][0][fxFlags[i]])
				{
					if (fxFrame[i] == 0)
					{
						fxFlags[i] = (byte) ((int) (fxFlags[i] + 1) % frameCounts2[12][0]);
					} else
					{
						// Adding the count before the modulo keeps the result non-negative: with 4
						// frames, frame 0 steps back to 3.
						fxFlags[i] = (byte) ((int) (fxFlags[i] - 1 + frameCounts2[12][0]) % frameCounts2[12][0]);
					}
					fxData[i] = 0;
				}
				// fxData restarts at 0 and gains 60 per call, so frames keep stepping while paused
				// or when the sprite list is full.
				fxData[i] += 60;
			}
		}
	}

	public static final void activateTrigger(int i)
	{
		// stageData picks the trigger kind: 0 a slot, 1 a gate, 2 the shared switch;
		// deactivateTrigger mirrors each case.
		if (stageData[i] == 0)
		{
			short slot = stageTiles[i];

			if (cellCount[slot] < cellLimit[slot] - 1)
			{
				enemyTypes[slot] = 2;
			}

			if (doorState[slot] == -1)
			{
				doorState[slot] = 1;
				cellValue[slot] = -1;
			}
		} else if (stageData[i] == 1)
		{
			if (stageEvents[i] == 1)
			{
				// A stageEvents of 1 gives kind 1 here and 0 on deactivation; any other value
				// gives the reverse.
				gateKind[stageTiles[i]] = 1;
			} else
			{
				gateKind[stageTiles[i]] = 0;
			}
		} else if (stageData[i] == 2)
		{
			switchOn = true;
		}
	}

	public static final void deactivateTrigger(int i)
	{
		if (stageData[i] == 0)
		{
			short slot = stageTiles[i];

			if (cellCount[slot] > 0)
			{
				enemyTypes[slot] = 2;
			}

			if (doorState[slot] == 1)
			{
				doorState[slot] = -1;
				cellValue[slot] = -1;
			}
		} else if (stageData[i] == 1)
		{
			if (stageEvents[i] == 1)
			{
				gateKind[stageTiles[i]] = 0;
			} else
			{
				gateKind[stageTiles[i]] = 1;
			}
		} else if (stageData[i] == 2)
		{
			switchOn = false;
		}
	}

	public static final void applyTrigger(int i, int mode)
	{
		if (stageData[i] == 0)
		{
			short slot = stageTiles[i];

			enemyTypes[slot] = 2;

			if (sceneTiles[10] > 0 && frameCounts2[10][0] > 1)
			{
				flagA[slot] = 1;
			} else
			{
				flagA[slot] = 0;
			}
			itemMeta[slot] = 0;

			if (stageEvents[i] != 0)
			{
				// A cellValue of -1 means unset: the first event stores its value, later ones add
				// to it, wrapping within a byte.
				if (cellValue[stageTiles[i]] == -1)
				{
					cellValue[stageTiles[i]] = (byte) stageEvents[i];
				} else
				{
					cellValue[stageTiles[i]] += stageEvents[i];
				}
			} else
			{
				cellValue[stageTiles[i]] = -1;
			}

			// When doorState was -1 this also resets cellValue to -1, replacing the value written
			// just above.
			if (doorState[slot] == -1)
			{
				doorState[slot] = 1;
				cellValue[slot] = -1;
			}
		} else if (stageData[i] == 1)
		{
			// Mode 1 toggles the gate kind; any other mode copies stageEvents into it. acquireSlot
			// passes the slot's cellFlags as the mode.
			if (mode == 1)
			{
				if (gateKind[stageTiles[i]] == 1)
				{
					gateKind[stageTiles[i]] = 0;
				} else
				{
					gateKind[stageTiles[i]] = 1;
				}
			} else
			{
				gateKind[stageTiles[i]] = stageEvents[i];
			}

			for (int k = stageTiles[i] * 4; k < stageTiles[i] * 4 + 4; k++)
			{
				// Each side with a non-negative C reloads B from A and restarts at frame 1, so it
				// counts as active for any gate kind while B is 0 or less.
				if (gateSlotC[k] >= 0)
				{
					gateSlotB[k] = gateSlotA[k];
					if (gateSlotC[k] >= 0)
					{
						gateSlotD[k] = 1;
					} else
					{
						gateSlotD[k] = 0;
					}
				}
			}
		} else if (stageData[i] == 2)
		{
			switchOn = !switchOn;
		} else if (stageData[i] == 3)
		{
			short slot = stageTiles[i];
			if (enemyFlying[slot])
			{
				if (cellLayers[slot] == 0 || cellLights[slot] < cellLayers[slot])
				{
					enemyFlying[slot] = false;
				}
			}
		}
	}

	public static final void releaseGroup(int unit, int slot)
	{
		// Leaving a slot whose cellFlags is non-zero keeps its group's triggers as they are.
		if (cellFlags[slot] == 0)
		{
			int group;
			if (enemyNextLink[slot] == -1)
			{
				group = slot;
			} else
			{
				group = enemyNextLink[slot];
			}

			for (int j = 0; j < enemyFrameCount[group]; j++)
			{
				deactivateTrigger(enemyFrameIds[group][j]);
			}
		}
	}

	public static final boolean acquireSlot(int unit)
	{
		short previous = actorLinkedIndex[unit];
		actorLinkedIndex[unit] = -1;

		// look for a free slot on the unit's cell; none found releases the previous one
		short s2 = 0;
		while (true)
		{
			if (s2 >= enemySlots)
			{
				actorLinkedIndex[unit] = -1;
				if (previous != -1)
				{
					releaseGroup(unit, previous);
				}
				return false;
			}
			// The mode-2 test does not depend on s2, so in that state no slot matches and the
			// previous slot is released.
			if (!(actorMode[unit] == 2 && (actorStepFrac[unit] >> 12) > 1) &&
					!enemyFlying[s2] &&
					unitCellX[unit] == enemyPixelX[s2] / 30 &&
					unitCellY[unit] == enemyPixelY[s2] / 30 &&
					actorPosZ[unit] == enemyPixelZ[s2] &&
					(unit != 1 || cellFlags[s2] == 0))
			{
				break;
			}
			s2++;
		}

		enemyFlying[s2] = true;
		// cellLights rises with every acquisition; applyTrigger with kind 3 frees the slot only
		// while cellLights is below cellLayers, or when cellLayers is 0.
		cellLights[s2]++;
		actorLinkedIndex[unit] = s2;

		short leader;
		// enemyNextLink of -1 marks a slot that leads its own group; otherwise it holds the
		// leader's index. releaseGroup uses the same rule.
		if (enemyNextLink[s2] == -1)
		{
			leader = s2;
		} else
		{
			leader = enemyNextLink[s2];
		}

		// the group fires once enough of its slots are occupied
		int need = objectTimer2[leader] + 1;
		int ok = 0;
		if (need > 0)
		{
			int count = 0;
			for (int j = 0; j < enemySlots; j++)
			{
				if (j == leader || enemyNextLink[j] == leader)
				{
					if (enemyFlying[j])
					{
						count++;
					} else if (j < s2 && objectTimer[leader] == 1)
					{
						for (int k = 0; k < enemySlots; k++)
						{
							if (k == leader || enemyNextLink[k] == leader)
							{
								enemyFlying[k] = false;
							}
						}
						break;
					}
				}
				if (count == need)
				{
					ok = 1;
					break;
				}
			}
		} else
		{
			ok = 1;
		}

		if (ok != 0)
		{
			for (int j = 0; j < enemyFrameCount[leader]; j++)
			{
				// Re-entering the slot the unit already held does not fire the group again.
				if (previous != actorLinkedIndex[unit])
				{
					applyTrigger(enemyFrameIds[leader][j], cellFlags[s2]);
				}
			}
		}

		if (previous != -1 && s2 != previous)
		{
			releaseGroup(unit, previous);
		}

		if (cellFlags[s2] != 2)
		{
			// Only slots with cellFlags 2 stay occupied after this call; any other slot is freed
			// at once, so the member count above sees other slots as occupied only when they hold
			// flag 2.
			enemyFlying[s2] = false;
		}
		return true;
	}
}
