/**
 * A sprite that setup launches either straight along its heading or in equal steps toward a target
 * point, and that update then drives until it leaves the screen or stops. Each update lets the
 * Sprite base move it, copies the base's collision result into its position, and reacts to the
 * first contact with each new cell by bouncing, homing in on the player or spawning an effect,
 * depending on GameState abilities and MapData lookups. The state3 field selects what update,
 * draw, drawShadow, checkCollision and getAnimIndex do. Within this class only setup moves it out
 * of state 0, so setup must be called before anything is drawn.
 */
public final class ChaseCamera extends Sprite {
    /**
     * 0 skips update, draw and drawShadow; 1 is flight; 2 follows a rejected hit or reaching
     * height zero and selects animation 1; 3 homes in on the player.
     */
    int state3 = 0;
    private int targetX;
    private int targetY;
    private int targetZ;

    private int stepX;
    private int stepY;
    private int stepZ;

    /**
     * Cell of the last collision acted on; setup resets it to -1 so the first contact is always
     * examined, and checkCollision answers 1 without asking the base class while pz equals it.
     */
    private int lastSelection;

    public ChaseCamera() {
        super(1, 0, 18, 2, 512, -1, -1, -1);
    }

    public final int getAnimIndex()
    {
        if(state3 != 2) return 0;
        return 1;
    }
    public final boolean isVisible()
    {
        return true;
    }
    public final void setup(int px, int py, int pz, int tx, int ty, int tz, int angle)
    {
        setPosition(px, py, pz);
        targetX = tx;
        targetY = ty;
        targetZ = tz;
        heading = angle;

        // Without ability 3, a target counts only if ability 5 is held and no coordinate is -1;
        // otherwise the sprite flies straight along heading with a fixed step and zero speed. With
        // ability 3 or a usable target, a non-negative targetX gives steps and a negative one the
        // fixed speed of the last branch.
        if(!GameState.hasAbility(3) && (!GameState.hasAbility(5) || tx == -1 || ty == -1 || tz == -1))
        {
            speed = 0;
            stepX = (286720 * TrigTable.cosOf(heading)) >> 10;
            stepY = (286720 * TrigTable.sinOf(heading)) >> 10;
            stepZ = 0;
        }
        else if(targetX >= 0)
        {
            // split the way to the target into equal steps
            int dy = Math.abs(((ty - py) << 10) / 286720);
            int dx = Math.abs(((tx - px) << 10) / 286720);
            // The count follows the longer axis, whichever side the target lies on; a target
            // nearer than one step gives zero, which is replaced by one.
            int n = dx > dy ? dx : dy;
            if(n == 0)
                n = 1;
            // Example: a target 573440 away along x and nearer along y gives dx = (573440 << 10) /
            // 286720 = 2048, so n is 2048 and stepX is 286720, which update scales by dt / 1000.
            stepX = ((tx - px) << 10) / n;
            stepY = ((ty - py) << 10) / n;
            stepZ = ((tz - pz) << 10) / n;
            speed = 0;
            new StringBuffer().append("vp_x=").append(stepX).append("vp_y=").append(stepY).append("vp_z=").append(stepZ).toString();
            health = 76800;
        } else
        {
            speed = 286720;
            health = 76800;
        }
        // Only entering state 1 resets frames and lastSelection, so calling setup again during
        // flight redirects it without re-examining the last cell.
        if(state3 != 1)
        {
            state3 = 1;
            frames = 2;
            lastSelection = -1;
        }
    }

    public final int checkCollision(int px, int py, int pz)
    {
label0:
        {
            // The answer is 1 while state3 is 0, and also while the probed cell pz is the one last
            // acted on; only other cells in an active state reach the base class.
            if(state3 != 0)
            {
                if(lastSelection != pz)
                    break label0;
                return 1;
            }
            return 1;
        }
        return super.checkCollision(px, py, pz);
    }

    public final void update(int dt)
    {
        if(state3 == 0)
            return;
        if(targetX >= 0)
        {
            // The target is passed through Physics.transformX/Y on every update; targetZ is left
            // as setup set it.
            int nx = Physics.transformX(targetX, targetY, targetZ);
            int ny = Physics.transformY(targetX, targetY, targetZ);
            targetX = nx;
            targetY = ny;
        }
        super.update(dt);
        // Leaving the screen returns the sprite to state 0, which hides it and ends all further
        // updates.
        if(!World.isOnScreen(getPosX(), getPosY()))
        {
            state3 = 0;
            return;
        }
        ChaseCamera self = this;
hitCheck:
        {
            if(state3 != 3)
            {
                // Height comes from the collision result only in state 2, or under ability 3 with
                // a negative targetX; otherwise the current worldZ is kept, so the hit does not
                // change the flight height.
                if(self.state3 != 2 && (self.targetX >= 0 && GameState.hasAbility(3) || !GameState.hasAbility(3)))
                    self.setPosition(self.state.hitX, self.state.hitY, self.worldZ);
                else
                    self.setPosition(self.state.hitX, self.state.hitY, self.state.hitZ);
                if(self.state3 == 1 && self.state.collided != 0)
                {
                    MapData map;
                    int i = (map = World.getSegment(self.state.segment)).findTarget(self.state.row, self.state.cell, 7);
                    // A run of contacts with the same cell triggers at most one reaction; contact
                    // with a different cell is examined afresh.
                    if(self.lastSelection != self.state.cell)
                    {
                        self.lastSelection = self.state.cell;
                        if(map.findTarget(self.state.row, self.state.cell, 0) != 4 && i != 3)
                        {
                            // Kind 1 spawns an effect and keeps flying only if ability 5 is held
                            // and World.tryAimAt accepts; when that fails it ends in state 2.
                            // Other kinds switch to homing state 3 under ability 4, and otherwise
                            // also end in state 2.
                            if(i == 1)
                            {
                                if(GameState.hasAbility(5) && World.tryAimAt(self))
                                {
                                    Effects.spawn(1, self.getPosX(), self.getPosY(), 0);
                                    break hitCheck;
                                }
                            } else
                            if(GameState.hasAbility(4))
                            {
                                self.state3 = 3;
                                if(GameFlow.musicOn)
                                    GameFlow2.refreshScreen(false);
                                self.frames = 0;
                                break hitCheck;
                            }
                            self.state3 = 2;
                            self.frames = 0;
                            // Speed is reversed and cut to a tenth, e.g. 286720 becomes -28672,
                            // and health drops to zero.
                            self.speed = (-10 * self.speed) / 100;
                            self.health = 0;
                        }
                    }
                }
            }
        }
        if(state3 == 1)
        {
            if(targetX >= 0 && GameState.hasAbility(3) || !GameState.hasAbility(3))
                moveBy(stepX * dt / 1000, stepY * dt / 1000, stepZ * dt / 1000);
        } else
        if(state3 == 3)
        {
            // Homing ends once both axis distances to the player are under 15360: time is added,
            // an effect spawned and the sprite hidden. Otherwise each update covers half the
            // remaining x and y gap, and a tenth of the gap between worldZ and getPlayerSpeed()
            // plus 15360.
            if(worldX - World.getPlayerX() < 15360 && worldX - World.getPlayerX() > -15360 && worldY - World.getPlayerY() < 15360 && worldY - World.getPlayerY() > -15360)
            {
                state3 = 0;
                GameState.addTime();
                Effects.spawn(1, getPosX(), getPosY(), 0);
                return;
            }
            moveBy((World.getPlayerX() - worldX) / 2, (World.getPlayerY() - worldY) / 2, (World.getPlayerSpeed() + 15360 - worldZ) / 10);
        }
        // Any state at height zero or below goes to state 2; since this repeats on every update
        // while it stays there, speed keeps shrinking to 70 percent, e.g. 1000, 700, 490.
        if(worldZ <= 0)
        {
            speed = (70 * speed) / 100;
            health = 0;
            state3 = 2;
            frames = 0;
        }
        return;
    }


    public final void draw()
    {
        if(state3 == 0)
            return;
        super.draw();
    }

    public final void drawShadow()
    {
        if(state3 == 0)
            return;
        super.drawShadow();
    }
}
