import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
	public static int maxHeight = 640;
	public static boolean enabled;
	public static String systemLocale;
	public static String selectedLocale;
	public static String[] localeCodes = {"fr-FR", "en-GB", "de-DE", "es-ES", "it-IT"};
	public static int[] localeValues = new int[5];
	public static int languageIndex;
	public static long idleTimeout = 120000L;
	public static boolean active;
	public static Image arrowImage;
	public static Image[][] spriteImages;
	public static byte[][] frameCounts;
	public static byte[][][] colorIndexes;
	public static short[][][] lineCounts;
	public static byte[][][][] lineStartX;
	public static byte[][][][] lineY;
	public static byte[][][][] lineEndX;
	public static short[] tileTypes;
	public static short[][] animFrameCounts;
	public static short[][][] offsetX;
	public static short[][][] offsetY;
	public static short[][][] animFrames2;
	public static byte[][] tileData2;
	public static short mapWidth;
	public static short mapHeight;
	public static short mapStride;
	public static byte tileSize;
	public static int[] animIds;
	public static int animFrame;
	public static int[] enemyPalette;
	public static Image frameImage;
	public static int[] depthKeys;
	public static short numTiles;
	public static short[] activeTiles;
	public static boolean blinkOn;

	public static Graphics screenGraphics;
	public static int[]   gradientColors;
	public static int     screenWidth2;
	public static int     screenHeight;

    /**
     * Lomuto partition. Keys are read through activeTiles, not through ss, so ss must be
     * activeTiles itself. Smaller depth keys end up first and are drawn first, behind the rest.
     */
    public static final int partition(short[] ss, int lo, int hi)
    {
        int i = lo;
        int pivot = depthKeys[activeTiles[lo]];
        for (int j = lo + 1; j <= hi; j++)
        {
                if (depthKeys[activeTiles[j]] < pivot)
                {
                        i++;
                        short s = ss[i];
                        ss[i] = ss[j];
                        ss[j] = s;
                }
        }
        short temp = ss[lo];
        ss[lo] = ss[i];
        ss[i] = temp;
        return i;
    }

    /**
     * Sorts ascending in place. Recursion depth can reach the range length when keys are already
     * in order.
     */
    public static final void quickSort(short[] ss, int lo, int hi)
    {
        if (lo < hi)
        {
                int p = partition(ss, lo, hi);
                quickSort(ss, lo, p - 1);
                quickSort(ss, p + 1, hi);
        }
    }

	public static final void sortDrawOrder()
	{
		// Keys start at -1 before overlaps are counted.
		for (int i = 0; i < numTiles; i++)
	    	depthKeys[i] = -1;
		
		for (int i = 0; i < numTiles; i++)
	    	countOverlaps(i);

		// the last tile is always drawn on top
		if (blinkOn)
			depthKeys[numTiles - 1] = 999999999;

    	quickSort(activeTiles, 0, numTiles - 1);
	}
	
	public static final void drawSprites(Graphics g)
	{
		for (int i = 0; i < numTiles; i++) 
		{
			short index = activeTiles[i];
			
			if (tileTypes[index] == 0) 
			{
		    	// A true result ends the whole pass, so later tiles are not drawn this frame.
		    	if (drawTransitionFrame(g, index)) 
		    		return;
		    	drawTiles(g, index);
			} 
			else if (tileTypes[index] == 4) 
		    	drawEntity(g, index, 2);
			else if (tileTypes[index] == 5)
		    	drawEntity(g, index, 1);
			else if (tileTypes[index] == 6) 
		    	drawEntity(g, index, 0);
			else if (tileTypes[index] == 14) 
			{
				if (drawEntityShadow(g, index)) 
					return;
				drawTiles(g, index);
			}
			else 
		    	drawEntityState(g, index);
		}		
	}

    public static int[] pixelBuffer2;
    public static int   markerSize;
    public static int   bufferWidth;
    public static int   bufferHeight;
    public static int   frameCounter = 0;
    public static int   animOffsets[];
    public static boolean bigDots;
    
	public static final void drawMinimap(Graphics g)
	{
		int i, anim, olx, oly;
		anim = olx = oly = 0;
		
	    // The marker grows by 1 px on frames where counter % 16 is 0 and by 2 px where it is 1,
	    // which makes it pulse.
	    g.setColor(animOffsets[frameCounter % animOffsets.length]);
	
		if ((frameCounter % 16) == 0) 
		{
		    olx = 1;
		    oly = 1;
		} 
		else if ((frameCounter % 16) == 1) 
		{
		    olx = 2;
		    oly = 2;
		}
			
		g.drawRGB(pixelBuffer2, 0, bufferWidth, 2, 2, bufferWidth, bufferHeight, true);
		
		// Centred on the buffer, which is drawn at (2, 2). With width 40 and size 3, a normal
		// frame gives x 19 and width 4; the largest pulse gives x 17 and width 8.
		g.fillRect(2 + (bufferWidth / 2) - ((markerSize + 1) / 2 + olx) - 1, 
				   2 + (bufferHeight / 2) - ((markerSize + 1) / 2 + oly) - 1, 
				   markerSize + olx * 2 + 1, markerSize + oly * 2 + 1);
	
	    // The outline is drawn after the image so it stays on top.
	    g.setColor(gradientColors[frameCounter % gradientColors.length]);
	    
	    g.drawLine(2, 2, 2 + bufferWidth - 1, 2); 
	    g.drawLine(2 + bufferWidth - 1, 2, 2 + bufferWidth - 1, 2 + bufferHeight - 1);
	    g.drawLine(2 + bufferWidth - 1, 2 + bufferHeight - 1, 2, 2 + bufferHeight - 1); 
	    g.drawLine(2, 2 + bufferHeight - 1, 2, 2);
	}

	public static byte collisionBits[];
    
	public static final boolean canMove(int x, int y, int w, int h)
	{
		// Collision is only tested when exitCode is 3 or 6; in every other state anything may
		// move.
		if (CGame.exitCode != 3 && CGame.exitCode != 6)
			return true;
			
		// Cells are 25 x 15 px. Only the first and last cell on each axis are tested, so cells in
		// between are not checked.
		int tox = (x + w) / 25;
		int toy = (y + h) / 15;
		int fromx = x / 25;
		int fromy = y / 15;
		int dox = tox - fromx;
		int doy = toy - fromy;
		int ii, jj;
		ii = jj = 0;
		
		if (dox >= 1) 
			ii = 1;
		if (doy >= 1) 
			jj = 1;
		
		for (int i = 0; i <= ii; i++)
		    for (int j = 0; j <= jj; j++) 
		    {
				byte tile = 0;
				if ((fromx + i * dox) >= 0 && fromx < mapWidth && (fromy + j * doy) >= 0 && fromy < mapHeight && 
					(fromx + i * dox) < mapWidth && (fromy + j * doy) < mapHeight) 
				{
				    // Cells are grouped into tileSize x tileSize blocks. mapWidth and mapHeight
				    // are compared with cell indices, not pixels.
				    int location = ((fromx + i * dox) / tileSize) + ((fromy + j * doy) / tileSize) * mapStride;
				    // one bit per block tells whether the block has collision data
				    if ((collisionBits[location / 8] >> (8 - ((location % 8) + 1)) & 1) != 0) 
				    {
						// A block holds tileSize * tileSize bytes, row by row. A null block counts
						// as tile 0, and tiles 0 to 2 do not block.
						if (tileData2[location] != null)
						    tile = tileData2[location][(fromx + i * dox) % tileSize + ((fromy + j * doy) % tileSize) * tileSize];
						else
						    tile = 0;
						    
						if (tile > 2)
						    return false;
				    }
				}
		    }
		    
		return true;
    }
	
    public static int   activeSprite = -1;
    public static int   enemyX[], enemyY[], enemyKind[], enemyPhase[], enemyStep[];
    public static boolean enemyVisible[];
    public static int   enemyIdle[];
    public static final void spawnEnemy(int x, int y, int i)
    {
		enemyX[i] = x;
		enemyY[i] = y;
	
		int diceRoll = CGame.randomInt(100);
		
		// Of the values 0 to 99, 8 give kind 3, 5 give kind 2, 16 give kind 1 and the remaining 71
		// give kind 0.
		if (diceRoll < 8) 
			enemyKind[i] = 3;
		else if (diceRoll < 13) 
			enemyKind[i] = 2;
		else if (diceRoll < 29) 
			enemyKind[i] = 1;
		else 
			enemyKind[i] = 0;
	
		// Phase starts at 0 to 9. Kind 3 moves it back and forth between 0 and 10 to fade palette
		// 6 into palette 7.
		enemyPhase[i] = CGame.randomInt(10);
		enemyStep[i] = 1;
		enemyIdle[i] = 0;
    }

    public static int   cameraX3, cameraY3;
    public static final void drawParticles(Graphics g) 
    {
    	int i;
    	
		// The enemy arrays must hold at least 100 entries.
		for (i = 0; i < 100; i++) 
		{
		    // parallax: particles scroll at 819/4096 of the camera speed
		    int x2 = enemyX[i] - (cameraX3 * 819 >> 12);
		    int y2 = enemyY[i] - (cameraY3 * 819 >> 12);
	
		    // A dot that leaves one edge is placed again at the opposite edge, in the same scaled
		    // space.
		    if (x2 < 0)
		    	spawnEnemy((cameraX3 * 819 >> 12) + screenWidth2 - 1, CGame.randomInt(screenHeight) + (cameraY3 * 819 >> 12), i);
		    else if (x2 >= screenWidth2)
		    	spawnEnemy((cameraX3 * 819 >> 12), CGame.randomInt(screenHeight) + (cameraY3 * 819 >> 12), i);
		    else if (y2 < 0)
		    	spawnEnemy(CGame.randomInt(screenWidth2) + (cameraX3 * 819 >> 12), (cameraY3 * 819 >> 12) + screenHeight - 1, i);
		    else if (y2 >= screenHeight)
		    	spawnEnemy(CGame.randomInt(screenWidth2) + (cameraX3 * 819 >> 12), (cameraY3 * 819 >> 12), i);
	
		    // Dots show only where the world point under them is passable. Hidden dots count up
		    // enemyIdle.
		    if (canMove(x2 + cameraX3, y2 + cameraY3, 1, 1)) 
		    {
		    	enemyVisible[i] = true;
		    	
				if (enemyKind[i] == 0) 
				{
				    if (frameCounter % 2 == 0)
				    	g.setColor(enemyPalette[0]);
				    else
				    	g.setColor(enemyPalette[1]);
				} 
				else if (enemyKind[i] == 1) 
				{
				    if (frameCounter % 2 == 0)
				    	g.setColor(enemyPalette[2]);
				    else
				    	g.setColor(enemyPalette[3]);
				} 
				else if (enemyKind[i] == 2) 
				{
				    if (frameCounter % 2 == 0)
				    	g.setColor(enemyPalette[4]);
				    else
				    	g.setColor(enemyPalette[5]);
				} 
				else if (enemyKind[i] == 3) 
				{
				    g.setColor(blendColor(enemyPalette[6], enemyPalette[7], (100 * enemyPhase[i]) / 10));
				    enemyPhase[i] += enemyStep[i];
		
				    if (enemyPhase[i] == 10)
				    	enemyStep[i] = -1;
				    else if (enemyPhase[i] == 0)
				    	enemyStep[i] = 1;
				}
		
				if (bigDots)
				    g.fillRect(x2, y2, 2, 2);
				else
				    g.fillRect(x2, y2, 1, 1);
		    } 
		    else 
		    {
		    	enemyVisible[i] = false;
		    	enemyIdle[i]++;
		    }
		}
    }

    public static int   platformX[], platformY[], platformDir[];
    public static boolean platformActive[];
	public static int platformTimer[];
	
    /**
     * Fills slots i to i + 11, so the platform arrays need at least i + 12 entries.
     */
    public static final void initWorm(int x, int y, int i)
    {
		platformX[i] = x;
		platformY[i] = y;
		platformDir[i] = 0;
		platformActive[i] = true;
		platformTimer[i] = 0;
	
		int r = CGame.randomInt(100);
		int j;
		
		// Pieces lie on a slanted grid: column j % m, row j / m, with x = (col - row) * 4 and y =
		// (col + row) * 3. For m = 4 and j = 5 that gives x + 0, y + 6. Pieces past each pattern's
		// cutoff are switched off. The others are switched off one time in three, and slot i
		// itself always stays on.
		for (j = 1; j < 12; j++) 
		{
		    if (r < 15) 
		    {
				platformX[i + j] = platformX[i] + (j % 2 - j / 2) * 4;
				platformY[i + j] = platformY[i] + (j % 2 + j / 2) * 3;
				
				if (j >= 4) 
				{
				    platformActive[i + j] = false;
				    continue;
				}
		    } 
		    else if (r < 28) 
		    {
				platformX[i + j] = platformX[i] + (j % 4 - j / 4) * 4;
				platformY[i + j] = platformY[i] + (j % 4 + j / 4) * 3;
				
				if (j >= 8) 
				{
				    platformActive[i + j] = false;
				    continue;
				}
		    } 
		    else if (r < 40) 
		    {
				platformX[i + j] = platformX[i] - (j % 4 - j / 4) * 4;
				platformY[i + j] = platformY[i] + (j % 4 + j / 4) * 3;
				
				if (j >= 8) 
				{
				    platformActive[i + j] = false;
				    continue;
				}
		    } 
		    else if (r < 60) 
		    {
				platformX[i + j] = platformX[i] + (j % 3 - j / 3) * 4;
				platformY[i + j] = platformY[i] + (j % 3 + j / 3) * 3;
				
				if (j >= 9) 
				{
				    platformActive[i + j] = false;
				    continue;
				}
		    } 
		    else if (r < 65) 
		    {
				platformX[i + j] = platformX[i] + (j % 5 - j / 5) * 4;
				platformY[i + j] = platformY[i] + (j % 5 + j / 5) * 3;
				
				if (j >= 10) 
				{
				    platformActive[i + j] = false;
				    continue;
				}
		    } 
		    else if (r < 70) 
		    {
				platformX[i + j] = platformX[i] + (j % 6 - j / 6) * 4;
				platformY[i + j] = platformY[i] + (j % 6 + j / 6) * 3;
				
				if (j >= 12) 
				{
				    platformActive[i + j] = false;
				    continue;
				}
		    } 
		    else if (r < 75) 
		    {
				platformX[i + j] = platformX[i] - (j % 5 - j / 5) * 4;
				platformY[i + j] = platformY[i] + (j % 5 + j / 5) * 3;
				
				if (j >= 10) 
				{
				    platformActive[i + j] = false;
				    continue;
				}
		    } 
		    else if (r < 80) 
		    {
				platformX[i + j] = platformX[i] - (j % 6 - j / 6) * 4;
				platformY[i + j] = platformY[i] + (j % 6 + j / 6) * 3;
				
				if (j >= 12) 
				{
				    platformActive[i + j] = false;
				    continue;
				}
		    } 
		    else if (r < 100) 
		    {
				platformX[i + j] = platformX[i] + (j % 4 - j / 4) * 4;
				platformY[i + j] = platformY[i] + (j % 4 + j / 4) * 3;
				
				if (j >= 12) 
				{
				    platformActive[i + j] = false;
				    continue;
				}
		    }
	
		    platformDir[i] = 0;
	
		    if (CGame.randomInt(3) == 0)
				platformActive[i+j] = false;
		    else 
		    	platformActive[i + j] = true;
	
		    platformTimer[i] = 0;
		}
    }

    public static final void drawPlatforms(Graphics g)
    {
		for (int i = 0; i < 5; i++) 
		{
		    int active = 0;
		    int offLeft = 0;
		    int offTop = 0;
		    int offRight = 0;
		    int offBottom = 0;
		    
		    for (int j = 0; j < 12; j++) 
		    {
				int k = j + i * 12;
				
				if (platformActive[k]) 
				{
				    active++;
				    // parallax: groups scroll at 1239/4096 of the camera speed
				    int x = platformX[k] - (cameraX3 * 1239 >> 12);
				    int y = platformY[k] - (cameraY3 * 1239 >> 12);
				    
				    // The margins match the 6 x 16 piece, so a piece only counts as off-screen
				    // once it is fully out.
				    if (x < -6)
				    	offLeft++;
				    else if (x >= screenWidth2 + 6)
				    	offRight++;
				    	
				    if (y < -16)
				    	offTop++;
				    else if (y >= screenHeight + 16)
				    	offBottom++;
				    
				    int frame;
				    // Three nested boxes around the 6 x 16 piece. A blocked piece is hidden, and
				    // blocking in the 2 px or 5 px ring picks sprite 19 or 18. Anchor 20 is
				    // Graphics.TOP | LEFT.
				    if (!canMove(x + cameraX3, y + cameraY3 - 0, 6, 16))
				    	frame = -1;
				    else if (!canMove(x + cameraX3 - 2, y + cameraY3 - 2 - 0, 10, 20))
				    	frame = 2;
				    else if (!canMove(x + cameraX3 - 5, y + cameraY3 - 5 - 0, 16, 26))
				    	frame = 1;
				    else
				    	frame = 0;
				    	
				    if (frame != -1)
				    	g.drawImage(spriteImages[17 + frame][0], x, y, 20);
				}
		    }
		    
		    // respawn the whole group once all its pieces left the screen on one side
		    if (offLeft == active)
		    	initWorm((cameraX3 * 1239 >> 12) + screenWidth2 - 1, CGame.randomInt(screenHeight) + (cameraY3 * 1239 >> 12), i * 12);
		    else if (offRight == active)
		    	initWorm((cameraX3 * 1239 >> 12) - 20, CGame.randomInt(screenHeight) + (cameraY3 * 1239 >> 12), i * 12);
		    else if (offTop == active)
		    	initWorm(CGame.randomInt(screenWidth2) + (cameraX3 * 1239 >> 12), (cameraY3 * 1239 >> 12) + screenHeight - 1, i * 12);
		    else if (offBottom == active)
		    	initWorm(CGame.randomInt(screenWidth2) + (cameraX3 * 1239 >> 12), (cameraY3 * 1239 >> 12) - 20, i * 12);
		}
    }

    public static final void drawFrame(Graphics g)
    {
		// 9/320 of the height is kept free at the bottom: 9 px at 320, 18 px at 640.
		drawFrameBorder(g, 9 * screenHeight / 320);
    }

    public static final void drawFrameBorder(Graphics g, int bottom)
    {
		// The clip keeps the strips off the bottom area. It is reset to the full screen at the
		// end.
		g.setClip(0, 0, screenWidth2, screenHeight - bottom);
		
		// Two passes one pixel apart give 2 px thick edges. The frame offsets stagger the
		// animation between the edges, and frame counts must be above 0.
		for (int i = 0; i < 2; i++) 
		{
		    g.drawImage(spriteImages[20][(frameCounter + 4) % animFrameCounts[20][0]], 0, i, 20);
		    g.drawImage(spriteImages[20][(frameCounter + 6) % animFrameCounts[20][0]], 0, screenHeight - 1 - bottom - i, 20);
		    g.drawImage(spriteImages[21][(frameCounter + 8) % animFrameCounts[21][0]], i, 1, 20);
		    g.drawImage(spriteImages[21][(frameCounter + 2) % animFrameCounts[21][0]], screenWidth2 - 1 - i, 1, 20);
		    
		    // Extra copies cover screens wider than 240 or 480 px and taller than 320 px.
		    if (320 < screenHeight) 
		    {
				g.drawImage(spriteImages[21][(frameCounter + 8) % animFrameCounts[21][0]], i, 320 - bottom, 20);
				g.drawImage(spriteImages[21][(frameCounter + 2) % animFrameCounts[21][0]], screenWidth2 - 1 - i, 320 - bottom, 20);
		    }
		    if (240 < screenWidth2) 
		    {
				g.drawImage(spriteImages[20][(frameCounter + 4) % animFrameCounts[20][0]], 240, i, 20);
				g.drawImage(spriteImages[20][(frameCounter + 6) % animFrameCounts[20][0]], 240, screenHeight - 1 - bottom - i, 20);
		    }
		    if (640 - bottom < screenHeight) 
		    {
				g.drawImage(spriteImages[21][(frameCounter + 8) % animFrameCounts[21][0]], i, 640 - 2 * bottom, 20);
				g.drawImage(spriteImages[21][(frameCounter + 2) % animFrameCounts[21][0]], screenWidth2 - 1 - i, 640 - 2 * bottom, 20);
		    }
		    if (480 < screenWidth2) 
		    {
				g.drawImage(spriteImages[20][(frameCounter + 4) % animFrameCounts[20][0]], 480, i, 20);
				g.drawImage(spriteImages[20][(frameCounter + 6) % animFrameCounts[20][0]], 480, screenHeight - 1 - bottom - i, 20);
		    }
		}
		
		g.setClip(0, 0, screenWidth2, screenHeight);
    }

    /**
     * percent runs from 0 to 100, and channels are truncated. 0x000000 to 0xFFFFFF at 50 gives
     * 0x7F7F7F. The top byte is dropped, except at 100 where to is returned unchanged.
     */
    public static final int blendColor(int from, int to, int percent)
    {
		if (percent == 100)
			return to;
			
		int r1 = from >> 16 & 0xff;
		int r2 = to >> 16 & 0xff;
		int g1 = from >> 8 & 0xff;
		int g2 = to >> 8 & 0xff;
		int b1 = from & 0xff;
		
		return r1 + (r2 - r1) * percent / 100 << 16 | g1 + (g2 - g1) * percent / 100 << 8 | b1 + ((to & 0xff) - b1) * percent / 100;
    }

    public static final void drawArrow(Graphics g, int x, int y, int dir)
    {
		// pick the part of the arrow sheet that matches the direction
		if (dir == 4) 
		{
		    g.setClip(x, y, 13, 20);
		    g.drawImage(arrowImage, x - 22, y - 20, 20);
		} 
		else if (dir == 16) 
		{
		    g.setClip(x, y, 20, 13);
		    g.drawImage(arrowImage, x - 0, y - 26, 20);
		} 
		else if (dir == 8) 
		{
		    g.setClip(x, y, 13, 20);
		    g.drawImage(arrowImage, x - 22, y - 0, 20);
		} 
		else if (dir == 32) 
		{
		    g.setClip(x, y, 20, 13);
		    g.drawImage(arrowImage, x - 0, y - 13, 20);
		}
		
		g.setClip(0, 0, screenWidth2, screenHeight);
    }

    /**
     * Each row is 2 px shorter and moves 1 px in, forming a triangle: length 9 with depth 4 gives
     * 9, 7, 5, 3. Rows of zero length or less draw nothing.
     */
    public static final void fillArrowHead(Graphics g, int x, int y, int dir, int length, int depth)
    {
		if (dir == 4) 
		{
		    for (int i = 0; i < depth; i++)
		    	g.fillRect(x - i, y + i, 1, length - 2 * i);
		    return;
		}
		if (dir == 16) 
		{
		    for (int i = 0; i < depth; i++)
		    	g.fillRect(x + i, y - i, length - 2 * i, 1);
		    return;
		}
		if (dir == 8) 
		{
		    for (int i = 0; i < depth; i++)
		    	g.fillRect(x + i, y + i, 1, length - 2 * i);
		    return;
		}
		if (dir == 32) 
		{
		    for (int i = 0; i < depth; i++)
		    	g.fillRect(x + i, y + i, length - 2 * i, 1);
		    return;
		}
    }

    public static int choiceBase;
    public static int choiceSlide, choiceScroll, choiceRoll;
    public static int choiceLow, choiceHigh, choiceStepA, choiceStepB, choiceStepC,
    	   choiceStepD, choicePick, choiceCopy, nextNode;
    public static int choiceCount;
    public static int choiceTable[];
    public static boolean choiceLocked;
    
    public static final void drawEmblem(Graphics screen, int offset)
    {
		int spacing = (screenWidth2 - frameImage.getWidth()) / 2;
		int bob;
		
		// Drop-in phase: the speed grows by 1 each call, so the slide grows 1, 3, 6, 10... It
		// locks once it passes the y value of node 0 of this roll.
		if (!choiceLocked) 
		{
		    choiceScroll++;
		    choiceSlide += choiceScroll;
	
		    // choiceTable holds, for each roll, choiceCount (x, y) pairs, so a roll starts at roll
		    // * count * 2.
		    int base = choiceRoll * choiceCount * 2;
		    int ceil = choiceTable[base + 1];
		    bob = 0;
	
		    if (choiceSlide > ceil) 
		    {
				choiceSlide = ceil;
				choiceLocked = true;
		    }
		}
	
		if (choiceLocked) 
		{
		    int Base = choiceRoll * choiceCount * 2;
	
		    // Step 0 picks the next node on the chain. Nodes 0 and 1 always step up and the last
		    // node always steps down. Otherwise the walk keeps moving away from the previous node
		    // (choiceCopy) unless randomInt(10) returns 0 or 1.
		    if (choiceStepA == 0) 
		    {
				if (choicePick > 1) 
				{
				    if (choicePick < choiceCount - 1) 
				    {
						if (choiceCopy < choicePick && CGame.randomInt(10) > 1)
						    nextNode = choicePick + 1;
						else if (choiceCopy > choicePick && CGame.randomInt(10) > 1)
						    nextNode = choicePick - 1;
						else 
						{
						    int dir = CGame.randomInt(2);
				
						    if (dir == 0)
						    	nextNode = choicePick - 1;
						    else
						    	nextNode = choicePick + 1;
						}
				    }  
				    else
				    	nextNode = choicePick - 1;
				} 
				else 
				    nextNode = choicePick + 1;
		    
				int mx = choiceTable[Base + nextNode * 2] - choiceTable[Base + choicePick * 2];
				int my = choiceTable[Base + nextNode * 2 + 1] - choiceTable[Base + choicePick * 2 + 1];
				
				// Neighbouring nodes must differ in exactly one coordinate. If both differences
				// are zero, the step fields keep their old values.
				if (mx < 0) 
				{
				    choiceStepA = 2; choiceStepB = -1; choiceStepC = 3;
				} 
				else if (mx > 0) 
				{
				    choiceStepA = 2; choiceStepB = 1; choiceStepC = 4;
				} 
				else if (my < 0) 
				{
				    choiceStepA = 1; choiceStepB = -1; choiceStepC = 1;
				} 
				else if (my > 0) 
				{
				    choiceStepA = 1; choiceStepB = 1; choiceStepC = 2;
				}
		    
				choiceStepD = 0;
		    } 
		    else 
		    {
				int nx = choiceTable[Base + nextNode * 2];
				int ny = choiceTable[Base + nextNode * 2 + 1];
				
				if (choiceLow == nx && choiceHigh == ny) 
				{
				    choiceStepA = 0;
				    choiceCopy = choicePick;
				    choicePick = nextNode;
				} 
				else 
				{ 
				    short cd = animFrameCounts[0][choiceStepC];
				    // Advances 5 animation frames per call. One grid unit is taken once the
				    // animation length cd is reached, and then the frame resets, so the frame
				    // drawn is always below cd.
				    choiceStepD = choiceStepD + 5;
				    
				    if (choiceStepD >= cd) 
				    {
						if (choiceStepA == 2 && choiceStepB == -1)
						    choiceLow--;
						else if (choiceStepA == 2 && choiceStepB == 1)
						    choiceLow++;
						else if (choiceStepA == 1 && choiceStepB == -1)
						    choiceHigh--;
						else if (choiceStepA == 1 && choiceStepB == 1)
						    choiceHigh++;
						    
						choiceStepD = 0;
				    }
				}
		    }
		} 
		else 
		{
		    choiceStepC = 0;
		    choiceStepD = 0;
		}
    
		// isometric projection of the current grid position
		int mapx = spacing + choiceBase + (((choiceLow - choiceHigh) * 9557) >> 12);
		int mapy = choiceSlide + offset + (((choiceLow + choiceHigh) * 6280) >> 12);
	
		int i = choiceStepC;
		int j = choiceStepD;
	
		short ae = animFrames2[0][i][j];
		// 38912 / 4096 = 9.5, so every "<< 12 / zoom" below divides by 9.5. An offset of 19
		// becomes 2.
		int zoom = 38912;
	
		int cx = mapx + ((offsetX[0][i][j] << 12) / zoom);
		int cy = mapy + ((offsetY[0][i][j] << 12) / zoom);
	
		int aa;
		
		for (aa = 0; aa < frameCounts[0][ae]; aa++) 
		{
		    animIds[0] = 22;
		    blinkOn = false;
		    activeSprite = 0;
		    animFrame = 0;
		    resetAnimation();
		    // The colour is set on screenGraphics but the lines go to screen, so the colour only
		    // applies when the caller passes screenGraphics. The colour is a 50% mix of the layer
		    // colour with white.
		    screenGraphics.setColor(blendColor(0xffffff, animOffsets[colorIndexes[0][ae][aa]], 50));
	
		    int bb;
		    // Each layer is a list of horizontal runs (startX, endX, y) drawn in that layer's
		    // colour.
		    for (bb = 0; bb < lineCounts[0][ae][aa]; bb++) 
		    {
				int x1 = ((lineStartX[0][ae][aa][bb] << 12) / zoom) + cx;
				int x2 = ((lineEndX[0][ae][aa][bb] << 12) / zoom) + cx;
				int yy = ((lineY[0][ae][aa][bb] << 12) / zoom) + cy;
		
				screen.drawLine(x1, yy, x2, yy);
		    }
		}
    }
}
