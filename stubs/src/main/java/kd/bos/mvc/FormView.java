// Stand-in of the host platform (kd.bos), written from what the project calls.
package kd.bos.mvc;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.chart.Chart;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * An open form: its metadata (forms/<formId>.json), model, controls and plug-in. The public
 * methods below the interface ones are the host's entry points: they act as the user would and
 * let the example and tests read what the view shows. A KDBizException thrown by a plug-in stops
 * what it was doing and is kept as a message.
 */
public class FormView implements IFormView, IClientViewProxy {
    private static final Map<String, FormView> VIEWS = new LinkedHashMap<>();
    private static int seq;

    private final String pageId;
    private final JSONObject meta;
    private final FormShowParameter parameter;
    private final FormModel model;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private AbstractReportFormPlugin plugin;
    private final Map<String, String> pageCache = new HashMap<>();
    private final List<String> tips = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final List<RuntimeException> errors = new ArrayList<>();
    private final List<String> downloads = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<FormView> openedViews = new ArrayList<>();
    private final List<FormShowParameter> awaiting = new ArrayList<>();
    private final List<String> pendingCallBacks = new ArrayList<>();
    private final Map<String, String> localStorage = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private int depth;
    private ReportQueryParam lastQuery;

    private FormView(JSONObject meta, FormShowParameter parameter, String pageId) {
        this.meta = meta;
        this.parameter = parameter;
        this.pageId = pageId != null ? pageId : meta.getString("id") + "-" + (++seq);
        if (parameter.getServiceAppId() == null) {
            parameter.setServiceAppId(meta.getString("app"));
        }
        List<JSONObject> fields = list(meta, "fields");
        this.model = new FormModel(this, meta.getString("id"), fields);
        for (JSONObject f : fields) {
            String kind = f.getString("kind");
            boolean basedata = "basedata".equals(kind) || "mulbasedata".equals(kind);
            add(basedata ? new BasedataEdit(f.getString("key"), f.getString("entity"), "mulbasedata".equals(kind))
                    : new TextEdit(f.getString("key")));
        }
        for (JSONObject c : list(meta, "controls")) {
            String key = c.getString("key");
            switch (c.getString("kind")) {
                case "reportlist": add(new ReportList(key)); break;
                case "reportfilter": add(new ReportFilter(key)); break;
                case "chart": add(new Chart(key)); break;
                case "custom": add(new CustomControl(key)); break;
                case "basedata": add(new BasedataEdit(key, c.getString("entity"), false)); break;
                case "text": add(new TextEdit(key)); break;
                default: add(new Control(key));
            }
        }
        VIEWS.put(this.pageId, this);
    }

    // ---------------------------------------------------------------- opening

    /** The metadata of a form (forms/<formId>.json on the class path), or null. */
    public static JSONObject meta(String formId) {
        String name = "forms/" + formId + ".json";
        try (InputStream in = FormView.class.getClassLoader().getResourceAsStream(name)) {
            return in == null ? null : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static FormView open(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        return open(p);
    }

    /**
     * Opens a form with metadata: registerListener, afterCreateNewData, afterBindData, then the
     * client's callbacks. An exception other than KDBizException from a plug-in is thrown on.
     */
    public static FormView open(FormShowParameter parameter) {
        FormView v = create(parameter);
        v.start();
        return v;
    }

    private static FormView create(FormShowParameter parameter) {
        JSONObject meta = meta(parameter.getFormId());
        if (meta == null) {
            throw new IllegalArgumentException("no metadata for form " + parameter.getFormId());
        }
        return new FormView(meta, parameter, null);
    }

    private void start() {
        act(() -> {
            String cls = meta.getString("plugin");
            if (cls != null) {
                plugin = (AbstractReportFormPlugin) newInstance(cls);
                plugin.setView(this);
            }
            EventObject e = new EventObject(this);
            run(() -> plugin.registerListener(e));
            model.createNewData();
            run(() -> plugin.afterCreateNewData(e));
            run(() -> plugin.afterBindData(e));
        });
    }

    /**
     * A bare page with no plug-in, holding the given fields (each {key, kind, entity, value}), found
     * by its page id through getView.
     */
    public static FormView page(String pageId, JSONArray fields) {
        JSONObject meta = new JSONObject();
        meta.put("id", pageId);
        meta.put("fields", fields);
        FormShowParameter p = new FormShowParameter();
        p.setFormId(pageId);
        FormView v = new FormView(meta, p, pageId);
        v.model.createNewData();
        return v;
    }

    /** Forgets every open view. */
    public static void closeAll() {
        VIEWS.clear();
    }

    // ---------------------------------------------------------------- IFormView

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public FormModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) {
                return pageCache.get(key);
            }

            public void put(String key, String value) {
                pageCache.put(key, value);
            }
        };
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IFormView getView(String pageId) {
        return VIEWS.get(pageId);
    }

    @Override
    public <T> T getService(Class<T> type) {
        return type.isInstance(this) ? type.cast(this) : null;
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String k : keys) {
            enabled.put(k, enable);
        }
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String k : keys) {
            visible.put(k, show);
        }
    }

    /**
     * A form with metadata opens as a new view with the parameter's custom params (an exception in
     * its plug-ins stays in its getErrors()); any other form is only recorded.
     */
    @Override
    public void showForm(FormShowParameter p) {
        shownForms.add(p);
        if (p.getCloseCallBack() != null) {
            awaiting.add(p);
        }
        JSONObject childMeta = p.getFormId() == null || p instanceof ListShowParameter ? null : meta(p.getFormId());
        if (childMeta != null) {
            FormView child = new FormView(childMeta, p, null);
            openedViews.add(child);
            try {
                child.start();
            } catch (RuntimeException e) {
                child.errors.add(e);
            }
        }
    }

    @Override
    public void download(String url) {
        downloads.add(url);
    }

    @Override
    public void showLoading(LocaleString text) {
        // the stand-in shows no loading mask
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void addAction(String action, Object param) {
        if ("addClientCallBack".equals(action) && param instanceof Map) {
            pendingCallBacks.add(String.valueOf(((Map<?, ?>) param).get("name")));
        }
    }

    @Override
    public void setClientLocalStorage(String key, String value) {
        localStorage.put(key, value);
    }

    // ---------------------------------------------------------------- the user's actions

    /** Sets a field as the user would (propertyChanged fires). */
    public void set(String key, Object value) {
        act(() -> model.setValue(key, value));
    }

    /**
     * Opens the lookup of a basedata field: its BeforeF7SelectListeners get a ListShowParameter of
     * the field's entity; gives that parameter, or null when a listener cancelled.
     */
    public ListShowParameter f7(String key) {
        BasedataEdit edit = getControl(key);
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(edit.getEntity());
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, p);
        act(() -> {
            for (BeforeF7SelectListener l : edit.getBeforeF7SelectListeners()) {
                if (!run(() -> l.beforeF7Select(e))) {
                    e.setCancel(true);
                }
            }
        });
        return e.isCancel() ? null : p;
    }

    /** The ids of the rows a list would show: its entity's rows passing its filters. */
    public static List<Object> lookup(ListShowParameter p) {
        List<QFilter> filters = new ArrayList<>(p.getListFilterParameter().getQFilters());
        filters.add(p.getListFilterParameter().getFilter());
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : QueryServiceHelper.query(p.getBillFormId(), "id", filters.toArray(new QFilter[0]))) {
            ids.add(o.get("id"));
        }
        return ids;
    }

    /** Clicks a control: its click listeners get beforeClick, then (unless cancelled) click. */
    public void click(String key) {
        Control c = controls.get(key);
        BeforeClickEvent e = new BeforeClickEvent(c);
        act(() -> {
            for (ClickListener l : c.getClickListeners()) {
                run(() -> l.beforeClick(e));
            }
            if (!e.isCancel()) {
                for (ClickListener l : c.getClickListeners()) {
                    run(() -> l.click(new EventObject(c)));
                }
            }
        });
    }

    /**
     * Picks rows in the last shown form that has a CloseCallBack and closes it: the callback's
     * plug-in gets closedCallBack with a ListSelectedRowCollection of the ids (none: null). A list's
     * ids must be among the rows it shows.
     */
    public void pick(Object... ids) {
        if (awaiting.isEmpty()) {
            throw new IllegalStateException("no form waits for a pick");
        }
        FormShowParameter p = awaiting.remove(awaiting.size() - 1);
        ListSelectedRowCollection rows = ids.length == 0 ? null : new ListSelectedRowCollection();
        List<Object> shown = p instanceof ListShowParameter ? lookup((ListShowParameter) p) : null;
        for (Object id : ids) {
            Object pk = id instanceof Number ? (Object) ((Number) id).longValue() : Long.valueOf(id.toString());
            if (shown != null && !shown.contains(pk)) {
                throw new IllegalArgumentException("row " + pk + " is not in the list");
            }
            rows.add(new ListSelectedRow(pk));
        }
        CloseCallBack cb = p.getCloseCallBack();
        act(() -> run(() -> ((AbstractReportFormPlugin) cb.getPlugin())
                .closedCallBack(new ClosedCallBackEvent(this, cb.getActionId(), rows))));
    }

    /**
     * The report cycle: a ReportQueryParam whose FilterInfo holds the fields, verifyQuery (false
     * stops), beforeQuery, the data plug-in's query and getColumns, the grid's new columns and
     * rows, setCellStyleRules, afterQuery.
     */
    public void search() {
        act(() -> {
            ReportQueryParam qp = new ReportQueryParam();
            for (String k : model.keys()) {
                Object v = model.getValue(k);
                if (v instanceof DynamicObjectCollection) { // a mulbasedata filter item holds the basedata objects
                    DynamicObjectCollection objects = new DynamicObjectCollection(new DynamicObjectType(k));
                    ((DynamicObjectCollection) v).forEach(entry -> objects.add(entry.getDynamicObject("fbasedataid")));
                    v = objects;
                }
                qp.getFilter().addFilterItem(k, v);
            }
            lastQuery = qp;
            try {
                if (plugin != null && !plugin.verifyQuery(qp)) {
                    return;
                }
                if (plugin != null) {
                    plugin.beforeQuery(qp);
                }
                AbstractReportListDataPlugin data =
                        (AbstractReportListDataPlugin) newInstance(meta.getString("dataPlugin"));
                data.setQueryParam(qp);
                List<Map<String, Object>> rows = new ArrayList<>();
                DataSet ds = data.query(qp, null);
                if (ds != null) {
                    try (ds) {
                        String[] names = ds.getRowMeta().getFieldNames();
                        for (Row r : ds) {
                            Map<String, Object> row = new LinkedHashMap<>();
                            for (int i = 0; i < names.length; i++) {
                                row.put(names[i], r.get(i));
                            }
                            rows.add(row);
                        }
                    }
                }
                List<AbstractReportColumn> columns = data.getColumns(columns());
                ReportList list = getReportList();
                list.setData(columns, rows);
                List<CellStyleRule> rules = new ArrayList<>();
                if (plugin != null) {
                    plugin.setCellStyleRules(rules);
                }
                list.setCellStyleRules(rules);
                if (plugin != null) {
                    plugin.afterQuery(qp);
                }
            } catch (KDBizException e) {
                messages.add(e.getMessage());
            } catch (RuntimeException | Error e) {
                throw e;
            } catch (Throwable t) {
                throw new IllegalStateException(t);
            }
        });
    }

    /** Selects grid rows (1-based). */
    public void selectRows(int... rows) {
        getReportList().setSelectedRows(rows);
    }

    /**
     * Clicks the hyperlink of a column in a grid row (1-based); the listeners get the row as a
     * DynamicObject whose basedata columns hold the loaded objects.
     */
    public void link(String fieldName, int row) {
        ReportList list = getReportList();
        DynamicObject data = new DynamicObject(new DynamicObjectType(meta.getString("id") + "_row"));
        Map<String, String> entities = new HashMap<>();
        for (JSONObject c : list(meta, "columns")) {
            if (c.getString("entity") != null) {
                entities.put(c.getString("key"), c.getString("entity"));
            }
        }
        list.getRows().get(row - 1).forEach((k, v) ->
                data.set(k, entities.containsKey(k) && MemoryStore.hasEntity(entities.get(k))
                        ? FormModel.load(entities.get(k), v) : v));
        HyperLinkClickEvent e = new HyperLinkClickEvent(list, fieldName, data);
        act(() -> {
            for (HyperLinkClickListener l : list.getHyperClickListeners()) {
                run(() -> l.hyperLinkClick(e));
            }
        });
    }

    /** Runs an operation: beforeDoOperation (cancel stops), then afterDoOperation; true when it ran. */
    public boolean op(String key) {
        FormOperate fo = new FormOperate(key);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(fo);
        boolean[] ran = {false};
        act(() -> {
            if (run(() -> plugin.beforeDoOperation(before)) && !before.isCancel()) {
                ran[0] = true;
                run(() -> plugin.afterDoOperation(new AfterDoOperationEventArgs(fo, key)));
            }
        });
        return ran[0];
    }

    /** Applies a saved filter scheme: its values fill the fields (no events), then afterSetModelValue(scheme). */
    public void applyScheme(Map<String, Object> values) {
        act(() -> {
            model.beginInit();
            try {
                values.forEach(model::setValue);
            } finally {
                model.endInit();
            }
            DynamicObject scheme = new DynamicObject(new DynamicObjectType("bos_filterscheme"));
            values.keySet().forEach(k -> scheme.set(k, model.getValue(k)));
            run(() -> plugin.afterSetModelValue(scheme));
        });
    }

    // ---------------------------------------------------------------- what the view shows

    public ReportList getReportList() {
        for (Control c : controls.values()) {
            if (c instanceof ReportList) {
                return (ReportList) c;
            }
        }
        throw new IllegalStateException("form " + meta.getString("id") + " has no report list");
    }

    /** The query param of the last search. */
    public ReportQueryParam getLastQuery() {
        return lastQuery;
    }

    public List<String> getTips() {
        return tips;
    }

    /** Messages of KDBizExceptions thrown by the plug-ins. */
    public List<String> getMessages() {
        return messages;
    }

    /** Exceptions (other than KDBizException) that stopped the opening of this view from another one. */
    public List<RuntimeException> getErrors() {
        return errors;
    }

    public List<String> getDownloads() {
        return downloads;
    }

    /** Every form shown from this view, in order (lists, bills, reports). */
    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** The views opened from this one (forms with metadata). */
    public List<FormView> getOpenedViews() {
        return openedViews;
    }

    public Map<String, String> getLocalStorage() {
        return localStorage;
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, Boolean.TRUE);
    }

    public JSONObject getMeta() {
        return meta;
    }

    // ---------------------------------------------------------------- internals

    void firePropertyChanged(PropertyChangedArgs e) {
        run(() -> plugin.propertyChanged(e));
    }

    private void add(Control c) {
        c.setView(this);
        controls.put(c.getKey(), c);
    }

    /** The form's report columns, made afresh; a column with a group goes under that group. */
    private List<AbstractReportColumn> columns() {
        List<AbstractReportColumn> out = new ArrayList<>();
        Map<String, ReportColumnGroup> groups = new HashMap<>();
        for (JSONObject c : list(meta, "columns")) {
            String kind = c.getString("kind");
            AbstractReportColumn col;
            if ("group".equals(kind)) {
                col = new ReportColumnGroup();
                groups.put(c.getString("key"), (ReportColumnGroup) col);
            } else {
                boolean decimal = "decimal".equals(kind);
                ReportColumn rc = decimal ? new DecimalReportColumn() : new ReportColumn();
                rc.setFieldType(kind);
                rc.setEntityId(c.getString("entity"));
                col = rc;
            }
            col.setFieldKey(c.getString("key"));
            col.setCaption(new LocaleString(c.containsKey("caption") ? c.getString("caption") : c.getString("key")));
            if (c.getString("group") != null) {
                groups.get(c.getString("group")).getChildren().add(col);
            } else {
                out.add(col);
            }
        }
        return out;
    }

    /** Runs a plug-in event; a KDBizException is kept as a message. False when one was thrown. */
    private boolean run(Runnable event) {
        if (plugin == null) {
            return true;
        }
        try {
            event.run();
            return true;
        } catch (KDBizException e) {
            messages.add(e.getMessage());
            return false;
        }
    }

    /** Runs a user's action; when the outermost one ends, the client's pending callbacks arrive. */
    private void act(Runnable action) {
        depth++;
        try {
            action.run();
        } finally {
            depth--;
        }
        while (depth == 0 && !pendingCallBacks.isEmpty()) {
            String name = pendingCallBacks.remove(0);
            act(() -> run(() -> plugin.clientCallBack(new ClientCallBackEvent(this, name))));
        }
    }

    private static List<JSONObject> list(JSONObject meta, String key) {
        JSONArray a = meta.getJSONArray(key);
        List<JSONObject> out = new ArrayList<>();
        if (a != null) {
            for (int i = 0; i < a.size(); i++) {
                out.add(a.getJSONObject(i));
            }
        }
        return out;
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
