/*
 * Stand-in of the host platform's algo engine (kd.bos.algo), written from what the project calls:
 * one row of a DataSet. The typed getters convert (getString of a number gives its text, getLong
 * of a decimal its long value); a null value reads as null.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

public final class Row {

    private final RowMeta meta;
    private final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    RowMeta meta() {
        return meta;
    }

    Object[] values() {
        return values;
    }

    public Object get(int i) {
        if (i < 0 || i >= values.length) {
            throw new AlgoException("no field at index " + i + " in " + meta);
        }
        return values[i];
    }

    public Object get(String field) {
        return values[meta.getFieldIndex(field)];
    }

    public String getString(String field) {
        return (String) DataType.StringType.convert(get(field));
    }

    public Long getLong(String field) {
        return (Long) DataType.LongType.convert(get(field));
    }

    public Integer getInteger(String field) {
        return (Integer) DataType.IntegerType.convert(get(field));
    }

    public BigDecimal getBigDecimal(String field) {
        return (BigDecimal) DataType.BigDecimalType.convert(get(field));
    }

    public Date getDate(String field) {
        return (Date) DataType.DateType.convert(get(field));
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
