// Stand-in for the Nokia UI API's DirectUtils, which no registry serves. DirectGraphics is handed
// on to MIDP 2.0 Graphics.drawRegion with the matching Sprite transform.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils
{
    public static DirectGraphics getDirectGraphics(final Graphics graphics)
    {
        return new DirectGraphics()
        {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation)
            {
                int transform;
                switch (manipulation)
                {
                    case 8192:
                        transform = Sprite.TRANS_MIRROR;
                        break;
                    // Nokia turns counter-clockwise, Sprite clockwise.
                    case 90:
                        transform = Sprite.TRANS_ROT270;
                        break;
                    case 180:
                        transform = Sprite.TRANS_ROT180;
                        break;
                    case 270:
                        transform = Sprite.TRANS_ROT90;
                        break;
                    default:
                        transform = Sprite.TRANS_NONE;
                }
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
            }
        };
    }

    /**
     * A mutable image filled with argb. MicroEmulator's mutable images hold no alpha, so the fill
     * is opaque there.
     */
    public static Image createImage(int width, int height, int argb)
    {
        Image image = Image.createImage(width, height);
        Graphics graphics = image.getGraphics();
        graphics.setColor(argb & 0xffffff);
        graphics.fillRect(0, 0, width, height);
        return image;
    }
}
