import static org.junit.Assert.*;

import org.junit.Test;

/** The optional descriptor attributes: WAP-Link adds "more games" before EXIT, Options-UseCL sets the soft keys. */
public class DescriptorTest
{
    @Test
    public void descriptorAddsMoreGamesAndSetsTheSoftKeyDefault() throws Exception
    {
        Phone.start(new String[] {"MIDlet-Name: BinLife", "WAP-Link: more-games", "Options-UseCL: yes"});
        Phone.splash();
        Phone.waitFor(() -> Phone.menuOpen(6));
        assertEquals(1, ((byte[]) Phone.get(Phone.screen, BinLifeScreen.class, "options"))[1]);

        Phone.choose(5, () -> Phone.menuOpen(2));
        Phone.choose(0, Phone::ended);
    }
}
