/*
 * Plays one move in a two-player game, saves it through the in-game menu, and checks that the slot
 * list returns to the screen it was opened from. The game is then finished and loaded back with
 * the saved cells, turn and mode, and the name keyboard on screen 900 must keep a typed name or
 * else a date stamp. leave and nameKeyboard are shared; InGameMenuTest and OptionsTest also call
 * leave.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SaveTest {
	/** The in-game menu's main menu item, confirmed on 600. */
	static void leave(Game game) {
		Emulator.press(Emulator.BACK);
		Emulator.waitFor(() -> game.menuOpen && game.menu.screenId == 700);
		Emulator.choose(704);
		Emulator.waitFor(() -> game.menu.screenId == 600);
		Emulator.press(Canvas.FIRE);
		Emulator.waitFor(() -> game.menu.screenId == 200 && !game.boardShown);
	}

	/**
	 * Main item 206 opens 410, whose item 411 shows the name keyboard.
	 */
	static void nameKeyboard(Game game) {
		Emulator.choose(206);
		Emulator.waitFor(() -> game.menu.screenId == 410);
		Emulator.choose(411);
		Emulator.waitFor(() -> game.menu.screenId == 900);
	}

	@Test
	public void aSavedGameLoadsBackAndTheNameKeyboardKeepsAName() throws Exception {
		Game game = Emulator.startToMenu();
		Emulator.newGame(322);
		Emulator.press(Canvas.FIRE);
		Emulator.press(Canvas.LEFT);
		Emulator.press(Canvas.UP);
		Emulator.press(Canvas.FIRE);
		assertFalse(game.position.lightPlays);
		byte[] saved = game.position.getCells().clone();

		// save: the in-game menu's link to 310, then 312
		Emulator.press(Emulator.BACK);
		Emulator.waitFor(() -> game.menuOpen);
		Emulator.choose(709);
		Emulator.waitFor(() -> game.menu.screenId == 310);
		Emulator.choose(312);
		Emulator.waitFor(() -> !game.menuOpen);
		// saveFilesA[0] names the first slot's record store, which exists once item 312 has saved.
		assertTrue(Resources.readRecord(Game.saveFilesA[0]) != null);

		// the slot list goes back to the screen it was opened from
		Emulator.press(Emulator.BACK);
		Emulator.waitFor(() -> game.menuOpen);
		Emulator.choose(709);
		Emulator.waitFor(() -> game.menu.screenId == 310);
		Emulator.choose(203);
		Emulator.waitFor(() -> game.menu.screenId == 210);
		Emulator.press(Emulator.BACK);
		Emulator.waitFor(() -> game.menu.screenId == 310);
		Emulator.press(Emulator.BACK);
		Emulator.waitFor(() -> game.menu.screenId == 700);
		Emulator.choose(701);
		Emulator.waitFor(() -> !game.menuOpen);

		// the game goes on to its end
		game.position = RulesTest.board(true, new int[][] {{RulesTest.LIGHT, 4, 2}, {RulesTest.DARK, 5, 3}});
		GameTest.tapSquare(game, 3, 5);
		GameTest.tapSquare(game, 1, 3);
		Emulator.waitFor(() -> game.menu.screenId == 450);
		Emulator.press(Canvas.FIRE);
		Emulator.waitFor(() -> game.menu.screenId == 200);

		// load: 340, then 210
		Emulator.choose(205);
		Emulator.waitFor(() -> game.menu.screenId == 340);
		Emulator.choose(203);
		Emulator.waitFor(() -> game.menu.screenId == 210);
		Emulator.choose(211);
		Emulator.waitFor(() -> game.playing);
		assertArrayEquals(saved, game.position.getCells());
		assertFalse(game.position.lightPlays);
		assertEquals(1, game.mode);
		leave(game);

		// the name keyboard: a typed name, then the date stamp when nothing is typed
		nameKeyboard(game);
		// FIRE, RIGHT, FIRE types two letters and BACK ends typing and starts play; the name goes
		// to nameStore and, as UTF-8, to the nm record.
		Emulator.press(Canvas.FIRE);
		Emulator.press(Canvas.RIGHT);
		Emulator.press(Canvas.FIRE);
		Emulator.press(Emulator.BACK);
		Emulator.waitFor(() -> game.playing);
		assertEquals("Ab", game.nameStore[0]);
		assertTrue(game.named);
		assertEquals("Ab", new String(Resources.readRecord(Game.recordPrefix + "nm"), "UTF-8"));
		leave(game);
		nameKeyboard(game);
		// BACK with nothing typed stores a stamp of the form dd.mm.yyyy hh:mm instead.
		Emulator.press(Emulator.BACK);
		Emulator.waitFor(() -> game.playing);
		assertTrue(game.nameStore[0], game.nameStore[0].matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d"));
	}
}
