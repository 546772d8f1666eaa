// Stand-in for the host platform (no registry serves it): the rows of a query, closed after use.
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DataSet implements AutoCloseable {

    private final DynamicObjectCollection rows;

    public DataSet(DynamicObjectCollection rows) {
        this.rows = rows;
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    /**
     * Does nothing in this stub, unlike the host platform, where closing frees the query's
     * resources.
     */
    @Override
    public void close() {
    }
}
