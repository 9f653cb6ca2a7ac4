/*
 * Plays races in the emulator and checks the race canvas: the grid and the lights, steering and
 * wall bounces, the decoded sprites, lap and section counting, the scoreboard, pickups, the
 * in-game menu and pausing, saving and continuing across a restart, a failed save, cheat entry and
 * word wrap. Craft fields are private, so they are read and set by name through Phone, and some
 * changes are made under the lock on the race's craft array. Waits are counted in race ticks taken
 * from one opponent's raceTime. After each test the race is left through the in-game menu, so the
 * next test starts from the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStoreFullException;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;

public class RaceTest {
    private static HoverRace game;
    /**
     * The key code Phone.leave also presses on the race canvas to open the in-game menu.
     */
    private static final int OPTIONS_KEY = -4;

    @BeforeClass
    public static void start() {
        game = Phone.start();
    }

    @After
    public void leave() {
        Phone.leave();
    }

    /**
     * Craft 1's raceTime serves as the race clock, counted in ticks.
     */
    private static int ticks() {
        return Phone.num(Phone.craft(1), "raceTime");
    }

    private static void waitTicks(int n) {
        // Waits until n more ticks have passed, giving up after 10 s.
        int end = ticks() + n;
        Phone.waitFor(() -> ticks() >= end, 10);
    }

    @Test
    public void newGameShowsTheTrackTheGridAndTheLights() {
        Phone.newGame(1);
        HoverRaceCanvas race = Phone.race();
        assertEquals(1, race.cup);
        assertEquals(0, race.trackNum);
        assertEquals(6, race.sectionCount);
        // Each cell of the map is 3 tiles across, so 8 cells make 24 tile columns.
        assertEquals(8 * 3, race.track.length);
        // The four grid places in pixels, filled in any order; each craft starts facing 90, which
        // is right.
        int[][] grid = {{105, 60}, {105, 75}, {120, 60}, {120, 75}};
        for (int i = 0; i < 4; i++) {
            Object craft = Phone.craft(i);
            assertEquals(90, Phone.num(craft, "angle"));
            boolean onGrid = false;
            for (int[] place : grid) {
                onGrid |= Phone.num(craft, "intX") == place[0] && Phone.num(craft, "intY") == place[1];
            }
            assertTrue(onGrid);
        }
        // the opponents wait for the lights, then follow the waypoints
        assertEquals(-1, Phone.num(Phone.craft(1), "behaviour"));
        Phone.waitFor(() -> Phone.num(Phone.craft(1), "wp") > 1 && Phone.num(Phone.craft(2), "wp") > 1
                            && Phone.num(Phone.craft(3), "wp") > 1, 20);
        assertEquals(3, Phone.num(Phone.craft(1), "behaviour"));
    }

    @Test
    public void theCraftSteersAndBouncesOffTheWalls() {
        Phone.newGame(0);
        Phone.afterTheLights();
        Object player = Phone.craft(0);
        MIDletAccess access = MIDletBridge.getMIDletAccess(game);
        // Holding 6 for three ticks turns right, raising the angle; holding 4 then turns it back
        // down.
        access.getDisplayAccess().keyPressed(Canvas.KEY_NUM6);
        waitTicks(3);
        access.getDisplayAccess().keyReleased(Canvas.KEY_NUM6);
        int right = Phone.num(player, "angle");
        assertTrue(right > 90);
        access.getDisplayAccess().keyPressed(Canvas.KEY_NUM4);
        waitTicks(3);
        access.getDisplayAccess().keyReleased(Canvas.KEY_NUM4);
        assertTrue(Phone.num(player, "angle") < right);
        // heading right along the top straight, the craft meets the right-hand wall and bounces
        Phone.set(player, "angle", new Integer(90));
        // dx turning negative shows the craft has bounced back to the left.
        Phone.waitFor(() -> ((Long) Phone.get(player, "dx")).longValue() < 0, 20);
        byte[][] track = Phone.race().track;
        // Adding 7 before dividing by the 15-pixel tile rounds to the nearest tile, e.g. intX 52
        // gives (52 + 7) / 15 = 3; after the bounce the track entry under the craft must be 0.
        int x = (Phone.num(player, "intX") + 7) / 15;
        int y = (Phone.num(player, "intY") + 7) / 15;
        assertEquals(0, track[x][y]);
    }

    @Test
    public void theSpriteSheetsDecodeIntoImages() {
        Phone.newGame(0);
        HoverRaceCanvas race = Phone.race();
        int[] pixel = new int[1];
        // All 16 craft frames are 15 by 15 pixels.
        for (int i = 0; i < 16; i++) {
            assertEquals(15, race.craft[i].getWidth());
            assertEquals(15, race.craft[i].getHeight());
        }
        // palette index 0 is transparent; the nose points up in frame 0 and right in frame 4
        race.craft[0].getRGB(pixel, 0, 15, 0, 0, 1, 1);
        assertEquals(0, pixel[0] >>> 24);
        // Pixel (7,3), just above the centre, is dark in frame 0 and transparent in frame 4, where
        // the dark pixel moves to (11,7), right of the centre.
        race.craft[0].getRGB(pixel, 0, 15, 7, 3, 1, 1);
        assertEquals(0xff282828, pixel[0]);
        race.craft[4].getRGB(pixel, 0, 15, 11, 7, 1, 1);
        assertEquals(0xff282828, pixel[0]);
        race.craft[4].getRGB(pixel, 0, 15, 7, 3, 1, 1);
        assertEquals(0, pixel[0] >>> 24);
        // terrain tile 0 is the grey road, tile 16 is walled all over
        race.tile[0].getRGB(pixel, 0, 45, 22, 22, 1, 1);
        assertEquals(0x6e6e6e, pixel[0] & 0xffffff);
        race.tile[16].getRGB(pixel, 0, 45, 22, 22, 1, 1);
        assertEquals(0x463c32, pixel[0] & 0xffffff);
    }

    // the craft are held still, then put where the test says
    private static void hold() {
        for (int i = 0; i < 4; i++) {
            Object craft = Phone.craft(i);
            // Behaviour -1 and the brake keep every craft from moving on its own.
            Phone.set(craft, "behaviour", new Integer(-1));
            Phone.set(craft, "brake", Boolean.TRUE);
        }
    }

    // puts a craft, stopped, in the middle of a cell; the caller holds the race's lock
    private static void place(Object craft, int cellX, int cellY) {
        // Pixel centre of a cell, (cell * 3 + 1) * 15, shifted into 8.24 fixed point; e.g. cell
        // (1,3) gives x 60 and y 150.
        Phone.set(craft, "x", new Long(((cellX * 3 + 1) * 15L) << 24));
        Phone.set(craft, "y", new Long(((cellY * 3 + 1) * 15L) << 24));
        Phone.set(craft, "dx", new Long(0));
        Phone.set(craft, "dy", new Long(0));
    }

    private static void moveTo(int craftIndex, int cellX, int cellY) {
        // The race's lock is taken so it does not move the craft halfway through; two ticks then
        // let it count the new place.
        synchronized (Phone.race().craft) {
            place(Phone.craft(craftIndex), cellX, cellY);
        }
        waitTicks(2);
    }

    @Test
    public void lapsCountThroughTheSectionsInOrder() {
        Phone.newGame(0);
        Phone.afterTheLights();
        hold();
        Object craft = Phone.craft(1);
        // Each craft starts on lap 1 in section 1.
        assertEquals(1, Phone.num(craft, "laps"));
        assertEquals(1, Phone.num(craft, "check"));
        // five sections ahead is too far: not counted, and flagged
        moveTo(1, 1, 3);
        assertEquals(1, Phone.num(craft, "check"));
        assertTrue((Boolean) Phone.get(craft, "skipped"));
        moveTo(1, 4, 1);
        assertEquals(2, Phone.num(craft, "check"));
        assertFalse((Boolean) Phone.get(craft, "skipped"));
        // back into section 1: the wrong way
        moveTo(1, 2, 1);
        assertEquals(2, Phone.num(craft, "check"));
        assertTrue((Boolean) Phone.get(craft, "skipped"));
        // The rest of the lap and then back into the start section: laps goes to 2, check resets
        // to 1, and the flag clears.
        int[][] lap = {{5, 3}, {4, 4}, {1, 4}, {1, 3}, {2, 1}};
        for (int[] cell : lap) {
            moveTo(1, cell[0], cell[1]);
        }
        assertEquals(2, Phone.num(craft, "laps"));
        assertEquals(1, Phone.num(craft, "check"));
        assertFalse((Boolean) Phone.get(craft, "skipped"));
    }

    @Test
    public void theScoreboardOrdersTheCraftByLapsAndSections() {
        Phone.newGame(0);
        Phone.afterTheLights();
        hold();
        // Laps and section per craft. Craft 3 (lap 3) leads, then craft 1 (lap 2), craft 2 (lap 1,
        // section 5) and craft 0 (lap 1, section 2).
        int[][] progress = {{1, 2}, {2, 1}, {1, 5}, {3, 1}};
        synchronized (Phone.race().craft) {
            for (int i = 0; i < 4; i++) {
                Phone.set(Phone.craft(i), "laps", new Integer(progress[i][0]));
                Phone.set(Phone.craft(i), "check", new Integer(progress[i][1]));
            }
        }
        waitTicks(2);
        int[] order = {3, 1, 2, 0};
        for (int pos = 0; pos < 4; pos++) {
            assertEquals(order[pos], Phone.race().scoreBoard[pos][0]);
            assertEquals(pos, Phone.num(Phone.craft(order[pos]), "pos"));
        }
    }

    private static int[][] slots(int craft) {
        // Each craft's three pickup slots, each holding its kind and the time it has left.
        return (int[][]) Phone.get(Phone.craft(craft), "pickups");
    }

    private static void drop(int kind, int cellX, int cellY) {
        HoverRaceCanvas race = Phone.race();
        synchronized (race.craft) {
            // A pickup at the cell's centre in pixels, with kind and the value 30, added under the
            // race's lock.
            race.pickups[race.numPickups] = new int[]{(cellX * 3 + 1) * 15, (cellY * 3 + 1) * 15, kind, 30};
            race.numPickups++;
        }
        waitTicks(2);
    }

    @Test
    public void pickupsChangeTheTakerOrTheOthersUntilTheyRunOut() {
        Phone.newGame(0);
        Phone.afterTheLights();
        hold();
        // away from the cells where the race places its own pickups, and with none taken yet
        int[][] cells = {{6, 1}, {3, 2}, {6, 4}, {2, 5}};
        HoverRaceCanvas race = Phone.race();
        synchronized (race.craft) {
            for (int i = 0; i < 4; i++) {
                Object craft = Phone.craft(i);
                place(craft, cells[i][0], cells[i][1]);
                Phone.set(craft, "pickups", new int[3][2]);
                Phone.set(craft, "power", new Integer(4500));
            }
            // Clears the pickups the race placed, so only the dropped ones count.
            race.numPickups = 0;
        }
        waitTicks(2);
        // kind 2 acts on the taker: power up
        drop(2, 3, 2);
        assertEquals(5500, Phone.num(Phone.craft(1), "power"));
        assertEquals(2, slots(1)[0][0]);
        assertEquals(4500, Phone.num(Phone.craft(0), "power"));
        // kind 8 acts on the other three: power down
        drop(8, 3, 2);
        assertEquals(5500, Phone.num(Phone.craft(1), "power"));
        for (int i : new int[]{0, 2, 3}) {
            assertEquals(3500, Phone.num(Phone.craft(i), "power"));
            assertEquals(8, slots(i)[0][0]);
        }
        // the taker's pickup runs out: its slot empties and the power comes back
        synchronized (Phone.race().craft) {
            // One tick left, so the pickup runs out on the next tick.
            slots(1)[0][1] = 1;
        }
        Phone.waitFor(() -> slots(1)[0][1] == 0, 5);
        waitTicks(1);
        assertEquals(4500, Phone.num(Phone.craft(1), "power"));
        assertEquals(128, Phone.num(Phone.craft(1), "mass"));
    }

    // the phone interrupts the race: the screen is hidden and the MIDlet paused, then both come back
    private static void interrupt() throws Exception {
        // Hidden and paused, then resumed and shown, in the phone's order; startApp does not
        // reload because the MIDlet has already started.
        MIDletAccess access = MIDletBridge.getMIDletAccess(game);
        Phone.race().hideNotify();
        access.pauseApp();
        access.startApp();
        Phone.race().showNotify();
    }

    @Test
    public void theInGameMenuPausesResumesAndLeaves() throws Exception {
        Phone.newGame(0);
        Phone.press(OPTIONS_KEY);
        // The menu is up with resume at index 0; the race is paused, its loop stops and ticks stop
        // counting.
        Phone.waitFor(() -> Phone.index(game.words[12]) == 0, 10);
        assertTrue(game.canvas.paused);
        int stopped = ticks();
        Phone.waitFor(() -> !Phone.race().running, 5);
        assertEquals(stopped, ticks());
        Phone.select(game.words[12]);
        Phone.waitFor(() -> Phone.current() == game.canvas, 10);
        assertFalse(game.canvas.paused);
        waitTicks(3);
        // After the interruption the race stays paused and its thread ends.
        interrupt();
        assertTrue(game.canvas.paused);
        Phone.waitFor(() -> Phone.race().thread == null || !Phone.race().thread.isAlive(), 5);
        Image screen = Image.createImage(Phone.race().getWidth(), Phone.race().getHeight());
        Phone.race().paint(screen.getGraphics());
        int[] pixel = new int[1];
        // the left edge inside the white Paused box
        int boxWidth = game.canvas.getFont(game.canvas.langA[14]).stringWidth(game.canvas.langT[14]);
        screen.getRGB(pixel, 0, 1, screen.getWidth() / 2 - boxWidth / 2 - 1, (screen.getHeight() - Phone.race().options.getHeight()) / 2, 1, 1);
        assertEquals(0xffffff, pixel[0] & 0xffffff);
    }

    @Test
    public void saveAndContinueBringTheRaceBack() throws Exception {
        Phone.newGame(2);
        // Past the lights, so the craft have left the grid.
        Phone.waitFor(() -> Phone.num(Phone.craft(0), "raceTime") > 60, 15);
        Phone.press(OPTIONS_KEY);
        Phone.waitFor(() -> Phone.index(game.words[13]) == 1, 10);
        Phone.waitFor(() -> !Phone.race().running, 5);
        int[][] saved = new int[4][];
        for (int i = 0; i < 4; i++) {
            // Craft i gets kind i + 3 in slot i % 3 with 60 left, so the check can tell the slots
            // apart after loading.
            slots(i)[i % 3][0] = i + 3;
            slots(i)[i % 3][1] = 60;
            Object craft = Phone.craft(i);
            saved[i] = new int[]{Phone.num(craft, "intX"), Phone.num(craft, "intY"), Phone.num(craft, "laps"), Phone.num(craft, "check")};
        }
        // a pickup lying on the grass in the corner, out of every craft's way
        Phone.race().pickups[0] = new int[]{0, 0, 2, 50};
        Phone.race().numPickups = 1;
        Phone.select(game.words[13]);
        // After saving, the main menu comes back with Continue at the top.
        Phone.waitFor(() -> Phone.index(game.words[1]) == 0, 10);

        // continued after the phone has closed and started the game again
        game = Phone.restart();
        Phone.select(game.words[1]);
        Phone.waitFor(() -> Phone.current() == game.canvas, 10);
        HoverRaceCanvas race = Phone.race();
        assertEquals(2, race.cup);
        assertEquals(0, race.trackNum);
        for (int i = 0; i < 4; i++) {
            Object craft = Phone.craft(i);
            // Within 30 pixels, and over 55 of the 60 left, since a few ticks may run around the
            // save.
            assertEquals(saved[i][0], Phone.num(craft, "intX"), 30);
            assertEquals(saved[i][1], Phone.num(craft, "intY"), 30);
            assertEquals(saved[i][2], Phone.num(craft, "laps"));
            assertEquals(i + 3, slots(i)[i % 3][0]);
            assertTrue(slots(i)[i % 3][1] > 55);
        }
        assertEquals(1, race.numPickups);
        assertEquals(2, race.pickups[0][2]);
    }

    @Test
    public void aSaveThatFailsShowsItsErrorText() {
        // a full phone: the "Save" store cannot be written
        RecordStoreManager stores = Phone.beforeOpening("Save", () -> {
            throw new RecordStoreFullException();
        });
        try {
            Phone.newGame(0);
            Phone.press(OPTIONS_KEY);
            Phone.select(game.words[13]);
            Form form = Phone.errorForm();
            // The form's title is words[14] and its text words[29]; the failed save leaves no
            // Continue entry.
            assertEquals(game.words[14], form.getTitle());
            assertEquals(game.words[29], ((StringItem) form.get(0)).getText());
            game.commandAction(null, form);
            Phone.waitFor(() -> Phone.current() == game.mainMenuList, 10);
            assertEquals(-1, Phone.index(game.words[1]));
        } finally {
            Phone.restore(stores);
        }
    }

    @Test
    public void aCheatTypedWhilePausedResumesTheRace() throws Exception {
        Phone.newGame(0);
        HoverRaceCanvas race = Phone.race();
        // The letters h and r sit on keypad keys 4 and 7, so typing 4 completes nothing and 7
        // completes cheat 0, which unpauses the race and starts its thread again.
        race.addCheat("hr");
        Phone.press(OPTIONS_KEY);
        Phone.select(game.words[12]);
        Phone.waitFor(() -> Phone.current() == race && race.running, 10);
        interrupt();
        assertTrue(race.paused);
        int stopped = ticks();
        assertEquals(-1, race.getCheat(Canvas.KEY_NUM4));
        assertEquals(0, race.getCheat(Canvas.KEY_NUM7));
        assertFalse(race.paused);
        waitTicks(2);
        assertTrue(ticks() > stopped);
        assertNotNull(race.thread);
        assertSame(race, Phone.current());
    }

    @Test
    public void aFullCheatBufferDropsItsOldestKey() throws Exception {
        Phone.newGame(0);
        HoverRaceCanvas race = Phone.race();
        // Added last in cheats. After 9, 9, 9, 1 and 2 the oldest keys have dropped out, so the
        // final 3 completes 1, 2, 3.
        race.addCheat("123");
        int cheat = race.cheats.length - 1;
        interrupt();
        int[] typed = {Canvas.KEY_NUM9, Canvas.KEY_NUM9, Canvas.KEY_NUM9, Canvas.KEY_NUM1, Canvas.KEY_NUM2};
        for (int key : typed) {
            assertEquals(-1, race.getCheat(key));
        }
        assertEquals(cheat, race.getCheat(Canvas.KEY_NUM3));
        assertFalse(race.paused);
    }

    @Test
    public void wordWrapBreaksAWordLongerThanALine() {
        Font font = Font.getDefaultFont();
        String word = "hovercrafthovercrafthovercraft";
        // Two fifths of the word's width splits it into three pieces, so the lines are "a" plus
        // three pieces: four in all.
        int width = font.stringWidth(word) * 2 / 5;
        String[] lines = game.canvas.wordWrap("a " + word + " b", font, width);
        assertEquals("a", lines[0]);
        StringBuilder joined = new StringBuilder();
        for (int i = 1; i < lines.length; i++) {
            assertTrue(font.stringWidth(lines[i]) <= width);
            joined.append(lines[i]);
        }
        assertEquals(4, lines.length);
        // the word's last piece stays open for the next word
        assertTrue(lines[lines.length - 1].endsWith(" b"));
        assertEquals(word + " b", joined.toString());
    }
}
