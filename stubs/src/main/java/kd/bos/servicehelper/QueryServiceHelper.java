// Stand-in of the host platform's query service (kd.bos), not the platform itself: flat rows
// read from the host's in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * 平铺查询：字段或条件涉及的分录行每种组合一行，字段以其路径或as别名为名，引用取id
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        List<String[]> selects = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        for (String field : fields.split(",")) {
            if (field.isBlank()) {
                continue;
            }
            String[] pathAndAlias = field.trim().split("(?i)\\s+as\\s+");
            selects.add(new String[] {pathAndAlias[0], pathAndAlias[pathAndAlias.length - 1]});
            paths.add(pathAndAlias[0]);
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (Map<String, DynamicObject> combination : Store.select(entity, paths, filters)) {
            DynamicObject row = new DynamicObject(rowType);
            for (String[] select : selects) {
                Object value = Store.valueOf(combination, select[0]);
                row.set(select[1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            rows.add(row);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
