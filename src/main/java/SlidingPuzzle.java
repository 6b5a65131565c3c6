/*
 * Runs one round of a sliding-tile picture puzzle on a MIDP canvas. setup cuts a picture into a
 * level-by-level grid and deals a solvable shuffle with one hole, then setKeys and update move a
 * cursor and slide tiles each frame. drawBoard, drawCursor and drawFrame repaint only the cells
 * whose redraw bit is set. Every cell of board is one packed int holding the tile index, slide
 * offset, redraw and shown flags and slide direction, and the private accessors at the end keep
 * those fields apart. playIntro, playFinale and playBonus step their effects one frame per call:
 * each is first called with inputKeys of -1 to reset, then once per frame until it returns true.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class SlidingPuzzle
{
	/**
	 * Keeps the screen size and anims and unpacks puzzleSettings; board and tileSprite stay null
	 * until setup runs, so setup must come before update or any draw or effect method.
	 */
	public SlidingPuzzle( int screenW, int screenH, int stageMaxCleared, int puzzleSettings, Image[] imageTiles, Animation[] anims, AnimatedSprite[] overlays, boolean hardMode )
	{
		screenWidth	= screenW;
		screenHeight	= screenH;
		sprites		= anims;
		
		// The low nibble limits level to 0..15, which keeps every home index, at most 224, below
		// the hole marker 0xFF; a level of 0 would make setup divide by zero.
		level		= puzzleSettings & 0x0F;			// 1辺のタイル数
		// Bits 4 to 7 pick the picture file and, in playBonus, the entries read from BONUS_PARTS
		// and BONUS_POS.
		imageSet	= ( puzzleSettings >> 4 ) & 0x0F;
	}	
	
	public final boolean setup() throws Exception
	{
		// 画像をロード
		Image	srcImage	= Image.createImage( "/Girl" + imageSet + ".png" );
		final int	TILE_ROW	= level;
		final int	TILE_COL	= level;
		
		// 最大幅・最大高さに合わせ、単位画像サイズを決める
		TILE_SIZE	= ( srcImage.getHeight() + 1 ) / TILE_ROW;
		// TILE_SIZE above is (height + 1) / level rounded down, so a 119-pixel picture with level
		// 4 gives TILE_SIZE 30 and PUZZLE_SIZE 120, while a 121-pixel one also gives 120 and loses
		// its last row.
		PUZZLE_SIZE	= TILE_SIZE * TILE_ROW;
		
		// スプライトを初期化
		Image	tmp	= Image.createImage( PUZZLE_SIZE, PUZZLE_SIZE );
		// The picture is copied onto a square image of PUZZLE_SIZE, which tileSprite then uses in
		// TILE_SIZE by TILE_SIZE frames.
		Graphics	g	= tmp.getGraphics();
		
		g.drawImage( srcImage, 0, 0, Graphics.TOP | Graphics.LEFT );
		tileSprite = new Animation( tmp, TILE_SIZE, TILE_SIZE );
		
		// パズルを横方向の中央に配置
		offsetX		= ( screenWidth - ( PUZZLE_SIZE - 1 ) ) / 2;
		
		// 初期化
		board = new int[TILE_COL][TILE_ROW];		// タイル情報用
		// jumbled[i] holds i while tile i is still free and 0xFF once dealt; its last entry is
		// marked at once so that tile becomes the hole.
		int[] jumbled = new int[TILE_COL * TILE_ROW];	// 生成に使う並び用
		int items = 0, fresh = 0;
		
		// タイルの順番を作成
		for( ; items < jumbled.length; items++ )
		{
			jumbled[items] = items;
		}
		
		// items equals the tile count after the loop; after the decrement it counts the tiles
		// still to deal, the hole excluded.
		--items;
		jumbled[items] = 0x00FF;	// 1つ穴を開ける
		// Starts at -1 because the hole, dealt as 0xFF into the last cell, never equals that
		// cell's home index and is counted below; the -1 cancels it, so misplaced counts only real
		// tiles away from home.
		misplaced = -1;
		solved = false;
		
		// タイルの順番をランダムに分ける
		int pos, skip, inversions = 0;
		
		// Cells are dealt in row-major order, the same order as the home indices y*level+x checked
		// below.
		for( int y = 0; y < TILE_ROW; y++ )
		{
			for( int x = 0; x < TILE_COL; x++ )
			{
				if( items > 0 )
				{
					// Picks one of the items tiles still unused, then shrinks the count. The walk
					// below skips entries already taken, marked 0xFF. pos counts the unused smaller
					// tiles, each placed later as an inversion. With the hole in its home corner
					// only an even count can be solved, so the pick between the last two tiles
					// makes the count even.
					pos = ( items > 2 ? random.nextInt() & 0x7FFFFFFF : inversions ) % items--;
					inversions += pos;
					skip = 0;
					
					// Moves fresh to the lowest free entry, then steps over pos more free entries
					// while skipping 0xFF marks; with jumbled {0, FF, 2, 3} and pos 1 it stops on
					// index 2, tile 2.
					for( fresh = 0; jumbled[fresh] == 0x00FF; fresh++ )
						/**/;
					
					while( skip != pos )
					{
						skip++;
						while( jumbled[++fresh] == 0x00FF )
							/**/;
					}
				}
				else
				{
					// Only the last cell reaches here, once every real tile is dealt, and it takes
					// the entry already marked 0xFF, the hole.
					fresh = TILE_ROW * TILE_COL - 1;
				}
				
				// タイル情報をセット
				board[y][x] = jumbled[fresh];
				// Marking the entry taken makes later walks skip it.
				jumbled[fresh] = 0x00FF;
				
				// クリア情報を更新
				if( getTile( x, y ) != ( y * TILE_COL + x ) )
				{
					++misplaced;
				}
			}
		}
		
		// カーソルの初期位置
		cursorX = TILE_COL - 2;
		cursorY = TILE_ROW - 1;
		// The hole always lands in the last cell dealt, bottom-right, and the cursor starts on its
		// left neighbour; update keeps the cursor beside the hole from then on.
		emptyX = TILE_COL - 1;
		emptyY = TILE_ROW - 1;
		
		// 値を初期化
		keys = -1;
		// keys of -1 above counts every bit as already held, so the first setKeys call reports no
		// new press for a key held from the previous screen.
		slide = 0;
		frame = 0;
		// phase 0 marks normal play; drawTile draws grid lines only in this phase and only while
		// unsolved.
		phase = 0;
		
		return true;
	}
	
	public static byte[] loadBytes()
	{
		return null;
	}
	
	// ---------------------------------------------------------------------------------
	// ■ プレイ
	// ---------------------------------------------------------------------------------
	
	/**
	 *  入力状態をセットする
	 */
	public final void setKeys( int pressed )
	{
		// Keeps only the bits set now that were clear on the previous call: holding UP and then
		// adding FIRE gives pushed of FIRE alone.
		pushed = ( pressed | keys ) & ~keys;
		keys = pressed;
	}
	
	/**
	 *  パズルの状態を更新する
	 */
	public final int update() throws Exception
	{
		// Ends a slide once it has shown 7/8 of a tile, or at once if any key is newly pressed.
		// The offset is cleared before the swap, because the swap moves the coordinates and the
		// moved cell must carry no offset. Afterwards misplaced gains 1 if the moved tile left
		// its home and loses 1 if it arrived there. The hole terms never match, since 0xFF is
		// above any home number for level up to 15.
		if( ( slide == 8 ) || ( ( slide > 0 ) && ( pushed != 0 ) ) )
		{
			// スライド移動の終了
			setTileSlide( cursorX, cursorY, 0 );
			
			// タイル情報をスワップ
			int tmp = board[emptyY][emptyX];
			
			// The swap moves whole packed ints, so the tile keeps its flags and direction bits;
			// its slide offset was zeroed just before.
			board[emptyY][emptyX] = board[cursorY][cursorX];
			board[cursorY] [cursorX] = tmp;
			
			// Exchanging the coordinates makes the cursor follow the moved tile into the old hole
			// cell while the hole takes the cell the tile left, so pressing FIRE again slides the
			// same tile straight back.
			tmp = emptyX;
			emptyX = cursorX;
			cursorX = tmp;
			
			tmp = emptyY;
			emptyY = cursorY;
			cursorY = tmp;
			
			// クリア情報を更新
			misplaced += ( ( getTile( emptyX, emptyY ) == ( cursorY * level + cursorX ) ) ? 1 : 0 )
					+ ( ( getTile( cursorX, cursorY ) == ( emptyY * level + emptyX ) ) ? 1 : 0 )
					- ( ( getTile( emptyX, emptyY )	 == ( emptyY * level + emptyX ) ) ? 1 : 0 )
					- ( ( getTile( cursorX, cursorY ) == ( cursorY * level + cursorX ) ) ? 1 : 0 );
			
			// スライドの状態を初期化
			slide = 0;
			// The new hole cell is marked so drawBoard fills it black and removes what remains of
			// the tile's last drawn position there.
			setFlag( emptyX, emptyY, 0x10000 );
		}
		
		// タイルの描画を要求
		setFlag( cursorX, cursorY, 0x10000 );
		
		// 十字キーの状態を反映
		switch( pushed )
		{
			// The switch needs exactly one new key, so two keys pressed in the same frame match no
			// case. Each arrow puts the cursor on the hole's neighbour in that direction and is
			// ignored at the board edge, so the cursor never leaves the hole's side.
			case GameCanvas.UP_PRESSED:
				if( emptyY > 0 )
				{
					cursorX = emptyX;
					cursorY = emptyY - 1;
				}
				break;
			
			case GameCanvas.LEFT_PRESSED:
				if( emptyX > 0 )
				{
					cursorX = emptyX - 1;
					cursorY = emptyY;
				}
				break;
			
			case GameCanvas.RIGHT_PRESSED:
				if( emptyX < ( level - 1 ) )
				{
					cursorX = emptyX + 1;
					cursorY = emptyY;
				}
				break;
			
			case GameCanvas.DOWN_PRESSED:
				if( emptyY < ( level - 1 ) )
				{
					cursorX = emptyX;
					cursorY = emptyY + 1;
				}
				break;
			
			case GameCanvas.FIRE_PRESSED:
				// Encodes the direction from the signed gaps between hole and cursor: a negative
				// gap shifted right by 25 keeps its high bits, so & 0x40 gives 0x40, while +1
				// gives 0; an odd vertical gap adds 0x80. Hole to the right gives 0, left 0x40,
				// below 0x80, above 0xC0, the four cases that getTileOffsetX and getTileOffsetY
				// test.
				slide = 1;
				setTileDirection( cursorX, cursorY, ( 0x40 & ( ( ( ( ( emptyX - cursorX ) | ( emptyY - cursorY ) ) ) >> 25 ) ) )
													| ( ( ( ( emptyY - cursorY ) & 1 ) ) << 7 ) );
				break;
			
			default:
				break;
		}
		
		// タイルの描画を要求
		setFlag( cursorX, cursorY, 0x10000 );
		
		// スライドの移動量を反映
		if( slide > 0 )
		{
			// The offset is slide eighths of a tile: with TILE_SIZE 30, slide 1 gives 3 pixels and
			// slide 7 gives 26; after seven steps slide reaches 8 and the next update ends the
			// move.
			setTileSlide( cursorX, cursorY, ( slide * TILE_SIZE ) / 8 );
			slide++;
		}
		
		// solved is set only here and never cleared in update; setup resets it.
		if( misplaced == 0 )
		{
			solved = true;
		}
		
		frame++;
		return 0;
	}
	
	/**
	 *  パズルを描画する
	 */
	public final void drawBoard( Graphics g )
	{
		// Draws in board coordinates with the origin at (offsetX, offsetY) and undoes the
		// translation at the end, so callers keep screen coordinates.
		g.translate( offsetX, offsetY );
		g.setColor( 0x0000000 );
		
		// タイルの移動跡を消去
		if( isFlagSet( emptyX, emptyY, 0x10000 ) )
		{
			// Both fills come before the tile pass, so a tile drawn with an offset into its
			// neighbour is not covered again; the hole is filled only when marked, as after a
			// swap.
			g.fillRect( emptyX * TILE_SIZE, emptyY * TILE_SIZE, TILE_SIZE, TILE_SIZE );
		}
		
		// カーソルの移動跡を消去
		if( isFlagSet( cursorX, cursorY, 0x10000 ) )
		{
			g.fillRect( cursorX * TILE_SIZE, cursorY * TILE_SIZE, TILE_SIZE, TILE_SIZE );
		}
		
		// ビットが立っているタイルのみ描画
		for( int y = 0; y < board.length; y++ )
		{
			for( int x = 0; x < board[y].length; x++ )
			{
				// Only marked cells are painted, and each mark is cleared as it is painted, so one
				// mark costs one repaint; the hole's index 0xFF is skipped, leaving its black
				// fill.
				if( isFlagSet( x, y, 0x10000 ) )
				{
					clearFlag( x, y, 0x10000 );
					
					final int index = getTile( x, y );
					final int dx = getTileOffsetX( x, y );
					final int dy = getTileOffsetY( x, y );
					
					if( index != 0xFF )
					{
						drawTile( g, x * TILE_SIZE + dx, y * TILE_SIZE + dy, index );
					}
				}
			}
		}
		
		g.translate( -offsetX, -offsetY );
	}
	
	/**
	 *  全タイルの再描画を要求
	 */
	public final void markAllDirty()
	{
		// Setting the redraw bit on every cell makes the next drawBoard repaint the whole board,
		// where otherwise it repaints only marked cells.
		for( int y = 0; y < board.length; y++ )
		{
			for( int x = 0; x < board[y].length; x++ )
			{
				setFlag( x, y, 0x10000 );
			}
		}
	}
	
	/**
	 *  カ-ソルを描画する
	 */
	public final void drawCursor( Graphics g )
	{
		g.translate( offsetX, offsetY );
		
		// The outline takes the same slide offset as the tile under it, so it moves with the
		// sliding tile.
		final int dx = getTileOffsetX( cursorX, cursorY );
		final int dy = getTileOffsetY( cursorX, cursorY );
		
		g.setColor( 0x00FFFFFF );
		// drawRect covers width+1 pixels, so the white box spans TILE_SIZE-1 pixels from the tile
		// corner and the black one sits one pixel inside it, leaving the last column and row for
		// the grid line that drawTile draws.
		g.drawRect( cursorX * TILE_SIZE + dx,
					cursorY * TILE_SIZE + dy,
					TILE_SIZE - 2,
					TILE_SIZE - 2 );
		
		g.setColor( 0x0000000 );
		g.drawRect( cursorX * TILE_SIZE + dx + 1,
					cursorY * TILE_SIZE + dy + 1,
					TILE_SIZE - 4,
					TILE_SIZE - 4 );
		
		g.translate( -offsetX, -offsetY );
	}
	
	/**
	 *  パズルに重ねる画像を描画する
	 */
	public final void drawFrame( Graphics g, int effect )
	{
		// sprites[1] is drawn with index 0 just above the board and with index 1 from screenHeight
		// - offsetY down; sprites[2] is a pattern patW wide laid over those bands.
		final int	patW	= sprites[2].getWidth();
		int w, h;
		
		// 上部・下部の背景画像を貼る
		sprites[1].drawAt( g, 0, offsetY - sprites[1].getHeight(), 0 );
		sprites[1].drawAt( g, 0, screenHeight - offsetY, 1 );
		
		// effect here is the parameter, not the field of the same name.
		if( effect > 0 )
		{
			// 模様を1つおきに並べる
			h = ( ( effect & 0x02 ) == 0x00 ) ? 0 : patW;
			
			// Fills every other slot of width patW; bit 1 of effect chooses a start at 0 or at
			// patW, so toggling that bit shifts the pattern by one slot.
			for( ; h < screenWidth; h += ( patW * 2 ) )
			{
				sprites[2].drawAt( g, h, offsetY - sprites[2].getHeight(), 0 );
				sprites[2].drawAt( g, h, screenHeight - offsetY, 1 );
			}
		}
		else
		{
			// スライド量に応じて模様を動かす
			if( slide > 0 )
			{
				// w counts the pattern slots across the screen plus one. With screenWidth 128 and
				// patW 16, w is 9: slide 1 draws copies at 48 and 64, slide 7 at -48 and 160, so
				// the two copies move apart from the middle as the slide runs.
				w = ( ( screenWidth + patW - 1 ) / patW ) + 1;
				h = ( ( w / 2 ) - slide ) * patW;
				sprites[2].drawAt( g, h, offsetY - sprites[2].getHeight(), 0 );
				sprites[2].drawAt( g, h, screenHeight - offsetY, 1 );
				
				h = ( ( w / 2 ) + ( w & 1 ) + slide - 2 ) * patW;
				sprites[2].drawAt( g, h, offsetY - sprites[2].getHeight(), 0 );
				sprites[2].drawAt( g, h, screenHeight - offsetY, 1 );
			}
		}
	}
	
	/**
	 *  角丸枠のダイアログを描画する
	 */
	public static void drawRoundedBox( Graphics g, int x, int y, int w, int h, int color )
	{
		g.setColor( 0x00FFFFFF );
		// Each fill is inset one pixel and two pixels narrower than the one before, leaving a
		// one-pixel white rim and a one-pixel blue rim around a body of the given color.
		g.fillRoundRect( x, y, w - 1, h - 1, 9, 9 );
		
		g.setColor( 0x000080FF );
		g.fillRoundRect( x + 1, y + 1, w - 3, h - 3, 9, 9 );
		
		g.setColor( color );
		g.fillRoundRect( x + 2, y + 2, w - 5, h - 5, 9, 9 );
	}
	
	/**
	 *  イントロを再生する
	 *  @return 演出を終了するなら true
	 */
	public final boolean playIntro( Graphics g, int inputKeys )
	{
		// 演出の初期化
		if( inputKeys == -1 )
		{
			// An inputKeys of -1 is the reset call: it picks one of the five variants counted by
			// INTRO_FRAMES and returns false without drawing.
			keys = -1;
			frame = 0;
			
			// 演出をランダムに選択
			effect = ( random.nextInt() & 0xFF ) % INTRO_FRAMES.length;
			phase = 0;
			return false;
		}
		
		boolean finished;
		int x, y, i, j, tmp, move, dx, dy;
		int[] clip;
		
		switch( effect )
		{
		// Shows one cell per frame in random order; bit 0x20000 marks cells already shown, so
		// after frame calls level*level - frame cells remain and dx is an index among them.
		case 0:
			// ランダムに見えてくる
			if( frame >= level * level )
			{
				// Setting frame to this variant's limit lets the end check below finish the intro
				// on this same call.
				frame = INTRO_FRAMES[effect];
				break;
			}
			
			// 未表示のタイルから1つをランダムに選ぶ
			dx = ( random.nextInt() & 0x7FFFFFFF ) % ( level * level - frame );
			
			// Walks the cells in row-major order, counting only unshown ones, until the dx-th;
			// 0x30000 sets both the shown bit and the redraw bit, so the drawBoard call paints
			// that cell.
			for( i = 0, j = 0; j < level * level; j++ )
			{
				x = j % level;
				y = j / level;
				
				if( isFlagSet( x, y, 0x00020000 ) )
				{
					continue;
				}
				
				if( i == dx )
				{
					// タイルを1つ選択して描画
					setFlag( x, y, 0x00030000 );
					drawBoard( g );
					break;
				}
				
				i++;
			}
			
			break;
		
		case 1:
			// 上から
		case 2:
			// 左右から
			clip = Dialogs.saveClip( g, true );
			// Each frame clears the board area and draws every tile at its home cell plus a
			// displacement, inside a clip saved and restored through Dialogs.
			g.translate( offsetX, offsetY );
			g.clipRect( 0, 0, PUZZLE_SIZE, PUZZLE_SIZE );
			g.setColor( 0x00000000 );
			g.fillRect( 0, 0, PUZZLE_SIZE, PUZZLE_SIZE );
			
			for( y = 0; y < level; y++ )
			{
				for( x = 0; x < level; x++ )
				{
					if( effect == 1 )
					{
						// tmp is this tile's own clock: effect 1 delays each column by one frame,
						// effect 2 each row, and the cap at 60 holds landed tiles still.
						tmp = Math.min( frame - x, 60 );
					}
					else
					{
						tmp = Math.min( frame - y, 60 );
					}
					
					// The displacement is |cos| of an angle that speeds up with tmp, times
					// PUZZLE_SIZE, shrinking to zero by tmp 60; the divisor removes the table's
					// 1000 scale and damps the swing further. At tmp 0 it is exactly PUZZLE_SIZE,
					// a full board away and clipped; at tmp 60 it is 0 and the tile rests at home.
					move = Math.abs( cosine( ( ( tmp * 2500 ) * ( ( ( tmp * 1000 ) / 80 ) + 1000 ) ) / 1000 ) ) * PUZZLE_SIZE * ( 60 - tmp ) / 60 / ( ( ( tmp * 1000 ) / 20 ) + 1000 );
					
					if( effect == 1 )
					{
						dx = 0;
						dy = -move;
					}
					else
					{
						// Columns left of level/2 come in from the left and the rest from the
						// right.
						dx = ( x >= ( level / 2 ) ? move : -move );
						dy = 0;
					}
					
					drawTile( g, TILE_SIZE * x + dx, TILE_SIZE * y + dy, getTile( x, y ) );
				}
			}
			
			Dialogs.restoreClip( g, clip );
			break;
		
		case 3:
			// 斜めから
		case 4:
			// 斜めから(左右に分かれる)
			clip = Dialogs.saveClip( g, true );
			g.translate( offsetX, offsetY );
			g.clipRect( 0, 0, PUZZLE_SIZE, PUZZLE_SIZE );
			g.setColor( 0x00000000 );
			g.fillRect( 0, 0, PUZZLE_SIZE, PUZZLE_SIZE );
			
			for( y = 0; y < level; y++ )
			{
				for( x = 0; x < level; x++ )
				{
					// The delay grows by one frame per step along each diagonal x+y. The offset is
					// a vector of the same damped length turning with the angle, so tiles spiral
					// in, starting a full board to the left, or to the right for effect 4's right
					// half.
					tmp = Math.min( ( frame - y ) - x, 60 );
					dx = ( x >= ( level / 2 ) && effect != 3 ? 1 : -1 ) * cosine( ( ( tmp * 2500 ) * ( ( ( tmp * 1000 ) / 80 ) + 1000 ) ) / 1000 ) * PUZZLE_SIZE * ( 60 - tmp ) / 60 / ( ( ( tmp * 1000 ) / 20 ) + 1000 );
					dy = -( sine( ( ( tmp * 2500 ) * ( ( ( tmp * 1000 ) / 80 ) + 1000 ) ) / 1000 ) * PUZZLE_SIZE * ( 60 - tmp ) / 60 / ( ( ( tmp * 1000 ) / 20 ) + 1000 ) );
					
					drawTile( g, x * TILE_SIZE + dx, y * TILE_SIZE + dy, getTile( x, y ) );
				}
			}
			
			Dialogs.restoreClip( g, clip );
			break;
		
		default:
			break;
		}
		
		// 演出の更新
		frame++;
		// Same press detection as setKeys; since the reset set keys to -1, a key held from before
		// the intro does not end it.
		pushed = ( inputKeys | keys ) & ~keys;
		keys = inputKeys;
		
		// Ends on a new key press or when frame reaches this variant's length in INTRO_FRAMES.
		if( pushed == 0 && frame < INTRO_FRAMES[effect] )
		{
			finished = false;
		}
		else
		{
			finished = true;
		}
		
		return	finished;
	}
	
	/**
	 *  エンディングを再生する
	 *  @return 演出を終了するなら true
	 */
	public final boolean playFinale( Graphics g, int inputKeys ) throws Exception
	{
		// 演出の初期化
		if( inputKeys == -1 )
		{
			// The reset call picks one of the three variants counted by OUTRO_FRAMES; phase 1
			// stops drawTile from drawing grid lines.
			keys = -1;
			frame = 0;
			
			// 演出をランダムに選択
			effect = ( random.nextInt() & 0xFF ) % OUTRO_FRAMES.length;
			phase = 1;
			
			// タイルの初期化
			setFlag( cursorX, cursorY, 0x00010000 );
			// When solved, every real tile is at home and the hole sits bottom-right, so writing
			// tile level*level-1 there completes the picture; setTile sets that cell's redraw bit,
			// and the cursor cell is marked so drawBoard paints over the outline.
			setTile( level - 1, level - 1, level * level - 1 );
			drawBoard( g );
			
			// 演出に応じてグラフィックを構築
			switch( effect )
			{
			case 1:
			case 2:
				if( effect == 2 )
				{
					Image	fireImg	= Image.createImage( "/Fire.png" );
					
					fireSprite = new AnimatedSprite( fireImg, fireImg.getHeight(), fireImg.getHeight() );
					// setOrigin is given the frame centre, (height - 1) / 2 on both axes, for the
					// points later passed to setScreenPosition.
					fireSprite.setOrigin( ( ( fireImg.getHeight() - 1 ) / 2 ), ( ( fireImg.getHeight() - 1 ) / 2 ) );
				}
				
				break;
			
			default:
				break;
			}
			
			return false;
		}
		
		int x, y, tmp, dx, dy;
		int[]	clip;
		
		switch( effect )
		{
		case 0:
			// 格子線を消していく
			g.translate( offsetX, offsetY );
			
			// 最初は明るく、徐々に暗くする
			g.setGrayScale( ( frame == 0 ? 200 : ( 32 - frame ) * 8 ) );
			
			// The gray level is 200 on frame 0, then (32 - frame) * 8, from 248 at frame 1 down to
			// 0 at frame 32, the last frame before OUTRO_FRAMES[0], 33, ends the variant. The
			// lines sit on x*TILE_SIZE - 1, the same edges drawTile used for the grid.
			for( x = 1; x <= level; x++ )
			{
				g.drawLine( x * TILE_SIZE - 1, 0, x * TILE_SIZE - 1, PUZZLE_SIZE - 1 );
			}
			
			for( y = 1; y <= level; y++ )
			{
				g.drawLine( 0, y * TILE_SIZE - 1, PUZZLE_SIZE - 1, y * TILE_SIZE - 1 );
			}
			
			g.translate( -offsetX, -offsetY );
			break;
		
		case 1:
			clip = Dialogs.saveClip( g, true );
			g.translate( offsetX, offsetY );
			g.clipRect( 0, 0, PUZZLE_SIZE, PUZZLE_SIZE );
			
			// パズルを描画する
			for( y = 0; y < level; y++ )
			{
				for( x = 0; x < level; x++ )
				{
					// Tiles are repainted every frame through tileSprite directly, bypassing
					// drawTile, so no grid lines are drawn under the turning grid.
					tileSprite.drawAt( g, x * TILE_SIZE, y * TILE_SIZE, getTile( x, y ) );
				}
			}
			
			// 格子線を回転させながら描く
			g.setColor( 0x00000000 );
			
			if( frame < 48 )
			{
				// tmp becomes the angle in thousandths of a table step. Before frame 48 it swings
				// around 12500 by a damped cosine: at frame 0 cos is 1000, giving 1000*12*80/80 =
				// 12000, so tmp is 500. From frame 48 the grid also shifts down and right each
				// frame and the angle follows a parabola in frame - 48.
				x = 12500;
				y = cosine( ( frame * 2500 ) * ( ( ( frame * 1000 ) / 100 ) + 1000 ) / 1000 ) * 12 * ( 80 - frame );
				tmp = 80;
			}
			else
			{
				g.translate( ( frame - 48 ) * 5, ( frame - 48 ) * PUZZLE_SIZE / 22 );
				x = 11723;
				y = ( 1484 ) * ( frame - 48 ) * ( 40 - ( frame - 48 ) );
				tmp = 40;
			}
			
			tmp = x - y / tmp;
			
			// A vertical line at c = x*TILE_SIZE - 1 runs from (c, 0) to (c, PUZZLE_SIZE - 1);
			// each end is turned about the board's top-left corner as (px cos - py sin, px sin +
			// py cos) / 1000. The second loop turns the horizontal lines the same way.
			for( x = 0; x <= level; x++ )
			{
				y = x * TILE_SIZE - 1;
				
				g.drawLine( ( y * cosine( tmp ) ) / 1000,
							( y * sine( tmp ) ) / 1000,
							( y * cosine( tmp ) - ( PUZZLE_SIZE - 1 ) * sine( tmp ) ) / 1000,
							( ( PUZZLE_SIZE - 1 ) * cosine( tmp ) + y * sine( tmp ) ) / 1000 );
			}
			
			for( x = 0; x <= level; x++ )
			{
				y = x * TILE_SIZE - 1;
				
				g.drawLine( ( -y * sine( tmp ) ) / 1000,
							( y * cosine( tmp ) ) / 1000,
							( ( PUZZLE_SIZE - 1 ) * cosine( tmp ) - y * sine( tmp ) ) / 1000,
							( y * cosine( tmp ) + ( PUZZLE_SIZE - 1 ) * sine( tmp ) ) / 1000 );
			}
			
			Dialogs.restoreClip( g, clip );
			break;
		
		case 2:
			clip = Dialogs.saveClip( g, true );
			g.translate( offsetX, offsetY );
			g.clipRect( 0, 0, PUZZLE_SIZE, PUZZLE_SIZE );
			
			// パズルを描画する
			for( y = 0; y < level; y++ )
			{
				for( x = 0; x < level; x++ )
				{
					tileSprite.drawAt( g, x * TILE_SIZE, y * TILE_SIZE, getTile( x, y ) );
				}
			}
			
			// 炎が格子線を焼いていく
			g.setColor( 0x00000000 );
			
			for( y = 0; y <= level; y++ )
			{
				dy = frame * PUZZLE_SIZE * 2 / OUTRO_FRAMES[effect] - y * TILE_SIZE;
				g.drawLine( y * TILE_SIZE - 1, dy, y * TILE_SIZE - 1, PUZZLE_SIZE - 1 );
				g.fillRect( y * TILE_SIZE - 1 - 2, dy - 2, 5, 5 );
				
				fireSprite.setScreenPosition( y * TILE_SIZE - 1, dy );
				fireSprite.nextFrame();
				// The single fireSprite is moved, advanced and drawn at every front, so it steps
				// 2*(level+1) frames per call.
				fireSprite.draw( g );
			}
			
			for( y = 0; y <= level; y++ )
			{
				dx = frame * PUZZLE_SIZE * 2 / OUTRO_FRAMES[effect] - y * TILE_SIZE;
				g.drawLine( dx, y * TILE_SIZE - 1, PUZZLE_SIZE - 1, y * TILE_SIZE - 1 );
				g.fillRect( dx - 2, y * TILE_SIZE - 1 - 2, 5, 5 );
				
				fireSprite.setScreenPosition( dx, y * TILE_SIZE - 1 );
				fireSprite.nextFrame();
				fireSprite.draw( g );
			}
			
			Dialogs.restoreClip( g, clip );
			break;
		
		default:
			break;
		}
		
		// 演出の更新
		frame++;
		pushed = ( inputKeys | keys ) & ~keys;
		keys = inputKeys;
		
		// Same end rule as playIntro; fireSprite is released only on the call that finishes.
		if( pushed == 0 && frame < OUTRO_FRAMES[effect] )
		{
			return false;
		}
		
		// 演出用スプライトを解放
		fireSprite = null;
		
		return true;
	}
	
	/**
	 *  ボ-ナス演出を再生する
	 *  @return 演出を終了するなら true
	 */
	public final boolean playBonus( Graphics g, int inputKeys, final int gameOverPhase ) throws Exception
	{
		// A frame order that climbs from 0 to 5 and back down to 1, handed to keySprite below.
		final int[]	BONUS_FRAMES	= { 0, 1, 2, 3, 4, 5, 4, 3, 2, 1 };
		
		if( inputKeys == -1 )
		{
			// 演出用画像をロードしキ-を表示
			g.setColor( 0x00000000 );
			// The fill is screenWidth tall as well as wide, the square under offsetY that the clip
			// below insets by two pixels.
			g.fillRect( 0, offsetY, screenWidth, screenWidth );
			
			keySprite	= new Animation( "/BigKey.png", 3, 2 );
			keySprite.setFrameOrder( BONUS_FRAMES );
			// BONUS_POS holds one x, y pair per image set, read at imageSet*2 and imageSet*2+1.
			keySprite.setPosition( BONUS_POS[imageSet * 2], BONUS_POS[imageSet * 2 + 1] );
			
			// Loads BONUS_PARTS[imageSet] images into the six slots of bonusImg; each set's
			// drawing code below reads only the images its set loaded.
			for( int i = 0; i < BONUS_PARTS[imageSet]; i++ )
			{
				bonusImg[i] = Image.createImage( "/Bonus" + imageSet + "_" + i + ".png" );
			}
			
			keys = -1;
			frame	= 0;
			// Even phases 2, 4 and 6 draw stages, odd phases 3, 5 and 7 wait for a key, and phase
			// 8 ends the effect.
			phase	= 2;
			
			return false;
		}
		
		// 入力状態とフレームを更新
		pushed	= ( inputKeys | keys ) & ~keys;
		keys	= inputKeys;
		frame++;
		
		// The wait phases are tested before gameOverPhase, so only an even gameOverPhase can stop
		// the effect; with 4, the call after the key that leaves phase 3 returns true before the
		// second stage draws.
		if( phase == 3 || phase == 5 || phase == 7 )
		{
			if( phase != 7 )
			{
				// キーのアニメ-ション
				g.fillRect( keySprite.getX(), keySprite.getY(), keySprite.getWidth(), keySprite.getHeight() );
				
				keySprite.nextFrame();
				keySprite.draw( g );
			}
			
			if( pushed != 0 )
			{
				// キー入力で次の段階へ
				g.fillRect( keySprite.getX(), keySprite.getY(), keySprite.getWidth(), keySprite.getHeight() );
				phase++;
				// Each stage restarts frame at 0, and frame is incremented before drawing, so a
				// stage's first drawn frame is 1.
				frame = 0;
			}
			
			return false;
		}
		else if( gameOverPhase > 0 && phase == gameOverPhase )
		{
			// 指定された段階で演出を終了
			keySprite = null;
			
			for( int i = 0; i < bonusImg.length; i++ )
			{
				bonusImg[i]	= null;
			}
			
			return true;
		}
		
		int	dy;
		int[]	clip = Dialogs.saveClip( g, false );
		
		// Clips to the square under offsetY inset by two pixels; the image positions below are
		// screen coordinates.
		g.setClip( 2, offsetY + 2, screenWidth - 5, screenWidth - 5 );
		
		switch( imageSet )
		{
		case 0:
			switch( phase )
			{
			case 2:
				// Set 0 shows one still image per stage and moves on to the next wait phase in the
				// same call.
				g.drawImage( bonusImg[0], 3, 26, Graphics.TOP | Graphics.LEFT );
				phase++;
				break;
			
			case 4:
				g.drawImage( bonusImg[1], 12, 123, Graphics.TOP | Graphics.LEFT );
				phase++;
				break;
			
			case 6:
				g.drawImage( bonusImg[2], 29, 87, Graphics.TOP | Graphics.LEFT );
				phase++;
				break;
			}
			
			break;
		
		case 1:
			switch( phase )
			{
			case 2:
				// 点滅させる
				if( ( frame & 0x01 ) == 0x00 )
				{
					// On even frames the overlay's area is erased and on odd frames it is drawn
					// again after image 0, so it blinks; frame 11 ends the stage.
					g.fillRect( 41, 29, bonusImg[3].getWidth(), bonusImg[3].getHeight() );
				}
				
				g.drawImage( bonusImg[0], 22, 37, Graphics.TOP | Graphics.LEFT );
				
				if( ( frame & 0x01 ) != 0x00 )
				{
					g.drawImage( bonusImg[3], 41, 29, Graphics.TOP | Graphics.LEFT );
				}
				
				if( frame < 11 )
				{
					break;
				}
				
				phase++;
				break;
			
			case 4:
				if( frame < 10 )
				{
					// 右から移動してくる
					g.fillRect( 91 + ( ( 10 - frame ) * ( screenWidth - 91 ) ) / 9,
								30,
								bonusImg[4].getWidth(), bonusImg[4].getHeight() );
					
					// Frames 1 to 9 bring image 4 in to x 91 while the fill above erases where the
					// previous frame drew it; with screenWidth 128, frame 1 draws at 91 + 8*37/9 =
					// 123 and erases at 128.
					g.drawImage( bonusImg[4],
								 91 + ( ( 9 - frame ) * ( screenWidth - 91 ) ) / 9,
								 30,
								 Graphics.TOP | Graphics.LEFT );
				}
				else if( frame < 14 )
				{
					break;
				}
				else if( frame < 16 )
				{
					// Frames 14 and 15 draw image 4 two pixels right together with images 5 and 1,
					// frames 16 and 17 draw images 4 and 5 shifted back, and frame 18 erases image
					// 5 and ends the stage.
					g.fillRect( 91, 30, bonusImg[4].getWidth(), bonusImg[4].getHeight() );
					g.drawImage( bonusImg[4], 93, 30, Graphics.TOP | Graphics.LEFT );
					g.drawImage( bonusImg[5], 73, 26, Graphics.TOP | Graphics.LEFT );
					g.drawImage( bonusImg[1], 23, 62, Graphics.TOP | Graphics.LEFT );
				}
				else if( frame < 18 )
				{
					g.fillRect( 93, 30, bonusImg[4].getWidth(), bonusImg[4].getHeight() );
					g.fillRect( 73, 26, bonusImg[5].getWidth(), bonusImg[5].getHeight() );
					g.drawImage( bonusImg[4], 91, 30, Graphics.TOP | Graphics.LEFT );
					g.drawImage( bonusImg[5], 70, 26, Graphics.TOP | Graphics.LEFT );
				}
				else
				{
					g.fillRect( 70, 26, bonusImg[5].getWidth(), bonusImg[5].getHeight() );
					
					phase++;
				}
				
				break;
			
			case 6:
				if( frame < 2 )
				{
					// Repeats that two-step shift, adding image 2 on the stage's first frame, and
					// ends at frame 4.
					g.fillRect( 91, 30, bonusImg[4].getWidth(), bonusImg[4].getHeight() );
					g.drawImage( bonusImg[4], 93, 30, Graphics.TOP | Graphics.LEFT );
					g.drawImage( bonusImg[5], 73, 26, Graphics.TOP | Graphics.LEFT );
					g.drawImage( bonusImg[2], 33, 83, Graphics.TOP | Graphics.LEFT );
				}
				else if( frame < 4 )
				{
					g.fillRect( 93, 30, bonusImg[4].getWidth(), bonusImg[4].getHeight() );
					g.fillRect( 73, 26, bonusImg[5].getWidth(), bonusImg[5].getHeight() );
					g.drawImage( bonusImg[4], 91, 30, Graphics.TOP | Graphics.LEFT );
					g.drawImage( bonusImg[5], 70, 26, Graphics.TOP | Graphics.LEFT );
				}
				else
				{
					g.fillRect( 70, 26, bonusImg[5].getWidth(), bonusImg[5].getHeight() );
					
					phase++;
				}
				
				break;
			}
			
			break;
		
		case 2:
			switch( phase )
			{
			case 2:
				g.drawImage( bonusImg[0], 19, 26, Graphics.TOP | Graphics.LEFT );
				phase++;
				break;
			
			case 4:
				if( frame < 31 )
				{
					// 左から弾みながら移動してくる
					g.fillRect( 0, 116, 19, bonusImg[3].getHeight() );
					g.drawImage( bonusImg[0], 19, 26, Graphics.TOP | Graphics.LEFT );
					// x runs from 16 - 29*(16+width)/30, left of the clip, to 16 at frame 30; y
					// adds |sin| at ten table steps per frame times screenWidth/40, so the image
					// hops as it comes in.
					g.drawImage( bonusImg[3],
								 16 - ( ( 30 - frame ) * ( 16 + bonusImg[3].getWidth() ) ) / 30,
								 116 + Math.abs( ( sine( ( 30 - frame ) * 10000 ) * screenWidth ) / 40000 ),
								 Graphics.TOP | Graphics.LEFT );
				}
				else if( frame < 60 )
				{
					g.fillRect( 0, 116, 19, bonusImg[3].getHeight() );
					g.drawImage( bonusImg[0], 19, 26, Graphics.TOP | Graphics.LEFT );
					
					// For frames 31 to 59, the last three frames of every ten show image 3 at x 8
					// with image 4 before frame 50 or image 1 from then on; frame 60 ends the
					// stage.
					if( frame % 10 < 7 )
					{
						g.drawImage( bonusImg[3], 16, 116, Graphics.TOP | Graphics.LEFT );
					}
					else
					{
						g.drawImage( ( frame < 50 ? bonusImg[4] : bonusImg[1] ),
									 ( frame < 50 ? 50 : 40 ),
									 ( frame < 50 ? 123 : 65 ),
									 Graphics.TOP | Graphics.LEFT );
						
						g.drawImage( bonusImg[3], 8, 116, Graphics.TOP | Graphics.LEFT );
					}
				}
				else
				{
					phase++;
					break;
				}
				
				break;
			
			case 6:
				g.drawImage( bonusImg[0], 19, 26, Graphics.TOP | Graphics.LEFT );
				g.drawImage( bonusImg[1], 40, 65, Graphics.TOP | Graphics.LEFT );
				g.drawImage( bonusImg[2], 38, 65, Graphics.TOP | Graphics.LEFT );
				g.drawImage( bonusImg[3], 4, 117, Graphics.TOP | Graphics.LEFT );
				phase++;
				break;
			}
			
			break;
		
		case 3:
			switch( phase )
			{
			case 2:
				g.drawImage( bonusImg[0], 14, 53, Graphics.TOP | Graphics.LEFT );
				phase++;
				break;
			
			case 4:
				if( frame < 21 )
				{
					// 円を描いて動かす(前回の位置を消去)
					g.fillRect( 27 + ( sine( ( frame - 1 ) * 5000 ) * screenWidth ) / 24000,
								73 - screenWidth / 24 + ( cosine( ( frame - 1 ) * 5000 ) * screenWidth ) / 24000,
								bonusImg[3].getWidth(), bonusImg[3].getHeight() );
					
					g.fillRect( 88 + ( sine( ( frame - 1 ) * 5000 ) * screenWidth ) / 24000,
								61 - screenWidth / 24 + ( cosine( ( frame - 1 ) * 5000 ) * screenWidth ) / 24000,
								bonusImg[4].getWidth(), bonusImg[4].getHeight() );
					
					// Each image circles a centre screenWidth/24 above its base, with that radius,
					// at five table steps per frame; 20 frames make the 100 steps that sineLookup
					// wraps at, so at frame 20 both are back at (27, 73) and (88, 61). The fills
					// erase the previous frame's positions.
					g.drawImage( bonusImg[3], 27 + ( sine( frame * 5000 ) * screenWidth ) / 24000,
								 73 - screenWidth / 24 + ( cosine( frame * 5000 ) * screenWidth ) / 24000,
								 Graphics.TOP | Graphics.LEFT );
					
					g.drawImage( bonusImg[4], 88 + ( sine( frame * 5000 ) * screenWidth ) / 24000,
								 61 - screenWidth / 24 + ( cosine( frame * 5000 ) * screenWidth ) / 24000,
								 Graphics.TOP | Graphics.LEFT );
					
					break;
				}
				else
				{
					g.drawImage( bonusImg[1], 27, 77, Graphics.TOP | Graphics.LEFT );
				}
				
				g.drawImage( bonusImg[3], 27, 73, Graphics.TOP | Graphics.LEFT );
				g.drawImage( bonusImg[4], 88, 61, Graphics.TOP | Graphics.LEFT );
				
				phase++;
				break;
			
			case 6:
				if( frame < 21 )
				{
					// 円を描いて動かす(前回の位置を消去)
					g.fillRect( 27 + ( sine( ( frame - 1 ) * 5000 ) * screenWidth ) / 24000,
								73 - screenWidth / 24 + ( cosine( ( frame - 1 ) * 5000 ) * screenWidth ) / 24000,
								bonusImg[3].getWidth(), bonusImg[3].getHeight() );
					
					g.fillRect( 88 + ( sine( ( frame - 1 ) * 5000 ) * screenWidth ) / 24000,
								61 - screenWidth / 24 + ( cosine( ( frame - 1 ) * 5000 ) * screenWidth ) / 24000,
								bonusImg[4].getWidth(), bonusImg[4].getHeight() );
					
					g.drawImage( bonusImg[3], 27 + ( sine( frame * 5000 ) * screenWidth ) / 24000,
								 73 - screenWidth / 24 + ( cosine( frame * 5000 ) * screenWidth ) / 24000,
								 Graphics.TOP | Graphics.LEFT );
					
					g.drawImage( bonusImg[4], 88 + ( sine( frame * 5000 ) * screenWidth ) / 24000,
								 61 - screenWidth / 24 + ( cosine( frame * 5000 ) * screenWidth ) / 24000,
								 Graphics.TOP | Graphics.LEFT );
					
					break;
				}
				else if( frame < 31 )
				{
					// After the circle, frames 21 to 30 show image 2 and frame 31 shows image 5
					// and ends the stage.
					g.drawImage( bonusImg[2], 57, 91, Graphics.TOP | Graphics.LEFT );
					g.drawImage( bonusImg[3], 27, 73, Graphics.TOP | Graphics.LEFT );
					g.drawImage( bonusImg[4], 88, 61, Graphics.TOP | Graphics.LEFT );
				}
				else
				{
					g.drawImage( bonusImg[5], 26, 26, Graphics.TOP | Graphics.LEFT );
					g.drawImage( bonusImg[3], 27, 73, Graphics.TOP | Graphics.LEFT );
					g.drawImage( bonusImg[4], 88, 61, Graphics.TOP | Graphics.LEFT );
					
					phase++;
				}
				
				break;
			}
			
			break;
		
		case 4:
			switch( phase )
			{
			case 2:
				if( frame < 41 )
				{
					// 下からせり上がる
					dy = 124;
					g.fillRect( 38, dy + ( ( 41 - frame ) * ( PUZZLE_SIZE + 24 - dy ) ) / 40, bonusImg[3].getWidth(), bonusImg[3].getHeight() );
					// Frames 1 to 40 move image 3 up to y 124; with PUZZLE_SIZE 120 the distance
					// term is 20, so frame 1 draws at 124 + 39*20/40 = 143. Frames 41 to 50 blink
					// image 0, and frame 51 ends the stage.
					g.drawImage( bonusImg[3], 38, dy + ( ( 40 - frame ) * ( PUZZLE_SIZE + 24 - dy ) ) / 40, Graphics.TOP | Graphics.LEFT );
					break;
				}
				else if( frame < 51 )
				{
					// 点滅させる
					if( ( frame & 0x01 ) == 0x00 )
					{
						g.fillRect( 23, 29, bonusImg[0].getWidth(), bonusImg[0].getHeight() );
					}
					
					g.drawImage( bonusImg[3], 38, 124, Graphics.TOP | Graphics.LEFT );
					
					if( ( frame & 0x01 ) != 0x00 )
					{
						g.drawImage( bonusImg[0], 23, 29, Graphics.TOP | Graphics.LEFT );
					}
				}
				else
				{
					g.drawImage( bonusImg[0], 23, 29, Graphics.TOP | Graphics.LEFT );
					
					phase++;
				}
				
				break;
			
			case 4:
				dy = 124;
				
				if( frame < 11 )
				{
					// 上下に揺らす
					g.fillRect( 38, dy + ( sine( ( frame - 1 ) * 5000 ) * ( PUZZLE_SIZE + 24 - dy ) ) / 2000, bonusImg[3].getWidth(), bonusImg[3].getHeight() );
					// sin at five table steps per frame times (PUZZLE_SIZE - 100)/2000 shakes
					// image 3 by up to ten pixels for PUZZLE_SIZE 120 and brings it back to 124 at
					// frame 10; frames 11 to 14 hop image 0 up by at most four pixels, back to 29
					// at frame 14.
					g.drawImage( bonusImg[3], 38, dy + ( sine( frame * 5000 ) * ( PUZZLE_SIZE + 24 - dy ) ) / 2000, Graphics.TOP | Graphics.LEFT );
					g.drawImage( bonusImg[0], 23, 29, Graphics.TOP | Graphics.LEFT );
					break;
				}
				else if( frame < 15 )
				{
					// 跳ねさせる
					g.fillRect( 23, 29 - ( sine( ( frame - 11 ) * 12500 ) / 250 ), bonusImg[0].getWidth(), bonusImg[0].getHeight() );
					g.drawImage( bonusImg[3], 38, 124, Graphics.TOP | Graphics.LEFT );
					g.drawImage( bonusImg[0], 23, 29 - ( sine( ( frame - 10 ) * 12500 ) / 250 ), Graphics.TOP | Graphics.LEFT );
					break;
				}
				
				g.drawImage( bonusImg[1], 49, 51, Graphics.TOP | Graphics.LEFT );
				phase++;
				break;
			
			case 6:
				dy = 124;
				
				if( frame < 11 )
				{
					// 上下に揺らす
					g.fillRect( 38, dy + ( sine( ( frame - 1 ) * 5000 ) * ( PUZZLE_SIZE + 24 - dy ) ) / 2000, bonusImg[3].getWidth(), bonusImg[3].getHeight() );
					g.drawImage( bonusImg[3], 38, dy + ( sine( frame * 5000 ) * ( PUZZLE_SIZE + 24 - dy ) ) / 2000, Graphics.TOP | Graphics.LEFT );
					g.drawImage( bonusImg[0], 23, 29, Graphics.TOP | Graphics.LEFT );
					// Phase 6 repeats the shake and hop with image 1 moving along with image 0,
					// then adds image 2.
					g.drawImage( bonusImg[1], 49, 51, Graphics.TOP | Graphics.LEFT );
					break;
				}
				else if( frame < 15 )
				{
					// 跳ねさせる
					g.fillRect( 23, 29 - ( sine( ( frame - 11 ) * 12500 ) / 250 ), bonusImg[0].getWidth(), bonusImg[0].getHeight() );
					g.drawImage( bonusImg[3], 38, 124, Graphics.TOP | Graphics.LEFT );
					g.drawImage( bonusImg[0], 23, 29 - ( sine( ( frame - 10 ) * 12500 ) / 250 ), Graphics.TOP | Graphics.LEFT );
					g.drawImage( bonusImg[1], 49, 51 - ( sine( ( frame - 10 ) * 12500 ) / 250 ), Graphics.TOP | Graphics.LEFT );
					break;
				}
				
				g.drawImage( bonusImg[2], 51, 54, Graphics.TOP | Graphics.LEFT );
				phase++;
				break;
			}
			
			break;
		}
		
		// クリップを元に戻す
		Dialogs.restoreClip( g, clip );
		
		// The key that leaves phase 7 returns false in the wait branch; the next call, unless
		// gameOverPhase ended it first, draws nothing in the switch and ends here.
		if( phase == 8 )
		{
			// 全段階が終了したので画像を解放
			keySprite = null;
			
			for( int i = 0; i < bonusImg.length; i++ )
			{
				bonusImg[i] = null;
			}
			
			return true;
		}
		
		return false;
	}
	
	// ---------------------------------------------------------------------------------
	// ■ プライベ
	// ---------------------------------------------------------------------------------
	
	private final int getTile( int x, int y )
	{
		// Bits 0-7 of a cell hold the tile index, 0xFF for the hole; bits 8-15 hold the slide
		// offset, 0x10000 the redraw flag, 0x20000 the intro's shown flag and 0xC0000 the
		// direction.
		return board[y][x] & 0xFF;
	}
	
	private final void setTile( int x, int y, int tile )
	{
		// Replaces only the index and also sets the redraw bit; tile is not masked, so it must fit
		// in eight bits.
		board[y][x] = ( board[y][x] & ~0xFF ) | tile | 0x00010000;
	}
	
	private final boolean isFlagSet( int x, int y, int flag )
	{
		return ( ( board[y][x] & flag ) != 0x00000000 );
	}
	
	private final void setFlag( int x, int y, int flag )
	{
		board[y][x] = ( board[y][x] | flag );
	}
	
	private final void clearFlag( int x, int y, int flag )
	{
		board[y][x] = ( board[y][x] & ~flag );
	}
	
	private int getTileOffsetX( int x, int y )
	{
		// Shifting the two direction bits down by 12 gives 0x00, 0x40, 0x80 or 0xC0, the codes
		// that update's FIRE branch builds; a cell never given a direction reads as rightward,
		// with offset 0.
		switch( ( board[y][x] & 0x000C0000 ) >> 12 )
		{
		case 0x00000000:
			// 右
			return ( board[y][x] & 0x0000FF00 ) >> 8;
		
		case 0x00000040:
			// 左
			return -( ( board[y][x] & 0x0000FF00 ) >> 8 );
		
		default:
			// 左右移動ではない
			return 0;
		}
	}
	
	private int getTileOffsetY( int x, int y )
	{
		switch( ( board[y][x] & 0x000C0000 ) >> 12 )
		{
		case 0x00000080:
			// 下
			return ( board[y][x] & 0x0000FF00 ) >> 8;
		
		case 0x000000C0:
			// 上
			return -( ( board[y][x] & 0x0000FF00 ) >> 8 );
		
		default:
			// 上下移動ではない
			return 0;
		}
	}
	
	private void setTileDirection( int x, int y, int direction )
	{
		// Takes a code from 0x00 to 0xC0 and stores it shifted into bits 18-19; any other bits of
		// direction are masked off.
		board[y][x] = ( board[y][x] & ~0x000C0000 ) | ( ( direction << 12 ) & 0x000C0000 );
	}
	
	private void setTileSlide( int x, int y, int offset )
	{
		// The mask keeps the offset to eight bits, so offsets above 255 would wrap.
		board[y][x] = ( board[y][x] & ~0x0000FF00 ) | ( ( offset << 8 ) & 0x0000FF00 );
	}
	
	private void drawTile( Graphics g, final int x, final int y, final int index )
	{
		if( index == 0xFF )
		{
			// 黒いマスは描画しない
			return;
		}
		
		tileSprite.drawAt( g, x, y, index );
		
		// 完成前はマス目を出す
		if( !solved && phase == 0 )
		{
			g.setColor( 0x00000000 );
			g.drawLine( x + TILE_SIZE - 1, y, x + TILE_SIZE - 1, y + TILE_SIZE - 1 );
			g.drawLine( x, y + TILE_SIZE - 1, x + TILE_SIZE - 1, y + TILE_SIZE - 1 );
		}
	}
	
	private int sine( int index )
	{
		// index is in thousandths of a table step, 100 steps to a turn, and the result is
		// interpolated between neighbouring entries: 2500 gives 125 + (187 - 125)*500/1000 = 156,
		// and -2500 gives -156.
		int value = sineLookup( index / 1000 );
		return value + ( ( sineLookup( ( index / 1000 ) + 1 ) - value ) * ( index % 1000 ) ) / 1000;
	}

	private int cosine( int index )
	{
		// Adding 25 steps, a quarter of the 100-step turn, turns the sine lookup into cosine.
		int value = sineLookup( ( index / 1000 ) + 25 );
		return value + ( ( sineLookup( ( index / 1000 ) + 26 ) - value ) * ( index % 1000 ) ) / 1000;
	}
	
	private static int sineLookup( int index )
	{
		if( index < 0 )
		{
			// sin(-a) equals sin(a + 50 steps), half a turn, which makes the index positive: -2
			// becomes 52 and yields -SIN[2] = -125.
			index = 50 - index;
		}
		
		// Quarter-wave table: indexes 0-25 are read directly, 26-50 mirrored, and 51-75 and 76-99
		// the same with the sign flipped; 30 gives SIN[20] = 951.
		if( ( index %= 100 ) <= 25 )
		{
			return SIN[index];
		}
		if( index <= 50 )
		{
			return SIN[50 - index];
		}
		if( index <= 75 )
		{
			return -SIN[index - 50];
		}
		
		return -SIN[100 - index];
	}
	
	// ---------------------------------------------------------------------------------
	// ■ データ
	// ---------------------------------------------------------------------------------
	
	// クリア情報
	public boolean solved = false;
	
	// 表示サイズ
	private int screenWidth, screenHeight;
	
	// 乱数ジェネレ-タ
	private Random random = new Random();
	
	// パズルデータ
	private int[][] board = null;
	
	// 演出用カウンタ
	private int frame;
	/**
	 * From 1 to 8 while a tile moves: the next update shows slide eighths of a tile, or ends the
	 * move at 8.
	 */
	private int slide;
	/**
	 * 0 during play, 1 in the finale, 2 to 8 through the bonus stages; drawTile reads it to decide
	 * on grid lines.
	 */
	private int phase;
	
	// 入力情報
	private int keys, pushed;
	
	// 種類とサイズ
	private int level, imageSet, TILE_SIZE, PUZZLE_SIZE;
	
	// カーソル座標
	private int cursorX, cursorY;
	
	// 空白タイル座標
	private int emptyX, emptyY;
	
	// タイル描画用オフセット値
	private int offsetX;
	/**
	 * Fixed top margin of the board; drawFrame places its bands above it and the same distance up
	 * from the bottom.
	 */
	private final int offsetY = 24;
	
	// 完成までの残り枚数
	private int misplaced;
	
	// グラフィック
	private Image[] bonusImg = new Image[6];	// ボーナス演出用画像
	/**
	 * Only indexes 1 and 2 are read, both in drawFrame.
	 */
	private Animation[] sprites;				// 表示・マスク用アニメ
	private Animation tileSprite;		// タイル用
	private Animation keySprite;		// キー用
	/**
	 * Built only for finale variant 2 and cleared when playFinale returns true.
	 */
	private AnimatedSprite fireSprite;			// 炎用アニメ
	
	// 演出選択
	private int effect;
	
	// 三角関数テ-ブル
	private static final int[] SIN =
	{
		0, 62, 125, 187, 248, 309, 368, 425, 481, 535, 587, 637, 684, 728, 770, 809,
		844, 876, 904, 929, 951, 968, 982, 992, 998, 1000
	};
	
	// 演出ごとのウェイト
	private static final int[] INTRO_FRAMES =
	{
		64, 70, 70, 70, 70
	};
	
	/**
	 * Frame counts per finale variant; the array length, 3, is also the number of variants
	 * playFinale picks from, as INTRO_FRAMES' length of 5 is for playIntro.
	 */
	private static final int[] OUTRO_FRAMES =
	{
		33, 74, 80
	};
	
	// ボ-ナス画像の枚数
	private static final int[]	BONUS_PARTS =
	{
		3, 6, 5, 6, 4
	};
	
	// ボ-ナスを表示する座標(x,y)
	private static final int[]	BONUS_POS =
	{
		98, 74, 87, 61, 15, 91, 104, 31, 100, 33
	};
}
