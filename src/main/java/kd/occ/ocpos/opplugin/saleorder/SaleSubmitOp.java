/*
 * Writes quantities back to source retail orders when a retail order is submitted. It first
 * registers the fields it reads so they are loaded with the bill. At the start of the transaction
 * it writes back gift quantities for the converted-sale, guide and group bill types. At the end of
 * the transaction it handles only converted-sale bills that have a source bill and do not have the
 * not-confirm flag set. For these it groups delivered quantities by source order and delivery row,
 * writes them to each source order, and then updates return lines when the bill has gift lines.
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
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocpos.business.saleorder.SaleOrderWriteBackHelper;
import kd.occ.ocpos.common.enums.BillTypeEnum;

/**
 * @Description 零售开单提交时回写源单
 */
public class SaleSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e){
        // Every field that the handlers below read, on the header, goods entries or nested
        // delivery rows, is registered here so that it is loaded with the bill.
        e.getFieldKeys().add("basebilltype");
        e.getFieldKeys().add("notconfirm");
        e.getFieldKeys().add("sourcebillid");
        e.getFieldKeys().add("goodsentryentity.srcbillentryid");
        e.getFieldKeys().add("goodsentryentity.ispresent");//是否赠品
        e.getFieldKeys().add("goodsentryentity.notbookpresent");
        e.getFieldKeys().add("goodsentryentity.gifttype");
        e.getFieldKeys().add("goodsentryentity.saleqty");
        e.getFieldKeys().add("goodsentryentity.inisrcseq");//赠品关联的零售开单行号
        e.getFieldKeys().add("goodsentryentity.srcseq");//原零售开单行号
        e.getFieldKeys().add("goodsentryentity.entrysrcbillid");
        e.getFieldKeys().add("salesorderdelivery.srcdeliveryentryid");
        e.getFieldKeys().add("salesorderdelivery.deliversaleqty");

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities != null && dataEntities.length > 0) {
            for (DynamicObject dataEntity : dataEntities) {
                long billTypeId = DynamicObjectUtils.getPkValue(dataEntity, "basebilltype");
                // Converted-sale bills pass their bill type id to the gift write-back, while guide
                // and group bills share a helper that takes no type.
                if (billTypeId == BillTypeEnum.CVTSALE.getId()) {
                    SaleOrderWriteBackHelper.updateSrcGiftQty(dataEntity, billTypeId, Boolean.TRUE);
                }
                else if(billTypeId == BillTypeEnum.GUIDE.getId() || billTypeId == BillTypeEnum.GROUP.getId()){
                    SaleOrderWriteBackHelper.updateGuideSrcGiftQty(dataEntity, Boolean.TRUE);
                }
            }
        }
    }


    /**
     * @Description 服务-提交后，更新数量
     * @param e
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities != null && dataEntities.length > 0) {
            for (DynamicObject dataEntity : dataEntities) {
                //当前单据类型
                long baseBillTypeId = DynamicObjectUtils.getPkValue(dataEntity, "basebilltype");
                if (baseBillTypeId == BillTypeEnum.CVTSALE.getId()) {
                    //源头单据
                    long sourceBillId = dataEntity.getLong("sourcebillid");
                    // Bills with no source bill id (zero or negative) are skipped entirely,
                    // including the return-line update.
                    if (sourceBillId <= 0L){
                        continue;
                    }
                    // The header source bill is loaded before the entries are checked, so it is
                    // loaded even when the bill has no goods lines.
                    DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(sourceBillId, "ocpos_saleorder");
                    DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection("goodsentryentity");
                    if (CollectionUtils.isEmpty(entryEntities)) continue;
                    boolean bNotConfirm = DynamicObjectUtils.getBoolean(dataEntity, "notconfirm");
                    // Both write-backs are skipped when the not-confirm flag is set.
                    if (!bNotConfirm)//源头为零售订单 需要更新零售订单
                    {
                        //提交后更新零售订单已销售数量
                        updateSourceBillQty(entryEntities, sourceBill);
                        //有赠品时更新源单赠品的退货行
                        updateSourceBillCvtSendEntry(dataEntity, entryEntities);
                    }
                }
            }
        }
    }

    /**
    * @Description 更新零售订单上已销售数量
    * @param entryEntities
     * @param sourceBill
    */
    private void updateSourceBillQty(DynamicObjectCollection entryEntities, DynamicObject sourceBill){
        // The outer key is each line's own source retail order id. The inner map goes from the
        // source delivery row id to the delivered quantity, so one bill can update several source
        // orders.
        Map<Long, Map<Long, BigDecimal>> sourceBillIdDeliveryIdQtyMap = new HashMap<>(0);
        for (DynamicObject entryEntity : entryEntities) {
            DynamicObjectCollection deliveryEntities = entryEntity.getDynamicObjectCollection("salesorderdelivery");
            if (CollectionUtils.isEmpty(deliveryEntities)) continue;
            //关联的零售订单
            long entrySrcBillId = entryEntity.getLong("entrysrcbillid");
            Map<Long, BigDecimal> deliveryQtyMap = sourceBillIdDeliveryIdQtyMap.get(entrySrcBillId);
            if (deliveryQtyMap == null)
                deliveryQtyMap = new HashMap<>(0);
            for (DynamicObject deliveryEntity : deliveryEntities) {
                //零售订单行ID
                long srcDeliveryEntryId = deliveryEntity.getLong("srcdeliveryentryid");
                BigDecimal deliverSaleQty = deliveryEntity.getBigDecimal("deliversaleqty");
                // Quantities are put, not added: if two lines of the same source order point to
                // delivery row 77 with 2 and then 3, the map keeps only 3.
                deliveryQtyMap.put(srcDeliveryEntryId, deliverSaleQty);
            }
            sourceBillIdDeliveryIdQtyMap.put(entrySrcBillId, deliveryQtyMap);
        }
        if (sourceBillIdDeliveryIdQtyMap.size() > 0) {
            for (Map.Entry<Long, Map<Long, BigDecimal>> entry : sourceBillIdDeliveryIdQtyMap.entrySet()) {
                long entrySrcBillId = entry.getKey();
                Map<Long, BigDecimal> deliveryQtyMap = entry.getValue();

                DynamicObject entrySrcBill;
                // The already loaded header source bill is reused when its id matches, and any
                // other source order is loaded by id.
                if (entrySrcBillId == DynamicObjectUtils.getPkValue(sourceBill))
                    entrySrcBill = sourceBill;
                else {
                    entrySrcBill = BusinessDataServiceHelper.loadSingle(entrySrcBillId, "ocpos_saleorder");
                }
                //零售订单单据更新已销售数量
                SaleOrderWriteBackHelper.updateSaleOrderToSaleQty(entrySrcBill, deliveryQtyMap);
            }
        }

    }


    /**
    * @Description 更新退货行，更新开单已退货数量
    * @param dataEntity
     * @param entryEntities
    */
    private void updateSourceBillCvtSendEntry(DynamicObject dataEntity, DynamicObjectCollection entryEntities){
        boolean isExistPresent = false;
        Map<Integer, DynamicObject> iniSrcSeqRetGoodsEntity = new HashMap<>(entryEntities.size());
        for (DynamicObject entryEntity : entryEntities) {
            int iniSrcSeq = DynamicObjectUtils.getInt(entryEntity, "inisrcseq");
            // A zero associated sequence falls back to the line's own source sequence, so older
            // orders without gift links still match return lines by line number.
            if (iniSrcSeq == 0)
                iniSrcSeq = entryEntity.getInt("srcseq");//老零售订单-无关联关系，按商品行号关联更新退货行
            // Lines sharing a sequence number overwrite each other, and the last one is kept.
            iniSrcSeqRetGoodsEntity.put(iniSrcSeq, entryEntity);
            boolean isPresent = entryEntity.getBoolean("ispresent");
            boolean notBookPresent = entryEntity.getBoolean("notbookpresent");
            // The update runs only if at least one gift line is not marked as an unbooked gift;
            // non-gift lines are still put into the map.
            if (isPresent) {
                if (notBookPresent) {
                    continue;
                }else
                    isExistPresent = true;
            }
        }

        // The bill, the sequence map, a factor of one and the gift discount amount field name are
        // passed to the helper that updates the return lines.
        if (isExistPresent && iniSrcSeqRetGoodsEntity.size() > 0)
            SaleOrderWriteBackHelper.updateSaleOrderRetSendEntry(dataEntity, iniSrcSeqRetGoodsEntity, BigDecimal.ONE, "giftdiscountamount");
    }
}
