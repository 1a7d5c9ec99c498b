/*
 * Runs a tile-scrolling platform game on a Nokia FullCanvas. A Timer schedules a GameTimerTask
 * every framePeriod milliseconds, and tick() is the per-frame update: it advances whichever screen
 * the integer state selects, then calls repaint and serviceRepaints. tick copies the scrolled
 * level from scrollBuffer into the offscreen screenImage, and paint then layers sprites, HUD text,
 * menus and the black transition bars over it before copying screenImage to the display. Every
 * sprite is a row of the shared int table sprites. Player and camera positions are kept in
 * thousandths of a pixel over a grid of 16 px cells read from two byte arrays per level, while
 * scores and a save game persist in two RMS record stores.
 */
package game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Game screen on a Nokia FullCanvas, sprites are drawn through DirectGraphics
class GameCanvas extends FullCanvas
{
    /**
     * A 144 x 144 image holding a 9 x 9 grid of 16 px cells that starts at cell scrollTileX,
     * scrollTileY. It is drawn at scrollPixelX, scrollPixelY (0 to -15), so the view can scroll by
     * single pixels while the buffer is rebuilt only when a cell boundary is crossed.
     */
    static Image scrollBuffer;
    static Graphics scrollGraphics;
    /**
     * DirectGraphics over scrollBuffer, used by drawTileRange for tiles that need the horizontal
     * flip transform.
     */
    DirectGraphics scrollDirect;
    /**
     * Offscreen frame: tick copies the scroll buffer into it, paint draws sprites and text on top,
     * and the finished frame then goes to the display in one drawImage.
     */
    static Image screenImage;
    static Graphics screenGraphics;
    DirectGraphics screenDirect;
    /**
     * Image table of 32 entries, addressed by sprite column 1 and by direct draws. Entries are
     * loaded and set to null per screen to save heap: 20 to 27 hold the current world's enemy
     * images, 16 and 17 are cut from the tile sheet, and 28 to 31 are used by the intro pages.
     */
    static Image[] images;
    /**
     * Written by keyPressed and reset to 0 by keyReleased, so while a key is held its action is
     * seen on every tick. Handlers that want one step per press clear these after acting.
     */
    static int lastKeyCode, gameAction;
    static int screenWidth = 128, screenHeight = 128;
    static main midlet;
    /**
     * index is a static scratch counter shared by addSprite, drawSprites, drawBitmapText,
     * redrawScrollBuffer, resetLevelState, loadTexts, startLevel, initGraphics and updateSprites,
     * so its value means nothing between calls.
     */
    static int fadeR, fadeG, fadeB, index ;
    /**
     * state picks the branch of tick and paintState the branch of paint. They usually change
     * together but can differ: state 72 runs with paintState 0 while the title is rebuilt, and
     * state 801 pairs with paintState 802 for the help page.
     */
    static int state = 0, paintState = 0, frameDelay = 0;
    static RecordStore scoreStore;
    static java.util.Timer timer;
    /**
     * Timer period in milliseconds, about 22 frames per second; every counter measured in ticks
     * scales with it.
     */
    static int framePeriod = 45;
    /**
     * Seven characters edited in place by the name-entry screen (state 803), which reads charAt(0)
     * to charAt(6). loadScores leaves it as seven dots.
     */
    static String playerName = "       ";
    static int score = 0;
    /**
     * Holds the literal "YES" or "NO". Every test in this class compares it with == against the
     * same literal, and the save record stores it as 1 or 0.
     */
    static String effectsEnabled = "YES";
    static String musicEnabled = "YES";
    /**
     * Highlighted row: 1 to 5 in the options menu (state 800) and 1 to 2 in the continue menu
     * (state 804); both menus wrap at the ends.
     */
    static int menuIndex = 1;
    static int scoresDirty = 0;
    /**
     * Six entries sorted highest first; entry i mirrors record i + 1 of the Scores store, and
     * highScores[5] is the lowest score still on the table.
     */
    static String highScoreNames[];
    static int[] highScores;    
    static int nameCursor = 0;  
    /**
     * Working copy of playerName while a letter is changed; it is rebuilt from playerName at the
     * start of every state-803 tick.
     */
    static char nameChars[];   
    static int lives = 3;
    /**
     * One row per sprite slot. [0] is the state (-1 free, 0 hidden, 1 drawn, -99 hidden but still
     * updated), [1] the image index, and [2] and [3] the anchor position in world pixels, or in
     * screen pixels when [6] is 1. [4] is the Graphics anchor and [5] the DirectGraphics transform
     * (8192 flips horizontally, 90 and its multiples rotate). [6] is the coordinate mode, [7] the
     * behaviour kind, and [8] to [10] hold kind-specific values.
     */
    static int sprites[][];
    /**
     * addSprite sets spriteCount to the filled slot plus one, and drawSprites draws slots 0 up to
     * spriteCount inclusive, so the most recent addSprite call bounds what gets drawn.
     */
    static int maxSprites = 75, spriteCount = 0;
    static Image tileImage, backgroundImage;
    /**
     * Number of 16 px tile columns in tileImage, needed to locate mirrored tiles.
     */
    static int tilesPerRow = 0;	
    static Image fontImage;
    /**
     * Glyphs in fontImage are charWidth (8) px wide but placed charWidth - 1 = 7 px apart, so
     * neighbouring glyphs overlap by one pixel.
     */
    static int charWidth = 8, fontHeight = 8;
    /**
     * Player anchor in thousandths of a pixel: 16000 is one 16 px cell, so playerWorldX / 1000 is
     * the pixel column and playerWorldX / 16000 the cell column.
     */
    static int playerWorldX = 0, playerWorldY = 0;
    static int playerSprite = 0, armSprite = 0;
    /**
     * Set to 1 by a left move and 0 by a right move; a throw copies it into throwDirection.
     */
    static int facing = 0;
    /**
     * Direction of the previous movePlayer call; a different direction restarts the walk animation
     * timer. The idle branch of tick sets it to 0.
     */
    static int lastMove = -1;
    /**
     * Counts 2, 1, 0 between walk frames, so the walk image advances on every third movePlayer
     * call.
     */
    static int moveTimer = 0;   
    /**
     * Slot numbers returned by addSprite; startLevel assigns new slots to the player group on
     * every level.
     */
    static int  logoSprite, fadeSprite, grabbedSprite, explosionSprite, itemSprite, costumeSprite;
    /**
     * Picture layer of the level, row-major with levelWidth cells per row. 0 is empty, a positive
     * byte k shows sheet tile k - 1, and a negative byte shows a mirrored tile.
     */
    static byte tileGraphics[];
    /**
     * Behaviour layer with the same layout. Each byte is a code compared with the tile* constants
     * and with literal codes such as 90, 111 or 123; code 80 is written wherever a pickup or
     * breakable cell is used up.
     */
    static byte tileCodes[];
    static int levelWidth = 0, levelHeight = 0;
    /**
     * Level cell shown at the top-left of scrollBuffer, derived from the camera by scrollCamera as
     * camera / 16000.
     */
    static int scrollTileX = 0, scrollTileY = 0;
    /**
     * Cell origin at the last buffer update; scrollCamera compares against it to decide when to
     * shift the buffer by one row or column.
     */
    static int previousScrollTileX = -1, previousScrollTileY = -1;
    /**
     * Rows of {level id, world}. The hundreds digit of the id names the tile sheet and the rest
     * names the level file, e.g. 106 loads icons1.png and level6.NOK. The world (1 or 2) picks the
     * background and enemy images in startLevel.
     */
    static int[][] levelTable;
    static int levelIndex = 0;
    /**
     * Behaviour codes matched against tileCodes; getTileCode also reports the raw codes 124 to 126
     * as tileWall.
     */
    static byte tileFloor = 82;              
    static byte tileWall = 81;                 
    static byte tileStart = 84;                
    static byte tileBarrel = 85;          
    static byte tileCoin = 86;                 
    static byte tileCandle = 87;                
    static byte tileHazard = 83;              
    /**
     * transitionMode 1 grows transitionProgress by 4 per paint up to 68, and mode 2 shrinks it
     * back to 0. Two black bars of that height cover the top and bottom, so 68 means the 128 px
     * screen is closed, and several states wait for 68 before swapping content.
     */
    static int transitionMode = 0, transitionProgress = 0;
    static int transitioning = 0;
    static long frameStartTime;
    /**
     * Direction of the title-screen pan: 0 moves the camera right, 1 moves it left.
     */
    static int cameraDirection = 0;
    /**
     * Title-screen cycle counter in paint frames; its ranges decide when the logo and the
     * high-score table appear.
     */
    static int introTimer = 0;
    /**
     * Top-left of the view in thousandths of a world pixel.
     */
    static int cameraX = 0, cameraY = 0;
    /**
     * Negative pixel offset (0 to -15) at which scrollBuffer is drawn, i.e. the camera's position
     * inside its top-left cell.
     */
    static int scrollPixelX = 0, scrollPixelY = 0;
    /**
     * jumpVelocity is in thousandths of a pixel per tick and is negative while rising; jumping
     * stays 1 from takeoff until a surface stops the jump.
     */
    static int jumpVelocity = 0, jumping = 0;
    /**
     * currentLevelId caches the loaded sheet and map. startLevel reloads them only when it differs
     * from the requested id, and resetLevelState sets it to -1 to force a reload.
     */
    static int currentLevelId = -1, previousLevelId = -1, lastSpawnIndex = -1;
    /**
     * jumpLatch blocks a new jump until every key is released on the ground; falling stays 1 while
     * updateFall finds no ground.
     */
    static int jumpLatch = 0, falling = 0;
    static int playerOffsetX = 0;
    static int explosionTimer = 0;
    /**
     * State of the item released by a burst: itemFlying switches updateItem on, and itemVelocity
     * and itemPosition are in thousandths of a pixel.
     */
    static int itemFlying = 0, itemVelocity = 0, itemPosition = 0;
    /**
     * ammo serves as hit points (see hurtPlayer) and is shown beside the images[17] icon.
     * invulnerableTimer counts the flicker ticks during which enemy contact is ignored.
     */
    static int hitCooldown = 0, jumpCounter = 0, ammo = 3, invulnerableTimer = 0;
    /**
     * deathTimer runs down from 50 after a lost life; spinFrame and spinTick drive the
     * quarter-turn spin of the falling player.
     */
    static int deathTimer = 0, spinFrame = 0, spinTick = 0;
    /**
     * Respawn point for state 12: player and camera positions recorded by savePlayerPosition on
     * safe landings and at enemy contact.
     */
    static int savedPlayerX, savedPlayerY, savedCameraX, savedCameraY;
    static int explosionKind = 0;
    static int resetFlag = 0;
    /**
     * Slot of the moving platform the player rides, or -1. While it is set, updateJump and
     * updateFall do nothing and the platform code carries the player instead.
     */
    static int platformSprite = -1;
    static int bonusCounter = 0, messageTimer = 0;
    /**
     * playerVelocityX is the horizontal speed in thousandths of a pixel per tick, kept between
     * -5000 and 5000 by movePlayer; idleTimer delays clearing it once the player stands still.
     */
    static int playerVelocityX = 0, idleTimer = 5;
    static Sound[] sounds;
    /**
     * grabState is 0 with nothing held, 1 while carrying grabbedSprite, 2 while it flies after a
     * throw, and 3 once it has burst and waits for the explosion. throwFallSpeed is the thrown
     * object's fall speed in thousandths of a pixel.
     */
    static int grabState = 0, throwFallSpeed = 0;
    /**
     * 1 while the options menu was opened from gameplay. It makes the menu's last item resume play
     * instead of returning to the title, and it stops the title pan in updateCamera.
     */
    static int pauseFlag = 0;
    /**
     * Floating score text: the value, the frames left, and a screen position in thousandths of a
     * pixel so paint can raise it by half a pixel per frame.
     */
    static int scorePopupTimer = 0, scorePopupValue = 0, scorePopupX = 0, scorePopupY = 0;
    static int bonusFlag = 0, spareCounter = 0;
    /**
     * A nonzero overlayType freezes gameplay in tick and makes paint show the matching text panel
     * until FIRE. costumeState is 1 while the costume is worn.
     */
    static int overlayType = 0, costumeState = 0, spareFlag = 0;
    static int blinkCounter = 0, blinkState = 0;
    static String levelTitle = " ";	
    /**
     * jumpCharge is the takeoff speed: 2000 on the press and up to 8000 while UP stays held.
     * jumpHeld is cleared when every key is released mid-jump, so charging cannot resume.
     */
    static int jumpCharge = 0, jumpHeld = 0;
    /**
     * keyCount opens doors and bombCount is spent by the star key. activeDoorSprite is the door
     * last used, so the teleport happens only at that door.
     */
    static int keyCount = 0, bombCount = 0, activeDoorSprite = 0;
    /**
     * targetsLeft counts code-90 cells not yet marked with FIRE, and the exit (code 120) works
     * only at 0. sightRange is recomputed by each enemy type before use.
     */
    static int costumeTimer = 0, hintTimer = 0, targetsLeft = 0, sightRange = 0;
    /**
     * introPage is the story page shown in paint state 301; bobOffset animates one intro picture
     * in thousandths of a pixel.
     */
    static int introPage = 0, bobOffset = 0;
    /**
     * Set once a hint panel has shown, so collectItem does not raise it again in the same level.
     */
    static int hint1Shown = 0, hint2Shown = 0, hint3Shown = 0;
    static int bombPopupTimer = 0;
    static int  bombSprite, targetPopupTimer = 0;
    /**
     * hitCount counts enemies removed by the current bomb, and portalArmed is 1 after a door
     * teleport so the arrival door opens by itself. throwDirection is 0 for right and 1 for left,
     * and collectCounter counts coins toward a free ammo.
     */
    static int hitCount = 0, portalArmed = 0, throwDirection = 0, collectCounter = 0;
    static InputStream textStream;
    /**
     * The 92 lines of LAN.TXT, read once by loadTexts; screens address them by line index.
     */
    static String[] texts;
    static RecordStore saveStore;
    /**
     * 1 after a save record was read or written; it makes the title's start key open the continue
     * menu.
     */
    static int hasSavedGame = 0;
    
    /**
     * Prepares everything the first tick reads and starts the timer last, so no frame runs before
     * levelTable, the score tables, sounds and texts exist.
     */
    public GameCanvas(main app)
    {
        midlet = app;
        // initGraphics frees every sprite slot and claims slots 0 and 1 for the fade and logo
        // sprites. loadSaveGame may then overwrite levelIndex, lives, score, ammo and the sound
        // settings from the record store.
        initGraphics();
        loadSaveGame();
        
        // Rows 0 to 4 use sheet 2 in world 1, and rows 5 to 8 use sheet 1 in world 2; row 9 stays
        // {0, 0}. levelIndex 9 serves as the finished marker, and state 804 resets it to 0 before
        // a row is read.
        levelTable = new int[10][2];

        levelTable[0][0] = 201;	
        levelTable[0][1] = 1;      
        levelTable[1][0] = 202;  
        levelTable[1][1] = 1;     
        levelTable[2][0] = 203;	
        levelTable[2][1] = 1;      
        levelTable[3][0] = 204;   
        levelTable[3][1] = 1;      
        levelTable[4][0] = 205;   
        levelTable[4][1] = 1;      
        levelTable[5][0] = 106;   
        levelTable[5][1] = 2;      
        levelTable[6][0] = 107;  
        levelTable[6][1] = 2;      
        levelTable[7][0] = 108;   
        levelTable[7][1] = 2;      
        levelTable[8][0] = 109;   
        levelTable[8][1] = 2;      
        
        highScoreNames = new String[6];
        highScores = new int[6];
        
        nameChars = new char[7];
        
        // Needs highScoreNames and highScores allocated above.
        loadScores();
            
        sounds = new Sound[6];
        try
        {
            // Each tune is hex text turned into bytes by decodeHex and passed to the Nokia Sound
            // constructor with type 1, the tone format; an exception stops the block and leaves
            // this and the later entries null. Index 0 plays on the title and after a cleared
            // level, 1 at game over, 2 for pickups and lighter hits, 3 when a life is lost, and 5
            // for explosions, door openings and a leaping enemy.
            sounds[0] = new Sound(decodeHex("024a3a4004012b1e82b13314918a0bc4dc524e283314918958a0da12562662a23149789b8a89c52662a2312b149b4156918976918996918956918926a0d45251a83514966a0d45249a83514936a0dc5255a83714936a0dc5245a837138d3114926a0c45251a83113883114928a0c4524a283114928a0cc524e283314938a0cc524e283514948a0d45252283514948a0cc524e283314938a0cc524e282cd3514926918a0c34e45251a4e2450a2285914000"),1);
            sounds[1] = new Sound(decodeHex("024a3a400400891a55a5a25da61062255a46259a52249a839134d3112cd2914956968976984188956918a0b34d45249a462830d3914946938956968976984188956918966948926a0e44d34c44b34a44b34d45249a462830d3914946938914184288a000"),1);
            sounds[2] = new Sound(decodeHex("024a3a4004000b2082d449388000"),1);
            sounds[3] = new Sound(decodeHex("024a3a4004002932a22c49861c61741b61661a615619618614613617616612620e1000"),1);
            sounds[4] = new Sound(decodeHex("024a3a40040027128354498a28ad12628a2b4314593a1aa18a15a1ca15a000"),1);
            sounds[5] = new Sound(decodeHex("024a3a400400152056882d4493a1ca16a288d000"),1);
        }
        catch (Exception ex){}
        
        // Allocated before loadTexts fills it; a short file leaves the trailing entries null.
        texts = new String[92];
        loadTexts();
        // The task is scheduled with no delay and a fixed period of framePeriod ms on the Timer's
        // own thread.
        timer = new Timer();
        timer.schedule(new GameTimerTask(this, midlet), 0, framePeriod);
    }

    protected void keyPressed(int keyCode)
    {
        // getGameAction gives the Canvas actions used below (UP, LEFT, RIGHT, DOWN, FIRE).
        // lastKeyCode keeps the raw code for keys with no action: -6 and -7 are the FullCanvas
        // soft keys and KEY_STAR is the star key.
        gameAction = this.getGameAction(keyCode);
        lastKeyCode = keyCode;
    }

    /**
     * Clears both inputs on any release, even if another key is still down, so a held key stops
     * acting as soon as a second key is released.
     */
    protected void keyReleased(int keyCode)
    {
        gameAction = 0;
        lastKeyCode = 0;
    }

    /**
     * Advances one frame of the screen that state selects, then forces a synchronous paint. Most
     * branches run per-frame logic and set state and paintState together to switch screens. State
     * 20 is gameplay, 800 to 804 are menus and name entry, 70 to 72 the fade and title setup, 300
     * the intro, and 11 to 14 level start, death and end screens. Several branches only wait for
     * transitionProgress, which paint advances, to reach 68 before they swap content under the
     * closed bars.
     */
    public void tick()
    {
        frameStartTime = System.currentTimeMillis();
        switch (state)
        {
            // Splash start: sets the fade colour near white and loads the splash picture, which
            // paint draws straight to the display while paintState is 1.
            case 0:
                frameDelay = 50;
                state = 1;
                paintState = 1;
                fadeR = 250;
                fadeG = 250;
                fadeB = 250;
                try
                {
                    images[1] = Image.createImage("/mig.png");
                }
                catch (Exception ex) {}
                break;
                    
            // Keeps the splash for the 50 ticks set in state 0, then drops the image and starts
            // the fade to black.
            case 1:
                if (frameDelay > 0)
                    frameDelay--;
                else
                {
                    state = 70;
                    paintState = 71;
                    images[1] = null;
                    System.gc();
                }
                break;
                    
            // Title screen. Soft key -6 starts play: with a save it opens the continue menu,
            // otherwise a new game closes the bars and goes to state 300 for the intro.
            case 10:
                if (lastKeyCode == -6)
                {
                    deactivateSprite(logoSprite);
                    images[0] = null;
                    System.gc();

                    // The new-game branch below sets levelIndex, lives, ammo and score itself,
                    // because loadSaveGame may have loaded other values in the constructor.
                    if (hasSavedGame == 1)
                    {
                        deactivateSprite(logoSprite);
                        paintState = 804;
                        state = 804;
                        lastKeyCode = 0;
                        gameAction = 0;
                        menuIndex = 1;
                    }
                    else
                    {                        
                        transitionMode = 1;
                        transitionProgress = 0;
                        state = 300;
                        paintState = 300;
                        levelIndex = 0;
                        lives = 3;
                        ammo = 3;
                        score = 0;
                    }
                }
                                          
                // Soft key -7 opens the options menu with pauseFlag at 0, so its back item returns
                // here.
                if (lastKeyCode == -7)
                {
                    state = 800;
                    paintState = 800;
                    deactivateSprite(logoSprite);
                }
                
                // The logo enters at y -60 (set in state 72) and slides down 2 px per tick,
                // stopping at y 20 after 40 ticks.
                if (getSpriteY(logoSprite) < 20)
                    setSpritePosition(logoSprite, getSpriteX(logoSprite), getSpriteY(logoSprite) + 2);
                // Pans the title level and copies the scroll buffer to the screen; this forms the
                // whole title background.
                updateCamera();
                break;
                                              
            // Level start: waits until the bars are fully closed, then frees title and intro
            // images, clears per-level state, loads the level and opens the bars.
            case 11:
                if (transitionProgress == 68)
                {
                    deactivateSprite(logoSprite);
                    images[0] = null;
                    images[28] = null;
                    images[29] = null;
                    images[30] = null;
                    images[31] = null;
            
                    System.gc();
                    resetLevelState();
                    transitionMode = 2;
                    // A negative messageTimer makes paint show the level-number banner while it
                    // counts up to 0, here for 40 frames.
                    messageTimer = -40;
                    state = 20;
                    paintState = 20;
                    startLevel(levelIndex);
                    // startLevel ends with a scrollCamera call that only recomputes the buffer
                    // origin, so the whole 9 x 9 buffer is drawn here.
                    redrawScrollBuffer(0);
                }
                break;

            // Reached from gameplay once the death bars have closed. With lives left the player
            // respawns at the saved point; otherwise the game-over screen is prepared.
            case 12:
                // Progress steps by 4 from 0, so 64 is one step short of closed; it is treated as
                // closed here.
                if (transitionProgress == 64)
                    transitionProgress = 68;

                // Respawn at the saved position while lives are left
                if (transitionProgress == 68 && lives > 0)
                {
                    // The saved values were taken at the last landing away from a hazard or at the
                    // enemy contact that caused the hit.
                    playerWorldX = savedPlayerX;
                    playerWorldY = savedPlayerY;
                    cameraX = savedCameraX;
                    cameraY = savedCameraY;
                    // With amount 0 the move does nothing, but scrollCamera still derives
                    // scrollTileX/Y and the pixel offsets from the restored camera.
                    scrollCamera(4, 0);
                    redrawScrollBuffer(0);
                    // The rebuilt buffer is copied at once, so the frame under the opening bars
                    // already shows the respawn area.
                    screenGraphics.setClip(0, 0, 128, 128);
                    screenGraphics.drawImage(scrollBuffer, scrollPixelX, scrollPixelY, 20);
                    hitCooldown = 0;
                    deathTimer = 0;
                    transitionMode = 2;
                    state = 20;
                    paintState = 20;
                    break;
                }

                // No lives left: frees the level images and tile data before the game-over screen,
                // which does not use them.
                state = 13;
                paintState = 13;
                resetLevelState();
                images[20] = null;
                images[21] = null;
                images[23] = null;
                images[24] = null;
                images[25] = null;
                images[26] = null;
                images[27] = null;
                images[28] = null;
                tileImage = null;
                tileGraphics = null;
                tileCodes = null;
                backgroundImage = null;
                System.gc();

                if (musicEnabled == "YES")
                    playSound(1);

                transitionMode = 2;
                // Order matters: saveGame stores the current values, then saveCheckpoint
                // overwrites record 1 with lives forced to 3. A later continue therefore resumes
                // this level with three lives and the score reached.
                saveGame();
                saveCheckpoint();
                hasSavedGame = 1;
                break;
                    
            // Game-over screen. Any key goes to name entry if score beats the sixth high score;
            // otherwise it goes back to title setup with the bars marked closed, so state 72 opens
            // them.
            case 13:
                 if (lastKeyCode != 0)
                 {
                     lastKeyCode = 0;
                     gameAction = 0;
            
                     if (highScores[5] < score)
                     {
                         state = 803;
                         paintState = 803;
                     }
                     else
                     {
                       paintState = 0;
                       state = 72;
                       transitionProgress = 68;
                     }
                 }
                break;      
            
            // Shown after the last level; any key leads to the game-over screen, which uses
            // levelIndex 9 to pick its heading.
            case 14:
                if(lastKeyCode != 0)
                {
                    state = 13;
                    paintState = 13;
                    lastKeyCode = 0;
                    gameAction = 0;
                }
                 break;
            
            // Gameplay tick. Nothing moves while paused or while a text panel is up; paint
            // dismisses panels when FIRE is pressed.
            case 20:
                if (pauseFlag == 0 && overlayType == 0)
                {
            
                    // After startExplosion sets the timer to 5, the explosion sprite shows images
                    // 4, 5, 4, 3 on the following ticks and is hidden at 0.
                    if (explosionTimer > 0)
                    {
                        explosionTimer--;
            
                        if (explosionTimer == 5)
                            setSpriteImage(explosionSprite, 3);
            
                        if(explosionTimer ==4)
                            setSpriteImage(explosionSprite,4);
            
                        if (explosionTimer == 3)
                        {
                            setSpriteImage(explosionSprite, 5);
            
                            if(grabState==3)
                                grabState=0;
            
                            if (explosionKind == 1)
                            {
                                // Kind 1: the released item starts 20 px above the explosion
                                // and rises at 4 px per tick, its position kept in thousandths.
                                itemFlying = 1;
                                itemVelocity = -4000;
                                itemPosition = (getSpriteY(explosionSprite) - 10) * 1000;
                                setSpritePosition(itemSprite, getSpriteX(explosionSprite) - 5, (itemPosition / 1000) - 10);
                                activateSprite(itemSprite);
                            }
                        }
            
                        if (explosionTimer == 2)
                            setSpriteImage(explosionSprite,4);
            
                        if(explosionTimer ==1)
                            setSpriteImage(explosionSprite ,3);
                        
                    }
                    else
                        deactivateSprite(explosionSprite);
            
                    // While invulnerable, the player and arm sprites are switched on and off
                    // each tick so they flicker.
                    if (invulnerableTimer > 0 && deathTimer == 0)
                    {
                        invulnerableTimer--;
                
                        if (getSpriteState(playerSprite) == 0)
                        {
                            activateSprite(playerSprite);
                
                            if(grabState==1)
                                activateSprite(armSprite);
                        }
                        else
                        {
                            deactivateSprite(playerSprite);
                            deactivateSprite(armSprite);
                        }
                    }
            
                    // Death sequence, running 50 ticks from hurtPlayer. The player shows image 6
                    // and turns a quarter every third tick, while the upward bounce set by
                    // hurtPlayer plays out through updateJump.
                    if (deathTimer > 1)
                    {
                        deathTimer--;
                        setSpriteImage(playerSprite, 6);
                        activateSprite(playerSprite);
                        
                        if (spinTick > 0)
                            spinTick--;
                        else
                        {
                            spinTick = 2;
                
                            if (spinFrame == 3)
                                spinFrame = 0;
                            else
                                spinFrame++;
                        }
            
                        // 90 * spinFrame gives DirectGraphics rotations of 0, 90, 180 and 270
                        // degrees.
                        setSpriteFlags(playerSprite, 90 * spinFrame);
            
                        // Starts the closing bars at 10. deathTimer stops at 1, and the check
                        // below waits there until the bars reach 68.
                        if (deathTimer == 10)
                        {
                            transitionMode = 1;
                            transitionProgress = 0;
                        }
                    }
            
                    // Once the bars are fully closed, state 12 takes over with the spin rotation
                    // cleared; paintState stays 20.
                    if (transitionProgress == 68 && deathTimer == 1)
                    {
                        state = 12;
                        setSpriteFlags(playerSprite,0);
                    }
            
                    // Moves a released item before the pickup tests below, so it can be caught on
                    // the same tick.
                    updateItem();
            
                    // Foot probe: the cell 10 px below the player's y. A hazard costs a whole
                    // life, because hurtPlayer with ammo 1 takes the life-losing branch, unless the
                    // costume is on.
                    if (getTileCode(playerWorldX / 1000, (playerWorldY / 1000)+10) == tileHazard && deathTimer == 0 && costumeState == 0)
                    {
                        ammo = 1;
                        hurtPlayer();
                    }
            
                    // Code 123 breaks when landed on from above in the falling part of a jump: the
                    // cell underfoot is emptied and an explosion shown.
                    if (getTileCode(playerWorldX / 1000, (playerWorldY / 1000)+10) == 123 && deathTimer == 0 && jumpVelocity > 0 && jumping == 1)
                    {
                        // The code of the cell at the player's body height plus 23 names the cells
                        // to clear. Example: a body cell of 101 gives 124, and every cell with
                        // code 124, which getTileCode reports as tileWall, becomes empty code 80.
                        int replaceCode = getTileCode(playerWorldX / 1000, playerWorldY / 1000) + 23; 
                        setTile(playerWorldX / 1000, (playerWorldY / 1000)+10, (byte) 0, (byte) 80);
            
                        startExplosion(0, playerWorldX / 1000, (playerWorldY / 1000)+10);
                            
                        if (effectsEnabled == "YES")
                            playSound(5);
            
                        // The loop reads tileCodes directly rather than through getTileCode, so it
                        // matches the raw codes 124 to 126 that getTileCode maps to tileWall.
                        for (int row = 0; row < levelHeight; row++)
                        {
                            for (int col = 0; col < levelWidth; col++)
                            {
                                if (tileCodes[row * levelWidth + col] == replaceCode)
                                {
                                    tileCodes[row * levelWidth + col] = 80;
                                    tileGraphics[row * levelWidth + col] = 0;
                                }
                            }
                        }  
                        // Cleared cells can lie anywhere in view, so the whole buffer is rebuilt.
                        redrawScrollBuffer(0);
                    }
            
                    // Code 116 underfoot opens a text panel picked by the cell at body height:
                    // codes 101 to 106 give overlayType 11 to 16 (e.g. 103 gives 13), and any
                    // other code cancels the panel.
                    if (getTileCode(playerWorldX / 1000, (playerWorldY / 1000)+10) == 116 && deathTimer == 0)
                    {
                        overlayType = (getTileCode(playerWorldX / 1000, playerWorldY / 1000) - 100)+10;
            
                        if (overlayType >= 11 && overlayType <= 16)
                        {
                            setTile(playerWorldX / 1000, (playerWorldY / 1000)+10, (byte) 0, (byte) 80);
                            // Redraws the single buffer cell under the probe: column playerWorldX
                            // / 16000 - scrollTileX and row (playerWorldY + 10000) / 16000 -
                            // scrollTileY, each range one cell wide because the end is exclusive.
                            drawTileRange(((playerWorldX / 16000) - scrollTileX), ((playerWorldX / 16000) - scrollTileX) + 1, ((playerWorldY+10000) / 16000) - scrollTileY, (((playerWorldY+10000) / 16000) - scrollTileY) + 1);
                        }
                        else overlayType = 0;
                    }
            
                    // A coin is worth 75 points; the floating text starts 10 px left of and 15 px
                    // above the player's on-screen position.
                    if (getTileCode(playerWorldX / 1000, (playerWorldY / 1000)+10) == tileCoin && deathTimer == 0)
                    {
                        setTile(playerWorldX / 1000, (playerWorldY / 1000)+10, (byte) 0, (byte) 80);
                        score = score + 75;
                        scorePopupValue = 75;
                        scorePopupTimer = 50;
                        // Screen x is world x minus the buffer origin scrollTileX * 16; the popup
                        // keeps it in thousandths so it can move by fractions.
                        scorePopupX = (getSpriteX(playerSprite) - (scrollTileX * 16) - 10) * 1000;
                        scorePopupY = (getSpriteY(playerSprite) - (scrollTileY * 16) - 15) * 1000;
            
                        if (effectsEnabled == "YES")
                            playSound(2);
            
                        // Every tenth coin adds one ammo.
                        collectCounter++;
                        if (collectCounter == 10)
                        {
                            ammo++;
                            collectCounter = 0;
                        }
                            
                        drawTileRange(((playerWorldX / 16000) - scrollTileX), ((playerWorldX / 16000) - scrollTileX) + 1, ((playerWorldY+10000) / 16000) - scrollTileY, (((playerWorldY+10000) / 16000) - scrollTileY) + 1);
                    }
                    
                    // Marking a target with FIRE gives 50 points and turns the cell into picture 3
                    // with code 80, so it cannot be marked twice. The last target raises panel 4.
                    if (gameAction == FIRE && getTileCode(playerWorldX / 1000, (playerWorldY / 1000)+10) == 90)
                    {
                        score = score + 50;
                        scorePopupValue = 50;
                        scorePopupTimer = 50;
                        scorePopupX = (getSpriteX(playerSprite) - (scrollTileX * 16) - 10) * 1000;
                        scorePopupY = (getSpriteY(playerSprite) - (scrollTileY * 16) - 15) * 1000;
                        setTile(playerWorldX / 1000, (playerWorldY / 1000)+10, (byte) 3, (byte) 80);
                        targetsLeft--;
                        drawTileRange(((playerWorldX / 16000) - scrollTileX), ((playerWorldX / 16000) - scrollTileX) + 1, ((playerWorldY+10000) / 16000) - scrollTileY, (((playerWorldY+10000) / 16000) - scrollTileY) + 1);
                        if (effectsEnabled == "YES")
                            playSound(2);
            
                        if (targetsLeft == 0)
                            overlayType = 4;
            
                        targetPopupTimer = 20;
                    
                        // The press is consumed, so one FIRE marks one target and does not also
                        // throw a carried object later in this tick.
                        gameAction = 0;
                        lastKeyCode = 0;
                    }
            
                    // Both tests below read the same probe, so a 111 cell gives one ammo and 25
                    // points on the same tick.
                    int tileHere = getTileCode(playerWorldX / 1000, (playerWorldY / 1000)+10);
            
                    if (tileHere == 111 && deathTimer == 0)
                        ammo++;

                    // setTile clears the cell at once, so each pickup counts once.
                    if (tileHere == 91 || tileHere == 111)
                    {
                        if (effectsEnabled == "YES")
                            playSound(2);
                        setTile(playerWorldX / 1000, (playerWorldY / 1000)+10, (byte) 0, (byte) 80);
                        score = score + 25;
                        scorePopupValue = 25;
                        scorePopupTimer = 50;
                        scorePopupX = (getSpriteX(playerSprite) - (scrollTileX * 16) - 10) * 1000;
                        scorePopupY = (getSpriteY(playerSprite) - (scrollTileY * 16) - 15) * 1000;
                          
                        drawTileRange(((playerWorldX / 16000) - scrollTileX), ((playerWorldX / 16000) - scrollTileX) + 1, ((playerWorldY + 10000) / 16000) - scrollTileY, (((playerWorldY + 10000) / 16000) - scrollTileY) + 1);
                    }
            
                    if (deathTimer == 0)
                    {
                        // A step right needs the cell 10 px to the right at probe height to be
                        // passable (not tileWall, tileFloor or 112), and the player must be more
                        // than two cells from the level's right edge. The left check mirrors it
                        // with x > 32.
                        if (gameAction == RIGHT && getTileCode((playerWorldX / 1000) + 10, (playerWorldY / 1000) + 10) != tileWall && getTileCode((playerWorldX / 1000) + 10, (playerWorldY / 1000) + 10) != tileFloor && getTileCode((playerWorldX / 1000) + 10, (playerWorldY / 1000) + 10) != 112 && (playerWorldX / 1000) < (levelWidth * 16) - 32)
                            movePlayer(6);
                
                        if (gameAction == LEFT && getTileCode((playerWorldX / 1000) - 10, (playerWorldY / 1000) + 10) != tileWall && getTileCode((playerWorldX / 1000) - 10, (playerWorldY / 1000) + 10) != tileFloor && getTileCode((playerWorldX / 1000) - 10, (playerWorldY / 1000) + 10) != 112 && (playerWorldX / 1000) > 32)
                            movePlayer(4);
                        //jump
                        if (gameAction == UP && jumping == 1 && jumpCharge < 8000 && jumpHeld == 1)
                        {
                            jumpCharge = jumpCharge + 1000;
                            jumpVelocity = jumpCharge * -1;
                            jumpHeld = 1;
                        }
                
                        // Starting a jump needs UP with no jump in progress and jumpLatch clear;
                        // jumpLatch then blocks a retrigger until every key is released on the
                        // ground.
                        if (gameAction == UP && jumping != 1 && jumpLatch == 0 && costumeState != 2)
                        {
                            jumpLatch = 1;
                            jumpHeld = 1;
                            playerVelocityX = 0;
                            jumpCharge = 2000;
                            movePlayer(2);
                        }
                
                        // Throw the carried object
                        if(gameAction==FIRE && grabState==1)
                        {
                            grabState=2;
                            // Direction is frozen at the throw, so turning afterwards does not
                            // steer the object.
                            throwFallSpeed=500;
                            throwDirection=facing;
                            deactivateSprite(armSprite);
                        }
                
                        // Drop bomb
                        if(lastKeyCode==KEY_STAR&&bombCount >0&&platformSprite==-1)
                        {
                            // The bomb appears 20 px below the player's anchor and resets
                            // hitCount, which limits it to three kills in the floating-enemy code.
                            setSpritePosition(bombSprite,getSpriteX(playerSprite),getSpriteY(playerSprite)+20);
                            bombCount--;                
                            activateSprite(bombSprite);
                            hitCount=0;
                            bombPopupTimer = 20;
                            if(effectsEnabled=="YES")
                                playSound(2);
                        }
                    }
                    
                    if(grabState==2)
                    {
                        // throwFallSpeed is the thrown object's fall speed in thousandths, starting
                        // at 500 and growing by 400 per tick. On successive ticks it drops 0, 1,
                        // 1, 2, 2, 2, 3 px while moving 6 px sideways.
                        throwFallSpeed=throwFallSpeed+400;
                        // The collision probe looks 10 px ahead while the object moves 6 px per
                        // tick.
                        int stepX;
                        if(throwDirection==0)
                            stepX=10;
                        else
                            stepX=-10;
                   
                        // The object keeps flying while the probe cell is neither floor nor wall
                        // and the object stays inside the level; otherwise it bursts.
                        if (getTileCode(getSpriteX(grabbedSprite) + stepX, getSpriteY(grabbedSprite)) != tileFloor && getTileCode(getSpriteX(grabbedSprite) + stepX, getSpriteY(grabbedSprite)) != tileWall && getSpriteX(grabbedSprite) > 0 && getSpriteX(grabbedSprite) < levelWidth * 16 && getSpriteY(grabbedSprite) < levelHeight  * 16)
                        {
                            if(throwDirection==0)
                            {
                                setSpritePosition(grabbedSprite, getSpriteX(grabbedSprite)+6, getSpriteY(grabbedSprite)+(throwFallSpeed/1000));                        
                            }
                            if(throwDirection==1)
                            {
                                setSpritePosition(grabbedSprite, getSpriteX(grabbedSprite)-6, getSpriteY(grabbedSprite)+(throwFallSpeed/1000));                        
                            }                                        
                        }                                
                        else
                        {
                            if (effectsEnabled == "YES")
                                playSound(5);                                    
                            // grabState 3 waits for the explosion, whose third tick resets it to 0
                            // and launches the item.
                            grabState=3;
                            deactivateSprite(grabbedSprite);
                            startExplosion(1,getSpriteX(grabbedSprite)+8,getSpriteY(grabbedSprite)-15);
                            score=score+100;
                            scorePopupValue=100;       
                            scorePopupTimer = 50;
                            scorePopupX = (getSpriteX(grabbedSprite) - (scrollTileX * 16) - 15) * 1000;
                            scorePopupY = (getSpriteY(grabbedSprite) - (scrollTileY * 16) - 15) * 1000;
                            // The object's param1 (the tile code above its spawn minus 101) picks
                            // the item released: 0 image 13, 1 image 17, 2 image 18, 3 image 19,
                            // which collectItem turns into key, ammo, costume or bomb. Kind 1 of
                            // startExplosion releases it as the rising item on the second
                            // tick.
                            if(sprites[grabbedSprite][8]==0)
                                setSpriteImage(itemSprite,13);
                            if(sprites[grabbedSprite][8]==1)
                                setSpriteImage(itemSprite,17);
                            if(sprites[grabbedSprite][8]==2)
                                setSpriteImage(itemSprite,18);
                            if(sprites[grabbedSprite][8]==3)
                                setSpriteImage(itemSprite,19);            
                        }
                    }                        
                    
                    // Catching needs the item's box, shrunk by 10 px on every side, to lie
                    // inside the player's box.
                    if (overlapsSprite(itemSprite, playerSprite, 10, 10) == 1)
                    {
                        deactivateSprite(itemSprite);
                        score = score + 50;
                        scorePopupValue = 50;
                        scorePopupTimer = 50;
                        scorePopupX = (getSpriteX(itemSprite) - (scrollTileX * 16) - 10) * 1000;
                        scorePopupY = (getSpriteY(itemSprite) - (scrollTileY * 16) - 15) * 1000;
            
                        if (effectsEnabled == "YES")
                            playSound(2);
                        collectItem();
                    }
            
                    // updateJump runs first, so a landing clears jumping before updateFall decides
                    // whether the player falls this tick.
                    updateJump();
                    updateFall();
        
                    // Idle means no key held and no jump or fall; the player shows the standing
                    // image 8 and can jump again.
                    if (gameAction == 0 && lastKeyCode == 0 && jumping == 0 && falling == 0 && deathTimer == 0)
                    {
                        jumpLatch = 0;
                        resetFlag = 0;
                        lastMove = 0;
                        setSpriteImage(playerSprite, 8);
                
                        // idleTimer counts 5 down to 0 and then clears the speed. Leftover speed
                        // therefore survives five idle ticks, and a quick re-press resumes with
                        // it.
                        if (idleTimer > 0)
                            idleTimer--;
                        else
                        {
                            idleTimer = 5;
                            playerVelocityX = 0;
                        }
                
                        if (facing == 6)
                            setSpriteFlags(playerSprite, 0);
                        if (facing == 4)
                            setSpriteFlags(playerSprite, 8192);
                    }
            
                    // Releasing every key while airborne stops jump charging for the rest of this
                    // jump.
                    if (gameAction == 0 && lastKeyCode == 0 && jumping == 1)
                        jumpHeld = 0;
                    
                    // The sprite follows the world position each tick; columns [2] and [3] hold
                    // whole pixels.
                    setSpritePosition(playerSprite, ((playerWorldX / 1000) + playerOffsetX), playerWorldY / 1000);                    

                    if (invulnerableTimer == 0)
                        activateSprite(playerSprite);
                    
                    // The costume sprite follows the player with per-image offsets. With more than
                    // 100 ticks left it shows steadily, from 99 down to 1 it blinks each tick, and
                    // then costumeState returns to 0.
                    if (costumeState > 0)
                    {
                        // Copies the player's flip so the costume faces the same way; offsetX
                        // shifts it 2 px when flipped.
                        setSpriteFlags(costumeSprite, getSpriteFlags(playerSprite));
                        int offsetX = 0;
                
                        if (costumeState == 1)
                        {
                            if (getSpriteFlags(playerSprite) != 0)
                                offsetX = 2;
                
                            setSpriteImage(costumeSprite, 18);
                
                            if (getSpriteImage(playerSprite) == 6)
                                setSpritePosition(costumeSprite, getSpriteX(playerSprite) - 12 + 3 - offsetX, getSpriteY(playerSprite) - 4);
                
                            if (getSpriteImage(playerSprite) == 7)
                                setSpritePosition(costumeSprite, getSpriteX(playerSprite) - 12 + 4 - offsetX, getSpriteY(playerSprite) - 5);
                
                            if (getSpriteImage(playerSprite) == 8)
                                setSpritePosition(costumeSprite, getSpriteX(playerSprite) - 12 + 3 - offsetX, getSpriteY(playerSprite) - 3);
                
                            // costumeTimer starts at 1000 in collectItem.
                            if (costumeTimer > 100)
                            {
                                costumeTimer--;
                                activateSprite(costumeSprite);
                            }
                            else
                            {
                                costumeTimer--;
            
                                if (costumeTimer > 0 && costumeTimer < 100)
                                {
                                    if (getSpriteState(costumeSprite) == 0)
                                        activateSprite(costumeSprite);
                                    else
                                        deactivateSprite(costumeSprite);
                                }
                                else
                                    costumeState = 0;
                            }
                        }
                    }
            
                    // While carrying, the arm and the carried object follow the player every
                    // tick. They sit 1 px higher on images 7 and 8, with offsets that depend on
                    // facing.
                    if (grabState == 1)
                    {
                        int yOffset;
                                            
                        if (getSpriteImage(playerSprite) == 7 || getSpriteImage(playerSprite) == 8)
                            yOffset = 1;
                        else
                            yOffset = 0;
                        
                        if (facing == 0)
                        {
                            setSpritePosition(armSprite, (playerWorldX / 1000) - 4, ((playerWorldY / 1000) - yOffset) + 1);
                            setSpritePosition(grabbedSprite, (playerWorldX / 1000) - 10, ((playerWorldY / 1000) + 4) - yOffset);
                        }
                        else
                        {
                            setSpritePosition(armSprite, (playerWorldX / 1000) + 4, ((playerWorldY / 1000) - yOffset) + 1);
                            setSpritePosition(grabbedSprite, (playerWorldX / 1000) - 8, ((playerWorldY / 1000) + 4) - yOffset);
                        }
                        activateSprite(armSprite);
                        activateSprite(grabbedSprite);
                    }  
                    
                    // The level background is copied into screenImage here; paint draws the
                    // sprites over it afterwards.
                    screenGraphics.setClip(0, 0, 128, 128);
                    screenGraphics.drawImage(scrollBuffer, scrollPixelX, scrollPixelY, 20);
                                
                    // Enemy, door and platform logic runs after the player has moved, so contact
                    // tests use this tick's position.
                    updateSprites();
                }
                break;
                    
            // Fade to black: steps of 25 from 250 reach 0 in 10 ticks.
            case 70:
                if (fadeR > 0)
                {
                    fadeR = fadeR - 25;
                    fadeG = fadeG - 25;
                    fadeB = fadeB - 25;
                    screenGraphics.setColor(fadeR, fadeG, fadeB);
                    screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                }
                else
                {
                    state = 71;
                    paintState = 71;
                    // The fade sprite uses screen coordinates (mode 1) and sits over the 85 x 16
                    // area that state 71 fills.
                    setSpritePosition(fadeSprite, 21, 56);
                    activateSprite(fadeSprite);
                }
                break;
                    
            // Brightens the area behind the fade sprite in steps of 25 back to 250, then releases
            // the image and goes to title setup.
            case 71:
                if (fadeR < 250)
                {
                    fadeR = fadeR + 25;
                    fadeG = fadeG + 25;
                    fadeB = fadeB + 25;
                    screenGraphics.setColor(fadeR, fadeG, fadeB);
                    screenGraphics.fillRect(21, 56, 85, 16);
                    frameDelay = 30;
                }
                else
                {
                    deactivateSprite(fadeSprite);
                    images[0] = null;
                    System.gc();
                    state = 72;
                    paintState = 0;
                }
                break;
                    
                    
            // Title setup, reached at start-up, after game over and after name entry. It loads a
            // fixed sheet, map and background for the panning backdrop and reloads the logo that
            // earlier screens freed.
            case 72:
                deactivateSprite(logoSprite);
                images[0] = null;
                System.gc();
                resetLevelState();
                // Sheet 2 with level 4 is the backdrop; resetLevelState set currentLevelId to -1,
                // so the next startLevel reloads its own data.
                loadTileImage("icons2.png");
                loadLevelData("level4.NOK");
                loadBackground(1);
                redrawScrollBuffer(0);
                
                try
                {
                    images[0] = Image.createImage("/logo.png");
                }
                catch (Exception ex) {}
                    
                state = 10;
                paintState = 10;
                // After game over or name entry the bars arrive closed (68), so they are opened.
                transitionMode = 2;
                // The logo starts above the screen; state 10 slides it down to y 20.
                setSpritePosition(logoSprite, 5,-60);
                activateSprite(logoSprite);
                frameDelay = 10;
                // paint counts introTimer down from 200; see paint state 10 for the cycle.
                introTimer = 200;
                
                if (musicEnabled == "YES")
                    playSound(0);
                break;
                    
            // Intro start: once the bars are closed, it loads the four intro pictures and opens
            // the bars on paint state 301, which pages through the story.
            case 300:
                if (transitionProgress == 68)
                {
                    state = 301;
                    paintState = 301;
                    images[0] = null;
                    images[28] = null;
                    images[29] = null;
                    images[30] = null;		
                    images[31] = null;
                    System.gc();

                    try
                    {
                        images[28] = Image.createImage("/bett.png");
                        images[29] = Image.createImage("/sleep.png");
                        images[30] = Image.createImage("/zzz.png");	
                        images[31] = Image.createImage("/sandy.png");               
                    }
                    catch (Exception ex) {}                    

                    introPage = 0;
                    bobOffset = 0;
                    transitionMode = 2;
                }
                break;    
                    
            // Options menu, reached from the title (pauseFlag 0) and as the pause screen
            // (pauseFlag 1); UP and DOWN wrap between items 1 and 5.
            case 800:
                if (gameAction == DOWN)
                {  
                    if (menuIndex == 5)
                        menuIndex = 1;
                    else               
                        menuIndex++;
                    gameAction = 0;
                }
                
                if (gameAction == UP)
                {   
                    if (menuIndex == 1)
                        menuIndex = 5;
                    else 
                        menuIndex--;
                    gameAction = 0;
                }

                // Soft key -6 or FIRE applies the highlighted item: 1 toggles effects, 2 toggles
                // music, 3 opens help, 4 saves and quits, 5 goes back.
                if (lastKeyCode == -6 || gameAction == FIRE)
                { 
                    if (menuIndex == 1)
                    {       
                        if (effectsEnabled == "YES")
                            effectsEnabled = "NO";
                        else
                            effectsEnabled = "YES";
                    }
                
                    if (menuIndex == 2)
                    {
                        if (musicEnabled == "YES")
                        {
                            musicEnabled = "NO";
                            // Stopping tune 0 ends the title music at once.
                            sounds[0].stop();
                        }
                        else
                        {
                            musicEnabled = "YES";
                            playSound(0);
                        }
                    }
                    
                    if (menuIndex == 3)
                    {
                        paintState = 802;
                        state = 801;
                    }
                    
                    if (menuIndex == 4)
                    {
                        // Saves progress before state 900 calls midlet.quit on the next tick.
                        saveGame();
                        paintState = 0;
                        state = 900;
                    }
                    
                    if (menuIndex == 5)
                    {
                        if (pauseFlag == 1)
                        {
                            state = 20;
                            paintState = 20;
                            pauseFlag = 0;
                        }
                        else
                        {
                            // Reactivates the logo if the title cycle is inside the window where
                            // paint shows it (see paint state 10).
                            if (introTimer > 100 && introTimer < 290)
                                activateSprite(logoSprite);
                            paintState = 10;
                            state = 10;
                            lastKeyCode = 0;
                            gameAction = 0;
                        }
                    }

                    gameAction = 0;
                    lastKeyCode = 0;
                }
                updateCamera();
                break;
                    
            // Help page, drawn by paint state 802; any key returns to the options menu.
            case 801:
                if (lastKeyCode != 0)
                {
                    paintState = 800;
                    state = 800;
                    gameAction = 0;
                    lastKeyCode = 0;
                }
                updateCamera();
                break;
                    
            // Name entry. nameChars is rebuilt from playerName each tick and written back at the
            // end, so playerName holds the edited name between ticks.
            case 803:
                nameChars[0] = playerName.charAt(0);
                nameChars[1] = playerName.charAt(1);
                nameChars[2] = playerName.charAt(2);
                nameChars[3] = playerName.charAt(3);
                nameChars[4] = playerName.charAt(4);
                nameChars[5] = playerName.charAt(5);
                nameChars[6] = playerName.charAt(6);
                // Letters cycle through 0-9 then A-Z. DOWN on '9' (57) jumps to 64 and increments
                // to 'A' (65), and DOWN on 'Z' (90) wraps to '0' (48). UP mirrors this: 'A'
                // becomes 58 and then '9', and '0' wraps to 'Z'. A dot from loadScores (46) goes
                // down to '/' and up to 'Z'.
                int letter = nameChars[nameCursor];
            
                if (gameAction == LEFT && nameCursor != 0)
                    nameCursor--;
            
                if (gameAction == RIGHT && nameCursor != 6)
                    nameCursor++;
            
                if (gameAction == DOWN)
                {
                    if (letter == 57)
                        letter = 64;
                    if (letter < 90)
                        letter++;
                    else
                        letter = 48;
                    nameChars[nameCursor] = (char) letter;
                }
            
                if (gameAction == UP)
                {
                    if (letter == 65)
                        letter = 58;
                    if (letter > 48)
                        letter--;
                    else
                        letter = 90;
                    nameChars[nameCursor] = (char) letter;
                }
                // Each press steps once: the action stays set until the key is released.
                gameAction = 0;
            
                // Soft key -6 confirms. saveScores inserts score under playerName and rewrites the
                // store, readScores reloads the table, and state 72 rebuilds the title with the
                // bars marked closed.
                if (lastKeyCode == -6)
                {
                    saveScores();
                    scoresDirty = 0;
                    readScores();
                    paintState = 0;
                    state = 72;
                    transitionProgress = 68;
                    lastKeyCode = 0;
                    gameAction = 0;
                    fadeR = 255;
                }
            
                playerName = "" + nameChars[0] + nameChars[1] + nameChars[2] + nameChars[3] + nameChars[4] + nameChars[5] + nameChars[6];
                break;
                    
            // Continue menu, shown when a save exists. frameDelay adds 3 ticks between steps
            // because the action stays set while the key is held.
            case 804:
                if (frameDelay > 0)
                    frameDelay--;
                else
                {
                    if (gameAction == DOWN)
                    {      
                        frameDelay = 3;
                        if (menuIndex == 2)
                            menuIndex = 1;
                        else               
                            menuIndex++;
                    }

                    if (gameAction == UP)
                    {   
                        frameDelay = 3;
                        if (menuIndex == 1)
                            menuIndex = 2;
                        else 
                            menuIndex--;
                    }

                    // Item 1 starts a new game through the intro. Item 2 continues from the saved
                    // levelIndex straight into level start (state 11); a saved levelIndex of 9,
                    // the finished marker, restarts from level 0 with 3 lives and score 0.
                    if (lastKeyCode == -6 || gameAction == FIRE)
                    { 
                        if (menuIndex == 1)
                        {
                            levelIndex = 0;
                            lives = 3;
                            score = 0;
                            ammo = 3;
                            transitionMode = 1;
                            transitionProgress = 0;
                            state = 300;
                            paintState = 300;
                        }

                        if (menuIndex == 2)
                        {
                            System.out.println("optioncur 2 level="+levelIndex);
                            System.out.println("lives="+lives);
                            System.out.println("score="+score);
                            if (levelIndex == 9)
                            {
                                levelIndex = 0;
                                lives = 3;
                                score = 0;
                            }
                            transitionMode = 1;
                            transitionProgress = 0;
                            state = 11;
                        }
                        gameAction = 0;
                        lastKeyCode = 0;                    
                    }
         
                }
                updateCamera();
                break;
                

            // Quit; saveGame already ran in the options menu.
            case 900:
                midlet.quit();
                break;
        }
        // serviceRepaints waits for the pending paint to finish, so paint sees the state this tick
        // produced before tick returns to the timer.
        repaint();
        serviceRepaints();
    }


    /**
     * Completes the frame in screenImage and shows it. Sprites are drawn first through
     * screenDirect, then the text for paintState, then the transition bars and the level-complete
     * sequence; only after that is screenImage copied to the display through the graphics
     * argument. paint also advances timers and can switch state (level complete, pause, intro
     * pages); with serviceRepaints in tick, these steps happen once per tick.
     */
    public void paint(Graphics graphics)
    {
        drawSprites(screenDirect); 

        // blinkState toggles on every fourth paint.
        if (blinkCounter > 0)
            blinkCounter--;
        else
        {
            blinkCounter = 3;
            if (blinkState == 0)
                blinkState = 1;
            else
                blinkState = 0;
        }
            
        switch (paintState)
        {    
            case 10:
                drawBitmapText(screenGraphics, "c STUDIO", screenWidth / 2, 100, 3);
                
                if (frameDelay > 5)
                {
                    frameDelay--;
                    drawOutlinedText(screenGraphics, texts[0].substring(1, 3), 3, 115, 16777215, 20);
                }
                else if (frameDelay > 0)
                    frameDelay--;
                else
                    frameDelay = 10;
                    
                drawOutlinedText(screenGraphics, texts[1], 102, 115, 16777215, 20);

                // introTimer runs from 200 down to 100 with the logo, then 99 down to 1 shows the
                // high-score table (only while the bars are open), then restarts at 300. Below,
                // the logo shows from 289 down to 110 and is hidden under 110.
                if (introTimer > 0 && introTimer < 100 && transitionProgress == 0)
                {
                    introTimer--;
                    drawOutlinedText(screenGraphics, texts[2], screenWidth / 2, 10, 16777215, 17);

                    for (int idx = 0; idx < 6; idx++)
                    {
                        drawBitmapText(screenGraphics, " " + (idx + 1) + " " + highScoreNames[idx], 0, 30 + (idx * 10), 0);
                        drawBitmapText(screenGraphics, "" + highScores[idx], 115, 30 + (idx * 10), 1);

                        // Reaching 0 inside the table branch restarts the cycle at 300; the check
                        // sits in the loop but fires on the pass after the timer hits 0.
                        if (introTimer == 0)
                            introTimer = 300;
                    }
                }
                else
                    introTimer--;

                if (introTimer < 110)
                    deactivateSprite(logoSprite);
                else
                    if (introTimer < 290)
                        activateSprite(logoSprite);
                break;

            // Game-over screen: heading texts[4] when the last level was finished (levelIndex 9)
            // and texts[3] otherwise, the score only when it is above 0, and texts[6] when the
            // score earns a table place.
            case 13:
                screenGraphics.setColor(9113176);
                screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                
                if (levelIndex != 9)
                    drawOutlinedText(screenGraphics, texts[3], screenWidth / 2, 35, 16777215, 17);
                else
                    drawOutlinedText(screenGraphics, texts[4], screenWidth / 2, 35, 16777215, 17);
                
                if (score > 0)
                {
                    drawOutlinedText(screenGraphics, texts[5], screenWidth / 2, 50, 16777215, 17);
                    drawBitmapText(screenGraphics, "" + score, 64, 70, 3);
                }
                
                if(highScores[5] < score)
                    drawOutlinedText(screenGraphics, texts[6], screenWidth / 2, 80, 16777215, 17);
                
                drawOutlinedText(screenGraphics, texts[7], screenWidth / 2, 100, 16777215, 17);
                break;      

            // Final screen after the last level, drawn as a bordered panel.
            case 14:
                screenGraphics.setColor(9113176);
                screenGraphics.fillRoundRect(2, 2, screenWidth - 4, screenHeight - 4, 10, 10);
                screenGraphics.setColor(12729739);
                screenGraphics.drawRoundRect(2, 2, screenWidth - 4, screenHeight - 4, 10, 10);
                drawOutlinedText(screenGraphics, texts[32], screenWidth / 2, 5, 16777215, 17);
                drawOutlinedText(screenGraphics, texts[33], screenWidth / 2, 18, 16777215, 17);
                drawOutlinedText(screenGraphics, texts[34], screenWidth / 2, 36, 16777215, 17);
                drawOutlinedText(screenGraphics, texts[35], screenWidth / 2, 54, 16777215, 17);
                drawOutlinedText(screenGraphics, texts[36], screenWidth / 2, 100, 16777215, 17);
                break;
                
            // Gameplay HUD and messages, drawn over the sprites.
            case 20:
                if (pauseFlag == 0)
                {
                    // The exit is code 120 in the cell 10 px right of the player at probe height.
                    // While targets remain it shows a reminder; otherwise it starts the
                    // level-complete sequence, and messageTimer 0 guards against a restart.
                    if (getTileCode((playerWorldX / 1000) + 10,(playerWorldY / 1000) + 10) == 120 && deathTimer == 0 && messageTimer == 0)
                    {
                        if (targetsLeft != 0)
                        {
                            drawOutlinedText(screenGraphics, texts[37], screenWidth / 2, 55, 16777215, 17);
                            drawOutlinedText(screenGraphics, texts[38], screenWidth / 2, 70, 16777215, 17);
                        }
                        else
                        {
                            messageTimer = 90;
                            transitionProgress = 0;
                            transitionMode = 1;
                        }
                        
                    }

                    // A door tried without a key sets hintTimer to 20.
                    if (hintTimer > 0)
                    {
                        hintTimer--;
                        drawOutlinedText(screenGraphics, texts[39], screenWidth / 2, 70, 16777215, 17);
                    }

                    if (messageTimer < 0)
                    {
                        messageTimer++;
                        drawOutlinedText(screenGraphics, ""+texts[9].charAt(0)+" " + (levelIndex + 1) + " " + texts[9].charAt(4), screenWidth / 2, 66, 16777215, 17);
                    }
                    
                    // These popups last 20 frames and are set when a bomb is dropped and when a
                    // target is marked.
                    if (bombPopupTimer > 0)
                    {
                        drawOutlinedText(screenGraphics, texts[40], screenWidth / 2, 20, 16777215, 17);
                        bombPopupTimer--;
                    }
                    
                    if (targetPopupTimer > 0)
                    {
                        drawOutlinedText(screenGraphics, texts[41], screenWidth / 2, 20, 16777215, 17);
                        targetPopupTimer--;
                    }
                    // Shown while the star key is held with no bombs.
                    if (lastKeyCode == KEY_STAR && bombCount == 0)
                        drawOutlinedText(screenGraphics, texts[42], screenWidth / 2, 20, 16777215, 17);
                    
                    // Score is right-aligned with its last glyph at x 117, lives are left-aligned
                    // after the icon, and ammo is right-aligned at the bottom beside the
                    // images[17] icon made by createTileSprites.
                    drawBitmapText(screenGraphics, "" + score, 117, 3, 1);
                    screenGraphics.drawImage(images[12], 1, 2, 20);// lives icon
                    drawBitmapText(screenGraphics, "" + lives, 20, 3, 0);
                    screenGraphics.drawImage(images[17], screenWidth - 30, 112, 20);
                    drawBitmapText(screenGraphics, "" + ammo, 117, 117, 1);

                    // The popup rises 0.5 px per frame for up to 50 frames, 25 px in all.
                    if (scorePopupTimer > 0 && scorePopupValue > 0)
                    {
                        scorePopupTimer--;
                        scorePopupY = scorePopupY - 500;
                        drawBitmapText(screenGraphics, "" + scorePopupValue, scorePopupX / 1000, scorePopupY / 1000, 0);
                    }

                    // Text panels cover the view, and the hint cases set their shown flag so
                    // collectItem raises each one once per level. FIRE dismisses the panel, which
                    // lets tick resume.
                    if (overlayType > 0)
                    {
                        screenGraphics.setColor(9113176);
                        screenGraphics.fillRoundRect(2, 2, screenWidth - 4, screenHeight - 4, 10, 10);
                        screenGraphics.setColor(12729739);
                        screenGraphics.drawRoundRect(2, 2, screenWidth - 4, screenHeight - 4, 10, 10);

                        switch (overlayType)
                        {
                            case 1:
                                drawOutlinedText(screenGraphics, texts[43], screenWidth / 2, 20, 16777215, 17);
                                drawOutlinedText(screenGraphics, texts[44], screenWidth / 2, 35, 16777215, 17);
                                drawOutlinedText(screenGraphics, texts[10], screenWidth / 2, 55, 16777215, 17);
                                hint1Shown = 1;
                                break;
                            case 2:
                                drawOutlinedText(screenGraphics, texts[45], screenWidth / 2, 20, 16777215, 17);
                                drawOutlinedText(screenGraphics, texts[46], screenWidth / 2, 35, 16777215, 17);
                                drawOutlinedText(screenGraphics, texts[10], screenWidth / 2, 55, 16777215, 17);
                                hint2Shown = 1;
                                break;
                            case 3:
                                drawOutlinedText(screenGraphics, texts[47], screenWidth / 2, 15, 16777215, 17);
                                drawOutlinedText(screenGraphics, texts[48], screenWidth / 2, 30, 16777215, 17);
                                drawOutlinedText(screenGraphics, texts[49], screenWidth / 2, 45, 16777215, 17);
                                drawOutlinedText(screenGraphics, texts[50], screenWidth / 2, 60, 16777215, 17);
                                drawOutlinedText(screenGraphics, texts[10], screenWidth / 2, 75, 16777215, 17);
                                hint3Shown = 1;
                                break;
                            case 4:
                                drawOutlinedText(screenGraphics, texts[51], screenWidth / 2, 15, 16777215, 17);
                                drawOutlinedText(screenGraphics, texts[52], screenWidth / 2, 30, 16777215, 17);
                                drawOutlinedText(screenGraphics, texts[53], screenWidth / 2, 45, 16777215, 17);
                                drawOutlinedText(screenGraphics, texts[10], screenWidth / 2, 60, 16777215, 17);
                                break;
                            case 11:
                                drawOutlinedText(screenGraphics, texts[54],  screenWidth / 2, 15, 16777215, 17);
                                drawOutlinedText(screenGraphics, texts[55], screenWidth / 2, 30, 16777215, 17);
                                drawOutlinedText(screenGraphics, texts[56], screenWidth / 2, 45, 16777215, 17);
                                drawOutlinedText(screenGraphics, texts[57], screenWidth / 2, 60, 16777215, 17);
                                drawOutlinedText(screenGraphics, texts[10], screenWidth / 2, 75, 16777215, 17);
                                break;
                            case 12:
                                drawOutlinedText(screenGraphics, texts[58], screenWidth / 2, 15, 16777215, 17);
                                drawOutlinedText(screenGraphics, texts[59], screenWidth / 2, 30, 16777215, 17);
                                drawOutlinedText(screenGraphics, texts[60], screenWidth / 2, 45, 16777215, 17);
                                drawOutlinedText(screenGraphics, texts[61], screenWidth / 2, 60, 16777215, 17);
                                drawOutlinedText(screenGraphics, texts[10], screenWidth / 2, 75, 16777215, 17);
                                break;
                            case 13:
                                drawOutlinedText(screenGraphics, texts[62], screenWidth / 2, 15, 16777215, 17);
                                drawOutlinedText(screenGraphics, texts[63], screenWidth / 2, 30, 16777215, 17);
                                drawOutlinedText(screenGraphics, texts[64], screenWidth / 2, 45, 16777215, 17);
                                drawOutlinedText(screenGraphics, texts[65], screenWidth / 2, 60, 16777215, 17);
                                drawOutlinedText(screenGraphics, texts[10], screenWidth / 2, 75, 16777215, 17);
                                break;
                            case 14:
                                drawOutlinedText(screenGraphics, texts[28], screenWidth / 2, 15, 16777215, 17);
                                drawOutlinedText(screenGraphics, texts[29], screenWidth / 2, 30, 16777215, 17);
                                drawOutlinedText(screenGraphics, texts[10], screenWidth / 2, 45, 16777215, 17);
                                break;
                            case 15:
                                drawOutlinedText(screenGraphics, texts[66], screenWidth / 2, 15, 16777215, 17);
                                drawOutlinedText(screenGraphics, texts[67], screenWidth / 2, 30, 16777215, 17);
                                drawOutlinedText(screenGraphics, texts[68], screenWidth / 2, 45, 16777215, 17);
                                drawOutlinedText(screenGraphics, texts[69], screenWidth / 2, 60, 16777215, 17);
                                drawOutlinedText(screenGraphics, texts[10], screenWidth / 2, 75, 16777215, 17);
                                break;
                        }

                        if (gameAction == FIRE && overlayType < 100)
                            overlayType = 0;
                    }
                }
                break;
                    
            // Intro pages on black; after each page turn, frameDelay keeps the screen blank for 10
            // frames.
            case 301:
                screenGraphics.setColor(0, 0, 0);
                screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                
                if (frameDelay > 0)
                    frameDelay--;
                else
                {
                    switch (introPage)
                    {
                        case 0:
                            screenGraphics.setColor(8257685);
                            screenGraphics.fillRoundRect(2, 2, screenWidth - 4, screenHeight - 40, 10, 10);
                            screenGraphics.setColor(13128925);
                            screenGraphics.drawRoundRect(2, 2, screenWidth - 4, screenHeight - 40, 10, 10);
                    
                            screenGraphics.drawImage(images[28], 5, 120, 36);
                            screenGraphics.drawImage(images[29], 10, 113, 36);
                            screenGraphics.drawImage(images[31], 120, 26, 40);
                    
                            // bobOffset grows by 500 per frame and wraps at 20000, so images[30]
                            // rises 20 px over 40 frames and then jumps back.
                            if (bobOffset < 20000)
                                bobOffset = bobOffset + 500;
                            else 
                                bobOffset = 0;
                    
                            screenGraphics.drawImage(images[30], 20, 105 - (bobOffset / 1000), 40);
                    
                            drawOutlinedText(screenGraphics, texts[70], screenWidth / 2, 15, 16777215, 17);
                            drawOutlinedText(screenGraphics, texts[71], screenWidth / 2, 30, 16777215, 17);
                            drawOutlinedText(screenGraphics, texts[72], screenWidth / 2, 45, 16777215, 17);
                            
                            if (lastKeyCode != 0)
                            {
                                introPage++;
                                frameDelay = 10;
                            }
                            break;
                    
                        case 1:
                            screenGraphics.setColor(2783087);
                            screenGraphics.fillRoundRect(2, 2, screenWidth - 4, screenHeight - 40, 10, 10);
                            screenGraphics.setColor(5685686);
                            screenGraphics.drawRoundRect(2, 2, screenWidth - 4, screenHeight - 40, 10, 10);
                    
                            screenGraphics.drawImage(images[28], 5, 120, 36);
                            screenGraphics.drawImage(images[8], 10, 113, 36);
                            screenGraphics.drawImage(images[31], 120, 26, 40);
                            drawOutlinedText(screenGraphics, texts[73], screenWidth / 2, 30, 16777215, 17);
                            drawOutlinedText(screenGraphics, texts[74], screenWidth / 2, 45, 16777215, 17);
                    
                            if (lastKeyCode != 0)
                            {
                                introPage++;
                                frameDelay = 10;
                            }
                            break;
                    
                        case 2:
                            screenGraphics.setColor(9113176);
                            screenGraphics.fillRoundRect(2, 2, screenWidth - 4, screenHeight - 40, 10, 10);
                            screenGraphics.setColor(12729739);
                            screenGraphics.drawRoundRect(2, 2, screenWidth - 4, screenHeight - 40, 10, 10);

                            screenGraphics.drawImage(images[28], 5, 120, 36);
                            screenGraphics.drawImage(images[7], 50, 100, 36);
                            screenGraphics.drawImage(images[31], 120, 26, 40);
                            drawOutlinedText(screenGraphics, texts[45], screenWidth / 2, 30, 16777215, 17);
                            drawOutlinedText(screenGraphics, texts[46], screenWidth / 2, 45, 16777215, 17);
                    
                            if (lastKeyCode != 0)
                            {
                                // The last page closes the bars and hands over to state 11, which
                                // starts the level at levelIndex.
                                state = 11;
                                paintState = 0;
                                transitionMode = 1;
                                transitionProgress = 0;
                            }
                            break;
                    }
                }
                // Clearing the key every frame means each press turns at most one page.
                lastKeyCode = 0;
                break;    
                    
            // Options menu: the highlight bar at 15 + menuIndex * 14 lines up with text rows 30,
            // 44, 58, 72 and 86. Item 5 reads texts[27] when paused and texts[19] otherwise.
            case 800:
                screenGraphics.setColor(13304013);
                screenGraphics.fillRect(3, 15 + (menuIndex * 14), 122, 14);
                drawOutlinedText(screenGraphics, texts[14], screenWidth / 2, 10, 16777215, 17);

                String effectsText;
                if (effectsEnabled == "YES")
                    effectsText = texts[76];
                else
                    effectsText = texts[77];
                
                drawOutlinedText(screenGraphics, texts[15] + ": " + effectsText, screenWidth / 2, 30, 16777215, 17);

                String musicText;
                if (musicEnabled == "YES")
                    musicText = texts[76];
                else
                    musicText = texts[77];
                
                drawOutlinedText(screenGraphics, texts[16] + ": " + musicText, screenWidth / 2, 44, 16777215, 17);

                drawOutlinedText(screenGraphics, texts[17], screenWidth / 2, 58, 16777215, 17);
                drawOutlinedText(screenGraphics, texts[18], screenWidth / 2, 72, 16777215, 17);
                
                if (pauseFlag == 1)
                    drawOutlinedText(screenGraphics, texts[27], screenWidth / 2, 86, 16777215, 17);
                else
                    drawOutlinedText(screenGraphics, texts[19], screenWidth / 2, 86, 16777215, 17);
                break;

            case 802://Hilfe
                drawOutlinedText(screenGraphics, texts[78], screenWidth / 2, 5, 16777215, 17);
                drawOutlinedText(screenGraphics, texts[79], screenWidth / 2, 18, 16777215, 17);
                drawOutlinedText(screenGraphics, texts[80], screenWidth / 2, 31, 16777215, 17);
                drawOutlinedText(screenGraphics, texts[85], screenWidth / 2, 44, 16777215, 17);
                drawOutlinedText(screenGraphics, texts[86], screenWidth / 2, 57, 16777215, 17);
                drawOutlinedText(screenGraphics, texts[89], screenWidth / 2, 70, 16777215, 17);
                drawOutlinedText(screenGraphics, texts[90], screenWidth / 2, 83, 16777215, 17);
                drawOutlinedText(screenGraphics, texts[91], screenWidth / 2, 96, 16777215, 17);
                drawOutlinedText(screenGraphics, texts[84], screenWidth / 2, 109, 16777215, 17);
                break;
                        
            // Name entry: the cursor box at 39 + nameCursor * 8 frames the glyph drawn at 40 +
            // nameCursor * 8.
            case 803:
                screenGraphics.setColor(9113176);
                screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                drawOutlinedText(screenGraphics, texts[20], screenWidth / 2, 10, 16777215, 17);
                drawOutlinedText(screenGraphics, texts[21], screenWidth / 2, 25, 16777215, 17);
                drawOutlinedText(screenGraphics, "" + score, screenWidth / 2, 45, 16777215, 17);
                drawOutlinedText(screenGraphics, texts[22], screenWidth / 2, 60, 16777215, 17);
                drawOutlinedText(screenGraphics, texts[23], 3, 115, 16777215, 20);
                screenGraphics.setColor(255, 255, 255);
                screenGraphics.drawRect(39 + (nameCursor * 8), 79, 9, 9);
                drawBitmapText(screenGraphics, ""+playerName.charAt(0), 40, 80, 0);
                drawBitmapText(screenGraphics, ""+playerName.charAt(1), 48, 80, 0);
                drawBitmapText(screenGraphics, ""+playerName.charAt(2), 56, 80, 0);
                drawBitmapText(screenGraphics, ""+playerName.charAt(3), 64, 80, 0);
                drawBitmapText(screenGraphics, ""+playerName.charAt(4), 72, 80, 0);
                drawBitmapText(screenGraphics, ""+playerName.charAt(5), 80, 80, 0);
                drawBitmapText(screenGraphics, ""+playerName.charAt(6), 88, 80, 0);
                break;
                    
            // Continue menu: same highlight formula, with item 1 at y 30 and item 2 at y 44; item
            // 2's text shows when a save exists.
            case 804:
                screenGraphics.setColor(13304013);
                screenGraphics.fillRect(3, 15 + (menuIndex * 14), 122, 14);

                drawOutlinedText(screenGraphics, texts[87], screenWidth / 2, 30, 16777215, 17);
                if(hasSavedGame==1)
                    drawOutlinedText(screenGraphics, texts[88], screenWidth / 2, 44, 16777215, 17);
                break;
        }
                
        // Closing bars take 17 paints from 0 to 68; at 68 the mode returns to 0, and the states
        // waiting for 68 then set mode 2 to reopen.
        if (transitionMode == 1)
        {
            if (transitionProgress < 68)
            {
                transitionProgress = transitionProgress + 4;
                transitioning = 1;
            }
            else
            {
                transitioning = 0;
                transitionMode = 0;
            }
            
            screenGraphics.setColor(0, 0, 0);
            // Two bars of height transitionProgress grow from the top and bottom edges; at 68 they
            // total 136 px, enough to cover 128.
            screenGraphics.fillRect(0, 0, 128, transitionProgress);
            screenGraphics.fillRect(0, 128 - transitionProgress, 128, 128);
        }
        
        if (transitionMode == 2)
        {
            if (transitionProgress > 0)
            {
                transitionProgress = transitionProgress - 4;
                transitioning = 1;
            }
            else
            {
                transitioning = 0;
                transitionMode = 0;
            }

            screenGraphics.setColor(0, 0, 0);
            screenGraphics.fillRect(0, 0, 128, transitionProgress);
            screenGraphics.fillRect(0, 128 - transitionProgress, 128, 128);
        }

        // Level-complete sequence started by the exit: tune 0 on the first frame (messageTimer
        // 90), the cleared message with the score while the bars close, then the next step once
        // they are closed.
        if (messageTimer > 0)
        {
            if (messageTimer == 90)
            {
                if (musicEnabled == "YES" && levelIndex < 19)
                    playSound(0);
                else if (musicEnabled == "YES")
                    playSound(1);
            }
        
            messageTimer--;
        
            if (transitionProgress < 68)
            {
                drawOutlinedText(screenGraphics, texts[24], screenWidth / 2, 50, 16777215, 17);
                drawOutlinedText(screenGraphics, texts[25], screenWidth / 2, 63, 16777215, 17);
        
                drawBitmapText(screenGraphics, "" + score, screenWidth / 2, 80, 3);
            }
        
            // At 68 the next tick's state 11 resets messageTimer, so this branch runs once per
            // level.
            if (transitionProgress == 68)
            {
                System.out.println("level=" + levelIndex);
        
                // Levels 0 to 8 exist; after level 8 the game ends on the final screen with
                // levelIndex 9 as the finished marker.
                if (levelIndex < 8)
                {
                    state = 11;
                    paintState = 0;
                    levelIndex++;
                }
                else
                {                    
                    resetLevelState();
                    images[20] = null;
                    images[21] = null;
                    images[23] = null;
                    images[24] = null;
                    images[25] = null;
                    images[26] = null;
                    images[27] = null;
                    images[28] = null;
                    tileImage = null;
                    tileGraphics = null;
                    tileCodes = null;
                    backgroundImage = null;
                    System.gc();
                    state = 14;
                    paintState = 14;
                    levelIndex = 9;
                    transitionMode = 2;
                    messageTimer = 0;
                }
            }
         }
  
        // Copies the finished frame; everything above drew into screenImage, not into the display.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(screenImage, 0, 0, 20);    
        
        if (lastKeyCode == -6 && state == 20 && pauseFlag != 0 && lives != 0 && transitionMode != 1 && transitionMode != 2)
        {
            pauseFlag = 0;
            lastKeyCode = 0;
        }
        // Soft key -6 during play, with no bars moving, opens the options menu as a pause;
        // pauseFlag 1 makes its last item resume play.
        if (lastKeyCode == -6 && state == 20 && lives != 0 && transitionMode != 1 && transitionMode != 2)
        {
            pauseFlag = 1;
            lastKeyCode = 0;
            state = 800;
            paintState = 800;
            menuIndex = 1;
        }
        
        // The splash picture is drawn straight to the display over the copied frame while
        // paintState is 1.
        if (paintState == 1 && images[1] != null)
        {
            graphics.setColor(16777215);
            graphics.drawImage(images[1], 15,10, 20); // MIG
        }
    }
    
    /**
     * Allocates the sprite and image tables, loads the images shared by all levels and the font,
     * and creates the two offscreen buffers. The buffers are static and created only when still
     * null, so a second canvas reuses them. An IOException leaves the failing entry and the later
     * ones in the block null.
     */
    public void initGraphics()
    {    
        // Every slot starts free (-1) so addSprite can claim it.
        sprites = new int[maxSprites][11];
        index = 0;

        while (index < maxSprites)
        {
            sprites[index][0] = -1;
            index++;
        }
    
        images = new Image[32];
    
        try
        {
            images[0] = Image.createImage("/iecom.png");
            images[3] = Image.createImage("/explo1.png");
            images[4] = Image.createImage("/explo2.png");
            images[5] = Image.createImage("/explo3.png");
            images[6] = Image.createImage("/f1.png");
            images[7] = Image.createImage("/f2.png");
            images[8] = Image.createImage("/f3.png");
            images[9] = Image.createImage("/arm.png");
            images[10] = Image.createImage("/barrel.png");	
            images[11] = Image.createImage("/door.png");
            images[12] = Image.createImage("/lives.png");
            images[13] = Image.createImage("/key.png");
            images[14] = Image.createImage("/candle1.png");	
            images[15] = Image.createImage("/candle2.png");	
            images[18] = Image.createImage("/costum.png");	
            images[19] = Image.createImage("/trap.png");	
        }
        catch (IOException ex)
        {
            
        }

        try
        {
            fontImage = Image.createImage("/font.png");
        }
        catch (Exception ex){}

        if (screenGraphics == null)
        {
            screenImage = Image.createImage(screenWidth, screenHeight);
            screenGraphics = screenImage.getGraphics();
            screenDirect = DirectUtils.getDirectGraphics(screenGraphics);
        }

        if (scrollGraphics == null)
        {
    		// 16 px larger than the screen in both directions; the extra cell lets the buffer
    		// cover the view at any offset from 0 to -15.
    		scrollBuffer = Image.createImage(screenWidth + 16, screenHeight + 16);
    		scrollGraphics = scrollBuffer.getGraphics();
    		scrollDirect = DirectUtils.getDirectGraphics(scrollGraphics);
    		scrollGraphics.setClip(0, 0, screenWidth + 16, screenHeight + 16);
        }
                            
        // Claims slots 0 and 1 in mode 1 (screen coordinates) with anchor 20 (TOP | LEFT);
        // resetLevelState keeps these two slots.
        fadeSprite = addSprite(0, 0, 0, 20, 0, 1, 0, 0, 0, 0);
        logoSprite = addSprite(0, 0, 0, 20, 0, 1, 0, 0, 0, 0);
    }

    /**
     * Opens or creates the Scores store. A new store is seeded with six names and scores in
     * descending order, which become record ids 1 to 6 because a new RMS store numbers records
     * from 1; either way the table is then read into the arrays. Exceptions are swallowed, leaving
     * the arrays as they were.
     */
    public void loadScores()
    {
        try
        {
            scoreStore = RecordStore.openRecordStore("Scores", true);

            // addScoreRecord takes the name from playerName, so it is set before each call.
            if (scoreStore.getNumRecords() == 0)
            {
                playerName = "ACE";
                addScoreRecord(5000);
                playerName = "BLAZE";
                addScoreRecord(4000);	
                playerName = "COMET";
                addScoreRecord(3000);
                playerName = "DASH";
                addScoreRecord(2000);
                playerName = "EAGLE";
        	    addScoreRecord(1000);		
                playerName = "FLASH";
        	    addScoreRecord(500);
        	    playerName = "       ";
                readScores();
            }
            else
                readScores();
        }
        catch (Exception ex) {}
        // Seeds the name editor with seven dots.
        playerName = ".......";
    }

    /**
     * Inserts score into the table and rewrites all six records. The first entry lower than score
     * takes it, the lower entries shift down by one and the sixth drops off. Example: 5000, 4000,
     * 3000, 2000, 1000, 500 with score 2500 become 5000, 4000, 3000, 2500, 2000, 1000.
     */
    public void saveScores()
    {
        for (int idx = 0; idx < 6; idx++)
        {
            if (score > highScores[idx])
            {
                for (int shift = 5; shift > idx; shift--)
                {
                    highScores[shift] = highScores[shift - 1];
                    highScoreNames[shift] = highScoreNames[shift - 1];
                }
                highScores[idx] = score;
                highScoreNames[idx] = playerName;
                // Zeroing score stops any later entry from taking it as well; it also clears the
                // game's score.
                score = 0;
            }
        }
    
        // Record ids 1 to 6 hold array entries 0 to 5, each as a UTF name followed by an int.
        for (int idx = 1; idx < 7; idx++)
        {
            try
            {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                DataOutputStream dataOut = new DataOutputStream(stream);
                dataOut.writeUTF(highScoreNames[idx - 1]);
                dataOut.writeInt(highScores[idx - 1]);
                dataOut.close();
                byte[] data = stream.toByteArray();
                scoreStore.setRecord(idx, data, 0, data.length);
                stream.close();
            }
            catch (Exception ex){}
        }
    }

    /**
     * Loads records 1 to 6; a record that fails to read leaves its entry unchanged.
     */
    public void readScores()
    {
        for (int idx = 1; idx < 7; idx++)
        {
            try
            {
                byte[] record = scoreStore.getRecord(idx);
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
                highScoreNames[idx - 1] = stream.readUTF();
                highScores[idx - 1] = stream.readInt();
                stream.close();
            }
            catch (Exception ex){}
        }
    }
    
    /**
     * Appends a record of playerName and points; loadScores calls it to seed an empty store.
     */
    public void addScoreRecord(int points)
    {
        try
        {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(stream);
            dataOut.writeUTF(playerName);
            dataOut.writeInt(points);
            dataOut.close();
            byte[] data = stream.toByteArray();
            scoreStore.addRecord(data, 0, data.length);
            stream.close();
        }
        catch (Exception ex){}  
    }

    /**
     * Claims the first free slot (state -1), stores the given values and returns its index, or -1
     * when all 75 are taken. The slot starts hidden (state 0), so callers activate it. spriteCount
     * ends as the returned index plus one, or 75 when no slot was free.
     */
    public int addSprite(int imageId, int x, int y, int anchor, int flags, int mode, int kind, int param1, int param2, int param3)
    {    
        int found = -1;
        spriteCount = 0;
        index = 0;
        
        while (index < maxSprites)
        {
            if (sprites[index][0] == -1)
            {
                sprites[index][0] = 0;
                sprites[index][1] = imageId;
                sprites[index][2] = x;
                sprites[index][3] = y;
                sprites[index][4] = anchor;
                sprites[index][5] = flags;
                sprites[index][6] = mode;
                sprites[index][7] = kind;
                sprites[index][8] = param1;
                sprites[index][9] = param2;
                sprites[index][10] = param3;
                found = index;
                // Setting index to maxSprites ends the scan after the increment below.
                index = maxSprites;
            }
            spriteCount++;
            index++;
        }
        return found;
    }

    /**
     * Runs the per-tick behaviour of each drawn or state -99 sprite according to its kind in
     * column 7: blinking markers, image swappers, grabbable objects, door pairs with teleport,
     * droppers, moving platforms, walkers, floating chasers and leaping enemies. Contact with the
     * player records the respawn point and calls hurtPlayer. Kinds with no branch here, such as 0,
     * do nothing.
     */
    public void updateSprites()
    {
        for (int sp = 0; sp < maxSprites; sp++)
        {
            // A sprite is processed when drawn or in state -99 and its x lies between one screen
            // width left of the buffer origin and two widths right of it; platforms (kinds 20 to
            // 29) are processed anywhere. Example: scrollTileX 10 gives 32 < x < 416.
            if ((sprites[sp][0] == 1 || sprites[sp][0] == -99) && (sprites[sp][2] > (scrollTileX * 16) - screenWidth && sprites[sp][2] < (scrollTileX * 16) + (screenWidth + screenWidth) || (sprites[sp][7] >= 20 && sprites[sp][7] < 30)))
            {
        		// Kind 2001 blinks: column 8 counts down from 10, then the sprite swaps between
        		// drawn and -99, which hides it but keeps it in this loop.
        		if (sprites[sp][7] == 2001)
                {
        			if (sprites[sp][8] > 0)
                        sprites[sp][8]--;
        			else
                    {
                        if (getSpriteState(sp) == -99)
                    	{
                        	activateSprite(sp);
                    		sprites[sp][8] = 10;
                    	}
        	   			else
                        {
                            sprites[sp][0] = -99;
                            sprites[sp][8] = 10;
                        }
        		     }
        		}

                // Kind 1100 swaps between images 14 and 15 on every tick.
                if (sprites[sp][7] == 1100)
                {
                    if (sprites[sp][1] == 14)
                        setSpriteImage(sp, 15);
                    else
                        setSpriteImage(sp, 14);
                }

                // Kind 1000 can be picked up. Its anchor (BOTTOM | LEFT, 36) is raised 15 px for a
                // 14 x 14 test box, and pressing DOWN inside it with nothing carried makes it the
                // carried object; the second move restores the anchor.
                if (sprites[sp][7] == 1000)
                {
                    setSpritePosition(sp, getSpriteX(sp), getSpriteY(sp) - 15);
                    
                    if (getSpriteX(playerSprite) > getSpriteX(sp) && getSpriteX(playerSprite) < getSpriteX(sp) + 14 && getSpriteY(playerSprite) + 10 > getSpriteY(sp) && getSpriteY(playerSprite) + 10 < getSpriteY(sp) + 14 && grabState == 0 && gameAction == DOWN)
                    {
                        grabState = 1;
                        grabbedSprite = sp;
                    }
                    setSpritePosition(sp, getSpriteX(sp), getSpriteY(sp) + 15);
                }

                // Kind 1200 is the left half of a door, with its right half (kind 1201) in the
                // next slot. Columns 8 and 9 hold the cell of the paired door, and column 10 is 1
                // once the door is open. The test box spans from this half's x to 8 px past the
                // partner's x, and 27 px above the bottom anchor.
                if (sprites[sp][7] == 1200)
                {
                    // Arrival through a teleport: while the bars reopen after the jump, a closed
                    // door the player stands in opens without using a key.
                    if (portalArmed == 1 && transitionProgress > 0 && sprites[sp][10] != 1 && getSpriteX(playerSprite) > getSpriteX(sp) && getSpriteX(playerSprite) < getSpriteX(sp + 1) + 8 && getSpriteY(playerSprite) + 10 > getSpriteY(sp) - 27 && getSpriteY(playerSprite) + 10 < getSpriteY(sp))
                    {
                        portalArmed = 0;
                        setSpriteFlags(sp,8192);
                        setSpritePosition(sp, getSpriteX(sp) - 8, getSpriteY(sp));
                        sprites[sp][10] = 1;
                        sp++;
                        setSpriteFlags(sp,0);
                        setSpritePosition(sp, getSpriteX(sp) + 8, getSpriteY(sp));
                    }

                    // FIRE in the door. A closed door costs one key and opens by
                    // moving its halves 8 px apart; an open one just starts the transition. Both
                    // record this door in activeDoorSprite, and sp++ skips the partner slot in
                    // this pass.
                    if (getSpriteX(playerSprite) > getSpriteX(sp) && getSpriteX(playerSprite) < getSpriteX(sp + 1) + 8 && getSpriteY(playerSprite) + 10 > getSpriteY(sp) - 27 && getSpriteY(playerSprite) + 10 < getSpriteY(sp) && gameAction == FIRE)
                    {
                        if (sprites[sp][10] == 0)
                        {
                            if (keyCount != 0)
                            {
                                setSpriteFlags(sp, 8192);
                                setSpritePosition(sp, getSpriteX(sp) - 8, getSpriteY(sp));
                                sprites[sp][10] = 1;
                                activeDoorSprite = sp;
                                sp++;
                                setSpriteFlags(sp,0);
                                setSpritePosition(sp, getSpriteX(sp) + 8, getSpriteY(sp));
                    
                                if (effectsEnabled == "YES")
                                    playSound(5);
                    
                                keyCount--;
                                transitionMode = 1;
                    			transitionProgress = 0;           
                            }
                            else
                              hintTimer = 20;
                        }
                        else
                        {
                            transitionMode = 1;
                            transitionProgress = 0;
                            activeDoorSprite = sp;
                            sp++;
                        }
                    }
                    else
                    {
                        // With the bars closed after this door was used, the player moves to the
                        // paired door: one cell right of its column and 4 px above its row's top.
                        // The camera is centred and clamped as in startLevel.
                        if(transitionProgress==68 && sprites[sp][10]==1 && activeDoorSprite == sp)
                        {
                            portalArmed = 1;
                            playerWorldX = (sprites[sp][8] * 16000)+16000;
                            playerWorldY = (sprites[sp][9] * 16000);
                            playerWorldY = playerWorldY - 4000;
                            cameraX = (playerWorldX - ((screenWidth / 2) * 1000));
                            cameraY = (playerWorldY - ((screenHeight / 2) * 1000));
                
                            if (cameraX < 0)
                                cameraX = 0;
                
                            if (cameraY < 0)
                                cameraY = 0;
                
                            // The clamp leaves a 10 px margin; for a 40-cell level the camera
                            // stops at 640 - 128 - 10 = 502 px.
                            if (cameraX > (levelWidth * 16000) - (screenWidth * 1000))
                                cameraX = ((levelWidth * 16) - screenWidth - 10) * 1000;
                
                            if (cameraY > (levelHeight * 16000) - (screenHeight * 1000))
                                cameraY = ((levelHeight * 16) - screenHeight - 10) * 1000;
                
                            // The two calls recompute the buffer origin without moving the camera;
                            // the full redraw and copy then have the frame ready before the bars
                            // open.
                            scrollCamera(0, 0);
                            scrollCamera(4, 0);
                            redrawScrollBuffer(0);
                            screenGraphics.setClip(0,0, 128, 128);
                            screenGraphics.drawImage(scrollBuffer, scrollPixelX, scrollPixelY, 20);
                            transitionMode = 2;
                        }
                    }
                }

                // Kinds 1300 to 1302 drop onto the player. 1300 waits; 1301 falls 4 px per tick
                // until the cell 8 px below its centre is floor; 1302 climbs 1 px per tick until
                // that cell is its home code 89 again. A player within 8 px horizontally and below
                // it, without costume or invulnerability, triggers the drop.
                if (sprites[sp][7] >= 1300 && sprites[sp][7] < 1310)
                {
                    if (getSpriteX(playerSprite) > getSpriteX(sp) - 8 && getSpriteX(playerSprite) < getSpriteX(sp) + 8 && getSpriteY(playerSprite) > getSpriteY(sp) && costumeState == 0 && invulnerableTimer == 0)
                        sprites[sp][7] = 1301;
                
                    // Column 8 counts 8 down to 0, so the horizontal flip toggles every ninth
                    // tick.
                    if (sprites[sp][8] > 0)
                        sprites[sp][8]--;
                    else
                    {
                        if (getSpriteFlags(sp) == 0)
                            setSpriteFlags(sp, 8192);
                        else
                            setSpriteFlags(sp, 0);
                
                        sprites[sp][8] = 8;
                    }
                
                    if (sprites[sp][7] == 1301)
                    {
                        if (getTileCode(sprites[sp][2], sprites[sp][3] + 8) != tileFloor)
                            setSpritePosition(sp, getSpriteX(sp), getSpriteY(sp) + 4);
                        else
                            sprites[sp][7] = 1302;
                    }
                    else if (getTileCode(sprites[sp][2], sprites[sp][3] + 8) != 89)
                        setSpritePosition(sp, getSpriteX(sp), getSpriteY(sp) - 1);
                    else
                        sprites[sp][7] = 1300;
                
                    // The anchor is the centre (anchor 3), while overlapsSprite treats positions
                    // as top-left corners, so the sprite moves 8 px up and left for the test and
                    // back afterwards.
                    setSpritePosition(sp, getSpriteX(sp) - 8, getSpriteY(sp) - 8);
                
                    // Contact records the current position as the respawn point before hurtPlayer.
                    if (overlapsSprite(playerSprite, sp, 9, 8) == 1 && deathTimer == 0 && invulnerableTimer == 0)
                    {
                        if (jumping == 0 && platformSprite == -1 && falling == 0)
                        {
                            savedPlayerX = playerWorldX;
                            savedPlayerY = playerWorldY;
                            savedCameraX = cameraX;
                            savedCameraY = cameraY;
                        }
                        savePlayerPosition();
                        hurtPlayer();
                    }
                    setSpritePosition(sp, getSpriteX(sp) + 8, getSpriteY(sp) + 8);
                }

                // Kinds 20 to 23 are moving platforms anchored at their centre. The player rides
                // one when standing within 12 px left to 8 px right of its x, with feet between 8
                // and 2 px above the anchor, and not pressing UP; the feet are then snapped to 8
                // px above the anchor. Leaving the box ends the ride.
                if (sprites[sp][7] >= 20 && sprites[sp][7] < 30)
                {
                    if (getSpriteX(playerSprite) > getSpriteX(sp) - 12 && getSpriteX(playerSprite) < getSpriteX(sp) + 8 && getSpriteY(playerSprite) + getSpriteHeight(playerSprite) >= getSpriteY(sp) - 8 && getSpriteY(playerSprite) + getSpriteHeight(playerSprite) <= getSpriteY(sp) - 2 && gameAction != UP)
                    {
                        if (platformSprite != sp && costumeState != 2)
                        {
                            playerWorldY = (getSpriteY(sp) - 8 - getSpriteHeight(playerSprite)) * 1000;
                            platformSprite = sp;
                        }
                    }
                    else if (platformSprite == sp)
                        platformSprite = -1;
                        
                    // 20 moves right, 21 left, 22 up and 23 down at 1 px per tick, carrying a
                    // riding player and the camera by the same 1000 thousandths.
                    if (sprites[sp][7] == 20)
                    {
                        setSpritePosition(sp, getSpriteX(sp) + 1, getSpriteY(sp));
                        if (platformSprite == sp)
                        {
                            playerWorldX += 1000;
                            setSpritePosition(playerSprite, getSpriteX(playerSprite), playerWorldY / 1000);
                            scrollCamera(6, 1000);
                        }
                    }
                
                    if (sprites[sp][7] == 21)
                    {
                        setSpritePosition(sp, getSpriteX(sp) - 1, getSpriteY(sp));
                        if (platformSprite == sp)
                        {
                            playerWorldX -= 1000;
                            setSpritePosition(playerSprite, getSpriteX(playerSprite), playerWorldY / 1000);
                            scrollCamera(4, 1000);
                        }
                    }
                
                    if (sprites[sp][7] == 22)
                    {
                        setSpritePosition(sp, getSpriteX(sp), getSpriteY(sp) - 1);
                        if (platformSprite == sp)
                        {
                            playerWorldY -= 1000;
                            setSpritePosition(playerSprite, getSpriteX(playerSprite), playerWorldY / 1000);
                            scrollCamera(2, 1000);
                        }
                    }
                
                    if (sprites[sp][7] == 23)
                    {
                        setSpritePosition(sp, getSpriteX(sp), getSpriteY(sp) + 1);
                        if (platformSprite == sp)
                        {
                            playerWorldY += 1000;
                            setSpritePosition(playerSprite, getSpriteX(playerSprite), playerWorldY / 1000);
                            scrollCamera(8, 1000);
                        }
                    }
                
                    // Steering cells under the platform's top-left corner change its direction: 92
                    // down, 93 left, 94 up, 95 right. The walkers and floating enemies below use
                    // the same codes.
                    int tileCode = getTileCode(getSpriteX(sp) - 8, getSpriteY(sp) - 8);
                
                    if (tileCode == 92)
                        sprites[sp][7] = 23;
                    if (tileCode == 93)
                        sprites[sp][7] = 21;
                    if (tileCode == 94)
                        sprites[sp][7] = 22;
                    if (tileCode == 95)
                        sprites[sp][7] = 20;
                }

                // Kinds 150 and 151 walk right and left at 1 px per tick. Column 9 holds the mode
                // taken from the cell above the spawn minus 100, and column 10 a sight flag from
                // the cell to its right minus 100; in mode 2 the walker also hops.
                if (sprites[sp][7] >= 150 && sprites[sp][7] < 160)
                {
                    // Outside hop mode, column 8 is an animation counter, and images 20 and 21
                    // swap every fifth tick.
                    if (sprites[sp][9] != 2)
                    {
                        if (sprites[sp][8] > 0)
                            sprites[sp][8]--;
                        else
                        {
                            sprites[sp][8] = 4;
                    
                            if (sprites[sp][1] == 21)
                                setSpriteImage(sp, 20);
                            else
                                setSpriteImage(sp, 21);
                        }
                    }
                
                    if (sprites[sp][7] == 150)
                        setSpritePosition(sp, getSpriteX(sp) + 1, getSpriteY(sp));
                    else
                        setSpritePosition(sp, getSpriteX(sp) - 1, getSpriteY(sp));
                
                    // Contact: the player within 5 px horizontally of the bottom-centre anchor,
                    // with the player's probe point (10 px below its anchor) inside the walker's
                    // height.
                    if (getSpriteX(playerSprite) > getSpriteX(sp) - 5 && getSpriteX(playerSprite) < getSpriteX(sp) + 5 && getSpriteY(playerSprite) + 10 > getSpriteY(sp) - getSpriteHeight(sp) && getSpriteY(playerSprite) + 10 < getSpriteY(sp) && deathTimer == 0 && invulnerableTimer == 0)
                    {
                        savePlayerPosition();
                        hurtPlayer();
                    }
                
                    // Hop mode: column 8 is the vertical speed, starting at -5000 and rising by
                    // 250 per tick, and the sprite moves speed / 1000 px per tick. After 39 steps
                    // the speed reaches 4750 and restarts at -5000, a 40-tick hop with image 23
                    // while moving and 22 at the restart.
                    if (sprites[sp][9] == 2)
                    {
                        if (sprites[sp][8] != 4750)
                        {
                            sprites[sp][8] = sprites[sp][8] + 250;
                            setSpritePosition(sp, getSpriteX(sp), getSpriteY(sp) + (sprites[sp][8] / 1000));
                            setSpriteImage(sp,23);
                        }
                        else
                        {
                            sprites[sp][8] = -5000;
                            setSpriteImage(sp,22);
                        }
                
                    }                        
 
                    // Sight range grows by 3 px per level: 40 on level 0, 64 on level 8.
                    sightRange = 40 + levelIndex * 3;
                
                    // With the sight flag set, a grounded, visible, costume-free player within
                    // sightRange vertically and 100 px horizontally makes the walker turn toward
                    // them.
                    if (sprites[sp][10] > 0 && invulnerableTimer == 0 && deathTimer == 0 && jumping == 0 && costumeState == 0 && sprites[sp][3] + sightRange > playerWorldY / 1000 && sprites[sp][3] - sightRange < playerWorldY / 1000)
                    {
                        if (sprites[sp][2] - 100 < playerWorldX / 1000 && sprites[sp][2] > playerWorldX / 1000)
                        {
                            setSpriteFlags(sp, 8192);
                            sprites[sp][7] = 151;
                        }
                        if (sprites[sp][2] + 100 > playerWorldX / 1000 && sprites[sp][2] < playerWorldX / 1000)
                        {
                            setSpriteFlags(sp, 0);
                            sprites[sp][7] = 150;
                        }
                    }
                    // Steering cells 16 px above the bottom anchor override the direction: 93
                    // left, 95 right.
                    if (getTileCode(getSpriteX(sp) - 8, getSpriteY(sp) - 16) == 93)
                    {
                        setSpriteFlags(sp, 8192);
                        sprites[sp][7] = 151;
                    }
                    if (getTileCode(getSpriteX(sp) - 8, getSpriteY(sp) - 16) == 95)
                    {
                        setSpriteFlags(sp, 0);
                        sprites[sp][7] = 150;
                    }
                }
/*							
Floating enemy modes:
400 moving right
401 moving left
402 moving up
403 moving down
405 chasing the player
406 returning to the start position
*/
                if (sprites[sp][7] >= 400 && sprites[sp][7] < 410)
                {
                    // A bomb in any state but 0, within 150 px on both axes, draws the enemy
                    // toward it at 4 px per axis per tick, aiming 20 px above the bomb.
                    if (getSpriteState(bombSprite) != 0 && getSpriteX(sp) > getSpriteX(bombSprite) - 150 && getSpriteX(sp) < getSpriteX(bombSprite) + 150 && getSpriteY(sp) > getSpriteY(bombSprite) - 150 && getSpriteY(sp) < getSpriteY(bombSprite) + 150)
                    {
                        if (getSpriteX(sp) > getSpriteX(bombSprite))
                        {
                            setSpritePosition(sp, getSpriteX(sp) - 4, getSpriteY(sp));
                            setSpriteFlags(sp, 0);
                        }
                        if (getSpriteX(sp) < getSpriteX(bombSprite))
                        {
                            setSpritePosition(sp, getSpriteX(sp) + 4, getSpriteY(sp));
                            setSpriteFlags(sp, 8192);
                        }
                        if (getSpriteY(sp) > getSpriteY(bombSprite) - 20)
                            setSpritePosition(sp, getSpriteX(sp), getSpriteY(sp) - 4);
                        if (getSpriteY(sp) < getSpriteY(bombSprite) - 20)
                            setSpritePosition(sp, getSpriteX(sp), getSpriteY(sp) + 4);
                        // The kill zone is within 8 px horizontally and in the 40 px above the
                        // bomb's anchor; the enemy is hidden and an explosion shown.
                        if (getSpriteX(sp) > getSpriteX(bombSprite) - 8 && getSpriteX(sp) < getSpriteX(bombSprite) + 8 && getSpriteY(sp) > getSpriteY(bombSprite) - 40 && getSpriteY(sp) < getSpriteY(bombSprite))
                        {
                            deactivateSprite(sp);
                
                            if (effectsEnabled == "YES")
                                playSound(5);
                
                            hitCount++;
            
                            // A third kill hides the bomb; dropping a new bomb resets the count.
                            if (hitCount == 3)
                                deactivateSprite(bombSprite);
                
                            startExplosion(0, getSpriteX(bombSprite), getSpriteY(bombSprite) - 10);
                        }
                    }
                    else
                    {
                        // Patrol moves of 1 px per tick, with the flip making the sprite face its
                        // direction.
                        if (sprites[sp][7] == 400)
                        {
                            setSpritePosition(sp, getSpriteX(sp) + 1, getSpriteY(sp));
                            setSpriteFlags(sp, 0);
                        }
                
                        if (sprites[sp][7] == 401)
                        {
                            setSpritePosition(sp, getSpriteX(sp) - 1, getSpriteY(sp));
                            setSpriteFlags(sp, 8192);
                        }
                
                        if (sprites[sp][7] == 402)
                            setSpritePosition(sp, getSpriteX(sp), getSpriteY(sp) - 1);
                
                        if (sprites[sp][7] == 403)
                            setSpritePosition(sp, getSpriteX(sp), getSpriteY(sp) + 1);
                
            			// 406 returns to the home point saved in columns 8 and 9, one pixel per
            			// axis per tick. When no axis moved, the mode saved in column 10 is
            			// restored and column 10 cleared.
            			if (sprites[sp][7] == 406)
                        {
            				int moved = 0;
                
            				if (getSpriteX(sp) > sprites[sp][8])
                            {
            					setSpritePosition(sp, getSpriteX(sp) - 1, getSpriteY(sp));
            					setSpriteFlags(sp, 8192);
            					moved++;
            				}
                
            				if (getSpriteX(sp) < sprites[sp][8])
                            {
            					setSpritePosition(sp, getSpriteX(sp) + 1, getSpriteY(sp));
            					setSpriteFlags(sp, 0);
            					moved++;
            				}
                
            				if (getSpriteY(sp) > sprites[sp][9])
                            {
            					setSpritePosition(sp, getSpriteX(sp), getSpriteY(sp) - 1);
            					moved++;
            				}
                
            				if (getSpriteY(sp) < sprites[sp][9])
                            {
            					setSpritePosition(sp, getSpriteX(sp), getSpriteY(sp) + 1);
            					moved++;
            				}
                
            				if (moved == 0)
                            {
            					sprites[sp][7] = sprites[sp][10];
            					sprites[sp][10] = 0;
            				}
            			}
                
            			// 405 chases at 2 px per axis toward the player's x and a point 10 px
            			// below the player's anchor.
            			if (sprites[sp][7] == 405)
                        {
            				if (getSpriteX(sp) > getSpriteX(playerSprite))
                            {
            					setSpritePosition(sp, getSpriteX(sp) - 2, getSpriteY(sp));
            					setSpriteFlags(sp, 8192);
            				}
                
            				if (getSpriteX(sp) < getSpriteX(playerSprite))
                            {
            					setSpritePosition(sp, getSpriteX(sp) + 2, getSpriteY(sp));
            					setSpriteFlags(sp, 0);
            				}
                
            				if (getSpriteY(sp) > getSpriteY(playerSprite) + 10)
                            {
            					setSpritePosition(sp, getSpriteX(sp), getSpriteY(sp) - 2);
                            }
            				if (getSpriteY(sp) < getSpriteY(playerSprite) + 10)
                            {
            					setSpritePosition(sp, getSpriteX(sp), getSpriteY(sp) + 2);
                            }
            			}
                
                        // Steering cells at the anchor set the patrol mode: 92 down, 93 left, 94
                        // up, 95 right.
                        int tileCode = getTileCode(getSpriteX(sp), getSpriteY(sp));
                
                        if (tileCode == 92)
                            sprites[sp][7] = 403;
                        if (tileCode == 93)
                            sprites[sp][7] = 401;
                        if (tileCode == 94)
                            sprites[sp][7] = 402;
                        if (tileCode == 95)
                            sprites[sp][7] = 400;
                        
            			// Half-size of the sight box: 30 px plus 3 per level.
            			sightRange = 30 + levelIndex * 3;
                
            			// Column 10 at 1000 or more, set in startLevel when the cell above the
            			// spawn is 101, keeps this enemy from chasing.
            			if (getSpriteX(playerSprite) > getSpriteX(sp)-sightRange && getSpriteX(playerSprite) < getSpriteX(sp)+sightRange && getSpriteY(playerSprite) + 10 > getSpriteY(sp)-sightRange && getSpriteY(playerSprite) + 10 < getSpriteY(sp)+sightRange && costumeState == 0 && invulnerableTimer == 0 && sprites[sp][10] < 1000)
                        {
            				if (sprites[sp][7] != 405)
                            {
            					// On sight, the current mode is added to column 10 and the
            					// position saved as home. Example: patrolling as 400 with column
            					// 10 at 0 stores 400, which 406 restores on arrival.
            					sprites[sp][10] = sprites[sp][10] + sprites[sp][7];
            					sprites[sp][7] = 405;
            					sprites[sp][8] = getSpriteX(sp);
            					sprites[sp][9] = getSpriteY(sp);
            				}
                    	}
            			else
                        {
            				// Losing sight during a chase switches to the return mode.
            				if (sprites[sp][7] == 405)
                                sprites[sp][7] = 406;
            			}
                
            			// Contact: the enemy's x within half the player's width of the player's x,
            			// and its y - 5 inside the player's height.
            			if (getSpriteX(sp) > getSpriteX(playerSprite) - getSpriteWidth(playerSprite) / 2 && getSpriteX(sp) < getSpriteX(playerSprite) + getSpriteWidth(playerSprite) / 2 && getSpriteY(sp)-5 > getSpriteY(playerSprite) && getSpriteY(sp)-5 < getSpriteY(playerSprite) + getSpriteHeight(playerSprite) && deathTimer == 0 && invulnerableTimer == 0)
                        {
            				savePlayerPosition();
            				hurtPlayer();
            			} 
                    }
                }

                // Kinds 310 to 312 leap at the player: 310 waits at home, 311 leaps left and 312
                // right. The next slot holds a companion sprite whose image (26 idle, 27 active)
                // and flip follow the leap. Column 8 packs the home point as x * 1000 + y.
                if (sprites[sp][7] >= 310 && sprites[sp][7] < 320)
                {
                    if (sprites[sp][7] != 311 && sprites[sp][7] != 312)
                    {
                        // Trigger: the player within 50 px horizontally and 100 px vertically,
                        // without costume.
                        if (sprites[sp][2] - 50 < playerWorldX / 1000 && sprites[sp][2] + 50 > playerWorldX / 1000 && sprites[sp][7] == 310)
                        {
                            if (getSpriteY(playerSprite) > getSpriteY(sp) - 100 && getSpriteY(playerSprite) < getSpriteY(sp) + 100 && costumeState == 0)
                            {
                                if (playerWorldX / 1000 < sprites[sp][2])
                                {
                                    sprites[sp][7] = 311;
                                    setSpriteFlags(sp + 1, 8192);
                                    setSpriteImage(sp + 1, 27);
                                }
                                else
                                {
                                    sprites[sp][7] = 312;
                                    setSpriteFlags(sp + 1, 0);
                                    setSpriteImage(sp + 1, 27);
                                }
                    
                                // Launch speed -4000, i.e. 4 px per tick upward.
                                sprites[sp][9] = -4000;
                    
                                if (effectsEnabled == "YES")
                                    playSound(5);
                            }
                        }
                    }
                    else
                    {
                        // The shared index holds the sideways step: -2 for 311, +2 for 312.
                        index = sprites[sp][7] - 311;
                    
                        if (index == 0)
                            index = -2;
                        else
                            index = 2;
                    
                        // Flight continues while the cell under the top-left corner is not floor,
                        // wall, 112 or hazard. Gravity adds 250 per tick, and the image alternates
                        // between 3 and 4.
                        if (getTileCode(getSpriteX(sp) - 8, getSpriteY(sp) - 8) != tileFloor && getTileCode(getSpriteX(sp) - 8, getSpriteY(sp) - 8) != tileWall && getTileCode(getSpriteX(sp) - 8, getSpriteY(sp) - 8) != 112 && getTileCode(getSpriteX(sp) - 8, getSpriteY(sp) - 8) != tileHazard)
                        {
                            sprites[sp][9] = sprites[sp][9] + 250;
                            setSpritePosition(sp, getSpriteX(sp) + index, getSpriteY(sp) + (sprites[sp][9] / 1000));

                            if (getSpriteImage(sp) == 3)
                                setSpriteImage(sp, 4);
                            else
                                setSpriteImage(sp, 3);                    
                    
                            activateSprite(sp);
                        }
                        else
                        {
                            // Landing resets the enemy: back to 310, hidden, companion image 26,
                            // and position restored from column 8. Example: 40056 unpacks to x
                            // 40056 / 1000 = 40 and y 40056 - 40000 = 56.
                            sprites[sp][7] = 310;
                            deactivateSprite(sp);
                            setSpriteImage(sp + 1, 26);
                            index = sprites[sp][8] / 1000;
                            setSpritePosition(sp, index, getSpriteY(sp));
                            index = sprites[sp][8] - (getSpriteX(sp) * 1000);
                            setSpritePosition(sp, getSpriteX(sp), index);
                            // State -99 keeps the hidden sprite in this loop so it can trigger
                            // again.
                            sprites[sp][0] = -99;
                        }
                    }
                
                    // Raises the anchor 10 px for the contact test with a 5 px horizontal inset,
                    // then lowers it back.
                    setSpritePosition(sp, getSpriteX(sp), getSpriteY(sp) - 10);
                
                    if (overlapsSprite(sp, playerSprite, 5, 0) == 1 && deathTimer == 0 && invulnerableTimer == 0)
                    {
                        savePlayerPosition();
                        hurtPlayer();
                    }
                
                    setSpritePosition(sp, getSpriteX(sp), getSpriteY(sp) + 10);
                }
            }
        }
    }

    /**
     * Draws every drawn slot from 0 to spriteCount in slot order, so later slots paint over
     * earlier ones. Mode 0 sprites are converted from world to screen pixels with the buffer
     * origin and pixel offset, and skipped unless their x and y are at least -32 and their far
     * edges at most 160. Mode 1 sprites use their coordinates as screen pixels. Each draw passes
     * the slot's anchor and DirectGraphics transform.
     */
    public void drawSprites(DirectGraphics graphics)
    {
        // The clip leaves a 1 px border of the screen untouched; it is restored to the full screen
        // at the end.
        screenGraphics.setClip(1, 1, screenWidth - 2, screenHeight - 2);
    
        index = 0;
        while (index < spriteCount + 1)
        {
            if (sprites[index][0] == 1)
            {
                if (sprites[index][6] == 0)
                {
                    // Example: world x 300 with scrollTileX 15 (240 px) and scrollPixelX -5 gives
                    // screen x 55.
                    int drawX = sprites[index][2] - (scrollTileX * 16) + scrollPixelX;
                    int drawY = sprites[index][3] - (scrollTileY * 16) + scrollPixelY;
            
                    if (drawX >= -32 && drawX + getSpriteWidth(index) <= 160 && drawY >= -32 && drawY + getSpriteHeight(index) <= 160)
                    {
                        graphics.drawImage(images[sprites[index][1]], drawX, drawY, sprites[index][4], sprites[index][5]);
                    }
                }
                else
                    graphics.drawImage(images[sprites[index][1]], sprites[index][2], sprites[index][3], sprites[index][4], sprites[index][5]);
            }
            index++;
        }
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
    }

    public void deactivateSprite(int sprite)
    {
        sprites[sprite][0] = 0;
    }

    public void activateSprite(int sprite)
    {
        sprites[sprite][0] = 1;
    }

    /**
     * Returns the slot to the free pool with every column zeroed, so addSprite can reuse it.
     */
    public void clearSprite(int sprite)
    {
        sprites[sprite][0] = -1;
        sprites[sprite][1] = 0;
        sprites[sprite][2] = 0;
        sprites[sprite][3] = 0;
        sprites[sprite][4] = 0;
        sprites[sprite][5] = 0;
        sprites[sprite][6] = 0;
        sprites[sprite][7] = 0;
        sprites[sprite][8] = 0;
        sprites[sprite][9] = 0;
        sprites[sprite][10] = 0;
    }

    public void setSpritePosition(int sprite, int x, int y)
    {
        sprites[sprite][2] = x;
        sprites[sprite][3] = y;
    }

    public void setSpriteFlags(int sprite, int flags)
    {
        sprites[sprite][5] = flags;
    }

    public int getSpriteFlags(int sprite)
    {
        return sprites[sprite][5];
    }

    public int getSpriteX(int sprite)
    {
        return sprites[sprite][2];
    }

    public int getSpriteY(int sprite)
    {
        return sprites[sprite][3];
    }

    public void setSpriteImage(int sprite, int imageId)
    {
        sprites[sprite][1] = imageId;
    }

    public int getSpriteImage(int sprite)
    {
        return sprites[sprite][1];
    }

    /**
     * Size comes from the current image, so it changes with setSpriteImage.
     */
    public int getSpriteHeight(int sprite)
    {
        return images[getSpriteImage(sprite)].getHeight();
    }

    public int getSpriteWidth(int sprite)
    {
        return images[getSpriteImage(sprite)].getWidth();
    }

    public int getSpriteState(int sprite)
    {
        return sprites[sprite][0];
    }

    /**
     * Frees the old background before loading back<number>.png, so the two are not held at once;
     * on failure backgroundImage stays null.
     */
    public void loadBackground(int number)
    {
        try
        {
            backgroundImage = null;
            System.gc();
            backgroundImage = Image.createImage("/back" + number + ".png");
        }
        catch (Exception ex){}
    }

    /**
     * Frees the old sheet first. tilesPerRow is the sheet width in 16 px tiles, e.g. 10 for a 160
     * px sheet; on failure it keeps its old value.
     */
    public void loadTileImage(String fileName)
    {
		tileImage = null;
		System.gc();

        try
        {
            tileImage = Image.createImage("/" + fileName);
            tilesPerRow = tileImage.getWidth() / 16;
        }
        catch (Exception ex){}
    }

    /**
     * Draws a 1 px black shadow down and right, then the text in color. The colour is restored
     * afterwards, but the font is left as the small proportional face.
     */
    public void drawOutlinedText(Graphics graphics, String text, int x, int y, int color, int anchor)
    {
        int oldColor = graphics.getColor();
        graphics.setColor(0);
        // Font.getFont(64, 0, 8) is FACE_PROPORTIONAL, STYLE_PLAIN, SIZE_SMALL.
        graphics.setFont(Font.getFont(64, 0, 8));
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
        graphics.setColor(oldColor);
    }

    /**
     * Draws text from the fontImage strip of 8 px glyphs, each clipped to an 8 x 8 box. Digits use
     * glyphs 0 to 9, capitals 10 to 35, '.' glyph 36 and 'c' glyph 37; other characters leave a
     * gap. align 0 starts at x, 1 puts the last glyph at x, and 3 centres on x; the caller's clip
     * is restored at the end.
     */
    public void drawBitmapText(Graphics graphics, String text, int x, int y, int align)
    {
        try
        {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipHeight = graphics.getClipHeight();
            int clipWidth = graphics.getClipWidth();

            if (align == 3)
	        {
   				// Centres by half the drawn width: "120" at x 64 gives 3 * 7 / 2 = 10, so drawing
   				// starts at x 54.
   				x = x - (((text.length() * (charWidth - 1)) / 2));
                align = 0;
            }

            if (align == 0)
            {
                index = 0;

                while (index < text.length())
                {
                    char character = text.charAt(index);

                    // '.' and 'c' become '$' (36) and '%' (37), and the char code itself serves as
                    // the glyph index; the digit and letter tests below then skip them.
                    if (character == '.')
                    {
                        character = '$';

                        graphics.setClip(x + (index * (charWidth - 1)), y, 8, 8);
                        // Shifting the strip left by charWidth * glyph puts that glyph under the 8
                        // px clip; e.g. 'B' is glyph 11, so the strip is drawn at x - 88.
                        graphics.drawImage(fontImage, x + (index * (charWidth - 1)) - (charWidth * character), y, 20);
                    }

                    if (character == 'c')
                    {
                        character = '%';

                        graphics.setClip(x + (index * (charWidth - 1)), y, 8, 8);
                        graphics.drawImage(fontImage, x + (index * (charWidth - 1)) - (charWidth * character), y, 20);
                    }


                    if (character > '/' && character < ':')
                    {
                        int glyph = character - 48;

                        graphics.setClip(x + (index * (charWidth - 1)), y, 8, 8);
                        graphics.drawImage(fontImage, x + (index * (charWidth - 1)) - (charWidth * glyph), y, 20);
                    }
                    else if (character > '@' && character < '[')
                    {
                        // 'A' (65) minus 55 gives glyph 10, right after the ten digits.
                        int glyph = character - 55;
                        graphics.setClip(x + (index * (charWidth - 1)), y, 8, 8);
                        graphics.drawImage(fontImage, x + (index * (charWidth - 1)) - (charWidth * glyph), y, 20);
                    }
                    index++;
                }
            }

            // Right alignment walks the string backwards, placing each glyph 7 px further left.
            if (align == 1)
            {
                int step = 0;
                index = text.length() - 1;

                while (index > - 1)
                {
                    char character = text.charAt(index);

                    if (character  == '.')
                    {
                        character = '$';
                        graphics.setClip(x - (step * (charWidth - 1)), y, 8, 8);
                        graphics.drawImage(fontImage, x - (step * (charWidth - 1)) - (charWidth * character), y, 20);
                    }

                    if (character  == 'c')
                    {
                        character = '%';
                        graphics.setClip(x - (step * (charWidth - 1)), y, 8, 8);
                        graphics.drawImage(fontImage, x - (step * (charWidth - 1)) - (charWidth * character), y, 20);
                    }
            
                    if (character > '/' && character < ':')
                    {
                        int glyph = character - 48;
            
                        graphics.setClip(x - (step * (charWidth - 1)), y, 8, 8);
                        graphics.drawImage(fontImage, x - (step * (charWidth - 1)) - (charWidth * glyph), y, 20);
                    }
                    else if (character > '@' && character < '[')
                    {
                        int glyph = character - 55;
                        graphics.setClip(x - (step * (charWidth - 1)), y, 8, 8);
                        graphics.drawImage(fontImage, x - (step * (charWidth - 1)) - (charWidth * glyph), y, 20);
                    }

                    step++;
                    index--;
                }
            }

            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        catch (Exception ex){}
    }

    /**
     * Reads a level file: one width byte, one height byte, then width * height picture bytes and
     * width * height code bytes, both row-major. Example: a 40 x 10 level is 2 + 400 + 400 bytes.
     * If the file cannot be opened, the arrays stay null and the size stays 0. The scroll origin
     * is reset to the top-left cell.
     */
    public void loadLevelData(String fileName)
    {
        tileGraphics = null;	
        tileCodes = null;
        System.gc();
        byte widthByte[] = new byte[1];
        byte heightByte[] = new byte[1];
        
        try
        {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/" + fileName));
            stream.read(widthByte, 0, 1);
            stream.read(heightByte, 0, 1);

            // The size bytes are signed, so each dimension can be at most 127 cells.
            int cellCount = widthByte[0] * heightByte[0];
            tileGraphics = new byte[cellCount];	
            tileCodes = new byte[cellCount];
            stream.readFully(tileGraphics, 0, cellCount);	
            stream.readFully(tileCodes, 0, cellCount);
            stream.close();
        }
        catch (Exception ex){}
 
        levelWidth = widthByte[0];	
        levelHeight = heightByte[0];	
        scrollTileX = 0;
        scrollTileY = 0;	
        widthByte = null;
        heightByte = null;
    	System.gc();
    }

    /**
     * Updates scrollBuffer for the current scrollTileX/Y. Mode 0 redraws all 9 x 9 cells and
     * records the origin. Modes 6, 4, 8 and 2 (right, left, down, up, in keypad style) shift the
     * existing pixels by one cell with a self-copy and redraw only the newly exposed column or
     * row.
     */
    public void redrawScrollBuffer(int mode)
    {
        scrollGraphics.setColor(7719423);

        int fromX = 0;
        int toX = 0;
        int fromY = 0;
        int toY = 0;

        if (mode == 0)
        {
            fromX = 0;
            toX = 9;
            fromY = 0;
            toY = 9;
            previousScrollTileX = scrollTileX;
            previousScrollTileY = scrollTileY;
        }
  
        if (mode == 2)
        {
            fromX = 0;
            toX = 9;
            fromY = 0;
            toY = 1;
    
            // Shifting down copies 16 px strips from the bottom upward, each from the strip above
            // it, so every source strip is read before it is overwritten; row 0 is then redrawn.
            for (index = 128; index > 0; index = index - 16)
            {
                scrollGraphics.setClip(0, index, 144, 16);
                scrollGraphics.drawImage(scrollBuffer, 0, 16,20);
            }
        }
  
        if (mode == 8)
        {
            fromX = 0;
            toX = 9;
            fromY = 8;
            toY = 9;
            // Shifting up moves the picture 16 px toward row 0 in one self-copy, then row 8 is
            // redrawn.
            scrollGraphics.drawImage(scrollBuffer, 0, - 16, 20);
        }
  
        if (mode == 4)
        {
            fromX = 0;
            toX = 1;
            fromY = 0;
            toY = 9;
  
            // Shifting right copies column strips from the right edge leftward, for the same
            // reason as mode 2; column 0 is then redrawn.
            for (index = screenWidth; index > 0; index = index - 16)
            {
                scrollGraphics.setClip(index, 0, 16, 144);
                scrollGraphics.drawImage(scrollBuffer, 16, 0, 20);
            }
        }
    
        if (mode == 6)
        {
            fromX = 8;
            toX = 9;
            fromY = 0;
            toY = 9;
            scrollGraphics.drawImage(scrollBuffer, - 16, 0,20);
        }
        
        // Ranges are end-exclusive, so mode 0 draws columns and rows 0 to 8.
        drawTileRange(fromX, toX, fromY, toY);
    
        scrollGraphics.setClip(0, 0, screenWidth + 16, screenHeight + 16);
    }

    /**
     * Paints one buffer cell from the background image, tiled endlessly: the level cell's column
     * and row are taken modulo the background's size in 16 px cells. Example: a 64 px wide
     * background has 4 columns, so buffer column 3 at scrollTileX 10 shows background column 13 %
     * 4 = 1.
     */
    public void drawBackgroundTile(int tileX, int tileY)
    {
        int bgCols = backgroundImage.getWidth() / 16;
        int bgRows = backgroundImage.getHeight() / 16;
        
        int bgX = (scrollTileX + tileX) % bgCols;
        int bgY = (scrollTileY + tileY) % bgRows;
        
        scrollGraphics.setClip(tileX * 16,tileY * 16,16,16);
        scrollGraphics.drawImage(backgroundImage, tileX * 16 - (bgX * 16), tileY * 16 - (bgY * 16), 20);
        // Leaves the clip at 128 x 128; drawTileRange sets its own clip right after.
        scrollGraphics.setClip(0, 0, screenWidth, screenHeight);
    }

    // Builds images 16 and 17 from the first tile and from the tile referenced by the first map cell
    public void createTileSprites()
    {
        images[16] = null;
        images[17] = null;
        System.gc();

        // DirectUtils.createImage(16, 16, 0) makes a mutable image filled with ARGB 0, fully
        // transparent, so only the tile's opaque pixels show.
        images[16] = DirectUtils.createImage(16, 16, 0);
        images[16].getGraphics().drawImage(tileImage, 0, 0, 20);

        images[17] = DirectUtils.createImage(16, 16, 0);
        images[17].getGraphics().drawImage(tileImage, -((tileGraphics[0] - 1) * 16), 0, 20);
        // The first map cell serves only to name the tile for images[17], so it is emptied after
        // the copy. images[17] is the ammo item image and the HUD ammo icon, and images[16] the
        // platform image.
        tileGraphics[0] = 0;
    }

    /**
     * Redraws buffer columns fromX to toX - 1 and rows fromY to toY - 1. Each cell gets its
     * background, then the picture from tileGraphics for level cell (row + scrollTileY, col +
     * scrollTileX).
     */
    public void drawTileRange(int fromX, int toX, int fromY, int toY)
    {
        for(int row = fromY; row < toY; row++)
        {
            for(int col = fromX; col < toX; col++)
            {
        		drawBackgroundTile(col, row);
        		scrollGraphics.setClip(col * 16, row * 16, 16, 16);
    
        		// Rows above the level (a negative row) show the background image instead.
        		if (row + scrollTileY >= 0)
                {
        			byte tileByte = tileGraphics[((row + scrollTileY) * levelWidth) + col + scrollTileX];

        			if (tileByte != 0)
                    {
                        // negative values are mirrored tiles
                        if (tileByte < 0)
                        {
                            // FLIP_HORIZONTAL mirrors the whole sheet, so tile k sits at column
                            // tilesPerRow - 1 - k, which gives k = byte + 127. Example: -127 shows
                            // tile 0 mirrored, the picture of byte 1.
                            int srcTile = tilesPerRow - (tileByte + 128);
                            scrollDirect.drawImage(tileImage, (col * 16) - (srcTile * 16), row * 16, 20, 8192);
                        }
                        else
                        {
                            // Picture byte k shows sheet column k - 1; e.g. byte 3 shifts the
                            // sheet 32 px left under the 16 px clip.
                            int srcTile = tileByte - 1;
                            scrollGraphics.drawImage(tileImage,(col * 16) - (srcTile * 16), row * 16, 20);
                        }
                    }
        		}
                else
                    scrollGraphics.drawImage(backgroundImage, col * 16, row * 16, 20);
        	}
        }
    
        // Restores the clip to the full 144 x 144 buffer.
        scrollGraphics.setClip(0, 0, 144, 144);
    }

    /**
     * Moves the camera by amount (thousandths of a pixel) in direction 6 right, 4 left, 8 down or
     * 2 up. It then derives the buffer origin and pixel offset, and shifts the buffer when a cell
     * boundary was crossed. Keypad moves happen only once the player is past the buffer's centre
     * in that direction and the camera stays inside the level. 60 and 40 move right or left
     * unconditionally for the title pan, and any other direction only recomputes.
     */
    public void scrollCamera(int direction, int amount)
    {
        switch (direction)
        {
            case 6:
                // Example: with a 16 px wide player image, a right move happens once the player is
                // more than 72 - 8 = 64 px into the buffer.
                if (playerWorldX / 1000 - (scrollTileX * 16) > ((screenWidth + 16) / 2) - (getSpriteWidth(playerSprite) / 2) && cameraX + amount + (screenWidth * 1000) < levelWidth * 16000)
                    cameraX = cameraX + amount;
                break;
                
            case 4:
                if (playerWorldX / 1000 - (scrollTileX * 16) < ((screenWidth + 16) / 2) - (getSpriteWidth(playerSprite) / 2) && cameraX - amount > 0)
                    cameraX = cameraX - amount;
                break;
        
            case 8:
                if (playerWorldY / 1000 - (scrollTileY * 16) > ((screenHeight + 16) / 2) - (getSpriteHeight(playerSprite) / 2) && cameraY + amount + (screenHeight * 1000) < levelHeight * 16000)
                    cameraY = cameraY + amount;
                break;

            case 2:
                if (playerWorldY / 1000 - (scrollTileY * 16) < ((screenHeight + 16) / 2) - (getSpriteHeight(playerSprite) / 2) && cameraY - amount > 0)
                    cameraY = cameraY - amount;
                break;
        
            // Remapped to 6 so the buffer shift below still runs.
            case 60:
                cameraX = cameraX + amount;
                direction = 6;
                break;
    
            case 40:
                cameraX = cameraX - amount;
                direction = 4;
                break;
        }
    
        // Example: cameraX 37500 is 37 px, giving cell 2 and offset -(37 - 32) = -5.
        scrollTileX = cameraX / 16000;
        scrollTileY = cameraY / 16000;
        scrollPixelX = ((cameraX / 1000) - (scrollTileX * 16)) * - 1;
        scrollPixelY = ((cameraY / 1000) - (scrollTileY * 16)) * - 1;
    
        // Only a crossing in the direction moved is handled, by one cell; callers that place the
        // camera freely redraw the whole buffer with mode 0.
        if (scrollTileX != previousScrollTileX && direction == 6)
            redrawScrollBuffer(6);
    
        if (scrollTileX != previousScrollTileX && direction == 4)
            redrawScrollBuffer(4);
    
        if (scrollTileY != previousScrollTileY && direction == 8)
            redrawScrollBuffer(8);
    
        if (scrollTileY != previousScrollTileY && direction == 2)
            redrawScrollBuffer(2);
    
        previousScrollTileX = scrollTileX;
        previousScrollTileY = scrollTileY;
    }

    /**
     * Returns the code of the cell containing pixel (x, y), e.g. (40, 70) is row 4, column 2. A
     * coordinate of 0 or less and any out-of-range index give 0, and codes 124 to 126 come back as
     * tileWall.
     */
    public int getTileCode(int x, int y)
    {
        try
        {
            if (y > 0 && x > 0)
            {
                byte code = tileCodes[(y / 16) * levelWidth + x / 16];
        
                if (code >= 124 && code <= 126)
                    code = tileWall;
        
                return code;
            }
            else
                return 0;
        }
        catch (Exception ex){}

        return 0;
    }

    /**
     * Writes the cell containing pixel (x, y) in either layer; -1 leaves that layer unchanged, and
     * an index outside the arrays is ignored.
     */
    public void setTile(int x, int y, byte graphicValue, byte codeValue)
    {
        try
        {
            if (graphicValue != -1)
                tileGraphics[(y / 16) * levelWidth + x / 16] = graphicValue;
    
            if (codeValue != -1)
                tileCodes[(y / 16) * levelWidth + x / 16] = codeValue;
        }
        catch (Exception ex){}
    }

    /**
     * Returns 1 when sprite's box, shrunk by insetX left and right and by insetY top and bottom,
     * lies strictly inside other's box and other is drawn (state 1). Boxes start at the stored
     * anchor positions and take the current image sizes. Example: an item at x 100, 16 px wide,
     * with inset 10 needs the player's x below 110 and its right edge beyond 106.
     */
    public int overlapsSprite(int sprite, int other, int insetX, int insetY)
    {
        int result = 0;

        if (getSpriteState(other) == 1 && 
            getSpriteX(sprite) + insetX > getSpriteX(other) && 
            getSpriteX(sprite) + getSpriteWidth(sprite) - insetX < getSpriteX(other) + getSpriteWidth(other) && 
            getSpriteY(sprite) + insetY > getSpriteY(other) && 
            getSpriteY(sprite) + getSpriteHeight(sprite) - insetY < getSpriteY(other) + getSpriteHeight(other))

            result = 1;
        return result;
    }

    /**
     * Builds the level for table row levelRow. It reloads the sheet and map when the id changes,
     * loads the world's background and enemy images, and scans every cell to place the player and
     * spawn sprites. It then adds the fixed sprites and centres the camera. Expects
     * resetLevelState to have run, since it appends sprites to free slots.
     */
    public void startLevel(int levelRow)
    {
        if (levelTable[levelRow][0] != currentLevelId)
        {
            currentLevelId = levelTable[levelRow][0];
    
            int worldId = currentLevelId / 100;
            int levelNo = currentLevelId - (worldId * 100);
            
            loadTileImage("icons"+worldId+".png");
            loadLevelData("level"+levelNo+".NOK");
            createTileSprites();
        }
        
        // Enemy images are freed before loading, so the old and new sets are not held together.
        images[20] = null;
        images[21] = null;
        images[22] = null;
        images[23] = null;
        images[24] = null;
        images[25] = null;
        images[26] = null;
        images[27] = null;
        images[31] = null;
        images[30] = null;
        System.gc();
        loadBackground(levelTable[levelRow][1]);

        switch (levelTable[levelRow][1])
        {
            case 1:
                levelTitle = "THE SECRET PARK";
                try
                {
                    if (levelIndex >= 0 && levelIndex <= 2)
                    {
                        images[20] = Image.createImage("/zombi1.png");
                        images[21] = Image.createImage("/zombi2.png");
                    }

                    if (levelIndex > 2 && levelIndex <= 4)
                    {
                        images[20] = Image.createImage("/vamp1.png");
                        images[21] = Image.createImage("/vamp2.png");
                    }
                
                    images[22] = Image.createImage("/head1.png");
                    images[23] = Image.createImage("/head2.png");
                    images[24] = Image.createImage("/ghost.png");
                    images[25] = Image.createImage("/spider.png");
                    images[26] = Image.createImage("/pfl1.png");
                    images[27] = Image.createImage("/pfl2.png");
                }
                catch (Exception ex){}

                break;
            case 2:
                levelTitle = "THE MANSION";
                
                try
                {
                    if (levelIndex > 4 && levelIndex <= 6)
                    {
                        images[20] = Image.createImage("/skel1.png");
                        images[21] = Image.createImage("/skel2.png");
                    }

                    if (levelIndex > 6 && levelIndex <= 9)
                    {
                        images[20] = Image.createImage("/vamp1.png");
                        images[21] = Image.createImage("/vamp2.png");
                    }
                
                    images[22] = Image.createImage("/pump1.png");
                    images[23] = Image.createImage("/pump2.png");
                    images[24] = Image.createImage("/auge.png");
                    images[25] = Image.createImage("/spider.png");
                    images[26] = Image.createImage("/devil1.png");
                    images[27] = Image.createImage("/devil2.png");
                	
                	if (levelIndex == 8)
                    {
                    	images[30] = Image.createImage("/help.png");
                    	images[31] = Image.createImage("/sandy.png");
                    }
                	
                }
                catch (Exception ex){}

                break;
        }
        
        // Spawn scan; several codes take a parameter from the cell above or to the right.
        for (int row = 0; row < levelHeight; row++)
        {
            for (int col = 0; col < levelWidth; col++)
            {
                // Start cell: the player goes 4 px above the cell's top, and a later start cell
                // overrides an earlier one.
                if (tileCodes[(row * levelWidth) + col] == tileStart)
                {
                    playerWorldX = col * 16000;
                    playerWorldY = row * 16000;
                    playerWorldY = playerWorldY - 4000;
                }
    
                // Code 91 spawns a drawn kind-2000 sprite and a blinking kind-2001 sprite one cell
                // above it.
                if (tileCodes[(row * levelWidth) + col] == 91)
                {
                    activateSprite(addSprite(31, col * 16 - 10, row * 16 + 32, 36, 0, 0, 2000, 0, 0, 0));
                    activateSprite(addSprite(30, col * 16 - 10, row * 16 + 16, 36, 0, 0, 2001, 10, 0, 0));
                }

                // The object's column 8 is the code above it minus 101, choosing the item (0 to 3)
                // it releases.
                if (tileCodes[(row * levelWidth) + col] == tileBarrel)
                    activateSprite(addSprite(10, col * 16 - 10, row * 16 + 16, 36, 0, 0, 1000, tileCodes[((row - 1) * levelWidth) + col] - 101, 0, 0));

                if (tileCodes[(row * levelWidth) + col] == tileCandle)
                    activateSprite(addSprite(14, col * 16 + 8, row * 16, 33, 0, 0, 1100, 0, 0, 0));

                // Doors pair up: another code-88 cell with the same code above it is the
                // destination. The door takes two slots, a left half of kind 1200 holding the
                // destination cell and a flipped right half of kind 1201.
                if (tileCodes[(row * levelWidth) + col] == 88)
                {
                    int wanted = tileCodes[((row - 1) * levelWidth) + col];
                    
                    for (int row2 = 0; row2 < levelHeight; row2++)
                    {
                        for (int col2 = 0; col2 < levelWidth; col2++)
                        {
                            if (tileCodes[(row2 * levelWidth) + col2] == 88 && tileCodes[((row2 - 1) * levelWidth) + col2] == wanted)
                            {
                                if (col2 != col || row2 != row)
                                {
                                    wanted = wanted - 101;
                                    activateSprite(addSprite(11, (col * 16) + 8, row * 16 + 16, 36, 0, 0, 1200, col2, row2, 0));
                                    activateSprite(addSprite(11, (col * 16) + 16, row * 16 + 16, 36, 8192, 0, 1201, 0, 0, 0));
                                    col2 = levelWidth;
                                    row2 = levelHeight;
                                }
                            }
                        }
                    }
                }

                // Code 89 marks a dropper's home; its climb stops when it finds this code again.
                if (tileCodes[(row * levelWidth) + col] == 89)
                    activateSprite(addSprite(25, col * 16 + 8, row * 16 + 8, 3, 0, 0, 1300, 0, 0, 0));

                if (tileCodes[(row * levelWidth) + col] == 99)
                    activateSprite(addSprite(16, col * 16 + 8, row * 16 + 8, 3, 0, 0, 20, 0, 0, 0));

                // Walker: the code above minus 100 is its mode (2 hops, starting at speed -5000),
                // and the code to its right minus 100 is its sight flag.
                if (tileCodes[(row * levelWidth) + col] == 100)
                {
                    int dirCode = tileCodes[((row - 1) * levelWidth) + col] - 100; 
                    int startOffset;
                    
                    if (dirCode == 2)
                        startOffset = - 5000;
                    else
                        startOffset = 0;
                    
                    activateSprite(addSprite(20, col * 16 + 8, row * 16 + 16, 33, 0, 0, 150, startOffset, dirCode, tileCodes[(row * levelWidth) + col + 1] - 100));
                }

                // Floating enemy; a code of 101 above sets column 10 to 1000, which disables
                // chasing.
                if (tileCodes[(row * levelWidth) + col] == 115)
                {
                    int flagValue;
                    
                    if (tileCodes[((row - 1) * levelWidth) + col] - 100 == 1)
                        flagValue = 1000;
                    else
                        flagValue = 0;
                    
                    activateSprite(addSprite(24, col * 16 + 8, row * 16 + 8, 3, 0, 0, 400, 0, 0, flagValue));
                }

                if (tileCodes[(row * levelWidth) + col] == 114)
                {
                    // Packs the home point into one int as x * 1000 + y; e.g. column 2, row 3
                    // gives 40 * 1000 + 56 = 40056.
                    index = ((col * 16 + 8) * 1000) + ((row * 16) + 8);
                    activateSprite(addSprite(3, col * 16 + 8, row * 16 + 8, 3, 0, 0, 310, index, 0, 0));
                    activateSprite(addSprite(26, col * 16 + 8, row * 16 + 16, 33, 0, 0,  0, 0, 0, 0));
                }

                // Counts targets; the exit opens when FIRE has marked them all.
                if (tileCodes[(row * levelWidth) + col] == 90)
                    targetsLeft++;
            }
        }

        // The fixed sprites take the slots after the level's sprites, so they draw on top, and
        // spriteCount ends past every level sprite.
        bombSprite = addSprite(19, 0, 0, 33, 0, 0, 0, 0, 0, 0);
        playerSprite = addSprite(6, 0, 0, 17, 0, 0, 0, 0, 0, 0);
        itemSprite = addSprite(13, 0, 0, 3, 0, 0, 0, 0, 0, 0);
        explosionSprite = addSprite(3, 0, 0, 3, 0, 0, 0, 0, 0, 0);
        armSprite = addSprite(9, 0, 0, 17, 0, 0, 0, 0, 0, 0);	
        costumeSprite = addSprite(18, 0, 0, 20, 0, 0, 0, 0, 0, 0);
        // Centres the view on the player and clamps it; e.g. a player at x 200 px gives cameraX
        // 200000 - 64000 = 136000.
        cameraX = playerWorldX -(((screenWidth/2)*1000));
        cameraY = playerWorldY -(((screenHeight/2)*1000));   

        if (cameraX < 0)
            cameraX = 0;
        if (cameraY < 0)
            cameraY = 0;
        if (cameraX > (levelWidth * 16000) - (screenWidth * 1000))
            cameraX = ((levelWidth * 16) - screenWidth - 10) * 1000;
        if (cameraY > (levelHeight * 16000) - (screenHeight * 1000))
            cameraY = ((levelHeight * 16) - screenHeight - 10) * 1000;
            
        // Only derives the origin and offsets; the caller redraws the full buffer.
        scrollCamera(0, 0);
    }

    /**
     * Applies one tick of a movement command. 2 starts a jump with the current jumpCharge; 4 and 6
     * accelerate left or right by 500 up to 5000, scroll the camera by the speed and advance the
     * walk animation. Speed is signed, so reversing slows the player first: from 5000, pressing
     * left gives 4500, 4000 and so on while the player still moves right.
     */
    public void movePlayer(int direction)
    {
        if (direction != lastMove)
            moveTimer = 0;
    
        switch (direction)
        {
            // Takeoff clears platformSprite, so updateJump applies gravity again.
            case 2:
                if (jumping != 1)
                {
                    jumping = 1;
                    jumpVelocity = jumpCharge * - 1;
        			platformSprite = -1;
        		}
                break;
    
            case 4:
                facing = 1;
                
                if (playerVelocityX > - 5000)
                    playerVelocityX = playerVelocityX - 500;
        
                if (getTileCode((playerWorldX + 10000) / 1000, (playerWorldY / 1000) + 10) == tileWall && playerVelocityX > - 5000 || getTileCode((playerWorldX + 10000) / 1000, (playerWorldY / 1000) + 10) == 112 && playerVelocityX > - 5000)
                    playerVelocityX = -2000;

                // The camera gets the speed's magnitude, because scrollCamera takes a direction
                // and a positive amount.
                if (playerVelocityX < 0)
                    scrollCamera(4, playerVelocityX * - 1);
                else
                    scrollCamera(4, playerVelocityX);
        
                playerWorldX = playerWorldX + playerVelocityX;
        
                // Every third call advances the walk cycle 6, 7, 8, 6 and refreshes the flip.
                if (moveTimer > 0)
                    moveTimer--;
                else
                {
                    moveTimer = 2;
                    setSpriteFlags(playerSprite, 8192);
                    
                    if (getSpriteImage(playerSprite) == 8)
                        setSpriteImage(playerSprite, 6);
                    else
                        setSpriteImage(playerSprite, getSpriteImage(playerSprite) + 1);
                }
                break;
    
            case 6:
                facing = 0;
                
                if (playerVelocityX < 5000)
                    playerVelocityX = playerVelocityX + 500;
        
                if (getTileCode((playerWorldX + 10000) / 1000 - 10, (playerWorldY / 1000) + 10) == tileWall && playerVelocityX < 5000 || getTileCode((playerWorldX + 10000) / 1000 - 10, (playerWorldY / 1000) + 10) == 112 && playerVelocityX < 5000)
                    playerVelocityX = 2000;
                    
                if (playerVelocityX < 0)
                    scrollCamera(6, playerVelocityX * - 1);
                else
                    scrollCamera(6, playerVelocityX);
                
                playerWorldX = playerWorldX + playerVelocityX;

                if (moveTimer > 0)
                    moveTimer--;
                else
                {
                    moveTimer = 2;
                    setSpriteFlags(playerSprite, 0);
                    
                    if (getSpriteImage(playerSprite) == 8)
                        setSpriteImage(playerSprite, 6);
                    else
                        setSpriteImage(playerSprite, getSpriteImage(playerSprite) + 1);
                }
                break;
        }
    
        lastMove = direction;
    }

    /**
     * Moves a jumping player vertically one pixel at a time. Gravity adds 500 per tick up to 5000.
     * Each pixel checks a probe 10 px below the anchor while rising and 22 px below while falling,
     * and floor, wall or code 112 ends the jump. Example: a tap jump starts at -2000 and rises 1
     * px at -1500, 1 px at -1000, then none at -500.
     */
    public void updateJump()
    {
        if (jumping == 1 && platformSprite == -1)
        {
            if (jumpVelocity < 5000)
                jumpVelocity = jumpVelocity + 500;
    
            if (jumpVelocity < 0)
            {
                for (int step = 0; step < (jumpVelocity * - 1) / 1000; step++)
                {
                    playerWorldY = playerWorldY - 1000;
            
                    // Setting step to the loop bound ends the loop on a hit.
                    if (deathTimer == 0 && (getTileCode(playerWorldX / 1000, (playerWorldY / 1000) + 10) == tileFloor || jumpVelocity < 0 && getTileCode(playerWorldX / 1000, (playerWorldY / 1000) + 10) == 112 || getTileCode(playerWorldX / 1000, (playerWorldY / 1000) + 10) ==  tileWall))
                    {
                        jumping = 0;
                        step = (jumpVelocity * - 1) / 1000;
                    }
                }
            }
            else
            {
                for (int step = 0; step < jumpVelocity / 1000; step++)
                {
                    playerWorldY = playerWorldY + 1000;
        
                    if (deathTimer == 0 && (getTileCode(playerWorldX / 1000, (playerWorldY / 1000) + 22) == tileFloor || jumpVelocity > 0 && getTileCode(playerWorldX / 1000, (playerWorldY / 1000) + 22) == 112 || getTileCode(playerWorldX / 1000, (playerWorldY / 1000) + 22) == tileWall))
                    {
                        jumping = 0;
                        step = jumpVelocity / 1000;
                    }
                }
            }
            
            // Scrolls by the velocity's magnitude in the direction of travel; scrollCamera decides
            // whether the camera actually moves.
            if (jumpVelocity < 0)
                scrollCamera(2, jumpVelocity * - 1);
            else
                scrollCamera(8, jumpVelocity);
            
            if (deathTimer == 0)
            {
                setSpriteImage(playerSprite, 7);
                
                if (facing == 1)
                    setSpriteFlags(playerSprite, 8192);
                else
                    setSpriteFlags(playerSprite, 0);
            }
        }
        else
            jumping = 0;
    }

    /**
     * Applies gravity to a player who is not jumping, dying or riding: up to 4 px per tick, 1 px
     * at a time, testing the cell 21 px below the anchor. On ground it clears falling and, unless
     * the cell at (x + 10, y + 10) is a hazard, records the respawn point.
     */
    public void updateFall()
    {
    
        if (jumping == 0 && deathTimer == 0 && platformSprite == -1)
        {
            falling = 1;
            for (int step = 0; step < 4; step++)
            {
                if (getTileCode(playerWorldX / 1000, (playerWorldY / 1000) + 21) != tileFloor && getTileCode(playerWorldX / 1000, (playerWorldY / 1000) + 21) != 112 && getTileCode(playerWorldX / 1000, (playerWorldY / 1000) + 21) != tileWall)
                {
                    playerWorldY = playerWorldY + 1000;
                    scrollCamera(8, 1000);
                    setSpriteImage(playerSprite, 6);
                    
                    if (facing == 1)
                        setSpriteFlags(playerSprite, 8192);
                    else
                        setSpriteFlags(playerSprite, 0);
                }
                else
                {
                    step = 4;
                    
                    if (platformSprite == -1 && getTileCode((playerWorldX / 1000) + 10, (playerWorldY / 1000) + 10) != tileHazard)
                        savePlayerPosition();
                    falling = 0;
                }
            }
        }
        else
            falling = 0;
    }

    /**
     * Title backdrop: pans the camera 1 px per tick between 0 and 192 px short of the level's
     * right edge, reversing at each end, then copies the buffer to the screen. The pan stops while
     * pauseFlag is 1.
     */
    public void updateCamera()
    {
        if (pauseFlag != 1)
        {
            if (cameraX == (levelWidth * 16000) - 192000)
                cameraDirection = 1;
            
            if (cameraX == 0)
                cameraDirection = 0;
            
            if (cameraDirection == 0)
                scrollCamera(60, 1000);
            else
                scrollCamera(40, 1000);
        }
        
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        screenGraphics.drawImage(scrollBuffer, scrollPixelX, scrollPixelY, 20);
    }

    /**
     * Plays the tune once (loop count 1).
     */
    public void playSound(int soundIndex)
    {
        sounds[soundIndex].play(1);
    }

    /**
     * Turns hex text into bytes, two digits per byte; an odd length, a leading '-' or a non-hex
     * pair throws. Values above 7f wrap to negative bytes, e.g. "ff" becomes -1.
     */
    private static byte[] decodeHex(String text) throws Exception
    {
        if (text.length() % 2 != 0)
            throw new Exception("E");
    
        byte[] data = new byte[text.length() / 2];
        
        for (int idx = 0; idx < data.length; idx++)
        {
            String pair = text.substring(idx * 2, idx * 2 + 2);
        
            // Integer.parseInt would accept a pair such as "-f", so a minus sign is rejected
            // first.
            if (pair.charAt(0) == '-')
                throw new Exception("E");
        
            int parsed;
            
            try
            {
                parsed = Integer.parseInt(pair, 16);
            }
            catch (NumberFormatException ex)
            {
                throw new Exception("E" + pair);
            }

            data[idx] = (byte) parsed;
        }
        
        return data;
    }

    /**
     * ammo works as hit points. Above 1, a hit costs one and gives 100 invulnerable ticks. At 1 or
     * below, a life is lost, ammo refills to 3 and the death sequence starts with an upward bounce
     * at 3.15 px per tick. Nothing happens while the costume is on.
     */
    public void hurtPlayer()
    {
        if (costumeState == 0)
        {
            if (ammo > 1)
            {
                ammo--;
                
                if (effectsEnabled == "YES")
                    playSound(2);

                startExplosion(0, playerWorldX / 1000, (playerWorldY / 1000) + 15);
                invulnerableTimer = 100;
            }
            else
            {
                if (effectsEnabled == "YES")
                    playSound(3);
        
                startExplosion(0, playerWorldX / 1000, (playerWorldY / 1000) + 15);
    
                ammo = 3;
                deathTimer = 50;
                hitCooldown = 5;
                jumpCounter = 3;
                spinFrame = 0;
                spinTick = 0;
                lives--;
                invulnerableTimer = 100;
                // deathTimer is above 0 here, so updateJump ignores surfaces and the bounce
                // carries the player down through the floor.
                jumping = 1;
                playerVelocityX = 0;
                jumpVelocity = - 3150;
                deactivateSprite(armSprite);
                deactivateSprite(grabbedSprite);
                deactivateSprite(costumeSprite);
            }
        }
    }

    /**
     * Speed grows 250 per tick from -4000, so the item rises for 16 ticks, then falls until the
     * speed reaches 4500 after 34 updates, and stays there.
     */
    public void updateItem()
    {
        if (itemFlying == 1 && itemVelocity < 4500)
        {
            itemVelocity = itemVelocity + 250;
            itemPosition = itemPosition + itemVelocity;
            setSpritePosition(itemSprite, getSpriteX(itemSprite), itemPosition / 1000);
        }
    }

    /**
     * Clears every per-level field and frees sprite slots 2 to 74, leaving lives, score, ammo,
     * levelIndex and the sound settings alone. The carried, arm and costume sprites are hidden
     * first, through the slot numbers of the previous level, before the slots are wiped.
     */
    public void resetLevelState()
    {
        cameraX = 0;
        cameraY = 0;
        scrollPixelX = 0;
        scrollPixelY = 0;
        jumpVelocity = 0;
        jumping = 0;
        currentLevelId = - 1;
        previousLevelId = - 1;
        jumpLatch = 0;
        falling = 0;
        playerOffsetX = 0;
        explosionTimer = 0;
        itemFlying = 0;
        itemVelocity = 0;
        itemPosition = 0;
        grabState = 0;
        deactivateSprite(armSprite);
        deactivateSprite(grabbedSprite);
        deactivateSprite(costumeSprite);
        hitCooldown = 0;
        jumpCounter = 0;
        invulnerableTimer = 0;
        deathTimer = 0;
        spinFrame = 0;
        spinTick = 0;
        savedPlayerX = 0;
        savedPlayerY = 0;
        savedCameraX = 0;
        savedCameraY = 0;
        explosionKind = 0;
        resetFlag = 0;
        platformSprite = - 1;
        bonusCounter = 0;
        messageTimer = 0;
        targetsLeft = 0;
        bombPopupTimer = 0;
        targetPopupTimer = 0;
        hitCount = 0;
        portalArmed = 0;
        throwDirection = 0;
        spareCounter = 0;
        overlayType = 0;
        costumeState = 0;
        spareFlag = 0;
        keyCount = 0;
        bombCount = 0;
        activeDoorSprite = 0;
        costumeTimer = 0;
        hintTimer = 0;
        sightRange = 0;
        introPage = 0;
        bobOffset = 0;
        hint1Shown = 0;
        hint2Shown = 0;
        hint3Shown = 0;
        collectCounter = 0;
    
        // Slots 0 and 1 hold the fade and logo sprites from initGraphics and are kept.
        for (index = 2; index < maxSprites; index++)
            clearSprite(index);
        
        // spriteCount 2 lets drawSprites reach slots 0 to 2 until the next addSprite.
        spriteCount = 2;
    }

    /**
     * Applies the caught item by its image: 13 adds a key for doors, 17 one ammo, 18 a 1000-tick
     * costume during which hurtPlayer ignores hits, 19 a bomb. Some hints show only on given levels
     * and only once. The item moves to x -100 so it cannot be caught again.
     */
    public void collectItem()
    {
        switch (getSpriteImage(itemSprite))
        {    
            case 13: // key
                keyCount++;
    
                if (hint1Shown == 0 && levelIndex == 0)
                    overlayType = 1;
                break;
        
            case 17:
                ammo++;
                break;
        
            case 18: //costume
                costumeState = 1;
                costumeTimer = 1000;
                if (hint2Shown == 0 && levelIndex == 1)
                    overlayType = 2;
                break;
    
            case 19: //bomb
                bombCount++;
                
                if (hint3Shown == 0 && levelIndex == 0)
                    overlayType = 3;
                
                break;
        }
    
        setSpritePosition(itemSprite, - 100, 0);
        deactivateSprite(itemSprite);
    }

    /**
     * Shows the explosion at x, y for 5 ticks. Kind 1 also releases the item on the second
     * tick.
     */
    public void startExplosion(int kind, int x, int y)
    {
        explosionTimer = 5;
        explosionKind = kind;
        setSpritePosition(explosionSprite, x, y);
    	activateSprite(explosionSprite);
    }

    /**
     * Records the respawn point used by state 12; player and camera are saved together so the view
     * matches on return.
     */
    public void savePlayerPosition()
    {
        savedPlayerX = playerWorldX;
        savedPlayerY = playerWorldY;
        savedCameraX = cameraX;
        savedCameraY = cameraY;
    }
    
    /**
     * Reads up to 92 lines from LAN.TXT into texts in order, so an entry's index is its line
     * number counted from 0.
     */
    public void loadTexts()
    {
		try
        {
			textStream = getClass().getResourceAsStream("/LAN.TXT");
			
			for (index = 0; index < 92; index++)
            {
				texts[index] = readTextLine(textStream);
			}
			
			textStream.close();
		}
		catch (Exception ex){}

	}
    
    /**
     * Reads one line as bytes up to LF, skipping CR, and decodes it with decodeUtf. An empty line
     * gives "", end of stream with nothing read gives null, and any exception gives "x".
     */
    public String readTextLine(InputStream stream) throws IOException
    {
		try
        {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			int readByte;
			
			while (true)
            {
				readByte = stream.read();
				
				if (readByte == -1)
                    break;
				if (readByte == 0x0a)
                    break;
				if (readByte == 0x0d)
                    continue;
				
                buffer.write(readByte);
			}
			
			String line;
			buffer.close();
			byte[] bytes = buffer.toByteArray();
		
            if (bytes.length > 0)
				line = decodeUtf(bytes);
			else
            {
				if (readByte != -1)	
					line = "";
				else
					line = null;
			}
			return line;
		}
        catch (Exception ex)
        {
			return "x";
		}

	}
    
    /**
     * Decodes bytes as Java modified UTF-8 by prefixing the two-byte big-endian length that
     * readUTF expects; e.g. 5 bytes get the prefix 00 05. Returns null for null input or malformed
     * data.
     */
    public static String decodeUtf(byte[] data)
    {
        if (data == null)
            return null;
        
		try
        {
			int length = data.length;
			byte[] framed = new byte[length + 2];
			framed[0] = (byte) (length >>> 8);
			framed[1] = (byte) length;
			System.arraycopy(data, 0, framed, 2, length);
			ByteArrayInputStream stream = new ByteArrayInputStream(framed);
			return new DataInputStream(stream).readUTF();
		}
        catch (Exception ex)
        {
			return null;
		}

	}    

    /**
     * Reads record 1 of the savegame store: six ints for levelIndex, lives, score, ammo, effects
     * (1 = YES) and music (1 = YES). hasSavedGame is set only after all six are read. The store is
     * created if missing and closed afterwards.
     */
    public void loadSaveGame()
    {
        try
        {
            saveStore = RecordStore.openRecordStore("savegame", true);

            if (saveStore.getNumRecords() != 0)
            {
                try
                {
                    byte[] record = saveStore.getRecord(1);
                    DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
                    levelIndex = stream.readInt();			
                    lives = stream.readInt();			
                    score = stream.readInt();
                    ammo = stream.readInt();
            
                    if (stream.readInt() == 1)
                        effectsEnabled = "YES";
                    else
                        effectsEnabled = "NO";
            
                    if (stream.readInt() == 1)
                        musicEnabled = "YES";
                    else
                        musicEnabled = "NO";
            
                    stream.close();
                    hasSavedGame = 1;
                }
                catch (Exception ex){}
            }
            saveStore.closeRecordStore();
        }
        catch (Exception ex) {}
    }

    /**
     * Writes the same six-int record as saveGame, but first sets lives to 3, both in the record
     * and in the field.
     */
    public void saveCheckpoint()
    {
		System.out.println("level= "+levelIndex);
		System.out.println("lives= "+lives);
		System.out.println("score= "+score);
            
        try
        {
    		saveStore = RecordStore.openRecordStore("savegame", true);
    		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(buffer);
            lives = 3;
            dataOut.writeInt(levelIndex);
            dataOut.writeInt(lives);
            dataOut.writeInt(score);
            dataOut.writeInt(ammo);

            if (effectsEnabled == "YES")
                dataOut.writeInt(1);
            else
                dataOut.writeInt(0);

            if (musicEnabled == "YES")
                dataOut.writeInt(1);
            else
                dataOut.writeInt(0);    		
    		
            dataOut.close();

            byte[] data = buffer.toByteArray();
        
            // A new store gets record 1 through addRecord; later saves overwrite it.
            if (saveStore.getNumRecords() == 0)
                saveStore.addRecord(data, 0, data.length);
            else
                saveStore.setRecord(1, data, 0, data.length);

            buffer.close();
            saveStore.closeRecordStore();
        }
        catch (Exception e) {}
    }

    /**
     * Writes levelIndex, lives, score, ammo and the two sound flags as record 1 of the savegame
     * store, the layout loadSaveGame reads.
     */
    public void saveGame()
    {
        try
        {
            saveStore = RecordStore.openRecordStore("savegame", true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(buffer);
            dataOut.writeInt(levelIndex);  
            dataOut.writeInt(lives);
            dataOut.writeInt(score);
            dataOut.writeInt(ammo);

            if (effectsEnabled == "YES")
                dataOut.writeInt(1);
            else
                dataOut.writeInt(0);
        
            if (musicEnabled == "YES")
                dataOut.writeInt(1);
            else
                dataOut.writeInt(0);
            
            dataOut.close();
            byte[] data = buffer.toByteArray();
        
            if (saveStore.getNumRecords() == 0)
                saveStore.addRecord(data, 0, data.length);
            else
                saveStore.setRecord(1, data, 0, data.length);
            
            buffer.close();
            saveStore.closeRecordStore();
        }
        catch (Exception ex){}
    }
}
