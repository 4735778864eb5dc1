import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// The jobs, run through the window that ChessBoard.main opens, and the rules they rest on.
public class ChessBoardTest {
   Frame frame;
   ChessBoard board;
   Button back;
   Button forward;

   @Before
   public void open() {
      // Opens a real window, so the tests need a display.
      ChessBoard.main(null);
      Frame[] frames = Frame.getFrames();
      // Takes the last frame returned as the one just opened.
      frame = frames[frames.length - 1];
      board = (ChessBoard)frame.getComponent(0);
      Container buttons = (Container)frame.getComponent(1);
      back = (Button)buttons.getComponent(0);
      forward = (Button)buttons.getComponent(1);
   }

   @After
   public void close() {
      frame.dispose();
   }

   void mouse(final Component c, final int id, final int x, final int y) throws Exception {
      // Dispatching on the event thread and waiting lets each step finish before the next.
      EventQueue.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, id, 0, 0, x, y, 1, false)));
   }

   // Press on the centre of a square, drag to a point and release there.
   void drag(int from, int x, int y) throws Exception {
      // Adding 24, half of CELL, presses the centre of the square.
      mouse(board, MouseEvent.MOUSE_PRESSED, from % 8 * ChessBoard.CELL + 24, from / 8 * ChessBoard.CELL + 24);
      mouse(board, MouseEvent.MOUSE_DRAGGED, x, y);
      mouse(board, MouseEvent.MOUSE_RELEASED, x, y);
   }

   void click(final Button b) throws Exception {
      EventQueue.invokeAndWait(() -> b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel())));
   }

   void key(final int code) throws Exception {
      // Calls the listener directly, so keyboard focus is not needed.
      EventQueue.invokeAndWait(() -> board.getKeyListeners()[0].keyPressed(
            new KeyEvent(board, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED)));
   }

   // Wait, at most five seconds, until n moves are shown and nothing is animated.
   void waitShown(int n) throws Exception {
      for (int i = 0; i < 500 && (board.shown != n || board.animator.hasFlag(1)); i++) Thread.sleep(10);
      assertEquals(n, board.shown);
   }

   @Test
   public void dragMakesMoves() throws Exception {
      // From e2 (52) to (216, 216), square 36, e4.
      drag(52, 216, 216);
      assertEquals("e2-e4", board.moves.get(0).toString());
      assertEquals("P---", new String(board.cells, 36, 4));
      assertEquals('-', board.cells[52]);
      // From e1 (60) to g1 (62) castles, giving "-RK-" on squares 60 to 63.
      drag(60, 312, 360);
      assertEquals("-RK-", new String(board.cells, 60, 4));
      // x 600 is kept to 361, column h, and y 264 gives row 5, so h3 (47).
      drag(55, 600, 264);
      assertEquals('P', board.cells[47]);
      // an empty square starts no drag; a piece dropped on its own square makes no move
      drag(28, 216, 120);
      // The point (30, 90) is inside a7 (8), the square the drag began on.
      drag(8, 30, 90);
      assertEquals(3, board.moves.size());
   }

   @Test
   public void stepsThroughMoves() throws Exception {
      drag(52, 216, 216);
      drag(60, 312, 360);
      click(back);
      click(back);
      // The third back finds nothing left to undo.
      click(back);
      assertEquals(ChessBoard.START, new String(board.cells));
      click(forward);
      waitShown(1);
      assertEquals('P', board.cells[36]);
      // castling is shown at once; nothing happens at the end
      click(forward);
      assertEquals(2, board.shown);
      click(forward);
      assertEquals(2, board.shown);
      // a new move drops the moves after the position shown
      click(back);
      // From d2 (51) to d4 (35).
      drag(51, 168, 216);
      assertEquals("[e2-e4, d2-d4]", board.moves.toString());
   }

   // The knight goes horizontally first when from and to differ by an even number, else vertically.
   @Test
   public void knightPaths() throws Exception {
      final ArrayList<Point> path = new ArrayList<Point>();
      // Records the knight only while it is off its rest offset, that is, while it moves.
      board = new ChessBoard() {
         public void drawPiece(Graphics g, char piece, int x, int y) {
            if (piece == 'N' && (x % ChessBoard.CELL != 2 || y % ChessBoard.CELL != 2)) path.add(new Point(x, y));
            super.drawPiece(g, piece, x, y);
         }
      };
      frame.add(board, 0);
      frame.pack();
      // g1 (62) to f3 (45) differ by 17, an odd number.
      board.moves.add(new Move(ChessBoard.START.toCharArray(), 62, 45));
      board.handleAction(1);
      waitShown(1);
      assertEquals(new Point(288, 334), path.get(0));
      board.handleAction(-1);
      // g1 (62) to e2 (52) differ by 10, an even number.
      board.moves.set(0, new Move(ChessBoard.START.toCharArray(), 62, 52));
      path.clear();
      board.handleAction(1);
      waitShown(1);
      assertEquals(new Point(286, 336), path.get(0));
   }

   // The first action given during an animation or a drag is performed once when it ends; a second is dropped.
   @Test
   public void queuesActions() throws Exception {
      drag(52, 216, 216);
      drag(12, 216, 168);
      click(back);
      click(back);
      // The first forward animates; the second is queued and performed after, and the left key is
      // dropped.
      click(forward);
      click(forward);
      key(KeyEvent.VK_LEFT);
      waitShown(2);
      click(back);
      // The forward animates and the queued left then steps back to 1.
      click(forward);
      key(KeyEvent.VK_LEFT);
      waitShown(1);
      // The drag drops the second move and adds d2-d4.
      drag(51, 168, 216);
      assertEquals(2, board.shown);
   }

   // Each move made gets a label above the board; clicking it shows the position after that move.
   @Test
   public void moveList() throws Exception {
      drag(52, 216, 216);
      drag(12, 216, 168);
      Label first = (Label)board.moveList.getComponent(0);
      assertEquals("e2-e4", first.getText());
      assertTrue(first.getWidth() > 0);
      mouse(first, MouseEvent.MOUSE_PRESSED, 2, 2);
      assertEquals(1, board.shown);
      click(forward);
      waitShown(2);
      // clicked during a drag, performed when the drag ends
      mouse(board, MouseEvent.MOUSE_PRESSED, 168, 312);
      mouse(first, MouseEvent.MOUSE_PRESSED, 2, 2);
      mouse(board, MouseEvent.MOUSE_RELEASED, 168, 312);
      assertEquals(1, board.shown);
      drag(51, 168, 216);
      assertEquals(2, board.moveList.getComponentCount());
      assertEquals("d2-d4", ((Label)board.moveList.getComponent(1)).getText());
   }
}
