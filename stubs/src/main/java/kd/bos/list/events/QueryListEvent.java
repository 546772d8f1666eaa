// Stand-in for the host platform (no registry serves it): the user searches the list.
package kd.bos.list.events;

public class QueryListEvent extends ListEvent {

    private static final long serialVersionUID = 1L;

    public QueryListEvent(Object source, Object data) {
        super(source, data);
    }
}
