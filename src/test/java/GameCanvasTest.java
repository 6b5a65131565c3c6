/*
 * Checks key handling on a bare GameCanvas built after an emulator starts with no game. It covers
 * how held and quick presses become the mask takePressedKeys returns, which key codes getKeyMask
 * counts as soft keys, and how the mask given to setMenu decides whether the menu command sets
 * menuPressed.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameCanvasTest
{
    private static GameCanvas canvas;

    @BeforeClass
    public static void startPhone() throws Exception
    {
        Phone.start(null);
        canvas = new GameCanvas();
    }

    @Test
    public void keysCountWhileHeldAndOnceAfterAQuickPress()
    {
        int up = canvas.getKeyCode(Canvas.UP), fire = canvas.getKeyCode(Canvas.FIRE);
        canvas.keyPressed(up);
        canvas.keyPressed(fire);
        canvas.keyReleased(fire);
        canvas.keyPressed(-6); // no game action: not a key here
        // FIRE was pressed and released before this take, yet it is still reported once, alongside
        // the held UP.
        assertEquals(1 << Canvas.UP | 1 << Canvas.FIRE, canvas.takePressedKeys());
        // The second take no longer has FIRE, but UP is still down.
        assertEquals(1 << Canvas.UP, canvas.takePressedKeys());
        canvas.keyReleased(up);
        assertEquals(0, canvas.takePressedKeys());
    }

    @Test
    public void softKeysFormTwoGroupsAndAKeyWithAGameActionIsNeverTheMenuKey()
    {
        // The two soft keys, -6 and -7, map to bits 16 and 17.
        assertEquals(1L << 16, canvas.getKeyMask(-6));
        assertEquals(1L << 17, canvas.getKeyMask(-7));
        assertEquals(0, canvas.getKeyMask(-4)); // in the second list, but RIGHT on this phone
        assertEquals(0, canvas.getKeyMask('x'));
    }

    @Test
    public void menuCommandReachesTheMenuOnlyThroughTheRightSoftKey()
    {
        // Bit 17, the right soft key, lets the menu command through.
        canvas.setMenu(1L << 17, true);
        canvas.commandAction((Command) Phone.get(canvas, GameCanvas.class, "menuCommand"), canvas);
        assertTrue(canvas.menuPressed);
        canvas.clearMenu();

        // Reset, since the first half left it true.
        canvas.menuPressed = false;
        // With only the left soft key's bit, the same command leaves menuPressed false.
        canvas.setMenu(1L << 16, true);
        canvas.commandAction((Command) Phone.get(canvas, GameCanvas.class, "menuCommand"), canvas);
        assertFalse(canvas.menuPressed);
        canvas.clearMenu();

        // without the on-screen command there is nothing to remove
        canvas.setMenu(1L << 17, false);
        canvas.clearMenu();
    }
}
