// Stand-in for the host platform (no registry serves it): plain rows queried from the host's data, joined through collections.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.HostData;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    /**
     * One row for each combination of the rows of every collection that the fields or filters go
     * through (a collection with no rows gives one row of nulls); columns are named by their alias,
     * or else by their path.
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        Map<String, String> columns = new LinkedHashMap<>();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("\\s+");
            columns.put(parts[parts.length - 1], parts[0]);
        }
        Set<String> paths = new LinkedHashSet<>(columns.values());
        for (int i = 0; filters != null && i < filters.length; i++) {
            if (filters[i] != null) {
                filters[i].collectProperties(paths);
            }
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject obj : HostData.get().rows(entity)) {
            for (DynamicObject row : flatten(obj, paths)) {
                if (BusinessDataServiceHelper.passes(row, filters)) {
                    rows.add(row);
                }
            }
        }
        rows.sort(BusinessDataServiceHelper.orderComparator(orderBy));
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject row : rows) {
            DynamicObject plainRow = new DynamicObject();
            for (Map.Entry<String, String> column : columns.entrySet()) {
                plainRow.set(column.getKey(), DynamicObject.plain(row.get(column.getValue())));
            }
            result.add(plainRow);
        }
        return result;
    }

    /** Copies of obj in which each collection on the paths holds one of its rows, or null when it has none. */
    private static List<DynamicObject> flatten(DynamicObject obj, Collection<String> paths) {
        Map<String, List<String>> rest = new LinkedHashMap<>();
        for (String path : paths) {
            int dot = path.indexOf('.');
            List<String> tails = rest.computeIfAbsent(dot < 0 ? path : path.substring(0, dot), k -> new ArrayList<>());
            if (dot >= 0) {
                tails.add(path.substring(dot + 1));
            }
        }
        List<DynamicObject> result = Collections.singletonList(obj);
        for (Map.Entry<String, List<String>> step : rest.entrySet()) {
            Object value = obj.getValues().get(step.getKey());
            List<DynamicObject> choices = new ArrayList<>();
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection)value) {
                    choices.addAll(flatten(row, step.getValue()));
                }
                if (choices.isEmpty()) {
                    choices.add(null);
                }
            } else if (value instanceof DynamicObject && !step.getValue().isEmpty()) {
                choices = flatten((DynamicObject)value, step.getValue());
            } else {
                continue;
            }
            List<DynamicObject> next = new ArrayList<>();
            for (DynamicObject partial : result) {
                for (DynamicObject choice : choices) {
                    DynamicObject copy = partial.copy();
                    copy.set(step.getKey(), choice);
                    next.add(copy);
                }
            }
            result = next;
        }
        return result;
    }
}
