/*
 * Builds SlidingPuzzle objects directly, with no pictures, and checks the shuffled deal, the
 * misplaced count, a finishing slide and cursor movement. Private fields are read and set by
 * reflection through Phone.get and Phone.set. Input goes through key(), which sends no keys for
 * one update and then the given keys for the next, so each key arrives as a new press.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SlidingPuzzleTest
{
    private static final int UP = 1 << Canvas.UP, DOWN = 1 << Canvas.DOWN, LEFT = 1 << Canvas.LEFT,
        RIGHT = 1 << Canvas.RIGHT, FIRE = 1 << Canvas.FIRE;

    @BeforeClass
    public static void startPhone() throws Exception
    {
        Phone.start(null);
    }

    @Test
    public void setupShufflesTheTilesWithTheHoleBottomRightCountsTheMisplacedAndDealsOnlySolvableBoards() throws Exception
    {
        SlidingPuzzle puzzle = puzzle(4);
        int[][] board = (int[][]) Phone.get(puzzle, SlidingPuzzle.class, "board");
        boolean[] seen = new boolean[15];
        int misplaced = 0;
        for (int y = 0; y < 4; y++)
            for (int x = 0; x < 4; x++)
            {
                // Only the low 8 bits are compared; the hole reads 0xFF there.
                int tile = board[y][x] & 0xFF;
                if (x == 3 && y == 3)
                    assertEquals(0xFF, tile);
                else
                {
                    assertFalse(seen[tile]);
                    seen[tile] = true;
                    // Tile t belongs at row-major index t, for example tile 5 at x 1, y 1.
                    misplaced += tile != y * 4 + x ? 1 : 0;
                }
            }
        assertEquals(misplaced, Phone.get(puzzle, SlidingPuzzle.class, "misplaced"));

        // with the hole in its home corner only an even count of inversions can be solved
        for (int deal = 0; deal < 40; deal++)
        {
            // A fresh deal each time, so forty shuffles are checked.
            board = (int[][]) Phone.get(puzzle(4), SlidingPuzzle.class, "board");
            int inversions = 0;
            // Walks the 15 tile cells in row-major order, skipping the bottom-right hole, and
            // counts each pair where a larger tile comes first.
            for (int i = 0; i < 15; i++)
                for (int j = i + 1; j < 15; j++)
                    inversions += (board[i / 4][i % 4] & 0xFF) > (board[j / 4][j % 4] & 0xFF) ? 1 : 0;
            assertEquals(0, inversions % 2);
        }
    }

    @Test
    public void oneMoveFromSolvedIsSolvedByThatMoveAndEachSlideUpdatesTheCount() throws Exception
    {
        // solved but for tile 7, right of the hole, where the cursor is
        SlidingPuzzle puzzle = puzzle(3);
        Phone.set(puzzle, "board", new int[][] {{0, 1, 2}, {3, 4, 5}, {6, 0xFF, 7}});
        // Only the columns change; the rows stay where setup put them, row 2 on a 3x3 board.
        Phone.set(puzzle, "emptyX", 1);
        Phone.set(puzzle, "cursorX", 2);
        // Matches the board as set: only tile 7 is away from home.
        Phone.set(puzzle, "misplaced", 1);

        // Tile 7 slides left into the hole, so nothing is misplaced and the puzzle reports solved.
        slide(puzzle);
        assertTrue(puzzle.solved);
        assertEquals(0, Phone.get(puzzle, SlidingPuzzle.class, "misplaced"));
        // The next FIRE slides a tile out of its home, and the count goes back to 1.
        slide(puzzle);
        assertEquals(1, Phone.get(puzzle, SlidingPuzzle.class, "misplaced"));
    }

    @Test
    public void edgeKeysAndTwoNewKeysInOneFrameLeaveTheCursor() throws Exception
    {
        // the hole is bottom-right with the cursor left of it
        SlidingPuzzle puzzle = puzzle(4);
        // The cursor only picks cells next to the hole at 3,3: RIGHT and DOWN have no neighbour
        // there, and UP | LEFT is two new keys at once, so none of them moves it.
        key(puzzle, RIGHT);
        key(puzzle, DOWN);
        key(puzzle, UP | LEFT);
        assertCursor(puzzle, 2, 3);
        // UP picks the neighbour above the hole.
        key(puzzle, UP);
        assertCursor(puzzle, 3, 2);
    }

    private static SlidingPuzzle puzzle(int size) throws Exception
    {
        // setup deals a new shuffled board; the puzzle is not drawn in these tests.
        SlidingPuzzle puzzle = new SlidingPuzzle(128, 176, 0, size, new Image[0], null, null, false);
        puzzle.setup();
        return puzzle;
    }

    private static void key(SlidingPuzzle puzzle, int keys) throws Exception
    {
        // Clearing the keys first makes the next keys count as new presses.
        puzzle.setKeys(0);
        puzzle.update();
        puzzle.setKeys(keys);
        puzzle.update();
    }

    /** FIRE, then the frames of the slide with no key. */
    private static void slide(SlidingPuzzle puzzle) throws Exception
    {
        key(puzzle, FIRE);
        // The test expects the slide to finish within these eight idle frames, before the board is
        // read.
        for (int i = 0; i < 8; i++)
            key(puzzle, 0);
    }

    private static void assertCursor(SlidingPuzzle puzzle, int x, int y)
    {
        assertEquals(x, Phone.get(puzzle, SlidingPuzzle.class, "cursorX"));
        assertEquals(y, Phone.get(puzzle, SlidingPuzzle.class, "cursorY"));
    }
}
