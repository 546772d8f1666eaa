/*
 * Adds a user's picture URL, department, position, show flag and frequency to id and name. All are
 * reference types, so any of them stays null until it is set.
 */
package kd.bos.entity.pojo;

/**
 * 移动端人员F7的人员；show 表示是否通过页面过滤，frequency 为常用联系人顺序
 */
public class UserDTO extends EntityBaseInfo {

    private String headUrl;

    private String dpt;

    private String position;

    /**
     * A Boolean object, so it can be left unset as well as being true or false.
     */
    private Boolean show;

    /**
     * Null means no order is stored. The test settings hold one contact with frequency 2 and one
     * contact with none.
     */
    private Integer frequency;

    public String getHeadUrl() {
        return headUrl;
    }

    public void setHeadUrl(String headUrl) {
        this.headUrl = headUrl;
    }

    public String getDpt() {
        return dpt;
    }

    public void setDpt(String dpt) {
        this.dpt = dpt;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public Boolean getShow() {
        return show;
    }

    public void setShow(Boolean show) {
        this.show = show;
    }

    public Integer getFrequency() {
        return frequency;
    }

    public void setFrequency(Integer frequency) {
        this.frequency = frequency;
    }
}
