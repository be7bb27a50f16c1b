/*
 * Stand-in for the platform's permission data: what the current user of a run may do. By default
 * the user may do everything; a run may narrow it to permission items and dimension values.
 */
package kd.bos.stub;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class Permissions {

    private static boolean all = true;
    private static final Set<String> ITEMS = new HashSet<>();
    private static final Map<String, Set<String>> DIMS = new HashMap<>();

    private Permissions() {
    }

    public static void reset() {
        all = true;
        ITEMS.clear();
        DIMS.clear();
    }

    /** Narrows the current user to these permission items and dimension values. */
    public static void restrict(Set<String> items, Map<String, Set<String>> dims) {
        all = false;
        ITEMS.clear();
        ITEMS.addAll(items);
        DIMS.clear();
        DIMS.putAll(dims);
    }

    public static boolean isAll() {
        return all;
    }

    public static boolean hasItem(String entity, String permItem) {
        return all || ITEMS.contains(permItem) || ITEMS.contains(entity + "/" + permItem);
    }

    public static Set<String> dimValues(String dimension) {
        return new HashSet<>(DIMS.getOrDefault(dimension, Set.of()));
    }
}
