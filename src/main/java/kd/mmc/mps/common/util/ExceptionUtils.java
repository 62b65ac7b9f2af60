/*
 * Reads an organization's MPS exception definitions (mps_exception: number, createorg, isredlight,
 * isyellowlight, isgreenlight, description, priority) into a map from exception number to a
 * JSONObject holding the other five values, as the reports look them up per code.
 */
package kd.mmc.mps.common.util;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ExceptionUtils {

    private static final String EXCEPTION = "mps_exception";
    private static final String[] INFO_FIELDS = {"isredlight", "isyellowlight", "isgreenlight", "description", "priority"};

    private ExceptionUtils() {
    }

    /**
     * @param orgId creating organization of the definitions; null gives an empty map
     * @return exception number (trimmed) to its light flags, description and priority
     */
    public static Map<String, JSONObject> getExceptionInfoMap(Long orgId) {
        Map<String, JSONObject> infoMap = new HashMap<>(16);
        if (orgId == null) {
            return infoMap;
        }
        QFilter orgFilter = new QFilter("createorg", "=", orgId);
        for (DynamicObject row : QueryServiceHelper.query(EXCEPTION, "number," + String.join(",", INFO_FIELDS),
                orgFilter.toArray())) {
            JSONObject info = new JSONObject();
            for (String field : INFO_FIELDS) {
                info.put(field, row.get(field));
            }
            infoMap.put(row.getString("number").trim(), info);
        }
        return infoMap;
    }
}
