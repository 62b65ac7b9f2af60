/*
 * Controls the exception detail list report form. When the form is opened with custom parameters
 * that include calclogno, the plugin copies them into the filter fields and maps the light
 * parameter to red, yellow or green. It then marks the page cache and starts a search at once. For
 * such opens, afterBindData hides the filter panel and the toolbar. On every query, beforeQuery
 * copies the exrowids parameter into its filter item. verifyQuery stops the query when no
 * calculation log is chosen.
 */
package kd.mmc.mps.report.plananalysis;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.filter.ReportFilter;
import kd.mmc.mps.common.util.ShowTipsUtil;

public class MpsExceptionDetailListRptPlugin extends AbstractMPSRptPlugin {
    /**
     * Page-cache key. The value is stored as the text "true" and read back with
     * Boolean.parseBoolean.
     */
    private static final String CACHE_KEY_HYPERLINK = "isOpenByHyperLink";
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> param = getView().getFormShowParameter().getCustomParams();
        // Only opens that pass calclogno are treated as hyperlink opens. Other opens leave the
        // filter empty and do not search automatically.
        if (!param.isEmpty() && param.containsKey("calclogno")) {
            getView().getPageCache().put(CACHE_KEY_HYPERLINK, Boolean.TRUE.toString());
            this.getModel().setValue("calclogno", param.get("calclogno"));
            this.getModel().setValue("materialnumber", param.get("materialnumber"));
            this.getModel().setValue("materialattr", param.get("materialattr"));
            this.getModel().setValue("exrowids_tag", param.get("exrowids"));
            if (param.containsKey("light")){
                // "redlight" maps to red, "yellowlight" maps to yellow, and any other light value
                // maps to green.
                this.getModel().setValue("filter_exceptions_light", param.get("light").equals("redlight")?"red":(param.get("light").equals("yellowlight")?"yellow":"green"));
            }
            ReportFilter filter = this.getView().getControl("reportfilterap");
            filter.search();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // With no cached flag, parseBoolean returns false, so normal opens keep the filter panel
        // and toolbar visible.
        if (Boolean.parseBoolean(getView().getPageCache().get(CACHE_KEY_HYPERLINK))){
            getView().setVisible(false,"reportfilterap","toolbarap");
        }
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        Map<String, Object> param = getView().getFormShowParameter().getCustomParams();
        // The exrowids filter item must exist in the filter. Its value is null when the form was
        // not opened with that parameter.
        FilterItemInfo filterItem = queryParam.getFilter().getFilterItem("exrowids");
        filterItem.setValue(param.get("exrowids"));
        super.beforeQuery(queryParam);
    }

    public boolean verifyQuery(ReportQueryParam queryParam) {
        return verifyData(queryParam);
    }

    private boolean verifyData(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        List<String> list = new ArrayList<>(1);
        // Only the calculation log is required. When it is missing, a tip is shown and the query
        // is not run.
        if (filter.getValue("calclogno") == null) {
            list.add(ResManager.loadKDString("", "MpsExceptionDetailListRptPlugin_0", "", new Object[0]));
        }
        if (!list.isEmpty()) {
            this.getView().showTipNotification(ShowTipsUtil.appendShowTips(list.toArray(new String[0])));
            return false;
        } else {
            return true;
        }
    }
}
