/*
 * Loads ground segments from table data and answers height and contact queries against them. build
 * reads each segment's origin and its polyline of interleaved x,y shorts, and stores a box per
 * segment plus one overall box, all in world coordinates shifted right by shift. Queries find the
 * segment under an x by its box, with findSegment trying cachedIndex first, then use findKeyIndex
 * to reach the line piece under that x. The arrays exist only after build, and clear drops them
 * again.
 */
package unnamed;

public final class NavMesh {
    private int maxY;
    private int minX;
    /**
     * Right-shift that turns world coordinates into the units of points, origins and boxes; yAt
     * and slideOnSegment shift their results back left.
     */
    private int shift;
    private int minY;
    private int maxX;
    /**
     * Set by updateOnGround; slide does nothing while it is false.
     */
    public boolean onPath;
    /**
     * When true, updateOnGround tests the overall box and one groundAt height instead of checking
     * each segment.
     */
    private boolean useBounds;
    private int count;
    private int[] pointCounts;
    /**
     * Two ints per segment, origin x then origin y, both already multiplied by 64 in build.
     */
    private int[] segOrigin;
    /**
     * Four ints per segment, minX, minY, maxX and maxY, with the origin already added.
     */
    private int[] segBounds;
    /**
     * Point i of a segment sits at [2i] for x and [2i+1] for y, relative to the segment origin.
     */
    private short[][] segPoints;
    /**
     * Segment from the last successful findSegment, tested before the full scan.
     */
    private int cachedIndex;

    public static final int MBOOSTER_MAX_INSTANCES = 2;

    public NavMesh(int shift) {
        this.shift = shift;
    }

    public final void clear() {
        count = 0;
        pointCounts = null;
        segOrigin = null;
        segBounds = null;
        segPoints = null;
        // With count at 0, updateOnGround then reports false and slide returns 0.
        System.gc();
    }

    public final void build(int pathIdx, boolean useBounds) {
        this.useBounds = useBounds;
        // A negative index keeps the previous mesh and only changes useBounds.
        if (pathIdx >= 0) {
            cachedIndex = 0;
            // Bounds start at the opposite extremes so the first segment sets them outright.
            maxY = Integer.MIN_VALUE;
            minY = Integer.MAX_VALUE;
            maxX = Integer.MIN_VALUE;
            minX = Integer.MAX_VALUE;
            count = ClipUtil.getHeight(pathIdx);
            pointCounts = new int[count];
            segOrigin = new int[count << 1];
            segBounds = new int[count * 4];
            segPoints = new short[count][];
            
            for (int i = 0; i < count; i++) {
                int segIdx = ClipUtil.getTableValue(pathIdx, i, 0);
                int segOff = -1;
                int off;
                // If no row matches, segOff stays -1.
                if ((off = ClipUtil.findRow(423, 0, segIdx)) >= 0) {
                    segOff = ClipUtil.getTableValue(423, off, 1);
                }
                
                int ox = ClipUtil.getTableValue(pathIdx, i, 1) << 6;
                int oy = ClipUtil.getTableValue(pathIdx, i, 2) << 6;
                int base = i << 1;
                segOrigin[base + 0] = ox;
                segOrigin[base + 1] = oy;
                int pts = ClipUtil.getHeight(segOff);
                pointCounts[i] = pts;
                segPoints[i] = ClipUtil.getShortArray(segOff);
                int maxYLocal = Integer.MIN_VALUE;
                int minYLocal = Integer.MAX_VALUE;
                // Index (pts - 1) * 2 is the last point's x, since subtraction binds tighter than
                // the shift; the x extent comes from the first and last points, so points must run
                // in ascending x, as findKeyIndex's search also needs.
                int lastPt = segPoints[i][pointCounts[i] - 1 << 1];
                int firstPt = segPoints[i][0];
                int j = 1;
                
                // points are stored as interleaved x,y pairs; scan the y values
                for (int k = 0; k < pts; k++) {
                    short y;
                    if ((y = segPoints[i][j]) < minYLocal) {
                        minYLocal = y;
                    }
                    if (y > maxYLocal) {
                        maxYLocal = y;
                    }
                    j += 2;
                }
                
                int minXt = firstPt + ox;
                int maxXt = lastPt + ox;
                int minYt = minYLocal + oy;
                int maxYt = maxYLocal + oy;
                int segB = i * 4;
                segBounds[segB + 0] = minXt;
                segBounds[segB + 1] = minYt;
                segBounds[segB + 2] = maxXt;
                segBounds[segB + 3] = maxYt;
                
                if (minX > minXt) {
                    minX = minXt;
                }
                if (maxX < maxXt) {
                    maxX = maxXt;
                }
                if (minY > minYt) {
                    minY = minYt;
                }
                if (maxY < maxYt) {
                    maxY = maxYt;
                }
            }
        }
    }

    /**
     * Returns 0 when no segment covers worldX.
     */
    public final int groundAt(int worldX) {
        int segIdx;
        if ((segIdx = findSegment(worldX)) >= 0) {
            return yAt(segIdx, worldX);
        }
        return 0;
    }

    /**
     * A segment matches when the shifted x lies in [minX, maxX); with overlapping boxes the cached
     * segment wins, otherwise the lowest index.
     */
    private int findSegment(int worldX) {
        int x = worldX >> shift;
        int base = cachedIndex * 4;
        int minXt = segBounds[base + 0];
        int maxXt = segBounds[base + 2];
        
        if (x >= minXt && x < maxXt) {
            return cachedIndex;
        }
        
        int s = 0;
        for (int i = 0; i < count; i++) {
            minXt = segBounds[s + 0];
            maxXt = segBounds[s + 2];
            if (x >= minXt && x < maxXt) {
                cachedIndex = i;
                return i;
            }
            s += 4;
        }
        
        return -1;
    }

    public final int slide(Vec3 pos, Vec3 outVel, int scale) {
        if (onPath && count != 0) {
            int segIdx;
            if ((segIdx = findSegment(pos.x)) >= 0) {
                return slideOnSegment(segIdx, pos, outVel, scale);
            }
            return 0;
        }
        return 0;
    }

    /**
     * maxY is the parameter, a height limit in world units, and shadows the field.
     */
    public final boolean updateOnGround(boolean onPath, int worldX, int maxY) {
        if (count == 0) {
            this.onPath = false;
            return false;
        }
        
        this.onPath = onPath;
        int x = worldX >> shift;
        
        // x is tested inclusively against the overall box; a body already on the path stays on
        // while inside, otherwise it joins only where groundAt is below maxY.
        if (useBounds) {
            if (x >= minX && x <= maxX) {
                if (!this.onPath && groundAt(worldX) < maxY) {
                    this.onPath = true;
                }
            } else {
                this.onPath = false;
            }
        } else {
            // A segment counts if it covers x and either the body is already on the path or its
            // height there is below maxY; only whether best is set matters.
            int best = -1;
            int s = 0;
            
            for (int i = 0; i < count; i++) {
                int minXt = segBounds[s + 0];
                int maxXt = segBounds[s + 2];
                
                if (x >= minXt && x < maxXt) {
                    if (this.onPath) {
                        best = i;
                    } else if (yAt(i, worldX) < maxY) {
                        best = i;
                    }
                }
                s += 4;
            }
            
            this.onPath = best >= 0;
        }
        
        return this.onPath;
    }

    private int slideOnSegment(int segIdx, Vec3 pos, Vec3 outVel, int scale) {
        int sx = pos.x >> shift;
        int sy = pos.y >> shift;
        int segBase = segIdx * 4;
        int minXt = segBounds[segBase + 0];
        int maxXt = segBounds[segBase + 2];
        
        if (sx >= minXt && sx <= maxXt) {
            // Works relative to the segment origin, like the stored points.
            int localX = sx - segOrigin[0 + (segIdx << 1)];
            int localY = sy - segOrigin[1 + (segIdx << 1)];
            short[] pts;
            // Only pieces from the one under localX - 1024 to the one under localX + 1024 are
            // compared.
            int firstOff = findKeyIndex(pts = segPoints[segIdx], pointCounts[segIdx], localX - 1024);
            int lastOff = findKeyIndex(pts, pointCounts[segIdx], localX + 1024);
            int bestIdx = firstOff;
            int bestD = Integer.MAX_VALUE;
            
            // pick the line piece nearest to the point
            for (int i = firstOff; i <= lastOff; i++) {
                int p1 = i << 1;
                int x1 = pts[p1++];
                int y1t = pts[p1++];
                int x2 = pts[p1++];
                int y2t = pts[p1];
                int d = segmentDistance(x1, y1t, x2, y2t, localX, localY);
                
                if (d < bestD) {
                    bestD = d;
                    bestIdx = i;
                }
            }
            
            int p = bestIdx << 1;
            int x1 = pts[p++];
            int y1t = pts[p++];
            int x2 = pts[p++];
            int y2t = pts[p];
            int dx = x2 - x1;
            int dy = y2t - y1t;
            int lineDist;
            
            // lineDist is the cross product of the piece direction with the vector to the point; a
            // positive value marks the side that needs no push.
            if ((lineDist = (localX - x1) * -dy + (localY - y1t) * dx) > 0) {
                return 0;
            }
            
            int lenSq;
            // lenSq is reduced by 1024, so dist is the projection parameter in 1/1024 steps.
            // Example: piece (0,0)-(64,0), point (32,-10): lineDist = -640, lenSq = 4, dist = 2048
            // / 4 = 512, so cx = 32, cy = 0, moveY = 10 << shift, and the method returns -640 / 4
            // = -160.
            int dist = (dx * (localX - x1) + dy * (localY - y1t)) / (lenSq = dx * dx + dy * dy >> 10);
            int cx = x1 + (dx * dist >> 10);
            int cy = y1t + (dy * dist >> 10);
            int moveX = cx - localX << shift;
            int moveY = cy - localY << shift;
            
            // scale is a factor in 1/1024 units; 1024 applies the full correction.
            if (scale != 1024) {
                moveX = moveX * scale >> 10;
                moveY = moveY * scale >> 10;
            }
            
            // Horizontal corrections of 256 or less in world units are dropped; the vertical one
            // is always applied.
            if (moveX > 256 || moveX < -256) {
                pos.x += moveX;
            }
            
            pos.y += moveY;
            
            // outVel gets the piece direction times 1048576 / sqrt(lenSq), shifted down by 10, so
            // its size barely depends on the piece length.
            int inv = 1048576 / GameCore.sqrt(lenSq);
            if (outVel != null) {
                outVel.x = dx * inv >> 10;
                outVel.y = dy * inv >> 10;
            }
            
            // Zero or negative here, larger in size the farther the point is from the line.
            return lineDist / lenSq;
        }
        
        return 0;
    }

    /**
     * Binary search for the piece i with x[i] <= value < x[i+1]. Example: xs 0,10,20,30 and value
     * 15: mid = 1 and 15 lies in [10,20), so 1 is returned. If no piece holds the value, the last
     * mid probed is returned.
     */
    private static int findKeyIndex(short[] arr, int count, int value) {
        int low = 0;
        int high = count - 1;
        int mid;
        int v1;
        int v2;
        
        do {
            int idx;
            v1 = arr[(idx = (mid = low + high >> 1) << 1) + 0];
            v2 = arr[idx + 2];
            
            if (value < v1) {
                high = mid;
            } else {
                low = mid + 1;
            }
        } while ((value < v1 || value >= v2) && low < high);
        
        return mid;
    }

    // squared distance from a point to a line piece, scaled down by 1024
    private static int segmentDistance(int segX1, int segY1, int segX2, int segY2, int pX, int pY) {
        int segDX = segX2 - segX1;
        int segDY = segY2 - segY1;
        int ptDX = pX - segX1;
        int ptDY = pY - segY1;
        int dot;
        
        if ((dot = ptDX * segDX + ptDY * segDY) <= 0) {
            return ptDX * ptDX + ptDY * ptDY >> 10;
        }
        
        int lenSq;
        if (dot >= (lenSq = segDX * segDX + segDY * segDY)) {
            int ex = pX - segX2;
            int ey = pY - segY2;
            return ex * ex + ey * ey >> 10;
        }
        
        return (ptDX * ptDX + ptDY * ptDY >> 10) - (dot >> 10) * (dot >> 10) / (lenSq >> 10);
    }

    /**
     * Linear interpolation in 1/1024 steps. Example: points (0,0) and (64,32), local x 16: frac =
     * 16384 / 64 = 256, y = (256 * 32) >> 10 = 8, then origin y is added and the sum shifted left
     * by shift.
     */
    private int yAt(int segIdx, int worldX) {
        int x;
        x = (x = worldX >> shift) - segOrigin[0 + (segIdx << 1)];
        int count;
        int last = (count = pointCounts[segIdx]) - 1;
        int low;
        short[] arr;
        
        // The piece is clamped to [0, last - 1], so an x outside the points extrapolates along the
        // end piece.
        if ((low = findKeyIndex(arr = segPoints[segIdx], count, x)) < 0) {
            low = 0;
        }
        
        if (low > last - 1) {
            low = last - 1;
        }
        
        int high;
        if ((high = low + 1) > last) {
            high = last;
        }
        
        int p0 = low << 1;
        int p1 = high << 1;
        int frac = ((x - arr[p0]) << 10) / (arr[p1] - arr[p0]);
        int value;
        value = arr[p0 + 1] + (frac * (arr[p1 + 1] - arr[p0 + 1]) >> 10) + segOrigin[1 + (segIdx << 1)];
        return value << shift;
    }
}
