/*
 * Plain holder of the picker settings. Both flags are primitives and default to false, while
 * selected stays null until it is set.
 */
package kd.bos.entity.pojo;

import java.util.Collection;

/**
 * 移动端人员F7页面的配置：是否多选、是否必录、已选人员
 */
public class UserF7PageConfig {

    private boolean isMulti;

    private boolean mustInput;

    private Collection<UserDTO> selected;

    /**
     * Because the getter is named getIsMulti, bean-style readers see the property as isMulti,
     * which is the key the tests read.
     */
    public boolean getIsMulti() {
        return isMulti;
    }

    public void setIsMulti(boolean isMulti) {
        this.isMulti = isMulti;
    }

    public boolean getMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public Collection<UserDTO> getSelected() {
        return selected;
    }

    public void setSelected(Collection<UserDTO> selected) {
        this.selected = selected;
    }
}
