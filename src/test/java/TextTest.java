/*
 * Drives the game in the emulator through the text screens behind main-menu items 209 and 275 and
 * submenu items 361 to 363. A shared helper checks that each screen's wrapped lines fit the panel,
 * that the text creeps on alone, speeds up while DOWN is held and comes back under a downward
 * drag, and that FIRE closes it. The test also pages with the scroll bar on screen 1200 and ends
 * the program through item 291.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class TextTest {
	static void opensWrappedAndScrolls(Game game, int item, int screen) {
		MenuScreen menu = game.menu;
		Emulator.choose(item);
		Emulator.waitFor(() -> menu.screenId == screen);
		assertTrue(menu.texts.length > 2);
		for (int i = 0; i < menu.texts.length; ++i) {
			// Lines are trimmed before measuring, so a trailing space left by wrapping may
			// overhang the panel without failing.
			assertTrue(menu.texts[i], menu.textFont.stringWidth(menu.texts[i].trim()) <= menu.panelWidth);
		}
		int scroll = menu.textScroll;
		Emulator.sleep(300);
		assertTrue("creeps on by itself", menu.textScroll > scroll);
		// keyPressed and keyReleased are called directly so the key stays down through the 400 ms
		// sleep instead of being one short press.
		game.keyPressed(game.getKeyCode(Canvas.DOWN));
		Emulator.sleep(400);
		game.keyReleased(game.getKeyCode(Canvas.DOWN));
		assertTrue("the key speeds it up", menu.textVelocity > 5);
		Emulator.sleep(600);
		scroll = menu.textScroll;
		Emulator.drag(100, 200, 100, 260);
		assertTrue("dragging down brings the text back", menu.textScroll < scroll);
		Emulator.press(Canvas.FIRE);
		Emulator.waitFor(() -> menu.screenId != screen);
	}

	@Test
	public void textScreensTheWebsiteAndTheOffer() {
		Game game = Emulator.start();
		// 99 moves on by itself
		Emulator.waitFor(() -> game.menu.screenId == 100);
		Emulator.press(Canvas.FIRE);
		Emulator.waitFor(() -> game.menu.screenId == 200);
		opensWrappedAndScrolls(game, 209, 1200);
		opensWrappedAndScrolls(game, 275, 1800);

		// holding the scroll bar below its thumb pages on, and does not leave the screen
		Emulator.choose(209);
		MenuScreen menu = game.menu;
		Emulator.waitFor(() -> menu.screenId == 1200);
		int h = MenuScreen.screenHeight;
		// The + binds before the outer >> 1: with h = 320 and panelHeight = 200 this is ((80 * 3
		// >> 1) + 240 - 200) >> 1 = (120 + 40) >> 1 = 80.
		int topY = ((h >> 2) * 3 >> 1) + (h - (h >> 2) - menu.panelHeight) >> 1;
		// Adds half the height left over, so with barHeight 20 and the numbers above, barY = 80 +
		// (320 - 20 - 10 - 80 - 200 >> 1) = 85.
		int barY = topY + (h - menu.barHeight - (menu.barHeight >> 1) - topY - menu.panelHeight >> 1);
		int column = (MenuScreen.screenWidth - menu.panelWidth - menu.listWidth) / 3;
		int scroll = menu.textScroll;
		game.pointerPressed(2 * column + menu.panelWidth + 1, barY + menu.panelHeight - 2);
		Emulator.sleep(700);
		game.pointerReleased(2 * column + menu.panelWidth + 1, barY + menu.panelHeight - 2);
		Emulator.sleep(200);
		assertTrue(menu.textScroll > scroll + 60);
		assertEquals(1200, menu.screenId);
		Emulator.press(Canvas.FIRE);
		Emulator.waitFor(() -> menu.screenId == 200);
		Emulator.choose(276);
		Emulator.waitFor(() -> game.menu.screenId == 360);
		opensWrappedAndScrolls(game, 361, 1500);
		opensWrappedAndScrolls(game, 362, 1600);
		opensWrappedAndScrolls(game, 363, 1700);
		assertEquals(360, game.menu.screenId);

		// 1400: MicroEmulator's platformRequest answers, and the program ends
		Game.siteUrl = "http://localhost/";
		Emulator.press(Emulator.BACK);
		Emulator.waitFor(() -> game.menu.screenId == 200);
		Emulator.choose(291);
		Emulator.waitFor(() -> NET_Lizard.app == null);
		assertTrue(!game.loop.running);
		assertNull(NET_Lizard.app);
	}
}
