/*
 * Boots the game through Phone and checks the states seen on the way to the title, the map and
 * texts loaded by then, and the title's cycle. That cycle shows the logo sprite while introTimer
 * is at 100 or more. Below 100 the logo is hidden and the seeded high scores are drawn as white
 * text in rows 30 to 89.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.Test;

/** The start in the phone host and the title's logo and high-score cycle. */
public class StartTest
{
    @Test
    public void bootPassesSplashAndFadeToTheTitle() throws Exception
    {
        Phone.canvas();
        // Passing bootStates as the message prints the whole sequence when the check fails.
        assertTrue(Phone.bootStates, Phone.bootStates.endsWith(" 1 70 71 72"));
        assertEquals(10, GameCanvas.state);
        InputStream map = GameCanvas.class.getResourceAsStream("/level4.NOK");
        // The first two bytes of the map file give its width and height, and the tile array holds
        // one byte per cell.
        assertEquals(map.read(), GameCanvas.levelWidth);
        assertEquals(map.read(), GameCanvas.levelHeight);
        assertEquals(GameCanvas.levelWidth * GameCanvas.levelHeight, GameCanvas.tileCodes.length);
        assertEquals("[GO]", GameCanvas.texts[0]);
    }

    @Test
    public void titleAlternatesLogoAndTheSeededHighScores() throws Exception
    {
        Phone.canvas();
        String[] seeded = {"ACE 5000", "BLAZE 4000", "COMET 3000", "DASH 2000", "EAGLE 1000", "FLASH 500"};
        assertArrayEquals(seeded, Phone.storedScores());
        assertArrayEquals(seeded, Phone.shownScores());

        Phone.tick(60);
        assertEquals(1, GameCanvas.sprites[GameCanvas.logoSprite][0]);
        // After the timer drops below 100, one more tick hides the logo and draws the score table.
        for (int i = 0; i < 300 && GameCanvas.introTimer >= 100; i++)
            Phone.tick(1);
        Phone.tick(1);
        assertEquals(0, GameCanvas.sprites[GameCanvas.logoSprite][0]);
        assertTrue(Phone.whitePixels(30, 60) > 0);

        // From introTimer 290, 15 more ticks bring the logo back and leave no white pixels in
        // those rows.
        for (int i = 0; i < 300 && GameCanvas.introTimer < 290; i++)
            Phone.tick(1);
        Phone.tick(15);
        assertEquals(1, GameCanvas.sprites[GameCanvas.logoSprite][0]);
        assertEquals(0, Phone.whitePixels(30, 60));
    }
}
