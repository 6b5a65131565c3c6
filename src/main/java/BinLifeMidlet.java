import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BinLifeMidlet extends MIDlet {
   private Display display; 
   private BinLifeScreen canvas;
   
   public BinLifeMidlet()
   {
      // Display.getDisplay returns the one Display tied to this MIDlet.
      display = Display.getDisplay(this);
      canvas = new BinLifeScreen(this);
   }
   
   // called at start of application execution
   
   public final void startApp() {
   	new j(this);
        display.setCurrent(canvas);
        // The platform calls startApp again after every pauseApp, so resume runs on each resume as
        // well as at first launch.
        canvas.resume();  
   } // end method startApp
   
   public void pauseApp()
   {
      canvas.pause();
   } // end method pauseApp

   
    public void destroyApp(boolean unconditional) {
        // Occurs when the Midlet is about to get destroyed.
        System.gc();
    }
    
    public final void startAppBackup(BinLifeMidlet midlet) {
        // Make Our canvas visible and start running
        display.setCurrent(canvas);
        canvas.resume();
    }
} // end class BinLifeMidlet
