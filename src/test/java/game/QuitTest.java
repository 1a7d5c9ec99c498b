/*
 * Plays into level index 2 to earn a score, sets effects to "NO" from the pause menu and picks row
 * 4, which saves and quits. The quit counts as done once MIDletBridge no longer returns
 * Phone.midlet. A fresh GameCanvas must then read back the level, score, settings and saved-game
 * flag, with lives and ammo set to 3.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.junit.Test;

/** Save and quit from the options, and the next start reading the save back. */
public class QuitTest
{
    @Test
    public void saveAndQuitEndsTheMidletAndTheNextStartReadsTheSaveBack() throws Exception
    {
        Phone.play(2);
        Phone.walkTo(8);
        int score = GameCanvas.score;
        assertTrue(score > 0);
        Phone.tap(Phone.SOFT_LEFT);
        Phone.tap(Canvas.FIRE);
        assertEquals("NO", GameCanvas.effectsEnabled);
        for (int i = 0; i < 3; i++)
            Phone.tap(Canvas.DOWN);
        assertEquals(4, GameCanvas.menuIndex);

        // The tick that quits waits on a display the host has taken away, so it runs aside.
        Thread quit = new Thread()
        {
            public void run()
            {
                try
                {
                    Phone.tap(Canvas.FIRE);
                    Phone.tick(1);
                }
                catch (Exception ex) {}
            }
        };
        // As a daemon, the thread cannot keep the JVM alive if its tick never returns.
        quit.setDaemon(true);
        quit.start();
        // The poll waits for the MIDlet to end, up to 200 × 10 ms, which is 2 s.
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == Phone.midlet; i++)
            Thread.sleep(10);
        assertTrue(MIDletBridge.getCurrentMIDlet() != Phone.midlet);

        // Each value differs from what was saved, so every assert below shows the constructor read
        // it back.
        GameCanvas.levelIndex = 0;
        GameCanvas.lives = 0;
        GameCanvas.score = 0;
        GameCanvas.ammo = 0;
        GameCanvas.effectsEnabled = "YES";
        GameCanvas.musicEnabled = "NO";
        new GameCanvas(Phone.midlet);
        // The constructor starts the timer again, and it is cancelled so that no tick runs
        // alongside the asserts.
        GameCanvas.timer.cancel();
        assertEquals(2, GameCanvas.levelIndex);
        assertEquals(3, GameCanvas.lives);
        assertEquals(score, GameCanvas.score);
        assertEquals(3, GameCanvas.ammo);
        assertEquals("NO", GameCanvas.effectsEnabled);
        assertEquals("YES", GameCanvas.musicEnabled);
        assertEquals(1, GameCanvas.hasSavedGame);
    }
}
