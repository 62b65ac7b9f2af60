/* Stand-in of the sibling module kd.mpscmm, written from what the project calls. */
package kd.mpscmm.common.planscheme.model;

import java.util.Date;

/** One plan period: its name, first and last day, and show type. */
public class PlanPeriod {

    private final String name;
    private final Date startDate;
    private final Date endDate;
    private final String showType;

    public PlanPeriod(String name, Date startDate, Date endDate, String showType) {
        this.name = name;
        this.startDate = startDate;
        this.endDate = endDate;
        this.showType = showType;
    }

    public String getName() {
        return name;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getShowType() {
        return showType;
    }
}
