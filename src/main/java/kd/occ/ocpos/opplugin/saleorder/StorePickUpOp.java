/*
 * Marks retail sale orders as picked up in store by writing their delivery, order and sign
 * statuses through SaleOrderWriteBackHelper, then saving all bills in one batch. The delivery
 * status record is loaded once by a fixed id and shared by every bill, and each bill's order and
 * sign statuses are both set to "D".
 */
package kd.occ.ocpos.opplugin.saleorder;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderWriteBackHelper;

/**
 * 门店提货操作插件
 */
public class StorePickUpOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        //订单状态
        e.getFieldKeys().add("orderstatus");
        //分录
        e.getFieldKeys().add("goodsentryentity.isbook");
        e.getFieldKeys().add("goodsentryentity.lastbillid");
        e.getFieldKeys().add("salesorderdelivery.deliverystatus");
        e.getFieldKeys().add("salesorderdelivery.signstatus");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if (!(dataEntities != null && dataEntities.length > 0)) {
            return;
        }
        // Loaded once outside the loop because every bill gets the same status record.
        DynamicObject deliveryStatus = BusinessDataServiceHelper.loadSingle(1026079657449208832L, "ococic_deliverstatus");
        for (DynamicObject billObj : dataEntities) {
            //回写发货状态、订单状态及签收状态
            SaleOrderWriteBackHelper.updateSaleOrderAndOtherDeliveryStatus(billObj, null, deliveryStatus);
            SaleOrderWriteBackHelper.updateSaleOrderAndOtherOrderStatus(billObj, null, "D");
            SaleOrderWriteBackHelper.updateSaleOrderAndOtherSignStatus(billObj, null, "D");
        }
        // One update call saves every bill together after all three writebacks have run on each.
        SaveServiceHelper.update(dataEntities);
    }
}
