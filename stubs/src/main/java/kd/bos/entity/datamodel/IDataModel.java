// Stand-in for the host platform (no registry serves it): a form's data model.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    DynamicObjectCollection getEntryEntity(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    void setValue(String field, Object value, int row);

    Object getValue(String field, int row);

    int getEntryRowCount(String entryKey);

    MainEntityType getDataEntityType();

    void beginInit();

    void endInit();
}
