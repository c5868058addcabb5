import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
  static GameConstants game;
  
  static Midlet instance;
  
  public Midlet() { instance = this; }
  
  /**
   * The splash screen runs only once; later calls after a pause skip it and keep the sound choice
   * already copied.
   */
  public void startApp() {
    if (!SplashScreen.started) {
      new SplashScreen(this, GameConstants.renderer);
      // Waits for the splash to finish so its sound choice is final before being copied.
      while (SplashScreen.animating)
        Thread.yield();
      SmsBilling.musicEnabled = SplashScreen.soundOn;
    } 
    // game is null only on first start or after destroyApp, so a resume never starts a second
    // game thread.
    if (game == null) {
      game = GameConstants.createGame();
      Display.getDisplay(this).setCurrent(GameConstants.renderer);
      (new Thread(game)).start();
    } 
  }
  
  public void pauseApp() {}
  
  public void destroyApp(boolean force) {
    Display.getDisplay(this).setCurrent(null);
    notifyDestroyed();
    game = null;
  }
}
