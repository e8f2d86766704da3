// Stand-in of the host platform's simple property (kd.bos), not the platform itself.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IMetadata;

/**
 * 简单属性：名称与缺省值
 */
public class DynamicSimpleProperty implements IMetadata {

    private final String name;

    private final Object defaultValue;

    /**
     * propertyType is dropped here; the platform's property keeps its type.
     */
    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        this.name = name.toLowerCase();
        this.defaultValue = defaultValue;
    }

    @Override
    public String getName() {
        return name;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }
}
