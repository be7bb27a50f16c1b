/*
 * Stand-in for the platform's query filter: a condition "property cp value" joined with others by
 * and/or, evaluated here on the stand-in store's objects. Dotted paths walk through references,
 * entries and multi-basedata items ("datastrategys.fbasedataid.id"); a condition on an entry holds
 * when any of its rows matches, and one on a bare multi-basedata property tests the ids it holds.
 * Dates compare with stored "yyyy-MM-dd" (or "yyyy-MM-dd HH:mm:ss") texts.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.stub.DataStore;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter other) {
        nests.add(new Object[]{"and", other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[]{"or", other});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether the object meets this filter; and binds before or. */
    public boolean test(DynamicObject obj) {
        boolean any = false;
        boolean all = matches(obj);
        for (Object[] nest : nests) {
            if ("or".equals(nest[0])) {
                any |= all;
                all = ((QFilter) nest[1]).test(obj);
            } else {
                all &= ((QFilter) nest[1]).test(obj);
            }
        }
        return any || all;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject obj) {
        return filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(obj));
    }

    private boolean matches(DynamicObject obj) {
        List<Object> found = new ArrayList<>();
        values(obj, property, found);
        switch (cp) {
            case "!=":
            case "<>":
                return found.stream().noneMatch(v -> same(v, value));
            case "not in":
                return found.stream().noneMatch(v -> items().stream().anyMatch(i -> same(v, i)));
            case "is null":
                return found.stream().allMatch(v -> v == null || "".equals(v) || Long.valueOf(0).equals(norm(v)));
            case "is not null":
                return found.stream().anyMatch(v -> v != null && !"".equals(v) && !Long.valueOf(0).equals(norm(v)));
            case "in":
                return found.stream().anyMatch(v -> items().stream().anyMatch(i -> same(v, i)));
            case "like":
                Pattern p = Pattern.compile(Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
                return found.stream().anyMatch(v -> v != null && p.matcher(v.toString()).matches());
            default:
                return found.stream().anyMatch(v -> compares(v));
        }
    }

    private boolean compares(Object v) {
        if ("=".equals(cp)) {
            return same(v, value);
        }
        Object a = norm(v);
        Object b = norm(value);
        if (a == null || b == null) {
            return false;
        }
        // A value and bound that are not both numbers compare as Java strings, character by
        // character and case-sensitive, so 10 against "9" gives "10" < "9". The platform's filter
        // is evaluated by the database, whose conversions and collation decide such comparisons
        // instead.
        int c = a instanceof Number && b instanceof Number
                ? new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()))
                : a.toString().compareTo(b.toString());
        switch (cp) {
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            default:
                throw new IllegalArgumentException("QFilter compare type " + cp);
        }
    }

    private Collection<?> items() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().collect(java.util.stream.Collectors.toList());
        }
        return value == null ? List.of() : List.of(value);
    }

    private static void values(Object node, String path, List<Object> out) {
        if (node instanceof DynamicObjectCollection) {
            if (((DynamicObjectCollection) node).isEmpty()) {
                out.add(null);
            }
            for (DynamicObject row : (DynamicObjectCollection) node) {
                values(row, path, out);
            }
            return;
        }
        if (!(node instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject obj = (DynamicObject) node;
        if (obj.getValues().containsKey(path)) {
            out.add(obj.get(path));
            return;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object v = obj.get(path);
            if (v instanceof DynamicObjectCollection && v.getClass() != DynamicObjectCollection.class) {
                ((DynamicObjectCollection) v).forEach(item -> out.add(item.get("fbasedataid_id")));
                if (((DynamicObjectCollection) v).isEmpty()) {
                    out.add(null);
                }
                return;
            }
            out.add(v);
            return;
        }
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        values(obj.get(head), rest, out);
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            return DataStore.toDate(v).getTime();
        }
        if (v instanceof Number && !(v instanceof BigDecimal) && !(v instanceof Double) && !(v instanceof Float)) {
            return ((Number) v).longValue();
        }
        return v;
    }

    private static boolean same(Object a, Object b) {
        Object x = norm(a);
        Object y = norm(b);
        if (x instanceof Number && y instanceof Number) {
            return new BigDecimal(x.toString()).compareTo(new BigDecimal(y.toString())) == 0;
        }
        if (x == null || y == null) {
            return x == null && (y == null || "".equals(y)) || y == null && "".equals(x);
        }
        return Objects.equals(x.toString(), y.toString());
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(property + " " + cp + " " + value);
        nests.forEach(n -> s.append(' ').append(n[0]).append(" (").append(n[1]).append(')'));
        return s.toString();
    }
}
