/**
 * Background redraw thread.
 *
 * Runs on a separate thread, performs a redraw of the game when one has
 * been requested, and sleeps between checks to limit CPU usage.
 */
public final class GameLoop extends Thread {
  Game game;
  // Also set from the MIDlet's thread (Game.startGame asks for the first frame).
  volatile boolean running = true;
  volatile boolean redrawPending;

  public GameLoop(Game game) {
    this.game = game;
    running = true;
    redrawPending = false;
  }
          
  public final void run() {
    while (running) {
      // Polls every 33 ms, about 30 times a second. The flag is cleared before redraw, so a
      // request made while it runs (the frame asks for the next one) is kept.
      if (redrawPending) {
        redrawPending = false;
        game.redraw();
      }
      try {
        Thread.sleep(33);
      } catch (Exception e) { }
    }
  }
        
  public final void requestRedraw() {
    redrawPending = true;
  }
}
