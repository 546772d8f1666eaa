// Stand-in for the host platform (no registry serves it): an entity's metadata.
package kd.bos.metadata.entity;

import java.util.List;

import kd.bos.metadata.extensible.ExtElement;

public class EntityMetadata {

    private String devType;

    private List<ExtElement> extElements;

    public String getDevType() {
        return devType;
    }

    public List<ExtElement> getExtElements() {
        return extElements;
    }
}
