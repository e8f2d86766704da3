// Stand-in of the host platform's ORM (kd.bos), not the platform itself: the registry of entity
// types, one per entity name.
package kd.bos.orm;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * 实体类型注册表；“单据.分录”取分录行类型
 */
public class ORM {

    private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();

    public static ORM create() {
        return new ORM();
    }

    public DynamicObjectType getDataEntityType(String name) {
        String[] parts = name.toLowerCase().split("\\.");
        DynamicObjectType type = TYPES.computeIfAbsent(parts[0], DynamicObjectType::new);
        for (int i = 1; i < parts.length; i++) {
            type = type.getEntryType(parts[i]);
        }
        return type;
    }
}
