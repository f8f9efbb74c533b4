/*
 * MIDlet entry point: the constructor records the instance and creates the Game, startApp starts
 * it, and shutdown destroys the MIDlet and clears app.
 */
import javax.microedition.midlet.MIDlet;

public final class NET_Lizard extends MIDlet {
	
	static NET_Lizard app;
	static Game game;

	public final void startApp() {	
		game.startGame();
	}

	public final void pauseApp() {
		notifyPaused();
	}

	public final void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	public NET_Lizard() {
		app = this;
		game = new Game();
	}
	
	public static void shutdown(){
        app.destroyApp(true);
        app.notifyDestroyed();
        app = null;
    }
}
