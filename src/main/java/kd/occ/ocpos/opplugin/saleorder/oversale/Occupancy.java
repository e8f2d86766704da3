/*
 * Operation plugin that, when the operation transaction begins, hands each loaded sales order to
 * SaleOrderInventoryHelper.overSaleOccupancy and turns the first reported failure into a business
 * exception. onPreparePropertys must register the header and goods-entry fields first, because the
 * entities given to the helper carry only registered fields.
 */
package kd.occ.ocpos.opplugin.saleorder.oversale;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.occ.ocpos.business.saleorder.SaleOrderInventoryHelper;

/**
 * @Description 销售订单超卖占用
 */
public class Occupancy extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        // Header fields: notconfirm and basebilltype are never read in this class and reach the
        // helper only inside the entity.
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("notconfirm");
        e.getFieldKeys().add("basebilltype");
        e.getFieldKeys().add("srcbiztype");//销售类型
        e.getFieldKeys().add("srcchangeitemtype");//业务类型
        e.getFieldKeys().add("sourcebillid");//源单ID

        e.getFieldKeys().add("goodsentryentity");
        e.getFieldKeys().add("goodsentryentity.seq");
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
     * 事务开始时，超卖占用，失败则抛出异常
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        DynamicObject[] dataEntities = e.getDataEntities();
        // A null or empty array skips the loop, and the operation goes on.
        if(null != dataEntities && dataEntities.length > 0){
            for(DynamicObject dataEntity : dataEntities){
                JSONObject result = SaleOrderInventoryHelper.overSaleOccupancy(dataEntity);
                if(!result.getBooleanValue("success")){
                    // Throwing stops the loop at the first failing order, so later orders are
                    // never passed to the helper. The helper's errormsg becomes the exception
                    // text.
                    throw new KDBizException(result.getString("errormsg"));
                }
            }
        }
    }
}
