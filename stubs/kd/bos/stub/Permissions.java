/*
 * Stand-in for the platform's permission data: what the current user of a run may do. By default
 * the user may do everything; a run may narrow it to dimension values and take permission items away.
 */
package kd.bos.stub;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class Permissions {

    private static boolean all = true;
    private static final Map<String, Set<String>> DIMS = new HashMap<>();
    private static final Set<String> DENIED_ITEMS = new HashSet<>();

    private Permissions() {
    }

    public static void reset() {
        all = true;
        DIMS.clear();
        DENIED_ITEMS.clear();
    }

    /** Takes these permission items from the current user. */
    public static void deny(Set<String> permItemIds) {
        DENIED_ITEMS.addAll(permItemIds);
    }

    /** A permission item the user holds: every item, or those of the dimension "permitems" once narrowed, less the items taken away. */
    public static boolean holds(String permItemId) {
        return (all || DIMS.getOrDefault("permitems", Set.of()).contains(permItemId)) && !DENIED_ITEMS.contains(permItemId);
    }

    /** Narrows the current user to these dimension values. */
    public static void restrict(Map<String, Set<String>> dims) {
        all = false;
        DIMS.clear();
        DIMS.putAll(dims);
    }

    public static boolean isAll() {
        return all;
    }

    public static Set<String> dimValues(String dimension) {
        return new HashSet<>(DIMS.getOrDefault(dimension, Set.of()));
    }
}
