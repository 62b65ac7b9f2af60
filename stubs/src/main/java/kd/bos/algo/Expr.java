/*
 * Stand-in of the host platform's algo engine (kd.bos.algo), written from what the project calls:
 * the expression parser and evaluator behind select, filter and addField. Grammar, lowest first:
 * or, and, not, comparison (= != <> > >= < <= like), + -, * /, unary -, then a field name, a number
 * (0, 25, 0L, 1.5), a 'text' ('' for a quote) or a parenthesised expression. Arithmetic is decimal
 * when an operand is decimal or the operator is /, long otherwise. As in a database, arithmetic
 * with null gives null, a comparison with null is unknown (a filter drops the row), and and/or/not
 * use three-valued logic. Anything malformed is refused with an AlgoException.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Turns expression text into a typed function over a row's value array. The tokens method cuts the
 * text into kind and text pairs, Parser descends one grammar level per method and wraps each
 * operand in a new Expr, and eval runs the resulting function on a Row. Field names are resolved
 * to column indices against the RowMeta given when parsing, so an Expr reads rows laid out as that
 * meta. Result types are also fixed when parsing, so a type error such as text in arithmetic is
 * refused before any row is read. The item method adds the result name, and split cuts a list
 * before each entry is parsed.
 */
final class Expr {

    private interface Fn {
        Object eval(Object[] row);
    }

    final String name;
    final DataType type;
    private final Fn fn;

    private Expr(String name, DataType type, Fn fn) {
        this.name = name;
        this.type = type;
        this.fn = fn;
    }

    Object eval(Row r) {
        return fn.eval(r.values());
    }

    static Expr parse(String text, RowMeta meta) {
        List<String[]> toks = tokens(text);
        return new Parser(text, toks, toks.size(), meta).whole();
    }

    /** One select item: "expr" or "expr as name"; a bare field keeps its name. */
    static Expr item(String text, RowMeta meta) {
        List<String[]> toks = tokens(text);
        int n = toks.size();
        String name = text.trim();
        if (n >= 3 && isWord(toks.get(n - 2), "as") && "i".equals(toks.get(n - 1)[0]) && !keyword(toks.get(n - 1))) {
            name = toks.get(n - 1)[1];
            n -= 2;
        } else if (n == 1 && "i".equals(toks.get(0)[0])) {
            name = toks.get(0)[1];
        }
        Expr e = new Parser(text, toks, n, meta).whole();
        return new Expr(name, e.type, e.fn);
    }

    /** Splits a list on commas outside quotes and parentheses; an empty entry is refused. */
    static List<String> split(String list) {
        if (list == null) {
            throw new AlgoException("empty expression list");
        }
        List<String> out = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i <= list.length(); i++) {
            char c = i < list.length() ? list.charAt(i) : ',';
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                String part = list.substring(start, i);
                if (part.trim().isEmpty()) {
                    throw new AlgoException("empty entry in list: " + list);
                }
                out.add(part);
                start = i + 1;
            }
        }
        return out;
    }

    /** Tokens as {kind, text}: n number, s text, i name or keyword, o operator. */
    private static List<String[]> tokens(String text) {
        if (text == null) {
            throw new AlgoException("empty expression");
        }
        List<String[]> out = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int j = i + 1;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            } else if (Character.isDigit(c)) {
                while (j < text.length() && Character.isDigit(text.charAt(j))) {
                    j++;
                }
                if (j + 1 < text.length() && text.charAt(j) == '.' && Character.isDigit(text.charAt(j + 1))) {
                    j += 2;
                    while (j < text.length() && Character.isDigit(text.charAt(j))) {
                        j++;
                    }
                } else if (j < text.length() && (text.charAt(j) == 'L' || text.charAt(j) == 'l')) {
                    j++;
                }
                if (j < text.length() && (Character.isLetterOrDigit(text.charAt(j)) || text.charAt(j) == '_'
                        || text.charAt(j) == '.')) {
                    throw new AlgoException("bad number at " + i + " in: " + text);
                }
                out.add(new String[] {"n", text.substring(i, j)});
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder();
                while (true) {
                    if (j >= text.length()) {
                        throw new AlgoException("unclosed quote in: " + text);
                    }
                    if (text.charAt(j) == '\'') {
                        if (j + 1 < text.length() && text.charAt(j + 1) == '\'') {
                            sb.append('\'');
                            j += 2;
                            continue;
                        }
                        j++;
                        break;
                    }
                    sb.append(text.charAt(j++));
                }
                out.add(new String[] {"s", sb.toString()});
            } else if (Character.isLetter(c) || c == '_') {
                while (j < text.length() && (Character.isLetterOrDigit(text.charAt(j)) || text.charAt(j) == '_'
                        || text.charAt(j) == '.')) {
                    j++;
                }
                out.add(new String[] {"i", text.substring(i, j)});
            } else {
                String two = j < text.length() ? text.substring(i, j + 1) : "";
                if ("!=".equals(two) || "<>".equals(two) || "<=".equals(two) || ">=".equals(two)) {
                    j++;
                } else if ("=<>+-*/()".indexOf(c) < 0) {
                    throw new AlgoException("unexpected '" + c + "' in: " + text);
                }
                out.add(new String[] {"o", text.substring(i, j)});
            }
            i = j;
        }
        return out;
    }

    private static boolean isWord(String[] tok, String word) {
        return "i".equals(tok[0]) && tok[1].equalsIgnoreCase(word);
    }

    private static boolean keyword(String[] tok) {
        return "i".equals(tok[0]) && tok[1].matches("(?i)and|or|not|like|as");
    }

    private static final class Parser {
        private final String text;
        private final List<String[]> toks;
        private final int end;
        private final RowMeta meta;
        private int p;

        Parser(String text, List<String[]> toks, int end, RowMeta meta) {
            this.text = text;
            this.toks = toks;
            this.end = end;
            this.meta = meta;
        }

        Expr whole() {
            if (end == 0) {
                throw new AlgoException("empty expression");
            }
            Expr e = or();
            if (p < end) {
                throw error();
            }
            return e;
        }

        private AlgoException error() {
            return new AlgoException((p < end ? "unexpected '" + toks.get(p)[1] + "'" : "unexpected end")
                    + " in expression: " + text);
        }

        private boolean word(String w) {
            if (p < end && isWord(toks.get(p), w)) {
                p++;
                return true;
            }
            return false;
        }

        private String op(String... ops) {
            if (p < end && "o".equals(toks.get(p)[0])) {
                for (String o : ops) {
                    if (o.equals(toks.get(p)[1])) {
                        p++;
                        return o;
                    }
                }
            }
            return null;
        }

        private Expr bool(Expr e, String what) {
            if (!DataType.BooleanType.equals(e.type)) {
                throw new AlgoException("'" + what + "' needs conditions in expression: " + text);
            }
            return e;
        }

        private Expr or() {
            Expr e = and();
            while (word("or")) {
                Expr l = bool(e, "or");
                Expr r = bool(and(), "or");
                e = new Expr(null, DataType.BooleanType, row -> {
                    Object a = l.fn.eval(row);
                    Object b = Boolean.TRUE.equals(a) ? null : r.fn.eval(row);
                    return Boolean.TRUE.equals(a) || Boolean.TRUE.equals(b) ? Boolean.TRUE
                            : a == null || b == null ? null : Boolean.FALSE;
                });
            }
            return e;
        }

        private Expr and() {
            Expr e = not();
            while (word("and")) {
                Expr l = bool(e, "and");
                Expr r = bool(not(), "and");
                e = new Expr(null, DataType.BooleanType, row -> {
                    Object a = l.fn.eval(row);
                    Object b = Boolean.FALSE.equals(a) ? null : r.fn.eval(row);
                    return Boolean.FALSE.equals(a) || Boolean.FALSE.equals(b) ? Boolean.FALSE
                            : a == null || b == null ? null : Boolean.TRUE;
                });
            }
            return e;
        }

        private Expr not() {
            if (word("not")) {
                Expr e = bool(not(), "not");
                return new Expr(null, DataType.BooleanType, row -> {
                    Object a = e.fn.eval(row);
                    return a == null ? null : !((Boolean) a);
                });
            }
            return comparison();
        }

        private Expr comparison() {
            Expr l = sum();
            String o = op("=", "!=", "<>", ">", ">=", "<", "<=");
            if (o != null) {
                Expr r = sum();
                return new Expr(null, DataType.BooleanType, row -> {
                    Object a = l.fn.eval(row);
                    Object b = r.fn.eval(row);
                    if (a == null || b == null) {
                        return null;
                    }
                    int c = compare(a, b);
                    switch (o) {
                        case "=":
                            return c == 0;
                        case ">":
                            return c > 0;
                        case ">=":
                            return c >= 0;
                        case "<":
                            return c < 0;
                        case "<=":
                            return c <= 0;
                        default:
                            return c != 0;
                    }
                });
            }
            if (word("like")) {
                Expr r = sum();
                Map<String, Pattern> patterns = new HashMap<>();
                return new Expr(null, DataType.BooleanType, row -> {
                    Object a = l.fn.eval(row);
                    Object b = r.fn.eval(row);
                    if (a == null || b == null) {
                        return null;
                    }
                    Pattern pattern = patterns.computeIfAbsent(text(b), Expr::likePattern);
                    return pattern.matcher(text(a)).matches();
                });
            }
            return l;
        }

        private Expr sum() {
            Expr e = product();
            String o;
            while ((o = op("+", "-")) != null) {
                e = arithmetic(e, o, product());
            }
            return e;
        }

        private Expr product() {
            Expr e = unary();
            String o;
            while ((o = op("*", "/")) != null) {
                e = arithmetic(e, o, unary());
            }
            return e;
        }

        private Expr arithmetic(Expr l, String o, Expr r) {
            if (!l.type.isNumeric() || !r.type.isNumeric()) {
                throw new AlgoException("'" + o + "' needs numbers in expression: " + text);
            }
            boolean decimal = l.type.isDecimal() || r.type.isDecimal() || "/".equals(o);
            return new Expr(null, decimal ? DataType.BigDecimalType : DataType.LongType, row -> {
                Object a = l.fn.eval(row);
                Object b = r.fn.eval(row);
                if (a == null || b == null) {
                    return null;
                }
                BigDecimal x = decimal(a);
                BigDecimal y = decimal(b);
                BigDecimal z;
                switch (o) {
                    case "+":
                        z = x.add(y);
                        break;
                    case "-":
                        z = x.subtract(y);
                        break;
                    case "*":
                        z = x.multiply(y);
                        break;
                    default:
                        if (y.signum() == 0) {
                            throw new AlgoException("division by zero in expression: " + text);
                        }
                        z = x.divide(y, MathContext.DECIMAL128);
                }
                return decimal ? z : (Object) z.longValueExact();
            });
        }

        private Expr unary() {
            if (op("-") != null) {
                Expr e = unary();
                if (!e.type.isNumeric()) {
                    throw new AlgoException("'-' needs a number in expression: " + text);
                }
                boolean decimal = e.type.isDecimal();
                return new Expr(null, decimal ? DataType.BigDecimalType : DataType.LongType, row -> {
                    Object a = e.fn.eval(row);
                    return a == null ? null : decimal ? decimal(a).negate() : (Object) (-((Number) a).longValue());
                });
            }
            return primary();
        }

        private Expr primary() {
            if (p >= end) {
                throw error();
            }
            String[] t = toks.get(p);
            if ("n".equals(t[0])) {
                p++;
                Object v = number(t[1]);
                DataType type = v instanceof BigDecimal ? DataType.BigDecimalType
                        : v instanceof Long ? DataType.LongType : DataType.IntegerType;
                return new Expr(null, type, row -> v);
            }
            if ("s".equals(t[0])) {
                p++;
                return new Expr(null, DataType.StringType, row -> t[1]);
            }
            if ("i".equals(t[0]) && !keyword(t)) {
                if (!meta.hasField(t[1])) {
                    throw new AlgoException("no field '" + t[1] + "' in expression: " + text);
                }
                p++;
                int i = meta.getFieldIndex(t[1]);
                return new Expr(null, meta.getDataType(i), row -> row[i]);
            }
            if (op("(") != null) {
                Expr e = or();
                if (op(")") == null) {
                    throw error();
                }
                return e;
            }
            throw error();
        }
    }

    private static Object number(String t) {
        if (t.contains(".")) {
            return new BigDecimal(t);
        }
        if (t.endsWith("L") || t.endsWith("l")) {
            return Long.valueOf(t.substring(0, t.length() - 1));
        }
        long v = Long.parseLong(t);
        return v == (int) v ? (Object) (int) v : (Object) v;
    }

    private static BigDecimal decimal(Object v) {
        return (BigDecimal) DataType.BigDecimalType.convert(v);
    }

    private static String text(Object v) {
        return (String) DataType.StringType.convert(v);
    }

    private static Pattern likePattern(String like) {
        StringBuilder sb = new StringBuilder();
        for (char c : like.toCharArray()) {
            sb.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(sb.toString(), Pattern.DOTALL);
    }

    /** Numbers by value, dates by time, texts and booleans naturally; a number against a text compares
     * as numbers when the text is one, otherwise everything compares as text. */
    static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return decimal(a).compareTo(decimal(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        if ((a instanceof Number || b instanceof Number) && !(a instanceof Boolean || b instanceof Boolean)) {
            try {
                return decimal(a).compareTo(decimal(b));
            } catch (AlgoException e) {
                // not a number: compare as text
            }
        }
        return text(a).compareTo(text(b));
    }
}
