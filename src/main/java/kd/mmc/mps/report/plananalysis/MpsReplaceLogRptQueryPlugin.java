/*
 * Supplies the rows for the replacement-record report. It reads mps_replacelog_record for one plan
 * run, optionally narrowed to one material, and returns the rows as a DataSet. query builds a
 * fixed field list and the filters from the report's filter values. It returns null without
 * querying when no run log is chosen.
 */
package kd.mmc.mps.report.plananalysis;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 替代管理记录表
 */
public class MpsReplaceLogRptQueryPlugin extends AbstractReportListDataPlugin {

    private static final String FILTER_RUNLOG = "filter_runlog"; // 计划运算号
    private static final String FILTER_MATERIAL = "filter_material"; // 物料

    private final String algoKey = this.getClass().getSimpleName(); // algo请求唯一标示

    private static final String MPS_REPLACE_LOG = "mps_replacelog_record"; // 替代记录实体

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object customParam) throws Throwable {
        String selectFields = getSelectFields();
        List<QFilter> filters = wrapperQFilters(reportQueryParam.getFilter());
        // A null from wrapperQFilters means the run-log filter was empty, so no query is issued.
        if (filters == null) {
            return null;
        }
        // Rows are ordered by demand source, then dependent source, then replace flag, then
        // priority, so the alternatives for one demand sit together; every sort key is also in the
        // selected fields.
        return QueryServiceHelper.queryDataSet(algoKey, MPS_REPLACE_LOG, selectFields, filters.toArray(new QFilter[0]),
            "sourceno,dependsourceno,replace,reppriority");
    }

    /**
     * 组装查询字段
     */
    private String getSelectFields() {
        // Each later append starts with a comma, so a new field must follow that pattern to keep
        // the list valid. The append order sets the column order of the DataSet.
        StringBuilder sb = new StringBuilder();

        // 查询基础的字段
        sb.append("id");
        // 计划运算号
        sb.append(",runlogno");
        // 物料
        sb.append(",material");
        // 计量单位
        sb.append(",unit");
        // 需求数量
        sb.append(",requireqty");
        // 替代物料/组
        sb.append(",repmaterial");
        // 替代计量单位
        sb.append(",requnit");
        // 替代数量
        sb.append(",repqty");
        // 需求来源编号
        sb.append(",sourceno");
        // 是否替代
        sb.append(",replace");
        // 替代方式
        sb.append(",replacemethod");
        // 替代策略
        sb.append(",replacestra");
        // 基准BOM
        sb.append(",bomnumber");
        // 属性组
        sb.append(",auxpty");
        // 替代属性组
        sb.append(",repauxpty");
        // 相关需求数量
        sb.append(",sumrqty");
        // 替代优先级
        sb.append(",reppriority");
        // 替代策略中的滚动计划复选框
        sb.append(",isreplaceplanmm");
        // 替代系数
        sb.append(",replaceratio");
        // 是否显示拆分组
        sb.append(",isratiosplit");
        // 所属组序号
        sb.append(",grouprepclass");
        // 替代类型
        sb.append(",cpsreplacetype");
        // 基准物料
        sb.append(",benchmaterial");
        // 按比例分配
        sb.append(",isbyqty");
        // 比例值
        sb.append(",byqty");
        // 已分配
        sb.append(",allocatedqty");
        // 未分配
        sb.append(",unallocatedqty");
        // 比例分子
        sb.append(",qtynumerator");
        // 比例分母
        sb.append(",qtydenominator");
        // 基准组号
        sb.append(",benchmarkgroup");
        // 替代组号
        sb.append(",replace_packageno");
        // 需求来源编号
        sb.append(",dependsourceno");
        // 需求组织
        sb.append(",requireorg");

        // For example, the first three appends give "id,runlogno,material".
        return sb.toString();
    }

    /**
     * 根据报表筛选条件设置查询条件
     */
    private List<QFilter> wrapperQFilters(FilterInfo filterInfo) {
        List<QFilter> filters = new ArrayList<>();
        // 计划运算号，必填项
        DynamicObject calLog = filterInfo.getDynamicObject(FILTER_RUNLOG);
        if (calLog == null) {
            return null;
        }
        // Records are matched on the log's number string rather than its id, because runlogno
        // holds the run number.
        filters.add(new QFilter("runlogno", "=", calLog.getString("number")));
        // 物料
        DynamicObject material = filterInfo.getDynamicObject(FILTER_MATERIAL);
        // With no material chosen, every record of the run is returned.
        if (material != null) {
            // The material is matched by its primary key, not by its number.
            filters.add(new QFilter("material", "=", material.getPkValue()));
        }
        // The list always holds at least the run-log condition; query passes it to the query as an
        // array.
        return filters;
    }

}
