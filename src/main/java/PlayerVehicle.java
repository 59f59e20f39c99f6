/**
 * Drives the player sprite: each update reads held keys to change speed and heading while in state
 * 0, clamps heading at the lateral edges, lets the inherited update move the sprite, then runs the
 * per-state logic for driving, timed firing, the state-2 phase that ends when height returns to
 * zero, wrecking and coasting. setState resets stateTime and, for states 0 to 3, seeds subState.
 * subState in turn selects the frame in getAnimIndex and the answer of isVisible. Speeds, headings
 * and heights are fixed point with 10 fractional bits, so 51200 is 50 whole units. handleCollision
 * applies the inherited collision state after movement and may switch state itself.
 */
public final class PlayerVehicle extends Sprite {

    /**
     * Fixed-point rates, applied as rate * dt / 1000 each update; 100 << 10 adds 100 whole speed
     * units per 1000 of dt.
     */
    private int accelRate = 100 << 10;
    private int brakeRate = 200 << 10;
    /**
     * Turn rates per 1000 of dt. update uses the fast one when steering back across centre and
     * when heading relaxes to zero, and the slow one when turning further out.
     */
    private int turnRateSlow = (int) (160L << 10);
    private int turnRateFast = (int) (310L << 10);
    /**
     * Shared by all instances as the out-buffer of World.getSegmentStart and as the screen
     * coordinates passed to setScreenPosition; only elements 0 and 1 are used here.
     */
    private static int[] scratchCoords = {-1, -1, -1, -1};
    /**
     * Current state, 0 to 4. It starts at -1 so the constructor's setState(0) is not skipped by
     * the same-state guard.
     */
    private int state2;
    /**
     * Accumulates dt since setState last changed state; state 1 also zeroes it between its two
     * 150-unit waits.
     */
    private int stateTime;
    /**
     * Speed on entering state 2, restored on landing and used instead of speed by
     * computeOffsetScale while in state 2.
     */
    private int savedSpeed;
    /**
     * Targets computed in setState(2) from the entry speed; handleCollision moves speed and health
     * a third of the way toward them on each kind-5 hit.
     */
    private int boostTargetSpeed;
    private int boostVelocity;
    /**
     * 0, or the key code (32 or 64) of the steer key acted on this update; zero lets heading relax
     * toward centre.
     */
    private int steerDirection;
    /**
     * Follows heading halfway each update; used for the steering frame and the shadow direction,
     * so both lag the real heading.
     */
    private int smoothedAngle;
    /**
     * Phase code read by getAnimIndex and isVisible; 10 marks the landing frame after state 2.
     */
    private int subState;
    /**
     * Pairs of whole-unit angle and frame, sorted by angle from -50 to 50; lookupFrame picks the
     * nearer bracketing entry.
     */
    private static final int[][] animTable = {{-50, 18}, {-47, 17}, {-25, 16}, {-15, 15}, {-10, 14}, {-5, 13}, {0, 0}, {3, 3}, {6, 4}, {10, 5}, {14, 6}, {18, 7}, {23, 8}, {28, 9}, {33, 10}, {38, 11}, {43, 12}, {48, 12}, {50, 12}};
    /**
     * Set by handleCollision on a hitType 2 contact and read on the next update to block the
     * steering keys.
     */
    private boolean collided;
    /**
     * Parallel ring buffers filled in update with position, height and heading.
     */
    private int[] trailX = new int[50];
    private int[] trailY = new int[50];
    private int[] trailHeight = new int[50];
    private int[] trailAngle = new int[50];
    /**
     * Oldest entry and next write slot. They are equal only while empty, so once full the oldest
     * is dropped and at most 49 entries lie from trailStart up to trailIndex.
     */
    private int trailStart;
    private int trailIndex;

    public PlayerVehicle() {
        super(0, 0, 35, 1, 1024, -1, -1, -1);
        this.subState = 0;
        this.trailIndex = 0;
        this.steerDirection = 0;
        this.trailStart = 0;
        // Forces the switch in setState to run for state 0.
        this.state2 = -1;
        this.setState(0);
    }

    /**
     * Does nothing when already in newState, so repeated calls keep stateTime and subState;
     * otherwise it resets stateTime and runs the entry action for the state.
     */
    private void setState(int newState) {
        if (this.state2 == newState) {
            return;
        }
        new StringBuffer().append("setState ").append(newState).toString();
        this.state2 = newState;
        this.stateTime = 0;
        switch (this.state2) {
            case 0:
                this.subState = 0;
                return;
            case 1:
                this.subState = 4;
                return;
            case 2:
                this.savedSpeed = this.speed;
                // Shift binds after the arithmetic, so this is (20 * excess / 81920) << 10 with
                // excess over 15 << 10. At speed 97280 the excess is 81920, giving 81920 + 20480 =
                // 102400.
                this.boostTargetSpeed = 81920 + (20 * (this.speed - 15360) / 81920 << 10);
                // Same form with 100: at speed 97280 it is 153600 + 102400 = 256000.
                this.boostVelocity = 153600 + (100 * (this.speed - 15360) / 81920 << 10);
                // A first 10/1000 step toward the targets: from 97280, speed gains (102400 -
                // 97280) * 10 / 1000 = 51 and health gains 2560.
                this.speed += (this.boostTargetSpeed - this.savedSpeed) * 10 / 1000;
                this.health += this.boostVelocity * 10 / 1000;
                this.subState = 8;
                return;
            case 3:
                // 92160 is 90 whole units, beyond the ±51200 range the steering keys allow.
                this.heading = 92160;
                // The exit stays disabled until the respawn in update calls enableExit.
                if (GameState.getStreetKind() == 1) {
                    GameState.disableExit();
                }
                this.subState = 2;
                // Clearing speed and health stops movement while the wreck animation plays.
                this.speed = 0;
                this.health = 0;
                break;
            default:
                break;
        }
    }

    public final void update(int dt) {
        PlayerVehicle self = this;
        // Lets the fire key interrupt state 2 at any time; case 2 below then waits for stateTime
        // over 150 before firing.
        if (self.state2 == 2 && KeyInput.isPressed(16) && GameState.getAttempts() > 0) {
            self.subState = 4;
        }
        if (self.state2 == 0) {
            // Key 256 accelerates with no cap here. When it is released, speed above 95 << 10
            // decays to that value but not below it.
            if (KeyInput.isHeld(256)) {
                self.speed += self.accelRate * dt / 1000;
            } else if (self.speed > 97280) {
                self.speed -= self.brakeRate * dt / 1000;
                if (self.speed < 97280) {
                    self.speed = 97280;
                }
            }
            // Key 128 brakes down to zero. When it is released, speed below 35 << 10 climbs back
            // to it, and the ground clamp further down raises anything under 15 << 10.
            if (KeyInput.isHeld(128)) {
                self.speed -= self.brakeRate * dt / 1000;
                if (self.speed < 0) {
                    self.speed = 0;
                }
            } else if (self.speed < 35840) {
                self.speed += self.accelRate * dt / 1000;
                if (self.speed > 35840) {
                    self.speed = 35840;
                }
            }
            // Both steer keys can act in one update; the later branch then wins steerDirection
            // while both heading changes apply.
            self.steerDirection = 0;
            if (KeyInput.isHeld(32) && !self.collided) {
                self.steerDirection = 32;
                // Uses the fast rate while heading is still positive, so turning back across
                // centre is quicker; the result is clamped to -50 whole units. Example: dt 100
                // gives 317440 * 100 / 1000 = 31744 per update.
                if (self.heading > -51200) {
                    if (self.heading > 0) {
                        self.heading -= self.turnRateFast * dt / 1000;
                    } else {
                        self.heading -= self.turnRateSlow * dt / 1000;
                    }
                }
                if (self.heading < -51200) {
                    self.heading = -51200;
                }
            }
            // Mirror of the branch above, toward +51200.
            if (KeyInput.isHeld(64) && !self.collided) {
                self.steerDirection = 64;
                if (self.heading < 51200) {
                    if (self.heading < 0) {
                        self.heading += self.turnRateFast * dt / 1000;
                    } else {
                        self.heading += self.turnRateSlow * dt / 1000;
                    }
                }
                if (self.heading > 51200) {
                    self.heading = 51200;
                }
            }
            // With no steer key, heading relaxes toward zero at the fast rate, but only on the
            // ground with non-negative speed; the clamps stop it overshooting past zero.
            if (self.steerDirection == 0) {
                self.steerDirection = 0;
                if (self.heading > 0) {
                    if (self.worldZ == 0 && self.speed >= 0) {
                        self.heading -= self.turnRateFast * dt / 1000;
                    }
                    if (self.heading < 0) {
                        self.heading = 0;
                    }
                } else {
                    if (self.worldZ == 0 && self.speed >= 0) {
                        self.heading += self.turnRateFast * dt / 1000;
                    }
                    if (self.heading > 0) {
                        self.heading = 0;
                    }
                }
            }
            // The fire key starts the timed firing state when attempts remain.
            if (KeyInput.isPressed(16) && GameState.getAttempts() > 0) {
                self.setState(1);
            }
            // The limits of 15 << 10 to 150 << 10 apply only when worldZ is at most zero.
            if (self.worldZ <= 0) {
                if (self.speed < 15360) {
                    self.speed = 15360;
                }
                if (self.speed > 153600) {
                    self.speed = 153600;
                }
            }
        }
        // Zeroes heading when the lateral value from World.interpolateX is past an edge: a
        // negative heading above 70, a positive one below -220. Street kind 4 widens these edges
        // to 200 and -360.
        int lane = World.interpolateX(this.getX(), this.getY());
        if (GameState.getStreetKind() != 4) {
            if (lane > 70 && this.heading < 0) {
                this.heading = 0;
            }
            if (lane < -220 && this.heading > 0) {
                this.heading = 0;
            }
        } else {
            if (lane > 200 && this.heading < 0) {
                this.heading = 0;
            }
            if (lane < -360 && this.heading > 0) {
                this.heading = 0;
            }
        }
        // Runs after speed and heading are final for this update, and before handleCollision reads
        // the inherited collision state.
        super.update(dt);
        this.stateTime += dt;
        // States 0 to 2 apply collisions each update; states 3 and 4 do not.
        switch (this.state2) {
            case 0:
                this.handleCollision();
                // The landing phase ends when its animation finishes or when heading moves beyond
                // ±5 whole units.
                if (this.subState == 10) {
                    if (this.animation.isDone()) {
                        this.subState = 0;
                    }
                    if (this.heading < -5120 || this.heading > 5120) {
                        this.subState = 0;
                    }
                }
                break;
            case 1:
                this.handleCollision();
                // Two waits of 150 units of stateTime. The first ends with one shot from 33 whole
                // units above the vehicle, or 50 with ability 3. The second returns to state 0.
                if (this.subState == 4) {
                    if (this.stateTime > 150) {
                        GameState.tickTime();
                        int index = GameState.hasAbility(3) ? 50 : 33;
                        World.fire(this.worldX, this.worldY, this.worldZ + (index << 10));
                        this.subState = 5;
                        this.stateTime = 0;
                    }
                } else if (this.subState == 5) {
                    if (this.stateTime > 150) {
                        this.setState(0);
                    }
                }
                break;
            case 2:
                this.handleCollision();
                // subState 8 advances to 9 once its animation ends.
                if (this.subState == 8) {
                    if (this.animation.isDone()) {
                        this.subState = 9;
                    }
                } else if (this.subState == 4) {
                    if (this.stateTime > 150) {
                        GameState.tickTime();
                        int index = GameState.hasAbility(3) ? 50 : 33;
                        // Here the shot starts 20 whole units over in x and stateTime is not
                        // reset, so subState 5 waits for its animation rather than a timer.
                        World.fire(this.worldX + 20480, this.worldY, this.worldZ + (index << 10));
                        this.subState = 5;
                    }
                } else if (this.subState == 5) {
                    if (this.animation.isDone()) {
                        this.subState = 10;
                    }
                }
                // Touching down restores the entry speed and returns to state 0. subState is set
                // to 10 after setState, because setState(0) leaves it at 0.
                if (this.worldZ <= 0) {
                    this.speed = this.savedSpeed;
                    this.setState(0);
                    this.subState = 10;
                }
                break;
            case 3:
                // Waits for the wreck animation; loseLife then decides between ending the level, a
                // respawn and the day-end screen.
                if (this.animation.isDone() && GameState.getLivesLeft() >= 0) {
                    GameState.loseLife();
                    if (!GameState.isOutOfLives()) {
                        if (GameState.getMode() == 1 && GameState.getStreetKind() == 4) {
                            GameState.endLevel(true);
                        } else {
                            // Respawns at the segment containing the current Y; in mode 0 on
                            // street kind 4 it uses the segment for position 1 instead.
                            int segment = World.segmentForPosition(this.getY());
                            if (GameState.getMode() == 0 && GameState.getStreetKind() == 4) {
                                segment = World.segmentForPosition(1);
                            }
                            GameState.enableExit();
                            // placeAt resets motion and state before World.updateObjectStates
                            // runs.
                            this.placeAt(segment);
                            World.updateObjectStates();
                            if (GameState.getStreetKind() == 4) {
                                GameState.resetLife();
                            }
                        }
                    } else {
                        GameState.showDayEnd();
                    }
                }
                break;
            case 4:
                // Halving per update ignores dt. From 102400, seven updates give 800, which is
                // below 1024 and selects subState 6.
                this.speed /= 2;
                // 6 turns into 7 once its animation finishes, and 7 then stays.
                if (this.subState == 6 || this.subState == 7) {
                    if (this.animation.isDone()) {
                        this.subState = 7;
                    }
                } else if (this.speed < 1024) {
                    this.subState = 6;
                }
                break;
            default:
                break;
        }
        // Integer halving toward heading: from 0 toward 51200 it goes 25600, 38400, 44800.
        this.smoothedAngle += (this.heading - this.smoothedAngle) / 2;
        PlayerVehicle vehicle = this;
        // record the last 50 positions as a ring buffer
        if (vehicle.speed != 0) {
            vehicle.trailX[vehicle.trailIndex] = vehicle.getX();
            vehicle.trailY[vehicle.trailIndex] = vehicle.getY();
            vehicle.trailHeight[vehicle.trailIndex] = vehicle.worldZ;
            vehicle.trailAngle[vehicle.trailIndex] = vehicle.heading;
            vehicle.trailIndex = (vehicle.trailIndex + 1) % 50;
            // When a write catches up with trailStart, the oldest entry is dropped so that start
            // and index never stay equal after a write.
            if (vehicle.trailStart == vehicle.trailIndex) {
                vehicle.trailStart = (vehicle.trailStart + 1) % 50;
            }
        }
    }

    /**
     * Moves to the start of the given segment and zeroes heading, smoothed angle, speed and
     * health. If already in state 0, setState leaves subState and stateTime as they were.
     */
    public final void placeAt(int segment) {
        World.getSegmentStart(segment, scratchCoords);
        this.moveTo(scratchCoords[0], scratchCoords[1]);
        this.heading = 0;
        this.smoothedAngle = 0;
        this.speed = 0;
        this.health = 0;
        this.setState(0);
    }

    public final void startCoast() {
        if (this.state2 != 4) {
            this.setState(4);
        }
    }

    // picks the frame of the nearest steering angle in animTable
    private int lookupFrame() {
        if (this.subState == 2 || this.subState == 3) {
            return 0;
        }
        // The arithmetic shift floors to whole units, so a small negative angle becomes -1.
        int angle = this.smoothedAngle >> 10;
        // Finds the first pair bracketing angle and takes the nearer one; ties go to the upper
        // entry. Example: angle 7 between 6 and 10 gives lo 1, hi 3, frame 4; angle 8 gives lo 2,
        // hi 2, frame 5.
        for (int i = 0; i < animTable.length - 1; i++) {
            int lo = angle - animTable[i][0];
            int hi = animTable[i + 1][0] - angle;
            if (lo >= 0 && hi >= 0) {
                if (lo < hi) {
                    return animTable[i][1];
                }
                return animTable[i + 1][1];
            }
        }
        // Outside the table, the end is chosen by the sign of heading, not of smoothedAngle.
        return animTable[this.heading > 0 ? animTable.length - 1 : 0][1];
    }

    /**
     * Fixed frames 19 to 23 cover the wreck, coast-stop and state-2 phases. Firing phases 4 and 5
     * use frames 1 and 2 only while heading is within ±4 whole units, and otherwise the steering
     * frame.
     */
    public final int getAnimIndex() {
        switch (this.subState) {
            case 0:
            case 7:
                return this.lookupFrame();
            case 2:
            case 3:
                return 19;
            case 4:
                if (this.heading <= 4096 && this.heading >= -4096) {
                    return 1;
                }
                return this.lookupFrame();
            case 5:
                if (this.heading <= 4096 && this.heading >= -4096) {
                    return 2;
                }
                return this.lookupFrame();
            case 6:
                return 20;
            case 8:
                return 21;
            case 9:
                return 22;
            case 10:
                return 23;
            default:
                return 0;
        }
    }

    /**
     * Reports true for 0, 7, 9 and any unlisted code, and false for the other listed phases.
     */
    public final boolean isVisible() {
        switch (this.subState) {
            default:
            case 0:
            case 7:
            case 9:
                return true;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 10:
                return false;
        }
    }

    /**
     * Frame rate scales with speed in the steering phases: 150 at 153600 and 75 at 76800. Other
     * phases and negative speed use 100.
     */
    public final int getAnimSpeed() {
        if (this.subState != 0 && this.subState != 7 || this.speed < 0) {
            return 100;
        }
        return 150 * this.speed / 153600;
    }

    /**
     * Places the sprite at a point moved back along heading by computeOffsetScale * 35 / 100 times
     * the trig value. That point is projected through Physics with the current height and then to
     * the screen.
     */
    public final void updateScreenPos() {
        int[] coords = PlayerVehicle.scratchCoords;
        PlayerVehicle self = this;
        int dx = self.worldX - self.computeOffsetScale() * 35 * TrigTable.cosOf(self.heading) / 100;
        int dy = self.worldY - self.computeOffsetScale() * 35 * TrigTable.sinOf(self.heading) / 100;
        coords[0] = World.toScreenX(Physics.worldX(dx, dy, self.worldZ));
        coords[1] = World.toScreenY(Physics.worldY(dx, dy, self.worldZ));
        super.setScreenPosition(PlayerVehicle.scratchCoords[0], PlayerVehicle.scratchCoords[1]);
    }

    /**
     * Maps speed (savedSpeed in state 2) onto 15 to 65: speeds up to 35840 give 15, 153600 gives
     * 65, and 94720 gives 15 + 50 * 58880 / 117760 = 40.
     */
    private int computeOffsetScale() {
        int base;
        return 15 + 50 * (((base = this.state2 == 2 ? this.savedSpeed : this.speed) > 35840 ? base : 35840) - 35840) / 117760;
    }

    public final void drawShadow() {
        // The wreck state draws no shadow.
        if (this.state2 == 3) {
            return;
        }
        // The shadow runs from lo to hi along smoothedAngle, splitting 35 units by the offset
        // percentage. With scale 15, lo is -5 and hi is 35 * 85 / 100 = 29.
        int lo = -35 * this.computeOffsetScale() / 100;
        int hi = 35 * (100 - this.computeOffsetScale()) / 100;
        // Endpoints are projected with height 0, so the shadow stays on the ground while the
        // sprite is raised.
        int wx1 = Physics.worldX(this.worldX + lo * TrigTable.cosOf(this.smoothedAngle), this.worldY + lo * TrigTable.sinOf(this.smoothedAngle), 0);
        int wy1 = Physics.worldY(this.worldX + lo * TrigTable.cosOf(this.smoothedAngle), this.worldY + lo * TrigTable.sinOf(this.smoothedAngle), 0);
        int wx2 = Physics.worldX(this.worldX + hi * TrigTable.cosOf(this.smoothedAngle), this.worldY + hi * TrigTable.sinOf(this.smoothedAngle), 0);
        int wy2 = Physics.worldY(this.worldX + hi * TrigTable.cosOf(this.smoothedAngle), this.worldY + hi * TrigTable.sinOf(this.smoothedAngle), 0);
        int sx1 = World.toScreenX(wx1);
        int sy1 = World.toScreenY(wy1);
        int sx2 = World.toScreenX(wx2);
        int sy2 = World.toScreenY(wy2);
        // A centre line plus copies one and two pixels to each side, each pair in its own colour.
        Draw.setColor(5592405);
        Draw.drawLine(sx1, sy1, sx2, sy2);
        Draw.setColor(6710886);
        Draw.drawLine(sx1 + 1, sy1, sx2 + 1, sy2);
        Draw.drawLine(sx1 - 1, sy1, sx2 - 1, sy2);
        Draw.setColor(7829367);
        Draw.drawLine(sx1 + 2, sy1, sx2 + 2, sy2);
        Draw.drawLine(sx1 - 2, sy1, sx2 - 2, sy2);
    }

    /**
     * Always adopts the target position from the inherited collision state first. Only a nonzero
     * hitType then reads the cell kind, with argument 9, to decide the outcome.
     */
    private void handleCollision() {
        this.collided = false;
        this.setWorldPosition(this.state.targetX, this.state.targetY, this.state.targetZ);
        if (this.state.hitType != 0) {
            // Largest allowed angle difference for a deflection: 62 whole units, cut to 15 on
            // kind-2 cells without ability 0.
            int limit = 63488;
            switch (World.getSegment(this.state.trackId).getKind(this.state.cellX, this.state.cellY, 9)) {
                case 1:
                    break;
                case 2:
                    if (!GameState.hasAbility(0)) {
                        limit = 15360;
                    }
                    break;
                case 3:
                    // Kind 3 wrecks only on the ground; when raised, it returns without the
                    // deflection check.
                    if (this.worldZ == 0) {
                        this.setState(3);
                    }
                    return;
                case 4:
                    // Kind 4 shows its message set once per flag, only in mode 0 on street 0. The
                    // flag index is the kind value read with argument 25, minus one.
                    if (GameState.getMode() == 0 && GameState.getCurrentStreet() == 0) {
                        int flag;
                        if (!GameState.isFlagSet(flag = World.getSegment(this.state.trackId).getKind(this.state.cellX, this.state.cellY, 25) - 1)) {
                            for (int k = 0; k < World.statusMessageIds[flag].length; ++k) {
                                MenuController.addItem(World.statusMessageIds[flag][k]);
                            }
                            MenuController.advance();
                            GameState.setFlag(flag);
                        }
                    }
                    return;
                case 5:
                    // setState(2) does nothing if already in state 2, so stateTime keeps growing
                    // and the height (stateTime << 10) / 100 rises on repeat hits; stateTime 50
                    // gives 512. Speed and health ease a third of the way to the targets.
                    this.setState(2);
                    this.health += (this.boostVelocity - this.health) / 3;
                    this.speed += (this.boostTargetSpeed - this.speed) / 3;
                    this.heading = 0;
                    this.setWorldPosition(this.worldX, this.worldY, 0 + (this.stateTime << 10) / 100);
                    return;
                // Other kinds skip the hitType 2 deflection check below.
                default:
                    return;
            }
            if (this.state.hitType == 2) {
                this.collided = true;
                new StringBuffer().append("collision_result 1: ").append(this.state.trackId).append(", ").append(this.state.cellX).append(", ").append(this.state.cellY).toString();
                new StringBuffer().append("new angle ").append(this.state.hitAngle >> 10).append(" angle ").append(this.heading >> 10).toString();
                // A hit angle too far from heading, or itself past ±limit, wrecks only on the
                // ground. Otherwise ability 0 snaps heading to the hit angle and its absence
                // wrecks. Example: heading 10240 and hit angle 20480 with limit 63488 pass, so
                // heading becomes 20480.
                if (this.state.hitAngle - this.heading < -limit || this.state.hitAngle - this.heading > limit || this.state.hitAngle < -limit || this.state.hitAngle > limit) {
                    if (this.worldZ == 0) {
                        this.setState(3);
                    }
                } else if (GameState.hasAbility(0)) {
                    this.heading = this.state.hitAngle;
                } else {
                    this.setState(3);
                }
            }
        }
    }

    @Override
    public final int checkCollision(int trackId, int cellX, int cellY) {
        if (this.state2 == 3) {
            return 1;
        }
        if (this.state2 == 2 && this.state.cellY == cellY && this.state.trackId == trackId && this.state.cellX == cellX) {
            return 1;
        }
        return super.checkCollision(trackId, cellX, cellY);
    }
}
