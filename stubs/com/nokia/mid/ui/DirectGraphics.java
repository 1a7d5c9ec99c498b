// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. Only the call the
// game makes is here.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics
{
    /**
     * manipulation is 0, FLIP_HORIZONTAL (8192) or a counter-clockwise rotation of 90, 180 or 270.
     */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
