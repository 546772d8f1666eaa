// Stand-in for the host platform (no registry serves it): an opened form; records what it sends to the client.
package kd.bos.form;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.MobileListControl;
import kd.bos.list.OrgList;
import kd.bos.list.UserList;

public class FormView implements IFormView, IClientViewProxy {

    private final FormShowParameter parameter;

    private final FormDataModel model;

    private final Map<String, Control> controls = new LinkedHashMap<>();

    private final IPageCache pageCache = new PageCache();

    private AbstractFormPlugin plugin;

    private final List<Map<String, Object>> clientLog = new ArrayList<>();

    private Object returnedData;

    private boolean closed;

    /**
     * Reads forms/&lt;formId&gt;.json from the classpath ({plugin: class, controls: {key: type},
     * entries: {key: {field: type}}}) and builds the model, the controls and the plug-in.
     */
    public FormView(FormShowParameter parameter) throws IOException, ReflectiveOperationException {
        this.parameter = parameter;
        JSONObject form;
        try (InputStream in = FormView.class.getResourceAsStream("/forms/" + parameter.getFormId() + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("No form " + parameter.getFormId());
            }
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;) {
                text.write(buffer, 0, n);
            }
            form = JSON.parseObject(new String(text.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField);
        }
        JSONObject entries = form.getJSONObject("entries");
        model = new FormDataModel(entries == null ? new JSONObject() : entries, args -> plugin.propertyChanged(args));
        for (Map.Entry<String, Object> control : form.getJSONObject("controls").entrySet()) {
            String key = control.getKey();
            switch (control.getValue().toString()) {
                case "EntryGrid":
                    controls.put(key, new EntryGrid(key, this));
                    break;
                case "OrgList":
                    controls.put(key, new OrgList(key, this));
                    break;
                case "UserList":
                    controls.put(key, new UserList(key, this));
                    break;
                default:
                    controls.put(key, new Control(key, this));
            }
        }
        plugin = (AbstractFormPlugin)Class.forName(form.getString("plugin")).getDeclaredConstructor().newInstance();
        plugin.setView(this);
    }

    /** Opens the form as the host does: the plug-in's steps, then each entry grid is bound. */
    public void start() {
        EventObject event = new EventObject(this);
        plugin.initialize();
        plugin.registerListener(event);
        plugin.afterCreateNewData(event);
        for (Control control : controls.values()) {
            if (control instanceof EntryGrid) {
                ((EntryGrid)control).bindData();
            }
        }
    }

    /**
     * A user action: ["click", key], ["rowClick", grid, row], ["colAllChecked", grid, column, checked],
     * ["setValue", field, value, row], or a list event [select|itemSelect|backPressed|endSelect|query, list, data].
     */
    public void play(Object... action) {
        String name = action[0].toString();
        if ("setValue".equals(name)) {
            model.setValue(action[1].toString(), action[2], ((Number)action[3]).intValue());
            return;
        }
        Control control = controls.get(action[1].toString());
        if ("click".equals(name)) {
            control.click();
        } else if ("rowClick".equals(name)) {
            ((EntryGrid)control).rowClick(((Number)action[2]).intValue());
        } else if ("colAllChecked".equals(name)) {
            ((EntryGrid)control).colAllChecked(action[2].toString(), (Boolean)action[3]);
        } else {
            ((MobileListControl)control).fire(name, action.length > 2 ? action[2] : null);
        }
    }

    /** What went to the client: actions, control method calls and enable changes, in order. */
    public List<Map<String, Object>> getClientLog() {
        return clientLog;
    }

    public Object getReturnedData() {
        return returnedData;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T)controls.get(key);
    }

    @Override
    public <T> T getService(Class<T> type) {
        return type.isInstance(this) ? type.cast(this) : null;
    }

    /**
     * Only sets the flag that isClosed reads, and the view and its plug-in stay usable afterwards,
     * whereas the host platform closes the page.
     */
    @Override
    public void close() {
        closed = true;
    }

    /**
     * Only keeps the data for getReturnedData, whereas the host platform hands it to the parent
     * form's closed callback once this form closes.
     */
    @Override
    public void returnDataToParent(Object data) {
        returnedData = data;
    }

    @Override
    public void setEnable(Boolean enable, int row, String... fields) {
        record("enable", enable, "row", row, "fields", Arrays.asList(fields));
    }

    /** An entry grid is bound again. */
    @Override
    public void updateView(String key) {
        if (controls.get(key) instanceof EntryGrid) {
            ((EntryGrid)controls.get(key)).bindData();
        }
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public void addAction(String name, Object data) {
        record("action", name, "data", data);
    }

    @Override
    public void invokeControlMethod(String key, String method, Object... args) {
        record("control", key, "method", method, "args", Arrays.asList(args));
    }

    private void record(Object... pairs) {
        Map<String, Object> entry = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            entry.put(pairs[i].toString(), pairs[i + 1]);
        }
        clientLog.add(entry);
    }
}
