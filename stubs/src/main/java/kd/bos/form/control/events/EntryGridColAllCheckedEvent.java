// Stand-in for the host platform (no registry serves it): the select-all tick of a grid column's header; a listener may cancel the default.
package kd.bos.form.control.events;

import java.util.EventObject;

public class EntryGridColAllCheckedEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String colKey;

    private final boolean checked;

    private boolean cancel;

    public EntryGridColAllCheckedEvent(Object source, String colKey, boolean checked) {
        super(source);
        this.colKey = colKey;
        this.checked = checked;
    }

    public String getColKey() {
        return colKey;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
