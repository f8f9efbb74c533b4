/*
 * Walks the main menu (screen 200) by keys and by touch, switches the language on screen 300,
 * checks wrapping at a width of 150, and finally opens and paints every screen in the menu tables.
 * The touch steps compute screen points from MenuScreen's own layout fields and its private
 * findItemY, so they follow any change in that layout.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MenuTest {
	@Test
	public void keysTouchLanguageAndEveryScreen() {
		Game game = Emulator.startToMenu();
		MenuScreen menu = game.menu;
		// keys: down, select, back
		assertEquals(201, menu.itemActions[Emulator.currentIndex()]);
		Emulator.press(Canvas.DOWN);
		assertEquals(202, menu.itemActions[Emulator.currentIndex()]);
		Emulator.press(Canvas.FIRE);
		Emulator.waitFor(() -> menu.screenId == 300);
		Emulator.press(Emulator.BACK);
		Emulator.waitFor(() -> menu.screenId == 200);

		// touch: drag the long list, tap the down arrow, tap an item
		int top = menu.scrollTop;
		// Dragging up by three row heights must scroll the list down.
		Emulator.drag(120, Emulator.rowY(3), 120, Emulator.rowY(3) - menu.rowHeight * 3);
		assertTrue(menu.scrollTop > top);
		int rowStep = menu.rowHeight + (MenuScreen.fontMain.lineHeight() >> 1);
		int rows = menu.visibleCount;
		// Repeats MenuScreen's layout of the down arrow: the middle of listTop to bottomY (the
		// subtraction binds before the shift), plus half the height of the visible rows at rowStep
		// each, plus half the arrow image, less 3; the tap lands a quarter plus a sixteenth of a
		// row below that.
		int downY = menu.listTop + (menu.bottomY - menu.listTop >> 1) + (rows * rowStep >> 1) + (menu.scrollArrowImage.getHeight() >> 1) - 3;
		int selected = menu.selectedIndex;
		Emulator.tap(120, downY + (menu.rowHeight >> 2) + (menu.rowHeight >> 4));
		assertEquals(selected + 1, menu.selectedIndex);
		// rowY counts rows from the first visible one, so scrollTop is subtracted from the
		// selected index.
		Emulator.tap(120, Emulator.rowY(menu.selectedIndex - menu.scrollTop));
		Emulator.waitFor(() -> menu.screenId != 200);
		Emulator.press(Emulator.BACK);
		Emulator.waitFor(() -> menu.screenId == 200);

		// language: item 304 on screen 300 relabels the menus
		Emulator.choose(202);
		Emulator.waitFor(() -> menu.screenId == 300);
		Emulator.select(304);
		// RIGHT steps the selected option's value; langIndex becomes 1 and the menus are
		// relabelled at once.
		Emulator.press(Canvas.RIGHT);
		assertEquals(1, Game.langIndex);
		assertEquals("Создать игру", menu.menuItems[1]);
		Emulator.press(Emulator.BACK);
		Emulator.waitFor(() -> menu.screenId == 200);
		assertEquals("Новая игра", menu.menuItems[2]);

		// text wraps at the width given
		String[] lines = ResourceLoader.wrapText(ResourceLoader.instance.readPlainText("hl2"), MenuScreen.fontMain, 150, true, false);
		assertTrue(lines.length > 5);
		for (int i = 0; i < lines.length; ++i) {
			assertTrue(lines[i], MenuScreen.fontMain.stringWidth(lines[i].trim()) <= 150);
		}

		// every screen of the tables opens and paints (1400 ends the program: see TextTest)
		game.loop.running = false;
		Emulator.sleep(100);
		Image image = Image.createImage(240, 320);
		for (int group = 0; group < menu.itemIds.length; ++group) {
			int screen = menu.itemIds[group][0];
			if (screen != 1400) {
				menu.openScreenSimple(screen);
				assertEquals(screen, menu.screenId);
				menu.tick();
				menu.paint(image.getGraphics());
			}
		}
	}
}
