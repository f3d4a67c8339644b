/*
 * Walks the midlet from launch through the loading screen, the intro and each main menu item,
 * starting from a fresh record store. Several checks read private fields through Phone.field, such
 * as the menu's state byte and the loading screen's frame, and waitForState polls that state
 * because the menu's timer changes it on its own thread. The settings test restarts the midlet to
 * check what was stored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The jobs from the start to the menu and its items, on a fresh record store. */
public class MenuTest {

    private static void waitForState(MenuScreen menu, int state) throws Exception {
        Byte expected = new Byte((byte)state);
        // Polls for up to 200 x 25 ms, five seconds, then asserts, so a state that never arrives
        // fails showing the last value read.
        for(int i = 0; i < 200 && !expected.equals(Phone.field(menu, "state")); ++i) Thread.sleep(25);
        assertEquals(expected, Phone.field(menu, "state"));
    }

    @Test
    public void loadingShowsChangingDotsForASecondThenTheIntro() throws Exception {
        Phone.launch();
        LoadingScreen loading = (LoadingScreen)Phone.waitFor(LoadingScreen.class);
        Hashtable frames = new Hashtable();
        // Sampling every 50 ms, at most 18 times, so under a second: the loading screen must still
        // be current and must have shown four different frames.
        for(int i = 0; i < 18 && frames.size() < 4; ++i) {
            frames.put(Phone.field(loading, "frame"), "");
            Thread.sleep(50);
        }
        assertSame(loading, Phone.current());
        assertEquals(4, frames.size());

        MenuScreen menu = (MenuScreen)Phone.waitFor(MenuScreen.class);
        assertEquals(new Byte((byte)0), Phone.field(menu, "state"));
        // In state 0 the menu command moves the intro to state 1, not yet unlocked and with no
        // menu music; music starts once state 2 is reached, and the next menu command opens the
        // main menu.
        menu.commandAction(menu.menuCommand, menu);
        waitForState(menu, 1);
        assertSame(menu, Phone.current());
        assertFalse(menu.unlocked);
        assertNull(GameView.players[6]);
        waitForState(menu, 2);
        Phone.waitForMusic(Player.STARTED);
        menu.commandAction(menu.menuCommand, menu);
        Phone.waitFor(MenuScreen.mainMenu);
    }

    @Test
    public void theTimerDropsALogoOnlyAfterThePaintThatDrawsIt() throws Exception {
        Phone.start();
        final MenuScreen menu = new MenuScreen(CavemanMidlet.instance, true);
        ((Timer)Phone.field(menu, "timer")).cancel();
        // With the menu's own timer cancelled, the only ticks are the ones this graphics starts
        // from fillRect, one per paint.
        final Thread[] tick = new Thread[1];
        // Each logo's last tick comes while paint is drawing it. Like the emulator's own
        // graphics, this one throws on a null image.
        Graphics g = new Graphics() {
            public void setColor(int rgb) {}
            public void setColor(int red, int green, int blue) {}
            public void setFont(Font font) {}
            public void drawString(String text, int x, int y, int anchor) {}
            public void drawImage(Image img, int x, int y, int anchor) {
                if(img == null) throw new NullPointerException();
            }
            public void fillRect(int x, int y, int width, int height) {
                tick[0] = new Thread(new MenuAnimationTask(menu));
                tick[0].start();
                // Waits up to 200 ms for the tick, so it runs while paint is still part way
                // through drawing.
                try { tick[0].join(200); } catch (InterruptedException e) {}
            }
        };
        for(int state = 0; state < 2; ++state) {
            assertEquals(new Byte((byte)state), Phone.field(menu, "state"));
            // Setting elapsed to 1450 before each paint makes the tick started during it the
            // current logo's last, so state must go from 0 to 1, then 1 to 2, with no null image
            // drawn.
            menu.elapsed = 1450;
            menu.paint(g);
            tick[0].join();
        }
        assertEquals(new Byte((byte)2), Phone.field(menu, "state"));
    }

    @Test
    public void mainMenuListsEveryItem() throws Exception {
        Phone.start();
        List list = MenuScreen.mainMenu;
        String[] items = {"New game", "Choose level", "High scores", "Help", "About", "Settings", "Exit"};
        assertEquals(items.length, list.size());
        for(int i = 0; i < items.length; ++i) {
            assertEquals(items[i], list.getString(i));
        }
    }

    @Test
    public void chooseLevelListsTheFirstLevelAndBackReturns() throws Exception {
        MenuScreen menu = Phone.start();
        Phone.choose(menu, "Choose level");
        List levels = (List)Phone.waitFor(List.class);
        // A fresh store leaves maxLevel at 0, so only the first level is listed, numbered from 1.
        assertEquals(1, levels.size());
        assertEquals("1-Snowy Clearing", levels.getString(0));
        menu.commandAction(MenuScreen.backCommand, levels);
        Phone.waitFor(MenuScreen.mainMenu);
    }

    @Test
    public void highScoresShowSixNewRanksAndAnyKeyReturns() throws Exception {
        MenuScreen menu = Phone.start();
        Phone.choose(menu, "High scores");
        HighScoreScreen table = (HighScoreScreen)Phone.waitFor(HighScoreScreen.class);
        for(int i = 0; i < 6; ++i) {
            assertEquals("NEW", table.names[i]);
            assertEquals(0, table.scores[i]);
        }
        // Painting into a 176 x 176 image only checks that paint runs; any key then returns to the
        // main menu.
        table.paint(Image.createImage(176, 176).getGraphics());
        table.keyPressed(Canvas.KEY_NUM1);
        Phone.waitFor(MenuScreen.mainMenu);
    }

    @Test
    public void helpAndAboutGoBack() throws Exception {
        MenuScreen menu = Phone.start();
        Phone.choose(menu, "Help");
        Phone.waitFor(MenuScreen.helpForm);
        menu.commandAction(MenuScreen.backCommand, MenuScreen.helpForm);
        Phone.choose(menu, "About");
        Form about = (Form)Phone.waitFor(MenuScreen.aboutForm);
        assertTrue(((StringItem)about.get(0)).getText().startsWith("CaveMan X-mas Edition\n"));
        menu.commandAction(MenuScreen.backCommand, about);
        Phone.waitFor(MenuScreen.mainMenu);
    }

    @Test
    public void settingsAreSavedAndKeptAfterARestart() throws Exception {
        MenuScreen menu = Phone.start();
        // The stored byte matches one bit per choice in list order, music 1, sound 2 and vibrate
        // 4, so 7 is all on and clearing choices 0 and 2 stores 2.
        assertEquals(7, Phone.storedByte("settings"));
        Phone.choose(menu, "Settings");
        Phone.waitFor(MenuScreen.settingsForm);
        MenuScreen.settingsChoices.setSelectedIndex(0, false);
        MenuScreen.settingsChoices.setSelectedIndex(2, false);
        menu.commandAction(MenuScreen.okCommand, MenuScreen.settingsForm);
        Phone.waitFor(MenuScreen.mainMenu);
        // Turning music off stops the menu track, leaving its player prefetched; turning it back
        // on below starts it and stores 3.
        assertEquals(Player.PREFETCHED, GameView.players[6].getState());
        assertEquals(2, Phone.storedByte("settings"));

        // The restart reads the stored 2 back into the three flags and the choice group.
        menu = Phone.start();
        assertFalse(GameView.musicOn);
        assertTrue(GameView.soundOn);
        assertFalse(GameView.vibrateOn);
        assertFalse(MenuScreen.settingsChoices.isSelected(0));
        assertTrue(MenuScreen.settingsChoices.isSelected(1));
        MenuScreen.settingsChoices.setSelectedIndex(0, true);
        menu.commandAction(MenuScreen.okCommand, MenuScreen.settingsForm);
        assertEquals(Player.STARTED, GameView.players[6].getState());
        assertEquals(3, Phone.storedByte("settings"));

        // With the store gone, the save finds no record 1 and must still close the store.
        RecordStore.deleteRecordStore("settings");
        MenuScreen.settingsChoices.setSelectedIndex(1, false);
        menu.commandAction(MenuScreen.okCommand, MenuScreen.settingsForm);
        // The delete throws if the save left the store open.
        RecordStore.deleteRecordStore("settings");
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        MenuScreen menu = Phone.start();
        Phone.choose(menu, "Exit");
        assertNull(CavemanMidlet.instance);
    }
}
