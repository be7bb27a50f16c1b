/*
 * Stand-in for the platform's form view and its client: opens a form over its model, runs its
 * plugins' events in the platform's order, and records what the code asks of the client
 * (notifications, confirms, forms shown, visibility, close, client actions). A run
 * drives it the way a user would: set a field, open an F7 and pick rows, select entry rows, click,
 * run an operation, answer a confirm, close a shown form.
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.PageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormView implements IFormView {

    /** What every view asked of the client, in order; a run prints and clears it. */
    public static final List<String> LOG = new ArrayList<>();
    /**
     * Each view is registered here by page id when it is built and is not removed on close, so
     * getView still finds a closed form.
     */
    private static final Map<String, FormView> PAGES = new HashMap<>();

    /** A confirm box shown, with the answer once given. */
    public static final class Confirm {
        public final String message;
        public final String detail;
        public final ConfirmCallBackListener listener;
        public String answer;

        Confirm(String message, String detail, ConfirmCallBackListener listener) {
            this.message = message;
            this.detail = detail;
            this.listener = listener;
        }
    }

    private final FormShowParameter parameter;
    private final FormView parent;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    /** Plugins of the form's wizards (import, export, validate handlers), told by those wizards. */
    private final List<Object> otherPlugins = new ArrayList<>();
    private final PageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new HashMap<>();
    private final DataModel model;
    /** The entry whose rows the user selected last: its toolbar's deleteentry deletes them. */
    private String selectedEntry;
    public final List<String> messages = new ArrayList<>();
    public final List<Confirm> confirms = new ArrayList<>();
    public final List<FormView> shown = new ArrayList<>();
    /** The form last shown in each container, by the container's key. */
    public final Map<String, FormView> containers = new HashMap<>();
    public final Map<String, Boolean> visible = new LinkedHashMap<>();
    /** For a shown list: the ids it lists. For a shown F7: the field and row it fills. */
    public List<Long> listed = new ArrayList<>();
    String f7Field;
    int f7Row;
    public boolean closed;
    /** The data the form returns to its parent when it closes. */
    public Object returned;

    private final ClientProxy client = new ClientProxy(this);

    protected FormView(FormShowParameter parameter, FormView parent) {
        this.parameter = parameter;
        this.parent = parent;
        // The model starts as an empty object of the form's own entity type; a stored, copied or
        // plugin-made record replaces it later in open.
        this.model = new DataModel(this, new DynamicObject(EntityMeta.type(parameter.getFormId())));
        PAGES.put(parameter.getPageId(), this);
    }

    /** Opens a form with its plugins; with copy, its model is a copy of the record the parameter's pk names. */
    public static FormView open(FormShowParameter parameter, List<String> pluginClasses, FormView parent, boolean copy) {
        return open(new FormView(parameter, parent), pluginClasses, copy);
    }

    protected static <V extends FormView> V open(V opened, List<String> pluginClasses, boolean copy) {
        FormView view = opened;
        FormShowParameter parameter = view.parameter;
        for (String cls : pluginClasses) {
            try {
                Object instance = Class.forName(cls).getDeclaredConstructor().newInstance();
                if (!(instance instanceof AbstractFormPlugin)) {
                    view.otherPlugins.add(instance);
                    continue;
                }
                AbstractFormPlugin plugin = (AbstractFormPlugin) instance;
                plugin.setView(view);
                view.plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plugin " + cls, e);
            }
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        view.plugins.forEach(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            view.log("open cancelled");
            return opened;
        }
        EventObject e = new EventObject(view);
        view.plugins.forEach(AbstractFormPlugin::initialize);
        view.plugins.forEach(p -> p.registerListener(e));
        if (view instanceof ListView) {
            ((ListView) view).start();
            view.log("opened " + parameter + " listing " + view.listed);
            return opened;
        }
        BaseShowParameter base = parameter instanceof BaseShowParameter ? (BaseShowParameter) parameter : null;
        if (base != null && base.getPkId() != null) {
            DynamicObject stored = DataStore.load(parameter.getFormId(), base.getPkId());
            if (stored == null) {
                throw new IllegalArgumentException(parameter.getFormId() + " has no record " + base.getPkId());
            }
            if (copy) {
                // With copy, the record and each row of its entries get id 0 and the status field
                // goes back to "A", so saving the copy stores a new record.
                clearIds(stored);
                String status = EntityMeta.of(parameter.getFormId()).getString("status");
                if (status != null) {
                    stored.set(status, "A");
                }
            }
            view.model.setData(stored);
            String status = EntityMeta.of(parameter.getFormId()).getString("status");
            // A stored record opened without copy maps status "B" to SUBMIT and "C" to AUDIT; any
            // other status leaves the bill status as the caller set it.
            if (!copy && status != null && ("B".equals(stored.getString(status)) || "C".equals(stored.getString(status)))) {
                base.setBillStatus("B".equals(stored.getString(status)) ? BillOperationStatus.SUBMIT : BillOperationStatus.AUDIT);
            }
        }
        if (copy) {
            view.plugins.stream().filter(p -> p instanceof AbstractBillPlugIn).forEach(p -> ((AbstractBillPlugIn) p).afterCopyData(e));
        } else if (base == null || base.getPkId() == null) {
            BizDataEventArgs biz = new BizDataEventArgs();
            view.plugins.forEach(p -> p.createNewData(biz));
            if (biz.getDataEntity() != null) {
                view.model.setData(biz.getDataEntity());
            }
            String status = EntityMeta.of(parameter.getFormId()).getString("status");
            if (status != null) {
                view.model.getDataEntity().set(status, "A");
            }
            view.model.getDataEntity().set("id", 0L);
            JSONObject defaults = EntityMeta.of(parameter.getFormId()).getJSONObject("defaults");
            if (defaults != null) {
                defaults.forEach(view.model.getDataEntity()::set);
            }
            view.plugins.forEach(p -> p.afterCreateNewData(e));
        }
        view.plugins.forEach(p -> p.beforeBindData(e));
        view.plugins.forEach(p -> p.afterBindData(e));
        view.packageGrids();
        view.log("opened " + parameter);
        return opened;
    }

    private static void clearIds(DynamicObject obj) {
        obj.set("id", 0L);
        DynamicObjectType type = obj.getDataEntityType();
        JSONObject entries = type.getMeta().getJSONObject("entries");
        if (entries != null) {
            entries.keySet().forEach(entry -> obj.getDynamicObjectCollection(entry).forEach(FormView::clearIds));
        }
    }

    private void log(String line) {
        LOG.add("[" + parameter.getFormId() + "] " + line);
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public List<Object> getOtherPlugins() {
        return otherPlugins;
    }

    private AbstractFormPlugin plugin(String className) {
        return plugins.stream().filter(p -> p.getClass().getName().equals(className)).findFirst()
                .orElseThrow(() -> new IllegalStateException("no plugin " + className));
    }

    public String getPageId() {
        return parameter.getPageId();
    }

    public String getEntityId() {
        return parameter.getFormId();
    }

    public DataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        // Controls are cached per key. A plugin's onGetControl wins over the metadata class name,
        // then entry grid, then basedata edit, then a plain Control; a plugin-supplied control is
        // returned without setKeyAndView.
        return (T) controls.computeIfAbsent(key, k -> {
            DynamicObjectType type = model.getDataEntity().getDataEntityType();
            JSONObject metas = type.getMeta().getJSONObject("controls");
            String entry = type.entryOf(k);
            DynamicObjectType owner = entry == null ? type : type.childType(entry);
            Control c;
            OnGetControlArgs asked = new OnGetControlArgs(k);
            plugins.forEach(p -> p.onGetControl(asked));
            if (asked.getControl() != null) {
                return asked.getControl();
            } else if (metas != null && metas.getString(k) != null) {
                c = newControl(metas.getString(k));
            } else if (type.isEntry(k)) {
                c = new EntryGrid();
            } else if (owner.refEntity(k) != null || owner.mulRefEntity(k) != null) {
                c = new BasedataEdit();
            } else {
                c = new Control();
            }
            c.setKeyAndView(k, this);
            return c;
        });
    }

    private static Control newControl(String simpleName) {
        // The packages are tried in this order and the first that holds a class of that simple
        // name wins.
        for (String pkg : new String[]{"kd.bos.form.control.", "kd.bos.ext.form.control.", "kd.bos.form.field.", "kd.bos.form.spread.",
            "kd.bos.form.container.", "kd.bos.form.cardentry.", "kd.bos.list.", "kd.bos.report."}) {
            try {
                return (Control) Class.forName(pkg + simpleName).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // try the next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("no control class " + simpleName);
    }

    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public IFormView getParentView() {
        return parent;
    }

    public IFormView getView(String pageId) {
        return PAGES.get(pageId);
    }

    /**
     * Shows a form; a form (or a list's bill form) whose metadata names its plugins ("plugins", a list's
     * "listplugins") opens with them and those the caller added, a list with its list plugins as a list view.
     */
    public void showForm(FormShowParameter p) {
        boolean isList = p instanceof ListShowParameter;
        JSONArray classes = EntityMeta.of(isList ? ((ListShowParameter) p).getBillFormId() : p.getFormId())
                .getJSONArray(isList ? "listplugins" : "plugins");
        if (!p.getCustPlugins().isEmpty()) {
            // The metadata array is copied before the caller's plugins are added, so the cached
            // metadata keeps its own list.
            classes = new JSONArray(new ArrayList<>(classes == null ? List.of() : classes));
            classes.addAll(p.getCustPlugins());
        }
        p.setParentFormId(getEntityId());
        // A form whose metadata names no plugins is only recorded as shown: open is not called, so
        // none of its events run.
        FormView child = classes == null ? new FormView(p, this) : isList ? new ListView((ListShowParameter) p, this)
                : p instanceof ReportShowParameter ? new ReportView(p, this) : new FormView(p, this);
        if (isList && classes == null) {
            ListShowParameter list = (ListShowParameter) p;
            // A list without list plugins gets its ids straight from the store, with the
            // parameter's filters and order.
            for (DynamicObject row : BusinessDataServiceHelper.load(list.getBillFormId(), "id",
                    list.getListFilterParameter().getQFilters().toArray(new kd.bos.orm.query.QFilter[0]),
                    list.getListFilterParameter().getOrderBy())) {
                child.listed.add(row.getLong("id"));
            }
        }
        shown.add(child);
        if (p.getOpenStyle().getShowType() == ShowType.InContainer) {
            containers.put(p.getOpenStyle().getTargetKey(), child);
        }
        log("shows " + p + (isList && classes == null ? " listing " + child.listed : ""));
        if (classes != null) {
            open(child, classes.toJavaList(String.class), false);
            if (!isList) {
                child.log("model " + com.alibaba.fastjson.JSON.toJSONString(DataStore.toRow(child.model.getDataEntity())));
            }
        }
    }

    public void showSuccessNotification(String message) {
        message("success", message);
    }

    public void showTipNotification(String message) {
        message("tip", message);
    }

    public void showErrorNotification(String message) {
        message("error", message);
    }

    private void message(String kind, String text) {
        messages.add(text);
        log(kind + ": " + text);
    }

    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener);
    }

    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, types, listener);
    }

    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(message, detail, options, types, listener, null);
    }

    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions) {
        confirms.add(new Confirm(message, detail, listener));
        log("confirm (" + options + (buttonCaptions == null ? "" : " " + buttonCaptions) + ", callback "
                + (listener == null ? null : listener.getCallBackId()) + "): " + message + (detail == null ? "" : " | " + detail));
    }

    public void showConfirm(String title, String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions, String customParam) {
        // In this stub the title and customParam are dropped; only message, detail, options,
        // listener and captions are kept.
        showConfirm(message, detail, options, types, listener, buttonCaptions);
    }

    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
        log("visible " + value + ": " + String.join(",", keys));
    }

    /** Refreshes the whole view: the plugins' bind events run again. */
    public void updateView() {
        log("updateView");
        EventObject e = new EventObject(this);
        plugins.forEach(p -> p.beforeBindData(e));
        plugins.forEach(p -> p.afterBindData(e));
        packageGrids();
    }

    /** The entry grids' clients get their rows. */
    private void packageGrids() {
        new ArrayList<>(controls.values()).stream().filter(c -> c instanceof EntryGrid).forEach(c -> ((EntryGrid) c).packageRows());
    }

    /** Records a command sent to a control's client. */
    public static void client(IFormView view, String key, String command) {
        LOG.add("[" + view.getEntityId() + "] " + key + " " + command);
    }

    /**
     * Unlike updateView(), this overload only logs; no bind event runs and the control is not
     * refreshed.
     */
    public void updateView(String key) {
        log("updateView " + key);
    }

    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = new FormOperate(operateKey, option);
        JSONObject names = EntityMeta.of(this instanceof kd.bos.mvc.list.ListView ? ((kd.bos.mvc.list.ListView) this).getBillFormId() : getEntityId()).getJSONObject("opnames");
        if (names != null && names.containsKey(operateKey)) {
            operate.setOperateName(new kd.bos.dataentity.entity.LocaleString(names.getString(operateKey)));
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        if (this instanceof IListView) {
            before.setListSelectedData(((IListView) this).getSelectedRows());
        }
        for (AbstractFormPlugin p : plugins) {
            p.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            log("operation " + operateKey + " cancelled");
            OperationResult result = new OperationResult();
            result.setSuccess(false);
            return result;
        }
        OperationResult result = execute(operateKey, option);
        log("operation " + operateKey + option + (result.isSuccess() ? " done" : " failed")
                + (result.getMessage() == null ? "" : ": " + result.getMessage()));
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        for (AbstractFormPlugin p : plugins) {
            p.afterDoOperation(after);
        }
        return result;
    }

    /** The platform's part of an operation, on the form's object. */
    protected OperationResult execute(String operateKey, OperateOption option) {
        OperationResult result = new OperationResult();
        DynamicObject data = model.getDataEntity();
        // Refresh has three cases: a stored record is reloaded and bound; a form without a
        // BaseShowParameter gets a new empty object and afterCreateNewData; anything else only
        // rebinds.
        if ("refresh".equals(operateKey) && DataStore.load(getEntityId(), data.getPkValue()) != null) {
            // the stored record is read again and bound
            model.setData(DataStore.load(getEntityId(), data.getPkValue()));
            updateView();
        } else if ("refresh".equals(operateKey) && !(this instanceof ListView) && !(parameter instanceof BaseShowParameter)) {
            // a dynamic form makes its data anew
            model.setData(new DynamicObject(data.getDataEntityType()));
            EventObject e = new EventObject(this);
            plugins.forEach(p -> p.afterCreateNewData(e));
            updateView();
        } else if ("refresh".equals(operateKey)) {
            updateView();
        } else if ("viewflowchart".equals(operateKey)) {
            // the workflow engine is not rebuilt: its flow chart is a recorded form with the bill's approval records
            FormShowParameter chart = new FormShowParameter();
            chart.setFormId("wf_flowchart");
            chart.getOpenStyle().setShowType(ShowType.Modal);
            chart.setCustomParam("businessKey", String.valueOf(data.getPkValue()));
            List<String> records = new ArrayList<>();
            for (DynamicObject record : BusinessDataServiceHelper.load("wf_approvalrecord", "id",
                    new kd.bos.orm.query.QFilter("businesskey", "=", data.getPkValue()).toArray())) {
                records.add(record.getString("node") + ": " + record.getString("result"));
            }
            chart.setCustomParam("records", records);
            showForm(chart);
        } else if ("deleteentry".equals(operateKey)) {
            // deletes the selected rows of the entry the user selected rows in last (else of every entry grid)
            controls.forEach((key, control) -> {
                if (control instanceof EntryGrid && data.getDataEntityType().isEntry(key) && (selectedEntry == null || selectedEntry.equals(key))) {
                    int[] rows = ((EntryGrid) control).getSelectRows();
                    // Rows go from the last selected index down, so removing one does not shift
                    // the indexes still to remove; for rows [1, 3], 3 goes first, then 1.
                    for (int i = rows.length - 1; i >= 0; i--) {
                        model.getEntryEntity(key).remove(rows[i]);
                    }
                }
            });
        } else {
            result = Operations.execute(getEntityId(), operateKey, new DynamicObject[]{data}, option);
        }
        // After a successful operation on a record that is now stored, the parameter holds its pk
        // in EDIT status and the model no longer counts as changed.
        if (result.isSuccess() && parameter instanceof BaseShowParameter && DataStore.load(getEntityId(), data.getPkValue()) != null) {
            ((BaseShowParameter) parameter).setPkId(data.getPkValue());
            ((BaseShowParameter) parameter).setStatus(OperationStatus.EDIT);
            model.setDataChanged(false);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        return type.isInstance(client) ? (T) client : null;
    }

    public ClientProxy client() {
        return client;
    }

    public void cacheFormShowParameter() {
        log("cacheFormShowParameter " + parameter.getCustomParams());
    }

    public void setEnable(Boolean value, String... keys) {
        // In this stub setEnable only logs; no control's enabled state is stored or checked.
        log("enable " + value + ": " + String.join(",", keys));
    }

    /** Closes the form; a form shown by another one hands it what it returns, through the close callback. */
    public void close() {
        // A form still in its parent's shown list goes through closeChild, which marks it closed
        // and hands over returned; the closed check stops a second pass.
        if (parent != null && !closed && parent.shown.contains(this)) {
            parent.closeChild(this, returned);
            return;
        }
        closed = true;
        log("closed");
    }

    /** The client downloads a file. */
    public void download(String url) {
        log("download " + url);
    }

    public void returnDataToParent(Object data) {
        returned = data;
        log("returns " + brief(data));
    }

    static String brief(Object data) {
        String text = String.valueOf(data);
        // Text over 160 characters is cut to its first 160 plus the full length, so a
        // 200-character value logs as 160 characters, then "…(200 chars)".
        return text.length() > 160 ? text.substring(0, 160) + "…(" + text.length() + " chars)" : text;
    }

    public void sendFormAction(IFormView view) {
        log("sendFormAction " + view.getEntityId());
    }

    public void showFieldTip(FieldTip fieldTip) {
        log("field tip " + fieldTip);
    }

    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        log("control metadata " + key + " " + metadata.keySet());
    }

    public void hideLoading() {
        log("hideLoading");
    }

    public void showLoading(ILocaleString text) {
        log("showLoading " + text.getLocaleValue());
    }

    public void setFormTitle(kd.bos.dataentity.entity.LocaleString title) {
        log("title " + title);
    }

    public void setStatus(OperationStatus status) {
        if (parameter instanceof BaseShowParameter) {
            ((BaseShowParameter) parameter).setStatus(status);
        }
        log("status " + status);
    }

    // ---- what a user does ----

    /** The user closes the form: the plugins may cancel; unsaved changes keep it open with the platform's prompt. */
    public void userClose() {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        plugins.forEach(p -> p.beforeClosed(e));
        if (e.isCancel()) {
            log("close cancelled");
        } else if (!model.getChangedProperties().isEmpty()) {
            // Unsaved changes only log the platform's prompt; no Confirm is added, so answer
            // cannot reply to it and the form stays open.
            log("asks: 检测到您有更改内容，是否不保存直接退出？ changed " + model.getChangedProperties());
        } else {
            close();
        }
    }

    /** Clicks a toolbar item: the plugins' before-item-click may cancel; then its operation runs. */
    public void clickToolbarItem(String itemKey, String operationKey) {
        BeforeItemClickEvent e = new BeforeItemClickEvent(this, operationKey);
        plugins.forEach(p -> p.beforeItemClick(e));
        if (e.isCancel()) {
            log("item " + itemKey + " cancelled");
        } else if (operationKey != null) {
            invokeOperation(operationKey);
        }
    }

    /** Opens the F7 picker of a field (of an entry row); the plugins' before-F7 listeners shape it. */
    public FormView openF7(String field, int row) {
        DynamicObjectType type = model.getDataEntity().getDataEntityType();
        String entry = type.entryOf(field);
        DynamicObjectType owner = entry == null ? type : type.childType(entry);
        if (entry != null) {
            model.setEntryCurrentRowIndex(entry, row);
        }
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(owner.refEntity(field) != null ? owner.refEntity(field) : owner.mulRefEntity(field));
        p.setMultiSelect(owner.mulRefEntity(field) != null);
        p.getOpenStyle().setShowType(ShowType.Modal);
        BasedataEdit control = getControl(field);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(control, () -> field, p);
        e.setRow(row);
        for (BeforeF7SelectListener l : control.getBeforeF7SelectListeners()) {
            l.beforeF7Select(e);
        }
        if (e.isCancel()) {
            log("F7 " + field + " cancelled");
            return null;
        }
        p.getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
        showForm(p);
        // showForm has just appended the picker, so it is the last entry of shown.
        FormView picker = shown.get(shown.size() - 1);
        picker.f7Field = field;
        picker.f7Row = row;
        return picker;
    }

    /** Picks rows in the last list shown and closes it; rows it does not list cannot be picked. */
    public void pick(List<Long> ids) {
        FormView list = null;
        for (FormView child : shown) {
            if (!child.closed && child.parameter instanceof ListShowParameter) {
                // The loop keeps overwriting list, so the last open list shown is the one picked
                // from.
                list = child;
            }
        }
        if (list == null) {
            throw new IllegalStateException("no list is shown");
        }
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Long id : ids) {
            if (list.listed.contains(id)) {
                DynamicObject listRow = DataStore.load(((ListShowParameter) list.parameter).getBillFormId(), id);
                // Each picked row's caption comes from the listed entity's "name" field.
                rows.add(new ListSelectedRow(id, listRow.getString("name")));
            } else {
                log("cannot pick " + id + ": the list does not show it");
            }
        }
        closeChild(list, rows);
    }

    /** Closes a shown form with the data it returns; its close callback, or else its F7 field, takes the data. */
    public void closeChild(FormView child, Object data) {
        child.closed = true;
        log("closes " + child.parameter.getFormId() + " returning " + brief(data));
        if (child.parameter.getCloseCallBack() != null) {
            plugin(child.parameter.getCloseCallBack().getClassName())
                    .closedCallBack(new ClosedCallBackEvent(this, child.parameter.getCloseCallBack().getActionId(), data));
        } else if (child.f7Field != null && data instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) data;
            // A multi-select F7 sets a list of the picked pks; a single one sets the first pk, or
            // null when nothing was picked.
            Object value = ((ListShowParameter) child.parameter).isMultiSelect() ? List.of(rows.getPrimaryKeyValues())
                    : rows.isEmpty() ? null : rows.get(0).getPrimaryKeyValue();
            model.setValue(child.f7Field, value, child.f7Row);
        }
    }

    /** Answers the last confirm box that has no answer yet. */
    public void answer(String result) {
        for (int i = confirms.size() - 1; i >= 0; i--) {
            Confirm c = confirms.get(i);
            if (c.answer == null) {
                c.answer = result;
                log("answers " + result + " to " + c.listener.getCallBackId());
                // A listener without a class name notifies every plugin; one with a class name
                // notifies only that plugin, which must be open on this form.
                for (AbstractFormPlugin p : c.listener.getClassName() == null ? plugins : List.of(plugin(c.listener.getClassName()))) {
                    p.confirmCallBack(new MessageBoxClosedEvent(this, c.listener.getCallBackId(), MessageBoxResult.valueOf(result)));
                }
                return;
            }
        }
        throw new IllegalStateException("no confirm to answer");
    }

    /** Clicks an item of a list box: its click listeners are told. */
    public void clickItem(String key, String item) {
        Listbox box = getControl(key);
        box.getListboxClickListeners().forEach(l -> l.listboxClick(new ListboxEvent(box, item)));
    }

    /** Posts the condition a user set in a filter grid, as its client would. */
    public void postFilter(String key, FilterCondition condition) {
        ((FilterGrid) getControl(key)).getFilterGridState().setFilterCondition(condition);
        log(key + " posts " + SerializationUtils.toJsonString(condition));
    }

    /** Clicks a control: its listeners' beforeClick may cancel, then click. */
    public void click(String key) {
        Control control = getControl(key);
        BeforeClickEvent before = new BeforeClickEvent(control);
        for (ClickListener l : control.getClickListeners()) {
            l.beforeClick(before);
        }
        if (!before.isCancel()) {
            for (ClickListener l : control.getClickListeners()) {
                l.click(new EventObject(control));
            }
        }
    }

    /** Clicks a row of an entry grid: it becomes the current row and the grid's row-click listeners are told. */
    public void clickRow(String entry, int row) {
        selectRows(entry, new int[]{row});
        EntryGrid grid = getControl(entry);
        grid.getRowClickListeners().forEach(l -> l.entryRowClick(new RowClickEvent(grid)));
    }

    /** The user selects a page of a tab container. */
    public void selectTab(String key, String page) {
        log("selects " + key + " page " + page);
        ((Tab) getControl(key)).select(page);
    }

    /** Clicks the hyperlink of a field in a row of an entry grid: the grid's hyperlink listeners are told. */
    public void clickCellLink(String field, int row) {
        EntryGrid grid = getControl(model.getDataEntity().getDataEntityType().entryOf(field));
        log("clicks link " + field + " of row " + row);
        grid.getHyperClickListeners().forEach(l -> l.hyperLinkClick(new HyperLinkClickEvent(grid, field, row)));
    }

    /** Selects rows of an entry grid; the first becomes the entry's current row. */
    public void selectRows(String entry, int[] rows) {
        ((EntryGrid) getControl(entry)).selectRows(rows);
        selectedEntry = entry;
        // An empty selection still makes this entry the one deleteentry works on, but leaves its
        // current row as it was.
        if (rows.length > 0) {
            model.setEntryCurrentRowIndex(entry, rows[0]);
        }
        log("selects " + entry + " rows " + java.util.Arrays.toString(rows));
    }
}
