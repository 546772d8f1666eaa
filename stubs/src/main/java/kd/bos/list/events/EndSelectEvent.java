// Stand-in for the host platform (no registry serves it): the user confirms the selection.
package kd.bos.list.events;

public class EndSelectEvent extends ListEvent {

    private static final long serialVersionUID = 1L;

    public EndSelectEvent(Object source, Object data) {
        super(source, data);
    }
}
