/*
 * Stand-in of the host platform's algo engine (kd.bos.algo), written from what the project calls:
 * one named, typed column of a RowMeta.
 */
package kd.bos.algo;

public class Field {

    private final String name;
    private final DataType dataType;

    public Field(String name, DataType dataType) {
        if (name == null || dataType == null) {
            throw new AlgoException("a field needs a name and a type");
        }
        this.name = name;
        this.dataType = dataType;
    }

    /** The flag (every column here may hold null) is accepted as the project passes it. */
    public Field(String name, DataType dataType, boolean nullable) {
        this(name, dataType);
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    @Override
    public String toString() {
        return name + ":" + dataType;
    }
}
