/*
 * Handles the sale order audit operation. onPreparePropertys adds the header, goods entry and
 * delivery fields that the later handlers and the helpers they call work with. In
 * endOperationTransaction, each bill's delivery and status information is written back, and
 * converted sale bills also update their source order's paid deposit and close status. In
 * afterExecuteOperationTransaction, serial main files are updated for every bill, and electronic
 * warranties are created for all bill types except store bills and reserve bills whose notconfirm
 * is false.
 */
package kd.occ.ocpos.opplugin.saleorder;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocpos.business.saleorder.ElectWarrantyHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderWriteBackHelper;
import kd.occ.ocpos.common.enums.BillTypeEnum;
import kd.occ.ocpos.common.enums.CloseStatusEnum;

/**
 * 销售单审核
 */
public class SaleAuditOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Of these keys, basebilltype, sourcebillid, notconfirm and depositpayamount are read
        // directly in this class; the rest are loaded for the write-back, serial and warranty
        // helpers.
        e.getFieldKeys().add("biztype");
        e.getFieldKeys().add("basebilltype");
        e.getFieldKeys().add("srcbiztype");
        e.getFieldKeys().add("srcbillbiztype");
        e.getFieldKeys().add("sourcebillid");
        e.getFieldKeys().add("ordersource");
        e.getFieldKeys().add("orderstatus");
        e.getFieldKeys().add("ismergebill");
        e.getFieldKeys().add("notconfirm");
        e.getFieldKeys().add("depositpayamount");
        e.getFieldKeys().add("bizorgid");
        e.getFieldKeys().add("salebranchid");
        // 销售商品信息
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
        e.getFieldKeys().add("goodsentryentity.salesorderdelivery");

        // 交货信息
        e.getFieldKeys().add("salesorderdelivery.signstatus");
        e.getFieldKeys().add("salesorderdelivery.receivedate");
        e.getFieldKeys().add("salesorderdelivery.snmainfile");
        e.getFieldKeys().add("salesorderdelivery.isselfpickup");
        e.getFieldKeys().add("salesorderdelivery.deliverymode");
        e.getFieldKeys().add("salesorderdelivery.deliverystatus");
        e.getFieldKeys().add("salesorderdelivery.deliversaleqty");
        e.getFieldKeys().add("salesorderdelivery.srcdeliveryentryid");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length <= 0) {
            return;
        }
        for (DynamicObject dataEntity : dataEntities) {
            // 更新销售单交货信息和单据状态
            SaleOrderWriteBackHelper.updateSaleOrderAndOtherDeliveryStatus(dataEntity);

            long baseBillTypeId = DynamicObjectUtils.getPkValue(dataEntity, "basebilltype");
            if (baseBillTypeId == BillTypeEnum.CVTSALE.getId()) {
                long sourceBillId = dataEntity.getLong("sourcebillid");
                boolean bNotConfirm = DynamicObjectUtils.getBoolean(dataEntity, "notconfirm");
                // Only CVTSALE bills with notconfirm set and a positive source bill id touch their
                // source order; all other bills stop after the write-back.
                if (bNotConfirm && sourceBillId > 0) {
                    // 更新源单已付定金及关闭状态
                    updateSourceBillCloseStatus(dataEntity, sourceBillId);
                }
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length <= 0) {
            return;
        }
        for (DynamicObject dataEntity : dataEntities) {
            // 更新序列号主档
            SaleOrderWriteBackHelper.updateSnMainFile(dataEntity, "C");

            // 新增电子质保单
            DynamicObject billType = dataEntity.getDynamicObject("basebilltype");
            long billTypeId = DynamicObjectUtils.getPkValue(billType);

            boolean notConfirm = dataEntity.getBoolean("notconfirm");
            // Example: a reserve bill with notconfirm false is skipped; a reserve bill with
            // notconfirm true gets a warranty, as does any bill of another type except store
            // bills.
            boolean isBookAndNotConfirm = !notConfirm && billTypeId == BillTypeEnum.RESERVE.getId();

            if (isBookAndNotConfirm || BillTypeEnum.STORE.getId() == billTypeId) {
                continue;
            }
            ElectWarrantyHelper.addNewElectWarranty(dataEntity);
        }
    }

    /**
     * Loads only the four fields listed below from the source order, adds this bill's deposit
     * payment to the source's paid deposit, and saves the source.
     */
    private void updateSourceBillCloseStatus(DynamicObject dataEntity, long sourceBillId) {
        BigDecimal payamount = DynamicObjectUtils.getBigDecimal(dataEntity, "depositpayamount");
        String selectFields = "depositpayamount,saleamount,depositamount,closestatus";
        DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(sourceBillId, "ocpos_saleorder", selectFields);
        BigDecimal depositpayamount = DynamicObjectUtils.getBigDecimal(sourceBill, "depositpayamount");
        BigDecimal saleamount = DynamicObjectUtils.getBigDecimal(sourceBill, "saleamount");
        BigDecimal depositamount = DynamicObjectUtils.getBigDecimal(sourceBill, "depositamount");
        BigDecimal sumpayamount = payamount.add(depositpayamount);
        // Example: a payment of 300 plus a source paid deposit of 200 gives 500; with a saleamount
        // of -100 the check is 500 + 100 = 600 against a depositamount of 600, so the source
        // closes.
        if (sumpayamount.add(saleamount.abs()).compareTo(depositamount) >= 0) {
            sourceBill.set("closestatus", CloseStatusEnum.CLOSE.getValue());
        }

        // The new paid deposit is stored whether or not the close condition was met.
        sourceBill.set("depositpayamount", sumpayamount);
        SaveServiceHelper.update(sourceBill);
    }
}
