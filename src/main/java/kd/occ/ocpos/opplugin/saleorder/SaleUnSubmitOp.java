/*
 * Reverses what a retail sale order's submit wrote back when that submit is undone. Field
 * preparation loads the header, goods entry and delivery entry fields that the later steps read.
 * Before the transaction's work, gift quantities are written back with Boolean.FALSE: one helper
 * handles the CVTSALE base bill type, and another handles GUIDE or GROUP. At transaction end, a
 * CVTSALE bill with a positive source bill id, goods entries and notconfirm unset has its
 * delivered quantities and gift entries reversed on source orders. Every bill then gets sale
 * status "A" and is saved.
 */
package kd.occ.ocpos.opplugin.saleorder;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocpos.business.saleorder.SaleOrderWriteBackHelper;
import kd.occ.ocpos.common.enums.BillTypeEnum;

/**
 * 零售订单撤销提交操作插件
 */
public class SaleUnSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Each key added here is read later in this class or by SaleOrderWriteBackHelper; a field
        // left out here may be absent from the bills the later steps receive.
        e.getFieldKeys().add("basebilltype");
        e.getFieldKeys().add("notconfirm");
        e.getFieldKeys().add("sourcebillid");
        //关闭状态
        e.getFieldKeys().add("closestatus");
        //销售状态
        e.getFieldKeys().add("salestatus");
        e.getFieldKeys().add("goodsentryentity.srcbillentryid");
        e.getFieldKeys().add("goodsentryentity.ispresent");
        e.getFieldKeys().add("goodsentryentity.notbookpresent");
        e.getFieldKeys().add("goodsentryentity.gifttype");
        e.getFieldKeys().add("goodsentryentity.saleqty");
        e.getFieldKeys().add("goodsentryentity.inisrcseq");
        e.getFieldKeys().add("goodsentryentity.srcseq");
        e.getFieldKeys().add("goodsentryentity.entrysrcbillid");
        e.getFieldKeys().add("salesorderdelivery.srcdeliveryentryid");
        e.getFieldKeys().add("salesorderdelivery.deliversaleqty");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if (!(dataEntities != null && dataEntities.length > 0)) {
            return;
        }
        for (DynamicObject billObj : dataEntities) {
            // The base bill type id chooses the gift writeback, and a type other than CVTSALE,
            // GUIDE or GROUP gets none here.
            long baseBillTypeId = DynamicObjectUtils.getPkValue(billObj, "basebilltype");
            if (baseBillTypeId == BillTypeEnum.CVTSALE.getId()) {
                SaleOrderWriteBackHelper.updateSrcGiftQty(billObj, baseBillTypeId, Boolean.FALSE);
            } else if (baseBillTypeId == BillTypeEnum.GUIDE.getId() || baseBillTypeId == BillTypeEnum.GROUP.getId()) {
                SaleOrderWriteBackHelper.updateGuideSrcGiftQty(billObj, Boolean.FALSE);
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        if (!(dataEntities != null && dataEntities.length > 0)) {
            return;
        }
        // Each bill is saved on its own through updateBillSaleStatus, so n bills make n update
        // calls.
        for (DynamicObject billObj : dataEntities) {
            long baseBillTypeId = DynamicObjectUtils.getPkValue(billObj, "basebilltype");
            //转送货单,恢复已发货数量
            if (baseBillTypeId == BillTypeEnum.CVTSALE.getId()) {
                // A zero source bill id means no source order, so only the sale status reset below
                // applies to the bill.
                long sourceBillId = billObj.getLong("sourcebillid");
                if (sourceBillId > 0) {
                    DynamicObjectCollection entryEntities = billObj.getDynamicObjectCollection("goodsentryentity");
                    if (!CollectionUtils.isEmpty(entryEntities)) {
                        //通过源单pk获取单据对象
                        DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(sourceBillId, "ocpos_saleorder");
                        //操作结果:未确认
                        boolean bNotConfirm = billObj.getBoolean("notconfirm");
                        // When notconfirm is true nothing is written back to source orders for
                        // this bill, and only its sale status is reset.
                        if (!bNotConfirm) {
                            //冲回源销售订单的发货数量
                            updateSourceBillQty(entryEntities, sourceBill);
                            //更新原订单上赠品相关分录
                            updateSourceBillCvtSendEntry(billObj, entryEntities);
                        }
                    }
                }
            }
            //更新当前销售单销售状态为A
            updateBillSaleStatus(billObj);
        }
    }

    /**
     * 按配送分录的发货数量取负值回写源销售订单
     * @param entryEntities
     * @param sourceBill
     */
    private void updateSourceBillQty(DynamicObjectCollection entryEntities, DynamicObject sourceBill) {
        // Groups negated delivery quantities first by the source order each goods entry points to
        // (entrysrcbillid), then by source delivery entry id; a delivery entry id repeated under
        // the same source order keeps only the last quantity.
        Map<Long, Map<Long, BigDecimal>> sourceBillIdDeliveryIdQtyMap = new HashMap<>(0);
        for (DynamicObject entryEntity : entryEntities) {
            DynamicObjectCollection deliveryEntities = entryEntity.getDynamicObjectCollection("salesorderdelivery");
            if (CollectionUtils.isEmpty(deliveryEntities)) {
                continue;
            }
            long entrySrcBillId = entryEntity.getLong("entrysrcbillid");
            Map<Long, BigDecimal> deliveryQtyMap = sourceBillIdDeliveryIdQtyMap.get(entrySrcBillId);
            if (deliveryQtyMap == null) {
                deliveryQtyMap = new HashMap<>(0);
            }
            for (DynamicObject deliveryEntity : deliveryEntities) {
                long srcDeliveryEntryId = deliveryEntity.getLong("srcdeliveryentryid");
                BigDecimal deliverSaleQty = deliveryEntity.getBigDecimal("deliversaleqty");
                // Negating gives the reversal amount; a delivered quantity of 3 is passed to the
                // helper as -3.
                deliveryQtyMap.put(srcDeliveryEntryId, deliverSaleQty.negate());
            }
            sourceBillIdDeliveryIdQtyMap.put(entrySrcBillId, deliveryQtyMap);
        }
        if (sourceBillIdDeliveryIdQtyMap.size() > 0) {
            for (Map.Entry<Long, Map<Long, BigDecimal>> entry : sourceBillIdDeliveryIdQtyMap.entrySet()) {
                long entrySrcBillId = entry.getKey();
                Map<Long, BigDecimal> deliveryQtyMap = entry.getValue();
                DynamicObject entrySrcBill;
                // The source order the caller already loaded is reused when the ids match; any
                // other source order id is loaded separately.
                if (entrySrcBillId == DynamicObjectUtils.getPkValue(sourceBill)) {
                    entrySrcBill = sourceBill;
                } else {
                    entrySrcBill = BusinessDataServiceHelper.loadSingle(entrySrcBillId, "ocpos_saleorder");
                }
                // One helper call per distinct source order, carrying all of its delivery entry
                // quantities at once.
                SaleOrderWriteBackHelper.updateSaleOrderToSaleQty(entrySrcBill, deliveryQtyMap);
            }
        }
    }

    //撤销需要回写销售状态
    private void updateBillSaleStatus(DynamicObject billObj) {
        // The status is set on the in-memory bill and then saved inside the end of the operation
        // transaction.
        billObj.set("salestatus", "A");
        SaveServiceHelper.update(billObj);
    }

    /**
     * 更新原订单相关分录
     * @param billObj 订货单
     * @param entryEntities 转送货单分录
     */
    private void updateSourceBillCvtSendEntry(DynamicObject billObj, DynamicObjectCollection entryEntities) {
        boolean isExistPresent = false;
        // Keys are sequence numbers from the source order (inisrcseq, or srcseq when that is 0);
        // two entries with the same key leave only the later one in the map.
        Map<Integer, DynamicObject> iniSrcSeqRetGoodsEntity = new HashMap<>(entryEntities.size());
        //将原始行号作为key建立分录映射，原始行号为0时取源行号
        for (DynamicObject entryEntity : entryEntities) {
            int iniSrcSeq = DynamicObjectUtils.getInt(entryEntity, "inisrcseq");
            if (iniSrcSeq == 0) {
                iniSrcSeq = entryEntity.getInt("srcseq");
            }
            iniSrcSeqRetGoodsEntity.put(iniSrcSeq, entryEntity);
            //赠品分录标记
            boolean isPresent = entryEntity.getBoolean("ispresent");
            boolean notBookPresent = entryEntity.getBoolean("notbookpresent");
            // The writeback below runs only when at least one entry is a present not marked
            // notbookpresent, yet every entry still goes into the map.
            if (isPresent && !notBookPresent) {
                isExistPresent = true;
            }
        }
        // With no such present entry nothing is written back; otherwise the whole map goes to the
        // helper with factor -1 and the giftdiscountamount key.
        if (isExistPresent && iniSrcSeqRetGoodsEntity.size() > 0) {
            //撤销时按系数-1回写
            SaleOrderWriteBackHelper.updateSaleOrderRetSendEntry(billObj, iniSrcSeqRetGoodsEntity, new BigDecimal(-1), "giftdiscountamount");
        }
    }
}
