// Stand-in for the host platform (no registry serves it): org structure services on the host's data.
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgUnitServiceHelper {

    /** Org id to parent org id in the view with that number; orgs with no parent are left out. */
    public static Map<Long, Long> getDirectSuperiorOrg(String viewNumber, List<Long> orgIds) {
        QFilter[] filters = {new QFilter("view.number", "=", viewNumber), new QFilter("org", "in", orgIds)};
        Map<Long, Long> result = new HashMap<>();
        for (DynamicObject structure : BusinessDataServiceHelper.loadFromCache("bos_org_structure", filters).values()) {
            if (structure.get("parent") != null) {
                result.put(structure.getLong("org.id"), structure.getLong("parent.id"));
            }
        }
        return result;
    }

    public static String getOrgStructureSortFields() {
        return "longnumber";
    }
}
