/*
 * Builds small ChainScore groups from bare tiles with chosen values and states and checks
 * computeScore against fixed figures for plain, twin, star and pearl groups, for rings and for
 * repeated calls. The score scales with the static HexicBoard.level, so each test starts from the
 * reset that levelOne makes.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * ChainScore.computeScore: what a cleared group or a ring is worth.
 */
public class ChainScoreTest {

    /**
     * Tiles are made with no board; only their value and state are set before each is added to the
     * chain.
     */
    private static ChainScore group(int[] values, int[] states) {
        ChainScore chain = new ChainScore();
        for (int i = 0; i < values.length; i++) {
            Tile t = new Tile(null, i, 1);
            t.tileValue = (byte) values[i];
            t.tileState = (byte) states[i];
            chain.addTile(t);
        }
        return chain;
    }

    @Before
    public void levelOne() {
        // The level is static and the first test raises it to 2, so without this reset the level-1
        // figures below would come out doubled.
        HexicBoard.level = 1;
    }

    @Test
    public void groupsScoreByTheirKindAndSizeTimesTheLevel() {
        HexicBoard.level = 2;
        // Four plain tiles at level 2 give 20, which is (4 - 2) * 5 * 2, the twin-free form of the
        // mixed-group note below.
        assertEquals(20, group(new int[] {3, 3, 3, 3}, new int[] {1, 1, 1, 1}).computeScore());
        assertEquals(200, group(new int[] {1, 2, 3}, new int[] {2, 2, 2}).computeScore());
        assertEquals(5000, group(new int[] {8, 8, 8}, new int[] {1, 1, 1}).computeScore());
        assertEquals(50000, group(new int[] {9, 9, 9}, new int[] {1, 1, 1}).computeScore());
        // each twin in a mixed group doubles it: (4 - 2) * 5 * 2 * 2 at level 2
        assertEquals(80, group(new int[] {3, 3, 3, 3}, new int[] {2, 2, 1, 1}).computeScore());
        ChainScore combo = group(new int[] {3, 3, 3}, new int[] {1, 1, 1});
        combo.multiplier = 2;
        assertEquals(30, combo.computeScore());
    }

    @Test
    public void ringsScoreByTheirValueAndTheirCentre() {
        int[][] cases = {{8, 9, 15000}, {8, 8, 10000}, {8, 0, 10000}, {9, 9, 50000}, {9, 8, 75000}, {9, 0, 50000},
            {4, 9, 2500}, {4, 8, 1500}, {4, 2, 1000}};
        for (int i = 0; i < cases.length; i++) {
            // Each case row is value, kind and expected score; the six plain tiles never change,
            // so only those two fields move the result.
            ChainScore ring = group(new int[] {1, 1, 1, 1, 1, 1}, new int[] {1, 1, 1, 1, 1, 1});
            ring.ring = true;
            ring.value = cases[i][0];
            ring.kind = (byte) cases[i][1];
            assertEquals(cases[i][2], ring.computeScore());
        }
        ChainScore twinRing = group(new int[] {1, 1}, new int[] {2, 2});
        twinRing.ring = true;
        assertEquals(4000, twinRing.computeScore());
    }

    @Test
    public void theFirstPositiveScoreIsKept() {
        ChainScore chain = group(new int[] {3, 3}, new int[] {1, 1});
        // Two tiles score 0 at level 1; a third makes 5, that is (3 - 2) * 5 * 1, and the same
        // figure is expected again after one more tile.
        assertEquals(0, chain.computeScore());
        Tile t = new Tile(null, 5, 1);
        t.tileValue = 3;
        chain.addTile(t);
        assertEquals(5, chain.computeScore());
        chain.addTile(t);
        assertEquals(5, chain.computeScore());
    }
}
