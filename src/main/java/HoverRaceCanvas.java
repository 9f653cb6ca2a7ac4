/*
 * Runs a four-craft top-down hover race on a tile track and carries points across the tracks of a
 * cup. startGame or loadGame call nextLevel, which reloads freed images, calls reset for a new cup
 * and reads the track resource into imageMap, the wall grid track, circuit counters, waypoints and
 * sections. showNotify then starts a KeyRep thread that runs about ten ticks a second. Each tick
 * ages and spawns pickups, steers and pushes every craft, bounces craft off each other and off
 * walls, counts sections and laps and ranks the scoreboard, holding the lock on the craft array
 * that paint also takes. When the player finishes, a timer or a key fires RaceComplete; endRace
 * adds points and shows ICanvas, whose timer or key fires LEVEL_ENDED, and a track resource that
 * cannot be read ends the cup with showScores. saveGame and loadGame handle the same fields in the
 * same order, and sprites kept in a packed palette format are rebuilt into PNG bytes in memory
 * before Image.createImage decodes them.
 */
import com.jalderia.bsmenu2litemidp2.siemens65series.BSCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Positions and velocities are 8.24 fixed-point longs, so value >> 24 gives whole pixels. The
 * track is a grid of 45 px tiles, each split into 3x3 sub-cells of IMG_SIZE (15 px), and sub-cell
 * g is centred on pixel g * 15 in both the drawing and the collision code.
 */
public class HoverRaceCanvas extends BSCanvas {

    /**
     * Layout constants copied from the superclass; paintRace compares optSide with them to pick
     * the bottom corner for the options image and to move the position and lap readout clear of
     * it.
     */
    public int OPTLEFT = super.BSG_OPTIONS_LAYOUT_LEFT;
    public int OPTRIGHT = super.BSG_OPTIONS_LAYOUT_RIGHT;
    int optSide;

    /**
     * Sixteen craft sprites, one per 22.5 degrees of heading. The array object is also the lock
     * shared by the tick thread and paintOrRepaint, so a frame never sees a half-finished tick.
     */
    Image[] craft = new Image[16];
    /**
     * Eighteen 45x45 images indexed by the tile byte in imageMap: 0 to 7 are terrain cut from a
     * sheet, 8 to 17 are tile 4 with walls painted over the sub-cells that tileMap marks.
     */
    Image[] tile;
    Image chequer;
    Image options;
    Image warning;
    Image nums;
    Image pickup;
    private static final int IMG_SIZE = 15;

    /**
     * Ticks per second. The tick thread paces itself to 100 ms per tick, secondTicker counts 0 to
     * 9, and per-second values such as turnRate are divided by this to get a per-tick step.
     */
    private static final int TIME_RES = 10;
    /**
     * Degrees per second at base stats, so 180 / TIME_RES gives an 18 degree turn per tick.
     */
    private static final int TURN_RATE = 180;
    private static final int POWER = 4500;
    private static final int K_A = 20;
    private static final int K_F_POWERED = 70;
    private static final int K_F_UNPOWERED = 160;
    private static final int MASS = 128;
    /**
     * A section only counts as progress when it lies from check up to check + 4, so a craft cannot
     * jump far ahead by crossing a wall gap or driving backwards.
     */
    private static final int LEGAL_SCORE_DELTA = 4;
    /**
     * Number of racers; ents[0] is always the player, and the loops, save format and scoreboard
     * all assume four.
     */
    private static final int CRAFT = 4;
    private static final boolean AUTOPILOT = false;

    // one 9-bit wall mask per tile, bit 8 the top-left 15 px sub-cell, then row by row
    private char[] tileMap = {0, 0, 0, 0, 0, 0, 0, 0,
                              0x1C0, 0x007, 0x124, 0x049, 0x1E4, 0x1C9, 0x127, 0x04F, 0x1FF, 0x010};

    /**
     * Commands with empty labels, passed straight to the superclass commandListener as signals:
     * remGrfx before loading, addGrfx after freeing, showScores when a cup ends and RaceComplete
     * after a finish.
     */
    public static Command RaceComplete = new Command("", Command.SCREEN, 0);
    public static Command showScores = new Command("", Command.SCREEN, 0);
    public static Command addGrfx = new Command("", Command.SCREEN, 0);
    public static Command remGrfx = new Command("", Command.SCREEN, 0);

    // {0 = the taker, else the other three; turn rate; mass; power}
    private short[][] pickupList = {{0, 40, 0, 0}, {0, 0, 40, 0}, {0, 0, 0, 1000},
                                    {0, 20, 0, 500}, {0, 0, -30, 0}, {0, 20, 20, 500},
                                    {1, -40, 0, 0}, {1, 0, 40, 0}, {1, 0, 0, -1000},
                                    {1, -20, 0, -500}, {1, 0, -30, 0}, {1, -20, 30, -500}};

    /**
     * Keeps the KeyRep loop going; hideNotify, loadGame and the finish check clear it, and
     * showNotify only starts a thread while it is false.
     */
    boolean running = false;
    /**
     * Set once the player has a finish bonus; it turns keyPressed into "go to the next track" and
     * makes paintRace draw the results box.
     */
    boolean raceComplete;
    /**
     * Sub-cell grid indexed [x][y], three times imageMap in each direction; 2 marks a wall
     * sub-cell and 0 an open one.
     */
    byte[][] track;
    /**
     * Per tile cell [x][y]: [0] is the tile index used by tile and tileMap, [1] the section
     * number, with 0 meaning outside every section.
     */
    char[][][] imageMap;

    /**
     * Disc colour per craft index, drawn under each sprite.
     */
    int[] colours = {0x2040ff, 0xff2020, 0x20c020, 0xffd000};

    /**
     * Only the first numPickups rows are live, each {x px, y px, pickupList type, seconds left};
     * the array length caps how many exist at once.
     */
    int[][] pickups;

    // circuitCounters[counter#][0] == x location in imagemap;
    // circuitCounters[counter#][1] == y location in imagemap;
    int[][] circuitCounters;

    // scoreBoard[pos][0] == ent#;
    // scoreBoard[pos][1] == laps*sectionCount+check+bonus;
    int[][] scoreBoard = new int[CRAFT][2];
    /**
     * Cup points per entity in column 0, added by endRace after each track and copied to
     * super.score when the cup ends; saved and loaded with the scoreboard.
     */
    int[][] carriedScores;

    /**
     * secondTicker is the tick number within the current second, 0 to 9; many per-second rules run
     * when it is 0.
     */
    int secondTicker, currentLap;
    /**
     * Turn applied to the player each tick, set by keyPressed and cleared by keyReleased.
     */
    int dAngle = 0;

    /**
     * Highest section number in the track data; one lap is worth sectionCount points in the score.
     */
    int sectionCount;

    /**
     * Laps a craft must complete; a craft earns its finish bonus once laps exceeds this.
     */
    int targetLaps = 3;

    int trackNum;

    int numPickups;
    int cup;

    /**
     * viewX and viewY are the player's pixel position, drawn at the centre of the play area; the
     * min and max values are visible ranges, first in sub-cells and then in pixels.
     */
    int viewX, viewY, minX, minY, maxX, maxY, minXFloor, minYFloor, maxXCeil, maxYCeil;

    int graphic;

    /**
     * AI targets as {x, y} in 8.24 pixels, visited in order and wrapping back to the first.
     */
    long[][] wayPoints;

    /**
     * Start time of the current tick, used to sleep only for what remains of its 100 ms.
     */
    long tickTime;

    /**
     * Display names indexed by entity number, not by position.
     */
    String[] names;

    Thread thread;

    Craft[] ents = new Craft[CRAFT];
    Craft player;

    /**
     * Scratch vectors reused by the collision code so a tick allocates nothing; their values only
     * last through one calculation.
     */
    V v1 = new V(0, 0);
    V v2 = new V(0, 0);
    V e1 = new V(0, 0);
    V e2 = new V(0, 0);

    ICanvas iCanvas;

    /**
     * MIDI players created in the constructor; any that fail to load stay null.
     */
    Player wonMelody, deadMelody, topScoreMelody;

    /**
     * Scratch vectors used by Craft.act and the collision code; act runs inside the tick, so the
     * two uses never overlap.
     */
    V d = new V(0, 0);
    V n = new V(0, 0);
    V t = new V(0, 0);

    /**
     * Pending 10 second delay after the player finishes; keyPressed cancels it when the player
     * moves on early.
     */
    private Timer timer;

    /**
     * CRC-32 lookup table built on first use by crc and dropped after tile loading to free memory;
     * crc rebuilds it if it is needed again.
     */
    private long[] crcTable;

    /**
     * Rotation flags for transformImage; each is a separate bit so a step can be tested with &.
     */
    private static final int IMAGE_ROTATE_90 = 4;
    private static final int IMAGE_ROTATE_180 = 8;
    private static final int IMAGE_ROTATE_270 = 16;

    /**
     * The lookup tables must be filled before any MathFP.sin or asin use in the tick or in act.
     */
    public HoverRaceCanvas() {
        // One sine entry per whole degree; i << 24 turns degree i into an 8.24 argument for
        // trueSin.
        for (long i = 0; i < 360; i++) {
            MathFP.sin[(int) i] = MathFP.trueSin(i << 24);
        }

        // 201 arcsine entries for arguments -1.00 to 1.00 in steps of 0.01: entry 0 is for -1,
        // entry 100 for 0 and entry 200 for 1.
        for (long i = 0; i <= 200; i++) {
            MathFP.asin[(int) i] = MathFP.trueAsin(((i - 100) << 24) / 100);
        }
        // Players are realized now rather than at play time; any failure, such as a missing
        // resource, is ignored and leaves the rest unset.
        try {
            deadMelody = Manager.createPlayer((getClass().getResourceAsStream("/deadMelody.mid")), "audio/midi");
            wonMelody = Manager.createPlayer((getClass().getResourceAsStream("/wonMelody.mid")), "audio/midi");
            topScoreMelody = Manager.createPlayer((getClass().getResourceAsStream("/topscoreMelody.mid")), "audio/midi");
            wonMelody.realize();
            deadMelody.realize();
            topScoreMelody.realize();
        } catch (Exception e) {
        }

        optSide = super.KEY_OPTIONS;
    }


    /**
     * A new KeyRep is started only when none is running and the game is not paused, so showing the
     * canvas again does not start a second tick loop.
     */
    public void showNotify() {
        if (!running && !super.paused) {
            running = true;
            (thread = new KeyRep(this)).start();
        }
    }

    /**
     * The running thread finishes its current tick and then leaves its loop.
     */
    public void hideNotify() {
        running = false;
    }

    /**
     * Reads fields in exactly the order saveGame writes them, so any change to one must be
     * mirrored in the other. pickups ends up non-null, so nextLevel skips reset() and keeps the
     * restored race while it rebuilds the track and images.
     */
    public void loadGame(byte[] bytes, Gauge g) throws Exception {
        super.commandListener.commandAction(remGrfx, null);

        carriedScores = new int[CRAFT][2];
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        DataInputStream dis = new DataInputStream(bais);
        raceComplete = false;
        // Cleared so that the next showNotify starts a fresh tick thread for the restored race.
        running = false;
        cup = dis.readInt();

        pickups = new int[dis.readInt()][4];
        for (int i = 0; i < pickups.length; i++) {
            for (int j = 0; j < 4; j++) {
                pickups[i][j] = dis.readInt();
            }
        }
        numPickups = dis.readInt();
        secondTicker = dis.readInt();
        currentLap = dis.readInt();
        trackNum = dis.readInt();

        for (int i = 0; i < CRAFT; i++) {
            for (int j = 0; j < 2; j++) {
                scoreBoard[i][j] = dis.readInt();
                carriedScores[i][j] = dis.readInt();
            }

            // The constructor takes x, y and angle, matching the order saveGame writes x, y, angle
            // before dx.
            ents[i] = new Craft(dis.readLong(), dis.readLong(), dis.readInt());
            ents[i].dx = dis.readLong();
            ents[i].dy = dis.readLong();
            ents[i].behaviour = dis.readInt();
            ents[i].laps = dis.readInt();
            ents[i].check = dis.readInt();
            ents[i].wp = dis.readInt();
            ents[i].wallAvoidance = dis.readInt();
            ents[i].power = dis.readInt();
            ents[i].turnRate = dis.readInt();
            ents[i].mass = dis.readInt();
            ents[i].raceTime = dis.readInt();
            ents[i].pos = dis.readInt();
            ents[i].bonus = dis.readInt();
            for (int j = 0, k; j < 3; j++) {
                for (k = 0; k < 2; k++) {
                    ents[i].pickups[j][k] = dis.readInt();
                }
            }
            ents[i].brake = dis.readBoolean();
            ents[i].skipped = dis.readBoolean();
        }

        // The player must be ents[0] again, since steering, the HUD and the camera use both names.
        player = ents[0];

        nextLevel(g);
    }

    public void paint(Graphics g) {
        paintOrRepaint(g);
    }

    /**
     * A null Graphics comes from the tick thread and only asks for a repaint. Real drawing holds
     * the lock on the craft array, so a tick cannot move craft part-way through a frame.
     */
    private void paintOrRepaint(Graphics g) {
        if (g == null) {
            repaint();
        } else {
            synchronized (craft) {
                paintRace(g);
            }
        }
    }

    /**
     * Draws in layers: terrain, chequered lines, pickups, craft, skip warning, status strip with
     * pickup icons and readout, start lights, and then the results or pause box on top.
     */
    private void paintRace(Graphics g) {
        long s = System.currentTimeMillis();
        g.setClip(0, 0, getWidth(), getHeight());
        // The camera centres on the player; the play area height is the screen height less the
        // options image strip along the bottom.
        viewX = (int) (player.x >> 24);
        viewY = (int) (player.y >> 24);

        // Visible sub-cell range; the +7 rounds to the nearest sub-cell centre, and the result is
        // clamped to the track for the chequer and pickup tests.
        minX = Math.max((viewX - (getWidth() >> 1) + 7) / IMG_SIZE, 0);
        minY = Math.max(((viewY - ((getHeight() - options.getHeight()) >> 1)) + 7) / IMG_SIZE, 0);
        maxX = Math.min((((viewX + (getWidth() >> 1)) + 7) / IMG_SIZE) + 1, track.length);
        maxY = Math.min((((viewY + ((getHeight() - options.getHeight()) >> 1)) + 7) / IMG_SIZE) + 1, track[0].length);

        // Starting sub-cells for the tile loop, rounded down to a whole tile (a multiple of 3
        // sub-cells).
        minXFloor = (viewX - (getWidth() >> 1)) / (IMG_SIZE * 3) * 3;
        minYFloor = (viewY - ((getHeight() - options.getHeight()) >> 1)) / (IMG_SIZE * 3) * 3;
        maxXCeil = (((viewX + (getWidth() >> 1)) + 7) / IMG_SIZE) + 1;
        maxYCeil = (((viewY + ((getHeight() - options.getHeight()) >> 1)) + 7) / IMG_SIZE) + 1;

        // Java division truncates toward zero, so an edge left of the origin needs one more tile.
        // Example: a left edge at -20 px gives -20 / 45 * 3 = 0, but the remainder -20 is
        // negative, so minXFloor becomes -3 and tile column -1 is drawn.
        if (((viewX - (getWidth() >> 1)) % (IMG_SIZE * 3)) < 0) {
            minXFloor -= 3;
        }
        if (((viewY - ((getHeight() - options.getHeight()) >> 1)) % (IMG_SIZE * 3)) < 0) {
            minYFloor -= 3;
        }

        for (int i = (minXFloor / 3) * 3; i < maxXCeil; i += 3) {
            for (int j = (minYFloor / 3) * 3; j < maxYCeil; j += 3) {
                // Cells outside the map are drawn as tile 4, the same background the wall tiles
                // start from.
                if (i > -1 && j > -1 && i < track.length && j < track[0].length) {
                    graphic = imageMap[i / 3][j / 3][0];
                } else {
                    graphic = 4;
                }
                // Tile i is centred on (i + 1) * 15 px, so its three sub-cells are centred on i *
                // 15, (i + 1) * 15 and (i + 2) * 15, which matches the collision grid.
                g.drawImage(tile[graphic], (getWidth() >> 1) - viewX + (i * IMG_SIZE) + IMG_SIZE, (getHeight() - options.getHeight() >> 1) - viewY + (j * IMG_SIZE) + IMG_SIZE, Graphics.HCENTER | Graphics.VCENTER);
            }
        }

        // Circuit counters are in sub-cell units. Each is drawn through a 15 px wide full-height
        // clip, and the chequer image moves by one sub-cell with the parity of x and y so that
        // neighbouring counters continue the pattern.
        for (int i = 0; i < circuitCounters.length; i++) {
            if ((circuitCounters[i][0] >= minX && circuitCounters[i][0] < maxX) && (circuitCounters[i][1] >= minY && circuitCounters[i][1] < maxY)) {
                g.setClip((getWidth() >> 1) - viewX + (circuitCounters[i][0] * IMG_SIZE) - (IMG_SIZE >> 1), 0, IMG_SIZE, getHeight());
                g.drawImage(chequer, (getWidth() >> 1) - viewX + (circuitCounters[i][0] * IMG_SIZE) - (IMG_SIZE >> 1) - (((circuitCounters[i][0] & 1) == 0 ^ (circuitCounters[i][1] & 1) == 1) ? IMG_SIZE : 0), (getHeight() - options.getHeight() >> 1) - viewY + (circuitCounters[i][1] * IMG_SIZE), Graphics.LEFT | Graphics.VCENTER);
            }
        }

        // From here the bounds are in pixels, because pickup positions are stored in pixels.
        minX *= IMG_SIZE;
        maxX *= IMG_SIZE;
        minY *= IMG_SIZE;
        maxY *= IMG_SIZE;

        for (int i = 0; i < numPickups; i++) {
            if ((pickups[i][0] >= minX && pickups[i][0] < maxX) &&
                    (pickups[i][1] >= minY && pickups[i][1] < maxY)) {
                g.setClip((getWidth() >> 1) + pickups[i][0] - viewX - (IMG_SIZE >> 1), (getHeight() - options.getHeight() >> 1) + pickups[i][1] - viewY - (IMG_SIZE >> 1), IMG_SIZE, IMG_SIZE);
                // The pickup sheet has three icons per row: type t is at column t % 3 and row t /
                // 3, so type 7 is column 1, row 2, and the image is moved so that icon falls
                // inside the clip.
                g.drawImage(pickup, (getWidth() >> 1) + pickups[i][0] - viewX - (IMG_SIZE >> 1) - (IMG_SIZE * (pickups[i][2] % 3)), (getHeight() - options.getHeight() >> 1) + pickups[i][1] - viewY - (IMG_SIZE >> 1) - (IMG_SIZE * (pickups[i][2] / 3)), Graphics.LEFT | Graphics.TOP);
            }
        }
        g.setClip(0, 0, getWidth(), getHeight());

        // Each craft is a disc in its colour with the sprite on top. ((angle + 11) % 360) * 2 / 45
        // rounds to the nearest 22.5 degree frame: angle 350 gives 1 and frame 0; angle 100 gives
        // 111 * 2 / 45 = frame 4.
        for (int i = 0; i < CRAFT; i++) {
            g.setColor(colours[i]);
            g.fillArc((getWidth() >> 1) + (int) (ents[i].x >> 24) - viewX - (IMG_SIZE >> 1), (getHeight() - options.getHeight() >> 1) + (int) (ents[i].y >> 24) - viewY - (IMG_SIZE >> 1), IMG_SIZE, IMG_SIZE, 0, 360);
            g.drawImage(craft[(((ents[i].angle + 11) % 360) * 2 / 45)], (getWidth() >> 1) + (int) (ents[i].x >> 24) - viewX, (getHeight() - options.getHeight() >> 1) + (int) (ents[i].y >> 24) - viewY, Graphics.HCENTER | Graphics.VCENTER);
        }

        // The warning blinks: secondTicker * 2 / 10 is 0 for ticks 0 to 4, so it shows for half of
        // each second.
        if (ents[0].skipped && (secondTicker * 2 / TIME_RES == 0)) {
            g.drawImage(warning, getWidth() >> 1, (getHeight() - options.getHeight() >> 1) + (IMG_SIZE >> 1), Graphics.TOP | Graphics.HCENTER);
        }

        g.setColor(0xffffff);
        g.fillRect(0, getHeight() - options.getHeight(), getWidth(), getHeight());

        // Active pickup icons of the player run right to left along the top edge, with slot i at
        // width - (i + 1) * 15; empty slots (0 seconds left) are skipped.
        for (int i = 0; i < player.pickups.length; i++) {
            if (player.pickups[i][1] > 0) {
                g.setClip(getWidth() - (i * IMG_SIZE) - IMG_SIZE, 0, IMG_SIZE, IMG_SIZE);
                g.drawImage(pickup, getWidth() - (i * IMG_SIZE) - IMG_SIZE * ((player.pickups[i][0] % 3) + 1), 0 - (IMG_SIZE * (player.pickups[i][0] / 3)), Graphics.LEFT | Graphics.TOP);
            }
        }
        g.setClip(0, 0, getWidth(), getHeight());

        // The position and lap readout is cut glyph by glyph from the nums strip by clipping a
        // small window and moving the image left until the wanted glyph falls inside; digits sit 4
        // px apart. It shows only after the first start-line crossing and before the finish, and
        // shift moves it past the options image when that is on the left.
        if (ents[0].laps != 0 && !raceComplete) {
            int shift = (optSide == OPTLEFT) ? (options.getWidth() + 2) : 0;
            g.setClip(1 + shift, getHeight() - 7, 4, 6);
            g.drawImage(nums, 1 - (ents[0].pos * 4) - 4 + shift, getHeight() - 7, 0);
            g.setClip(6 + shift, getHeight() - 7, 9, 6);
            g.drawImage(nums, 6 - (ents[0].pos * 9) - 40 + shift, getHeight() - 7, 0);

            g.setClip(20 + shift, getHeight() - 7, 4, 6);
            g.drawImage(nums, 20 - (ents[0].laps * 4) + shift, getHeight() - 7, 0);
            g.setClip(25 + shift, getHeight() - 7, 4, 6);
            g.drawImage(nums, -51 + shift, getHeight() - 7, 0);
            g.setClip(30 + shift, getHeight() - 7, 4, 6);
            g.drawImage(nums, 30 - (targetLaps * 4) + shift, getHeight() - 7, 0);
        }
        g.setClip(0, 0, getWidth(), getHeight());

        if (optSide == OPTLEFT) {
            g.drawImage(options, 0, getHeight() - options.getHeight(), Graphics.LEFT | Graphics.TOP);
        }
        if (optSide == OPTRIGHT) {
            g.drawImage(options, getWidth() - options.getWidth(), getHeight() - options.getHeight(), Graphics.LEFT | Graphics.TOP);
        }

        // Start lights for the first 60 ticks: lamps light at raceTime 10, 20, 30 and 40, and the
        // last one, at 40, matches the tick that releases the craft.
        if (ents[0].raceTime < 60) {
            g.setColor(0x888888);
            g.fillArc(0, 0, 14, 14, 0, 360);
            g.fillArc(45, 0, 14, 14, 0, 360);
            g.fillRect(7, 0, 45, 14);
            if (ents[0].raceTime >= 10) {
                g.setColor(0xff0000);
            } else {
                g.setColor(0);
            }
            g.fillArc(2, 2, 10, 10, 0, 360);
            if (ents[0].raceTime >= 20) {
                g.setColor(0xff0000);
            } else {
                g.setColor(0);
            }
            g.fillArc(17, 2, 10, 10, 0, 360);
            if (ents[0].raceTime >= 30) {
                g.setColor(0xff8000);
            } else {
                g.setColor(0);
            }
            g.fillArc(32, 2, 10, 10, 0, 360);
            if (ents[0].raceTime >= 40) {
                g.setColor(0xff00);
            } else {
                g.setColor(0);
            }
            g.fillArc(47, 2, 10, 10, 0, 360);

            // A ring shrinks onto the player each second before the start. For k = raceTime % 10
            // the diameter is (10 - k) * 4 and the offset 2k - 20, so it stays centred: k = 0 is a
            // 40 px circle at -20, k = 9 a 4 px circle at -2.
            if (ents[0].raceTime < 40) {
                g.setColor(0xff2020);
                g.drawArc((getWidth() >> 1) + (int) (ents[0].x >> 24) - viewX + ((ents[0].raceTime % 10) * 2) - 20, (getHeight() - options.getHeight() >> 1) + (int) (ents[0].y >> 24) - viewY + ((ents[0].raceTime % 10) * 2) - 20, (10 - (ents[0].raceTime % 10)) * 4, (10 - (ents[0].raceTime % 10)) * 4, 0, 360);
            }
        }

        // Results box sized to the widest "position:name" line plus a title row; scoreBoard[j][0]
        // gives the entity in position j, so names appear in race order.
        if (raceComplete) {
            g.setFont(getFont(super.langA[0]));
            int boxLength = 0;
            int boxHeight = g.getFont().getHeight();

            for (int j = 0; j < scoreBoard.length; j++) {
                boxLength = Math.max(boxLength, g.getFont().stringWidth((j + 1) + ":" + names[scoreBoard[j][0]]));
            }

            int halfTextHeight = (scoreBoard.length + 1) * boxHeight / 2;

            g.setColor(0xffffff);
            g.fillRect(getWidth() / 2 - (boxLength / 2) - 2, ((getHeight() - options.getHeight()) / 2) - ((boxHeight * (scoreBoard.length + 1) / 2)) - 2, boxLength + 4, (boxHeight * (scoreBoard.length + 1)) + 4);
            g.setColor(0);
            g.drawRect(getWidth() / 2 - (boxLength / 2) - 2, ((getHeight() - options.getHeight()) / 2) - ((boxHeight * (scoreBoard.length + 1) / 2)) - 2, boxLength + 4 - 1, (boxHeight * (scoreBoard.length + 1)) - 1 + 4);
            g.drawString(super.langT[0], getWidth() / 2, ((getHeight() - options.getHeight()) / 2) - halfTextHeight, Graphics.HCENTER | Graphics.TOP);

            for (int j = 0; j < scoreBoard.length; j++) {
                g.drawString((j + 1) + ":" + names[scoreBoard[j][0]], getWidth() / 2, ((getHeight() - options.getHeight()) / 2) - halfTextHeight + (boxHeight * (j + 1)), Graphics.HCENTER | Graphics.TOP);
            }
        }

        // Pause box with one centred line of text.
        if (super.paused) {
            g.setFont(getFont(super.langA[14]));
            int boxLength = g.getFont().stringWidth(super.langT[14]);
            int boxHeight = g.getFont().getHeight();

            g.setColor(0xffffff);
            g.fillRect(getWidth() / 2 - (boxLength / 2) - 2, ((getHeight() - options.getHeight()) / 2) - 2, boxLength + 4, boxHeight + 4);
            g.setColor(0);
            g.drawRect(getWidth() / 2 - (boxLength / 2) - 2, ((getHeight() - options.getHeight()) / 2) - 2, boxLength + 4 - 1, boxHeight + 3);
            g.drawString(super.langT[14], getWidth() / 2, ((getHeight() - options.getHeight()) / 2) + 2, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Clearing pickups makes nextLevel call reset() for a new cup; trackNum 0 picks the cup's
     * first track resource and carriedScores starts the cup at zero.
     */
    public void startGame(int cup, Gauge g) {
        super.commandListener.commandAction(remGrfx, null);

        this.cup = cup;
        trackNum = 0;
        pickups = null;
        System.gc();

        carriedScores = new int[CRAFT][2];
        nextLevel(g);
    }

    /**
     * Advances the gauge from 5 to 45. The outer catch swallows any failure, so a failed image
     * leaves it and every later field null.
     */
    private void loadImages(Gauge g) {
        try {
            System.gc();
            g.setValue(5);

            // reads the craft spritesheet
            DataInputStream f = new DataInputStream(getClass().getResourceAsStream("/c.png"));
            // The resource starts with an int length, followed by that many bytes in the packed
            // sheet format that chopOutImage reads.
            byte[] sheet = new byte[f.readInt()];
            f.readFully(sheet);
            f.close();
            g.setValue(10);

            // extract images from the spritesheet
            for (int i = 0; i < 16; i++) {
                // Four frames come from the top row at column i % 4, and i / 4 selects no turn,
                // 90, 180 or 270 degrees, giving the 16 frames paintRace picks by angle.
                byte[] buffer = chopOutImage(sheet, (i % 4) * IMG_SIZE, 0, IMG_SIZE, IMG_SIZE);

                if (i / 4 != 0) {
                    transformImage(buffer, new int[]{(i / 4 == 1 ? IMAGE_ROTATE_90 : i / 4 == 2 ? IMAGE_ROTATE_180 : IMAGE_ROTATE_270)});
                }

                craft[i] = createPNG(buffer);

            }
            g.setValue(20);

            tile = new Image[18];
            Image image = null;

            try {
                // Strip of 15 px wall variants; each wall sub-cell later gets a randomly chosen
                // column of it.
                image = Image.createImage("/o.png");
                DataInputStream f2 = new DataInputStream(getClass().getResourceAsStream("/t.png"));
                byte[] sheet2 = new byte[f2.readInt()];
                f2.readFully(sheet2);
                f2.close();

                // create the 8 terrain tiles
                for (int i = 0; i < 8; i++) {
                    // Terrain tiles are cut from a sheet with three 45 px tiles per row: tile i is
                    // column i % 3, row i / 3.
                    tile[i] = Image.createImage(IMG_SIZE * 3, IMG_SIZE * 3);
                    Graphics g2 = tile[i].getGraphics();
                    g2.drawImage(createPNG(chopOutImage(sheet2, (i % 3) * IMG_SIZE * 3, (i / 3) * IMG_SIZE * 3, IMG_SIZE * 3, IMG_SIZE * 3)), 0, 0, 0);
                }
                g.setValue(25);
                sheet2 = null;
                f2 = null;
                // The CRC table is only needed by createPNG, which has made its last image here.
                crcTable = null;
                System.gc();

                // make the wall tiles
                for (int i = 8; i < 18; i++) {
                    // Wall tiles start as a copy of terrain tile 4, and the mask pass below paints
                    // walls over it.
                    tile[i] = Image.createImage(IMG_SIZE * 3, IMG_SIZE * 3);
                    Graphics g2 = tile[i].getGraphics();
                    g2.drawImage(tile[4], 0, 0, 0);
                }
                g.setValue(30);

                // work out pixels
                for (int i = 0; i < 18; i++) {
                    // Walks the tile's 9-bit mask from bit 8 down. pointer counts sub-cells, with
                    // column pointer % 3 and row pointer / 3, and each set bit paints one random
                    // wall variant into that sub-cell. A mask with only bit 8 set fills the
                    // top-left sub-cell alone; tiles 0 to 7 have mask 0 and stay unchanged.
                    Graphics g2 = tile[i].getGraphics();
                    char encode = tileMap[i];
                    int pointer = 0;
                    for (char count = 1 << 8; count > 0; count >>= 1) {
                        if ((encode & count) > 0) {
                            g2.setClip((pointer) % 3 * IMG_SIZE, (pointer) / 3 * IMG_SIZE, IMG_SIZE, IMG_SIZE);
                            g2.drawImage(image, (pointer % 3) * IMG_SIZE - (IMG_SIZE * getRandom(image.getWidth() / IMG_SIZE)), (pointer / 3) * IMG_SIZE, 0);
                        }
                        pointer++;
                    }
                    g2.setClip(0, 0, IMG_SIZE * 3, IMG_SIZE * 3);
                }
                g.setValue(35);
                System.gc();
            } catch (Exception e) {
            }

            // Overlay images; the options image height also sets the play area height used
            // throughout paintRace.
            chequer = Image.createImage("/f.png");
            warning = Image.createImage("/w.png");
            g.setValue(40);
            options = Image.createImage("/Options.png");
            nums = Image.createImage("/n.png");
            pickup = Image.createImage("/p.png");
            g.setValue(45);

            // The cup standings screen is created here so endRace can switch to it.
            iCanvas = new ICanvas(this);

        } catch (Exception e) {
        }
    }

    /**
     * Writes the fields that loadGame reads, in the same order, then frees every level and
     * graphics object, so the canvas must go through nextLevel, by way of loadGame, before it can
     * paint again. Returns null if writing failed.
     */
    public byte[] saveGame(Gauge g) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeInt(cup);
            dos.writeInt(pickups.length);
            for (int i = 0; i < pickups.length; i++) {
                for (int j = 0; j < 4; j++) {
                    dos.writeInt(pickups[i][j]);
                }
            }
            dos.writeInt(numPickups);
            dos.writeInt(secondTicker);
            dos.writeInt(currentLap);
            dos.writeInt(trackNum);

            for (int i = 0; i < CRAFT; i++) {
                for (int j = 0; j < 2; j++) {
                    dos.writeInt(scoreBoard[i][j]);
                    dos.writeInt(carriedScores[i][j]);
                }
                dos.writeLong(ents[i].x);
                dos.writeLong(ents[i].y);
                dos.writeInt(ents[i].angle);
                dos.writeLong(ents[i].dx);
                dos.writeLong(ents[i].dy);
                dos.writeInt(ents[i].behaviour);
                dos.writeInt(ents[i].laps);
                dos.writeInt(ents[i].check);
                dos.writeInt(ents[i].wp);
                dos.writeInt(ents[i].wallAvoidance);
                dos.writeInt(ents[i].power);
                dos.writeInt(ents[i].turnRate);
                dos.writeInt(ents[i].mass);
                dos.writeInt(ents[i].raceTime);
                dos.writeInt(ents[i].pos);
                dos.writeInt(ents[i].bonus);
                for (int j = 0, k; j < 3; j++) {
                    for (k = 0; k < 2; k++) {
                        dos.writeInt(ents[i].pickups[j][k]);
                    }
                }
                dos.writeBoolean(ents[i].brake);
                dos.writeBoolean(ents[i].skipped);
            }
        } catch (Exception e) {
            // A null stream makes the method return null instead of a partial save.
            baos = null;
        }

        imageMap = null;
        circuitCounters = null;
        wayPoints = null;
        pickups = null;
        track = null;
        craft = new Image[16];
        tile = null;
        chequer = null;
        options = null;
        warning = null;
        nums = null;
        pickup = null;

        System.gc();
        // Tells the listener the canvas has released its graphics.
        super.commandListener.commandAction(addGrfx, null);

        return baos == null ? null : baos.toByteArray();
    }

    /**
     * scoreBoard[i][0] is the entity in position i, which gets 3 - i points: 3, 2, 1, 0 from first
     * to last. If entity 2 wins, carriedScores[2][0] gains 3.
     */
    public void endRace(Display display) {
        for (int i = 0; i < CRAFT; i++) {
            carriedScores[scoreBoard[i][0]][0] += 3 - i;
        }
        display.setCurrent(iCanvas);
    }

    /**
     * Prepares one track: reloads images if they were freed, fills names once, resets for a new
     * cup when pickups is null, and reads the track resource named "/" + cup + trackNum, so cup 1
     * track 2 reads "/12". Any exception ends the cup, including a missing resource after the last
     * track, for which getResourceAsStream returns null and the first read throws. The player's
     * cup points then go to super.score, everything is freed and showScores is fired.
     */
    public void nextLevel(Gauge g) {
        try {
            if (tile == null) {
                loadImages(g);
                System.gc();
            }
            if (names == null) {
                names = new String[]{super.langT[1], super.langT[2], super.langT[3], super.langT[4]};
            }
            g.setValue(50);
            if (pickups == null) {
                reset();
            }
            g.setValue(60);
            InputStream is = getClass().getResourceAsStream("/" + cup + trackNum);

            DataInputStream dis = new DataInputStream(is);
            g.setValue(70);

            // dimensions of the level; each cell holds its tile index and its section number
            imageMap = new char[dis.readChar()][dis.readChar()][2];

            // Tile bytes are stored with x as the outer loop and y as the inner, one unsigned byte
            // per cell.
            for (int i = 0; i < imageMap.length; i++) {
                for (int j = 0; j < imageMap[0].length; j++) {
                    imageMap[i][j][0] = (char) dis.readUnsignedByte();
                }
            }
            // One byte is read and discarded so the following counts line up.
            dis.readUnsignedByte();
            // circuitCounters: no. of circuitCounters, then x pos, y pos of each on the level.
            circuitCounters = new int[dis.readUnsignedByte()][];
            // Counter positions are in sub-cell units; paintRace compares them with sub-cell
            // ranges and multiplies them by 15 to draw.
            for (int i = 0; i < circuitCounters.length; i++) {
                circuitCounters[i] = new int[]{dis.readChar(), dis.readChar()};
            }

            // waypoints stored for the AI to follow. no. of waypoints stored, x pos, y pos.
            wayPoints = new long[dis.readUnsignedByte()][];
            for (int i = 0; i < wayPoints.length; i++) {
                // Waypoints are stored in sub-cells and converted to 8.24 pixels: (4, 2) becomes
                // (60, 30) px, shifted left 24 bits.
                wayPoints[i] = new long[]{(long) (dis.readChar() * IMG_SIZE) << 24, (long) (dis.readChar() * IMG_SIZE) << 24};
            }

            char e, x, y;

            // Each entry is a section byte and the x, y of its imageMap cell. sectionCount only
            // grows here; reset() sets it back to zero.
            int sectionEntries = dis.readUnsignedByte();

            for (int i = 0; i < sectionEntries; i++) {
                e = (char) dis.readUnsignedByte();
                if (e > sectionCount) {
                    sectionCount = e;
                }
                x = dis.readChar();
                y = dis.readChar();
                imageMap[x][y][1] = e;
            }
            // The pickup array is sized only at the start of a cup, one slot fewer than the
            // section count; later tracks and loaded games keep the existing array, and spawning
            // picks a section from 1 to its length.
            if (pickups == null) {
                pickups = new int[sectionCount - 1][4];
            }
            dis.close();
            g.setValue(80);

            // Expands every tile's mask into wall sub-cells (value 2), walking the bits in the
            // same order as loadImages so the drawn walls and the collision walls agree.
            track = new byte[imageMap.length * 3][imageMap[0].length * 3];
            for (int i = 0; i < imageMap.length; i++) {
                for (int j = 0; j < imageMap[0].length; j++) {
                    int shift = 0;
                    char encode = tileMap[imageMap[i][j][0]];
                    for (char count = (1 << 8); count > 0; count >>= 1) {
                        if ((encode & count) > 0) {
                            track[(i * 3) + (shift) % 3][(j * 3) + (shift) / 3] = 2;
                        }
                        shift++;
                    }
                }
            }
            g.setValue(100);
            // Asks the listener to show the race canvas once loading has finished.
            super.commandListener.commandAction(super.DISPLAY_CANVAS, null);
        } catch (Exception e) {
            super.score = carriedScores[0][0];
            imageMap = null;
            circuitCounters = null;
            wayPoints = null;
            pickups = null;
            track = null;
            craft = new Image[16];
            tile = null;
            chequer = null;
            options = null;
            warning = null;
            nums = null;
            pickup = null;
            System.gc();
            g.setValue(100);
            super.commandListener.commandAction(showScores, this);
        }
    }

    /**
     * The options button is offered only while the race is running.
     */
    public boolean allowOptionsButton() {
        return !raceComplete;
    }

    /**
     * After the finish, any key, or the Delay timer calling keyPressed(0), cancels the pending
     * timer, moves to the next track and fires RaceComplete. During the race, left or 4 and right
     * or 6 set a per-tick turn of turnRate / 10, which is ±18 degrees at base stats; the tick
     * thread applies it.
     */
    public void keyPressed(int keyCode) {
        super.keyPressed(keyCode);

        if (raceComplete) {
            if (timer != null) {
                timer.cancel();
            }
            timer = null;

            trackNum++;
            super.commandListener.commandAction(RaceComplete, this);
        } else if (!super.paused) {
            dAngle = 0;
            int gameAction = getGameAction(keyCode);
            if (gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
                dAngle = -player.turnRate / TIME_RES;
            } else if (gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
                dAngle = player.turnRate / TIME_RES;
            }
        }
    }

    /**
     * Releasing any key stops turning, whichever key was released.
     */
    public void keyReleased(int keyCode) {
        dAngle = 0;
    }

    /**
     * Builds the start of a new cup: scoreboard in entity order, four fresh craft on the grid with
     * base stats, braked and idle until the start lights finish.
     */
    private void reset() {
        raceComplete = false;
        secondTicker = 0;
        dAngle = 0;
        currentLap = 0;
        sectionCount = 0;
        numPickups = 0;
        thread = null;
        // Rows start as entity 0 to 3; the tick's sort later reorders whole rows.
        scoreBoard = new int[CRAFT][2];
        for (int i = 0; i < CRAFT; i++) {
            scoreBoard[i][0] = i;
        }
        // The grid is 2x2 at pixels (105,60), (105,75), (120,60) and (120,75), all at angle 90, so
        // thrust starts along +x.
        player = new Craft(105L << 24, 60L << 24, 90);
        player.brake = true;
        ents[0] = player;
        ents[1] = new Craft(105L << 24, 75L << 24, 90);
        ents[2] = new Craft(120L << 24, 60L << 24, 90);
        ents[3] = new Craft(120L << 24, 75L << 24, 90);
        // Only positions are swapped. Cup 0 puts the player in ents[2]'s slot (120,60), cup 1 in
        // ents[1]'s (105,75), and cup 2 swaps ents[0] with itself, so the player stays at
        // (105,60).
        player.swap(ents[2 - cup]);
        for (int i = 0; i < CRAFT; i++) {
            ents[i].behaviour = -1; // idle until the start; then player 0, AI 3
            // Random per craft; a craft left at 0 steers in act without the wall avoidance pass.
            ents[i].wallAvoidance = getRandom(TIME_RES * 3 / 5);
            ents[i].brake = true;
        }
        // Fresh scratch vectors for the new cup.
        v1 = new V(0, 0);
        v2 = new V(0, 0);
        e1 = new V(0, 0);
        e2 = new V(0, 0);
    }

    /**
     * Two-dimensional vector of 8.24 fixed-point components.
     */
    private class V {
        long x, y;

        public V(long x, long y) {
            this.x = x;
            this.y = y;
        }

        void set(long x, long y) {
            this.x = x;
            this.y = y;
        }

        /**
         * The length is truncated to whole pixels before dividing, which leaves a unit vector in
         * 8.24: (3 px, 4 px) gives length 5 and (0.6, 0.8). Lengths under 1 px count as 1, so a
         * zero vector stays zero instead of dividing by zero.
         */
        void normalize() {
            long len = MathFP.sqrt(MathFP.mul(x, x) + MathFP.mul(y, y)) >> 24;
            if (len == 0) {
                len = 1;
            }
            x /= len;
            y /= len;
        }

        /**
         * Fixed-point dot product; its sign is what the collision code uses to tell approach from
         * separation.
         */
        long dot(V dp) {
            return MathFP.mul(x, dp.x) + MathFP.mul(y, dp.y);
        }
    }

    /**
     * Packed format: bytes 0 and 1 give the header length, with the +2 covering those two bytes;
     * bytes 2 to 5 hold width and height big-endian; then the rest of the header, and then one
     * byte per pixel, row by row. The header is copied, the size rewritten and a w x h rectangle
     * copied out.
     */
    private byte[] chopOutImage(byte[] sheet, int x, int y, int w, int h) {

        int headerSize = ((sheet[0] & 255) << 8) | ((sheet[1] & 255) + 2);
        byte[] buffer = new byte[headerSize + (w * h)];
        System.arraycopy(sheet, 0, buffer, 0, headerSize);

        // width
        buffer[2] = (byte) ((w >> 8) & 255);
        buffer[3] = (byte) ((w) & 255);

        // height
        buffer[4] = (byte) ((h >> 8) & 255);
        buffer[5] = (byte) ((h) & 255);

        // Sheet width is needed to step from one row of the source to the next.
        int widthSheet = ((sheet[2] & 255) << 8 | (sheet[3] & 255));

        for (int i = 0; i < h; i++) {
            for (int j = 0; j < w; j++) {
                buffer[headerSize + (i * w) + j] = sheet[headerSize + ((y + i) * widthSheet) + (x + j)];
            }
        }
        return buffer;
    }

    /**
     * Wraps packed palette data as a complete PNG in memory: signature and IHDR, PLTE, an optional
     * tRNS, IDAT holding one uncompressed zlib block, and IEND. Returns null if writing throws.
     */
    private Image createPNG(byte[] buffer) {
        Image image = null;

        try {
            int width = ((buffer[2] & 255) << 8) | (buffer[3] & 255);
            int height = ((buffer[4] & 255) << 8) | (buffer[5] & 255);

            ByteArrayOutputStream imgOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(imgOut);

            // write magic number, then the IHDR length and type
            dataOut.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R'});

            // write IHDR chunk
            dataOut.writeInt(width);
            dataOut.writeInt(height);
            // Header byte 6 holds the bit depth in bits 3 to 6 and the colour type in bits 0 to 2;
            // compression, filter and interlace are all 0.
            byte[] ihdr = new byte[]{(byte) ((buffer[6] >> 3) & 15), (byte) (buffer[6] & 7), 0, 0, 0};
            dataOut.write(ihdr);
            // offset marks where the current chunk's type field starts, because crc covers
            // everything from there to the end of the buffer. The signature (8) plus the length
            // field (4) gives 12.
            int offset = 12;
            dataOut.writeInt(crc(imgOut.toByteArray(), offset));
            // IHDR type (4) + data (13) + CRC (4) + the next length (4) = 25, which lands on the
            // PLTE type.
            offset += 25;

            // write PLTE chunk
            dataOut.writeInt(3 * buffer[7]);
            dataOut.write(new byte[]{'P', 'L', 'T', 'E'});
            dataOut.write(buffer, 8, 3 * buffer[7]);
            dataOut.writeInt(crc(imgOut.toByteArray(), offset));
            offset += 12 + (3 * buffer[7]);

            // write tRNS chunk
            int header = 8 + (3 * buffer[7]);
            // Bit 7 of the flags adds a one-entry tRNS with alpha 0, which makes palette index 0
            // fully transparent.
            if ((buffer[6] & 128) > 0) {
                dataOut.writeInt(1);
                dataOut.write(new byte[]{'t', 'R', 'N', 'S'});
                dataOut.writeByte(0);
                dataOut.writeInt(crc(imgOut.toByteArray(), offset));
                offset += 1 + 12;
            }

            // write IDAT chunk
            int size = (((width * height) + (height)));
            byte[] idat = new byte[8 + size + 3];
            // Two zlib header bytes, then 0x01 opens a final deflate block of the stored
            // (uncompressed) type, so no compressor is needed.
            idat[0] = (byte) (0x78);
            idat[1] = (byte) (0xda);
            idat[2] = (byte) (0x01);

            // LEN
            idat[3] = (byte) ((size & 0xff));
            idat[4] = (byte) ((size >> 8) & 0xff);

            // NLEN
            idat[5] = (byte) ((size ^ 0xff) & 0xff);
            idat[6] = (byte) (((size >> 8) ^ 0xff) & 0xff);

            // DATA
            for (int i = 0; i < height; i++) {
                System.arraycopy(buffer, (header) + (i * width), idat, 8 + (i * (width + 1)), width);
            }

            // ADLER
            int A = 1;
            int B = 0;
            for (int i = 7; i < (idat.length - 4); i++) {
                int a = idat[i] & 0xff;
                A = (A + a) % 65521;
                B = (B + A) % 65521;
            }
            int adlerSum = (B << 16) + A;

            idat[idat.length - 4] = (byte) ((adlerSum >> 24) & 0xff);
            idat[idat.length - 3] = (byte) ((adlerSum >> 16) & 0xff);
            idat[idat.length - 2] = (byte) ((adlerSum >> 8) & 0xff);
            idat[idat.length - 1] = (byte) ((adlerSum) & 0xff);

            dataOut.writeInt(idat.length);
            dataOut.write(new byte[]{'I', 'D', 'A', 'T'});
            dataOut.write(idat);
            dataOut.writeInt(crc(imgOut.toByteArray(), offset));

            // write IEND chunk
            dataOut.write(new byte[]{0, 0, 0, 0, 'I', 'E', 'N', 'D', (byte) 0xAE, 0x42, 0x60, (byte) 0x82});

            byte[] imgBuf = imgOut.toByteArray();
            dataOut.close();
            image = Image.createImage(imgBuf, 0, imgBuf.length);

        } catch (IOException e) {
        }
        return image;
    }

    /**
     * CRC-32 with the reflected polynomial 0xEDB88320, as PNG uses, over buf from offset to its
     * end; the table is built on first use.
     */
    private int crc(byte[] buf, int offset) {
        if (crcTable == null) {
            crcTable = new long[256];
            for (int i = 0; i < 256; i++) {
                long c = i;
                for (int k = 0; k < 8; k++) {
                    if ((c & 1) == 1) {
                        c = 0xedb88320L ^ (c >> 1);
                    } else {
                        c = (c >> 1);
                    }
                }
                crcTable[i] = c;
            }
        }
        long cc = 0xffffffffL;
        for (int n = offset; n < buf.length; n++) {
            cc = crcTable[(int) ((cc ^ buf[n]) & 0xffL)] ^ (cc >> 8);
        }
        return (int) (cc ^ 0xffffffffL);
    }

    /**
     * Turns the pixel block inside buffer in place. Each requested step writes into buffer2, width
     * and height swap after a 90 or 270 degree step, and the header gets the final size.
     */
    private void transformImage(byte[] buffer, int[] orientations) {
        int headerSize = ((buffer[0] & 255) << 8) | ((buffer[1] & 255) + 2);
        int width = ((buffer[2] & 255) << 8) | (buffer[3] & 255);
        int height = ((buffer[4] & 255) << 8) | (buffer[5] & 255);

        if (orientations != null) {
            byte[] buffer2 = new byte[width * height];

            for (int k = 0; k < orientations.length; k++) {
                // Last row and column indices, used to mirror positions during a turn.
                int x = height - 1;
                int y = width - 1;

                if ((orientations[k] & IMAGE_ROTATE_90) == IMAGE_ROTATE_90) {
                    for (int i = 0; i < height; i++) {
                        for (int j = 0; j < width; j++) {
                            // The output is filled in row order; for m = i * width + j the source
                            // row is x - m % height and the column m / height, so each source
                            // column becomes an output row.
                            buffer2[(i * width) + (j)] = buffer[headerSize + (x - ((i * width) + (j)) % height) * width + ((i * width) + (j)) / height];
                        }
                    }
                } else if ((orientations[k] & IMAGE_ROTATE_270) == IMAGE_ROTATE_270) {
                    for (int i = 0; i < height; i++) {
                        for (int j = 0; j < width; j++) {
                            buffer2[(i * width) + (j)] = buffer[headerSize + ((i * width) + (j)) % height * width + (y - (((i * width) + (j)) / height))];
                        }
                    }
                }

                // Reversing the order of all pixels gives the half turn.
                if ((orientations[k] & IMAGE_ROTATE_180) == IMAGE_ROTATE_180) {
                    for (int i = 0; i < height; i++) {
                        for (int j = 0; j < width; j++) {
                            buffer2[(i * width) + (j)] = buffer[headerSize + ((buffer2.length - 1) - ((i * width) + (j)))];
                        }
                    }
                }

                // Between steps the result is copied back so the next step reads it; the copy
                // after the loop handles the last step.
                if (k < orientations.length - 1) {
                    System.arraycopy(buffer2, 0, buffer, headerSize, buffer2.length);
                }

                if (((orientations[k] & IMAGE_ROTATE_90) == IMAGE_ROTATE_90) || ((orientations[k] & IMAGE_ROTATE_270) == IMAGE_ROTATE_270)) {
                    int temp = width;
                    width = height;
                    height = temp;
                }
            }
            System.arraycopy(buffer2, 0, buffer, headerSize, buffer2.length);
        }

        // width
        buffer[2] = (byte) ((width >> 8) & 255);
        buffer[3] = (byte) ((width) & 255);

        // height
        buffer[4] = (byte) ((height >> 8) & 255);
        buffer[5] = (byte) ((height) & 255);
    }


    /**
     * Tick thread. Each tick, under the lock on the craft array, it runs the per-second pickup
     * timers, spawning and expiry; steering, act and thrust; pickup collection; craft-to-craft
     * bounces; wall bounces and lap counting; movement; ranking; and the finish check. It then
     * requests a repaint outside the lock and sleeps out the rest of 100 ms.
     */
    private static class KeyRep extends Thread {
        private final HoverRaceCanvas race;

        private KeyRep(HoverRaceCanvas race) {
            this.race = race;
        }

        public void run() {
            int a, b;
            do {
                synchronized (race.craft) {
                    race.tickTime = System.currentTimeMillis();
                    // Wraps 0 to 9, so the checks for 0 below run once a second.
                    race.secondTicker++;
                    race.secondTicker %= TIME_RES;

                    boolean pickupChanged = false;
                    // Once a second every active slot loses a second. An expired slot is removed
                    // by shifting later slots left and clearing slot 2, and slot-- re-checks the
                    // entry that moved into its place.
                    if (race.secondTicker == 0) {
                        for (int ent = 0; ent < CRAFT; ent++) {
                            for (int slot = 0; slot < 3; slot++) {
                                if (race.ents[ent].pickups[slot][1] > 0) {
                                    race.ents[ent].pickups[slot][1]--;
                                    if (race.ents[ent].pickups[slot][1] == 0) {
                                        pickupChanged = true;
                                        for (int k = slot + 1; k < 3; k++) {
                                            race.ents[ent].pickups[k - 1][0] = race.ents[ent].pickups[k][0];
                                            race.ents[ent].pickups[k - 1][1] = race.ents[ent].pickups[k][1];
                                        }
                                        race.ents[ent].pickups[2][0] = 0;
                                        race.ents[ent].pickups[2][1] = 0;
                                        slot--;
                                    }
                                }
                            }
                        }
                    }

                    // Stats are rebuilt from base values plus the effect of every active slot, so
                    // expired effects vanish and effects add up.
                    if (pickupChanged) {
                        for (int ent = 0; ent < CRAFT; ent++) {
                            race.ents[ent].turnRate = TURN_RATE;
                            race.ents[ent].mass = MASS;
                            race.ents[ent].power = POWER;
                            for (int slot = 0; slot < 3; slot++) {
                                if (race.ents[ent].pickups[slot][1] > 0) {
                                    race.ents[ent].turnRate += race.pickupList[race.ents[ent].pickups[slot][0]][1];
                                    race.ents[ent].mass += race.pickupList[race.ents[ent].pickups[slot][0]][2];
                                    race.ents[ent].power += race.pickupList[race.ents[ent].pickups[slot][0]][3];
                                }
                            }
                        }
                    }

                    // At most one spawn a second while the array has room; the chance shrinks as
                    // pickups build up, since getRandom(2 + numPickups / 8) must return 0, and a
                    // random section from 1 to pickups.length is chosen.
                    if (race.secondTicker == 0 && race.numPickups != race.pickups.length && race.getRandom(2 + race.numPickups / 8) == 0) {
                        int sec = race.getRandom(race.pickups.length) + 1;
                        int cellX, cellY, found = 0;
                        cellX = 0;
                        cellY = 0;
                        // The first imageMap cell tagged with that section becomes the spawn tile.
                        for (int i = 0; found == 0 && i < race.imageMap.length; i++) {
                            for (int j = 0; found == 0 && j < race.imageMap[0].length; j++) {
                                if (race.imageMap[i][j][1] == sec) {
                                    cellX = i;
                                    cellY = j;
                                    found = 1;
                                }
                            }
                        }
                        // Random sub-cells of that tile are tried until an open one (0) turns up,
                        // and its pixel corner is stored, which is the sub-cell centre used
                        // elsewhere.
                        while (true) {
                            int tx = cellX * 3 + race.getRandom(3);
                            int ty = cellY * 3 + race.getRandom(3);
                            if (race.track[tx][ty] == 0) {
                                race.pickups[race.numPickups][0] = tx * IMG_SIZE;
                                race.pickups[race.numPickups][1] = ty * IMG_SIZE;
                                break;
                            }
                        }
                        // Random type into pickupList; the pickup lasts 25 seconds plus two random
                        // draws.
                        race.pickups[race.numPickups][2] = race.getRandom(12);
                        race.pickups[race.numPickups][3] = 25 + (race.getRandom(6) + race.getRandom(6));
                        race.numPickups++;
                    }

                    // Once a second each pickup loses a second; one below zero is removed by
                    // shifting later rows left, a fresh row goes at the end, and p-- re-checks the
                    // row that moved in.
                    if (race.secondTicker == 0 && race.numPickups > 0) {
                        for (int p = 0; p < race.numPickups; p++) {
                            if (--race.pickups[p][3] < 0) {
                                for (int k = p + 1; k < race.numPickups; k++) {
                                    race.pickups[k - 1] = race.pickups[k];
                                }
                                race.pickups[--race.numPickups] = new int[4];
                                p--;
                            }
                        }
                    }

                    // The player's key turn is applied before act; after act every angle is
                    // wrapped into 0 to 359, so -18 becomes 342.
                    race.player.angle += race.dAngle;
                    for (int ent = 0; ent < CRAFT; ent++) {
                        race.ents[ent].act();
                        if (race.ents[ent].angle < 0) {
                            race.ents[ent].angle += 360;
                        }
                        race.ents[ent].angle %= 360;
                        long thrustX, thrustY;

                        // AI power is scaled by (8 + cup) / 10 and the player's by 10 / 10. (pos -
                        // 1) * 250 then gives the leader -250 and last place +500: an AI in cup 0
                        // in last place pushes with 4500 * 8 / 10 + 500 = 4100.
                        int mult = (8 + race.cup);
                        if (ent == 0) {
                            mult = 10;
                        }

                        // The brake pushes against the velocity alone: each tick dx loses 18 /
                        // mass of itself, 18 / 128 at base mass.
                        if (race.ents[ent].brake) {
                            thrustX = -race.ents[ent].dx * 18;
                            thrustY = -race.ents[ent].dy * 18;
                        } else {
                            // Angle 0 pushes toward -y and 90 toward +x. The -dx * 90 term is drag
                            // that grows with speed, and the sum is spread over TIME_RES ticks.
                            thrustX = ((((MathFP.sin(race.ents[ent].angle) * (((race.ents[ent].power * mult) / 10) + (race.ents[ent].pos - 1) * 250)) - (race.ents[ent].dx * 90)) / TIME_RES));
                            thrustY = (((-(MathFP.cos(race.ents[ent].angle)) * (((race.ents[ent].power * mult) / 10) + (race.ents[ent].pos - 1) * 250)) - (race.ents[ent].dy * 90)) / TIME_RES);
                        }

                        // Heavier craft speed up less from the same push.
                        race.ents[ent].dx += thrustX / race.ents[ent].mass;
                        race.ents[ent].dy += thrustY / race.ents[ent].mass;

                        // The start signal keys off the player's raceTime, which stays 40 for the
                        // whole loop, so all four craft are released in the same tick. In a new
                        // race secondTicker is 0 on that tick too, since both counters start at 0
                        // and 40 % 10 = 0.
                        if (race.secondTicker == 0 && race.ents[0].raceTime == 40) {
                            race.vibrate(50, 100);
                            race.ents[ent].behaviour = ent == 0 ? 0 : 3;
                            race.ents[ent].brake = false;
                        }
                    }

                    boolean collected = false;
                    // A craft picks up a pickup when its centre is within 7 px of the pickup's
                    // point on both axes.
                    for (a = 0; a < CRAFT; a++) {
                        for (int p = 0; p < race.numPickups; p++) {
                            if ((race.ents[a].intX + IMG_SIZE / 2 >= race.pickups[p][0] && race.ents[a].intX - IMG_SIZE / 2 <= race.pickups[p][0]) &&
                                    (race.ents[a].intY + IMG_SIZE / 2 >= race.pickups[p][1] && race.ents[a].intY - IMG_SIZE / 2 <= race.pickups[p][1])) {
                                collected = true;
                                // A type with 0 in its first column helps the taker: it goes in
                                // the first free slot for 7 plus two random draws seconds, and
                                // with all three full it replaces the slot with the least time
                                // left, for 5 plus two draws.
                                if (race.pickupList[race.pickups[p][2]][0] == 0) {
                                    int freeSlot;
                                    for (freeSlot = 0; freeSlot < 3; freeSlot++) {
                                        if (race.ents[a].pickups[freeSlot][1] == 0) {

                                            race.ents[a].pickups[freeSlot][0] = race.pickups[p][2];
                                            race.ents[a].pickups[freeSlot][1] = 7 + race.getRandom(3) + race.getRandom(3);
                                            break;
                                        }
                                    }
                                    if (freeSlot == 3) {
                                        int lowest = Integer.MAX_VALUE;
                                        int lowestSlot = 0;
                                        for (int s = 0; s < 3; s++) {
                                            if (race.ents[a].pickups[s][1] < lowest) {
                                                lowest = race.ents[a].pickups[s][1];
                                                lowestSlot = s;
                                            }
                                        }
                                        race.ents[a].turnRate -= race.pickupList[race.ents[a].pickups[lowestSlot][0]][1];
                                        race.ents[a].mass -= race.pickupList[race.ents[a].pickups[lowestSlot][0]][2];
                                        race.ents[a].power -= race.pickupList[race.ents[a].pickups[lowestSlot][0]][3];
                                        race.ents[a].pickups[lowestSlot][0] = race.pickups[p][2];
                                        race.ents[a].pickups[lowestSlot][1] = 5 + race.getRandom(3) + race.getRandom(3);
                                    }
                                } else {
                                    // Any other type hits every other craft, each getting it in a
                                    // free slot or replacing its shortest-lived slot, both for 5
                                    // plus two draws.
                                    for (int o = 0; o < CRAFT; o++) {
                                        if (a != o) {
                                            race.ents[o].turnRate += race.pickupList[race.pickups[p][2]][1];
                                            race.ents[o].mass += race.pickupList[race.pickups[p][2]][2];
                                            race.ents[o].power += race.pickupList[race.pickups[p][2]][3];

                                            int freeSlot;

                                            for (freeSlot = 0; freeSlot < 3; freeSlot++) {
                                                if (race.ents[o].pickups[freeSlot][1] == 0) {

                                                    race.ents[o].pickups[freeSlot][0] = race.pickups[p][2];
                                                    race.ents[o].pickups[freeSlot][1] = 5 + race.getRandom(3) + race.getRandom(3);
                                                    break;
                                                }
                                            }
                                            if (freeSlot == 3) {
                                                int lowest = Integer.MAX_VALUE;
                                                int lowestSlot = 0;
                                                for (int s = 0; s < 3; s++) {
                                                    if (race.ents[o].pickups[s][1] < lowest) {
                                                        lowest = race.ents[o].pickups[s][1];
                                                        lowestSlot = s;
                                                    }
                                                }
                                                race.ents[o].turnRate -= race.pickupList[race.ents[o].pickups[lowestSlot][0]][1];
                                                race.ents[o].mass -= race.pickupList[race.ents[o].pickups[lowestSlot][0]][2];
                                                race.ents[o].power -= race.pickupList[race.ents[o].pickups[lowestSlot][0]][3];
                                                race.ents[o].pickups[lowestSlot][0] = race.pickups[p][2];
                                                race.ents[o].pickups[lowestSlot][1] = 5 + race.getRandom(3) + race.getRandom(3);
                                            }
                                        }
                                    }
                                }
                                // The collected pickup is removed by shifting later rows left and
                                // putting a fresh row at the end.
                                for (int k = p + 1; k < race.numPickups; k++) {
                                    race.pickups[k - 1] = race.pickups[k];
                                }
                                race.pickups[--race.numPickups] = new int[4];
                            }
                        }
                    }
                    // After any collection, stats are rebuilt from base values plus active slots,
                    // the same way as after an expiry.
                    if (collected) {
                        for (a = 0; a < CRAFT; a++) {
                            race.ents[a].turnRate = TURN_RATE;
                            race.ents[a].mass = MASS;
                            race.ents[a].power = POWER;
                            for (int slot = 0; slot < 3; slot++) {
                                if (race.ents[a].pickups[slot][1] > 0) {

                                    race.ents[a].turnRate += race.pickupList[race.ents[a].pickups[slot][0]][1];
                                    race.ents[a].mass += race.pickupList[race.ents[a].pickups[slot][0]][2];
                                    race.ents[a].power += race.pickupList[race.ents[a].pickups[slot][0]][3];
                                }
                            }
                        }
                    }

                    // Each unordered pair once: a cheap 15 px box test, then an exact distance
                    // test.
                    for (a = 0; a < CRAFT - 1; a++) {
                        for (b = a + 1; b < CRAFT; b++) {
                            if ((race.ents[a].intX + IMG_SIZE >= race.ents[b].intX && race.ents[a].intX - IMG_SIZE <= race.ents[b].intX) &&
                                    (race.ents[a].intY + IMG_SIZE >= race.ents[b].intY && race.ents[a].intY - IMG_SIZE <= race.ents[b].intY)) {
                                // Centres at most 15 px apart means two 15 px discs are touching.
                                if ((race.ents[a].intX - race.ents[b].intX) * (race.ents[a].intX - race.ents[b].intX) + (race.ents[a].intY - race.ents[b].intY) * (race.ents[a].intY - race.ents[b].intY) <= (IMG_SIZE * IMG_SIZE)) {

                                    race.e1.set(race.ents[a].x, race.ents[a].y);
                                    race.e2.set(race.ents[b].x, race.ents[b].y);
                                    race.v1.set(race.ents[a].dx, race.ents[a].dy);
                                    race.v2.set(race.ents[b].dx, race.ents[b].dy);
                                    // n points from b to a and d is b's velocity relative to a;
                                    // d·n > 0 means they are closing, so separating pairs are not
                                    // bounced again.
                                    race.n.set(race.e1.x - race.e2.x, race.e1.y - race.e2.y);

                                    race.d.set(race.v2.x - race.v1.x, race.v2.y - race.v1.y);
                                    if (race.d.dot(race.n) > 0) {
                                        race.n.normalize();
                                        // Elastic bounce along the unit normal, weighted by mass.
                                        // With equal masses vDelta = (v1·n - v2·n) / m, and the
                                        // two craft swap their normal speed components.
                                        long vDelta = 2 * (race.v1.dot(race.n) - race.v2.dot(race.n)) / (race.ents[a].mass + race.ents[b].mass);
                                        race.v1.x -= MathFP.mul(race.n.x, race.ents[b].mass * vDelta);
                                        race.v1.y -= MathFP.mul(race.n.y, race.ents[b].mass * vDelta);
                                        race.v2.x += MathFP.mul(race.n.x, race.ents[a].mass * vDelta);
                                        race.v2.y += MathFP.mul(race.n.y, race.ents[a].mass * vDelta);
                                        race.ents[a].dx = race.v1.x;
                                        race.ents[a].dy = race.v1.y;
                                        race.ents[b].dx = race.v2.x;
                                        race.ents[b].dy = race.v2.y;
                                        if (a == 0) {
                                            race.vibrate(50, 50);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Every wall sub-cell around a craft is treated as a point at its centre. The
                    // craft bounces when within 15 px and moving toward it, and its velocity is
                    // reflected as v - 2(v·n)n.
                    for (a = 0; a < CRAFT; a++) {
                        int colX,
                                colY;
                        // +7 rounds to the nearest sub-cell centre: x = 22 px gives 29 / 15 = 1
                        // (centre 15), x = 23 gives 30 / 15 = 2 (centre 30).
                        colX = ((int) (race.ents[a].x >> 24) + 7) / IMG_SIZE;
                        colY = (int) ((race.ents[a].y >> 24) + 7) / IMG_SIZE;
                        for (int gx = (colX - 1); gx < (colX + 2); gx++) {
                            for (int gy = (colY - 1); gy < (colY + 2); gy++) {
                                // The craft's own sub-cell is left out of the test.
                                if (!((gy == colY) && (gx == colX)) && race.track[gx][gy] == 2) {
                                    if ((race.ents[a].intX + IMG_SIZE >= gx * IMG_SIZE && race.ents[a].intX - IMG_SIZE <= gx * IMG_SIZE) &&
                                            (race.ents[a].intY + IMG_SIZE >= gy * IMG_SIZE && race.ents[a].intY - IMG_SIZE <= gy * IMG_SIZE)) {

                                        int x, y;
                                        x = race.ents[a].intX - (gx * IMG_SIZE);
                                        y = race.ents[a].intY - (gy * IMG_SIZE);

                                        if (x * x + y * y <= (IMG_SIZE * IMG_SIZE)) {
                                            race.e1.set(race.ents[a].x, race.ents[a].y);
                                            race.e2.set((long) (gx * IMG_SIZE) << 24, (long) (gy * IMG_SIZE) << 24);
                                            race.v1.set(race.ents[a].dx, race.ents[a].dy);
                                            race.n.set(race.e1.x - race.e2.x, race.e1.y - race.e2.y);
                                            if (race.v1.dot(race.n) < 0) {
                                                race.n.normalize();
                                                long vDelta = (2 * race.v1.dot(race.n));
                                                race.v1.x -= MathFP.mul(race.n.x, vDelta);
                                                race.v1.y -= MathFP.mul(race.n.y, vDelta);
                                                race.ents[a].dx = race.v1.x;
                                                race.ents[a].dy = race.v1.y;
                                                if (a == 0) {
                                                    race.vibrate(50, 50);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }


                        // a section only counts if it lies between check and check + LEGAL_SCORE_DELTA.
                        // section 1 with no laps and check 0: first crossing of the start line, laps becomes 1.
                        // section 1 after the last section: a new lap, check goes back to 1.

                        int mapX = colX / 3;
                        // Sub-cells map to tile cells by dividing by 3, which is where section
                        // numbers are stored.
                        int mapY = colY / 3;
                        if (race.imageMap[mapX][mapY][1] != 0) { // 0 represents outside.
                            if (race.imageMap[mapX][mapY][1] == 1 && race.ents[a].laps == 0 && race.ents[a].check == 0) {
                                race.ents[a].laps = 1;
                            }
                            // With check 5, entering section 7 counts and sets check to 7, while
                            // entering section 10 (beyond 5 + 4) changes nothing.
                            if (race.imageMap[mapX][mapY][1] >= race.ents[a].check && (race.ents[a].check + LEGAL_SCORE_DELTA) >= race.imageMap[mapX][mapY][1]) {
                                race.ents[a].check = race.imageMap[mapX][mapY][1];
                                race.ents[a].skipped = false;
                            } else if (race.ents[a].check == race.sectionCount && race.imageMap[mapX][mapY][1] == 1) {
                                race.ents[a].laps++;
                                race.ents[a].check = race.imageMap[mapX][mapY][1];
                                race.ents[a].skipped = false;
                            }
                            // the craft is in the wrong section: flag it as skipped.
                            if (race.imageMap[mapX][mapY][1] != race.ents[a].check && race.ents[a].laps > 0) {
                                race.ents[a].skipped = true;
                            }
                        }
                    }

                    // Movement comes after all bounces, so this tick's corrected velocity is used;
                    // dx is per second, so each tick adds a tenth of it.
                    for (a = 0; a < CRAFT; a++) {
                        race.ents[a].x += race.ents[a].dx / TIME_RES;
                        race.ents[a].y += race.ents[a].dy / TIME_RES;
                    }

                    // Score = laps * sectionCount + check + bonus: with 12 sections, laps 2 and
                    // check 5 the score is 29.
                    for (a = 0; a < CRAFT; a++) {
                        race.scoreBoard[a][1] = race.ents[race.scoreBoard[a][0]].laps * race.sectionCount + race.ents[race.scoreBoard[a][0]].check + race.ents[race.scoreBoard[a][0]].bonus;
                    }

                    int[] row;
                    boolean changes = false;
                    // Bubble sort, highest first, swapping whole rows so each entity number moves
                    // with its score; equal scores keep their order.
                    do {
                        changes = false;

                        for (int s = 0; s < race.scoreBoard.length - 1; s++) {
                            if (race.scoreBoard[s][1] < race.scoreBoard[s + 1][1]) {
                                changes = true;
                                row = race.scoreBoard[s];
                                race.scoreBoard[s] = race.scoreBoard[s + 1];
                                race.scoreBoard[s + 1] = row;
                            }
                        }
                    } while (changes);

                    // pos 0 is the leader; it feeds the power adjustment, the HUD and the finish
                    // bonus.
                    for (a = 0; a < CRAFT; a++) {
                        race.ents[race.scoreBoard[a][0]].pos = a;
                    }

                    // laps becomes 1 at the first start-line crossing, so laps 4 with targetLaps 3
                    // means three full laps. The bonus is set once: 1,000,000 for position 0 and
                    // 500,000 for position 1.
                    for (a = 0; a < CRAFT; a++) {
                        if (race.ents[a].laps > race.targetLaps && race.ents[a].bonus == 0) {
                            race.ents[a].bonus
                                    = (1000000 / (race.ents[a].pos + 1));
                        }
                    }

                    // When the player has a bonus, the loop stops after this tick and a 10 second
                    // Delay calls keyPressed(0) to move on unless a key comes first.
                    if (race.ents[0].bonus != 0) {
                        if (!race.raceComplete) {
                            race.raceComplete = true;
                            race.running = false;
                            race.timer = new Timer();
                            race.timer.schedule(new Delay(race), 10000);
                        }
                    }
                }
                // The repaint request is made outside the lock so painting can take it.
                race.paintOrRepaint(null);
                try {
                    // Sleeps out the rest of the 100 ms tick; the 1 ms floor still yields when a
                    // tick overruns.
                    Thread.sleep(Math.max(100 - (System.currentTimeMillis() - race.tickTime), 1));
                } catch (Exception e) {
                }
            } while (race.running);
        }

    }

    /**
     * One racer. x, y, dx and dy are 8.24 values; intX and intY are whole pixels refreshed in act;
     * angle is in degrees; laps and check track progress; wp is the next waypoint; raceTime counts
     * ticks since the start; pos is the scoreboard position; pickups holds {type, seconds left}
     * per slot.
     */
    private class Craft {
        long x, y, dx, dy;
        int intX, intY, angle;
        // -1 waiting for the start, 0 player-controlled, 3 follows the waypoints
        int behaviour;
        int laps;
        int check;
        int wp;
        int wallAvoidance;
        int power;
        int turnRate;
        int mass;
        int raceTime;
        int pos;
        int bonus;
        boolean brake;
        boolean skipped;

        int[][] pickups;

        public Craft(long x, long y, int angle) {
            laps = 0;
            check = 0;
            wp = 0;
            wallAvoidance = 0;
            behaviour = 0;
            power = POWER;
            turnRate = TURN_RATE;
            mass = MASS;
            raceTime = 0;
            bonus = 0;
            brake = true;
            skipped = false;
            this.x = x;
            this.y = y;
            intX = (int) (this.x >> 24);
            intY = (int) (this.y >> 24);
            this.angle = angle;
            pickups = new int[3][2];
        }

        /**
         * Exchanges positions only, refreshing both pixel copies; speed, angle and stats stay with
         * each craft.
         */
        public void swap(Craft craft) {
            long temp;
            temp = x;
            x = craft.x;
            craft.x = temp;
            temp = y;
            y = craft.y;
            craft.y = temp;
            intX = (int) (x >> 24);
            intY = (int) (y >> 24);
            craft.intX = (int) (craft.x >> 24);
            craft.intY = (int) (craft.y >> 24);
        }

        /**
         * Runs once per tick before thrust is applied. It refreshes the pixel position, counts
         * raceTime and, for behaviour 3, turns toward the current waypoint by at most one turn
         * step.
         */
        void act() {
            intX = (int) (x >> 24);
            intY = (int) (y >> 24);
            raceTime++;
            if (behaviour == 3) {
                // d points from the waypoint back to the craft, the reverse of the wanted heading,
                // which the angle maths below allows for.
                long dxw = x - wayPoints[wp][0];
                long dyw = y - wayPoints[wp][1];
                d.set(dxw, dyw);
                // d is scaled to length 2 and the wall pushes are added after being normalised to
                // length 1, so the waypoint counts for twice as much as all nearby walls together.
                if (wallAvoidance > 0) {
                    d.normalize();
                    d.x <<= 1;
                    d.y <<= 1;
                    // steer away from the walls around the next position
                    int colX = ((int) ((x + dx / TIME_RES) >> 24) + 7) / (IMG_SIZE);
                    int colY = (int) ((y + dy / TIME_RES >> 24) + 7) / (IMG_SIZE);
                    n.set(0, 0);
                    // Neighbours past the track edge throw an index exception, which ends the scan
                    // early with whatever pushes were gathered.
                    try {
                        for (int gx = colX - 1; gx < colX + 2; gx++) {
                            for (int gy = colY - 1; gy < colY + 2; gy++) {
                                // Only wall sub-cells (value 2) push.
                                if (!(gx == colX && gy == colY) && track[gx][gy] > 1) {
                                    // t is the craft's offset from the wall centre. Each axis
                                    // becomes 30 px minus the offset, with the opposite sign, so
                                    // nearer walls push harder; a craft 5 px right of a wall gets
                                    // -25 px. Because d is reversed, this turns the heading away
                                    // from the wall.
                                    t.set((x - ((long) gx << 24) * IMG_SIZE),
                                                    (y - ((long) gy << 24) * IMG_SIZE));
                                    if (t.x < 0) {
                                        t.x = (IMG_SIZE << 25) + t.x;
                                    } else {
                                        t.x = -(IMG_SIZE << 25) + t.x;
                                    }

                                    if (t.y < 0) {
                                        t.y = (IMG_SIZE << 25) + t.y;
                                    } else {
                                        t.y = -(IMG_SIZE << 25) + t.y;
                                    }

                                    n.x += t.x;
                                    n.y += t.y;
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                    // With no wall nearby n stays zero, since normalize leaves a zero vector
                    // unchanged.
                    n.normalize();

                    d.x += n.x;
                    d.y += n.y;
                }

                int targetAngle;

                // Skips the division when d.y is zero.
                if (d.y == 0) {
                    targetAngle = 0;
                } else {
                    // 52707178 is pi in 8.24 fixed point
                    targetAngle = (int) ((MathFP.atan(MathFP.div(d.x, d.y)) * 180) / 52707178L);
                }

                // The arctangent only covers half the circle, so d.y < 0 is moved to the other
                // half by ±180.
                if (d.y < 0 && d.x > 0) {
                    targetAngle += 180;
                }
                if (d.y < 0 && d.x < 0) {
                    targetAngle -= 180;
                }
                // targetAngle holds the negated heading toward the waypoint, so -angle -
                // targetAngle is the signed turn still needed, wrapped into -180 to 180.
                int diff = -angle - targetAngle;
                if (diff < -180) {
                    diff += 360;
                }
                if (diff > 180) {
                    diff -= 360;
                }
                diff %= 180;
                // The craft turns a full step only when the error is larger than one step (18
                // degrees at base); smaller errors leave the angle unchanged.
                if (diff < -turnRate / TIME_RES) {
                    angle -= turnRate / TIME_RES;
                } else if (diff > turnRate / TIME_RES) {
                    angle += turnRate / TIME_RES;
                }

                // Squared distance compared in fixed point: within 30 px of the waypoint the craft
                // moves on to the next one, wrapping to the first after the last.
                if (MathFP.mul(dxw, dxw) + MathFP.mul(dyw, dyw) <= ((long) (IMG_SIZE * 2 * IMG_SIZE * 2)) << 24) {
                    wp++;
                    wp %= wayPoints.length;
                }
            }
        }
    }

    /**
     * Cup standings screen. Each paint frees the race's level data and images, draws the
     * background and a box of names with cup points in entity order, and restarts a 10 second
     * timer that ends the level unless a key does it first.
     */
    private static class ICanvas extends Canvas {
        private Timer timer;
        private final HoverRaceCanvas race;

        private ICanvas(HoverRaceCanvas game) {
            race = game;
        }

        public void paint(Graphics g) {
            // Level data and images are dropped here; nextLevel reloads them because tile is null.
            race.imageMap = null;
            race.circuitCounters = null;
            race.wayPoints = null;
            race.pickups = null;
            race.track = null;
            race.thread = null;
            race.craft = null;
            race.tile = null;
            race.chequer = null;
            race.warning = null;
            race.options = null;
            race.nums = null;
            race.pickup = null;
            System.gc();
            race.craft = new Image[16];

            try {
                g.drawImage(Image.createImage("/win.png"), 0, 0, 0);
            }
            catch (Exception e) {
            }

            g.setFont(race.getFont(race.langA[0]));
            int boxLength = 0;
            int boxHeight = g.getFont().getHeight();
            for (int j = 0; j < race.scoreBoard.length; j++) {
                // Scores under 10 get a leading space so the points line up: a score of 7 shows as
                // ": 7".
                boxLength = Math.max(boxLength, g.getFont().stringWidth(race.names[j] + ":" + (race.carriedScores[j][0] < 10 ? " " : "") + race.carriedScores[j][0]));
            }

            int halfTextHeight = (race.carriedScores.length + 1) * boxHeight / 2;
            g.setColor(0xffffff);
            g.fillRect(getWidth() / 2 - (boxLength / 2) - 4, (getHeight() / 2) - ((boxHeight * (race.carriedScores.length + 1) / 2)) - 2, boxLength + 8, (boxHeight * (race.carriedScores.length + 1)) + 4);
            g.setColor(0);
            g.drawRect(getWidth() / 2 - (boxLength / 2) - 4, (getHeight() / 2) - ((boxHeight * (race.carriedScores.length + 1) / 2)) - 2, boxLength + 8 - 1, (boxHeight * (race.carriedScores.length + 1)) + 4 - 1);
            g.drawString(race.langT[0], getWidth() / 2, (getHeight() / 2) - halfTextHeight, Graphics.HCENTER | Graphics.TOP);
            for (int j = 0; j < race.scoreBoard.length; j++) {
                g.drawString(race.names[j] + ":" + (race.carriedScores[j][0] < 10 ? " " : "") + race.carriedScores[j][0], (getWidth() / 2), ((getHeight() / 2) - halfTextHeight + (boxHeight * (j + 1))), (Graphics.HCENTER | Graphics.TOP));
            }

            // Each repaint cancels the previous timer before scheduling a new one, so only one is
            // ever pending.
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            timer.schedule(new Delay(this), 10000);
            System.gc();
        }

        /**
         * Any key, or the timer calling keyPressed(0), cancels the wait and tells the listener the
         * level has ended.
         */
        public void keyPressed(int keyCode) {
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
            race.commandListener.commandAction(race.LEVEL_ENDED, this);
        }

        /**
         * Fires the standings screen's key handler after the delay.
         */
        private static class Delay extends TimerTask {
            private final ICanvas canvas;

            private Delay(ICanvas canvas) {
                this.canvas = canvas;
            }

            public void run() {
                canvas.keyPressed(0);
            }
        }
    }

    /**
     * Fires the race canvas's key handler after the finish delay, which with raceComplete set
     * moves on to the next track.
     */
    private static class Delay extends TimerTask {
        private final HoverRaceCanvas race;

        private Delay(HoverRaceCanvas game) {
            race = game;
        }

        public void run() {
            race.keyPressed(0);
        }
    }
}
