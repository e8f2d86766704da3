/*
 * Checks each saved evaluation record against two rules and adds an error message to that record
 * for every breach, without stopping at the first one. A service type must be set, and within each
 * detail row exactly one score sub-row must be flagged default. validate walks the records and
 * runs the service-type test before calling checkIsDefault, so one record can collect several
 * messages.
 */
package kd.occ.ocpos.opplugin.saleorder.olsevaluate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class SaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        if (extendedDataEntities == null || extendedDataEntities.length <= 0)
            return;

        /*
         * 1.服务类型必填
         * 2.默认评分有且只有一个
         */
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // Only a null value fails here; the default check below still runs for the same
            // record.
            if (dataEntity.get("servicetype") == null) {
                String tip = "请输入服务类型。";
                this.addErrorMessage(extendedDataEntity, tip);
            }

            checkIsDefault(extendedDataEntity, dataEntity);
        }
    }

    /**
     * 明细打分校验:只允许存在唯一的默认分值
     * @param extendedDataEntity
     * @param dataEntity
     */
    private void checkIsDefault(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryentity) {
            // The counter restarts for each detail row, so rows are judged on their own; flags
            // true, true, false give 2 and the "only one" message, while no flag set, or no
            // sub-rows at all, gives 0 and the "choose a default" message.
            int defaultCount = 0;
            for (DynamicObject subentry : entry.getDynamicObjectCollection("subentryentity")) {
                if (subentry.getBoolean("isdefault")) {
                    defaultCount++;
                }
            }
            if (defaultCount == 0) {
                String tip = String.format("评价内容%s对应打分表,请选择默认分值。", entry.getString("evaluatetext"));
                this.addErrorMessage(extendedDataEntity, tip);
            } else if (defaultCount > 1) {
                String tip = String.format("评价内容%s对应打分表,只允许选择一个默认评分。", entry.getString("evaluatetext"));
                this.addErrorMessage(extendedDataEntity, tip);
            }
        }
    }

}
