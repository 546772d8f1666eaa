// Stand-in for the host platform (no registry serves it): a boolean field.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {

    public BooleanProp(String name) {
        super(name);
    }
}
