// Stand-in of the host platform (kd.bos), written from what the project calls.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** Queries of the store (see MemoryStore.select for select lists, filters and order). */
public class QueryServiceHelper {
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top) {
        List<String> names = new ArrayList<>();
        List<String> types = new ArrayList<>();
        // Rows are read from the in-memory MemoryStore, where the platform queries its database.
        List<Object[]> rows = MemoryStore.select(entityName, selectFields, filters, orderBys, top, names, types);
        Field[] fields = new Field[names.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(names.get(i), dataType(types.get(i)));
        }
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(new RowMeta(fields));
        rows.forEach(builder::append);
        return builder.build();
    }

    /** The rows as plain objects keyed by the select list's names. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return plain(entityName, selectFields, filters, -1);
    }

    /** The first row as a plain object, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = plain(entityName, selectFields, filters, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static DynamicObjectCollection plain(String entityName, String selectFields, QFilter[] filters, int top) {
        return ORM.create().toPlainDynamicObjectCollection(
                queryDataSet(QueryServiceHelper.class.getName(), entityName, selectFields, filters, null, top));
    }

    private static DataType dataType(String type) {
        switch (type) {
            case "string": return DataType.StringType;
            case "int": return DataType.IntegerType;
            case "decimal": return DataType.BigDecimalType;
            case "boolean": return DataType.BooleanType;
            case "date": return DataType.DateType;
            default: return DataType.LongType;
        }
    }
}
