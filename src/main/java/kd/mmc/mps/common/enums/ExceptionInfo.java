/*
 * MPS exception codes the reports treat specially. Code 113 may be listed among a row's exception
 * numbers without its name among the exception texts; the report aligns names to numbers by it.
 */
package kd.mmc.mps.common.enums;

public enum ExceptionInfo {
    CODE_113("异常113");

    private final String name;

    ExceptionInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
