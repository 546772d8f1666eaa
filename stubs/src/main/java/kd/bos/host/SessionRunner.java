// Stand-in for the host platform (no registry serves it): opens a form from a session file and plays its events.
package kd.bos.host;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;

/**
 * Session file: {data: data file relative to it, form, parentFormId, params: custom params, events: [[name, ...]]}.
 * After opening and after each event, prints one JSON line: client, returned, closed, entries and error.
 */
public class SessionRunner {

    public static void main(String[] args) throws Exception {
        Path sessionFile = Paths.get(args[0]);
        JSONObject session = JSON.parseObject(new String(Files.readAllBytes(sessionFile), StandardCharsets.UTF_8),
            Feature.OrderedField);
        HostData.load(sessionFile.resolveSibling(session.getString("data")));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(session.getString("form"));
        parameter.setParentFormId(session.getString("parentFormId"));
        if (session.getJSONObject("params") != null) {
            parameter.getCustomParams().putAll(session.getJSONObject("params"));
        }
        FormView view = new FormView(parameter);
        step(view, view::start);
        JSONArray events = session.getJSONArray("events");
        for (int i = 0; events != null && i < events.size(); i++) {
            Object[] event = events.getJSONArray(i).toArray();
            step(view, () -> view.play(event));
        }
    }

    private static void step(FormView view, Runnable action) {
        Map<String, Object> line = new LinkedHashMap<>();
        try {
            action.run();
        } catch (KDBizException e) {
            line.put("error", e.getMessage());
        }
        line.put("client", new ArrayList<>(view.getClientLog()));
        view.getClientLog().clear();
        line.put("returned", view.getReturnedData());
        line.put("closed", view.isClosed());
        Map<String, Object> entries = new LinkedHashMap<>();
        for (IDataEntityProperty entry : view.getModel().getDataEntityType().getProperties()) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (DynamicObject row : view.getModel().getEntryEntity(entry.getName())) {
                rows.add(row.getValues());
            }
            entries.put(entry.getName(), rows);
        }
        line.put("entries", entries);
        System.out.println(JSON.toJSONString(line, SerializerFeature.DisableCircularReferenceDetect,
            SerializerFeature.MapSortField));
    }
}
