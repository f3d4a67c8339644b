import java.util.TimerTask;

public class MenuAnimationTask extends TimerTask {
	private MenuScreen menu;

	public MenuAnimationTask(MenuScreen menu) {
		this.menu = menu;
	}

	/**
	 * This runs every 50 ms and advances the menu's intro and slide by one tick.
	 */
	public void run() {
		menu.updateAnimation();
	}
}
