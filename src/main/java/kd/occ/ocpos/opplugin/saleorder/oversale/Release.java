/*
 * Operation plugin that, when the operation transaction begins, hands each loaded sales order to
 * SaleOrderInventoryHelper.overSaleRelease and cancels the operation if any call reports failure.
 * It loads the same fields as the oversale occupancy plugin except the row seq and the three
 * source-bill header fields, so the helper gets entities without those values.
 */
package kd.occ.ocpos.opplugin.saleorder.oversale;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.occ.ocpos.business.saleorder.SaleOrderInventoryHelper;

public class Release extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("notconfirm");
        e.getFieldKeys().add("basebilltype");

        e.getFieldKeys().add("goodsentryentity");
        e.getFieldKeys().add("goodsentryentity.oversalepolicyid");
        e.getFieldKeys().add("goodsentryentity.oversalepolicyentryid");
        e.getFieldKeys().add("goodsentryentity.goodsid");
        e.getFieldKeys().add("goodsentryentity.materielid");
        e.getFieldKeys().add("goodsentryentity.auxattrid");
        e.getFieldKeys().add("goodsentryentity.saleqty");
        e.getFieldKeys().add("goodsentryentity.unit");
        e.getFieldKeys().add("goodsentryentity.baseunitqty");
        e.getFieldKeys().add("goodsentryentity.baseunit");

    }

    /**
     * 事务开始时，释放超卖占用，失败则取消操作
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Null or empty input leaves the operation result untouched.
        if(null != dataEntities && dataEntities.length > 0){
            for(DynamicObject dataEntity : dataEntities){
                JSONObject result = SaleOrderInventoryHelper.overSaleRelease(dataEntity);
                if(!result.getBooleanValue("success")){
                    // Cancelling does not stop the loop, so later orders are still released. Each
                    // failure overwrites the message: if the first and third orders fail, only the
                    // third order's errormsg is reported.
                    e.setCancelOperation(true);
                    this.getOperationResult().setSuccess(false);
                    this.getOperationResult().setMessage(result.getString("errormsg"));
                }
            }
        }

    }
}
