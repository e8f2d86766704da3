// Stand-in of the host platform's ORM string helper (kd.bos), not the platform itself.
package kd.bos.orm.util;

/**
 * 空串判断
 */
public class StringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
