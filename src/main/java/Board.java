/**
 * Holds an 8x8 checkers position as 64 encoded bytes and scores it for the search. Each cell keeps
 * the piece type in its top three bits (1 light man, 2 dark man, 3 light king, 4 dark king) and a
 * piece number in the low five bits, at index (y << 3) + x. The four per-colour counters are
 * filled only by the no-argument constructor and by recount, and isWon, isLost and the count
 * getters read them, so after load they stay stale until recount runs. evaluate tallies into
 * shared static arrays and returns a score from the point of view of the side given as
 * currentTurn.
 */
final class Board {
    /**
     * Row-major: cell (x, y) sits at (y << 3) + x, so y picks the row of eight; 0 means empty.
     */
    byte[] cells;
    /**
     * Scratch tallies for evaluate, shared by every board and reset at the start of each call;
     * index 0 is the side named by currentTurn, index 1 its opponent.
     */
    static int[] kingCounts = new int[2];
    static int[] menCounts = new int[2];
    byte lightMen;
    byte darkMen;
    byte lightKings;
    byte darkKings;
    /**
     * Side to move; load sets it, and getOwnMen and getOwnKings pick the matching counters from
     * it.
     */
    public boolean lightPlays = true;
    static int[] promoCount = new int[2];
    static int[] distanceSum = new int[2];
    static int[] promoRow = new int[2];
    static int[] centerCount = new int[2];

    public Board(byte[] initialState, boolean turn) {
        // Raw types only; load then overwrites all 64 cells with initialState, and the four
        // counters stay 0 until recount is called.
        this.cells = new byte[]{1, 0, 1, 0, 1, 0, 1, 0, 0, 1, 0, 1, 0, 1, 0, 1, 1, 0, 1, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 2, 0, 2, 0, 2, 2, 0, 2, 0, 2, 0, 2, 0, 0, 2, 0, 2, 0, 2, 0, 2};
        this.lightMen = 0;
        this.darkMen = 0;
        this.lightKings = 0;
        this.darkKings = 0;
        load(this, initialState, turn);
    }

    public Board() {
        // Starting layout as plain types: light men (1) on alternating squares of rows 0 to 2,
        // dark men (2) on rows 5 to 7, twelve each.
        this.cells = new byte[]{1, 0, 1, 0, 1, 0, 1, 0, 0, 1, 0, 1, 0, 1, 0, 1, 1, 0, 1, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 2, 0, 2, 0, 2, 2, 0, 2, 0, 2, 0, 2, 0, 0, 2, 0, 2, 0, 2, 0, 2};
        this.lightMen = 0;
        this.darkMen = 0;
        this.lightKings = 0;
        this.darkKings = 0;
        byte i = 1;

        // an occupied cell keeps its piece type in the top three bits and a running piece number below
        for(int x = 0; x < 8; ++x) {
            for(int y = 0; y < 8; ++y) {
                byte piece = this.cells[(y << 3) + x];
                if (piece != 0) {
                    // Numbers run from 1 in column order (x outer), so the 24 pieces take 1..24
                    // and fit in five bits. Example: the light man at (0, 0) becomes 1 << 5 | 1 =
                    // 33, and the dark man at (0, 6), third in the scan, becomes 2 << 5 | 3 = 67.
                    this.cells[(y << 3) + x] = (byte)(piece << 5 | i++);
                } else {
                    this.cells[(y << 3) + x] = 0;
                }
            }
        }

        for(int x = 0; x < 8; ++x) {
            for(int y = 0; y < 8; ++y) {
                // Masking with 255 before the shift matters: type 4 sets the sign bit (4 << 5 =
                // 128), so the byte is negative until widened without sign.
                switch ((this.cells[(y << 3) + x] & 255) >> 5) {
                    case 1:
                        ++this.lightMen;
                        break;
                    case 2:
                        ++this.darkMen;
                        break;
                    case 3:
                        ++this.lightKings;
                        break;
                    case 4:
                        ++this.darkKings;
                        break;
                    default:
                        break;
                }
            }
        }

    }

    public final byte[] getCells() {
        // Returns the live array, so writes through it change this board.
        return this.cells;
    }

    public static int evaluate(Board board, boolean currentTurn) {
        // Every entry is cleared first because the static arrays still hold the previous call's
        // tallies.
        kingCounts[1] = kingCounts[0] = 0;
        menCounts[1] = menCounts[0] = 0;
        promoCount[1] = promoCount[0] = 0;
        distanceSum[1] = distanceSum[0] = 0;
        centerCount[1] = centerCount[0] = 0;
        promoRow[1] = promoRow[0] = 0;
        // Whichever index it lands in, light is always measured against row 0 and dark against row
        // 7.
        promoRow[0] = 7;
        promoRow[1] = 0;
        if (currentTurn) {
            promoRow[0] = 0;
            promoRow[1] = 7;
        }

        for(int y = 0; y < 8; ++y) {
            for(int x = 0; x < 8; ++x) {
                int pieceByte = board.cells[(y << 3) + x] & 255;
                if (pieceByte > 0) {
                    int owner;
                    if (currentTurn) {
                        owner = 1;
                        if (isLightPiece(pieceByte)) {
                            owner = 0;
                        }
                    } else {
                        owner = 0;
                        if (isLightPiece(pieceByte)) {
                            owner = 1;
                        }
                    }

                    // The four middle squares: a man adds 1 and a king adds 2 to its side's centre
                    // count.
                    if ((y == 3 || y == 4) && (x == 3 || x == 4)) {
                        ++centerCount[owner];
                        if (isKing(pieceByte)) {
                            ++centerCount[owner];
                        }
                    }

                    if (isKing(pieceByte)) {
                        ++kingCounts[owner];
                    } else {
                        ++menCounts[owner];
                        // Men only: a man on its side's reference row counts toward promoCount,
                        // and every man adds its row distance from that row. Example: a light man
                        // at y = 5 adds 5 to its side's distanceSum, worth 10 points through the
                        // weight of 2.
                        if (y == promoRow[owner]) {
                            ++promoCount[owner];
                        }

                        distanceSum[owner] += Math.abs(promoRow[owner] - y);
                    }
                }
            }
        }

        int score = 0;
        int menDiff = menCounts[0] - menCounts[1];
        int kingDiff = kingCounts[0] - kingCounts[1];
        int centerDiff = centerCount[0] - centerCount[1];
        int distanceDiff = distanceSum[0] - distanceSum[1];
        // Positive scores favour index 0. Example: 8 men and 1 king against 7 men and no king
        // gives 50 (more kings) + 1 * 50 + 1 * 150 = 250 before the row, distance and centre
        // terms.
        if (promoCount[0] == 4) {
            score += 25;
        }

        if (promoCount[1] == 4) {
            score -= 25;
        }

        if (kingCounts[0] > kingCounts[1]) {
            score += 50;
        }

        score += menDiff * 50;
        score += kingDiff * 150;
        // A side with no pieces left shifts the score by 2000.
        if (kingCounts[0] + menCounts[0] == 0) {
            score -= 2000;
        }

        if (kingCounts[1] + menCounts[1] == 0) {
            score += 2000;
        }

        score += distanceDiff * 2;
        score += centerDiff * 5;
        return score;
    }

    public final int getCode(int x, int y) {
        // The whole cell byte, 0..255, type and number together.
        return this.cells[(y << 3) + x] & 255;
    }

    public final int getPieceNumber(int x, int y) {
        // Low five bits only: the number given by the constructor's numbering loop, 0 for an empty
        // cell.
        return this.cells[(y << 3) + x] & 31;
    }

    public final int getDarkMen() {
        return this.darkMen;
    }

    public final int getDarkKings() {
        return this.darkKings;
    }

    public final int getPieceType(int x, int y) {
        // Type 0..7 from the top three bits; 0 for an empty cell.
        return (this.cells[(y << 3) + x] & 255) >> 5;
    }

    public static boolean isLost(Board board) {
        // Judged from light's side using the stored counters, so they must be current; a board
        // with no pieces at all is neither lost nor won.
        return board.getLightMen() + board.getLightKings() == 0 && board.getDarkMen() + board.getDarkKings() > 0;
    }

    public static boolean isKing(int piece) {
        int type = (piece & 255) >> 5;
        return type == 3 || type == 4;
    }

    public static boolean isLightPiece(int piece) {
        int type = (piece & 255) >> 5;
        return type == 1 || type == 3;
    }

    public static boolean isWon(Board board) {
        return board.getLightMen() + board.getLightKings() > 0 && board.getDarkMen() + board.getDarkKings() == 0;
    }

    public static final void load(Board intoBoard, byte[] withState, boolean currentTurn) {
        intoBoard.lightPlays = currentTurn;
        // Copies exactly 64 bytes, so withState needs at least that many; the piece counters are
        // left as they were.
        System.arraycopy(withState, 0, intoBoard.cells, 0, 64);
    }

    public static boolean reachesGoal(int y, int pieceValue) {
        // Light pieces finish on row 7; every value that is not a light type finishes on row 0.
        if (isLightPiece(pieceValue)) {
            if (y == 7) {
                return true;
            }
        } else if (y == 0) {
            return true;
        }

        return false;
    }

    public final void recount() {
        // Same decoding as the constructor; call it after load or after cells change so isWon,
        // isLost and the getters see current counts.
        this.lightMen = this.darkMen = this.lightKings = this.darkKings = 0;
        for(int x = 0; x < 8; ++x) {
            for(int y = 0; y < 8; ++y) {
                switch ((this.cells[(y << 3) + x] & 255) >> 5) {
                    case 1:
                        ++this.lightMen;
                        break;
                    case 2:
                        ++this.darkMen;
                        break;
                    case 3:
                        ++this.lightKings;
                        break;
                    case 4:
                        ++this.darkKings;
                        break;
                    default:
                        break;
                }
            }
        }

    }

    public final int getOwnMen() {
        return this.lightPlays ? this.lightMen : this.darkMen;
    }

    public final int getOwnKings() {
        return this.lightPlays ? this.lightKings : this.darkKings;
    }

    public final int getLightMen() {
        return this.lightMen;
    }

    public final int getLightKings() {
        return this.lightKings;
    }
}
