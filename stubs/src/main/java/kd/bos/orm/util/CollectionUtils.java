// Stand-in of the host platform's collection helpers (kd.bos), not the platform itself.
package kd.bos.orm.util;

import java.util.Collection;
import java.util.Map;

/**
 * 空集合判断
 */
public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
