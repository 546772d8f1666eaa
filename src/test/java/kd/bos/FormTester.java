package kd.bos;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.host.HostData;

/** Opens a form on fresh test data, as the host does, and reads what it sent to the client. */
public final class FormTester {

    private FormTester() {
    }

    /** params: custom param names and values, in pairs. */
    public static FormView open(String formId, String parentFormId, Object... params) throws Exception {
        // Host data is reloaded on every open, so row changes made by one test do not carry into
        // the next.
        HostData.load(Paths.get(FormTester.class.getResource("/host.json").toURI()));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setParentFormId(parentFormId);
        // params must come in name and value pairs. An odd count fails on the last name.
        for (int i = 0; i < params.length; i += 2) {
            parameter.getCustomParams().put((String)params[i], params[i + 1]);
        }
        FormView view = new FormView(parameter);
        view.start();
        return view;
    }

    /** What went to the client since the last call, as JSON. */
    public static JSONArray sent(FormView view) {
        // Circular reference detection is off, so objects that repeat appear in full instead of as
        // $ref.
        JSONArray sent = JSON.parseArray(JSON.toJSONString(view.getClientLog(), SerializerFeature.DisableCircularReferenceDetect));
        // Clearing the log makes the next call return only what was sent after this one.
        view.getClientLog().clear();
        return sent;
    }

    /** The data of the last action sent to the client. */
    public static JSONObject lastData(FormView view) {
        JSONArray sent = sent(view);
        // Something must have been sent, because an empty log fails at index -1.
        return sent.getJSONObject(sent.size() - 1).getJSONObject("data");
    }

    /** The ids of a list of items. */
    public static List<String> ids(JSONArray items) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            ids.add(items.getJSONObject(i).getString("id"));
        }
        return ids;
    }
}
