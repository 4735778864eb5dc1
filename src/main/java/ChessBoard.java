import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

// The chess board: paints the position, lets the user drag a piece to make a move, and steps
// through the moves made, animating each move played forward on the animation thread.
class ChessBoard extends Canvas implements Runnable, MouseListener, MouseMotionListener, ActionListener, ActionHandler {
   static final int CELL = 48;
   /**
    * Sixty-four cells from a8 to h1, row by row: lowercase pieces are black, uppercase white, and
    * '-' is empty.
    */
   static final String START = "rnbqkbnrpppppppp--------------------------------PPPPPPPPRNBQKBNR";

   // The moves made, and how many of them are shown.
   final ArrayList<Move> moves = new ArrayList<Move>();
   /**
    * Stays between 0 and moves.size(); a new move drops every move after it.
    */
   int shown;

   // The cells of the position shown.
   char[] cells = START.toCharArray();

   // A label for each move made, in a row above the board.
   final Panel moveList = new Panel(new FlowLayout(FlowLayout.LEFT));

   final DragAnimator animator = new DragAnimator(this, CELL, CELL, CELL - 4, CELL - 4);

   // Offscreen image holding the board.
   private Image image;

   public ChessBoard() {
      setPreferredSize(new Dimension(8 * CELL, 8 * CELL));
      addMouseListener(this);
      addMouseMotionListener(this);
      // The Left and Right arrow keys step back and forward.
      addKeyListener(new KeyAdapter() {
         public void keyPressed(KeyEvent e) {
            int action = e.getKeyCode() == KeyEvent.VK_LEFT ? -1 : e.getKeyCode() == KeyEvent.VK_RIGHT ? 1 : 0;
            // The step is taken here only when queueAction returns true.
            if (action != 0 && animator.queueAction(Integer.valueOf(action))) handleAction(action);
         }
      });
      animator.startThread();
   }

   // Top-left corner of a square.
   //
   public Point squareToPoint(int pos) {
      // For example, square 52 (e2) starts at (4 * 48, 6 * 48) = (192, 288).
      return new Point(pos % 8 * CELL, pos / 8 * CELL);
   } // squareToPoint

   // The square under a point, or -1 off the board.
   //
   public int pointToSquare(int x, int y) {
      if (x < 0 || y < 0 || x >= 8 * CELL || y >= 8 * CELL) return -1;
      // For example, (216, 216) gives 4 * 8 + 4 = 36, which is e4.
      return y / CELL * 8 + x / CELL;
   } // pointToSquare

   public void drawSquare(Graphics g, int pos, char[] cells, Point p) {
      // pos / 8 + pos is 9 * row + column, so it has the parity of row + column; a8 (0) is light.
      g.setColor((pos / 8 + pos) % 2 == 0 ? new Color(240, 217, 181) : new Color(181, 136, 99));
      g.fillRect(p.x, p.y, CELL, CELL);
      // The piece sits 2 px in, and its CELL - 4 disc leaves a 2 px border; the knight test relies
      // on this offset.
      if (cells[pos] != '-') drawPiece(g, cells[pos], p.x + 2, p.y + 2);
   } // drawSquare

   public void drawHighlight(Graphics g, int x, int y, int w, int h, boolean raised) {
      g.setColor(Color.yellow);
      g.draw3DRect(x, y, w, h, raised);
   } // drawHighlight

   // A piece is a disc in its side's colour with its letter on it.
   //
   public void drawPiece(Graphics g, char piece, int x, int y) {
      boolean white = Character.isUpperCase(piece);
      g.setColor(white ? Color.white : Color.black);
      g.fillOval(x, y, CELL - 4, CELL - 4);
      g.setColor(white ? Color.black : Color.white);
      g.drawString(String.valueOf(Character.toUpperCase(piece)), x + CELL / 2 - 6, y + CELL / 2 + 2);
   } // drawPiece

   /**
    * Paint straight over the old image without AWT's default clearing, which would flicker.
    */
   public void update(Graphics g) {paint(g);}

   // Paint the board offscreen, only the squares that the moving piece leaves while the
   // animator is at work, and copy it out.
   //
   public void paint(Graphics g) {
      // Made on first paint, since createImage gives null until the canvas is displayable.
      if (image == null) image = createImage(8 * CELL, 8 * CELL);
      Graphics imageGraphics = image.getGraphics();
      if (animator.isAnimating()) animator.paintDrag(imageGraphics);
      else for (int i = 0; i < 64; i++) drawSquare(imageGraphics, i, cells, squareToPoint(i));
      imageGraphics.dispose();
      g.drawImage(image, 0, 0, null);
   } // paint

   // Show the position after the first n moves.
   //
   void show(int n) {
      shown = n;
      // START.toCharArray and getCellsAfter each give a new array, so no two positions share one.
      cells = n == 0 ? START.toCharArray() : moves.get(n - 1).getCellsAfter();
      repaint();
   } // show

   // Step back (-1) at once, or forward (1) animating the move; nothing at either end.
   //
   public void handleAction(int action) {
      if (action < 0 && shown > 0) show(shown - 1);
      else if (action > 0 && shown < moves.size()) {
         // shown is advanced by run once the animation ends, not here; a move startMove refuses is
         // shown at once.
         if (animator.startMove(moves.get(shown))) animator.releasePermit();
         else show(shown + 1);
      }
   } // handleAction

   // The animation thread: animate each move that handleAction starts, then show the position after it.
   //
   public void run() {
      try {
         while (true) {
            // Each permit animates one move, the one after the position shown.
            animator.waitForPermit();
            animator.animate();
            show(shown + 1);
            animator.reset();
            // Same order as mouseReleased: reset first, then any queued action.
            animator.performPendingAction(this);
         }
      } catch (InterruptedException e) {
      }
   } // run

   public void actionPerformed(ActionEvent e) {
      // "<" steps back; any other command steps forward.
      if (animator.queueAction(e)) handleAction(e.getActionCommand().equals("<") ? -1 : 1);
   } // actionPerformed

   // A press on a move's label shows the position after that move; a press on the board begins a drag.
   //
   public void mousePressed(MouseEvent e) {
      if (e.getSource() instanceof Label) {
         // Label order matches move order, because both are cut at shown together, so index + 1
         // moves are shown.
         if (animator.queueAction(e.getSource())) show(moveList.getComponentZOrder(e.getComponent()) + 1);
      } else if (animator.beginDrag(e.getPoint(), cells)) repaint();
   } // mousePressed

   // Move the dragged piece, keeping all of it on the board.
   //
   public void mouseDragged(MouseEvent e) {
      if (!animator.hasFlag(2)) return;
      // With CELL 48: 384 - 1 - 22 = 361, the last pixel less half the 44 px disc.
      int max = 8 * CELL - 1 - (CELL - 4) / 2;
      animator.dragTo(e.getPoint(), 0, 0, max, max);
      repaint();
   } // mouseDragged

   // Drop the dragged piece: a new move when it lands on another square.
   //
   public void mouseReleased(MouseEvent e) {
      if (!animator.hasFlag(2)) return;
      int toIndex = animator.getDropIndex();
      animator.reset();
      if (toIndex == animator.getFromIndex()) repaint();
      else {
         // Cut the labels along with the moves so each label's index stays its move's index.
         moves.subList(shown, moves.size()).clear();
         while (moveList.getComponentCount() > shown) moveList.remove(shown);
         // cells is only ever replaced, never written, so the Move can keep this array.
         Move move = new Move(cells, animator.getFromIndex(), toIndex);
         moves.add(move);
         Label label = new Label(move.toString());
         label.addMouseListener(this);
         moveList.add(label);
         ((Frame)getParent()).pack();
         show(shown + 1);
      }
      // Runs whether or not a move was made.
      animator.performPendingAction(this);
   } // mouseReleased

   public void mouseClicked(MouseEvent e) {}
   public void mouseEntered(MouseEvent e) {}
   public void mouseExited(MouseEvent e) {}
   public void mouseMoved(MouseEvent e) {}

   // Open the board in the starting position, with the "<" and ">" buttons under it.
   //
   public static void main(String[] args) {
      Frame frame = new Frame("Chess");
      ChessBoard board = new ChessBoard();
      Panel buttons = new Panel();
      for (String label : new String[] {"<", ">"}) {
         Button button = new Button(label);
         button.addActionListener(board);
         // Clicking them then takes no keyboard focus, which the arrow keys need on the board.
         button.setFocusable(false);
         buttons.add(button);
      }
      // The tests expect the board as component 0 and the buttons as component 1.
      frame.add(board);
      frame.add(buttons, BorderLayout.SOUTH);
      frame.add(board.moveList, BorderLayout.NORTH);
      frame.addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent e) {System.exit(0);}
      });
      frame.pack();
      frame.setVisible(true);
   } // main

} // class ChessBoard
