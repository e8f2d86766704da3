/*
 * Audits retail final-payment collection bills and acts on the source sale orders once rows are
 * fully paid. In the transaction-end event, endUpdateSaleFinalDeliveryStatus collects the source
 * order rows whose final payment covers the receivable amount and passes their delivery entry ids
 * to SaleOrderWriteBackHelper for a status update. After the transaction,
 * afterDelivaryBillAutoPushSaloutbill checks that every row is fully paid. It then calls
 * delivaryBillAutoPushSaloutbill, which follows each source order to its retail bill and delivery
 * orders and auto-pushes each one into an audited sales outbound bill. Both paths act only on
 * bills of the final base bill type with a positive source bill id.
 */
package kd.occ.ocpos.opplugin.saleorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocpos.business.push.AutoPushHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderWriteBackHelper;
import kd.occ.ocpos.common.enums.BillTypeEnum;
import kd.occ.ocpos.common.util.CommonUtil;

/**
 * @Description 零售尾款收款单审核
 */
public class SaleFinalAudit extends AbstractOperationServicePlugIn {
    /**
     * Used only to record the error messages of failed auto-pushes.
     */
    private static final Log LOG = LogFactory.getLog(SaleFinalAudit.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("biztype");
        e.getFieldKeys().add("srcbiztype");
        e.getFieldKeys().add("srcbillbiztype");
        e.getFieldKeys().add("sourcebillid");
        e.getFieldKeys().add("ordersource");
        e.getFieldKeys().add("orderstatus");
        e.getFieldKeys().add("ismergebill");
        e.getFieldKeys().add("notconfirm");
        e.getFieldKeys().add("bizorgid");
        e.getFieldKeys().add("salebranchid");
        e.getFieldKeys().add("goodsentryentity.goodsid");
        e.getFieldKeys().add("goodsentryentity.brand");
        e.getFieldKeys().add("goodsentryentity.goodsclass");
        e.getFieldKeys().add("goodsentryentity.isbook");
        e.getFieldKeys().add("goodsentryentity.lastbillid");
        e.getFieldKeys().add("goodsentryentity.norecefinalamount");
        e.getFieldKeys().add("goodsentryentity.noreceexpectfinalamount");
        e.getFieldKeys().add("goodsentryentity.linereceivableamount");
        e.getFieldKeys().add("goodsentryentity.supplier");
        e.getFieldKeys().add("goodsentryentity.finalpayment");
        e.getFieldKeys().add("goodsentryentity.entrysrcbillid");
        e.getFieldKeys().add("goodsentryentity.srcbillentryid");
        e.getFieldKeys().add("goodsentryentity.salesorderdelivery");
        e.getFieldKeys().add("salesorderdelivery.signstatus");
        e.getFieldKeys().add("salesorderdelivery.snmainfile");
        e.getFieldKeys().add("salesorderdelivery.isselfpickup");
        e.getFieldKeys().add("salesorderdelivery.deliverymode");
        e.getFieldKeys().add("salesorderdelivery.deliverystatus");
        e.getFieldKeys().add("salesorderdelivery.deliversaleqty");
        e.getFieldKeys().add("salesorderdelivery.srcdeliveryentryid");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // The status write-back runs in the transaction-end event, before the outbound push in
        // afterExecuteOperationTransaction.
        super.endOperationTransaction(e);
        DynamicObject[] dataEntitys = e.getDataEntities();
        if (dataEntitys == null || dataEntitys.length <= 0) {
            return;
        }
        for (DynamicObject dataEntity : dataEntitys) {
            // 更新发货状态
            endUpdateSaleFinalDeliveryStatus(dataEntity);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // The push runs after the transaction events, so the status update for the same bill has
        // already been made by the time it starts.
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntitys = e.getDataEntities();
        if (dataEntitys == null || dataEntitys.length <= 0) {
            return;
        }
        for (DynamicObject dataEntity : dataEntitys) {
            //尾款收全款则下推
            afterDelivaryBillAutoPushSaloutbill(dataEntity);
        }
    }

    /**
     * 零售完成后，反写交易单发货单状态
     */
    private void endUpdateSaleFinalDeliveryStatus(DynamicObject dataEntity) {
        DynamicObject baseBillType = dataEntity.getDynamicObject("basebilltype");
        if (baseBillType == null) {
            return;
        }
        // Bills of any other base bill type are left untouched; the push path repeats the same
        // gate.
        long baseBillTypeId = CommonUtil.formatObejctToLong(baseBillType.getPkValue());
        if (baseBillTypeId != BillTypeEnum.FINAL.getId()) {
            return;
        }
        long sourceBillid = dataEntity.getLong("sourcebillid");
        if (sourceBillid <= 0L) {
            return;
        }
        // 判断是否已收全款
        List<Long> sourceBillIds = new ArrayList<>();
        List<Long> srcbillentryids = new ArrayList<>();
        DynamicObjectCollection goodsEntity = dataEntity.getDynamicObjectCollection("goodsentryentity");
        // Rows are judged one at a time here, so a bill with mixed paid and unpaid rows still
        // updates the paid ones.
        for (DynamicObject goodsObject : goodsEntity) {
            // 本次核销应收合计（本位币）
            BigDecimal linereceivableamount = goodsObject.getBigDecimal("linereceivableamount");
            // 实收（尾款本位币）
            BigDecimal finalpayment = goodsObject.getBigDecimal("finalpayment");
            // Partly paid rows are skipped, but the rest still count; for example, receivable 100
            // with payment 100 gives compareTo 0 and is treated as fully paid, while payment 80 is
            // skipped.
            if (finalpayment.compareTo(linereceivableamount) < 0) {
                continue;
            }
            // 已收金额>=尾款应收金额，已收全款。记录源单、行id
            long entrySrcBillid = goodsObject.getLong("entrysrcbillid");
            // The list is deduplicated, so each source order is loaded once.
            if (!sourceBillIds.contains(entrySrcBillid)) {
                sourceBillIds.add(entrySrcBillid);
            }
            long srcbillentryid = goodsObject.getLong("srcbillentryid");
            // Only positive row ids are kept; they select which source goods rows have their
            // delivery entries updated.
            if (srcbillentryid > 0L) {
                srcbillentryids.add(srcbillentryid);
            }
        }
        if (!CollectionUtils.isEmpty(sourceBillIds)) {
            // 更新发货状态
            DynamicObject[] sourceBills = BusinessDataServiceHelper.load(sourceBillIds.toArray(), MetadataServiceHelper.getDataEntityType("ocpos_saleorder"));
            for (DynamicObject sourceBill : sourceBills) {
                // 发货单明细ID，WB发货状态
                Map<Long, DynamicObject> deliveryIdWbStatusMap = new HashMap<>(0);
                DynamicObjectCollection srcEntryEntities = sourceBill.getDynamicObjectCollection("goodsentryentity");
                if (CollectionUtils.isEmpty(srcEntryEntities)) {
                    continue;
                }
                for (DynamicObject srcEntry : srcEntryEntities) {
                    long srcentryid = DynamicObjectUtils.getPkValue(srcEntry);
                    // 获取已收款【交易单商品明细】id对应的发货单明细id
                    if (!srcbillentryids.contains(srcentryid)) {
                        continue;
                    }
                    DynamicObjectCollection srcDeliveryEntity = srcEntry.getDynamicObjectCollection("salesorderdelivery");
                    if (CollectionUtils.isEmpty(srcDeliveryEntity)) {
                        continue;
                    }
                    for (DynamicObject srcDeliveryEntry : srcDeliveryEntity) {
                        long srcDeliveryPkId = DynamicObjectUtils.getPkValue(srcDeliveryEntry);
                        deliveryIdWbStatusMap.put(srcDeliveryPkId, null);
                    }
                }
                // 更新数据库源单发货单状态
                SaleOrderWriteBackHelper.updateSaleOrderAndOtherDeliveryStatus(sourceBill, deliveryIdWbStatusMap, null);
            }
        }

    }

    /**
     * 尾款全款下推保存过账发货单
     */
    public void afterDelivaryBillAutoPushSaloutbill(DynamicObject dataEntity) {
        DynamicObject baseBillType = dataEntity.getDynamicObject("basebilltype");
        if (baseBillType == null) {
            return;
        }
        long baseBillTypeId = CommonUtil.formatObejctToLong(baseBillType.getPkValue());
        if (baseBillTypeId != BillTypeEnum.FINAL.getId()) {
            return;
        }
        long sourceBillid = dataEntity.getLong("sourcebillid");
        if (sourceBillid <= 0L) {
            return;
        }
        // 判断是否已收全款
        List<Long> sourceBillIds = new ArrayList<>();
        DynamicObjectCollection goodsEntity = dataEntity.getDynamicObjectCollection("goodsentryentity");
        for (DynamicObject goodsObject : goodsEntity) {
            // 本次核销应收合计（本位币）
            BigDecimal linereceivableamount = goodsObject.getBigDecimal("linereceivableamount");
            // 实收（尾款本位币）
            BigDecimal finalpayment = goodsObject.getBigDecimal("finalpayment");
            if (finalpayment.compareTo(linereceivableamount) < 0) {
                // Unlike the status path, a single underpaid row returns for the whole bill, so no
                // push happens unless every row passes the comparison.
                return;
            }
            // 已收金额>=尾款应收金额，已收全款。记录源单id
            long entrySrcBillid = goodsObject.getLong("entrysrcbillid");
            if (!sourceBillIds.contains(entrySrcBillid)) {
                sourceBillIds.add(entrySrcBillid);
            }

        }
        if (!CollectionUtils.isEmpty(sourceBillIds)) {
            // 下推源单关联的发货单
            DynamicObject[] sourceBills = BusinessDataServiceHelper.load(sourceBillIds.toArray(), MetadataServiceHelper.getDataEntityType("ocpos_saleorder"));
            // Each source order is resolved to its retail bill and delivery orders separately.
            for (DynamicObject sourceBill : sourceBills) {
                //保存过账零售单关联的发货单
                delivaryBillAutoPushSaloutbill(sourceBill);
            }
        }


    }


    /**
     *保存过账零售关联的发货单
     */
    public void delivaryBillAutoPushSaloutbill(DynamicObject saleOrder) {
        DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(saleOrder, "goodsentryentity");
        if (CollectionUtils.isEmpty(entryEntities)) {
            return;
        }
        long retailBillId = 0L;
        // The loop stops at the first non-book row with a positive upstream bill id; book rows and
        // rows with id 0 are passed over, and if no row qualifies nothing is pushed.
        for (DynamicObject entryEntity : entryEntities) {
            boolean isBook = entryEntity.getBoolean("isbook");
            // 非预订行，取上游零售单id
            if (!isBook) {
                retailBillId = entryEntity.getLong("lastbillid");
            }
            if(retailBillId > 0L) {
                break;
            }
        }
        if (retailBillId <= 0L) {
            return;
        }
        // 获取零售商品关联的发货单id
        List<Long> deliveryBillIds = new ArrayList<>();
        // The retail bill's goods rows hold delivery sub-rows, and the upstream id of each sub-row
        // points at a delivery order.
        DynamicObject retailBill = BusinessDataServiceHelper.loadSingle(retailBillId, "ocococ_retailbill");
        DynamicObjectCollection rtItemEntrys = retailBill.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(rtItemEntrys)) {
            return;
        }
        for (DynamicObject rtItemEntry : rtItemEntrys) {
            DynamicObjectCollection rtDeliveryEntrys = rtItemEntry.getDynamicObjectCollection("ribilldelivery");
            if (CollectionUtils.isEmpty(rtDeliveryEntrys)) {
                continue;
            }
            for (DynamicObject deliveryEntry : rtDeliveryEntrys) {
                long deliveryBillId = deliveryEntry.getLong("lastbillid");
                // Zero ids are ignored and duplicates dropped, so each delivery order is pushed at
                // most once per source order.
                if (deliveryBillId <= 0L || deliveryBillIds.contains(deliveryBillId)) {
                    continue;
                }
                deliveryBillIds.add(deliveryBillId);
            }
        }
        //取零售关联的发货单保存、过账
        if (!CollectionUtils.isEmpty(deliveryBillIds)) {
            for (long deliveryBillId : deliveryBillIds) {
                // 自动下推销售出库单并审核
                OperationResult opResult = AutoPushHelper.autoPushBill(deliveryBillId, "ocococ_deliveryorder", "im_saloutbill", "audit");
                // A null result is treated like success and produces no log entry.
                if (opResult == null || opResult.isSuccess()) {
                    continue;
                }
                StringBuilder pushMsgBuilder = new StringBuilder();
                if (opResult.getAllErrorOrValidateInfo().size() > 0) {
                    // Failure messages are joined with commas, leaving a trailing comma, and are
                    // only logged; the audit result is not marked as failed.
                    opResult.getAllErrorOrValidateInfo().forEach(info -> pushMsgBuilder.append(info.getMessage()).append(','));
                    LOG.info(pushMsgBuilder.toString());
                }
            }
        }

    }

}
