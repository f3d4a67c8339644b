import com.hellomoto.fullscreen.FullCn;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game itself. The settings, the unlocked levels, the level data, the tile art and the
 * tracks are static, because the menus use them before any game is built.
 */
public class GameView extends FullCn {

    public static boolean musicOn, soundOn, vibrateOn;
    public static byte maxLevel = 0;
    public static byte selectedLevel = 0;
    public static String[] levelNames;
    // The rows of cells of each level, as the level file writes them.
    public static String[][] levelRows;
    public static Image tiles;
    // One player per track, made the first time the track is played.
    public static Player[] players = new Player[10];

    private CavemanMidlet midlet;

    public GameView(CavemanMidlet midlet) {
        this.midlet = midlet;
        setLevel((int)selectedLevel);
    }

    public void setLevel(int level) {
    }

    /**
     * Loads the tile strip and the level file. The level file holds each level as a name line, then
     * its rows of cells, then a blank line.
     */
    public static void loadAssets() throws Exception {
        tiles = Image.createImage("/resources/tiles.png");
        InputStream in = GameView.class.getResourceAsStream("/resources/levels.txt");
        Vector names = new Vector();
        Vector levels = new Vector();
        Vector rows = null;
        StringBuffer line = new StringBuffer();
        int c;
        do {
            c = in.read();
            if(c == '\n' || c == -1) {
                String text = line.toString();
                line.setLength(0);
                if(text.length() == 0) {
                    rows = null;
                } else if(rows == null) {
                    names.addElement(text);
                    rows = new Vector();
                    levels.addElement(rows);
                } else {
                    rows.addElement(text);
                }
            } else if(c != '\r') {
                line.append((char)c);
            }
        } while(c != -1);
        in.close();
        levelNames = new String[names.size()];
        names.copyInto(levelNames);
        levelRows = new String[levels.size()][];
        for(int i = 0; i < levelRows.length; ++i) {
            rows = (Vector)levels.elementAt(i);
            levelRows[i] = new String[rows.size()];
            rows.copyInto(levelRows[i]);
        }
    }

    /**
     * Plays /resources/trackN.mid from the given ms. Track 6 is the menu music: it loops and plays
     * only while music is on. The others are sound effects, played once while sound is on. A phone
     * with no sound is no error, so media failures are ignored.
     */
    public static void playTrack(int track, int from) {
        if(track == 6 ? !musicOn : !soundOn) return;
        try {
            if(players[track] == null) {
                players[track] = Manager.createPlayer(GameView.class
                .getResourceAsStream("/resources/track"+track+".mid"), "audio/midi");
                players[track].realize();
                players[track].setLoopCount(track == 6 ? -1 : 1);
            }
            players[track].stop();
            players[track].setMediaTime(from*1000L);
            players[track].start();
        } catch (Exception e) {
        }
    }

    public static void stopTrack(int track) {
        try {
            if(players[track] != null) players[track].stop();
        } catch (Exception e) {
        }
    }

    public void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
    }
}
