import java.util.TimerTask;

public class GameLoopTask extends TimerTask {
	private GameView game;

	public GameLoopTask(GameView game) {
		this.game = game;
	}

	public void run() {
		game.repaint();
	}
}
