// Part of the host platform stand-in (kd.bos host), not the platform itself: turns scenario JSON
// into data objects and data objects back into JSON.
package kd.bos.host;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;

/**
 * JSON对象为数据包，对象数组为分录，整数为Long，其余数值为BigDecimal，形如yyyy-MM-dd[ HH:mm:ss]的字符串为日期
 */
public class Json {

    private static final String DATE = "yyyy-MM-dd";

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    public static DynamicObject toDynamicObject(String entity, Map<String, Object> json) {
        return toDynamicObject(ORM.create().getDataEntityType(entity), json);
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject toDynamicObject(DynamicObjectType type, Map<String, Object> json) {
        DynamicObject object = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof List && ((List<?>) value).stream().allMatch(item -> item instanceof Map)) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(entry.getKey());
                for (Object row : (List<?>) value) {
                    rows.add(toDynamicObject(rows.getDynamicObjectType(), (Map<String, Object>) row));
                }
            } else if (value instanceof Map) {
                object.set(entry.getKey(), toDynamicObject(new DynamicObjectType(entry.getKey()), (Map<String, Object>) value));
            } else {
                object.set(entry.getKey(), toValue(value));
            }
        }
        return object;
    }

    private static Object toValue(Object value) {
        if (value instanceof Integer) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            try {
                return new SimpleDateFormat(((String) value).length() > DATE.length() ? DATE_TIME : DATE).parse((String) value);
            } catch (ParseException ex) {
                return value;
            }
        }
        if (value instanceof List) {
            List<Object> values = new ArrayList<>();
            ((List<?>) value).forEach(item -> values.add(toValue(item)));
            return values;
        }
        return value;
    }

    /**
     * 数据包转JSON：日期零点时只写日期
     */
    public static Object toJson(Object value) {
        if (value instanceof DynamicObject) {
            JSONObject json = new JSONObject(true);
            ((DynamicObject) value).getValues().forEach((key, item) -> json.put(key, toJson(item)));
            return json;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            ((Collection<?>) value).forEach(item -> array.add(toJson(item)));
            return array;
        }
        if (value instanceof Date) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime((Date) value);
            boolean midnight = calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0
                    && calendar.get(Calendar.SECOND) == 0;
            return new SimpleDateFormat(midnight ? DATE : DATE_TIME).format((Date) value);
        }
        return value;
    }
}
