/*
 * Finds the organizations of the MPS plan view, so that org lookups offer only those. The plan
 * view rows (mps_planview) list their organizations in the entry field entryentity.org; every
 * non-empty one counts, each once, in the order first met.
 */
package kd.mmc.mps.common.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PlanViewOrgHelper {

    private static final String PLAN_VIEW = "mps_planview";

    private PlanViewOrgHelper() {
    }

    /**
     * @return ids of the plan view's organizations; empty when none is set
     */
    public static Set<Long> getOrgIdsByPlanView() {
        DynamicObjectCollection rows = QueryServiceHelper.query(PLAN_VIEW, "entryentity.org org", new QFilter[0]);
        Set<Long> orgIds = new LinkedHashSet<>(rows.size());
        for (DynamicObject row : rows) {
            long orgId = row.getLong("org");
            if (orgId != 0L) {
                orgIds.add(orgId);
            }
        }
        return orgIds;
    }
}
