/*
 * Handles submit of a sale return bill in two stages around the operation's transaction. Inside
 * the transaction, each bill except no-source returns and red-rush bills goes to
 * SaleOrderWriteBackHelper.updateSrcGiftQty with the return bill type and a true flag. When the
 * transaction ends, the delivered quantity of every delivery row is grouped by source sales order
 * and keyed by source delivery row id. Each order is then loaded and its map passed to
 * updateSaleOrderReturnQty, and the return bills are saved. SaleReturnSubmitValidator is
 * registered for the operation and rejects bills whose source delivery status has changed.
 */
package kd.occ.ocpos.opplugin.saleorder;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocpos.business.saleorder.SaleOrderWriteBackHelper;
import kd.occ.ocpos.common.enums.BillTypeEnum;
import kd.occ.ocpos.common.enums.BizTypeEnum;

/**
 * 退货单提交：回写源单赠品数量，更新销售订单退货数量
 */
public class SaleReturnSubmit extends AbstractOperationServicePlugIn {

    /**
     * Declares the fields the operation must load, since later steps read biztype, sourcebillid,
     * srcbillbiztype and the goods and delivery rows from the bill objects; a key left out here
     * may be absent when those reads happen.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Delivery keys carry only the salesorderdelivery prefix, yet the code reads those rows as
        // a child collection of each goods row.
        e.getFieldKeys().add("orderstatus");
        // 单据业务类型
        e.getFieldKeys().add("biztype");
        // 源单ID
        e.getFieldKeys().add("sourcebillid");
        // 源单的业务类型
        e.getFieldKeys().add("srcbillbiztype");

        // 源单分录ID
        e.getFieldKeys().add("goodsentryentity.srcbillentryid");
        // 是否赠品
        e.getFieldKeys().add("goodsentryentity.ispresent");
        // 源单ID
        e.getFieldKeys().add("goodsentryentity.entrysrcbillid");

        // 源单发货明细ID
        e.getFieldKeys().add("salesorderdelivery.srcdeliveryentryid");
        // 数量
        e.getFieldKeys().add("salesorderdelivery.deliversaleqty");
        // 发货状态
        e.getFieldKeys().add("salesorderdelivery.deliverystatus");
        // 来源发货状态
        e.getFieldKeys().add("salesorderdelivery.wbsrcdeliverstatus");
        // 来源订单发货状态
        e.getFieldKeys().add("salesorderdelivery.srcdeliverystatus");


    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The validator compares the delivery status copied onto the return bill with the status
        // now stored on the source order and adds an error to bills where they differ.
        e.addValidator(new SaleReturnSubmitValidator());
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();
        // A null or empty batch has nothing to write back.
        if (dataEntities == null || dataEntities.length <= 0) {
            return;
        }
        for (DynamicObject dataEntity : dataEntities) {
            // 单据业务类型
            String bizType = DynamicObjectUtils.getString(dataEntity, "biztype");
            // 无源退货、冲红单不回写
            if (!StringUtils.equals(bizType, BizTypeEnum.NOSRCRETURN.getValue()) && !StringUtils.equals(bizType, BizTypeEnum.REDRUSH.getValue())) {
                // Every bill whose biztype is neither of the two excluded values reaches here, a
                // null biztype included. The unsubmit plugin makes the same call with FALSE
                // instead of TRUE.
                SaleOrderWriteBackHelper.updateSrcGiftQty(dataEntity, BillTypeEnum.RETURN.getId(), Boolean.TRUE);
            }

        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length <= 0) {
            return;
        }
        for (DynamicObject dataEntity : dataEntities) {
            // 源单id
            long sourceBillId = dataEntity.getLong("sourcebillid");

            // Bills without a positive source bill id get no return-quantity write-back.
            if (sourceBillId <= 0) {
                continue;
            }

            // 源单业务类型
            String srcBizType = dataEntity.getString("srcbillbiztype");
            // 换货单不回写源单
            if (StringUtils.equalsIgnoreCase(srcBizType, BizTypeEnum.CHANGE.getValue())) {
                // The source business type is compared ignoring case, so any casing of the change
                // value skips the bill.
                continue;
            }

            // KEY:源单id、VALUE:发货明细id、数量
            Map<Long, Map<Long, BigDecimal>> sourceBillIdDeliveryIdQtyMap = new HashMap<>(0);
            // The map is built anew for each bill, so quantities from different return bills in
            // one batch are never merged before a write-back call.
            DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection("goodsentryentity");
            for (DynamicObject entryEntity : entryEntities) {

                // 获取销售发货信息 分录
                DynamicObjectCollection deliveryEntities = entryEntity.getDynamicObjectCollection(
                        "salesorderdelivery");
                // A goods row without delivery rows adds nothing, and its source bill gets no map
                // entry unless another row adds one.
                if (CollectionUtils.isEmpty(deliveryEntities)) {
                    continue;
                }

                // 源单ID
                long entrysrcbillid = entryEntity.getLong("entrysrcbillid");
                // 单据发货明细数量
                Map<Long, BigDecimal> deliveryQtyMap = sourceBillIdDeliveryIdQtyMap.get(entrysrcbillid);
                // Goods rows that share a source bill id fill one inner map. Example: rows with
                // source 100 holding deliveries d1=2 and d2=1, a second row with source 100
                // holding d3=4, and a row with source 200 holding d4=3 give {100:{d1:2,d2:1,d3:4},
                // 200:{d4:3}}.
                if (deliveryQtyMap == null) {
                    deliveryQtyMap = new HashMap<>(0);
                }

                // 发货明细循环处理
                for (DynamicObject deliveryEntity : deliveryEntities) {
                    // 发货明细id
                    long srcDeliveryEntryId = deliveryEntity.getLong("srcdeliveryentryid");
                    // 实发数量
                    BigDecimal deliverSaleQty = deliveryEntity.getBigDecimal("deliversaleqty");

                    // The positive delivered quantity is stored. A source delivery id repeated
                    // under the same source bill replaces the earlier quantity rather than adding
                    // to it.
                    deliveryQtyMap.put(srcDeliveryEntryId, deliverSaleQty);
                }

                sourceBillIdDeliveryIdQtyMap.put(entrysrcbillid, deliveryQtyMap);
            }

            // 更新销售订单退货数量
            if (sourceBillIdDeliveryIdQtyMap.size() <= 0) {
                continue;
            }
            for (Map.Entry<Long, Map<Long, BigDecimal>> entry : sourceBillIdDeliveryIdQtyMap.entrySet()) {
                // 源单id
                long entrysrcbillid = entry.getKey();
                // 数量
                Map<Long, BigDecimal> deliveryQtyMap = entry.getValue();
                // 原单单据
                DynamicObject entrysrcbill = BusinessDataServiceHelper.loadSingle(entrysrcbillid,
                        "ocpos_saleorder");
                // One full load of the sales order and one helper call happen per distinct source
                // bill id, so the example above makes two loads.
                SaleOrderWriteBackHelper.updateSaleOrderReturnQty(entrysrcbill, deliveryQtyMap);
            }
        }
        // Saves the whole batch once after the loop, including bills that were skipped by any of
        // the continue branches.
        SaveServiceHelper.update(dataEntities);
    }

}
