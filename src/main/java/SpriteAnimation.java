/**
 * Plays frame sequences from SpriteData tables for one group and slot, and draws or measures the
 * current frame. startSequence loads the per-frame durations, sums them into totalTime and rewinds
 * to frame 0. advance then moves position by dt across frame boundaries and either loops or stops
 * at the end. drawAt draws the frame at a point, and measure writes its bounding box into the
 * static bounds array, which the caller must read straight away. A sequence of -1 means nothing
 * has started, and advance, drawAt and measure then do nothing; bounds and tempCell are shared by
 * all instances.
 */
public final class SpriteAnimation
{
    int group;
    private int slot;
    private int sequence;
    private int flags;
    private int offsetX;
    private int offsetY;
    private int[] frameTimes;
    private boolean looping;
    private int direction;
    private int position;
    /**
     * prevBoundary and boundary are the start and end times of the current frame on the sequence
     * timeline.
     */
    private int prevBoundary;
    private int boundary;
    private int frameCount;
    private int frameIndex;
    private int totalTime;
    /**
     * Holds minX, minY, maxX, maxY, then the width and the height.
     */
    public static int[] bounds=new int[6];
    private static short[][] tempCell=new short[1][3];

    public SpriteAnimation(){this(0,0);}

    public SpriteAnimation(int group,int slot)
    {
        setIndices(group,slot);
        sequence=-1;
    }

    public final void setIndices(int group,int slot)
    {
        this.group=group;
        this.slot=slot;
    }

    public final void setSlot(int slot){this.slot=slot;}

    /**
     * Restarts a sequence with the current looping and flags kept.
     */
    public final void resetSequence(int sequence){startSequence(sequence,looping,flags);}

    public final void startAnimation(int sequence,boolean looping){startSequence(sequence,looping,flags);}

    public final void startSequence(int sequence,boolean looping,int flags)
    {
        this.sequence=sequence;
        frameTimes=SpriteData.frameTimeTable[group][this.sequence];
        frameCount=frameTimes.length;
        totalTime=0;
        for(int i=0;i<frameCount;i++) totalTime+=frameTimes[i];
        this.looping=looping;
        // seekFrame(1) selects frame 0 with its end time as the boundary, and position is then set
        // to 0.
        seekFrame(1);
        position=prevBoundary;
        direction=1;
        this.flags=flags;
    }

    public final boolean advance(int dt)
        {
        if(sequence==-1) return false;
        if(isFinished()||dt==0) return false;
        position+=direction*dt;
        // A large dt can cross several frames in one call. With durations {100,50,100},
        // advance(170) from 0 passes 100 into frame 1 and then 150 into frame 2, where its
        // boundary is 250.
        while((direction>0&&position>=boundary)||(direction<0&&position<=boundary))
        {
            if(frameIndex==(direction>0?frameCount-1:0))
            {
                if(looping)
                {
                    // When looping, one full cycle is subtracted: a position of 260 becomes 10,
                    // and playback restarts at frame 0.
                    position-=direction*totalTime;
                    seekFrame(direction);
                }
                else
                {
                    // A non-looping sequence is clamped to its end and returns true once; later
                    // calls see isFinished and return false.
                    position=direction>0?totalTime:0;
                    return true;
                }
            }
            else
            {
                frameIndex+=direction;
                prevBoundary=boundary;
                boundary+=direction*frameTimes[frameIndex];
            }
        }
        return false;
                }

    public final void drawAt(int x,int y)
                    {
        if(sequence==-1) return;
        // The offsets are shifted by the target point while drawing and then restored, so the
        // stored offsets stay unchanged.
        offsetX+=x;
        offsetY+=y;
        if(sequence!=-1) drawFrame(0);
        offsetX-=x;
        offsetY-=y;
                    }

    public final void measure()
        {
        if(sequence==-1) return;
        // Starting from the largest and smallest ints lets the first part drawn set the box.
        bounds[0]=0x7fffffff;
        bounds[1]=0x7fffffff;
        bounds[2]=0x80000000;
        bounds[3]=0x80000000;
        drawFrame(2);
        bounds[4]=bounds[2]-bounds[0];
        bounds[5]=bounds[3]-bounds[1];
        }

    public final boolean isFinished()
    {
        // The clamp in advance makes this true: on the last frame going forward, boundary equals
        // totalTime.
        if(!looping&&frameIndex==(direction>0?frameCount-1:0)&&position==boundary) return true;
        return false;
    }

    private void drawFrame(int mode)
    {
        short symbol=SpriteData.frameSymbols[group][sequence][frameIndex];
        int colorIdx;
        for(int pass=0;pass>=0;pass--)
        {
            for(int i=SpriteData.symbolCount[group][symbol]-1;i>=0;i--)
            {
                short baseSymbol=SpriteData.symbolIds[group][symbol][i];
                byte palette;
                short[][] cells;
                // A palette index of -1 means the slot uses no symbol remapping.
                if((palette=SpriteData.paletteIndex[group][slot])!=-1)
                {
                    short[] remap=SpriteData.paletteRows[palette];
                    // binary search for the symbol in the palette's sorted row
                    int low=0;
                    int high=remap.length-1;
                    int found;
                    while(true)
                    {
                        if(low>high)
                        {
                            found=-1;
                            break;
                        }
                        int mid=low+high>>1;
                        short value;
                        if((value=remap[mid])==baseSymbol)
                        {
                            found=mid;
                            break;
                        }
                        if(baseSymbol<value)
                        {
                            high=mid-1;
                            continue;
                        }
                        if(baseSymbol>value) low=mid+1;
                    }
                    if(found==-1)
                    {
                        fillCell(tempCell[0],baseSymbol);
                        cells=tempCell;
                    }
                    else
                    {
                        short mapped=SpriteData.paletteValues[palette][found];
                        fillCell(tempCell[0],mapped);
                        cells=tempCell;
                    }
                }
                else
                {
                    fillCell(tempCell[0],baseSymbol);
                    cells=tempCell;
                }
                for(int c=0;c<cells.length;c++)
                                {
                    short cell=cells[c][0];
                    // The high 16 bits hold the x offset and the low 16 bits, read as a signed
                    // short, hold y, so 0x0005FFFE gives x 5 and y -2.
                    int packed=SpriteData.symbolOffsets[group][symbol][i];
                    int x=0+(packed>>16)+cells[c][1];
                    int y=0+(short)packed+cells[c][2];
                    // packedSize returns the width in the high 16 bits and the height in the low
                    // 16 bits.
                    int wh=SpriteData.packedSize(cell);
                    int w=wh>>>16;
                    int h=wh&0xFFFF;
                    // Flag 2 mirrors across x=0, so a part at x 3 with width 10 moves to -13; flag
                    // 1 does the same for y, and flag 4 swaps the axes.
                    if((flags&2)!=0) x=-(x+w);
                    if((flags&1)!=0) y=-(y+h);
                    if((flags&4)!=0)
                    {
                        int t=x; x=y; y=t;
                        t=w; w=h; h=t;
                    }
                    x+=offsetX;
                    y+=offsetY;
                    if(mode==0)
                    {
                        if(SpriteData.hasImage(cell))
                                        {
                            int f=flags;
                            byte imgFlags=SpriteData.imageFlags(cell);
                            // The animation flags are XORed into the image's own flags. When
                            // imgFlags>>2 is 0 they pass through as f&7; when it is 1, bits 0 and
                            // 1 of f trade places.
                            SpriteData.getImage(cell,false).draw(x,y,20,imgFlags^(f&4|f<<(imgFlags>>2)&2|f>>(imgFlags>>2)&1));
                    }
                    else if((colorIdx=SpriteData.spriteIds[cell-726])!=-1)
                    {
                                Gfx.setColor(colorIdx);
                                Gfx.fillRect(x,y,w,h);
                        }
                    }
                    else if(mode!=1&&mode!=3)
                                        {
                        bounds[0]=x<bounds[0]?x:bounds[0];
                        bounds[2]=x+w<bounds[2]?bounds[2]:x+w;
                        bounds[1]=y<bounds[1]?y:bounds[1];
                        bounds[3]=y+h<bounds[3]?bounds[3]:y+h;
                                        }
                                }
                            }
                }
            }

    private void seekFrame(int dir)
        {
        if(dir==1)
                    {
            frameIndex=0;
            prevBoundary=0;
            boundary=frameTimes[0];
        }
        else
        {
            // Seeking backward starts on the last frame, whose span runs from totalTime down to
            // totalTime minus its duration.
            frameIndex=frameCount-1;
            prevBoundary=totalTime;
            boundary=totalTime-frameTimes[frameCount-1];
                }
            }

    private static void fillCell(short[] buf,short symbol)
    {
        buf[0]=symbol; buf[1]=0; buf[2]=0;
    }
}
