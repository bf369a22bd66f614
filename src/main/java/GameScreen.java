/*
 * Runs the playfield of a tile-based top-down shooter on a MIDP GameCanvas. A background thread
 * requests a repaint every frameDelay milliseconds, and paint both advances the game and draws it.
 * Level content comes from packed resources (/oje objects, events and entry points; /ojm tile
 * grid; /ojd strings; /ojp images and palettes; /ene enemies), which loadLevel, loadText,
 * loadImageTable and loadSprites unpack into shared arrays. Each frame, paint applies the latched
 * key, then drawWorld walks the player, runs enemy AI and shots, steps bullets and pickups, and
 * finally runs the newest queued map event, whose key handling takes priority over play. Progress
 * is kept in static fields and numbered array slots, and saveGame and loadGame persist it to a
 * record store in a fixed field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Runnable only drives the frame timer in run. Movement, AI, bullets and events all advance inside
 * paint, once per repaint.
 */
public class GameScreen extends GameCanvas implements Runnable {

    public static Display display;
    public static GameScreen instance;
    /**
     * Frame counter for the current multi-frame event (scene wipe, full-screen text, prompt);
     * startEvent resets it to 0 for those event types.
     */
    public static short sceneTick;
    /**
     * False from a key press until the next paint. paint resets input on release only after it has
     * seen the key once, so a press and release between two frames still gets one frame of
     * handling.
     */
    public static boolean keyLatched = false;
    /**
     * Last map object whose trigger box checkObjectHit matched; event type 12 sets its bit 0x1,
     * after which that object no longer triggers.
     */
    public static byte[] currentObject;
    /**
     * Sixteen script variables, changed by event type 22 and tested by conditional events with
     * condition codes 0 to 3.
     */
    public byte[] counters = new byte[16];
    public static int coins;
    /**
     * Quantity per item index, added to by reward events (type 5) and tested by condition codes 4
     * to 7.
     */
    public short[] itemCounts = new short[50];
    public static int rewardCount;
    /**
     * Milliseconds between repaint requests from run; 150 gives at most about six to seven frames
     * per second.
     */
    public static short frameDelay = 150;
    /**
     * Screen mode read at the end of paint: 2 and 4 (set by soft keys and openMessage) make paint
     * return without drawing, and 3 draws the world. showNotify puts it back to 3.
     */
    public static short gameState = 1;
    /**
     * KEY_NUM0 ('0') marks that no key is pressed.
     */
    public static int keyCode = Canvas.KEY_NUM0;
    public static int defaultKey = Canvas.KEY_NUM0;
    /**
     * True while no key is held. keyReleased sets it, and handleAction also sets it after walking
     * into a map object, so the next paint ends the walk.
     */
    public boolean keyIdle = true;
    /**
     * Gates the repaint calls from run; showNotify turns it on and hideNotify turns it off, so no
     * frames advance while the canvas is hidden.
     */
    public static boolean repaintEnabled = false;
    /**
     * Current stage number. The loaders keep only the objects, events, strings, sprites and
     * pickups of this stage, plus records whose stage byte has high nibble 0xF, which count as
     * global.
     */
    public short stage;
    /**
     * Entry point within the stage; loadMap takes the spawn record whose id and stage both match.
     */
    public short entryId;
    /**
     * Sum of the raw text bytes read by the last loadText, taken before they are unmasked.
     */
    public int checksum;
    /**
     * String table filled by loadText. Slots of the current stage and global slots hold text;
     * slots of other stages are set to null.
     */
    public static String[] texts = new String[360];
    public static String[] labels = new String[50];
    /**
     * 32-bit value from the /ojd header, assembled from two big-endian 16-bit halves.
     */
    public static int dataLength;
    /**
     * Computed by loadText only when stage is 240.
     */
    public static int loadTime;
    public static short cameraX = 0;
    public static short cameraY = 0;
    public byte[] itemAttrs;
    /**
     * Per item, a text index; splitText takes the part after "/n" of that text as the item name in
     * reward messages.
     */
    public static short[] itemIds;
    public static int[] itemOffsets;
    /**
     * playerX and playerY are world pixel coordinates of the top-left of the 18×25 player frame.
     */
    public static int playerX = 30;
    public static int playerY;
    /**
     * A plain enemy shot costs 4, an armed enemy grenade 12 per frame, and reaching 0 costs a
     * life. The HUD bar scales this value against maxHealth.
     */
    public static int health = 100;
    public static int fullHealth = 600;
    /**
     * Value restored on respawn, by health pickups and by event type 12; resetState also starts
     * from it.
     */
    public static int maxHealth = 200;
    public static int timeLimit = 600;
    public static int damage = 150;
    public static boolean pausedFlag = false;
    /**
     * 0 walking, 1 standing, 5 respawn pending (set on death, handled by the next paint), 6 lets
     * tryHit strike enemies within 32 pixels, 7 hurt shake that returns to 1 after two frames.
     */
    public static short playerState = 1;
    /**
     * Direction code shared by the player, bullets and the step tables: 0 down, 1 left, 2 right, 3
     * up.
     */
    public static short facing;
    /**
     * Pixels moved per walking frame; also the step for scripted walks (event 13) and for
     * hitTestArea's look-ahead.
     */
    public static short moveStep = 6;
    public static short animFrame;
    public static short playerWidth = 18;
    public static short playerHeight = 25;
    /**
     * hitOffsetX, hitOffsetY, hitWidth and hitHeight describe a 10×2 box at the player's feet,
     * offset (4, 18) inside the sprite. Walking and map-object tests use this box instead of the
     * whole frame.
     */
    public static short hitOffsetX = 4;
    public static short hitOffsetY = 18;
    public static short hitWidth = 10;
    public static short hitHeight = 2;
    public static short shakeStep = 1;
    /**
     * Grace period after a respawn: enemy bullets are ignored while it is set, and paint clears it
     * after eight more paints.
     */
    public static boolean respawnFlag;
    /**
     * savedX and savedY store the player position at the third type-5 kill; respawns in stage 4
     * put the player back there.
     */
    public static short savedX;
    public static short savedY;
    /**
     * Set to 1 by the third type-5 kill. In stage 4 it starts the countdown and enables the saved
     * respawn point.
     */
    public static short reachedFlag;
    /**
     * Type-5 sprites destroyed by grenades; the objective panel changes once it reaches 3.
     */
    public static short bossCounter;
    /**
     * Attack animation flag. drawPlayer shows attack frames while it is set, and tryHit deals
     * melee damage.
     */
    public static boolean firing = false;
    public static boolean toggleFlag = false;
    public static boolean gameOver;
    public static int tileSetCount;
    public static int spawnX;
    public static int spawnY;
    public static int mapMinX;
    public static int mapMaxX;
    public static int mapMinY;
    public static int mapMaxY;
    public static Image explosionImage;
    public static Image hitImage;
    public static Image crossImage;
    public static Image smallFlash;
    public static Image bigFlash;
    public static Image gunImage;
    public static Image hudImage;
    public static Image beamImage;
    public static Image playerImage;
    public static Image fireImage;
    public static Image attackImage;
    public static Image hurtImage;
    public static Image weaponImage;
    public static Image timerImage;
    /**
     * Alternates 0 and 1 so the hurt frame shakes on every other paint.
     */
    public int shakeToggle;
    /**
     * Shared by the hurt animation and the respawn grace period; each resets it to 0 when it
     * starts.
     */
    public int frameCounter;
    /**
     * Toggled by key -21; drawObjectivePanel draws only while it is true.
     */
    public static boolean showPanel;
    /**
     * resetState sets this to 1, so the first death there ends the game.
     */
    public static int lives;
    public static int[] weaponCycle = { 0, 1, 2, 1 };
    /**
     * Encoded image bytes indexed by image number (file entry minus paletteCount). loadImageTable
     * fills them, loadPatchedImage edits them in place, and loadImage releases a few of them.
     */
    public static byte[][] imageData;
    /**
     * Each entry holds a big-endian two-byte offset into the target image, followed by the bytes
     * copied there.
     */
    public static byte[][] paletteData;
    /**
     * Toggled by '*' for weapon 0; while set, drawPlayer fires every frame.
     */
    public static boolean autoFire;
    public static short maxEnergy = 500;
    public static short turnLimit = 6;
    /**
     * Rounds left per weapon, indexed by weapon.
     */
    public int[] ammo = { 50, 0, 0 };
    /**
     * Amounts restored by ammo pickups and by respawns outside stage 0.
     */
    public int[] ammoDefaults = { 100, 5, 20 };
    public static int maxWeapon = 2;
    public static int weapon = 0;
    public short[] weaponSpeeds = { 1, 10, 2 };
    /**
     * Fifty slots shared by player and enemy shots, 15 shorts each: 1 active, 2 direction code, 3
     * kind (0 shot, 1 grenade, 2 beam), 4-5 world position, 6-7 velocity or start shift, 8 speed,
     * 9 wall impact, 10 frame count, 11 owner (0 player, 1 enemy shot, 4 enemy grenade), 12 blast
     * armed, 13 hit a sprite, 14 wall test enabled.
     */
    public short[][] bullets = new short[50][15];
    public static short tileSize = 14;
    /**
     * Indexed weapon*4+facing. For weapon 0 this is the per-frame velocity (14 pixels along the
     * facing axis). For weapons 1 and 2 it only shifts the starting point, because grenades move
     * by dxTable and beams do not move.
     */
    public int[] bulletOffsetX = { 0, -tileSize, tileSize, 0, 0, -tileSize / 2, tileSize / 2, 0, 0, -tileSize, tileSize, 0 };
    public int[] bulletOffsetY = { tileSize, 0, 0, -tileSize, tileSize / 2, 0, 0, -tileSize / 2, tileSize, 0, 0, -tileSize };
    /**
     * Grenade path: per-frame offsets indexed direction*7 + frame, used both in flight and after a
     * wall. Facing right (entries 14-17), frames 0-3 add x 5, 10, 5, 5 and y -20, -10, 10, 20, a
     * net move of 25 pixels right at the starting height.
     */
    public short[] dxTable = { 0, 0, 0, 0, -14, 0, 0, -16, -12, -12, -12, -9, 0, 0, 5, 10, 5, 5, 3, 0, 0, 0, 0, 0, 0, -14, 0, 0 };
    public short[] dyTable = { 10, 8, 8, 8, -5, 0, 0, -12, -6, 6, 6, -7, 0, 0, -20, -10, 10, 20, -13, 0, 0, -13, -11, -11, -11, -11, 0, 0 };
    /**
     * One row per /ene enemy, up to 150: 0 index, 1 image id, 2 animation frame, 7-8 top-left
     * world x and y, 9-10 width and height, 11 direction (bit 0x100 left, 0x200 right, 0x400 up,
     * 0x800 down), 12 patrol steps (limit high byte, count low byte), 13 speed, 14 flip state, 15
     * type, 16 hit points, 18 alive, 19 stage, 20 player in range, 21 shot cooldown, 22 range, 23
     * stuck count, 24 on screen, 25 hurt flash counter.
     */
    public short[][] sprites = new short[150][26];
    public static short detectRange = 100;
    public static short lastHitId;
    /**
     * sprite[23] grows on every frame out of range, so a patrolling sprite reverses after this
     * many frames even on open ground.
     */
    public static int stuckLimit = 8;
    /**
     * Type 0 sprites chase only when the player's center is within this many pixels on both axes.
     */
    public static int chaseRange = 120;
    /**
     * Frames between shots per sprite type; also the starting cooldown, so no sprite fires on its
     * first frame in range.
     */
    public short[] shotCooldowns = { 4, 7, 8, 3, 10, 4, 4, 4 };
    /**
     * Half-size per type of the square window, in pixels per axis, used by inRange and tryShoot.
     */
    public short[] spriteRanges = { 72, 100, 72, 120, 90, 5, 100, 100 };
    public Vector activeSprites = new Vector();
    /**
     * Image cache by sprite image id, filled on first draw and emptied by clearCaches.
     */
    public Image[] spriteImages = new Image[20];
    /**
     * Read in triples by image id; the first two values are passed to loadPatchedImage as image
     * number and palette number.
     */
    public int[] imageIndexTable = { 13, 7, 4, 14, 8, 8, 12, 6, 4, 15, 9, 4, 16, 10, 1, 11, 8, 2, 12, 9, 1, 12, 10, 1, 12, 11, 1, 12, 12, 1, 12, 13, 1, 12, 14, 1, 12, 15, 1, 13, 16, 3, 13, 17, 3, 13, 18, 3, 13, 19, 3, 13, 20, 3, 14, 21, 2, 14, 22, 2 };
    public Image[] weaponImages = new Image[10];
    /**
     * Pairs per sprite type (image number, palette number) for the attack-frame strip;
     * deathImageIds below is laid out the same way for the dead image.
     */
    public int[] weaponImageIds = { 30, 27, 30, 27, 28, 24, 27, 11, 37, 20, 37, 20 };
    public Image[] deathImages = new Image[10];
    public int[] deathImageIds = { 29, 25, 29, 25, 29, 25, 26, 12, 38, 19, 39, 13 };
    /**
     * Width and height pair per sprite type, copied into sprite[9] and sprite[10] by loadSprites.
     */
    public short[] spriteSizes = { 24, 35, 27, 41, 20, 24, 40, 40, 19, 25, 56, 48, 24, 35 };
    /**
     * Alternates 0 and 1 to pick between the two attack rows of weapons 0 and 2.
     */
    public int chargeFrame;
    /**
     * Set to 1 by a fire key press and read by drawPlayer; resetInput clears it on release.
     */
    public static int fireState = 0;
    /**
     * Weapon 1 throw frame. It climbs each frame while firing, and the grenade leaves at 4.
     */
    public static int chargeStep = 0;
    public static int shotCount = 0;
    public static Image mapOverlay;
    /**
     * Fifty rows of six shorts: 0-1 world x and y, 2 available, 3 kind (0 health, 1 ammo), 4
     * stage, 5 visible this frame.
     */
    public short[][] pickups = new short[50][6];
    /**
     * Five values per pickup: tile x, tile y, available flag, kind and stage. loadSprites copies
     * them into pickups with the tile coordinates multiplied by 16.
     */
    public short[] pickupData = { 41, 3, 1, 0, 0, 40, 3, 1, 1, 0, 38, 40, 1, 0, 0, 37, 40, 1, 1, 0, 50, 10, 1, 0, 5, 50, 11, 1, 1, 5, 93, 6, 1, 0, 5, 93, 7, 1, 1, 5, 1, 5, 1, 0, 1, 13, 3, 2, 1, 1, 18, 4, 1, 0, 2, 2, 18, 1, 1, 2, 9, 15, 1, 0, 3, 13, 20, 1, 1, 3, 13, 6, 1, 0, 4, 16, 3, 1, 1, 4, 10, 28, 1, 0, 4, 11, 24, 1, 1, 4, 56, 41, 1, 0, 6, 57, 41, 1, 1, 6, 39, 3, 1, 0, 7, 40, 3, 1, 1, 7 };
    public static Image tileSheet;
    public static Image[] tileImages;
    /**
     * Window of the stage grid, row-major with tileCols bytes per row. Each byte has the tile
     * index in its low seven bits and a horizontal mirror flag in 0x80.
     */
    public byte[] tileMap;
    public static short tileRows;
    public static short tileCols;
    /**
     * Tile indices for which isSolidAt returns true. Walking and patrols require true before
     * stepping, so these are the tiles that can be walked on.
     */
    public byte[] solidTiles;
    public static int mapOffset;
    /**
     * Tile drawn under tiles 127 and 80 and substituted for 127 in tile tests. A level record
     * value of -1 means the map's own base tile is used.
     */
    public static byte defaultTile;
    public short effectCount;
    /**
     * Map effects, five shorts each (kind, value, x, top, bottom), at most 60. updateEffect
     * maintains them from events with flag 0x2.
     */
    public short[] effects = new short[300];
    /**
     * Objects kept by loadMap for this stage; the first mapObjectCount rows are in use.
     */
    public byte[][] mapObjects = new byte[100][];
    public static short mapObjectCount;
    /**
     * Arrival table rows from /oje: entry id, stage, then ids of events that triggerEvents
     * activates when that entry is used.
     */
    public byte[][] eventTable;
    public static short pendingEventCount;
    /**
     * Every event of this stage read by loadMap; the first pendingEventCount rows are in use.
     */
    public byte[][] pendingEvents = new byte[100][];
    /**
     * Queue of activated events. drawEventQueue runs the newest one that is not done, and finished
     * ones are removed.
     */
    public Vector activeEvents = new Vector();
    public static short doneCount;
    /**
     * Ids of completed events, each built as event id + stage*256. saveGame and loadGame keep this
     * list, and loadMap uses it to mark events done.
     */
    public short[] doneIds = new short[540];
    /**
     * Read position in the text that nextTextLine is consuming; shared by the message box and
     * textFinished.
     */
    public static int textOffset;
    /**
     * Set to 1 on death; paint then skips drawing while it counts from 1 up to 5.
     */
    public static int transitionTimer;
    /**
     * Countdown seconds per stage. Only stage 4 starts a countdown, so it runs 50 seconds.
     */
    public int[] timerDefaults = { 60, 0, 0, 0, 50, 0, 0, 0 };
    /**
     * timeLeft is recomputed each frame by drawTimer; timerBase is the second the countdown
     * started or resumed; pausedTime holds the remaining time while hidden and in saves;
     * timerTotal is the amount counted down from timerBase.
     */
    public static long timeLeft;
    public static short timerStarted;
    public static long timerBase;
    public static long pausedTime;
    public static long timerTotal;
    /**
     * Slot of the most recent beam, so the next beam can free it.
     */
    public static int lastBulletIndex;
    /**
     * Set whenever a bullet ends. With weapon 2 and fire held, drawPlayer fires again when it sees
     * this.
     */
    public static boolean reloadPending;
    /**
     * True from a weapon 2 fire press until the key is released.
     */
    public static boolean fireHeld;
    /**
     * Sprite type to image id, copied into sprite[1].
     */
    public short[] spriteTypeMap = { 1, 0, 0, 2, 3, 4, 0, 0, 0 };
    /**
     * False while a scene loads. drawWorld then draws only tiles, HUD and events, until
     * triggerEvents or resetState sets it.
     */
    public static boolean sceneReady;
    /**
     * Event type 23 finishes once this is false; handleEventKey clears it after a send attempt and
     * runEvent sets it back.
     */
    public static boolean smsOffered = true;

    /**
     * super(false) keeps key events flowing to keyPressed and keyReleased.
     */
    public GameScreen() {
        super(false);
        setFullScreenMode(true);
        (new Thread(this)).start();
        GameScreen.instance = this;
    }

    /**
     * New-game values: one life, full health, weapon 0 with 50 rounds. Enables full world drawing.
     */
    public final void resetState() {
        GameScreen.gameOver = false;
        GameScreen.lives = 1;
        GameScreen.health = GameScreen.maxHealth;
        GameScreen.weapon = 0;
        this.ammo[0] = 50;
        this.ammo[1] = 0;
        this.ammo[2] = 0;
        // Loads the HUD icon for weapon 0 with its palette patch.
        selectWeaponImage();
        GameScreen.sceneReady = true;
    }

    /**
     * Reads "/ene": a count byte, then type, tile x, tile y, alive flag, area and hit points per
     * sprite. Only live sprites of the current stage become active. Pickups are rebuilt from
     * pickupData.
     */
    public final void loadSprites() {
        try {
            this.activeSprites.removeAllElements();
            final InputStream inputStream = GameMidlet.midletInstance.getClass().getResourceAsStream("/ene");
            // The first byte of /ene is the number of sprite records; each record is six more
            // bytes.
            final int count = inputStream.read();
            for (int i = 0; i < count; ++i) {
                this.sprites[i][0] = (short) i;
                this.sprites[i][15] = (short) inputStream.read();
                // Size comes from the type's pair in spriteSizes.
                this.sprites[i][9] = this.spriteSizes[this.sprites[i][15] * 2 + 0];
                this.sprites[i][10] = this.spriteSizes[this.sprites[i][15] * 2 + 1];
                // Tile coordinates become pixels. y is moved up by the sprite height, so the
                // sprite's bottom edge sits on the top of the given tile row.
                this.sprites[i][7] = (short) (inputStream.read() * 16);
                this.sprites[i][8] = (short) (inputStream.read() * 16 - this.sprites[i][10]);
                // Image id by type; later arrays are indexed by both this and the type.
                this.sprites[i][1] = this.spriteTypeMap[this.sprites[i][15]];
                this.sprites[i][18] = (short) inputStream.read();
                this.sprites[i][19] = (short) inputStream.read();
                this.sprites[i][16] = (short) inputStream.read();
                this.sprites[i][2] = 0;
                this.sprites[i][3] = 0;
                this.sprites[i][4] = 1;
                this.sprites[i][5] = 2;
                this.sprites[i][6] = 3;
                // 273 (0x111) starts each sprite facing left; 8192 (0x2000) puts a patrol limit of
                // 32 in the high byte with a count of 0; 256 starts the flip state on left.
                this.sprites[i][11] = 273;
                this.sprites[i][12] = 8192;
                this.sprites[i][13] = 4;
                this.sprites[i][14] = 256;
                this.sprites[i][17] = 0;
                this.sprites[i][20] = 0;
                this.sprites[i][21] = this.shotCooldowns[this.sprites[i][15]];
                this.sprites[i][22] = this.spriteRanges[this.sprites[i][15]];
                this.sprites[i][23] = 0;
                this.sprites[i][24] = 0;
                this.sprites[i][25] = 0;
                // Only live sprites of the current stage become active. filterSprites later
                // selects by stage alone.
                if (this.sprites[i][18] == 1 && this.sprites[i][19] == this.stage) {
                    this.activeSprites.addElement(this.sprites[i]);
                }
            }
            // Pickups are rebuilt from the table on every call, so loadGame restores the saved
            // availability after calling this.
            for (int i = 0; i < this.pickupData.length / 5; ++i) {
                this.pickups[i][0] = (short) (this.pickupData[i * 5 + 0] * 16);
                this.pickups[i][1] = (short) (this.pickupData[i * 5 + 1] * 16);
                this.pickups[i][2] = this.pickupData[i * 5 + 2];
                this.pickups[i][3] = this.pickupData[i * 5 + 3];
                this.pickups[i][4] = this.pickupData[i * 5 + 4];
                this.pickups[i][5] = 0;
            }
            inputStream.close();
            System.gc();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds the active list for a newly entered area from stage byte sprite[19], ignoring the
     * alive flag, and frees every bullet slot so shots from the previous area vanish.
     */
    public final void filterSprites(final int area) {
        try {
            this.activeSprites.removeAllElements();
            for (int i = 0; i < this.sprites.length; ++i) {
                if (this.sprites[i][19] == area) {
                    this.activeSprites.addElement(this.sprites[i]);
                }
            }
            for (int j = 0; j < this.bullets.length; ++j) {
                this.bullets[j][1] = 0;
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Busy-waits with Thread.yield until frameDelay has passed, then asks for a repaint; the game
     * itself only advances inside paint.
     */
    public final void run() {
        while (true) {
            final long currentTimeMillis = System.currentTimeMillis();
            while (System.currentTimeMillis() - currentTimeMillis < GameScreen.frameDelay) {
                Thread.yield();
            }
            if (GameScreen.repaintEnabled) {
                repaint();
            }
        }
    }

    /**
     * Records the key for the next paint. On the game-over screen any key drops the image caches
     * and returns to the menu without a resume target.
     */
    public final void keyPressed(final int keyCode) {
        this.keyIdle = false;
        GameScreen.keyLatched = false;
        GameScreen.keyCode = keyCode;
        if (GameScreen.gameOver) {
            clearCaches();
            GameMidlet.midletInstance.menuCanvas.resumeScreen = null;
            GameMidlet.midletInstance.menuCanvas.resetMenu();
            GameScreen.display.setCurrent(GameMidlet.midletInstance.menuCanvas);
        }
    }

    public final void keyReleased(final int key) {
        this.keyIdle = true;
    }

    /**
     * Keeps the remaining countdown so time spent hidden is not counted; showNotify restarts
     * timerBase from it.
     */
    public final void hideNotify() {
        pausedTime = GameScreen.timeLeft;
        repaintEnabled = false;
    }

    /**
     * Resumes play: restarts the countdown from the stored value, reloads the current stage's
     * strings, clears the key and returns to play mode.
     */
    public final void showNotify() {
        timerBase = System.currentTimeMillis() / 1000L;
        timeLeft = pausedTime;
        timerTotal = pausedTime;
        loadText();
        repaintEnabled = true;
        keyCode = Canvas.KEY_NUM0;
        System.gc();
        gameState = 3;
        repaint();
    }

    /**
     * While any queued event is not done, keys go to that event (message paging, prompts) and play
     * ignores them. Otherwise the key drives the player, and true means handleAction walked into
     * an object that activated an event.
     */
    public final boolean handleKey(final int key) {
        if (hasUnfinishedEvent()) {
            dismissEvent(key);
            return false;
        }
        if ((this.handleAction(key) & 0x2) != 0x0) {
            return true;
        }
        return false;
    }

    /**
     * One frame: death and respawn bookkeeping, then key handling, then drawing. Several paths
     * return before anything is drawn.
     */
    public final void paint(final Graphics graphics) {
        if (GameScreen.gameOver) {
            this.drawHud(graphics);
            this.drawGameOver(graphics);
            return;
        }
        // frameCounter is reset to 0 at death, so the grace flag clears on the eighth paint after
        // it.
        if (GameScreen.respawnFlag && this.frameCounter++ > 6) {
            GameScreen.respawnFlag = false;
        }
        // The stage 4 countdown starts once, on the first paint after reachedFlag is set.
        if (GameScreen.timerStarted == 0 && GameScreen.reachedFlag == 1 && this.stage == 4) {
            GameScreen.timerStarted = 1;
            GameScreen.timerBase = System.currentTimeMillis() / 1000L;
            GameScreen.timeLeft = this.timerDefaults[this.stage];
            GameScreen.timerTotal = this.timerDefaults[this.stage];
            pausedTime = this.timerDefaults[this.stage];
        }
        // After a death, paints with transitionTimer 1 to 4 draw nothing and only count up.
        if (GameScreen.transitionTimer >= 1 && GameScreen.transitionTimer < 5) {
            ++GameScreen.transitionTimer;
            return;
        }
        // Respawn: restarts a running countdown, returns to the saved point in stage 4 and refills
        // ammo.
        if (GameScreen.playerState == 5) {
            if (GameScreen.timerStarted == 1) {
                GameScreen.timerBase = System.currentTimeMillis() / 1000L;
                GameScreen.timeLeft = this.timerDefaults[this.stage];
                GameScreen.timerTotal = this.timerDefaults[this.stage];
                pausedTime = this.timerDefaults[this.stage];
            }
            if (GameScreen.reachedFlag == 1 && this.stage == 4) {
                GameScreen.playerX = GameScreen.savedX;
                GameScreen.playerY = GameScreen.savedY;
            }
            GameScreen.playerState = 1;
            selectWeaponImage();
            // Stage 0 gives back only the 50 starting rounds of weapon 0; other stages refill
            // every weapon to ammoDefaults.
            if (this.stage != 0) {
                for (int i = 0; i < this.ammo.length; ++i) {
                    this.ammo[i] = this.ammoDefaults[i];
                }
            }
            else {
                this.ammo[0] = 50;
                this.ammo[1] = 0;
                this.ammo[2] = 0;
            }
        }
        // The key has been released and was handled at least once, so walking and firing stop and
        // the key is forgotten.
        if (this.keyIdle && GameScreen.keyLatched) {
            this.resetInput(GameScreen.keyCode);
            GameScreen.keyCode = Canvas.KEY_NUM0;
        }
        final int mapKeyToAction = GameMidlet.mapKeyToAction(GameScreen.keyCode);
        final int mapSoftKey = GameMidlet.mapSoftKey(GameScreen.keyCode);
        GameScreen.keyLatched = true;
        // The usual path: after one handling the key is cleared, so a press acts once while
        // walking continues through playerState.
        if (!this.handleKey(GameScreen.keyCode)) {
            GameScreen.keyCode = Canvas.KEY_NUM0;
            this.drawWorld(graphics);
            return;
        }
        if (mapSoftKey == 4) {
            GameScreen.gameState = 4;
            GameScreen.keyCode = Canvas.KEY_NUM0;
        }
        // Action key 1 first checks objects under the feet (mask 8, no step), then one step ahead
        // (mask 4); a triggered object skips drawing this frame.
        if (mapKeyToAction == 1) {
            if (this.hitTestArea(GameScreen.facing, GameScreen.playerX, GameScreen.playerY, 8)) {
                return;
            }
            if (this.hitTestArea(GameScreen.facing, GameScreen.playerX, GameScreen.playerY, 4)) {
                return;
            }
        }
        if (mapSoftKey == 2) {
            GameScreen.gameState = 2;
            GameScreen.keyCode = Canvas.KEY_NUM0;
        }
        if (GameScreen.gameState == 2 || GameScreen.gameState == 4) {
            return;
        }
        if (GameScreen.gameState == 3) {
            this.drawWorld(graphics);
        }
    }

    /**
     * Draw order matters: tiles first, pickups and sprites before the player, bullets over the
     * player, and HUD and the event queue last so messages cover the scene.
     */
    public final void drawWorld(final Graphics graphics) {
        this.drawTileMap(graphics, 16, 16, GameScreen.cameraX - GameScreen.mapMinX, GameScreen.cameraY - GameScreen.mapMinY, this.getWidth(), this.getHeight());
        if (GameScreen.sceneReady) {
            this.drawPickups(graphics);
            this.updateVisibility();
            this.drawSprites(graphics);
            this.drawMapOverlay(graphics);
            this.drawPlayer(graphics);
            this.drawBullets(graphics);
            this.drawTimer(graphics);
            this.drawObjectivePanel(graphics);
        }
        this.drawHud(graphics);
        this.drawEventQueue(graphics);
    }

    /**
     * Stage 1 only: overlay image at world (32, 48), cached until clearCaches.
     */
    public void drawMapOverlay(final Graphics graphics) {
        if (this.stage == 1) {
            if (GameScreen.mapOverlay == null) {
                GameScreen.mapOverlay = loadPatchedImage(41, 30);
            }
            graphics.drawImage(GameScreen.mapOverlay, 32 - GameScreen.cameraX, 48 - GameScreen.cameraY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Reads /oje for the given level: map objects, level bounds, spawn point, arrival table, item
     * records and events. Only records of this stage or global ones are kept, and progress from
     * doneIds is reapplied.
     */
    public void loadMap(final short level) {
        try {
            final InputStream inputStream = this.getClass().getResourceAsStream("/oje");
            // Skips the three-byte header; a big-endian object count follows.
            inputStream.read();
            inputStream.read();
            inputStream.read();
            final int objectCount = inputStream.read() * 256 + inputStream.read();
            GameScreen.mapObjectCount = 0;
            byte objectStage = 0;
            int groupLeft = 0;
            // Objects come in stage groups. When a group runs out, a stage byte and a group size
            // byte come before the next object.
            for (int i = 0; i < objectCount; ++i) {
                if (groupLeft == 0) {
                    objectStage = (byte) inputStream.read();
                    groupLeft = inputStream.read();
                }
                --groupLeft;
                final int left = inputStream.read();
                final int top = inputStream.read();
                // Size byte: high nibble width and low nibble height in tiles. For example, 0x32
                // gives a box 3 wide and 2 high, added to left and top.
                final int size = inputStream.read();
                final int height = size & 0xF;
                final int width = size >> 4;
                // Info byte: the top two bits choose trigger bit 2, 4, 8 or 16, and the low six
                // bits count the event ids that follow. Example: 0x83 gives bit 8 and three ids.
                final int info = inputStream.read();
                // Object layout: 0 stage, 1 trigger bits, 2-3 left and top tile, 4-5 right and
                // bottom tile, 6 id count, 7 onward event ids.
                final byte[] object = new byte[(info & 0x3F) + 7];
                object[0] = objectStage;
                object[1] = (byte) (2 << (info >> 6));
                object[2] = (byte) left;
                object[3] = (byte) top;
                object[4] = (byte) (width + left);
                object[5] = (byte) (height + top);
                object[6] = (byte) (info & 0x3F);
                for (int j = 0; j < object[6]; ++j) {
                    object[6 + j + 1] = (byte) inputStream.read();
                }
                // Objects from other stages are still read in full so the stream stays aligned.
                if (object[0] == this.stage || (object[0] & 0xF0) == 0xF0) {
                    this.mapObjects[GameScreen.mapObjectCount++] = object;
                }
            }
            // Level records are six bytes each. Skipping level*6 before and the rest after reads
            // only the requested record.
            final int levelCount = inputStream.read();
            inputStream.skip(level * 6);
            GameScreen.tileSetCount = inputStream.read();
            // Bounds are stored in tiles and kept in pixels.
            GameScreen.mapMinX = inputStream.read() * 16;
            GameScreen.mapMinY = inputStream.read() * 16;
            GameScreen.mapMaxX = inputStream.read() * 16;
            GameScreen.mapMaxY = inputStream.read() * 16;
            GameScreen.defaultTile = (byte) inputStream.read();
            inputStream.skip((levelCount - 1 - level) * 6);
            final int entryCount = inputStream.read();
            int entry;
            // Entry records are four bytes: facing in the top three bits and id in the low five of
            // the first, then stage and spawn tile x and y. Each record read overwrites facing and
            // spawn, so a match leaves them set, and without a match the last record's values
            // remain.
            for (entry = 0; entry < entryCount; ++entry) {
                final int entryInfo = inputStream.read();
                GameScreen.facing = (short) (entryInfo >> 5);
                final int id = entryInfo & 0x1F;
                final int entryStage = inputStream.read();
                GameScreen.spawnX = inputStream.read() * 16;
                GameScreen.spawnY = inputStream.read() * 16;
                if (id == this.entryId && entryStage == this.stage) {
                    break;
                }
            }
            // Centers the camera on the spawn using half the screen width rounded down to a
            // multiple of 16, then clamps it into the map. Example: width 176 gives 88 & 0xFF0 =
            // 80, so spawn x 320 puts cameraX at 240.
            GameScreen.cameraX = (short) (GameScreen.spawnX - (this.getWidth() / 2 & 0xFF0));
            if (GameScreen.cameraX < GameScreen.mapMinX) {
                GameScreen.cameraX = (short) GameScreen.mapMinX;
            }
            // The camera may show up to mapMaxX + 16, the right edge of the last tile column.
            if (GameScreen.cameraX > GameScreen.mapMaxX - this.getWidth() + 16) {
                GameScreen.cameraX = (short) (GameScreen.mapMaxX - this.getWidth() + 16);
            }
            GameScreen.cameraY = (short) (GameScreen.spawnY - (this.getHeight() / 2 & 0xFF0));
            if (GameScreen.cameraY < GameScreen.mapMinY) {
                GameScreen.cameraY = (short) GameScreen.mapMinY;
            }
            if (GameScreen.cameraY > GameScreen.mapMaxY - this.getHeight() + 16) {
                GameScreen.cameraY = (short) (GameScreen.mapMaxY - this.getHeight() + 16);
            }
            inputStream.skip((entryCount - 1 - entry) * 4);
            // Arrival table: each row is length-prefixed, and its bytes are entry id, stage and
            // event ids.
            final int tableCount = inputStream.read();
            this.eventTable = new byte[tableCount][];
            for (int i = 0; i < tableCount; ++i) {
                final int length = inputStream.read();
                this.eventTable[i] = new byte[length];
                inputStream.read(this.eventTable[i], 0, length);
            }
            final int itemCount = inputStream.read();
            GameScreen.itemIds = new short[itemCount];
            GameScreen.itemOffsets = new int[itemCount];
            this.itemAttrs = new byte[itemCount * 2];
            // Item records are six bytes: big-endian text index, an offset built as first
            // byte*1024 + second byte*4, and two attribute bytes.
            for (int i = 0; i < itemCount; ++i) {
                GameScreen.itemIds[i] = (short) (inputStream.read() * 256 + inputStream.read());
                GameScreen.itemOffsets[i] = inputStream.read() * 1024 + inputStream.read() * 4;
                this.itemAttrs[i * 2] = (byte) inputStream.read();
                this.itemAttrs[i * 2 + 1] = (byte) inputStream.read();
            }
            // The pair and triple blocks must be consumed in full to reach the event records that
            // follow.
            final int pairCount = inputStream.read();
            final short[] firstValues = new short[pairCount];
            final short[] secondValues = new short[pairCount];
            for (int i = 0; i < pairCount; ++i) {
                firstValues[i] = (short) inputStream.read();
                secondValues[i] = (short) inputStream.read();
            }
            final int tripleCount = inputStream.read();
            final short[] lastValues = new short[tripleCount];
            final short[] middleValues = new short[tripleCount];
            final short[] headValues = new short[tripleCount];
            for (int i = 0; i < tripleCount; ++i) {
                headValues[i] = (short) (inputStream.read() * 256 + inputStream.read());
                middleValues[i] = (short) inputStream.read();
                lastValues[i] = (short) (inputStream.read() * 256 + inputStream.read());
            }
            this.effectCount = 0;
            // The event block has its own try, so a short or damaged block ends the event list
            // early while the done marking below still runs.
            try {
                final int eventCount = inputStream.read() * 256 + inputStream.read();
                GameScreen.pendingEventCount = 0;
                byte eventStage = 0;
                int stageLeft = 0;
                int runLeft = 0;
                int eventId = 0;
                // Events are grouped by stage (stage byte, count), and inside a stage into runs of
                // consecutive ids (first id, run length). eventId restarts at each new stage and
                // counts up within a run.
                for (int i = 0; i < eventCount; ++i) {
                    if (stageLeft == 0) {
                        eventStage = (byte) inputStream.read();
                        stageLeft = inputStream.read();
                        eventId = 0;
                    }
                    --stageLeft;
                    if (runLeft == 0) {
                        eventId = inputStream.read();
                        runLeft = inputStream.read();
                    }
                    --runLeft;
                    // 27-byte record: 0 next id, 1 prerequisite id, 2 id, 3 stage, 4 type, 5 flags
                    // (0x1 finished, 0x2 has effect, 0x8 done, 0x10 running, 0x20 record when
                    // done, 0x80 conditional), 6 effect code, 9-10 position or condition, 11
                    // onward type parameters.
                    final byte[] event = new byte[27];
                    event[2] = (byte) eventId++;
                    event[3] = eventStage;
                    event[4] = (byte) inputStream.read();
                    event[5] = (byte) inputStream.read();
                    // Flag 0x2 adds the effect code and its tile position (event[10] becomes x,
                    // event[9] y in updateEffect); flag 0x80 adds the condition bytes tested by
                    // activateEvent.
                    if ((event[5] & 0x2) != 0x0) {
                        event[6] = (byte) inputStream.read();
                        event[9] = (byte) inputStream.read();
                        event[10] = (byte) inputStream.read();
                    }
                    if ((event[5] & ~0x7F) != 0x0) {
                        event[9] = (byte) inputStream.read();
                        event[10] = (byte) inputStream.read();
                    }
                    // -1 means no linked event for runEvent and updateMessage.
                    event[0] = -1;
                    event[1] = -1;
                    if (event[4] == 12) {}
                    // Types 20, 13, 17, 16, 21, 22 and 23 carry one parameter byte in event[11].
                    if (event[4] == 20) {
                        event[11] = (byte) inputStream.read();
                    }
                    if (event[4] == 13) {
                        event[11] = (byte) inputStream.read();
                    }
                    if (event[4] == 17) {
                        event[11] = (byte) inputStream.read();
                    }
                    if (event[4] == 16) {
                        event[11] = (byte) inputStream.read();
                    }
                    if (event[4] == 21) {
                        event[11] = (byte) inputStream.read();
                    }
                    if (event[4] == 22) {
                        event[11] = (byte) inputStream.read();
                    }
                    if (event[4] == 23) {
                        event[11] = (byte) inputStream.read();
                    }
                    // Scene change: event[13] transition mode, event[11] entry id, event[12]
                    // target stage.
                    if (event[4] == 4) {
                        event[13] = (byte) inputStream.read();
                        event[11] = (byte) inputStream.read();
                        event[12] = (byte) inputStream.read();
                    }
                    // The body of type 15 is length-prefixed and skipped.
                    if (event[4] == 15) {
                        inputStream.skip((byte) inputStream.read());
                    }
                    // event[11] low three bits count the targets, and bit 8<<i chooses undo or
                    // mark for target i. The file lists all target stages first, then all ids;
                    // they land at event[13+2i] and event[12+2i].
                    if (event[4] == 19) {
                        event[11] = (byte) inputStream.read();
                        for (int j = 0; j < (event[11] & 0x7); ++j) {
                            event[12 + j * 2 + 1] = (byte) inputStream.read();
                        }
                        for (int j = 0; j < (event[11] & 0x7); ++j) {
                            event[12 + j * 2] = (byte) inputStream.read();
                        }
                    }
                    // Reward: event[11] is the item count, then all amounts (into event[13+2i])
                    // followed by all item ids (into event[12+2i]).
                    if (event[4] == 5) {
                        event[11] = (byte) inputStream.read();
                        for (int j = 0; j < event[11]; ++j) {
                            event[11 + j * 2 + 2] = (byte) inputStream.read();
                        }
                        for (int j = 0; j < event[11]; ++j) {
                            event[11 + j * 2 + 1] = (byte) inputStream.read();
                        }
                    }
                    // Message: event[16] text index, event[14] low six bits of the info byte,
                    // event[13] -1, event[15] 1.
                    if (event[4] == 2) {
                        event[15] = 1;
                        final int textInfo = inputStream.read();
                        event[16] = (byte) inputStream.read();
                        event[13] = -1;
                        event[14] = (byte) (textInfo & 0x3F);
                    }
                    if (event[3] == this.stage || (event[3] & 0xF0) == 0xF0) {
                        this.pendingEvents[GameScreen.pendingEventCount] = event;
                        ++GameScreen.pendingEventCount;
                    }
                }
                inputStream.close();
            }
            catch (Exception ex2) {}
            // Events whose id + stage*256 is in doneIds are marked done, so scripts finished
            // before a reload or scene change do not run again.
            for (int i = 0; i < GameScreen.pendingEventCount; ++i) {
                for (int j = 0; j < GameScreen.doneCount; ++j) {
                    final short doneId = (short) ((this.pendingEvents[i][2] & 0xFF) + (this.pendingEvents[i][3] & 0xFF) * 256);
                    if (this.doneIds[j] == doneId) {
                        this.pendingEvents[i][5] |= 0x8;
                        break;
                    }
                }
            }
        }
        catch (Exception ex) {}
    }

    /**
     * loadMap must run first: it sets tileSetCount, the map bounds and defaultTile used below. The
     * stage's strings are reloaded last.
     */
    public void loadLevel(final short level) {
        this.loadMap(level);
        try {
            final InputStream inputStream = this.getClass().getResourceAsStream("/ojm");
            inputStream.read();
            inputStream.read();
            inputStream.read();
            final int setCount = inputStream.read();
            inputStream.read();
            // Skips the rest of the set size table and the data of earlier sets, using the sizes
            // of the first tileSetCount sets.
            int skip = setCount * 2;
            for (int i = 0; i < GameScreen.tileSetCount; ++i) {
                skip += inputStream.read() * 256 + inputStream.read() - 1;
            }
            ++skip;
            inputStream.skip(skip);
            // firstSize and secondSize are the stored grid dimensions; the orientation bits below
            // decide which of them counts lines.
            final int firstSize = inputStream.read();
            final int secondSize = inputStream.read();
            // 24-bit big-endian value.
            GameScreen.mapOffset = inputStream.read() * 65536 + inputStream.read() * 256 + inputStream.read();
            final byte baseTile = (byte) inputStream.read();
            // Walkable tile list. The map's base tile inside it is replaced by the level's
            // defaultTile, so tile tests accept the override as ground.
            this.solidTiles = new byte[inputStream.read()];
            inputStream.read(this.solidTiles);
            for (int j = 0; j < this.solidTiles.length; ++j) {
                if (this.solidTiles[j] == (baseTile & 0x7F) && GameScreen.defaultTile != -1) {
                    this.solidTiles[j] = (byte) (GameScreen.defaultTile & 0x7F);
                }
            }
            if (GameScreen.defaultTile == -1) {
                GameScreen.defaultTile = baseTile;
            }
            inputStream.read();
            inputStream.read();
            final int flags = inputStream.read();
            // Only the window between the level bounds is copied. Example: mapMinX 32 and mapMaxX
            // 160 give columns 2 to 10, so tileCols is 9.
            final int minRow = GameScreen.mapMinY / 16;
            final int minCol = GameScreen.mapMinX / 16;
            final int maxRow = GameScreen.mapMaxY / 16;
            final int maxCol = GameScreen.mapMaxX / 16;
            GameScreen.tileCols = (short) (maxCol - minCol + 1);
            GameScreen.tileRows = (short) (maxRow - minRow + 1);
            this.tileMap = new byte[GameScreen.tileCols * GameScreen.tileRows];
            int lineCount;
            int lineLength;
            // Orientation (flags & 3): 0 rows as stored, 3 rows right to left, 1 each line is a
            // column read bottom up, 2 lines are columns in reverse column order read top down.
            // For 1 and 2 a line is a column, so the two sizes swap roles.
            if ((flags & 0x3) != 0x1 && (flags & 0x3) != 0x2) {
                lineCount = secondSize;
                lineLength = firstSize;
            }
            else {
                lineCount = firstSize;
                lineLength = secondSize;
            }
            final byte[] line = new byte[lineLength];
            for (int k = 0; k < lineCount; ++k) {
                inputStream.read(line);
                // Flag 0x4 mirrors each line: a 0x7F byte in the right half takes the byte at the
                // mirrored left position. With lineLength 10, byte 9 copies byte 0 and byte 5
                // copies byte 4.
                if ((flags & 0x4) > 0) {
                    for (int l = 0; l < lineLength / 2; ++l) {
                        if ((line[lineLength - 1 - l] & 0xFF) == 0x7F) {
                            line[lineLength - 1 - l] = line[l];
                        }
                    }
                }
                if ((flags & 0x3) == 0x0 && k >= minRow && k <= maxRow) {
                    for (int col = minCol; col <= maxCol; ++col) {
                        this.tileMap[col - minCol + (k - minRow) * GameScreen.tileCols] = line[col];
                    }
                }
                if ((flags & 0x3) == 0x3 && k >= minRow && k <= maxRow) {
                    for (int col = minCol; col <= maxCol; ++col) {
                        this.tileMap[col - minCol + (k - minRow) * GameScreen.tileCols] = line[lineLength - 1 - col];
                    }
                }
                if ((flags & 0x3) == 0x1 && k >= minCol && k <= maxCol) {
                    for (int row = minRow; row <= maxRow; ++row) {
                        this.tileMap[k - minCol + (row - minRow) * GameScreen.tileCols] = line[lineLength - 1 - row];
                    }
                }
                if ((flags & 0x3) == 0x2 && lineCount - 1 - k >= minCol && lineCount - 1 - k <= maxCol) {
                    for (int row = minRow; row <= maxRow; ++row) {
                        this.tileMap[lineCount - 1 - k - minCol + (row - minRow) * GameScreen.tileCols] = line[row];
                    }
                }
            }
            inputStream.close();
        }
        catch (Exception ex) {}
        this.loadText();
    }

    /**
     * Decodes imageData[index]. Afterwards the bytes of images 0, 2, 5 and 6 are released, so each
     * of those can be built only once per loadImageTable.
     */
    public static final Image loadImage(final int index) {
        final Image image = Image.createImage(GameScreen.imageData[index], 0, GameScreen.imageData[index].length);
        if (index < 7 && index != 3 && index != 4 && index != 1) {
            GameScreen.imageData[index] = null;
        }
        return image;
    }

    /**
     * Palette 255 means no patch. Otherwise the palette bytes after its two-byte offset are
     * written into the image from that offset on, and the change stays in imageData for later
     * loads. Example: offset bytes 0x01, 0x2C give 300, so palette byte 2 goes to 300.
     */
    public static final Image loadPatchedImage(final int index, final int palette) {
        if (palette != 255) {
            final int offset = GameScreen.paletteData[palette][0] * 256 + GameScreen.paletteData[palette][1];
            // writes the "PLTE" chunk tag before the palette bytes
            GameScreen.imageData[index][offset - 4] = 80;
            GameScreen.imageData[index][offset - 3] = 76;
            GameScreen.imageData[index][offset - 2] = 84;
            GameScreen.imageData[index][offset - 1] = 69;
            for (int i = 2; i < GameScreen.paletteData[palette].length; ++i) {
                GameScreen.imageData[index][offset - 2 + i] = GameScreen.paletteData[palette][i];
            }
        }
        return loadImage(index);
    }

    /**
     * Reads /ojd and unmasks the strings of the current stage into texts; global strings keep what
     * they already hold, and other stages' slots are cleared.
     */
    public final void loadText() {
        final byte[] raw = new byte[514];
        final byte[] utf8 = new byte[1000];
        int checksum = 0;
        int indexSum = 0;
        int found = 0;
        final long currentTimeMillis = System.currentTimeMillis();
        try {
            final InputStream inputStream = this.getClass().getResourceAsStream("/ojd");
            inputStream.read();
            inputStream.read();
            inputStream.read();
            // Header: string count, then the four-byte dataLength.
            final int count = inputStream.read() * 256 + inputStream.read();
            GameScreen.dataLength = inputStream.read() * 256 + inputStream.read();
            GameScreen.dataLength *= 65536;
            GameScreen.dataLength += inputStream.read() * 256 + inputStream.read();
            final byte[] textStages = new byte[count];
            final byte[] textLengths = new byte[count];
            inputStream.read(textStages);
            // Stage bytes are delta-coded: stored 0, 0, 1, 0, 2 become 0, 0, 1, 1, 3.
            for (int i = 1; i < count; ++i) {
                textStages[i] += textStages[i - 1];
            }
            inputStream.read(textLengths);
            int blockSize;
            // Strings come in blocks: a big-endian index for the first string, a count, then that
            // many strings of textLengths[i] two-byte characters.
            for (int j = 0; j < count; j += blockSize) {
                final int firstIndex = inputStream.read() * 256 + inputStream.read();
                indexSum += firstIndex;
                blockSize = inputStream.read();
                for (int k = 0; k < blockSize; ++k) {
                    int length = 0;
                    inputStream.read(raw, 0, (textLengths[j + k] & 0xFF) * 2);
                    for (int l = 0; l < (textLengths[j + k] & 0xFF); ++l) {
                        // Each pair is XORed with fixed masks and read as a 16-bit character, low
                        // byte first.
                        checksum += (raw[l * 2] & 0xFF) + (raw[l * 2 + 1] & 0xFF);
                        raw[l * 2] ^= 0xC;
                        raw[l * 2 + 1] ^= 0x85;
                        // A zero high byte is copied as one byte; any other value is written in
                        // UTF-8's three-byte form from high<<8 | low.
                        if (raw[l * 2 + 1] == 0) {
                            utf8[length++] = raw[l * 2];
                        }
                        else {
                            utf8[length++] = (byte) (0xE0 | (raw[l * 2 + 1] >> 4 & 0xF));
                            utf8[length++] = (byte) (0x80 | ((raw[l * 2 + 1] << 2) & 0x3C) | (raw[l * 2] >> 6 & 0x3));
                            utf8[length++] = (byte) (0x80 | (raw[l * 2] & 0x3F));
                        }
                    }
                    utf8[length] = 0;
                    if ((textStages[j + k] & 0xFF) == this.stage) {
                        GameScreen.texts[firstIndex + k] = new String(utf8, 0, length, "UTF-8");
                        found = 1;
                    }
                    else {
                        // Reading stops at the first non-matching string after a match, so only
                        // one contiguous run of the current stage's strings is loaded.
                        if (found != 0) {
                            inputStream.close();
                            this.checksum = checksum;
                            return;
                        }
                        // Global strings (stage byte 0xF_) are left as they were.
                        if ((textStages[j + k] & 0xF0) != 0xF0) {
                            GameScreen.texts[firstIndex + k] = null;
                        }
                    }
                }
            }
            inputStream.close();
        }
        catch (Exception ex) {}
        if (this.stage == 240) {
            GameScreen.loadTime = (int) (System.currentTimeMillis() - currentTimeMillis) * 1000 / indexSum;
        }
        this.checksum = checksum;
    }

    /**
     * Loads every palette and the image bytes chosen by mask from /ojp: bit n of mask selects
     * image firstIndex+n. Example: firstIndex 20 with mask 0b101 fills imageData[20] and
     * imageData[22] and leaves other entries as they were.
     */
    public void loadImageTable(final int firstIndex, long mask) {
        try {
            final InputStream inputStream = GameMidlet.midletInstance.getClass().getResourceAsStream("/ojp");
            inputStream.read();
            inputStream.read();
            inputStream.read();
            final int total = inputStream.read();
            final int paletteCount = inputStream.read();
            // imageData is created once and kept across calls, so later calls add images; the
            // palette table is replaced on every call.
            if (GameScreen.imageData == null) {
                GameScreen.imageData = new byte[total - paletteCount][];
            }
            GameScreen.paletteData = new byte[paletteCount][];
            final short[] sizes = new short[total];
            long bit = 1L;
            for (int i = 0; i < total; ++i) {
                sizes[i] = (short) (inputStream.read() * 256 + inputStream.read());
                if (i < paletteCount) {
                    GameScreen.paletteData[i] = new byte[sizes[i]];
                }
                if (i >= firstIndex + paletteCount) {
                    if ((bit & mask) > 0L) {
                        GameScreen.imageData[i - paletteCount] = new byte[sizes[i]];
                    }
                    bit <<= 1;
                }
            }
            long readBit = 1L;
            // Each entry is preceded by one byte that is dropped. Palettes are read, selected
            // images are read and their mask bit cleared, everything else is skipped, and the loop
            // ends once every selected image has been read. With mask 0 nothing is read and the
            // new palette arrays stay zero-filled.
            for (int j = 0; j < total && mask > 0L; ++j) {
                inputStream.read();
                if (j >= firstIndex + paletteCount) {
                    if ((readBit & mask) > 0L) {
                        inputStream.read(GameScreen.imageData[j - paletteCount]);
                        mask &= ~readBit;
                    }
                    else {
                        inputStream.skip(sizes[j]);
                    }
                    readBit <<= 1;
                }
                else if (j < paletteCount) {
                    inputStream.read(GameScreen.paletteData[j]);
                }
                else {
                    inputStream.skip(sizes[j]);
                }
            }
            inputStream.close();
            System.gc();
        }
        catch (Exception ex) {}
    }

    /**
     * HUD icon for the current weapon, each weapon with its own image and palette.
     */
    public static final void selectWeaponImage() {
        if (GameScreen.weapon == 0) {
            GameScreen.weaponImage = loadPatchedImage(34, 33);
        }
        else if (GameScreen.weapon == 1) {
            GameScreen.weaponImage = loadPatchedImage(35, 35);
        }
        else {
            GameScreen.weaponImage = loadPatchedImage(36, 34);
        }
    }

    /**
     * Cuts tile sheet image 6 (palette 1) into 16×16 images in row-major order, rounding partial
     * tiles up. Example: a 128×48 sheet gives 8 columns and 3 rows, and tile 10 comes from (32,
     * 16). Also loads the shot, impact and sprite-hit marker images.
     */
    public static final void loadTiles() {
        GameScreen.tileSheet = loadPatchedImage(6, 1);
        final int columns = (GameScreen.tileSheet.getWidth() + 16 - 1) / 16;
        final int rows = (GameScreen.tileSheet.getHeight() + 16 - 1) / 16;
        GameScreen.tileImages = new Image[columns * rows];
        for (int i = 0; i < columns * rows; ++i) {
            GameScreen.tileImages[i] = Image.createImage(GameScreen.tileSheet, i % columns * 16, i / columns * 16, 16, 16, Sprite.TRANS_NONE);
        }
        // The sheet is no longer needed once its tiles exist.
        GameScreen.tileSheet = null;
        GameScreen.explosionImage = loadImage(18);
        GameScreen.hitImage = loadImage(21);
        GameScreen.crossImage = loadImage(42);
    }

    /**
     * Draws the visible part of tileMap. A tile byte has its index in the low seven bits and a
     * horizontal mirror flag in bit 0x80 (drawn with TRANS_MIRROR). Positions outside the grid draw
     * tile 80.
     */
    public final void drawTileMap(final Graphics graphics, final int tileWidth, final int tileHeight, final int offsetX, final int offsetY, final int viewWidth, final int viewHeight) {
        // Visible grid range; the last column and row round up so a partly visible tile at the far
        // edge is drawn.
        final int firstCol = offsetX / tileWidth;
        final int lastCol = (offsetX + viewWidth - 1 + (tileWidth - 1)) / tileWidth;
        final int firstRow = offsetY / tileHeight;
        final int lastRow = (offsetY + viewHeight - 1 + (tileHeight - 1)) / tileHeight;
        // drawX starts one tile before the first column because it is advanced before each draw.
        // Example: cameraX - mapMinX of 37 gives firstCol 2 and a start of 32 - 37 - 16 = -21, so
        // the first tile lands at x -5.
        int drawX = firstCol * tileWidth - (GameScreen.cameraX - GameScreen.mapMinX) - tileHeight;
        int drawY = firstRow * tileHeight - (GameScreen.cameraY - GameScreen.mapMinY);
        // Tiles 127 and 80 get the defaultTile drawn underneath first.
        final byte[] backgroundTiles = { 127, 80 };
        for (int row = firstRow; row <= lastRow; ++row) {
            for (int col = firstCol; col <= lastCol; ++col) {
                byte tile;
                if (col < GameScreen.tileCols && row < GameScreen.tileRows && col >= 0 && row >= 0) {
                    tile = this.tileMap[row * GameScreen.tileCols + col];
                }
                else {
                    tile = 80;
                }
                drawX += tileWidth;
                for (int k = 0; k < backgroundTiles.length; ++k) {
                    if (backgroundTiles[k] == (tile & 0x7F) && (GameScreen.defaultTile & 0x7F) < GameScreen.tileImages.length) {
                        final Image image = GameScreen.tileImages[GameScreen.defaultTile & 0x7F];
                        if ((GameScreen.defaultTile & 0x80) != 0x0) {
                            graphics.drawRegion(image, 0, 0, tileWidth, tileHeight, Sprite.TRANS_MIRROR, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        graphics.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                }
                Image tileImage;
                // An index beyond the tile set draws nothing over the background.
                if ((tile & 0x7F) < GameScreen.tileImages.length) {
                    tileImage = GameScreen.tileImages[tile & 0x7F];
                }
                else {
                    tileImage = null;
                }
                if (null != tileImage) {
                    if ((tile & 0x80) != 0x0) {
                        graphics.drawRegion(tileImage, 0, 0, tileWidth, tileHeight, Sprite.TRANS_MIRROR, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    }
                    else {
                        graphics.drawImage(tileImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            drawY += tileHeight;
            drawX = firstCol * tileWidth - (GameScreen.cameraX - GameScreen.mapMinX) - tileWidth;
        }
    }

    /**
     * Applies one key press: '*' toggles autofire for weapon 0, '#' cycles weapons, 5 or -20
     * starts firing, -21 toggles the objective panel, -22 opens the menu, and direction keys start
     * walking. Returns 2 when walking ahead touches a map object that activates an event.
     */
    public final byte handleAction(final int key) {
        final int gameAction = this.getGameAction(key);
        if (key == Canvas.KEY_STAR && GameScreen.weapon != 1 && GameScreen.weapon != 2) {
            GameScreen.autoFire = !GameScreen.autoFire;
            GameScreen.firing = !GameScreen.firing;
        }
        // A new weapon drops the cached player, gun and attack images, so they reload with that
        // weapon's art.
        if (key == Canvas.KEY_POUND) {
            GameScreen.autoFire = false;
            if (++GameScreen.weapon > GameScreen.maxWeapon) {
                GameScreen.weapon = 0;
            }
            if (GameScreen.weapon == 0) {
                GameScreen.weaponImage = loadPatchedImage(34, 33);
            }
            else if (GameScreen.weapon == 1) {
                GameScreen.weaponImage = loadPatchedImage(35, 35);
            }
            else if (GameScreen.weapon == 2) {
                GameScreen.weaponImage = loadPatchedImage(36, 34);
            }
            GameScreen.playerImage = null;
            GameScreen.gunImage = null;
            GameScreen.attackImage = null;
        }
        // Firing needs ammo and autofire off; drawPlayer consumes fireState. Weapon 2 also sets
        // reloadPending and fireHeld, so beams keep firing while the key is held.
        if ((key == Canvas.KEY_NUM5 || key == -20) && !GameScreen.autoFire && this.ammo[GameScreen.weapon] > 0) {
            if (GameScreen.fireState == 0) {
                GameScreen.fireState = 1;
            }
            if (GameScreen.weapon == 2) {
                GameScreen.reloadPending = true;
                GameScreen.fireHeld = true;
            }
        }
        if (key == -21) {
            GameScreen.showPanel = !GameScreen.showPanel;
        }
        if (key == -22) {
            GameMidlet.midletInstance.menuCanvas.resumeScreen = this;
            GameMidlet.midletInstance.menuCanvas.resetMenu();
            GameScreen.display.setCurrent(GameMidlet.midletInstance.menuCanvas);
        }
        if (Canvas.UP == gameAction) {
            GameScreen.playerState = 0;
            GameScreen.facing = 3;
        }
        else if (Canvas.DOWN == gameAction) {
            GameScreen.playerState = 0;
            GameScreen.facing = 0;
        }
        else if (Canvas.LEFT == gameAction && key != -22) {
            GameScreen.playerState = 0;
            GameScreen.facing = 1;
        }
        else if (Canvas.RIGHT == gameAction && key != -21) {
            GameScreen.playerState = 0;
            GameScreen.facing = 2;
        }
        // Mask 18 tests trigger bits 2 and 16 one step ahead. A hit stops the walk and marks the
        // key idle, so paint resets input on the next frame.
        if (!this.keyIdle && this.hitTestArea(GameScreen.facing, GameScreen.playerX, GameScreen.playerY, 18)) {
            GameScreen.playerState = 1;
            this.keyIdle = true;
            return 2;
        }
        return 0;
    }

    /**
     * Called by paint once a held key has been released: stands the player up and cancels every
     * fire state.
     */
    public final byte resetInput(final int key) {
        if (GameScreen.playerState == 0) {
            GameScreen.playerState = 1;
        }
        GameScreen.fireHeld = false;
        if (GameScreen.firing) {
            GameScreen.firing = false;
        }
        if (GameScreen.fireState != 0) {
            GameScreen.fireState = 0;
        }
        if (GameScreen.chargeStep != 0) {
            GameScreen.chargeStep = 0;
        }
        return 0;
    }

    /**
     * True when the world pixel lies inside the map and its tile is in solidTiles; tile 127 is
     * tested as defaultTile. Callers need true to step, so any point outside the map blocks.
     * Example: with mapMinX 0 and mapMaxX 160, x 175 is inside and x 176 is not.
     */
    public final boolean isSolidAt(final int x, final int y) {
        if (x < GameScreen.mapMinX || x >= GameScreen.mapMaxX + 16 || y < GameScreen.mapMinY || y >= GameScreen.mapMaxY + 16) {
            return false;
        }
        byte tile = this.tileMap[GameScreen.tileCols * ((y - GameScreen.mapMinY) / 16) + (x - GameScreen.mapMinX) / 16];
        if ((tile & 0x7F) == 127) {
            tile = GameScreen.defaultTile;
        }
        for (short i = 0; i < this.solidTiles.length; ++i) {
            if ((tile & 0x7F) == (this.solidTiles[i] & 0x7F)) {
                return true;
            }
        }
        return false;
    }

    /**
     * While walking, cycles animFrame through 0 to 3 and tries one step in the facing direction.
     */
    public final boolean updatePlayerAnim() {
        if (GameScreen.playerState == 0) {
            if (++GameScreen.animFrame > 3) {
                GameScreen.animFrame = 0;
            }
            this.movePlayer(GameScreen.facing, 2, 2);
        }
        return false;
    }

    /**
     * Moves one moveStep in the given facing if both probe points on the leading edge of the feet
     * box are walkable. Each axis changes only if the sprite stays inside the loaded grid. Returns
     * whether it moved. Example: at (30, 50) facing right, the new x is 36 and both probes sit at
     * (49, 69).
     */
    public final boolean movePlayer(final int direction, final int speedX, final int speedY) {
        final int[] stepX = { 0, -GameScreen.moveStep, GameScreen.moveStep, 0 };
        final int[] stepY = { GameScreen.moveStep, 0, 0, -GameScreen.moveStep };
        final int newX = GameScreen.playerX + stepX[direction];
        final int newY = GameScreen.playerY + stepY[direction];
        final int[] firstX = { GameScreen.hitOffsetX + 1, GameScreen.hitOffsetX + 1, GameScreen.hitOffsetX + GameScreen.hitWidth - 1, GameScreen.hitOffsetX + 1 };
        final int[] firstY = { GameScreen.hitOffsetY + GameScreen.hitHeight - 1, GameScreen.hitOffsetY + 1, GameScreen.hitOffsetY + 1, GameScreen.hitOffsetY + 1 };
        final int[] secondX = { GameScreen.hitOffsetX + GameScreen.hitWidth - 1, GameScreen.hitOffsetX + 1, GameScreen.hitOffsetX + GameScreen.hitWidth - 1, GameScreen.hitOffsetX + GameScreen.hitWidth - 1 };
        final int[] secondY = { GameScreen.hitOffsetY + GameScreen.hitHeight - 1, GameScreen.hitOffsetY + GameScreen.hitHeight - 1, GameScreen.hitOffsetY + GameScreen.hitHeight - 1, GameScreen.hitOffsetY + 1 };
        if (this.isSolidAt(newX + firstX[direction], newY + firstY[direction]) && this.isSolidAt(newX + secondX[direction], newY + secondY[direction])) {
            boolean moved = false;
            if (newX >= GameScreen.mapMinX && newX + GameScreen.playerWidth <= GameScreen.mapMinX + GameScreen.tileCols * 16 && newX != GameScreen.playerX) {
                moved = true;
                GameScreen.playerX = newX;
            }
            if (newY >= GameScreen.mapMinY && newY + GameScreen.playerHeight <= GameScreen.mapMinY + GameScreen.tileRows * 16 && newY != GameScreen.playerY) {
                moved = true;
                GameScreen.playerY = newY;
            }
            return moved;
        }
        return false;
    }

    /**
     * Scrolls the camera one pixel at a time until the box keeps 40 pixels from the left and top
     * edges and 40 plus its size from the right and bottom, never past the map bounds. Example: on
     * a 176-wide screen, an 18-wide player scrolls the view right once x - cameraX exceeds 118.
     */
    public final boolean clampCamera(final int x, final int y, final int width, final int height) {
        boolean moved = false;
        short cameraX = GameScreen.cameraX;
        short cameraY = GameScreen.cameraY;
        while (x - cameraX < 40 && cameraX > GameScreen.mapMinX) {
            --cameraX;
            moved = true;
        }
        while (x - cameraX > this.getWidth() - 40 - width && cameraX < GameScreen.mapMaxX - this.getWidth() + 16) {
            ++cameraX;
            moved = true;
        }
        while (y - cameraY < 40 && cameraY > GameScreen.mapMinY) {
            --cameraY;
            moved = true;
        }
        while (y - cameraY > this.getHeight() - 40 - height && cameraY < GameScreen.mapMaxY - this.getHeight() + 16) {
            ++cameraY;
            moved = true;
        }
        GameScreen.cameraX = cameraX;
        GameScreen.cameraY = cameraY;
        return moved;
    }

    /**
     * Advances the player for this frame (walk step, camera, firing), then draws one frame by
     * clipping to the player's box and offsetting a vertical strip. The strip and row come from
     * weapon, state and facing.
     */
    public final void drawPlayer(final Graphics graphics) {
        this.updatePlayerAnim();
        this.clampCamera(GameScreen.playerX, GameScreen.playerY, GameScreen.playerWidth, GameScreen.playerHeight);
        if (this.ammo[GameScreen.weapon] == 0) {
            GameScreen.firing = false;
        }
        // Weapon 2 with fire held refires once the previous bullet has ended.
        if (GameScreen.fireHeld && GameScreen.playerState == 1 && GameScreen.reloadPending) {
            this.fireBullet();
            GameScreen.reloadPending = false;
        }
        if (GameScreen.autoFire) {
            this.fireBullet();
        }
        // Weapon 1 winds up: firing shows the throw frames while chargeStep climbs, and the
        // grenade leaves at step 4. Weapon 0 fires every frame until release clears fireState.
        if (GameScreen.fireState >= 1) {
            if (GameScreen.weapon == 1) {
                if (GameScreen.playerState == 1) {
                    GameScreen.firing = true;
                    if (GameScreen.chargeStep >= 4) {
                        this.fireBullet();
                        GameScreen.chargeStep = 0;
                        GameScreen.fireState = 0;
                        GameScreen.firing = false;
                    }
                }
            }
            else if (GameScreen.weapon == 2) {
                if (!GameScreen.fireHeld && GameScreen.playerState == 1) {
                    this.fireBullet();
                }
            }
            else {
                this.fireBullet();
            }
        }
        // Walk strips hold four frames per facing, so the row is facing*4 + animFrame. Facing 2,
        // frame 1 is row 9, drawn 225 pixels up.
        final int frameY = -(GameScreen.facing * 4 + GameScreen.animFrame) * GameScreen.playerHeight;
        final int screenX = GameScreen.playerX - GameScreen.cameraX;
        final int screenY = GameScreen.playerY - GameScreen.cameraY;
        graphics.setClip(screenX, screenY, GameScreen.playerWidth, GameScreen.playerHeight);
        if (GameScreen.attackImage == null) {
            if (GameScreen.weapon == 0) {
                GameScreen.attackImage = loadPatchedImage(22, 16);
            }
            else if (GameScreen.weapon == 1) {
                GameScreen.attackImage = loadPatchedImage(23, 18);
            }
            else {
                GameScreen.attackImage = loadPatchedImage(8, 14);
            }
        }
        // Weapons 0 and 2 use a two-frame attack per facing, rows facing*2 + chargeFrame.
        if (GameScreen.firing && GameScreen.playerState == 1 && GameScreen.weapon != 1) {
            final int attackY = -(GameScreen.facing * 2 + this.chargeFrame) * GameScreen.playerHeight;
            graphics.drawImage(GameScreen.attackImage, screenX, screenY + attackY, Graphics.TOP | Graphics.LEFT);
            if (++this.chargeFrame > 1) {
                this.chargeFrame = 0;
            }
        }
        else if (GameScreen.firing && GameScreen.playerState == 1 && GameScreen.weapon == 1) {
            // Weapon 1 throw frames: four per facing, indexed by chargeStep.
            final int throwY = -(GameScreen.facing * 4 + GameScreen.chargeStep) * GameScreen.playerHeight;
            graphics.drawImage(GameScreen.attackImage, screenX, screenY + throwY, Graphics.TOP | Graphics.LEFT);
            ++GameScreen.chargeStep;
        }
        else if (GameScreen.playerState == 1) {
            this.drawPlayerSprite(graphics);
        }
        else if (GameScreen.firing && GameScreen.playerState == 0) {
            if (GameScreen.fireImage == null) {
                GameScreen.fireImage = loadPatchedImage(17, 23);
            }
            graphics.drawImage(GameScreen.fireImage, screenX, screenY + frameY, Graphics.TOP | Graphics.LEFT);
        }
        else if (GameScreen.playerState == 7) {
            final int[] shakeX = { 0, 2, -2, 0 };
            final int[] shakeY = { -2, 0, 0, 2 };
            if (GameScreen.hurtImage == null) {
                GameScreen.hurtImage = loadPatchedImage(10, 17);
            }
            graphics.setClip(screenX + shakeX[GameScreen.facing] * this.shakeToggle, screenY + shakeY[GameScreen.facing] * this.shakeToggle, GameScreen.playerWidth, GameScreen.playerHeight);
            graphics.drawImage(GameScreen.hurtImage, screenX + shakeX[GameScreen.facing] * this.shakeToggle, screenY + shakeY[GameScreen.facing] * this.shakeToggle - GameScreen.playerHeight * GameScreen.facing, Graphics.TOP | Graphics.LEFT);
            this.shakeToggle = 1 - this.shakeToggle;
            ++this.frameCounter;
            if (this.frameCounter > 1) {
                GameScreen.playerState = 1;
            }
        }
        else {
            if (GameScreen.playerImage == null) {
                if (GameScreen.weapon == 2) {
                    GameScreen.playerImage = loadPatchedImage(7, 22);
                }
                else {
                    GameScreen.playerImage = loadPatchedImage(4, 21);
                }
            }
            graphics.drawImage(GameScreen.playerImage, screenX, screenY + frameY, Graphics.TOP | Graphics.LEFT);
        }
        // Restores the full-screen clip for later drawing.
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
    }

    /**
     * Resets the patrol step count. Only when the player is out of range and the flip state's high
     * byte is 1, it swaps between facing right (529, state 257) and left (273, state 256).
     */
    public final void flipSprite(final short[] sprite) {
        sprite[12] &= 0xFF00;
        if (sprite[20] == 0 && (sprite[14] & 0xFF00) == 0x100) {
            if ((sprite[14] & 0xFF) == 0x0) {
                sprite[14] = 257;
                sprite[11] = 529;
            }
            else {
                sprite[14] = 256;
                sprite[11] = 273;
            }
        }
    }

    /**
     * Per-frame AI for on-screen live sprites, chosen by type: 2 patrols, 0 chases the player when
     * close and patrols otherwise, 3 and 4 turn to face the player, and other types do nothing
     * here.
     */
    public final void updateAi(final short[] sprite) {
        if (sprite[24] != 1) {
            return;
        }
        final int centerX = sprite[7] + sprite[9] / 2;
        final int centerY = sprite[8] + sprite[10] / 2;
        final int playerCenterX = GameScreen.playerX + GameScreen.playerWidth / 2;
        final int playerCenterY = GameScreen.playerY + GameScreen.playerHeight / 2;
        if (sprite[18] == 1 && sprite[20] == 0) {
            if (sprite[15] == 2) {
                int moveX = 0;
                int moveY = 0;
                // Direction bits in sprite[11] become a step of sprite[13] pixels.
                if ((sprite[11] & ~0xFF & 0x100) != 0x0) {
                    moveX = -sprite[13];
                }
                if ((sprite[11] & ~0xFF & 0x200) != 0x0) {
                    moveX = sprite[13];
                }
                if ((sprite[11] & ~0xFF & 0x400) != 0x0) {
                    moveY = -sprite[13];
                }
                if ((sprite[11] & ~0xFF & 0x800) != 0x0) {
                    moveY = sprite[13];
                }
                if (sprite[20] == 0) {
                    ++sprite[23];
                }
                // Reverses when either bottom corner of the next position is not walkable, or when
                // the stuck count reaches stuckLimit.
                if (!this.isSolidAt(sprite[7] + moveX, sprite[8] + sprite[10] - 1 + moveY) || !this.isSolidAt(sprite[7] + sprite[9] - 1 + moveX, sprite[8] + sprite[10] - 1 + moveY) || sprite[23] >= GameScreen.stuckLimit) {
                    this.flipSprite(sprite);
                    sprite[23] = 0;
                }
                if ((sprite[11] & 0xF0 & 0x1) != 0x0 && (sprite[11] & 0xF0 & 0x10) != 0x0 && this.isSolidAt(sprite[7] + moveX + GameScreen.cameraX, sprite[8] + moveY + sprite[13] + GameScreen.cameraY) && this.isSolidAt(sprite[7] + sprite[9] - 1 + moveX + GameScreen.cameraX, sprite[8] + moveY + sprite[13] + GameScreen.cameraY) && this.isSolidAt(sprite[7] + moveX + GameScreen.cameraX, sprite[8] + sprite[10] - 1 + moveY + sprite[13] + GameScreen.cameraY) && this.isSolidAt(sprite[7] + sprite[9] - 1 + moveX + GameScreen.cameraX, sprite[8] + sprite[10] - 1 + moveY + sprite[13] + GameScreen.cameraY)) {
                    this.flipSprite(sprite);
                    return;
                }
                // A sprite with the player in range stays in place.
                if (sprite[20] == 0) {
                    sprite[7] += moveX;
                    sprite[8] += moveY;
                }
                // Counts patrol steps against the limit in the high byte and flips when it is
                // reached.
                ++sprite[12];
                if (sprite[12] >> 8 <= (sprite[12] & 0xFF)) {
                    this.flipSprite(sprite);
                }
            }
            else if (sprite[15] != 4 && sprite[15] != 3) {
                if (sprite[15] != 0) {
                    return;
                }
                int moveX = 0;
                int moveY = 0;
                if ((sprite[11] & ~0xFF & 0x100) != 0x0) {
                    moveX = -sprite[13];
                }
                if ((sprite[11] & ~0xFF & 0x200) != 0x0) {
                    moveX = sprite[13];
                }
                if ((sprite[11] & ~0xFF & 0x400) != 0x0) {
                    moveY = -sprite[13];
                }
                if ((sprite[11] & ~0xFF & 0x800) != 0x0) {
                    moveY = sprite[13];
                }
                // Within chaseRange, steps toward the player along a walkable direction whose
                // probe point is closest by Manhattan distance, but only while farther than the
                // sprite's range on that axis. If none qualifies, the remaining branches pick an
                // open direction from which sides are walkable.
                if (Math.abs(centerX - playerCenterX) <= GameScreen.chaseRange && Math.abs(centerY - playerCenterY) <= GameScreen.chaseRange) {
                    final int leftX = centerX - sprite[13];
                    final int rightX = centerX + sprite[13];
                    final int downY = centerY + sprite[13];
                    final int upY = centerY - sprite[13];
                    final int leftDistance = Math.abs(leftX - playerCenterX) + Math.abs(centerY - playerCenterY);
                    final int rightDistance = Math.abs(rightX - playerCenterX) + Math.abs(centerY - playerCenterY);
                    final int downDistance = Math.abs(downY - playerCenterY) + Math.abs(centerX - playerCenterX);
                    final int upDistance = Math.abs(upY - playerCenterY) + Math.abs(centerX - playerCenterX);
                    if (this.isSolidAt(leftX, centerY) && (leftDistance <= rightDistance || !this.isSolidAt(rightX, centerY)) && (leftDistance <= downDistance || !this.isSolidAt(centerX, downY)) && (leftDistance <= upDistance || !this.isSolidAt(centerX, upY)) && Math.abs(centerX - playerCenterX) > sprite[22] && Math.abs(centerX - playerCenterX) <= GameScreen.chaseRange) {
                        // Direction codes: 273 left, 529 right, 1042 up, 2066 down (bits 0x100,
                        // 0x200, 0x400, 0x800 in the high byte).
                        sprite[11] = 273;
                        sprite[7] -= sprite[13];
                    }
                    else if (this.isSolidAt(rightX, centerY) && (rightDistance <= leftDistance || !this.isSolidAt(leftX, centerY)) && (rightDistance <= downDistance || !this.isSolidAt(centerX, downY)) && (rightDistance <= upDistance || !this.isSolidAt(centerX, upY)) && Math.abs(centerX - playerCenterX) > sprite[22] && Math.abs(centerX - playerCenterX) <= GameScreen.chaseRange) {
                        sprite[11] = 529;
                        sprite[7] += sprite[13];
                    }
                    else if (this.isSolidAt(centerX, downY) && (downDistance <= upDistance || !this.isSolidAt(centerX, upY)) && (downDistance <= leftDistance || !this.isSolidAt(leftX, centerY)) && (downDistance <= rightDistance || !this.isSolidAt(rightX, centerY)) && Math.abs(centerY - playerCenterY) > sprite[22] && Math.abs(centerY - playerCenterY) <= GameScreen.chaseRange) {
                        sprite[11] = 2066;
                        sprite[8] += sprite[13];
                    }
                    else if (this.isSolidAt(centerX, upY) && (upDistance <= downDistance || !this.isSolidAt(centerX, downY)) && (upDistance <= leftDistance || !this.isSolidAt(leftX, centerY)) && (upDistance <= rightDistance || !this.isSolidAt(rightX, centerY)) && Math.abs(centerY - playerCenterY) > sprite[22] && Math.abs(centerY - playerCenterY) <= GameScreen.chaseRange) {
                        sprite[11] = 1042;
                        sprite[8] -= sprite[13];
                    }
                    else if (this.isSolidAt(centerX, downY) && this.isSolidAt(centerX, upY) || !this.isSolidAt(leftX, centerY)) {
                        if (this.isSolidAt(centerX, downY) && this.isSolidAt(centerX, upY) || !this.isSolidAt(rightX, centerY) || this.isSolidAt(leftX, centerY)) {
                            if (this.isSolidAt(leftX, centerY) && this.isSolidAt(rightX, centerY) || !this.isSolidAt(centerX, downY)) {
                                if ((!this.isSolidAt(leftX, centerY) || !this.isSolidAt(rightX, centerY)) && this.isSolidAt(centerX, upY) && !this.isSolidAt(centerX, downY)) {
                                    sprite[11] = 1042;
                                    sprite[8] -= sprite[13];
                                }
                            }
                            else {
                                sprite[11] = 2066;
                                sprite[8] += sprite[13];
                            }
                        }
                        else {
                            sprite[11] = 529;
                            sprite[7] += sprite[13];
                        }
                    }
                    else {
                        sprite[11] = 273;
                        sprite[7] -= sprite[13];
                    }
                    return;
                }
                // Player too far: the type 0 sprite patrols like type 2, but probes only
                // horizontally.
                if (sprite[20] == 0) {
                    ++sprite[23];
                }
                if (!this.isSolidAt(sprite[7] + moveX, sprite[8] + sprite[10] - 1) || !this.isSolidAt(sprite[7] + sprite[9] - 1 + moveX, sprite[8] + sprite[10] - 1) || sprite[23] >= GameScreen.stuckLimit) {
                    this.flipSprite(sprite);
                    sprite[23] = 0;
                }
                if ((sprite[11] & 0xF0 & 0x1) != 0x0 && (sprite[11] & 0xF0 & 0x10) != 0x0 && this.isSolidAt(sprite[7] + moveX + GameScreen.cameraX, sprite[8] + moveY + sprite[13] + GameScreen.cameraY) && this.isSolidAt(sprite[7] + sprite[9] - 1 + moveX + GameScreen.cameraX, sprite[8] + moveY + sprite[13] + GameScreen.cameraY) && this.isSolidAt(sprite[7] + moveX + GameScreen.cameraX, sprite[8] + sprite[10] - 1 + moveY + sprite[13] + GameScreen.cameraY) && this.isSolidAt(sprite[7] + sprite[9] - 1 + moveX + GameScreen.cameraX, sprite[8] + sprite[10] - 1 + moveY + sprite[13] + GameScreen.cameraY)) {
                    this.flipSprite(sprite);
                    return;
                }
                if (sprite[20] == 0) {
                    sprite[7] += moveX;
                    sprite[8] += moveY;
                }
                ++sprite[12];
                if (sprite[12] >> 8 <= (sprite[12] & 0xFF)) {
                    this.flipSprite(sprite);
                }
            }
            else {
                final int targetX = GameScreen.playerX + GameScreen.playerWidth / 2;
                final int targetY = GameScreen.playerY + GameScreen.playerHeight / 2;
                final int spriteX = sprite[7] + sprite[9] / 2;
                final int spriteY = sprite[8] + sprite[10] / 2;
                final int deltaX = targetX - spriteX;
                final int deltaY = targetY - spriteY;
                int slope = 0;
                if (deltaX != 0) {
                    // slope divides before scaling, so it is always a multiple of 100. dx 40 with
                    // dy 30 gives 0 (horizontal); with dy 50 it gives 100 (vertical).
                    slope = deltaY / deltaX * 100;
                }
                if (deltaY == 0 && deltaX == 0) {
                    return;
                }
                // Mostly horizontal offsets face left or right; otherwise the sprite faces up or
                // down.
                if ((deltaY == 0 && deltaX > 0) || (deltaX > 0 && Math.abs(slope) < 100)) {
                    sprite[11] = 529;
                }
                else if ((deltaY == 0 && deltaX < 0) || (deltaX < 0 && Math.abs(slope) < 100)) {
                    sprite[11] = 273;
                }
                else if ((deltaX == 0 && deltaY < 0) || (deltaY < 0 && Math.abs(slope) >= 100)) {
                    sprite[11] = 1042;
                }
                else if ((deltaX == 0 && deltaY > 0) || (deltaY > 0 && Math.abs(slope) >= 100)) {
                    sprite[11] = 2066;
                }
            }
        }
    }

    /**
     * Updates and draws each on-screen active sprite: AI, cooldown, then the dead image, attack
     * frames while the player is in range and the sprite was not struck in melee, or idle frames.
     */
    public final void drawSprites(final Graphics graphics) {
        for (int i = 0; i < this.activeSprites.size(); ++i) {
            final short[] sprite = (short[]) this.activeSprites.elementAt(i);
            if (sprite[24] != 1) {
                continue;
            }
            this.updateAi(sprite);
            if (sprite[21] > 0) {
                --sprite[21];
            }
            if (sprite[18] == 0) {
                this.drawDeathAnim(graphics, sprite);
            }
            else {
                final short imageId = sprite[1];
                if (this.spriteImages[imageId] == null) {
                    this.spriteImages[imageId] = loadPatchedImage(this.imageIndexTable[imageId * 3], this.imageIndexTable[imageId * 3 + 1]);
                }
                // The hurt flash counter runs from 1 through 6 and then returns to 0; tryShoot
                // does not fire while it is nonzero.
                if (sprite[25] != 0 && sprite[25]++ > 5) {
                    sprite[25] = 0;
                }
                this.drawSpriteStub(sprite, graphics, this.spriteImages[imageId]);
                // Clipping to the sprite's box lets the draw helpers offset a whole strip image
                // and show only one frame.
                graphics.setClip(sprite[7] - GameScreen.cameraX, sprite[8] - GameScreen.cameraY, sprite[9], sprite[10]);
                // Attack branch: in range (which also pauses the patrol), not struck by melee this
                // frame, and not type 5.
                if (this.inRange(sprite) && !this.tryHit(sprite) && sprite[15] != 5) {
                    if (sprite[21] == 0 && this.tryShoot(sprite)) {
                        if (sprite[15] == 2) {
                            this.drawMovingFrame(graphics, sprite, 1);
                        }
                        else if (sprite[15] == 0) {
                            this.drawFramedBelow(graphics, sprite, 1);
                        }
                        else if (sprite[15] == 3) {
                            this.drawOrientedFrame(graphics, sprite, 1);
                        }
                        else if (sprite[15] == 4) {
                            this.drawShotFrame(graphics, sprite, 3);
                        }
                    }
                    else if (sprite[15] == 2) {
                        this.drawMovingFrame(graphics, sprite, 0);
                    }
                    else if (sprite[15] == 0) {
                        this.drawFramedBelow(graphics, sprite, 0);
                    }
                    else if (sprite[15] == 3) {
                        this.drawOrientedFrame(graphics, sprite, 0);
                    }
                    else if (sprite[15] == 4) {
                        // Type 4 shows idle until the last three cooldown frames, then plays
                        // frames counted by sprite[2], which tryShoot resets to 0.
                        if (sprite[21] > 3) {
                            this.drawAlignedImage(graphics, sprite, this.spriteImages[imageId]);
                        }
                        else {
                            this.drawShotFrame(graphics, sprite, sprite[2]);
                            ++sprite[2];
                        }
                    }
                }
                else {
                    if (sprite[15] == 3) {
                        this.drawOrientedImage(graphics, sprite, this.spriteImages[imageId]);
                    }
                    else if (sprite[15] == 2) {
                        this.drawFacingImage(graphics, sprite, this.spriteImages[imageId]);
                    }
                    else if (sprite[15] == 0) {
                        this.drawDirectionalImage(graphics, sprite, this.spriteImages[imageId]);
                    }
                    else if (sprite[15] == 4) {
                        this.drawAlignedImage(graphics, sprite, this.spriteImages[imageId]);
                    }
                    else if (sprite[15] == 5) {
                        graphics.drawImage(this.spriteImages[imageId], sprite[7] - GameScreen.cameraX, sprite[8] - GameScreen.cameraY, Graphics.TOP | Graphics.LEFT);
                    }
                    // Idle sprites alternate between two frames.
                    sprite[2] = (short) (1 - sprite[2]);
                }
            }
        }
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
    }

    /**
     * Fills the first free bullet slot for the player's weapon; with all 50 slots busy, nothing
     * fires and no ammo is spent.
     */
    public final void fireBullet() {
        final int[] stepX = { 0, -GameScreen.moveStep, GameScreen.moveStep, 0 };
        final int[] stepY = { GameScreen.moveStep, 0, 0, -GameScreen.moveStep };
        final int[] muzzleX = { 7, -5, 20, 8 };
        final int[] muzzleY = { 23, 8, 8, -6 };
        if (this.ammo[GameScreen.weapon] <= 0) {
            return;
        }
        for (int i = 0; i < this.bullets.length; ++i) {
            if (this.bullets[i][1] == 0) {
                GameScreen.firing = true;
                if (GameScreen.weapon == 2) {
                    // Frees the last beam only: its slot may hold another shot by now.
                    if (this.bullets[GameScreen.lastBulletIndex][3] == 2) {
                        this.bullets[GameScreen.lastBulletIndex][1] = 0;
                    }
                    GameScreen.lastBulletIndex = i;
                }
                this.bullets[i][1] = 1;
                this.bullets[i][6] = (short) this.bulletOffsetX[GameScreen.weapon * 4 + GameScreen.facing];
                this.bullets[i][7] = (short) this.bulletOffsetY[GameScreen.weapon * 4 + GameScreen.facing];
                // Start = player + muzzle offset - velocity, so the first move puts a weapon 0
                // shot at the muzzle. Example: facing right with velocity 14, the shot starts at
                // playerX + 6 and reaches playerX + 20 after one step.
                this.bullets[i][4] = (short) (GameScreen.playerX - this.bullets[i][6] + muzzleX[GameScreen.facing]);
                this.bullets[i][5] = (short) (GameScreen.playerY - this.bullets[i][7] + muzzleY[GameScreen.facing]);
                this.bullets[i][9] = 0;
                this.bullets[i][8] = this.weaponSpeeds[GameScreen.weapon];
                this.bullets[i][2] = GameScreen.facing;
                this.bullets[i][3] = (short) GameScreen.weapon;
                this.bullets[i][10] = 0;
                this.bullets[i][11] = 0;
                this.bullets[i][12] = 0;
                this.bullets[i][13] = 0;
                this.bullets[i][14] = 1;
                --this.ammo[GameScreen.weapon];
                // While walking, one moveStep is added to the velocity, so a weapon 0 shot fired
                // right moves 20 pixels a frame.
                if (GameScreen.playerState == 0 && this.bullets[i][11] == 0) {
                    this.bullets[i][6] += stepX[GameScreen.facing];
                    this.bullets[i][7] += stepY[GameScreen.facing];
                }
                return;
            }
        }
    }

    /**
     * Bullet path test: false off screen, so bullets leaving the view stop; true on walkable tiles
     * and on the fixed list of further tile indices below.
     */
    public final boolean isPassable(final int x, final int y) {
        if (x <= GameScreen.cameraX || x >= GameScreen.cameraX + this.getWidth() || y <= GameScreen.cameraY || y >= GameScreen.cameraY + this.getHeight()) {
            return false;
        }
        byte tile = this.tileMap[GameScreen.tileCols * ((y - GameScreen.mapMinY) / 16) + (x - GameScreen.mapMinX) / 16];
        if ((tile & 0x7F) == 127) {
            tile = GameScreen.defaultTile;
        }
        for (short i = 0; i < this.solidTiles.length; ++i) {
            if ((tile & 0x7F) == (this.solidTiles[i] & 0x7F)) {
                return true;
            }
        }
        if ((tile & 0x7F) == 58 || (tile & 0x7F) == 67 || (tile & 0x7F) == 74 || (tile & 0x7F) == 96 || (tile & 0x7F) == 97 || (tile & 0x7F) == 2 || (tile & 0x7F) == 3 || (tile & 0x7F) == 15 || (tile & 0x7F) == 16 || (tile & 0x7F) == 29 || (tile & 0x7F) == 30 || (tile & 0x7F) == 31 || (tile & 0x7F) == 32 || (tile & 0x7F) == 33 || (tile & 0x7F) == 34 || (tile & 0x7F) == 60 || (tile & 0x7F) == 61 || (tile & 0x7F) == 103 || (tile & 0x7F) == 83) {
            return true;
        }
        return false;
    }

    /**
     * Steps one bullet. Hits are resolved by owner (bullet[11]: 0 player, 1 enemy shot, 4 enemy
     * grenade), then walls and the screen edge, then movement; a hit returns before moving.
     */
    public final void updateMovement(final short[] bullet) {
        if (bullet[1] != 1) {
            return;
        }
        if (bullet[11] == 0) {
            for (int i = 0; i < this.activeSprites.size(); ++i) {
                final short[] sprite = (short[]) this.activeSprites.elementAt(i);
                if (bullet[3] == 0) {
                    // A player shot hits the first live non-type-5 sprite containing the point one
                    // pixel in. The marker moves to the sprite's center, and each hit costs one
                    // hit point.
                    if (sprite[18] == 1 && bullet[4] + 1 >= sprite[7] && bullet[4] + 1 <= sprite[7] + sprite[9] && bullet[5] + 1 >= sprite[8] && bullet[5] + 1 <= sprite[8] + sprite[10] && sprite[15] != 5) {
                        bullet[13] = 1;
                        bullet[4] = (short) (sprite[7] + sprite[9] / 2 - 1);
                        bullet[5] = (short) (sprite[8] + sprite[10] / 2 - 1);
                        bullet[14] = 0;
                        if (--sprite[16] <= 0) {
                            sprite[18] = 0;
                        }
                        else {
                            sprite[25] = 1;
                        }
                        return;
                    }
                }
                else if (bullet[3] == 1) {
                    // An armed grenade destroys live sprites whose center is within 32 pixels of
                    // the blast center (offset 20, 19, about half of the 41×38 blast frame). It
                    // checks on every armed frame and does not end the grenade.
                    if (bullet[12] == 1 && sprite[18] == 1 && Math.abs(bullet[4] + 20 - (sprite[7] + sprite[9] / 2)) <= 32 && Math.abs(bullet[5] + 19 - (sprite[8] + sprite[10] / 2)) <= 32) {
                        sprite[18] = 0;
                        // bossCounter is tested before it is incremented, so the third type-5 kill
                        // (old value 2) sets reachedFlag, stores the respawn point and reopens
                        // events 3, 1 and 0.
                        if (sprite[15] == 5 && GameScreen.bossCounter++ == 2) {
                            GameScreen.reachedFlag = 1;
                            GameScreen.savedX = (short) GameScreen.playerX;
                            GameScreen.savedY = (short) GameScreen.playerY;
                            final byte[] event = this.getEvent((byte) 3);
                            this.removeDone(event);
                            this.activateEvent(event);
                            final byte[] event2 = this.getEvent((byte) 1);
                            this.removeDone(event2);
                            this.activateEvent(event2);
                            final byte[] event3 = this.getEvent((byte) 0);
                            this.removeDone(event3);
                            this.activateEvent(event3);
                        }
                    }
                }
                else if (bullet[3] == 2) {
                    // The beam area is a 34×16 or 16×34 box beside the player in screen
                    // coordinates, one per facing, widened by the sprite's size.
                    final int[] areaX = { GameScreen.playerX - GameScreen.cameraX + 5, GameScreen.playerX - GameScreen.cameraX - 34, GameScreen.playerX - GameScreen.cameraX + 23, GameScreen.playerX - GameScreen.cameraX + 8 };
                    final int[] areaY = { GameScreen.playerY - GameScreen.cameraY + 34, GameScreen.playerY - GameScreen.cameraY + 8, GameScreen.playerY - GameScreen.cameraY + 6, GameScreen.playerY - GameScreen.cameraY - 34 };
                    final int[] areaWidth = { 16, 34, 34, 16 };
                    final int[] areaHeight = { 34, 16, 16, 34 };
                    if (sprite[7] - GameScreen.cameraX >= areaX[GameScreen.facing] - sprite[9] && sprite[7] - GameScreen.cameraX <= areaX[GameScreen.facing] + areaWidth[GameScreen.facing] && sprite[8] - GameScreen.cameraY >= areaY[GameScreen.facing] - sprite[10] && sprite[8] - GameScreen.cameraY <= areaY[GameScreen.facing] + areaHeight[GameScreen.facing] && sprite[18] == 1 && sprite[15] != 5) {
                        sprite[18] = 0;
                    }
                }
            }
        }
        else if (bullet[11] == 1 && !GameScreen.respawnFlag) {
            // An enemy shot hits when its point lies inside the player frame.
            if (GameScreen.health > 0 && bullet[4] + 1 >= GameScreen.playerX && bullet[4] + 1 <= GameScreen.playerX + GameScreen.playerWidth && bullet[5] + 1 >= GameScreen.playerY && bullet[5] + 1 <= GameScreen.playerY + GameScreen.playerHeight) {
                bullet[13] = 1;
                GameScreen.health -= 4;
                if (GameScreen.playerState != 7) {
                    GameScreen.playerState = 7;
                    this.shakeToggle = 0;
                    this.frameCounter = 0;
                }
                // Death: respawn pending, a four-frame blank, weapon 0 and one life less. With no
                // lives left the game ends; otherwise health refills and the grace period starts.
                if (GameScreen.health <= 0) {
                    GameScreen.playerState = 5;
                    GameScreen.transitionTimer = 1;
                    GameScreen.weapon = 0;
                    if (--GameScreen.lives <= 0) {
                        GameScreen.gameOver = true;
                    }
                    if (!GameScreen.gameOver) {
                        GameScreen.health = GameScreen.maxHealth;
                        this.frameCounter = 0;
                        GameScreen.respawnFlag = true;
                    }
                }
                return;
            }
        }
        else if (bullet[11] == 4 && !GameScreen.respawnFlag && GameScreen.health > 0 && Math.abs(bullet[4] + 20 - (GameScreen.playerX + GameScreen.playerWidth / 2)) <= 24 && Math.abs(bullet[5] + 19 - (GameScreen.playerY + GameScreen.playerHeight / 2)) <= 24 && bullet[12] == 1) {
            GameScreen.health -= 12;
            if (GameScreen.playerState != 7) {
                GameScreen.playerState = 7;
                this.shakeToggle = 0;
                this.frameCounter = 0;
            }
            if (GameScreen.health <= 0) {
                GameScreen.playerState = 5;
                GameScreen.transitionTimer = 1;
                GameScreen.weapon = 0;
                if (--GameScreen.lives <= 0) {
                    GameScreen.gameOver = true;
                }
                if (!GameScreen.gameOver) {
                    GameScreen.health = GameScreen.maxHealth;
                    this.frameCounter = 0;
                    GameScreen.respawnFlag = true;
                }
            }
            return;
        }
        // In a non-passable tile while on screen, shots become impacts while grenades and beams
        // keep following their path; off screen the slot is freed.
        if (!this.isPassable(bullet[4] + 2, bullet[5] + 2) && bullet[14] == 1) {
            if (bullet[4] - GameScreen.cameraX > 0 && bullet[4] - GameScreen.cameraX < this.getWidth() && bullet[5] - GameScreen.cameraY > 0 && bullet[5] - GameScreen.cameraY < this.getHeight()) {
                if (bullet[3] != 1 && bullet[3] != 2) {
                    bullet[9] = 1;
                }
                else {
                    bullet[4] += this.dxTable[bullet[2] * 7 + bullet[10]];
                    bullet[5] += this.dyTable[bullet[2] * 7 + bullet[10]];
                }
            }
            else {
                bullet[1] = 0;
            }
            return;
        }
        // Grenades follow dxTable and dyTable by direction and frame, beams stay put, and shots
        // use their velocity.
        if (bullet[3] == 1) {
            bullet[4] += this.dxTable[bullet[2] * 7 + bullet[10]];
            bullet[5] += this.dyTable[bullet[2] * 7 + bullet[10]];
        }
        else if (bullet[3] == 2) {
            bullet[4] += 0;
            bullet[5] += 0;
        }
        else {
            bullet[4] += bullet[6];
            bullet[5] += bullet[7];
        }
    }

    /**
     * Steps and draws each active bullet and frees finished slots. Impacts and sprite hits show a
     * marker for one frame. Grenades play four small and three large frames, and beams three
     * frames beside the player. Shots are freed after seven frames, at most 98 pixels at 14 per
     * frame.
     */
    public final void drawBullets(final Graphics graphics) {
        for (int i = 0; i < this.bullets.length; ++i) {
            final short[] bullet = this.bullets[i];
            this.updateMovement(bullet);
            if (bullet[1] == 1) {
                if (bullet[9] == 1) {
                    graphics.drawImage(GameScreen.hitImage, bullet[4] - GameScreen.cameraX, bullet[5] - GameScreen.cameraY, Graphics.HCENTER | Graphics.VCENTER);
                    bullet[1] = 0;
                    // reloadPending lets a held beam weapon fire again.
                    GameScreen.reloadPending = true;
                }
                else if (bullet[13] == 1) {
                    graphics.drawImage(GameScreen.crossImage, bullet[4] - GameScreen.cameraX, bullet[5] - GameScreen.cameraY, Graphics.HCENTER | Graphics.VCENTER);
                    bullet[1] = 0;
                    GameScreen.reloadPending = true;
                }
                else if (bullet[3] == 1) {
                    if (bullet[10] < 4) {
                        // Small flash frames are 12 pixels tall in a vertical strip.
                        final int frameY = -(bullet[10] * 12);
                        if (GameScreen.smallFlash == null) {
                            GameScreen.smallFlash = loadPatchedImage(24, 36);
                        }
                        graphics.setClip(bullet[4] - GameScreen.cameraX, bullet[5] - GameScreen.cameraY, 12, 12);
                        graphics.drawImage(GameScreen.smallFlash, bullet[4] - GameScreen.cameraX, bullet[5] - GameScreen.cameraY + frameY, Graphics.TOP | Graphics.LEFT);
                    }
                    else {
                        final int frameY = -((bullet[10] - 4) * 38);
                        if (GameScreen.bigFlash == null) {
                            GameScreen.bigFlash = loadPatchedImage(25, 29);
                        }
                        graphics.setClip(bullet[4] - GameScreen.cameraX, bullet[5] - GameScreen.cameraY, 41, 38);
                        graphics.drawImage(GameScreen.bigFlash, bullet[4] - GameScreen.cameraX, bullet[5] - GameScreen.cameraY + frameY, Graphics.TOP | Graphics.LEFT);
                        // Large frames arm the grenade, so updateMovement applies its blast.
                        bullet[12] = 1;
                    }
                    if (++bullet[10] >= 7) {
                        bullet[1] = 0;
                    }
                }
                else if (bullet[3] == 2 && GameScreen.playerState == 1) {
                    if (GameScreen.beamImage == null) {
                        GameScreen.beamImage = loadPatchedImage(11, 31);
                    }
                    if (GameScreen.facing == 1) {
                        graphics.drawRegion(GameScreen.beamImage, 0, bullet[10] * GameScreen.beamImage.getHeight() / 3, 34, 16, Sprite.TRANS_ROT180, GameScreen.playerX - GameScreen.cameraX - 34, GameScreen.playerY - GameScreen.cameraY + 3, Graphics.TOP | Graphics.LEFT);
                    }
                    else if (GameScreen.facing == 2) {
                        graphics.setClip(GameScreen.playerX - GameScreen.cameraX + 18, GameScreen.playerY - GameScreen.cameraY + 1, GameScreen.beamImage.getWidth(), GameScreen.beamImage.getHeight() / 3);
                        graphics.drawImage(GameScreen.beamImage, GameScreen.playerX - GameScreen.cameraX + 18, GameScreen.playerY - GameScreen.cameraY + 1 - bullet[10] * GameScreen.beamImage.getHeight() / 3, Graphics.TOP | Graphics.LEFT);
                    }
                    else if (GameScreen.facing == 3) {
                        graphics.drawRegion(GameScreen.beamImage, 0, bullet[10] * GameScreen.beamImage.getHeight() / 3, 34, 16, Sprite.TRANS_ROT270, GameScreen.playerX - GameScreen.cameraX + 3, GameScreen.playerY - GameScreen.cameraY - 36, Graphics.TOP | Graphics.LEFT);
                    }
                    else {
                        graphics.drawRegion(GameScreen.beamImage, 0, bullet[10] * GameScreen.beamImage.getHeight() / 3, 34, 16, Sprite.TRANS_ROT90, GameScreen.playerX - GameScreen.cameraX + 1, GameScreen.playerY - GameScreen.cameraY + 24, Graphics.TOP | Graphics.LEFT);
                    }
                    if (++bullet[10] > 2) {
                        bullet[1] = 0;
                        GameScreen.reloadPending = true;
                    }
                }
                else if (bullet[3] == 0) {
                    graphics.drawImage(GameScreen.explosionImage, bullet[4] - GameScreen.cameraX, bullet[5] - GameScreen.cameraY, Graphics.TOP | Graphics.LEFT);
                    if (++bullet[10] >= 7) {
                        bullet[1] = 0;
                    }
                }
            }
        }
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
    }

    /**
     * A sprite counts as on screen when its top-left lies within the view extended by a quarter of
     * the view on each side; updateAi and drawSprites skip the rest. Example: a 176-wide view
     * accepts screen x from -44 to 220.
     */
    public final void updateVisibility() {
        for (int i = 0; i < this.activeSprites.size(); ++i) {
            final short[] sprite = (short[]) this.activeSprites.elementAt(i);
            if (sprite[7] - GameScreen.cameraX >= -this.getWidth() / 4 && sprite[7] - GameScreen.cameraX <= this.getWidth() + this.getWidth() / 4 && sprite[8] - GameScreen.cameraY >= -this.getHeight() / 4 && sprite[8] - GameScreen.cameraY <= this.getHeight() + this.getHeight() / 4) {
                sprite[24] = 1;
            }
            else {
                sprite[24] = 0;
            }
        }
    }

    /**
     * Shows a pickup when it is near the view and in the current stage. It is collected when the
     * player point 18 pixels below the frame top falls in the box from 18 left of it to 16 right
     * and 10 above to 16 below. Health refills to maxHealth and ammo to ammoDefaults; pickup[2] 0
     * then hides it, and saveGame keeps that.
     */
    public final void updatePickup(final short[] pickup) {
        final int screenX = GameScreen.playerX - GameScreen.cameraX;
        final int screenY = GameScreen.playerY + 18 - GameScreen.cameraY;
        if (pickup[0] - GameScreen.cameraX >= -this.getWidth() / 4 && pickup[0] - GameScreen.cameraX <= this.getWidth() + this.getWidth() / 4 && pickup[1] - GameScreen.cameraY >= -this.getHeight() / 4 && pickup[1] - GameScreen.cameraY <= this.getHeight() + this.getHeight() / 4 && pickup[4] == this.stage) {
            pickup[5] = 1;
        }
        else {
            pickup[5] = 0;
        }
        if (pickup[5] == 1 && pickup[2] == 1 && screenX >= pickup[0] - GameScreen.playerWidth - GameScreen.cameraX && screenX <= pickup[0] + 16 - GameScreen.cameraX && screenY >= pickup[1] - 10 - GameScreen.cameraY && screenY <= pickup[1] + 16 - GameScreen.cameraY) {
            if (pickup[3] == 0) {
                GameScreen.health = GameScreen.maxHealth;
            }
            else if (pickup[3] == 1) {
                for (int i = 0; i < this.ammo.length; ++i) {
                    this.ammo[i] = this.ammoDefaults[i];
                }
            }
            pickup[2] = 0;
        }
    }

    /**
     * Only the rows filled from pickupData are processed.
     */
    public final void drawPickups(final Graphics graphics) {
        for (int i = 0; i < this.pickupData.length / 5; ++i) {
            final short[] pickup = this.pickups[i];
            this.updatePickup(pickup);
            if (pickup[5] == 1 && pickup[2] == 1) {
                if (pickup[3] == 0) {
                    graphics.drawImage(GameScreen.tileImages[44], pickup[0] - GameScreen.cameraX, pickup[1] - GameScreen.cameraY, Graphics.TOP | Graphics.LEFT);
                }
                else if (pickup[3] == 1) {
                    graphics.drawImage(GameScreen.tileImages[84], pickup[0] - GameScreen.cameraX, pickup[1] - GameScreen.cameraY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Fires at the player from the sprite's center when the player is within range on both axes, a
     * slot is free and the sprite is not flashing. The aim line is extended until an axis passes
     * 600 pixels and then divided by 50, so speed follows the aim direction. Example: offset (40,
     * 30) stops after 16 steps at (640, 480), giving velocity (12, 9).
     */
    public final boolean tryShoot(final short[] sprite) {
        final int[] speedDivisors = { 4, 4, 4, 1, 1, 1, 1, 1 };
        final int centerX = sprite[7] + sprite[9] / 2;
        final int centerY = sprite[8] + sprite[10] / 2;
        final int playerCenterX = GameScreen.playerX + GameScreen.playerWidth / 2;
        final int playerCenterY = GameScreen.playerY + GameScreen.playerHeight / 2;
        if (Math.abs(centerX - playerCenterX) > sprite[22] || Math.abs(centerY - playerCenterY) > sprite[22]) {
            return false;
        }
        for (int i = 0; i < this.bullets.length; ++i) {
            if (this.bullets[i][1] == 0 && sprite[25] == 0) {
                this.bullets[i][1] = 1;
                this.bullets[i][6] = (short) ((centerX >= playerCenterX) ? (-Math.abs(centerX - playerCenterX)) : Math.abs(centerX - playerCenterX));
                this.bullets[i][7] = (short) ((centerY >= playerCenterY) ? (-Math.abs(centerY - playerCenterY)) : Math.abs(centerY - playerCenterY));
                this.bullets[i][4] = (short) centerX;
                this.bullets[i][5] = (short) centerY;
                int endX = this.bullets[i][4];
                int endY = this.bullets[i][5];
                // extend the aim line until it is 600 pixels away
                while (Math.abs(centerX - endX) <= 600 && Math.abs(centerY - endY) <= 600 && (this.bullets[i][6] != 0 || this.bullets[i][7] != 0)) {
                    endX += this.bullets[i][6];
                    endY += this.bullets[i][7];
                }
                this.bullets[i][6] = (short) ((centerX >= endX) ? (-Math.abs(centerX - endX) / 50) : (Math.abs(centerX - endX) / 50));
                this.bullets[i][7] = (short) ((centerY >= endY) ? (-Math.abs(centerY - endY) / 50) : (Math.abs(centerY - endY) / 50));
                // The first step is divided by speedDivisors, so types 0 to 2 start a quarter step
                // out and the others a full step.
                this.bullets[i][4] += this.bullets[i][6] / speedDivisors[sprite[15]];
                this.bullets[i][5] += this.bullets[i][7] / speedDivisors[sprite[15]];
                this.bullets[i][9] = 0;
                this.bullets[i][8] = 1;
                this.bullets[i][13] = 0;
                this.bullets[i][14] = 1;
                this.bullets[i][10] = 0;
                this.bullets[i][11] = 1;
                // The cooldown before the next shot is the type's shotCooldowns entry, in frames.
                sprite[21] = this.shotCooldowns[sprite[15]];
                // Type 4 throws a grenade kind with owner 4, which hurts the player only once its
                // blast is armed.
                if (sprite[15] == 4) {
                    this.bullets[i][3] = 1;
                    this.bullets[i][12] = 0;
                    sprite[2] = 0;
                    this.bullets[i][11] = 4;
                }
                else {
                    this.bullets[i][3] = 0;
                }
                // Types 3 and 4 turn to the player using the same slope test as updateAi. The
                // bullet direction uses the facing codes, which select the grenade's dxTable row.
                if (sprite[15] == 4 || sprite[15] == 3) {
                    final int targetX = GameScreen.playerX + GameScreen.playerWidth / 2;
                    final int targetY = GameScreen.playerY + GameScreen.playerHeight / 2;
                    final int spriteX = sprite[7] + sprite[9] / 2;
                    final int spriteY = sprite[8] + sprite[10] / 2;
                    final int deltaX = targetX - spriteX;
                    final int deltaY = targetY - spriteY;
                    int slope = 0;
                    if (deltaX != 0) {
                        slope = deltaY / deltaX * 100;
                    }
                    if (deltaY == 0 && deltaX == 0) {
                        return true;
                    }
                    if ((deltaY == 0 && deltaX > 0) || (deltaX > 0 && Math.abs(slope) < 100)) {
                        this.bullets[i][2] = 2;
                        sprite[11] = 529;
                    }
                    else if ((deltaY == 0 && deltaX < 0) || (deltaX < 0 && Math.abs(slope) < 100)) {
                        this.bullets[i][2] = 1;
                        sprite[11] = 273;
                    }
                    else if ((deltaX == 0 && deltaY < 0) || (deltaY < 0 && Math.abs(slope) >= 100)) {
                        this.bullets[i][2] = 3;
                        sprite[11] = 1042;
                    }
                    else if ((deltaX == 0 && deltaY > 0) || (deltaY > 0 && Math.abs(slope) >= 100)) {
                        this.bullets[i][2] = 0;
                        sprite[11] = 2066;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Square range window from sprite[22]. The result is stored in sprite[20], which also stops
     * patrol moves and flips.
     */
    public final boolean inRange(final short[] sprite) {
        final int centerX = sprite[7] + sprite[9] / 2;
        final int centerY = sprite[8] + sprite[10] / 2;
        final int playerCenterX = GameScreen.playerX + GameScreen.playerWidth / 2;
        final int playerCenterY = GameScreen.playerY + GameScreen.playerHeight / 2;
        if (Math.abs(centerX - playerCenterX) > sprite[22] || Math.abs(centerY - playerCenterY) > sprite[22]) {
            sprite[20] = 0;
            return false;
        }
        sprite[20] = 1;
        return true;
    }

    /**
     * Standing frame: left and right use rows 0 and 1 of the gun strip; down and up use rows 0 and
     * 13 of the body strip (325 = 13 × 25).
     */
    public final void drawPlayerSprite(final Graphics graphics) {
        if (GameScreen.gunImage == null) {
            if (GameScreen.weapon == 2) {
                GameScreen.gunImage = loadPatchedImage(9, 15);
            }
            else {
                GameScreen.gunImage = loadPatchedImage(32, 26);
            }
        }
        if (GameScreen.playerImage == null) {
            if (GameScreen.weapon == 2) {
                GameScreen.playerImage = loadPatchedImage(7, 22);
            }
            else {
                GameScreen.playerImage = loadPatchedImage(4, 21);
            }
        }
        graphics.setClip(GameScreen.playerX - GameScreen.cameraX, GameScreen.playerY - GameScreen.cameraY, GameScreen.playerWidth, GameScreen.playerHeight);
        if (GameScreen.facing == 1) {
            graphics.drawImage(GameScreen.gunImage, GameScreen.playerX - GameScreen.cameraX, GameScreen.playerY - GameScreen.cameraY, Graphics.TOP | Graphics.LEFT);
        }
        else if (GameScreen.facing == 2) {
            graphics.drawImage(GameScreen.gunImage, GameScreen.playerX - GameScreen.cameraX, GameScreen.playerY - GameScreen.cameraY - GameScreen.playerHeight, Graphics.TOP | Graphics.LEFT);
        }
        else if (GameScreen.facing == 0) {
            graphics.drawImage(GameScreen.playerImage, GameScreen.playerX - GameScreen.cameraX, GameScreen.playerY - GameScreen.cameraY, Graphics.TOP | Graphics.LEFT);
        }
        else {
            graphics.drawImage(GameScreen.playerImage, GameScreen.playerX - GameScreen.cameraX, GameScreen.playerY - GameScreen.cameraY - 325, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * While firing and facing left or right, hits a sprite whose left edge lies in a window beside
     * the player and whose bottom is exactly level with the player's. In state 6, any such sprite
     * within 32 pixels takes four times the damage. Stores the sprite index in lastHitId.
     */
    public final boolean tryHit(final short[] sprite) {
        if (GameScreen.firing) {
            if (GameScreen.facing == 1 && sprite[7] >= GameScreen.playerX - 20 && sprite[7] <= GameScreen.playerX + 13 && sprite[8] + sprite[10] == GameScreen.playerY + GameScreen.playerHeight) {
                sprite[16] -= GameScreen.damage;
                GameScreen.lastHitId = sprite[0];
                return true;
            }
            if (GameScreen.facing == 2 && sprite[7] >= GameScreen.playerX - 13 && sprite[7] <= GameScreen.playerX + 20 && sprite[8] + sprite[10] == GameScreen.playerY + GameScreen.playerHeight) {
                sprite[16] -= GameScreen.damage;
                GameScreen.lastHitId = sprite[0];
                return true;
            }
        }
        else if (GameScreen.playerState == 6 && Math.abs(GameScreen.playerX - sprite[7]) <= 32 && sprite[8] + sprite[10] == GameScreen.playerY + GameScreen.playerHeight) {
            sprite[16] -= GameScreen.damage * 4;
            GameScreen.lastHitId = sprite[0];
            return true;
        }
        return false;
    }

    /**
     * Idle row by where the player is: below or level within the sprite's column (narrowed by 20
     * pixels) row 0, above it row 3, otherwise row 1 when the player is left of center and row 2
     * when right.
     */
    public final void drawOrientedImage(final Graphics graphics, final short[] sprite, final Image image) {
        final int centerX = sprite[7] + sprite[9] / 2;
        final int centerY = sprite[8] + sprite[10] / 2;
        final int playerCenterX = GameScreen.playerX + GameScreen.playerWidth / 2;
        final int playerCenterY = GameScreen.playerY + GameScreen.playerHeight / 2;
        if (centerY <= playerCenterY && playerCenterX >= sprite[7] && playerCenterX <= sprite[7] + sprite[9] - 20) {
            graphics.drawImage(image, sprite[7] - GameScreen.cameraX, sprite[8] - GameScreen.cameraY, Graphics.TOP | Graphics.LEFT);
        }
        else if (centerY > playerCenterY && playerCenterX >= sprite[7] && playerCenterX <= sprite[7] + sprite[9] - 20) {
            graphics.drawImage(image, sprite[7] - GameScreen.cameraX, sprite[8] - GameScreen.cameraY - sprite[10] * 3, Graphics.TOP | Graphics.LEFT);
        }
        else if (centerX >= playerCenterX) {
            graphics.drawImage(image, sprite[7] - GameScreen.cameraX, sprite[8] - GameScreen.cameraY - sprite[10] * 1, Graphics.TOP | Graphics.LEFT);
        }
        else {
            graphics.drawImage(image, sprite[7] - GameScreen.cameraX, sprite[8] - GameScreen.cameraY - sprite[10] * 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The same zones as drawOrientedImage, with two frames each from the attack strip: rows 0-1,
     * 6-7, 2-3 and 4-5.
     */
    public final void drawOrientedFrame(final Graphics graphics, final short[] sprite, final int frame) {
        final int centerX = sprite[7] + sprite[9] / 2;
        final int centerY = sprite[8] + sprite[10] / 2;
        final int playerCenterX = GameScreen.playerX + GameScreen.playerWidth / 2;
        final int playerCenterY = GameScreen.playerY + GameScreen.playerHeight / 2;
        if (this.weaponImages[sprite[15]] == null) {
            this.weaponImages[sprite[15]] = loadPatchedImage(this.weaponImageIds[sprite[15] * 2], this.weaponImageIds[sprite[15] * 2 + 1]);
        }
        if (centerY <= playerCenterY && playerCenterX >= sprite[7] && playerCenterX <= sprite[7] + sprite[9] - 20) {
            graphics.drawImage(this.weaponImages[sprite[15]], sprite[7] - GameScreen.cameraX, sprite[8] - GameScreen.cameraY - sprite[10] * frame, Graphics.TOP | Graphics.LEFT);
        }
        else if (centerY > playerCenterY && playerCenterX >= sprite[7] && playerCenterX <= sprite[7] + sprite[9] - 20) {
            graphics.drawImage(this.weaponImages[sprite[15]], sprite[7] - GameScreen.cameraX, sprite[8] - GameScreen.cameraY - sprite[10] * 6 - sprite[10] * frame, Graphics.TOP | Graphics.LEFT);
        }
        else if (centerX >= playerCenterX) {
            graphics.drawImage(this.weaponImages[sprite[15]], sprite[7] - GameScreen.cameraX, sprite[8] - GameScreen.cameraY - sprite[10] * 2 - sprite[10] * frame, Graphics.TOP | Graphics.LEFT);
        }
        else {
            graphics.drawImage(this.weaponImages[sprite[15]], sprite[7] - GameScreen.cameraX, sprite[8] - GameScreen.cameraY - sprite[10] * 4 - sprite[10] * frame, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Two idle frames chosen by sprite[2]: rows 0-1 when facing left, otherwise rows 2-3.
     */
    public final void drawFacingImage(final Graphics graphics, final short[] sprite, final Image image) {
        if ((sprite[11] & ~0xFF & 0x100) != 0x0) {
            graphics.drawImage(image, sprite[7] - GameScreen.cameraX, sprite[8] - sprite[10] * sprite[2] - GameScreen.cameraY, Graphics.TOP | Graphics.LEFT);
        }
        else {
            graphics.drawImage(image, sprite[7] - GameScreen.cameraX, sprite[8] - sprite[10] * (2 + sprite[2]) - GameScreen.cameraY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Like drawOrientedFrame, but the column test uses the sprite's full width.
     */
    public final void drawMovingFrame(final Graphics graphics, final short[] sprite, final int frame) {
        final int centerX = sprite[7] + sprite[9] / 2;
        final int centerY = sprite[8] + sprite[10] / 2;
        final int playerCenterX = GameScreen.playerX + GameScreen.playerWidth / 2;
        final int playerCenterY = GameScreen.playerY + GameScreen.playerHeight / 2;
        if (this.weaponImages[sprite[15]] == null) {
            this.weaponImages[sprite[15]] = loadPatchedImage(this.weaponImageIds[sprite[15] * 2], this.weaponImageIds[sprite[15] * 2 + 1]);
        }
        if (centerY <= playerCenterY && playerCenterX >= sprite[7] && playerCenterX <= sprite[7] + sprite[9]) {
            graphics.drawImage(this.weaponImages[sprite[15]], sprite[7] - GameScreen.cameraX, sprite[8] - GameScreen.cameraY - sprite[10] * frame, Graphics.TOP | Graphics.LEFT);
        }
        else if (centerY > playerCenterY && playerCenterX >= sprite[7] && playerCenterX <= sprite[7] + sprite[9]) {
            graphics.drawImage(this.weaponImages[sprite[15]], sprite[7] - GameScreen.cameraX, sprite[8] - GameScreen.cameraY - sprite[10] * 6 - sprite[10] * frame, Graphics.TOP | Graphics.LEFT);
        }
        else if (centerX >= playerCenterX) {
            graphics.drawImage(this.weaponImages[sprite[15]], sprite[7] - GameScreen.cameraX, sprite[8] - GameScreen.cameraY - sprite[10] * 2 - sprite[10] * frame, Graphics.TOP | Graphics.LEFT);
        }
        else {
            graphics.drawImage(this.weaponImages[sprite[15]], sprite[7] - GameScreen.cameraX, sprite[8] - GameScreen.cameraY - sprite[10] * 4 - sprite[10] * frame, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Two idle frames per direction: left rows 2-3, right 4-5, up 6-7, down 0-1.
     */
    public final void drawDirectionalImage(final Graphics graphics, final short[] sprite, final Image image) {
        if ((sprite[11] & ~0xFF & 0x100) != 0x0) {
            graphics.drawImage(image, sprite[7] - GameScreen.cameraX, sprite[8] - sprite[10] * (2 + sprite[2]) - GameScreen.cameraY, Graphics.TOP | Graphics.LEFT);
        }
        else if ((sprite[11] & ~0xFF & 0x200) != 0x0) {
            graphics.drawImage(image, sprite[7] - GameScreen.cameraX, sprite[8] - sprite[10] * (4 + sprite[2]) - GameScreen.cameraY, Graphics.TOP | Graphics.LEFT);
        }
        else if ((sprite[11] & ~0xFF & 0x400) != 0x0) {
            graphics.drawImage(image, sprite[7] - GameScreen.cameraX, sprite[8] - sprite[10] * (6 + sprite[2]) - GameScreen.cameraY, Graphics.TOP | Graphics.LEFT);
        }
        else {
            graphics.drawImage(image, sprite[7] - GameScreen.cameraX, sprite[8] - sprite[10] * sprite[2] - GameScreen.cameraY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Like drawMovingFrame, except that the first zone starts one row lower, at rows 1-2.
     */
    public final void drawFramedBelow(final Graphics graphics, final short[] sprite, final int frame) {
        final int centerX = sprite[7] + sprite[9] / 2;
        final int centerY = sprite[8] + sprite[10] / 2;
        final int playerCenterX = GameScreen.playerX + GameScreen.playerWidth / 2;
        final int playerCenterY = GameScreen.playerY + GameScreen.playerHeight / 2;
        if (this.weaponImages[sprite[15]] == null) {
            this.weaponImages[sprite[15]] = loadPatchedImage(this.weaponImageIds[sprite[15] * 2], this.weaponImageIds[sprite[15] * 2 + 1]);
        }
        if (centerY <= playerCenterY && playerCenterX >= sprite[7] && playerCenterX <= sprite[7] + sprite[9]) {
            graphics.drawImage(this.weaponImages[sprite[15]], sprite[7] - GameScreen.cameraX, sprite[8] - GameScreen.cameraY - sprite[10] - sprite[10] * frame, Graphics.TOP | Graphics.LEFT);
        }
        else if (centerY > playerCenterY && playerCenterX >= sprite[7] && playerCenterX <= sprite[7] + sprite[9]) {
            graphics.drawImage(this.weaponImages[sprite[15]], sprite[7] - GameScreen.cameraX, sprite[8] - GameScreen.cameraY - sprite[10] * 6 - sprite[10] * frame, Graphics.TOP | Graphics.LEFT);
        }
        else if (centerX >= playerCenterX) {
            graphics.drawImage(this.weaponImages[sprite[15]], sprite[7] - GameScreen.cameraX, sprite[8] - GameScreen.cameraY - sprite[10] * 2 - sprite[10] * frame, Graphics.TOP | Graphics.LEFT);
        }
        else {
            graphics.drawImage(this.weaponImages[sprite[15]], sprite[7] - GameScreen.cameraX, sprite[8] - GameScreen.cameraY - sprite[10] * 4 - sprite[10] * frame, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * One row per direction: down 0, left 1, right 2, up 3.
     */
    public final void drawAlignedImage(final Graphics graphics, final short[] sprite, final Image image) {
        if ((sprite[11] & ~0xFF & 0x100) != 0x0) {
            graphics.drawImage(image, sprite[7] - GameScreen.cameraX, sprite[8] - sprite[10] * 1 - GameScreen.cameraY, Graphics.TOP | Graphics.LEFT);
        }
        else if ((sprite[11] & ~0xFF & 0x200) != 0x0) {
            graphics.drawImage(image, sprite[7] - GameScreen.cameraX, sprite[8] - sprite[10] * 2 - GameScreen.cameraY, Graphics.TOP | Graphics.LEFT);
        }
        else if ((sprite[11] & ~0xFF & 0x400) != 0x0) {
            graphics.drawImage(image, sprite[7] - GameScreen.cameraX, sprite[8] - sprite[10] * 3 + -GameScreen.cameraY, Graphics.TOP | Graphics.LEFT);
        }
        else {
            graphics.drawImage(image, sprite[7] - GameScreen.cameraX, sprite[8] - GameScreen.cameraY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Four-frame groups per direction: down 0-3, left 4-7, right 8-11, up 12-15.
     */
    public final void drawShotFrame(final Graphics graphics, final short[] sprite, final int frame) {
        if (this.weaponImages[sprite[15]] == null) {
            this.weaponImages[sprite[15]] = loadPatchedImage(this.weaponImageIds[sprite[15] * 2], this.weaponImageIds[sprite[15] * 2 + 1]);
        }
        if ((sprite[11] & ~0xFF & 0x100) != 0x0) {
            graphics.drawImage(this.weaponImages[sprite[15]], sprite[7] - GameScreen.cameraX, sprite[8] - GameScreen.cameraY - (4 + frame) * sprite[10], Graphics.TOP | Graphics.LEFT);
        }
        else if ((sprite[11] & ~0xFF & 0x200) != 0x0) {
            graphics.drawImage(this.weaponImages[sprite[15]], sprite[7] - GameScreen.cameraX, sprite[8] - GameScreen.cameraY - (8 + frame) * sprite[10], Graphics.TOP | Graphics.LEFT);
        }
        else if ((sprite[11] & ~0xFF & 0x400) != 0x0) {
            graphics.drawImage(this.weaponImages[sprite[15]], sprite[7] - GameScreen.cameraX, sprite[8] - GameScreen.cameraY - (12 + frame) * sprite[10], Graphics.TOP | Graphics.LEFT);
        }
        else {
            graphics.drawImage(this.weaponImages[sprite[15]], sprite[7] - GameScreen.cameraX, sprite[8] - GameScreen.cameraY - (0 + frame) * sprite[10], Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The dead image for the sprite's type, cached and drawn without clipping.
     */
    public final void drawDeathAnim(final Graphics graphics, final short[] sprite) {
        if (this.deathImages[sprite[15]] == null) {
            this.deathImages[sprite[15]] = loadPatchedImage(this.deathImageIds[sprite[15] * 2], this.deathImageIds[sprite[15] * 2 + 1]);
        }
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        graphics.drawImage(this.deathImages[sprite[15]], sprite[7] - GameScreen.cameraX, sprite[8] - GameScreen.cameraY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Health bar plus the current weapon's label and ammo count.
     */
    public final void drawHud(final Graphics graphics) {
        if (GameScreen.hudImage == null) {
            GameScreen.hudImage = loadPatchedImage(33, 32);
        }
        graphics.setClip(0, 0, this.getWidth(), 208);
        graphics.setColor(255, 255, 255);
        graphics.drawRect(54, 5, 61, 5);
        graphics.setColor(255, 0, 0);
        graphics.drawString("\u751f\u547d\uff1a", 0, 0, Graphics.TOP | Graphics.LEFT);
        // The bar is 60 pixels at full health; 150 of 200 fills 45.
        graphics.fillRect(55, 6, 60 * GameScreen.health / GameScreen.maxHealth, 4);
        if (GameScreen.weapon == 0) {
            graphics.drawString("\u51b2\u950b\u67aa\uff1a", 0, this.getHeight() - 16, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(new StringBuffer().append("").append(this.ammo[GameScreen.weapon]).toString(), 70, this.getHeight() - 16, Graphics.TOP | Graphics.LEFT);
        }
        else if (GameScreen.weapon == 1) {
            graphics.drawString("\u624b\u96f7\uff1a", 0, this.getHeight() - 16, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(new StringBuffer().append("").append(this.ammo[GameScreen.weapon]).toString(), 55, this.getHeight() - 16, Graphics.TOP | Graphics.LEFT);
        }
        else {
            graphics.drawString("\u706b\u7130\u67aa\uff1a", 0, this.getHeight() - 16, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(new StringBuffer().append("").append(this.ammo[GameScreen.weapon]).toString(), 70, this.getHeight() - 16, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Centered 120×40 rounded box with the game-over text in the bold font.
     */
    public final void drawGameOver(final Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.fillRoundRect((this.getWidth() - 120) / 2, (this.getHeight() - 40) / 2, 120, 40, 20, 20);
        graphics.setColor(255, 255, 255);
        graphics.setFont(GameMidlet.boldFont);
        graphics.drawString("\u6e38\u620f\u7ed3\u675f", this.getWidth() / 2, (this.getHeight() - 40) / 2 + 9, Graphics.HCENTER | Graphics.TOP);
    }

    public final void drawSpriteStub(final short[] sprite, final Graphics graphics, final Image image) {
    }

    /**
     * Tests map objects at the center of the feet box, moved one step along the facing unless mask
     * has bit 8. Returns true if any object's checkObjectHit does. Example: at (30, 50) facing
     * right, the test point is (45, 69).
     */
    public final boolean hitTestArea(final int direction, final int x, final int y, final int mask) {
        final int[] stepX = { 0, -GameScreen.moveStep, GameScreen.moveStep, 0 };
        final int[] stepY = { GameScreen.moveStep, 0, 0, -GameScreen.moveStep };
        int testX = x + GameScreen.hitOffsetX + GameScreen.hitWidth / 2;
        int testY = y + GameScreen.hitOffsetY + GameScreen.hitHeight / 2;
        if ((mask & 0x8) == 0x0) {
            testX += stepX[direction];
            testY += stepY[direction];
        }
        for (short i = 0; i < GameScreen.mapObjectCount; ++i) {
            if (this.checkObjectHit(this.mapObjects[i], testX, testY, mask)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Activates an object's events that are not done when the point lies in its tile box widened
     * by one pixel, the object is not disabled (bit 0x1) and it shares a trigger bit with mask.
     * Example: left and right tile 2 accept x from 31 to 49. Objects with bit 0x10 run their
     * events but never report a hit, so they do not stop the walk.
     */
    public final boolean checkObjectHit(final byte[] object, final int x, final int y, final int mask) {
        boolean activated = false;
        if (object[2] * 16 - 1 > x || object[4] * 16 + 16 + 1 < x || object[3] * 16 - 1 > y || object[5] * 16 + 16 + 1 < y || (object[1] & 0x1) != 0x0 || (object[1] & mask) == 0x0) {
            return false;
        }
        GameScreen.currentObject = object;
        final byte eventCount = object[6];
        for (int i = 0; i < eventCount; ++i) {
            final byte[] event = this.getEvent(object[6 + i + 1]);
            if (event != null && (event[5] & 0x8) == 0x0) {
                activated |= this.activateEvent(event);
            }
        }
        if ((object[1] & 0x10) != 0x0) {
            return false;
        }
        return activated;
    }

    /**
     * Looks in the active queue first (same stage or global), then in the stage's pending events
     * by id alone; returns null if neither has it.
     */
    public final byte[] getEvent(final byte id) {
        for (int i = 0; i < this.activeEvents.size(); ++i) {
            final byte[] event = (byte[]) this.activeEvents.elementAt(i);
            if (event[2] == id && (event[3] == this.stage || (event[3] & 0xF0) == 0xF0)) {
                return event;
            }
        }
        for (int j = 0; j < GameScreen.pendingEventCount; ++j) {
            if (this.pendingEvents[j][2] == id) {
                return this.pendingEvents[j];
            }
        }
        return null;
    }

    /**
     * Queues an event unless its condition fails. For flag 0x80, the low nibble of event[9] picks
     * the test and the high nibble the counter or amount. Codes 0-3 compare counters[nibble] with
     * event[10] (equal, greater, less, not equal); 4-7 apply the same tests to
     * itemCounts[event[10]] against the nibble; 8 and above never pass. Example: 0x21 with
     * event[10] 3 passes only if counters[2] > 3.
     */
    public final boolean activateEvent(final byte[] event) {
        if ((event[5] & ~0x7F) != 0x0) {
            final int operand = event[9] >> 4 & 0xF;
            final int condition = event[9] & 0xF;
            if ((condition != 0 || this.counters[operand] != event[10]) && (condition != 1 || this.counters[operand] <= event[10]) && (condition != 2 || this.counters[operand] >= event[10]) && (condition != 3 || this.counters[operand] == event[10]) && (condition != 4 || this.itemCounts[event[10]] != operand) && (condition != 5 || this.itemCounts[event[10]] <= operand) && (condition != 6 || this.itemCounts[event[10]] >= operand) && (condition != 7 || this.itemCounts[event[10]] == operand)) {
                return false;
            }
        }
        // Clearing the finished bit keeps the event in the queue for drawEventQueue.
        this.activeEvents.addElement(event);
        event[5] &= ~1;
        return true;
    }

    /**
     * Four white copies offset by one pixel, then black on top, give an outline.
     */
    public static final void drawOutlinedText(final Graphics graphics, final String text, final int x, final int y, final int anchor) {
        graphics.setColor(16777215);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.setColor(0);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Runs the newest queued event that is not done, then removes every finished one. If it
     * finished this frame, the next one runs at once, so chains of instant events complete within
     * a single paint.
     */
    public final void drawEventQueue(final Graphics graphics) {
        if (this.activeEvents.size() <= 0) {
            return;
        }
        int index = this.activeEvents.size() - 1;
        byte[] event;
        do {
            event = (byte[]) this.activeEvents.elementAt(index--);
        } while ((event[5] & 0x8) != 0x0 && index >= 0);
        if ((event[5] & 0x8) != 0x0) {
            return;
        }
        final boolean finished = this.runEvent(graphics, event);
        for (int i = this.activeEvents.size() - 1; i >= 0; --i) {
            if ((((byte[]) this.activeEvents.elementAt(i))[5] & 0x1) != 0x0) {
                this.activeEvents.removeElementAt(i);
            }
        }
        if (finished) {
            this.drawEventQueue(graphics);
        }
    }

    /**
     * Clears all counters, forgets every done id and empties the queue.
     */
    public final void clearState() {
        for (int i = 0; i < this.counters.length; ++i) {
            this.counters[i] = 0;
        }
        GameScreen.doneCount = 0;
        this.activeEvents.removeAllElements();
    }

    /**
     * Rebuilds the map effects from every pending event that is not done.
     */
    public final void resetEvents() {
        this.effectCount = 0;
        for (int i = 0; i < GameScreen.pendingEventCount; ++i) {
            final byte[] event = this.pendingEvents[i];
            if ((event[5] & 0x8) == 0x0) {
                this.updateEffect(event, true);
            }
        }
    }

    /**
     * Advances one event for this frame and returns true when it finished. A prerequisite in
     * event[1] runs first (except for type 8). Types 7, 12, 19, 21 and 22 finish at once; 4, 13,
     * 17 and 23 take several frames; type 2 is a message box ended by key input. Finished events
     * with flag 0x20 join the done list.
     */
    public final boolean runEvent(final Graphics graphics, final byte[] event) {
        if (event == null || (event[5] & 0x1) != 0x0 || (event[5] & 0x8) != 0x0) {
            return true;
        }
        if (event[1] != -1 && event[4] != 8) {
            this.runEvent(graphics, this.getEvent(event[1]));
        }
        // On the first frame only, startEvent does the start-up work and sets the running flag.
        if ((event[5] & 0x10) == 0x0) {
            this.startEvent(event);
        }
        boolean done = false;
        if (event[4] == 7 || event[4] == 12 || event[4] == 21) {
            event[5] |= 0x1;
            event[5] &= ~0x10;
            done = true;
        }
        // Full-screen prompt with labels at both bottom corners; it stays up until handleEventKey
        // clears smsOffered.
        if (event[4] == 23) {
            ++GameScreen.sceneTick;
            graphics.setClip(0, 0, this.getWidth(), this.getHeight());
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            graphics.setClip(0, 0, this.getWidth(), this.getHeight());
            graphics.setColor(0);
            graphics.drawString("\u53d1\u9001\u77ed\u4fe1", 5, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("\u8fdb\u5165\u4e0b\u4e2a\u573a\u666f,", 5, this.getHeight() / 4, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("\u8d44\u8d392\u5143,\u662f\u5426\u53d1\u9001?", 5, this.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("\u5426", 5, this.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
            graphics.drawString("\u662f", this.getWidth() - 4, this.getHeight(), Graphics.RIGHT | Graphics.BOTTOM);
            if (!GameScreen.smsOffered) {
                event[5] |= 0x1;
                event[5] &= ~0x10;
                done = true;
                GameScreen.smsOffered = true;
            }
        }
        if (event[4] == 16) {
            if (event[11] == 0) {}
            if (event[11] == 1) {}
        }
        // The high nibble minus 3 is added to the counter named by the low nibble. 0x52 adds 2 to
        // counters[2] and 0x12 subtracts 2, while a high nibble of 3 clears the counter.
        if (event[4] == 22) {
            this.counters[event[11] & 0xF] += (event[11] >> 4 & 0xF) - 3;
            if ((event[11] >> 4 & 0xF) == 3) {
                this.counters[event[11] & 0xF] = 0;
            }
            event[5] |= 0x1;
            event[5] &= ~0x10;
            done = true;
        }
        // Walks the player until playerY/8 (or playerX/8 when bit 0x80 is set) equals twice the
        // low seven bits. Example: 0x05 ends with y in 80..87; steps of 6 cannot skip that 8-pixel
        // window.
        if (event[4] == 13) {
            if ((event[11] & 0x80) == 0x0) {
                if (GameScreen.playerY / 8 == (event[11] & 0x7F) * 2) {
                    done = true;
                }
                else if (GameScreen.playerY / 8 > (event[11] & 0x7F) * 2) {
                    GameScreen.facing = 3;
                    GameScreen.playerY -= GameScreen.moveStep;
                }
                else {
                    GameScreen.facing = 0;
                    GameScreen.playerY += GameScreen.moveStep;
                }
            }
            else if (GameScreen.playerX / 8 == (event[11] & 0x7F) * 2) {
                done = true;
            }
            else if (GameScreen.playerX / 8 > (event[11] & 0x7F) * 2) {
                GameScreen.facing = 1;
                GameScreen.playerX -= GameScreen.moveStep;
            }
            else {
                GameScreen.facing = 2;
                GameScreen.playerX += GameScreen.moveStep;
            }
            GameScreen.animFrame = (short) (1 - GameScreen.animFrame);
            this.clampCamera(GameScreen.playerX, GameScreen.playerY, GameScreen.playerWidth, GameScreen.playerHeight);
            if (done) {
                event[5] |= 0x1;
                event[5] &= ~0x10;
                done = true;
            }
        }
        // Black screen with texts[event[11]] in centered lines of seven characters for ticks 2 to
        // 24; it finishes after tick 25, about four seconds at frameDelay 150.
        if (event[4] == 17) {
            ++GameScreen.sceneTick;
            if (GameScreen.sceneTick > 1 && GameScreen.sceneTick < 25) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                graphics.setFont(GameMidlet.smallFont);
                final int length = GameScreen.texts[event[11] & 0xFF].length();
                for (int line = 0; line < length / 7 + 1 && line * 7 < length; ++line) {
                    final int end = (line + 1) * 7 > length ? length : ((line + 1) * 7);
                    final String substring = GameScreen.texts[event[11] & 0xFF].substring(line * 7, end);
                    if (substring != null && substring.length() > 0) {
                        drawOutlinedText(graphics, substring, this.getWidth() / 2, this.getHeight() / 2 - 17 + 17 * line, Graphics.HCENTER | Graphics.TOP);
                    }
                }
            }
            if (GameScreen.sceneTick > 25) {
                event[5] |= 0x1;
                event[5] &= ~0x10;
                done = true;
            }
        }
        if (event[4] == 19) {
            short flag = 8;
            for (int i = 0; i < (event[11] & 0x7); ++i) {
                byte[] target = this.getEvent(event[12 + i * 2]);
                if (null == target || target[3] != event[12 + i * 2 + 1]) {
                    target = new byte[27];
                    target[3] = event[12 + i * 2 + 1];
                    target[2] = event[12 + i * 2];
                    target[5] = 0;
                }
                if ((flag & event[11]) != 0x0) {
                    this.removeDone(target);
                }
                else {
                    this.addDone(target);
                }
                flag <<= 1;
            }
            event[5] |= 0x1;
            event[5] &= ~0x10;
            done = true;
        }
        if (event[4] == 4) {
            final int steps = 7;
            if (GameScreen.sceneTick == 0 && (event[13] & 0xF0) == 0x10) {
                graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                drawOutlinedText(graphics, "\u5730\u56fe\u8f7d\u5165\u4e2d\u2026\u2026", this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.BOTTOM);
            }
            // The scene loads on tick 1, after tick 0 drew the loading text, or at once in mode
            // 0x20, which then finishes on the same frame.
            if (GameScreen.sceneTick == 1 || (event[13] & 0xF0) == 0x20) {
                this.enterScene(event[11], event[12]);
                this.filterSprites(event[12]);
            }
            if (GameScreen.sceneTick < steps && (event[13] & 0xF0) != 0x20) {
                graphics.setColor(0);
                if ((event[13] & 0xF) == 0x0) {
                    graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                }
                // Wipe styles over seven ticks: 0 full black, 1 a black box shrinking to the
                // center, 2 a black border shrinking outward, 3 to 6 revealing from the top,
                // bottom, left and right.
                if ((event[13] & 0xF) == 0x1) {
                    graphics.fillRect(this.getWidth() * GameScreen.sceneTick / 2 / steps, this.getHeight() * GameScreen.sceneTick / 2 / steps, this.getWidth() - this.getWidth() * GameScreen.sceneTick / steps, this.getHeight() - this.getHeight() * GameScreen.sceneTick / steps);
                }
                else if ((event[13] & 0xF) == 0x2) {
                    final int remaining = steps - GameScreen.sceneTick;
                    graphics.fillRect(0, 0, this.getWidth(), this.getHeight() * remaining / 2 / steps);
                    graphics.fillRect(0, this.getHeight() * remaining / 2 / steps, this.getWidth() * remaining / 2 / steps, this.getHeight() - this.getHeight() * remaining * 2 / 2 / steps);
                    graphics.fillRect(this.getWidth() - this.getWidth() * remaining / 2 / steps, this.getHeight() * remaining / 2 / steps, this.getWidth() * remaining / 2 / steps, this.getHeight() - this.getHeight() * remaining * 2 / 2 / steps);
                    graphics.fillRect(0, this.getHeight() - this.getHeight() * remaining / 2 / steps, this.getWidth(), this.getHeight() * remaining / 2 / steps);
                }
                else if ((event[13] & 0xF) == 0x3) {
                    graphics.fillRect(0, this.getHeight() * GameScreen.sceneTick / steps, this.getWidth(), this.getHeight());
                }
                else if ((event[13] & 0xF) == 0x4) {
                    graphics.fillRect(0, 0, this.getWidth(), this.getHeight() - this.getHeight() * GameScreen.sceneTick / steps);
                }
                else if ((event[13] & 0xF) == 0x5) {
                    graphics.fillRect(this.getWidth() * GameScreen.sceneTick / steps, 0, this.getWidth(), this.getHeight());
                }
                else if ((event[13] & 0xF) == 0x6) {
                    graphics.fillRect(0, 0, this.getWidth() - this.getWidth() * GameScreen.sceneTick / steps, this.getHeight());
                }
                if ((event[13] & 0xF0) == 0x10) {
                    graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                    drawOutlinedText(graphics, "\u5730\u56fe\u8f7d\u5165\u4e2d\u2026\u2026", this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.BOTTOM);
                }
                ++GameScreen.sceneTick;
            }
            else {
                event[5] |= 0x1;
                event[5] &= ~0x10;
                done = true;
                this.triggerEvents(this.entryId, this.stage);
            }
        }
        if (event[4] == 2) {
            final int margin = 16;
            graphics.setColor(48, 66, 0);
            graphics.fillRoundRect(4, 5, 120, 39, 6, 6);
            graphics.setColor(132, 185, 17);
            graphics.drawRoundRect(4, 5, 120, 39, 6, 6);
            graphics.setFont(GameMidlet.smallFont);
            graphics.setColor(132, 185, 17);
            GameScreen.textOffset = 0;
            final String[] lines = new String[2];
            // Each frame walks the text from its start through event[12] pages of two lines and
            // draws only the last page. The width limit is 116 pixels, drawn at x 8.
            for (int page = 0; page < event[12]; ++page) {
                for (int line = 0; line < 2; ++line) {
                    lines[line] = nextTextLine(event[16] & 0xFF, 100 + margin);
                    if (page == event[12] - 1 && lines[line] != null) {
                        graphics.drawString(lines[line], 24 - margin, 9 + line * 14, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
        if (done && (event[5] & 0x20) != 0x0) {
            this.addDone(event);
        }
        return done;
    }

    /**
     * First-frame setup: clears finished, sets running and does each type's one-time work.
     * Multi-frame types reset sceneTick, type 2 opens at page 1, and type 12 refills health and
     * disables the triggering object.
     */
    public final boolean startEvent(final byte[] event) {
        event[5] &= ~1;
        event[5] |= 0x10;
        // Type 20 leaves for the menu screen.
        if (event[4] == 20) {
            if ((event[5] & 0x20) != 0x0) {
                this.addDone(event);
            }
            this.openMessage(event[11]);
        }
        if (event[4] == 2) {
            event[12] = 0;
            GameScreen.textOffset = 0;
            return this.updateMessage(event);
        }
        if (event[4] != 4 && event[4] != 13 && event[4] != 17 && event[4] != 16 && event[4] != 23) {
            if (event[4] == 12) {
                GameScreen.health = GameScreen.maxHealth;
                if ((event[5] & 0x20) != 0x0) {
                    this.addDone(event);
                }
                GameScreen.currentObject[1] |= 1;
            }
            // Reward: applies every item, builds the reward text in texts[8], and finishes at
            // once.
            if (event[4] == 5) {
                ++GameScreen.rewardCount;
                event[5] |= 0x1;
                event[5] &= ~0x10;
                // The sign of the first amount picks one of two leading words.
                if (event[13] < 0) {
                    GameScreen.texts[8] = "\u5931\u53bb";
                }
                else {
                    GameScreen.texts[8] = "\u5f97\u5230 ";
                }
                for (int i = 0; i < event[11]; ++i) {
                    if (i > 0) {
                        final StringBuffer sb = new StringBuffer();
                        GameScreen.texts[8] = sb.append(GameScreen.texts[8]).append("\u548c ").toString();
                    }
                    // Item id 99 adds the amount times 100 to coins.
                    if (event[11 + i * 2 + 1] == 99) {
                        GameScreen.coins += event[11 + i * 2 + 2] * 100;
                        final StringBuffer sb = new StringBuffer();
                        GameScreen.texts[8] = sb.append(GameScreen.texts[8]).append(Math.abs(event[11 + i * 2 + 2] * 100)).append(" \u4e24\u94f6\u5b50").toString();
                    }
                    else {
                        // Other items change itemCounts and are named by the part after "/n" of
                        // their text.
                        this.itemCounts[event[11 + i * 2 + 1]] += event[11 + i * 2 + 2];
                        final String itemName = splitText(GameScreen.texts[GameScreen.itemIds[event[11 + i * 2 + 1]]], 1);
                        final StringBuffer sb = new StringBuffer();
                        GameScreen.texts[8] = sb.append(GameScreen.texts[8]).append(Math.abs(event[11 + i * 2 + 2])).append(" \u4e2a").append(itemName).toString();
                    }
                }
                // A synthetic message event (id -5, type 2) shows texts[8].
                final byte[] message = new byte[27];
                this.initEvent(message, (byte) -5, (byte) 2);
                message[13] = -5;
                message[14] = 0;
                message[15] = 1;
                message[16] = 8;
                this.activateEvent(message);
                if ((event[5] & 0x20) != 0x0) {
                    this.addDone(event);
                }
            }
            if (event[4] == 19) {
                return false;
            }
            return true;
        }
        GameScreen.sceneTick = 0;
        return false;
    }

    /**
     * Clears the done and finished bits and removes the id (event[2] + stage*256, both unsigned)
     * from doneIds, shifting later ids down; if it was listed, the event's map effect is restored.
     * Example: event 9 of stage 3 has id 777.
     */
    public final void removeDone(final byte[] event) {
        event[5] &= ~8;
        event[5] &= ~1;
        final short id = (short) ((event[2] & 0xFF) + (event[3] & 0xFF) * 256);
        short i;
        for (i = 0; i < GameScreen.doneCount; ++i) {
            if (this.doneIds[i] == id) {
                --GameScreen.doneCount;
                this.updateEffect(event, true);
                break;
            }
        }
        while (i < GameScreen.doneCount) {
            this.doneIds[i] = this.doneIds[i + 1];
            ++i;
        }
    }

    /**
     * Marks done and finished, adds the id once, and removes the event's map effect.
     */
    public final void addDone(final byte[] event) {
        event[5] |= 0x8;
        event[5] |= 0x1;
        final short id = (short) ((event[2] & 0xFF) + (event[3] & 0xFF) * 256);
        short i;
        for (i = 0; i < GameScreen.doneCount && this.doneIds[i] != id; ++i) {}
        if (i == GameScreen.doneCount) {
            this.doneIds[GameScreen.doneCount++] = id;
        }
        this.updateEffect(event, false);
    }

    /**
     * Drops cached images, loads the stage's map, grid and strings, rebuilds effects from events
     * that are not done and moves the player to the spawn. sceneReady stays false until
     * triggerEvents.
     */
    public final void enterScene(final int entry, final int stage) {
        this.stage = (short) stage;
        this.entryId = (short) entry;
        GameScreen.sceneReady = false;
        this.clearCaches();
        this.loadLevel((short) stage);
        this.resetEvents();
        GameScreen.playerX = (short) GameScreen.spawnX;
        GameScreen.playerY = (short) GameScreen.spawnY;
    }

    /**
     * Activates each event that is not done, listed in arrival rows matching this entry and stage.
     */
    public final void triggerEvents(final int entry, final int stage) {
        if (this.eventTable == null) {
            return;
        }
        for (int i = 0; i < this.eventTable.length; ++i) {
            if (entry == (this.eventTable[i][0] & 0xFF) && stage == (this.eventTable[i][1] & 0xFF)) {
                for (int j = 0; j < this.eventTable[i].length - 2; ++j) {
                    final byte[] event = this.getEvent(this.eventTable[i][2 + j]);
                    if ((event[5] & 0x8) == 0x0) {
                        this.activateEvent(event);
                    }
                }
            }
        }
        GameScreen.sceneReady = true;
    }

    /**
     * Returns the next line of texts[textIndex] from textOffset and leaves textOffset after it. A
     * line breaks at '\n' (consumed) or before the character that would pass maxWidth in
     * smallFont; '\r' is dropped but counted in the width. Returns null when no width was used.
     * Example: with 12-pixel characters and maxWidth 116, a line holds nine.
     */
    public static final String nextTextLine(final int textIndex, final int maxWidth) {
        final String text = GameScreen.texts[textIndex];
        int index = GameScreen.textOffset;
        int lineWidth = 0;
        final StringBuffer sb = new StringBuffer();
        for (; index < text.length(); ++index) {
            if (text.charAt(index) == '\n') {
                GameScreen.textOffset = index + 1;
                return sb.toString();
            }
            if (lineWidth + GameMidlet.smallFont.charWidth(text.charAt(index)) > maxWidth) {
                GameScreen.textOffset = index;
                return sb.toString();
            }
            if (text.charAt(index) != '\r') {
                sb.append(text.charAt(index));
            }
            lineWidth += GameMidlet.smallFont.charWidth(text.charAt(index));
        }
        GameScreen.textOffset = index;
        if (lineWidth > 0) {
            return sb.toString();
        }
        return null;
    }

    /**
     * True once nextTextLine has consumed the whole text.
     */
    public static final boolean textFinished(final int textIndex) {
        return GameScreen.texts[textIndex].length() == GameScreen.textOffset;
    }

    /**
     * Resets script state and switches to the menu screen's info page with no resume target.
     */
    public final void openMessage(final byte messageId) {
        this.clearState();
        GameScreen.gameState = 2;
        GameMidlet.midletInstance.menuCanvas.resumeScreen = null;
        GameMidlet.midletInstance.menuCanvas.resetMenu();
        GameScreen.display.setCurrent(GameMidlet.midletInstance.menuCanvas);
        GameMidlet.midletInstance.menuCanvas.showInfo(GameMidlet.extraText, null);
    }

    /**
     * For a finished message, marks its next event and, with flag 0x20, itself as done, clears
     * running and returns true; otherwise it moves to the next page.
     */
    public final boolean updateMessage(final byte[] event) {
        if (event[4] != 2) {
            return false;
        }
        if ((event[5] & 0x1) != 0x0) {
            if (event[0] != -1) {
                final byte[] next = this.getEvent(event[0]);
                if (null != next) {
                    this.addDone(next);
                }
            }
            if ((event[5] & 0x20) != 0x0) {
                this.addDone(event);
            }
            event[5] &= ~0x10;
            return true;
        }
        ++event[12];
        return false;
    }

    /**
     * Splits at the two characters "/n": part 1 is the text after it, any other part the text
     * before. Example: "ab/ncd" gives "cd" and "ab". Without the marker, part 1 is the whole text
     * and other parts are empty.
     */
    public static final String splitText(final String text, final int part) {
        final int index = text.indexOf("/n");
        String second;
        String first;
        if (-1 == index) {
            second = text;
            first = "";
        }
        else {
            first = text.substring(0, index);
            second = text.substring(index + 2);
        }
        if (part == 1) {
            return second;
        }
        return first;
    }

    /**
     * Fills a blank event of the given type in the current stage with no links and no flags.
     */
    public final void initEvent(final byte[] event, final byte id, final byte type) {
        event[2] = id;
        event[3] = (byte) this.stage;
        event[4] = type;
        event[5] = 0;
        event[1] = -1;
        event[0] = -1;
    }

    /**
     * Adds or removes the map effect of an event with flag 0x2 and a non-global stage. The top two
     * bits of event[6] pick the kind (0x40 -4, 0x80 -8, 0 127, 0xC0 -11) and the low six bits are
     * the value. Example: 0x65 gives kind -4, value 37, and since 37 > 31 a bottom offset of -16.
     */
    public final void updateEffect(final byte[] event, final boolean add) {
        if ((event[5] & 0x2) == 0x0) {
            return;
        }
        if ((event[3] & 0xF0) == 0xF0) {
            return;
        }
        int kind = -11;
        int bottomOffset = -128;
        int topOffset = 0;
        if ((event[6] & 0xC0) == 64) {
            kind = -4;
            topOffset = 16;
            bottomOffset = 16;
        }
        else if ((event[6] & 0xC0) == 128) {
            kind = -8;
            topOffset = 0;
            bottomOffset = -16;
        }
        else if ((event[6] & 0xC0) == 0) {
            kind = 127;
            topOffset = 0;
            bottomOffset = -16;
        }
        final byte value = (byte) (event[6] & ~0xC0);
        if (value > 31 && kind == -4) {
            bottomOffset = -16;
        }
        if (!add) {
            int i;
            for (i = 0; i < this.effectCount; ++i) {
                final int base = i * 5;
                // Entries are matched on kind, value, x and top; the rest shift down over the
                // removed one.
                if (this.effects[base + 0] != -1 && this.effects[base + 0] == kind && this.effects[base + 1] == value && this.effects[base + 2] == event[10] * 16 && this.effects[base + 3] == event[9] * 16 - topOffset) {
                    --this.effectCount;
                    break;
                }
            }
            while (i < this.effectCount) {
                final int base = i * 5;
                this.effects[base + 0] = this.effects[base + 5 + 0];
                this.effects[base + 1] = this.effects[base + 5 + 1];
                this.effects[base + 2] = this.effects[base + 5 + 2];
                this.effects[base + 3] = this.effects[base + 5 + 3];
                this.effects[base + 4] = this.effects[base + 5 + 4];
                ++i;
            }
            return;
        }
        // Appends an entry: kind, value, x, then top and bottom taken from event[9] with the
        // kind's offsets.
        final int base = this.effectCount * 5;
        this.effects[base + 0] = (short) kind;
        this.effects[base + 1] = (short) value;
        this.effects[base + 2] = (short) (event[10] * 16);
        this.effects[base + 3] = (short) (event[9] * 16 - topOffset);
        this.effects[base + 4] = (short) (event[9] * 16 + bottomOffset);
        ++this.effectCount;
    }

    /**
     * New game: stage 0, entry 0, with its arrival events.
     */
    public final void reset() {
        this.enterScene(0, 0);
        this.triggerEvents(0, 0);
    }

    /**
     * True while any queued event is not done; handleKey then routes keys to dismissEvent.
     */
    public final boolean hasUnfinishedEvent() {
        for (int i = 0; i < this.activeEvents.size(); ++i) {
            if ((((byte[]) this.activeEvents.elementAt(i))[5] & 0x8) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the key to the same event drawEventQueue would run, then removes finished events.
     */
    public final boolean dismissEvent(final int key) {
        if (this.activeEvents.size() <= 0) {
            return false;
        }
        int index = this.activeEvents.size() - 1;
        byte[] event;
        do {
            event = (byte[]) this.activeEvents.elementAt(index);
            index--;
        } while ((event[5] & 0x8) != 0 && index >= 0);
        this.handleEventKey(event, key);
        for (int i = this.activeEvents.size() - 1; i >= 0; --i) {
            if ((((byte[]) this.activeEvents.elementAt(i))[5] & 0x1) != 0) {
                this.activeEvents.removeElementAt(i);
            }
        }
        return true;
    }

    /**
     * Key handling for the running event: type 23 sends or declines, and type 2 pages its message.
     */
    public final boolean handleEventKey(final byte[] event, final int key) {
        this.getGameAction(key);
        final int mapKeyToAction = GameMidlet.mapKeyToAction(key);
        if (event[4] == 23) {
            if (key != -22 && key != -20) {
                // Declining finishes the prompt and rebuilds the map effects.
                if (key == -21) {
                    event[7] = -1;
                    event[5] |= 1;
                    this.resetEvents();
                }
            }
            else {
                // Sends one text message. If send returns, the stage's follow-up event (stage 0 id
                // 9, stage 3 id 1, stage 6 id 3) is reopened and queued. smsOffered becomes false
                // after any attempt, so the prompt finishes either way.
                final String address = "sms://000000000";
                final String payload = "00000000";
                MessageConnection connection = null;
                try {
                    connection = (MessageConnection) Connector.open(address);
                    final TextMessage message = (TextMessage) connection.newMessage("text");
                    message.setAddress(address);
                    message.setPayloadText(payload);
                    connection.send(message);
                    if (this.stage == 0) {
                        final byte[] next = this.getEvent((byte) 9);
                        this.removeDone(next);
                        this.activateEvent(next);
                    }
                    else if (this.stage == 3) {
                        final byte[] next = this.getEvent((byte) 1);
                        this.removeDone(next);
                        this.activateEvent(next);
                    }
                    else if (this.stage == 6) {
                        final byte[] next = this.getEvent((byte) 3);
                        this.removeDone(next);
                        this.activateEvent(next);
                    }
                }
                catch (Throwable t) {}
                if (connection != null) {
                    try {
                        connection.close();
                    }
                    catch (Exception ex) {}
                }
                GameScreen.smsOffered = false;
            }
        }
        if (event[4] == 2) {
            // Action codes 1 and 3 from GameMidlet.mapKeyToAction turn the page. The event finishes
            // once its text has been fully consumed.
            if (mapKeyToAction == 1 || mapKeyToAction == 3) {
                if (textFinished(event[16] & 0xFF)) {
                    event[5] |= 1;
                }
                this.updateMessage(event);
            }
            return true;
        }
        return false;
    }

    /**
     * Restores record 1 of store "oj" in exactly the order saveGame writes it. The saved countdown
     * goes to pausedTime, which showNotify turns back into a running timer. loadSprites runs
     * before the per-sprite fields, so saved alive flags and positions overwrite the resource
     * values. Returns false if the store or record is missing or short.
     */
    public final boolean loadGame() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("oj", true);
            final byte[] record = store.getRecord(1);
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
            final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            this.entryId = dataInputStream.readShort();
            this.stage = dataInputStream.readShort();
            GameScreen.weapon = dataInputStream.readShort();
            GameScreen.health = dataInputStream.readInt();
            GameScreen.lives = dataInputStream.readInt();
            GameScreen.facing = dataInputStream.readShort();
            GameScreen.playerState = dataInputStream.readShort();
            GameScreen.cameraX = dataInputStream.readShort();
            GameScreen.cameraY = dataInputStream.readShort();
            GameScreen.playerX = dataInputStream.readShort();
            GameScreen.playerY = dataInputStream.readShort();
            GameScreen.pausedTime = dataInputStream.readLong();
            GameScreen.reachedFlag = dataInputStream.readShort();
            GameScreen.bossCounter = dataInputStream.readShort();
            GameScreen.savedX = dataInputStream.readShort();
            GameScreen.savedY = dataInputStream.readShort();
            GameScreen.timerStarted = dataInputStream.readShort();
            this.loadSprites();
            for (int i = 0; i < this.pickups.length; ++i) {
                this.pickups[i][2] = dataInputStream.readShort();
            }
            for (int j = 0; j < this.sprites.length; ++j) {
                this.sprites[j][18] = dataInputStream.readShort();
                this.sprites[j][7] = dataInputStream.readShort();
                this.sprites[j][8] = dataInputStream.readShort();
            }
            for (int k = 0; k < this.ammo.length; ++k) {
                this.ammo[k] = dataInputStream.readInt();
            }
            GameScreen.doneCount = dataInputStream.readShort();
            for (int l = 0; l < GameScreen.doneCount; ++l) {
                this.doneIds[l] = dataInputStream.readShort();
            }
            byteArrayInputStream.close();
            dataInputStream.close();
            store.closeRecordStore();
            return true;
        }
        catch (Exception ex) {
            try {
                store.closeRecordStore();
            }
            catch (Exception ex2) {}
            return false;
        }
    }

    /**
     * Writes the progress snapshot as one record: 44 bytes of player and timer fields, one short
     * per pickup (50), three shorts per sprite row (150), three ints of ammo and the done list,
     * which makes 1058 bytes plus two per done id.
     */
    public final boolean saveGame() {
        try {
            final RecordStore store = RecordStore.openRecordStore("oj", true);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeShort(this.entryId);
            dataOutputStream.writeShort(this.stage);
            dataOutputStream.writeShort(GameScreen.weapon);
            dataOutputStream.writeInt(GameScreen.health);
            dataOutputStream.writeInt(GameScreen.lives);
            dataOutputStream.writeShort(GameScreen.facing);
            dataOutputStream.writeShort(GameScreen.playerState);
            dataOutputStream.writeShort(GameScreen.cameraX);
            dataOutputStream.writeShort(GameScreen.cameraY);
            dataOutputStream.writeShort(GameScreen.playerX);
            dataOutputStream.writeShort(GameScreen.playerY);
            dataOutputStream.writeLong(GameScreen.timeLeft);
            dataOutputStream.writeShort(GameScreen.reachedFlag);
            dataOutputStream.writeShort(GameScreen.bossCounter);
            dataOutputStream.writeShort(GameScreen.savedX);
            dataOutputStream.writeShort(GameScreen.savedY);
            dataOutputStream.writeShort(GameScreen.timerStarted);
            for (int i = 0; i < this.pickups.length; ++i) {
                dataOutputStream.writeShort(this.pickups[i][2]);
            }
            for (int j = 0; j < this.sprites.length; ++j) {
                dataOutputStream.writeShort(this.sprites[j][18]);
                dataOutputStream.writeShort(this.sprites[j][7]);
                dataOutputStream.writeShort(this.sprites[j][8]);
            }
            for (int k = 0; k < this.ammo.length; ++k) {
                dataOutputStream.writeInt(this.ammo[k]);
            }
            dataOutputStream.writeShort(GameScreen.doneCount);
            for (short n = 0; n < GameScreen.doneCount; ++n) {
                dataOutputStream.writeShort(this.doneIds[n]);
            }
            byteArrayOutputStream.flush();
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            // The first save adds the record, which becomes id 1; later saves overwrite record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(byteArray, 0, byteArray.length);
            }
            else {
                store.setRecord(1, byteArray, 0, byteArray.length);
            }
            byteArrayOutputStream.close();
            dataOutputStream.close();
            store.closeRecordStore();
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Stage 4 countdown in whole seconds: timerTotal minus the seconds since timerBase. Example:
     * 50 started at second 1000 shows 35 at second 1015. At zero the player dies as from a fatal
     * hit, without the grace period.
     */
    public final void drawTimer(final Graphics graphics) {
        if (GameScreen.timerStarted == 1 && this.stage == 4) {
            if (GameScreen.timerImage == null) {
                GameScreen.timerImage = loadImage(40);
            }
            graphics.drawImage(GameScreen.timerImage, 0, 17, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(255, 255, 255);
            GameScreen.timeLeft = GameScreen.timerTotal - (System.currentTimeMillis() / 1000L - GameScreen.timerBase);
            graphics.drawString(String.valueOf(GameScreen.timeLeft), 4, 17, Graphics.TOP | Graphics.LEFT);
            if (GameScreen.timeLeft <= 0L) {
                GameScreen.playerState = 5;
                GameScreen.transitionTimer = 1;
                GameScreen.weapon = 0;
                if (--GameScreen.lives <= 0) {
                    GameScreen.gameOver = true;
                }
                if (!GameScreen.gameOver) {
                    GameScreen.health = GameScreen.maxHealth;
                }
            }
        }
    }

    /**
     * Drops the per-scene image caches, so they reload with the next stage's palettes; player and
     * weapon images stay.
     */
    public final void clearCaches() {
        for (int i = 0; i < this.spriteImages.length; ++i) {
            this.spriteImages[i] = null;
        }
        for (int j = 0; j < this.weaponImages.length; ++j) {
            this.weaponImages[j] = null;
            this.deathImages[j] = null;
        }
        GameScreen.mapOverlay = null;
        GameScreen.timerImage = null;
        System.gc();
    }

    /**
     * One objective line chosen by stage and bossCounter: separate lines for stage 0, stage 5,
     * stages 1-3 before the third type-5 kill, stage 4 before it, stages 1-4 after it, and any
     * other stage.
     */
    public void drawObjectivePanel(final Graphics graphics) {
        if (GameScreen.showPanel) {
            graphics.setColor(48, 66, 0);
            graphics.fillRoundRect(4, 5, 120, 39, 6, 6);
            graphics.setColor(132, 185, 17);
            graphics.drawRoundRect(4, 5, 120, 39, 6, 6);
            graphics.setFont(GameMidlet.smallFont);
            graphics.setColor(132, 185, 17);
            String objective;
            if (this.stage == 0) {
                objective = "\u5bfb\u627e\u7814\u7a76\u6240.";
            }
            else if (this.stage == 5) {
                objective = "\u8fdb\u5165\u7814\u7a76\u6240.";
            }
            else if (this.stage != 1 && this.stage != 2 && this.stage != 3 || GameScreen.bossCounter == 3) {
                if (this.stage == 4 && GameScreen.bossCounter != 3) {
                    objective = "\u6467\u6bc1\u4e09\u53f0\u4e3b\u673a.";
                }
                else if (this.stage != 1 && this.stage != 2 && this.stage != 3 && this.stage != 4 || GameScreen.bossCounter != 3) {
                    objective = "\u5230\u8fbe\u8425\u6551\u5730\u70b9.";
                }
                else {
                    objective = "\u6467\u6bc1\u4e3b\u673a.\u9003\u51fa";
                }
            }
            else {
                objective = "\u627e\u5230\u535a\u58eb\u548c\u6587\u4ef6";
            }
            graphics.drawString(objective, 24, 9, Graphics.TOP | Graphics.LEFT);
        }
    }
}
