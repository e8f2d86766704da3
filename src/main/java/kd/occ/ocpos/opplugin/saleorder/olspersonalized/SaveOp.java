/*
 * Hooks the save operation of the personalized mall configuration. It lists the header fields and
 * the three nested row sets the validator reads, then registers SaveValidator.
 */
package kd.occ.ocpos.opplugin.saleorder.olspersonalized;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class SaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("isdefault");  //默认
        e.getFieldKeys().add("billstatus");  //单据状态
        e.getFieldKeys().add("ocpos_olspersonalized");
        e.getFieldKeys().add("billno"); //单据编号
        e.getFieldKeys().add("branchid"); //适用门店
        e.getFieldKeys().add("classstanderedid"); //商品分类标准
        e.getFieldKeys().add("secondentryentity"); //右侧标题配置单据体
        e.getFieldKeys().add("firstentryentity"); //商城左侧一级分类单据体
        e.getFieldKeys().add("thirdentryentity"); //右侧图片配置单据体
        e.getFieldKeys().add("firstentryentity.seq"); //序号
        // The validator pairs each second-level row with the first-level row whose uid equals this
        // parententryuid, and uses that row's class name in its messages.
        e.getFieldKeys().add("secondentryentity.parententryuid"); //父级分录主键
        e.getFieldKeys().add("firstentryentity.uid"); //内码
        e.getFieldKeys().add("firstentryentity.firstitemclassid"); //商品一级分类
        e.getFieldKeys().add("secondentryentity.seconditemclassid"); //商品分类
        // The validator compares this seq to find a title row's position among the rows under the
        // same parent.
        e.getFieldKeys().add("secondentryentity.seq"); //序号
        e.getFieldKeys().add("secondentryentity.isitemlable"); //商品标签
        e.getFieldKeys().add("secondentryentity.isitembrand"); //商品品牌
        e.getFieldKeys().add("thirdentryentity.seq"); //序号
        e.getFieldKeys().add("thirdentryentity.itemlableid"); //商品标签
        e.getFieldKeys().add("thirdentryentity.itembrandid"); //商品品牌
        e.getFieldKeys().add("thirdentryentity.picture"); //图片
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new SaveValidator());
    }
}
