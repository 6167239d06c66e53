/*
 * Counts, per thread, how many area effects are open, so code running between beginAreaEffect and
 * its matching endAreaEffect sees isAreaEffect return true.
 */
package plugin.siren.Utils.Oath;

/**
 * Per-thread nesting counter that marks code running inside an area effect.
 */
public final class AreaEffectHitTracker {

    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

    private AreaEffectHitTracker() {
    }

    public static void beginAreaEffect() {
        DEPTH.set(DEPTH.get() + 1);
    }

    public static void endAreaEffect() {
        int depth = DEPTH.get() - 1;
        // An unmatched end call on a thread at zero gives -1 and lands here too, so the count
        // never goes negative.
        if (depth <= 0) {
            DEPTH.remove();
        } else {
            DEPTH.set(depth);
        }
    }

    public static boolean isAreaEffect() {
        return DEPTH.get() > 0;
    }
}
