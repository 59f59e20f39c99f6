/**
 * Keeps a fixed pool of ten on-screen effects in static parallel arrays, where slot type -1 marks
 * a free slot. init must run first to allocate the pool; add fills the first free slot, update
 * ages or animates each live slot and frees it when done, and paint draws live slots at world
 * positions converted to screen coordinates. Type 0 shows its value as drifting text in the shared
 * font, while types 1 to 5 play one animation sequence each.
 */
public class Effects
{
    /**
     * Slot type per effect: -1 free, 0 floating number, 1 to 5 animations.
     */
    private static int effectTypes[];
    /**
     * Positions are fixed point with 10 fractional bits, 1024 units per world pixel.
     */
    private static int effectX[];
    private static int effectY[];
    private static int effectAge[];
    private static int effectValue[];
    private static FrameAnimator effectSprites[];
    private static BitmapFont font;
    
    public static void init()
    {
        DebugFlags.print("PB_Effect.init()");
        if(effectTypes == null)
        {
            // Runs once, before the ten animators taking the same 16, 0 arguments are created.
            SpriteArchive.loadArchetypeCharacter2(16, 0);
            effectTypes = new int[10];
            effectX = new int[10];
            effectY = new int[10];
            effectValue = new int[10];
            effectAge = new int[10];
            effectSprites = new FrameAnimator[10];
            for(int i = 0; i < 10; i++)
            {
                effectTypes[i] = -1;
                effectSprites[i] = new FrameAnimator(16, 0);
            }

        }
    }
    
    public static void add(int type, int x, int y, int value)
    {
        DebugFlags.print((new StringBuffer()).append("addEffect ").append(type).append(" at (").append(x).append(", ").append(y).append(") value=").append(value).toString());
        if(font == null)
        {
            // The font is fetched on the first add; every live slot comes from add, so paint can
            // rely on it.
            font = GameFlow.fontLayer;
        }
        int slot;
        // Linear scan for the first slot with type -1; when all ten are busy the new effect is
        // dropped.
        for(slot = 0; slot < 10 && effectTypes[slot] != -1; slot++);
        if(slot == 10)
        {
            DebugFlags.print("warning: no free slot for effect!");
            return;
        }
        effectTypes[slot] = type;
        effectAge[slot] = 0;
        effectX[slot] = x << 10;
        effectY[slot] = y << 10;
        effectValue[slot] = value;
        // Types 1 and 4 share sequence 2; other type values start no animation.
        switch(type)
        {
        case 1: // '\001'
        case 4: // '\004'
            effectSprites[slot].startLooping(2, false);
            break;

        case 2: // '\002'
            effectSprites[slot].startLooping(0, false);
            break;

        case 3: // '\003'
            effectSprites[slot].startLooping(1, false);
            break;

        case 5: // '\005'
            effectSprites[slot].startLooping(3, false);
            break;
        }
    }
    
    public static void update(int delta)
    {
        if(effectTypes == null)
        {
            return;
        }
        for(int slot = 0; slot < 10; slot++)
        {
            switch(effectTypes[slot])
            {
            case -1: 
            default:
                break;

            case 0: // '\0'
                effectAge[slot] += delta;
                if(effectAge[slot] > 4000)
                {
                    effectTypes[slot] = -1;
                    break;
                }
                // 122880 is 120 pixels per second in 10-bit fixed point; example: delta 50 adds
                // 6144, six pixels, on both axes. The product stays within int range for delta up
                // to 17476.
                effectY[slot] += 122880 * delta / 1000;
                effectX[slot] += 122880 * delta / 1000;
                break;

            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
            case 5: // '\005'
                // An animation slot is freed once its sprite reports finished; otherwise the
                // sprite advances by delta.
                if(effectSprites[slot].isFinished())
                {
                    effectTypes[slot] = -1;
                    break;
                }
                effectSprites[slot].advance(delta);
                break;
            }
        }

    }
    
    public static void paint()
    {
        if(effectTypes == null)
        {
            return;
        }
        for(int slot = 0; slot < 10; slot++)
        {
            if(effectTypes[slot] == -1)
            {
                continue;
            }
            int screenX = World.toScreenX(effectX[slot] >> 10);
            int screenY = World.toScreenY(effectY[slot] >> 10);
            switch(effectTypes[slot])
            {
            case 0: // '\0'
                // Anchor 33 is BOTTOM plus HCENTER, so the number sits centered just above the
                // point.
                font.draw((new StringBuffer()).append("").append(effectValue[slot]).toString(), screenX, screenY, 33);
                break;

            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
            case 5: // '\005'
                effectSprites[slot].drawAt(screenX, screenY);
                break;
            }
        }

    }
}
