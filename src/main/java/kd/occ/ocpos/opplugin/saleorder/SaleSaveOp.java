/*
 * Fills derived fields on retail sale bills inside the save transaction, choosing the steps by the
 * bill's entity type name. Sales orders get the stock-related and booking-mix fields, card-voucher
 * and points flags, and delivery bill ids set through SaleOrderDeliveryInfoHelper. Return bills
 * get the same stock-related and booking-mix fields and have their order status set to E. Final
 * bills and sale changes pass through unchanged, and SaleSaveValidator is registered for the
 * operation.
 */
package kd.occ.ocpos.opplugin.saleorder;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocpos.business.saleorder.SaleOrderDeliveryInfoHelper;
import kd.occ.ocpos.common.util.SystemParamUtil;

/**
 * 销售单保存
 */
public class SaleSaveOp extends AbstractOperationServicePlugIn {

	/**
	 * Lists the fields loaded for the save operation; this class reads only some of them, such as
	 * bizorgid, salebranchid, saleqty, isbook, channelstockstatusid and mustretqty.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("bizorgid");
		e.getFieldKeys().add("ismergebill");
		e.getFieldKeys().add("exchangepayamount");
		e.getFieldKeys().add("iscouponsend");
		e.getFieldKeys().add("isintegralsend");
		e.getFieldKeys().add("isinitbill");
		e.getFieldKeys().add("basebilltype");
		e.getFieldKeys().add("notconfirm");
		e.getFieldKeys().add("sourcebillid");
		e.getFieldKeys().add("biztype");
		e.getFieldKeys().add("salebranchid");
		e.getFieldKeys().add("ordersource");
		e.getFieldKeys().add("billstatus");

		e.getFieldKeys().add("goodsentryentity.seq");
		e.getFieldKeys().add("goodsentryentity.goodssaler");
		e.getFieldKeys().add("goodsentryentity.saleqty");
		e.getFieldKeys().add("goodsentryentity.ispresent");
		e.getFieldKeys().add("goodsentryentity.isbook");
		e.getFieldKeys().add("goodsentryentity.deposit");
		e.getFieldKeys().add("goodsentryentity.balamount");
		e.getFieldKeys().add("goodsentryentity.saleoption");
		e.getFieldKeys().add("goodsentryentity.linereceivableamount");
		e.getFieldKeys().add("goodsentryentity.channelstockstatusid");
		e.getFieldKeys().add("goodsentryentity.mustretqty");
		e.getFieldKeys().add("goodsentryentity.goodsid");
		e.getFieldKeys().add("goodsentryentity.isnegativesell");

		e.getFieldKeys().add("salesorderdelivery.seq");
		e.getFieldKeys().add("salesorderdelivery.deliverymode");
		e.getFieldKeys().add("salesorderdelivery.billid");
		e.getFieldKeys().add("salesorderdelivery.originalentryid");
		e.getFieldKeys().add("salesorderdelivery.deliverisdelivery");
		e.getFieldKeys().add("salesorderdelivery.deliverisinstall");
		e.getFieldKeys().add("salesorderdelivery.deliveryserialnumber");
		e.getFieldKeys().add("salesorderdelivery.inventoryorgid");
		e.getFieldKeys().add("salesorderdelivery.erpstockid");
		e.getFieldKeys().add("salesorderdelivery.srcdeliveryentryid");
		e.getFieldKeys().add("salesorderdelivery.serialid");
		e.getFieldKeys().add("salesorderdelivery.snmainfile");
		e.getFieldKeys().add("salesorderdelivery.deliversaleqty");
		e.getFieldKeys().add("salesorderdelivery.returnreason");
		e.getFieldKeys().add("salesorderdelivery.delivergoodsid");
		e.getFieldKeys().add("salesorderdelivery.deliverbarcodeid");
		e.getFieldKeys().add("salesorderdelivery.deliverunitid");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// The validator is attached to the same operation whose transaction this class fills in.
		e.addValidator(new SaleSaveValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);

		DynamicObject[] dataEntities = e.getDataEntities();
		if (dataEntities == null || dataEntities.length <= 0) {
			return;
		}
		for (DynamicObject dataEntity : dataEntities) {
			// 实体标识
			String entityId = dataEntity.getDataEntityType().getName();
			// The switch is on the entity type name, so a type that is not listed falls to default
			// and is left unchanged.
			switch (entityId) {
				// 销售单
				case "ocpos_saleorder":
					// 库存状态、应退数量、预订合并标识
					this.setOther(dataEntity, entityId);
					// 是否赠送卡券、积分
					this.setSendValue(dataEntity, entityId);
					// 设置发货单id
					SaleOrderDeliveryInfoHelper.setDeliveryBillId(dataEntity, entityId);
					break;
				// 退货单
				case "ocpos_saleorder_return":
					// 库存状态、应退数量、预订合并标识
					this.setOther(dataEntity, entityId);
					// The status is set after setOther has run and is written for every return
					// bill saved, whatever its previous value.
					dataEntity.set("orderstatus", "E");
					break;
				// Final bills and sale changes have no derived fields filled on save.
				case "ocpos_saleorder_final":
					break;
				case "ocpos_salechange":
					break;
				default:
					break;
			}
		}
	}

	/**
	 * 设置库存状态、应退数量，及预订合并标识：0、只有预订商品、1、只有正常商品、2、预订和正常商品都有
	 */
	private void setOther(DynamicObject dataEntity, String entityId) {
		// Final bills are already routed away in the switch; this check keeps the method a no-op
		// for them if it is called from elsewhere.
		if (StringUtils.equals(entityId, "ocpos_saleorder_final")) {
			return;
		}

		// 业务组织
		long orgId = DynamicObjectUtils.getPkValue(dataEntity, "bizorgid");

		// 销售门店
		long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");

		// The status is loaded only when the bill has a business organization, so return rows get
		// a null stock status when bizorgid is empty. It is loaded for sales orders too, though
		// only return rows use it.
		DynamicObject stockStatus = null;
		if (orgId > 0) {
			stockStatus = BusinessDataServiceHelper.loadSingle(
					SystemParamUtil.getInvStatus(orgId, branchId), "bd_invstatus");
		}
		// 预订商品个数
		int isBookCount = 0;
		// 非预订
		int noBookCount = 0;
		DynamicObjectCollection goodsEntity = DynamicObjectUtils.getDynamicObjectCollection(dataEntity,
				"goodsentryentity");
		for (DynamicObject entryItem : goodsEntity) {
			// Only return rows get the stock status, overwriting whatever was there.
			if (StringUtils.equals(entityId, "ocpos_saleorder_return")) {
				entryItem.set("channelstockstatusid", stockStatus);
			}

			if (StringUtils.equals(entityId, "ocpos_saleorder")) {
				// On sales orders the quantity still to be returned starts equal to the sold
				// quantity, for example 5 sold gives 5 to return.
				entryItem.set("mustretqty", DynamicObjectUtils.getBigDecimal(entryItem, "saleqty"));
			}

			// A row with isbook unset counts as a normal row.
			if (DynamicObjectUtils.getBoolean(entryItem, "isbook")) {
				isBookCount++;
			} else {
				noBookCount++;
			}
		}

		// Example: 2 booked rows and 3 normal rows give 2, 2 booked and 0 normal give 0, and 0
		// booked and 3 normal give 1. With no goods rows, both counts are 0 and ismergebill keeps
		// its old value.
		if (isBookCount > 0 && noBookCount > 0) {
			// 包含预订商品、正常商品
			dataEntity.set("ismergebill", "2");
		} else if (isBookCount > 0 && noBookCount == 0) {
			// 只包含预订商品
			dataEntity.set("ismergebill", "0");
		} else if (isBookCount == 0 && noBookCount > 0) {
			// 只包含正常商品
			dataEntity.set("ismergebill", "1");
		}
	}

	/**
	 * 设置是否赠送卡券、积分
	 */
	private void setSendValue(DynamicObject dataEntity, String entityId) {
		// Only sales orders carry these flags.
		if (!StringUtils.equals(entityId, "ocpos_saleorder")) {
			return;
		}
		// 卡券
		DynamicObjectCollection ticketSendEntity = DynamicObjectUtils.getDynamicObjectCollection(
				dataEntity, "ticketsendentity");
		// The flag is true when the bill has at least one voucher-send row and false when the
		// collection is empty or null.
		dataEntity.set("iscouponsend", !CollectionUtils.isEmpty(ticketSendEntity));
		// 积分
		DynamicObjectCollection integralSendEntity = DynamicObjectUtils.getDynamicObjectCollection(
				dataEntity, "sendintegralentity");
		// Points are handled the same way: true only when at least one points-send row exists.
		dataEntity.set("isintegralsend", !CollectionUtils.isEmpty(integralSendEntity));
	}

}
