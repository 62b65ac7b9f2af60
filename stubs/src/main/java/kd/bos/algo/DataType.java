/*
 * Stand-in of the host platform's algo engine (kd.bos.algo), written from what the project calls:
 * the column types of a RowMeta. A type converts a value to its Java class (used by builders,
 * collectors and Row getters); two types are equal when they are of the same kind.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Each constant carries a kind string, and convert switches on that string, so any kind the switch
 * does not name, as with DateType, falls to the date branch. That branch keeps a Date as it is and
 * parses text longer than ten characters with a time of day, shorter text as a date alone. Expr
 * reuses convert for its decimal arithmetic, its text comparisons and its like matching.
 */
public abstract class DataType {

    public static final DataType StringType = new kd.bos.algo.datatype.StringType();
    public static final DataType LongType = new DataType("Long") { };
    public static final DataType IntegerType = new DataType("Integer") { };
    public static final DataType BigDecimalType = new kd.bos.algo.datatype.BigDecimalType();
    public static final DataType BooleanType = new DataType("Boolean") { };
    public static final DataType DateType = new DataType("Date") { };

    private final String kind;

    protected DataType(String kind) {
        this.kind = kind;
    }

    boolean isNumeric() {
        return "Long".equals(kind) || "Integer".equals(kind) || "BigDecimal".equals(kind);
    }

    boolean isDecimal() {
        return "BigDecimal".equals(kind);
    }

    /** The value as this type's Java class; null stays null, an impossible conversion is refused. */
    Object convert(Object v) {
        if (v == null) {
            return null;
        }
        try {
            switch (kind) {
                case "String":
                    return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
                case "Long":
                    return v instanceof Long ? v : v instanceof Number ? Long.valueOf(((Number) v).longValue())
                            : v instanceof String ? Long.valueOf(new BigDecimal(((String) v).trim()).longValue()) : fail(v);
                case "Integer":
                    return v instanceof Integer ? v : v instanceof Number ? Integer.valueOf(((Number) v).intValue())
                            : v instanceof String ? Integer.valueOf(new BigDecimal(((String) v).trim()).intValue()) : fail(v);
                case "BigDecimal":
                    return v instanceof BigDecimal ? v : v instanceof Double || v instanceof Float
                            ? BigDecimal.valueOf(((Number) v).doubleValue())
                            : v instanceof Number || v instanceof String ? new BigDecimal(v.toString().trim()) : fail(v);
                case "Boolean":
                    if (v instanceof Boolean) {
                        return v;
                    }
                    if (v instanceof Number) {
                        return new BigDecimal(v.toString()).signum() != 0;
                    }
                    String s = v.toString().trim();
                    return "true".equalsIgnoreCase(s) || "1".equals(s) ? Boolean.TRUE
                            : "false".equalsIgnoreCase(s) || "0".equals(s) ? Boolean.FALSE : fail(v);
                default:
                    if (v instanceof Date) {
                        return v;
                    }
                    if (v instanceof String) {
                        String d = ((String) v).trim();
                        return new SimpleDateFormat(d.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(d);
                    }
                    return fail(v);
            }
        } catch (NumberFormatException | ParseException e) {
            return fail(v);
        }
    }

    private Object fail(Object v) {
        throw new AlgoException("cannot convert " + v.getClass().getSimpleName() + " '" + v + "' to " + kind);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataType && ((DataType) o).kind.equals(kind);
    }

    @Override
    public int hashCode() {
        return kind.hashCode();
    }

    @Override
    public String toString() {
        return kind + "Type";
    }
}
