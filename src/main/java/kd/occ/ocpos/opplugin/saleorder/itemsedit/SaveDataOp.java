/*
 * Sales order save plugin whose only job is to register SaveDataValidator, so its header field
 * checks run against every saved bill.
 */
package kd.occ.ocpos.opplugin.saleorder.itemsedit;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 修改销售订单保存操作插件
 *
 */
public class SaveDataOp extends AbstractOperationServicePlugIn {

    /**
     * 添加校验器
     *
     * @param e 事件参数
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        e.addValidator(new SaveDataValidator());
    }

}
