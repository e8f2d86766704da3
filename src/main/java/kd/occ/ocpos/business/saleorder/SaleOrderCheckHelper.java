/*
 * Blocks an action while another retail sale, return or exchange bill from the same source is
 * still unaudited.
 */
package kd.occ.ocpos.business.saleorder;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 零售单据关联校验
 */
public class SaleOrderCheckHelper {

    /**
     * 同一源单下的其他零售开单、退货单、换货单须已审核
     *
     * @param sourceBillId 源单 id
     * @param billId       当前单据 id（不参与校验）
     * @return success：是否通过；message：未通过时的提示
     */
    public static JSONObject checkRelatedBillUnAudit(long sourceBillId, long billId) {
        JSONObject result = new JSONObject();
        // Entities are checked in this order, and the first unaudited bill found ends the search,
        // so its number is the one reported; for example, a pending return is reported even if an
        // exchange is also pending.
        for (String entity : new String[]{"ocpos_saleorder", "ocpos_saleorder_return", "ocpos_salechange"}) {
            QFilter filter = new QFilter("sourcebillid", "=", sourceBillId);
            filter.and("id", "!=", billId);
            // Status C counts as audited; every other status blocks.
            filter.and("billstatus", "!=", "C");
            DynamicObject related = QueryServiceHelper.queryOne(entity, "billno", filter.toArray());
            if (related != null) {
                result.put("success", false);
                result.put("message", String.format("关联单据%s未审核，请先审核。", related.getString("billno")));
                return result;
            }
        }
        result.put("success", true);
        return result;
    }
}
