/* Stand-in of the sibling module kd.mpscmm, written from what the project calls. */
package kd.mpscmm.msplan.business.planscheme;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.common.enums.PlanPeriodShowTypeEnum;
import kd.mpscmm.common.planscheme.model.PlanPeriod;

/**
 * Expands a plan outlook into plan periods. The outlook is a row of the store entity plan_outlook,
 * whose entries (in entryentity.seq order) each give periodtype (day, week or month), periodcount
 * and showtype (blank: by period). From the plan date on, each entry adds periodcount periods of
 * its length, one after another; a period is named by its first day, yyyy-MM-dd.
 */
public final class PlanPeriodHelper {

    private static final String OUTLOOK = "plan_outlook";

    private PlanPeriodHelper() {
    }

    /** Answers {success, planPeriods, msg}; on failure planPeriods is empty and msg says why. */
    public static Map<String, Object> buildPlanPeriods(Object outlookId, Date planDate) {
        List<PlanPeriod> periods = new ArrayList<>();
        if (planDate == null) {
            return result(periods, "计划日期为空。");
        }
        ZoneId zone = ZoneId.systemDefault();
        LocalDate start = planDate.toInstant().atZone(zone).toLocalDate();
        boolean found = false;
        try (DataSet ds = QueryServiceHelper.queryDataSet(PlanPeriodHelper.class.getName(), OUTLOOK,
                "id,entryentity.periodtype periodtype,entryentity.periodcount periodcount,entryentity.showtype showtype",
                new QFilter[] {new QFilter("id", "=", outlookId)}, "entryentity.seq")) {
            for (Row row : ds) {
                found = true;
                String type = row.getString("periodtype");
                String showType = row.getString("showtype");
                if (showType == null || showType.isBlank()) {
                    showType = PlanPeriodShowTypeEnum.BY_PERIOD.getValue();
                }
                Integer count = row.getInteger("periodcount");
                for (int i = 0; count != null && i < count; i++) {
                    LocalDate next = "day".equals(type) ? start.plusDays(1)
                            : "week".equals(type) ? start.plusWeeks(1)
                            : "month".equals(type) ? start.plusMonths(1) : null;
                    if (next == null) {
                        return result(new ArrayList<>(),
                                String.format("计划展示期（%s）的期间类型“%s”无法识别。", outlookId, type));
                    }
                    periods.add(new PlanPeriod(start.toString(), Date.from(start.atStartOfDay(zone).toInstant()),
                            Date.from(next.minusDays(1).atStartOfDay(zone).toInstant()), showType));
                    start = next;
                }
            }
        }
        return found ? result(periods, null) : result(periods, String.format("计划展示期（%s）不存在。", outlookId));
    }

    private static Map<String, Object> result(List<PlanPeriod> periods, String msg) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", msg == null);
        result.put("planPeriods", periods);
        result.put("msg", msg == null ? "" : msg);
        return result;
    }
}
