import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Runs the MIDlet in MicroEmulator in-process, with no window, as the emulator's launcher starts
 * it. Record stores are files in a new folder for each test JVM, so a restart keeps them.
 */
public class Phone {

    static {
        try {
            System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void launch() {
        // The emulator's launcher gives each run new statics; a run in the same JVM starts silent.
        GameView.players = new Player[10];
        org.microemu.app.Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "CavemanMidlet"});
    }

    /** Starts the MIDlet and returns its menu screen once the splash is up. */
    public static MenuScreen start() throws Exception {
        launch();
        MenuScreen menu = (MenuScreen)waitFor(MenuScreen.class);
        for(int i = 0; i < 100 && !menu.unlocked; ++i) Thread.sleep(50);
        // The splash unlocks the menu before it starts the music, which may take a while.
        if(GameView.musicOn) waitForMusic(Player.STARTED);
        return menu;
    }

    /** Waits until the menu music's player is in the given state. */
    public static void waitForMusic(int state) throws Exception {
        for(int i = 0; i < 200 && music() != state; ++i) Thread.sleep(50);
        assertEquals(state, music());
    }

    private static int music() {
        return GameView.players[6] == null ? 0 : GameView.players[6].getState();
    }

    public static Displayable current() {
        return Display.getDisplay(CavemanMidlet.instance).getCurrent();
    }

    /** Waits until the given screen, or a screen of the given class, is shown. */
    public static Displayable waitFor(Object screen) throws Exception {
        for(int i = 0; i < 200 && !shows(screen); ++i) Thread.sleep(50);
        assertTrue(current() + " is not " + screen, shows(screen));
        return current();
    }

    private static boolean shows(Object screen) {
        return current() == screen || screen instanceof Class && ((Class)screen).isInstance(current());
    }

    /** Chooses a main menu item as the select key does. */
    public static void choose(MenuScreen menu, String item) {
        List list = MenuScreen.mainMenu;
        for(int i = 0; i < list.size(); ++i) {
            if(list.getString(i).equals(item)) list.setSelectedIndex(i, true);
        }
        menu.commandAction(List.SELECT_COMMAND, list);
    }

    /** The single byte of record 1 of a record store, as the menu writes settings and levels. */
    public static int storedByte(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        int value = store.getRecord(1)[0];
        store.closeRecordStore();
        return value;
    }

    public static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
