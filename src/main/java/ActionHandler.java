// Performs a user's action: a step back (-1) or forward (1) through the moves.
interface ActionHandler {
   /**
    * Negative steps back, positive forward; ChessBoard ignores zero.
    */
   void handleAction(int action);
}
