/*
 * Drives a mobile person picker. It registers as the list control's selection listener, sends the
 * client the organization to open first, and answers each client event by pushing page data
 * through the client view proxy action "u". Start-page data (root organization, the user's main
 * organization and frequent contacts) and per-organization data (child organizations, members,
 * path from the top) are built once each and stored as JSON in the page cache. User lookups from
 * form and search events go through queryUserFromDB, which appends form-parameter filters.
 * Frequent contacts come from the current user's stored settings and are pruned back into them.
 */
package kd.bos.entity.mobilelist;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.pojo.EntityBaseInfo;
import kd.bos.entity.pojo.MobileUserF7PageTypeEnum;
import kd.bos.entity.pojo.OrganizationDTO;
import kd.bos.entity.pojo.UserDTO;
import kd.bos.entity.pojo.UserF7InitDTO;
import kd.bos.entity.pojo.UserF7PageConfig;
import kd.bos.entity.pojo.UserF7PageDTO;
import kd.bos.entity.pojo.UserF7PageEntity;
import kd.bos.entity.pojo.UserF7StartPageOrg;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.list.UserList;
import kd.bos.list.events.BackPressedEvent;
import kd.bos.list.events.EndSelectEvent;
import kd.bos.list.events.ItemSelectEvent;
import kd.bos.list.events.ListSelectedListener;
import kd.bos.list.events.QueryListEvent;
import kd.bos.list.events.SelectEvent;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * 人员 列表
 *
 */
public class UserListPlugin extends AbstractMobListPlugin implements ListSelectedListener {

    // 人员列表
    private static final String USER_LIST = "userlist";

    // 组织架构根节点
    private static final long ROOT_ORG_ID = 100000L;

    // 集团开始页组织展示缓存key
    private static final String KEY_F7_INDEX_PAGE_DATA = "mobile_user_f7_index_data";

    // 设置存储根key
    private static final String KEY_SETTING_STATE = "__useruistate__";

    // 常用联络人key
    private static final String KEY_SETTING_USER = "userList";

    // 常用联络人数组
    private static final String KEY_SETTING_COMMONLY = "frequentContacts";

    // 常用联络人顺序
    private static final String KEY_COMMONLY_USER_FREQUENCY = "frequency";

    // 查询人员要带出的查询项
    private static final String USER_SELECT_FIELDS = "id,name,picturefield,entryentity.position position,entryentity.ispartjob ispartjob";

    @Override
    public void initialize() {
        // The listener is added only when a control with this key exists; without it the list
        // control has no link to the item-select, back, end-select and query handlers below.
        super.initialize();
        // 获取人员列表，给人员列表增加事件监听
        UserList userList = this.getView().getControl(USER_LIST);
        if (userList != null) {
            userList.addListSelectedListener(this);
        }
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        // 获取自定义有入参的orgId
        Object initOrgId = this.getView().getFormShowParameter().getCustomParam("initOrgId");
        // Sent to the client once after the form data is created, before any item-select or back
        // event can ask for page data.
        UserF7InitDTO userF7InitDTO = new UserF7InitDTO();

        // 当initOrgId为空字符时，则不展示组织架构页。
        if (StringUtils.isBlank(initOrgId)) {
            userF7InitDTO.setInitOrgId("");
        } else {
            // 存在限定组织范围时，使用其中第一个组织
            List<Long> orgList = getLimitOrgList();
            if (CollectionUtils.isNotEmpty(orgList)) {
                // A non-empty orgList overrides the passed id with its first entry; e.g. initOrgId
                // 5 with orgList [8, 9] sends "8".
                initOrgId = orgList.get(0);
            }
            userF7InitDTO.setInitOrgId(initOrgId.toString());
        }
        // Page payloads are pushed with the same "u" action in itemSelect and backPressed as well.
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.addAction("u", userF7InitDTO);
    }

    public void itemSelect(final ItemSelectEvent event) {
        // 选中树节点，并获取其orgId
        Object data = event.getData();

        UserF7PageDTO userF7PageDTO;
        // A blank node value means the start page; any other value must parse as a long, or
        // Long.parseLong throws NumberFormatException.
        if (StringUtils.isBlank(data)) {
            userF7PageDTO = getDefaultF7PageData();
        } else {
            long orgId = Long.parseLong(data.toString());
            userF7PageDTO = getSpecificF7PageData(orgId);
        }
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.addAction("u", userF7PageDTO);
    }

    public void backPressed(final BackPressedEvent event) {
        Object data = event.getData();
        // Null data closes the picker; whitespace-only data is trimmed to "" and reopens the start
        // page, and any other text is parsed as the organization id to go back to.
        if (null == data) {
            this.getView().close();
            return;
        }
        String param = data.toString().trim();
        UserF7PageDTO userF7PageDTO;
        if ("".equals(param)) {
            userF7PageDTO = getDefaultF7PageData();
        } else {
            userF7PageDTO = getSpecificF7PageData(Long.parseLong(param));
        }
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.addAction("u", userF7PageDTO);
    }

    public void endSelect(final EndSelectEvent event) {
        Object data = event.getData();
        // The view is closed after returning data in both branches.
        if (null == data) {
            // 如果前端存在未选中的情况下点击确定，需要做特殊处理。
            ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
            // With nothing chosen, an empty row collection with the clear flag set is returned
            // instead of null.
            listSelectedRows.setClearFlag(true);
            this.getView().returnDataToParent(listSelectedRows);
        } else {
            this.getView().returnDataToParent(data);
        }
        this.getView().close();
    }

    /**
     * Single row selections start no server work here; the result is sent only from endSelect.
     */
    public void select(final SelectEvent event) {
    }

    // 搜索事件
    public void query(final QueryListEvent event) {
        // A non-blank search text becomes a contains match on name, e.g. "li" gives the pattern
        // %li%; the unpaged query returns every match. Blank text still calls setLookUpListValue,
        // with an empty list.
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        // 默认数据，如果是空参数转回空内容
        Collection<UserDTO> searchResult = Collections.emptyList();
        if (StringUtils.isNotBlank(event.getData())) {
            // The event data must be a String here, or the cast throws ClassCastException.
            String queryKey = (String) event.getData();
            QFilter nameFilter = new QFilter("name", "like", String.join("", "%", queryKey, "%"));
            DynamicObjectCollection users = queryUserFromDB(nameFilter.toArray(), false, 0, 0);
            if (CollectionUtils.isNotEmpty(users)) {
                // 搜索结果带出部门
                searchResult = packageUserDTO(users, true).values();
            }
        }
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("data", searchResult);
        proxy.invokeControlMethod(USER_LIST, "setLookUpListValue", new Object[]{ dataMap });
    }

    // 获取默认F7用户的数据
    private UserF7PageDTO getDefaultF7PageData() {
        // Built once per page cache; later calls deserialize the stored JSON and run no queries.
        String cache = this.getPageCache().get(KEY_F7_INDEX_PAGE_DATA);
        if (StringUtils.isNotBlank(cache)) {
            return SerializationUtils.fromJsonString(cache, UserF7PageDTO.class);
        }

        UserF7PageDTO userF7PageDTO = new UserF7PageDTO();
        UserF7PageEntity userF7PageEntity = new UserF7PageEntity();
        // 弹框属性
        userF7PageEntity.setConfig(getUserF7Config());
        // 类型
        userF7PageEntity.setPageType(MobileUserF7PageTypeEnum.START_PAGE.getType());
        // 构造集团开始页的组织属性
        userF7PageEntity.setStartPageOrg(getStartPageOrgInfo());
        // 常用联系人
        userF7PageEntity.setUsers(getUserF7PageCommonlyUsers());
        // 放置UserF7PageEntity数据
        userF7PageDTO.setValue(userF7PageEntity);
        // 保存到缓存
        this.getPageCache().put(KEY_F7_INDEX_PAGE_DATA, SerializationUtils.toJsonString(userF7PageDTO));
        return userF7PageDTO;
    }

    // 根据选中树节点获取特定的F7页面数据
    private UserF7PageDTO getSpecificF7PageData(final long orgId) {
        // Stored under the bare organization id text, e.g. "1234", separate from the start-page
        // key.
        String cache = this.getPageCache().get(Long.toString(orgId));
        if (StringUtils.isNotBlank(cache)) {
            return SerializationUtils.fromJsonString(cache, UserF7PageDTO.class);
        }
        UserF7PageDTO userF7PageDTO = new UserF7PageDTO();
        UserF7PageEntity userF7PageEntity = new UserF7PageEntity();
        userF7PageEntity.setConfig(getUserF7Config());
        // The org page joins three parts: direct child organizations, members of this organization
        // and the path from the top down to it.
        userF7PageEntity.setPageType(MobileUserF7PageTypeEnum.ORG_PAGE.getType());
        // 组织页属性
        userF7PageEntity.setOrgs(getUserF7PageSubOrgs(orgId));
        // 人员页属性
        userF7PageEntity.setUsers(getUserF7PageEntityUsers(orgId));
        userF7PageEntity.setOrgHierarchy(getOrgHierarchyByOrgId(orgId));
        userF7PageDTO.setValue(userF7PageEntity);
        this.getPageCache().put(Long.toString(orgId), SerializationUtils.toJsonString(userF7PageDTO));
        return userF7PageDTO;
    }

    /**
     * 获取组织从顶层到当前组织的层级路径
     */
    private List<OrganizationDTO> getOrgHierarchyByOrgId(Object orgId) {
        // Reads the organization's longnumber from the structure whose view number is "01", splits
        // it on "!" into the numbers of the organizations on its path, then loads those structure
        // rows ordered by level. A null id, a missing row, a null longnumber or an empty load each
        // return an empty list.
        if (null == orgId) {
            return Collections.emptyList();
        }
        QFilter viewFilter = new QFilter("view.number", "=", "01");
        QFilter orgFilter = new QFilter("org", "=", Long.valueOf(orgId.toString()));
        QFilter[] filters = { viewFilter, orgFilter };
        DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure", "longnumber",
            filters);
        if (orgObj == null) {
            return Collections.emptyList();
        }
        String longNumber = orgObj.getString("longnumber");
        if (longNumber == null) {
            return Collections.emptyList();
        }
        // E.g. longnumber "A!B!C" gives numbers [A, B, C], and all three structure rows are loaded
        // in one query.
        String[] numbers = StringUtils.split(longNumber, "!");
        QFilter numberFilter = new QFilter("org.number", "in", numbers);
        filters = new QFilter[] { viewFilter, numberFilter };
        Map<Object, DynamicObject> orgStructMap = BusinessDataServiceHelper.loadFromCache("bos_org_structure",
            "isleaf,org", filters, "level");
        if (MapUtils.isEmpty(orgStructMap)) {
            return Collections.emptyList();
        }
        Iterator<Map.Entry<Object, DynamicObject>> iterator = orgStructMap.entrySet().iterator();
        List<OrganizationDTO> hierarchyOrgList = new ArrayList<>(orgStructMap.size());
        String orgDisplayNamePro = getOrgDisplayName();
        while (iterator.hasNext()) {
            Map.Entry<Object, DynamicObject> entry = iterator.next();
            DynamicObject orgStruct = entry.getValue();
            DynamicObject org = orgStruct.getDynamicObject("org");
            String currOrgNumber = org.getString("number");
            OrganizationDTO organizationDTO = new OrganizationDTO();
            organizationDTO.setId(org.getString("id"));
            organizationDTO.setName(MobileListPluginUtils.getOrgDisplayName(orgDisplayNamePro, org));
            // hc is true when the structure row is not a leaf, so the organization has children.
            organizationDTO.setHc(!orgStruct.getBoolean("isleaf"));
            // 路径中第一个组织没有上级
            organizationDTO.setHp(!numbers[0].equals(currOrgNumber));
            hierarchyOrgList.add(organizationDTO);
        }
        return hierarchyOrgList;
    }

    private UserF7StartPageOrg getStartPageOrgInfo() {
        // The fixed root organization and the current user's main organization are looked up
        // together in one query.
        List<Long> orgIds = new ArrayList<>(2);
        // 默认使用集团
        orgIds.add(ROOT_ORG_ID);
        long mainOrgId = UserServiceHelper.getUserMainOrgId(RequestContext.get().getCurrUserId());
        orgIds.add(mainOrgId);
        Map<Long, EntityBaseInfo> orgEntityMap = getOrgEntityBaseInfo(orgIds);
        UserF7StartPageOrg userF7StartPageOrg = new UserF7StartPageOrg();
        // A map lookup for an id that was not loaded returns null, so org or dpt can be null; if
        // both ids are equal, the same entry fills both.
        userF7StartPageOrg.setOrg(orgEntityMap.get(ROOT_ORG_ID));
        userF7StartPageOrg.setDpt(orgEntityMap.get(mainOrgId));
        return userF7StartPageOrg;
    }

    /**
     * 获取组织的基本实体类
     */
    private Map<Long, EntityBaseInfo> getOrgEntityBaseInfo(List<Long> orgIds) {
        // One cached load for all ids; the result is keyed by long id so callers look up with the
        // ids they passed. A null or empty load returns an empty map.
        QFilter idFilter = new QFilter("id", "in", orgIds);
        QFilter[] filters = { idFilter };
        Map<Object, DynamicObject> orgObjMap = BusinessDataServiceHelper.loadFromCache("bos_org", filters);
        if (null == orgObjMap || orgObjMap.isEmpty()) {
            return new HashMap<>();
        }
        Map<Long, EntityBaseInfo> orgMap = new HashMap<>(orgIds.size());
        String orgDisplayNamePro = getOrgDisplayName();
        for (DynamicObject orgObj : orgObjMap.values()) {
            long orgId = orgObj.getLong("id");
            EntityBaseInfo org = new EntityBaseInfo();
            org.setId(Long.toString(orgId));
            org.setName(MobileListPluginUtils.getOrgDisplayName(orgDisplayNamePro, orgObj));
            orgMap.put(orgId, org);
        }
        return orgMap;
    }

    private String getOrgDisplayName() {
        // 获取名称显示方式
        String orgDisplayNamePro = MobileListPluginUtils.getOrgNameDisplayPro(this.getView(), "bos_user");
        // Any value other than simplename, in any case, becomes name, so org names on these DTOs
        // are only ever the simple or the plain name.
        orgDisplayNamePro = orgDisplayNamePro.equalsIgnoreCase("simplename") ? "simplename" : "name";
        return orgDisplayNamePro;
    }

    /**
     * 获取某一组织下的人员有哪些
     */
    private Collection<UserDTO> getUserF7PageEntityUsers(final long orgId) {
        // 存在限定组织范围时，范围外的组织不返回人员
        List<Long> orgList = getLimitOrgList();
        // With an orgList given, members are listed only for organizations in it; an empty or
        // missing orgList allows every organization.
        if (CollectionUtils.isNotEmpty(orgList) && !orgList.contains(orgId)) {
            return Collections.emptyList();
        }
        // Users are matched by a department on their assignment rows; packageUserDTO later skips
        // part-time rows.
        QFilter orgFilter = new QFilter("entryentity.dpt", "=", orgId);
        QFilter[] filters = { orgFilter };
        DynamicObjectCollection users = queryUserFromDB(filters, false, 0, 0);
        if (CollectionUtils.isEmpty(users)) {
            return Collections.emptyList();
        }
        Map<String, UserDTO> userDTOMap = packageUserDTO(users);
        return userDTOMap.values();
    }

    /**
     * Each extra condition is ANDed into filters[0], or becomes a one-element array when no
     * filters were given. Order added: the form-parameter filter, the allowed user range, a
     * structure-view condition for full-name display, and the preset-admin exclusion, which is
     * always added. isF7StyleList switches to a paged ORM query starting at row pageIndex *
     * pageRow, e.g. page 2 of 20 rows starts at 40; every caller here passes false.
     */
    private DynamicObjectCollection queryUserFromDB(QFilter[] filters, boolean isF7StyleList, int pageIndex,
                                                    int pageRow) {
        // 计算自定义过滤条件
        QFilter customUserQFilters = getCustomUserFilter();
        if (customUserQFilters != null) {
            if (filters == null || filters.length == 0) {
                filters = new QFilter[] { customUserQFilters };
            } else {
                filters[0] = filters[0].and(customUserQFilters);
            }
        }

        // 计算用户范围
        List<Long> userIds = getRangeUser();
        // An empty range means no restriction, not no users.
        if (!userIds.isEmpty()) {
            QFilter idFilter = new QFilter("id", "in", userIds);
            if (filters == null || filters.length == 0) {
                filters = new QFilter[] { idFilter };
            } else {
                filters[0] = filters[0].and(idFilter);
            }
        }

        // 根据组织名称显示方式带出部门名称
        String orgNameDisplayPro = MobileListPluginUtils.getOrgNameDisplayPro(getView(), "bos_user");
        String selectFields = USER_SELECT_FIELDS;
        // The extra column alias is simplename, fullname (also for subfullname) or orgName;
        // packageUserDTO maps the setting to these same aliases for name, simplename, fullname and
        // subfullname.
        if ("simplename".equalsIgnoreCase(orgNameDisplayPro)) {
            selectFields += ",entryentity.dpt.simplename simplename";
        } else if ("fullname".equalsIgnoreCase(orgNameDisplayPro) || "subfullname".equalsIgnoreCase(orgNameDisplayPro)) {
            selectFields += ",entryentity.dpt.structure.fullname fullname";
            // 增加视图过滤
            QFilter viewFilter = new QFilter("entryentity.dpt.structure.view", "=", 1L);
            // The OR with a null entry keeps users that have no assignment rows, which the view
            // condition alone would exclude.
            viewFilter = viewFilter.or(QFilter.isNull("entryentity"));
            if (filters == null || filters.length == 0) {
                filters = new QFilter[] { viewFilter };
            } else {
                filters[0] = filters[0].and(viewFilter);
            }
        } else {
            selectFields += ",entryentity.dpt.name orgName";
        }

        // 排除预置管理员
        QFilter idFilter = getPresetAdminFilter();
        // Added on every call, so filters is never empty when the query runs.
        if (filters == null || filters.length == 0) {
            filters = new QFilter[] { idFilter };
        } else {
            filters[0] = filters[0].and(idFilter);
        }
        if (!isF7StyleList) {
            return QueryServiceHelper.query("bos_user", selectFields, filters);
        } else {
            ORM orm = ORM.create();
            // try-with-resources closes the DataSet once its rows are copied into a plain
            // collection.
            try (DataSet ds = orm.queryDataSet(
                    "kd.bos.entity.mobilelist.UserListPlugin.queryUserFromDB", "bos_user",
                    selectFields, filters, null, pageIndex * pageRow, pageRow)) {
                return orm.toPlainDynamicObjectCollection(ds);
            }
        }
    }

    private QFilter getPresetAdminFilter() {
        // Builds a not-in condition on the fixed ids below; queryUserFromDB applies it, but the
        // direct contact query in getUserF7PageCommonlyUsersFromCache does not.
        List<Long> presetAdminIds = new ArrayList<>(4);
        presetAdminIds.add(1L);
        presetAdminIds.add(2L);
        presetAdminIds.add(3L);
        presetAdminIds.add(10L);
        return new QFilter("id", "not in", presetAdminIds);
    }

    /**
     * 兼容人员参数中的_otherFilters_和UserEditCustomFilter两个字段，使用统一方法进行过滤
     */
    private QFilter getCustomUserFilter() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // 获取自定义过滤参数，包括_otherFilters_上传的filter到前台，以及自定义的参数
        Object otherFiltersParam = formShowParameter.getCustomParam("_otherFilters_");
        Object customFilterParam = formShowParameter.getCustomParam("UserEditCustomFilter");

        // 解析封装过滤条件
        QFilter qFilter = MobileListPluginUtils.analysisCustomParam(otherFiltersParam);
        if (qFilter == null) {
            qFilter = MobileListPluginUtils.analysisCustomParam(customFilterParam);
        } else {
            qFilter.and(MobileListPluginUtils.analysisCustomParam(customFilterParam));
        }
        return qFilter;
    }

    // 获取限定范围，实际上是限定人员
    private List<Long> getRangeUser() {
        // 获取用户集合
        List<Object> paramUserIds = (List<Object>) getView().getFormShowParameter().getCustomParam("range");
        // range is read first and rang only when range is absent; both hold user ids in any form
        // whose text parses as a long.
        if (paramUserIds == null) {
            paramUserIds = (List<Object>) getView().getFormShowParameter().getCustomParam("rang");
        }
        return conversionIdType(paramUserIds);
    }

    // 获取限定的组织范围
    private List<Long> getLimitOrgList() {
        // 获取组织集合
        List<Object> paramOrgList = (List<Object>) getView().getFormShowParameter().getCustomParam("orgList");
        // An absent or empty orgList means no organization limit for afterCreateNewData and
        // getUserF7PageEntityUsers.
        return conversionIdType(paramOrgList);
    }

    // 转换id类型
    private List<Long> conversionIdType(List<Object> paramList) {
        // Blank entries are skipped and every other entry must parse as a long, e.g. ["12", "",
        // 34] gives [12, 34]; a non-numeric entry throws NumberFormatException. The empty case
        // returns an immutable list.
        if (CollectionUtils.isEmpty(paramList)) {
            return Collections.emptyList();
        }
        List<Long> result = new ArrayList<>(paramList.size());
        for (Object id : paramList) {
            if (StringUtils.isBlank(id)) {
                continue;
            }
            result.add(Long.parseLong(id.toString()));
        }
        return result;
    }

    // 传入组织id，查询其下属组织
    private List<OrganizationDTO> getUserF7PageSubOrgs(final long orgId) {
        // 获取组织id下的组织
        Map<Object, DynamicObject> structObjMap = getSubOrgById(orgId);
        // Structure rows without an org reference are skipped; longnumber is passed on so each
        // child carries its full path.
        if (null == structObjMap || structObjMap.isEmpty()) {
            return Collections.emptyList();
        }

        // 包装数据
        List<OrganizationDTO> result = new ArrayList<>(structObjMap.size());
        String orgDisplayNamePro = getOrgDisplayName();
        for (DynamicObject organization : structObjMap.values()) {
            DynamicObject orgObj = organization.getDynamicObject("org");
            if (orgObj == null) {
                continue;
            }
            OrganizationDTO orgDTO = new OrganizationDTO();
            orgDTO.setId(orgObj.getString("id"));
            orgDTO.setName(MobileListPluginUtils.getOrgDisplayName(orgDisplayNamePro, orgObj));
            orgDTO.setLongNumber(organization.getString("longnumber"));
            result.add(orgDTO);
        }

        return result;
    }

    // 获取当前组织下的所有组织
    private Map<Object, DynamicObject> getSubOrgById(long orgId) {
        // Loads direct children only (parent equals orgId) in structure view 1, sorted by the
        // platform's org-structure sort fields.
        String selectFields = "org,longnumber";
        QFilter viewFilter = new QFilter("view", "=", 1L);
        QFilter orgFilter = new QFilter("parent", "=", orgId);
        // 获取页面参数，是否包涵冻结的组织
        Object isIncludeFreeze = getView().getFormShowParameter().getCustomParam("isIncludeFreeze");
        // 如果没有该参数或为false则不显示冻结组织
        if (StringUtils.isBlank(isIncludeFreeze) || !Boolean.parseBoolean(isIncludeFreeze.toString())) {
            // Frozen organizations are hidden unless isIncludeFreeze parses as true, e.g. "true"
            // or "TRUE"; "yes" still hides them.
            viewFilter = viewFilter.and(new QFilter("isfreeze", "=", false));
        }
        QFilter[] filters = { viewFilter, orgFilter };
        return BusinessDataServiceHelper.loadFromCache("bos_org_structure", selectFields, filters,
            OrgUnitServiceHelper.getOrgStructureSortFields());
    }

    /**
     * 获取前端页面的配置参数
     */
    private UserF7PageConfig getUserF7Config() {
        UserF7PageConfig config = new UserF7PageConfig();
        Object isMulti = getView().getFormShowParameter().getCustomParam("isMulti");
        // isMulti is set only when the parameter is present; otherwise the config keeps its own
        // default.
        if (isMulti != null) {
            config.setIsMulti(Boolean.parseBoolean(isMulti.toString()));
        }
        // 是否必录
        Object mustInputParam = getView().getFormShowParameter().getCustomParam("mustInput");
        // A missing or blank mustInput means not required; any other value is read as true or false.
        if (StringUtils.isBlank(mustInputParam)) {
            config.setMustInput(false);
        } else {
            config.setMustInput(Boolean.parseBoolean(mustInputParam.toString()));
        }
        // 已经选中的人员
        List<Object> selected = (List<Object>) getView().getFormShowParameter().getCustomParam("selected");
        // Preselected ids are reloaded through queryUserFromDB, so only users that still pass its
        // filters (range, custom filter, admin exclusion) are sent back, with current names and
        // photos.
        if (CollectionUtils.isEmpty(selected)) {
            return config;
        }
        // The set drops duplicate ids and blank entries are skipped; if nothing remains, no query
        // runs.
        Set<Long> userIds = new HashSet<>(selected.size());
        for (Object userId : selected) {
            if (StringUtils.isNotBlank(userId)) {
                userIds.add(Long.valueOf(userId.toString()));
            }
        }
        if (CollectionUtils.isEmpty(userIds)) {
            return config;
        }
        QFilter idFilter = new QFilter("id", "in", userIds);
        QFilter[] filters = { idFilter };
        // 这里组装人员不带出部门
        DynamicObjectCollection users = queryUserFromDB(filters, false, 0, 0);
        if (CollectionUtils.isEmpty(users)) {
            return config;
        }
        Map<String, UserDTO> userDTOMap = packageUserDTO(users);
        config.setSelected(userDTOMap.values());
        return config;
    }

    // 包装人员的DTO
    private Map<String, UserDTO> packageUserDTO(DynamicObjectCollection users) {
        return packageUserDTO(users, false);
    }

    // 包装人员的DTO，可以组织成带部门的格式
    private Map<String, UserDTO> packageUserDTO(DynamicObjectCollection users, boolean showDpt) {
        // Keyed by user id text, so a later row for the same id replaces an earlier one; as a
        // HashMap, its values are not kept in query order.
        Map<String, UserDTO> userDTOMap = new HashMap<>(users.size());
        String orgNameDisplayPro = null;
        boolean isSubFullName = false;
        // Maps the display setting to the alias queryUserFromDB selected: subfullname reads
        // fullname and is shortened, name reads orgName, simplename and fullname read their own
        // aliases.
        if (showDpt) {
            orgNameDisplayPro = MobileListPluginUtils.getOrgNameDisplayPro(this.getView(), "bos_user");
            isSubFullName = "subfullname".equalsIgnoreCase(orgNameDisplayPro);
            if (isSubFullName) {
                orgNameDisplayPro = "fullname";
            } else if ("name".equalsIgnoreCase(orgNameDisplayPro)) {
                orgNameDisplayPro = "orgName";
            }
        }

        for (DynamicObject user : users) {
            // 除主任职之外一个人可能还有兼职，过滤过掉
            if (user.getBoolean("ispartjob")) {
                continue;
            }
            String userId = user.getString("id");
            UserDTO userDTO = new UserDTO();
            userDTO.setId(user.getString("id"));
            userDTO.setName(user.getString("name"));
            userDTO.setHeadUrl(user.getString("picturefield"));
            // Department text is only filled for search results; other callers pass showDpt false.
            if (showDpt) {
                userDTO.setDpt(getSubFullName(user.getString(orgNameDisplayPro), isSubFullName));
            }
            userDTO.setPosition(user.getString("position"));
            userDTOMap.put(userId, userDTO);
        }
        return userDTOMap;
    }

    /**
     * 返回当前完整名称的上级名称+本级名称的拼接
     */
    private String getSubFullName(String fullName, boolean isSubFullName) {
        // Keeps the last two underscore-separated parts, e.g. "Group_East_Sales" becomes
        // "East_Sales"; null, fewer than three parts, or a setting other than subfullname return
        // the name unchanged.
        if (!isSubFullName || null == fullName) {
            return fullName;
        }
        String[] names = fullName.split("_");
        if (names.length < 3) {
            return fullName;
        }
        return names[names.length - 2] + "_" + names[names.length - 1];
    }

    /**
     * 组装常用联系人数据
     */
    private Collection<UserDTO> getUserF7PageCommonlyUsers() {
        // Contacts keep their stored order, since the map is a LinkedHashMap. Each one that also
        // passes queryUserFromDB's filters is marked shown; the rest stay in the list unmarked,
        // and if none pass, all are returned unmarked.
        Map<Long, UserDTO> commonlyUsers = getUserF7PageCommonlyUsersFromCache();
        if (MapUtils.isEmpty(commonlyUsers)) {
            return Collections.emptyList();
        }
        QFilter filter = new QFilter("id", "in", commonlyUsers.keySet());
        DynamicObjectCollection users = queryUserFromDB(filter.toArray(), false, 0, 0);
        if (CollectionUtils.isEmpty(users)) {
            return commonlyUsers.values();
        }
        for (DynamicObject user : users) {
            Long userId = user.getLong("id");
            UserDTO dto = commonlyUsers.get(userId);
            if (null != dto) {
                dto.setShow(true);
            }
        }
        return commonlyUsers.values();
    }

    /**
     * 从用户配置中获取常用联络人
     */
    private Map<Long, UserDTO> getUserF7PageCommonlyUsersFromCache() {
        // Reads the per-user setting under a key tied to the parent form, parses the stored
        // contacts, drops blank ids, refreshes details from bos_user and writes the pruned list
        // back when anything was removed.
        long userId = RequestContext.get().getCurrUserId();
        String key = getSettingKey();
        String commonlyUserCache = UserConfigServiceHelper.getSetting(userId, key);
        if (StringUtils.isEmpty(commonlyUserCache)) {
            return Collections.emptyMap();
        }
        JSONObject settingJson = JSON.parseObject(commonlyUserCache);
        List<UserDTO> userDTOList = getUserDTOListFromSetting(settingJson);
        if (CollectionUtils.isEmpty(userDTOList)) {
            return Collections.emptyMap();
        }
        boolean needUpdateCommonlyUser = false;
        Map<Long, UserDTO> userId2UserMap = new LinkedHashMap<>(userDTOList.size());
        for (Iterator<UserDTO> iterator = userDTOList.iterator(); iterator.hasNext();) {
            UserDTO dto = iterator.next();
            String id = dto.getId();
            if (StringUtils.isBlank(id)) {
                needUpdateCommonlyUser = true;
                iterator.remove();
                continue;
            }
            // A stored id that is not numeric makes Long.valueOf throw NumberFormatException.
            userId2UserMap.put(Long.valueOf(id), dto);
        }
        QFilter filter = new QFilter("id", "in", userId2UserMap.keySet());
        // Only checks that the users still exist; no range, custom or admin filter is applied
        // here.
        DynamicObjectCollection dbUsers =
            QueryServiceHelper.query("bos_user", USER_SELECT_FIELDS, filter.toArray());
        if (CollectionUtils.isEmpty(dbUsers)) {
            // When none of the stored contacts exist any more, the whole user-list section is
            // dropped from the setting.
            clearCommonlyUsers(settingJson, key, userId);
            return Collections.emptyMap();
        }
        if (validateAndFillCommonlyUserInfo(userDTOList, userId2UserMap, dbUsers) || needUpdateCommonlyUser) {
            updateCommonlyUsers(settingJson, key, userId, userDTOList);
        }
        return userId2UserMap;
    }

    /**
     * 从用户配置中取出常用联络人
     */
    private List<UserDTO> getUserDTOListFromSetting(JSONObject settingJson) {
        // Expects __useruistate__, then userList, then frequentContacts, whose value is read as
        // JSON array text; any missing or blank level gives an empty list.
        JSONObject userUIStateJson = settingJson.getJSONObject(KEY_SETTING_STATE);
        if (null == userUIStateJson) {
            return Collections.emptyList();
        }
        JSONObject userListJson = userUIStateJson.getJSONObject(KEY_SETTING_USER);
        if (null == userListJson) {
            return Collections.emptyList();
        }
        String contacts = userListJson.getString(KEY_SETTING_COMMONLY);
        if (StringUtils.isBlank(contacts)) {
            return Collections.emptyList();
        }
        return JSON.parseArray(contacts, UserDTO.class);
    }

    /**
     * 用户在数据库中全部被删除的情况下，需要把常用用户属性删除
     */
    private void clearCommonlyUsers(JSONObject settingJson, String key, long userId) {
        // Removes the whole userList object, not just frequentContacts, then saves the full
        // setting back.
        JSONObject userUIStateJson = settingJson.getJSONObject(KEY_SETTING_STATE);
        if (null != userUIStateJson) {
            userUIStateJson.remove(KEY_SETTING_USER);
        }
        UserConfigServiceHelper.setSetting(userId, key, settingJson.toJSONString());
    }

    /**
     * 用户虽然存在，但人员列表需要更新
     */
    private void updateCommonlyUsers(JSONObject settingJson, String key, long userId, List<UserDTO> users) {
        // Only id and frequency are stored per contact; name, photo and position are refreshed
        // from the database on each read. Callers reach this only after getUserDTOListFromSetting
        // found both nested objects, so the lookups below find them.
        List<Map<String, Object>> newSettingUsers = new ArrayList<>(users.size());
        for (UserDTO user : users) {
            Map<String, Object> commonlyMap = new HashMap<>(2);
            commonlyMap.put("id", user.getId());
            commonlyMap.put(KEY_COMMONLY_USER_FREQUENCY, user.getFrequency());
            newSettingUsers.add(commonlyMap);
        }
        JSONObject userJson = settingJson.getJSONObject(KEY_SETTING_STATE).getJSONObject(KEY_SETTING_USER);
        userJson.put(KEY_SETTING_COMMONLY, newSettingUsers);
        UserConfigServiceHelper.setSetting(userId, key, settingJson.toJSONString());
    }

    /**
     * 校验和组装人员的内容，校验必须要在数据库中存在，数据属性要更新到最新
     */
    private boolean validateAndFillCommonlyUserInfo(List<UserDTO> userDTOList, Map<Long, UserDTO> userId2UserMap,
        DynamicObjectCollection dbUsers) {
        // First copies current name, photo and, for non-part-time rows, position onto the matching
        // stored DTOs. Then removes contacts with no database row from both the list and the map,
        // returning true when any were removed.
        Map<String, DynamicObject> userId2DbUserMap = new HashMap<>(dbUsers.size());
        for (DynamicObject user : dbUsers) {
            String id = user.getString("id");
            userId2DbUserMap.put(id, user);
            UserDTO dto = userId2UserMap.get(Long.valueOf(id));
            if (null != dto) {
                dto.setName(user.getString("name"));
                dto.setHeadUrl(user.getString("picturefield"));
                // 如果主任职，就覆盖岗位属性
                if (!user.getBoolean("ispartjob")) {
                    dto.setPosition(user.getString("position"));
                }
            }
        }
        // 如果用户不存在，就需要移除
        boolean needUpdateCommonlyUsers = false;
        for (Iterator<UserDTO> iterator = userDTOList.iterator(); iterator.hasNext();) {
            UserDTO dto = iterator.next();
            String id = dto.getId();
            if (null == userId2DbUserMap.get(id)) {
                needUpdateCommonlyUsers = true;
                userId2UserMap.remove(Long.valueOf(id));
                iterator.remove();
            }
        }
        return needUpdateCommonlyUsers;
    }

    /**
     * 移动端需要使用父窗口的标识，才能区分同一个用户在不同业务下的常用联络人
     */
    private String getSettingKey() {
        // A parent form id such as "abc" gives the key "abc.FormSetting"; without a parent form,
        // the show parameter's own setting key is used.
        String parentFormId = getView().getFormShowParameter().getParentFormId();
        if (StringUtils.isNotBlank(parentFormId)) {
            return parentFormId + ".FormSetting";
        }
        return getView().getFormShowParameter().getSettingKey();
    }
}
