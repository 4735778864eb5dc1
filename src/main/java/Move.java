// A move: the cells before it (64 chars, index 0 = a8 ... 63 = h1, '-' empty), where it starts and ends.
class Move {
   private char[] cells;
   private int fromIndex;
   private int toIndex;

   public Move(char[] cells, int fromIndex, int toIndex) {
      // Keeps the array itself; getCellsAfter clones before writing.
      this.cells = cells;
      this.fromIndex = fromIndex;
      this.toIndex = toIndex;
   }

   public boolean isNullMove() {return fromIndex == toIndex;}

   // A king that moves two files castles.
   //
   public boolean isCastling() {
      // Either colour's king, on one row, two squares apart.
      return Character.toUpperCase(cells[fromIndex]) == 'K' && fromIndex / 8 == toIndex / 8
            && Math.abs(toIndex - fromIndex) == 2;
   } // isCastling

   public char[] getCells() {return cells;}

   public int getFromIndex() {return fromIndex;}

   public int getToIndex() {return toIndex;}

   // The cells after the move; castling brings the rook from the corner to the square the king passed.
   //
   public char[] getCellsAfter() {
      char[] after = cells.clone();
      if (isCastling()) {
         // |7 gives the row's last file and &~7 its first: from e1 (60) the rook is at 63 or 56.
         int rookIndex = toIndex > fromIndex ? fromIndex | 7 : fromIndex & ~7;
         after[rookIndex] = '-';
         // The rook lands midway between: (60 + 62) / 2 = 61, f1.
         after[(fromIndex + toIndex) / 2] = cells[rookIndex];
      }
      after[toIndex] = cells[fromIndex];
      after[fromIndex] = '-';
      return after;
   } // getCellsAfter

   // The move's name, such as "e2-e4".
   //
   public String toString() {
      return square(fromIndex) + "-" + square(toIndex);
   } // toString

   private static String square(int index) {
      // For example, 52 gives 'a' + 4 = 'e' and 8 - 6 = 2, so "e2".
      return "" + (char)('a' + index % 8) + (8 - index / 8);
   } // square

} // class Move
