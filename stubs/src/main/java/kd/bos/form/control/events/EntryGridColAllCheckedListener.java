// Stand-in for the host platform (no registry serves it): hears the header select-all of a grid column.
package kd.bos.form.control.events;

public interface EntryGridColAllCheckedListener {

    void entryGridColAllChecked(EntryGridColAllCheckedEvent e);
}
