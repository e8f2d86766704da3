// Stand-in of the host platform's print data event (kd.bos), not the platform itself.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 打印数据事件：一个数据源及其数据
 */
public class CustomPrintDataEntitiesArgs {

    private final String dataSourceName;

    private List<DynamicObject> dataEntities;

    public CustomPrintDataEntitiesArgs(String dataSourceName, List<DynamicObject> dataEntities) {
        this.dataSourceName = dataSourceName;
        this.dataEntities = dataEntities;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public List<DynamicObject> getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(List<DynamicObject> dataEntities) {
        this.dataEntities = dataEntities;
    }
}
