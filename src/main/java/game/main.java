/*
 * MIDlet that builds one game canvas when constructed and shows it on each start, and on destroy
 * saves the game, then releases the canvas's shared score store and timer.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class main extends MIDlet {
    private Display display;
    private GameCanvas canvas;

    public boolean running = false;

    public main() {
        canvas = new GameCanvas(this);
    }

    public void startApp() throws MIDletStateChangeException {
        // The display is looked up only once, since startApp can run again after a pause.
        if (null == display) {
            display = Display.getDisplay(this);
        }
        display.setCurrent(canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean f) {

        this.canvas.saveGame();
        // A failure while closing the store is ignored, so the timer is still cancelled and the
        // MIDlet still ends.
        try {
            GameCanvas.scoreStore.closeRecordStore();
        } catch (Exception e1) {
        }
        GameCanvas.timer.cancel();
        this.notifyDestroyed();
    }

    public void quit() {
        destroyApp(false);
    }
}
