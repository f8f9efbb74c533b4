/*
 * Checks that SmsSender.sendText writes the number and the text as one tab-separated UTF-8 line to
 * the file named by the sms.outbox property, and that leaving a game through in-game item 705,
 * confirmed on 600, ends the MIDlet with a cont record stored.
 */
import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class ExitTest {
	@Test
	public void anSmsGoesToTheOutboxAndExitFromTheGameEndsTheMidlet() throws Exception {
		Game game = Emulator.startToMenu();
		File outbox = File.createTempFile("outbox", ".txt");
		// The property is set before sending so the line lands in this temp file.
		System.setProperty("sms.outbox", outbox.getPath());
		SmsSender.sendText("Привет", "5550100");
		assertEquals("5550100\tПривет\n", new String(Files.readAllBytes(outbox.toPath()), "UTF-8"));

		Emulator.newGame(321);
		Emulator.press(Emulator.BACK);
		Emulator.waitFor(() -> game.menuOpen);
		Emulator.choose(705);
		Emulator.waitFor(() -> game.menu.screenId == 600);
		Emulator.press(Canvas.FIRE);
		Emulator.waitFor(() -> NET_Lizard.app == null);
		assertNotNull(Resources.readRecord(Game.recordPrefix + "cont"));
		assertNull(NET_Lizard.app);
	}
}
