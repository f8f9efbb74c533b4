/*
 * Plays one move against the computer by keys, then uses the in-game menu (screen 700) to take it
 * back with 706, go forward with 707 and resume with 701. It compares cells with clones taken
 * before the move and after the computer's answer, and checks that leaving to the main menu or to
 * settings through 600 clears Game.hasSaveData.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class InGameMenuTest {
	@Test
	public void resumeTakeBackForwardAndMainMenuAndSettingsGiveTheGameUp() {
		Game game = Emulator.startToMenu();
		Emulator.newGame(321);
		byte[] start = game.position.getCells().clone();
		// (4,2) to (5,3) by keys; the computer answers
		Emulator.press(Canvas.FIRE);
		Emulator.press(Canvas.LEFT);
		Emulator.press(Canvas.UP);
		Emulator.press(Canvas.FIRE);
		// Three history entries with thinking over means the answer is on the board before it is
		// cloned.
		Emulator.waitFor(() -> game.history.size() == 3 && !game.thinking);
		byte[] answered = game.position.getCells().clone();

		Emulator.press(Emulator.BACK);
		Emulator.waitFor(() -> game.menuOpen && game.menu.screenId == 700);
		Emulator.choose(706);
		// One take-back undoes both the player's move and the computer's answer, giving light the
		// move again.
		assertArrayEquals(start, game.position.getCells());
		assertTrue(game.position.lightPlays);
		Emulator.choose(707);
		assertArrayEquals(answered, game.position.getCells());
		Emulator.choose(701);
		Emulator.waitFor(() -> !game.menuOpen);

		// main menu through 600 gives the game up: no Continue, and a new game is new
		SaveTest.leave(game);
		assertFalse(Game.hasSaveData);
		// Row 1 of the main menu is hidden once the game is given up.
		assertEquals(0, game.menu.visibility[game.menu.curGroup][1]);
		Emulator.newGame(321);
		assertArrayEquals(start, game.position.getCells());

		// settings through 600
		Emulator.press(Emulator.BACK);
		Emulator.waitFor(() -> game.menuOpen);
		Emulator.choose(750);
		Emulator.waitFor(() -> game.menu.screenId == 600);
		Emulator.press(Canvas.FIRE);
		Emulator.waitFor(() -> game.menu.screenId == 500 && !game.boardShown);
		assertFalse(Game.hasSaveData);
	}
}
