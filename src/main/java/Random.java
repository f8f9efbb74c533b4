/**
 * The computer player's random source: picks one of several equally good moves.
 */
final class Random {
    static java.util.Random source = new java.util.Random();

    /**
     * Returns an index from 0 to count - 1.
     */
    static int nextIndex(int count) {
        return source.nextInt(count);
    }
}
