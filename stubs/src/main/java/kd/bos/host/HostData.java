// Stand-in for the host platform (no registry serves it): the host's data in memory, loaded from a JSON data file.
package kd.bos.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Data file: one JSON object with currentUserId, one array of rows per entity, settings
 * ([{userId, key, value}]) and metadata ({entity id: metadata}).
 */
public final class HostData {

    /** The reference properties of each entity (an entry as entity.entry) and the entity they point to. */
    private static final Map<String, Map<String, String>> REFERENCES = new HashMap<>();

    static {
        Map<String, String> structure = new HashMap<>();
        structure.put("org", "bos_org");
        structure.put("parent", "bos_org");
        structure.put("view", "bos_org_viewschema");
        REFERENCES.put("bos_org_structure", structure);
        REFERENCES.put("bos_org_viewschema", Collections.singletonMap("treetypeid", "bos_org_treetype"));
        REFERENCES.put("bos_user.entryentity", Collections.singletonMap("dpt", "bos_org"));
    }

    private static HostData current;

    private final JSONObject file;

    private final Map<String, List<DynamicObject>> entities = new HashMap<>();

    private final Map<String, String> settings = new HashMap<>();

    private HostData(JSONObject file) {
        this.file = file;
        Map<String, Map<String, DynamicObject>> byId = new HashMap<>();
        Map<DynamicObject, Map<String, String>> unresolved = new LinkedHashMap<>();
        for (String entity : file.keySet()) {
            if (file.get(entity) instanceof JSONArray && !"settings".equals(entity)) {
                List<DynamicObject> rows = new ArrayList<>();
                Map<String, DynamicObject> index = new HashMap<>();
                for (Object row : file.getJSONArray(entity)) {
                    DynamicObject obj = toObject(entity, (JSONObject)row, unresolved);
                    rows.add(obj);
                    index.put(String.valueOf(obj.getPkValue()), obj);
                }
                entities.put(entity, rows);
                byId.put(entity, index);
            }
        }
        for (Map.Entry<DynamicObject, Map<String, String>> entry : unresolved.entrySet()) {
            for (Map.Entry<String, String> ref : entry.getValue().entrySet()) {
                Object id = entry.getKey().get(ref.getKey());
                Map<String, DynamicObject> index = byId.getOrDefault(ref.getValue(), Collections.emptyMap());
                entry.getKey().set(ref.getKey(), index.get(String.valueOf(id)));
            }
        }
        JSONArray settingRows = file.getJSONArray("settings");
        for (int i = 0; settingRows != null && i < settingRows.size(); i++) {
            JSONObject setting = settingRows.getJSONObject(i);
            Object value = setting.get("value");
            settings.put(setting.getLongValue("userId") + "/" + setting.getString("key"),
                value == null || value instanceof String ? (String)value : JSON.toJSONString(value));
        }
    }

    private static DynamicObject toObject(String type, JSONObject row, Map<DynamicObject, Map<String, String>> unresolved) {
        Map<String, String> refs = REFERENCES.getOrDefault(type, Collections.emptyMap());
        DynamicObject obj = new DynamicObject(new LinkedHashMap<>(), refs.keySet());
        for (Map.Entry<String, Object> field : row.entrySet()) {
            Object value = field.getValue();
            if (value instanceof JSONArray) {
                DynamicObjectCollection entries = new DynamicObjectCollection();
                for (Object entryRow : (JSONArray)value) {
                    entries.add(toObject(type + "." + field.getKey(), (JSONObject)entryRow, unresolved));
                }
                value = entries;
            }
            obj.set(field.getKey(), value);
        }
        unresolved.put(obj, refs);
        return obj;
    }

    public static HostData load(Path dataFile) throws IOException {
        String text = new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8);
        current = new HostData(JSON.parseObject(text, Feature.OrderedField));
        return current;
    }

    public static HostData get() {
        return current;
    }

    public List<DynamicObject> rows(String entity) {
        return entities.getOrDefault(entity, Collections.emptyList());
    }

    public long getCurrentUserId() {
        return file.getLongValue("currentUserId");
    }

    public JSONObject getMetadata(String entityId) {
        JSONObject metadata = file.getJSONObject("metadata");
        return metadata == null ? null : metadata.getJSONObject(entityId);
    }

    public Map<String, String> getSettings() {
        return settings;
    }
}
