/*
 * Checks the mobileorglist form against the host test data. In that data, 100000 is the top org,
 * Sales 100001 sits under it with child East 100002, 100004 is another child, and 100003 appears
 * only when disabled orgs are shown. level replays an item selection and returns the level sent
 * back. search replays a query and returns the matched ids. The custom params given to open decide
 * the scheme, range, filters and display mode for each case.
 */
package kd.bos.entity.mobilelist;

import static kd.bos.FormTester.ids;
import static kd.bos.FormTester.lastData;
import static kd.bos.FormTester.sent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.FormTester;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormView;
import kd.bos.host.HostData;
import kd.bos.orm.query.QFilter;

class OrgListPluginTest {

    /**
     * Opens with no parent form. params are custom param names and values, in pairs.
     */
    private static FormView open(Object... params) throws Exception {
        return FormTester.open("mobileorglist", null, params);
    }

    /** The level the client was sent last: the org's own keys and its children under orgs. */
    private static JSONObject level(FormView view, Object orgId) {
        // The level sits under data.data of the last reply.
        view.play("itemSelect", "orglist", orgId);
        return lastData(view).getJSONObject("data");
    }

    private static List<String> search(FormView view, String text) {
        view.play("query", "orglist", text);
        JSONArray sent = sent(view);
        JSONObject call = sent.getJSONObject(sent.size() - 1);
        // The last output must be setLookUpListValue, whose first argument's data holds the
        // matched orgs.
        assertEquals("setLookUpListValue", call.getString("method"));
        return ids(call.getJSONArray("args").getJSONObject(0).getJSONArray("data"));
    }

    @Test
    void openSendsTopOrgAndPathToInitOrg() throws Exception {
        // Without initOrgId the form starts at the top org 100000, whose path is just itself.
        JSONObject init = lastData(open());
        assertEquals("orglist", init.getString("k"));
        assertEquals("100000", init.getString("initOrgId"));
        assertEquals(Arrays.asList("100000"), ids(init.getJSONArray("initOrgHistory")));
        // Starting at 100002 sends the path from the top: 100000, 100001, 100002.
        init = lastData(open("initOrgId", "100002"));
        assertEquals("100002", init.getString("initOrgId"));
        assertEquals(Arrays.asList("100000", "100001", "100002"), ids(init.getJSONArray("initOrgHistory")));
    }

    @Test
    void schemeIsChosenByNumberOrFunctionTypeAndUnknownStops() throws Exception {
        // Scheme 02, chosen either by number or by function type, shows only the top org at root.
        // 100002 has no parent in that scheme, so back closes the form.
        for (FormView view : Arrays.asList(open("orgViewSchemeNumber", "02"), open("orgFuncId", "02"))) {
            assertEquals(Arrays.asList("100000"), ids(level(view, "").getJSONArray("orgs")));
            view.play("backPressed", "orglist", "100002");
            assertTrue(view.isClosed(), "no parent in this scheme");
        }
        // Function type 09 fails as soon as the form opens, with this message.
        KDBizException error = assertThrows(KDBizException.class, () -> open("orgFuncId", "09"));
        assertEquals("组织职能类型不能为空，请确认参数是否正确！", error.getMessage());
    }

    @Test
    void levelListsChildrenAndComesFromCacheOnSecondVisit() throws Exception {
        // Multi-select with 100004 and a blank id given as selected. The blank id is dropped from
        // config.selected.
        FormView view = open("isMulti", true, "selected", Arrays.asList("100004", ""));
        JSONObject root = level(view, "");
        assertEquals("100000", root.getString("id"));
        // The root level lists the top org first, with hc false, then its children Sales and
        // 100004.
        assertEquals(Arrays.asList("100000", "100001", "100004"), ids(root.getJSONArray("orgs")));
        assertFalse(root.getJSONArray("orgs").getJSONObject(0).getBooleanValue("hc"));
        JSONObject sales = root.getJSONArray("orgs").getJSONObject(1);
        // Sales has both a parent and a child and carries no ca key.
        assertEquals(Arrays.asList("Sales", true, true, null), Arrays.asList(sales.get("name"), sales.get("hp"),
            sales.get("hc"), sales.get("ca")));
        JSONObject config = root.getJSONObject("config");
        assertEquals(Arrays.asList(true, false), Arrays.asList(config.get("isMulti"), config.get("mustInput")));
        assertEquals(Arrays.asList("100004"), ids(config.getJSONArray("selected")));
        assertEquals(Arrays.asList("100002"), ids(level(view, "100001").getJSONArray("orgs")));
        // Renaming East in the host data does not change a second visit to 100001, so that level
        // comes from a cache.
        HostData.get().rows("bos_org").get(2).set("name", "Renamed");
        assertEquals("East", level(view, "100001").getJSONArray("orgs").getJSONObject(0).getString("name"));

        // isshowdisabled adds 100003 to the root level.
        view = open("isshowdisabled", "true");
        assertEquals(Arrays.asList("100000", "100001", "100003", "100004"), ids(level(view, "").getJSONArray("orgs")));
    }

    @Test
    void rangeCustomFilterAndLeavesOnlyDecideWhatIsSelectable() throws Exception {
        // The range is 100002 and 100004. Sales shows, with ca false and hc true, as the way down
        // to 100002, and 100004 carries no ca key.
        JSONArray orgs = level(open("range", Arrays.asList("100002", "100004")), "").getJSONArray("orgs");
        assertEquals(Arrays.asList("100001", "100004"), ids(orgs));
        assertEquals(Arrays.asList(false, true), Arrays.asList(orgs.getJSONObject(0).get("ca"), orgs.getJSONObject(0).get("hc")));
        assertEquals(null, orgs.getJSONObject(1).get("ca"));

        String number = new QFilter("number", "like", "0101%").toSerializedString();
        String name = new QFilter("name", "=", "East").toSerializedString();
        // Two serialized filters are passed as a list. Only Sales shows at root, with ca false,
        // and its child 100002 is the selectable one.
        FormView view = open("OrgEditCustomFilter", Arrays.asList(number, name));
        assertEquals(Arrays.asList("100001"), ids(level(view, "").getJSONArray("orgs")));
        JSONObject sales = level(view, "100001");
        assertEquals(Boolean.FALSE, sales.get("ca"));
        assertEquals(Arrays.asList("100002"), ids(sales.getJSONArray("orgs")));
        assertEquals(null, sales.getJSONArray("orgs").getJSONObject(0).get("ca"));

        // With only leaves selectable, Sales stays as a branch with ca false.
        orgs = level(open("isOnlyDisplayOrgLeaves", "true"), "").getJSONArray("orgs");
        assertEquals(Arrays.asList("100001", "100004"), ids(orgs));
        assertEquals(Boolean.FALSE, orgs.getJSONObject(0).get("ca"));
    }

    @Test
    void backShowsParentLevelAndClosesAtTheTop() throws Exception {
        FormView view = open();
        // Back from 100002 shows its parent's level, 100001, and keeps the form open.
        view.play("backPressed", "orglist", "100002");
        assertEquals("100001", lastData(view).getJSONObject("data").getString("id"));
        assertFalse(view.isClosed());
        // Back from the top org, or with a blank id, closes the form.
        view.play("backPressed", "orglist", "100000");
        assertTrue(view.isClosed());
        view = open();
        view.play("backPressed", "orglist", "");
        assertTrue(view.isClosed());
    }

    @Test
    void searchMatchesDisplayNameWithinRangeAndLeaves() throws Exception {
        // Text a matches 100001, 100004 and 100002, in that order.
        assertEquals(Arrays.asList("100001", "100004", "100002"), search(open(), "a"));
        // With simplename, text S matches only Sales.
        assertEquals(Arrays.asList("100001"), search(open("orgNameDisplayPro", "simplename"), "S"));
        // Only leaves drops Sales from the matches, and a range of 100002 keeps just that org.
        assertEquals(Arrays.asList("100004", "100002"), search(open("isOnlyDisplayOrgLeaves", "true"), "a"));
        assertEquals(Arrays.asList("100002"), search(open("range", Arrays.asList("100002")), "a"));
        FormView view = open();
        sent(view);
        // A blank query sends nothing to the client.
        view.play("query", "orglist", " ");
        assertTrue(sent(view).isEmpty());
    }

    @Test
    void confirmReturnsSelectionAndCloses() throws Exception {
        FormView view = open();
        // endSelect returns the id list as given and closes the form.
        view.play("endSelect", "orglist", Arrays.asList("100004"));
        assertEquals(Arrays.asList("100004"), view.getReturnedData());
        assertTrue(view.isClosed());
        view = open();
        // A null selection returns a ListSelectedRowCollection with its clear flag set, and the
        // form closes.
        view.play("endSelect", "orglist", null);
        assertTrue(((ListSelectedRowCollection)view.getReturnedData()).isClearFlag());
        assertTrue(view.isClosed());
    }
}
