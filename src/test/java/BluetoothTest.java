/*
 * Runs two BluetoothLink objects against each other over BlueCove's in-process emulator, one as
 * server, each started on its own emulated stack, and checks that the settings frame and a first
 * move cross the link for transport 0 and for transport 1. The shared connectAndPlay sets Game's
 * static rules before either link exists, starts the server stack first, then pumps one host move
 * through paired exchangeFrames calls until the joiner counts it. The transport 1 test then puts
 * the emulator's running game on the host link and plays it to its result screen.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.EmulatorTestsHelper;

import static org.junit.Assert.assertEquals;

/** Two BluetoothLinks over BlueCove's in-process emulator, each on its own emulated device. */
public class BluetoothTest {
	/**
	 * Starts the MIDlet once for the class, so Emulator.game is set for the second test, then the
	 * in-process server the emulated stacks connect through.
	 */
	@BeforeClass
	public static void radio() {
		Emulator.start();
		EmulatorTestsHelper.startInProcessServer();
	}

	@AfterClass
	public static void off() {
		EmulatorTestsHelper.stopInProcessServer();
	}

	/**
	 * Returns both links still open; each test aborts them itself. The static fields set below are
	 * what the joiner must find in its inBuffer.
	 */
	static BluetoothLink[] connectAndPlay(int transport) throws Exception {
		Game.linkRuleSet = 2;
		Game.captureRule = 1;
		Game.playerNumber = 0;
		Game.turnOwner = 0;
		Game.boardTurned = 1;
		final BluetoothLink hostLink = new BluetoothLink(76);
		hostLink.isServer = true;
		hostLink.transport = transport;
		final BluetoothLink joinLink = new BluetoothLink(76);
		// The host stack gets half a second's start; waitFor then polls every 10 ms until both
		// links report status 1 and the joiner is active, failing after 20 seconds.
		EmulatorTestsHelper.runNewEmulatorStack(hostLink);
		Emulator.sleep(500);
		EmulatorTestsHelper.runNewEmulatorStack(joinLink);
		Emulator.waitFor(() -> hostLink.status == 1 && joinLink.status == 1 && joinLink.active);
		// The joiner's transport is never set here, so after connecting it must match the host's.
		assertEquals(transport, joinLink.transport);
		// the settings frame: linkRuleSet, moveMode, captureRule, playerNumber, turnOwner
		assertEquals(2, joinLink.inBuffer[0]);
		assertEquals(1, joinLink.inBuffer[2]);
		assertEquals(1, joinLink.inBuffer[8]);

		// Two fresh Game objects stand for the two phones; mode 2 with a new Board and no moves
		// made makes each a link game from the start position.
		Game host = new Game();
		Game joiner = new Game();
		Game[] phones = {host, joiner};
		BluetoothLink[] links = {hostLink, joinLink};
		for (int i = 0; i < 2; ++i) {
			phones[i].link = links[i];
			phones[i].mode = 2;
			phones[i].position = new Board();
			phones[i].moveCount = 0;
		}
		// generateMoves fills snapshots with one position per legal move, and the host plays the
		// first.
		Game.moveGenerators[0].generateMoves(host.position);
		host.makeMove(Game.moveGenerators[0].snapshots[0]);
		// Each round lets both sides send and receive; up to 200 rounds of 10 ms wait for the
		// joiner's move count to rise.
		for (int i = 0; i < 200 && joiner.moveCount == 0; ++i) {
			host.exchangeFrames();
			joiner.exchangeFrames();
			Emulator.sleep(10);
		}
		assertEquals(1, joiner.moveCount);
		// After light's move the joiner too has dark to move, and all 64 cells match the host's.
		assertEquals(false, joiner.position.lightPlays);
		for (int i = 0; i < 64; ++i) {
			assertEquals(host.position.getCells()[i], joiner.position.getCells()[i]);
		}
		return links;
	}

	@Test
	public void l2capLinkCarriesTheSettingsAndAMove() throws Exception {
		BluetoothLink[] links = connectAndPlay(0);
		links[0].abort();
		links[1].abort();
	}

	@Test
	public void rfcommLinkCarriesTheSettingsAndAMoveAndATapEndsTheGame() throws Exception {
		BluetoothLink[] links = connectAndPlay(1);
		// the program's own canvas hosts the game; its tap leaves dark no move
		// playing before link: a frame that saw a link without a game would drop the link
		Game game = Emulator.game;
		game.moveCount = 1;
		game.position = RulesTest.board(true, new int[][] {{RulesTest.LIGHT, 6, 6}, {RulesTest.LIGHT, 4, 4}, {RulesTest.DARK, 7, 7}});
		game.playing = true;
		game.link = links[0];
		game.mode = 2;
		game.boardShown = true;
		// tapSquare computes screen points from square, so the test waits until the canvas has set
		// it.
		Emulator.waitFor(() -> game.square > 0);
		// The board is drawn turned: the light man at (4,4) is screen square (3,3), and (5,5),
		// which leaves dark no move, is screen square (2,2).
		GameTest.tapSquare(game, 3, 3);
		GameTest.tapSquare(game, 2, 2);
		Emulator.waitFor(() -> game.menu.screenId == 450);
		assertEquals(2, links[0].outBuffer[75]);
		// the frames go on: the result screen answers
		Emulator.press(Canvas.FIRE);
		Emulator.waitFor(() -> game.menu.screenId == 200);
		links[1].abort();
	}
}
