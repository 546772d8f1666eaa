/*
 * Drives a mobile organization picker that shows one organization tree level at a time and lets
 * the user drill down, go back, search by name and confirm. On form creation it resolves the
 * organization view scheme from the show parameters, builds an optional filter of allowed
 * organizations, finds the root organization and pushes it with its ancestor breadcrumb to the
 * client. The page cache is the shared state: scheme id and number, the serialized
 * allowed-organization filter, the root id and, for every node already visited, the JSON of its
 * child list. Select and item-select events load the direct children of the chosen organization
 * and send them in a "u" action. Back-press moves to the direct superior or closes the view, query
 * runs a flat name search, and end-select returns the result to the parent form.
 * afterCreateNewData must run before any list event, because those events read the cached scheme
 * id and root id.
 */
package kd.bos.entity.mobilelist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.OrgList;
import kd.bos.list.events.BackPressedEvent;
import kd.bos.list.events.EndSelectEvent;
import kd.bos.list.events.ItemSelectEvent;
import kd.bos.list.events.ListSelectedListener;
import kd.bos.list.events.QueryListEvent;
import kd.bos.list.events.SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.log4j.Logger;

/*
 * 展现组织树的插件处理类
 */
public class OrgListPlugin extends AbstractFormPlugin implements ListSelectedListener {
    
    /** 组织职能类型F7过往的传参 */
    private static final String ORG_FUNC_ID = "orgFuncId";
    
    /** 组织方案ID（页面缓存用的key名称） */
    private static final String ORG_VIEW_SCHEME_ID = "orgViewSchemeId";
    
    /**
     * Used both as the custom-parameter name and as the page cache key for the scheme number,
     * which backPressed passes to the superior-organization lookup.
     */
    private static final String ORG_VIEW_SCHEME_NUMBER = "orgViewSchemeNumber";
    
    /**
     * Path of the organization id on bos_org_structure rows; initOrg caches this value as rootId.
     */
    private static final String ORG_ID = "org.id";
    
    private static final String ORG_NAME = "org.name";
    
    private static Logger log = Logger.getLogger(OrgListPlugin.class);
    
    /**
     * Key of the list control; also sent as "k" in each client action so the client applies the
     * update to this control.
     */
    public static final String ORG_LIST = "orglist";
    
    /** 下级组织对象 */
    private static final String SUB_ORG = "orgs";
    
    /**
     * Page cache key that holds a serialized "org in ids" filter, or an empty string when neither
     * a range nor a custom filter was passed; getOtherOrgStructureFilter treats the empty string
     * as no filter.
     */
    private static final String CACHE_ORG_STRUCTURE_FILTER = "CACHE_ORG_STRUCTURE_FILTER";
    
    /**
     * Registers this plugin for the list's selection events and clicks; if the form has no orglist
     * control, nothing is registered and none of the list callbacks below fire.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        OrgList orgList = getView().getControl(OrgListPlugin.ORG_LIST);
        if (orgList == null) {
            return;
        }
        orgList.addListSelectedListener(this);
        addClickListeners(OrgListPlugin.ORG_LIST);
    }
    
    /**
     * The order is required: initializeOrgView caches the scheme id that getOrgViewId reads in
     * every structure query, and initOrg then caches rootId, which later events parse.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        initializeOrgView();
        initOrgStructureFilter();
        initOrg();
    }
    
    /**
     * Event data is the org id key; the children of that organization are pushed to the client.
     */
    @Override
    public void select(SelectEvent event) {
        updateClientData(event.getData());
    }
    
    /**
     * Handled the same way as select: the clicked org id's child level is loaded (or read from
     * cache) and sent.
     */
    @Override
    public void itemSelect(ItemSelectEvent event) {
        updateClientData(event.getData());
    }
    
    /**
     * Closes the view when no key is given or the key is the root; otherwise shows the level of
     * the direct superior in the cached scheme, e.g. key "105" whose superior is 100 pushes the
     * children of 100, and no superior found also closes.
     */
    @Override
    public void backPressed(BackPressedEvent event) {
        Object selectKey = event.getData();
        if (StringUtils.isBlank(selectKey)) {
            getView().close();
            return;
        }
        long orgId = Long.parseLong(selectKey.toString());
        if (getRootOrgId() == orgId) {
            getView().close();
            return;
        }
        Map<Long, Long> parentIdMap =
            OrgUnitServiceHelper.getDirectSuperiorOrg(getOrgViewNumber(), Collections.singletonList(orgId));
        Long parentId = parentIdMap.get(orgId);
        if (parentId == null) {
            getView().close();
            return;
        }
        updateClientData(parentId);
    }
    
    /**
     * A null selection returns an empty row collection with the clear flag set, so the parent can
     * clear its value; otherwise the event data is returned unchanged. The view closes in both
     * cases.
     */
    @Override
    public void endSelect(EndSelectEvent event) {
        if (null == event.getData()) {
            ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
            listSelectedRows.setClearFlag(true);
            this.getView().returnDataToParent(listSelectedRows);
        } else {
            this.getView().returnDataToParent(event.getData());
        }
        this.getView().close();
    }
    
    /**
     * Blank search text does nothing; results are handed to the client method setLookUpListValue
     * under the key "data".
     */
    @Override
    public void query(QueryListEvent event) {
        Object selectObj = event.getData();
        if (StringUtils.isBlank(selectObj)) {
            return;
        }
        Map<String, Object> dataMap = new HashMap<>(1);
        dataMap.put("data", queryOrgDataByName(selectObj.toString()));
        IClientViewProxy proxy = getView().<IClientViewProxy> getService(IClientViewProxy.class);
        proxy.invokeControlMethod(ORG_LIST, "setLookUpListValue", new Object[] {dataMap});
    }
    
    /**
     * 初始化组织方案信息
     */
    @SuppressWarnings("unchecked")
    private void initializeOrgView() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        
        Map<String, Object> customParamsMap = formShowParameter.getCustomParams();
        log.info("移动端组织F7参数：" + customParamsMap);
        
        String orgFuncId = (String)formShowParameter.getCustomParam(ORG_FUNC_ID);
        String orgViewSchemeNumber = (String)formShowParameter.getCustomParam(ORG_VIEW_SCHEME_NUMBER);
        String orgFuncPropName = "fisadministrative";
        
        // Defaults used when neither a function id nor a scheme number is passed: scheme id 1,
        // function and scheme number "01" and property name "fisadministrative", with no database
        // lookup.
        String orgViewSchemeId = Long.toString(1);
        if (StringUtils.isBlank(orgFuncId) && StringUtils.isBlank(orgViewSchemeNumber)) {
            orgFuncId = "01";
            orgViewSchemeNumber = "01";
        } else {
            QFilter[] filters;
            // A passed scheme number takes precedence; only when it is blank is the default scheme
            // of the given tree type searched for.
            if (StringUtils.isBlank(orgViewSchemeNumber)) {
                QFilter treeTypeFilter = new QFilter("treetype", "=", orgFuncId);
                QFilter defaultFilter = new QFilter("isdefault", "=", Boolean.TRUE);
                filters = new QFilter[] {treeTypeFilter, defaultFilter};
            } else {
                QFilter numberFilter = new QFilter("number", "=", orgViewSchemeNumber);
                filters = new QFilter[] {numberFilter};
            }
            DynamicObject viewObject = BusinessDataServiceHelper.loadSingleFromCache(
                "bos_org_viewschema", "number,treetypeid.fnumber,treetypeid.propertyname", filters);
            // No matching scheme is a business error; the custom parameters are logged with the
            // message.
            if (viewObject == null) {
                String msg = ResManager.loadKDString("组织职能类型不能为空，请确认参数是否正确！",
                    "OrgListPlugin_0", "bos-designer-plugin", new Object[0]);
                log.error(msg + customParamsMap);
                throw new KDBizException(msg);
            }
            // Values read from the scheme record replace the passed ones, so the cache holds the
            // scheme's own number and tree type.
            orgViewSchemeId = viewObject.getPkValue().toString();
            orgFuncId = viewObject.getString("treetypeid.fnumber");
            orgViewSchemeNumber = viewObject.getString("number");
            orgFuncPropName = viewObject.getString("treetypeid.propertyname");
        }
        // All values are cached as strings; getOrgViewId and getOrgViewNumber read them back for
        // queries and the back-press lookup.
        this.getPageCache().put(ORG_VIEW_SCHEME_ID, orgViewSchemeId);
        this.getPageCache().put(ORG_FUNC_ID, orgFuncId);
        this.getPageCache().put(ORG_VIEW_SCHEME_NUMBER, orgViewSchemeNumber);
        this.getPageCache().put("orgFuncPropName", orgFuncPropName);
    }
    
    /**
     * 功能说明: 初始化组织架构其他过滤条件(其他过滤条件，现在只有获取范围和自定义过滤条件)
     */
    @SuppressWarnings("unchecked")
    private void initOrgStructureFilter() {
        // null means no range limit, while an empty set means that no organization is allowed; the
        // two cases are kept apart down to the cache write.
        Set<Long> rangeOrgIds = null;
        List<Object> rangeList = (List<Object>)getView().getFormShowParameter().getCustomParam("range");
        // Blank range entries are skipped; a non-numeric entry makes Long.parseLong throw.
        if (rangeList != null) {
            rangeOrgIds = new HashSet<>(rangeList.size());
            for (Object rangeId : rangeList) {
                if (StringUtils.isNotBlank(rangeId)) {
                    rangeOrgIds.add(Long.parseLong(rangeId.toString()));
                }
            }
        }
        String otherFilterParams =
            (String)getView().getFormShowParameter().getCustomParam("_otherFilters_");
        Object customFilterParams = getView().getFormShowParameter().getCustomParam("OrgEditCustomFilter");
        // The "_otherFilters_" parameter is parsed first and the custom edit filter is combined
        // with it; if the first yields no filter, the custom filter is used alone.
        QFilter otherQFilter = MobileListPluginUtils.analysisCustomParam(otherFilterParams);
        if (otherQFilter == null) {
            otherQFilter = MobileListPluginUtils.analysisCustomParam(customFilterParams);
        } else {
            otherQFilter.and(MobileListPluginUtils.analysisCustomParam(customFilterParams));
        }
        // When any custom filter exists, it is run against bos_org (intersected with the range if
        // one was given) so that only a concrete id set is kept; no match gives an empty set,
        // which hides every organization.
        if (otherQFilter != null) {
            QFilter otherFilter = otherQFilter;
            if (rangeOrgIds != null) {
                otherFilter = otherFilter.and(new QFilter("id", "in", rangeOrgIds));
            }
            QFilter[] orgFilterArr = {otherFilter};
            Map<Object, DynamicObject> orgObjMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id", orgFilterArr);
            if (CollectionUtils.isEmpty(orgObjMap)) {
                rangeOrgIds = new HashSet<>();
            } else {
                rangeOrgIds = new HashSet<>(orgObjMap.size());
                for (DynamicObject orgObj : orgObjMap.values()) {
                    rangeOrgIds.add(orgObj.getLong("id"));
                }
            }
        }
        // The filter targets the structure field "org", so it can be added to bos_org_structure
        // queries without further conversion.
        if (rangeOrgIds == null) {
            this.getPageCache().put(CACHE_ORG_STRUCTURE_FILTER, "");
        } else {
            QFilter orgFilter = new QFilter("org", "in", rangeOrgIds);
            this.getPageCache().put(CACHE_ORG_STRUCTURE_FILTER, orgFilter.toSerializedString());
        }
    }
    
    /**
     * 功能说明: 初始化组织
     */
    private void initOrg() {
        Object initOrgId = getView().getFormShowParameter().getCustomParam("initOrgId");
        // Without initOrgId, only the top rows (parent 0, level 1) are loaded; with one, the OR
        // also returns the initial organization's row next to the root rows.
        QFilter orgFilter = new QFilter("parent", "=", 0L);
        if (StringUtils.isNotBlank(initOrgId) && !"0".equals(initOrgId.toString())) {
            orgFilter = orgFilter.or("org", "=", Long.valueOf(initOrgId.toString()));
        } else {
            orgFilter = orgFilter.and("level", "=", Integer.valueOf(1));
        }
        Map<Object, DynamicObject> rootOrgMap = getOrgStructureByFilter(orgFilter);
        if (CollectionUtils.isEmpty(rootOrgMap)) {
            String msg = ResManager.loadKDString("获取根组织失败，请确认组织架构是否正确！",
                "OrgListPlugin_1", "bos-designer-plugin", new Object[0]);
            log.error(msg + orgFilter.toSerializedString());
            throw new KDBizException(msg);
        }
        DynamicObject rootStructureObj = null;
        // A row with an empty parent reference is the root: its id is cached as rootId and its
        // node, without the expand flag, as rootOrg. rootStructureObj ends as the last row
        // returned, and rows are sorted by level first, so with an initOrgId it is normally that
        // deeper organization.
        for (DynamicObject structureObj : rootOrgMap.values()) {
            if (structureObj.get("parent") == null) {
                getPageCache().put("rootId", structureObj.getString(ORG_ID));
                Map<String, Object> orgDataMap = genDataMap(structureObj, true);
                // 不显示展开标识
                orgDataMap.put("hc", Boolean.FALSE);
                getPageCache().put("rootOrg", SerializationUtils.toJsonString(orgDataMap));
            }
            rootStructureObj = structureObj;
        }
        if (rootStructureObj == null) {
            String msg = ResManager.loadKDString("获取根组织失败，请确认组织架构是否正确！",
                "OrgListPlugin_1", "bos-designer-plugin", new Object[0]);
            log.error(msg + orgFilter.toSerializedString());
            throw new KDBizException(msg);
        }
        
        // Initial client action: the organization to open first and the breadcrumb history leading
        // to it.
        Map<String, Object> dataMap = new HashMap<>(8);
        dataMap.put("k", ORG_LIST);
        String initRootOrgId = rootStructureObj.getString(ORG_ID);
        dataMap.put("initOrgId", initRootOrgId);
        String longNumber = rootStructureObj.getString("longnumber");
        // A long number without "!" is a top-level organization, so its history is just its own
        // node; otherwise, e.g. "A!B!C", the history is built from the organizations numbered A, B
        // and C.
        if (longNumber.indexOf("!") == -1) {
            List<Map<String, Object>> orgList = new ArrayList<>(1);
            orgList.add(genDataMap(rootStructureObj, true));
            dataMap.put("initOrgHistory", orgList);
        } else {
            dataMap.put("initOrgHistory", getInitHistory(longNumber));
        }
        IClientViewProxy proxy = getView().<IClientViewProxy> getService(IClientViewProxy.class);
        proxy.addAction("u", dataMap);
    }
    
    private Map<Object, DynamicObject> getOrgStructureByFilter(QFilter customFilter) {
        return getOrgStructureByFilter(customFilter, "");
    }
    
    /**
     * Every structure query is restricted to enabled organizations with status "C" in the cached
     * view, and frozen ones are excluded unless isshowdisabled is "true". Level is put first in
     * the order, e.g. "longnumber" becomes "level,longnumber", so parents sort ahead of children.
     */
    private Map<Object, DynamicObject> getOrgStructureByFilter(QFilter customFilter, String orderBy) {
        String selectFields = "id,org.id,org.name,isleaf,parent.id,level,longnumber,fullname";
        QFilter enableFilter = new QFilter("org.enable", "=", Boolean.TRUE);
        QFilter statusFilter = new QFilter("org.status", "=", "C");
        QFilter viewFilter = new QFilter("view", "=", getOrgViewId());
        if (customFilter != null) {
            viewFilter = viewFilter.and(customFilter);
        }
        
        Object isIncludeFreeze = getView().getFormShowParameter().getCustomParam("isshowdisabled");
        if (StringUtils.isBlank(isIncludeFreeze) || !Boolean.parseBoolean(isIncludeFreeze.toString())) {
            QFilter isFreezeFilter = new QFilter("isfreeze", "=", Boolean.FALSE);
            viewFilter = viewFilter.and(isFreezeFilter);
        }
        
        QFilter[] filters = {enableFilter, statusFilter, viewFilter};
        if (StringUtils.isBlank(orderBy)) {
            orderBy = OrgUnitServiceHelper.getOrgStructureSortFields();
        }
        if (orderBy.indexOf("level") == -1) {
            orderBy = "level," + orderBy;
        }
        return BusinessDataServiceHelper.loadFromCache("bos_org_structure", selectFields, filters, orderBy);
    }
    
    /**
     * The expand flag is derived from the row: hc is true exactly when the row is not a leaf.
     */
    private Map<String, Object> genDataMap(DynamicObject structureObj, boolean isCheckAble) {
        return genDataMap(structureObj, isCheckAble, !structureObj.getBoolean("isleaf"));
    }
    
    /**
     * Node keys sent to the client: id, name (display name from the configured name property), hp
     * true when the parent id is non-zero, and hc. ca is written only as false, so a missing ca
     * means selectable; addSubOrg relies on that.
     */
    private Map<String, Object> genDataMap(DynamicObject structureObj, boolean isCheckAble, boolean hasChildren) {
        Map<String, Object> dataMap = new HashMap<>(8);
        DynamicObject orgObj = structureObj.getDynamicObject("org");
        dataMap.put("id", orgObj.getString("id"));
        dataMap.put("name", MobileListPluginUtils.getOrgDisplayName(getView(), "bos_org", orgObj));
        dataMap.put("hp", structureObj.getLong("parent.id") != 0);
        dataMap.put("hc", hasChildren);
        if (!isCheckAble) {
            dataMap.put("ca", Boolean.FALSE);
        }
        return dataMap;
    }
    
    /**
     * Each "!"-separated segment is used as an org number; sorting by level then long number
     * yields the path from the top down. An empty list is returned when none of them match.
     */
    private List<Map<String, Object>> getInitHistory(String longNumber) {
        QFilter numberFilter = new QFilter("org.number", "in", longNumber.split("!"));
        Map<Object, DynamicObject> structureObjMap = getOrgStructureByFilter(numberFilter, "longnumber");
        if (CollectionUtils.isEmpty(structureObjMap)) {
            return new ArrayList<>(0);
        }
        List<Map<String, Object>> orgList = new ArrayList<>(structureObjMap.size());
        for (DynamicObject structureObj : structureObjMap.values()) {
            orgList.add(genDataMap(structureObj, true));
        }
        return orgList;
    }
    
    /**
     * The search field follows the configured display property, so matching uses the same name the
     * user sees.
     */
    private List<Map<String, Object>> queryOrgDataByName(String name) {
        String property;
        if ("simplename".equals(MobileListPluginUtils.getOrgNameDisplayPro(getView(), "bos_org"))) {
            property = "org.simplename";
        } else {
            property = "org.name";
        }
        // The name match is a contains-match; the allowed-organization filter and, when requested,
        // the leaf-only rule narrow it further.
        QFilter nameFilter = new QFilter(property, "like", "%" + name + "%");
        QFilter structureFilter = getOtherOrgStructureFilter();
        if (structureFilter != null) {
            nameFilter = nameFilter.and(structureFilter);
        }
        // 检测是否只展示末级
        if (isOnlyDisplayOrgLeaves()) {
            QFilter isLeafFilter = new QFilter("isleaf", "=", Boolean.TRUE);
            nameFilter = nameFilter.and(isLeafFilter);
        }
        
        Map<Object, DynamicObject> structObjMap = getOrgStructureByFilter(nameFilter);
        if (CollectionUtils.isEmpty(structObjMap)) {
            return new ArrayList<>(0);
        }
        List<Map<String, Object>> dataList = new ArrayList<>(structObjMap.size());
        // Results are flat: each node gets an empty child list, and rows whose org reference
        // cannot be read are skipped.
        for (DynamicObject structObj : structObjMap.values()) {
            DynamicObject orgObj = structObj.getDynamicObject("org");
            if (orgObj == null) {
                continue;
            }
            Map<String, Object> dataMap = new HashMap<>(8);
            dataMap.put("id", orgObj.getString("id"));
            dataMap.put("name", MobileListPluginUtils.getOrgDisplayName(getView(), "bos_org", orgObj));
            dataMap.put(SUB_ORG, new ArrayList<>(0));
            dataList.add(dataMap);
        }
        return dataList;
    }
    
    /**
     * Wraps the node data for the list control and sends it as a client "u" action.
     */
    private void updateClientData(Object selectKey) {
        Map<String, Object> returnDataMap = new HashMap<>(2);
        returnDataMap.put("k", ORG_LIST);
        returnDataMap.put("data", getOrgDataMap(selectKey));
        IClientViewProxy proxy = getView().<IClientViewProxy> getService(IClientViewProxy.class);
        proxy.addAction("u", returnDataMap);
    }
    
    @SuppressWarnings("unchecked")
    private Map<String, Object> getOrgDataMap(Object selectKey) {
        // 获取当前选中组织信息
        long selectedOrgId = getSelectedOrgId(selectKey);
        Map<String, Object> dataMap = null;
        // The cache key is the selected key's text, so each visited node is built only once; later
        // visits reuse the stored JSON, including the config block computed on the first build.
        String dataCache = getPageCache().get(selectKey.toString());
        if (dataCache == null) {
            dataMap = new HashMap<>(16);
            genConfigParam(dataMap);
            List<Map<String, Object>> subOrgList = new ArrayList<>(64);
            dataMap.put(SUB_ORG, subOrgList);
            // 判断是否有其他过滤条件
            QFilter structureFilter = getOtherOrgStructureFilter();
            // Without an allowed-organization filter every child is shown; with one, only the
            // children that are allowed or lead to allowed organizations are kept.
            if (structureFilter == null) {
                // 根据组织Id获取下级
                querySubOrg(selectedOrgId, dataMap);
            } else {
                querySubOrg(selectedOrgId, dataMap, structureFilter);
            }
            getPageCache().put(selectKey.toString(), SerializationUtils.toJsonString(dataMap));
        } else {
            dataMap = (Map<String, Object>)SerializationUtils.fromJsonString(dataCache, Map.class);
        }
        return dataMap;
    }
    
    /**
     * Returns the row of the organization itself plus the rows of its direct children.
     */
    private Map<Object, DynamicObject> querySubOrg(long orgId) {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter parentFilter = new QFilter("parent", "=", orgId);
        orgFilter = orgFilter.or(parentFilter);
        return getOrgStructureByFilter(orgFilter);
    }
    
    private void querySubOrg(long orgId, Map<String, Object> dataMap) {
        Map<Object, DynamicObject> structureObjMap = querySubOrg(orgId);
        if (CollectionUtils.isEmpty(structureObjMap)) {
            return;
        }
        long rootOrgId = getRootOrgId();
        Boolean isOnlyDisplayOrgLeaves = isOnlyDisplayOrgLeaves();
        // In leaf-only mode a non-leaf child stays visible for navigation but is marked not
        // selectable.
        for (DynamicObject structureObj : structureObjMap.values()) {
            long curOrgId = structureObj.getLong("org.id");
            boolean isCheckAble = true;
            if (isOnlyDisplayOrgLeaves) {
                // 如果只展示末级
                if (!structureObj.getBoolean("isleaf")) {
                    // 如果不是末级 不可选中
                    isCheckAble = false;
                }
            }
            Map<String, Object> orgDataMap = genDataMap(structureObj, isCheckAble);
            addSubOrg(orgId, curOrgId, rootOrgId, orgDataMap, dataMap);
        }
    }
    
    /**
     * Three passes. The first finds the expanded org's long number, the level of its children and
     * their long numbers. The second queries allowed organizations below it (all of them when the
     * org is the root): allowed ones at the child level, or the org itself, become selectable, and
     * deeper ones mark their ancestor at the child level as having children. The third drops
     * children that are neither. Example: parent "A", children "A!B" and "A!C" at level 2, allowed
     * "A!B!D" and "A!C" gives "A!B" with children only and "A!C" selectable.
     */
    private void querySubOrg(long orgId, Map<String, Object> dataMap, QFilter structureFilter) {
        Map<Object, DynamicObject> allSubOrgMap = querySubOrg(orgId);
        if (CollectionUtils.isEmpty(allSubOrgMap)) {
            return;
        }
        // 主要是为了找出当前级的长编码
        String parentLongNumber = "";
        // 找出当前展开的下级的级次
        int currentLevel = 0;
        int count = allSubOrgMap.size();
        List<String> longNumberList = new ArrayList<>(count);
        for (DynamicObject subOrgStruct : allSubOrgMap.values()) {
            String longNumber = subOrgStruct.getString("longnumber");
            if (orgId == subOrgStruct.getLong("org.id")) {
                parentLongNumber = longNumber;
                continue;
            }
            currentLevel = subOrgStruct.getInt("level");
            longNumberList.add(longNumber);
        }
        long rootOrgId = getRootOrgId();
        if (orgId != rootOrgId) {
            QFilter parentFilter = QFilter.like("longnumber", parentLongNumber + "!" + "%");
            structureFilter = structureFilter.and(parentFilter);
        }
        // 检测是否只展示末级
        if (isOnlyDisplayOrgLeaves()) {
            QFilter isLeafFilter = new QFilter("isleaf", "=", Boolean.TRUE);
            structureFilter = structureFilter.and(isLeafFilter);
        }
        // 判断出可选中的组织和有下级的组织
        Map<Object, DynamicObject> checkAbleOrgMap = getOrgStructureByFilter(structureFilter);
        if (CollectionUtils.isEmpty(checkAbleOrgMap)) {
            return;
        }
        Set<String> checkAbleSet = new HashSet<>(count);
        Set<String> hasChildrenSet = new HashSet<>(count);
        for (DynamicObject caOrgStruct : checkAbleOrgMap.values()) {
            String longNumber = caOrgStruct.getString("longnumber");
            if (orgId == caOrgStruct.getLong("org.id")) {
                checkAbleSet.add(longNumber);
                continue;
            }
            if (currentLevel == caOrgStruct.getInt("level")) {
                checkAbleSet.add(longNumber);
                continue;
            }
            String currentLevelLongNumber = getCurrentLevelLongNumber(longNumber, currentLevel);
            hasChildrenSet.add(currentLevelLongNumber);
            // Once every child is known to have allowed descendants, further rows cannot change
            // anything, so the loop stops; a child marked only as selectable is not removed from
            // the list.
            longNumberList.remove(currentLevelLongNumber);
            if (longNumberList.isEmpty()) {
                break;
            }
        }
        for (DynamicObject subOrgStruct : allSubOrgMap.values()) {
            long curOrgId = subOrgStruct.getLong("org.id");
            String longNumber = subOrgStruct.getString("longnumber");
            boolean isCheckAble = checkAbleSet.contains(longNumber);
            boolean hasChildren = hasChildrenSet.contains(longNumber);
            // 这里过滤掉没有子级且不可选择的，这样就去掉了非本部门的父级
            if (!isCheckAble && !hasChildren && orgId != curOrgId) {
                continue;
            }
            Map<String, Object> orgDataMap = genDataMap(subOrgStruct, isCheckAble, hasChildren);
            addSubOrg(orgId, curOrgId, rootOrgId, orgDataMap, dataMap);
        }
    }
    
    /**
     * Returns the prefix made of the first level segments, e.g. "A!B!D" with level 2 gives "A!B";
     * it is "" when the long number has fewer segments than level.
     */
    private String getCurrentLevelLongNumber(String longNumber, int level) {
        String parentLongNumber = "";
        String[] numberArr = longNumber.split("!");
        if (numberArr.length < level) {
            return parentLongNumber;
        }
        for (int i = 0; i < level; i++) {
            if (i == 0) {
                parentLongNumber = numberArr[i];
            } else {
                parentLongNumber = parentLongNumber + "!" + numberArr[i];
            }
        }
        return parentLongNumber;
    }
    
    /**
     * A blank parameter means false; any text other than "true" (case ignored) is also false.
     */
    private Boolean isOnlyDisplayOrgLeaves() {
        Object isOnlyDisplayOrgLeaves = getView().getFormShowParameter().getCustomParam("isOnlyDisplayOrgLeaves");
        if (StringUtils.isBlank(isOnlyDisplayOrgLeaves)) {
            isOnlyDisplayOrgLeaves = Boolean.FALSE;
        }
        return Boolean.valueOf(isOnlyDisplayOrgLeaves.toString());
    }
    
    /**
     * The row of the expanded organization is merged into the top of dataMap (id, name, hp, hc).
     * When it is the root and selectable (no ca key), it is also added to the child list with hc
     * false so the root itself can be picked. hc is set after putAll, so the top-level flag keeps
     * its value.
     */
    @SuppressWarnings("unchecked")
    private void addSubOrg(long orgId, long curOrgId, long rootOrgId, Map<String, Object> orgDataMap,
        Map<String, Object> dataMap) {
        List<Map<String, Object>> subOrgList = (List<Map<String, Object>>)dataMap.get(SUB_ORG);
        if (orgId == curOrgId) {
            dataMap.putAll(orgDataMap);
            if (rootOrgId == curOrgId && orgDataMap.get("ca") == null) {
                // 根节点处理 设置不显示展开标识
                orgDataMap.put("hc", Boolean.FALSE);
                subOrgList.add(orgDataMap);
            }
        } else {
            subOrgList.add(orgDataMap);
        }
    }
    
    /**
     * Deserialized again on each call, so every caller gets its own filter instance to combine
     * further.
     */
    private QFilter getOtherOrgStructureFilter() {
        String structureFilterCache = getPageCache().get(CACHE_ORG_STRUCTURE_FILTER);
        if (StringUtils.isBlank(structureFilterCache)) {
            return null;
        }
        return QFilter.fromSerializedString(structureFilterCache);
    }
    
    /**
     * Picker settings sent with each node: multi-select, preselected organizations and whether a
     * value is required.
     */
    private void genConfigParam(Map<String, Object> dataMap) {
        Map<String, Object> config = new HashMap<>(2);
        config.put("isMulti", isMultiSelect());
        config.put("selected", getAlreadySelectOrgList());
        config.put("mustInput", isMustInput());
        dataMap.put("config", config);
    }
    
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> getAlreadySelectOrgList() {
        List<Object> selected = (List<Object>)getView().getFormShowParameter().getCustomParam("selected");
        if (CollectionUtils.isEmpty(selected)) {
            return Collections.emptyList();
        }
        Set<Long> orgIds = new HashSet<>(selected.size());
        for (Object orgId : selected) {
            if (StringUtils.isNotBlank(orgId)) {
                orgIds.add(Long.valueOf(orgId.toString()));
            }
        }
        if (CollectionUtils.isEmpty(orgIds)) {
            return Collections.emptyList();
        }
        QFilter filter = new QFilter("org.id", "in", orgIds);
        Map<Object, DynamicObject> structureObjMap = getOrgStructureByFilter(filter);
        if (CollectionUtils.isEmpty(structureObjMap)) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> result = new ArrayList<>(structureObjMap.size());
        for (DynamicObject structure : structureObjMap.values()) {
            result.add(genDataMap(structure, true));
        }
        return result;
    }
    
    private boolean isMultiSelect() {
        Object isMulti = getView().getFormShowParameter().getCustomParam("isMulti");
        if (StringUtils.isBlank(isMulti)) {
            return false;
        }
        return Boolean.parseBoolean(isMulti.toString());
    }
    
    private boolean isMustInput() {
        Object mustInput = getView().getFormShowParameter().getCustomParam("mustInput");
        if (StringUtils.isBlank(mustInput)) {
            return false;
        }
        return Boolean.parseBoolean(mustInput.toString());
    }
    
    /**
     * A blank key stands for the root; otherwise the key must parse as a long.
     */
    private long getSelectedOrgId(Object selectedValue) {
        long orgId = 0;
        if (StringUtils.isBlank(selectedValue)) {
            orgId = getRootOrgId();
        } else {
            orgId = Long.parseLong(selectedValue.toString());
        }
        return orgId;
    }
    
    /**
     * Falls back to scheme id 1 when the cache has not yet been written.
     */
    private long getOrgViewId() {
        String orgViewSchemeId = getPageCache().get(ORG_VIEW_SCHEME_ID);
        if (orgViewSchemeId == null) {
            return 1;
        }
        return Long.parseLong(orgViewSchemeId);
    }
    
    private String getOrgViewNumber() {
        return getPageCache().get(ORG_VIEW_SCHEME_NUMBER);
    }
    
    /**
     * Requires initOrg to have cached rootId; Long.parseLong throws if the value is missing.
     */
    private long getRootOrgId() {
        return Long.parseLong(getPageCache().get("rootId"));
    }
    
}
