import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.Test;

/** A phone whose canvas is under 128x126 gets the resolution error instead of the game. */
public class SmallScreenTest
{
    @Test
    public void smallCanvasShowsTheResolutionErrorAndEndsAfterAKey() throws Exception
    {
        Phone.start(new String[] {"MIDlet-Name: BinLife"}, "--device", "devices/small.xml");
        assertTrue(Phone.screen.getWidth() < 128);

        // "Invalid resolution." is the message with seven lines: the last one shows text on the blue screen
        final int line = Math.min(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight(), Phone.screen.getHeight() / 8);
        Phone.waitFor(() -> {
            boolean text = false;
            for (int y = 6 * line; y < 7 * line; y++)
                for (int x = 2; x < 100; x++)
                    text |= Phone.pixel(x, y) != 0x0000FF;
            return Phone.pixel(0, 0) == 0x0000FF && text;
        });

        Phone.press(Phone.code(Canvas.FIRE), Phone::ended);
    }
}
