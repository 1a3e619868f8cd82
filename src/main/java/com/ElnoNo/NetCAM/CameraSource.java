package com.ElnoNo.NetCAM;

/**
 * The display options of one connection: where its view goes, the state it starts in, the
 * transfer size, the real-time and sequential delays and which bars it shows.
 */
public final class CameraSource
{
    protected int     x                 = 0;
    protected int     y                 = 0;
    protected int     width             = 320;
    protected int     height            = 240;
    protected int     state             = 2;
    protected int     transferSize      = 0;
    protected long    realTimeDelayMs   = 0;
    /**
     * The sequential delay defaults to two seconds, the real-time delay to none.
     */
    protected long    sequentialDelayMs = 2000;
    protected boolean controlBar        = true;
    protected boolean statusBar         = true;
    protected boolean sequentialBar     = true;
    protected boolean nameBar           = true;

    public CameraSource(int x, int y, int width, int height, int state, int transferSize,
                        long realTimeDelayMs, long sequentialDelayMs, boolean controlBar,
                        boolean statusBar, boolean sequentialBar, boolean nameBar)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.state = state;
        this.transferSize = transferSize;
        this.realTimeDelayMs = realTimeDelayMs;
        this.sequentialDelayMs = sequentialDelayMs;
        this.controlBar = controlBar;
        this.statusBar = statusBar;
        this.sequentialBar = sequentialBar;
        this.nameBar = nameBar;
    }

    /**
     * Keeps the defaults above: a 320 by 240 view at 0,0 in state 2 with every bar shown.
     */
    public CameraSource()
    {
    }
}
