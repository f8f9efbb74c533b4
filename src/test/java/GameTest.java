import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class GameTest {
	static void tapSquare(Game game, int sx, int sy) {
		Emulator.tap(game.boardX + sx * game.square + game.square / 2, game.boardY + sy * game.square + game.square / 2);
	}

	@Test
	public void aGameAgainstTheComputerAndOneForTwoPlayersEndWithTheResult() {
		Game game = Emulator.startToMenu();
		Emulator.newGame(321);
		assertEquals(0, game.mode);

		// A made position: light man at (4,2), dark man at (7,5), light to move; the board is
		// drawn turned, so board (x, y) is screen square (7 - x, 7 - y), and the cursor starts on
		// (4,2).
		game.position = RulesTest.board(true, new int[][] {{RulesTest.LIGHT, 4, 2}, {RulesTest.DARK, 7, 5}});
		Emulator.press(Canvas.FIRE);
		Emulator.press(Canvas.LEFT);
		Emulator.press(Canvas.LEFT);
		Emulator.press(Canvas.FIRE);
		assertEquals(33, game.position.getCode(4, 2));
		Emulator.press(Canvas.RIGHT);
		Emulator.press(Canvas.UP);
		Emulator.press(Canvas.FIRE);
		// the computer's only answer: (7,5) to (6,4)
		Emulator.waitFor(() -> game.position.lightPlays && game.position.getCode(6, 4) != 0);
		long vibrated = SoundPlayer2.vibrateUntil;
		// the capture, by touch: (5,3) over (6,4) to (7,5)
		tapSquare(game, 2, 4);
		tapSquare(game, 0, 2);
		Emulator.waitFor(() -> game.menu.screenId == 450);
		assertTrue(SoundPlayer2.vibrateUntil > vibrated);
		assertEquals(game.menu.stringTable[5][4], game.menu.menuItems[1]);
		Emulator.press(Canvas.FIRE);
		Emulator.waitFor(() -> game.menu.screenId == 200 && !game.boardShown);

		Emulator.newGame(322);
		assertEquals(1, game.mode);
		// Light men at (6,6) and (4,4), a dark man at (7,7): (4,4) to (5,5) leaves dark no move.
		game.position = RulesTest.board(true, new int[][] {{RulesTest.LIGHT, 6, 6}, {RulesTest.LIGHT, 4, 4}, {RulesTest.DARK, 7, 7}});
		tapSquare(game, 3, 3);
		tapSquare(game, 0, 0);
		assertEquals(34, game.position.getCode(4, 4));
		tapSquare(game, 2, 2);
		Emulator.waitFor(() -> game.menu.screenId == 450);
		assertEquals(game.menu.stringTable[5][4], game.menu.menuItems[1]);
	}
}
