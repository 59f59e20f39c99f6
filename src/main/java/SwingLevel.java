/**
 * Runs a player entity through numbered states: 0 rides with keys turning spriteId and changing
 * accum, 1 fires a projectile after a delay, 2 is a jump started by a tile, 3 is death and
 * respawn, and 4, entered through requestSwing, lets accum die away. Each update reads input, runs
 * the Entity update, advances stateTimer and then applies the current state's collision and timing
 * rules. setState runs its setup only when the state changes, while the separate phase field picks
 * what getAnimationId, animationLoops and getAnimSpeed report. Angles, rates and accum are 10-bit
 * fixed point, so 0x400 is 1.0.
 */
public class SwingLevel extends Entity {

    // Rates in 10-bit fixed point
    private int swipeAccel = 25 << 10;   // 25.0
    private int swipeDecel = 50 << 10;   // 50.0

    private int gravityUp   = 100 << 10; // 100.0
    private int gravityDown = 200 << 10; // 200.0

    /**
     * Static scratch array shared by every instance; restartAt and applyTileStep fill it and read
     * its first two slots straight away.
     */
    private static int[] resultBuffer = new int[]{-1, -1, -1, -1};

    private int state;
    private int stateTimer;
    private int savedAngle;
    private int targetAngle;
    private int targetSpeed;
    /**
     * Last direction key held this update, 32 or 64, or 0 for none; with both held 64 wins because
     * it is checked second.
     */
    private int inputFlags = 0;

    // Smoothed angle for animation selection
    private int smoothedAngle;

    // current animation phase
    private int phase = 0;

    // animation frame per angle, matched against the integer part of the smoothed angle
    private static final int[][] angleCurve = {
        {-50, 18}, {-47, 17}, {-25, 16}, {-15, 15}, {-10, 14},
        {-5, 13}, {0, 0}, {3, 3}, {6, 4}, {10, 5},
        {14, 6}, {18, 7}, {23, 8}, {28, 9}, {33, 10},
        {38, 11}, {43, 12}, {48, 12}, {50, 12}
    };

    /**
     * Set by handleCollisions on a tile 1 or 2 hit of type 2 and cleared on its next call; while
     * set, keys 32 and 64 do not turn spriteId.
     */
    private boolean collided;

    /**
     * The history slots form a ring of 50; historyEnd equal to historyStart means empty, and
     * indices wrap modulo 50.
     */
    private int[] historyX = new int[50];
    private int[] historyY = new int[50];
    private int[] historyZ = new int[50];
    private int[] historyAngle = new int[50];
    private int historyStart;
    private int historyEnd;

    public SwingLevel() {
        super(0, 0, 0x13, 1, 0x400, -1, -1, -1);
        initHistory();
        // Starting from -1 lets setState(0) pass the same-state check and run the state 0 setup.
        state = -1;
        setState(0);
    }

    private void setState(int newState) {
        // Re-entering the current state does nothing, so stateTimer keeps counting and the setup
        // does not rerun.
        if (state == newState) {
            return;
        }

        DebugFlags.logLine("setState " + newState);

        state = newState;
        stateTimer = 0;

        switch (state) {

        case 0:
            setPhase(0);
            break;

        case 1:
            setPhase(4);
            break;

        case 2:
            savedAngle = accum;
            // accum from 0x2000 to 0x8C00 maps to whole steps of targetAngle 80.0 to 100.0 and
            // targetSpeed 150.0 to 250.0, since the division truncates before the shift; e.g.
            // accum 0x5600 gives 0x3600 * 20 / 0x6C00 = 10, so targetAngle 90.0 and targetSpeed
            // 200.0.
            targetAngle = 0x14000 + (((accum - 0x2000) * 20 / 0x6C00) << 10);
            targetSpeed = 0x25800 + (((accum - 0x2000) * 100 / 0x6C00) << 10);
            // Applies a first 10 ms step at once: accum moves a hundredth of the way to
            // targetAngle and timer grows by a hundredth of targetSpeed, e.g. 1536 for 150.0.
            accum += ((targetAngle - savedAngle) * 10) / 1000;
            timer += (targetSpeed * 10) / 1000;
            setPhase(8);
            break;

        case 3:
            // death/falling state
            spriteId = 90 << 10;
            if (GameData.getLevelType() == 1) {
                GameData.stopTimer();
            }
            setPhase(2);
            accum = 0;
            timer = 0;
            break;
        }

    }

    public void update(int timeStep) {
        if (DebugFlags.drawDebug) {
            return;
        }

        // Milliseconds each firing phase waits; ability 5 halves it to 125.
        int ripDuration = 250;

        // Ability 0 lifts the turn rates to 175.0 and 350.0; nothing sets the fields back, so the
        // boost stays for this entity.
        if (GameData.hasAbility(0)) {
            gravityUp = 0x2BC00;
            gravityDown = 0x57800;
        }

        if (GameData.hasAbility(5)) {
            ripDuration /= 2;
        }

        handleInput(timeStep);

        int repulsorY = World.projectToRoad(getScreenX(), getScreenY());

        // spriteId is zeroed when projectToRoad reports above 35 with negative spriteId or below
        // -58 with positive spriteId; level type 4 uses 70 and -220 instead.
        if (GameData.getLevelType() != 4) {
            if (repulsorY > 35 && spriteId < 0) {
                spriteId = 0;
            }
            if (repulsorY < -58 && spriteId > 0) {
                spriteId = 0;
            }
        } else {
            // Level type 4 uses wider bounds
            if (repulsorY > 70 && spriteId < 0) {
                spriteId = 0;
            }
            if (repulsorY < -220 && spriteId > 0) {
                spriteId = 0;
            }
        }

        super.update(timeStep);
        stateTimer += timeStep;

        switch (state) {

        case 0:
            handleCollisions(timeStep);
            // A landing phase ends when its animation finishes or spriteId passes ±5.0 (5120).
            if (phase == 10) {
                if (isAnimationDone()) {
                    setPhase(0);
                }

                // Angle tolerance check
                if (spriteId < -5120 || spriteId > 5120) {
                    setPhase(0);
                }
            }
            break;

        case 1:
            handleCollisions(timeStep);
            // State 1 waits ripDuration, spends a move and spawns a projectile 17.0 up, then waits
            // ripDuration again in phase 5, timed from the spawn because stateTimer is reset,
            // before going back to state 0.
            if (phase == 4) {
                if (stateTimer > ripDuration) {
                    GameData.spendMove();
                    World.spawnProjectile(getPosX(), getPosY(), getPosZ() + (0x11 << 10));
                    setPhase(5);
                    stateTimer = 0;
                }
            } else if (phase == 5) {
                if (stateTimer > ripDuration) {
                    setState(0);
                }
            }
            break;

        case 2:
            handleCollisions(timeStep);
            if (phase == 8) {
                if (isAnimationDone()) {
                    setPhase(9);
                }
            } else if (phase == 4) {
                if (stateTimer > ripDuration) {
                    GameData.spendMove();
                    World.spawnProjectile(getPosX() + 0x5000, getPosY(), getPosZ() + (0x11 << 10));
                    setPhase(5);
                }
            } else if (phase == 5) {
                if (isAnimationDone()) {
                    setPhase(10);
                }
            }
            // Touching the ground restores the pre-jump accum and returns to state 0; setPhase(10)
            // must come after setState, which sets phase 0.
            if (getPosZ() <= 0) {
                accum = savedAngle;
                setState(0);
                setPhase(10);
            }
            break;

        case 3:
            // Once the death animation ends a life is lost; unless the level is over, the entity
            // respawns in the segment under it, or at segment (1, 1) for mode 0 on level type 4,
            // while mode 1 on level type 4 ends the level instead. restartAt leaves state 3, so
            // the respawn path runs once.
            if (isAnimationDone() && GameData.getLives() >= 0) {
                GameData.loseLife();
                if (!GameData.isLevelOver()) {
                    // still have lives left
                    if (GameData.getMode() != 1 || GameData.getLevelType() != 4) {

                        int respawnObjId = World.findSegmentAt(getScreenX(), getScreenY());
                        if (GameData.getMode() == 0 && GameData.getLevelType() == 4) {
                            // mode 0 on level type 4 respawns at segment (1, 1)
                            respawnObjId = World.findSegmentAt(1, 1);
                        }

                        GameData.enableTimer();
                        restartAt(respawnObjId);
                        World.cleanupObjects();

                        if (GameData.getLevelType() == 4) {
                            GameData.resetTimeLeft();
                        }
                    } else {
                        GameData.endLevel(true);
                        break;
                    }
                } else {
                    GameData.onLevelFailed();
                }
            }
            break;

        case 4:
            // accum halves every update whatever the timeStep; below 1.0 phase 6 plays once, and
            // phase 7 follows when its animation is done.
            accum /= 2;
            if (phase == 6 || phase == 7) {
                if (isAnimationDone()) {
                    setPhase(7);
                }
            } else if (accum < 0x400) {
                setPhase(6);
            }
            break;
        }

        // smoothedAngle moves two thirds of the way to spriteId each update, e.g. from 0 toward
        // 3072 it reaches 2048.
        smoothedAngle = smoothedAngle + (spriteId - smoothedAngle) * 2 / 3;

        // With the HUD debug flag, key 128 stops accum and steps back one history slot.
        if (DebugFlags.hudDebug && KeyInput.wasDown(128)) {
            accum = 0;
            rewindHistory();
        }
    }

    /**
     * getSpawnPoint fills resultBuffer and its first two values are the place position; spriteId,
     * smoothedAngle, accum and timer are cleared before returning to state 0.
     */
    public void restartAt(int objId) {
        World.getSpawnPoint(objId, resultBuffer);
        placeAt(resultBuffer[0], resultBuffer[1]);
        spriteId = 0;
        smoothedAngle = 0;
        accum = 0;
        timer = 0;
        setState(0);
    }

    public void requestSwing() {
        if (state != 4) {
            setState(4);
        }
    }

    /**
     * Finds the pair of angleCurve entries around the whole part of smoothedAngle and returns the
     * nearer frame, ties going to the upper one: angle 7 sits 1 above 6 and 3 below 10, giving
     * frame 4, while angle 8 is equidistant and gives frame 5.
     */
    private int interpolateCurve() {
        if (phase == 2 || phase == 3) {
            return 0;
        } else {
            // The shift floors, so -0.5 becomes -1.
            int angle = smoothedAngle >> 10;
            for (int i = 0; i < angleCurve.length - 1; i++) {
                int diffLower = angle - angleCurve[i][0];
                int diffUpper = angleCurve[i + 1][0] - angle;

                if (diffLower >= 0 && diffUpper >= 0) {
                    if (diffLower < diffUpper) {
                        return angleCurve[i][1];
                    } else {
                        return angleCurve[i + 1][1];
                    }
                }
            }
            // Outside -50 to 50 the end entry is chosen by the sign of spriteId: positive picks
            // the last, otherwise the first.
            return angleCurve[spriteId > 0 ? angleCurve.length - 1 : 0][1];
        }
    }

    public int getAnimationId() {
        switch (phase) {
        case 0:
        case 7:
            return interpolateCurve();
        case 2:
        case 3:
            return 0x17;
        case 4:
            // Phases 4 and 5 show frames 1 and 2 only while spriteId is within ±4.0 (0x1000);
            // beyond that the angle frame is kept.
            if (spriteId > 0x1000 || spriteId < -0x1000) {
                return interpolateCurve();
            } else {
                return 0x01;
            }
        case 5:
            if (spriteId > 0x1000 || spriteId < -0x1000) {
                return interpolateCurve();
            } else {
                return 0x02;
            }
        case 6:
            return 0x13;
        case 8:
            return 0x14;
        case 9:
            return 0x15;
        case 10:
            return 0x16;
        }

        return 0x00;
    }

    /**
     * The listed phases play once; 0, 1, 7, 9 and any others loop.
     */
    public boolean animationLoops() {
        switch (phase) {
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 8:
        case 10:
            return false;
        }
        return true;
    }

    public int getAnimSpeed() {
        if ((phase != 0 && phase != 7) || accum < 0x0) {
            return 0x64;
        } else {
            // Playback speed scales with accum in phases 0 and 7: accum 0xC800 gives 150 and the
            // ground minimum 0x2000 gives 24; every other case uses 100.
            return 150 * accum / 0xC800;
        }
    }

    private void setPhase(int newPhase) {
        phase = newPhase;
    }

    public void applyTileStep() {
        if (DebugFlags.hudDebug) {
            drawHistory();
        }

        // Projects the world position to screen coordinates and nudges the entity by them;
        // hudDebug draws the history first.
        computeScreenPos(resultBuffer);
        super.nudge(resultBuffer[0], resultBuffer[1]);
    }

    private void computeScreenPos(int[] result) {
        int x = getPosX();
        int y = getPosY();

        result[0] = World.toScreenX(Physics.worldX(x, y, getPosZ()));
        result[1] = World.toScreenY(Physics.worldY(x, y, getPosZ()));
    }

    /**
     * In state 2, key 16 with moves left starts phase 4, the mid-air fire handled in update; all
     * other input applies only in state 0.
     */
    private void handleInput(int timeStep) {
        if (state == 2) {
            if (KeyInput.wasDown(16) && GameData.getMoves() > 0) {
                setPhase(4);
            }
        }

        if (state != 0) {
            return;
        }

        // Key 256 raises accum at 25.0 per second; released, accum above 35.0 decays back to 35.0
        // at 50.0 per second.
        if (KeyInput.isHeld(256)) {
            accum += swipeAccel * timeStep / 1000;
        } else if (accum > 0x8C00) {
            accum -= swipeDecel * timeStep / 1000;
            if (accum < 0x8C00) {
                accum = 0x8C00;
            }
        }

        // Key 128 lowers accum at 50.0 per second down to 0; released, accum below 15.0 climbs to
        // 15.0. Skipped under hudDebug, where key 128 rewinds instead.
        if (!DebugFlags.hudDebug) {
            if (KeyInput.isHeld(128)) {
                accum -= swipeDecel * timeStep / 1000;
                if (accum < 0) {
                    accum = 0;
                }
            } else if (accum < 0x3C00) {
                accum += swipeAccel * timeStep / 1000;
                if (accum > 0x3C00) {
                    accum = 0x3C00;
                }
            }
        }

        inputFlags = 0;

        // Keys 32 and 64 turn spriteId toward -50.0 and +50.0; crossing back from the other side
        // uses gravityDown, so a 20 ms step from +3.0 with key 32 subtracts 200.0 * 20 / 1000 =
        // 4.0 and lands at -1.0.
        if (KeyInput.isHeld(32) && !collided) {
            inputFlags = 32;
            if (spriteId > -0xC800) {
                if (spriteId > 0) {
                    spriteId -= gravityDown * timeStep / 1000;
                } else {
                    spriteId -= gravityUp * timeStep / 1000;
                }
            }
            // clamp
            if (spriteId < -0xC800) {
                spriteId = -0xC800;
            }
        }

        if (KeyInput.isHeld(64) && !collided) {
            inputFlags = 64;
            if (spriteId < 0xC800) {
                if (spriteId < 0) {
                    spriteId += gravityDown * timeStep / 1000;
                } else {
                    spriteId += gravityUp * timeStep / 1000;
                }
            }
            // clamp
            if (spriteId > 0xC800) {
                spriteId = 0xC800;
            }
        }

        // With no direction held, spriteId eases to zero at gravityDown only on the ground with
        // non-negative accum and scaling enabled, and the clamps stop it overshooting past zero.
        if (inputFlags == 0) {
            inputFlags = 0;
            // ease the angle back to zero when no direction is held
            if (spriteId > 0) {
                if (!DebugFlags.noSpriteScaling && getPosZ() == 0 && accum >= 0) {
                    spriteId -= gravityDown * timeStep / 1000;
                }
                if (spriteId < 0) {
                    spriteId = 0;
                }
            } else {
                if (!DebugFlags.noSpriteScaling && getPosZ() == 0 && accum >= 0) {
                    spriteId += gravityDown * timeStep / 1000;
                }
                if (spriteId > 0) {
                    spriteId = 0;
                }
            }
        }

        // Firing from the ground enters state 1 only with moves left.
        if (KeyInput.wasDown(16) && GameData.getMoves() > 0) {
            setState(1);
        }

        // clamp accumulator at ground level
        if (getPosZ() <= 0) {
            // On the ground accum stays within 8.0 to 50.0.
            if (accum < 0x2000) {
                accum = 0x2000;
            }
            if (accum > 0xC800) {
                accum = 0xC800;
            }
        }
    }

    private void handleCollisions(int timeStep) {
        collided = false;
        // The resolved position from CollisionInfo is applied on every call; the tile value read
        // at the hit point with argument 9 then picks the reaction.
        setPosition(CollisionInfo.posX, CollisionInfo.posY, CollisionInfo.posZ);
        if (CollisionInfo.hitType == 0) {
            return;
        }

        int sinLimit = 0xF800;
        switch (World.getDocument(CollisionInfo.hitObjectId).getTileValue(CollisionInfo.hitX, CollisionInfo.hitY, 9)) {
        case 5:
            setState(2);
            // While touching this tile, timer and accum move a third closer to their targets each
            // call and height grows by 1.0 per 100 ms of stateTimer, e.g. 250 ms gives 2560;
            // setState(2) resets stateTimer only on entry.
            timer += (targetSpeed - timer) / 3;
            accum += (targetAngle - accum) / 3;
            spriteId = 0;
            setPosition(getPosX(), getPosY(), 0 + (stateTimer * 0x400 / 100));
            return;
        case 4:
            if (GameData.getMode() == 0 && GameData.getCurrentStreet() == 0) {
                // The tile's value for argument 25, minus one, indexes both the seen flag and the
                // row of extraObjectIds lines, so each message shows once.
                int index = World.getDocument(CollisionInfo.hitObjectId).getTileValue(CollisionInfo.hitX, CollisionInfo.hitY, 25) - 1;
                if (!GameData.isFlagSet(index)) {
                    for (int i = 0; i < World.extraObjectIds[index].length; i++) {
                        MessageDialog.addLine(World.extraObjectIds[index][i]);
                    }
                    MessageDialog.showNextLine();
                    GameData.setFlag(index);
                }
            }
            return;
        case 3:
            if (getPosZ() == 0) {
                setState(3);
            }
            return;
        case 1:
        case 2:
            if (CollisionInfo.hitType != 2) {
                return;
            }
            collided = true;
            DebugFlags.logLine("collision_result 1: " + CollisionInfo.hitObjectId + ", " + CollisionInfo.hitX + ", " + CollisionInfo.hitY);
            DebugFlags.logLine("new angle " + (CollisionInfo.hitAngle >> 10) + " angle " + (spriteId >> 10));
            // sinLimit is 62.0; a hit whose angle is beyond ±62.0, or differs from spriteId by
            // more, kills the entity on the ground and is ignored in the air, while a milder hit
            // aligns spriteId with it under ability 0 and kills otherwise.
            if (CollisionInfo.hitAngle - spriteId < -sinLimit || CollisionInfo.hitAngle - spriteId > sinLimit || CollisionInfo.hitAngle < -sinLimit || CollisionInfo.hitAngle > sinLimit) {
                if (getPosZ() == 0) {
                    setState(3);
                }
                return;
            }
            if (GameData.hasAbility(0)) {
                spriteId = CollisionInfo.hitAngle;
            } else {
                setState(3);
            }
            return;
        }
    }

    private void rewindHistory() {
        if (historyEnd != historyStart) {
            // historyEnd steps back one slot, wrapping from 0 to 49, unless the ring is empty;
            // that slot's world position is converted back to local coordinates.
            historyEnd = (50 + historyEnd - 1) % 50;
        }

        setPosition(Physics.toLocalX(historyX[historyEnd], historyY[historyEnd], historyZ[historyEnd]), Physics.toLocalY(historyX[historyEnd], historyY[historyEnd], historyZ[historyEnd]), historyZ[historyEnd]);
        spriteId = historyAngle[historyEnd];
    }

    private void initHistory() {
        historyEnd = 0;
        historyStart = 0;
    }

    public void drawHistory() {

        int index = historyStart;
        // Connects consecutive stored points from historyStart, stopping at the last slot before
        // historyEnd.
        while (index != historyEnd) {
            int nextIndex = (index + 1) % 50;
            if (nextIndex == historyEnd) {
                break;
            }

            Graphics.setColor(0x222222);

            int x1 = World.toScreenX(historyX[index]);
            int y1 = World.toScreenY(historyY[index]);
            int x2 = World.toScreenX(historyX[nextIndex]);
            int y2 = World.toScreenY(historyY[nextIndex]);
            
            Graphics.drawLine(x1, y1, x2, y2);

            Graphics.setColor(0x335533);
            
            Graphics.drawLine(x1, y1, x2, y2);
            index = nextIndex;
        }
    }
}
