// Stand-in for the host platform (no registry serves it): an extension element of an entity's metadata.
package kd.bos.metadata.extensible;

import java.util.List;

public class ExtElement {

    private String type;

    private List<Item> items;

    public String getType() {
        return type;
    }

    public List<Item> getItems() {
        return items;
    }
}
