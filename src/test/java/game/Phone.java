package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots game.main once per test JVM in MicroEmulator's Headless host, as a phone starts it, then
 * stops the game's timer so that tests tick it themselves.
 */
final class Phone
{
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42;
    static GameCanvas canvas;
    static main midlet;
    /** The tick states seen from the boot to the title, in order. */
    static String bootStates = "";

    static GameCanvas canvas() throws Exception
    {
        if (canvas == null)
        {
            Headless.main(new String[] {"--appclassloader", "system", "game.main"});
            GameCanvas.timer.cancel();
            midlet = (main) MIDletBridge.getCurrentMIDlet();
            while (Display.getDisplay(midlet).getCurrent() == null)
                Thread.sleep(10);
            // A tick that the timer started before it was cancelled ends first.
            Thread.sleep(100);
            canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
            for (int i = 0; i < 200 && GameCanvas.state != 10; i++)
            {
                if (!bootStates.endsWith(" " + GameCanvas.state))
                    bootStates += " " + GameCanvas.state;
                canvas.tick();
            }
        }
        return canvas;
    }

    static void tick(int count) throws Exception
    {
        for (int i = 0; i < count; i++)
            canvas().tick();
    }

    /** Presses a key by its game action (Canvas.UP, FIRE, ...) or by a raw code below 0 or 42. */
    static void press(int key) throws Exception
    {
        canvas().keyPressed(key < 0 || key == STAR ? key : canvas().getKeyCode(key));
    }

    static void release() throws Exception
    {
        canvas().keyReleased(0);
    }

    /** A press held for one tick, then let go. */
    static void tap(int key) throws Exception
    {
        press(key);
        tick(1);
        release();
    }

    /** Holds a key for count ticks, then lets it go. */
    static void hold(int key, int count) throws Exception
    {
        press(key);
        tick(count);
        release();
    }

    /** The title scene as state 72 builds it, with the bars open. */
    static void title() throws Exception
    {
        canvas();
        GameCanvas.pauseFlag = 0;
        GameCanvas.state = 72;
        tick(20);
    }

    /**
     * Plays level index from its start with 3 lives and no score, entered as the continue menu
     * enters a saved level: state 11 behind closing bars.
     */
    static void play(int index) throws Exception
    {
        canvas();
        release();
        GameCanvas.pauseFlag = 0;
        GameCanvas.messageTimer = 0;
        GameCanvas.levelIndex = index;
        GameCanvas.lives = 3;
        GameCanvas.ammo = 3;
        GameCanvas.score = 0;
        GameCanvas.transitionMode = 1;
        GameCanvas.transitionProgress = 0;
        GameCanvas.state = 11;
        GameCanvas.paintState = 0;
        tick(20);
        // The level banner runs for 40 paints.
        tick(40);
    }

    /** Column and row of the player's feet cell. */
    static int col()
    {
        return GameCanvas.playerWorldX / 16000;
    }

    /** Walks until the player's x is within 5 px of x, holding RIGHT or LEFT. */
    static void walkToX(int x) throws Exception
    {
        press(x > GameCanvas.playerWorldX / 1000 ? Canvas.RIGHT : Canvas.LEFT);
        for (int i = 0; i < 400 && Math.abs(GameCanvas.playerWorldX / 1000 - x) > 5; i++)
            tick(1);
        release();
    }

    /** Holds UP for 4 ticks, then RIGHT until the player stands again. */
    static void jumpRight() throws Exception
    {
        hold(Canvas.UP, 4);
        press(Canvas.RIGHT);
        for (int i = 0; i < 100 && (GameCanvas.jumping == 1 || GameCanvas.falling == 1); i++)
            tick(1);
        release();
        tick(1);
    }

    /**
     * Grabs the barrel in column col, throws it to the right and catches the item it releases.
     */
    static void fetch(int col) throws Exception
    {
        walkToX(col * 16 - 3);
        hold(Canvas.DOWN, 1);
        tick(1);
        tap(Canvas.FIRE);
        int item = GameCanvas.itemSprite;
        for (int i = 0; i < 40 && GameCanvas.sprites[item][0] != 1; i++)
            tick(1);
        walkToX(GameCanvas.sprites[item][2]);
        for (int i = 0; i < 40 && GameCanvas.sprites[item][0] == 1; i++)
            tick(1);
    }

    /** Walks until the player's column is col, holding RIGHT or LEFT. */
    static void walkTo(int col) throws Exception
    {
        int key = col > col() ? Canvas.RIGHT : Canvas.LEFT;
        press(key);
        for (int i = 0; i < 400 && col() != col; i++)
            tick(1);
        release();
    }

    /** Pure white pixels on the composed screen in rows y to y + height - 1, where text is drawn. */
    static int whitePixels(int y, int height)
    {
        int[] rgb = new int[128 * height];
        GameCanvas.screenImage.getRGB(rgb, 0, 128, 0, y, 128, height);
        int count = 0;
        for (int pixel : rgb)
            if ((pixel & 0xffffff) == 0xffffff)
                count++;
        return count;
    }

    /** Ticks until a lost life has played out and the bars are open, or the game is over. */
    static void untilPlaying() throws Exception
    {
        for (int i = 0; i < 150 && GameCanvas.state != 13 && (GameCanvas.deathTimer != 0 || GameCanvas.transitionMode != 0); i++)
            tick(1);
    }

    /** Records 1 to 6 of the "Scores" store, each as name, a space and score. */
    static String[] storedScores() throws Exception
    {
        RecordStore store = RecordStore.openRecordStore("Scores", false);
        String[] entries = new String[6];
        for (int idx = 0; idx < 6; idx++)
        {
            DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(idx + 1)));
            entries[idx] = record.readUTF() + " " + record.readInt();
        }
        return entries;
    }

    /** The high-score table the title draws, in the same form. */
    static String[] shownScores()
    {
        String[] entries = new String[6];
        for (int idx = 0; idx < 6; idx++)
            entries[idx] = GameCanvas.highScoreNames[idx] + " " + GameCanvas.highScores[idx];
        return entries;
    }
}
