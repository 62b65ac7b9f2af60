/* Stand-in of the sibling module kd.mpscmm, written from what the project calls. */
package kd.mpscmm.common.enums;

public enum PlanPeriodShowTypeEnum {
    BY_PERIOD("A");

    private final String value;

    PlanPeriodShowTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
