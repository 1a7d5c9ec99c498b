// Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a MIDP 2.0 Canvas in
// full-screen mode, so the soft keys reach keyPressed as -6 (left) and -7 (right).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
