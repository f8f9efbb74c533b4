/**
 * Move selection strategy for the game AI.
 * 
 * Implementations pick a move for a board position.
 */
public interface Scorer {

	/**
	 * Chooses a move for the given board and returns its index.
	 */
	int pickMove(Board board);

}
