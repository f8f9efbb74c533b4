/*
 * Checks MoveGenerator's move rules, Board.evaluate and Searcher on positions built by board. The
 * @Before method resets the static rule fields and the seven shared generators before every test,
 * since the tests here change them. Each rule test counts the snapshots a fresh generator leaves,
 * one per resulting position, and reads pieces from them.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** MoveGenerator's rules, Board.evaluate and Searcher, on made positions. */
public class RulesTest {
	static final int LIGHT = 1, DARK = 2, LIGHT_KING = 3;

	@Before
	public void rules() {
		Game.longKings = 1;
		Game.captureRule = 0;
		Game.moveMode = 1;
		Game.recordSnapshots = false;
		// Searcher reads Game.moveGenerators by depth, as theComputerDoesNotGiveAPieceAway shows
		// with index searchDepth + 1.
		Game.moveGenerators = new MoveGenerator[7];
		for (int i = 0; i < 7; ++i) {
			Game.moveGenerators[i] = new MoveGenerator();
		}
	}

	/** Pieces as {type, x, y}; numbered in order from 1. */
	static Board board(boolean lightToMove, int[][] pieces) {
		byte[] cells = new byte[64];
		for (int i = 0; i < pieces.length; ++i) {
			// The cell index is y * 8 + x, and the byte is the type shifted left 5 or-ed with the
			// number (i + 1 binds first): a DARK piece numbered 3 is 2 << 5 | 3 = 67.
			cells[(pieces[i][2] << 3) + pieces[i][1]] = (byte) (pieces[i][0] << 5 | i + 1);
		}
		Board board = new Board(cells, lightToMove);
		// recount brings the board's piece counts in line with the cells; generator snapshots get
		// the same call before getDarkMen is read.
		board.recount();
		return board;
	}

	/**
	 * A new generator each call keeps tests from sharing a snapshot list.
	 */
	static MoveGenerator moves(Board board) {
		MoveGenerator generator = new MoveGenerator();
		generator.generateMoves(board);
		return generator;
	}

	/**
	 * The light man at (2,2) can jump (3,3) to (4,4); with captureRule 0 that is the only move and
	 * it hands the turn to dark.
	 */
	@Test
	public void captureIsForcedUnlessTheRuleMakesItOptional() {
		Board board = board(true, new int[][] {{LIGHT, 2, 2}, {DARK, 3, 3}, {LIGHT, 6, 0}});
		MoveGenerator generator = moves(board);
		assertEquals(1, generator.snapshotCount);
		assertEquals(0, generator.snapshots[0].getCode(3, 3));
		assertEquals(1, generator.snapshots[0].getPieceNumber(4, 4));
		assertTrue(!generator.snapshots[0].lightPlays);

		Game.captureRule = 1;
		generator = moves(board);
		// the capture first, then the quiet moves: (2,2) to (1,3), (6,0) to (5,1) and (7,1)
		assertEquals(4, generator.snapshotCount);
		assertEquals(0, generator.snapshots[0].getCode(3, 3));
	}

	/**
	 * Light at (0,0) jumps (1,1) to (2,2), then (3,3) to (4,4). moveMode 1 yields only the
	 * finished chain; moveMode 0 with recordSnapshots also keeps the position after the first
	 * jump.
	 */
	@Test
	public void aChainGoesOnAndMayStopEarlyWhenStepsAreRecorded() {
		Board board = board(true, new int[][] {{LIGHT, 0, 0}, {DARK, 1, 1}, {DARK, 3, 3}});
		MoveGenerator generator = moves(board);
		assertEquals(1, generator.snapshotCount);
		Board end = generator.snapshots[0];
		end.recount();
		assertEquals(1, end.getPieceNumber(4, 4));
		assertEquals(0, end.getDarkMen());

		Game.moveMode = 0;
		Game.recordSnapshots = true;
		generator = moves(board);
		assertEquals(2, generator.snapshotCount);
		assertEquals(1, generator.snapshots[0].getPieceNumber(2, 2));
		assertEquals(1, generator.snapshots[1].getPieceNumber(4, 4));
	}

	/**
	 * Light moves up the rows: the man at (1,6) has two moves, and at (0,7) it becomes type 3
	 * keeping number 1; a dark man reaching (0,0) becomes type 4.
	 */
	@Test
	public void aManReachingTheFarRowBecomesAKingAndKeepsItsNumber() {
		MoveGenerator generator = moves(board(true, new int[][] {{LIGHT, 1, 6}}));
		assertEquals(2, generator.snapshotCount);
		assertEquals(3, generator.snapshots[0].getPieceType(0, 7));
		assertEquals(1, generator.snapshots[0].getPieceNumber(0, 7));
		assertEquals(4, moves(board(false, new int[][] {{DARK, 1, 1}})).snapshots[0].getPieceType(0, 0));
	}

	/**
	 * A king at (0,0) with longKings 1 reaches all seven squares of the long diagonal; with
	 * longKings 0 only (1,1).
	 */
	@Test
	public void kingsGoTheWholeDiagonalOnlyWithSearchMode1() {
		Board board = board(true, new int[][] {{LIGHT_KING, 0, 0}});
		assertEquals(7, moves(board).snapshotCount);
		// optional captures: each slide once, not again in the capture pass
		Game.captureRule = 1;
		assertEquals(7, moves(board).snapshotCount);
		Game.longKings = 0;
		assertEquals(1, moves(board).snapshotCount);
	}

	/**
	 * Twelve light kings on edge squares; the generator must list 66 positions.
	 */
	@Test
	public void twelveKingsOnTheEdgeHaveAllTheirSixtySixMoves() {
		int[][] edge = {{0, 0}, {2, 0}, {4, 0}, {6, 0}, {1, 7}, {3, 7}, {5, 7}, {7, 7}, {0, 2}, {0, 4}, {7, 3}, {7, 5}};
		int[][] kings = new int[12][];
		for (int i = 0; i < 12; ++i) {
			kings[i] = new int[] {LIGHT_KING, edge[i][0], edge[i][1]};
		}
		assertEquals(66, moves(board(true, kings)).snapshotCount);
	}

	/**
	 * The king at (0,0) takes the dark man at (3,3) from afar; landings sets bit d for each
	 * landing (d,d), so 0xf0 means all of (4,4) to (7,7). With longKings 0 it only steps to (1,1)
	 * and the dark man stays.
	 */
	@Test
	public void aLongRangeKingCapturesFromAfarAndLandsOnAnyFreeSquareBeyond() {
		Board board = board(true, new int[][] {{LIGHT_KING, 0, 0}, {DARK, 3, 3}});
		MoveGenerator generator = moves(board);
		assertEquals(4, generator.snapshotCount);
		int landings = 0;
		for (int i = 0; i < 4; ++i) {
			assertEquals(0, generator.snapshots[i].getCode(3, 3));
			for (int d = 4; d < 8; ++d) {
				landings |= generator.snapshots[i].getPieceNumber(d, d) == 1 ? 1 << d : 0;
			}
		}
		assertEquals(0xf0, landings);
		Game.longKings = 0;
		assertEquals(1, moves(board).snapshotCount);
		assertEquals(DARK, moves(board).snapshots[0].getPieceType(3, 3));
		// a short-range king lands right behind the piece it takes
		generator = moves(board(true, new int[][] {{LIGHT_KING, 2, 2}, {DARK, 3, 3}}));
		assertEquals(1, generator.snapshotCount);
		assertEquals(1, generator.snapshots[0].getPieceNumber(4, 4));
	}

	/**
	 * evaluate scores for the side given: two light men against one dark are positive for light
	 * and negative for dark, and a king scores above a man.
	 */
	@Test
	public void evaluationPrefersMaterialForTheSideToMove() {
		Board more = board(true, new int[][] {{LIGHT, 2, 2}, {LIGHT, 4, 2}, {DARK, 3, 5}});
		assertTrue(Board.evaluate(more, true) > 0);
		assertTrue(Board.evaluate(more, false) < 0);
		Board king = board(true, new int[][] {{LIGHT_KING, 2, 2}, {DARK, 3, 5}});
		assertTrue(Board.evaluate(king, true) > Board.evaluate(board(true, new int[][] {{LIGHT, 2, 2}, {DARK, 3, 5}}), true));
	}

	@Test
	public void theComputerDoesNotGiveAPieceAway() {
		// Dark to move: (5,5) to (4,4) is taken by the light man at (3,3); (5,5) to (6,4) is safe.
		Board board = board(false, new int[][] {{LIGHT, 3, 3}, {DARK, 5, 5}, {LIGHT, 0, 0}});
		Game.searchDepth = 3;
		// pickMove returns an index into the snapshots of generator searchDepth + 1, so the chosen
		// position is read there; dark piece 2 must be on (6,4).
		int index = new Searcher(null).pickMove(board);
		Board chosen = Game.moveGenerators[Game.searchDepth + 1].snapshots[index];
		assertEquals(2, chosen.getPieceNumber(6, 4));
	}
}
