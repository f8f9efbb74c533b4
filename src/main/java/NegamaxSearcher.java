/**
 * Chooses a root move by negamax search with alpha-beta pruning, scoring child boards from the
 * side to move. selectMove delegates to pickBestChild, which runs negamax on each root child; each
 * ply generates moves into its own per-depth list in SearchTables.
 */
public final class NegamaxSearcher implements Searcher {

    int depth = 5;

    public NegamaxSearcher(SearchConfig cfg) {
    }


    // Scores every root move and picks randomly among those sharing the best score.
    private int pickBestChild(Board b) {
        depth = SearchTables.startDepth;
        int bestIdx = 0;
        int bestScore = -65536;
        // The root uses the list one level above the search depth, so each recursive ply fills its
        // own list and never overwrites the moves its caller is looping over.
        final MoveList moves = SearchTables.moveLists[depth + 1];
        moves.generate(b);

        if (moves.size == 1) {
            return 0;
        }

        int[] tie = new int[moves.size];
        int tieCount = 0;

        for (int i = 0; i < moves.size; i++) {
            int score = -negamax(moves.moves[i], depth, -65536, 65536);
            if (score > bestScore) {
                bestScore = score;
                // A strictly better score discards the earlier ties.
                tieCount = 0;
                tie[tieCount++] = i;
            } else if (score == bestScore) {
                tie[tieCount++] = i;
            }
        }
        bestIdx = tie[RandomPicker.pick(tieCount)];
        return bestIdx;
    }

    @Override
    public final int selectMove(Board b) {
        return this.pickBestChild(b);
    }

    private static int negamax(Board b, int depth, int alpha, int beta) {
        final int staticEval = Board.evaluate(b, b.player);
        if (depth == 0) {
            return staticEval;
        }

        // Starting at alpha means a node never returns less than alpha, even when every child
        // scores lower.
        int best = alpha;
        MoveList moves = SearchTables.moveLists[depth];
        moves.generate(b);
        final int size = moves.size;
        if (size == 0) {
            return staticEval;
        }

        for (int i = 0; i < size; i++) {
            int score = -negamax(moves.moves[i], depth - 1, -beta, -alpha);
            if (score > best) {
                best = score;
            }
            if (best >= beta) {
                break;
            }
            if (best > alpha) {
                alpha = best;
            }
        }
        return best;
    }
}
