/*
 * Records, for each target bill, which serial numbers came from the source bills it was pushed
 * from. For every target id, the conversion tracker supplies that bill's upstream bills, and only
 * those of the source entity are kept. Those bills are loaded in full and walked through billentry
 * and then snentryentity rows. Every serial row becomes one new ocpos_billsnrelation that pairs
 * the target and source bill ids with the serial main file. Relations from all targets are
 * collected first and saved in a single call at the end.
 */
package kd.occ.ocpos.business.inventory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocpos.common.util.CommonUtil;

/**
 * 门店单据序列号转换：把关联源单的序列号记到单据序列号关系（ocpos_billsnrelation）
 */
public class PosStoreSerialCvtHelper {

    /**
     * 每张目标单的关联源单（source），其物料明细（billentry）下序列号分录（snentryentity）的每个序列号
     * 生成一条 ocpos_billsnrelation 并保存
     */
    public static void storeSnCvtBill(String source, String target, Set<Object> targetIds) {
        List<DynamicObject> relations = new ArrayList<>(0);
        for (Object targetId : targetIds) {
            long billId = CommonUtil.formatObejctToLong(targetId);
            Map<String, HashSet<Long>> sourceIdsByEntity = BFTrackerServiceHelper.findSourceBills(target, new Long[]{billId});
            // A target with no upstream bill of the source entity gets an empty id set, so nothing
            // is loaded for it and it adds no relation.
            HashSet<Long> sourceIds = sourceIdsByEntity.getOrDefault(source, new HashSet<>(0));
            DynamicObject[] sourceBills = BusinessDataServiceHelper.load(sourceIds.toArray(),
                    MetadataServiceHelper.getDataEntityType(source));
            for (DynamicObject sourceBill : sourceBills) {
                for (DynamicObject entryRow : sourceBill.getDynamicObjectCollection("billentry")) {
                    for (DynamicObject snRow : entryRow.getDynamicObjectCollection("snentryentity")) {
                        DynamicObject relation = new DynamicObject(MetadataServiceHelper.getDataEntityType("ocpos_billsnrelation"));
                        relation.set("billid", billId);
                        relation.set("billentity", target);
                        relation.set("srcbillid", sourceBill.getPkValue());
                        relation.set("srcbillentity", source);
                        relation.set("snmainfile", snRow.get("snmainfile"));
                        relations.add(relation);
                    }
                }
            }
        }
        SaveServiceHelper.update(relations.toArray(new DynamicObject[0]));
    }
}
