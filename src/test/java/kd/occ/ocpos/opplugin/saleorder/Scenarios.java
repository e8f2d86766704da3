/*
 * Test helpers that parse a JSON scenario with its field order kept, pass it to Main.run, and then
 * read the returned result. Bills are read by entity from its "store" object, a single bill by id,
 * entry rows by index, and the "messages" list.
 */
package kd.occ.ocpos.opplugin.saleorder;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.host.Main;

/**
 * Runs a JSON scenario through the start, as `kd.bos.host.Main` does, and reads its output.
 */
public final class Scenarios {

    private Scenarios() {
    }

    public static JSONObject run(String scenario) {
        try {
            // Feature.OrderedField keeps the scenario's keys in the order they were written.
            return Main.run(JSON.parseObject(scenario, Feature.OrderedField));
        } catch (ReflectiveOperationException ex) {
            // Reflective failures are rethrown unchecked, so tests need no throws clause.
            throw new IllegalStateException(ex);
        }
    }

    /** The stored bills of an entity after the run. */
    public static List<JSONObject> bills(JSONObject result, String entity) {
        JSONArray bills = result.getJSONObject("store").getJSONArray(entity);
        // An entity with no stored bills gives an empty list, not null.
        return bills == null ? List.of() : bills.toJavaList(JSONObject.class);
    }

    /** The stored bill of an entity with that id. */
    public static JSONObject bill(JSONObject result, String entity, long id) {
        // The first bill with a matching id wins. A missing id fails the test, naming the entity
        // and id.
        return bills(result, entity).stream().filter(bill -> bill.getLongValue("id") == id).findFirst()
                .orElseThrow(() -> new AssertionError(entity + " " + id + " not stored"));
    }

    /** Row `index` of an entry of a bill or row. */
    public static JSONObject row(JSONObject owner, String entry, int index) {
        return owner.getJSONArray(entry).getJSONObject(index);
    }

    public static List<String> messages(JSONObject result) {
        return result.getJSONArray("messages").toJavaList(String.class);
    }
}
