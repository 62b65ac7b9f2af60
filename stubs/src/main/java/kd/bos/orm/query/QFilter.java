// Stand-in of the host platform (kd.bos), written from what the project calls.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.orm.MemoryStore;

/**
 * A condition "property operator value" on a store entity; the property may walk references
 * ("material.number"). Operators: = != > >= < <= in like; any other is refused at construction, as
 * a database refuses malformed SQL. and/or change this filter into (this op other) and return it.
 * A Character value compares as its one-letter string; a number and a number or digit string compare
 * numerically; an empty (null) value matches no comparison.
 */
public class QFilter {
    private static final Set<String> OPERATORS = Set.of("=", "!=", ">", ">=", "<", "<=", "in", "like");
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        String op = cp == null ? null : cp.trim().toLowerCase();
        if (op == null || !OPERATORS.contains(op)) {
            throw new IllegalArgumentException("QFilter: unsupported operator \"" + cp + "\" on " + property);
        }
        if (property == null || property.isBlank()) {
            throw new IllegalArgumentException("QFilter: no property for operator " + cp);
        }
        this.property = property.trim();
        this.cp = op;
        this.value = value instanceof Character ? value.toString() : value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {Boolean.TRUE, filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {Boolean.FALSE, filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Evaluates the filter on one stored row; valueOf gives the row's value of a property path. */
    public boolean test(Function<String, Object> valueOf) {
        // Evaluated in memory with the rules of compare, where the platform turns the filter into
        // a database condition. Nested filters fold left to right on the running result, with no
        // precedence of and over or. For example, x.or(y).and(z) with x true, y false and z false
        // gives (true or false) and false = false, where and-first precedence would give true.
        boolean result = matches(valueOf.apply(property));
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(valueOf);
            result = (Boolean) nest[0] ? result && other : result || other;
        }
        return result;
    }

    private boolean matches(Object v) {
        if ("in".equals(cp)) {
            for (Object item : items(value)) {
                if (Integer.valueOf(0).equals(compare(v, item))) {
                    return true;
                }
            }
            return false;
        }
        if ("like".equals(cp)) {
            return v != null && value != null && likePattern(value.toString()).matcher(v.toString()).matches();
        }
        Integer c = compare(v, value);
        if (c == null) {
            return false;
        }
        switch (cp) {
            case "=": return c == 0;
            case "!=": return c != 0;
            case ">": return c > 0;
            case ">=": return c >= 0;
            case "<": return c < 0;
            default: return c <= 0;
        }
    }

    private static List<Object> items(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        List<Object> list = new ArrayList<>();
        if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    /**
     * Only % is a wildcard here, and every other piece is quoted, so _ matches a literal
     * underscore, where SQL LIKE reads it as any one character. For example, "A%1" becomes
     * \QA\E.*\Q1\E and matches "AB1".
     */
    private static Pattern likePattern(String like) {
        return Pattern.compile(String.join(".*", Arrays.stream(like.split("%", -1)).map(Pattern::quote)
                .toArray(String[]::new)), Pattern.DOTALL);
    }

    /** Null when either value is empty. */
    private static Integer compare(Object a, Object b) {
        a = a instanceof Character ? a.toString() : a;
        b = b instanceof Character ? b.toString() : b;
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = date(a);
            Date y = date(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = bool(a);
            Boolean y = bool(b);
            if (x != null && y != null) {
                return Boolean.compare(x, y);
            }
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object o) {
        if (o instanceof Number) {
            return new BigDecimal(o.toString());
        }
        String s = o.toString().trim();
        return s.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(s) : null;
    }

    private static Date date(Object o) {
        return o instanceof Date ? (Date) o : MemoryStore.parseDate(o.toString());
    }

    private static Boolean bool(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        String s = o.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s) ? Boolean.TRUE
                : "0".equals(s) || "false".equalsIgnoreCase(s) ? Boolean.FALSE : null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " "
                + (value != null && value.getClass().isArray() ? items(value) : value));
        for (Object[] nest : nests) {
            sb.insert(0, "(").append((Boolean) nest[0] ? " and " : " or ").append(nest[1]).append(")");
        }
        return sb.toString();
    }
}
