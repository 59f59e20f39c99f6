/**
 * A map object that waits in state 0 at its cell and, once activated, plays an animation and then
 * walks a chain of waypoints read from its segment's mapped values. goToWaypoint turns the next
 * waypoint's cell into world coordinates and a step per time unit; update moves by that step in
 * state 2 and, on arrival, follows attribute 21 to the next waypoint or stops. States 3 and 4
 * become state 5 when the sprite finishes, and a timer can force state 0. Attributes are looked up
 * with type as the segment, level as the row and pathId as the cell.
 */
public final class WaypointObject extends GameObject {
    /**
     * 0 is idle, 1 waits for the sprite to finish, 2 moves toward the waypoint, and 3 and 4 wait
     * for the sprite and then become 5; getFacing returns it as the animation index outside
     * movement.
     */
    int state;
    private int waypointX;
    private int waypointY;
    private int stepX;
    private int stepY;
    private int waypointIndex;
    boolean activated;
    /**
     * Countdown set to 15000 when the chain ends with attribute 27 equal to 1; reaching zero sets
     * state 0.
     */
    int timer;
    public WaypointObject(int type, int variant, int segment, int row, int cell)
    {
        super(type, variant, 0, 0, 0, segment, row, cell);
        // Height comes from attribute 23 of this object's cell, shifted by 10 bits, and is also
        // passed to the screen-to-world conversion.
        int i = GameCore.getSegment(segment).getMappedValue(row, cell, 23) << 10;
        int objX = GameCore.getCellX(segment, row, cell);
        int objY = GameCore.getCellY(segment, row, cell);
        setPosition3(GameCore.screenToWorldX(objX, objY, i), GameCore.screenToWorldY(objX, objY, i), i);
        state = 0;
        timer = 0;
        activated = false;
        dirty = false;
    }

    public final int getFacing()
    {
        // Facing follows the axis that dominates the way to the waypoint: 6 when y leads
        // positively, 7 when y leads negatively, otherwise 8 for positive x and 9 for zero or
        // negative x. Equal distances go to the x side, and dx = dy = 0 gives 9.
        if(state == 2 && getObjectAttribute(2) > 0)
        {
            int i = waypointX - x;
            int j = waypointY - y;
            if(i > 0)
            {
                if(j > i)
                    return 6;
                if(j < -i)
                    return 7;
                else
                    return 8;
            }
            if(j > -i)
                return 6;
            if(j < i)
                return 7;
            else
                return 9;
        } else
        {
            return state;
        }
    }

    public final boolean isVisible()
    {
        return state == 0 || state == 2 || state == 5;
    }

    public final int getSpeedFactor()
    {
        // Squares modulo 7 take only 0, 1, 2 or 4, so idle objects get 100, 101, 102 or 104;
        // pathId 3 gives 100 + 9 % 7 = 102.
        if(state == 0)
            return 100 + pathId * pathId % 7;
        else
            return 100;
    }

    public final void activate()
    {
        // Activation happens only once per object; later calls do nothing even after it returns to
        // state 0.
        if(state == 0 && !activated)
        {
            new StringBuffer().append(" OnActivate ").append(type).append(", ").append(level).append(", ").append(pathId).toString();
            state = 1;
            activated = true;
            int i;
            // Attribute 21 names the first waypoint cell; -1 leaves waypointIndex at -1, so state
            // 2 later moves by whatever step is stored, with no arrival check.
            if((i = getObjectAttribute(21)) != -1)
            {
                goToWaypoint(i);
                return;
            }
            waypointIndex = -1;
        }
    }

    private void goToWaypoint(int index)
    {
        int i = GameCore.getCellX(type, level, index);
        int j = GameCore.getCellY(type, level, index);
        // Attribute 29 of the waypoint cell is the travel time in update time units; a negative
        // value means 1000, and zero jumps straight there.
        int k = GameCore.getSegment(type).getMappedValue(level, index, 29);
        if(k < 0)
            k = 1000;
        waypointX = GameCore.screenToWorldX(i, j, 0);
        waypointY = GameCore.screenToWorldY(i, j, 0);
        waypointIndex = index;
        if(k == 0)
        {
            setPosition(waypointX, waypointY);
            stepX = stepY = 0;
        } else
        {
            // Example: a waypoint 30720 away in x with time 1000 gives stepX 30; integer division
            // drops a remainder below k on each axis, which update's arrival tolerance has to
            // cover.
            stepX = (waypointX - x) / k;
            stepY = (waypointY - y) / k;
        }
        new StringBuffer().append("obj(").append(type).append(",").append(level).append(",").append(pathId).append("):").append("setWaypoint(").append(waypointIndex).append(")").append("x=").append(waypointX).append("y=").append(waypointY).toString();
    }

    /** Kind 1 objects are gone once hit (state 3) or finished (state 5). */
    public final boolean isExpired()
    {
        return getObjectAttribute(0) == 1 && (state == 5 || state == 3);
    }

    /**
     * Puts the object back at its cell, at the height of attribute 23, idle and ready to be
     * activated again.
     */
    public final void reset()
    {
        int scaled = getObjectAttribute(23) << 10;
        int cellX = GameCore.getCellX(type, level, pathId);
        int cellY = GameCore.getCellY(type, level, pathId);
        setPosition3(GameCore.screenToWorldX(cellX, cellY, scaled), GameCore.screenToWorldY(cellX, cellY, scaled), scaled);
        state = 0;
        timer = 0;
        activated = false;
    }

    public final int getObjectAttribute(int attribute)
    {
        return GameCore.getSegment(type).getMappedValue(level, pathId, attribute);
    }

    public final void update(int dt)
    {
        super.update(dt);
        // Dirty objects get only the base update.
        if(dirty)
            return;
        // The stored waypoint is passed through worldToScreenX/Y and written back on every update,
        // before any state logic reads it.
        int i = GameCore.worldToScreenX(waypointX, waypointY, 0);
        int j = GameCore.worldToScreenY(waypointX, waypointY, 0);
        waypointX = i;
        waypointY = j;
        switch(state)
        {
        case 1:
            // State 1 lasts until the activation animation ends.
            if(sprite.isFinished())
                state = 2;
            break;

        case 2:
            translate(stepX * dt, stepY * dt, 0);
            WaypointObject self = this;
            // Arrival means less than 15360 away on both axes, and counts only with a real
            // waypoint index.
            if(waypointIndex >= 0 && -15360 < self.waypointX - self.x && self.waypointX - self.x < 15360 && -15360 < self.waypointY - self.y && self.waypointY - self.y < 15360)
            {
                WaypointObject reached = this;
                new StringBuffer().append(" OnWaypointReached ").append(reached.type).append(", ").append(reached.level).append(", ").append(reached.pathId).toString();
                int next;
                // A following waypoint continues the walk; without one, attribute 27 equal to 1
                // keeps the object in state 2 with no waypoint, still moving by the last step
                // until the 15000 timer ends it, and any other value stops it at once.
                if((next = GameCore.getSegment(reached.type).getMappedValue(reached.level, reached.waypointIndex, 21)) != -1)
                {
                    reached.goToWaypoint(next);
                } else
                if(GameCore.getSegment(reached.type).getMappedValue(reached.level, reached.waypointIndex, 27) != 1)
                {
                    reached.state = 0;
                } else
                {
                    reached.waypointIndex = -1;
                    reached.timer = 15000;
                }
                new StringBuffer().append("state =").append(reached.state).toString();
            }
            break;

        case 3:
        case 4:
            if(sprite.isFinished())
                state = 5;
            break;
        }
        // The timer ends in state 0 whatever state is current at expiry.
        if(timer != 0)
        {
            // Example: with dt 40, a timer of 15000 runs out after 375 updates.
            timer -= dt;
            if(timer <= 0)
            {
                timer = 0;
                new StringBuffer().append("active object ").append(type).append(", ").append(level).append(", ").append(pathId).append(" stopped on timer").toString();
                state = 0;
            }
        }
    }

    public final void paint()
    {
        // For paper-route objects whose attribute 7 is 3, a smashed state takes animation 2 over a
        // hit state's 1; otherwise the current animation is kept.
        if(getObjectAttribute(7) == 3 && GameCore.hasPaperRoute(type))
            if(GameCore.isSmashed(type))
                setAnimation(2);
            else
            if(GameCore.isHit(type))
                setAnimation(1);
        super.paint();
    }

    public final void paintAt(int px, int py)
    {
        // The same animation choice as paint, for drawing at a given position.
        if(getObjectAttribute(7) == 3 && GameCore.hasPaperRoute(type))
            if(GameCore.isSmashed(type))
                setAnimation(2);
            else
            if(GameCore.isHit(type))
                setAnimation(1);
        super.paintAt(px, py);
    }
}
