/*
 * Calculation status of a rough-cut capacity analysis log (rccp_calculate_log.calculatestatus):
 * running, failed or completed. Only a completed log can be analyzed; the alias names the status
 * in messages.
 */
package kd.mmc.mps.common.enums;

public enum RccpCalcStatus {
    CALCULATING("A", "运算中"),
    FAILED("B", "运算失败"),
    COMPLETED("C", "已完成");

    private final String value;
    private final String alias;

    RccpCalcStatus(String value, String alias) {
        this.value = value;
        this.alias = alias;
    }

    public String getValue() {
        return value;
    }

    /**
     * @return the alias of the status with this value; the value itself when unknown, "" for null
     */
    public static String getAliasByValue(String value) {
        for (RccpCalcStatus status : values()) {
            if (status.value.equals(value)) {
                return status.alias;
            }
        }
        return value == null ? "" : value;
    }
}
