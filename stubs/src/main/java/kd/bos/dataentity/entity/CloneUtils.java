// Stand-in of the host platform's object copier (kd.bos), not the platform itself.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * 深拷贝数据包：分录与引用一并复制
 */
public class CloneUtils {

    /**
     * 两个开关在本替身中不起作用：总是复制全部属性并保留主键
     */
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
    }

    public DynamicObject clone(DynamicObjectType type, DynamicObject source) {
        DynamicObject target = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : source.getValues().entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(key);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(clone(rows.getDynamicObjectType(), row));
                }
            } else if (value instanceof DynamicObject) {
                target.set(key, clone(((DynamicObject) value).getDataEntityType(), (DynamicObject) value));
            } else if (value instanceof Date) {
                target.set(key, new Date(((Date) value).getTime()));
            } else {
                target.set(key, value);
            }
        }
        return target;
    }
}
