/*
 * Checks the mobileuserlist form on the host test data, where user 100 (Ann) is in Sales 100001,
 * user 101 (Ben) is in East 100002, and user 102 has no department. page replays an item selection
 * and returns the value object of the reply: a START page for a blank item and an ORG page for an
 * org id. search replays a query and maps each found user id to its department text. Frequent
 * contacts live in the user setting named after the parent form id, such as parent.FormSetting,
 * which is why open takes that id first.
 */
package kd.bos.entity.mobilelist;

import static kd.bos.FormTester.ids;
import static kd.bos.FormTester.lastData;
import static kd.bos.FormTester.sent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.FormTester;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormView;
import kd.bos.host.HostData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

class UserListPluginTest {

    /**
     * parentFormId picks the setting key, for example parent.FormSetting, which holds the frequent
     * contacts.
     */
    private static FormView open(String parentFormId, Object... params) throws Exception {
        return FormTester.open("mobileuserlist", parentFormId, params);
    }

    /** The page the client was sent for that item: blank for the start page, else an org id. */
    private static JSONObject page(FormView view, String item) {
        // A blank item gives the START page, and an org id gives that org's ORG page.
        view.play("itemSelect", "userlist", item);
        return lastData(view).getJSONObject("value");
    }

    /** The users found for the text, each id with its department. */
    private static Map<String, String> search(FormView view, String text) {
        view.play("query", "userlist", text);
        JSONArray sent = sent(view);
        JSONObject call = sent.getJSONObject(sent.size() - 1);
        assertEquals("setLookUpListValue", call.getString("method"));
        Map<String, String> found = new HashMap<>();
        // Maps each id to its dpt, so order is not checked and a user without dpt maps to null.
        for (Object user : call.getJSONArray("args").getJSONObject(0).getJSONArray("data")) {
            found.put(((JSONObject)user).getString("id"), ((JSONObject)user).getString("dpt"));
        }
        return found;
    }

    @Test
    void openSendsInitOrg() throws Exception {
        // Without initOrgId, the initial org id is sent as an empty string.
        assertEquals("", lastData(open(null)).getString("initOrgId"));
        assertEquals("100001", lastData(open(null, "initOrgId", "100001")).getString("initOrgId"));
        // With orgList set to 100002, the reply carries 100002 even though initOrgId is 100001.
        assertEquals("100002", lastData(open(null, "initOrgId", "100001", "orgList", Arrays.asList("100002")))
            .getString("initOrgId"));
    }

    @Test
    void startPageShowsGroupDepartmentAndCleanedContacts() throws Exception {
        // Range 101, simplename display, multi-select, and a blank id among the selected ids.
        FormView view = open("parent", "range", Arrays.asList("101"), "orgNameDisplayPro", "simplename", "isMulti", true,
            "selected", Arrays.asList("101", ""));
        JSONObject start = page(view, "");
        assertEquals("START", start.getString("pageType"));
        // Group and department names come in simplename form: G and S.
        assertEquals(JSON.parseObject("{\"org\":{\"id\":\"100000\",\"name\":\"G\"},\"dpt\":{\"id\":\"100001\",\"name\":\"S\"}}"),
            start.getJSONObject("startPageOrg"));
        // The blank selected id is dropped, and 101 comes back with its name and position.
        assertEquals(JSON.parseObject("{\"isMulti\":true,\"mustInput\":false,\"selected\":[{\"id\":\"101\",\"name\":\"Ben\","
            + "\"position\":\"Clerk\"}]}"), start.getJSONObject("config"));
        JSONArray users = start.getJSONArray("users");
        // The contacts 101 and 102 are listed. 101 is in range and gets show true, while 102 is
        // listed without show.
        assertEquals(Arrays.asList("101", "102"), ids(users));
        assertEquals(Arrays.asList(true, null), Arrays.asList(users.getJSONObject(0).get("show"), users.getJSONObject(1).get("show")));
        // The stored contacts under user 100 read afterwards are 101 with frequency 2 and 102
        // without one.
        String setting = UserConfigServiceHelper.getSetting(100, "parent.FormSetting");
        assertEquals(JSON.parseArray("[{\"id\":\"101\",\"frequency\":2},{\"id\":\"102\"}]"),
            JSON.parseObject(setting).getJSONObject("__useruistate__").getJSONObject("userList").getJSONArray("frequentContacts"));
        // Renaming Ben after the first visit does not change the second visit, so the start page
        // comes from a cache.
        HostData.get().rows("bos_user").get(2).set("name", "Renamed");
        assertEquals("Ben", page(view, "").getJSONArray("users").getJSONObject(0).getString("name"));

        // For parent gone, no users show, and the setting read afterwards holds only other under
        // __useruistate__.
        assertTrue(page(open("gone"), "").getJSONArray("users").isEmpty());
        assertEquals("{\"__useruistate__\":{\"other\":1}}", UserConfigServiceHelper.getSetting(100, "gone.FormSetting"));
    }

    @Test
    void orgPageListsChildrenUsersAndPath() throws Exception {
        FormView view = open(null);
        // The group page lists children 100001 and 100004; 100003 appears only with
        // isIncludeFreeze.
        JSONObject group = page(view, "100000");
        assertEquals("ORG", group.getString("pageType"));
        assertEquals(Arrays.asList("100001", "100004"), ids(group.getJSONArray("orgs")));
        // Sales lists child East, its own user 100 with position Head, and the path Group then
        // Sales with their hc and hp flags.
        JSONObject sales = page(view, "100001");
        assertEquals(Arrays.asList("100002"), ids(sales.getJSONArray("orgs")));
        assertEquals(Arrays.asList("100"), ids(sales.getJSONArray("users")));
        assertEquals("Head", sales.getJSONArray("users").getJSONObject(0).getString("position"));
        assertEquals(JSON.parseArray("[{\"id\":\"100000\",\"name\":\"Group\",\"hc\":true,\"hp\":false},"
            + "{\"id\":\"100001\",\"name\":\"Sales\",\"hc\":true,\"hp\":true}]"), sales.getJSONArray("orgHierarchy"));
        // East lists user 101.
        assertEquals(Arrays.asList("101"), ids(page(view, "100002").getJSONArray("users")));
        // Renaming Ann does not change a revisit to Sales, so that org page also comes from a
        // cache.
        HostData.get().rows("bos_user").get(1).set("name", "Renamed");
        assertEquals("Ann", page(view, "100001").getJSONArray("users").getJSONObject(0).getString("name"));
        assertEquals(Arrays.asList("100001", "100003", "100004"),
            ids(page(open(null, "isIncludeFreeze", true), "100000").getJSONArray("orgs")));
        // Flags given as text are read as such.
        view = open(null, "isIncludeFreeze", "true", "isMulti", "true", "mustInput", "true");
        // The text true works for isIncludeFreeze, isMulti and mustInput, and the text false
        // leaves 100003 out.
        group = page(view, "100000");
        assertEquals(Arrays.asList("100001", "100003", "100004"), ids(group.getJSONArray("orgs")));
        // No selected key is sent when nothing was passed as selected.
        assertEquals(JSON.parseObject("{\"isMulti\":true,\"mustInput\":true}"), group.getJSONObject("config"));
        assertEquals(Arrays.asList("100001", "100004"), ids(page(open(null, "isIncludeFreeze", "false"), "100000").getJSONArray("orgs")));
    }

    @Test
    void orgListRangeAndCustomFiltersLimitUsers() throws Exception {
        // orgList 100002 limits users to that org: Sales shows none and East shows 101.
        FormView view = open(null, "orgList", Arrays.asList("100002"));
        assertTrue(page(view, "100001").getJSONArray("users").isEmpty());
        assertEquals(Arrays.asList("101"), ids(page(view, "100002").getJSONArray("users")));
        // Range 100 leaves East with no users, while the key rang does not narrow the list, so
        // East still shows 101.
        assertTrue(page(open(null, "range", Arrays.asList("100")), "100002").getJSONArray("users").isEmpty());
        assertEquals(Arrays.asList("101"), ids(page(open(null, "rang", Arrays.asList("101")), "100002").getJSONArray("users")));
        String notBen = new QFilter("name", "not in", Arrays.asList("Ben")).toSerializedString();
        // The custom filter excludes Ben and _otherFilters_ keeps only id 101, so East shows
        // nobody.
        view = open(null, "UserEditCustomFilter", notBen, "_otherFilters_", new QFilter("id", "=", 101L).toSerializedString());
        assertTrue(page(view, "100002").getJSONArray("users").isEmpty());
    }

    @Test
    void searchNamesDepartmentsByDisplayMode() throws Exception {
        Map<String, String> expected = new HashMap<>();
        expected.put("100", "Sales");
        expected.put("101", "East");
        // With the default display, text n finds 100 in Sales and 101 in East.
        assertEquals(expected, search(open(null), "n"));
        expected.put("100", "S");
        expected.put("101", null);
        // Under simplename, 100's department reads S and 101 carries no dpt.
        assertEquals(expected, search(open(null, "orgNameDisplayPro", "simplename"), "n"));
        expected.put("100", "Group_Sales");
        expected.put("101", "Group_Sales_East");
        expected.put("102", null);
        // fullname joins the path with underscores, and text % also finds 102, which has no
        // department.
        assertEquals(expected, search(open(null, "orgNameDisplayPro", "fullname"), "%"));
        expected.put("101", "Sales_East");
        // subfullname changes 101's department to Sales_East while 100 keeps Group_Sales.
        assertEquals(expected, search(open(null, "orgNameDisplayPro", "subfullname"), "%"));
        // Ad matches no user, and empty text gives an empty list.
        assertTrue(search(open(null), "Ad").isEmpty());
        assertTrue(search(open(null), "").isEmpty());
    }

    @Test
    void backClosesOnNullElseShowsStartOrOrgPage() throws Exception {
        FormView view = open(null);
        // A blank id goes back to the start page, an org id goes to that org's page, and null
        // closes the form.
        view.play("backPressed", "userlist", " ");
        assertEquals("START", lastData(view).getJSONObject("value").getString("pageType"));
        view.play("backPressed", "userlist", "100001");
        assertEquals("ORG", lastData(view).getJSONObject("value").getString("pageType"));
        view.play("backPressed", "userlist", null);
        assertTrue(view.isClosed());
    }

    @Test
    void confirmReturnsSelectionAndCloses() throws Exception {
        FormView view = open(null);
        // endSelect returns the ids and closes the form, and a null selection returns a collection
        // with the clear flag set.
        view.play("endSelect", "userlist", Arrays.asList("101"));
        assertEquals(Arrays.asList("101"), view.getReturnedData());
        assertTrue(view.isClosed());
        view = open(null);
        view.play("endSelect", "userlist", null);
        assertTrue(((ListSelectedRowCollection)view.getReturnedData()).isClearFlag());
        // The opening reply carries no value key.
        assertNull(lastData(open(null)).get("value"));
    }
}
