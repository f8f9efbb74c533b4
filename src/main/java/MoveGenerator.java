/**
 * Generates every position reachable in one move for the side to move. Each move is applied to a
 * working copy, recorded into the reusable snapshot list and then undone, so the copy returns to
 * its start state between moves.
 */
public final class MoveGenerator {
    Board snapshots[];    /* Positions produced by the generated moves. */
    int snapshotCount;    /* Number of positions in the list. */
    private Board root = null;    /* Position that moves are generated for. */
    boolean captureFound; // Flag which is set when a move generator finds a capture.
    boolean pendingCapture; // When set, king slides are skipped unless captures are optional.
    boolean slidesOnly;    // When set, king slides skip the capture scan.
    /**
     * The cell for column x and row y is at (y << 3) + x, e.g. x = 3, y = 2 is index 19. The piece
     * type sits in the top three bits, (cell & 0xFF) >> 5, and 0 means empty.
     */
    byte[] board;        /* 8x8 Board.   */

    public MoveGenerator() {
        // Sixty-four Board objects are created once and refilled through Board.load; nextSnapshot
        // adds more when a position has more moves. snapshotCount, not the array length, says how
        // many of them hold results of the last call.
        snapshots = new Board[64];
        board = new byte[64];
        for (int i = 0; i < snapshots.length; i++) {
            snapshots[i] = new Board();
        }
    }

    /* Generates the positions reachable from the given one into the snapshot list. */
    public final void generateMoves(Board position) {
        // Resetting the count discards the previous results. The Board objects are reused, so
        // callers must read them before the next call.
        this.root = position;
        snapshotCount = 0;
        // Moves are played and taken back on this copy, never on the root's cells.
        System.arraycopy(this.root.getCells(), 0, this.board, 0, 64);
        byte[] board = this.board;
        // Iterate through all squares
        // Find capture moves first
        boolean found = false;
        // With longKings 0, kings step one square like men; any other value gives kings
        // long-range captures. Quiet moves are generated only for 0 and 1.
        int variant = Game.longKings;
        byte cell;
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                // Only a cell holding a piece whose isLightPiece matches root.lightPlays belongs
                // to the side to move.
                cell = board[(y << 3) + x];
                // Skip empty or other player's tile
                if (((cell & 0xFF) >> 5) == 0 || Board.isLightPiece(cell) != this.root.lightPlays) {
                    continue;
                }
                byte pieceType = (byte) ((cell & 0xFF) >> 5);
                // Long-range kings go through walkRay, which scans each diagonal for a capture.
                // Passing slidesBlocked = true keeps its quiet slides out of this pass; the quiet
                // pass below makes them.
                if (pieceType >= 3 && variant != 0) {
                    // This is king. Do long range captures
                    if (pieceType <= 2 || variant == 0) {
                        continue;
                    }
                    captureFound = true;
                    pendingCapture = true;
                    slidesOnly = false;
                    // found stays on the right of || so that every direction is searched even
                    // after a capture is already known.
                    found = walkRay(false, false, true, x, y, 1, 1) || found;
                    found = walkRay(false, false, true, x, y, -1, 1) || found;
                    found = walkRay(false, false, true, x, y, -1, -1) || found;
                    found = walkRay(false, false, true, x, y, 1, -1) || found;
                    continue;
                }
                // Simple immediate captures
                found = tryCapture(x, y, x - 1, y + 1, x - 2, y + 2, -1, (byte) 0) || found;
                found = tryCapture(x, y, x + 1, y + 1, x + 2, y + 2, -1, (byte) 0) || found;
                found = tryCapture(x, y, x - 1, y - 1, x - 2, y - 2, -1, (byte) 0) || found;
                found = tryCapture(x, y, x + 1, y - 1, x + 2, y - 2, -1, (byte) 0) || found;
            }
        }
        // Captures found, and in "captures always mandatory" mode
        // Return immediately
        if (found && Game.captureRule != 1) {
            // Any capture means no quiet moves, except with captureRule 1, where quiet moves are
            // appended after the captures.
            return;
        }
        // Generate quiet moves
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                cell = board[(y << 3) + x];
                // Skip empty or other player's tile
                if (((cell & 0xFF) >> 5) == 0 || Board.isLightPiece(cell) != this.root.lightPlays) {
                    continue;
                }

                // Kings (types 3 and 4) step both ways. Light men move towards y 7 and dark men
                // towards y 0, the rows where they promote.
                if (variant == 0) {
                    // Simple moves
                    byte pieceType = (byte) ((cell & 0xFF) >> 5);
                    if (pieceType == 3 || pieceType == 4 || Board.isLightPiece(cell)) {
                        tryMove(x, y, x - 1, y + 1, -1, (byte) 0);
                        tryMove(x, y, x + 1, y + 1, -1, (byte) 0);
                    }
                    if (pieceType == 3 || pieceType == 4 || !Board.isLightPiece(cell)) {
                        tryMove(x, y, x - 1, y - 1, -1, (byte) 0);
                        tryMove(x, y, x + 1, y - 1, -1, (byte) 0);
                    }
                } else if (variant == 1) {
                    if (Board.isLightPiece(cell)) {
                        // Light piece
                        byte pieceType = (byte) ((cell & 0xFF) >> 5);

                        if (pieceType == 3 || pieceType == 4) {
                            // King slides along the diagonals
                            captureFound = true;
                            slidesOnly = true;
                            pendingCapture = (Game.captureRule == 0);
                            walkDiagonal(x, y, 1, 1);
                            walkDiagonal(x, y, -1, 1);
                            walkDiagonal(x, y, -1, -1);
                            walkDiagonal(x, y, 1, -1);
                            continue;
                        }
                        tryMove(x, y, x - 1, y + 1, -1, (byte) 0);
                        tryMove(x, y, x + 1, y + 1, -1, (byte) 0);
                    } else {
                        // Dark piece
                        byte pieceType = (byte) ((cell & 0xFF) >> 5);
                        if (pieceType == 3 || pieceType == 4) {
                            captureFound = true;
                            slidesOnly = true;
                            pendingCapture = (Game.captureRule == 0);
                            walkDiagonal(x, y, 1, 1);
                            walkDiagonal(x, y, -1, 1);
                            walkDiagonal(x, y, -1, -1);
                            walkDiagonal(x, y, 1, -1);
                            continue;
                        }
                        tryMove(x, y, x - 1, y - 1, -1, (byte) 0);
                        tryMove(x, y, x + 1, y - 1, -1, (byte) 0);
                    }
                }
            }
        }
    }

    // Tries a jump from src over middle to dst and follows further jumps,
    // recording the resulting positions.
    // Returns true if the jump was possible
    private final boolean tryCapture(int srcX, int srcY, int middleX, int middleY, int dstX, int dstY, int index, byte ownerPiece) {
        // Check bounds
        if (dstX < 0 || dstX >= 8 || dstY < 0 || dstY >= 8) {
            // Only the landing square needs a bounds check: the middle square lies between two
            // squares on the board.
            return false;
        }
        // Lookup pieces
        byte[] board = this.board;
        byte srcPiece, dstPiece, middlePiece;
        // index >= 0 means a sliding king. The piece stays on its origin square index while the
        // jump starts from srcX, srcY further along the ray, and the origin is the square that
        // gets emptied.
        if (index >= 0) {
            // Piece sliding from its origin square
            srcPiece = ownerPiece;
        } else {
            // Pick source piece
            index = (srcY << 3) + srcX;
            srcPiece = board[index];
        }
        int dstIndex = (dstY << 3) + dstX;
        int middleIndex = (middleY << 3) + middleX;
        dstPiece = board[dstIndex];
        // The original contents are kept so the board can be restored exactly after the recursion.
        middlePiece = board[middleIndex];
        // Capture move
        if (dstPiece == 0 && board[middleIndex] != 0 && this.root.lightPlays != Board.isLightPiece(board[middleIndex])) {
            // Apply move
            board[dstIndex] = srcPiece;
            // The landing square must be empty, and the jumped piece must belong to the opponent,
            // whose isLightPiece differs from root.lightPlays. The jumped piece is removed before
            // recursing, so a chain never jumps it twice.
            board[middleIndex] = 0;
            board[index] = 0;
            // Men promote on the far row. Light at y 7 becomes type 3, because (s & 0x1F) | 0x60
            // and 0x60 >> 5 = 3. Dark at y 0 becomes type 4, because 0x80 >> 5 = 4. The low five
            // bits are kept.
            if (!Board.isKing(srcPiece)) // Promotion
            {
                if (Board.isLightPiece(srcPiece)) { // Promotion
                    if (dstY == 7) {
                        board[dstIndex] = (byte) ((srcPiece & 0x1F) | 0x60);
                    }
                } else {
                    if (dstY == 0) {
                        board[dstIndex] = (byte) ((srcPiece & 0x1F) | 0x80);
                    }
                }
            }

            // Save multi-jump move to stack
            if (Game.recordSnapshots && Game.moveMode == 0) {
                // With recordSnapshots in moveMode 0, every step of a chain is recorded, not only
                // its end. Positions are recorded with the other side to move.
                Board.load(nextSnapshot(), board, !this.root.lightPlays);
            }
            // Set when a further jump is possible
            boolean jumpFound = false;
            // Check continuation on captures
            if (Board.isKing(board[dstIndex])) // King piece
            {
                // The continuation reads the piece from the landing square, so a piece promoted on
                // this jump carries on as a king.
                jumpFound = tryCapture(dstX, dstY, dstX - 1, dstY + 1, dstX - 2, dstY + 2, -1, (byte) 0) || jumpFound;
                jumpFound = tryCapture(dstX, dstY, dstX + 1, dstY + 1, dstX + 2, dstY + 2, -1, (byte) 0) || jumpFound;
                jumpFound = tryCapture(dstX, dstY, dstX - 1, dstY - 1, dstX - 2, dstY - 2, -1, (byte) 0) || jumpFound;
                jumpFound = tryCapture(dstX, dstY, dstX + 1, dstY - 1, dstX + 2, dstY - 2, -1, (byte) 0) || jumpFound;

                // With long-range kings (longKings other than 0), a king with no further short
                // jump also records each landing square beyond this one in the jump direction
                // (dstX - middleX, dstY - middleY). Jumping from (2,2) over (3,3) to (4,4) adds
                // (5,5), (6,6) and (7,7) while they are empty.
                if (!jumpFound && Game.longKings != 0) {
                    // Attempt to store long jump
                    slideAfterCapture(false, true, dstX, dstY, dstX - middleX, dstY - middleY);
                }
            } else {
                // Regular piece
                jumpFound = tryCapture(dstX, dstY, dstX - 1, dstY + 1, dstX - 2, dstY + 2, -1, (byte) 0) || jumpFound;
                jumpFound = tryCapture(dstX, dstY, dstX + 1, dstY + 1, dstX + 2, dstY + 2, -1, (byte) 0) || jumpFound;
                jumpFound = tryCapture(dstX, dstY, dstX - 1, dstY - 1, dstX - 2, dstY - 2, -1, (byte) 0) || jumpFound;
                jumpFound = tryCapture(dstX, dstY, dstX + 1, dstY - 1, dstX + 2, dstY - 2, -1, (byte) 0) || jumpFound;
            }
            // Save final position of the jump chain
            if (!Game.recordSnapshots && !jumpFound && Game.moveMode == 0) {
                // Without recordSnapshots, moveMode 0 records only the final position of each
                // chain, and moveMode 1 below does the same.
                Board.load(nextSnapshot(), board, !this.root.lightPlays);
            }
            // Save complete move to stack
            if (!jumpFound && Game.moveMode == 1) {
                Board.load(nextSnapshot(), board, !this.root.lightPlays);
            }
            // Restore board
            board[dstIndex] = dstPiece;
            // Restoring all three squares leaves the board as it was on entry, so each caller sees
            // its own state once nested jumps unwind. The true result reports the jump itself,
            // whether or not a position was recorded for it.
            board[middleIndex] = middlePiece;
            board[index] = srcPiece;
            // This destination was a capture
            return true;
        }
        return false;
    }

    /* The next Board of the snapshot list, which doubles when it is full. */
    private Board nextSnapshot() {
        if (snapshotCount == snapshots.length) {
            Board[] grown = new Board[snapshotCount << 1];
            System.arraycopy(snapshots, 0, grown, 0, snapshotCount);
            for (int i = snapshotCount; i < grown.length; i++) {
                grown[i] = new Board();
            }
            snapshots = grown;
        }
        return snapshots[snapshotCount++];
    }

    /**
     * Calls walkRay with slidesOnly = true, so only the sliding move scan runs from x, y, never
     * the capture scan.
     */
    private final void slideAfterCapture(boolean noSlides, boolean slidesBlocked, int x, int y, int moveX, int moveY) {
        walkRay(true, noSlides, slidesBlocked, x, y, moveX, moveY);
    }

    private final boolean tryMove(int srcX, int srcY, int dstX, int dstY, int index, byte ownerPiece) {
        // Check bounds (board is set up as Bytes and does not wrap)
        if (dstX < 0 || dstX >= 8 || dstY < 0 || dstY >= 8) {
            // Off-board targets are rejected here, so callers may pass coordinates past the edge.
            return false;
        }
        // Lookup pieces
        byte[] board = this.board;
        byte srcPiece, dstPiece;
        // index >= 0 means the piece moves from origin square index, not from srcX, srcY, which
        // only marks how far a slide has got.
        if (index >= 0) {
            srcPiece = ownerPiece;
        } else {
            index = (srcY << 3) + srcX;
            srcPiece = board[index];
        }
        int dstIndex = (dstY << 3) + dstX;
        dstPiece = board[dstIndex];
        byte pieceType = (byte) ((dstPiece & 0xFF) >> 5);
        // Filter invalid moves
        if (pieceType != 0) {
            // Only a square with piece type 0 can be entered. A false return also ends a king's
            // slide in walkDiagonal and walkRay.
            return false;
        }
        // Clear tile
        board[dstIndex] = srcPiece;
        board[index] = 0;
        // Promotion
        if (!Board.isKing(srcPiece)) {
            if (Board.isLightPiece(srcPiece)) { // Promotion
                if (dstY == 7) {
                    board[dstIndex] = (byte) ((srcPiece & 0x1F) | 0x60);
                }
            } else {
                if (dstY == 0) {
                    board[dstIndex] = (byte) ((srcPiece & 0x1F) | 0x80);
                }
            }
        }
        // Save move to stack
        Board.load(nextSnapshot(), board, !this.root.lightPlays);
        // Restore board
        board[index] = srcPiece;
        board[dstIndex] = 0;
        return true;
    }

    // Jump by one or more fields and try if move is valid
    private final boolean walkDiagonal(int srcX, int srcY, int moveX, int moveY) {
        // Handles one diagonal of a sliding king, driven by the fields slidesOnly, captureFound and
        // pendingCapture. It tries at most the nearest capture on the diagonal and returns true
        // only if that capture was made.
        int originX = srcX;    // Store position for easy move resume
        int originY = srcY;
        byte[] board = this.board;
        int index = (srcY << 3) + srcX;
        byte srcPiece = board[index];
        boolean captured = false;
        byte cell;
        // Find capture
        if (!this.slidesOnly) {
            while (srcX >= 0 && srcX < 8 && srcY >= 0 && srcY < 8) {
                cell = board[(srcY << 3) + srcX];
                // The scan passes empty squares and the king's own square, stops at the first
                // other piece, and tries a capture over the square ahead of each one.
                if (cell != 0 && cell != srcPiece) {
                    break;
                }
                if (this.tryCapture(srcX, srcY, srcX + moveX, srcY + moveY, srcX + (moveX << 1), srcY + (moveY << 1), index, srcPiece)) {
                    // Setting captureFound blocks quiet slides in later calls unless captureRule
                    // is 1 or slidesOnly is set.
                    captureFound = true;
                    captured = true;
                    break;
                }
                srcX += moveX;
                srcY += moveY;
            }
        }
        // Find move
        if ((!captureFound && !pendingCapture) || Game.captureRule == 1 || this.slidesOnly) {
            // Restart
            srcX = originX;
            srcY = originY;
            // A slide stops at the first occupied square or the edge. An empty diagonal from (0,0)
            // towards (1,1) yields seven positions.
            while (srcX >= 0 && srcX < 8 && srcY >= 0 && srcY < 8 && this.tryMove(srcX, srcY, srcX + moveX, srcY + moveY, index, srcPiece)) {
                srcX += moveX;
                srcY += moveY;
            }
        }
        return captured;
    }

    /* Jump by one or more fields and try if move is valid. */
    private final boolean walkRay(boolean slidesOnly, boolean noSlides, boolean slidesBlocked, int srcX, int srcY, int moveX, int moveY) {
        // Works like walkDiagonal but is driven by parameters. slidesOnly = true skips the
        // capture scan and always slides. noSlides = true forbids slides when no capture is found.
        int originX = srcX;    // Store position for easy move resume
        int originY = srcY;
        byte[] board = this.board;
        int index = (srcY << 3) + srcX;
        byte srcPiece = board[index];
        boolean captured = false;
        byte cell;
        // Try to find a capture first
        if (!slidesOnly) {
            // Capture scan
            while (srcX >= 0 && srcX < 8 && srcY >= 0 && srcY < 8) {
                cell = board[(srcY << 3) + srcX];
                if (cell != 0 && cell != srcPiece) {
                    break;
                }
                if (this.tryCapture(srcX, srcY, srcX + moveX, srcY + moveY, srcX + (moveX << 1), srcY + (moveY << 1), index, srcPiece)) {
                    // This is local only; it blocks this ray's quiet slides.
                    slidesBlocked = true;
                    captured = true;
                    break;
                }
                srcX += moveX;
                srcY += moveY;
            }
        }
        // Try move scan
        if ((!slidesBlocked && !noSlides) || slidesOnly) {
            // Move scan
            srcX = originX;
            srcY = originY;
            while (srcX >= 0 && srcX < 8 && srcY >= 0 && srcY < 8 && this.tryMove(srcX, srcY, srcX
                    + moveX, srcY + moveY, index, srcPiece)) {
                srcX += moveX;
                srcY += moveY;
            }
        }
        return captured;
    }
}
