// Stand-in for the host platform (no registry serves it): a mobile list control, whose user actions reach its list listeners.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.list.events.BackPressedEvent;
import kd.bos.list.events.EndSelectEvent;
import kd.bos.list.events.ItemSelectEvent;
import kd.bos.list.events.ListSelectedListener;
import kd.bos.list.events.QueryListEvent;
import kd.bos.list.events.SelectEvent;

public class MobileListControl extends Control {

    private final List<ListSelectedListener> listeners = new ArrayList<>();

    public MobileListControl(String key, IFormView view) {
        super(key, view);
    }

    public void addListSelectedListener(ListSelectedListener listener) {
        listeners.add(listener);
    }

    /** event: select, itemSelect, backPressed, endSelect or query, with the client's data. */
    public void fire(String event, Object data) {
        for (ListSelectedListener listener : listeners) {
            switch (event) {
                case "select":
                    listener.select(new SelectEvent(this, data));
                    break;
                case "itemSelect":
                    listener.itemSelect(new ItemSelectEvent(this, data));
                    break;
                case "backPressed":
                    listener.backPressed(new BackPressedEvent(this, data));
                    break;
                case "endSelect":
                    listener.endSelect(new EndSelectEvent(this, data));
                    break;
                case "query":
                    listener.query(new QueryListEvent(this, data));
                    break;
                default:
                    throw new IllegalArgumentException("Unknown list event: " + event);
            }
        }
    }
}
