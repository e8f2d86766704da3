// Stand-in of another application's data-object helpers (kd.occ.ocbase), not that application:
// null-safe readers over the host stand-in's DynamicObject.
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 空值安全的数据包读取
 */
public class DynamicObjectUtils {

    public static Object get(DynamicObject object, String key) {
        return object == null ? null : object.get(key);
    }

    public static String getString(DynamicObject object, String key) {
        return object == null ? null : object.getString(key);
    }

    public static boolean getBoolean(DynamicObject object, String key) {
        return object != null && object.getBoolean(key);
    }

    public static int getInt(DynamicObject object, String key) {
        return object == null ? 0 : object.getInt(key);
    }

    public static long getLong(DynamicObject object, String key) {
        return object == null ? 0L : object.getLong(key);
    }

    public static BigDecimal getBigDecimal(DynamicObject object, String key) {
        return object == null ? BigDecimal.ZERO : object.getBigDecimal(key);
    }

    public static Date getDate(DynamicObject object, String key) {
        return object == null ? null : object.getDate(key);
    }

    public static DynamicObject getDynamicObject(DynamicObject object, String key) {
        return object == null ? null : object.getDynamicObject(key);
    }

    public static DynamicObjectCollection getDynamicObjectCollection(DynamicObject object, String key) {
        return object == null ? new DynamicObjectCollection(null, null) : object.getDynamicObjectCollection(key);
    }

    public static long getPkValue(DynamicObject object) {
        return getLong(object, "id");
    }

    /**
     * 引用属性的id，没有时为0
     */
    public static long getPkValue(DynamicObject object, String key) {
        return getLong(object, key);
    }

    public static String getStrPkValue(DynamicObject object, String key) {
        String value = getString(object, key);
        return value == null ? "" : value;
    }
}
