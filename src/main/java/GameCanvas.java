/*
 * Extends the buffered canvas with frame pacing, blocking key waits and an optional menu trigger.
 * keyPressed first records game actions in the parent's bitmasks, then compares getKeyMask for the
 * code against menuKey to set menuPressed. An on-screen Command goes through the same path.
 * waitFrame is called once per loop iteration and times each frame from the end of the previous
 * call.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends BufferedCanvas implements CommandListener
{
    // the delta times passed to the update() method of the gamethread.
    private long lastTime, frameTime, elapsed;


    // flag to determine whether the game is paused.
    public volatile boolean paused;
    
    // set when the menu key or menu command is pressed.
    public volatile boolean menuPressed = false;
    
    
    /**
     * A bit mask that is compared with getKeyMask results; 0 turns the menu key check off.
     */
    private long menuKey;    
    private Command menuCommand;
    
    public GameCanvas()
    {
        // setup the framerate timer variables
        frameTime = 1000L;
        elapsed = 1000L;
        // Moving lastTime back by one frameTime makes the first waitFrame see at least a second
        // elapsed, so it yields instead of sleeping.
        lastTime = System.currentTimeMillis() - frameTime;        
        
        // we wil not use menu key if user enters 0 into it.
    }
    
    // return the buffer graphics to the user
    public final Graphics getBufferGraphics()
    {    
        return super.getBufferGraphics();
    }

    public final void setMenu( long key, boolean osd )
        {
        menuKey = key;
        if ( osd )
            {
            menuCommand = new Command( "Menu", Command.EXIT, 1 );
            setCommandListener( this );
            addCommand( menuCommand );
            }
    	}

    public final void clearMenu()
    	{
        menuKey = 0;
        if ( menuCommand != null )
            removeCommand( menuCommand );
        setCommandListener( null );
        menuCommand = null;
    }
    
    public final void keyPressed(int keycode)
    {
        super.keyPressed(keycode);
        if (menuKey != 0) {
        	if (getKeyMask(keycode)== menuKey) {
        		menuPressed = true;
        	}
        }
    }
    
    public final void keyReleased(int keycode)
    {
        super.keyReleased(keycode);
    }
    
    // maps the soft keys of various devices to a bitmask.
    public final long getKeyMask( int keycode )
    {
        int tmpkey;
	    try {
        	tmpkey = getGameAction( keycode );
        }catch(Exception e) {
        	tmpkey = 0;
	    }
	    	
        if( tmpkey == 0 )
        {
            // Only codes that map to no game action, or whose lookup throws, reach these tests.
            // One group returns bit 16, the other returns bit 17, and any other code returns 0.
            if( keycode == -6 || keycode == -1
                    || keycode == 21 || keycode == -21 || keycode == -202
					|| keycode == 105 )
            {
                return 1L << 16;
            }
            
            if( keycode == -7 || keycode == -4
                    || keycode == 22 || keycode == -22 || keycode == -203
					|| keycode == 106) 
            {
                return 1L << 17;
            }
        }
        
        return 0;
    }
    
    
    public final void commandAction(Command command, Displayable displayable)
    {
        if (command == menuCommand)
        {
            // Sends key code -7 through keyPressed. menuPressed is then set only when -7 maps to
            // no game action and menuKey equals 1L << 17.
            keyPressed( -7 );
        }
    }

    // calculates the delta time passed between frames.
    public final long waitFrame( int targetFrameTime )
    {
        try
        {
            // wait for the specified time having passed.
            elapsed = System.currentTimeMillis() - lastTime;
            
            while( paused )
            { Thread.sleep( targetFrameTime ); }

            // With a 50 ms target and 30 ms elapsed, this sleeps 20 ms and the returned frameTime
            // is about 50. With 70 ms elapsed it only yields and returns about 70.
            if( elapsed < targetFrameTime )
            {
                Thread.sleep( targetFrameTime - elapsed );			
            }
            else
            {
                // give up timeslice anyways.
                Thread.yield();
            }
            
            // calculate the passed frame time.		
            long tmpTime = System.currentTimeMillis();
            frameTime = tmpTime - lastTime;
            lastTime = tmpTime;                                    
        }        
        catch( Exception e )
        {
            // If a sleep is interrupted, lastTime is left unchanged and a one-second delta is
            // reported.
            frameTime = 1000L;
        }        
        
        return frameTime;	
    }
    
    
    public final void waitKeysReleased()
    {
        try
        {
            while( takePressedKeys() != 0 )
            { Thread.sleep( 20 ); }
        }
        catch( Exception e ) { }
    }
    
    
    public final void waitForKeyPress( boolean clear )
    {
        try
        {
            if( clear )
            {
                while( takePressedKeys() != 0 )
                { Thread.sleep( 20 ); }
            }
            
            while( true )
            {
                // menuPressed is not cleared here, so while it stays set every later wait returns
                // at once.
                if( takePressedKeys() != 0 || menuPressed )
                { 
            	    return; 
            	}
                
                Thread.sleep( 20 );
            }            
        }
        catch( Exception e ) { }
    }
    
    
    public final void waitForKeyOrTime( int milis, boolean clear )
    {
        try
        {
            if( clear )
            {
                while( takePressedKeys() != 0 )
                { Thread.sleep( 20 ); }
            }
            
            // Polls in 20 ms steps, so the wait rounds up to a multiple of 20: 50 ms gives three
            // sleeps, and 0 returns without waiting.
            for( int i = 0; i < milis; i += 20 )
            {
                Thread.sleep( 20 );

                if( takePressedKeys() != 0 )
                { return; }
                if( menuPressed )
                { return; } 
            }            
        }
        catch( Exception e ) { }
        
    }
}
