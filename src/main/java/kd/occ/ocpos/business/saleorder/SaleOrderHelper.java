/*
 * Works out which rows of an initial order's sub-entry should be written back with a return type
 * when a goods row is returned, keyed by each entry row's own seq.
 */
package kd.occ.ocpos.business.saleorder;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * @Description 零售开单辅助
 */
public class SaleOrderHelper {

    /**
     * 取初始单中需回写退回类型的分录行：行号 seq → 退回类型值
     *
     * @param bill         当前单据
     * @param initOrder    初始销售单
     * @param goodsRow     当前单据商品行，原行号取 inisrcseq，为 0 时取 srcseq
     * @param entryName    初始单分录（赠送、小票、积分或活动优惠）
     * @param seqField     分录中关联商品行号的字段
     * @param value        退回类型值
     * @param retTypeField 退回类型字段，已是该值的行不再回写
     * @param isPromote    是否活动优惠分录，是时还须 promotetype = promoteType
     * @param promoteType  活动优惠类型
     */
    public static Map<Integer, Object> getWriteBillSeqReturnTypeMap(DynamicObject bill, DynamicObject initOrder,
            DynamicObject goodsRow, String entryName, String seqField, String value, String retTypeField,
            boolean isPromote, String promoteType) {
        int srcSeq = DynamicObjectUtils.getInt(goodsRow, "inisrcseq");
        if (srcSeq == 0) {
            srcSeq = DynamicObjectUtils.getInt(goodsRow, "srcseq");
        }
        Map<Integer, Object> seqValueMap = new HashMap<>();
        for (DynamicObject row : DynamicObjectUtils.getDynamicObjectCollection(initOrder, entryName)) {
            // A row is taken only if it points at the same goods row, also has the given
            // promotetype when it is a promotion entry, and does not already hold value. For
            // example, with srcSeq 3, rows with seqField 3 and return types null and value give
            // one entry, for the first row.
            if (DynamicObjectUtils.getInt(row, seqField) != srcSeq
                    || (isPromote && !StringUtils.equals(DynamicObjectUtils.getString(row, "promotetype"), promoteType))
                    || StringUtils.equals(DynamicObjectUtils.getString(row, retTypeField), value)) {
                continue;
            }
            seqValueMap.put(DynamicObjectUtils.getInt(row, "seq"), value);
        }
        return seqValueMap;
    }
}
