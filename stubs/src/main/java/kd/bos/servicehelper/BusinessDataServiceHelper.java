// Stand-in for the host platform (no registry serves it): loads whole entity objects from the host's data.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.host.HostData;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /** Whole objects are given whatever selectFields names; a path through a collection matches when any row does. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters,
        String orderBy) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject obj : HostData.get().rows(entity)) {
            if (passes(obj, filters)) {
                found.add(obj);
            }
        }
        found.sort(orderComparator(orderBy));
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject obj : found) {
            result.put(obj.getPkValue(), obj);
        }
        return result;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
        return loadFromCache(entity, selectFields, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return loadFromCache(entity, null, filters, null);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectFields, QFilter[] filters) {
        Map<Object, DynamicObject> found = loadFromCache(entity, selectFields, filters);
        return found.isEmpty() ? null : found.values().iterator().next();
    }

    /** All filters ANDed; null or none passes everything. */
    static boolean passes(DynamicObject obj, QFilter[] filters) {
        for (int i = 0; filters != null && i < filters.length; i++) {
            if (filters[i] != null && !filters[i].test(obj)) {
                return false;
            }
        }
        return true;
    }

    /** orderBy: a comma list of property paths, each ascending or followed by desc; nulls first. */
    static Comparator<DynamicObject> orderComparator(String orderBy) {
        Comparator<DynamicObject> comparator = (a, b) -> 0;
        if (StringUtils.isBlank(orderBy)) {
            return comparator;
        }
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            Comparator<DynamicObject> byField = (a, b) -> compare(a.get(parts[0]), b.get(parts[0]));
            comparator = comparator.thenComparing(
                parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? byField.reversed() : byField);
        }
        return comparator;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        a = DynamicObject.plain(a);
        b = DynamicObject.plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return ((Comparable)a).compareTo(b);
    }
}
