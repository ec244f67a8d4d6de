/*
 * Tracks a three-pointer horizontal swipe. begin stores the pointer ids and start points, and each
 * move call matches the current pointers by id. move reports true once all three have travelled
 * the threshold in the same horizontal direction. The gesture is dropped on timeout, a lost
 * pointer, too much vertical drift or disagreeing directions.
 */
package tech.selsatro.browser;

final class ThreeFingerSwipe {
    private final int[] ids = new int[3];
    private final float[] startX = new float[3];
    private final float[] startY = new float[3];
    private float distance;
    private long started;
    private boolean active;

    void begin(int[] pointerIds, float[] xs, float[] ys, long startedAt, float density) {
        System.arraycopy(pointerIds, 0, ids, 0, 3);
        System.arraycopy(xs, 0, startX, 0, 3);
        System.arraycopy(ys, 0, startY, 0, 3);
        started = startedAt;
        // The threshold scales with screen density; a density of 2 gives 128.
        distance = 64f * density;
        active = true;
    }

    void cancel() {
        active = false;
    }

    boolean move(int[] pointerIds, float[] xs, float[] ys, long now) {
        if (!active) return false;
        if (now - started > 1500) {
            cancel();
            return false;
        }
        boolean ready = true;
        int direction = 0;
        for (int i = 0; i < 3; i++) {
            int index = -1;
            for (int j = 0; j < 3; j++) if (pointerIds[j] == ids[i]) index = j;
            if (index < 0) {
                cancel();
                return false;
            }
            float dx = xs[index] - startX[i];
            float dy = ys[index] - startY[i];
            // The allowed vertical drift is the larger of half the threshold or half the
            // horizontal travel; with distance 128 and dx 300 the limit is 150.
            if (Math.abs(dy) > Math.max(distance / 2f, Math.abs(dx) * 0.5f)) {
                cancel();
                return false;
            }
            if (Math.abs(dx) < distance) {
                ready = false;
                continue;
            }
            int nextDirection = dx > 0 ? 1 : -1;
            if (direction != 0 && direction != nextDirection) {
                cancel();
                return false;
            }
            direction = nextDirection;
        }
        // A success also deactivates the swipe, so it reports true only once.
        if (ready) cancel();
        return ready;
    }
}
