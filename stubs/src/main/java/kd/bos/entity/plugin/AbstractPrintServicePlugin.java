// Stand-in of the host platform's print plug-in base (kd.bos), not the platform itself.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;

/**
 * 打印插件基类：宿主按数据源调用customPrintDataEntities
 */
public abstract class AbstractPrintServicePlugin {

    public void customPrintDataEntities(CustomPrintDataEntitiesArgs e) {
    }
}
