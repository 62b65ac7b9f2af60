/*
 * Stand-in of the host platform's algo engine (kd.bos.algo), written from what the project calls:
 * the ordered columns of a DataSet. Names are unique; asking for a name that is not a column is
 * refused with an AlgoException.
 */
package kd.bos.algo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class RowMeta {

    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        for (int i = 0; i < this.fields.length; i++) {
            if (index.put(this.fields[i].getName(), i) != null) {
                throw new AlgoException("duplicate field name: " + this.fields[i].getName());
            }
        }
    }

    public RowMeta(String[] names, DataType[] types) {
        this(fieldsOf(names, types));
    }

    private static Field[] fieldsOf(String[] names, DataType[] types) {
        if (names.length != types.length) {
            throw new AlgoException("field names and types differ in count");
        }
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], types[i]);
        }
        return fields;
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public String[] getFieldNames() {
        return Arrays.stream(fields).map(Field::getName).toArray(String[]::new);
    }

    public int getFieldCount() {
        return fields.length;
    }

    public int getFieldIndex(String name) {
        Integer i = index.get(name);
        if (i == null) {
            throw new AlgoException("no field '" + name + "' in " + Arrays.toString(getFieldNames()));
        }
        return i;
    }

    public Field getField(String name) {
        return fields[getFieldIndex(name)];
    }

    public DataType getDataType(int i) {
        return fields[i].getDataType();
    }

    boolean hasField(String name) {
        return index.containsKey(name);
    }

    /** The values converted to the column types, as a new array. */
    Object[] conform(Object[] values) {
        if (values == null || values.length != fields.length) {
            throw new AlgoException("a row of " + (values == null ? 0 : values.length) + " values for "
                    + fields.length + " fields " + Arrays.toString(getFieldNames()));
        }
        Object[] out = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = fields[i].getDataType().convert(values[i]);
        }
        return out;
    }

    @Override
    public String toString() {
        return Arrays.toString(fields);
    }
}
