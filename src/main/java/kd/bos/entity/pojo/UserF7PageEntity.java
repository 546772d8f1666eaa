/*
 * Gathers what one picker page carries: its config, its page type as text, the users, and the org
 * data. In the tests, a START page fills startPageOrg and users, and an ORG page fills orgs, users
 * and orgHierarchy. The fields are plain references with no checks, so the code that fills this
 * object decides which fields stay null.
 */
package kd.bos.entity.pojo;

import java.util.Collection;
import java.util.List;

/**
 * 移动端人员F7页面内容：开始页或组织页
 */
public class UserF7PageEntity {

    private UserF7PageConfig config;

    /**
     * Holds the type's text, such as START or ORG, rather than the enum constant.
     */
    private String pageType;

    private UserF7StartPageOrg startPageOrg;

    /**
     * Typed as Collection, so any collection can be set, and readers get that collection's
     * iteration order.
     */
    private Collection<UserDTO> users;

    private List<OrganizationDTO> orgs;

    /**
     * In the tests, this is the path from the top org down to the shown org: Group then Sales when
     * Sales is shown.
     */
    private List<OrganizationDTO> orgHierarchy;

    public UserF7PageConfig getConfig() {
        return config;
    }

    public void setConfig(UserF7PageConfig config) {
        this.config = config;
    }

    public String getPageType() {
        return pageType;
    }

    public void setPageType(String pageType) {
        this.pageType = pageType;
    }

    public UserF7StartPageOrg getStartPageOrg() {
        return startPageOrg;
    }

    public void setStartPageOrg(UserF7StartPageOrg startPageOrg) {
        this.startPageOrg = startPageOrg;
    }

    public Collection<UserDTO> getUsers() {
        return users;
    }

    public void setUsers(Collection<UserDTO> users) {
        this.users = users;
    }

    public List<OrganizationDTO> getOrgs() {
        return orgs;
    }

    public void setOrgs(List<OrganizationDTO> orgs) {
        this.orgs = orgs;
    }

    public List<OrganizationDTO> getOrgHierarchy() {
        return orgHierarchy;
    }

    public void setOrgHierarchy(List<OrganizationDTO> orgHierarchy) {
        this.orgHierarchy = orgHierarchy;
    }
}
