/*
 * Rejects submit of a return bill whose source sales order deliveries have changed status since
 * the bill was made. For each bill with a source and a source type other than change, it maps
 * every source delivery row id to the status id copied onto the return bill. It then queries the
 * current statuses of those rows on the source orders. The first row whose status differs adds one
 * error message to that bill and ends its check.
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

public class SaleReturnSubmitValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Each bill is checked on its own, so an error on one bill does not stop the others from
        // being checked.
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            if (dataEntity == null) {
                continue;
            }
            this.checkSourceBillDeliveryStatus(extendedDataEntity, dataEntity);
        }
    }


    private void checkSourceBillDeliveryStatus(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        // 源单id
        long sourceBillId = DynamicObjectUtils.getLong(dataEntity, "sourcebillid");
        // 源单业务类型
        String srcBizType = dataEntity.getString("srcbillbiztype");
        // 无源头单据
        if (sourceBillId == 0L) {
            // Only exactly 0 counts as no source here, whereas the submit plugin skips any id that
            // is 0 or below.
            return;
        }
        // 换货单不回写源单
        if (StringUtils.equalsIgnoreCase(srcBizType, BizTypeEnum.CHANGE.getValue())) {
            return;
        }
        // 获取当前单据的订单行
        DynamicObjectCollection docGoodsEntry = dataEntity.getDynamicObjectCollection("goodsentryentity");
        if (CollectionUtils.isEmpty(docGoodsEntry)) {
            return;
        }

        // Collects source ids from every goods row that has one, even rows without delivery rows,
        // so the query covers all of those orders.
        Set<Long> sourceBillIds = new HashSet<>(0);
        HashMap<Long, Long> detailIdStatusIdMap = new HashMap<>(0);
        for (DynamicObject doGoodsEntry : docGoodsEntry) {
            long entrySrcBillId = DynamicObjectUtils.getLong(doGoodsEntry, "entrysrcbillid");
            if (entrySrcBillId == 0L) {
                continue;
            }
            sourceBillIds.add(entrySrcBillId);

            DynamicObjectCollection salesOrderDelivery = doGoodsEntry.getDynamicObjectCollection(
                    "salesorderdelivery");
            if (CollectionUtils.isEmpty(salesOrderDelivery)) {
                continue;
            }

            for (DynamicObject delivery : salesOrderDelivery) {
                // 源单发货明细ID
                long srcDeliveryEntryId = DynamicObjectUtils.getLong(delivery, "srcdeliveryentryid");
                // 源单状态
                long srcDeliveryStatusId = DynamicObjectUtils.getPkValue(delivery, "srcdeliverystatus");
                // Rows lacking either id are left out of the comparison and can never cause an
                // error.
                if (srcDeliveryEntryId <= 0 || srcDeliveryStatusId <= 0) {
                    continue;
                }
                // A repeated source delivery id keeps the status of the last row read.
                detailIdStatusIdMap.put(srcDeliveryEntryId, srcDeliveryStatusId);
            }
        }
        // 没有带源单发货状态的发货明细
        if (detailIdStatusIdMap.size() <= 0) {
            // With nothing to compare, the query is skipped.
            return;
        }

        // 查询源单最新状态
        String selectFields = "goodsentryentity.salesorderdelivery,goodsentryentity.salesorderdelivery.deliverystatus";
        // 源单
        QFilter qFilter = new QFilter("id", "in", sourceBillIds);

        // The query returns flat rows, one per delivery row of the matched orders, each with that
        // row's id and current status id.
        DynamicObjectCollection queryResult = QueryServiceHelper.query("ocpos_saleorder", selectFields,
                qFilter.toArray());

        if (queryResult == null || queryResult.size() <= 0) {
            return;
        }
        for (DynamicObject result : queryResult) {
            // 发货明细id
            long detailId = DynamicObjectUtils.getLong(result, "goodsentryentity.salesorderdelivery");


            long deliveryStatusId = DynamicObjectUtils.getLong(result,
                    "goodsentryentity.salesorderdelivery.deliverystatus");

            // Rows of the source orders that the return bill does not reference are ignored.
            Long statusId = detailIdStatusIdMap.get(detailId);
            if (statusId == null) {
                continue;
            }
            // Here a boxed Long is compared with a primitive long, so the values are compared as
            // numbers, not by object identity. For example, stored status 5 against current status
            // 7 fails the check.
            if (statusId != deliveryStatusId) {
                this.addErrorMessage(extendedDataEntity, "源单发货状态已变更，不允许提交，请重新选单。");
                // Returning after the first mismatch limits each bill to one message.
                return;
            }
        }

    }
}
