/*
 * Decides whether a bill or goods row counts as a return, going by the entity name or the base
 * bill type id.
 */
package kd.occ.ocpos.common.saleorder;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocpos.common.enums.BillTypeEnum;

/**
 * @Description 零售单据通用判断
 */
public class CommonUtils {

    /**
     * 是否退货：退货单，或出售方式不为 "1"（销售）的换货行
     *
     * @param bill 单据
     * @param row  商品行（或单据本身）
     */
    public static boolean isChangeReturnOrReturn(DynamicObject bill, DynamicObject row) {
        String entity = bill.getDataEntityType().getName();
        long billTypeId = DynamicObjectUtils.getPkValue(bill, "basebilltype");
        // A return entity or a RETURN type id counts as a return whatever the row holds.
        if (StringUtils.equals(entity, "ocpos_saleorder_return") || billTypeId == BillTypeEnum.RETURN.getId()) {
            return true;
        }
        boolean isChange = StringUtils.equals(entity, "ocpos_salechange") || billTypeId == BillTypeEnum.CHANGE.getId();
        // Exchange rows count as returns unless saleoption is 1; for example, an exchange row with
        // saleoption 2 gives true, while one with 1 gives false. A bill that is neither an
        // exchange nor a return always gives false.
        return isChange && !StringUtils.equals(DynamicObjectUtils.getString(row, "saleoption"), "1");
    }
}
