// Stand-in for the host platform (no registry serves it): the current request's user, from the data file.
package kd.bos.context;

import kd.bos.host.HostData;

public class RequestContext {

    public static RequestContext get() {
        return new RequestContext();
    }

    public long getCurrUserId() {
        return HostData.get().getCurrentUserId();
    }
}
