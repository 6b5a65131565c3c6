import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Each job of the game, played through the running MIDlet on the default 176x176 canvas. */
public class GameTest
{
    private static final int BACKGROUND = 0x3C145A, KEY = 0xFAC828, WHITE = 0xFFFFFF, BLACK = 0;
    private static final int FIRE = Canvas.FIRE;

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
        Phone.press(Phone.code(FIRE), () -> Phone.pixel(24 + keyX + 12, keyY + 12) != KEY);
        final int tile = 120 / size;
        Phone.press(Phone.code(FIRE), () -> Phone.pixel(28 + (size - 2) * tile, 24 + (size - 1) * tile) == WHITE);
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
