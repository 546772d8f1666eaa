// Stand-in for the host platform (no registry serves it): the user goes back from a level.
package kd.bos.list.events;

public class BackPressedEvent extends ListEvent {

    private static final long serialVersionUID = 1L;

    public BackPressedEvent(Object source, Object data) {
        super(source, data);
    }
}
