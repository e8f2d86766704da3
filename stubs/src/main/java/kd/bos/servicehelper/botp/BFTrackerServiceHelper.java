// Stand-in of the host platform's bill-link tracker (kd.bos), not the platform itself: reads the
// link table of the host's in-memory store.
package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.host.Store;

/**
 * 单据关联查询
 */
public class BFTrackerServiceHelper {

    /**
     * 下游单据：目标实体 → 目标单据id
     */
    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] ids) {
        return find(entity, ids, 0);
    }

    /**
     * 上游单据：源实体 → 源单据id
     */
    public static Map<String, HashSet<Long>> findSourceBills(String entity, Long[] ids) {
        return find(entity, ids, 2);
    }

    private static Map<String, HashSet<Long>> find(String entity, Long[] ids, int side) {
        List<Long> idList = Arrays.asList(ids);
        Map<String, HashSet<Long>> bills = new HashMap<>();
        for (Object[] link : Store.links()) {
            if (entity.equals(link[side]) && idList.contains((Long) link[side + 1])) {
                bills.computeIfAbsent((String) link[2 - side], key -> new HashSet<>()).add((Long) link[3 - side]);
            }
        }
        return bills;
    }
}
