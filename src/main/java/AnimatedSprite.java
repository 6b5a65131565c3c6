/*
 * Draws one cell of an image laid out as a grid of equal frames, read left to right and then top
 * to bottom. The constructor sizes the grid and sets a frame order that plays every cell in turn.
 * setFrame or nextFrame picks a logical frame, frameOrder maps it to a grid cell, and draw clips
 * to that cell's rectangle and shifts the whole image so only that cell shows at x, y.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite
{
    /**
     * Top-left corner where the current frame is drawn; setScreenPosition derives it from a screen
     * point minus the origin.
     */
    public int x, y;
    public int frameWidth, frameHeight;
    
    private Image image;
    private int originX, originY;
    private int rows, columns;
    private int drawOffsetY;    
    private int frame;
    private int[] frameOrder;
    
    public int frameCount;
    
    public static int defaultIndex = 0;
    
    public AnimatedSprite( Image theimage, int width, int height )
    {
            image = theimage;
            x = 0;
            y = 0;
            originX = 0;
            originY = 0;        
            drawOffsetY = 0;
            frame = 0;
            frameOrder = null;
            frameWidth = width;
            frameHeight = height;
        
            // determine animation size
            rows = image.getHeight() / frameHeight;
            // Integer division drops partial cells: a 70x32 image with 16x16 frames gives 4
            // columns, 2 rows and 8 frames.
            columns = image.getWidth() / frameWidth;
            

            // the total frame number.
            frameCount = columns * rows;

            // default to playing all frames in sequence.
            frameOrder = new int[frameCount];
            
            for( int i = 0; i < frameCount; i++ )
            {
                    frameOrder[i] = i;
            }
    }
    
    public final void setPosition( int hotspotX, int hotspotY )
    {
            x = hotspotX;
            y = hotspotY;
    }
    
    public final void setOrigin( int originx, int originy )
    {
            originX = originx;
            originY = originy;
    }
    
    public final void setScreenPosition( int screenX, int screenY )
    {
            x = screenX - originX;
            y = screenY - originY;
    }
    
    public final void setFrame( int index )
    {
            // if it is the same frame, do not update.
            if( index == frame )
            {
                    return;
            }        
            
            // set the current frame.
            frame = index;
    }
    
    /**
     * Replaces the logical frame sequence, and frameCount follows its length, so nextFrame then
     * wraps after the last entry.
     */
    public final void setFrameOrder( int[] order )
    {
            frameOrder = order;
            frameCount = order.length;
    }
    
    public final void nextFrame()
    {
            frame++;
            if( frame >= frameCount )
            {
                    frame = 0;
            }
    }
    
    public final void draw( Graphics g )
    {
            // determine the correct u,v coordinates from the current frame.
            int v = ( frameOrder[frame] / columns ) * frameHeight;
            // With 4 columns and 16x16 frames, cell 5 gives v = (5/4)*16 = 16 and u = (5%4)*16 =
            // 16, which is the second row and the second column.
            int u = ( frameOrder[frame] % columns ) * frameWidth;
            
            // save the current clipping rect.
            int tmpclipx = g.getClipX();
            int tmpclipy = g.getClipY();
            int tmpclipw = g.getClipWidth();
            int tmpcliph = g.getClipHeight();
            
            // set clip to contain only the targeted frame.
            g.clipRect( x, y, frameWidth, frameHeight );
            // clipRect intersects with the current clip rather than replacing it, which is why the
            // old rectangle is stored first and set back afterwards.
            g.drawImage( image, x - u, y - v - drawOffsetY, Graphics.TOP | Graphics.LEFT );
            
            // restore old clip.
            g.setClip( tmpclipx, tmpclipy, tmpclipw, tmpcliph );
    }
}
