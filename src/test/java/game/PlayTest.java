package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Jobs in play, on the shipped maps: moving, pickups, barrels, doors, bombs, harm, level end. */
public class PlayTest
{
    @Test
    public void walkingScrollsAndLongerJumpsGoHigher() throws Exception
    {
        Phone.play(0);
        int standing = GameCanvas.playerWorldY;
        Phone.hold(Canvas.RIGHT, 20);
        assertTrue(GameCanvas.playerWorldX > 2 * 16000 + 40000);
        assertTrue(GameCanvas.cameraX > 0);

        int shortTop = jumpTop(1);
        int longTop = jumpTop(6);
        assertTrue(shortTop < standing);
        assertTrue(longTop < shortTop - 20000);
        // landed on the floor again
        assertEquals(0, GameCanvas.jumping);
        assertEquals(7, (GameCanvas.playerWorldY / 1000 + 10) / 16);
    }

    private static int jumpTop(int ticks) throws Exception
    {
        Phone.press(Canvas.UP);
        int top = GameCanvas.playerWorldY;
        for (int i = 0; i < 60 && (i < ticks || GameCanvas.jumping == 1 || GameCanvas.falling == 1); i++)
        {
            if (i == ticks)
                Phone.release();
            Phone.tick(1);
            top = Math.min(top, GameCanvas.playerWorldY);
        }
        Phone.tick(2);
        return top;
    }

    @Test
    public void coinsAndTargetsScoreAndTheExitWaitsForTargets() throws Exception
    {
        Phone.play(0);
        // ten coins in columns 4 to 13: 75 each, and the tenth adds one ammo
        Phone.walkTo(14);
        assertEquals(750, GameCanvas.score);
        assertEquals(4, GameCanvas.ammo);

        Phone.walkTo(24);
        Phone.tap(Canvas.FIRE);
        assertEquals(800, GameCanvas.score);
        assertEquals(1, GameCanvas.targetsLeft);
        assertEquals(0, GameCanvas.overlayType);

        Phone.walkTo(33);
        Phone.jumpRight();
        Phone.walkTo(45);
        Phone.tick(5);
        assertEquals(0, GameCanvas.messageTimer);

        Phone.walkTo(42);
        Phone.tap(Canvas.FIRE);
        assertEquals(0, GameCanvas.targetsLeft);
        assertEquals(4, GameCanvas.overlayType);
        Phone.tap(Canvas.FIRE);
        assertEquals(0, GameCanvas.overlayType);
        Phone.walkTo(45);
        Phone.tick(2);
        assertTrue(GameCanvas.messageTimer > 0);
    }

    @Test
    public void aThrownBarrelBurstsAndReleasesItsItem() throws Exception
    {
        Phone.play(0);
        Phone.walkToX(16 * 16 - 3);
        Phone.hold(Canvas.DOWN, 1);
        assertEquals(1, GameCanvas.grabState);
        Phone.tick(1);
        Phone.tap(Canvas.FIRE);
        assertEquals(2, GameCanvas.grabState);
        Phone.tick(20);
        assertEquals(100, GameCanvas.score - 750);

        // the key rises from the burst and is caught on its way down
        Phone.walkToX(GameCanvas.sprites[GameCanvas.itemSprite][2]);
        Phone.tick(20);
        assertEquals(1, GameCanvas.keyCount);
        assertEquals(150, GameCanvas.score - 750);
        assertEquals(1, GameCanvas.overlayType);
        Phone.tick(5);
        assertEquals(1, GameCanvas.overlayType);
        Phone.tap(Canvas.FIRE);
        assertEquals(0, GameCanvas.overlayType);

        // level 2's barrel in column 10 holds ammo
        Phone.play(1);
        Phone.walkTo(5);
        Phone.tap(Canvas.FIRE);
        Phone.fetch(10);
        assertEquals(4, GameCanvas.ammo);
    }

    @Test
    public void aKeyOpensADoorToItsPartner() throws Exception
    {
        Phone.play(0);
        Phone.walkTo(33);
        Phone.jumpRight();
        Phone.walkToX(38 * 16 + 16);
        Phone.tap(Canvas.FIRE);
        assertTrue(GameCanvas.hintTimer > 0);

        Phone.play(0);
        Phone.fetch(16);
        Phone.tap(Canvas.FIRE);
        assertEquals(1, GameCanvas.keyCount);
        Phone.walkTo(33);
        Phone.jumpRight();
        Phone.walkToX(38 * 16 + 16);
        Phone.tap(Canvas.FIRE);
        assertEquals(0, GameCanvas.keyCount);
        Phone.tick(40);
        // one tile right of the linked door in the room above, standing on its floor
        assertEquals(41, GameCanvas.playerWorldX / 16000);
        assertEquals(4, (GameCanvas.playerWorldY / 1000 + 10) / 16);
        assertEquals(0, GameCanvas.transitionProgress);
    }

    @Test
    public void aBombPullsInGhostsAndGoesAfterThree() throws Exception
    {
        Phone.play(0);
        assertEquals(0, Phone.whitePixels(20, 12));
        Phone.tap(Phone.STAR);
        assertEquals(0, GameCanvas.sprites[GameCanvas.bombSprite][0]);
        assertTrue(Phone.whitePixels(20, 12) > 0);

        Phone.fetch(20);
        assertEquals(1, GameCanvas.bombCount);
        assertEquals(3, GameCanvas.overlayType);
        Phone.tap(Canvas.FIRE);
        Phone.walkTo(27);
        Phone.tap(Phone.STAR);
        assertEquals(0, GameCanvas.bombCount);
        assertEquals(1, GameCanvas.sprites[GameCanvas.bombSprite][0]);
        Phone.tick(60);
        assertEquals(3, GameCanvas.hitCount);
        assertEquals(0, GameCanvas.sprites[GameCanvas.bombSprite][0]);
        int ghosts = 0;
        for (int sp = 0; sp < GameCanvas.maxSprites; sp++)
            if (GameCanvas.sprites[sp][7] >= 400 && GameCanvas.sprites[sp][7] < 410 && GameCanvas.sprites[sp][0] == 1)
                ghosts++;
        assertEquals(0, ghosts);
    }

    @Test
    public void hitsCostAmmoThenALifeAndTheCostumeIgnoresThem() throws Exception
    {
        // level 2: a walker patrols columns 15 to 24
        Phone.play(1);
        Phone.walkTo(5);
        Phone.tap(Canvas.FIRE);
        Phone.press(Canvas.RIGHT);
        for (int i = 0; i < 200 && GameCanvas.ammo == 3; i++)
            Phone.tick(1);
        Phone.release();
        assertEquals(2, GameCanvas.ammo);
        assertEquals(3, GameCanvas.lives);
        assertTrue(GameCanvas.invulnerableTimer > 0);

        // the pit in columns 33 and 34 costs a whole life; the player respawns on its edge
        Phone.tick(100);
        Phone.press(Canvas.RIGHT);
        for (int i = 0; i < 300 && GameCanvas.lives == 3; i++)
            Phone.tick(1);
        Phone.release();
        assertEquals(2, GameCanvas.lives);
        assertEquals(3, GameCanvas.ammo);
        int savedX = GameCanvas.savedPlayerX;
        Phone.untilPlaying();
        assertEquals(20, GameCanvas.state);
        assertEquals(savedX, GameCanvas.playerWorldX);
        assertEquals(32, Phone.col());

        // in the costume from the barrel in column 6, the walker does no harm
        Phone.play(1);
        Phone.walkTo(5);
        Phone.tap(Canvas.FIRE);
        Phone.fetch(6);
        assertEquals(1, GameCanvas.costumeState);
        assertEquals(2, GameCanvas.overlayType);
        Phone.tap(Canvas.FIRE);
        Phone.walkTo(30);
        assertEquals(3, GameCanvas.ammo);
        assertEquals(3, GameCanvas.lives);
        // nor does the pit, and it keeps his ammo
        Phone.walkTo(33);
        int ammo = GameCanvas.ammo;
        Phone.tick(20);
        assertEquals(GameCanvas.tileHazard, Phone.canvas().getTileCode(GameCanvas.playerWorldX / 1000, GameCanvas.playerWorldY / 1000 + 10));
        assertEquals(ammo, GameCanvas.ammo);
        assertEquals(3, GameCanvas.lives);
    }

    @Test
    public void aHopOnTheSwitchClearsItsWallAndASignOpensOnce() throws Exception
    {
        // level 5: past the sign in column 11, walking over the switch in column 15 leaves the
        // wall in column 40 standing
        Phone.play(4);
        Phone.walkTo(12);
        Phone.tap(Canvas.FIRE);
        Phone.walkTo(16);
        assertEquals(GameCanvas.tileWall, Phone.canvas().getTileCode(40 * 16 + 8, 7 * 16 + 8));
        // a hop that lands on it clears the wall, and the player walks on past it
        Phone.walkTo(15);
        Phone.hold(Canvas.UP, 1);
        Phone.tick(20);
        assertEquals(80, Phone.canvas().getTileCode(40 * 16 + 8, 7 * 16 + 8));
        Phone.walkTo(32);
        Phone.jumpRight();
        Phone.walkTo(41);
        assertEquals(41, Phone.col());

        // level 2: the sign in column 4 opens its message, FIRE closes it, and it opens once
        Phone.play(1);
        Phone.walkTo(5);
        assertEquals(11, GameCanvas.overlayType);
        Phone.tap(Canvas.FIRE);
        assertEquals(0, GameCanvas.overlayType);
        Phone.walkTo(3);
        assertEquals(0, GameCanvas.overlayType);
    }

    @Test
    public void aMovingPlatformCarriesThePlayer() throws Exception
    {
        // level 4: past the sign in column 5 and over the blocks in columns 9 and 14, then hop
        // onto the platform
        Phone.play(3);
        Phone.walkTo(5);
        Phone.tap(Canvas.FIRE);
        Phone.walkTo(8);
        Phone.jumpRight();
        Phone.walkTo(13);
        Phone.hold(Canvas.UP, 8);
        Phone.hold(Canvas.RIGHT, 30);
        Phone.walkTo(23);
        for (int hop = 0; hop < 20 && GameCanvas.platformSprite == -1; hop++)
        {
            // a tick with no key held on the ground frees the jump
            Phone.tick(1);
            Phone.hold(Canvas.UP, 8);
            for (int i = 0; i < 40 && GameCanvas.platformSprite == -1 && (GameCanvas.jumping == 1 || GameCanvas.falling == 1); i++)
                Phone.tick(1);
        }
        assertTrue(GameCanvas.platformSprite != -1);
        // with no key held it carries him once round, from column 21 to column 26
        int left = Phone.col(), right = Phone.col();
        for (int i = 0; i < 280; i++)
        {
            Phone.tick(1);
            left = Math.min(left, Phone.col());
            right = Math.max(right, Phone.col());
        }
        assertEquals(21, left);
        assertEquals(26, right);
    }

    @Test
    public void theLastExitLeadsToTheEnding() throws Exception
    {
        route(0, 24, -33, 42, 45);
        assertEquals(20, GameCanvas.state);
        assertEquals(1, GameCanvas.levelIndex);

        route(8, -23, 30, 53);
        assertEquals(14, GameCanvas.state);
        assertEquals(9, GameCanvas.levelIndex);
    }

    /**
     * Plays a level along its route: a column above 0 holds a target for FIRE, one below 0 is
     * the edge of a pit to jump, and the last is the exit.
     */
    private static void route(int level, int... cols) throws Exception
    {
        Phone.play(level);
        for (int idx = 0; idx < cols.length - 1; idx++)
        {
            Phone.walkTo(Math.abs(cols[idx]));
            if (cols[idx] < 0)
                Phone.jumpRight();
            else
            {
                // the second FIRE closes the overlay the last target opens
                Phone.tap(Canvas.FIRE);
                Phone.tap(Canvas.FIRE);
            }
        }
        Phone.walkTo(cols[cols.length - 1]);
        Phone.tick(40);
    }

    @Test
    public void aKeyHeldOnTheEndingStopsAtTheFinishedScreen() throws Exception
    {
        route(8, -23, 30, 53);
        Phone.hold(Canvas.FIRE, 5);
        assertEquals(13, GameCanvas.state);
        Phone.tap(Canvas.FIRE);
        assertTrue(GameCanvas.state != 13);
    }
}
