/*
 * Drives the single shared GameCanvas through Phone's key and tick helpers and checks its static
 * fields after each step. The options screen is state 800 and shows five rows that wrap. The
 * title's right soft key opens it, and so does the left soft key in play, which also sets
 * pauseFlag. The title's left soft key starts a new game: state 300, then 301 for the intro pages,
 * then play in state 20.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The options menu, a new game through the intro pages, and pausing. */
public class MenuTest
{
    @Test
    public void optionsWrapToggleShowHelpAndGoBack() throws Exception
    {
        Phone.title();
        Phone.tap(Phone.SOFT_RIGHT);
        assertEquals(800, GameCanvas.state);
        // At most five DOWN taps bring the cursor to row 1 from whatever row it opened on.
        for (int i = 0; i < 5 && GameCanvas.menuIndex != 1; i++)
            Phone.tap(Canvas.DOWN);
        Phone.tap(Canvas.UP);
        // Rows run 1 to 5 and wrap both ways: UP from 1 gives 5, and DOWN from 5 gives 1.
        assertEquals(5, GameCanvas.menuIndex);
        Phone.tap(Canvas.DOWN);
        assertEquals(1, GameCanvas.menuIndex);
        // a press held for several ticks moves the cursor one row
        Phone.hold(Canvas.DOWN, 4);
        assertEquals(2, GameCanvas.menuIndex);
        Phone.hold(Canvas.UP, 4);
        assertEquals(1, GameCanvas.menuIndex);

        // Row 1 holds effects as the strings "YES" and "NO", and the left soft key toggles the row
        // just as FIRE does.
        Phone.tap(Canvas.FIRE);
        assertEquals("NO", GameCanvas.effectsEnabled);
        Phone.tap(Phone.SOFT_LEFT);
        assertEquals("YES", GameCanvas.effectsEnabled);
        Phone.tap(Canvas.DOWN);
        Phone.tap(Canvas.FIRE);
        // Music is toggled twice so that it ends as "YES"; the game's fields are static and the
        // canvas lives on for later tests in the JVM.
        assertEquals("NO", GameCanvas.musicEnabled);
        Phone.tap(Canvas.FIRE);
        assertEquals("YES", GameCanvas.musicEnabled);

        Phone.tap(Canvas.DOWN);
        Phone.tap(Canvas.FIRE);
        // Row 3 opens a screen of its own, with state 801 and paintState 802.
        assertEquals(801, GameCanvas.state);
        assertEquals(802, GameCanvas.paintState);
        Phone.tap(Canvas.LEFT);
        assertEquals(800, GameCanvas.state);

        Phone.tap(Canvas.UP);
        Phone.tap(Canvas.UP);
        Phone.tap(Canvas.UP);
        // Three UP taps from row 3 go 2, 1 and then wrap to 5.
        assertEquals(5, GameCanvas.menuIndex);
        Phone.tap(Canvas.FIRE);
        assertEquals(10, GameCanvas.state);
    }

    @Test
    public void newGameTurnsThreeIntroPagesThenStartsLevelOne() throws Exception
    {
        Phone.title();
        Phone.tap(Phone.SOFT_LEFT);
        assertEquals(300, GameCanvas.state);
        // It takes 20 ticks to go from state 300 to the intro pages in 301.
        Phone.tick(20);
        assertEquals(301, GameCanvas.state);
        for (int page = 0; page < 3; page++)
        {
            assertEquals(page, GameCanvas.introPage);
            Phone.tap(Canvas.FIRE);
            Phone.tick(12);
        }
        Phone.tick(20);
        assertEquals(20, GameCanvas.state);
        assertEquals(0, GameCanvas.levelIndex);
        assertEquals(3, GameCanvas.lives);
        // Positions count 1000 units a pixel and 16000 a tile, so the start is column 2 and y is
        // 108 px, 4 px above row 7.
        assertEquals(2 * 16000, GameCanvas.playerWorldX);
        assertEquals(7 * 16000 - 4000, GameCanvas.playerWorldY);
    }

    @Test
    public void leftSoftKeyPausesAndBackToGameResumes() throws Exception
    {
        Phone.play(0);
        Phone.tap(Phone.SOFT_LEFT);
        assertEquals(800, GameCanvas.state);
        // The flag tells the pause menu apart from the title's options, since both use state 800.
        assertEquals(1, GameCanvas.pauseFlag);
        int x = GameCanvas.playerWorldX;
        // A single UP lands on row 5, so the pause menu opens on row 1.
        Phone.tap(Canvas.UP);
        assertEquals(5, GameCanvas.menuIndex);
        Phone.tap(Canvas.FIRE);
        assertEquals(20, GameCanvas.state);
        assertEquals(0, GameCanvas.pauseFlag);
        Phone.hold(Canvas.RIGHT, 5);
        assertTrue(GameCanvas.playerWorldX > x);
    }
}
