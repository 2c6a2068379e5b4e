/*
 * Keeps a polyline of short x,y pairs with a running bounding box and treats it as an outline: it
 * measures area, draws the segments, finds the first segment touching a point or rectangle, tests
 * containment by ray casting and fills the interior. Points are appended with addPoint after
 * reset, and segment k always joins point k to point k+1. The hit, containment and fill code treat
 * each edge as either horizontal or vertical.
 */
package unnamed;

public final class ShortPolyline  {
	public short[] coords = new short[32];
	public short pointCount;
	public short hitX;
	public short hitY;
	/**
	 * reset sets min to the short maximum and max to the short minimum, so the first point
	 * replaces both.
	 */
	public short minX;
	public short minY;
	public short maxX;
	public short maxY;

	public ShortPolyline() {
		reset();
	}

	public final void addPoint(int x, int y) {
		if (pointCount == (coords.length >> 1)) {
			short[] newArray = new short[coords.length + 32];
			System.arraycopy(coords, 0, newArray, 0, coords.length);
			coords = newArray;
		}

		int idx = pointCount << 1;
		// A point equal to the previous one is dropped, so zero-length segments never occur;
		// values are cast to short.
		if (pointCount == 0 || x != coords[idx - 2] || y != coords[idx - 1]) {
			coords[idx] = (short) x;
			coords[idx+1] = (short) y;
			++pointCount;

			if (x < minX) {
				minX = (short) x;
			}

			if (x > maxX) {
				maxX = (short) x;
			}

			if (y < minY) {
				minY = (short) y;
			}

			if (y > maxY) {
				maxY = (short) y;
			}
		}
	}

	public final void reset() {
		pointCount = 0;
		minX = minY = 0x7FFF;
		maxX = maxY = (short) 0x8000;
	}

	public final int area() {
		int area = 0, coordIdx = 0;
		// Shoelace sum over consecutive pairs with no wrap from last to first, so a closed shape
		// repeats its start; (0,0),(10,0),(10,10),(0,10),(0,0) gives 0+100+100+0 = 200, halved to
		// 100.
		for(int i = pointCount - 1; i > 0; --i) {
			area += coords[coordIdx] * coords[coordIdx + 3] - coords[coordIdx + 1] * coords[coordIdx + 2];
			coordIdx += 2;
		}
		area /= 2;
		if (area < 0) {
			return -area;
		}
		return area;
	}

	public static final boolean isInRect(int x, int y, int x1, int y1, int x2, int y2) {
		int i1 = x1;
		int j1 = x2;
		x1 = Math.min(i1, j1);
		x2 = Math.max(i1, j1);

		i1 = y1;
		j1 = y2;
		y1 = Math.min(i1, j1);
		y2 = Math.max(i1, j1);

		return x >= x1 && x <= x2 && y >= y1 && y <= y2;
	}

	public final short hitPoint(int x, int y) {
		return findEdgeHit(x, y, x, y, 1);
	}

	/**
	 * Returns the index of the first segment whose bounding box overlaps the rectangle, or -1;
	 * only with precision 1 are the corners sorted and hitX,hitY set.
	 */
	public final short findEdgeHit(int x1, int y1, int x2, int y2, int precision) {
		int lineIdx;
		short curX, curY, prevX, prevY;

		if (pointCount == 0) {
			return -1;
		}

		if (precision == 1) {
			int i1 = x1;
			int j1 = x2;
			x1 = Math.min(i1, j1);
			x2 = Math.max(i1, j1);

			i1 = y1;
			j1 = y2;
			y1 = Math.min(i1, j1);
			y2 = Math.max(i1, j1);
		}

		boolean flatLine = (y1 == y2);
		lineIdx = 2;
		prevX = coords[0];
		prevY = coords[1];
		for (int i = pointCount-1; i > 0; --i) {
			curX = coords[lineIdx];
			curY = coords[lineIdx + 1];
			{
				int i1 = prevX;
				int j1 = curX;
				prevX = (short) Math.min(i1, j1);
				curX = (short) Math.max(i1, j1);
			}
			{
				int i1 = prevY;
				int j1 = curY;
				prevY = (short) Math.min(i1, j1);
				curY = (short) Math.max(i1, j1);
			}
			boolean horizontal = prevY == curY;
			if (x1 <= curX && x2 >= prevX && y1 <= curY && y2 >= prevY) {
				if (precision == 1) {
					// A horizontal query meets a vertical segment at (segment x, query y) and the
					// reverse at (query x, segment y); for parallel ones the hit is a segment end,
					// the lower one if the query starts before it.
					if (flatLine != horizontal) {
						hitX = flatLine ? prevX : (short)x1;
						hitY = flatLine ? (short)y1 : prevY;
					} else {
						hitX = flatLine ? (x1 < prevX ? prevX : curX) : (short)x1;
						hitY = flatLine ? (short)y1 : (y1 < prevY ? prevY : curY);
					}
				}
				return (short)((lineIdx - 2) >> 1);
			}
			prevX = coords[lineIdx];
			prevY = coords[lineIdx + 1];
			lineIdx += 2;
		}
		return -1;
	}

	public final boolean containsPoint(int x, int y) {
		int crossings = 0;
		int lineIdx = (pointCount-2) << 1;
		for (int i = lineIdx; i >= 0; i -= 2) {
			short curX = coords[i];
			short curY = coords[i + 1];
			short nextX = coords[i + 2];
			short nextY = coords[i + 3];
			if (curX == nextX) {
				if (x == curX && ((y >= curY && y <= nextY) || (y >= nextY && y <= curY))) {
					return true;
				}
			} else if (y == curY && ((x >= curX && x <= nextX) || (x >= nextX && x <= curX))) {
				return true;
			}

			// Edges wholly at or left of x cannot cross the rightward ray, and the half-open y
			// test counts a shared vertex once; an odd count means inside.
			if (x >= curX && x >= nextX) {
				continue;
			}
			if ((curY <= y && nextY > y) || (curY > y && nextY <= y)) {
				crossings++;
			}
		}
		if ((crossings & 1) != 0) {
			return true;
		}
		return false;
	}

	public final void draw(javax.microedition.lcdui.Graphics g) {
		short x1, y1, x2, y2;
		int coordIdx;

		if (pointCount < 2) {
			return;
		}

		x2 = coords[0];
		y2 = coords[1];
		coordIdx = 2;
		for (int i = pointCount-1; i > 0; --i) {
			x1 = x2;
			y1 = y2;
			x2 = coords[coordIdx];
			y2 = coords[coordIdx + 1];
			coordIdx += 2;

			g.drawLine(x1, y1, x2, y2);
		}
	}

	// Inserts an edge (position, min, max) keeping the array sorted by position.
	private static void insertEdge(short[] edgeArray, int index, int x, int y1, int y2) {
		// index is the current edge count and the array needs room for one more triple; the new
		// edge goes before the first edge whose position is not smaller.
		int i = index;
		int arrayIdx = 0;
		while (i > 0) {
			if (x > edgeArray[arrayIdx]) {
				arrayIdx += 3;
				i--;
			} else {
				break;
			}
		}

		int shiftIdx = (index - 1) * 3;
		while (i > 0) {
			edgeArray[shiftIdx + 3] = edgeArray[shiftIdx];
			edgeArray[shiftIdx + 4] = edgeArray[shiftIdx + 1];
			edgeArray[shiftIdx + 5] = edgeArray[shiftIdx + 2];
			i--;
			shiftIdx -= 3;
		}

		edgeArray[arrayIdx] = (short) x;
		edgeArray[arrayIdx + 1] = (short) Math.min(y1, y2);
		edgeArray[arrayIdx + 2] = (short) Math.max(y1, y2);
	}

	public final void fillRegion(javax.microedition.lcdui.Graphics g, int x, int y, javax.microedition.lcdui.Image pattern, int patternX, int direction) {
		int edgeIdx, xEdgeCount, left, curY, yEdgeIdx;
		int i;

		int yEdgeCount = 0;
		short[] yEdges = new short[((pointCount - 1) >> 1) * 3];

		xEdgeCount = 0;
		short[] xEdges = new short[((pointCount - 1) >> 1) * 3];

		edgeIdx = 0;
		// Vertical edges go to xEdges keyed by x with their y span; all others to yEdges keyed by
		// y with their x span.
		for (int i1 = pointCount - 1; i1 > 0; i1--) {
			if (coords[edgeIdx] == coords[edgeIdx + 2]) {
				insertEdge(xEdges, xEdgeCount, coords[edgeIdx], coords[edgeIdx + 1], coords[edgeIdx + 3]);
				xEdgeCount++;
			} else {
				insertEdge(yEdges, yEdgeCount, coords[edgeIdx + 1], coords[edgeIdx], coords[edgeIdx + 2]);
				yEdgeCount++;
			}
			edgeIdx += 2;
		}

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		edgeIdx = 0;
		int right = 0;
		left = 0;
		curY = yEdges[0];
		yEdgeIdx = 3;
		// Each pair of distinct consecutive horizontal-edge rows bounds a band; vertical edges
		// crossing it, in x order, pair into left and right runs. E.g.
		// (0,0),(10,0),(10,5),(0,5),(0,0) gives one band 0..5 with x=0 and x=10, filled as
		// fillRect(0,0,11,6).
		for (int i1 = yEdgeCount - 1; i1 != 0; --i1) {
			int edgeY = yEdges[yEdgeIdx];
			if (curY != edgeY) {
				i = 0;
				edgeIdx = 0;
				for (int j1 = xEdgeCount; j1 != 0; --j1) {
					if ((xEdges[edgeIdx + 1] < edgeY) && (xEdges[edgeIdx + 2] > curY)) {
						if (i == 0) {
							// left holds the left x of the current pair, and right holds the
							// right x.
							left = xEdges[edgeIdx];
						} else {
							right = xEdges[edgeIdx];
						}
						++i;

						if (i == 2) {
							if (pattern == null) {
								// Sizes include both ends, so adjacent bands share their boundary
								// row.
								g.fillRect(left, curY, (right-left) +1, (edgeY-curY)+1);
							} else {
								g.setClip(left, curY, (right-left) +1, (edgeY-curY)+1);
								g.drawImage(pattern, patternX, 0, 0);
							}
							i = 0;
						}
					}
					edgeIdx += 3;
				}
				curY = edgeY;
			}
			yEdgeIdx += 3;
		}

		// Only the pattern path changed the clip, so only it restores the saved one.
		if (pattern != null) {
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}
}
