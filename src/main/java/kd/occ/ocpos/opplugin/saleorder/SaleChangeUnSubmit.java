/*
 * Withdraws the submission of a sale change bill and undoes its effects on the source sale orders.
 * onPreparePropertys makes the header, goods row and delivery row fields below available to the
 * later events. At transaction start, each bill is passed to
 * SaleOrderWriteBackHelper.updateSrcGiftQty with the change bill type id and false. At transaction
 * end, its delivery quantities are grouped by source order and written back through
 * updateSaleOrderReturnQty as negative values.
 */
package kd.occ.ocpos.opplugin.saleorder;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderWriteBackHelper;
import kd.occ.ocpos.common.enums.BillTypeEnum;

public class SaleChangeUnSubmit extends AbstractOperationServicePlugIn {
    /**
     * The field keys listed here are loaded with the bill; the transaction events below read these
     * fields, so a field used there must be added here.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("sourcebillid");
        e.getFieldKeys().add("changeitemtype");
        e.getFieldKeys().add("goodsentryentity.ispresent");
        e.getFieldKeys().add("goodsentryentity.srcbillentryid");
        e.getFieldKeys().add("goodsentryentity.saleqty");
        e.getFieldKeys().add("goodsentryentity.retailprice");
        e.getFieldKeys().add("goodsentryentity.saleoption");
        e.getFieldKeys().add("goodsentryentity.gifttype");
        e.getFieldKeys().add("goodsentryentity.inisrcseq");
        e.getFieldKeys().add("goodsentryentity.srcseq");
        e.getFieldKeys().add("goodsentryentity.entrysrcbillid");
        e.getFieldKeys().add("salesorderdelivery.srcdeliveryentryid");
        e.getFieldKeys().add("salesorderdelivery.deliversaleqty");
        e.getFieldKeys().add("salesorderdelivery.deliverystatus");
        e.getFieldKeys().add("salesorderdelivery.wbsrcdeliverstatus");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // A null or empty batch ends the event without calling the helper.
        if (dataEntities == null || dataEntities.length <= 0) {
            return;
        }
        for (DynamicObject dataEntity : dataEntities) {
            // Runs once per bill in the begin-transaction event, before the quantity write-back in
            // endOperationTransaction.
            SaleOrderWriteBackHelper.updateSrcGiftQty(dataEntity, BillTypeEnum.CHANGE.getId(), Boolean.FALSE);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // 撤销提交，更新源头销售单退货数量
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length <= 0) {
            return;
        }
        for (DynamicObject dataEntity : dataEntities) {
            long sourceBillId = dataEntity.getLong("sourcebillid");
            // Bills without a positive header source id skip the write-back entirely, even if
            // their rows reference source orders.
            if (sourceBillId <= 0L) {
                continue;
            }
            DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection("goodsentryentity");
            if (CollectionUtils.isEmpty(entryEntities)) {
                continue;
            }
            // 原交易单单据id->发货单明细id->数量
            Map<Long, Map<Long, BigDecimal>> sourceBillIdDeliveryIdQtyMap = new HashMap<>(0);
            for (DynamicObject entryEntity : entryEntities) {
                String saleOption = entryEntity.getString("saleoption");
                // Rows whose sale option is "1" contribute nothing, which matches the submit
                // validator that also ignores them.
                if (StringUtils.equalsIgnoreCase(saleOption, "1")) {
                    continue;
                }
                DynamicObjectCollection deliveryEntities = entryEntity.getDynamicObjectCollection("salesorderdelivery");
                if (CollectionUtils.isEmpty(deliveryEntities)) {
                    continue;
                }
                long entrysrcbillid = entryEntity.getLong("entrysrcbillid");
                // Rows with delivery data but no row-level source order are dropped, since there
                // is no order to write back to.
                if (entrysrcbillid == 0L) {
                    continue;
                }
                Map<Long, BigDecimal> deliveryQtyMap = sourceBillIdDeliveryIdQtyMap.get(entrysrcbillid);
                // A source order already seen on an earlier row reuses its inner map, so every row
                // pointing at the same order feeds a single write-back call.
                if (deliveryQtyMap == null) {
                    deliveryQtyMap = new HashMap<>(0);
                }
                for (DynamicObject deliveryEntity : deliveryEntities) {
                    long srcDeliveryEntryId = deliveryEntity.getLong("srcdeliveryentryid");
                    BigDecimal deliverSaleQty = deliveryEntity.getBigDecimal("deliversaleqty");
                    // Quantities are stored negated, so a delivery row with 3 is passed as -3; a
                    // repeated delivery entry id keeps only the last row's value rather than a
                    // sum.
                    deliveryQtyMap.put(srcDeliveryEntryId, deliverSaleQty.negate());
                }
                sourceBillIdDeliveryIdQtyMap.put(entrysrcbillid, deliveryQtyMap);
            }
            // 更新源单
            if (sourceBillIdDeliveryIdQtyMap.size() > 0) {
                for (Map.Entry<Long, Map<Long, BigDecimal>> entry : sourceBillIdDeliveryIdQtyMap.entrySet()) {
                    long entrysrcbillid = entry.getKey();
                    Map<Long, BigDecimal> deliveryQtyMap = entry.getValue();
                    // Each distinct source order is loaded once and receives its whole delivery-id
                    // map in one helper call.
                    DynamicObject entrysrcbill = BusinessDataServiceHelper.loadSingle(entrysrcbillid, "ocpos_saleorder");
                    SaleOrderWriteBackHelper.updateSaleOrderReturnQty(entrysrcbill, deliveryQtyMap);
                }
            }
        }
    }
}
