// Part of the host platform stand-in (kd.bos host), not the platform itself: the command-line start
// that loads one JSON scenario into the in-memory store, runs one operation, print or import
// through its plug-in, and prints the result and the store as JSON.
package kd.bos.host;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AbstractPrintServicePlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;

/**
 * 启动：kd.bos.host.Main scenario.json
 */
public class Main {

    public static void main(String[] args) throws Exception {
        JSONObject scenario = JSON.parseObject(Files.readString(Path.of(args[0]), StandardCharsets.UTF_8), Feature.OrderedField);
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        out.println(JSON.toJSONString(run(scenario), SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue));
    }

    /**
     * 运行一个场景，返回 success、messages、（打印的）print、store、links
     */
    public static JSONObject run(JSONObject scenario) throws ReflectiveOperationException {
        Store.reset();
        JSONObject data = scenario.getJSONObject("data");
        if (data != null) {
            for (String entity : data.keySet()) {
                for (Object bill : data.getJSONArray(entity)) {
                    Store.save(Json.toDynamicObject(entity, (JSONObject) bill));
                }
            }
        }
        JSONArray links = scenario.getJSONArray("links");
        if (links != null) {
            for (Object item : links) {
                JSONObject link = (JSONObject) item;
                Store.addLink(link.getString("source"), link.get("sourceId"), link.getString("target"), link.get("targetId"));
            }
        }
        JSONObject cache = scenario.getJSONObject("cache");
        if (cache != null) {
            for (String region : cache.keySet()) {
                cache.getJSONObject(region).forEach(AppCache.get(region)::put);
            }
        }

        JSONObject run = scenario.getJSONObject("run");
        String entity = run.getString("entity");
        Object plugin = run.getString("plugin") == null ? null : Class.forName(run.getString("plugin")).getDeclaredConstructor().newInstance();
        JSONObject result = new JSONObject(true);
        List<String> messages = new ArrayList<>();
        JSONObject printed = null;
        boolean success;
        switch (run.getString("kind") == null ? "operation" : run.getString("kind")) {
            case "print":
                printed = PrintHost.print((AbstractPrintServicePlugin) plugin, entity, run.get("id"), messages);
                success = messages.isEmpty();
                break;
            case "import":
                ImportLogger logger = new ImportLogger();
                List<JSONObject> rows = run.getJSONArray("rows").toJavaList(JSONObject.class);
                ApiResult apiResult = ((BatchImportPlugin) plugin).importData(entity, rows, logger);
                logger.getMessages().forEach((index, rowMessages) -> rowMessages.forEach(message -> messages.add("row " + index + ": " + message)));
                success = apiResult.getSuccess();
                break;
            default:
                List<DynamicObject> bills = new ArrayList<>();
                JSONArray ids = run.getJSONArray("ids");
                if (ids != null) {
                    for (Object id : ids) {
                        DynamicObject bill = Store.load(entity, id);
                        if (bill != null) {
                            bills.add(bill);
                        }
                    }
                }
                JSONArray newBills = run.getJSONArray("bills");
                if (newBills != null) {
                    for (Object bill : newBills) {
                        bills.add(Json.toDynamicObject(entity, (JSONObject) bill));
                    }
                }
                List<AbstractOperationServicePlugIn> plugins = plugin == null ? List.of() : List.of((AbstractOperationServicePlugIn) plugin);
                OperationResult operationResult = OperationEngine.execute(run.getString("operation"), entity, bills.toArray(new DynamicObject[0]), plugins);
                if (operationResult.getMessage() != null) {
                    messages.add(operationResult.getMessage());
                }
                operationResult.getAllErrorOrValidateInfo().forEach(info -> messages.add(info.getMessage()));
                success = operationResult.isSuccess();
                break;
        }
        result.put("success", success);
        result.put("messages", messages);
        if (printed != null) {
            result.put("print", printed);
        }
        JSONObject store = new JSONObject(true);
        for (Map.Entry<String, Map<Long, DynamicObject>> table : Store.tables().entrySet()) {
            if (!table.getValue().isEmpty()) {
                store.put(table.getKey(), Json.toJson(table.getValue().values()));
            }
        }
        result.put("store", store);
        JSONArray storedLinks = new JSONArray();
        for (Object[] link : Store.links()) {
            JSONObject json = new JSONObject(true);
            json.put("source", link[0]);
            json.put("sourceId", link[1]);
            json.put("target", link[2]);
            json.put("targetId", link[3]);
            storedLinks.add(json);
        }
        result.put("links", storedLinks);
        return result;
    }
}
