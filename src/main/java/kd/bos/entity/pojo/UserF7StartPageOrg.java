/*
 * Two id-and-name pairs. In the user tests, the start page sends org 100000 and dpt 100001, with
 * names in the chosen display mode.
 */
package kd.bos.entity.pojo;

/**
 * 开始页的集团组织和当前用户所在部门
 */
public class UserF7StartPageOrg {

    private EntityBaseInfo org;

    private EntityBaseInfo dpt;

    public EntityBaseInfo getOrg() {
        return org;
    }

    public void setOrg(EntityBaseInfo org) {
        this.org = org;
    }

    public EntityBaseInfo getDpt() {
        return dpt;
    }

    public void setDpt(EntityBaseInfo dpt) {
        this.dpt = dpt;
    }
}
