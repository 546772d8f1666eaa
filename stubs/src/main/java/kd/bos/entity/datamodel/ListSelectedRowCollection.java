// Stand-in for the host platform (no registry serves it): the rows a list returns; the clear flag tells the caller to drop its selection.
package kd.bos.entity.datamodel;

public class ListSelectedRowCollection {

    private boolean clearFlag;

    public boolean isClearFlag() {
        return clearFlag;
    }

    public void setClearFlag(boolean clearFlag) {
        this.clearFlag = clearFlag;
    }
}
