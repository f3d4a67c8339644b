/*
 * Repaints the loading screen at most every 200 ms, which is every fourth 50 ms tick. lastRepaint
 * starts at -200 so the first tick repaints.
 */
import java.util.TimerTask;

public class RepaintTask extends TimerTask {
	private LoadingScreen screen;
        private int elapsed = 0;
        private int lastRepaint = -200;

	public RepaintTask(LoadingScreen screen) {
		this.screen = screen;
	}

	public void run() {
	    if((elapsed - lastRepaint) >= 200) {
	        screen.repaint();
	        screen.serviceRepaints();
	        lastRepaint = elapsed;
		}
      elapsed += 50;
	}
}
