/**
 * Picks a move by a depth-limited negamax with alpha-beta cut-offs over the positions
 * MoveGenerator produces, scoring leaves with Board.evaluate from the mover's side. Each depth
 * uses its own generator from Game.moveGenerators, so a deeper call never overwrites snapshots a
 * shallower loop is still reading.
 */
public final class Searcher implements Scorer {
    int depth = 5;

    public Searcher(Game context) {
    }

    private int chooseMove(Board current) {
        this.depth = Game.searchDepth;
        int bestScore = -65536;
        // The root takes slot depth + 1 because negamax at depth d fills slot d; with one position
        // it returns at once without searching.
        MoveGenerator generator = Game.moveGenerators[this.depth + 1];
        generator.generateMoves(current);
        if (generator.snapshotCount == 1) {
            return 0;
        } else {
            int[] bestMoves = new int[generator.snapshotCount];
            int bestCount = 0;

            for(int i = 0; i < generator.snapshotCount; ++i) {
                int score = -negamax(generator.snapshots[i], this.depth, -65536, 65536);
                if (score > bestScore) {
                    bestCount = 0;
                    bestMoves[bestCount++] = i;
                    bestScore = score;
                } else if (score == bestScore) {
                    bestMoves[bestCount++] = i;
                }
            }

            // All indices tying the best score are kept, so equal moves vary between calls.
            return bestMoves[Random.nextIndex(bestCount)];
        }
    }

    public final int pickMove(Board current) {
        return this.chooseMove(current);
    }

    private static int negamax(Board board, int depth, int alpha, int beta) {
        int staticScore = Board.evaluate(board, board.lightPlays);
        if (depth == 0) {
            return staticScore;
        } else {
            int bestScore = alpha;
            MoveGenerator generator = Game.moveGenerators[depth];
            generator.generateMoves(board);
            if (generator.snapshotCount == 0) {
                // A position with no successors is scored statically.
                return staticScore;
            } else {
                int count = generator.snapshotCount;

                for(int i = 0; i < count; ++i) {
                    int score = -negamax(generator.snapshots[i], depth - 1, -beta, -alpha);
                    if (score > bestScore) {
                        bestScore = score;
                    }

                    if (bestScore >= beta) {
                        break;
                    }

                    if (bestScore > alpha) {
                        alpha = bestScore;
                    }
                }

                return bestScore;
            }
        }
    }
}
