/*
 * Hooks the evaluation save operation: it lists the fields the validator needs (service type,
 * detail rows with their evaluation text, score sub-rows and the default flag), then registers
 * SaveValidator so each saved record is checked.
 */
package kd.occ.ocpos.opplugin.saleorder.olsevaluate;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class SaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("servicetype");  //服务类型
        e.getFieldKeys().add("entryentity");  //明细
        e.getFieldKeys().add("entryentity.evaluatetext");  //评价内容
        // SaveValidator counts the isdefault flag on these score sub-rows separately for each
        // detail row.
        e.getFieldKeys().add("entryentity.subentryentity");  //评分明细
        e.getFieldKeys().add("isdefault");  //默认评分
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        //服务类型/默认评分校验
        e.addValidator(new SaveValidator());
    }
}
