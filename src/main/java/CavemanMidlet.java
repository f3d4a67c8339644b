/*
 * Runs the application's lifecycle: startApp shows a loading screen, startGame builds or reuses
 * the game view and drives it from a timer, and exit or showError stop that timer. The constructor
 * sets the static instance, and exit and showError read it. Exit clears instance, so neither call
 * can follow it.
 */
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CavemanMidlet extends MIDlet {

    public static CavemanMidlet instance = null;

    public GameView game = null;
    public HighScoreScreen highScores;
    public Timer timer = null;
    public GameLoopTask gameLoop;

    public CavemanMidlet() {
	instance = this;
    }

    public void startApp() {
	try {
	    Display.getDisplay(this).setCurrent(new LoadingScreen(this));
        } catch (Exception e) {
            showError(e.toString()+"\nError initialising.");
	}
    }

    public void destroyApp(boolean unconditional){}
    public void pauseApp() {}
    
    public static void exit() {
        if(instance.timer != null) {
	  instance.timer.cancel();
	  instance.timer = null;
        }
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public void startGame() {
        try {
            // The first start builds the view. Later starts reuse it and only switch it to the
            // level chosen in the menu.
            if(game == null) {
                game = new GameView(this);
            } else {
		game.setLevel(GameView.selectedLevel);
            }
            // Each start schedules a new task on a new Timer, ticking every 50 ms after a first
            // delay of 50 ms.
            gameLoop = new GameLoopTask(game);
            timer = new Timer();
            timer.schedule(gameLoop, 50, 50);
	    Display.getDisplay(this).setCurrent(game);
        } catch (Exception e) {
	  e.printStackTrace();
            showError(e.toString()+"\nError starting game");
        }
    }


    public static void showError(String message) {
        Alert alert = new Alert("An exception has occured", message,
        null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(instance).setCurrent(alert);
        // The timer is stopped and game and gameLoop are dropped, so the next startGame builds a
        // new GameView.
        if(instance.timer != null) {
	    instance.timer.cancel();
	    instance.timer = null;
        }
        instance.game = null;
        instance.gameLoop = null;
    }
}
