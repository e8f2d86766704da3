// Stand-in of the host platform's save service (kd.bos), not the platform itself: writes to the
// host's in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

/**
 * 保存：新对象、新行取得id；保存分录行即保存其单据
 */
public class SaveServiceHelper {

    public static void update(DynamicObject object) {
        Store.save(object);
    }

    public static void update(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            Store.save(object);
        }
    }
}
