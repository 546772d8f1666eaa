// Stand-in for the host platform (no registry serves it): an extended property of an item.
package kd.bos.metadata.extensible;

public class Prop {

    private String id;

    public String getId() {
        return id;
    }
}
