/*
 * Checks each stock-count bill row by row and adds an error for every row whose material has
 * enablelot set but whose lot is empty, so one bill can carry several messages.
 */
package kd.occ.ocpos.opplugin.saleorder.inventory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.StringUtils;

/**
 * 
 *@Description: 盘点单合法性校验
 */
public class StoreCheckValidator extends AbstractValidator{

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject storeCheck = extendedDataEntity.getDataEntity();
            DynamicObjectCollection billEntry = storeCheck.getDynamicObjectCollection("billentry");
            // The row number in the message is the 1-based position in iteration order, advanced
            // for every row, not only for failing ones.
            int seq = 1;
            for (DynamicObject entry : billEntry) {
                DynamicObject material = entry.getDynamicObject("material");
                boolean enablelot = material.getBoolean("enablelot");
                if(enablelot && StringUtils.isEmpty(entry.getString("lot"))){
                    addErrorMessage(extendedDataEntity, "盘点明细第"+seq+"行，批号商品未录入批号。");
                }
                seq++;
            }
        }
    }
}
