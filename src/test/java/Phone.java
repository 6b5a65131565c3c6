import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletEntry;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the game in MicroEmulator without a window, in the test JVM, and works it as a player
 * would: keys in, screen and state out.
 */
final class Phone
{
    static final int SOFT_RIGHT = -7;

    static BinLifeMidlet midlet;
    static BinLifeScreen screen;

    /** Starts the emulator; with a descriptor (jad lines) it also starts the game. */
    static void start(String[] jad, String... args) throws Exception
    {
        System.setProperty("java.awt.headless", "true");
        ArrayList<String> all = new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system"));
        all.addAll(Arrays.asList(args));
        if (jad != null)
        {
            File file = File.createTempFile("binlife", ".jad");
            file.deleteOnExit();
            FileWriter out = new FileWriter(file);
            for (String line : jad)
                out.write(line + "\n");
            out.close();
            all.addAll(Arrays.asList("--propertiesjad", file.getPath(), "BinLifeMidlet"));
        }
        Headless.main(all.toArray(new String[0]));
        if (jad != null)
        {
            // the launcher lists the game, so a player can start it again after it ends
            Launcher.addMIDletEntry(new MIDletEntry("BinLife", BinLifeMidlet.class));
            attach();
        }
    }

    /** Waits for a newly started game and its canvas. */
    static void attach()
    {
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof BinLifeMidlet && MIDletBridge.getCurrentMIDlet() != midlet);
        midlet = (BinLifeMidlet) MIDletBridge.getCurrentMIDlet();
        waitFor(() -> current() instanceof BinLifeScreen);
        screen = (BinLifeScreen) current();
    }

    /** What the running MIDlet shows; asked of its display access, so no display is made. */
    static Object current()
    {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        DisplayAccess display = access == null ? null : access.getDisplayAccess();
        return display == null ? null : display.getCurrent();
    }

    static boolean ended()
    {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /** Starts the game again from the launcher once it has ended, and waits for its splash. */
    static void restart()
    {
        relaunch();
        splash();
    }

    private static void relaunch()
    {
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher && current() != null);
        press(-5, () -> true);
        attach();
    }

    /**
     * Waits for the splash image. MicroEmulator looks a MIDlet's resources up through the MIDlet
     * that startApp made current; the game loads the image on its own thread, which now and then
     * gets there first and then shows the "Intro failed." screen. The game is then started again.
     */
    static void splash()
    {
        for (int tries = 1; ; tries++)
        {
            waitFor(() -> pixel(88, 88) == 0x0050A0 || pixel(0, 0) == 0x0000FF);
            if (pixel(0, 0) != 0x0000FF || tries == 3)
                return;
            press(code(Canvas.FIRE), Phone::ended);
            relaunch();
        }
    }

    static int code(int gameAction)
    {
        return screen.getKeyCode(gameAction);
    }

    /** Holds a key down until the game shows its effect, then lets the game see it released. */
    static void press(int keyCode, BooleanSupplier effect)
    {
        DisplayAccess keys = MIDletBridge.getMIDletAccess().getDisplayAccess();
        keys.keyPressed(keyCode);
        waitFor(effect);
        keys.keyReleased(keyCode);
        if (!ended())
            frames(2);
    }

    /** Waits until the game loop has gone through the given number of frames. */
    static void frames(int count)
    {
        for (int i = 0; i < count; i++)
        {
            final long last = (Long) get(screen, GameCanvas.class, "lastTime");
            waitFor(() -> (Long) get(screen, GameCanvas.class, "lastTime") != last);
        }
    }

    /** The items of the open menu, or null while none is open. */
    static String[] menu()
    {
        return (String[]) get(null, Dialogs.class, "menuItems");
    }

    static boolean menuOpen(int items)
    {
        String[] menu = menu();
        return menu != null && menu.length == items;
    }

    /** Moves the cursor of the open menu down to an item. */
    static void select(final int item)
    {
        while (Dialogs.getSelectedItem() != item)
        {
            final int next = (Dialogs.getSelectedItem() + 1) % Dialogs.getItemCount();
            press(code(Canvas.DOWN), () -> Dialogs.getSelectedItem() == next);
        }
    }

    /** Picks a menu item and waits for what it leads to. */
    static void choose(int item, BooleanSupplier effect)
    {
        select(item);
        press(code(Canvas.FIRE), effect);
    }

    /** A pixel of the canvas as the phone's display shows it, or -1 before anything is shown. */
    static int pixel(int x, int y)
    {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        J2SEMutableImage shown = (J2SEMutableImage) display.getDisplayImage();
        return shown == null ? -1 : ((BufferedImage) shown.getImage()).getRGB(x, y + display.getDisplayPaintable().y) & 0xFFFFFF;
    }

    static void waitFor(BooleanSupplier condition)
    {
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("timed out waiting");
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static Object get(Object owner, Class<?> type, String name)
    {
        try
        {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        }
        catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    static void set(Object owner, String name, Object value)
    {
        try
        {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
        }
        catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }
}
