import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import static org.junit.Assert.fail;

/**
 * Starts the MIDlet in MicroEmulator (headless, memory RMS) in this JVM, and drives the program's
 * own key and pointer handling as a user would.
 */
final class Emulator {
	static final int BACK = -1;
	static Game game;

	static Game start() {
		Thread host = new Thread() {
			public void run() {
				org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "--rms", "memory", "NET_Lizard"});
			}
		};
		host.setDaemon(true);
		host.start();
		waitFor(() -> NET_Lizard.game != null && NET_Lizard.game.loop != null);
		game = NET_Lizard.game;
		return game;
	}

	/** Starts the program and answers the offer (99) and the sound prompt (100, "no"). */
	static Game startToMenu() {
		start();
		waitFor(() -> game.menu.screenId == 99);
		press(Canvas.FIRE);
		waitFor(() -> game.menu.screenId == 100);
		press(Canvas.FIRE);
		waitFor(() -> game.menu.screenId == 200);
		return game;
	}

	/** New game (201), then 321 against the phone or 322 two players, until the board shows. */
	static void newGame(int itemId) {
		choose(201);
		waitFor(() -> game.menu.screenId == 320);
		choose(itemId);
		waitFor(() -> game.playing && game.boardShown);
	}

	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				StringBuffer state = new StringBuffer("timed out on screen ").append(game == null || game.menu == null ? -1 : game.menu.screenId);
				for (Thread thread : Thread.getAllStackTraces().keySet()) {
					if (thread.getName().startsWith("Thread-")) {
						state.append('\n').append(thread).append(java.util.Arrays.toString(thread.getStackTrace()));
					}
				}
				fail(state.toString());
			}
			sleep(10);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** A game action (Canvas.UP ...) or BACK, the left soft key. */
	static void press(int action) {
		int code = action == BACK ? -6 : game.getKeyCode(action);
		game.keyPressed(code);
		sleep(120);
		game.keyReleased(code);
		sleep(120);
	}

	static void tap(int x, int y) {
		game.pointerPressed(x, y);
		sleep(80);
		game.pointerReleased(x, y);
		sleep(200);
	}

	static void drag(int x, int y, int toX, int toY) {
		game.pointerPressed(x, y);
		sleep(80);
		for (int i = 1; i <= 10; ++i) {
			game.pointerDragged(x + (toX - x) * i / 10, y + (toY - y) * i / 10);
			sleep(60);
		}
		game.pointerReleased(toX, toY);
		sleep(150);
	}

	/** The screen y of the visible menu row, as MenuScreen lays it out. */
	static int rowY(int row) {
		try {
			Method find = MenuScreen.class.getDeclaredMethod("findItemY", int.class);
			find.setAccessible(true);
			return (Integer) find.invoke(game.menu, row) + 1;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Moves the selection to the item by keys. */
	static void select(int itemId) {
		for (int i = 0; i < 20 && game.menu.itemActions[currentIndex()] != itemId; ++i) {
			press(Canvas.DOWN);
		}
	}

	/** Selects the item by keys and takes it. */
	static void choose(int itemId) {
		select(itemId);
		press(Canvas.FIRE);
	}

	static int currentIndex() {
		try {
			Method current = MenuScreen.class.getDeclaredMethod("currentIndex");
			current.setAccessible(true);
			return (Integer) current.invoke(game.menu);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
