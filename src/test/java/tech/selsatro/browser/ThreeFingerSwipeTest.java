/*
 * The rules of the three-finger swipe, each case from a fresh start at density 1 (threshold 64).
 */
package tech.selsatro.browser;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Tests ThreeFingerSwipe directly: begin records pointers 4, 5 and 6 at x 100, 200, 300, y 500,
 * time 1000 and density 1, and move reports true once all three travel together past the
 * threshold. Each case calls begin again, and passes() shows whether a dropped gesture stays
 * dropped.
 */
public class ThreeFingerSwipeTest {
    final ThreeFingerSwipe swipe = new ThreeFingerSwipe();

    void begin() { swipe.begin(new int[]{4, 5, 6}, new float[]{100, 200, 300}, new float[]{500, 500, 500}, 1000, 1f); }

    /**
     * Each finger gets its own dx; all three share one dy.
     */
    boolean move(long now, int[] ids, float dx0, float dx1, float dx2, float dy) {
        return swipe.move(ids, new float[]{100 + dx0, 200 + dx1, 300 + dx2}, new float[]{500 + dy, 500 + dy, 500 + dy}, now);
    }

    /** A move past the threshold, with the pointers in another order, that succeeds after begin(). */
    boolean passes() { return swipe.move(new int[]{6, 4, 5}, new float[]{400, 200, 300}, new float[]{510, 510, 510}, 1200); }

    @Test
    public void swipeIsDroppedOnTimeoutDriftOppositeFingersOrALostPointer() {
        begin();
        assertFalse(move(2501, new int[]{4, 5, 6}, 100, 100, 100, 0));
        assertFalse(passes());

        begin();
        assertFalse(move(1200, new int[]{4, 5, 6}, 100, 100, 100, 51));
        assertFalse(passes());

        begin();
        assertFalse(move(1200, new int[]{4, 5, 6}, 100, -100, 100, 0));
        assertFalse(passes());

        begin();
        assertFalse(move(1200, new int[]{4, 5, 7}, 100, 100, 100, 0));
        assertFalse(passes());
    }

    @Test
    public void swipeWaitsForTheThresholdAndReportsOnlyOnce() {
        begin();
        // Every finger must reach the threshold: with one finger at -63 nothing fires, and at -64
        // on each it fires.
        assertFalse(move(1100, new int[]{4, 5, 6}, -70, -63, -70, 31));
        assertTrue(move(1200, new int[]{4, 5, 6}, -64, -64, -64, 32));
        assertFalse(passes());

        begin();
        assertTrue(passes());
    }
}
