// Stand-in for the host platform (no registry serves it): an entity object or row, values by property name.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DynamicObject {

    /** Stands for a reference property with no object: it compares as 0 and reads as null. */
    public static final Object EMPTY_REF = new Object();

    private final Map<String, Object> values;

    private final Set<String> refs;

    public DynamicObject() {
        this(new LinkedHashMap<>(), Collections.emptySet());
    }

    /** refs: the names of this object's reference properties. */
    public DynamicObject(Map<String, Object> values, Set<String> refs) {
        this.values = values;
        this.refs = refs;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public DynamicObject copy() {
        return new DynamicObject(new LinkedHashMap<>(values), refs);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object get(String path) {
        Object value = this;
        for (String step : path.split("\\.")) {
            if (!(value instanceof DynamicObject)) {
                return null;
            }
            value = ((DynamicObject)value).values.get(step);
        }
        return value;
    }

    /**
     * Every value the path reaches, through references and each row of a collection; a collection
     * with no rows, or a null step, gives one null. An empty reference at the end gives EMPTY_REF.
     */
    public List<Object> getAll(String path) {
        List<Object> result = new ArrayList<>();
        collect(path.split("\\."), 0, result);
        return result;
    }

    private void collect(String[] steps, int index, List<Object> result) {
        Object value = values.get(steps[index]);
        if (value == null && refs.contains(steps[index])) {
            value = index == steps.length - 1 ? EMPTY_REF : null;
        }
        if (index == steps.length - 1 || value == null) {
            result.add(value);
        } else if (value instanceof DynamicObject) {
            ((DynamicObject)value).collect(steps, index + 1, result);
        } else if (value instanceof DynamicObjectCollection && !((DynamicObjectCollection)value).isEmpty()) {
            for (DynamicObject row : (DynamicObjectCollection)value) {
                row.collect(steps, index + 1, result);
            }
        } else {
            result.add(null);
        }
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public DynamicObject getDynamicObject(String path) {
        return (DynamicObject)get(path);
    }

    public String getString(String path) {
        Object value = plain(get(path));
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String path) {
        Object value = get(path);
        return value != null && Boolean.parseBoolean(value.toString());
    }

    public long getLong(String path) {
        Object value = plain(get(path));
        return value == null ? 0L : value instanceof Number ? ((Number)value).longValue() : Long.parseLong(value.toString());
    }

    public int getInt(String path) {
        return (int)getLong(path);
    }

    /** A referenced object stands for its id. */
    public static Object plain(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject)value).getPkValue() : value;
    }
}
