// Stand-in for the host platform (no registry serves it): user services on the host's data.
package kd.bos.servicehelper.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserServiceHelper {

    /** The department of the user's first entry that is not part-time; 0 when none. */
    public static long getUserMainOrgId(long userId) {
        QFilter[] filters = {new QFilter("id", "=", userId)};
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "entryentity", filters);
        Object entries = user == null ? null : user.get("entryentity");
        if (entries instanceof DynamicObjectCollection) {
            for (DynamicObject entry : (DynamicObjectCollection)entries) {
                if (!entry.getBoolean("ispartjob")) {
                    return entry.getLong("dpt.id");
                }
            }
        }
        return 0L;
    }
}
