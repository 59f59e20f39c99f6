/**
 * Shows a full-screen message with a growing trail of dots, optionally above a row of sprites with
 * one for each active slot. show must run first: it opens the Hud, clears the subtitle, resets the
 * dot counter and selects centered mode, while setMessage switches to a blinking mode. update
 * steps livesCount through 0, 1, 2, 3 each time timer reaches 200, and render uses that count as
 * the number of dots or as the blink phase. Ticker is ticked and drawn on top whenever it is
 * active, and initAnimation must have run before render is called with showLives set.
 */
public final class InfoScreen
{
    public static boolean active=false;
    private static String subtitle;
    private static String message;
    private static boolean centered;
    private static Font font;
    private static int textY;
    public static boolean showLives=false;
    private static int livesCount;
    private static int timer;
    /**
     * A single dot, drawn once per livesCount step after the message.
     */
    private static char[] ellipsis={'.'};
    private static SpriteAnimation animation;

    public static void initAnimation()
    {
        SpriteData.load(0x0F,0);
        animation=new SpriteAnimation(0x0F,0);
    }

    public static void show(String message,Font font,int textY,boolean showLives)
    {
        Hud.open();
        active=true;
        InfoScreen.message=message;
        InfoScreen.font=font;
        InfoScreen.textY=textY;
        InfoScreen.showLives=showLives;
        timer=0;
        livesCount=0;
        subtitle=null;
        centered=true;
    }

    public static void setSubtitle(String subtitle){InfoScreen.subtitle=subtitle;}

    public static void setMessage(String message)
    {
        InfoScreen.message=message;
        centered=false;
    }

    public static void update(int dt)
    {
        if(!active) return;
        timer+=dt;
        if(timer>=200)
        {
            timer=0;
            livesCount=(livesCount+1)%4;
        }
        if(Ticker.isActive()) Ticker.tick(dt);
    }

        public static void render()
    {
        // The clip is reset to the whole screen before the active check, so this happens on every
        // call.
        Gfx.setClip(0,0,Screen.width,Screen.height);
        if(!active) return;
        if(showLives) Background.fill(503262);
        if(showLives)
        {
            int drawn=0;
            int activeCount=0;
            // The first pass counts the active slots so that the second pass can space the sprites
            // evenly.
            for(int s=0;s<6;s++) if(Slots.isActive(s)) activeCount++;
            for(int s=0;s<6;s++)
            {
                if(Slots.isActive(s))
                {
                    animation.resetSequence(s);
                    animation.measure();
                    int gap;
                    // measure leaves the sprite width in bounds[4]; with a screen width of 240,
                    // three active slots and a width of 40, the gap is (240-120)/4=30, so the
                    // centres fall at x 50, 120 and 190.
                    int x=(gap=(Screen.width-activeCount*SpriteAnimation.bounds[4])/(activeCount+1))+drawn*(SpriteAnimation.bounds[4]+gap)+(SpriteAnimation.bounds[4]/2);
                    drawn++;
                    int y=Screen.height/2;
                    animation.drawAt(x,y);
                }
            }
        }
        if(subtitle!=null)
        {
            int x=Screen.width/2;
            int h=font.height();
            font.drawText(subtitle,x,h,17);
        }
        int textWidth=font.width(message);
        int ellipsisWidth=font.width(ellipsis);
        // The subtraction binds before the shift, so this is (screen width - text width)/2, the
        // left edge of centered text.
        int x=Screen.width-font.width(message)>>1;
        if(centered)
    {
            font.drawText(message,x,textY,20);
            // The dots start one pixel past the end of the message, and each later dot sits its
            // own width plus 2 further right.
            int ellipsisX=x+(textWidth+1);
            for(int k=0;k<livesCount;k++)
    {
                font.drawChars(ellipsis,ellipsisX,textY);
                ellipsisX+=ellipsisWidth+2;
            }
        }
        else if(livesCount>=2) font.drawText(message,x,textY,20);
        if(Ticker.isActive()) Ticker.render();
    }
        }
