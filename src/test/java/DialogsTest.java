/*
 * Works Dialogs directly on an emulator started without a game, with no game loop running. It
 * covers menu navigation, cursor placement, text drawing, text box scrolling and the error screen.
 * Keys are passed as bit masks of 1 << game action, so several keys combine with |. Dialogs keeps
 * its state in static fields: the menu tests open with initMenu and end with releaseMenu, and the
 * scroll values are read back by reflection through Phone.get.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class DialogsTest
{
    /**
     * One bit per game action, the form that updateMenu and updateTextScroll take and that
     * GameCanvas.takePressedKeys returns.
     */
    private static final int UP = 1 << Canvas.UP, DOWN = 1 << Canvas.DOWN, LEFT = 1 << Canvas.LEFT,
        RIGHT = 1 << Canvas.RIGHT, FIRE = 1 << Canvas.FIRE;
    private static Animation font;

    @BeforeClass
    public static void startPhone() throws Exception
    {
        Phone.start(null);
        // One font strip shared by every drawing call in these tests.
        font = new Animation("/Font.png", 16, 6);
    }

    @Test
    public void menuWrapsMovesOncePerNewPressAndFireReturnsTheItem() throws Exception
    {
        // the last item has no trailing newline, so it is dropped
        Dialogs.initMenu("A\nB\nC\nD", 0, 0, 0, 100, 100, 20, 3, font, -1, 4, new Animation("/MenuHighlight.png", 5, 1), 10, 3);
        assertEquals(3, Dialogs.getItemCount());
        assertEquals(-1, Dialogs.updateMenu(FIRE)); // held when the menu opened
        // UP from item 0 wraps round to the last item, 2 of 3.
        Dialogs.updateMenu(UP);
        assertEquals(2, Dialogs.getSelectedItem());
        // UP is still held, and a held key moves the cursor only once, so it stays on 2.
        Dialogs.updateMenu(UP);
        assertEquals(2, Dialogs.getSelectedItem());
        // Sending 0 releases the key, so the DOWN that follows counts as a new press: 2 + 1 wraps
        // to 0.
        Dialogs.updateMenu(0);
        Dialogs.updateMenu(DOWN);
        assertEquals(0, Dialogs.getSelectedItem());
        // FIRE is now a new press, so updateMenu returns the selected index.
        assertEquals(0, Dialogs.updateMenu(FIRE));
        // Closes the menu before the next test opens its own.
        Dialogs.releaseMenu();
    }

    @Test
    public void aSingleCursorStandsAtTheLeftOrRightEdgeOrInTheMiddle() throws Exception
    {
        Animation cursor = new Animation("/MenuHighlight.png", 5, 1);
        Graphics g = Image.createImage(100, 100).getGraphics();
        int[] aligns = {Graphics.LEFT, Graphics.RIGHT, 0};
        // LEFT puts the cursor at the box's left edge, RIGHT at 100 minus its width, and neither
        // one centres it on 50.
        int[] xs = {0, 100 - cursor.getWidth(), 50 - cursor.getWidth() / 2};
        for (int i = 0; i < aligns.length; i++)
        {
            Dialogs.initMenu("A\n", 0, 0, 0, 100, 100, Graphics.TOP | Graphics.LEFT, 3, font, -1, 4, cursor, 10, aligns[i]);
            // drawMenu moves the cursor animation to where it draws it, so the cursor's x can be
            // read back.
            Dialogs.drawMenu(g, true);
            assertEquals(xs[i], cursor.getX());
        }
        Dialogs.releaseMenu();
    }

    @Test
    public void drawTextSkipsCharactersOutsideItsRangesAndReturnsTheWidth()
    {
        Image image = Image.createImage(40, 10);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 40, 10);
        // Only A and b are drawn, each 8 px plus the 1 passed last, so the two Cyrillic characters
        // add no width.
        assertEquals(2 * (8 + 1), Dialogs.drawText(g, "Ab\u0410\u0450", 0, 0, Graphics.TOP | Graphics.LEFT, font, 1));
        int[] row = new int[40];
        image.getRGB(row, 0, 40, 0, 5, 40, 1);
        // The first glyph spans 0 to 7 and its gap is 8, so the second glyph spans 9 to 16. Pixel
        // 16 is lit by b and pixel 17 is the gap after it, which stays black.
        assertEquals(0xFFFFFF, row[16] & 0xFFFFFF);
        assertEquals(0, row[17] & 0xFFFFFF);
    }

    @Test
    public void textBoxStopsAtItsScrollLimitsAndKeepsItsSpeedWithinOneToALine()
    {
        // ten lines of 10 px in a 60 px box: from two lines above the top down to -(100 - 42)
        Dialogs.initTextBox("1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n", 0, 0, 100, 60, 20, font, -1, 0);
        for (int i = 0; i < 30; i++)
            Dialogs.updateTextScroll(UP);
        assertEquals(20, Phone.get(null, Dialogs.class, "textScroll"));
        for (int i = 0; i < 60; i++)
            Dialogs.updateTextScroll(DOWN);
        assertEquals(-58, Phone.get(null, Dialogs.class, "textScroll"));

        // Alternating with 0 makes three new LEFT presses; each lowers the step until it stops at
        // 1. No confirm key, so each call returns false.
        for (int i = 0; i < 5; i++)
            assertFalse(Dialogs.updateTextScroll(i % 2 == 0 ? LEFT : 0));
        assertEquals(1, Phone.get(null, Dialogs.class, "textScrollStep"));
        // Fifteen new RIGHT presses raise the step, but it stops at 10, one line of text.
        for (int i = 0; i < 30; i++)
            Dialogs.updateTextScroll(i % 2 == 0 ? RIGHT : 0);
        assertEquals(10, Phone.get(null, Dialogs.class, "textScrollStep"));

        assertTrue(Dialogs.updateTextScroll(FIRE));
        // FIRE held from the call before is not a new press, so it confirms nothing.
        assertFalse(Dialogs.updateTextScroll(FIRE));
    }

    @Test
    public void unknownErrorIdFallsBackToTheGenericMessage()
    {
        GameCanvas canvas = new GameCanvas();
        canvas.menuPressed = true; // the error screen returns at once instead of waiting for a key
        // An id with no message of its own draws exactly the runtime error screen.
        assertArrayEquals(errorScreen(canvas, Dialogs.ERROR_RUNTIME), errorScreen(canvas, 99));
        // A known id draws different pixels, so the match above is not just every error screen
        // looking alike.
        assertFalse(Arrays.equals(errorScreen(canvas, 8), errorScreen(canvas, 99)));
    }

    private static int[] errorScreen(GameCanvas canvas, int id)
    {
        // The image matches the canvas, so the whole error screen is compared.
        int width = canvas.getWidth(), height = canvas.getHeight();
        Image image = Image.createImage(width, height);
        Dialogs.drawError(canvas, image.getGraphics(), id, null);
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, 0, 0, width, height);
        return rgb;
    }
}
