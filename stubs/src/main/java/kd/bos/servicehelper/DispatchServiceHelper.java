/* Stand-in of the host platform (kd.bos), written from what the project calls. */
package kd.bos.servicehelper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;

/**
 * Answers the one business service the project calls. The work calendar is read from the store
 * entity work_calendar: org (the organisation), entryentity.workdate (a day) and
 * entryentity.datestatus (that day's status; "4" is a day off).
 */
public final class DispatchServiceHelper {

    private static final String CALENDAR = "work_calendar";

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        String key = cloudId + "/" + appId + "/" + serviceName + "/" + methodName;
        if ("bd/mpdm/ICalendarService/getCalendarData".equals(key)) {
            return getCalendarData(params);
        }
        throw new IllegalArgumentException("No business service " + key);
    }

    /**
     * params: org id, calendar type, two unused values, first and last day (either may be null).
     * Answers {issuccessful, data: [{workdateentry: {yyyy-MM-dd: status}}]}, one element per
     * calendar of the org that has days in the span.
     */
    private static JSONObject getCalendarData(Object[] params) {
        Object orgId = params[0];
        QFilter[] filters = {new QFilter("org", "=", orgId),
                params[4] == null ? null : new QFilter("entryentity.workdate", ">=", params[4]),
                params[5] == null ? null : new QFilter("entryentity.workdate", "<=", params[5])};
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Map<Long, JSONObject> calendars = new LinkedHashMap<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet(DispatchServiceHelper.class.getName(), CALENDAR,
                "id,entryentity.workdate workdate,entryentity.datestatus datestatus", filters,
                "id,entryentity.workdate")) {
            for (Row row : ds) {
                Date day = row.getDate("workdate");
                if (day != null) {
                    calendars.computeIfAbsent(row.getLong("id"), k -> new JSONObject(new LinkedHashMap<>()))
                            .put(sdf.format(day), row.getString("datestatus"));
                }
            }
        }
        JSONArray data = new JSONArray();
        for (JSONObject days : calendars.values()) {
            JSONObject calendar = new JSONObject();
            calendar.put("workdateentry", days);
            data.add(calendar);
        }
        JSONObject result = new JSONObject();
        result.put("issuccessful", Boolean.TRUE);
        result.put("data", data);
        return result;
    }
}
