import java.util.TimerTask;

public class GameLoopTask extends TimerTask {
	private GameView game;
	private int ticks = 0;

	public GameLoopTask(GameView game) {
		this.game = game;
	}

	/**
	 * This runs every 50 ms. The game moves on one step on every fourth tick, every 200 ms, and is
	 * repainted on every tick.
	 */
	public void run() {
		if(++ticks % 4 == 0) {
			game.step();
		}
		game.repaint();
	}
}
