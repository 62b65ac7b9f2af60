/*
 * Runs the query form of the MPS summary list report: it checks filters before a query, narrows
 * the lookup lists of several filter fields, keeps paired begin/end filter fields in step, opens
 * drill-down reports from hyperlink cells and swaps the stock Excel export for a streamed workbook
 * when totals are shown. registerListener ties the filter controls to beforeF7Select and the
 * report grid to hyperLinkClick. verifyData and propertyChanged both enforce the same dimension
 * rule through checkShowkeycols, once at query time and once while editing. Export runs
 * beforeDoOperation, then exportList, then SummaryListExporter, and ends with a temp-file
 * download.
 */
package kd.mmc.mps.report.plananalysis;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.proxy.ReportListProxy;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mps.common.util.ControlUtil;
import kd.mmc.mps.common.util.DateUtils;
import kd.mmc.mps.common.util.FilePermissionUtil;
import kd.mmc.mps.common.util.PlanViewOrgHelper;
import kd.mmc.mps.common.util.ShowTipsUtil;
import kd.mmc.mps.report.util.SummaryListExporter;

import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * MPS汇总清单-报表表单插件
 */
public class MpsSummaryListRptPlugin extends AbstractMPSRptPlugin implements AfterF7SelectListener, HyperLinkClickListener {

    /**
     * Written to only when the custom Excel export throws an IOException.
     */
    private static final Log logger = LogFactory.getLog(MpsSummaryListRptPlugin.class);

    /**
     * 物料分类标准
     */
    private static final String MATERIALSTANDAR = "materialstandar";
    /**
     * 物料分类（开始）
     */
    private static final String M_MATERIALGROUPBEGIN = "materialgroupbegins";
    /**
     * 物料分类（结束）
     */
    private static final String M_MATERIALGROUPEND = "materialgroupend";
    /**
     * 物料（开始）
     */
    private static final String M_MATERIALBEGIN = "materialbegins";

    /**
     * Filter key holding the chosen summary dimensions as one comma-separated string, such as
     * "material,materialattr,org".
     */
    private static final String SHOWKEYCOLS = "showkeycols";
    /**
     * 物料（结束）
     */
    private static final String M_MATERIALEND = "materialend";

    /**
     * Passes the result of verifyData through unchanged; any notification has already been shown
     * by the time false comes back.
     */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return verifyData(queryParam);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // Set after the base class has prepared the parameter, so the report entity key is added
        // on top of whatever super placed in the custom params.
        queryParam.getCustomParam().put("reportentity","mps_summarylist_rpt");
    }

    /**
     * 查询校验
     *
     * @param queryParam 报表查询条件
     * @return true 校验成功，false 校验失败
     */
    private boolean verifyData(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        // Collects the names of missing required filters so that one combined notification can
        // list them all.
        List<String> list = new ArrayList<>(1);
        if (filter.getValue("calclogno") == null) {
            list.add(ResManager.loadKDString("计划运算号", "MpsSummaryListRptPlugin_0", "mmc-mps-report"));
        }
        String colsStr = filter.getString(SHOWKEYCOLS);
        // The dimension check returns at once with its own message, so a query missing both
        // calclogno and a valid dimension set shows only the dimension message.
        if(!checkShowkeycols(colsStr)){
            getView().showTipNotification(ResManager.loadKDString("请至少选择物料、业务组织、物料属性三个汇总维度。", "MpsSummaryListRptPlugin_4", "mmc-mps-report"));
            return false;
        }
        if (StringUtils.isBlank(filter.getString("attrs"))) {
            list.add(ResManager.loadKDString("物料属性", "MpsSummaryListRptPlugin_7", "mmc-mps-report"));
        }

        // Example: calclogno empty and attrs blank gives a list of two names, joined by
        // ShowTipsUtil into one tip, and the query is refused.
        if (!list.isEmpty()) {
            getView().showTipNotification(ShowTipsUtil.appendShowTips(list.toArray(new String[0])));
            return false;
        }

        return true;
    }

    /**
     * Splits on commas with no trimming and requires the tokens org, materialattr and material;
     * order and extra tokens don't matter. Example: "material,materialattr,org,unit" passes,
     * "org,material" fails for lack of materialattr, and "org, material" fails because the token
     * is " material". A null or empty string fails.
     */
    private boolean checkShowkeycols(String colsStr){
        if(StringUtils.isEmpty(colsStr)){
            return false;
        }
        String[] colsStrs = colsStr.split(",");
        Set<String> colsStrSet = new HashSet<>(Arrays.asList(colsStrs));
        // Each test returns false on the first required dimension that is missing.
        if (!colsStrSet.contains("org")) {
            return false;
        }
        if (!colsStrSet.contains("materialattr")) {
            return false;
        }
        if (!colsStrSet.contains("material")) {
            return false;
        }
        return true;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The two material group controls are used without a null check, so they must exist on the
        // form; only calclogno is allowed to be absent.
        BasedataEdit base = this.getControl(M_MATERIALGROUPBEGIN);
        base.addBeforeF7SelectListener(this);
        base = this.getControl(M_MATERIALGROUPEND);
        base.addBeforeF7SelectListener(this);
        base = this.getControl("calclogno");
        if (base != null) {
            base.addBeforeF7SelectListener(this);
        }
        // Hyperlink cells in the report grid are handled by hyperLinkClick below.
        ReportList reportList = this.getControl("reportlistap");
        reportList.addHyperClickListener(this);

        BasedataEdit org = this.getView().getControl("filter_org");
        org.addBeforeF7SelectListener(this);

        BasedataEdit operator = this.getControl("filter_operator");
        operator.addBeforeF7SelectListener(this);

        BasedataEdit exceptions = this.getControl("filter_exceptions");
        exceptions.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);

        // Branches on the field key of the lookup being opened; any other key gets only the base
        // class handling.
        BasedataEdit base = (BasedataEdit) e.getSource();
        if (M_MATERIALGROUPBEGIN.equals(base.getFieldKey()) || M_MATERIALGROUPEND.equals(base.getFieldKey())) {
            // Group lookups need a classification standard first; without one the lookup is
            // cancelled with a tip.
            if (this.getModel().getValue(MATERIALSTANDAR) == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "MpsSummaryListRptPlugin_3", "mmc-mps-report"));
                e.setCancel(true);
            } else {
                DynamicObject obj = (DynamicObject) this.getModel().getValue(MATERIALSTANDAR);
                ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
                // Limits groups to the chosen standard and also passes the standard id to the
                // lookup form as groupStandard.
                QFilter filter = new QFilter("standard.id", "=", obj.getPkValue());
                formShowParameter.setCustomParam("groupStandard", obj.getPkValue());
                formShowParameter.getListFilterParameter().getQFilters().add(filter);
            }
        } else if ("calclogno".equals(base.getFieldKey())) {
            ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
            // Hides calculation logs whose clearstatus is 'B'.
            QFilter filter = new QFilter("clearstatus", "!=", 'B');
            formShowParameter.getListFilterParameter().getQFilters().add(filter);
        } else if ("filter_org".equals(base.getFieldKey())) {
            ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            // Org lookup shows only the ids from PlanViewOrgHelper.getOrgIdsByPlanView, with
            // isIncludeAllSub set on the lookup form.
            formShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
            QFilter idFilter = new QFilter("id", "in", PlanViewOrgHelper.getOrgIdsByPlanView());
            filterParameter.getQFilters().add(idFilter);
        } else if ("filter_operator".equals(base.getFieldKey())) { // 过滤出计划员作业组里面的生效计划员
            // Finds operators in operator groups with createorg above 0, type JHZ, enable '1' and
            // a non-invalid entry line. The set drops operators listed in several groups; if none
            // match, the lookup is filtered by an empty id set.
            QFilter qFilter = new QFilter("createorg", ">", 0L);
            QFilter qFilter1 = new QFilter("operatorgrouptype", "=", "JHZ");
            QFilter qFilter2 = new QFilter("enable", "=", '1');
            QFilter qFilter3 = new QFilter("entryentity.invalid", "=", false);
            DynamicObjectCollection plans =
                    QueryServiceHelper.query("bd_operatorgroup", "entryentity.operator operator",
                            new QFilter[] {qFilter, qFilter1, qFilter2, qFilter3});
            Set<Long> operatorIds = new HashSet<>(plans.size());
            for (DynamicObject plan : plans) {
                operatorIds.add(plan.getLong("operator"));
            }
            ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
            QFilter filter = new QFilter("id", "in", operatorIds);
            formShowParameter.getListFilterParameter().getQFilters().add(filter);
        } else if ("filter_exceptions".equals(base.getFieldKey())) {
            // Reads the selected calculation log and, when one is filled, limits exceptions to its
            // createorg. It also switches the lookup to the bos_listf7 form.
            DynamicObject calno = (DynamicObject)this.getModel().getValue("calclogno");
            ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
            if (calno != null) {
                QFilter filter = new QFilter("createorg", "=", calno.getLong("createorg.id"));
                formShowParameter.getListFilterParameter().getQFilters().add(filter);
            }
            formShowParameter.setFormId("bos_listf7");
        }
    }

    /**
     * Required by AfterF7SelectListener; selections need no extra handling here.
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent e) {
    }

    /**
     * Mirrors a multi-select begin field into its end field. One value copies its fbasedataid and
     * leaves the end field editable; several values clear and lock the end field; null or empty
     * clears it and unlocks it. Example: begin {A} gives end A, editable; begin {A, B} gives end
     * null, disabled.
     */
    private void setSameValue(IDataModel model, String name, DynamicObjectCollection value) {
        if (value != null && !value.isEmpty()) {
            if (value.size() == 1) {
                model.setValue(name, value.get(0).get("fbasedataid"));
                this.getView().setEnable(Boolean.TRUE, name);
            } else {
                model.setValue(name, null);
                this.getView().setEnable(Boolean.FALSE, name);
            }
        } else {
            model.setValue(name, null);
            this.getView().setEnable(Boolean.TRUE, name);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        // Material cell opens the detailed list report in a new main tab, carrying the current
        // plan org, calculation log and exception filters; any of these left empty is sent as 0L.
        if ("material".equals(e.getFieldName())) {
            DynamicObject data = e.getRowData();
            Map<String, Object> para = new HashMap<>();
            para.put("formId", "mps_detailedlist_rpt");
            DynamicObject org = (DynamicObject) this.getModel().getValue("planorg");
            Long planOrg = org == null ? 0L : org.getLong("id");
            DynamicObject log = (DynamicObject) this.getModel().getValue("calclogno");
            Long logId = log == null ? 0L : log.getLong("id");
            para.put("planorg", planOrg);
            para.put("calclogno", logId);
            // 物料编码 物料属性
            para.put("materialnumber", data.getDynamicObject("material").getPkValue());
            para.put("materialattr", data.getString("materialattr"));

            // 异常过滤
            DynamicObject filterExceptions = (DynamicObject) this.getModel().getValue("filter_exceptions");
            Long filterExceptionsId = filterExceptions == null ? 0L : filterExceptions.getLong("id");
            para.put("filter_exceptions", filterExceptionsId);

            // 异常灯过滤
            String filterExceptionsLight = (String) this.getModel().getValue("filter_exceptions_light");
            // The exception light filter is passed as its raw string, including null when nothing
            // is chosen.
            para.put("filter_exceptions_light", filterExceptionsLight);

            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        } else if ("redlight".equals(e.getFieldName())
                || "yellowlight".equals(e.getFieldName())
                || "greenlight".equals(e.getFieldName())) {
            // Red, yellow and green light cells open the exception details report as a modal. The
            // clicked column name is passed as light, and the row's exrowids string goes along so
            // the details can match that row.
            DynamicObject data = e.getRowData();
            Map<String, Object> para = new HashMap<>();
            para.put("formId", "mps_exceptiondetails_rpt");

            DynamicObject log = (DynamicObject) this.getModel().getValue("calclogno");
            Long logId = log == null ? 0L : log.getLong("id");
            para.put("calclogno", logId);
            // 物料编码 物料属性
            para.put("materialnumber", data.getDynamicObject("material").getPkValue());
            para.put("materialattr", data.getString("materialattr"));
            para.put("light", e.getFieldName());
            para.put("exrowids", data.getString("exrowids"));

            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // The changed property's name chooses the sync rule below; other properties get only the
        // base class handling.
        String key = e.getProperty().getName();
        ChangeData[] changeDatas = e.getChangeSet();
        switch (key) {
            // Groups belong to a standard, so changing the standard clears both ends of the group
            // range.
            case MATERIALSTANDAR:
                this.getModel().setValue(M_MATERIALGROUPBEGIN, null);
                this.getModel().setValue(M_MATERIALGROUPEND, null);
                break;
            case M_MATERIALGROUPBEGIN:
                // Editing the group begin field recomputes the end field through setSameValue.
                this.setSameValue(this.getModel(), M_MATERIALGROUPEND, (DynamicObjectCollection) this.getModel().getValue(M_MATERIALGROUPBEGIN));
                break;
            case M_MATERIALBEGIN:
                // The material range follows the same begin/end rule as the group range.
                this.setSameValue(this.getModel(), M_MATERIALEND, (DynamicObjectCollection) this.getModel().getValue(M_MATERIALBEGIN));
                break;
            case SHOWKEYCOLS:
                // Each change is checked on its own. A cleared value is reset to the three
                // required dimensions, written inside beginInit/endInit on both model and entity
                // and then pushed to the control by updateView.
                for(ChangeData changeData : changeDatas){
                    DynamicObject changedEntity = changeData.getDataEntity();
                    Object newValue = changeData.getNewValue();
                    Object oldValue = changeData.getOldValue();
                    if(newValue == null){
                        getView().showTipNotification(ResManager.loadKDString("请至少选择物料、业务组织、物料属性三个汇总维度。", "MpsSummaryListRptPlugin_4", "mmc-mps-report"));
                        this.getModel().beginInit();
                        if(changedEntity != null){
                            changedEntity.beginInit();
                            changedEntity.set(SHOWKEYCOLS,"material,materialattr,org");
                            changedEntity.endInit();
                        }
                        this.getModel().endInit();
                        this.getView().updateView(SHOWKEYCOLS);
                    }else if(!checkShowkeycols(newValue.toString())){
                        getView().showTipNotification(ResManager.loadKDString("请至少选择物料、业务组织、物料属性三个汇总维度。", "MpsSummaryListRptPlugin_4", "mmc-mps-report"));
                        //恢复原值
                        ControlUtil.setOldValue(getView(),getModel(),changedEntity,SHOWKEYCOLS,oldValue);
                    }
                }
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // Only exportexcel is taken over, and only while calshowtotal is true; the stock export is
        // then cancelled and exportList writes the file. Any other operation keeps the default
        // path.
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        if ("exportexcel".equals(operateKey)) {
            Boolean calshowtotal = (Boolean) this.getModel().getValue("calshowtotal");
            if (calshowtotal) {
                args.setCancel(Boolean.TRUE);
                ReportList list = this.getControl("reportlistap");
                try {
                    this.exportList(list);
                } catch (IOException e) {
                    // An IOException is logged and shown to the user; no file is downloaded.
                    logger.error("导出MPS汇总清单报错：", e);
                    this.getView().showTipNotification(e.getMessage());
                }
            }
        }
    }

    /**
     * 导出MPS汇总清单
     *
     * @param reportList 报表列表
     */
    private void exportList(ReportList reportList) throws IOException {
        // The loading mask goes up before the workbook is built and comes down after the
        // download has started, or when the export fails.
        this.getView().showLoading(new LocaleString(ResManager.loadKDString("数据导出中，请稍等。", "MpsSummaryListRptPlugin_8", "mmc-mps-report")));
        ReportListProxy reportListProxy = reportList.getReportListProxy();
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        SXSSFWorkbook workbook = null;
        try {
            // SXSSFWorkbook is POI's streaming workbook, which keeps only a window of rows in
            // memory. SummaryListExporter fills the one sheet from the grid, its proxy and the
            // page cache.
            workbook = new SXSSFWorkbook();
            SXSSFSheet sheet = workbook.createSheet();
            SummaryListExporter summaryListExporter = new SummaryListExporter();
            //写入报表数据
            summaryListExporter.export(workbook, sheet, reportList, reportListProxy, this.getPageCache());
            outStream = new ByteArrayOutputStream();
            // The whole workbook is serialized into memory, then wrapped as an input stream for
            // the temp file cache.
            workbook.write(outStream);

            inStream = new ByteArrayInputStream(outStream.toByteArray());
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            // 文件两小时过期（7200秒）
            int timeout = 7200;
            Date now = new Date();
            String nowStr = DateUtils.formatExportDate(now);
            String userName = RequestContext.get().getUserName();
            // File name comes from a localized pattern with the formatted export time and the
            // current user name, giving MPS汇总清单-<time>-<user>.xlsx.
            String tempUrl = cache.saveAsUrl(String.format(ResManager.loadKDString("MPS汇总清单-%1$s-%2$s.xlsx", "MpsSummaryListRptPlugin_5", "mmc-mps-report"), nowStr, userName), inStream, timeout);
            // Registers a permission for the temp URL under this form's app id and entity name
            // before the client is told to download it.
            FilePermissionUtil.addFilePermission(tempUrl, this.getView().getFormShowParameter().getServiceAppId(), this.getModel().getDataEntityType().getName(), "4730fc9f000004ae");
            // Download of the cached file begins on the client.
            this.getView().download(tempUrl);
            outStream.close();
            inStream.close();
            workbook.close();
        } finally {
            this.getView().hideLoading();
            if (outStream != null) {
                outStream.close();
            }
            if (inStream != null) {
                inStream.close();
            }
            if (workbook != null) {
                workbook.close();
            }
        }
    }

    /**
     * When a saved scheme fills the form, each end field is locked if its begin field holds more
     * than one value, matching setSameValue, but its value is left as it is. A null scheme changes
     * nothing.
     */
    public void afterSetModelValue(DynamicObject scheme) {
        if (scheme != null) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            DynamicObjectCollection materialGrpFrom = dataEntity.getDynamicObjectCollection(M_MATERIALGROUPBEGIN);
            if (materialGrpFrom.size() > 1) {
                this.getView().setEnable(Boolean.FALSE, M_MATERIALGROUPEND);
            }
            DynamicObjectCollection materiaNumFrom = dataEntity.getDynamicObjectCollection(M_MATERIALBEGIN);
            if (materiaNumFrom.size() > 1) {
                this.getView().setEnable(Boolean.FALSE, M_MATERIALEND);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A fresh form starts with both range end fields editable.
        this.handleResetButtonEvent();
    }

    /**
     * Unlocks both range end fields; protected, so other handlers and subclasses can call it to
     * undo locks set by setSameValue or afterSetModelValue.
     */
    protected void handleResetButtonEvent() {
        this.getView().setEnable(Boolean.TRUE, M_MATERIALGROUPEND, M_MATERIALEND);
    }
}
