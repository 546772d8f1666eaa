// Stand-in for the host platform (no registry serves it): hears what the user does in a mobile list.
package kd.bos.list.events;

public interface ListSelectedListener {

    void select(SelectEvent event);

    void itemSelect(ItemSelectEvent event);

    void backPressed(BackPressedEvent event);

    void endSelect(EndSelectEvent event);

    void query(QueryListEvent event);
}
