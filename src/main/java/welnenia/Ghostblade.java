package welnenia;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Ghostblade extends MIDlet {
  public GameEngine engine;    // GameEngine   
  public GameCanvasBase canvas;      // game canvas
  public static Ghostblade instance;       // running instance, used to exit the app
    
/* === CONSTRUCTOR ===================================================== */  
  
  public Ghostblade() {
    instance = this;
    // The canvas is built first because the engine constructor takes it.
    canvas = new GameScreen();
    DeviceControl.setLights(0, 100); // keep the backlight on at full level (Nokia only)
    engine = new GameEngine(canvas);
  }
  
/* === METHODS TO START, PAUSE, AND END APP =========================== */  
  
  public void startApp() {
    Display.getDisplay(this).setCurrent(canvas);
    if (!engine.isAlive()) { // startApp is called again when the app resumes
      engine.start();
    }
  }

  public void pauseApp() {
  }

  public void destroyApp(boolean unconditionally) {
  }
  
  /**
   * This is static so the engine can end the app without a MIDlet reference. It depends on the
   * constructor having set instance.
   */
  public static void exitApp() {
    instance.destroyApp(true);       // call the destroy method
    instance.notifyDestroyed();      // notify destruction
    instance = null;                 // cleanup
  }
}
