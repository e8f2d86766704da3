package kd.occ.ocpos.opplugin.saleorder.reserve;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.occ.ocpos.business.saleorder.SaleOrderInventoryHelper;

/*
* 销售订单-预留占用
*/
public class Occupancy extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("basebilltype");
        e.getFieldKeys().add("bizorgid");//业务组织
        e.getFieldKeys().add("salebranchid");//销售门店
        e.getFieldKeys().add("billno");//销售订单编码
        e.getFieldKeys().add("goodsentryentity");//商品明细
        e.getFieldKeys().add("srcbiztype");//销售类型
        e.getFieldKeys().add("srcchangeitemtype");//业务类型
        e.getFieldKeys().add("sourcebillid");//源单ID

        //配货明细
        e.getFieldKeys().add("goodsentryentity.salesorderdelivery");//关联配货信息单
        e.getFieldKeys().add("salesorderdelivery.billid");//关联配货信息单ID
        e.getFieldKeys().add("salesorderdelivery.deliverymaterial");//明细商品
        e.getFieldKeys().add("salesorderdelivery.deliversaleqty");//配货数量
        e.getFieldKeys().add("salesorderdelivery.deliveryavareturnqty");//可退货数量
        e.getFieldKeys().add("salesorderdelivery.deliverybaseunitqty");//配货基本数量
        e.getFieldKeys().add("salesorderdelivery.invid");//物理仓
        e.getFieldKeys().add("salesorderdelivery.deliveryisreserve");//预留占用标识
        e.getFieldKeys().add("salesorderdelivery.deliverylotnum");//批号
        e.getFieldKeys().add("salesorderdelivery.deliveryreservebaseqty");//预留基本数量
        e.getFieldKeys().add("salesorderdelivery.deliveryreserveqty");//预留数量

    }

    /**
     * This runs inside the operation transaction, so a failure cancels the operation and every
     * order's reservation is rolled back with it. The loop keeps going after a failure. Only the
     * last error message is kept.
     */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        if(null != dataEntities && dataEntities.length > 0){
            for(DynamicObject dataEntity : dataEntities){
                JSONObject result = SaleOrderInventoryHelper.reserveOccupancy(dataEntity);
                if(!result.getBooleanValue("success")){
                    e.setCancelOperation(true);
                    this.getOperationResult().setSuccess(false);
                    this.getOperationResult().setMessage(result.getString("errormsg"));
                }
            }
        }
    }
}
