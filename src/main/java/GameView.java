import com.hellomoto.fullscreen.FullCn;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game itself: a grid of 12 x 12 cells that the caveman walks. The settings, the unlocked
 * levels, the level data, the tile art and the tracks are static, because the menus use them
 * before any game is built.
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

    // The cell types, in the order of the tile strip's cells. The level file writes the first
    // seven as the characters of cellChars.
    public static final byte cellEmpty = 0, cellTree = 1, cellPresent = 2, cellSnowball = 3,
    cellGingerbread = 4, cellSnowman = 5, cellCaveman = 6, cellAwakeSnowman = 7, cellFalling = 8,
    cellGingerbreadRight = 9;
    public static final String cellChars = ".#*ogsc";
    // The mini-map's colour of each cell type.
    private static final int[] mapColours = {0xF0F8FF, 0x1E7A1E, 0xD02020, 0x9090B0, 0xA0522D,
    0xB0C8F0, 0xE08020, 0x3050D0, 0x9090B0, 0xA0522D};
    public final int tileSize = 12;

    private CavemanMidlet midlet;
    public byte[][] grid;
    // The grid as it was when the current step began.
    private byte[][] before;
    public int cavemanX, cavemanY;
    public int level;
    public int score;
    public int presentsLeft;
    public boolean playing;
    public boolean showMap = false;

    public GameView(CavemanMidlet midlet) {
        this.midlet = midlet;
        setLevel(selectedLevel);
    }

    /**
     * Starts a new game at the given level, with the score back to 0.
     */
    public void setLevel(int level) {
        this.level = level;
        score = 0;
        startLevel(levelRows[level]);
    }

    /**
     * Builds the grid from a level's rows of cells and finds the caveman and the presents.
     */
    public synchronized void startLevel(String[] rows) {
        grid = new byte[rows.length][rows[0].length()];
        before = new byte[rows.length][rows[0].length()];
        presentsLeft = 0;
        for(int y = 0; y < rows.length; ++y) {
            for(int x = 0; x < rows[y].length(); ++x) {
                grid[y][x] = (byte)cellChars.indexOf(rows[y].charAt(x));
                if(grid[y][x] == cellCaveman) {
                    cavemanX = x;
                    cavemanY = y;
                } else if(grid[y][x] == cellPresent) {
                    ++presentsLeft;
                }
            }
        }
        playing = true;
    }

    private boolean isSquashable(byte cell) {
        return cell == cellCaveman || cell == cellGingerbread || cell == cellGingerbreadRight
        || cell == cellSnowman || cell == cellAwakeSnowman;
    }

    public synchronized void keyPressed(int keyCode) {
        if(!playing) return;
        int action = getGameAction(keyCode);
        if(keyCode == KEY_NUM5) {
            showMap = !showMap;
        } else if(keyCode == KEY_NUM4 || action == LEFT) {
            move(-1, 0);
        } else if(keyCode == KEY_NUM6 || action == RIGHT) {
            move(1, 0);
        } else if(keyCode == KEY_NUM2 || action == UP) {
            move(0, -1);
        } else if(keyCode == KEY_NUM8 || action == DOWN) {
            move(0, 1);
        }
        repaint();
    }

    /**
     * Moves the caveman one cell: into an empty cell, or onto a present, which collects it. A
     * snowball is pushed left or right when the cell beyond it is empty. A sleeping snowman is
     * woken, and the caveman stays put.
     */
    private void move(int dx, int dy) {
        int x = cavemanX+dx, y = cavemanY+dy;
        byte cell = grid[y][x];
        if(cell == cellSnowman) {
            grid[y][x] = cellAwakeSnowman;
            return;
        }
        if(cell == cellSnowball && dy == 0 && grid[y][x+dx] == cellEmpty) {
            grid[y][x+dx] = cellSnowball;
        } else if(cell == cellPresent) {
            score += 10;
            --presentsLeft;
            playTrack(1, 0);
        } else if(cell != cellEmpty) {
            return;
        }
        grid[cavemanY][cavemanX] = cellEmpty;
        grid[y][x] = cellCaveman;
        cavemanX = x;
        cavemanY = y;
        if(presentsLeft == 0) nextLevel();
    }

    /**
     * Moves the world on by one step. Rows are taken from the bottom up, and only what stood in a
     * cell when the step began acts, so nothing moves twice.
     */
    public synchronized void step() {
        if(!playing) return;
        for(int y = 0; y < grid.length; ++y) {
            System.arraycopy(grid[y], 0, before[y], 0, grid[y].length);
        }
        for(int y = grid.length-1; y >= 0 && playing; --y) {
            for(int x = 0; x < grid[y].length && playing; ++x) {
                byte cell = grid[y][x];
                if(cell != before[y][x]) continue;
                if(cell == cellSnowball || cell == cellFalling) {
                    // A snowball falls while the cell below is empty. Only one that is already
                    // falling squashes what it comes down on.
                    byte below = grid[y+1][x];
                    if(below == cellEmpty || (cell == cellFalling && isSquashable(below))) {
                        grid[y][x] = cellEmpty;
                        grid[y+1][x] = cellFalling;
                        if(below == cellCaveman) caught();
                    } else {
                        grid[y][x] = cellSnowball;
                    }
                } else if(cell == cellGingerbread || cell == cellGingerbreadRight
                || cell == cellAwakeSnowman) {
                    // Gingerbread men walk left or right and turn when blocked. An awake snowman
                    // steps toward the caveman, across first, else up or down.
                    int dx = cell == cellGingerbread ? -1 : 1, dy = 0;
                    if(cell == cellAwakeSnowman) {
                        dx = cavemanX > x ? 1 : (cavemanX < x ? -1 : 0);
                        dy = cavemanY > y ? 1 : (cavemanY < y ? -1 : 0);
                        byte across = grid[y][x+dx];
                        if(dx == 0 || (across != cellEmpty && across != cellCaveman)) {
                            dx = 0;
                        } else {
                            dy = 0;
                        }
                    }
                    byte ahead = grid[y+dy][x+dx];
                    if(ahead == cellEmpty || ahead == cellCaveman) {
                        grid[y][x] = cellEmpty;
                        grid[y+dy][x+dx] = cell;
                        if(ahead == cellCaveman) caught();
                    } else if(cell != cellAwakeSnowman) {
                        grid[y][x] = cell == cellGingerbread ? cellGingerbreadRight : cellGingerbread;
                    }
                }
            }
        }
    }

    /**
     * Every present is collected: the next level starts with the score kept. A level reached for
     * the first time is unlocked and stored. After the last level the game ends.
     */
    private void nextLevel() {
        if(level+1 >= levelRows.length) {
            endGame();
            return;
        }
        ++level;
        if(level > maxLevel) {
            maxLevel = (byte)level;
            MenuScreen.saveLevel();
        }
        startLevel(levelRows[level]);
    }

    private void caught() {
        if(vibrateOn) Display.getDisplay(midlet).vibrate(500);
        endGame();
    }

    /**
     * Stops the game loop, then asks for a name when the score makes the high score table, or
     * goes back to the splash.
     */
    private void endGame() {
        playing = false;
        if(midlet.timer != null) {
            midlet.timer.cancel();
            midlet.timer = null;
        }
        try {
            MenuScreen menu = new MenuScreen(midlet, false);
            if(midlet.highScores.isHighScore(score)) {
                midlet.highScores.submitScore(score, menu);
            } else {
                Display.getDisplay(midlet).setCurrent(menu);
            }
        } catch (Exception e) {
            CavemanMidlet.showError(e.toString()+"\nError ending game");
        }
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
        int width = getWidth(), height = getHeight();
        byte[][] cells = grid;
        int columns = cells[0].length, rows = cells.length;
        // The view follows the caveman and stays inside the level.
        int left = Math.max(0, Math.min(cavemanX*tileSize+tileSize/2-width/2, columns*tileSize-width));
        int top = Math.max(0, Math.min(cavemanY*tileSize+tileSize/2-height/2, rows*tileSize-height));
        for(int y = 0; y < rows; ++y) {
            for(int x = 0; x < columns; ++x) {
                g.drawRegion(tiles, cells[y][x]*tileSize, 0, tileSize, tileSize, Sprite.TRANS_NONE,
                x*tileSize-left, y*tileSize-top, Graphics.TOP | Graphics.LEFT);
            }
        }
        if(showMap) {
            // The mini-map draws the whole level small, one square of colour per cell.
            int size = Math.max(1, Math.min(width/columns, height/rows));
            left = (width-columns*size)/2;
            top = (height-rows*size)/2;
            for(int y = 0; y < rows; ++y) {
                for(int x = 0; x < columns; ++x) {
                    g.setColor(mapColours[cells[y][x]]);
                    g.fillRect(left+x*size, top+y*size, size, size);
                }
            }
        }
        g.setColor(0x000000);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.drawString("Score "+score, 2, 0, Graphics.TOP | Graphics.LEFT);
        g.drawString("Presents "+presentsLeft, width-2, 0, Graphics.TOP | Graphics.RIGHT);
    }
}
