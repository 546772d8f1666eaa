// Stand-in for the host platform (no registry serves it): paged queries on the host's data.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** The rows of QueryServiceHelper.query from start on, at most limit of them. */
    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy,
        int start, int limit) {
        DynamicObjectCollection all = QueryServiceHelper.query(entity, selectFields, filters, orderBy);
        DynamicObjectCollection page = new DynamicObjectCollection();
        page.addAll(all.subList(Math.min(start, all.size()), Math.min(start + limit, all.size())));
        return new DataSet(page);
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        return dataSet.getRows();
    }
}
