// Stand-in of the host platform's metadata service (kd.bos), not the platform itself.
package kd.bos.servicehelper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;

/**
 * 元数据服务：实体类型取自ORM注册表
 */
public class MetadataServiceHelper {

    public static DynamicObjectType getDataEntityType(String entity) {
        return ORM.create().getDataEntityType(entity);
    }
}
