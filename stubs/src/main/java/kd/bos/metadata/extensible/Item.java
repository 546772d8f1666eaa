// Stand-in for the host platform (no registry serves it): an extended item of an extension element.
package kd.bos.metadata.extensible;

import java.util.List;

public class Item {

    private String id;

    private List<Prop> props;

    public String getId() {
        return id;
    }

    public List<Prop> getProps() {
        return props;
    }
}
