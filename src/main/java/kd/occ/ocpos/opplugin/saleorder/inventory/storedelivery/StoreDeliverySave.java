/*
 * Save operation plugin for store delivery bills. It loads each entry row's material, lot number,
 * production date and expiry date, then registers StoreDeliverySaveValidator, which reads exactly
 * these fields.
 */
package kd.occ.ocpos.opplugin.saleorder.inventory.storedelivery;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class StoreDeliverySave extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // The validator reads the material's lot and shelf-life flags, so material has to be
        // loaded along with the row fields.
        e.getFieldKeys().add("entryentity.material");
        e.getFieldKeys().add("entryentity.lotnumber");
        e.getFieldKeys().add("entryentity.producedate");
        e.getFieldKeys().add("entryentity.expirydate");
    }

    /**
     * 添加校验器
     *
     * @param e 事件参数
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        e.addValidator(new StoreDeliverySaveValidator());
    }
}
