/*
 * Runs on audit of sale change bills. It names the fields to load, registers
 * SaleChangeAuditValidator, and does its write-back in endOperationTransaction. For each bill it
 * first refreshes delivery status. When the bill has a source bill, one pass over the goods
 * entries collects three things: return entries keyed by initial row number, and per-source-bill
 * maps of delivery row id to status. In the same pass it writes gift, ticket and points return
 * values into the loaded initial order. That order is saved once, each source order is loaded to
 * apply its status map, returned-gift info is written back, and warranty records are updated last.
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
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocpos.business.saleorder.ElectWarrantyHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderWriteBackHelper;

/* 销售变更单-审核 */
public class SaleChangeAudit extends AbstractOperationServicePlugIn {

	private static final Log LOG = LogFactory.getLog("ocpos");

	/*
	 * 重写属性准备事件，填充所有查询字段
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Only keys added here are loaded into the entities given to the validator and later
		// events. The code below reads sourcebillid, initialbillid and changeitemtype from the
		// header, and the validator reads srcbillbiztype.
		e.getFieldKeys().add("biztype");
		e.getFieldKeys().add("srcbiztype");
		e.getFieldKeys().add("srcbillbiztype");
		e.getFieldKeys().add("sourcebillid");// 源单id
		e.getFieldKeys().add("ordersource");// 订单来源
		e.getFieldKeys().add("orderstatus");// 订单状态
		e.getFieldKeys().add("ismergebill");// 是否物流合单
		e.getFieldKeys().add("notconfirm");
		e.getFieldKeys().add("bizorgid");// 组织
		e.getFieldKeys().add("salebranchid");// 门店
		e.getFieldKeys().add("exchangepayamount");// 需补款金额
		e.getFieldKeys().add("initialbillid");

		// 换货单的物品类型
		e.getFieldKeys().add("changeitemtype");

		// Entry fields are prefixed with the goodsentryentity entry key. The write-back reads
		// saleoption, ispresent, inisrcseq, srcseq and entrysrcbillid from these.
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
		e.getFieldKeys().add("goodsentryentity.salesorderdelivery");
		e.getFieldKeys().add("goodsentryentity.saleoption");
		e.getFieldKeys().add("goodsentryentity.ispresent");// 是否赠品
		e.getFieldKeys().add("goodsentryentity.saleqty");
		e.getFieldKeys().add("goodsentryentity.adretgiftdiscamount");
		e.getFieldKeys().add("goodsentryentity.inisrcseq");// 初始单源单行录号
		e.getFieldKeys().add("goodsentryentity.srcseq");// 源单行录号
		e.getFieldKeys().add("goodsentryentity.entrysrcbillid");// 变更明细所来自的源单id

		// Delivery rows are a subentry of each goods entry. Audit reads srcdeliveryentryid and
		// wbsrcdeliverstatus here, and the validator compares srcdeliverystatus against the source
		// order.
		e.getFieldKeys().add("salesorderdelivery.signstatus"); // 签收状态
		e.getFieldKeys().add("salesorderdelivery.snmainfile"); // （sn实体）
		e.getFieldKeys().add("salesorderdelivery.isselfpickup");
		e.getFieldKeys().add("salesorderdelivery.deliverymode");
		e.getFieldKeys().add("salesorderdelivery.deliverystatus");
		e.getFieldKeys().add("salesorderdelivery.deliversaleqty");
		e.getFieldKeys().add("salesorderdelivery.srcdeliveryentryid");
		e.getFieldKeys().add("salesorderdelivery.srcdeliverystatus");
		e.getFieldKeys().add("salesorderdelivery.wbsrcdeliverstatus");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// Validators run before the operation transaction, so a bill rejected there never reaches
		// the write-back in endOperationTransaction.
		super.onAddValidators(e);
		// 校验源单发货状态是否变更
		e.addValidator(new SaleChangeAuditValidator());
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		if (dataEntities == null || dataEntities.length <= 0)
			return;
		for (DynamicObject dataEntity : dataEntities) {
			// Runs for every bill, including those without a source bill, because it comes before
			// the sourcebillid check.
			SaleOrderWriteBackHelper.updateSaleOrderAndOtherDeliveryStatus(dataEntity);

			long sourceBillId = dataEntity.getLong("sourcebillid");
			// A bill with no source bill skips all remaining write-back for that bill, the
			// warranty update at the end of the loop included.
			if (sourceBillId == 0)
				continue;
			DynamicObject initSaleOrder = null;
			long initialBillId = DynamicObjectUtils.getLong(dataEntity, "initialbillid");
			// The initial order is loaded only for a positive id. It is changed by each qualifying
			// entry below and saved once after the loop, so it stays null, and both the return
			// write-back and the save are skipped, when there is no initial bill.
			if (initialBillId > 0) {
				initSaleOrder = BusinessDataServiceHelper.loadSingle(initialBillId,
						"ocpos_saleorder");
			}

			// A value of "1" turns off both the initial-order return write-back inside the loop
			// and updateSaleOrderRetSendEntry after it.
			String changeItemType = DynamicObjectUtils.getString(dataEntity, "changeitemtype");

			// 初始单赠品赠险列表更新
			boolean isExistNoPresent = false;
			boolean isExistPresent = false;
			// Keyed by initial row number. A later entry with the same number replaces the earlier
			// one.
			Map<Integer, DynamicObject> iniSrcSeqRetGoodsEntity = new HashMap<>(0);

			// 变更单源单id， <源单交付明细行id，销售变更的单据细录行中的“交付信息”>
			Map<Long, Map<Long, DynamicObject>> sourceBillIdDeliveryIdWbStatusMap = new HashMap<>(0);

			// 处理变更单和初始单赠品类赠险
			DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection("goodsentryentity");
			for (DynamicObject entryEntity : entryEntities) {
				String saleOption = entryEntity.getString("saleoption");
				// The comparison ignores case. Skipped entries add nothing to either map and
				// trigger no return write-back.
				if (StringUtils.equalsIgnoreCase(saleOption, "1")) {
					// 销售选项[售出]的明细行，不写变更单的初始单赠品列表
					continue;
				}

				// 初始单源单行录号为空时取源单行录号
				int inisrcseq = DynamicObjectUtils.getInt(entryEntity, "inisrcseq");
				// Falls back to the source row number, e.g. inisrcseq 0 and srcseq 3 give the key
				// 3.
				if (inisrcseq == 0) {
					inisrcseq = entryEntity.getInt("srcseq");
				}
				iniSrcSeqRetGoodsEntity.put(inisrcseq, entryEntity);
				boolean ispresent = entryEntity.getBoolean("ispresent");
				if (!ispresent) {
					isExistNoPresent = true;
				} else {
					// One present entry among the non-sold entries is enough to enable the
					// returned-gift write-back after the loop.
					isExistPresent = true;
				}

				// 判断是否存在交付信息订单及状态
				DynamicObjectCollection deliverySubEntity = entryEntity.getDynamicObjectCollection("salesorderdelivery");
				// This continue also skips the initial-order return write-back further down. So an
				// entry without delivery rows is still keyed in iniSrcSeqRetGoodsEntity, but
				// writes no gift, ticket or points return values.
				if (CollectionUtils.isEmpty(deliverySubEntity)) {
					continue;
				}

				// 变更单源单id
				long entrysrcbillid = entryEntity.getLong("entrysrcbillid");
				Map<Long, DynamicObject> deliveryIdWbStatusMap = sourceBillIdDeliveryIdWbStatusMap.get(entrysrcbillid);
				// Reuses the map for this source bill, so delivery rows from several entries of
				// the same source order merge. An empty existing map is swapped for a new one,
				// which then replaces it on put.
				if (deliveryIdWbStatusMap == null || deliveryIdWbStatusMap.size() == 0) {
					deliveryIdWbStatusMap = new HashMap<>(0);
				}
				for (DynamicObject deliveryObject : deliverySubEntity) {
					// 将销售变更的交付信息中的“源单交付明细行id（deliveryentry）”对应到源单的源单id。将销售变更的交付信息中的“源单状态”回写至源单的源单状态。
					long srcdeliveryentryid = deliveryObject.getLong("srcdeliveryentryid");
					DynamicObject wbDeliveryStatus = deliveryObject.getDynamicObject("wbsrcdeliverstatus");
					// Rows with no write-back status are left out. For a repeated source delivery
					// row id, the last row read wins.
					if (wbDeliveryStatus != null) {
						deliveryIdWbStatusMap.put(srcdeliveryentryid, wbDeliveryStatus);
					}
				}
				// The source bill is stored even when its map is empty. The status loop after the
				// save skips such maps.
				sourceBillIdDeliveryIdWbStatusMap.put(entrysrcbillid, deliveryIdWbStatusMap);

				// 对于存在初始单的变更单逻辑，内容为同时处理回写变更单、初始单赠品赠险
				if (initSaleOrder != null && !StringUtils.equals(changeItemType, "1")) {
						//赠品送出的退回逻辑
						Map<Integer, Object> seqSyncRetTypeValue = SaleOrderHelper.getWriteBillSeqReturnTypeMap(dataEntity, initSaleOrder, entryEntity,
								"goodsendentity", "sendgoodsseq", "3", "giftrettype", false, "0");
						// Each benefit kind is handled in pairs. getWriteBillSeqReturnTypeMap
						// builds a row-number map of return values from this entry, and
						// updateIniSouceBillSendValue applies it to initSaleOrder. The changes
						// reach the database only through the single update after the loop.
						SaleOrderWriteBackHelper.updateIniSouceBillSendValue(initSaleOrder, seqSyncRetTypeValue,
								"goodsendentity", "giftrettype", true, entryEntity, false);
						// The second call of each pair targets salesorderpromote with the
						// promoterettype field. It passes the same trailing code as its paired
						// call ("0" gifts, "1" tickets, "2" points), so promotion rows of that
						// kind get the same treatment.
						Map<Integer, Object> seqPromoteSyncRetTypeValue = SaleOrderHelper.getWriteBillSeqReturnTypeMap(dataEntity, initSaleOrder, entryEntity,
							"salesorderpromote", "sendgoodsseq", "3", "promoterettype", true, "0");
						SaleOrderWriteBackHelper.updateIniSouceBillSendValue(initSaleOrder, seqPromoteSyncRetTypeValue,
							"salesorderpromote", "promoterettype", true, entryEntity, true);

						//赠券送出的退回逻辑
						seqSyncRetTypeValue = SaleOrderHelper.getWriteBillSeqReturnTypeMap(dataEntity, initSaleOrder, entryEntity, 
								"ticketsendentity", "goodsseq", "3", "ticketrettype", false, "1");
						SaleOrderWriteBackHelper.updateIniSouceBillSendValue(initSaleOrder, seqSyncRetTypeValue,
								"ticketsendentity", "ticketrettype", true, entryEntity, false);
						seqPromoteSyncRetTypeValue = SaleOrderHelper.getWriteBillSeqReturnTypeMap(dataEntity, initSaleOrder, entryEntity,
								"salesorderpromote", "goodsseq", "3", "promoterettype", true, "1");
						SaleOrderWriteBackHelper.updateIniSouceBillSendValue(initSaleOrder, seqPromoteSyncRetTypeValue,
								"salesorderpromote", "promoterettype", true, entryEntity, true);
						
						//行积分送出的退回逻辑
						seqSyncRetTypeValue = SaleOrderHelper.getWriteBillSeqReturnTypeMap(dataEntity, initSaleOrder, entryEntity,
								"sendintegralentity", "insgoodsseq", "3", "pointrettype", false, "2");
						SaleOrderWriteBackHelper.updateIniSouceBillSendValue(initSaleOrder, seqSyncRetTypeValue,
								"sendintegralentity", "pointrettype", true, entryEntity, false);
						seqPromoteSyncRetTypeValue = SaleOrderHelper.getWriteBillSeqReturnTypeMap(dataEntity, initSaleOrder, entryEntity,
								"salesorderpromote", "insgoodsseq", "3", "promoterettype", true, "2");
						SaleOrderWriteBackHelper.updateIniSouceBillSendValue(initSaleOrder, seqPromoteSyncRetTypeValue,
								"salesorderpromote", "promoterettype", true, entryEntity, true);
					}

			}

			// 更新初始单
			if (initSaleOrder != null) {
				// One save per bill, after every entry has applied its return values.
				SaveServiceHelper.update(initSaleOrder);
			}

			// 回写源单交付状态
			if (sourceBillIdDeliveryIdWbStatusMap.size() > 0) {
				// Each source order is loaded separately, one loadSingle per distinct
				// entrysrcbillid collected above.
				for (Map.Entry<Long, Map<Long, DynamicObject>> entry : sourceBillIdDeliveryIdWbStatusMap.entrySet()) {
					long entrysrcbillid = entry.getKey();
					Map<Long, DynamicObject> deliveryIdWbStatusMap = entry.getValue();
					// Skips source bills whose entries had delivery rows but no write-back status.
					if (deliveryIdWbStatusMap != null && deliveryIdWbStatusMap.size() > 0) {
						DynamicObject entrysrcbill = BusinessDataServiceHelper.loadSingle(entrysrcbillid,
								"ocpos_saleorder");
						SaleOrderWriteBackHelper.updateSaleOrderAndOtherDeliveryStatus(entrysrcbill,
								deliveryIdWbStatusMap, null);
					}
				}
			}

			// 存在赠品明细时回写退回赠送信息
			if (!StringUtils.equals(changeItemType, "1") && isExistPresent && iniSrcSeqRetGoodsEntity.size() > 0) {
				// Runs only when at least one non-sold entry is a present and changeitemtype is
				// not "1". It passes the whole map of return entries keyed by initial row number.
				SaleOrderWriteBackHelper.updateSaleOrderRetSendEntry(dataEntity, iniSrcSeqRetGoodsEntity,
						BigDecimal.ONE, "adretgiftdiscamount");
			}

			// 电子质保证回写处理
			updateSaleChangeElectWarranty(dataEntity);
		}
	}

	/**
	 * 销售变更电子质保证回写
	 * 
	 * @param dataEntity
	 */
	private void updateSaleChangeElectWarranty(DynamicObject dataEntity) {
		// 收集源单交付明细行id，回写电子质保证状态
		List<Long> deliveryIds = new ArrayList<>();
		// The option test here uses case-sensitive equality with "0". Entries with any other
		// value, including null, add no ids.
		DynamicObjectCollection goodsEntity = dataEntity.getDynamicObjectCollection("goodsentryentity");
		for (DynamicObject goodsObject : goodsEntity) {
			DynamicObjectCollection deliverySubEntity = goodsObject.getDynamicObjectCollection("salesorderdelivery");
			if (CollectionUtils.isEmpty(deliverySubEntity))
				continue;
			String saleOption = goodsObject.getString("saleoption");
			if (StringUtils.equals(saleOption, "0")) {
				// 只处理销售选项=0的明细行
				for (DynamicObject deliveryObject : deliverySubEntity) {
					long srcDeliveryEntryId = deliveryObject.getLong("srcdeliveryentryid");
					// Ids are not de-duplicated, so the same delivery row can appear more than
					// once if several entries list it.
					deliveryIds.add(srcDeliveryEntryId);
				}
			}
		}
		// The helper is called only when at least one source delivery row id was collected.
		if (!CollectionUtils.isEmpty(deliveryIds))
			ElectWarrantyHelper.updateElectWarranty(deliveryIds);
	}

}
