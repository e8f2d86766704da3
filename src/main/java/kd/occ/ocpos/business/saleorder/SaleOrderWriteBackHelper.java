/*
 * Writes quantities and statuses from a retail bill back onto the retail orders it came from, or
 * sets them on the bill itself. Quantity writers add deltas onto the delivery, goods or gift rows
 * of a loaded order and save it. Status writers update delivery or sign status, and the delivery
 * one then re-derives order status through getSaleOrderOrderStatus, which reads signstatus. Sign
 * changes must therefore be made before that call for them to count. The sign, order-status and
 * initial-order setters only change memory and leave saving to the caller.
 */
package kd.occ.ocpos.business.saleorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocpos.common.enums.BillTypeEnum;

/**
 * 零售单据回写源单（零售订单）的数量与状态。
 * Delivery rows are the salesorderdelivery rows inside goodsentryentity rows.
 */
public class SaleOrderWriteBackHelper {

    /**
     * 更新零售订单已销售数量：每个交付行 tosaleqty 加上 map 中该行 id 的数量，并保存订单
     */
    public static void updateSaleOrderToSaleQty(DynamicObject order, Map<Long, BigDecimal> qtyByDeliveryId) {
        addDeliveryQty(order, qtyByDeliveryId, "tosaleqty");
    }

    /**
     * 更新零售订单累计退货数量：每个交付行 returnqty 加上 map 中该行 id 的数量，并保存订单
     */
    public static void updateSaleOrderReturnQty(DynamicObject order, Map<Long, BigDecimal> qtyByDeliveryId) {
        addDeliveryQty(order, qtyByDeliveryId, "returnqty");
    }

    /**
     * Shared by both quantity updates; the order is saved even when no row matched.
     */
    private static void addDeliveryQty(DynamicObject order, Map<Long, BigDecimal> qtyByDeliveryId, String qtyField) {
        for (DynamicObject goodsRow : order.getDynamicObjectCollection("goodsentryentity")) {
            for (DynamicObject deliveryRow : goodsRow.getDynamicObjectCollection("salesorderdelivery")) {
                // Delivery rows whose id is not in the map keep their quantity. Map values are
                // deltas, so a negative value lowers the total.
                BigDecimal qty = qtyByDeliveryId.get(DynamicObjectUtils.getPkValue(deliveryRow));
                if (qty != null) {
                    deliveryRow.set(qtyField, deliveryRow.getBigDecimal(qtyField).add(qty));
                }
            }
        }
        SaveServiceHelper.update(order);
    }

    /**
     * 回写源单赠品数量：赠品行的 saleqty 加到（isAdd 为否时减去）源单商品行上，
     * 转销售回写 giftqty，退货、换货回写 retgiftqty；每张源单保存一次
     */
    public static void updateSrcGiftQty(DynamicObject bill, long billTypeId, Boolean isAdd) {
        // Any bill type other than CVTSALE, such as CHANGE or RETURN, writes retgiftqty.
        String qtyField = billTypeId == BillTypeEnum.CVTSALE.getId() ? "giftqty" : "retgiftqty";
        Map<Long, DynamicObject> sourceBills = new HashMap<>(0);
        for (DynamicObject goodsRow : bill.getDynamicObjectCollection("goodsentryentity")) {
            long srcBillId = goodsRow.getLong("entrysrcbillid");
            long srcEntryId = goodsRow.getLong("srcbillentryid");
            // Only gift rows that have both a source bill id and a source entry id are written
            // back.
            if (!goodsRow.getBoolean("ispresent") || srcBillId == 0L || srcEntryId == 0L) {
                continue;
            }
            // isAdd is unboxed here, so it must not be null; false turns a sale quantity of 2 into
            // -2.
            BigDecimal qty = isAdd ? goodsRow.getBigDecimal("saleqty") : goodsRow.getBigDecimal("saleqty").negate();
            // Each source order is loaded once and shared by all gift rows pointing at it, so
            // several rows on one order add up before the single save.
            DynamicObject sourceBill = sourceBills.computeIfAbsent(srcBillId,
                    id -> BusinessDataServiceHelper.loadSingle(id, "ocpos_saleorder"));
            for (DynamicObject srcRow : sourceBill.getDynamicObjectCollection("goodsentryentity")) {
                if (DynamicObjectUtils.getPkValue(srcRow) == srcEntryId) {
                    srcRow.set(qtyField, srcRow.getBigDecimal(qtyField).add(qty));
                }
            }
        }
        SaveServiceHelper.update(sourceBills.values().toArray(new DynamicObject[0]));
    }

    /**
     * 导购、团购开单回写源单赠品数量，与转销售相同
     */
    public static void updateGuideSrcGiftQty(DynamicObject bill, Boolean isAdd) {
        updateSrcGiftQty(bill, BillTypeEnum.CVTSALE.getId(), isAdd);
    }

    /**
     * 回写原销售单（initialbillid，没有时取 sourcebillid）赠品明细的退赠送数量和金额：
     * sendgoodsseq 对应的商品行按系数累加 saleqty 与 amountField
     */
    public static void updateSaleOrderRetSendEntry(DynamicObject bill, Map<Integer, DynamicObject> goodsRowBySeq,
                                                   BigDecimal factor, String amountField) {
        long orderId = DynamicObjectUtils.getLong(bill, "initialbillid");
        if (orderId == 0L) {
            orderId = bill.getLong("sourcebillid");
        }
        DynamicObject order = BusinessDataServiceHelper.loadSingle(orderId, "ocpos_saleorder");
        for (DynamicObject sendRow : order.getDynamicObjectCollection("goodsendentity")) {
            // Gift rows are matched to goods rows by sendgoodsseq; rows with no matching goods row
            // are left unchanged.
            DynamicObject goodsRow = goodsRowBySeq.get(sendRow.getInt("sendgoodsseq"));
            if (goodsRow == null) {
                continue;
            }
            // factor scales both deltas; with a factor of -1 and a goods row with saleqty 2,
            // retsendqty drops by 2.
            sendRow.set("retsendqty", sendRow.getBigDecimal("retsendqty")
                    .add(factor.multiply(goodsRow.getBigDecimal("saleqty"))));
            sendRow.set("retsendamount", sendRow.getBigDecimal("retsendamount")
                    .add(factor.multiply(goodsRow.getBigDecimal(amountField))));
        }
        SaveServiceHelper.update(order);
    }

    /**
     * 订单状态：有交付行且全部已签收（signstatus = D）时为 D，否则保持当前订单状态
     */
    public static String getSaleOrderOrderStatus(DynamicObject bill) {
        boolean hasDelivery = false;
        for (DynamicObject goodsRow : bill.getDynamicObjectCollection("goodsentryentity")) {
            for (DynamicObject deliveryRow : goodsRow.getDynamicObjectCollection("salesorderdelivery")) {
                // Any delivery row not at D returns at once, so a single unsigned row keeps the
                // current status.
                if (!StringUtils.equals(deliveryRow.getString("signstatus"), "D")) {
                    return bill.getString("orderstatus");
                }
                hasDelivery = true;
            }
        }
        // An order with no delivery rows keeps its current status rather than becoming D.
        return hasDelivery ? "D" : bill.getString("orderstatus");
    }

    /**
     * 审核时回写：交付行的发货状态写到源单（持有 srcdeliveryentryid 交付行的零售订单）上，
     * 再重算本单订单状态并保存
     */
    public static void updateSaleOrderAndOtherDeliveryStatus(DynamicObject bill) {
        Map<Long, DynamicObject> statusBySrcDeliveryId = new HashMap<>(0);
        for (DynamicObject goodsRow : bill.getDynamicObjectCollection("goodsentryentity")) {
            for (DynamicObject deliveryRow : goodsRow.getDynamicObjectCollection("salesorderdelivery")) {
                // Only rows linked to a source delivery row and holding a status are copied. When
                // two rows point at the same source row, the later row's status wins.
                long srcDeliveryId = deliveryRow.getLong("srcdeliveryentryid");
                DynamicObject status = deliveryRow.getDynamicObject("deliverystatus");
                if (srcDeliveryId > 0L && status != null) {
                    statusBySrcDeliveryId.put(srcDeliveryId, status);
                }
            }
        }
        if (!statusBySrcDeliveryId.isEmpty()) {
            QFilter filter = new QFilter("goodsentryentity.salesorderdelivery.id", "in", statusBySrcDeliveryId.keySet());
            // Each matching order is updated with the whole map and a null fallback status, so
            // only its rows listed in the map change.
            for (DynamicObject order : BusinessDataServiceHelper.load("ocpos_saleorder", "id", filter.toArray())) {
                updateSaleOrderAndOtherDeliveryStatus(order, statusBySrcDeliveryId, null);
            }
        }
        // The order status is recomputed after the source orders are handled, and then the bill
        // itself is saved.
        bill.set("orderstatus", getSaleOrderOrderStatus(bill));
        SaveServiceHelper.update(bill);
    }

    /**
     * 更新交付行发货状态：map 为空时更新全部交付行，否则只更新 id 在 map 中的行；
     * 取 map 中的状态，没有时取 status，两者都为空则不改；再重算订单状态并保存
     */
    public static void updateSaleOrderAndOtherDeliveryStatus(DynamicObject order, Map<Long, DynamicObject> statusByDeliveryId,
                                                             DynamicObject status) {
        for (DynamicObject goodsRow : order.getDynamicObjectCollection("goodsentryentity")) {
            for (DynamicObject deliveryRow : goodsRow.getDynamicObjectCollection("salesorderdelivery")) {
                long deliveryId = DynamicObjectUtils.getPkValue(deliveryRow);
                // A null map updates every row, while an empty but non-null map updates none,
                // since it contains no id.
                if (statusByDeliveryId != null && !statusByDeliveryId.containsKey(deliveryId)) {
                    continue;
                }
                // A map entry holding null falls back to status; if status is also null, the row
                // keeps its current status.
                DynamicObject newStatus = statusByDeliveryId == null ? null : statusByDeliveryId.get(deliveryId);
                if (newStatus == null) {
                    newStatus = status;
                }
                if (newStatus != null) {
                    deliveryRow.set("deliverystatus", newStatus);
                }
            }
        }
        // Order status is recomputed on every call, even when no row changed.
        order.set("orderstatus", getSaleOrderOrderStatus(order));
        SaveServiceHelper.update(order);
    }

    /**
     * 设置订单状态（只改内存，由调用方保存）；map 留给关联单据，现有调用都传 null
     */
    public static void updateSaleOrderAndOtherOrderStatus(DynamicObject bill, Map<Long, String> statusByBillId, String status) {
        bill.set("orderstatus", status);
    }

    /**
     * 设置交付行签收状态：map 为空时全部交付行，否则 id 在 map 中的行（取 map 中的值，没有时取 status）；
     * 只改内存，由调用方保存
     */
    public static void updateSaleOrderAndOtherSignStatus(DynamicObject bill, Map<Long, String> statusByDeliveryId, String status) {
        for (DynamicObject goodsRow : bill.getDynamicObjectCollection("goodsentryentity")) {
            for (DynamicObject deliveryRow : goodsRow.getDynamicObjectCollection("salesorderdelivery")) {
                long deliveryId = DynamicObjectUtils.getPkValue(deliveryRow);
                // Uses the same selection rule as the delivery status update: a null map means all
                // rows, and an empty map means none.
                if (statusByDeliveryId == null) {
                    deliveryRow.set("signstatus", status);
                } else if (statusByDeliveryId.containsKey(deliveryId)) {
                    String newStatus = statusByDeliveryId.get(deliveryId);
                    deliveryRow.set("signstatus", newStatus == null ? status : newStatus);
                }
            }
        }
    }

    /**
     * 更新交付行序列号主档（bd_snmainfile）的序列号状态并保存
     */
    public static void updateSnMainFile(DynamicObject bill, String snStatus) {
        List<Long> snIds = new ArrayList<>(0);
        for (DynamicObject goodsRow : bill.getDynamicObjectCollection("goodsentryentity")) {
            for (DynamicObject deliveryRow : goodsRow.getDynamicObjectCollection("salesorderdelivery")) {
                long snId = DynamicObjectUtils.getPkValue(deliveryRow, "snmainfile");
                if (snId > 0L) {
                    snIds.add(snId);
                }
            }
        }
        // Only the status field is loaded, and every serial file gets the same status. Delivery
        // rows without a serial file (id 0) are left out.
        DynamicObject[] snMainFiles = BusinessDataServiceHelper.load("bd_snmainfile", "snstatus",
                new QFilter("id", "in", snIds).toArray());
        for (DynamicObject snMainFile : snMainFiles) {
            snMainFile.set("snstatus", snStatus);
        }
        SaveServiceHelper.update(snMainFiles);
    }

    /**
     * 回写初始单分录 entryName：seq 在 map 中的行，字段 field 设为 map 中的值（set 为否时清空）；
     * 只改内存，由调用方保存
     */
    public static void updateIniSouceBillSendValue(DynamicObject initOrder, Map<Integer, Object> valueBySeq, String entryName,
                                                   String field, boolean set, DynamicObject goodsRow, boolean isPromote) {
        for (DynamicObject row : initOrder.getDynamicObjectCollection(entryName)) {
            int seq = row.getInt("seq");
            // Rows are matched by their own seq, the same key that getWriteBillSeqReturnTypeMap
            // puts in its result.
            if (valueBySeq.containsKey(seq)) {
                row.set(field, set ? valueBySeq.get(seq) : null);
            }
        }
    }

    /**
     * 更新源单赠品明细（sendgoodsseq 在 seqs 中）的赠品关闭状态并保存
     */
    public static void updateSourceBillGiftCloseStatus(DynamicObject order, List<Integer> seqs, String status) {
        for (DynamicObject sendRow : order.getDynamicObjectCollection("goodsendentity")) {
            // Matching compares sendgoodsseq against the list of goods row numbers; the order is
            // saved even if no row matched.
            if (seqs.contains(sendRow.getInt("sendgoodsseq"))) {
                sendRow.set("giftclosestatus", status);
            }
        }
        SaveServiceHelper.update(order);
    }
}
