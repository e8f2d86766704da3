/*
 * Rejects a sale change bill when the source delivery status recorded on its delivery rows no
 * longer matches the status now stored on the source sale orders. It collects recorded pairs of
 * source delivery row id and status id from non-sold entries that have a source bill. It then
 * queries those orders' delivery rows and adds one error to the bill on the first mismatch found.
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
 * 销售变更审核校验
 */
public class SaleChangeAuditValidator extends AbstractValidator {

	@Override
	public void validate() {
		// dataEntities is the batch supplied by AbstractValidator. Each bill is checked on its own
		// and gets at most one error.
		for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			if (dataEntity == null)
				continue;

			// 校验源单发货状态是否变更
			checkSourceBillDeliveryStatus(extendedDataEntity, dataEntity);
		}
	}

	private void checkSourceBillDeliveryStatus(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
		long sourceBillId = DynamicObjectUtils.getLong(dataEntity, "sourcebillid");
		String srcBizType = dataEntity.getString("srcbillbiztype");
		// Bills without a source, or whose source is itself a change bill, pass without any query.
		if (sourceBillId == 0 || StringUtils.equalsIgnoreCase(srcBizType, BizTypeEnum.CHANGE.getValue())) {
			/* 无源单或源单为变更单时，不校验 */
			return;
		}
		DynamicObjectCollection docGoodsEntry = dataEntity.getDynamicObjectCollection("goodsentryentity");
		if (CollectionUtils.isEmpty(docGoodsEntry)) {
			return;
		}

		Set<Long> sourceBillIds = new HashSet<>(0);
		HashMap<Long, Long> detailIdStatusIdMap = new HashMap<>(0);
		for (DynamicObject doGoodsEntry : docGoodsEntry) {
			String saleOption = doGoodsEntry.getString("saleoption");
			long entrySrcBillId = DynamicObjectUtils.getLong(doGoodsEntry, "entrysrcbillid");
			// Sold entries and entries with no source bill contribute neither a bill id nor
			// recorded statuses.
			if (StringUtils.equalsIgnoreCase(saleOption, "1") || entrySrcBillId == 0) {
				/* 销售选项=售出或无源单 跳过 */
				continue;
			}
			// The id is added even if none of its delivery rows qualify. The query filters on ids
			// only, and rows with no recorded status are ignored later.
			sourceBillIds.add(entrySrcBillId);
			
			// 发货明细状态, 收集用户选择的状态数据
			DynamicObjectCollection salesOrderDelivery = doGoodsEntry
					.getDynamicObjectCollection("salesorderdelivery");
			if (!CollectionUtils.isEmpty(salesOrderDelivery)) {
				for (DynamicObject delivery : salesOrderDelivery) {
					long srcDeliveryEntryId = DynamicObjectUtils.getLong(delivery, "srcdeliveryentryid");
					long srcDeliveryStatusId = DynamicObjectUtils.getPkValue(delivery, "srcdeliverystatus");
					// A row missing either id cannot be compared, so it can never cause an error.
					if (srcDeliveryEntryId <= 0 || srcDeliveryStatusId <= 0) {
						continue;
					}
					detailIdStatusIdMap.put(srcDeliveryEntryId, srcDeliveryStatusId);
				}	
			}
		}
		// With nothing recorded there is nothing to compare, and the query is not run.
		if (detailIdStatusIdMap.size() <= 0) {
			return;
		}

		// 源单明细状态
		String selectFields = "goodsentryentity.salesorderdelivery,"
				+ "goodsentryentity.salesorderdelivery.deliverystatus";
		// Selecting subentry fields gives one flat row per source delivery row. The first selected
		// field yields that row's id, which is matched against the recorded keys.
		QFilter qFilter = new QFilter("id", "in", sourceBillIds);
		DynamicObjectCollection queryResult = QueryServiceHelper.query("ocpos_saleorder", selectFields,
				qFilter.toArray());
		if (queryResult == null || queryResult.size() <= 0) {
			return;
		}
		for (DynamicObject result : queryResult) {
			long detailId = DynamicObjectUtils.getLong(result, "goodsentryentity.salesorderdelivery");
			long deliveryStatusId = DynamicObjectUtils.getLong(result, "goodsentryentity.salesorderdelivery.deliverystatus");

			Long statusId = detailIdStatusIdMap.get(detailId);
			if(statusId == null) {
				continue;
			}
			// Long is unboxed here, so the values are compared by number. For example, a recorded
			// status 5 against a current status 7 adds the error.
			if(statusId != deliveryStatusId) {
				addErrorMessage(extendedDataEntity, "源单发货状态已变更，不允许提交，请重新选单。");
				// Stops at the first mismatch so the bill carries a single message.
				break;
			}
		}
	}
	


}
