/*
 * Loads, steps and draws the world for one level. loadLevel reads the level's table rows into
 * track, pickup, ring and obstacle ids, rebuilds the two NavMesh layers, configures TileLayer and
 * derives the horizontal limits. startLevel then resets per-run state. Each frame, updateEntities
 * advances every actor, applies ring constraints and pickup triggers, and updateCamera eases the
 * camera toward the player; render then draws tiles, pickups, limit markers, actors and particles
 * from that camera. initialize creates the static layers, effects and scene, so it must run before
 * any level is loaded, started or drawn.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Renderer {
    /**
     * Camera position in fixed point; renderWorld shifts it right by 10 to get pixels. It trails
     * targetX/targetY unless a snap is requested.
     */
    private int cameraX;
    private int cameraY;
    private int targetX;
    private int targetY;
    /**
     * Last pivot computed by updateCamera, before look-ahead and centring; getPosition returns it.
     */
    private int focusX;
    private int focusY;
    public int levelIndex = -1;
    public int layoutId;
    public int levelDataId;
    public int backgroundId;
    public int primaryTrack;
    public int secondaryTrack;
    public int pickupTableId;
    public int obstacleDataId;
    public int sideTrack;
    public int ringDataId;
    public int[] pickupRadii;
    /**
     * Bit i set hides pickup row i in drawPickups. checkTriggers sets it and startLevel clears it,
     * so at most 64 rows can be tracked.
     */
    public long triggeredMask;
    /**
     * Shared scratch vectors: castRay fills pointA and pointB as position and previous position
     * and reads normal back, and drawEntityParts reuses pointA. No caller may hold them across
     * those calls.
     */
    public static final Vec3 pointA = new Vec3();
    public static final Vec3 pointB = new Vec3();
    public static final Vec3 normal = new Vec3();
    public static NavMesh[] layers;
    private int lowerBound;
    private int upperBound;
    /**
     * Set in loadLevel from the bounds table shifted left by 11, and ordered so leftLimit <=
     * rightLimit.
     */
    public int leftLimit;
    public int rightLimit;
    /**
     * Pixel positions of the two limit markers as {leftX, leftY, rightX, rightY}, filled by
     * loadLevel and drawn by renderWorld.
     */
    private static final int[] limitMarkers = new int[4];
    public static final int MBOOSTER_MAX_INSTANCES = 1;
    public static ParticlePool effects;
    private static Vehicle scene;

    public final void setClipRect(int x, int y, int w, int h) {
        // TileLayer.initialize is called before the viewport is set, so the viewport is applied to
        // the freshly initialized layer.
        TileLayer.initialize();
        TileLayer.setViewport(x, y, w, h);
    }

    public final void render(Graphics g) {
        renderWorld(g, false);
    }

    /**
     * Screen-space and world-space translations are applied in a fixed order and undone in reverse
     * at the end, so the Graphics origin leaves this method as it entered.
     */
    private void renderWorld(Graphics g, boolean backgroundOnly) {
        GameCore.pushClip();
        int camX = cameraX >> 10;
        int camY = cameraY >> 10;
        // Only the horizontal offset is clamped, to [minX, maxX - screen width], so the view never
        // shows past the tile map's sides. The vertical offset follows the camera freely.
        int offsetX = GameCore.clamp(camX, TileLayer.minX, TileLayer.maxX - GameCore.getWidth());
        int clipY = g.getClipY();
        int offsetY = camY + clipY;
        g.translate(0, clipY);
        TileLayer.setOrigin(offsetX, offsetY);
        TileLayer.render(g);
        // From here on drawing uses world pixel coordinates: a point at (offsetX, offsetY) lands
        // on the top-left of the clip area.
        g.translate(-offsetX, -offsetY);
        if (pickupTableId >= 0) {
            drawPickups(pickupTableId, triggeredMask, offsetX, offsetY);
        }
        GameCore.drawSpriteAt(10, limitMarkers[0], limitMarkers[1], 0);
        GameCore.drawSpriteAt(10, limitMarkers[2], limitMarkers[3], 0);
        if (!backgroundOnly) {
            int count = GameController.getActorCount();
            // Actors are drawn from the highest index down, so actor 0 is drawn last and appears
            // on top.
            for (int i = count - 1; i >= 0; i--) {
                Bike bike = GameController.getActor(i);
                if (bike.shown) {
                    drawEntity(g, i);
                }
            }

            effects.draw(this);
        }
        g.translate(offsetX, offsetY);
        g.translate(0, -clipY);
        GameCore.popClip();
    }

    public final void onCrash(Bike bike) {
        GameController.onCrash(bike);
    }

    public final void onRespawn(Bike bike) {
        if (bike == GameController.getPlayer()) {
            // Only the player drives the camera, so it snaps back at once when the player
            // respawns.
            updateCamera(true);
        }
    }

    public final void initialize() {
        scene = new Vehicle();
        layers = new NavMesh[2];
        for (int i = 0; i < 2; i++) {
            // Both layers are sized with the same argument; layers[0] alone is flagged onPath and
            // is later built from primaryTrack, which sampleTrack reads for ground heights.
            layers[i] = new NavMesh(5);
        }

        layers[0].onPath = true;
        effects = new ParticlePool();
        // The 3D view is 30 pixels shorter than the screen.
        SceneRenderer.setupView(GameCore.getWidth(), GameCore.getHeight() - 30, null);
    }

    public final void setLevel(int level) {
        loadLevel(level);
    }

    private void loadLevel(int level) {
        levelIndex = level;
        // Tiles and both layers are cleared first, so nothing from a previous level survives into
        // the tables read below.
        TileLayer.releaseAll();
        for (int i = 0; i < 2; i++) {
            layers[i].clear();
        }

        levelDataId = ClipUtil.getTableValue(418, level, 2);
        pickupTableId = ClipUtil.getTableValue(418, level, 4);
        int boundsTable = ClipUtil.getTableValue(418, level, 5);
        primaryTrack = ClipUtil.getTableValue(414, levelDataId, 2);
        secondaryTrack = ClipUtil.getTableValue(414, levelDataId, 3);
        sideTrack = ClipUtil.getTableValue(414, levelDataId, 5);
        ringDataId = ClipUtil.getTableValue(414, levelDataId, 6);
        obstacleDataId = ClipUtil.getTableValue(414, levelDataId, 8);
        int extraTrack = ClipUtil.getTableValue(414, levelDataId, 4);
        layoutId = ClipUtil.getTableValue(414, levelDataId, 0);
        backgroundId = ClipUtil.getTableValue(413, layoutId, 2);
        int spriteId = ClipUtil.getTableValue(413, layoutId, 3);
        int spriteY = ClipUtil.getTableValue(413, layoutId, 4);
        int layerA = ClipUtil.getTableValue(413, layoutId, 5);
        int layerB = ClipUtil.getTableValue(413, layoutId, 6);
        int layerC = ClipUtil.getTableValue(413, layoutId, 7);
        layers[0].build(primaryTrack, true);
        layers[1].build(sideTrack, false);
        TileLayer.loadLayer(0, backgroundId, -1, -1);
        TileLayer.defineSprite(0, spriteId, 0, spriteY, 102);
        TileLayer.loadLayer(1, layerA, layerB, layerC);
        TileLayer.loadLayer(2, layerA, layerB, layerC);
        TileLayer.loadLayer(3, 47, 54, -1);
        TileLayer.loadLayer(4, layerA, layerB, layerC);
        TileLayer.defineLayer(1, secondaryTrack, 0);
        TileLayer.defineLayer(2, primaryTrack, 64);
        TileLayer.defineLayer(3, sideTrack, 0);
        TileLayer.defineLayer(4, extraTrack, 0);
        // Bounds are shifted left by 11 into world units. For example, a stored 100 becomes
        // 204800.
        int left = ClipUtil.getTableValue(boundsTable, 0, 0) << 11;
        int right = ClipUtil.getTableValue(boundsTable, 1, 0) << 11;
        leftLimit = left;
        rightLimit = right;
        // keep leftLimit <= rightLimit
        if (left > right) {
            int swap = leftLimit;
            leftLimit = rightLimit;
            rightLimit = swap;
        }
        // 8192 is 4 << 11, so each inner bound sits four stored units inside its limit.
        lowerBound = leftLimit + 8192;
        upperBound = rightLimit - 8192;
        // The unary minus applies before the shift, so the ground height is negated and then
        // floored by >> 10, giving the marker's screen y.
        limitMarkers[1] = -sampleTrack(leftLimit) >> 10;
        limitMarkers[3] = -sampleTrack(rightLimit) >> 10;
        limitMarkers[0] = leftLimit >> 10;
        limitMarkers[2] = rightLimit >> 10;
    }

    public final void startLevel() {
        effects.clearAll();
        updateCamera(true);
        triggeredMask = 0L;
        if (pickupTableId >= 0) {
            int count = ClipUtil.getHeight(pickupTableId);
            // One radius per path row is rebuilt on every start. checkTriggers indexes this array
            // by row, so it must match the row count of pickupTableId.
            pickupRadii = new int[count];
            for (int i = 0; i < count; i++) {
                int itemId = ClipUtil.getTableValue(198, ClipUtil.getTableValue(pickupTableId, i, 0), 2);
                pickupRadii[i] = ClipUtil.getElement(itemId, 3);
            }
        }

        // The scene wheels are reset before the bike bounds are published and the tile cache is
        // dropped, so the first frame starts from fresh state.
        scene.initWheels();
        Bike.boundLeft = leftLimit;
        Bike.boundRight = rightLimit;
        TileLayer.resetCache();
    }

    public final void updateCamera(boolean snap) {
        Bike bike = GameController.getPlayer();
        int index = GameController.indexOfActor(bike);
        int pivotX;
        int pivotY;
        int dx;
        int dy;
        int[][] points = bike.points;
        // While riding, the pivot is the midpoint of points[0] and points[1], and the velocity is
        // the bike position minus its last midpoint. Otherwise the scene is updated for this
        // actor, and the velocity is taken as heading minus pivot.
        if (bike.isRiding()) {
            int pt0[] = points[0];
            int pt1[] = points[1];
            pivotX = pt0[0];
            pivotY = pt0[1];
            dx = pt1[0];
            dy = pt1[1];
            // Addition binds tighter than the shift, so this is (a + b) >> 1, the midpoint: 100
            // and 300 give 200.
            pivotX = pivotX + dx >> 1;
            pivotY = pivotY + dy >> 1;
            dx = bike.x - bike.lastMidX;
            dy = bike.y - bike.lastMidY;
        } else {
            scene.update(index);
            Vec3 vec = scene.getHeading();
            pivotX = vec.x;
            pivotY = vec.y;
            vec = scene.getPivot();
            dx = pivotX - vec.x;
            dy = pivotY - vec.y;
        }

        focusX = pivotX;
        focusY = pivotY;
        int flags = 0;
        if (snap) {
            flags |= 1;
        }
        // Crashed bikes set 0x20, which turns off the look-ahead in moveCamera without forcing a
        // snap.
        if (bike.crashed) {
            flags |= 0x20;
        }
        moveCamera(pivotX, pivotY, dx, dy, flags);
    }

    private void moveCamera(int x, int y, int velX, int velY, int flags) {
        // look ahead along the motion unless snapping (bit 1) or bit 0x20 is set
        if ((flags & 0x21) == 0) {
            // The velocity is scaled by 8000/1024 (about 7.8) and limited to ±92800. For example,
            // 100 becomes 100 * 8000 >> 10 = 781, and any velocity above about 11878 is cut to
            // 92800.
            velX = GameCore.clamp(velX * 8000 >> 10, -92800, 92800);
            velY = GameCore.clamp(velY * 8000 >> 10, -92800, 92800);
            x += velX;
            y += velY;
        }
        // The pivot is moved so it sits half a screen width from the left and half the play area
        // height from the top. y is negated for the target because screen y grows downward.
        x -= GameCore.getWidth() >> 1 << 10;
        y += GameController.getPlayAreaHeight() >> 1 << 10;
        targetX = x;
        targetY = -y;
        if ((flags & 1) != 0) {
            cameraX = targetX;
            cameraY = targetY;
        } else {
            // Each call closes 800/1024 of the remaining gap. A gap of 1024 shrinks by 800,
            // leaving 224, so the camera settles after a few frames.
            cameraX += (targetX - cameraX) * 800 >> 10;
            cameraY += (targetY - cameraY) * 800 >> 10;
        }
        // Particle effects advance once per camera step, so they are tied to camera updates rather
        // than to render calls.
        effects.update();
    }

    public final void getPosition(int[] out) {
        out[0] = focusX;
        out[1] = focusY;
    }

    public final int getFocusX() {
        // Unlike getPosition, this reads the scene heading directly and ignores the bike points.
        return scene.getHeading().x;
    }

    public final int getRangeLimit(int row) {
        int idx = ClipUtil.getTableValue(418, levelIndex, 3);
        // A negative table id means the level has no range table, so 0 is returned. Otherwise the
        // stored value is shifted by 11, the same scale as leftLimit.
        if (idx < 0) {
            return 0;
        }

        return ClipUtil.getTableValue(idx, row, 0) << 11;
    }

    public final void updateEntities() {
        int count = GameController.getActorCount();
        for (int i = 0; i < count; i++) {
            Bike bike = GameController.getActor(i);
            bike.tickTimer();
            // A riding bike updates its ground state, then ring constraints, then its own physics,
            // so rings act on the previous step's position. A non-riding actor is resolved at the
            // scene centre and heading and then ticked.
            if (bike.isRiding()) {
                updateState(bike);
                updateRings(bike);
                bike.update();
            } else {
                Vec3 vec3 = scene.center();
                resolveState(0, vec3.x, vec3.y);
                vec3 = scene.getHeading();
                resolveState(0, vec3.x, vec3.y);
                scene.tick(i);
            }
            if (bike.shown) {
                updateEntity(bike, i);
            }
            if (pickupTableId >= 0) {
                int posX;
                int posY;
                // Triggers use the bike position while riding and the scene heading otherwise, the
                // same source updateCamera uses for its pivot.
                if (bike.isRiding()) {
                    posX = bike.x;
                    posY = bike.y;
                } else {
                    Vec3 heading = scene.getHeading();
                    posX = heading.x;
                    posY = heading.y;
                }

                checkTriggers(bike, posX, posY, pickupTableId, pickupRadii);
            }
        }

    }

    private void updateRings(Bike bike) {
        if (ringDataId < 0) {
            return;
        }

        int count = ClipUtil.getHeight(ringDataId);
        // Ring rows have four ints each: normal x and y in 1/1024 units at 0 and 1, and the plane
        // distance at 3. Entry 2 is not read here.
        int rings[] = ClipUtil.getIntArray(ringDataId);
        int px = bike.x;
        int py = bike.y;
        int dx = px - bike.lastMidX;
        int dy = py - bike.lastMidY;
        // Positions and motion are shifted down by 5 so the dot products below stay within int
        // range.
        px >>= 5;
        py >>= 5;
        dx >>= 5;
        dy >>= 5;
        boolean onGround = bike.isGrounded();
        // A ring can only be caught while airborne with airTime from 9 to 13 inclusive.
        int airStep = bike.airTime - 9;
        boolean canCatch = !onGround && airStep >= 0 && airStep < 5;
        int offset = 0;
        for (int ring = 0; ring < count; ring++) {
            int bit = 1 << ring;
            if ((bike.caughtRings & bit) != 0) {
                if (onGround) {
                    bike.caughtRings &= ~bit;
                } else {
                    int nx = rings[0 + offset];
                    int ny = rings[1 + offset];
                    // This is the signed distance from the plane: dot(position, normal) >> 10
                    // minus the stored distance. With normal (1024, 0), px = 100 and a stored 80,
                    // dist is 20.
                    int dist = (px * nx + py * ny >> 10) - rings[3 + offset];
                    if (dist < -48) {
                        dist = -48;
                    }
                    if (dist > 48) {
                        dist = 48;
                    }
                    // A caught bike is pulled back toward the plane by at most 48 units. In the
                    // example above, dist 20 gives nx * 20 << 5 >> 10 = 640, so the points shift
                    // by -640 in x. Landing releases the ring.
                    nx *= dist;
                    ny *= dist;
                    int shiftX = nx << 5;
                    int shiftY = ny << 5;
                    bike.shiftPoints(-(shiftX >> 10), -(shiftY >> 10));
                }
            } else if (canCatch) {
                int nx = rings[0 + offset];
                int ny = rings[1 + offset];
                int dist = (px * nx + py * ny >> 10) - rings[3 + offset];
                if (dist > -1000 && dist < 1000) {
                    // This is the motion component along the plane (the normal turned 90 degrees).
                    // A ring is caught only when the bike is within 1000 units of the plane and
                    // moving along it faster than 180.
                    int cross = -ny * dx + nx * dy >> 10;
                    if (cross < 0) {
                        cross = -cross;
                    }
                    if (cross > 180) {
                        bike.caughtRings |= bit;
                    }
                }
            }
            offset += 4;
        }

    }

    public final void updateState(Bike bike) {
        // Only layers[1] is consulted. The result is 2 when it reports ground contact and 0
        // otherwise, and bit 2 of the old frames value is passed in.
        bike.frames = resolveState(bike.frames, bike.x, bike.bounds[1]);
    }

    private static int resolveState(int frames, int x, int y) {
        int state = 0;
        for (int i = 1; i < 2; i++) {
            if (layers[i].updateOnGround((frames & 2) != 0, x, y)) {
                state = 2;
            }
        }

        return state;
    }

    public final int getProgress(int x) {
        int left = leftLimit;
        int right = rightLimit;

        // Maps x to 0..1024 between leftLimit and rightLimit after dropping 15 bits. With left 0,
        // right 100 << 15 and x 50 << 15, this gives (50 << 10) / 100 = 512.
        return ((x >> 15) - (left >> 15) << 10) / ((right >> 15) - (left >> 15));
    }

    public final int sampleTrack(int x) {
        return layers[0].groundAt(x);
    }

    private int resolveCollision(Vec3 pos, Vec3 prev, Vec3 hitNormal, int restitution, int skin) {
        // The obstacle push result seeds the count. Each layer that reports contact (a negative
        // slide) adds its value, so any negative total means the position was moved.
        int hits = pushOutOfObstacles(pos);
        for (int i = 0; i < 2; i++) {
            int slid = layers[i].slide(pos, hitNormal, skin);
            if (slid < 0) {
                if (restitution != 0) {
                    int dx = pos.x - prev.x;
                    int dy = pos.y - prev.y;
                    int nx = hitNormal.x;
                    int ny = hitNormal.y;
                    // With restitution r, the part of the step pos - prev that lies along the hit
                    // normal is scaled by r/1024 and removed. With r = 1024 and a unit normal,
                    // motion into the surface is cancelled fully.
                    int dot = dx * nx + dy * ny >> 10;
                    int push = (dot * restitution) >> 10;
                    pos.x -= (nx * push) >> 10;
                    pos.y -= (ny * push) >> 10;
                }

                hits += slid;
            }
        }

        return hits;
    }

    public final int castRay(int[] src, int[] outNormal, int restitution, int skin) {
        pointA.set(src[0], src[1], 0);
        pointB.set(src[2], src[3], 0);
        normal.set(0, 0, 0);
        int hits = resolveCollision(pointA, pointB, normal, restitution, skin);
        // The input array and normal are written back only when something was hit; otherwise src
        // and outNormal keep their values.
        if (hits < 0) {
            src[0] = pointA.x;
            src[1] = pointA.y;
            outNormal[0] = normal.x;
            outNormal[1] = normal.y;
        }
        return hits;
    }

    private int pushOutOfObstacles(Vec3 vec) {
        if (obstacleDataId < 0) {
            return 0;
        }

        int px = vec.x >> 5;
        int py = vec.y >> 5;
        int count = ClipUtil.getHeight(obstacleDataId);
        // Obstacle rows have three shorts each: shape id, then x and y, which are shifted left by
        // 6. Shape rows give box offsets at 0, 1, 3 and 4.
        short rows[] = ClipUtil.getShortArray(obstacleDataId);
        int hits = 0;
        int offset = 0;
        for (int i = 0; i < count; i++) {
            int shapeId = rows[offset + 0];
            int baseX = rows[offset + 1] << 6;
            int baseY = rows[offset + 2] << 6;
            int box[] = ClipUtil.getIntArray(shapeId);
            int left = baseX + box[0];
            int top = baseY + box[1];
            int right = baseX + box[3];
            int bottom = baseY + box[4];
            if (px >= left && px < right && py >= top && py < bottom) {
                int dx1 = px - left;
                int dx2 = right - px;
                int dy1 = py - top;
                int dy2 = bottom - py;
                int minX = dx1 < dx2 ? dx1 : dx2;
                int minY = dy1 < dy2 ? dy1 : dy2;
                int push = 0;
                // The point is pushed out along the axis of smallest penetration, toward the
                // nearer edge. For px 10 in 0..100 and py 50 in 0..100, minX is 10 < 50, so x
                // moves by -(10 << 5) = -320 and the result is -10.
                if (minX < minY) {
                    push = minX != dx1 ? minX : -minX;
                    push <<= 5;
                    vec.x += push;
                    push = (push <= 0) ? push : -push;
                    push >>= 5;
                } else {
                    push = minY != dy1 ? minY : -minY;
                    push <<= 5;
                    vec.y += push;
                    push = (push <= 0) ? push : -push;
                    push >>= 5;
                }

                // The return value is the negated depth of the last overlapping obstacle in the
                // row order, not a sum; it is 0 when none overlap.
                hits = push;
            }
            offset += 3;
        }

        return hits;
    }

    private void drawEntity(Graphics g, int index) {
        drawEntityLayers(g, index);
    }

    private void drawEntityLayers(Graphics g, int index) {
        Bike bike = GameController.getActor(index);
        scene.update(index);
        SceneRenderer.captureCamera(g);
        int modelId = ClipUtil.getTableValue(198, bike.params[3], 1);
        Transform3 transform = scene.getVelocity(false);
        Vec3 vec = scene.getOrigin();
        SceneRenderer.setCurrentFrame(1);
        int brightness = SceneRenderer.getBrightness();
        // Replay actors are drawn at brightness 1. The previous brightness is saved first and
        // restored at the end.
        SceneRenderer.setBrightness(bike.replayEnabled ? 1 : brightness);
        drawModel(g, modelId, transform, vec);
        transform = scene.getAcceleration();
        vec = scene.getWheelOffset(false);
        // Model 0 is drawn at each of the two wheel offsets, both with the acceleration transform.
        drawModel(g, 0, transform, vec);
        vec = scene.getWheelOffset(true);
        drawModel(g, 0, transform, vec);
        if (!bike.isRiding()) {
            // For a non-riding actor, the body and wheels are flushed before the parts are queued,
            // so the parts are flushed separately.
            SceneRenderer.flushQueue(g);
        }
        drawEntityParts(g, index, bike);
        SceneRenderer.flushQueue(g);
        SceneRenderer.applyCamera(g);
        SceneRenderer.setBrightness(brightness);
    }

    private void drawEntityParts(Graphics g, int index, Bike bike) {
        int type = bike.riderRow;
        for (int part = 0; part < 5; part++) {
            // For each of the five parts, table 425 gives a column, and the rider's row of table
            // 424 at that column gives the item. A negative model id means nothing is worn in that
            // slot.
            int column = ClipUtil.getTableValue(425, part, 2);
            int itemId = ClipUtil.getTableValue(424, type, column);
            int modelId = ClipUtil.getTableValue(198, itemId, 1);
            if (modelId >= 0) {
                Transform3 transform = scene.getWheelVelocity(part);
                pointA.copyFrom(scene.getWheelPosition(part));
                // pointA is a copy, so raising it by 2500 leaves the scene's wheel position
                // untouched.
                pointA.y += 2500;
                drawModel(g, modelId, transform, pointA);
            }
        }

    }

    private void drawModel(Graphics g, int modelId, Transform3 transform, Vec3 vec) {
        drawModelScaled(g, modelId, transform, vec, 1024);
    }

    private static void drawModelScaled(Graphics g, int modelId, Transform3 transform, Vec3 vec, int scale) {
        SceneRenderer.drawModel(g, modelId, transform, vec, scale);
    }

    private static void drawPickups(int tableId, long hiddenMask, int viewX, int viewY) {
        short rows[] = ClipUtil.getShortArray(tableId);
        int count = ClipUtil.getHeight(tableId);
        int offset = 0;
        int viewRight = viewX + GameCore.getWidth();
        int viewBottom = viewY + GameCore.getHeight();
        for (int i = 0; i < count; i++) {
            // A zero mask skips the per-row bit test. Any row whose bit is set has been triggered
            // and is not drawn.
            if (hiddenMask == 0L || (hiddenMask & 1L << i) == 0L) {
                int itemId = rows[0 + offset];
                int worldX = rows[1 + offset] << 6;
                // The stored y is negated after the shift, so world y grows upward. It is then
                // halved five times to pixels and culled against the screen rectangle starting at
                // the view origin.
                int worldY = -rows[2 + offset] << 6;
                int screenX;
                int screenY;
                if ((screenX = worldX >> 5) >= viewX && screenX <= viewRight && (screenY = worldY >> 5) >= viewY && screenY <= viewBottom) {
                    int spriteId = ClipUtil.getTableValue(198, itemId, 0);
                    int frames = GameCore.getItemFrameCount(spriteId);
                    // The pickup animation steps one frame every two game ticks and wraps at the
                    // sprite's frame count.
                    int frame = (GameController.tick >> 1) % frames;
                    GameCore.drawSpriteAt(spriteId, screenX, screenY, frame);
                }
            }
            offset += 3;
        }

    }

    public static void drawWorldSprite(int spriteId, int x, int y, int frame) {
        // World coordinates are halved five times into pixels, with y negated so upward world y
        // draws higher on screen.
        GameCore.drawSpriteAt(spriteId, x >> 5, -(y >> 5), frame);
    }

    private void checkTriggers(Bike bike, int x, int y, int tableId, int radii[]) {
        x >>= 5;
        y >>= 5;
        // bike.elapsed is used as this bike's bitmask of rows already collected, one bit per
        // pickup row, and is written back after the loop.
        long collected = bike.elapsed;
        short rows[] = ClipUtil.getShortArray(tableId);
        int count = ClipUtil.getHeight(tableId);
        int offset = 0;
        for (int i = 0; i < count; i++) {
            long bit = 1L << i;
            if ((collected & bit) == 0L) {
                int radius = radii[i];
                int itemX = rows[1 + offset] << 6;
                int itemY = rows[2 + offset] << 6;
                long dx = x - itemX;
                long dy = y - itemY;
                long distSq = (dx * dx + dy * dy) >> 10;
                // The squared distance is scaled down by 1024 before comparison. Each row's radius
                // from pickupRadii adds to a base of 1024.
                if (distSq < radius + 1024) {
                    int itemId = rows[0 + offset];
                    // The item's action comes from table 422, found by matching column 2; if no
                    // row matches, action 0 is applied.
                    int row = ClipUtil.findRow(422, 2, itemId);
                    int action = 0;
                    if (row >= 0) {
                        action = ClipUtil.getTableValue(422, row, 3);
                    }

                    // The row is marked collected for this bike even if applyAction fails. Only a
                    // successful action hides it for everyone through triggeredMask and spawns
                    // effect 4 at the item.
                    collected |= bit;
                    if (GameController.applyAction(bike, action)) {
                        triggeredMask |= bit;
                        effects.spawn(4, itemX, itemY, 0, 512);
                    }
                }
            }
            offset += 3;
        }

        bike.elapsed = collected;
    }

    private void updateEntity(Bike bike, int index) {
        if (bike.isRiding()) {
            // Riding bikes only emit their pending hit effects; other actors are drawn through the
            // scene.
            applyHits(bike.markers, bike.points);
            return;
        }
        scene.draw(this, index);
    }

    public final void applyHits(byte hits[], int segments[][]) {
        int count = hits.length;
        for (int i = 0; i < count; i++) {
            int kind = hits[i];
            if (kind != 0) {
                int segment[] = segments[i];
                int x0 = segment[0] >> 5;
                int y0 = segment[1] >> 5;
                int x1 = segment[2] >> 5;
                int y1 = segment[3] >> 5;
                // Each effect starts at the segment's first point, with a direction of first minus
                // second point, in coordinates shifted down by 5.
                effects.spawn(kind, x0, y0, x0 - x1, y0 - y1);
            }
            // Every marker is cleared after reading, so each hit spawns its effect only once.
            hits[i] = 0;
        }

    }

    public final void drawPickupIcon(int itemId) {
        int x = GameCore.getWidth() >> 1;
        // The icon is centred horizontally, and vertically within the screen height left after the
        // current Engine's height value for index 3, offset by its top.
        int y = Engine.getTop() + (GameCore.getHeight() - Engine.getHeight(Engine.getCurrent(), 3) >> 1);
        int spriteId = ClipUtil.getTableValue(198, itemId, 0);
        int frames = GameCore.getItemFrameCount(spriteId);
        // The animation advances one frame every four frame counts.
        int frame = (GameCore.getFrameCount() >> 2) % frames;
        GameCore.drawSpriteAt(spriteId, x, y, frame);
    }

    public final int[] getViewport() {
        // The returned array is the layer's own viewRect.
        return TileLayer.viewRect;
    }
}
