/*
 * Sets the stock-count bill's pushtype field to one of four codes during its operation, chosen by
 * whether any detail row has a positive gain quantity and whether any has a positive loss
 * quantity. The prepared field list makes the detail rows, both quantities, lot and material
 * available to this step and to the attached validator.
 */
package kd.occ.ocpos.opplugin.saleorder.inventory;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.util.CollectionUtils;

/**
 * 
 *@Description: 盘点单操作插件，按盘盈盘亏设置下推类型
 */
public class StoreCheckOp extends AbstractOperationServicePlugIn{

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Fields read or written later must be listed here: the detail rows, quantities and
        // pushtype serve the transaction step, while material and lot are read by the validator.
        e.getFieldKeys().add("billentry");
        e.getFieldKeys().add("gainqty");
        e.getFieldKeys().add("lossqty");
        e.getFieldKeys().add("pushtype");
        e.getFieldKeys().add("lot");
        e.getFieldKeys().add("serialnumber");
        e.getFieldKeys().add("material");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new StoreCheckValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e){

        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // A null or empty array skips all work, so no bill is changed.
        if(dataEntities != null && dataEntities.length > 0){
            for (DynamicObject dataEntity : dataEntities) {

                DynamicObjectCollection billEntry = dataEntity.getDynamicObjectCollection("billentry");
                //判断是否为损溢单

                List<DynamicObject> gainEntries = billEntry.stream()
                        .filter(entry -> entry.getBigDecimal("gainqty").compareTo(BigDecimal.ZERO) > 0)
                        .collect(Collectors.toList());
                // A row counts only when its quantity is strictly above zero, so zero and negative
                // values are ignored. One row can be in both lists when both quantities are
                // positive.
                List<DynamicObject> lossEntries = billEntry.stream()
                        .filter(entry -> entry.getBigDecimal("lossqty").compareTo(BigDecimal.ZERO) > 0)
                        .collect(Collectors.toList());
                // Each flag is true when its list is empty.
                boolean noLoss = CollectionUtils.isEmpty(lossEntries);
                boolean noGain = CollectionUtils.isEmpty(gainEntries);
                // Worked case: rows (gain 2, loss 0) and (gain 0, loss 0) give one gain row and no
                // loss rows, so noLoss is true and noGain false, and the second branch sets A. A
                // bill with no rows takes the first branch and gets D.
                if(noLoss && noGain){
                    dataEntity.set("pushtype", "D");
                }else if(noLoss){
                    dataEntity.set("pushtype", "A");
                }else if(noGain){
                    dataEntity.set("pushtype", "B");
                }else{
                    dataEntity.set("pushtype", "C");
                }

            }

        }
    }
}
