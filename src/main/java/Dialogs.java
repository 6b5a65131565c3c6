import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Static helpers for an error screen, a menu, a centered message and a scrolling text box. Each
 * part keeps its state in static fields, so only one of each can be active at a time.
 */
public final class Dialogs
{
	
	/**
	 * Same value as the -1 that updateMenu returns when nothing was chosen.
	 */
	public static int	NO_CHOICE = -1;
	public static int	STATE_IDLE = 0;
	public static int	STATE_ACTIVE = 1;
	public static int	STATE_DONE = 2;
    public static int   STATE_LAST = 5;
	public static int	ERROR_SCREEN_SIZE = 0;
	public static int	ERROR_SPLASH = 1;
	public static int	ERROR_FONT = 2;
	public static int	ERROR_RESOURCES = 5;
	public static int	ERROR_RUNTIME = 9;
	
	// error message declarations
	private static final	String[][]	errorMessages = {
        new String[]{ "ERROR 0x0000", "Invalid resolution.", "", "Description:", "The resolution of", "your device is", "not supported." },
        new String[]{ "ERROR 0x0001", "Intro failed." },
        new String[]{ "ERROR 0x0002", "Init failed." },
        new String[]{ "ERROR 0x0003", "WMAPI not found." },
        new String[]{ "ERROR 0x0004", "Communication error." },
		new String[]{ "ERROR 0x0005", "Res load failed." },
		new String[]{ "ERROR 0x0006", "Game init failed." },
        new String[]{ "ERROR 0x0007", "Level init failed." },
		new String[]{ "ERROR 0x0008", "Custom error." },
        new String[]{ "ERROR 0xffff", "Generic error." },
        };
	

/////////////////////////////////////////////////////////////////////////////////////
//////////////////////////// ERROR DIALOG /////////////////////////////////////////
/////////////////////////////////////////////////////////////////////////////////////		
		
	// draws a complex error message using arrays.
	public static void	drawError(GameCanvas gameCanvas, Graphics gfx, int errorid, String addmessage )
	{
            // Fills the screen, writes the lines for errorid followed by the extra text, then
            // blocks until a new key press.
            int screenWidth = gameCanvas.getWidth();
            int screenHeight = gameCanvas.getHeight();
            
            // reset translation and clip
            gfx.translate( -gfx.getTranslateX(), -gfx.getTranslateY() );
            // Translation is reset first, so the clips and coordinates below are absolute screen
            // pixels.
            gfx.setClip( 0, 0, screenWidth, screenHeight );
    
            // draw border         
            gfx.setColor( 0x0000FF );
            gfx.fillRect( 0, 0, gameCanvas.getWidth(), screenHeight );
    
            // set clip
            gfx.setClip( 2, 0, screenWidth - 4, screenHeight );
    
            // start drawing the text.
            gfx.setColor( 0x00FFFFFF );		
            
            int lineheight = 8;
                    
            // if we have a wrong id, assume that it's the generic message.
            if( errorid < 0 || errorid >= errorMessages.length )
            {
                // Out-of-range ids fall back to the last entry, so the generic message must stay
                // last in the table.
                errorid = errorMessages.length - 1;
            }
            
            Font fixedfont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
            
            lineheight = fixedfont.getHeight();        
            // Caps the line height so at least eight lines fit: on a 160 px high screen no line is
            // taller than 20 px.
            if( lineheight > screenHeight / 8 )
            {
                    lineheight = screenHeight / 8;
            }        
            
            // set the font
            gfx.setFont( fixedfont );
            
            // draw the error message        
            int i;
            for( i = 0; i < errorMessages[errorid].length; i++ )
            {
                gfx.drawString( errorMessages[errorid][i], 2, i * lineheight, Graphics.TOP | Graphics.LEFT );
            }
            
            if( addmessage != null )
            {
                // Wraps the extra text by drawing the whole string once per row, each time shifted
                // left by the usable width, while the clip keeps only the slice between 2 and
                // screenWidth - 2. A 300 px string on a 128 px screen gives 300 / 124 = 2, so
                // three rows.
                for( int j = 0; j <= fixedfont.stringWidth( addmessage ) / ( screenWidth - 4 ); j++ )
                {
                    gfx.drawString( addmessage, 2 - ( screenWidth - 4 ) * j, ( i + j ) * lineheight, Graphics.TOP | Graphics.LEFT );
                }
            }
            
            // request the screen to refresh and wait infinetely for a key press.
            gameCanvas.requestRedraw();
            
            // Waits for all keys to be released, then for a new press. Key events must arrive on
            // another thread for this to return.
            gameCanvas.waitForKeyPress( true );
    
	}
	
	
////////////////////////////////////////////////////////////////////////////////////
////////////////////////// GENERIC MESSAGE TEXT BOX RELATED FUNCTIONS //////////////
////////////////////////////////////////////////////////////////////////////////////

	// draws text using an animation.
	public static int	drawText( Graphics g, String text, int x, int y, int anchor, Animation font, int letterSpacing )
	{
		// Draws one font animation frame per character and returns where the pen ended relative to
		// x. With no anchor, 4 characters of 8 px and spacing 1 return 36. With HCENTER the start
		// moves left by 18 and 18 is returned.
		int writeX = x;
		int writeY = y;
		
		int length = text.length();
		// Every character uses the width and height of the font animation's frames.
		int charWidthSpaced =  font.getWidth() + letterSpacing;
		int charHeight =  font.getHeight();
		
		// check for text centering
	        if( ( anchor & Graphics.VCENTER ) != 0 )
		{
		    writeY -= charHeight / 2;
		}
		if( ( anchor & Graphics.BOTTOM ) != 0 )
		{
		    writeY -= charHeight;
		}

		if( ( anchor & Graphics.HCENTER ) != 0 )
		{
		    writeX -= ( ( charWidthSpaced * length ) / 2 );
		}
		if( ( anchor & Graphics.RIGHT ) != 0 )
		{
		    writeX -= ( charWidthSpaced * length );
		}		
		
		int charCode, fontIndex;
		
		// start drawing characters.
		for( int i = 0; i < length; i++ )
		{
			charCode = text.charAt( i );			
			// Only codes 32..95 and 1040..1071 are drawn. Everything else, lowercase ASCII letters
			// included, is skipped without taking space.
			if( charCode < 32 || ( charCode > 95 && charCode < 1040 ) || charCode > 1071 )
			{
				continue;				
			}
			else
			{
				// The two ranges map to frame indexes 0..63 and 64..95: 'A' (65) is frame 33 and
				// 1040 is frame 64, so covering both needs 96 frame positions.
				if( charCode <= 95 )
				{
					fontIndex = charCode - 32;
				}
				else
				{
					fontIndex = charCode - ( 1040 - 64 );
				}
				
			}						
			
			// drawAt moves the font animation, so its position and frame change with every
			// character.
			font.drawAt( g, writeX, writeY, fontIndex );			
			writeX += charWidthSpaced;
		}
		
		// return total used width
		return writeX - x;
	}
		
		
	// splits a string into smaller substrings with given delimiter.
	// doesn't support escaping.
	private static String[] splitLines( String s, char c )
	{
		// Only text followed by the delimiter becomes an element; anything after the last one is
		// dropped. "A\nB\n" and "A\nB\nC" both give {"A", "B"}, and a string with no delimiter
		// gives an empty array. Adjacent delimiters give empty strings.
		int numLines = 0;
		
		// count the lines first to size the final array.
		for( int i = 0; i < s.length(); i++ )
		{
			if( s.charAt( i ) == c ) { numLines++; }
		}
		
		String[] splitted = new String[numLines];

		int lastMatch = 0;
		int nextLine = 0;
		
		for( int i = 0; i < s.length(); i++ )
		{
			if( s.charAt( i ) != c ) { continue; }
			else
			{
				splitted[nextLine] = s.substring( lastMatch, i );
				nextLine++;
				lastMatch = i + 1;
			}
		}

		
		return splitted;
	}

        // saves the clip rect and translation and returns it.
	public static int[]	saveClip( Graphics g, boolean save_translation )
	{
		// Returns the clip x, y, width and height, with the translate x and y at indexes 4 and 5
		// when asked.
		int[] clip;
		
		if( save_translation )
		{
                    clip = new int[6];                        
                    clip[4] = g.getTranslateX();
                    clip[5] = g.getTranslateY();
		}
		else
		{
		    clip = new int[4];
		}
		
		clip[0] = g.getClipX();
		clip[1] = g.getClipY();
		clip[2] = g.getClipWidth();
		clip[3] = g.getClipHeight();
		
		return clip;
	}
        
        
        public static void restoreClip( Graphics g, int[] clip )
	{
		// set the translation if it was saved
                if( clip.length >= 6 )
                {
		    // Translation is restored before the clip because the saved clip is in the saved
		    // translation's coordinates. translate is relative, so moving by the difference sets
		    // it back: saved 10 with current 4 translates by 6.
		    g.translate( clip[4] - g.getTranslateX(), clip[5] - g.getTranslateY() );
                }
		
                // set the clip
		g.setClip( clip[0], clip[1], clip[2], clip[3] );
	}
	
////////////////////////////////////////////////////////////////////////////////////
//////////////////////////////////// MENU RELATED FUNCTIONS //////////////////////
////////////////////////////////////////////////////////////////////////////////////
        // menu variables.
	private static String[] menuItems;
	private static Animation font;
	private static Animation cursor;
	
	// selected item and number of items to display.
	private static int selectedItem, lastSelected, itemCount, itemHeight;
	
	// menuAlign: bit 1 draws two cursors, bit 2 places them around the item text,
	// bits 4 and 8 put a single cursor at the left or right edge, and neither centers it.
	private static int menuTop, lastKeys, cursorHeight, menuAlign;
	private static int menuX, menuY, menuWidth, menuHeight, menuCenterX;
	private static int letterSpacing, extraHeight, layoutFlags;

	private static int[] savedClip = new int[4];
	
	// dirty flag - is true if the menu has changed and needs redraw.
	private static boolean	menuDirty;
	
	
	// inits the menu system with given menu items seperated by \n character.
	
	public static void initMenu(
			String items,
			int selected,
			int startX,
			int startY,
			int width,
			int height,
                        int anchor,
                        int layout,
			Animation menuFont,
			int letterSpacingEx,
			int extraHeightEx, 
			Animation csr, int csrHeight, int csrAlign )
	{		
		// split items to lines.
		menuItems = splitLines( items, '\n' );		
 	    // Every item, the last included, must end with '\n' (see splitLines). selected must be a
 	    // valid index until updateMenu first wraps it.
 	    cursor = csr;
	    layoutFlags = layout;
	    cursorHeight = csrHeight;
	    menuAlign = csrAlign;
		menuX = startX;
		menuY = startY;
		menuWidth = width;
		menuHeight = height;
	
		// use anchor
		if( ( anchor & Graphics.VCENTER ) != 0 )
		{
		    // The anchor turns the given point into the top-left corner of the menu box: HCENTER
		    // with width 120 moves menuX left by 60.
		    menuY -= menuHeight / 2;
		}
		if( ( anchor & Graphics.BOTTOM ) != 0 )
		{
		    menuY -= menuHeight;
		}
		if( ( anchor & Graphics.HCENTER ) != 0 )
		{
		    menuX -= menuWidth / 2;
		}
		if( ( anchor & Graphics.RIGHT ) != 0 )
		{
		    menuX -= menuWidth;     
		}		
				
				
				
		//set client variables
		letterSpacing = letterSpacingEx;
		extraHeight = extraHeightEx;			
		
		font = menuFont;
		
		// the real height of an element in the menu
		itemHeight = font.getHeight() + extraHeight;
		
		// set default item.
		selectedItem = selected;
		// Equal at start, so getCursorRect reports no move before the first one.
		lastSelected = selectedItem;
		
		itemCount = menuItems.length;
		// -1 marks every key as already down, so a key still held when the menu opens cannot move
		// or select until it is released and pressed again.
		lastKeys = -1;
		
		// menuTop is the vertical center of item 0, and item i is itemHeight * i lower. Centered
		// layout with height 100, item height 20 and three items: y + (100 - 40) / 2 = y + 30,
		// centers at 30, 50 and 70.
		menuCenterX = menuX + ( menuWidth / 2 );
		
		// determine the vertical center of the first element
		if( ( layoutFlags & 0x10 ) != 0 )
		{
			// top justified
			menuTop = menuY + ( itemHeight / 2 );
		}
		else if( ( layoutFlags & 2 ) != 0 )
		{
			// centered vertically
			menuTop = menuY + ( menuHeight - itemHeight * ( itemCount - 1 ) ) / 2;
		}
		else
		{
			// bottom justified
			menuTop = menuY + ( menuHeight );
			// Bottom layout with the same numbers: y + 100 - 60 + 10 = y + 50, so the last item
			// ends at the box bottom.
			menuTop -= itemHeight * itemCount;         
			menuTop += itemHeight / 2;
		}
		
		// mark menu as dirty
		menuDirty = true;
	}
	
	
	// returns the current item selection. also takes keys as an argument.
	// this is a public function to allow custom rendering of menu.
	// will return selection index if return key is pressed.
	
	public static int updateMenu( int keys )
	{
        // calculate current selection
    	if( (keys & ( 1 << Canvas.UP )) > ( lastKeys & ( 1 << Canvas.UP ) ) ) { selectedItem--; }
		// A bit counts only on its rising edge, set now and clear in lastKeys, so holding DOWN
		// moves one step rather than one per call.
		if( (keys & ( 1 << Canvas.DOWN )) > ( lastKeys & ( 1 << Canvas.DOWN ) ) ) { selectedItem++; }
    	
		// Selection wraps around: UP on item 0 goes to the last item.
		if( selectedItem < 0 ) { selectedItem = itemCount - 1; }
		if( selectedItem >= itemCount ) { selectedItem = 0; }
                    
        // check for selection
        int retValue = NO_CHOICE;
        // Returns the index on a new FIRE press, otherwise -1.
        if( (keys & ( 1 << Canvas.FIRE )) > ( lastKeys & ( 1 << Canvas.FIRE ) ) )
        { retValue = selectedItem; }
        
        
        // update other frames that need updating.
        cursor.nextFrame();		
		
		lastKeys = keys;
		
		// return current selection
		return retValue;
	}
        
        
        public static int getItemCount()
        {
            return itemCount;
        }
        
        
        public static int getSelectedItem()
        {
            return selectedItem;
        }
	

	public static int[]	getCursorRect()
	{
		// Gives the row to clear before drawMenu: the previous item's row after a move, the
		// current row while the cursor animates, else null. Call it before drawMenu, which sets
		// lastSelected to the current item. Rows span the menu width and are cursorHeight tall,
		// centered on the item.
		int[] rect = new int[4];

		if ( selectedItem != lastSelected )
		{
			
			rect[0] = menuX; 
			rect[1] = (menuTop + ( lastSelected * itemHeight ) - ( cursorHeight / 2 )); 
			rect[2] = menuWidth;
			rect[3] = cursorHeight;
			return rect;
		}
		
		
		if ( cursor.getFrameCount() > 1 ) 
		{
			rect[0] = menuX; 
			rect[1] = (menuTop + ( selectedItem * itemHeight ) - ( cursorHeight / 2 )); 
			rect[2] = menuWidth;
			rect[3] = cursorHeight;
			return rect;
		}
		
		return null;
	}
	
	
	// clears the rectangle from getCursorRect and leaves the clip set to it.
	public static void	clearRect( Graphics g, int[] rect )
	{
		g.setClip( rect[0], rect[1], rect[2], rect[3] );
		g.setColor( 0x000000 );
		g.fillRect( rect[0], rect[1], rect[2], rect[3] );
	}
		
		
	// draws menu items and the cursor.
	public static void drawMenu( Graphics g, boolean render_all )
	{
		// render_all or a new initMenu redraws every item. Otherwise only rows touched by a move
		// or an animated cursor are drawn, over the area the caller cleared using getCursorRect.
		if( menuDirty )
		{
			savedClip[0] = g.getClipX();
			savedClip[1] = g.getClipY();
			savedClip[2] = g.getClipWidth();
			savedClip[3] = g.getClipHeight();			
		}
		
		// determine if we need to redraw all items.
		boolean clear_screen = render_all | menuDirty;
		
		// reset all the dirty flags.
		menuDirty = false;
		
		int tmpItemY = 0; 
		
		int px = 0;

		// The cursor is drawn before the item text, so the text stays on top of it.
		if( clear_screen || selectedItem != lastSelected || cursor.getFrameCount() > 1 )
		{			
			// vertical center of the selected item.
			tmpItemY = menuTop + ( itemHeight * selectedItem );
			
			if( (menuAlign & 1 ) != 0 )
			{
				// two cursors: the first one is drawn here, the second one below.
				if( (menuAlign & 2 ) == 0 )
				{
					// at the left and right edge of the menu.
					cursor.setPosition( menuX, tmpItemY - ( cursor.getHeight() / 2 ) );
					cursor.draw( g );
					px = menuX + menuWidth - cursor.getWidth();
				}
				else
				{
					// around the text of the selected item.
					int halfTextWidth = ( font.getWidth() + letterSpacing ) * ( menuItems[selectedItem].length() + 1 ) / 2;
					// length + 1 leaves half a character of gap on each side: 8 px glyphs with no
					// spacing and "PLAY" give 8 * 5 / 2 = 20.
					cursor.setPosition( menuCenterX - cursor.getWidth() - halfTextWidth, tmpItemY - ( cursor.getHeight() / 2 ) );
					cursor.draw( g );
					px = menuCenterX + halfTextWidth;
				}
				// The second cursor is only positioned here; the shared draw below paints it.
				cursor.setPosition( px, tmpItemY - ( cursor.getHeight() / 2 ) );
			}
			else if( (menuAlign & 2 ) == 0 )
			{
				if( (menuAlign & 0xc ) == 0 )
				{
					px = menuCenterX;
					px -= cursor.getWidth() / 2;
					cursor.setPosition( px,tmpItemY - ( cursor.getHeight() / 2 ) );
				}
				else if( (menuAlign & 4 ) != 0 )
				{
					px = menuX;
					cursor.setPosition( px,tmpItemY - ( cursor.getHeight() / 2 ) );
				}
				else if( (menuAlign & 8 ) != 0 )
				{
					px = menuX + menuWidth;
					px -= cursor.getWidth();
					cursor.setPosition( px,tmpItemY - ( cursor.getHeight() / 2 ) );			
				}
			}
			cursor.draw( g );
		}
		
		if( clear_screen )
		{

			// draw menu items.
			for( int i = 0; i < itemCount; i++ )
			{				
				drawText( g, menuItems[i], menuCenterX, menuTop + ( itemHeight * i ), Graphics.VCENTER | Graphics.HCENTER, font, letterSpacing );
			}
		}
		else if( selectedItem != lastSelected )
		{
			// draw previous item.
			drawText( g, menuItems[lastSelected], menuCenterX, menuTop + ( itemHeight * lastSelected ), Graphics.VCENTER | Graphics.HCENTER, font, letterSpacing );
			
			// draw current item.
			drawText( g, menuItems[selectedItem], menuCenterX, menuTop + ( itemHeight * selectedItem ), Graphics.VCENTER | Graphics.HCENTER, font, letterSpacing );
		}
		else if( cursor.getFrameCount() > 1 )
                {
                        // always redraw current item
                        drawText( g, menuItems[selectedItem], menuCenterX, menuTop + ( itemHeight * selectedItem ), Graphics.VCENTER | Graphics.HCENTER, font, letterSpacing );
                }
		
		// set last selected variable
		lastSelected = selectedItem;
	}
	
	
	// release all references to the dialog system.
	public static void releaseMenu()
	{
		// Menu functions must not run again until initMenu is called.
		font = null;
		menuItems = null;
        cursor = null;
	}
	

////////////////////////////////////////////////////////////////////////////////////
////////////////////////// GENERIC MESSAGE TEXT BOX RELATED FUNCTIONS //////////////
////////////////////////////////////////////////////////////////////////////////////

	private static Animation messageFont;
	private static String[] messageLines;
	private static int messageX, messageY, messageWidth, messageHeight;
	private static int messageCenterX, messageStartY, messageLineCount, messageLineHeight;
	private static int messageLetterSpacing;
	
	// dirty flag
	private static boolean	messageDirty;
		
	
	// gets the revision number, version string and text to be displayed.
	public static void initMessage(
			MIDlet midlet,
			String title,
			String text,
			int x,
			int y,
			int width,
			int height,
                        int anchor,
			Animation font,
 			int letterSpacing,
			int lineSpacing )
	{
		
		String miniMIDletName, miniMIDletVersion;
		
		// title wins; otherwise the MIDlet-Name property is used, then a fixed fallback.
		if( title == null ) { miniMIDletName = midlet.getAppProperty( "MIDlet-Name" ); }
		else { miniMIDletName = title; }
		
		if( miniMIDletName == null ) { miniMIDletName = "THE GAME"; }		

		miniMIDletVersion = midlet.getAppProperty( "MIDlet-Version" );
		
		if( miniMIDletVersion == null ) { miniMIDletVersion = "1.0"; }

		if( text == null )
		{
			// Each default line ends with '\n', so splitLines keeps all four.
			text = "COPYRIGHT 2006\nEXAMPLE PUBLISHER\nCOPYRIGHT 2006\nSAMPLE STUDIO\n";
		}
		
		
		// set the dialog text
		messageLines = splitLines( new StringBuffer( ).append( miniMIDletName ).append( " " ).append( miniMIDletVersion ).append( "\n" )
			      .append( text ).toString(), '\n' );

		// The first line is the name and version. Caller text needs a trailing '\n' on its last
		// line for that line to be kept.
		messageLineCount = messageLines.length;		
	
		messageFont = font;
		messageLetterSpacing = letterSpacing;
		messageLineHeight = messageFont.getHeight() + lineSpacing;
		    
		messageX = x;
		messageY = y;
		messageWidth = width;
                messageHeight = height;
        
		// use anchor
		if( ( anchor & Graphics.VCENTER ) != 0 )
		{
		    messageY -= messageHeight / 2;
		}
		if( ( anchor & Graphics.BOTTOM ) != 0 )
		{
		    messageY -= messageHeight;
		}
		if( ( anchor & Graphics.HCENTER ) != 0 )
		{
		    messageX -= messageWidth / 2;
		}
		if( ( anchor & Graphics.RIGHT ) != 0 )
		{
		    messageX -= messageWidth;           
		}		
		
		messageCenterX = messageX + ( messageWidth / 2 );		
		// Centers the block of lines: height 80, line height 10 and 5 lines give y + (80 - 40) / 2
		// = y + 20 for the first line's center.
		messageStartY = messageY + ( messageHeight - messageLineHeight * ( messageLineCount - 1 ) ) / 2;		
		
		// mark the message as dirty
		messageDirty = true;
	}
	
	
	// draws the message lines.
	public static void drawMessage( Graphics g, boolean redraw_all )
	{			
            // draw the copyright message.				
            if( messageDirty || redraw_all )
            {
                // Draws only after initMessage or when redraw_all is set, so callers pass true
                // after clearing the screen.
                for( int i = 0; i < messageLineCount; i++ )
                {				
                    drawText( g, messageLines[i], messageCenterX, messageStartY + messageLineHeight * i, Graphics.VCENTER | Graphics.HCENTER, messageFont, messageLetterSpacing );
                }                            
            }
            
            // do not redraw next time
            messageDirty = false;
	}	
	

////////////////////////////////////////////////////////////////////////////////////
//////////////////////////////// TEXTBOX RELATED FUNCTIONS //////////////////////
////////////////////////////////////////////////////////////////////////////////////

	private static Animation textFont;
	private static String[] textLines;
	private static int textX, textY, textWidth, textHeight;
	private static int textCenterX, textLineCount, textLineHeight;
	private static int textLetterSpacing;
	private static int textScroll, textScrollStep, textLastKeys;
	
	// dirty flag
	private static boolean	textDirty;
        private static int[] savedTextClip = new int[4];
	

	
	// sets up a scrollable text box.
	public static void initTextBox( String text, int x, int y, int width,
                                int height, int anchor, Animation font,
								int letterSpacing, int lineSpacing )
	{	
		// set the dialog text
		textLines = splitLines( text, '\n' );
		// Text lines also need a '\n' after each line, the last included.
		textLineCount = textLines.length;		

		textFont = font;
		textLetterSpacing = letterSpacing;
		textLineHeight = textFont.getHeight() + lineSpacing;		
		
		textX = x;
		textY = y;
		textWidth = width;
		textHeight = height;
				
		// use anchor
		if( ( anchor & Graphics.VCENTER ) != 0 )
		{
		    textY -= textHeight / 2;
		}
		if( ( anchor & Graphics.BOTTOM ) != 0 )
		{
		    textY -= textHeight;
		}
		if( ( anchor & Graphics.HCENTER ) != 0 )
		{
		    textX -= textWidth / 2;
		}
		if( ( anchor & Graphics.RIGHT ) != 0 )
		{
		    textX -= textWidth;           
		}		
		
		textCenterX = textX + ( textWidth / 2 );		
		textScroll = 0;
		// Scroll starts at 0 with the first line at the top, and moves 2 px per update.
		textScrollStep = 2;
		// -1 makes keys held when the box opens count as old, so FIRE must be pressed again to
		// exit.
		textLastKeys = -1;
		
		// mark the text box as dirty
		textDirty = true;
	}
	

	// updates scrolling. returns true if exitkey is pressed.
	public static boolean updateTextScroll( int keys )
	{
            // UP and DOWN scroll on every call while held. UP moves the text down, at most two
            // line heights past the top.
            if( ( keys & ( 1 << Canvas.UP ) ) != 0 && textScroll + textScrollStep <= textLineHeight * 2 )
            {
		textScroll += textScrollStep;
            }

            // Lower limit: 10 lines of 10 px in a 60 px box give -(100 - (60 - 20 + 2)) = -58.
            if( ( keys & ( 1 << Canvas.DOWN ) ) != 0 && textScroll - textScrollStep >= -( textLineCount * textLineHeight - ( textHeight - textLineHeight * 2 + 2 ) ) )
            {
                textScroll -= textScrollStep;
            }        	
		
            // LEFT and RIGHT change the step once per new press, within 1 to textLineHeight.
            if( ( keys & ( 1 << Canvas.LEFT ) ) > ( textLastKeys & ( 1 << Canvas.LEFT ) )	&& textScrollStep > 1 )
            {
                textScrollStep -= 1;
            }
		
            if( ( keys & ( 1 << Canvas.RIGHT ) ) > ( textLastKeys & ( 1 << Canvas.RIGHT ) ) && textScrollStep < textLineHeight )
            {
                textScrollStep += 1;
            }
			
			boolean exit = (( keys & ( 1 << Canvas.FIRE ) ) > ( textLastKeys & ( 1 << Canvas.FIRE ) ) );
		textLastKeys = keys;

		return exit;

	}	
	
	
	// draws the visible lines of the text box.
	public static void drawTextBox( Graphics g )
	{
            // The clip in place at the first draw after initTextBox is saved and restored after
            // every draw.
            if( textDirty )
            {
                savedTextClip[0] = g.getClipX();
                savedTextClip[1] = g.getClipY();
                savedTextClip[2] = g.getClipWidth();
                savedTextClip[3] = g.getClipHeight();
                textDirty = false;
            }
		
            int tmpY;
            
            // set the clipping rect so it cannot draw outside of it.
            g.setClip( textX, textY, textWidth, textHeight );
            
            for( int i = 0; i < textLineCount; i++ )
            {
                // Lines more than one line height above the box are skipped. The loop ends at the
                // first line starting at or below the box bottom.
                tmpY = textY + ( textScroll ) + ( textLineHeight * i );
                
                // check the scroll.
                if( tmpY > textY - textLineHeight )
                {
                    // reached bottom, stop drawing.
                    if( tmpY >= textY + textHeight )
                    { break; }
                                        
                    // The TOP anchor makes tmpY the line's top edge; the box clip cuts partly
                    // visible lines.
                    drawText( g, textLines[i], textCenterX, tmpY, Graphics.TOP | Graphics.HCENTER, textFont, textLetterSpacing );
                }
            }
		
            g.setClip( savedTextClip[0], savedTextClip[1], savedTextClip[2], savedTextClip[3] );
	}	
  	    
	    
}
