// Stand-in for the host platform (no registry serves it): the mobile user list.
package kd.bos.list;

import kd.bos.form.IFormView;

public class UserList extends MobileListControl {

    public UserList(String key, IFormView view) {
        super(key, view);
    }
}
