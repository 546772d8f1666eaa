/*
 * Adds longNumber and two flags to id and name. The flags are Boolean objects, so either can stay
 * null when unset. The tests read them as the JSON keys hc and hp.
 */
package kd.bos.entity.pojo;

/**
 * 移动端人员F7的组织：hc 有下级，hp 有上级
 */
public class OrganizationDTO extends EntityBaseInfo {

    private String longNumber;

    private Boolean hc;

    private Boolean hp;

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public Boolean getHc() {
        return hc;
    }

    public void setHc(Boolean hc) {
        this.hc = hc;
    }

    public Boolean getHp() {
        return hp;
    }

    public void setHp(Boolean hp) {
        this.hp = hp;
    }
}
