/*
 * Holds one level's state in static fields and runs it frame by frame. It joins one map document
 * per street segment into a single vertical track, keeps a camera on it, updates the player, the
 * projectile ring and a fixed pool of world objects, and draws them. load() must run before any
 * other call: it builds documents, segmentDocument, segmentOffset and segmentStart, creates the
 * actors and fills the pool from the first visible segments. tick() then advances actors, objects,
 * camera, level triggers and object streaming, and render() draws the visible segments from far to
 * near. free() nulls the documents and the pool, so tick and render must not run again until the
 * next load.
 */
import javax.microedition.lcdui.Displayable;

public class World {
    private static int elapsedTime;
    /**
     * Drawing area on screen as {x, y, width, height}. It starts as the full screen, elemDebug
     * insets it in tick, and resetViewport restores it.
     */
    private static int[] viewport =
    {
        0, 0, DeviceController.screenWidth, DeviceController.screenHeight
    };
    /**
     * Written only by updateCamera: the world focus point shifted by the pan percentages of the
     * viewport, then shifted left 10 bits.
     */
    private static int cameraX;
    private static int cameraY;
    /**
     * Sums delta while a pan key is held and sets the pan acceleration. It returns to 0 when the
     * key is released or the opposite key is held too.
     */
    private static int panXCounter;
    private static int panYCounter;
    /**
     * Focus offset as a percentage of viewport width and height. load sets 60 and 84, and
     * cameraDebug keys clamp it to 0..98.
     */
    private static int panXPercent;
    private static int panYPercent;
    /**
     * Pan speeds in 10-bit fixed point per 1000 delta units: 51200 is 50<<10, 409600 is 400<<10
     * and 204800 is 200<<10. After 500 units held, speed = 51200 + 500*204800/1000 = 153600, which
     * is 150 pixels per 1000 units.
     */
    private static int panBaseSpeed = 51200;
    private static int panMaxSpeed = 409600;
    private static int panAcceleration = 204800;
    /**
     * Holds one MapResource per distinct street segment id. segmentDocument maps each segment
     * index to a slot here, so repeated street segments share one loaded document.
     */
    private static MapResource[] documents;
    private static int[] segmentDocument;
    /**
     * segmentOffset is the horizontal pixel shift added to each segment's cellX so its exit marker
     * lines up with the previous segment's entry. segmentStart is the cumulative top y of each
     * segment.
     */
    private static int[] segmentOffset;
    private static int[] segmentStart;
    private static BitmapFont loader;
    private static int worldX;
    private static int worldY;
    /**
     * Physics.computeReach of the segment the camera is in. It is refreshed on every segment
     * change and on load.
     */
    private static int currentZone;
    private static int currentSegment;
    /**
     * Fixed capacity of the activeObjects pool. loadObjectsForSegment logs and skips an object
     * when all slots are taken.
     */
    private static int maxObjects = 35;
    /**
     * Set by findSelectedElement while drawDebug is on. Both are -1 when the focus point lies
     * inside no element of the current segment.
     */
    private static int selectedLayer;
    private static int selectedElement;
    /**
     * A single FrameAnimator shared by all static elements. prepareRenderer reconfigures it on
     * each call, so its result must be used before the next call.
     */
    private static FrameAnimator tileRenderer;
    /**
     * Pool of pooled map objects; a null slot is free. Each object is identified by level, chunkX
     * and chunkY, which hold the segment, layer and element it came from.
     */
    public static WorldObject[] activeObjects;
    /**
     * Slot 0 holds the player (SwingLevel) and slots 1..9 hold projectiles. nextActorSlot is the
     * next projectile to reuse, and it wraps back to 1, never to 0.
     */
    private static Entity[] actors;
    private static int nextActorSlot;
    /**
     * The visible segment range when objects were last streamed. tick reloads when the current
     * range reaches past either end.
     */
    private static int lastFarSegment;
    private static int lastNearSegment;
    /**
     * -1 means idle. load sets it to 0, and tick adds delta while it is 0 or more. In mode 0 the
     * street's messages open once it reaches 500; in other modes a hint opens on the first tick.
     */
    private static int reloadTimer = -1;
    /**
     * Fixed-point launch value handed to projectiles; 56320 is 55<<10. Debug keys move it in steps
     * of 3072 (3<<10) within 0..92160 (90<<10).
     */
    public static int throttle = 56320;
    private static AnchorPoint spareRect = new AnchorPoint();
    /**
     * Reusable {x, y, w, h} buffer for findSelectedElement and for the group-0 rect read during
     * load.
     */
    private static int[] scratchBounds = {-1, -1, -1, -1};
    /**
     * Twenty AnchorPoints, created lazily by findHighlights and refilled on each call. Only the
     * first highlightCount entries are valid.
     */
    public static AnchorPoint[] highlights;
    public static int highlightCount;
    /**
     * Scratch rectangles for findHighlights: hitBounds takes each element's bounds and
     * targetBounds the search square.
     */
    private static int[] hitBounds = {-1, -1, -1, -1};
    private static int[] targetBounds = {-1, -1, -1, -1};
    /**
     * For each street index from GameData.getCurrentStreet, the ids that tick queues into
     * MessageDialog in mode 0. It needs a row for every street index that can occur.
     */
    private static int[][] typeObjectIds =
    {{570360093, 570360094}, {570360095, 570360096, 570360098}, {570360100, 570360101, 570360102}, {570360103, 570360104, 570360105, 570360106}, {570360107, 570360108, 570360109, 570360110}, {570360111, 570360112}, {570360113, 570360114, 570360115, 570360116, 570360116}, {570360117, 570360118, 570360119, 570360120, 570360121}, {570360122}, {570360123, 570360124, 570360125, 570360126}};
    public static int[][] extraObjectIds = {{570360127}, {570360128}, {570360129}, {570360130, 570360131, 570360132}, {570360133}, {570360135, 570360136}};
    /**
     * These hold element y coordinates from getElementY, found by getFinishX, getCheckpointX and
     * getBonusX. tick compares them with the player's getScreenY. checkpointX and bonusX are -1
     * when the level has no such marker.
     */
    private static int finishX;
    private static int checkpointX;
    private static int bonusX;
    private static int[][] clipCache;
    /**
     * Reset to 0 by each load.
     */
    public static int loadCounter = 0;
    
    /**
     * Camera position in pixels; cameraX and cameraY are fixed-point with 10 fractional bits.
     */
    private static int getCameraPixelX() { return cameraX >> 10; }
    private static int getCameraPixelY() { return cameraY >> 10; }

    public World()
    {
    }

    /**
     * Order matters here. Physics, effects, the HUD and the clock advance even when paused.
     * Objects, actors, triggers, key shortcuts, camera follow, object streaming, GameData and the
     * message timer run only when not paused.
     */
    public static void tick(int delta, boolean paused)
    {
        // The inset is applied again every tick, because the viewport check at the end of tick
        // restores full screen whenever the height is neither full screen nor full screen minus
        // one HUD row.
        if (DebugFlags.elemDebug)
        {
            viewport[0] = 15;
            viewport[1] = 5;
            viewport[2] = DeviceController.screenWidth - 20;
            viewport[3] = DeviceController.screenHeight - 45;
        }
        // This uses the world position left by the previous tick, since the camera is only moved
        // further down.
        Physics.moveOrigin(delta, worldX, worldY);
        Effects.update(delta);
        HudOverlay.update(delta);
        elapsedTime += delta;
        // When paused, the frame ends here: actors and objects keep their state, and no triggers,
        // input or camera updates run.
        if (paused)
            return;
        // With drawDebug on, objects and actors are not updated, so the camera moves only by debug
        // panning.
        if (DebugFlags.drawDebug)
            ;
        else
            updateObjects(delta);
        if (DebugFlags.drawDebug)
            ;
        else
            updateActors(delta);
        // This fires on every tick the player's screen y is past the marker, not just once. The >
        // 0 guard skips it when getCheckpointX found no marker and returned -1.
        if (actors[0].getScreenY() > checkpointX && checkpointX > 0)
        {
            GameData.startTimedLevel();
        }
        if (!MessageDialog.isActive() && actors[0].getScreenY() > bonusX && bonusX > 0)
        {
            GameData.markPendingComplete();
        }
        // Excluding states 104 and 103 makes this run once, because setState(104) here blocks the
        // next tick. Level type 4 ends through endLevel(false); every other type uses
        // onLevelComplete.
        if (actors[0].getScreenY() > finishX && GameMain.state != 104 && GameMain.state != 103)
        {
            ((SwingLevel) actors[0]).requestSwing();
            GameMain.setState(104);
            if (GameData.getLevelType() == 4)
                GameData.endLevel(false);
            else
                GameData.onLevelComplete();
        }
        // At most one shortcut runs per tick: key 8192 restores targets and enters state 104,
        // otherwise key 2048 resets counters and enters state 103. Each sets stateChanged.
        if (GameMain.playing)
            if (KeyInput.wasDown(8192))
            {
                GameData.restoreTargets();
                GameMain.setState(104);
                GameMain.stateChanged = true;
            } else
            if (KeyInput.wasDown(2048))
            {
                GameData.resetCounters();
                GameMain.setState(103);
                GameMain.stateChanged = true;
            }
        // Restarts the player at the start of the segment the camera is in.
        if (GameMain.playing && KeyInput.wasDown(1048576))
            ((SwingLevel) actors[0]).restartAt(getCurrentSegment());
        if (DebugFlags.noSpriteScaling)
            handlePanInput(delta);
        // During a dialog or in state 103 the camera stays where it is, though updateCamera still
        // recomputes it and may apply cameraDebug keys. Otherwise it follows the player through
        // Physics.worldX/worldY. drawDebug skips both.
        if (DebugFlags.drawDebug)
            ;
        else
        if (MessageDialog.isActive() || GameMain.state == 103)
        {
            updateCamera();
        } else
        {
            setWorldPosition(Physics.worldX(actors[0].getPosX(), actors[0].getPosY(), 0), Physics.worldY(actors[0].getPosX(), actors[0].getPosY(), 0));
        }
        if (DebugFlags.drawDebug)
            findSelectedElement();
        if (DebugFlags.noSpriteScaling)
        {
            DebugFlags.logLine((new StringBuffer()).append("wx=").append(worldX).append(" wy=").append(worldY).toString());
            if (selectedElement != -1)
                DebugFlags.logLine((new StringBuffer()).append("seg=").append(getCurrentSegment()).append(" lay=").append(selectedLayer).append(" elem=").append(selectedElement).toString());
            else
                DebugFlags.logLine((new StringBuffer()).append("seg=").append(getCurrentSegment()).toString());
        }
        if (DebugFlags.miscDebug)
            findHighlights(worldX, worldY, 19);
        // Objects on the segment just outside each end of the range are dropped. Only the far end
        // is loaded, so moving back toward lower segments adds nothing.
        if (getMaxSegment() > lastFarSegment || getMinSegment() < lastNearSegment)
        {
            removeFarObjects(getMinSegment(), getMaxSegment());
            loadObjectsForSegment(getMaxSegment());
            lastFarSegment = getMaxSegment();
            lastNearSegment = getMinSegment();
        }
        // Runs every unpaused tick, after streaming has settled the pool.
        updateSlopeObjects();
        GameData.update(delta);
        if (GameData.isLevelOver())
            GameMain.setState(103);
        // In mode 0 the timer waits 500 delta units. Then, for streets 2, 5 and 8 without the
        // ability, it adds a choice, queues that street's ids and shows the first. In other modes
        // a hint shows as soon as the timer is 0 or more. Both set the timer back to -1.
        if (GameData.getMode() == 0)
        {
            if (reloadTimer >= 500)
            {
                int streetIndex = GameData.getCurrentStreet();
                if (!GameData.hasAbilityForStreet() && (streetIndex == 2 || streetIndex == 5 || streetIndex == 8))
                    MessageDialog.showChoice();
                for (int i = 0; i < typeObjectIds[streetIndex].length; i++)
                    MessageDialog.addLine(typeObjectIds[streetIndex][i]);

                MessageDialog.showNextLine();
                reloadTimer = -1;
            }
        } else
        if (reloadTimer >= 0)
        {
            MessageDialog.showHint();
            reloadTimer = -1;
        }
        // Counts only while armed, so after -1 the timer stays idle until the next load.
        if (reloadTimer >= 0)
            reloadTimer += delta;
        MessageDialog.update(delta);
        // Any viewport height other than full screen or full screen minus a HUD row is restored to
        // full screen. This also applies to the landscape layout set up in load.
        if (viewport[3] != DeviceController.screenHeight && viewport[3] != DeviceController.screenHeight - HudOverlay.getRowHeight())
            resetViewport();
    }

    /**
     * Activates pooled objects whose document flag at sub-index 1 is above 0 and whose x is less
     * than one segment length past the player's. Objects behind the player also pass the test. The
     * length is the next segment's start minus the current one's, or the previous difference on
     * the last segment. With segmentStart 800 and 1100 the limit is 300<<10 = 307200.
     */
    public static void updateSlopeObjects()
    {
        int currentSeg = getCurrentSegment();
        int segmentLength = 0;
        if (currentSeg < segmentStart.length - 1)
            segmentLength = segmentStart[currentSeg + 1] - segmentStart[currentSeg];
        else
            segmentLength = segmentStart[currentSeg] - segmentStart[currentSeg - 1];
        for (int i = 0; i < activeObjects.length; i++)
            if (activeObjects[i] != null && activeObjects[i].getPosX() - actors[0].getPosX() < segmentLength << 10 && getDocument(activeObjects[i].level).findSubIndex(activeObjects[i].chunkX, activeObjects[i].chunkY, 1) > 0)
                activeObjects[i].activate();

    }

    /**
     * With DebugFlags.paused, keys 2048 and 8192 lower or raise throttle. With drawDebug, key
     * 524288 moves the player to the camera focus, and held keys pan: 256 raises y, 128 lowers y,
     * 64 lowers x and 32 raises x, each speeding up the longer it is held.
     */
    private static void handlePanInput(int delta)
    {
        if (DebugFlags.paused)
        {
            if (KeyInput.wasDown(2048))
            {
                throttle -= 3072;
                if (throttle < 0)
                    throttle = 0;
            }
            if (KeyInput.wasDown(8192))
            {
                throttle += 3072;
                if (throttle > 92160)
                    throttle = 92160;
            }
        }
        if (DebugFlags.drawDebug)
        {
            if (KeyInput.wasDown(524288))
                actors[0].setPosition(Physics.toLocalX(worldX, worldY, 0), Physics.toLocalY(worldX, worldY, 0), 0);
            if (KeyInput.isHeld(256))
            {
                panYCounter += delta;
                int panYSpeed;
                // The loop only clamps the speed. With 2000 delta units held, 51200 +
                // 2000*204800/1000 = 460800, which is cut to 409600.
                for (panYSpeed = panBaseSpeed + (int) (((long) panYCounter * panAcceleration) / 1000); panYSpeed > panMaxSpeed;)
                    panYSpeed = panMaxSpeed;

                // Holding both vertical keys stops panning and restarts the acceleration.
                if (!KeyInput.isHeld(128))
                    panCamera(0, (delta * panYSpeed) / 1000);
                else
                    panYCounter = 0;
            } else
            if (KeyInput.isHeld(128))
            {
                panYCounter += delta;
                int panYSpeed;
                for (panYSpeed = panBaseSpeed + (int) (((long) panYCounter * panAcceleration) / 1000); panYSpeed > panMaxSpeed;)
                    panYSpeed = panMaxSpeed;

                panCamera(0, (-delta * panYSpeed) / 1000);
            } else
            {
                panYCounter = 0;
            }
            if (KeyInput.isHeld(64))
            {
                panXCounter += delta;
                int panXSpeed;
                for (panXSpeed = panBaseSpeed + (int) (((long) panXCounter * panAcceleration) / 1000); panXSpeed > panMaxSpeed;)
                    panXSpeed = panMaxSpeed;

                if (!KeyInput.isHeld(32))
                    panCamera((-delta * panXSpeed) / 1000, 0);
                else
                    panXCounter = 0;
            } else
            if (KeyInput.isHeld(32))
            {
                panXCounter += delta;
                int panXSpeed;
                for (panXSpeed = panBaseSpeed + (int) (((long) panXCounter * panAcceleration) / 1000); panXSpeed > panMaxSpeed;)
                    panXSpeed = panMaxSpeed;

                panCamera((delta * panXSpeed) / 1000, 0);
            } else
            {
                panXCounter = 0;
            }
        }
    }

    /**
     * Takes fixed-point offsets, moves the focus by whole pixels and rebuilds the camera, which
     * may also change currentSegment.
     */
    private static void panCamera(int x, int y)
    {
        worldX += x >> 10;
        worldY += y >> 10;
        updateCamera();
    }

    /**
     * Only the new segment decides the zone.
     */
    private static void onZoneChanged(int oldSegment, int newSegment)
    {
        currentZone = Physics.computeReach(newSegment);
    }

    /**
     * Recomputing the camera here keeps cameraX, cameraY and currentSegment in step with the new
     * focus.
     */
    private static void setWorldPosition(int x, int y)
    {
        worldX = x;
        worldY = y;
        updateCamera();
    }

    /**
     * throttle is reset to 55<<10 on every launch, dropping any debug change. Slots rotate 1..9,
     * so the tenth launch in a row reuses slot 1.
     */
    public static void spawnProjectile(int posX, int posY, int angle)
    {
        throttle = 55;
        throttle <<= 10;
        if (GameFlow.audioPlaying)
            GameMain.startAudio(0, false, true);
        ((Projectile) actors[nextActorSlot]).launch(posX, posY, angle, -1, -1, -1, throttle);
        nextActorSlot++;
        if (nextActorSlot == actors.length)
            nextActorSlot = 1;
    }

    /**
     * While a dialog is up or the state is 103, each actor gets clearMoved instead of update, so
     * none of them moves.
     */
    private static void updateActors(int delta)
    {
        for (int i = 0; i < actors.length; i++)
            if (MessageDialog.isActive() || GameMain.state == 103)
                actors[i].clearMoved();
            else
                actors[i].update(delta);

    }

    /**
     * segmentAt picks the segment from worldY. The zone hook runs before currentSegment is
     * overwritten, so it still sees the old value. The shift applies to the whole difference. For
     * example, viewport width 240 at 60 percent gives 144, so worldX 480 puts the camera's left
     * edge at 336.
     */
    private static void updateCamera()
    {
        int seg = segmentAt(worldX, worldY);
        if (currentSegment != seg)
            onZoneChanged(currentSegment, seg);
        currentSegment = seg;
        if (DebugFlags.cameraDebug)
        {
            if (KeyInput.wasDown(8192))
                panXPercent--;
            if (KeyInput.wasDown(2048))
                panXPercent++;
            if (KeyInput.wasDown(524288))
                panYPercent++;
            if (KeyInput.wasDown(131072))
                panYPercent--;
            if (panXPercent < 0)
                panXPercent = 0;
            if (panYPercent < 0)
                panYPercent = 0;
            if (panXPercent > 98)
                panXPercent = 98;
            if (panYPercent > 98)
                panYPercent = 98;
            DebugFlags.logLine((new StringBuffer()).append("px=").append(panXPercent).append(" py=").append(panYPercent).toString());
        }
        cameraX = worldX - (viewport[2] * panXPercent) / 100 << 10;
        // Adding here puts the camera's top edge above the focus, because world y grows upward.
        // Height 320 at 84 percent places it 268 pixels above worldY.
        cameraY = worldY + (viewport[3] * panYPercent) / 100 << 10;
    }

    /**
     * Checks every element of every group in the current segment's document against the focus
     * point, with inclusive edges. When several match, the last one scanned wins.
     */
    private static void findSelectedElement()
    {
        selectedElement = -1;
        selectedLayer = -1;
        int seg = getCurrentSegment();
        if (seg > -1)
            for (int layer = 0; layer < getDocument(seg).groupCount(); layer++)
                for (int elem = 0; elem < getDocument(seg).getGroupSize(layer); elem++)
                {
                    getElementBounds(seg, layer, elem, scratchBounds);
                    int myWorldX = World.worldX;
                    int myWorldY = World.worldY;
                    if (myWorldX >= scratchBounds[0] && myWorldX <= scratchBounds[0] + scratchBounds[2] && myWorldY >= scratchBounds[1] && myWorldY <= scratchBounds[1] + scratchBounds[3])
                    {
                        selectedLayer = layer;
                        selectedElement = elem;
                    }
                }

    }

    /**
     * Steps back one segment when the previous segment's top edge lands above the viewport's
     * bottom edge on screen, which makes that segment visible. It never looks further back than
     * one segment.
     */
    private static int getMinSegment()
    {
        int minSeg = getCurrentSegment();
        if (minSeg == 0)
            return 0;
        if (toScreenY(segmentStart[minSeg - 1]) < viewport[1] + viewport[3])
            minSeg--;
        return minSeg;
    }

    /**
     * Returns the highest segment index that may be visible, never beyond the last segment.
     */
    private static int getMaxSegment()
    {
        int maxSeg = getCurrentSegment();
        if (maxSeg >= GameData.getNumberOfSegments() - 1)
            return GameData.getNumberOfSegments() - 1;
        // advance while the segment's end is still below the top of the viewport
        for (; maxSeg < GameData.getNumberOfSegments() - 1 && toScreenY(segmentStart[maxSeg]) >= viewport[1]; maxSeg++);
        return maxSeg;
    }

    /**
     * Clips to the viewport and fills the background, then draws the road. Group 1 of every
     * visible segment is drawn first, so it lies beneath all of group 3. Group 3 is then drawn
     * with the actors between its segments, then effects and any actors still reporting
     * !hasMoved(). The HUD and dialog come last, on the full screen.
     */
    public static void render()
    {
        Graphics.setClip(viewport[0], viewport[1], viewport[2], viewport[3]);
        int currentSegment = getCurrentSegment();
        int maxSegment = getMaxSegment();
        int minSegment = getMinSegment();
        Graphics.setColor(4563749);
        Graphics.fillRect(viewport[0], viewport[1], viewport[2], viewport[3]);
        drawRoadBackground();
        int layer;
        int groupSize;
        // The loop runs from the farthest segment to the nearest, so nearer segments paint over
        // farther ones.
        for (int seg = maxSegment; seg >= minSegment; seg--)
        {
            layer = 1;
            groupSize = getDocument(seg).getGroupSize(layer);
            for (int elm = 0; elm < groupSize; elm++)
                renderElement(seg, layer, elm);
        }

        for (int seg = maxSegment; seg >= minSegment; seg--)
        {
            layer = 3;
            groupSize = getDocument(seg).getGroupSize(layer);
            // Before each segment's group 3, every projectile that is not hidden and sits more
            // than 120 pixels left of the road line gets applyTileStep.
            for (int actor = actors.length - 1; actor >= 1; actor--)
                if (!((Projectile) actors[actor]).isHidden() && projectToRoad(actors[actor].getScreenX(), actors[actor].getScreenY()) < -120)
                    actors[actor].applyTileStep();

            for (int elm = 0; elm < groupSize; elm++)
                renderElement(seg, layer, elm);

            // Within the current segment the player is handled after the scenery, if it has not
            // reported moving yet.
            if (seg == currentSegment && !actors[0].hasMoved())
                actors[0].applyTileStep();
        }

        Effects.paint();
        // Here seg counts over actor slots, not segments. Every actor still reporting !hasMoved()
        // gets applyTileStep after Effects.paint.
        for (int seg = actors.length - 1; seg >= 0; seg--)
            if (!actors[seg].hasMoved())
                actors[seg].applyTileStep();

        // The HUD and dialog lie outside the viewport clip, so the full screen clip is restored
        // first.
        Graphics.setClip(0, 0, DeviceController.screenWidth, DeviceController.screenHeight);
        HudOverlay.paint();
        MessageDialog.render();
    }

    /**
     * Cell type 2 (sub-index 22) marks a pooled object found through findObjectAt, which may be
     * null if the object is not loaded. Any other type is drawn as a static tile through the
     * shared tileRenderer.
     */
    public static void renderElement(int seg, int layer, int elem)
    {
        int cellType = getDocument(seg).findSubIndex(layer, elem, 22);
        if (cellType == 2)
        {
            WorldObject obj = findObjectAt(seg, layer, elem);
            renderObject(obj);
        } else
        {
            placeElement(seg, layer, elem, cellType);
        }
    }

    /**
     * Skips objects flagged at sub-index 24, objects above the camera's top edge, and objects more
     * than 32 pixels left of its left edge. The local objX holds getScreenY() and objY holds
     * getScreenX(). For a current-segment object whose cell field is not 30, the player first gets
     * applyTileStep when it has not moved and is beyond the object on both axes.
     */
    public static void renderObject(WorldObject obj)
    {
        if (obj == null)
            return;
        if (getDocument(obj.level).findSubIndex(obj.chunkX, obj.chunkY, 24) > 0)
            return;
        int objX = obj.getScreenY();
        if (objX > getCameraPixelY())
            return;
        int objY = obj.getScreenX();
        if (objY < getCameraPixelX() - 32)
            return;
        if (obj.level == getCurrentSegment() && getDocument(obj.level).readCellField(obj.chunkX, obj.chunkY) != 30 && !actors[0].hasMoved() && actors[0].getPosX() > obj.getPosX() && actors[0].getPosY() > obj.getPosY())
            actors[0].applyTileStep();
        obj.nudge(toScreenX(objY), toScreenY(objX));
    }

    /**
     * Culls elements above the camera top or more than 65 pixels left of its left edge, plus those
     * flagged at sub-index 24; the clip handles the right and bottom. With the camera's left edge
     * at 336, elements left of 271 are skipped.
     */
    public static void placeElement(int seg, int layer, int elem, int cellType)
    {
        int posY = getElementY(seg, layer, elem);
        if (posY > getCameraPixelY())
            return;
        int posX = getElementX(seg, layer, elem);
        if (posX < getCameraPixelX() - 65)
            return;
        if (getDocument(seg).findSubIndex(layer, elem, 24) > 0)
            return;
        prepareRenderer(seg, layer, elem, cellType).drawAt(toScreenX(posX), toScreenY(posY));
    }

    /**
     * Returns the first segment whose span, from segmentStart minus its group-0 height up to
     * segmentStart, contains y. Any y outside every span gives the last segment. With starts 400
     * and 700 and heights 400 and 300, y = 500 fails segment 0 (500 > 400) and falls in segment 1
     * (400..700).
     */
    public static int segmentAt(int x, int y)
    {

        int currentSegment = GameData.getNumberOfSegments() - 1;
        int rect[] = new int[4];
        for (int seg = 0; seg < segmentStart.length; seg++)
        {
            getDocument(seg).getGroupRect(0, rect);
            if (y > segmentStart[seg] || y < segmentStart[seg] - rect[3])
                continue;
            currentSegment = seg;
            break;
        }

        return currentSegment;
    }

    public static int getCurrentSegment()
    {
        return currentSegment;
    }

    /**
     * Valid only between load and free, while segmentDocument and documents are set.
     */
    public static MapResource getDocument(int index)
    {
        return documents[segmentDocument[index]];
    }

    /**
     * Fills highlights with elements of the visible segments whose flag at sub-index 4 is neither
     * 0 nor -1. Flag 3 matches when the element's y lies within a third of the screen height of
     * worldY. Any flag also matches when the bounds overlap the square of side 2*range centred on
     * (kx, ky), so range 19 gives 38 by 38.
     */
    public static void findHighlights(int kx, int ky, int range)
    {
        if (highlights == null)
        {
            highlights = new AnchorPoint[20];
            for (int i = 0; i < highlights.length; i++)
                highlights[i] = new AnchorPoint();

        }
        targetBounds[0] = kx - range;
        targetBounds[1] = ky - range;
        targetBounds[2] = 2 * range;
        targetBounds[3] = 2 * range;
        highlightCount = 0;
        int firstSegment = getMinSegment();
        int lastSegment = getMaxSegment();
        for (int seg = firstSegment; seg <= lastSegment; seg++)
        {
            MapResource doc = getDocument(seg);
            for (int layer = 0; layer < doc.groupCount(); layer++)
                for (int elem = 0; elem < doc.getGroupSize(layer) && highlightCount < highlights.length; elem++)
                {
                    int highlightFlag = doc.findSubIndex(layer, elem, 4);
                    if (highlightFlag == 0 || highlightFlag == -1)
                        continue;
                    getElementBounds(seg, layer, elem, hitBounds);
                    if (highlightFlag == 3 && hitBounds[1] - worldY > -DeviceController.screenHeight / 3 && hitBounds[1] - worldY < DeviceController.screenHeight / 3 || Physics.overlaps(hitBounds, targetBounds))
                    {
                        highlights[highlightCount].setAnchor(seg, layer, elem);
                        highlightCount++;
                    }
                }
        }
    }

    /**
     * Zeroes the output first, so an unloaded pooled object yields an empty rect at 0,0. Static
     * elements are measured through the shared tileRenderer, which reconfigures it. The rect's y
     * is the element's lower edge, which findSelectedElement's inclusive test relies on.
     */
    public static void getElementBounds(int segment, int layer, int element, int outBounds[])
    {
        outBounds[3] = 0;
        outBounds[2] = 0;
        outBounds[1] = 0;
        outBounds[0] = 0;
        int cellType = getDocument(segment).findSubIndex(layer, element, 22);
        if (cellType != 2)
        {
            FrameAnimator an = prepareRenderer(segment, layer, element, cellType);
            an.measureBounds();
            outBounds[0] = getElementX(segment, layer, element) + FrameAnimator.bounds[0];
            outBounds[1] = (getElementY(segment, layer, element) - FrameAnimator.bounds[1]) - FrameAnimator.bounds[5];
            outBounds[2] = FrameAnimator.bounds[4];
            outBounds[3] = FrameAnimator.bounds[5];
        } else
        if (findObjectAt(segment, layer, element) != null)
            findObjectAt(segment, layer, element).fillBounds(outBounds);
    }

    public static int getPlayerX()
    {
        return actors[0].getPosX();
    }

    public static int getPlayerY()
    {
        return actors[0].getPosY();
    }

    public static int getPlayerAngle()
    {
        return actors[0].getPosZ();
    }

    /**
     * Screen x is the offset from the camera's left edge plus the viewport's left. With the camera
     * at 336, world x 400 maps to 64 + viewport[0].
     */
    public static int toScreenX(int worldPos)
    {
        return (worldPos - getCameraPixelX()) + viewport[0];
    }

    /**
     * The sign flips because world y grows upward and screen y downward. With the camera top at
     * 508, world y 500 maps to 8 + viewport[1].
     */
    public static int toScreenY(int worldPos)
    {
        return -(worldPos - getCameraPixelY()) + viewport[1];
    }

    /**
     * The half-width margin widens the test only to the left and below; the top and right edges
     * are exact. A 240-pixel width gives a margin of 120.
     */
    public static boolean isOnScreen(int posX, int posY)
    {
        int margin = viewport[2] / 2;
        int scrX = toScreenX(posX);
        int scrY = toScreenY(posY);
        return viewport[0] - margin <= scrX && scrX <= viewport[0] + viewport[2] && viewport[1] <= scrY && scrY <= viewport[1] + viewport[3] + margin;
    }


    /**
     * Order matters. free comes first, then physics, effects and the HUD are set up and documents
     * are loaded and shared. Next comes the segment layout and the viewport, then the actors and
     * camera, since loadObjectsForSegment and getMaxSegment need the camera. Animations are
     * prefetched, markers read and the message timer armed last.
     */
    public static void load()
    {
        loadCounter = 0;
        GameData.classicDayDone = false;
        DebugFlags.print("World.load");
        free();
        loader = GameFlow.fontLayer;
        worldX = 480;
        worldY = 240;
        lastFarSegment = 0;
        lastNearSegment = 0;
        GameData.resultState = 0;
        panXPercent = 60;
        panYPercent = 84;
        Physics.setupPhysics(45, 180, 90, worldX, worldY);
        Effects.init();
        HudOverlay.init();
        // Segments that use the same street segment id share a document; each new id is loaded
        // into the next free slot. The array size from countDistinctSegments must cover every
        // distinct id.
        documents = new MapResource[GameData.countDistinctSegments()];
        segmentDocument = new int[GameData.getNumberOfSegments()];
        currentSegment = 0;
        clearActiveObjects();
        int uniqueDocCount = 0;
        for (int i = 0; i < GameData.getNumberOfSegments(); i++)
        {
            boolean docFound = false;
            int index;
            for (index = 0; index < uniqueDocCount; index++)
                if (documents[index] != null && documents[index].matchesId(50332039 + GameData.getStreetSegment(i) - 1))
                {
                    docFound = true;
                    break;
                }

            if (docFound)
                segmentDocument[i] = index;
            else
            {
                documents[uniqueDocCount] = new MapResource();
                documents[uniqueDocCount].load(50332039 + GameData.getStreetSegment(i) - 1);
                segmentDocument[i] = uniqueDocCount;
                uniqueDocCount++;
            }
        }

        DebugFlags.print((new StringBuffer()).append("World.load: set up streetLevels : ").append(uniqueDocCount).append(" unique documents").toString());
        // In landscape the viewport width comes from the canvas height and its height from
        // screenWidth.
        if (DeviceController.screenWidth > DeviceController.screenHeight)
        {
            viewport[1] = viewport[0] = 0;
            viewport[2] = ((Displayable)DeviceController.gameCanvas).getHeight();
            viewport[3] = DeviceController.screenWidth;
        } else
        {
            resetViewport();
        }
        segmentOffset = new int[GameData.getNumberOfSegments()];
        segmentStart = new int[GameData.getNumberOfSegments()];
        int exitGroup = 0;
        int entryGroup = 0;
        int totalWidth = 0;
        // Group-2 markers with type 1 (sub-index 10) set entryGroup and type 2 set exitGroup. A
        // document without a marker reuses the previous segment's value. If segment 0 has its
        // entry at 100, totalWidth is 100. If segment 1 has its exit at 20 and entry at 150, its
        // offset is 80, so its exit lands at 100, and totalWidth becomes 230.
        for (int i = 0; i < GameData.getNumberOfSegments(); i++)
        {
            int elemCount = getDocument(i).getGroupSize(2);
            for (int elem = 0; elem < elemCount; elem++)
            {
                int entryType = getDocument(i).findSubIndex(2, elem, 10);
                if (entryType == 2)
                    exitGroup = getDocument(i).cellX(2, elem);
                if (entryType == 1)
                    entryGroup = getDocument(i).cellX(2, elem);
            }

            getDocument(i).getGroupRect(0, scratchBounds);
            if (i == 0)
            {
                totalWidth = entryGroup;
                segmentOffset[i] = 0;
                segmentStart[i] = scratchBounds[3];
            } else
            {
                segmentOffset[i] = totalWidth - exitGroup;
                totalWidth = (totalWidth + entryGroup) - exitGroup;
                // segmentStart adds up group-0 heights: heights 400 and 300 give starts 400 and
                // 700.
                segmentStart[i] = segmentStart[i - 1] + scratchBounds[3];
            }
        }

        DebugFlags.print("World.load: street built with link dummies");
        // The array is kept across loads, but every slot gets a new actor.
        if (actors == null)
            actors = new Entity[10];
        actors[0] = new SwingLevel();
        ((SwingLevel) actors[0]).restartAt(0);
        for (int z = 1; z < 10; z++)
            actors[z] = new Projectile();

        nextActorSlot = 1;
        setWorldPosition(Physics.worldX(actors[0].getPosX(), actors[0].getPosY(), 0), Physics.worldY(actors[0].getPosX(), actors[0].getPosY(), 0));
        DebugFlags.print((new StringBuffer()).append("far: ").append(getMaxSegment()).toString());
        // lastFarSegment stays 0 here, so the next tick with a wider range streams again. The
        // alreadyPresent check in loadObjectsForSegment keeps that from adding duplicates.
        for (int i = 0; i <= getMaxSegment(); i++)
            loadObjectsForSegment(i);

        DebugFlags.print("World.load: initialized objects on first segments");
        if (tileRenderer == null)
            tileRenderer = new FrameAnimator();
        prefetchAnimations();
        DebugFlags.print("World.load: prefetched animations");
        finishX = getFinishX();
        checkpointX = getCheckpointX();
        bonusX = getBonusX();
        reloadTimer = 0;
        currentZone = Physics.computeReach(0);
        GameMain.stateChanged = false;
    }

    /**
     * Besides full screen, this drops clipCache.
     */
    public static void resetViewport()
    {
        viewport[0] = viewport[1] = 0;
        viewport[2] = DeviceController.screenWidth;
        viewport[3] = DeviceController.screenHeight;
        clipCache = (int[][])null;
    }

    /**
     * Releases every loaded document and nulls documents, segmentDocument and the object pool.
     * segmentOffset, segmentStart and actors are kept.
     */
    public static void free()
    {
        DebugFlags.print("PB_World.free");
        if (documents != null)
        {
            for (int q = 0; q < documents.length; q++)
                if (documents[q] != null)
                    documents[q].release();

        }
        documents = null;
        segmentDocument = null;
        if (activeObjects != null)
        {
            for (int i = 0; i < activeObjects.length; i++)
                activeObjects[i] = null;

        }
        activeObjects = null;
    }

    public static int getElementX(int segment, int layer, int element)
    {
        return getDocument(segment).cellX(layer, element) + segmentOffset[segment];
    }

    /**
     * Flips the document's y against the segment's top: start 700 with cellY 50 gives 650.
     */
    public static int getElementY(int segment, int layer, int element)
    {
        return segmentStart[segment] - getDocument(segment).cellY(layer, element);
    }

    /**
     * Cell type 3 in a segment where GameData.isSubscriber is false forces style variant 2. The
     * returned animator is the shared tileRenderer.
     */
    private static FrameAnimator prepareRenderer(int seg, int layer, int element, int cellType)
    {
        MapResource doc = getDocument(seg);
        int styleVariant = doc.cellOffsetField(layer, element);
        if (cellType == 3 && !GameData.isSubscriber(seg))
            styleVariant = 2;
        tileRenderer.setType(doc.readCellField(layer, element), styleVariant);
        tileRenderer.play(doc.cellDuration(layer, element), true, doc.getCellSubtype(layer, element));
        return tileRenderer;
    }

    /**
     * Loads every archetype and variant that any element uses, with the same variant 2 rule as
     * prepareRenderer. prefetchedLineGroup turns true after the first group-0 element, so only one
     * group-0 entry is ever loaded. Garbage is collected and free memory logged before each
     * segment.
     */
    private static void prefetchAnimations()
    {
        boolean prefetchedLineGroup = false;
        for (int seg = 0; seg < GameData.getNumberOfSegments(); seg++)
        {
            DeviceController.collectGarbage();
            DebugFlags.print((new StringBuffer()).append("seg ").append(seg).append(":").append(Runtime.getRuntime().freeMemory() >> 10).append(" K free").toString());
            MapResource doc = getDocument(seg);
            for (int layer = 0; layer < doc.groupCount(); layer++)
            {
                for (int element = 0; element < doc.getGroupSize(layer); element++)
                {
                    int styleVariant = doc.cellOffsetField(layer, element);
                    if (doc.findSubIndex(layer, element, 22) == 3 && !GameData.isSubscriber(seg))
                        styleVariant = 2;
                    if (layer != 0 || !prefetchedLineGroup)
                        SpriteArchive.loadArchetypeCharacter2(doc.readCellField(layer, element), styleVariant);
                    if (layer == 0)
                        prefetchedLineGroup = true;
                }

            }

        }

        SpriteArchive.loadArchetypeCharacter2(29, 1);
        SpriteArchive.loadArchetypeCharacter2(29, 2);
        SpriteArchive.loadArchetypeCharacter2(30, 2);
        SpriteArchive.loadArchetypeCharacter2(30, 1);
    }

    /**
     * Candidates have getCellTypeHigh 2 and a flag of 1 at the sub-index from getRenderLayer. The
     * sub-index 18 filter keeps nonzero types only in level type 3. There, types 2 and 3 load only
     * while their counter is 0 or less, and type 5 loads only the first getLevelCounter(1) in scan
     * order. With a count of 2, a third type-5 element is skipped.
     */
    private static void loadObjectsForSegment(int seg)
    {
        DebugFlags.print((new StringBuffer()).append("loadObjectsForNextSegment(").append(seg).append(")").toString());
        int slot = 0;
        int bigCount = 0;
        for (int layer = 0; layer < getDocument(seg).groupCount(); layer++)
        {
            for (int elem = 0; elem < getDocument(seg).getGroupSize(layer); elem++)
                if (getDocument(seg).getCellTypeHigh(layer, elem) == 2 && getDocument(seg).findSubIndex(layer, elem, getRenderLayer()) == 1)
                {
                    int levelType = getDocument(seg).findSubIndex(layer, elem, 18);
                    // A continue inside the switch skips to the next element, while a break only
                    // leaves the switch and goes on to load.
                    if (levelType > 0)
                        if (GameData.getLevelType() != 3)
                            continue;
                        else
                            switch (levelType)
                            {
                                default:
                                    break;

                                case 2:
                                case 3:
                                    if (GameData.getLevelCounter(levelType) <= 0)
                                        break;
                                    else
                                        continue;

                                case 5:
                                    bigCount++;
                                    if (bigCount <= GameData.getLevelCounter(1))
                                        break;
                                    else
                                        continue;
                            }
                    if (getDocument(seg).findSubIndex(layer, elem, 22) == 2)
                    {
                        int variantA = getDocument(seg).findSubIndex(layer, elem, 7);
                        int presenceType = getDocument(seg).findSubIndex(layer, elem, 0);
                        // Presence type 4 (sub-index 0) needs a life pickup in this segment, and
                        // type 3 needs a paper pickup.
                        if (presenceType == 4 && !GameData.hasLifePickup(seg) || presenceType == 3 && !GameData.hasPaperPickup(seg))
                            continue;
                        boolean alreadyPresent = false;
                        int free = -1;
                        // Every slot is searched, past the holes that removeFarObjects leaves; a
                        // new object takes the first empty slot.
                        for (slot = 0; slot < activeObjects.length; slot++)
                        {
                            if (activeObjects[slot] == null)
                            {
                                if (free < 0)
                                    free = slot;
                            }
                            else if (activeObjects[slot].level == seg && activeObjects[slot].chunkX == layer && activeObjects[slot].chunkY == elem)
                            {
                                alreadyPresent = true;
                                break;
                            }
                        }
                        if (!alreadyPresent && free < 0)
                            DebugFlags.print("!!! Not enough space for objects in active_objects");
                        if (!alreadyPresent && free >= 0)
                        {
                            slot = free;
                            int styleVariant = getDocument(seg).cellOffsetField(layer, elem);
                            // Type 3 (sub-index 7) gives non-subscribers variant 2. Type 2 gives
                            // variant 1 or 0 by subscription. Any other type keeps the document's
                            // variant.
                            if (variantA == 3 && !GameData.isSubscriber(seg))
                                styleVariant = 2;
                            if (variantA == 2)
                                if (!GameData.isSubscriber(seg))
                                    styleVariant = 1;
                                else
                                    styleVariant = 0;
                            activeObjects[slot] = new WorldObject(getDocument(seg).readCellField(layer, elem), styleVariant, seg, layer, elem);
                        }
                    }
                }

        }

    }

    /**
     * Drops only objects on the two segments next to the range. With range 3..5, objects on 2 and
     * 6 go, and any farther out stay.
     */
    private static void removeFarObjects(int segA, int segB)
    {
        for (int i = 0; i < activeObjects.length; i++)
            if (activeObjects[i] != null && (activeObjects[i].isOnLevel(segA - 1) || activeObjects[i].isOnLevel(segB + 1)))
                activeObjects[i] = null;

    }

    /**
     * While a dialog is up, objects get clearMoved instead of update.
     */
    private static void updateObjects(int delta)
    {
        for (int i = 0; i < activeObjects.length; i++)
            if (activeObjects[i] != null)
                if (!MessageDialog.isActive())
                    activeObjects[i].update(delta);
                else
                    activeObjects[i].clearMoved();

    }

    /**
     * Accepts fixed-point x from a quarter of the screen height behind the player to one full
     * screen height ahead. With a 320-pixel screen that is 81920 behind and 327680 ahead. objY
     * does not take part.
     */
    public static boolean isInRange(int objX, int objY)
    {
        return objX < actors[0].getPosX() + (DeviceController.screenHeight << 10) && objX > actors[0].getPosX() - (DeviceController.screenHeight << 10) / 4;
    }

    /**
     * Linear scan of the pool; returns null when the object is not loaded.
     */
    public static WorldObject findObjectAt(int seg, int layer, int elem)
    {
        for (int i = 0; i < activeObjects.length; i++)
            if (activeObjects[i] != null && activeObjects[i].isAt(seg, layer, elem))
                return activeObjects[i];

        return null;
    }

    /**
     * Takes group-2 elements of type 3. If there are several, the last one wins, and position is
     * left unchanged when there are none.
     */
    public static void getSpawnPoint(int segment, int position[])
    {
        MapResource doc = getDocument(segment);
        for (int i = 0; i < doc.getGroupSize(2); i++)
            if (doc.findSubIndex(2, i, 10) == 3)
            {
                position[0] = getElementX(segment, 2, i);
                position[1] = getElementY(segment, 2, i);
            }

    }

    /**
     * Uses the type 4 marker in the last segment, or that segment's top edge when it has none.
     */
    private static int getFinishX()
    {
        MapResource doc = getDocument(GameData.getNumberOfSegments() - 1);
        for (int i = 0; i < doc.getGroupSize(2); i++)
            if (doc.findSubIndex(2, i, 10) == 4)
                return getElementY(GameData.getNumberOfSegments() - 1, 2, i);

        return segmentStart[GameData.getNumberOfSegments() - 1];
    }

    /**
     * Returns the first type 5 marker in segment order, or -1.
     */
    private static int getCheckpointX()
    {
        for (int seg = 0; seg < GameData.getNumberOfSegments(); seg++)
        {
            MapResource doc = getDocument(seg);
            for (int i = 0; i < doc.getGroupSize(2); i++)
                if (doc.findSubIndex(2, i, 10) == 5)
                    return getElementY(seg, 2, i);

        }

        return -1;
    }

    /**
     * Returns the first type 6 marker in segment order, or -1.
     */
    private static int getBonusX()
    {
        for (int seg = 0; seg < GameData.getNumberOfSegments(); seg++)
        {
            MapResource doc = getDocument(seg);
            for (int i = 0; i < doc.getGroupSize(2); i++)
                if (doc.findSubIndex(2, i, 10) == 6)
                    return getElementY(seg, 2, i);

        }

        return -1;
    }

    /**
     * Allocates maxObjects slots when there is no pool (as after free); otherwise it empties the
     * existing one and keeps its length.
     */
    private static void clearActiveObjects()
    {
        if (activeObjects == null)
            activeObjects = new WorldObject[maxObjects];
        else
            for (int i = 0; i < activeObjects.length; i++)
                activeObjects[i] = null;

    }

    /**
     * Signed horizontal distance from (x, y) to the line through the current segment's entry (type
     * 1) and exit (type 2) markers, measured at height y. With exit (100, 700) and entry (200,
     * 400), point (150, 550) gives 50 - (100*-150)/-300 = 0. Without markers the defaults give a
     * divisor of 1.
     */
    public static int projectToRoad(int x, int y)
    {
        int leftX = 1;
        int leftY = 1;
        int rightX = 0;
        int rightY = 0;
        MapResource doc = getDocument(getCurrentSegment());
        for (int i = 0; i < doc.getGroupSize(2); i++)
        {
            int entryType = doc.findSubIndex(2, i, 10);
            if (entryType == 1)
            {
                leftX = getElementX(getCurrentSegment(), 2, i);
                leftY = getElementY(getCurrentSegment(), 2, i);
            }
            if (entryType == 2)
            {
                rightX = getElementX(getCurrentSegment(), 2, i);
                rightY = getElementY(getCurrentSegment(), 2, i);
            }
        }

        return (x - rightX) - ((leftX - rightX) * (y - rightY)) / (leftY - rightY);
    }

    /**
     * camX minus projectToRoad gives the road's x at a given height, taken at the viewport's top
     * and bottom edges. Right of the bottom crossing, stepped 4-pixel columns grow taller: with
     * bottom 320 and crossing 100, column 101 starts at y 315 with height 5 and column 105 at 311
     * with height 9. Then the edge line and four left-shifted copies are drawn.
     */
    private static void drawRoadBackground()
    {
        int camX = getCameraPixelX();
        int worldLeft = camX - projectToRoad(camX, getCameraPixelY());
        int worldRight = camX - projectToRoad(camX, getCameraPixelY() - viewport[3]);
        int screenLeft = toScreenX(worldLeft);
        int screenRight = toScreenX(worldRight);
        int roadDetail = 4;
        Graphics.setColor(11184810);
        int pxBase = (viewport[1] + viewport[3]) + (screenRight - roadDetail);
        for (int px = screenRight + 1; px < viewport[0] + viewport[2]; px += roadDetail)
            Graphics.fillRect(px, pxBase - px, roadDetail, px - (screenRight - roadDetail));

        Graphics.setColor(3355647);
        Graphics.drawLine(screenLeft, viewport[1], screenRight, viewport[1] + viewport[3]);
        Graphics.setColor(12303359);
        Graphics.drawLine(screenLeft - 1, viewport[1], screenRight - 1, viewport[1] + viewport[3]);
        Graphics.drawLine(screenLeft - 2, viewport[1], screenRight - 2, viewport[1] + viewport[3]);
        Graphics.drawLine(screenLeft - 3, viewport[1], screenRight - 3, viewport[1] + viewport[3]);
        Graphics.drawLine(screenLeft - 4, viewport[1], screenRight - 4, viewport[1] + viewport[3]);
        // Signs are drawn for the current and next segment when either is special or is the last
        // segment.
        if (GameData.isSpecialSegment(getCurrentSegment()) || getCurrentSegment() == segmentDocument.length - 1)
            drawSegmentSign(getCurrentSegment());
        if (getCurrentSegment() < GameData.getNumberOfSegments() - 1 && (GameData.isSpecialSegment(getCurrentSegment() + 1) || getCurrentSegment() + 1 == segmentDocument.length - 1))
            drawSegmentSign(getCurrentSegment() + 1);
    }

    /**
     * Draws nothing for segment 0. The last segment is filled above the finish marker, with a line
     * up to the road, and gets a bonus banner as tall as bonusX - checkpointX plus a fill above
     * it, clamped to the viewport height. Any other segment gets an 80-pixel banner placed 147
     * above the previous segment's top.
     */
    private static void drawSegmentSign(int segment)
    {
        if (segment <= 0);
        else
        if (segment == GameData.getNumberOfSegments() - 1)
        {
            int finishX = World.finishX;
            int visualOffset = -projectToRoad(0, finishX);
            Graphics.setColor(11184810);
            Graphics.fillRect(viewport[0], viewport[1], viewport[2], toScreenY(finishX) - viewport[1]);
            Graphics.setColor(12303359);
            Graphics.fillRect(viewport[0], toScreenY(finishX) - 3, toScreenX(visualOffset), 2);
            if (bonusX != -1)
            {
                drawBanner(toScreenX(-projectToRoad(0, bonusX)), toScreenY(bonusX), bonusX - checkpointX, true);
                int redTop = toScreenY(bonusX) - viewport[1];
                if (toScreenY(finishX) < viewport[1])
                {
                    int greenTop = viewport[1];
                }
                if (redTop > viewport[3])
                {
                    redTop = viewport[3];
                }
                Graphics.setColor(10057608);
                Graphics.fillRect(viewport[0], 0, viewport[2], redTop);
            }
        } else
        {
            int boundaryY = segmentStart[segment - 1] + 147;
            drawBanner(toScreenX(-projectToRoad(0, boundaryY)), toScreenY(boundaryY), 80, false);
        }
    }

    /**
     * Fills a band of the given height below yPos across the viewport. The top line runs to xPos,
     * or across the whole viewport when colorAlt is set. The bottom line is xPos minus height
     * wide.
     */
    private static void drawBanner(int xPos, int yPos, int height, boolean colorAlt)
    {
        Graphics.setColor(11184810);
        Graphics.fillRect(viewport[0], yPos + 2, viewport[2], height - 2);
        Graphics.setColor(12303359);
        int extent = !colorAlt ? xPos : viewport[0] + viewport[2];
        Graphics.fillRect(viewport[0], yPos, extent - 2, 2);
        Graphics.fillRect(viewport[0], yPos + height, xPos - height, 2);
        Graphics.setColor(3355647);
        Graphics.fillRect(viewport[0], yPos, extent, 1);
    }

    /**
     * Picks the element sub-index that loadObjectsForSegment reads as a presence flag. Mode 0 and
     * unknown days use 13, and classic days 0..5 use 12, 11, 17, 16, 15 and 14.
     */
    private static int getRenderLayer()
    {
        if (GameData.getMode() == 0)
            return 13;
        switch (GameData.getCurrentClassicDay())
        {
            default:
                return 13;

            case 0:
                return 12;

            case 1:
                return 11;

            case 2:
                return 17;

            case 3:
                return 16;

            case 4:
                return 15;

            case 5:
                return 14;
        }
    }

    /**
     * Expired objects free their slots, and the rest are reset in place.
     */
    public static void cleanupObjects()
    {
        for (int i = 0; i < activeObjects.length; i++)
            if (activeObjects[i] != null)
                if (activeObjects[i].isExpired())
                    activeObjects[i] = null;
                else
                    activeObjects[i].reset();

    }


    public static void release()
    {
    }

}
