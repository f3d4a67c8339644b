/*
 * Drives GameView through the menus of a running midlet and checks its rules on small hand-made
 * levels. Each test gets a game from play, which cancels the midlet's timer so that only the
 * test's own step and keyPressed calls change the world, then often swaps in a level through
 * startLevel whose layout sets up one rule. press turns digit strings into key presses, and
 * countVibrations puts a proxy that counts vibrate calls in place of the emulator's device. The
 * asserts read the game's public fields: grid, caveman position, score, presents, level and
 * playing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * The game as startGame joins it. Each test stops the game loop once the game is up and steps the
 * game itself.
 */
public class GameTest {

    private static GameView play(MenuScreen menu, String item) throws Exception {
        Phone.choose(menu, item);
        GameView game = (GameView)Phone.waitFor(GameView.class);
        // Cancelling after the GameView is shown stops GameLoopTask, so the grid changes only when
        // the test calls step or presses a key.
        CavemanMidlet.instance.timer.cancel();
        return game;
    }

    /**
     * Canvas.KEY_NUM0 to KEY_NUM9 are consecutive codes, so adding the digit's offset from '0'
     * gives its key: "68" presses KEY_NUM6 (right), then KEY_NUM8 (down).
     */
    private static void press(GameView game, String keys) {
        for(int i = 0; i < keys.length(); ++i) game.keyPressed(Canvas.KEY_NUM0+keys.charAt(i)-'0');
    }

    /** Counts the phone's vibrations. */
    private static int[] countVibrations() {
        final int[] count = {0};
        final Device device = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device)Proxy.newProxyInstance(Device.class.getClassLoader(),
        new Class[] {Device.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if(method.getName().equals("vibrate")) ++count[0];
                return method.invoke(device, args);
            }
        }));
        return count;
    }

    @Test
    public void newGameSlidesIntoLevelOneWhereTheCavemanCollectsAndSeesTheMap() throws Exception {
        MenuScreen menu = Phone.start();
        GameView game = play(menu, "New game");
        assertEquals(Player.PREFETCHED, GameView.players[6].getState());
        assertEquals(0, game.level);
        // Six presses of 6 leave the caveman in column 7 with one present collected: move adds 10
        // per present and starts track 1, the player checked below.
        press(game, "666666");
        assertEquals(7, game.cavemanX);
        assertEquals(10, game.score);
        assertEquals(7, game.presentsLeft);
        assertEquals(Player.STARTED, GameView.players[1].getState());
        press(game, "5");
        assertTrue(game.showMap);
        game.paint(Image.createImage(176, 176).getGraphics());
        press(game, "5");
        assertFalse(game.showMap);
    }

    @Test
    public void aFinishedLevelUnlocksTheNextOnceAndChooseLevelStartsIt() throws Exception {
        MenuScreen menu = Phone.start();
        GameView game = play(menu, "New game");
        // One present right of the caveman: a single press empties presentsLeft, so move calls
        // nextLevel, which keeps the score of 10, goes to level 1, raises maxLevel from 0 to 1 and
        // saves it.
        game.startLevel(new String[] {"#####", "#c*.#", "#####"});
        press(game, "6");
        assertEquals(1, game.level);
        assertEquals(10, game.score);
        assertEquals(6, game.presentsLeft);
        assertEquals(1, Phone.storedByte("levels"));

        // With maxLevel set above the level reached, finishing level 0 again still goes to level 1
        // but is no unlock, so maxLevel stays 2 and the stored byte stays 1.
        GameView.maxLevel = 2;
        game.setLevel(0);
        game.startLevel(new String[] {"#####", "#c*.#", "#####"});
        press(game, "6");
        assertEquals(1, game.level);
        assertEquals(2, GameView.maxLevel);
        assertEquals(1, Phone.storedByte("levels"));

        menu = Phone.start();
        Phone.choose(menu, "Choose level");
        List levels = (List)Phone.waitFor(List.class);
        assertEquals(2, levels.size());
        assertEquals("2-Gingerbread Wood", levels.getString(1));
        levels.setSelectedIndex(1, true);
        menu.commandAction(List.SELECT_COMMAND, levels);
        game = (GameView)Phone.waitFor(GameView.class);
        assertEquals(1, game.level);
        assertEquals(0, game.score);

        // With the store gone, the save finds no record 1 and must still close the store.
        RecordStore.deleteRecordStore("levels");
        MenuScreen.saveLevel();
        // deleteRecordStore throws on a store that is still open, so this second delete is what
        // checks that saveLevel closed it.
        RecordStore.deleteRecordStore("levels");
    }

    @Test
    public void beingCaughtWithAHighScoreAsksTheNameShowsTheTableThenTheSplash() throws Exception {
        MenuScreen menu = Phone.start();
        GameView game = play(menu, "New game");
        int[] vibrations = countVibrations();
        GameView.soundOn = false;
        GameView.players[1] = null;
        // After the move the caveman stands in column 2, and the gingerbread man in column 5 walks
        // left: steps one and two take it to columns 4 and 3, and step three walks into the
        // caveman, so caught ends the game. The second present keeps the level from ending after
        // the first is collected.
        game.startLevel(new String[] {"########", "#c*..g*#", "########"});
        press(game, "6");
        assertNull(GameView.players[1]);
        game.step();
        game.step();
        assertTrue(game.playing);
        game.step();
        assertFalse(game.playing);
        assertEquals(1, vibrations[0]);
        assertNull(CavemanMidlet.instance.timer);

        HighScoreScreen table = CavemanMidlet.instance.highScores;
        Phone.waitFor(Form.class);
        // A score of 10 beats the empty table, so endGame passed it to submitScore, whose name
        // form is filled in and confirmed here.
        table.nameField.setString("FRED");
        table.commandAction((Command)Phone.field(table, "okCommand"), Phone.current());
        Phone.waitFor(table);
        assertEquals("FRED", table.names[0]);
        assertEquals(10, table.scores[0]);
        table.keyPressed(Canvas.KEY_NUM1);
        menu = (MenuScreen)Phone.waitFor(MenuScreen.class);
        assertTrue(menu.unlocked);
        Phone.waitForMusic(Player.STARTED);
    }

    @Test
    public void beingSquashedWithNoScoreGoesStraightToTheSplash() throws Exception {
        MenuScreen menu = Phone.start();
        GameView game = play(menu, "New game");
        int[] vibrations = countVibrations();
        GameView.vibrateOn = false;
        // The snowball above the caveman first drops into the empty middle row and becomes
        // cellFalling; on the next step it comes down on the caveman, which only a falling
        // snowball squashes.
        game.startLevel(new String[] {"#####", "#*o.#", "#...#", "#.c.#", "#####"});
        game.step();
        assertEquals(GameView.cellFalling, game.grid[2][2]);
        game.step();
        assertFalse(game.playing);
        assertEquals(0, vibrations[0]);
        assertTrue(((MenuScreen)Phone.waitFor(MenuScreen.class)).unlocked);
    }

    @Test
    public void onlyAFallingSnowballSquashes() throws Exception {
        GameView game = play(Phone.start(), "New game");
        // Step one: the snowballs over the caveman and the sleeping snowman stay still, and the
        // one in column 5 drops into the empty cell as cellFalling. Step two: that falling
        // snowball lands on the snowman in row 3 and replaces it, while the other two still squash
        // nothing.
        game.startLevel(new String[] {"#######", "#*oo.o#", "#.cs..#", "#....s#", "#######"});
        game.step();
        assertEquals(GameView.cellFalling, game.grid[2][5]);
        game.step();
        assertEquals(GameView.cellFalling, game.grid[3][5]);
        assertEquals(GameView.cellSnowball, game.grid[1][2]);
        assertEquals(GameView.cellSnowball, game.grid[1][3]);
        assertEquals(GameView.cellSnowman, game.grid[2][3]);
        assertTrue(game.playing);
    }

    @Test
    public void aSnowballIsPushedSidewaysOnlyIntoAnEmptyCell() throws Exception {
        GameView game = play(Phone.start(), "New game");
        // The first push moves the snowball in column 3 to empty column 4; the second is blocked
        // by the snowball beyond, and moving down onto the lower snowball fails because only
        // sideways moves push.
        game.startLevel(new String[] {"#######", "#*co.o#", "#..o..#", "#######"});
        press(game, "6");
        assertEquals(GameView.cellSnowball, game.grid[1][4]);
        assertEquals(3, game.cavemanX);
        press(game, "6");
        assertEquals(3, game.cavemanX);
        press(game, "8");
        assertEquals(1, game.cavemanY);
        assertEquals(GameView.cellSnowball, game.grid[2][3]);
    }

    @Test
    public void aGingerbreadManTurnsWhenBlocked() throws Exception {
        GameView game = play(Phone.start(), "New game");
        // The gingerbread man steps left to column 1, then faces the wall and turns to
        // cellGingerbreadRight in place, then steps right to column 2.
        game.startLevel(new String[] {"#####", "#.g.#", "#*.c#", "#####"});
        game.step();
        assertEquals(GameView.cellGingerbread, game.grid[1][1]);
        game.step();
        assertEquals(GameView.cellGingerbreadRight, game.grid[1][1]);
        game.step();
        assertEquals(GameView.cellGingerbreadRight, game.grid[1][2]);
    }

    @Test
    public void aSnowmanWakesAndStepsTowardTheCaveman() throws Exception {
        GameView game = play(Phone.start(), "New game");
        // A sleeping snowman never moves in step. Pressing 6 wakes it with the caveman staying
        // put; pressing 8 moves the caveman to row 2. The snowman then steps across to column 2,
        // now empty, and next step goes down onto the caveman.
        game.startLevel(new String[] {"#######", "#.cs.*#", "#.....#", "#######"});
        game.step();
        assertEquals(GameView.cellSnowman, game.grid[1][3]);
        press(game, "68");
        assertEquals(GameView.cellAwakeSnowman, game.grid[1][3]);
        assertEquals(2, game.cavemanY);
        game.step();
        assertEquals(GameView.cellAwakeSnowman, game.grid[1][2]);
        game.step();
        assertFalse(game.playing);
    }

    @Test
    public void showErrorStopsAGameThatFailedToStart() throws Exception {
        Phone.start();
        // This start at level 9 is expected to fail; the Alert comes from showError, which must
        // leave no timer or game behind.
        GameView.selectedLevel = 9;
        CavemanMidlet.instance.startGame();
        Phone.waitFor(Alert.class);
        assertNull(CavemanMidlet.instance.timer);
        assertNull(CavemanMidlet.instance.game);
    }
}
