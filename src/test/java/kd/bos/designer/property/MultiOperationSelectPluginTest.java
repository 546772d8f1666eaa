/*
 * Drives the multioperationselect form through FormTester and checks its grid, its client output
 * and the data it returns. Each test opens the form with an operations context and a value of
 * selected Ids, then replays client events such as rowClick, colAllChecked and a click on btnok.
 * ticks reads the ischeck column row by row from the model, and header reads the column-wide tick
 * from what was sent. Because sent clears the client log, calling it between steps keeps each
 * later check to the newest output only.
 */
package kd.bos.designer.property;

import static kd.bos.FormTester.sent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.FormTester;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;

class MultiOperationSelectPluginTest {

	/**
	 * Three operations in one group. The third has an empty Id, so on OK it comes back with a
	 * generated 16-character Id, as checked below.
	 */
	private static final String OPERATIONS = "[{\"Operations\":[{\"Id\":\"op1\",\"Key\":\"save\",\"Name\":\"Save\",\"OperationType\":\"s\"},"
		+ "{\"Id\":\"op2\",\"Key\":\"submit\",\"Name\":\"Submit\",\"OperationType\":\"t\"},"
		+ "{\"Id\":\"\",\"Key\":\"audit\",\"Name\":\"Audit\",\"OperationType\":\"a\"}]}]";

	/**
	 * context and value are parsed into JSON structures before being passed as custom params.
	 * Besides those two, only itemId varies between cases: bill or plain.
	 */
	private static FormView open(String itemId, String context, String value) throws Exception {
		return FormTester.open("multioperationselect", null, "itemId", itemId, "metaType", "Entity",
			"propertyName", "ops", "context", JSON.parse(context), "value", JSON.parse(value));
	}

	/**
	 * Index i of the result is row i of entryentity, read from the model rather than from client
	 * output.
	 */
	private static List<Boolean> ticks(FormView view) {
		List<Boolean> ticks = new ArrayList<>();
		for (DynamicObject row : view.getModel().getEntryEntity("entryentity")) {
			ticks.add(row.getBoolean("ischeck"));
		}
		return ticks;
	}

	/** The last header tick of ischeck sent to the client, or null when none was. */
	private static Boolean header(JSONArray sent) {
		// Keeps the last match, since one batch can hold several header updates. Every match must
		// target the ischeck column.
		Boolean header = null;
		for (JSONObject entry : sent.toJavaList(JSONObject.class)) {
			if ("setGridColAllValue".equals(entry.getString("method"))) {
				JSONObject arg = entry.getJSONArray("args").getJSONObject(0);
				assertEquals("ischeck", arg.getString("c"));
				header = arg.getBoolean("v");
			}
		}
		return header;
	}

	@Test
	void openFillsOneRowPerOperationTickedByValue() throws Exception {
		// Only op2 is in value, so only the second row is ticked and the header stays unticked.
		FormView view = open("plain", OPERATIONS, "[{\"Id\":\"op2\"}]");
		// Row index 1 holds op2, and seq is 1-based, hence 2.
		DynamicObject row = view.getModel().getEntryEntity("entryentity").get(1);
		assertEquals(Arrays.asList("op2", "submit", "Submit", "t", 2), Arrays.asList(row.get("fid"), row.get("fcode"),
			row.get("fname"), row.get("ftype"), row.get("seq")));
		assertEquals(Arrays.asList(false, true, false), ticks(view));
		JSONArray sent = sent(view);
		assertEquals(Boolean.FALSE, header(sent));
		// The tick column is sent with its filter and sort turned off.
		assertTrue(sent.contains(JSON.parseObject("{\"control\":\"entryentity\",\"method\":\"setColumnProperty\",\"args\":[\"ischeck\",\"filter\",false]}")));
		assertTrue(sent.contains(JSON.parseObject("{\"control\":\"entryentity\",\"method\":\"setColumnProperty\",\"args\":[\"ischeck\",\"sort\",false]}")));
		// Every row ticked: the header is ticked too.
		view = open("plain", OPERATIONS, "[{\"Id\":\"op1\"},{\"Id\":\"op2\"},{\"Id\":\"\"}]");
		assertEquals(Boolean.TRUE, header(sent(view)));
		// An empty context gives an empty grid.
		view = open("plain", "[]", "[]");
		assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
	}

	@Test
	void networkOperationOfExtendedEntityIsLocked() throws Exception {
		// With itemId bill and op2 in value, row 1 is sent disabled for ischeck.
		FormView view = open("bill", OPERATIONS, "[{\"Id\":\"op2\"}]");
		assertTrue(sent(view).contains(JSON.parseObject("{\"enable\":false,\"row\":1,\"fields\":[\"ischeck\"]}")));
		// Unticking all leaves the disabled row ticked, so the header stays false and the disabled
		// state is sent again.
		view.play("colAllChecked", "entryentity", "ischeck", false);
		assertEquals(Arrays.asList(false, true, false), ticks(view));
		JSONArray sent = sent(view);
		assertEquals(Boolean.FALSE, header(sent));
		assertTrue(sent.contains(JSON.parseObject("{\"enable\":false,\"row\":1,\"fields\":[\"ischeck\"]}")), "bound again");
		// Clicking the disabled row does not toggle it.
		view.play("rowClick", "entryentity", 1);
		assertEquals(Arrays.asList(false, true, false), ticks(view));
		// Ticking all still ticks every row, the disabled one included, so the header becomes
		// true.
		view.play("colAllChecked", "entryentity", "ischeck", true);
		assertEquals(Arrays.asList(true, true, true), ticks(view));
		assertEquals(Boolean.TRUE, header(sent(view)));
	}

	@Test
	void otherDevTypeLocksNothing() throws Exception {
		// With plain, nothing is disabled, so no enable key appears in the output. Unticking all
		// then clears every row, and a row click ticks row 1 again.
		FormView view = open("plain", OPERATIONS, "[{\"Id\":\"op2\"}]");
		assertFalse(sent(view).toJSONString().contains("enable"));
		view.play("colAllChecked", "entryentity", "ischeck", false);
		assertEquals(Arrays.asList(false, false, false), ticks(view));
		view.play("rowClick", "entryentity", 1);
		assertEquals(Arrays.asList(false, true, false), ticks(view));
	}

	@Test
	void rowClickTogglesTickAndHeaderFollows() throws Exception {
		FormView view = open("plain", OPERATIONS, "[{\"Id\":\"op1\"},{\"Id\":\"op2\"}]");
		// Drains the opening output so that header sees only what each click sends.
		sent(view);
		// Rows 0 and 1 start ticked. Clicking row 2 makes all three ticked and the header true,
		// and a second click unticks it and drops the header to false.
		view.play("rowClick", "entryentity", 2);
		assertEquals(Arrays.asList(true, true, true), ticks(view));
		assertEquals(Boolean.TRUE, header(sent(view)));
		view.play("rowClick", "entryentity", 2);
		assertEquals(Arrays.asList(true, true, false), ticks(view));
		assertEquals(Boolean.FALSE, header(sent(view)));
		// A row index of -1 changes no tick and sends no header.
		view.play("rowClick", "entryentity", -1);
		assertEquals(Arrays.asList(true, true, false), ticks(view));
		assertNull(header(sent(view)));
	}

	@Test
	@SuppressWarnings("unchecked")
	void okReturnsTickedOperationsWithAliasAndCloses() throws Exception {
		// op2 and the operation with the empty Id are ticked, so the alias is submit,audit in grid
		// order.
		FormView view = open("bill", OPERATIONS, "[{\"Id\":\"op2\"},{\"Id\":\"\"}]");
		view.play("click", "btnok");
		assertTrue(view.isClosed());
		Map<String, Object> returned = (Map<String, Object>)view.getReturnedData();
		assertEquals(Arrays.asList("bill", "Entity", "ops", "submit,audit"), Arrays.asList(returned.get("itemId"),
			returned.get("metaType"), returned.get("propertyName"), returned.get("alias")));
		List<Map<String, Object>> value = (List<Map<String, Object>>)returned.get("value");
		// Each returned item is typed NetCtrlOperation in group default_netctrl, with OperationKey
		// equal to Key.
		assertEquals(JSON.parseObject("{\"Id\":\"op2\",\"_Type_\":\"NetCtrlOperation\",\"GroupId\":\"default_netctrl\","
			+ "\"OperationKey\":\"submit\",\"Key\":\"submit\"}"), new JSONObject(value.get(0)));
		// The empty Id is replaced by one that is 16 characters long.
		assertEquals(16, value.get(1).get("Id").toString().length());
		assertEquals("audit", value.get(1).get("Key"));
		// With more than 16 rows, the operations still come back in grid order.
		StringBuilder many = new StringBuilder("[{\"Operations\":[");
		// Builds op0 to op19 with keys k0 to k19, one row each.
		for (int i = 0; i < 20; i++) {
			many.append(i == 0 ? "" : ",").append("{\"Id\":\"op").append(i).append("\",\"Key\":\"k").append(i).append("\"}");
		}
		// value lists op17, op5, op0, yet the alias follows grid rows: k0,k5,k17.
		view = open("plain", many.append("]}]").toString(), "[{\"Id\":\"op17\"},{\"Id\":\"op5\"},{\"Id\":\"op0\"}]");
		view.play("click", "btnok");
		assertEquals("k0,k5,k17", ((Map<String, Object>)view.getReturnedData()).get("alias"));
		// OK on an empty grid returns an empty value list and an empty alias, then the form
		// closes.
		view = open("bill", "[]", "[]");
		view.play("click", "btnok");
		assertEquals(Collections.emptyList(), ((Map<String, Object>)view.getReturnedData()).get("value"));
		assertEquals("", ((Map<String, Object>)view.getReturnedData()).get("alias"));
	}
}
