/*
 * Operation plugin that, when the operation transaction begins, hands each loaded sales order to
 * SaleOrderInventoryHelper.reserveRemove and cancels the operation when a call reports failure.
 * onPreparePropertys registers the header, goods-entry and delivery-detail fields that the
 * entities must carry when they reach the helper.
 */
package kd.occ.ocpos.opplugin.saleorder.reserve;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.occ.ocpos.business.saleorder.SaleOrderInventoryHelper;

public class Release extends AbstractOperationServicePlugIn {

    /**
     * 准备操作所需字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        e.getFieldKeys().add("basebilltype");
        e.getFieldKeys().add("billno");//销售订单编码
        e.getFieldKeys().add("goodsentryentity");//商品明细

        //配货明细
        e.getFieldKeys().add("goodsentryentity.salesorderdelivery");//关联配货信息单
        // materialinv is read from the goods entry, not from the delivery rows, which supply only
        // the lot number, reserve flag and reserve quantity.
        e.getFieldKeys().add("goodsentryentity.materialinv");
        e.getFieldKeys().add("salesorderdelivery.deliverylotnum");//批号
        e.getFieldKeys().add("salesorderdelivery.deliveryisreserve");//预留占用标识
        e.getFieldKeys().add("salesorderdelivery.deliveryreserveqty");//预留数量

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The base call runs before any release. The loop keeps going after a failure, so every
        // order still reaches the helper, and only the last failing order's errormsg stays in the
        // operation result.
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if(null != dataEntities && dataEntities.length > 0){
            for(DynamicObject dataEntity : dataEntities){
                JSONObject result = SaleOrderInventoryHelper.reserveRemove(dataEntity);
                if(!result.getBooleanValue("success")){
                    e.setCancelOperation(true);
                    this.getOperationResult().setSuccess(false);
                    this.getOperationResult().setMessage(result.getString("errormsg"));
                }
            }
        }

    }
}
