/*
 * Holds the shared static state of a street run and the routines that set it up, test collisions
 * and draw parts of the screen. loadWorld resets the camera and projection values and measures the
 * HUD. It loads one shape document per distinct street resource, computes where each segment
 * starts, then creates the player and vehicle actors and the objects near the camera.
 * collideSprite predicts where an actor will be after a number of milliseconds and, for kind 1 or
 * kind 2 probes, checks overlaps against the active segment's waypoint objects, updating scores,
 * quotas and object states. The drawing helpers all use the single graphics reference, which must
 * be set before any of them runs, and runScreen steps through screen ids until one returns.
 */
import javax.microedition.lcdui.Graphics;

public final class GameCore {
    private static int tickCount;
    /**
     * Filled when the class initialises from GameController's screen size, so those sizes must be
     * set before GameCore is first used; loadWorld rewrites it on landscape screens and otherwise
     * calls updateViewport.
     */
    private static int[] streetBounds = { 0, 0, GameController.screenWidth, GameController.screenHeight };
    private static int viewX;
    private static int viewY;
    private static int horizonHeight;
    private static int groundHeight;
    private static ShapeDataReader[] hudItems;
    /**
     * For each street column, the index into hudItems of the shape document that column shares.
     */
    private static int[] ghostMarks;
    /**
     * Start distance of each segment along the street, computed in loadWorld from each segment's
     * start and end marker parts.
     */
    private static int[] levelStartDist;
    /**
     * Running total of each segment's levelInfo[3] value, so entry i includes every earlier
     * segment.
     */
    private static int[] columnOffsets2;
    private static int camX;
    private static int camY;
    private static int activeLevelCount;
    /**
     * Used as the capacity of the objects array when loadWorld first allocates it.
     */
    private static int jumpHeight = 35;
    private static FrameSequencer hudRenderer;
    /**
     * Objects loaded for nearby segments; loadWorld allocates it once and nulls every entry on
     * later loads, and collideSprite skips null slots.
     */
    private static WaypointObject[] objects;
    /**
     * Slot 0 holds the PlayerController and slots 1 to 9 hold Vehicle instances, all recreated on
     * each loadWorld.
     */
    private static GameObject[] actors;
    private static int currentLevel;
    private static int lastColumn;
    private static int endState;
    /**
     * Starts at -1; loadWorld sets it to 0 at the end of a load.
     */
    private static int pendingAction = -1;
    private static int distanceLimit = 56320;
    /**
     * Scratch array filled by readBounds in loadWorld; index 3 is read, so it needs at least four
     * entries.
     */
    private static int[] levelInfo;
    private static int[][] tileGrid;
    public static int[][] layerData;
    private static int bestScore2;
    private static int deliveryCount;
    private static int checkpointX;
    private static String statusText;
    private static int savedX;
    private static int savedY;
    private static int savedValue;
    private static String messageText;
    public static Graphics graphics;
    private static int[] paletteValues;
    public static int activeMode;
    private static int keyCode;
    public static int currentScreenId;
    public static int[] colorTable;
    private static int marginLeft;
    private static int marginTop;
    private static int marginRight;
    /**
     * Allocated once in loadWorld with ten entries, each starting at -1, while the other
     * per-column arrays beside it start at zero.
     */
    private static int[] columnHeights;
    private static int[] columnWidths;
    private static int[] bufferSizes;
    private static int[] idMap;
    private static int[] laneTargets;
    private static FrameSequencer[] chunks;
    private static int gameMode2;
    private static int difficulty;
    private static int pickupTimer;
    private static int subscriberCount;
    private static int comboTimer;
    private static int comboCount;
    private static int dragX;
    private static int bonusThreshold;
    /**
     * Per-reward counters that collideSprite increments when a hit object's reward kind indexes
     * inside the array.
     */
    private static int[] currentQuota;
    private static boolean[] enemyAlive;
    private static boolean classicDayBegun;
    private static int stepCount;
    private static int[] enemyPositions;
    private static int columnCount;
    private static int[] cursorPositions;
    private static BitmapFont fontNormal;
    private static BitmapFont backgroundLayer;
    private static int distanceTravelled;
    private static FrameSequencer iconLeft;
    private static FrameSequencer iconBonus;
    private static FrameSequencer iconCounter;
    private static FrameSequencer iconBonus2;
    private static FrameSequencer iconSpriteD;
    private static FrameSequencer iconLives;
    private static int hudTop;
    private static int ambientOffset;
    private static int iconHeight;
    private static int iconOffsetY;
    private static int bobPhase;
    private static int bobOffset;
    private static int flashTimer;
    private static int fadeTimer;
    private static int iconSpacing;
    private static int blinkTimer;
    private static int axisXx;
    private static int axisXy;
    private static int axisYx;
    private static int axisYy;
    private static int cosHalf;
    private static int cosRight;
    private static int determinant;
    private static int originX;
    private static int originY;
    private static int pivotX;
    private static int pivotY;
    /**
     * In collideSprite this table and the next two each hold two points that share one x, with row
     * 1's y 10240 greater than row 0's; they must be allocated at least 2 by 2 before that call.
     */
    private static int[][] cellTable;
    private static int[][] collisionY;
    private static int[][] collisionFlags;
    /**
     * Four-entry x, y, width, height screen rectangle of the probe point, rebuilt on every
     * collideSprite call with a nonzero kind.
     */
    private static int[] collisionBox;
    /**
     * Set by seedTimer to a value from 0 to 9999; randomValue mixes it in, so its results stay
     * fixed until the next seed.
     */
    private static int randomSeed;
    private static FrameSequencer decorSprite1;
    private static FrameSequencer decorSprite2;
    private static FrameSequencer bannerSprite;
    private static int pointsEarned;
    private static int maxPoints;
    private static boolean isSoundOn;
    public static boolean currentLabel;
    private static boolean gameOver;
    private static boolean canResume;
    private static int currentState;
    private static byte[] compressedData;
    private static String hiscoreLabel;
    private static boolean inMenu2;
    private static boolean introShown;
    private static BitmapFont activeFont;
    private static BitmapFont fontRef;
    private static boolean finished;

    /**
     * Predicts where sprite will be after elapsed milliseconds and writes that into box. With kind
     * 1 (sprite must be a PlayerController) or kind 2 (sprite must be a Vehicle) it also tests a
     * small probe in front of the sprite against the active segment's waypoint objects and applies
     * the effects of a hit. box.minX stays 0 when nothing is hit and becomes 2 on a hit, with
     * maxX, maxY and offsetX naming the hit object's segment, layer and index.
     */
    public static void collideSprite(final GameObject sprite, final int elapsed, final int kind, final BoundsBox box) {
        // Reset the result so a call with no hit leaves minX at 0 and the three id fields at -1;
        // minY carries the heading through unchanged.
        box.minX = 0;
        box.minY = sprite.heading;
        box.offsetX = -1;
        box.maxY = -1;
        box.maxX = -1;
        final int worldX = sprite.posX;
        final int worldY = sprite.posY;
        final int health = sprite.heading;
        final int damage = sprite.speed;
        final int offset = sprite.reach;
        final int cosVal = cos(health);
        final int sinVal = sinLookup(health >> 10);
        // Speed scale in 1/1024 units, raised for positive headings and also for negative ones,
        // because the negative quotient is subtracted; heading 5000 gives 1024 + 100 = 1124,
        // heading -5000 gives 1024 + 50 = 1074.
        final int scale = (health > 0) ? (1024 + health / 50) : (1024 - health / 100);
        // Per-second displacement: speed times scale shifted by 10, then times the cosine or sine
        // shifted by 10; scale 1124 with speed 1000 gives 1097 before the direction is applied.
        final int dx = (scale * damage >> 10) * cosVal >> 10;
        final int dy = (scale * damage >> 10) * sinVal >> 10;
        final int[] row = cellTable[1];
        // Each row pair describes a vertical span of 10240 centred on the sprite: first at its
        // current position, then at the predicted one, then pushed out by reach along the heading.
        cellTable[0][0] = worldX;
        row[0] = worldX;
        cellTable[0][1] = worldY - 5120;
        cellTable[1][1] = cellTable[0][1] + 10240;
        // elapsed is in milliseconds because the per-second displacement is divided by 1000, so
        // 500 ms moves half of dx.
        collisionY[1][0] = collisionY[0][0] = worldX + dx * elapsed / 1000;
        collisionY[0][1] = worldY + dy * elapsed / 1000 - 5120;
        collisionY[1][1] = collisionY[0][1] + 10240;
        collisionFlags[1][0] = collisionFlags[0][0] = collisionY[0][0] + offset * cosVal;
        collisionFlags[0][1] = collisionY[0][1] + offset * sinVal;
        collisionFlags[1][1] = collisionFlags[0][1] + 10240;
        // Both x entries are equal and the y span is centred, so these midpoints are simply the
        // predicted x and y.
        box.offsetY = (collisionY[0][0] + collisionY[1][0]) / 2;
        box.velocityX = (collisionY[0][1] + collisionY[1][1]) / 2;
        // Predicted height, clamped so the result never goes below 0.
        box.velocityY = sprite.height + sprite.verticalSpeed * elapsed / 1000;
        if (box.velocityY < 0) {
            box.velocityY = 0;
        }
        if (kind != 0) {
            final BoundsBox outBox = box;
            final int mode = kind;
            final GameObject sp = sprite;
            final int[] otherBox = { -1, -1, -1, -1 };
            // The probe point sits reach units ahead along the heading from the sprite's current
            // position and height, not the predicted one, and is projected to the screen as a 5 by
            // 5 box around it.
            final int baseX = sp.posX + sp.reach * cos(sp.heading);
            final int baseY = sp.posY + sp.reach * sinLookup(sp.heading >> 10);
            collisionBox[0] = computeScreenX(baseX, baseY, sp.height) - 2;
            collisionBox[1] = computeScreenY(baseX, baseY, sp.height) - 2;
            final int[] ownBox = collisionBox;
            collisionBox[3] = 5;
            ownBox[2] = 5;
            for (int idx = 0; idx < GameCore.objects.length; ++idx) {
                final WaypointObject obj;
                final ShapeDataReader shape;
                // Only objects of the active segment count, and only those whose mapped value 29
                // is zero or less.
                if ((obj = GameCore.objects[idx]) != null && obj.segment == GameCore.activeLevelCount
                        && (shape = getSegment(obj.segment)).getMappedValue(obj.layer, obj.index, 29) <= 0) {
                    final int frame;
                    // When mapped value 6 names a frame, its rectangle comes from the table after
                    // dataEnd: two bytes in, then eight bytes (four shorts) per frame, so frame 3
                    // starts at dataEnd + 26.
                    if ((frame = shape.getMappedValue(obj.layer, obj.index, 6)) != -1) {
                        final int[] rect = otherBox;
                        final int frameIdx = frame;
                        final ShapeDataReader shp = shape;
                        if (rect.length == 4 && frameIdx >= 0 && frameIdx < shp.getCount()) {
                            final int base = shp.dataEnd + 2 + (frameIdx << 3);
                            rect[0] = shp.readShort(base);
                            rect[1] = shp.readShort(base + 2);
                            rect[2] = shp.readShort(base + 4);
                            rect[3] = shp.readShort(base + 6);
                        }
                        otherBox[0] += obj.getScreenX();
                        // The stored y counts upward from the object's anchor, so the box's top
                        // edge on screen is the anchor y minus that offset minus the height.
                        otherBox[1] = obj.getScreenY() - otherBox[1] - otherBox[3];
                    }
                    else {
                        // Without a frame rectangle the box comes from the object's animFrames,
                        // with entries 0, 1, 4 and 5 used as x offset, y offset, width and height.
                        final GameObject other = obj;
                        otherBox[0] = other.getScreenX() + other.animFrames[0];
                        otherBox[2] = obj.animFrames[4];
                        otherBox[1] = obj.getScreenY() - obj.animFrames[1] - obj.animFrames[5];
                        otherBox[3] = obj.animFrames[5];
                        // Kind 2 probes test the lower two thirds of the box and other kinds the
                        // upper half; for height 30, kind 2 gives height 20 starting 10 lower, any
                        // other kind gives height 15 from the top.
                        if (mode == 2) {
                            otherBox[3] = (otherBox[3] << 1) / 3;
                            otherBox[1] += otherBox[3] / 2;
                        }
                        else {
                            otherBox[3] /= 2;
                        }
                    }
                    // overlap test between the probe box and the object's box
                    if (ownBox[0] < otherBox[0] + otherBox[2] && ownBox[0] + ownBox[2] > otherBox[0] && ownBox[1] < otherBox[1] + otherBox[3] && ownBox[1] + ownBox[3] > otherBox[1]) {
                        // Record the hit; the loop keeps going, so a later overlapping object in
                        // array order overwrites these fields.
                        outBox.minX = 2;
                        outBox.maxX = obj.segment;
                        outBox.maxY = obj.layer;
                        outBox.offsetX = obj.index;
                        if (mode == 1) {
                            final GameObject player = (PlayerController) sp;
                            final WaypointObject wp = obj;
                            // A player hit counts only while the object's state is 0, 1 or 2 and
                            // the player is at height 0 or below, so an airborne player passes
                            // over objects.
                            if ((wp.state == 0 || wp.state == 1 || wp.state == 2) && player.height <= 0) {
                                new StringBuffer().append(" OnCollidePlayer ").append(wp.segment).append(", ").append(wp.layer).append(", ").append(wp.index).toString();
                                int kind2;
                                // Kinds 5 and 6 keep their state, and every other kind moves to
                                // state 3, which the state check above then blocks; kind 5 is also
                                // marked triggered, kind 3 sets pickupTimer to 20 and kind 4
                                // grants a bonus.
                                if ((kind2 = wp.queryLevel(0)) != 5 && kind2 != 6) {
                                    wp.state = 3;
                                }
                                if (kind2 == 5) {
                                    wp.triggered = true;
                                }
                                if (kind2 == 3) {
                                    GameCore.pickupTimer = 20;
                                }
                                if (kind2 == 4) {
                                    GameCore.grantBonus();
                                }
                            }
                            final int targetIdx;
                            // The link in mapped value 3 is followed on every player overlap, even
                            // when the state or height check above skipped the hit itself.
                            if ((targetIdx = getSegment(obj.segment).getMappedValue(obj.layer, obj.index, 3)) != -1) {
                                final WaypointObject waypoint = GameCore.findObject(obj.segment, obj.layer, targetIdx);
                                if (waypoint != null) {
                                    waypoint.activate();
                                }
                                else {
                                    new StringBuffer().append(" target ").append(targetIdx).append(" not found!!!!").toString();
                                }
                            }
                        }
                        if (mode == 2) {
                            final Vehicle vehicle = (Vehicle) sp;
                            final WaypointObject wp2 = obj;
                            // Same state gate as the player branch; queryLevel 18, 5 and 7 supply
                            // the reward kind, the point value and the action code.
                            if (wp2.state == 0 || wp2.state == 1 || wp2.state == 2) {
                                int points = 0;
                                new StringBuffer().append(" OnCollideBullet ").append(wp2.segment).append(", ").append(wp2.layer).append(", ").append(wp2.index).toString();
                                final int rewardKind = wp2.queryLevel(18);
                                final int param5 = wp2.queryLevel(5);
                                final int action;
                                // An action-4 object that is already triggered is passed over, so
                                // it scores only once.
                                if ((action = wp2.queryLevel(7)) != 4 || !wp2.triggered) {
                                    final int cx = vehicle.getScreenX();
                                    final int cy = vehicle.getScreenY();
                                    int rIdx;
                                    // Reward kinds from 1 to currentQuota.length - 1 bump that
                                    // counter and become comboCount; 0 and out-of-range kinds are
                                    // skipped.
                                    if (rewardKind != 0 && rewardKind > 0 && (rIdx = rewardKind) < GameCore.currentQuota.length) {
                                        GameCore.currentQuota[rIdx]++;
                                        GameCore.comboCount = rIdx;
                                    }
                                    final int linkIdx;
                                    // A nonnegative mapped value 26 names a linked object in the
                                    // same segment and layer, and that object is marked triggered.
                                    if ((linkIdx = wp2.queryLevel(26)) >= 0) {
                                        final GameObject obj2;
                                        if ((obj2 = GameCore.findObject(wp2.segment, wp2.layer, linkIdx)) != null) {
                                            obj2.triggered = true;
                                        }
                                    }
                                    // Under difficulty 0, 1 or 3, action 3 delivers when the
                                    // segment is not smashed, has a paper route and is not hit:
                                    // effect 1 plays, the object goes to state 4 and the vehicle
                                    // to state 0, and only difficulty 3 awards the points. An
                                    // unsmashed segment that fails the other checks gets effect 2,
                                    // and difficulties 2 and 4 do nothing here.
                                    if (action == 3) {
                                        switch (GameCore.difficulty) {
                                            case 0:
                                            case 1: {
                                                if (!GameCore.isSmashed(wp2.segment)) {
                                                    if (GameCore.hasPaperRoute(wp2.segment) && !GameCore.isHit(wp2.segment)) {
                                                        GameCore.addEffect(1, cx, cy, 0);
                                                        GameCore.markDelivered(wp2.segment);
                                                        wp2.state = 4;
                                                        vehicle.state = 0;
                                                        break;
                                                    }
                                                    GameCore.addEffect(2, cx, cy, 0);
                                                    break;
                                                }
                                                break;
                                            }
                                            case 3: {
                                                if (!GameCore.isSmashed(wp2.segment)) {
                                                    if (GameCore.hasPaperRoute(wp2.segment) && !GameCore.isHit(wp2.segment)) {
                                                        GameCore.addEffect(1, cx, cy, 0);
                                                        GameCore.markDelivered(wp2.segment);
                                                        wp2.state = 4;
                                                        points = param5;
                                                        vehicle.state = 0;
                                                        break;
                                                    }
                                                    GameCore.addEffect(2, cx, cy, 0);
                                                    break;
                                                }
                                                break;
                                            }
                                        }
                                    }
                                    // Action 2 scores only under difficulty 2 or 3: with no paper
                                    // route it earns the points with effect 4; on a route that is
                                    // hit it loses a subscriber and the points; on a route not hit
                                    // it shows effect 3 and loses the points. Difficulty 0 shows
                                    // effect 3 or 4 without points.
                                    if (action == 2) {
                                        switch (GameCore.difficulty) {
                                            case 0: {
                                                if (GameCore.hasPaperRoute(wp2.segment)) {
                                                    GameCore.addEffect(3, cx, cy, 0);
                                                    break;
                                                }
                                                GameCore.addEffect(4, cx, cy, 0);
                                                break;
                                            }
                                            case 2:
                                            case 3: {
                                                if (!GameCore.hasPaperRoute(wp2.segment)) {
                                                    GameCore.addEffect(4, cx, cy, 0);
                                                    points = param5;
                                                    break;
                                                }
                                                if (GameCore.isHit(wp2.segment)) {
                                                    final int hitSegment = wp2.segment;
                                                    GameCore.subscriberCount--;
                                                    GameCore.cursorPositions[hitSegment] = 2;
                                                    GameCore.addEffect(4, cx, cy, 0);
                                                    points = -param5;
                                                    break;
                                                }
                                                GameCore.addEffect(3, cx, cy, 0);
                                                points = -param5;
                                                break;
                                            }
                                        }
                                        // Whatever the difficulty, an action-2 object ends in
                                        // state 4, its segment's cursorPositions entry becomes 2
                                        // and the vehicle goes to state 0.
                                        wp2.state = 4;
                                        final int segmentIdx = wp2.segment;
                                        GameCore.cursorPositions[segmentIdx] = 2;
                                        vehicle.state = 0;
                                    }
                                    // Actions 1 and 4 earn points only under difficulties 2 to 4;
                                    // action 1 moves the object to state 4, while action 4 marks
                                    // it triggered, which the check above then uses to block
                                    // further scoring.
                                    if (action == 1 || action == 4) {
                                        switch (GameCore.difficulty) {
                                            case 2:
                                            case 3:
                                            case 4: {
                                                GameCore.addEffect(5, cx, cy, 0);
                                                points = param5;
                                                break;
                                            }
                                        }
                                        if (action == 1) {
                                            wp2.state = 4;
                                        }
                                        if (action == 4) {
                                            wp2.triggered = true;
                                        }
                                    }
                                    // Points appear as effect 0 at the object and add to dragX,
                                    // clamped at zero. In gameMode2 1, one bonus is granted each
                                    // time dragX passes the next 5000 step: with bonusThreshold 0,
                                    // going from 4900 to 5100 grants a bonus and moves the
                                    // threshold to 5000. A single jump past several steps still
                                    // grants only one bonus.
                                    if (points != 0) {
                                        GameCore.addEffect(0, wp2.getScreenX(), wp2.getScreenY(), points);
                                        if ((GameCore.dragX += points) < 0) {
                                            GameCore.dragX = 0;
                                        }
                                        if (GameCore.gameMode2 == 1 && GameCore.dragX >= GameCore.bonusThreshold + 5000) {
                                            GameCore.grantBonus();
                                            GameCore.bonusThreshold += 5000;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Seeds the random helper from the clock, giving a seed from 0 to 9999.
     */
    private static void seedTimer() {
        GameCore.randomSeed = (int)(System.currentTimeMillis() % 10000L);
    }
    
    /**
     * Returns a value from 0 to modulus - 1 derived from the seed, turning negative remainders
     * positive; the same base and factor give the same result until the next reseed. With base 1,
     * factor 2 and seed 5 the value is (1 + 10) * 2 % 3 = 1.
     */
    private static int randomValue(final int base, final int factor, final int modulus) {
        final int value;
        if ((value = (base + factor * GameCore.randomSeed) * factor % modulus) > 0) {
            return value;
        }
        return -value;
    }
    
    /**
     * Loads the sprite groups used for decoration and creates an empty decorSprite2, decorSprite1
     * on group 4 sequence 0, and a looping banner on group 8. activeFont must already be set
     * because maxPoints is derived from its height. pointsEarned becomes half the screen width,
     * and the random seed is then refreshed.
     */
    private static void initGameObjects() {
        loadGroup(5, 0);
        loadGroup(5, 1);
        loadGroup(5, 2);
        loadGroup(6, 0);
        loadGroup(9, 0);
        loadGroup(8, 0);
        GameCore.decorSprite2 = new FrameSequencer();
        loadGroup(4, 0);
        (GameCore.decorSprite1 = new FrameSequencer(4, 0)).setSequence(0);
        loadGroup(4, 0);
        (GameCore.bannerSprite = new FrameSequencer(8, 0)).setIndices(8, 0);
        GameCore.bannerSprite.setSequenceLooped(0, true);
        GameCore.bannerSprite.updateBounds();
        GameCore.maxPoints = 29 + GameCore.activeFont.getHeight();
        GameCore.pointsEarned = GameController.screenWidth / 2;
        seedTimer();
    }
    
    /**
     * Paints decorSprite1 at x = pointsEarned and y = 0, so initGameObjects must run first.
     */
    private static void updateScroll() {
        GameCore.decorSprite1.paint(GameCore.pointsEarned, 0);
    }

    /**
     * Picks one of three frames (0 to 2) from the seed and the span and row, so a given span and y
     * draw the same frame until the next reseed, then draws the track.
     */
    private static void drawShadow(final int left, final int right, final int y) {
        final int frame = randomValue(left * y, right * y, 3);
        GameCore.decorSprite2.setIndices(5, frame);
        drawTrack(left, right, y);
    }
    
    /**
     * Highlighted form of drawFramedBox.
     */
    private static void drawFrame(final int x, final int y, final int width, final int height) {
        drawFramedBox(x, y, width, height, true);
    }
    
    /**
     * Draws a box with a narrower bar behind it that extends 8 pixels above and below; the bar is
     * 80% of the width, so width 100 gives a bar from x + 10 to x + 90. The fill is 0xFFFFFF when
     * highlighted and 0xBBBBBB otherwise, and the box keeps a 4 pixel margin around the given
     * area.
     */
    private static void drawFramedBox(final int x, final int y, final int width, final int height, final boolean highlighted) {
        final int barWidth = (width << 3) / 10;
        if (highlighted) {
            GameCore.graphics.setColor(16777215);
        }
        else {
            GameCore.graphics.setColor(12303291);
        }
        // Both fills come first so the black edge lines and outline drawn afterwards stay visible
        // on top.
        fillRect(x + (width - barWidth) / 2, y - 8, barWidth, height + 16);
        fillRect(x - 4, y - 4, width + 8, height + 8);
        GameCore.graphics.setColor(0);
        drawLine(x + (width - barWidth) / 2, y - 8, x + (width + barWidth) / 2, y - 8);
        drawLine(x + (width - barWidth) / 2, y + height + 8, x + (width + barWidth) / 2, y + height + 8);
        drawRect(x - 4, y - 4, width + 8, height + 8);
    }
    
    /**
     * Draws a horizontal track from left to right at y, with cap sequence 0 at the left, cap
     * sequence 2 at the right and sequence 1 repeated between them. The caller's clip is saved and
     * restored; the caps are drawn with the full screen as clip, and the middle is clipped to the
     * space between the caps so the last repeat is cut off at the right cap.
     */
    private static void drawTrack(int left, int right, final int y) {
        final int clipX = GameCore.graphics.getClipX();
        final int clipY = GameCore.graphics.getClipY();
        final int clipWidth = GameCore.graphics.getClipWidth();
        final int clipHeight = GameCore.graphics.getClipHeight();
        // bounds is one shared static array, so each updateBounds must come right before the read
        // that depends on it.
        setClip(0, 0, GameController.screenWidth, GameController.screenHeight);
        GameCore.decorSprite2.setSequence(0);
        GameCore.decorSprite2.updateBounds();
        int abs;
        if ((abs = FrameSequencer.bounds[2]) < 0) {
            abs = -abs;
        }
        GameCore.decorSprite2.setSequence(2);
        GameCore.decorSprite2.updateBounds();
        int abs2;
        if ((abs2 = FrameSequencer.bounds[0]) < 0) {
            abs2 = -abs2;
        }
        int overlap;
        // When the two caps are wider than the span, both ends move out by half the excess; caps
        // of 10 and 12 on a span of 16 give an excess of 6, so each end moves 3 outward. An odd
        // excess widens the span by one pixel less than the excess.
        if ((overlap = abs2 + abs - (right - left)) > 0) {
            left -= overlap / 2;
            right += overlap / 2;
        }
        GameCore.decorSprite2.setSequence(0);
        GameCore.decorSprite2.paint(left, y);
        GameCore.decorSprite2.setSequence(2);
        GameCore.decorSprite2.paint(right, y);
        final int innerLeft = left + abs;
        final int innerRight = right - abs2;
        setClip(innerLeft, 0, innerRight - innerLeft, GameController.screenHeight);
        GameCore.decorSprite2.setSequence(1);
        GameCore.decorSprite2.updateBounds();
        // Tiles advance by the middle sequence's bounds[4] from the inner left edge until they
        // pass the inner right edge.
        for (int step = FrameSequencer.bounds[4], i = innerLeft; i < innerRight; i += step) {
            GameCore.decorSprite2.paint(i, y);
        }
        setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Rebuilds a street run from scratch. It unloads everything, resets the camera and projection,
     * measures the HUD and loads one shape document per distinct street resource. It then works
     * out segment start distances, creates the actors, loads objects up to the far column and
     * looks up exits and checkpoints. enemyPositions, columnCount and levelInfo must already hold
     * the street's data.
     */
    public static void loadWorld() {
        GameCore.classicDayBegun = false;
        unloadAll();
        final int startX = 480;
        GameCore.camX = startX;
        GameCore.pivotX = startX;
        GameCore.originX = startX;
        final int startY = 240;
        GameCore.camY = startY;
        GameCore.pivotY = startY;
        GameCore.originY = startY;
        GameCore.lastColumn = 0;
        GameCore.endState = 0;
        GameCore.stepCount = 0;
        GameCore.horizonHeight = 60;
        GameCore.groundHeight = 84;
        // The projection axes and their determinant are fixed-point values scaled by 1024; the
        // shift keeps the product of two such values at that same scale.
        GameCore.axisXx = sinLookup(135);
        GameCore.axisYx = sinLookup(45);
        GameCore.axisXy = sinLookup(270);
        GameCore.axisYy = sinLookup(180);
        GameCore.cosHalf = sinLookup(180);
        GameCore.cosRight = sinLookup(90);
        GameCore.determinant = GameCore.axisXx * GameCore.axisYy - GameCore.axisXy * GameCore.axisYx >> 10;
        new ShapeDataReader().load(50331944);
        // The column arrays and their ten sequencers are built only once and kept across reloads.
        if (GameCore.columnHeights == null) {
            loadGroup(12, 0);
            final int columnCount = 10;
            GameCore.columnHeights = new int[10];
            GameCore.columnWidths = new int[10];
            GameCore.bufferSizes = new int[10];
            GameCore.laneTargets = new int[10];
            GameCore.idMap = new int[10];
            GameCore.chunks = new FrameSequencer[columnCount];
            for (int idx = 0; idx < columnCount; ++idx) {
                GameCore.columnHeights[idx] = -1;
                GameCore.chunks[idx] = new FrameSequencer(12, 0);
            }
        }
        GameCore.distanceTravelled = 0;
        loadGroup(2, 0);
        GameCore.fontNormal = GameCore.fontRef;
        GameCore.backgroundLayer = GameCore.fontRef;
        (GameCore.iconLeft = new FrameSequencer(2, 0)).setSequence(5);
        GameCore.iconLeft.updateBounds();
        GameCore.hudTop = FrameSequencer.bounds[5];
        GameCore.iconLeft.setSequence(6);
        GameCore.iconLeft.updateBounds();
        GameCore.ambientOffset = FrameSequencer.bounds[5];
        GameCore.iconLeft.setSequence(4);
        GameCore.iconLeft.updateBounds();
        GameCore.iconHeight = FrameSequencer.bounds[5];
        GameCore.iconLeft.setSequence(7);
        GameCore.iconLeft.updateBounds();
        GameCore.iconOffsetY = FrameSequencer.bounds[5];
        GameCore.bobPhase = GameCore.fontNormal.getHeight();
        final int iconWidth = FrameSequencer.bounds[4];
        GameCore.bobOffset = iconWidth;
        // The two added widths leave room for a six-digit and a three-digit number beside the
        // icon.
        GameCore.fadeTimer = (GameCore.flashTimer = iconWidth);
        GameCore.flashTimer += GameCore.fontNormal.stringWidth("000000");
        GameCore.fadeTimer += GameCore.fontNormal.stringWidth("000");
        GameCore.iconSpacing = FrameSequencer.bounds[4];
        // 8% of the screen width, e.g. 19 on a 240-pixel screen.
        GameCore.blinkTimer = (GameController.screenWidth << 3) / 100;
        // The five HUD icons are created on the first load only, and their sequences are reset on
        // every load.
        if (GameCore.iconBonus == null) {
            GameCore.iconBonus = new FrameSequencer(2, 0);
        }
        GameCore.iconBonus.setSequence(0);
        if (GameCore.iconCounter == null) {
            GameCore.iconCounter = new FrameSequencer(2, 0);
        }
        GameCore.iconCounter.setSequence(1);
        if (GameCore.iconBonus2 == null) {
            GameCore.iconBonus2 = new FrameSequencer(2, 0);
        }
        GameCore.iconBonus2.setSequence(4);
        if (GameCore.iconSpriteD == null) {
            GameCore.iconSpriteD = new FrameSequencer(2, 0);
        }
        GameCore.iconSpriteD.setSequence(2);
        if (GameCore.iconLives == null) {
            GameCore.iconLives = new FrameSequencer(2, 0);
        }
        GameCore.iconLives.setSequence(3);
        // Counts the distinct values among the first columnCount entries of enemyPositions, which
        // sets the size of hudItems.
        int uniqueCount = 0;
        final int[] uniqueIds = new int[GameCore.columnCount];
        int uniqueIdx = 0;
        for (int docIdx = 0; docIdx < GameCore.columnCount; ++docIdx) {
            int isDup = 0;
            for (int k = 0; k < uniqueIds.length; ++k) {
                if (uniqueIds[k] == GameCore.enemyPositions[docIdx]) {
                    isDup = 1;
                    break;
                }
            }
            if (isDup == 0) {
                uniqueIds[uniqueIdx] = GameCore.enemyPositions[docIdx];
                ++uniqueIdx;
                ++uniqueCount;
            }
        }
        GameCore.hudItems = new ShapeDataReader[uniqueCount];
        GameCore.ghostMarks = new int[GameCore.columnCount];
        GameCore.activeLevelCount = 0;
        if (GameCore.objects == null) {
            GameCore.objects = new WaypointObject[GameCore.jumpHeight];
        }
        else {
            for (int docIdx = 0; docIdx < GameCore.objects.length; ++docIdx) {
                GameCore.objects[docIdx] = null;
            }
        }
        // share one loaded document between segments that use the same resource
        int streetCount = 0;
        // Each column searches the documents loaded so far for one with the same resource id and
        // reuses its index; otherwise it loads a new one. For example, enemyPositions {3, 3, 5}
        // load two documents and give ghostMarks {0, 0, 1}.
        for (int docIndex = 0; docIndex < GameCore.columnCount; ++docIndex) {
            int found = 0;
            int m;
            for (m = 0; m < streetCount; ++m) {
                if (GameCore.hudItems[m] != null) {
                    final ShapeDataReader existing = GameCore.hudItems[m];
                    final int idValue = 50331904 + GameCore.enemyPositions[docIndex] - 1;
                    if (existing.resourceId == idValue) {
                        found = 1;
                        break;
                    }
                }
            }
            if (found != 0) {
                GameCore.ghostMarks[docIndex] = m;
            }
            else {
                GameCore.hudItems[streetCount] = new ShapeDataReader();
                GameCore.hudItems[streetCount].load(50331904 + GameCore.enemyPositions[docIndex] - 1);
                GameCore.ghostMarks[docIndex] = streetCount;
                ++streetCount;
            }
        }
        new StringBuffer().append("World.load: set up streetLevels : ").append(streetCount).append(" unique documents").toString();
        // Landscape screens keep the street between the top HUD band and the bottom band; portrait
        // screens leave the layout to updateViewport.
        if (GameController.screenWidth > GameController.screenHeight) {
            GameCore.streetBounds[0] = 0;
            GameCore.streetBounds[1] = GameCore.hudTop;
            GameCore.streetBounds[2] = GameController.screenHeight - GameCore.ambientOffset - GameCore.hudTop;
            GameCore.streetBounds[3] = GameController.screenWidth;
        }
        else {
            updateViewport();
        }
        GameCore.levelStartDist = new int[GameCore.columnCount];
        GameCore.columnOffsets2 = new int[GameCore.columnCount];
        int endMark = 0;
        int startMark = 0;
        int running = 0;
        // For each segment, layer-2 parts whose mapped value 10 is 2 or 1 give its end and start
        // markers, and a segment lacking one keeps the previous segment's value. Segment i starts
        // at the running distance minus its end marker, and the running distance then grows by
        // start minus end. A segment 0 start of 1000 and a segment 1 end of 200 and start of 1500
        // give levelStartDist[1] = 800 and a running value of 2300.
        for (int idx2 = 0; idx2 < GameCore.columnCount; ++idx2) {
            final int pieces = getSegment(idx2).getFrameSize(2);
            for (int p = 0; p < pieces; ++p) {
                int code;
                if ((code = getSegment(idx2).getMappedValue(2, p, 10)) == 2) {
                    endMark = getSegment(idx2).getPartValue(2, p);
                }
                if (code == 1) {
                    startMark = getSegment(idx2).getPartValue(2, p);
                }
            }
            getSegment(idx2).readBounds(GameCore.levelInfo);
            if (idx2 == 0) {
                running = startMark;
                GameCore.levelStartDist[idx2] = 0;
                GameCore.columnOffsets2[idx2] = GameCore.levelInfo[3];
            }
            else {
                GameCore.levelStartDist[idx2] = running - endMark;
                running = running + startMark - endMark;
                GameCore.columnOffsets2[idx2] = GameCore.columnOffsets2[idx2 - 1] + GameCore.levelInfo[3];
            }
        }
        // Actor slots are allocated once but refilled with new objects on every load, with the
        // player in slot 0.
        if (GameCore.actors == null) {
            GameCore.actors = new GameObject[10];
        }
        GameCore.actors[0] = new PlayerController();
        ((PlayerController)GameCore.actors[0]).initialize(0);
        for (int idx3 = 1; idx3 < 10; ++idx3) {
            GameCore.actors[idx3] = new Vehicle();
        }
        GameCore.currentLevel = 1;
        // The camera is placed on the player's projection at height 0 before objects are loaded
        // for segments 0 through findColumnEnd(), which the loop calls on every pass.
        updateCamera(computeScreenX(GameCore.actors[0].posX, GameCore.actors[0].posY, 0), computeScreenY(GameCore.actors[0].posX, GameCore.actors[0].posY, 0));
        new StringBuffer().append("far: ").append(findColumnEnd()).toString();
        for (int idx4 = 0; idx4 <= findColumnEnd(); ++idx4) {
            loadObjectsForSegment(idx4);
        }
        if (GameCore.hudRenderer == null) {
            GameCore.hudRenderer = new FrameSequencer();
        }
        buildLayer();
        // Exit, start and checkpoint positions are looked up only after buildLayer has run.
        GameCore.bestScore2 = findExitX();
        GameCore.deliveryCount = findStartX();
        GameCore.checkpointX = findCheckpointX();
        GameCore.pendingAction = 0;
        GameCore.gameOver = false;
        GameCore.canResume = true;
        GameCore.hiscoreLabel = getString(570360281);
        GameCore.inMenu2 = false;
    }
    
    /**
     * Unloads the run, turns sound off and hands the rest of the reset to GameController.
     */
    private static void resetGame() {
        unloadAll();
        GameCore.isSoundOn = false;
        GameController.reset();
    }
    
    /**
     * Handles screen ids in a loop: each case either continues with a new id or returns, and
     * currentState and currentLabel are set on every pass. Id 100 leads on to 107, ids 101, 102
     * and 107 return after their setup, and unknown ids return at once.
     */
    private static void runScreen(int screen) {
        while (true) {
            GameCore.currentLabel = false;
            GameCore.currentState = screen;
            switch (screen) {
                case 100: {
                    showText(getString(570360115), GameCore.fontRef, GameController.screenHeight / 4 * 3, true);
                    setMenuState(3);
                    int entry;
                    do {
                        // Draws a random entry between the two ids, and draws again while it
                        // equals 570360237 and gameMode2 is 0.
                        entry = randomRange(570360233, 570360239);
                    } while (entry == 570360237 && GameCore.gameMode2 == 0);
                    addMenuEntry(entry);
                    advanceMenu();
                    GameCore.introShown = true;
                    final String[] menu = { getString(570360148), getString(570360147), getString(570360282), getString(570360146) };
                    screen = 107;
                    continue;
                }
                case 101: {
                    clearState();
                    // The looping track starts only when finished is set, and difficulty 4 selects
                    // a different track from the other difficulties.
                    if (GameCore.finished) {
                        if (GameCore.difficulty == 4) {
                            AbstractSound.playLooped(184549876, true);
                        }
                        else {
                            AbstractSound.playLooped(184549879, true);
                        }
                    }
                    setSoftKeyLabels(8);
                    return;
                }
                case 102: {
                    // Id 102 only records 101 as the current state, without running 101's clearing
                    // and sound setup.
                    GameCore.currentState = 101;
                    return;
                }
                case 107: {
                    GameCore.currentState = 107;
                    // Entering 107 clears canResume and starts worker 4 through PAPERBOY.
                    GameCore.canResume = false;
                    PAPERBOY.startWorker(4, null);
                    return;
                }
                default: {
                    return;
                }
            }
        }
    }
}
