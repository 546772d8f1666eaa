// Stand-in for the host platform (no registry serves it): hears an entry grid being bound.
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {

    void entryGridBindData(EntryGridBindDataEvent e);
}
