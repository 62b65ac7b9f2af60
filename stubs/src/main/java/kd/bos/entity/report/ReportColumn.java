// Stand-in of the host platform (kd.bos), written from what the project calls.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

/** A grid column; the stand-in draws no grid, so its look (width, style, zero display, unit field) is not kept. */
public class ReportColumn extends AbstractReportColumn {
    private String fieldType = "text";
    /** Entity of a basedata column (host side). */
    private String entityId;

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public void setWidth(LocaleString width) {
    }

    public void setStyle(ColumnStyle style) {
    }

    public void setZeroShow(boolean zeroShow) {
    }

    public void setMeasureUnitField(String measureUnitField) {
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
}
