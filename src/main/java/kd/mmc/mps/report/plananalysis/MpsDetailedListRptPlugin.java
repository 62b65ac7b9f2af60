/*
 * Drives a master production schedule detail list report. It narrows the F7 pickers for the
 * calculation log and the exception filter. It can fill the filter from custom parameters passed
 * by the opening form and run the search at once, and it blocks queries that lack a calculation
 * number, material or material attribute. Clicking a bill number or source link opens the
 * referenced bill read-only in a new tab, with demand data rows mapped to their plan data form.
 * The show-exceptions operation collects the entry ids of rows that carry an exception number and
 * opens the exception details report as a modal.
 */
package kd.mmc.mps.report.plananalysis;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.filter.ReportFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mps.common.util.ShowTipsUtil;

/**
 * 主计划清单报表插件
 */
public class MpsDetailedListRptPlugin extends AbstractMPSRptPlugin implements HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // One listener serves both pickers, and beforeF7Select tells them apart by field key.
        BasedataEdit edit = getControl("calclogno");
        if (edit != null) {
            edit.addBeforeF7SelectListener(this);
        }
        ReportList reportList = this.getControl("reportlistap");
        reportList.addHyperClickListener(this);
        BasedataEdit exceptions = getControl("filter_exceptions");
        exceptions.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        if (e.getSource() != null && e.getSource() instanceof BasedataEdit) {
            BasedataEdit base = (BasedataEdit) e.getSource();
            if ("calclogno".equals(base.getFieldKey())) {
                ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
                // Calculation logs whose clearstatus is 'B' are hidden from the picker.
                QFilter filter = new QFilter("clearstatus", "!=", 'B');
                formShowParameter.getListFilterParameter().getQFilters().add(filter);
            }else if ("filter_exceptions".equals(base.getFieldKey())) {
                // Once calclogno is chosen, the exception list is limited to the creating
                // organization read from that log; with no log chosen it is not limited.
                DynamicObject calno = (DynamicObject) this.getModel().getValue("calclogno");
                ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
                if (calno != null) {
                    QFilter filter = new QFilter("createorg","=",calno.getLong("createorg.id"));
                    formShowParameter.getListFilterParameter().getQFilters().add(filter);
                }
                // Switches the picker to the generic list F7 form while keeping the organization
                // filter added above.
                formShowParameter.setFormId("bos_listf7");
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 由自定义参数带入过滤条件并自动查询
        Map<String, Object> param = this.getView().getFormShowParameter().getCustomParams();
        // Prefilling runs only when the opener passed calclogno. An empty map, or one without that
        // key, leaves the filter untouched and starts no search.
        if (!param.isEmpty() && param.containsKey("calclogno")) {
            this.getModel().setValue("planorg", param.get("planorg"));
            this.getModel().setValue("calclogno", param.get("calclogno"));
            this.getModel().setValue("materialnumber", param.get("materialnumber"));
            this.getModel().setValue("materialattr", param.get("materialattr"));
            // The two exception filters are optional and are set only when the opener supplied
            // them.
            if (param.containsKey("filter_exceptions")) {
                this.getModel().setValue("filter_exceptions", param.get("filter_exceptions"));
            }
            if (param.containsKey("filter_exceptions_light")) {
                this.getModel().setValue("filter_exceptions_light", param.get("filter_exceptions_light"));
            }
            ReportFilter filter = this.getView().getControl("reportfilterap");
            // Searching here makes the report load straight away, without the user pressing
            // search.
            filter.search();
        }
    }

    /**
     * 前置校验查询数据
     */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Returns false when any required filter is missing, after the tip has been shown.
        return verifyData(queryParam);
    }

    @Override
    public void beforeQuery(ReportQueryParam e) {
        super.beforeQuery(e);
        // 报表实体标识
        e.getCustomParam().put("reportentity", "mps_detailedlist_rpt");
    }

    private boolean verifyData(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        // Gathers the localized names of every missing field so that one tip lists them all. For
        // example, no log and a blank attribute give two names in a single notification.
        List<String> list = new ArrayList<>(3);
        // 必填项校验
        if (filter.getValue("calclogno") == null) {
            list.add(ResManager.loadKDString("计划运算号", "MpsDetailedListRptPlugin_0", "mmc-mps-report"));
        }
        if (filter.getValue("materialnumber") == null) {
            list.add(ResManager.loadKDString("物料编码", "MpsDetailedListRptPlugin_1", "mmc-mps-report"));
        }
        // materialattr is read as a string, so a blank value counts as missing rather than only
        // null.
        if (StringUtils.isBlank(filter.getString("materialattr"))) {
            list.add(ResManager.loadKDString("物料属性", "MpsDetailedListRptPlugin_2", "mmc-mps-report"));
        }
        if (!list.isEmpty()) {
            this.getView().showTipNotification(ShowTipsUtil.appendShowTips(list.toArray(new String[0])));
            return false;
        }
        return true;
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        // Both link columns open the same bill, identified by the row's billentity and billid
        // columns.
        if ("billno".equals(e.getFieldName()) || "source".equals(e.getFieldName())) {
            Map<String, Object> para = new HashMap<>();
            String entity = e.getRowData().getString("billentity");
            DynamicObject obj = QueryServiceHelper.queryOne(entity, "id",
                    new QFilter[]{new QFilter("id", "=", Long.valueOf(e.getRowData().getString("billid")))});
            // No matching row is reported as deleted data, and the tip names the row's billtype.
            if (obj == null) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s数据已删除。","MpsDetailedListRptPlugin_4","mmc-mps-report"),e.getRowData().getString("billtype")));
                return;
            }
            // Demand data rows do not open as mds_data; getMDSData fills formId and pkId with the
            // matching plan data form instead.
            if ("mds_data".equals(entity)) {
                getMDSData(obj.getString("id"),para);
            } else {
                para.put("formId", entity);
                para.put("pkId", obj.getString("id"));
            }
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * First reads the version number and version type of the demand row. Type "0" selects the
     * forecast plan form, "1" the MDS plan form, and any other value the DPS plan form. Then it
     * looks up one mds_plandata row with that version number and uses its id as pkId. If no demand
     * row is found, the version id stays 0 and formId stays empty.
     */
    private void getMDSData(String id,Map<String, Object> para){
        Long cvrNumId = 0L;
        String formId = "";
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.algoKey, "mds_data","id,fcvrnnum,fcvrnnum.vertype vertype",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(id))}, null, 1)) {
            if (dataSet.hasNext()) {
                Row row = dataSet.next();
                cvrNumId= row.getLong("fcvrnnum");
                String vertype = row.getString("vertype");
                if ("0".equals(vertype)){
                    formId = "mds_forecastplandata";
                }else if ("1".equals(vertype)){
                    formId = "mds_mdsplandata";
                }else {
                    formId = "mds_dpsplandata";
                }
            }
        }
        // Falls back to the demand row id when no plan data row shares the version number.
        String newId = id;
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.algoKey, "mds_plandata", "id",
                new QFilter[]{new QFilter("fcvrnnum", "=", cvrNumId)}, null, 1)) {
            if (dataSet.hasNext()) {
                newId = dataSet.next().getString("id");
            }
        }
        para.put("pkId", newId);
        para.put("formId", formId);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Only the showexcptions operation key is handled; other operations pass through
        // unchanged.
        if (args.getOperateKey().equals("showexcptions")) {
            List<String> exrowids = new ArrayList<>(2);
            ReportList list = this.getControl("reportlistap");
            // 返回选中的行号
            int[] selectedRows = list.getEntryState().getSelectedRows();
            // With no selection, every row is scanned. The loop runs from 1 to rowCount inclusive,
            // so three rows give i = 1, 2, 3.
            if (selectedRows == null || selectedRows.length == 0) {
                for (int i = 1; i < list.getReportModel().getRowCount() + 1; i++) {
                    if (StringUtils.isNotBlank(list.getReportModel().getValue(i, "exceptionnumber"))) {
                        exrowids.add((String) list.getReportModel().getValue(i, "entryid"));
                    }
                }
            } else {
                // Selected row indexes are passed straight to the report model, and only rows with
                // a non-blank exceptionnumber are kept.
                for (int selectedRow : selectedRows) {
                    if (StringUtils.isNotBlank(list.getReportModel().getValue(selectedRow, "exceptionnumber"))) {
                        exrowids.add((String) list.getReportModel().getValue(selectedRow, "entryid"));
                    }
                }
            }
            if (exrowids.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("不存在例外信息，无需展示。","MpsDetailedListRptPlugin_5","mmc-mps-report"));
            } else {
                Map<String, Object> para = new HashMap<>();
                para.put("formId", "mps_exceptiondetails_rpt");
                DynamicObject log = (DynamicObject) this.getModel().getValue("calclogno");
                // A missing log is sent as id 0 rather than null.
                Long logId = log == null ? 0L : log.getLong("id");
                para.put("calclogno", logId);
                // The material is cast and its primary key read, so the field must hold a value at
                // this point.
                para.put("materialnumber", ((DynamicObject) this.getModel().getValue("materialnumber")).getPkValue());
                para.put("materialattr", this.getModel().getValue("materialattr"));
                // Entry ids are sent as one comma-joined string, for example "11,12".
                para.put("exrowids", String.join(",",exrowids));
                FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(showParameter);
            }
        }
    }
}
