import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game draws into an off-screen image and paint only copies that image to the screen.
 */
public class BufferedCanvas extends Canvas
{
    
    // the buffer image.
    private Image buffer;
    // the canvas size.
    private int width, height;
    // bitmasks for keeping track of pressed and held keys.
    private int heldKeys, pressedKeys;
    // flag for determining if the canvas should repaint or not.
    private boolean dirty = false;
    
    
    public BufferedCanvas()
    {
        width = getWidth();
        height = getHeight();
        
        // create the buffer image.
        buffer = Image.createImage( width, height );
    }
    
    
    public Graphics getBufferGraphics()
    {
        return buffer.getGraphics();
    }
    
    
    public final void paint( Graphics g )
    {
        // if the canvas is not marked as dirty, do not do anything.        
        if( !dirty )
        {
            return;
        }
        
        // Cleared before drawing, so each requestRedraw leads to exactly one copy.
        dirty = false;
        
        // draw the buffer image onto the graphics device
        g.drawImage( buffer, 0, 0, Graphics.TOP | Graphics.LEFT );        
    }


    // this method is called from the gamethread to get it to update itself.
    public final void requestRedraw()
    {
        // mark the canvas as dirty and call for repaint and serviceRepaints.
        dirty = true;    
        repaint();
        // serviceRepaints blocks until the pending paint has run, so the buffer is on screen when
        // this returns.
        serviceRepaints();
    }


    // retrieve the key bitmasks.
    public final synchronized int takePressedKeys()
    {
            // this will reset all but the held keys.
            int tmpkeys = heldKeys | pressedKeys;
            // A key pressed and released between two calls is still reported once, because its
            // pressed bit survives the release.
            pressedKeys = 0;
            
            // return the pressed and held keys
            return tmpkeys;
    }

   // record the game action in the held and pressed key bitmasks.
   public synchronized void keyPressed( int keycode )
        {
        try {
            // getGameAction can throw for keycodes the device does not know. Such keys and keys
            // with no game action (0) are ignored. Game action values are small, so 1 << action
            // fits in an int.
            int tmpkey = getGameAction( keycode );
            if( tmpkey != 0 )
                        {
                heldKeys = heldKeys | (1 << tmpkey);
                pressedKeys = pressedKeys | ( 1 << tmpkey );
                        }
        }catch (Exception e) {
        }
    }

	public void keyReleased( int keycode )
	{
        try {
	    int tmpkey = getGameAction( keycode );

            // reset the held keys bitmask
            if( tmpkey != 0 )
	    {
		heldKeys = heldKeys & ~( 1 << tmpkey );
                    }
            
        }catch (Exception e) {
        }
	}
}
