// Stand-in for the host platform (no registry serves it): hears clicks on grid rows.
package kd.bos.form.control.events;

public interface RowClickEventListener {

    void entryRowClick(RowClickEvent evt);
}
