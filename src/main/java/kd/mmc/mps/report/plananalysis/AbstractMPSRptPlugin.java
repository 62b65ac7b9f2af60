/*
 * Drives the shared filter fields of a report form. When new data is created, it preselects the
 * newest calculation log that is completed and not cleared. It also hooks F7 pickers on the log
 * and plan-org fields: the log picker is narrowed by the same status conditions and by the chosen
 * plan org, while the org picker is limited to orgs of the plan view. Changing the plan org
 * empties the log field, so a log from another org never stays selected.
 */
package kd.mmc.mps.report.plananalysis;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mps.common.util.PlanViewOrgHelper;

/**
 * 报表抽象父类
 * 
 */
public class AbstractMPSRptPlugin extends AbstractReportFormPlugin
    implements BeforeF7SelectListener {

  /**
   * Uses the concrete subclass's simple name as the query key, so datasets are tagged per report.
   */
  protected final String algoKey = this.getClass().getSimpleName();
  protected static final String PLAN_ORG = "planorg";
  protected static final String CALC_LOG_NO = "calclogno";
  protected static final String MATERIAL_NUMBER = "materialnumber";
  protected static final String MATERIAL_ATTR = "materialattr";

  @Override
  public void afterCreateNewData(EventObject e) {

    // 获取生效日志编码中的第一条，并设置为默认值 运算状态:A已完成 清理状态：!=B
    QFilter qf1 = new QFilter("calculatestatus", "=", "A");
    qf1.and("clearstatus", "!=", 'B');
    // Sorting by startdate descending with a limit of 1 reads only the newest match; if none
    // exists, the field stays empty.
    try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "mps_plancaculate_log", "id,number",
        new QFilter[] {qf1}, "startdate desc", 1)) {
      if (dataSet.hasNext()) {
        Row row = dataSet.next();
        getModel().setValue(CALC_LOG_NO, row.get("id"));
      }
    }

  }

  @Override
  public void registerListener(EventObject e) {
    BasedataEdit logNo = getView().getControl(CALC_LOG_NO);
    if (logNo != null) {
      logNo.addBeforeF7SelectListener(this);
    }
    BasedataEdit org = getView().getControl(PLAN_ORG);
    if (org != null) {
      org.addBeforeF7SelectListener(this);
    }
  }

  @Override
  public void beforeF7Select(BeforeF7SelectEvent e) {
    BasedataEdit base = (BasedataEdit) e.getSource();
    ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
    // 过滤生效日志编码
    if (CALC_LOG_NO.equalsIgnoreCase(base.getKey())) {

      ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
      // These are the same status conditions as the default set in afterCreateNewData, so the
      // default and the picker offer the same logs.
      List<QFilter> filters = new ArrayList<>(2);
      // 运算状态:A已完成 清理状态：!=B
      filters.add(new QFilter("calculatestatus", "=", "A"));
      filters.add(new QFilter("clearstatus", "!=", 'B'));
      DynamicObject org = null;
      // Any failure reading the org is treated as no org, which drops the org condition.
      try {
        org = (DynamicObject) getModel().getValue(PLAN_ORG);
      } catch (Exception ex) {
        org = null;
      }
      if (org != null) {
        filters.add(new QFilter("createorg", "=", org.getPkValue()));
      }
      // This replaces the list's filters, whereas the org branch below appends to the existing
      // ones.
      filterParameter.setQFilters(filters);
      formShowParameter.setShowUsed(false);
      formShowParameter.setShowApproved(false);
    }
    // 过滤计划视图下组织，同计划组织
    else if (PLAN_ORG.equalsIgnoreCase(base.getKey())) {

      formShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
      QFilter idFilter = new QFilter("id", "in", PlanViewOrgHelper.getOrgIdsByPlanView());
      formShowParameter.getListFilterParameter().getQFilters().add(idFilter);
    }
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);
    String key = e.getProperty().getName();
    // Clearing the log fires propertyChanged for calclogno, which does not match this key, so no
    // loop occurs.
    if (PLAN_ORG.equals(key)) {
      // 切换组织后，清空生效运算日志
      getModel().setValue(CALC_LOG_NO, null);
    }
  }

}
