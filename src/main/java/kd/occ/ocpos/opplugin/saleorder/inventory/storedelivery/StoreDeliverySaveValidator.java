/*
 * Checks, at save time, each store delivery bill's entry rows against its material's settings. A
 * material with lot control needs a lot number, and a material with shelf-life management needs
 * both a production date and an expiry date. Each failure adds a message to the owning bill that
 * names the row's seq. Every row is checked without stopping, so one row can add up to three
 * messages.
 */
package kd.occ.ocpos.opplugin.saleorder.inventory.storedelivery;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

public class StoreDeliverySaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();

        if (extendedDataEntities == null || extendedDataEntities.length <= 0) {
            return;
        }

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "entryentity");

            // A bill with no entry rows passes without any message.
            if (CollectionUtils.isEmpty(entryEntities)) {
                continue;
            }

            for (DynamicObject entryEntity : entryEntities) {
                int seq = DynamicObjectUtils.getInt(entryEntity, "seq");
                DynamicObject material = DynamicObjectUtils.getDynamicObject(entryEntity, "material");

                //校验批号和保质期
                this.checkLotCtrl(extendedDataEntity, entryEntity, material, seq);
                // Both checks run on every row, so a missing lot number and missing dates are all
                // reported together.
                this.checkShelfCtrl(extendedDataEntity, entryEntity, material, seq);
            }
        }
    }

    /**
     * Runs only when the material's enablelot flag is true. A blank lot number, including one that
     * is only whitespace, adds one message for that row.
     */
    private void checkLotCtrl(ExtendedDataEntity extendedDataEntity, DynamicObject entryEntity, DynamicObject material, int seq) {
        boolean enableLot = DynamicObjectUtils.getBoolean(material, "enablelot");

        if (!enableLot) {
            return;
        }

        String lotNumber = DynamicObjectUtils.getString(entryEntity, "lotnumber");
        if (StringUtils.isBlank(lotNumber)) {
            String content = String.format("第%d行商品对应物料启用了批号控制，请填写批号。", seq);
            this.addErrorMessage(extendedDataEntity, content);
        }
    }

    /**
     * Runs only when enableshelflifemgr is true. The two dates are checked separately, so a row
     * with neither date gets two messages, for example one for row 3's production date and one for
     * its expiry date.
     */
    private void checkShelfCtrl(ExtendedDataEntity extendedDataEntity, DynamicObject entryEntity, DynamicObject material, int seq) {
        boolean enableShelfLifeMgr = DynamicObjectUtils.getBoolean(material, "enableshelflifemgr");

        if (!enableShelfLifeMgr) {
            return;
        }

        Date produceDate = DynamicObjectUtils.getDate(entryEntity, "producedate");
        if (produceDate == null) {
            String content = String.format("第%d行商品对应物料启用了保质期控制，请填写生产日期。", seq);
            this.addErrorMessage(extendedDataEntity, content);
        }

        Date expiryDate = DynamicObjectUtils.getDate(entryEntity, "expirydate");
        if (expiryDate == null) {
            String content = String.format("第%d行商品对应物料启用了保质期控制，请填写到期日期。", seq);
            this.addErrorMessage(extendedDataEntity, content);
        }
    }
}
