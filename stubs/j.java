import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the start-up module from outside the project that BinLifeMidlet creates at every
 * startApp. The game calls none of its members, so this plain stand-in only has the constructor.
 */
public class j
{
    public j( MIDlet midlet )
    {
    }
}
