/*
 * Backs the filter form of the replacement-record report. When new data is created, it fills the
 * run-log filter with the most recent plan calculation log whose calculatestatus is A and whose
 * clearstatus is not B. It limits the F7 picker for that filter to the same two conditions, so the
 * default is always a value the user could also pick. It stops the query when the run-log filter
 * is empty. beforeF7Select is only reached after registerListener has attached this instance to
 * the filter_runlog control.
 */
package kd.mmc.mps.report.plananalysis;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 替代管理记录表插件类
 */
public class MpsReplaceLogRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
    private static final String FILTER_RUNLOG = "filter_runlog"; // 计划运算号

    /**
     * The simple class name is passed to QueryServiceHelper as the query's key.
     */
    private final String algoKey = this.getClass().getSimpleName();

    /**
     * 设置计划运算号默认值
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 默认值：计算状态为A且清理状态不为B的最近一次计划运算日志
        QFilter qf1 = new QFilter("calculatestatus", "=", "A");
        qf1.and("clearstatus", "!=", 'B');
        // Sorting by startdate descending with a limit of 1 reads only the latest matching log; if
        // none matches, the filter stays empty and verifyData rejects the query later.
        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "mps_plancaculate_log", "id,number", new QFilter[] {qf1}, "startdate desc", 1);
        try {
            if (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Only the log's id is stored, so the number selected alongside it is not used
                // here.
                this.getModel().setValue(FILTER_RUNLOG, row.get("id"));
            }
        } finally {
            // The finally block closes the data set whether a row was found or setValue threw.
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    /**
     * 注册计划运算号F7选择监听
     */
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit numberText = this.getView().getControl(FILTER_RUNLOG);
        // The same instance handles the event, so beforeF7Select checks the source key before it
        // changes anything.
        numberText.addBeforeF7SelectListener(this);
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return verifyData(queryParam);
    }

    /**
     * 校验查询参数
     */
    private boolean verifyData(ReportQueryParam queryParam) {
        // 取出界面请求参数
        FilterInfo filter = queryParam.getFilter();
        // 获取计划运算号，非空校验
        if (filter.getValue(FILTER_RUNLOG) == null) {
            // Returning false after the tip stops the report from running with no run log.
            this.getView().showTipNotification(ResManager.loadKDString("计划运算号不能为空。", "MpsReplaceLogRptPlugin_0", "mmc-mps-report", new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        BasedataEdit base = (BasedataEdit)e.getSource();
        ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
        // 计划运算号，按计算状态和清理状态过滤
        if (FILTER_RUNLOG.equalsIgnoreCase(base.getKey())) {
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> filters = new ArrayList<>(2);
            filters.add(new QFilter("calculatestatus", "=", "A"));
            filters.add(new QFilter("clearstatus", "!=", 'B'));
            // These conditions must be kept in step with the ones in afterCreateNewData; otherwise
            // the default value might not be selectable.
            filterParameter.setQFilters(filters);
            //界面参数设置
            formShowParameter.setShowUsed(false);
            formShowParameter.setShowApproved(false);
        }
    }

}
