/*
 * Starts practice from main item 206, item 413 on screen 410 and item 432 on screen 430, and
 * checks that it is a game against the computer with startLevel 2, inLevel 1 and searchDepth 3. It
 * also checks that the board is centred vertically in Loader's area and that the in-game menu
 * hides 706 and 707.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LevelTest {
	@Test
	public void aPracticeLevelIsAGameAgainstTheComputerAtThatLevel() {
		Game game = Emulator.startToMenu();
		Emulator.choose(206);
		Emulator.waitFor(() -> game.menu.screenId == 410);
		Emulator.choose(413);
		Emulator.waitFor(() -> game.menu.screenId == 430);
		Emulator.choose(432);
		Emulator.waitFor(() -> game.playing);
		assertEquals(0, game.mode);
		assertEquals(2, Game.startLevel);
		assertEquals(1, Game.inLevel);
		assertEquals(3, Game.searchDepth);
		// the board lies in the area the menu gave
		assertEquals(Loader.areaTop + (Loader.areaHeight - 8 * game.square) / 2, game.boardY);
		// inside a level the in-game menu hides the take-back items
		Emulator.press(Emulator.BACK);
		Emulator.waitFor(() -> game.menuOpen && game.menu.screenId == 700);
		for (int i = 1; i < game.menu.itemActions.length; ++i) {
			if (game.menu.itemActions[i] == 706 || game.menu.itemActions[i] == 707) {
				assertEquals(0, game.menu.visibility[game.menu.curGroup][i]);
			}
		}
		// FIRE takes the selected item, which here closes the menu.
		Emulator.press(Canvas.FIRE);
		Emulator.waitFor(() -> !game.menuOpen);
	}
}
