// Stand-in of the host platform's bill conversion (kd.bos), not the platform itself: a plain push
// that copies fields and entries of the same name into one new target bill per source bill.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 下推并保存：目标单据不带id、单据编号和单据状态，状态为暂存A，并记录关联关系
 */
public class ConvertServiceHelper {

    /**
     * The platform's push takes PushArgs, applies the configured conversion rule and returns a
     * ConvertOperationResult; this stub instead takes entity numbers and keys, returns the new
     * target ids and skips keys with no stored bill.
     */
    public static List<Object> pushAndSave(String sourceEntity, String targetEntity, Object[] pks) {
        List<Object> targetIds = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject source = Store.load(sourceEntity, pk);
            if (source == null) {
                continue;
            }
            DynamicObject target = new DynamicObject(MetadataServiceHelper.getDataEntityType(targetEntity));
            copyValues(source, target, true);
            target.set("billstatus", "A");
            Store.save(target);
            Store.addLink(sourceEntity, pk, targetEntity, target.getPkValue());
            targetIds.add(target.getPkValue());
        }
        return targetIds;
    }

    private static void copyValues(DynamicObject source, DynamicObject target, boolean isBill) {
        for (Map.Entry<String, Object> entry : source.getValues().entrySet()) {
            Object value = entry.getValue();
            if ("id".equals(entry.getKey()) || isBill && ("billno".equals(entry.getKey()) || "billstatus".equals(entry.getKey()))) {
                continue;
            }
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(entry.getKey());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    DynamicObject newRow = new DynamicObject(rows.getDynamicObjectType());
                    copyValues(row, newRow, false);
                    rows.add(newRow);
                }
            } else if (value instanceof DynamicObject) {
                target.set(entry.getKey(), new CloneUtils(false, false).clone(((DynamicObject) value).getDataEntityType(), (DynamicObject) value));
            } else {
                target.set(entry.getKey(), value);
            }
        }
    }
}
