/*
 * Holds the single org id the picker starts at, kept as a string.
 */
package kd.bos.entity.pojo;

/**
 * 移动端人员F7打开时的初始化数据
 */
public class UserF7InitDTO {

    private String initOrgId;

    public String getInitOrgId() {
        return initOrgId;
    }

    public void setInitOrgId(String initOrgId) {
        this.initOrgId = initOrgId;
    }
}
