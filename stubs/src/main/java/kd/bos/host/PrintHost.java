// Part of the host platform stand-in (kd.bos host), not the platform itself: the print host that
// hands a bill's data sources to a print plug-in and prints what they hold afterwards.
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractPrintServicePlugin;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;

/**
 * 打印：数据源为单据本身、商品明细goodsentryentity、结算明细finentity
 */
public class PrintHost {

    public static JSONObject print(AbstractPrintServicePlugin plugin, String entity, Object id, List<String> messages) {
        DynamicObject bill = Store.load(entity, id);
        if (bill == null) {
            messages.add("bill not found: " + entity + " " + id);
            return null;
        }
        Map<String, List<DynamicObject>> dataSources = new LinkedHashMap<>();
        dataSources.put(entity, new ArrayList<>(List.of(bill)));
        dataSources.put("goodsentryentity", new ArrayList<>(bill.getDynamicObjectCollection("goodsentryentity")));
        dataSources.put("finentity", new ArrayList<>(bill.getDynamicObjectCollection("finentity")));
        JSONObject printed = new JSONObject(true);
        try {
            for (Map.Entry<String, List<DynamicObject>> dataSource : dataSources.entrySet()) {
                CustomPrintDataEntitiesArgs args = new CustomPrintDataEntitiesArgs(dataSource.getKey(), dataSource.getValue());
                plugin.customPrintDataEntities(args);
                printed.put(dataSource.getKey(), Json.toJson(args.getDataEntities()));
            }
        } catch (RuntimeException ex) {
            messages.add(ex.getMessage());
            return null;
        }
        return printed;
    }
}
