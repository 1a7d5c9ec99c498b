/*
 * Brings about game over on level index 8 by walking into a pit three times. It then checks what
 * follows: the "savegame" record and the flag, the title coming back, name entry for a score high
 * enough to list, and the continue menu. savedGame reads the six ints of record 1, and the asserts
 * use the first three as level, lives and score.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Game over and its save, name entry, the continue menu and the title after a game. */
public class SaveTest
{
    /** Walks into the pit of level 9 until no life is left; game over saves 3 lives. */
    static void loseAllLives() throws Exception
    {
        Phone.play(8);
        // play starts with 3 lives, so three deaths end the game.
        for (int death = 0; death < 3; death++)
        {
            int lives = GameCanvas.lives;
            Phone.press(Canvas.RIGHT);
            // The player keeps walking right for up to 300 ticks until one life is gone.
            // untilPlaying then waits through the respawn, or stops at game over.
            for (int i = 0; i < 300 && GameCanvas.lives == lives; i++)
                Phone.tick(1);
            Phone.release();
            Phone.untilPlaying();
        }
    }

    static int[] savedGame() throws Exception
    {
        RecordStore store = RecordStore.openRecordStore("savegame", false);
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        int[] fields = new int[6];
        for (int idx = 0; idx < 6; idx++)
            fields[idx] = record.readInt();
        store.closeRecordStore();
        return fields;
    }

    @Test
    public void gameOverSavesTheLevelWithThreeLives() throws Exception
    {
        loseAllLives();
        assertEquals(13, GameCanvas.state);
        assertEquals(1, GameCanvas.hasSavedGame);
        int[] save = savedGame();
        assertEquals(8, save[0]);
        // The save holds 3 lives rather than the 0 left at game over.
        assertEquals(3, save[1]);
        assertEquals(GameCanvas.score, save[2]);
    }

    @Test
    public void afterGameOverTheTitleShowsItsHighScoresAgain() throws Exception
    {
        loseAllLives();
        // A score no higher than the table's sixth entry means FIRE goes straight to the title
        // instead of name entry.
        assertTrue(GameCanvas.score <= GameCanvas.highScores[5]);
        // the game-over screen is fully open before the key
        Phone.tick(20);
        Phone.tap(Canvas.FIRE);
        Phone.tick(1);
        assertEquals(10, GameCanvas.state);
        // The loop waits up to 400 ticks for the bars to open while introTimer is below 100, the
        // phase in which StartTest finds score text drawn.
        for (int i = 0; i < 400 && !(GameCanvas.introTimer < 100 && GameCanvas.transitionProgress == 0); i++)
            Phone.tick(1);
        assertEquals(0, GameCanvas.transitionProgress);
        assertTrue(GameCanvas.introTimer > 0 && GameCanvas.introTimer < 100);
    }

    @Test
    public void nameEntryStepsLettersAndStoresTheScoreInOrder() throws Exception
    {
        loseAllLives();
        // A score of 2500 beats the lowest listed score, so FIRE leads to name entry in state 803.
        GameCanvas.score = 2500;
        Phone.tap(Canvas.FIRE);
        assertEquals(803, GameCanvas.state);

        Phone.tap(Canvas.DOWN);
        Phone.tap(Canvas.DOWN);
        assertEquals('0', GameCanvas.playerName.charAt(0));
        Phone.tap(Canvas.UP);
        assertEquals('Z', GameCanvas.playerName.charAt(0));
        Phone.tap(Canvas.DOWN);
        assertEquals('0', GameCanvas.playerName.charAt(0));
        // DOWN steps forward through Z, then 0 to 9, then wraps to A.
        for (int i = 0; i < 9; i++)
            Phone.tap(Canvas.DOWN);
        assertEquals('9', GameCanvas.playerName.charAt(0));
        Phone.tap(Canvas.DOWN);
        assertEquals('A', GameCanvas.playerName.charAt(0));
        // a press held for several ticks steps one character or one position
        Phone.hold(Canvas.UP, 4);
        assertEquals('9', GameCanvas.playerName.charAt(0));
        Phone.hold(Canvas.DOWN, 4);

        Phone.tap(Canvas.LEFT);
        // LEFT at position 0 stays at 0.
        assertEquals(0, GameCanvas.nameCursor);
        Phone.hold(Canvas.RIGHT, 4);
        assertEquals(1, GameCanvas.nameCursor);
        for (int i = 0; i < 8; i++)
            Phone.tap(Canvas.RIGHT);
        // Eight RIGHT taps from position 1 stop at 6, so the name has seven positions.
        assertEquals(6, GameCanvas.nameCursor);
        Phone.tap(Canvas.DOWN);
        // Untouched positions keep '.', and one DOWN turns the last one into '/'.
        assertEquals("A...../", GameCanvas.playerName);

        // The left soft key stores the name and returns to the title.
        Phone.tap(Phone.SOFT_LEFT);
        Phone.tick(1);
        assertEquals(10, GameCanvas.state);
        assertArrayEquals(new String[] {"ACE 5000", "BLAZE 4000", "COMET 3000", "A...../ 2500", "DASH 2000", "EAGLE 1000"}, Phone.storedScores());
    }

    @Test
    public void continueLoadsTheSavedLevelOrLevelOneAfterAFinishedGame() throws Exception
    {
        loseAllLives();
        Phone.tap(Canvas.FIRE);
        chooseContinue();
        assertEquals(8, GameCanvas.levelIndex);
        // Level index 8 loads the level whose id is 109.
        assertEquals(109, GameCanvas.currentLevelId);
        assertEquals(3, GameCanvas.lives);

        // the ending leaves levelIndex 9, the finished marker
        Phone.title();
        // Setting levelIndex to 9 directly stands for a game finished through the ending.
        GameCanvas.levelIndex = 9;
        chooseContinue();
        // A finished game continues from level index 0, id 201, with the score cleared.
        assertEquals(0, GameCanvas.levelIndex);
        assertEquals(201, GameCanvas.currentLevelId);
        assertEquals(0, GameCanvas.score);
    }

    private static void chooseContinue() throws Exception
    {
        Phone.tick(20);
        Phone.tap(Phone.SOFT_LEFT);
        // The title's left soft key opens the continue menu in state 804, and one DOWN moves to
        // row 2.
        assertEquals(804, GameCanvas.state);
        Phone.tick(5);
        Phone.tap(Canvas.DOWN);
        assertEquals(2, GameCanvas.menuIndex);
        Phone.tick(5);
        Phone.tap(Canvas.FIRE);
        Phone.tick(20);
        assertEquals(20, GameCanvas.state);
    }
}
