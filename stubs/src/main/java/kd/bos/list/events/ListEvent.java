// Stand-in for the host platform (no registry serves it): an event of a mobile list with the data the client sent.
package kd.bos.list.events;

import java.util.EventObject;

public class ListEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Object data;

    public ListEvent(Object source, Object data) {
        super(source);
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
