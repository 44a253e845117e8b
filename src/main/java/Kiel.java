/*
 * MIDlet entry point: the first startApp builds the game canvas, shows it and starts it on its own
 * thread, and destroyApp drops the canvas, clears the display and reports the end.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Kiel extends MIDlet {
    
    public static Kiel instance;
    
    public static MainCanvas gameScreen;
    
    private boolean started;
        
    public Kiel() {
        
        started = true;
        
        instance = this;
    }
    
    public void startApp() {
        
        if (started) {
            
            gameScreen = new MainCanvas();
                        
            Display.getDisplay(this).setCurrent(gameScreen);
                        
            (new Thread(gameScreen)).start();
            
            // Cleared so that a later startApp, such as one after a pause, creates no second
            // canvas or thread.
            started = false;
        }
    }
    
    public void destroyApp(boolean unconditional) {
        
        gameScreen = null;
        
        Display.getDisplay(this).setCurrent(null);
        
        notifyDestroyed();
    }
    
    public void pauseApp() {}
}
