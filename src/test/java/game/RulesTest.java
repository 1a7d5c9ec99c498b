/*
 * Tests the helpers that play relies on, calling them directly on the shared canvas. decodeHex is
 * private and is reached by reflection. readTextLine splits a byte stream into lines. saveScores
 * merges the current score into the six-entry table, both in memory and in the "Scores" record
 * store. getTileCode maps pixel positions to tile codes in a grid set up by hand.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.Test;

/** The rules the jobs rest on: tone data, text lines, the score table and tile codes. */
public class RulesTest
{
    private static byte[] decodeHex(String text) throws Exception
    {
        Method method = GameCanvas.class.getDeclaredMethod("decodeHex", String.class);
        method.setAccessible(true);
        try
        {
            return (byte[]) method.invoke(null, text);
        }
        catch (InvocationTargetException ex)
        {
            // The reflective wrapper is unwrapped, so callers see the exception decodeHex threw.
            throw (Exception) ex.getCause();
        }
    }

    @Test
    public void decodeHexRejectsOddLengthAndMinusSigns() throws Exception
    {
        // Each pair of hex digits gives one signed byte: 4a is 74 and ff is -1.
        assertArrayEquals(new byte[] {2, 74, -1}, decodeHex("024aff"));
        for (String bad : new String[] {"024", "-f00", "0g"})
        {
            try
            {
                decodeHex(bad);
                fail(bad);
            }
            catch (Exception ex)
            {
                // The check wants exactly Exception, so any subclass such as NumberFormatException
                // fails it.
                assertEquals(Exception.class, ex.getClass());
            }
        }
    }

    @Test
    public void readTextLineSkipsCrAndTellsEmptyLinesFromTheEnd() throws Exception
    {
        ByteArrayInputStream stream = new ByteArrayInputStream("ON\r\n\r\nOFF".getBytes("UTF-8"));
        GameCanvas canvas = Phone.canvas();
        assertEquals("ON", canvas.readTextLine(stream));
        // The blank line between the two CR LF pairs gives "", and only the end of the stream
        // gives null.
        assertEquals("", canvas.readTextLine(stream));
        assertEquals("OFF", canvas.readTextLine(stream));
        assertNull(canvas.readTextLine(stream));
    }

    @Test
    public void saveScoresInsertsInOrderAndDropsTheLast() throws Exception
    {
        GameCanvas canvas = Phone.canvas();
        GameCanvas.playerName = "NEW";
        GameCanvas.score = 2500;
        canvas.saveScores();
        assertEquals(0, GameCanvas.score);
        // A score of 2500 goes in between 3000 and 2000, the lowest entry (FLASH 500) drops off,
        // and the score is reset to 0.
        String[] table = {"ACE 5000", "BLAZE 4000", "COMET 3000", "NEW 2500", "DASH 2000", "EAGLE 1000"};
        assertArrayEquals(table, Phone.shownScores());
        assertArrayEquals(table, Phone.storedScores());
    }

    @Test
    public void getTileCodeReadsSwitchWallsAsWallsAndNothingOutside() throws Exception
    {
        GameCanvas canvas = Phone.canvas();
        GameCanvas.levelWidth = 2;
        // With width 2, the four codes form a 2 × 2 grid of 16 px tiles. Codes 124 to 126 read
        // back as 81, and 82 is returned as it is.
        GameCanvas.tileCodes = new byte[] {124, 125, 126, 82};
        assertEquals(81, canvas.getTileCode(1, 1));
        assertEquals(81, canvas.getTileCode(17, 1));
        assertEquals(81, canvas.getTileCode(1, 17));
        assertEquals(82, canvas.getTileCode(17, 17));
        // Pixel x 0 or y 0 gives 0, as does y 40, which lies below the two rows.
        assertEquals(0, canvas.getTileCode(0, 17));
        assertEquals(0, canvas.getTileCode(17, 0));
        assertEquals(0, canvas.getTileCode(17, 40));
    }
}
