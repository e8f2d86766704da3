// Stand-in of the host platform's entity type (kd.bos), not the platform itself. Schema-less:
// a type learns its properties from the values set on its objects, and its entries from the
// collections they hold.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IMetadata;

/**
 * 实体类型：单据或分录行的类型，分录行类型名为“上级类型名.分录名”
 */
public class DynamicObjectType implements IMetadata {

    private final String name;

    private Map<String, DynamicSimpleProperty> properties = new LinkedHashMap<>();

    private Map<String, DynamicObjectType> entryTypes = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public List<DynamicSimpleProperty> getProperties() {
        return new ArrayList<>(properties.values());
    }

    public void registerSimpleProperty(DynamicSimpleProperty property) {
        properties.put(property.getName(), property);
    }

    public DynamicSimpleProperty getProperty(String name) {
        return properties.get(name.toLowerCase());
    }

    public boolean isEntry(String name) {
        return entryTypes.containsKey(name.toLowerCase());
    }

    /**
     * 分录行类型，首次取用时登记为本类型的分录
     */
    public DynamicObjectType getEntryType(String name) {
        return entryTypes.computeIfAbsent(name.toLowerCase(), key -> new DynamicObjectType(this.name + "." + key));
    }

    @Override
    public DynamicObjectType clone() {
        DynamicObjectType copy = new DynamicObjectType(name);
        copy.properties = new LinkedHashMap<>(properties);
        copy.entryTypes = entryTypes;
        return copy;
    }
}
