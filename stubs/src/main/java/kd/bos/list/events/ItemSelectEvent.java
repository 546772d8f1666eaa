// Stand-in for the host platform (no registry serves it): an item of the list is opened.
package kd.bos.list.events;

public class ItemSelectEvent extends ListEvent {

    private static final long serialVersionUID = 1L;

    public ItemSelectEvent(Object source, Object data) {
        super(source, data);
    }
}
