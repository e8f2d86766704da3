/*
 * Reverses a sale return submit using the same two stages as SaleReturnSubmit. Inside the
 * transaction, each bill except no-source returns and red-rush bills goes to
 * SaleOrderWriteBackHelper.updateSrcGiftQty with the return bill type and a false flag. At
 * transaction end, delivery quantities are grouped by source sales order and keyed by source
 * delivery row id, but stored negated. Each order is then loaded and passed to
 * updateSaleOrderReturnQty. Source bills of business type change are skipped in both stages of the
 * quantity write-back.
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
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocpos.business.saleorder.SaleOrderWriteBackHelper;
import kd.occ.ocpos.common.enums.BillTypeEnum;
import kd.occ.ocpos.common.enums.BizTypeEnum;

/**
 * 退货单撤销提交：撤销回写源单赠品数量，冲回销售订单退货数量
 */
public class SaleReturnUnSubmit extends AbstractOperationServicePlugIn {

    /**
     * Loads only the fields this class reads; no validator is registered for this operation here.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("sourcebillid");
        e.getFieldKeys().add("biztype");
        e.getFieldKeys().add("srcbillbiztype");
        e.getFieldKeys().add("goodsentryentity.srcbillentryid");
        e.getFieldKeys().add("goodsentryentity.ispresent");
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
        if (dataEntities == null || dataEntities.length <= 0) {
            return;
        }
        for (DynamicObject dataEntity : dataEntities) {
            // 单据业务类型
            String bizType = DynamicObjectUtils.getString(dataEntity, "biztype");
            // 无源退货、冲红单不回写
            if (!StringUtils.equals(bizType, BizTypeEnum.NOSRCRETURN.getValue()) && !StringUtils.equals(bizType, BizTypeEnum.REDRUSH.getValue())) {
                // Same arguments as on submit, except the flag is FALSE.
                SaleOrderWriteBackHelper.updateSrcGiftQty(dataEntity, BillTypeEnum.RETURN.getId(), Boolean.FALSE);
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length <= 0) {
            return;
        }
        // Bills without a positive source id or with a change-type source are skipped with the
        // same rules as on submit, so only quantities written on submit are reversed.
        for (DynamicObject dataEntity : dataEntities) {
            // 源单id
            long sourceBillId = dataEntity.getLong("sourcebillid");

            if (sourceBillId <= 0) {
                continue;
            }

            // 源单业务类型
            String srcBizType = dataEntity.getString("srcbillbiztype");
            // 换货单不回写源单
            if (StringUtils.equalsIgnoreCase(srcBizType, BizTypeEnum.CHANGE.getValue())) {
                continue;
            }

            // KEY:源单id、VALUE:发货明细id、数量
            Map<Long, Map<Long, BigDecimal>> sourceBillIdDeliveryIdQtyMap = new HashMap<>(0);
            DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection("goodsentryentity");
            for (DynamicObject entryEntity : entryEntities) {

                // 获取销售发货信息 分录
                DynamicObjectCollection deliveryEntities = entryEntity.getDynamicObjectCollection(
                        "salesorderdelivery");
                // Goods rows without delivery rows add nothing to the reversal.
                if (CollectionUtils.isEmpty(deliveryEntities)) {
                    continue;
                }

                // 源单ID
                long entrysrcbillid = entryEntity.getLong("entrysrcbillid");
                // 单据发货明细数量
                Map<Long, BigDecimal> deliveryQtyMap = sourceBillIdDeliveryIdQtyMap.get(entrysrcbillid);
                if (deliveryQtyMap == null) {
                    deliveryQtyMap = new HashMap<>(0);
                }

                // 发货明细循环处理
                for (DynamicObject deliveryEntity : deliveryEntities) {
                    // 发货明细id
                    long srcDeliveryEntryId = deliveryEntity.getLong("srcdeliveryentryid");
                    // 实发数量
                    BigDecimal deliverSaleQty = deliveryEntity.getBigDecimal("deliversaleqty");

                    // The quantity is stored negated so the same helper that added the returned
                    // quantity on submit subtracts it here. For example, a delivered quantity of 3
                    // is passed as -3. The value must be non-null, since negate is called on it
                    // directly, and a repeated source delivery id under one source bill keeps only
                    // the last value.
                    deliveryQtyMap.put(srcDeliveryEntryId, deliverSaleQty.negate());
                }

                // Putting the map back is needed only the first time a source id is seen; later
                // puts store the same object again.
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
                // One full load and one helper call happen per distinct source bill id. Unlike
                // submit, this plugin does not save the return bills afterwards.
                SaleOrderWriteBackHelper.updateSaleOrderReturnQty(entrysrcbill, deliveryQtyMap);
            }
        }
    }

}
