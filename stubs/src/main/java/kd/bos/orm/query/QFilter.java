// Stand-in for the host platform (no registry serves it): a query condition with nested AND/OR filters.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private static final String IS_NULL = "is null";

    private final String property;

    private final String cp;

    private final Object value;

    /** The nested filters in the order they were added: "and" or "or", then the filter. */
    private final List<Map.Entry<String, QFilter>> nested = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public static QFilter like(String property, String value) {
        return new QFilter(property, "like", value);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, IS_NULL, null);
    }

    public QFilter and(QFilter filter) {
        return add("and", filter);
    }

    public QFilter or(QFilter filter) {
        return add("or", filter);
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    private QFilter add(String op, QFilter filter) {
        if (filter != null) {
            nested.add(new AbstractMap.SimpleEntry<>(op, filter));
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String toSerializedString() {
        return JSON.toJSONString(toMap());
    }

    private Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("property", property);
        map.put("cp", cp);
        map.put("value", value);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map.Entry<String, QFilter> entry : nested) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("op", entry.getKey());
            item.put("filter", entry.getValue().toMap());
            list.add(item);
        }
        map.put("nested", list);
        return map;
    }

    public static QFilter fromSerializedString(String text) {
        return fromMap(JSON.parseObject(text));
    }

    private static QFilter fromMap(JSONObject map) {
        QFilter filter = new QFilter(map.getString("property"), map.getString("cp"), map.get("value"));
        if (map.getJSONArray("nested") != null) {
            for (Object item : map.getJSONArray("nested")) {
                JSONObject entry = (JSONObject)item;
                filter.add(entry.getString("op"), fromMap(entry.getJSONObject("filter")));
            }
        }
        return filter;
    }

    /** The property paths of this filter and its nested ones. */
    public void collectProperties(Collection<String> paths) {
        paths.add(property);
        for (Map.Entry<String, QFilter> entry : nested) {
            entry.getValue().collectProperties(paths);
        }
    }

    /** Whether the object passes: its own condition, then the nested filters left to right. */
    public boolean test(DynamicObject obj) {
        boolean result = false;
        for (Object fieldValue : obj.getAll(property)) {
            result = result || holds(fieldValue);
        }
        for (Map.Entry<String, QFilter> entry : nested) {
            boolean other = entry.getValue().test(obj);
            result = "and".equals(entry.getKey()) ? result && other : result || other;
        }
        return result;
    }

    private boolean holds(Object fieldValue) {
        switch (cp) {
            case IS_NULL:
                return fieldValue == null || fieldValue == DynamicObject.EMPTY_REF
                    || fieldValue instanceof Collection && ((Collection<?>)fieldValue).isEmpty();
            case "=":
                return same(fieldValue, value);
            case "in":
                return contains(fieldValue);
            case "not in":
                return !contains(fieldValue);
            case "like":
                return fieldValue != null && Pattern.compile(toRegex(value.toString()), Pattern.DOTALL)
                    .matcher(normalize(fieldValue).toString()).matches();
            default:
                // Only these five compare types are evaluated in this stub; any other, such as ">"
                // or "<", throws here, while the platform's QFilter accepts those comparisons too.
                throw new IllegalArgumentException("Unknown compare type: " + cp);
        }
    }

    private boolean contains(Object fieldValue) {
        Collection<?> items = value instanceof Collection ? (Collection<?>)value
            : value instanceof Object[] ? Arrays.asList((Object[])value) : Collections.singletonList(value);
        for (Object item : items) {
            if (same(fieldValue, item)) {
                return true;
            }
        }
        return false;
    }

    private static String toRegex(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return regex.toString();
    }

    private static Object normalize(Object value) {
        return value == DynamicObject.EMPTY_REF ? Long.valueOf(0) : DynamicObject.plain(value);
    }

    /** Numbers compare by value whatever their type; a reference by its id. */
    private static boolean same(Object a, Object b) {
        a = normalize(a);
        b = normalize(b);
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        return Objects.equals(a, b);
    }
}
