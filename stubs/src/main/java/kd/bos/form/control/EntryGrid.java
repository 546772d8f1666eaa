// Stand-in for the host platform (no registry serves it): the grid of an entry entity with the same key.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridColAllCheckedEvent;
import kd.bos.form.control.events.EntryGridColAllCheckedListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {

    private final List<EntryGridBindDataListener> bindDataListeners = new ArrayList<>();

    private final List<EntryGridColAllCheckedListener> colAllCheckedListeners = new ArrayList<>();

    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        bindDataListeners.add(listener);
    }

    public void addColAllCheckedListener(EntryGridColAllCheckedListener listener) {
        colAllCheckedListeners.add(listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void setColumnProperty(String colKey, String property, Object value) {
        view.getService(IClientViewProxy.class).invokeControlMethod(getKey(), "setColumnProperty", colKey, property, value);
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    /** Binds the grid to its rows: the bind-data listeners run. */
    public void bindData() {
        for (EntryGridBindDataListener listener : bindDataListeners) {
            listener.entryGridBindData(new EntryGridBindDataEvent(this));
        }
    }

    public void rowClick(int row) {
        for (RowClickEventListener listener : rowClickListeners) {
            listener.entryRowClick(new RowClickEvent(this, row));
        }
    }

    /** The header tick of a column; unless a listener cancels, every row takes that value. */
    public void colAllChecked(String colKey, boolean checked) {
        EntryGridColAllCheckedEvent event = new EntryGridColAllCheckedEvent(this, colKey, checked);
        for (EntryGridColAllCheckedListener listener : colAllCheckedListeners) {
            listener.entryGridColAllChecked(event);
        }
        for (int row = 0; !event.isCancel() && row < getModel().getEntryRowCount(getKey()); row++) {
            getModel().setValue(colKey, checked, row);
        }
    }
}
