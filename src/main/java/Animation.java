/*
 * Wraps an AnimatedSprite behind one interface: each getter, setter and draw call forwards to the
 * sprite when one exists, and otherwise works on the local position, frame and frameData fields.
 * Both constructors create a sprite, so the sprite branch is the one they set up. drawAt and draw
 * throw a RuntimeException when no sprite is present.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation
{
	
	private Image image;        
	private	AnimatedSprite	sprite;
        private int frameCount, frame;
        private int[] frameData, frameOrder;
        private int posX, posY;

	// constructors
	public Animation( String filename, int framesWidth, int framesHeight )
		throws Exception
	{
		image = null;
		sprite = null;
                frame = 0;
                frameData = null;
                frameOrder = null;
                posX = 0;
                posY = 0;

		// load the image
		image = Image.createImage( filename );
		// Here the two size arguments are frame counts across and down, not pixel sizes: a 64x32
		// image with 4 and 2 gives 16x16 frames.
		sprite = new AnimatedSprite( image, image.getWidth() / framesWidth, image.getHeight() / framesHeight );        
		image = null;
	}
	
	public Animation( Image img, int framesWidth, int framesHeight )
	{
		sprite = new AnimatedSprite( img, framesWidth, framesHeight );
        }
    
    public final void setFrameOrder( int[] order )
    {
        if( sprite != null )
        {
            sprite.setFrameOrder( order );
        }
        else
        {
            frameOrder = order;
            frameCount = order.length;
        }
    }
    
    public final int getX()
    {
        if( sprite != null )
        {
            return sprite.x;
        }
        else
        {
            return posX;
        }
    }

    public final int getY()
    {
        if( sprite != null )
        {
            return sprite.y;
        }
        else
        {
            return posY;
        }
    }

    public final int getWidth()
    {
        if( sprite != null )
        {
            return sprite.frameWidth;
        }
        else
        {
            // frameData holds four ints per frame, indexed through frameOrder for the current
            // frame; offset 2 is the width and offset 3 is the height.
            return frameData[ frameOrder[frame] * 4 + 2 ];
        }
    }
    
    public final int getHeight()
    {
        if( sprite != null )
        {
            return sprite.frameHeight;
        }
        else
        {
            return frameData[ frameOrder[frame] * 4 + 3 ];
        }
    }
    
    public final int getFrameCount()
    {
        if( sprite != null )
        {
            return sprite.frameCount;
        }
        else
        {
            return frameCount;
        }
    }


    public final void setPosition( int x, int y )
    {
        if( sprite != null )
        {
            sprite.setPosition( x, y );
        }
        else
        {
            posX = x;
            posY = y;
        }
    }
    
    
    public final void setFrame( int index )
    {
        if( sprite != null )
        {
            sprite.setFrame( index );
        }
        else
        {
		    frame = index;
        }
    }
    
    public final void	nextFrame()
    {
        if( sprite != null )
        {
            sprite.nextFrame();
        }
        else
        {
            frame++;
            // Uses the same wrap rule as the sprite: with frameCount 3 the frame goes 0, 1, 2, 0.
            if( frame >= frameCount )
            {
                    frame = 0;
            }        
        }
    }    
    /**
     * Sets the frame and the position on the sprite before drawing, and they stay changed
     * afterwards. Dialogs.drawText relies on this to stamp one glyph per call.
     */
    public final void drawAt( Graphics g, int x, int y, int index )
    {
        if( sprite != null )
        {            
            sprite.setFrame( index );
            sprite.setPosition( x, y );
            sprite.draw( g );
        }
        else
        {
            throw new RuntimeException();
        }
    }    
    
    public final void draw( Graphics g )
    {
        if( sprite != null )
        {
            sprite.draw( g );
        }
        else
        {
            throw new RuntimeException();
        }
    }
	
}
