/*
 * Builds a summary report from the detail rows of one calculation log. doQuery reads the
 * mps_calcdetail entries that pass the log, material-attribute, organization, operator and
 * exception filters. It narrows them to the chosen material standard, group and material ranges
 * and inner-joins each material's base unit. mergeRowData then folds the rows into one map entry
 * per combination of the selected key columns, summing demand, supply and this-period-generated
 * quantities into bracket-tagged dynamic keys and counting red, yellow and green exception lights.
 * The lists of dynamic keys reach getColumns through a thread-local, so getColumns must run on the
 * same thread after doQuery to build the matching quantity columns.
 */
package kd.mmc.mps.report.plananalysis;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mps.common.util.ExceptionUtils;
import kd.mpscmm.msplan.reportext.ReportExtBaseQueryPlugin;

/**
 * Query plugin whose only per-instance state is algoKey; the column layout is passed from query to
 * column building through the static thread-local, and the totals switch through the static
 * thread-local calshowtotal, so a doQuery sets what the getColumns call on its thread sees.
 */
public class MpsSummaryListRptQuery extends ReportExtBaseQueryPlugin {

	/**
	 * 计算使用的key
	 */
	private final String algoKey = this.getClass().getName();

	/**
	 * 存列名
	 */
	private static final ThreadLocal<List<String>> dynamicColumns = new ThreadLocal<>();

	/**
	 * 是否合计列
	 */
	private static final ThreadLocal<Boolean> calshowtotal = ThreadLocal.withInitial(() -> false);

	/**
	 * 需求动态列代加字段前缀
	 */
	private static final String REQUIRE_QTY_FIELD_PREFIX = "require_dynqty";

	/**
	 * 供应动态列代加字段前缀
	 */
	private static final String SUPPLY_QTY_FIELD_PREFIX = "supply_dynqty";

	/**
	 * 本期生成动态列代加字段前缀
	 */
	private static final String GEN_QTY_FIELD_PREFIX = "gen_dynqty";

	/**
	 * 计算日志模型
	 */
	private static final String MPS_CALC_DETAIL = "mps_calcdetail";

	/**
	 * 需要读取的数据
	 */
	private static List<String> selectField = Lists.newArrayList("caculatelog",
			"material",
			"materialattr",
			"unit",
			"bomversion",
			"ishandle",
			"supplyqty",
			"demandqty",
			"exception",
			"sexpmsg",
			"demandbilltype",
			"supplybilltype",
			"operator",
			"requireorg",
			"supplybillf7",
			"supplyorg",
			"configuredcode",
			"tracknumber",
			"suptracknumber",
			"demandproject",
			"supplyproject",
			"demandauxpty",
			"supplyauxpty",
			"demandwbs",
			"supplywbs",
			"exceptionnumber",
			"spexceptionnumber",
			"id");

	/**
	 * Runs the whole pipeline in order: build the detail filters, read the detail rows, intersect
	 * their materials with the material range, join the base unit, merge rows by key, then apply
	 * the light filter.
	 */
	public DataSet doQuery(ReportQueryParam reportQueryParam, Object o) throws Throwable{
		// 查询参数
		FilterInfo filterInfo = reportQueryParam.getFilter();

		// 计算日志明细表的select条件
		StringBuilder selectStr = new StringBuilder();
		// Each entry field is aliased to the plain name that selectField later keeps after the
		// join; requireoperator becomes operator and sexpnumber becomes spexceptionnumber, which
		// mergeData and countException read by those aliases.
		selectStr.append("caculatelog caculatelog,");
		selectStr.append("entryentity.material material,");
		selectStr.append("entryentity.materialattr materialattr,");
		selectStr.append("entryentity.bomversion bomversion,");
		selectStr.append("entryentity.ishandle ishandle,");
		selectStr.append("entryentity.supplyqty supplyqty,");
		selectStr.append("entryentity.demandqty demandqty,");
		selectStr.append("entryentity.exception exception,");
		selectStr.append("entryentity.sexpmsg sexpmsg,");
		selectStr.append("entryentity.demandbilltype demandbilltype,");
		selectStr.append("entryentity.supplybillf7 supplybillf7,");
		selectStr.append("entryentity.supplybilltype supplybilltype,");
		selectStr.append("entryentity.requireoperator operator,");
		selectStr.append("entryentity.adjustsuggest adjustsuggest,");
		selectStr.append("entryentity.configuredcode configuredcode,");
		selectStr.append("entryentity.tracknumber tracknumber,");
		selectStr.append("entryentity.suptracknumber suptracknumber,");
		selectStr.append("entryentity.demandproject demandproject,");
		selectStr.append("entryentity.supplyproject supplyproject,");
		selectStr.append("entryentity.demandauxpty demandauxpty,");
		selectStr.append("entryentity.supplyauxpty supplyauxpty,");
		selectStr.append("entryentity.supplyorg supplyorg,");
		selectStr.append("entryentity.requireorg requireorg,");
		selectStr.append("entryentity.demandwbs demandwbs,");
		selectStr.append("entryentity.supplywbs supplywbs,");
		selectStr.append("entryentity.exceptionnumber exceptionnumber,");
		selectStr.append("entryentity.sexpnumber spexceptionnumber,");
		selectStr.append("entryentity.id id");

		// 计算日志单筛选
		QFilter qFilter = new QFilter("caculatelog", "=", filterInfo.getDynamicObject("calclogno").getString("number"));

		// 关注物料属性
		String materialattr = filterInfo.getString("attrs");
		// Splits the comma-joined attribute selection; blank pieces such as the empty tail of
		// "1,2," are dropped before they reach the in-list filter.
		String [] attrs = materialattr.split(",");
		attrs = Arrays.stream(attrs).filter(StringUtils::isNotBlank).toArray(String[]::new);
		qFilter = qFilter.and(new QFilter("entryentity.materialattr", "in", attrs));

		// 使用组织
		DynamicObject filter_org = filterInfo.getDynamicObject("filter_org");
		// Stays null when no organization is chosen; when one is chosen, a row matches if either
		// its supply or its demand organization is that organization.
		QFilter qFilterOrg = null;
		if(filter_org != null){
			qFilterOrg = new QFilter("entryentity.supplyorg","=",filter_org.getPkValue());
			qFilterOrg.or(new QFilter("entryentity.requireorg","=",filter_org.getPkValue()));
		}

		// 异常消息筛选
		DynamicObject filter_exceptions = filterInfo.getDynamicObject("filter_exceptions");

		QFilter qFilterExceptions = null;
		if (filter_exceptions != null){
			// Substring match on both exception-number fields, so a row whose comma-joined list
			// contains the chosen number anywhere qualifies.
			qFilterExceptions = new QFilter("entryentity.exceptionnumber","like","%"+filter_exceptions.getString("number")+"%")
					.or(new QFilter("entryentity.sexpnumber","like","%"+filter_exceptions.getString("number")+"%"));
		}

		QFilter qFilterOperator = null;
		// 操作员
		DynamicObjectCollection filter_operator = filterInfo.getDynamicObjectCollection("filter_operator");
		// Collects the primary keys of every chosen operator into one in-list; an empty or absent
		// selection leaves this filter null.
		if(filter_operator != null && !filter_operator.isEmpty()){
			List<Object> operators = new ArrayList<>(filter_operator.size());
			for (DynamicObject operator : filter_operator) {
				operators.add(operator.getPkValue());
			}
			qFilterOperator = new QFilter("entryentity.requireoperator", "in", operators);
		}

		// Unused conditions stay null in this array; the log, attribute, organization, operator
		// and exception conditions are passed together.
		QFilter[] qFilters = {qFilter, qFilterOrg, qFilterOperator, qFilterExceptions};

		// 读取数据集
		DataSet calDataSet = QueryServiceHelper.queryDataSet(algoKey, MPS_CALC_DETAIL,selectStr.toString(),qFilters,null);

		/*
		 * 收集计算明细中的全部物料
		 */
		Set<Long> allMids = new HashSet<>(16);
		// Reads a copy so calDataSet itself is not consumed and can still be joined below; the
		// copy is closed by try-with-resources.
		try(DataSet copyDataSet = calDataSet.copy()){
			while (copyDataSet.hasNext()){
				Row row = copyDataSet.next();
				allMids.add(row.getLong("material"));
			}
		}

		/*
		 * 物料属性匹配
		 */
		// 按物料标准查物料
		QFilter materialQF = null;
		// 物料标准
		materialQF = andQFilterByDynamicObject(filterInfo, "materialstandar", "id", materialQF, "standard.id", "=");
		// Begin bounds may be multi-selected: with several picks andQFilterByMultDynamicObject
		// turns the number range bound into an id in-list, with one pick it stays a number >=
		// comparison; end bounds are always single <= comparisons.
		materialQF = andQFilterByMultDynamicObject(filterInfo, "materialgroupbegins", "number", materialQF, "group.number", ">=");
		materialQF = andQFilterByDynamicObject(filterInfo, "materialgroupend", "number", materialQF, "group.number", "<=");
		materialQF = andQFilterByMultDynamicObject(filterInfo, "materialbegins", "number", materialQF, "material.number", ">=");
		materialQF = andQFilterByDynamicObject(filterInfo, "materialend", "number", materialQF, "material.number", "<=");
		// 需要根据物料过滤
		if(materialQF != null){
			// 查询过滤后的物料
			DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey,"bd_materialgroupdetail", "id,material.id materialid",
					new QFilter[] { materialQF }, null);
			// Material ids come from the material-group detail rows matching the range; retainAll
			// keeps only materials present both in the log and in that result, possibly leaving
			// none.
			try(dataSet){
				Set<Long> set = new HashSet<>(16);
				while (dataSet.hasNext()){
					Row row = dataSet.next();
					set.add(row.getLong("materialid"));
				}
				allMids.retainAll(set);
			}
		}

		// 重置物料过滤条件
		materialQF = new QFilter("id", "in", allMids);

		// 行标识条件以及是否是合计列
		String showkeycols = filterInfo.getString("showkeycols");
		// Stored for this thread so that getColumns, which receives no filter, can decide
		// whether quantity columns get a summary.
		calshowtotal.set(filterInfo.getBoolean("calshowtotal"));

		// 缓存物料，优化关联查询，根据物料筛选
		DataSet materialDataSet = QueryServiceHelper.queryDataSet(algoKey,"bd_material", "id material1,baseunit unit", new QFilter[] { materialQF },
				null);
		// Inner join on material = material1, so detail rows whose material left allMids
		// disappear; the unit column comes from the material's base unit, and only the names in
		// selectField survive.
		JoinDataSet joinData = calDataSet.join(materialDataSet, JoinType.INNER);
		joinData.select(selectField.toArray(new String[0]));
		calDataSet = joinData.on("material", "material1").finish();

		// Produces one row per key combination with dynamic quantity columns, already sorted.
		DataSet res = mergeRowData(calDataSet, showkeycols);

		// The light selection is tested by substring, so a value holding red and green yields "
		// redlight > 0 or greenlight > 0"; with no colour chosen the merged rows are returned
		// unfiltered.
		String filter_exceptions_light = filterInfo.getString("filter_exceptions_light");
		List<String> filterStrs = new ArrayList<>(2);
		if(StringUtils.isNotBlank(filter_exceptions_light)){
			if (filter_exceptions_light.contains("red")){
				filterStrs.add(" redlight > 0");
			}
			if (filter_exceptions_light.contains("yellow")){
				filterStrs.add(" yellowlight > 0");
			}
			if (filter_exceptions_light.contains("green")){
				filterStrs.add(" greenlight > 0");
			}
		}
		if (filterStrs.size() == 1){
			res = res.filter(filterStrs.get(0));
		}else if(filterStrs.size() > 1){
			res = res.filter(String.join(" or ",filterStrs));
		}
		return res;
	}

	/**
	 * 过滤
	 *
	 * @param filterInfo
	 * @param propertyName
	 * @param valueKey
	 * @param materialQF
	 * @param property
	 * @param qcp
	 * @return
	 */
	private QFilter andQFilterByDynamicObject(FilterInfo filterInfo, String propertyName, String valueKey,
			QFilter materialQF, String property, String qcp) {
		// Leaves materialQF unchanged when the filter property is empty; otherwise the first
		// condition creates the filter and later ones are and-ed onto it.
		DynamicObject data = filterInfo.getDynamicObject(propertyName);
		if (data != null) {
			if (materialQF == null) {
				materialQF = new QFilter(property, qcp, data.get(valueKey));
			} else {
				materialQF.and(new QFilter(property, qcp, data.get(valueKey)));
			}
		}

		return materialQF;
	}

	/**
	 * 过滤
	 *
	 * @param filterInfo
	 * @param propertyName
	 * @param valueKey
	 * @param materialQF
	 * @param property
	 * @param qcp
	 * @return
	 */
	private QFilter andQFilterByMultDynamicObject(FilterInfo filterInfo, String propertyName, String valueKey,
			QFilter materialQF, String property, String qcp) {
		// Empty or absent selections add nothing and return materialQF unchanged.
		DynamicObjectCollection data = filterInfo.getDynamicObjectCollection(propertyName);
		if (data != null && !data.isEmpty()) {
			Object value;
			if (data.size() > 1) {
				// The regex replace turns a path like group.number into group.id and
				// material.number into material.id, and the operator becomes in, so several
				// selections match by primary key rather than by a number range.
				property = property.replaceAll(".number", ".id");
				qcp = "in";
				List<Object> ids = new ArrayList<>(data.size());
				for (DynamicObject d : data) {
					ids.add(d.getPkValue());
				}
				 value = ids;
			} else {
				// A single selection keeps the given operator and compares against its valueKey
				// value, e.g. the group number for a >= bound.
				value = data.get(0).get(valueKey);
			}

			if (materialQF == null) {
				materialQF = new QFilter(property, qcp, value);
			} else {
				materialQF.and(new QFilter(property, qcp, value));
			}
		}

		return materialQF;
	}

	/**
	 * 整理数据，合并行
	 *
	 * @param dataSet     待处理数据
	 * @param showkeycols 行标识列
	 * @return 处理好的数据
	 */
	private DataSet mergeRowData(DataSet dataSet, String showkeycols) {
		// 返回的临时列名列表
		List<String> supplyList = new ArrayList<>();
		// These lists are filled by mergeData with the distinct type keys of each family plus its
		// total key, and drive the numbered dynamic fields.
		List<String> requireList = new ArrayList<>();
		List<String> thisGenList = new ArrayList<>();

		// Maps each concatenated key-column value to the accumulated values of one output row.
		Map<String, Map<String, Object>> map = new HashMap<>(16);

		// 合并行，分解列，保存动态列
		mergeData(dataSet, supplyList, requireList, thisGenList, map, showkeycols);

		// 返回的数据
		DataSet res = getReturnData(supplyList, requireList, thisGenList, map, showkeycols);

		// 预置的全部行标识
		List<String> allShowkeycols = getAllShowkeycols();

		// Sort keys follow the preset key order; below, a key is dropped when it is a preset key
		// column the user did not select, which keeps the sort away from columns getReturnData did
		// not create.
		List<String> orderBys = new ArrayList<>();
		orderBys.add("material");
		orderBys.add("materialattr");
		orderBys.add("bomversion");
		orderBys.add("configuredcode");
		orderBys.add("tracknumber");
		orderBys.add("org");
		orderBys.add("auxpty");
		orderBys.add("project");
		orderBys.add("wbs");

		// 排序
		Iterator<String> iterator = orderBys.iterator();
		while(iterator.hasNext()){
			String orderBy = iterator.next();
			// contains tests substrings of the comma-joined selection rather than whole names.
			if(allShowkeycols.contains(orderBy) && !showkeycols.contains(orderBy)){
				iterator.remove();
			}
		}

		// Sorts the merged rows by the key columns that remain after the removal above.
		return res.orderBy(orderBys.toArray(new String[0]));
	}

	/**
	 * 组装数据
	 * 剔除空的动态需求和动态供应
	 *
	 * @param supplyList   供应编码列表
	 * @param requireList  需求编码列表
	 * @param thisGenList  本期生成的供应编码列表
	 * @param map          数据映射
	 * @param showkeycols  标识列
	 * @return 返回的数据
	 */
	private DataSet getReturnData(List<String> supplyList, List<String> requireList, List<String> thisGenList, Map<String, Map<String, Object>> map, String showkeycols) {
		// Fixed columns come first; bomversion, configuredcode, tracknumber and auxpty exist only
		// when selected, matching the sort keys left in mergeRowData.
		ArrayList<Field> fields = new ArrayList<>();
		fields.add(new Field("light", DataType.BooleanType, true));
		fields.add(new Field("ishandle", DataType.BooleanType, true));
		fields.add(new Field("material", DataType.LongType, true));
		fields.add(new Field("unit", DataType.LongType, true));
		fields.add(new Field("materialattr", DataType.StringType, true));
		fields.add(new Field("operator", DataType.LongType, true));

		if(showkeycols.contains("bomversion")){
			fields.add(new Field("bomversion", DataType.LongType, true));
		}

		fields.add(new Field("useqty", DataType.BigDecimalType, true));
		fields.add(new Field("org", DataType.LongType, true));

		if(showkeycols.contains("configuredcode")) {
			fields.add(new Field("configuredcode", DataType.LongType, true));
		}
		if(showkeycols.contains("tracknumber")) {
			fields.add(new Field("tracknumber", DataType.LongType, true));
		}
		fields.add(new Field("project", DataType.LongType, true));
		fields.add(new Field("wbs", DataType.LongType, true));
		if(showkeycols.contains("auxpty")) {
			fields.add(new Field("auxpty", DataType.LongType, true));
		}
		fields.add(new Field("exceptionnumber", DataType.StringType, true));
		fields.add(new Field("exrowids", DataType.StringType, true));
		fields.add(new Field("redlight", DataType.IntegerType, true));
		fields.add(new Field("yellowlight", DataType.IntegerType, true));
		fields.add(new Field("greenlight", DataType.IntegerType, true));

		fields.add(new Field("group1", DataType.IntegerType, true));
		fields.add(new Field("group2", DataType.IntegerType, true));
		fields.add(new Field("group3", DataType.IntegerType, true));
		fields.add(new Field("group4", DataType.IntegerType, true));
		fields.add(new Field("group5", DataType.IntegerType, true));
		fields.add(new Field("group6", DataType.IntegerType, true));

		// Maps generated field names back to map keys. Example: supplyList
		// ["[A]","[B]","sumsupply"] gives supply_dynqty1 to "[A]", supply_dynqty2 to "[B]" and
		// keeps sumsupply; addColumn numbers the same list the same way, so headers line up with
		// data.
		Map<String, String> fieldKeyToKey = new HashMap<>(supplyList.size() + requireList.size() + thisGenList.size());
		int seq = 1;
		for (String key : supplyList) {
			String fieldKey;
			if("sumsupply".equals(key)){
				fieldKey = key;
			}else{
				fieldKey = SUPPLY_QTY_FIELD_PREFIX + seq;
				seq++;
			}
			fieldKeyToKey.put(fieldKey,key);
			fields.add(new Field(fieldKey, DataType.BigDecimalType, true));
		}

		seq = 1;
		for (String key : requireList) {
			String fieldKey;
			if("sumrequire".equals(key)){
				fieldKey = key;
			}else{
				fieldKey = REQUIRE_QTY_FIELD_PREFIX + seq;
				seq++;
			}
			fieldKeyToKey.put(fieldKey,key);
			fields.add(new Field(fieldKey, DataType.BigDecimalType, true));
		}

		seq = 1;
		for (String key : thisGenList) {
			String fieldKey;
			if("sumgen".equals(key)){
				fieldKey = key;
			}else{
				fieldKey = GEN_QTY_FIELD_PREFIX + seq;
				seq++;
			}
			fieldKeyToKey.put(fieldKey,key);
			fields.add(new Field(fieldKey, DataType.BigDecimalType, true));
		}

		fields.add(new Field("rowids", DataType.StringType, true));

		RowMeta metas = new RowMeta(fields.toArray(new Field[0]));

		// Builds an in-memory data set with the row layout assembled above.
		Algo algo = Algo.create(algoKey);
		DataSetBuilder builder = algo.createDataSetBuilder(metas);

		// One output row per map entry; fields are filled in RowMeta order.
		for(Map.Entry<String, Map<String, Object>> entry : map.entrySet()){
			Object[] values = new Object[fields.size()];

			Map<String, Object> m = entry.getValue();

			Field[] field = metas.getFields();
			for (int i = 0; i < field.length; i++) {
				Object defValue = null;
				// Dynamic and total quantity fields default to zero when this key never saw that
				// type; any other field missing from the map, such as light or group1 to group6,
				// becomes null.
				if(fieldKeyToKey.containsKey(field[i].getName())){
					defValue = BigDecimal.ZERO;
				}
				//动态数量列找不到时取0
				values[i] = m.getOrDefault(fieldKeyToKey.getOrDefault(field[i].getName(),field[i].getName()), defValue);
			}
			builder.append(values);
		}

		return builder.build();
	}

	/**
	 * 数据合并
	 *
	 * @param dataSet
	 * @param supplyList
	 * @param requireList
	 * @param thisGenList
	 * @param map
	 * @param showkeycols
	 */
	private void mergeData(DataSet dataSet, List<String> supplyList, List<String> requireList, List<String> thisGenList, Map<String, Map<String, Object>> map, String showkeycols) {
		// Sets remove duplicate type keys; the lists built from them later follow HashSet
		// iteration order, and both the data fields and the headers are numbered from that one
		// order.
		Set<String> supplySet = new HashSet<>(16);
		Set<String> requireSet = new HashSet<>(16);
		Set<String> thisGenSet = new HashSet<>(16);

		String[] showkeycolStrs = showkeycols.split(",");
		FilterInfo filterInfo = getQueryParam().getFilter();
		// The calculation log's creating organization selects which exception definitions drive
		// the light counts.
		DynamicObject calcLogNo = filterInfo.getDynamicObject("calclogno");

		Map<String, JSONObject> exceptionInfoMap = ExceptionUtils.getExceptionInfoMap(calcLogNo.getLong("createorg.id"));
		try (dataSet) {
			while (dataSet.hasNext()) {
				//行
				Row row = dataSet.next();

				// Project, organization, auxiliary property and WBS prefer the demand side and
				// fall back to supply when the demand id is 0; e.g. requireorg 0 and supplyorg 100
				// give org 100.
				Long tracknumber = row.getLong("tracknumber");
				Long project = row.getLong("demandproject") == 0 ? row.getLong("supplyproject") : row.getLong("demandproject");
				Long org = row.getLong("requireorg") == 0 ? row.getLong("supplyorg") : row.getLong("requireorg");

				Long auxpty = row.getLong("demandauxpty") == 0 ? row.getLong("supplyauxpty") : row.getLong("demandauxpty");
				Long wbs = row.getLong("demandwbs") == 0 ? row.getLong("supplywbs") : row.getLong("demandwbs");
				//装行标识符，空的不装
				StringBuilder sb = new StringBuilder();
				// Builds the grouping key by appending the selected columns' values with no
				// separator, skipping blank names; e.g. "material,org" with material 10 and org
				// 100 gives "10100".
				for (String showkeycolStr : showkeycolStrs) {
					if(StringUtils.isBlank(showkeycolStr)){
						continue;
					}
					if("tracknumber".equals(showkeycolStr)){
						sb.append(tracknumber);
					}else if("org".equals(showkeycolStr)){
						sb.append(org);
					}else if ("auxpty".equals(showkeycolStr)){
						sb.append(auxpty);
					}else if ("project".equals(showkeycolStr)){
						sb.append(project);
					}else if ("wbs".equals(showkeycolStr)){
						sb.append(wbs);
					} else{
						sb.append(row.get(showkeycolStr));
					}
				}
				String key = sb.toString();

				BigDecimal supplyQty = row.get("supplyqty") == null ? BigDecimal.ZERO : row.getBigDecimal("supplyqty");
				BigDecimal requireQty = row.get("demandqty") == null ? BigDecimal.ZERO : row.getBigDecimal("demandqty");

				// 需求对应的供应数量
				BigDecimal qty = BigDecimal.ZERO;
				// Uses the demand quantity when it is positive and no larger than supply,
				// otherwise supply: demand 30 with supply 50 gives 30, demand 80 with supply 50
				// gives 50, and demand 0 with supply 50 gives 50.
				if(requireQty.compareTo(supplyQty) <= 0 && requireQty.compareTo(BigDecimal.ZERO) > 0){
					qty = requireQty;
				}else{
					qty = supplyQty;
				}

				// Skips a row whose matched quantity is zero and that carries a non-blank
				// exception number, so it neither adds quantities nor lights.
				if(BigDecimal.ZERO.compareTo(qty) == 0 && (row.get("exceptionnumber") != null && !"".equals(row.getString("exceptionnumber").trim()))){
					continue;
				}

				// 需求取反
				requireQty = BigDecimal.ZERO.subtract(requireQty);

				// 分组中需求类型
				String demandbilltype = row.getString("demandbilltype").trim();
				// An inventory-level demand type is blanked, so it gets no demand column and adds
				// nothing to sumrequire.
				if(isInvLevelEmptyRequire(demandbilltype)){
					demandbilltype = "";
				}
				// The three families are wrapped as "(type)", "[type]" and "{type}" so equal type
				// names stay separate map keys; addColumn strips the wrapper for the caption.
				String requireKey = getRequirePutKey(demandbilltype);
				// 供应类型
				String supplybilltype = row.getString("supplybilltype").trim();
				String supplybillf7 = row.getString("supplybillf7");
				String supplyKey = getSupplyPutKey(supplybilltype);

				// A newly created plan or collaborative order counts as this-period generation;
				// such rows feed the thisgen columns and are kept out of the supply columns via
				// supplyTypeIsNull.
				boolean isThisGen = isNewPlanOrderSupply(supplybilltype, supplybillf7);
				String thisGenKey = getThisGenPutKey(supplybilltype);

				boolean supplyTypeIsNull = StringUtils.isBlank(supplybilltype) || isThisGen;
				boolean requireTypeIsNull = StringUtils.isBlank(demandbilltype);

				if(!supplyTypeIsNull){
					supplySet.add(supplyKey);
				}
				if(!requireTypeIsNull){
					requireSet.add(requireKey);
				}
				if(isThisGen){
					thisGenSet.add(thisGenKey);
				}

				//如果是空的put new
				if(map.get(key) == null){
					// The first row of a group supplies the descriptive attributes; lights start
					// at zero and are raised by countException for both exception fields.
					Map<String, Object> rowMap = new HashMap<>(16);
					rowMap.put("ishandle", row.get("ishandle"));
					rowMap.put("material", row.get("material"));
					rowMap.put("unit", row.get("unit"));
					rowMap.put("materialattr", row.get("materialattr"));
					rowMap.put("operator", row.get("operator"));
					rowMap.put("bomversion", row.get("bomversion"));
					rowMap.put("org", org);
					rowMap.put("tracknumber", tracknumber);
					rowMap.put("project", project);
					rowMap.put("wbs", wbs);
					rowMap.put("auxpty", auxpty);
					rowMap.put("redlight", BigDecimal.ZERO);
					rowMap.put("yellowlight", BigDecimal.ZERO);
					rowMap.put("greenlight", BigDecimal.ZERO);
					rowMap.put("exceptionnumber", "");
					rowMap.put("exrowids", "");
					countException(row, rowMap,exceptionInfoMap,"exceptionnumber");
					countException(row, rowMap,exceptionInfoMap,"spexceptionnumber");
					rowMap.put("configuredcode", row.get("configuredcode"));

					rowMap.put("sumrequire", BigDecimal.ZERO);
					rowMap.put("sumsupply", BigDecimal.ZERO);
					rowMap.put("sumgen", BigDecimal.ZERO);
					rowMap.put("useqty", BigDecimal.ZERO);

					// A blank type writes zero under the empty key, which is in no column list,
					// and leaves that family's total at zero.
					if(!requireTypeIsNull){
						rowMap.put(requireKey, requireQty);
						rowMap.put("sumrequire", requireQty);
					}else{
						rowMap.put("", BigDecimal.ZERO);
						rowMap.put("sumrequire", BigDecimal.ZERO);
					}

					if(!supplyTypeIsNull){
						rowMap.put(supplyKey, qty);
						rowMap.put("sumsupply", qty);
					}else{
						rowMap.put("", BigDecimal.ZERO);
						rowMap.put("sumsupply", BigDecimal.ZERO);
					}
					if(isThisGen){
						rowMap.put(thisGenKey, qty);
						rowMap.put("sumgen", qty);
					}else{
						rowMap.put("", BigDecimal.ZERO);
						rowMap.put("sumgen", BigDecimal.ZERO);
					}
					// useqty = sumsupply + sumrequire + sumgen, with demand already negated.
					// Example: demand 30 of type SO against supply 50 of type PO gives qty 30,
					// sumrequire -30, sumsupply 30, useqty 0.
					rowMap.put("useqty", ((BigDecimal)rowMap.get("sumsupply")).add((BigDecimal)rowMap.get("sumrequire")).add((BigDecimal)rowMap.get("sumgen")));
					// rowids starts with this row's detail id; later rows of the group are
					// prepended.
					rowMap.put("rowids", row.get("id"));

					map.put(key, rowMap);
				}
				//不是空累计
				else{
					Map<String, Object> rowMap = map.get(key);
					countException(row, rowMap,exceptionInfoMap,"exceptionnumber");
					countException(row, rowMap,exceptionInfoMap,"spexceptionnumber");
					if(!requireTypeIsNull) {
						// Later rows of the group add onto the existing type key, or start it when
						// this type first appears in the group, and always add to the family
						// total.
						rowMap.put(requireKey, (rowMap.get(requireKey) == null) ? requireQty : requireQty.add((BigDecimal) rowMap.get(requireKey)));
						rowMap.put("sumrequire", ((BigDecimal)rowMap.get("sumrequire")).add(requireQty));
					}
					if(!supplyTypeIsNull) {
						rowMap.put(supplyKey, (rowMap.get(supplyKey) == null) ? qty : qty.add((BigDecimal) rowMap.get(supplyKey)));
						rowMap.put("sumsupply", ((BigDecimal)rowMap.get("sumsupply")).add(qty));
					}
					if(isThisGen) {
						rowMap.put(thisGenKey, (rowMap.get(thisGenKey) == null) ? qty : qty.add((BigDecimal) rowMap.get(thisGenKey)));
						rowMap.put("sumgen", ((BigDecimal)rowMap.get("sumgen")).add(qty));
					}
					rowMap.put("useqty", ((BigDecimal)rowMap.get("sumsupply")).add((BigDecimal)rowMap.get("sumrequire")).add((BigDecimal)rowMap.get("sumgen")));

					Object ids = rowMap.get("rowids");
					// Prepends the new id, so ids 3 then 5 give "5,3".
					String rowids = row.get("id") + "," + ids;
					rowMap.put("rowids", rowids);
				}
			}

			//合并动态列
			if(!supplySet.isEmpty()){
				supplyList.addAll(supplySet);
				supplyList.add("sumsupply");
			}
			if(!requireSet.isEmpty()){
				requireList.addAll(requireSet);
				requireList.add("sumrequire");
			}
			if(!thisGenSet.isEmpty()){
				thisGenList.addAll(thisGenSet);
				thisGenList.add("sumgen");
			}

			// Stores List.toString forms such as "[[A], [B], sumsupply]" plus the raw key
			// selection; getColumns strips the outer brackets, splits on commas, and addColumn
			// trims the leading spaces.
			List<String> columnList = new ArrayList<>(4);
			columnList.add(supplyList.toString());
			columnList.add(requireList.toString());
			columnList.add(thisGenList.toString());
			columnList.add(showkeycols);
			dynamicColumns.set(columnList);
		}
	}

	/**
	 * Removes hyphens, splits the code list on commas and looks each code up; every true light
	 * flag adds one, so a code flagged red and yellow raises both counts. The codes and the detail
	 * row id are then appended to exceptionnumber and exrowids; a blank field changes nothing.
	 */
	private void countException(Row row, Map<String, Object> rowMap, Map<String, JSONObject> exceptionInfoMap,String field) {
		String exceptionnumber = row.getString(field);
		String exRowId = row.getString("id");
		//红黄绿灯计算
		if(StringUtils.isNotBlank(exceptionnumber)){
			exceptionnumber = exceptionnumber.trim().replace("-", "");
			String[] split = exceptionnumber.split(",");
			for (String s : split) {
				JSONObject jsonObject = exceptionInfoMap.getOrDefault(s, null);
				if(jsonObject != null){
					if(Boolean.parseBoolean(jsonObject.getString("isredlight"))){
						rowMap.put("redlight",((BigDecimal)rowMap.get("redlight")).add(BigDecimal.ONE));
					}
					if(Boolean.parseBoolean(jsonObject.getString("isyellowlight"))){
						rowMap.put("yellowlight",((BigDecimal)rowMap.get("yellowlight")).add(BigDecimal.ONE));
					}
					if(Boolean.parseBoolean(jsonObject.getString("isgreenlight"))){
						rowMap.put("greenlight",((BigDecimal)rowMap.get("greenlight")).add(BigDecimal.ONE));
					}
				}
			}
			if(StringUtils.isBlank(rowMap.get("exceptionnumber"))){
				rowMap.put("exceptionnumber",String.join(",",split));
			}else{
				rowMap.put("exceptionnumber",rowMap.get("exceptionnumber") + "," + String.join(",",split));
			}

			if(StringUtils.isBlank(rowMap.get("exrowids"))){
				rowMap.put("exrowids",exRowId);
			}else{
				rowMap.put("exrowids",rowMap.get("exrowids") + "," + exRowId);
			}
		}
	}

	/**
	 * True only for a planned or collaborative order supply whose type starts with one of the two
	 * localized new-creation labels.
	 */
	private boolean isNewPlanOrderSupply(String supplybilltype,String supplybillf7){
		boolean flag = StringUtils.equals(supplybillf7,"mrp_planorder") || StringUtils.equals(supplybillf7,"mrp_collaborativeorder");
		return flag && (StringUtils.startsWith(supplybilltype,ResManager.loadKDString("新建","MpsSummaryListRptQuery_0", "mmc-mps-report")) || StringUtils.startsWith(supplybilltype,ResManager.loadKDString("新创建","MpsSummaryListRptQuery_1", "mmc-mps-report")));
	}

	/**
	 * 判断是否是库存水位
	 *
	 * @param dType
	 *            需求类型
	 * @return
	 */
	private boolean isInvLevelEmptyRequire(String dType) {
		// Exact comparison with the localized inventory-level label; callers pass an already
		// trimmed type.
		return dType.equals(ResManager.loadKDString("库存水位","MpsSummaryListRptQuery_3", "mmc-mps-report"));
	}


	/**
	 * Demand keys use parentheses, supply keys square brackets and this-gen keys braces; addColumn
	 * drops the first and last character for captions.
	 */
	private String getRequirePutKey(String type){
		return String.format("(%s)", type);
	}

	private String getSupplyPutKey(String type){
		return String.format("[%s]", type);
	}

	private String getThisGenPutKey(String type){
		return String.format("{%s}", type);
	}

	/**
	 * Fixed report entity this query serves.
	 */
	public String getReportEntity(ReportQueryParam queryParam) {
		return "mps_summarylist_rpt";
	}

	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
		// Without a list from an earlier doQuery on this thread the columns pass through unchanged
		// apart from the superclass handling.
		List<String> list = dynamicColumns.get();
		if(list != null && list.size() > 2){
			String supply = list.get(0);
			String[] supplyArr = supply.substring(1, supply.length() - 1).split(",");
			String require = list.get(1);
			String[] requireArr = require.substring(1, require.length() - 1).split(",");
			String thisGen = list.get(2);
			String[] thisGenArr = thisGen.substring(1, thisGen.length() - 1).split(",");

			// 选择的行标识列
			String showkeycols = list.get(3);

			Iterator<AbstractReportColumn> iterator = columns.iterator();
			// 预置的全部行标识
			List<String> allShowkeycols = getAllShowkeycols();
			while(iterator.hasNext()) {
				AbstractReportColumn next = iterator.next();
				// With totals on, every predefined decimal column gets the same summary setting as
				// the generated ones.
				if(next instanceof DecimalReportColumn){
					DecimalReportColumn qty = (DecimalReportColumn)next;
					if (calshowtotal.get()) {
						setQtyFieldSummary(qty);
					}
				}
				if (next instanceof ReportColumnGroup) {
					ReportColumnGroup g = (ReportColumnGroup)next;
					String key = g.getFieldKey();
					// Only the groups keyed require, supply and thisgen receive generated
					// children; their numbering restarts at 1 per group.
					switch (key) {
					case "require":
						addColumn(g, requireArr, "sumrequire", REQUIRE_QTY_FIELD_PREFIX);
						break;
					case "supply":
						addColumn(g, supplyArr,"sumsupply", SUPPLY_QTY_FIELD_PREFIX);
						break;
					case "thisgen":
						addColumn(g, thisGenArr,"sumgen", GEN_QTY_FIELD_PREFIX);
						break;
					default:
						break;
					}
				}else if(next instanceof ReportColumn){
					ReportColumn g = (ReportColumn)next;
					String key = g.getFieldKey();

					// Removes a plain column that is a preset key column but not selected;
					// contains again tests substrings of the comma-joined selection.
					if(allShowkeycols.contains(key) && !showkeycols.contains(key)){
						iterator.remove();
					}
				}
			}
		}
		// Cleared so a later call on this thread without a new doQuery sees no stale layout.
		dynamicColumns.remove();
		return super.getColumns(columns);
	}

	/**
	 * Full set of key columns the report knows; only these may be removed from the sort or hidden
	 * as unselected.
	 */
	private List<String> getAllShowkeycols() {
		List<String> allShowkeycols = new ArrayList<>();
		allShowkeycols.add("material");
		allShowkeycols.add("materialattr");
		allShowkeycols.add("bomversion");
		allShowkeycols.add("configuredcode");
		allShowkeycols.add("tracknumber");
		allShowkeycols.add("org");
		allShowkeycols.add("auxpty");
		allShowkeycols.add("project");
		allShowkeycols.add("wbs");
		return allShowkeycols;
	}

	/**
	 * Numbers non-total entries from 1 in list order, exactly as getReturnData did, so the field
	 * key of each header matches the data field.
	 */
	private void addColumn(ReportColumnGroup g, String[] arr,String sumKey, String prefix) {
		int seq = 1;
		for (String typeKey : arr) {
			// Skips empty entries, which appear when a family had no types and its list string was
			// "[]".
			if (!"".equals(typeKey.trim())) {
				DecimalReportColumn qty = new DecimalReportColumn();
				if(sumKey.equals(typeKey.trim())){
					qty.setCaption(new LocaleString(ResManager.loadKDString("合计","MpsSummaryListRptQuery_2", "mmc-mps-report")));
					qty.setFieldKey(sumKey);
				}else{
					// Caption is the type name without its wrapper, e.g. " [PO]" becomes "PO".
					qty.setCaption(new LocaleString(typeKey.trim().substring(1, typeKey.trim().length() - 1)));
					String key = prefix + seq;
					seq++;
					qty.setFieldKey(key);
				}
				qty.setWidth(new LocaleString("100px"));
				qty.setFieldType("qty");
				qty.setMeasureUnitField("unit");
				qty.setZeroShow(true);
				if (calshowtotal.get()) {
					setQtyFieldSummary(qty);
				}
				ColumnStyle c = new ColumnStyle();
				c.setTextAlign("right");
				qty.setStyle(c);
				g.getChildren().add(qty);
			}
		}

	}

	/**
	 * 设置汇总类型
	 *
	 * @param qty
	 */
	protected void setQtyFieldSummary(DecimalReportColumn qty) {
		// Protected so a subclass can replace the summary setting applied to quantity columns when
		// totals are on.
		qty.setSummary(1);
	}
}
