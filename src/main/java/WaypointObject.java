public final class WaypointObject extends Sprite {
    int mode;
    private int waypointX;
    private int waypointY;
    private int stepX;
    private int stepY;
    private int waypointIndex;
    boolean activated;
    int timer;
    public WaypointObject(int type, int variant, int segment, int row, int cell)
    {
        super(type, variant, 0, 0, 0, segment, row, cell);
        // Attribute 23 gives the height, shifted by 10 into fixed-point world units.
        int i = World.getSegment(segment).findTarget(row, cell, 23) << 10;
        int objX = World.getObjectX(segment, row, cell);
        int objY = World.getObjectY(segment, row, cell);
        setPosition(Physics.toLocalX(objX, objY, i), Physics.toLocalY(objX, objY, i), i);
        mode = 0;
        timer = 0;
        activated = false;
        dead = false;
    }

    public final int getAnimIndex()
    {
        if(mode == 2 && getObjectAttribute(2) > 0)
        {
            int i = waypointX - worldX;
            int j = waypointY - worldY;
            // Each branch sorts the waypoint direction into one of four quadrants split by the
            // diagonals; x and y ties fall into the side frames 8 or 9.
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
            return mode;
        }
    }

    public final boolean isVisible()
    {
        return mode == 0 || mode == 2 || mode == 5;
    }

    public final int getAnimSpeed()
    {
        if(mode == 0)
            return 100 + z * z % 7;
        else
            return 100;
    }

    public final void activate()
    {
        // Activation happens only once per object; later calls do nothing even after it returns to
        // mode 0.
        if(mode == 0 && !activated)
        {
            new StringBuffer().append(" OnActivate ").append(x).append(", ").append(y).append(", ").append(z).toString();
            mode = 1;
            activated = true;
            int i;
            // Attribute 21 names the next waypoint; -1 means the object has no route and only
            // plays its animation.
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
        int i = World.getObjectX(x, y, index);
        int j = World.getObjectY(x, y, index);
        int k = World.getSegment(x).findTarget(y, index, 29);
        // A missing travel time falls back to 1000; zero means jump straight to the waypoint.
        if(k < 0)
            k = 1000;
        waypointX = Physics.toLocalX(i, j, 0);
        waypointY = Physics.toLocalY(i, j, 0);
        waypointIndex = index;
        if(k == 0)
        {
            setPositionXY(i, j);
            stepX = stepY = 0;
        } else
        {
            // The step is per millisecond because update multiplies it by dt; a short time with a
            // short distance can round the step down to zero.
            stepX = (waypointX - worldX) / k;
            stepY = (waypointY - worldY) / k;
        }
        new StringBuffer().append("obj(").append(x).append(",").append(y).append(",").append(z).append("):").append("setWaypoint(").append(waypointIndex).append(")").append("x=").append(waypointX).append("y=").append(waypointY).toString();
    }

    public final int getObjectAttribute(int attribute)
    {
        return World.getSegment(x).findTarget(y, z, attribute);
    }

    public final void update(int dt)
    {
        super.update(dt);
        if(dead)
            return;
        // Waypoint coordinates are put through the world transform each frame to stay in the same
        // space as the object.
        int i = Physics.transformX(waypointX, waypointY, 0);
        int j = Physics.transformY(waypointX, waypointY, 0);
        waypointX = i;
        waypointY = j;
        switch(mode)
        {
        case 1:
            if(animator.isDone())
                mode = 2;
            break;

        case 2:
            moveBy(stepX * dt, stepY * dt, 0);
            WaypointObject self = this;
            // A waypoint counts as reached within 15360 on both axes; waypointIndex -1 means no
            // target and stops this check.
            if(waypointIndex >= 0 && -15360 < self.waypointX - self.worldX && self.waypointX - self.worldX < 15360 && -15360 < self.waypointY - self.worldY && self.waypointY - self.worldY < 15360)
            {
                WaypointObject reached = this;
                new StringBuffer().append(" OnWaypointReached ").append(reached.x).append(", ").append(reached.y).append(", ").append(reached.z).toString();
                int next;
                if((next = World.getSegment(reached.x).findTarget(reached.y, reached.waypointIndex, 21)) != -1)
                {
                    reached.goToWaypoint(next);
                } else
                if(World.getSegment(reached.x).findTarget(reached.y, reached.waypointIndex, 27) != 1)
                {
                    reached.mode = 0;
                } else
                {
                    reached.waypointIndex = -1;
                    reached.timer = 15000;
                }
                new StringBuffer().append("state =").append(reached.mode).toString();
            }
            break;

        case 3:
        case 4:
            if(animator.isDone())
                mode = 5;
            break;
        }
        // The timer ends in mode 0 whatever mode is current at expiry.
        if(timer != 0)
        {
            timer -= dt;
            if(timer <= 0)
            {
                timer = 0;
                new StringBuffer().append("active object ").append(x).append(", ").append(y).append(", ").append(z).append(" stopped on timer").toString();
                mode = 0;
            }
        }
    }

    public final void draw()
    {
        // Route objects change their variant by route state: skipped wins over delivered, and
        // neither leaves the variant as it is.
        if(getObjectAttribute(7) == 3 && GameState.isRouteUp(x))
            if(GameState.isSkipped(x))
                setVariant(2);
            else
            if(GameState.isDelivered(x))
                setVariant(1);
        super.draw();
    }

    public final void drawAt(int px, int py)
    {
        if(getObjectAttribute(7) == 3 && GameState.isRouteUp(x))
            if(GameState.isSkipped(x))
                setVariant(2);
            else
            if(GameState.isDelivered(x))
                setVariant(1);
        super.drawAt(px, py);
    }
}
