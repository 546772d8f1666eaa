// Stand-in for the host platform (no registry serves it): the mobile organisation list.
package kd.bos.list;

import kd.bos.form.IFormView;

public class OrgList extends MobileListControl {

    public OrgList(String key, IFormView view) {
        super(key, view);
    }
}
