/*
 * Does the host's part for one report form: loads a data file into the stand-in's store, opens the
 * form, applies the user's actions given on the command line and prints what the view shows after
 * each of them. A view opened by an action (a report link) takes over the following actions.
 *
 * Usage: ReportExample <data file> <form id> [action ...]
 *   param.KEY=VALUE   a custom parameter the form opens with
 *   parent.KEY=VALUE  a field of the bare parent page passed as parentpageid
 *   KEY=VALUE         set a field (basedata by id, mulbasedata ids joined by +, yyyy-MM-dd dates)
 *   search | f7:KEY | click:KEY | pick:ID | select:ROWS | link:FIELD@ROW | op:KEY
 *   scheme:KEY=VALUE+KEY=VALUE
 */
package kd.mmc.mps.example;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.Series;
import kd.bos.form.control.Control;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.report.ReportList;

/**
 * Drives one form through a text script and prints only what changed after each step. The instance
 * keeps the view currently acted on and what has already been printed for each page.
 */
public class ReportExample {

    /** The fields of the plan analysis page that opens the rough-cut capacity analysis. */
    private static final Map<String, String[]> PARENT_FIELDS = Map.of(
        "mpsschemefilter", new String[] {"basedata", "mps_planscheme"},
        "mpscalclogfilter", new String[] {"basedata", "mps_plancaculate_log"},
        "outlookfilter", new String[] {"basedata", "plan_outlook"},
        "datefilter", new String[] {"date", null},
        "orgfilter", new String[] {"basedata", "bos_org"});

    /**
     * The view that act drives and print reads. print replaces it with the newest view it has
     * opened, so later actions go there.
     */
    private FormView view;
    /**
     * Holds the last text printed for each thing. Fields are keyed by page id plus field key, and
     * other parts by page id, "#" and a part name. Prefixing the page id makes a newly opened view
     * print its fields afresh.
     */
    private final Map<String, String> shown = new LinkedHashMap<>();
    /**
     * These five counters hold how many tips, messages, errors, shown forms and downloads were
     * already printed for the current view. print lists only entries past them and sets them to
     * zero when it moves to another view.
     */
    private int tips;
    private int messages;
    private int errors;
    private int forms;
    private int downloads;

    public static void main(String[] args) throws Exception {
        // Both the data file and the form id are required; actions are optional.
        if (args.length < 2) {
            System.out.println("usage: ReportExample <data file> <form id> [action ...]");
            return;
        }
        // Loaded before the form opens, so anything the form queries while opening finds the data.
        MemoryStore.load(Path.of(args[0]));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(args[1]);
        Map<String, String> parent = new LinkedHashMap<>();
        List<String> actions = new ArrayList<>();
        // The first two arguments are skipped. split("=", 2) keeps any further "=" in the value,
        // so param.a=b=c sets a to b=c.
        for (String a : Arrays.asList(args).subList(2, args.length)) {
            if (a.startsWith("param.")) {
                String[] kv = a.substring(6).split("=", 2);
                parameter.setCustomParam(kv[0], kv[1]);
            } else if (a.startsWith("parent.")) {
                String[] kv = a.substring(7).split("=", 2);
                parent.put(kv[0], kv[1]);
            } else {
                actions.add(a);
            }
        }
        // Example: parent.orgfilter=100 gives five field entries. orgfilter is basedata of bos_org
        // with value "100", and the other four fields get null values.
        if (!parent.isEmpty()) {
            JSONArray fields = new JSONArray();
            PARENT_FIELDS.forEach((key, kind) -> {
                JSONObject f = new JSONObject();
                f.put("key", key);
                f.put("kind", kind[0]);
                f.put("entity", kind[1]);
                f.put("value", parent.get(key));
                fields.add(f);
            });
            // The page is registered as "parentpage", the same id the form then receives as its
            // parentpageid parameter.
            FormView.page("parentpage", fields);
            parameter.setCustomParam("parentpageid", "parentpage");
        }
        ReportExample example = new ReportExample();
        // Opened from a bare page as a link opens it, so an error while opening stays on the view.
        FormView host = FormView.page("host", new JSONArray());
        host.showForm(parameter);
        // The form just shown is the host's first opened view; act and print work on it from here.
        example.view = host.getOpenedViews().get(0);
        System.out.println("> open " + args[1]);
        example.print();
        for (String action : actions) {
            System.out.println("> " + action);
            // A failing action is printed and the script goes on. print still runs, so whatever
            // the action changed before failing is shown.
            try {
                example.act(action);
            } catch (RuntimeException e) {
                System.out.println("  error: " + e);
            }
            example.print();
        }
    }

    private void act(String action) {
        // Splits at the first ':' or '=', so link:qty@3 gives link and qty@3, and org=100 gives
        // org and 100.
        String[] kv = action.split("[:=]", 2);
        // The switch word is empty for scheme: actions and for KEY=VALUE actions without a colon,
        // which sends both to default; otherwise it is the text before the first ':' or '='. A
        // value holding a colon, as time=10:00, gives the word time, which matches no case, so it
        // too reaches default and is set as a field.
        switch (action.startsWith("scheme:") || !action.contains(":") && action.contains("=") ? "" : kv[0]) {
            case "search":
                view.search();
                break;
            case "f7":
                // f7 gives null when the lookup is cancelled. Otherwise its list, filters and
                // custom parameters are printed, together with what FormView.lookup gives for it.
                ListShowParameter p = view.f7(kv[1]);
                System.out.println(p == null ? "  f7 " + kv[1] + ": cancelled"
                    : "  f7 " + kv[1] + ": form " + p.getFormId() + ", list " + p.getBillFormId() + ", filters "
                        + p.getListFilterParameter().getQFilters() + ", filter " + p.getListFilterParameter().getFilter()
                        + ", custom params " + p.getCustomParams() + ", used " + p.isShowUsed() + ", approved "
                        + p.isShowApproved() + ", shows " + FormView.lookup(p));
                break;
            case "click":
                view.click(kv[1]);
                break;
            case "pick":
                // The cast passes the split ids as the varargs array itself, so pick:1+2 picks the
                // two ids 1 and 2 rather than one array.
                view.pick((Object[]) kv[1].split("\\+"));
                break;
            case "select":
                // select:0+2 selects rows 0 and 2. A part that is not a number throws
                // NumberFormatException, which main prints as an error.
                view.selectRows(Arrays.stream(kv[1].split("\\+")).mapToInt(Integer::parseInt).toArray());
                break;
            case "link":
                // link:qty@3 follows the link in field qty of row 3. A view it opens becomes the
                // current view in the next print.
                String[] at = kv[1].split("@");
                view.link(at[0], Integer.parseInt(at[1]));
                break;
            case "op":
                // op returns false when the operation was cancelled.
                System.out.println("  op " + kv[1] + (view.op(kv[1]) ? ": done" : ": cancelled"));
                break;
            default:
                if (action.startsWith("scheme:")) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    // A '+' starts a new pair only when followed by a lowercase key and '='. So
                    // scheme:org=1+2+status=A gives org as the list 1, 2 and status as A.
                    for (String pair : action.substring(7).split("\\+(?=[a-z_]+=)")) {
                        String[] v = pair.split("=", 2);
                        values.put(v[0], value(v[1]));
                    }
                    view.applyScheme(values);
                } else if (action.contains("=")) {
                    String[] v = action.split("=", 2);
                    view.set(v[0], value(v[1]));
                } else {
                    // Any other text, such as a bare word matching no case, fails here and main
                    // prints it as an error.
                    throw new IllegalArgumentException("unknown action " + action);
                }
        }
    }

    /**
     * An empty value becomes null and a value with '+' becomes a list of its parts, such as
     * mulbasedata ids "1+2" as [1, 2]. Any other value stays the text; the parts stay strings.
     */
    private static Object value(String text) {
        return text.isEmpty() ? null : text.contains("+") ? Arrays.asList(text.split("\\+")) : text;
    }

    /** Prints what changed on the view since the last action. */
    private void print() throws Exception {
        // Fields print on the first print too, since put returns null then and no text equals
        // null. Afterwards a field prints only when its value, lock or visibility text changes.
        for (String key : view.getModel().keys()) {
            String text = text(view.getModel().getValue(key)) + (view.isEnabled(key) ? "" : " (locked)")
                + (view.isVisible(key) ? "" : " (hidden)");
            if (!text.equals(shown.put(view.getPageId() + key, text))) {
                System.out.println("  field " + key + " = " + text);
            }
        }
        // list prints entries from the stored count on and returns the new size, so each tip,
        // message, error or shown form is printed once.
        tips = list("tip", view.getTips(), tips);
        messages = list("message", view.getMessages(), messages);
        errors = list("error", view.getErrors(), errors);
        forms = list("form opened", describe(view.getShownForms()), forms);
        // Each new download URL is copied from the temporary file cache into a fresh .xlsx temp
        // file. The permission entry stored for that URL in the filepermission region is printed
        // with it.
        for (String url : view.getDownloads().subList(downloads, view.getDownloads().size())) {
            Path file = Files.createTempFile("report-", ".xlsx");
            try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
                Files.write(file, in.readAllBytes());
            }
            System.out.println("  download " + url + " -> " + file + ", permission "
                + CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("filepermission").get(url));
        }
        downloads = view.getDownloads().size();
        if (changed("local storage", view.getLocalStorage().toString())) {
            System.out.println("  local storage " + view.getLocalStorage());
        }
        List<String> hidden = new ArrayList<>();
        // Controls come from the form metadata; a form without a controls array has no hidden
        // controls to list.
        JSONArray controls = view.getMeta().getJSONArray("controls");
        for (int i = 0; controls != null && i < controls.size(); i++) {
            if (!view.isVisible(controls.getJSONObject(i).getString("key"))) {
                hidden.add(controls.getJSONObject(i).getString("key"));
            }
        }
        if (changed("hidden", hidden.toString())) {
            System.out.println("  hidden controls " + hidden);
        }
        // The report list is read only for forms whose metadata has columns. It is printed,
        // columns then rows, when it has columns and their text or the rows changed.
        ReportList grid = view.getMeta().getJSONArray("columns") == null ? null : view.getReportList();
        if (grid != null && !grid.getColumns().isEmpty() && changed("grid", grid.getColumns() + "" + grid.getRows())) {
            System.out.println("  grid columns: " + columns(grid.getColumns()));
            for (Map<String, Object> row : grid.getRows()) {
                System.out.println("    " + row);
            }
        }
        // Only these two control keys are looked at: a chart prints its axes and series
        // properties, and a custom control prints its data as cards.
        for (String key : new String[] {"customchartap", "mpsassstatistic"}) {
            Control c = view.getControl(key);
            if (c instanceof Chart) {
                Chart chart = (Chart) c;
                StringBuilder sb = new StringBuilder();
                chart.getXAxes().stream().map(Axis::getProps).forEach(p -> sb.append("\n    x axis ").append(p));
                chart.getYAxes().stream().map(Axis::getProps).forEach(p -> sb.append("\n    y axis ").append(p));
                chart.getSeries().stream().map(Series::getProps).forEach(p -> sb.append("\n    series ").append(p));
                if (changed("chart", sb.toString())) {
                    System.out.println("  chart:" + sb);
                }
            } else if (c instanceof CustomControl && changed("cards", Objects.toString(((CustomControl) c).getData()))) {
                System.out.println("  cards: " + ((CustomControl) c).getData());
            }
        }
        List<FormView> opened = view.getOpenedViews();
        // An action may open a new view, and the newest one takes over. The counters go back to
        // zero because its own lists start empty, and print runs again for it; this repeats while
        // each view has opened a newer one.
        if (!opened.isEmpty() && opened.get(opened.size() - 1) != view) {
            view = opened.get(opened.size() - 1);
            tips = messages = errors = forms = downloads = 0;
            System.out.println("> now in " + view.getPageId());
            print();
        }
    }

    /** Whether a part of the view shows something new; nothing shown at first is no change. */
    private boolean changed(String what, String text) {
        String old = shown.put(view.getPageId() + "#" + what, text);
        // A first text that looks empty ("{}", "[]", "null" or "") counts as no change; later, any
        // differing text does, including a return to empty. Example: hidden controls "[]" at first
        // print nothing, "[x]" then prints, and "[]" after that prints again.
        return !text.equals(old) && (old != null || !text.matches("\\{}|\\[]|null|"));
    }

    /**
     * Example: with from 2 and five items, items 2 to 4 print and 5 is returned.
     */
    private static int list(String what, List<?> items, int from) {
        for (Object item : items.subList(from, items.size())) {
            System.out.println("  " + what + ": " + item);
        }
        return items.size();
    }

    /**
     * Each form is shown as its id, then " of " and the bill form for list forms, then pk and
     * status when set, and last the show type and custom parameters.
     */
    private static List<String> describe(List<FormShowParameter> parameters) {
        List<String> out = new ArrayList<>();
        for (FormShowParameter p : parameters) {
            out.add(p.getFormId() + (p instanceof ListShowParameter ? " of " + ((ListShowParameter) p).getBillFormId() : "")
                + (p.getPkId() == null ? "" : " pk " + p.getPkId()) + (p.getStatus() == null ? "" : " " + p.getStatus())
                + " " + p.getOpenStyle().getShowType() + " " + p.getCustomParams());
        }
        return out;
    }

    /**
     * Groups print as caption[children], recursing into nested groups. A plain column prints its
     * field key, and its caption only when the caption's text differs from the key.
     */
    private static String columns(List<AbstractReportColumn> columns) {
        List<String> out = new ArrayList<>();
        for (AbstractReportColumn c : columns) {
            out.add(c instanceof ReportColumnGroup
                ? c.getCaption() + "[" + columns(((ReportColumnGroup) c).getChildren()) + "]"
                : c.getFieldKey() + (Objects.equals(String.valueOf(c.getCaption()), c.getFieldKey()) ? "" : " " + c.getCaption()));
        }
        return String.join(", ", out);
    }

    /**
     * A collection is taken as mulbasedata entries and printed as each entry's fbasedataid text
     * joined by '+'. An object prints its pk, plus its number when its type has a number property.
     */
    private static String text(Object value) {
        if (value instanceof DynamicObjectCollection) {
            List<String> out = new ArrayList<>();
            for (DynamicObject entry : (DynamicObjectCollection) value) {
                out.add(text(entry.get("fbasedataid")));
            }
            return String.join("+", out);
        }
        if (value instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) value;
            return o.getPkValue() + (o.getDynamicObjectType().findProperty("number") == null ? "" : " " + o.getString("number"));
        }
        if (value instanceof Date) {
            // Dates print as yyyy-MM-dd, the same form the date actions take.
            return new java.text.SimpleDateFormat("yyyy-MM-dd").format(value);
        }
        // A null value prints as "null".
        return String.valueOf(value);
    }
}
