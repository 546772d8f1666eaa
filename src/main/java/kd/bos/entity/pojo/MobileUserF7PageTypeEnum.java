/*
 * getType returns the short code of each page, START or ORG, which are the pageType strings the
 * user picker tests read.
 */
package kd.bos.entity.pojo;

/**
 * 移动端人员F7的页面类型
 */
public enum MobileUserF7PageTypeEnum {

    START_PAGE("START"),

    ORG_PAGE("ORG");

    private final String type;

    MobileUserF7PageTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
