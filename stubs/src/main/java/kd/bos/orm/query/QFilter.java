// Stand-in of the host platform's query filter (kd.bos), not the platform itself. The host's
// in-memory store evaluates it against each bill, or each combination of its entry rows.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 过滤条件：属性路径、比较符、值，多个条件以and连接
 */
public class QFilter {

    private final List<Object[]> conditions = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        and(property, cp, value);
    }

    public QFilter and(String property, String cp, Object value) {
        conditions.add(new Object[] {property.trim().toLowerCase(), cp.trim().toLowerCase(), value});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /**
     * 条件中用到的属性路径（宿主展开分录用）
     */
    public List<String> getProperties() {
        List<String> properties = new ArrayList<>();
        conditions.forEach(condition -> properties.add((String) condition[0]));
        return properties;
    }

    /**
     * 按属性路径取实际值，判断是否满足全部条件
     */
    public boolean test(Function<String, Object> valueOf) {
        for (Object[] condition : conditions) {
            if (!compare(valueOf.apply((String) condition[0]), (String) condition[1], condition[2])) {
                return false;
            }
        }
        return true;
    }

    private static boolean compare(Object actual, String cp, Object expected) {
        switch (cp) {
            case "=":
                return same(actual, expected);
            case "!=":
            case "<>":
                return !same(actual, expected);
            case "in":
                Collection<?> values = expected instanceof Collection ? (Collection<?>) expected : Arrays.asList((Object[]) expected);
                return values.stream().anyMatch(value -> same(actual, value));
            case "not in":
                return !compare(actual, "in", expected);
            default:
                Integer order = order(normalize(actual), normalize(expected));
                if (order == null) {
                    return false;
                }
                switch (cp) {
                    case "<":
                        return order < 0;
                    case ">":
                        return order > 0;
                    case "<=":
                        return order <= 0;
                    case ">=":
                        return order >= 0;
                    // Operators that the platform's QFilter also accepts, such as like, are not
                    // handled in this stub: they throw here when both values share a comparable
                    // type, and return false above when they don't.
                    default:
                        throw new IllegalArgumentException("unsupported operator: " + cp);
                }
        }
    }

    private static boolean same(Object a, Object b) {
        a = normalize(a);
        b = normalize(b);
        if (a == null || b == null) {
            return a == b;
        }
        Integer order = order(a, b);
        return order != null ? order == 0 : a.toString().equals(b.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Integer order(Object a, Object b) {
        if (a instanceof BigDecimal && b instanceof BigDecimal || a instanceof Date && b instanceof Date
                || a instanceof String && b instanceof String) {
            return ((Comparable) a).compareTo(b);
        }
        return null;
    }

    /**
     * 引用按id比较，数值统一为BigDecimal
     */
    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number && !(value instanceof BigDecimal)) {
            value = new BigDecimal(value.toString());
        }
        return value;
    }
}
