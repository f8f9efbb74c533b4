/*
 * Changes the difficulty (502) and the capture rule (501) on options screen 500, then checks that
 * they reach Game's statics and the cfg record and that a new game reads them over changed
 * statics. A fresh Game started with startGame must read the record back, and item 504 confirmed
 * on 600 must delete it and put difficulty 1 and capture rule 0 back before screen 90 leads to
 * 200.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class OptionsTest {
	@Test
	public void anOptionReachesTheGameSurvivesARestartAndResets() {
		Game game = Emulator.startToMenu();
		Emulator.choose(207);
		Emulator.waitFor(() -> game.menu.screenId == 500);
		Emulator.select(502);
		Emulator.press(Canvas.RIGHT);
		assertEquals(2, Game.difficulty);
		assertEquals(5, Game.searchDepth);
		Emulator.select(501);
		Emulator.press(Canvas.FIRE);
		assertEquals(1, Game.captureRule);
		byte[] cfg = Resources.readRecord(Game.recordPrefix + "cfg");
		// cfg[2] is checked against the new difficulty value, 2 after one RIGHT press.
		assertEquals(2, cfg[2]);

		// a new game plays by these options, whatever rules a loaded or link game left
		Game.captureRule = 0;
		Game.difficulty = 0;
		Emulator.press(Emulator.BACK);
		Emulator.newGame(322);
		assertEquals(1, Game.captureRule);
		assertEquals(5, Game.searchDepth);
		SaveTest.leave(game);

		// a restart of the program's canvas reads the record back
		game.loop.running = false;
		Emulator.sleep(100);
		Game.difficulty = 1;
		Game.captureRule = 0;
		Game restarted = new Game();
		NET_Lizard.game = Emulator.game = restarted;
		restarted.startGame();
		// getIndexValue gives the chosen index of option 502 on screen 500.
		assertEquals(2, restarted.menu.getIndexValue(500, 502));
		assertEquals(2, Game.difficulty);
		assertEquals(1, Game.captureRule);

		// 504 resets them through 600, then screen 90 shows
		Emulator.waitFor(() -> restarted.menu.screenId == 100);
		Emulator.press(Canvas.FIRE);
		Emulator.waitFor(() -> restarted.menu.screenId == 200);
		Emulator.choose(207);
		Emulator.waitFor(() -> restarted.menu.screenId == 500);
		Emulator.choose(504);
		Emulator.waitFor(() -> restarted.menu.screenId == 600);
		Emulator.press(Canvas.FIRE);
		Emulator.waitFor(() -> restarted.menu.screenId == 90);
		assertNull(Resources.readRecord(Game.recordPrefix + "cfg"));
		assertEquals(1, Game.difficulty);
		assertEquals(0, Game.captureRule);
		Emulator.waitFor(() -> restarted.menu.screenId == 200);
		assertNotNull(restarted.menu.titleText);
	}
}
