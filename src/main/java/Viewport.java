/**
 * Keeps a scrolling view over a tile map and redraws it through a wrapping offscreen buffer, and
 * loads each level's tiles, collision cells, hotspots and objects. Input moves a player point, and
 * the scroll position follows it, or moves toward a target by pending deltas. Once per frame
 * renderScene shifts the buffer to the current scroll, which queues only the newly exposed strips
 * as draw rects. It then paints tiles and overlapping objects into each rect, and paintOffscreen
 * copies the wrapped buffer to the screen in up to four pieces. All state is static and shared, so
 * the fields set by setViewport and loadLevel must be in place before scrolling or rendering.
 */
public class Viewport {

	static byte matrixWidth;
	static byte matrixHeight;
	static int scrollMaxX;
	static int scrollMaxY;
	static int levelWidth;
	static int levelHeight;

	public static int viewportX = 0;
	public static int viewportY;
	public static int viewportWidth;
	public static int viewportHeight;
	public static boolean paused = false;
	public static int scrollX;
	public static int scrollY;
	static int offsetX;
	static int offsetY;
	static byte levelId;
	/**
	 * Per-frame player speed in pixels; with no key held it halves by integer division, 6 to 3 to
	 * 1 to 0.
	 */
	static int velocityX = 0;
	static int velocityY = 0;
	public static int playerX = 0;
	public static int playerY = 0;
	public static int targetScrollX = 0;
	public static int shakeAmount = 0;
	/**
	 * Scroll distance still to travel, spent a few pixels per call by applyScrollDelta; while
	 * nonzero, updateScroll does not make the view follow the player.
	 */
	public static int scrollDeltaX = 0;
	public static int scrollDeltaY = 0;
	public static short moduleCount = 0;
	public static short[] moduleSrcX;
	public static short[] moduleSrcY;
	/**
	 * Tile indexes by row then column; each tile is 24 pixels square, while the collision grid
	 * uses 16-pixel cells.
	 */
	public static byte[][] tileIndexMap;
	public static short mapPixelWidth;
	public static short mapPixelHeight;
	public static int hotspotCount;
	public static short[][] hotspots;
	public static byte[] randomPool;
	public static int poolCount = 0;
	public static int frameGroupCount;
	public static byte[] frameCounts;
	public static short[][] frameOffsetsX;
	public static short[][] frameOffsetsY;
	/**
	 * Level objects fill the first objectCount slots and added objects follow them, up to 25 extra
	 * slots.
	 */
	public static Wall[] sprites;
	public static short objectCount;
	public static short dynamicObjectCount;
	public static javax.microedition.lcdui.Image tileSheet;
	public static boolean modulesLoaded = false;
	static int collisionResourceId;

	static void setLevelViewport(int x, int y, int width, int height, int levelW, int levelH) {
		viewportX = x;
		viewportY = y;
		viewportWidth = width;
		viewportHeight = height;
		// The largest scroll offset that clampScrollDelta allows: a level 480 wide in a 240 view
		// gives 239.
		scrollMaxX = levelW - viewportWidth - 1;
		scrollMaxY = levelH - viewportHeight - 1;
		levelWidth = levelW;
		levelHeight = levelH;
		// Pulls the current scroll back so the view does not extend past the new level edge.
		if (scrollX + viewportWidth > levelW)
			scrollX = levelW - viewportWidth;
		if (scrollY + viewportHeight > levelH)
			scrollY = levelH - viewportHeight;
		fullRedraw = true;
	}

	public static void setViewport(int x, int y, int width, int height) {
		viewportX = x;
		viewportY = y;
		viewportWidth = width;
		viewportHeight = height;
		// Changing the view size makes the buffer contents useless, so the whole view is queued
		// again at the current scroll.
		resetBufferAt(scrollX, scrollY);
		offsetX = 0;
		offsetY = 0;
	}

	static void updateScroll(int i) {
		if ((i & GameState.K_LEFT) != 0)
			velocityX = -6;
		else if ((i & GameState.K_RIGHT) != 0)
			velocityX = 6;
		else
			velocityX /= 2;
		if ((i & GameState.K_UP) != 0)
			velocityY = -6;
		else if ((i & GameState.K_DOWN) != 0)
			velocityY = 6;
		else
			velocityY /= 2;
		// The player point is kept 12 pixels inside the level on each side, so it stays within
		// [12, levelWidth - 12].
		if (velocityX > 0) {
			playerX += velocityX;
			if (playerX > levelWidth - 12)
				playerX = levelWidth - 12;
		} else if (velocityX < 0) {
			playerX += velocityX;
			if (playerX < 12)
				playerX = 12;
		}
		if (velocityY > 0) {
			playerY += velocityY;
			if (playerY > levelHeight - 12)
				playerY = levelHeight - 12;
		} else if (velocityY < 0) {
			playerY += velocityY;
			if (playerY < 12)
				playerY = 12;
		}
		// Keeps at least 12 pixels between the player and each view edge, but only when no
		// scripted delta scroll is in progress.
		if (scrollDeltaX == 0 && scrollDeltaY == 0) {
			if (scrollX > playerX - 12)
				scrollX = playerX - 12;
			if (scrollX < (playerX + 12) - viewportWidth)
				scrollX = (playerX + 12) - viewportWidth;
			if (scrollY > playerY - 12)
				scrollY = playerY - 12;
			if (scrollY < (playerY + 12) - viewportHeight)
				scrollY = (playerY + 12) - viewportHeight;
		}
	}

	public static boolean isSolidAt(int i, int j) {
		int k = i / 16;
		int l = j / 16;
		// Cells outside the collision matrix count as solid. The index comes from truncating
		// division, so pixels -15 to -1 still map to cell 0.
		if (k < 0 || l < 0 || k >= matrixWidth || l >= matrixHeight)
			return true;
		else
			return MapGrid.grid[l][k] > 1;
	}

	public static void applyScrollDelta(int i) {
		if (scrollDeltaX == 0 && scrollDeltaY == 0)
			return;
		// Each axis moves by at most i toward its target. A delta of 20 with i = 8 advances 8, 8,
		// then 4 and ends at 0.
		if (scrollDeltaX > i) {
			scrollX += i;
			scrollDeltaX -= i;
		} else if (scrollDeltaX > 0) {
			scrollX += scrollDeltaX;
			scrollDeltaX -= scrollDeltaX;
		}
		if (scrollDeltaX < -i) {
			scrollX -= i;
			scrollDeltaX += i;
		} else if (scrollDeltaX < 0) {
			scrollX += scrollDeltaX;
			scrollDeltaX -= scrollDeltaX;
		}
		if (scrollDeltaY > i) {
			scrollY += i;
			scrollDeltaY -= i;
		} else if (scrollDeltaY > 0) {
			scrollY += scrollDeltaY;
			scrollDeltaY -= scrollDeltaY;
		}
		if (scrollDeltaY < -i) {
			scrollY -= i;
			scrollDeltaY += i;
		} else if (scrollDeltaY < 0) {
			scrollY += scrollDeltaY;
			scrollDeltaY -= scrollDeltaY;
		}
	}

	public static void clampScrollDelta() {
		// Shortens pending deltas so that scroll plus delta stays within [0, scrollMax] on each
		// axis.
		if (scrollX == 0 && scrollDeltaX < 0)
			scrollDeltaX = 0;
		if (scrollDeltaX < 0 && scrollDeltaX < -scrollX)
			scrollDeltaX = -scrollX;
		if (scrollY == 0 && scrollDeltaY < 0)
			scrollDeltaY = 0;
		if (scrollDeltaY < 0 && scrollDeltaY < -scrollY)
			scrollDeltaY = -scrollY;
		if (scrollX == scrollMaxX && scrollDeltaX > 0)
			scrollDeltaX = 0;
		if (scrollDeltaX > 0 && scrollDeltaX > scrollMaxX - scrollX)
			scrollDeltaX = scrollMaxX - scrollX;
		if (scrollY == scrollMaxY && scrollDeltaY > 0)
			scrollDeltaY = 0;
		if (scrollDeltaY > 0 && scrollDeltaY > scrollMaxY - scrollY)
			scrollDeltaY = scrollMaxY - scrollY;
	}

	public static void centerOnTarget(Building b, int i, int j) {
		// Projects the grid pair (i, j) onto the map: i = 1, j = 2 gives baseX + 90 and baseY +
		// 28.
		playerX = (GameState.baseX + 16 + (i * 10) + (j * 32));
		playerY = (GameState.baseY + 16 + (i * 32) - (j * 10));
		// The delta that would put the player at the view's centre, before clamping at the level
		// edges.
		scrollDeltaX = playerX - (scrollX + viewportWidth / 2);
		scrollDeltaY = playerY - (scrollY + viewportHeight / 2);
		clampScrollDelta();
		fullRedraw = true;
	}

	/**
	 * When set, the next moveBuffer discards the buffer and queues the whole view, and
	 * addClippedRect queues nothing.
	 */
	public static boolean fullRedraw = true;
	/**
	 * Buffer position where the world point (bufferWorldX, bufferWorldY) is stored; the buffer
	 * wraps around at the view's width and height.
	 */
	public static int bufferOffsetX;
	public static int bufferOffsetY;
	public static int lastScrollX;
	public static int lastScrollY;
	public static int bufferWorldX;
	public static int bufferWorldY;
	public static int drawRectCount;
	/**
	 * Queued regions, each laid out as addDrawRect describes. There are 16 slots, reused between
	 * frames.
	 */
	public static short[][] drawRects = new short[16][];
	public static short[] dirtyRect = new short[6];
	/**
	 * The ring buffer has a fixed size, so views larger than 240 by 272 do not fit it.
	 */
	public static javax.microedition.lcdui.Image offscreenImage = javax.microedition.lcdui.Image
			.createImage(240, 272);
	public static javax.microedition.lcdui.Graphics offscreenGraphics = offscreenImage
			.getGraphics();

	public static void renderScene() {
		// Must run first, because shifting the buffer is what queues the rects drawn below.
		moveBuffer(scrollX, scrollY);
		if (drawRectCount > 0) {
			// The union of all rects picks the objects to draw, and each object is then clipped
			// per rect.
			computeDirtyBounds();
			markVisibleObjects();
			for (int i = 0; i < drawRectCount; i++) {
				// Tiles go first so that objects are painted over them within the same rect.
				drawTiles(drawRects[i]);
				drawObjects(drawRects[i]);
			}
			for (int l = 0; l < objectCount + dynamicObjectCount; l++)
				sprites[l].dirty = false;
		}
		drawRectCount = 0;
	}

	public static void paintOffscreen(javax.microedition.lcdui.Graphics g) {
		TextRenderer.setClipRect(g, viewportX, viewportY, viewportWidth, viewportHeight);
		// The buffer region from the wrap offsets to its far edges holds the view's top-left part;
		// the strips before the offsets hold the right and bottom parts.
		if (viewportWidth - bufferOffsetX != 0) {
			if (viewportHeight - bufferOffsetY != 0)
				TextRenderer.drawRegion(offscreenImage, bufferOffsetX, bufferOffsetY, viewportWidth
						- bufferOffsetX, viewportHeight - bufferOffsetY, 0, viewportX, viewportY, 20);
			// Buffer rows above bufferOffsetY hold the bottom of the view.
			if (bufferOffsetY != 0)
				TextRenderer.drawRegion(offscreenImage, bufferOffsetX, 0, viewportWidth
						- bufferOffsetX, bufferOffsetY, 0, viewportX, viewportHeight - bufferOffsetY
						+ viewportY, 20);
		}
		// Buffer columns left of bufferOffsetX hold the right side of the view, and the last copy
		// is the corner where both axes wrap.
		if (bufferOffsetX != 0) {
			if (viewportHeight - bufferOffsetY != 0)
				TextRenderer.drawRegion(offscreenImage, 0, bufferOffsetY, bufferOffsetX,
						viewportHeight - bufferOffsetY, 0, viewportWidth - bufferOffsetX + viewportX,
						viewportY, 20);
			if (bufferOffsetY != 0)
				TextRenderer.drawRegion(offscreenImage, 0, 0, bufferOffsetX, bufferOffsetY, 0,
						(viewportWidth - bufferOffsetX) + viewportX, viewportHeight - bufferOffsetY
								+ viewportY, 20);
		}
	}


	public static void releaseAssets() {
		moduleSrcX = null;
		moduleSrcY = null;
		tileSheet = null;
		modulesLoaded = false;
	}

	public static void loadModules(int i) {
		try {
			ResourceLoader loader = new ResourceLoader(i);
			// Resource layout: a one-byte count, then a pair of unsigned shorts for each module,
			// giving where tile images start in the tile sheet.
			moduleCount = loader.readUnsignedByte();
			GameState.log("number of modules :" + moduleCount);
			moduleSrcX = new short[moduleCount];
			moduleSrcY = new short[moduleCount];
			for (int j = 0; j < moduleCount; j++) {
				moduleSrcX[j] = loader.readUnsignedShort();
				moduleSrcY[j] = loader.readUnsignedShort();
			}

			loader.close();
			// Set only after every entry has been read; a failed read leaves the previous flag.
			modulesLoaded = true;
		} catch (Exception e2) {
			GameState.log("!!! ERROR LOADING MODULES");
		}
	}

	static void loadCollisionMap() {
		try {
			byte[][] map = MapGrid.grid;
			// Resets every cell of the matrix to open (1); the grid must be at least matrixHeight
			// by matrixWidth.
			for (int row = 0; row < matrixHeight; row++)
				for (int col = 0; col < matrixWidth; col++)
					map[row][col] = 1;

			ResourceLoader loader = new ResourceLoader(collisionResourceId);
			// Each wall record holds two endpoints as unsigned shorts plus one trailing byte that
			// is skipped; its cells are set to 100.
			short count = loader.readUnsignedShort();
			for (int idx = 0; idx < count; idx++) {
				short x1 = loader.readUnsignedShort();
				short y1 = loader.readUnsignedShort();
				short x2 = loader.readUnsignedShort();
				short y2 = loader.readUnsignedShort();
				loader.readByte();
				sweepLine(x1, y1, x2, y2, (byte) 100, map, true);
			}

			loader.close();
			// Each object in sprites is then asked to outline itself with the value 90, which
			// isSolidAt also treats as solid.
			for (int b = 0; b < objectCount + dynamicObjectCount; b++)
				sprites[b].drawOutline((byte) 90);
		} catch (Exception e) {}
	}

	public static void loadLevel() {
		// Each level uses three consecutive resources: tiles at 3 * levelId + 12, walls at +13,
		// hotspots and objects at +14.
		int loaderId = levelId * 3 + 12;
		int hotspotLoaderId = levelId * 3 + 14;
		collisionResourceId = levelId * 3 + 13;
		GameState.levelStage = 1;
		GameState.levelTimer = 0;
		GameState.levelTicks = 0;
		try {
			ResourceLoader loader = new ResourceLoader(loaderId);
			byte tilesWide = loader.readByte();
			byte tilesHigh = loader.readByte();
			mapPixelWidth = (short) (tilesWide * 24);
			mapPixelHeight = (short) (tilesHigh * 24);
			tileIndexMap = new byte[tilesHigh][tilesWide];
			for (int i = 0; i < tilesHigh; i++)
				loader.read(tileIndexMap[i]);

			// A second block as large as the tile map follows the tile rows and is skipped here.
			loader.skip(tilesHigh * tilesWide);
			loader.close();
			// Collision matrix sides are rounded up to a power of two: 10 tiles give 240 pixels,
			// 15 cells, and a side of 16.
			matrixWidth = (byte) nextPowerOfTwo(mapPixelWidth / 16);
			matrixHeight = (byte) nextPowerOfTwo(mapPixelHeight / 16);
			GameState.log(new StringBuffer().append("matrixWidth: ").append(matrixWidth).toString());
			GameState.log(new StringBuffer().append("matrixHeight: ").append(matrixHeight).toString());
			loadCollisionMap();
			ResourceLoader hotspotLoader = new ResourceLoader(hotspotLoaderId);
			hotspotCount = hotspotLoader.readUnsignedShort();
			hotspots = new short[hotspotCount][2];
			GameState.log(new StringBuffer().append("noOfHotspots ").append(hotspotCount).toString());
			for (int i = 0; i < hotspotCount; i++) {
				hotspots[i][0] = hotspotLoader.readUnsignedShort();
				hotspots[i][1] = hotspotLoader.readUnsignedShort();
				GameState.log(new StringBuffer().append("x  ").append(hotspots[i][0]).append(" y: ")
						.append(hotspots[i][1]).toString());
			}

			// A block of 13-byte records, counted by the leading short, is skipped.
			hotspotLoader.skip(hotspotLoader.readUnsignedShort() * 13);
			objectCount = hotspotLoader.readUnsignedShort();
			// A short after the object count is read and discarded.
			hotspotLoader.readUnsignedShort();
			dynamicObjectCount = 0;
			// 25 spare slots hold objects added later by addDynamicObject.
			sprites = new Wall[objectCount + 25];
			for (int i = 0; i < objectCount; i++) {
				byte objAnimId = hotspotLoader.readByte();
				short objX = hotspotLoader.readUnsignedShort();
				short objY = hotspotLoader.readUnsignedShort();
				byte objFlags = hotspotLoader.readByte();
				GameState.log(new StringBuffer().append("ObjectAnimId: ").append(objAnimId)
						.append("\n").append("ObjectPosX: ").append(objX).append("\n")
						.append("ObjectPosY: ").append(objY).append("\n").append("ObjectFlags: ")
						.append(objFlags).append("\n").toString());
				sprites[i] = new Wall(objAnimId, objX, objY, objFlags);
			}

			frameGroupCount = hotspotLoader.read();
			frameCounts = new byte[frameGroupCount];
			frameOffsetsX = new short[frameGroupCount][];
			frameOffsetsY = new short[frameGroupCount][];
			// Each frame group stores its count, then all X offsets, then all Y offsets.
			for (int i = 0; i < frameGroupCount; i++) {
				frameCounts[i] = hotspotLoader.readByte();
				frameOffsetsX[i] = new short[frameCounts[i]];
				for (int frame = 0; frame < frameCounts[i]; frame++)
					frameOffsetsX[i][frame] = hotspotLoader.readUnsignedShort();

				frameOffsetsY[i] = new short[frameCounts[i]];
				for (int frame = 0; frame < frameCounts[i]; frame++)
					frameOffsetsY[i][frame] = hotspotLoader.readUnsignedShort();

			}

			hotspotLoader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs even when loading throws, so the pool is always empty and ready for the new level.
		poolCount = 0;
		randomPool = new byte[7];
	}

	public static void pushRandomValue(int i) {
		// Holds at most 7 values; any more are ignored.
		if (poolCount == 7)
			return;
		randomPool[poolCount] = (byte) i;
		poolCount++;
	}

	public static int pickRandomValue() {
		if (poolCount == 0)
			return -1;
		// Picks one stored value by random index; returns -1 when nothing is stored.
		int j = Math.abs(GameState.random.nextInt()) % poolCount;
		return randomPool[j];
	}

	public final static int nextPowerOfTwo(int value) {
		int powerOfTwo;
		// The smallest power of two not below value: 15 gives 16, 16 gives 16, 17 gives 32, and
		// anything up to 1 gives 1.
		for (powerOfTwo = 1; value > powerOfTwo; powerOfTwo <<= 1)
			;
		return powerOfTwo;
	}

	/**
	 * Walks the line from (x1, y1) to (x2, y2) over the 16-pixel grid. When mark is set,
	 * every cell on the line gets fill; otherwise returns true as soon as a cell holding
	 * 100 is crossed.
	 */
	public static boolean sweepLine(int x1, int y1, int x2, int y2, byte fill, byte[][] grid,
			boolean mark) {
		// A vertical line is handled here only if x1 lies strictly inside the matrix; other
		// vertical lines fall through to the general walk.
		if (x1 == x2 && x1 > 0 && x1 < matrixWidth * 16) {
			if (y1 > y2) {
				int tmp = y1;
				y1 = y2;
				y2 = tmp;
			}
			for (int y = y1; y <= y2; y++) {
				if (y >= 0 && y < matrixHeight * 16)
					if (mark)
						grid[y / 16][x1 / 16] = fill;
					else if (grid[y / 16][x1 / 16] == 100)
						return true;
			}
			return false;
		}
		if (y1 == y2 && y1 > 0 && y1 < matrixHeight * 16) {
			if (x1 > x2) {
				int tmp = x1;
				x1 = x2;
				x2 = tmp;
			}
			for (int x = x1; x <= x2; x++) {
				if (x >= 0 && x < matrixWidth * 16)
					if (mark)
						grid[y1 / 16][x / 16] = fill;
					else if (grid[y1 / 16][x / 16] == 100)
						return true;
			}
			return false;
		}
		// Bit 0 means x decreases, bit 1 means y decreases, bit 2 means the line is steep.
		int flags = 0;
		if (x1 > x2)
			flags |= 1;
		if (y1 > y2)
			flags |= 2;
		int dx = x1 > x2 ? x1 - x2 : x2 - x1;
		int dy = y1 > y2 ? y1 - y2 : y2 - y1;
		if (dy > dx)
			flags |= 4;
		// These cases swap endpoints so the walk always runs forward along the major axis.
		switch (flags) {
			case 1:
			case 3:
			case 6:
			case 7:
				int tmp = x1;
				x1 = x2;
				x2 = tmp;
				tmp = y1;
				y1 = y2;
				y2 = tmp;
				break;
		}
		int step;
		// After the swap, these cases move the minor axis backward, so 2 is falsely flat and 5 is
		// steep with x falling.
		switch (flags) {
			case 1:
			case 2:
			case 5:
			case 6:
				step = -1;
				break;

			default:
				step = 1;
				break;
		}
		int decision;
		int dx2 = dx << 1;
		int dy2 = dy << 1;
		// In the usual integer line walk, the error starts at -dx and grows by 2dy per step,
		// stepping the minor axis when it becomes positive. From (0,0) to (4,2) it marks (0,0),
		// (1,0), (1,1), (2,1), (3,1), (3,2), (4,2).
		if (flags < 4) {
			decision = x1 - x2;
			int cur = y1;
			for (int x = x1; x <= x2; x++) {
				if (x >= 0 && x < matrixWidth * 16 && cur >= 0
						&& cur < matrixHeight * 16)
					if (mark)
						grid[cur / 16][x / 16] = fill;
					else if (grid[cur / 16][x / 16] == 100)
						return true;
				if ((decision += dy2) > 0) {
					cur += step;
					// Marking the pixel after the minor step in the same column makes every move
					// run along one axis, so marked pixels never touch only at corners.
					if (x >= 0 && x < matrixWidth * 16 && cur >= 0
							&& cur < matrixHeight * 16)
						if (mark)
							grid[cur / 16][x / 16] = fill;
						else if (grid[cur / 16][x / 16] == 100)
							return true;
					decision -= dx2;
				}
			}
		} else {
			// The same walk with the axes exchanged for steep lines.
			decision = y1 - y2;
			int cur = x1;
			for (int y = y1; y <= y2; y++) {
				if (cur >= 0 && cur < matrixWidth * 16 && y >= 0
						&& y < matrixHeight * 16)
					if (mark)
						grid[y / 16][cur / 16] = fill;
					else if (grid[y / 16][cur / 16] == 100)
						return true;
				if ((decision += dx2) > 0) {
					cur += step;
					if (cur >= 0 && cur < matrixWidth * 16 && y >= 0
							&& y < matrixHeight * 16)
						if (mark)
							grid[y / 16][cur / 16] = fill;
						else if (grid[y / 16][cur / 16] == 100)
							return true;
					decision -= dy2;
				}
			}
		}
		return false;
	}

	public static void updateObjectActivity(int i) {
		for (int j = 0; j < objectCount + dynamicObjectCount; j++) {
			// Objects that are missing, unregistered or already dirty are skipped.
			if (sprites[j] == null || !sprites[j].registered)
				continue;
			short left = sprites[j].bounds[0];
			short top = sprites[j].bounds[1];
			short width = sprites[j].bounds[2];
			short height = sprites[j].bounds[3];
			int k = 0;
			// Marks the object dirty when any unit of the three group kinds is within 20 pixels of
			// its bounds. break leaves only the unit loop, and the while test then stops further
			// kinds.
			while (k < 3 && !sprites[j].dirty) {
				for (int l = 0; l < GameState.groupCounts[k]; l++) {
					for (int m = 0; m < GameState.unitGroups[k][l].count; m++) {
						int px = GameState.unitGroups[k][l].units[m].x;
						int py = GameState.unitGroups[k][l].units[m].y;
						if (px >= left - 20 && px < left + width + 20 && py >= top - 20
								&& py < top + height + 20) {
							sprites[j].dirty = true;
							break;
						}
					}
				}
				k++;
			}
		}
	}

	public static void addDynamicObject(Wall obj) {
		// At most 25 added objects fit, which is the slack loadLevel leaves in sprites.
		if (dynamicObjectCount >= 25)
			return;
		sprites[objectCount + dynamicObjectCount] = obj;
		dynamicObjectCount++;
		// Queues the object's area so it is drawn on the next render.
		addClippedRect(obj.bounds[0], obj.bounds[1], obj.bounds[2], obj.bounds[3]);
	}

	public static void resetBufferAt(int i, int j) {
		// Aligns the world point (i, j) with buffer corner (0, 0) and drops any queued rects,
		// because the whole view is queued again.
		bufferWorldX = i;
		bufferWorldY = j;
		bufferOffsetX = 0;
		bufferOffsetY = 0;
		lastScrollX = i;
		lastScrollY = j;
		drawRectCount = 0;
		addDrawRect(i, j, bufferOffsetX, bufferOffsetY, viewportWidth, viewportHeight);
		// Clears the buffer to black so areas beyond the tile map do not show old pixels.
		offscreenGraphics.setColor(0);
		offscreenGraphics.fillRect(0, 0, viewportWidth, viewportHeight);
	}

	/**
	 * Called while bufferWorldX still holds the old scroll, so the exposed strip lies just past
	 * the old edge. With width 240, offset 230 and i = 20, the offset wraps to 10, and 10 pixels
	 * land at buffer x 230 and 10 more at buffer x 0.
	 */
	public static void scrollBufferX(int i) {
		int j = bufferOffsetX;
		bufferOffsetX += i;
		if (bufferOffsetX >= viewportWidth) {
			bufferOffsetX -= viewportWidth;
			drawColumn(bufferWorldX + viewportWidth, j, viewportWidth - j);
			drawColumn(bufferWorldX + viewportWidth + (viewportWidth - j), 0, bufferOffsetX);
		} else if (bufferOffsetX < 0) {
			bufferOffsetX += viewportWidth;
			drawColumn(bufferWorldX + i, bufferOffsetX, viewportWidth - bufferOffsetX);
			drawColumn(bufferWorldX + i + viewportWidth - bufferOffsetX, 0, j);
		} else if (i > 0)
			drawColumn(bufferWorldX + viewportWidth, j, i);
		else
			drawColumn(bufferWorldX + i, j + i, -i);
	}

	/**
	 * Queues a full-height strip k wide, splitting it where the buffer wraps vertically.
	 */
	public static void drawColumn(int i, int j, int k) {
		if (k == 0)
			return;
		addDrawRect(i, bufferWorldY, j, bufferOffsetY, k, viewportHeight - bufferOffsetY);
		if (bufferOffsetY != 0)
			addDrawRect(i, bufferWorldY + (viewportHeight - bufferOffsetY), j, 0, k, bufferOffsetY);
	}

	/**
	 * The vertical counterpart of scrollBufferX, run after it, so the exposed rows span the full
	 * width.
	 */
	public static void scrollBufferY(int i) {
		int j = bufferOffsetY;
		bufferOffsetY += i;
		if (bufferOffsetY >= viewportHeight) {
			bufferOffsetY -= viewportHeight;
			drawRow(bufferWorldY + viewportHeight, j, viewportHeight - j);
			drawRow(bufferWorldY + viewportHeight + (viewportHeight - j), 0, bufferOffsetY);
		} else if (bufferOffsetY < 0) {
			bufferOffsetY += viewportHeight;
			drawRow(bufferWorldY + i, bufferOffsetY, viewportHeight - bufferOffsetY);
			drawRow(bufferWorldY + i + viewportHeight - bufferOffsetY, 0, j);
		} else if (i > 0)
			drawRow(bufferWorldY + viewportHeight, j, i);
		else
			drawRow(bufferWorldY + i, j + i, -i);
	}

	public static void drawRow(int i, int j, int k) {
		if (k == 0)
			return;
		addDrawRect(bufferWorldX, i, bufferOffsetX, j, viewportWidth - bufferOffsetX, k);
		if (bufferOffsetX != 0)
			addDrawRect(bufferWorldX + (viewportWidth - bufferOffsetX), i, 0, j, bufferOffsetX, k);
	}

	// rect layout: world x, world y, width, height, buffer x, buffer y
	public static void addDrawRect(int worldX, int worldY, int bufX, int bufY, int width, int height) {
		// Slots are allocated once and reused. More than 16 queued rects between renders would run
		// past the array.
		if (drawRects[drawRectCount] == null)
			drawRects[drawRectCount] = new short[6];
		short rect[] = drawRects[drawRectCount];
		rect[0] = (short) worldX;
		rect[1] = (short) worldY;
		rect[4] = (short) bufX;
		rect[5] = (short) bufY;
		rect[2] = (short) width;
		rect[3] = (short) height;
		drawRectCount++;
	}

	public static void addClippedRect(int i, int j, int k, int l) {
		// A pending full redraw will cover this area anyway.
		if (fullRedraw)
			return;
		// Clips the rectangle to the world area the buffer currently holds, and drops it if
		// nothing is left.
		if (bufferWorldX > i) {
			k -= bufferWorldX - i;
			i = bufferWorldX;
		}
		if (bufferWorldY > j) {
			l -= bufferWorldY - j;
			j = bufferWorldY;
		}
		if (i + k > bufferWorldX + viewportWidth)
			k -= (i + k) - (bufferWorldX + viewportWidth);
		if (j + l > bufferWorldY + viewportHeight)
			l -= (j + l) - (bufferWorldY + viewportHeight);
		if (k <= 0 || l <= 0)
			return;
		// Checks whether the rect fits before the horizontal wrap seam. If it crosses a seam, it
		// is split into 2 or 4 rects whose buffer positions restart at 0.
		if (k <= viewportWidth - bufferOffsetX - (i - bufferWorldX)) {
			if (l <= viewportHeight - bufferOffsetY - (j - bufferWorldY))
				addDrawRect(i, j, bufferOffsetX + i - bufferWorldX, bufferOffsetY + j
						- bufferWorldY, k, l);
			else {
				int spaceBelow = viewportHeight - bufferOffsetY;
				int overflowHeight = (j + l) - (bufferWorldY + spaceBelow);
				addDrawRect(i, j, bufferOffsetX + i - bufferWorldX, bufferOffsetY + j
						- bufferWorldY, k, l - overflowHeight);
				addDrawRect(i, j + (l - overflowHeight), bufferOffsetX + i - bufferWorldX,
						0, k, overflowHeight);
			}
		} else {
			// Width left before the seam: with width 240, offset 200, bufferWorldX 0 and i = 30,
			// it is 10, so a 20-wide rect goes 10 to buffer x 230 and 10 to buffer x 0.
			int widthBeforeWrap = (viewportWidth - bufferOffsetX) + (bufferWorldX - i);
			if (l <= viewportHeight - bufferOffsetY - (j - bufferWorldY)) {
				addDrawRect(i, j, bufferOffsetX + i - bufferWorldX, bufferOffsetY + j
						- bufferWorldY, widthBeforeWrap, l);
				addDrawRect(i + widthBeforeWrap, j, 0, bufferOffsetY + j - bufferWorldY,
						k - widthBeforeWrap, l);
			} else {
				int heightBeforeWrap = (viewportHeight - bufferOffsetY) + (bufferWorldY - j);
				addDrawRect(i, j, bufferOffsetX + i - bufferWorldX, bufferOffsetY + j
						- bufferWorldY, widthBeforeWrap, heightBeforeWrap);
				addDrawRect(i, j + heightBeforeWrap, bufferOffsetX + i 
						- bufferWorldX, 0, widthBeforeWrap, l - heightBeforeWrap);
				addDrawRect(i + widthBeforeWrap, j, 0, bufferOffsetY + j - bufferWorldY,
						k - widthBeforeWrap, heightBeforeWrap);
				addDrawRect(i + widthBeforeWrap, j + heightBeforeWrap, 0, 0, k - widthBeforeWrap,
						l - heightBeforeWrap);
			}
		}
	}

	public static void moveBuffer(int i, int j) {
		if (fullRedraw) {
			// Sets bits 0 and 1 of the shared redraw flags whenever the view is rebuilt from
			// scratch.
			GameState.redrawFlags |= 3;
			resetBufferAt(i, j);
			fullRedraw = false;
			return;
		}
		int k = i - lastScrollX;
		// A jump of a full view width or more shares no pixels with the buffer, so it is rebuilt.
		if (k <= -viewportWidth || k >= viewportWidth) {
			resetBufferAt(i, j);
			return;
		}
		if (k != 0)
			scrollBufferX(k);
		// Updated only after scrollBufferX, which needs the old position to find the exposed
		// strip.
		bufferWorldX = i;
		lastScrollX = i;
		k = j - lastScrollY;
		if (k <= -viewportHeight || k >= viewportHeight) {
			resetBufferAt(i, j);
			return;
		}
		if (k != 0)
			scrollBufferY(k);
		bufferWorldY = j;
		lastScrollY = j;
	}

	public static void computeDirtyBounds() {
		// Start values that any short coordinate replaces; all queued rects are merged into one
		// box.
		short left = 29999;
		short top = 29999;
		short right = -29999;
		short bottom = -29999;
		int k;
		for (k = 0; k < drawRectCount; k++) {
			short rect[] = drawRects[k];
			if (rect[0] < left)
				left = rect[0];
			if (rect[1] < top)
				top = rect[1];
			if (rect[0] + rect[2] > right)
				right = (short) (rect[0] + rect[2]);
			if (rect[1] + rect[3] > bottom)
				bottom = (short) (rect[1] + rect[3]);
		}
		if (k == 0) {
			// -1 in the buffer slots marks an empty box; the other slots keep old values.
			dirtyRect[4] = -1;
			dirtyRect[5] = -1;
		} else {
			dirtyRect[4] = 0;
			dirtyRect[5] = 0;
			dirtyRect[0] = left;
			dirtyRect[1] = top;
			dirtyRect[2] = (short) (right - left);
			dirtyRect[3] = (short) (bottom - top);
		}
	}

	public static void markVisibleObjects() {
		int numObjects = objectCount + dynamicObjectCount;
		for (int i = 0; i < numObjects; i++) {
			short spriteX = sprites[i].bounds[0];
			short spriteY = sprites[i].bounds[1];
			short spriteW = sprites[i].bounds[2];
			short spriteH = sprites[i].bounds[3];
			sprites[i].dirty = false;
			// Edges that only touch still count as overlap, so such objects are drawn too.
			if (dirtyRect[0] <= spriteX + spriteW && dirtyRect[1] <= spriteY + spriteH
					&& dirtyRect[0] + dirtyRect[2] >= spriteX
					&& dirtyRect[1] + dirtyRect[3] >= spriteY)
				sprites[i].dirty = true;
		}
	}

	public static void drawObjects(short[] rect) {
		TextRenderer.setClipRect(offscreenGraphics, rect[4], rect[5], rect[2], rect[3]);
		int numObjects = objectCount + dynamicObjectCount;
		for (int i = 0; i < numObjects; i++)
			if (sprites[i].dirty) {
				short spriteX = sprites[i].bounds[0];
				short spriteY = sprites[i].bounds[1];
				int spriteW = sprites[i].bounds[2];
				int spriteH = sprites[i].bounds[3];
				int spriteClipX = 0;
				int spriteClipY = 0;
				// The object bounds are clipped to the rect. A zero-size remainder still draws,
				// and the graphics clip removes any overflow.
				int relX = spriteX - rect[0];
				int relY = spriteY - rect[1];
				if (relX < 0) {
					spriteClipX = -relX;
					spriteW += relX;
					relX = 0;
				}
				if (relX + spriteW > rect[2])
					spriteW = rect[2] - relX;
				if (spriteW >= 0) {
					if (relY < 0) {
						spriteClipY = -relY;
						spriteH += relY;
						relY = 0;
					}
					if (relY + spriteH > rect[3])
						spriteH = rect[3] - relY;
					if (spriteH >= 0)
						sprites[i].drawSprite(offscreenGraphics,
								rect[4] + (sprites[i].x - rect[0]),
								rect[5] + (sprites[i].y - rect[1]));
				}
			}
	}

	public static void drawTiles(short[] rect) {
		TextRenderer.setGraphics(offscreenGraphics);
		TextRenderer.setClipRect(offscreenGraphics, rect[4], rect[5], rect[2], rect[3]);
		// Buffer coordinates of the first tile's corner, which may lie before the rect; a rect at
		// world x 50 and buffer x 10 starts tile column 2 at buffer x 8.
		int drawStartY = (rect[5] - rect[1]) + (rect[1] / 24) * 24;
		int drawStartX = (rect[4] - rect[0]) + (rect[0] / 24) * 24;
		// One past the last tile row the rect touches, limited to the map; columns are bounded the
		// same way.
		int endRow = (rect[1] + rect[3] - 1) / 24 + 1;
		if (endRow > tileIndexMap.length)
			endRow = tileIndexMap.length;
		int endCol = (rect[0] + rect[2] - 1) / 24 + 1;
		if (endCol > tileIndexMap[0].length)
			endCol = tileIndexMap[0].length;
		int drawY = drawStartY;
		for (int row = rect[1] / 24; row < endRow; row++) {
			int drawX = drawStartX;
			for (int col = rect[0] / 24; col < endCol; col++) {
				// Tile bytes are read as 0 to 255 to index the module tables.
				TextRenderer.drawRegion(tileSheet, moduleSrcX[tileIndexMap[row][col] & 0xFF],
						moduleSrcY[tileIndexMap[row][col] & 0xFF], 24, 24, 0, drawX, drawY, 20);
				drawX += 24;
			}
			drawY += 24;
		}
	}
}
