// Stand-in for the host platform (no registry serves it): kinds of metadata.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity
}
