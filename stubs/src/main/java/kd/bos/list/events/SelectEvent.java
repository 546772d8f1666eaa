// Stand-in for the host platform (no registry serves it): a node of the list is opened.
package kd.bos.list.events;

public class SelectEvent extends ListEvent {

    private static final long serialVersionUID = 1L;

    public SelectEvent(Object source, Object data) {
        super(source, data);
    }
}
