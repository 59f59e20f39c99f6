/**
 * Keeps up to ten effects in parallel static arrays indexed by slot, where an effectTypes entry of
 * -1 marks a free slot. addEffect takes the lowest free slot, or drops the effect when all ten are
 * used. It stores x and y shifted left 10 bits (x=3 becomes 3072) and starts a one-shot animation
 * picked by type; types other than 1 to 5 take the slot without starting one.
 */
public final class EffectManager
{
    static int[] effectTypes;
    static int[] posX;
    static int[] posY;
    static int[] timers;
    static int[] values;
    static SpriteAnimation[] animations;
    static Font font;

    public static void addEffect(int type,int x,int y,int value)
    {
        new StringBuffer().append("addEffect ").append(type).append(" at (").append(x).append(", ").append(y).append(") value=").append(value).toString();
        if(font==null) font=Assets.effectFont;
        int slot;
        for(slot=0;slot<10&&effectTypes[slot]!=-1;slot++);
        if(slot==10) return;
        effectTypes[slot]=type;
        timers[slot]=0;
        posX[slot]=x<<10;
        posY[slot]=y<<10;
        values[slot]=value;
        switch(type)
        {
        case 1:
        case 4:
            animations[slot].startAnimation(2,false);
            break;
        case 2:
            animations[slot].startAnimation(0,false);
            break;
        case 3:
            animations[slot].startAnimation(1,false);
            break;
        case 5:
            animations[slot].startAnimation(3,false);
            break;
        default:
            return;
        }
                }
}
