/*
 * Checks the MIDlet's start-up and main menu in the emulator through Phone: the gauge and splash
 * screens before the menu, the Continue entry that depends on a Save store, the top-score screen,
 * options and scores that last across a restart or an exit, and the error shown for an unreadable
 * save. Restarts replace the shared game, so each test reads game afresh. The record stores are
 * kept between restarts, so tests that change the save or the sound setting put them back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;

import com.jalderia.bsmenu2litemidp2.siemens65series.BSCanvas;

public class MenuTest {
    private static HoverRace game;

    @BeforeClass
    public static void start() {
        game = Phone.start();
    }

    /**
     * A missing store is ignored, since only its absence is wanted.
     */
    private static void deleteSave() {
        try {
            RecordStore.deleteRecordStore("Save");
        } catch (Exception e) {
        }
    }

    private static String[] menu() {
        String[] entries = new String[game.mainMenuList.size()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = game.mainMenuList.getString(i);
        }
        return entries;
    }

    @Test
    public void startShowsTheGaugeTheSplashFramesThenTheMainMenu() throws Exception {
        deleteSave();
        // a slow phone: reading the settings takes a while, so the gauge stays on screen
        RecordStoreManager stores = Phone.beforeOpening("Settings", () -> Thread.sleep(300));
        try {
            game = Phone.restart();
        } finally {
            // The real stores are put back even when the restart fails, so later tests are not
            // slowed.
            Phone.restore(stores);
        }
        Displayable first = Phone.seen.get(0);
        // The first screen seen is the progress form with its gauge; the second is the splash
        // BSCanvas.
        assertTrue(((Form) first).get(0) instanceof Gauge);
        BSCanvas splash = (BSCanvas) Phone.seen.get(1);
        assertEquals(BSCanvas.BSCANVAS_FRAME_SHOWER, splash.type);
        String[] words = game.words;
        // Without a Save store the menu is just new game, top scores, options and exit.
        assertArrayEquals(new String[]{words[2], words[31], words[3], words[4]}, menu());
        // a saved race puts Continue at the top
        game.writeRecord("Save", new byte[]{1});
        game = Phone.restart();
        assertArrayEquals(new String[]{words[1], words[2], words[31], words[3], words[4]}, menu());
        deleteSave();
    }

    @Test
    public void topScoresFromTheMainMenuShowTheBestOfEachCup() {
        // Cups 0, 1 and 2 have best scores 5, 8 and 12.
        game.topScore = 0x0c0805;
        Phone.select(game.words[31]);
        // the top scores alone: the next key leaves them
        Phone.waitFor(() -> Phone.current().getClass().getName().endsWith("HSS") && Phone.get(Phone.current(), "exit") == Boolean.TRUE, 10);
        Phone.press(Canvas.KEY_NUM5);
        Phone.waitFor(() -> Phone.current() == game.mainMenuList, 10);
        // Just viewing the scores leaves topScore as it was.
        assertEquals(0x0c0805, game.topScore);
    }

    @Test
    public void aNewBestReplacesOnlyItsCupsByteOfTheTopScore() {
        game.topScore = 0x0c0805;
        // Cup 1's byte is 8. A score of 9 raises it to 9, giving 0x0c0905; the later 3 is lower
        // and leaves it. The other two bytes never change.
        Phone.race().cup = 1;
        for (int score : new int[]{9, 3}) {
            game.canvas.score = score;
            Phone.select(game.words[31]);
            Phone.waitFor(() -> Phone.current().getClass().getName().endsWith("HSS") && Phone.get(Phone.current(), "exit") == Boolean.TRUE, 10);
            Phone.press(Canvas.KEY_NUM5);
            Phone.waitFor(() -> Phone.current() == game.mainMenuList, 10);
            assertEquals(0x0c0905, game.topScore);
        }
        // Reset so that later visits to the score screen carry no score.
        game.canvas.score = 0;
    }

    @Test
    public void optionsAreKeptAcrossARestart() throws Exception {
        boolean sound = game.canvas.soundOn;
        boolean vibrate = game.canvas.vibrateOn;
        String[] words = game.words;
        Phone.select(words[3]);
        Phone.select(words[8] + ": " + (sound ? words[10] : words[11]));
        // Waiting for the flipped label at index 0 makes sure the rebuilt options list is on
        // screen before going back.
        Phone.waitFor(() -> Phone.index(words[8] + ": " + (sound ? words[11] : words[10])) == 0, 10);
        Phone.select(words[15]);
        Phone.waitFor(() -> Phone.current() == game.mainMenuList, 10);
        assertEquals(!sound, game.canvas.soundOn);
        // The restart runs destroyApp, which saves the settings, and start-up reads them back;
        // vibration must not have changed along the way.
        game = Phone.restart();
        assertEquals(!sound, game.canvas.soundOn);
        assertEquals(vibrate, game.canvas.vibrateOn);
        // Sound is toggled back so the other tests see the starting setting.
        Phone.select(words[3]);
        Phone.select(words[8] + ": " + (sound ? words[11] : words[10]));
        Phone.waitFor(() -> Phone.index(words[8] + ": " + (sound ? words[10] : words[11])) == 0, 10);
        Phone.select(words[15]);
        Phone.waitFor(() -> Phone.current() == game.mainMenuList, 10);
    }

    @Test
    public void exitKeepsTheTopScoresAndTheSettings() {
        game.topScore = 0x010203;
        game.canvas.vibrateOn = !game.canvas.vibrateOn;
        boolean vibrate = game.canvas.vibrateOn;
        HoverRace ended = game;
        // Exit saves the settings itself before closing; startAgain then starts a new MIDlet
        // without another destroyApp, so only that save can carry the values over.
        Phone.select(game.words[4]);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != ended, 10);
        game = Phone.startAgain();
        assertNotSame(ended, game);
        assertEquals(0x010203, game.topScore);
        assertEquals(vibrate, game.canvas.vibrateOn);
    }

    @Test
    public void anUnreadableSaveIsDeletedWithItsErrorText() throws Exception {
        // An empty Save store exists, so Continue is offered, but it has no record to load.
        RecordStore.openRecordStore("Save", true).closeRecordStore();
        game = Phone.restart();
        Phone.select(game.words[1]);
        Form form = Phone.errorForm();
        // The error text is words[28], and the unreadable store has been deleted.
        assertEquals(game.words[28], ((StringItem) form.get(0)).getText());
        try {
            RecordStore.openRecordStore("Save", false);
            fail("the unreadable save is kept");
        } catch (RecordStoreNotFoundException e) {
        }
        // A null command on the error form acts like its OK: back to the main menu, now without
        // Continue.
        game.commandAction(null, form);
        Phone.waitFor(() -> Phone.current() == game.mainMenuList, 10);
        assertEquals(-1, Phone.index(game.words[1]));
        // Continue unpaused the canvas before loading, and it stays unpaused after the failure.
        assertFalse(game.canvas.paused);
    }
}
