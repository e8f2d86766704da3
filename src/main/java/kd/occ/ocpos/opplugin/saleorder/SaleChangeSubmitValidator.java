/*
 * Blocks submission of a sale change bill when the delivery status recorded on its rows no longer
 * matches the status now stored on the source sale order. validate walks each entity and hands it
 * to checkSourceBillDeliveryStatus. That method gathers the source order ids and a map from source
 * delivery entry id to the status id captured on the change bill. It then queries those orders'
 * delivery entries and compares status ids; the first mismatch adds one error for that entity and
 * ends its check.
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
 * @Description 提交校验
 */
public class SaleChangeSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // Entities without a data object are skipped, so no error can be recorded for them.
            if (dataEntity != null) {
                checkSourceBillDeliveryStatus(extendedDataEntity, dataEntity);
            }
        }
    }

    /**
     * 校验源单发货状态是否变更
     */
    private void checkSourceBillDeliveryStatus(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        long sourceBillId = DynamicObjectUtils.getLong(dataEntity, "sourcebillid");
        String srcBizType = dataEntity.getString("srcbillbiztype");
        // Nothing is compared when there is no source bill (id 0) or when the source bill's
        // business type equals the change type value, compared case-insensitively.
        if (sourceBillId == 0L || StringUtils.equalsIgnoreCase(srcBizType, BizTypeEnum.CHANGE.getValue())) {
            return;
        }
        // 获取商品明细
        DynamicObjectCollection docGoodsEntry = dataEntity.getDynamicObjectCollection("goodsentryentity");
        if (CollectionUtils.isEmpty(docGoodsEntry)) {
            return;
        }
        // Both collections belong to one entity: the set later filters the query, and the map
        // holds the snapshot statuses that the current ones are compared against.
        Set<Long> sourceBillIds = new HashSet<>(0);
        HashMap<Long, Long> detailIdStatusIdMap = new HashMap<>(0);
        for (DynamicObject doGoodsEntry : docGoodsEntry) {
            String saleOption = doGoodsEntry.getString("saleoption");
            long entrySrcBillId = DynamicObjectUtils.getLong(doGoodsEntry, "entrysrcbillid");
            // 跳过销售方式为1或无源单的行，其余行获取源单发货明细id及状态
            if (StringUtils.equalsIgnoreCase(saleOption, "1") || entrySrcBillId == 0L) {
                continue;
            }
            // 记录源单id
            sourceBillIds.add(entrySrcBillId);
            DynamicObjectCollection salesOrderDelivery = doGoodsEntry.getDynamicObjectCollection("salesorderdelivery");
            if (!CollectionUtils.isEmpty(salesOrderDelivery)) {
                for (DynamicObject delivery : salesOrderDelivery) {
                    long srcDeliveryEntryId = DynamicObjectUtils.getLong(delivery, "srcdeliveryentryid");
                    long srcDeliveryStatusId = DynamicObjectUtils.getPkValue(delivery, "srcdeliverystatus");
                    // Rows with a zero delivery entry id or zero status are left out of the map,
                    // so they can never raise the error; a repeated entry id keeps the status of
                    // the last row seen.
                    if (srcDeliveryEntryId > 0L && srcDeliveryStatusId > 0L) {
                        detailIdStatusIdMap.put(srcDeliveryEntryId, srcDeliveryStatusId);
                    }
                }
            }
        }
        // 校验源单发货状态是否变化
        if (detailIdStatusIdMap.size() > 0) {
            String selectFields = "goodsentryentity.salesorderdelivery,goodsentryentity.salesorderdelivery.deliverystatus";
            QFilter qFilter = new QFilter("id", "in", sourceBillIds);
            // The query returns one flat row per source delivery entry, each carrying that entry's
            // id and its current status id.
            DynamicObjectCollection queryResult = QueryServiceHelper.query("ocpos_saleorder", selectFields, qFilter.toArray());
            if (queryResult != null && queryResult.size() > 0) {
                for (DynamicObject result : queryResult) {
                    long detailId = DynamicObjectUtils.getLong(result, "goodsentryentity.salesorderdelivery");
                    long deliveryStatusId = DynamicObjectUtils.getLong(result, "goodsentryentity.salesorderdelivery.deliverystatus");
                    Long statusId = detailIdStatusIdMap.get(detailId);
                    // Only delivery entries present in the map are compared; for example, a
                    // snapshot status 5 against a current status 7 for the same entry id adds the
                    // error.
                    if (statusId != null && statusId != deliveryStatusId) {
                        this.addErrorMessage(extendedDataEntity, "源单发货状态已变更，不允许提交，请重新选单。");
                        // Stopping after the first mismatch keeps the entity to one copy of the
                        // message.
                        break;
                    }
                }
            }
        }
    }

}
