import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class StartTest {
	@Test
	public void offerThenSoundPromptThenMainMenu() {
		Game game = Emulator.start();
		Emulator.waitFor(() -> game.menu.screenId == 99);
		assertFalse(Game.purchased);
		// the offer moves on by itself, also when the frame times have used its time up exactly
		game.menu.timerValue = 0;
		Emulator.waitFor(() -> game.menu.screenId == 100);
		Emulator.press(Canvas.UP);
		Emulator.press(Canvas.FIRE);
		Emulator.waitFor(() -> game.menu.screenId == 200);
		assertEquals(1, Game.soundOn);
	}
}
