import java.awt.Component;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

class DragAnimator {
   private ChessBoard board;

   final int halfFrameCount = 6;
   /**
    * Must equal 2 * halfFrameCount + 1: six frames out to the midpoint, six back in, plus the
    * final frame on the destination square.
    */
   final int frameCount = 13;

   static final int FRAME_DURATION_MS = 25;


   private int flags;

   // Set while a move is being animated or a piece is being dragged
   private boolean animating;

   // Copy of the board cells with the moving piece removed from its source square.
   private char[] cells;

   // character position where the move starts
   private int fromIndex;

   // character position where the move ends
   private int toIndex;

   // The chess piece that moves
   private char movingPiece;

   // Starting position of the chess piece
   private Point startPoint;

   // Width of each square.
   private int cellWidth;

   // Height of each square.
   private int cellHeight;

   // Width of a drag image.
   private int dragWidth;

   // Height of a drag image.
   private int dragHeight;

   // Array of saved frame positions.
   private Point[] frames;

   // Current animation position of the chess piece
   private Point currentPoint;

   // Previous position of the chess piece
   private Point previousPoint;

   // Position of mouse cursor within the dragged chess piece.
   private Point grabOffset;

   // Animation thread, running the board.
   private Thread animationThread;

   // Permits that controls the animation thread.
   private int permits;

   // The action that was queued while a move was animating or being dragged.
   private Object pendingAction;



   public DragAnimator(ChessBoard board, int cellWidth, int cellHeight, int dragWidth, int dragHeight) {
      this.board = board;
      this.cellWidth = cellWidth;
      this.cellHeight = cellHeight;
      this.dragWidth = dragWidth;
      this.dragHeight = dragHeight;
      reset();
      frames = new Point[frameCount];
      grabOffset = new Point();
      animationThread = null;
   }

   public boolean isAnimating() {return animating;}

   public boolean hasFlag(int n) {return (flags & n) != 0;}

   public void startThread() {
      permits = 1;
      animationThread = new Thread(board, "Animation");
      animationThread.start();
   }
   public Thread getAnimationThread() {return animationThread;}

   /**
    * Counting permit handshake shared with releasePermit(), locked on the frames array.
    * startThread() sets permits to 1, so the first call never waits. A call blocks only when the
    * count drops to 0, and after waking it resets to 1, so several releases made while running
    * allow just one further pass.
    */
   public void waitForPermit() throws InterruptedException {
      synchronized (frames) {
         permits--;
         while (permits == 0) frames.wait();
         permits = 1;
      }
   }

   public void releasePermit() {
      synchronized (frames) {
         // Only the 0-to-1 step notifies, because only then can a thread be blocked in
         // waitForPermit().
         if (permits++ == 0) frames.notify();
      }
   }

   // Animate the current move frame by frame, repainting the board and waiting
   // for each frame to be painted before going on.
   //
   public void animate() throws InterruptedException {
      Point fromPoint = board.squareToPoint(fromIndex);
      Point toPoint = board.squareToPoint(toIndex);
      Point midPoint = new Point();
      if (Character.toUpperCase(movingPiece) != 'N') {
         // Not a knight move: the midpoint lies halfway along the line
         midPoint.x = fromPoint.x + ((toPoint.x - fromPoint.x) / 2);
         midPoint.y = fromPoint.y + ((toPoint.y - fromPoint.y) / 2);
      } else if (((fromIndex - toIndex) & 1) == 0) {
         // Knight move: go horizontally first
         midPoint.x = fromPoint.x + ((toPoint.x - fromPoint.x) / 2);
         midPoint.y = fromPoint.y;
      } else {
         // Knight move: go vertically first
         midPoint.x = fromPoint.x;
         midPoint.y = fromPoint.y + ((toPoint.y - fromPoint.y) / 2);
      }

      // The following logic constructs an array of animation frames, recording the position of
      // the piece in each frame.  Within the first six frames the chess piece accelerates away
      // from the starting location towards the midpoint, with a 25 ms delay between frames.
      // Within the last frames the piece decelerates and settles on the destination square.
      for (int i = 0; i < halfFrameCount; i++) {
         // Shifts 5 down to 0 give offsets of 1/32, 1/16 ... 1/1 of the way to the midpoint. For
         // example, from x=0 with the midpoint at x=64 the frames are 2, 4, 8, 16, 32, 64.
         int x = fromPoint.x + ((midPoint.x - fromPoint.x) >> (halfFrameCount - i - 1));
         int y = fromPoint.y + ((midPoint.y - fromPoint.y) >> (halfFrameCount - i - 1));
         frames[i] = new Point(x, y);
         // Shifts 1 to 6 halve the remaining gap each frame. For example, midpoint 64 and target
         // 128 give 96, 112, 120, 124, 126, 127.
         x = toPoint.x - ((toPoint.x - midPoint.x) >> (i + 1));
         y = toPoint.y - ((toPoint.y - midPoint.y) >> (i + 1));
         frames[halfFrameCount + i] = new Point(x, y);
      }
      // Lands exactly on the square, since the shifts above leave a remainder.
      frames[frameCount - 1] = toPoint;

      // frameNumber is the index into frames
      int frameNumber, elapsedFrames;
      long when;
      synchronized (this) {
         animating = true;
         currentPoint = null;
         when = System.currentTimeMillis();
         frameNumber = 0;
         while (true) {
            previousPoint = currentPoint;
            // When painting falls behind, whole 25 ms periods are skipped instead of played late.
            elapsedFrames = (int)(System.currentTimeMillis() - when) / FRAME_DURATION_MS;
            if (elapsedFrames > 0) {
               when += elapsedFrames * FRAME_DURATION_MS;
               frameNumber += elapsedFrames;
            }
            if (frameNumber >= frameCount) break;
            currentPoint = frames[frameNumber];
            when += FRAME_DURATION_MS;
            int sleepTime = (int)(when - System.currentTimeMillis());
            if (sleepTime > 0) Thread.sleep(sleepTime);
            board.repaint();
            // Released by notify() in paintDrag(), so each frame is painted before the next one is
            // chosen.
            wait();
            frameNumber++;
         }
         animating = false;
      } // synchronized
   } // animate()


   private boolean paintSquare(Graphics g, Rectangle rect, int pos) {
      Point p = board.squareToPoint(pos);
      board.drawSquare(g, pos, cells, p);
      rect.add(new Rectangle(p.x, p.y, cellWidth, cellHeight));
      return pos == fromIndex;
   } // paintSquare



   // Construct the next frame ready to be painted ...
   //
   public synchronized Rectangle paintDrag(Graphics g) {
      // Start the repaint region with the area of the dragged piece.
      Rectangle rect = new Rectangle(currentPoint.x, currentPoint.y, dragWidth, dragHeight);
      boolean paintPieces = false;
      if (previousPoint != null) {
         // Repaint every square covered by the piece's previous position
         int pos1 = board.pointToSquare(previousPoint.x, previousPoint.y);
         int pos2 = board.pointToSquare(previousPoint.x + dragWidth, previousPoint.y);
         int pos3 = board.pointToSquare(previousPoint.x, previousPoint.y + dragHeight);
         int pos4 = board.pointToSquare(previousPoint.x + dragWidth, previousPoint.y + dragHeight);
         // Each corner of the previous image may lie on a different square. Duplicates are
         // skipped, and the result records whether the source square was repainted.
         paintPieces = paintSquare(g, rect, pos1);
         if (pos2 != pos1) paintPieces |= paintSquare(g, rect, pos2);
         if (pos3 != pos1) paintPieces |= paintSquare(g, rect, pos3);
         if (pos4 != pos3 && pos4 != pos2) paintPieces |= paintSquare(g, rect, pos4);
      } else paintPieces = paintSquare(g, rect, fromIndex);

      if (paintPieces) {
         // Repaint the start tile.
         board.drawHighlight(g, startPoint.x+1, startPoint.y+1, cellWidth-2, cellHeight-2, false);
      }

      // piece that is moving is drawn
      board.drawPiece(g, movingPiece, currentPoint.x, currentPoint.y);
      notify();
      return rect;
   } // paintDrag




   // Start animating a move ...
   //
   public synchronized boolean startMove(Move move) {
      // Null moves and castling are not animated, and the caller sees false.
      if (move.isNullMove() || move.isCastling()) return false;
      // Flag 1 means a move is animating and flag 2 means a drag is in progress, so hasFlag(3)
      // tests for either.
      flags = 1;
      // Cloned so that clearing the source square leaves the move's own cells untouched. The piece
      // is read before the square is cleared.
      cells = move.getCells().clone();
      fromIndex = move.getFromIndex();
      toIndex = move.getToIndex();
      movingPiece = cells[fromIndex];
      cells[fromIndex] = '-';
      startPoint = board.squareToPoint(fromIndex);
      pendingAction = null;
      return true;
   } // startMove


   // Begin dragging.
   //
   public synchronized boolean beginDrag(Point p, char[] cells) {
      // No dragging while a move is animating or another drag is in progress
      if (hasFlag(3)) return false;
      fromIndex = board.pointToSquare(p.x, p.y);
      // -1 means the point is off the board. Empty squares ('-') cannot be dragged.
      if (fromIndex == -1) return false;
      if (cells[fromIndex] == '-')
         return false;
      this.cells = cells.clone();
      movingPiece = this.cells[fromIndex];
      this.cells[fromIndex] = '-';             // Clear drag tile.
      currentPoint = board.squareToPoint(fromIndex);
      previousPoint = null;
      startPoint = new Point(currentPoint.x, currentPoint.y);
      // Keeps the piece at the same spot under the cursor throughout the drag.
      grabOffset.x = p.x - currentPoint.x;
      grabOffset.y = p.y - currentPoint.y;
      flags = 2;
      animating = true;
      pendingAction = null;
      return true;
   } // beginDrag



   // Position the dragged piece at the mouse point, kept within the given bounds.
   public void dragTo(Point p, int x0, int y0, int x1, int y1) {
      int x = p.x - grabOffset.x;
      int y = p.y - grabOffset.y;
      if (x < x0) x = x0;
      // Right limit is x1 - (2*x0 + dragWidth/2). For example, x0=0, x1=400, dragWidth=50 gives a
      // maximum x of 375.
      if (x > x1 - (x0 * 2 + (dragWidth / 2))) x = x1 - (x0 * 2 + (dragWidth / 2));
      if (y < y0) y = y0;
      if (y > y1 - (y0 * 2 + (dragHeight / 2))) y = y1 - (y0 * 2 + (dragHeight / 2));
      previousPoint = currentPoint;
      currentPoint = new Point(x, y);
   } // dragTo




   // Reset to the clean state.
   //
   public synchronized void reset() {
      flags = 0;
      animating = false;
   } // reset


   // Return the index of the tile being dragged.
   //
   public int getFromIndex() {
      return fromIndex;
   } // getFromIndex



   // Return the index of the square under the centre of the dragged piece.
   //
   public int getDropIndex() {
      // Samples two pixels past the centre of the dragged image.
      return board.pointToSquare(currentPoint.x + dragWidth / 2 + 2, currentPoint.y + dragHeight / 2 + 2);
   } // getDropIndex



   // Queue an action while a move is animating or a piece is being dragged.  Only the first
   // action is kept.  Returns true if the action may be performed right away.
   public boolean queueAction(Object action) {
      if (hasFlag(3)) {
         // Later actions are dropped while one is already pending.
         if (pendingAction == null)
            pendingAction = action;
         return false;
      } else
         return true;
   } // queueAction


   // Perform the action that was queued while a move was animating.
   //
   public void performPendingAction(ActionHandler actionHandler) {
      if (pendingAction == null) return;
      if (pendingAction instanceof Label) {
         Component c = (Label)pendingAction;
         Point point = c.getLocation();
         // Replays a label click as a press two pixels inside the label's location.
         MouseEvent pressEvent = new MouseEvent(c, MouseEvent.MOUSE_PRESSED,
                 System.currentTimeMillis(), 0, point.x + 2, point.y + 2, 1, false);
         board.mousePressed(pressEvent);
      } else if (pendingAction instanceof Integer) {
         actionHandler.handleAction(((Integer)pendingAction).intValue());
         board.repaint();
      } else {
         // Any pending action that is not a Label or an Integer must be an ActionEvent, or this
         // cast throws.
         board.actionPerformed((ActionEvent)pendingAction);
      }
   } // performPendingAction

} // class DragAnimator
