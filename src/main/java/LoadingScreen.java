/*
 * Shows an animated "Loading" message while a background thread builds the high score screen, the
 * game assets and the first menu, then hands the display to that menu. A timer task repaints the
 * screen, and each paint advances the dot count, so the animation follows the repaint rate. After
 * the thread's work finishes or throws an Exception, the timer is cancelled.
 */
import com.hellomoto.fullscreen.FullCn;

import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class LoadingScreen extends FullCn implements Runnable {
    private CavemanMidlet midlet;
    private Timer timer;
    private int width;
    private int height;
    private RepaintTask task;

    private byte frame = 0;


    public LoadingScreen(CavemanMidlet midlet) throws Exception {
        this.midlet = midlet;
        timer = new Timer();
        task = new RepaintTask(this);
        timer.schedule(task, 0, 50);
        // Width and height are read once here and reused by every paint.
        width = getWidth();
        height = getHeight();
        new Thread(this).start();
    }

    public void run() {
        try {
            try {
                // The thread waits one second before any loading starts.
                Thread.sleep(1000);
            } catch (Exception e){}
            midlet.highScores = new HighScoreScreen(midlet);
            GameView.loadAssets();
            MenuScreen menu = new MenuScreen(midlet, true);
            Display.getDisplay(midlet).setCurrent(menu);
        } catch (Exception e) {
            e.printStackTrace();
        }
    timer.cancel();
    }

    public void paint(Graphics g) {
        String text = "Loading";
        Font font = Font.getFont(Font.FACE_SYSTEM,
        Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(font);
        int x, y;
        // x is computed for the longest text, the one with three dots, so the word does not shift
        // as dots are added.
        x = (width-font.stringWidth(text+" . . ."))/2;
        y = (height-font.getHeight())/2;
        g.setColor(0xFFFFFF);
        g.fillRect(0,0,width,height);
        g.setColor(0x0);
        switch(frame) {
            case 0: g.drawString(text, x, y,
            Graphics.TOP| Graphics.LEFT); break;
            case 1: g.drawString(text+" .", x, y,
            Graphics.TOP| Graphics.LEFT); break;
            case 2: g.drawString(text+" . .", x, y,
            Graphics.TOP| Graphics.LEFT); break;
            case 3: g.drawString(text+" . . .", x, y,
            Graphics.TOP| Graphics.LEFT); break;
        }
        // frame cycles 0, 1, 2, 3, 0 and so on, one step per paint.
        frame = (byte)((frame+1)%4);
    }
}
