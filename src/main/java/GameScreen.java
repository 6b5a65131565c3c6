/*
 * Shows a loading bar in a centered 128x176 area of the canvas, then drives a sliding-puzzle round
 * through bonus, intro, play and finale phases, checking a pause menu between frames. The
 * constructor leaves the Graphics translated and clipped to that area, and releaseResources
 * restores the earlier clip. runMenu returns at once unless the canvas's menu flag is set, so
 * runGame can call it on every frame. Score and attempts persist across rounds. runGame repeats
 * with the same puzzle only when the menu picks a new game, and returns any other result.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
{
    /**
     * Results of runMenu and runGame; runMenu yields RESULT_NONE when the exit confirmation ends
     * with any answer but 1, or when the choice is outside 0..3.
     */
    public static final int RESULT_EXIT = 1;
    public static final int RESULT_CONTINUE = 2;
    public static final int RESULT_NEW_GAME = 3;
    public static final int RESULT_NONE = -1;
    private GameCanvas gameCanvas;
    private Graphics graphics;
    /**
     * Clip captured before the constructor moved the origin, reinstated by releaseResources.
     */
    private int[] savedClip;
    private int width, height;
    private byte[] saveData;
    /**
     * Slot 0 holds the font animation passed in; slots 1 and 2 are loaded in showLoading.
     */
    private Animation[] boardBackgrounds;
    private Animation font;
    private Image[] images;
    private AnimatedSprite[] pieceSprites;
    /**
     * attempts counts solved boards; score is capped at 999999 in runGame.
     */
    public int attempts, level, score;
    private boolean hardMode;
    private int difficulty;

    /**
     * Centers the play area, e.g. a 176x208 canvas gives offset (24,16), then draws the loading
     * screen and blacks out the old clip.
     */
    public GameScreen(GameCanvas parent, Graphics gc, byte[] data, Animation font, int diff) throws Exception
    {
        hardMode = false;
        boardBackgrounds = new Animation[3];
        images = new Image[0];
        pieceSprites = null;
        saveData = null;
        gameCanvas = parent;
        graphics = gc;
        this.font = font;
        difficulty = diff;
        int canvasWidth = parent.getWidth();
        int canvasHeight = parent.getHeight();
        attempts = 0;
        level = 1;
        score = 0;
        savedClip = Dialogs.saveClip(gc, true);
        width = 128;
        height = 176;
        int offsetX = (canvasWidth - width) / 2;
        int offsetY = (canvasHeight - height) / 2;
        // Graphics.translate adds to the current translation, so subtracting the current values
        // makes the offset absolute even if the Graphics was already translated.
        gc.translate(offsetX - gc.getTranslateX(), offsetY - gc.getTranslateY());
        gc.setClip(0, 0, width, height);
        showLoading();
        // Keeps the centered clip, widens to the original clip to paint the letterbox and loading
        // screen black, then narrows again so later drawing stays inside 128x176.
        int[] centeredClip = Dialogs.saveClip(gc, true);
        Dialogs.restoreClip(gc, savedClip);
        gc.setColor(0x000000);
        gc.fillRect(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
        Dialogs.restoreClip(gc, centeredClip);
    }

    /**
     * Only drops references held in the array slots; the arrays themselves and the font field stay
     * set.
     */
    public final void releaseResources()
    {
        Dialogs.restoreClip(graphics, savedClip);
        int i;
        if(images != null)
        for(i = 0; i < images.length; i++)
            images[i] = null;

        if(boardBackgrounds != null)
        for(i = 0; i < boardBackgrounds.length; i++)
            boardBackgrounds[i] = null;

    }

    /**
     * With width 128 the bar is 96 wide at x=16, y=117, inside a white frame at (15,116) sized
     * 98x8. It fills to 32, 64 and 96 pixels around loading the two backgrounds, with a redraw
     * after each step.
     */
    private void showLoading() throws Exception
    {
        int barWidth = width * 3 / 4;
        Dialogs.drawText(graphics, "\u0417\u0410\u0413\u0420\u0423\u0417\u041a\u0410..", width / 2, height * 2 / 3 - 3, Graphics.BOTTOM | Graphics.HCENTER, font, 0);
        graphics.setColor(0xffffff);
        graphics.fillRect(width / 8 - 1, height * 2 / 3 - 1, barWidth + 2, 8);
        graphics.setColor(0xff0000);
        gameCanvas.requestRedraw();
        graphics.fillRect(width / 8, height * 2 / 3, barWidth * 1 / 3, 6);
        gameCanvas.requestRedraw();
        boardBackgrounds[0] = font;
        boardBackgrounds[1] = new Animation("/BoardBG.png", 1, 2);
        boardBackgrounds[2] = new Animation("/BoardBGLight.png", 1, 2);
        graphics.fillRect(width / 8, height * 2 / 3, barWidth * 2 / 3, 6);
        gameCanvas.requestRedraw();
        graphics.fillRect(width / 8, height * 2 / 3, barWidth, 6);
        gameCanvas.requestRedraw();
        graphics.setColor(0xffffff);
        System.gc();
        // Copies the pause state so a pause taken during loading opens the menu on the first
        // runMenu call.
        gameCanvas.menuPressed = gameCanvas.paused;
    }

    /**
     * When the menu flag is set, reloads the highlight animation, redraws the board with a box
     * over it and polls the menu every 50 ms until an item is chosen. The highlight frames run 0
     * to 4 and back.
     */
    private int runMenu(SlidingPuzzle puzzle)
    {
        int choice = 0;
        int exitChoice = 0;
        int[] highlightSeq = {
            0, 1, 2, 3, 4, 3, 2, 1
        };
        int frameIndex = 0;
        if(!gameCanvas.menuPressed)
            return RESULT_CONTINUE;
        Animation highlightAnim;
        try
        {
            highlightAnim = new Animation("/MenuHighlight.png", 5, 1);
            highlightAnim.setFrameOrder(highlightSeq);
        }
        catch(Exception ex)
        {
            // A resource failure ends the game with RESULT_EXIT after showing the error.
            Dialogs.drawError(gameCanvas, graphics, Dialogs.ERROR_RESOURCES, ex.toString());
            return RESULT_EXIT;
        }
        int boxWidth = Math.min(width - 4, 134);
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, width, height);
        puzzle.markAllDirty();
        puzzle.drawBoard(graphics);
        SlidingPuzzle.drawRoundedBox(graphics, (width - boxWidth) / 2, height / 2 - 50, boxWidth, 100, 0x270039);
        Dialogs.saveClip(graphics, false);
        do
        {
            Dialogs.initMenu("\u041f\u0420\u041e\u0414\u041e\u041b\u0416\u0418\u0422\u042c\n\u0417\u0410\u041d\u041e\u0412\u041e\n\u0413\u041b\u0410\u0412\u041d\u041e\u0415 \u041c\u0415\u041d\u042e\n\u0412\u042b\u0425\u041e\u0414\n", choice, width / 2, height / 2, boxWidth - 6, 100, Graphics.VCENTER | Graphics.HCENTER, Graphics.VCENTER | Graphics.HCENTER, font, -1, 4, highlightAnim, highlightAnim.getHeight(), Graphics.VCENTER | Graphics.HCENTER);
            do
            {
                // Keys are taken once per frame, so each press reaches only the menu.
                choice = Dialogs.updateMenu(gameCanvas.takePressedKeys());
                int[] cursorRect = Dialogs.getCursorRect();
                puzzle.drawFrame(graphics, frameIndex++);
                if(cursorRect != null)
                {
                    graphics.setColor(0x270039);
                    // Paints the box colour over the cursor's area so the previous highlight frame
                    // doesn't remain.
                    graphics.fillRect(cursorRect[0], cursorRect[1], cursorRect[2], cursorRect[3]);
                }
                Dialogs.drawMenu(graphics, false);
                gameCanvas.waitFrame(50);
                gameCanvas.requestRedraw();
            } while(choice == Dialogs.NO_CHOICE);
            Dialogs.releaseMenu();
            // Clearing the flag makes the next runMenu call return RESULT_CONTINUE at once until
            // the menu key is pressed again.
            gameCanvas.menuPressed = false;
            puzzle.drawFrame(graphics, 0);
            // Choices follow the order of the menu lines: 0 resumes, 1 starts a new game, 2 exits
            // and 3 asks for confirmation.
            switch(choice)
            {
            default:
                break;

            case 3:
                SlidingPuzzle.drawRoundedBox(graphics, (width - boxWidth) / 2, height / 2 - 50, boxWidth, 100, 0x270039);
                // The question and the two-line menu are offset by half a line height so the pair
                // sits around the box's centre.
                Dialogs.drawText(graphics, "\u0412\u042b\u0425\u041e\u0414?", width / 2, height / 2 - (font.getHeight() + 4) / 2 - 4, Graphics.BOTTOM | Graphics.HCENTER, font, -1);
                Dialogs.initMenu("\u0414\u0410\n\u041d\u0415\u0422\n", exitChoice, width / 2, height / 2 - (font.getHeight() + 4) / 2, boxWidth - 6, 50, Graphics.TOP | Graphics.HCENTER, Graphics.TOP | Graphics.HCENTER, font, -1, 4, highlightAnim, highlightAnim.getHeight(), Graphics.VCENTER | Graphics.HCENTER);
                do
                {
                    exitChoice = Dialogs.updateMenu(gameCanvas.takePressedKeys());
                    int[] highlightRect;
                    if((highlightRect = Dialogs.getCursorRect()) != null)
                    {
                        graphics.setColor(0x270039);
                        graphics.fillRect(highlightRect[0], highlightRect[1], highlightRect[2], highlightRect[3]);
                    }
                    Dialogs.drawMenu(graphics, false);
                    gameCanvas.waitFrame(50);
                    gameCanvas.requestRedraw();
                } while(exitChoice == Dialogs.NO_CHOICE);
                Dialogs.releaseMenu();
                SlidingPuzzle.drawRoundedBox(graphics, (width - boxWidth) / 2, height / 2 - 50, boxWidth, 100, 0x270039);
                break;

            case 0:
                puzzle.markAllDirty();
                // Waiting for release stops the key that confirmed the menu from reaching setKeys
                // as a move.
                gameCanvas.waitKeysReleased();
                return RESULT_CONTINUE;

            case 1:
                return RESULT_NEW_GAME;

            case 2:
                return RESULT_EXIT;
            }
            // declining the exit confirmation shows the menu again
        } while(exitChoice == 1);
        return RESULT_NONE;
    }

    public final int runGame() throws Exception
    {
        SlidingPuzzle puzzle = new SlidingPuzzle(width, height, attempts, difficulty, images, boardBackgrounds, pieceSprites, hardMode);
        do
        {
            puzzle.setup();
            puzzle.drawFrame(graphics, 0);
            // Each phase is called once with -1 before its loop, then with live keys until it
            // returns true or the menu flag is set.
            puzzle.playBonus(graphics, -1, 0);
            SlidingPuzzle.drawRoundedBox(graphics, 0, 24, width, width, 0);
            while(!puzzle.playBonus(graphics, gameCanvas.takePressedKeys(), 4) && !gameCanvas.menuPressed) 
            {
                gameCanvas.waitFrame(50);
                gameCanvas.requestRedraw();
            }
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, width, height);
            puzzle.drawFrame(graphics, 0);
            puzzle.playIntro(graphics, -1);
            while(!puzzle.playIntro(graphics, gameCanvas.takePressedKeys()) && !gameCanvas.menuPressed) 
            {
                gameCanvas.waitFrame(50);
                gameCanvas.requestRedraw();
            }
            puzzle.markAllDirty();
            int result;
            do
            {
                // Anything but RESULT_CONTINUE leaves the play loop with that result.
                if((result = runMenu(puzzle)) != RESULT_CONTINUE)
                    break;
                puzzle.setKeys(gameCanvas.takePressedKeys());
                score += puzzle.update();
                // For example, 999990 plus a gain of 20 is clamped to 999999.
                if(score > 999999)
                    score = 999999;
                puzzle.drawBoard(graphics);
                puzzle.drawCursor(graphics);
                puzzle.drawFrame(graphics, -1);
                gameCanvas.waitFrame(50);
                gameCanvas.requestRedraw();
            } while(!puzzle.solved);
            // A new game resets only the score; attempts carries over.
            saveData = null;
            if(result == RESULT_NEW_GAME)
                score = 0;
            else
            {
                saveData = SlidingPuzzle.loadBytes();
                if(puzzle.solved)
                {
                    // Counts this solve; the puzzle object built before the loop already holds its
                    // own attempts value.
                    attempts++;
                    puzzle.playFinale(graphics, -1);
                    while(!puzzle.playFinale(graphics, gameCanvas.takePressedKeys()) && !gameCanvas.menuPressed) 
                    {
                        gameCanvas.waitFrame(50);
                        gameCanvas.requestRedraw();
                    }
                    // After the finale, each further stage runs only if the menu again returns
                    // RESULT_CONTINUE.
                    if((result = runMenu(puzzle)) == RESULT_CONTINUE)
                    {
                        puzzle.markAllDirty();
                        puzzle.drawBoard(graphics);
                        gameCanvas.requestRedraw();
                        try
                        {
                            // Gives the board redraw 100 ms to appear before the bonus starts; an
                            // interruption is ignored.
                            Thread.sleep(100L);
                        }
                        catch(Exception ex) { }
                        puzzle.playBonus(graphics, -1, 0);
                        gameCanvas.waitForKeyPress(true);
                        result = runMenu(puzzle);
                        if(result == RESULT_CONTINUE)
                        {
                            SlidingPuzzle.drawRoundedBox(graphics, 0, 24, width, width, 0);
                            while(!puzzle.playBonus(graphics, gameCanvas.takePressedKeys(), 0) && !gameCanvas.menuPressed) 
                            {
                                gameCanvas.waitFrame(50);
                                gameCanvas.requestRedraw();
                            }
                            result = runMenu(puzzle);
                        }
                    }
                }
            }
            // Only RESULT_NEW_GAME repeats the loop, calling setup on the same puzzle; every other
            // result goes back to the caller.
            if(result != RESULT_NEW_GAME)
                return result;
        } while(true);
    }
}
