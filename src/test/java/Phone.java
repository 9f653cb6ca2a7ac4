import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: runs HoverRace in MicroEmulator, headless, and drives it as the phone does.
 */
class Phone {
    static HoverRace game;

    static HoverRace start() {
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "HoverRace"});
        return toMainMenu();
    }

    // the phone closes the MIDlet, then starts it again in the same emulator: the record
    // stores are kept
    static HoverRace restart() throws Exception {
        MIDletBridge.getMIDletAccess(game).destroyApp(true);
        return startAgain();
    }

    static HoverRace startAgain() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return toMainMenu();
    }

    interface Before {
        void run() throws Exception;
    }

    // the phone's record stores, with a step of the test's before each opening of the named
    // store; gives back the stores to restore
    static RecordStoreManager beforeOpening(String name, Before before) {
        Common emulator = (Common) MIDletBridge.getMicroEmulator();
        RecordStoreManager stores = emulator.getRecordStoreManager();
        emulator.setRecordStoreManager((RecordStoreManager) Proxy.newProxyInstance(Phone.class.getClassLoader(), new Class[]{RecordStoreManager.class}, (proxy, method, args) -> {
            if (method.getName().equals("openRecordStore") && name.equals(args[0])) {
                before.run();
            }
            try {
                return method.invoke(stores, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }));
        return stores;
    }

    static void restore(RecordStoreManager stores) {
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(stores);
    }

    // the screens shown on the way to the main menu
    static java.util.List<Displayable> seen = new java.util.ArrayList<>();

    private static HoverRace toMainMenu() {
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof HoverRace && MIDletBridge.getCurrentMIDlet() != game, 10);
        game = (HoverRace) MIDletBridge.getCurrentMIDlet();
        seen.clear();
        waitFor(() -> {
            Displayable shown = game.display == null ? null : current();
            if (shown != null && (seen.isEmpty() || seen.get(seen.size() - 1) != shown)) {
                seen.add(shown);
            }
            return game.mainMenuList != null && shown == game.mainMenuList;
        }, 15);
        return game;
    }

    static Displayable current() {
        return game.display.getCurrent();
    }

    // selects an entry of the List on screen, as the phone's select key does
    static void select(String entry) {
        waitFor(() -> index(entry) != -1, 10);
        List list = (List) current();
        list.setSelectedIndex(index(entry), true);
        game.commandAction(List.SELECT_COMMAND, list);
    }

    // the entry's place on the List on screen, -1 when it is not there
    static int index(String entry) {
        if (current() instanceof List) {
            List list = (List) current();
            for (int i = 0; i < list.size(); i++) {
                if (list.getString(i).equals(entry)) {
                    return i;
                }
            }
        }
        return -1;
    }

    // a key of the phone, delivered to the screen that is current
    static void press(int keyCode) {
        MIDletBridge.getMIDletAccess(game).getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess(game).getDisplayAccess().keyReleased(keyCode);
    }

    // leaves a race through the in-game menu (the right soft key), back to the main menu
    static void leave() {
        if (current() != game.mainMenuList) {
            if (current() == game.canvas) {
                press(-4);
            }
            select(game.words[15]);
            waitFor(() -> current() == game.mainMenuList, 10);
        }
    }

    static void newGame(int cup) {
        select(game.words[2]);
        select(game.words[5 + cup]);
        waitFor(() -> current() == game.canvas, 15);
    }

    // the form that tells of an error, with its text
    static Form errorForm() {
        waitFor(() -> current() instanceof Form && ((Form) current()).get(0) instanceof StringItem, 10);
        return (Form) current();
    }

    static HoverRaceCanvas race() {
        return (HoverRaceCanvas) game.canvas;
    }

    // the craft start at the fifth tick of the lights
    static void afterTheLights() {
        waitFor(() -> num(craft(0), "raceTime") > 45, 15);
    }

    // the player's craft is handed to the waypoint-following behaviour the opponents use
    static void autopilot() {
        afterTheLights();
        set(craft(0), "behaviour", new Integer(3));
    }

    static void waitFor(Check check, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + seconds + " s");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    interface Check {
        boolean holds();
    }

    // the race's craft are of a private class: reach their fields by name
    static Object get(Object o, String name) {
        try {
            return field(o.getClass(), name).get(o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object o, String name, Object value) {
        try {
            field(o.getClass(), name).set(o, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class c, String name) throws NoSuchFieldException {
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
                c = c.getSuperclass();
            }
        }
    }

    static Object craft(int i) {
        return ((Object[]) get(game.canvas, "ents"))[i];
    }

    static int num(Object o, String name) {
        return ((Number) get(o, name)).intValue();
    }
}
