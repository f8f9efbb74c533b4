/**
 * Move search engine for computer opponent.
 *
 * Searches the game tree to the configured depth and selects
 * the highest-scoring move from the starting position, breaking ties at random.
 */
public final class NegamaxSearch implements Scorer {
  /**
   * Overwritten from Game.searchDepth at the start of every search.
   */
  int searchDepth = 5;

  public NegamaxSearch(Game context) {
  }

  /**
   * Scores each root move with a full window so tied scores are exact, then returns the index of a
   * random best move; a single move returns index 0 without searching.
   */
  private int searchBest(Board position) {
    searchDepth = Game.searchDepth;
    int bestVal = -65536;
    // Uses generator searchDepth+1 because negamax at depth d fills moveGenerators[d], so each
    // level keeps its own snapshots while its children recurse.
    MoveGenerator gen = Game.moveGenerators[searchDepth + 1];
    gen.generateMoves(position);
    if (gen.snapshotCount == 1)
      return 0;
    int[] bestIdxs = new int[gen.snapshotCount];
    int cnt = 0;
    for (int i = 0; i < gen.snapshotCount; i++) {
      int score = -negamax(gen.snapshots[i], searchDepth, -65536, 65536);
      if (score > bestVal) {
        bestVal = score;
        cnt = 0;
        bestIdxs[cnt++] = i;
      }
      else if (score == bestVal)
        bestIdxs[cnt++] = i;
    }

    return bestIdxs[Random.nextIndex(cnt)];
  }

  public final int pickMove(Board board) {
    return searchBest(board);

  }

  /**
   * Fail-hard negamax: the result never drops below the incoming alpha, the negated static
   * evaluation is returned at depth 0 or when there are no moves, and the loop stops once a child
   * reaches beta.
   */
  private static int negamax(Board position, int depth, int alpha, int beta) {
    int value = -Board.evaluate(position, position.lightPlays);
    if (depth == 0) {
      return value;
    }
    MoveGenerator gen = Game.moveGenerators[depth];
    gen.generateMoves(position);
    int cur = alpha;
    int count = gen.snapshotCount;
    if (count == 0) {
      return value;
    }
    for (int i = 0; i < count && alpha < beta; i++) {
      int score = -negamax(gen.snapshots[i], depth - 1, -beta, -alpha);
      if (score > cur) {
        cur = score;
      }
      if (cur >= beta)
        break;
      if (cur > alpha)
        alpha = cur;
    }
    return cur;
  }


}
