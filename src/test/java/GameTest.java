import static org.junit.Assert.*;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Each job of the game, played through the running MIDlet on the default 176x176 canvas. */
public class GameTest
{
    private static final int BACKGROUND = 0x3C145A, KEY = 0xFAC828, WHITE = 0xFFFFFF, BLACK = 0;
    private static final int FIRE = Canvas.FIRE;
    /** The colours of the test picture Girl4.png, cell by cell, row by row. */
    private static final int[] CELLS = {0xA00000, 0x00A000, 0x0000A0, 0xA0A000, 0xA000A0, 0x00A0A0, 0xF05050, 0x50F050, 0x5050F0};

    @BeforeClass
    public static void startGame() throws Exception
    {
        Phone.start(new String[] {"MIDlet-Name: BinLife", "MIDlet-Version: 2.7"});
        Phone.splash();
    }

    /** Every test begins at the main menu, starting the game again if the last one ended it. */
    @Before
    public void atMainMenu()
    {
        if (Phone.ended())
            Phone.restart();
        Phone.waitFor(() -> Phone.menuOpen(5));
    }

    @Test
    public void startPassesSplashAndTitleToMainMenu()
    {
        assertEquals(5, Dialogs.getItemCount());
        Phone.waitFor(() -> Phone.pixel(10, 10) == BACKGROUND);
    }

    @Test
    public void settingsToggleIsSavedAndReadOnNextStart() throws Exception
    {
        Phone.choose(1, () -> Phone.menuOpen(2));
        final byte before = options()[1];
        Phone.choose(0, () -> options()[1] != before);
        Phone.choose(1, () -> Phone.menuOpen(5));

        RecordStore store = RecordStore.openRecordStore("Options", false);
        assertEquals(1 - before, store.getRecord(1)[1]);
        store.closeRecordStore();

        exitGame();
        Phone.restart();
        Phone.waitFor(() -> Phone.menuOpen(5));
        assertEquals(1 - before, options()[1]);
    }

    @Test
    public void helpScrollsAndFireGoesBack()
    {
        Phone.choose(2, () -> Phone.menu() == null);
        Phone.press(Phone.code(Canvas.DOWN), () -> textScroll() < 0);
        Phone.press(Phone.code(FIRE), () -> Phone.menuOpen(5));
    }

    @Test
    public void creditsShowTheVersionAndFireGoesBack()
    {
        Phone.choose(3, () -> Phone.menu() == null && Phone.get(null, Dialogs.class, "messageLines") != null);
        String[] lines = (String[]) Phone.get(null, Dialogs.class, "messageLines");
        assertTrue(lines[1], lines[1].endsWith(" 2.7"));
        Phone.press(Phone.code(FIRE), () -> Phone.menuOpen(5));
    }

    @Test
    public void levelSelectCyclesDifficultyStartsThePictureAndGoesBack()
    {
        Phone.choose(0, () -> Phone.menuOpen(7));
        for (final String level : new String[] {"5", "6", "7", "8", "3"})
            Phone.choose(5, () -> Phone.menuOpen(7) && Phone.menu()[5].endsWith(" " + level));

        // the third picture at size 3: its bonus key, then a 3x3 board of its colour
        playRound(2, 3, 15, 91);
        assertEquals(BLACK, Phone.pixel(28 + 100, 24 + 100));
        assertEquals(0xC8F0AA, Phone.pixel(28 + 20, 24 + 20));
        leaveRound();

        Phone.choose(0, () -> Phone.menuOpen(7));
        Phone.choose(6, () -> Phone.menuOpen(5));
    }

    @Test
    public void roundSlidesTheChosenNeighbourIntoTheHole()
    {
        // size 4: 30 px tiles from (28, 24); the hole starts bottom-right, the cursor left of it
        playRound(0, 4, 98, 74);
        assertEquals(BLACK, Phone.pixel(28 + 105, 24 + 105));
        assertEquals(WHITE, Phone.pixel(28 + 60, 24 + 90));

        Phone.press(Phone.code(Canvas.UP), () -> Phone.pixel(28 + 90, 24 + 60) == WHITE);
        Phone.press(Phone.code(FIRE), () -> Phone.pixel(28 + 105, 24 + 75) == BLACK && Phone.pixel(28 + 105, 24 + 105) == 0xF0BEAA);
        leaveRound();
    }

    @Test
    public void inGameMenuContinuesStartsAgainLeavesAndExits()
    {
        startRound(0, 98, 74);
        Phone.press(Phone.SOFT_RIGHT, () -> Phone.menuOpen(4));
        Phone.choose(0, () -> Phone.menu() == null && !Phone.screen.menuPressed);
        Phone.waitFor(() -> Phone.pixel(28 + 60, 24 + 90) == WHITE);

        Phone.press(Phone.SOFT_RIGHT, () -> Phone.menuOpen(4));
        Phone.choose(1, () -> Phone.pixel(24 + 98 + 12, 74 + 12) == KEY);

        Phone.press(Phone.SOFT_RIGHT, () -> Phone.menuOpen(4));
        Phone.choose(2, () -> Phone.menuOpen(5));

        startRound(0, 98, 74);
        Phone.press(Phone.SOFT_RIGHT, () -> Phone.menuOpen(4));
        Phone.choose(3, () -> Phone.menuOpen(2));
        Phone.choose(1, () -> Phone.menuOpen(4));
        assertFalse(Phone.ended());
        Phone.choose(3, () -> Phone.menuOpen(2));
        Phone.choose(0, Phone::ended);
    }

    @Test
    public void hidingTheCanvasPausesTheRoundAndShowingItOpensTheInGameMenu()
    {
        playRound(0, 4, 98, 74);
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.setCurrent(new Form("Call"));
        Phone.waitFor(() -> Phone.screen.paused);
        display.setCurrent(Phone.screen);
        Phone.waitFor(() -> !Phone.screen.paused && Phone.menuOpen(4));
        Phone.choose(0, () -> Phone.menu() == null && !Phone.screen.menuPressed);
        Phone.waitFor(() -> Phone.pixel(28 + 60, 24 + 90) == WHITE);
        leaveRound();
    }

    @Test
    public void aSavedGameAddsContinueWhichPlaysTheFirstPictureAtSizeFour() throws Exception
    {
        RecordStore.openRecordStore("AutoSave", true).closeRecordStore();
        try
        {
            Phone.choose(0, () -> Phone.menuOpen(8));
            Phone.choose(0, () -> Phone.pixel(24 + 98 + 12, 74 + 12) == KEY);
            skipShows(4, 98, 74);
            assertEquals(BLACK, Phone.pixel(28 + 105, 24 + 105));
            assertEquals(0xF0BEAA, Phone.pixel(28 + 15, 24 + 15));

            Phone.press(Phone.SOFT_RIGHT, () -> Phone.menuOpen(4));
            Phone.choose(2, () -> Phone.menuOpen(8));
            Phone.choose(7, () -> Phone.menuOpen(5));
        }
        finally
        {
            RecordStore.deleteRecordStore("AutoSave");
        }
    }

    @Test
    public void solvingARoundPlaysTheFinaleAndTheBonusShowThenGoesBackToLevelSelect()
    {
        Phone.choose(0, () -> Phone.menuOpen(7));
        for (final String level : new String[] {"5", "6", "7", "8", "3"})
            Phone.choose(5, () -> Phone.menuOpen(7) && Phone.menu()[5].endsWith(" " + level));
        startRound(4, 100, 33);
        skipShows(3, 100, 33);
        List<String> path = solve(board());
        assertNotNull(path);
        int cursor = 7;
        for (int i = 1; i < path.size(); i++)
        {
            final int hole = path.get(i - 1).indexOf('8'), cell = path.get(i).indexOf('8');
            if (cell != cursor)
                Phone.press(Phone.code(cell == hole - 3 ? Canvas.UP : cell == hole + 3 ? Canvas.DOWN : cell == hole - 1 ? Canvas.LEFT : Canvas.RIGHT),
                    () -> corner(cell) == WHITE);
            Phone.press(Phone.code(FIRE), () -> corner(hole) == WHITE);
            cursor = hole;
        }

        // the finale puts the last tile in; then the whole picture waits for a key, drawing no frames
        Phone.waitFor(() -> centre(8) == CELLS[8]);
        Phone.waitFor(() -> System.currentTimeMillis() - (Long) Phone.get(Phone.screen, GameCanvas.class, "lastTime") > 1000);
        for (int cell = 0; cell < 9; cell++)
            assertEquals(CELLS[cell], centre(cell));

        // the bonus show: its key waits for a press twice, then its last picture (Bonus4_2.png,
        // 16x16 at 51,54, whose far corner nothing else covers) for one more
        final int keyX = 24 + 100 + 12, keyY = 33 + 12;
        Phone.press(Phone.code(FIRE), () -> Phone.pixel(keyX, keyY) == KEY);
        Phone.press(Phone.code(FIRE), () -> Phone.pixel(keyX, keyY) != KEY);
        Phone.waitFor(() -> Phone.pixel(keyX, keyY) == KEY);
        Phone.press(Phone.code(FIRE), () -> Phone.pixel(keyX, keyY) != KEY);
        Phone.waitFor(() -> Phone.pixel(24 + 51 + 15, 54 + 15) == 0xFF6496);
        Phone.press(Phone.code(FIRE), () -> Phone.menuOpen(7));
        Phone.choose(6, () -> Phone.menuOpen(5));
    }

    @Test
    public void exitAsksFirstAndEndsOnYes()
    {
        Phone.choose(4, () -> Phone.menuOpen(2));
        Phone.choose(1, () -> Phone.menuOpen(5));
        assertFalse(Phone.ended());
        exitGame();
    }

    private static void exitGame()
    {
        Phone.choose(4, () -> Phone.menuOpen(2));
        Phone.choose(0, Phone::ended);
    }

    /** From the main menu, picks a picture and waits for its bonus key at (keyX, keyY). */
    private static void startRound(int picture, final int keyX, final int keyY)
    {
        if (!Phone.menuOpen(7))
            Phone.choose(0, () -> Phone.menuOpen(7));
        Phone.choose(picture, () -> Phone.pixel(24 + keyX + 12, keyY + 12) == KEY);
    }

    /** Starts a round of a size and plays on past the bonus show and the intro until the cursor shows. */
    private static void playRound(int picture, int size, final int keyX, final int keyY)
    {
        startRound(picture, keyX, keyY);
        skipShows(size, keyX, keyY);
    }

    /** Plays on past the bonus key at (keyX, keyY) and the intro until the cursor of a board of a size shows. */
    private static void skipShows(int size, final int keyX, final int keyY)
    {
        Phone.press(Phone.code(FIRE), () -> Phone.pixel(24 + keyX + 12, keyY + 12) != KEY);
        final int tile = 120 / size;
        Phone.press(Phone.code(FIRE), () -> Phone.pixel(28 + (size - 2) * tile, 24 + (size - 1) * tile) == WHITE);
    }

    /** The board as it shows, a tile number for each cell, row by row, and 8 for the hole. */
    private static String board()
    {
        StringBuilder board = new StringBuilder();
        for (int cell = 0; cell < 9; cell++)
        {
            int colour = centre(cell), tile = 0;
            while (tile < 8 && CELLS[tile] != colour)
                tile++;
            assertTrue(tile < 8 || colour == BLACK);
            board.append(tile);
        }
        return board.toString();
    }

    /** The boards from a 3x3 board to the solved one, one slide apart, by breadth-first search; null if it can't be solved. */
    private static List<String> solve(String start)
    {
        Map<String, String> from = new HashMap<String, String>();
        ArrayDeque<String> queue = new ArrayDeque<String>();
        from.put(start, null);
        queue.add(start);
        while (!queue.isEmpty())
        {
            String board = queue.poll();
            if (board.equals("012345678"))
            {
                List<String> path = new ArrayList<String>();
                for (; board != null; board = from.get(board))
                    path.add(0, board);
                return path;
            }
            int hole = board.indexOf('8');
            for (int cell : new int[] {hole - 3, hole + 3, hole % 3 > 0 ? hole - 1 : -1, hole % 3 < 2 ? hole + 1 : -1})
                if (cell >= 0 && cell < 9)
                {
                    char[] next = board.toCharArray();
                    next[hole] = next[cell];
                    next[cell] = '8';
                    String key = new String(next);
                    if (!from.containsKey(key))
                    {
                        from.put(key, board);
                        queue.add(key);
                    }
                }
        }
        return null;
    }

    /** A cell of the 3x3 board: its middle, and its top-left corner where the cursor's frame starts. */
    private static int centre(int cell)
    {
        return Phone.pixel(28 + 40 * (cell % 3) + 20, 24 + 40 * (cell / 3) + 20);
    }

    private static int corner(int cell)
    {
        return Phone.pixel(28 + 40 * (cell % 3), 24 + 40 * (cell / 3));
    }

    private static void leaveRound()
    {
        Phone.press(Phone.SOFT_RIGHT, () -> Phone.menuOpen(4));
        Phone.choose(2, () -> Phone.menuOpen(5));
    }

    private static byte[] options()
    {
        return (byte[]) Phone.get(Phone.screen, BinLifeScreen.class, "options");
    }

    private static int textScroll()
    {
        return (Integer) Phone.get(null, Dialogs.class, "textScroll");
    }
}
