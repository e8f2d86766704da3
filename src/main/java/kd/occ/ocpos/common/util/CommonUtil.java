/*
 * Converts loosely typed field values into long and boolean, so callers can pass ids, numbers,
 * text or references without their own type checks.
 */
package kd.occ.ocpos.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

/**
 * @Description 通用值转换
 */
public class CommonUtil {

    /**
     * 转为 long：null 或空文本为 0，引用取其 id
     */
    public static long formatObejctToLong(Object value) {
        if (value instanceof DynamicObject) {
            // A reference is reduced to its primary key and converted again, so a reference keyed
            // by a number or numeric text yields that id.
            return formatObejctToLong(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Text is trimmed before parsing, so " 42 " gives 42; text that is not a whole number,
        // such as "12.5", makes Long.parseLong throw NumberFormatException.
        return value == null || StringUtils.isBlank(value.toString()) ? 0L : Long.parseLong(value.toString().trim());
    }

    /**
     * 转为 boolean：Boolean 取其值，文本 "true"（不区分大小写）或 "1" 为 true，其余为 false
     */
    public static boolean formatObjectToBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // String.valueOf turns null into "null", which matches neither test, so null gives false.
        String text = String.valueOf(value);
        return StringUtils.equalsIgnoreCase(text, "true") || StringUtils.equals(text, "1");
    }
}
