/*
 * Plays whole races of a cup in the emulator through Phone, with the player's craft on autopilot,
 * and checks what follows a finish: the standings, the points carried into the next track, and at
 * the cup's end the final standings, the top scores and the main menu with the save removed. One
 * HoverRace is started for the class and shared by both tests; after each test the shared game is
 * led back to the main menu, so the next test starts from there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class CupTest {
    private static HoverRace game;

    @BeforeClass
    public static void start() {
        game = Phone.start();
    }

    @After
    public void leave() {
        Phone.leave();
    }

    /**
     * Hands the player's craft to the opponents' steering, then waits up to 120 s for the race to
     * complete. It asserts the race canvas is still shown and the player's lap counter has gone
     * past 3.
     */
    private static void raceToTheEnd() {
        Phone.autopilot();
        Phone.waitFor(() -> Phone.race().raceComplete, 120);
        assertSame(Phone.race(), Phone.current());
        assertTrue(Phone.num(Phone.craft(0), "laps") > 3);
    }

    // a screen that starts its 10 s timer when it paints takes a key once it has painted
    private static Canvas painted(String screen) {
        // Waits up to 10 s for a screen whose class name ends with the given name and whose timer
        // field is set, the sign that it has painted.
        Phone.waitFor(() -> Phone.current().getClass().getName().endsWith(screen) && Phone.get(Phone.current(), "timer") != null, 10);
        return (Canvas) Phone.current();
    }

    private static void pressWhenPainted(String screen) {
        Object screenShown = painted(screen);
        // The timer is kept to tell that the key was taken: either another screen comes up or this
        // one gets a new timer.
        Object timer = Phone.get(screenShown, "timer");
        Phone.press(Canvas.KEY_NUM5);
        Phone.waitFor(() -> Phone.current() != screenShown || Phone.get(screenShown, "timer") != timer, 10);
    }

    // a repaint (the phone may repaint at any time) restarts the 10 s: the timer of the paint before is cancelled
    private static void repaintWhenPainted(String screen) throws Exception {
        Canvas shown = painted(screen);
        Timer before = (Timer) Phone.get(shown, "timer");
        // paint is protected in Canvas, so it is called through reflection onto an off-screen
        // image.
        Method paint = Canvas.class.getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(shown, Image.createImage(shown.getWidth(), shown.getHeight()).getGraphics());
        try {
            // java.util.Timer refuses new tasks with IllegalStateException once cancelled, so a
            // successful schedule means the earlier timer is still alive.
            before.schedule(new TimerTask() {
                public void run() {
                }
            }, 60000);
            fail("the timer of the paint before still runs");
        } catch (IllegalStateException e) {
        }
    }

    @Test
    public void aRaceEndsWithTheStandingsThePointsAndTheNextTrack() throws Exception {
        Phone.newGame(0);
        raceToTheEnd();
        int[] finish = new int[4];
        for (int pos = 0; pos < 4; pos++) {
            // scoreBoard[pos][0] is the craft at place pos, so finish lists the craft from first
            // to last.
            finish[pos] = Phone.race().scoreBoard[pos][0];
        }
        Phone.press(Canvas.KEY_NUM5);
        Phone.waitFor(() -> Phone.current().getClass().getName().endsWith("ICanvas"), 10);
        for (int pos = 0; pos < 4; pos++) {
            // Points carried by place: the winner gets 3, then 2, 1 and 0.
            assertEquals(3 - pos, Phone.race().carriedScores[finish[pos]][0]);
        }
        repaintWhenPainted("ICanvas");
        pressWhenPainted("ICanvas");
        Phone.waitFor(() -> Phone.current() == game.canvas && Phone.race().track != null, 15);
        // The next track of cup 0 is track 1, with 8 sections.
        assertEquals(1, Phone.race().trackNum);
        assertEquals(8, Phone.race().sectionCount);
        assertEquals(3, Phone.race().carriedScores[finish[0]][0]);
        // a new race, on the lights
        assertTrue(Phone.num(Phone.craft(0), "raceTime") < 40);
    }

    @Test
    public void aCupEndsWithTheFinalStandingsTheTopScoresAndTheMainMenu() throws Exception {
        // A Save store and a Continue entry are set up so the test can check that the cup's end
        // removes both.
        game.writeRecord("Save", new byte[1]);
        game.mainMenuListStrings = game.insertString(game.mainMenuListStrings, game.words[1], 0);
        // Cup 2's best is 10 and cups 0 and 1 have none, so cup 0's points land in the low byte
        // and the expected value is 0x0a0000 | points.
        game.topScore = 0x0a0000;
        Phone.newGame(0);
        // the race on the cup's last track
        Phone.race().trackNum = 1;
        raceToTheEnd();
        Phone.press(Canvas.KEY_NUM5);
        pressWhenPainted("ICanvas");
        // the final standings, then the top scores
        pressWhenPainted("HSS");
        int points = Phone.race().score;
        assertTrue(points > 0);
        // exit turns TRUE on the top-score screen once the next key will leave it.
        Phone.waitFor(() -> Phone.get(Phone.current(), "exit") == Boolean.TRUE, 10);
        assertEquals(0x0a0000 | points, game.topScore);
        repaintWhenPainted("HSS");
        pressWhenPainted("HSS");
        Phone.waitFor(() -> Phone.current() == game.mainMenuList, 10);
        // Continue is gone from the main menu.
        assertEquals(-1, Phone.index(game.words[1]));
        try {
            RecordStore.openRecordStore("Save", false);
            fail("the saved race is kept");
        } catch (RecordStoreNotFoundException e) {
        }
    }
}
