/*
 * Stamps delivery rows with their bill id and checks delivery requests against inventory balances.
 * getInventoryInfo sums the free quantity per material and warehouse. exactMatchingDeliveryInfo
 * reuses it one request at a time and turns the stock flag into a pass or fail reply keyed by seq.
 */
package kd.occ.ocpos.business.saleorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 零售单交付信息：交付行单据 id 与库存（im_invbalance）校验
 */
public class SaleOrderDeliveryInfoHelper {

    /**
     * 设置每个交付行的单据 id（billid）为当前单据 id
     */
    public static void setDeliveryBillId(DynamicObject bill, String entityId) {
        for (DynamicObject goodsRow : bill.getDynamicObjectCollection("goodsentryentity")) {
            for (DynamicObject deliveryRow : goodsRow.getDynamicObjectCollection("salesorderdelivery")) {
                // Every delivery row takes the bill's primary key as it stands at call time.
                deliveryRow.set("billid", bill.getPkValue());
            }
        }
    }

    /**
     * 查询库存：每个请求一条回复，回显 customerKey；materialId 在 warehouseId 的可用库存
     * Σ(baseqty − reserveqty) 不少于 baseUnitQty 时 invstatus 为 "1"，否则为 "0"
     */
    public static List<JSONObject> getInventoryInfo(List<JSONObject> params) {
        List<JSONObject> replies = new ArrayList<>(params.size());
        for (JSONObject param : params) {
            QFilter filter = new QFilter("material", "=", param.getLongValue("materialId"))
                    .and("warehouse", "=", param.getLongValue("warehouseId"));
            BigDecimal freeQty = BigDecimal.ZERO;
            for (DynamicObject stock : QueryServiceHelper.query("im_invbalance", "baseqty,reserveqty", filter.toArray())) {
                // Rows are summed across all lots; for example, rows (10, 3) and (5, 0) give 12
                // free, so a request of 12 replies 1 and a request of 13 replies 0. With no
                // balance rows the total stays 0.
                freeQty = freeQty.add(stock.getBigDecimal("baseqty")).subtract(stock.getBigDecimal("reserveqty"));
            }
            JSONObject reply = new JSONObject();
            reply.put("customerKey", param.get("customerKey"));
            // baseUnitQty must be present, since compareTo is called with it.
            reply.put("invstatus", freeQty.compareTo(param.getBigDecimal("baseUnitQty")) >= 0 ? "1" : "0");
            replies.add(reply);
        }
        return replies;
    }

    /**
     * 配送商品库存匹配：每个请求一条回复（seq、success、message），
     * 库存足够或允许负库存销售（isnegativesell）时成功
     */
    public static List<Map<String, Object>> exactMatchingDeliveryInfo(List<Map<String, Object>> params) {
        List<Map<String, Object>> replies = new ArrayList<>(params.size());
        for (Map<String, Object> param : params) {
            JSONObject inventory = getInventoryInfo(Collections.singletonList(new JSONObject(param))).get(0);
            // When stock is enough, the negative-sell flag is not read; otherwise it must be
            // present, because the cast unboxes it.
            boolean success = "1".equals(inventory.getString("invstatus")) || (boolean) param.get("isnegativesell");
            Map<String, Object> reply = new HashMap<>(3);
            reply.put("seq", param.get("seq"));
            reply.put("success", success);
            reply.put("message", success ? "" : "库存不足");
            replies.add(reply);
        }
        return replies;
    }
}
