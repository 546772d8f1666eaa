// Stand-in for the host platform (no registry serves it): the data model on a form's entry entities.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

public class FormDataModel implements IDataModel {

    private final MainEntityType type;

    private final Map<String, DynamicObjectCollection> entries = new HashMap<>();

    private final Consumer<PropertyChangedArgs> changeListener;

    private boolean initializing;

    /** entryDefinitions: entry key to {field name: "text" or "boolean"}. */
    public FormDataModel(JSONObject entryDefinitions, Consumer<PropertyChangedArgs> changeListener) {
        List<IDataEntityProperty> entryProps = new ArrayList<>();
        for (String entryKey : entryDefinitions.keySet()) {
            List<IDataEntityProperty> fields = new ArrayList<>();
            for (Map.Entry<String, Object> field : entryDefinitions.getJSONObject(entryKey).entrySet()) {
                fields.add("boolean".equals(field.getValue()) ? new BooleanProp(field.getKey()) : new FieldProp(field.getKey()));
            }
            entryProps.add(new EntryProp(entryKey, new DynamicObjectType(fields)));
            entries.put(entryKey, new DynamicObjectCollection());
        }
        this.type = new MainEntityType(entryProps);
        this.changeListener = changeListener;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return entries.get(entryKey);
    }

    /** New rows carry seq from 1 on; boolean fields start false. */
    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = entries.get(entryKey);
        EntryProp entry = (EntryProp)type.findProperty(entryKey);
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = new DynamicObject();
            row.set("seq", rows.size() + 1);
            for (IDataEntityProperty field : entry.getDynamicCollectionItemPropertyType().getProperties()) {
                row.set(field.getName(), field instanceof BooleanProp ? Boolean.FALSE : null);
            }
            indexes[i] = rows.size();
            rows.add(row);
        }
        return indexes;
    }

    /** A change of value is told to the plug-in, except between beginInit and endInit. */
    @Override
    public void setValue(String field, Object value, int row) {
        EntryProp entry = entryOf(field);
        DynamicObject obj = entries.get(entry.getName()).get(row);
        Object old = obj.get(field);
        obj.set(field, value);
        if (!initializing && !Objects.equals(old, value)) {
            changeListener.accept(new PropertyChangedArgs(entry.getDynamicCollectionItemPropertyType().findProperty(field)));
        }
    }

    @Override
    public Object getValue(String field, int row) {
        return entries.get(entryOf(field).getName()).get(row).get(field);
    }

    private EntryProp entryOf(String field) {
        for (IDataEntityProperty entry : type.getProperties()) {
            if (((EntryProp)entry).getDynamicCollectionItemPropertyType().findProperty(field) != null) {
                return (EntryProp)entry;
            }
        }
        throw new IllegalArgumentException("No entry field " + field);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return entries.get(entryKey).size();
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }
}
