/*
 * Blocks auditing a return when a delivery status recorded on it no longer matches the current
 * status on the source sale order. For each return it collects the source bill ids and, per source
 * delivery entry, the status id captured on the return. It then queries the current delivery
 * statuses of those bills in one query and adds an error on the first mismatch found.
 */
package kd.occ.ocpos.opplugin.saleorder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocpos.common.enums.BizTypeEnum;

/**
 * @description: Pos零售退货单审核-校验器
 *              源单发货状态已变更，不允许审核
 */


public class SaleReturnAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Every entity is checked, and a null data entity is skipped.
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            if ( dataEntity != null){
                //校验源单发货状态与后台单发货状态是否一致
                checkSourceBillDeliveryStatus(extendedDataEntity, dataEntity);
            }
        }
    }

    private void checkSourceBillDeliveryStatus(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        //源单id
        long sourceBillId = DynamicObjectUtils.getLong(dataEntity, "sourcebillid");
        //srcbillbiztype来源业务类型（需过滤改单）
        String srcBizType = dataEntity.getString("srcbillbiztype");
        // Returns with no source bill or a CHANGE source business type are not checked, which
        // matches the rows SaleReturnAudit writes back.
        if (sourceBillId == 0 || StringUtils.equalsIgnoreCase(srcBizType, BizTypeEnum.CHANGE.getValue()) ){
            return;
        }
        DynamicObjectCollection docGoodsEntry = dataEntity.getDynamicObjectCollection("goodsentryentity");
        if (!CollectionUtils.isEmpty(docGoodsEntry)){
            Set<Long> sourceBillIds = new HashSet<>(0);
            HashMap<Long, Long> detailIdStatusIdMap = new HashMap<>(0);
            for (DynamicObject doGoodsEntry : docGoodsEntry){
                long entrySrcBillId = DynamicObjectUtils.getLong(doGoodsEntry, "entrysrcbillid");
                //源单id
                if (entrySrcBillId == 0){
                    continue;
                }else{
                    sourceBillIds.add(entrySrcBillId);
                }
                //源单商品行发货明细
                DynamicObjectCollection salesOrderDelivery = doGoodsEntry.getDynamicObjectCollection("salesorderdelivery");
                if (!CollectionUtils.isEmpty(salesOrderDelivery)){
                    for (DynamicObject delivery : salesOrderDelivery){
                        long srcDeliveryEntryId = DynamicObjectUtils.getLong(delivery, "srcdeliveryentryid");
                        long srcDeliveryStatusId = DynamicObjectUtils.getPkValue(delivery, "srcdeliverystatus");
                        // Only entries with both a positive id and a positive status id are
                        // compared; a repeated entry id keeps the last status.
                        if (srcDeliveryEntryId >0 && srcDeliveryStatusId > 0){
                            detailIdStatusIdMap.put(srcDeliveryEntryId, srcDeliveryStatusId);
                        }
                    }
                }
            }
            // With no captured statuses, the query is skipped and the return passes.
            if (detailIdStatusIdMap.size() > 0){
                String selectFields = "goodsentryentity.salesorderdelivery,goodsentryentity.salesorderdelivery.deliverystatus";
                QFilter qFilter = new QFilter("id", "in", sourceBillIds);
                // The flattened query returns one row per delivery subentry of the matched source
                // orders, holding the subentry id and its current status id.
                DynamicObjectCollection queryResult = QueryServiceHelper.query("ocpos_saleorder", selectFields, qFilter.toArray());
                if (queryResult != null && queryResult.size() > 0){
                    for(DynamicObject result : queryResult){
                        long detailId = DynamicObjectUtils.getLong(result, "goodsentryentity.salesorderdelivery");
                        long deliveryStatusId = DynamicObjectUtils.getLong(result, "goodsentryentity.salesorderdelivery.deliverystatus");
                        Long statusId = detailIdStatusIdMap.get(detailId);
                        // Example: the return captured status 101 for delivery entry 55, and the
                        // source now holds 102, so an error is added; source entries not on the
                        // return give a null statusId and are ignored.
                        if (statusId != null && statusId != deliveryStatusId){
                            addErrorMessage(extendedDataEntity, "源单发货状态已变更，不允许审核，请重新选单。");
                            // The loop stops at the first mismatch, so each return gets at most
                            // one error.
                            break;
                        }
                    }
                }

            }
        }
    }


}
