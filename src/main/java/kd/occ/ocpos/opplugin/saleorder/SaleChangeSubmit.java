/*
 * Runs on submit of sale change bills and registers SaleChangeSubmitValidator. Before the
 * transaction it updates source gift quantities for every bill. After the transaction, for bills
 * with a source bill, it groups the non-sold entries' delivery rows by source bill as maps of
 * source delivery row id to delivered quantity. It then loads each source order and passes it with
 * its map to updateSaleOrderReturnQty.
 */
package kd.occ.ocpos.opplugin.saleorder;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderWriteBackHelper;
import kd.occ.ocpos.common.enums.BillTypeEnum;

/**
 * 销售变更单-提交
 */
public class SaleChangeSubmit extends AbstractOperationServicePlugIn {

	/*
	 * 重写属性准备事件，填充所有查询字段
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Only keys added here are loaded into the entities handed to the validator and the
		// transaction events. The end event reads sourcebillid, saleoption, entrysrcbillid,
		// srcdeliveryentryid and deliversaleqty.
		e.getFieldKeys().add("sourcebillid");
		e.getFieldKeys().add("changeitemtype");
		e.getFieldKeys().add("srcbillbiztype");

		e.getFieldKeys().add("goodsentryentity.ispresent");
		e.getFieldKeys().add("goodsentryentity.srcbillentryid");
		e.getFieldKeys().add("goodsentryentity.saleqty");
		e.getFieldKeys().add("goodsentryentity.retailprice");// 零售价
		e.getFieldKeys().add("goodsentryentity.saleoption");
		e.getFieldKeys().add("goodsentryentity.gifttype"); // 礼品类型
		e.getFieldKeys().add("goodsentryentity.inisrcseq");// 初始单源单行录号
		e.getFieldKeys().add("goodsentryentity.srcseq");// 源单行录号
		e.getFieldKeys().add("goodsentryentity.entrysrcbillid");// 变更明细所来自的源单id

		e.getFieldKeys().add("salesorderdelivery.srcdeliveryentryid");// 对应源单交付Id
		e.getFieldKeys().add("salesorderdelivery.deliversaleqty");
		e.getFieldKeys().add("salesorderdelivery.deliverystatus");
		e.getFieldKeys().add("salesorderdelivery.wbsrcdeliverstatus");
		e.getFieldKeys().add("salesorderdelivery.srcdeliverystatus");// 源单状态
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new SaleChangeSubmitValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		if (dataEntities == null || dataEntities.length <= 0)
			return;
		// Runs for every bill in the batch, including bills with no source bill. It passes the
		// change bill type id and TRUE.
		for (DynamicObject dataEntity : dataEntities) {
			// 更新源单赠品数量
			SaleOrderWriteBackHelper.updateSrcGiftQty(dataEntity, BillTypeEnum.CHANGE.getId(), Boolean.TRUE);
		}
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		if (dataEntities == null || dataEntities.length <= 0) {
			return;
		}
		for (DynamicObject dataEntity : dataEntities) {
			long sourceBillId = dataEntity.getLong("sourcebillid");
			// Zero or negative source ids skip the return-quantity write-back for that bill.
			if (sourceBillId <= 0) {
				continue;
			}
			// 处理源单的累计退货数
			DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection("goodsentryentity");
			if (CollectionUtils.isEmpty(entryEntities)) {
				continue;
			}

			// 源单id， <源单交付id，退货数量>
			Map<Long, Map<Long, BigDecimal>> sourceBillIdDeliveryIdQtyMap = new HashMap<>(0);

			for (DynamicObject entryEntity : entryEntities) {
				String saleOption = entryEntity.getString("saleoption");
				// The comparison ignores case. Sold entries add no quantities.
				if (StringUtils.equalsIgnoreCase(saleOption, "1")) {
					// 销售选项[售出]的明细行，不处理
					continue;
				}
				DynamicObjectCollection deliveryEntities = entryEntity.getDynamicObjectCollection("salesorderdelivery");
				if (CollectionUtils.isEmpty(deliveryEntities)) {
					continue;
				}
				// 累计退货数需要回写源单
				long entrysrcbillid = entryEntity.getLong("entrysrcbillid");
				// 源单交付明细行id， 销售变更的交付信息中的“源单交付明细行id（deliveryentry）”，对应到源单的源单交付id
				Map<Long, BigDecimal> deliveryQtyMap = sourceBillIdDeliveryIdQtyMap.get(entrysrcbillid);
				// Reusing the map merges delivery rows from several entries of the same source
				// order. A repeated delivery row id is overwritten, not added, e.g. quantities 2
				// then 3 for row 10 leave 3.
				if (deliveryQtyMap == null) {
					deliveryQtyMap = new HashMap<>(0);
				}
				for (DynamicObject deliveryEntity : deliveryEntities) {
					long srcDeliveryEntryId = deliveryEntity.getLong("srcdeliveryentryid");
					BigDecimal deliverSaleQty = deliveryEntity.getBigDecimal("deliversaleqty");
					// The stored quantity is the delivered quantity from the change bill's
					// delivery row, keyed by the source delivery row it points to.
					deliveryQtyMap.put(srcDeliveryEntryId, deliverSaleQty);
				}
				sourceBillIdDeliveryIdQtyMap.put(entrysrcbillid, deliveryQtyMap);
			}

			// Every stored map has at least one quantity, because entries with no delivery rows
			// were skipped before their map was stored.
			if (sourceBillIdDeliveryIdQtyMap.size() > 0) {
				for (Map.Entry<Long, Map<Long, BigDecimal>> entry : sourceBillIdDeliveryIdQtyMap.entrySet()) {
					long entrysrcbillid = entry.getKey();
					// 更新源单累计退货数
					Map<Long, BigDecimal> deliveryQtyMap = entry.getValue();
					// Each distinct source bill is loaded once and updated with all of its
					// collected quantities in one call.
					DynamicObject entrysrcbill = BusinessDataServiceHelper.loadSingle(entrysrcbillid,
							"ocpos_saleorder");
					SaleOrderWriteBackHelper.updateSaleOrderReturnQty(entrysrcbill, deliveryQtyMap);
				}
			}
		}
	}
}
