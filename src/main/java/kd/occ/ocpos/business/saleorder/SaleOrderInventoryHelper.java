/*
 * Holds two independent reservation schemes for a retail order. Oversale occupancy adds each goods
 * row's base quantity to the occupied amount on its oversale policy entry, and release subtracts
 * it. Stock reservation raises reserveqty on im_invbalance rows for unreserved delivery rows, and
 * removal lowers it again while flipping the delivery rows' reserved flags. Both sides find their
 * target the same way, through getOverSalePolicyRow and getStockFilter, so an occupy and its
 * matching release must see the same row values to balance. Results carry success and, on failure,
 * errormsg.
 */
package kd.occ.ocpos.business.saleorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * 零售订单库存：超卖策略占用/释放，库存（im_invbalance）预留占用/释放。
 * 结果为 JSONObject：success、errormsg
 */
public class SaleOrderInventoryHelper {

    /**
     * 超卖占用：商品行的 baseunitqty 加到超卖策略分录的已占用数量 occupyqty，超过 oversaleqty 时失败
     */
    public static JSONObject overSaleOccupancy(DynamicObject bill) {
        JSONObject result = new JSONObject();
        result.put("success", true);
        for (DynamicObject goodsRow : bill.getDynamicObjectCollection("goodsentryentity")) {
            // Goods rows whose policy or policy entry cannot be found are skipped.
            DynamicObject policyRow = getOverSalePolicyRow(goodsRow);
            if (policyRow == null) {
                continue;
            }
            BigDecimal occupyQty = policyRow.getBigDecimal("occupyqty").add(goodsRow.getBigDecimal("baseunitqty"));
            // Reaching the limit exactly is allowed: occupied 8 plus 2 against an oversaleqty of
            // 10 passes, while 8 plus 3 fails.
            if (occupyQty.compareTo(policyRow.getBigDecimal("oversaleqty")) > 0) {
                result.put("success", false);
                result.put("errormsg", String.format("单据%s商品明细第%d行超出超卖数量",
                        bill.getString("billno"), goodsRow.getInt("seq")));
                return result;
            }
            policyRow.set("occupyqty", occupyQty);
            // Each passing row is saved immediately, before the next goods row is checked.
            SaveServiceHelper.update(policyRow);
        }
        return result;
    }

    /**
     * 超卖释放：从超卖策略分录的已占用数量 occupyqty 减去商品行的 baseunitqty
     */
    public static JSONObject overSaleRelease(DynamicObject bill) {
        for (DynamicObject goodsRow : bill.getDynamicObjectCollection("goodsentryentity")) {
            DynamicObject policyRow = getOverSalePolicyRow(goodsRow);
            if (policyRow != null) {
                policyRow.set("occupyqty", policyRow.getBigDecimal("occupyqty").subtract(goodsRow.getBigDecimal("baseunitqty")));
                SaveServiceHelper.update(policyRow);
            }
        }
        // Release returns success true every time, even when no goods row has a policy.
        JSONObject result = new JSONObject();
        result.put("success", true);
        return result;
    }

    /**
     * 商品行的超卖策略（ocpos_oversalepolicy）分录行，保存该行即保存策略；商品行没有超卖策略时为 null
     */
    private static DynamicObject getOverSalePolicyRow(DynamicObject goodsRow) {
        // An id of 0 means the goods row has no oversale policy.
        long policyId = DynamicObjectUtils.getLong(goodsRow, "oversalepolicyid");
        if (policyId == 0L) {
            return null;
        }
        long policyEntryId = DynamicObjectUtils.getLong(goodsRow, "oversalepolicyentryid");
        // The whole policy is loaded, so saving the returned entry row saves the policy with it.
        // The entry is matched by primary key against oversalepolicyentryid.
        DynamicObject policy = BusinessDataServiceHelper.loadSingle(policyId, "ocpos_oversalepolicy");
        return policy.getDynamicObjectCollection("entryentity").stream()
                .filter(row -> DynamicObjectUtils.getPkValue(row) == policyEntryId).findFirst().orElse(null);
    }

    /**
     * 预留占用：每个未预留的交付行要有一行库存（物料、仓库，有批号时含批号）的可用数量
     * baseqty − reserveqty 足够 deliverybaseunitqty。先校验全部交付行，有一行不足则不做任何修改；
     * 全部足够时增加库存预留数量、标记交付行已预留并保存
     */
    public static JSONObject reserveOccupancy(DynamicObject bill) {
        JSONObject result = new JSONObject();
        // 已加载的库存行（同一行被多个交付行占用时累计）、交付行对应的库存行
        Map<Object, DynamicObject> stocks = new LinkedHashMap<>(0);
        List<DynamicObject> deliveryRows = new ArrayList<>(0);
        for (DynamicObject goodsRow : bill.getDynamicObjectCollection("goodsentryentity")) {
            for (DynamicObject deliveryRow : goodsRow.getDynamicObjectCollection("salesorderdelivery")) {
                // Rows already reserved are skipped, so calling again reserves only new delivery
                // rows.
                if (deliveryRow.getBoolean("deliveryisreserve")) {
                    continue;
                }
                BigDecimal qty = deliveryRow.getBigDecimal("deliverybaseunitqty");
                DynamicObject stock = null;
                for (DynamicObject loaded : BusinessDataServiceHelper.load("im_invbalance", "baseqty,reserveqty",
                        getStockFilter(deliveryRow).toArray())) {
                    // A balance row already adjusted for an earlier delivery row is reused from
                    // the map, so its raised reserveqty counts. For example, with baseqty 10 and
                    // reserveqty 2, a first row of 5 makes reserveqty 7, and a second row of 4
                    // then sees only 3 free and moves on to the next balance row or fails.
                    DynamicObject row = stocks.getOrDefault(loaded.getPkValue(), loaded);
                    // The first balance row with enough free quantity wins; a quantity is never
                    // split across rows.
                    if (row.getBigDecimal("baseqty").subtract(row.getBigDecimal("reserveqty")).compareTo(qty) >= 0) {
                        stock = row;
                        break;
                    }
                }
                if (stock == null) {
                    result.put("success", false);
                    result.put("errormsg", String.format("单据%s商品明细第%d行库存不足，不能预留",
                            bill.getString("billno"), goodsRow.getInt("seq")));
                    // Returning here leaves the balances and delivery flags unsaved.
                    return result;
                }
                // 只改已加载的库存副本，保存前不影响库存
                stock.set("reserveqty", stock.getBigDecimal("reserveqty").add(qty));
                stocks.put(stock.getPkValue(), stock);
                deliveryRows.add(deliveryRow);
            }
        }
        // Flags are set only after every row has passed, and the balances are saved before the
        // bill.
        for (DynamicObject deliveryRow : deliveryRows) {
            deliveryRow.set("deliveryisreserve", true);
            deliveryRow.set("deliveryreserveqty", deliveryRow.getBigDecimal("deliversaleqty"));
            deliveryRow.set("deliveryreservebaseqty", deliveryRow.getBigDecimal("deliverybaseunitqty"));
        }
        SaveServiceHelper.update(stocks.values().toArray(new DynamicObject[0]));
        SaveServiceHelper.update(bill);
        result.put("success", true);
        return result;
    }

    /**
     * 预留释放：已预留的交付行，从其库存行（物料、仓库，有批号时含批号）的 reserveqty 减去
     * deliveryreservebaseqty，清除交付行的预留标识与数量并保存；找不到占用的库存行时失败
     */
    public static JSONObject reserveRemove(DynamicObject bill) {
        JSONObject result = new JSONObject();
        for (DynamicObject goodsRow : bill.getDynamicObjectCollection("goodsentryentity")) {
            for (DynamicObject deliveryRow : goodsRow.getDynamicObjectCollection("salesorderdelivery")) {
                if (!deliveryRow.getBoolean("deliveryisreserve")) {
                    continue;
                }
                BigDecimal qty = deliveryRow.getBigDecimal("deliveryreservebaseqty");
                // The filter also requires reserveqty to be at least the amount being released, so
                // the chosen balance row cannot go below zero.
                QFilter filter = getStockFilter(deliveryRow).and("reserveqty", ">=", qty);
                DynamicObject stock = BusinessDataServiceHelper.loadSingle("im_invbalance", "reserveqty", filter.toArray());
                if (stock == null) {
                    result.put("success", false);
                    result.put("errormsg", String.format("单据%s商品明细第%d行找不到预留的库存",
                            bill.getString("billno"), goodsRow.getInt("seq")));
                    return result;
                }
                stock.set("reserveqty", stock.getBigDecimal("reserveqty").subtract(qty));
                // Each balance row is saved as soon as it is released, while the bill is saved
                // only once after all rows.
                SaveServiceHelper.update(stock);
                deliveryRow.set("deliveryisreserve", false);
                deliveryRow.set("deliveryreserveqty", BigDecimal.ZERO);
                deliveryRow.set("deliveryreservebaseqty", BigDecimal.ZERO);
            }
        }
        SaveServiceHelper.update(bill);
        result.put("success", true);
        return result;
    }

    /**
     * 交付行的库存行（im_invbalance）条件：物料、仓库，有批号时含批号
     */
    private static QFilter getStockFilter(DynamicObject deliveryRow) {
        QFilter filter = new QFilter("material", "=", DynamicObjectUtils.getPkValue(deliveryRow, "deliverymaterial"))
                .and("warehouse", "=", DynamicObjectUtils.getPkValue(deliveryRow, "invid"));
        String lot = deliveryRow.getString("deliverylotnum");
        // A blank lot number leaves the lot out of the filter, so any lot of that material and
        // warehouse matches.
        if (StringUtils.isNotBlank(lot)) {
            filter.and("lot", "=", lot);
        }
        return filter;
    }
}
