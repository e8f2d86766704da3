/*
 * Audits POS return orders and writes their effects back to the originating sale orders. The
 * property list makes the header, goods-row and delivery fields available, and the added validator
 * rejects returns whose source delivery status has changed. Inside the transaction, each
 * qualifying return gets a recomputed order status, its source orders get delivery, gift-close,
 * ticket, points and promotion send data updated, and the return is saved again. After the
 * transaction commits, the source goods-row ids from all audited returns are passed to the
 * warranty helper.
 */
package kd.occ.ocpos.opplugin.saleorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocpos.business.saleorder.ElectWarrantyHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderWriteBackHelper;
import kd.occ.ocpos.common.enums.BizTypeEnum;

/**
 * @description: 退货单审核插件，
 *               审核时回写源单发货状态、赠品关闭状态及原销售单退赠送明细
 */

public class SaleReturnAudit extends AbstractOperationServicePlugIn {


    /**
     * Includes the header, goods-row and delivery subentry fields that endOperationTransaction,
     * updateSourceBillData and SaleReturnAuditValidator read from the data entities.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        //关联字段
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("ordersource");
        e.getFieldKeys().add("orderstatus");
        e.getFieldKeys().add("salestatus");
        e.getFieldKeys().add("isselfpickup");
        e.getFieldKeys().add("ismergebill");
        e.getFieldKeys().add("biztype");
        e.getFieldKeys().add("sourcebillid");
        e.getFieldKeys().add("receivableamount");
        e.getFieldKeys().add("creator");
        e.getFieldKeys().add("salebranchid");
        e.getFieldKeys().add("setllementid");
        e.getFieldKeys().add("paywaytypeid");
        e.getFieldKeys().add("settlecurrid");
        e.getFieldKeys().add("exchangerate");
        e.getFieldKeys().add("settleamount");
        e.getFieldKeys().add("paytime");
        e.getFieldKeys().add("integralconsum");
        e.getFieldKeys().add("cardno");
        e.getFieldKeys().add("cardtypeid");
        e.getFieldKeys().add("tradereference");
        e.getFieldKeys().add("bankaccountid");
        e.getFieldKeys().add("orderno");
        e.getFieldKeys().add("stmamount");
        e.getFieldKeys().add("settlementrate");
        e.getFieldKeys().add("totalrealamount");
        e.getFieldKeys().add("stillneedtopay");
        e.getFieldKeys().add("srcbillbiztype");
        e.getFieldKeys().add("initialbillid");
        //关联商品明细字段
        e.getFieldKeys().add("goodsentryentity.ispresent");
        e.getFieldKeys().add("goodsentryentity.srcbillentryid");
        e.getFieldKeys().add("goodsentryentity.saleqty");
        e.getFieldKeys().add("goodsentryentity.retailprice");
        e.getFieldKeys().add("goodsentryentity.salesorderdelivery");
        e.getFieldKeys().add("goodsentryentity.gifttype");
        e.getFieldKeys().add("goodsentryentity.inisrcseq");
        e.getFieldKeys().add("goodsentryentity.srcseq");
        e.getFieldKeys().add("goodsentryentity.adretgiftdiscamount");
        e.getFieldKeys().add("goodsentryentity.entrysrcbillid");
        e.getFieldKeys().add("goodsentryentity.isbook");
        //商品行发货明细字段
        e.getFieldKeys().add("salesorderdelivery.snmainfile");
        e.getFieldKeys().add("salesorderdelivery.srcdeliveryentryid");
        e.getFieldKeys().add("salesorderdelivery.deliverystatus");
        e.getFieldKeys().add("salesorderdelivery.wbsrcdeliverstatus");
        e.getFieldKeys().add("salesorderdelivery.srcdeliverystatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e){
        // The validator applies the same skip rule as endOperationTransaction: a missing source
        // bill id or a CHANGE source business type.
        super.onAddValidators(e);
        // 添加校验器
        e.addValidator(new SaleReturnAuditValidator());
    }

    /**
     * Only returns with a source bill id above zero and a source business type other than CHANGE
     * ("H", ignoring case) are written back. Other returns pass unchanged.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntitys = e.getDataEntities();
        if(dataEntitys != null && dataEntitys.length > 0){
            for(DynamicObject dataEntity : dataEntitys){
                long sourceBillId = dataEntity.getLong("sourcebillid");
                if(sourceBillId > 0){
                    String srcbiztype = dataEntity.getString("srcbillbiztype");
                    if(!StringUtils.equalsIgnoreCase(srcbiztype, BizTypeEnum.CHANGE.getValue())){
                        // The status is computed from the return itself and set before the
                        // write-back, and the return is then saved so the new orderstatus is
                        // stored.
                        String orderStatus = SaleOrderWriteBackHelper.getSaleOrderOrderStatus(dataEntity);//当前（退单）订单状态
                        dataEntity.set("orderstatus", orderStatus);
                        updateSourceBillData(dataEntity);
                        SaveServiceHelper.update(dataEntity);
                    }
                }
            }
        }
    }


    /**
     * @Description 回写源单状态（退单发货状态和完结状态）
     * @param dataEntity
     */
    public void updateSourceBillData(DynamicObject dataEntity){
        // A return with no goods rows writes nothing back to any source order.
        DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection("goodsentryentity");
        if (CollectionUtils.isEmpty(entryEntities))
            return;
        //退货单原始销售单
        DynamicObject initSaleOrder = null;
        // The original sale order is loaded once, changed row by row in the loop, and saved once
        // after the loop.
        long initialBillId = dataEntity.getLong("initialbillid");
        if (initialBillId > 0) {
            initSaleOrder = BusinessDataServiceHelper.loadSingle(initialBillId, "ocpos_saleorder");
        }
        //是否存在赠品行
        boolean isExistPresent = false;
        //是否存在非赠品行
        boolean isExistNoPresent = false;
        int entitySize = entryEntities.size();
        //isbook为否的商品行srcseq
        List<Integer> goodsEntrySrcSeqs = new ArrayList<>();
        // Maps each row's entrysrcbillid to a map from source delivery entry id to the delivery
        // status to write back.
        Map<Long,Map<Long, DynamicObject>> sourceBillIdDeliveryIdWbStatusMap = new HashMap<>(0);
        //根据inisrcseq获取商品行不为空,用作给退货的赠品进行回写
        Map<Integer, DynamicObject> iniSrcSeqRetGoodsEntity = new HashMap<>(entitySize);
        for (DynamicObject entryEntity : entryEntities) {
            // A row with inisrcseq 0 falls back to srcseq; for example, inisrcseq 0 with srcseq 3
            // is keyed as 3, and a later row with the same key replaces the earlier one.
            int inisrcseq = DynamicObjectUtils.getInt(entryEntity, "inisrcseq");
            if (inisrcseq == 0) {
                inisrcseq = entryEntity.getInt("srcseq");
            }
            boolean isBook = entryEntity.getBoolean("isbook");
            // Only rows with isbook false feed the returned-gift map and the srcseq list used for
            // gift closing.
            if (!isBook) {
                iniSrcSeqRetGoodsEntity.put(inisrcseq, entryEntity);
                int srcSeq = entryEntity.getInt("srcseq");
                if (srcSeq != 0) {
                    goodsEntrySrcSeqs.add(srcSeq);
                }
            }
            // The two flags record whether the return has any gift row and any non-gift row; each
            // gates a write-back after the loop.
            boolean ispresent = entryEntity.getBoolean("ispresent");
            if (!ispresent) {
                isExistNoPresent = true;
            } else {
                isExistPresent = true;
            }
            DynamicObjectCollection deliverySubEntity = entryEntity.getDynamicObjectCollection("salesorderdelivery");
            // A row without delivery subentries is left out of the delivery map and also skips the
            // four send write-backs to the original sale order below.
            if (CollectionUtils.isEmpty(deliverySubEntity)) {
                continue;
            }
            long entrysrcbillid = entryEntity.getLong("entrysrcbillid");
            Map<Long,DynamicObject> deliveryIdWbStatusMap = sourceBillIdDeliveryIdWbStatusMap.get(entrysrcbillid);
            // Rows sharing a source bill add to the same inner map, so that bill's delivery
            // updates are collected together.
            if(deliveryIdWbStatusMap == null || deliveryIdWbStatusMap.size() == 0)
                deliveryIdWbStatusMap = new HashMap<>(0);

            for (DynamicObject deliveryObject : deliverySubEntity) {
                long srcdeliveryentryid = deliveryObject.getLong("srcdeliveryentryid");
                DynamicObject wbDeliveryStatus = deliveryObject.getDynamicObject("wbsrcdeliverstatus");
                // Delivery rows without a write-back status are skipped, and a repeated source
                // delivery entry id keeps the last status seen.
                if (wbDeliveryStatus != null){
                    deliveryIdWbStatusMap.put(srcdeliveryentryid,wbDeliveryStatus);
                }
            }
            sourceBillIdDeliveryIdWbStatusMap.put(entrysrcbillid, deliveryIdWbStatusMap);
            // For each row with delivery data, four write-backs are made to the original order:
            // ticket send, promotion ticket send, points send and promotion points send.
            if (initSaleOrder != null) {

                //回写销售单小票发送
                Map<Integer, Object> seqSyncRetTypeValue = SaleOrderHelper.getWriteBillSeqReturnTypeMap(dataEntity, initSaleOrder,
                        entryEntity, "ticketsendentity", "goodsseq", "3", "ticketrettype", false, "1");
                SaleOrderWriteBackHelper.updateIniSouceBillSendValue(initSaleOrder, seqSyncRetTypeValue, "ticketsendentity", "ticketrettype", true, entryEntity, false);

                //回写销售单活动优惠信息小票发送
                Map<Integer, Object> seqPromoteSyncRetTypeValue = SaleOrderHelper.getWriteBillSeqReturnTypeMap(dataEntity, initSaleOrder,
                        entryEntity, "salesorderpromote", "goodsseq", "3", "promoterettype", true, "1");
                SaleOrderWriteBackHelper.updateIniSouceBillSendValue(initSaleOrder, seqPromoteSyncRetTypeValue, "salesorderpromote", "promoterettype", true, entryEntity, true);

                //回写销售单积分发送
                seqSyncRetTypeValue = SaleOrderHelper.getWriteBillSeqReturnTypeMap(dataEntity, initSaleOrder,
                        entryEntity, "sendintegralentity", "insgoodsseq", "3", "pointrettype", false, "2");
                SaleOrderWriteBackHelper.updateIniSouceBillSendValue(initSaleOrder, seqSyncRetTypeValue, "sendintegralentity", "pointrettype", true, entryEntity, false);

                //回写销售单活动优惠信息积分发送
                seqPromoteSyncRetTypeValue = SaleOrderHelper.getWriteBillSeqReturnTypeMap(dataEntity, initSaleOrder,
                        entryEntity, "salesorderpromote", "insgoodsseq", "3", "promoterettype", true, "2");
                SaleOrderWriteBackHelper.updateIniSouceBillSendValue(initSaleOrder, seqPromoteSyncRetTypeValue, "salesorderpromote", "promoterettype", true, entryEntity, true);

            }
        }
        // The original order is saved once, after every row's send changes have been applied to
        // it.
        if(initSaleOrder != null)
            SaveServiceHelper.update(initSaleOrder);
        if(sourceBillIdDeliveryIdWbStatusMap.size() > 0){
            for(Map.Entry<Long,Map<Long, DynamicObject>> entry : sourceBillIdDeliveryIdWbStatusMap.entrySet()){
                long entrysrcbillid = entry.getKey();
                Map<Long, DynamicObject> deliveryIdWbStatusMap = entry.getValue();
                // Each source bill is loaded fresh; only bills that had at least one row with
                // delivery subentries are reached here.
                DynamicObject entrysrcbill =  BusinessDataServiceHelper.loadSingle(entrysrcbillid, "ocpos_saleorder");
                if(deliveryIdWbStatusMap != null && deliveryIdWbStatusMap.size() > 0){
                    SaleOrderWriteBackHelper.updateSaleOrderAndOtherDeliveryStatus(entrysrcbill, deliveryIdWbStatusMap, null);
                }
                // The same srcseq list, gathered from all non-booked rows, is passed for every
                // source bill, and gift close status "B" is applied only when the return has at
                // least one non-gift row.
                if (isExistNoPresent && goodsEntrySrcSeqs.size() > 0) {
                    SaleOrderWriteBackHelper.updateSourceBillGiftCloseStatus(entrysrcbill, goodsEntrySrcSeqs, "B");
                }
            }
        }
        //回写原销售单退赠送明细
        if (isExistPresent && iniSrcSeqRetGoodsEntity.size() > 0) {
            // Runs only when there is at least one gift row and at least one non-booked row in the
            // map keyed by inisrcseq.
            SaleOrderWriteBackHelper.updateSaleOrderRetSendEntry(dataEntity, iniSrcSeqRetGoodsEntity, BigDecimal.ONE, "adretgiftdiscamount");
        }
    }


    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Runs after the transaction for every audited return, with no source-bill or
        // business-type filter, unlike endOperationTransaction.
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if(dataEntities != null && dataEntities.length > 0) {
            //销售单商品明细id
            List<Long> srcEntryIds = new ArrayList<>();
            for(DynamicObject dataEntity : dataEntities){
                DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsentryentity");
                if(!CollectionUtils.isEmpty(entryEntities)){
                    for (DynamicObject entryEntity : entryEntities) {
                        long srcEntryId = DynamicObjectUtils.getLong(entryEntity, "srcbillentryid");
                        // Rows without a positive srcbillentryid are ignored, and all collected
                        // ids go to the warranty helper in a single call.
                        if(srcEntryId > 0){
                            srcEntryIds.add(srcEntryId);
                        }
                    }
                }
            }
            if(!CollectionUtils.isEmpty(srcEntryIds)){
                ElectWarrantyHelper.updateElectWarranty(srcEntryIds);
            }
        }
    }


}
