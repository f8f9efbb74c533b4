/*
 * Starts the game, takes sound at the prompt, and checks that the MIDI player in slot
 * Game.midiSlot starts at volume 70, keeps playing when setting 505 on screen 500 is lowered to
 * 50, and stops once item 503 sets soundOn to 0.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class SoundTest {
	@Test
	public void musicFollowsTheSoundAndVolumeOptions() {
		Game game = Emulator.start();
		Emulator.waitFor(() -> game.menu.screenId == 99);
		Emulator.press(Canvas.FIRE);
		Emulator.waitFor(() -> game.menu.screenId == 100);
		Emulator.press(Canvas.UP);
		Emulator.press(Canvas.FIRE);
		Emulator.waitFor(() -> game.menu.screenId == 200);
		Emulator.waitFor(() -> SoundPlayer2.players[Game.midiSlot].getState() == Player.STARTED);
		// Kept so that the checks after the settings change look at this same player, not whatever
		// the slot holds by then.
		Player music = SoundPlayer2.players[Game.midiSlot];
		// MicroEmulator's VolumeControl keeps no level, so the level applyVolume sets is read.
		assertEquals(70, SoundPlayer2.volume);

		Emulator.choose(207);
		Emulator.waitFor(() -> game.menu.screenId == 500);
		Emulator.select(505);
		Emulator.press(Canvas.LEFT);
		Emulator.press(Canvas.LEFT);
		assertEquals(50, SoundPlayer2.volume);
		assertEquals(Player.STARTED, music.getState());

		Emulator.choose(503);
		assertEquals(0, Game.soundOn);
		assertNotEquals(Player.STARTED, music.getState());
	}
}
