/**
 * Gives one game entity a sprite, a position kept in x/y/z together with a previous position in
 * _x/_y/_z, a fixed screen cell used when it has no path, and per-tick counters. The constructor
 * loads the sprite group, builds the FrameSequencer and copies its six bounds values. paint draws
 * at the projected screen position and sets changed. update then re-projects both positions, runs
 * GameCore.collideSprite, drains tick, picks or advances the animation and clears changed.
 */
public class GameObject
{
    public GameObject (int spriteId, int animationId, int tag, int moveMode, int drainRate, int type, int level, int pathId)
    {
        // Fields are zeroed first, and tag, moveMode and drainRate are then set again from the
        // arguments further down.
        health = 0;
        damage = 0;
        tick = 0;
        x = 0;
        y = 0;
        z = 0;
        this.drainRate = 0;
        this.tag = 0;
        this.moveMode = 0;
        // The sprite group is loaded before the FrameSequencer for it is built.
        GameCore.loadGroup (spriteId, animationId);
        sprite = new FrameSequencer (spriteId, animationId);
        this.tag = tag;
        this.moveMode = moveMode;
        movement = new BoundsBox();
        this.drainRate = drainRate;
        prevAnimation = -1;
        this.type = type;
        this.level = level;
        this.pathId = pathId;
        hasPath = true;
        if (this.pathId >= 0)
        {
            // With a pathId of zero or more, hasPath becomes false only when the mapped value at
            // index 21 is -1. The screen cell read below is then what getScreenX and getScreenY
            // return.
            hasPath = GameCore.getSegment (this.type).getMappedValue (this.level, this.pathId, 21) != -1;
            x_at_0 = GameCore.getCellX (type, level, pathId);
            y_at_0 = GameCore.getCellY (type, level, pathId);
        }
        sprite.setSequence (0);
        sprite.updateBounds();
        // The six values are copied into this object's own array because FrameSequencer.bounds is
        // a static field that every sequencer shares.
        for (int j2 = 0; j2 < 6; j2++)
        {
            bounds[j2] = FrameSequencer.bounds[j2];
        }
    }
    
    public void paint()
    {
        sprite.paint (GameCore.toScreenX (getScreenX()), GameCore.toScreenY (getScreenY()));
        changed = true;
    }
    
    public void paintAt (int px, int py)
    {
        sprite.paint (px, py);
        changed = true;
    }
    
    public final boolean isType (int id)
    {
        if (id == type)
        {
            return true;
        }
        return false;
    }
    
    public final void setAnimation (int variant)
    {
        sprite.setVariant (variant);
    }
    
    public final int getScreenX()
    {
        // An object without a path stays at its fixed cell whatever x, y and z hold.
        if (!hasPath)
        {
            return x_at_0;
        }
        return GameCore.computeScreenX (x, y, z);
    }
    
    public final int getScreenY()
    {
        if (!hasPath)
        {
            return y_at_0;
        }
        return GameCore.computeScreenY (x, y, z);
    }
    
    public final void translate (int dx, int dy, int dz)
    {
        x += dx;
        y += dy;
        z += dz;
    }
    
    /**
     * Setting the previous position as well means the object has no pending movement after it is
     * placed.
     */
    public final void setPosition3 (int px, int py, int pz)
    {
        x = px;
        y = py;
        z = pz;
        _x = x;
        _y = y;
        _z = z;
    }
    
    public final void setPosition (int tileX, int tileY)
    {
        x = GameCore.screenToWorldX (tileX, tileY, 0);
        y = GameCore.screenToWorldY (tileX, tileY, 0);
        z = 0;
        _x = x;
        _y = y;
        _z = z;
    }
    
    public int getFacing()
    {
        return 0;
    }
    
    public boolean isVisible()
    {
        return true;
    }
    
    public int getSpeedFactor()
    {
        return 100;
    }
    
    public void update (int delta)
    {
        int newX, newY, newPrevX, newPrevY;
        newX = GameCore.worldToScreenX (x, y, z);
        newY = GameCore.worldToScreenY (x, y, z);
        x = newX;
        y = newY;
        newPrevX = GameCore.worldToScreenX (_x, _y, _z);
        newPrevY = GameCore.worldToScreenY (_x, _y, _z);
        _x = newPrevX;
        _y = newPrevY;
        // Both early returns skip the copy into _x/_y/_z and the reset of changed at the end.
        if (!hasPath && !GameCore.isNearPlayer (x))
        {
            return;
        }
        if (dirty)
        {
            return;
        }
        GameCore.cos (health);
        GameCore.sin (health);
        GameCore.collideSprite (this, delta, moveMode, movement);
        // For example, drainRate 2 and delta 50 give 2*600*50/1000 = 60 taken off tick.
        tick -= ((drainRate * 600 * delta) / 1000);
        // Whatever was drained, tick goes back to 0 when the movement box has no z component.
        if (movement.z == 0)
        {
            tick = 0;
        }
        int facing = getFacing();
        // A new facing restarts the looped sequence. The same facing only advances the frames, for
        // example by delta 40 * speed factor 150 / 100 = 60.
        if (facing != prevAnimation)
        {
            sprite.setSequenceLooped (facing, isVisible());
            prevAnimation = facing;
        }
        else
        {
            sprite.advance ((delta * getSpeedFactor()) / 100);
        }
        GameCore.cos (health);
        GameCore.sin (health);
        _x = x;
        _y = y;
        _z = z;
        changed = false;
        return;
    }
    
    public int type;
    public int level;
    public int pathId;
    FrameSequencer sprite;
    int x;
    int y;
    int z;
    /**
     * _x, _y and _z hold the previous position, and update copies x, y and z into them once it
     * finishes.
     */
    private int _x;
    private int _y;
    private int _z;
    private int x_at_0;
    private int y_at_0;
    /**
     * paint and paintAt set changed, and a full update clears it.
     */
    boolean changed;
    public boolean dirty;
    public boolean hasPath;
    private int prevAnimation;
    public int health;
    public int damage;
    public int tick;
    private int drainRate;
    public int tag;
    int moveMode;
    public BoundsBox movement;
    int bounds[] = new int[6];
}
