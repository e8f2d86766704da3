// Stand-in of the host platform's database (kd.bos host), not the platform itself: bills kept in
// memory per entity, the link table between source and target bills, and the application caches.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 内存数据库：读取返回副本，保存写入副本
 */
public class Store {

    private static Map<String, Map<Long, DynamicObject>> tables = new LinkedHashMap<>();

    private static List<Object[]> links = new ArrayList<>();

    private static final Map<String, Map<String, Object>> CACHES = new HashMap<>();

    private static long lastId = 100000L;

    public static void reset() {
        tables = new LinkedHashMap<>();
        links = new ArrayList<>();
        CACHES.clear();
        lastId = 100000L;
    }

    public static Map<String, Object> cache(String region) {
        return CACHES.computeIfAbsent(region, key -> new HashMap<>());
    }

    /**
     * 保存对象所属的单据：新单据、新分录行先分配id
     */
    public static void save(DynamicObject object) {
        DynamicObject bill = object;
        while (bill.getParent() != null) {
            bill = bill.getParent();
        }
        String entity = bill.getDataEntityType().getName();
        Map<Long, DynamicObject> table = table(entity);
        assignIds(bill, table);
        table.put(toLong(bill.getPkValue()), copy(bill, ORM.create().getDataEntityType(entity)));
    }

    /**
     * 新单据及其各级分录行取得id
     */
    public static void assignIds(DynamicObject bill) {
        assignIds(bill, table(bill.getDataEntityType().getName()));
    }

    private static void assignIds(DynamicObject object, Map<Long, DynamicObject> table) {
        if (toLong(object.getPkValue()) == 0L) {
            do {
                lastId++;
            } while (table.containsKey(lastId));
            object.set("id", lastId);
        }
        for (Object value : object.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    assignIds(row, table);
                }
            }
        }
    }

    public static DynamicObject load(String entity, Object pk) {
        DynamicObject bill = table(entity).get(toLong(pk));
        return bill == null ? null : copy(bill, bill.getDataEntityType());
    }

    /**
     * 满足条件的单据副本
     */
    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        Set<DynamicObject> bills = new LinkedHashSet<>();
        for (Map<String, DynamicObject> combination : select(entity, new ArrayList<>(), filters)) {
            bills.add(combination.get(""));
        }
        List<DynamicObject> copies = new ArrayList<>();
        bills.forEach(bill -> copies.add(copy(bill, bill.getDataEntityType())));
        return copies;
    }

    /**
     * 满足条件的行组合：每张单据按路径涉及的分录逐级展开，键为分录路径，""为单据本身
     */
    public static List<Map<String, DynamicObject>> select(String entity, Collection<String> paths, QFilter[] filters) {
        DynamicObjectType type = ORM.create().getDataEntityType(entity);
        Set<String> allPaths = new LinkedHashSet<>(paths);
        if (filters != null) {
            for (QFilter filter : filters) {
                allPaths.addAll(filter.getProperties());
            }
        }
        Set<String> entryPaths = new LinkedHashSet<>();
        for (String path : allPaths) {
            DynamicObjectType current = type;
            String prefix = "";
            for (String segment : path.toLowerCase().split("\\.")) {
                if (!current.isEntry(segment)) {
                    break;
                }
                prefix = prefix.isEmpty() ? segment : prefix + "." + segment;
                entryPaths.add(prefix);
                current = current.getEntryType(segment);
            }
        }
        List<String> expandOrder = new ArrayList<>(entryPaths);
        expandOrder.sort(Comparator.comparingInt(path -> path.split("\\.").length));
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        for (DynamicObject bill : table(entity).values()) {
            List<Map<String, DynamicObject>> combinations = new ArrayList<>();
            combinations.add(Map.of("", bill));
            for (String entryPath : expandOrder) {
                int dot = entryPath.lastIndexOf('.');
                String parentPath = dot < 0 ? "" : entryPath.substring(0, dot);
                List<Map<String, DynamicObject>> expanded = new ArrayList<>();
                for (Map<String, DynamicObject> combination : combinations) {
                    for (DynamicObject row : combination.get(parentPath).getDynamicObjectCollection(entryPath.substring(dot + 1))) {
                        Map<String, DynamicObject> next = new HashMap<>(combination);
                        next.put(entryPath, row);
                        expanded.add(next);
                    }
                }
                combinations = expanded;
            }
            for (Map<String, DynamicObject> combination : combinations) {
                boolean matched = true;
                if (filters != null) {
                    for (QFilter filter : filters) {
                        matched = matched && filter.test(path -> valueOf(combination, path));
                    }
                }
                if (matched) {
                    result.add(combination);
                }
            }
        }
        return result;
    }

    /**
     * 路径的值：先走分录，再走引用；只写分录名时为行id
     */
    public static Object valueOf(Map<String, DynamicObject> combination, String path) {
        String[] segments = path.toLowerCase().split("\\.");
        DynamicObject object = combination.get("");
        String prefix = "";
        int i = 0;
        while (i < segments.length) {
            String next = prefix.isEmpty() ? segments[i] : prefix + "." + segments[i];
            if (!combination.containsKey(next)) {
                break;
            }
            object = combination.get(next);
            prefix = next;
            i++;
        }
        if (i == segments.length) {
            return object.getPkValue();
        }
        Object value = object;
        for (; i < segments.length; i++) {
            if (!(value instanceof DynamicObject)) {
                return null;
            }
            value = ((DynamicObject) value).get(segments[i]);
        }
        return value;
    }

    public static void addLink(String source, Object sourceId, String target, Object targetId) {
        links.add(new Object[] {source, toLong(sourceId), target, toLong(targetId)});
    }

    public static List<Object[]> links() {
        return links;
    }

    public static Map<String, Map<Long, DynamicObject>> tables() {
        return tables;
    }

    /**
     * 事务起点：整库快照
     */
    public static Object snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new LinkedHashMap<>();
        tables.forEach((entity, table) -> {
            Map<Long, DynamicObject> rows = new LinkedHashMap<>();
            table.forEach((id, bill) -> rows.put(id, copy(bill, bill.getDataEntityType())));
            copy.put(entity, rows);
        });
        return new Object[] {copy, new ArrayList<>(links)};
    }

    @SuppressWarnings("unchecked")
    public static void restore(Object snapshot) {
        tables = (Map<String, Map<Long, DynamicObject>>) ((Object[]) snapshot)[0];
        links = (List<Object[]>) ((Object[]) snapshot)[1];
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity.toLowerCase(), key -> new LinkedHashMap<>());
    }

    private static DynamicObject copy(DynamicObject bill, DynamicObjectType type) {
        return new CloneUtils(false, false).clone(type, bill);
    }

    static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
    }
}
