/*
 * Runs a J2ME game's front end on its own thread. run checks the display size, shows a logo and
 * title splash, loads stored options and the bitmap font, then loops in the main menu until exit
 * is confirmed, and finally destroys the MIDlet. Every menu follows the same pattern:
 * Dialogs.initMenu, then a 50 ms loop that feeds takePressedKeys into Dialogs.updateMenu and
 * redraws dirty cursor areas over the background, then Dialogs.releaseMenu. The submenus read the
 * shared fields graphics, screen size, backgroundImage, font, menuHighlight and options, which
 * run, loadSettings and runMenu must set first.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class BinLifeScreen extends GameCanvas implements Runnable
{
	/**
	 * Source of JAD properties and platformRequest, and the target of shutdown in exitApp.
	 */
	private BinLifeMidlet midlet; // game main class

	/**
	 * These start as the display size; runMenu then replaces them with the background width and a
	 * height clamped to the background, so submenus draw in menu-local coordinates.
	 */
	private int screenWidth, screenHeight;

	private Thread thread;
	private Graphics graphics;

	/**
	 * Two bytes: index 0 is kept or zeroed by loadSettings, and index 1 is the softkey mode
	 * toggled in the options menu and passed to setMenu and GameScreen.
	 */
	private byte[] options = null;

	/**
	 * Null until runMenu loads it. Level select nulls it before play, and the next runMenu pass
	 * reloads it.
	 */
	private Image backgroundImage = null;
	private Animation font = null, menuHighlight = null;
	private AnimatedSprite overlay = null;

	/**
	 * Caps gameScreen.attempts in playGame's loop; with 1, a game repeats only while attempts is
	 * still 0.
	 */
	private int maxLevel = 1;

	public BinLifeScreen(final BinLifeMidlet caller)
	{
		midlet = caller;

		// All drawing and menu logic runs on this thread, not on the caller's.
		thread = new Thread(this);
		thread.start();
	}

	public final void showNotify()
	{
		resume();
	}

	public final void hideNotify()
	{
		pause();
	}

	public final void resume()
	{
		paused = false;
	}

	public final void pause()
	{
		paused = true;
		menuPressed = true;
	}

	public final void run()
	{
		try
		{
			waitFrame(10);

			graphics = getBufferGraphics();
			screenWidth = getWidth();
			screenHeight = getHeight();

			// Displays smaller than 128x126 get an error screen and then fall through to exitApp.
			if (screenWidth < 128 ||
				screenHeight < 126)
				Dialogs.drawError(this, graphics, Dialogs.ERROR_SCREEN_SIZE, null);
			else
			{
				// showSplash returns 0 only after it has already drawn its own error, so the app
				// then just exits.
				if (showSplash() != 0)
				{
					waitForKeyOrTime(2000, false);

					// getDefaultSetting is 1 here, so the stored options[0] is kept. If the font
					// fails to load, the menu is skipped.
					if (loadSettings(getDefaultSetting() == 1))
						runMenu();
				}
			}
		}
		 catch (Exception e) {Dialogs.drawError(this, graphics, Dialogs.ERROR_RUNTIME, e.toString());} // crash recovery

		// Reached after a normal exit, a startup failure or a caught exception alike.
		exitApp();
	}

	private static int getDefaultSetting()
	{

		return 1; // "Default"
	}

	private void exitApp()
	{
		midlet.destroyApp(false);
		midlet.notifyDestroyed();
	}

	private int showSplash()
	{
		try
		{
			// draw company logo (splash screen)

			graphics.setColor(0xFFFFFF);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			// Halving by shift centres the logo, e.g. 176x208 gives the anchor (88, 104).
			graphics.drawImage(Image.createImage("/VMLogo.png"), screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
			requestRedraw();

			waitForKeyOrTime(2000, true);

			// draw game title

			graphics.setColor(0xFFFFFF);
			graphics.fillRect(0, 0, screenWidth, screenHeight);

			final Image titleImage = Image.createImage("/Title.png");
			// A title taller than the display is anchored at the bottom edge, so its top is cut
			// off instead of its base.
			if (screenHeight >= titleImage.getHeight())
				graphics.drawImage(titleImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
			else
				graphics.drawImage(titleImage, screenWidth >> 1, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);

			requestRedraw();

			// Waits for the keys to be released before the settings and menu start.
			waitKeysReleased();
		}
		 catch (Exception e)
		{
			Dialogs.drawError(this, graphics, Dialogs.ERROR_SPLASH, e.toString()); // crash recovery
			return 0;
		}

		return 1;
	}

	private boolean loadSettings(final boolean keepStored)
	{
		RecordStore recordStore = null;

		// load settings

		if (options == null) // load user options if not defined before
			try
			{
				recordStore = RecordStore.openRecordStore("Options", false);
				// Options live in record 1. openRecordStore with false throws if the store is
				// absent, which sends control to the defaults below.
				options = recordStore.getRecord(1);
				recordStore.closeRecordStore();
				// A record shorter than 2 bytes is forced into the same default path as a missing
				// store.
				if (options.length < 2)
					throw new NullPointerException();
			}
			 catch (Exception e) // default options
			{
				options = new byte[2];
				options[0] = 1;
				// The default softkey mode is 1 only when the JAD property Options-UseCL is
				// exactly "yes".
				options[1] = (byte)("yes".equals(midlet.getAppProperty("Options-UseCL")) ? 1 : 0 ); // Options-UseCL

				// Closes the store when it opened but reading the record failed.
				if (recordStore != null)
					try {recordStore.closeRecordStore();} catch (Exception ee) {}
			}

		// With keepStored false, only byte 0 is reset; the softkey mode survives.
		options[0] = keepStored ? options[0] : 0;

		// load fonts

		try
		{
			// The font is loaded once and reused by every menu and by GameScreen.
			if (font == null)
				font = new Animation("/Font.png", 16, 6);
		}
		 catch (Exception e)
		{
			Dialogs.drawError(this, graphics, Dialogs.ERROR_FONT, e.toString()); // crash recovery
			return false;
		}

		return true;
	}

	private boolean runMenu()
	{
		// The array holds {x, top, width, height}; the height is recomputed on every pass from the
		// clamped screen height.
		final int[] menu = {2, 40, 124, 132}; // menu coordinates

		// exitChoice starts at 1 ("НЕТ"), so the confirmation first highlights "no", and it keeps
		// the main loop running until "yes" (0) is chosen.
		int choice = 0, exitItem = 0, exitChoice = 1;
		boolean repaint = true;
		String webPageURL;
		int[] screenClip;

		// This ping-pong order cycles the five highlight frames forwards and back.
		final int[] highlightAnimation = {0, 1, 2, 3, 4, 3, 2, 1};

		// WAP-Link?

		if ("".equals(webPageURL = midlet.getAppProperty("WAP-Link")))
			webPageURL = null;

		// main loop

		do
		{
			// clear screen

			graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY()); // reset translation
			// Submenus and games may leave a translation or clip behind, so both are reset before
			// the full-screen clear.
			graphics.setClip(0, 0, getWidth(), getHeight());
			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, getWidth(), getHeight());

			// load menu resources

			try
			{
				if (backgroundImage == null)
					backgroundImage = Image.createImage("/MainBG.png");
				if (menuHighlight == null)
				{
					menuHighlight = new Animation("/MenuHighlight.png", 5, 1);
					menuHighlight.setFrameOrder(highlightAnimation);
				}
			}
			 catch (Exception e)
			{
				Dialogs.drawError(this, graphics, Dialogs.ERROR_RESOURCES, e.toString()); // crash recovery
				return false;
			}

			// draw menu

			screenWidth = backgroundImage.getWidth();
			// E.g. a 320-high display with a 208-high background draws the menu in 208 rows.
			screenHeight = Math.min(screenHeight, backgroundImage.getHeight()); // prevent too big image

			// E.g. a 176x208 background on a 240x320 display is offset by (32, 56).
			graphics.translate((getWidth()-screenWidth) / 2, (getHeight()-screenHeight) / 2); // center menu
			graphics.setClip(0, 0, screenWidth, screenHeight);

			// E.g. a clamped height of 208 gives 208 - 40 - 8 = 160 rows for the items.
			menu[3] = screenHeight-menu[1]-8;

			// When level select returns true, the main menu is not drawn and choice is still 0, so
			// level select reopens straight away.
			if (repaint)
			{
				// background

				graphics.drawImage(backgroundImage, screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);

				// draw menu items and handle cursor movement

				Dialogs.initMenu(
					"ИГРАТЬ\n"+
					"НАСТРОЙКИ\n"+
					"ПОМОЩЬ\n"+
					"АВТОРЫ\n"+
					(webPageURL != null ?
					 "ЕЩЕ ИГРЫ\n" : "")+
					"ВЫХОД\n"
				, choice, menu[0], menu[1]-(screenWidth == 240 ? 20 : 0), menu[2], menu[3], 20, Graphics.VCENTER | Graphics.HCENTER, font, -1, 4, menuHighlight, menuHighlight.getHeight(), Graphics.VCENTER | Graphics.HCENTER);

				// wait for item selection {0='PLAY', 1='SETTINGS', 2='HELP', 3='CREDITS', 4[Optional]='MORE GAMES', last='EXIT', -1=wait for user}

				do
				{
					choice = Dialogs.updateMenu(takePressedKeys());

					if ((screenClip = Dialogs.getCursorRect()) != null)
					{
						Dialogs.clearRect(graphics, screenClip);

						// background

						graphics.drawImage(backgroundImage, screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
						graphics.setClip(0, 0, screenWidth, screenHeight);
					}

					Dialogs.drawMenu(graphics, false);

					// frame delay

					waitFrame(50);
					requestRedraw();
				} while (choice == Dialogs.NO_CHOICE);

				// The exit item is index 5 when "ЕЩЕ ИГРЫ" is shown and 4 otherwise. Without a
				// link, choice 4 therefore skips case 4 below and opens the exit prompt.
				exitItem = Dialogs.getItemCount() - 1;
				Dialogs.releaseMenu();
			}

			switch (choice)
			{
			// runLevelSelect nulls backgroundImage and menuHighlight before a game, and the
			// resource block at the top of this loop reloads them.
			case 0: repaint = !runLevelSelect(menu); break; // play
			case 1: runOptionsMenu(menu); break;
			case 2: showHelp(menu); break;
			case 3: showCredits(menu); break;
			case 4:
				if (webPageURL != null)
					try {midlet.platformRequest(webPageURL);} catch (Exception e) {}
				break;
			}

			// 'EXIT'

			if (choice == exitItem)
			{
				// background

				graphics.drawImage(backgroundImage, screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);

				// draw menu items and handle cursor movement

				Dialogs.drawText(graphics, "ВЫХОД?", screenWidth >> 1, menu[1] + (menu[3]>>1) - font.getHeight() - 8, Graphics.BOTTOM | Graphics.HCENTER, font, -1);
				// The prompt opens on the previous answer, so after a "no" the cursor starts on
				// "НЕТ" again.
				Dialogs.initMenu(
					"ДА\n"+
					"НЕТ\n"
				, exitChoice, menu[0], menu[1] + (menu[3]>>1), menu[2], menu[3], 6, Graphics.VCENTER | Graphics.HCENTER, font, -1, 4, menuHighlight, menuHighlight.getHeight(), Graphics.VCENTER | Graphics.HCENTER);

				// -1=wait for user

				do
				{
					exitChoice = Dialogs.updateMenu(takePressedKeys());

					if ((screenClip = Dialogs.getCursorRect()) != null)
					{
						Dialogs.clearRect(graphics, screenClip);

						// background

						graphics.drawImage(backgroundImage, screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
						graphics.setClip(0, 0, screenWidth, screenHeight);
					}

					Dialogs.drawMenu(graphics, false);

					// frame delay

					waitFrame(50);
					requestRedraw();
				} while (exitChoice == Dialogs.NO_CHOICE);

				Dialogs.releaseMenu();
			}

		} while (choice < exitItem || exitChoice == 1); // leave on 'YES'

		return true;
	}

	private boolean runLevelSelect(final int[] menu)
	{
		// Ten-frame ping-pong over six key frames: 0..5 then back down.
		final int[] highlightAnimation = {0, 1, 2, 3, 4, 5, 4, 3, 2, 1};

		int choice = 0;

		boolean reopenLevelSelect = false;
		// The difficulty starts at 4 and cycles through 4..8 and then 3..8.
		int level = 4;
		boolean hasSavedGame = false;
		Animation girlsAnimation = null, keyAnimation = null;
		// Displays 174 to 180 rows high get 3 px item spacing instead of 4 so the list fits.
		int itemSpacing = 4-((screenHeight >= 174 && screenHeight <= 180) ? 1 : 0);
		int picture;
		int[] screenClip;
		RecordStore recordStore;

		// load menu resources

		if (screenHeight >= 158)
			try
			{
				girlsAnimation = new Animation("/Girls.png", 1, 5);
				keyAnimation = new Animation("/BigKey.png", 3, 2);
				keyAnimation.setFrameOrder(highlightAnimation);
			}
			 catch (Exception e)
			{
				Dialogs.drawError(this, graphics, Dialogs.ERROR_RESOURCES, e.toString()); // crash recovery
				return false;
			}

		// saved game present?

		try
		{
			// Only the store's existence is tested; its content is read by GameScreen when
			// continuing.
			recordStore = RecordStore.openRecordStore("AutoSave", false);
			recordStore.closeRecordStore();
			hasSavedGame = true;
		}
		 catch (Exception e) {}

		// Centres the picture plus 8 or 7 rows vertically. E.g. menu[1]=40, menu[3]=160, 8 rows of
		// 12 px and no picture give 40 + (160 - 96) / 2 = 72.
		int menuTop = menu[1] + (menu[3] - (font.getHeight() + itemSpacing) * (hasSavedGame ? 8 : 7) - (girlsAnimation != null ? girlsAnimation.getHeight()+6 : 0)) / 2;

		if (girlsAnimation != null)
		{
			// The picture and the key share one centred spot, and the loop draws one or the other.
			girlsAnimation.setPosition((screenWidth - girlsAnimation.getWidth()) / 2, menuTop - (screenWidth == 240 ? 20 : 0));
			keyAnimation.setPosition((screenWidth - keyAnimation.getWidth()) / 2, menuTop - (screenWidth == 240 ? 20 : 0));
		}

		// main loop

		do
		{
			// background

			graphics.drawImage(backgroundImage, screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);

			// draw menu items and handle cursor movement

			Dialogs.initMenu(
				(hasSavedGame ?
				 "ПРОДОЛЖТИЬ\n" : "")+
				"ОЛЯ\n"+
				"НАТАЛЬЯ\n"+
				"АНАСТАСИЯ\n"+
				"ЮЛИЯ\n"+
				"ВИКТОРИЯ\n"+
				"СЛОЖНОСТЬ: "+level+"\n"+
				"НАЗАД\n"
			, choice, menu[0], menuTop + (girlsAnimation != null ? girlsAnimation.getHeight()+6 : 0)-(screenWidth == 240 ? 20 : 0), menu[2], menu[3], 20, Graphics.TOP | Graphics.HCENTER, font, -1, itemSpacing, menuHighlight, menuHighlight.getHeight(), Graphics.VCENTER | Graphics.HCENTER);

			// wait for item selection {0='CONTINUE', 1..5='PLAY', 6='LEVEL', 7='BACK' (shifted by one without saved game), -1=wait for user}

			do
			{
				choice = Dialogs.updateMenu(takePressedKeys());

				if ((screenClip = Dialogs.getCursorRect()) != null)
				{
					Dialogs.clearRect(graphics, screenClip);

					// background

					graphics.drawImage(backgroundImage, screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
					graphics.setClip(0, 0, screenWidth, screenHeight);
				}

				// girls

				if (girlsAnimation != null)
				{
					// Redrawing the background clipped to the picture strip erases the previous
					// frame before the next is drawn.
					graphics.setClip(0, menuTop - (screenWidth == 240 ? 20 : 0), screenWidth, girlsAnimation.getHeight());
					graphics.drawImage(backgroundImage, screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
					graphics.setClip(0, 0, screenWidth, screenHeight);

					// Subtracting the "ПРОДОЛЖТИЬ" row maps the five name rows to frames 0..4; the
					// level and back rows (and continue) show the animated key instead.
					if ((picture = Dialogs.getSelectedItem() - (hasSavedGame ? 1 : 0)) >= 0 && picture < 5)
					{
						girlsAnimation.setFrame(picture);
						girlsAnimation.draw(graphics);
					}
					else
					{
						keyAnimation.draw(graphics);
						keyAnimation.nextFrame();
					}
				}

				Dialogs.drawMenu(graphics, false);

				// frame delay

				waitFrame(50);
				requestRedraw();
			} while (choice == Dialogs.NO_CHOICE);

			Dialogs.releaseMenu();

			// background

			graphics.drawImage(backgroundImage, screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);

			// Shifting choice here makes the case numbers match the layout with a saved game; it
			// is shifted back after the switch.
			if (!hasSavedGame)
				choice++;

			switch (choice)
			{
				// CONTINUE

			case 0: backgroundImage = null; // call GC
					menuHighlight = null;
					girlsAnimation = null;
					keyAnimation = null;
					playGame(true, 4); // play & restore saved game
				reopenLevelSelect = true; break;

				// PLAY
			case 1:
			case 2:
			case 3:
			case 4:
			case 5: backgroundImage = null; // call GC
					menuHighlight = null;
					girlsAnimation = null;
					keyAnimation = null;
				// Packs the girl index into the high bits and the level into the low 4 bits, e.g.
				// third girl (choice 3) at level 5 gives (2<<4)|5 = 37.
				reopenLevelSelect = playGame(false, ((choice-1) << 4) | level) != GameScreen.RESULT_EXIT;
				break;
			case 6:

				// change level

				if (++level > 8)
					level = 3; // wrap around
				break;
			}

			// Restoring the raw index keeps the cursor on the same row when the menu is rebuilt
			// and lets the loop condition test the raw row.
			if (!hasSavedGame)
				choice--;

		} while (choice == (hasSavedGame ? 6 : 5)); // stay while 'LEVEL' is selected

		return reopenLevelSelect;
	}

	private void runOptionsMenu(final int[] menu)
	{
		int choice = 0, lastItem;
		int[] screenClip;

		// main loop

		do
		{
			// background

			graphics.drawImage(backgroundImage, screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);

			// draw menu items and handle cursor movement

			Dialogs.initMenu(
				"СОФТКЕИ: "+
				(options[1] != 0 ? "СОВМ." : "НОРМ.")+"\n"+
				"НАЗАД\n"
			, choice, menu[0], menu[1] - (screenWidth == 240 ? 20 : 0), menu[2], menu[3], 20, Graphics.VCENTER | Graphics.HCENTER, font, -1, 4, menuHighlight, menuHighlight.getHeight(), Graphics.VCENTER | Graphics.HCENTER);

			// wait for item selection {0='TYPE OF SOFTKEYS', 1='BACK', -1=wait for user}

			do
			{
				choice = Dialogs.updateMenu(takePressedKeys());

				if ((screenClip = Dialogs.getCursorRect()) != null)
				{
					Dialogs.clearRect(graphics, screenClip);

					// background

					graphics.drawImage(backgroundImage, screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
					graphics.setClip(0, 0, screenWidth, screenHeight);
				}

				Dialogs.drawMenu(graphics, false);

				// frame delay

				waitFrame(50);
				requestRedraw();
			} while (choice == Dialogs.NO_CHOICE);

			lastItem = Dialogs.getItemCount() - 1;
			Dialogs.releaseMenu();

			switch (choice)
			{

				// TYPE OF SOFTKEYS

			case 0: options[1] = (byte)(options[1] != 0 ? 0 : 1);break;
			}

			// EXIT

		} while (choice != lastItem);

		// SAVE OPTIONS

		try
		{
			// Saving happens once, after "НАЗАД". The first added record gets id 1, which is what
			// loadSettings reads.
			RecordStore recordStore = RecordStore.openRecordStore("Options", true); // open (or create new) record store

			if (recordStore.getNumRecords() == 0) // add options if not exist
				recordStore.addRecord(options, 0, options.length);
			else
				recordStore.setRecord(1, options, 0, options.length);

			recordStore.closeRecordStore();
		} catch (Exception e) { /* cannot save options */ }
	} // private void runOptionsMenu(final int[] menu)

	private void showHelp(final int[] menu)
	{
		Dialogs.initTextBox(
			"^_ СКОРОСТЬ\n"+
			"ПРОКРУТКИ\n"+
			"%& ПРОКРУТКА\n"+
			"ВВЕРХ/ВНИЗ.\n"+
			"\n"+
			"ДЕВЧОНКИ -\n"+
			"ОЧАРОВАШКИ ХОТЯТ\n"+
			"ПОИГРАТЬ С ТОБОЙ.\n"+
			"ЗАЙДИ К НИМ, В\n"+
			"ДОМ УДОВОЛЬСТВИЙ,\n"+
			"И НЕ ПОЖАЛЕЕШЬ.\n"+

			"ЗАБАВНЫЕ СЦЕНКИ С\n"+
			"УЧАСТИЕМ КРАСОТОК\n"+
			"БУДУТ НЕОЖИДАННЫ\n"+
			"И ПРИЯТНЫ, КАК\n"+
			"ИЗЫСКАННЫЙ ДЕСЕРТ.\n"+

			" У КАЖДОЙ ЕСТЬ\n"+
			"ЭРОТИЧЕСКИЙ\n"+
			"СЮРПРИЗ ДЛЯ ТЕБЯ.\n"+
			"ИХ КЛУБНИЧНЫЕ\n"+
			"ШАЛОСТИ НЕ\n"+
			"ОСТАВЯТ ТЕБЯ\n"+
			"РАВНОДУШНЫМ И\n"+
			"ЗАПОМНЯТСЯ КАК\n"+
			"ОЗОРНОЙ ИЛЛЮЗИОН.\n"+

			"ИТАК, ПЯТЬ\n"+
			"ШАЛУНИЙ ЖДУТ\n"+
			"ТЕБЯ. ИДИ К НИМ!\n"+
			"\n"+
			"УПРАВЛЕНИЕ:\n"+
			"4/6 - ВЛЕВО/ВПРАВО\n"+
			"2/8 - ВВЕРХ/ВНИЗ\n"+
			"5 - ВЫБОР/ДВИГАТЬ\n"
		, menu[0], menu[1], menu[2], menu[3], 20, font, -1, 2);

		boolean finished;

		do
		{
			// The background is redrawn under the text box on each frame, until updateTextScroll
			// reports that it is done.
			finished = Dialogs.updateTextScroll(takePressedKeys());
			graphics.drawImage(backgroundImage, screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
			Dialogs.drawTextBox(graphics);

			// frame delay

			waitFrame(50);
			requestRedraw();
		} while (!finished);
	}

	private void showCredits(final int[] menu)
	{
		// draw credits

		int lastKeys, keys = 0;

		// Keys already pending when credits open are taken first, so they become the first
		// lastKeys.
		keys = takePressedKeys();

		graphics.drawImage(backgroundImage, screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
		Dialogs.initMessage(midlet, "ДЕВЧОНКИ НА ДЕСЕРТ\n ВЕРСИЯ", "COPYRIGHT 2006\nEXAMPLE GAMES\n", menu[0], menu[1] - (screenWidth == 240 ? 20 : 0), menu[2], menu[3], 20, font, -1, 3);

		do
		{
			lastKeys = keys;
			Dialogs.drawMessage(graphics, false);

			// frame delay

			waitFrame(50);
			requestRedraw();
		} while (((keys = takePressedKeys() ) & 0x100) <= (lastKeys & 0x100)); // wait until key bit 0x100 gets newly set
	}

	private int playGame(final boolean loadState, final int level)
	{
		// This value is returned unchanged if the GameScreen constructor throws.
		int currentResult = GameScreen.RESULT_CONTINUE;

		try
		{
			GameScreen gameScreen = new GameScreen(this, graphics, options, font, level);
			// The softkey mode from options[1] is passed along with the menu flag.
			setMenu(0x00020000L, options[1] != 0);
			try
			{
				MAIN_PLAY_GAME_LOOP:
				do
					switch (currentResult = gameScreen.runGame())
					{
					// The app is shut down from inside the game. join on the current thread never
					// returns normally, so this thread stops here.
					case GameScreen.RESULT_NONE:
						clearMenu();
						gameScreen.releaseResources();
						gameScreen = null;
						exitApp();
						Thread.currentThread().join();

					default: break;

						// GameScreen.RESULT_EXIT, GameScreen.RESULT_CONTINUE

					case GameScreen.RESULT_EXIT: break MAIN_PLAY_GAME_LOOP;
					}
				while (gameScreen.level != 0 && gameScreen.attempts < maxLevel);
			}
			 catch (Exception e)
			{
				clearMenu();
				Dialogs.drawError(this, graphics, Dialogs.ERROR_RUNTIME, e.toString()); // crash recovery
			}

			// Runs after a normal loop end or a caught runtime error, so the soft menu is cleared
			// and game resources are released in both cases.
			clearMenu();
			gameScreen.releaseResources();
		}
		 catch (Exception e) {Dialogs.drawError(this, graphics, Dialogs.ERROR_RUNTIME, e.toString());} // crash recovery

		return currentResult;
	}
}
