/*
 * Wraps one page entity as its value property. The user picker tests read each page from a value
 * key.
 */
package kd.bos.entity.pojo;

/**
 * 移动端人员F7页面数据
 */
public class UserF7PageDTO {

    private UserF7PageEntity value;

    public UserF7PageEntity getValue() {
        return value;
    }

    public void setValue(UserF7PageEntity value) {
        this.value = value;
    }
}
